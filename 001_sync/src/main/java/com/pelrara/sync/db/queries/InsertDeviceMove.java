/*
 * Inserts one row into the device table, with 91 column values held in the final fields of one
 * statement object. Each public static entry point takes the same long argument list and builds an
 * instance through the constructor, which copies every argument into the matching field. It then
 * calls the inherited executeStatement, either with or without an ISQLExceptionFilter.
 * getSqlString supplies the fixed SQL text, and setParameters binds the fields by position in the
 * order of the column list. The move manager and enterprise migration entry points install another
 * default executer on StatementExecuter before running and reset it in a finally block, while the
 * plain execute overloads leave the current default untouched.
 */
package com.pelrara.sync.db.queries;

import com.pelrara.sync.db.AbstractUpdateStatement;
import com.pelrara.sync.db.EnterpriseMigrationStatementExecutor;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.MoveManagerStatementExecuter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * This class is an abstraction around an INSERT query into the device table.
 */
public final class InsertDeviceMove extends AbstractUpdateStatement {

  /** The base SQL string for this query */
    private static final String s_SQL = "INSERT INTO device"
            + " (ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,"
            + "DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,"
            + "DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,"
            + "DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,NOTIFICATIONTYPE,"
            + "SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,"
            + "DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,"
            + "APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DELETION_STATE,ORGID,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,"
            + "DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,APPROVALDATE,DEVICE_CONN_TIME,LASTSYNCTIME,REGISTRATION_TIME,"
            + "WIPECONFIRMED,WIPEREQUESTED,EMAIL_INTERNET,MOD_TIME)"
            + "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    

