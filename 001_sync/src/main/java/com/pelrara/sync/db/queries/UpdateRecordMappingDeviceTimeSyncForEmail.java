/*
 * Marks the ts_record_mapping rows matched by account, record and device id as synced, copying
 * TIME_SENT into TS_TIME_SYNC_IN_DEVICE. It sets the slow-sync tag and all three change flags,
 * data included, to 0. The static execute methods construct an instance and call executeStatement.
 * The migration variants set an EnterpriseMigrationStatementExecutor as thread default around the
 * call and reset it in finally. The filter overloads forward an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

/**
 * UpdateRecordMappingDeviceTimeSyncForEmail
 */
public final class UpdateRecordMappingDeviceTimeSyncForEmail extends AbstractUpdateStatement {
    /**
     * After a call, a matching row that had TS_CHANGE_READ, TS_CHANGE_MOVE and TS_CHANGE_DATA all
     * at 1 holds 0 in all three, and its TS_TIME_SYNC_IN_DEVICE equals its own TIME_SENT. No value
     * is bound in the SET part.
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC=0," +
                                                                   "TS_CHANGE_READ=0,TS_CHANGE_MOVE=0,TS_CHANGE_DATA=0 WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)" +
            "set ts_time_sync_in_device=time_sent,ts_tagged_for_slow_sync=0," +
            "ts_change_read=0,ts_change_move=0,ts_change_data=0 " +
            "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");


    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, long tsGudRecordID, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingDeviceTimeSyncForEmail q = new UpdateRecordMappingDeviceTimeSyncForEmail(accountId, tsGudRecordID, deviceId);
        return q.executeStatement(false, false);
    }

    /**
     * The finally block resets the thread default even when executeStatement throws, so the
     * migration executor set above does not stay as this thread's default.
     */
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSyncForEmail q = new UpdateRecordMappingDeviceTimeSyncForEmail(accountId, tsGudRecordID, deviceId);
        try {
            return q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(long accountId, long tsGudRecordID, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingDeviceTimeSyncForEmail q = new UpdateRecordMappingDeviceTimeSyncForEmail(accountId, tsGudRecordID, deviceId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSyncForEmail q = new UpdateRecordMappingDeviceTimeSyncForEmail(accountId, tsGudRecordID, deviceId);
        try {
            return q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    private final long m_accountId;
    private final long m_tsGudRecordID;
    private final long m_deviceId;

    public UpdateRecordMappingDeviceTimeSyncForEmail(long accountId, long tsGudRecordID, long deviceId) {
        m_accountId = accountId;
        m_tsGudRecordID = tsGudRecordID;
        m_deviceId = deviceId;
    }

    /**
     * Parameters 1 to 3 are account, record and device id, matching the WHERE clause from left to
     * right. Swapping record and device would match a different row, or none.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordID);
        statement.setLong(3, m_deviceId);
    }

}
