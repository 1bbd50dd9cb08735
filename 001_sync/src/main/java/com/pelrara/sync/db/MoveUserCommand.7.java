package com.pelrara.sync.db;
import com.pelrara.sync.admin.addin.MoveUser;
import com.pelrara.sync.db.queries.InsertGraduatedSyncMove;
import com.pelrara.sync.db.queries.InsertGudRecordExMove;
import com.pelrara.sync.db.queries.InsertGuidMappingInsertLongMove;
import com.pelrara.sync.db.queries.InsertInvMapMove;
import com.pelrara.sync.db.queries.InsertListenerMove;
import com.pelrara.sync.db.queries.InsertSecurityRecordMove;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolderMove;
import com.pelrara.sync.db.queries.MoveSelectAllInvMap;
import com.pelrara.sync.db.queries.MoveSelectGraduatedSync;
import com.pelrara.sync.db.queries.MoveSelectGudEx;
import com.pelrara.sync.db.queries.MoveSelectGuidMap;
import com.pelrara.sync.db.queries.MoveSelectPush;
import com.pelrara.sync.db.queries.MoveSelectSecRecords;
import com.pelrara.sync.db.queries.MoveSelectTSGlobal;
import com.pelrara.sync.db.queries.MoveSelectTSGlobalWithDominoName;
import com.pelrara.sync.db.queries.MoveSelectTsSyncFolder;
import com.pelrara.sync.db.queries.MoveSelectUserWithUserName;
import com.pelrara.sync.db.queries.NewUserAccountsMove;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.TDSUser;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies one user's rows from the old account to the new account, table by table. Each xxxMove
 * method returns false on an exception or a quit request, and records the number of rows inserted
 * in tableCountMap under the table name.
 */
public class MoveUserCommand extends MoveUser {

	/**
	 * Static, so setting it stops the row loops of every instance, together with
	 * Dispatch.isQuitRequested().
	 */
	public static boolean isQuitRequested = false; 
	public String user; 
	public TDSUser tdsUser = null;
	
	/** The GUD map */
	Map<Long, Long> gudMap = Collections
			.synchronizedMap(new HashMap<Long, Long>(300));
	/** The device map */
	final Map<Long, Long> devMap = Collections
			.synchronizedMap(new HashMap<Long, Long>(2));

	/** Table count map */
	final Map<String, Integer> tableCountMap = Collections
		.synchronizedMap(new HashMap<String, Integer>(10));
	
    long oldAccId;

    long newAcctId;

