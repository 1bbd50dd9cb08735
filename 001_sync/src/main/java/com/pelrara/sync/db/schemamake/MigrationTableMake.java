/*
 * Holds the schema migration steps as one static four-level string table and, from main, turns
 * each inline DDL statement in it into a generated statement file. Each step row is a header row,
 * then a list of statements run before its fixup, then a list run after it. Each statement row is
 * either {id, description, sql} or a bare {id} that points at a statement defined elsewhere. main
 * walks the steps in array order, the pre list before the post list. It passes each inline row to
 * the inherited generateStmtFile along with a shared error buffer, and at the end prints that
 * buffer to standard error if anything was written to it.
 */
package com.pelrara.sync.db.schemamake;

import java.io.IOException;

/**
 * This class contains the DDL statement definitions for the schema migrations. The static data
 * structure s_Queries is used by main to generate a statement file (via AbstractCreateTableMake)
 * for every statement that is defined inline.
 */
public final class MigrationTableMake extends AbstractCreateTableMake {

	/** Not used. */
	protected MigrationTableMake() {
	}

	//
	// each entry describes one migration step:
	// 0 - {description}, {schema version}, {fixup name}, {post fixup name}
	// 1 - statements applied before the fixup
	// 2 - statements applied after the fixup
	// statement format: {id, description, sql}; an entry with only an id names a statement defined elsewhere
	public static final String s_Queries[][][][] = {
		/* VERSION_44 */ {
			{ {"This DDL Script migrates the DB Schema from 20190922 -> 20230417"}, {"VERSION_44"}, {"fixup35"}, {} },

			{ {"PushAddClientUUID", "Adds client UUID column to PUSH",
				"ALTER TABLE @tab(PUSH) ADD CLIENT_UUID @VARCHAR(2048)"},
				{"PushAddProtocolVersion", "Adds Protocol Version column to PUSH",
				"ALTER TABLE @tab(PUSH) ADD PROTOCOL_VERSION SMALLINT NOT NULL DEFAULT 1"}
			},
			{}
		},

		/* VERSION_43 */ {
			{ {"This DDL Script migrates the DB Schema from 20190101 -> 20190922"}, {"VERSION_43"}, {"fixup34"}, {} },

			{ {"AddSyncProtocolVersion", "Adds sync protocol version column to TS_SYNC_TIMESTAMP",
				"ALTER TABLE @tab(TS_SYNC_TIMESTAMP) ADD TS_SYNC_PROTOCOL_VERSION @VARCHAR(5) DEFAULT ''"}
			},
			{}
		},

		/* VERSION_42 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20180717 --> 20190101"}, {"VERSION_42"}, {"fixup33"}, {} },

			/* change definitions */ { {"DropASLIMITEDDefaultConstraintSQLServerOnly",
				"Drop default constraint on device.ASLIMITED column",
				"DECLARE @var(constname) VARCHAR(100), @var(cmd) VARCHAR(1000)\n" +
				" SET @var(constname) = (SELECT name FROM @tab(sysobjects) so JOIN @tab(sysconstraints) sc ON so.id = sc.constid " +
					"WHERE object_name(so.parent_obj) = '@lowercase(device)' AND so.xtype = 'D' " +
					"AND sc.colid = (SELECT colid FROM @tab(syscolumns) WHERE id = object_id('@lowercase(device)') AND name = 'ASLIMITED'))\n" +
				" SET @var(cmd) = 'ALTER TABLE @tab(device) DROP CONSTRAINT ' + @var(constname)\n" +
				" EXEC(@var(cmd))"},

				{"AlterASLIMITEDLength", "Change device.ASLIMITED Column length to varchar(5)",
					"ALTER TABLE @tab(DEVICE) @mysql(MODIFY) @notmysql(ALTER COLUMN) " +
					"ASLIMITED @notsql(SET DATA TYPE) @VARCHAR(5)"},

				{"AddASLIMITEDDefaultConstraintSQLServerOnly",
				"Add default constraint on device.ASLIMITED column",
				"ALTER TABLE @tab(DEVICE) ADD CONSTRAINT DF__DEVICE__ASLIMITE DEFAULT '' FOR ASLIMITED"}
			},

			/**/ {}
		},

