/*
 * Finds account IDs present in guidmap but absent from account, and returns each distinct ID once
 * as a one-field row. Static helpers create a new query object, execute it with readUncommitted
 * taken from NTS_DB_AUTO_COMMIT, and return every row, an array of them, or only the first. The
 * EnterpriseMigration variants swap in a thread default statement executor for the duration of the
 * execution only. Every execution here passes true as the second executeStatement argument, unlike
 * the other three queries in this package. No parameters are bound.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectOrphanedGuidmap extends AbstractListSelectStatement<SelectOrphanedGuidmap.ResultRow>
{
    /**
     * Example: guidmap IDs 3, 8 and 8 against an account table holding 3 produce one row, 8.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM guidmap WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
	@Override
	public String getSqlString()
	{
	    return s_SQL;
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(GUIDMAP)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");
	/**
	 * Built on the first nextRow call and then reused; nothing here resets it.
	 */
	private Iterator<ResultRow> s_it = null;

	public static final class ResultRow implements Cloneable
	{
		public long tsAccountId;

		public String toString()
		{
			return ""
				+ "tsAccountId" + '=' + tsAccountId;
		}

		public ResultRow copy()
		{
			try {
				// Because of Cloneable, Object.clone copies the long field; the null return
				// follows only a thrown exception.
				return (ResultRow) this.clone();
			} catch (CloneNotSupportedException e) {}
			return null;
		}
	}

	/**
	 * ResultSets will have columns in the following order: <br>
	 * 	TS_ACCOUNT_ID (BIGINT)
	 */ 
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		if (null == rs) return null;
		// Column 1 is TS_ACCOUNT_ID; getLong turns a SQL NULL into 0.
		rrow.tsAccountId = rs.getLong(1);
		return rrow;
	}

	/**
	 * Returns one row from the database corresponding to this query.
	 * If more than one row would be returned, the remaining rows
	 * will be ignored.
	 */
	public static ResultRow getOneRow() throws PersistenceException
	{
		SelectOrphanedGuidmap q = new SelectOrphanedGuidmap();
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// True is passed here, whereas the graduated_sync and inv_map queries pass false.
		q.executeStatement(readUncommitted, true);
		// Returns null if the query matched nothing.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// Set before execution and reset in finally, so the thread default is restored even when
		// executeStatement throws.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedGuidmap q = new SelectOrphanedGuidmap();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Reading happens after the reset, outside the migration executor.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	/**
	 * Convenience method to get the array.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		// Sized to the list, so zero rows give an empty array.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Convenience method to get the ArrayList.
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectOrphanedGuidmap q = new SelectOrphanedGuidmap();
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, true);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// Executes in place; follow with nextRow or getResults on this object.
		executeStatement(readUncommitted, true);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedGuidmap q = new SelectOrphanedGuidmap();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, true);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public SelectOrphanedGuidmap()
	{
	}

	protected void setParameters(PreparedStatement statement) throws SQLException
	{
	}

	/**
	 * Convenience method to iterate through all the rows returned
	 * by the query.
	 */
	public ResultRow nextRow()
	{
		if (null == s_it) {
			// Iterator fixed at the first call; later calls advance it.
			s_it = getResults().iterator();
		}

		if (false == s_it.hasNext()) {
			// Null signals no more rows, or none at all.
			return null;
		}

		return (ResultRow) s_it.next();
	}

}
