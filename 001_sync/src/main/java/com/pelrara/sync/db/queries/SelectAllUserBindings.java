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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * Selects the bindings whose DEVICE_ID is the fixed value 1.
 */
public final class SelectAllUserBindings extends AbstractListSelectStatement<SelectAllUserBindings.ResultRow>
{
	private static final String s_SQL = "SELECT ACCOUNT_ID,SERVER_ID,LOCKED,LOCK_TYPE,SERVER_VERSION FROM bind WHERE DEVICE_ID=1";

	/**
	 * Used when reading LOCKED, to choose the calendar for the BIND table.
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
		"select account_id,server_id,locked,lock_type,server_version " +
		"from @tab(BIND)" +
		"where DEVICE_ID=1");

	public String getSqlString()
	{
		return s_SQL;
	}
	
    /**
     * Cursor for nextRow(); it is created on the first call and then left alone.
     */
    private Iterator<ResultRow> s_it = null;

	public final static class ResultRow implements Cloneable
	{
		/**
		 * Field order follows the SELECT columns: ACCOUNT_ID, SERVER_ID, LOCKED, LOCK_TYPE and
		 * SERVER_VERSION.
		 */
		public long accountId;
		public long serverId;
		/**
		 * Null when the LOCKED column is SQL NULL.
		 */
		public Timestamp locked;
		public int lockType;
		public long version;
		
		public String toString()
		{
			return "accountId="+accountId+"\n"+
						 "serverId="+serverId+"\n"+
						 "locked="+locked+"\n"+
						 "lockType="+lockType+"\n"+
						 "version="+version;
		}
		
		/**
		 * Shallow copy: the clone shares the same Timestamp object as the original, or the method
		 * returns null if cloning is refused.
		 */
		public ResultRow copy()
		{
			try
	        {
		        return (ResultRow) clone();
	        } catch (CloneNotSupportedException e)
	        {
	        	return null;
	        }
		}
	}
	
	/**
	 * Constructs a ResultRow created from one row of the ResultSet.
	 */
	protected ResultRow buildResultRowObject(ResultSet rs ) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if (null == rs ) {
			return null;
		}
		rrow.accountId = rs.getLong( 1 ) ;
		rrow.serverId = rs.getLong( 2 ) ;
		// The timestamp is read through the calendar tied to the BIND table, so the instant it
		// yields depends on that calendar's time zone.
		rrow.locked = rs.getTimestamp( 3, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		rrow.lockType = rs.getInt( 4 ) ;
		rrow.version = rs.getLong(5);
		return rrow;
	}
	
	/* Get One Row */
	
	/**
		* Execute this query and return the first row of its results
		* @return ResultRow, or null if there are no rows
		*/
	public static ResultRow getOneRow( ) throws PersistenceException
	{
		SelectAllUserBindings q = new SelectAllUserBindings() ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.nextRow() ;
	}
	/**
	 * Same as getOneRow, but runs with the enterprise migration statement executor
	 */
	public static ResultRow getOneRowEnterpriseMigration( ) throws PersistenceException
	{
		// The executor is set for this thread only, and the finally block resets it even when
		// execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllUserBindings q = new SelectAllUserBindings() ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow() ;
	}

	/* Getting array */
	
	/**
	 * Execute this SELECT statement against the database.
	 * @return ResultRow[] Contains all ResultRow Objects for the entire result set
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}

	/**
	 * Execute this SELECT statement against the database.
	 * @return List of ResultRow Objects for the entire result set
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectAllUserBindings q = new SelectAllUserBindings() ;
		q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		return q.getResults();
	}

	public void execute() throws PersistenceException
	{
		executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
	}
	
	/**
	 * Same as getArrayList, but runs with the enterprise migration statement executor
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectAllUserBindings q = new SelectAllUserBindings() ;
		try
		{
			q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean() , false ) ;
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	
	
	/**
	 * Creates the query; call execute() to run it.
	 */
	public SelectAllUserBindings()
	{
	}


	/**
	 * This prepared statement has no parameters
	 */
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}
	
	/**
	 * Each call returns the next row or null when none are left; getOneRow depends on the first
	 * call returning the first row.
	 */
	public ResultRow nextRow()
	{
        if (s_it == null)
        	    s_it = getResults().iterator() ;

        if (!s_it.hasNext())
            return null ;
            
        return s_it.next();
	}
}
