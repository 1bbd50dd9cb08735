/*
 * Counts the device rows of one organisation whose username and device type match case-insensitive
 * LIKE patterns and whose deletion state is not the given one. Static helpers create an instance,
 * execute it with the configured auto-commit flag and return the count row directly, as a list or
 * as an array. Alternatively a caller constructs one, calls execute and then reads via nextRow or
 * getResults. getSqlString returns the text for the current dialect, setParameters binds the
 * stored values in placeholder order, and buildResultRowObject maps each row to a ResultRow. The
 * migration helpers hold a special thread-default executor in place only around execution.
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
 * Return the number of devices of a given device type for a given user.
 * SelectDeviceDTCount returns a ResultRow with the value of the COUNT(*) function for a given user.
 */
public final class SelectDeviceDTCount extends AbstractListSelectStatement<SelectDeviceDTCount.ResultRow>
{
	/**
	 * Upper-casing the column and the bound value makes the match case-insensitive. A type pattern
	 * 'tab%' counts 'TABLET' and 'Tab'; a null pattern matches nothing, so the count is 0. The
	 * strings differ only in the dialect's read hint.
	 */
	private static final String s_SQLDB2 = "" +
		"SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_TYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
	private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_TYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_TYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
        private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_TYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	/**
	 * Computed once when the class loads, by SqlCalendarUtils, from a templated version of this
	 * query.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_TYPE)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

	@Override
	public String getSqlString() 
	{
	    // The dialect checks run in order SQL Server, MySQL, Cloudscape. s_SQLDB2 serves every
	    // remaining connection.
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
	     	// Object.clone succeeds here since ResultRow is Cloneable, giving a copy with the same
	     	// count. The null return exists for the checked exception.
	     	return (ResultRow)clone();
	      }
	      catch( CloneNotSupportedException ex )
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
	    // Reads the single COUNT(*) column as a long. A fresh object per call means each collected
	    // row is independent of the others.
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
		String device_type,
		int deletion_state, long orgID) throws PersistenceException
	{
		SelectDeviceDTCount q = new SelectDeviceDTCount( username, device_type, deletion_state, orgID );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
			true );
		// The aggregate returns one row in every case, so the caller gets a non-null row whose
		// count may be 0.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		String username,
		String device_type,
		int deletion_state, long orgID) throws PersistenceException
	{
		// Setting the executor before the query is built and run, and resetting it in finally,
		// confines it to this one call even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDTCount q = new SelectDeviceDTCount( username, device_type, deletion_state, orgID );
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
		String device_type,
		int deletion_state, long orgID) throws PersistenceException
	{
		List<ResultRow> v = getArrayList( username, device_type, deletion_state, orgID );
        // For this query the resulting array has length 1.
        return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes the query and return the result in a List.
	 * 
	 * @return  the list of result rows.
	 */
	public static List<ResultRow> getArrayList(
		String username,
		String device_type,
		int deletion_state, long orgID) throws PersistenceException
	{
		 SelectDeviceDTCount q = new SelectDeviceDTCount( username, device_type, deletion_state, orgID );
		 q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
								true);
		return q.getResults();
	}
	 /**
	  * Executes the query.
	  */
	 public void execute() throws PersistenceException
	 {
	 	// Executes with the configured auto-commit flag, as the static helpers do. Results are
	 	// read afterwards through nextRow or getResults.
	 	executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
		true);
	 }

	public static List<ResultRow> getArrayListEnterpriseMigration(
		String username,
		String device_type,
		int deletion_state, long orgID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDTCount q = new SelectDeviceDTCount( username, device_type, deletion_state, orgID );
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
	 * Values are fixed at construction. Querying another user, type, state or organisation needs a
	 * new instance.
	 */
	private final String m_device_type;
	private final int m_deletion_state;
	private final long m_orgID;
	public SelectDeviceDTCount( String username,
										  String device_type,
										  int deletion_state, long orgID)
	{
		m_username = username;
		m_device_type = device_type;
		m_deletion_state = deletion_state;
		m_orgID = orgID;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The four indexes match the placeholder order used in every dialect string: username
		// pattern, type pattern, excluded deletion state, organisation id.
		statement.setString(1, m_username);
		statement.setString(2, m_device_type);
		statement.setInt(3, m_deletion_state);
		statement.setLong(4, m_orgID);
	}
	
	// ===== Iterator Code =========================================================
	
    private Iterator<ResultRow> s_it = null;
    
	public ResultRow nextRow()
	{
		// On the first call an iterator over getResults is created and stored. Each call then
		// yields the next row, and null when no rows remain.
		if ( s_it == null )
			s_it = getResults().iterator();
		if ( !s_it.hasNext() )
			return null;
		return s_it.next();
	}
}
