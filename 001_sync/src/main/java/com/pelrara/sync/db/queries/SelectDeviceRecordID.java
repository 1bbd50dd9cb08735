package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.util.Configuration;

import java.util.List;

/**
 * Looks up the device-side record id mapped to a server record id for one account and device.
 */
public final class SelectDeviceRecordID extends com.pelrara.sync.db.AbstractListSelectStatement<SelectDeviceRecordID.ResultRow>
{
    // The appropriate prepared statement for the type of database
    private static final String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID "
                                         + "FROM ts_record_mapping "
                                         + "WHERE(TS_ACCOUNT_ID=?)"
                                         + "AND(TS_GUD_RECORD_ID=?)"
                                         + "AND(TS_DEVICE_ID=?)";

    // SQL Server version
    private static final String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID "
                                            + "FROM ts_record_mapping "
                                            + "WHERE(TS_ACCOUNT_ID=?)"
                                            + "AND(TS_GUD_RECORD_ID=?)"
                                            + "AND(TS_DEVICE_ID=?)";

    /**
     * The Derby hint names a constraint and is a line comment, so the trailing \r must stay.
     * Without it, the WHERE clause would be commented out.
     */
    private static final String s_SQLCloudscape = "SELECT TS_DEVICE_RECORD_ID "
                                                + "FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r "
                                                + "WHERE(TS_ACCOUNT_ID=?)"
                                                + "AND(TS_GUD_RECORD_ID=?)"
                                                + "AND(TS_DEVICE_ID=?)";

    private static final String s_MySQL = "SELECT TS_DEVICE_RECORD_ID "
                                        + "FROM ts_record_mapping "
                                        + "WHERE(TS_ACCOUNT_ID=?)"
                                        + "AND(TS_GUD_RECORD_ID=?)"
                                        + "AND(TS_DEVICE_ID=?)";

    // The primary table of the query
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(""
                                          + "select ts_device_record_id from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)"
                                          + "where(ts_account_id=?)and(ts_gud_record_id=?)and(ts_device_id=?)");

    /**
     * The actual object returned for each row of the result set.
     */
    public final static class ResultRow implements Cloneable
    {
        public String deviceRecId;

        /**
         * Returns a string representation of the object.
         * 
         * @return java.lang.String
         */
        public java.lang.String toString()
        {
            return "deviceRecId=" + deviceRecId;
        }

        /**
         * Makes a copy of the object.
         * 
         * @return com.pelrara.sync.db.queries.SelectDeviceRecordID.ResultRow Cloned object
         */
        public SelectDeviceRecordID.ResultRow copy()
        {
            try
            {
                // This is a shallow clone, and the String field is shared with the original.
                return (SelectDeviceRecordID.ResultRow) clone();
            }
            catch (CloneNotSupportedException e)
            {
                return null;
            }
        }
    }

    // Returns an object to represent the row. This is called in the parent for each row in the
    // result set
    protected SelectDeviceRecordID.ResultRow buildResultRowObject(final java.sql.ResultSet rs)
                                                  throws java.sql.SQLException
    {
        SelectDeviceRecordID.ResultRow rrow = new SelectDeviceRecordID.ResultRow();

        if (null == rs)
            return null;

        int nCurrParam = 1;
        // The device record id is read as a String from column 1, the only selected column.
        rrow.deviceRecId = rs.getString(nCurrParam++);

        return rrow;
    }

