/*
 * Returns the number of rows in one table by running a parameterless SELECT COUNT(*) and placing
 * the value in a ResultRow. The static methods each make a fresh query, execute it with the
 * auto-commit flag read from Configuration, and then return either one row via nextRow or the
 * whole list via getResults. The EnterpriseMigration methods put a thread default statement
 * executor in place just before execution and restore the earlier default in a finally block, so
 * it cannot outlive that single call.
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

public final class CountAllCalInstanceMap extends AbstractListSelectStatement<CountAllCalInstanceMap.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM cal_instance_map ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(CAL_INSTANCE_MAP)");
	
	public String getSqlString(){
		return "SELECT COUNT(*)FROM cal_instance_map ";
	}
	
	/**
	 * Iterator used only by nextRow; created on the first call, never rewound, and returning null
	 * once the rows run out.
	 */
	private Iterator<ResultRow> s_it = null;
	
	public static final class ResultRow implements Cloneable{
		public int count;
		public String toString(){
			String ret = 
			  "count=" + count;
			return ret;
		}
		/**
		 * Because Cloneable is implemented the catch branch is not reached, and with an int as the
		 * only field the clone shares no state with the original.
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
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllCalInstanceMap q = new CountAllCalInstanceMap();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllCalInstanceMap q = new CountAllCalInstanceMap();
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
	 * Returns the list from getResults as is; for a COUNT(*) query it holds one row.
	 */
	public static List<ResultRow> getArrayList()throws PersistenceException{
		CountAllCalInstanceMap q = new CountAllCalInstanceMap();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllCalInstanceMap q = new CountAllCalInstanceMap();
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
	
	public ResultRow nextRow(){
		if (s_it == null) s_it = getResults().iterator();
		if (!s_it.hasNext()) return null;
		return s_it.next();
	}

}
