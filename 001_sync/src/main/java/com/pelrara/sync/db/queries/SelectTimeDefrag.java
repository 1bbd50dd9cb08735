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
 * Query wrapper reading the TIMEDEFRAG column from dbmaintenance; it takes no parameters, so every
 * instance runs the same statement.
 */
public final class SelectTimeDefrag
    extends AbstractListSelectStatement<SelectTimeDefrag.ResultRow>
{
	private static final String s_SQL="SELECT TIMEDEFRAG FROM dbmaintenance ";
	@Override public String getSqlString() { return s_SQL; }
	/**
	 * Holds a row structure that results from running the query
	 *
	 */
	public static final class ResultRow implements Cloneable
	{
		/**
		 * TIMEDEFRAG<br>JdbcType=String
		 */
		public String timeDefrag;

		/**
		 * ResultRow toString functions simply prints all columns
		 */
		@Override
		public String toString()
		{
			return "timeDefrag=" + timeDefrag;
		}
		public ResultRow copy()
        {
            // ResultRow implements Cloneable and holds only a String reference, so clone never
            // throws here and the null branch is not reached; the copy shares the same String.
            try { return (ResultRow)this.clone(); } catch (CloneNotSupportedException e) { return null; }
        } 
	}
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();
		// The row object is built before the null check, so a null ResultSet yields null rather
		// than an empty row.
		if(null==rs)
			return null;
		// Column 1 matches the single TIMEDEFRAG column in s_SQL; a SQL NULL comes back as a null
		// String.
		rrow.timeDefrag = rs.getString(1);
		return rrow;
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		final SelectTimeDefrag q = new SelectTimeDefrag();
		// The second argument is true here, unlike the other queries in this package, which pass
		// false.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.nextRow();
	}
	/**
	 * Returns the first row produced by the query, null if there is no row
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return ResultRow - the first row
	 * @throws PersistenceException
	 */
	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// The executor is set per thread before the query is built and reset in finally, so a
		// failed execute does not leave the migration executor on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTimeDefrag q = new SelectTimeDefrag();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// nextRow runs after the reset because it only walks results already fetched by
		// executeStatement.
		return q.nextRow();
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return ResultRow[]
	 * @throws PersistenceException
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		final List<ResultRow> v = getArrayList();
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		final SelectTimeDefrag q = new SelectTimeDefrag();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		return q.getResults();
	}
	public SelectTimeDefrag() {}
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
	}
	/**
	 * Executes query
	 * Uses NTS_DB_AUTO_COMMIT from Configuration
	 * Uses db migration driver
	 * @return List&lt;ResultRow&gt;
	 * @throws PersistenceException
	 */
	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		final SelectTimeDefrag q = new SelectTimeDefrag();
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),true);
		}
		finally
		{
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException {}

	/**
	 * Each instance keeps its own iterator, so nextRow calls on separate instances do not affect
	 * each other.
	 */
	private Iterator<ResultRow> s_it = null;
	/**
	 * Returns the next row in an iteration, returns null when there is no next row
	 * First call assigns iterator, call before using nested getOneRow()!!!
	 * @return ResultRow, null if no more elements
	 */
	public ResultRow nextRow()
	{
		// The iterator is taken on first use; later calls continue from it, and after the last row
		// every call returns null.
		if(s_it==null)
			s_it = getResults().iterator(); //Just in case
		if(!s_it.hasNext())
			return null;
		return s_it.next();
	}
	
	/**
	 * Table name parsed from the table-tagged sql string
	 */
	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT TIMEDEFRAG FROM @tab(DBMAINTENANCE)");
	//timestamp columns=0
}
