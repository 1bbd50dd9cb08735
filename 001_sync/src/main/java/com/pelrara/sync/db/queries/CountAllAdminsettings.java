/*
 * Counts the rows of one table with a parameterless SELECT COUNT(*) and wraps the single integer
 * it returns in a ResultRow. Each static helper builds a fresh query, runs it with the auto-commit
 * flag taken from Configuration, then returns either the first row through nextRow or the whole
 * result list. The EnterpriseMigration variants set a thread default statement executor first and
 * restore it in a finally block, so the override covers only that one run, even when it throws.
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

public final class CountAllAdminsettings extends AbstractListSelectStatement<CountAllAdminsettings.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM adminsettings ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(ADMINSETTINGS)");
	
	/**
	 * Same text as s_SQL but written as a separate literal, so an edit to one has to be mirrored
	 * in the other.
	 */
	public String getSqlString(){
		return "SELECT COUNT(*)FROM adminsettings ";
	}
	
	/**
	 * Cursor for nextRow, created on its first call and never reset, so once it passes the end
	 * every later call returns null.
	 */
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
		 // Read by position because COUNT(*) carries no column alias; a table holding 42 rows
		 // gives count=42.
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllAdminsettings q = new CountAllAdminsettings();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllAdminsettings q = new CountAllAdminsettings();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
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
		CountAllAdminsettings q = new CountAllAdminsettings();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllAdminsettings q = new CountAllAdminsettings();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		
	}	
	
	public ResultRow nextRow(){
		if (s_it == null) s_it = getResults().iterator();
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}

}
