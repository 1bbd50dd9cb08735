/*
 * Reads every device security record whose USERNAME matches a LIKE pattern and turns each row into
 * a ResultRow. Each static helper builds a statement for the pattern, runs it through the
 * inherited executeStatement, and hands back the first row, a list or an array. The
 * enterprise-migration variants install a different thread-default statement executer only for the
 * run and restore the default afterwards. The overrides setParameters and buildResultRowObject
 * supply the bound pattern and the per-row column mapping. Column positions in the mapping must
 * follow the order of the SELECT list.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractListSelectStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SecurityDeviceRecordsResultSet;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.util.Configuration;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

public final class SelectDeviceSecurityDetailRecordAll extends AbstractListSelectStatement<SelectDeviceSecurityDetailRecordAll.ResultRow> {
    /**
     * Selects 90 columns and has one placeholder, bound by setParameters. Because the filter uses
     * LIKE, a username containing % or _ matches many users' devices, while a plain name matches
     * only equal values. Adding, removing or reordering a column here shifts every index in
     * buildResultRowObject.
     */
    private final static String s_SQL = "SELECT ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,"
                                            + "DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,"
                                            + "DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,"
                                            + "DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,"
                                            + "DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,"
                                            + "DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,"
                                            + "SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,"
                                            + "DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,"
                                            + "DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,"
                                            + "DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,"
                                            + "REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET,DELETION_STATE FROM device WHERE USERNAME LIKE ?";

    /**
     * Per-instance cursor over getResults(), created lazily by nextRow. Despite the s_ prefix it
     * is not static, so each statement instance keeps its own position.
     */
    private Iterator<ResultRow> s_it = null;

    /**
     * Username pattern bound to the single placeholder of s_SQL.
     */
    private final String m_username;

    /**
     * Empty subclass that gives this statement its own row type; all fields come from
     * SecurityDeviceRecordsResultSet.
     */
    public static final class ResultRow extends SecurityDeviceRecordsResultSet
    {

    }

    /**
     * Maps one result-set row to a ResultRow by column position. Index n reads the nth name in
     * s_SQL; for example, index 87 is REGISTRATION_TIME and goes to registration_time. A null
     * result set yields null instead of a row.
     */
    @Override
    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException {
        ResultRow rr = new ResultRow();
        if (null == rs) {
            return null;
        } else {
            // getLong and getInt return 0 when the column is SQL NULL, so a missing ACCOUNT_ID,
            // date or flag arrives as 0 rather than null. The getString fields keep null.
            rr.account_id = rs.getLong(1);
            rr.appFlags = rs.getInt(2);
            rr.appFlagsFailed = rs.getInt(3);
            rr.approvalDate = rs.getLong(4);
            rr.approvalFlag = rs.getString(5);
            rr.approverID = rs.getString(6);
            rr.asLimited = rs.getString(7);
            rr.autoAppWipe = rs.getString(8);
            rr.banned = rs.getString(9);
            rr.devCSCEncrypt = rs.getString(10);
            rr.devCencryption = rs.getString(11);
            rr.devCerrCode = rs.getString(12);
            rr.devCinactivity = rs.getString(13);
            rr.devCinactivityV = rs.getString(14);
            rr.devCpwEnable = rs.getString(15);
            rr.devCpwLen = rs.getString(16);
            rr.devCpwLenV = rs.getString(17);
            rr.devCpwSternV = rs.getString(18);
            rr.devCpwStren = rs.getString(19);
            rr.devCwipeLocal = rs.getString(20);
            rr.devPApprovalEnable = rs.getString(21);
            rr.devPApprovalNumber = rs.getString(22);
            rr.devPSCEAction = rs.getString(23);
            rr.devPSCEncrypt = rs.getString(24);
            rr.devPapplEncryption = rs.getString(25);
            rr.devPbanCamera = rs.getString(26);
            rr.devPbanCameraAction = rs.getString(27);
            rr.devPbanUnsecure = rs.getString(28);
            rr.devPbanUnsecureAction = rs.getString(29);
            rr.devPencryption = rs.getString(30);
            rr.devPinactivity = rs.getString(31);
            rr.devPmaxAtt = rs.getString(32);
            rr.devPpwAction = rs.getString(33);
            rr.devPpwComplex = rs.getString(34);
            rr.devPpwComplexNum = rs.getString(35);
            rr.devPpwConsecNum = rs.getString(36);
            rr.devPpwEnable = rs.getString(37);
            rr.devPpwExpiration = rs.getString(38);
            rr.devPpwHistory = rs.getString(39);
            rr.devPpwInaction = rs.getString(40);
            rr.devPpwLen = rs.getString(41);
            rr.devPpwMaxRepeatedChar = rs.getString(42);
            rr.devPpwReqAlphanumeric = rs.getString(43);
            rr.devPpwReqUpperLower = rs.getString(44);
            rr.devPpwType = rs.getString(45);
            rr.devPpwTaction = rs.getString(46);
            rr.devPwipeEnable = rs.getString(47);
            rr.devPwipeLocal = rs.getString(48);
            rr.device_conn_time = rs.getLong(49);
            rr.device_level = rs.getString(50);
            rr.device_provider = rs.getString(51);
            rr.device_type = rs.getString(52);
            rr.deviceid = rs.getString(53);
            rr.failedReasonCode = rs.getInt(54);
            rr.lastSyncTime = rs.getLong(55);
            rr.notificationType = rs.getString(56);
            rr.secPolicyLevel = rs.getString(57);
            rr.securityPending = rs.getString(58);
            rr.smsAddress = rs.getString(59);
            rr.username = rs.getString(60);
            rr.wipeConfirmed = rs.getLong(61);
            rr.wipeRequested = rs.getLong(62);
            rr.wipeSupported = rs.getString(63);
            rr.devPExternalDomain = rs.getString(64);
            rr.extEmailSupported = rs.getString(65);
            rr.policy_compliance = rs.getInt(66);
            rr.access_status = rs.getInt(67);
            rr.device_wipe_options = rs.getString(68);
            rr.wipe_request_status = rs.getString(69);
            rr.devCdeviceEncrypted = rs.getString(70);
            rr.devCcomplexPwSupport = rs.getString(71);
            rr.devCdeviceEncryptionSupport = rs.getString(72);
            rr.devCBanCameraSupport = rs.getString(73);
            rr.devPAppLevelPw = rs.getString(74);
            rr.devPdisableLocalPwStorage = rs.getString(75);
            rr.devPdisableCopyToClipboard = rs.getString(76);
            rr.devPdisableExportAttachments = rs.getString(77);
            rr.applLevelPwSupport = rs.getString(78);
            rr.devPAppLevelPwTimeout = rs.getString(79);
            rr.devPappLevelPwWipeEnable = rs.getString(80);
            rr.devPappLevelPwWipeCount = rs.getString(81);
            rr.devPAppLevelPwStrength = rs.getString(82);
            rr.devPAppLevelPwLen = rs.getString(83);
            rr.devPAppLevelPwExpiration = rs.getString(84);
            rr.devPAppLevelPwHistory = rs.getString(85);
            rr.devPAppLevelPwComplex = rs.getString(86);
            // Both timestamps are read with the calendar that SqlCalendarUtils returns for
            // tableName. This makes the stored values interpreted in that table's time zone
            // setting rather than the JVM default.
            rr.registration_time = rs.getTimestamp(87, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
            rr.mod_time = rs.getTimestamp(88, SqlCalendarUtils.getCalendarInstanceForTable(tableName));
            rr.email = rs.getString(89);
            rr.deletion_state = rs.getInt(90);
        }

        return rr;

    }

    @Override
    public String getSqlString() {
        return s_SQL;
    }


    /**
     * Runs the query and returns only the first matching row, or null when nothing matches. Any
     * further matches are dropped with the statement.
     */
    public static ResultRow getOneRow(String username) throws PersistenceException {
        SelectDeviceSecurityDetailRecordAll statement = new SelectDeviceSecurityDetailRecordAll(username);
        statement.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return statement.nextRow();
    }
    
    public static ResultRow getOneRowEnterpriseMigration(String username) throws PersistenceException {
        
        // The executer is installed before the statement is built and run, so this one statement
        // goes through EnterpriseMigrationStatementExecutor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceSecurityDetailRecordAll statement = new SelectDeviceSecurityDetailRecordAll(username);
        try {
            statement.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            // The reset in finally restores the thread's default even if execution throws. Without
            // it, later statements on the same thread would keep using the migration executer.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        // Reading the row after the reset works because the results were already fetched during
        // executeStatement.
        return statement.nextRow();
    }

    /**
     * Copies the list into a correctly sized array; no match gives a zero-length array, not null.
     */
    public static ResultRow[] getArray(String username) throws PersistenceException {
        List<ResultRow> lst = getArrayList(username);
        return lst.toArray(new ResultRow[lst.size()]);
    }
    /**
     * Runs the query and returns every matching row in the order the database delivered them.
     */
    public static List<ResultRow> getArrayList(String username) throws PersistenceException {
        SelectDeviceSecurityDetailRecordAll statement = new SelectDeviceSecurityDetailRecordAll(username);
        statement.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        return statement.getResults();
    }
    
    /**
     * Instance form of the run, for callers that built the statement themselves and then read rows
     * with nextRow or getResults.
     */
    public void execute() throws PersistenceException {
        executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
    }

    /**
     * Same executer swap and finally-reset as getOneRowEnterpriseMigration, but returns all
     * matching rows instead of the first.
     */
    public static List<ResultRow> getArrayListEnterpriseMigration(String username) throws PersistenceException {
        
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        SelectDeviceSecurityDetailRecordAll statement = new SelectDeviceSecurityDetailRecordAll(username);
        try {
            statement.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
        } finally {
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        return statement.getResults();
    }
    
    
    /**
     * Only stores the pattern; nothing touches the database until the statement is executed.
     */
    public SelectDeviceSecurityDetailRecordAll(String c_username) {
        m_username = c_username;
    }

    @Override
    protected void setParameters(PreparedStatement pstmt) throws SQLException
    {
        // Binds the pattern as-is to the only placeholder, so wildcards are the caller's choice.
        pstmt.setString(1, m_username);
    }


    /**
     * Returns the next row of the results, or null when no rows are left.
     */
    public ResultRow nextRow() {
        // On the first call the iterator is taken from getResults(). Later calls continue from
        // where the previous one stopped, so rows are never returned twice by one instance.
        if (s_it == null) {
            s_it = getResults().iterator();
        }

        if (!s_it.hasNext()) {
            return null;
        } else {
            return s_it.next();
        }
    }

    private final static String tableName=SqlCalendarUtils.getTableNameFromSQL("Select ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET,DELETION_STATE from @tab(DEVICE)where USERNAME like ?");
}
