/*
 * Inserts one complete row into the device table: the callers supply 90 column values and the
 * database supplies MOD_TIME from its own clock. Each static execute or executeEnterpriseMigration
 * overload builds an instance from its arguments and hands it to the inherited executeStatement.
 * getSqlString then picks one of four dialect texts, and setParameters binds the stored fields by
 * position into whichever text was chosen. The migration overloads install an
 * EnterpriseMigrationStatementExecutor as the thread default first and reset it in a finally
 * block. The overloads that take an ISQLExceptionFilter pass it on to the three-argument
 * executeStatement; the others use the two-flag form.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.SqlCalendarUtils;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Each instance stands for exactly one insert, with every value fixed when it is built. The base
 * class supplies the database checks used by getSqlString and the executeStatement overloads that
 * the static entry points call. The constructor is public, so an instance can be built and run
 * directly, but then no thread executor is installed and no filter is passed unless the caller
 * arranges it.
 */
public final class AddCompleteDeviceRecord extends AbstractUpdateStatement {
    /**
     * DB2 form of the insert. Its 91 listed columns end with MOD_TIME, which has no placeholder:
     * current timestamp - current timezone turns DB2's local server time into UTC, so the database
     * writes that column, not the caller. The other 90 columns each take one ?, filled in column
     * order by setParameters. getSqlString also falls back to this text when none of its three
     * checks match.
     */
    private static final String s_SQLDB2 = "INSERT INTO device (ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DELETION_STATE,ORGID,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,APPROVALDATE,DEVICE_CONN_TIME,LASTSYNCTIME,REGISTRATION_TIME,WIPECONFIRMED,WIPEREQUESTED,EMAIL_INTERNET,MOD_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,current timestamp - current timezone)";
    /**
     * SQL Server form, with the same column list and placeholders as the DB2 text. Only the
     * trailing MOD_TIME expression differs: GETUTCDATE() stamps the row with the server's current
     * UTC time. A column added to or removed from any of the four strings has to change in all
     * four and in setParameters. Otherwise the positional binding goes out of step, for that
     * database alone.
     */
    private static final String s_SQLServer = "INSERT INTO device (ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DELETION_STATE,ORGID,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,APPROVALDATE,DEVICE_CONN_TIME,LASTSYNCTIME,REGISTRATION_TIME,WIPECONFIRMED,WIPEREQUESTED,EMAIL_INTERNET,MOD_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,GETUTCDATE())";
    /**
     * Cloudscape form, with the same columns and placeholders. MOD_TIME comes from plain current
     * timestamp, with no time-zone term, whereas the DB2 text subtracts current timezone.
     */
    private static final String s_SQLCloudscape = "INSERT INTO device (ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DELETION_STATE,ORGID,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,APPROVALDATE,DEVICE_CONN_TIME,LASTSYNCTIME,REGISTRATION_TIME,WIPECONFIRMED,WIPEREQUESTED,EMAIL_INTERNET,MOD_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,current timestamp)";
    /**
     * MySQL form. UTC_TIMESTAMP(6) stamps MOD_TIME in UTC with six fractional-second digits; how
     * many of them are kept depends on the column's declared precision.
     */
    private static final String s_MySQL = "INSERT INTO device (ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DELETION_STATE,ORGID,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,APPROVALDATE,DEVICE_CONN_TIME,LASTSYNCTIME,REGISTRATION_TIME,WIPECONFIRMED,WIPEREQUESTED,EMAIL_INTERNET,MOD_TIME)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,UTC_TIMESTAMP(6))";
    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL("INSERT INTO @tab(DEVICE)(account_id,appFlags,appFlagsFailed,approvalFlag,approverID,asLimited,autoAppWipe,banned,devCSCEncrypt,devCencryption,devCerrCode,devCinactivity,devCinactivityV,devCpwEnable,devCpwLen,devCpwLenV,devCpwSternV,devCpwStren,devCwipeLocal,devPApprovalEnable,devPApprovalNumber,devPSCEAction,devPSCEncrypt,devPapplEncryption,devPbanCamera,devPbanCameraAction,devPbanUnsecure,devPbanUnsecureAction,devPencryption,devPinactivity,devPmaxAtt,devPpwAction,devPpwComplex,devPpwComplexNum,devPpwConsecNum,devPpwEnable,devPpwExpiration,devPpwHistory,devPpwInaction,devPpwLen,devPpwMaxRepeatedChar,devPpwReqAlphanumeric,devPpwReqUpperLower,devPpwType,devPpwTaction,devPwipeEnable,devPwipeLocal,device_level,device_provider,device_type,deviceid,failedReasonCode,notificationType,secPolicyLevel,securityPending,smsAddress,username,wipeSupported,devPExternalDomain,extEmailSupported,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,deletion_state,orgid,devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex,approvalDate,device_conn_time,lastSyncTime,registration_time,wipeConfirmed,wipeRequested,email_internet,mod_time)VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,@sysdateutc)");
    /**
     * The fields mirror the constructor parameters one for one and are bound in declaration order
     * by setParameters. All are final and set only in the constructor, so running setParameters on
     * one instance always binds the same values. String fields go to setString exactly as given;
     * nothing in this class parses or validates them.
     */
    private final long m_account_id;
    /**
     * The two int values are bound with setInt at indices 2 and 3. Being primitives, they always
     * send a number and can never be SQL NULL.
     */
    private final int m_appFlags;
    private final int m_appFlagsFailed;
    private final String m_approvalFlag;
    private final String m_approverID;
    private final String m_asLimited;
    private final String m_autoAppWipe;
    private final String m_banned;
    private final String m_devCSCEncrypt;
    private final String m_devCencryption;
    private final String m_devCerrCode;
    private final String m_devCinactivity;
    private final String m_devCinactivityV;
    private final String m_devCpwEnable;
    private final String m_devCpwLen;
    private final String m_devCpwLenV;
    private final String m_devCpwSternV;
    private final String m_devCpwStren;
    private final String m_devCwipeLocal;
    private final String m_devPApprovalEnable;
    private final String m_devPApprovalNumber;
    private final String m_devPSCEAction;
    private final String m_devPSCEncrypt;
    private final String m_devPapplEncryption;
    private final String m_devPbanCamera;
    private final String m_devPbanCameraAction;
    private final String m_devPbanUnsecure;
    private final String m_devPbanUnsecureAction;
    private final String m_devPencryption;
    private final String m_devPinactivity;
    private final String m_devPmaxAtt;
    private final String m_devPpwAction;
    private final String m_devPpwComplex;
    private final String m_devPpwComplexNum;
    private final String m_devPpwConsecNum;
    private final String m_devPpwEnable;
    private final String m_devPpwExpiration;
    private final String m_devPpwHistory;
    private final String m_devPpwInaction;
    private final String m_devPpwLen;
    private final String m_devPpwMaxRepeatedChar;
    private final String m_devPpwReqAlphanumeric;
    private final String m_devPpwReqUpperLower;
    private final String m_devPpwType;
    private final String m_devPpwTaction;
    private final String m_devPwipeEnable;
    private final String m_devPwipeLocal;
    private final String m_device_level;
    private final String m_device_provider;
    private final String m_device_type;
    /**
     * Bound at index 51, the DEVICEID column. Nothing here looks for an existing row with the same
     * value, so whether a duplicate insert is rejected depends on the table definition. Any
     * resulting error comes back out of executeStatement.
     */
    private final String m_deviceid;
    /**
     * An int, not a String, so setInt binds it at index 52 and it cannot be sent as NULL through
     * this class. A caller without a reason code must still pass some number.
     */
    private final int m_failedReasonCode;
    private final String m_notificationType;
    private final String m_secPolicyLevel;
    private final String m_securityPending;
    private final String m_smsAddress;
    private final String m_username;
    private final String m_wipeSupported;
    private final String m_devPExternalDomain;
    private final String m_extEmailSupported;
    /**
     * The two primitive int values bound at indices 61 and 62. Like every primitive field here,
     * they always send a concrete value.
     */
    private final int     m_POLICY_COMPLIANCE;
    private final int     m_ACCESS_STATUS;
    private final String  m_DEVICE_WIPE_OPTIONS;
    private final String  m_WIPE_REQUEST_STATUS;
    private final String  m_devCdeviceEncrypted;
    private final String  m_devCcomplexPwSupport;
    private final String  m_devCdeviceEncryptionSupport;
    private final String  m_devCBanCameraSupport;
    private final String  m_devPAppLevelPw;
    private final String  m_devPdisableLocalPwStorage;
    private final String  m_devPdisableCopyToClipboard;
    private final String  m_devPdisableExportAttachments;
    private final String  m_applLevelPwSupport;
    private final String  m_devPAppLevelPwTimeout;
    private final String  m_devPappLevelPwWipeEnable;
    private final String  m_devPappLevelPwWipeCount;
    /**
     * deletion_state (int) and orgid (long) sit between two groups of application-level password
     * strings, both in the column list and in the binding order, at indices 77 and 78. Moving them
     * in one place and not the other would shift every later parameter by position.
     */
    private final int     m_deletion_state;
    private final long    m_orgid;
    private final String  m_devPAppLevelPwStrength;
    private final String  m_devPAppLevelpwLen;
    private final String  m_devPAppLevelpwExpiration;
    private final String  m_devPAppLevelpwHistory;
    private final String  m_devPAppLevelpwComplex;
    /**
     * Five values here are longs bound with setLong: APPROVALDATE, DEVICE_CONN_TIME, LASTSYNCTIME,
     * WIPECONFIRMED and WIPEREQUESTED. m_registration_time is a java.sql.Timestamp bound with
     * setTimestamp. Nothing in this class converts the longs, so they are stored in whatever unit
     * the callers use.
     */
    private final long    m_approval_date;
    private final long    m_device_conn_time;
    private final long    m_lastSyncTime;
    /**
     * Bound at index 87, the only parameter set through setTimestamp. It is assigned straight from
     * the constructor argument and bound from that same reference.
     */
    private final java.sql.Timestamp    m_registration_time;
    private final long    m_wipeConfirmed;
    private final long    m_wipeRequested;
    /**
     * Last bound value, index 90 (EMAIL_INTERNET). After it only MOD_TIME remains in the column
     * list, and the database fills that one.
     */
    private final String  m_email_internet;

