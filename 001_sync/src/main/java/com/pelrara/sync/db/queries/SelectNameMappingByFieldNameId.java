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
public final class SelectNameMappingByFieldNameId
        extends AbstractListSelectStatement<SelectNameMappingByFieldNameId.ResultRow>
{

    /**
     * Used for DB2 and as the fallback when no other database type matches; all four variants
     * select the same column by the same single parameter.
     */
    private static final String s_SQLDB2 = "SELECT TS_FIELD_NAME FROM ts_field_name WHERE TS_FIELD_NAME_ID=?";

    // Microsoft SQL Server specific
    private static final String s_SQLServer = "SELECT TS_FIELD_NAME FROM ts_field_name WHERE TS_FIELD_NAME_ID=?";

    // Derby specific, with a DERBY-PROPERTIES hint naming the primary key constraint
    private static final String s_SQLCloudscape = "SELECT TS_FIELD_NAME FROM ts_field_name " +
                                   " --DERBY-PROPERTIES constraint=PK_TS_FIELD_NAME \r"+
                                   " WHERE TS_FIELD_NAME_ID=?";
    // MySQL specific
    private static final String s_MySQL = "SELECT TS_FIELD_NAME FROM ts_field_name WHERE TS_FIELD_NAME_ID=?";

    /**
     * Computed once when the class loads; it is never read inside this class.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL( "select ts_field_name from @tab(ts_field_name)@derbyconstraint(PK_TS_FIELD_NAME)where ts_field_name_id=?" );

    @Override
    public String getSqlString()
    {
        // Checks run in order SQL Server, MySQL, then Cloudscape, so a connection reporting more
        // than one type gets the first match.
        if(isSQLServer())
            return s_SQLServer;
        if( isMySQL() )
            return( s_MySQL );        
        return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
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
		 * The column value of TS_FIELD_NAME
		 * return type: java.lang.String
		 */
		public String tsFieldName;
		/**
		* Create a string representation of this row
		*
		* @return a string representation of this row
		*/
		@Override
		public String toString() {
			return 		"tsFieldName=" + tsFieldName 
			;
		}

		public ResultRow copy() {
			try {
				// ResultRow implements Cloneable, so clone() does not throw here and the catch
				// branch is not reached.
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


		// The row object is created before this check, so a null result set still allocates one;
		// the caller gets null either way.
		if(null == rs)
			return null;

		rrow.tsFieldName = rs.getString(1);

		return rrow;
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning a single row if available
	 */
	public static ResultRow getOneRow(/*IN*/ long tsFieldNameId)
        throws PersistenceException
	{
		SelectNameMappingByFieldNameId q = new SelectNameMappingByFieldNameId(tsFieldNameId);
		// The second argument is false here, unlike the DBMAINTENANCE query, which passes true.
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement with the enterprise migration
	 * executor, returning a single row if available
	 */
	public static ResultRow getOneRowEnterpriseMigration(	/*IN*/ long tsFieldNameId)
        throws PersistenceException
	{
		// The executor is set per thread and is reset in the finally block, so a failing execute
		// does not leave later statements on this thread using the migration executor.
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectNameMappingByFieldNameId q = new SelectNameMappingByFieldNameId(tsFieldNameId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// Rows are read after the executor is reset, so only the execute call runs under the
		// migration executor.
		return q.nextRow();
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as an array
	 */
	public static ResultRow[] getArray(	/*IN*/ long tsFieldNameId)
        throws PersistenceException
	{
		List<ResultRow> v = getArrayList( tsFieldNameId );
		return v.toArray(new ResultRow[v.size()]);
	}
	/**
	 * Helper static method that executes an instance of the Statement, returning all rows as a list
	 */
	public static List<ResultRow> getArrayList(	/*IN*/ long tsFieldNameId)
        throws PersistenceException
	{
		SelectNameMappingByFieldNameId q = new SelectNameMappingByFieldNameId(tsFieldNameId);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		return q.getResults();
	}
	public void execute()	throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
	}
	public static List<ResultRow> getArrayListEnterpriseMigration(		/*IN*/ long tsFieldNameId		)
        throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
		SelectNameMappingByFieldNameId q = new SelectNameMappingByFieldNameId(tsFieldNameId);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
	
	/**
	 * Despite the s_ prefix this is an instance field, so each query object keeps its own cursor
	 * for nextRow.
	 */
	private Iterator<ResultRow> s_it = null;
	private final long m_tsFieldNameId;
	public SelectNameMappingByFieldNameId(
        long tsFieldNameId
	)
	{
		super();
		m_tsFieldNameId = tsFieldNameId;
	}

	@Override
    protected void setParameters(PreparedStatement statement)
		throws java.sql.SQLException
	{
		// Index 1 matches the single ? in every SQL variant.
		statement.setLong(1, m_tsFieldNameId);
	}

	/**
	 * Each call advances a cursor created lazily over getResults(); it returns null once the rows
	 * are used up, including when there were none.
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
