/*
 * Clears the device-side mapping of one record on one device: ts_record_mapping rows matching
 * account, TS_GUD_RECORD_ID and device get the device sync time and slow-sync tag set to 0 and the
 * device record id set to NULL. Unlike the tag-based resets, this statement leaves the change
 * flags untouched. Static execute and executeEnterpriseMigration overloads build an instance and
 * run the inherited executeStatement. The migration overloads install an
 * EnterpriseMigrationStatementExecutor for the call and reset it in a finally block, and the
 * filter overloads forward an ISQLExceptionFilter.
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

public final class UpdateRecordMappingSetTaggedOODAndClearMap extends AbstractUpdateStatement {
    // update ts_record_mapping
    private static final String s_SQL =
    "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0,TS_DEVICE_RECORD_ID=NULL WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,"
                    + "ts_device_record_id=null where ts_account_id=? and ts_gud_record_id=? and TS_DEVICE_ID=?");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Executes UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,
     *                                       TS_TAGGED_FOR_SLOW_SYNC=0,
     *                                       TS_DEVICE_RECORD_ID=NULL
     *              WHERE TS_ACCOUNT_ID    = accountId
     *                AND TS_GUD_RECORD_ID = tsGudRecordId
     *                AND TS_DEVICE_ID     = deviceId
     */ 
    public static int execute(long accountId, long tsGudRecordId, long deviceId)
            throws PersistenceException {
        // A fresh instance per call carries the three keys; the result of executeStatement is
        // returned as is.
        UpdateRecordMappingSetTaggedOODAndClearMap q = new UpdateRecordMappingSetTaggedOODAndClearMap(accountId, tsGudRecordId, deviceId);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId)
            throws PersistenceException {
        // Set before the try so the finally below always undoes it, even when executeStatement
        // throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOODAndClearMap q = new UpdateRecordMappingSetTaggedOODAndClearMap(accountId, tsGudRecordId, deviceId);
        int ret;

        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    // uses an exception filter
    public static int execute(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {
        // Identical to the three-argument form apart from handing the filter to executeStatement.
        UpdateRecordMappingSetTaggedOODAndClearMap q = new UpdateRecordMappingSetTaggedOODAndClearMap(accountId, tsGudRecordId, deviceId);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long tsGudRecordId, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOODAndClearMap q = new UpdateRecordMappingSetTaggedOODAndClearMap(accountId, tsGudRecordId, deviceId);
        int ret;

        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * Constructor order matches the placeholder order in s_SQL, with the record id between account
     * and device.
     */
    private final long m_accountId;
    private final long m_tsGudRecordId;
    private final long m_deviceId;

    public UpdateRecordMappingSetTaggedOODAndClearMap(long accountId, long tsGudRecordId, long deviceId) {
        m_accountId = accountId;
        m_tsGudRecordId = tsGudRecordId;
        m_deviceId = deviceId;
    }

    /**
     * For accountId 7, tsGudRecordId 42 and deviceId 3 this binds 1->7, 2->42, 3->3. Here the
     * device id is the third parameter, not the second as in the tag-based resets, so swapping two
     * longs at a call site would compile and silently match other rows.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {

        // set parameters
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_deviceId);
    }
}
