/*
 * Clears TS_TIME_SYNC_IN_DEVICE to 0 in ts_record_mapping while writing TS_CHANGE_DATA,
 * TS_CHANGE_MOVE and TS_FOLDER_GUD_RECORD_ID, in one UPDATE limited to the rows matching an
 * account id, record id and device id. The static methods construct an instance with the six
 * values and call the inherited executeStatement. The class supplies the SQL text through
 * getSqlString and the bindings through setParameters. The executeEnterpriseMigration variants set
 * an EnterpriseMigrationStatementExecutor as the thread default around the call and reset it in
 * finally. The filter overloads forward an ISQLExceptionFilter to executeStatement.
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

public final class UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove extends AbstractUpdateStatement
{
    public static int execute(int tsChangeData_, int tsChangeMove_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_) throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove(
                tsChangeData_, tsChangeMove_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // Both flags are false here, as in each call in this file, and the int result is passed
        // straight back.
        return q.executeStatement(false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, int tsChangeMove_, long tsFolderGudRecordId_, 
            long accountId_, long gudRecId_, long deviceId_) throws PersistenceException
    {
        // Set before the try, but only field assignments follow it before the try begins, so the
        // reset below cannot be skipped.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove(
                tsChangeData_, tsChangeMove_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(false, false);
        } finally {
            // Resetting in finally keeps a thrown exception from leaving the migration executer as
            // this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    public static int execute(int tsChangeData_, int tsChangeMove_, long tsFolderGudRecordId_, long accountId_,
            long gudRecId_, long deviceId_, ISQLExceptionFilter filter)
            throws PersistenceException
    {
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove(
                tsChangeData_, tsChangeMove_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);
        // Identical to the six-argument execute apart from forwarding the filter, which is not
        // checked for null here.
        return q.executeStatement(filter, false, false);
    }

    // Run the update SQL with the enterprise migration statement executor
    // set as this thread's default
    public static int executeEnterpriseMigration(int tsChangeData_, int tsChangeMove_, long tsFolderGudRecordId_,
            long accountId_, long gudRecId_, long deviceId_,
            ISQLExceptionFilter filter) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove q = new UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove(
                tsChangeData_, tsChangeMove_, tsFolderGudRecordId_, accountId_, gudRecId_, deviceId_);

        try {
            return q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * The two leading ints are adjacent and of the same type, so passing the change-data and
     * change-move values in the wrong order still compiles but stores each in the other column.
     */
    public UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove(int tsChangeData_, int tsChangeMove_,
            long tsFolderGudRecordId_, long accountId_, long gudRecId_, long deviceId_)
    {
        m_tsChangeData = tsChangeData_;
        m_tsChangeMove = tsChangeMove_;
        m_tsFolderGudRecordId = tsFolderGudRecordId_;
        m_accountId = accountId_;
        m_gudRecId = gudRecId_;
        m_deviceId = deviceId_;
    }

    @Override
    protected void setParameters(PreparedStatement statement)
            throws SQLException
    {
        // The indexes follow the placeholders in s_SQL. For example, execute(1, 4, 500L, 7L, 42L,
        // 3L) sets TS_CHANGE_DATA=1, TS_CHANGE_MOVE=4 and TS_FOLDER_GUD_RECORD_ID=500, then
        // matches TS_ACCOUNT_ID=7, TS_GUD_RECORD_ID=42 and TS_DEVICE_ID=3.
        statement.setInt(1, m_tsChangeData);
        statement.setInt(2, m_tsChangeMove);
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
    private final int m_tsChangeMove;
    private final long m_tsFolderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecId;
    private final long m_deviceId;
    /**
     * TS_TIME_SYNC_IN_DEVICE is set by the literal 0, leaving six placeholders, three in SET and
     * three in WHERE. A row changes only if all three WHERE keys match.
     */
    private static final String s_SQL = 
"UPDATE ts_record_mapping" +
" SET TS_TIME_SYNC_IN_DEVICE=0,TS_CHANGE_DATA=?,TS_CHANGE_MOVE=?,TS_FOLDER_GUD_RECORD_ID=?" +
" WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    @SuppressWarnings("unused")
    private static final String tableName =
        SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)" +
        "set ts_time_sync_in_device=0,ts_change_data=?,ts_change_move=?,ts_folder_gud_record_id=?" +
        " where ts_account_id=? and " +
        "ts_gud_record_id=? and ts_device_id=?");
}
