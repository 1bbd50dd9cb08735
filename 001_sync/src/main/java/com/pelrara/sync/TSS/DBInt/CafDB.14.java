package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteRecordMappingGudRecordIdIfFake;
import com.pelrara.sync.db.queries.GudSelectValuesForMoveUndo;
import com.pelrara.sync.db.queries.GudSelectValuesForReadOnlyChange;
import com.pelrara.sync.db.queries.SelectChangeData;
import com.pelrara.sync.db.queries.UpdateGudTimestamp;
import com.pelrara.sync.db.queries.UpdateRecordMappingFolderGudRec;
import com.pelrara.sync.db.queries.UpdateTimeSyncInDeviceSetZeroForNoDeleteMove;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CafDB extends CoreDB {

	/**
	 * One ContentManager is shared by all CafDB instances.
	 */
	private static final ContentManager m_CM = new ContentManager();

	protected final CAFSessionToken cafToken;

	private final Set<String> sessions = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> uncommittedSessions = Collections.synchronizedSet(new HashSet<String>());

	private final Set<String> getUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());
	private final Set<String> uncommittedGetUpdatesForcedOn1stRetr = Collections.synchronizedSet(new HashSet<String>());


	/**
	 * Moves the record from its source folder to the destination folder on the server.
	 *
	 * @param  actionMgr     Collects action errors; may be null.
	 *
	 * @param  sessionInfo   Contains device information, high level db connection management, and identifies the device at other layers in this protocol adaptor.
	 *
	 * @param  acctId        The TSS account ID.
	 *
	 * @param  info          The type of the record, used in the response list.
	 *
	 * @param  infoID        The typeID corresponding to info.
	 *
	 * @param  dstFolderLGUID   The LGUID of the destination folder on the server.
	 *
	 * @param  dstFolderDevRecordID The device record id of the destination folder.
	 *
	 * @param  recordID      The device record id of the record to be moved
	 *
	 * @param date              The server time at which the record is moved.
	 *
	 */
	@Override
	protected void moveRecordFolder2(ActionServerMgr actionMgr, SessionInfo sessionInfo, TSSAccountID acctId, String info, FieldID infoID, String dstFolderLGUID, DeviceRecordID dstFolderDevRecordID, DeviceRecordID recordID, TSSDate date) throws Exception {

		boolean markForDelete = false;

		final long accountId = acctId.getValue();

		final FieldID folderID = CoreDB.getFieldID("*");

		GudSelect.ResultRow r = null;
		try {
			// The query may return several rows; pick the one of the item type
			GudSelect.ResultRow[] rrs = GudSelectValuesForReadOnlyChange.getArray(accountId, sessionInfo.getDeviceID().getValue(), recordID.getValue());
			// Only the first row whose type field matches infoID is used; an empty array leaves r
			// null.
			for (GudSelect.ResultRow i: rrs) {
				if (i.tsTypeFieldId == infoID.getValue()) {
					r = i;
					break;
				}
			}
		} catch (final Exception ex) {
			if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6333, 0, "Error trying to find the device record for a folder move", ex);
			throw ex;
		}

		if (null == r) {
			// The undo lookup runs only for ActiveSync sessions; other protocols answer a missing
			// record directly.
			if (ActionConstants.SyncProtocol.ACTIVESYNC == sessionInfo.getProtocolType()) {
				// The device record ID was not found; this may be an undo of a previous move.  Take the GUD record ID
				// after the colon and look for its record with a NULL device record ID.
				try {
					String gudRecordID = recordID.getValue();
					// For example "12:345" yields GUD record ID 345.
					int indexColon = gudRecordID.indexOf(':');
					// Without a colon in the device record ID there is nothing to parse, and r
					// stays null. A non-numeric suffix makes Long.parseLong throw, which is
					// reported and rethrown below.
					if (-1 != indexColon) {
						gudRecordID = gudRecordID.substring(indexColon+1);
						long tsGudRecordId = Long.parseLong(gudRecordID);
						if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6357, 0, "Could not find " + recordID.getValue() + ", so looking for a NULL device record ID for GUD Record ID " + gudRecordID + " in case this is an undo of a previous move");
						GudSelect.ResultRow[] rrs = GudSelectValuesForMoveUndo.getArray(accountId, sessionInfo.getDeviceID().getValue(), tsGudRecordId);
						for (GudSelect.ResultRow i: rrs) {
							if (i.tsTypeFieldId == infoID.getValue()) {
								r = i;
								break;
							}
						}
					}
				} catch (final Exception ex) {
					if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6383, 0, "Error trying to find the NULL device record for a folder move", ex);
					throw ex;
				}

			}
		}

		final long _trashGudRecordId = getTrashFolderGudRecordId(acctId,sessionInfo);

		// Without an ActiveSync undo lookup, r stays null here when no row of the item type
		// matched, and the move is answered without touching the server.
		if (r == null || isLogicalDel(r.tsLogicalDel)) {	// Do not move a missing or deleted record.
			boolean isDestinationTrash = false;

			// A missing or deleted record moved to the trash is reported as a success, otherwise as an error.
			String rv = "E";
			// A trash GUD record ID of 0 means no trash folder is known, so no destination can
			// count as the trash.
			if (0L != _trashGudRecordId) {
				// Either the destination GUD record ID or the destination device record ID may name the trash.
				if (
					(((null != dstFolderLGUID) && !dstFolderLGUID.isEmpty() && dstFolderLGUID.equals(String.valueOf(_trashGudRecordId))))
					||
					(dstFolderDevRecordID.getValue().equals(String.valueOf(_trashGudRecordId)))
				) {
					rv = "";
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			}
			sessionInfo.addResponseListItem(recordID, info, "*", rv);
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6408, 0, recordID);
			return;
		}

		boolean isDestinationTrash = false;
		try {
			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6416, 0, "acctId="+acctId+", infoID="+infoID+", oldFolderRecID="+r.tsFolderGudRecordId+", dstFolderLGUID="+dstFolderLGUID+", dstFolderDevRecordID="+dstFolderDevRecordID);

			MappedURI uri = startSession(acctId, infoID, folderID, false, false, sessionInfo);

			// Set the client move action type and the source folder Lguid
			SyncObj syncObj = new SyncObj();
			// Action type 16 and the source folder together make the Content Manager treat this as
			// a client move rather than an edit.
			syncObj.setActionType((short) 16);
			syncObj.setInformationType(OreDB.fieldIdToScaType(infoID));
			syncObj.setSourceFolderLguid(r.tsFolderGudRecordId);
			syncObj.setLGUID(r.tsGudRecordId);

			// Find the destination folder Lguid, either given directly or mapped from the device record ID.
			GUDRecordID dstFolderLguid;

			final FieldID folderFieldID = OreDB.getFieldID("Folder");
			// A non-empty dstFolderLGUID wins over the device record ID and must parse as a long,
			// or Long.parseLong throws.
			if (null != dstFolderLGUID && !dstFolderLGUID.isEmpty()) {
				dstFolderLguid = new GUDRecordID(Long.parseLong(dstFolderLGUID));
			} else {
				dstFolderLguid = AdminDB.deviceRecordToGudMapping(acctId, sessionInfo.getDeviceID(), dstFolderDevRecordID, folderFieldID.getValue());
			}

			// An unmapped destination folder is answered with "E" without throwing, unlike
			// failures from the Content Manager, which use "F".
			if (dstFolderLguid == null) {
			    if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6441, 0, "Destination Folder (dstFolderLGUID=" + dstFolderLGUID + ", dstFolderDevRecordID=" + dstFolderDevRecordID + " and folderFieldID.getValue()=" + folderFieldID.getValue() + ") does not exist");
			    sessionInfo.addResponseListItem(recordID, info, "*", "E");
				return;
			}

			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6434, 0, "dstFolderLguid = " + dstFolderLguid);

			syncObj.setParentFolderLguid(dstFolderLguid.getValue());

			// This flag stays false until this point, so exceptions thrown earlier in the try
			// block are never counted as trash failures.
			isDestinationTrash = (0L != _trashGudRecordId) && (_trashGudRecordId == dstFolderLguid.getValue());

			if (dstFolderLguid.getValue() == r.tsFolderGudRecordId) {
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6455, 0, "Returning destination folder == Source folder: " + r.tsFolderGudRecordId);
				// Moving into the folder the record is already in skips the Content Manager call;
				// only the record mapping is pointed at the folder again and the move is answered
				// as a success.
				UpdateRecordMappingFolderGudRec.execute(r.tsFolderGudRecordId, acctId.getValue(), r.tsGudRecordId, sessionInfo.getDeviceID().getValue());
				sessionInfo.addResponseListItem(recordID, info, "*", "");
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
				return;
			}

			// See if the folder is being synced to the device (necessary only for SyncML devices)
			boolean bFolderIsSyncing = true;
			// For SyncML devices the folder counts as syncing only when its change data is 3. If
			// no row is found, it keeps the default of true.
			if (sessionInfo.getDeviceType().isSyncMLDevice()) {

                // Only the first row is read; no row leaves bFolderIsSyncing true.
                final SelectChangeData.ResultRow s = SelectChangeData.getOneRow(acctId.getValue(), dstFolderLguid.getValue(), sessionInfo.getDeviceID().getValue());
                if (s != null)
                    bFolderIsSyncing = (s.tsChangeData == 3);
			}

			/*
			* Call Content Manager
			*/
			IEnumObject ieObj = oneItemEnum(syncObj);
			IEnumObject res = m_CM.putUpdates(cafToken, uri, ieObj);

			// Get the result
			Iterator<?> i = new EnumIterator(res);
			// An empty result from the Content Manager is answered with "F" without an exception,
			// so actionMgr receives no error.
			if (!i.hasNext()) {
				sessionInfo.addResponseListItem(recordID, info, "*", "F");
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Failure");
				}
				return;
			}

			Status status = (Status)i.next();
			sessionInfo.addUserMessage(status.getUserMessage());

	        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6496, 0, "status to move: " + status);

			// Item not found is reported to the device as a successful move.
			if (status.getErrorCode() == 2) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6502, 0, "Client-move was unsuccesful with Item Not Found.  Returning this as a successful move.");

				// A status with error code 2 adds no response item here; control falls through to
				// the success response item after the try block, so the device sees a successful
				// move.
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			} else {
				if (!status.isOK()) {
					sessionInfo.addResponseListItem(recordID, info, "*", "F");
					if (isDestinationTrash) {
						Stats.inc("Mail.ToServer.Move.Trash.Failure");
					}
					return;
				}

				// Mark the record as outside the current TS_GUD_TIMESTAMP records
				if (status.getErrorCode() == 102) {
					// a conflict does not mark the record for delete; only a ForceDeleteStatus does
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				} else if((status instanceof ForceDeleteStatus)) {
					markForDelete = true;
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				} else if (!bFolderIsSyncing) {
					addOutOfDateGudRecordIDs(new GUDRecordID(r.tsGudRecordId));
				}

				// Apply any extra status returned with the move to the GUD records.
				if (status.getExtraStatus() != null)
					updateGudRecordFromExtraStatus(sessionInfo, status.getExtraStatus());

				// A missing last-modified time from the back end is stored as 0.
				long modTimeInBE = status.getLastModifiedTime() != null ? status.getLastModifiedTime().getTime() : 0l;
				int count = UpdateGudTimestamp.execute(date.getTime(), date.getTime(), modTimeInBE,
					0, r.tsHashcode, null, r.tsCache1, r.tsCache2, r.tsCache3, syncObj.getParentFolderLguid(),
					accountId, r.tsGudRecordId);
				// A count of 0 means no TS_GUD_TIMESTAMP row was updated. The move is then treated
				// as failed and the status error description is thrown.
				if (count == 0) 	{
					if (actionMgr != null) actionMgr.add(new ActionException(8, "Failed to update TS_GUD_TIMESTAMP"));
					if (isDestinationTrash) {
						Stats.inc("Mail.ToServer.Move.Trash.Failure");
					}

						throw new Exception(status.getErrorDesc());
				}
				// The device is up to date if it had synced the last change of the record in the GUD.
				boolean recordUpToDateInDevice = r.tsModTimeInGud <= r.mTimeSyncInDevice;
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6562, 0, "OldTimeSyncInDevice="+
					r.mTimeSyncInDevice + ",OldModTimeInGud=" + r.tsModTimeInGud + ",recordUpToDateInDevice="+recordUpToDateInDevice+", date = " + date.getTime() );
				// If the device was up to date, its sync time becomes the move date; otherwise the record stays out of date.
				updateMap(new GUDRecordID(r.tsGudRecordId), sessionInfo.getDeviceID(), recordID, (recordUpToDateInDevice ? date : new TSSDate()), new TSSAccountID(accountId), sessionInfo, (recordUpToDateInDevice ?0:1), infoID.getValue(), dstFolderLguid.getValue());

				updateMapsForMoveForOtherDevices(r.tsGudRecordId,r.tsFolderGudRecordId,r.tsModTimeInGud,sessionInfo,infoID,folderID,dstFolderLguid.getValue(),modTimeInBE);
				if (isDestinationTrash) {
					Stats.inc("Mail.ToServer.Move.Trash.Success");
				}
			}
		} catch (Exception ex) {
			if (actionMgr != null) actionMgr.add(new ActionException(8, recordID.getValue()));
			if (isDestinationTrash) {
				Stats.inc("Mail.ToServer.Move.Trash.Failure");
			}
						throw ex;
		}
		// The delete marking runs after the try block, so an exception thrown while marking is not
		// counted as a trash move failure.
		if (markForDelete) {
			if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "moveRecordFolder2", 6593, 0, "ForceDeleteStatus was returned so marking for delete");
			// Deletion uses TSSDATE0 and the current time rather than the move date.
			updateGudTimestampForDelete(new TSSAccountID(accountId), new GUDRecordID(r.tsGudRecordId), TSSDate.TSSDATE0, new TSSDate(), infoID, folderID, true, sessionInfo, false);

			// Remove the record mapping if the mapping is fake.
			DeleteRecordMappingGudRecordIdIfFake.execute(accountId, r.tsGudRecordId);
		}
		sessionInfo.addResponseListItem( recordID, info, "*", "");
	}

	/**
	 * This method updates other devices information for a move.
	 *
	 */

	private void updateMapsForMoveForOtherDevices(long gudRecord, long sourceFolderLguid, long tsModTimeInGud, SessionInfo sInfo, FieldID type, FieldID folder, long destinationFolderLguid, long modTimeInBE) throws PersistenceException {
			final DeviceID syncingDevice = sInfo.getDeviceID();
			final DeviceFilters df = sInfo.getDeviceFilterMap();
			Iterator<DeviceID> it = df.deviceIterator();
			// This cache array is shared across all devices in the loop, so values filled for one
			// device are seen by the next.
			long[] gudCaches = {0L, 0L, 0L};
			while (it.hasNext()) {
				boolean gudTimestampExists = false;
				DeviceID nextDevice = it.next();
				if (!nextDevice.equals(syncingDevice)) {
					if (df.isActiveSyncDevice(nextDevice)) {
						// gudTimestampExists is reset to false for each device before being passed
						// in.
						gudTimestampExists = createFakeDeleteIfNeeded(gudRecord, destinationFolderLguid, modTimeInBE, nextDevice, df.getDeviceNameFromDeviceID(nextDevice), sourceFolderLguid, gudCaches, type, folder, tsModTimeInGud, 0L, gudTimestampExists, sInfo);
					} else {
						UpdateTimeSyncInDeviceSetZeroForNoDeleteMove.execute(1, destinationFolderLguid, sInfo.getAccountIDLong(), gudRecord, nextDevice.getValue());
					}
				}
			}
	}


	// ----------------------------------------------------------------------
	// S E S S I O N  M A N A G E M E N T
	// ----------------------------------------------------------------------


	@Override
	protected void commit() {
		// Both pending sets are moved under one lock on uncommittedSessions, so the session sets
		// and the forced-retrieval sets are committed together. This only holds if writers to the
		// uncommitted sets take the same lock.
		synchronized (uncommittedSessions) {
			sessions.addAll(uncommittedSessions);
			uncommittedSessions.clear();
			getUpdatesForcedOn1stRetr.addAll(uncommittedGetUpdatesForcedOn1stRetr);
			uncommittedGetUpdatesForcedOn1stRetr.clear();
		}
	}

	/**
	 * GUD record IDs moved out of the current TS_GUD_TIMESTAMP view by a server move; filled by
	 * moveRecordFolder2 and queried or cleared per record.
	 */
	private final Set<GUDRecordID> outOfDateLGUIDs;

	protected void addOutOfDateGudRecordIDs(GUDRecordID gudRecordID) {
		outOfDateLGUIDs.add(gudRecordID);
	}

	@Override
	protected boolean isGudRecordIDOutOfDate(GUDRecordID gudRecordID) {
		return outOfDateLGUIDs.contains(gudRecordID);
	}

	@Override
	protected boolean removeGudRecordIDOutOfDate(GUDRecordID gudRecordID) {
		return outOfDateLGUIDs.remove(gudRecordID);
	}

}
