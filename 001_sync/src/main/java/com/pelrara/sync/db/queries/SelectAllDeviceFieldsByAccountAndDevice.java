/*
 * Reads every column of the device rows that match one account id and one device id, and turns
 * each JDBC row into a ResultRow with one public field per column. The static helpers build an
 * instance with the two keys, run it through the inherited executeStatement, and return the first
 * row, the full list or an array. The overridden getSqlString, setParameters and
 * buildResultRowObject supply the query text, the bound keys and the per-row mapping for that
 * inherited execution. The column order in the SQL, the bind order and the read indices must
 * therefore stay in step. The EnterpriseMigration variants do the same work with a different
 * statement executer installed for the current thread, only while the query runs.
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
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

/**
 * SelectAllDeviceFieldsByAccountAndDevice: (account_id,deviceid) ->
 * (account_id,appFlags,appFlagsFailed,approvalDate,approvalFlag,approverID,asLimited,autoAppWipe,banned,devCSCEncrypt,devCencryption,devCerrCode,devCinactivity,devCinactivityV
 * ,devCpwEnable,devCpwLen,devCpwLenV,devCpwSternV,devCpwStren,devCwipeLocal,devPApprovalEnable,devPApprovalNumber,devPSCEAction,devPSCEncrypt,devPapplEncryption,devPbanCamera
 * ,devPbanCameraAction,devPbanUnsecure,devPbanUnsecureAction,devPencryption,devPinactivity,devPmaxAtt,devPpwAction,devPpwComplex,devPpwComplexNum,devPpwConsecNum,devPpwEnable
 * ,devPpwExpiration,devPpwHistory,devPpwInaction,devPpwLen,devPpwMaxRepeatedChar,devPpwReqAlphanumeric,devPpwReqUpperLower,devPpwType,devPpwTaction,devPwipeEnable,devPwipeLocal
 * ,device_conn_time,device_level,device_provider,device_type,deviceid,failedReasonCode,lastSyncTime,notificationType,secPolicyLevel,securityPending,smsAddress
 * ,username,wipeConfirmed,wipeRequested,wipeSupported,devPExternalDomain,extEmailSupported,policy_compliance,access_status,device_wipe_options
 * ,wipe_request_status,devCdeviceEncrypted,devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage
 * ,devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount,devPAppLevelPwStrength
 * ,devPAppLevelPwLen,devPAppLevelPwExpiration,devPAppLevelPwHistory,devPAppLevelPwComplex,registration_time,orgid,deletion_state,email_internet,mod_time)
 * where (DEVICE.ACCOUNT_ID=?) and (DEVICE.DEVICEID=?)
 */
public final class SelectAllDeviceFieldsByAccountAndDevice extends AbstractListSelectStatement<SelectAllDeviceFieldsByAccountAndDevice.ResultRow>
{
	/**
	 * The select list holds 91 columns. Position n here is the index buildResultRowObject reads
	 * with rs.getXxx(n), so inserting or reordering a column shifts every later index. The two
	 * placeholders are bound in setParameters, account id first and device id second.
	 */
	private final static String s_SQL = "SELECT ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,ORGID,DELETION_STATE,EMAIL_INTERNET,MOD_TIME FROM device WHERE ACCOUNT_ID=? AND DEVICEID=?";
	/**
	 * Supplies the plain query text above, not the templated copy used to compute tableName.
	 */
	@Override
	public String getSqlString()
	{
		return s_SQL;
	}
	
