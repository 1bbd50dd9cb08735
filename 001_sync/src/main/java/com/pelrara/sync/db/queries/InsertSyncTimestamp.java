/*
 * Inserts one row into ts_sync_timestamp. The caller supplies account id, device id, device name,
 * device description and a sync time, and the SQL fixes the sync count at 0. The static execute
 * and executeEnterpriseMigration methods build an immutable instance and call the inherited
 * executeStatement, which uses getSqlString and setParameters. The migration variants install an
 * EnterpriseMigrationStatementExecutor as the thread default and reset it in finally. The filter
 * overloads pass their ISQLExceptionFilter through to executeStatement.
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

public final class InsertSyncTimestamp extends AbstractUpdateStatement
{
    /**
     * Six columns are listed but only five placeholders. TS_SYNC_COUNT is written as the literal
     * 0, so every row inserted here starts with a count of zero and setParameters binds only
     * indexes 1 to 5.
     */
    private static final String s_SQL = "INSERT INTO ts_sync_timestamp "
            + "(TS_ACCOUNT_ID,TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT)"
            + "VALUES(?,?,?,?,?,0)";

    /**
     * Evaluated once when the class is initialized. An exception from getTableNameFromSQL would
     * therefore surface as a class initialization failure, not inside execute.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(ts_sync_timestamp)(ts_account_id,ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count)values(?,?,?,?,?,0)");

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
     * Runs under the current default executer with no filter, and returns executeStatement's
     * result as is.
     */
    public static int execute(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud) throws PersistenceException
    {
        InsertSyncTimestamp q = new InsertSyncTimestamp(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud);
        return q.executeStatement(false, false);
    }

    /**
     * Sets the migration executer before building the query and restores the default in finally,
     * so a failed insert does not leave that executer installed.
     */
    public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestamp q = new InsertSyncTimestamp(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud);
        int ret;
        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    /**
     * Same insert as the plain execute, with the caller's filter handed to executeStatement.
     */
    public static int execute(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, ISQLExceptionFilter filter) throws PersistenceException
    {
        InsertSyncTimestamp q = new InsertSyncTimestamp(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        InsertSyncTimestamp q = new InsertSyncTimestamp(accountId, deviceId, deviceName, deviceDescription, timeSyncInGud);
        int ret;
        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }

    private final long m_accountId;
    private final long m_deviceId;
    private final String m_deviceName;
    private final String m_deviceDescription;
    private final long m_timeSyncInGud;

    /**
     * Keeps the values as given, with no null or range checks.
     */
    public InsertSyncTimestamp(long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud)
    {
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_deviceName = deviceName;
        m_deviceDescription = deviceDescription;
        m_timeSyncInGud = timeSyncInGud;
    }

    /**
     * Indexes 1 to 5 follow the column order in s_SQL. The sixth column needs no binding because
     * its value is the constant 0 in the SQL.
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
    }
}
