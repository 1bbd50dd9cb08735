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
SelectBindingsOnOtherSites is a single retrieval of one (or many) rows
from the "bind" and "ts_global" tables.
*/
public final class SelectBindingsOnOtherSites
	extends AbstractListSelectStatement<SelectBindingsOnOtherSites.ResultRow>
{
	/**
	 * Returns the account of each binding whose server row in ts_global has a SITE different from
	 * the given one; bindings without a matching ts_global LID are left out by the inner join.
	 */
	private static final String s_SQL = "SELECT B.ACCOUNT_ID FROM bind  B ,ts_global  G WHERE G.SITE<>? AND B.SERVER_ID=G.LID";
	private static final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("select b.account_id from @tab(BIND;b),@tab(TS_GLOBAL;g)where g.SITE<>? AND b.server_id=g.lid");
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
		public long accountId;

		public String toString()
		{
			return "accountId="+accountId;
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
		// An account bound to several servers on other sites appears once per match, since the
		// query has no DISTINCT.
		rrow.accountId = rs.getLong(i++);

		return rrow;
	}
	/**
	 * Cursor for nextRow(); it walks the cached results once and is never rewound.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param site the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRow(int site)
		throws PersistenceException
	{
		SelectBindingsOnOtherSites q =
		    new SelectBindingsOnOtherSites(site);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		// With many accounts on other sites, this returns only whichever row comes first; the
		// query has no ORDER BY, so which one is not fixed.
		return q.nextRow();
	}

	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param site the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRowEnterpriseMigration(int site)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectBindingsOnOtherSites q =
		    new SelectBindingsOnOtherSites(site);
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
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
	@param site the parameter to set in the statement.
	@return An array of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow[] getArray(int site)
		throws PersistenceException
	{
	List<ResultRow> v = getArrayList(site);
	ResultRow[] arr = new ResultRow[v.size()];
		return v.toArray (arr);
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param site the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayList(int site)
		throws PersistenceException
	{
		SelectBindingsOnOtherSites q =
		    new SelectBindingsOnOtherSites(site);
		// The false flag matches every other entry point of this class; changing one path alone
		// would make them behave differently.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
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
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
	  
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param site the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration(int site)
		throws PersistenceException
	{
		// The thread default executor is set before execution and reset in finally, so an
		// exception cannot leave it set on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectBindingsOnOtherSites q =
		    new SelectBindingsOnOtherSites(site);
		try {
		    q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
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
	public SelectBindingsOnOtherSites(int site)
	{
		m_site = site;
	}

	private final int m_site;

	protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		int i = 1;
		// The only placeholder is the site that is excluded.
		statement.setInt(i++, m_site);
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