    /**
     * Picks the text for the active database through the inherited checks. SQL Server is tested
     * first, then MySQL, then Cloudscape, and the first true check wins. Any database matching
     * none of them, DB2 included, gets s_SQLDB2. All four texts share one column list and
     * placeholder sequence, so setParameters works unchanged whichever one comes back.
     */
    public final String getSqlString() {
        if (isSQLServer()) {
            return s_SQLServer;
        } else if (isMySQL()) {
            return s_MySQL;
        }

        // A separate if, not another else-if, but it behaves the same because both earlier
        // branches return. The order of the three checks only matters if more than one could be
        // true at once, which depends on the base class.
        if (isCloudscape()) {
            return s_SQLCloudscape;
        }

        // Default for any database the three checks above do not recognise.
        return s_SQLDB2;
    }

    /**
     * Plain entry point: builds the statement from the 90 arguments and runs it through the
     * two-flag executeStatement overload with false and true. The int it returns comes straight
     * from executeStatement, and any PersistenceException propagates to the caller. Unlike
     * executeEnterpriseMigration, it never touches the thread default statement executor.
     */
    public static int execute(long account_id, int appFlags, int appFlagsFailed, String approvalFlag, String approverID, String asLimited, String autoAppWipe, String banned, String devCSCEncrypt, String devCencryption, String devCerrCode, String devCinactivity, String devCinactivityV, String devCpwEnable, String devCpwLen, String devCpwLenV, String devCpwSternV, String devCpwStren, String devCwipeLocal, String devPApprovalEnable, String devPApprovalNumber, String devPSCEAction, String devPSCEncrypt, String devPapplEncryption, String devPbanCamera, String devPbanCameraAction, String devPbanUnsecure, String devPbanUnsecureAction, String devPencryption, String devPinactivity, String devPmaxAtt, String devPpwAction, String devPpwComplex, String devPpwComplexNum, String devPpwConsecNum, String devPpwEnable, String devPpwExpiration, String devPpwHistory, String devPpwInaction, String devPpwLen, String devPpwMaxRepeatedChar, String devPpwReqAlphanumeric, String devPpwReqUpperLower, String devPpwType, String devPpwTaction, String devPwipeEnable, String devPwipeLocal, String device_level, String device_provider, String device_type, String deviceid, int failedReasonCode, String notificationType, String secPolicyLevel, String securityPending, String smsAddress, String username, String wipeSupported, String devPExternalDomain, String extEmailSupported,int POLICY_COMPLIANCE, int ACCESS_STATUS, String DEVICE_WIPE_OPTIONS, String WIPE_REQUEST_STATUS, String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport, String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments, String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount, int deletion_state, long orgid, String devPAppLevelPwStrength, String devPAppLevelpwLen, String devPAppLevelpwExpiration, String devPAppLevelpwHistory, String devPAppLevelpwComplex ,long approval_date, long device_conn_time, long lastSyncTime, java.sql.Timestamp registration_time, long wipeConfirmed, long wipeRequested, String email_internet) throws PersistenceException {
        // The arguments must be in exactly the constructor's order. With so many adjacent String
        // parameters, a swapped pair still compiles and would write values into the wrong columns.
        AddCompleteDeviceRecord statement = new AddCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username, wipeSupported, devPExternalDomain, extEmailSupported,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,deletion_state,orgid,devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex, approval_date,device_conn_time,lastSyncTime,registration_time,wipeConfirmed,wipeRequested,email_internet);

