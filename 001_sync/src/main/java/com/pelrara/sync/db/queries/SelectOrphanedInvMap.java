/*
 * Returns the distinct account IDs that occur in inv_map with no corresponding ACCOUNT_ID in
 * account, one long per row. A static helper makes a new query object, calls executeStatement with
 * readUncommitted read from NTS_DB_AUTO_COMMIT and false, and then returns the full list, an array
 * or only the first row. The EnterpriseMigration forms set a thread default statement executor
 * just around execution and reset it in a finally block. There are no parameters to bind, and
 * nextRow needs a prior execution on the same instance.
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

public final class SelectOrphanedInvMap extends AbstractListSelectStatement<SelectOrphanedInvMap.ResultRow>
{
    /**
     * Example: inv_map IDs 11, 12 and 12 with account holding 11 and 20 return one row, 12.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM inv_map WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
	@Override
	public String getSqlString()
	{
	    return s_SQL;
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(INV_MAP)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");
	/**
	 * Filled on the first nextRow call and held for the instance's lifetime; never cleared here.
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
				// A Cloneable class, so clone duplicates the long field; null appears only if
				// clone throws.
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
		// Positional read of TS_ACCOUNT_ID; a SQL NULL becomes 0.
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
		SelectOrphanedInvMap q = new SelectOrphanedInvMap();
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, false);
		// Null when no inv_map account IDs are orphaned.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// The finally block restores the thread default even if executeStatement fails.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedInvMap q = new SelectOrphanedInvMap();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Only the execution, not this read, runs under the migration executor.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	/**
	 * Convenience method to get the array.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		// No rows produce a zero-length array.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Convenience method to get the ArrayList.
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectOrphanedInvMap q = new SelectOrphanedInvMap();
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// Call before nextRow or getResults on this instance.
		executeStatement(readUncommitted, false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedInvMap q = new SelectOrphanedInvMap();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public SelectOrphanedInvMap()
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
			// Created once from the current results; later calls keep advancing the same iterator.
			s_it = getResults().iterator();
		}

		if (false == s_it.hasNext()) {
			// Null ends iteration, and is the first result when nothing matched.
			return null;
		}

		return (ResultRow) s_it.next();
	}

}
