package com.pelrara.sync.db;

import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.MoveSelectAccountsInMoveState;
import com.pelrara.sync.db.queries.MoveSelectAllDevice;
import com.pelrara.sync.db.queries.MoveSelectAllInvMap;
import com.pelrara.sync.db.queries.MoveSelectCalInstanceMap;
import com.pelrara.sync.db.queries.MoveSelectCountAccountNotMoved;
import com.pelrara.sync.db.queries.MoveSelectCountAccountsInMoveStateAlg;
import com.pelrara.sync.db.queries.MoveSelectDupGuidMap;
import com.pelrara.sync.db.queries.MoveSelectGuidMap;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectSecRecords;
import com.pelrara.sync.db.queries.MoveSelectTSGudTS;
import com.pelrara.sync.db.queries.MoveSelectTSRecordMap;
import com.pelrara.sync.db.queries.MoveSelectTSSyncTS;
import com.pelrara.sync.db.queries.MoveSelectTsSyncFolder;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.AbstractMonitorRunnable;
import com.pelrara.sync.util.Stats;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//<editor-fold defaultstate="collapsed" desc="com.pelrara.sync.db.MoveUserCommand ">
public class MoveUserCommand extends MoveUser {

	//
	// Fields
	//
	public String user;
	
    /**
     * Source row counts keyed by table name, filled by validateMove(true) and read back by later
     * calls. Synchronized because the same instance may be validated from more than one thread.
     */
    final Map<String, Integer> tableCountMap = Collections.synchronizedMap(new HashMap<String,Integer>(10));
	/**
	 * Account id on the source side; all source counts except SEC_RECORDS are read by it.
	 */
	long oldAccId;
	/**
	 * Account id on the target side; all target counts except SEC_RECORDS are read by it.
	 */
	long newAcctId;
	public UserCacheManager.AccountIdCached accountId;
	
