/*
 * Updates the stored instance data for one appointment on one device of one account in
 * cal_instance_map: OFFSET, both date blobs, RRULE and START_DATE. Each static entry point builds
 * an immutable query object whose setParameters binds the five new values first and then the three
 * keys. executeStatement runs the statement with two false flags. The migration variants
 * temporarily make an EnterpriseMigrationStatementExecutor the thread's default executer, and the
 * filter variants forward an ISQLExceptionFilter.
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

public final class UpdateCalInstanceMap extends AbstractUpdateStatement {

	@Override
	public String getSqlString() {
		return s_SQL;
	}
	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("update @tab(CAL_INSTANCE_MAP)set offset=?,backend_dates=?,device_dates=?,rrule=?,start_date=? WHERE ts_account_id=? AND appt_unid=? AND ts_device_id=?");
	static final private String s_SQL = "UPDATE cal_instance_map SET OFFSET=?,BACKEND_DATES=?,DEVICE_DATES=?,RRULE=?,START_DATE=? WHERE TS_ACCOUNT_ID=? AND APPT_UNID=? AND TS_DEVICE_ID=?";

	/**
	 * Argument order mirrors s_SQL: the first five are column values and the last three
	 * (accountId, appt_unid, ts_device_id) form the WHERE key, so a call that swaps accountId and
	 * ts_device_id compiles but targets a different row.
	 */
	public static int execute(int offset,byte[] backend_dates,byte[] device_dates,String rrule,long start_date,long accountId,String appt_unid,long ts_device_id) throws PersistenceException {
		UpdateCalInstanceMap q = new UpdateCalInstanceMap(offset,backend_dates,device_dates,rrule,start_date,accountId,appt_unid,ts_device_id);
		return q.executeStatement(false, false);
	}
	public static int executeEnterpriseMigration(int offset,byte[] backend_dates,byte[] device_dates,String rrule,long start_date,long accountId,String appt_unid,long ts_device_id) throws PersistenceException {
		// The executer is set before the query is built and reset in finally, so an exception
		// during the update still restores this thread's default executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateCalInstanceMap q = new UpdateCalInstanceMap(offset,backend_dates,device_dates,rrule,start_date,accountId,appt_unid,ts_device_id);
		int ret;
		try {
			ret = q.executeStatement(false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}
	/**
	 * Same as the plain overload, except that the filter is handed to executeStatement along with
	 * the same false flags.
	 */
	public static int execute(int offset,byte[] backend_dates,byte[] device_dates,String rrule,long start_date,long accountId,String appt_unid,long ts_device_id,ISQLExceptionFilter filter) throws PersistenceException {
		UpdateCalInstanceMap q = new UpdateCalInstanceMap(offset,backend_dates,device_dates,rrule,start_date,accountId,appt_unid,ts_device_id);
		return q.executeStatement(filter, false, false);
	}
	public static int executeEnterpriseMigration(int offset,byte[] backend_dates,byte[] device_dates,String rrule,long start_date,long accountId,String appt_unid,long ts_device_id,ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		UpdateCalInstanceMap q = new UpdateCalInstanceMap(offset,backend_dates,device_dates,rrule,start_date,accountId,appt_unid,ts_device_id);
		int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	private final int m_offset;
	/**
	 * Both byte arrays are kept by reference rather than copied, so changes the caller makes to
	 * them before execution are what gets bound.
	 */
	private final byte[] m_backend_dates;
	private final byte[] m_device_dates;
	/**
	 * RRULE and APPT_UNID are bound as plain strings; the text is stored exactly as given.
	 */
	private final String m_rrule;
	private final long m_start_date;
	private final long m_accountId;
	private final String m_appt_unid;
	private final long m_ts_device_id;

	public UpdateCalInstanceMap(int offset,byte[] backend_dates,byte[] device_dates,String rrule,long start_date,long accountId,String appt_unid,long ts_device_id) {
		m_offset = offset;
		m_backend_dates = backend_dates;
		m_device_dates = device_dates;
		m_rrule = rrule;
		m_start_date = start_date;
		m_accountId = accountId;
		m_appt_unid = appt_unid;
		m_ts_device_id = ts_device_id;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Positions 1–5 fill OFFSET, BACKEND_DATES, DEVICE_DATES, RRULE and START_DATE in that
		// order; 6–8 fill TS_ACCOUNT_ID, APPT_UNID and TS_DEVICE_ID. A column added to s_SQL needs
		// a matching shift of every later index here.
		statement.setInt(1,m_offset);
		statement.setBytes(2,m_backend_dates);
		statement.setBytes(3,m_device_dates);
		statement.setString(4,m_rrule);
		// START_DATE is bound as a raw long, so its unit is whatever the caller supplies; no
		// conversion happens here.
		statement.setLong(5,m_start_date);
		statement.setLong(6,m_accountId);
		statement.setString(7,m_appt_unid);
		statement.setLong(8,m_ts_device_id);
	}
}
