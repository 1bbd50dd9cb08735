/*
 * Inserts one row into cal_instance_map with the same SQL, fields and binding as the plain
 * calendar instance map insert, but offers three ways to run it. The execute overloads use the
 * thread's current default executor. The executeMoveManager overloads switch to the executer
 * returned by MoveManagerStatementExecuter.getExecuter(), and the executeEnterpriseMigration
 * overloads switch to a new EnterpriseMigrationStatementExecutor. Each switching overload sets the
 * thread default, builds the instance, runs executeStatement with both flags false and resets the
 * default in a finally block. Each of the three paths also has a form that passes an
 * ISQLExceptionFilter through.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public final class InsertCalInstanceMapMove extends AbstractUpdateStatement {
	/**
	 * This must stay in step with setParameters: eight placeholders, from TS_ACCOUNT_ID at ?1 to
	 * START_DATE at ?8.
	 */
	static private final String s_SQL =
		"INSERT INTO cal_instance_map (TS_ACCOUNT_ID,APPT_UNID,TS_DEVICE_ID,OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE)VALUES(?,?,?,?,?,?,?,?)";

	private final long m_accountId;
	private final String m_appt_unid;
	private final long m_ts_device_id;
	private final int m_offset;
	private final byte[] m_backend_dates;
	private final byte[] m_device_dates;
	private final String m_rrule;
	private final long m_start_date;

	/**
	 * This method is declared protected here, while the plain calendar map insert makes it public,
	 * so code outside this package cannot read the SQL through it.
	 */
	@Override
	protected String getSqlString() {
		return s_SQL;
	}

	/**
	 * Runs on whatever executor is already the thread default, so a caller that has set its own
	 * executor gets that one.
	 */
	public static int execute(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) throws PersistenceException {
		final InsertCalInstanceMapMove q =
			new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);

		return q.executeStatement(false, false);
	}

	public static int execute(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, ISQLExceptionFilter filter) throws PersistenceException {
		final InsertCalInstanceMapMove q =
			new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);

		return q.executeStatement(filter, false, false);
	}

	public static int executeMoveManager(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) throws PersistenceException {
		// The executer comes from a getter instead of being constructed, unlike the migration
		// overloads below. The finally resets the thread default even if the insert throws.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final InsertCalInstanceMapMove q =
				new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
		final int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeMoveManager(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, ISQLExceptionFilter filter) throws PersistenceException {
		// This is the filtered move path. It follows the same install, run and reset steps and
		// hands the filter to executeStatement.
		StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
		final InsertCalInstanceMapMove q =
				new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
		final int ret;
		try {
			ret = q.executeStatement(filter, false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) throws PersistenceException {
		// A fresh migration executor is created for each call and applies only until the reset in
		// the finally.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertCalInstanceMapMove q =
				new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
		final int ret;
		try {
			ret = q.executeStatement(false, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return ret;
	}

	public static int executeEnterpriseMigration(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, ISQLExceptionFilter filter) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final InsertCalInstanceMapMove q =
				new InsertCalInstanceMapMove(accountId, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date);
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
	 * Only references are stored. The two byte arrays are not copied, so the caller must not
	 * change them before the insert runs.
	 */
	public InsertCalInstanceMapMove(long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date) {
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
		// OFFSET is the only int parameter. The account, device and start date are all bound as
		// longs.
		statement.setInt(4, m_offset);
		statement.setBytes(5, m_backend_dates);
		statement.setBytes(6, m_device_dates);
		statement.setString(7, m_rrule);
		statement.setLong(8, m_start_date);
	}
}
