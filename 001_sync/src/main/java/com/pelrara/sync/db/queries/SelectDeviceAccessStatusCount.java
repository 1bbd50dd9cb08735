/*
 * Counts device rows of one organisation that meet three conditions: the USERNAME matches a
 * pattern case-insensitively, ACCESS_STATUS equals a given value, and DELETION_STATE differs from
 * the value passed. The four arguments are held in final fields and bound in setParameters. While
 * the inherited executeStatement runs, buildResultRowObject maps the single COUNT(*) column to
 * ResultRow.count. Static helpers return that row, an array or a list. EnterpriseMigration
 * variants swap in a thread default statement executor while the statement executes.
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

public final class SelectDeviceAccessStatusCount extends AbstractListSelectStatement<SelectDeviceAccessStatusCount.ResultRow> {

	/**
	 * WITH UR asks DB2 for uncommitted read, so the count may include changes other transactions
	 * have not yet committed.
	 */
	private static final String s_SQLDB2 = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND ACCESS_STATUS=? AND DELETION_STATE!=? AND ORGID=? WITH UR ";
	/**
	 * NOLOCK is SQL Server's comparable dirty-read hint; the MySQL text carries no isolation hint.
	 */
	private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND ACCESS_STATUS=? AND DELETION_STATE!=? AND ORGID=? "; 
	private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND ACCESS_STATUS=? AND DELETION_STATE!=? AND ORGID=? WITH UR "; 
	private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND ACCESS_STATUS=? AND DELETION_STATE!=? AND ORGID=? "; 

	@Override
	public String getSqlString()
	{
		// Tested in order SQL Server, MySQL, Cloudscape; any other database uses the DB2 text.
		if (isSQLServer())
		    return s_SQLServer;
		else if(isMySQL())
			return s_MySQL;
		else
			return isCloudscape()?s_SQLCloudscape:s_SQLDB2;
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND ACCESS_STATUS=? AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

	public static final class ResultRow implements Cloneable {
		public long count;

		@Override
		public String toString()
		{
			return "count="+count;
		}

		/**
		 * The single long is copied by value; the catch is unreachable because the class is
		 * Cloneable.
		 */
		public ResultRow copy()
		{
			try {
				return (ResultRow) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException
	{
		ResultRow rrow = new ResultRow();

		if (null == rs) return null;

		// COUNT(*) yields exactly one row per execution, holding 0 when no device matches.
		rrow.count = rs.getLong(1);

		return rrow;
	} 


	private Iterator<ResultRow> s_it = null;

	public static ResultRow getOneRow( String username, int access_status, int deletion_state, long orgID ) throws PersistenceException
	{
		SelectDeviceAccessStatusCount q = new SelectDeviceAccessStatusCount( username,access_status,deletion_state,orgID );
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Because COUNT(*) always produces one row, this returns that row rather than null after a
		// successful execution.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration( String username, int access_status, int deletion_state, long orgID ) throws PersistenceException
	{
		// Installed before the query runs and reset in finally, so an exception does not leave the
		// migration executor on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceAccessStatusCount q = new SelectDeviceAccessStatusCount( username,access_status,deletion_state,orgID );
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray( String username,int access_status,int deletion_state,long orgID ) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(username,access_status,deletion_state,orgID);

		// A one-element array holding the count.
		return v.toArray(new ResultRow[v.size()]);
	}

	public static List<ResultRow> getArrayList( String username,int access_status,int deletion_state,long orgID ) throws PersistenceException
	{
		SelectDeviceAccessStatusCount q = new SelectDeviceAccessStatusCount( username,access_status,deletion_state,orgID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
	/**
	 * Lets a directly constructed instance run before its row is read through nextRow or
	 * getResults.
	 */
	public void execute() throws PersistenceException 
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration( String username,int access_status,int deletion_state,long orgID ) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectDeviceAccessStatusCount q = new SelectDeviceAccessStatusCount( username,access_status,deletion_state,orgID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	private final String m_username;
	private final int m_access_status;
	private final int m_deletion_state;
	private final long m_orgID;

	public SelectDeviceAccessStatusCount(String username,int access_status,int deletion_state,long orgID)
	{
		m_username = username;
		m_access_status = access_status;
		m_deletion_state = deletion_state;
		m_orgID = orgID;
	}   

	@Override
	protected void setParameters( PreparedStatement statement ) throws SQLException 
	{
		// The username is a LIKE pattern with both sides upper-cased, so "jo%" matches both "JOHN"
		// and "joan"; any % or _ in the argument acts as a wildcard.
		statement.setString(1,m_username);
		statement.setInt(2,m_access_status);
		// Rows whose DELETION_STATE equals this value are excluded; passing 1, for example, counts
		// devices in any other state.
		statement.setInt(3,m_deletion_state);
		statement.setLong(4,m_orgID);
	}

	public ResultRow nextRow()
	{
		// Lazily builds the iterator on first call; the first call returns the count row, and
		// every later call returns null.
		if( s_it == null ) s_it = getResults().iterator();
		if( ! s_it.hasNext() )
			return null;
		else
			return s_it.next();
	}

}
