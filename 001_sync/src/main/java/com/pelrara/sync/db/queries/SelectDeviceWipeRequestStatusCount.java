/*
 * Counts the device rows of one organization whose username and wipe request status match
 * case-insensitive LIKE patterns and whose deletion state differs from a given value. The
 * constructor captures the four filters. getSqlString picks the query text for the connected
 * database, setParameters binds the filters to its placeholders in order, and buildResultRowObject
 * turns the single COUNT(*) column into a ResultRow. The static helpers build an instance, run it
 * with the configured auto-commit flag and return the first row, a list or an array. The migration
 * variants install a different statement executer on the current thread for the length of the run.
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

public final class SelectDeviceWipeRequestStatusCount extends AbstractListSelectStatement<SelectDeviceWipeRequestStatusCount.ResultRow>
{

	/**
	 * COUNT(*) without GROUP BY always yields exactly one row, so each run produces one ResultRow,
	 * with count 0 when nothing matches.
	 */
	public final static class ResultRow implements Cloneable
	{
		public String toString()
		{
			return "count="+count;
		} /* toString */
		/**
		 * Returns a shallow field copy; because the class implements Cloneable, Object.clone does
		 * not throw here and the null branch is not taken.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow) this.clone();
			}
			catch(CloneNotSupportedException ce)
			{
				return null;
			}
		} /* copy */

		public long count;
	}

	/**
	 * Maps column 1 to a long; a null ResultSet yields null instead of a row.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if( null==rs ) return null;
		int currentColumn = 1;
		rrow.count = rs.getLong(currentColumn++);
		return rrow;
	} /* buildResultRowObject */

	/**
	 * Created lazily by nextRow and kept per instance, so successive nextRow calls walk the same
	 * result list.
	 */
	private Iterator<ResultRow> s_it = null;   // For use with nextRow only

	// Static fetching routines

	public static ResultRow getOneRow(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
	{
		SelectDeviceWipeRequestStatusCount q = new SelectDeviceWipeRequestStatusCount(username, wipe, state, orgId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// The count query returns one row, so this first nextRow call returns it; for example,
		// three matching devices give count=3.
		return (ResultRow) q.nextRow();
    } /* getOneRow */

    public static ResultRow getOneRowEnterpriseMigration(java.lang.String username, java.lang.String wipe, int state,  long orgId) throws PersistenceException
    {
        // Routes this thread's statements through the migration executer; the finally block resets
        // it, so a failing query does not leave later statements on this thread using it.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	SelectDeviceWipeRequestStatusCount q = new SelectDeviceWipeRequestStatusCount(username, wipe, state, orgId);
    	try
    	{
    		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    	}
    	finally
    	{
            StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        // The rows were collected during executeStatement, so reading them after the reset does
        // not go back to the executer.
        return (ResultRow) q.nextRow();
    } /* getOneRowEnterpriseMigration */

	public static ResultRow[] getArray(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(username, wipe, state, orgId);
		// For this query the array always holds the single count row.
		return (ResultRow[]) v.toArray(new ResultRow[v.size()]);
    } /* getArray */

	public static List<ResultRow> getArrayList(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
	{
		SelectDeviceWipeRequestStatusCount q = new SelectDeviceWipeRequestStatusCount(username, wipe, state, orgId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
    } /* getArrayList */

    /**
     * Lets a caller that built the instance itself run it with the same auto-commit setting as the
     * static helpers, then read rows through nextRow or getResults.
     */
    public void execute() throws PersistenceException
    {
        this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(java.lang.String username, java.lang.String wipe, int state, long orgId) throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	SelectDeviceWipeRequestStatusCount q = new SelectDeviceWipeRequestStatusCount(username, wipe, state, orgId);
    	try
    	{
    		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    	}
    	finally
    	{
            StatementExecuter.resetThreadDefaultStatementExecuter();
    	}
        return q.getResults();
    } /* getArrayListEnterpriseMigration */


	private final java.lang.String m_username;
	private final java.lang.String m_wipe_request_status;
	private final int m_deletion_state;
    private final long m_orgID;

	public SelectDeviceWipeRequestStatusCount(java.lang.String username, java.lang.String wipe, int state, long orgId)
	{
		this.m_username = username;
		this.m_wipe_request_status = wipe;
		this.m_deletion_state = state;
        this.m_orgID=orgId;
	} /* constructor */

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The binding order must follow the placeholders in every dialect string: username
		// pattern, wipe status pattern, excluded deletion state, organization id.
		int currentColumn = 1;
		statement.setString(currentColumn++, this.m_username);
		statement.setString(currentColumn++, this.m_wipe_request_status);
		statement.setInt   (currentColumn++, this.m_deletion_state);
        statement.setLong  (currentColumn++, this.m_orgID);
    } /* setParameters */

	/**
	 * Returns the next collected row, or null once the list is used up or if it was empty.
	 */
	public ResultRow nextRow()
	{
		if(null==s_it )
		{
			s_it=this.getResults().iterator();
		}
		if(!s_it.hasNext()) return null;
		return (ResultRow) s_it.next();
	} /* nextRow */

	/**
	 * Any database that is not SQL Server, MySQL or Cloudscape gets the DB2 text.
	 */
	public String getSqlString()
	{
		if (this.isSQLServer())
		{
			return s_SQLServer;
		}
		else if (this.isMySQL())
		{
			return s_MySQL;
		}
		else if (this.isCloudscape())
		{
			return s_SQLCloudscape;
		}
		else
		{
			return s_SQLDB2;
		}
	}

	/**
	 * UPPER on both sides makes LIKE case-insensitive, so the pattern "ab%" matches username
	 * "ABC". A null pattern makes the comparison unknown, so no row is counted. WITH UR (DB2
	 * uncommitted read) and SQL Server's NOLOCK let the count include uncommitted changes.
	 */
	private static final String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPE_REQUEST_STATUS)LIKE UPPER(?)"+
			"AND DELETION_STATE!=? AND ORGID=? WITH UR ";

	// SQL Server
	private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPE_REQUEST_STATUS)LIKE UPPER(?)"+
			"AND DELETION_STATE!=? AND ORGID=? ";

	// CLOUDSCAPE
	private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPE_REQUEST_STATUS)LIKE UPPER(?)"+
			"AND DELETION_STATE!=? AND ORGID=? WITH UR ";

	// mySQL DB
	private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPE_REQUEST_STATUS)LIKE UPPER(?)"+
										"AND DELETION_STATE!=? AND ORGID=? ";

	/**
	 * Runs once at class load; the marked-up template repeats the dialect queries clause by
	 * clause, so a change to their WHERE clause has to be made here as well.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(WIPE_REQUEST_STATUS)LIKE UPPER(?)" +
			"AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)" );

} /* class SelectDeviceWipeRequestStatusCount */
