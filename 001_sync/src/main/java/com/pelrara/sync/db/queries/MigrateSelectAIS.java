/*
 * Reads the graduated_sync rows that match one account id and turns each row into a ResultRow
 * holding PIM_TYPE, GS_STATE and START_TIME. The static helpers build a query and run it through
 * executeStatement with the configured auto-commit flag. They then return the first row through
 * nextRow, the whole list through getResults, or an array copy of that list. The
 * EnterpriseMigration variants switch the thread's default statement executer while the query runs
 * and restore it afterwards. Each instance keeps the account id as its only bind parameter and has
 * its own iterator, which nextRow advances.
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

public final class MigrateSelectAIS
    extends
    AbstractListSelectStatement<MigrateSelectAIS.ResultRow> {
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	private static final String s_SQL = "SELECT PIM_TYPE,GS_STATE,START_TIME FROM graduated_sync WHERE TS_ACCOUNT_ID=?";

	private static final String tableName =
	    SqlCalendarUtils
	        .getTableNameFromSQL("select pim_type,gs_state,start_time from @tab(graduated_sync)where ts_account_id=?");

	public static final class ResultRow implements Cloneable {
		public int pim_type;
		public int gs_state;
		public long start_time;
		@Override
		public String toString() {
			return "pim_type=" + pim_type + "\n" +
			    "gs_state=" + gs_state + "\n" +
			    "start_time=" + start_time;
		}

		/**
		 * Object.clone makes a shallow copy of the fields. The catch exists only because clone
		 * declares a checked exception, and ResultRow implements Cloneable.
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
		// The row is allocated before this check, so a null ResultSet simply yields null and the
		// new row is dropped.
		if (null == rs) {
			return null;
		}

		// Columns are read by their position in the SELECT list of s_SQL, so reordering that list
		// means changing these indexes to match. For these getters, an SQL NULL comes back as 0.
		rrow.pim_type = rs.getInt(1);
		rrow.gs_state = rs.getInt(2);
		rrow.start_time = rs.getLong(3);
		return rrow;
	}

	public static ResultRow getOneRow(long ts_account_id) throws PersistenceException {
		final MigrateSelectAIS q = new MigrateSelectAIS(ts_account_id);
		// Only the first fetched row is returned. Any later rows are ignored, and null comes back
		// when the account has no row.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long ts_account_id) throws PersistenceException {
		// The thread default is switched before the query is built and run. The finally block
		// restores it even when executeStatement throws, so later statements on this thread are
		// not left on the migration executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectAIS q = new MigrateSelectAIS(ts_account_id);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray(long ts_account_id) throws PersistenceException {
		final List<ResultRow> v = getArrayList(ts_account_id);
		// The array is sized to the list, so an account with no rows gives an empty array, not
		// null.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long ts_account_id) throws PersistenceException {
		final MigrateSelectAIS q = new MigrateSelectAIS(ts_account_id);
		
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(long ts_account_id) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectAIS q = new MigrateSelectAIS(ts_account_id);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final long m_ts_account_id;

	public MigrateSelectAIS(final long ts_account_id) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		m_ts_account_id = ts_account_id;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_ts_account_id);
	}

	private Iterator<ResultRow> s_it = null;

	/**
	 * Returns the next fetched row, or null once the rows run out. The iterator is taken from
	 * getResults only on the first call, so call this after the statement has run. For example,
	 * with two matching rows the calls return row one, then row two, then null.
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
