package com.pelrara.sync.TSS.DBInt;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterCachedObject;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.IRecordIDStringTooLongException;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInAllFolders;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInFolderFetchFirst;
import com.pelrara.sync.db.queries.GudSelectOODPimRecords;
import com.pelrara.sync.db.queries.GudSelectOODPimRecordsOrderByGudRec;
import com.pelrara.sync.db.queries.GudSelectSoftDeletesForType;
import com.pelrara.sync.db.queries.GudSelectSoftDeletesInFolder;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CafDB extends CoreDB {
    /**
     * Set of GUD Record Ids that cannot be retrieved from a device.
     */
    private final Set<Long> ungettableLGUIDs = Collections.synchronizedSet(new HashSet<Long>());


    private void retrieveSpecificRecord(final TSSAccountID accountId, final DeviceID deviceId, final String folder, final FieldID type,
            final DeviceRecordID searchDeviceRecordId, final RetrieveObject retrieveObj, final boolean useSyncTime, final boolean retrieveBackup,
            final boolean retrieveDeletes, final boolean returnOrderByMod, final SessionInfo sessionInfo, final DeviceRecordID gudRecDeviceRecID,
            final boolean partOfRegularRetrieve, final long folderGudRecordID, final long inboxFolderGudRecordID, final Set<String> rejectedInsertRecords,
            final Set<String> rejectedUpdateRecords, final MappedURI uri) throws PersistenceException {
        final Map<Long, GudSelect.ResultRow> map = new HashMap<Long, GudSelect.ResultRow>();
        final List<CGudRecordDetails> lguidsDetails = new ArrayList<CGudRecordDetails>();
        final Collection<GudSelect.ResultRow> softDelLguids = new ArrayList<GudSelect.ResultRow>();
        final Collection<GudSelect.ResultRow> deleted = new ArrayList<GudSelect.ResultRow>();
        boolean isASRetrieveLimitReached = false;

        int maxCount = retrieveObj.getMaxRecordCount();
        boolean hitMaxCount = false;
        // Each pass queries the database, drops rejected rows, and hands the rest to the filters.
        // It repeats only while filters leave the result short and the size and time budgets still
        // allow it.
        while (true) {

            GudSelect query = new GudSelect();
            query.select(294206L);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2803, 0, "deviceId = " + deviceId);
            }

            // given a search device record, that takes precedence
            if (searchDeviceRecordId != null) {
                try {
                    if (gudRecDeviceRecID != null) {
                        query.whereAccountId(accountId.getValue());
                        query.whereGudRecordId(gudRecDeviceRecID.getLongValue());
                        query.whereTypeFieldId(type.getValue());
                        query.whereMDeviceId(deviceId.getValue());
                    } else {
                        query.whereMAccountId(accountId.getValue());
                        query.whereMDeviceId(deviceId.getValue());
                        query.whereMDeviceRecordId(searchDeviceRecordId.getValue());
                        query.whereTypeFieldId(type.getValue());
                    }
                } catch (IRecordIDStringTooLongException e) {
                    /*
                     * This should never happen because if search got one DeviceRecordID then must be good
                     */
                    Assertion.except(e);
                }
            } else {
                query.whereAccountId(accountId.getValue());
                query.whereTypeFieldId(type.getValue());
                query.whereMDeviceId(deviceId.getValue());
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2836, 0, "useSyncTime=" + useSyncTime + " and retrieveBackup=" + retrieveBackup);
            }
            if (useSyncTime) {
                query.whereOutOfDate();
            }
            // Logical deletes are left out only for a backup retrieve that does not also want
            // deletes.
            if (retrieveBackup && !retrieveDeletes) {
                query.whereNotLogicalDel();
            }
            // Get records ordered by modtime, newest first.
            if (returnOrderByMod) {
                query.orderByModTimeDesc();
            }
            query.execute();

            GudSelect.ResultRow r;
            while ((r = query.nextRow()) != null) {
                boolean rejectThisRecord = false;
                String stringGudId = String.valueOf(r.tsGudRecordId);
                Long longGudId = r.tsGudRecordId;

                // A row is dropped if its gud id was rejected on insert, if its device record id
                // was rejected on update, or if its gud id is ungettable and the row is not a
                // logical delete. Ungettable deletes still pass so the device can learn of the
                // removal.
                if (rejectedInsertRecords.contains(stringGudId)
                        || (r.mDeviceRecordId != null && rejectedUpdateRecords.contains(r.mDeviceRecordId))
                        || (ungettableLGUIDs.contains(longGudId) && !isLogicalDel(r.tsLogicalDel))) {
                    rejectThisRecord = true;
                }

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2862, 0, "gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", reject=" + rejectThisRecord + ", and tsLogicalDel=" + r.tsLogicalDel);
                }

                if (rejectThisRecord) {
                    continue;
                }

                if (!isLogicalDel(r.tsLogicalDel)) {
                    map.put(longGudId, r.copy());
                    lguidsDetails.add(new CGudRecordDetails(longGudId, r.tsCache3));
                } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                    deleted.add(r.copy());
                } else {
                    /*
                     * Skip deleted records that are not mapped, and reduce the NOC for the type.
                     */
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2879, 0, "skipping fake mapped deleted record");
                    }
                    // A logical delete that never reached the device has nothing to send, so the
                    // expected count for this type is lowered instead.
                    sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                }

                // Every gud id that got past the reject check is added here, whether it was
                // mapped, queued as a delete or skipped. This keeps later rounds of the loop from
                // returning the same row again, and it also changes the caller's set.
                rejectedInsertRecords.add(stringGudId);

                // Mapped records and mapped deletes both count toward maxCount. Unmapped deletes
                // that only reduce the NOC do not count.
                if ((map.size() + deleted.size()) >= maxCount) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2885, 0, "hit max count:" + maxCount);
                    }
                    hitMaxCount = true;
                    break;
                }

            }

            // Filters may reject records, so the loop may need to retrieve again.
            retrieveObj.setStartTime(System.currentTimeMillis());
            putResultRowsIntoRetrieveObject(retrieveObj, map, lguidsDetails, deleted, softDelLguids, accountId, type, getFieldID(folder), deviceId, uri, sessionInfo, partOfRegularRetrieve, inboxFolderGudRecordID, folderGudRecordID);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2896, 0, "hit max count:" + hitMaxCount + ",count=" + retrieveObj.getCountThatPassedFilters());
            }

            // If we hit max count but fewer records passed the filters, some were
            // rejected by the filters, so re-retrieve from the database to find more
            // records that may pass the filters.
            if (hitMaxCount && retrieveObj.getCountThatPassedFilters() < maxCount && !retrieveObj.exceededMaxSize() && !retrieveObj.exceededTimeLimit(sessionInfo.getDeviceType())) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2907, 0, "records filtered out, reretrieving for more");
                }
                // maxCount stays above zero here, because this branch only runs when the passed
                // count is below it.
                maxCount -= retrieveObj.getCountThatPassedFilters();
                hitMaxCount = false;

                // Clear the collections for the next round.
                map.clear();
                lguidsDetails.clear();
                deleted.clear();

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveSpecificRecord", 2916, 0, "maxCount=" + maxCount + ", rejectedInsertRecords=" + rejectedInsertRecords + ", and rejectedUpdateRecords=" + rejectedUpdateRecords);
                }
            } else {
                // More is pending when the count limit was hit, or when the size or time budget
                // ran out. The count limit can still be hit here if the filters passed at least
                // maxCount rows.
                if (hitMaxCount || retrieveObj.exceededMaxSize() || retrieveObj.exceededTimeLimit(sessionInfo.getDeviceType())) {
                    retrieveObj.setMorePending();
                }
                break;
            }
        }
    }


 
    protected int getOutOfDateMapped(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final boolean useSyncTime, final boolean retrieveBackup,
            final boolean retrieveDeletes, final boolean returnOrderByMod, final FilterCacheEngine.Bounds bds, final List<GudSelect.ResultRow>[] results, final boolean returnOrderByRecID,
            final SessionInfo sInfo, int fetchLimitInput) throws PersistenceException {

        // A fetch limit of zero or less means no limit.
        final int fetchLimit = (fetchLimitInput <= 0) ? Integer.MAX_VALUE : fetchLimitInput;

        GudSelect.ResultRow[] rrs;
        if (returnOrderByRecID) {
            final FolderOrderer fo = new FolderOrderer();
            rrs = GudSelectOODPimRecordsOrderByGudRec.getArray(deviceId.getValue(), type.getValue(), fetchLimit);

            // The rows are walked backwards so that each delete inserted at index 0 ends up in the
            // same relative order as the query returned them. Non-delete rows are appended in
            // reverse fetch order.
            for (int i = rrs.length - 1; i >= 0; i--) {
                handleAddRecordToResults(accountId, deviceId, type, bds, results, rrs[i], fo, sInfo);
            }

            if (XLog.isLoggable(XLog.FINER)) {
                XLog.zIMPLfiner("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMapped", 3086, 0, "Folder Ordering:" + fo.size());
            }

            // Children still waiting for a parent that never appeared in this fetch are flushed,
            // most-parent first. Each is followed by its chained descendants, so no waiting row is
            // lost.
            while (!fo.isEmpty()) {
                final List<GudSelect.ResultRow> r = fo.removeMostParent();
                addChained(results[0], fo, r);
            }

        } else {
            rrs = GudSelectOODPimRecords.getArray(deviceId.getValue(), type.getValue(), fetchLimit);

            for (final GudSelect.ResultRow r : rrs) {
                handleAddRecordToResults(accountId, deviceId, type, bds, results, r, null, sInfo);
            }
        }

        // The result is the number of rows fetched, not the number added to results. Rows that
        // were soft-deleted, cleaned up or still waiting are counted too.
        return rrs.length;
    }


    /**
     * Adds one out-of-date row to the results, keeping children after their parent folder.
     * 
     * @param fo
     *            the folder orderer obj, if null then ordering will not take place
     */
    private void handleAddRecordToResults(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final FilterCacheEngine.Bounds bds, final List<GudSelect.ResultRow>[] results, final GudSelect.ResultRow r,
            final FolderOrderer fo, final SessionInfo sInfo) throws PersistenceException {

        // A live record whose tsCache3 falls before the filter window's start bound is marked with
        // state 2 instead of being sent. A tsCache3 of -1 is never treated this way.
        if (bds != null && r.tsCache3 != -1 && r.tsCache3 < bds.startBoundGmt && !isLogicalDel(r.tsLogicalDel)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3135, 0, "Item is OOD, but should be soft-deleted.");
            }

            updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);

        } else if (r.mDeviceRecordId == null && isLogicalDel(r.tsLogicalDel)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3173, 0, "Item is not on the device and is logically deleted, ignoring");
            }
            cleanupDelete(deviceId, sInfo, r.tsGudRecordId);

        } else if (isLogicalDel(r.tsLogicalDel)) {
            // Deletes are put at the beginning of the list
            results[0].add(0, r.copy());

        } else if (fo != null) {
            // If it's a child and its parent has not been outputted yet, it needs to be sent later
            if (r.tsGudRecordId < r.tsFolderGudRecordId || fo.shouldWait(r.tsFolderGudRecordId)) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.DBInt", "CafDB", "handleAddRecordToResults", 3153, 0, "Child before parent:" + r);
                }
                fo.addWait(r);
            } else {
                results[0].add(r.copy());
                final List<GudSelect.ResultRow> chainedr = fo.remove(r.tsGudRecordId);
                addChained(results[0], fo, chainedr);
            }
        } else {
            results[0].add(r.copy());
        }
    }


    /**
     * This is recursive. Each chained row pulls out its own waiting children, so a whole subtree
     * is emitted in parent-before-child order. Because every row is removed from fo as it is
     * handled, no row is emitted twice.
     */
    private void addChained(final List<GudSelect.ResultRow> list, final FolderOrderer fo, final List<GudSelect.ResultRow> chainedr) {
        if (chainedr == null) {
            return;
        }
        list.addAll(chainedr);
        for (final GudSelect.ResultRow r : chainedr) {
            final List<GudSelect.ResultRow> child = fo.remove(r.tsGudRecordId);
            addChained(list, fo, child);
        }
    }


    /**
     * Adds the OOD emails to results and returns how many were added.
     */
    protected int getOutOfDateMappedEmail(final TSSAccountID accountId, final DeviceID deviceId, final FieldID type, final boolean useSyncTime,
            final boolean retrieveBackup, final boolean retrieveDeletes, final boolean returnOrderByMod, final String folder, final long folderGudRecordID,
            final FilterCacheEngine.Bounds bds, final SessionInfo sInfo, final List<GudSelect.ResultRow>[] results, int fetchLimit) {
        try {
            // A folder id of zero or less selects emails in all folders.
            final boolean selectOneFolder = (folderGudRecordID > 0);
            int adds = 0;
            GudSelect.ResultRow[] rrs;

            if (fetchLimit <= 0) {
                fetchLimit = Integer.MAX_VALUE;
            }

            if (selectOneFolder) {
                // one folder
                rrs = GudSelectOODEmailsInFolderFetchFirst.getArray(deviceId.getValue(), type.getValue(), folderGudRecordID, fetchLimit);
            } else {
                // all folders
                rrs = GudSelectOODEmailsInAllFolders.getArray(deviceId.getValue(), type.getValue(), fetchLimit);
            }

            for (final GudSelect.ResultRow r : rrs) {
                if (bds != null && r.tsCache3 != -1 && r.tsCache3 < bds.startBoundGmt && !isLogicalDel(r.tsLogicalDel)) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3257, 0, "Item is OOD, but should be soft-deleted.");
                    }
                    updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);
                } else if (r.mDeviceRecordId == null && !selectOneFolder && !isInSyncingFolder(r, sInfo)) {
                    // record in a folder that is not syncing is set up to date
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3266, 0, "Syncml record is OOD and in folder not syncing, set up to date");
                    }
                    updateRecordMappingSetUpToDate((short) 2, r.tsModTimeInGud, new GUDRecordID(r.tsGudRecordId), accountId.getValue(), deviceId, r.mDeviceRecordId, type.getValue(), r.tsFolderGudRecordId);
                } else if (r.mDeviceRecordId != null && !isLogicalDel(r.tsLogicalDel) && (isChangeTrue(r.mChangeRead) || isChangeTrue(r.mChangeMove)) && !isChangeTrue(r.mChangeData)) {
                    // This OOD record is just a read flag or move change; these go in the second output.
                    results[1].add(r.copy());
                    ++adds;
                } else if (r.mDeviceRecordId == null && isLogicalDel(r.tsLogicalDel)) {
                    // not on the device and logically deleted: only clean up
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3285, 0, "Item is not on the device, and is logically deleted.");
                    }

                    cleanupDelete(deviceId, sInfo, r.tsGudRecordId);
                } else {
                    results[0].add(r.copy());
                    ++adds;
                }
            }

            return adds;
        } catch (final DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3293, 0, e);
            }
            return 0;
        } catch (final PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.DBInt", "CafDB", "getOutOfDateMappedEmail", 3298, 0, e);
            }
            return 0;
        }
    }


    /**
     * This asks the user cache whether the row's folder is syncing for the session's device.
     */
    private boolean isInSyncingFolder(final GudSelect.ResultRow r, final SessionInfo sInfo) {
        return UserCacheManager.getInstance().getCachedFolderSyncing(r.tsFolderGudRecordId, sInfo.getDeviceID(), sInfo, 0L);
    }


    protected final void getSoftDeletes(final SessionInfo sessionInfo, final TSSAccountID accountId, final DeviceID deviceId, final FieldID type,
            final List<GudSelect.ResultRow>[] results, final long currentTime, final long folderGudRecordID) throws PersistenceException {
        final long cachedTime = UserCacheManager.getInstance().getCachedSoftDeleteTime(sessionInfo, deviceId, type);

        // The check runs at most once for each device, type and currentTime. The cached time is
        // set before the query, so a failing query is not retried for the same time.
        if (cachedTime == currentTime) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3348, 0, "DeviceID=" + deviceId, "FieldID=" + type, "Folder=" + folderGudRecordID, "Skipped because currentTime of " + currentTime + " which is " + new Date(currentTime * 1000L) + " has already been checked");
            }
            // This time has already been checked, so just skip out of here.
            return;
        }

        UserCacheManager.getInstance().setCachedSoftDeleteTime(sessionInfo, deviceId, type, currentTime);

        GudSelect.ResultRow[] rrs;
        // A folder id of zero or above limits the search to that folder. This differs from the
        // email method, where only ids above zero do.
        if (folderGudRecordID >= 0) {
            rrs = GudSelectSoftDeletesInFolder.getArray(accountId.getValue(), type.getValue(), folderGudRecordID, currentTime, deviceId.getValue());
        } else {
            rrs = GudSelectSoftDeletesForType.getArray(accountId.getValue(), type.getValue(), currentTime, deviceId.getValue());
        }

        int count = 0;
        for (final GudSelect.ResultRow r : rrs) {
            if (isLogicalDel(r.tsLogicalDel)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3376, 0, "Ignoring item " + r.tsGudRecordId + " because it is already marked for hard deletion.");
                }
            } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3380, 0, "SoftDelete for item " + r.tsGudRecordId + ": " + r);
                }
                // tsShortValue is replaced with a one-byte array on the fetched row before it is
                // copied. This marks the copy as a soft delete rather than a hard delete.
                r.tsShortValue = new byte[1];
                results[0].add(r.copy());
                ++count;
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3391, 0, "Ignoring item " + r.tsGudRecordId + " for SoftDelete because it is not on the client.");
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.DBInt", "CafDB", "getSoftDeletes", 3395, 0, "DeviceID=" + deviceId, "FieldID=" + type, "Folder=" + folderGudRecordID, "Count=" + count);
        }
    }


    /**
     * Only the listed type codes are run through the cached generic filter. All other types always
     * pass.
     */
    protected static boolean evaluateFilterForDeviceWithCaches(final SessionInfo sessionInfo, final String deviceName, final int type, final FilterCachedObject fco,
            final FilterNode filter, final Calendar cal, final Date modtime) {
        final EvaluateVal retval;
        switch (type) {
            case -26:
            case -5:
            case -4:
            case -3:
            case -2:
                retval = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, deviceName, type, filter, fco, modtime, cal);
                break;
            default:
                retval = new EvaluateVal(true);
                break;
        }
        // A null evaluation result counts as passing.
        return (retval == null || retval.isResp());
    }

}