		/* VERSION_41 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20160812 -> 20180717"}, {"VERSION_41"}, {"fixup32"}, {} },

			/* change definitions */ { {"DropDeviceProviderDefaultConstraintSQLServerOnly",
				"Drop default constraint on device.DEVICE_PROVIDER column",
				"DECLARE @var(constname) VARCHAR(100), @var(cmd) VARCHAR(1000)\n" +
				" SET @var(constname) = (SELECT name FROM @tab(sysobjects) so JOIN @tab(sysconstraints) sc ON so.id = sc.constid " +
					"WHERE object_name(so.parent_obj) = '@lowercase(device)' AND so.xtype = 'D' " +
					"AND sc.colid = (SELECT colid FROM @tab(syscolumns) WHERE id = object_id('@lowercase(device)') AND name = 'DEVICE_PROVIDER'))\n" +
				" SET @var(cmd) = 'ALTER TABLE @tab(device) DROP CONSTRAINT ' + @var(constname)\n" +
				" EXEC(@var(cmd))"},

				{"AlterDeviceProviderDataTypeSQLServerOnly", "Change device.DEVICE_PROVIDER Column to nvarchar data type",
					"ALTER TABLE @tab(DEVICE) ALTER COLUMN DEVICE_PROVIDER @NVARCHAR(100)"},

				{"AlterDeviceApproverIDDataTypeSQLServerOnly", "Change device.APPROVERID Column to nvarchar data type",
					"ALTER TABLE @tab(DEVICE) ALTER COLUMN APPROVERID @NVARCHAR(100)"},

				{"AlterDeviceInternetDataTypeSQLServerOnly", "Change device.EMAIL_INTERNET Column to nvarchar data type",
					"ALTER TABLE @tab(DEVICE) ALTER COLUMN EMAIL_INTERNET @NVARCHAR(250)"},

				{"AddDeviceProviderDefaultConstraintSQLServerOnly",
				"Add default constraint on device.DEVICE_PROVIDER column",
				"ALTER TABLE @tab(DEVICE) ADD CONSTRAINT DF__device__DEVICE_P DEFAULT '' FOR DEVICE_PROVIDER"}
			},

