package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
  Move specific query statement
 */
public final class InsertSyncTimestampMove extends AbstractUpdateStatement
{
    /**
     * The value returned here must list its columns in the same order as the setXxx indexes in
     * setParameters.
     */
    @Override
    protected String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp statement
     * @param accountId The value for the ts_account_id field
     * @param deviceId The value for the ts_device_id field
     * @param deviceName The value for the ts_device_name field
     * @param deviceDescription The value for the ts_device_description field
     * @param timeSyncInGud The value for the ts_time_sync_in_gud field
     * @param tsSyncCount The value for the ts_sync_count field
     * @return The number of rows modified
     */
	public static int execute(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long tsSyncCount) throws PersistenceException
    {
        // This plain overload runs under whatever statement executor is already the default for
        // the calling thread; it does not change it.
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        return q.executeStatement(false, false);
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp statement
     * @param accountId The value for the ts_account_id field
     * @param deviceId The value for the ts_device_id field
     * @param deviceName The value for the ts_device_name field
     * @param deviceDescription The value for the ts_device_description field
     * @param timeSyncInGud The value for the ts_time_sync_in_gud field
     * @param tsSyncCount The value for the ts_sync_count field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
	public static int execute(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long tsSyncCount, ISQLExceptionFilter filter) throws PersistenceException
    {
        // The filter goes to executeStatement, which passes it any SQLException that occurs. The
        // boolean flags are the same as in the overload without a filter.
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        return q.executeStatement(filter, false, false);
    }

    /**
	 * Execute the INSERT INTO ts_sync_timestamp statement using the Move-Manager
	 * statement executor
	 * 
	 * @param accountId
	 *            The value for the TS_ACCOUNT_ID field
	 * @param deviceId
	 *            The value for the TS_DEVICE_ID field
	 * @param deviceName
	 *            The value for the TS_DEVICE_NAME field
	 * @param deviceDescription
	 *            The value for the TS_DEVICE_DESCRIPTION field
	 * @param timeSyncInGud
	 *            The value for the TS_TIME_SYNC_IN_GUD field
	 * @param tsSyncCount
	 *            The value for the TS_SYNC_COUNT field
	 * @return The number of rows modified
	 */
    public static int executeMoveManager(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long tsSyncCount) throws PersistenceException
    {
        // The executor swap happens before the try, so a reset follows only once the swap has
        // happened.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        try
        {
            // The insert runs with the thread-wide Move-Manager executor set just above. Nested
            // statements on this thread would also use that executor until the reset.
            return q.executeStatement(false, false);
        }
        finally
        {
            // Resetting in finally keeps the thread default correct after a failed insert.
            // Removing it would route later unrelated queries to the Move-Manager executor.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp statement using the Move-Manager
     * statement executor
     * 
     * @param accountId
     *            The value for the TS_ACCOUNT_ID field
     * @param deviceId
     *            The value for the TS_DEVICE_ID field
     * @param deviceName
     *            The value for the TS_DEVICE_NAME field
     * @param deviceDescription
     *            The value for the TS_DEVICE_DESCRIPTION field
     * @param timeSyncInGud
     *            The value for the TS_TIME_SYNC_IN_GUD field
     * @param tsSyncCount
     *            The value for the TS_SYNC_COUNT field
     * @param filter
     *            Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeMoveManager(long accountId, long deviceId, String deviceName, String deviceDescription,
            long timeSyncInGud, long tsSyncCount, ISQLExceptionFilter filter) throws PersistenceException
    {
        // This is the filtered Move-Manager variant. It follows the same set, execute and reset
        // sequence as the overload without a filter.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

	/**
     * Execute the INSERT INTO ts_sync_timestamp statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param accountId The value for the TS_ACCOUNT_ID field
     * @param deviceId The value for the TS_DEVICE_ID field
     * @param deviceName The value for the TS_DEVICE_NAME field
     * @param deviceDescription The value for the TS_DEVICE_DESCRIPTION field
     * @param timeSyncInGud The value for the TS_TIME_SYNC_IN_GUD field
     * @param tsSyncCount The value for the TS_SYNC_COUNT field
     * @return The number of rows modified
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long tsSyncCount) throws PersistenceException
    {
        // A fresh migration executor is created for each call and installed for this thread only.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        try
        {
            return q.executeStatement(false, false);
        }
        finally
        {
            // The reset is needed even on exception, since the thread default outlives this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Execute the INSERT INTO ts_sync_timestamp statement using the
     * Enterprise Migration Statement Executor.
     *
     * @param accountId The value for the TS_ACCOUNT_ID field
     * @param deviceId The value for the TS_DEVICE_ID field
     * @param deviceName The value for the TS_DEVICE_NAME field
     * @param deviceDescription The value for the TS_DEVICE_DESCRIPTION field
     * @param timeSyncInGud The value for the TS_TIME_SYNC_IN_GUD field
     * @param tsSyncCount The value for the TS_SYNC_COUNT field
     * @param filter Callback that is passed the SQLException if one occurs.
     * @return The number of rows modified
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceName,
            String deviceDescription, long timeSyncInGud, long tsSyncCount, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        // The filtered migration variant uses the same executor lifetime as the overload without a
        // filter.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampMove q = new InsertSyncTimestampMove(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud, tsSyncCount);
        try
        {
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The SQL string
     */
    private static final String s_SQL = "INSERT INTO ts_sync_timestamp (TS_ACCOUNT_ID," +
        "TS_DEVICE_ID," +
        "TS_DEVICE_NAME," +
        "TS_DEVICE_DESCRIPTION," +
        "TS_TIME_SYNC_IN_GUD," +
        "TS_SYNC_COUNT)" +
        "VALUES(?,?,?,?,?,?)";

    /**
     * Goes to the TS_ACCOUNT_ID field
     */
    private final long m_accountId;

    /**
     * Goes to the TS_DEVICE_ID field
     */
    private final long m_deviceId;

    /**
     * Goes to the TS_DEVICE_NAME field
     */
    private final String m_deviceName;

    /**
     * Goes to the TS_DEVICE_DESCRIPTION field
     */
    private final String m_deviceDescription;

    /**
     * Goes to the TS_TIME_SYNC_IN_GUD field
     */
    private final long m_timeSyncInGud;

    /**
     * Goes to the TS_SYNC_COUNT field
     */
    private final long m_tsSyncCount;

    /**
     * Constructor.
     */
    public InsertSyncTimestampMove(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long tsSyncCount)
    {
        // The two String fields are stored as passed, so a null name or description is bound
        // through setString as given.
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_deviceName = deviceName;
        m_deviceDescription = deviceDescription;
        m_timeSyncInGud = timeSyncInGud;
        m_tsSyncCount = tsSyncCount;
    }

    /**
     * @see AbstractUpdateStatement#setParameters(java.sql.PreparedStatement)
     */
    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // Binding follows the column list in s_SQL: account, device id, name, description, sync
        // time, then sync count. Indexes 3 and 4 are strings and the rest are longs, so the order
        // must stay matched.
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        statement.setString(3, m_deviceName);
        statement.setString(4, m_deviceDescription);
        // Index 5 is TS_TIME_SYNC_IN_GUD and 6 is TS_SYNC_COUNT. Both are longs, so a swap would
        // go unnoticed by the driver.
        statement.setLong(5, m_timeSyncInGud);
        statement.setLong(6, m_tsSyncCount);
    }
}
