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
 * Query object for the device row matching a user name and device id, across all database types.
 */
public final class SelectTestDeviceWithUserName extends AbstractListSelectStatement<SelectTestDeviceWithUserName.ResultRow> {

    //Default SQL String
    private static final String s_SQL
        = "SELECT ACCOUNT_ID,DEVICEID,WIPEREQUESTED,DEVICE_CONN_TIME,NOTIFICATIONTYPE,LASTSYNCTIME,DEVICE_TYPE,DEVICE_PROVIDER,DEVICE_LEVEL,SECPOLICYLEVEL,AUTOAPPWIPE,BANNED,SMSADDRESS,APPROVERID,APPROVALFLAG,APPROVALDATE,APPFLAGSFAILED,WIPECONFIRMED,REGISTRATION_TIME,MOD_TIME,DELETION_STATE,EMAIL_INTERNET FROM device WHERE USERNAME=? AND DEVICEID=?";

    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(
      "SELECT account_id,deviceid,wipeRequested,device_conn_time,notificationType,lastSyncTime,device_type,device_provider,device_level," +
      "secPolicyLevel,autoAppWipe,banned,smsAddress,approverID,approvalFlag,approvalDate,appFlagsFailed,wipeConfirmed,registration_time,mod_time," +
      "deletion_state,email_internet FROM @tab(DEVICE)WHERE username=? and deviceid=?");

    /**
     * To get the SQL String based on current DB Type
     *
     * @return String
     */
	public String getSqlString() {
        // One SQL text serves every database type, so any column change must keep
        // buildResultRowObject's positions in step.
        return s_SQL;
    }

    private Iterator<ResultRow> s_it = null;

    /**
     * Returned result row class.
     */
    public static final class ResultRow implements Cloneable {
        public long account_id;
        public String device_id;
        public long wipeRequested;
        public long device_conn_time;
        public String notificationType;
        public long lastSyncTime;
        public String device_type;
        public String device_provider;
        public String device_level;
        public String secPolicyLevel;
        public String autoAppWipe;
        public String banned;
        public String smsAddress;
        public String approverID;
        public String approvalFlag;
        public long approvaldate;
        public String appFlagsFailed;
        public long wipeConfirmed;
        public Timestamp registration_time;
        public Timestamp mod_time;
        public int deletion_state;
        public String email;

        /**
         * @see java.lang.Object#toString()
         */
        public String toString() {
            return "account_id=" + account_id
                + "\ndevice_id=" + device_id
                + "\nwipeRequested=" + wipeRequested
                + "\ndevice_conn_time=" + device_conn_time
                + "\nnotificationType=" + notificationType
                + "\nlastSyncTime=" + lastSyncTime
                + "\ndevice_type=" + device_type
                + "\ndevice_provider=" + device_provider
                + "\ndevice_level=" + device_level
                + "\nsecPolicyLevel=" + secPolicyLevel
                + "\nautoAppWipe=" + autoAppWipe
                + "\nbanned=" + banned
                + "\nsmsAddress=" + smsAddress
                + "\napproverID=" + approverID
                + "\napprovalFlag=" + approvalFlag
                + "\napprovaldate=" + approvaldate
                + "\nappFlagsFailed=" + appFlagsFailed
                + "\nwipeConfirmed=" + wipeConfirmed
                + "\nregistration_time=" + registration_time
                + "\nmod_time=" + mod_time
                + "\ndeletion_state=" + deletion_state
                + "\nemail=" + email;
        }

