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
 * Delete AdaptiveFilterSync record(s) for a TS account ID and TS DeviceID.
 */
public final class AFSDeleteDeviceSql extends AbstractUpdateStatement
{

	/**
	 * The SQL for this query.
	 */
  private static final String s_SQL =
          "DELETE FROM adaptive_filter_sync WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=?";

  /**
   * tableName is computed once at class load from a templated form of the same statement; it is
   * not read anywhere in this class, and the SQL actually run is s_SQL.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("delete from @tab(ADAPTIVE_FILTER_SYNC)where TS_ACCOUNT_ID=? and TS_DEVICE_ID=?");	

	/**
	 * One statement text serves every database type, because the delete uses no vendor-specific
	 * syntax.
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
	 * the device id
	 */
	private final long m_deviceId;
	

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param deviceId   device id
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId) throws PersistenceException
	{
		// create a statement
		AFSDeleteDeviceSql q = new AFSDeleteDeviceSql(accountId, deviceId);

		// execute the statement, return the number of rows modified.
		return q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				true); // this statement will allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param deviceId   device id
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId) throws PersistenceException
	{
		// The migration executor is installed as the thread default before the statement is built
		// and run, so that this delete goes through it instead of the normal executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// create a statement
		AFSDeleteDeviceSql q = new AFSDeleteDeviceSql(accountId, deviceId);
		// ret starts at 0 only so it is definitely assigned; if executeStatement throws, the
		// exception propagates and this value is never returned.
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
			// Reset in finally so the migration executor never stays installed on this thread
			// after an exception, where later statements on the same pooled thread would otherwise
			// pick it up.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param deviceId  device id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// create a statement
		AFSDeleteDeviceSql q = new AFSDeleteDeviceSql(accountId, deviceId);

		// execute the statement, return the result
		return q.executeStatement(
				filter, // filter
				false, // this statement will not allow automatic rollbacks
				true); // this statement will allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the delete fails.
	 * @param accountId account id
	 * @param deviceId  device id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of deleted rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		// create a statement
		AFSDeleteDeviceSql q = new AFSDeleteDeviceSql(accountId, deviceId);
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
	 * @param deviceId  device id
	 */
	public AFSDeleteDeviceSql(long accountId, long deviceId)
	{
		// Both ids are fixed at construction, so an instance always deletes the same account and
		// device pair.
		m_accountId = accountId;
		m_deviceId = deviceId;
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
		// Parameter indexes follow the order of the placeholders in s_SQL: 1 is TS_ACCOUNT_ID, 2
		// is TS_DEVICE_ID.
		statement.setLong(2, m_deviceId);
	}
}
