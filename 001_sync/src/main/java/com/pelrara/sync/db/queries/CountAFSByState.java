/*
 * Counts adaptive_filter_sync rows for each pair of PIM_TYPE and AFS_STATE, using the
 * uncommitted-read hints WITH UR or WITH (NOLOCK) where the chosen text has them. getSqlString
 * picks the text for the current database, executeStatement runs it, and buildResultRowObject
 * turns each result row into a ResultRow. Static helpers return the whole list, an array, or the
 * first row. nextRow walks the results through an iterator kept on the instance. Migration
 * variants set an EnterpriseMigrationStatementExecutor as the default executer only during
 * execution.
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

public final class CountAFSByState extends AbstractListSelectStatement<CountAFSByState.ResultRow> {
	// DB2 SQL statement
	private static final String s_SQLDB2 = "SELECT COUNT(*),AFS_STATE,PIM_TYPE FROM adaptive_filter_sync GROUP BY PIM_TYPE,AFS_STATE WITH UR ";
	// SQL Server statement
	private static final String s_SQLServer = "SELECT COUNT(*),AFS_STATE,PIM_TYPE FROM adaptive_filter_sync WITH (NOLOCK) GROUP BY PIM_TYPE,AFS_STATE ";
	// Cloudscape SQL statement
	private static final String s_SQLCloudscape = "SELECT COUNT(*),AFS_STATE,PIM_TYPE FROM adaptive_filter_sync GROUP BY PIM_TYPE,AFS_STATE WITH UR ";
	// MySQL SQL statement
	private static final String s_MySQL = "SELECT COUNT(*),AFS_STATE,PIM_TYPE FROM adaptive_filter_sync GROUP BY PIM_TYPE,AFS_STATE ";
	private final static String tableName = SqlCalendarUtils.getTableNameFromSQL( "select count(*),AFS_STATE,PIM_TYPE from @tab(ADAPTIVE_FILTER_SYNC)@sql(WITH)@sql((NOLOCK))GROUP BY PIM_TYPE,AFS_STATE @notsql(WITH UR)" );

	/**
	 * Checked in the order SQL Server, MySQL, Cloudscape. The final block is reached by every
	 * other database and returns the DB2 text.
	 */
	public String getSqlString() {
		if(isSQLServer()) 
		{
			return s_SQLServer;
		}
		else if(isMySQL()) 
		{
			return s_MySQL;
		}
		else if(isCloudscape()) {
			return s_SQLCloudscape;
		}
		{
			return s_SQLDB2;
		}
	}

	// Internal Data members
	private Iterator<ResultRow> s_it = null;
  
	/**
	 * One group of the count. For example, three rows with PIM_TYPE 2 and AFS_STATE 0 yield count
	 * 3, afsState 0, pimType 2.
	 */
	public final static class ResultRow implements Cloneable {
		public    int count;
		public    int afsState;
		public    int pimType;

		public String toString()
		{
			return "count" + "=" + count + "\n" +
					"afsState" + "=" + afsState + "\n" +
					"pimType" + "=" + pimType;}

		/**
		 * All fields are ints, so the Object.clone copy shares nothing with the original.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) (clone());
			} catch (CloneNotSupportedException cnse) {
				return null;
			}
		}
	}

	protected ResultRow buildResultRowObject(final ResultSet rs) throws SQLException
	{
		final ResultRow rrow = new ResultRow();

		// JDBC column indexes start at 1, so modVar+1 and modVar+2 read the second and third
		// columns, following the SELECT order COUNT(*), AFS_STATE, PIM_TYPE.
		final int modVar = 1;
		if (null == rs) {
			return null;
		}
		rrow.count = rs.getInt(modVar);
		rrow.afsState = rs.getInt(modVar+1);
		rrow.pimType = rs.getInt(modVar+2);

		return rrow;
	}

	/**
	 * Returns the first group, or null when the query yields no rows. With no ORDER BY, which
	 * group comes first is up to the database.
	 */
	public static ResultRow getOneRow(
	)
		throws PersistenceException 
	{
		final CountAFSByState q = new CountAFSByState();
		// The auto-commit flag is read from Configuration.NTS_DB_AUTO_COMMIT on every call.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}

	public static ResultRow getOneRowEnterpriseMigration(
	)
		throws PersistenceException {
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final CountAFSByState q = new CountAFSByState();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}

	public static ResultRow[] getArray(
	)
		throws PersistenceException 
	{
		// Runs a fresh query through getArrayList, then copies the list into an array of exactly
		// its size.
		final List<ResultRow> v = getArrayList();
		final ResultRow[] array = new ResultRow[v.size()];
		return (ResultRow[])v.toArray(array);
	}

	public static List<ResultRow> getArrayList(
	)
		throws PersistenceException 
	{
		final CountAFSByState q = new CountAFSByState();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}

	/**
	 * Instance form: runs the query on this object so the caller can then read rows with nextRow
	 * or getResults.
	 */
	public void execute(
	)
		throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration(
	)
		throws PersistenceException {
		// The executer is swapped only around executeStatement. Reading the results happens after
		// the reset.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		final CountAFSByState q = new CountAFSByState();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}


	protected void setParameters(final PreparedStatement statement)
		throws SQLException
	{
		// No parameters to set
	}

	/**
	 * The iterator is built from the results on the first call and then kept. Later calls continue
	 * from where it stopped and return null once every row has been handed out.
	 */
	public ResultRow nextRow() {
		if (s_it == null)
		{
			s_it = getResults().iterator();
		}

		// If there are no more results, return null
		if (!s_it.hasNext()) {
			return null;
		} else {
			final ResultRow rrow = (ResultRow)s_it.next();
			return rrow;
		}
	}
}
