package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

/**
 * Selects the change data and folder record id of a record mapping.
 */
public final class SelectChangeDataFolderGudRecordId extends AbstractListSelectStatement<SelectChangeDataFolderGudRecordId.ResultRow>
{
    /**
     * All four dialect strings select the same two columns in the same order, which
     * buildResultRowObject reads by position 1 and 2.
     */
    private static final String s_SQLDB2 =
      "SELECT TS_CHANGE_DATA,TS_FOLDER_GUD_RECORD_ID FROM " +
      "ts_record_mapping " +
      "WHERE " +
      "TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? " +
      "AND TS_DEVICE_ID=?";

    private static final String s_SQLServer =
      "SELECT TS_CHANGE_DATA,TS_FOLDER_GUD_RECORD_ID FROM " +
      "ts_record_mapping " +
      "WHERE " +
      "TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? " +
      "AND TS_DEVICE_ID=?";

    /**
     * The Derby properties comment forces use of the PK_TS_RECORD_MAP constraint; the \r ends that
     * comment so the WHERE clause is still parsed as SQL.
     */
    private static final String s_SQLCloudscape = "SELECT TS_CHANGE_DATA,TS_FOLDER_GUD_RECORD_ID FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String s_MySQL =
      "SELECT TS_CHANGE_DATA,TS_FOLDER_GUD_RECORD_ID FROM " +
      "ts_record_mapping " +
      "WHERE " +
      "TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? " +
      "AND TS_DEVICE_ID=?";
    
    public String getSqlString()
    {
      // SQL Server and MySQL are tested before Cloudscape, and DB2 is the fallback when no other
      // dialect matches.
      if (isSQLServer())
      {
        return s_SQLServer;
      }
      else if (isMySQL()) {
            return s_MySQL;
      }
      return (isCloudscape() ? s_SQLCloudscape : s_SQLDB2);
    }
    /**
     * Derived once when the class loads; this class never reads it, since neither column is a
     * timestamp.
     */
    private static final String tableName =     SqlCalendarUtils.getTableNameFromSQL("select ts_change_data,ts_folder_gud_record_id from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?");

    
    

    /**
     * Per instance despite the s_ prefix; created lazily by nextRow, so each query object iterates
     * its own results once.
     */
    private java.util.Iterator<ResultRow> s_it = null;
    private final long m_ACCOUNTID;
    private final long m_tsGudRecordId;
    private final long m_tsDeviceID;

    /**
     * Container class for the values read from the database.
     */
    public static final class ResultRow implements Cloneable
    {
        

        
        public int tsChangeData;

        
        public long tsFolderGudRecordId;

        /**
         * Generates a String from the member variables.
         * @return a String containing the member variables.
         */
        public String toString()
        {
            StringBuffer b = new StringBuffer();
                        b.append("tsChangeData=").append(tsChangeData).append("\n");
            b.append("tsFolderGudRecordId=").append(tsFolderGudRecordId);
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

        // The row object is built before this check, so a null result set allocates one row and
        // then discards it.
        if (null == rs)
            {return null;}

        // getInt yields 0 for SQL NULL, so a missing change value cannot be told apart from a
        // stored 0.
        rrow.tsChangeData = rs.getInt(1);
        // getLong yields 0 for SQL NULL in the folder record id.
        rrow.tsFolderGudRecordId = rs.getLong(2);

        return rrow;
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to
    * build the ResultRow objects.
     * @param ACCOUNTID
     * @param tsGudRecordId
     * @param tsDeviceID
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRow(long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
        throws PersistenceException
    {
        // The parameters identify one mapping, so normally at most one row comes back; any further
        // rows are ignored.
        SelectChangeDataFolderGudRecordId q = new SelectChangeDataFolderGudRecordId(ACCOUNTID, tsGudRecordId, tsDeviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    /**
    * Returns the results for this execute or null if there are none.
    * Creates all required objects, binds parameters and executes
    * with the enterprise migration statement executor.
    * Calls subclass to build the ResultRow objects.
     * @param ACCOUNTID
     * @param tsGudRecordId
     * @param tsDeviceID
     * @return ResultRow the Resultrow
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow getOneRowEnterpriseMigration(
        long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
        throws PersistenceException
    {
        // The executor is installed per thread before the query runs and is reset in finally, so
        // later statements on this thread use the default again, even if execution throws.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeDataFolderGudRecordId q = new SelectChangeDataFolderGudRecordId(ACCOUNTID, tsGudRecordId, tsDeviceID);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reads results already fetched, after the executor has been reset.
        return q.nextRow();
    }
    /**
     * Returns the results for this execute or an empty array if there are none.
     * Creates all required objects, binds parameters and executes.
     * Calls subclass to build the ResultRow objects.
     * @param ACCOUNTID
     * @param tsGudRecordId
     * @param tsDeviceID
     * @return ResultRow[] the array.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static ResultRow[] getArray(long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
        throws PersistenceException
    {
        java.util.List<ResultRow> v = getArrayList(ACCOUNTID, tsGudRecordId, tsDeviceID);
        // Sized to the list so toArray fills this array rather than allocating another; an empty
        // list gives a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }
    /**
    * Returns the results for this execute or an empty list if there are none.
    * Creates all required objects, binds parameters and executes.
    * Calls subclass to build the ResultRow objects.
    * @param ACCOUNTID
     * @param tsGudRecordId
     * @param tsDeviceID
     * @return List the result list.
     * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayList(long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
        throws PersistenceException
    {
        SelectChangeDataFolderGudRecordId q = new SelectChangeDataFolderGudRecordId(ACCOUNTID, tsGudRecordId, tsDeviceID);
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
     * @param ACCOUNTID
     * @param tsGudRecordId
     * @param tsDeviceID
    * @return List the results.
    * @exception PersistenceException if a database error occurs executing the query.
    */
    public static java.util.List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
        throws PersistenceException
    {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectChangeDataFolderGudRecordId q = new SelectChangeDataFolderGudRecordId(ACCOUNTID, tsGudRecordId, tsDeviceID);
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
    * Creates the statement with the values to bind.
    * @param ACCOUNTID
    * @param tsGudRecordId
    * @param tsDeviceID
    * @see #getArray
    * @see #getArrayList
    * @see #getOneRow
    */
    public SelectChangeDataFolderGudRecordId(long ACCOUNTID, long tsGudRecordId, long tsDeviceID)
    {
        super();
        m_ACCOUNTID = ACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        m_tsDeviceID = tsDeviceID;
    }

    /**
     * Binds parameters for the this query.
     * @param statement the PreparedStatement to bind values.
     * @exception java.sql.SQLException if a database error occurs binding values.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        // Bind order must match the placeholder order in every dialect string: account, record,
        // device.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_tsGudRecordId);
        statement.setLong(3, m_tsDeviceID);
        }
    /**
    *  Returns the next row or null if no next row.
    * Creates an iterator as needed from the results.
    * @return ResultRow the row.
    */
    public ResultRow nextRow()
    {
        // A second call continues from where the previous call stopped rather than starting over.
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
