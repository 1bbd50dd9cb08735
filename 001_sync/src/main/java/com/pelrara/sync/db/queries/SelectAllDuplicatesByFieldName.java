/*
 * Fetches the id and name of every ts_field_name row whose name equals a given string, so more
 * than one row back means that name is stored more than once. The name passes to the constructor,
 * is kept in m_ts_field_name, and is bound to the single placeholder by setParameters when the
 * statement runs. The static helpers build an instance, execute it with the configured auto-commit
 * flag and false as the second argument, and return the first row or the whole list. The migration
 * variants install a thread-default executer for the execution only.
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
 *	This class is statement sql for getting a list of duplicate field names from the database
 */
public final class SelectAllDuplicatesByFieldName extends
		AbstractListSelectStatement<SelectAllDuplicatesByFieldName.ResultRow> {

	//////////////////////////////////////////
	// static members

    private final static String s_SQL = "SELECT TS_FIELD_NAME_ID,TS_FIELD_NAME FROM ts_field_name WHERE TS_FIELD_NAME=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
            "SELECT TS_FIELD_NAME_ID,TS_FIELD_NAME from @tab(TS_FIELD_NAME)" +
    "where ts_field_name=?"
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
		public long fieldId;
		public String fieldName;

		public final String toString() {
			return "fieldId=" + fieldId + "\n" +
			"fieldName=" + fieldName;
		}

		public final ResultRow copy() {
			try {
				// ResultRow is final and Cloneable, so clone always succeeds here; the copy holds
				// the same fieldId value and the same name string.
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

		// getLong yields 0 for an SQL NULL, so a NULL id would show up as fieldId 0.
		rrow.fieldId = rs.getLong(1);

		rrow.fieldName = rs.getString(2);

	return rrow;
	}

	//////////////////////////////////////////////////////
	// STATIC METHODS

    /**
     * Runs a find query against the database dynamically setting ts_field_name and returning the first match
     * @param ts_field_name
     * @return the first matching row, or null if there is none
     * @throws PersistenceException
     */
	public static ResultRow getOneRow(String ts_field_name) throws PersistenceException
	{
		final SelectAllDuplicatesByFieldName q = new SelectAllDuplicatesByFieldName(ts_field_name);
		q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                false);
		// A fresh instance has no cursor yet, so nextRow starts at the first matching row.
		return q.nextRow();

	}

	public static ResultRow getOneRowEnterpriseMigration(String ts_field_name) throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllDuplicatesByFieldName q = new SelectAllDuplicatesByFieldName(ts_field_name);
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
        } finally {
            // Restored in finally so an exception from execution does not leave the migration
            // executer set on this thread.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();

	}

	public static ResultRow[] getArray(String ts_field_name) throws PersistenceException

	{
		final List<ResultRow> v = getArrayList(ts_field_name);
		// An array sized to the list is filled in place; no match gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList(String ts_field_name)
			throws PersistenceException

	{
        final SelectAllDuplicatesByFieldName q = new SelectAllDuplicatesByFieldName(ts_field_name);
        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                false);
        // For example, if the name Subject is stored twice, the list holds two rows with the same
        // fieldName and different fieldId values.
        return q.getResults();
	}

	public void execute() throws PersistenceException
	{

		// Runs with the name given to this instance's constructor; the results are then read
		// through nextRow or getResults.
		executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
            false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(String ts_field_name)
			throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllDuplicatesByFieldName q = new SelectAllDuplicatesByFieldName(ts_field_name);
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();

	}
	//////////////////////////////////////////////////////
	// CONSTRUCTOR

	private final String m_ts_field_name;

    /**
     * Build a query for matching duplicates based on the ts_field_name
     * @param ts_field_name
     */
	public SelectAllDuplicatesByFieldName (final String ts_field_name)
	{
		// Stored as given with no check; the value reaches the query only when setParameters binds
		// it.
		m_ts_field_name = ts_field_name;
	}

	//////////////////////////////////////////////////////
	// PARAMETERS
	protected void setParameters(final PreparedStatement statement)
			throws SQLException
	{
        // Index 1 binds the only ? in s_SQL; a further placeholder would need a further set call
        // with index 2.
        statement.setString(1, m_ts_field_name);
	}

	////////////////////////////////////////////////////
	// MAIN iterator method

    /**
     * Return the next row for the list of matched ts_field_names
     * @return the next row, or null when all rows have been returned
     */
	public SelectAllDuplicatesByFieldName.ResultRow nextRow()
	{
		// The iterator is made once from getResults, so each call advances one row and returns
		// null after the last.
		if(s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}


}
