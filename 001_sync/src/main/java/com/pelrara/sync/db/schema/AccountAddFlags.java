package com.pelrara.sync.db.schema;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Add the FLAGS column to account.
 */
public final class AccountAddFlags
	extends AbstractUpdateStatement
{
	/**
	 * NOT NULL with DEFAULT 0 lets the column be added while rows exist, since each existing row
	 * gets 0.
	 */
	private static final String s_SQL = "ALTER TABLE account ADD FLAGS BIGINT NOT NULL DEFAULT 0";

	public String getSqlString()
	{
		return s_SQL;
	}


	/**
	 * Add the FLAGS column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute()
		throws PersistenceException
	{
		AccountAddFlags stmt = new AccountAddFlags();
		// DDL usually reports 0 rows, so the return value does not show whether the column was
		// added.
		return stmt.executeStatement(false, true);
	}
	

	/**
	 * Add the FLAGS column to account
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration()
		throws PersistenceException
	{
		// The thread default executor is set before the statement and always reset in finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddFlags stmt = new AccountAddFlags();
		try
		{
			// Unlike the other three overloads, this one passes false as the second flag.
			return stmt.executeStatement(false, false);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
	}
	

	/**
	 * Add the FLAGS column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int execute(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		AccountAddFlags stmt = new AccountAddFlags();
		return stmt.executeStatement(filter, false, true);
	}
	

	/**
	 * Add the FLAGS column to account
	 * @param filter the SQLException filter
	 * @throws PersistenceException
	 * @return number of rows affected
	 */
	public static int executeEnterpriseMigration(ISQLExceptionFilter filter)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		AccountAddFlags stmt = new AccountAddFlags();
		try
		{
			// The filter overload passes true as the second flag even during migration.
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
