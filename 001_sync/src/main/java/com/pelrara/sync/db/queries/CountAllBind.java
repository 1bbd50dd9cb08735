/*
 * Counts all rows in one table using SELECT COUNT(*) with no parameters, and returns that number
 * inside a ResultRow. Every static helper constructs a new query, runs it with the auto-commit
 * value from Configuration, and then hands back the first row through nextRow or the list from
 * getResults. The EnterpriseMigration helpers install a thread default statement executor before
 * running and reset it in a finally block, so the override is limited to that execution whether or
 * not it succeeds.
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

public final class CountAllBind extends AbstractListSelectStatement<CountAllBind.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM bind ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(BIND)");
	
	/**
	 * Returns the same text as s_SQL, but as its own literal, so any change to the query must be
	 * made in both places.
	 */
	public String getSqlString(){
		return "SELECT COUNT(*)FROM bind ";
	}
	
	private Iterator<ResultRow> s_it = null;
	
	public static final class ResultRow implements Cloneable{
		public int count;
		public String toString(){
			String ret = 
			  "count=" + count;
			return ret;
		}
		public ResultRow copy(){
			try{
				return (ResultRow)clone();
			}catch (CloneNotSupportedException e){
				return null;
			}	   
		}
	}
	
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
		 ResultRow rrow = new ResultRow();
		 if (null == rs) return null;
		 // Read by position because COUNT(*) has no alias; for a table of 5 rows this sets
		 // count=5.
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllBind q = new CountAllBind();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		// Set before the query is built and reset in finally, so a failing execute does not leave
		// this executor as the thread default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllBind q = new CountAllBind();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	public static ResultRow[] getArray()throws PersistenceException{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList()throws PersistenceException{
		CountAllBind q = new CountAllBind();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllBind q = new CountAllBind();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		
	}	
	
	/**
	 * Lazily opens an iterator over getResults, so for a count query the first call returns the
	 * single row and the second returns null.
	 */
	public ResultRow nextRow(){
		if (s_it == null) s_it = getResults().iterator();
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}

}
