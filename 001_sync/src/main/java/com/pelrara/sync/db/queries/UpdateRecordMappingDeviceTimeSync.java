/*
 * Marks the ts_record_mapping rows matched by account, record and device id as synced to the
 * device. Each row's sync time is copied from its own TIME_SENT column, and the slow-sync tag and
 * the read and move change flags are cleared. The static execute methods build an instance from
 * the three ids and run it with executeStatement. The migration variants install an
 * EnterpriseMigrationStatementExecutor as thread default for the call and reset it in finally. The
 * filter overloads pass an ISQLExceptionFilter on.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

/**
 * UpdateRecordMappingDeviceTimeSync
 */
public final class UpdateRecordMappingDeviceTimeSync extends AbstractUpdateStatement {
    /**
     * TIME_SENT is a column reference, not a placeholder, so the time comes from the row itself
     * and only the three WHERE ids are bound. TS_CHANGE_DATA is left as it is, which is what
     * separates this statement from UpdateRecordMappingDeviceTimeSyncForEmail.
     */
    private final static String s_SQL = "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=TIME_SENT,TS_TAGGED_FOR_SLOW_SYNC=0," +
                                                                   "TS_CHANGE_READ=0,TS_CHANGE_MOVE=0 WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private final static String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "update @tab(ts_record_mapping)" +
            "set ts_time_sync_in_device=time_sent,ts_tagged_for_slow_sync=0," +
            "ts_change_read=0,ts_change_move=0 " +
            "where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");


    public String getSqlString() {
        return s_SQL;
    }

    public static int execute(long accountId, long tsGudRecordId, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingDeviceTimeSync q = new UpdateRecordMappingDeviceTimeSync(accountId, tsGudRecordId, deviceId);
        return q.executeStatement(false, false);
    }

    /**
     * Resetting in finally keeps the migration executor from remaining the thread default when
     * executeStatement throws.
     */
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSync q = new UpdateRecordMappingDeviceTimeSync(accountId, tsGudRecordId, deviceId);
        try {
            return q.executeStatement(false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    public static int execute(long accountId, long tsGudRecordId, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        UpdateRecordMappingDeviceTimeSync q = new UpdateRecordMappingDeviceTimeSync(accountId, tsGudRecordId, deviceId);
        return q.executeStatement(filter, false, false);
    }

    public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId, com.pelrara.sync.db.ISQLExceptionFilter filter) throws com.pelrara.sync.db.PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingDeviceTimeSync q = new UpdateRecordMappingDeviceTimeSync(accountId, tsGudRecordId, deviceId);
        try {
            return q.executeStatement(filter, false, false);
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    private final long m_accountId;
    private final long m_tsGudRecordId;
    private final long m_deviceId;

    public UpdateRecordMappingDeviceTimeSync(long accountId, long tsGudRecordId, long deviceId) {
        m_accountId = accountId;
        m_tsGudRecordId = tsGudRecordId;
        m_deviceId = deviceId;
    }

    /**
     * Binds the three WHERE ids in the order account, record, device. For example, (10, 20, 30)
     * updates only rows holding account 10, record 20 and device 30.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException {
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_deviceId);
    }

}
