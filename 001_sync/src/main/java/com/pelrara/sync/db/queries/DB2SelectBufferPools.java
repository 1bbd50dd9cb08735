/*
 * Reads every buffer pool's name and page size from the DB2 catalog view SYSCAT.BUFFERPOOLS into
 * ResultRow objects. The base class runs the query and calls buildResultRowObject for each row.
 * Callers then take the list from getResults or step through it with nextRow. Static helpers
 * create a fresh instance per call and pass the NTS_DB_AUTO_COMMIT setting to executeStatement.
 * The EnterpriseMigration forms replace the thread's default executer only while the query runs.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class DB2SelectBufferPools extends AbstractListSelectStatement<DB2SelectBufferPools.ResultRow> {
	private static final String s_SQL = "SELECT BPNAME,PAGESIZE FROM SYSCAT.BUFFERPOOLS";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT BPNAME,PAGESIZE from SYSCAT.BUFFERPOOLS");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

	/**
	 * copy returns a shallow clone; because the class implements Cloneable, Object.clone does not
	 * throw here, so the null branch is not reached.
	 */
	public static final class ResultRow implements Cloneable {
		public String bpName;

		public long pageSize;

		@Override
		public String toString() {
			return "bpName=" + bpName + "\npageSize=" + pageSize;
		}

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
		ResultRow rrow = new ResultRow();
		if (null == rs)
			return null;
		// Columns are read by position, so they must stay in the SELECT order: 1 is BPNAME, 2 is
		// PAGESIZE.
		rrow.bpName = rs.getString(1);
		rrow.pageSize = rs.getLong(2);
		return rrow;
	}

	/**
	 * Returns the first row, or null when the catalog yields no rows.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
		DB2SelectBufferPools q = new DB2SelectBufferPools();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	/**
	 * Only the query runs under the migration executer; the reset in finally happens before
	 * nextRow reads the first row.
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DB2SelectBufferPools q = new DB2SelectBufferPools();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException {
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		DB2SelectBufferPools q = new DB2SelectBufferPools();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DB2SelectBufferPools q = new DB2SelectBufferPools();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * Per-instance cursor over getResults, created on the first nextRow call. Each later call
	 * advances it, and null marks the end: with two rows, the third call returns null.
	 */
	private Iterator<ResultRow> s_it = null;

	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext())
			return null;

		return s_it.next();
	}
}
