/*
 * Counts bind rows whose ACCOUNT_ID matches no row in account, using a NOT EXISTS subquery.
 * getSqlString picks one of four SQL texts by database dialect. The static helpers create, execute
 * and read a fresh instance exactly as in the other count queries, with some of them installing a
 * migration executor as the thread default. The result comes back as a single int count through
 * nextRow or getResults.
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
	Count bindings that are related to invalid account id which do not existed in account table.
*/


public final class CountBindingsWithInvalidAccountId
	extends AbstractListSelectStatement<CountBindingsWithInvalidAccountId.ResultRow>
{
	/**
	 * DB2 form; WITH UR counts under uncommitted-read isolation, without waiting on other
	 * transactions' row locks.
	 */
	private static final String s_SQLDB2 =  "SELECT COUNT(*)FROM bind  B "+
		                            		  "WHERE NOT EXISTS(SELECT 1 FROM account  A "+
	                                			"WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)WITH UR ";
		
	/**
	 * SQL Server form; the NOLOCK hint on bind plays the same role as WITH UR.
	 */
	private static final String s_SQLServer =  "SELECT COUNT(*)FROM bind  B "+
											   "WITH (NOLOCK) "+
											   "WHERE NOT EXISTS(SELECT 1 FROM account  A "+
											   "WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
	
	/**
	 * Identical text to the DB2 form.
	 */
	private static final String s_SQLCloudscape =  "SELECT COUNT(*)FROM bind  B "+
											       "WHERE NOT EXISTS(SELECT 1 FROM account  A "+
											       "WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)WITH UR ";
	/**
	 * The MySQL form carries no isolation clause.
	 */
	private static final String s_MySQL =  "SELECT COUNT(*)FROM bind  B "+
	                              "WHERE NOT EXISTS(SELECT 1 FROM account  A "+
	                              "WHERE B.ACCOUNT_ID=A.ACCOUNT_ID)";
	    
    /**
     * One template covering the dialect variants, resolved once at class load.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(BIND;b)"+
                                                                                      "@sql(WITH)@sql((NOLOCK))where not exists"+
                                                                                      "(select 1 from @tab(ACCOUNT;a)where b.account_id=a.account_id)"+
                                                                                      "@notsql(WITH UR)");
    
    public String getSqlString()
    	{
    		// Checks SQL Server first, then MySQL, then Cloudscape, and falls back to the DB2 text
    		// for any other database.
    		return (isSQLServer() ? s_SQLServer : 
    			                     (   isMySQL() ?    s_MySQL :
    			                     ((isCloudscape() ? s_SQLCloudscape : s_SQLDB2))));
    	}
	
	public static final class ResultRow
		implements Cloneable
	{
			/**
			 * Example: bind account ids 1, 2 and 9 against account ids 1 and 2 give 1. A bind row
			 * with a null ACCOUNT_ID also counts, since the equality never matches it.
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

		private Iterator<ResultRow> s_it=null; 
    protected ResultRow buildResultRowObject(ResultSet rs)
    	throws SQLException
    {
        ResultRow rrow = new ResultRow();
        if(null == rs)
        	return null; 

        // Reads the single count column; a null result set has already returned null above.
        rrow.count = rs.getInt(1);
        return rrow;
    }
    
	public static ResultRow getOneRow()
	throws PersistenceException
	{
		CountBindingsWithInvalidAccountId q = new CountBindingsWithInvalidAccountId();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration()
	throws PersistenceException
	{
		// Installed before building and running the query and reset in finally, so a failed
		// execution still restores the thread default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountBindingsWithInvalidAccountId q = new CountBindingsWithInvalidAccountId();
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
		CountBindingsWithInvalidAccountId q = new CountBindingsWithInvalidAccountId();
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
		CountBindingsWithInvalidAccountId q = new CountBindingsWithInvalidAccountId();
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
	 * Nothing to bind, because none of the four SQL texts has placeholders.
	 */
	protected void setParameters(PreparedStatement statement)
		throws SQLException
	{
		
	}
	
	public ResultRow nextRow()
	{
		// The first call builds the iterator from getResults and later calls advance it, returning
		// null after the one count row.
		if( s_it==null ) s_it = this.getResults().iterator();
		if( !s_it.hasNext() ) return null;
		return s_it.next();
	}
}
