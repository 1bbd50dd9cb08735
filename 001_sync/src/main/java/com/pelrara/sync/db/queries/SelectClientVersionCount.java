/*
 * Counts client_versions rows whose client type is above 100 and whose version matches a
 * caller-supplied LIKE pattern without regard to letter case. getSqlString selects the statement
 * text for the detected database, setParameters binds the pattern, and buildResultRowObject reads
 * the count column into a ResultRow. Static helpers construct a fresh instance, execute it and
 * return its first row or whole list. The EnterpriseMigration variants install another
 * thread-default statement executor only for the duration of the execution.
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

public final class SelectClientVersionCount extends AbstractListSelectStatement<SelectClientVersionCount.ResultRow> {
	/**
	 * Only the lock hint varies: WITH UR for DB2 and Cloudscape, WITH (NOLOCK) for SQL Server,
	 * none for MySQL.
	 */
	private final static String s_SQLDB2 = "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 AND UPPER(VERSION)LIKE UPPER(?)WITH UR ";
	private final static String s_SQLServer = "SELECT COUNT(*)FROM client_versions WITH (NOLOCK) WHERE CLIENTTYPE>100 AND UPPER(VERSION)LIKE UPPER(?)";
	private final static String s_SQLCloudscape = "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 AND UPPER(VERSION)LIKE UPPER(?)WITH UR ";
	private final static String s_MySQL = "SELECT COUNT(*)FROM client_versions WHERE CLIENTTYPE>100 AND UPPER(VERSION)LIKE UPPER(?)";

	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(CLIENT_VERSIONS)@sql(WITH)@sql((NOLOCK))" +
			"WHERE CLIENTTYPE>100 AND UPPER(VERSION)LIKE UPPER(?)@notsql(WITH UR)");

	@Override
	public String getSqlString() {

		// Anything that is neither SQL Server nor MySQL gets the Cloudscape or DB2 text, and those
		// two strings match exactly.
		if (isSQLServer()) {
			return s_SQLServer;
		} else if (isMySQL()) {
			return s_MySQL;
		} else {
			if (isCloudscape())
				return s_SQLCloudscape;
			else
				return s_SQLDB2;
		}

	}

	private Iterator<ResultRow> s_it = null;
	/**
	 * Wildcards come from the caller: "%.2%" matches a version "3.2.1", and case is ignored
	 * because both sides are passed through UPPER.
	 */
	private final String m_version;

	public final static class ResultRow implements Cloneable {
		public long count;

		public String toString() {
			return "count=" + count;
		}

		/**
		 * Shallow copy through Object.clone; the class is Cloneable, so the catch branch is not
		 * reached.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) this.clone();
			} catch (CloneNotSupportedException ce) {
				return null;
			}
		}
	};

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		if (null == rs) {
			return null;
		}

		// COUNT(*) without grouping always returns one row, so a pattern with no match yields 0.
		rrow.count = rs.getLong(1);

		return rrow;
	}

	public static ResultRow getOneRow(String version) throws PersistenceException {
		SelectClientVersionCount q = new SelectClientVersionCount(version);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(String version) throws PersistenceException {
		// Reset in the finally, so the thread's default executor returns even when
		// executeStatement throws; the row is read after the reset.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientVersionCount q = new SelectClientVersionCount(version);

		try {

			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray(String version) throws PersistenceException {
		List<ResultRow> v = getArrayList(version);
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(String version) throws PersistenceException {
		SelectClientVersionCount q = new SelectClientVersionCount(version);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);

		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(String version) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectClientVersionCount q = new SelectClientVersionCount(version);

		try {

			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}

		return q.getResults();
	}

	public SelectClientVersionCount(String version) {
		m_version = version;
	}

	protected void setParameters(PreparedStatement statement) throws SQLException {
		statement.setString(1, m_version);
	}

	/**
	 * The first call takes an iterator over getResults and later calls continue it, returning null
	 * when it is exhausted.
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
}
