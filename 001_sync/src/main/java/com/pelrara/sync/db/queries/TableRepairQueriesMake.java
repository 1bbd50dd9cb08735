/*
 * Holds two tables of statement definitions used for table repair and hands both to buildFiles
 * inherited from QueriesMake. Each select row gives a name, a description, SQL text, a parameter
 * list and a list of result columns. Each update row has the same first four entries and no result
 * columns. The selects return the keys of rows that break uniqueness or hold a zero
 * TS_GUD_RECORD_ID, and the deletes in the update table remove rows by such keys. Paired drop and
 * create entries cover indexes on the same tables, for example IDX_PUSH_4 on PUSH and
 * IDX_TS_FILTERS_1 on TS_FILTERS.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class TableRepairQueriesMake extends QueriesMake
{
    protected static final String[][] s_query = {
        {
            "SelectDupFromGuidmap",
            "Select duplicated records from GUIDMAP",
            "SELECT TS_ACCOUNT_ID, CAF_GUID from @tab(GUIDMAP) GROUP BY TS_ACCOUNT_ID, CAF_GUID HAVING 1 < COUNT(*)",
            "",
            "long accountId, long cafGuid"
        },
        {
        	"SelectDupFromFieldName",
        	"Select all field names which have duplicate values",
        	"SELECT TS_FIELD_NAME from @tab(TS_FIELD_NAME) GROUP BY TS_FIELD_NAME HAVING 1 < COUNT(*)",
        	"",
        	"String fieldName"
        },
        {
        	"SelectAllDuplicatesByFieldName",
        	"Select all duplicate values with a given field name",
        	"SELECT TS_FIELD_NAME_ID, TS_FIELD_NAME from @tab(TS_FIELD_NAME) where ts_field_name=?",
        	"String ts_field_name",
        	"long fieldId, String fieldName"
        },
        {
            "SelectDupFromGuidmapUniqueIndex",
            "Select duplicated records from Guidmap on (TS_ACCOUNT_ID, BACKEND_GUID, TYPE)",
            "SELECT TS_ACCOUNT_ID, BACKEND_GUID from @tab(GUIDMAP) GROUP BY TS_ACCOUNT_ID, BACKEND_GUID, TYPE HAVING 1 < COUNT(*)",
            "",
            "long accountId, String backendGuid"
        },
        {
            "SelectDupFromTSFilters",
            "Select duplicated records from TS_FILTERS",
            "SELECT ACCOUNT_ID FROM @tab(TS_FILTERS) GROUP BY ACCOUNT_ID HAVING 1 < COUNT(*)",
            "",
            "long accountId"
        },        
        {
            "SelectDupFromPush",
            "Select duplicated record from Push on TS_ACCOUNT_ID and TS_DEVICE_ID",
            "SELECT TS_ACCOUNT_ID, TS_DEVICE_ID FROM @tab(PUSH) GROUP BY TS_ACCOUNT_ID,TS_DEVICE_ID HAVING 1 < COUNT(*)",
            "",
            "long accountId, long deviceId"
        }, 
        {
            "SelectDupFromReplicas",
            "Select duplicated records from REPLICA",
            "SELECT ACCOUNT_ID, FMAILSERVER FROM @table(REPLICAS) GROUP BY ACCOUNT_ID, FMAILSERVER HAVING 1 < COUNT(*)",
            "",
            "long accountId, String fMailServer"
        }, 
        {
            "SelectZeroGudRecordTsGudTStamp",
            "Select records that have 0 for TS_GUD_RECORD_ID",
            "SELECT TS_ACCOUNT_ID, TS_GUD_RECORD_ID FROM @table(TS_GUD_TIMESTAMP) WHERE TS_GUD_RECORD_ID=0",
            "",
            "long accountId, long gud"
        }, 

    };
    
    protected static final String[][] u_query = {
        {
            "DeleteSpecificGuidmapRecord",
            "Delete a Guidmap record based on CAF_GUID and TS_ACCOUNT_ID",
            "delete from @tab(guidmap) where caf_guid=? and ts_account_id=?",
            "long cafGuid, long accountId"
        },   
        {
        	"DeleteSpecificTSFieldName",
        	"Delete a TS_FIELD_NAME entry based on TS_FIELD_NAME_ID and TS_FIELD_NAME",
        	"delete from @tab(TS_FIELD_NAME) where TS_FIELD_NAME_ID=? and TS_FIELD_NAME=?",
        	"long fieldNameId, String fieldName"
        },
        {
        	"DeleteSpecificTSSyncTimestampFolder",
        	"Delete a TS_FIELD_NAME entry based on TS_FIELD_NAME_ID and TS_FIELD_NAME",
        	"delete from @tab(TS_SYNC_TIMESTAMP_FOLDER) where TS_ACCOUNT_ID=? and TS_TYPE_FIELD_ID=?",
        	"long TS_ACCOUNT_ID, long TS_TYPE_FIELD_ID"
        },
        {
            "DeleteSpecificGuidmapRecordWBackendGuid",
            "Delete a Guidmap record based on BACKEND_GUID and TS_ACCOUNT_ID",
            "delete from @tab(guidmap) where backend_guid=? and ts_account_id=?",
            "String backend_guid, long accountId"
        },   
        {
            "DeleteTsFiltersRecordOnAcctId",
            "Delete a TS_FILTERS record based on TS_ACCOUNT_ID",
            "delete from @tab(ts_filters) where account_id=?",
            "long accountId"
        },
        {
            "DeletePushRecordOnAcctIdAndDeviceID",
            "Delete records from push based on account_id and device_id",
            "delete from @tab(push) where ts_account_id=? and ts_device_id=?",
            "long accountId, long deviceId"
        },   
        {
            "DeleteReplicasRecordOnAccountIdAndFMailServer",
            "Delete records from Replicas based on account_id and fmailserver",
            "delete from @tab(replicas) where account_id=? and fmailserver=?",
            "long accountId, String fMailServer"
        },          
        {
            "DropPushIndex4",
            "Drops index 4 from Push",            
            "@dropindex(IDX_PUSH_4;push)",
            ""
        },
        {
            "DropTsFiltersIndex1",
            "Drops an index from TS_FILTERS",            
            "@dropindex(IDX_TS_FILTERS_1;ts_filters)",
            ""
        },
        {
            "DropTsGudTstampCreateIDXSql9",
            "Drops an index from TS_GUD_TIMESTAMP",            
            "@dropindex(IDX_TS_GUD_TSTAMP_9;TS_GUD_TIMESTAMP)",
            ""
        },
        {
            "TsFiltersCreateIDXSql1",
            "Generates sql for INDEX 1 on TS_FILTERS table in ESS DBSchema.",            
            "CREATE INDEX @index(IDX_TS_FILTERS_1) ON @tab(TS_FILTERS) (ACCOUNT_ID)",
            ""
        },
        {
            "PushCreateIDXSql4",
            "Generates sql for INDEX 4 on PUSH table in ESS DBSchema",            
            "CREATE INDEX @index(IDX_PUSH_4) ON @tab(PUSH) (TS_ACCOUNT_ID, TS_DEVICE_ID) @PCTFREE(10)",
            ""
        },
        {
            "ClientVersionsCreateIDXSql",
            "Generates sql for index IDX_CV_CLIENTTYPES on CLIENT_VERSIONS table in ESS DBSchema",
            "CREATE INDEX @index(IDX_CV_CLIENTTYPES) ON @tab(CLIENT_VERSIONS) (CLIENTTYPE) @PCTFREE(10)",
            ""
        },
        {
            "DropClientVersionsCreateIDXSql",
            "Drops index IDX_CV_CLIENTTYPES on CLIENT_VERSIONS table.",
            "@dropindex(IDX_CV_CLIENTTYPES;client_versions)",
            ""
        },
        {
        	"TsGlobalIDUnique",
        	"Generates Unique index on ID_OFFSET column on table TS_GLOBAL_ID.",
        	"CREATE UNIQUE INDEX @index(TS_GLOBAL_UNIQUE) ON @tab(TS_GLOBAL_ID) (UID_OFFSET)",
        	""
        },
        {
        	"DropTsGlobalIDUnique",
        	"Drops Unique index on ID_OFFSET column on table TS_GLOBAL_ID.",
        	"@dropindex(TS_GLOBAL_UNIQUE;ts_global_id)",
        	""
        },
        {
        	"AccountCreateLoginUniqueIndex",
        	"Generates unique index on LOGIN_NAME for ACCOUNT table.",
        	"CREATE UNIQUE INDEX @index(IDX_ACCOUNT_UNIQUE) ON @tab(ACCOUNT) (LOGIN_NAME) @PCTFREE(10)",
        	""
        },
        {
        	"DropAccountUniqueIndex",
        	"Drops Unique index on LOGIN_NAME column on table ACCOUNT",
        	"@dropindex(IDX_ACCOUNT_UNIQUE;account)",
        	""
        },
        {
            "DropTsGudTimestampCheckConstraint",
            "Drop the TS_GUD_RECORD_ID != 0 check constraint, DB2 ONLY",
            "ALTER TABLE @tab(TS_GUD_TIMESTAMP) DROP CHECK ck_ts_gud_timestamp",
            ""
        },
    };


    /**
     * Generates the query classes for the select and update query tables.
     *
     * @param argv the command line arguments (not used)
     */
    public static void main(String[] argv) throws IOException
    {
        // The second argument is true for the select table and false for the update table. Both
        // calls get the same package name and the same two trailing false flags.
        // SelectDupFromGuidmapUniqueIndex groups on TYPE but returns only account and backend
        // guid, so one pair can come back once for each duplicated TYPE.
        buildFiles(s_query, true, "com.pelrara.sync.db.queries", false, false);
        // Runs only after the select table has been processed; an IOException from either call
        // leaves main unhandled.
        buildFiles(u_query, false, "com.pelrara.sync.db.queries", false, false);
    }
}
