/*
 * Inserts one row into cal_instance_map, keyed by account, appointment unid and device id. The row
 * also carries an int offset, two byte arrays of dates, an rrule string and a start date held as a
 * long. Each static execute method builds a holder with final fields and runs it through the
 * inherited executeStatement with both flags false, with or without an ISQLExceptionFilter, while
 * getSqlString and setParameters supply the SQL and bind the values. The
 * executeEnterpriseMigration overloads set an EnterpriseMigrationStatementExecutor as the thread
 * default for the single call and reset it in a finally block.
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

public final class InsertCalInstanceMap extends AbstractUpdateStatement {
	/**
	 * Eight placeholders in column order: TS_ACCOUNT_ID is ?1, APPT_UNID ?2, TS_DEVICE_ID ?3,
	 * OFFSET ?4, the two date arrays ?5 and ?6, RRULE ?7 and START_DATE ?8.
	 */
	static private final String s_SQL =
		"INSERT INTO cal_instance_map (TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID,OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE)VALUES(?,?,?,?,?,?,?,?)";

	static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("insert into @tab(CAL_INSTANCE_MAP)(ts_account_id,appt_unid,ts_device_id,offset,backend_dates,device_dates,rrule,start_date)VALUES(?,?,?,?,?,?,?,?)");

	private final long m_accountId;
	private final String m_appt_unid;
	private final long m_ts_device_id;
	private final int m_offset;
	/**
	 * The date arrays are kept by reference, not copied. Any change a caller makes to them before
	 * the statement runs is what gets bound.
	 */
	private final byte[] m_backend_dates;
	private final byte[] m_device_dates;
	private final String m_rrule;
	private final long m_start_date;

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	public static int execute(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) throws PersistenceException {
		final InsertCalInstanceMap q =
			new InsertCalInstanceMap(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);

		return q.executeStatement(false, false);
	}

	public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) throws PersistenceException {
		// The finally below resets the thread default, so the migration executor applies only to
		// this call, even if the insert throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertCalInstanceMap q =
				new InsertCalInstanceMap(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
		final int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int execute(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, ISQLExceptionFilter filter) throws PersistenceException {
		final InsertCalInstanceMap q =
			new InsertCalInstanceMap(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);

		return q.executeStatement(filter, false, false);
	}

	public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertCalInstanceMap q =
				new InsertCalInstanceMap(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
		final int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	/**
	 * The constructor only stores the values and makes no checks, so null strings or arrays reach
	 * setParameters unchanged.
	 */
	public InsertCalInstanceMap(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) {
		this.m_accountId = accountId;
		this.m_appt_unid = appt_unid;
		this.m_ts_device_id = ts_device_id;
		this.m_offset = offset;
		this.m_backend_dates = backend_dates;
		this.m_device_dates = device_dates;
		this.m_rrule = rrule;
		this.m_start_date = start_date;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
		statement.setString(2, m_appt_unid);
		statement.setLong(3, m_ts_device_id);
		statement.setInt(4, m_offset);
		// setBytes writes the arrays as given. start_date is bound as a plain long at ?8, not as a
		// timestamp.
		statement.setBytes(5, m_backend_dates);
		statement.setBytes(6, m_device_dates);
		statement.setString(7, m_rrule);
		statement.setLong(8, m_start_date);
	}
}
