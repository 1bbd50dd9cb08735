package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Murmur2;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
This class is a query to retrieve account id and device Id from the ts_sync_timestamp table.
<pre>
<b>SQL:</b>
    SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID
    FROM ACCOUNT A, TS_SYNC_TIMESTAMP T
    WHERE A.LOGIN_NAME_HASH=?
    AND A.LOGIN_NAME=?
    AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID
    AND T.TS_DEVICE_NAME=?
 </pre>
 */
public final class SelectDeviceIdFromTsSyncTimestamp extends AbstractListSelectStatement<SelectDeviceIdFromTsSyncTimestamp.ResultRow>{
    private static final String s_SQLDB2 = "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
    private static final String s_SQLServer = "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
    /**
     * The Derby text carries DERBY-PROPERTIES index hints inside SQL line comments, so each hint
     * is ended by a carriage return, and without it the rest of the query would be commented out.
     */
    private static final String s_SQLCloudscape = "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A  --DERBY-PROPERTIES index=IDX_ACCOUNT_3 \r ,ts_sync_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_SYNC_TSTMP_3 \r WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
    private static final String s_MySQL = "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select t.ts_device_id,t.ts_account_id from @tab(ACCOUNT;a)@derbyindex(IDX_ACCOUNT_3),@tab(TS_SYNC_TIMESTAMP;t)@derbyindex(IDX_TS_SYNC_TSTMP_3)where a.login_name_hash=? and a.login_name=? and a.account_id=t.ts_account_id and t.ts_device_name=?");

    @Override
    public String getSqlString() {
        // Only Derby gets the index hints; SQL Server, MySQL and the default branch all share the
        // plain join.
        if (isSQLServer()) {
            return "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
        }
        if (isMySQL()) {
            return "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
        }
        return isCloudscape()
                ? "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A  --DERBY-PROPERTIES index=IDX_ACCOUNT_3 \r ,ts_sync_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_SYNC_TSTMP_3 \r WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?"
                : "SELECT T.TS_DEVICE_ID,T.TS_ACCOUNT_ID FROM account  A ,ts_sync_timestamp  T WHERE A.LOGIN_NAME_HASH=? AND A.LOGIN_NAME=? AND A.ACCOUNT_ID=T.TS_ACCOUNT_ID AND T.TS_DEVICE_NAME=?";
    }

    /**
     * The iterator is started lazily by nextRow, so getOneRow returns the first row and later
     * calls step through the rest.
     */
    private Iterator<ResultRow> s_it = null;
    private final String m_loginName;
    private final String m_deviceName;

    /**
        Constructs the query.
        @param deviceName
        @param logInName
     */
    public SelectDeviceIdFromTsSyncTimestamp(String logInName, String deviceName) {
        m_loginName = logInName;
        m_deviceName = deviceName;
    }


    // *****************************************************************************************
    // Process methods
    // *****************************************************************************************

    /**
        *  The ResultRow class for this query
     */
    public static final class ResultRow implements Cloneable {
        public long deviceid;
        public long accountId;

        @Override
        public String toString() {
            return "deviceid=" + deviceid + "\naccountId=" + accountId;
        }

        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch (CloneNotSupportedException e) {
                // ResultRow implements Cloneable, so this null return is not reached as the class
                // stands.
                return null;
            }
        }
    }

    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // A null result set makes this return null, and the row object allocated above is dropped.
        if (null == rs) {
            return null;
        }
        // Column 1 is TS_DEVICE_ID and column 2 is TS_ACCOUNT_ID, in the order of the select list.
        rrow.deviceid = rs.getLong(1);
        rrow.accountId = rs.getLong(2);
        return rrow;
    }

    /**
        This method returns the first row after executing the query.
        @param logInName The login name to query on
        @param deviceName the device name to query on 
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceIdFromTsSyncTimestamp.ResultRow getOneRow(String logInName, String deviceName) throws PersistenceException {
        SelectDeviceIdFromTsSyncTimestamp q = new SelectDeviceIdFromTsSyncTimestamp(logInName,deviceName);
        q.execute();
        // More than one timestamp row can match a login and device name, and this gives back only
        // the first, or null when there is none.
        return q.nextRow();
    }

    /**
        This method returns the first row after executing the query, inside an Enterprise Migration Context.
        @param logInName The login name to query on
        @param deviceName the device name to query on 
        @return The row that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceIdFromTsSyncTimestamp.ResultRow getOneRowEnterpriseMigration(String logInName, String deviceName) throws PersistenceException {
        // This sets the executor for the current thread only; the finally block resets it even
        // when execute throws, so it cannot reach other statements on the thread.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceIdFromTsSyncTimestamp q = new SelectDeviceIdFromTsSyncTimestamp(logInName,deviceName);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // The results are read after the thread default has been reset, so they come from what
        // execute already fetched.
        return q.nextRow();
    }

    /**
        This method returns an array of all rows returned by the query.
        @param logInName The login name to query on
        @param deviceName The device name to query on
        @return An array of rows that matched the query
        @exception PersistenceException
     */
    public static SelectDeviceIdFromTsSyncTimestamp.ResultRow[] getArray(String logInName, String deviceName) throws PersistenceException {
        List<ResultRow> v = getArrayList(logInName, deviceName);
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
        This method returns an ArrayList of all rows returned by the query.
        @param logInName The login name to query on
        @param deviceName The device name to query on
        @return An ArrayList of rows that matched the query
        @exception PersistenceException
     */
    public static List<ResultRow> getArrayList(String logInName, String deviceName) throws PersistenceException {
        SelectDeviceIdFromTsSyncTimestamp q = new SelectDeviceIdFromTsSyncTimestamp(logInName,deviceName);
        q.execute();
        return q.getResults();
    }

    /**
     * This method executes the query.
     * @throws PersistenceException thrown when there is an error executing the query
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * This method returns an ArrayList of all rows returned by the query, inside an Enterprise Migration Context.
     * @param logInName The login name to query on
     * @param deviceName The device name to query on
     * @return An ArrayList of rows that matched the query
     * @exception PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String logInName, String deviceName) throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceIdFromTsSyncTimestamp q = new SelectDeviceIdFromTsSyncTimestamp(logInName,deviceName);
        try {
            q.execute();
        }
        finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // the login name is matched on its hash first, then on the name itself
        statement.setLong(1, Murmur2.hash64(m_loginName));
        statement.setString(2, m_loginName);
        // The device name is compared with = and no UPPER, so unlike the count queries it is
        // matched exactly, case included.
        statement.setString(3, m_deviceName);
    }

    /**
     * Returns the next row of the executed query, or null when there are no more rows.
     */
    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        if (!s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
