/*
 * Clears TS_TIME_SYNC_IN_DEVICE to 0 in ts_record_mapping and sets TS_CHANGE_DATA, TS_CHANGE_READ
 * and TS_FOLDER_GUD_RECORD_ID in the same UPDATE, for the rows matching an account id, record id
 * and device id. Callers use the static methods, which wrap the six values in an instance and call
 * the inherited executeStatement. The class supplies the SQL text through getSqlString and the
 * bindings through setParameters. The executeEnterpriseMigration forms install an
 * EnterpriseMigrationStatementExecutor as the thread default only for that call, and the filter
 * overloads pass an ISQLExceptionFilter along.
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

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead extends AbstractUpdateStatement
{
    public static int execute(int tsChangeData_, int tsChangeRead_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_) throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead(
                tsChangeData_, tsChangeRead_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // The int from executeStatement is returned unchanged, and both flags are false, as
        // everywhere in this file.
        return q.executeStatement(false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, int tsChangeRead_, long tsFolderGudRecordId_, 
            long accountId_, long gudRecId_, long deviceId_) throws PersistenceException
    {
        // Only field assignments happen between this set and the try, so the finally below always
        // restores the default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead(
                tsChangeData_, tsChangeRead_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(false, false);
        } finally {
            // Running the reset in finally means a failed update cannot leave the migration
            // executer as this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(int tsChangeData_, int tsChangeRead_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead(
                tsChangeData_, tsChangeRead_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // Differs from the plain execute only in handing the filter to executeStatement, which is
        // not checked for null here.
        return q.executeStatement(filter, false, false);
    }


    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, int tsChangeRead_, long tsFolderGudRecordId_,
            long accountId_, long gudRecId_, long deviceId_,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead(
                tsChangeData_, tsChangeRead_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * The change-data and change-read ints sit side by side with the same type, so a swapped call
     * compiles but writes each value into the other column.
     */
    public UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead(int tsChangeData_, int tsChangeRead_,
            long tsFolderGudRecordId_, long accountId_, long gudRecId_, long deviceId_)
    {
        m_tsChangeData = tsChangeData_;
        m_tsChangeRead = tsChangeRead_;
        m_tsFolderGudRecordId = tsFolderGudRecordId_;
        m_accountId = accountId_;
        m_gudRecId = gudRecId_;
        m_deviceId = deviceId_;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        // Each index matches a placeholder in s_SQL. For example, execute(1, 2, 500L, 7L, 42L, 3L)
        // stores TS_CHANGE_DATA=1, TS_CHANGE_READ=2 and TS_FOLDER_GUD_RECORD_ID=500 on rows where
        // TS_ACCOUNT_ID=7, TS_GUD_RECORD_ID=42 and TS_DEVICE_ID=3.
        statement.setInt(1, m_tsChangeData);
        statement.setInt(2, m_tsChangeRead);
        statement.setLong(3, m_tsFolderGudRecordId);
        statement.setLong(4, m_accountId);
        statement.setLong(5, m_gudRecId);
        statement.setLong(6, m_deviceId);
    }

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    private final int m_tsChangeData;
    private final int m_tsChangeRead;
    private final long m_tsFolderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;
    /**
     * The 0 for TS_TIME_SYNC_IN_DEVICE is a literal, leaving three SET placeholders and three
     * WHERE placeholders. A row changes only when all three WHERE keys match.
     */
    private static final String s_SQL = 
"UPDATE ts_record_mapping" +
" SET TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_DATA=?,TS_CHANGE_READ=?,TS_FOLDER_GUD_RECORD_ID=?" +
" WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    @SuppressWarnings("unused")
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)" +
        "set ts_time_sync_in_device=0,ts_change_data=?,ts_change_read=?,ts_folder_gud_record_id=?" +
        " where ts_account_id=? and " +
        "ts_gud_record_id=? and ts_device_id=?");
}