	/**
	 * Holds one device row as a plain mutable object whose public fields buildResultRowObject
	 * fills in select-list order. Numeric columns are primitives, so an SQL NULL there arrives as
	 * 0 under JDBC getInt and getLong rules, while String and Timestamp fields keep null.
	 */
	public final static class ResultRow implements Cloneable
	{
		/**
		 * Column 1, read with getLong. It is the same key bound as parameter 1, so every row from
		 * one query carries the value that was passed in.
		 */
		public long account_id;
		public int appFlags;
		public int appFlagsFailed;
		/**
		 * Column 4 is read as a long, not as a Timestamp; only registration_time and mod_time use
		 * Timestamp.
		 */
		public long approvalDate;
		public String approvalFlag;
		public String approverID;
		public String asLimited;
		public String autoAppWipe;
		public String banned;
		public String devCSCEncrypt;
		public String devCencryption;
		public String devCerrCode;
		public String devCinactivity;
		public String devCinactivityV;
		public String devCpwEnable;
		public String devCpwLen;
		public String devCpwLenV;
		public String devCpwSternV;
		public String devCpwStren;
		public String devCwipeLocal;
		public String devPApprovalEnable;
		public String devPApprovalNumber;
		public String devPSCEAction;
		public String devPSCEncrypt;
		public String devPapplEncryption;
		public String devPbanCamera;
		public String devPbanCameraAction;
		public String devPbanUnsecure;
		public String devPbanUnsecureAction;
		public String devPencryption;
		public String devPinactivity;
		public String devPmaxAtt;
		public String devPpwAction;
		public String devPpwComplex;
		public String devPpwComplexNum;
		public String devPpwConsecNum;
		public String devPpwEnable;
		public String devPpwExpiration;
		public String devPpwHistory;
		public String devPpwInaction;
		public String devPpwLen;
		public String devPpwMaxRepeatedChar;
		public String devPpwReqAlphanumeric;
		public String devPpwReqUpperLower;
		public String devPpwType;
		public String devPpwTaction;
		public String devPwipeEnable;
		public String devPwipeLocal;
		public long device_conn_time;
		public String device_level;
		public String device_provider;
		public String device_type;
		public String deviceid;
		public int failedReasonCode;
		public long lastSyncTime;
		public String notificationType;
		public String secPolicyLevel;
		public String securityPending;
		public String smsAddress;
		public String username;
		public long wipeConfirmed;
		public long wipeRequested;
		public String wipeSupported;
		public String devPExternalDomain;
		public String extEmailSupported;
		public int policy_compliance;
		public int access_status;
		public String device_wipe_options;
		public String wipe_request_status;
		public String devCdeviceEncrypted;
		public String devCcomplexPwSupport;
		public String devCdeviceEncryptionSupport;
		public String devCBanCameraSupport;
		public String devPAppLevelPw;
		public String devPdisableLocalPwStorage;
		public String devPdisableCopyToClipboard;
		public String devPdisableExportAttachments;
		public String applLevelPwSupport;
		public String devPAppLevelPwTimeout;
		public String devPappLevelPwWipeEnable;
		public String devPappLevelPwWipeCount;
		public String devPAppLevelPwStrength;
		public String devPAppLevelPwLen;
		public String devPAppLevelPwExpiration;
		public String devPAppLevelPwHistory;
		public String devPAppLevelPwComplex;
		/**
		 * Column 87 is one of the two Timestamp fields. Both are read with the Calendar that
		 * SqlCalendarUtils gives for tableName.
		 */
		public Timestamp registration_time;
		public long orgid;
		public int deletion_state;
		public String email_internet;
		public Timestamp mod_time;
		
		
		/**
		 * Builds name=value pairs in declaration order, joined by "\n" with no trailing newline.
		 * Null String or Timestamp fields print as the text null. For example, a row with
		 * account_id 42 starts with "account_id=42\nappFlags=".
		 */
		public String toString()
		{
			return "" + "account_id="+account_id+"\n" + "appFlags="+appFlags+"\n" + "appFlagsFailed="+appFlagsFailed+"\n" + "approvalDate="+approvalDate+"\n" + "approvalFlag="+approvalFlag+"\n" + "approverID="+approverID+"\n" + "asLimited="+asLimited+"\n" + "autoAppWipe="+autoAppWipe+"\n" + "banned="+banned+"\n" + "devCSCEncrypt="+devCSCEncrypt+"\n" + "devCencryption="+devCencryption+"\n" + "devCerrCode="+devCerrCode+"\n" + "devCinactivity="+devCinactivity+"\n" + "devCinactivityV="+devCinactivityV+"\n" + "devCpwEnable="+devCpwEnable+"\n" + "devCpwLen="+devCpwLen+"\n" + "devCpwLenV="+devCpwLenV+"\n" + "devCpwSternV="+devCpwSternV+"\n" + "devCpwStren="+devCpwStren+"\n" + "devCwipeLocal="+devCwipeLocal+"\n" + "devPApprovalEnable="+devPApprovalEnable+"\n" + "devPApprovalNumber="+devPApprovalNumber+"\n" + "devPSCEAction="+devPSCEAction+"\n" + "devPSCEncrypt="+devPSCEncrypt+"\n" + "devPapplEncryption="+devPapplEncryption+"\n" + "devPbanCamera="+devPbanCamera+"\n" + "devPbanCameraAction="+devPbanCameraAction+"\n" + "devPbanUnsecure="+devPbanUnsecure+"\n" + "devPbanUnsecureAction="+devPbanUnsecureAction+"\n" + "devPencryption="+devPencryption+"\n" + "devPinactivity="+devPinactivity+"\n" + "devPmaxAtt="+devPmaxAtt+"\n" + "devPpwAction="+devPpwAction+"\n" + "devPpwComplex="+devPpwComplex+"\n" + "devPpwComplexNum="+devPpwComplexNum+"\n" + "devPpwConsecNum="+devPpwConsecNum+"\n" + "devPpwEnable="+devPpwEnable+"\n" + "devPpwExpiration="+devPpwExpiration+"\n" + "devPpwHistory="+devPpwHistory+"\n" + "devPpwInaction="+devPpwInaction+"\n" + "devPpwLen="+devPpwLen+"\n" + "devPpwMaxRepeatedChar="+devPpwMaxRepeatedChar+"\n" + "devPpwReqAlphanumeric="+devPpwReqAlphanumeric+"\n" + "devPpwReqUpperLower="+devPpwReqUpperLower+"\n" + "devPpwType="+devPpwType+"\n" + "devPpwTaction="+devPpwTaction+"\n" + "devPwipeEnable="+devPwipeEnable+"\n" + "devPwipeLocal="+devPwipeLocal+"\n" + "device_conn_time="+device_conn_time+"\n" + "device_level="+device_level+"\n" + "device_provider="+device_provider+"\n" + "device_type="+device_type+"\n" + "deviceid="+deviceid+"\n" + "failedReasonCode="+failedReasonCode+"\n" + "lastSyncTime="+lastSyncTime+"\n" + "notificationType="+notificationType+"\n" + "secPolicyLevel="+secPolicyLevel+"\n" + "securityPending="+securityPending+"\n" + "smsAddress="+smsAddress+"\n" + "username="+username+"\n" + "wipeConfirmed="+wipeConfirmed+"\n" + "wipeRequested="+wipeRequested+"\n" + "wipeSupported="+wipeSupported+"\n" + "devPExternalDomain="+devPExternalDomain+"\n" + "extEmailSupported="+extEmailSupported+"\n" + "policy_compliance="+policy_compliance+"\n" + "access_status="+access_status+"\n" + "device_wipe_options="+device_wipe_options+"\n" + "wipe_request_status="+wipe_request_status+"\n" + "devCdeviceEncrypted="+devCdeviceEncrypted+"\n" + "devCcomplexPwSupport="+devCcomplexPwSupport+"\n" + "devCdeviceEncryptionSupport="+devCdeviceEncryptionSupport+"\n" + "devCBanCameraSupport="+devCBanCameraSupport+"\n" + "devPAppLevelPw="+devPAppLevelPw+"\n" + "devPdisableLocalPwStorage="+devPdisableLocalPwStorage+"\n" + "devPdisableCopyToClipboard="+devPdisableCopyToClipboard+"\n" + "devPdisableExportAttachments="+devPdisableExportAttachments+"\n" + "applLevelPwSupport="+applLevelPwSupport+"\n" + "devPAppLevelPwTimeout="+devPAppLevelPwTimeout+"\n" + "devPappLevelPwWipeEnable="+devPappLevelPwWipeEnable+"\n" + "devPappLevelPwWipeCount="+devPappLevelPwWipeCount+"\n" + "devPAppLevelPwStrength="+devPAppLevelPwStrength+"\n" + "devPAppLevelPwLen="+devPAppLevelPwLen+"\n" + "devPAppLevelPwExpiration="+devPAppLevelPwExpiration+"\n" + "devPAppLevelPwHistory="+devPAppLevelPwHistory+"\n" + "devPAppLevelPwComplex="+devPAppLevelPwComplex+"\n" + "registration_time="+registration_time+"\n" + "orgid="+orgid+"\n" + "deletion_state="+deletion_state+"\n" + "email_internet="+email_internet+"\n" + "mod_time="+mod_time;
		}
		
