/*
 * Lists the user name and device id of every device row whose registration time is unset. Each
 * static helper builds an instance, runs it with the auto-commit flag read from Configuration, and
 * returns either the first row through nextRow or the whole list from getResults. The migration
 * helpers install a thread-wide statement executer only for the execution step.
 * buildResultRowObject turns each result row into a ResultRow.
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

public final class SelectAllDevicesRegTimeNull extends
		AbstractListSelectStatement<SelectAllDevicesRegTimeNull.ResultRow> {

    private final static String s_SQL = "SELECT USERNAME,DEVICEID FROM device WHERE REGISTRATION_TIME IS NULL";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT USERNAME,DEVICEID from @tab(DEVICE)" +
    "where REGISTRATION_TIME is NULL"
        );

	@Override
	public String getSqlString() {
        return s_SQL;
	}

	/**
	 * Per-instance cursor for nextRow; it stays null until the first nextRow call.
	 */
	private Iterator<ResultRow> s_it = null;
	public static final class ResultRow implements Cloneable
	{
		public String username;
		public String deviceid;

		public final String toString() {
			return "username=" + username + "\n" +
			"deviceid=" + deviceid;
		}

		public final ResultRow copy() {
			try {
				// ResultRow is final and implements Cloneable, so clone cannot throw here and
				// gives a field-by-field copy; the catch exists only because the exception is
				// checked.
				return (ResultRow) clone();
			} catch (final CloneNotSupportedException e) {
				return null;
			}
		}

		public ResultRow() {
		}
	}

	protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();
		if(null == rs)
			return null;

		// Columns are read by position, so index 1 must stay USERNAME and index 2 DEVICEID to
		// match the SELECT list.
		rrow.username = rs.getString(1);

		rrow.deviceid = rs.getString(2);
	return rrow;
	}

	public static SelectAllDevicesRegTimeNull.ResultRow getOneRow() throws PersistenceException {
		final SelectAllDevicesRegTimeNull q = new SelectAllDevicesRegTimeNull();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Only the first row is returned, or null if nothing matched; any further rows stay in q
		// and are dropped with it.
		return q.nextRow();

	}

	public static SelectAllDevicesRegTimeNull.ResultRow getOneRowEnterpriseMigration()
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllDevicesRegTimeNull q = new SelectAllDevicesRegTimeNull();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			// The reset sits in finally so a failed execution does not leave the migration
			// executer as this thread's default; rows are read only after the reset.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();

	}

	public static SelectAllDevicesRegTimeNull.ResultRow[] getArray() throws PersistenceException {
		final List<ResultRow> v = SelectAllDevicesRegTimeNull.getArrayList();
		// The array is sized to the list, so an empty result gives a zero-length array rather than
		// null.
		return v.toArray(new SelectAllDevicesRegTimeNull.ResultRow[v.size()]);
	}

	public static List<SelectAllDevicesRegTimeNull.ResultRow> getArrayList() throws PersistenceException {
		final SelectAllDevicesRegTimeNull q = new SelectAllDevicesRegTimeNull();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}

	public void execute() throws PersistenceException {
		 executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<SelectAllDevicesRegTimeNull.ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException
			 {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectAllDevicesRegTimeNull q = new SelectAllDevicesRegTimeNull();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	protected void setParameters(final PreparedStatement statement)
			throws SQLException {

	}

	public SelectAllDevicesRegTimeNull ()
	{
	}

	public SelectAllDevicesRegTimeNull.ResultRow nextRow() {
		if(s_it == null){
			// The first call creates the iterator and later calls continue from it, so successive
			// calls walk the rows in order and return null once they run out.
			s_it = getResults().iterator();
		}
		if (!s_it.hasNext()) {
			return null;
		}
		return s_it.next();
	}


}
