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

/***********************************************************************
 * 
 * Class to update a complete device record
 *
 ***********************************************************************/
public final class UpdateCompleteDeviceRecord extends AbstractUpdateStatement {
	/** SQLText used to create SQL Statements */
	private static final String s_SQLDB2     = "UPDATE device SET ACCOUNT_ID=?,APPFLAGS=?,APPFLAGSFAILED=?,APPROVALFLAG=?,APPROVERID=?,ASLIMITED=?,AUTOAPPWIPE=?,BANNED=?,DEVCSCENCRYPT=?,DEVCENCRYPTION=?,DEVCERRCODE=?,DEVCINACTIVITY=?,DEVCINACTIVITYV=?,DEVCPWENABLE=?,DEVCPWLEN=?,DEVCPWLENV=?,DEVCPWSTERNV=?,DEVCPWSTREN=?,DEVCWIPELOCAL=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPSCEACTION=?,DEVPSCENCRYPT=?,DEVPAPPLENCRYPTION=?,DEVPBANCAMERA=?,DEVPBANCAMERAACTION=?,DEVPBANUNSECURE=?,DEVPBANUNSECUREACTION=?,DEVPENCRYPTION=?,DEVPINACTIVITY=?,DEVPMAXATT=?,DEVPPWACTION=?,DEVPPWCOMPLEX=?,DEVPPWCOMPLEXNUM=?,DEVPPWCONSECNUM=?,DEVPPWENABLE=?,DEVPPWEXPIRATION=?,DEVPPWHISTORY=?,DEVPPWINACTION=?,DEVPPWLEN=?,DEVPPWMAXREPEATEDCHAR=?,DEVPPWREQALPHANUMERIC=?,DEVPPWREQUPPERLOWER=?,DEVPPWTYPE=?,DEVPPWTACTION=?,DEVPWIPEENABLE=?,DEVPWIPELOCAL=?,DEVICE_LEVEL=?,DEVICE_PROVIDER=?,DEVICE_TYPE=?,FAILEDREASONCODE=?,NOTIFICATIONTYPE=?,SECPOLICYLEVEL=?,SECURITYPENDING=?,SMSADDRESS=?,WIPESUPPORTED=?,DEVPEXTERNALDOMAIN=?,EXTEMAILSUPPORTED=?,POLICY_COMPLIANCE=?,ACCESS_STATUS=?,DEVICE_WIPE_OPTIONS=?,WIPE_REQUEST_STATUS=?,DEVCDEVICEENCRYPTED=?,DEVCCOMPLEXPWSUPPORT=?,DEVCDEVICEENCRYPTIONSUPPORT=?,DEVCBANCAMERASUPPORT=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DELETION_STATE=?,ORGID=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DEVPAPPLEVELPWCOMPLEX=?,APPROVALDATE=?,DEVICE_CONN_TIME=?,LASTSYNCTIME=?,REGISTRATION_TIME=?,WIPECONFIRMED=?,WIPEREQUESTED=?,EMAIL_INTERNET=?,MOD_TIME=current timestamp - current timezone WHERE DEVICEID=? AND USERNAME=?";
	/**
	 * SQL Server variant of the same statement; it must keep the same column order and the same 90
	 * placeholders, because setParameters binds by position for every dialect. MOD_TIME comes from
	 * GETUTCDATE(), so the database, not the caller, sets it in UTC.
	 */
	private static final String s_SQLServer     = "UPDATE device SET ACCOUNT_ID=?,APPFLAGS=?,APPFLAGSFAILED=?,APPROVALFLAG=?,APPROVERID=?,ASLIMITED=?,AUTOAPPWIPE=?,BANNED=?,DEVCSCENCRYPT=?,DEVCENCRYPTION=?,DEVCERRCODE=?,DEVCINACTIVITY=?,DEVCINACTIVITYV=?,DEVCPWENABLE=?,DEVCPWLEN=?,DEVCPWLENV=?,DEVCPWSTERNV=?,DEVCPWSTREN=?,DEVCWIPELOCAL=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPSCEACTION=?,DEVPSCENCRYPT=?,DEVPAPPLENCRYPTION=?,DEVPBANCAMERA=?,DEVPBANCAMERAACTION=?,DEVPBANUNSECURE=?,DEVPBANUNSECUREACTION=?,DEVPENCRYPTION=?,DEVPINACTIVITY=?,DEVPMAXATT=?,DEVPPWACTION=?,DEVPPWCOMPLEX=?,DEVPPWCOMPLEXNUM=?,DEVPPWCONSECNUM=?,DEVPPWENABLE=?,DEVPPWEXPIRATION=?,DEVPPWHISTORY=?,DEVPPWINACTION=?,DEVPPWLEN=?,DEVPPWMAXREPEATEDCHAR=?,DEVPPWREQALPHANUMERIC=?,DEVPPWREQUPPERLOWER=?,DEVPPWTYPE=?,DEVPPWTACTION=?,DEVPWIPEENABLE=?,DEVPWIPELOCAL=?,DEVICE_LEVEL=?,DEVICE_PROVIDER=?,DEVICE_TYPE=?,FAILEDREASONCODE=?,NOTIFICATIONTYPE=?,SECPOLICYLEVEL=?,SECURITYPENDING=?,SMSADDRESS=?,WIPESUPPORTED=?,DEVPEXTERNALDOMAIN=?,EXTEMAILSUPPORTED=?,POLICY_COMPLIANCE=?,ACCESS_STATUS=?,DEVICE_WIPE_OPTIONS=?,WIPE_REQUEST_STATUS=?,DEVCDEVICEENCRYPTED=?,DEVCCOMPLEXPWSUPPORT=?,DEVCDEVICEENCRYPTIONSUPPORT=?,DEVCBANCAMERASUPPORT=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DELETION_STATE=?,ORGID=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DEVPAPPLEVELPWCOMPLEX=?,APPROVALDATE=?,DEVICE_CONN_TIME=?,LASTSYNCTIME=?,REGISTRATION_TIME=?,WIPECONFIRMED=?,WIPEREQUESTED=?,EMAIL_INTERNET=?,MOD_TIME=GETUTCDATE() WHERE DEVICEID=? AND USERNAME=?";
	/**
	 * Cloudscape variant. MOD_TIME is "current timestamp" with no timezone adjustment, unlike the
	 * other dialects. Any column added here must be added at the same position in the other three
	 * strings and in setParameters.
	 */
	private static final String s_SQLCloudscape = "UPDATE device SET ACCOUNT_ID=?,APPFLAGS=?,APPFLAGSFAILED=?,APPROVALFLAG=?,APPROVERID=?,ASLIMITED=?,AUTOAPPWIPE=?,BANNED=?,DEVCSCENCRYPT=?,DEVCENCRYPTION=?,DEVCERRCODE=?,DEVCINACTIVITY=?,DEVCINACTIVITYV=?,DEVCPWENABLE=?,DEVCPWLEN=?,DEVCPWLENV=?,DEVCPWSTERNV=?,DEVCPWSTREN=?,DEVCWIPELOCAL=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPSCEACTION=?,DEVPSCENCRYPT=?,DEVPAPPLENCRYPTION=?,DEVPBANCAMERA=?,DEVPBANCAMERAACTION=?,DEVPBANUNSECURE=?,DEVPBANUNSECUREACTION=?,DEVPENCRYPTION=?,DEVPINACTIVITY=?,DEVPMAXATT=?,DEVPPWACTION=?,DEVPPWCOMPLEX=?,DEVPPWCOMPLEXNUM=?,DEVPPWCONSECNUM=?,DEVPPWENABLE=?,DEVPPWEXPIRATION=?,DEVPPWHISTORY=?,DEVPPWINACTION=?,DEVPPWLEN=?,DEVPPWMAXREPEATEDCHAR=?,DEVPPWREQALPHANUMERIC=?,DEVPPWREQUPPERLOWER=?,DEVPPWTYPE=?,DEVPPWTACTION=?,DEVPWIPEENABLE=?,DEVPWIPELOCAL=?,DEVICE_LEVEL=?,DEVICE_PROVIDER=?,DEVICE_TYPE=?,FAILEDREASONCODE=?,NOTIFICATIONTYPE=?,SECPOLICYLEVEL=?,SECURITYPENDING=?,SMSADDRESS=?,WIPESUPPORTED=?,DEVPEXTERNALDOMAIN=?,EXTEMAILSUPPORTED=?,POLICY_COMPLIANCE=?,ACCESS_STATUS=?,DEVICE_WIPE_OPTIONS=?,WIPE_REQUEST_STATUS=?,DEVCDEVICEENCRYPTED=?,DEVCCOMPLEXPWSUPPORT=?,DEVCDEVICEENCRYPTIONSUPPORT=?,DEVCBANCAMERASUPPORT=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DELETION_STATE=?,ORGID=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DEVPAPPLEVELPWCOMPLEX=?,APPROVALDATE=?,DEVICE_CONN_TIME=?,LASTSYNCTIME=?,REGISTRATION_TIME=?,WIPECONFIRMED=?,WIPEREQUESTED=?,EMAIL_INTERNET=?,MOD_TIME=current timestamp WHERE DEVICEID=? AND USERNAME=?";
	/**
	 * MySQL variant. UTC_TIMESTAMP(6) gives MOD_TIME in UTC with microsecond precision.
	 */
	private static final String s_MySQL = "UPDATE device SET ACCOUNT_ID=?,APPFLAGS=?,APPFLAGSFAILED=?,APPROVALFLAG=?,APPROVERID=?,ASLIMITED=?,AUTOAPPWIPE=?,BANNED=?,DEVCSCENCRYPT=?,DEVCENCRYPTION=?,DEVCERRCODE=?,DEVCINACTIVITY=?,DEVCINACTIVITYV=?,DEVCPWENABLE=?,DEVCPWLEN=?,DEVCPWLENV=?,DEVCPWSTERNV=?,DEVCPWSTREN=?,DEVCWIPELOCAL=?,DEVPAPPROVALENABLE=?,DEVPAPPROVALNUMBER=?,DEVPSCEACTION=?,DEVPSCENCRYPT=?,DEVPAPPLENCRYPTION=?,DEVPBANCAMERA=?,DEVPBANCAMERAACTION=?,DEVPBANUNSECURE=?,DEVPBANUNSECUREACTION=?,DEVPENCRYPTION=?,DEVPINACTIVITY=?,DEVPMAXATT=?,DEVPPWACTION=?,DEVPPWCOMPLEX=?,DEVPPWCOMPLEXNUM=?,DEVPPWCONSECNUM=?,DEVPPWENABLE=?,DEVPPWEXPIRATION=?,DEVPPWHISTORY=?,DEVPPWINACTION=?,DEVPPWLEN=?,DEVPPWMAXREPEATEDCHAR=?,DEVPPWREQALPHANUMERIC=?,DEVPPWREQUPPERLOWER=?,DEVPPWTYPE=?,DEVPPWTACTION=?,DEVPWIPEENABLE=?,DEVPWIPELOCAL=?,DEVICE_LEVEL=?,DEVICE_PROVIDER=?,DEVICE_TYPE=?,FAILEDREASONCODE=?,NOTIFICATIONTYPE=?,SECPOLICYLEVEL=?,SECURITYPENDING=?,SMSADDRESS=?,WIPESUPPORTED=?,DEVPEXTERNALDOMAIN=?,EXTEMAILSUPPORTED=?,POLICY_COMPLIANCE=?,ACCESS_STATUS=?,DEVICE_WIPE_OPTIONS=?,WIPE_REQUEST_STATUS=?,DEVCDEVICEENCRYPTED=?,DEVCCOMPLEXPWSUPPORT=?,DEVCDEVICEENCRYPTIONSUPPORT=?,DEVCBANCAMERASUPPORT=?,DEVPAPPLEVELPW=?,DEVPDISABLELOCALPWSTORAGE=?,DEVPDISABLECOPYTOCLIPBOARD=?,DEVPDISABLEEXPORTATTACHMENTS=?,APPLLEVELPWSUPPORT=?,DEVPAPPLEVELPWTIMEOUT=?,DEVPAPPLEVELPWWIPEENABLE=?,DEVPAPPLEVELPWWIPECOUNT=?,DELETION_STATE=?,ORGID=?,DEVPAPPLEVELPWSTRENGTH=?,DEVPAPPLEVELPWLEN=?,DEVPAPPLEVELPWEXPIRATION=?,DEVPAPPLEVELPWHISTORY=?,DEVPAPPLEVELPWCOMPLEX=?,APPROVALDATE=?,DEVICE_CONN_TIME=?,LASTSYNCTIME=?,REGISTRATION_TIME=?,WIPECONFIRMED=?,WIPEREQUESTED=?,EMAIL_INTERNET=?,MOD_TIME=UTC_TIMESTAMP(6) WHERE DEVICEID=? AND USERNAME=?";
	private static final String tableName   = SqlCalendarUtils.getTableNameFromSQL("UPDATE @tab(DEVICE)SET account_id=?,appFlags=?,appFlagsFailed=?,approvalFlag=?,approverID=?,asLimited=?,autoAppWipe=?,banned=?,devCSCEncrypt=?,devCencryption=?,devCerrCode=?,devCinactivity=?,devCinactivityV=?,devCpwEnable=?,devCpwLen=?,devCpwLenV=?,devCpwSternV=?,devCpwStren=?,devCwipeLocal=?,devPApprovalEnable=?,devPApprovalNumber=?,devPSCEAction=?,devPSCEncrypt=?,devPapplEncryption=?,devPbanCamera=?,devPbanCameraAction=?,devPbanUnsecure=?,devPbanUnsecureAction=?,devPencryption=?,devPinactivity=?,devPmaxAtt=?,devPpwAction=?,devPpwComplex=?,devPpwComplexNum=?,devPpwConsecNum=?,devPpwEnable=?,devPpwExpiration=?,devPpwHistory=?,devPpwInaction=?,devPpwLen=?,devPpwMaxRepeatedChar=?,devPpwReqAlphanumeric=?,devPpwReqUpperLower=?,devPpwType=?,devPpwTaction=?,devPwipeEnable=?,devPwipeLocal=?,device_level=?,device_provider=?,device_type=?,failedReasonCode=?,notificationType=?,secPolicyLevel=?,securityPending=?,smsAddress=?,wipeSupported=?,devPExternalDomain=?,extEmailSupported=?,POLICY_COMPLIANCE=?,ACCESS_STATUS=?,DEVICE_WIPE_OPTIONS=?,WIPE_REQUEST_STATUS=?,devCdeviceEncrypted=?,devCcomplexPwSupport=?,devCdeviceEncryptionSupport=?,devCBanCameraSupport=?,devPAppLevelPw=?,devPdisableLocalPwStorage=?,devPdisableCopyToClipboard=?,devPdisableExportAttachments=?,applLevelPwSupport=?,devPAppLevelPwTimeout=?,devPappLevelPwWipeEnable=?,devPappLevelPwWipeCount=?,deletion_state=?,orgid=?,devPAppLevelPwStrength=?,devPAppLevelpwLen=?,devPAppLevelpwExpiration=?,devPAppLevelpwHistory=?,devPAppLevelpwComplex=?,approvalDate=?,device_conn_time=?,lastSyncTime=?,registration_time=?,wipeConfirmed=?,wipeRequested=?,email_internet=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?");
	/** Parameters */
	private final long m_account_id;
	/**
	 * These fields are declared in the same order as the SET list and the bind indexes, which
	 * keeps the three in step when reading them side by side.
	 */
	private final int m_appFlags;
	private final int m_appFlagsFailed;
	private final java.lang.String m_approvalFlag;
	private final java.lang.String m_approverID;
	private final java.lang.String m_asLimited;
	private final java.lang.String m_autoAppWipe;
	private final java.lang.String m_banned;
	private final java.lang.String m_devCSCEncrypt;
	private final java.lang.String m_devCencryption;
	private final java.lang.String m_devCerrCode;
	private final java.lang.String m_devCinactivity;
	private final java.lang.String m_devCinactivityV;
	private final java.lang.String m_devCpwEnable;
	private final java.lang.String m_devCpwLen;
	private final java.lang.String m_devCpwLenV;
	private final java.lang.String m_devCpwSternV;
	private final java.lang.String m_devCpwStren;
	private final java.lang.String m_devCwipeLocal;
	private final java.lang.String m_devPApprovalEnable;
	private final java.lang.String m_devPApprovalNumber;
	private final java.lang.String m_devPSCEAction;
	private final java.lang.String m_devPSCEncrypt;
	private final java.lang.String m_devPapplEncryption;
	private final java.lang.String m_devPbanCamera;
	private final java.lang.String m_devPbanCameraAction;
	private final java.lang.String m_devPbanUnsecure;
	private final java.lang.String m_devPbanUnsecureAction;
	private final java.lang.String m_devPencryption;
	private final java.lang.String m_devPinactivity;
	private final java.lang.String m_devPmaxAtt;
	private final java.lang.String m_devPpwAction;
	private final java.lang.String m_devPpwComplex;
	private final java.lang.String m_devPpwComplexNum;
	private final java.lang.String m_devPpwConsecNum;
	private final java.lang.String m_devPpwEnable;
	private final java.lang.String m_devPpwExpiration;
	private final java.lang.String m_devPpwHistory;
	private final java.lang.String m_devPpwInaction;
	private final java.lang.String m_devPpwLen;
	private final java.lang.String m_devPpwMaxRepeatedChar;
	private final java.lang.String m_devPpwReqAlphanumeric;
	private final java.lang.String m_devPpwReqUpperLower;
	private final java.lang.String m_devPpwType;
	private final java.lang.String m_devPpwTaction;
	private final java.lang.String m_devPwipeEnable;
	private final java.lang.String m_devPwipeLocal;
	private final java.lang.String m_device_level;
	private final java.lang.String m_device_provider;
	private final java.lang.String m_device_type;
	private final int m_failedReasonCode;
	private final java.lang.String m_notificationType;
	private final java.lang.String m_secPolicyLevel;
	private final java.lang.String m_securityPending;
	private final java.lang.String m_smsAddress;
	private final java.lang.String m_wipeSupported;
	private final java.lang.String m_devPExternalDomain;
	private final java.lang.String m_extEmailSupported;
	private final int m_POLICY_COMPLIANCE;
	private final int m_ACCESS_STATUS;
	private final java.lang.String m_DEVICE_WIPE_OPTIONS;
	private final java.lang.String m_WIPE_REQUEST_STATUS;
	private final java.lang.String m_devCdeviceEncrypted;
	private final java.lang.String m_devCcomplexPwSupport;
	private final java.lang.String m_devCdeviceEncryptionSupport;
	private final java.lang.String m_devCBanCameraSupport;
	private final java.lang.String m_devPAppLevelPw;
	private final java.lang.String m_devPdisableLocalPwStorage;
	private final java.lang.String m_devPdisableCopyToClipboard;
	private final java.lang.String m_devPdisableExportAttachments;
	private final java.lang.String m_applLevelPwSupport;
	private final java.lang.String m_devPAppLevelPwTimeout;
	private final java.lang.String m_devPappLevelPwWipeEnable;
	private final java.lang.String m_devPappLevelPwWipeCount;
	private final int m_deletion_state;
	private final long m_orgid;
	private final java.lang.String m_devPAppLevelPwStrength;
	private final java.lang.String m_devPAppLevelpwLen;
	private final java.lang.String m_devPAppLevelpwExpiration;
	private final java.lang.String m_devPAppLevelpwHistory;
	private final java.lang.String m_devPAppLevelpwComplex;
	private final long m_approval_date;
	private final long m_device_conn_time;
	private final long m_lastSyncTime;
	private final Timestamp m_registration_time;
	private final long m_wipeConfirmed;
	private final long m_wipeRequested;
	private final java.lang.String m_email_internet;
	/**
	 * The last two fields are the WHERE-clause keys, not SET values.
	 */
	private final java.lang.String m_deviceid;
	private final java.lang.String m_user_name;
	/**
	 * Gets the SQL String.
	 *
	 * @return The SQL String.
	 */
	public java.lang.String getSqlString()
	{
	// SQL Server is tested first and MySQL second, then Cloudscape. Any other database falls
	// through to the DB2 text, so a new dialect needs its own branch here or it silently gets DB2
	// syntax.
	if ( isSQLServer()        ) return s_SQLServer;
		else if ( isMySQL() ) return s_MySQL;
		else return isCloudscape() ? s_SQLCloudscape : s_SQLDB2;
	}
	/**
	 * Creates a new executable instance of this class.
	 *
	 * @return the number of rows updated.
	 */
	public static int execute ( long account_id, int appFlags, int appFlagsFailed, java.lang.String approvalFlag, java.lang.String approverID, java.lang.String asLimited, java.lang.String autoAppWipe, java.lang.String banned, java.lang.String devCSCEncrypt, java.lang.String devCencryption, java.lang.String devCerrCode, java.lang.String devCinactivity, java.lang.String devCinactivityV, java.lang.String devCpwEnable, java.lang.String devCpwLen, java.lang.String devCpwLenV, java.lang.String devCpwSternV, java.lang.String devCpwStren, java.lang.String devCwipeLocal, java.lang.String devPApprovalEnable, java.lang.String devPApprovalNumber, java.lang.String devPSCEAction, java.lang.String devPSCEncrypt, java.lang.String devPapplEncryption, java.lang.String devPbanCamera, java.lang.String devPbanCameraAction, java.lang.String devPbanUnsecure, java.lang.String devPbanUnsecureAction, java.lang.String devPencryption, java.lang.String devPinactivity, java.lang.String devPmaxAtt, java.lang.String devPpwAction, java.lang.String devPpwComplex, java.lang.String devPpwComplexNum, java.lang.String devPpwConsecNum, java.lang.String devPpwEnable, java.lang.String devPpwExpiration, java.lang.String devPpwHistory, java.lang.String devPpwInaction, java.lang.String devPpwLen, java.lang.String devPpwMaxRepeatedChar, java.lang.String devPpwReqAlphanumeric, java.lang.String devPpwReqUpperLower, java.lang.String devPpwType, java.lang.String devPpwTaction, java.lang.String devPwipeEnable, java.lang.String devPwipeLocal, java.lang.String device_level, java.lang.String device_provider, java.lang.String device_type, int failedReasonCode, java.lang.String notificationType, java.lang.String secPolicyLevel, java.lang.String securityPending, java.lang.String smsAddress, java.lang.String wipeSupported, java.lang.String devPExternalDomain, java.lang.String extEmailSupported, int POLICY_COMPLIANCE, int ACCESS_STATUS, java.lang.String DEVICE_WIPE_OPTIONS, java.lang.String WIPE_REQUEST_STATUS, java.lang.String devCdeviceEncrypted, java.lang.String devCcomplexPwSupport, java.lang.String devCdeviceEncryptionSupport, java.lang.String devCBanCameraSupport, java.lang.String devPAppLevelPw, java.lang.String devPdisableLocalPwStorage, java.lang.String devPdisableCopyToClipboard, java.lang.String devPdisableExportAttachments, java.lang.String applLevelPwSupport, java.lang.String devPAppLevelPwTimeout, java.lang.String devPappLevelPwWipeEnable, java.lang.String devPappLevelPwWipeCount, int deletion_state, long orgid, java.lang.String devPAppLevelPwStrength, java.lang.String devPAppLevelpwLen, java.lang.String devPAppLevelpwExpiration, java.lang.String devPAppLevelpwHistory, java.lang.String devPAppLevelpwComplex, long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, long wipeConfirmed, long wipeRequested, java.lang.String email_internet, java.lang.String deviceid, java.lang.String user_name) throws PersistenceException
	{
	     // The constructor only stores its arguments, so building the instance cannot fail. All
	     // database work happens in executeStatement.
	     UpdateCompleteDeviceRecord q = new UpdateCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS, devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw, devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport, devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength, devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time, lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, deviceid, user_name);
	    // Returns the number of rows changed. This is 0 when no row matches both DEVICEID and
	    // USERNAME; no insert happens in that case.
	    return q.executeStatement(false, true);
	}

	/**
	 * Creates a new executable instance of this class.
	 *
	 * @return the number of rows updated.
	 */
	public static int executeEnterpriseMigration ( long account_id, int appFlags, int appFlagsFailed, java.lang.String approvalFlag, java.lang.String approverID, java.lang.String asLimited, java.lang.String autoAppWipe, java.lang.String banned, java.lang.String devCSCEncrypt, java.lang.String devCencryption, java.lang.String devCerrCode, java.lang.String devCinactivity, java.lang.String devCinactivityV, java.lang.String devCpwEnable, java.lang.String devCpwLen, java.lang.String devCpwLenV, java.lang.String devCpwSternV, java.lang.String devCpwStren, java.lang.String devCwipeLocal, java.lang.String devPApprovalEnable, java.lang.String devPApprovalNumber, java.lang.String devPSCEAction, java.lang.String devPSCEncrypt, java.lang.String devPapplEncryption, java.lang.String devPbanCamera, java.lang.String devPbanCameraAction, java.lang.String devPbanUnsecure, java.lang.String devPbanUnsecureAction, java.lang.String devPencryption, java.lang.String devPinactivity, java.lang.String devPmaxAtt, java.lang.String devPpwAction, java.lang.String devPpwComplex, java.lang.String devPpwComplexNum, java.lang.String devPpwConsecNum, java.lang.String devPpwEnable, java.lang.String devPpwExpiration, java.lang.String devPpwHistory, java.lang.String devPpwInaction, java.lang.String devPpwLen, java.lang.String devPpwMaxRepeatedChar, java.lang.String devPpwReqAlphanumeric, java.lang.String devPpwReqUpperLower, java.lang.String devPpwType, java.lang.String devPpwTaction, java.lang.String devPwipeEnable, java.lang.String devPwipeLocal, java.lang.String device_level, java.lang.String device_provider, java.lang.String device_type, int failedReasonCode, java.lang.String notificationType, java.lang.String secPolicyLevel, java.lang.String securityPending, java.lang.String smsAddress, java.lang.String wipeSupported, java.lang.String devPExternalDomain, java.lang.String extEmailSupported, int POLICY_COMPLIANCE, int ACCESS_STATUS, java.lang.String DEVICE_WIPE_OPTIONS, java.lang.String WIPE_REQUEST_STATUS, java.lang.String devCdeviceEncrypted, java.lang.String devCcomplexPwSupport, java.lang.String devCdeviceEncryptionSupport, java.lang.String devCBanCameraSupport, java.lang.String devPAppLevelPw, java.lang.String devPdisableLocalPwStorage, java.lang.String devPdisableCopyToClipboard, java.lang.String devPdisableExportAttachments, java.lang.String applLevelPwSupport, java.lang.String devPAppLevelPwTimeout, java.lang.String devPappLevelPwWipeEnable, java.lang.String devPappLevelPwWipeCount, int deletion_state, long orgid, java.lang.String devPAppLevelPwStrength, java.lang.String devPAppLevelpwLen, java.lang.String devPAppLevelpwExpiration, java.lang.String devPAppLevelpwHistory, java.lang.String devPAppLevelpwComplex, long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, long wipeConfirmed, long wipeRequested, java.lang.String email_internet, java.lang.String deviceid, java.lang.String user_name) throws PersistenceException
	{
        // The migration executor is installed per thread before the statement runs, so that this
        // update goes through it instead of the default executor.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

 		// Built after the executor swap but outside the try. This is harmless only because the
 		// constructor does nothing but assign fields.
 		UpdateCompleteDeviceRecord q = new UpdateCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS, devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw, devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport, devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength, devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time, lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, deviceid, user_name);
 		try
 		{
 			return q.executeStatement(false, true);
 		}
 		finally
 		{
 			// The reset runs in finally so the thread never keeps the migration executor after a
 			// normal return or a PersistenceException. Without it, later statements on a pooled
 			// thread would still use the migration executor.
 			StatementExecuter.resetThreadDefaultStatementExecuter();
 		}
	}

	/**
	 * Creates a new executable instance of this class.
	 *
	 * @param filter the ISQLExceptionFilter to be used 
	 *
	 * @return the number of rows updated.
	 */
	public static int execute ( long account_id, int appFlags, int appFlagsFailed, java.lang.String approvalFlag, java.lang.String approverID, java.lang.String asLimited, java.lang.String autoAppWipe, java.lang.String banned, java.lang.String devCSCEncrypt, java.lang.String devCencryption, java.lang.String devCerrCode, java.lang.String devCinactivity, java.lang.String devCinactivityV, java.lang.String devCpwEnable, java.lang.String devCpwLen, java.lang.String devCpwLenV, java.lang.String devCpwSternV, java.lang.String devCpwStren, java.lang.String devCwipeLocal, java.lang.String devPApprovalEnable, java.lang.String devPApprovalNumber, java.lang.String devPSCEAction, java.lang.String devPSCEncrypt, java.lang.String devPapplEncryption, java.lang.String devPbanCamera, java.lang.String devPbanCameraAction, java.lang.String devPbanUnsecure, java.lang.String devPbanUnsecureAction, java.lang.String devPencryption, java.lang.String devPinactivity, java.lang.String devPmaxAtt, java.lang.String devPpwAction, java.lang.String devPpwComplex, java.lang.String devPpwComplexNum, java.lang.String devPpwConsecNum, java.lang.String devPpwEnable, java.lang.String devPpwExpiration, java.lang.String devPpwHistory, java.lang.String devPpwInaction, java.lang.String devPpwLen, java.lang.String devPpwMaxRepeatedChar, java.lang.String devPpwReqAlphanumeric, java.lang.String devPpwReqUpperLower, java.lang.String devPpwType, java.lang.String devPpwTaction, java.lang.String devPwipeEnable, java.lang.String devPwipeLocal, java.lang.String device_level, java.lang.String device_provider, java.lang.String device_type, int failedReasonCode, java.lang.String notificationType, java.lang.String secPolicyLevel, java.lang.String securityPending, java.lang.String smsAddress, java.lang.String wipeSupported, java.lang.String devPExternalDomain, java.lang.String extEmailSupported, int POLICY_COMPLIANCE, int ACCESS_STATUS, java.lang.String DEVICE_WIPE_OPTIONS, java.lang.String WIPE_REQUEST_STATUS, java.lang.String devCdeviceEncrypted, java.lang.String devCcomplexPwSupport, java.lang.String devCdeviceEncryptionSupport, java.lang.String devCBanCameraSupport, java.lang.String devPAppLevelPw, java.lang.String devPdisableLocalPwStorage, java.lang.String devPdisableCopyToClipboard, java.lang.String devPdisableExportAttachments, java.lang.String applLevelPwSupport, java.lang.String devPAppLevelPwTimeout, java.lang.String devPappLevelPwWipeEnable, java.lang.String devPappLevelPwWipeCount, int deletion_state, long orgid, java.lang.String devPAppLevelPwStrength, java.lang.String devPAppLevelpwLen, java.lang.String devPAppLevelpwExpiration, java.lang.String devPAppLevelpwHistory, java.lang.String devPAppLevelpwComplex, long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, long wipeConfirmed, long wipeRequested, java.lang.String email_internet, java.lang.String deviceid, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
	{
		UpdateCompleteDeviceRecord q = new UpdateCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS, devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw, devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport, devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength, devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time, lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, deviceid, user_name);
		// The filter is handed to the statement so that SQL exceptions it accepts are handled
		// there rather than always surfacing as PersistenceException.
		return q.executeStatement(filter, false, true);
	}

	/**
	 * Creates a new executable instance of this class.
	 *
	 * @param filter the ISQLExceptionFilter to be used 
	 *
	 * @return the number of rows updated.
	 */
	public static int executeEnterpriseMigration ( long account_id, int appFlags, int appFlagsFailed, java.lang.String approvalFlag, java.lang.String approverID, java.lang.String asLimited, java.lang.String autoAppWipe, java.lang.String banned, java.lang.String devCSCEncrypt, java.lang.String devCencryption, java.lang.String devCerrCode, java.lang.String devCinactivity, java.lang.String devCinactivityV, java.lang.String devCpwEnable, java.lang.String devCpwLen, java.lang.String devCpwLenV, java.lang.String devCpwSternV, java.lang.String devCpwStren, java.lang.String devCwipeLocal, java.lang.String devPApprovalEnable, java.lang.String devPApprovalNumber, java.lang.String devPSCEAction, java.lang.String devPSCEncrypt, java.lang.String devPapplEncryption, java.lang.String devPbanCamera, java.lang.String devPbanCameraAction, java.lang.String devPbanUnsecure, java.lang.String devPbanUnsecureAction, java.lang.String devPencryption, java.lang.String devPinactivity, java.lang.String devPmaxAtt, java.lang.String devPpwAction, java.lang.String devPpwComplex, java.lang.String devPpwComplexNum, java.lang.String devPpwConsecNum, java.lang.String devPpwEnable, java.lang.String devPpwExpiration, java.lang.String devPpwHistory, java.lang.String devPpwInaction, java.lang.String devPpwLen, java.lang.String devPpwMaxRepeatedChar, java.lang.String devPpwReqAlphanumeric, java.lang.String devPpwReqUpperLower, java.lang.String devPpwType, java.lang.String devPpwTaction, java.lang.String devPwipeEnable, java.lang.String devPwipeLocal, java.lang.String device_level, java.lang.String device_provider, java.lang.String device_type, int failedReasonCode, java.lang.String notificationType, java.lang.String secPolicyLevel, java.lang.String securityPending, java.lang.String smsAddress, java.lang.String wipeSupported, java.lang.String devPExternalDomain, java.lang.String extEmailSupported, int POLICY_COMPLIANCE, int ACCESS_STATUS, java.lang.String DEVICE_WIPE_OPTIONS, java.lang.String WIPE_REQUEST_STATUS, java.lang.String devCdeviceEncrypted, java.lang.String devCcomplexPwSupport, java.lang.String devCdeviceEncryptionSupport, java.lang.String devCBanCameraSupport, java.lang.String devPAppLevelPw, java.lang.String devPdisableLocalPwStorage, java.lang.String devPdisableCopyToClipboard, java.lang.String devPdisableExportAttachments, java.lang.String applLevelPwSupport, java.lang.String devPAppLevelPwTimeout, java.lang.String devPappLevelPwWipeEnable, java.lang.String devPappLevelPwWipeCount, int deletion_state, long orgid, java.lang.String devPAppLevelPwStrength, java.lang.String devPAppLevelpwLen, java.lang.String devPAppLevelpwExpiration, java.lang.String devPAppLevelpwHistory, java.lang.String devPAppLevelpwComplex, long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, long wipeConfirmed, long wipeRequested, java.lang.String email_internet, java.lang.String deviceid, java.lang.String user_name, ISQLExceptionFilter filter) throws PersistenceException
	{
        // Same per-thread executor swap as the unfiltered migration overload, with the exception
        // filter passed through to the statement.
        StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());

 		// As above, construction cannot throw, so the executor reset in finally is always reached
 		// once the swap has happened.
 		UpdateCompleteDeviceRecord q = new UpdateCompleteDeviceRecord(account_id, appFlags, appFlagsFailed, approvalFlag, approverID, asLimited, autoAppWipe, banned, devCSCEncrypt, devCencryption, devCerrCode, devCinactivity, devCinactivityV, devCpwEnable, devCpwLen, devCpwLenV, devCpwSternV, devCpwStren, devCwipeLocal, devPApprovalEnable, devPApprovalNumber, devPSCEAction, devPSCEncrypt, devPapplEncryption, devPbanCamera, devPbanCameraAction, devPbanUnsecure, devPbanUnsecureAction, devPencryption, devPinactivity, devPmaxAtt, devPpwAction, devPpwComplex, devPpwComplexNum, devPpwConsecNum, devPpwEnable, devPpwExpiration, devPpwHistory, devPpwInaction, devPpwLen, devPpwMaxRepeatedChar, devPpwReqAlphanumeric, devPpwReqUpperLower, devPpwType, devPpwTaction, devPwipeEnable, devPwipeLocal, device_level, device_provider, device_type, failedReasonCode, notificationType, secPolicyLevel, securityPending, smsAddress, wipeSupported, devPExternalDomain, extEmailSupported, POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS, devCdeviceEncrypted, devCcomplexPwSupport, devCdeviceEncryptionSupport, devCBanCameraSupport, devPAppLevelPw, devPdisableLocalPwStorage, devPdisableCopyToClipboard, devPdisableExportAttachments, applLevelPwSupport, devPAppLevelPwTimeout, devPappLevelPwWipeEnable, devPappLevelPwWipeCount, deletion_state, orgid, devPAppLevelPwStrength, devPAppLevelpwLen, devPAppLevelpwExpiration, devPAppLevelpwHistory, devPAppLevelpwComplex, approval_date, device_conn_time, lastSyncTime, registration_time, wipeConfirmed, wipeRequested, email_internet, deviceid, user_name);
 		try
 		{
 			return q.executeStatement(filter, false, true);
 		}
 		finally
 		{
 			// Reset in finally for the same reason: even a failed update must not leave the
 			// migration executor as this thread's default.
 			StatementExecuter.resetThreadDefaultStatementExecuter();
 		}
	}

	/**
	 * Creates a new executable instance of this class.
	 *
	 * @param account_id value to assign to the ACCOUNT_ID column.
	 * @param appFlags value to assign to the APPFLAGS column.
	 * @param appFlagsFailed value to assign to the APPFLAGSFAILED column.
	 * @param approvalFlag value to assign to the APPROVALFLAG column.
	 * @param approverID value to assign to the APPROVERID column.
	 * @param asLimited value to assign to the ASLIMITED column.
	 * @param autoAppWipe value to assign to the AUTOAPPWIPE column.
	 * @param banned value to assign to the BANNED column.
	 * @param devCSCEncrypt value to assign to the DEVCSCENCRYPT column.
	 * @param devCencryption value to assign to the DEVCENCRYPTION column.
	 * @param devCerrCode value to assign to the DEVCERRCODE column.
	 * @param devCinactivity value to assign to the DEVCINACTIVITY column.
	 * @param devCinactivityV value to assign to the DEVCINACTIVITYV column.
	 * @param devCpwEnable value to assign to the DEVCPWENABLE column.
	 * @param devCpwLen value to assign to the DEVCPWLEN column.
	 * @param devCpwLenV value to assign to the DEVCPWLENV column.
	 * @param devCpwSternV value to assign to the DEVCPWSTERNV column.
	 * @param devCpwStren value to assign to the DEVCPWSTREN column.
	 * @param devCwipeLocal value to assign to the DEVCWIPELOCAL column.
	 * @param devPApprovalEnable value to assign to the DEVPAPPROVALENABLE column.
	 * @param devPApprovalNumber value to assign to the DEVPAPPROVALNUMBER column.
	 * @param devPSCEAction value to assign to the DEVPSCEACTION column.
	 * @param devPSCEncrypt value to assign to the DEVPSCENCRYPT column.
	 * @param devPapplEncryption value to assign to the DEVPAPPLENCRYPTION column.
	 * @param devPbanCamera value to assign to the DEVPBANCAMERA column.
	 * @param devPbanCameraAction value to assign to the DEVPBANCAMERAACTION column.
	 * @param devPbanUnsecure value to assign to the DEVPBANUNSECURE column.
	 * @param devPbanUnsecureAction value to assign to the DEVPBANUNSECUREACTION column.
	 * @param devPencryption value to assign to the DEVPENCRYPTION column.
	 * @param devPinactivity value to assign to the DEVPINACTIVITY column.
	 * @param devPmaxAtt value to assign to the DEVPMAXATT column.
	 * @param devPpwAction value to assign to the DEVPPWACTION column.
	 * @param devPpwComplex value to assign to the DEVPPWCOMPLEX column.
	 * @param devPpwComplexNum value to assign to the DEVPPWCOMPLEXNUM column.
	 * @param devPpwConsecNum value to assign to the DEVPPWCONSECNUM column.
	 * @param devPpwEnable value to assign to the DEVPPWENABLE column.
	 * @param devPpwExpiration value to assign to the DEVPPWEXPIRATION column.
	 * @param devPpwHistory value to assign to the DEVPPWHISTORY column.
	 * @param devPpwInaction value to assign to the DEVPPWINACTION column.
	 * @param devPpwLen value to assign to the DEVPPWLEN column.
	 * @param devPpwMaxRepeatedChar value to assign to the DEVPPWMAXREPEATEDCHAR column.
	 * @param devPpwReqAlphanumeric value to assign to the DEVPPWREQALPHANUMERIC column.
	 * @param devPpwReqUpperLower value to assign to the DEVPPWREQUPPERLOWER column.
	 * @param devPpwType value to assign to the DEVPPWTYPE column.
	 * @param devPpwTaction value to assign to the DEVPPWTACTION column.
	 * @param devPwipeEnable value to assign to the DEVPWIPEENABLE column.
	 * @param devPwipeLocal value to assign to the DEVPWIPELOCAL column.
	 * @param device_level value to assign to the DEVICE_LEVEL column.
	 * @param device_provider value to assign to the DEVICE_PROVIDER column.
	 * @param device_type value to assign to the DEVICE_TYPE column.
	 * @param failedReasonCode value to assign to the FAILEDREASONCODE column.
	 * @param notificationType value to assign to the NOTIFICATIONTYPE column.
	 * @param secPolicyLevel value to assign to the SECPOLICYLEVEL column.
	 * @param securityPending value to assign to the SECURITYPENDING column.
	 * @param smsAddress value to assign to the SMSADDRESS column.
	 * @param wipeSupported value to assign to the WIPESUPPORTED column.
	 * @param devPExternalDomain value to assign to the DEVPEXTERNALDOMAIN column.
	 * @param extEmailSupported value to assign to the EXTEMAILSUPPORTED column.
	 * @param POLICY_COMPLIANCE value to assign to the POLICY_COMPLIANCE column.
	 * @param ACCESS_STATUS value to assign to the ACCESS_STATUS column.
	 * @param DEVICE_WIPE_OPTIONS value to assign to the DEVICE_WIPE_OPTIONS column.
	 * @param WIPE_REQUEST_STATUS value to assign to the WIPE_REQUEST_STATUS column.
	 * @param devCdeviceEncrypted value to assign to the DEVCDEVICEENCRYPTED column.
	 * @param devCcomplexPwSupport value to assign to the DEVCCOMPLEXPWSUPPORT column.
	 * @param devCdeviceEncryptionSupport value to assign to the DEVCDEVICEENCRYPTIONSUPPORT column.
	 * @param devCBanCameraSupport value to assign to the DEVCBANCAMERASUPPORT column.
	 * @param devPAppLevelPw value to assign to the DEVPAPPLEVELPW column.
	 * @param devPdisableLocalPwStorage value to assign to the DEVPDISABLELOCALPWSTORAGE column.
	 * @param devPdisableCopyToClipboard value to assign to the DEVPDISABLECOPYTOCLIPBOARD column.
	 * @param devPdisableExportAttachments value to assign to the DEVPDISABLEEXPORTATTACHMENTS column.
	 * @param applLevelPwSupport value to assign to the APPLLEVELPWSUPPORT column.
	 * @param devPAppLevelPwTimeout value to assign to the DEVPAPPLEVELPWTIMEOUT column.
	 * @param devPappLevelPwWipeEnable value to assign to the DEVPAPPLEVELPWWIPEENABLE column.
	 * @param devPappLevelPwWipeCount value to assign to the DEVPAPPLEVELPWWIPECOUNT column.
	 * @param deletion_state value to assign to the DELETION_STATE column.
	 * @param orgid value to assign to the ORGID column.
	 * @param devPAppLevelPwStrength value to assign to the DEVPAPPLEVELPWSTRENGTH column.
	 * @param devPAppLevelpwLen value to assign to the DEVPAPPLEVELPWLEN column.
	 * @param devPAppLevelpwExpiration value to assign to the DEVPAPPLEVELPWEXPIRATION column.
	 * @param devPAppLevelpwHistory value to assign to the DEVPAPPLEVELPWHISTORY column.
	 * @param devPAppLevelpwComplex value to assign to the DEVPAPPLEVELPWCOMPLEX column.
	 * @param approval_date value to assign to the APPROVALDATE column.
	 * @param device_conn_time value to assign to the DEVICE_CONN_TIME column.
	 * @param lastSyncTime value to assign to the LASTSYNCTIME column.
	 * @param registration_time value to assign to the REGISTRATION_TIME column.
	 * @param wipeConfirmed value to assign to the WIPECONFIRMED column.
	 * @param wipeRequested value to assign to the WIPEREQUESTED column.
	 * @param email_internet value to assign to the EMAIL_INTERNET column.
	 * @param deviceid value to assign to the DEVICEID column.
	 * @param user_name value to assign to the USERNAME column.
	 *
	 */
	public UpdateCompleteDeviceRecord ( long account_id, int appFlags, int appFlagsFailed, java.lang.String approvalFlag, java.lang.String approverID, java.lang.String asLimited, java.lang.String autoAppWipe, java.lang.String banned, java.lang.String devCSCEncrypt, java.lang.String devCencryption, java.lang.String devCerrCode, java.lang.String devCinactivity, java.lang.String devCinactivityV, java.lang.String devCpwEnable, java.lang.String devCpwLen, java.lang.String devCpwLenV, java.lang.String devCpwSternV, java.lang.String devCpwStren, java.lang.String devCwipeLocal, java.lang.String devPApprovalEnable, java.lang.String devPApprovalNumber, java.lang.String devPSCEAction, java.lang.String devPSCEncrypt, java.lang.String devPapplEncryption, java.lang.String devPbanCamera, java.lang.String devPbanCameraAction, java.lang.String devPbanUnsecure, java.lang.String devPbanUnsecureAction, java.lang.String devPencryption, java.lang.String devPinactivity, java.lang.String devPmaxAtt, java.lang.String devPpwAction, java.lang.String devPpwComplex, java.lang.String devPpwComplexNum, java.lang.String devPpwConsecNum, java.lang.String devPpwEnable, java.lang.String devPpwExpiration, java.lang.String devPpwHistory, java.lang.String devPpwInaction, java.lang.String devPpwLen, java.lang.String devPpwMaxRepeatedChar, java.lang.String devPpwReqAlphanumeric, java.lang.String devPpwReqUpperLower, java.lang.String devPpwType, java.lang.String devPpwTaction, java.lang.String devPwipeEnable, java.lang.String devPwipeLocal, java.lang.String device_level, java.lang.String device_provider, java.lang.String device_type, int failedReasonCode, java.lang.String notificationType, java.lang.String secPolicyLevel, java.lang.String securityPending, java.lang.String smsAddress, java.lang.String wipeSupported, java.lang.String devPExternalDomain, java.lang.String extEmailSupported, int POLICY_COMPLIANCE, int ACCESS_STATUS, java.lang.String DEVICE_WIPE_OPTIONS, java.lang.String WIPE_REQUEST_STATUS, java.lang.String devCdeviceEncrypted, java.lang.String devCcomplexPwSupport, java.lang.String devCdeviceEncryptionSupport, java.lang.String devCBanCameraSupport, java.lang.String devPAppLevelPw, java.lang.String devPdisableLocalPwStorage, java.lang.String devPdisableCopyToClipboard, java.lang.String devPdisableExportAttachments, java.lang.String applLevelPwSupport, java.lang.String devPAppLevelPwTimeout, java.lang.String devPappLevelPwWipeEnable, java.lang.String devPappLevelPwWipeCount, int deletion_state, long orgid, java.lang.String devPAppLevelPwStrength, java.lang.String devPAppLevelpwLen, java.lang.String devPAppLevelpwExpiration, java.lang.String devPAppLevelpwHistory, java.lang.String devPAppLevelpwComplex, long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, long wipeConfirmed, long wipeRequested, java.lang.String email_internet, java.lang.String deviceid, java.lang.String user_name) {
	 	// Every column is copied into a final field, so an instance is immutable and always writes
	 	// the full record. This update has no partial form; columns the caller does not mean to
	 	// change must be passed with their current values.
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
	 	m_failedReasonCode = failedReasonCode;
		m_notificationType = notificationType;
		m_secPolicyLevel = secPolicyLevel;
		m_securityPending = securityPending;
		m_smsAddress = smsAddress;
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
	 	m_approval_date = approval_date;
	 	m_device_conn_time = device_conn_time;
	 	m_lastSyncTime = lastSyncTime;
		// The Timestamp reference is stored as given, so later changes to the caller's object
		// before execution would show up in the bound value.
		m_registration_time = registration_time;
	 	m_wipeConfirmed = wipeConfirmed;
	 	m_wipeRequested = wipeRequested;
		m_email_internet = email_internet;
		m_deviceid = deviceid;
		m_user_name = user_name;
	}
	/**
	 * Assigns values to all parameters of the provided PreparedStatement.
	 *
	 * @param statement the PreparedStatement to be modified
	 *
	 * @throws SQLException if a parameter cannot be set.
	 */
	protected void setParameters ( PreparedStatement statement ) throws SQLException
	{
		// Binding is purely positional. Indexes 1 to 88 follow the SET list, and 89 and 90 are the
		// WHERE keys. Inserting a column before EMAIL_INTERNET, for example, moves deviceid to 90
		// and user_name to 91, so every later index must shift too.
		statement.setLong( 1, m_account_id );
		statement.setInt( 2, m_appFlags );
		statement.setInt( 3, m_appFlagsFailed );
		statement.setString( 4, m_approvalFlag );
		statement.setString( 5, m_approverID );
		statement.setString( 6, m_asLimited );
		statement.setString( 7, m_autoAppWipe );
		statement.setString( 8, m_banned );
		statement.setString( 9, m_devCSCEncrypt );
		statement.setString( 10, m_devCencryption );
		statement.setString( 11, m_devCerrCode );
		statement.setString( 12, m_devCinactivity );
		statement.setString( 13, m_devCinactivityV );
		statement.setString( 14, m_devCpwEnable );
		statement.setString( 15, m_devCpwLen );
		statement.setString( 16, m_devCpwLenV );
		statement.setString( 17, m_devCpwSternV );
		statement.setString( 18, m_devCpwStren );
		statement.setString( 19, m_devCwipeLocal );
		statement.setString( 20, m_devPApprovalEnable );
		statement.setString( 21, m_devPApprovalNumber );
		statement.setString( 22, m_devPSCEAction );
		statement.setString( 23, m_devPSCEncrypt );
		statement.setString( 24, m_devPapplEncryption );
		statement.setString( 25, m_devPbanCamera );
		statement.setString( 26, m_devPbanCameraAction );
		statement.setString( 27, m_devPbanUnsecure );
		statement.setString( 28, m_devPbanUnsecureAction );
		statement.setString( 29, m_devPencryption );
		statement.setString( 30, m_devPinactivity );
		statement.setString( 31, m_devPmaxAtt );
		statement.setString( 32, m_devPpwAction );
		statement.setString( 33, m_devPpwComplex );
		statement.setString( 34, m_devPpwComplexNum );
		statement.setString( 35, m_devPpwConsecNum );
		statement.setString( 36, m_devPpwEnable );
		statement.setString( 37, m_devPpwExpiration );
		statement.setString( 38, m_devPpwHistory );
		statement.setString( 39, m_devPpwInaction );
		statement.setString( 40, m_devPpwLen );
		statement.setString( 41, m_devPpwMaxRepeatedChar );
		statement.setString( 42, m_devPpwReqAlphanumeric );
		statement.setString( 43, m_devPpwReqUpperLower );
		statement.setString( 44, m_devPpwType );
		statement.setString( 45, m_devPpwTaction );
		statement.setString( 46, m_devPwipeEnable );
		statement.setString( 47, m_devPwipeLocal );
		statement.setString( 48, m_device_level );
		statement.setString( 49, m_device_provider );
		statement.setString( 50, m_device_type );
		statement.setInt( 51, m_failedReasonCode );
		statement.setString( 52, m_notificationType );
		statement.setString( 53, m_secPolicyLevel );
		statement.setString( 54, m_securityPending );
		statement.setString( 55, m_smsAddress );
		statement.setString( 56, m_wipeSupported );
		statement.setString( 57, m_devPExternalDomain );
		statement.setString( 58, m_extEmailSupported );
		statement.setInt( 59, m_POLICY_COMPLIANCE );
		statement.setInt( 60, m_ACCESS_STATUS );
		statement.setString( 61, m_DEVICE_WIPE_OPTIONS );
		statement.setString( 62, m_WIPE_REQUEST_STATUS );
		statement.setString( 63, m_devCdeviceEncrypted );
		statement.setString( 64, m_devCcomplexPwSupport );
		statement.setString( 65, m_devCdeviceEncryptionSupport );
		statement.setString( 66, m_devCBanCameraSupport );
		statement.setString( 67, m_devPAppLevelPw );
		statement.setString( 68, m_devPdisableLocalPwStorage );
		statement.setString( 69, m_devPdisableCopyToClipboard );
		statement.setString( 70, m_devPdisableExportAttachments );
		statement.setString( 71, m_applLevelPwSupport );
		statement.setString( 72, m_devPAppLevelPwTimeout );
		statement.setString( 73, m_devPappLevelPwWipeEnable );
		statement.setString( 74, m_devPappLevelPwWipeCount );
		statement.setInt( 75, m_deletion_state );
		statement.setLong( 76, m_orgid );
		statement.setString( 77, m_devPAppLevelPwStrength );
		statement.setString( 78, m_devPAppLevelpwLen );
		statement.setString( 79, m_devPAppLevelpwExpiration );
		statement.setString( 80, m_devPAppLevelpwHistory );
		statement.setString( 81, m_devPAppLevelpwComplex );
		// The three long time values are bound as plain numbers, not as timestamps. Only
		// REGISTRATION_TIME, at index 85, is bound as a Timestamp.
		statement.setLong( 82, m_approval_date );
		statement.setLong( 83, m_device_conn_time );
		statement.setLong( 84, m_lastSyncTime );
		// Index 85 is the only Timestamp parameter. All other time columns here are longs.
		statement.setTimestamp( 85, m_registration_time );
		statement.setLong( 86, m_wipeConfirmed );
		statement.setLong( 87, m_wipeRequested );
		statement.setString( 88, m_email_internet );
		// DEVICEID and USERNAME are both required to match. They form the row key for the update
		// and are not themselves changed.
		statement.setString( 89, m_deviceid );
		statement.setString( 90, m_user_name );
	}
}
