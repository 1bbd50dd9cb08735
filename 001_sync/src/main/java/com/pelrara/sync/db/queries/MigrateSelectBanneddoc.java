/*
 * Reads every banneddoc row for one account id and maps it into a ResultRow. LASTUPDATED is read
 * as a Timestamp, using a calendar chosen from the table name that is parsed from an @tab
 * template. The static helpers build a query, execute it with the configured auto-commit flag, and
 * return either the first row or all rows as a list or array. The EnterpriseMigration helpers
 * install a thread default executer around the execute call and reset it in a finally block.
 * nextRow walks this instance's results one at a time and returns null at the end.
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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

public final class MigrateSelectBanneddoc
    extends
    AbstractListSelectStatement<MigrateSelectBanneddoc.ResultRow> {
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * The column order here drives buildResultRowObject. CAF_GUID lands in gudrecordid and
	 * LASTUPDATED in mod_time, even though the names differ.
	 */
	private static final String s_SQL = "SELECT CAF_GUID,BACKEND_GUID,TYPE,PCOUNT,FCOUNT,LASTUPDATED FROM banneddoc WHERE TS_ACCOUNT_ID=?";

	/**
	 * The name parsed from this template is passed to getCalendarInstanceForTable when the
	 * timestamp column is read.
	 */
	private static final String tableName =
	    SqlCalendarUtils.getTableNameFromSQL("select CAF_GUID,BACKEND_GUID,TYPE,PCOUNT,FCOUNT,LASTUPDATED from @tab(banneddoc)where ts_account_id=?");

	public static final class ResultRow implements Cloneable {
		public long gudrecordid;
		public String backendGUID;
		public int type;
		public int pcount;
		public int fcount;
		public Timestamp mod_time;
		@Override
		public String toString() {
			return "gudrecordid=" + gudrecordid + "\n" +
			    "backendGUID=" + backendGUID + "\n" +
			    "type=" + type + "\n" +
			    "pcount=" + pcount + "\n" +
			    "fcount=" + fcount + "\n" +
			    "mod_time=" + mod_time;
		}

		/**
		 * The copy is shallow: the mutable Timestamp and the String are shared between the
		 * original and the copy, so changing mod_time in place affects both.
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

		// getLong and getInt give 0 for SQL NULL, while getString and getTimestamp give null. A
		// zero count therefore cannot be told apart from a missing one.
		rrow.gudrecordid = rs.getLong(1);
		rrow.backendGUID = rs.getString(2);
		rrow.type = rs.getInt(3);
		rrow.pcount = rs.getInt(4);
		rrow.fcount = rs.getInt(5);
		// The calendar decides which time zone the stored value is read in, so a different
		// calendar for this table shifts every mod_time.
		rrow.mod_time =
		    rs.getTimestamp(6, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		return rrow;
	}

	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		final MigrateSelectBanneddoc q = new MigrateSelectBanneddoc(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		// Returns only the first row the query produced, or null when the account has none.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectBanneddoc q = new MigrateSelectBanneddoc(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// Runs in finally so the thread default is reset even if execution fails. The results
			// are read only after this reset.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray(long account_id) throws PersistenceException {
		final List<ResultRow> v = getArrayList(account_id);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long account_id) throws PersistenceException {
		final MigrateSelectBanneddoc q = new MigrateSelectBanneddoc(account_id);
		
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectBanneddoc q = new MigrateSelectBanneddoc(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final long m_accountId;

	public MigrateSelectBanneddoc(final long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_accountId = accountId;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private Iterator<ResultRow> s_it = null;

	/**
	 * The iterator is created lazily from getResults on the first call and reused after that. Each
	 * call moves one row forward, and null is returned once every row has been returned.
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
