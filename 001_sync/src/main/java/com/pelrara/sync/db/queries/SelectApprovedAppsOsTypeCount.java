package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

/**
SelectApprovedAppsOsTypeCount is a single retrieval of one (or many) rows
from the "approvedapps" table.
*/
public final class SelectApprovedAppsOsTypeCount
	extends AbstractListSelectStatement<SelectApprovedAppsOsTypeCount.ResultRow>
{
	/**
	 * The count is matched with LIKE after upper-casing both sides, so osType may carry SQL
	 * wildcards such as "%" and matching ignores case; ORGID is compared exactly.
	 */
	private static final String s_SQL = "SELECT COUNT(*)FROM approvedapps WHERE UPPER(OSTYPE)LIKE UPPER(?)AND ORGID=?";
	private static final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("SELECT COUNT(*)FROM @tab(APPROVEDAPPS)WHERE UPPER(OSTYPE)LIKE UPPER(?)AND ORGID=?");
	public String getSqlString()
	{
	return s_SQL;
	}

	/**
	The row data returned by the execution of this query.
	*/
	public static final class ResultRow
		implements Cloneable
	{
		public long count;

		public String toString()
		{
			return "count="+count;
		}

		public ResultRow copy()
		{
			try { return (ResultRow)clone(); }
			catch (CloneNotSupportedException c) { return null; }
		}
	}

	protected ResultRow buildResultRowObject(ResultSet rs)
		throws java.sql.SQLException
	{
		ResultRow rrow = new ResultRow();
		if (null == rs) return null;
		int i=1;
		// COUNT(*) always yields exactly one row, so getLong reads that value; an organisation
		// with no matching apps gives 0, not an empty result.
		rrow.count = rs.getLong(i++);

		return rrow;
	}
	/**
	 * Per-instance cursor for nextRow(); it is created on first use and never reset, so each row
	 * is handed out once per instance.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param osType the parameter to set in the statement.
	@param orgID the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRow(String osType, long orgID)
		throws PersistenceException
	{
		SelectApprovedAppsOsTypeCount q =
		    new SelectApprovedAppsOsTypeCount(osType, orgID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
	}

	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param osType the parameter to set in the statement.
	@param orgID the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRowEnterpriseMigration(String osType, long orgID)
		throws PersistenceException
	{
		// The migration executor is installed on the current thread before the query is built and
		// run, and is removed in the finally block even if execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectApprovedAppsOsTypeCount q =
		    new SelectApprovedAppsOsTypeCount(osType, orgID);
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// The results were read during executeStatement, so nextRow() still works after the thread
		// default has been reset.
		return q.nextRow();
	}

	/**
	This is a convenience method that will return the query results
	as an Array.
	@param osType the parameter to set in the statement.
	@param orgID the parameter to set in the statement.
	@return An array of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow[] getArray(String osType, long orgID)
		throws PersistenceException
	{
	List<ResultRow> v = getArrayList(osType, orgID);
	ResultRow[] arr = new ResultRow[v.size()];
		// Passing an array of exactly v.size() lets toArray fill and return that same array; with
		// zero rows the result is an empty array, not null.
		return v.toArray (arr);
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param osType the parameter to set in the statement.
	@param orgID the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayList(String osType, long orgID)
		throws PersistenceException
	{
		SelectApprovedAppsOsTypeCount q =
		    new SelectApprovedAppsOsTypeCount(osType, orgID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.getResults();
	}

	/**
	Run the executeStatement method; the results are then available
	through getResults() or nextRow().
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public void execute()
		throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
	  
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param osType the parameter to set in the statement.
	@param orgID the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration(String osType, long orgID)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectApprovedAppsOsTypeCount q =
		    new SelectApprovedAppsOsTypeCount(osType, orgID);
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	/**
	Constructor taking the statement parameters.
	*/
	public SelectApprovedAppsOsTypeCount(String osType, long orgID)
	{
		m_osType = osType;
		m_orgID = orgID;
	}

	private final String m_osType;
	private final long m_orgID;

	protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		int i = 1;
		// Bind order must follow the placeholders in s_SQL: osType first, then orgID.
		statement.setString(i++, m_osType);
		statement.setLong(i++, m_orgID);
	}

	public ResultRow nextRow()
	{
		// Lazily takes an iterator over getResults(); calling nextRow() before execute() or
		// executeStatement() depends on what getResults() holds at that point.
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
