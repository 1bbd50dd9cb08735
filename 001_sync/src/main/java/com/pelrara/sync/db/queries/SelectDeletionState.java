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
 * Reads deletion state per device for one user, with device IDs matched by a LIKE pattern.
 */
public final class SelectDeletionState extends AbstractListSelectStatement<SelectDeletionState.ResultRow> {
	private static final String s_SQL;

	public String getSqlString() {
		return s_SQL;
	}

	private static final String tableName;

	/**
	 * Cursor over the loaded results, created on the first nextRow() call and never reset.
	 */
	private Iterator<ResultRow> s_it = null;
	static {
		String SQL = "SELECT DELETION_STATE,DEVICEID from @tab(DEVICE)where DEVICEID LIKE ? and USERNAME=?";
		// Placeholder order is DEVICEID first, then USERNAME, and setParameters must bind in that
		// same order.
		s_SQL = "SELECT DELETION_STATE,DEVICEID FROM device WHERE DEVICEID LIKE ? AND USERNAME=?";
		tableName = SqlCalendarUtils.getTableNameFromSQL(SQL);
	}

	public static final class ResultRow implements Cloneable {
		// Row parameters == element names
		public int deletion_state;
		public String device_id;
	
		public String toString() {
			return "deletion_state=" + deletion_state +
				"\ndevice_id=" + device_id;
		}
		
		public ResultRow copy() {
			try {
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) { }
			return null;
		}
	}

	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		ResultRow rrow = new ResultRow();
		// The row is allocated before this check, so a null result set gives null.
		if (null == rs) {
			return null;
		}
		
		// Row parameters == resultset indexes
		rrow.deletion_state = rs.getInt(1);
		rrow.device_id = rs.getString(2);
		return rrow;
	}



	/** the member variable for the query parameter p0 */
	private final String m_deviceid;
	/** the member variable for the query parameter p1 */
	private final String m_username;

	// -------------------------- 
	//  Public Methods
	// --------------------------

	/**
	 * retrieve the first row
	 */
	public static ResultRow getOneRow(
		String deviceid, String username) throws PersistenceException {
		SelectDeletionState q = new SelectDeletionState(deviceid, username);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// With a pattern that matches several devices, this returns only whichever row comes
		// first; the order is unspecified.
		return q.nextRow();
	}

	/**
	 * retrieve the first row (Enterprise Migration)
	 */
	public static ResultRow getOneRowEnterpriseMigration(
		String deviceid, String username) throws PersistenceException {
		// Installs the migration executor for this thread only; the finally block restores the
		// default whatever the outcome.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeletionState q = new SelectDeletionState(deviceid, username);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Results were loaded during execute, so reading them after the reset works.
		return q.nextRow();
	}

	/**
	 *  retrieve a list of all entries in an array
	 */
	public static ResultRow[] getArray(
		String deviceid, String username
	) throws PersistenceException {
		List<ResultRow> v = getArrayList(deviceid, username);
		return v.toArray(new ResultRow[v.size()]);
	}


	/**
	 * retrieve a list of all entries
	 */
	public static List<ResultRow> getArrayList(String deviceid, String username) throws PersistenceException {
		SelectDeletionState q = new SelectDeletionState(deviceid, username);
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
		String deviceid, String username) throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeletionState q = new SelectDeletionState(deviceid, username);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	 * constructor for SelectDeletionState
	 */
	public SelectDeletionState(
	    String deviceid, String username ) {
		m_deviceid = deviceid;
		m_username = username;
	}

	/**
	 * @return the next result of this SelectDeletionState, or null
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
		// Index 1 is the LIKE pattern, so the caller supplies wildcards, and index 2 is an exact
		// username match.
		statement.setString(1, m_deviceid);
		statement.setString(2, m_username);
	}
}
