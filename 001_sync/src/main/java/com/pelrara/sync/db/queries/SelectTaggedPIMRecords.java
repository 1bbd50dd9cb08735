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
 * Query object for the mapping rows of one account, device and type field whose slow-sync tag is
 * at least a given value, each joined to its timestamp row on account and record id.
 */
public final class SelectTaggedPIMRecords extends AbstractListSelectStatement<SelectTaggedPIMRecords.ResultRow> {

    //DB2 SQL String
    private static final String s_SQLDB2
        = "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_TAGGED_FOR_SLOW_SYNC>=? AND M.TS_TYPE_FIELD_ID=? AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID";

    //MSSQL SQL String
    private static final String s_SQLServer
        = "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_TAGGED_FOR_SLOW_SYNC>=? AND M.TS_TYPE_FIELD_ID=? AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID";

    //Cloudscape SQL String
    private static final String s_SQLCloudscape
        = "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC FROM  --DERBY-PROPERTIES joinOrder=FIXED \r ts_record_mapping  M  --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_5 \r ,ts_gud_timestamp  T  --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_TAGGED_FOR_SLOW_SYNC>=? AND M.TS_TYPE_FIELD_ID=? AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID";

    //MySQL SQL String
    private static final String s_MySQL
        = "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC FROM ts_record_mapping  M ,ts_gud_timestamp  T WHERE M.TS_ACCOUNT_ID=? AND M.TS_DEVICE_ID=? AND M.TS_TAGGED_FOR_SLOW_SYNC>=? AND M.TS_TYPE_FIELD_ID=? AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "select t.ts_gud_record_id,t.ts_logical_del,t.ts_mod_time_in_gud,m.ts_time_sync_in_device,m.ts_tagged_for_slow_sync " +
      "from @derbyfixed()@tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_5),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)" +
      "where m.ts_account_id=? and m.ts_device_id=? and m.ts_tagged_for_slow_sync>=? and m.ts_type_field_id=? and m.ts_account_id=t.ts_account_id and " +
      "m.ts_gud_record_id=t.ts_gud_record_id");

    /**
     * To get the SQL String based on current DB Type
     *
     * @return String
     */
    public String getSqlString() {
    	// The four dialect strings must keep the same select list and placeholder order, because
    	// buildResultRowObject and setParameters rely on both.
    	if(isSQLServer()){
    		 return s_SQLServer;
    	}
    	else if(isMySQL()){
    		return s_MySQL;
    	}
    	else {
    		// Any database that is neither SQL Server nor MySQL falls through to this line, and
    		// gets the DB2 text unless it is Cloudscape.
    		return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
    	}
    }

    /**
     * Lazily created cursor over getResults(), kept for this instance so that each nextRow() call
     * moves on by one row.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Returned result row class.
     */
    public static final class ResultRow implements Cloneable {
        public long tsGudRecordId;
        public long tsLogicalDel;
        public long tsModTimeInGud;
        public long mTimeSyncInDevice;
        public int tsTaggedForSS;

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return "tsGudRecordId=" + tsGudRecordId
                + "\ntsLogicalDel=" + tsLogicalDel
                + "\ntsModTimeInGud=" + tsModTimeInGud
                + "\nmTimeSyncInDevice=" + mTimeSyncInDevice
                + "\ntsTaggedForSS=" + tsTaggedForSS;
        }

        /**
         * Shallow copy. All fields are primitives, so the copy is independent. The class
         * implements Cloneable, so the null branch is not expected to be taken.
         */
        public ResultRow copy() {
            try {
                return (ResultRow)clone();
            } catch (CloneNotSupportedException e) {
                return null;
            }
        }
    }

    /**
     * Column positions follow the select list: record id, logical delete, modification time,
     * device sync time, slow-sync tag. JDBC getLong and getInt return 0 for SQL NULL, so a NULL
     * column cannot be told apart from 0.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)  throws SQLException {
        ResultRow rrow = new ResultRow();
        if ( null == rs ) return null;
        rrow.tsGudRecordId = rs.getLong(1);
        rrow.tsLogicalDel = rs.getLong(2);
        rrow.tsModTimeInGud = rs.getLong(3);
        rrow.mTimeSyncInDevice = rs.getLong(4);
        rrow.tsTaggedForSS = rs.getInt(5);
        return rrow;
    }

    /**
     * Utility method to simplify the caller's code.
     * This method will:
     * <ol>
     * <li> Create a statement
     * <li> Set the parameter values into this statement
     * <li> get the next row from the result set
     * <li> if the next row is null, return null.
     * <li> return the result row object,
     * </ol>
     * This method assumes the consumer will create a statement
     * and then immediately retrieve the result.
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     * @return ResultRow
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) throws PersistenceException {
        // Only the first row of the result is returned, even if the query matches several.
        SelectTaggedPIMRecords q = new SelectTaggedPIMRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        return q.nextRow();
    }

    /**
     * Version of {@link #getOneRow} that runs with the
     * Enterprise migration statement executor.
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     * @return result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) throws PersistenceException {
        // The executor is bound to the current thread before the statement is built and run. The
        // finally block resets it even if execution throws, so the thread never keeps the
        // migration executor. The row is read only after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTaggedPIMRecords q = new SelectTaggedPIMRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               false);
        } finally {         
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }

    /**
     * Utility method to simplify the caller's code.
     * This method will:
     * <ol>
     * <li> Create a statement
     * <li> Set the parameter values into this statement
     * <li> Create an array the result row objects
     * <li> return that array
     * </ol>
     * It should only be used when consumers really want an array.
     * An Iterator over the ResultSet should be used whenever possible.
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     * @return array of ResultRow
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) throws PersistenceException {
        List<ResultRow> v = getArrayList(accountId, deviceID, tsTaggedForSS, tsTypeFieldId);
        // Returns an empty array, never null, when no rows match, provided getResults gives an
        // empty list.
        return v.toArray(new ResultRow[v.size()]);
    }

    /**
     * Utility method to simplify the caller's code.
     * This method will:
     * <ol>
     * <li> Create a statement
     * <li> Set the parameter values into this statement
     * <li> Create a list of the result row objects
     * <li> return getResults()
     * </ol>
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     * @return list of ResultRow
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) throws PersistenceException {
        SelectTaggedPIMRecords q = new SelectTaggedPIMRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           false);
        return q.getResults();
    }

    /**
     * Convenience method to execute this query.
     * @throws PersistenceException
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         false);
    }
    
    /**
     * Version of {@link #getArrayList} that runs with the
     * Enterprise migration statement executor.
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     * @return resultrow
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) throws PersistenceException {
        // Same thread-local executor handling as getOneRowEnterpriseMigration. The list is
        // returned after the executor has been reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTaggedPIMRecords q = new SelectTaggedPIMRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               false);
        } finally {         
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Standard constructor.
     *
     * @param accountId
     * @param deviceID
     * @param tsTaggedForSS
     * @param tsTypeFieldId
     */
    public SelectTaggedPIMRecords(long accountId,long deviceID,int tsTaggedForSS,long tsTypeFieldId) {
        m_accountId = accountId;
        m_deviceID = deviceID;
        m_tsTaggedForSS = tsTaggedForSS;
        m_tsTypeFieldId = tsTypeFieldId;
    }

    /**
     * This method gets called before the query is executed to set the
     * correct parameters into the prepared statement.
     *
     * @param statement
     * @throws SQLException
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Parameter indexes match the placeholders in order: account, device, minimum slow-sync
        // tag, type field.
        statement.setLong(1,m_accountId);
        statement.setLong(2,m_deviceID);
        statement.setInt(3,m_tsTaggedForSS);
        statement.setLong(4,m_tsTypeFieldId);
    }

    private final long m_accountId;
    private final long m_deviceID;
    private final int m_tsTaggedForSS;
    private final long m_tsTypeFieldId;

    /**
     * Iterate to the next row.
     * @return result row
     */
    public ResultRow nextRow() {
        // The first call pulls the full result list. Later calls continue from where the last one
        // stopped, and null marks the end. The cursor is never reset, so a second pass needs a new
        // instance.
        if ( s_it == null ) {
            s_it = getResults().iterator();
        }
        if ( !s_it.hasNext() ) {
            return null;
        } else {
            return s_it.next();
        }
    }
}
