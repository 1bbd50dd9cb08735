package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

/**
 * Selects the change history entries of an account ordered by time.
 */
public final class SelectChangeHistoryForUser extends AbstractListSelectStatement<SelectChangeHistoryForUser.ResultRow>
{
    /**
     * The ascending TIME order makes getOneRow return the oldest entry for the account.
     */
    private static final String s_SQL =
      "SELECT TIME,TS_DEVICE_NAME,DATA FROM " +
      "change_history " +
      "WHERE " +
      "TS_ACCOUNT_ID=? " +
      "ORDER BY TIME ASC";

    
    
    public String getSqlString()
    {
      return s_SQL;
    }
    /**
     * The table name selects the calendar used to read the TIME column in buildResultRowObject.
     */
    private static final String tableName =     SqlCalendarUtils.getTableNameFromSQL("select TIME,TS_DEVICE_NAME,DATA from @tab(CHANGE_HISTORY)where TS_ACCOUNT_ID=? ORDER BY TIME ASC");

    
    

    /**
     * Per instance despite the s_ prefix; created lazily by nextRow.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_accountId;

    /**
     * Container class for the values read from the database.
     */
    public static final class ResultRow implements Cloneable
    {
        

        
        /**
         * Read with the table's calendar, so the instant depends on the time zone configured for
         * change_history.
         */
        public java.sql.Timestamp entryTime;

        
        public String ts_Device_Name;

        
        public byte[] data;

        /**
         * Generates a String from the member variables.
         * @return a String containing the member variables.
         */
        public String toString()
        {
            StringBuffer b = new StringBuffer();
                        b.append("entryTime=").append(entryTime).append("\n");
            b.append("ts_Device_Name=").append(ts_Device_Name).append("\n");
            // Appends the array's identity text, not its contents.
            b.append("data=").append(data);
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

        // Column positions follow the SELECT list: TIME, TS_DEVICE_NAME, DATA.
        rrow.entryTime = rs.getTimestamp(1, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.ts_Device_Name = rs.getString(2);
        // Null when DATA is SQL NULL.
        rrow.data = rs.getBytes(3);

        return rrow;
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to
    * build the ResultRow objects.
     * @param accountId
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRow(long accountId)
        throws PersistenceException
    {
        // Returns only the earliest entry because of the ORDER BY; the rest are fetched and
        // dropped.
        SelectChangeHistoryForUser q = new SelectChangeHistoryForUser(accountId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes
    * with the enterprise migration statement executor.
    * Calls subclass to build the ResultRow objects.
     * @param accountId
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRowEnterpriseMigration(long accountId)
        throws PersistenceException
    {
        // Reset happens in finally, so a failed query does not leave the migration executor on
        // this thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeHistoryForUser q = new SelectChangeHistoryForUser(accountId);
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
     * @param accountId
     * @return ResultRow[] the array.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow[] getArray(long accountId)
        throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList(accountId);
        // An account with no history gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }
    /**
    * Returns the results for this execute or an empty list if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to build the ResultRow objects.
    * @param accountId
     * @return List the result list.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayList(long accountId)
        throws PersistenceException
    {
        SelectChangeHistoryForUser q = new SelectChangeHistoryForUser(accountId);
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
     * @param accountId
    * @return List the results.
    * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long accountId)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeHistoryForUser q = new SelectChangeHistoryForUser(accountId);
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
    * Creates the statement with the value to bind.
    * @param accountId
    * @see #getArray
    * @see #getArrayList
    * @see #getOneRow
    */
    public SelectChangeHistoryForUser(long accountId)
    {
        super();
        m_accountId = accountId;
    }

    /**
     * Binds parameters for the this query.
     * @param statement the PreparedStatement to bind values.
     * @exception java.sql.SQLException if a database error occurs binding values.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        // The single placeholder is the account id.
        statement.setLong(1, m_accountId);
        }
    /**
    *  Returns the next row or null if no next row.
    * Creates an iterator as needed from the results.
    * @return ResultRow the row.
    */
    public ResultRow nextRow()
    {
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

}
