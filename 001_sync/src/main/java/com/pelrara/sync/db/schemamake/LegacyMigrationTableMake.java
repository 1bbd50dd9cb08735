package com.pelrara.sync.db.schemamake;

import com.pelrara.sync.db.queries.QueriesMake;

/**
 * Abstract holder for the legacy schema migration statements; it declares no abstract methods, so
 * subclasses add behaviour while sharing the table below through QueriesMake.
 */
public abstract class LegacyMigrationTableMake extends QueriesMake {

	/**
	 * Protected so that only subclasses can create an instance; the body only calls the
	 * QueriesMake constructor.
	 */
	protected LegacyMigrationTableMake() {
		super();
	
	}

    public static final String[][] s_migrationQueries = {		
	    { "DropTimeSyncInDeviceColumn",
	    	"drops modifier from TS_SYNC_TIMESTAMP",
	    	"ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN TS_TIME_SYNC_IN_DEVICE" },     
	    { "DropTimeDeviceAheadColumn",
	        "drops modifier from TS_SYNC_TIMESTAMP",
	        "ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN TS_TIME_DEVICE_AHEAD" },
        { "DropTSModifierColumn",
            "drops modifier from TS_GUD_TIMESTAMP",
            "ALTER TABLE TS_GUD_TIMESTAMP DROP COLUMN TS_MODIFIER_ID" },  
            
         {"AddRecMapTypeColumn",
        	"Adds type to recordmap",
		    "ALTER TABLE TS_RECORD_MAPPING ADD TS_TYPE_FIELD_ID BIGINT"},
		    
		 {"AddRecMapFolderGudColumn",
        	"Adds folder gud to recordmap",
	        "ALTER TABLE TS_RECORD_MAPPING ADD TS_FOLDER_GUD_RECORD_ID BIGINT DEFAULT 0"},     
        
        {"TsGlobalDrop",
            "Delete old ts_global table",
            "DROP TABLE TS_GLOBAL"},
                                           
        /* Remove push index.
         **/
        {"DropPushIndex2",
         "Drops the IDX_PUSH_2 index from the push table",
        "DROP INDEX IDX_PUSH_2" },
        
        /* Remove server colum from sec_records.
         **/
         {"DropSecRecServer",
         "Drops Server from SEC_REC",
        "ALTER TABLE SEC_RECORDS DROP COLUMN SERVER" },
                                    
        {"DropTsFieldNameIDXSql3",
            "Drop sql for UNIQUE INDEX 3 on TS_FIELD_NAME table in ESS DBSchema.",
            "DROP INDEX IDX_TS_FIELD_NAME_3"},
        { "DropSecRecIDXSql1",
            "Drop sql for SEC_RECORD_1 in ESS DBSchema.",
            "DROP INDEX IDX_SEC_RECORDS_1" },    
            
        /* Remove pk from timestamp folder.
         * */
        { "DropTSTimestampFolderPK",
            "Drop sql for ts_timestamp_folder in ESS DBSchema.",
            "ALTER TABLE ts_sync_timestamp_folder drop PRIMARY KEY" },                                                
                                            
        { "PushAddAppsToSync",
            "Add AppstoSync to Push",
            "ALTER TABLE PUSH ADD APPSTOSYNC @VARCHAR(10) NOT NULL DEFAULT ''" },
            
         { "AddPushSeqColumn",
             "Adds the seq column to push",
             "ALTER TABLE PUSH ADD SEQ BIGINT NOT NULL DEFAULT 0" },  
             
         /* add version to schema version table*/
          {"AddSchemaMaxVersionColumn",
                "Adds the maxversion to schemaversion",
                "ALTER TABLE SCHEMAVERSION ADD MAXVERSION @VARCHAR(50)"},          
                                                 
                                              	     
          /* Drop sql for INDEX 3 & 4 on TS_RECORD_MAP table.
           */
          { "DropTsRecordMapCreateIDXSql3", 
           "drops index",
           "DROP INDEX IDX_TS_RECORD_MAP_3"},  
           
          { "DropTsRecordMapCreateIDXSql4", 
          "drops index",
          "DROP INDEX IDX_TS_RECORD_MAP_4"},                                                                                      

          /* Generates Add Approval Flag Column for SEC_RECORDS table
           ** in ESS DBSchema.
           **/
          { "SecurityRecordsAlterSqlAddApprovalFlag",
              "Generates Add Approval Flag Column for SEC_RECORDS table in ESS DBSchema.",
              "ALTER TABLE SEC_RECORDS ADD APPROVAL_FLAG SMALLINT"},
          { "SecurityRecordsGrandfatherApprovalFlag",
              "Grandfathers all existing devices by marking Approval Flag Column as NOT REQUIRED.",
              "UPDATE SEC_RECORDS SET APPROVAL_FLAG=16"},              
          /* Generates Add Approver ID Column for SEC_RECORDS table
           ** in ESS DBSchema.
           **/ 
          { "SecurityRecordsAlterSqlAddApproverID",
              "Generates Add Approver ID Column for SEC_RECORDS table in ESS DBSchema.",
              "ALTER TABLE SEC_RECORDS ADD APPROVER_ID @VARCHAR(754)"},
          /* Generates Add Approval Date Column for SEC_RECORDS table
           ** in ESS DBSchema.
           **/ 
          { "SecurityRecordsAlterSqlAddApprovalTime",
              "Generates Add Approval Date Column for SEC_RECORDS table in ESS DBSchema.",
              "ALTER TABLE SEC_RECORDS ADD APPROVAL_TIME BIGINT"},
          /* Generates Add TS_DEVICE_ID for PUSH table
           ** in ESS DBSchema.
           **/
          {  "AddPushDeviceIDColumn",
             "Generates Add TS_DEVICE_ID",
             "ALTER TABLE PUSH ADD TS_DEVICE_ID BIGINT NOT NULL DEFAULT 0" },
           /* Generates Add SERVER_ID for PUSH table
           ** in ESS DBSchema.
           **/
           { "AddPushServerIDColumn",
             "Generates Add SERVER_ID",
             "ALTER TABLE PUSH ADD SERVER_ID BIGINT NOT NULL DEFAULT 0" },
          /* Generates Add TS_ACCOUNT_ID for PUSH table
           ** in ESS DBSchema.
           **/
          { "AddPushAccountIDColumn",
             "Generates Add TS_ACCOUNT_ID",
             "ALTER TABLE PUSH ADD TS_ACCOUNT_ID BIGINT NOT NULL DEFAULT 0" },
        /* Generates Add SEQ for PUSH table
           ** in ESS DBSchema.
           **/
          { "AddPushSeqColumn",
             "Generates Add SEQ",
             "ALTER TABLE PUSH ADD SEQ BIGINT NOT NULL DEFAULT 0" },          
          /* Generates drop for the DEVICE_ID column from the PUSH table
           ** in ESS DBSchema.
           **/
          { "DropPushDeviceIDColumn",
             "Generates drop for push device_id",
             "ALTER TABLE PUSH DROP COLUMN DEVICE_ID" },
          /* Generates drop for the USER_ID column from the PUSH table
           ** in ESS DBSchema.
           **/
          { "DropPushUserIdColumn",
             "Generates drop of push user_id",
             "ALTER TABLE PUSH DROP COLUMN USER_ID" },
          /* Generates drop for the SERVER column from the PUSH table
           ** in ESS DBSchema.
           **/
          { "DropPushServerColumn",
             "Generates drop of push user_id",
             "ALTER TABLE PUSH DROP COLUMN SERVER" },
        /* Remove push index.
               **/
         { "DropPushIndex11",
            "Drops the IDX_PUSH_1 index from the push table",
          "DROP INDEX IDX_PUSH_1" },
                                           
         /* Generates Add PCOUNT column for Guidmap table
            ** in ESS DBSchema.
            **/
         { "AddGuidMapPCountColumn",
               "Generates Add _HR Column for the Timestamp Folder table in ESS DBSchema.",
               "ALTER TABLE GUIDMAP ADD PCOUNT INTEGER DEFAULT 0" },
                                                    
         /* Generates Add FCOUNT column for Guidmap table
            ** in ESS DBSchema.
            **/
         { "AddGuidMapFCountColumn",
               "Generates Add _HR Column for the Timestamp Folder table in ESS DBSchema.",
               "ALTER TABLE GUIDMAP ADD FCOUNT INTEGER DEFAULT 0" },
                                                      
         /* Generates Add _HR Column for the Timestamp Folder table
            ** in ESS DBSchema.
            **/
         { "AddSyncTimeStmpHrColumn",
              "Generates Add _HR Column for the Timestamp Folder table in ESS DBSchema.",
              "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER ADD TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0" },

         /* remove IDX_TS_SYNC_TSP_F_2 index
            */
        { "DropTsTspF2",
            "Drops IDX_TS_SYNC_TSP_F_2 on GUIDMAP table in ESS DBSchema.",
            "DROP INDEX IDX_TS_SYNC_TSP_F_2" },
            
		 /* remove IDX_TS_GUD_REC_EX_1 index
		    */
		 { "DropTsGudRecEx1",
		     "Drops IDX_TS_GUD_REC_EX_1 on GUD_REC_EX table in ESS DBSchema.",
		     "DROP INDEX IDX_TS_GUD_REC_EX_1" },
            
		 /* remove IDX_ACCOUNT_1 index
	      */
         { "DropAccountIdx1",
		      "Drops IDX_ACCOUNT_1 on ACCOUNT table in ESS DBSchema.",
		      "DROP INDEX IDX_ACCOUNT_1" },
		                    
         /* remove IDX_TS_FIELD_NAME_1 index
		    */
         { "DropTsFieldName1",
		        "Drops IDX_TS_FIELD_NAME_1 on FIELDMAP table in ESS DBSchema.",
		        "DROP INDEX IDX_TS_FIELD_NAME_1" },
		                    
         /* remove IDX_TS_GUD_TSTAMP_1 index
		    */
         { "DropTsGudTstamp1",
		        "Drops IDX_TS_GUD_TSTAMP_1 on GUD TSTAMP table in ESS DBSchema.",
		        "DROP INDEX IDX_TS_GUD_TSTAMP_1" },
		                    
         /* remove IDX_TS_RECORD_MAP_1 index
		    */
         { "DropTsRecordMap1",
		        "Drops IDX_TS_RECORD_MAP_1 on RECORD_MAP table in ESS DBSchema.",
		        "DROP INDEX IDX_TS_RECORD_MAP_1" },
		                    
         /* remove IDX_TS_SYNC_TSTMP_1 index
		    */
         { "DropTsSyncTstmp1",
		        "Drops IDX_TS_SYNC_TSTMP_1 on Sync TSTMP table in ESS DBSchema.",
		        "DROP INDEX IDX_TS_SYNC_TSTMP_1" },
		                
         /* remove IDX_TS_SYNC_TSP_F_3 index
		    **/
         { "DropTsSyncTstmpFolder3",
		        "Drops IDX_TS_SYNC_TSP_F_3 on Sync TSTMP Folder table in ESS DBSchema.",
		        "DROP INDEX IDX_TS_SYNC_TSP_F_3" },
		                
          /* remove IDX_GUIDMAP_2 index
		    **/
         { "DropTsGuidMap2",
		        "Drops IDX_GUIDMAP_2 on GUIDMAP table in ESS DBSchema.",
		        "DROP INDEX IDX_GUIDMAP_2" },     
		                    
          /* Generates drop for the ROLE and DISPLAY_NAME columns from the ACCOUNT table
           * **/
          { "DropAccountDisplayNameColumn",
             "Generates drop for the ROLE and DISPLAY_NAME in ACCOUNT",
             "ALTER TABLE ACCOUNT DROP COLUMN DISPLAY_NAME" },
                                    
          /* Generates drop for the ROLE and DISPLAY_NAME columns from the ACCOUNT table
           * **/
          { "DropAccountRoleColumn",
             "Generates drop for the ROLE and DISPLAY_NAME in ACCOUNT",
             "ALTER TABLE ACCOUNT DROP COLUMN ROLE" },
                                    
          /* Drops DATA_ATTRIBUTES table
           **/
          { "DropDataAttributesTable",
             "Drops table: DATA_ATTRIBUTES",
             "DROP TABLE DATA_ATTRIBUTES" },

          /* Drops DEVICE_LOGIN table
           **/
          { "DropDeviceLoginTable",
             "Drops table: DEVICE_LOGIN",
             "DROP TABLE DEVICE_LOGIN" },

          /* Drops SERVERS table
           **/
          { "DropServersTable",
             "Drops table: SERVERS",
             "DROP TABLE SERVERS" },

          /* remove TS_FIELD_FILTER column
           * **/
          { "DropFieldFilterColumn",
              "Generates drop for the TS_FIELD_FILTER in TS_SYNC_TIMESTAMP",
              "ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN TS_FIELD_FILTER" },
         /* remove FAKE column
          * **/
          { "DropFakeColumn",
              "Generates drop for the FAKE in TS_SYNC_TIMESTAMP",
              "ALTER TABLE TS_SYNC_TIMESTAMP DROP COLUMN FAKE" },
         /* remove TS_DEVICE_ID column
         * **/
         { "DropTstmpFolderDeviceIDColumn",
             "Generates drop for the TS_FIELD_FILTER in TS_SYNC_TIMESTAMP_FOLDER",
             "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER DROP COLUMN TS_DEVICE_ID" },
        /* remove TS_FOLDER_FIELD_ID column
         * **/
         { "DropTstmpFolderFolderColumn",
             "Generates drop for the FAKE in TS_SYNC_TIMESTAMP_FOLDER",
             "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER DROP COLUMN TS_FOLDER_FIELD_ID" },         
        /* Drops UNIQUE INDEX 1 for TS_SYNC_TIMESTAMP_FOLDER table
         ** in ESS DBSchema.
         **/
         { "DropTsSyncTstmpFolderUNIQUEIDXSql1",
             "Drops UNIQUE INDEX 1 on TS_SYNC_TIMESTAMP_FOLDER table in ESS DBSchema.",
             "DROP INDEX IDX_TS_SYNC_TSP_F_1" },

        /* Drops PK constraint for TS_SYNC_TIMESTAMP_FOLDER table in ESS DBSchema.
          **/
        { "DropTsSyncTimestampFolderConstraint",
            "Generates PK for TS_SYNC_TIMESTAMP_FOLDER table in ESS DBSchema.",
            "ALTER TABLE TS_SYNC_TIMESTAMP_FOLDER DROP CONSTRAINT PK_TS_SYNC_TSTMP_F" },

        /* Generates drop for the PASSWORD column from the ACCOUNT table
         * **/
        { "DropAccountPasswordColumn",
           "Generates drop for the PASSWORD in ACCOUNT",
           "ALTER TABLE ACCOUNT DROP COLUMN PASSWORD" },

        /* Generates drop for the REFERENCE_ID column from the ACCOUNT table
         * **/
        { "DropAccountReferenceColumn",
          "Generates drop for the REFERENCE_ID in ACCOUNT",
          "ALTER TABLE ACCOUNT DROP COLUMN REFERENCE_ID" },

        /* Generates drop for the COMPANY_ID column from the ACCOUNT table
         * **/
        { "DropAccountCompanyColumn",
          "Generates drop for the COMPANY_ID in ACCOUNT",
          "ALTER TABLE ACCOUNT DROP COLUMN COMPANY_ID" },

        /* Generates drop for the LOCALE column from the ACCOUNT table
         * **/
        { "DropAccountLocaleColumn",
          "Generates drop for the LOCALE in ACCOUNT",
          "ALTER TABLE ACCOUNT DROP COLUMN LOCALE" },

        /* Generates drop for the PREF_ITEMS column from the ACCOUNT table
         * **/
        { "DropAccountPrefItemsColumn",
          "Generates drop for the PREF_ITEMS in ACCOUNT",
          "ALTER TABLE ACCOUNT DROP COLUMN PREF_ITEMS" },

        /* Drops sql for INDEX 5 on TS_GUD_TIMESTAMP table in ESS
         ** DBSchema.
         **/
         { "DropTsGudIndex5",
           "Drops INDEX 5 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
           "DROP INDEX IDX_TS_GUD_TSTAMP_5" },

        /* Drops TS_SCA_CACHE table
         * **/
        { "DropTSScaCacheTable",
          "Drops table: TS_SCA_CACHE",
          "DROP TABLE TS_SCA_CACHE" },

        /* Drops TS_FIELD_MAPPING table
         * **/
        { "DropTSFieldMappingTable",
          "Drops table: TS_FIELD_MAPPING",
          "DROP TABLE TS_FIELD_MAPPING" },

        /* Drops IDX_TS_GUD_REC_EX_2 index
         * **/
        { "DropTSGudRecExIDX2",
          "Drops index: IDX_TS_GUD_REC_EX_2",
          "DROP INDEX IDX_TS_GUD_REC_EX_2" },

        /* record mapping constraint
		  */
		 { "DropRecordMapConstraint",
		     "Drops the check constraint in record mapping",
		     "ALTER TABLE TS_RECORD_MAPPING DROP CHECK CK_TS_RECORD_MAP" },

		 /* gud timestamp constraint
		   */
         { "DropGudTimestampConstraint",
		      "Drops the check constraint from gud timestamp",
		      "ALTER TABLE TS_GUD_TIMESTAMP DROP CHECK CK_TS_GUD_TSTAMP_1" },
		                     
		 /* gud record ex constraint
		   */
         { "DropGudRecordExConstraint",
		         "Drops the check constraint from TS_GUD_RECORD_EX",
		         "ALTER TABLE TS_GUD_RECORD_EX DROP CHECK CK_TS_GUD_REC_EX_1" },
		                     
         /*  dropCRCColumnSql
         */
         { "DropCRCColumn",
      		  "Generates drop for the crc column from the recordmapping.",
      		  "ALTER TABLE TS_RECORD_MAPPING DROP COLUMN TS_CRC" },
			  
		 /* Generates Modify Column for PUSH table in ESS DBSchema.
	    **/
        { "PushAlterSqlModify",
	      "Generates Modify Column for PUSH table in ESS DBSchema.",
	      "ALTER TABLE PUSH ALTER CHANGE_FLAGS SET DATA TYPE @VARCHAR(32672) FOR BIT DATA"},
	 	 	
		/* Generates Add App Flag Failed Column for SEC_RECORDS table
		 * ** in ESS DBSchema.
		 * **/
        { "SecurityRecordsAlterSqlAdd1",
	       "Generates Add App Flag Failed Column for SEC_RECORDS table in ESS DBSchema.",
	       "ALTER TABLE SEC_RECORDS ADD SECURITY_APP_FLAG_FAILED SMALLINT"},
	/* Generates Add Security Resason Code Column for SEC_RECORDS table
	 * ** in ESS DBSchema.
	 * **/ 
        { "SecurityRecordsAlterSqlAdd2",
	      "Generates Add Security Resason Code Column for SEC_RECORDS table in ESS DBSchema.",
	      "ALTER TABLE SEC_RECORDS ADD SECURITY_REASON_CODE SMALLINT"},
		 
		 
	/* Generates Add Requester Column for SEC_RECORDS table
	 * ** in ESS DBSchema.
	 * **/
        { "SecurityRecordsAlterSqlAdd3",
	     "Generates Add Requester Column for SEC_RECORDS table in ESS DBSchema.",
	     "ALTER TABLE SEC_RECORDS ADD REQUESTER_ID @VARCHAR(754)"},
	/* 	Drops sql for INDEX 3 on TS_GUD_TIMESTAMP table in ESS DBSchema. */
	   { "DropTsGudTstampCreateIDXSql3",
      		"Generates drop sql for INDEX 3 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
      		"DROP INDEX IDX_TS_GUD_TSTAMP_3" },
		 /* 	Drops sql for INDEX 4 on TS_GUD_TIMESTAMP table in ESS DBSchema.   */
	   { "DropTsGudTstampCreateIDXSql4",
	  		"Generates drop sql for INDEX 4 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
	 		"DROP INDEX IDX_TS_GUD_TSTAMP_4" },
	  		
		 /* Drops sql for INDEX 5 on TS_RECORD_MAPPING table in ESS DBSchema.
		    **/
		  { "DropTsRecordMapCreateIDXSql5",
		      "Drops sql for INDEX 5 on TS_RECORD_MAPPING table in ESS DBSchema.",
		      "Drop INDEX IDX_TS_RECORD_MAP_5" }   };	
    
}
