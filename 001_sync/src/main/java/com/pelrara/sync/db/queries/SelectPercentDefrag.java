package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Runs a query with no parameters that returns the PERCENTDEFRAG column from dbmaintenance. All
 * access methods pass true as the second argument to executeStatement.
 */
public final class SelectPercentDefrag extends AbstractListSelectStatement<SelectPercentDefrag.ResultRow> {

    /**
     * This query is a single row, single column query to retrieve how fragmented the database is.
     */

    /**
     * Holds a single row in the result set.
     */
    public final static class ResultRow implements Cloneable {


        /**
         * The value is kept as text exactly as the database returns it. It is null when the column
         * is SQL NULL or when no row was built.
         */
        public String percentDefrag;


        /**
         * Returns a string containing the field values
         * of this single row of the result set.  May be useful for
         * debugging.
         * @return A string containing the columns of the row.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append( "percentDefrag=" );
            sb.append( this.percentDefrag );
            return sb.toString();
        }

        /**
         * Makes a copy of this row object.
         * @return A copy of the row object.
         */
        public ResultRow copy() {
            try {
                // ResultRow implements Cloneable, so the catch branch is not reached. The copy
                // shares the same String reference, which is fine because String is immutable.
                return (ResultRow)clone();
            } catch ( CloneNotSupportedException x ) {
                //			just in case...
                return null;
            }
        }

    }

    @Override
    protected ResultRow buildResultRowObject( ResultSet rs ) throws SQLException {
        ResultRow rrow = new ResultRow();
        // The row object is made before this check, so a null ResultSet returns null and the
        // object is discarded.
        if ( null == rs ) return null;
        int c = 1;
        rrow.percentDefrag = rs.getString(c++);
        return rrow;
    }


    /**
     * Runs the query and retrieves one row.
     * The statement is closed before
     * the result is returned.  This sort of method should only be called
     * if statement caching is enabled or if you are certain that there will
     * only be one row returned and the resources for the statement can be
     * released immediately.
     * @return Result row with columns selected.
     *  @throws PersistenceException if a problem occurs
     */

    public static ResultRow getOneRow( )
        throws PersistenceException {
        SelectPercentDefrag q = new SelectPercentDefrag();
        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
        // If dbmaintenance has no rows, this returns null. If it has several rows, only the first
        // is returned and the rest are ignored.
        return q.nextRow();
    }

    /**
     * Runs the query using a thread default statement executer
     * to prevent access of the database while that is being migrated
     * and retrieves one row.
     * The statement is closed (returned to pool if connection pooling is enabled)
     * before the result is returned.
     * @return Result row with columns selected.
     *  @throws PersistenceException if a problem occurs
     */

    public static ResultRow getOneRowEnterpriseMigration( )
        throws PersistenceException {
            // This must be set before executeStatement runs. The reset in finally stops the
            // migration executer from staying on the thread if the query throws.
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
            SelectPercentDefrag q = new SelectPercentDefrag();
            try {
                q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
            } finally {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return q.nextRow();
        }

    /**
     * Runs the query and converts the result set to an array.  This
     * closes (or returns to pool) the statement before the results are returned.
     * @return Result rows with columns selected in an array.
     * @throws PersistenceException if a problem occurs
     */

    public static ResultRow[] getArray(  )
        throws PersistenceException {
        java.util.List<ResultRow> v = getArrayList(  );
        ResultRow[] array = new ResultRow[ v.size() ];
        return v.toArray( array );
    }

    /**
     * Runs the query and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
     * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
     *  @throws PersistenceException if a problem occurs
     */

    public static java.util.List<ResultRow> getArrayList(  )
        throws PersistenceException {
        SelectPercentDefrag q = new SelectPercentDefrag();
        q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
        return q.getResults();
    }

    /**
     *  Executes the statement;  same as calling
     *  executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
     */
    public void execute() throws PersistenceException {
        executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
    }

    /**
     * Runs the query using a thread default statement executer
     * to prevent access of the database while that is being migrated
     * and retrieves all rows as an <code>Vector</code> or <code>ArrayList</code>.
     * @return Vector (or ArrayList) with list of result rows for all rows returned from select.
     *  @throws PersistenceException if a problem occurs
     */

    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(  )
        throws PersistenceException {
            StatementExecuter.setThreadDefaultStatementExecuter( new EnterpriseMigrationStatementExecutor() );
            SelectPercentDefrag q = new SelectPercentDefrag();
            try {
                q.executeStatement( Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true );
            } finally {
                StatementExecuter.resetThreadDefaultStatementExecuter();
            }
            return q.getResults();
        }

    /**
     * The query has no WHERE clause, so it reads every row of dbmaintenance.
     */
    private final static String s_SQL =
        "SELECT PERCENTDEFRAG"
        + " FROM dbmaintenance " ;

    /**
     * Gets the SQL string for this query.
     * @return SQLString for this query
     */
    @Override
    public String getSqlString() {
        return s_SQL;
    }

    private final static String tableName = com.pelrara.sync.db.SqlCalendarUtils.getTableNameFromSQL(
        "SELECT PERCENTDEFRAG FROM @tab(DBMAINTENANCE)");

    /**
     * The iterator is per instance, despite the s_ prefix. It is created lazily by nextRow.
     */
    private java.util.Iterator<ResultRow> s_it = null;

    /**
     * Create the query.
     */
    public SelectPercentDefrag( ) {

    }

    /**
     * The SQL has no ? placeholders, so no parameters are bound.
     */
    @Override
    protected void setParameters( PreparedStatement statement ) throws SQLException {
    }

    /**
     * Returns the next row of the result set as a <code>ResultRow</code> object.
     * The result set must have already
     * been computed.  If the result set is not already computed, the method
     * {@link AbstractListSelectStatement#executeStatement(boolean, boolean) executeStatement(boolean, boolean)}
     * must be called first with release statement set to false.
     * To retrieve the result set objects, use repeated calls to {@link #nextRow() nextRow()}
     * and then call release explicitly.
     * @return Result row with columns selected.  Returns null if there are no more rows.
     */

    public ResultRow nextRow() {
        // The iterator is created once from getResults(). After the last row, every call returns
        // null.
        if ( s_it == null ) s_it = getResults().iterator();
        if ( !s_it.hasNext() ) return null;
        return s_it.next();
    }



}
