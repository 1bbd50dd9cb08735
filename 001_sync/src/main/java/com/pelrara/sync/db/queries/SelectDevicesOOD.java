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
 @precis Object for selecting rows from the Ts_Record_Mapping table.
 */
public final class SelectDevicesOOD extends AbstractListSelectStatement<SelectDevicesOOD.ResultRow>
{
    /**
     * All three conditions must hold. The time test is strict, so a row whose
     * TS_TIME_SYNC_IN_DEVICE equals the bound is excluded; for example, bound 100 matches 99 but
     * not 100.
     */
    private static final String s_SQL = "SELECT TS_DEVICE_RECORD_ID,TS_DEVICE_ID FROM ts_record_mapping WHERE(TS_ACCOUNT_ID=?)AND(TS_GUD_RECORD_ID=?)AND(TS_TIME_SYNC_IN_DEVICE<?)";
    /**
     * Only the table name is taken from this template, for the calendar lookup; execution uses
     * s_SQL.
     */
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
        "select ts_device_record_id,ts_device_id " +
        "from @tab(ts_record_mapping)" +
        "where(ts_account_id=?)and(ts_gud_record_id=?)and(ts_time_sync_in_device<?)");

    public String getSqlString() {return s_SQL;}

    /**
     * Advanced by nextRow; not reset, so a second pass needs a new instance or getResults.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_tsACCOUNTID;
    private final long m_tsGudRecordId;
    private final long m_tsTimeSyncInDevice;

    public static final class ResultRow implements Cloneable
    {
        /**
         * The device record id is a String here while the device id is numeric;
         * buildResultRowObject reads them with getString and getLong respectively.
         */
        public String tsDeviceRecId;
        public long tsDeviceId;

        public String toString()
        {
            return "tsDeviceRecId="+tsDeviceRecId+"\n"+
                   "tsDeviceId="+tsDeviceId;
        }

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
        // Returns null for a null result set instead of an empty row.
        if (null == result_set) return null;

        // Positions 1 and 2 follow the SELECT list order of s_SQL.
        rrow.tsDeviceRecId = result_set.getString(1);
        rrow.tsDeviceId = result_set.getLong(2);
        return rrow;
    }


    /**
     @precis Execute the select and return a result row.
     @see #executeStatement
     @see #getResults
     @see #nextRow
     */
    public static ResultRow getOneRow(long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice) throws PersistenceException
    {
        // Several devices may match one account and record; only the first row comes back, or null
        // if none is older than the bound.
        final SelectDevicesOOD q = new SelectDevicesOOD(tsACCOUNTID,tsGudRecordId,tsTimeSyncInDevice);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        return q.nextRow();
    }


    public static ResultRow getOneRowEnterpriseMigration(long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        // Installed before construction and execution so the thread's default executor applies to
        // this query.
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesOOD q = new SelectDevicesOOD(tsACCOUNTID,tsGudRecordId,tsTimeSyncInDevice);
        try
        {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),false);
        }
        finally
        {
            // Always restored in finally, including when the select fails, so the migration
            // executor stays scoped to this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }


    /**
     @precis Return all rows from the select.
     @param tsACCOUNTID
     @param tsGudRecordId
     @param tsTimeSyncInDevice
     @see #executeStatement
     @see #getResults
     */
    public static ResultRow[] getArray (long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice) throws PersistenceException
    {
        final List<ResultRow> v = getArrayList(tsACCOUNTID,tsGudRecordId,tsTimeSyncInDevice);
        // An empty result becomes a zero-length array.
        return v.toArray(new ResultRow[v.size()]);
    }


    /**
     @precis Return all rows from the select.
     @param tsACCOUNTID
     @param tsGudRecordId
     @param tsTimeSyncInDevice
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayList (long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice) throws PersistenceException
    {
        final SelectDevicesOOD q = new SelectDevicesOOD(tsACCOUNTID,tsGudRecordId,tsTimeSyncInDevice);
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
     @see #executeStatement
     @see #getResults
     */
    public static List<ResultRow> getArrayListEnterpriseMigration (long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice) throws PersistenceException
    {
        StatementExecuter executer = new EnterpriseMigrationStatementExecutor();
        StatementExecuter.setThreadDefaultStatementExecuter(executer);
        final SelectDevicesOOD q = new SelectDevicesOOD(tsACCOUNTID,tsGudRecordId,tsTimeSyncInDevice);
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
     @param tsACCOUNTID
     @param tsGudRecordId
     @param tsTimeSyncInDevice
     */
    public SelectDevicesOOD(long tsACCOUNTID,long tsGudRecordId,long tsTimeSyncInDevice)
    {
        m_tsACCOUNTID = tsACCOUNTID;
        m_tsGudRecordId = tsGudRecordId;
        m_tsTimeSyncInDevice = tsTimeSyncInDevice;
    }


    /**
     @precis Set the query parameters.
     @param statement The parameter values are bound to this statement
     */
    @Override
    protected void setParameters(final PreparedStatement statement) throws SQLException
    {
        // Argument order must follow the placeholders: account id, gud record id, then the time
        // bound.
        statement.setLong(1,m_tsACCOUNTID);
        statement.setLong(2,m_tsGudRecordId);
        statement.setLong(3,m_tsTimeSyncInDevice);
    }


    /**
     @precis Return the next row in the result set, or null if there are no more rows remaining.
     */
    public ResultRow nextRow()
    {
        // Requires a prior execute; rows are handed out one per call and null marks the end.
        if (s_it == null) s_it = getResults().iterator();
        if (!s_it.hasNext()) return null;

        return s_it.next();
    }
}