	/**
	 * Marks a user's move as succeeded. Flags are changed, sync re-allowed and a reset message
	 * sent only when the cached flags are not -1; the success counter is incremented either way.
	 * Returns false only if an exception is thrown, in which case the counter may not have been
	 * incremented.
	 */
	public static boolean successFlag(String user) {
		try {
			UserCacheManager.AccountIdCached accId = UserCacheManager.getInstance().getAccountIdCached(user);
			if (accId.flags != -1L) {
				// Flags are set before sync is re-allowed, so the user does not sync while still
				// marked as moving.
				accId.setAllMoveFlags(false, false, true, false);
				//
				// Reauthorize the successfully moved user.
				//
				allowSync(user);
				// Tells the user's devices to reset so they pick up the moved data.
				AbstractMonitorRunnable.sendResetMessageToUser(user, false, true);
			}
			Stats.inc("Move.Count.Succeeded");
			return true;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "successFlag", 3231, 0, e);
			}
			return false;
		}
	}	

	/**
	 * Builds a summary of move-state counts for display. The state values match the list methods
	 * below: 8 in progress, 16 failed, 256 succeeded pending, 32 succeeded. On any exception the
	 * text built so far is kept and a failure line is appended.
	 */
	public static String showMove() {
		StringBuilder retVal = new StringBuilder(360);
		try {
			// Each state value is passed twice, once per pair of query parameters, so four states
			// give eight arguments.
			MoveSelectCountAccountNotMoved.ResultRow rr = MoveSelectCountAccountNotMoved.getOneRow(8L, 8L, 
					16L, 16L, 
			        256L, 256L, 
			        32L, 32L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inProgressRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(8L,
					 8L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inFailedRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(16L,
					 16L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inSuccessPending = MoveSelectCountAccountsInMoveStateAlg.getOneRow(256L,
					 256L);
			MoveSelectCountAccountsInMoveStateAlg.ResultRow inSuccessRow = MoveSelectCountAccountsInMoveStateAlg.getOneRow(32L,
					 32L);
			retVal.append("MoveUser: ").append(rr.count).append(" users have not moved.\n").append("MoveUser: ").append(inProgressRow.count)
				.append(" users are in \"Traveler Move in Progress\".\n").append("MoveUser: ").append(inFailedRow.count)
				.append(" users are in \"Traveler Move Failed\".\n").append("MoveUser: ").append(inSuccessPending.count)
				.append(" users are in \"Traveler Move Succeeded Pending\".\n").append("MoveUser: ").append(inSuccessRow.count)
				.append(" users are in \"Traveler Move Succeeded\".\n");

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showMove", 3269, 0, e);
			}
			retVal.append("Move User show failed.\n");
		}
		return retVal.toString();
	} 
	
	/**
	 * Lists the account ids in the in-progress state (8). On an exception only a failure line is
	 * returned, after any text already appended.
	 */
	public static String showProgress() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(8L, 
					 8L);
			// An empty result still returns a line, so callers always get some text.
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No Accounts in \"TRAVELER_MOVE_IN_PROGRESS\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_IN_PROGRESS\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showProgress", 3303, 0, e);
			}
			retVal.append("Move User showProgress failed.\n");
		} 
		return retVal.toString();
	} 
	
	/**
	 * Lists the account ids in the failed state (16), following the same pattern as showProgress.
	 */
	public static String showFailed() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(16L, 
					 16L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No Accounts in \"TRAVELER_MOVE_FAILED\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_FAILED\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showFailed", 3337, 0, e);
			}
			// Unlike the other show methods, this failure text has no trailing newline.
			retVal.append("Move User showFailed failed.");
		} 
		return retVal.toString();
	}
	
	/**
	 * Lists the account ids in the succeeded-pending state (256).
	 */
	public static String showSucceededPending() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(256L, 
					 256L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No users in \"TRAVELER_MOVE_SUCCEEDED_PENDING\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_SUCCEEDED_PENDING\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showSucceededPending", 3371, 0, e);
			}
			retVal.append("Move User showSucceededPending failed.\n");
		}
		return retVal.toString();
	}
	
	/**
	 * Lists the account ids in the succeeded state (32).
	 */
	public static String showSucceeded() {
		StringBuilder retVal = new StringBuilder(125);
		try {
			List<MoveSelectAccountsInMoveState.ResultRow> rs = MoveSelectAccountsInMoveState.getArrayList(32L, 
					 32L);
			if (rs.isEmpty()) {
				retVal.append("MoveUser: No users in \"TRAVELER_MOVE_SUCCEEDED\" state.\n");

			} else {
				retVal.append("MoveUser: " + rs.size() + " Accounts in \"TRAVELER_MOVE_SUCCEEDED\" state:\n");
				for (MoveSelectAccountsInMoveState.ResultRow rr : rs) {
					retVal.append("MoveUser: Account: " + rr.retAccountId + "\n");
				}				
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "showSucceeded", 3405, 0, e);
			}
			retVal.append("Move User showSucceeded failed.\n");
		}
		return retVal.toString();
	}
	
	/**
	 * Compares record counts of the source account with the target account.
	 * When isFlag is set, the source counts are read first and stored in tableCountMap.
	 */
	public boolean validateMove(boolean isFlag) {
		if (XLog.isLoggable(XLog.INFO)) {
			XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3421, 0,
					"MoveUser: Validating the moved data..");
		}
		
		MoveSelectAllDevice.ResultRow[] rsDevice;
		// Without a connection no source counts can be read, so the method gives up before
		// touching tableCountMap.
		if (isFlag) {
			if (!createConnection()) {
				return false;
			}
		}
		try {

			if (isFlag) {
				List<MoveSelectAllDevice.ResultRow> rsDeviceSource = MoveSelectAllDevice.getArrayList(oldAccId);
				tableCountMap.put("DEVICE", rsDeviceSource.size());
			}
			rsDevice = MoveSelectAllDevice.getArrayMoveManager(newAcctId);
			// A mismatch in DEVICE counts is only logged and does not fail validation. The Integer
			// from the map is unboxed for this comparison, so if the key was never stored (isFlag
			// false on a fresh instance), a NullPointerException is thrown and caught below, and
			// the method returns false.
			if (tableCountMap.get("DEVICE") != rsDevice.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3439, 0,
							"MoveUser: Number of Device records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("DEVICE") 
							+ " records, and target had " + rsDevice.length + " records.");
				}
			}

			MoveSelectTSGudTS.ResultRow[] rsTsGudTimestamp;
			if (isFlag) {
				List<MoveSelectTSGudTS.ResultRow> rsTsGudTimestampSource = MoveSelectTSGudTS.getArrayList(oldAccId);
				tableCountMap.put("TS_GUD_TIMESTAMP", rsTsGudTimestampSource.size());
			}					
			rsTsGudTimestamp = MoveSelectTSGudTS.getArrayMoveManager(newAcctId);
			// From here on, any count mismatch makes the move invalid and returns at once, so
			// later tables are not read or stored in tableCountMap on this call.
			if (tableCountMap.get("TS_GUD_TIMESTAMP") != rsTsGudTimestamp.length) {


				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3454, 0,
							"MoveUser: Number of TS_GUD_TIMESTAMP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_GUD_TIMESTAMP") 
							+ " records, and target had " + rsTsGudTimestamp.length + " records. Move is invalid.");
				}					
				return false;
			} 

			MoveSelectTSSyncTS.ResultRow[] rsTsSyncTimestamp;
			if (isFlag) {
				List<MoveSelectTSSyncTS.ResultRow> rsTsSyncTimestampSource = MoveSelectTSSyncTS.getArrayList(oldAccId);
				tableCountMap.put("TS_SYNC_TIMESTAMP", rsTsSyncTimestampSource.size());
			}					
			rsTsSyncTimestamp = MoveSelectTSSyncTS.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_SYNC_TIMESTAMP") != rsTsSyncTimestamp.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3470, 0,
							"MoveUser: Number of TS_SYNC_TIMESTAMP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_SYNC_TIMESTAMP") 
							+ " records, and target had " + rsTsSyncTimestamp.length + " records. Move is invalid.");
				}				
				return false;
			} 

			MoveSelectTSRecordMap.ResultRow[] rsTsRecordMapping;
			if (isFlag) {
				List<MoveSelectTSRecordMap.ResultRow> rsTsRecordMappingSource = MoveSelectTSRecordMap.getArrayList(oldAccId);
				tableCountMap.put("TS_RECORD_MAPPING", rsTsRecordMappingSource.size());
			}										
			rsTsRecordMapping = MoveSelectTSRecordMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_RECORD_MAPPING") != rsTsRecordMapping.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3487, 0,
							"MoveUser: Number of TS_RECORD_MAPPING records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_RECORD_MAPPING") 
							+ " records, and target had " + rsTsRecordMapping.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectPush.ResultRow[] rsPush;
			if (isFlag) {
				List<MoveSelectPush.ResultRow> rsPushSource = MoveSelectPush.getArrayList(oldAccId);
				tableCountMap.put("PUSH", rsPushSource.size());
			}														
			rsPush = MoveSelectPush.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("PUSH") != rsPush.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3502, 0,
							"MoveUser: Number of PUSH records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("PUSH") 
							+ " records, and target had " + rsPush.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectGuidMap.ResultRow[] rsGuidMap;
			if (isFlag) {
				List<MoveSelectGuidMap.ResultRow> rsGuidMapSource = MoveSelectGuidMap.getArrayList(oldAccId);
				tableCountMap.put("GUIDMAP", rsGuidMapSource.size());
			}																		
			rsGuidMap = MoveSelectGuidMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("GUIDMAP") != rsGuidMap.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3517, 0,
							"MoveUser: Number of GUIDMAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("GUIDMAP") 
							+ " records, and target had " + rsGuidMap.length + " records. Move is invalid.");
				}				
				return false;
			}

			MoveSelectDupGuidMap.ResultRow rsDupGuidMap;
			// Any row returned here means the target already holds duplicate CAF_GUID entries,
			// which fails the move regardless of the counts.
			rsDupGuidMap = MoveSelectDupGuidMap.getOneRowMoveManager(newAcctId);
			if (null != rsDupGuidMap) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3525, 0,
							"MoveUser: Multiple rows with the same CAF_GUID detected for user "
								+ user + " on target server. Move is invalid.");
				}				
				return false;
			}

			MoveSelectSecRecords.ResultRow[] rsSecRecords;
			if (isFlag) {
				List<MoveSelectSecRecords.ResultRow> rsSecRecordsSource = MoveSelectSecRecords.getArrayList(user);
				tableCountMap.put("SEC_RECORDS", rsSecRecordsSource.size());
			}																		
			rsSecRecords = MoveSelectSecRecords.getArrayMoveManager(user);
			// Like DEVICE, a SEC_RECORDS mismatch is only logged and does not fail validation.
			// These counts are read by user name, not by account id.
			if (tableCountMap.get("SEC_RECORDS") != rsSecRecords.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3539, 0,
							"MoveUser: Number of SEC_RECORDS records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("SEC_RECORDS") 
							+ " records, and target had " + rsSecRecords.length + " records.");
				}				
			}
			
			MoveSelectTsSyncFolder.ResultRow[] rsTsSyncFolder;
			if (isFlag) {
				List<MoveSelectTsSyncFolder.ResultRow> rsTsSyncFolderSource = MoveSelectTsSyncFolder.getArrayList(oldAccId);
				tableCountMap.put("TS_SYNC_TIMESTAMP_FOLDER", rsTsSyncFolderSource.size());
			}																					
			rsTsSyncFolder = MoveSelectTsSyncFolder.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("TS_SYNC_TIMESTAMP_FOLDER") != rsTsSyncFolder.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3556, 0,
							"MoveUser: Number of TS_SYNC_FOLDER records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("TS_SYNC_TIMESTAMP_FOLDER") 
							+ " records, and target had " + rsTsSyncFolder.length + " records. Move is invalid.");
				}				
				return false;
			}
			
			MoveSelectAllInvMap.ResultRow[] rsInvMap;
			if (isFlag) {
				List<MoveSelectAllInvMap.ResultRow> rsInvMapSource = MoveSelectAllInvMap.getArrayList(oldAccId);
				tableCountMap.put("INV_MAP", rsInvMapSource.size());
			}																					
			rsInvMap = MoveSelectAllInvMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("INV_MAP") != rsInvMap.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3571, 0,
							"MoveUser: Number of INV_MAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("INV_MAP") 
							+ " records, and target had " + rsInvMap.length + " records. Move is invalid.");
				}
				return false;
			}
			
			MoveSelectCalInstanceMap.ResultRow[] rsCalInstance;
			if (isFlag) {
				List<MoveSelectCalInstanceMap.ResultRow> rsCalInstanceSource = MoveSelectCalInstanceMap.getArrayList(oldAccId);
				tableCountMap.put("CAL_INSTANCE_MAP", rsCalInstanceSource.size());
			}																							
			rsCalInstance = MoveSelectCalInstanceMap.getArrayMoveManager(newAcctId);
			if (tableCountMap.get("CAL_INSTANCE_MAP") != rsCalInstance.length) {

				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3588, 0,
							"MoveUser: Number of CAL_INSTANCE_MAP records for " + user 
							+ " on target is not equal to source. Source had " + tableCountMap.get("CAL_INSTANCE_MAP") 
							+ " records, and target had " + rsCalInstance.length + " records. Move is invalid.");
				}				
				return false;
			}

			// Reached only when every failing check passed; DEVICE and SEC_RECORDS mismatches may
			// still have been logged.
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3594, 0,
						"MoveUser: Data successfully validated.");
			}

			return true;
		}
		catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "validateMove", 3600, 0, e);
			}

			return false;
		}
	} // end validateMove
}
//</editor-fold>
