package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

/**
 * Selects the defragmentation check value from the database maintenance table.
 */
public final class SelectCheckDefrag extends AbstractListSelectStatement<SelectCheckDefrag.ResultRow>
{
    /**
     * There is no WHERE clause, so every row of dbmaintenance is returned; getOneRow takes
     * whichever comes first.
     */
    private static final String s_SQL =
      "SELECT CHECKDEFRAG FROM " +
      "dbmaintenance ";

    
    
    public String getSqlString()
    {
      return s_SQL;
    }
    /**
     * Derived but not used here, since the only column is read as a String.
     */
    private static final String tableName =     SqlCalendarUtils.getTableNameFromSQL("SELECT CHECKDEFRAG FROM @tab(DBMAINTENANCE)");

    
    

    /**
     * Per instance despite the s_ prefix; created lazily by nextRow.
     */
    private java.util.Iterator<ResultRow> s_it = null;

    /**
     * Container class for the values read from the database.
     */
    public static final class ResultRow implements Cloneable
    {
        

        
        public String checkDefrag;

        /**
         * Generates a String from the member variables.
         * @return a String containing the member variables.
         */
        public String toString()
        {
            StringBuffer b = new StringBuffer();
                        b.append("checkDefrag=").append(checkDefrag);
            return b.toString();
        }

        /**
         * Returns a ResultRow containing a copy of the member values.
         * @return a copy of the values in this ResultRow or null if copy not supported.
         */
        public ResultRow copy()
        {
            try
            {
                return (ResultRow)clone();
            }
            catch (java.lang.CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    /**
     * Creates a ResultRow from the given resultSet.
     * @param rs the row from which to read the values.
     * @exception java.sql.SQLException if a database error occurs reading values.
     */
    protected ResultRow buildResultRowObject(java.sql.ResultSet rs) throws java.sql.SQLException
    {
        ResultRow rrow = new ResultRow();

        // The row is allocated before this check and discarded on null.
        if (null == rs)
            {return null;}

        // The check value is kept as a String and is null when the column is NULL.
        rrow.checkDefrag = rs.getString(1);

        return rrow;
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to
    * build the ResultRow objects.
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRow()
        throws PersistenceException
    {
        SelectCheckDefrag q = new SelectCheckDefrag();
        // Unlike the queries keyed by account, this passes true as the second executeStatement
        // flag; every entry point in this class does the same.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.nextRow();
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes
    * with the enterprise migration statement executor.
    * Calls subclass to build the ResultRow objects.
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRowEnterpriseMigration()
        throws PersistenceException
    {
        // Reset happens in finally so the thread's default executor is restored even on failure.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectCheckDefrag q = new SelectCheckDefrag();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    /**
     * Returns the results for this execute or an empty array if there are none.
     * Creates all required objects, binds parameters and executes.
     * Calls subclass to build the ResultRow objects.
     * @return ResultRow[] the array.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow[] getArray()
        throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList();
        // An empty table gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }
    /**
    * Returns the results for this execute or an empty list if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to build the ResultRow objects.
     * @return List the result list.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayList()
        throws PersistenceException
    {
        SelectCheckDefrag q = new SelectCheckDefrag();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }
    /**
    * Executes this statement with the configured auto-commit setting.
    * @exception PersistenceException if a database error occurs executing the query.
    */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }
    /**
    * Returns the results for the execute or an empty list if there are none.
    * Creates all required objects, binds parameters and executes
    * with the enterprise migration statement executor.
    * Calls subclass to build the ResultRow objects.
    * @return List the results.
    * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayListEnterpriseMigration()
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectCheckDefrag q = new SelectCheckDefrag();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    /**
    * This query has no parameters to bind.
    * @param statement the PreparedStatement.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        
        }
    /**
    *  Returns the next row or null if no next row.
    * Creates an iterator as needed from the results.
    * @return ResultRow the row.
    */
    public ResultRow nextRow()
    {
        // Later calls continue the same iterator; once it is exhausted every call returns null.
        if (s_it == null)
        {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext())
        {
            return null;
        }
        return s_it.next();
    }
    /**
    * Creates the statement.
    */
    public SelectCheckDefrag()
    {
       super();
    }

}
