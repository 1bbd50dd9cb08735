package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add the primary key constraint on the ACCOUNT_ID column of account.
 */
public final class AccountAlterSqlPK
	extends AbstractUpdateStatement
{
	/**
	 * The DB2 form adds PCTFREE 10 and SQL Server adds fillfactor = 90; each leaves about 10
	 * percent of each index page free. The other dialects add no storage clause.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE account ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY(ACCOUNT_ID) PCTFREE 10 ";
	private static final String s_SQLServer = "ALTER TABLE account ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY(ACCOUNT_ID) with fillfactor = 90";
	private static final String s_MySQL = "ALTER TABLE account ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY(ACCOUNT_ID)";
	private static final String s_SQLCloudscape = "ALTER TABLE account ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY(ACCOUNT_ID)";
	/**
	 * The AS400 form leaves out the PCTFREE clause that plain DB2 uses.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE account ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY(ACCOUNT_ID)";
	
	public String getSqlString()
	{
		// This is tested before isDB2(), so it is not caught by the plain DB2 branch if that check
		// also matches AS400.
		if (isAS400DB2())
		{
			return s_SQLDB2AS400;
		}
		else if (isDB2())
		{
			return s_SQLDB2;
		}
		else if (isCloudscape())
		{
			return s_SQLCloudscape;
		}
		else if (isMySQL())
		{
			return s_MySQL;
		}
		else
		{
			// Default to MS SQL Server
			return s_SQLServer;
		}
	}


	/**
	 * Alter the constraint to primary key of the ACCOUNT_ID column.
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute()
		throws PersistenceException
	{
		AccountAlterSqlPK stmt = new AccountAlterSqlPK();
		// Fails if ACCOUNT_ID holds duplicates or NULLs, or if PK_ACCOUNT already exists; the
		// filter overloads let the caller decide which of those errors to ignore.
		return stmt.executeStatement(false, true);
	}
	

	/**
	 * Alter the constraint to primary key of the ACCOUNT_ID column.
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration()
		throws PersistenceException
	{
		// Set only for this thread and always reset in finally, so the migration executor never
		// applies to later work on the thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAlterSqlPK stmt = new AccountAlterSqlPK();
		try
		{
			// Passes false as the second flag, unlike the filter overload below.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	/**
	 * Alter the constraint to primary key of the ACCOUNT_ID column.
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		AccountAlterSqlPK stmt = new AccountAlterSqlPK();
		return stmt.executeStatement(filter, false, true);
	}
	

	/**
	 * Alter the constraint to primary key of the ACCOUNT_ID column.
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAlterSqlPK stmt = new AccountAlterSqlPK();
		try
		{
			return stmt.executeStatement(filter, false, true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	protected void setParameters(PreparedStatement statement)
		throws SQLException
	{
		// No parameters to set
	}
}
