package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * This class contains the ListDeleteQueries used
 * during user or device deletion.
 */ 
public final class ListDeleteQueriesMake extends DeleteQueriesCallerMake
{
	
	
	/**
	 * Private constructor: the class is only a holder for the query table and its main entry
	 * point.
	 */
	private ListDeleteQueriesMake() {}
	
	// Each entry: class name, doc title, SQL string, arguments and an
	// optional condition guarding the statement.
	static String[][] s_query = 
	{
		{		
			"TsFiltersDeleteUserSql",	// the classname
			"Generates delete USER ID record from TS_FILTERS in ESS DBSchema.", // doc title
		
			"delete from @tab(TS_FILTERS) where ACCOUNT_ID = ?",  // sql string
			"long accountid" 	// args
		},
		{		
			
			"GuidmapDeleteUserSql",	// the classname
			"Generates delete USER ID record from GUIDMAP in ESS DBSchema.", // doc title
		
			"delete @top(5000) from @tab(guidmap) where TS_ACCOUNT_ID=? @limit(5000)",  // sql string
			"long accountid", 	// args
			"if (!preserveFolderIDs)"
		},
		{		
			
			"GuidmapKeepFoldersDeleteUserSql",	// the classname
			"Generates delete USER ID record from GUIDMAP excluding folder records.", // doc title
		
			// sql string; -27 is the folder record type
			"delete @top(5000) from @tab(guidmap) where TS_ACCOUNT_ID = ? and TYPE <> -27 @limit(5000)",  
			"long accountid", 	// args
			"if (preserveFolderIDs)"
		},
		{		
			
			"TsGudRecordExDeleteUserSql",	// the classname
			"Generates delete USER ID record from TS_GUD_RECORD_EX in ESS DBSchema.", // doc title
		
			"delete from @tab(TS_GUD_RECORD_EX) where ts_account_id = ?",  // sql string
			"long accountid" 	// args
		},
		{		
			
			"TsGudTimestampDeleteUserSql",	// the classname
			"Generates delete USER ID record from TS_GUD_TIMESTAMP in ESS DBSchema.", // doc title
		
			"delete @top(5000) from @tab(TS_GUD_TIMESTAMP) where ts_account_id=? @limit(5000)",  // sql string
			"long accountid" 	// args
		},
		{		
			
			"TsRecordMappingDeleteUserSql",	// the classname
			"Generates delete USER ID record from TS_RECORD_MAPPING in ESS DBSchema.", // doc title
			
			"delete @top(5000) from @tab(TS_RECORD_MAPPING) where ts_account_id=? @limit(5000)",  // sql string
			"long accountid" 	// args
		},
		{		
			
			"TsSyncTimestampDeleteUserSql",	// the classname
			"Generates delete USER ID record from TS_SYNC_TIMESTAMP in ESS DBSchema.", // doc title
		
			"delete from @tab(TS_SYNC_TIMESTAMP) where ts_account_id = ?",  // sql string
			"long accountid" 	// args
		},
		{
			"TsSyncTimestampFolderDeleteUserSql", 	// class name
			
			// title
			"Generates delete USER ID record from TS_SYNC_TIMESTAMP_FOLDER in ESS DBSchema.",
			
			// sql string
			"delete from @tab(TS_SYNC_TIMESTAMP_FOLDER) where ts_account_id = ?",
			"long accountid"		// arguments
		},
		{		
			
			"PushDeleteUserSql",	// the classname
			"Generates delete record from PUSH table.", // doc title
			"delete from @tab(PUSH) where ts_account_id = ?",  // sql string
			"long accountid" 	// args
		},
		{		
			
			"PushDeleteDeviceSql",	// the classname
			"Generates delete device record from PUSH table.", // doc title
			
			// sql string
			"delete from @tab(PUSH) where ts_account_id = ? and ts_device_id = ?",
			"long accountid, long deviceid" 	// args
		},
		{		
			
			"AccountKeepFoldersDeleteUserSql",	// the classname
			
			// doc title. Note: this is not really a delete.  But we have to use this naming
			"Not really a delete here, but have to use this naming.  Reset account fields.", 
		
			// sql string 
			"update @tab(ACCOUNT) set LAST_TIME_LOGIN=0, FAILED_LOGIN=0, REPLICA_ID='', " +
			"FLAGS=0 where account_id = ?",
			
			"long accountid",	// args
			"if (preserveFolderIDs)"
		},
		{		
			
			"InvMapDeleteUserSql",	// the classname
			"Generates delete USER ID record from INVMAP in ESS DBSchema.", // doc title
		
			"delete from @tab(INV_MAP) where ts_account_id = ?",  // sql string
			"long accountid" 	// args
		},
		
		{		
			"BindDeleteUserSql",	// the classname
			"Generates delete USER ID record from BIND in ESS DBSchema.", // doc title
		
			"delete from @tab(BIND) where account_id=?",  // sql string
			"long accountid",	// args
			"if (HADRUtil.isHADR())"
		},

		// *************************************************************************
		// Delete Device ID     ****************************************************
		// *************************************************************************

		{		
			"TsRecordMappingDeleteDeviceSql",	// the classname
			"Generates delete DEVICE ID record from TS_RECORD_MAPPING in ESS DBSchema.", // doc title
			"delete @top(5000) from @tab(TS_RECORD_MAPPING) where ts_account_id=? and ts_device_id=? @limit(5000)",  // sql string
			"long accountId, long deviceId" 	// args
		},
		{		
			"TsSyncTimestampDeleteDeviceSql",	// the classname
			"Generates delete DEVICE ID record from TS_SYNC_TIMESTAMP in ESS DBSchema.", // doc title
			"delete from @tab(TS_SYNC_TIMESTAMP) where ts_account_id=? and ts_device_id = ? ",  // sql string
			"long accountId, long deviceId" 	// args
		},
		
		// *************************************************************************
		// Delete Multiple     *******************************************************
		// *************************************************************************

	
		{		
			"ReplicaDeleteUserSql",	// the classname
			"Generates delete USER ID record from Replicas in ESS DBSchema.", // doc title
			"delete from @tab(replicas) where account_id=? ",  // sql string
			"long accountId" 	// args
		},
		{
			"CalInstanceMapDeleteDeviceSql",	// class name
			"Delete rows from CAL_INSTANCE_MAP for a given device",	// doc
			"delete from @tab(CAL_INSTANCE_MAP) where ts_account_id=? and ts_device_id=?",
			"long accountId, long ts_device_id"
		},
		{
			"CalInstanceMapDeleteUserSql",	// class name
			"Delete rows from CAL_INSTANCE_MAP for a given user",	// doc
			"delete from @tab(CAL_INSTANCE_MAP) where ts_account_id=?",
			"long accountId"
		},
		
		{
			"AISDeleteUserSql",	// class name
			"Delete rows from GRADUATED_SYNC for a given user",	// doc
			"delete from @tab(GRADUATED_SYNC) where ts_account_id=?",
			"long accountId"
		},
		
		{
			"AFSDeleteUserSql",
			"Deletes rows from ADAPTIVE_FILTER_SYNC for a given user",
			"delete from @tab(ADAPTIVE_FILTER_SYNC) where TS_ACCOUNT_ID = ?", 
			"long accountId"
		},
		
		{
			"AFSDeleteDeviceSql",
			"Deletes device specific rows from ADAPTIVE_FILTER_SYNC table for a given user.",
			"delete from @tab(ADAPTIVE_FILTER_SYNC) where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ?",
			"long accountId, long deviceId"
		},
		
		// *****************************************************************
		// Table: 			TRAVELERREPLICAS
		// Description: 	This table is used to store a user's replica
		//					ids.
		//
		// States Deleted:	
		//					1) All rows for an account id
		//					2) All rows in the table
		// *****************************************************************
		{	
			"TravelerReplicasDeleteAllSql", // class name
			"Delete all rows for all users from the TravelerReplicas table",    // doc
			"delete from @tab(TRAVELERREPLICAS) where 1 = 1",               		// SQL
			""								                                // arguments
		
		},
		
		{	
			"TravelerReplicasDeleteUserSql",				// class name
			"Delete all rows for a particular user from the TravelerReplicas table",    // doc
			"delete from @tab(TRAVELERREPLICAS) where ACCOUNT_ID = ?",                	// SQL
			"long accountId"								// args
		},
		
		////  *****************************************************************	
		
		{
			"SendMailDeleteUserSql",									// class name
			"Delete rows from the SendMail table",						// doc
			"delete from @tab(SENDMAIL) where TS_ACCOUNT_ID = ?",	// SQL
			"long accountId"										// args
		},
		
		{
			"SendMailDeleteDeviceSql",
			"Deletes device specific rows from SendMail table.",
			"delete from @tab(SENDMAIL) where TS_ACCOUNT_ID = ? and TS_DEVICE_ID = ?",
			"long accountId, long deviceId"
		},
		
		////  *****************************************************************
		
		{		
			"ChangeHistoryDeleteUserSql",	// the classname
			"Delete rows from the ChangeHistory table", // doc title
			"delete @top(5000) from @tab(CHANGE_HISTORY) where TS_ACCOUNT_ID=? @limit(5000)",  // sql string
			"long accountId" 	// args
		},
		
		{		
			"BannedDocDeleteUserSql",	// the classname
			"Delete rows from the BannedDoc table", // doc title
			"delete from @tab(BANNEDDOC) where TS_ACCOUNT_ID = ?",  // sql string
			"long accountId" 	// args
		},
		
		{		
			
			"AccountDeleteUserSql",	// the classname
			
			"Generates delete USER ID record from ACCOUNT in ESS DBSchema.", // doc title
			
			"delete from @tab(ACCOUNT) where account_id = ?",  // sql string
			
			"long accountid" ,	// args
			
			"if (!preserveFolderIDs)"
		},
	};
	
	
	/**
	 * Generates the statement classes from s_query and then the caller classes that run them.
	 * Table order decides the order of the generated calls, so entries holding an account id for
	 * other tables, like ACCOUNT, sit at the end after the dependent rows are gone.
	 */
	public static void main (String []argv) throws IOException {
		
			
		// The second argument is false here because these entries have no result-column field; the
		// select generator passes true.
		buildFiles( s_query, 
					false,      
					"com.pelrara.sync.db.queries", false, true);
		// Guards such as "if (preserveFolderIDs)" are emitted into the callers, so for each user
		// exactly one of the two GUIDMAP deletes runs, and the ACCOUNT row is either reset by the
		// update entry or deleted, never both.
		buildQueryCallerFiles(s_query, "com.pelrara.sync.db.queries");
		
		
	}
		

	
	
}
