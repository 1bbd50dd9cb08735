/*
 * Defines the query table for the migration cleanup statements. When run as a program, it passes
 * the table to the inherited buildFiles together with this class's package name and three fixed
 * flags.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class MigrateUpdateMake extends QueriesMake {

	/**
	 * Each row holds a statement name, a description, the SQL text and a typed parameter list
	 * whose order matches the ? placeholders. The compress call fixes the schema to APP and binds
	 * only the table name.
	 */
	protected static final String s_query[][] =
	{

		{ "MigrateDeleteClientVersion", "", "delete from @tab(CLIENT_VERSIONS) where clientType=? and version=?", "int clientType, String version"},

		{ "MigrateDeleteAccount", "", "delete from @tab(account) where account_id =?", "long accountId"},

		{ "MigrateDeleteRecordMap", "", "delete from @tab(TS_RECORD_MAPPING) where ts_account_id =? and ts_gud_record_id=?", "long accountId, long gudRecordId"},

		{ "MigrateDeleteTSGudRecordEx", "", "delete from @tab(TS_GUD_RECORD_EX) where ts_account_id =? and ts_gud_record_id=?", "long accountId, long gudRecordId"},

		{ "MigrateDeleteTsSyncTs", "", "delete from @tab(TS_SYNC_TIMESTAMP) where ts_account_id =? and ts_device_id=?", "long accountId, long tsdeviceid"},

		{ "MigrateDeleteSecRecord", "", "delete from @tab(SEC_RECORDS) where USER_ID=? and DEVICE_ID=?", "String userId, String deviceId"},

		{ "MigratePurgeTable", "This class contains the DERBY command to compress a database table.",
         		"CALL SYSCS_UTIL.SYSCS_INPLACE_COMPRESS_TABLE ('APP', ?, 1, 0, 1)", "String tableName"},
	};

	public static void main(String[] argv) throws IOException {
		buildFiles(s_query, false, "com.pelrara.sync.db.queries", true, false);
	}
}
