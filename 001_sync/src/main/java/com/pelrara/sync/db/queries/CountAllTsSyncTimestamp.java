/*
 * Counts all rows of ts_sync_timestamp with a fixed COUNT(*) query and returns the total as one
 * ResultRow with an int count. Each static helper creates its own query object, executes it with
 * the auto-commit setting from Configuration, and reads back the results. The EnterpriseMigration
 * helpers set the thread's default statement executor before execution and reset it afterwards.
 * Callers holding an instance use execute and then nextRow.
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

public final class CountAllTsSyncTimestamp
	extends AbstractListSelectStatement<CountAllTsSyncTimestamp.ResultRow>
{
    /**
     * Has no placeholders, which is why setParameters binds nothing.
     */
    private static final String s_SQL = "SELECT COUNT(*)FROM ts_sync_timestamp ";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TS_SYNC_TIMESTAMP)");
    
    public String getSqlString()
    { 
    	return s_SQL;
    }
	
	public static final class ResultRow
		implements Cloneable
	{
			/**
			 * An int filled by getInt, so it holds counts up to 2147483647.
			 */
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

		/**
		 * Per-instance cursor for nextRow, null until the first call; a new query object starts a
		 * fresh walk.
		 */
		private Iterator<ResultRow> s_it=null; 
    protected ResultRow buildResultRowObject(ResultSet rs)
    	throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if(null == rs)
        	return null; 

        rrow.count = rs.getInt(1);
        return rrow;
    }
    
	public static ResultRow getOneRow()
	throws PersistenceException
	{
		CountAllTsSyncTimestamp q = new CountAllTsSyncTimestamp();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // COUNT(*) without GROUP BY yields exactly one row, so the first row carries the whole
        // table's total.
        return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllTsSyncTimestamp q = new CountAllTsSyncTimestamp();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);			
		}
		finally
		{
			// Runs in finally so the migration executor does not stay installed for later
			// statements on this thread, even after a failure.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray()
	throws PersistenceException
    {
		List<ResultRow> v = getArrayList();
		
        // The array is sized to the list, so toArray fills it directly.
        return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList()
	throws PersistenceException
	{
		CountAllTsSyncTimestamp q = new CountAllTsSyncTimestamp();
		  q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();		
	}
	
	/**
	 * For an instance already built; afterwards nextRow yields the count row.
	 */
	public void execute()
	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllTsSyncTimestamp q = new CountAllTsSyncTimestamp();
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
	
	
	protected void setParameters(PreparedStatement statement)
		throws SQLException
	{
		
	}
	
	public ResultRow nextRow()
	{
		if( s_it==null ) s_it = this.getResults().iterator();
		if( !s_it.hasNext() ) return null;
		return s_it.next();
	}
}
