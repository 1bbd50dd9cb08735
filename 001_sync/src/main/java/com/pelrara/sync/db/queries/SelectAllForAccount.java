/*
 * Fetches every guidmap row belonging to one account id. The id passes to the constructor, is held
 * in m_tsAccountID, and is bound to the one placeholder in setParameters. buildResultRowObject
 * copies the six selected columns by position into a ResultRow. Static helpers build and execute
 * the query with the configured auto-commit flag and return either the first row or all of them.
 * The migration variants surround only the execution with a thread-default statement executer that
 * is reset in finally.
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
 *	This class is statement sql for returning the guid mappings of an account
 */
public final class SelectAllForAccount extends
		AbstractListSelectStatement<SelectAllForAccount.ResultRow> {

	//////////////////////////////////////////
	// static members

    private final static String s_SQL = "SELECT CAF_GUID,BACKEND_GUID,FOLDER,TYPE,PCOUNT,FCOUNT FROM guidmap " +
            "WHERE TS_ACCOUNT_ID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT CAF_GUID,BACKEND_GUID,FOLDER,TYPE,PCOUNT,FCOUNT " +
    "FROM @tab(guidmap)" +
    "where TS_ACCOUNT_ID=?"
        );

	//////////////////////////////////////////
	// statement implementation

	@Override
	public String getSqlString() {
        return s_SQL;
	}

	/**
	 * Per-instance cursor for nextRow, null until first use.
	 */
	private Iterator<ResultRow> s_it = null;
	public static final class ResultRow implements Cloneable
	{
		//////////////////////////////////////////////////////
		// MEMBERS
		public long cafGUID;
		/**
		 * Holds BACKEND_GUID, column 2; CAF_GUID, column 1, goes to cafGUID as a long.
		 */
		public String guid;
		public String folder;
		/**
		 * Holds the TYPE column, column 4.
		 */
		public int infotype;
        public int pcount;
        public int fcount;

		public final String toString() {
			return "cafGUID=" + cafGUID + "\n" +
			"guid=" + guid + "\n" +
			"folder=" + folder + "\n" +
			"infotype=" + infotype + "\n" +
            "pcount=" + pcount + "\n" +
            "fcount=" + fcount;
		}

		public final ResultRow copy() {
			try {
				// ResultRow is final and Cloneable, so clone cannot throw here; the copy has the
				// same primitive values and the same string references.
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

		// getLong and getInt return 0 for SQL NULL, so a NULL PCOUNT, for example, reads as pcount
		// 0.
		rrow.cafGUID = rs.getLong(1);

		rrow.guid = rs.getString(2);

		rrow.folder = rs.getString(3);

		rrow.infotype = rs.getInt(4);

        rrow.pcount = rs.getInt(5);

        rrow.fcount = rs.getInt(6);

	return rrow;
	}

	//////////////////////////////////////////////////////
	// STATIC METHODS

	public static ResultRow getOneRow(final long tsAccountID) throws PersistenceException
	{
		final SelectAllForAccount q = new SelectAllForAccount(tsAccountID);
		q.executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
            true);
		// Only the first guidmap row for the account comes back, or null if the account has none;
		// with no ORDER BY, which row comes first is left to the database.
		return q.nextRow();

	}

	public static ResultRow getOneRowEnterpriseMigration(final long tsAccountID) throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllForAccount q = new SelectAllForAccount(tsAccountID);
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    true);
        } finally {
            // Restored in finally so a failing execution does not leave the migration executer as
            // this thread's default.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();

	}

	public static ResultRow[] getArray(final long tsAccountID) throws PersistenceException

	{
		final List<ResultRow> v = getArrayList(tsAccountID);
		// The array is sized to the list; an account without rows gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(final long tsAccountID)
			throws PersistenceException

	{
        final SelectAllForAccount q = new SelectAllForAccount(tsAccountID);
        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                true);
        // For example, an account with three guidmap rows yields a list of three ResultRow
        // objects.
        return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		// Uses the account id given to this instance's constructor.
		executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
            true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(final long tsAccountID)
			throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllForAccount q = new SelectAllForAccount(tsAccountID);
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
	// CONSTRUCTOR

	private final long m_tsAccountID;

    public SelectAllForAccount (final long tsAccountID)
	{
		// A primitive long, so it can never be null; it is bound only when setParameters runs.
		m_tsAccountID = tsAccountID;
	}

	//////////////////////////////////////////////////////
	// PARAMETERS
	protected void setParameters(final PreparedStatement statement)
			throws SQLException
	{
		// Binds index 1, the single TS_ACCOUNT_ID=? placeholder, as a long.
		statement.setLong(1, m_tsAccountID);
	}

	////////////////////////////////////////////////////
	// MAIN iterator method

	public SelectAllForAccount.ResultRow nextRow()
	{
		// The iterator is created once from getResults, so each call returns the next guidmap row
		// and null after the last.
		if(s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}


}
