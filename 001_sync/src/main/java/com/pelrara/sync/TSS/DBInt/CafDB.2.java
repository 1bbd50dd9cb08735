package com.pelrara.sync.TSS.DBInt;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.ForceDeleteStatus;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.EnumOnEnumerator;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeleteRecordMappingGudRecordIdIfFake;
import com.pelrara.sync.db.queries.UpdateGudRecordBackendTimestamp;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CafDB extends CoreDB {
	private static final ContentManager m_CM = new ContentManager();
	protected final CAFSessionToken cafToken;
	private final Set<Long> mappedLGUIDS = Collections.synchronizedSet(new HashSet<Long>());
	private final Set<String> ackedDeviceRecordIDs = Collections.synchronizedSet(new HashSet<String>());
	private boolean hadUpdateOnOutbox = false;

	private void updateGudRecordFromExtraStatus(final SessionInfo sessionInfo, List<Status> extraStatusList)
			throws PersistenceException {
		for (Status so : extraStatusList) {
			UpdateGudRecordBackendTimestamp.execute(so.getLastModifiedTime().getTime(),
					sessionInfo.getAccountIDLong(), so.getLGUID());
			if (so.getExtraStatusSyncsToOtherDevices() && sessionInfo.getDeviceFilterMap().getNumberOfDevices() > 1) {
				final DeviceID thisDevice = sessionInfo.getDeviceID();
				GudSelect gs = new GudSelect();
				gs.select(491544L);
				gs.whereAccountId(sessionInfo.getAccountIDLong());
				gs.whereGudRecordId(so.getLGUID());
				gs.useIndexForTable(0, "@derbyconstraintgs(PK_TS_GUD_TSTAMP)");
				gs.execute();
				GudSelect.ResultRow r = gs.nextRow();
				if (r != null) {
					final long[] gudCaches = new long[3];
					gudCaches[0] = r.tsCache1;
					gudCaches[1] = r.tsCache2;
					gudCaches[2] = r.tsCache3;
					// Re-evaluate the item for the other devices' filters in write mode.
					evaluateItemForEachFilterExcept(new FieldID(r.tsTypeFieldId),
							OreDB.fieldIDToFieldName(new FieldID(r.tsTypeFieldId)), new FieldID(r.tsFolderFieldId),
							new GUDRecordID(so.getLGUID()), sessionInfo, gudCaches, so.getLastModifiedTime().getTime(),
							(short) 2, (short) 2, thisDevice,
							r.tsFolderGudRecordId, r.tsGudRecordId, null, true, false, null);
				}
			}
		}
	}

	@Override
	protected final long insertGudTimestamp(TSSAccountID accountID, long seq, FieldID typeFieldID,
			FieldID folderFieldID, TSSDate modTimeInGud, TSSDate modTimeInDevice, long modTimeInBE, boolean short_value,
			byte[] buf, int hashcode, SessionInfo sessionInfo, List<ValuePair> values, List<String[]> optionValues,
			long[] gudCaches, long folderGudRecID, boolean[] forceDelete) throws PersistenceException {
		boolean skipGudInsert = false;
		// Types with no SCA mapping are never sent or stored, and 0 is returned in place of a GUD
		// record id.
		if (ValuePair.gudFieldIDToSCAIDforType(typeFieldID) == -1) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 908, 0,
						"typeFieldID=" + OreDB.fieldIDToFieldName(typeFieldID));
			return 0;
		}
		final String folder = OreDB.fieldIDToFieldName(folderFieldID);
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 913, 0,
					"typeFieldID=" + OreDB.fieldIDToFieldName(typeFieldID) + ", folder=" + folder);
		// The folder name is compared ignoring case. An Outbox write always sets
		// hadUpdateOnOutbox, and the session decides whether the local GUD insert is skipped.
		if ("Outbox".equalsIgnoreCase(folder)) {
			hadUpdateOnOutbox = true;
			skipGudInsert = sessionInfo.shouldGudInsertBeSkipped(ValuePair.gudFieldIDToSCAIDforType(typeFieldID),
					folder);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 921, 0,
						"hadUpdateOnOutbox=" + hadUpdateOnOutbox + ", skipGudInsert=" + skipGudInsert);
		}
		boolean markForDelete = false;
		boolean forceDeleteCreateStatus = false;
		final MappedURI uri = startSession(accountID, typeFieldID, folderFieldID,
				!sessionInfo.isSyncFromDeviceToServer() && getDoGetUpdates(sessionInfo), false, sessionInfo);
		// No CAF session for this type and folder: only the local GUD row is written, with a
		// backend time of 0, and no update goes to the content manager.
		if (uri == null) {
			return super.insertGudTimestamp(accountID, seq, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice,
					0, short_value, buf, hashcode, sessionInfo, values, optionValues, gudCaches, folderGudRecID,
					forceDelete);
		}
		try {
			IEnumObject src = generateInsertSyncObject(values, optionValues, typeFieldID, folderFieldID,
					modTimeInDevice);
			IEnumObject eo = null;
			try {
				// Commit any open transaction before calling the content manager.
				if (TransactionManager.isTransactionStarted())
					TransactionManager.commitTransaction();
				// Commits before the content-manager call, so the backend never runs while a
				// database transaction from this thread is still open.
				eo = m_CM.putUpdates(cafToken, uri, src);
			} catch (CanceledSyncException canceledSyncEx) {
				throw canceledSyncEx;
			} catch (CAFException e) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 960, 0,
							"Fail to putUpdates on Caf");
				throw new UpdateException("Fail to putUpdates on Caf", e);
			}
			Iterator<?> i = new EnumIterator(eo);
			while (i.hasNext()) {
				Status s = (Status) i.next();
				// Code 102 queues the record as out of date. It is checked before isOK, so it is
				// queued whether or not the status also counts as a failure.
				if (s.getErrorCode() == 102)
					addOutOfDateGudRecordIDs(new GUDRecordID(s.getLGUID()));
				sessionInfo.addUserMessage(s.getUserMessage());
				if (!s.isOK()) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 976, 0,
								"Insert failed  - status " + s);
					// Error code 2 does not abort the insert. The item is still recorded locally
					// and is then marked for delete further down.
					if (2 != s.getErrorCode()) {
						throw new SendActionExceptionException(s.getErrorCodeAsText(), s.isAlreadyLogged());
					} else {
						markForDelete = true;
					}
				}
				// Each returned status replaces seq and modTimeInBE, so with several statuses the
				// last one decides the id and time that get stored.
				seq = s.getLGUID();
				// A status with no last-modified time stores 0 as the backend time.
				modTimeInBE = s.getLastModifiedTime() != null ? s.getLastModifiedTime().getTime() : 0L;
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 988, 0,
							"gud id 1=" + seq + ".  Insert STATUS : " + s + ", skipGudInsert=" + skipGudInsert);
				// A force-delete on a create (action type 1) goes through the base class delete
				// path below. Any other force-delete goes through this class's delete path, which
				// also talks to CAF.
				if (s instanceof ForceDeleteStatus) {
					// The backend asked for the item to be deleted.
					if (s.getActionType() == 1)
						forceDeleteCreateStatus = true;
					markForDelete = true;
					if (!skipGudInsert)
						addOutOfDateGudRecordIDs(new GUDRecordID(s.getLGUID()));
					// forceDelete is an out-parameter with a single slot. A null array means the
					// caller does not want the flag.
					if (forceDelete != null)
						forceDelete[0] = true;
				}
				if (s.getExtraStatus() != null)
					updateGudRecordFromExtraStatus(sessionInfo, s.getExtraStatus());
			}
		} catch (CanceledSyncException canceledSyncException) {
			throw canceledSyncException;
		} catch (SendActionExceptionException e) {
			throw e;
		} catch (UpdateException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1025, 0,
						"UpdateException will be rethrown.", e);
			throw e;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1030, 0, e);
		}
		if (!skipGudInsert) {
			super.insertGudTimestamp(accountID, seq, typeFieldID, folderFieldID, modTimeInGud, modTimeInDevice,
					modTimeInBE, false, null, hashcode, sessionInfo, values, optionValues, gudCaches, folderGudRecID,
					forceDelete);
			// Create-time force-delete takes priority over markForDelete. It calls super so that
			// no CAF delete request is sent for it.
			if (forceDeleteCreateStatus) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1042, 0,
							"ForceDeleteStatus was returned on create, so marking for delete");
				super.updateGudTimestampForDelete(accountID, new GUDRecordID(seq), TSSDate.TSSDATE0, modTimeInGud,
						typeFieldID, folderFieldID, true, sessionInfo, false);
			} else if (markForDelete) {
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1048, 0,
							"Marking for delete");
				// Goes through the overriding updateGudTimestampForDelete with doPutUpdates false,
				// so CAF gets a hard delete and not a put-updates call.
				updateGudTimestampForDelete(accountID, new GUDRecordID(seq), TSSDate.TSSDATE0, modTimeInGud, typeFieldID,
						folderFieldID, true, sessionInfo, false);
				try {
					// Only a DBConnectionsAllUsedException is logged here before it is rethrown.
					// Other failures propagate unlogged.
					DeleteRecordMappingGudRecordIdIfFake.execute(accountID.getValue(), seq);
				} catch (DBConnectionsAllUsedException e) {
					if (XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "insertGudTimestamp", 1057, 0, e);
					throw e;
				}
			}
		}
		return seq;
	}

	/**
	 * Sends a delete for the given ids to CAF, either as a hard delete or as put-updates. Returns
	 * true when any status has code 102, which means a resync is needed. Code 2 is tolerated, and
	 * any other non-OK status aborts.
	 */
	protected boolean doDelete(Object[][] ids, URI uri, boolean CafDelete, SessionInfo sessionInfo) {
		boolean resyncNeeded = false;
		try {
			IEnumObject src = generateDeleteSyncObject(ids);
			try {
				Iterator<?> i;
				if (CafDelete) {
					IEnumObject eo = m_CM.hardDelete(cafToken, uri, src);
					i = new EnumIterator(eo);
				} else {
					IEnumObject eo = m_CM.putUpdates(cafToken, uri, src);
					i = new EnumIterator(eo);
				}
				while (i.hasNext()) {
					Status s = (Status) i.next();
					sessionInfo.addUserMessage(s.getUserMessage());
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1099, 0,
								"Error code sent down " + s.getErrorCode());
					if (s.getErrorCode() == 102)
						resyncNeeded = true;
					else if (!s.isOK() && s.getErrorCode() != 2)
						throw new SendActionExceptionException("Caf !Status.isOK() for hardDelete");
				}
			} catch (CAFException e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1112, 0,
							"Fail to putUpdates on Caf", e);
				throw new UpdateException("Fail to putUpdates on Caf", e);
			}
		} catch (CanceledSyncException canceledSyncException) {
			throw canceledSyncException;
		} catch (UpdateException e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1122, 0, e);
			throw e;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "doDelete", 1127, 0, e);
		}
		return resyncNeeded;
	}

	@Override
	protected final void updateGudTimestampForDelete(TSSAccountID accountId, GUDRecordID gUDID, TSSDate modTimeInDevice,
			TSSDate modTimeInGud, FieldID type, FieldID folder, boolean update, SessionInfo sessionInfo,
			boolean doPutUpdates) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.DBInt", "CafDB", "updateGudTimestampForDelete", 1158, 0);
		boolean isResyncNeeded = false;
		// Device-to-server syncs never ask the session for updates. Otherwise getDoGetUpdates
		// decides.
		final MappedURI uri = sessionInfo.isSyncFromDeviceToServer()
				? startSession(accountId, type, folder, false, false, sessionInfo)
				: startSession(accountId, type, folder, getDoGetUpdates(sessionInfo), false, sessionInfo);
		if (uri != null) {
			if (doPutUpdates) {
				isResyncNeeded = doDelete(new Object[][] { { gUDID, uri, type, folder } }, uri, false, sessionInfo);
				// When a resync is needed the local delete is skipped, so the GUD row survives and
				// the record can be brought back up to date.
				if (isResyncNeeded) {
					addOutOfDateGudRecordIDs(gUDID);
				}
			} else {
				// With doPutUpdates false the result of the hard delete is ignored and the local
				// delete always runs.
				doDelete(new Object[][] { { gUDID, uri, type, folder } }, uri, true, sessionInfo);
			}
		}
		if (!isResyncNeeded)
			super.updateGudTimestampForDelete(accountId, gUDID, modTimeInDevice, modTimeInGud, type, folder, update,
					sessionInfo, doPutUpdates);
	}

	@Override
	public final int updateTimeSyncWithTimeSent(GUDRecordID gudRecordID, DeviceID deviceID, DeviceRecordID drid,
			TSSAccountID accountID, FieldID type, FieldID folder) throws PersistenceException {
		// Records every GUD id sent to a device. The set is synchronized because more than one
		// thread may add to it.
		mappedLGUIDS.add(gudRecordID.getValue());
		return super.updateTimeSyncWithTimeSent(gudRecordID, deviceID, drid, accountID, type, folder);
	}

	@Override
	public final boolean updateSyncTime(TSSAccountID accountId, DeviceRecordID deviceRecordID, DeviceID deviceID,
			int rejectedByDeviceFilter, long typeID, boolean noAssert, boolean onlyOneDevice, boolean succesfulDelete)
			throws PersistenceException {
		// Records every device record id acknowledged through updateSyncTime.
		ackedDeviceRecordIDs.add(deviceRecordID.getValue());
		return super.updateSyncTime(accountId, deviceRecordID, deviceID, rejectedByDeviceFilter, typeID, noAssert,
				onlyOneDevice, succesfulDelete);
	}

	/**
	 * Builds a SyncObj whose field, value and charset-option lists are parallel by index.
	 * optionValues may be shorter than pairs, and then the option list ends early.
	 */
	private SyncObj makeSyncObj(List<ValuePair> pairs, List<String[]> optionValues, short type, FieldID infoType,
			FieldID folder, TSSDate modTimeInDevice, UserRecord oldRecord) {
		List<Comparable> fields = new ArrayList<Comparable>();
		List<RawValue> values = new ArrayList<RawValue>();
		List<String> option = new ArrayList<String>();
		long folderLguid = 0;
		String folderName = null;
		boolean readOrReadMoveStatusOnly = false;
		for (int i = 0; i < pairs.size(); i++) {
			ValuePair vp = pairs.get(i);
			// A field -247 in a list of fewer than 3 pairs marks a change that is only a read or
			// read-move status.
			if (pairs.size() < 3 && vp.getSCAField() == -247)
				readOrReadMoveStatusOnly = true;
			if (vp.getSCAField() == -301) {
				folderLguid = vp.getValue().toLong();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1284, 0,
							"found folder unid from list of value pairs. folderLguid = " + folderLguid);
				}
			} else if (vp.getSCAField() == -302) {
				folderName = vp.getValue().toString();
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1289, 0,
							"found folder name from list of value pairs. folderName = " + folderName);
				}
			}
			// A nonzero SCA field is used as it stands. A zero field falls back to
			// getSCAFieldValue.
			if (vp.getSCAField() != 0)
				fields.add(vp.getSCAField());
			else
				fields.add(vp.getSCAFieldValue());
			if (vp.getSCAField() == -265) {
				// Field -265 carries binary data and is sent as the bytes of its Base64 text.
				values.add(new RawValue(Base64.encode(vp.getValue().getByteValue()).getBytes()));
			} else
				values.add(vp.getValue());

			if (i < optionValues.size()) {
				String[] item = optionValues.get(i);
				try {
					// Option pairs become "a/b", and both parts empty becomes "". A malformed
					// entry (null or too short) also becomes "", but the log line below can still
					// throw for it.
					if (item[0].equals("") && item[1].equals(""))
						option.add("");
					else
						option.add(item[0] + "/" + item[1]);
				} catch (Exception e) {
					option.add("");
				}
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1328, 0,
							"Field = " + vp.getSCAFieldValue() + " [" + item[0] + "/" + item[1] + "]");
			}
		}

		ActionDataObj adObj = new ActionDataObj();
		adObj.setFieldNamesList(new ArrayList<>(fields));
		adObj.setFieldValuesList(new ArrayList<>(values));
		adObj.setCharsetEncodingFieldList(new ArrayList<>(option));

		SyncObj syncObj = new SyncObj();
		// modTimeInDevice must not be null, because its millis become the SyncObj timestamp.
		Assertion.isNotNull(modTimeInDevice);
		syncObj.setTimestamp(new Timestamp(modTimeInDevice.getTimeMillis()));
		syncObj.setData(adObj);
		syncObj.setActionType(type);
		syncObj.setInformationType(OreDB.fieldIdToScaType(infoType));
		if (folderName != null) {
			// Only information type -27 also gets the name as its own folder name. Every type gets
			// it as the parent folder.
			if (-27 == syncObj.getInformationType()) {
				syncObj.setFolderName(folderName);
			}
			syncObj.setParentFolderName(folderName);
		} else {
			// No folder name among the values: use the folder's field name.
			syncObj.setParentFolderName(OreDB.fieldIDToFieldName(folder));
		}

		// If the server has moved the item, use the server's folder instead of the client's.
		if (null != oldRecord && oldRecord.isMoved()
				&& oldRecord.getFolderRecordID().getValue() != folderLguid) {
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "makeSyncObj", 1365, 0,
						"Server has moved the item, so ignore the client folder (" + folderLguid
								+ ") and use the server folder (" + oldRecord.getFolderRecordID().getValue() + ").");
			folderLguid = oldRecord.getFolderRecordID().getValue();
		}
		// folderLguid stays 0 when no -301 field is present and the server has not moved the item.
		syncObj.setParentFolderLguid(folderLguid);

		// A read-only change is flagged as the second change kind. A full update (type 2) is
		// flagged as the first, and other types leave the change kind unset.
		if (readOrReadMoveStatusOnly) {
			syncObj.setTypeOfChange(false, true, false, false);
		} else if (type == 2)
			syncObj.setTypeOfChange(true, false, false, false);

		return syncObj;
	}

	/**
	 * Wraps one object in an IEnumObject for content-manager calls that take enumerations.
	 */
	private final IEnumObject oneItemEnum(Object o) {
		Collection<Object> c = new ArrayList<Object>();
		c.add(o);
		return new EnumOnEnumerator(c.iterator());
	}

	private final IEnumObject generateInsertSyncObject(List<ValuePair> values, List<String[]> optionValues,
			FieldID infoType, FieldID folder, TSSDate modTimeInDevice) {
		// Action type 1 is the insert action. No old record is passed, so the moved-item folder
		// override never applies to inserts.
		SyncObj adobj = makeSyncObj(values, optionValues, (short) 1, infoType, folder, modTimeInDevice,
				null);
		return oneItemEnum(adobj);
	}
}
