/*
 * Turns a table of statement rows into Java source files, one final statement class per row,
 * written to the working directory. main hands u_query to buildFiles, which makes an instance and
 * calls build. build runs generate for each row to write Name.new, then lets replaceFile weigh it
 * against Name.java and tallies the outcome it reports. generate parses each row's parameter and
 * result declarations into Column objects and derives a constructor signature from them. It then
 * writes the imports, the SQL constants from writeSql, the fields, the static helpers, the
 * constructor, setParameters and, for selects, nextRow. The IN-list rows of the table are
 * completed when the class is initialised, through markers and numbered.
 */
package com.pelrara.sync.db.queries;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of the query makers. Each row of a maker's table (name, description, SQL with @ tags,
 * parameters and, for a select, result columns) becomes one statement class in the current
 * directory. The table of this class holds the update statements of the sync engine.
 */
public class QueriesMake extends AbstractMaker
{
    /**
     * Holds no state; each run goes through a fresh instance, so hooks overridden in a subclass
     * only take effect on instances of that subclass.
     */
    protected QueriesMake()
    {
    }

    /**
     * Rows: name, description, SQL expression, parameters. A parameter written "hash name" binds
     * the login-name hash of the String parameter of the same name; "RowLimit name" is put into
     * the SQL text where ?name stands instead of being bound.
     */
    protected static final String u_query[][] = {
    {"AFSInsert", "Insert AFSState database record with current_timestamp for LAST_UPDATED.",
    "INSERT INTO @tab(ADAPTIVE_FILTER_SYNC)(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)VALUES(?,?,?,?,?,@sysdate)",
    "long accountId, long deviceId, int pimType, int afsState, long startTime"},

    {"AFSInsertAll", "Insert AFSState database record specifying all values.",
    "INSERT INTO @tab(ADAPTIVE_FILTER_SYNC)(TS_ACCOUNT_ID,TS_DEVICE_ID,PIM_TYPE,AFS_STATE,FILTER_DAYS,LAST_UPDATED)VALUES(?,?,?,?,?,?)",
    "long accountId, long deviceId, int pimType, int afsState, long startTime, Timestamp lastUpdated"},

    {"AFSPromoteUserDevice", "Promote the Adaptive Filter Sync records for a TS account id and TS device id whose AFS_STATE is neither 0 nor 1: set AFS_STATE to 2, increase FILTER_DAYS by the given increment and set LAST_UPDATED to the current timestamp.",
    "Update @tab(ADAPTIVE_FILTER_SYNC)set AFS_STATE=2,FILTER_DAYS=FILTER_DAYS+?,LAST_UPDATED=@sysdate where TS_ACCOUNT_ID=? AND TS_DEVICE_ID=? AND AFS_STATE NOT IN(1,0)",
    "int filterDaysIncrement, long accountId, long deviceId"},

    {"AFSUpdate", "Update of one adaptive_filter_sync row, keyed by account, device and PIM type, that also stamps LAST_UPDATED with the database's own clock.",
    "Update @tab(ADAPTIVE_FILTER_SYNC)set AFS_STATE=?,FILTER_DAYS=?,LAST_UPDATED=@sysdate where TS_ACCOUNT_ID=? and TS_DEVICE_ID=? and PIM_TYPE=?",
    "int afsState, int filterDays, long accountId, long deviceId, int pimType"},

    {"AISInsert", "Inserts one graduated_sync row.",
    "INSERT INTO @tab(GRADUATED_SYNC)(TS_ACCOUNT_ID,PIM_TYPE,GS_STATE,START_TIME)VALUES(?,?,?,?)",
    "long accountId, int pimType, int aisState, long startTime"},

    {"AISPromoteUser", "",
    "Update @tab(GRADUATED_SYNC)set GS_STATE=2,START_TIME=? where TS_ACCOUNT_ID=? AND GS_STATE NOT IN(1,0)",
    "long promoteTime, long accountId"},

    {"AISUpdate", "",
    "Update @tab(GRADUATED_SYNC)set GS_STATE=?,START_TIME=? where TS_ACCOUNT_ID=? and PIM_TYPE=?",
    "int aisState, long startTime, long accountId, int pimType"},

    {"ChangeHistoryInsert", "IMPLEMENTATION NOTE: This statement is FINAL.",
    "INSERT INTO @tab(CHANGE_HISTORY)(TS_ACCOUNT_ID,TIME,TS_DEVICE_NAME,DATA)VALUES(?,@sysdate,?,?)",
    "long accountId, String ts_Device_Name, byte[] data"},

    {"ChangeHistoryPurgeOlderThan", "IMPLEMENTATION NOTE: This statement is FINAL.",
    "DELETE FROM @tab(CHANGE_HISTORY)where TIME<?",
    "Timestamp purgeTime"},

    {"CleanupGudRecordExOrphans", "Deletes ts_gud_record_ex rows across all accounts that have no ts_record_mapping row with the same account and record id; takes no parameters.",
    "DELETE @sql(X)FROM @tab(ts_gud_record_ex;X)WHERE NOT EXISTS(SELECT T.TS_GUD_RECORD_ID FROM @tab(ts_record_mapping;T)WHERE X.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND X.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID)",
    ""},

    {"CleanupGudTimestampCompletedDeletes", "IMPLEMENTATION NOTE: This statement is FINAL.",
    "delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_logical_del<>0 and not exists(select 1 from @tab(ts_record_mapping;b)@derbyconstraint(PK_TS_RECORD_MAP)where b.ts_account_id=? and b.ts_gud_record_id=@tab(ts_gud_timestamp).ts_gud_record_id)",
    "long accountId, long accountId"},

    {"CleanupGudTimestampCompletedDeletesForGudRecordID", "Drop GUD timestamp records of a logically deleted record that no longer has any record mapping.",
    "delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_gud_record_id=? and ts_logical_del<>0 and not exists(select 1 from @tab(ts_record_mapping;b)@derbyconstraint(PK_TS_RECORD_MAP)where b.ts_account_id=? and b.ts_gud_record_id=?)",
    "long accountId, long gudRecordId, long accountId, long gudRecordId"},

    {"CleanupRecordMapCompletedDeletes", "Drop record mappings of completed deletes that no longer have a live GUD timestamp.",
    "delete from @tab(ts_record_mapping)where ts_account_id=? and ts_device_record_id is null and not exists(select 1 from @tab(ts_gud_timestamp;b)@derbyindex(IDX_TS_GUD_TSTAMP_2)where b.ts_account_id=? and b.ts_gud_record_id=@tab(ts_record_mapping).ts_gud_record_id and b.ts_logical_del=0)",
    "long accountId, long accountId"},

    {"ClearRecordMappingForDevRecordID", "Clear the device record id of a record mapping.",
    "update @tab(ts_record_mapping)set ts_device_record_id=null where ts_account_id=? and ts_device_record_id=? and ts_device_id=?",
    "long accountid, String deviceRecordId, long deviceid"},

    {"ClearRecordMappingForGUDId", "Resets one account's mapping row for a GUD record on one device so the record counts as not yet synced and not yet read or moved there.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_device_record_id=null,ts_change_read=0,ts_change_move=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountid, long gudID, long deviceid"},

    {"ClearRecordMappingTaggedForSlowSync", "Clears only the slow-sync tag on one account's mapping row for a GUD record on one device, leaving device record id and change flags untouched.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long gudRecordId, long deviceId"},

    {"CompressTable", "",
    "CALL SYSCS_UTIL.SYSCS_COMPRESS_TABLE('APP',?,1)",
    "String tableName"},

    {"CreateBufferPool", "Creates the DB2 buffer pool TRAVELERBP of tablespace TRAVELERTS.",
    "CREATE BUFFERPOOL TRAVELERBP SIZE AUTOMATIC PAGESIZE 8K",
    ""},

    {"CreateAdminBufferPool", "Creates the DB2 buffer pool TRAVELERADMINBP of tablespace TRAVELERADMINTS.",
    "CREATE BUFFERPOOL TRAVELERADMINBP SIZE AUTOMATIC PAGESIZE 8K",
    ""},

    {"CreateAdminTableSpace", "Creates the DB2 tablespace TRAVELERADMINTS of the administration tables.",
    "CREATE REGULAR TABLESPACE TRAVELERADMINTS PAGESIZE 8K BUFFERPOOL TRAVELERADMINBP",
    ""},

    {"Create8KLargeBufferPool", "Creates the DB2 buffer pool TRAVELER8KBP of tablespace TRAVELER8KTS.",
    "CREATE BUFFERPOOL TRAVELER8KBP SIZE AUTOMATIC PAGESIZE 8K",
    ""},

    {"Create8KLargeTableSpace", "Creates the large DB2 tablespace TRAVELER8KTS.",
    "CREATE LARGE TABLESPACE TRAVELER8KTS PAGESIZE 8K BUFFERPOOL TRAVELER8KBP NO FILE SYSTEM CACHING",
    ""},

    {"CreateTableSpace", "Runs one fixed DDL statement that takes no parameters; each public entry point builds a fresh instance and executes it once.",
    "CREATE REGULAR TABLESPACE TRAVELERTS PAGESIZE 8K BUFFERPOOL TRAVELERBP",
    ""},

    {"DeleteAccountByAccountId", "Deletes account rows by numeric id and returns the affected-row count from executeStatement, so a result of 0 means no matching account.",
    "delete from @tab(account)where account_id=?",
    "long accountId"},

    {"DeleteBindingsForServer", "Deletes all bindings that belong to one server id.",
    "delete from @tab(bind)where SERVER_ID=?",
    "long serverId"},

    {"DeleteBindingsWithInvalidAccountId", "Deletes bindings whose ACCOUNT_ID has no matching row in account; rows whose ACCOUNT_ID is NULL never match, so they are deleted as well.",
    "delete @sql(b)from @tab(BIND;b)where not exists(select 1 from @tab(ACCOUNT;a)where b.account_id=a.account_id)",
    ""},

    {"DeleteBindingsWithInvalidServerId", "Sql: DELETE @sql(b) FROM   @tab(BIND;b) WHERE  NOT EXISTS (SELECT 1 FROM   @tab(TS_GLOBAL;hb) WHERE  b.server_id = hb.lid)",
    "delete @sql(b)from @tab(BIND;b)where not exists(select 1 from @tab(TS_GLOBAL;hb)where b.server_id=hb.LID)",
    ""},

    {"DeleteCalInstanceMap", "Delete from cal_instance_map where ts_account_id=? and appt_unid=? and ts_device_id=?",
    "delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and appt_unid=? and ts_device_id=?",
    "long accountId, String appt_unid, long ts_device_id"},

    {"DeleteCalInstanceMapByAppt", "Delete from cal_instance_map",
    "delete from @tab(CAL_INSTANCE_MAP)where ts_account_id=? and appt_unid=?",
    "long accountId, String appt_unid"},

    {"DeleteGudRecordExById", "Deletes the ts_gud_record_ex row(s) matching both an account and a record id.",
    "delete from @tab(ts_gud_record_ex)where ts_account_id=? and ts_gud_record_id=?",
    "long acctId, long gudRecId"},

    {"DeleteGudTimestampByID", "Deletes ts_gud_timestamp rows for one account and one record id; returns the count from executeStatement.",
    "delete from @tab(ts_gud_timestamp)where ts_account_id=? and ts_gud_record_id=?",
    "long accountId, long tsGudRecordID"},

    {"DeleteInvInfo", "Deletes inv_map rows for one account and one DEVUID string.",
    "delete from @tab(inv_map)where ts_account_id=? and DEVUID=?",
    "long accountId, String devuid"},

    {"DeleteRecordMappingByGUDRecordID", "",
    "delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=?",
    "long accountId, long gudRecordId"},

    {"DeleteRecordMappingByGUDRecordIDAndDevice", "",
    "delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long gudRecordId, long deviceId"},

    {"DeleteRecordMappingGudRecordIdIfFake", "",
    "delete from @tab(ts_record_mapping)where ts_account_id=? and ts_gud_record_id=? and(ts_device_record_id is null)",
    "long accountId, long gudRecordId"},

    {"DeleteTravelerReplicasWithInvalidAccountId", "Removes traveler replica rows whose ACCOUNT_ID has no matching row in account, so orphans left by deleted accounts are cleared in one statement.",
    "delete @sql(t)from @tab(TRAVELERREPLICAS;t)where not exists(select 1 from @tab(ACCOUNT;a)where t.account_id=a.account_id)",
    ""},

    {"DeleteTravelerReplicasWithInvalidServerId", "Removes traveler replica rows whose SERVER_ID matches no LID in ts_global, so replicas of servers that no longer exist are cleared.",
    "delete @sql(t)from @tab(TRAVELERREPLICAS;t)where not exists(select 1 from @tab(TS_GLOBAL;hb)where t.server_id=hb.LID)",
    ""},

    {"DeleteTsGlobalByName", "Deletes ts_global rows matched by DOMNAME; every row sharing the name is removed, and the count is returned.",
    "delete from @tab(ts_global)where DOMNAME=?",
    "String name"},

    {"DerbyBackupDB", "Runs Derby's built-in online backup procedure, which writes a copy of the database under the directory passed as the single parameter.",
    "CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)",
    "String backupLocation"},

    {"ExportTable", "Calls the SYSCS_UTIL.SYSCS_EXPORT_TABLE procedure.",
    "CALL SYSCS_UTIL.SYSCS_EXPORT_TABLE(null,?,?,null,null,null)",
    "String tableName, String fileName"},

    {"ImportTable", "Calls the Derby system procedure SYSCS_UTIL.SYSCS_IMPORT_TABLE.",
    "CALL SYSCS_UTIL.SYSCS_IMPORT_TABLE(null,?,?,null,null,null,0)",
    "String tableName, String fileName"},

    {"IncrementTsGlobalUIDNext", "",
    "update @tab(ts_global_id)set UID_NEXT=UID_NEXT+1 where LID=?",
    "long lid"},

    {"InsertAccount", "",
    "insert into @tab(account)(account_id,login_name,login_name_hash,last_time_login,failed_login,replica_Id,flags)values(?,?,?,?,?,?,?)",
    "long accountId, String loginName, hash loginName, long lastTimeLogin, long failedLogin, String replicaId, long flags"},

    {"InsertBinding", "Inserts a bind row without LOCK_TYPE, so that column gets whatever the table supplies when it is omitted.",
    "insert into @tab(bind)(ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,SERVER_VERSION)VALUES(?,?,?,?,?)",
    "long accountId, long deviceId, long serverId, Timestamp locked, long version"},

    {"InsertBindingLockType", "Same as InsertBinding but also writes LOCK_TYPE, which sits between LOCKED and SERVER_VERSION.",
    "insert into @tab(bind)(ACCOUNT_ID,DEVICE_ID,SERVER_ID,LOCKED,LOCK_TYPE,SERVER_VERSION)VALUES(?,?,?,?,?,?)",
    "long accountId, long deviceId, long serverId, Timestamp locked, int lockType, long version"},

    {"InsertCalInstanceMap", "Inserts one cal_instance_map row holding two byte arrays, an rrule string and a long start date.",
    "insert into @tab(CAL_INSTANCE_MAP)(ts_account_id,appt_unid,ts_device_id,offset,backend_dates,device_dates,rrule,start_date)VALUES(?,?,?,?,?,?,?,?)",
    "long accountId, String appt_unid, long ts_device_id, int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date"},

    {"InsertFieldName", "Insert statement for one row of ts_field_name.",
    "insert into @tab(ts_field_name)(ts_field_name_id,ts_field_name)values(?,?)",
    "long fieldNameId, String fieldName"},

    {"InsertFilterData", "Insert statement for one row of ts_filters, keyed by account id, with the filter list stored as raw bytes.",
    "INSERT INTO @tab(TS_FILTERS)(ACCOUNT_ID,FILTER_LIST)VALUES(?,?)",
    "long tsAccountID, byte[] filterList"},

    {"InsertGudRecordEx", "Insert statement for one ts_gud_record_ex row.",
    "insert into @tab(ts_gud_record_ex)(ts_account_id,ts_gud_record_id,ts_seq,ts_value)values(?,?,?,?)",
    "long accountId, long gudRecordId, int seq, byte[] value"},

    {"InsertGudTimestamp", "Single-row insert into ts_gud_timestamp.",
    "insert into @tab(ts_gud_timestamp)(ts_account_id,ts_gud_record_id,ts_type_field_id,ts_folder_field_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_mod_time_in_be,ts_logical_del,ts_short_value,ts_hashcode,ts_cache1,ts_cache2,ts_cache3,ts_folder_gud_record_id)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
    "long accountId, long gudRecordId, long typeFieldId, long folderFieldId, long modTimeInGud, long modTimeInDevice, long modTimeInBE, int logicalDel, byte[] shortValue, int hashcode, long cache1, long cache2, long cache3, long folderGudRecordId"},

    {"InsertInvMap", "Inserts a new record into inv_map.",
    "insert into @tab(inv_map)(ts_account_id,DEVUID,SERVERUID)VALUES(?,?,?)",
    "long accountId, String devuid, String serveruid"},

    {"InsertRecordMapping", "A SQL Insert statement.",
    "insert into @tab(ts_record_mapping)(ts_account_id,ts_gud_record_id,ts_device_id,ts_device_record_id,ts_time_sync_in_device,time_sent,ts_remember,ts_change_data,ts_type_field_id,ts_folder_gud_record_id)values(?,?,?,?,?,?,?,?,?,?)",
    "long accountId, long gudRecordId, long deviceId, String deviceRecordId, long timeSyncInDevice, long timeSent, byte[] tsRemember, int tsChangeData, long tsTypeId, long tsFolderGudRecId"},

    {"InsertRecordMappingAll", "Builds one row of ts_record_mapping that fills all thirteen columns, including the slow-sync tag and the read and move change values.",
    "insert into @tab(ts_record_mapping)(ts_account_id,ts_gud_record_id,ts_device_id,ts_device_record_id,ts_time_sync_in_device,time_sent,ts_remember,ts_change_data,ts_type_field_id,ts_folder_gud_record_id,ts_tagged_for_slow_sync,ts_change_read,ts_change_move)values(?,?,?,?,?,?,?,?,?,?,?,?,?)",
    "long accountId, long gudRecordId, long deviceId, String deviceRecordId, long timeSyncInDevice, long timeSent, byte[] tsRemember, int tsChangeData, long tsTypeId, long tsFolderGudRecId, int taggedForSS, int changeRead, int changeMove"},

    {"InsertSyncTimestamp", "Inserts one ts_sync_timestamp row, always starting TS_SYNC_COUNT at the literal 0, so only five values are bound.",
    "insert into @tab(ts_sync_timestamp)(ts_account_id,ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count)values(?,?,?,?,?,0)",
    "long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud"},

    {"InsertSyncTimestampAll", "Full variant of the timestamp insert: unlike InsertSyncTimestamp, the sync count and the device type and protocol columns are all supplied by the caller, giving nine bound values.",
    "insert into @tab(ts_sync_timestamp)(ts_account_id,ts_device_id,ts_device_name,ts_device_description,ts_time_sync_in_gud,ts_sync_count,ts_device_type_generic,ts_device_type_specific,ts_sync_protocol_version)values(?,?,?,?,?,?,?,?,?)",
    "long accountId, long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long syncCount, int deviceTypeGeneric, int deviceTypeSpecific, String syncProtocolVersion"},

    {"InsertSyncTimestampFolder", "Inserts one ts_sync_timestamp_folder row.",
    "insert into @tab(ts_sync_timestamp_folder)(ts_last_sync_time,ts_last_sync_time_hr,ts_account_id,ts_type_field_id)values(?,?,?,?)",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type"},

    {"InsertTsGlobal", "<pre> This class represents the following SQL statement:  Template: INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE) values(?,?,?,?,?,?,?,?,?,?,@sysdate,@sysdate,?,?,?)  DB2: INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE) values(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)  Sql Server: INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE) values(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?)  Cloudscape: INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE) values(?,?,?,?,?,?,?,?,?,?,current timestamp ,current timestamp ,?,?,?)  MySQL: INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE) values(?,?,?,?,?,?,?,?,?,?,current_timestamp ,current_timestamp ,?,?,?) </pre>",
    "insert into @tab(ts_global)(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)values(?,?,?,?,?,?,?,?,?,?,@sysdate,@sysdate,?,?,?)",
    "String name, String hostname, String ip, int port, int servletPort, long lid, long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site"},

    {"InsertTsGlobalAllFields", "This class represents the following SQL statement:<br> INSERT INTO ts_global(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)<br> values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)<br>",
    "insert into @tab(ts_global)(DOMNAME,HOSTNAME,IP,PORT,SERVLET_PORT,LID,DBVERSION,AI,NUM_USERS,NUM_DEVICES,START_UP_TIME,HEART_BEAT,STATUS,BUILD_LEVEL,SITE)values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
    "String name, String hostname, String ip, int port, int servletPort, long lid, long version, int ai, long numberUsers, long numberDevices, Timestamp START_UP_TIME, Timestamp HEART_BEAT, long status, String buildLevel, int site"},

    {"InsertTsGlobalId", "This class represents the following SQL statement:<br> INSERT INTO ts_global_id(LID,DOMNAME,UID_OFFSET)<br> VALUES(?,?,?)<br>",
    "insert into @tab(ts_global_id)(LID,DOMNAME,UID_OFFSET)values(?,?,?)",
    "long lid, String name, int offset"},

    {"InsertTsGlobalIdAll", "<pre> This class represents the following SQL statement:  INSERT INTO ts_global_id (LID,DOMNAME,UID_NEXT,UID_OFFSET) VALUES(?,?,?,?) </pre>",
    "insert into @tab(ts_global_id)(LID,DOMNAME,UID_NEXT,UID_OFFSET)values(?,?,?,?)",
    "long lid, String name, long uidNext, int offset"},

    {"InsertTsGlobalLIDOnly", "Query statement that inserts the global LID number and domain into the table.",
    "insert into @tab(ts_global)(DOMNAME,LID,START_UP_TIME,HEART_BEAT)values(?,?,@sysdate,@sysdate)",
    "String name, long lid"},

    {"InsertVersion", "Query statement that inserts the version information into the table using insert statement.",
    "insert into @tab(schemaversion)(schemaversion,maxversion,dataversion)VALUES(?,?,?)",
    "String schemaVersion, String maxVersion, String dataVersion"},

    {"InviteeStatusInsert", "Query statement that inserts the invitee status information into the table using insert statement.",
    "INSERT INTO @tab(INVITEE_STATUS)(APPT_UNID,STATUS,PURGE_DATE)VALUES(?,?,?)",
    "String apptunid, byte[] status, long noPurgeTime"},

    {"InviteeStatusPurge", "SQL statement used to purge Invitee Status information.",
    "DELETE FROM @tab(INVITEE_STATUS)where PURGE_DATE<?",
    "long currentTimeWithBuffer"},

    {"InviteeStatusUpdate", "Statement used to update invitee status information.",
    "UPDATE @tab(INVITEE_STATUS)set STATUS=?,PURGE_DATE=? where APPT_UNID=?",
    "byte[] status, long noPurgeTime, String apptunid"},

    {"InviteeStatusUpdateStatus", "Statement used to update Invitee status.",
    "UPDATE @tab(INVITEE_STATUS)set STATUS=? where APPT_UNID=?",
    "byte[] status, String apptunid"},

    {"LogSettingsDeleteProperty", "Delete statement for table LOGSETTINGS  where pname = ?",
    "DELETE FROM @tab(LOGSETTINGS)WHERE pname=?",
    "String pname"},

    {"LogSettingsInsertProperty", "insert statement for table LOGSETTINGS",
    "INSERT INTO @tab(LOGSETTINGS)(pname,pvalue)VALUES(?,?)",
    "String pname, String pvalue"},

    {"LogSettingsUpdateProperty", "Update statement for table LOGSETTINGS  set pvalue = ? where pname = ?",
    "UPDATE @tab(LOGSETTINGS)SET pvalue=? where pname=?",
    "String pvalue, String pname"},

    {"PurgeTable", "Run purge on a table",
    "CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE('APP',?,1,0,1)",
    "String tableName"},

    {"ReplicasDelete", "Deletes all replicas rows for one account ID; zero rows matching gives a count of 0, not an error.",
    "DELETE FROM @tab(Replicas)where ACCOUNT_ID=?",
    "long accountId"},

    {"ReplicasInsert", "Inserts one replicas row mapping an account to a mail server and mail file.",
    "INSERT INTO @tab(Replicas)(ACCOUNT_ID,fmailserver,fmailfile)VALUES(?,?,?)",
    "long accountId, String serverName, String mailFile"},

    {"RowLockLogicalDeletedTaggedEmailRecords", "Locks the logically deleted timestamp rows in one folder that the device has tagged for slow sync.",
    "update @tab(ts_gud_timestamp)set ts_hashcode=ts_hashcode where ts_account_id=? and ts_type_field_id=? and ts_folder_gud_record_id=? and ts_logical_del<>0 AND ts_gud_record_id IN(SELECT ts_gud_record_id FROM @tab(ts_record_mapping)WHERE ts_device_id=? AND ts_tagged_for_slow_sync>=? AND ts_folder_gud_record_id=? AND ts_account_id=? AND ts_type_field_id=?)",
    "long ACCOUNTID, long typeFieldId, long folderGudRecordId, long tsDeviceId, int tsTaggedForSS, long folderGudRecordId, long ACCOUNTID, long typeFieldId"},

    {"RowLockLogicalDeletedTaggedPIMRecords", "Locks the logically deleted timestamp rows of one account and type, with no folder filter, that the device has tagged for slow sync.",
    "update @tab(ts_gud_timestamp)set ts_hashcode=ts_hashcode where ts_account_id=? and ts_type_field_id=? and ts_logical_del<>0 AND ts_gud_record_id IN(SELECT ts_gud_record_id FROM @tab(ts_record_mapping)WHERE ts_device_id=? AND ts_tagged_for_slow_sync>=? AND ts_account_id=? AND ts_type_field_id=?)",
    "long ACCOUNTID, long typeFieldId, long tsDeviceId, int tsTaggedForSS, long ACCOUNTID, long typeFieldId"},

    {"SendMailClear", "",
    "DELETE FROM @tab(SENDMAIL)",
    ""},

    {"SendMailInsert", "Statement: INSERT INTO sendmail (TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT) VALUES(?, ?, ?, current timestamp)",
    "INSERT INTO @tab(SENDMAIL)(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)VALUES(?,?,?,@sysdate)",
    "long accountId, long deviceId, String mailId"},

    {"SendMailInsertFull", "Statement: INSERT INTO sendmail (TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT) VALUES(?, ?, ?, ?)",
    "INSERT INTO @tab(SENDMAIL)(TS_ACCOUNT_ID,TS_DEVICE_ID,MAIL_ID,TIMESENT)VALUES(?,?,?,?)",
    "long accountId, long deviceId, String mailId, Timestamp TIMESENT"},

    {"SendMailPurgeForAccountIdAndOlderThan", "Deletes the sendmail rows of one account whose TIMESENT is strictly earlier than the purge time.",
    "DELETE FROM @tab(SENDMAIL)where TS_ACCOUNT_ID=? and TIMESENT<?",
    "long accountId, Timestamp purgeTime"},

    {"SendMailPurgeOlderThan", "Deletes sendmail rows of every account sent strictly before the purge time.",
    "DELETE FROM @tab(SENDMAIL)where TIMESENT<?",
    "Timestamp purgeTime"},

    {"SetCafIdMigration", "Sets the GUIDNEXT column of every row in the guidnext table to one value.",
    "UPDATE @tab(GUIDNEXT)SET GUIDNEXT=?",
    "long lguid"},

    {"SetFolderGudInRecordMapFromGudTs", "Copies the folder gud record ID from ts_gud_timestamp into the record mappings of one type that have TS_TIME_SYNC_IN_DEVICE of 0.",
    "update @tab(ts_record_mapping;m)set m.ts_folder_gud_record_id=(select ts_folder_gud_record_id from @tab(ts_gud_timestamp)where ts_account_id=m.ts_account_id and ts_gud_record_id=m.ts_gud_record_id)where m.ts_type_field_id=? and M.TS_TIME_SYNC_IN_DEVICE=0",
    "long tsTypeFieldId"},

    {"SetTypeInRecordMapFromGudTs", "Overwrites TS_TYPE_FIELD_ID on every row of ts_record_mapping with the type found in ts_gud_timestamp.",
    "update @tab(ts_record_mapping;m)set m.ts_type_field_id=(select ts_type_field_id from @tab(ts_gud_timestamp)where ts_account_id=m.ts_account_id and ts_gud_record_id=m.ts_gud_record_id)",
    ""},

    {"TravelerReplicasDeleteByAccountAndServerAndReplica", "Delete from TRAVELERREPLICAS where ACCOUNT_ID = ? and SERVER_ID = ? and REPLICA_ID = ?.",
    "DELETE FROM @tab(TRAVELERREPLICAS)where ACCOUNT_ID=? AND SERVER_ID=? AND REPLICA_ID=?",
    "long accountId, long serverId, String replicaId"},

    {"TravelerReplicasDeleteByAccountId", "Delete from TRAVELERREPLICAS where ACCOUNT_ID = ?.",
    "DELETE FROM @tab(TRAVELERREPLICAS)where ACCOUNT_ID=?",
    "long accountId"},

    {"TravelerReplicasDeleteByServerId", "Delete from TRAVELERREPLICAS where SERVER_ID = ?.",
    "DELETE FROM @tab(TRAVELERREPLICAS)where SERVER_ID=?",
    "long serverId"},

    {"TravelerReplicasInsert", "Insert of one row into travelerreplicas binding server id, account id and replica id in that order; the placeholder order in s_SQL must match setParameters.",
    "INSERT INTO @tab(TRAVELERREPLICAS)(SERVER_ID,ACCOUNT_ID,REPLICA_ID)VALUES(?,?,?)",
    "long serverId, long accountId, String replicaId"},

    {"TravelerReplicasUpdateReplica", "Rewrites the row keyed by server id and account id; the key columns are set to the values they are matched on, so only REPLICA_ID actually changes.",
    "Update @tab(TRAVELERREPLICAS)set SERVER_ID=?,ACCOUNT_ID=?,REPLICA_ID=? where SERVER_ID=? and ACCOUNT_ID=?",
    "long serverId, long accountId, String replicaId, long serverId, long accountId"},

    {"UpdateAccountFlags", "Updates an account's flags only when they still hold the expected prior value.",
    "update @tab(account)set flags=? where account_id=? and flags=?",
    "long flags, long accountId, long oldflags"},

    {"UpdateAccountHash", "Stores a precomputed login name hash on one account row.",
    "update @tab(account)set login_name_hash=? where account_id=?",
    "long loginNameHash, long accountId"},

    {"UpdateAccountName", "Renames an account",
    "update @tab(account)set login_name=?,login_name_hash=? where account_id=?",
    "String loginName, hash loginName, long accountId"},

    {"UpdateAccountReplicaId", "Updates just the replica ID for an account with the given ID",
    "update @tab(account)set replica_id=? where account_id=?",
    "String replicaId, long accountId"},

    {"UpdateAndTagRecordMapping", "Simple record mapping update.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_time_sync_in_device=time_sent,ts_device_record_id=?,ts_change_read=0,ts_change_move=0,ts_change_data=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int highBit, String drid, long accountId, long gudRecordId, long deviceId"},

    {"UpdateBinding", "Unconditional update of the bind row for one account and device; it overwrites server id, version, lock time and lock type whatever they held before.",
    "update @tab(bind)set SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=? where ACCOUNT_ID=? and DEVICE_ID=?",
    "long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId"},

    {"UpdateBindingIfUnchanged", "Compare-and-set update of a bind row: it writes only if SERVER_ID, LOCK_TYPE and SERVER_VERSION still equal the values the caller read earlier.",
    "update @tab(bind)set SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=? where ACCOUNT_ID=? and DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=? AND SERVER_VERSION=?",
    "long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType, long oldServerVersion"},

    {"UpdateBindingIfUnchangedIgnoreVersion", "Compare-and-set on the bind row that checks only SERVER_ID and LOCK_TYPE; SERVER_VERSION is overwritten without being compared.",
    "update @tab(bind)set SERVER_ID=?,SERVER_VERSION=?,LOCKED=?,LOCK_TYPE=? where ACCOUNT_ID=? and DEVICE_ID=? AND SERVER_ID=? AND LOCK_TYPE=?",
    "long serverId, long version, Timestamp locked, int lockType, long accountId, long deviceId, long oldServerId, long oldLockType"},

    {"UpdateBindingLockType", "Changes only LOCK_TYPE on one bind row, leaving server id, version and lock time untouched.",
    "update @tab(bind)set LOCK_TYPE=? where ACCOUNT_ID=? and DEVICE_ID=?",
    "int lockType, long accountId, long deviceId"},

    {"UpdateBindingLocked", "Updates the LOCKED timestamp of the bind row matching one account and device; returns the affected row count, so 0 means no such binding.",
    "update @tab(bind)set LOCKED=? where ACCOUNT_ID=? and DEVICE_ID=?",
    "Timestamp locked, long accountId, long deviceId"},

    {"UpdateBindingVersion", "Sets SERVER_VERSION on the bind row for one account and device; the returned count is 0 when no binding matches.",
    "update @tab(bind)set SERVER_VERSION=? where ACCOUNT_ID=? and DEVICE_ID=?",
    "long version, long accountId, long deviceId"},

    {"UpdateBindingVersionForCodeRollback", "Caps SERVER_VERSION across every bind row, not one account: rows above the given version are set to it, rows at or below are untouched.",
    "update @tab(bind)set SERVER_VERSION=? where SERVER_VERSION>?",
    "long version, long version"},

    {"UpdateCalInstanceMap", "Rewrites the instance map row for one appointment on one account and device; all five SET columns are replaced together, so callers must pass current values for any they do not mean to change.",
    "update @tab(CAL_INSTANCE_MAP)set offset=?,backend_dates=?,device_dates=?,rrule=?,start_date=? WHERE ts_account_id=? AND appt_unid=? AND ts_device_id=?",
    "int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date, long accountId, String appt_unid, long ts_device_id"},

    {"UpdateChangeDataInDevice", "Stores a new TS_CHANGE_DATA value on the record mapping identified by account, record id and device; returns how many mapping rows changed.",
    "update @tab(ts_record_mapping)set ts_change_data=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeData, long accountId, long gudRecId, long deviceId"},

    {"UpdateDataVersion", "Writes DATAVERSION into every schemaversion row, as there is no WHERE clause; a count of 0 means the table is empty and nothing was recorded.",
    "update @tab(schemaversion)set dataversion=?",
    "String dataVersion"},

    {"UpdateDeviceRecordIDsOldtoNew", "Updates one device record id in ts_record_mapping, within a single account and device.",
    "update @tab(ts_record_mapping)set ts_device_record_id=? where ts_account_id=? and ts_device_id=? and ts_device_record_id=?",
    "String newDeviceRecordId, long accountId, long deviceId, String oldDeviceRecordId"},

    {"UpdateDeviceRecordIDsOldtoNewAndOOD", "Replaces an old device record ID with a new one in the record mapping and resets the device sync time of the affected rows.",
    "update @tab(ts_record_mapping)set ts_device_record_id=?,ts_time_sync_in_device=0 where ts_account_id=? and ts_device_id=? and ts_device_record_id=?",
    "String newDeviceRecordId, long accountId, long deviceId, String oldDeviceRecordId"},

    {"UpdateDeviceRecordIDsOldtoNewByTypeID", "Replaces an old device record ID with a new one in the record mapping for records of the given type field, keeping the later of the device sync time and the sent time.",
    "update @tab(ts_record_mapping)set ts_device_record_id=?,ts_time_sync_in_device=(CASE WHEN ts_time_sync_in_device>time_sent THEN ts_time_sync_in_device ELSE time_sent END)where ts_account_id=? and ts_device_id=? and ts_device_record_id=? and exists(select 1 from @tab(ts_gud_timestamp;t)@derbyindex(IDX_TS_GUD_TSTAMP_2)where t.ts_account_id=@tab(ts_record_mapping).ts_account_id and t.ts_gud_record_id=@tab(ts_record_mapping).ts_gud_record_id and t.ts_type_field_id=?)",
    "String newDeviceRecordId, long accountId, long deviceId, String oldDeviceRecordId, long typeID"},

    {"UpdateEmailRecordMappingClearTag", "Clears the slow-sync tag on the mapping rows matching one account, record and device; the return value is the row count from executeStatement.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long tsGudRecordId, long deviceId"},

    {"UpdateEmailRecordMappingSetOOD", "Zeroes both the device sync time and the slow-sync tag for the rows matching one account, record and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=? and TS_DEVICE_ID=?",
    "long accountId, long tsGudRecordId, long deviceId"},

    {"UpdateEmailRecordMappingSetOODAndFolder", "Clears sync time and tag and moves every row in one folder of an account to a new folder id; many rows may change in a single call.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,TS_FOLDER_GUD_RECORD_ID=? where ts_account_id=? and ts_folder_gud_record_id=?",
    "long newTsFolderGudRecordId, long accountId, long tsFolderGudRecordId"},

    {"UpdateEmailRecordMappingSetOODForAFS", "UPDATE TS_RECORD_MAPPING SET TS_TAGGED_FOR_SLOW_SYNC = ?, TS_DEVICE_RECORD_ID = NULL, TS_CHANGE_DATA = 0, TS_TIME_SYNC_IN_DEVICE = 0 WHERE TS_ACCOUNT_ID = ? AND TS_DEVICE_ID = ? AND TS_GUD_RECORD_ID = ?",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null,ts_change_data=0,ts_time_sync_in_device=0 where ts_account_id=? and ts_device_id=? and ts_gud_record_id=?",
    "int tagValue, long accountId, long deviceId, long gudRecordId"},

    {"UpdateFilterData", "Overwrites the stored filter list for every ts_filters row of one account; no row is inserted when the account has none, and the returned count is then 0.",
    "UPDATE @tab(TS_FILTERS)SET FILTER_LIST=? where ACCOUNT_ID=?",
    "byte[] filterList, long tsAccountID"},

    {"UpdateGudRecordBackendTimestamp", "Update the ts_gud_timestamp table with the backend timestamp.",
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_be=? where ts_account_id=? and ts_gud_record_id=?",
    "long modTimeInBE, long accountId, long gudRecordId"},

    {"UpdateGudTimestamp", "Updates one ts_gud_timestamp row, picked by account id and GUD record id, overwriting every stored column in a single statement.",
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_mod_time_in_be=?,ts_logical_del=?,ts_hashcode=?,ts_short_value=?,ts_cache1=?,ts_cache2=?,ts_cache3=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=?",
    "long modTimeInGud, long modTimeInDevice, long modTimeInBE, int logicalDel, int hashcode, byte[] shortValue, long cache1, long cache2, long cache3, long folderGudRecordId, long accountId, long gudRecordId"},

    {"UpdateGudTimestampFolderId", "Moves every timestamp row of one account from one folder record id to another in a single statement.",
    "update @tab(ts_gud_timestamp)set ts_folder_gud_record_id=? where ts_account_id=? and ts_folder_gud_record_id=?",
    "long newFolderGudRecordId, long accountId, long oldFolderGudRecordId"},

    {"UpdateGudTimestampForDelete", "Marks one timestamp row as deleted by setting TS_LOGICAL_DEL to 3 and clearing TS_SHORT_VALUE, while recording new modification times.",
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_logical_del=3,ts_short_value=NULL where ts_account_id=? and ts_gud_record_id=?",
    "long modTimeInGud, long modTimeInDevice, long accountId, long gudRecordId"},

    {"UpdateGudTimestampOnlyShortValue", "Replaces only TS_SHORT_VALUE, leaving the times, flags and other columns of the row unchanged.",
    "update @tab(ts_gud_timestamp)set ts_short_value=? where ts_account_id=? and ts_gud_record_id=? and ts_type_field_id=? and ts_folder_field_id=?",
    "byte[] shortValue, long accountId, long gudRecordId, long typeFieldId, long tsFolderFieldId"},

    {"UpdateGudTimestampShortValue", "Writes a new short value together with the GUD and device modification times for one row, leaving the other columns unchanged.",
    "update @tab(ts_gud_timestamp)set ts_mod_time_in_gud=?,ts_mod_time_in_device=?,ts_short_value=? where ts_account_id=? and ts_gud_record_id=?",
    "long modTimeInGud, long modTimeInDevice, byte[] shortValue, long accountId, long gudRecordId"},

    {"UpdateIncrementCafIdCloud", "Statement with no parameters that adds one to GUIDNEXT in every row of guidnext, so a single-row table gives the next id.",
    "UPDATE @tab(GUIDNEXT)SET GUIDNEXT=GUIDNEXT+1",
    ""},

    {"UpdateLastSyncTimestampFolderAllTypesWithCheck", "Sets the sync times for all folder rows of one account, but only rows whose TS_LAST_SYNC_TIME is greater than the new value, so a time can move back but never forward.",
    "update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_last_sync_time>?",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long tsLastSyncTime"},

    {"UpdateLastSyncTimestampFolderAllTypesWithoutCheck", "Sets both sync times on every folder row of one account, whatever the stored times are, unlike the WithCheck variant.",
    "update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=?",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId"},

    {"UpdateLastSyncTimestampFolderAllUsers", "Lowers the sync times of every account's folder rows: only rows whose TS_LAST_SYNC_TIME exceeds the new time change.",
    "update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_last_sync_time>?",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long tsLastSyncTime"},

    {"UpdateLastSyncTimestampFolderWithoutCheck", "Updates one row's last sync times in ts_sync_timestamp_folder by account and type, with no sequence check, so it overwrites whatever values are stored.",
    "update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_type_field_id=?",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type"},

    {"UpdateMaxVersion", "",
    "update @tab(schemaversion)set maxversion=?",
    "String maxVersion"},

    {"UpdateRecordMapping", "UpdateRecordMapping",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=?,ts_device_record_id=?,ts_change_read=?,ts_change_move=?,ts_change_data=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, String drid, int tsChangeRead, int tsChangeMove, int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId"},

    {"UpdateRecordMappingClearTag", "UpdateRecordMappingClearTag",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_device_id=? and ts_tagged_for_slow_sync=?",
    "long accountId, long deviceId, int tagNumber"},

    {"UpdateRecordMappingDeviceTimeSync", "UpdateRecordMappingDeviceTimeSync",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=time_sent,ts_tagged_for_slow_sync=0,ts_change_read=0,ts_change_move=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long tsGudRecordId, long deviceId"},

    {"UpdateRecordMappingDeviceTimeSyncForEmail", "UpdateRecordMappingDeviceTimeSyncForEmail",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=time_sent,ts_tagged_for_slow_sync=0,ts_change_read=0,ts_change_move=0,ts_change_data=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long tsGudRecordID, long deviceId"},

    {"UpdateRecordMappingDeviceTimeSyncForFilteredRecord", "UpdateRecordMappingDeviceTimeSyncForFilteredRecord",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=time_sent,ts_device_record_id=null,ts_change_read=0,ts_change_move=0,ts_change_data=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long tsGudRecordID, long deviceId"},

    {"UpdateRecordMappingDeviceTimeSyncForRejectedRecord", "Update that nulls the device-side record id of one mapping row, keyed by account, record and device; the row itself stays in place.",
    "update @tab(ts_record_mapping)set ts_device_record_id=null where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long tsGudRecordId, long deviceId"},

    {"UpdateRecordMappingFolderGudRec", "",
    "update @tab(ts_record_mapping)set ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId"},

    {"UpdateRecordMappingForLock", "Clears the slow-sync tag of mapping rows found by account, device and the device's own record id, which is a string here and not a long.",
    "update @tab(ts_record_mapping)set TS_TAGGED_FOR_SLOW_SYNC=0 where ts_account_id=? and ts_device_id=? and ts_device_record_id=?",
    "long accountId, long deviceId, String deviceRecordId"},

    {"UpdateRecordMappingForOODAndFolderGudRecForAllDevices", "Points every mapping row of an account that refers to the old folder record at the new one, on all devices at once, and clears both the slow-sync tag and the time-sync flag.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=0,ts_folder_gud_record_id=? where ts_account_id=? and ts_folder_gud_record_id=?",
    "long newtsFolderGudRecordId, long accountId, long oldtsFolderGudRecordId"},

    {"UpdateRecordMappingForOODLeaveChangeFlags", "Rewrites one mapping row, chosen by account, record and device: it clears the slow-sync tag and the time-sync flag and sets a new device record id and folder record id.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=0,ts_device_record_id=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "String drid, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId"},

    {"UpdateRecordMappingForOutofDate", "Update statement that clears the slow-sync tag and resets the device sync time to 0 for one record mapping row, keyed by account, record and device.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=0 where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long accountId, long gudRecordId, long deviceId"},

    {"UpdateRecordMappingForUpToDate", "Marks one record mapping row as in step with the device: clears the slow-sync tag, stores the device sync time and sets the parent folder record id.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_time_sync_in_device=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long tsTimeSyncInDevice, long tsFolderGudRecordId, long accountId, long gudRecordId, long deviceId"},

    {"UpdateRecordMappingMigrateFolderGudRec", "Moves every mapping row of one account and type field from the old folder record id to the new one.",
    "update @tab(ts_record_mapping)set ts_folder_gud_record_id=? where ts_account_id=? and ts_type_field_id=? and ts_folder_gud_record_id=?",
    "long newtsFolderGudRecordId, long accountId, long typeFieldId, long oldtsFolderGudRecordId"},

    {"UpdateRecordMappingSetOOD", "Marks a record out of date for every device of the account, because TS_DEVICE_ID is not part of the WHERE clause.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0 where ts_account_id=? and ts_gud_record_id=?",
    "long accountId, long tsGudRecordId"},

    {"UpdateRecordMappingSetTaggedOOD", "Resets out-of-date mappings for one account and device: clears the device record id, sync time, slow-sync tag and read/move change flags.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,ts_device_record_id=null,ts_change_read=0,ts_change_move=0 where ts_account_id=? and TS_DEVICE_ID=? and ts_tagged_for_slow_sync=?",
    "long accountId, long deviceId, int slowSyncBit"},

    {"UpdateRecordMappingSetTaggedOODAndClearMap", "Resets the mapping of one record on one device, keyed by account, record id and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,ts_device_record_id=null where ts_account_id=? and ts_gud_record_id=? and TS_DEVICE_ID=?",
    "long accountId, long tsGudRecordId, long deviceId"},

    {"UpdateRecordMappingSetTaggedOODEmail", "Same reset as UpdateRecordMappingSetTaggedOOD but also clears TS_CHANGE_DATA, so pending data changes for matching rows are dropped as well.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,ts_device_record_id=null,ts_change_read=0,ts_change_move=0,ts_change_data=0 where ts_account_id=? and TS_DEVICE_ID=? and ts_tagged_for_slow_sync=?",
    "long accountId, long deviceId, int slowSyncBit"},

    {"UpdateRecordMappingSetTime", "Marks one record as sent to a device: copies TIME_SENT into TS_TIME_SYNC_IN_DEVICE in the same row and stores the device record id.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_change_read=0,ts_change_move=0,ts_time_sync_in_device=time_sent,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "String drid, long accountId, long gudRecordID, long deviceId"},

    {"UpdateRecordMappingSetTimeForEmail", "Email variant of UpdateRecordMappingSetTime that also clears TS_CHANGE_DATA when the record is marked as sent.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,ts_change_read=0,ts_change_move=0,ts_change_data=0,ts_time_sync_in_device=time_sent,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "String drid, long accountId, long gudRecordID, long deviceId"},

    {"UpdateRecordMappingTagRecordClearMapping", "Sets TS_TAGGED_FOR_SLOW_SYNC to the given tag and nulls TS_DEVICE_RECORD_ID for the one mapping row matching account, device and gud record id.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id=?",
    "int tagValue, long accountId, long deviceId, long gudRecordId"},

    {"UpdateRecordMappingTagRecordClearMapping_10", "Same update as the single-id form, but over exactly ten gud record ids through an IN list.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id in(" + markers(10) + ")",
    "int tagValue, long accountId, long deviceId, " + numbered("long gudRecordId", 10)},

    {"UpdateRecordMappingTagRecordClearMapping_25", "Same update as the single-id form, over exactly twenty-five gud record ids in one IN list.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id in(" + markers(25) + ")",
    "int tagValue, long accountId, long deviceId, " + numbered("long gudRecordId", 25)},

    {"UpdateRecordMappingTagRecordClearMapping_100", "Same update as the single-id form, over exactly one hundred gud record ids in one IN list.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=?,ts_device_record_id=null where ts_account_id=? and ts_device_id=? and ts_gud_record_id in(" + markers(100) + ")",
    "int tagValue, long accountId, long deviceId, " + numbered("long gudRecordId", 100)},

    {"UpdateRecordMappingTimeSent", "This class is used to update the time sent for a given record mapping.",
    "update @tab(ts_record_mapping)set ts_tagged_for_slow_sync=0,time_sent=?,ts_remember=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, byte[] tsRemember, long accountId, long gudRecordID, long deviceId"},

    {"UpdateRecordMappingTsRememberOnly", "This class is used to update only the TS_REMEMBER blob for a given record mapping.",
    "update @tab(ts_record_mapping)set ts_remember=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "byte[] tsRemember, long accountId, long gudRecordID, long deviceId"},

    {"UpdateRecordMappingWithBitSetTaggedOOD", "Updates all the RecordMappings of a given account and device whose tagged field matches one of two values.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0 where ts_account_id=? and TS_DEVICE_ID=? and(ts_tagged_for_slow_sync=? OR ts_tagged_for_slow_sync=?)",
    "long accountId, long deviceId, int slowSyncBit1, int slowSyncBit2"},

    {"UpdateRecordMappingWithBitSetTaggedOODAndClearMap", "Updates all the RecordMappings of a given account and device whose tagged field matches a given value.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_tagged_for_slow_sync=0,ts_device_record_id=null where ts_account_id=? and TS_DEVICE_ID=? and ts_tagged_for_slow_sync=?",
    "long accountId, long deviceId, int slowSyncBit"},

    {"UpdateSyncTimestampDescription", "Updates the device description on one ts_sync_timestamp row, keyed by account id and device id.",
    "update @tab(ts_sync_timestamp)set ts_device_description=? where ts_account_id=? and ts_device_id=?",
    "String deviceDescription, long accountId, long deviceId"},

    {"UpdateSyncTimestampDeviceName", "Updates the device name on one ts_sync_timestamp row, keyed by account id and device id.",
    "update @tab(ts_sync_timestamp)set ts_device_name=? where ts_account_id=? and ts_device_id=?",
    "String deviceName, long accountId, long deviceId"},

    {"UpdateSyncTimestampDeviceType", "Writes both device type columns of one ts_sync_timestamp row in a single update, keyed by account id and device id.",
    "update @tab(ts_sync_timestamp)set ts_device_type_generic=?,ts_device_type_specific=? where ts_account_id=? and ts_device_id=?",
    "int deviceTypeGeneric, int deviceTypeSpecific, long accountId, long deviceId"},

    {"UpdateSyncTimestampFolder", "This class provides an object model representation of the following SQL update statement.",
    "update @tab(ts_sync_timestamp_folder)set ts_last_sync_time=?,ts_last_sync_time_hr=? where ts_account_id=? and ts_type_field_id=?",
    "long tsLastSyncTime, long tsLastSyncTimeHr, long accountId, long type"},

    {"UpdateSyncTimestampGudSyncTime", "This class provides an object model representation of the following SQL update statement.",
    "update @tab(ts_sync_timestamp)set ts_time_sync_in_gud=?,ts_sync_count=ts_sync_count+1 where ts_account_id=? and ts_device_id=?",
    "long timeSyncInGud, long accountId, long deviceId"},

    {"UpdateSyncTimestampSyncProtocolVersion", "This class provides an object model representation of the following SQL update statement.",
    "update @tab(ts_sync_timestamp)set ts_sync_protocol_version=? where ts_account_id=? and ts_device_id=?",
    "String syncProtocolVersion, long accountId, long deviceId"},

    {"UpdateTSTypeFieldIdTsGudTimestamp", "This class provides an object model representation of the following SQL update statement.",
    "update @tab(ts_gud_timestamp)set ts_type_field_id=? where ts_type_field_id=?",
    "long ts_type_field_id, long ts_type_field_idOld"},

    {"UpdateTSTypeFieldIdTsRecordMapping", "This class provides an object model representation of the following SQL update statement.",
    "update @tab(ts_record_mapping)set ts_type_field_id=? where ts_type_field_id=?",
    "long ts_type_field_id, long ts_type_field_idOld"},

    {"UpdateTSTypeFieldIdTsSyncTimestampFolder", "Rewrites every ts_sync_timestamp_folder row whose TS_TYPE_FIELD_ID equals the old id so it carries the new one; if no row matches, nothing changes and the count is 0.",
    "update @tab(ts_sync_timestamp_folder)set ts_type_field_id=? where ts_type_field_id=?",
    "long ts_type_field_id, long ts_type_field_idOld"},

    {"UpdateTimeSyncChangeDataInDevice", "Sets the device sync time and change data on one ts_record_mapping row, keyed by account, record and device id.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_change_data=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, int tsChangeData, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncChangeDataRecordMappingInDevice", "Like UpdateTimeSyncChangeDataInDevice but also rewrites TS_DEVICE_RECORD_ID on the same row, keyed by account, record and device id.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_change_data=?,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, int tsChangeData, String deviceRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncFolderTypeInDevice", "Sets the device sync time, type field id and folder record id on one ts_record_mapping row, keyed by account, record and device id.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_type_field_id=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, long typeFieldId, long folderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDevice", "Updates TS_TIME_SYNC_IN_DEVICE of the ts_record_mapping rows matching one account, record and device; an instance is immutable and binds the same four values every time it runs.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteData", "Clears TS_TIME_SYNC_IN_DEVICE to 0 and stores new change data and folder record id on the ts_record_mapping rows for one account, record and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_data=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeData, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteDataMove", "Like the no-delete data update, but also stores TS_CHANGE_MOVE: sync time goes to 0 and change data, move flag and folder id are set on rows keyed by account, record and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_data=?,ts_change_move=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeData, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteDataRead", "Like the no-delete data update, but also stores TS_CHANGE_READ: sync time goes to 0 and change data, read flag and folder id are set on rows keyed by account, record and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_data=?,ts_change_read=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeData, int tsChangeRead, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteDataReadMove", "Prepared UPDATE on ts_record_mapping that zeroes TS_TIME_SYNC_IN_DEVICE and sets the data, read and move change columns plus the folder id for one row keyed by account, record and device.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_data=?,ts_change_read=?,ts_change_move=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeData, int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteMove", "Prepared UPDATE that zeroes TS_TIME_SYNC_IN_DEVICE and sets only the move flag and folder id for one mapping row; data and read columns are left untouched.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_move=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteRead", "Prepared UPDATE that zeroes TS_TIME_SYNC_IN_DEVICE and sets only the read flag for one mapping row; move, data and folder columns are not changed.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_read=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeRead, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncInDeviceSetZeroForNoDeleteReadMove", "Prepared UPDATE that zeroes TS_TIME_SYNC_IN_DEVICE and sets the read and move flags plus folder id for one mapping row, leaving TS_CHANGE_DATA unchanged.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=0,ts_change_read=?,ts_change_move=?,ts_folder_gud_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "int tsChangeRead, int tsChangeMove, long tsFolderGudRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTimeSyncRecordMappingInDevice", "A class to update the device record to the UID specification for a particular GUD id and account.",
    "update @tab(ts_record_mapping)set ts_time_sync_in_device=?,ts_device_record_id=? where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?",
    "long timeSyncInDevice, String deviceRecordId, long accountId, long gudRecId, long deviceId"},

    {"UpdateTsGlobal", "A class to update ts_global",
    "update @tab(ts_global)set DOMNAME=?,HOSTNAME=?,IP=?,PORT=?,SERVLET_PORT=?,DBVERSION=?,AI=?,NUM_USERS=?,NUM_DEVICES=?,HEART_BEAT=@sysdate,START_UP_TIME=@sysdate,STATUS=?,BUILD_LEVEL=?,SITE=? where LID=?",
    "String name, String hostname, String ip, int port, int servletPort, long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site, long lid"},

    {"UpdateTsGlobalDBVersion", "A class to update the DBVersions",
    "update @tab(ts_global)set DBVERSION=? where DOMNAME=?",
    "long version, String domainname"},

    {"UpdateTsGlobalHeartbeat", "A class to update the heartbeat",
    "update @tab(ts_global)set heart_beat=@sysdate,AI=?,NUM_USERS=?,NUM_DEVICES=?,STATUS=? where LID=?",
    "int ai, long numberUsers, long numberDevices, long status, long lid"},

    {"UpdateTsGlobalIDServerOffset", "A class to update the server uid offsets",
    "update @tab(ts_global_id)set UID_OFFSET=? where LID=?",
    "int offset, long lid"},

    {"UpdateTsGlobalSetShutdown", "Update statement for a shutdown: it sets HEART_BEAT back to a fixed past timestamp and START_UP_TIME to now, for the ts_global row whose LID is bound to the single parameter marker.",
    "update @tab(ts_global)set heart_beat=@SETTIMESTAMP('1980-01-01 10:00:00.000'),START_UP_TIME=@sysdate where LID =?",
    "long lid"},

    {"UpdateVersion", "Update the database version",
    "update @tab(schemaversion)set schemaversion=?",
    "String schemaVersion"}
    };

    /**
     * Writes the update statements of u_query into the current directory.
     */
    public static void main(String[] argv) throws IOException
    {
        // Generates update classes (select false) for the default executer (migrate false), with
        // highPriority false passed on to executeStatement; since File is given bare names, every
        // file lands in the directory the program is started from.
        buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, false);
    }

    /**
     * Parameter markers of an IN list: n times "?", comma separated.
     */
    private static String markers(int n)
    {
        // Each marker takes two characters except the first, so 2n is always enough capacity:
        // markers(3) gives "?,?,?", five characters.
        StringBuilder sb = new StringBuilder(2 * n);
        // The comma goes before every marker after the first, so the list has neither a leading
        // nor a trailing comma; with n of 0 the loop never runs and the result is empty.
        for (int i = 1; i <= n; i++)
            sb.append(i == 1 ? "?" : ",?");
        // The count given here must equal the count given to numbered in the same row, since
        // generate binds one declaration to each position 1, 2, 3 and so on, and a mismatch would
        // leave markers unbound or positions out of range.
        return sb.toString();
    }

    /**
     * Parameter declarations numbered 1 to n: "long id1, long id2, ...".
     */
    private static String numbered(String declaration, int n)
    {
        StringBuilder sb = new StringBuilder();
        // The index is appended right after the declaration, so numbered("long gudRecordId", 3)
        // gives "long gudRecordId1, long gudRecordId2, long gudRecordId3"; the distinct names stop
        // signature from merging them into a single parameter.
        for (int i = 1; i <= n; i++)
            sb.append(i == 1 ? "" : ", ").append(declaration).append(i);
        // Rows append this after a fixed prefix ending in ", ", so the ten-id row ends up with 3 +
        // 10 = 13 declarations, one for each of the three leading markers plus the ten from
        // markers(10).
        return sb.toString();
    }

    /**
     * Writes one statement class per row into the current directory. A class whose text is
     * unchanged (apart from the header) is left as it is.
     *
     * @param query rows of name, description, SQL, parameters and, for a select, results
     * @param select true if the rows are selects and carry the result columns
     * @param packageName package of the generated classes
     * @param migrate true if the statements run on the Derby database being migrated
     * @param highPriority second flag passed to executeStatement
     * @throws IOException if a file cannot be written
     */
    protected static void buildFiles(String[][] query, boolean select, String packageName, boolean migrate,
            boolean highPriority) throws IOException
    {
        // Always builds through a plain QueriesMake, so the base versions of addImports,
        // hasTableName and the write methods are used; a subclass that overrides them has to call
        // build on its own instance.
        new QueriesMake().build(query, select, packageName, migrate, highPriority);
    }

    /**
     * Takes the same five arguments as buildFiles and handles the rows in table order; a row whose
     * file replaceFile does not report as GENERATED or OK is noted and the loop goes on, while an
     * IOException from generate ends the whole run.
     */
    protected void build(String[][] query, boolean select, String packageName, boolean migrate,
            boolean highPriority) throws IOException
    {
        // Counts only files reported as GENERATED; rows whose file is reported OK are not counted.
        int count = 0;
        // Collects one line per row that could not be written; it stays empty when every row
        // succeeds and is printed in the summary either way.
        StringBuilder error = new StringBuilder(256);

        for (int i = 0; i < query.length; i++)
        {
            // Column 0 is both the Java class name and the base of both file names, so it has to
            // be a valid Java identifier.
            String name = query[i][0];
            // Printed before generation starts, so when generate throws, the last name on standard
            // output is the row that failed.
            System.out.println(name + ".java");
            // The new text always goes to Name.new first; Name.java itself is only touched through
            // replaceFile.
            File newFile = generate(query[i], select, packageName, migrate, highPriority);
            // A relative path, so the existing class is looked for in the current directory, the
            // same place generate writes the .new file.
            File oldFile = new File(name + ".java");
            // The outcome decides the bookkeeping: GENERATED adds one to count, OK adds nothing,
            // and any other result adds an error line.
            switch (replaceFile(newFile, oldFile))
            {
            case GENERATED:
                // GENERATED has no break, so after counting it falls through into the OK case and
                // leaves the switch through OK's break.
                count++;
            case OK:
                break;
            // Any outcome other than GENERATED and OK is treated as a failure of this row.
            default:
                error.append("    cannot create " + name + ".java\n");
            }
        }

        // The summary goes to standard error while the per-row names went to standard output, so
        // the two can be told apart when either stream is redirected.
        System.err.println("\nSummary: ");
        // An empty builder prints as a blank line when nothing failed.
        System.err.println(error);
        // For example, if three rows were reported GENERATED and the rest OK, this prints "  3
        // file(s) generated".
        System.err.println("  " + count + " file(s) generated");
    }

    /**
     * Collapses white space and drops the blanks next to punctuation, outside quoted strings.
     */
    protected static String smashSpaces(String s)
    {
        // After trimming, every white-space run outside quotes has a character on each side, so
        // the blank fall-backs for prev and next below only guard the string bounds.
        String in = s.trim();
        // The result is never longer than the trimmed input, so that length is enough capacity.
        StringBuilder out = new StringBuilder(in.length());
        // True while inside a single-quoted SQL literal; white space there is copied exactly as it
        // stands, not collapsed.
        boolean quoted = false;
        for (int i = 0; i < in.length(); i++)
        {
            char c = in.charAt(i);
            // The quote toggles the state before the white-space test, so the quote character
            // itself is always copied, and a doubled quote inside a literal toggles twice and
            // leaves the state as it was.
            if (c == '\'')
                quoted = !quoted;
            if (!quoted && Character.isWhitespace(c))
            {
                // a run of white space is one blank, and none at all next to punctuation
                while (i + 1 < in.length() && Character.isWhitespace(in.charAt(i + 1)))
                    i++;
                // prev is the last character already written, not the last one read, so a blank
                // that was just dropped is never taken as the neighbour.
                char prev = out.length() > 0 ? out.charAt(out.length() - 1) : ' ';
                // next is the first character after the run, since the inner loop left i on the
                // run's last white-space character.
                char next = i + 1 < in.length() ? in.charAt(i + 1) : ' ';
                // Example: "a = ?" becomes "a=?", because the blank before '=' has punctuation
                // after it and the blank after '=' has punctuation before it; "set  x" keeps one
                // blank, as neither neighbour is punctuation.
                if (isPunctuation(prev) || isPunctuation(next))
                    continue;
                // Tabs and line breaks are written as a plain blank, so a SQL text spread over
                // several lines ends up on one line.
                c = ' ';
            }
            // Reached for every ordinary character, for everything inside quotes, and for the
            // single blank that replaces a run.
            out.append(c);
        }
        return out.toString();
    }

    /**
     * The quote counts as punctuation, so a blank next to a quote outside a literal is dropped: "x
     * 'a'" turns into "x'a'".
     */
    private static boolean isPunctuation(char c)
    {
        // '?' and '.' are not in the set, so the blank in "? and" stays, while "x= ?" becomes
        // "x=?" because its '=' is punctuation.
        return "(),;=<>!*+'".indexOf(c) != -1;
    }

    /**
     * Doubles each backslash so the text can stand in a Java string literal.
     */
    protected static String doubleBackslash(String s)
    {
        // Eight spare characters cover up to eight backslashes without growing; beyond that the
        // builder grows on its own.
        StringBuilder out = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // Only backslashes are doubled: text a\b comes out as a\\b, which a Java string
            // literal reads back as a\b.
            if (c == '\\')
                out.append('\\');
            // Every character, the backslash included, is copied once after the optional extra
            // backslash, so the order of characters is kept.
            out.append(c);
        }
        return out.toString();
    }

    /**
     * A parameter or result column of a row.
     */
    protected static final class Column
    {
        /**
         * Java type as written in the declaration, except that a RowLimit entry is rewritten to
         * int; a hash entry keeps the word hash here.
         */
        String type;
        /**
         * Used for the constructor parameter, the m_ field and, for results, the ResultRow field,
         * so it has to be a valid Java identifier.
         */
        String name;
        /**
         * Set for "hash name" entries; such an entry is bound through Murmur2.hash64 of the field
         * with the same name and never appears in the signature.
         */
        boolean hash;
        /**
         * Set for "RowLimit name" entries; the value is pasted into the SQL text by
         * replaceRowLimitParm and skipped when binding.
         */
        boolean rowLimit;

        /**
         * Splits at the last blank, so "byte[] data" gives type byte[] and name data; a
         * declaration without any blank makes lastIndexOf return -1, and substring(0, -1) then
         * throws StringIndexOutOfBoundsException.
         */
        Column(String declaration)
        {
            String d = declaration.trim();
            int blank = d.lastIndexOf(' ');
            // Trimming the type copes with doubled inner blanks: "long  id" splits at the second
            // blank and the type "long " trims to "long".
            type = d.substring(0, blank).trim();
            name = d.substring(blank + 1).trim();
            hash = "hash".equals(type);
            // The flag is read from the type before the rewrite below; testing it after the
            // rewrite would no longer see RowLimit.
            rowLimit = "RowLimit".equals(type);
            if (rowLimit)
                type = "int";
        }

        /** Name of the PreparedStatement setter or ResultSet getter without its prefix. */
        String accessor()
        {
            // A hash entry is bound as a long because the value written is the hash, not the
            // string it is computed from.
            if (hash || "long".equals(type))
                return "Long";
            if ("int".equals(type))
                return "Int";
            if ("short".equals(type))
                return "Short";
            if ("byte[]".equals(type))
                return "Bytes";
            if ("Timestamp".equals(type))
                return "Timestamp";
            // Any type not listed, String included, falls back to setString or getString; a new
            // Java type such as double needs its own branch here, or the generated setString call
            // would not match the field's type.
            return "String";
        }
    }

    /**
     * Splits a row's comma-separated declaration text into columns in order; an empty text yields
     * an empty list, because split gives one blank entry that is skipped.
     */
    protected static List<Column> parseColumns(String list)
    {
        List<Column> columns = new ArrayList<Column>();
        // Splitting on commas means no declared type may itself contain a comma.
        for (String declaration : list.split(","))
        {
            if (declaration.trim().length() > 0)
                columns.add(new Column(declaration));
        }
        // The list keeps duplicates and hash entries; signature is what removes them for the
        // constructor.
        return columns;
    }

    /**
     * Parameters of the generated methods: each name once, in order, without the hash entries.
     */
    protected static List<Column> signature(List<Column> parameters)
    {
        // Keeps the first occurrence of each name, so for "long accountId, long accountId" it
        // holds one accountId and the generated constructor takes one argument, while
        // setParameters still binds it twice.
        List<Column> sig = new ArrayList<Column>();
        // Names seen so far; the type kept for a name is the one declared first.
        List<String> names = new ArrayList<String>();
        for (Column p : parameters)
        {
            // Hash entries are left out because their value comes from the String field of the
            // same name; InsertAccount's seven entries therefore give a six-argument constructor.
            if (!p.hash && !names.contains(p.name))
            {
                names.add(p.name);
                sig.add(p);
            }
        }
        return sig;
    }

    /**
     * Produces the text between the parentheses of a generated method; more, when not null, is
     * appended as one extra declaration.
     */
    protected static String declarations(List<Column> sig, String more)
    {
        StringBuilder sb = new StringBuilder();
        for (Column p : sig)
        {
            if (sb.length() > 0)
                sb.append(", ");
            // A RowLimit entry shows up here as int, since its type was rewritten in the Column
            // constructor.
            sb.append(p.type).append(' ').append(p.name);
        }
        if (more != null)
            sb.append(sb.length() > 0 ? ", " : "").append(more);
        return sb.toString();
    }

    /**
     * Lists the same names in the same order as declarations, so a call built from it always
     * matches the generated constructor.
     */
    protected static String arguments(List<Column> sig)
    {
        StringBuilder sb = new StringBuilder();
        for (Column p : sig)
        {
            if (sb.length() > 0)
                sb.append(", ");
            sb.append(p.name);
        }
        return sb.toString();
    }

    /**
     * Tells generate whether java.sql.Timestamp must be imported; hash entries are never counted.
     */
    private static boolean uses(List<Column> columns, String type)
    {
        for (Column c : columns)
        {
            if (type.equals(c.type) && !c.hash)
                return true;
        }
        return false;
    }

    /**
     * True if any entry needs Murmur2, which decides whether that import is written.
     */
    private static boolean hashes(List<Column> columns)
    {
        for (Column c : columns)
        {
            if (c.hash)
                return true;
        }
        return false;
    }

    /**
     * Returns the first RowLimit entry or null; only that entry gets a replaceRowLimitParm
     * substitution in writeSql.
     */
    private static Column rowLimit(List<Column> columns)
    {
        for (Column c : columns)
        {
            if (c.rowLimit)
                return c;
        }
        return null;
    }

    /**
     * Writes the class of one row into name.new and returns that file.
     */
    protected File generate(String[] row, boolean select, String packageName, boolean migrate,
            boolean highPriority) throws IOException
    {
        // Row layout: 0 class name, 1 description, 2 SQL, 3 parameters, 4 result columns; entry 4
        // is read only when select is true, so update rows may have four entries but select rows
        // need five.
        String className = row[0];
        String description = row[1];
        // Blanks are collapsed and backslashes doubled so the SQL can stand between double quotes
        // in the generated source; the same text also feeds the table-name lookup.
        String sql = doubleBackslash(smashSpaces(row[2]));
        List<Column> parameters = parseColumns(row[3]);
        // Updates get an empty result list, so the Timestamp import check sees only parameters.
        List<Column> results = select ? parseColumns(row[4]) : new ArrayList<Column>();
        // The signature drives the fields, the constructor and the static helpers, while the full
        // parameter list drives setParameters.
        List<Column> sig = signature(parameters);

        // Written beside the existing Name.java in the current directory; replaceFile then decides
        // what becomes of it.
        File file = new File(className + ".new");
        // FileWriter uses the platform's default charset, so any non-ASCII text in a description
        // or in the SQL is encoded with it.
        PrintWriter w = new PrintWriter(new FileWriter(file));

        w.println(getCopyrightHeader());
        w.println();
        w.println("/*");
        // getClass gives the runtime class, so a subclass maker names itself in the files it
        // writes.
        w.println(" * This code was generated by " + getClass().getSimpleName() + ".");
        w.println(" * This code should not be edited since any changes");
        w.println(" * made would be lost the next time the code is generated.");
        w.println(" */");
        w.println();
        w.println("package " + packageName + ";");
        w.println();

        // Imports are printed in the order they are added, so entries from addImports appear
        // between the ISQLExceptionFilter and PersistenceException lines.
        List<String> imports = new ArrayList<String>();
        // Select rows get the list-select base class and update rows the update base class; the
        // extends clause below picks the same pair.
        imports.add(select ? "com.pelrara.sync.db.AbstractListSelectStatement" : "com.pelrara.sync.db.AbstractUpdateStatement");
        imports.add("com.pelrara.sync.db.EnterpriseMigrationStatementExecutor");
        // Only update classes take an ISQLExceptionFilter, in the filter overloads written by
        // writeUpdateMethods.
        if (!select)
            imports.add("com.pelrara.sync.db.ISQLExceptionFilter");
        addImports(imports);
        imports.add("com.pelrara.sync.db.PersistenceException");
        // The SimpleDerbyStatementExecuter import is needed only when the constructor passes that
        // executer to super.
        if (migrate)
            imports.add("com.pelrara.sync.db.SimpleDerbyStatementExecuter");
        // With hasTableName true, SqlCalendarUtils serves the tableName constant and, for selects,
        // the calendar used to read timestamps.
        if (hasTableName())
            imports.add("com.pelrara.sync.db.SqlCalendarUtils");
        imports.add("com.pelrara.sync.db.StatementExecuter");
        // Configuration is read in the select helpers to choose the first executeStatement flag.
        if (select)
            imports.add("com.pelrara.sync.util.Configuration");
        // Murmur2 is imported only when a hash entry is bound through it.
        if (hashes(parameters))
            imports.add("com.pelrara.sync.util.Murmur2");
        for (String i : imports)
            w.println("import " + i + ";");
        w.println();
        // PreparedStatement and SQLException are always imported, since every class gets
        // setParameters.
        w.println("import java.sql.PreparedStatement;");
        if (select)
            w.println("import java.sql.ResultSet;");
        w.println("import java.sql.SQLException;");
        // Imported when a parameter or result is declared Timestamp, for example the purgeTime of
        // ChangeHistoryPurgeOlderThan.
        if (uses(parameters, "Timestamp") || uses(results, "Timestamp"))
            w.println("import java.sql.Timestamp;");
        if (select)
        {
            // Iterator backs nextRow and List the getArrayList helpers.
            w.println("import java.util.Iterator;");
            w.println("import java.util.List;");
        }
        w.println();

        w.println("/**");
        // An empty description, as several rows have, still yields a doc comment whose only line
        // is the leading marker.
        w.println(" * " + description);
        w.println(" */");
        // A select class is parameterised with its own nested ResultRow, the element type the
        // helpers below return.
        if (select)
            w.println("public final class " + className + " extends AbstractListSelectStatement<" + className + ".ResultRow>");
        else
            w.println("public final class " + className + " extends AbstractUpdateStatement");
        w.println("{");

        // Looked up before writeSql so the substitution helper and the wrapped returns are written
        // only for rows that declare a RowLimit.
        Column limit = rowLimit(parameters);
        writeSql(w, sql, limit);
        w.println();

        if (select)
        {
            // Instance state of nextRow; it starts null so the first call fetches the results.
            w.println("    private Iterator<ResultRow> s_it = null;");
            w.println();
        }
        // Fields are final and set only in the constructor, one per signature name; hash entries
        // get no field of their own, and a RowLimit entry gets an int field.
        for (Column p : sig)
            w.println("    private final " + p.type + " m_" + p.name + ";");
        // No blank line is added when there are no fields, as in rows with an empty parameter
        // list.
        if (!sig.isEmpty())
            w.println();

        if (select)
        {
            // ResultRow and buildResultRowObject are written before the static helpers that return
            // ResultRow.
            writeResultRow(w, results);
            writeSelectMethods(w, className, sig, highPriority);
        }
        else
            writeUpdateMethods(w, className, sig, highPriority);

        // without parameters the default constructor serves, unless the statement runs on Derby
        if (migrate || !sig.isEmpty())
        {
            // declarations(sig, null) gives the constructor the same order as the static helpers,
            // which call it with arguments(sig).
            w.println("    public " + className + "(" + declarations(sig, null) + ")");
            w.println("    {");
            // A migrate class always runs on SimpleDerbyStatementExecuter.getExecuter(), which is
            // why it gets a constructor even with no parameters; without one, the generated new
            // Name() relies on the base class having an accessible no-argument constructor.
            if (migrate)
                w.println("        super(SimpleDerbyStatementExecuter.getExecuter());");
            // Each argument is copied into its m_ field; setParameters and replaceRowLimitParm
            // read only these fields.
            for (Column p : sig)
                w.println("        m_" + p.name + " = " + p.name + ";");
            w.println("    }");
            w.println();
        }

        // Positions follow the declaration order of the full parameter list, not the signature, so
        // they line up with the ? markers of the SQL.
        w.println("    protected void setParameters(PreparedStatement statement) throws SQLException");
        w.println("    {");
        // JDBC parameter positions start at 1.
        int index = 1;
        // Looping over the full list rebinds duplicate names at each of their positions: for
        // CleanupGudTimestampCompletedDeletes, m_accountId goes to position 1 and again to
        // position 2.
        for (Column p : parameters)
        {
            // A RowLimit value is already in the SQL text, so it takes no position and index is
            // not advanced.
            if (p.rowLimit)
                continue;
            // For InsertAccount this writes setString(2, m_loginName) and then setLong(3,
            // Murmur2.hash64(m_loginName)), the hash reading the String field of the same name.
            if (p.hash)
                w.println("        statement.setLong(" + index + ", Murmur2.hash64(m_" + p.name + "));");
            else
                w.println("        statement.set" + p.accessor() + "(" + index + ", m_" + p.name + ");");
            index++;
        }
        // index still at 1 means nothing was bound, as for CleanupGudRecordExOrphans with its
        // empty list; the method body then holds only a comment.
        if (index == 1)
            w.println("        // no parameters");
        w.println("    }");

        if (select)
        {
            w.println();
            w.println("    public ResultRow nextRow()");
            w.println("    {");
            // The iterator is made on the first call and kept in s_it, so later calls continue
            // where the previous one stopped.
            w.println("        if (s_it == null)");
            w.println("        {");
            w.println("            s_it = getResults().iterator();");
            w.println("        }");
            // Past the last row, and on every call after that, null is returned rather than an
            // exception being thrown.
            w.println("        if (!s_it.hasNext())");
            w.println("        {");
            w.println("            return null;");
            w.println("        }");
            w.println("        return s_it.next();");
            w.println("    }");
        }
        w.println("}");
        // Closing flushes the PrintWriter; without it, buffered text could be missing from the
        // .new file.
        w.close();
        return file;
    }

    /** Imports a subclass needs beside the common ones. */
    protected void addImports(List<String> imports)
    {
    }

    /** True if the class keeps the table name of its SQL. */
    protected boolean hasTableName()
    {
        // The base returns true, so its classes get a public getSqlString, a tableName constant
        // and calendar-based timestamp reads; a subclass returning false gets a protected
        // getSqlString and none of the others.
        return true;
    }

    /**
     * Writes the SQL constants and getSqlString. One s_SQL serves when every database gets the
     * same text; otherwise there is a constant per database.
     */
    protected void writeSql(PrintWriter w, String sql, Column limit)
    {
        // Each dialect text comes from SqlMangler, which receives the SQL with its @ tags still in
        // place.
        String db2 = SqlMangler.mangle(sql, SqlMangler.DB2);
        String sqlServer = SqlMangler.mangle(sql, SqlMangler.SQLSERVER);
        String cloudscape = SqlMangler.mangle(sql, SqlMangler.CLOUDSCAPE);
        String mySql = SqlMangler.mangle(sql, SqlMangler.MYSQL);
        String as400 = SqlMangler.mangle(sql, SqlMangler.AS400);
        // single holds only when all five texts are equal; a difference in any one dialect makes
        // generate write the four main constants instead.
        boolean single = db2.equals(sqlServer) && db2.equals(cloudscape) && db2.equals(mySql) && db2.equals(as400);
        // Tested on its own so an AS400 constant is written only when its text differs from the
        // DB2 one.
        boolean as400SameAsDB2 = db2.equals(as400);

        if (single)
            w.println("    private static final String s_SQL = \"" + db2 + "\";");
        else
        {
            w.println("    private static final String s_SQLDB2 = \"" + db2 + "\";");
            w.println("    private static final String s_SQLServer = \"" + sqlServer + "\";");
            w.println("    private static final String s_MySQL = \"" + mySql + "\";");
            w.println("    private static final String s_SQLCloudscape = \"" + cloudscape + "\";");
            if (!as400SameAsDB2)
                w.println("    private static final String s_SQLDB2AS400 = \"" + as400 + "\";");
        }
        if (hasTableName())
            w.println("    private static final String tableName = SqlCalendarUtils.getTableNameFromSQL(\"" + sql + "\");");
        w.println();

        // a row limit is written into the text, since not every database takes it as a parameter
        String open = limit == null ? "" : "replaceRowLimitParm(";
        // With no RowLimit both wrappers are empty, so every return names its constant directly.
        String close = limit == null ? "" : ")";
        // Public when the class keeps a table name and protected otherwise, so this hook also sets
        // the method's visibility.
        w.println("    " + (hasTableName() ? "public" : "protected") + " String getSqlString()");
        w.println("    {");
        if (single)
            w.println("        return " + open + "s_SQL" + close + ";");
        else
        {
            if (!as400SameAsDB2)
            {
                // Written first, so when the AS400 check holds, its text is returned before the
                // DB2 check is reached; when AS400 equals DB2, no separate check is written.
                w.println("        if (isAS400DB2())");
                w.println("            return " + open + "s_SQLDB2AS400" + close + ";");
            }
            w.println("        if (isDB2())");
            w.println("            return " + open + "s_SQLDB2" + close + ";");
            w.println("        if (isCloudscape())");
            w.println("            return " + open + "s_SQLCloudscape" + close + ";");
            w.println("        if (isMySQL())");
            w.println("            return " + open + "s_MySQL" + close + ";");
            // SQL Server's text is the fall-back when none of the other checks hold.
            w.println("        return " + open + "s_SQLServer" + close + ";");
        }
        w.println("    }");
        if (limit != null)
        {
            w.println();
            w.println("    private String replaceRowLimitParm(String sqlText)");
            w.println("    {");
            // Example: a column declared "RowLimit max" replaces every "?MAX" in the text with the
            // value of m_max; upper-casing with Locale.ENGLISH keeps the pattern independent of
            // the default locale.
            w.println("        return sqlText.replace(\"?" + limit.name.toUpperCase(Locale.ENGLISH) + "\", String.valueOf(m_" + limit.name + "));");
            w.println("    }");
        }
    }

    /**
     * Result columns are read by position, so their order in the row's result list has to match
     * the SELECT list.
     */
    protected void writeResultRow(PrintWriter w, List<Column> results)
    {
        w.println("    public static final class ResultRow implements Cloneable");
        w.println("    {");
        // Fields are public and mutable, one per declared result column, in declared order.
        for (Column r : results)
            w.println("        public " + r.type + " " + r.name + ";");
        w.println();
        w.println("        public String toString()");
        w.println("        {");
        StringBuilder sb = new StringBuilder();
        for (Column r : results)
        {
            // For results "long id, String name" the loop builds "id=" + id + "\nname=" + name, so
            // the generated toString puts one column on each line.
            sb.append(sb.length() == 0 ? "\"" : " + \"\\n");
            sb.append(r.name).append("=\" + ").append(r.name);
        }
        w.println("            return " + sb + ";");
        w.println("        }");
        w.println();
        w.println("        public ResultRow copy()");
        w.println("        {");
        w.println("            try");
        w.println("            {");
        // ResultRow implements Cloneable, so Object.clone gives a shallow copy in which arrays
        // such as byte[] are shared; the catch returning null exists only because the exception is
        // checked.
        w.println("                return (ResultRow) clone();");
        w.println("            }");
        w.println("            catch (CloneNotSupportedException e)");
        w.println("            {");
        w.println("                return null;");
        w.println("            }");
        w.println("        }");
        w.println("    }");
        w.println();

        w.println("    protected ResultRow buildResultRowObject(ResultSet rs) throws SQLException");
        w.println("    {");
        w.println("        ResultRow rrow = new ResultRow();");
        // The row object is created before the test, but a null ResultSet still returns null, not
        // an empty row.
        w.println("        if (null == rs)");
        w.println("        {");
        w.println("            return null;");
        w.println("        }");
        // i + 1 turns the list index into the 1-based JDBC column index.
        for (int i = 0; i < results.size(); i++)
        {
            Column r = results.get(i);
            // timestamps are read in the time zone kept for the table
            if ("Timestamp".equals(r.type) && hasTableName())
                w.println("        rrow." + r.name + " = rs.getTimestamp(" + (i + 1)
                        + ", SqlCalendarUtils.getCalendarInstanceForTable(tableName));");
            else
                w.println("        rrow." + r.name + " = rs.get" + r.accessor() + "(" + (i + 1) + ");");
        }
        w.println("        return rrow;");
        w.println("    }");
        w.println();
    }

    /**
     * Writes the static helpers of a select; each runs the statement on the default executer or,
     * for the EnterpriseMigration forms, on a migration executer.
     */
    protected void writeSelectMethods(PrintWriter w, String className, List<Column> sig, boolean highPriority)
    {
        // params and args are shared by every helper, so each static form takes the same arguments
        // as the constructor.
        String params = declarations(sig, null);
        String args = arguments(sig);
        // The first executeStatement flag is read from Configuration.NTS_DB_AUTO_COMMIT when the
        // generated code runs, while highPriority is fixed as a literal when the class is written.
        String exec = "executeStatement(Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), " + highPriority + ");";

        // getOneRow runs the query and returns only the first row, or null when there is none; any
        // further rows are left unread.
        w.println("    public static ResultRow getOneRow(" + params + ") throws PersistenceException");
        w.println("    {");
        w.println("        " + className + " q = new " + className + "(" + args + ");");
        w.println("        q." + exec);
        w.println("        return q.nextRow();");
        w.println("    }");
        w.println();
        // Same as getOneRow, but the statement is built and run while an
        // EnterpriseMigrationStatementExecutor is the thread default.
        w.println("    public static ResultRow getOneRowEnterpriseMigration(" + params + ") throws PersistenceException");
        w.println("    {");
        writeWithExecuter(w, className, args, "new EnterpriseMigrationStatementExecutor()", "q." + exec);
        // writeWithExecuter declares q before its try, so q is still in scope here, after the
        // finally.
        w.println("        return q.nextRow();");
        w.println("    }");
        w.println();
        w.println("    public static ResultRow[] getArray(" + params + ") throws PersistenceException");
        w.println("    {");
        // getArray reuses getArrayList and copies the list into an array of exactly its size.
        w.println("        List<ResultRow> v = getArrayList(" + args + ");");
        w.println("        return v.toArray(new ResultRow[v.size()]);");
        w.println("    }");
        w.println();
        w.println("    public static List<ResultRow> getArrayList(" + params + ") throws PersistenceException");
        w.println("    {");
        w.println("        " + className + " q = new " + className + "(" + args + ");");
        w.println("        q." + exec);
        // Returns all rows at once; unlike getOneRow, nothing is left unread.
        w.println("        return q.getResults();");
        w.println("    }");
        w.println();
        // An instance method, for a caller that builds the statement itself and then reads rows
        // with nextRow.
        w.println("    public void execute() throws PersistenceException");
        w.println("    {");
        w.println("        " + exec);
        w.println("    }");
        w.println();
        // Same as getArrayList, but run while an EnterpriseMigrationStatementExecutor is the
        // thread default.
        w.println("    public static List<ResultRow> getArrayListEnterpriseMigration(" + params + ") throws PersistenceException");
        w.println("    {");
        writeWithExecuter(w, className, args, "new EnterpriseMigrationStatementExecutor()", "q." + exec);
        w.println("        return q.getResults();");
        w.println("    }");
        w.println();
    }

    /**
     * Writes the four static execute methods of an update: plain, EnterpriseMigration, and both
     * again with an ISQLExceptionFilter.
     */
    protected void writeUpdateMethods(PrintWriter w, String className, List<Column> sig, boolean highPriority)
    {
        // Update helpers always pass false as the first executeStatement flag, unlike selects,
        // which read it from Configuration.
        writeUpdateMethod(w, className, sig, "execute", null, "false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeEnterpriseMigration", "new EnterpriseMigrationStatementExecutor()",
                "false, " + highPriority);
        // The filter overloads share the names of the first two; the extra ISQLExceptionFilter
        // parameter tells them apart, even when the signature is empty.
        writeUpdateMethod(w, className, sig, "execute", null, "filter, false, " + highPriority);
        writeUpdateMethod(w, className, sig, "executeEnterpriseMigration", "new EnterpriseMigrationStatementExecutor()",
                "filter, false, " + highPriority);
    }

    /**
     * Writes one static update method. With an executer, it is the thread's default executer
     * while the statement is built and run, and is reset afterwards.
     */
    protected void writeUpdateMethod(PrintWriter w, String className, List<Column> sig, String methodName,
            String executer, String executeArguments)
    {
        // Whether to add the filter parameter is read from the argument text itself: only the
        // filter forms start with "filter".
        boolean filter = executeArguments.startsWith("filter");
        w.println("    public static int " + methodName + "(" + declarations(sig, filter ? "ISQLExceptionFilter filter" : null)
                + ") throws PersistenceException");
        w.println("    {");
        if (executer == null)
        {
            // Without an executer the method builds and runs the statement directly and returns
            // executeStatement's result.
            w.println("        " + className + " q = new " + className + "(" + arguments(sig) + ");");
            w.println("        return q.executeStatement(" + executeArguments + ");");
        }
        else
        {
            // ret is declared before the try, since it is assigned inside it and returned after
            // the finally.
            w.println("        int ret;");
            writeWithExecuter(w, className, arguments(sig), executer, "ret = q.executeStatement(" + executeArguments + ");");
            w.println("        return ret;");
        }
        w.println("    }");
        w.println();
    }

    /**
     * Writes: set the executer as the thread's default, build q, run the statement, and reset the
     * default in a finally block.
     */
    protected void writeWithExecuter(PrintWriter w, String className, String args, String executer, String statement)
    {
        // The default is set before q is created; moving this line after the new would leave
        // construction under the previous default.
        w.println("        StatementExecuter.setThreadDefaultStatementExecuter(" + executer + ");");
        // q is declared outside the try so the lines a caller writes after this block, such as
        // return q.nextRow(), can still use it.
        w.println("        " + className + " q = new " + className + "(" + args + ");");
        w.println("        try");
        w.println("        {");
        w.println("            " + statement);
        w.println("        }");
        w.println("        finally");
        w.println("        {");
        // The reset sits in finally, so it runs even when the statement throws, and the migration
        // executer does not remain the thread default for later statements.
        w.println("            StatementExecuter.resetThreadDefaultStatementExecuter();");
        w.println("        }");
    }
}
