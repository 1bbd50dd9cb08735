/*
 * Holds the SQL used to copy one account's rows between databases: select statements read an
 * account's rows from many tables, matching inserts write the same columns back, and deletes clear
 * them by account. Both tables are static data in the same row format, a query name, a
 * description, SQL written with @tab(...) table markers and ? placeholders, and a typed parameter
 * list in placeholder order. Select rows add a fifth string naming the typed result values in
 * select-list order. main is the only code here that reads the tables, handing each one with the
 * package name to buildFiles.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * buildFiles is not declared in this class, so the unqualified static calls in main resolve to a
 * static method reached through QueriesMoveMake. The two tables are protected static final, so the
 * array references cannot be reassigned, but their string contents are ordinary array elements and
 * can still be written by code that can reach them. In every row, the parameter list must name one
 * typed value per ? in the SQL, in the same order. For example, a row with where ts_account_id=?
 * lists exactly one parameter, long accountId, and a row whose SQL has no ? lists an empty string.
 */
public class MoveUserMake extends QueriesMoveMake
{
    protected static final String[][] s_query =
        { { "SelectAllFromAccount", //$NON-NLS-1$
            "Select all columns from Account for specified user.", //$NON-NLS-1$
            "select ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS " + //$NON-NLS-1$
            " from @tab(account) where LOGIN_NAME=?", //$NON-NLS-1$
            "String loginName", //$NON-NLS-1$
            "long retAccountId, String loginName, long loginHash, " + //$NON-NLS-1$
            "long lastLogin, long failedLogin, String replicaID, long flags" },//$NON-NLS-1$
            { "SelectAllFromAccountWhereAccountId", //$NON-NLS-1$
                 "Select all columns from Account for specified account_id.", //$NON-NLS-1$
                 "select ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS " + //$NON-NLS-1$
                 " from @tab(account) where ACCOUNT_ID=?", //$NON-NLS-1$
                 "long accountId", //$NON-NLS-1$
                 "long retAccountId, String loginName, long loginHash, " + //$NON-NLS-1$
                 "long lastLogin, long failedLogin, String replicaID, long flags" },//$NON-NLS-1$
                    
            { "MoveSelectTSGlobal", //$NON-NLS-1$
                "Selects TSGlobalTable for MoveUser Test", //$NON-NLS-1$ 
                "select DOMNAME,HOSTNAME,IP,LID from @tab(ts_global)", //$NON-NLS-1$ 
                "", //$NON-NLS-1$ 
                "String domName, String hostName, String ip, long LID" }, //$NON-NLS-1$ 
          
            { "MoveSelectTSGlobalWithDominoName", //$NON-NLS-1$
                "Selects TS_Global record based on Domino Name", //$NON-NLS-1$ 
                "Select DOMNAME,HOSTNAME,IP,LID from @tab(ts_global) where DOMNAME=?", //$NON-NLS-1$
                "String domName", //$NON-NLS-1$        
                "String domName, String hostName, String ip, long LID" }, //$NON-NLS-1$
                
            { "MoveSelectTSGudTS", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select TS_GUD_RECORD_ID, TS_TYPE_FIELD_ID, TS_FOLDER_FIELD_ID, " + //$NON-NLS-1$
                "TS_MOD_TIME_IN_GUD, TS_MOD_TIME_IN_DEVICE, TS_MOD_TIME_IN_BE, TS_LOGICAL_DEL, TS_HASHCODE, TS_SHORT_VALUE, " + //$NON-NLS-1$
                "TS_CACHE1, TS_CACHE2, TS_CACHE3, TS_FOLDER_GUD_RECORD_ID from @tab(ts_gud_timestamp) " + //$NON-NLS-1$
                "where ts_account_id=?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long gudrecordid, long type, long folder, long modtimeingud, long modtimeindevice, long modtimeinbe, " + //$NON-NLS-1$ 
                "long logicaldel, long hashcode, byte[] shortvale, long cache1, long cache2, long cache3, long foldergud" }, //$NON-NLS-1$ 
                
            { "MoveSelectTSRecordMap", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select TS_GUD_RECORD_ID, TS_DEVICE_ID, TS_DEVICE_RECORD_ID, TS_TIME_SYNC_IN_DEVICE, " + //$NON-NLS-1$
                "TIME_SENT, TS_TAGGED_FOR_SLOW_SYNC," +      //$NON-NLS-1$
                "TS_REMEMBER, TS_CHANGE_READ," + //$NON-NLS-1$
                "TS_CHANGE_MOVE, TS_CHANGE_DATA, TS_TYPE_FIELD_ID, TS_FOLDER_GUD_RECORD_ID " + //$NON-NLS-1$
                "from @tab(ts_record_mapping) where ts_account_id=?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long gudrecordid, long deviceid, String deviceRecordId, long timesyncindevice, long timesent, " + //$NON-NLS-1$
                "int taggedForSS, byte[] remember," + //$NON-NLS-1$
                "int changeRead, int changeMove, int changeData, long typeFieldId, long folderGudRecordId" }, //$NON-NLS-1$
                
            { "MoveSelectTSSyncTS", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select TS_DEVICE_ID, TS_DEVICE_NAME, TS_DEVICE_DESCRIPTION, TS_TIME_SYNC_IN_GUD, TS_SYNC_COUNT from @tab(TS_SYNC_TIMESTAMP) " + //$NON-NLS-1$
                "where ts_account_id=?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long devId, String deviceName, String devDesc, long syncInGud, long syncCount" }, //$NON-NLS-1$
                
            { "MoveSelectPush", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select SERVER_ID, TS_DEVICE_ID,SMS_ADDRESS, APPSTOSYNC, NOTIFICATION_TYPE, CHANGE_FLAGS, OFFLINE_TIME, " + //$NON-NLS-1$
                "LAST_OPTIMAL_INTERVAL, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS from @tab(PUSH) " + //$NON-NLS-1$
                "where ts_account_id=?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long serverId, long deviceId, String smsAddress, " + //$NON-NLS-1$ 
                "String appsToSync, int notType, byte[] changeFlags, long offlineTime, " + //$NON-NLS-1$ 
                "int last_optimal, int manufacturerProviderId, String manufacturerAddress" }, //$NON-NLS-1$
                
            { "MoveSelectGudEx", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select TS_GUD_RECORD_ID, TS_SEQ, TS_VALUE from @tab(TS_GUD_RECORD_EX) " + //$NON-NLS-1$
                "where ts_account_id =?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long gudrecordid, int seq, byte[] blob" }, //$NON-NLS-1$
                
            { "MoveSelectGuidMap", //$NON-NLS-1$
                "", //$NON-NLS-1$
                 "select CAF_GUID, BACKEND_GUID,TYPE,FOLDER, PCOUNT, FCOUNT " + //$NON-NLS-1$
                 " from @tab(GUIDMAP) where ts_account_id=?", //$NON-NLS-1$
                 "long accountId", //$NON-NLS-1$
                 "long gudrecordid, String backendGUID, int type, String folder, int pcount, int fcount" }, //$NON-NLS-1$
            
            { "MoveSelectSecRecords", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, " + //$NON-NLS-1$
                "EXECUTION_TIME,SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, " + //$NON-NLS-1$
                "APPROVER_ID, APPROVAL_TIME from @tab(SEC_RECORDS) where user_id=?", //$NON-NLS-1$
                "String userId", //$NON-NLS-1$
                "String deviceId, String smsAddress, String nonce, short securityAppFlag, long creationTime, " + //$NON-NLS-1$ 
                "long requestTime, long executionTime, short securityAppFailed,short securityReason, String requester, " + //$NON-NLS-1$ 
                "short approvalFlag, String approver, long approvalTime" }, //$NON-NLS-1$ 
                
            { "MoveSelectTsSyncFolder", //$NON-NLS-1$
                "", //$NON-NLS-1$
                "select TS_TYPE_FIELD_ID, TS_LAST_SYNC_TIME, TS_LAST_SYNC_TIME_HR from @tab(TS_SYNC_TIMESTAMP_FOLDER) " + //$NON-NLS-1$
                "where ts_account_id=?", //$NON-NLS-1$
                "long accountId", //$NON-NLS-1$
                "long type, long lastSync, long lastSyncHR" }, //$NON-NLS-1$ 
                
            { "MoveSelectAllInvMap", //$NON-NLS-1$ 
                "selects all the records for a particular user, for the dump command", //$NON-NLS-1$
                "select devuid, serveruid from @tab(inv_map) where ts_account_id=?", //$NON-NLS-1$
                "long accountid", //$NON-NLS-1$
                "String devuid, String serveruid" }, //$NON-NLS-1$ 
            
            { "MoveSelectUserWithUserName", //$NON-NLS-1$
                "Find an user with a particular user name /username", //$NON-NLS-1$
                "SELECT username, ACCOUNT_ID,orgid,fullname,ustate,fmailserver,fmailfile " + //$NON-NLS-1$
                    "FROM @tab(USERS) WHERE username = ?", //$NON-NLS-1$
                "String inputUserName", //$NON-NLS-1$
                    "String user_name,long account_id,long orgid,String full_name,int ustate,String fmail_server,String fmail_file" }, //$NON-NLS-1$
            
            { "MoveSelectAllDevice", //$NON-NLS-1$
                "Select all from Device for a particular accountID", //$NON-NLS-1$ 
                "SELECT ACCOUNT_ID, ORGID, APPFLAGS, APPFLAGSFAILED, APPROVALDATE, APPROVALFLAG, " + //$NON-NLS-1$ 
                "APPROVERID, ASLIMITED, AUTOAPPWIPE, BANNED, DEVCSCENCRYPT, DEVCENCRYPTION, " + //$NON-NLS-1$ 
                "DEVCERRCODE, DEVCINACTIVITY, DEVCINACTIVITYV, DEVCPWENABLE, " + //$NON-NLS-1$ 
                "DEVCPWLEN, DEVCPWLENV, DEVCPWSTERNV, DEVCPWSTREN, " + //$NON-NLS-1$ 
                "DEVCWIPELOCAL, DEVPAPPROVALENABLE, DEVPAPPROVALNUMBER, DEVPSCEACTION, " + //$NON-NLS-1$ 
                "DEVPSCENCRYPT, DEVPAPPLENCRYPTION, DEVPBANCAMERA, DEVPBANCAMERAACTION, " + //$NON-NLS-1$ 
                "DEVPBANUNSECURE, DEVPBANUNSECUREACTION, DEVPENCRYPTION, " + //$NON-NLS-1$ 
                "DEVPINACTIVITY, DEVPMAXATT, DEVPPWACTION, DEVPPWCOMPLEX, " + //$NON-NLS-1$ 
                "DEVPPWCOMPLEXNUM, DEVPPWCONSECNUM, DEVPPWENABLE, DEVPPWEXPIRATION, " + //$NON-NLS-1$ 
                "DEVPPWHISTORY, DEVPPWINACTION, DEVPPWLEN, DEVPPWMAXREPEATEDCHAR, " + //$NON-NLS-1$ 
                "DEVPPWREQALPHANUMERIC, DEVPPWREQUPPERLOWER, DEVPPWTYPE, DEVPPWTACTION, " + //$NON-NLS-1$ 
                "DEVPWIPEENABLE, DEVPWIPELOCAL, " + //$NON-NLS-1$ 
                "DEVICE_CONN_TIME," + //$NON-NLS-1$
                "DEVICE_LEVEL, DEVICE_PROVIDER, " + //$NON-NLS-1$ 
                "DEVICE_TYPE, DEVICEID, " + //$NON-NLS-1$ 
                "FAILEDREASONCODE, LASTSYNCTIME, " + //$NON-NLS-1$ 
                "NOTIFICATIONTYPE, SECPOLICYLEVEL, " + //$NON-NLS-1$ 
                "SECURITYPENDING, SMSADDRESS, " + //$NON-NLS-1$ 
                "USERNAME, WIPECONFIRMED, " + //$NON-NLS-1$ 
                "WIPEREQUESTED, WIPESUPPORTED, " + //$NON-NLS-1$
                "DEVPEXTERNALDOMAIN, " + //$NON-NLS-1$
                "EXTEMAILSUPPORTED , POLICY_COMPLIANCE, ACCESS_STATUS, DEVICE_WIPE_OPTIONS, WIPE_REQUEST_STATUS, " + 
                "DEVCDEVICEENCRYPTED, DEVCCOMPLEXPWSUPPORT, DEVCDEVICEENCRYPTIONSUPPORT, DEVCBANCAMERASUPPORT, "
                + "DEVPAPPLEVELPW, DEVPDISABLELOCALPWSTORAGE, DEVPDISABLECOPYTOCLIPBOARD, DEVPDISABLEEXPORTATTACHMENTS, "
                + "APPLLEVELPWSUPPORT, DEVPAPPLEVELPWTIMEOUT, DEVPAPPLEVELPWWIPEENABLE, DEVPAPPLEVELPWWIPECOUNT, "
                + "DEVPAPPLEVELPWSTRENGTH , DEVPAPPLEVELPWLEN, DEVPAPPLEVELPWEXPIRATION, DEVPAPPLEVELPWHISTORY, DEVPAPPLEVELPWCOMPLEX, " +
                "DELETION_STATE, " + 
                "REGISTRATION_TIME, " +
                "MOD_TIME, " +
                "EMAIL_INTERNET "+ 
                "from @tab(device) where ACCOUNT_ID=?", //$NON-NLS-1$
                 "long accountId", //$NON-NLS-1$
                 "long account_id, long orgid, int appflags, int appflagsfailed, long approvalDate, String approvalflag, String approverid," +//$NON-NLS-1$
                 "String aslimited, String autoappwipe, String banned, String devcscencrypt, String devcencryption, String devcerrcode," + //$NON-NLS-1$ 
                 "String devcinactivity, String devcinactivityv, String devcpwenable, String devcpwlen, String devcpwlenv, String devcpwsternv, " + //$NON-NLS-1$ 
                 "String devcpwstren, String devcwipelocal, String devpapprovalenable, String devpapprovalnumber, String devpsceaction, " + //$NON-NLS-1$ 
                 "String devpscencrypt, String devpapplencryption, String devpbancamera, String devpbancameraaction, String devpbanunsecure, " + //$NON-NLS-1$ 
                 "String devpbanunsecureaction, String devpencryption, String devpinactivity, String devpmaxatt, String devppwaction, String devppwcomplex, " + //$NON-NLS-1$ 
                 "String devppwcomplexnum, String devppwconsecnum, String devppwenable, String devppwexpiration, String devppwhistory, String devppwinaction, " + //$NON-NLS-1$ 
                 "String devppwlen, String devppwmaxrepeatedchar, String devppwreqalphanumeric, String devppwrequpperlower, String devppwtype, String devppwtaction, " + //$NON-NLS-1$ 
                 "String devpwipeenable, String devpwipelocal, long device_conn_time, " +
                 "String device_level, String device_provider, " +//$NON-NLS-1$ 
                 "String device_type, String deviceid, int failedreasoncode, long lastsynctime, " + //$NON-NLS-1$ 
                 "String notificationtype, String secpolicylevel, String securitypending, String smsaddress, String username, long wipeconfirmed, " + //$NON-NLS-1$ 
                 "long wiperequested, String wipesupported, String devpexternaldomain,"  //$NON-NLS-1$
                 +"String extemailsupported, int policy_compliance, int access_status, String device_wipe_options, String wipe_request_status, "
                 + "String devcdeviceencrypted, String devccomplexpwsupport, String devcdeviceencryptionsupport, String devcbancamerasupport,"
                 + " String devpapplevelpw, String devpdisablelocalpwstorage, String devpdisablecopytoclipboard, String devpdisableexportattachments,"
                 + " String appllevelpwsupport, String devpapplevelpwtimeout, String devpapplevelpwwipeenable, String devpapplevelpwwipecount,"
                 + "String devpapplevelpwstrength , String devpapplevelpwlen, String devpapplevelpwexpiration, String devpapplevelpwhistory, String devpapplevelpwcomplex, int deletion_state,"+
                " Timestamp registration_time,"
                 + "Timestamp mod_time,"
                 +"String email_internet"},
                
            { "MoveSelectTsFieldName" , "Select the TS_FIELD_NAME based on a TS_FIELD_NAME_ID", //$NON-NLS-2$
                    "SELECT ts_field_name FROM @tab(ts_field_name) WHERE ts_field_name_id=?", //$NON-NLS-1$
                    "long tsfieldnameid", //$NON-NLS-1$
                    "String tsfieldname" }, //$NON-NLS-1$
                    
            { "MoveSelectTsFieldNameId" , "Select the TS_FIELD_NAME_ID based on a TS_FIELD_NAME", //$NON-NLS-2$
                    "SELECT ts_field_name_id FROM @tab(ts_field_name) WHERE ts_field_name=?", //$NON-NLS-1$
                    "String tsfieldnamename", //$NON-NLS-1$
                    "long tsfieldnameid" }, //$NON-NLS-1$
                    
            { "MoveSelectTsFieldNameAll" , "Select all from TS_FIELD_NAME", //$NON-NLS-2$
                    "SELECT ts_field_name_id, ts_field_name FROM @tab(ts_field_name)", //$NON-NLS-1$
                    "",
                    "long tsFieldNameID, String tsFieldName" }, //$NON-NLS-1$
                    
                    
            { "MoveSelectCalInstanceMap", "selects for a specific AccountId, AppointmentId, DeviceId", //$NON-NLS-1$ //$NON-NLS-3$
                "select appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date from " + //$NON-NLS-1$
                              "@tab(CAL_INSTANCE_MAP) "+ //$NON-NLS-1$
                              "where ts_account_id=?", //$NON-NLS-1$
                                "long accountid,", //$NON-NLS-1$
                                " String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date" },//$NON-NLS-1$
            
            { "MoveSelectSchema", "Select the schema of the receiving database.", //$NON-NLS-1$ //$NON-NLS-2$
                "SELECT DATAVERSION FROM @tab(schemaversion)", "", "String schemaVersion" }, //$NON-NLS-1$ //$NON-NLS-2$

            { "MoveSelectGraduatedSync", "Select all information from graduated_sync", "select TS_ACCOUNT_ID, PIM_TYPE, GS_STATE, START_TIME from @tab(graduated_sync) where ts_account_id=?", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    "long accountID", "long tsAccountId, int pimType, int gsState, long startTime" }, //$NON-NLS-1$ //$NON-NLS-2$

            { "MoveSelectAccountNotMoved", "Select number of users that do not have a move state", //$NON-NLS-1$ //$NON-NLS-2$
                    "select @top(?rowLimit) " + //$NON-NLS-1$
                        "ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS " + //$NON-NLS-1$
                        "from @tab(account) where " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>?" + //$NON-NLS-1$
                        " @notderby(ORDER BY ACCOUNT_ID ASC) " + //$NON-NLS-1$
                        "@fetch(?rowLimit)", //$NON-NLS-1$
                    "long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8, RowLimit rowLimit", //$NON-NLS-1$
                    "long retAccountId, String loginName, long loginHash, long lastLogin, long failedLogin, String replicaID" }, //$NON-NLS-1$
            { "MoveSelectCountAccountNotMoved", "Select count of users that do not have a move state", //$NON-NLS-1$ //$NON-NLS-2$
                    "select count(*) " + //$NON-NLS-1$
                        "from @tab(account) where " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>? and " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>1 and flags<>?", //$NON-NLS-1$
                    "long flag1, long flag2, long flag3, long flag4, long flag5, long flag6, long flag7, long flag8", //$NON-NLS-1$
                    "long count" }, //$NON-NLS-1$

            { "MoveSelectAccountsInMoveState", "Select all users that have a specific move state", //$NON-NLS-1$ //$NON-NLS-2$
                    "select ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS from @tab(account) where " +                                  //$NON-NLS-1$
                    "MOD((flags/?),2)<>0 or flags=?", //$NON-NLS-1$
                    "long flag1,long flag2", //$NON-NLS-1$
                    "long retAccountId, String loginName, long loginHash, long lastLogin, long failedLogin, String replicaID,long flags" }, //$NON-NLS-1$
                    
            { "MoveSelectCountAccountsInMoveStateAlg", "Select count users that have a specific move state", //$NON-NLS-1$ //$NON-NLS-2$
                    "select count(*) from @tab(account) where " + //$NON-NLS-1$
                        "MOD((flags/?),2)<>0 or flags=?", //$NON-NLS-1$
                    "long flag1, long flag2", //$NON-NLS-1$
                    "long count" }, //$NON-NLS-1$
                    
            { "MoveSelectAccountsAllMoveState", "Select all users that have a specific move state", //$NON-NLS-1$ //$NON-NLS-2$
                    "select ACCOUNT_ID,LOGIN_NAME,LOGIN_NAME_HASH,LAST_TIME_LOGIN,FAILED_LOGIN,REPLICA_ID,FLAGS from @tab(account) where " +  //$NON-NLS-1$
                    "MOD((flags/?),2)<>0 or flags=? or " + //$NON-NLS-1$
                    "MOD((flags/?),2)<>0 or flags=? or " + //$NON-NLS-1$
                    "MOD((flags/?),2)<>0 or flags=? or " + //$NON-NLS-1$
                    "MOD((flags/?),2)<>0 or flags=?", //$NON-NLS-1$
                    "long flag1,long flag2,long flag3,long flag4,long flag5,long flag6, long flag7, long flag8", //$NON-NLS-1$
                    "long retAccountId, String loginName, long loginHash, long lastLogin, long failedLogin, String replicaID,long flags" }, //$NON-NLS-1$  
                    
            { "MoveSelectDupGuidMap", "If a result is returned, then the GUIDMAP has duplicates for the account.", //$NON-NLS-1$ //$NON-NLS-2$
                    "Select CAF_GUID from @tab(GUIDMAP) where TS_ACCOUNT_ID=? group by CAF_GUID having count(*) > 1",//CAF_GUID //$NON-NLS-1$
                    "long accountId",//TS_ACCOUNT_ID //$NON-NLS-1$
                    "long guid" },//CAF_GUID //$NON-NLS-1$
                    
            { "SelectMoveUserWithAccountId" , "Selects the MOVE_USER row with the specified Account_Id",                  //$NON-NLS-2$
              "select domname, flags from @tab(move_user) where account_id=?", "long accountId", //$NON-NLS-1$ //$NON-NLS-2$
              "String domName, long flag" }, //$NON-NLS-1$

            { "SelectMoveUserWithDomName" , "Selects the MOVE_USER row with the specified Domino Name",                  //$NON-NLS-2$
              "select account_id, flags from @tab(move_user) where domname=?", "String domName", //$NON-NLS-1$ //$NON-NLS-2$
              "long accountId, long flag" }, //$NON-NLS-1$
              
            { "MoveSelectBindForUser", "Selects the bind row for the user.",                                  //$NON-NLS-2$
                "select account_id,locked from @tab(bind) where account_id=?", "long accountId",             //$NON-NLS-1$ //$NON-NLS-2$
                "long account_id, Timestamp locked" },   //$NON-NLS-1$
                
                { "MoveSelectAllMoveUser", "Selects all from the MOVE_USER table.", //$NON-NLS-1$ //$NON-NLS-2$
                    "select account_id, domname, flags from @tab(MOVE_USER)", "", //$NON-NLS-1$ //$NON-NLS-2$
                    "long accountId, String domName, long flags" },               //$NON-NLS-1$
                    
                    { "MoveSelectLIDforSite", "Selects the lids and domino names for all servers on site 1", //$NON-NLS-1$ //$NON-NLS-2$
                        "select lid, domname from @tab(ts_global) where site=?", "int site", //$NON-NLS-1$ //$NON-NLS-2$
                        "long serverLid, String domName" }     //$NON-NLS-1$        
        };

