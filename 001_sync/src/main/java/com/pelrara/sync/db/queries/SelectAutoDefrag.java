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
SelectAutoDefrag is a single retrieval of one (or many) rows
from the "dbmaintenance" table.
*/
public final class SelectAutoDefrag
	extends AbstractListSelectStatement<SelectAutoDefrag.ResultRow>
{
	/**
	 * No WHERE clause, so every row of dbmaintenance is returned; callers using getOneRow get
	 * whichever row the database yields first.
	 */
	private static final String s_SQL = "SELECT AUTODEFRAG FROM dbmaintenance ";
	private static final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("SELECT AUTODEFRAG FROM @tab(DBMAINTENANCE)");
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
		public String AutoDefrag;

		public String toString()
		{
			return "AutoDefrag="+AutoDefrag;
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
		// The column is read as a String, so a NULL AUTODEFRAG arrives here as null and callers
		// must handle it.
		rrow.AutoDefrag = rs.getString(i++);

		return rrow;
	}
	/**
	 * Iterator for nextRow(), made on first call and kept, so repeated calls step through the rows
	 * rather than restarting.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRow()
		throws PersistenceException
	{
		SelectAutoDefrag q =
		    new SelectAutoDefrag();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		// Returns null when dbmaintenance holds no rows.
		return q.nextRow();
	}

	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRowEnterpriseMigration()
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAutoDefrag q =
		    new SelectAutoDefrag();
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	/**
	This is a convenience method that will return the query results
	as an Array.
	@return An array of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow[] getArray()
		throws PersistenceException
	{
	List<ResultRow> v = getArrayList();
	ResultRow[] arr = new ResultRow[v.size()];
		return v.toArray (arr);
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayList()
		throws PersistenceException
	{
		SelectAutoDefrag q =
		    new SelectAutoDefrag();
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
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration()
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAutoDefrag q =
		    new SelectAutoDefrag();
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
		    StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public SelectAutoDefrag()
	{
	}

	/**
	 * The query has no placeholders, so nothing is bound.
	 */
	protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
	}

	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
