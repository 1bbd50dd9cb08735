/*
 * Reads client_versions rows, with no filter and at most two rows, into ResultRow objects holding
 * the client type, version, assignment list, default state and file image bytes. Because the SQL
 * has no placeholders, the constructor takes no id and setParameters binds nothing. The static
 * helpers run the query with the configured auto-commit flag, then return the first row, all rows
 * as a list, or all rows as an array. The EnterpriseMigration variants swap the thread default
 * executer during execution and restore it in finally.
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

public final class MigrateSelectClientVersions
    extends
    AbstractListSelectStatement<MigrateSelectClientVersions.ResultRow> {
	@Override
	public String getSqlString() {
		return s_SQL;
	}

	/**
	 * FETCH FIRST 2 ROWS ONLY caps the result at two rows. With no ORDER BY, the database decides
	 * which two rows come back and in what order.
	 */
	private static final String s_SQL = "SELECT CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE,FILEIMAGE FROM client_versions FETCH FIRST 2 ROWS ONLY";

	private static final String tableName =
	    SqlCalendarUtils.getTableNameFromSQL("select CLIENTTYPE,VERSION,ASSIGNMENTLIST,DEFAULTSTATE,FILEIMAGE from @tab(CLIENT_VERSIONS)fetch first 2 rows only");

	public static final class ResultRow implements Cloneable {
		public int clientType;
		public String version;
		public String assignmentlist;
		public short defaultstate;
		/**
		 * FILEIMAGE is kept as the raw bytes that getBytes returns, or null for SQL NULL.
		 */
		public byte[] fileImage;
		@Override
		public String toString() {
			// fileImage prints as an array identity string, not its bytes.
			return "clientType=" + clientType + "\n" +
			    "version=" + version + "\n" +
			    "assignmentlist=" + assignmentlist + "\n" +
			    "defaultstate=" + defaultstate + "\n" +
			    "fileImage=" + fileImage;
		}

		/**
		 * The clone is shallow, so fileImage is the same array in both the copy and the original.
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

		// The getters follow the SELECT column order. getShort and getInt yield 0 for SQL NULL.
		rrow.clientType = rs.getInt(1);
		rrow.version = rs.getString(2);
		rrow.assignmentlist = rs.getString(3);
		rrow.defaultstate = rs.getShort(4);
		rrow.fileImage = rs.getBytes(5);
		return rrow;
	}

	/**
	 * Returns the first of at most two rows, or null when the table is empty. Because the query
	 * has no ORDER BY, repeated calls are not guaranteed to pick the same row.
	 */
	public static ResultRow getOneRow() throws PersistenceException {
		final MigrateSelectClientVersions q = new MigrateSelectClientVersions();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectClientVersions q = new MigrateSelectClientVersions();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			// Resetting in finally keeps the migration executer from staying as the thread default
			// after a failure.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException {
		final List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList() throws PersistenceException {
		final MigrateSelectClientVersions q = new MigrateSelectClientVersions();
		
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final MigrateSelectClientVersions q = new MigrateSelectClientVersions();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public MigrateSelectClientVersions() {
		super(SimpleDerbyStatementExecuter.getExecuter());
	}

	/**
	 * There is no placeholder in s_SQL, so nothing needs to be bound.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}

	private Iterator<ResultRow> s_it = null;

	/**
	 * Lazily iterates over getResults: the first call fixes the iterator, and every call returns
	 * the next row or null. With the two-row cap, a third call always returns null.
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
