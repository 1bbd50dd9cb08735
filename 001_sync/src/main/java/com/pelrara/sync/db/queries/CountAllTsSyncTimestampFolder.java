/*
 * Counts all rows of ts_sync_timestamp_folder with one COUNT(*) statement that takes no
 * parameters, and returns the total as a ResultRow with an int count. The static helpers differ
 * only in the shape of the result (first row, list or array) and in whether execution runs under a
 * migration executor. When they use one, it is set as the thread default and reset in a finally
 * block. Each helper uses its own query instance, so helper calls never share the nextRow cursor.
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

public final class CountAllTsSyncTimestampFolder
	extends AbstractListSelectStatement<CountAllTsSyncTimestampFolder.ResultRow>
{
    private static final String s_SQL = "SELECT COUNT(*)FROM ts_sync_timestamp_folder ";
    
    /**
     * Computed once when the class loads, from the templated version of the same count query.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TS_SYNC_TIMESTAMP_FOLDER)");
    
    public String getSqlString()
    { 
    	return s_SQL;
    }
	
	public static final class ResultRow
		implements Cloneable
	{
			public int count;

		public String toString()
		{
			return "count="+this.count+"";
		}

		/*
		 * Returns a shallow copy, or null if cloning is not supported.
		 */
		public ResultRow copy()
		{
			try
			{
				return (ResultRow)this.clone();
			}
			catch (CloneNotSupportedException e)
			{
				return null;
			}
		}
	}

		private Iterator<ResultRow> s_it=null; 
    protected ResultRow buildResultRowObject(ResultSet rs)
    	throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if(null == rs)
        	return null; 

        // Column 1 is the only column the COUNT(*) query returns.
        rrow.count = rs.getInt(1);
        return rrow;
    }
    
	public static ResultRow getOneRow()
	throws PersistenceException
	{
		CountAllTsSyncTimestampFolder q = new CountAllTsSyncTimestampFolder();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		// The order matters: install the executor, build and execute the query, then reset in
		// finally, so only this query's execution runs under the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllTsSyncTimestampFolder q = new CountAllTsSyncTimestampFolder();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);			
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray()
	throws PersistenceException
    {
		List<ResultRow> v = getArrayList();
		
        return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList()
	throws PersistenceException
	{
		CountAllTsSyncTimestampFolder q = new CountAllTsSyncTimestampFolder();
		  // The auto-commit choice comes from configuration. The second argument is false here, as
		  // in the other count-all queries except users.
		  q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();		
	}
	
	public void execute()
	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllTsSyncTimestampFolder q = new CountAllTsSyncTimestampFolder();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);			
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
        return q.getResults();		
	}
	
	
	/**
	 * Empty because the statement has no ? markers.
	 */
	protected void setParameters(PreparedStatement statement)
		throws SQLException
	{
		
	}
	
	/**
	 * Returns results one at a time. Once they are exhausted it keeps returning null, since the
	 * iterator is never recreated.
	 */
	public ResultRow nextRow()
	{
		if( s_it==null ) s_it = this.getResults().iterator();
		if( !s_it.hasNext() ) return null;
		return s_it.next();
	}
}
