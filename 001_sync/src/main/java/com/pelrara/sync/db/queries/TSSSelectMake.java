/*
 * Holds a table of named SELECT and COUNT statements over the sync tables (bindings, server
 * heartbeats, record mappings, gud timestamps, accounts, devices, replicas, filters and others)
 * and a main entry that hands the whole table to the inherited buildFiles routine. Each entry
 * pairs a name and a description with SQL text that contains @-prefixed markers, plus typed lists
 * of its bind parameters and result columns. No statement is run here. The only behavior is the
 * single call in main, which reads the static table, so no instance or earlier setup is needed.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * Adds no fields or instance methods of its own. It supplies the s_query table and a main that
 * passes that table, along with fixed arguments, to buildFiles inherited from QueriesMake.
 */
public class TSSSelectMake
   extends QueriesMake
{

  /**
   * Each row holds five strings, in order: an entry name, a description, the SQL text, the bind
   * parameters as comma-separated "type name" pairs, and the result columns in the same form. An
   * empty fourth string, as in SelectAllAccounts, means the statement takes no arguments. Adjacent
   * literals joined with + are concatenated with no separator, so a space must sit inside a
   * literal wherever the SQL needs one. For example, in CountTaggedRecords3,
   * "ts_tagged_for_slow_sync=? or " ends in a space so that the next line's column name does not
   * run into "or".
   */
  protected static final String s_query[][] = {
    {"SelectCafIDLock","SQL_QUERY_MAPPING_GET_CAF_ID_LOCK",

    "select GUIDNEXT from @tab(GUIDNEXT) @forupdate","","long lguid"},

    {"SelectCafID","SQL_QUERY_MAPPING_GET_CAF_ID",

    "select GUIDNEXT from @tab(GUIDNEXT) @derbyindex(IDX_GUIDNEXT_1)","","long lguid"},

    {"SelectDBCFGValueAllPartitions","selects value of a dbcfg regardless of partition",

    "select value, dbpartitionnum from sysibmadm.dbcfg where name=?", "String name", "String value, int dbpartitionnum"},

    {"SqlSelectIsolation","Selects for sqlserver if the isolation is enabled",

    "select name, snapshot_isolation_state_desc, is_read_committed_snapshot_on from @tab(sys.databases) where name=?", "String whereName", "String name, String snapshotisolation, String read_committed"},

    {"SqlSelectCurrentDBName","Selects ",

    "select @dbname", "", "String dbName"},

    {"SelectBindingForUser","Select the binding for the given user",

    "select server_id, locked, lock_type, server_version from @tab(BIND) where ACCOUNT_ID=? AND DEVICE_ID=1","long accountid","long serverId, Timestamp locked, int lockType, long version"},

    {"SelectMasterBindingForUser","Select the bindings for the given user",

    "select server_id, server_version, locked, lock_type from @tab(BIND) @forupdate(where ACCOUNT_ID=? AND DEVICE_ID=1)","long accountid","long serverId, long version, Timestamp locked, int lockType"},


    {"SelectAllBoundUsers","Select the bindings for users who are bound",

    "select account_id, server_id, locked from @tab(BIND) where DEVICE_ID=1 and @bitand(lock_type; 1)","","long accountid, long serverId, Timestamp locked"},

    {"SelectAllUserBindings","Select the bindings for all users",

    "select account_id, server_id, locked, lock_type, server_version from @tab(BIND) where DEVICE_ID=1","","long accountId, long serverId, Timestamp locked, int lockType, long version"},

    {"SelectAllUserBindingsForServer","Select the bindings for all users for a given server",

    "select account_id from @tab(BIND) where server_id=?","long serverId","long accountId"},

	{"CountBindingsWithInvalidAccountId","Number of bindings where the account ID is invalid",

	"select count(*) from @tab(BIND;b) @sql(WITH)@sql((NOLOCK)) where not exists (select 1 from @tab(ACCOUNT;a) where b.account_id = a.account_id) @notsql(WITH UR)","","int count"},

	{"CountBindingsWithInvalidServerId","Number of bindings where the server ID is invalid",

	"select count(*) from @tab(BIND;b) @sql(WITH)@sql((NOLOCK)) where not exists (select 1 from @tab(TS_GLOBAL;hb) where b.server_id = hb.LID) @notsql(WITH UR)","","int count"},

    {"SelectOrphanedBind","This class retrieves a list of bind entries with accountIds that are not present in the account table",
    	"select ACCOUNT_ID from @tab(BIND) where ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long accountId"},

    {"CountAllBind","Counts all of the records in the bind table",
        "select count(*) from @tab(BIND)","","int count"},

    {"SelectTsGlobalByName","Select the heartbeat by server name",

    "select DOMNAME, LID, HEART_BEAT, SITE from @tab(TS_GLOBAL) where DOMNAME=?","String serverName","String name, long lid, Timestamp heartBeat, int site" },

    {"SelectTsGlobalByIP","Select the heartbeat by server IP",

    "select DOMNAME, LID, HEART_BEAT, SITE from @tab(TS_GLOBAL) where IP=?","String ip","String name, long lid, Timestamp heartBeat, int site" },

    {"SelectHeartbeats","Selects the Heartbeats for the servers to see if they are alive",

    "select DOMNAME, HOSTNAME, IP, PORT, SERVLET_PORT, LID, HEART_BEAT, START_UP_TIME, DBVERSION, AI, NUM_USERS, NUM_DEVICES, STATUS, BUILD_LEVEL, SITE from @tab(TS_GLOBAL)","","String name, String hostname, String ip, int port, int servletPort, long lid, Timestamp heartBeat, Timestamp startUp, long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site"},

    {"SelectHeartbeatForLid","Selects the Heartbeats for the servers to see if they are alive",

    "select DOMNAME, HOSTNAME, IP, PORT, SERVLET_PORT, LID, HEART_BEAT, START_UP_TIME, DBVERSION, AI, NUM_USERS, NUM_DEVICES, STATUS, BUILD_LEVEL, SITE from @tab(TS_GLOBAL) where LID=?","long lid","String name, String hostname, String ip, int port, int servletPort, long lid, Timestamp heartBeat, Timestamp startUp, long version, int ai, long numberUsers, long numberDevices, long status, String buildLevel, int site"},

        {"CountAllTsGlobal","Counts all of the records in the ts_global table",
            "select count(*) from @tab(TS_GLOBAL)","","int count"},

    {"SelectTsGlobalIDServerLID","Select the server LID using Domino Name from TS_GLOBAL_ID",

    "select LID from @tab(TS_GLOBAL_ID) where DOMNAME=?","String name", "long lid"},

    {"SelectTsGlobalIDUIDNext","Select the UID_NEXT value from TS_GLOBAL_ID",

    "select UID_NEXT, UID_OFFSET from @tab(TS_GLOBAL_ID) where LID=?","long lid","long uidNext, int uidOffset"},

    {"SelectTsGlobalIDAllRows","Select all values from TS_GLOBAL_ID",

    "select DOMNAME, LID, UID_NEXT, UID_OFFSET from @tab(TS_GLOBAL_ID)","","String name, long lid, long uidNext, int uidOffset"},

    {"SelectTsGlobalIDOffset","Select the server LID(s) by UID_OFFSET from TS_GLOBAL_ID",

    "select LID from @tab(TS_GLOBAL_ID) where UID_OFFSET=?","int uidOffset","long lid"},

    {"CountServerRows","Counts the number of rows in TS_GLOBAL_ID",

    "select count(*) from @tab(TS_GLOBAL_ID)","","int count"},

    {"SelectFullDeviceRecord","Select all fields for a specific device record",

      "select ts_device_record_id,ts_time_sync_in_device,"+
      "ts_tagged_for_slow_sync,ts_change_data,ts_change_move,"+
      "ts_change_read,time_sent,ts_folder_gud_record_id,"+
      "ts_type_field_id from @tab(ts_record_mapping) @derbyconstraint("+
      "PK_TS_RECORD_MAP) where ts_account_id=? and "+
      "ts_gud_record_id=? and ts_device_id=?","long ACCOUNTID, long gudRecordID, "+
      "long deviceID","String mDeviceRecordId, long mTimeSyncInDevice, "+
      "int mTsTaggedForSlowSync, int mChangeData, int mChangeMove, "+
      "int mChangeRead, long mTimeSent, long mFolderGudRecordId, long mTypeFieldId"},

    {"SelectFullDeviceRecords","Select all fields for a specific device record for all devices",

      "select ts_device_record_id,ts_time_sync_in_device,"+
      "ts_tagged_for_slow_sync,ts_change_data,ts_change_move,"+
      "ts_change_read,time_sent,ts_folder_gud_record_id,"+
      "ts_type_field_id,ts_device_id from @tab(ts_record_mapping) @derbyconstraint("+
      "PK_TS_RECORD_MAP) where ts_account_id=? and "+
      "ts_gud_record_id=?","long ACCOUNTID, long gudRecordID","String mDeviceRecordId, long mTimeSyncInDevice, "+
      "int mTsTaggedForSlowSync, int mChangeData, int mChangeMove, "+
      "int mChangeRead, long mTimeSent, long mFolderGudRecordId, long mTypeFieldId, long deviceID"},

    {"SelectFolderSyncing","Select if the folder in question is syncing",

     "select ts_change_data from @tab(ts_record_mapping) @derbyconstraint("+
     "PK_TS_RECORD_MAP) where ts_account_id=? and ts_gud_record_id=? and "+
     "ts_device_id=?","long ACCOUNTID, long gudRecordID, long deviceID","int tsChangeData"},

     {"SelectFoldersSyncing","Select all the folders that are syncing or not syncing",

      "select ts_gud_record_id from @tab(ts_record_mapping) where ts_account_id=? and "+
      "ts_device_id=? and ts_type_field_id=? and ts_change_data=?","long ACCOUNTID, long deviceID, long typeFieldId, int tsChangeData","long gudRecordID"},

    {"SelectGudToDeviceRecordMapping","This class returns 0 or 1 record.",

    "select ts_device_record_id, ts_time_sync_in_device, ts_folder_gud_record_id from @tab(ts_record_mapping) @derbyconstraint(PK_TS_RECORD_MAP) where ts_account_id=? and ts_gud_record_id=? and ts_device_id=?", "long ACCOUNTID, long gudRecId,long devId","String deviceRecId, long time_sync_in_device, long tsFolderGudRecordId"},

    {"SelectDeviceRecordToGudMapping","This class returns 0 or 1 record.",

    "select ts_gud_record_id from @tab(ts_record_mapping) @derbyindex(IDX_TS_RECORD_MAP_2) where ts_account_id=? and ts_device_id=? and ts_device_record_id=?", "long ACCOUNTID,long devId, String deviceRecId","long gudRecId"},

    {"SelectDeviceSyncTimestampByGUDRecordID","select device timestamps",
            "select ts_time_sync_in_device, ts_change_data from @tab(ts_record_mapping) "+
            "@derbyconstraint(PK_TS_RECORD_MAP) where ts_account_id=? and "+
            "ts_gud_record_id=? and ts_device_id=?","long ACCOUNTID, long tsGudRecordId, long deviceId","long timeSyncInDevice, int tsChangeData"},

    {"SelectDevicesWithGudRecord","This class selects the Device_ID for the records",
            "select TS_DEVICE_ID, ts_device_record_id, ts_tagged_for_slow_sync, "+
            "ts_time_sync_in_device from @tab(ts_record_mapping) @derbyconstraint("+
            "PK_TS_RECORD_MAP) where ts_account_id=? and ts_gud_record_id=?","long ACCOUNTID, long gudRecordID","long deviceID, String deviceRecordId, int tsTaggedForSS, long tsTimeSyncInDevice"},

    {"SelectOtherRecordMappings","Selects the other mappings with the same device record id for this user's device.",

    "select ts_gud_record_id from @tab(ts_record_mapping)"+
    " @derbyindex(IDX_TS_RECORD_MAP_2)"+
    " where ts_account_id=? and ts_device_id=?"+
    " and ts_device_record_id=? and ts_gud_record_id<>?",
    "long ACCOUNTID,long deviceId,String deviceRecordId,long gudRecordID","long tsGudRecordId"},

    {"SelectDeviceRecordID","Selects the device record id for the given record",

    "select ts_device_record_id from @tab(ts_record_mapping) @derbyconstraint("+
    "PK_TS_RECORD_MAP) where "+
    "(ts_account_id=?)and(ts_gud_record_id=?)and"+
    "(ts_device_id=?)","long ACCOUNTID, long tsGudRecordId, long deviceID","String deviceRecId"},

    {"SelectChangeData","Selects the change data for the given record",

            "select ts_change_data from @tab(ts_record_mapping) @derbyconstraint("+
                         "PK_TS_RECORD_MAP) where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?",
                         "long ACCOUNTID, long tsGudRecordId, long tsDeviceID", "int tsChangeData"},

    {"SelectChangeDataFolderGudRecordId","Selects the change data and folder gud record ID for the given record",

            "select ts_change_data, ts_folder_gud_record_id from @tab(ts_record_mapping) @derbyconstraint("+
            "PK_TS_RECORD_MAP) where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?",
            "long ACCOUNTID, long tsGudRecordId, long tsDeviceID", "int tsChangeData, long tsFolderGudRecordId"},

    {"SelectDeviceRecordIDChangeData","Selects the device record id and change data for the given record",

    "select TS_DEVICE_RECORD_ID, TS_CHANGE_DATA from @tab(ts_record_mapping) @derbyconstraint("+
                 "PK_TS_RECORD_MAP) where TS_ACCOUNT_ID=? and TS_GUD_RECORD_ID=? and TS_DEVICE_ID=?",
                 "long ACCOUNTID, long tsGudRecordId, long tsDeviceID", "String deviceRecId, int tsChangeData"},

    {"SelectDeviceRecordIDChangeDataDeviceSyncTimestamp","Selects the device record id, change data and time sync in device for the given record",

    "select ts_device_record_id, ts_change_data, ts_time_sync_in_device from "+
                 "@tab(ts_record_mapping) @derbyconstraint(PK_TS_RECORD_MAP) where (ts_account_id=?)"+
                 "and(ts_gud_record_id=?)and(ts_device_id=?)", "long ACCOUNTID, long tsGudRecordId, long deviceID", "String deviceRecId, long mChangeData, long timeSyncInDevice"},

    {"CountTsRecordMapping","This class contains the SQL to count all records in TS_RECORD_MAPPING",

    "select count(*) from @tab(ts_record_mapping) @sql(WITH)@sql((NOLOCK)) @notsql(WITH UR)","", "long count"},

    {"CountSyncedTsRecordMapping","This class contains the SQL to count all records in TS_RECORD_MAPPING which have synced to a device",

    "select count(*) from @tab(ts_record_mapping) @sql(WITH)@sql((NOLOCK)) where TS_TIME_SYNC_IN_DEVICE != 0 @notsql(WITH UR)","", "long count"},

    {"CountTaggedRecords","Counts the records which are tagged with the specific "+
            "high bit (similar to SelectTaggedEmailRecords and SelectTaggedPIMRecords)."+
            "  This count can be used to possibly avoid calling UpdateRecordMappingSetTaggedOOD "+
            "or UpdateRecordMappingSetTaggedOODEmail.",

            "select count(*) from @derbyfixed() @tab(ts_record_mapping)"
            +" @derbyindex(IDX_TS_RECORD_MAP_5)"
            +" @sql(WITH)@sql((NOLOCK)) "
            +"where ts_account_id=? and "
            +"ts_device_id=? and "
            +"ts_tagged_for_slow_sync=? @notsql(WITH UR)","long accountId, "+
            "long deviceID, int tsTaggedForSS", "long count"},

    {"CountTaggedRecords3","Counts the records which are tagged with one of three "+
            "specific high bits (similar to SelectTaggedEmailRecords and "+
            "SelectTaggedPIMRecords).  This count can be used to possibly "+
            "avoid calling UpdateRecordMappingWithBitSetTaggedOOD "+
            "or UpdateRecordMappingWithBitSetTaggedOODAndClearMap.",

            "select count(*) from @derbyfixed() @tab(ts_record_mapping)"
            +" @derbyindex(IDX_TS_RECORD_MAP_5)"
            +" @sql(WITH)@sql((NOLOCK)) "
            +"where ts_account_id=? and "
            +"ts_device_id=? and "
            +"(ts_tagged_for_slow_sync=? or "
            +"ts_tagged_for_slow_sync=? or "
            +"ts_tagged_for_slow_sync=?) @notsql(WITH UR)"
            ,"long accountId, long deviceID, int tsTaggedForSS1, int tsTaggedForSS2, "+
            "int tsTaggedForSS3", "long count"},

    {"SelectOrphanedTsRecordMapping","This class retrieves a list of record_mapping entries with accountIds that are not present in the account table",
        "select DISTINCT TS_ACCOUNT_ID from @tab(TS_RECORD_MAPPING) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"SelectTSRecordMapTsRememberNotNull","Selects all records in the ts_record_mapping table with non-null data in the ts_remember column",
         "select TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID, TS_REMEMBER from @tab(ts_record_mapping) where ts_remember is not null",
         "","long tsAccountId, long gudrecordid, long deviceid, byte[] remember"},

    {"GudSelectSoftDeletesInFolder","Select records which are soft-deletes",

	    "select t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,"+
	    "t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,"+
	    "m.ts_device_record_id,"+
	    "m.ts_time_sync_in_device,m.ts_remember,t.ts_folder_gud_record_id from "+
	    "@tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_7),"+
	    "@tab(ts_record_mapping;m) where(t.ts_account_id=?)and"+
	    "(t.ts_type_field_id=?)and(t.ts_folder_gud_record_id=?)and"+
	    "(t.ts_cache3<=?)and(m.ts_device_id=?)and"+
	    "(m.ts_device_record_id is not null)and"+
	    "(m.ts_account_id=t.ts_account_id and"+
	    " m.ts_gud_record_id=t.ts_gud_record_id)",

		"long tsAccountId, long tsTypeFieldId, long tsFolderGudRecordId,"+
		" long tsCache3, long tsDeviceId",

	    "long tsGudRecordId, long tsAccountId, long tsTypeFieldId,"+
	    " long tsModTimeInGud, long tsModTimeInDevice,int tsLogicalDel,"+
	    " String mDeviceRecordId, long mTimeSyncInDevice, byte[] mRemember,"+
	    " long tsFolderGudRecordId" },

	{"GudSelectSoftDeletesForType","Select records which are soft-deletes",

	    "select t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,"+
	    "t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_logical_del,"+
	    "m.ts_device_record_id,"+
	    "m.ts_time_sync_in_device,m.ts_remember,t.ts_folder_gud_record_id from "+
	    "@tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_6),"+
	    "@tab(ts_record_mapping;m) where"+
	    "(t.ts_account_id=?)and(t.ts_type_field_id=?)and(t.ts_cache3<=?)and"+
	    "(m.ts_account_id=t.ts_account_id and"+
	    " m.ts_gud_record_id=t.ts_gud_record_id)and"+
	    "(m.ts_device_id=?)and(m.ts_device_record_id is not null)",

		"long tsAccountId, long tsTypeFieldId, long tsCache3, long tsDeviceId",

	    "long tsGudRecordId, long tsAccountId, long tsTypeFieldId,"+
	    " long tsModTimeInGud, long tsModTimeInDevice,int tsLogicalDel,"+
	    " String mDeviceRecordId, long mTimeSyncInDevice, byte[] mRemember,"+
	    " long tsFolderGudRecordId" },

    {"GudSelectOODPimRecords","Select records which are out of date for the given pim type",

            "select @top(?rowLimit) t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,"+
            "t.ts_mod_time_in_device,t.ts_mod_time_in_be,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,"+
            "m.ts_time_sync_in_device,m.ts_remember,"+
            "t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from "+
            "@tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_8), "+
            "@tab(ts_gud_timestamp;t) "+
            "where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_time_sync_in_device=0)and"+
            "(m.ts_account_id=t.ts_account_id and "+
            "m.ts_gud_record_id=t.ts_gud_record_id) @notderby(ORDER BY TS_GUD_RECORD_ID DESC) "+
            "@fetch(?rowLimit)","long tsDeviceId, long tsTypeFieldId, RowLimit rowLimit",
            "long tsGudRecordId, long tsAccountId, long tsTypeFieldId, long tsFolderFieldId, long tsModTimeInGud, long tsModTimeInDevice,"+
            "long tsModTimeInBe,int tsLogicalDel, byte[] tsShortValue, String mDeviceRecordId, long mTimeSyncInDevice, "+
            "byte[] mRemember, long tsCache1, long tsCache2, long tsCache3,"+
            "long tsFolderGudRecordId, int mChangeRead, int mChangeMove, int mChangeData"},




    {"GudSelectOODPimRecordsOrderByGudRec","Select records which are out of date for the given pim type",

            "select @top(?rowLimit) t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,"+
            "t.ts_mod_time_in_device,t.ts_mod_time_in_be,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,"+
            "m.ts_time_sync_in_device,m.ts_remember,"+
            "t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from "+
            "@derbyfixed() @tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_8), "+
            "@tab(ts_gud_timestamp;t) "+
            "where(m.ts_device_id=?)and(m.ts_type_field_id=?)and(m.ts_time_sync_in_device=0)and"+
            "(m.ts_account_id=t.ts_account_id and "+
            "m.ts_gud_record_id=t.ts_gud_record_id) @notderby(order by m.ts_gud_record_id desc) "+
            "@fetch(?rowLimit)","long tsDeviceId, long tsTypeFieldId, RowLimit rowLimit",
            "long tsGudRecordId, long tsAccountId, long tsTypeFieldId, long tsFolderFieldId, long tsModTimeInGud, long tsModTimeInDevice,"+
            "long tsModTimeInBe,int tsLogicalDel, byte[] tsShortValue, String mDeviceRecordId, long mTimeSyncInDevice, "+
            "byte[] mRemember, long tsCache1, long tsCache2, long tsCache3,"+
            "long tsFolderGudRecordId, int mChangeRead, int mChangeMove, int mChangeData"},

    {"GudSelectOODEmailsInFolderFetchFirst","Selects the emails to retrieve",

    "select @top(?rowLimit) t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,"+
    "t.ts_mod_time_in_device,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,"+
    "m.ts_time_sync_in_device,m.ts_remember,"+
    "t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from "+
    "@tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_9), "+
    "@tab(ts_gud_timestamp;t)"+
    "where(m.ts_device_id=?)and(m.ts_type_field_id=?)and"+
    "(m.ts_folder_gud_record_id=?)and(m.ts_time_sync_in_device=0)and"+
    "(m.ts_account_id=t.ts_account_id and "+
    "m.ts_gud_record_id=t.ts_gud_record_id) @notderby(ORDER BY TS_GUD_RECORD_ID DESC) "+
    "@fetch(?rowLimit)","long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId, RowLimit rowLimit",
    "long tsGudRecordId, long tsAccountId, long tsTypeFieldId, long tsFolderFieldId, long tsModTimeInGud, long tsModTimeInDevice,"+
    "int tsLogicalDel, byte[] tsShortValue, String mDeviceRecordId, long mTimeSyncInDevice,"+
    " byte[] mRemember, long tsCache1, long tsCache2, long tsCache3,"+
    "long tsFolderGudRecordId, int mChangeRead, int mChangeMove, int mChangeData"},

    {"GudSelectOODEmailsInAllFolders","Selects emails to retrieve",

    "select @top(?rowLimit) t.ts_gud_record_id,t.ts_account_id,t.ts_type_field_id,t.ts_folder_field_id,t.ts_mod_time_in_gud,"+
    "t.ts_mod_time_in_device,t.ts_logical_del,t.ts_short_value,m.ts_device_record_id,"+
    "m.ts_time_sync_in_device,m.ts_remember,"+
    "t.ts_cache1,t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_read,m.ts_change_move,m.ts_change_data from "+
    "@derbyfixed() @tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_8), "+
    "@tab(ts_gud_timestamp;t) where "+
            "(m.ts_device_id=?)and(m.ts_type_field_id=?)and"+
    "(m.ts_time_sync_in_device=0)and"+
    "(m.ts_account_id=t.ts_account_id and "+
    "m.ts_gud_record_id=t.ts_gud_record_id) @notderby(ORDER BY TS_GUD_RECORD_ID DESC) "+
    "@fetch(?rowLimit)","long tsDeviceId, long tsTypeFieldId, RowLimit rowLimit",
    "long tsGudRecordId, long tsAccountId, long tsTypeFieldId, long tsFolderFieldId, long tsModTimeInGud, long tsModTimeInDevice,"+
    "int tsLogicalDel, byte[] tsShortValue, String mDeviceRecordId, long mTimeSyncInDevice,"+
    " byte[] mRemember, long tsCache1, long tsCache2, long tsCache3,"+
    "long tsFolderGudRecordId, int mChangeRead, int mChangeMove, int mChangeData"},

    {"GudSelectRecordsMappedNull",
     "Selects the records that are mapped to null (i.e. not on the device)",

     "select t.ts_gud_record_id, t.ts_mod_time_in_gud,"+
     "t.ts_mod_time_in_device,m.ts_device_record_id,"+
     "m.ts_time_sync_in_device,t.ts_cache1,"+
     "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data "+
     "from @tab(ts_record_mapping;m)"+
     " @derbyindex(IDX_TS_RECORD_MAP_8),"+
     "@tab(ts_gud_timestamp;t)"+
     "where(m.ts_device_id=?)and"+
     "(m.ts_type_field_id=?)and(m.ts_device_record_id is null)and "+
     "m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and"+
     "(t.ts_logical_del=0)",
     "long tsDeviceId, long tsTypeFieldId",

     "long tsGudRecordId, long tsModTimeInGud, long tsModTimeInDevice,"+
     "String mDeviceRecordId, long mTimeSyncInDevice, "+
     "long tsCache1, long tsCache2, long tsCache3, "+
     "long tsFolderGudRecordId, int mChangeData"},

     {"GudSelectRecordsMappedNullInFolder",
     "Selects the records that are mapped null and are in the specified folder",

     "select t.ts_gud_record_id, t.ts_mod_time_in_gud,"+
     "t.ts_mod_time_in_device,m.ts_device_record_id,"+
     "m.ts_time_sync_in_device,t.ts_cache1,"+
     "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data "+
     "from @tab(ts_record_mapping;m)"+
     " @derbyindex(IDX_TS_RECORD_MAP_9),"+
     "@tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
     "where(m.ts_device_id=?)and"+
     "(m.ts_type_field_id=?)and(m.ts_folder_gud_record_id=?)and"+
     "(m.ts_device_record_id is null)and "+
     "m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and"+
     "(t.ts_logical_del=0)",
     "long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId",

     "long tsGudRecordId, long tsModTimeInGud, long tsModTimeInDevice,"+
     "String mDeviceRecordId, long mTimeSyncInDevice, "+
     "long tsCache1, long tsCache2, long tsCache3, "+
     "long tsFolderGudRecordId, int mChangeData"},

     {"GudSelectRecordsInFolder",
      "Selects the records that are in the specified folder",

      "select t.ts_gud_record_id, t.ts_mod_time_in_gud,"+
      "t.ts_mod_time_in_device,m.ts_device_record_id,"+
      "m.ts_time_sync_in_device,t.ts_cache1,"+
      "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,m.ts_change_data "+
      "from @tab(ts_record_mapping;m)"+
      " @derbyindex(IDX_TS_RECORD_MAP_9),"+
      "@tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
      "where(m.ts_device_id=?)and"+
      "(m.ts_type_field_id=?)and(m.ts_folder_gud_record_id=?)and "+
      "m.ts_account_id=t.ts_account_id and m.ts_gud_record_id=t.ts_gud_record_id and"+
      "(t.ts_logical_del=0)",
      "long tsDeviceId, long tsTypeFieldId, long tsFolderGudRecordId",

      "long tsGudRecordId, long tsModTimeInGud, long tsModTimeInDevice,"+
      "String mDeviceRecordId, long mTimeSyncInDevice, "+
      "long tsCache1, long tsCache2, long tsCache3, "+
      "long tsFolderGudRecordId, int mChangeData"},

     {"GudSelectValuesForReadOnlyChange",

     "Selects the values from the db needed to process a device read-only change",

     "select t.ts_gud_record_id,t.ts_mod_time_in_gud,"+
     "t.ts_mod_time_in_device,t.ts_logical_del,"+
     "m.ts_time_sync_in_device,t.ts_cache1,"+
     "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,t.ts_type_field_id,m.ts_change_move "+
     "from @tab(ts_record_mapping;m) "+
     "@derbyindex(IDX_TS_RECORD_MAP_2), "+
     "@tab(ts_gud_timestamp;t) "+
     "@derbyindex(IDX_TS_GUD_TSTAMP_2) "+
     "where m.ts_account_id=? and "+
     "m.ts_device_id=? and "+
     "m.ts_device_record_id=? and "+
     "t.ts_account_id=m.ts_account_id and "+
     "t.ts_gud_record_id=m.ts_gud_record_id",
     "long tsAccountId, long tsDeviceId, String tsDeviceRecordId",

     "long tsGudRecordId, long tsModTimeInGud, long tsModTimeInDevice, int "+
     "tsLogicalDel, long mTimeSyncInDevice,"+
     "long tsCache1, long tsCache2, long tsCache3, "+
     "long tsFolderGudRecordId, long tsTypeFieldId, int mChangeMove"},

     {"GudSelectValuesForMoveUndo",

     "Selects the values from the db needed to process a device move undo change",

     "select t.ts_gud_record_id,t.ts_mod_time_in_gud,"+
     "t.ts_mod_time_in_device,t.ts_logical_del,"+
     "m.ts_time_sync_in_device,t.ts_cache1,"+
     "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id,t.ts_type_field_id,m.ts_change_move "+
     "from @tab(ts_record_mapping;m) "+
     "@derbyindex(IDX_TS_RECORD_MAP_2), "+
     "@tab(ts_gud_timestamp;t) "+
     "@derbyindex(IDX_TS_GUD_TSTAMP_2) "+
     "where m.ts_account_id=? and "+
     "m.ts_device_id=? and "+
     "m.ts_gud_record_id=? and "+
     "m.ts_device_record_id is null and "+
     "t.ts_account_id=m.ts_account_id and "+
     "t.ts_gud_record_id=m.ts_gud_record_id",
     "long tsAccountId, long tsDeviceId, long tsGudRecordId",

     "long tsGudRecordId, long tsModTimeInGud, long tsModTimeInDevice, int "+
     "tsLogicalDel, long mTimeSyncInDevice,"+
     "long tsCache1, long tsCache2, long tsCache3, "+
     "long tsFolderGudRecordId, long tsTypeFieldId, int mChangeMove"},


    {"GudSelectQueryForUnmappedRecords",
     "Selects the records that are not mapped. (i.e. no record_mapping entry)",

    "select t.ts_gud_record_id,t.ts_type_field_id,t.ts_folder_field_id,"+
    "t.ts_mod_time_in_gud,t.ts_mod_time_in_device,t.ts_short_value,t.ts_cache1,"+
    "t.ts_cache2,t.ts_cache3,t.ts_folder_gud_record_id from @tab(ts_gud_timestamp;t) "+
    "@derbyindex(IDX_TS_GUD_TSTAMP_7) "+
    "where(t.ts_account_id=?)and(t.ts_type_field_id=?)and"+
    "(not exists (select 1 from @tab(ts_record_mapping;mm) @derbyconstraint(PK_TS_RECORD_MAP) where"+
    " t.ts_account_id=mm.ts_account_id and t.ts_gud_record_id=mm.ts_gud_record_id"+
    " and mm.ts_device_id=?))and(t.ts_logical_del=0)",
    "long tsAccountId, long tsTypeFieldId, long tsDeviceId",

    "long tsGudRecordId, long tsTypeFieldId, long tsFolderFieldId,"+
    " long tsModTimeInGud, long tsModTimeInDevice, byte[] tsShortValue,"+
    " long tsCache1, long tsCache2, long tsCache3, long tsFolderGudRecordId"},

    {"SelectVerifyRecordMapOOD","Makes sure that a mod hasn't occured",
            "select 1 from @tab(ts_record_mapping;mysqlCheck;m), "+
            "@tab(ts_gud_timestamp;t) "+
            "where m.ts_account_id=? and "+
            "m.ts_gud_record_id=? and "+
            "m.ts_device_id=? and "+
            "t.ts_account_id=m.ts_account_id and "+
            "t.ts_gud_record_id=m.ts_gud_record_id and "+
            "m.ts_time_sync_in_device<t.ts_mod_time_in_gud","long accountId, "+
            "long tsGudRecordID, long deviceId", "int value"},

    {"SelectTaggedEmailRecords","Selects the email records which are tagged with the specific high bit",

            "select t.ts_gud_record_id,t.ts_logical_del,t.ts_mod_time_in_gud,"+
            "m.ts_time_sync_in_device, m.ts_tagged_for_slow_sync from "+
            "@derbyfixed() @tab(ts_record_mapping;m)"+
            " @derbyindex(IDX_TS_RECORD_MAP_5)"+
            ", @tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_2) "+
            "where m.ts_account_id=? and "+
            "m.ts_device_id=? and "+
            "m.ts_tagged_for_slow_sync>=? and "+
            "m.ts_type_field_id=? and "+
            "m.ts_folder_gud_record_id=? and "+
            "m.ts_account_id=t.ts_account_id and "+
            "m.ts_gud_record_id=t.ts_gud_record_id",
            "long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId, long folderGudID",
            "long tsGudRecordId, long tsLogicalDel,"+
            " long tsModTimeInGud, long mTimeSyncInDevice, int tsTaggedForSS"},

    {"SelectTaggedPIMRecords","Selects the pim records which are tagged with the specific high bit",

            "select t.ts_gud_record_id,t.ts_logical_del,t.ts_mod_time_in_gud,"+
            "m.ts_time_sync_in_device, m.ts_tagged_for_slow_sync from "+
            "@derbyfixed() @tab(ts_record_mapping;m)"+
            " @derbyindex(IDX_TS_RECORD_MAP_5)"+
            ", @tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_2) "+
            "where m.ts_account_id=? and "+
            "m.ts_device_id=? and "+
            "m.ts_tagged_for_slow_sync>=? and "+
            "m.ts_type_field_id=? and "+
            "m.ts_account_id=t.ts_account_id and "+
            "m.ts_gud_record_id=t.ts_gud_record_id",
            "long accountId, long deviceID, int tsTaggedForSS, long tsTypeFieldId",
            "long tsGudRecordId, long tsLogicalDel,"+
            " long tsModTimeInGud, long mTimeSyncInDevice, int tsTaggedForSS"},

    {"SelectDeviceRecordTypeToGudMapping","This class returns 0 or 1 records for the LGUID mapping",

    "select t.ts_gud_record_id from @tab(ts_record_mapping; m) @derbyindex(IDX_TS_RECORD_MAP_2), @tab(ts_gud_timestamp; t) @derbyindex(IDX_TS_GUD_TSTAMP_2) where m.ts_account_id=? and m.ts_device_id=? and m.ts_device_record_id=? and t.ts_account_id=? and t.ts_gud_record_id = m.ts_gud_record_id and t.ts_type_field_id=?", "long accountId,long devId, String deviceRecId, long accountId, long typeFieldId","long gudRecId"},

    {"SelectOrphanedItems","This class contains the SQL to return orphaned records",

    "select TS_GUD_RECORD_ID, TS_DEVICE_ID, TS_DEVICE_RECORD_ID,"+
    " TS_TIME_SYNC_IN_DEVICE, TIME_SENT, TS_TAGGED_FOR_SLOW_SYNC from "+
    "@tab(ts_record_mapping;a) "+
    "where TS_ACCOUNT_ID=? and not exists "+
    "(select 1 from @tab(ts_gud_timestamp;b) @derbyindex(IDX_TS_GUD_TSTAMP_2) "+
    "where b.TS_ACCOUNT_ID=? and "+
    "b.TS_GUD_RECORD_ID=a.TS_GUD_RECORD_ID)",

    "long accountId, long accountId",

    "long tsGudRecordId, long tsDeviceID, String tsDeviceRecordId, long tsTimeSyncInDevice, long timeSent, long tsTaggedForSS" },

    {"SelectOrphanedTSGudTimestamps",
     "This class contains the SQL to return orphaned records in ts_gud_timestamp",

    "select TS_GUD_RECORD_ID, TS_LOGICAL_DEL from "+
    "@tab(ts_gud_timestamp;a) "+
    "where TS_ACCOUNT_ID=? and not exists "+
    "(select 1 from @tab(ts_record_mapping;b) "+
    "where b.TS_ACCOUNT_ID=? and "+
    "b.TS_GUD_RECORD_ID=a.TS_GUD_RECORD_ID)",

    "long accountId, long accountId",

    "long tsGudRecordId, long tsLogicalDel" },

    {"SelectFullItemRecordInfo","selects info for a full email retrieval.",

            "select t.ts_gud_record_id,t.ts_type_field_id,t.ts_folder_field_id,"+
                  "t.ts_mod_time_in_gud,m.ts_device_record_id,"+
                  "m.ts_time_sync_in_device,t.ts_folder_gud_record_id from "+
                  "@tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_2)"+
                  ", @tab(ts_gud_timestamp;t)"+
                  "where (m.ts_account_id=?) and (m.ts_device_id=?) "+
                  "and (m.ts_device_record_id=?) and (t.ts_account_id=?) "+
                  "and (m.ts_gud_record_id=t.ts_gud_record_id)",
                  "long tsACCOUNTID, long tsDeviceId, String tsDeviceRecordId, long tsACCOUNTID",
                  "long gudRecordID, long typeFieldID, long folderFieldID, long modTimeInGud, "+
                  "String deviceRecId, long timeSyncInDevice, long folderGudRecordId"},

    {"SelectTypeFolderForDeviceRecord","Selects type and folder for a device record id",

    "select t.ts_type_field_id,t.ts_folder_field_id from "+
    "@tab(ts_record_mapping;m) @derbyindex(IDX_TS_RECORD_MAP_2) "+
    ",@tab(ts_gud_timestamp;t) @derbyindex(IDX_TS_GUD_TSTAMP_2) "+
    "where (m.ts_account_id=?)"+
    "and(m.ts_device_id=?)and(m.ts_device_record_id=?)"+
    "and(t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id)",

    "long ACCOUNTID, long tsDeviceId, String tsDeviceRecordId", "long tsTypeFieldId, long tsFolderFieldId" },

    {"CountUnreadInFolderForDevice","Count the number of unread items in the folder for a device (already synced or needing to be synced)",

    "select count(*) from @tab(ts_record_mapping;m), @tab(ts_gud_timestamp;t)"+
    " @sql(WITH)@sql((NOLOCK))"+
    "where (m.ts_account_id=?) and (m.ts_device_id=?) and (m.ts_account_id=t.ts_account_id)"+
    " and (m.ts_gud_record_id=t.ts_gud_record_id) and (t.ts_type_field_id=?) and "+
    "(t.ts_folder_gud_record_id=?) and (t.ts_cache2<>1) and (m.ts_change_data=0) @notsql(WITH UR)", "long ACCOUNTID, long tsDeviceId,"+
    "long tsTypeFieldId, long tsFolderGudRecordId", "long count"},

    {"SelectTrashFolderEnablementIssues","Select all accounts that have an issue with Trash not being enabled properly (Android, iOS Verse, or IMSMO).  "+
    "For any device, this would be if the DeviceRecordId is null and the record is marked as up to date.  "+
    "For the SyncML devices that support trash, this would be if trash was not subscribed to.",

    "select m.ts_account_id, m.ts_device_id, a.login_name, s.ts_device_name "+
    "from @tab(account;a), @tab(ts_record_mapping;m), @tab(ts_gud_timestamp;t), @tab(ts_sync_timestamp;s) "+
    "where (T.TS_CACHE1=5) AND "+
    "(((M.TS_DEVICE_RECORD_ID IS NULL) AND (0<M.TS_TIME_SYNC_IN_DEVICE) AND (T.TS_MOD_TIME_IN_GUD=M.TS_TIME_SYNC_IN_DEVICE)) OR ((M.TS_CHANGE_DATA<3) AND "+
    "((S.TS_DEVICE_TYPE_GENERIC=700) OR (S.TS_DEVICE_TYPE_GENERIC=1600) OR (S.TS_DEVICE_TYPE_GENERIC=1700)))) "+
    "AND M.TS_ACCOUNT_ID=T.TS_ACCOUNT_ID AND "+
    "T.TS_ACCOUNT_ID=A.ACCOUNT_ID AND "+
    "M.TS_GUD_RECORD_ID=T.TS_GUD_RECORD_ID and "+
    "M.TS_DEVICE_ID=S.TS_DEVICE_ID and "+
    "0<S.TS_SYNC_COUNT",

    "","long accountId, long tsDeviceId, String loginName, String deviceName"},

    {"SelectDeviceRecordIDByUNID","Select TS_DEVICE_RECORD_ID by UNID", "select m.ts_device_record_id from @tab(ts_record_mapping;m), @tab(guidmap;g)"+
    " where g.ts_account_id=? and g.backend_guid=? and g.caf_guid=m.ts_gud_record_Id and m.ts_device_id=?",
    "long accountId, String backendGuid, long tsDeviceId", "String deviceRecordId"},

    {"SelectBindingsOnOtherSites","Select the bindings for all users bound to other sites",

    "select b.account_id from @tab(BIND;b), @tab(TS_GLOBAL;g) "+
        "where g.SITE<>? AND b.server_id=g.lid","int site","long accountId"},

     {"SelectFullGudRecords","Select all fields for all Gud records for the account",

    "select ts_gud_record_id,ts_folder_field_id,ts_mod_time_in_gud,"+
    "ts_mod_time_in_device,ts_mod_time_in_be,ts_logical_del,"+
    "ts_short_value,ts_folder_gud_record_id,ts_type_field_id,ts_cache1,"+
    "ts_cache2,ts_cache3,ts_hashcode from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
	    " where ts_account_id=?",

	    "long ACCOUNTID",

	    "long tsGudRecordId, long tsFolderFieldId, long tsModTimeInGud, "+
	    "long tsModTimeInDevice, long tsModTimeInBe, int tsLogicalDel,"+
	    " byte[] tsShortValue, long tsFolderGudRecordId, long tsTypeFieldId,"+
	    " long tsCache1, long tsCache2, long tsCache3, int tsHashcode" },

    {"SelectDevInfAndAnchorsGudRecord","Selects the DevInf data as well as the anchor data needed to construct a UserRecord object",

    "select ts_gud_record_id,ts_folder_field_id,ts_mod_time_in_gud,"+
    "ts_mod_time_in_device,ts_logical_del,"+
    "ts_short_value,ts_folder_gud_record_id"+
    " from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2) "+
    "where ts_account_id=? and "+
    "ts_gud_record_id=? and ts_type_field_id=?", "long ACCOUNTID, long tsGudRecordId, long typeFieldId",
    "long tsGudRecordId, long tsFolderFieldId, long tsModTimeInGud, " +
    "long tsModTimeInDevice,int tsLogicalDel, byte[] tsShortValue, long tsFolderGudRecordId"},

    {"SelectDevInfGudRecordId","Selects the DevInf GudRecordId",

     "select ts_gud_record_id from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_6)"+
     " where ts_account_id=? and ts_type_field_id=?", "long ACCOUNTID, long typeFieldId", "long tsGudRecordId"},

     {"SelectDevInfData","Selects the DevInf data",

    "select ts_short_value from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
    " where ts_account_id=? and ts_gud_record_id=? and ts_type_field_id=?",

    "long tsAccountId, long tsGudRecordId, long typeFieldId", "byte[] tsShortValue" },

    {"SelectDuplicateKeyRecByStr","This class contains the SQL to TBD.",

    "select ts_gud_record_id, ts_mod_time_in_device,ts_mod_time_in_gud,"+
    "ts_logical_del, ts_short_value from "+
    "@tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    " where ts_account_id = ? and "+
    "ts_type_field_id = ? and ts_folder_field_id = ? and ts_hashcode = ? "+
    "and ts_logical_del = 0" ,

    "long ACCOUNTID, long typeFieldId, long folderFieldId, int hashcode ",

    "long tsGudRecordId, long tsModTimeInDevice,long tsModTimeInGud, "+
    "int tsLogicalDel, byte[] shortValue"},


    {"SelectGudByAccountAndType","This class contains the SQL tbd",

    "select ts_gud_record_id, ts_short_value, ts_folder_field_id"+
    " from @tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    " where ts_account_id = ?"+
    " and ts_type_field_id = ? and ts_logical_del = 0", "long ACCOUNTID, long typeId", "long tsGudRecordID, byte[] shortValue, long folderId"},

    {"SelectServerSyncTimestampByGUDRecordID","This class contains the SQL to retrieve the GUD timestamps",
    "select ts_logical_del, ts_mod_time_in_gud from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
    "where ts_account_id = ? and "+
    "ts_gud_record_id = ?", "long ACCOUNTID, long tsGudRecordId",
    "int tsLogicalDel, long modTimeInGud"},

    {"SelectTsGudTimestampByRole","This class contains the SQL to return the record for a given folder role",
    "select ts_gud_record_id, ts_mod_time_in_gud, ts_mod_time_in_device, "+
    "ts_logical_del from @tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    " where ts_account_id = ? and ts_type_field_id = ? and ts_cache1=?",
    "long ACCOUNTID, long typeFieldId, long cache1",
    "long gudRecordId, long tsModTimeInGud, "+
    "long tsModTimeInDevice, int tsLogicalDel"},

    {"SelectModTimeInBE","This selects the mod time in be from the gud timestamp",
     "select ts_mod_time_in_be, ts_mod_time_in_gud, ts_folder_gud_record_id, ts_cache2 "+
     "from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2)"+
     " where(ts_account_id=?)and(ts_gud_record_id=?)", "long ACCOUNTID, long gudRecordID",
     "long tsModTimeInBe, long tsModTimeInGud, long tsFolderGudRecordID, long tsCache2"},

    {"SelectDevicesOOD","This selects the devices which are out of date",

     "select ts_device_record_id,ts_device_id from @tab(ts_record_mapping) "+
     "where(ts_account_id=?) and (ts_gud_record_id=?) and (ts_time_sync_in_device<?)",
     "long tsACCOUNTID, long tsGudRecordId, long tsTimeSyncInDevice", "String tsDeviceRecId, long tsDeviceId"},

    {"SelectDataReapRecords","Selects the records to be data reaped",

     "select ts_gud_record_id, TS_FOLDER_GUD_RECORD_ID, ts_logical_del "+
    "from @tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_6)"+
    " where(ts_account_id=?)"+
    "and(ts_type_field_id=?)and(ts_cache3<=?)",
    "long ACCOUNTID, long tsTypeFieldId, long tsCache3", "long gudRecordID, long parentGudRecordID, int tsLogicalDel"},

     {"SelectGUDbyIDAccount",
     "This class contains the to fetch the folder and type of a record given its account and record id",

    "select ts_type_field_id, ts_folder_field_id, ts_mod_time_in_gud, TS_LOGICAL_DEL from "+
    "@tab(ts_gud_timestamp) @derbyindex(IDX_TS_GUD_TSTAMP_2)where ts_account_id = ? and ts_gud_record_id = ?",

    "long tsACCOUNTID, long tsGudRecordId",

    "long tsTypeFieldId, long tsFolderFieldId, long tsModTimeInGud, long tsLogicalDel" },


    {"SelectTsGudTimestampByFolder",
    "This class contains the SQL to return all the records from a given folder",

    "select ts_gud_record_id,ts_mod_time_in_gud,ts_mod_time_in_device,ts_short_value from "+
    "@tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    "where ts_account_id = ? and "+
    "ts_type_field_id = ? and ts_folder_field_id = ? and ts_logical_del = 0",

    "long ACCOUNTID, long typeFieldId, long folderFieldId",

    "long gudRecordId, long tsModTimeInGud, long tsModTimeInDevice, " +
    "byte[] shortValue" },

    {"SelectAdaptiveFilterSyncMails",
    "This class contains the SQL to return all the mail records from a given folder in the specified time range",

    "select ts_gud_record_id from "+
    "@tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    "where ts_account_id = ? and ts_type_field_id = ? and ts_folder_gud_record_id = ? and "+
    "ts_logical_del = 0 and ? <= ts_cache3 and ts_cache3 <= ?",

    "long ACCOUNTID, long typeFieldId, long folderGudRecordId, long timeBegin, long timeEnd",
    "long gudRecordId"},

    {"SelectOneAdaptiveFilterSyncMailsRemaining",
    "This class contains the SQL to determine if there are more mails that AFS needs "+
    "to sync when an unlimited filter is in use.",

    "select @top(?rowLimit) ts_gud_record_id from @tab(ts_record_mapping) where ts_account_id=? and "+
    "ts_device_id=? and ts_type_field_id=? and ts_folder_gud_record_id = ? "+
    "and ts_change_data=1 @fetch(?rowLimit)",

    "long accountId, long tsDeviceId, long typeFieldId, long parentGudRecordID, RowLimit rowLimit",
    "long gudRecordId"},

    {"CountTsGudTimestampByTypeOrdered",
    "This class contains the SQL to count all records in TS_GUD_TIMESTAMP "+
    "for a specified type and ordered by rows assigned to a specific account id.  "+
    "Results are sorted by count, descending",

    "select ts_account_id,count(*) from @tab(ts_gud_timestamp)"+
    " @sql(WITH)@sql((NOLOCK)) where ts_type_field_id=? "+
    "group by ts_account_id "+
    "order by 2 desc @notsql(WITH UR)",

    "long typeFieldId","long accountId, long count"},

    {"CountTsGudTimestampOrdered",
    "This class contains the SQL to count all records in TS_GUD_TIMESTAMP "+
    "ordered by rows for a specific account id.  "+
    "Results are sorted by count, descending",

    "select ts_account_id,count(*) from @tab(ts_gud_timestamp)"+
    " @sql(WITH)@sql((NOLOCK)) "+
    "group by ts_account_id "+
    "order by 2 desc @notsql(WITH UR)",

    "","long accountId, long count"},

    {"CountTsGudTimestampByUserType",
    "This class contains the SQL to count all records in TS_GUD_TIMESTAMP "+
    "for a specified account and type","select count(*) "+
    "from @tab(ts_gud_timestamp)"+
    " @sql(WITH)@sql((NOLOCK)) "+
    "where ts_account_id=? and "+
    "ts_type_field_id=? "+
    "@notsql(WITH UR)","long accountId, "+
    "long typeFieldId", "long count"},

    {"SelectLogicalDeletesByTypeAndFolder",
    "This class contains the SQL to return all the records in a given folder and infotype marked for deletion",

    "select ts_gud_record_id,ts_mod_time_in_gud from "+
    "@tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP)"+
    "where ts_account_id = ? and "+
    "ts_type_field_id = ? and ts_folder_field_id = ? and ts_logical_del = 3",

    "long ACCOUNTID, long typeFieldId, long folderFieldId",

    "long gudRecordId, long tsModTimeInGud" },

    {"SelectFolderGudRecIDByGudRecID",
    "This class contains the SQL to return the Folder Gud Record ID for the given Gud Record ID",

    "select ts_folder_gud_record_id from @tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP) where ts_account_id=?"+
    " and ts_gud_record_id=?", "long accountId, long tsGudRecordId", "long tsFolderGudRecordId"},

    {"SelectFolderGudRecIDAndRoleByGudRecID",
    "This class contains the SQL to return the Folder Gud Record ID and Role for the given Gud Record ID",

    "select ts_folder_gud_record_id, ts_cache1 from @tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP) where ts_account_id=?"+
    " and ts_gud_record_id=?", "long accountId, long tsGudRecordId",
                "long tsFolderGudRecordId, long tsCache1"},

     {"SelectFolderGudRecIDAndTypeByGudRecID",
     "This class contains the SQL to return the Folder Gud Record ID and Type for the given Gud Record ID",

     "select ts_folder_gud_record_id, ts_type_field_id from @tab(ts_gud_timestamp) @derbyconstraint(PK_TS_GUD_TSTAMP) where ts_account_id=?"+
     " and ts_gud_record_id=?", "long accountId, long tsGudRecordId",
     "long tsFolderGudRecordId, long tsTypeFieldId"},

    {"SelectTsGudTimestampShortValueNotNull","Selects all records in the ts_gud_timestamp table with non-null data in the ts_short_value column",
     "select ts_account_id,ts_gud_record_id,ts_folder_field_id,ts_short_value,ts_type_field_id from @tab(ts_gud_timestamp) where ts_short_value is not null",
     "","long tsAccountId, long tsGudRecordId, long tsFolderFieldId, byte[] tsShortValue, long tsTypeFieldId"},
     {"SelectOrphanedTsGudTimestamp","This class retrieves a list of gudTimestamp entries with accountIds that are not present in the account table",
        "select DISTINCT TS_ACCOUNT_ID from @tab(TS_GUD_TIMESTAMP) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},
    {"CountAllTsGudTimestamp","Counts all of the records in the ts_gud_timestamp table", "select count(*) from @tab(TS_GUD_TIMESTAMP)","","long count" },

    {"SelectLoginAccount","This class contains the SQL to look up a user's "+
    "account ID by the login name and login name hash.  UserCacheManager caches "+
    "this value, so it should be the only class using this query directly.",

    "select account_id, replica_id, flags from @tab(account) where login_name_hash=? and login_name = ?",

    "hash loginName, String loginName",

    "long accountId, String replicaId, long flags" },

    {"LegacySelectLoginAccount","This class contains the SQL to look up a user's "+
    "account ID and login name hash by the login name without using the login name hash.",

    "select account_id, login_name_hash from @tab(account) where login_name = ?",

    "String loginName",

    "long accountId, long loginNameHash" },

    {"SelectAccountById", "This class contains the SQL for retrieving an account record by its Id.",

    "select account_id, login_name, replica_id, flags from @tab(account) where account_id=?",

    "long accountId",

    "long accountId, String loginName, String replicaId, long flags" },

    {"SelectAccountByNullOrZeroHash", "This class contains the SQL for retrieving account rows that have no hash set or whose hash is zero.",

    "select account_id, login_name from @tab(account) where login_name_hash IS NULL OR login_name_hash=0",

    "",

    "long accountId, String loginName" },

    {"CountAccountsWithNullOrZeroHash", "This class contains the SQL for counting account rows that have no hash set or whose has is zero.",

    "select count(*) from @tab(account) where login_name_hash IS NULL OR login_name_hash=0",

    "",

    "int count" },

    {"SelectAllAccounts", "This class contains the SQL for retrieving all accounts.",

    "select account_id, login_name from @tab(account)",

    "",

    "long accountId, String loginName" },
    
    {"SelectAllAccountsAllFields", "This class contains the SQL for retrieving all fields for all accounts.",

    "select account_id, login_name , login_name_hash, last_time_login, failed_login, replica_id, flags from @tab(account)",
    "",
    "long accountId, String loginName, long loginNameHash, long lastTimeLogin, long failedLogin, String replicaId, long flags" },

    {"CountAllAccount","Counts all of the records in the account table", "select count(*) from @tab(ACCOUNT)","","int count"},



    {"SelectNameMappingByFieldNameId",
    "This class contains the SQL to TBD.",

    "select ts_field_name from @tab(ts_field_name) @derbyconstraint(PK_TS_FIELD_NAME)"+
    " where ts_field_name_id = ?", "long tsFieldNameId", "String tsFieldName"},

    {"SelectIdMappingByFieldName","This class contains the SQL to TBD.",

    "select ts_field_name_id from @tab(ts_field_name) "+
    "@derbyindex(IDX_TS_FIELD_NAME_2)"+
    " where ts_field_name = ?", "String tsFieldName", "long tsFieldNameId"},

    {"SelectAllFieldNameMappings",
    "This class contains the SQL to return all the records in ts_field_name",

    "select ts_field_name, ts_field_name_id from @tab(ts_field_name) "+
    "@derbyindex(IDX_TS_FIELD_NAME_2)", "", "String tsFieldName, long tsFieldNameId"},

    {"CountAllTsFieldName","Counts all of the records in the ts_field_name table", "select count(*) from @tab(TS_FIELD_NAME)","","int count"},

    {"SelectIdByDeviceName",
    "Get a device id given a device name and account.  UserCacheManager caches these values, "+
    "so most code should use the cache instead of this query directly.",

    "select ts_device_id from @tab(ts_sync_timestamp) @derbyindex(IDX_TS_SYNC_TSTMP_3) where ts_account_id = ? and ts_device_name = ?",
    "long accountid, String deviceName", "long deviceId"},

    {"SelectNameByDeviceId",
    "Get a device name given a device id and account.  UserCacheManager caches these values, "+
    "so most code should use the cache instead of this query directly.",

    "select ts_device_name from @tab(ts_sync_timestamp) @derbyconstraint(PK_TS_SYNC_TSTMP) where ts_account_id = ? and ts_device_id = ?",
    "long accountid, long deviceId", "String deviceName"},

    {"SelectDeviceTypes",
    "Get a device type (generic and specific) for all devices.",

    "select ts_device_type_generic, ts_device_type_specific from "+
    "@tab(ts_sync_timestamp)",
    "", "int deviceTypeGeneric, int deviceTypeSpecific"},

    {"SelectDeviceTypeByDeviceName",
    "Get a device type given a device name and account.  UserCacheManager caches these values, "+
    "so most code should use the cache instead of this query directly.",

    "select ts_device_type_generic, ts_device_type_specific from "+
    "@tab(ts_sync_timestamp) "+
    "where ts_account_id = ? and ts_device_name = ?",
    "long accountid, String deviceName", "int deviceTypeGeneric, int deviceTypeSpecific"},

    {"SelectSyncProtocolVersions",
    "Get a sync protocol version for all devices.",

    "select ts_sync_protocol_version from "+
    "@tab(ts_sync_timestamp)",
    "", "String syncProtocolVersion"},

    {"SelectSyncProtocolVersionByDeviceName",
    "Get a sync protocol version a device name and account.  UserCacheManager caches these values, "+
    "so most code should use the cache instead of this query directly.",

    "select ts_sync_protocol_version from "+
    "@tab(ts_sync_timestamp) "+
    "where ts_account_id = ? and ts_device_name = ?",
    "long accountid, String deviceName", "String syncProtocolVersion"},

    {"SelectDeviceRecordByDeviceID","Select a device record for the given device id and account",

    "select ts_device_id,ts_device_description, ts_time_sync_in_gud, ts_sync_count from @tab(ts_sync_timestamp) "+
    "@derbyindex(IDX_TS_SYNC_TSTMP_3)"+
    " where ts_account_id = ? and ts_device_name = ?", "long accountid, String deviceName",
    "long deviceId, String deviceDescription, long timeSyncInGud, long syncCount" },

    {"SelectDevicesByAccountID","Select all device records for an account id",

    "select ts_device_id, ts_device_name, ts_device_description, ts_time_sync_in_gud, ts_sync_count from @tab(ts_sync_timestamp) "+
        "where ts_account_id = ?", "long accountid",
    "long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long syncCount" },

    {"SelectRealDevicesByAccountID","Select all real device records for an account id (eg. not Intera and primesync devices)",

    "select ts_device_id, ts_device_name, ts_device_description, ts_time_sync_in_gud, ts_sync_count from @tab(ts_sync_timestamp) "+
        "where ts_account_id = ? AND (ts_device_name <> @Intera() AND ts_device_name <> @primesync())", "long accountid",
    "long deviceId, String deviceName, String deviceDescription, long timeSyncInGud, long syncCount" },

    {"CountRealDevices","This class contains the SQL to count all unique device record IDs from TS_SYNC_TIMESTAMP",

    "select count(ts_device_name) from @tab(ts_sync_timestamp)"+
    " @sql(WITH)@sql((NOLOCK)) where (ts_device_name <> @Intera() AND ts_device_name <> @primesync())"+
    " @notsql(WITH UR)","", "long count"},

    {"SelectCleanupCandidates","This class contains the SQL to select all real devices where the lastsynctime is < a specific date",

    "select ts_account_id, ts_device_name, ts_device_description, ts_time_sync_in_gud from @tab(ts_sync_timestamp) "+
    "where (ts_time_sync_in_gud > 0 AND ts_time_sync_in_gud < ? AND ts_device_name <> @Intera()"+
    " AND ts_device_name <> @primesync())", "long expireTime",
    "long accountid, String deviceName, String deviceDescription, long timeSyncInGud"},

    {"CountAccountsWithDevices","This class contains the SQL to count all unique account ids from TS_SYNC_TIMESTAMP",

    "select count(DISTINCT ts_account_id) from @tab(ts_sync_timestamp)"+
    " @sql(WITH)@sql((NOLOCK)) @notsql(WITH UR)","", "long count"},

    {"SelectOrphanedTsSyncTimestamp","This class retrieves a list of tsSyncTimestamp entries with accountIds that are not present in the account table",
        "select DISTINCT TS_ACCOUNT_ID from @tab(TS_SYNC_TIMESTAMP) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"SelectTSSyncTSAllFieldsForAccount","This class contains the SQL for retrieving all entries for a given accountId from TS_SYNC_TIMESTAMP",

    "select TS_DEVICE_ID, TS_DEVICE_NAME, TS_DEVICE_DESCRIPTION, TS_TIME_SYNC_IN_GUD, TS_SYNC_COUNT, TS_DEVICE_TYPE_GENERIC, TS_DEVICE_TYPE_SPECIFIC, TS_SYNC_PROTOCOL_VERSION from @tab(TS_SYNC_TIMESTAMP) where ts_account_id=?","long accountId",
    "long devId, String deviceName, String devDesc, long syncInGud, long syncCount, int deviceTypeGeneric, int deviceTypeSpecific, String syncProtocolVersion" },

    {"SelectGudExValueById","This class contains the SQL.",

    "select ts_seq, ts_value from @tab(ts_gud_record_ex) "+
    "@derbyconstraint(PK_TS_GUD_REC_EX) where"+
    " ts_account_id = ? and "+
    "ts_gud_record_id = ? order by 1", "long accountid, long recId", "int seq, byte[] tsValue"},

    {"CountGudRecordExOrphans","counts number of orphaned ts_gud_record_ex rows",
    "select count(*) from @tab(ts_gud_record_ex;X) @sql(WITH)@sql((NOLOCK)) where not exists "+
    "(select T.TS_GUD_RECORD_ID from @tab(ts_record_mapping;T) "+
    "where X.TS_ACCOUNT_ID = T.TS_ACCOUNT_ID and "+
    "X.TS_GUD_RECORD_ID = T.TS_GUD_RECORD_ID) @notsql(WITH UR)", "", "long orphanCount"},

    {"SelectOrphanedTsGudRecordEx","This class retrieves a list of tsGudRecordEx entries with accountIds that are not present in the account table",
        "select DISTINCT TS_ACCOUNT_ID from @tab(TS_GUD_RECORD_EX) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"CountAllTsGudRecordEx","Counts all of the records in the ts_gud_record_ex table", "select count(*) from @tab(TS_GUD_RECORD_EX)","","int count"},


    {"SelectLegacyVersion",
    "Selects the current version number of the database schema",

    "select schemaversion from @tab(schemaversion)",
    "", "String version"},

    {"SelectVersion",
    "Selects the current version number of the database schema",

    "select schemaversion, maxversion from @tab(schemaversion)",
    "", "String version, String maxversion"},

    {"SelectDataVersion",
    "Selects the current version number of the database schema",

    "select schemaversion, maxversion, dataversion from @tab(schemaversion)",
    "", "String version, String maxversion, String dataversion"},

    {"CountAllSchemaVersion","Counts all of the records in the schemaVersion table", "select count(*) from @tab(SCHEMAVERSION)","","int count"},

    {"SelectSyncTimestampFolder",
    "This class contains the SQL to get the last sync time (since time) for "+
    "the given data type.",

    "select ts_last_sync_time from @tab(ts_sync_timestamp_folder)"+
    " @derbyconstraint(PK_TST_F2) where "+
    "ts_account_id=? and ts_type_field_id=?", "long accountid, long type", "long tsLastSyncTime"},

    {"SelectSyncTimestampFolderAllTypes",
    "This class contains the SQL to get the last sync time (since time) for "+
    "all data types.",

    "select ts_last_sync_time, ts_type_field_id from @tab(ts_sync_timestamp_folder)"+
    " @derbyconstraint(PK_TST_F2) where ts_account_id=?", "long accountid", "long tsLastSyncTime, long type"},

    {"SelectAllSyncTimestampFolder",
    "This class contains the SQL to get all fields and all entries for a given accountId "+
    "from TS_SYNC_TIMESTAMP_FOLDER.",

    "select ts_last_sync_time, ts_type_field_id, ts_last_sync_time_hr "+
    "from @tab(ts_sync_timestamp_folder)"+
    " @derbyconstraint(PK_TST_F2) where ts_account_id=?","long accountid",
    "long tsLastSyncTime, long typeFieldId, long tsLastSyncTimeHr"},

    {"SelectSyncTimestampFolderAllWithType",
    "Contains the SQL to select all TsSyncTimeStampFolder with a given field_id",

    "select ts_last_sync_time, ts_account_id, ts_last_sync_time_hr "+
    "from @tab(ts_sync_timestamp_folder)"+
    " @derbyconstraint(PK_TST_F2) where ts_type_field_id=?","long ts_type_field_id",
    "long tsLastSyncTime, long accountId, long tsLastSyncTimeHr"},

    {"CountAllTsSyncTimestamp","Counts all of the records in the ts_sync_timestamp table", "select count(*) from @tab(TS_SYNC_TIMESTAMP)","","int count"},

    {"SelectOrphanedTsSyncTimestampFolder","This class retrieves a list of tsSyncTimestampFolder entries with accountIds that are not present in the account table",
        "select DISTINCT TS_ACCOUNT_ID from @tab(TS_SYNC_TIMESTAMP_FOLDER) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"CountAllTsSyncTimestampFolder","Counts all of the records in the ts_sync_timestamp_folder table", "select count(*) from @tab(TS_SYNC_TIMESTAMP_FOLDER)","","int count"},

    {"SelectCheckPrimary","This class contains the SQL to TBD.",

    "select @sysdate from @tab(guidnext)",
    "", "Timestamp date" },

    {"CountAllGuidnext","Counts all of the records in the guidnext table", "select count(*) from @tab(GUIDNEXT)","","int count"},

    {"SelectInvMapByDevUID",
    "selects for a specific dev-unid",

    "select serveruid from @tab(inv_map) where ts_account_id=? and devuid=?",
    "long accountid, String devuid",  "String serveruid"},

    {"SelectAllInvMap",
    "selects all the records for a particular user, for the dump command",

    "select devuid, serveruid from @tab(inv_map) where ts_account_id=?",
    "long accountid",
    "String devuid, String serveruid"},
    
    {"SelectOrphanedInvMap","This class retrieves a list of InvMap entries with accountIds that are not present in the account table",
    	"select DISTINCT TS_ACCOUNT_ID from @tab(INV_MAP) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},    

    {"CountAllInvMap","Counts all of the records in the inv_map table", "select count(*) from @tab(INV_MAP)","","int count"},

    {"SelectCalInstanceMap",
     "selects for a specific AccountId, AppointmentId, DeviceId",

     "select offset, backend_dates, device_dates, rrule, start_date from @tab(CAL_INSTANCE_MAP) where ts_account_id=? and APPT_UNID=? and ts_device_id=?",

     "long accountid, String appt_unid, long ts_device_id",
     "int offset, byte[] backend_dates, byte[] device_dates, String rrule, long start_date"},

    {"SelectOrphanedCalInstanceMap","This class retrieves a list of calInstanceMap entries with accountIds that are not present in the account table",
    	"select DISTINCT TS_ACCOUNT_ID from @tab(CAL_INSTANCE_MAP) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"CountAllCalInstanceMap","Counts all of the records in the cal_instance_map table", "select count(*) from @tab(CAL_INSTANCE_MAP)","","int count"},

    {"SelectFilterList",
     "This class retrieves the DCA unread data block for the given user",
     "select filter_list from @tab(TS_FILTERS) where ACCOUNT_ID = ?",
     "long ACCOUNTID",
     "byte[] filterData"},

     {"SelectOrphanedFilterList",
      "This class retrieves a list of account_ids that have ts_filters that are not present in the account table",
      "select ACCOUNT_ID from @tab(TS_FILTERS) where ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long ACCOUNTID"},

     {"CountAllTsFilters","Counts all of the records in the ts_filters table", "select count(*) from @tab(TS_FILTERS)","","int count"},

     {"SelectAllOODRecordsNotZero",
      "Select all the Records which are out of date, but not set to zero",
      "select m.ts_gud_record_id, m.ts_account_id, m.ts_device_id, t.TS_TYPE_FIELD_ID, t.TS_FOLDER_GUD_RECORD_ID "+
      "from @tab(ts_gud_timestamp;t), "+
      "@tab(ts_record_mapping;m) "+
      "where t.ts_account_id=m.ts_account_id and t.ts_gud_record_id=m.ts_gud_record_id and "+
      "m.ts_time_sync_in_device < t.ts_mod_time_in_gud and m.ts_time_sync_in_device<>0",
      "","long tsGudRecordId, long tsAccountId, long tsDeviceId, long typeFieldId, long folderGudRecordId"},

	  {"DB2SelectBufferPools",
	   "This class selects the BufferPools that exist on the system",

	   "SELECT BPNAME, PAGESIZE from SYSCAT.BUFFERPOOLS",
	   "","String bpName, long pageSize"},

	  {"DB2SelectTableSpaces",
	   "This class selects the Tablespaces that exist on the system",

	   "SELECT TBSPACE from SYSCAT.TABLESPACES",
	   "","String tbSpace"},


     {"AS400SelectSchemas",
     "Selects for the schemas present in as400",

     "select schema_name from QSYS2.sysschemas",
     "","String schemaName"},

     {"AS400SelectTables",
     "Selects for the as400 system table names",

     "select system_table_name from QSYS2.SYSTABLES where table_name =?",
     "String table_name","String system_table_name"},

     {"ReplicasSelectAll",
      "This class retrieves all fields for all Replicas rows",
      "select ACCOUNT_ID, FMAILSERVER, FMAILFILE from @tab(REPLICAS)",
      "","long accountId, String fmailserver, String fmailfile" },

     {"ReplicasSelectAccountIDAndFMailServer",
      "This class retrieves only the ACCOUNT_ID and FMAILSERVER for all Replicas rows",
      "select ACCOUNT_ID, FMAILSERVER from @tab(REPLICAS)",
      "","long accountId, String fmailserver" },

     {"ReplicasSelectByAccountID",
      "This class retrieves the Replicas rows for an account ID",
      "select FMAILSERVER, FMAILFILE from @tab(REPLICAS) where ACCOUNT_ID = ?",
      "long ACCOUNTID","String fmailserver, String fmailfile" },

      {"SelectOrphanedReplicas","This class retrieves a list of replica entries with accountIds that are not present in the account table",
    	"select DISTINCT ACCOUNT_ID from @tab(REPLICAS) where ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long accountId"},

     {"CountByAccountIDAndMailserver","Counts all of the records in the replicas table for the given Account ID and mail server",
      "select count(*) from @tab(REPLICAS) where ACCOUNT_ID = ? and FMAILSERVER = ?","long ACCOUNTID, String fmailserver","int count"},

     {"CountAllReplicas","Counts all of the records in the replicas table", "select count(*) from @tab(REPLICAS)","","int count"},

     {"LogSettingsSelectAll",
      "Select all properties from the LOGSETTINGS table",
      "select pname,pvalue from @tab(LOGSETTINGS)",
      "","String pname, String pvalue"},

     {"LogSettingsSelectProperty",
      "Select the specified property from the LOGSETTINGS table",
      "select pvalue from @tab(LOGSETTINGS) where pname = ?",
      "String pname","String pvalue"},

     {"LogSettingsSelectMultiRowProperty",
      "Select all rows of a multi-row property, must provide wildcard % as part of argument.",
      "select pname,pvalue from @tab(LOGSETTINGS) where pname LIKE ?",
      "String pname","String pname, String pvalue"},

     {"CountAllLogSettings","Counts all of the records in the logsettings table", "select count(*) from @tab(LOGSETTINGS)","","int count"},

     {"ApprovedAppsEnabledByOS",
      "This class selects enabled approved apps for all ORGIDs by OS Type in " +
      "the ApprovedApps table",
      "select orgid, appid, name, appstate, version, versionState, signature from @tab(APPROVEDAPPS) " +
             "where appstate = '1' and ostype = ?",
      "String ostype",
      "long orgid, String appid, String name, String appstate, String version, String versionState,"+
      " String signature"},

     {"SelectAllApprovedApps",
      "This class contains the SQL for retrieving all fields for all entries " +
      "in the ApprovedApps table",
      "select orgid, appid, ostype, name, appstate, version, versionState, signature " +
             "from @tab(APPROVEDAPPS)","" ,
      "long orgid, String appid, String ostype, String name, String appstate, String version,"+
      " String versionState, String signature" },

      {"CountAllApprovedApps","Counts all of the records in the approvedapps table", "select count(*) from @tab(APPROVEDAPPS)","","int count"},

    {"TravelerReplicasAll","This class retrieves all the TravelerReplicas rows",

    "SELECT SERVER_ID, ACCOUNT_ID, REPLICA_ID FROM @tab(TRAVELERREPLICAS)",
    "", "long serverId, long accountId, String replicaId"},

    {"TravelerReplicasByReplicaId","This class retrieves TravelerReplicas rows by replica id",

    "select SERVER_ID, ACCOUNT_ID, REPLICA_ID from @tab(TRAVELERREPLICAS) @derbyindex(IDX_TRAVELERREPLICAS_1) where REPLICA_ID = ?",
    "String replicaId", "long serverId, long accountId, String replicaId"},

    {"TravelerReplicasByAccountId","This class retrieves TravelerReplicas rows by account id",
    "select SERVER_ID, ACCOUNT_ID, REPLICA_ID from @tab(TRAVELERREPLICAS) where ACCOUNT_ID = ?",
    "long accountId", "long serverId, long accountId, String replicaId"},

	{"SelectOrphanedTravelerReplicas","This class retrieves a list of travelerReplicas entries with accountIds that are not present in the account table",
    	"select DISTINCT ACCOUNT_ID from @tab(TRAVELERREPLICAS) where ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long accountId"},

    {"CountAllTravelerReplicas","Counts all of the records in the travelerreplicas table", "select count(*) from @tab(TRAVELERREPLICAS)","","int count"},

    {"CountTravelerReplicasWithInvalidAccountId","Number of Traveler replicas where the account ID is invalid",

	"select count(*) from @tab(TRAVELERREPLICAS;t) @sql(WITH)@sql((NOLOCK)) where not exists (select 1 from @tab(ACCOUNT;a) where t.account_id = a.account_id) @notsql(WITH UR)",
	"", "int count"},

	{"CountTravelerReplicasWithInvalidServerId","Number of Traveler replicas where the server ID is invalid",

	"select count(*) from @tab(TRAVELERREPLICAS;t) @sql(WITH)@sql((NOLOCK)) where not exists (select 1 from @tab(TS_GLOBAL;hb) where t.server_id = hb.LID) @notsql(WITH UR)","","int count"},

    {"AISByAccountId","This class retrieves AIS rows by account id",
    "select TS_ACCOUNT_ID, PIM_TYPE, GS_STATE, START_TIME from @tab(GRADUATED_SYNC) where TS_ACCOUNT_ID = ? and PIM_TYPE=?",
    "long accountId, int pimType", "long accountId, int pimType, int aisState, long startTime"},

    {"AISByState","This class retrieves AIS rows by sync state",
    "select TS_ACCOUNT_ID, PIM_TYPE, START_TIME from @tab(GRADUATED_SYNC) where GS_STATE=?",
    "int aisState", "long accountId, int pimType, long startTime"},

    {"AISAllByAccountId","This class retrieves AIS rows by account id",
    "select PIM_TYPE, GS_STATE, START_TIME from @tab(GRADUATED_SYNC) where TS_ACCOUNT_ID = ?",
    "long accountId", "int pimType, int aisState, long startTime"},

    {"CountAISByState", "This class retrieves AIS rows by account id",
    "select count(*), GS_STATE, PIM_TYPE from @tab(GRADUATED_SYNC)"+
    " @sql(WITH)@sql((NOLOCK)) GROUP BY PIM_TYPE, GS_STATE"+
    " @notsql(WITH UR)", "", "int count, int aisState, int pimType"},

    {"SelectOrphanedGraduatedSync",
    "This class retrieves a list of graduatedSync entries with accountIds "+
    "that are not present in the account tablee",
    "select DISTINCT TS_ACCOUNT_ID from @tab(GRADUATED_SYNC)"+
    " where TS_ACCOUNT_ID NOT IN "+
    "(select ACCOUNT_ID from @tab(ACCOUNT))", "", "long tsAccountId"},

    {"CountAllGraduatedSync","Counts all of the records in the graduated_sync table", "select count(*) from @tab(GRADUATED_SYNC)","","int count"},

    {"AFSByAccountIdDeviceIdPimType", "This class retrieves AFS rows by account id, device id and pim type",

    "select AFS_STATE, FILTER_DAYS, LAST_UPDATED from @tab(ADAPTIVE_FILTER_SYNC) where TS_ACCOUNT_ID = ? "+
    "and TS_DEVICE_ID=? and PIM_TYPE=?", "long accountId, long deviceId, int pimType", "int afsState, int filterDays, Timestamp lastUpdated"},

    {"AFSByState", "This class retrieves AFS rows by sync state.  This is used for Derby "+
    "where there is always only one server.",

    "select TS_ACCOUNT_ID, TS_DEVICE_ID, PIM_TYPE, FILTER_DAYS, LAST_UPDATED "+
    "from @tab(ADAPTIVE_FILTER_SYNC) where AFS_STATE=? "+
    "ORDER BY LAST_UPDATED ASC", "int afsState", "long accountId, long deviceId, int pimType, int filterDays, Timestamp lastUpdated"},

    {"AFSAllByAccountId", "This class retrieves AFS rows by account id",
    "select TS_DEVICE_ID, PIM_TYPE, AFS_STATE, FILTER_DAYS, LAST_UPDATED from @tab(ADAPTIVE_FILTER_SYNC) where TS_ACCOUNT_ID = ?",
    "long accountId", "long deviceId, int pimType, int afsState, int filterDays, Timestamp lastUpdated"},

    {"CountAFSByState", "This class retrieves AFS rows by account id",
    "select count(*), AFS_STATE, PIM_TYPE from @tab(ADAPTIVE_FILTER_SYNC)"+
    " @sql(WITH)@sql((NOLOCK)) GROUP BY PIM_TYPE, AFS_STATE"+
    " @notsql(WITH UR)", "", "int count, int afsState, int pimType"},

    {"SelectOrphanedAFS",
    "This class retrieves a list of AFS entries with accountIds "+
    "that are not present in the account table",
    "select DISTINCT TS_ACCOUNT_ID from @tab(ADAPTIVE_FILTER_SYNC)"+
    " where TS_ACCOUNT_ID NOT IN "+
    "(select ACCOUNT_ID from @tab(ACCOUNT))", "", "long tsAccountId"},

    {"CountAllAdaptiveFilterSync","Counts all of the records in the adaptive_filter_sync table", "select count(*) from @tab(ADAPTIVE_FILTER_SYNC)","","int count"},

    {"DerbyTableSpaceInfo2", "This class retrieves Derby system space info",

    "select T2.CONGLOMERATENAME, T2.ISINDEX, T2.NUMALLOCATEDPAGES, T2.NUMFREEPAGES, T2.NUMUNFILLEDPAGES, "+
    "T2.PAGESIZE, T2.ESTIMSPACESAVING from @tab(SYS.SYSTABLES;systabs), TABLE (SYSCS_DIAG.SPACE_TABLE(systabs.tablename)) AS T2 "+
    "where systabs.tabletype='T'",
    "", "String conglomerateName, int isIndex, long numAllocatedPages, long numFreePages, long numUnfilledPages, int pageSize, long estimatedSaving"},

    {"SendMailCount",
    "This class checks to see if this mail exists in the table",

    "select COUNT(*) from @tab(SENDMAIL) where TS_ACCOUNT_ID = ? and "+
    "TS_DEVICE_ID=? and MAIL_ID=?", 
    "long accountId, long deviceId, String mailId", "int mailCount" },

    {"SendMailList",
    "Dump of all of the rows in the SendMail table for the systemdump",

    "select TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID, TIMESENT from @tab(SENDMAIL)",
    "", "long accountId, long deviceId, String mailId, Timestamp timesent" },

    {"SendMailListForUser",
    "Dump of all of the rows in the SendMail table for the user dump",

    "select TS_DEVICE_ID, MAIL_ID, TIMESENT from @tab(SENDMAIL) where TS_ACCOUNT_ID = ?",
    "long accountId", "long deviceId, String mailId, Timestamp timesent" },

	{"SelectOrphanedSendMail","This class retrieves a list of s entries with accountIds that are not present in the account table",
    	"select DISTINCT TS_ACCOUNT_ID from @tab(SENDMAIL) where TS_ACCOUNT_ID NOT IN (select ACCOUNT_ID from @tab(ACCOUNT))","","long tsAccountId"},

    {"CountAllSendMail","Counts all of the records in the sendmail table", "select count(*) from @tab(SENDMAIL)","","int count"},

    {"SelectChangeHistoryForUser", "Retrieves domino change history entries for a given user", "select TIME, TS_DEVICE_NAME, DATA from @tab(CHANGE_HISTORY) where TS_ACCOUNT_ID = ? ORDER BY TIME ASC", "long accountId", "Timestamp entryTime, String ts_Device_Name, byte[] data"},
    
    {"EventExists", "Checks to see if this event already exists in the table from an earlier update", "select COUNT(*) from @tab(INVITEE_STATUS) where APPT_UNID = ?",
    "String apptunid", "int eventCount"},

    {"GetInviteeStatus", "Retrieves the invitee status blob given the (APPT)UNID of the event",
    "select STATUS from @tab(INVITEE_STATUS) where APPT_UNID = ?",
    "String apptunid", "byte[] statusMap" },

	{"GetPurgeDate", "Retrieves the purge date given the (APPT)UNID of the event",
    "select PURGE_DATE from @tab(INVITEE_STATUS) where APPT_UNID = ?",
    "String apptunid", "long purgeDate" },
    
    {"SelectAllInviteeStatus",
    "This class contains the SQL for retrieving all fields from invitee status for all events",

    "select APPT_UNID, STATUS, PURGE_DATE from @tab(invitee_status)",
    "",
    "String apptUNID, byte[] status, long purgeDate" },

    {"SelectDatabaseTime","This class contains the SQL to select the current database time. This query is only valid on MySQL",
    "select @sysdate", "", "Timestamp date"},

	{"CountAllInviteeStatus","Counts all of the records in the invitee_status table",
        "select count(*) from @tab(INVITEE_STATUS)","","int count"}
  };
 
    /**
     * Ignores argv. It declares IOException because buildFiles can throw it. Nothing here catches
     * the exception, so a failure ends the run with the exception propagated out of main.
     */
    public static void main(String[] argv)
   throws IOException
    {
    	// Passes the full table together with the string "com.pelrara.sync.db.queries", which is
    	// identical to this file's own package declaration. It also passes three fixed boolean
    	// flags whose meaning is defined by QueriesMake. Because s_query is read in full, an entry
    	// added to or removed from the table is the only edit needed for it to be picked up by
    	// this call.
    	buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, false);
    }
}
