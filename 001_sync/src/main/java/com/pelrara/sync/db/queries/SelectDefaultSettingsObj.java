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

/**
 * Select of every row from the admin settings table, with no parameters; rows come back through
 * getResults() or nextRow().
 */
public final class SelectDefaultSettingsObj extends AbstractListSelectStatement<SelectDefaultSettingsObj.ResultRow> {
	private static final String s_SQL;

	public String getSqlString() {
		return s_SQL;
	}

	private static final String tableName;

	/**
	 * Per-instance cursor over getResults(), created on the first nextRow() call, so each query
	 * object walks its rows once.
	 */
	private Iterator<ResultRow> s_it = null;
	static {
		String SQL = "SELECT settings_id,settings_id2,orgid,settings FROM @tab(ADMINSETTINGS)";
		s_SQL = "SELECT SETTINGS_ID,SETTINGS_ID2,ORGID,SETTINGS FROM adminsettings ";
		// tableName is taken from the @tab form of the query, while s_SQL is the plain text that
		// is actually returned by getSqlString().
		tableName = SqlCalendarUtils.getTableNameFromSQL(SQL);
	}

	public static final class ResultRow implements Cloneable {
		// Row parameters == element names
		public long settings_id;
		public long settings_id2;
		public String orgid;
		/**
		 * Bytes are stored as read from column 4; toString prints the array reference, not its
		 * contents.
		 */
		public byte [] settings;
	
		public String toString() {
			return "settings_id=" + settings_id +
				"\nsettings_id2=" + settings_id2 +
				"\norgid=" + orgid +
				"\nsettings=" + settings;
		}
		
		/**
		 * Shallow clone: the copy shares the same settings array, so changing its bytes changes
		 * the original too.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) { }
			// Reached only if clone fails, which cannot happen while the class implements
			// Cloneable.
			return null;
		}
	}

	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		// The row object is built before this check, so a null result set yields null and the new
		// row is dropped.
		if (null == rs) {
			return null;
		}
		
		// Row parameters == resultset indexes
		rrow.settings_id = rs.getLong(1);
		rrow.settings_id2 = rs.getLong(2);
		rrow.orgid = rs.getString(3);
		rrow.settings = rs.getBytes(4);
		return rrow;
	}


	// -------------------------- 
	//  Public Methods
	// --------------------------

	/**
	 * retrieve the first row
	 */
	public static ResultRow getOneRow() throws PersistenceException {
		SelectDefaultSettingsObj q = new SelectDefaultSettingsObj();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Returns the first row, or null if the table is empty.
		return q.nextRow();
	}

	/**
	 * retrieve the first row (Enterprise Migration)
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException {
		// The executor is installed for the current thread only, and the finally block puts the
		// default back even when the query throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDefaultSettingsObj q = new SelectDefaultSettingsObj();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Reading rows after the reset is fine, because the results were already loaded by
		// executeStatement.
		return q.nextRow();
	}

	/**
	 *  retrieve a list of all entries in an array
	 */
	public static ResultRow[] getArray(
	) throws PersistenceException {
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}


	/**
	 * retrieve a list of all entries
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException {
		SelectDefaultSettingsObj q = new SelectDefaultSettingsObj();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	/**
	 * build a query and execute.  Results are retrieved
	 * using successive calls to nextRow().
	 */
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	/**
	 * retrieve a list of all entries (Enterprise Migration)
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDefaultSettingsObj q = new SelectDefaultSettingsObj();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


	/**
	 * This should be called iteratively to retrieve the query results 1-by-1
	 *
	 * @return the next result of this SelectDefaultSettingsObj, or null
	 *         if the result set is exhausted.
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

	/**
	 * The query has no placeholders, so there is nothing to bind.
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException {
	}
}
