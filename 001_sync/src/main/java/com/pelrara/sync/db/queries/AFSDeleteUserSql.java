package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Delete AdaptiveFilterSync record(s) for a TS account ID.
 */
public final class AFSDeleteUserSql extends AbstractUpdateStatement
{

	/**
	 * The SQL for this query.
	 */
  private static final String s_SQL =
          "DELETE FROM adaptive_filter_sync WHERE TS_ACCOUNT_ID=?";

  /**
   * Computed once at class load from a templated form of the delete; not read in this class, which
   * always runs s_SQL.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ADAPTIVE_FILTER_SYNC)where TS_ACCOUNT_ID=?");	

	/**
	 * The plain DELETE needs no vendor-specific syntax, so one string is returned for every
	 * database type.
	 */
	@Override
	public String getSqlString()
	{
	  return s_SQL;
	}
  /**
	 * the account id
	 */
	private final long m_accountId;
	

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId) throws PersistenceException
	{
		// create a statement
		AFSDeleteUserSql q = new AFSDeleteUserSql(accountId);

		// execute the statement, return the number of rows modified.
		return q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				true); // this statement will allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId) throws PersistenceException
	{
		// Sets the thread default executor to the migration one before executing; it must be
		// paired with the reset in the finally block below.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// create a statement
		AFSDeleteUserSql q = new AFSDeleteUserSql(accountId);
		// Only a definite-assignment placeholder; on failure the exception propagates rather than
		// returning 0.
		int ret = 0;
		try
		{
			// execute the statement, return the number of rows modified.
			ret = q.executeStatement(
					false, // this statement will not allow automatic rollbacks
					true); // this statement will allow automatic timeout recovery
		}
		finally
		{
			// Always restores the thread's default executor, even when the delete throws, so later
			// statements on this thread are unaffected.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// create a statement
		AFSDeleteUserSql q = new AFSDeleteUserSql(accountId);

		// execute the statement, return the result
		return q.executeStatement(
				filter, // filter
				false, // this statement will not allow automatic rollbacks
				true); // this statement will allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		// create a statement
		AFSDeleteUserSql q = new AFSDeleteUserSql(accountId);
		int ret = 0;
		try
		{
			// execute the statement, return the result
			ret = q.executeStatement(
					filter, // filter
					false, // this statement will not allow automatic rollbacks
					true); // this statement will allow automatic timeout recovery
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Constructor
	 * @param accountId account id
	 */
	public AFSDeleteUserSql(long accountId)
	{
		// Deleting by account alone removes the rows for every device of that account; a result of
		// 0 means no rows matched, not an error.
		m_accountId = accountId;
	}

	/**
	 * Set the parameters on the given prepared statement
	 * @param statement the statement to setup
	 * @throws SQLException on a failure to set parameters or convert datatypes
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// set the parameters
		statement.setLong(1, m_accountId);
	}
}