        // All four entry points pass the same false and true flags. They differ only in the
        // executor setup and the filter.
        return statement.executeStatement(false, true);
    }

    /**
     * Same insert as execute, but with an EnterpriseMigrationStatementExecutor installed as the
     * current thread's default statement executor for the length of the call.
     */
    public static int executeEnterpriseMigration(long account_id, int appFlags, int appFlagsFailed, String approvalFlag, String approverID, String asLimited, String autoAppWipe, String banned, String devCSCEncrypt, String devCencryption, String devCerrCode, String devCinactivity, String devCinactivityV, String devCpwEnable, String devCpwLen, String devCpwLenV, String devCpwSternV, String devCpwStren, String devCwipeLocal, String devPApprovalEnable, String devPApprovalNumber, String devPSCEAction, String devPSCEncrypt, String devPapplEncryption, String devPbanCamera, String devPbanCameraAction, String devPbanUnsecure, String devPbanUnsecureAction, String devPencryption, String devPinactivity, String devPmaxAtt, String devPpwAction, String devPpwComplex, String devPpwComplexNum, String devPpwConsecNum, String devPpwEnable, String devPpwExpiration, String devPpwHistory, String devPpwInaction, String devPpwLen, String devPpwMaxRepeatedChar, String devPpwReqAlphanumeric, String devPpwReqUpperLower, String devPpwType, String devPpwTaction, String devPwipeEnable, String devPwipeLocal, String device_level, String device_provider, String device_type, String deviceid, int failedReasonCode, String notificationType, String secPolicyLevel, String securityPending, String smsAddress, String username, String wipeSupported, String devPExternalDomain, String extEmailSupported,int POLICY_COMPLIANCE, int ACCESS_STATUS, String DEVICE_WIPE_OPTIONS, String WIPE_REQUEST_STATUS, String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport, String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments, String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount, int deletion_state, long orgid, String devPAppLevelPwStrength, String devPAppLevelpwLen, String devPAppLevelpwExpiration, String devPAppLevelpwHistory, String devPAppLevelpwComplex ,long approval_date, long device_conn_time, long lastSyncTime, java.sql.Timestamp registration_time, long wipeConfirmed, long wipeRequested, String email_internet) throws PersistenceException {
        // Installed before the try block. If creating the executor or this call throws, the
        // finally below never runs; once it returns, every exit from the method resets the thread
        // default.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        AddCompleteDeviceRecord statement = new AddCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username, wipeSupported, devPExternalDomain, extEmailSupported,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,deletion_state,orgid,devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex, approval_date,device_conn_time,lastSyncTime,registration_time,wipeConfirmed,wipeRequested,email_internet);
        try {
            // The value from executeStatement is computed before the finally block runs, so
            // callers get the result of the insert made while the migration executor was
            // installed.
            return statement.executeStatement(false, true);
        } finally {
            // Runs on success and on any exception, runtime errors included. The executor set
            // above therefore does not stay on this thread to affect later statements, which
            // matters when threads are reused.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Same as the plain execute, plus an ISQLExceptionFilter handed to the three-argument
     * executeStatement overload along with the same two flags. How the filter treats SQL errors is
     * decided by the base class, not here.
     */
    public static int execute(long account_id, int appFlags, int appFlagsFailed, String approvalFlag, String approverID, String asLimited, String autoAppWipe, String banned, String devCSCEncrypt, String devCencryption, String devCerrCode, String devCinactivity, String devCinactivityV, String devCpwEnable, String devCpwLen, String devCpwLenV, String devCpwSternV, String devCpwStren, String devCwipeLocal, String devPApprovalEnable, String devPApprovalNumber, String devPSCEAction, String devPSCEncrypt, String devPapplEncryption, String devPbanCamera, String devPbanCameraAction, String devPbanUnsecure, String devPbanUnsecureAction, String devPencryption, String devPinactivity, String devPmaxAtt, String devPpwAction, String devPpwComplex, String devPpwComplexNum, String devPpwConsecNum, String devPpwEnable, String devPpwExpiration, String devPpwHistory, String devPpwInaction, String devPpwLen, String devPpwMaxRepeatedChar, String devPpwReqAlphanumeric, String devPpwReqUpperLower, String devPpwType, String devPpwTaction, String devPwipeEnable, String devPwipeLocal, String device_level, String device_provider, String device_type, String deviceid, int failedReasonCode, String notificationType, String secPolicyLevel, String securityPending, String smsAddress, String username, String wipeSupported, String devPExternalDomain, String extEmailSupported,int POLICY_COMPLIANCE, int ACCESS_STATUS, String DEVICE_WIPE_OPTIONS, String WIPE_REQUEST_STATUS, String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport, String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments, String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount, int deletion_state, long orgid, String devPAppLevelPwStrength, String devPAppLevelpwLen, String devPAppLevelpwExpiration, String devPAppLevelpwHistory, String devPAppLevelpwComplex ,long approval_date, long device_conn_time, long lastSyncTime, java.sql.Timestamp registration_time, long wipeConfirmed, long wipeRequested, String email_internet, ISQLExceptionFilter filter) throws PersistenceException {
        // Built exactly as in the unfiltered execute; only the call that runs it differs.
        AddCompleteDeviceRecord statement = new AddCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username, wipeSupported, devPExternalDomain, extEmailSupported,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,deletion_state,orgid,devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex, approval_date,device_conn_time,lastSyncTime,registration_time,wipeConfirmed,wipeRequested,email_internet);

        return statement.executeStatement(filter, false, true);
    }

    /**
     * Combines both variations: the migration executor on the current thread and the caller's
     * filter passed to executeStatement.
     */
    public static int executeEnterpriseMigration(long account_id, int appFlags, int appFlagsFailed, String approvalFlag, String approverID, String asLimited, String autoAppWipe, String banned, String devCSCEncrypt, String devCencryption, String devCerrCode, String devCinactivity, String devCinactivityV, String devCpwEnable, String devCpwLen, String devCpwLenV, String devCpwSternV, String devCpwStren, String devCwipeLocal, String devPApprovalEnable, String devPApprovalNumber, String devPSCEAction, String devPSCEncrypt, String devPapplEncryption, String devPbanCamera, String devPbanCameraAction, String devPbanUnsecure, String devPbanUnsecureAction, String devPencryption, String devPinactivity, String devPmaxAtt, String devPpwAction, String devPpwComplex, String devPpwComplexNum, String devPpwConsecNum, String devPpwEnable, String devPpwExpiration, String devPpwHistory, String devPpwInaction, String devPpwLen, String devPpwMaxRepeatedChar, String devPpwReqAlphanumeric, String devPpwReqUpperLower, String devPpwType, String devPpwTaction, String devPwipeEnable, String devPwipeLocal, String device_level, String device_provider, String device_type, String deviceid, int failedReasonCode, String notificationType, String secPolicyLevel, String securityPending, String smsAddress, String username, String wipeSupported, String devPExternalDomain, String extEmailSupported,int POLICY_COMPLIANCE, int ACCESS_STATUS, String DEVICE_WIPE_OPTIONS, String WIPE_REQUEST_STATUS, String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport, String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments, String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount, int deletion_state, long orgid, String devPAppLevelPwStrength, String devPAppLevelpwLen, String devPAppLevelpwExpiration, String devPAppLevelpwHistory, String devPAppLevelpwComplex ,long approval_date, long device_conn_time, long lastSyncTime, java.sql.Timestamp registration_time, long wipeConfirmed, long wipeRequested, String email_internet, ISQLExceptionFilter filter) throws PersistenceException {
        // Set up and reset in the same order as in the unfiltered migration method; keep the two
        // in step when changing either.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

        AddCompleteDeviceRecord statement = new AddCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username, wipeSupported, devPExternalDomain, extEmailSupported,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,deletion_state,orgid,devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex, approval_date,device_conn_time,lastSyncTime,registration_time,wipeConfirmed,wipeRequested,email_internet);
        try {
            // The filter reaches executeStatement while the migration executor is still the thread
            // default, so both apply to this one insert.
            return statement.executeStatement(filter, false, true);
        } finally {
            // Same reset as the unfiltered migration method, on both normal return and exception.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }

    /**
     * Stores each argument in its matching field and does nothing else: no null checks, trimming,
     * range checks or conversion. int and long parameters are primitives, so their columns always
     * get a number. Any String or the Timestamp may be null and is passed to the driver as is when
     * setParameters runs.
     */
    public AddCompleteDeviceRecord(long account_id, int appFlags, int appFlagsFailed, String approvalFlag, String approverID, String asLimited, String autoAppWipe, String banned, String devCSCEncrypt, String devCencryption, String devCerrCode, String devCinactivity, String devCinactivityV, String devCpwEnable, String devCpwLen, String devCpwLenV, String devCpwSternV, String devCpwStren, String devCwipeLocal, String devPApprovalEnable, String devPApprovalNumber, String devPSCEAction, String devPSCEncrypt, String devPapplEncryption, String devPbanCamera, String devPbanCameraAction, String devPbanUnsecure, String devPbanUnsecureAction, String devPencryption, String devPinactivity, String devPmaxAtt, String devPpwAction, String devPpwComplex, String devPpwComplexNum, String devPpwConsecNum, String devPpwEnable, String devPpwExpiration, String devPpwHistory, String devPpwInaction, String devPpwLen, String devPpwMaxRepeatedChar, String devPpwReqAlphanumeric, String devPpwReqUpperLower, String devPpwType, String devPpwTaction, String devPwipeEnable, String devPwipeLocal, String device_level, String device_provider, String device_type, String deviceid, int failedReasonCode, String notificationType, String secPolicyLevel, String securityPending, String smsAddress, String username, String wipeSupported, String devPExternalDomain, String extEmailSupported,int POLICY_COMPLIANCE, int ACCESS_STATUS, String DEVICE_WIPE_OPTIONS, String WIPE_REQUEST_STATUS, String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport, String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments, String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount, int deletion_state, long orgid, String devPAppLevelPwStrength, String devPAppLevelpwLen, String devPAppLevelpwExpiration, String devPAppLevelpwHistory, String devPAppLevelpwComplex ,long approval_date, long device_conn_time, long lastSyncTime, java.sql.Timestamp registration_time, long wipeConfirmed, long wipeRequested, String email_internet) {
        m_account_id = account_id;
        m_appFlags = appFlags;
        m_appFlagsFailed = appFlagsFailed;
        m_approvalFlag = approvalFlag;
        m_approverID = approverID;
        m_asLimited = asLimited;
        m_autoAppWipe = autoAppWipe;
        m_banned = banned;
        m_devCSCEncrypt = devCSCEncrypt;
        m_devCencryption = devCencryption;
        m_devCerrCode = devCerrCode;
        m_devCinactivity = devCinactivity;
        m_devCinactivityV = devCinactivityV;
        m_devCpwEnable = devCpwEnable;
        m_devCpwLen = devCpwLen;
        m_devCpwLenV = devCpwLenV;
        m_devCpwSternV = devCpwSternV;
        m_devCpwStren = devCpwStren;
        m_devCwipeLocal = devCwipeLocal;
        m_devPApprovalEnable = devPApprovalEnable;
        m_devPApprovalNumber = devPApprovalNumber;
        m_devPSCEAction = devPSCEAction;
        m_devPSCEncrypt = devPSCEncrypt;
        m_devPapplEncryption = devPapplEncryption;
        m_devPbanCamera = devPbanCamera;
        m_devPbanCameraAction = devPbanCameraAction;
        m_devPbanUnsecure = devPbanUnsecure;
        m_devPbanUnsecureAction = devPbanUnsecureAction;
        m_devPencryption = devPencryption;
        m_devPinactivity = devPinactivity;
        m_devPmaxAtt = devPmaxAtt;
        m_devPpwAction = devPpwAction;
        m_devPpwComplex = devPpwComplex;
        m_devPpwComplexNum = devPpwComplexNum;
        m_devPpwConsecNum = devPpwConsecNum;
        m_devPpwEnable = devPpwEnable;
        m_devPpwExpiration = devPpwExpiration;
        m_devPpwHistory = devPpwHistory;
        m_devPpwInaction = devPpwInaction;
        m_devPpwLen = devPpwLen;
        m_devPpwMaxRepeatedChar = devPpwMaxRepeatedChar;
        m_devPpwReqAlphanumeric = devPpwReqAlphanumeric;
        m_devPpwReqUpperLower = devPpwReqUpperLower;
        m_devPpwType = devPpwType;
        m_devPpwTaction = devPpwTaction;
        m_devPwipeEnable = devPwipeEnable;
        m_devPwipeLocal = devPwipeLocal;
        m_device_level = device_level;
        m_device_provider = device_provider;
        m_device_type = device_type;
        m_deviceid = deviceid;
        m_failedReasonCode = failedReasonCode;
        m_notificationType = notificationType;
        m_secPolicyLevel = secPolicyLevel;
        m_securityPending = securityPending;
        m_smsAddress = smsAddress;
        m_username = username;
        m_wipeSupported = wipeSupported;
        m_devPExternalDomain = devPExternalDomain;
        m_extEmailSupported = extEmailSupported;
        m_POLICY_COMPLIANCE = POLICY_COMPLIANCE;
        m_ACCESS_STATUS = ACCESS_STATUS;
        m_DEVICE_WIPE_OPTIONS = DEVICE_WIPE_OPTIONS;
        m_WIPE_REQUEST_STATUS = WIPE_REQUEST_STATUS;
        m_devCdeviceEncrypted = devCdeviceEncrypted;
        m_devCcomplexPwSupport = devCcomplexPwSupport;
        m_devCdeviceEncryptionSupport = devCdeviceEncryptionSupport;
        m_devCBanCameraSupport = devCBanCameraSupport;

        // Application-level password values, stored in the order setParameters binds them at
        // indices 69 to 76.
        m_devPAppLevelPw = devPAppLevelPw;
        m_devPdisableLocalPwStorage = devPdisableLocalPwStorage;
        m_devPdisableCopyToClipboard = devPdisableCopyToClipboard;
        m_devPdisableExportAttachments = devPdisableExportAttachments;
        m_applLevelPwSupport = applLevelPwSupport;
        m_devPAppLevelPwTimeout = devPAppLevelPwTimeout;
        m_devPappLevelPwWipeEnable = devPappLevelPwWipeEnable;
        m_devPappLevelPwWipeCount = devPappLevelPwWipeCount;
        m_deletion_state = deletion_state;
        m_orgid = orgid;
        m_devPAppLevelPwStrength = devPAppLevelPwStrength;
        m_devPAppLevelpwLen = devPAppLevelpwLen;
        m_devPAppLevelpwExpiration = devPAppLevelpwExpiration;
        m_devPAppLevelpwHistory = devPAppLevelpwHistory;
        m_devPAppLevelpwComplex = devPAppLevelpwComplex;

        // The long time values and the Timestamp are assigned last, matching their place at the
        // end of the column list, just before EMAIL_INTERNET.
        m_approval_date = approval_date;
        m_device_conn_time = device_conn_time;
        m_lastSyncTime=lastSyncTime;
        m_registration_time=registration_time;
        m_wipeConfirmed=wipeConfirmed;
        m_wipeRequested=wipeRequested;
        m_email_internet=email_internet;
    }

    /**
     * Binds all 90 values in one pass, by position, and must follow the placeholder order of the
     * four insert strings exactly. MOD_TIME has no placeholder and is never bound here. If the
     * driver throws an SQLException at some index, the method stops there with the earlier
     * parameters already set, and the exception goes to the caller.
     */
    protected final void setParameters(PreparedStatement statement) throws SQLException {
        // Starts at 0 and is incremented before each use, so the first bind gets index 1, as JDBC
        // indices are 1-based, and the nth bind gets index n; the last one leaves index at 90.
        int index = 0;
        // Index 1, ACCOUNT_ID, bound as a long.
        statement.setLong(++index, m_account_id);
        statement.setInt(++index, m_appFlags);
        statement.setInt(++index, m_appFlagsFailed);
        // Indices 4 to 51 are all Strings bound with setString, so any conversion to the column
        // type is left to the driver and database.
        statement.setString(++index, m_approvalFlag);
        statement.setString(++index, m_approverID);
        statement.setString(++index, m_asLimited);
        statement.setString(++index, m_autoAppWipe);
        statement.setString(++index, m_banned);
        statement.setString(++index, m_devCSCEncrypt);
        statement.setString(++index, m_devCencryption);
        statement.setString(++index, m_devCerrCode);
        statement.setString(++index, m_devCinactivity);
        statement.setString(++index, m_devCinactivityV);
        statement.setString(++index, m_devCpwEnable);
        statement.setString(++index, m_devCpwLen);
        statement.setString(++index, m_devCpwLenV);
        statement.setString(++index, m_devCpwSternV);
        statement.setString(++index, m_devCpwStren);
        statement.setString(++index, m_devCwipeLocal);
        statement.setString(++index, m_devPApprovalEnable);
        statement.setString(++index, m_devPApprovalNumber);
        statement.setString(++index, m_devPSCEAction);
        statement.setString(++index, m_devPSCEncrypt);
        statement.setString(++index, m_devPapplEncryption);
        statement.setString(++index, m_devPbanCamera);
        statement.setString(++index, m_devPbanCameraAction);
        statement.setString(++index, m_devPbanUnsecure);
        statement.setString(++index, m_devPbanUnsecureAction);
        statement.setString(++index, m_devPencryption);
        statement.setString(++index, m_devPinactivity);
        statement.setString(++index, m_devPmaxAtt);
        statement.setString(++index, m_devPpwAction);
        statement.setString(++index, m_devPpwComplex);
        statement.setString(++index, m_devPpwComplexNum);
        statement.setString(++index, m_devPpwConsecNum);
        statement.setString(++index, m_devPpwEnable);
        statement.setString(++index, m_devPpwExpiration);
        statement.setString(++index, m_devPpwHistory);
        statement.setString(++index, m_devPpwInaction);
        statement.setString(++index, m_devPpwLen);
        statement.setString(++index, m_devPpwMaxRepeatedChar);
        statement.setString(++index, m_devPpwReqAlphanumeric);
        statement.setString(++index, m_devPpwReqUpperLower);
        statement.setString(++index, m_devPpwType);
        statement.setString(++index, m_devPpwTaction);
        statement.setString(++index, m_devPwipeEnable);
        statement.setString(++index, m_devPwipeLocal);
        statement.setString(++index, m_device_level);
        statement.setString(++index, m_device_provider);
        statement.setString(++index, m_device_type);
        statement.setString(++index, m_deviceid);
        // Index 52, FAILEDREASONCODE: 51 values are already bound, so the pre-increment lands on
        // 52, matching the 52nd column.
        statement.setInt(++index, m_failedReasonCode);
        statement.setString(++index, m_notificationType);
        statement.setString(++index, m_secPolicyLevel);
        statement.setString(++index, m_securityPending);
        statement.setString(++index, m_smsAddress);
        statement.setString(++index, m_username);
        statement.setString(++index, m_wipeSupported);
        statement.setString(++index, m_devPExternalDomain);
        statement.setString(++index, m_extEmailSupported);
        // Indices 61 and 62 take the two int status values. Binding resumes with strings at index
        // 63 and runs through index 68.
        statement.setInt(++index, m_POLICY_COMPLIANCE);
        statement.setInt(++index, m_ACCESS_STATUS);
        statement.setString(++index, m_DEVICE_WIPE_OPTIONS);
        statement.setString(++index, m_WIPE_REQUEST_STATUS);
        statement.setString(++index, m_devCdeviceEncrypted);
        statement.setString(++index, m_devCcomplexPwSupport);
        statement.setString(++index, m_devCdeviceEncryptionSupport);
        statement.setString(++index, m_devCBanCameraSupport);

        // Indices 69 to 76: the application-level password strings, in the same order as their
        // columns.
        statement.setString(++index, m_devPAppLevelPw);
        statement.setString(++index, m_devPdisableLocalPwStorage);
        statement.setString(++index, m_devPdisableCopyToClipboard);
        statement.setString(++index, m_devPdisableExportAttachments);
        statement.setString(++index, m_applLevelPwSupport);
        statement.setString(++index, m_devPAppLevelPwTimeout);
        statement.setString(++index, m_devPappLevelPwWipeEnable);
        statement.setString(++index, m_devPappLevelPwWipeCount);

        // Indices 77 and 78: the 76 values bound so far plus these two give 78, matching
        // DELETION_STATE and ORGID as columns 77 and 78.
        statement.setInt(++index, m_deletion_state);
        statement.setLong(++index, m_orgid);

        // Indices 79 to 83, the remaining application-level password strings.
        statement.setString(++index, m_devPAppLevelPwStrength);
        statement.setString(++index, m_devPAppLevelpwLen);
        statement.setString(++index, m_devPAppLevelpwExpiration);
        statement.setString(++index, m_devPAppLevelpwHistory);
        statement.setString(++index, m_devPAppLevelpwComplex);

        // Indices 84 to 86 are longs passed as plain numbers, so their columns receive whatever
        // unit the caller used.
        statement.setLong(++index, m_approval_date);
        statement.setLong(++index, m_device_conn_time);
        statement.setLong(++index, m_lastSyncTime);
        // Index 87, REGISTRATION_TIME, is the only Timestamp parameter. Unlike MOD_TIME, its value
        // comes from the caller, not the database clock.
        statement.setTimestamp(++index,m_registration_time);

        // Indices 88 and 89, both longs.
        statement.setLong(++index, m_wipeConfirmed);
        statement.setLong(++index, m_wipeRequested);
        // Index 90, the last placeholder. A column added before MOD_TIME in the strings needs a
        // bind here in the same position, plus a field, a constructor parameter and an argument in
        // each execute overload, or the counts stop matching.
        statement.setString(++index, m_email_internet);
    }
}
