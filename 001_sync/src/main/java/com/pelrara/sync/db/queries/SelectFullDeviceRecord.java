/*
 * Reads the ts_record_mapping row for one account, one record id and one device. The SQL text is
 * picked to suit the connected database, and setParameters binds the three ids to its
 * placeholders. Static helpers build an instance, run executeStatement with the configured
 * auto-commit flag, and return either the first row through nextRow or the whole list through
 * getResults. The migration variants install an EnterpriseMigrationStatementExecutor as the thread
 * default around execution and reset it afterwards. buildResultRowObject maps each result row into
 * a ResultRow by column position.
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

public final class SelectFullDeviceRecord extends
        AbstractListSelectStatement<SelectFullDeviceRecord.ResultRow> {
    private static final String s_SQLDB2 = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private static final String s_SQLServer = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    /**
     * The Derby variant adds a --DERBY-PROPERTIES comment naming the PK_TS_RECORD_MAP constraint.
     * The \r ends that comment line, so the WHERE clause after it is still parsed as SQL.
     */
    private static final String s_SQLCloudscape = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_record_mapping  --DERBY-PROPERTIES constraint=PK_TS_RECORD_MAP \r WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";
    private static final String s_MySQL = "SELECT TS_DEVICE_RECORD_ID,TS_TIME_SYNC_IN_DEVICE,TS_TAGGED_FOR_SLOW_SYNC,TS_CHANGE_DATA,TS_CHANGE_MOVE,TS_CHANGE_READ,TIME_SENT,TS_FOLDER_GUD_RECORD_ID,TS_TYPE_FIELD_ID FROM ts_record_mapping WHERE TS_ACCOUNT_ID=? AND TS_GUD_RECORD_ID=? AND TS_DEVICE_ID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("select ts_device_record_id,ts_time_sync_in_device,ts_tagged_for_slow_sync,ts_change_data,ts_change_move,ts_change_read,time_sent,ts_folder_gud_record_id,ts_type_field_id from @tab(ts_record_mapping)@derbyconstraint(PK_TS_RECORD_MAP)where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?");

    @Override
	public String getSqlString() {
        // Databases are checked in the order SQL Server, MySQL, Cloudscape, and any other database
        // falls through to the DB2 text. All four strings select the same nine columns that
        // buildResultRowObject reads by position.
        return isSQLServer() ? s_SQLServer : (isMySQL() ? s_MySQL : (isCloudscape() ? s_SQLCloudscape : s_SQLDB2));
    }

    /**
     * One mapped row; buildResultRowObject fills its public fields directly.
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

        @Override
		public String toString() {
            return "mDeviceRecordId=" + this.mDeviceRecordId + '\n' + "mTimeSyncInDevice=" + this.mTimeSyncInDevice + '\n' + "mTsTaggedForSlowSync=" + this.mTsTaggedForSlowSync + '\n' + "mChangeData=" + this.mChangeData + '\n' + "mChangeMove=" + this.mChangeMove + '\n' + "mChangeRead=" + this.mChangeRead + '\n' + "mTimeSent=" + this.mTimeSent + '\n' + "mFolderGudRecordId=" + this.mFolderGudRecordId + '\n' + "mTypeFieldId=" + this.mTypeFieldId;
        }

        /**
         * Object.clone makes a field-by-field copy, and since every field is a primitive or an
         * immutable String, the copy shares no mutable state with the original.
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
        // A null result set yields null rather than an empty row.
        if(null == rs){
            return null;
        }

        // Indexes 1 to 9 follow the column order of the SELECT, so reordering columns in any SQL
        // string requires changing these reads to match.
        rrow.mDeviceRecordId = rs.getString(1);
        rrow.mTimeSyncInDevice = rs.getLong(2);
        rrow.mTsTaggedForSlowSync = rs.getInt(3);
        rrow.mChangeData = rs.getInt(4);
        rrow.mChangeMove = rs.getInt(5);
        rrow.mChangeRead = rs.getInt(6);
        rrow.mTimeSent = rs.getLong(7);
        rrow.mFolderGudRecordId = rs.getLong(8);
        rrow.mTypeFieldId = rs.getLong(9);

        return rrow;
    }

    /**
     * Returns the first matching row, or null when the query finds none; any further rows are
     * ignored.
     */
    public static ResultRow getOneRow(long ACCOUNTID, long gudRecordID, long deviceID) throws PersistenceException{
        SelectFullDeviceRecord q = new SelectFullDeviceRecord(ACCOUNTID, gudRecordID, deviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.nextRow();
    }

    public static ResultRow getOneRowEnterpriseMigration(long ACCOUNTID, long gudRecordID, long deviceID) throws PersistenceException{
    	// The executor is set before the query is built and reset in finally, so a failing
    	// executeStatement does not leave the thread on the migration executor. The row is read
    	// only after the reset.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	SelectFullDeviceRecord q = new SelectFullDeviceRecord(ACCOUNTID, gudRecordID, deviceID);
		
		try {
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
		} finally {
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		return q.nextRow();
    }
    
    public static ResultRow[] getArray(long ACCOUNTID, long gudRecordID, long deviceID) throws PersistenceException{
        List<ResultRow> v = getArrayList(ACCOUNTID, gudRecordID, deviceID);
        // Copies the list into an array of exactly its size, so an empty result gives an empty
        // array.
        return v.toArray(new ResultRow[v.size()]);
    }

    public static List<ResultRow> getArrayList(long ACCOUNTID, long gudRecordID, long deviceID) throws PersistenceException{
        SelectFullDeviceRecord q = new SelectFullDeviceRecord(ACCOUNTID, gudRecordID, deviceID);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
        return q.getResults();
    }

    /**
     * Instance form for callers that construct the query themselves and then read rows with
     * nextRow or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), false);
    }

    public static List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNTID, long gudRecordID, long deviceID) throws PersistenceException 
    {
    	// Follows the same set, execute, reset-in-finally sequence as
    	// getOneRowEnterpriseMigration, but returns every row.
    	StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
    	SelectFullDeviceRecord q = new SelectFullDeviceRecord(ACCOUNTID, gudRecordID, deviceID);
		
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
    
    public SelectFullDeviceRecord(long myp_ACCOUNTID, long myp_gudRecordID, long myp_deviceID) {
        m_ACCOUNTID = myp_ACCOUNTID;
        m_gudRecordID = myp_gudRecordID;
        m_deviceID = myp_deviceID;
    }

    /**
     * Cursor over getResults used by nextRow. It is created on the first nextRow call and kept, so
     * successive calls walk the list once.
     */
    private Iterator<ResultRow> s_it = null;
    private final long m_ACCOUNTID;
    private final long m_gudRecordID;
    private final long m_deviceID;

    @Override
	protected void setParameters(PreparedStatement statement) throws SQLException {
        // Binding order matches the WHERE clause: account first, then record id, then device.
        statement.setLong(1, m_ACCOUNTID);
        statement.setLong(2, m_gudRecordID);
        statement.setLong(3, m_deviceID);
    }

    public ResultRow nextRow() {
        if (s_it == null) {
            s_it = getResults().iterator();
        }
        // Once the list is exhausted, every further call returns null.
        if(!s_it.hasNext()) return null;
        return s_it.next();
    }
}
