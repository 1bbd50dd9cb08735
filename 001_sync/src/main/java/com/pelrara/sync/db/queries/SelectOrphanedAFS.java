package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class for executing a pre compiled statement
 */
public final class SelectOrphanedAFS
        extends AbstractListSelectStatement<SelectOrphanedAFS.ResultRow>
{

    /**
     * If any ACCOUNT_ID in account is NULL, NOT IN gives no true result for any row, so this query
     * returns no rows.
     */
    private static final String s_SQL = "SELECT DISTINCT TS_ACCOUNT_ID FROM adaptive_filter_sync WHERE TS_ACCOUNT_ID NOT IN(SELECT ACCOUNT_ID FROM account )";

    /**
     * Computed once when the class loads; it is never read inside this class.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select DISTINCT TS_ACCOUNT_ID from @tab(ADAPTIVE_FILTER_SYNC)where TS_ACCOUNT_ID NOT IN(select ACCOUNT_ID from @tab(ACCOUNT))" );

    @Override
    public String getSqlString()
    {
        return s_SQL;
    }

    /**
	 * Result row object for the prepared statement call
	 */
	public final static class ResultRow implements  Cloneable {
		/**
		 * Creates a new ResultRow Instance
		 */
		public ResultRow() {
			super();
		}

		/**
		 * The column value of TS_ACCOUNT_ID
		 * return type: long
		 */
		public long tsAccountId;
		/**
		* Create a string representation of this row
		*
		* @return a string representation of this row
		*/
		@Override
		public String toString() {
			return 		"tsAccountId=" + tsAccountId 
			;
		}

		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so null is not returned here in practice.
				return (ResultRow)this.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	/**
	 * Build a result row for the prepared statement call
	 *
	 * @return the row built from the current position of the result set, or null if there is no result set
	 */
	@Override
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs)
		throws java.sql.SQLException
	{
		ResultRow rrow = new ResultRow();


		// The row is created before this check, so a null result set still allocates one; the
		// caller gets null.
		if(null == rs)
			return null;

		rrow.tsAccountId = rs.getLong(1);

		return rrow;
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning a single row if available
	 */
	public static ResultRow getOneRow(	)
        throws PersistenceException
	{
		SelectOrphanedAFS q = new SelectOrphanedAFS();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement with the enterprise migration
	 * executor, returning a single row if available
	 */
	public static ResultRow getOneRowEnterpriseMigration(	)
        throws PersistenceException
	{
		// Sets the executor for this thread only; the finally block resets it whether or not
		// execute throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectOrphanedAFS q = new SelectOrphanedAFS();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as an array
	 */
	public static ResultRow[] getArray(	)
        throws PersistenceException
	{
		List<ResultRow> v = getArrayList( );
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as a list
	 */
	public static List<ResultRow> getArrayList(	)
        throws PersistenceException
	{
		SelectOrphanedAFS q = new SelectOrphanedAFS();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	public void execute()	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(		)
        throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectOrphanedAFS q = new SelectOrphanedAFS();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	private Iterator<ResultRow> s_it = null;
	public SelectOrphanedAFS(
	)
	{
		super();
	}

	/**
	 * The SQL has no ? markers, so nothing is bound.
	 */
	@Override
    protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
	}

	/**
	 * The cursor is created on first call over getResults() and returns null when exhausted;
	 * DISTINCT means each account id appears once.
	 */
	public ResultRow nextRow()
	{
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return s_it.next();
	}
}
