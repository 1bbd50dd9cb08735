/*
 * Deletes the cal_instance_map rows that match one account, one appointment unid and one device id
 * together. Each instance holds the three keys, and setParameters binds them to the placeholders
 * in that order. The static methods construct an instance and run it through executeStatement,
 * either directly or with an EnterpriseMigrationStatementExecutor installed as the thread default.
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

/**
 * Delete from cal_instance_map where ts_account_id=? and appt_unid=? and ts_device_id=?
 */
public final class DeleteCalInstanceMap extends AbstractUpdateStatement {
	
	/**
	 * All three conditions are ANDed, so only rows of this exact account, appointment and device
	 * are removed. Rows that other devices hold for the same appointment stay.
	 */
	private static final String s_SQL =
		"DELETE FROM cal_instance_map WHERE TS_ACCOUNT_ID=? AND APPT_UNID=? AND TS_DEVICE_ID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and appt_unid=? and ts_device_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private final long m_accountId;
	private final String m_appt_unid;
	private final long m_ts_device_id;

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Indexes follow the placeholder order in s_SQL: 1 is TS_ACCOUNT_ID, 2 is APPT_UNID and 3
		// is TS_DEVICE_ID. Reordering either side without the other binds values to the wrong
		// columns.
		statement.setLong(1, m_accountId);
		statement.setString(2, m_appt_unid);
		statement.setLong(3, m_ts_device_id);
	}

	public DeleteCalInstanceMap(long accountId, String appt_unid, long ts_device_id) {
		m_accountId = accountId;
		m_appt_unid = appt_unid;
		m_ts_device_id = ts_device_id;
	}
	
	public static int execute(long accountId, String appt_unid, long ts_device_id) throws PersistenceException{
	    DeleteCalInstanceMap q = new DeleteCalInstanceMap(accountId, appt_unid, ts_device_id);
	    return q.executeStatement(false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id) throws PersistenceException{
        // Set before the statement runs and reset in finally, so the migration executor never
        // outlives this call on the thread, even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMap q = new DeleteCalInstanceMap(accountId, appt_unid, ts_device_id);
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Like execute, but hands the filter to executeStatement.
     */
    public static int execute(long accountId, String appt_unid, long ts_device_id, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteCalInstanceMap q = new DeleteCalInstanceMap(accountId, appt_unid, ts_device_id);
        return q.executeStatement(filter,false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMap q = new DeleteCalInstanceMap(accountId, appt_unid, ts_device_id);
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
