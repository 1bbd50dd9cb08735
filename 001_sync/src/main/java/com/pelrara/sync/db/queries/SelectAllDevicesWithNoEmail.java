/*
 * Finds the distinct user names of devices with no internet email, treating a NULL column and an
 * empty string alike. DISTINCT makes a user with several such devices appear only once. Static
 * helpers create an instance, execute it with the configured auto-commit flag, and hand back
 * either the first row through nextRow or the full list from getResults. The migration helpers
 * wrap only the execution in a thread-default statement executer that is reset in a finally block.
 * buildResultRowObject maps each result row to a ResultRow holding just the user name.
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

/**
 *	This class is statement sql for getting a list of users that do NOT have an internet email setup
 */
public final class SelectAllDevicesWithNoEmail extends
		AbstractListSelectStatement<SelectAllDevicesWithNoEmail.ResultRow> {

	//////////////////////////////////////////
	// static members

    // search for users where email is null or empty string (not the same thing)
    private final static String s_SQL = "SELECT DISTINCT USERNAME FROM device WHERE EMAIL_INTERNET IS NULL OR EMAIL_INTERNET=''";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT DISTINCT USERNAME from @tab(DEVICE)" +
    "where EMAIL_INTERNET is NULL OR EMAIL_INTERNET=''"
        );

	//////////////////////////////////////////
	// statement implementation

	@Override
	public String getSqlString() {
        return s_SQL;

    }

	/**
	 * Cursor used by nextRow, one per instance, created on first use.
	 */
	private Iterator<ResultRow> s_it = null;
	public static final class ResultRow implements Cloneable
	{
		//////////////////////////////////////////////////////
		// MEMBERS
		public String username;

		public final String toString() {
			return "username=" + username;
		}

		public final ResultRow copy() {
			try {
				// The class is final and Cloneable, so clone cannot fail and the catch only
				// satisfies the checked exception; the copy shares the same immutable username
				// string.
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

		// The query selects a single column, so position 1 is the user name.
		rrow.username = rs.getString(1);

	return rrow;
	}

	//////////////////////////////////////////////////////
	// STATIC METHODS

	public static ResultRow getOneRow() throws PersistenceException
	{
		final SelectAllDevicesWithNoEmail q = new SelectAllDevicesWithNoEmail();
		q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                true);
		// The SQL has no ORDER BY, so which user comes back as the single row is whatever the
		// database returns first; null if no user qualifies.
		return q.nextRow();

	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllDevicesWithNoEmail q = new SelectAllDevicesWithNoEmail();
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
        } finally {
            // Reset in finally so the thread's default executer is restored even when execution
            // throws; nextRow runs after the reset.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();

	}

	public static ResultRow[] getArray() throws PersistenceException

	{
		final List<ResultRow> v = getArrayList();
		// Sizing the array to the list lets toArray fill it directly; no matches give an empty
		// array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList()
			throws PersistenceException

	{
        final SelectAllDevicesWithNoEmail q = new SelectAllDevicesWithNoEmail();
        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                true);
        return q.getResults();
	}

	public void execute() throws PersistenceException
	{

		// Lets a caller that holds an instance run it and then read rows itself through nextRow or
		// getResults.
		executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
            true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllDevicesWithNoEmail q = new SelectAllDevicesWithNoEmail();
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();

	}

	//////////////////////////////////////////////////////
	// PARAMETERS
	protected void setParameters(final PreparedStatement statement)
			throws SQLException
	{

	}

	public SelectAllDevicesWithNoEmail ()
	{
	}

	////////////////////////////////////////////////////
	// MAIN iterator method
	public SelectAllDevicesWithNoEmail.ResultRow nextRow()
	{
		if(s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}


}
