package com.pelrara.sync.TSS.DBInt;

import com.pelrara.sync.TSS.Action.ActionConstants.SyncProtocol;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISState;
import com.pelrara.sync.TSS.CoreEngine.RetrieveObject;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine.Bounds;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.db.GudSelect.ResultRow;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.CGudRecordDetails;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Per-session retrieve state. The caches keep query results and exclusion sets across repeated
 * calls for the same type and folder, so later calls can page through rows already queried instead
 * of querying again.
 */
public class CafDB extends CoreDB {
   private final Set<Long> ungettableLGUIDs = Collections.synchronizedSet(new HashSet<Long>());
   /**
    * Each cached value is a two-element array. Index 0 holds rows handled record by record, and
    * index 1 holds rows handed to fieldLevelChangeIntoRetrieveObject. The key is built from the
    * type, the folder and the retrieve flags.
    */
   private final Map<String, List<ResultRow>[]> gudSelectResultCache = Collections.synchronizedMap(new HashMap());
   private final Set<Long> mappedLGUIDS = Collections.synchronizedSet(new HashSet<Long>());
   private final Set<String> ackedDeviceRecordIDs = Collections.synchronizedSet(new HashSet<String>());

   /**
    * Collects out-of-date records for one type and folder into rO. It queries once per cache key
    * and then repeatedly drains the cached rows until a stop condition holds. It marks rO as
    * having more pending unless everything was retrieved. Rows that are taken get their ids added
    * to rejectedInsertRecords, so a later pass or call skips them.
    */
   private void retrieveOODRecords(TSSAccountID accountId, DeviceID deviceId, String folder, FieldID type, RetrieveObject rO, boolean useSyncTime, boolean retrieveBackup, boolean retrieveDeletes, boolean returnOrderByMod, SessionInfo sessionInfo, int scaType, boolean partOfRegularRetrieve, long folderGudRecordID, long inboxFolderGudRecordID, Set<String> rejectedInsertRecords, Set<String> rejectedUpdateRecords, MappedURI uri) throws PersistenceException {
      Map<Long, ResultRow> map = new HashMap();
      List<CGudRecordDetails> lguidDetails = new ArrayList();
      List<ResultRow> fieldLevelLguids = new ArrayList();
      Collection<ResultRow> softDelLguids = new ArrayList();
      Collection<ResultRow> deleted = new ArrayList();
      boolean isASRetrieveLimitReached = false;
      int maxCount = rO.getMaxRecordCount();
      // Inspection cap: 50 by default and unlimited for SyncML. When the device asks for at least
      // that many, the cap becomes maxCount + 1, so that filling exactly maxCount does not by
      // itself count as the end. For example, maxCount 100 gives a cap of 101, while maxCount 10
      // keeps the cap at 50.
      int maxRecordsToInspect = 50;
      int recordsInspected = 0;
      String userName = sessionInfo.getLoginName();
      if (sessionInfo.getProtocolType() == SyncProtocol.SYNCML) {
         maxRecordsToInspect = Integer.MAX_VALUE;
      }

      if (maxCount >= maxRecordsToInspect) {
         maxRecordsToInspect = maxCount;
         // This guard keeps maxCount + 1 from overflowing when maxCount is Integer.MAX_VALUE.
         if (maxCount < Integer.MAX_VALUE) {
            maxRecordsToInspect = maxCount + 1;
         }
      }

      // query results are cached per type, folder and retrieve flags
      String key = type.getValue() + ";" + folderGudRecordID + ";" + useSyncTime + retrieveBackup + retrieveDeletes + returnOrderByMod;
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2434, 0, "key=" + key);
      }

      List<ResultRow>[] results = (List[])this.gudSelectResultCache.get(key);
      Iterator i;
      ResultRow r;
      if (results == null) {
         // The exclusion sets are cleared only when no query is cached yet, so ids collected
         // during earlier calls still apply while cached rows are being consumed.
         if (this.gudSelectResultCache.isEmpty()) {
            this.mappedLGUIDS.clear();
            this.ackedDeviceRecordIDs.clear();
         }

         results = new LinkedList[2];
         results[0] = new LinkedList();
         results[1] = new LinkedList();
         FilterNode fn;
         int emailrecs;
         Bounds _bds;
         Bounds bds;
         boolean skipEmailSoftDeletes;
         boolean skipSoftDeletes;
         switch(scaType) {
         // This case uses no bounds, always disables order-by-modification, and inspects without
         // limit.
         case -27:
            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, false, (Bounds)null, results, true, sessionInfo, Integer.MAX_VALUE);
            break;
         case -26:
            fn = sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "EMail", true);
            _bds = FilterCacheEngine.getBoundsForFilter(fn, sessionInfo.getCalendar(), sessionInfo);
            bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(_bds, scaType, sessionInfo, sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(deviceId), userName, fn);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2463, 0, "Bounds (email): " + bds);
            }

            emailrecs = this.getOutOfDateMappedEmail(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, folder, folderGudRecordID, bds, sessionInfo, results, maxRecordsToInspect);
            // Email in a real folder is capped. If the query returned more than maxCount rows, the
            // retrieve is treated as limit-reached and soft deletes are not added, so rO ends with
            // more pending.
            isASRetrieveLimitReached = folderGudRecordID > 0L && emailrecs > maxCount;
            skipEmailSoftDeletes = folderGudRecordID > 0L && results[0].size() + results[1].size() > maxCount;
            if (bds != null && !skipEmailSoftDeletes) {
               this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, folderGudRecordID);
            }
            break;
         case -5:
            bds = FilterCacheEngine.getBoundsForFilter(sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "Note", false), sessionInfo.getCalendar(), sessionInfo);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2517, 0, "Bounds (note): " + bds);
            }

            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, bds, results, false, sessionInfo, maxRecordsToInspect);
            if (bds != null) {
               this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, 0L);
            }
            break;
         case -3:
            fn = sessionInfo.getDeviceFilterMap().getFilterNode(deviceId, "Event", true);
            _bds = FilterCacheEngine.getBoundsForFilter(fn, sessionInfo.getCalendar(), sessionInfo);
            bds = DeviceFilters.getBoundsAdjustedForDeviceSyncTimeLimits(_bds, scaType, sessionInfo, sessionInfo.getDeviceFilterMap().getDeviceNameFromDeviceID(deviceId), userName, fn);
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2489, 0, "Bounds (event): " + bds);
            }

            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, bds, results, false, sessionInfo, maxRecordsToInspect);
            // For ActiveSync devices, the soft-delete lookup is skipped when the rows already
            // exceed maxCount, and the limit flag is set instead.
            skipSoftDeletes = sessionInfo.getDeviceType().isActiveSyncDevice() && results[0].size() + results[1].size() > maxCount;
            if (bds != null) {
               if (!skipSoftDeletes) {
                  this.getSoftDeletes(sessionInfo, accountId, deviceId, type, results, bds.startBoundGmt, 0L);
               } else {
                  isASRetrieveLimitReached = true;
               }
            }
            break;
         default:
            this.getOutOfDateMapped(accountId, deviceId, type, useSyncTime, retrieveBackup, retrieveDeletes, returnOrderByMod, (Bounds)null, results, false, sessionInfo, maxRecordsToInspect);
         }

         // Results are cached before any rows are consumed. Rows removed below therefore shrink
         // the cached lists, and later calls resume from what remains. The NOC is set from the
         // full row count and reduced below for each row that gets dropped.
         this.gudSelectResultCache.put(key, results);
         sessionInfo.setNOC(OreDB.fieldIDToFieldName(type), results[0].size() + results[1].size());
      }

      boolean hitMaxCount = false;
      // This block only logs.
      if (!this.mappedLGUIDS.isEmpty() || !this.ackedDeviceRecordIDs.isEmpty()) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2553, 0, "mappedLGUIDS=" + this.mappedLGUIDS + " and ackedDeviceRecordIDs=" + this.ackedDeviceRecordIDs);
         }
      }

      // Each pass drains the cached rows into rO. The work can be abandoned at several checkpoints
      // when the thread is unbound or a quit is requested; in that case rO is left without the
      // completion or more-pending marking.
      do {
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         i = results[1].iterator();

         while(i.hasNext()) {
            if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
               return;
            }

            r = (ResultRow)i.next();
            Long longGudId = r.tsGudRecordId;
            // A row whose id was mapped or acked since the query ran is dropped from the cache and
            // its id removed from the set, so each exclusion is used once.
            if (!this.mappedLGUIDS.contains(longGudId) && !this.ackedDeviceRecordIDs.contains(r.mDeviceRecordId)) {
               String stringGudId = String.valueOf(r.tsGudRecordId);
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2575, 0, "results[1] gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", and tsLogicalDel=" + r.tsLogicalDel);
               }

               // The row is taken only if it was not taken or rejected before and its device id
               // was not rejected. An id marked ungettable is still taken when the row is a
               // logical delete, since a delete needs no record contents.
               if (!rejectedInsertRecords.contains(stringGudId) && (r.mDeviceRecordId == null || !rejectedUpdateRecords.contains(r.mDeviceRecordId)) && (!this.ungettableLGUIDs.contains(longGudId) || isLogicalDel(r.tsLogicalDel))) {
                  fieldLevelLguids.add(r.copy());
                  rejectedInsertRecords.add(stringGudId);
               }
               continue;
            }

            i.remove();
            this.mappedLGUIDS.remove(longGudId);
            this.ackedDeviceRecordIDs.remove(r.mDeviceRecordId);
         }

         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         this.fieldLevelChangeIntoRetrieveObject(rO, fieldLevelLguids, accountId, type, this.getFieldID(folder), deviceId, sessionInfo);
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         i = results[0].iterator();

         while(i.hasNext()) {
            if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
               return;
            }

            r = (ResultRow)i.next();
            Long longGudId = r.tsGudRecordId;
            if (!this.mappedLGUIDS.contains(longGudId) && !this.ackedDeviceRecordIDs.contains(r.mDeviceRecordId)) {
               String stringGudId = String.valueOf(r.tsGudRecordId);
               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2620, 0, "gid=" + r.tsGudRecordId + ", did=" + r.mDeviceRecordId + ", and tsLogicalDel=" + r.tsLogicalDel);
               }

               if (!rejectedInsertRecords.contains(stringGudId) && (r.mDeviceRecordId == null || !rejectedUpdateRecords.contains(r.mDeviceRecordId)) && (!this.ungettableLGUIDs.contains(longGudId) || isLogicalDel(r.tsLogicalDel))) {
                  // Email rows carrying folder id -100 are treated as being in a folder
                  // unsupported for the current clients. If the device holds the row, a one-byte
                  // short value is set, which routes it to the soft-delete list. If the device
                  // does not hold it, the row is simply dropped.
                  if (scaType == -26 && r.tsFolderGudRecordId == -100L) {
                     if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                           XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2636, 0, "soft-deleting this email because it resides in a folder not supported for current clients");
                        }

                        r.tsShortValue = new byte[1];
                     } else {
                        if (XLog.isLoggable(XLog.FINEST)) {
                           XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2642, 0, "skipping email, resides in a folder not supported for current clients");
                        }

                        sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                        i.remove();
                        continue;
                     }
                  }

                  // Routing: rows with a short value become soft deletes; live rows are fetched in
                  // full later; logical deletes the device holds become deletes; logical deletes
                  // the device never had are discarded.
                  if (r.tsShortValue != null) {
                     softDelLguids.add(r.copy());
                  } else if (!isLogicalDel(r.tsLogicalDel)) {
                     map.put(longGudId, r);
                     lguidDetails.add(new CGudRecordDetails(longGudId, r.tsCache3));
                  } else if (r.mDeviceRecordId != null && r.mDeviceRecordId.length() > 0) {
                     deleted.add(r.copy());
                  } else {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2667, 0, "Item is logical deleted and is not on the device");
                     }

                     sessionInfo.reduceNOC(OreDB.fieldIDToFieldName(type));
                     i.remove();
                  }

                  rejectedInsertRecords.add(stringGudId);
                  // Only full records and deletes count toward maxCount. Soft deletes and
                  // field-level rows do not.
                  if (map.size() + deleted.size() >= maxCount) {
                     if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2674, 0, "hit max count:" + maxCount);
                     }

                     hitMaxCount = true;
                     break;
                  }
                  continue;
               }
               continue;
            }

            i.remove();
            this.mappedLGUIDS.remove(longGudId);
            this.ackedDeviceRecordIDs.remove(r.mDeviceRecordId);
         }

         // This is the running total across passes. It bounds how many passes continue when
         // filters keep rejecting rows.
         recordsInspected += map.size() + deleted.size();
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2686, 0, "Retrieving LGUIDs");
         }

         rO.setStartTime(System.currentTimeMillis());
         this.putResultRowsIntoRetrieveObject(rO, map, lguidDetails, deleted, softDelLguids, accountId, type, this.getFieldID(folder), deviceId, uri, sessionInfo, partOfRegularRetrieve, inboxFolderGudRecordID, folderGudRecordID);
         if (ThreadPool.getInstance().isThreadUnbound() || Dispatch.isQuitRequested(false)) {
            return;
         }

         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2698, 0, String.format("hit max count: %s, maxCount=%d, count=%d, recordsInspected=%d, maxRecordsToInspect=%d", hitMaxCount, maxCount, rO.getCountThatPassedFilters(), recordsInspected, maxRecordsToInspect));
         }

         // The loop stops on the AS limit, when the cached rows were exhausted without reaching
         // maxCount, when enough records passed the filters, when the size or time limit is
         // exceeded, or when the inspection cap is reached.
         if (isASRetrieveLimitReached || !hitMaxCount || rO.getCountThatPassedFilters() >= maxCount || rO.exceededMaxSize() || rO.exceededTimeLimit(sessionInfo.getDeviceType()) || recordsInspected >= maxRecordsToInspect) {
            break;
         }

         // records were filtered out, so fetch again for the remaining count
         maxCount -= rO.getCountThatPassedFilters();
         hitMaxCount = false;
         map.clear();
         lguidDetails.clear();
         fieldLevelLguids.clear();
         softDelLguids.clear();
         deleted.clear();
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2743, 0, "records filtered out so re-retrieving, maxCount=" + maxCount + ", rejectedInsertRecords=" + rejectedInsertRecords + ", and rejectedUpdateRecords=" + rejectedUpdateRecords);
         }
      } while(true);

      // Completion is recorded only when the rows were exhausted with no limit hit. Otherwise the
      // device is told more records are pending.
      if (!isASRetrieveLimitReached && !hitMaxCount && !rO.exceededMaxSize() && !rO.exceededTimeLimit(sessionInfo.getDeviceType()) && recordsInspected < maxRecordsToInspect) {
         if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.DBInt", "CafDB", "retrieveOODRecords", 2712, 0, String.format("retrieved everything for device %d for type %d (%s) in folder %s (%d)", deviceId.getValue(), scaType, AISManager.translatedApplicationNameFromPimType(scaType, Locale.ENGLISH), folder, folderGudRecordID));
         }

         AISManager.getInstance().setSyncCompleted(accountId, userName, scaType);
         if (AISManager.getInstance().isAISEnabled(userName, scaType) && AISState.NORMAL_STATE == AISManager.getInstance().getState(accountId, userName, scaType)) {
            AFSManager.getInstance().getFilterDays(accountId, userName, deviceId.getValue(), scaType);
         }

         AFSManager.getInstance().setSyncCompleted(accountId, userName, deviceId.getValue(), scaType);
      } else {
         rO.setMorePending();
      }
   }
}