    /**
     * Update rows hold four strings, with no result list: name, description, SQL and parameters.
     * When a column is added to an insert, the column list, the VALUES placeholders and the
     * parameter list must each grow at the same position. Otherwise values bind to the wrong
     * columns. InsertListenerMove writes the literal 0 into SEQ, so its twelve columns take eleven
     * placeholders and eleven parameters. The two folder-migration updates list the new folder id
     * first, because the SET placeholder comes before the WHERE placeholders. Most deletes are
     * keyed by ts_account_id or account_id. Others match login_name, username, user_id or pname,
     * so those take a String rather than a long.
     */
    protected static final String[][] u_query =
        { { "InsertAccountMove", "Push account data into receiving database.", //$NON-NLS-1$ //$NON-NLS-2$
            "insert into @tab(account) (account_id, login_name, " +                                               //$NON-NLS-1$
                "login_name_hash, last_time_login, failed_login, " +                                              //$NON-NLS-1$
                "replica_Id, flags) values (?,?,?,?,?,?,?)", //$NON-NLS-1$
                "long accountId, String loginName, hash loginName, " +                                            //$NON-NLS-1$
                "long lastTimeLogin, long failedLogin, String replicaId, long flags" },    //$NON-NLS-1$

            { "InsertRecordMappingMove", "This class contains the SQL to TBD.", //$NON-NLS-1$ //$NON-NLS-2$
              "insert into @tab(ts_record_mapping) " +                                      //$NON-NLS-1$
                  "(ts_account_id," +                                                       //$NON-NLS-1$
                   "ts_gud_record_id," +                                                    //$NON-NLS-1$
                   "ts_device_id, " +                                                       //$NON-NLS-1$
                   "ts_device_record_id," +                                                 //$NON-NLS-1$
                   "ts_time_sync_in_device," +                                              //$NON-NLS-1$
                   "time_sent, " +                                                          //$NON-NLS-1$
                   "ts_remember, ts_change_data, ts_type_field_id, ts_folder_gud_record_id)" + //$NON-NLS-1$
                "values (?,?,?,?,?,?,?,?,?,?)",                                             //$NON-NLS-1$
              "long accountId, long gudRecordId, long deviceId, String deviceRecordId," + //$NON-NLS-1$
              "long timeSyncInDevice,long timeSent, byte[] tsRemember, int tsChangeData, long tsTypeId, long tsFolderGudRecId" }, //$NON-NLS-1$

            { "InsertSyncTimestampMove", "This class contains the SQL to TBD.", //$NON-NLS-1$ //$NON-NLS-2$
                "insert into @tab(ts_sync_timestamp) (ts_account_id, ts_device_id, " +     //$NON-NLS-1$
                    "ts_device_name, ts_device_description, ts_time_sync_in_gud, " +       //$NON-NLS-1$
                    "ts_sync_count) values (?, ?, ?, ?, ?, ?)",                            //$NON-NLS-1$
                "long accountId, long deviceId, String deviceName, String deviceDescription, " +           //$NON-NLS-1$
                "long timeSyncInGud, long tsSyncCount" }, //$NON-NLS-1$

            { "UpdateRecordMappingMigrateFolderGudRecMove",                                                   //$NON-NLS-1$
                "This class contains the SQL to update folder the record resides in",                         //$NON-NLS-1$
                "update @tab(ts_record_mapping) " +                                                           //$NON-NLS-1$
                "set ts_folder_gud_record_id=? " +                                                            //$NON-NLS-1$
                "where ts_account_id=? and ts_type_field_id=? and ts_folder_gud_record_id=?",                 //$NON-NLS-1$
                "long newTsFolderGudRecordId, long accountId," +                                              //$NON-NLS-1$
                "long typeFieldId,long oldTsFolderGudRecordId" },                                             //$NON-NLS-1$

            { "UpdateTsGudTimestampMigrateFolderRecMove",                                                     //$NON-NLS-1$
                    "This class contains the SQL to update folder the folder gud record id for missed TS_GUD_TIMESTAMP records.", //$NON-NLS-1$
                    "UPDATE ts_gud_timestamp SET TS_FOLDER_GUD_RECORD_ID=? " +                                //$NON-NLS-1$
                    "WHERE TS_ACCOUNT_ID=? AND TS_TYPE_FIELD_ID=? AND TS_FOLDER_GUD_RECORD_ID=?",              //$NON-NLS-1$
                    "long newTsFolderGudRecordId, long accountId, long typeFieldId, long oldTsFolderGudRecordId"},           //$NON-NLS-1$ //$NON-NLS-2$

        
            { "InsertListenerMove","SQL_INSERT_LISTENER",                                                     //$NON-NLS-1$
                "INSERT INTO @tab(push) " +                                                                   //$NON-NLS-1$
                "(SERVER_ID, TS_ACCOUNT_ID, TS_DEVICE_ID, SMS_ADDRESS, NOTIFICATION_TYPE, " +                 //$NON-NLS-1$
                    "CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, SEQ, APPSTOSYNC, MANUFACTURER_PROVIDER_ID, MANUFACTURER_ADDRESS) " +   //$NON-NLS-1$
                "VALUES(?,?,?,?,?,?,?,?,0,?,?,?)",                                                            //$NON-NLS-1$
                        "long serverId, long tsAccountId, long tsDeviceId, String smsAddress, short notificationType, " + //$NON-NLS-1$
                        "byte[] changeFlags, long offlineTime, int lastOptimalInterval, String appsToSync, int manufacturerProviderId, String manufacturerAddress"},    //$NON-NLS-1$
                        
            {"InsertGudRecordExMove", "This class contains the SQL to TBD.", //$NON-NLS-1$ //$NON-NLS-2$
                      "insert into @tab(ts_gud_record_ex) (ts_account_id, ts_gud_record_id, ts_seq, ts_value) " +            //$NON-NLS-1$
                      "values (?, ?, ?, ?)",                                             //$NON-NLS-1$
                              "long accountId, long gudRecordId, int seq, byte[] value"},         //$NON-NLS-1$
                              
            { "InsertGuidMappingInsertLongMove","SQL_INSERT_MAPPING_INSERT_LONG", //$NON-NLS-2$
                       "INSERT INTO @tab(guidmap) (CAF_GUID, BACKEND_GUID, TYPE, TS_ACCOUNT_ID,FOLDER) " + //$NON-NLS-1$
                       "VALUES(?,?,?,?,?)", //$NON-NLS-1$
                       "long lguid, String guid, int infoType, long tsAccountID, String folder" }, //$NON-NLS-1$
        
            {"InsertSecurityRecordMove", "SQL_INSERT_SECURITY_RECORD", //$NON-NLS-1$ //$NON-NLS-2$
                        "INSERT INTO @tab(SEC_RECORDS) " + //$NON-NLS-1$
                        "(USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, " +//$NON-NLS-1$
                        "EXECUTION_TIME, SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, " + //$NON-NLS-1$
                        "APPROVAL_FLAG, APPROVER_ID, APPROVAL_TIME) " + //$NON-NLS-1$
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?)", //$NON-NLS-1$ 
                        "String userId, String deviceId, String smsAddress, String nonce, short appFlags, long timeCreated, " + //$NON-NLS-1$
                        "long timeRequested, long timeExecuted, short appFlagsFailed, short reasonCode, String requesterId, " + //$NON-NLS-1$
                        "short approvalFlag, String approverID, long approvalTime" }, //$NON-NLS-1$
                        
