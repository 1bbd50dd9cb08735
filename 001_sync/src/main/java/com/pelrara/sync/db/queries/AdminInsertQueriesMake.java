/*
 * Keeps eight INSERT statements as rows of plain strings and hands the whole table to the
 * inherited buildFiles routine when run from the command line. The statements target the
 * ADMINSETTINGS, USERS, DEVICE and APPROVEDAPPS tables. Nothing in this class opens a connection
 * or runs SQL: the statement text and parameter signatures are only data for buildFiles. Each row
 * keeps the same four-part shape, so a new statement is a new row whose placeholder count, column
 * list and parameter list agree. main is the only entry point and makes one call, so what gets
 * built depends on the table and on the fixed flags passed with it.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Holds the admin insert statements as rows of data; main passes the table to buildFiles, the
 * QueriesMake helper, to produce the query classes for package com.pelrara.sync.db.queries.
 */
public class AdminInsertQueriesMake extends QueriesMake
{
	protected static String[][] i_query  = 
		{
			{ "InsertSystemDefaultSettingsObj",				"Insert system default settings.",
				"INSERT INTO @tab(ADMINSETTINGS) (settings_id,settings_id2,orgid,settings) VALUES (?,?,?,?)",
				"long settings_id, long settings_id2, String orgid, byte[] settings" },
				
			{ "AddNewUserAccounts",                 "Populate user table during initializaion of traveler",
				"INSERT INTO @tab(USERS) (username, ACCOUNT_ID, orgID) VALUES (?,?,?)",
				"String user_name,long account_id,long orgID" },
				
			{ "MigrateNewUserAccounts",             "Create new user record from NSF data",
				"INSERT INTO @tab(USERS) (username, ACCOUNT_ID, fmailserver, fmailfile, " +
					"ustate, orgid) VALUES (?,?,?,?,?,?)",
				"String user_name,long account_id,String server_name,String mail_file,int u_state,long orgid" },
				
			{ "AddNewDeviceAccounts",					    "Populate device table during initialization of traveler ",
				"INSERT INTO @tab(DEVICE) (deviceid,device_provider,device_type,device_level,secPolicyLevel," +
				"wipeSupported,account_id,username,lastSyncTime,orgID,registration_time)" +
				"VALUES (?,?,?,?,?,?,?,?,?,?,@sysdateutc)",
				"String device_id,String device_provider,String device_type,String device_level," +
				"String secpolicy_level,String wipe_supported,long account_id,String user_name," +
				"long lastsync_time,long orgID" },
                    
        	{ "AddNewDeviceRecord",				        "Insert into Device table a account id ,user id and device id, orgID",
                "INSERT INTO @tab(DEVICE) (username ,deviceid,account_id, " +
                "orgID,email_internet,registration_time) " +
                "VALUES (?,?,?,?,?,@sysdateutc)",
                "String username,String device_id,long account_id,long orgID,String email" },
             
            { "MigrateDeviceRecord",                    "Insert into Device table during migration from NSF to DB2 ",
                "INSERT INTO @tab(DEVICE) "
               + "(account_id,appFlags,appFlagsFailed,approvalFlag,approverID,asLimited,autoAppWipe,"
               + "banned,devCSCEncrypt,devCencryption,devCerrCode,devCinactivity,devCinactivityV,"
               + "devCpwEnable,devCpwLen,devCpwLenV,devCpwSternV,devCpwStren,devCwipeLocal,"
               + "devPApprovalEnable,devPApprovalNumber,devPSCEAction,devPSCEncrypt,"
               + "devPapplEncryption,devPbanCamera,devPbanCameraAction,devPbanUnsecure,"
               + "devPbanUnsecureAction,devPencryption,devPinactivity,devPmaxAtt,devPpwAction,"
               + "devPpwComplex,devPpwComplexNum,devPpwConsecNum,devPpwEnable,devPpwExpiration,"
               + "devPpwHistory,devPpwInaction,devPpwLen,devPpwMaxRepeatedChar,devPpwReqAlphanumeric,"
               + "devPpwReqUpperLower,devPpwType,devPpwTaction,devPwipeEnable,devPwipeLocal,device_level,"
               + "device_provider,device_type,deviceid,failedReasonCode,notificationType,secPolicyLevel,"
               + "securityPending,smsAddress,username,wipeSupported,devPExternalDomain,extEmailSupported,"
               + "POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,"
               + "devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,"
               + "devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,"
               + "applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount, "
               + "deletion_state, orgid,devPAppLevelPwStrength,devPAppLevelpwLen,"
               + "devPAppLevelpwExpiration,devPAppLevelpwHistory,devPAppLevelpwComplex,email_internet)"
               + "VALUES "
               + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?)",
                
                "long account_id,int appFlags,int appFlagsFailed,String approvalFlag,String approverID,String asLimited,"
                + "String autoAppWipe,"
                + "String banned,String devCSCEncrypt,String devCencryption,String devCerrCode,String devCinactivity,"
                + "String devCinactivityV,String devCpwEnable,String devCpwLen,String devCpwLenV,String devCpwSternV,"
                + "String devCpwStren,String devCwipeLocal,String devPApprovalEnable,String devPApprovalNumber,"
                + "String devPSCEAction,String devPSCEncrypt,String devPapplEncryption,String devPbanCamera,"
                + "String devPbanCameraAction,String devPbanUnsecure,String devPbanUnsecureAction,String devPencryption,"
                + "String devPinactivity,String devPmaxAtt,String devPpwAction,String devPpwComplex,String devPpwComplexNum,"
                + "String devPpwConsecNum,String devPpwEnable,String devPpwExpiration,String devPpwHistory,String devPpwInaction,"
                + "String devPpwLen,String devPpwMaxRepeatedChar,String devPpwReqAlphanumeric,String devPpwReqUpperLower,"
                + "String devPpwType,String devPpwTaction,String devPwipeEnable,String devPwipeLocal,String device_level,"
                + "String device_provider,String device_type,String deviceid,int failedReasonCode,String notificationType,"
                + "String secPolicyLevel,String securityPending,String smsAddress,String username,String wipeSupported,"
                + "String devPExternalDomain,String extEmailSupported,int POLICY_COMPLIANCE,int ACCESS_STATUS,"
                + "String DEVICE_WIPE_OPTIONS,String WIPE_REQUEST_STATUS,String devCdeviceEncrypted,"
                + "String devCcomplexPwSupport,String devCdeviceEncryptionSupport,String devCBanCameraSupport, "
                + "String devPAppLevelPw,String devPdisableLocalPwStorage,String devPdisableCopyToClipboard,"
                + "String devPdisableExportAttachments, "
                + "String applLevelPwSupport,String devPAppLevelPwTimeout,String devPappLevelPwWipeEnable, "
                + "String devPappLevelPwWipeCount,int deletion_state, long orgid, "
                + "String devPAppLevelPwStrength, String devPAppLevelpwLen,String devPAppLevelpwExpiration,"
                + "String devPAppLevelpwHistory, String devPAppLevelpwComplex, String devPemailinternet"
                },

