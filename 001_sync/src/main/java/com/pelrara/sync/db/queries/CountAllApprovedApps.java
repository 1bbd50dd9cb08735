/*
 * Runs one SELECT COUNT(*) over a single table and exposes the result as a ResultRow whose count
 * field holds that number. The static helpers create a new query per call, execute it with the
 * auto-commit setting from Configuration, and read the outcome through nextRow for one row or
 * getResults for the list. For the EnterpriseMigration variants a thread default statement
 * executor is swapped in before execution and reset in a finally block, so later queries on the
 * same thread go back to the previous default.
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

public final class CountAllApprovedApps extends AbstractListSelectStatement<CountAllApprovedApps.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM approvedapps ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(APPROVEDAPPS)");
	
	public String getSqlString(){
		return "SELECT COUNT(*)FROM approvedapps ";
	}
	
	private Iterator<ResultRow> s_it = null;
	
	public static final class ResultRow implements Cloneable{
		public int count;
		public String toString(){
			String ret = 
			  "count=" + count;
			return ret;
		}
		/**
		 * Cloneable is implemented, so the catch branch is not reached; with only an int field,
		 * the shallow clone is a full, independent copy.
		 */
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
		 // Column 1 is the count itself; an empty table still yields one row, here count=0.
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllApprovedApps q = new CountAllApprovedApps();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		// Installed before the query exists and reset in finally, so an exception from
		// executeStatement still leaves the thread on its previous default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllApprovedApps q = new CountAllApprovedApps();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	
	/**
	 * The array is sized from the list, so an empty result gives a zero-length array rather than
	 * null.
	 */
	public static ResultRow[] getArray()throws PersistenceException{
		List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	
	public static List<ResultRow> getArrayList()throws PersistenceException{
		CountAllApprovedApps q = new CountAllApprovedApps();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllApprovedApps q = new CountAllApprovedApps();
		try{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		}finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	/**
	 * Nothing to bind, since the statement takes no parameters.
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
