package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add the REPLICA_ID column to account.
 */
public final class AccountAddReplicaId
	extends AbstractUpdateStatement
{
	/**
	 * Every dialect gives existing rows an empty string instead of NULL.
	 */
	private static final String s_SQLDB2 = "ALTER TABLE account ADD REPLICA_ID VARCHAR(50)DEFAULT''";
	private static final String s_SQLServer = "ALTER TABLE account ADD REPLICA_ID VARCHAR(50)DEFAULT''";
	private static final String s_MySQL = "ALTER TABLE account ADD REPLICA_ID VARCHAR(50)DEFAULT''";
	private static final String s_SQLCloudscape = "ALTER TABLE account ADD REPLICA_ID VARCHAR(50)DEFAULT''";
	/**
	 * This adds CCSID 1208 to the column definition; the other dialects share one form.
	 */
	private static final String s_SQLDB2AS400 = "ALTER TABLE account ADD REPLICA_ID VARCHAR(50)  CCSID 1208 DEFAULT''";

	public String getSqlString()
	{
		// This check must come before isDB2(), or the AS400 form would never be chosen if that
		// check also matches AS400.
		if (isAS400DB2())
		{
			return s_SQLDB2AS400;
		}
		if (isDB2())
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
	 * Add the REPLICA_ID column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute()
		throws PersistenceException
	{
		AccountAddReplicaId stmt = new AccountAddReplicaId();
		return stmt.executeStatement(false, true);
	}
	

	/**
	 * Add the REPLICA_ID column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration()
		throws PersistenceException
	{
		// Set only for the current thread and undone in finally even on failure.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddReplicaId stmt = new AccountAddReplicaId();
		try
		{
			// Only this overload passes false as the second flag; the filter overload passes true.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	/**
	 * Add the REPLICA_ID column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		AccountAddReplicaId stmt = new AccountAddReplicaId();
		return stmt.executeStatement(filter, false, true);
	}
	

	/**
	 * Add the REPLICA_ID column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddReplicaId stmt = new AccountAddReplicaId();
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