    /** The following fields represent the parameter mapping in to the base SQL */
    /** account_id */private final long m_account_id;
    /** appFlags */private final long  m_appFlags;
    /** appFlagsFailed */private final int m_appFlagsFailed;
    /** approvalFlag */private final String  m_approvalFlag;
    /** approverID */private final String  m_approverID;
    /** asLimited */private final String  m_asLimited;
    /** autoAppWipe */private final String  m_autoAppWipe;
    /** banned */private final String  m_banned;
    /** devCSCEncrypt */private final String  m_devCSCEncrypt;
    /** devCencryption */private final String  m_devCencryption;
    /** devCerrCode */private final String  m_devCerrCode;
    /** devCinactivity */private final String  m_devCinactivity;
    /** devCinactivityV */private final String  m_devCinactivityV;
    /** devCpwEnable */private final String  m_devCpwEnable;
    /** devCpwLen */private final String  m_devCpwLen;
    /** devCpwLenV */private final String  m_devCpwLenV;
    /** devCpwSternV */private final String  m_devCpwSternV;
    /** devCpwStren */private final String  m_devCpwStren;
    /** devCwipeLocal */private final String  m_devCwipeLocal;
    /** devPApprovalEnable */private final String  m_devPApprovalEnable;
    /** devPApprovalNumber */private final String  m_devPApprovalNumber;
    /** devPSCEAction */private final String  m_devPSCEAction;
    /** devPSCEncrypt */private final String  m_devPSCEncrypt;
    /** devPapplEncryption */private final String  m_devPapplEncryption;
    /** devPbanCamera */private final String  m_devPbanCamera;
    /** devPbanCameraAction */private final String  m_devPbanCameraAction;
    /** devPbanUnsecure */private final String  m_devPbanUnsecure;
    /** devPbanUnsecureAction */private final String  m_devPbanUnsecureAction;
    /** devPencryption */private final String  m_devPencryption;
    /** devPinactivity */private final String  m_devPinactivity;
    /** devPmaxAtt */private final String  m_devPmaxAtt;
    /** devPpwAction */private final String  m_devPpwAction;
    /** devPpwComplex */private final String  m_devPpwComplex;
    /** devPpwComplexNum */private final String  m_devPpwComplexNum;
    /** devPpwConsecNum */private final String  m_devPpwConsecNum;
    /** devPpwEnable */private final String  m_devPpwEnable;
    /** devPpwExpiration */private final String  m_devPpwExpiration;
    /** devPpwHistory */private final String  m_devPpwHistory;
    /** devPpwInaction */private final String  m_devPpwInaction;
    /** devPpwLen */private final String  m_devPpwLen;
    /** devPpwMaxRepeatedChar */private final String  m_devPpwMaxRepeatedChar;
    /** devPpwReqAlphanumeric */private final String  m_devPpwReqAlphanumeric;
    /** devPpwReqUpperLower */private final String  m_devPpwReqUpperLower;
    /** devPpwType */private final String  m_devPpwType;
    /** devPpwTaction */private final String  m_devPpwTaction;
    /** devPwipeEnable */private final String  m_devPwipeEnable;
    /** devPwipeLocal */private final String  m_devPwipeLocal;
    /** device_level */private final String  m_device_level;
    /** device_provider */private final String  m_device_provider;
    /** device_type */private final String  m_device_type;
    /** deviceid */private final String  m_deviceid;
    /** failedReasonCode */private final int m_failedReasonCode;
    /** notificationType */private final String  m_notificationType;
    /** secPolicyLevel */private final String  m_secPolicyLevel;
    /** securityPending */private final String  m_securityPending;
    /** smsAddress */private final String  m_smsAddress;
    /** username */private final String  m_username;
    /** wipeSupported */private final String  m_wipeSupported;
    /** devPExternalDomain */private final String  m_devPExternalDomain;
    /** extEmailSupported */private final String  m_extEmailSupported;
    /** POLICY_COMPLIANCE */private final int m_POLICY_COMPLIANCE;
    /** ACCESS_STATUS */private final int m_ACCESS_STATUS;
    /** DEVICE_WIPE_OPTIONS */private final String  m_DEVICE_WIPE_OPTIONS;
    /** WIPE_REQUEST_STATUS */private final String  m_WIPE_REQUEST_STATUS;
    /** devCdeviceEncrypted */private final String  m_devCdeviceEncrypted;
    /** devCcomplexPwSupport */private final String  m_devCcomplexPwSupport;
    /** devCdeviceEncryptionSupport */private final String  m_devCdeviceEncryptionSupport;
    /** devCBanCameraSupport */private final String  m_devCBanCameraSupport;
    /** devPAppLevelPw */private final String  m_devPAppLevelPw;
    /** devPdisableLocalPwStorage */private final String  m_devPdisableLocalPwStorage;
    /** devPdisableCopyToClipboard */private final String  m_devPdisableCopyToClipboard;
    /** devPdisableExportAttachments */private final String  m_devPdisableExportAttachments;
    /** applLevelPwSupport */private final String  m_applLevelPwSupport;
    /** devPAppLevelPwTimeout */private final String  m_devPAppLevelPwTimeout;
    /** devPappLevelPwWipeEnable */private final String  m_devPappLevelPwWipeEnable;
    /** devPappLevelPwWipeCount */private final String  m_devPappLevelPwWipeCount;
    /** deletion_state */private final int m_deletion_state;
    /** orgid */private final long m_orgid;
    /** devPAppLevelPwStrength */private final String  m_devPAppLevelPwStrength;
    /** devPAppLevelpwLen */private final String  m_devPAppLevelpwLen;
    /** devPAppLevelpwExpiration */private final String  m_devPAppLevelpwExpiration;
    /** devPAppLevelpwHistory */private final String  m_devPAppLevelpwHistory;
    /** devPAppLevelpwComplex */private final String  m_devPAppLevelpwComplex;
    /** approval_date */private final long m_approval_date;
    /** device_conn_time */private final long m_device_conn_time;
    /** lastSyncTime */private final long m_lastSyncTime;
    /** registration_time */private final Timestamp m_registration_time;
    /** wipeConfirmed */private final long m_wipeConfirmed;
    /** wipeRequested */private final long m_wipeRequested;
    /** email_internet */private final String  m_email_internet;
    /** mod_time */private final Timestamp m_mod_time;
    
    /**
     * Column order in s_SQL, field declaration order, constructor parameter order and bind index
     * order in setParameters all run in parallel. Adding, removing or moving a column means
     * changing all four in step. A mismatch that keeps the types compatible still compiles and
     * would write values into neighbouring columns.
     */
    @Override
    protected String getSqlString()
    {
        // The same constant is returned for every instance, so two inserts differ only in the
        // values bound in setParameters. No caller data is ever concatenated into this text. Every
        // value reaches the database only through the placeholders, so a value containing quotes
        // or commas cannot change the statement's shape.
        return s_SQL;
    }

