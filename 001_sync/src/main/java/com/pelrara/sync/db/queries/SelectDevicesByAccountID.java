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
 @precis Object for selecting rows from the Ts_Sync_Timestamp table by account id.
 */
public final class SelectDevicesByAccountID extends AbstractListSelectStatement<SelectDevicesByAccountID.ResultRow>
{
    /**
     * Columns are read by position 1 to 5 in buildResultRowObject, so their order here must not
     * change independently.
     */
    private static final String s_SQL = "SELECT TS_DEVICE_ID,TS_DEVICE_NAME,TS_DEVICE_DESCRIPTION,TS_TIME_SYNC_IN_GUD,TS_SYNC_COUNT FROM ts_sync_timestamp WHERE TS_ACCOUNT_ID=?";
    /**
     * Used only to resolve the table name for calendar lookup. This query reads no timestamps, but
     * the value is kept alongside the other query classes.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "select ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count " +
        "from @tab(ts_sync_timestamp)where ts_account_id=?");

    public String getSqlString() {return s_SQL;}

    /**
     * Lazily created by nextRow; each call advances it, so rows come out once per instance.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_accountid;

    public static final class ResultRow implements Cloneable
    {
        public long deviceId;
        public String deviceName;
        public String deviceDescription;
        public long timeSyncInGud;
        /**
         * Every numeric field is read with getLong, so SQL NULL arrives as 0.
         */
        public long syncCount;

        public String toString()
        {
            return "deviceId="+deviceId+"\n"+
                   "deviceName="+deviceName+"\n"+
                   "deviceDescription="+deviceDescription+"\n"+
                   "timeSyncInGud="+timeSyncInGud+"\n"+
                   "syncCount="+syncCount;
        }

        /**
         * A shallow clone; the only reference field shared with the original is the immutable
         * Strings. Returns null only if cloning were refused, which Cloneable rules out.
         */
        public ResultRow copy()
        {
            try{return (ResultRow)this.clone();}
            catch(CloneNotSupportedException e){return null;}
        }
    } // ResultRow


    /**
     @precis Build a new ResultRow object for this query and return it.
     @param result_set The result set containing the data for the new object.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet result_set) throws SQLException
    {
        final ResultRow rrow = new ResultRow();
        // A null result set yields null; the preallocated row is discarded.
        if (null == result_set) return null;

        rrow.deviceId = result_set.getLong(1);
        rrow.deviceName = result_set.getString(2);
        rrow.deviceDescription = result_set.getString(3);
        rrow.timeSyncInGud = result_set.getLong(4);
        rrow.syncCount = result_set.getLong(5);
        return rrow;
    }


    /**
     @precis Execute the select and return a result row.
     @param accountid
     @see #executeStatement
     @see #getResults
     @see #nextRow
     */
    public static ResultRow getOneRow(long accountid) throws PersistenceException
    {
        final SelectDevicesByAccountID q = new SelectDevicesByAccountID(accountid);
        // One account can have several devices, so this returns only whichever row comes first, or
        // null if the account has none.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }


    public static ResultRow getOneRowEnterpriseMigration(long accountid) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        // The migration executor must be in place on this thread before executeStatement runs.
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesByAccountID q = new SelectDevicesByAccountID(accountid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
            // Reset in finally so the thread's default executor is restored whatever happens
            // inside the select.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }


    /**
     @precis Return all rows from the select.
     @param accountid
     @see #executeStatement
     @see #getResults
     */
    public static ResultRow[] getArray (long accountid) throws PersistenceException
    {
        final List<ResultRow> v = getArrayList(accountid);
        // Presized target array; an account with no rows gives an empty array.
        return v.toArray(new ResultRow[v.size()]);
    }


    /**
     @precis Return all rows from the select.
     @param accountid
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayList (long accountid) throws PersistenceException
    {
        final SelectDevicesByAccountID q = new SelectDevicesByAccountID(accountid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.getResults();
    }


    /**
     @precis Call executeStatement with the second flag set to false
     */
    public void execute () throws PersistenceException
    {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
    }


    /**
     @precis Return all rows from the select.
     @param accountid
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayListEnterpriseMigration (long accountid) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesByAccountID q = new SelectDevicesByAccountID(accountid);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }


    /**
     @precis Select for the specified parameters.
     @param accountid
     */
    public SelectDevicesByAccountID(long accountid)
    {
        m_accountid = accountid;
    }


    /**
     @precis Set the query parameters.
     @param statement The parameter values are bound to this statement
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // The only placeholder is TS_ACCOUNT_ID.
        statement.setLong(1,m_accountid);
    }


    /**
     @precis Return the next row in the result set, or null if there are no more rows remaining.
     */
    public ResultRow nextRow()
    {
        // Lazy start: the first call takes an iterator over the executed results. Later calls
        // continue from there and return null once it is exhausted.
        if (s_it == null) s_it = getResults().iterator();
        if (!s_it.hasNext()) return null;

        return s_it.next();
    }
}
