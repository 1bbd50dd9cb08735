/*
 * Reads the INTERVALDEFRAG value from the dbmaintenance table with a fixed SELECT that takes no
 * parameters, and wraps each row in a ResultRow. The base class runs getSqlString through
 * executeStatement and builds each row with buildResultRowObject. Callers either use the static
 * helpers, which create a query object, run it and return the first row, a list or an array, or
 * they call execute and then page through the rows with nextRow. The EnterpriseMigration helpers
 * install a migration executer for the current thread only during execution.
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

public final class SelectIntervalDefrag extends AbstractListSelectStatement<SelectIntervalDefrag.ResultRow> {

	/** class ResultRow stores records returned by the execution of 
	 * SelectIntervalDefrag.
	 */
	public static final class ResultRow  implements Cloneable
	{	
		//Interval of defragmentation.
		public String IntervalDefrag;

		/** For easy debugging
		 */
		@Override
		public String toString()
		{
			return "IntervalDefrag="+IntervalDefrag;
		}

		public ResultRow copy()
		{
			try
			{
				// The class implements Cloneable, so this returns a shallow copy and null is never
				// produced here.
				return (ResultRow)clone();
			}
			catch( CloneNotSupportedException e )
			{
				return null;
			}
		}
	}

	@Override
	protected ResultRow buildResultRowObject(ResultSet rs)
			throws SQLException {
		
		ResultRow rrow = new ResultRow();
		// The row object is created before the null check, so a null ResultSet leaves it unused
		// and the caller gets null.
		if(null == rs)
		{
			return null;
		}
		// The value is read as a String by position, so the caller parses it if a number is
		// needed.
		rrow.IntervalDefrag = rs.getString(1);
		return rrow;
	}
	
	/** Execute the SELECT statement and return first row.
	 * 
	 * @return   the first row or null
	 */
	public static ResultRow getOneRow()
			throws PersistenceException {
		final SelectIntervalDefrag q = new SelectIntervalDefrag();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// Only the first row is returned, and null is returned when the table yields no rows.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration()
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectIntervalDefrag q = new SelectIntervalDefrag(); 
		try {
			// The call sits inside try so that the finally block restores the thread's default
			// executer even if it throws a PersistenceException.
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	
	public static ResultRow[] getArray()
		throws PersistenceException {
		final List<ResultRow> v = getArrayList();
		// For example, a one-row list becomes a ResultRow array of length one.
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/** Execute the SELECT statement and return a list of ResultRow objects.
	 * 
	 * @return   list of all rows
	 */
	public static List<ResultRow> getArrayList()
		throws PersistenceException {
		SelectIntervalDefrag q = new SelectIntervalDefrag(); 
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
		
	public void execute() throws PersistenceException {
		// Lets a caller keep the instance, run it, and then read rows one at a time with nextRow.
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectIntervalDefrag q = new SelectIntervalDefrag(); 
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
			// Once it is created, every later call advances the same iterator, so a second call
			// returns the second row, and a call past the end returns null.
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
	private static final String s_SQL = "SELECT INTERVALDEFRAG FROM dbmaintenance ";

 	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT INTERVALDEFRAG FROM @tab(DBMAINTENANCE)");
}
