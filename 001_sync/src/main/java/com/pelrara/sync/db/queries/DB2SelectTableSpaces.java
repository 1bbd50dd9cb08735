/*
 * Lists every tablespace name from the DB2 catalog view SYSCAT.TABLESPACES as ResultRow objects
 * holding one String. executeStatement in the list-select base class runs the query and
 * buildResultRowObject maps each row. Results come back through getResults, getArray or the
 * nextRow cursor. Static helpers build one instance per call using the NTS_DB_AUTO_COMMIT setting.
 * The EnterpriseMigration helpers run the query with the thread's default executer replaced for
 * the duration.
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

public final class DB2SelectTableSpaces extends AbstractListSelectStatement<DB2SelectTableSpaces.ResultRow> {
	private static final String s_SQL = "SELECT TBSPACE FROM SYSCAT.TABLESPACES";

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT TBSPACE from SYSCAT.TABLESPACES");

	@Override
	public String getSqlString() {
		return s_SQL;
	}

	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

	public static final class ResultRow implements Cloneable {
		public String tbSpace;

		@Override
		public String toString() {
			return "tbSpace=" + tbSpace;
		}

		/**
		 * Shallow clone; the class implements Cloneable, so the catch that returns null is not
		 * reached in practice.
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
		ResultRow rrow = new ResultRow();
		if (null == rs)
			return null;
		// TBSPACE is the only selected column, read by position 1.
		rrow.tbSpace = rs.getString(1);
		return rrow;
	}

	public static ResultRow getOneRow() throws PersistenceException {
		DB2SelectTableSpaces q = new DB2SelectTableSpaces();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DB2SelectTableSpaces q = new DB2SelectTableSpaces();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	 * Copies the list into an array of the same length; an empty list gives a zero-length array.
	 */
	public static ResultRow[] getArray() throws PersistenceException {
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		DB2SelectTableSpaces q = new DB2SelectTableSpaces();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	/**
	 * Same as getArrayList, except that executeStatement runs under an
	 * EnterpriseMigrationStatementExecutor, which is reset in finally before the list is returned.
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

		DB2SelectTableSpaces q = new DB2SelectTableSpaces();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private Iterator<ResultRow> s_it = null;

	/**
	 * Binds the iterator on first use, then hands out one row per call and null once exhausted;
	 * restarting from the first row needs a fresh instance.
	 */
	public ResultRow nextRow() {
		if (s_it == null) {
			s_it = getResults().iterator();
		}

		if (!s_it.hasNext())
			return null;

		return s_it.next();
	}

}
