/*
 * Updates the ts_record_mapping rows matched by account, record and device id, writing six sync
 * columns and setting the slow-sync tag to 0. A caller uses one of the static execute methods,
 * which build an immutable instance from the arguments and run it through the inherited
 * executeStatement. getSqlString supplies the statement text, and setParameters binds its nine
 * placeholders. The executeEnterpriseMigration variants do the same, but first install an
 * EnterpriseMigrationStatementExecutor as the thread's default and reset it afterwards. The
 * overloads that take an ISQLExceptionFilter pass it on to executeStatement.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

/**
 * UpdateRecordMapping
 */
public final class UpdateRecordMapping extends AbstractUpdateStatement {
    /**
     * TS_TAGGED_FOR_SLOW_SYNC is written as a literal 0 rather than bound, so any matched row ends
     * with the tag cleared. The six SET placeholders come before the three WHERE placeholders, and
     * setParameters must bind them in that order.
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_TIME_SYNC_IN_DEVICE=?,TS_DEVICE_RECORD_ID=?,TS_CHANGE_READ=?,TS_CHANGE_MOVE=?,TS_CHANGE_DATA=?,TS_FOLDER_GUD_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=?,ts_device_record_id=?,ts_change_read=?,ts_change_move=?,ts_change_data=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");


    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Builds a one-shot instance and runs it with whatever executor is currently the thread
     * default, returning the int that executeStatement gives back.
     */
    public static int execute(long timeSyncInDevice, java.lang.String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMapping q = new UpdateRecordMapping(timeSyncInDevice, drid, tsChangeRead, tsChangeMove, tsChangeData, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
        return q.executeStatement(false, false);
    }

    /**
     * The migration executor is set before the try and reset in finally, so the thread default is
     * restored whether executeStatement returns or throws a PersistenceException.
     */
    public static int executeEnterpriseMigration(long timeSyncInDevice, java.lang.String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMapping q = new UpdateRecordMapping(timeSyncInDevice, drid, tsChangeRead, tsChangeMove, tsChangeData, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
        try {
            return q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Same as the plain execute, except that filter is handed to executeStatement.
     */
    public static int execute(long timeSyncInDevice, java.lang.String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMapping q = new UpdateRecordMapping(timeSyncInDevice, drid, tsChangeRead, tsChangeMove, tsChangeData, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long timeSyncInDevice, java.lang.String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMapping q = new UpdateRecordMapping(timeSyncInDevice, drid, tsChangeRead, tsChangeMove, tsChangeData, tsFolderGudRecordId, accountId, gudRecordId, deviceId);
        try {
            return q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Every field is final and set only by the constructor, so an instance binds the same values
     * each time setParameters runs.
     */
    private final long m_timeSyncInDevice;
    private final String m_drid;
    private final int m_tsChangeRead;
    private final int m_tsChangeMove;
    private final int m_tsChangeData;
    private final long m_tsFolderGudRecordId;
    private final long m_accountId;
    private final long m_gudRecordId;
    private final long m_deviceId;

    public UpdateRecordMapping(long timeSyncInDevice, java.lang.String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId) {
        m_timeSyncInDevice = timeSyncInDevice;
        m_drid = drid;
        m_tsChangeRead = tsChangeRead;
        m_tsChangeMove = tsChangeMove;
        m_tsChangeData = tsChangeData;
        m_tsFolderGudRecordId = tsFolderGudRecordId;
        m_accountId = accountId;
        m_gudRecordId = gudRecordId;
        m_deviceId = deviceId;
    }

    /**
     * Binds in placeholder order: 1 the sync time, 2 the device record id as a string, 3 to 5 the
     * change flags, 6 the folder record id, then 7 account, 8 record and 9 device for the WHERE
     * clause. For example, execute(500L, "d7", 1, 0, 0, 42L, 10L, 20L, 30L) writes 500, "d7", 1,
     * 0, 0 and 42 into rows whose account, record and device ids are 10, 20 and 30.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_timeSyncInDevice);
        statement.setString(2, m_drid);
        statement.setInt(3, m_tsChangeRead);
        statement.setInt(4, m_tsChangeMove);
        statement.setInt(5, m_tsChangeData);
        statement.setLong(6, m_tsFolderGudRecordId);
        statement.setLong(7, m_accountId);
        statement.setLong(8, m_gudRecordId);
        statement.setLong(9, m_deviceId);
    }
}
