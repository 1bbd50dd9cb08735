/*
 * Reads the whole ts_field_name table as name-to-id pairs. getSqlString picks the SQL text by
 * database type, and every variant selects the name and then the id. buildResultRowObject reads
 * those two columns by position into a ResultRow. Static helpers create an instance, execute it
 * with the configured auto-commit flag, and return the first pair or the full list. The migration
 * variants install a thread-default statement executer only around the execution.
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
 *	This class is statement sql for returning all field name to field name id mappings
 */
public final class SelectAllFieldNameMappings extends
		AbstractListSelectStatement<SelectAllFieldNameMappings.ResultRow> {

	//////////////////////////////////////////
	// static members
    private final static String s_SQLDB2 = "SELECT TS_FIELD_NAME,TS_FIELD_NAME_ID FROM ts_field_name ";
    /**
     * The SQL Server, MySQL and DB2 strings are identical; only the Cloudscape text differs.
     */
    private final static String s_SQLServer = "SELECT TS_FIELD_NAME,TS_FIELD_NAME_ID FROM ts_field_name ";

    /**
     * Adds a --DERBY-PROPERTIES line comment naming index IDX_TS_FIELD_NAME_2; the trailing \r
     * ends that comment line.
     */
    private final static String s_SQLCloudscape = "SELECT TS_FIELD_NAME,TS_FIELD_NAME_ID FROM ts_field_name " +
		" --DERBY-PROPERTIES index=IDX_TS_FIELD_NAME_2 \r ";

	private final static String s_MySQL = "SELECT TS_FIELD_NAME,TS_FIELD_NAME_ID FROM ts_field_name ";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_field_name," +
            "ts_field_name_id from @tab(ts_field_name)@derbyindex(IDX_TS_FIELD_NAME_2)");

	//////////////////////////////////////////
	// statement implementation

	@Override
	public String getSqlString() {
        // Checked in this order: SQL Server, then MySQL, then Cloudscape; any other database, DB2
        // included, falls through to s_SQLDB2.
        if (isSQLServer()) {
			return s_SQLServer;
        } else if(isMySQL()){
			return s_MySQL;
        } else if (isCloudscape()) {
            return s_SQLCloudscape;
        }
        return s_SQLDB2;
    }

	/**
	 * Per-instance cursor for nextRow, created on its first call.
	 */
	private Iterator<ResultRow> s_it = null;
	public static final class ResultRow implements Cloneable
	{
		//////////////////////////////////////////////////////
		// MEMBERS
		public String tsFieldName;
		public long tsFieldNameId;

		public final String toString() {
			return "tsFieldName=" + tsFieldName + "\n" +
			"tsFieldNameId=" + tsFieldNameId;
		}

		public final ResultRow copy() {
			try {
				// ResultRow is final and Cloneable, so clone cannot throw and gives a
				// field-by-field copy.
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

		// Here the name is column 1 and the id column 2, the reverse of the duplicate lookup
		// query, so the indexes must follow this file's SELECT list.
		rrow.tsFieldName = rs.getString(1);

		// An SQL NULL id would read as 0 through getLong.
		rrow.tsFieldNameId = rs.getLong(2);

	return rrow;
	}

	//////////////////////////////////////////////////////
	// STATIC METHODS

	public static ResultRow getOneRow() throws PersistenceException
	{
		final SelectAllFieldNameMappings q = new SelectAllFieldNameMappings();
		q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                false);
		// The query has no WHERE or ORDER BY, so the single row returned is whichever mapping the
		// database yields first.
		return q.nextRow();

	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllFieldNameMappings q = new SelectAllFieldNameMappings();
        try {
            q.executeStatement(
                    Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                    false);
        } finally {
            // The reset sits in finally so the thread's default executer is restored even if
            // execution fails.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
	}

	public static ResultRow[] getArray() throws PersistenceException

	{
		final List<ResultRow> v = getArrayList();
		// The array is sized to the list; an empty table gives a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList()
			throws PersistenceException

	{
        final SelectAllFieldNameMappings q = new SelectAllFieldNameMappings();
        q.executeStatement(
                Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                false);
        return q.getResults();
	}

	public void execute() throws PersistenceException
	{

		// Runs the query with no parameters, since setParameters binds nothing for this table-wide
		// read.
		executeStatement(
            Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
            false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException

	{
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        final SelectAllFieldNameMappings q = new SelectAllFieldNameMappings();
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
	// PARAMETERS
	protected void setParameters(final PreparedStatement statement)
			throws SQLException
	{

	}

	public SelectAllFieldNameMappings ()
	{
	}

	////////////////////////////////////////////////////
	// MAIN iterator method
	public SelectAllFieldNameMappings.ResultRow nextRow()
	{
		// Lazily built from getResults, so successive calls walk every mapping once and then
		// return null.
		if(s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}


}
