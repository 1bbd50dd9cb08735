package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Insert AFSState database record specifying all values.
 */
public final class AFSInsertAll extends AbstractUpdateStatement
{

	/**
	 * The SQL for this query.
	 */
  private static final String s_SQL =
            "INSERT INTO adaptive_filter_sync (TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
            "VALUES(?,?,?,?,?,?)";
  /**
   * Templated form of the same insert, evaluated once at class load; not read in this class.
   */
  private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(ADAPTIVE_FILTER_SYNC)" +
          "(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)" +
          "VALUES(?,?,?,?,?,?)");

	/**
	 * Every value, including LAST_UPDATED, is a bound parameter, so no vendor-specific timestamp
	 * keyword is needed and one string serves all databases.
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
	 *  timestamp last updated.
	 */
	private final Timestamp m_lastUpdated;
	/**
	 * Run the query.  This will throw a fatal exception if the insert fails.
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @param lastUpdated timestamp last updated.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated) throws PersistenceException
	{
		// create a statement
		AFSInsertAll q = new AFSInsertAll(accountId, deviceId, pimType, afsState, startTime, lastUpdated);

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
	 * @param lastUpdated timestamp last updated.
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated) throws PersistenceException
	{
    // ret is declared before the executor is swapped; a failed insert throws rather than returning
    // this 0.
    int ret = 0;
		// The migration executor is the thread default only between here and the reset in the
		// finally block.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		// create a statement
		AFSInsertAll q = new AFSInsertAll(accountId, deviceId, pimType, afsState, startTime, lastUpdated);
		try
		{
			// Timeout recovery is disabled for this insert, as in the other insert variants.
			ret = q.executeStatement(
				false, // this statement will not allow automatic rollbacks
				false); // this statement will not allow automatic timeout recovery
		}
		finally
		{
			// Always restores the thread's default executor, even when the insert fails.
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
	 * @param lastUpdated timestamp last updated.
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions 
	 * @return number of actual rows inserted
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int execute(long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated, ISQLExceptionFilter filter) throws PersistenceException
	{
		// create a statement
		AFSInsertAll q = new AFSInsertAll(accountId, deviceId, pimType, afsState, startTime, lastUpdated);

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
	 * @param lastUpdated timestamp last updated.
	 * @param filter a filter which can trap exceptions thrown in this call and convert 
	 * them into persistence exceptions 
	 * @return number of actual rows inserted
	 * @throws PersistenceException a fatal exception occured, such as a lost connection
	 */
	public static int executeEnterpriseMigration(long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated, ISQLExceptionFilter filter) throws PersistenceException
	{
    // Placeholder for definite assignment only.
    int ret = 0;
		// Must be paired with the reset in the finally block so the thread does not keep the
		// migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		// create a statement
		AFSInsertAll q = new AFSInsertAll(accountId, deviceId, pimType, afsState, startTime, lastUpdated);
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
			// Runs on both success and failure.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * Constructor
	 * @param accountId iNotes account id
	 * @param deviceId iNotes device id
	 * @param pimType the PIM datatype
	 * @param afsState state value.
	 * @param startTime start of filter (in milliseconds).
	 * @param lastUpdated timestamp last updated.
	 */
	public AFSInsertAll(long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated)
	{
		// The caller supplies LAST_UPDATED, unlike AFSInsert, which takes the time from the
		// database.
		m_accountId = accountId;
		m_deviceId = deviceId;
		m_pimType = pimType;
		m_afsState = afsState;
		m_startTime = startTime;
		m_lastUpdated = lastUpdated;		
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
		statement.setLong(2, m_deviceId);
		statement.setInt(3, m_pimType);	
		statement.setInt(4, m_afsState);
		// The fifth placeholder is FILTER_DAYS; the value is bound as a long, exactly as passed.
		statement.setLong(5, m_startTime);
		// The sixth placeholder is LAST_UPDATED. setTimestamp with null binds SQL NULL, so a null
		// lastUpdated stores NULL rather than failing here.
		statement.setTimestamp(6, m_lastUpdated);
	}
}
