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
SelectApprovedAppsWithAppidAndOSType is a single retrieval of one (or many) rows
from the "approvedapps" table.
*/
public final class SelectApprovedAppsWithAppidAndOSType
	extends AbstractListSelectStatement<SelectApprovedAppsWithAppidAndOSType.ResultRow>
{
	/**
	 * Every one of appId, osType and orgId must match exactly; OSTYPE here is compared with "=",
	 * so unlike the count query it is case-sensitive and treats "%" literally.
	 */
	private static final String s_SQL = "SELECT APPID,OSTYPE,APPSTATE,NAME,SIGNATURE,VERSION,VERSIONSTATE FROM approvedapps WHERE APPID=? AND OSTYPE=? AND ORGID=?";
	private static final String tableName =
	SqlCalendarUtils.getTableNameFromSQL("SELECT appId,osType,appState,name,signature,version,versionState FROM @tab(APPROVEDAPPS)where appid=? AND osType=? AND orgId=?");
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
		public String appId;
		public String osType;
		public String appState;
		public String name;
		public String signature;
		public String version;
		public String versionState;

		public String toString()
		{
			return "appId="+appId+"\n"
			+ "osType="+osType+"\n"
			+ "appState="+appState+"\n"
			+ "name="+name+"\n"
			+ "signature="+signature+"\n"
			+ "version="+version+"\n"
			+ "versionState="+versionState;
		}

		/**
		 * clone() is shallow, but every field is a String, so the copy shares no mutable state
		 * with the original.
		 */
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
		// Columns are read by position, so this order must match the SELECT list in s_SQL: APPID,
		// OSTYPE, APPSTATE, NAME, SIGNATURE, VERSION, VERSIONSTATE.
		rrow.appId = rs.getString(i++);
		rrow.osType = rs.getString(i++);
		rrow.appState = rs.getString(i++);
		rrow.name = rs.getString(i++);
		rrow.signature = rs.getString(i++);
		rrow.version = rs.getString(i++);
		rrow.versionState = rs.getString(i++);

		return rrow;
	}
	/**
	 * One-shot cursor for nextRow(); once exhausted, every later call returns null for this
	 * instance.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param in_appId the parameter to set in the statement.
	@param in_osType the parameter to set in the statement.
	@param in_orgId the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRow(String in_appId, String in_osType, long in_orgId)
		throws PersistenceException
	{
		SelectApprovedAppsWithAppidAndOSType q =
		    new SelectApprovedAppsWithAppidAndOSType(in_appId, in_osType, in_orgId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		// If several rows share the same appId, osType and orgId, only the first is returned and
		// the rest are ignored.
		return q.nextRow();
	}

	/**
	This is a convenience method that will get just one row from the
	query results.  If there are no rows to return then null is
	returned.  If there is more than one row to return then the first
	is returned.
	@param in_appId the parameter to set in the statement.
	@param in_osType the parameter to set in the statement.
	@param in_orgId the parameter to set in the statement.
	@return A single ResultRow object.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow getOneRowEnterpriseMigration(String in_appId, String in_osType, long in_orgId)
		throws PersistenceException
	{
		// The migration executor lives in a per-thread default, so the finally reset below is what
		// stops later queries on this thread from using it too.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectApprovedAppsWithAppidAndOSType q =
		    new SelectApprovedAppsWithAppidAndOSType(in_appId, in_osType, in_orgId);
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
	@param in_appId the parameter to set in the statement.
	@param in_osType the parameter to set in the statement.
	@param in_orgId the parameter to set in the statement.
	@return An array of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static ResultRow[] getArray(String in_appId, String in_osType, long in_orgId)
		throws PersistenceException
	{
	List<ResultRow> v = getArrayList(in_appId, in_osType, in_orgId);
	ResultRow[] arr = new ResultRow[v.size()];
		return v.toArray (arr);
	}

	/**
	This is a convenience method that will return the query results
	as a java.util list of the object type.
	You can bypass the management of the nextRow() method if you
	use the java.util.List to iterate through the output.
	@param in_appId the parameter to set in the statement.
	@param in_osType the parameter to set in the statement.
	@param in_orgId the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayList(String in_appId, String in_osType, long in_orgId)
		throws PersistenceException
	{
		SelectApprovedAppsWithAppidAndOSType q =
		    new SelectApprovedAppsWithAppidAndOSType(in_appId, in_osType, in_orgId);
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
	@param in_appId the parameter to set in the statement.
	@param in_osType the parameter to set in the statement.
	@param in_orgId the parameter to set in the statement.
	@return A List of ResultRow objects.
	@exception PersistenceException Thrown if the underlying JDBC layer
	has an error or the program has an unrecoverable error condition.
	*/
	public static List<ResultRow> getArrayListEnterpriseMigration(String in_appId, String in_osType, long in_orgId)
		throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectApprovedAppsWithAppidAndOSType q =
		    new SelectApprovedAppsWithAppidAndOSType(in_appId, in_osType, in_orgId);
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
	public SelectApprovedAppsWithAppidAndOSType(String in_appId, String in_osType, long in_orgId)
	{
		m_in_appId = in_appId;
		m_in_osType = in_osType;
		m_in_orgId = in_orgId;
	}

	private final String m_in_appId;
	private final String m_in_osType;
	private final long m_in_orgId;

	protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		int i = 1;
		// Bind order follows the placeholders: appId, osType, then orgId; swapping the two string
		// parameters would still compile but match the wrong rows.
		statement.setString(i++, m_in_appId);
		statement.setString(i++, m_in_osType);
		statement.setLong(i++, m_in_orgId);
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
