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
 * Query over dbmaintenance reading LASTDEFRAG as a String from column 1.
 */
public final class SelectLastDefrag extends AbstractListSelectStatement<SelectLastDefrag.ResultRow> {

	/** class ResultRow stores records returned by the execution of 
	 * SelectLastDefrag.
	 */
	public static final class ResultRow  implements Cloneable
	{	
		//The time of last defragmentation.
		public String lastDefrag;

		/** For easy debugging
		 */
		@Override
		public String toString()
		{
			return "lastDefrag="+lastDefrag;
		}

		public ResultRow copy()
		{
			try
			{
				// Shallow clone sharing the immutable String field.
				return (ResultRow)clone();
			}
			catch( CloneNotSupportedException e )
			{
				// Unreachable in practice because the class implements Cloneable.
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
		
		ResultRow rrow = new ResultRow();
		// The row is allocated before the null check, so a null result set returns null.
		if(null == rs)
		{
			return null;
		}
		rrow.lastDefrag = rs.getString(1);
		return rrow;
	}
	
	/** Execute the SELECT statement and return first row.
	 * 
	 * @return   the first row or null
	 */
	public static ResultRow getOneRow()
			throws PersistenceException {
		final SelectLastDefrag q = new SelectLastDefrag();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration()
			throws PersistenceException {
		// Thread-local executor is set here and reset in finally even if the query fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectLastDefrag q = new SelectLastDefrag(); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are already collected, so reading them after reset is fine.
		return q.nextRow();
	}

	
	public static ResultRow[] getArray()
		throws PersistenceException {
		final List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/** Execute the SELECT statement and return a list of ResultRow objects.
	 * 
	 * @return   list of all rows
	 */
	public static List<ResultRow> getArrayList()
		throws PersistenceException {
		SelectLastDefrag q = new SelectLastDefrag(); 
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
		
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectLastDefrag q = new SelectLastDefrag(); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	@Override
	protected void setParameters(PreparedStatement statement)
			throws SQLException {
		// the statement takes no parameters
	}
	
	/** Returns String s_SQL
	 */
	@Override
	public String getSqlString()
	{
		return s_SQL;
	}

	/** Returns the next row of the results, or null when none remain.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null) {
			// The iterator is made once and reused, so each call advances one row and returns null
			// at the end.
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
			return null;
		else
			return s_it.next();
	}
	
	private Iterator<ResultRow> s_it  = null;

	/** The SELECT statement.
	 */
	private static final String s_SQL = "SELECT LASTDEFRAG FROM dbmaintenance ";

 	/**
 	 * Derived from a templated copy of the query; nothing here reads it.
 	 */
 	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("select LASTDEFRAG from @tab(DBMAINTENANCE)");
}
