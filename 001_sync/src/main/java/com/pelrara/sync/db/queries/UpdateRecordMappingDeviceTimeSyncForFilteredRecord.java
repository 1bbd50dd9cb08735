/*
 * Marks the ts_record_mapping rows matched by account, record and device id as synced while
 * clearing their device record id. It copies TIME_SENT into the sync time, sets
 * TS_DEVICE_RECORD_ID to NULL and zeroes the read, move and data change flags. The static execute
 * methods build an instance and run executeStatement. The migration variants install an
 * EnterpriseMigrationStatementExecutor as thread default and reset it in finally. The filter
 * overloads forward an ISQLExceptionFilter.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

/**
 * UpdateRecordMappingDeviceTimeSyncForFilteredRecord
 */
public final class UpdateRecordMappingDeviceTimeSyncForFilteredRecord extends AbstractUpdateStatement {
    /**
     * Unlike the other device-time-sync statements, this one leaves TS_TAGGED_FOR_SLOW_SYNC
     * untouched. A row tagged 3 stays tagged 3 while its device record id becomes NULL. Only the
     * three WHERE ids are bound.
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=TIME_SENT,TS_DEVICE_RECORD_ID=NULL,TS_CHANGE_READ=0," +
                                                                   "TS_CHANGE_MOVE=0,TS_CHANGE_DATA=0 WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)" +
            "set ts_time_sync_in_device=time_sent,ts_device_record_id=null,ts_change_read=0," +
            "ts_change_move=0,ts_change_data=0 " +
            "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");


    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, long tsGudRecordID, long deviceId) throws com.pelrara.sync.db.PersistenceException {
    	UpdateRecordMappingDeviceTimeSyncForFilteredRecord q = new UpdateRecordMappingDeviceTimeSyncForFilteredRecord(accountId, tsGudRecordID, deviceId);
        return q.executeStatement(false, false);
    }

    /**
     * The migration executor is set before the try and reset in finally, so the default is
     * restored after this one statement, even when executeStatement throws.
     */
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSyncForFilteredRecord q = new UpdateRecordMappingDeviceTimeSyncForFilteredRecord(accountId, tsGudRecordID, deviceId);
        try {
            return q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(long accountId, long tsGudRecordID, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
    	UpdateRecordMappingDeviceTimeSyncForFilteredRecord q = new UpdateRecordMappingDeviceTimeSyncForFilteredRecord(accountId, tsGudRecordID, deviceId);
    	return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, long tsGudRecordID, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSyncForFilteredRecord q = new UpdateRecordMappingDeviceTimeSyncForFilteredRecord(accountId, tsGudRecordID, deviceId);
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

    public UpdateRecordMappingDeviceTimeSyncForFilteredRecord(long accountId, long tsGudRecordID, long deviceId) {
        m_accountId = accountId;
        m_tsGudRecordID = tsGudRecordID;
        m_deviceId = deviceId;
    }

    /**
     * Binding order matches the WHERE clause: account, record, device. For instance, ids (10, 20,
     * 30) touch only rows holding exactly those three values.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordID);
        statement.setLong(3, m_deviceId);
    }

}