		/**
		 * Returns a field-by-field copy made by Object.clone. The copy is shallow: Strings are
		 * immutable, but the two Timestamp fields are mutable objects shared with the original, so
		 * a setTime on one is seen through both.
		 */
		public ResultRow copy()
		{
			try
			{
				// The cast is needed because Object.clone is declared to return Object.
				return (ResultRow)clone();
			}
			catch (CloneNotSupportedException e) {}
			return null;
		}
	}
	
	static private final String tableName = SqlCalendarUtils.getTableNameFromSQL("Select ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,ORGID,DELETION_STATE,EMAIL_INTERNET,MOD_TIME from @tab(DEVICE)where ACCOUNT_ID=? and DEVICEID=?");
	
	/**
	 * Maps the current cursor row to a new ResultRow by position, 1 through 91, so each index must
	 * match the column's place in s_SQL. For example, index 53 is DEVICEID and index 87 is
	 * REGISTRATION_TIME. An SQLException from any getter propagates out of this method.
	 */
	@Override
	protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException
	{
		ResultRow rrow = new ResultRow();
		// A null ResultSet yields null rather than an empty row; the object allocated just above
		// is then discarded.
		if (null == rs)
			return null;
		// getLong and getInt return 0 for SQL NULL. This method never calls ResultSet.wasNull, so
		// a 0 in any numeric field cannot be told apart from a stored 0.
		rrow.account_id = rs.getLong(1);
		rrow.appFlags = rs.getInt(2);
		rrow.appFlagsFailed = rs.getInt(3);
		rrow.approvalDate = rs.getLong(4);
		// getString keeps SQL NULL as null, so callers must null-check these String fields.
		rrow.approvalFlag = rs.getString(5);
		rrow.approverID = rs.getString(6);
		rrow.asLimited = rs.getString(7);
		rrow.autoAppWipe = rs.getString(8);
		rrow.banned = rs.getString(9);
		rrow.devCSCEncrypt = rs.getString(10);
		rrow.devCencryption = rs.getString(11);
		rrow.devCerrCode = rs.getString(12);
		rrow.devCinactivity = rs.getString(13);
		rrow.devCinactivityV = rs.getString(14);
		rrow.devCpwEnable = rs.getString(15);
		rrow.devCpwLen = rs.getString(16);
		rrow.devCpwLenV = rs.getString(17);
		rrow.devCpwSternV = rs.getString(18);
		rrow.devCpwStren = rs.getString(19);
		rrow.devCwipeLocal = rs.getString(20);
		rrow.devPApprovalEnable = rs.getString(21);
		rrow.devPApprovalNumber = rs.getString(22);
		rrow.devPSCEAction = rs.getString(23);
		rrow.devPSCEncrypt = rs.getString(24);
		rrow.devPapplEncryption = rs.getString(25);
		rrow.devPbanCamera = rs.getString(26);
		rrow.devPbanCameraAction = rs.getString(27);
		rrow.devPbanUnsecure = rs.getString(28);
		rrow.devPbanUnsecureAction = rs.getString(29);
		rrow.devPencryption = rs.getString(30);
		rrow.devPinactivity = rs.getString(31);
		rrow.devPmaxAtt = rs.getString(32);
		rrow.devPpwAction = rs.getString(33);
		rrow.devPpwComplex = rs.getString(34);
		rrow.devPpwComplexNum = rs.getString(35);
		rrow.devPpwConsecNum = rs.getString(36);
		rrow.devPpwEnable = rs.getString(37);
		rrow.devPpwExpiration = rs.getString(38);
		rrow.devPpwHistory = rs.getString(39);
		rrow.devPpwInaction = rs.getString(40);
		rrow.devPpwLen = rs.getString(41);
		rrow.devPpwMaxRepeatedChar = rs.getString(42);
		rrow.devPpwReqAlphanumeric = rs.getString(43);
		rrow.devPpwReqUpperLower = rs.getString(44);
		rrow.devPpwType = rs.getString(45);
		rrow.devPpwTaction = rs.getString(46);
		rrow.devPwipeEnable = rs.getString(47);
		rrow.devPwipeLocal = rs.getString(48);
		// The connection time is read as a raw long from column 49, with no Calendar conversion,
		// unlike the two Timestamp columns.
		rrow.device_conn_time = rs.getLong(49);
		rrow.device_level = rs.getString(50);
		rrow.device_provider = rs.getString(51);
		rrow.device_type = rs.getString(52);
		rrow.deviceid = rs.getString(53);
		rrow.failedReasonCode = rs.getInt(54);
		rrow.lastSyncTime = rs.getLong(55);
		rrow.notificationType = rs.getString(56);
		rrow.secPolicyLevel = rs.getString(57);
		rrow.securityPending = rs.getString(58);
		rrow.smsAddress = rs.getString(59);
		rrow.username = rs.getString(60);
		rrow.wipeConfirmed = rs.getLong(61);
		rrow.wipeRequested = rs.getLong(62);
		rrow.wipeSupported = rs.getString(63);
		rrow.devPExternalDomain = rs.getString(64);
		rrow.extEmailSupported = rs.getString(65);
		// Both status columns are ints, so a NULL in either becomes 0, as for column 1.
		rrow.policy_compliance = rs.getInt(66);
		rrow.access_status = rs.getInt(67);
		rrow.device_wipe_options = rs.getString(68);
		rrow.wipe_request_status = rs.getString(69);
		rrow.devCdeviceEncrypted = rs.getString(70);
		rrow.devCcomplexPwSupport = rs.getString(71);
		rrow.devCdeviceEncryptionSupport = rs.getString(72);
		rrow.devCBanCameraSupport = rs.getString(73);
		rrow.devPAppLevelPw = rs.getString(74);
		rrow.devPdisableLocalPwStorage = rs.getString(75);
		rrow.devPdisableCopyToClipboard = rs.getString(76);
		rrow.devPdisableExportAttachments = rs.getString(77);
		rrow.applLevelPwSupport = rs.getString(78);
		rrow.devPAppLevelPwTimeout = rs.getString(79);
		rrow.devPappLevelPwWipeEnable = rs.getString(80);
		rrow.devPappLevelPwWipeCount = rs.getString(81);
		rrow.devPAppLevelPwStrength = rs.getString(82);
		rrow.devPAppLevelPwLen = rs.getString(83);
		rrow.devPAppLevelPwExpiration = rs.getString(84);
		rrow.devPAppLevelPwHistory = rs.getString(85);
		rrow.devPAppLevelPwComplex = rs.getString(86);
		// Reads with the Calendar returned for this table, so the driver interprets the stored
		// date-time in that calendar's time zone rather than the JVM default.
		rrow.registration_time = rs.getTimestamp(87,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		rrow.orgid = rs.getLong(88);
		rrow.deletion_state = rs.getInt(89);
		rrow.email_internet = rs.getString(90);
		// Uses the same calendar lookup as column 87. The lookup is repeated on each call instead
		// of being kept in a field.
		rrow.mod_time = rs.getTimestamp(91,SqlCalendarUtils.getCalendarInstanceForTable(tableName));
		return rrow;
	}
	
	/**
	 * Runs the query with the auto-commit flag from Configuration and returns the first row, or
	 * null when no device matches. When the key pair matches several rows, only the first one in
	 * result order is returned. For example, getOneRow(42, "abc") binds 42 and "abc" and gives
	 * back the first row with those keys.
	 */
	static public ResultRow getOneRow(long ACCOUNT_ID, String DEVICEID) throws PersistenceException
	{
		SelectAllDeviceFieldsByAccountAndDevice q = new SelectAllDeviceFieldsByAccountAndDevice(ACCOUNT_ID, DEVICEID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		// nextRow creates the iterator on this first call, so it returns element 0 of getResults.
		return q.nextRow();
	}
	
	/**
	 * Does what getOneRow does, but runs the query with an EnterpriseMigrationStatementExecutor
	 * installed as the current thread's default statement executer.
	 */
	static public ResultRow getOneRowEnterpriseMigration(long ACCOUNT_ID, String DEVICEID) throws PersistenceException
	{
		// The executer is installed before the statement is built and executed, so both steps
		// happen while it is the thread default.
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllDeviceFieldsByAccountAndDevice q = new SelectAllDeviceFieldsByAccountAndDevice(ACCOUNT_ID, DEVICEID);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
			// The reset is in finally so the thread default is restored even when executeStatement
			// throws. Otherwise later queries on the same thread would keep using the migration
			// executer.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// nextRow runs after the reset, outside the window in which the migration executer is the
		// thread default.
		return q.nextRow();
	}
	
	/**
	 * Runs the same query as getArrayList and copies the list into an array of exactly its size.
	 * An empty list gives a zero-length array.
	 */
	static public ResultRow[] getArray(long ACCOUNT_ID, String DEVICEID) throws PersistenceException
	{
		List<ResultRow> v = getArrayList(ACCOUNT_ID, DEVICEID);
		return v.toArray(new ResultRow[v.size()]);
	}
	
	/**
	 * Returns every matching row from getResults. The SQL has no ORDER BY, so the row order is
	 * whatever the database returns.
	 */
	static public List<ResultRow> getArrayList(long ACCOUNT_ID, String DEVICEID) throws PersistenceException
	{
		SelectAllDeviceFieldsByAccountAndDevice q = new SelectAllDeviceFieldsByAccountAndDevice(ACCOUNT_ID, DEVICEID);
		q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		return q.getResults();
	}
	
	/**
	 * Serves callers that build an instance with the constructor. It runs the query with the
	 * configured auto-commit flag, after which nextRow or getResults reads the rows.
	 */
	public void execute() throws PersistenceException
	{
		executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
	}
	
	/**
	 * This is the list-returning counterpart of getOneRowEnterpriseMigration, with the same
	 * install-then-reset of the thread's default executer around execution.
	 */
	static public List<ResultRow> getArrayListEnterpriseMigration(long ACCOUNT_ID, String DEVICEID) throws PersistenceException
	{
		StatementExecuter.setThreadDefaultStatementExecuter(new EnterpriseMigrationStatementExecutor());
		SelectAllDeviceFieldsByAccountAndDevice q = new SelectAllDeviceFieldsByAccountAndDevice(ACCOUNT_ID, DEVICEID);
		try
		{
			q.executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
		}
		finally
		{
			// As in getOneRowEnterpriseMigration, an exception must not leave the migration
			// executer as this thread's default.
			StatementExecuter.resetThreadDefaultStatementExecuter();
		}
		// getResults is read after the reset, outside the migration executer's window.
		return q.getResults();
	}
	
	/**
	 * Serves as the cursor for nextRow; it is created on the first call and kept for the life of
	 * the instance. Despite the s_ prefix it is an instance field, so each query object keeps its
	 * own position.
	 */
	private Iterator<ResultRow> s_it = null;
	
	/**
	 * Stores the keys captured at construction and bound by setParameters. They are final, so a
	 * given instance always queries the same account and device.
	 */
	private final long m_account_id;
	private final String m_deviceid;
	
	/**
	 * The constructor only stores the keys; no database work happens until execute or
	 * executeStatement runs.
	 */
	public SelectAllDeviceFieldsByAccountAndDevice(long ACCOUNT_ID, String DEVICEID)
	{
		super();
		
		m_account_id = ACCOUNT_ID;
		m_deviceid = DEVICEID;
	}
	
	/**
	 * Binds the keys in placeholder order: index 1 is ACCOUNT_ID and index 2 is DEVICEID. Swapping
	 * the two calls would bind the long to DEVICEID and the string to ACCOUNT_ID.
	 */
	@Override
	protected void setParameters(PreparedStatement statement) throws SQLException
	{
		statement.setLong(1, m_account_id);
		statement.setString(2, m_deviceid);
	}
	
	/**
	 * Returns rows one at a time in getResults order, then null once they run out. A row this
	 * instance has already returned is not returned again.
	 */
	public ResultRow nextRow()
	{
		// The iterator is created only once, so each later call continues from where the previous
		// call stopped.
		if (s_it == null)
			s_it = getResults().iterator();
		if (!s_it.hasNext())
			return null;
		return (ResultRow)s_it.next();
	}
}
