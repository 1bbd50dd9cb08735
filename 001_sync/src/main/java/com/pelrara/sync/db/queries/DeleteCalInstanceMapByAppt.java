/*
 * Deletes the cal_instance_map rows for one appointment unid within one account, whatever their
 * device id. The two keys are held in final fields and bound in placeholder order by
 * setParameters. Each static method builds a fresh instance and runs it through executeStatement,
 * and the enterprise-migration variants swap the thread's default executor around that call.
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
 * Delete from cal_instance_map
 */
public final class DeleteCalInstanceMapByAppt extends AbstractUpdateStatement {
	
	/**
	 * Unlike DeleteCalInstanceMap there is no TS_DEVICE_ID condition, so an appointment mapped on
	 * three devices loses all three rows.
	 */
	private static final String s_SQL =
		"DELETE FROM cal_instance_map WHERE TS_ACCOUNT_ID=? AND APPT_UNID=?";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and appt_unid=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private final long m_accountId;
	private final String m_appt_unid;

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Index 1 is TS_ACCOUNT_ID and index 2 is APPT_UNID, matching the placeholder order in
		// s_SQL.
		statement.setLong(1, m_accountId);
		statement.setString(2, m_appt_unid);
	}

	public DeleteCalInstanceMapByAppt(long accountId, String appt_unid) {
		m_accountId = accountId;
		m_appt_unid = appt_unid;
	}
	
	public static int execute(long accountId, String appt_unid) throws PersistenceException{
	    DeleteCalInstanceMapByAppt q = new DeleteCalInstanceMapByAppt(accountId, appt_unid);
	    return q.executeStatement(false, false);
	}
	
	public static int executeEnterpriseMigration(long accountId, String appt_unid) throws PersistenceException{
        // Set before running and reset in finally, so the migration executor is cleared from the
        // thread even when executeStatement throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMapByAppt q = new DeleteCalInstanceMapByAppt(accountId, appt_unid);
        try {
            return q.executeStatement(false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Passes the filter through to executeStatement. The flags stay false, false, as in the other
     * overloads.
     */
    public static int execute(long accountId, String appt_unid, ISQLExceptionFilter filter) throws PersistenceException {
        DeleteCalInstanceMapByAppt q = new DeleteCalInstanceMapByAppt(accountId, appt_unid);
        return q.executeStatement(filter,false, false);
    }
    
    public static int executeEnterpriseMigration(long accountId, String appt_unid, ISQLExceptionFilter filter) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        DeleteCalInstanceMapByAppt q = new DeleteCalInstanceMapByAppt(accountId, appt_unid);
        try {
            return q.executeStatement(filter,false, false);
        }finally{
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
}