			/**/ {}
		},

		/* VERSION_40 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20160726 -> 20160812"}, {"VERSION_40"}, {"fixup31"}, {} },

			/* change definitions */ { {"AddRowIDSchemaVersion", "Add ROW_ID Column to SCHEMAVERSION",
				"ALTER TABLE @tab(SCHEMAVERSION) ADD ROW_ID INTEGER NOT NULL DEFAULT 1"},

				{"AddNotNullAdminID2",  "Add NOT NULL constraint for ADMINSETTINGS column SETTINGS_ID2.",
				 "ALTER TABLE @tab(ADMINSETTINGS) @mysql(MODIFY) @notmysql(ALTER) @sql(COLUMN) SETTINGS_ID2 @db2(SET) " +
				 "@mysqlorsql(BIGINT) NOT NULL"},

				{"AddNotNullAdminOrgid",  "Add NOT NULL constraint for ADMINSETTINGS column ORGID.",
				 "ALTER TABLE @tab(ADMINSETTINGS) @mysql(MODIFY) @notmysql(ALTER) @sql(COLUMN) ORGID @db2(SET) " +
				 "@mysqlorsql(@VARCHAR(128)) NOT NULL"},

				{"AddRowIDDBMaint", "Add ROW_ID Column to DBMAINTENANCE",
				 "ALTER TABLE @tab(DBMAINTENANCE) ADD ROW_ID INTEGER NOT NULL DEFAULT 1"},

				{"ReorgAdminSettings", "Reorg AdminSettings table",
				"REORG TABLE @tab(AdminSettings) ALLOW READ ACCESS"}
			},

			/**/ {}
		},

		/* VERSION_39 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20160716 -> 20160726"}, {"VERSION_39"}, {"fixup30"}, {} },

			/* change definitions */ { {"TsGlobalIDCreateSql"}, {"TsGlobalIDPK"}, {"TsGlobalIDOffset"}, {"TsGlobalIDIndex1"},
				{"TsGlobalAddSite", "Add site column to TS_GLOBAL",
				"ALTER TABLE @tab(TS_GLOBAL) ADD SITE INTEGER NOT NULL DEFAULT 1"}
			},

			/**/ {}
		},

		/* VERSION_30 */ {
			/**/ { {"This DDL Script migrates the DB min schema version from 20140619 -> 20150528"}, {"VERSION_30"}, {}, {"postfixup14"}, },

			/* change definitions */ {},

			/* change definitions */	{
				{"DropMailServersTable", "Drops the MAILSERVERS table which is no longer used",
					"DROP TABLE @tab(MAILSERVERS)"},

				{"DropDefaultSettingsTable", "Drops the DEFAULTSETTNGS table which is no longer used",
					"DROP TABLE @tab(DEFAULTSETTINGS)"},

				{"DropIncludeNamesTable", "Drops the INCLUDENAMES table which is no longer used",
					"DROP TABLE @tab(INCLUDENAMES)"},

				{"DropExcludeNamesTable", "Drops the EXCLUDENAMES table which is no longer used",
					"DROP TABLE @tab(EXCLUDENAMES)"},

				{"DropApprovalNotifyNamesTable", "Drops the APPROVALNOTIFYNAMES table which is no longer used",
					"DROP TABLE @tab(APPROVALNOTIFYNAMES)"},

				{"DropExcludeDomainNamesTable", "Drops the EXCLUDEDOMAINNAMES table which is no longer used",
					"DROP TABLE @tab(EXCLUDEDOMAINNAMES)"},

				// Drop and re-create the CHANGE_HISTORY table with the updated columns
				{"DropChangeHistoryTable", "Drops the Change History table which will be re-created with different fields",
					"DROP TABLE @tab(CHANGE_HISTORY)"},

				{"ChangeHistoryCreateSql"}
			}
		},

		/* VERSION_38 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20160608 -> 20160716"}, {"VERSION_38"}, {"fixup29"}, {} },

			/* change definitions */	{ {"TsSyncTstmpCreateIDXSql4"} },

			/**/ {}
		},

		/* VERSION_37 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20160606 -> 20160608"}, {"VERSION_37"}, {"fixup28"}, {} },

			/* change definitions */	{
				{"LogSettingsIncreaseNameLength", "Increases length of pname column in LOGSETTINGS table",
				"ALTER TABLE @tab(LOGSETTINGS) @mysql(MODIFY) @notmysql(ALTER COLUMN) pname @notsql(SET DATA TYPE) " +
				"@VARCHAR(545) @sql(NOT NULL)"},

				{"LogSettingsIncreaseValueLength", "Increases length of pvalue column in LOGSETTINGS table",
				"ALTER TABLE @tab(LOGSETTINGS) @mysql(MODIFY) @notmysql(ALTER COLUMN) pvalue @notsql(SET DATA TYPE) " +
				"@VARCHAR(545)"},

				{"LogSettingsCreatePrimaryKey"},
			},

			/**/ {}
		},

		/* VERSION_36 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20160601 -> 20160606"}, {"VERSION_36"}, {"fixup27"}, {} },

			/* change definitions */	{
				// Adds the device type specific and device type generic columns to the TS SYNC TIMESTAMP table
				{ "AddDeviceTypeGeneric",
									"adds device type generic",
									"ALTER TABLE @tab(TS_SYNC_TIMESTAMP) ADD TS_DEVICE_TYPE_GENERIC INTEGER NOT NULL DEFAULT 0"	},

				{ "AddDeviceTypeSpecific",
									"adds device type specific",
									"ALTER TABLE @tab(TS_SYNC_TIMESTAMP) ADD TS_DEVICE_TYPE_SPECIFIC INTEGER NOT NULL DEFAULT 0"	},
			},

			/**/ {}
		},

		/* VERSION_35 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20160301 -> 20160601"}, {"VERSION_35"}, {"fixup26"}, {} },

			/* change definitions */	{
				{"AdaptiveFilterSyncCreateSql"},
				{"AdaptiveFilterSyncPK"},
				{"AdaptiveFilterSyncIDXSql1"}
			},

			/**/ {}
		},

		/* VERSION_34 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20160111 -> 20160301"}, {"VERSION_34"}, {"fixup25"}, {} },

			/* change definitions */	{
				{"MoveUserCreateSql"},
				{"MoveUserConstraintSql"}
			},

			/**/ {}
		},

		/* VERSION_33 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20150909 -> 20160111"}, {"VERSION_33"}, {"fixup24"}, {} },

			/* change definitions */	{
				{"AccountCreateLoginIndex"}
			},

			/**/ {}
		},

		/* VERSION_32 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20150721 -> 20150909"}, {"VERSION_32"}, {"fixup23"}, {} },
			/* change definitions */	{
				{"DBMaintenanceCreateSql"},
				{"DBMaintenanceInsertSingleRow"}
			},

			/**/ {}
		},

		/* VERSION_30 */	{
			/**/ { {"This DDL Script migrates the DB Schema from 20150314 -> 20150528"}, {"VERSION_30"}, {"fixup21"}, {} },

			/* change definitions */	{
				{"AddModTime", "adds mod time", "ALTER TABLE @tab(DEVICE) ADD MOD_TIME @TIMESTAMP"},
				{"AddInternetAddress", "adds user internet address",
				"ALTER TABLE @tab(DEVICE) ADD EMAIL_INTERNET @VARCHAR(250)"},
			},

			/**/ {}
		},

		/* VERSION_29 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20150202 -> 20150314"}, {"VERSION_29"}, {"fixup20"}, {} },
			/* changes definitions */	{
				{"BannedDocCreateSql"},
				{"BannedDocConstraintSql"}
			},

			/**/ {}
		},

		/* VERSION_28 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20150115 -> 20150202"}, {"VERSION_28"}, {"fixup19"}, {} },
			/* changes definitions */	{
				{"DropChangeHistorySqlFK", "Drops Foreign Key constraint on Change_History table if it exists",
				"ALTER TABLE @tab(CHANGE_HISTORY) @dropforeignkey REF_ACCOUNT_DCH"}
			},

			/**/ {}
		},

		/* VERSION901_15 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20141118 -> 20150115"}, {"VERSION901_15"}, {"fixup18"}, {} },
			/* changes definitions */	{
				{"AdminDevice18", "adds registration time",
				"ALTER TABLE @tab(DEVICE) ADD REGISTRATION_TIME @TIMESTAMP"},
			},

			/**/ {}
		},

		/* VERSION901_14 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20141010 -> 20141118"}, {"VERSION901_14"}, {"fixup17"}, {} },

			/* changes definitions */	{
				{"PushAddManufacturerProviderId", "adds Manufacturer Provider Id column",
				"ALTER TABLE @tab(PUSH) ADD " +
				"MANUFACTURER_PROVIDER_ID SMALLINT NOT NULL DEFAULT 200"}
			},

			/**/ {}
		},

		/* VERSION901_13 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20140923 -> 20141010"}, {"VERSION901_13"}, {"fixup16"}, {} },

			/* changes definitions */	{
				{"AdminDevice13", "adds applevelpw type",
				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWSTRENGTH @VARCHAR(1)"},
				{"AdminDevice14", "adds applevelpw length",
				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWLEN @VARCHAR(4)"},
				{"AdminDevice15", "adds applevelpw expiration",
				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWEXPIRATION @VARCHAR(5)"},
				{"AdminDevice16", "adds applevelpw history",
				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWHISTORY @VARCHAR(5)"},
				{"AdminDevice17", "adds applevelpw repeats",
				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWCOMPLEX @VARCHAR(5)"},
			},

			/**/ {}
		},

		/* VERSION901_12 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20140701 -> 20140923"}, {"VERSION901_12"}, {"fixup15"}, {} },

			/* changes definitions */	{
				{"DropDevicePKConstraint","Drop primary key constraint on username in device table.",
				"ALTER TABLE @tab(DEVICE) DROP @mysql(PRIMARY KEY) @notmysql(CONSTRAINT PK_DEVICE)"},
				{"DeviceAlterUsernameLength","Increases length of username column in device table",
				"ALTER TABLE @tab(DEVICE) @mysql(MODIFY) @notmysql(ALTER COLUMN) USERNAME @notsql(SET DATA TYPE) @NVARCHAR(514) @mysqlorsql(NOT NULL)"},
				{"DeviceCreateConstraintSql"},
				{"DropUserPKConstraint","Drop primary key constraint on username in users table.",
				"ALTER TABLE @tab(USERS) DROP @mysql(PRIMARY KEY) @notmysql(CONSTRAINT PK_USERS)"},
				{"UserAlterUsernameLength","Increases length of username column in users table",
				"ALTER TABLE @tab(USERS) @mysql(MODIFY) @notmysql(ALTER COLUMN) USERNAME @notsql(SET DATA TYPE) @NVARCHAR(514) @mysqlorsql(NOT NULL)"},
				{"UserCreateConstraintSql"},
				{"DropSecurityPKConstraint","Drop primary key constraint on username in sec_records table.",
				"ALTER TABLE @tab(SEC_RECORDS) DROP @mysql(PRIMARY KEY) @notmysql(CONSTRAINT PK_SEC_RECORDS) "},
				{"SecurityAlterUsernameLength","Increases length of username column in sec_records table",
				"ALTER TABLE @tab(SEC_RECORDS) @mysql(MODIFY) @notmysql(ALTER COLUMN) USER_ID @notsql(SET DATA TYPE) @NVARCHAR(514) @mysqlorsql(NOT NULL)"},
				{"SecurityCreateConstraintSql"},
			},

			/**/ {}
		},

		/* VERSION901_11 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 20140619 -> 20140701"}, {"VERSION901_11"}, {"fixup14"}, {} },

			/* changes definitions */	{
				{"InviteeStatusCreateSql"},
				{"InviteeStatusSqlPK"}
			},

			/**/ {}
		},

		/* VERSION901_10 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 9.0.1.0.20140104 -> 20140619"}, {"VERSION901_10"}, {"fixup13"}, {"postfixup13"} },

			/* changes definitions */	{
				{"AlterPushManufacturerAddress4096", "Increases the size of the MANUFACTURER_ADDRESS column to 4096 in the PUSH table",
				"ALTER TABLE @tab(PUSH) @mysql(MODIFY) @notmysql(ALTER COLUMN) MANUFACTURER_ADDRESS @notsql(SET DATA TYPE) @VARCHAR(4096)" },
				{"ChangeHistoryCreateSql"},
				{"ChangeHistorySqlPK"},
				{"ChangeHistoryIdxSql1", "Generates Index for CHANGE_HISTORY table.",
				"CREATE INDEX @index(IDX_CHANGE_HISTORY_1) ON @tab(CHANGE_HISTORY) (TIME, TS_ACCOUNT_ID) @PCTFREE(10)"},
			},
			/* changes definitions */	{
				{"DropDominoChangeHistroy", "Drops the DOM_CHANGE_HISTORY table if present",
				"DROP TABLE @tab(DOM_CHANGE_HISTORY)" }
			}
		},

		/* VERSION901_7 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 9.0.1.0 -> 9.0.1.0.20140104"}, {"VERSION901_7"}, {"fixup12"}, {"postfixup12"} },

			/* changes definitions */	{
				{ "TSGlobalAddNumDevices", "adds the NUM_DEVICES column",
				"ALTER TABLE @tab(TS_GLOBAL) ADD NUM_DEVICES BIGINT NOT NULL DEFAULT 0"	},
				{"SendMailCreateSql"},
				{"SendMailSqlPK"}
			},
			/* changes definitions */	{
				{ "BindDeleteNonMonitorDevices", "Deletes records that are not the monitor device as they are no longer used",
				"DELETE FROM @tab(BIND) where DEVICE_ID<>1" }
			},
		},

		/* VERSION901_5 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 9.0.0.1 -> 9.0.1.0"}, {"VERSION901_5"}, {"fixup11"},  {"postfixup11"}},

			/* changes definitions */	{
				{"TravelerReplicasCreateSql"},
				{"TravelerReplicasPK"},
				{"TravelerReplicasIDXSql1"},
				{"AccountAddReplicaId", "adds replica Id to Account table",
				"ALTER TABLE @tab(ACCOUNT) ADD REPLICA_ID  @VARCHAR(50) DEFAULT ''"},
				{ "DropSecRecordsPK", "drops the security records primary key so that unneeded index2 can be dropped",
				"ALTER TABLE @tab(SEC_RECORDS) DROP @mysql(PRIMARY KEY) @notmysql(CONSTRAINT PK_SEC_RECORDS)" },
				{ "DropIndexOnSecRecords2", "Drops Index on sec_records table (OK if this fails)",
				"@dropindex(IDX_SEC_RECORDS_2;sec_records)" },
				{"SecurityCreateConstraintSql"},
				{"TSGlobalAlterServletPortColumnSql", "adds SERVLET_PORT column to TS_GLOBAL",
				"ALTER TABLE @tab(TS_GLOBAL) ADD SERVLET_PORT INTEGER NOT NULL DEFAULT 0"},
				{"GraduatedSyncCreateSql"},
				{"GraduatedSyncPK"},
				{"GraduatedSyncIDXSql1"},
				{ "CalInstanceMapAddRRule", "adds rrule string to instance map table",
				"ALTER TABLE @tab(CAL_INSTANCE_MAP) ADD rrule @VARCHAR(257) NOT NULL DEFAULT ''"	},
				{ "CalInstanceMapAddStartDate", "adds start date to instance map table",
				"ALTER TABLE @tab(CAL_INSTANCE_MAP) ADD start_date BIGINT NOT NULL DEFAULT 0"	},
				{"AccountAlterLoginName514", "increases the size of the LOGIN_NAME column to 514",
				"ALTER TABLE @tab(ACCOUNT) @mysql(MODIFY) @notmysql(ALTER COLUMN) LOGIN_NAME @notsql(SET DATA TYPE) @nvarchar(514)"},
				{"AccountAddLoginNameHash", "adds the LOGIN_NAME_HASH column",
				"ALTER TABLE @tab(ACCOUNT) ADD LOGIN_NAME_HASH BIGINT"},
				{"AccountAddFlags", "adds the FLAGS column",
				"ALTER TABLE @tab(ACCOUNT) ADD FLAGS BIGINT NOT NULL DEFAULT 0"},
				{"AccountCreateIDXSql3"},
				{ "SchemaVersionAddDataVersion", "adds the DATAVERSION column",
				"ALTER TABLE @tab(SCHEMAVERSION) ADD DATAVERSION @VARCHAR(50)"	},
			},
			/* changes definitions */	{
				{"AccountDropIDXSql2", "Drop IDX_ACCOUNT_2", "@dropindex(IDX_ACCOUNT_2;account)"}

			}
		},

		/* VERSION9_FP1_3 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 9.0 -> 9.0.0.1"}, {"VERSION9_FP1_3"}, {"fixup10"}, {} },

			/* changes definitions */	{
				{"CalInstanceMapCreateSql"},
				{"CalInstanceMapCreateConstraintSql"},
				{"ApprovedApplicationCreateSql"},
				{"ApprovedApplicationCreateConstraintSql"}
			},

			/**/ {}
		},

		/* VERSION9 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 854 beta2 -> 9"}, {"VERSION9"}, {"fixup9"}, {} },

			/* changes definitions */	{
				{"AdminSettingsCreateSql"},
				{"DeleteDuplicateSecRecords","Deletes duplicate sec record rows","@deleteDuplicates(SEC_RECORDS;USER_ID, DEVICE_ID ORDER BY CREATION_TIME DESC)"},
				{"DropIndexOnSecRecords","Drops Index on sec_records table (OK if this fails)","@dropindex(IDX_SEC_RECORDS_2;sec_records)"},
				{"AddNotNullToUserIdInSecRecords","adds NOT NULL constraint for user_id","ALTER TABLE @tab(SEC_RECORDS) ALTER @sql(COLUMN) USER_ID @db2(SET) @sql(@NVARCHAR(257)) NOT NULL"},
				{"AddNotNullToDeviceIdInSecRecords","adds NOT NULL constraint for device_id","ALTER TABLE @tab(SEC_RECORDS) ALTER @sql(COLUMN) DEVICE_ID @db2(SET) @sql(@VARCHAR(754)) NOT NULL"},
				{"SecRecordsReorg", "reorg table", "REORG TABLE @tab(sec_records) ALLOW READ ACCESS"},
				{"SecurityCreateConstraintSql"}
			},

			/* changes definitions */	{
			}
		},

		/* VERSION854_BETA2 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 853 Upgrade Pack 2 -> 854"}, {"VERSION854_BETA2"}, {"fixup8"}, {} },
				/* changes definitions */	{
				{"AdminNoAttachments", "adds no attachment", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPNOATTACHMENTS INTEGER DEFAULT 0"},
			},

			/**/ {}
		},

		/* VERSION854_BETA1 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 854 Beta 1 -> 853 Upgrade Pack 2"}, {"VERSION853_UP2"}, {"fixup7"}, {} },

			/* changes definitions */	{
				{"AdminWPDefaultSettings1","adds auto lock period","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPINACTIVITY  INTEGER DEFAULT 30"},
				{"AdminWPDefaultSettings2","adds password violation action","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWACTION  @VARCHAR(1) DEFAULT '3'"},
				{"AdminWPDefaultSettings3","adds complex password ","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWCOMPLEX  @VARCHAR(1) DEFAULT ''"},
				{"AdminWPDefaultSettings4","adds complex password digits ","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWCOMPLEXNUM  INTEGER DEFAULT 2"},
				{"AdminWPDefaultSettings5","adds require password ","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWENABLE  @VARCHAR(1) DEFAULT '0'"},
				{"AdminWPDefaultSettings6","adds password expiration","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWEXPIRATION  INTEGER DEFAULT 90"},
				{"AdminWPDefaultSettings7","adds password history","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWHISTORY  INTEGER  DEFAULT 0"},
				{"AdminWPDefaultSettings8","adds password length","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWLENGTH  INTEGER DEFAULT 4"},
				{"AdminWPDefaultSettings9","adds alphanumeric password","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPPWREQALPHANUMERIC  @VARCHAR(1) DEFAULT ''"},
				{"AdminWPDefaultSettings10","adds wipe enablement","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPWIPEENABLE  @VARCHAR(1) DEFAULT '0'"},
				{"AdminWPDefaultSettings11","adds wrong password count","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPWPWIPELOCAL  @VARCHAR(1) DEFAULT '7'"},
				{"AdminDeviceDeletionState","adds device deletion state","ALTER TABLE @tab(DEVICE) ADD DELETION_STATE  INTEGER DEFAULT 2"},
				{"AddOrgIdToDevice","adds organization id to device","ALTER TABLE @tab(DEVICE) ADD ORGID BIGINT NOT NULL DEFAULT 0"},
				{"AddOrgIdToUser","adds organization id to user","ALTER TABLE @tab(USERS) ADD ORGID BIGINT NOT NULL DEFAULT 0"}

			},

			/**/ {}
		},

		/* VERSION853_UP1_GA7 */ {
			/**/ { {"This DDL Script migrates the DB Schema from 853 UP1 GM and 853 UP1 GA7 -> 854 Beta 1"}, {"VERSION854_BETA1"}, {"fixup6"}, {} },

			/* changes definitions */	{
				{"PushAddManufacturerAddress", "adds manufacturer_address", "ALTER TABLE @tab(PUSH) ADD MANUFACTURER_ADDRESS @VARCHAR(100)"},
			},

			/**/ {}
		},

		/* VERSION853_UP1_FSB */ {
			/**/ { {"This DDL Script migrates the DB Schema from 853 Upgrade Pack 1 Beta 1 -> 853 Upgrade Pack 1"}, {"VERSION853_UP1_BETA2_2"}, {"fixup5"}, {} },

			/* changes definitions */	{
				{"AdminDevice1", "adds dev encrypted status",		"ALTER TABLE @tab(DEVICE) ADD DEVCDEVICEENCRYPTED @VARCHAR(2) DEFAULT ''"},
				{"AdminDevice2", "adds complex pw supported",		"ALTER TABLE @tab(DEVICE) ADD DEVCCOMPLEXPWSUPPORT @VARCHAR(2) DEFAULT ''"},
				{"AdminDevice3", "adds dev encrypt supported",		"ALTER TABLE @tab(DEVICE) ADD DEVCDEVICEENCRYPTIONSUPPORT @VARCHAR(2) DEFAULT ''"},
				{"AdminDevice4", "adds disable camera",				"ALTER TABLE @tab(DEVICE) ADD DEVCBANCAMERASUPPORT @VARCHAR(2) DEFAULT ''"},
				{"AdminDevice5", "adds appl pw supported",			"ALTER TABLE @tab(DEVICE) ADD APPLLEVELPWSUPPORT @VARCHAR(2) DEFAULT ''"},

				{"AdminDevice6", "adds appl pw",					"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPW @VARCHAR(1) DEFAULT '0'"},
				{"AdminDevice7", "adds pw local store",				"ALTER TABLE @tab(DEVICE) ADD DEVPDISABLELOCALPWSTORAGE @VARCHAR(1) DEFAULT '0'"},
				{"AdminDevice8", "adds copy clipboard",				"ALTER TABLE @tab(DEVICE) ADD DEVPDISABLECOPYTOCLIPBOARD @VARCHAR(1) DEFAULT '0'"},
				{"AdminDevice9", "adds export attach",				"ALTER TABLE @tab(DEVICE) ADD DEVPDISABLEEXPORTATTACHMENTS @VARCHAR(1) DEFAULT '0'"},
				{"AdminDevice10", "adds applevelpw to",				"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWTIMEOUT @VARCHAR(7)"},
				{"AdminDevice11", "adds applevelpw wipe ",			"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWWIPEENABLE @VARCHAR(1) DEFAULT '0'"},
				{"AdminDevice12", "adds applevelpw wipecout",		"ALTER TABLE @tab(DEVICE) ADD DEVPAPPLEVELPWWIPECOUNT @VARCHAR(7) DEFAULT '0'"},

				{"AdminDefaultSettings20", "adds appl pw enable",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDAPPPW @VARCHAR(1) DEFAULT '0'"},
				{"AdminDefaultSettings21", "adds appl pw to",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDAPPPWTO INTEGER DEFAULT 30"},
				{"AdminDefaultSettings22", "adds appl pw wipe count","ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDAPPPWWIPECOUNT INTEGER DEFAULT 7"},
				{"AdminDefaultSettings23", "adds min letters",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWMINLETTERS INTEGER DEFAULT 0"},
				{"AdminDefaultSettings24", "adds min lcase",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWMINLCASE INTEGER DEFAULT 0"},
				{"AdminDefaultSettings25", "adds min nonletters",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWNONLETTERS INTEGER DEFAULT 0"},
				{"AdminDefaultSettings26", "adds min numeric",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWMINNUMERIC INTEGER DEFAULT 0"},
				{"AdminDefaultSettings27", "adds min symbols",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWMINSYMBOLS INTEGER DEFAULT 0"},
				{"AdminDefaultSettings28", "adds min ucase",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWMINUCASE INTEGER DEFAULT 0"},
				{"AdminDefaultSettings29", "adds dev encryption",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDENCRYPTION @VARCHAR(1) DEFAULT '0'"},
				{"AdminDefaultSettings30", "adds encrypt action", 	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDENCRYPTACTION @VARCHAR(1) DEFAULT '3'"},
				{"AdminDefaultSettings31", "adds pw type",			"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWTYPE @VARCHAR(1) DEFAULT '1'"},
				{"AdminDefaultSettings32", "adds pw history",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWHISTORY INTEGER DEFAULT 0"},
				{"AdminDefaultSettings33", "adds pw expire",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDPWEXPIRATION INTEGER DEFAULT 0"},
				{"AdminDefaultSettings34", "adds ban camera",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDBANCAMERA @VARCHAR(1) DEFAULT '0'"},
				{"AdminDefaultSettings35", "adds local pw store",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDLOCALPWSTORAGE @VARCHAR(1)"},
				{"AdminDefaultSettings36", "adds clipboard",		"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDCLIPBOARD @VARCHAR(1)"},
				{"AdminDefaultSettings37", "adds export attach",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDEXPORTATTACHMENTS @VARCHAR(1)"},
				{"AdminDefaultSettings38", "adds appl wipe enable",	"ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPANDROIDAPPWIPEENABLE @VARCHAR(1) DEFAULT '0'"}
			},

			/**/ {}
		},

		/* VERSION853_BETA3 */ {
			/**/ { {"Migration"}, {"VERSION853_UP1_BETA1"}, {}, {} },

			/* changes definitions */	{
				{"ReplicasCreateSql"},
				{"ReplicasCreateACIdx"},
				{"ReplicasCreateMSIdx"},
				{"PushAddFirstRunsColumn", "adds first_runs", "ALTER TABLE @tab(PUSH) ADD FIRST_RUNS INTEGER NOT NULL DEFAULT 0"},
				{"ClientVersionsCreateSql"},
				{"ClientVersionsCreateIDXSql"},
				{"AdminDefaultSettings1", "adds lock field1", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD APPLSHA @VARCHAR(1)"},
				{"AdminDefaultSettings2", "adds lock field2", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD PEAKOPERATIONTYPEHA @VARCHAR(1)"},
				{"AdminDefaultSettings3", "adds lock field3", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD OFFPEAKOPERATIONTYPEHA @VARCHAR(1)"},
				{"AdminDefaultSettings4", "adds lock field4", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD PEAKDAYSHA @VARCHAR(1)"},
				{"AdminDefaultSettings5", "adds lock field5", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD PEAKSTARTTIMEHA @VARCHAR(1)"},
				{"AdminDefaultSettings6", "adds lock field6", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD PEAKENDTIMEHA @VARCHAR(1)"},
				{"AdminDefaultSettings7", "adds lock field7", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DISABLESYNCWHENLOWBATTERYHA @VARCHAR(1)"},
				{"AdminDefaultSettings8", "adds lock field8", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD ALLOWROAMINGHA @VARCHAR(1)"},
				{"AdminDefaultSettings9", "adds lock field9", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD BTRUNCENABLEHA @VARCHAR(1)"},
				{"AdminDefaultSettings10", "adds lock field10", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD ATTACHHA @VARCHAR(1)"},
				{"AdminDefaultSettings11", "adds lock field11", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD ATTACHSHA @VARCHAR(1)"},
				{"AdminDefaultSettings12", "adds lock field12", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD EMAILFENABLEHA @VARCHAR(1)"},
				{"AdminDefaultSettings13", "adds lock field13", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD IMPORTANCEHA @VARCHAR(1)"},
				{"AdminDefaultSettings14", "adds lock field14", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD CALPENABLEHA @VARCHAR(1)"},
				{"AdminDefaultSettings15", "adds lock field15", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD CALFENABLEHA @VARCHAR(1)"},
				{"AdminDefaultSettings16", "adds lock field16", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD JOURNFENABLEHA @VARCHAR(1)"},
				{"AdminDefaultSettings17", "adds lock field17", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD TODOFHA @VARCHAR(1)"},
				{"AdminDefaultSettings18", "adds lock field18", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD LOGLHA @VARCHAR(1)"},
				{"AdminDefaultSettings19", "adds lock field19", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD LOGSHA @VARCHAR(1)"},

				// DefaultSettings columns for document limits.
				{ "AdminDefaultELIMIT", "adds email_limit", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPEMAILFLIMIT @VARCHAR(4)"	},
				{ "AdminDefaultCalPLIMIT", "adds cal_PLIMIT", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPCALPLIMIT @VARCHAR(4)"	},
				{ "AdminDefaultCalFLIMIT", "adds cal_FLIMIT", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPCALFLIMIT @VARCHAR(4)"	},
				{ "AdminDefaultJLIMIT", "adds JournalLimit", "ALTER TABLE @tab(DEFAULTSETTINGS) ADD DEVPJOURNALLIMIT @VARCHAR(4)"	}
			},

			/* changes definitions */	{
					// Changes to general settings
					{ "AlterTableDropDEVPALLOWUSEOFSMS",
									"Drops DEVPALLOWUSEOFSMS",
									"ALTER TABLE @tab(DEFAULTSETTINGS) DROP DEVPALLOWUSEOFSMS"	},

					{ "AdminDefaultSettingsReorg",
									"reorg table",
									"REORG TABLE @tab(defaultsettings) ALLOW READ ACCESS"	}
			}
		}
	};

	//---------------------------------------------------------------------------------------
	public static void main(String argv[]) throws IOException {
		// One buffer is shared by every generateStmtFile call across all steps and both lists.
		// Error text that any call appends builds up here and is reported once, after the loop,
		// rather than per statement. An IOException from a call is not caught here; it leaves main
		// through its throws clause.
		StringBuilder error = new StringBuilder();

		// Steps are visited in the order they are written in the table, so VERSION_44 comes first
		// and VERSION853_BETA3 comes last. Within each step the pre list is finished before the
		// post list starts, so generation order follows the table exactly. The header row at index
		// 0 of a step is never read by this loop; only indices 1 and 2 are used.
		for (int i=0; i<s_Queries.length; i++)
		{
			// An empty step row is skipped. Any non-empty step must have at least three elements,
			// because indices 1 and 2 are read below without a length check and a shorter row
			// would throw ArrayIndexOutOfBoundsException. Every step in the table carries its
			// header, pre and post rows, with {} standing for an empty list.
			if (s_Queries[i].length == 0) continue;

			// pre holds the statements listed before the fixup and post holds those listed after
			// it; an empty list such as {} makes its loop run zero times. For example, the
			// VERSION_30 step with postfixup14 has an empty pre list and a post list of eight
			// rows. Seven of those are inline DROP statements and one is the bare
			// ChangeHistoryCreateSql reference, so that step yields seven calls, all from the post
			// loop.
			String[][] pre = s_Queries[i][1], post = s_Queries[i][2];
			// A row is generated only if it has more than one element and a non-empty id. A bare
			// {id} row refers to a statement defined elsewhere, so it is skipped and not generated
			// again here. The length test comes first, so p[0] is only read on rows with at least
			// two elements. In VERSION_39 the four bare TsGlobalID rows are skipped and only
			// TsGlobalAddSite, with three elements, reaches generateStmtFile. The row is passed
			// whole, with the same target package and the same flag for every statement.
			for (String[] p : pre)
				if (p.length > 1 && p[0].length() > 0)
					generateStmtFile(p, "com.pelrara.sync.db.schema", true, error);
			// The same filter as the pre loop, run after it, so every post statement of a step is
			// generated after all of that step's pre statements. The VERSION901_7 post list, for
			// instance, holds one inline DELETE row and produces one call, while the VERSION9 post
			// list is empty and produces none.
			for (String[] p : post)
				if (p.length > 1 && p[0].length() > 0)
					generateStmtFile(p, "com.pelrara.sync.db.schema", true, error);
		}

		// If no call appended anything to the buffer, main prints nothing of its own. Otherwise
		// the collected text goes to standard error in a single println. main does not throw or
		// exit because of this text; it only prints it and then returns.
		if (error.length() > 0) System.err.println(error);
	}
}
