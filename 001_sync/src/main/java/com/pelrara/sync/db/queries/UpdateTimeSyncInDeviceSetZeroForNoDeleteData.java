/*
 * Clears TS_TIME_SYNC_IN_DEVICE to 0 in ts_record_mapping and in the same UPDATE writes
 * TS_CHANGE_DATA and TS_FOLDER_GUD_RECORD_ID, for the rows matching an account id, record id and
 * device id. Each static method wraps the five values in an instance and runs the inherited
 * executeStatement. The class supplies the SQL text through getSqlString and the bindings through
 * setParameters. The executeEnterpriseMigration forms set an EnterpriseMigrationStatementExecutor
 * as the thread default only for the duration of that call, and the filter overloads forward an
 * ISQLExceptionFilter.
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

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteData extends AbstractUpdateStatement
{
    public static int execute(int tsChangeData_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_) throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteData q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteData(
                tsChangeData_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // The result of executeStatement is returned as is, and both flags are false, as in every
        // call in this file.
        return q.executeStatement(false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_) throws PersistenceException
    {
        // The constructor only assigns fields, so nothing between this set and the try can leave
        // the default in place.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteData q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteData(
                tsChangeData_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(false, false);
        } finally {
            // Runs whether executeStatement returns or throws, so later statements on this thread
            // do not inherit the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(int tsChangeData_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteData q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteData(
                tsChangeData_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // Only the filter argument differs from the plain execute above, and it is passed through
        // without a null check.
        return q.executeStatement(filter, false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_, ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteData q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteData(
                tsChangeData_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * tsChangeData_ is an int bound with setInt, while the folder and key ids are longs.
     */
    public UpdateTimeSyncInDeviceSetZeroForNoDeleteData(int tsChangeData_, long tsFolderGudRecordId_,
            long accountId_, long gudRecId_, long deviceId_)
    {
        m_tsChangeData = tsChangeData_;
        m_tsFolderGudRecordId = tsFolderGudRecordId_;
        m_accountId = accountId_;
        m_gudRecId = gudRecId_;
        m_deviceId = deviceId_;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        // The bind order must match the placeholders in s_SQL. For example, execute(2, 500L, 7L,
        // 42L, 3L) binds 2 to TS_CHANGE_DATA and 500 to TS_FOLDER_GUD_RECORD_ID, then matches
        // TS_ACCOUNT_ID=7, TS_GUD_RECORD_ID=42 and TS_DEVICE_ID=3.
        statement.setInt(1, m_tsChangeData);
        statement.setLong(2, m_tsFolderGudRecordId);
        statement.setLong(3, m_accountId);
        statement.setLong(4, m_gudRecId);
        statement.setLong(5, m_deviceId);
    }

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    private final int m_tsChangeData;
    private final long m_tsFolderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;
    /**
     * The zero for TS_TIME_SYNC_IN_DEVICE is a literal in the SQL, not a placeholder, so there are
     * five placeholders and no caller can set that column to anything else.
     */
    private static final String s_SQL = 
"UPDATE ts_record_mapping" +
" SET TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_DATA=?,TS_FOLDER_GUD_RECORD_ID=?" +
" WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    @SuppressWarnings("unused")
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)" +
        "set ts_time_sync_in_device=0,ts_change_data=?,ts_folder_gud_record_id=?" +
        " where ts_account_id=? and " +
        "ts_gud_record_id=? and ts_device_id=?");
}
