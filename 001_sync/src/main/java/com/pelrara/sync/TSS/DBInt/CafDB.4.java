package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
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
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.caf.CAFSessionToken;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.util.EnumMinusCached;
import com.pelrara.sync.caf.util.EnumWithCacheIterator;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordID;
import com.pelrara.sync.db.queries.SelectDeviceRecordIDChangeData;
import com.pelrara.sync.db.queries.UpdateGudRecordBackendTimestamp;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CafDB extends CoreDB {
    private static final ContentManager m_CM = new ContentManager();
    protected final CAFSessionToken cafToken;
    /**
     * LGUIDs the CM did not return during a regular retrieve. Synchronized because retrieves may
     * run on several pool threads.
     */
    private final Set<Long> ungettableLGUIDs = Collections.synchronizedSet(new HashSet<>());

    protected void putResultRowsIntoRetrieveObject(RetrieveObject ro,
                                                   Map<Long, GudSelect.ResultRow> map,
                                                   List<CGudRecordDetails> lguidsDetails,
                                                   Collection<GudSelect.ResultRow> deleted,
                                                   Collection<GudSelect.ResultRow> softDeletes,
                                                   TSSAccountID account,
                                                   FieldID type,
                                                   FieldID folder,
                                                   DeviceID deviceId,
                                                   URI uri,
                                                   SessionInfo sessionInfo,
                                                   boolean partOfRegularRetrieve,
                                                   long inboxRecId,
                                                   long parentFolderGudId) {

        Assertion.t(ro != null, "ro is null");
        Assertion.t(map != null, "map is null");
        Assertion.t(lguidsDetails != null, "lguids is null");
        Assertion.t(deleted != null, "deleted is null");
        Assertion.t(softDeletes != null, "softDeletes is null");

        try {
            // Soft deletes are sent first, then hard deletes, then CM content. The cancel check at
            // the top of each loop only leaves that loop; later stages run their own checks.
            for (final GudSelect.ResultRow r: softDeletes) {
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    break;

                final GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                final GUDRecordID fgid = new GUDRecordID(r.tsFolderGudRecordId);
                final DeviceRecordID folderDeviceRecordId;

                // A folder GUD record ID of 0 means there is no folder, so no mapping lookup is
                // made. A failed lookup also leaves the folder device record ID null and is only
                // logged.
                if (fgid.getValue() != 0) {
                    final Object[] temp = AdminDB.gudToDeviceRecordMapping(account, deviceId, fgid);
                    folderDeviceRecordId = (DeviceRecordID)temp[0];
                    if (null == folderDeviceRecordId) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1867, 0,
                                    "folderGudRecordID = " + fgid.getValue());
                        }
                    } else if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1871, 0,
                                "folderGudRecordID = " + fgid.getValue() + ", folderDeviceRecordID = "
                                        + folderDeviceRecordId.toString());
                    }
                } else {
                    folderDeviceRecordId = null;
                }

                final DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);

                // Soft deletes keep their dates and are not marked as deleted.
                final UserRecord softDeleteRecord;
                softDeleteRecord = new UserRecord(gid, new TSSDate(r.tsModTimeInGud),
                                new TSSDate(r.tsModTimeInGud), false, new TSSDate(r.tsModTimeInDevice),
                                drid, null, folder, type, account, fgid, folderDeviceRecordId);


                softDeleteRecord.setShortValue(r.tsShortValue);

                // A refused soft delete or delete ends the whole call, so neither the later loops
                // nor the CM fetch run for this package.
                if (!ro.addUserRec(softDeleteRecord)) {
                    return; // The retrieve object takes no more records.
                }
            }/* end foreach soft deletes */

            // ** DELETES **
            for (final GudSelect.ResultRow r: deleted) {
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    break;

                final GUDRecordID gid = new GUDRecordID(r.tsGudRecordId);
                final GUDRecordID fgid = new GUDRecordID(r.tsFolderGudRecordId);
                final DeviceRecordID folderDeviceRecordId;

                if (fgid.getValue() != 0) {
                    final Object[] temp = AdminDB.gudToDeviceRecordMapping(account, deviceId, fgid);
                    folderDeviceRecordId = (DeviceRecordID)temp[0];
                    if (null == folderDeviceRecordId) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1905, 0,
                                    "folderGudRecordID = " + fgid.getValue());
                        }
                    } else if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1909, 0,
                                "folderGudRecordID = " + fgid.getValue() + ", folderDeviceRecordID = "
                                        + folderDeviceRecordId.toString());
                    }
                } else {
                    folderDeviceRecordId = null;
                }

                final DeviceRecordID drid = new DeviceRecordID(r.mDeviceRecordId);

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1914, 0, "Remember string:" + r.mRemember);
                }

                // Note that the Deleted UserRecs have these two fields set to TSSDate.TSSDATE0.
                final UserRecord deleteRecord;
                deleteRecord = new UserRecord(gid, TSSDate.TSSDATE0,
                                new TSSDate(r.tsModTimeInGud), true, TSSDate.TSSDATE0, drid,
                                folder, type, account, r.mRemember, fgid, folderDeviceRecordId);

                if (!ro.addUserRec(deleteRecord)) {
                    return; // The retrieve object takes no more records.
                }
            }/* end foreach deletes */

            if (!map.isEmpty()) {
                // At this point, we have the GUDs.  Now we have to go to the CM to get the CAF content.
                if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                    return;

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1926, 0, "lguid " + lguidsDetails);
                }

                // EnumMinusCached wraps the LGUID iterator with the session info, so objects
                // already cached from an earlier package are presumably not fetched twice.
                final IEnumObject eo = m_CM.getDataItems(sessionInfo, cafToken, uri, new EnumMinusCached(lguidsDetails.iterator(), sessionInfo));

                final Set<Long> gottenObjs = new HashSet<>();

                // Folder record mapping rows, keyed by folder GUD record ID.
                final Map<Long, SelectDeviceRecordIDChangeData.ResultRow> mapFolderGudRecId2TsRecordMappingDetails = new HashMap<>();

                // We use the WithCache iterator because we have to deal with the case where
                // we've filled up our message and still have some items left over to put in.
                final EnumWithCacheIterator cachedIterator = new EnumWithCacheIterator(eo, sessionInfo, lguidsDetails.iterator());

                while (cachedIterator.hasNext()) {
                    SyncObj so;
                    if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) // Stop when the thread is unbound or a quit is requested
                        break;

                    so = (SyncObj)cachedIterator.next();

                    // A null object leaves the record mapping untouched, so the item stays
                    // pending. Its count is taken off the NOC because nothing is sent for it now.
                    if (so == null) {
                        // Ignore this item without setting it to up-to-date, so it is asked for again in later syncs.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1942, 0,
                                    "Item returned from GetDataItems is null.  Ignore this item for now, but we will reask about this item in later syncs.");
                        }
                        // This item is not sent, so reduce the NOC.
                        sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        continue;
                    }

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1947, 0, "Processing:" + so.getLGUID());
                    }

                    // The CM can return objects whose LGUID has no GUD row in map; those carry no
                    // device or folder data and are dropped.
                    final GudSelect.ResultRow r = map.get(so.getLGUID());

                    if (r == null) {
                        // No result row for this LGUID: skip it.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1951, 0,
                                    "r==null, so.getLGUID()=" + so.getLGUID() + ",lguids=" + lguidsDetails + ",map=" + map);
                        }
                        continue;
                    }

                    DeviceRecordID drid = null;
                    if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                        drid = new DeviceRecordID(r.mDeviceRecordId);
                    }

                    // Here is where we process the action type.  If the action type is 4, this is a DELETE.
                    if (so.getActionType() == 4) {
                        // For SCA type -3 items that already have a device record ID, Outlook EAS
                        // devices get no delete record. The NOC is reduced because nothing goes
                        // out.
                        if (OreDB.fieldIdToScaType(type) == -3
                                && drid != null
                                && sessionInfo.getDeviceType().isOutlookEASDevice()) {
                            // Deletes of these items are not sent to Outlook EAS devices.
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1967, 0, "skipping delete for outlook event");
                            }
                            sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        } else {
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 1972, 0,
                                        "Delete SyncObj returned for getDataItems.  Marking this item with LGUID " + so.getLGUID() + " to be deleted.");
                            }
                            dinkySyncDeleteItem(account, so, null, OreDB.fieldIDToFieldName(type), type, null, folder,
                                    sessionInfo, uri, Heartbeat.getInstance().databaseTimeMillis() / 1000,
                                    toTSSDate(so.getTimestamp()).getTime());

                            final GUDRecordID folderGudRecordId = new GUDRecordID(r.tsFolderGudRecordId);
                            final DeviceRecordID folderDeviceRecordId;

                            // Folder mapping is looked up only when no parent folder GUD ID was
                            // passed in (-1) and the row has a nonzero folder GUD record ID;
                            // otherwise the folder device record ID stays null.
                            if (parentFolderGudId != -1 || folderGudRecordId.getValue() == 0)
                                folderDeviceRecordId = null; // do not need folder-mapping
                            else { // need folder-mapping
                                final SelectDeviceRecordID.ResultRow deviceRecordRow = SelectDeviceRecordID.getOneRow(account.getValue(),
                                        folderGudRecordId.getValue(), deviceId.getValue());
                                if (deviceRecordRow != null && deviceRecordRow.deviceRecId != null) {
                                    folderDeviceRecordId = new DeviceRecordID(deviceRecordRow.deviceRecId);
                                } else
                                    folderDeviceRecordId = null;
                            }

                            // Make a delete UserRec and mark as deleted.
                            final UserRecord folderDeleteRecord;
                            // In the delete case, we don't know the times when the items used to exist, so we have to use the date0.
                            folderDeleteRecord = new UserRecord(
                                    new GUDRecordID(so.getLGUID()),
                                    TSSDate.TSSDATE0, // created isn't known, so pass date0.
                                    new TSSDate(r.tsModTimeInGud),
                                    true,
                                    TSSDate.TSSDATE0, drid, folder, type, account, r.mRemember, folderGudRecordId,
                                    folderDeviceRecordId);

                            if (!ro.addUserRec(folderDeleteRecord))
                                return;
                        }

                        // Reduce the NOC for items without a device record ID.
                        if (drid == null) {
                            sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        }
                        continue;
                    }

                    // Ignored objects are not sent. The record mapping is set up to date so the
                    // item is not asked for again; an empty device record ID is stored as null.
                    if (so.getIgnore()) {
                        // Ignore this item for this device and set it up to date in the record mapping.
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2017, 0,
                                    "Ignore this SyncObj for this device since the ignore flag is set; Set up to date and null in the record mapping.");
                        }

                        updateRecordMappingSetUpToDate(
                                so.getActionType(),
                                r.tsModTimeInGud,
                                new GUDRecordID(r.tsGudRecordId),
                                sessionInfo.getAccountIDLong(),
                                deviceId,
                                (r.mDeviceRecordId != null && !r.mDeviceRecordId.isEmpty()) ? r.mDeviceRecordId : null,
                                r.tsTypeFieldId,
                                r.tsFolderGudRecordId);

                        continue;
                    }

                    // A new-content row's mod time in the backend is taken from the CM object, not
                    // from the row; for contacts (information type -2) a newer CM time is also
                    // written back to the GUD record so later compares start from it.
                    long soTimeInBe = so.getTimestamp().getTime();

                    // If it is a contact item and the timestamp stored in CM is
                    // more recent than the timestamp in the DB, we update the DB entry with the one from the CM.
                    if (so.getInformationType() == -2
                            && soTimeInBe > r.tsModTimeInBe)
                    {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2033, 0,
                                    "Updating contact backend mod time. tsModTimeInBe=" + r.tsModTimeInBe + ", syncObj time in BE=" + soTimeInBe);
                        }
                        UpdateGudRecordBackendTimestamp.execute(soTimeInBe, account.getValue(), r.tsGudRecordId);
                    }

                    final GUDRecordID folderGudRecordId = new GUDRecordID(r.tsFolderGudRecordId);
                    final DeviceRecordID folderDeviceRecordId;
                    // Defaults to true, so a folder with no mapping lookup, or with no mapping row
                    // found, counts as syncing.
                    boolean bFolderIsSyncing = true;

                    if (-1 != parentFolderGudId || 0 == folderGudRecordId.getValue())
                        folderDeviceRecordId = null; // do not need folder-mapping
                    else { // need folder-mapping
                        // Rows are looked up through mapFolderGudRecId2TsRecordMappingDetails, so
                        // siblings in the same folder can reuse one row within this call.
                        final SelectDeviceRecordIDChangeData.ResultRow rr = getDeviceFolderRecordIDAndChangeData(
                                mapFolderGudRecId2TsRecordMappingDetails, account, deviceId,
                                folderGudRecordId.getValue());

                        if (null != rr) {
                            if (null != (rr.deviceRecId)) {
                                folderDeviceRecordId = new DeviceRecordID(rr.deviceRecId);
                            } else {
                                folderDeviceRecordId = null;
                            }

                            // Only change data 3 means the folder is syncing; any other value
                            // marks it as not syncing.
                            bFolderIsSyncing = (3 == rr.tsChangeData);
                        } else folderDeviceRecordId = null;

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2058, 0,
                                    "folder luid:" + folderDeviceRecordId + " syncing=" + bFolderIsSyncing);
                        }
                    }

                    final UserRecord userRec = makeUserRecord(
                            account,
                            so,
                            drid,
                            type,
                            folder,
                            new TSSDate(r.mTimeSyncInDevice),
                            new TSSDate(r.tsModTimeInGud),
                            folderGudRecordId, folderDeviceRecordId);
                    // Information type -27 rows carry a folder role from tsCache1: 1 Inbox, 2
                    // Drafts, 3 Sent, 4 Outbox, 5 Trash, and any other value Custom.
                    if (so.getInformationType() == -27)
                    {
                        // Mail folders carry their role as a value pair.
                        String role="Custom";
                        if (r.tsCache1 == 1) role="Inbox";
                        else if (r.tsCache1 == 2) role="Drafts";
                        else if (r.tsCache1 == 3) role="Sent";
                        else if (r.tsCache1 == 4) role="Outbox";
                        else if (r.tsCache1 == 5) {
                            // Trash folders are skipped when the session does not support trash
                            // sync. The loop moves on without adding to gottenObjs and without
                            // changing the NOC.
                            if (!sessionInfo.supportsTrashSync()) {
                                continue; // skip trash (not supported)
                            }
                            role="Trash";
                        }

                        final ValuePair vp = new ValuePair(new RawValue(role), new TSSDate(r.mTimeSyncInDevice),
                                "!Folder_Role", deviceId, (byte)0);
                        userRec.addValuePairs(vp);

                        // Mapping change data 3 marks the mail folder as selected; it is the same
                        // code used to tell a syncing folder.
                        if (r.mChangeData == 3) // mark the folder as selected
                        {
                            final ValuePair vp2 = new ValuePair(new RawValue("selected"), new TSSDate(r.mTimeSyncInDevice),
                                    "!Folder_Selected", deviceId, (byte)0);
                            userRec.addValuePairs(vp2);
                        }
                    }

                    // Type -26 items under a folder that is not syncing get a one-byte zero short
                    // value in place of the stored one.
                    if (!bFolderIsSyncing && so.getInformationType() == -26) {
                        // The folder is not syncing: send an empty short value.
                        userRec.setShortValue(new byte[1]);
                    } else
                        userRec.setShortValue(r.tsShortValue);

                    userRec.setTransformRememberArray(r.mRemember);

                    // When the retrieve object refuses a record, the current object and everything
                    // after it are cached so the next package resumes from this point; the current
                    // object is also registered in the session info so it is not lost.
                    if (!ro.addUserRec(userRec)) {
                        cachedIterator.cacheRemaining(); // Cache the remaining items for the next package

                        // Keep track of the cached object in the session info.
                        sessionInfo.cachedSyncObj(so);

                        return;
                    } else {
                        // Once a record is accepted it no longer needs to be carried over, so any
                        // earlier cached copy is dropped from the session info.
                        sessionInfo.removeCachedSyncObj(so.getLGUID());
                    }

                    // The record was accepted but pushed the package over its size limit, so the
                    // rest is cached as on a refusal. The current object is still registered as
                    // cached, and its LGUID is not added to gottenObjs.
                    if (ro.exceededMaxSize()) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2134, 0,
                                    "ExceededMaxSize - Ending PutresultsRow for this package.");
                        }
                        cachedIterator.cacheRemaining(); // Cache the remaining items for the next package

                        // Keep track of the cached object in the session info.
                        sessionInfo.cachedSyncObj(so);

                        return;
                    }
                    gottenObjs.add(so.getLGUID());
                }

                // Reached only when the loop ran to its end or was stopped by an unbind or quit,
                // never after a refusal or size overflow, since those return early; nothing is
                // left to carry over, so the cached set is cleared.
                sessionInfo.clearCachedSyncObj();

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2143, 0, "map=" + map + " and gottenObjs=" + gottenObjs);
                }
                // Remember every LGUID that the CM did not return in this package.
                if (partOfRegularRetrieve
                        && !ThreadPool.getInstance().isThreadUnbound() && !Dispatch.isQuitRequested(false)) {
                    final Iterator<Long> mapKeyIterator = map.keySet().iterator();
                    while (mapKeyIterator.hasNext()) {
                        final Long id = mapKeyIterator.next();
                        // gottenObjs holds only LGUIDs added to the package as new or changed
                        // content. LGUIDs handled as deletes, ignores, skipped trash folders or
                        // null objects never reach it, so they are also added to ungettableLGUIDs
                        // here.
                        if (gottenObjs.contains(id))
                            continue;
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2154, 0, "getDataItems failed to return:" + id);
                        }
                        ungettableLGUIDs.add(id);
                    }
                }// end of conditional block
            }// end of if map.isNotEmpty
        } catch (ComponentStoppedException e) {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2162, 0, e);
            }
            final String msg = MsgResource.getMessage("SERVER_SHUTTING_DOWN"); //$NON-NLS-1$
            final SendActionExceptionException ex = new SendActionExceptionException(msg, e);
            ex.setAlreadyLogged(true);
            throw ex;
        } catch (final CanceledSyncException e) {
            throw e;
        } catch (final Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "putResultRowsIntoRetrieveObject", 2175, 0, e);
            }
            final String msg = MsgResource.getMessage("BACKEND_FAILURE"); //$NON-NLS-1$
            throw new SendActionExceptionException(msg, e);
        }
    }

    @Override
    public final void retrieveRecords(TSSAccountID accountId, DeviceID deviceId, String folder, FieldID type,
                                      DeviceRecordID searchDeviceRecordId, RetrieveObject rO, boolean useSyncTime,
                                      boolean retrieveBackup, String searchLogin, boolean retrieveDeletes,
                                      RecordIdentification[] searchRecords, boolean returnOrderByMod,
                                      SessionInfo sessionInfo) throws PersistenceException {
        // Delegates with a null final argument; the overload it calls is inherited.
        retrieveRecords(accountId, deviceId, folder, type, searchDeviceRecordId, rO, useSyncTime, retrieveBackup, searchLogin,
            retrieveDeletes, searchRecords, returnOrderByMod, sessionInfo, null);
    }
}