            { "AddCompleteDeviceRecord",                "Insert used when copying another device record in its entirety",
                "INSERT INTO @tab(DEVICE) "
               + "(account_id,appFlags,appFlagsFailed,approvalFlag,approverID,asLimited,autoAppWipe,"
               + "banned,devCSCEncrypt,devCencryption,devCerrCode,devCinactivity,devCinactivityV,"
               + "devCpwEnable,devCpwLen,devCpwLenV,devCpwSternV,devCpwStren,devCwipeLocal,"
               + "devPApprovalEnable,devPApprovalNumber,devPSCEAction,devPSCEncrypt,"
               + "devPapplEncryption,devPbanCamera,devPbanCameraAction,devPbanUnsecure,"
               + "devPbanUnsecureAction,devPencryption,devPinactivity,devPmaxAtt,devPpwAction,"
               + "devPpwComplex,devPpwComplexNum,devPpwConsecNum,devPpwEnable,devPpwExpiration,"
               + "devPpwHistory,devPpwInaction,devPpwLen,devPpwMaxRepeatedChar,devPpwReqAlphanumeric,"
               + "devPpwReqUpperLower,devPpwType,devPpwTaction,devPwipeEnable,devPwipeLocal,device_level,"
               + "device_provider,device_type,deviceid,failedReasonCode,notificationType,secPolicyLevel,"
               + "securityPending,smsAddress,username,wipeSupported,devPExternalDomain,extEmailSupported,"
               + "POLICY_COMPLIANCE,ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,"
               + "devCcomplexPwSupport,devCdeviceEncryptionSupport,devCBanCameraSupport,"
               + "devPAppLevelPw,devPdisableLocalPwStorage,devPdisableCopyToClipboard,devPdisableExportAttachments,"
               + "applLevelPwSupport,devPAppLevelPwTimeout,devPappLevelPwWipeEnable,"
               + "devPappLevelPwWipeCount, deletion_state, orgid,devPAppLevelPwStrength,"
               + "devPAppLevelpwLen,devPAppLevelpwExpiration,devPAppLevelpwHistory,"
               + "devPAppLevelpwComplex,approvalDate, device_conn_time,"
               + " lastSyncTime, registration_time, wipeConfirmed,"
               + " wipeRequested,email_internet, mod_time)"
               + "VALUES "
               + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
               + "?,?,?,?,?,?,?,?,?,?,@sysdateutc)",
                
                "long account_id,int appFlags,int appFlagsFailed,String approvalFlag,String approverID,String asLimited,"
                + "String autoAppWipe,"
                + "String banned,String devCSCEncrypt,String devCencryption,String devCerrCode,String devCinactivity,"
                + "String devCinactivityV,String devCpwEnable,String devCpwLen,String devCpwLenV,String devCpwSternV,"
                + "String devCpwStren,String devCwipeLocal,String devPApprovalEnable,String devPApprovalNumber,"
                + "String devPSCEAction,String devPSCEncrypt,String devPapplEncryption,String devPbanCamera,"
                + "String devPbanCameraAction,String devPbanUnsecure,String devPbanUnsecureAction,String devPencryption,"
                + "String devPinactivity,String devPmaxAtt,String devPpwAction,String devPpwComplex,String devPpwComplexNum,"
                + "String devPpwConsecNum,String devPpwEnable,String devPpwExpiration,String devPpwHistory,String devPpwInaction,"
                + "String devPpwLen,String devPpwMaxRepeatedChar,String devPpwReqAlphanumeric,String devPpwReqUpperLower,"
                + "String devPpwType,String devPpwTaction,String devPwipeEnable,String devPwipeLocal,String device_level,"
                + "String device_provider,String device_type,String deviceid,int failedReasonCode,String notificationType,"
                + "String secPolicyLevel,String securityPending,String smsAddress,String username,String wipeSupported,"
                + "String devPExternalDomain,String extEmailSupported,int POLICY_COMPLIANCE,int ACCESS_STATUS,"
                + "String DEVICE_WIPE_OPTIONS,String WIPE_REQUEST_STATUS,String devCdeviceEncrypted,"
                + "String devCcomplexPwSupport,String devCdeviceEncryptionSupport,String devCBanCameraSupport, "
                + "String devPAppLevelPw,String devPdisableLocalPwStorage,String devPdisableCopyToClipboard,"
                + "String devPdisableExportAttachments, "
                + "String applLevelPwSupport,String devPAppLevelPwTimeout,String devPappLevelPwWipeEnable, "
                + "String devPappLevelPwWipeCount,int deletion_state, long orgid, "
                + "String devPAppLevelPwStrength, String devPAppLevelpwLen,String devPAppLevelpwExpiration,"
                + "String devPAppLevelpwHistory, String devPAppLevelpwComplex,"
                + "long approval_date, long device_conn_time,"
                + " long lastSyncTime, Timestamp registration_time, long wipeConfirmed,"
                + " long wipeRequested,String email_internet"},
               
               { "InsertApprovedApp", "Inserts a new approved application",
                 "INSERT INTO @tab(APPROVEDAPPS) (appId, osType,name,signature,appState, version, orgId, versionState) VALUES (?,?,?,?,?,?,?,?)",
                 "String appId,String osType,String name, String signature,String appState, String version,long orgId, String versionState"}
		}; 
		
    /**
     * Does nothing. Because it is protected, it can be called only from this package or from a
     * subclass. main uses only static members, so no instance is needed to build the files.
     */
    protected AdminInsertQueriesMake()
    {
    }

    /**
     * Ignores argv, so every run builds from the same table with the same flags. An IOException
     * from buildFiles is not caught here; it propagates out of main to the launcher.
     */
    public static void main( String[] argv ) throws IOException
    {
        // Passes i_query with the package name the built classes belong to, and the flags false,
        // false and true, in the positions buildFiles expects. The flags are fixed in this call,
        // so changing them means editing this line; they cannot be given as command-line
        // arguments.
        buildFiles( i_query, false, "com.pelrara.sync.db.queries",
                false, true );        
    }
}
