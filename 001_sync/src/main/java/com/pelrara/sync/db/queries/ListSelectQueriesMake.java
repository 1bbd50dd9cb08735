package com.pelrara.sync.db.queries;

import java.io.IOException;

/**
 * This class is used to make queries that reside in our database.
 */
public class ListSelectQueriesMake extends DeleteQueriesCallerMake
{
	
	// Some quick reminders:
	// @tab(xx) will substitute in the table name determined by the table name processor.
	
	protected static final String[][] s_query = 
	{
		{
			"SelectDeviceIdFromTsSyncTimestamp",	// the classname
						
			// doc title
			"Generates DEVICE ID given login name from TS_SYNC_TIMESTAMP in ESS DB Schema.", 
		
			// sql select string
			"select t.ts_device_id, t.ts_account_id " + 	
				"from @tab(ACCOUNT;a) @derbyindex(IDX_ACCOUNT_3), " +
				"@tab(TS_SYNC_TIMESTAMP;t) @derbyindex(IDX_TS_SYNC_TSTMP_3) " + 
				"where a.login_name_hash=? and a.login_name=? and a.account_id = t.ts_account_id " +
				"and t.ts_device_name=?",
			
			
			"hash loginName, String loginName, String deviceName",	// input arguments 			
			
			"long deviceid, long accountId" // this is the return value and it's type
		},
		
		{
			"SelectAllAccountIdsFromAccount",	// the classname
			
			// doc title
			"Generates USER IDs from ACCOUNT in ESS DB Schema.", 
		
			// sql select string
			"select account_id,login_name from @tab(ACCOUNT)", 
			
			"",		// no input arguments
			
			"long accountid, String loginName" // this is the return value and it's type
		},
		
		{		
		
			"SelectDelegationInfoForCNname",	// classname		
		
			// doc		
			"Generates list of delegate loginNames given a user's CNname",			
		
			// sql select string 
			//strategy : for searching all CN delegates
			//between '!!'
			
			"select login_name from @tab(ACCOUNT) "
			+ "where login_name like '%!!%' and login_name like ?",		
		
			"String CNname",			// input args
		
			"String loginName"   // output (return value)
		}
	};

	/**
	 * Builds only the select statement classes; unlike the delete list, no caller files are
	 * generated because these queries are invoked directly.
	 */
	public static void main (String []argv) throws IOException {
		
			
		// true tells the generator each entry carries a fifth element naming the returned columns
		// and their types, which become the ResultRow fields.
		buildFiles( s_query, 
					true,      
					"com.pelrara.sync.db.queries", false, true);
		
	}
}
