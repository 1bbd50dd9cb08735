/*
 * Reads each ts_sync_timestamp_folder row for one account as three longs: the type field id and
 * two last-sync values. Static helpers execute the query with the auto-commit flag from
 * Configuration and return the first row, a List or an array. An instance can instead be run with
 * execute and drained through nextRow. The EnterpriseMigration helpers perform the same run with
 * EnterpriseMigrationStatementExecutor set as this thread's default, then restore it.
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

public final class MigrateSelectTsSyncFolder extends AbstractListSelectStatement<MigrateSelectTsSyncFolder.ResultRow> {

	/**
	 * Three columns read by position 1 to 3. The leading space in " FROM" keeps it apart from the
	 * last column name.
	 */
	private static final String s_SQL = "SELECT TS_TYPE_FIELD_ID," +
			"TS_LAST_SYNC_TIME,"+
			"TS_LAST_SYNC_TIME_HR" +
			" FROM ts_sync_timestamp_folder WHERE TS_ACCOUNT_ID=?";
	private static final String tableName = SqlCalendarUtils
			.getTableNameFromSQL("select TS_TYPE_FIELD_ID,"+
			"TS_LAST_SYNC_TIME,"+
			"TS_LAST_SYNC_TIME_HR from @tab(TS_SYNC_TIMESTAMP_FOLDER)"+
			"where ts_account_id=?");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * All fields are longs, so a SQL NULL in any column reads as 0 through getLong and cannot be
	 * told apart from a stored 0.
	 */
	public static final class ResultRow implements Cloneable {
		public long type;
		public long lastSync;
		public long lastSyncHR;
		public String toString() {
			return "type="+type+"\nlastSync="+lastSync+"\nlastSyncHR="+lastSyncHR;
		}
		/**
		 * Every field is primitive, so this clone is fully independent of the original.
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
	 * Fills the three longs by column index from the current row, returning null if no ResultSet
	 * is given.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}
		rrow.type = rs.getLong(1);
		rrow.lastSync = rs.getLong(2);
		rrow.lastSyncHR = rs.getLong(3);
		return rrow;
	}

	/**
	 * First row for the account, or null when it has no folder timestamps.
	 */
	public static ResultRow getOneRow(long accountId) throws PersistenceException {
		MigrateSelectTsSyncFolder q = new MigrateSelectTsSyncFolder(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(long accountId)
			throws PersistenceException {
		// Set ahead of constructing and executing the query so the run uses the migration
		// executer.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTsSyncFolder q = new MigrateSelectTsSyncFolder(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			// In finally so the thread default is restored whether or not the query succeeds.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Copies the result list into an array of the same length, e.g. two rows give a length-2
	 * array.
	 */
	public static ResultRow[] getArray(long accountId) throws PersistenceException {
		List<ResultRow> v = getArrayList(accountId);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(long accountId) throws PersistenceException {
		MigrateSelectTsSyncFolder q = new MigrateSelectTsSyncFolder(accountId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Run this before nextRow or getResults when the instance was built directly.
	 */
	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
			long accountId) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		MigrateSelectTsSyncFolder q = new MigrateSelectTsSyncFolder(accountId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public MigrateSelectTsSyncFolder(long accountId) {
		super(SimpleDerbyStatementExecuter.getExecuter());
		this.m_accountId = accountId;
	}

	/**
	 * nextRow's cursor, created once on its first call and shared by later calls on this instance.
	 */
	private Iterator<ResultRow> s_it = null;

	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setLong(1, m_accountId);
	}

	private final long m_accountId;
	/**
	 * Steps through the results in order and returns null after the last one. With no rows, the
	 * very first call returns null.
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
