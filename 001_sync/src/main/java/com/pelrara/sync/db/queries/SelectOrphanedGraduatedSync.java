/*
 * Lists the account IDs found in graduated_sync that have no matching ACCOUNT_ID in account, with
 * each ID returned once. Each static helper builds a fresh query object and runs it through
 * executeStatement from AbstractListSelectStatement. It then returns the rows as a list, an array
 * or only the first row. The EnterpriseMigration variants wrap just the execution in a thread-wide
 * statement executor. The query binds no parameters, and nextRow walks the rows only after execute
 * or executeStatement has run on the same instance.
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

public final class SelectOrphanedGraduatedSync extends AbstractListSelectStatement<SelectOrphanedGraduatedSync.ResultRow>
{
    /**
     * Example: graduated_sync holding account IDs 5, 5 and 9, with account holding only 5, yields
     * a single row, 9; DISTINCT collapses the repeats.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM graduated_sync WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";
	@Override
	public String getSqlString()
	{
	    return s_SQL;
	}

	private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select DISTINCT TS_ACCOUNT_ID from @tab(GRADUATED_SYNC)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))");
	/**
	 * Created lazily by nextRow and kept for the life of the instance; nothing here clears it.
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
				// The class implements Cloneable, so Object.clone returns a field-by-field copy of
				// the single long; the null return is reached only if clone throws.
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
		// Reads by column position, so TS_ACCOUNT_ID must stay first in the select list; a SQL
		// NULL comes back as 0 from getLong.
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
		SelectOrphanedGraduatedSync q = new SelectOrphanedGraduatedSync();
		// The readUncommitted flag is read from the NTS_DB_AUTO_COMMIT setting on every call.
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, false);
		// Null when no orphaned account IDs exist.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	public static ResultRow getOneRowEnterpriseMigration() throws PersistenceException
	{
		// The executor is installed before the query runs and removed in the finally block, so a
		// failing executeStatement does not leave it set for later work on this thread.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedGraduatedSync q = new SelectOrphanedGraduatedSync();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the reset; only executeStatement itself runs under the migration
		// executor.
		ResultRow rrow = q.nextRow();
		return rrow;
	}

	/**
	 * Convenience method to get the array.
	 */
	public static ResultRow[] getArray() throws PersistenceException
	{
		List<ResultRow> v = getArrayList();
		// An empty result gives a zero-length array rather than null.
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Convenience method to get the ArrayList.
	 */
	public static List<ResultRow> getArrayList() throws PersistenceException
	{
		SelectOrphanedGraduatedSync q = new SelectOrphanedGraduatedSync();
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		q.executeStatement(readUncommitted, false);
		return q.getResults();
	}
	
	public void execute() throws PersistenceException
	{
		boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
		// Runs on this instance so that nextRow or getResults can then be used on it.
		executeStatement(readUncommitted, false);
	}

	public static List<ResultRow> getArrayListEnterpriseMigration() throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectOrphanedGraduatedSync q = new SelectOrphanedGraduatedSync();
		try {
			boolean readUncommitted = com.pelrara.sync.util.Configuration.NTS_DB_AUTO_COMMIT.getBoolean();
			q.executeStatement(readUncommitted, false);
		}
		finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}

	public SelectOrphanedGraduatedSync()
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
			// The first call fixes the iterator over the current results, and later calls continue
			// from that position.
			s_it = getResults().iterator();
		}

		if (false == s_it.hasNext()) {
			// Null marks the end of the rows, and is also the first answer when the result is
			// empty.
			return null;
		}

		return (ResultRow) s_it.next();
	}

}