            { "InsertFilterDataMove", "SQL_INSERT_INSERT_FILTER_DATA", //$NON-NLS-1$ //$NON-NLS-2$ 
                        "INSERT INTO @tab(TS_FILTERS) " +                                   //$NON-NLS-1$
                        "(ACCOUNT_ID,FILTER_LIST) VALUES (?,?)", //$NON-NLS-1$ 
                        "long tsAccountID, byte[] filterList" },     //$NON-NLS-1$ 
                        
            {"InsertSyncTimestampFolderMove", //$NON-NLS-1$
                "Creates the last sync time for the given folder type " + //$NON-NLS-1$
                    "for a user.  This is part of the first sync prime sync " + //$NON-NLS-1$
                    "for folders.", //$NON-NLS-1$
                    "insert into @tab(ts_sync_timestamp_folder) " + //$NON-NLS-1$
                    "(ts_last_sync_time,ts_last_sync_time_hr,ts_account_id,ts_type_field_id)values(?,?,?,?)", //$NON-NLS-1$
                    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type" }, //$NON-NLS-1$
                    
            { "InsertInvMapMove" , "This class contains the SQL to update the version number.", //$NON-NLS-1$ //$NON-NLS-2$
                            "insert into @tab(inv_map) " +                                      //$NON-NLS-1$
                                  "(ts_account_id, DEVUID, SERVERUID) " +                       //$NON-NLS-1$
                                  "VALUES(?,?,?)", //$NON-NLS-1$
                                  "" +                                                          //$NON-NLS-1$
                                  "long accountId, String devuid, String serveruid" },          //$NON-NLS-1$
                                  
            { "NewUserAccountsMove" , "Insert a new user record",  //$NON-NLS-2$
                              "INSERT INTO @tab(USERS) " +                                     //$NON-NLS-1$
                                  "(username, ACCOUNT_ID, fmailserver, fmailfile, ustate, orgid) " + //$NON-NLS-1$
                                  "VALUES (?,?,?,?,?,?)",     //$NON-NLS-1$
                                  "String user_name,long account_id,String server_name,String mail_file,int u_state,long orgid" },      //$NON-NLS-1$
                                  
            { "InsertDeviceMove", "Insert used when copying another device record in its entirety", //$NON-NLS-1$ //$NON-NLS-2$
                "INSERT INTO @tab(DEVICE) " +                                                                        //$NON-NLS-1$
                "(account_id,appFlags,appFlagsFailed,approvalFlag,approverID,asLimited,autoAppWipe,banned," +        //$NON-NLS-1$
                    "devCSCEncrypt,devCencryption,devCerrCode,devCinactivity,devCinactivityV,devCpwEnable," +        //$NON-NLS-1$
                    "devCpwLen,devCpwLenV,devCpwSternV,devCpwStren,devCwipeLocal,devPApprovalEnable," +              //$NON-NLS-1$
                    "devPApprovalNumber,devPSCEAction,devPSCEncrypt,devPapplEncryption,devPbanCamera," +             //$NON-NLS-1$
                    "devPbanCameraAction,devPbanUnsecure,devPbanUnsecureAction,devPencryption,devPinactivity," +     //$NON-NLS-1$
                    "devPmaxAtt,devPpwAction,devPpwComplex,devPpwComplexNum,devPpwConsecNum,devPpwEnable," +         //$NON-NLS-1$
                    "devPpwExpiration,devPpwHistory,devPpwInaction,devPpwLen,devPpwMaxRepeatedChar," +               //$NON-NLS-1$
                    "devPpwReqAlphanumeric,devPpwReqUpperLower,devPpwType,devPpwTaction,devPwipeEnable," +           //$NON-NLS-1$
                    "devPwipeLocal,device_level,device_provider,device_type,deviceid," +                             //$NON-NLS-1$
                    "failedReasonCode,notificationType,secPolicyLevel,securityPending,smsAddress," +                 //$NON-NLS-1$
                    "username,wipeSupported,devPExternalDomain,extEmailSupported,POLICY_COMPLIANCE," +               //$NON-NLS-1$
                    "ACCESS_STATUS,DEVICE_WIPE_OPTIONS,WIPE_REQUEST_STATUS,devCdeviceEncrypted,devCcomplexPwSupport,"+ //$NON-NLS-1$
                    "devCdeviceEncryptionSupport,devCBanCameraSupport,devPAppLevelPw,devPdisableLocalPwStorage,"+   //$NON-NLS-1$
                    "devPdisableCopyToClipboard,devPdisableExportAttachments,applLevelPwSupport," +                 //$NON-NLS-1$
                    "devPAppLevelPwTimeout,devPappLevelPwWipeEnable,devPappLevelPwWipeCount, deletion_state, orgid," + //$NON-NLS-1$
                    "devPAppLevelPwStrength,devPAppLevelpwLen,devPAppLevelpwExpiration," +                           //$NON-NLS-1$
                    "devPAppLevelpwHistory,devPAppLevelpwComplex,approvalDate, device_conn_time, lastSyncTime, registration_time, " + 
                    "wipeConfirmed, wipeRequested,email_internet, mod_time)" + //$NON-NLS-1$
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?," + //$NON-NLS-1$
                    "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)", //$NON-NLS-1$
                    "long account_id,long appFlags,int appFlagsFailed,String approvalFlag,String approverID,String asLimited," +//$NON-NLS-1$
                    "String autoAppWipe,String banned,String devCSCEncrypt,String devCencryption,String devCerrCode,"+ //$NON-NLS-1$
                    "String devCinactivity,String devCinactivityV,String devCpwEnable,String devCpwLen,String devCpwLenV," + //$NON-NLS-1$
                    "String devCpwSternV,String devCpwStren,String devCwipeLocal,String devPApprovalEnable," + //$NON-NLS-1$
                    "String devPApprovalNumber,String devPSCEAction,String devPSCEncrypt,String devPapplEncryption," +   //$NON-NLS-1$
                    "String devPbanCamera,String devPbanCameraAction,String devPbanUnsecure,String devPbanUnsecureAction," + //$NON-NLS-1$
                    "String devPencryption,String devPinactivity,String devPmaxAtt,String devPpwAction,String devPpwComplex,"+  //$NON-NLS-1$
                    "String devPpwComplexNum,String devPpwConsecNum,String devPpwEnable,String devPpwExpiration," + //$NON-NLS-1$
                    "String devPpwHistory,String devPpwInaction,String devPpwLen,String devPpwMaxRepeatedChar," + //$NON-NLS-1$
                    "String devPpwReqAlphanumeric,String devPpwReqUpperLower,String devPpwType,String devPpwTaction," + //$NON-NLS-1$
                    "String devPwipeEnable,String devPwipeLocal,String device_level,String device_provider,String device_type," + //$NON-NLS-1$
                    "String deviceid,int failedReasonCode,String notificationType,String secPolicyLevel," +  //$NON-NLS-1$
                    "String securityPending,String smsAddress,String username,String wipeSupported," + //$NON-NLS-1$
                    "String devPExternalDomain,String extEmailSupported,int POLICY_COMPLIANCE," + //$NON-NLS-1$
                    "int ACCESS_STATUS,String DEVICE_WIPE_OPTIONS," +  //$NON-NLS-1$
                    "String WIPE_REQUEST_STATUS,String devCdeviceEncrypted,String devCcomplexPwSupport,"+ //$NON-NLS-1$
                    "String devCdeviceEncryptionSupport,String devCBanCameraSupport, String devPAppLevelPw," +            //$NON-NLS-1$
                    "String devPdisableLocalPwStorage,String devPdisableCopyToClipboard,String devPdisableExportAttachments, " + //$NON-NLS-1$
                    "String applLevelPwSupport,String devPAppLevelPwTimeout," +                                                                          //$NON-NLS-1$
                    "String devPappLevelPwWipeEnable, String devPappLevelPwWipeCount," +               //$NON-NLS-1$
                    "int deletion_state, long orgid, "+                            //$NON-NLS-1$
                    "String devPAppLevelPwStrength, String devPAppLevelpwLen,String devPAppLevelpwExpiration," +                         //$NON-NLS-1$
                    "String devPAppLevelpwHistory, String devPAppLevelpwComplex,long approval_date, long device_conn_time, long lastSyncTime, Timestamp registration_time, " + 
                    "long wipeConfirmed, long wipeRequested,String email_internet, Timestamp mod_time"}, //$NON-NLS-1$
                    
            { "InsertLogSettings" , "Insert a row in LogSettings", //$NON-NLS-2$
                    "insert into @tab(LOGSETTINGS) (pname, pvalue) values (?,?)", //$NON-NLS-1$
                    "String pname, String pvalue" }, //$NON-NLS-1$
                    
            { "InsertCalInstanceMapMove" , "Insert a row in CAL_INSTANCE_MAP.", //$NON-NLS-2$
                              "insert into @tab(CAL_INSTANCE_MAP) " + //$NON-NLS-1$
                                    "(ts_account_id, appt_unid, ts_device_id, offset, backend_dates, device_dates, rrule, start_date) " +  //$NON-NLS-1$
                                    "VALUES(?,?,?,?,?,?,?,?)", //$NON-NLS-1$
                                    "long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date" }, //$NON-NLS-1$
                                    
            { "InsertTsFieldNameMove" , "Insert a row in TS_Field_Name", //$NON-NLS-2$
                    "insert into @tab(TS_FIELD_NAME) (ts_field_name_id, ts_field_name) values (?,?)", //$NON-NLS-1$
                    "long tsFieldNameId, String tsFieldName" }, //$NON-NLS-1$
                    
            {"InsertGudTimestampMove", "This class contains the to insert a new ts_gud_timestamp.", //$NON-NLS-1$ //$NON-NLS-2$
                        "insert into @tab(ts_gud_timestamp) (ts_account_id, ts_gud_record_id, ts_type_field_id, " + //$NON-NLS-1$
                                "ts_folder_field_id, ts_mod_time_in_gud, ts_mod_time_in_device, ts_mod_time_in_be, " + //$NON-NLS-1$
                                "ts_logical_del, ts_short_value, ts_hashcode, ts_cache1, ts_cache2, ts_cache3, " +  //$NON-NLS-1$
                                "ts_folder_gud_record_id) " + //$NON-NLS-1$
                                "values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", //$NON-NLS-1$
                                "long accountId, long gudRecordId, long typeFieldId, long folderFieldId, " + //$NON-NLS-1$
                                "long modTimeInGud, long modTimeInDevice, long modTimeInBE, " +  //$NON-NLS-1$
                                " int logicalDel, byte[] shortValue, int hashcode, long cache1, long cache2, long cache3, " +  //$NON-NLS-1$ //$NON-NLS-2$
                                "long folderGudRecordId" }, //$NON-NLS-1$
                                
            { "InsertGraduatedSyncMove", "Insert row into graduated_sync", //$NON-NLS-1$ //$NON-NLS-2$
                "insert into @tab(graduated_sync) (ts_account_id, pim_type, gs_state, start_time) values (?,?,?,?)", //$NON-NLS-1$
                "long tsAccountId, int pimType, int gsState, long startTime" }, //$NON-NLS-1$
                
            { "InsertMoveUserMove", "Insert into Move_User a row with account, domname, flags", //$NON-NLS-1$ //$NON-NLS-2$
                "insert into @tab(move_user) (account_id, domname, flags) values (?,?,?)", //$NON-NLS-1$
                "long accountId, String domName, long flags" }, //$NON-NLS-1$
                
            { "DeleteMoveUserMove", "Delete from Move_User a row with accountId, domName, flags", //$NON-NLS-1$ //$NON-NLS-2$
                "delete from @tab(move_user) where account_id=?", //$NON-NLS-1$
                "long accountId" },  //$NON-NLS-1$
              
            { "DeleteAccountByUserMove", "Delete from Account by user_name", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(account) WHERE login_name=?", //$NON-NLS-1$
                "String user" }, //$NON-NLS-1$      

            { "DeleteTsFiltersMove", "Delete from Ts_Filters by Account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(ts_filters) WHERE account_id=?", //$NON-NLS-1$
                "long accountId" }, //$NON-NLS-1$
                
            { "DeleteDeviceMove", "Delete from Device by Account_Id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(device) WHERE username=?", //$NON-NLS-1$
                "String username" }, //$NON-NLS-1$
                
            { "DeleteLogSettingsMove", "Delete from LogSettings by pname", //$NON-NLS-1$ //$NON-NLS-2$
                "delete from @tab(logsettings) where pname=?", //$NON-NLS-1$
                "String pname" }, //$NON-NLS-1$
                
            { "DeleteTsGudTimestampMove", "Delete from TS_GUD_TIMESTAMP by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(ts_gud_timestamp) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" }, //$NON-NLS-1$      

            { "DeleteTsSyncTimestampMove", "Delete from TS_SYNC_TIMESTAMP by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(ts_sync_timestamp) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" }, //$NON-NLS-1$
            
            { "DeleteGuidMapMove", "Delete from GUIDMAP by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(guidmap) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" }, //$NON-NLS-1$
                
            { "DeleteGraduatedSyncMove", "Delete from GRADUATED_SYNC by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(graduated_sync) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" },  //$NON-NLS-1$
                
            { "DeleteTsGudRecordExMove", "Delete from TS_GUD_RECORD_EX by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(ts_gud_record_ex) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" }, //$NON-NLS-1$ 
                
            { "DeletePushMove", "Delete from Push by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(push) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" },  //$NON-NLS-1$
                
            { "DeleteTsRecordMappingMove", "Delete from TS_RECORD_MAPPING by ts_account_id", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(TS_RECORD_MAPPING) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAcccountId" }, //$NON-NLS-1$
                
            { "DeleteSecRecordsMove", "Delete from SEC_RECORDS by user", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(sec_records) WHERE user_id=?", //$NON-NLS-1$
                "String userId" }, //$NON-NLS-1$
                
            { "DeleteTsSyncTimestampFolderMove", "Delete from TS_SYNC_TIMESTAMP_FOLDER by tsAccountId", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(ts_sync_timestamp_folder) WHERE ts_account_id=?", //$NON-NLS-1$
                "long ts_account_id" }, //$NON-NLS-1$
                
            { "DeleteInvMapMove", "Delete from INV_MAP by tsAccountId", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(inv_map) WHERE ts_account_id=?", //$NON-NLS-1$
                "long tsAccountId" },    //$NON-NLS-1$
                
            { "DeleteCalInstanceMapMove", "Delete from CAL_INSTANCE_MAP by tsAccountId", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(cal_instance_map) WHERE ts_account_id=?", "long tsAccountId" }, //$NON-NLS-1$
                
            { "DeleteUsersMove", "Delete from USERS by user", //$NON-NLS-1$ //$NON-NLS-2$
                "DELETE FROM @tab(users) WHERE username=?", //$NON-NLS-1$
                "String user" } }; //$NON-NLS-1$         
    
    /**
     * Processes the select table first and then the update table, and ignores argv. IOException is
     * declared so a checked failure from buildFiles ends the run. If the first call throws, the
     * second call never happens, so the update table is not processed.
     */
    public static void main(String[] argv) throws IOException
    {
        // Hands over the select table, whose rows carry the fifth result entry. The first boolean
        // is true here and false in the next call, and that flag and the table are the only
        // arguments that differ between the two calls. The package string and the two trailing
        // false values are the same in both.
        buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, false); //$NON-NLS-1$
        // Hands over the update table, whose rows have four entries, with the first boolean false.
        // It uses the same package string and trailing flags as the call before it.
        buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, false); //$NON-NLS-1$
    }
    
}
