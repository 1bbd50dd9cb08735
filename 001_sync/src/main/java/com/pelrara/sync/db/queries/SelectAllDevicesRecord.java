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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
* Device 
*
* Select ACCOUNT_ID,DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME,REGISTRATION_TIME,MOD_TIME,DELETION_STATE 
* from device
*/
public final class SelectAllDevicesRecord extends AbstractListSelectStatement<SelectAllDevicesRecord.ResultRow>
{
    /**
     * Eleven columns with no filter, so this also returns rows of every DELETION_STATE.
     */
    private static final String s_SQL = "SELECT ACCOUNT_ID,DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,"
                                        + "USERNAME,REGISTRATION_TIME,MOD_TIME,DELETION_STATE FROM device ";

    /**
     * Used to pick the calendar for the REGISTRATION_TIME and MOD_TIME reads.
     */
    private static final String tableName = SqlCalendarUtils
        .getTableNameFromSQL("Select ACCOUNT_ID,DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,"
                             + "USERNAME,REGISTRATION_TIME,MOD_TIME,DELETION_STATE from @tab(DEVICE)");

    @Override
    public String getSqlString(){
        return s_SQL;
    } // getSqlString

    /**
     * Per-instance cursor for nextRow. It is null until first use.
     */
    private Iterator<ResultRow> s_it = null;


    /**
     * SelectAllDevicesRecord.ResultRow - holds a row from the select statement result set.
     * <br> All public fields and accessible.
     */
    public static final class ResultRow implements Cloneable {
        public long  account_id;
        public String  deviceId;
        public String  notificationType;
        public String  device_provider;
        public long  lastSyncTime;
        public String  device_type;
        public String  device_level;
        public String  username;
        public Timestamp  registration_time;
        public Timestamp  mod_time;
        public int  deletion_state;
        @Override
        public String toString() {
           return  "account_id=" + this.account_id + "\n"
           + "deviceId=" + this.deviceId + "\n"
           + "notificationType=" + this.notificationType + "\n"
           + "device_provider=" + this.device_provider + "\n"
           + "lastSyncTime=" + this.lastSyncTime + "\n"
           + "device_type=" + this.device_type + "\n"
           + "device_level=" + this.device_level + "\n"
           + "username=" + this.username + "\n"
           + "registration_time=" + this.registration_time + "\n"
           + "mod_time=" + this.mod_time + "\n"
           + "deletion_state=" + this.deletion_state ;
        }
        /**
         * A shallow copy: the Timestamp fields are shared with the original and are mutable.
         */
        public ResultRow copy() {
            try {
                return (ResultRow) clone();
            } catch(CloneNotSupportedException e) {
                return null;
            }
        }
    }
    
    /**
     * Builds a SelectAllDevicesRecord.ResultRow from the current row of the result set.
     * 
     * @return the ResultRow, or null if the result set is null.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        // Allocated before the null check; a null result set returns null.
        ResultRow rrow = new ResultRow();
        if (null == rs) return null;
        rrow.account_id = rs.getLong(1);            
        rrow.deviceId = rs.getString(2);            
        rrow.notificationType = rs.getString(3);            
        rrow.device_provider = rs.getString(4);            
        // Read as a raw number. Only columns 9 and 10 go through the table calendar.
        rrow.lastSyncTime = rs.getLong(5);            
        rrow.device_type = rs.getString(6);            
        rrow.device_level = rs.getString(7);            
        rrow.username = rs.getString(8);            
        // Both timestamps use the table's calendar, so stored times are interpreted in that
        // table's zone rather than the JVM default.
        rrow.registration_time = rs.getTimestamp(9, SqlCalendarUtils.getCalendarInstanceForTable(tableName));            
        rrow.mod_time = rs.getTimestamp(10, SqlCalendarUtils.getCalendarInstanceForTable(tableName));            
        // SQL NULL is read as 0 here, so an empty column looks the same as a state of 0.
        rrow.deletion_state = rs.getInt(11);            
        return rrow;
    } // buildResultRowObject()

    /**
     * execute and return a single result row.
     * @return a  result row object
     * @throws PersistenceException
     */
    public static ResultRow getOneRow() 
    throws PersistenceException {
        SelectAllDevicesRecord q = new SelectAllDevicesRecord();
        // The second argument is true for every execution in this class.
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        // Returns the first device row, or null if the table is empty.
        return q.nextRow();
    }

    /**
     * Execute with the enterprise migration statement executor and return
     * a single result row.
     * @return ResultRow
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration() 
    throws PersistenceException {
        // Thread-local executor override, always reset in finally before the results are read.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllDevicesRecord q = new SelectAllDevicesRecord();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.nextRow();
    }
    
    
    /**
     * Execute and return the result as a ResultRow[]
     * 
     * @return Array of ResultRow. May be empty if no rows exist, but is never null.
     * @throws PersistenceException
     */
    public static ResultRow[] getArray() 
    throws PersistenceException {
        List<ResultRow> v = getArrayList();
        // A zero-length array is returned when there are no devices.
        return v.toArray(new ResultRow[v.size()]);
    }
    
    /**
     * Execute and return the result as a List
     * 
     * @return List of ResultRow. May be empty if no rows exist, but is never null.
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList() 
    throws PersistenceException {
        SelectAllDevicesRecord q = new SelectAllDevicesRecord();
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return q.getResults();
    }
	
    /**
     * Execute. If autocommit is enabled then connections will
     * automatically be committed. Convenience method.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    } // execute()

    /**
     * Like getArrayList, but executed through the enterprise migration executor on this thread.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration() 
    throws PersistenceException {
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectAllDevicesRecord q = new SelectAllDevicesRecord();
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }
    
    /**
     * Statement does not contain any parameters, so nothing is set.
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException {
    } // setParameters()

    /**
     * Utility method for iterative access to rows.
     * Get the current row, and then advance the cursor.
     * 
     * @return A SelectAllDevicesRecord.ResultRow if more results exist, otherwise null.
     */
    public ResultRow nextRow() {
        // The iterator is taken once from the results held at the first call; after the last row,
        // it returns null.
        if(s_it == null) {
            s_it = getResults().iterator();
        }
        if(!s_it.hasNext()) { return null; }
        return s_it.next();
    } // nextRow()

}// SelectAllDevicesRecord  class
