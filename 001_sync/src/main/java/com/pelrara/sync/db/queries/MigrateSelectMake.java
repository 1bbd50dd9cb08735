/*
 * Holds the table from which the Migrate* query classes are generated, and main passes that whole
 * table to buildFiles, inherited from QueriesMake. Each row of s_query names one class and gives
 * its SQL, its parameter declarations and its result column declarations. Judging by the generated
 * classes in this package, the @tab(name) marker becomes the plain table name in s_SQL. Each
 * result declaration becomes a public ResultRow field read by column position, and each parameter
 * declaration becomes a constructor argument bound to the ? in setParameters. A row with an empty
 * parameter string, such as MigrateSelectInviteeStatus, yields a no-argument constructor and an
 * empty setParameters.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Uses buildFiles from QueriesMake; all the data it supplies is the static s_query table.
 */
public class MigrateSelectMake extends QueriesMake 
{
	/**
	 * Each entry holds five strings in a fixed order: the class name, a second string left empty
	 * in every row here, the SQL, the comma-separated parameter declarations and the
	 * comma-separated result declarations. The result declarations must match the select list in
	 * count and order, because the generated reader fills the first field from column 1, the
	 * second from column 2 and so on. For example, APPT_UNID, STATUS, PURGE_DATE become String
	 * apptUNID, byte[] status, long purgeDate, read by getString(1), getBytes(2) and getLong(3).
	 * Every entry here has at most one ? and at most one parameter. Clauses such as fetch first 2
	 * rows only cap the rows the generated query returns.
	 */
	protected static final String [][] s_query =
	{
		new String[] {"MigrateSelectClientVersions", "", 
				"select CLIENTTYPE, VERSION, ASSIGNMENTLIST, DEFAULTSTATE, FILEIMAGE" +
				" from @tab(CLIENT_VERSIONS) fetch first 2 rows only", "",
				"int clientType, String version, String assignmentlist, short defaultstate, byte[] fileImage"},
				
		new String[] {"MigrateSelectNames", "", 
				"select login_name, account_id, LAST_TIME_LOGIN, FAILED_LOGIN" +
				" from @tab(account)", "",
				"String loginName, long accountId, long lastTime, long failed"},
				
		new String[] {"MigrateSelectAIS", "", 
				"select pim_type, gs_state, start_time" +
				" from @tab(graduated_sync) where ts_account_id=?","long ts_account_id", 
				"int pim_type, int gs_state, long start_time"},
				
		new String[] {"MigrateSelectFieldName", "", 
				"select TS_FIELD_NAME" +
				" from @tab(TS_FIELD_NAME) where TS_FIELD_NAME_ID=?","long tsfieldid",
				"String fieldName"},
						
		new String[] {"MigrateSelectFieldNameId", "", 
				"select TS_FIELD_NAME_ID" +
				" from @tab(TS_FIELD_NAME) where TS_FIELD_NAME=?","String fieldName", 
				"long tsfieldid"},		
				
		new String[] {"MigrateSelect40TSSyncTS", "", 
				"select TS_DEVICE_ID, TS_DEVICE_NAME, TS_DEVICE_DESCRIPTION, TS_TIME_SYNC_IN_GUD, TS_SYNC_COUNT" +
				" from @tab(TS_SYNC_TIMESTAMP) where ts_account_id=? fetch first 20 rows only", "long accountId", 
				"long devId, String deviceName, String devDesc, long syncInGud, long syncCount"},
		
		new String[] {"MigrateSelectCalInstanceMap", "", 
				"select APPT_UNID, TS_DEVICE_ID, OFFSET, BACKEND_DATES, DEVICE_DATES, RRULE, START_DATE" +
				" from @tab(cal_instance_map) where ts_account_id=? ", "long accountId", 
				"String apptUNID, long deviceID, int offset, byte[] backendDates, byte[] deviceDates, String rRule, long startDate"},
		
		
		new String[] {"MigrateSelectSendMail", "", 
				"select TS_DEVICE_ID, MAIL_ID, TIMESENT" +
				" from @tab(sendmail) where ts_account_id=? ", "long accountId", 
				"long deviceID, String mailID, Timestamp timeSent"},
		
		new String[] {"MigrateSelectInviteeStatus", "", 
				"select APPT_UNID, STATUS, PURGE_DATE" +
				" from @tab(invitee_status) ", "", 
				"String apptUNID, byte[] status, long purgeDate"},
				
		new String[] {"MigrateSelectTSGudTS", "", 
				"select TS_GUD_RECORD_ID, TS_TYPE_FIELD_ID, TS_FOLDER_FIELD_ID, TS_MOD_TIME_IN_GUD, " +
				"TS_MOD_TIME_IN_DEVICE, TS_MOD_TIME_IN_BE, TS_LOGICAL_DEL, TS_HASHCODE, TS_SHORT_VALUE, " +
				"TS_CACHE1, TS_CACHE2, TS_CACHE3, TS_FOLDER_GUD_RECORD_ID" +
				" from @tab(ts_gud_timestamp) where ts_account_id=?", "long accountId", 
				"long gudrecordid, long type, long folder, long modtimeingud, long modtimeindevice, " +
				"long modtimeinbe, long logicaldel, long hashcode, byte[] shortvale, " + 
				"long cache1, long cache2, long cache3, long foldergud"},
				
		new String[] {"MigrateSelectTSRecordMap", "", 
				"select TS_GUD_RECORD_ID, TS_DEVICE_ID, TS_DEVICE_RECORD_ID, TS_TIME_SYNC_IN_DEVICE, " + 
				"TIME_SENT, TS_TAGGED_FOR_SLOW_SYNC,TS_REMEMBER, TS_CHANGE_READ," +
				"TS_CHANGE_MOVE, TS_CHANGE_DATA, TS_TYPE_FIELD_ID, TS_FOLDER_GUD_RECORD_ID" +
				" from @tab(ts_record_mapping) where ts_account_id=?", "long accountId", 
				"long gudrecordid, long deviceid, String deviceRecordId, long timesyncindevice, " + 
				"long timesent, int taggedForSS, byte[] remember,int changeRead, int changeMove, " + 
				"int changeData, long typeFieldId, long folderGudRecordId"},
				
		new String[] {"MigrateSelectGuidMap", "", 
				"select CAF_GUID, BACKEND_GUID, TYPE, FOLDER, PCOUNT, FCOUNT" +
				" from @tab(GUIDMAP) where ts_account_id=?", "long accountId", 
				"long gudrecordid, String backendGUID, int type, String folder, int pcount, int fcount"},
				
		new String[] {"MigrateSelectBanneddoc", "", 
				"select CAF_GUID, BACKEND_GUID, TYPE, PCOUNT, FCOUNT, LASTUPDATED " +
				" from @tab(banneddoc) where ts_account_id=?", "long accountId", 
				"long gudrecordid, String backendGUID, int type, int pcount, int fcount, Timestamp mod_time"},
				
		new String[] {"MigrateSelectTsFilters", "", 
				"select filter_list" +
				" from @tab(TS_FILTERS) where ACCOUNT_ID=?", "long accountId", 
				"byte[] filterList"},
				
		new String[] {"MigrateSelectGudEx", "", 
				"select TS_GUD_RECORD_ID, TS_SEQ, TS_VALUE" +
				" from @tab(TS_GUD_RECORD_EX) where ts_account_id =?", "long accountId", 
				"long gudrecordid, int seq, byte[] blob"},
				
		new String[] {"MigrateSelectTsSyncFolder", "", 
				"select TS_TYPE_FIELD_ID, TS_LAST_SYNC_TIME, TS_LAST_SYNC_TIME_HR" +
				" from @tab(TS_SYNC_TIMESTAMP_FOLDER) where ts_account_id=?", "long accountId", 
				"long type, long lastSync, long lastSyncHR"},
				
		new String[] {"MigrateSelectPush", "", 
				"select SERVER_ID, TS_DEVICE_ID,SMS_ADDRESS, APPSTOSYNC, NOTIFICATION_TYPE, " +
				"CHANGE_FLAGS, OFFLINE_TIME, LAST_OPTIMAL_INTERVAL, MANUFACTURER_PROVIDER_ID, "+
				"MANUFACTURER_ADDRESS, CLIENT_UUID, PROTOCOL_VERSION " + 
				"from @tab(PUSH) where ts_account_id=?", "long accountId", 
				"long serverId, long deviceId, String smsAddress, String appsToSync, short notType," +
				" byte[] changeFlags, long offlineTime, int last_optimal," +
				" short manufacturerProviderId, String manufacturerAddress, String clientUUID, short protocolVersion"},
			
		new String[] {"MigrateSelectSecRecords", "", 
				"select DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, " +
				"EXECUTION_TIME,SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, " +
				"APPROVER_ID, APPROVAL_TIME "+
				"from @tab(SEC_RECORDS) where user_id=?", "String userId", 
				"String deviceId, String smsAddress, String nonce, short securityAppFlag, long creationTime, " +
				"long requestTime, long executionTime, short securityAppFailed,short securityReason," +
				" String requester, short approvalFlag, String approver, long approvalTime"},
				
		new String[] {"MigrateSelectRemaining20SecRecords", "", 
					"select USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, " +
					"EXECUTION_TIME,SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, " +
					"APPROVER_ID, APPROVAL_TIME "+
					"from @tab(SEC_RECORDS) fetch first 20 rows only", "", 
					"String userId, String deviceId, String smsAddress, String nonce, short securityAppFlag, long creationTime, " +
					"long requestTime, long executionTime, short securityAppFailed,short securityReason," +
					" String requester, short approvalFlag, String approver, long approvalTime"},
					 
		new String[] {"MigrateSelectInvMap", "", 
				"select DEVUID, SERVERUID " +
				"from @tab(INV_MAP) where ts_account_id=?", "long accountId", 
				"String devuid, String serveruid"}

	};

	/**
	 * Regenerates the query classes into com.pelrara.sync.db.queries. Run it after editing s_query
	 * instead of hand-editing the generated files.
	 */
	public static void main(String[] argv) throws IOException
	{
		// Passes the whole table in one call, so every entry is generated in the same run. The
		// package name and the three flags are handed to buildFiles unchanged, and their effect
		// lies there.
		buildFiles(s_query, true, "com.pelrara.sync.db.queries", true, false);
	}
}
