/*
 * Counts the rows of one table with a SELECT COUNT(*) that takes no parameters and delivers the
 * result as a ResultRow holding that count. Each static helper creates its own query, runs it
 * using the Configuration auto-commit setting, then returns the first row from nextRow or the
 * result list from getResults. The EnterpriseMigration helpers switch the thread default statement
 * executor before running and switch it back in a finally block, so the change applies to that one
 * execution even when it throws.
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

public final class CountAllClientVersions extends AbstractListSelectStatement<CountAllClientVersions.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM client_versions ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(CLIENT_VERSIONS)");
	
	/**
	 * Identical text to s_SQL, kept as a separate literal, so the two must be edited together to
	 * stay the same.
	 */
	public String getSqlString(){
		return "SELECT COUNT(*)FROM client_versions ";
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
		 // Column 1 is read by position since COUNT(*) has no alias; with 7 rows in the table,
		 // count=7.
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllClientVersions q = new CountAllClientVersions();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		// Set before construction and reset in finally, so any exception from executeStatement
		// still restores the thread's earlier default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllClientVersions q = new CountAllClientVersions();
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
	
	/**
	 * Returns the list from getResults unchanged; with one COUNT(*) row it has size 1.
	 */
	public static List<ResultRow> getArrayList()throws PersistenceException{
		CountAllClientVersions q = new CountAllClientVersions();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllClientVersions q = new CountAllClientVersions();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	/**
	 * The SQL has no placeholders, so no values are bound here.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
		
	}	
	
	public ResultRow nextRow(){
		if (s_it == null) s_it = getResults().iterator();
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}

}
