/*
 * Selects rows of ts_record_mapping joined to ts_gud_timestamp for one account, device, type field
 * and folder whose slow-sync tag is at least a given value. Each row carries the record id,
 * logical delete value, modification time, device sync time and tag. The static helpers build a
 * query, run it through the inherited executeStatement, then read rows with getResults or the
 * nextRow cursor. getSqlString chooses the dialect text, and setParameters binds the five
 * constructor values in placeholder order. The EnterpriseMigration variants install a thread
 * default statement executer only for the duration of execution.
 */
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

public final class SelectTaggedEmailRecords extends AbstractListSelectStatement<SelectTaggedEmailRecords.ResultRow> {
    
    /**
     * DB2 text is the fallback when no other dialect check matches; every variant keeps the same
     * select list and placeholder order, which buildResultRowObject and setParameters rely on by
     * position.
     */
    private static final String s_SQLDB2 =
            "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC " +
            "FROM ts_record_mapping  M " +
            ",ts_gud_timestamp  T " +
            "WHERE M.TS_ACCOUNT_ID=? " +
            "AND M.TS_DEVICE_ID=? " +
            "AND M.TS_TAGGED_FOR_SLOW_SYNC>=? " +
            "AND M.TS_TYPE_FIELD_ID=? " +
            "AND M.TS_FOLDER_GUD_RECORD_ID=? " +
            "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID " +
            "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID" ;

    private static final String s_SQLServer =
            "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC " +
            "FROM ts_record_mapping  M " +
            ",ts_gud_timestamp  T " +
            "WHERE M.TS_ACCOUNT_ID=? " +
            "AND M.TS_DEVICE_ID=? " +
            "AND M.TS_TAGGED_FOR_SLOW_SYNC>=? " +
            "AND M.TS_TYPE_FIELD_ID=? " +
            "AND M.TS_FOLDER_GUD_RECORD_ID=? " +
            "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID " +
            "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID" ;

    // Note the required indexes comments;
    private static final String s_SQLCloudscape =
            "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC " +
            "FROM " +
            " --DERBY-PROPERTIES joinOrder=FIXED \r " +
    		"ts_record_mapping  M " +
    		" --DERBY-PROPERTIES index=IDX_TS_RECORD_MAP_5 \r " +
            ",ts_gud_timestamp  T " +
            " --DERBY-PROPERTIES index=IDX_TS_GUD_TSTAMP_2 \r " +
            "WHERE M.TS_ACCOUNT_ID=? " +
            "AND M.TS_DEVICE_ID=? " +
            "AND M.TS_TAGGED_FOR_SLOW_SYNC>=? " +
            "AND M.TS_TYPE_FIELD_ID=? " +
            "AND M.TS_FOLDER_GUD_RECORD_ID=? " +
            "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID " +
            "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID" ;

    /**
     * Same text as the DB2 and SQL Server variants; only the Cloudscape variant differs, by adding
     * Derby join-order and index hints.
     */
    private static final String s_MySQL =
            "SELECT T.TS_GUD_RECORD_ID,T.TS_LOGICAL_DEL,T.TS_MOD_TIME_IN_GUD,M.TS_TIME_SYNC_IN_DEVICE,M.TS_TAGGED_FOR_SLOW_SYNC " +
            "FROM ts_record_mapping  M " +
            ",ts_gud_timestamp  T " +
            "WHERE M.TS_ACCOUNT_ID=? " +
            "AND M.TS_DEVICE_ID=? " +
            "AND M.TS_TAGGED_FOR_SLOW_SYNC>=? " +
            "AND M.TS_TYPE_FIELD_ID=? " +
            "AND M.TS_FOLDER_GUD_RECORD_ID=? " +
            "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID " +
            "AND M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID" ;

    @Override
    public String getSqlString() {
        // Checks run in a fixed order, SQL Server, then MySQL, then Cloudscape, and the first
        // match wins.
        if(isSQLServer()) {
            return s_SQLServer;
        }
        if(isMySQL()) {
            return s_MySQL;
        }
        if(isCloudscape()) {
            return s_SQLCloudscape;
        }
        return s_SQLDB2;
    }

    /**
     * Holds one joined row; every field is a primitive, so the clone made by copy shares no state
     * with the original.
     */
    public static final class ResultRow implements Cloneable {
        public long tsGudRecordId;
        public long tsLogicalDel;
        public long tsModTimeInGud;
        public long mTimeSyncInDevice;
        public int  tsTaggedForSS;

		@Override
		public String toString() {
	        return ("tsGudRecordId="+tsGudRecordId
	                + "\ntsLogicalDel="+tsLogicalDel
	                + "\ntsModTimeInGud="+tsModTimeInGud
	                + "\nmTimeSyncInDevice="+mTimeSyncInDevice
	                + "\ntsTaggedForSS="+tsTaggedForSS
	                );
		}

