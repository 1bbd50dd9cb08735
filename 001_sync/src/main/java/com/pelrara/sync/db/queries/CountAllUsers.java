/*
 * Counts all rows of the users table with a COUNT(*) query that takes no parameters. Static
 * helpers create and execute a fresh instance with the configured auto-commit flag, then return
 * the first row, a list or an array. Some helpers do this under a migration executor set as the
 * thread default. Every execution here passes true as the second executeStatement argument.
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

public final class CountAllUsers
	extends AbstractListSelectStatement<CountAllUsers.ResultRow>
{
    private static final String s_SQL = "SELECT COUNT(*)FROM users ";
    
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(USERS)");
    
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

        // The only column of the single row that COUNT(*) produces.
        rrow.count = rs.getInt(1);
        return rrow;
    }
    
	public static ResultRow getOneRow()
	throws PersistenceException
	{
		CountAllUsers q = new CountAllUsers();
        // Passes true as the second argument, unlike the sibling count queries, which pass false;
        // keep the helpers below consistent with it.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllUsers q = new CountAllUsers();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);			
		}
		finally
		{
			// Restores the thread's default executor whether or not execution threw, so later
			// statements on this thread are unaffected.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray()
	throws PersistenceException
    {
		List<ResultRow> v = getArrayList();
		
        // toArray fills the pre-sized array in place.
        return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList()
	throws PersistenceException
	{
		CountAllUsers q = new CountAllUsers();
		  q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();		
	}
	
	public void execute()
	throws PersistenceException
	{
		// For callers that build the query themselves; read the count afterwards with nextRow.
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration()
	throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllUsers q = new CountAllUsers();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);			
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
		// The iterator is taken from getResults on the first call only, so execute before the
		// first nextRow. After the one count row it returns null.
		if( s_it==null ) s_it = this.getResults().iterator();
		if( !s_it.hasNext() ) return null;
		return s_it.next();
	}
}
