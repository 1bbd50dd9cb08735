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
 * Promote the Adaptive Filter Sync records for a TS account id and TS device id whose
 * AFS_STATE is neither 0 nor 1: set AFS_STATE to 2, increase FILTER_DAYS by the given
 * increment and set LAST_UPDATED to the current timestamp.
 */
public final class AFSPromoteUserDevice extends AbstractUpdateStatement
{

	/**
	 * The SQL for this query when run against a DB2 database.
	 */
  private static final String s_SQLDB2 =
          "UPDATE adaptive_filter_sync SET AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=current timestamp  " +
          "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)";

	/**
	 * The SQL for this query when run against a SQL Server database.
	 */
  private static final String s_SQLServer =
  	      "UPDATE adaptive_filter_sync SET AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=current_timestamp  " +
  	      "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)";

	/**
	 * The SQL for this query when run against a CloudScape database.
	 */
  private static final String s_SQLCloudscape =
        "UPDATE adaptive_filter_sync SET AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=current timestamp  " +
        "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)";
  /**
   * The SQL for this query when run against a MySQL database.
   */
  private static final String s_MySQL =
        "UPDATE adaptive_filter_sync SET AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=current_timestamp  " +
        "WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("Update @tab(ADAPTIVE_FILTER_SYNC)" +
          "set AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=@sysdate where TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)");
	

  
	/**
	 * All vendor strings share the same logic and differ only in the spelling of the current
	 * timestamp keyword.
	 */
	@Override
	public String getSqlString()
	{
		// SQL Server is checked first, then MySQL; the rest use the Cloudscape or DB2 text.
		if (isSQLServer())
			return s_SQLServer;
		if (isMySQL())
			return s_MySQL;
		return(isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
	}
	/**
	 * the number of additional days in this trailing multi-day period of filtering
	 */
	private final int m_filterDaysIncrement;
	/**
	 * The TS account id.
	 */
	private final long m_accountId;
    /**
    * The device id.
    */
   private final long m_deviceId;

	/**
	 * Run the query for the given account and device.  This will throw a fatal exception if the update fails.
	 * @param filterDaysIncrement  The number of additional days in the trailing multi-day period for syncing all PIM items.
	 * @param accountId     TS account id
     * @param deviceId     TS device id
	 * @return number of updated rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(int filterDaysIncrement, long accountId, long deviceId) throws PersistenceException
	{
		// create a statement
		AFSPromoteUserDevice q = new AFSPromoteUserDevice(filterDaysIncrement, accountId, deviceId);

		// execute the statement, return the number of rows modified.
		return q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
	}

	/**
	 * Run the query for the given account and device.  This will throw a fatal exception if the update fails.
	 * @param filterDaysIncrement  The number of additional days in the trailing multi-day period for syncing all PIM items.
	 * @param accountId     TS account id
     * @param deviceId     TS device id
	 * @return number of updated rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(int filterDaysIncrement, long accountId, long deviceId) throws PersistenceException
	{
		// Installs the migration executor for this thread; it is undone in the finally block.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// create a statement
		AFSPromoteUserDevice q = new AFSPromoteUserDevice(filterDaysIncrement, accountId, deviceId);
		// Placeholder for definite assignment; a failure propagates as an exception.
		int ret = 0;
		try
		{
			// execute the statement, return the number of rows modified.
			ret = q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
		}
		finally
		{
			// Always resets, so a failed update cannot leave the migration executor on the thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		
		return ret;
	}

	/**
	 * Run the query for the given account and device.  This will throw a fatal exception if the update fails.
	 * @param filterDaysIncrement  The number of additional days in the trailing multi-day period for syncing all PIM items.
	 * @param accountId     TS account id
	 * @param deviceId     TS device id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of updated rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(int filterDaysIncrement, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// create a statement
		AFSPromoteUserDevice q = new AFSPromoteUserDevice(filterDaysIncrement, accountId, deviceId);

		// execute the statement, return the result
		return q.executeStatement(
				filter, // filter
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
	}

	/**
	 * Run the query for the given account and device.  This will throw a fatal exception if the update fails.
	 * @param filterDaysIncrement  The number of additional days in the trailing multi-day period for syncing all PIM items.
	 * @param accountId     TS account id
	 * @param deviceId     TS device id
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of updated rows.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(int filterDaysIncrement, long accountId, long deviceId, ISQLExceptionFilter filter) throws PersistenceException
	{
		// Thread-scoped executor swap, paired with the reset below.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		// create a statement
		AFSPromoteUserDevice q = new AFSPromoteUserDevice(filterDaysIncrement, accountId, deviceId);
		// Placeholder only; it is never returned when the update throws.
		int ret = 0;
		try
		{
			// execute the statement, return the result
			ret = q.executeStatement(
				filter, // filter
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
		}
		finally
		{
			// Runs whether or not the update succeeded.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Constructor
	 * @param filterDaysIncrement  The number of additional days in the trailing multi-day period for syncing all PIM items.
	 * @param accountId      TS account id
	 * @param deviceId      TS device id
	 */
	public AFSPromoteUserDevice(int filterDaysIncrement, long accountId, long deviceId)
	{
		// The increment is added to the stored value, for example FILTER_DAYS 7 with increment 3
		// becomes 10. A negative increment lowers it, and 0 only changes the state and timestamp.
		m_filterDaysIncrement = filterDaysIncrement;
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
		statement.setInt(1, m_filterDaysIncrement);
		// The increment is parameter 1 because its placeholder sits in the SET clause, before the
		// WHERE clause.
		statement.setLong(2, m_accountId);
		// Only rows whose AFS_STATE is not 0 or 1 match; rows already in state 2 match again, so
		// each call adds the increment once more.
		statement.setLong(3, m_deviceId);
	}
}
