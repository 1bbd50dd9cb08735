/*
 * Performs the same tag-based reset of ts_record_mapping rows for one account and device as the
 * non-email variant, and additionally sets TS_CHANGE_DATA to 0 alongside the read and move flags.
 * Rows are chosen by account, device and a TS_TAGGED_FOR_SLOW_SYNC value that the statement itself
 * then overwrites with 0. Static overloads build an instance holding those three keys and run it
 * via executeStatement. The migration overloads wrap that call in a set and reset of the thread's
 * default statement executer, and the filter overloads pass an ISQLExceptionFilter along.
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

public final class UpdateRecordMappingSetTaggedOODEmail extends AbstractUpdateStatement {
    // update ts_record_mapping
    private static final String s_SQL =
    "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0,TS_DEVICE_RECORD_ID=NULL,TS_CHANGE_READ=0,TS_CHANGE_MOVE=0,TS_CHANGE_DATA=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=?";
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,"
                    + "ts_device_record_id=null,ts_change_read=0,ts_change_move=0,ts_change_data=0 where ts_account_id=? and TS_DEVICE_ID=? "
                    + "and ts_tagged_for_slow_sync=?");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Executes UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,
     *                                       TS_TAGGED_FOR_SLOW_SYNC=0,
     *                                       TS_DEVICE_RECORD_ID=NULL,
     *                                       TS_CHANGE_READ=0,
     *                                       TS_CHANGE_MOVE=0,
     *                                       TS_CHANGE_DATA=0
     *              WHERE TS_ACCOUNT_ID      = accountId
     *                AND TS_DEVICE_ID       = deviceId
     *                AND TS_TAGGED_FOR_SLOW_SYNC = slowSyncBit
     */ 
    public static int execute(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        // The returned int is whatever executeStatement yields for this one-shot instance.
        UpdateRecordMappingSetTaggedOODEmail q = new UpdateRecordMappingSetTaggedOODEmail(accountId, deviceId, slowSyncBit);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        // The migration executer is installed outside the try, and the finally guarantees
        // resetThreadDefaultStatementExecuter runs on both normal return and exception.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOODEmail q = new UpdateRecordMappingSetTaggedOODEmail(accountId, deviceId, slowSyncBit);
        int ret;

        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    // uses an exception filter
    public static int execute(long accountId, long deviceId, int slowSyncBit, ISQLExceptionFilter filter)
            throws PersistenceException {
        // Only difference from the plain execute is the filter passed to executeStatement.
        UpdateRecordMappingSetTaggedOODEmail q = new UpdateRecordMappingSetTaggedOODEmail(accountId, deviceId, slowSyncBit);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit, ISQLExceptionFilter filter)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOODEmail q = new UpdateRecordMappingSetTaggedOODEmail(accountId, deviceId, slowSyncBit);
        int ret;

        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * All three go into the WHERE clause; the six SET values are literals in s_SQL.
     */
    private final long m_accountId;
    private final long m_deviceId;
    private final int m_slowSyncBit;

    public UpdateRecordMappingSetTaggedOODEmail(long accountId, long deviceId, int slowSyncBit) {
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_slowSyncBit = slowSyncBit;
    }

    /**
     * Binding follows placeholder order: accountId 7, deviceId 3, slowSyncBit 0 gives 1->7, 2->3,
     * 3->0. With bit 0 the matched rows already have tag 0, so the call only clears the other five
     * columns on those rows.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {

        // set parameters
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        statement.setInt(3, m_slowSyncBit);
    }
}