        /**
         * Shallow copy. The Timestamp fields are mutable objects shared with the original, so
         * changing one through the copy changes it in both.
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
     * Columns are read by position in select order, 1 to 22. A change to the select list has to
     * renumber every line below. Numeric columns read as 0 when NULL, while string and timestamp
     * columns read as null.
     */
    protected ResultRow buildResultRowObject(ResultSet rs)  throws SQLException {
        ResultRow rrow = new ResultRow();
        if ( null == rs ) return null;
        rrow.account_id = rs.getLong(1);
        rrow.device_id = rs.getString(2);
        rrow.wipeRequested = rs.getLong(3);
        rrow.device_conn_time = rs.getLong(4);
        rrow.notificationType = rs.getString(5);
        rrow.lastSyncTime = rs.getLong(6);
        rrow.device_type = rs.getString(7);
        rrow.device_provider = rs.getString(8);
        rrow.device_level = rs.getString(9);
        rrow.secPolicyLevel = rs.getString(10);
        rrow.autoAppWipe = rs.getString(11);
        rrow.banned = rs.getString(12);
        rrow.smsAddress = rs.getString(13);
        rrow.approverID = rs.getString(14);
        rrow.approvalFlag = rs.getString(15);
        rrow.approvaldate = rs.getLong(16);
        rrow.appFlagsFailed = rs.getString(17);
        rrow.wipeConfirmed = rs.getLong(18);
        // Timestamps are read with the calendar that SqlCalendarUtils gives for this table, so the
        // stored value is interpreted in that calendar rather than the JVM default zone.
        rrow.registration_time = rs.getTimestamp(19,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.mod_time = rs.getTimestamp(20,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
        rrow.deletion_state = rs.getInt(21);
        rrow.email = rs.getString(22);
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
     * @param user_name
     * @param deviceid
     * @return ResultRow
     * @throws PersistenceException
     */
    public static ResultRow getOneRow(String user_name,String deviceid) throws PersistenceException {
        // Only the first matching row is returned, and null is returned when none match.
        SelectTestDeviceWithUserName q = new SelectTestDeviceWithUserName(user_name, deviceid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           true);
        return q.nextRow();
    }

    /**
     * Version of {@link #getOneRow} that runs with the
     * Enterprise migration statement executor.
     *
     * @param user_name
     * @param deviceid
     * @return result row
     * @throws PersistenceException
     */
    public static ResultRow getOneRowEnterpriseMigration(String user_name,String deviceid) throws PersistenceException {
        // The migration executor is set for this thread before execution and always reset in
        // finally, even on failure. The row is read after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTestDeviceWithUserName q = new SelectTestDeviceWithUserName(user_name, deviceid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               true);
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
     * @param user_name
     * @param deviceid
     * @return array of ResultRow
     * @throws PersistenceException
     */
    public static ResultRow[] getArray(String user_name,String deviceid) throws PersistenceException {
        List<ResultRow> v = getArrayList(user_name, deviceid);
        // Returns an empty array when no device matches, provided getResults gives an empty list.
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
     * @param user_name
     * @param deviceid
     * @return list of ResultRow
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayList(String user_name,String deviceid) throws PersistenceException {
        SelectTestDeviceWithUserName q = new SelectTestDeviceWithUserName(user_name, deviceid);
        q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                           true);
        return q.getResults();
    }

    /**
     * Convenience method to execute this query.
     * @throws PersistenceException
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                         true);
    }
    
    /**
     * Version of {@link #getArrayList} that runs with the
     * Enterprise migration statement executor.
     *
     * @param user_name
     * @param deviceid
     * @return resultrow
     * @throws PersistenceException
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String user_name,String deviceid) throws PersistenceException {
        // Same executor set-and-reset pattern as getOneRowEnterpriseMigration. The results are
        // returned after the reset.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectTestDeviceWithUserName q = new SelectTestDeviceWithUserName(user_name, deviceid);
        try {
            q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(),
                               true);
        } finally {         
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return q.getResults();
    }

    /**
     * Standard constructor.
     *
     * @param user_name
     * @param deviceid
     */
    public SelectTestDeviceWithUserName(String user_name,String deviceid) {
        m_user_name = user_name;
        m_deviceid = deviceid;
    }

    /**
     * This method gets called before the query is executed to set the
     * correct parameters into the prepared statement.
     *
     * @param statement
     * @throws SQLException
     */
    protected void setParameters(PreparedStatement statement) throws SQLException {
        // Order must match the WHERE clause: user name first, then device id.
        statement.setString(1,m_user_name);
        statement.setString(2,m_deviceid);
    }

    private final String m_user_name;
    private final String m_deviceid;

    /**
     * Iterate to the next row.
     * @return Result row
     */
    public ResultRow nextRow() {
        // Lazily builds a cursor over getResults() and advances it by one row per call, returning
        // null once the rows run out. It is never rewound.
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
