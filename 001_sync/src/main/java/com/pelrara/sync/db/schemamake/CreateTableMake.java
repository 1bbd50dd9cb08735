/*
 * Defines, as one static array of rows, the tables, keys, indexes and seed rows of a sync database
 * schema. Each row gives a statement key, a short description and a SQL template. The templates do
 * not name a fixed dialect; they use @-prefixed tokens such as @tab(...), @index(...), @IN(...),
 * @PCTFREE(10), @VARCHAR(n), @NVARCHAR(n), @BLOBMAX(n) and @TIMESTAMP(), and nothing in this class
 * replaces those tokens. main passes this array, and then the inherited s_migrationQueries array,
 * to the inherited buildCreateStmtFiles with the same package name, so the row layout and row
 * order here are what that method receives.
 */
package com.pelrara.sync.db.schemamake;

import java.io.IOException;

/**
 * Extends the abstract base for its static members. main calls buildCreateStmtFiles and reads
 * s_migrationQueries without qualifying them; neither is declared here or statically imported, so
 * both must be inherited and reachable from a static context. Renaming or removing either in the
 * base class breaks this class at compile time. A subclass that declares its own s_query only
 * hides this one, because static fields are not overridden, so code that names
 * CreateTableMake.s_query always reads this array.
 */
public class CreateTableMake
        extends AbstractCreateTableMake {

    /**
     * Empty and protected, so code outside this package and its subclasses cannot create an
     * instance. None is needed, because main and s_query are both static. A subclass constructor
     * can still reach it through its implicit super() call.
     */
    protected CreateTableMake() {

    }

    /**
     * Each row is {key, description, SQL template} or {key, description, SQL template, Integer}.
     * The optional fourth value is 4, 8, 16 or 32, for example 16 on TsGudRecordExCreateSql and 32
     * on TsFiltersCreateSql. Its meaning is left to whatever reads the array, so write it as an
     * integer literal. Templates are built by joining string pieces with +, so each piece ends in
     * a space or a comma to keep column definitions apart. Each table's CREATE TABLE row comes
     * before its key, index, check and VOLATILE rows, because an ALTER or CREATE INDEX on a table
     * that does not exist fails. DBMAINTENANCE and SCHEMAVERSION key on ROW_ID, which defaults to
     * 1. As a result, the single DBMAINTENANCE insert takes ROW_ID 1, and running it a second time
     * would violate PK_DBMAINT.
     */
    public static final Object[][] s_query = {
            {"BindCreateSql", "The Bind Table tracks which server the user is bound to (which server is the master monitor of the user).",
                    "CREATE TABLE @tab(BIND) (ACCOUNT_ID BIGINT NOT NULL, DEVICE_ID BIGINT NOT NULL," +
                            " SERVER_ID BIGINT NOT NULL, " +
                            " LOCKED @TIMESTAMP() NOT NULL, LOCK_TYPE INTEGER NOT NULL DEFAULT 0, SERVER_VERSION BIGINT NOT NULL DEFAULT 0) @IN(TRAVELERTS)"},

            {"BindCreateConstraintSql", "Generates sql for Constraint on BIND table in ESS DBSchema.",
                    "ALTER TABLE @tab(BIND) ADD CONSTRAINT PK_BIND PRIMARY KEY (account_id, device_id) @PCTFREE(10)"},

            {"AccountCreateSql", "The Account Table assigns a unique id to each user and stores account unique properties",
                    "CREATE TABLE @tab(ACCOUNT) (ACCOUNT_ID BIGINT NOT NULL,LOGIN_NAME @NVARCHAR(514), " +
                            "LOGIN_NAME_HASH BIGINT, LAST_TIME_LOGIN BIGINT, FAILED_LOGIN BIGINT, " +
                            "REPLICA_ID @VARCHAR(50), " +
                            "FLAGS BIGINT NOT NULL DEFAULT 0) @IN(TRAVELERTS)", 4},

            {"AccountCreateIDXSql3", "Generates sql for INDEX 2 on ACCOUNT table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_ACCOUNT_3) ON @tab(ACCOUNT) (LOGIN_NAME_HASH) @PCTFREE(10)", 4},

            {"AccountAlterSqlPK", "Generates PK for ACCOUNT table in ESS DBSchema.",
                    "ALTER TABLE @tab(ACCOUNT) ADD CONSTRAINT PK_ACCOUNT PRIMARY KEY (ACCOUNT_ID) @PCTFREE(10)", 4},

            {"AccountCreateLoginIndex", "Generates index on LOGIN_NAME for ACCOUNT table.",
                    "CREATE INDEX @index(IDX_ACCOUNT_LOGIN) ON @tab(ACCOUNT) (LOGIN_NAME) @PCTFREE(10)", 4},

            {"GuidmapCreateSql", "The GUIDMAP Table assigns a unique id to each Domino Document UNID.",
                    "CREATE TABLE @tab(GUIDMAP) (CAF_GUID BIGINT NOT NULL, " +
                            "BACKEND_GUID @VARCHAR(200)," +
                            "TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TYPE INTEGER DEFAULT 0 NOT NULL," +
                            "FOLDER @NVARCHAR(150), " +
                            "PCOUNT INTEGER DEFAULT 0, FCOUNT INTEGER DEFAULT 0) @IN(TRAVELER8KTS)", 4},

            {"GuidmapCreateIDXSql1", "Generates sql for INDEX 1 on GUIDMAP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_GUIDMAP_1) ON @tab(GUIDMAP) (TS_ACCOUNT_ID ASC, BACKEND_GUID ASC, CAF_GUID ASC)", 4},

            {"GuidmapCreateIDXSql3", "Generates sql for INDEX 3 on GUIDMAP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_GUIDMAP_3) ON @tab(GUIDMAP) (CAF_GUID DESC)", 4},

            {"GuidmapCreatePK", "Generates PK for GUIDMAP table",
                    "ALTER TABLE @tab(GUIDMAP) ADD CONSTRAINT PK_GUIDMAP PRIMARY KEY (TS_ACCOUNT_ID, CAF_GUID) @PCTFREE(10)", 4},

            {"GuidmapDB2VolatileSql", "Alters table GUIDMAP to make it VOLATILE",
                    "ALTER TABLE @tab(GUIDMAP) VOLATILE", 4},

            {"BannedDocCreateSql", "The BANNEDDOC Table keeps track of documents being processed and failure count.",
                    "CREATE TABLE @tab(BANNEDDOC) (CAF_GUID BIGINT NOT NULL DEFAULT 0, " +
                            "BACKEND_GUID CHAR(32) NOT NULL," +
                            "TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TYPE INTEGER DEFAULT 0 NOT NULL," +
                            "PCOUNT INTEGER DEFAULT 0, FCOUNT INTEGER DEFAULT 0, " +
                            "LASTUPDATED @TIMESTAMP() NOT NULL) @IN(TRAVELERTS)", 4},

            {"BannedDocConstraintSql", "Generates sql for Constraint on BANNEDDOC table in ESS DBSchema.",
                    "ALTER TABLE @tab(BANNEDDOC) ADD CONSTRAINT PK_BANNED PRIMARY KEY (TS_ACCOUNT_ID, BACKEND_GUID) " +
                            "@PCTFREE(10)", 4},

            {"TsFieldNameCreateSql", "The FIELD_NAME table assigns a unique id to each Field Value.",
                    "CREATE TABLE @tab(TS_FIELD_NAME) (TS_FIELD_NAME_ID BIGINT NOT NULL, TS_FIELD_NAME @VARCHAR(754) NOT NULL " +
                            " ) @IN(TRAVELERTS)", 4},

            {"TsFieldNameAlterSqlPK", "Generates PK for TS_FIELD_NAME table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_FIELD_NAME) ADD CONSTRAINT PK_TS_FIELD_NAME PRIMARY KEY (TS_FIELD_NAME_ID)", 4},

            {"TsFieldNameAlterSqlCK", "Generates CK for TS_FIELD_NAME table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_FIELD_NAME) ADD CONSTRAINT CK_TS_FIELD_NAME CHECK (TS_FIELD_NAME_ID > 0 )", 4},

            {"TsFieldNameCreateIDXSql2", "Generates sql for UNIQUE INDEX 2 on TS_FIELD_NAME table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_FIELD_NAME_2) ON @tab(TS_FIELD_NAME) (TS_FIELD_NAME ASC, TS_FIELD_NAME_ID ASC)", 4},

            {"TsFieldNameCreateIDXTSFN", "Generates sql for UNIQUE INDEX 2 on TS_FIELD_NAME table in ESS DBSchema.",
                    "CREATE UNIQUE INDEX @index(IDX_TS_FIELD_NAME_FN) ON @tab(TS_FIELD_NAME) (TS_FIELD_NAME)", 4},

            {"TsFiltersCreateSql", "The TS_FILTERS table stores a serialized blob containing the user's current and old filters.",
                    "CREATE TABLE @tab(TS_FILTERS) (ACCOUNT_ID BIGINT NOT NULL, FILTER_LIST " +
                            "@BLOBMAX(5242880) " +
                            "  ) @IN(TRAVELERTS)", 32},

            {"TSFiltersCreatePK", "Generates PK for TS_FILTERS table",
                    "ALTER TABLE @tab(TS_FILTERS) ADD CONSTRAINT PK_TSFILTERS PRIMARY KEY (ACCOUNT_ID) @PCTFREE(10)", 4},

            {"TsGlobalCreateSql", "The TS_GLOBAL tracks the Travler Servers that exist in this Traveler pool.",
                    "CREATE TABLE @tab(TS_GLOBAL) (DOMNAME @NVARCHAR(256) NOT NULL, " +
                            "HOSTNAME @VARCHAR(256), " +
                            "IP @VARCHAR(15)," +
                            "PORT INTEGER, " +
                            "SERVLET_PORT INTEGER NOT NULL DEFAULT 0, " +
                            "LID BIGINT NOT NULL, " +
                            "START_UP_TIME @TIMESTAMP() NOT NULL," +
                            "HEART_BEAT @TIMESTAMP() NOT NULL, " +
                            "DBVERSION BIGINT NOT NULL DEFAULT 0," +
                            "BUILD_LEVEL @VARCHAR(50), STATUS BIGINT NOT NULL DEFAULT 0," +
                            "AI INTEGER NOT NULL DEFAULT 0, NUM_USERS BIGINT NOT NULL DEFAULT 0," +
                            "NUM_DEVICES BIGINT NOT NULL DEFAULT 0, SITE INTEGER NOT NULL DEFAULT 1" +
                            ") @IN(TRAVELERTS)", 4},

            {"TsGlobalAlterSqlPK", "Generates PK for TS_GLOBAL table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_GLOBAL) ADD CONSTRAINT PK_TS_GLOBAL PRIMARY KEY (LID) @PCTFREE(10)", 4},

            {"TsGlobalCreateIDXSql1", "Generates SQL for INDEX 1 on TS_GLOBAL table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_GLOBAL_1) ON @tab(TS_GLOBAL) (DOMNAME)", 4},

            {"TsGlobalIDCreateSql", "The TS_GLOBAL_ID table is used to generate UIDs that are guarenteed to be unique between servers.",
                    "CREATE TABLE @tab(TS_GLOBAL_ID) (DOMNAME @NVARCHAR(256) NOT NULL, " +
                            "LID BIGINT NOT NULL, " +
                            "UID_NEXT BIGINT NOT NULL DEFAULT 0, " +
                            "UID_OFFSET INTEGER NOT NULL) @IN(TRAVELERTS)", 4},

            {"TsGlobalIDPK", "Generates Primary Key for TS_GLOBAL_ID table.",
                    "ALTER TABLE @tab(TS_GLOBAL_ID) ADD CONSTRAINT PK_TS_GLOBAL_ID PRIMARY KEY (LID)", 4},

            {"TsGlobalIDOffset", "Generates index on ID_OFFSET column on table TS_GLOBAL_ID.",
                    "CREATE INDEX @index(TS_GLOBAL_OFFSET_INDEX) ON @tab(TS_GLOBAL_ID) (UID_OFFSET)", 4},

            {"TsGlobalIDIndex1", "Generates INDEX on DOMNAME column on table TS_GLOBAL_ID.",
                    "CREATE INDEX @index(TS_GLOBAL_ID_INDEX1) ON @tab(TS_GLOBAL_ID) (DOMNAME)", 4},


            {"TsGudRecordExCreateSql", "The GUD_RECORD_EX stores information about the DevInf for each device.",
                    "CREATE TABLE @tab(TS_GUD_RECORD_EX) (TS_ACCOUNT_ID BIGINT NOT NULL," +
                            "   " +
                            " TS_GUD_RECORD_ID BIGINT NOT NULL, TS_SEQ BIGINT NOT NULL, TS_VALUE " +
                            "@BLOBMAX(2000) " +
                            "  ) @IN(TRAVELERTS)", 16},

            {"TsGudRecordExAlterSqlPK", "Generates PK for TS_GUD_RECORD_EX table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_GUD_RECORD_EX) ADD CONSTRAINT PK_TS_GUD_REC_EX PRIMARY KEY (TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_SEQ) @PCTFREE(10)", 4},

            {"TsGudRecordExDB2VolatileSql", "Alters table TS_GUD_RECORD_EX to make it VOLATILE",
                    "ALTER TABLE @tab(TS_GUD_RECORD_EX) VOLATILE", 4},


            {"TsGudTimestampCreateSql", "The GUD_TIMESTAMP tracks each document on a record basis. (1 row per document)",
                    "CREATE TABLE @tab(TS_GUD_TIMESTAMP) (TS_GUD_RECORD_ID BIGINT NOT NULL, " +
                            "TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TS_TYPE_FIELD_ID BIGINT NOT NULL, " +
                            "TS_FOLDER_FIELD_ID BIGINT NOT NULL, " +
                            "TS_MOD_TIME_IN_GUD BIGINT NOT NULL, " +
                            "TS_MOD_TIME_IN_DEVICE BIGINT NOT NULL, " +
                            "TS_MOD_TIME_IN_BE BIGINT NOT NULL DEFAULT 0, " +
                            "TS_LOGICAL_DEL BIGINT, " +
                            "TS_HASHCODE BIGINT, " +
                            "TS_SHORT_VALUE @varcharforbit(2000), " +
                            "TS_CACHE1 BIGINT DEFAULT  -1 NOT NULL,  " +
                            "TS_CACHE2 BIGINT DEFAULT  -1 NOT NULL, " +
                            "TS_CACHE3 BIGINT DEFAULT  -1 NOT NULL, " +
                            " TS_FOLDER_GUD_RECORD_ID BIGINT" +
                            ") @IN(TRAVELER8KTS)", 4},

            {"TsGudTimestampAlterSqlPK", "Generates PK for TS_GUD_TIMESTAMP table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_GUD_TIMESTAMP) ADD CONSTRAINT PK_TS_GUD_TSTAMP PRIMARY KEY (TS_ACCOUNT_ID, " +
                            "TS_TYPE_FIELD_ID, TS_FOLDER_FIELD_ID, TS_GUD_RECORD_ID) @PCTFREE(10)", 4},

            {"TsGudTstampCreateIDXSql2", "Generates sql for INDEX 2 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
                    "CREATE UNIQUE INDEX @index(IDX_TS_GUD_TSTAMP_2) " +
                            "ON @tab(TS_GUD_TIMESTAMP) (TS_ACCOUNT_ID, TS_GUD_RECORD_ID, ts_type_field_id) @PCTFREE(10)", 4},

            {"TsGudTstampCreateIDXSql6", "Generates sql for INDEX 6 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_GUD_TSTAMP_6) ON @tab(TS_GUD_TIMESTAMP) (TS_ACCOUNT_ID, " +
                            "ts_type_field_id, TS_CACHE3 DESC) @PCTFREE(10)", 4},

            {"TsGudTstampCreateIDXSql7", "Generates sql for INDEX 7 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_GUD_TSTAMP_7) ON @tab(TS_GUD_TIMESTAMP) (TS_ACCOUNT_ID, " +
                            "ts_type_field_id, ts_folder_gud_record_id, TS_CACHE3 DESC) @PCTFREE(10)", 4},

            {"TsGudTstampCreateIDXSql8", "Generates sql for INDEX 8 on TS_GUD_TIMESTAMP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_GUD_TSTAMP_8) ON @tab(TS_GUD_TIMESTAMP) (TS_ACCOUNT_ID, " +
                            "ts_logical_del) @PCTFREE(10)", 4},

            {"TsGudTimestampDB2VolatileSql", "Alters table TS_GUD_TIMESTAMP to make it VOLATILE",
                    "ALTER TABLE @tab(TS_GUD_TIMESTAMP) VOLATILE", 4},

            {"TsRecordMappingCreateSql", "The Record_Mapping table tracks each document on each of the user's devices " +
                    "(1 row for each document X device)",
                    "CREATE TABLE @tab(TS_RECORD_MAPPING) (TS_GUD_RECORD_ID BIGINT NOT NULL,  " +
                            "TS_ACCOUNT_ID " +
                            "BIGINT NOT NULL, " +
                            "TS_DEVICE_ID BIGINT NOT NULL,  " +
                            "TS_TYPE_FIELD_ID BIGINT, " +
                            "TS_FOLDER_GUD_RECORD_ID BIGINT,  " +
                            "TS_DEVICE_RECORD_ID @VARCHAR(754), " +
                            "TS_TIME_SYNC_IN_DEVICE BIGINT NOT NULL,  " +
                            "TIME_SENT BIGINT," +
                            "TS_TAGGED_FOR_SLOW_SYNC SMALLINT,  TS_REMEMBER @BLOBMAX(20000), " +
                            "TS_CHANGE_READ SMALLINT DEFAULT 0,  TS_CHANGE_MOVE SMALLINT DEFAULT 0, " +
                            "TS_CHANGE_DATA SMALLINT DEFAULT 0) @IN(TRAVELER8KTS)", 4},

            {"TsRecordMappingAlterSqlPK", "Generates PK for TS_RECORD_MAPPING table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_RECORD_MAPPING) ADD CONSTRAINT PK_TS_RECORD_MAP " +
                            "PRIMARY KEY (TS_ACCOUNT_ID, TS_GUD_RECORD_ID, TS_DEVICE_ID)", 4},

            {"TsRecordMapCreateIDXSql2", "Generates sql for INDEX 2 on TS_RECORD_MAPPING table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_RECORD_MAP_2) ON @tab(TS_RECORD_MAPPING) " +
                            "(TS_ACCOUNT_ID, TS_DEVICE_ID, TS_DEVICE_RECORD_ID, TS_GUD_RECORD_ID) @PCTFREE(10)", 4},

            {"TsRecordMapCreateIDXSql8", "Generates sql for INDEX 8 on TS_RECORD_MAPPING table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_RECORD_MAP_8) ON @tab(TS_RECORD_MAPPING) " +
                            "(TS_DEVICE_ID, ts_type_field_id,TS_TIME_SYNC_IN_DEVICE,TS_GUD_RECORD_ID DESC)", 4},

            {"TsRecordMapCreateIDXSql9", "Generates sql for INDEX 9 on TS_RECORD_MAPPING table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_RECORD_MAP_9) ON @tab(TS_RECORD_MAPPING) " +
                            "(TS_DEVICE_ID, ts_type_field_id, ts_folder_gud_record_id, TS_TIME_SYNC_IN_DEVICE, TS_GUD_RECORD_ID DESC)", 4},

            {"TsRecordMapCreateIDXSql6", "Generates sql for INDEX 6 on TS_RECORD_MAPPING table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_RECORD_MAP_6) ON @tab(TS_RECORD_MAPPING) (TS_DEVICE_ID, TS_CHANGE_DATA)", 4},

            {"TsRecordMapCreateIDXSql5", "Generates sql for INDEX 5 on TS_RECORD_MAPPING table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_RECORD_MAP_5) ON @tab(TS_RECORD_MAPPING) " +
                            "(TS_ACCOUNT_ID, TS_DEVICE_ID, TS_TAGGED_FOR_SLOW_SYNC)", 4},

            {"TsRecordMappingDB2VolatileSql", "Alters table TS_RECORD_MAPPING to make it VOLATILE",
                    "ALTER TABLE @tab(TS_RECORD_MAPPING) VOLATILE", 4},

            {"TsSyncTimestampCreateSql", "The SYNC_TIMESTAMP maps each device to a unique id.",
                    "CREATE TABLE @tab(TS_SYNC_TIMESTAMP) (TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TS_DEVICE_ID BIGINT NOT NULL, TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0, " +
                            "TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0, " +
                            "TS_SYNC_PROTOCOL_VERSION @VARCHAR(5) DEFAULT '', " +
                            "TS_DEVICE_NAME @VARCHAR(754), TS_DEVICE_DESCRIPTION @VARCHAR(754), " +
                            "TS_TIME_SYNC_IN_GUD BIGINT, TS_SYNC_COUNT BIGINT) " +
                            "@IN(TRAVELERTS)", 4},

            {"TsSyncTimestampAlterSqlPK", "Generates PK for TS_SYNC_TIMESTAMP table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_SYNC_TIMESTAMP) ADD CONSTRAINT PK_TS_SYNC_TSTMP PRIMARY KEY " +
                            "(TS_ACCOUNT_ID, TS_DEVICE_ID) @PCTFREE(10)", 4},

            {"TsSyncTstmpCreateIDXSql3", "Generates sql for INDEX 3 on TS_SYNC_TIMESTAMP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_SYNC_TSTMP_3) " +
                            "ON @tab(TS_SYNC_TIMESTAMP) (TS_ACCOUNT_ID, TS_DEVICE_NAME) @PCTFREE(10)", 4},

            {"TsSyncTstmpCreateIDXSql4", "Generates sql for INDEX 4 on TS_SYNC_TIMESTAMP table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_SYNC_TSTMP_4) " +
                            "ON @tab(TS_SYNC_TIMESTAMP) (TS_DEVICE_TYPE_GENERIC, TS_DEVICE_TYPE_SPECIFIC) @PCTFREE(10)", 4},

            {"TsSyncTimestampFolderCreateSql", "The SYNC_TIMESTAMP_FOLDER contains a timestamp for that " +
                    "last time a user's backend mail file was prime synced.",
                    "CREATE TABLE @tab(TS_SYNC_TIMESTAMP_FOLDER) (TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TS_TYPE_FIELD_ID BIGINT NOT NULL, " +
                            "TS_LAST_SYNC_TIME BIGINT NOT NULL, " +
                            "TS_LAST_SYNC_TIME_HR BIGINT NOT NULL DEFAULT 0) @IN(TRAVELERTS)", 4},

            {"TsSyncTimestampFolderAlterSqlPK", "Generates PK for TS_SYNC_TIMESTAMP_FOLDER table in ESS DBSchema.",
                    "ALTER TABLE @tab(TS_SYNC_TIMESTAMP_FOLDER) ADD CONSTRAINT PK_TST_F2 PRIMARY KEY " +
                            "(TS_ACCOUNT_ID, TS_TYPE_FIELD_ID) @PCTFREE(10)", 4},

            {"TsSyncTstmpFolderCreateIDXSql4", "Generates sql for INDEX 4 on TS_SYNC_TIMESTAMP_FOLDER table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_TS_SYNC_TSP_F_4) ON @tab(TS_SYNC_TIMESTAMP_FOLDER) " +
                            "(TS_LAST_SYNC_TIME_HR ASC, TS_ACCOUNT_ID ASC) @PCTFREE(10)", 4},

            {"TsSyncTimestampFolderDB2VolatileSql", "Alters table TS_SYNC_TIMESTAMP_FOLDER to make it VOLATILE",
                    "ALTER TABLE @tab(TS_SYNC_TIMESTAMP_FOLDER) VOLATILE", 4},

            {"PushCreateSql", "The PUSH contains the change flag information for each device on which applications it needs to synchronize.",
                    "CREATE TABLE @tab(PUSH) (SERVER_ID BIGINT NOT NULL DEFAULT 0, TS_ACCOUNT_ID BIGINT NOT NULL," +
                            " TS_DEVICE_ID BIGINT NOT NULL, SMS_ADDRESS @VARCHAR(100), " +
                            "APPSTOSYNC @VARCHAR(10) NOT NULL DEFAULT '', NOTIFICATION_TYPE SMALLINT, " +
                            "CHANGE_FLAGS @BLOBMAX(32672), MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200," +
                            " MANUFACTURER_ADDRESS @VARCHAR(4096), OFFLINE_TIME BIGINT," +
                            " LAST_OPTIMAL_INTERVAL INTEGER, SEQ BIGINT NOT NULL DEFAULT 0," +
                            " FIRST_RUNS INTEGER NOT NULL DEFAULT 0, CLIENT_UUID @VARCHAR(2048)," +
                            " PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1) @IN(TRAVELERTS)", 8},

            {"PushCreateIDXSql3", "Generates sql for INDEX 3 on PUSH table in ESS DBSchema",
                    "CREATE INDEX @index(IDX_PUSH_3) ON @tab(PUSH) (SERVER_ID, TS_ACCOUNT_ID) @PCTFREE(10)", 4},


            {"PushCreatePK", "Generates PK for Push table",
                    "ALTER TABLE @tab(Push) ADD CONSTRAINT PK_PUSH PRIMARY KEY (TS_ACCOUNT_ID, TS_DEVICE_ID) " +
                            "@PCTFREE(10)", 4},

            {"SecurityRecordsCreateSql", "The SEC_RECORDS table contains information about Security Enforcement on the device",
                    "CREATE TABLE @tab(SEC_RECORDS) (USER_ID @NVARCHAR(514) NOT NULL, " +
                            "DEVICE_ID @VARCHAR(754) NOT NULL, SMS_ADDRESS @VARCHAR(100), " +
                            "NONCE @VARCHAR(60), " +
                            "SECURITY_APP_FLAG SMALLINT, CREATION_TIME BIGINT, REQUEST_TIME BIGINT," +
                            " EXECUTION_TIME BIGINT,SECURITY_APP_FLAG_FAILED SMALLINT, SECURITY_REASON_CODE SMALLINT, " +
                            "REQUESTER_ID @NVARCHAR(754), APPROVAL_FLAG SMALLINT, APPROVER_ID @NVARCHAR(754), " +
                            "APPROVAL_TIME BIGINT) @IN(TRAVELERTS)", 8},

            {"SecurityCreateConstraintSql", "Generates sql for Constraint on SEC_RECORDS table in ESS DBSchema.",
                    "ALTER TABLE @tab(SEC_RECORDS) ADD CONSTRAINT PK_SEC_RECORDS PRIMARY KEY (USER_ID @MYSQLKEY((384)), " +
                            "DEVICE_ID @MYSQLKEY((384))) @PCTFREE(10)", 8},

            {"ReplicasCreateSql", "Stores the Replicate Information for User Mail File",
                    "CREATE TABLE @tab(Replicas) ( ACCOUNT_ID BIGINT NOT NULL, fmailserver @NVARCHAR(257) NOT NULL, " +
                            "fmailfile @NVARCHAR(257) NOT NULL) @IN(TRAVELERTS)", 8},

            {"ReplicasCreateACIdx", "Generates sql for index on Replicas table in ESS DBSchema.",
                    "CREATE INDEX @index(IDX_REPLICAS_AC) ON @tab(Replicas) (account_id) @PCTFREE(10)", 4},

            {"ReplicasCreateMSIdx", "Index based on mail server.",
                    "CREATE INDEX @index(IDX_REPLICAS_MS) ON @tab(Replicas) (fmailserver) @PCTFREE(10)", 8},


            {"ReplicasCreatePK", "Generates PK for Replicas table",
                    "ALTER TABLE @tab(Replicas) ADD CONSTRAINT PK_REPLICAS PRIMARY KEY (Account_ID, FMAILSERVER) " +
                            "@PCTFREE(10)", 8},


            {"ClientVersionsCreateSql", "The CLIENT_VERSIONS table contains information about the different client versions (client install files)",
                    "CREATE TABLE @tab(CLIENT_VERSIONS) (CLIENTTYPE INTEGER NOT NULL, VERSION @VARCHAR(32) NOT NULL, " +
                            "ASSIGNMENTLIST @NVARCHAR(3072), DEFAULTSTATE INTEGER NOT NULL, " +
                            "FILEIMAGE @BLOBMAX(16777216)) @IN(TRAVELERTS)", 8},

            {"ClientVersionsPK", "Generates PK for CLIENT_VERSIONS table",
                    "ALTER TABLE @tab(CLIENT_VERSIONS) ADD CONSTRAINT PK_CLIENT_VERSIONS PRIMARY KEY " +
                            "(CLIENTTYPE, VERSION) @PCTFREE(10)", 8},

            {"SchemaVersionCreateSql", "Generates a table to keep versioning information.",
                    "CREATE TABLE @tab(SCHEMAVERSION) " +
                            "( SCHEMAVERSION @VARCHAR(50), MAXVERSION @VARCHAR(50), DATAVERSION @VARCHAR(50), " +
                            "ROW_ID INTEGER NOT NULL DEFAULT 1 ) @IN(TRAVELERTS)", 4},

            {"SchemaVersionPK", "Generates Primary Key for Schema Version table",
                    "ALTER TABLE @tab(SCHEMAVERSION) ADD CONSTRAINT PK_SCHEMA PRIMARY KEY (ROW_ID) @PCTFREE(10)", 4},


            {"InvMapCreateSql", "The INV_MAP tracks Device UID mappings to the SERVER UNID for purposes of Invitation handling.",
                    "CREATE TABLE @tab(INV_MAP) (ts_account_id BIGINT NOT NULL, " +
                            "DEVUID @VARCHAR(200) NOT NULL, SERVERUID @VARCHAR(200))" +
                            "@IN(TRAVELERTS) ", 4},

            {"InvMapCreateConstraintSql", "Generates sql for Constraint on MONITOR table in ESS DBSchema.",
                    "ALTER TABLE @tab(INV_MAP) ADD CONSTRAINT PK_INVMAP PRIMARY KEY (ts_account_id, devuid) @PCTFREE(10)", 4},


            {"CalInstanceMapCreateSql", "The CAL_INSTANCE_MAP tracks mapping between the RRULE (and inherent instance dates) " +
                    "that the device is aware of and the actual instance dates that are on the incoming notices and " +
                    "that must be used with the Domino APIs.",
                    "CREATE TABLE @tab(CAL_INSTANCE_MAP) (ts_account_id BIGINT NOT NULL, " +
                            "APPT_UNID @VARCHAR(200) NOT NULL, ts_device_id BIGINT NOT NULL, " +
                            "offset INTEGER NOT NULL, backend_dates @BLOBMAX(32672) NOT NULL, device_dates @BLOBMAX(32672) NOT NULL, " +
                            "rrule @VARCHAR(257) NOT NULL, start_date BIGINT NOT NULL)" +
                            "@IN(TRAVELERTS) ", 4},

            {"CalInstanceMapCreateConstraintSql", "Generates sql for Constraint on CAL_INSTANCE_MAP table in ESS DBSchema.",
                    "ALTER TABLE @tab(CAL_INSTANCE_MAP) ADD CONSTRAINT PK_CAL_INSTANCE_MAP PRIMARY KEY " +
                            "(ts_account_id, appt_unid, ts_device_id) @PCTFREE(10)", 4},


            {"UserCreateSql", "Holds users and their mail database information.",
                    "CREATE TABLE @tab(USERS) (username @NVARCHAR(514) NOT NULL, ACCOUNT_ID BIGINT NOT NULL," +
                            " ORGID BIGINT NOT NULL DEFAULT 0," +
                            " fullname @NVARCHAR(754), ustate INTEGER, fmailserver @NVARCHAR(257), fmailfile @NVARCHAR(257)) " +
                            "@IN(TRAVELERADMINTS)"},

            {"UserCreateConstraintSql", "Generates sql for Constraint on USERS table in ESS DBSchema.",
                    "ALTER TABLE @tab(USERS) ADD CONSTRAINT PK_USERS PRIMARY KEY (username) @PCTFREE(10)"},

            {"UserCreateUStateIdx", "Index tracking the user state for sorting",
                    "CREATE INDEX @index(IDX_USERS_U) ON @tab(USERS) (USTATE) @PCTFREE(10)"},

            {"UserCreateFMailServerIdx", "Index tracking the user's mail server for sorting.",
                    "CREATE INDEX @index(IDX_USERS_S) ON @tab(USERS) (fmailserver) @PCTFREE(10)"},

            {"UserCreateFMailFileIdx", "Index tracking the user's mail file for sorting.",
                    "CREATE INDEX @index(IDX_USERS_F) ON @tab(USERS) (fmailfile) @PCTFREE(10)"},

            {"DeviceCreateSql", "Holds device and its security information",
                    "CREATE TABLE @tab(DEVICE) (ACCOUNT_ID BIGINT NOT NULL, " +
                            "ORGID  BIGINT NOT NULL DEFAULT 0, " +
                            "appFlags  INTEGER NOT NULL DEFAULT 0, " +
                            " appFlagsFailed  INTEGER NOT NULL DEFAULT 0," +
                            "approvalDate BIGINT, " +
                            " approvalFlag  @VARCHAR(5) DEFAULT '0', " +
                            " approverID  @NVARCHAR(100), " +
                            " asLimited  @VARCHAR(5) DEFAULT ''," +
                            "autoAppWipe @VARCHAR(2) DEFAULT '', " +
                            " banned  @VARCHAR(2)  DEFAULT '0', " +
                            " devCSCEncrypt  @VARCHAR(2) DEFAULT ''," +
                            "devCencryption @VARCHAR(2), " +
                            " devCerrCode  @VARCHAR(2)  DEFAULT '0', " +
                            " devCinactivity  @VARCHAR(2) DEFAULT ''," +
                            "devCinactivityV @VARCHAR(2) DEFAULT '', " +
                            " devCpwEnable  @VARCHAR(5) DEFAULT '', " +
                            " devCpwLen  @VARCHAR(5), " +
                            " devCpwLenV  @VARCHAR(5)," +
                            "devCpwSternV @VARCHAR(2) DEFAULT '', " +
                            " devCpwStren  @VARCHAR(2) DEFAULT '', " +
                            " devCwipeLocal  @VARCHAR(2) DEFAULT ''," +
                            "devPApprovalEnable @VARCHAR(5), " +
                            " devPApprovalNumber  @VARCHAR(5), " +
                            " devPSCEAction  @VARCHAR(2) DEFAULT ''," +
                            "devPSCEncrypt @VARCHAR(2) DEFAULT '0', " +
                            " devPapplEncryption  @VARCHAR(5), " +
                            " devPbanCamera  @VARCHAR(5), " +
                            " devPbanCameraAction  @VARCHAR(5)," +
                            "devPbanUnsecure @VARCHAR(5), " +
                            " devPbanUnsecureAction  @VARCHAR(5), " +
                            " devPencryption  @VARCHAR(5), " +
                            " devPinactivity  @VARCHAR(5)," +
                            "devPmaxAtt @VARCHAR(7) DEFAULT '', " +
                            " devPpwAction  @VARCHAR(2) DEFAULT '', " +
                            " devPpwComplex  @VARCHAR(5), " +
                            " devPpwComplexNum  @VARCHAR(5)," +
                            "devPpwConsecNum @VARCHAR(5), " +
                            " devPpwEnable  @VARCHAR(5)  DEFAULT '0', " +
                            " devPpwExpiration  @VARCHAR(5), " +
                            " devPpwHistory  @VARCHAR(5)," +
                            "devPpwInaction @VARCHAR(2) DEFAULT '', " +
                            " devPpwLen  @VARCHAR(4), " +
                            " devPpwMaxRepeatedChar  @VARCHAR(5), " +
                            " devPpwReqAlphanumeric  @VARCHAR(5)," +
                            "devPpwReqUpperLower @VARCHAR(5), " +
                            " devPpwType  @VARCHAR(2) DEFAULT '', " +
                            " devPpwTaction  @VARCHAR(2) DEFAULT ''," +
                            "devPwipeEnable @VARCHAR(5)  DEFAULT '0', " +
                            " devPwipeLocal  @VARCHAR(5) DEFAULT ''," +
                            "device_conn_time BIGINT, " +
                            " device_level  @VARCHAR(100) DEFAULT '', " +
                            " device_provider  @NVARCHAR(100) DEFAULT ''," +
                            "device_type @VARCHAR(100) DEFAULT '', " +
                            " deviceid  @VARCHAR(100) NOT NULL, " +
                            " failedReasonCode  INTEGER NOT NULL DEFAULT 0," +
                            "lastSyncTime BIGINT, " +
                            " notificationType  @VARCHAR(2) NOT NULL DEFAULT '0', " +
                            " secPolicyLevel  @VARCHAR(2) NOT NULL DEFAULT '1'," +
                            "securityPending @VARCHAR(2) DEFAULT '', " +
                            " smsAddress  @VARCHAR(100) DEFAULT '', " +
                            " username  @NVARCHAR(514) NOT NULL," +
                            "wipeConfirmed BIGINT, " +
                            " wipeRequested  BIGINT, " +
                            " wipeSupported  @VARCHAR(2) NOT NULL DEFAULT '0'," +
                            "devPExternalDomain @VARCHAR(5)," +
                            "extEmailSupported @VARCHAR(5), " +
                            "POLICY_COMPLIANCE INTEGER NOT NULL DEFAULT 0, " +
                            "ACCESS_STATUS INTEGER, " +
                            "DEVICE_WIPE_OPTIONS @VARCHAR(20) DEFAULT ''," +
                            "WIPE_REQUEST_STATUS @VARCHAR(20) DEFAULT ''," +
                            "devCdeviceEncrypted @VARCHAR(2) DEFAULT '0', " +
                            "devCcomplexPwSupport @VARCHAR(2) DEFAULT '0', " +
                            "devCdeviceEncryptionSupport @VARCHAR(2) DEFAULT '0', " +
                            "devCBanCameraSupport @VARCHAR(2) DEFAULT '0', " +
                            "devPAppLevelPw @VARCHAR(1) DEFAULT '0', " +
                            "devPdisableLocalPwStorage @VARCHAR(1) DEFAULT '0', " +
                            "devPdisableCopyToClipboard @VARCHAR(1) DEFAULT '0', " +
                            "devPdisableExportAttachments @VARCHAR(1) DEFAULT '0', " +
                            "applLevelPwSupport @VARCHAR(2) DEFAULT '0', " +
                            "devPAppLevelPwTimeout @VARCHAR(7), " +
                            "devPappLevelPwWipeEnable @VARCHAR(1)  DEFAULT '0',  " +
                            "devPappLevelPwWipeCount  @VARCHAR(7) DEFAULT '', " +
                            "devPAppLevelPwStrength @VARCHAR(1) DEFAULT '', " +
                            "devPAppLevelpwLen @VARCHAR(4), " +
                            "devPAppLevelpwExpiration @VARCHAR(5)," +
                            "devPAppLevelpwHistory  @VARCHAR(5), " +
                            "devPAppLevelpwComplex @VARCHAR(5)," +
                            "deletion_state  INTEGER, " +
                            "registration_time @TIMESTAMP(), " +
                            "mod_time @TIMESTAMP(), " +
                            "email_internet @NVARCHAR(250)) " +
                            "@IN(TRAVELERADMINTS)"},

            {"DeviceCreateConstraintSql", "Generates sql for Constraint on MONITOR table in ESS DBSchema.",
                    "ALTER TABLE @tab(DEVICE) ADD CONSTRAINT PK_DEVICE PRIMARY KEY (username, deviceid) @PCTFREE(10)"},

            {"DeviceCreateDLSIdx", "Index tracking the device's last sync time for sorting",
                    "CREATE INDEX @index(IDX_DEVICE_LS) ON @tab(DEVICE) (lastSyncTime) @PCTFREE(10)"},

            {"DeviceCreateDDIIdx", "Index tracking the device's name for sorting",
                    "CREATE INDEX @index(IDX_DEVICE_DI) ON @tab(DEVICE) (deviceid) @PCTFREE(10)"},

            {"DeviceCreateDDTIdx", "Index tracking the device's type for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_DT) ON @tab(DEVICE) (device_type) @PCTFREE(10)"},

            {"DeviceCreateDDLIdx", "Index tracking the device's os level for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_DL) ON @tab(DEVICE) (device_level) @PCTFREE(10)"},

            {"DeviceCreateDAFIdx", "Index tracking the device's approval for sorting",
                    "CREATE INDEX @index(IDX_DEVICE_AF) ON @tab(DEVICE) (approvalFlag) @PCTFREE(10)"},

            {"DeviceCreateDASIdx", "Index tracking the device's status for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_AS) ON @tab(DEVICE) (access_status) @PCTFREE(10)"},

            {"DeviceCreateDWOIdx", "Index tracking the device's wipe options for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_WO) ON @tab(DEVICE) (device_wipe_options) @PCTFREE(10)"},

            {"DeviceCreateDPCIdx", "Index tracking the device's policy compliance for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_PC) ON @tab(DEVICE) (policy_compliance) @PCTFREE(10)"},

            {"DeviceCreateDNTIdx", "Index tracking the device's type for sorting.",
                    "CREATE INDEX @index(IDX_DEVICE_NT) ON @tab(DEVICE) (notificationType) @PCTFREE(10)"},


            {"AdminSettingsCreateSql", "Holds admin device settings.",
                    "CREATE TABLE @tab(ADMINSETTINGS) (settings_id BIGINT NOT NULL, settings_id2 BIGINT NOT NULL, " +
                            "orgid @VARCHAR(128) NOT NULL, " +
                            "settings @BLOBMAX(5242880)) " +
                            "@IN(TRAVELERADMINTS)"},

            {"AdminSettingsCreatePrimaryKey", "Adds Primary Key to ADMINSETTINGS table",
                    "ALTER TABLE @tab(ADMINSETTINGS) ADD CONSTRAINT PK_ADMINSETTINGS PRIMARY KEY " +
                            "(settings_id, settings_id2, orgid) @PCTFREE(10)"},

            {"LogSettingsCreateSql", "Holds log settings as a list of properties.",
                    "CREATE TABLE @tab(LOGSETTINGS) (pname @VARCHAR(545) NOT NULL, pvalue @VARCHAR(545)) " +
                            "@IN(TRAVELERADMINTS)",
                    4},

            {"LogSettingsCreatePrimaryKey", "Adds Primary Key to LOGSETTINGS pvalue column",
                    "ALTER TABLE @tab(LOGSETTINGS) ADD CONSTRAINT PK_LOGSETTINGS PRIMARY KEY (pname) @PCTFREE(10)",
                    4},

            {"ApprovedApplicationCreateSql", "Holds approved applications for attachements handling.",
                    "CREATE TABLE @tab(APPROVEDAPPS) (orgId BIGINT NOT NULL DEFAULT 0, " +
                            "appId @VARCHAR(255) NOT NULL, osType @VARCHAR(2) NOT NULL DEFAULT '0'," +
                            "name @VARCHAR(255) DEFAULT ''," +
                            "version @VARCHAR(1024) DEFAULT ''," +
                            " versionState @VARCHAR(2) DEFAULT ''," +
                            " appState @VARCHAR(2) NOT NULL DEFAULT '1'," +
                            " signature @VARCHAR(2024)) @IN(TRAVELERADMINTS)"},

            {"ApprovedApplicationCreateConstraintSql", "Generates sql for Constraint on APPROVEDAPPS table in ESS DBSchema.",
                    "ALTER TABLE @tab(APPROVEDAPPS) ADD CONSTRAINT PK_APPROVEDAPPS PRIMARY KEY (orgId, appId, osType) @PCTFREE(10)"},


            {"GuidnextCreateSql", "Generates GuidnextCreate SQL for ESS DBSchema.",
                    "CREATE TABLE @tab(GUIDNEXT) ( GUIDNEXT BIGINT NOT NULL ) @IN(TRAVELERTS)",
                    4},

            {"GuidnextCreateUNIQUEIDXSql1", "Generates sql for INDEX 1 on GUIDNEXT table in ESS DBSchema.",
                    "CREATE UNIQUE INDEX @index(IDX_GUIDNEXT_1) ON @tab(GUIDNEXT) (GUIDNEXT ASC) @PCTFREE(10)",
                    4},

            {"InsertValGuidNextSql", "Inserts first value into Guidnext table for ESS DBSchema.",
                    "INSERT INTO @tab(GUIDNEXT) (GUIDNEXT) VALUES (100)",
                    4},

            {"TravelerReplicasCreateSql", "The TravelerReplicas tracks local replicas of users' mails not in the cldbdir.nsf",
                    "CREATE TABLE @tab(TRAVELERREPLICAS) (SERVER_ID BIGINT NOT NULL, ACCOUNT_ID BIGINT NOT NULL," +
                            "REPLICA_ID @VARCHAR(50) NOT NULL) @IN(TRAVELERTS)",
                    4},

            {"TravelerReplicasPK", "Generates PK for TRAVELERREPLICAS table in ESS DBSchema.",
                    "ALTER TABLE @tab(TRAVELERREPLICAS) ADD CONSTRAINT PK_TRAVELERREPLICA " +
                            "PRIMARY KEY (ACCOUNT_ID, SERVER_ID) @PCTFREE(10)",
                    4},

            {"TravelerReplicasIDXSql1", "Generates sql for INDEX on TRAVELERREPLICAS table.",
                    "CREATE INDEX @index(IDX_TRAVELERREPLICAS_1) " +
                            "ON @tab(TRAVELERREPLICAS) (REPLICA_ID, SERVER_ID)",
                    4},

            {"GraduatedSyncCreateSql", "The Graduated Sync table keeps track of a user's graduated sync state",
                    "CREATE TABLE @tab(GRADUATED_SYNC) (TS_ACCOUNT_ID BIGINT NOT NULL, PIM_TYPE INTEGER NOT NULL, " +
                            "GS_STATE INTEGER NOT NULL DEFAULT 0, " +
                            "START_TIME BIGINT) @IN(TRAVELERTS)",
                    4},

            {"GraduatedSyncPK", "Generates PK for GRADUATED_SYNC table in ESS DBSchema.",
                    "ALTER TABLE @tab(GRADUATED_SYNC) ADD CONSTRAINT PK_GRADUATED_SYNC " +
                            "PRIMARY KEY (TS_ACCOUNT_ID, PIM_TYPE) @PCTFREE(10)",
                    4},

            {"GraduatedSyncIDXSql1", "Generates sql for INDEX on GRADUATED_SYNC table.",
                    "CREATE INDEX @index(IDX_GRADUATED_SYNC_1) " +
                            "ON @tab(GRADUATED_SYNC) (GS_STATE)",
                    4},

            {"AdaptiveFilterSyncCreateSql", "The Adaptive Filter Sync table keeps track of a user's Adaptive Filter Sync state",
                    "CREATE TABLE @tab(ADAPTIVE_FILTER_SYNC) (TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TS_DEVICE_ID BIGINT NOT NULL, " +
                            "PIM_TYPE INTEGER NOT NULL, " +
                            "AFS_STATE INTEGER NOT NULL DEFAULT 0, " +
                            "FILTER_DAYS INTEGER NOT NULL DEFAULT 1, " +
                            "LAST_UPDATED @TIMESTAMP() NOT NULL) @IN(TRAVELERTS)",
                    4},

            {"AdaptiveFilterSyncPK", "Generates PK for ADAPTIVE_FILTER_SYNC table in ESS DBSchema.",
                    "ALTER TABLE @tab(ADAPTIVE_FILTER_SYNC) ADD CONSTRAINT PK_ADAPTIVE_FILTER_SYNC " +
                            "PRIMARY KEY (TS_ACCOUNT_ID, TS_DEVICE_ID, PIM_TYPE) @PCTFREE(10)",
                    4},

            {"AdaptiveFilterSyncIDXSql1", "Generates sql for INDEX on ADAPTIVE_FILTER_SYNC table.",
                    "CREATE INDEX @index(IDX_ADAPTIVE_FILTER_SYNC_1) " +
                            "ON @tab(ADAPTIVE_FILTER_SYNC) (AFS_STATE)",
                    4},

            {"SendMailCreateSql", "The Sendmail Table temporarily tracks outgoing mail from EAS devices, used to detect duplicate sends.",
                    "CREATE TABLE @tab(SENDMAIL) (TS_ACCOUNT_ID BIGINT NOT NULL, TS_DEVICE_ID BIGINT NOT NULL, " +
                            "MAIL_ID @VARCHAR(50) NOT NULL, TIMESENT @TIMESTAMP() NOT NULL) " +
                            "@IN(TRAVELERTS)",
                    4},

            {"SendMailSqlPK", "Generates PK for SENDMAIL table.",
                    "ALTER TABLE @tab(SENDMAIL) ADD CONSTRAINT PK_SENDMAIL " +
                            "PRIMARY KEY (TS_ACCOUNT_ID, TS_DEVICE_ID, MAIL_ID) @PCTFREE(10)",
                    4},

            {"ChangeHistoryCreateSql", "The CHANGE_HISTORY table is used to track change history for UNIDs for a period of time",
                    "CREATE TABLE @tab(CHANGE_HISTORY) (TS_ACCOUNT_ID BIGINT NOT NULL, " +
                            "TS_DEVICE_NAME @VARCHAR(754) NOT NULL, TIME @TIMESTAMP() NOT NULL, DATA @BLOBMAX(16777216)) " +
                            "@IN(TRAVELERTS)",
                    4},

            {"ChangeHistorySqlPK", "Generates PK for CHANGE_HISTORY table.",
                    "ALTER TABLE @tab(CHANGE_HISTORY) ADD CONSTRAINT PK_CHANGE_HISTORY " +
                            "PRIMARY KEY (TS_ACCOUNT_ID, TS_DEVICE_NAME, TIME) @PCTFREE(10)",
                    4},

            {"InviteeStatusCreateSql", "The invitee status table is used to track invitee statuses per calendar event to sync to the chair calendar.",
                    "CREATE TABLE @tab(INVITEE_STATUS) (APPT_UNID @VARCHAR(32) NOT NULL, STATUS @BLOBMAX(5242880) NOT NULL," +
                            " PURGE_DATE BIGINT NOT NULL) " +
                            "@IN(TRAVELERTS)",
                    4},

            {"InviteeStatusSqlPK", "Generates PK for INVITEE_STATUS table in ESS DBSchema.",
                    "ALTER TABLE @tab(INVITEE_STATUS) ADD CONSTRAINT PK_INVITEE_STATUS " +
                            "PRIMARY KEY (APPT_UNID) @PCTFREE(10)",
                    4},

            {"DBMaintenanceCreateSql", "Generates a table to keep DB Maintenance information.",
                    "CREATE TABLE @tab(DBMAINTENANCE) " +
                            "(LASTDEFRAG @TIMESTAMP(0), INTERVALDEFRAG SMALLINT NOT NULL DEFAULT 0, " +
                            "AUTODEFRAG SMALLINT NOT NULL DEFAULT 0, TIMEDEFRAG TIME, CHECKDEFRAG SMALLINT NOT NULL DEFAULT 0, " +
                            "DAYDEFRAG SMALLINT NOT NULL DEFAULT -1, PERCENTDEFRAG SMALLINT NOT NULL DEFAULT 30, " +
                            "NUMBIDXDEFRAG SMALLINT NOT NULL DEFAULT 1, FUNCTDEFRAG SMALLINT NOT NULL DEFAULT 2, " +
                            "SERVERDEFRAG BIGINT NOT NULL DEFAULT -1, " +
                            "ROW_ID INTEGER NOT NULL DEFAULT 1)" +
                            "@IN(TRAVELERTS)", 4},

            {"DBMaintPK", "Generates PK for DBMAINTENANCE table.",
                    "ALTER TABLE @tab(DBMAINTENANCE) ADD CONSTRAINT PK_DBMAINT PRIMARY KEY (ROW_ID) @PCTFREE(10)", 4},

            {"DBMaintenanceInsertSingleRow", "Inserts the only row DBMaintenance will contain",
                    "INSERT INTO @tab(DBMAINTENANCE) (LASTDEFRAG) VALUES (null)", 4},

            {"MoveUserCreateSql", "Generates a table to keep Move User information.",
                    "CREATE TABLE @tab(MOVE_USER) " +
                            "(ACCOUNT_ID BIGINT NOT NULL, DOMNAME @NVARCHAR(256) NOT NULL, FLAGS BIGINT NOT NULL DEFAULT 0)" +
                            "@IN(TRAVELERTS)"},

            {"MoveUserConstraintSql", "Primary Key constraint on MOVE_USER table.",
                    "ALTER TABLE @tab(MOVE_USER) ADD CONSTRAINT PK_MOVE_USER PRIMARY KEY (ACCOUNT_ID) @PCTFREE(10)"},

    };

    /**
     * Runs as a standalone program. It passes s_query and then s_migrationQueries to
     * buildCreateStmtFiles. Both calls use the package string "com.pelrara.sync.db.schema" and
     * true as the third argument; only the last boolean differs, false for the create rows and
     * true for the migration rows. Any IOException from either call is not caught and ends main,
     * so if the first call throws, the migration rows are never passed on. Command-line arguments
     * are ignored.
     */
    public static void main(String[] argv)
            throws IOException {

        // Handles the create rows first, with the last flag false. The package string is a literal
        // repeated in the next call, so a change to it has to be made in both places.
        buildCreateStmtFiles(s_query, "com.pelrara.sync.db.schema", true, false);
        // Runs only after the create call returns normally. It differs from the line above only in
        // the array it passes and in true as the last argument; what that flag changes is decided
        // inside buildCreateStmtFiles.
        buildCreateStmtFiles(s_migrationQueries, "com.pelrara.sync.db.schema", true, true);

    }


}