		/**
		 * Since ResultRow implements Cloneable, clone does not throw here, so the null branch is
		 * not reached in practice.
		 */
		public ResultRow copy() {
			try {
				return (ResultRow) clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
    }
    
    /**
     * Columns are read by index, 1 through 5, matching the select list order of every dialect
     * text; the row object is allocated before the null check, so a null ResultSet yields null
     * rather than an empty row.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        
        // Return null when no ResultSet
        if (null == rs) {
            return null;
        }

        // ... else, go ahead and populate the result row
        rrow.tsGudRecordId    = rs.getLong(1);
        rrow.tsLogicalDel     = rs.getLong(2);
        rrow.tsModTimeInGud   = rs.getLong(3);
        rrow.mTimeSyncInDevice   = rs.getLong(4);
        rrow.tsTaggedForSS    = rs.getInt(5);

        return rrow;
    }

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
    		"select t.ts_gud_record_id,t.ts_logical_del,t.ts_mod_time_in_gud,m.ts_time_sync_in_device,m.ts_tagged_for_slow_sync "
    		+ "from @derbyfixed()@tab(ts_record_mapping;m)@derbyindex(IDX_TS_RECORD_MAP_5),@tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)"
    		+ "where m.ts_account_id=? and m.ts_device_id=? and m.ts_tagged_for_slow_sync>=? and m.ts_type_field_id=? and m.ts_folder_gud_record_id=? "
    		+ "and m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id"
    		);
    
    /**
     * Returns only the first row, or null when the query matches nothing; any further rows are
     * fetched but not returned.
     */
    public static ResultRow getOneRow(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) throws PersistenceException {

        SelectTaggedEmailRecords q = new SelectTaggedEmailRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId, folderGudID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) throws PersistenceException {

        // The executer is installed before execution and removed in the finally block, so an
        // exception still restores the thread's default and later statements on this thread do not
        // run through the migration executer.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTaggedEmailRecords q = new SelectTaggedEmailRecords(accountId, deviceID, tsTaggedForSS, tsTypeFieldId, folderGudID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reading the row happens after the executer has been reset.
        return q.nextRow();
    }

    /**
     * The array length comes from the list size, so an empty result gives a zero-length array.
     */
    public static ResultRow[] getArray(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) throws PersistenceException {
        
        List<ResultRow> v = getArrayList(accountId, deviceID, tsTaggedForSS, tsTypeFieldId, folderGudID);
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) throws PersistenceException {
        
        SelectTaggedEmailRecords q = new SelectTaggedEmailRecords(accountId, deviceID, tsTaggedForSS,tsTypeFieldId, folderGudID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }
    
    /**
     * Lets a caller that constructed the query directly run it and then read rows with nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
    	executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }
    
    public static List<ResultRow> getArrayListEnterpriseMigration(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) throws PersistenceException {
        
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTaggedEmailRecords q = new SelectTaggedEmailRecords(accountId, deviceID, tsTaggedForSS,tsTypeFieldId, folderGudID);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Only stores the filter values; no database work happens until one of the execute paths runs.
     */
    public SelectTaggedEmailRecords(long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID) {
        super();
        this.m_accountId  = accountId;
        this.m_deviceID   = deviceID;
        this.m_tsTaggedForSS = tsTaggedForSS;
        this.m_tsTypeFieldId = tsTypeFieldId;
        this.m_folderGudID = folderGudID;
    }

    private final long m_accountId;
    private final long m_deviceID;
    private final int  m_tsTaggedForSS;
    private final long m_tsTypeFieldId;
    private final long m_folderGudID;

    /**
     * Binding order must match the WHERE placeholders: account, device, tag threshold (compared
     * with >=), type field, folder.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
        statement.setLong(1, this.m_accountId );
        statement.setLong(2, this.m_deviceID );
        statement.setInt(3, this.m_tsTaggedForSS );
        statement.setLong(4, this.m_tsTypeFieldId );
        statement.setLong(5, this.m_folderGudID );
    }

    /**
     * Despite its prefix this is an instance field; it is assigned only in nextRow and never
     * cleared, so the cursor stays on the list it was first built from.
     */
    private Iterator<ResultRow> s_it = null;
    
    /**
     * Get the next row in the results list. 
     * Return null if there are no rows to return
     * @return ResultRow or null if nothing left
     */
    public ResultRow nextRow() {
        // The iterator is created lazily on the first call; with two matching rows, successive
        // calls return the first row, the second row, then null on every later call.
        if(s_it == null) {
            s_it = this.getResults().iterator();
        }
        if(! s_it.hasNext()) {
            return null;
        }
        return s_it.next();
    }
}
