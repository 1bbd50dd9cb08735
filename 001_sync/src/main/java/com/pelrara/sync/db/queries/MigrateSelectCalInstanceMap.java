/*
 * Loads every cal_instance_map row for one account id into a ResultRow. The two date columns are
 * kept as raw byte arrays, and RRULE is kept as a String. The query instance binds the account id
 * as its only parameter. Static helpers run it with the configured auto-commit flag and return the
 * first row, a list, or an array. The EnterpriseMigration helpers put a thread default executer in
 * place for the execute call only. nextRow steps through this instance's results and returns null
 * when they run out.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SimpleDerbyStatementExecuter;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class MigrateSelectCalInstanceMap
    extends
    AbstractListSelectStatement<MigrateSelectCalInstanceMap.ResultRow> {
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private static final String s_SQL = "SELECT APPT_UNID,TS_DEVICE_ID,OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE FROM cal_instance_map WHERE TS_ACCOUNT_ID=?";

	private static final String tableName =
	    SqlCalendarUtils.getTableNameFromSQL("select APPT_UNID,TS_DEVICE_ID,OFFSET,BACKEND_DATES,DEVICE_DATES,RRULE,START_DATE from @tab(cal_instance_map)where ts_account_id=?");

	public static final class ResultRow implements Cloneable {
		public String apptUNID;
		public long deviceID;
		public int offset;
		/**
		 * The byte columns are stored exactly as the driver returns them; no decoding is done
		 * here.
		 */
		public byte[] backendDates;
		public byte[] deviceDates;
		public String rRule;
		public long startDate;
		@Override
		public String toString() {
			// Concatenating a byte array prints its type and identity hash, not its contents, so
			// two rows with equal bytes still print differently.
			return "apptUNID=" + apptUNID + "\n" +
			    "deviceID=" + deviceID + "\n" +
			    "offset=" + offset + "\n" +
			    "backendDates=" + backendDates + "\n" +
			    "deviceDates=" + deviceDates + "\n" +
			    "rRule=" + rRule + "\n" +
			    "startDate=" + startDate;
		}

		/**
		 * The shallow clone shares backendDates and deviceDates with the original. Writing into
		 * either array changes both rows.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		final ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}

		// Fields are filled by column position in s_SQL's SELECT list. An SQL NULL reads as 0 for
		// the numeric fields and as null for the String fields.
		rrow.apptUNID = rs.getString(1);
		rrow.deviceID = rs.getLong(2);
		rrow.offset = rs.getInt(3);
		// getBytes returns null for an SQL NULL, so callers must handle a null array as well as an
		// empty one.
		rrow.backendDates = rs.getBytes(4);
		rrow.deviceDates = rs.getBytes(5);
		rrow.rRule = rs.getString(6);
		rrow.startDate = rs.getLong(7);
		return rrow;
	}

	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		final MigrateSelectCalInstanceMap q = new MigrateSelectCalInstanceMap(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Only the first result is returned; the others stay unread in this instance.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectCalInstanceMap q = new MigrateSelectCalInstanceMap(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// The default executer is reset in finally whether or not executeStatement throws.
			// getResults is called only after the reset.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray(long accountId) throws PersistenceException {
		final List<ResultRow> v = getArrayList(accountId);
		// The array has exactly one slot per fetched row. For example, three rows give a length-3
		// array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
		final MigrateSelectCalInstanceMap q = new MigrateSelectCalInstanceMap(accountId);
		
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectCalInstanceMap q = new MigrateSelectCalInstanceMap(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final long m_accountId;

	public MigrateSelectCalInstanceMap(final long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_accountId = accountId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private Iterator<ResultRow> s_it = null;

	/**
	 * On the first call, takes an iterator over getResults and keeps it in this instance. Later
	 * calls continue from it, and once all rows are consumed the method returns null.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}
};
