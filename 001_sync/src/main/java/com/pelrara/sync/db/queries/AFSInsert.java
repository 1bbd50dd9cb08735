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
 * Insert AFSState database record with current_timestamp for LAST_UPDATED.
 */
public final class AFSInsert extends AbstractUpdateStatement
{

	/**
	 * The SQL for this query when run against a DB2 database.
	 */
  private static final String s_SQLDB2 =
            "INSERT INTO adaptive_filter_sync (TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
            "VALUES(?,?,?,?,?,current timestamp )";

	/**
	 * The SQL for this query when run against a SQL Server database.
	 */
  private static final String s_SQLServer =
            "INSERT INTO adaptive_filter_sync (TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
            "VALUES(?,?,?,?,?,current_timestamp )";

	/**
	 * The SQL for this query when run against a CloudScape database.
	 */
  private static final String s_SQLCloudscape =
            "INSERT INTO adaptive_filter_sync (TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
            "VALUES(?,?,?,?,?,current timestamp )";
  /**
   * The SQL for this query when run against a MySQL database.
   */
  private static final String s_MySQL =
            "INSERT INTO adaptive_filter_sync (TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
            "VALUES(?,?,?,?,?,current_timestamp )";

  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(ADAPTIVE_FILTER_SYNC)" +
          "(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
          "VALUES(?,?,?,?,?,@sysdate)");
  
	/**
	 * The timestamp keyword differs by vendor: SQL Server and MySQL use current_timestamp, while
	 * DB2 and Cloudscape use "current timestamp".
	 */
	@Override
	public String getSqlString()
	{
		// SQL Server is checked first, then MySQL; any other database falls through to the
		// Cloudscape or DB2 text.
		if (isSQLServer())
			return s_SQLServer;
		if (isMySQL())
			return s_MySQL;
		return(isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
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
	 * the PIM datatype
	 */		
	private final int m_pimType;
	/**
	 * state value for this TS record
	 */
	private final int m_afsState;
	/**
	 * start of filter (in milliseconds).
	 */
	private final long m_startTime;

	
	/**
	 * Run the query.  This will throw a fatal exception if the insert fails.
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId, int pimType, int afsState, long startTime) throws PersistenceException
	{
		// create a statement
		AFSInsert q = new AFSInsert(accountId, deviceId, pimType, afsState, startTime);

		// execute the statement, return the number of rows modified.
		return q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the insert fails.
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, int pimType, int afsState, long startTime) throws PersistenceException
	{
		// Installs the migration executor for this thread only for the duration of this insert;
		// the finally block below undoes it.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// create a statement
		AFSInsert q = new AFSInsert(accountId, deviceId, pimType, afsState, startTime);
		// Placeholder for definite assignment; a failed insert throws instead of returning this 0.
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
			// Reset in finally so an insert failure cannot leave the migration executor installed
			// on this thread.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Run the query.  This will throw a fatal exception if the insert fails.
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of actual rows inserted
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId, int pimType, int afsState, long startTime, ISQLExceptionFilter filter) throws PersistenceException
	{
		// create a statement
		AFSInsert q = new AFSInsert(accountId, deviceId, pimType, afsState, startTime);

		// execute the statement, return the result
		return q.executeStatement(
				filter, // filter
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
	}

	/**
	 * Run the query.  This will throw a fatal exception if the insert fails.
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions  
	 * @return number of actual rows inserted
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, int pimType, int afsState, long startTime, ISQLExceptionFilter filter) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		// create a statement
		AFSInsert q = new AFSInsert(accountId, deviceId, pimType, afsState, startTime);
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
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Constructor
	 * @param accountId  account id
	 * @param deviceId  device id 
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 */
	public AFSInsert(long accountId, long deviceId, int pimType, int afsState, long startTime)
	{
		// LAST_UPDATED is not a parameter here; the database sets it to its own current time when
		// the insert runs.
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_pimType = pimType;
		m_afsState = afsState;
		m_startTime = startTime;		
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
		// Placeholder order in every vendor string is account, device, PIM type, state, then the
		// filter value.
		statement.setLong(2, m_deviceId);
		statement.setInt(3, m_pimType);	
		statement.setInt(4, m_afsState);
		// m_startTime is bound to the FILTER_DAYS column as a long, so the column receives this
		// value exactly as given.
		statement.setLong(5, m_startTime);
	}
}
