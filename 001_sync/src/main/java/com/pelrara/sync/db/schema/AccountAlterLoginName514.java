package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Alter the LOGIN_NAME column in account.
 */
public final class AccountAlterLoginName514
	extends AbstractUpdateStatement
{
	private static final String s_SQLDB2 = "ALTER TABLE account ALTER COLUMN LOGIN_NAME SET DATA TYPE VARCHAR(514)";
	/**
	 * SQL Server uses NVARCHAR here, while the other dialects use VARCHAR(514).
	 */
	private static final String s_SQLServer = "ALTER TABLE account ALTER COLUMN LOGIN_NAME NVARCHAR(514)";
	/**
	 * MySQL needs MODIFY rather than ALTER COLUMN.
	 */
	private static final String s_MySQL = "ALTER TABLE account MODIFY LOGIN_NAME VARCHAR(514)";
	private static final String s_SQLCloudscape = "ALTER TABLE account ALTER COLUMN LOGIN_NAME SET DATA TYPE VARCHAR(514)";
	/**
	 * Same as DB2 plus CCSID 1208, so the AS400 column keeps that encoding after the resize.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE account ALTER COLUMN LOGIN_NAME SET DATA TYPE VARCHAR(514)  CCSID 1208 ";
	
	public String getSqlString()
	{
		// This is tested first, so it is not caught by the isDB2 branch if that check also matches
		// AS400.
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
	 * Alter the LOGIN_NAME column to 514 characters
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute()
		throws PersistenceException
	{
		AccountAlterLoginName514 stmt = new AccountAlterLoginName514();
		return stmt.executeStatement(false, true);
	}
	

	/**
	 * Alter the LOGIN_NAME column to 514 characters
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration()
		throws PersistenceException
	{
		// The thread default executor is installed only for this call and reset in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAlterLoginName514 stmt = new AccountAlterLoginName514();
		try
		{
			// The second flag is false here but true in the other three overloads.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	/**
	 * Alter the LOGIN_NAME column to 514 characters
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		AccountAlterLoginName514 stmt = new AccountAlterLoginName514();
		return stmt.executeStatement(filter, false, true);
	}
	

	/**
	 * Alter the LOGIN_NAME column to 514 characters
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAlterLoginName514 stmt = new AccountAlterLoginName514();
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
