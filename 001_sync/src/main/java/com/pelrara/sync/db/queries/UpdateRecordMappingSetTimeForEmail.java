/*
 * Marks one record as delivered to a device, like UpdateRecordMappingSetTime, and also clears
 * TS_CHANGE_DATA. The matched row gets the given device record id and its own TIME_SENT as
 * TS_TIME_SYNC_IN_DEVICE. Its slow-sync tag and its read, move and data change flags are set to 0.
 * Rows are matched by account, TS_GUD_RECORD_ID and device. Static execute and
 * executeEnterpriseMigration overloads build a one-shot instance and run executeStatement. The
 * migration overloads bracket the call with setting and resetting the thread's default statement
 * executer, and the filter overloads pass an ISQLExceptionFilter through.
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

public final class UpdateRecordMappingSetTimeForEmail extends AbstractUpdateStatement {
    // update ts_record_mapping
    private static final String s_SQL =
    "UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,TS_CHANGE_READ=0,TS_CHANGE_MOVE=0,TS_CHANGE_DATA=0,TS_TIME_SYNC_IN_DEVICE=TIME_SENT,TS_DEVICE_RECORD_ID=? WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private static final String tableName = SqlCalendarUtils
            .getTableNameFromSQL("update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_change_read=0,ts_change_move=0,"
                    + "ts_change_data=0,ts_time_sync_in_device=time_sent,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? "
                    + "and ts_device_id=?");

    /**
     * Within s_SQL, TIME_SENT is another column of the same row, not a parameter, so only the
     * device record id among the SET values is bound.
     */
    public String getSqlString() {
        return s_SQL;
    }

    /**
     * Executes UPDATE ts_record_mapping SET TS_TAGGED_FOR_SLOW_SYNC=0,
     *                                       TS_CHANGE_READ=0,
     *                                       TS_CHANGE_MOVE=0,
     *                                       TS_CHANGE_DATA=0,
     *                                       TS_TIME_SYNC_IN_DEVICE=TIME_SENT,
     *                                       TS_DEVICE_RECORD_ID=drid
     *              WHERE TS_ACCOUNT_ID = accountId
     *                AND TS_GUD_RECORD_ID = gudRecordID
     *                AND TS_DEVICE_ID     = deviceId
     */ 
    public static int execute(String drid, long accountId, long gudRecordID, long deviceId)
            throws PersistenceException {
        // Constructor arguments follow binding order; the result of executeStatement is passed
        // back unchanged.
        UpdateRecordMappingSetTimeForEmail q = new UpdateRecordMappingSetTimeForEmail(drid, accountId, gudRecordID, deviceId);
        return q.executeStatement(false, false);
    }
    
    public static int executeEnterpriseMigration(String drid, long accountId, long gudRecordID, long deviceId)
            throws PersistenceException {
        // The finally after this guarantees resetThreadDefaultStatementExecuter runs on return or
        // exception, so the migration executer does not leak onto later statements of the thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTimeForEmail q = new UpdateRecordMappingSetTimeForEmail(drid, accountId, gudRecordID, deviceId);
        int ret;

        try {
            ret = q.executeStatement(false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    // uses an exception filter
    public static int execute(String drid, long accountId, long gudRecordID, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {
        // Differs from the four-argument execute only in forwarding the filter to
        // executeStatement.
        UpdateRecordMappingSetTimeForEmail q = new UpdateRecordMappingSetTimeForEmail(drid, accountId, gudRecordID, deviceId);
        return q.executeStatement(filter, false, false);
    }
    
    public static int executeEnterpriseMigration(String drid, long accountId, long gudRecordID, long deviceId, ISQLExceptionFilter filter)
            throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        UpdateRecordMappingSetTimeForEmail q = new UpdateRecordMappingSetTimeForEmail(drid, accountId, gudRecordID, deviceId);
        int ret;

        try {
            ret = q.executeStatement(filter, false, false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return ret;
    }
    

    /**
     * Written into TS_DEVICE_RECORD_ID; the three longs only select rows.
     */
    private final String m_drid;
    private final long m_accountId;
    private final long m_gudRecordID;
    private final long m_deviceId;

    public UpdateRecordMappingSetTimeForEmail(String drid, long accountId, long gudRecordID, long deviceId) {
        m_drid = drid;
        m_accountId = accountId;
        m_gudRecordID = gudRecordID;
        m_deviceId = deviceId;
    }

    /**
     * Index 1 is the SET placeholder and 2-4 are the WHERE keys: drid "r-9", accountId 7,
     * gudRecordID 42 and deviceId 3 bind 1->"r-9", 2->7, 3->42, 4->3.
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {

        // set parameters
        statement.setString(1, m_drid);
        statement.setLong(2, m_accountId);
        statement.setLong(3, m_gudRecordID);
        statement.setLong(4, m_deviceId);
    }
}
