package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

/**
 * Selects the current database timestamp.
 */
public final class SelectCheckPrimary extends AbstractListSelectStatement<SelectCheckPrimary.ResultRow>
{
    /**
     * The DB2 and Cloudscape forms use "current timestamp" and the others "current_timestamp";
     * guidnext only supplies a FROM target, and each of its rows yields one timestamp.
     */
    private static final String s_SQLDB2 =
      "SELECT current timestamp  FROM " +
      "guidnext ";

    private static final String s_SQLServer =
      "SELECT current_timestamp  FROM " +
      "guidnext ";

    private static final String s_SQLCloudscape =
      "SELECT current timestamp  FROM " +
      "guidnext ";

    private static final String s_MySQL =
      "SELECT current_timestamp  FROM " +
      "guidnext ";

    public String getSqlString()
    {
      if (isSQLServer())
      {
        return s_SQLServer;
      }
      else if (isMySQL()) {
            return s_MySQL;
      }
      // Any dialect not detected as SQL Server, MySQL or Cloudscape gets the DB2 form.
      return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
    }

    /**
     * The calendar for guidnext decides how the server timestamp becomes a Timestamp instant.
     */
    private static final String tableName =     SqlCalendarUtils.getTableNameFromSQL("select @sysdate from @tab(guidnext)");

    /**
     * Per instance despite the s_ prefix; created lazily by nextRow.
     */
    private java.util.Iterator<ResultRow> s_it = null;

    /**
     * Container class for the values read from the database.
     */
    public static final class ResultRow implements Cloneable
    {



        public java.sql.Timestamp date;

        /**
         * Generates a String from the member variables.
         * @return a String containing the member variables.
         */
        public String toString()
        {
            StringBuffer b = new StringBuffer();
                        b.append("date=").append(date);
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

        if (null == rs)
            {return null;}

        // The server's time is read through the table calendar, so a calendar set up wrongly
        // shifts the returned instant.
        rrow.date = rs.getTimestamp(1, SqlCalendarUtils.getCalendarInstanceForTable(tableName));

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
        SelectCheckPrimary q = new SelectCheckPrimary();
        // Second executeStatement flag is false here, unlike SelectCheckDefrag.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        // The first row's timestamp is enough; if guidnext has several rows the others are
        // ignored.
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
        // The thread default is restored in finally whether or not execution succeeds.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectCheckPrimary q = new SelectCheckPrimary();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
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
        // An empty guidnext gives a zero-length array, and getOneRow gives null.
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
        SelectCheckPrimary q = new SelectCheckPrimary();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    /**
    * Executes this statement with the configured auto-commit setting.
    * @exception PersistenceException if a database error occurs executing the query.
    */
    public void execute()
        throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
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
        SelectCheckPrimary q = new SelectCheckPrimary();
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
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
        // Reusing the instance continues the same iterator rather than re-querying.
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
    public SelectCheckPrimary()
    {
       super();
    }

}
