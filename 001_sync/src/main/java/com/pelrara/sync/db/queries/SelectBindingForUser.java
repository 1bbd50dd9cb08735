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
SelectBindingForUser is a single retrieval of one (or many) rows
from the "bind" table.
*/
public final class SelectBindingForUser
	extends AbstractListSelectStatement<SelectBindingForUser.ResultRow>
{
	/**
	 * DEVICE_ID is fixed at 1 in the text, so only that device's binding for the account is
	 * selected; the single placeholder is ACCOUNT_ID.
	 */
	private static final String s_SQL = "SELECT SERVER_ID,LOCKED,LOCK_TYPE,SERVER_VERSION FROM bind WHERE ACCOUNT_ID=? AND DEVICE_ID=1";
	/**
	 * tableName feeds the calendar lookup used when reading the LOCKED timestamp below, so it must
	 * keep naming the bind table.
	 */
	private static final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("select server_id,locked,lock_type,server_version from @tab(BIND)where ACCOUNT_ID=? AND DEVICE_ID=1");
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
		public long serverId;
		public java.sql.Timestamp locked;
		public int lockType;
		public long version;

		public String toString()
		{
			return "serverId="+serverId+"\n"
			+ "locked="+locked+"\n"
			+ "lockType="+lockType+"\n"
			+ "version="+version;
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
		rrow.serverId = rs.getLong(i++);
		// The timestamp is read with the calendar chosen for this table, so LOCKED is interpreted
		// in that table's time zone instead of the JVM default; a NULL column gives null.
		rrow.locked = rs.getTimestamp(i++, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		// getInt and getLong return 0 for SQL NULL, so a missing lock type or version cannot be
		// told apart from a stored 0.
		rrow.lockType = rs.getInt(i++);
		rrow.version = rs.getLong(i++);

		return rrow;
	}
	private Iterator<ResultRow> s_it = null;
	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param accountid the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRow(long accountid)
		throws PersistenceException
	{
		SelectBindingForUser q =
		    new SelectBindingForUser(accountid);
		// Unlike the approvedapps queries, this passes false as the second executeStatement flag;
		// keep it consistent across every entry point of this class.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}

	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param accountid the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRowEnterpriseMigration(long accountid)
		throws PersistenceException
	{
		// Installed per thread just for this call and removed in the finally block, whether or not
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectBindingForUser q =
		    new SelectBindingForUser(accountid);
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
	@param accountid the parameter to set in the statement.
	@return An array of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow[] getArray(long accountid)
		throws PersistenceException
	{
	List<ResultRow> v = getArrayList(accountid);
	ResultRow[] arr = new ResultRow[v.size()];
		return v.toArray (arr);
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param accountid the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayList(long accountid)
		throws PersistenceException
	{
		SelectBindingForUser q =
		    new SelectBindingForUser(accountid);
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
	@param accountid the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration(long accountid)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectBindingForUser q =
		    new SelectBindingForUser(accountid);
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
	public SelectBindingForUser(long accountid)
	{
		m_accountid = accountid;
	}

	private final long m_accountid;

	protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		int i = 1;
		// Only ACCOUNT_ID is bound; the device id is part of the SQL text.
		statement.setLong(i++, m_accountid);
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