	/**
	 * Reinserts the given PUSH rows under newAcctId with the mapped device id. Rows whose device
	 * is not in devMap are skipped and counted as orphans. The stored count is rs.size() minus
	 * orphans; for example, 5 rows with 2 unmapped store 3.
	 */
	public boolean pushMove(boolean isBVT, List<MoveSelectPush.ResultRow> rs) {
		boolean isSuccess = true;
		int pushOrphanCount = 0;

		try {			
			// In BVT mode, existing PUSH data is deleted before inserting.
			if (isBVT) {
				pushDelete(false);
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2134, 0, "MoveUser: Push count: " + rs.size());
			for (MoveSelectPush.ResultRow rr : rs) {
				// Stopping here leaves any rows already inserted in place and returns false
				// without updating the count.
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}

				if (devMap.containsKey(rr.deviceId)) {
					// remove, not get, means only the first PUSH row per device is moved.
					long newdevid = devMap.remove(Long.valueOf(rr.deviceId)).longValue();
					MoveSelectTSGlobalWithDominoName.ResultRow globalRow = MoveSelectTSGlobalWithDominoName.getOneRowMoveManager(tdsUser.getMailServer());
					
					// If no global row matches the user's mail server, any TDS instance's LID is
					// used instead. The continue skips the FINER log below.
					if (null == globalRow) {
						// Insert listener record for any TDS instance.
						MoveSelectTSGlobal.ResultRow globalRowAny = MoveSelectTSGlobal.getOneRowMoveManager();
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2151, 0, "MoveUser: Inserting PUSH record with SERVER_ID " + globalRowAny.LID + " which may not be the primary LID. ");
						
						InsertListenerMove.executeMoveManager(globalRowAny.LID, newAcctId, newdevid, rr.smsAddress, (short)rr.notType,
								rr.changeFlags, rr.offlineTime, rr.last_optimal, rr.appsToSync,
								rr.manufacturerProviderId, rr.manufacturerAddress);
						continue;
					}
					
					InsertListenerMove.executeMoveManager(globalRow.LID, newAcctId, newdevid, rr.smsAddress, (short)rr.notType,
							rr.changeFlags, rr.offlineTime, rr.last_optimal, rr.appsToSync,
							rr.manufacturerProviderId, rr.manufacturerAddress);
					if (XLog.isLoggable(XLog.FINER))
						XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2162, 0, "MoveUser: PUSH: New AccountId: " + newAcctId + " DeviceId: "	+ newdevid);	
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2167, 0, "MoveUser: Duplicate or non-exsistence device: " + rr.deviceId);
					pushOrphanCount++;
				}
			}
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2171, 0, "MoveUser: Inserted " + (rs.size()-pushOrphanCount) + 
						" rows into the PUSH table, omitting "+pushOrphanCount+" orphaned records.");

			// Only reached when no exception occurred.
			tableCountMap.put("PUSH", rs.size()-pushOrphanCount);
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "pushMove", 2178, 0, "MoveUser: Exception during PUSH move.", e);
		}
		return isSuccess;
	}

	/**
	 * Moves at most one GRADUATED_SYNC row. A missing row still counts as success, and no table
	 * count is recorded.
	 */
	public boolean graduatedSyncMove(boolean isBVT) {
		boolean isSuccess = true;

		try {
			// The old row is read before the BVT delete runs.
			MoveSelectGraduatedSync.ResultRow rs = MoveSelectGraduatedSync.getOneRow(oldAccId);
			if (isBVT)
				graduatedSyncDelete(false);

			if (rs != null)
				InsertGraduatedSyncMove.executeMoveManager(newAcctId, rs.pimType, rs.gsState, rs.startTime);
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "graduatedSyncMove", 2207, 0, "MoveUser: Inserted GRADUATED_SYNC data.");

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "graduatedSyncMove", 2211, 0, "MoveUser: Exception during GRADUATED_SYNC move.", e);
			isSuccess = false;
		}
		return isSuccess;
	}

	/**
	 * Copies TS_GUD_RECORD_EX rows whose GUD id has a mapping in gudMap. Rows without a mapping
	 * are counted as orphans and are not inserted.
	 */
	public boolean tsGudRecordExMove(boolean isBVT) {
		boolean isSuccess = true;
		int tgreOrphanCount = 0;

		try {
			List<MoveSelectGudEx.ResultRow> rs = MoveSelectGudEx.getArrayList(oldAccId);
			if (isBVT)
				tsGudRecordExDelete(false);

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2237, 0, "MoveUser: TS_GUD_RECORD_EX Count: " + rs.size());
			for (MoveSelectGudEx.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested())
					return false;

				if (gudMap.containsKey(rr.gudrecordid)) {
					long newGud = gudMap.get(rr.gudrecordid).longValue();
					InsertGudRecordExMove.executeMoveManager(newAcctId, newGud, rr.seq, rr.blob);
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2251, 0, "MoveUser: TS_GUD_RECORD_EX not being inserted for " 
							    + rr.gudrecordid + ", possible orphaned record.");
					tgreOrphanCount++;
				}
			}
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2256, 0, "MoveUser: Inserted " + (rs.size()-tgreOrphanCount) +
						" rows into the TS_GUD_RECORD_EX table, omitting "+tgreOrphanCount+" orphaned records.");			

			tableCountMap.put("TS_GUD_RECORD_EX", rs.size()-tgreOrphanCount);
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsGudRecordExMove", 2263, 0, "MoveUser: Exception during TS_GUD_RECORD_EX move.", e);
		}
		return isSuccess;
	}

	/**
	 * Copies GUIDMAP rows whose GUD id has a mapping in gudMap, rewritten to the new GUD id and
	 * newAcctId.
	 */
	public boolean guidMapMove(boolean isBVT) {


		boolean isSuccess = true;
		int guidOrphanCount = 0;
		try {
			List<MoveSelectGuidMap.ResultRow> rs = MoveSelectGuidMap.getArrayList(oldAccId);

			if (isBVT)
				guidMapDelete(false);

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2289, 0, "MoveUser: GUIDMAP Count: " + rs.size());
			if ((rs.isEmpty()) && (XLog.isLoggable(XLog.INFO))) {
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2292, 0, "MoveUser: No GuidMap to transfer.");
			}

			for (MoveSelectGuidMap.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}

				if (gudMap.containsKey(rr.gudrecordid)) {
					long newgud = gudMap.get(rr.gudrecordid).longValue();
					// A PersistenceException on one row is logged and the loop carries on. That
					// row is still counted as inserted in the total.
					try {
						InsertGuidMappingInsertLongMove.executeMoveManager(newgud, rr.backendGUID, rr.type, newAcctId, rr.folder);
						if (XLog.isLoggable(XLog.FINER))
							XLog.zIMPLfiner("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2307, 0, "MoveUser: GUIDMAP: New AccountId: " + newAcctId
								    + " Old Gud: " + rr.gudrecordid + " New Gud: " + newgud + " Folder: " + rr.folder);
					} catch (PersistenceException pe) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2313, 0, "MoveUser: Unable to insert" + pe);
					}
				} else {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2318, 0, "MoveUser: Record with LGUID " + rr.gudrecordid 
							    + " is not in TS_GUD_TIMESTAMP. Skipping.");
					guidOrphanCount++;
				}
			}

			if (guidOrphanCount > 0 && XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2324, 0, "MoveUser: " + guidOrphanCount + " orphan records were not moved.");
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2326, 0, "MoveUser: Inserted " + (rs.size()-guidOrphanCount) + 
						" rows into the GUIDMAP table, omitting "+guidOrphanCount+" orphaned records.");

			// This count subtracts only orphans, not rows whose insert failed.
			tableCountMap.put("GUIDMAP", rs.size()-guidOrphanCount);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "guidMapMove", 2332, 0, "MoveUser: Exception during GUIDMAP move.", e);
			isSuccess = false;
		}

		return isSuccess;
	}

	
	/**
	 * SEC_RECORDS rows are selected and inserted by user name, not by account id, so no id mapping
	 * is applied.
	 */
	public boolean securityRecordMove(boolean isBVT) {
		boolean isSuccess = true;
		try {
			List<MoveSelectSecRecords.ResultRow> rs = MoveSelectSecRecords.getArrayList(user);

			if (isBVT)
				securityRecordDelete(false);
			
			// The count is recorded before any insert, so a later quit or exception still leaves
			// the full row count here.
			tableCountMap.put("SEC_RECORDS", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove",
						2358, 0, "MoveUser: SEC_RECORDS Count: " + rs.size());
			if (!rs.isEmpty()) {
				for (MoveSelectSecRecords.ResultRow rr : rs) {
					if (isQuitRequested || Dispatch.isQuitRequested()) {
						return false;
					}
				
					InsertSecurityRecordMove.executeMoveManager(user, rr.deviceId,
							rr.smsAddress, rr.nonce, rr.securityAppFlag,
							rr.creationTime, rr.requestTime, rr.executionTime,
							rr.securityAppFailed, rr.securityReason,
							rr.requester, rr.approvalFlag, rr.approver,
							rr.approvalTime);

					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.db", "MoveUserCommand",
								"securityRecordMove", 2371, 0, "MoveUser: SEC_RECORDS: User: "
								+ user + " DeviceId: " + rr.deviceId);
				}
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand",
							"securityRecordMove", 2373, 0,
							"Inserted " + rs.size() + " rows into the SEC_RECORDS table.");
			} else if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove", 2377, 0, "MoveUser: No Security Records to migrate for user " + user);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "securityRecordMove", 2382, 0, "MoveUser: Exception during SEC_RECORD move.", e);
			}
			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * Each row's type is looked up in gudMap to get the new folder id.
	 */
	public boolean tsSyncTimestampFolderMove(boolean isBVT) {

		boolean isSuccess = true;
		try {
			List<MoveSelectTsSyncFolder.ResultRow> rs = MoveSelectTsSyncFolder.getArrayList(oldAccId);

			if (isBVT)
				tsSyncTimestampFolderDelete(false);

			// Recorded before the inserts, like SEC_RECORDS.
			tableCountMap.put("TS_SYNC_TIMESTAMP_FOLDER", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2408, 0, "MoveUser: TS_SYNC_TIMESTAMP_FOLDER Count: " + rs.size());

			for (MoveSelectTsSyncFolder.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}
				// If rr.type has no gudMap entry, get returns null and unboxing it throws a
				// NullPointerException. That aborts the remaining rows and returns false.
				InsertSyncTimestampFolderMove.executeMoveManager(rr.lastSync, rr.lastSyncHR, newAcctId, gudMap.get(Long.valueOf(rr.type)).longValue());
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2418, 0, "MoveUser: Inserted " + rs.size() + " rows into the TS_SYNC_TIMESTAMP table.");
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "tsSyncTimestampFolderMove", 2422, 0, "MoveUser: Exception during TS_SYNC_TIMESTAMP_FOLDER Move.", e);

			isSuccess = false;
		}

		return isSuccess;
	}

	/**
	 * INV_MAP rows are copied as they are, with only the account id replaced by newAcctId.
	 */
	public boolean invMapMove(boolean isBVT) {
		boolean isSuccess = true;

		try {
			List<MoveSelectAllInvMap.ResultRow> rs = MoveSelectAllInvMap.getArrayList(oldAccId);

			if (isBVT)
				invMapDelete(false);

			tableCountMap.put("INV_MAP", rs.size());
			
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2447, 0, "MoveUser: INV_MAP Count: " + rs.size());

			for (MoveSelectAllInvMap.ResultRow rr : rs) {
				if (isQuitRequested || Dispatch.isQuitRequested()) {
					return false;
				}
				InsertInvMapMove.executeMoveManager(newAcctId, rr.devuid, rr.serveruid);
			}

			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2456, 0, "MoveUser: Inserted " + rs.size() + 
						" rows into the INV_MAP table.");
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "invMapMove", 2461, 0, "MoveUser: Exception during INV_MAP move.", e);
		}

		return isSuccess;
	}

	/**
	 * The user row is inserted only when getOneRowMoveManager finds none for this user, or in BVT
	 * mode. Otherwise nothing is done and the result is success.
	 */
	public boolean usersMove(boolean isBVT) {
		boolean isSuccess = true;
		try {
			MoveSelectUserWithUserName.ResultRow userRow = MoveSelectUserWithUserName.getOneRowMoveManager(user);

			if (userRow == null || isBVT) {

				// The source data comes from getOneRow, a separate lookup from the existence check
				// above.
				MoveSelectUserWithUserName.ResultRow userRowPush = MoveSelectUserWithUserName.getOneRow(user);

				if (isBVT)
					usersDelete(false);
				
				if (userRowPush != null) {

					NewUserAccountsMove.executeMoveManager(user,
							newAcctId, userRowPush.fmail_server,
							userRowPush.fmail_file, userRowPush.ustate,
							userRowPush.orgid);

					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.db", "MoveUserCommand",
								"usersMove", 2496, 0,
								"MoveUser: Inserted User data.");
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand",
								"usersMove", 2500, 0,
								"MoveUser: No user documents found to move for " +
								user + ".");
					// A missing source user is a failure even though no exception was thrown.
					isSuccess = false;
				}
			}
		} catch (Exception e) {
			isSuccess = false;
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.db", "MoveUserCommand", "usersMove",
						2508, 0, "MoveUser: Exception during User move.", e);
		}

		return isSuccess;
	}
}
