/*
 * Fetches the FILTER_LIST bytes stored in ts_filters for one account. Each row carries a single
 * byte array. The static helpers run the query with the auto-commit flag from Configuration and
 * return the first row, a List or an array. Instances can be run through execute and read with
 * nextRow, and the EnterpriseMigration variants run under a temporary thread default of
 * EnterpriseMigrationStatementExecutor.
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

public final class MigrateSelectTsFilters extends AbstractListSelectStatement<MigrateSelectTsFilters.ResultRow> {

	/**
	 * The filter column is ACCOUNT_ID here, not TS_ACCOUNT_ID as in the other queries. The one
	 * selected column is read as index 1.
	 */
	private static final String s_SQL = "SELECT FILTER_LIST" +
			" FROM ts_filters WHERE ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select filter_list from @tab(TS_FILTERS)"+
			"where ACCOUNT_ID=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * Holds the raw column bytes, or null when the column is SQL NULL.
	 */
	public static final class ResultRow implements Cloneable {
		public byte[] filterList;
		public String toString() {
			return "filterList="+filterList;
		}
		/**
		 * Shallow copy that shares the same filterList array with the original.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) this.clone();
			}
			catch ( CloneNotSupportedException cnse ) {
				return null;
			}
		}
	}

	/**
	 * Reads only column 1 as bytes. A null ResultSet gives null, after an unused row is built.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		rrow.filterList=rs.getBytes(1);
		return rrow;
	}

	/**
	 * A null return means the account has no row. A row whose filterList is null means the row
	 * exists but the column is SQL NULL.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MigrateSelectTsFilters q = new MigrateSelectTsFilters(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId)
			throws PersistenceException {
		// Must be set before the query object is built and executed so both use the migration
		// executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTsFilters q = new MigrateSelectTsFilters(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// Reset in finally so a failed query does not leave this thread on the migration
			// executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Array sized to match the list, with length 0 when no row matches.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException {
		List<ResultRow> v = getArrayList(accountId);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
		MigrateSelectTsFilters q = new MigrateSelectTsFilters(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTsFilters q = new MigrateSelectTsFilters(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public MigrateSelectTsFilters(long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		this.m_accountId = accountId;
	}

	/**
	 * Cursor for nextRow, created on first use and then advanced without reset.
	 */
	private Iterator<ResultRow> s_it = null;

	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
	/**
	 * Returns the next result, or null once all have been returned.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = this.getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}

}
