/*
 * Fetches the row count of one table through a parameterless SELECT COUNT(*) and stores that
 * single value in a ResultRow. The static entry points each build their own query instance,
 * execute it using the auto-commit flag from Configuration, and return the first row via nextRow
 * or the full list via getResults. The EnterpriseMigration entry points set a thread default
 * statement executor for the duration of the execute call and clear it again in a finally block,
 * even on failure.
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

public final class CountAllBanneddoc extends AbstractListSelectStatement<CountAllBanneddoc.ResultRow>{
	
	
	private static final String s_SQL= "SELECT COUNT(*)FROM banneddoc ";
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select count(*)from @tab(BANNEDDOC)");
	
	public String getSqlString(){
		return "SELECT COUNT(*)FROM banneddoc ";
	}
	
	/**
	 * Per-instance cursor; stays null until nextRow first runs, then advances with each call and
	 * returns null after the last row.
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
		 // A null ResultSet yields no row object; otherwise column 1 is read, and since COUNT(*)
		 // returns a row even for an empty table, count is then 0.
		 if (null == rs) return null;
		 rrow.count = rs.getInt(1);
		 return rrow;
	}
	public static ResultRow getOneRow()throws PersistenceException{
		CountAllBanneddoc q = new CountAllBanneddoc();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
	}
	
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllBanneddoc q = new CountAllBanneddoc();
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
		CountAllBanneddoc q = new CountAllBanneddoc();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.getResults();
	}
	
	/**
	 * Used with a caller-built instance; read the count afterwards through nextRow or getResults.
	 */
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		CountAllBanneddoc q = new CountAllBanneddoc();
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
