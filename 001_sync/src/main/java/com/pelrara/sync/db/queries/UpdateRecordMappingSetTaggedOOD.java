/*
 * Resets the sync state of every ts_record_mapping row for one account and device whose
 * TS_TAGGED_FOR_SLOW_SYNC equals a given bit. Each matched row gets 0 for the device sync time,
 * the slow-sync tag and the read and move change flags, and NULL for the device record id. Each
 * static entry point builds a one-shot instance holding the three keys and runs it through the
 * inherited executeStatement. getSqlString and setParameters supply the SQL text and its bound
 * values. The migration variants swap the thread's default statement executer around that call,
 * and the filter variants pass an ISQLExceptionFilter through.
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

public final class UpdateRecordMappingSetTaggedOOD extends AbstractUpdateStatement {
    // update ts_record_mapping
    private static final String s_SQL =
    "UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,TS_TAGGED_FOR_SLOW_SYNC=0,TS_DEVICE_RECORD_ID=NULL,TS_CHANGE_READ=0,TS_CHANGE_MOVE=0 WHERE TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND TS_TAGGED_FOR_SLOW_SYNC=?";
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,"
                    + "ts_device_record_id=null,ts_change_read=0,ts_change_move=0 where ts_account_id=? and TS_DEVICE_ID=? "
                    + "and ts_tagged_for_slow_sync=?");

    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Executes UPDATE ts_record_mapping SET TS_TIME_SYNC_IN_DEVICE=0,
     *                                       TS_TAGGED_FOR_SLOW_SYNC=0,
     *                                       TS_DEVICE_RECORD_ID=NULL,
     *                                       TS_CHANGE_READ=0,
     *                                       TS_CHANGE_MOVE=0
     *              WHERE TS_ACCOUNT_ID      = accountId
     *                AND TS_DEVICE_ID       = deviceId
     *                AND TS_TAGGED_FOR_SLOW_SYNC = slowSyncBit
     */ 
    public static int execute(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        // Returns the int from executeStatement unchanged; every overload in this class passes the
        // two false flags exactly as written here.
        UpdateRecordMappingSetTaggedOOD q = new UpdateRecordMappingSetTaggedOOD(accountId, deviceId, slowSyncBit);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit)
            throws PersistenceException {
        // The executer is installed before the try, and the finally calls
        // resetThreadDefaultStatementExecuter whether executeStatement returns or throws, so later
        // statements on this thread are not left running through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOOD q = new UpdateRecordMappingSetTaggedOOD(accountId, deviceId, slowSyncBit);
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
        // Same as the three-argument execute, except that the filter goes to executeStatement
        // along with the flags.
        UpdateRecordMappingSetTaggedOOD q = new UpdateRecordMappingSetTaggedOOD(accountId, deviceId, slowSyncBit);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, long deviceId, int slowSyncBit, ISQLExceptionFilter filter)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTaggedOOD q = new UpdateRecordMappingSetTaggedOOD(accountId, deviceId, slowSyncBit);
        int ret;

        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * These three values feed only the WHERE clause; every SET value is a constant in s_SQL.
     */
    private final long m_accountId;
    private final long m_deviceId;
    private final int m_slowSyncBit;

    public UpdateRecordMappingSetTaggedOOD(long accountId, long deviceId, int slowSyncBit) {
        m_accountId = accountId;
        m_deviceId = deviceId;
        m_slowSyncBit = slowSyncBit;
    }

    /**
     * Indices follow the order of the ? marks in s_SQL: for accountId 7, deviceId 3 and
     * slowSyncBit 1 this binds 1->7, 2->3, 3->1. Matched rows get their tag set to 0, so a repeat
     * call with bit 1 finds none of the rows the first call reset.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {

        // set parameters
        statement.setLong(1, m_accountId);
        statement.setLong(2, m_deviceId);
        statement.setInt(3, m_slowSyncBit);
    }
}
