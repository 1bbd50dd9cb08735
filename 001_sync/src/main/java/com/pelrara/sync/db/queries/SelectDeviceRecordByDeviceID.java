package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.util.Configuration;

import java.util.List;

/**
 * Reads one device's sync timestamp record by account id and device name. The columns are id,
 * description, sync time and sync count.
 */
public final class SelectDeviceRecordByDeviceID extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDeviceRecordByDeviceID.ResultRow>
{
    // The appropriate prepared statement for the type of database
    private static final String s_SQLDB2 = "SELECT TS_DEVICE_ID,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT "
                                         + "FROM ts_sync_timestamp "
                                         + "WHERE TS_ACCOUNT_ID=? "
                                         + "AND TS_DEVICE_NAME=?";

    // SQL Server version
    private static final String s_SQLServer = "SELECT TS_DEVICE_ID,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT "
                                            + "FROM ts_sync_timestamp "
                                            + "WHERE TS_ACCOUNT_ID=? "
                                            + "AND TS_DEVICE_NAME=?";

    /**
     * The Derby override is a line comment, so the \r that ends it is required. Without the line
     * break, the WHERE clause would become part of the comment.
     */
    private static final String s_SQLCloudscape = "SELECT TS_DEVICE_ID,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT "
                                                + "FROM ts_sync_timestamp  --DERBY-PROPERTIES index=IDX_TS_SYNC_TSTMP_3 \r "
                                                + "WHERE TS_ACCOUNT_ID=? "
                                                + "AND TS_DEVICE_NAME=?";

    private static final String s_MySQL = "SELECT TS_DEVICE_ID,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT "
                                        + "FROM ts_sync_timestamp "
                                        + "WHERE TS_ACCOUNT_ID=? "
                                        + "AND TS_DEVICE_NAME=?";

    // The primary table of the query
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(""
                                          + "select ts_device_id,ts_device_description,ts_time_sync_in_gud,ts_sync_count from @tab(ts_sync_timestamp)@derbyindex(IDX_TS_SYNC_TSTMP_3)"
                                          + "where ts_account_id=? and ts_device_name=?");

    /**
     * The actual object returned for each row of the result set.
     */
    public final static class ResultRow implements Cloneable
    {

        public long  deviceId;
        public String  deviceDescription;
        public long   timeSyncInGud;
        public long syncCount;

        /**
         * Returns a string representation of the object.
         * 
         * @return java.lang.String
         */
        public java.lang.String toString()
        {
            return "deviceId=" + deviceId + 
                   "\ndeviceDescription=" + deviceDescription + 
                   "\ntimeSyncInGud=" + timeSyncInGud +
                   "\nsyncCount=" + syncCount;
        }