    /**
     * Gets one row from the statement. Used for a query which you expect one row from; saves people
     * messing around with Iterators and calling execute() etc.
     * 
     * @return the result row, or null if no matches were found.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDeviceRecordID.ResultRow getOneRow(final long ACCOUNTID, final long tsGudRecordId, final long deviceID)
                            throws com.pelrara.sync.db.PersistenceException
    {
        // Returns null when no mapping exists for the three keys. Returns the first row if several
        // match.
        SelectDeviceRecordID q = new SelectDeviceRecordID(ACCOUNTID, tsGudRecordId, deviceID);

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
    public static SelectDeviceRecordID.ResultRow getOneRowEnterpriseMigration(final long ACCOUNTID, 
                                                                               final long tsGudRecordId,
                                                                               final long deviceID)
                                                                                                            throws com.pelrara.sync.db.PersistenceException
    {
        // Set before execution, and reset in finally so the thread default is restored on success
        // or failure.
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDeviceRecordID q = new SelectDeviceRecordID(ACCOUNTID, tsGudRecordId, deviceID);

        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        }
        finally
        {
            com.pelrara.sync.db.StatementExecuter.resetThreadDefaultStatementExecuter();
        }

        // This reads results that are already fetched, so no database work happens after the
        // reset.
        return q.nextRow();
    }

    /**
     * Gets one or more rows from the statement. Used for a query which you expect either zero or one
     * row from; saves people messing around with Iterators and calling execute() etc.
     * 
     * @return the array of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static SelectDeviceRecordID.ResultRow[] getArray(final long ACCOUNTID, 
                                                                final long tsGudRecordId,
                                                                final long deviceID)
                            throws com.pelrara.sync.db.PersistenceException
    {
        List<ResultRow> v = getArrayList(ACCOUNTID, tsGudRecordId, deviceID);
        // The array length equals the number of matching mappings, which can be zero.
        return v.toArray(new SelectDeviceRecordID.ResultRow[v.size()]);
    }

    /**
     * Gets one or more rows from the statement as a List instead of an array. Used for a query
     * which you expect either zero or one row from; saves people messing around with Iterators and
     * calling execute() etc.
     * 
     * @return the list of result rows, which will have a length of zero or more.
     * @exception com.pelrara.sync.db.PersistenceException
     **/
    public static List<ResultRow> getArrayList(final long ACCOUNTID,
                                                  final long tsGudRecordId,
                                                  final long deviceID)
                                                                              throws com.pelrara.sync.db.PersistenceException
    {
        SelectDeviceRecordID q = new SelectDeviceRecordID(ACCOUNTID, tsGudRecordId, deviceID);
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
    public static List<ResultRow> getArrayListEnterpriseMigration(final long ACCOUNTID,
                                                  final long tsGudRecordId,
                                                  final long deviceID)
                                                                             throws com.pelrara.sync.db.PersistenceException
    {
        com.pelrara.sync.db.StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        SelectDeviceRecordID q = new SelectDeviceRecordID(ACCOUNTID, tsGudRecordId, deviceID);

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

        // DB2 is the fallback for any unmatched database type.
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
    public SelectDeviceRecordID(final long ACCOUNTID, final long tsGudRecordId, final long deviceID)
    {
        m_ACCOUNTID = ACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        m_deviceID = deviceID;
    }

    /**
     * Sets the query parameters on the prepared statement, in the order of the placeholders.
     * java.sql.PreparedStatement statement prepared statement that params are added to.
     */
    protected void setParameters(java.sql.PreparedStatement statement) throws java.sql.SQLException
    {
        int nCurrParam = 1;
        // The three longs bind in WHERE order: account, server record id, device.
        statement.setLong(nCurrParam++, m_ACCOUNTID);     
        statement.setLong(nCurrParam++, m_tsGudRecordId);            
        statement.setLong(nCurrParam++, m_deviceID);
    }

    /**
     * Returns the next row of the results. Can continue to return objects till there are
     * no more rows left, then returns null.
     */
    public SelectDeviceRecordID.ResultRow nextRow()
    {
        // The iterator is built on first use. After the last row it keeps returning null and is
        // never reset.
        if (s_it == null)
            s_it = getResults().iterator();

        if (!s_it.hasNext())
            return null;
        else
            return s_it.next();
    }

    // The parameters
    private final long               m_ACCOUNTID;
    private final long               m_tsGudRecordId;
    private final long               m_deviceID;

    // the Iterator of results to allow a while loop to be used with nextRow()
    private java.util.Iterator<SelectDeviceRecordID.ResultRow>                        s_it = null;
}
