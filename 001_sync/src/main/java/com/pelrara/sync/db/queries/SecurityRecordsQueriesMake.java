/*
 * Holds the specifications of the security-record queries as string tables and, when run, hands
 * them to the inherited buildFiles routine together with the package name of the query classes.
 * s_query holds the read queries and u_query holds the deletes, inserts and updates. main passes
 * the first table with true and the second with false as the second argument. All the SQL names
 * its table through the @tab(SEC_RECORDS) marker rather than a literal table name, the same marker
 * form the account and push query classes hand to SqlCalendarUtils.getTableNameFromSQL.
 */
package com.pelrara.sync.db.queries;

import java.io.IOException;

public class SecurityRecordsQueriesMake extends QueriesMake	
{
	/**
	 * Each row holds five strings: class name, constant name (the last row carries a sentence
	 * there instead), SQL text, parameter list and result list. The parameter list names one typed
	 * value per ? in order, and an empty string means the SQL has no placeholders. The result list
	 * names the selected columns in order, so SelectDuplicateSecurityRecords maps COUNT(*),
	 * USER_ID, DEVICE_ID to int dupeCount, String userId, String deviceId.
	 */
	protected static String[][] s_query = 
		{
		{"SelectCountSecurityRecordsAll",
			"SQL_QUERY_SELECT_SECURITY_RECORDS_ALL",
			"select COUNT(*) from @tab(SEC_RECORDS) where USER_ID=?",
			"String userId", "int count"}
		,
		{"SelectSecurityRecordsAll",
			"SQL_QUERY_SELECT_SECURITY_RECORDS_ALL",
			"select USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, EXECUTION_TIME, SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, APPROVER_ID, APPROVAL_TIME from @tab(SEC_RECORDS)",
			"", "String userId, String deviceId, String smsAddress, String nonce, short appFlags, long timeCreated, long timeRequested, long timeExecuted, short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag, String approverID, long approvalTime"}
		,
		{"SelectSecurityRecordsForUserDevice",
			"SQL_QUERY_SELECT_SECURITY_RECORDS_FOR_USER_DEVICE",
			"select USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, EXECUTION_TIME, SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, APPROVER_ID, APPROVAL_TIME from @tab(SEC_RECORDS) where USER_ID=? and DEVICE_ID=?",
			"String userId, String deviceId", "String userId, String deviceId, String smsAddress, String nonce, short appFlags, long timeCreated, long timeRequested, long timeExecuted, short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag, String approverID, long approvalTime"}
		,
		{"SelectDuplicateSecurityRecords",
			"SQL_QUERY_SELECT_DUPLICATE_SECURITY_RECORDS",
			"select COUNT(*), USER_ID, DEVICE_ID from @tab(SEC_RECORDS) GROUP BY USER_ID, DEVICE_ID HAVING COUNT(*)>1",
			"", "int dupeCount, String userId, String deviceId"}
		,
		{"SelectSecurityRecordsForUser",
			"SQL_QUERY_SELECT_SECURITY_RECORDS_FOR_USER",
			"select USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME, REQUEST_TIME, EXECUTION_TIME, SECURITY_APP_FLAG_FAILED, SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, APPROVER_ID, APPROVAL_TIME from @tab(SEC_RECORDS) where USER_ID=?",
				"String userId", "String userId, String deviceId, String smsAddress, String nonce, short appFlags, long timeCreated, long timeRequested, long timeExecuted, short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag, String approverID, long approvalTime"}
		,
		{"CountAllSecurityRecords",
			"Counts all of the records in the sec_records table",
			"select count(*) from @tab(SEC_RECORDS)",
			"", "int count"}
		};
	
	// Each entry: {class name, SQL constant name, SQL string, arguments}
	protected static String[][] u_query = {{"DeleteSecurityRecord",
			"SQL_DELETE_SECURITY_RECORD"
			,"DELETE FROM @tab(SEC_RECORDS) where USER_ID = ? and DEVICE_ID = ?"
			,"String userId, String deviceId"}
		,
		{"DeleteOldSecurityRecord",
			"SQL_DELETE_OLD_SECURITY_RECORD"
			,"DELETE FROM @tab(SEC_RECORDS) where CREATION_TIME = ? AND  USER_ID = ? and DEVICE_ID = ?",
			"long timeCreated,String userId, String deviceId"}
		,
		{"DeleteAllSecurityRecords",
			"SQL_DELETE_ALL_SECURITY_RECORDS"
			,"DELETE FROM @tab(SEC_RECORDS)"
			,""}
		,
		{"InsertSecurityRecord",
			"SQL_INSERT_SECURITY_RECORD"
			,"INSERT INTO @tab(SEC_RECORDS) (" +
			"USER_ID, DEVICE_ID, SMS_ADDRESS, NONCE, SECURITY_APP_FLAG, CREATION_TIME," +
			" REQUEST_TIME, EXECUTION_TIME, SECURITY_APP_FLAG_FAILED, " +
			"SECURITY_REASON_CODE, REQUESTER_ID, APPROVAL_FLAG, APPROVER_ID, APPROVAL_TIME) " +
			"VALUES(" +
			"?,?,?,?,?,?,?,?,?,?,?,?,?,?)"
			,"String userId, String deviceId, String smsAddress, String nonce, short appFlags, long timeCreated, long timeRequested, long timeExecuted, short appFlagsFailed, short reasonCode, String requesterId, short approvalFlag, String approverID, long approvalTime"}
		,
		{"UpdateSecurityRecord",
			"SQL_UPDATE_SECURITY_RECORD",
			"UPDATE @tab(SEC_RECORDS) SET SMS_ADDRESS=?, NONCE=?, SECURITY_APP_FLAG=?, CREATION_TIME=?, REQUEST_TIME=?, EXECUTION_TIME=?, SECURITY_APP_FLAG_FAILED=?, SECURITY_REASON_CODE=?, "
				+ "REQUESTER_ID=?, APPROVAL_FLAG=?, APPROVER_ID=?, APPROVAL_TIME=? where USER_ID = ? and DEVICE_ID = ?"
				,"String smsAddress, String nonce, short appFlags, long timeCreated, long timeRequested, long timeExecuted, short appFlagsFailed, short reasoncode, String requesterId, short approvalFlag, String approverID, long approvalTime, String userId, String deviceId"}
		};

	/**
	 * Processes the read table before the write table; both calls use the same package and pass
	 * false for the two trailing flags.
	 */
	public static void main(String[] argv) throws IOException
	{
		buildFiles(s_query, true, "com.pelrara.sync.db.queries",
				false, false );
		// Write rows have no result list, so they hold four strings. Their parameter order follows
		// the placeholders, not the column order: UpdateSecurityRecord lists the twelve SET values
		// first and userId, deviceId last to match its WHERE clause, while InsertSecurityRecord
		// lists fourteen values for its fourteen columns.
		buildFiles(u_query, false, "com.pelrara.sync.db.queries",
				false, false );
	}
}
