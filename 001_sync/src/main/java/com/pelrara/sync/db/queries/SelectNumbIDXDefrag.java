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
public final class SelectNumbIDXDefrag
        extends AbstractListSelectStatement<SelectNumbIDXDefrag.ResultRow>
{

    /**
     * One SQL text serves every database type; the trailing space is part of the string.
     */
    private static final String s_SQL = "SELECT NUMBIDXDEFRAG FROM dbmaintenance ";

    /**
     * Computed once when the class loads; it is never read inside this class.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "SELECT NUMBIDXDEFRAG FROM @tab(DBMAINTENANCE)" );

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
		 * The column value of NUMBIDXDEFRAG
		 * return type: java.lang.String
		 */
		public String numbIDXDefrag;
		/**
		* Create a string representation of this row
		*
		* @return a string representation of this row
		*/
		@Override
		public String toString() {
			return 		"numbIDXDefrag=" + numbIDXDefrag 
			;
		}

		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so clone() does not throw and null is not
				// returned in practice.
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


		// Checked after the row is created, so a null result set discards that row and returns
		// null.
		if(null == rs)
			return null;

		rrow.numbIDXDefrag = rs.getString(1);

		return rrow;
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning a single row if available
	 */
	public static ResultRow getOneRow(	)
        throws PersistenceException
	{
		SelectNumbIDXDefrag q = new SelectNumbIDXDefrag();
		// The second argument is true in every execute call in this class, while the other queries
		// shown pass false.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement with the enterprise migration
	 * executor, returning a single row if available
	 */
	public static ResultRow getOneRowEnterpriseMigration(	)
        throws PersistenceException
	{
		// The thread default executor is replaced only for the execute call and restored in
		// finally even if it throws.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectNumbIDXDefrag q = new SelectNumbIDXDefrag();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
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
		SelectNumbIDXDefrag q = new SelectNumbIDXDefrag();
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
	public void execute()	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(		)
        throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectNumbIDXDefrag q = new SelectNumbIDXDefrag();
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	private Iterator<ResultRow> s_it = null;
	public SelectNumbIDXDefrag(
	)
	{
		super();
	}

	/**
	 * The query has no ? markers, so there is nothing to bind.
	 */
	@Override
    protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
	}

	/**
	 * The cursor is created on first use and kept; once exhausted, further calls keep returning
	 * null.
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
