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
 * Finds login names that contain the two-character sequence "!!" and also match the caller's LIKE
 * pattern.
 */
public final class SelectDelegationInfoForCNname extends AbstractListSelectStatement<SelectDelegationInfoForCNname.ResultRow> {
	private static final String s_SQL;

	public String getSqlString() {
		return s_SQL;
	}

	private static final String tableName;

	/**
	 * Lazily created cursor; a second nextRow() pass on the same instance continues where the
	 * first left off and does not restart.
	 */
	private Iterator<ResultRow> s_it = null;
	static {
		String SQL = "select login_name from @tab(ACCOUNT)where login_name like'%!!%'and login_name like ?";
		// The LIKE operand is bound as given, so the caller supplies any % or _ wildcards; a value
		// without wildcards matches exactly.
		s_SQL = "SELECT LOGIN_NAME FROM account WHERE LOGIN_NAME LIKE'%!!%'AND LOGIN_NAME LIKE ?";
		// tableName comes from the @tab form, while getSqlString() returns the expanded s_SQL.
		tableName = SqlCalendarUtils.getTableNameFromSQL(SQL);
	}

	public static final class ResultRow implements Cloneable {
		// Row parameters == element names
		public String loginName;
	
		public String toString() {
			return "loginName=" + loginName;
		}
		
		public ResultRow copy() {
			try {
				// Shallow clone; the only field is an immutable String, so the copy is fully
				// independent.
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) { }
			return null;
		}
	}

	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		// A new row is allocated before the null check, so a null result set returns null.
		if (null == rs) {
			return null;
		}
		
		// Row parameters == resultset indexes
		rrow.loginName = rs.getString(1);
		return rrow;
	}



	/** the member variable for the query parameter p0 */
	private final String m_CNname;

	// -------------------------- 
	//  Public Methods
	// --------------------------

	/**
	 * retrieve the first row
	 */
	public static ResultRow getOneRow(
		String CNname) throws PersistenceException {
		SelectDelegationInfoForCNname q = new SelectDelegationInfoForCNname(CNname);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Returns the first matching login, or null when nothing matches; the order is not fixed
		// because the SQL has no ORDER BY.
		return q.nextRow();
	}

	/**
	 * retrieve the first row (Enterprise Migration)
	 */
	public static ResultRow getOneRowEnterpriseMigration(
		String CNname) throws PersistenceException {
		// Sets a thread-local executor for this query; the finally block resets it even when
		// execution fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDelegationInfoForCNname q = new SelectDelegationInfoForCNname(CNname);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are already held by the query object, so they can be read after the executor is
		// reset.
		return q.nextRow();
	}

	/**
	 *  retrieve a list of all entries in an array
	 */
	public static ResultRow[] getArray(
		String CNname
	) throws PersistenceException {
		List<ResultRow> v = getArrayList(CNname);
		// Sizing the array from the list makes toArray fill it in place instead of allocating a
		// second one.
		return v.toArray(new ResultRow[v.size()]);
	}


	/**
	 * retrieve a list of all entries
	 */
	public static List<ResultRow> getArrayList(String CNname) throws PersistenceException {
		SelectDelegationInfoForCNname q = new SelectDelegationInfoForCNname(CNname);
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
	public static List<ResultRow> getArrayListEnterpriseMigration(
		String CNname) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDelegationInfoForCNname q = new SelectDelegationInfoForCNname(CNname);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * constructor for SelectDelegationInfoForCNname
	 */
	public SelectDelegationInfoForCNname(
	    String CNname ) {
		m_CNname = CNname;
	}

	/**
	 * @return the next result of this SelectDelegationInfoForCNname, or null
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

	protected void setParameters(PreparedStatement statement) throws SQLException {
		// Parameter 1 is the pattern in the second LIKE; the '%!!%' test is a literal in the SQL.
		statement.setString(1, m_CNname);
	}
}