        /**
         * Makes a copy of the object.
         * 
         * @return com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID.ResultRow Cloned object
         */
        public SelectDeviceRecordByDeviceID.ResultRow copy()
        {
            // This is a shallow clone, so the copy shares the same deviceDescription String.
            // Strings are immutable, so sharing it has no effect.
            try
            {
                return (SelectDeviceRecordByDeviceID.ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    // Returns an object to represent the row. This is called in the parent for each row in the
    // result set
    protected SelectDeviceRecordByDeviceID.ResultRow buildResultRowObject(final java.sql.ResultSet rs)
                                                  throws java.sql.SQLException
    {
        // The row is created before the null check and is unused when rs is null.
        SelectDeviceRecordByDeviceID.ResultRow rrow = new SelectDeviceRecordByDeviceID.ResultRow();

        if (null == rs)
            return null;

        // Fetch the columns by ordinal position in rs rather than by name
        int nCurrParam = 1;
        // The positions 1 to 4 must follow the SELECT list order: id, description, sync time,
        // count.
        rrow.deviceId = rs.getLong(nCurrParam++);
        rrow.deviceDescription = rs.getString(nCurrParam++);
        rrow.timeSyncInGud = rs.getLong(nCurrParam++);
        rrow.syncCount = rs.getLong(nCurrParam++);

        return rrow;
    }

    /**
     * Gets one row from the statement. Used for a query which you expect one row from; saves people
     * messing around with Iterators and calling execute() etc.
     * 
     * @return the result row, or null if no matches were found.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDeviceRecordByDeviceID.ResultRow getOneRow(final long accountid, final String deviceName)
                            throws com.pelrara.sync.db.PersistenceException
    {
        // If no record matches, the result list is empty and nextRow returns null.
        SelectDeviceRecordByDeviceID q = new SelectDeviceRecordByDeviceID(accountid, deviceName);

        // These device record queries pass false as the second argument, where the count query
        // passes true.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);

        return q.nextRow();
    }

    /**
     * Gets one row from the statement. Used for a query which you expect one row from; saves people
     * messing around with Iterators and calling execute() etc. Also, this method runs the statement
     * with the Enterprise Migration statement executor.
     * 
     * @return the result row, or null if no matches were found.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDeviceRecordByDeviceID.ResultRow getOneRowEnterpriseMigration(final long accountid, 
                                                                               final String deviceName)
                                                                                                            throws com.pelrara.sync.db.PersistenceException
    {
        // The thread-default executor must be set before executeStatement. It is cleared in
        // finally, so an exception does not leak it to the thread.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDeviceRecordByDeviceID q = new SelectDeviceRecordByDeviceID(accountid, deviceName);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // The row is served from results already gathered while the migration executor was active.
        return q.nextRow();
    }

    /**
     * Gets one or more rows from the statement. Used for a query which you expect either zero or one
     * row from; saves people messing around with Iterators and calling execute() etc.
     * 
     * @return the array of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDeviceRecordByDeviceID.ResultRow[] getArray(final long accountid, 
                                                                final String deviceName)
                            throws com.pelrara.sync.db.PersistenceException
    {
        List<ResultRow> v = getArrayList(accountid, deviceName);
        // A presized array means toArray returns this same array. Its length is 0 when no record
        // matches.
        return v.toArray(new SelectDeviceRecordByDeviceID.ResultRow[v.size()]);
    }

    /**
     * Gets one or more rows from the statement as a List instead of an array. Used for a query
     * which you expect either zero or one row from; saves people messing around with Iterators and
     * calling execute() etc.
     * 
     * @return the list of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static List<ResultRow> getArrayList(final long accountid,
                                                  final String deviceName)
                                                                              throws com.pelrara.sync.db.PersistenceException
    {
        SelectDeviceRecordByDeviceID q = new SelectDeviceRecordByDeviceID(accountid, deviceName);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    public void execute() throws com.pelrara.sync.db.PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    /**
     * Gets one or more rows from the statement as a List instead of an array. Used for a query
     * which you expect either zero or one row from; saves people messing around with Iterators and
     * calling execute() etc. Also, this method runs the statement with the Enterprise Migration
     * statement executor.
     *     
     * @return the list of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static List<ResultRow> getArrayListEnterpriseMigration(final long accountid,
                                                  final String deviceName)
                                                                             throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDeviceRecordByDeviceID q = new SelectDeviceRecordByDeviceID(accountid, deviceName);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        return q.getResults();
    }

    // the actual sql string to be issued to the database
    public java.lang.String getSqlString()
    {

        // DB2 is the default branch for any database not matched above.
        if (isSQLServer())
        {
            return s_SQLServer;
        }
        else if (isMySQL())
        {
            return s_MySQL;
        }
        else if (isCloudscape())
        { // just for derby
            return s_SQLCloudscape;
        }
        else
        {
            return s_SQLDB2;
        }
    }

	// our constructor
    public SelectDeviceRecordByDeviceID(final long accountid, 
    		                    final String deviceName)
    {
        m_accountid = accountid;
        m_deviceName = deviceName;
    }

    /**
     * Sets the query parameters on the prepared statement, in the order of the placeholders.
     * java.sql.PreparedStatement statement prepared statement that params are added to.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        int nCurrParam = 1;
        // Binding order: account id first, then device name, matching the WHERE clause.
        statement.setLong(nCurrParam++, m_accountid);
        statement.setString(nCurrParam++, m_deviceName);
    }

    /**
     * Returns the next row of the results. Can continue to return objects till there are
     * no more rows left, then returns null.
     */
    public SelectDeviceRecordByDeviceID.ResultRow nextRow()
    {
        // The iterator is created lazily once. Repeated calls step through the rows and then keep
        // returning null.
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }

    // The parameters
    private final long                m_accountid;
    private final String            m_deviceName;

    // the Iterator of results to allow a while loop to be used with nextRow()
    private java.util.Iterator<SelectDeviceRecordByDeviceID.ResultRow>                        s_it = null;
}