    /**
     * This is the typical call in to execute this statement using the default SQLExecutionFactory
     * to get the statement executor.
     * @return the number of rows affected by the insert
     */
    public static int execute(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time) throws PersistenceException
    {
        // Builds a single-use instance whose fields hold exactly these arguments, in declaration
        // order. Most parameters are Strings, so swapping two adjacent String arguments here or at
        // a call site still compiles. It would silently store each value in the other's column,
        // for example devCpwLen and devCpwLenV.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                 asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                 devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                 devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                 devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                 devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                 device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                 wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                 devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                 devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                 devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                 devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                 lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);
        // This overload neither sets nor resets a default executer, so the statement runs through
        // whatever default StatementExecuter holds when execute is called. The int returned is
        // passed back unchanged from executeStatement and is what the doc comment calls the
        // affected row count.
        return q.executeStatement(false, false);
    }
    
    
    /**
     * This is the execute entry point when catching PersistenceExceptions thrown from
     * the SQL.
     * @param filter the object that checks if the SQLExceptions are a good match
     * @return the number of rows affected by the insert
     */
    public static int execute(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time,
            final ISQLExceptionFilter filter)
    			throws PersistenceException
    {
        // The construction is identical to the unfiltered overload. The filter is not stored on
        // the instance; it is used only in the executeStatement call below, so the inserted row is
        // the same whichever overload is chosen.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);
        // The only difference from the unfiltered execute is that the filter is forwarded to
        // executeStatement. The two boolean flags match the other overload, so how matching
        // SQLExceptions are handled depends entirely on the filter the caller supplies.
        return q.executeStatement(filter, false, false);
    }
    
    
    /**
     * Executes this statement through the move manager statement executer.
     * @return the number of rows affected by the insert
     */
    public static int executeMoveManager(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time) throws PersistenceException
    {
        // Installs the executer returned by MoveManagerStatementExecuter.getExecuter() as the
        // StatementExecuter default before anything runs. This call sits above the try, so the
        // finally below resets the default only once the set has actually completed.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        
        // The move manager route uses the same SQL text and the same bound values as execute. What
        // differs is only the executer installed above, so a change to columns or arguments needs
        // no special handling here beyond keeping this call in step.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);
        // The try opens only after the executer has been set and the instance built, so every path
        // out of executeStatement passes through the reset below.
        try
        {
            // Uses the same flags as the plain execute overload. Whether this returns a count or
            // throws PersistenceException, the finally block runs before the method exits.
            return q.executeStatement(false, false);
        }
        finally
        {
            // Restores the default on every exit, including a failed insert. Without it, the move
            // manager executer would stay installed after this method returns, and any later
            // statement relying on that default would run through it.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * Executes this statement through the move manager statement executer with an exception filter.
     * @param filter the object that checks if the SQLExceptions are a good match
     * @return the number of rows affected by the insert
     */
    public static int executeMoveManager(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time,
            final ISQLExceptionFilter filter)throws PersistenceException
    {
        // Same executer setup as the unfiltered executeMoveManager. The getExecuter() result is
        // installed before the statement is built or run.
        StatementExecuter.setThreadDefaultStatementExecuter(MoveManagerStatementExecuter.getExecuter());
        
        // Built exactly as in the other entry points. Like the others, the filter parameter is not
        // part of the instance and affects only the executeStatement call inside the try.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);
        // Keeping the filtered call inside try/finally ensures that an exception the filter does
        // not absorb still leads to the executer reset before it propagates to the caller.
        try
        {
            // Combines both variations: the move manager executer is the current default, and the
            // filter is passed through. The flags are the same two false values used by every
            // entry point in this class.
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            // Runs on every path, so the move manager executer set at the top of this method is
            // removed before the filtered call's result or exception reaches the caller.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
    }
    
    /**
     * This is the execute entry point for use when migrating from an enterprise DB to a consumer DB.
     * @return the number of rows affected by the insert
     */
    public static int executeEnterpriseMigration(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time) throws PersistenceException
    {
        // Unlike the move manager path, which reuses whatever getExecuter() returns, this creates
        // a new EnterpriseMigrationStatementExecutor on every call and installs it as the default
        // before the statement is built and run.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        // The values bound for a migration are the same 91 fields as for any other route. Per its
        // doc comment, only the executer installed above separates an enterprise-to-consumer
        // migration insert from a regular one.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);
                
                  
        // The reset sits in finally so that the freshly created migration executer never stays
        // installed as the default once this method has returned or thrown.
        try
        {
            // Runs without a filter, so any SQLException the executer turns into a
            // PersistenceException reaches the caller, after the finally block has restored the
            // default.
            return q.executeStatement(false, false);
        }
        finally
        {
            // Pairs with the set above and runs on both the normal and the exceptional path. Its
            // call is the same reset used by the move manager entry points.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
       
    }
    
    
    
    /**
     * Use this method when migrating from an enterprise DB to a consumer DB and you want
     * to check for other exceptions to ignore.
     * @param filter the ISQLExceptionFilter object to test against the SQLExceptions
     * @return the number of rows affected by the insert
     */
    public static int executeEnterpriseMigration(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time,
            final ISQLExceptionFilter filter)
            throws PersistenceException
    {
        
        // A new EnterpriseMigrationStatementExecutor is created here as well, independent of the
        // one made by the unfiltered overload. The two calls share no executer object.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
        
        // Same argument order as every other entry point. This is the sixth copy of the call, so a
        // signature change must be applied to all six identically.
        InsertDeviceMove q= new InsertDeviceMove(account_id, appFlags, appFlagsFailed, approvalFlag, approverID,
                asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable,
                devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, 
                devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction,
                devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric,
                devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal,device_level,device_provider,
                device_type, deviceid, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, username,
                wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,
                devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw,
                devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport,
                devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength,
                devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time,
                lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, mod_time);

        // The try begins after both the executer set and the construction, so the finally only
        // undoes a default that was actually installed.
        try
        {
            // Passes the caller's filter, which its doc comment says decides which SQLExceptions
            // are tolerated during migration. The filter is consulted only during this call, not
            // kept afterwards.
            return q.executeStatement(filter, false, false);
        }
        finally
        {
            // Removes the migration executer whichever way executeStatement exits, so a later
            // statement on the default path is not routed through a migration executer left over
            // from this call.
            StatementExecuter.resetThreadDefaultStatementExecuter();
        }
        
    }
    
    
    /**
     * Does no validation or conversion; it only stores its arguments. A null String or Timestamp
     * argument is kept as null and handed to the driver as-is in setParameters. The long and int
     * parameters are primitives and cannot be null, so their columns always receive a number, for
     * example 0 when the caller passes 0.
     */
    public InsertDeviceMove(final long account_id,final long appFlags,final int appFlagsFailed, final String approvalFlag,
            final String approverID,final String asLimited,final String autoAppWipe, final String banned,
            final String devCSCEncrypt,final String devCencryption,final String devCerrCode, final String devCinactivity,
            final String devCinactivityV,final String devCpwEnable,final String devCpwLen,final String devCpwLenV,
            final String devCpwSternV,final String devCpwStren,final String devCwipeLocal,final String devPApprovalEnable,
            final String devPApprovalNumber, final String devPSCEAction,final String devPSCEncrypt,final String devPapplEncryption,
            final String devPbanCamera,final String devPbanCameraAction,final String devPbanUnsecure,final String devPbanUnsecureAction,
            final String devPencryption,final String devPinactivity,final String devPmaxAtt,final String devPpwAction, final String devPpwComplex,
            final String devPpwComplexNum,final String devPpwConsecNum,final String devPpwEnable,final String devPpwExpiration,final String devPpwHistory,
            final String devPpwInaction, final String devPpwLen,final String devPpwMaxRepeatedChar, final String devPpwReqAlphanumeric,
            final String devPpwReqUpperLower, final String devPpwType, final String devPpwTaction, final String devPwipeEnable, final String devPwipeLocal,
            final String device_level,final String device_provider,final String device_type,final String deviceid,
            final int failedReasonCode,final String notificationType,final String secPolicyLevel,final String securityPending,
            final String smsAddress,final String username,final String wipeSupported, final String devPExternalDomain,final String extEmailSupported,
            final int POLICY_COMPLIANCE,final int ACCESS_STATUS,final String DEVICE_WIPE_OPTIONS,final String WIPE_REQUEST_STATUS,
            final String devCdeviceEncrypted,final String devCcomplexPwSupport,final String devCdeviceEncryptionSupport,final String devCBanCameraSupport, 
            final String devPAppLevelPw,final String devPdisableLocalPwStorage,final String devPdisableCopyToClipboard,final String devPdisableExportAttachments,
            final String applLevelPwSupport,final String devPAppLevelPwTimeout,final String devPappLevelPwWipeEnable,final String devPappLevelPwWipeCount,
            final int deletion_state,final long orgid,final String devPAppLevelPwStrength,final String devPAppLevelpwLen,
            final String devPAppLevelpwExpiration,final String devPAppLevelpwHistory,final String devPAppLevelpwComplex,
            final long approval_date,final long device_conn_time,final long  lastSyncTime,final java.sql.Timestamp registration_time,
            final long wipeConfirmed,final long wipeRequested,final String email_internet,final java.sql.Timestamp mod_time)
    {
        // Assignments follow the declared parameter order, which is also the column order in
        // s_SQL. m_account_id is the first field and is bound at index 1 to ACCOUNT_ID.
        m_account_id = account_id;
        // appFlags is a long, like account_id, and is bound with setLong at index 2. The next
        // field, appFlagsFailed, is an int instead.
        m_appFlags = appFlags;
        // appFlagsFailed is the first int field and is bound with setInt at index 3. Widening its
        // type to long would need the constructor, every entry point and the setter changed
        // together.
        m_appFlagsFailed = appFlagsFailed;
        // From here through m_deviceid, every field is a String, matching the unbroken run of
        // setString calls for indexes 4 through 51.
        m_approvalFlag = approvalFlag;
        m_approverID =  approverID;
        m_asLimited =  asLimited;
        m_autoAppWipe =  autoAppWipe;
        m_banned =  banned;
        m_devCSCEncrypt =  devCSCEncrypt;
        m_devCencryption =  devCencryption;
        m_devCerrCode =  devCerrCode;
        m_devCinactivity =  devCinactivity;
        m_devCinactivityV =  devCinactivityV;
        m_devCpwEnable =  devCpwEnable;
        m_devCpwLen =  devCpwLen;
        m_devCpwLenV =  devCpwLenV;
        m_devCpwSternV =  devCpwSternV;
        m_devCpwStren =  devCpwStren;
        // m_devCwipeLocal holds the value for DEVCWIPELOCAL, index 19, which is the last column of
        // the first line of the column list in s_SQL. That is a useful checkpoint when re-aligning
        // the lists.
        m_devCwipeLocal =  devCwipeLocal;
        m_devPApprovalEnable =  devPApprovalEnable;
        m_devPApprovalNumber =  devPApprovalNumber;
        m_devPSCEAction =  devPSCEAction;
        m_devPSCEncrypt =  devPSCEncrypt;
        m_devPapplEncryption =  devPapplEncryption;
        m_devPbanCamera =  devPbanCamera;
        m_devPbanCameraAction =  devPbanCameraAction;
        m_devPbanUnsecure =  devPbanUnsecure;
        m_devPbanUnsecureAction =  devPbanUnsecureAction;
        // m_devPencryption closes the second line of the column list at index 29 (DEVPENCRYPTION).
        // The order matches the segments of s_SQL, not alphabetical order.
        m_devPencryption =  devPencryption;
        m_devPinactivity =  devPinactivity;
        m_devPmaxAtt =  devPmaxAtt;
        m_devPpwAction =  devPpwAction;
        m_devPpwComplex =  devPpwComplex;
        m_devPpwComplexNum =  devPpwComplexNum;
        m_devPpwConsecNum =  devPpwConsecNum;
        m_devPpwEnable =  devPpwEnable;
        m_devPpwExpiration =  devPpwExpiration;
        m_devPpwHistory =  devPpwHistory;
        m_devPpwInaction =  devPpwInaction;
        m_devPpwLen =  devPpwLen;
        m_devPpwMaxRepeatedChar =  devPpwMaxRepeatedChar;
        // m_devPpwReqAlphanumeric is index 42, the last column of the third line of the column
        // list.
        m_devPpwReqAlphanumeric =  devPpwReqAlphanumeric;
        m_devPpwReqUpperLower =  devPpwReqUpperLower;
        m_devPpwType =  devPpwType;
        m_devPpwTaction =  devPpwTaction;
        m_devPwipeEnable =  devPwipeEnable;
        m_devPwipeLocal =  devPwipeLocal;
        m_device_level =  device_level;
        m_device_provider =  device_provider;
        m_device_type =  device_type;
        // m_deviceid is the last String before the int m_failedReasonCode, so the setString run in
        // setParameters ends with index 51.
        m_deviceid =  deviceid;
        // failedReasonCode is an int and breaks the String run; it is bound with setInt at index
        // 52. For example, a caller value of 3 is stored here and sent as 3 to FAILEDREASONCODE.
        m_failedReasonCode = failedReasonCode;
        // m_notificationType is index 53 and the last column of the fourth line of the column
        // list. The Strings resume here and run through index 60.
        m_notificationType =  notificationType;
        m_secPolicyLevel =  secPolicyLevel;
        m_securityPending =  securityPending;
        m_smsAddress =  smsAddress;
        m_username =  username;
        m_wipeSupported =  wipeSupported;
        m_devPExternalDomain =  devPExternalDomain;
        m_extEmailSupported =  extEmailSupported;
        // POLICY_COMPLIANCE and ACCESS_STATUS are both ints. They bind with setInt at indexes 61
        // and 62, the only adjacent pair of int columns in the statement.
        m_POLICY_COMPLIANCE = POLICY_COMPLIANCE;
        m_ACCESS_STATUS = ACCESS_STATUS;
        // DEVICE_WIPE_OPTIONS and WIPE_REQUEST_STATUS are Strings at indexes 63 and 64. Index 64
        // ends the fifth line of the column list.
        m_DEVICE_WIPE_OPTIONS =  DEVICE_WIPE_OPTIONS;
        m_WIPE_REQUEST_STATUS =  WIPE_REQUEST_STATUS;
        // The four device capability values, starting here at index 65 and ending with
        // m_devCBanCameraSupport at 68, are all Strings.
        m_devCdeviceEncrypted =  devCdeviceEncrypted;
        m_devCcomplexPwSupport =  devCcomplexPwSupport;
        m_devCdeviceEncryptionSupport =  devCdeviceEncryptionSupport;
        m_devCBanCameraSupport =  devCBanCameraSupport; 
                    // m_devPAppLevelPw is index 69. From here through index 76 all values are
                    // Strings bound with setString.
                    m_devPAppLevelPw =  devPAppLevelPw;
        m_devPdisableLocalPwStorage =  devPdisableLocalPwStorage;
        m_devPdisableCopyToClipboard =  devPdisableCopyToClipboard;
        // m_devPdisableExportAttachments is index 72, the last column on the sixth line of the
        // column list.
        m_devPdisableExportAttachments =  devPdisableExportAttachments;
        m_applLevelPwSupport =  applLevelPwSupport;
        m_devPAppLevelPwTimeout =  devPAppLevelPwTimeout;
        m_devPappLevelPwWipeEnable =  devPappLevelPwWipeEnable;
        m_devPappLevelPwWipeCount =  devPappLevelPwWipeCount;
        // deletion_state is an int bound with setInt at index 77. It is followed directly by the
        // long orgid at index 78, so these two sit between two String runs.
        m_deletion_state = deletion_state;
        // orgid is a long at index 78. Like account_id, it can never reach the database as null
        // because the field is a primitive.
        m_orgid = orgid;
        // The five application-level password values, indexes 79 through 83, are all Strings.
        // Index 80 (m_devPAppLevelpwLen) ends the seventh line of the column list.
        m_devPAppLevelPwStrength =  devPAppLevelPwStrength;
        m_devPAppLevelpwLen =  devPAppLevelpwLen;
        m_devPAppLevelpwExpiration =  devPAppLevelpwExpiration;
        m_devPAppLevelpwHistory =  devPAppLevelpwHistory;
       m_devPAppLevelpwComplex =  devPAppLevelpwComplex;
        // approval_date, device_conn_time and lastSyncTime are longs at indexes 84 to 86 and are
        // bound with setLong. They are not converted to Timestamp, even though registration_time
        // and mod_time in the same row are Timestamps.
        m_approval_date = approval_date;
        m_device_conn_time = device_conn_time;
        m_lastSyncTime =  lastSyncTime;
        // registration_time is a java.sql.Timestamp bound with setTimestamp at index 87. Its
        // column, REGISTRATION_TIME, is the last one on the eighth line of the column list.
        m_registration_time =  registration_time;
        // wipeConfirmed and wipeRequested are longs bound with setLong at indexes 88 and 89, the
        // first two columns on the last line of the column list.
        m_wipeConfirmed = wipeConfirmed;
        m_wipeRequested = wipeRequested;
        // email_internet is the last String value, at index 90. It is the only String among the
        // final four columns.
        m_email_internet =  email_internet;
        // mod_time is the last field and the last column, index 91 (MOD_TIME). Like
        // registration_time, it is passed by reference, so it is the caller's Timestamp object
        // that is bound.
        m_mod_time =  mod_time;
        
        
        }
    
    
    
    /**
     * This method sets the parameters in to the base SQL statement (s_SQL).
     */
    @Override
    protected void setParameters(PreparedStatement statement) throws SQLException
    {
       
    	// JDBC parameter indexes start at 1 and are positional: index n fills the nth placeholder,
    	// which corresponds to the nth column named in s_SQL. Each index from 1 to 91 is set
    	// exactly once below.
    	statement.setLong(1, m_account_id);
    	// The setter used for each index follows the Java type of its field: long fields use
    	// setLong, int fields use setInt, String fields use setString, and Timestamp fields use
    	// setTimestamp.
    	statement.setLong(2, m_appFlags);
        // Index 3 is bound with setInt because m_appFlagsFailed is an int, while the neighbouring
        // indexes 2 and 4 use setLong and setString.
        statement.setInt(3, m_appFlagsFailed);
        // Indexes 4 through 51 are one unbroken run of setString calls, in the same order as the
        // String fields declared between m_approvalFlag and m_deviceid.
        statement.setString(4, m_approvalFlag);
        statement.setString(5, m_approverID);
        statement.setString(6, m_asLimited);
        statement.setString(7, m_autoAppWipe);
        statement.setString(8, m_banned);
        statement.setString(9, m_devCSCEncrypt);
        statement.setString(10, m_devCencryption);
        statement.setString(11, m_devCerrCode);
        statement.setString(12, m_devCinactivity);
        statement.setString(13, m_devCinactivityV);
        statement.setString(14, m_devCpwEnable);
        statement.setString(15, m_devCpwLen);
        statement.setString(16, m_devCpwLenV);
        statement.setString(17, m_devCpwSternV);
        statement.setString(18, m_devCpwStren);
        // Index 19 is DEVCWIPELOCAL, the end of the first line of the column list. Counting from a
        // segment boundary like this is the quickest way to check that an index still lines up
        // with its column.
        statement.setString(19, m_devCwipeLocal);
        statement.setString(20, m_devPApprovalEnable);
        statement.setString(21, m_devPApprovalNumber);
        statement.setString(22, m_devPSCEAction);
        statement.setString(23, m_devPSCEncrypt);
        statement.setString(24, m_devPapplEncryption);
        statement.setString(25, m_devPbanCamera);
        statement.setString(26, m_devPbanCameraAction);
        statement.setString(27, m_devPbanUnsecure);
        statement.setString(28, m_devPbanUnsecureAction);
        // Index 29 is DEVPENCRYPTION and closes the second line of the column list.
        statement.setString(29, m_devPencryption);
        statement.setString(30, m_devPinactivity);
        statement.setString(31, m_devPmaxAtt);
        statement.setString(32, m_devPpwAction);
        statement.setString(33, m_devPpwComplex);
        statement.setString(34, m_devPpwComplexNum);
        statement.setString(35, m_devPpwConsecNum);
        statement.setString(36, m_devPpwEnable);
        statement.setString(37, m_devPpwExpiration);
        statement.setString(38, m_devPpwHistory);
        statement.setString(39, m_devPpwInaction);
        statement.setString(40, m_devPpwLen);
        statement.setString(41, m_devPpwMaxRepeatedChar);
        // Index 42 is DEVPPWREQALPHANUMERIC and closes the third line of the column list.
        statement.setString(42, m_devPpwReqAlphanumeric);
        statement.setString(43, m_devPpwReqUpperLower);
        statement.setString(44, m_devPpwType);
        statement.setString(45, m_devPpwTaction);
        statement.setString(46, m_devPwipeEnable);
        statement.setString(47, m_devPwipeLocal);
        statement.setString(48, m_device_level);
        statement.setString(49, m_device_provider);
        statement.setString(50, m_device_type);
        // Index 51 is DEVICEID, the last value of the first String run.
        statement.setString(51, m_deviceid);
        // Index 52 is FAILEDREASONCODE and is bound as an int. Inserting a new String column
        // before this point would shift it and every later index up by one.
        statement.setInt(52, m_failedReasonCode);
        // Index 53 is NOTIFICATIONTYPE and ends the fourth line of the column list. String
        // bindings resume here and continue through index 60.
        statement.setString(53, m_notificationType);
        statement.setString(54, m_secPolicyLevel);
        statement.setString(55, m_securityPending);
        statement.setString(56, m_smsAddress);
        statement.setString(57, m_username);
        statement.setString(58, m_wipeSupported);
        statement.setString(59, m_devPExternalDomain);
        statement.setString(60, m_extEmailSupported);
        // Indexes 61 and 62 bind POLICY_COMPLIANCE and ACCESS_STATUS as ints, matching their int
        // fields.
        statement.setInt(61, m_POLICY_COMPLIANCE);
        statement.setInt(62, m_ACCESS_STATUS);
        statement.setString(63, m_DEVICE_WIPE_OPTIONS);
        // Index 64 is WIPE_REQUEST_STATUS and ends the fifth line of the column list.
        statement.setString(64, m_WIPE_REQUEST_STATUS);
        statement.setString(65, m_devCdeviceEncrypted);
        statement.setString(66, m_devCcomplexPwSupport);
        statement.setString(67, m_devCdeviceEncryptionSupport);
        statement.setString(68, m_devCBanCameraSupport);
                    // Index 69 starts a String run for DEVPAPPLEVELPW through
                    // DEVPAPPLEVELPWWIPECOUNT at index 76.
                    statement.setString(69,  m_devPAppLevelPw );
        statement.setString(70,  m_devPdisableLocalPwStorage );
        statement.setString(71,  m_devPdisableCopyToClipboard );
        // Index 72 is DEVPDISABLEEXPORTATTACHMENTS and closes the sixth line of the column list.
        statement.setString(72,  m_devPdisableExportAttachments );
        statement.setString(73,  m_applLevelPwSupport );
        statement.setString(74,  m_devPAppLevelPwTimeout );
        statement.setString(75,  m_devPappLevelPwWipeEnable );
        statement.setString(76,  m_devPappLevelPwWipeCount );
        // Index 77 is DELETION_STATE, bound as an int. It is followed by the long ORGID at 78,
        // both between two String runs.
        statement.setInt( 77, m_deletion_state);
        // Index 78 is ORGID. It is bound with setLong, like ACCOUNT_ID at index 1.
        statement.setLong(78,  m_orgid );
        statement.setString(79,  m_devPAppLevelPwStrength );
        // Index 80 is DEVPAPPLEVELPWLEN and closes the seventh line of the column list.
        statement.setString(80,  m_devPAppLevelpwLen );
        statement.setString(81,  m_devPAppLevelpwExpiration );
        statement.setString(82,  m_devPAppLevelpwHistory );
        statement.setString(83,  m_devPAppLevelpwComplex );
        // Indexes 84 to 86 bind APPROVALDATE, DEVICE_CONN_TIME and LASTSYNCTIME with setLong. The
        // values are sent as plain numbers, not converted to timestamps.
        statement.setLong(84,  m_approval_date );
        statement.setLong(85, m_device_conn_time);
        statement.setLong(86, m_lastSyncTime);
        // Index 87 is REGISTRATION_TIME and is bound with setTimestamp. It is the first of the two
        // Timestamp columns in the row and the last column of the eighth line of the list.
        statement.setTimestamp(87,  m_registration_time );
        // Indexes 88 and 89 bind WIPECONFIRMED and WIPEREQUESTED with setLong.
        statement.setLong(88, m_wipeConfirmed);
        statement.setLong(89,  m_wipeRequested );
        // Index 90 binds EMAIL_INTERNET, the last String value in the row.
        statement.setString(90,  m_email_internet );
        // Index 91 is MOD_TIME, the last column in s_SQL. Any column appended to the list needs a
        // new field, a new constructor parameter in all six entry points, and a setter here at
        // index 92.
        statement.setTimestamp(91,  m_mod_time );
    }
}
