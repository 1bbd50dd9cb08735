/*
 * Inserts one fully specified row into ts_sync_timestamp. Unlike InsertSyncTimestamp, the caller
 * supplies the sync count plus the two device type integers and the protocol version string, for
 * nine values in all. Each static entry point creates an immutable instance and calls the
 * inherited executeStatement, which takes the SQL from getSqlString and the values from
 * setParameters. The executeEnterpriseMigration overloads swap in an
 * EnterpriseMigrationStatementExecutor as the thread default only for that call, resetting it in
 * finally. The overloads taking an ISQLExceptionFilter pass it on to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertSyncTimestampAll extends AbstractUpdateStatement
{
    /**
     * Nine columns match nine placeholders one to one. TS_SYNC_COUNT is a bound parameter here, so
     * a caller can insert any count, whereas InsertSyncTimestamp hard-codes 0.
     */
    private static final String s_SQL =
            "INSERT INTO ts_sync_timestamp "
                    + "(TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,"
                    + "TS_SYNC_COUNT,TS_DEVICE_TYPE_GENERIC,TS_DEVICE_TYPE_SPECIFIC,TS_SYNC_PROTOCOL_VERSION)"
                    + "VALUES(?,?,?,?,?,?,?,?,?)";

    /**
     * Computed once at class initialization. Any exception thrown by getTableNameFromSQL would
     * appear when the class is first loaded.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_sync_timestamp)(ts_account_id,ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count,ts_device_type_generic,ts_device_type_specific,ts_sync_protocol_version)values(?,?,?,?,?,?,?,?,?)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Runs under whatever executer is currently the default, with no filter. A new instance holds
     * the nine values for this single insert.
     */
    public static int execute(long accountId,
                              long deviceId,
                              String deviceName,
                              String deviceDescription,
                              long timeSyncInGud,
                              long syncCount,
                              int deviceTypeGeneric,
                              int deviceTypeSpecific,
                              String syncProtocolVersion) throws PersistenceException
    {
        InsertSyncTimestampAll q = new InsertSyncTimestampAll(accountId,
                                                              deviceId,
                                                              deviceName,
                                                              deviceDescription,
                                                              timeSyncInGud,
                                                              syncCount,
                                                              deviceTypeGeneric,
                                                              deviceTypeSpecific,
                                                              syncProtocolVersion);
        return q.executeStatement(false, false);
    }
    
    // migration related methods
    public static int executeEnterpriseMigration(long accountId,
            long deviceId,
            String deviceName,
            String deviceDescription,
            long timeSyncInGud,
            long syncCount,
            int deviceTypeGeneric,
            int deviceTypeSpecific,
            String syncProtocolVersion) throws PersistenceException
    {
        // The migration executer becomes the default before the statement runs. It is created
        // fresh for each call and never reused between calls.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampAll q = new InsertSyncTimestampAll(accountId,
                deviceId,
                deviceName,
                deviceDescription,
                timeSyncInGud,
                syncCount,
                deviceTypeGeneric,
                deviceTypeSpecific,
                syncProtocolVersion);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            // Resets the default executer whether the insert returns or throws. Without this,
            // statements run later on the same thread would keep using the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Differs from the nine-argument execute only by forwarding the caller's filter to
     * executeStatement.
     */
    public static int execute(long accountId,
    		long deviceId,
    		String deviceName,
    		String deviceDescription,
    		long timeSyncInGud,
    		long syncCount,
    		int deviceTypeGeneric,
    		int deviceTypeSpecific,
    		String syncProtocolVersion, 
    		ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertSyncTimestampAll q = new InsertSyncTimestampAll(accountId,
                                                              deviceId,
                                                              deviceName,
                                                              deviceDescription,
                                                              timeSyncInGud,
                                                              syncCount,
                                                              deviceTypeGeneric,
                                                              deviceTypeSpecific,
                                                              syncProtocolVersion);
        return q.executeStatement(filter, false, false);
    }

    /**
     * Migration variant with a filter. It follows the same order as the unfiltered one: set the
     * executer, build the query, execute inside try, reset in finally.
     */
    public static int executeEnterpriseMigration(long accountId,
                                                 long deviceId,
                                                 String deviceName,
                                                 String deviceDescription,
                                                 long timeSyncInGud,
                                                 long syncCount,
                                                 int deviceTypeGeneric,
                                                 int deviceTypeSpecific,
                                                 String syncProtocolVersion,
                                                 ISQLExceptionFilter filter) throws PersistenceException
    {
        // A new EnterpriseMigrationStatementExecutor per call, installed before the try so the
        // finally block always has something to reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestampAll q = new InsertSyncTimestampAll(accountId,
                deviceId,
                deviceName,
                deviceDescription,
                timeSyncInGud,
                syncCount,
                deviceTypeGeneric,
                deviceTypeSpecific,
                syncProtocolVersion);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * One final field per placeholder, in column order. Adding a column requires matching changes
     * to s_SQL, these fields, the constructor and setParameters.
     */
    private final long m_accountId;
    private final long m_deviceId;
    private final String m_deviceName;
    private final String m_deviceDescription;
    private final long m_timeSyncInGud;
    private final long m_syncCount;
    private final int m_deviceTypeGeneric;
    private final int m_deviceTypeSpecific;
    private final String m_syncProtocolVersion;

    /**
     * Stores all nine values without validation. The int device types are kept as int and bound
     * with setInt, not widened to long.
     */
    public InsertSyncTimestampAll(long accountId,
                                  long deviceId,
                                  String deviceName,
                                  String deviceDescription,
                                  long timeSyncInGud,
                                  long syncCount,
                                  int deviceTypeGeneric,
                                  int deviceTypeSpecific,
                                  String syncProtocolVersion)
    {
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_deviceName = deviceName;
        m_deviceDescription = deviceDescription;
        m_timeSyncInGud = timeSyncInGud;
        m_syncCount = syncCount;
        m_deviceTypeGeneric = deviceTypeGeneric;
        m_deviceTypeSpecific = deviceTypeSpecific;
        m_syncProtocolVersion = syncProtocolVersion;
    }

    /**
     * Each value goes to the placeholder with the same position as its column in s_SQL. For
     * example, TS_SYNC_COUNT is index 6 and gets m_syncCount, while TS_SYNC_PROTOCOL_VERSION is
     * index 9 and gets m_syncProtocolVersion. The Java types match the declared column types: long
     * for the bigint columns, int for the integer columns, String for the varchar columns.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
        // TS_ACCOUNT_ID bigint [1]
        statement.setLong(1, m_accountId);

        // TS_DEVICE_ID bigint [2]
        statement.setLong(2, m_deviceId);

        // TS_DEVICE_NAME varchar [3]
        statement.setString(3, m_deviceName);
        
        // TS_DEVICE_DESCRIPTION varchar [4]
        statement.setString(4, m_deviceDescription);

        // TS_TIME_SYNC_IN_GUD bigint [5]
        statement.setLong(5, m_timeSyncInGud);

        // TS_SYNC_COUNT bigint [6]
        statement.setLong(6, m_syncCount);

        // TS_DEVICE_TYPE_GENERIC integer [7]
        statement.setInt(7, m_deviceTypeGeneric);

        // TS_DEVICE_TYPE_SPECIFIC integer [8]
        statement.setInt(8, m_deviceTypeSpecific);

        // TS_SYNC_PROTOCOL_VERSION varchar [9]
        statement.setString(9, m_syncProtocolVersion);
    }
}
