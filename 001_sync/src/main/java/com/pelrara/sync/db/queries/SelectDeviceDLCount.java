/*
 * Counts the device rows in one organisation whose username and device level match
 * case-insensitive LIKE patterns and whose deletion state differs from a given value. The static
 * helpers build an instance, run it with the configured auto-commit flag and return the count row,
 * a list or an array. A caller can instead construct an instance, call execute, then read through
 * nextRow or getResults. getSqlString picks a dialect string, setParameters binds the four
 * constructor values, and buildResultRowObject wraps each result row. The migration helpers swap
 * the thread's default statement executor only while their query runs.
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
 * Return the number of devices of a given device level for a given user.
 * SelectDeviceDLCount returns a ResultRow with the value of the COUNT(*) function for a given user.
 */
public final class SelectDeviceDLCount extends AbstractListSelectStatement<SelectDeviceDLCount.ResultRow>
{
	/**
	 * UPPER on both sides of LIKE makes matching ignore case and lets callers pass % or _
	 * wildcards, so a username pattern 'ab%' also matches 'ABC1'. A null parameter makes the
	 * comparison unknown, and then no row is counted. The four strings differ only in the read
	 * hint each dialect accepts.
	 */
	private static final String s_SQLDB2 = "" +
		"SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_LEVEL)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
	private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_LEVEL)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_LEVEL)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
        private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_LEVEL)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	/**
	 * Computed once at class load by SqlCalendarUtils from a templated form of the same query.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_LEVEL)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

	@Override
	public String getSqlString() 
	{
	    // Checks run in a fixed order, isSQLServer then isMySQL then isCloudscape, and any other
	    // connection gets s_SQLDB2.
	    if(isSQLServer())
		return s_SQLServer;
	    else if(isMySQL())
                return s_MySQL;
	    else
		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}
    
	// a convenience accessor to the select result row
	public static final class ResultRow implements Cloneable
	{
		public long count;
	
	    @Override
	    public String toString()
	    {
	        return "count="+count;
	    }

	    public ResultRow copy()
	    {
	    	try
	    	{
	    		// ResultRow implements Cloneable, so Object.clone copies count field for field.
	    		// The null branch only satisfies the checked exception.
	    		return (ResultRow) clone();
	    	}
	    	catch (CloneNotSupportedException ex)
	    	{
	    		return null;
	    	}
	    }
	} // end of class ResultRow
	
	/**
	 * Force the statement to return a new ResultRow on each iteration.
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
	    ResultRow rrow = new ResultRow();
	    if( null == rs ) return null;
	    // COUNT(*) is the only selected column, so column 1 holds the number. Each call builds its
	    // own ResultRow, so every row in the results is a separate object.
	    rrow.count = rs.getLong(1);
	    return rrow;
	}
	
	/**
	 * Executes the query and returns the first result row.
	 * 
	 * @return  the first result row, or null if there is none.
	 */
	public static ResultRow getOneRow(
		String username,
		String device_level,
		int deletion_state, long orgID) throws PersistenceException
	{
		SelectDeviceDLCount q = new SelectDeviceDLCount( username, device_level, deletion_state, orgID );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
			true );
		// COUNT(*) without GROUP BY yields exactly one row, so this returns that row, holding 0
		// when nothing matches.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		String username,
		String device_level,
		int deletion_state, long orgID) throws PersistenceException
	{
		// The executor is installed before the statement is built and run. The finally block
		// resets it even if executeStatement throws, so later statements on this thread are not
		// affected.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDLCount q = new SelectDeviceDLCount( username, device_level, deletion_state, orgID );
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	/**
	 * Executes the query and returns the result in an array.
	 * 
	 * @return  the array of result rows.
	 */
	public static ResultRow[] getArray(
		String username,
		String device_level,
		int deletion_state, long orgID) throws PersistenceException
	{
		List<ResultRow> v = getArrayList( username, device_level, deletion_state, orgID );
        return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes the query and return the result in a List.
	 * 
	 * @return  the list of result rows.
	 */
	public static List<ResultRow> getArrayList(
		String username,
		String device_level,
		int deletion_state, long orgID) throws PersistenceException
	{
		 SelectDeviceDLCount q = new SelectDeviceDLCount( username, device_level, deletion_state, orgID );
		 q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
								true);
		return q.getResults();
	}
	 /**
	  * Executes the query.
	  */
	 public void execute() throws PersistenceException
	 {
	 	executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
		true);
	 }

	public static List<ResultRow> getArrayListEnterpriseMigration(
		String username,
		String device_level,
		int deletion_state, long orgID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDLCount q = new SelectDeviceDLCount( username, device_level, deletion_state, orgID );
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
				true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	// ===== Instance Code =========================================================

	private final String m_username;
	/**
	 * The constructor values are final, so to query another user, level, state or organisation,
	 * build a new instance.
	 */
	private final String m_device_level;
	private final int m_deletion_state;
	private final long m_orgID;
	public SelectDeviceDLCount( String username,
										  String device_level,
										  int deletion_state, long orgID)
	{
		m_username = username;
		m_device_level = device_level;
		m_deletion_state = deletion_state;
		m_orgID = orgID;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// Indexes follow the placeholder order shared by every dialect string: username pattern,
		// level pattern, excluded deletion state, organisation id.
		statement.setString(1, m_username);
		statement.setString(2, m_device_level);
		statement.setInt(3, m_deletion_state);
		statement.setLong(4, m_orgID);
	}
	
	// ===== Iterator Code =========================================================
	
    private Iterator<ResultRow> s_it = null;
    
	public ResultRow nextRow()
	{
		// The iterator is made from getResults on the first call and kept on the instance. Each
		// later call returns the next row, and null once the rows run out.
		if ( s_it == null )
			s_it = getResults().iterator();
		if ( !s_it.hasNext() )
			return null;
		return s_it.next();
	}

}
