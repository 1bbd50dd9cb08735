/*
 * Holds parameterized SQL statements as static string tables for the device, user, approved-app
 * and admin-settings tables, and a main method that passes each table to the inherited buildFiles.
 * Every row is four strings: query name, description, statement text and a typed parameter list.
 * The statement text keeps @-prefixed tokens such as @tab(DEVICE), @sysdateutc, @sql(COLUMN) and
 * @db2(SET DATA TYPE) as they are, and nothing here runs SQL. The two tables go to buildFiles in
 * separate calls, with the same package name but a different last flag.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class AdminUpdateQueriesMake extends QueriesMake {
    /**
     * Each row's fourth string must name one typed parameter for each ? in the statement, in the
     * same left-to-right order, with SET values first and WHERE keys last. For example,
     * UpdateDeviceSecurityInfo has four SET placeholders followed by deviceid and username, so its
     * list has six entries. Rows without placeholders, such as TestAdminTableExistence and the two
     * ALTER TABLE rows, use an empty list. UpdateDeviceWithAccountID puts its keys as username
     * then deviceid, the reverse of most device rows, and its list follows that order. When adding
     * a column to a statement, update both strings together.
     */
    protected static String [][] u_query = {
        //query_name, comments, query_text,params
         { "TestAdminTableExistence", "Runs a DUMMY update setting account id to itself", 
           "UPDATE @tab(DEVICE) SET account_id=account_id WHERE 1=0",""},
         { "UpdateDeviceWithAccountID", "Updates the device table with new account id",
	       "UPDATE @tab(DEVICE) SET account_id=?,mod_time=@sysdateutc WHERE username=? AND deviceid=?", 
            "long account_id, String user_name,String deviceid"},  
         { "UpdateDeviceWithOrgID", "Updates the device table with new organization id",
	       "UPDATE @tab(DEVICE) SET orgid=?,mod_time=@sysdateutc WHERE username=? AND deviceid=?", 
            "long orgid, String user_name,String deviceid"}, 
         { "UpdateDeviceWithUsername", "Updates the device table with username",
           "UPDATE @tab(DEVICE) SET username=?,mod_time=@sysdateutc WHERE account_id=?",
           "String user_name, long account_id"},  
         { "UpdateDeviceWithSyncTime", "Updates the device table with last sync time",
           "UPDATE @tab(DEVICE) SET lastSyncTime=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "long sync_time, String device_id,String username"},  
         { "UpdateDeviceWithProvider", "Updates the device table with device provider",
           "UPDATE @tab(DEVICE) SET device_provider=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String device_provider, String device_id,String username"}, 
         { "UpdateDeviceWithType", "Updates the device table with device type",
           "UPDATE @tab(DEVICE) SET device_type=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String device_type, String device_id,String username"},
         { "UpdateDeviceWithLevel", "Updates the device table with level",
           "UPDATE @tab(DEVICE) SET device_level=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String device_level, String device_id,String username"},
         { "UpdateDeviceWithWipeSupport", "Updates the device table with wipe support",
           "UPDATE @tab(DEVICE) SET wipeSupported=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String wipeSupported, String device_id,String username"},
         { "UpdateDeviceWithWipeRequested", "Updates the device table with wipe requested",
           "UPDATE @tab(DEVICE) SET wipeRequested=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "long wipeRequested, String device_id,String username"},
         { "UpdateDeviceWithWipeConfirmed", "Updates the device table with wipe confirmed",
           "UPDATE @tab(DEVICE) SET wipeConfirmed=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "long wipeConfirmed, String device_id,String username"},
         { "UpdateDeviceWithSecPolicy", "Updates the device table with security policy",
           "UPDATE @tab(DEVICE) SET secPolicyLevel=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String secPolicyLevel, String device_id,String username"}, 
         { "UpdateDeviceWithNotificationType", "Updates the device table with notification type",
           "UPDATE @tab(DEVICE) SET notificationType=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String notificationType, String device_id,String username"},          
         { "UpdateDeviceWithExtEmailSupport", "Updates the device table with extEmailSupport",
           "UPDATE @tab(DEVICE) SET extEmailSupported=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String extEmailSupported, String device_id,String username"},  
         { "UpdateDeviceWithApplPwSupport", "Updates the device table with applLevelPwSupport",
           "UPDATE @tab(DEVICE) SET applLevelPwSupport=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String applLevelPwSupport, String device_id,String username"},  
         { "UpdateDeviceSecurityInfo", "Updates the security info for the particular device",
	       "UPDATE @tab(DEVICE) SET banned=?,appFlags=?,appFlagsFailed=?,failedReasonCode=?,mod_time=@sysdateutc WHERE deviceid=? AND username=? ",
           "String banned,int app_flags,int app_flags_failed,int failed_reason_code, String device_id,String username"}, 
		  
          { "UpdateDeviceWithApprovalInfo", "Updates device approval info",
	        "UPDATE @tab(DEVICE) SET approvalFlag=?,approverID=?,approvalDate=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
            "String approval_flag,String approver_id,long approval_date, String device_id,String username"},  
           { "UpdateDeviceWithSmsAddress", "Updates the device table with sms address", 
           "UPDATE @tab(DEVICE) SET smsAddress=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
            "String smsAddress, String device_id,String user_name"},
   
          
          { "UpdateDeviceWithAutoWipe", "Updates the device table with auto wipe flag",
           "UPDATE @tab(DEVICE) SET autoAppWipe=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "String auto_AppWipe, String device_id,String user_name"},
		   
		   { "UpdateDeviceWithAccessandWipeStatus", "Updates the device table with access and wipe status after calculation",
			"UPDATE @tab(DEVICE) SET ACCESS_STATUS=?, WIPE_REQUEST_STATUS=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
            "int ACCESS_STATUS,String WIPE_REQUEST_STATUS, String device_id,String user_name"},
		   
		   { "UpdateDeviceWipeOptions", "Updates the device table with wipe options after calculation",
            "UPDATE @tab(DEVICE) SET DEVICE_WIPE_OPTIONS=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
            "String DEVICE_WIPE_OPTIONS, String device_id,String user_name"},
		  
		   { "UpdateDeviceDeletionState", "Updates the device table with deletion state",
           "UPDATE @tab(DEVICE) SET DELETION_STATE=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "int DELETION_STATE, String device_id,String user_name"},
		  
         { "ClearDeviceSecurityInfo",
		   "Clears the device security info for a particular device",
	       "UPDATE @tab(DEVICE) SET appFlags=? ,appFlagsFailed=?,failedReasonCode=?,smsAddress=?,wipeRequested=?,wipeConfirmed=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?", 
            "int appFlags,int appFlagsFailed,int failedReasonCode,String smsAddress,long wipeRequested,long wipeConfirmed, String device_id,String username"}, 
           { "UpdateDeviceWithRegTime", "Updates the device table with time when a device registers to server",
	       "UPDATE @tab(DEVICE) SET registration_time=?,mod_time=@sysdateutc WHERE deviceid=? AND username=?",
           "Timestamp registration_time, String device_id,String user_name"},  
          
           { "UpdateDeviceWithModTimeJunit", "Updates the device table with time when a device's property changes.  JUnit only.",
               "UPDATE @tab(DEVICE) SET mod_time=? WHERE deviceid=? AND username=?",
               "Timestamp mod_time, String device_id,String user_name"},
          
         { "UpdateUserDevicesWithEmail", "Updates devices with email address of the user",
           "UPDATE @tab(DEVICE) SET email_internet=?,mod_time=@sysdateutc WHERE username=?",
           "String email, String user_name"},
          
		  { "UpdateDevicePolicySettings", "updates the policy settings for device",
           "UPDATE @tab(DEVICE) SET devPpwLen=?,devPbanCameraAction=?,devPpwExpiration=?,devPbanCamera=?,devPpwReqUpperLower=?,devPmaxAtt=?,devPpwReqAlphanumeric=?,devPpwComplexNum=?,devPApprovalEnable =?,devPApprovalNumber =?, devPinactivity=?,devPpwComplex=?,devPwipeLocal=?,devPpwEnable=?,devPbanUnsecureAction=?,devPbanUnsecure=?,devPpwHistory=?,devPpwAction=?,devPapplEncryption=?,devPwipeEnable=?,extEmailSupported=?,devPExternalDomain=?, devPAppLevelPw=?,devPdisableLocalPwStorage=?,devPdisableCopyToClipboard=?,devPdisableExportAttachments=?, devPpwType=?,devPencryption=?, applLevelPwSupport=?, devPAppLevelPwTimeout=?, devPappLevelPwWipeEnable=?, devPappLevelPwWipeCount=?, devPSCEncrypt=?, POLICY_COMPLIANCE=?, devPAppLevelPwLen=?,devPAppLevelPwStrength=?, devPAppLevelPwExpiration=?,devPAppLevelPwHistory=?, DELETION_STATE=?, mod_time=@sysdateutc WHERE deviceid=? AND username=?",
            "String devPpwLen ,String devPbanCameraAction,String devPpwExpiration,String devPbanCamera,String devPpwReqUpperLower, String devPmaxAtt,String devPpwReqAlphanumeric,String devPpwComplexNum,String devPApprovalEnable,String devPApprovalNumber,String devPinactivity,String devPpwComplex,String devPwipeLocal,String devPpwEnable,String devPbanUnsecureAction,String devPbanUnsecure,String devPpwHistory,String devPpwAction,String devPapplEncryption,String devPwipeEnable,String extEmailSupported,String devPExternalDomain,String devPAppLevelPw,String devPdisableLocalPwStorage,String devPdisableCopyToClipboard,String devPdisableExportAttachments,String devPpwType,String devPencryption,String applLevelPwSupport,String devPAppLevelPwTimeout,String devPappLevelPwWipeEnable,String devPappLevelPwWipeCount,String devPSCEncrypt,int POLICY_COMPLIANCE,String devPAppLevelPwLen, String devPAppLevelPwStrength, String devPAppLevelPwExpiration,String devPAppLevelPwHistory,int DELETION_STATE, String deviceid,String user_name"},          

		  
		  {"UpdateDevicePolicyCompliance", "Updates policy compliance value for device",
		   "UPDATE @tab(DEVICE) SET devPpwEnable=?,devPSCEncrypt=?,devPbanCamera=?,devCpwEnable=?,devCSCEncrypt=?,devCerrCode=?,devCpwStren=?,devCinactivity=?,devPencryption=?,securityPending=?,asLimited=?,secPolicyLevel=?,extEmailSupported=?, devPExternalDomain=?,devCwipeLocal=?,devCdeviceEncrypted=?, devCcomplexPwSupport=?, devCdeviceEncryptionSupport=?, devCencryption=?,devCBanCameraSupport=?,POLICY_COMPLIANCE=?, DELETION_STATE=?, mod_time=@sysdateutc WHERE deviceid=? AND username=?",
			"String devPpwEnable, String devPSCEncrypt,String devPbanCamera,String devCpwEnable,String devCSCEncrypt,String devCerrCode,String devCpwStren,String devCinactivity,String devPencryption,String security_pending,String as_limited,String secPolicyLevel,String extEmailSupported,String devPExternalDomain,String devCwipeLocal, String devCdeviceEncrypted,String devCcomplexPwSupport,String devCdeviceEncryptionSupport,String devCencryption,String devCBanCameraSupport,int POLICY_COMPLIANCE,int DELETION_STATE, String deviceid,String user_name"},
		   
		 { "UpdateCompleteDeviceRecord", "Update used when copying another device record in its entirety",
           "UPDATE @tab(DEVICE) SET "+
		   "account_id=?,"+
		   "appFlags=?,"+
		   "appFlagsFailed=?,"+
		   "approvalFlag=?,"+
		   "approverID=?,"+
		   "asLimited=?,"+
		   "autoAppWipe=?,"+
		   "banned=?,"+
		   "devCSCEncrypt=?,"+
		   "devCencryption=?,"+
		   "devCerrCode=?,"+
		   "devCinactivity=?,"+
		   "devCinactivityV=?,"+
		   "devCpwEnable=?,"+
		   "devCpwLen=?,"+
		   "devCpwLenV=?,"+
		   "devCpwSternV=?,"+
		   "devCpwStren=?,"+
		   "devCwipeLocal=?,"+
		   "devPApprovalEnable=?,"+
		   "devPApprovalNumber=?,"+
		   "devPSCEAction=?,"+
		   "devPSCEncrypt=?,"+
		   "devPapplEncryption=?,"+
		   "devPbanCamera=?,"+
		   "devPbanCameraAction=?,"+
		   "devPbanUnsecure=?,"+
		   "devPbanUnsecureAction=?,"+
		   "devPencryption=?,"+
		   "devPinactivity=?,"+
		   "devPmaxAtt=?,"+
		   "devPpwAction=?,"+
		   "devPpwComplex=?,"+
		   "devPpwComplexNum=?,"+
		   "devPpwConsecNum=?,"+
		   "devPpwEnable=?,"+
		   "devPpwExpiration=?,"+
		   "devPpwHistory=?,"+
		   "devPpwInaction=?,"+
		   "devPpwLen=?,"+
		   "devPpwMaxRepeatedChar=?,"+
		   "devPpwReqAlphanumeric=?,"+
		   "devPpwReqUpperLower=?,"+
		   "devPpwType=?,"+
		   "devPpwTaction=?,"+
		   "devPwipeEnable=?,"+
		   "devPwipeLocal=?,"+
		   "device_level=?,"+
		   "device_provider=?,"+
		   "device_type=?,"+
		   "failedReasonCode=?,"+
		   "notificationType=?,"+
		   "secPolicyLevel=?,"+
		   "securityPending=?,"+
		   "smsAddress=?,"+
		   "wipeSupported=?,"+
		   "devPExternalDomain=?,"+
		   "extEmailSupported=?,"+
		   "POLICY_COMPLIANCE=?,"+
		   "ACCESS_STATUS=?,"+
		   "DEVICE_WIPE_OPTIONS=?,"+
		   "WIPE_REQUEST_STATUS=?,"+
		   "devCdeviceEncrypted=?,"+
		   "devCcomplexPwSupport=?,"+
		   "devCdeviceEncryptionSupport=?,"+
		   "devCBanCameraSupport=?,"+
		   "devPAppLevelPw=?,"+
		   "devPdisableLocalPwStorage=?,"+
		   "devPdisableCopyToClipboard=?,"+
		   "devPdisableExportAttachments=?,"+
		   "applLevelPwSupport=?,"+
		   "devPAppLevelPwTimeout=?,"+
		   "devPappLevelPwWipeEnable=?,"+
		   "devPappLevelPwWipeCount=?,"+
		   "deletion_state=?,"+
		   "orgid=?,"+
		   "devPAppLevelPwStrength=?,"+
		   "devPAppLevelpwLen=?,"+
		   "devPAppLevelpwExpiration=?,"+
		   "devPAppLevelpwHistory=?,"+
		   "devPAppLevelpwComplex=?,"+
		   "approvalDate=?,"+
		   "device_conn_time=?,"+
		   "lastSyncTime=?,"+
		   "registration_time=?,"+
		   "wipeConfirmed=?,"+
		   "wipeRequested=?,"+
		   "email_internet=?,"+
           "mod_time=@sysdateutc "+
		   "WHERE deviceid=? AND username=?",
           "long account_id,"+
		   "int appFlags,"+
		   "int appFlagsFailed,"+
		   "String approvalFlag,"+
		   "String approverID,"+
		   "String asLimited,"+
		   "String autoAppWipe,"+
		   "String banned,"+
		   "String devCSCEncrypt,"+
		   "String devCencryption,"+
		   "String devCerrCode,"+
		   "String devCinactivity,"+
		   "String devCinactivityV,"+
		   "String devCpwEnable,"+
		   "String devCpwLen,"+
		   "String devCpwLenV,"+
		   "String devCpwSternV,"+
		   "String devCpwStren,"+
		   "String devCwipeLocal,"+
		   "String devPApprovalEnable,"+
		   "String devPApprovalNumber,"+
		   "String devPSCEAction,"+
		   "String devPSCEncrypt,"+
		   "String devPapplEncryption,"+
		   "String devPbanCamera,"+
		   "String devPbanCameraAction,"+
		   "String devPbanUnsecure,"+
		   "String devPbanUnsecureAction,"+
		   "String devPencryption,"+
		   "String devPinactivity,"+ 
		   "String devPmaxAtt,"+
		   "String devPpwAction,"+
		   "String devPpwComplex,"+
		   "String devPpwComplexNum,"+
		   "String devPpwConsecNum,"+
		   "String devPpwEnable,"+
		   "String devPpwExpiration,"+
		   "String devPpwHistory,"+
		   "String devPpwInaction,"+
		   "String devPpwLen,"+
		   "String devPpwMaxRepeatedChar,"+
		   "String devPpwReqAlphanumeric,"+
		   "String devPpwReqUpperLower,"+
		   "String devPpwType,"+
		   "String devPpwTaction,"+
		   "String devPwipeEnable,"+
		   "String devPwipeLocal,"+
		   "String device_level,"+
		   "String device_provider,"+
		   "String device_type,"+
		   "int failedReasonCode,"+
		   "String notificationType,"+
		   "String secPolicyLevel,"+
		   "String securityPending,"+
		   "String smsAddress,"+
		   "String wipeSupported,"+
		   "String devPExternalDomain,"+
		   "String extEmailSupported,"+
		   "int POLICY_COMPLIANCE,"+
		   "int ACCESS_STATUS,"+
		   "String DEVICE_WIPE_OPTIONS,"+
		   "String WIPE_REQUEST_STATUS,"+
		   "String devCdeviceEncrypted,"+
		   "String devCcomplexPwSupport,"+
		   "String devCdeviceEncryptionSupport,"+
		   "String devCBanCameraSupport, "+
		   "String devPAppLevelPw,"+
		   "String devPdisableLocalPwStorage,"+
		   "String devPdisableCopyToClipboard,"+
		   "String devPdisableExportAttachments,"+
		   "String applLevelPwSupport,"+
		   "String devPAppLevelPwTimeout,"+
		   "String devPappLevelPwWipeEnable,"+
		   "String devPappLevelPwWipeCount,"+
		   "int deletion_state,"+
		   "long orgid,"+
		   "String devPAppLevelPwStrength,"+
		   "String devPAppLevelpwLen,"+
		   "String devPAppLevelpwExpiration,"+
		   "String devPAppLevelpwHistory,"+
		   "String devPAppLevelpwComplex,"+
		   "long approval_date,"+
		   "long device_conn_time, "+
		   "long lastSyncTime,"+
		   "Timestamp registration_time,"+
		   "long wipeConfirmed,"+
		   "long wipeRequested,"+
		   "String email_internet,"+
		   "String deviceid,"+
		   "String user_name"},

    		 { "UpdateUserWithAccountID", "Updates the user table with new account id",
    	       "UPDATE @tab(USERS) SET account_id=? WHERE username=?", "long account_id,String user_name"},
           { "UpdateUserWithOrgID", "Updates the user table with organization id",
	       "UPDATE @tab(USERS) SET orgid=? WHERE username=?", "long orgid ,String user_name"},
           { "UpdateUserWithMailInfo", "Updates the user table with server and mail file name for a user",
	       "UPDATE @tab(USERS) SET fmailserver=?, fmailfile=? WHERE username=?",
            "String server_name, String mail_file,String user_name"},  
        { "UpdateUserWithUserState", "Updates the user table with userstate for a user",
        "UPDATE @tab(USERS) SET ustate=? WHERE username=?",
        "int u_state, String user_name"},
        
          { "UpdateUserNameWithAccountId", "Updates the user name with specified accountid",
    	       "UPDATE @tab(USERS) SET username=? WHERE account_id=?", "String user_name,long account_id"},


	   
	   {"UpdateApprovedAppWithSignature", "Updates signature using the appid and ostype for that organization",
			"UPDATE @tab(APPROVEDAPPS) SET signature=? where appId=? AND osType=? AND orgId=?",
			"String signature, String appId,String osType, long orgId"},
		
	   {"UpdateApprovedAppWithVersion", "Updates version using the appid and ostype for that organization",
			"UPDATE @tab(APPROVEDAPPS) SET version=? where appId=? AND osType=? AND orgId=?",
			"String version, String appId,String osType, long orgId"},
		   
	   {"UpdateApprovedAppWithName", "Updates name using the appid and ostype for that organization",
			"UPDATE @tab(APPROVEDAPPS) SET name=? where appId=? AND osType=? AND orgId=?",
			"String name, String appId,String osType, long orgId"},
	   
	   {"UpdateApprovedAppWithVersionState", "Updates versionState using the appid and ostype for that organization",
			"UPDATE @tab(APPROVEDAPPS) SET versionState=? where appId=? AND osType=? AND orgId=?",
			"String versionState, String appId,String osType, long orgId"},
			
	   {"ApprovedAppsVersionUpdate", "Update the varchar size for version",
			"ALTER TABLE @tab(APPROVEDAPPS) ALTER @sql(COLUMN) VERSION @db2(SET DATA TYPE) VARCHAR(1024)",""}, 
	   
	   {"ApprovedAppsVersionStateAdd", "adds version state column",
			"ALTER TABLE @tab(APPROVEDAPPS) ADD VERSIONSTATE @VARCHAR(2) DEFAULT ''",""},		   
    };
	
    //Administration default settings queries
   
    protected static String [][] update_dfs_query = {
        //query_name, comments, query_text,params
    	{ "UpdateSystemDefaultSettingsObj","Update admin setting obj for an organization.",
	        "UPDATE @tab(ADMINSETTINGS) SET settings=? WHERE orgid=?", "byte[] settings, String orgid" },
        { "DeleteSystemDefaultSettingsObj","Delete admin setting obj for an organization.",
	        "DELETE FROM @tab(ADMINSETTINGS) WHERE orgid=?", "String orgid" },
      };
  
    // Constructor
    protected AdminUpdateQueriesMake() {
    }

    /**
     * Builds from u_query first and then from update_dfs_query, using the same package name and
     * the same first three flags. Only the last boolean differs, true and then false, and what it
     * controls is decided inside buildFiles. If the first call throws, the second is never
     * reached, and an IOException leaves main through its throws clause. In update_dfs_query,
     * DeleteSystemDefaultSettingsObj is a DELETE rather than an UPDATE, and both of its rows type
     * orgid as String, while the rows in u_query type orgId as long.
     */
    public static void main ( String[] argv )  throws IOException {
        // The UpdateCompleteDeviceRecord row in u_query builds its text and its parameter list
        // with + concatenation. Each SET fragment ends in a comma, the final mod_time fragment
        // ends in a space before WHERE, and each parameter fragment except the last ends in a
        // comma. Dropping any of these joins two names together or leaves a stray comma in the
        // string passed here. Its list must keep one entry per placeholder in the same order:
        // account_id first, then the SET columns through email_internet, and deviceid and
        // user_name last.
        buildFiles(u_query,false,"com.pelrara.sync.db.queries",false, true);
	//Administration default settings
        buildFiles(update_dfs_query,false,"com.pelrara.sync.db.queries",false, false);
    }
}
