/*
 * Counts the device rows in one organisation whose username and device provider match
 * case-insensitive LIKE patterns, leaving out rows in a given deletion state. Each static helper
 * constructs an instance, runs it with the auto-commit flag from Configuration and returns the
 * single count row, a list or an array. Instance callers use execute followed by nextRow or
 * getResults. getSqlString chooses the dialect text and setParameters fills its four placeholders
 * from the constructor values. buildResultRowObject turns each database row into a ResultRow. The
 * migration variants put a different statement executor on the current thread only for the length
 * of one run.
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
 * Return the number of devices of a given device provider for a given user.
 * SelectDeviceDPCount returns a ResultRow with the value of the COUNT(*) function for a given user.
 */
public final class SelectDeviceDPCount extends AbstractListSelectStatement<SelectDeviceDPCount.ResultRow>
{
	/**
	 * Both sides of each LIKE are upper-cased, so 'acme%' for the provider matches 'ACME Mobile'
	 * as well as 'acme'. DELETION_STATE != ? excludes rows in the given state. The four strings
	 * differ only in where each dialect puts its read hint, if any.
	 */
	private static final String s_SQLDB2 = "" +
		"SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_PROVIDER)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
	private static final String s_SQLServer = "SELECT COUNT(*)FROM device WITH (NOLOCK) WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_PROVIDER)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	private static final String s_SQLCloudscape = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_PROVIDER)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? WITH UR ";
        private static final String s_MySQL = "SELECT COUNT(*)FROM device WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_PROVIDER)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? ";
	/**
	 * Derived once at class load by SqlCalendarUtils from a templated copy of the query.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
			"SELECT COUNT(*)FROM @tab(DEVICE)@sql(WITH)@sql((NOLOCK))WHERE UPPER(USERNAME)LIKE UPPER(?)AND UPPER(DEVICE_PROVIDER)LIKE UPPER(?)AND DELETION_STATE!=? AND ORGID=? @notsql(WITH UR)");

	@Override
	public String getSqlString() 
	{
	    // isSQLServer is tested first, then isMySQL, then isCloudscape. Anything else falls
	    // through to s_SQLDB2.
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
	        // The clone copies the one count field. Because the class is Cloneable, the catch
	        // returning null only meets the checked-exception rule.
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
	    // The count sits in column 1, the sole selected column. A new ResultRow is made for every
	    // call so the rows collected for getResults stay distinct.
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
		String device_provider,
		int deletion_state, long orgID) throws PersistenceException
	{
		SelectDeviceDPCount q = new SelectDeviceDPCount( username, device_provider, deletion_state, orgID );
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
			true );
		// An ungrouped COUNT(*) always produces one row, so this gives that row. When no device
		// matches, count is 0 rather than the result being null.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
		String username,
		String device_provider,
		int deletion_state, long orgID) throws PersistenceException
	{
		// The migration executor is set before the statement exists and is removed in the finally
		// block. Without that reset, a thrown exception would leave it on the thread.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDPCount q = new SelectDeviceDPCount( username, device_provider, deletion_state, orgID );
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
		String device_provider,
		int deletion_state, long orgID) throws PersistenceException
	{
		List<ResultRow> v = getArrayList( username, device_provider, deletion_state, orgID );
        // With a COUNT query the list, and so this array, holds a single element.
        return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes the query and return the result in a List.
	 * 
	 * @return  the list of result rows.
	 */
	public static List<ResultRow> getArrayList(
		String username,
		String device_provider,
		int deletion_state, long orgID) throws PersistenceException
	{
		 SelectDeviceDPCount q = new SelectDeviceDPCount( username, device_provider, deletion_state, orgID );
		 q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
								true);
		return q.getResults();
	}
	 /**
	  * Executes the query.
	  */
	 public void execute() throws PersistenceException
	 {
	 	// Runs with the same auto-commit setting as the static helpers. The count is then read
	 	// with nextRow or getResults.
	 	executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
		true);
	 }

	public static List<ResultRow> getArrayListEnterpriseMigration(
		String username,
		String device_provider,
		int deletion_state, long orgID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectDeviceDPCount q = new SelectDeviceDPCount( username, device_provider, deletion_state, orgID );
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
	 * Final fields fix the query values for the life of the instance.
	 */
	private final String m_device_provider;
	private final int m_deletion_state;
	private final long m_orgID;
	public SelectDeviceDPCount( String username,
										  String device_provider,
										  int deletion_state, long orgID)
	{
		m_username = username;
		m_device_provider = device_provider;
		m_deletion_state = deletion_state;
		m_orgID = orgID;
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		// The binding order must match the placeholders in every dialect string: user pattern,
		// provider pattern, deletion state to exclude, organisation id.
		statement.setString(1, m_username);
		statement.setString(2, m_device_provider);
		statement.setInt(3, m_deletion_state);
		statement.setLong(4, m_orgID);
	}
	
	// ===== Iterator Code =========================================================
	
    private Iterator<ResultRow> s_it = null;
    
	public ResultRow nextRow()
	{
		// The iterator is built lazily from getResults on the first call and held in the instance.
		// Repeated calls step through the rows and return null after the last.
		if ( s_it == null )
			s_it = getResults().iterator();
		if ( !s_it.hasNext() )
			return null;
		return s_it.next();
	}
    
}
