/*
 * Reads every NAME value from the includenames table with a fixed SELECT that takes no parameters,
 * and returns each row as a ResultRow. The inherited executeStatement runs the SQL from
 * getSqlString and turns each result row into a ResultRow through buildResultRowObject. Each
 * static helper builds a new query object, runs it, and returns either the first row or all rows.
 * The EnterpriseMigration variants change the thread's default statement executer only while the
 * statement runs.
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

public final class SelectIncludeNames extends AbstractListSelectStatement<SelectIncludeNames.ResultRow> {

	/** class ResultRow stores records returned by the execution of 
	 * SelectIncludeNames.
	 */
	public static final class ResultRow  implements Cloneable
	{	
		public String include_name;

		/** For easy debugging
		 */
		@Override
		public String toString()
		{
			return "include_name="+include_name;
		}

		public ResultRow copy()
		{
			try
			{
				// ResultRow implements Cloneable, so Object.clone makes a shallow field-by-field
				// copy and the catch branch is not taken for this class.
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
		if(null == rs)
		{
			return null;
		}
		// Column 1 is NAME, the only column s_SQL selects, so reordering the SELECT changes what
		// is stored here.
		rrow.include_name = rs.getString(1);
		return rrow;
	}
	
	/** Execute the SELECT statement and return first row.
	 * 
	 * @return   the first row or null
	 */
	public static ResultRow getOneRow()
			throws PersistenceException {
		final SelectIncludeNames q = new SelectIncludeNames();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// With three matching rows this returns the first, and the other two stay unread in q;
		// with none it returns null.
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration()
			throws PersistenceException {
		// The executer is installed before the query object is created, and the finally block
		// resets the thread default even when execution throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectIncludeNames q = new SelectIncludeNames(); 
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	
	public static ResultRow[] getArray()
		throws PersistenceException {
		final List<ResultRow> v = getArrayList();
		// Sizing the array from the list makes two rows give a length-two array, and no rows an
		// empty one.
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/** Execute the SELECT statement and return a list of ResultRow objects.
	 * 
	 * @return   list of all rows
	 */
	public static List<ResultRow> getArrayList()
		throws PersistenceException {
		SelectIncludeNames q = new SelectIncludeNames(); 
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
		
	public void execute() throws PersistenceException {
		this.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration()
			throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectIncludeNames q = new SelectIncludeNames(); 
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
		// The iterator is built once, from what getResults returns on the first call, and is kept;
		// so the helpers run the statement before calling this.
		if (s_it == null) {
			s_it = getResults().iterator();
		}
		if(!s_it.hasNext())
			return null;
		else
			return s_it.next();
	}
	
	/**
	 * This is an instance field despite its prefix, so each query object keeps its own read
	 * position.
	 */
	private Iterator<ResultRow> s_it  = null;

	/** The SELECT statement.
	 */
	private static final String s_SQL = "SELECT NAME FROM includenames ";

 	static final private String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT name FROM @tab(INCLUDENAMES)");
}
