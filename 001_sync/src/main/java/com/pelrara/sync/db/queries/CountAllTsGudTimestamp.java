/*
 * Counts all rows of ts_gud_timestamp with a COUNT(*) query that takes no parameters. Each static
 * helper builds a fresh query and runs it with the configured auto-commit flag, then returns the
 * first row, a list or an array. The EnterpriseMigration helpers do the same while a migration
 * executor is the thread default. nextRow walks the gathered results with an iterator kept on the
 * instance.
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

public final class CountAllTsGudTimestamp
	extends AbstractListSelectStatement<CountAllTsGudTimestamp.ResultRow>
{
    private static final String s_SQL = "SELECT COUNT(*)FROM ts_gud_timestamp ";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(TS_GUD_TIMESTAMP)");
    
    public String getSqlString()
    { 
    	return s_SQL;
    }
	
	public static final class ResultRow
		implements Cloneable
	{
			/**
			 * Declared long and read with getLong, so totals above the int range are kept.
			 */
			public long count;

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
    /**
     * Reads column 1, the count, from the current row; a null result set gives null rather than a
     * row.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)
    	throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if(null == rs)
        	return null; 

        rrow.count = rs.getLong(1);
        return rrow;
    }
    
	public static ResultRow getOneRow()
	throws PersistenceException
	{
		CountAllTsGudTimestamp q = new CountAllTsGudTimestamp();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		// Installed before the query is built and run; the finally block restores the thread
		// default even if execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllTsGudTimestamp q = new CountAllTsGudTimestamp();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);			
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Read after the reset, from results this query object already holds.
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
		CountAllTsGudTimestamp q = new CountAllTsGudTimestamp();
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
		CountAllTsGudTimestamp q = new CountAllTsGudTimestamp();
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
	
	/**
	 * The first call creates the iterator and later calls advance it, so call this only after
	 * execution. With the single COUNT(*) row, the first call returns that row and the second
	 * returns null.
	 */
	public ResultRow nextRow()
	{
		if( s_it==null ) s_it = this.getResults().iterator();
		if( !s_it.hasNext() ) return null;
		return s_it.next();
	}
}
