package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add the LOGIN_NAME_HASH column to account.
 */
public final class AccountAddLoginNameHash
	extends AbstractUpdateStatement
{
	/**
	 * No default and nullable, so existing rows hold NULL in the new column until a value is
	 * written.
	 */
	private static final String s_SQL = "ALTER TABLE account ADD LOGIN_NAME_HASH BIGINT";

	public String getSqlString()
	{
		return s_SQL;
	}


	/**
	 * Add the LOGIN_NAME_HASH column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute()
		throws PersistenceException
	{
		AccountAddLoginNameHash stmt = new AccountAddLoginNameHash();
		// The return value is the driver's update count, which for ALTER TABLE is usually 0.
		return stmt.executeStatement(false, true);
	}
	

	/**
	 * Add the LOGIN_NAME_HASH column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration()
		throws PersistenceException
	{
		// The executor is thread scoped, so the finally block must reset it or later statements on
		// this thread would still use it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddLoginNameHash stmt = new AccountAddLoginNameHash();
		try
		{
			// This is the only overload here that passes false as the second flag.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	/**
	 * Add the LOGIN_NAME_HASH column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		AccountAddLoginNameHash stmt = new AccountAddLoginNameHash();
		return stmt.executeStatement(filter, false, true);
	}
	

	/**
	 * Add the LOGIN_NAME_HASH column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddLoginNameHash stmt = new AccountAddLoginNameHash();
		try
		{
			// With a filter, the migration path passes true as the second flag, matching the
			// non-migration calls.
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
