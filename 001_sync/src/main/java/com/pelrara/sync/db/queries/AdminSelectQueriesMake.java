/*
 * Holds a table of named SQL SELECT and COUNT statements over device, user, settings, approved-app
 * and client-version tables, and a main entry point that hands this table to the inherited
 * buildFiles routine. The data flows one way: each row of s_query is a fixed five-string record,
 * and main passes the whole array, the target package name and three boolean flags to buildFiles.
 * No state changes at run time; the array is built once in the static initializer and only read
 * afterwards. SQL text holds @tab, @sql and @notsql markers in place of plain table names and
 * dialect clauses, so it must be expanded before it can run against a database.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Row layout is positional: index 0 is the query name, 1 a label or prose text, 2 the SQL, 3 a
 * comma-separated list of typed parameters, and 4 a comma-separated list of typed result columns.
 * The parameter list must follow the order of the '?' markers. For example, SelectDeviceCount has
 * three markers, for USERNAME, DELETION_STATE and ORGID, which pair with "String username, int
 * deletion_state, long orgID" in that order. Where the SQL has no '?', as in
 * SelectAllDevicesRegTimeNull, index 3 is the empty string. The result list must likewise match
 * the SELECT list one for one, so adding a column means editing both strings together.
 */
public class AdminSelectQueriesMake extends QueriesMake {
	// Each entry: query name, description, SQL statement, parameters, result columns.
	protected static String[][] s_query =
{
        {
            "SelectAllDevicesRecord",
            "SQL_GET_ALL_DEVICES",
            "Select ACCOUNT_ID, DEVICEID,NOTIFICATIONTYPE,DEVICE_PROVIDER,LASTSYNCTIME,DEVICE_TYPE,DEVICE_LEVEL,USERNAME,REGISTRATION_TIME,MOD_TIME,DELETION_STATE from @tab(DEVICE)",
            "",
            "long account_id, String deviceId, String notificationType, String device_provider, long lastSyncTime, String device_type, String device_level, String username, Timestamp registration_time, Timestamp mod_time, int deletion_state"

        },

        {
            "SelectDeviceSecurityDetailRecord",
            "SQL_GET_DEVICE_SECURITY_DETAIL",
            "Select ACCOUNT_ID, APPFLAGS, APPFLAGSFAILED, APPROVALDATE, APPROVALFLAG, APPROVERID, ASLIMITED, AUTOAPPWIPE, BANNED, DEVCSCENCRYPT, DEVCENCRYPTION, DEVCERRCODE, DEVCINACTIVITY,"
            + "DEVCINACTIVITYV, DEVCPWENABLE, DEVCPWLEN, DEVCPWLENV, DEVCPWSTERNV, DEVCPWSTREN, DEVCWIPELOCAL, DEVPAPPROVALENABLE, DEVPAPPROVALNUMBER, DEVPSCEACTION, DEVPSCENCRYPT,"
            + "DEVPAPPLENCRYPTION, DEVPBANCAMERA, DEVPBANCAMERAACTION, DEVPBANUNSECURE, DEVPBANUNSECUREACTION, DEVPENCRYPTION, DEVPINACTIVITY, DEVPMAXATT, DEVPPWACTION, DEVPPWCOMPLEX, DEVPPWCOMPLEXNUM,"
            + "DEVPPWCONSECNUM, DEVPPWENABLE, DEVPPWEXPIRATION, DEVPPWHISTORY, DEVPPWINACTION, DEVPPWLEN, DEVPPWMAXREPEATEDCHAR, DEVPPWREQALPHANUMERIC, DEVPPWREQUPPERLOWER, DEVPPWTYPE, DEVPPWTACTION,"
            + "DEVPWIPEENABLE, DEVPWIPELOCAL, DEVICE_CONN_TIME, DEVICE_LEVEL, DEVICE_PROVIDER, DEVICE_TYPE, DEVICEID, FAILEDREASONCODE, LASTSYNCTIME, NOTIFICATIONTYPE, SECPOLICYLEVEL,"
            + "SECURITYPENDING, SMSADDRESS, USERNAME, WIPECONFIRMED, WIPEREQUESTED, WIPESUPPORTED, DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,"
            + "POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,"
            + "DEVCDEVICEENCRYPTED, DEVCCOMPLEXPWSUPPORT, DEVCDEVICEENCRYPTIONSUPPORT, DEVCBANCAMERASUPPORT,"
            + "DEVPAPPLEVELPW, DEVPDISABLELOCALPWSTORAGE, DEVPDISABLECOPYTOCLIPBOARD, DEVPDISABLEEXPORTATTACHMENTS,"
            + "APPLLEVELPWSUPPORT, DEVPAPPLEVELPWTIMEOUT, DEVPAPPLEVELPWWIPEENABLE, DEVPAPPLEVELPWWIPECOUNT,"
            + "DEVPAPPLEVELPWSTRENGTH, DEVPAPPLEVELPWLEN, DEVPAPPLEVELPWEXPIRATION, DEVPAPPLEVELPWHISTORY, DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET,DELETION_STATE from @tab(DEVICE) where DEVICEID = ? and USERNAME like ?",
            "String deviceid, String username",
            "long account_id,  int appFlags, int appFlagsFailed, long approvalDate, String approvalFlag, String approverID,"
            + "String asLimited, String autoAppWipe,  String banned,  String devCSCEncrypt,"
            + "String devCencryption,  String devCerrCode,  String devCinactivity, String devCinactivityV,  String devCpwEnable,  String devCpwLen,  String devCpwLenV,"
            + "String devCpwSternV,  String devCpwStren,  String devCwipeLocal, String devPApprovalEnable,  String devPApprovalNumber,  String devPSCEAction,"
            + "String devPSCEncrypt,  String devPapplEncryption,  String devPbanCamera,  String devPbanCameraAction, String devPbanUnsecure,  String devPbanUnsecureAction,  String devPencryption,"
            + "String devPinactivity, String devPmaxAtt,  String devPpwAction,  String devPpwComplex,  String devPpwComplexNum,"
            + "String devPpwConsecNum,  String devPpwEnable,  String devPpwExpiration,  String devPpwHistory, String devPpwInaction,  String devPpwLen,  String devPpwMaxRepeatedChar,  String devPpwReqAlphanumeric,"
            + "String devPpwReqUpperLower,  String devPpwType,  String devPpwTaction, String devPwipeEnable,  String devPwipeLocal,"
            + "long device_conn_time,  String device_level,  String device_provider, String device_type,"
            + "String deviceid,int failedReasonCode,long lastSyncTime,String notificationType,String secPolicyLevel, String securityPending,String smsAddress,String username,"
            + "long wipeConfirmed,long wipeRequested,String wipeSupported, String devPExternalDomain,String extEmailSupported, "
            + "int policy_compliance, int access_status, String device_wipe_options, String wipe_request_status,"
            + "String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport,"
            + "String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments,"
            + "String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount,"
            + "String devPAppLevelPwStrength, String devPAppLevelPwLen, String devPAppLevelPwExpiration, String devPAppLevelPwHistory, String devPAppLevelPwComplex,Timestamp registration_time, Timestamp mod_time, String email,int deletion_state"
        },

        {
    		"SelectAllDeviceFieldsByAccountAndDevice",
            "SQL_GET_DEVICE_ALL_FIELDS",
            "Select ACCOUNT_ID,APPFLAGS,APPFLAGSFAILED,APPROVALDATE,APPROVALFLAG,APPROVERID,ASLIMITED,AUTOAPPWIPE,BANNED,DEVCSCENCRYPT,DEVCENCRYPTION,DEVCERRCODE,DEVCINACTIVITY,DEVCINACTIVITYV,DEVCPWENABLE,DEVCPWLEN,DEVCPWLENV,DEVCPWSTERNV,DEVCPWSTREN,DEVCWIPELOCAL,DEVPAPPROVALENABLE,DEVPAPPROVALNUMBER,DEVPSCEACTION,DEVPSCENCRYPT,DEVPAPPLENCRYPTION,DEVPBANCAMERA,DEVPBANCAMERAACTION,DEVPBANUNSECURE,DEVPBANUNSECUREACTION,DEVPENCRYPTION,DEVPINACTIVITY,DEVPMAXATT,DEVPPWACTION,DEVPPWCOMPLEX,DEVPPWCOMPLEXNUM,DEVPPWCONSECNUM,DEVPPWENABLE,DEVPPWEXPIRATION,DEVPPWHISTORY,DEVPPWINACTION,DEVPPWLEN,DEVPPWMAXREPEATEDCHAR,DEVPPWREQALPHANUMERIC,DEVPPWREQUPPERLOWER,DEVPPWTYPE,DEVPPWTACTION,DEVPWIPEENABLE,DEVPWIPELOCAL,DEVICE_CONN_TIME,DEVICE_LEVEL,DEVICE_PROVIDER,DEVICE_TYPE,DEVICEID,FAILEDREASONCODE,LASTSYNCTIME,NOTIFICATIONTYPE,SECPOLICYLEVEL,SECURITYPENDING,SMSADDRESS,USERNAME,WIPECONFIRMED,WIPEREQUESTED,WIPESUPPORTED,DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,DEVCDEVICEENCRYPTED,DEVCCOMPLEXPWSUPPORT,DEVCDEVICEENCRYPTIONSUPPORT,DEVCBANCAMERASUPPORT,DEVPAPPLEVELPW,DEVPDISABLELOCALPWSTORAGE,DEVPDISABLECOPYTOCLIPBOARD,DEVPDISABLEEXPORTATTACHMENTS,APPLLEVELPWSUPPORT,DEVPAPPLEVELPWTIMEOUT,DEVPAPPLEVELPWWIPEENABLE,DEVPAPPLEVELPWWIPECOUNT,DEVPAPPLEVELPWSTRENGTH,DEVPAPPLEVELPWLEN,DEVPAPPLEVELPWEXPIRATION,DEVPAPPLEVELPWHISTORY,DEVPAPPLEVELPWCOMPLEX,REGISTRATION_TIME,ORGID,DELETION_STATE,EMAIL_INTERNET,MOD_TIME from @tab(DEVICE) where ACCOUNT_ID = ? and DEVICEID = ?",
            "long account_id, String deviceid",
            "long account_id,"
            + "int appFlags,"
            + "int appFlagsFailed,"
            + "long approvalDate,"
            + "String approvalFlag,"
            + "String approverID,"
            + "String asLimited,"
            + "String autoAppWipe,"
            + "String banned,"
            + "String devCSCEncrypt,"
            + "String devCencryption,"
            + "String devCerrCode,"
            + "String devCinactivity,"
            + "String devCinactivityV,"
            + "String devCpwEnable,"
            + "String devCpwLen,"
            + "String devCpwLenV,"
            + "String devCpwSternV,"
            + "String devCpwStren,"
            + "String devCwipeLocal,"
            + "String devPApprovalEnable,"
            + "String devPApprovalNumber,"
            + "String devPSCEAction,"
            + "String devPSCEncrypt,"
            + "String devPapplEncryption,"
            + "String devPbanCamera,"
            + "String devPbanCameraAction,"
            + "String devPbanUnsecure,"
            + "String devPbanUnsecureAction,"
            + "String devPencryption,"
            + "String devPinactivity,"
            + "String devPmaxAtt,"
            + "String devPpwAction,"
            + "String devPpwComplex,"
            + "String devPpwComplexNum,"
            + "String devPpwConsecNum,"
            + "String devPpwEnable,"
            + "String devPpwExpiration,"
            + "String devPpwHistory,"
            + "String devPpwInaction,"
            + "String devPpwLen,"
            + "String devPpwMaxRepeatedChar,"
            + "String devPpwReqAlphanumeric,"
            + "String devPpwReqUpperLower,"
            + "String devPpwType,"
            + "String devPpwTaction,"
            + "String devPwipeEnable,"
            + "String devPwipeLocal,"
            + "long device_conn_time,"
            + "String device_level,"
            + "String device_provider,"
            + "String device_type,"
            + "String deviceid,"
            + "int failedReasonCode,"
            + "long lastSyncTime,"
            + "String notificationType,"
            + "String secPolicyLevel,"
            + "String securityPending,"
            + "String smsAddress,"
            + "String username,"
            + "long wipeConfirmed,"
            + "long wipeRequested,"
            + "String wipeSupported,"
            + "String devPExternalDomain,"
            + "String extEmailSupported,"
            + "int policy_compliance,"
            + "int access_status,"
            + "String device_wipe_options,"
            + "String wipe_request_status,"
            + "String devCdeviceEncrypted,"
            + "String devCcomplexPwSupport,"
            + "String devCdeviceEncryptionSupport,"
            + "String devCBanCameraSupport,"
            + "String devPAppLevelPw,"
            + "String devPdisableLocalPwStorage,"
            + "String devPdisableCopyToClipboard,"
            + "String devPdisableExportAttachments,"
            + "String applLevelPwSupport,"
            + "String devPAppLevelPwTimeout,"
            + "String devPappLevelPwWipeEnable,"
            + "String devPappLevelPwWipeCount,"
            + "String devPAppLevelPwStrength,"
            + "String devPAppLevelPwLen,"
            + "String devPAppLevelPwExpiration,"
            + "String devPAppLevelPwHistory,"
            + "String devPAppLevelPwComplex,"
            + "Timestamp registration_time,"
            + "long orgid,"
            + "int deletion_state,"
            + "String email_internet,"
            + "Timestamp mod_time"
        },		

        {
            "SelectDeviceSecurityDetailRecordAll",
            "SQL_USER_DEVICE_SECURITY_DETAIL_ALL",
            "Select ACCOUNT_ID, APPFLAGS, APPFLAGSFAILED, APPROVALDATE, APPROVALFLAG, APPROVERID, ASLIMITED, AUTOAPPWIPE, BANNED, DEVCSCENCRYPT, DEVCENCRYPTION, DEVCERRCODE, DEVCINACTIVITY,"
            + "DEVCINACTIVITYV, DEVCPWENABLE, DEVCPWLEN, DEVCPWLENV, DEVCPWSTERNV, DEVCPWSTREN, DEVCWIPELOCAL, DEVPAPPROVALENABLE, DEVPAPPROVALNUMBER, DEVPSCEACTION, DEVPSCENCRYPT,"
            + "DEVPAPPLENCRYPTION, DEVPBANCAMERA, DEVPBANCAMERAACTION, DEVPBANUNSECURE, DEVPBANUNSECUREACTION, DEVPENCRYPTION, DEVPINACTIVITY, DEVPMAXATT, DEVPPWACTION, DEVPPWCOMPLEX, DEVPPWCOMPLEXNUM,"
            + "DEVPPWCONSECNUM, DEVPPWENABLE, DEVPPWEXPIRATION, DEVPPWHISTORY, DEVPPWINACTION, DEVPPWLEN, DEVPPWMAXREPEATEDCHAR, DEVPPWREQALPHANUMERIC, DEVPPWREQUPPERLOWER, DEVPPWTYPE, DEVPPWTACTION,"
            + "DEVPWIPEENABLE, DEVPWIPELOCAL, DEVICE_CONN_TIME, DEVICE_LEVEL, DEVICE_PROVIDER, DEVICE_TYPE, DEVICEID, FAILEDREASONCODE, LASTSYNCTIME, NOTIFICATIONTYPE, SECPOLICYLEVEL,"
            + "SECURITYPENDING, SMSADDRESS, USERNAME, WIPECONFIRMED, WIPEREQUESTED, WIPESUPPORTED, DEVPEXTERNALDOMAIN,EXTEMAILSUPPORTED,"
            + "POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS,"
            + "DEVCDEVICEENCRYPTED, DEVCCOMPLEXPWSUPPORT, DEVCDEVICEENCRYPTIONSUPPORT, DEVCBANCAMERASUPPORT,"
            + "DEVPAPPLEVELPW, DEVPDISABLELOCALPWSTORAGE, DEVPDISABLECOPYTOCLIPBOARD, DEVPDISABLEEXPORTATTACHMENTS,"
            + "APPLLEVELPWSUPPORT, DEVPAPPLEVELPWTIMEOUT, DEVPAPPLEVELPWWIPEENABLE, DEVPAPPLEVELPWWIPECOUNT,"
            + "DEVPAPPLEVELPWSTRENGTH, DEVPAPPLEVELPWLEN, DEVPAPPLEVELPWEXPIRATION, DEVPAPPLEVELPWHISTORY, DEVPAPPLEVELPWCOMPLEX, REGISTRATION_TIME,MOD_TIME,EMAIL_INTERNET,DELETION_STATE from @tab(DEVICE) where USERNAME like ?",
            "String username",
            "long account_id,  int appFlags, int appFlagsFailed, long approvalDate, String approvalFlag, String approverID,"
            + "String asLimited, String autoAppWipe,  String banned,  String devCSCEncrypt,"
            + "String devCencryption,  String devCerrCode,  String devCinactivity, String devCinactivityV,  String devCpwEnable,  String devCpwLen,  String devCpwLenV,"
            + "String devCpwSternV,  String devCpwStren,  String devCwipeLocal, String devPApprovalEnable,  String devPApprovalNumber,  String devPSCEAction,"
            + "String devPSCEncrypt,  String devPapplEncryption,  String devPbanCamera,  String devPbanCameraAction, String devPbanUnsecure,  String devPbanUnsecureAction,  String devPencryption,"
            + "String devPinactivity, String devPmaxAtt,  String devPpwAction,  String devPpwComplex,  String devPpwComplexNum,"
            + "String devPpwConsecNum,  String devPpwEnable,  String devPpwExpiration,  String devPpwHistory, String devPpwInaction,  String devPpwLen,  String devPpwMaxRepeatedChar,  String devPpwReqAlphanumeric,"
            + "String devPpwReqUpperLower,  String devPpwType,  String devPpwTaction, String devPwipeEnable,  String devPwipeLocal,"
            + "long device_conn_time,  String device_level,  String device_provider, String device_type,"
            + "String deviceid,int failedReasonCode,long lastSyncTime,String notificationType,String secPolicyLevel, String securityPending,String smsAddress,String username,"
            + "long wipeConfirmed,long wipeRequested,String wipeSupported, String devPExternalDomain,String extEmailSupported, "
            + "int policy_compliance, int access_status, String device_wipe_options, String wipe_request_status,"
            + "String devCdeviceEncrypted, String devCcomplexPwSupport, String devCdeviceEncryptionSupport, String devCBanCameraSupport,"
            + "String devPAppLevelPw, String devPdisableLocalPwStorage, String devPdisableCopyToClipboard, String devPdisableExportAttachments,"
            + "String applLevelPwSupport, String devPAppLevelPwTimeout, String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount,"
            + "String devPAppLevelPwStrength, String devPAppLevelPwLen, String devPAppLevelPwExpiration, String devPAppLevelPwHistory, String devPAppLevelPwComplex,Timestamp registration_time,Timestamp mod_time, String email,int deletion_state"
        },

        {
            "SelectAllDevicesRegTimeNull",
            "selects all device records which have null registration time",
            "SELECT USERNAME, DEVICEID from @tab(DEVICE) where REGISTRATION_TIME is NULL",
            "",
            "String username,String deviceid"

        },
        {
            "SelectAllDevicesWithNoEmail",
            "selects all device records which have null or empty email address",
            "SELECT DISTINCT USERNAME from @tab(DEVICE) where EMAIL_INTERNET is NULL OR EMAIL_INTERNET = ''",
            "",
            "String username"
        },
        {
            "SelectDeletionState",
            "Gets the current deletion state for the device",
            "SELECT DELETION_STATE, DEVICEID from @tab(DEVICE) where DEVICEID LIKE ? and USERNAME = ?",
            "String deviceid, String username",
            "int deletion_state, String device_id"
        },
        {
            "SelectDevicesOlder",
            "Gets devices which have been deleted and older than cleanup days. ",
            "SELECT USERNAME, DEVICEID from @tab(DEVICE) where MOD_TIME < ? AND DELETION_STATE = 1",
            "Timestamp mod_time",
            "String username, String deviceid"
        },
        {
            "SelectOrphanedDevices",
            "This class retrieves a list of devices from the device table that are not present in the account table",
            "select DISTINCT ACCOUNT_ID, DEVICEID from @tab(DEVICE) where ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))",
            "",
            "long ACCOUNTID, String deviceid"
        },
        {
            "SelectDefaultSettings",
            "selects all the default settings",
            "SELECT devPandroidbanUnsecure,  devPandroidbanUnsecureAction   ,devPandroidinactivity  ,  devPandroidpwAction   ,  devPandroidpwEnable   ,"
            + "devPandroidpwLength  ,  devPandroidpwReqAlphanumeric   ,  devPandroidwipeEnable   ,"
            + "devPandroidwipeLocal  ,  devPandroidwipeLocalInpt   ,  devPapplbanCamera   ,"
            + "devPapplbanCameraAction  ,  devPapplbanUnsecure   ,  devPapplbanUnsecureAction   ,"
            + "devPapplEncryption  ,  devPapplinactivity   ,  devPapplpwAction   ,"
            + "devPapplpwComplex  ,  devPapplpwComplexNum   ,  devPapplpwEnable   ,"
            + "devPapplpwExpiration  ,  devPapplpwHistory   ,  devPapplpwLength   ,"
            + "devPapplpwReqAlphanumeric  ,  devPappls   ,  devPapplwipeEnable   ,"
            + "devPapplwipeLocal  ,  devPapplwipeLocalInpt   ,  devPattach   ,  devPattachS   ,"
            + "devPattachSInpt  ,  devPbanUnsecure   ,  devPbanUnsecureAction   ,  devPbTrunc   ,"
            + "devPbTruncEnable  ,  devPbTruncInpt   ,  devPcalF   ,  devPcalFEnable   ,"
            + "devPcalFInpt  ,  devPEmailF   ,  devPcalP   ,  devPcalPEnable   ,"
            + "devPcalPInpt  ,  devPEmailFEnable   ,  devPEmailFInpt   ,  devPimportance   ,"
            + "devPinactivity  ,  devPJournF   ,  devPJournFEnable   ,  devPJournFInpt   ,"
            + "devPlogL  ,  devPlogS   ,  devPmaxAtt   ,  devPpwAction   ,  devPpwEnable   ,"
            + "devPpwInAction  ,  devPpwSAction   ,  devPpwStren   ,  devPpwTaction   ,"
            + "devPpwType  ,  devPs60banUnsecure   ,  devPs60banUnsecureAction   ,"
            + "devPs60inactivity  ,  devPs60pwAction   ,  devPs60pwConsecNum   ,  devPs60pwEnable   ,"
            + "devPs60pwExpiration  ,  devPs60pwHistory   ,  devPs60pwLength   ,  "
            + "devPs60pwMaxRepeatedChar   ,"
            + "devPs60pwReqAlphanumeric  ,  devPs60pwReqUpperLower   ,  devPs60SCEAction   ,"
            + "devPs60SCEncrypt  ,  devPs60wipeEnable   ,  devPs60wipeLocal   ,"
            + "devPs60wipeLocalInpt  ,  devPSCEAction   ,  devPSCEncrypt   ,  devPToDoF   ,"
            + "devPwipeEnable  ,  devPwipeLocal   ,  devPwipeLocalInpt   , devPApprovalNumber, devPApprovalEnable, devPandroidextDomainvalidation  , devpandroidextdomain  , devpandroidextdomainmessage  , devPs60Encryption  ,"
             + "devPPeakOperationType  , devPOffPeakOperationType  , devPPeakDays  , devPPeakEndTime  , devPPeakStartTime  ,"
            + "devPAllowRoaming  , devPDisableSyncWhenLowBattery  , nokiaSecurity, FullName   ,PlcyDescr,  applsHA ,"                    
            + " PeakOperationTypeHA , OffPeakOperationTypeHA , PeakDaysHA , PeakStartTimeHA , PeakEndTimeHA ,"                    
            + " DisableSyncWhenLowBatteryHA ,AllowRoamingHA , bTruncEnableHA , attachHA , attachSHA , EmailFEnableHA , importanceHA ,"
             + " calPEnableHA , calFEnableHA,JournFEnableHA , ToDoFHA , logLHA , logSHA ,"
             + " devPEmailFLimit , devPcalPLimit , devPcalFLimit, devPJournalLimit,"
+"devPandroidAppPw , devPandroidAppPwTO , devPandroidappPwWipeCount , devPandroidpwMinLetters,"
           + "devPandroidpwMinLCase , devPandroidpwNonLetters , devPandroidpwMinNumeric , devPandroidpwMinSymbols,"
+"devPandroidpwMinUCase , devPandroidencryption , devPandroidEncryptAction , devPandroidpwType,"
+"devPandroidpwHistory , devPandroidpwExpiration , devPandroidbanCamera,"
+"devPandroidLocalPwStorage , devPandroidClipboard , devPandroidExportAttachments , devPandroidappWipeEnable,"
+"devPwpinactivity ,"
+"devPwppwAction ,"
+"devPwppwComplex , devPwppwComplexNum ,"
+"devPwppwEnable ,"
+"devPwppwExpiration ,"
+"devPwppwHistory ,"
+"devPwppwLength , devPwppwReqAlphanumeric , devPwpwipeEnable ,"
+"devPwpwipeLocal, devPNoAttachments "             
            + "FROM @tab(DEFAULTSETTINGS)",
            "",
            "String devPandroidbanUnsecure ,  String devPandroidbanUnsecureAction , int devPandroidinactivity ,  String devPandroidpwAction ,  "
            + "String devPandroidpwEnable , int devPandroidpwLength,  String devPandroidpwReqAlphanumeric ,  String devPandroidwipeEnable , "
            + "int devPandroidwipeLocal,  String devPandroidwipeLocalInpt,  String devPapplbanCamera , String devPapplbanCameraAction  ,  "
            + "String devPapplbanUnsecure   ,  String devPapplbanUnsecureAction   , String devPapplEncryption  ,  int devPapplinactivity   , "
            + " String devPapplpwAction   , String devPapplpwComplex  ,  int devPapplpwComplexNum   , String  devPapplpwEnable   ,"
            + "int devPapplpwExpiration  ,  int devPapplpwHistory   ,  int devPapplpwLength   , String devPapplpwReqAlphanumeric  , "
            + " String devPappls   ,  String devPapplwipeEnable   ,int devPapplwipeLocal  ,  String devPapplwipeLocalInpt   , String  devPattach   ,  "
            + "int devPattachS   ,String devPattachSInpt  ,  String devPbanUnsecure   ,  String devPbanUnsecureAction   ,  "
            + "int devPbTrunc   ,String devPbTruncEnable  ,  String devPbTruncInpt   ,  int devPcalF   ,  "
            + "String devPcalFEnable   ,String devPcalFInpt  ,  int devPEmailF   ,  int devPcalP   ,  "
            + "String devPcalPEnable   ,String devPcalPInpt  ,  String devPEmailFEnable   ,  String devPEmailFInpt   , "
            + " String devPimportance   ,int devPinactivity  ,  int devPJournF   ,  String devPJournFEnable   ,  String devPJournFInpt   ,"
            + "String devPlogL  ,  int devPlogS   ,  int devPmaxAtt   ,  String devPpwAction   ,  String devPpwEnable   ,"
            + "String devPpwInAction  ,  String devPpwSAction   ,  String devPpwStren   ,  String devPpwTaction   ,"
            + "String devPpwType  , "
            + "String  devPs60banUnsecure   ,  String devPs60banUnsecureAction   ,"
            + "int devPs60inactivity  ,  String devPs60pwAction   ,  String devPs60pwConsecNum   ,  String devPs60pwEnable   ,"
            + "int devPs60pwExpiration  ,  int devPs60pwHistory   ,  int devPs60pwLength   ,  "
            + "int devPs60pwMaxRepeatedChar   ,"
            + "String devPs60pwReqAlphanumeric  ,  String devPs60pwReqUpperLower   ,  String devPs60SCEAction   ,"
            + "String devPs60SCEncrypt  ,  String devPs60wipeEnable   ,  int devPs60wipeLocal   ,"
            + "String devPs60wipeLocalInpt  ,  String devPSCEAction   ,  String devPSCEncrypt   ,  String devPToDoF   ,"
            + "String devPwipeEnable  ,  int devPwipeLocal   ,  String devPwipeLocalInpt   , int devPApprovalNumber, String devPApprovalEnable, String devPandroidextDomainvalidation, String devpandroidextdomain, String devpandroidextdomainmessage, String devPs60Encryption,"
            + "int devPPeakOperationType, int devPOffPeakOperationType, int devPPeakDays, int devPPeakEndTime, int devPPeakStartTime, "
            + "int devPAllowRoaming, int devPDisableSyncWhenLowBattery, String nokiaSecurity,String FullName"
            + "  ,String PlcyDescr, String applsHA, String PeakOperationTypeHA, String OffPeakOperationTypeHA, String PeakDaysHA, String PeakStartTimeHA,"   
            + "String PeakEndTimeHA, String DisableSyncWhenLowBatteryHA, String AllowRoamingHA, String bTruncEnableHA, String attachHA,"   
            + "String attachSHA, String EmailFEnableHA, String importanceHA, String calPEnableHA, String calFEnableHA,"   
            + "String JournFEnableHA, String ToDoFHA, String logLHA, String logSHA, String devPEmailFLimit, String devPcalPLimit,"   
            + "String devPcalFLimit, String devPJournalLimit," 
+"String devPandroidAppPw, int devPandroidAppPwTO,"
            + "int devPandroidappPwWipeCount,int devPandroidpwMinLetters,int devPandroidpwMinLCase,"
            + "int devPandroidpwNonLetters,int devPandroidpwMinNumeric,int devPandroidpwMinSymbols,int devPandroidpwMinUCase,"
            + "String devPandroidencryption,String devPandroidEncryptAction,String devPandroidpwType,int devPandroidpwHistory,"
            + "int devPandroidpwExpiration,String devPandroidbanCamera,String devPandroidLocalPwStorage,String devPandroidClipboard,"
            + "String devPandroidExportAttachments,String devPandroidappWipeEnable,int devPwpinactivity  ,String devPwppwAction ,"
            +"String devPwppwComplex ,int devPwppwComplexNum ,String  devPwppwEnable ,int devPwppwExpiration ,int devPwppwHistory ,"
            +          "int devPwppwLength , String devPwppwReqAlphanumeric ,String devPwpwipeEnable ,int devPwpwipeLocal ,int devPNoAttachments "
        },
        {
            "SelectIncludeNames",
            "Select all the include names list for default settings",
            "SELECT name FROM @tab(INCLUDENAMES)",
            "",
            "String include_name"
        },
        {
            "SelectExcludeNames",
            "Select all the exclude names list for default settings",
            "SELECT name FROM @tab(EXCLUDENAMES)",
            "",
            "String exclude_name"
        },
        {
            "SelectApprovalNotifyNames",
            "Select all the approval notify names list for default settings",
            "SELECT devpnotifyaddress FROM @tab(APPROVALNOTIFYNAMES)",
            "",
            "String approval_notify_name"
        },
        {
            "SelectExcludeAndroidDomainNames",
            "Select all the android domain names list for default settings",
            "SELECT devpandroidextdomainexclude FROM @tab(EXCLUDEDOMAINNAMES)",
            "",
            "String domain_name"
        },
        {
            "SelectDefaultSettingsObj",
            "Select all default settings.",
            "SELECT settings_id,settings_id2,orgid,settings FROM @tab(ADMINSETTINGS)",
            "",
            "long settings_id, long settings_id2, String orgid, byte[] settings"
        },
        {
            "SelectSystemDefaultSettingsObj",
            "Select organization default settings for Traveler.",
            "SELECT settings FROM @tab(ADMINSETTINGS) WHERE orgid = ?",
            "String orgid",
            "byte[] settings"
        },
        {
            "CountAllAdminsettings",
            "Counts all of the records in the adminsettings table",
            "select count(*) from @tab(ADMINSETTINGS)",
            "",
            "int count"

        },
        {
            "SelectDevicesWithAccountIDZero",
            "Select all device records with with account_id equals Zero", 
            "SELECT deviceid,username,wiperequested,DELETION_STATE FROM @tab(DEVICE) WHERE account_id = 0",
            "",
            "String device_id, String user_name,String wipe_requested,int deletion_state"

        },

        {
            "SelectDeviceWithAccountIdZeroandUserId",
            "Find a device with accountid = 0 and with a specific username ",
            "SELECT deviceid FROM @tab(DEVICE) WHERE account_id = 0 and username = ? ",
            "String user_name",
            "String device_id"
        },
        {
            "SelectDeviceWithUserNameandDeviceId",
            "Find the device record from device with an username and deviceid ",
            "SELECT device_provider,device_type,devPpwAction,wipeRequested,account_id,DELETION_STATE,registration_time,email_internet FROM @tab(DEVICE) WHERE username = ? and deviceid = ?",
            "String user_name,String deviceid",
            "String device_provider, String device_type,String devPpwAction,long wipeRequested,long account_id,int deletion_state,Timestamp registration_time,String email"
        },
        { 
            "SelectDeviceWithUserName",
            "Find the device record from device with an username  ",
            "SELECT account_id ,deviceid,wipeRequested,DELETION_STATE FROM @tab(DEVICE) WHERE username = ? and deviceid LIKE ?",
            "String user_name, String deviceid",
            "long account_id, String device_id,long wipeRequested,int deletion_state"
        },
        {
            "SelectTestDeviceWithUserName",
            "Find the device record from device with an username  ",
            "SELECT account_id ,deviceid,wipeRequested,device_conn_time,notificationType,lastSyncTime,device_type,device_provider,device_level,secPolicyLevel,autoAppWipe,banned,smsAddress,approverID,approvalFlag, approvalDate,appFlagsFailed,wipeConfirmed,registration_time,mod_time,deletion_state,email_internet FROM @tab(DEVICE) WHERE username = ? and deviceid = ?",
            "String user_name, String deviceid",
            "long account_id, String device_id,long wipeRequested,long device_conn_time,String notificationType,long lastSyncTime,String device_type,String device_provider,String device_level,String secPolicyLevel,String autoAppWipe,String banned,String smsAddress,String approverID,String approvalFlag,long approvaldate,String appFlagsFailed,long wipeConfirmed,Timestamp registration_time,Timestamp mod_time ,int deletion_state,String email"
        },
        {
            "SelectAllUsers",
            "Select all users from the admin user table", 
            "SELECT username, account_id, orgid, fullname, ustate, fmailserver, fmailfile FROM @tab(USERS)",
            "",
            "String user_name, long account_id, long orgid,  String full_name, int ustate, String fmail_server, String fmail_file"
        },
        { 
            "SelectUserWithUserName",
            "Find an user with a particular user name /username", 
            "SELECT ACCOUNT_ID,fullname,ustate,fmailserver,fmailfile FROM @tab(USERS) WHERE username = ?",
            "String inputUserName",
            "long account_id,String full_name,int ustate,String fmail_server,String fmail_file"
        },
        { 
            "SelectUserWithUserNameLike",
            "Find an user like a particular user name /username", 
            "SELECT username, ACCOUNT_ID,fullname,ustate,fmailserver,fmailfile FROM @tab(USERS) WHERE username LIKE ?", 
            "String inputUserName",
            "String user_name,long account_id,String full_name,int ustate,String fmail_server,String fmail_file"
        },
        { 
            "SelectUsersWithAccountIDZero",
            "Select all user records with with account_id equals Zero", 
            "SELECT username FROM @tab(USERS) WHERE account_id = 0",
            "",
            "String user_name"
        },
        { 
            "SelectDeviceCount",
            "Select device count when userid supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectApprovedAppsWithAppidAndOSType",
            "Selects approved applicatons with appid and ostype for an organization",
            "SELECT appId,osType,appState,name,signature,version,versionState FROM @tab(APPROVEDAPPS) where appid = ? AND osType = ? AND orgId = ?",
            "String in_appId, String in_osType, long in_orgId",
            "String appId, String osType, String appState, String name, String signature, String version, String versionState"
        },
        { 
            "SelectDeviceDPCount",
            "Select device count when device_provider is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(DEVICE_PROVIDER) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String device_provider, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceDTCount",
            "Select device count when device_type is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(DEVICE_TYPE) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String device_type, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceDLCount",
            "Select device count when device_level is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(DEVICE_LEVEL) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String device_level, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceSMSCount",
            "Select device count when sms_address is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(SMSADDRESS) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String smsaddress, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceEmailCount",
            "Select device count when email is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(EMAIL_INTERNET) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String email, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceDeletionStateCount",
            "Select device count when deletion_state is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND DELETION_STATE = ? AND ORGID = ? @notsql(WITH UR)",
            "String username, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceDeviceIDCount",
            "Select device count when deviceid is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(DEVICEID) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String deviceid, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceNotificationTypeCount",
            "Select device count when notificationType is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(NOTIFICATIONTYPE) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String notificationType, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceApprovalFlagCount",
            "Select device count when approvalFlag is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(APPROVALFLAG) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String approvalFlag, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceApproverIdCount",
            "Select device count when approver_id is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(APPROVERID) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String approver_id, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDevicePolicyComplianceCount",
            "Select device count when policy_compliance is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND POLICY_COMPLIANCE = ? AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, int policy_compliance, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceAccessStatusCount",
            "Select device count when access_status is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND ACCESS_STATUS = ? AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, int access_status, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceDeviceWipeOptionsCount",
            "Select device count when device_wipe_options is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(DEVICE_WIPE_OPTIONS) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String device_wipe_options, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceWipeRequestStatusCount",
            "Select device count when wipe_request_status is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(WIPE_REQUEST_STATUS) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String wipe_request_status, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectDeviceWipeSupportedCount",
            "Select device count when wipeSupported is supplied.",
            "SELECT COUNT(*) FROM @tab(DEVICE) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(WIPESUPPORTED) LIKE UPPER(?) AND DELETION_STATE != ? AND ORGID = ? @notsql(WITH UR)",
            "String username, String wipeSupported, int deletion_state, long orgID",
            "long count"
        },
        { 
            "SelectUsersCount",
            "Select Users count.",
            "SELECT COUNT(*) FROM @tab(USERS) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND ORGID = ? @notsql(WITH UR)",
            "String username, long orgID",
            "long count"
        },
        { 
            "SelectUsersMFCount",
            "Select device count when fmailfile is supplied.",
            "SELECT COUNT(*) FROM @tab(USERS) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(FMAILFILE) LIKE UPPER(?) AND ORGID = ? @notsql(WITH UR)",
            "String username, String fmailfile, long orgID",
            "long count"
        },
        { 
            "SelectUsersMSCount",
            "Select device count when fmailserver is supplied.",
            "SELECT COUNT(*) FROM @tab(USERS) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND UPPER(FMAILSERVER) LIKE UPPER(?) AND ORGID = ? @notsql(WITH UR)",
            "String username, String fmailserver, long orgID",
            "long count"
        },
        { 
            "SelectUsersStateCount",
            "Select device count when ustate is supplied.",
            "SELECT COUNT(*) FROM @tab(USERS) @sql(WITH)@sql((NOLOCK)) WHERE UPPER(USERNAME) LIKE UPPER(?) AND USTATE = ? AND ORGID = ? @notsql(WITH UR)",
            "String username, int ustate, long orgID",
            "long count"
        },
        { 
            "SelectServersCount",
            "Select Servers count.",
            "SELECT COUNT(*) FROM @tab(TS_GLOBAL) @sql(WITH)@sql((NOLOCK)) WHERE DOMNAME LIKE ? @notsql(WITH UR)",
            "String servername",
            "long count"
        },
        { 
            "SelectClientTypeCount",
            "Select a particular clienttype.",
            "SELECT COUNT(*) FROM @tab(CLIENT_VERSIONS) @sql(WITH)@sql((NOLOCK)) WHERE CLIENTTYPE = ? @notsql(WITH UR)",
            "int clienttype",
            "long count"
        },
        { 
            "SelectIgnoreAndroidClientTypeCount",
            "Select client types ignore android installer.",
            "SELECT COUNT(*) FROM @tab(CLIENT_VERSIONS) @sql(WITH)@sql((NOLOCK)) WHERE CLIENTTYPE > 100 @notsql(WITH UR)",
            "",
            "long count"
        },
        { 
            "SelectClientVersionCount",
            "Select client versions version count ignoring android installer.",
            "SELECT COUNT(*) FROM @tab(CLIENT_VERSIONS) @sql(WITH)@sql((NOLOCK)) WHERE CLIENTTYPE > 100 AND UPPER(VERSION) LIKE UPPER(?) @notsql(WITH UR)",
            "String version",
            "long count"
        },
        { 
            "SelectClientAssignmentCount",
            "Select client versions user group count ignoring android installer.",
            "SELECT COUNT(*) FROM @tab(CLIENT_VERSIONS) @sql(WITH)@sql((NOLOCK)) WHERE CLIENTTYPE > 100 AND UPPER(ASSIGNMENTLIST) LIKE UPPER(?) @notsql(WITH UR)",
            "String assignmentlist",
            "long count"
        },
        { 
            "SelectApprovedAppsNameCount",
            "Select apps count when name is supplied.",
            "SELECT COUNT(*) FROM @tab(APPROVEDAPPS) WHERE UPPER(NAME) LIKE UPPER(?) AND ORGID = ? AND OSTYPE LIKE ?",
            "String name,long orgID, String osType",
            "long count"
        },
        { 
            "SelectApprovedAppsAppIdCount",
            "Select apps count when apId is supplied.",
            "SELECT COUNT(*) FROM @tab(APPROVEDAPPS) WHERE UPPER(APPID) LIKE UPPER(?) AND ORGID = ? AND OSTYPE LIKE ?",
            "String appId, long orgID, String osType",
            "long count"
        },
        { 
            "SelectApprovedAppsOsTypeCount",
            "Select apps count when osType is supplied.",
            "SELECT COUNT(*) FROM @tab(APPROVEDAPPS) WHERE UPPER(OSTYPE) LIKE UPPER(?) AND ORGID = ?",
            "String osType, long orgID",
            "long count"
        },
        { 
            "SelectApprovedAppsAppStateCount",
            "Select apps count when appState is supplied.",
            "SELECT COUNT(*) FROM @tab(APPROVEDAPPS) WHERE UPPER(APPSTATE) LIKE UPPER(?) AND ORGID = ? AND OSTYPE LIKE ?",
            "String appState, long orgID,String osType",
            "long count"
        },
        {
            "CountAllDevice",
            "Counts all of the records in the device table",
            "select count(*) from @tab(DEVICE)",
            "",
            "int count"
        },
        {
            "CountAllUsers",
            "Counts all of the records in the user table", 
            "select count(*) from @tab(USERS)",
            "",
            "int count"
        }
};


	
    /**
     * The constructor is empty and protected, so code outside the package can only create an
     * instance through a subclass. Every member actually used, s_query and main, is static, so no
     * instance is needed to build the files. A subclass can still call this constructor without
     * having to supply any arguments.
     */
    protected AdminSelectQueriesMake() {
    }

	/**
	 * Entry point run on its own to process the query table, not called by other code shown here.
	 * The argv array is never read, so any command-line arguments are ignored. Any IOException
	 * raised inside buildFiles is not caught here. It leaves main and ends the run with a stack
	 * trace, which means a failure partway through is not recovered or retried. The throws clause
	 * lets main pass the checked exception on without a try block.
	 */
	public static void main(String[] argv) throws IOException {	
		// The package string equals this class's own package, so whatever buildFiles writes is
		// placed under the same name. The three boolean arguments are fixed here as true, false
		// and true, and their meaning is set by buildFiles, not by this class. Any new row added
		// to s_query reaches buildFiles only through this single call, because main passes the
		// whole array at once rather than row by row.
		buildFiles(s_query, true, "com.pelrara.sync.db.queries", false,true);
	}
}
