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
* Selects the account ids that occur more than once in the ts_filters table.
*/
public final class SelectDupFromTSFilters
    extends AbstractListSelectStatement<SelectDupFromTSFilters.ResultRow>
{
     /**
      * HAVING 1<COUNT(*) keeps only account ids with at least two filter rows; each such id is
      * returned once.
      */
     private static final String s_SQL = "SELECT ACCOUNT_ID FROM ts_filters GROUP BY ACCOUNT_ID HAVING 1<COUNT(*)";
     private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("SELECT ACCOUNT_ID FROM @tab(TS_FILTERS)GROUP BY ACCOUNT_ID HAVING 1<COUNT(*)");
     public String getSqlString()
     {
       return s_SQL;
     }
    /** Iterator for retrieving values one at a time.  */
    private Iterator<ResultRow> s_it = null;

    /**
    * Represents a single row returned by the query in the form of named 
    *  members of the correct data type.
    */
    public static final class ResultRow
        implements Cloneable
    {
        /**
         * Filled from result column 1; a SQL NULL reads as 0.
         */
        public long accountId;


        public String toString()
        {
            // Produces e.g. "accountId=7".
            StringBuffer buffer = new StringBuffer();
            buffer.append("accountId=").append(accountId);
            return buffer.toString();
        }

       /**
       *  Returns a shallow copy of this row, or null if it cannot be cloned.
       *
       * @return a copy of the result row.
       */
       public ResultRow copy()
       {
           try {
              // The only field is a primitive, so the copy is fully independent.
              return (ResultRow)clone();
            }
            catch (CloneNotSupportedException cnse) {
              // Callers must handle null here even though the class declares Cloneable.
              return null;     
            }
        }

    }

    /**
     * Only column 1 is read, matching the single column selected by s_SQL.
     */
    protected ResultRow buildResultRowObject(ResultSet set)
        throws SQLException
    {
        ResultRow rrow = new ResultRow();

        // A null result set yields null rather than an empty row.
        if (null == set)
            return null;

        rrow.accountId = set.getLong(1);

        return rrow;
    }

    protected void setParameters(PreparedStatement stmnt)
        throws SQLException
    {
    }

  /**
   * Creates a SQL query to execute, executes it returning a single row
   * containing the result values of the result set.
   *
   * @see SelectDupFromTSFilters.ResultRow
   * @return a named data object containing the values of the returned row.
   * @exception PersistenceException if there is a problem during the creation
   *  parsing, or binding of the SQL query or a problem during the execution,
   *  or retrieval of data returned from the query.
   */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        // A fresh instance per call, so no iterator state is shared between calls.
        SelectDupFromTSFilters q = new SelectDupFromTSFilters();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false); 
        // Only the first duplicate account id is returned; null when there are none.
        return q.nextRow();
    }

    /**
    * Creates a SQL query to execute, executes it returning a single row
    * containing the result values of the result set.
    *
    * @see SelectDupFromTSFilters.ResultRow
    * @return a named data object containing the values of the returned row.
    * @exception PersistenceException if there is a problem during the creation
    *  parsing, or binding of the SQL query or a problem during the execution,
    *  or retrieval of data returned from the query.
    */
     
    public static ResultRow getOneRowEnterpriseMigration() 
            throws PersistenceException
     {
        // Run on a thread-default enterprise migration executer, reset afterwards.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // Created after the thread default is set, and executed inside the try so the reset always
        // runs.
        SelectDupFromTSFilters q = new SelectDupFromTSFilters();
        try
        {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
                //-Reset back to default.
                 StatementExecuter.resetThreadDefaultStatementExecuter(); 
        }

        // Rows are read from q after the reset, so reading them does not depend on the thread
        // default executer.
        return q.nextRow();
     }

   /**
    * Creates a SQL query to execute, executes it returning an array of rows
    * containing the result values of a query that resulted in its result set
    *
    * @see SelectDupFromTSFilters.ResultRow
    * @return an array of rows containing the values of a query's result set.
    * @exception PersistenceException if there is a problem during the creation
    *  parsing, or binding of the SQL query or a problem during the execution,
    *  or retrieval of data returned from the query.
    */
    public static ResultRow []getArray()
        throws PersistenceException
    {
        List<ResultRow> v = getArrayList();
        // An empty list gives a zero-length array, never null.
        return v.toArray(new ResultRow[v.size()]);       
    }

   /**
    * Creates a SQL query to execute, executes it returning a list of rows
    * containing the result values of a query that resulted in its result set
    *
    * @see SelectDupFromTSFilters.ResultRow
    * @return a list of rows containing the values of a query's result set.
    * @exception PersistenceException if there is a problem during the creation
    *  parsing, or binding of the SQL query or a problem during the execution,
    *  or retrieval of data returned from the query.
    */
    public static List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectDupFromTSFilters q = new SelectDupFromTSFilters();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /*-
     * Executes the query on this instance so its rows can be read with nextRow().
     */
    public void execute()
        throws PersistenceException
    {
        // Must run before nextRow(), which otherwise iterates whatever getResults() holds.
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    
    /*-
     * Like getArrayList(), but executes on a thread-default
     * EnterpriseMigrationStatementExecutor, which is reset afterwards.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        // Set before the try, so a failure in this call leaves nothing to reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDupFromTSFilters q = new SelectDupFromTSFilters();
        try
        {
                q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
                StatementExecuter.resetThreadDefaultStatementExecuter();
         }
         // Results are taken after the thread default has been restored.
         return q.getResults();
       }

   /**
    * Returns the next row of the executed query's result set, one row per call.
    * <P>
    *  For example:<BR>
    * <pre>
    *    SelectDupFromTSFilters stmt = new SelectDupFromTSFilters();
    *    stmt.execute();
    *    SelectDupFromTSFilters.ResultRow row;
    *    while ((row = stmt.nextRow()) != null)
    *    {
    *         ... read values from the row ...
    *    }
    * </pre>
    * 
    * @return A Row of a query's result set. Null is returned if there are no more rows.
    */
    public ResultRow nextRow()
    {
        // The iterator is created on the first call and reused, so rows are handed out once;
        // running execute() again does not restart it.
        if (s_it == null) {
            s_it = getResults().iterator();
        }

        // Null marks the end of the rows, including when there were none.
        if (!s_it.hasNext()) {
            return null;
        }

        return s_it.next();
    }
}
