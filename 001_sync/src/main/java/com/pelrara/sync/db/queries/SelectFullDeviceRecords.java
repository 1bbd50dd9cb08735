/*
 * Reads every ts_record_mapping row for one account and record id across all devices, returning
 * the device id as a tenth column. getSqlString chooses the statement text for the database in
 * use, and setParameters binds the two ids. Static helpers construct an instance, execute it with
 * the configured auto-commit flag, and hand back the first row via nextRow or all rows via
 * getResults. Migration variants swap the thread's default executor to
 * EnterpriseMigrationStatementExecutor only while executing. buildResultRowObject copies each
 * row's ten columns, by position, into a ResultRow.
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

public final class SelectFullDeviceRecords extends
        AbstractListSelectStatement<SelectFullDeviceRecords.ResultRow> {
    private static final String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_DEVICE_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_DEVICE_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    /**
     * The Derby text carries a --DERBY-PROPERTIES comment naming PK_TS_RECORD_MAP. The \r
     * terminates that SQL comment so the WHERE clause that follows is not swallowed by it.
     */
    private static final String s_SQLCloudscape = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_DEVICE_ID FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";
    private static final String s_MySQL = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID,TS_DEVICE_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_device_record_id,ts_time_sync_in_device,ts_tagged_for_slow_sync,ts_change_data,ts_change_move,ts_change_read,time_sent,ts_folder_gud_record_id,ts_type_field_id,ts_device_id from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)where ts_account_id=? and ts_gud_record_id=?");

    @Override
	public String getSqlString() {
        // SQL Server is tested first, then MySQL, then Cloudscape; anything else gets the DB2
        // text. Every variant returns the same ten columns in the same order.
        return isSQLServer() ? s_SQLServer : (isMySQL() ? s_MySQL : (isCloudscape() ? s_SQLCloudscape : s_SQLDB2));
    }

    /**
     * One mapped row per device; unlike the single-device query, it also carries deviceID.
     */
    public static final class ResultRow implements Cloneable{
        public String mDeviceRecordId;
        public long mTimeSyncInDevice;
        public int mTsTaggedForSlowSync;
        public int mChangeData;
        public int mChangeMove;
        public int mChangeRead;
        public long mTimeSent;
        public long mFolderGudRecordId;
        public long mTypeFieldId;
        public long deviceID;

        @Override
		public String toString() {
            return "mDeviceRecordId=" + this.mDeviceRecordId + '\n' + "mTimeSyncInDevice=" + this.mTimeSyncInDevice + '\n' + "mTsTaggedForSlowSync=" + this.mTsTaggedForSlowSync + '\n' + "mChangeData=" + this.mChangeData + '\n' + "mChangeMove=" + this.mChangeMove + '\n' + "mChangeRead=" + this.mChangeRead + '\n' + "mTimeSent=" + this.mTimeSent + '\n' + "mFolderGudRecordId=" + this.mFolderGudRecordId + '\n' + "mTypeFieldId=" + this.mTypeFieldId + '\n' + "deviceID=" + this.deviceID;
        }

        /**
         * The shallow copy is independent of the original because every field is a primitive or an
         * immutable String.
         */
        public ResultRow copy(){
            try{
                return (ResultRow)this.clone();
            }catch(CloneNotSupportedException e){
                return null;
            }
        }
    }

    @Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rrow = new ResultRow();
        // A null result set produces null, not a row with default values.
        if(null == rs){
            return null;
        }

        // Positions 1 to 10 mirror the SELECT list, and position 10 is TS_DEVICE_ID, so any column
        // change in the SQL strings must be mirrored here.
        rrow.mDeviceRecordId = rs.getString(1);
        rrow.mTimeSyncInDevice = rs.getLong(2);
        rrow.mTsTaggedForSlowSync = rs.getInt(3);
        rrow.mChangeData = rs.getInt(4);
        rrow.mChangeMove = rs.getInt(5);
        rrow.mChangeRead = rs.getInt(6);
        rrow.mTimeSent = rs.getLong(7);
        rrow.mFolderGudRecordId = rs.getLong(8);
        rrow.mTypeFieldId = rs.getLong(9);
        rrow.deviceID = rs.getLong(10);

        return rrow;
    }

    /**
     * Several devices can match, and the SQL has no ORDER BY, so which device's row comes first is
     * not defined. Returns null when nothing matches.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long gudRecordID) throws PersistenceException{
        SelectFullDeviceRecords q = new SelectFullDeviceRecords(ACCOUNTID, gudRecordID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long gudRecordID) throws PersistenceException{
    	// The migration executor is installed before construction and removed in finally, so a
    	// thrown PersistenceException still restores the thread default. nextRow runs after the
    	// reset.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	SelectFullDeviceRecords q = new SelectFullDeviceRecords(ACCOUNTID, gudRecordID);
		
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
    }
    
    public static ResultRow[] getArray(long ACCOUNTID, long gudRecordID) throws PersistenceException{
        List<ResultRow> v = getArrayList(ACCOUNTID, gudRecordID);
        // Produces an array sized to the list; with no matches the array is empty.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long gudRecordID) throws PersistenceException{
        SelectFullDeviceRecords q = new SelectFullDeviceRecords(ACCOUNTID, gudRecordID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Lets a caller that built the instance run it and then read rows through nextRow or
     * getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long gudRecordID) throws PersistenceException {
    	// Uses the same install, execute, reset-in-finally sequence as
    	// getOneRowEnterpriseMigration, returning the full list instead of one row.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectFullDeviceRecords q = new SelectFullDeviceRecords(ACCOUNTID,gudRecordID);
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.getResults();
	}
    
    public SelectFullDeviceRecords(long myp_ACCOUNTID, long myp_gudRecordID) {
        m_ACCOUNTID = myp_ACCOUNTID;
        m_gudRecordID = myp_gudRecordID;
    }

    /**
     * Iterator that nextRow creates lazily on its first call and then reuses, so each row is
     * handed out once.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_ACCOUNTID;
    private final long m_gudRecordID;

    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
        // Placeholder 1 is the account and placeholder 2 the record id, matching the WHERE clause
        // order.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_gudRecordID);
    }

    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        // After the last row, each call returns null.
        if(!s_it.hasNext()) return null;
        return s_it.next();
    }
}
