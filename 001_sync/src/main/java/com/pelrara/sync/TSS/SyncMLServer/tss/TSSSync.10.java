package com.pelrara.sync.TSS.SyncMLServer.tss;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.ClearRecordMappingForDevRecordID;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TSSSync extends SyncSyncBase {

    private transient HTTPActionMgr actionMgr = null;
    private String tssSessionId = null;
    protected transient TSSSession session = null;

    protected String serverURI;
    protected String clientURI;
    protected String anchorLastClient = null;
    private String anchorNextClient = null;
    protected String anchorLastServer = null;
    protected String anchorNextServer = null;
    private String clientVersion = null;

    /**
     * This runs parallel to infoTypes: folders[i] goes with infoTypes[i].
     */
    private String[] folders;        // folder list
    private String[] infoTypes;      // info type

    private String virtualInfoType;
    private String virtualFolder;

    /**
     * When set, the array is read at the same index as infoTypes and folders.
     */
    private boolean [] waitingForSyncAlertResponse = null;
    private boolean backendException = false;
    protected boolean syncTypeIsResume = false;
    private boolean syncTypeIsRefresh = false;
    private boolean syncTypeServerSends = true;
    private boolean syncTypeClientSends = true;

    private boolean refreshRequired = false;
    private boolean refreshRequiredKnownByClient = false;
    private boolean refreshDone = true;
    private boolean gotAlertStatus = false;

    /** Incoming chunked data that is waiting for more parts. */
    private ChunkedItemQueue queuedReceivedChunkedData = null;

    /** Database name of this sync. */
    private String db;
    // keys of both map levels begin with the msgID followed by '/'
    private Map<String, Map<String, SyncItem[]>> sentSyncElements = new ConcurrentHashMap<String, Map<String, SyncItem[]>>();

    private int otherSyncActiveCount = 0;

    /** encapsulation to handle oversize SyncML messages -- null when not in use */
    protected ChunkedItemQueue outgoingChunkedItem = null;

    private transient boolean retrievesFinished;

    private final Set<String> ackedUnmappedAdds = new HashSet<String>();

    private final Set<String> ackedFailuresToRetryNextSession = new HashSet<String>();

    private final Map<String, String> addInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> addFolders = Collections.synchronizedMap(new HashMap<String, String>());

    private final Map<String, String> modInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> modFolders = Collections.synchronizedMap(new HashMap<String, String>());

    private final List<SftDelDTO> unackedSftDeletesForResume = new ArrayList<SftDelDTO>();

    // Counters
    private int addsIn = 0;
    private int updatesIn = 0;
    private int deletesIn = 0;
    private int deletesInFailed = 0;
    private int addsOut = 0;
    private int addsOutFailed = 0;
    private int updatesOut = 0;
    private int updatesOutFailed = 0;
    private int deletesOut = 0;
    private int deletesOutFailed = 0;
    private int movesOut = 0;
    private int movesOutFailed = 0;
    private int deviceFullCount = 0;
    private int recordTooLargeCount = 0;

    private int recordsOutCount = 0;
    private transient int recordsOutCountInPreviousMsgs;
    private int recordsOutLimit;

    private transient boolean hadUpdatesOnSftDels = false;


    /**
     * Only the first info type and folder are consulted, so both arrays must have at least one
     * element. An ignored DB never expects pending maps. Otherwise maps are expected exactly when
     * at least one add is still recorded in addInfoTypes.
     */
    protected boolean expectingPendingMaps() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingPendingMaps", 5204, 0);
        }
        if (session.isIgnoreDB(infoTypes[0], folders[0])) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingPendingMaps", 5208, 0,
                    "Not excepting Pending Maps from Ignored DB" + infoTypes[0] + folders[0]);
            }
            return false;
        } else {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingPendingMaps", 5212, 0,
                    "addInfoTypes.size() = " + addInfoTypes.size() + " and addInfoTypes = " + addInfoTypes);
            }
            return !addInfoTypes.isEmpty();
        }
    }

    /** Logs the state of this sync at FINEST level. */
    @SuppressWarnings("nls")
    protected void dump() {
        if (!XLog.isLoggable(XLog.FINEST)) {
            return;
        }

        StringBuilder sb = new StringBuilder(1024);

        sb.append("tssSessionId=");
        sb.append(tssSessionId);

        sb.append(", serverURI=");
        sb.append(serverURI);

        sb.append(", clientURI=");
        sb.append(clientURI);

        sb.append(", anchorLastClient=");
        sb.append(anchorLastClient);

        sb.append(", anchorNextClient=");
        sb.append(anchorNextClient);

        sb.append(", anchorLastServer=");
        sb.append(anchorLastServer);

        sb.append(", anchorNextServer=");
        sb.append(anchorNextServer);

        sb.append(", clientVersion=");
        sb.append(clientVersion);

        sb.append(", virtualFolder=");
        sb.append(virtualFolder);

        sb.append(", virtualInfoType=");
        sb.append(virtualInfoType);

        // This walks infoTypes by index and reads folders at the same index, so folders must be at
        // least as long as infoTypes.
        for (int i = 0; i < infoTypes.length; i++) {
            sb.append(", i="); sb.append(i);
            sb.append(", folder=");
            sb.append(folders[i]);
            sb.append(", infoType=");
            sb.append(infoTypes[i]);
            sb.append(", waitingForSyncAlertResponse=");
            // A null response array is shown as false for every index instead of failing.
            sb.append((waitingForSyncAlertResponse != null) && waitingForSyncAlertResponse[i]);
        }

        sb.append(", syncTypeIsRefresh=");
        sb.append(syncTypeIsRefresh);
        sb.append(", syncTypeServerSends=");
        sb.append(syncTypeServerSends);
        sb.append(", syncTypeClientSends=");
        sb.append(syncTypeClientSends);
        sb.append(", syncTypeIsResume=");
        sb.append(syncTypeIsResume);

        sb.append(", refreshRequired=");
        sb.append(refreshRequired);
        sb.append(", refreshRequiredKnownByClient=");
        sb.append(refreshRequiredKnownByClient);
        sb.append(", refreshDone=");
        sb.append(refreshDone);

        sb.append(", gotAlertStatus=");
        sb.append(gotAlertStatus);

        sb.append(", alertSentMsgID/CmdID=");
        sb.append(alertSentMsgID);
        sb.append('/');
        sb.append(alertSentCmdID);

        if (queuedReceivedChunkedData != null) {
            sb.append(", queuedReceivedChunkedData.incomingID=");
            sb.append(queuedReceivedChunkedData.incomingID);
            sb.append(", .size=");
            sb.append(queuedReceivedChunkedData.incomingSize);
            sb.append(", .queuedSize=");
            sb.append(queuedReceivedChunkedData.incomingQueuedSize());
        }

        sb.append(", sentSyncElements.size()=");
        sb.append(sentSyncElements.size());

        sb.append(", otherSyncActiveCount=");
        sb.append(otherSyncActiveCount);

        if (outgoingChunkedItem != null) {
            sb.append(", outgoingChunkedItem.outgoingID=");
            sb.append(outgoingChunkedItem.outgoingID);
            sb.append(", .outStringDataLengthUTF8=");
            sb.append(outgoingChunkedItem.outStringDataLengthUTF8);
            sb.append(", .outgoingWrittenLengthUTF8=");
            sb.append(outgoingChunkedItem.outgoingWrittenLengthUTF8);
            sb.append(", .outgoingIndex=");
            sb.append(outgoingChunkedItem.outgoingIndex);
            sb.append(", .outgoingCommittedIndex=");
            sb.append(outgoingChunkedItem.outgoingCommittedIndex);
            sb.append(", .outgoingLastChunk=");
            sb.append(outgoingChunkedItem.outgoingLastChunk);
        }

        sb.append(", ackedUnmappedAdds.size()=");
        sb.append(ackedUnmappedAdds.size());

        sb.append(", ackedFailuresToRetryNextSession.size()=");
        sb.append(ackedFailuresToRetryNextSession.size());

        sb.append(", addsIn=");
        sb.append(addsIn);
        sb.append(", updatesIn=");
        sb.append(updatesIn);
        sb.append(", deletesIn=");
        sb.append(deletesIn);
        sb.append(", deletesInFailed=");
        sb.append(deletesInFailed);
        sb.append(", addsOut=");
        sb.append(addsOut);
        sb.append(", addsoutFailed=");
        sb.append(addsOutFailed);
        sb.append(", updatesOut=");
        sb.append(updatesOut);
        sb.append(", updatesOutFailed=");
        sb.append(updatesOutFailed);
        sb.append(", deletesOut=");
        sb.append(deletesOut);
        sb.append(", deletesOutFailed=");
        sb.append(deletesOutFailed);
        sb.append(", movesOut=");
        sb.append(movesOut);
        sb.append(", movesOutFailed=");
        sb.append(movesOutFailed);
        sb.append(", deviceFullCount=");
        sb.append(deviceFullCount);
        sb.append(", recordTooLargeCount=");
        sb.append(recordTooLargeCount);

        sb.append(", recordsOutCount=");
        sb.append(recordsOutCount);
        sb.append(", recordsOutCountInPreviousMsgs=");
        sb.append(recordsOutCountInPreviousMsgs);
        sb.append(", recordsOutLimit=");
        sb.append(recordsOutLimit);

        sb.append(", addInfoTypes=");
        sb.append(addInfoTypes);
        sb.append(", addFolder=");
        sb.append(addFolders);

        sb.append(", modInfoTypes=");
        sb.append(modInfoTypes);
        sb.append(", modFolders=");
        sb.append(modFolders);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "dump", 5355, 0, sb.toString());
        }
    }

    protected void sendAction(ActionView ao) throws IOException {
        sendAction(ao.getActionObject());
    }

    /**
     * With no TSS session ID the session sends on its own; otherwise the send goes through this
     * sync's action manager.
     */
    protected void sendAction(ActionObject ao) throws IOException {
        if (tssSessionId == null) {
            session.sendAction(ao);
        } else {
            session.sendAction(actionMgr, ao);
        }
    }

    protected void clearInputActions() {
        session.clearInputActions();
    }

    /**
     * The flag is set before the exception is passed on, so callers can tell afterwards that the
     * backend failed even though the exception itself is thrown.
     */
    protected ActionObject receiveAction() throws SyncException {
        ActionObject ao = null;
        try {
            ao = session.receiveAction();
        } catch (SyncException e1) {
            backendException = true;
            throw e1;
        }
        return ao;
    }

    /**
     * A pending sync alert holds back sending before the base class is asked.
     */
    public boolean readyToSend() {
        try {
            if (waitingForSyncAlertResponse()) {
                return false;
            }
            return super.readyToSend();
        } catch (SyncException e) {
            // an exception is treated as not ready
            return false;
        }
    }

    public String getDB() {
        return this.db;
    }

    /**
     * Removes an unacknowledged soft delete and clears its record mapping.
     */
    public boolean removeUnackSftDelete(String aDeviceRecordID) {
        boolean removed = false;
        // DTO built only as a lookup key
        if (unackedSftDeletesForResume.remove(new SftDelDTO(aDeviceRecordID, "", true))) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "removeUnackSftDelete", 5463, 0,
                        "Removing sftDel " + aDeviceRecordID);
            }
            // Remove the record mapping for just this soft delete
            try {
                long accountId = UserCacheManager.getInstance().getAccountId(session.userName);
                // Each lookup goes ahead only when the previous one did not return its sentinel
                // (-1 for the account, -2 for the device). In that case nothing is cleared and no
                // error is reported.
                if (-1L != accountId) {
                    long deviceId = UserCacheManager.getInstance().getDeviceIdCached(session.userName, accountId, session.deviceName);
                    if (-2L != deviceId) {
                        ClearRecordMappingForDevRecordID.execute(accountId, aDeviceRecordID, deviceId);
                    }
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "removeUnackSftDelete", 5485, 0,
                            "Unable to clear the soft delete for " + aDeviceRecordID, e);
                }
            }
            // This is set only when an entry was really removed. An unknown ID returns false and
            // leaves the flag alone.
            hadUpdatesOnSftDels = true;
            removed = true;
        }
        return removed;
    }

    /**
     * Records an unacknowledged soft delete unless it is already recorded.
     */
    public boolean addUnackSftDelete(SftDelDTO aSftDel) {
        boolean added = false;
        // Duplicates are decided by SftDelDTO equality through a linear scan of the list. A repeat
        // returns false and does not set the change flag.
        if (unackedSftDeletesForResume.contains(aSftDel)) {
            return added;
        }
        // Adding at the end keeps insertion order, which getUnackedSftDeletesForResume promises to
        // its callers.
        unackedSftDeletesForResume.add(aSftDel);
        hadUpdatesOnSftDels = true;
        added = true;

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "addUnackSftDelete", 5508, 0,
                    "Added sftDel " + aSftDel);
        }
        return added;
    }

    /**
     * Return records in the order that they were added to the unacked records list.
     */
    public Collection<SftDelDTO> getUnackedSftDeletesForResume() {
        // This returns the live list, not a copy. Changes made by the caller change this sync's
        // resume state.
        return unackedSftDeletesForResume;
    }

    /**
     * Return the number of unacknowledged soft deletes not marked for the next session.
     */
    private int getNumberOfSftDelsToSend() {
        int count = 0;
        Iterator<SftDelDTO> iter = unackedSftDeletesForResume.iterator();
        while (iter.hasNext()) {
            SftDelDTO sftDel = iter.next();
            if (sftDel.isMarkedForNextSession()) {
                continue;
            }
            count++;
        }
        return count;
    }

    public String[] getInfoTypes() {
        return this.infoTypes;
    }

    public String[] getFolders() {
        return this.folders;
    }

    public String getVirtualInfoType() {
        return this.virtualInfoType;
    }

    public String getVirtualFolder() {
        return this.virtualFolder;
    }

    public boolean doneRetrieval() {
        return retrievesFinished;
    }

    /**
     * The limit comes from the session for the good info type each time it is asked; the
     * recordsOutLimit field is not read here.
     */
    public int getRecordsOutLimit() {
        return this.session.recordCountLimit(getGoodInfoTypeFromVirtual(virtualInfoType));
    }
    public int getRecordsOutCount() {
        return this.recordsOutCount;
    }

    public boolean isSlowSyncing() {
        return syncTypeIsRefresh;
    }

    public String toString() {
        return "TssSync:" + db;
    }

    /**
     * Moves all pending message state onto msgId: the outgoing chunk, the alert's msgID and every
     * key in sentSyncElements. Afterwards, statuses that arrive under the new msgID can find the
     * elements that were sent before.
     */
    public void normalizeSyncStatus(String oldmsgId, String msgId) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5649, 0);
        }
        if (outgoingChunkedItem != null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5653, 0,
                        "Normalizing:" + outgoingChunkedItem.outgoingPendingMsgID + " to " + msgId);
            }
            outgoingChunkedItem.outgoingPendingMsgID = msgId;
        }
        // A null oldmsgId moves the alert to msgId no matter which message it was sent in.
        // Otherwise the alert moves only if it was sent in oldmsgId, compared without regard to
        // case.
        if (oldmsgId == null || oldmsgId.equalsIgnoreCase(alertSentMsgID)) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5659, 0,
                        "Normalizing alert from " + oldmsgId + " to new " + msgId);
            }
            alertSentMsgID = msgId;
        }
        HashMap<String, Map<String, SyncItem[]>> res = new HashMap<String, Map<String, SyncItem[]>>(sentSyncElements.size());
        Iterator<Map.Entry<String, Map<String, SyncItem[]>>> iter = sentSyncElements.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Map<String, SyncItem[]>> entry = iter.next();
            String key = entry.getKey();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5670, 0,
                        "key;" + key);
            }
            Map<String, SyncItem[]> map = entry.getValue();
            Map<String, SyncItem[]> res2 = new HashMap<String, SyncItem[]>(map.size());
            Iterator<Map.Entry<String, SyncItem[]>> it = map.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, SyncItem[]> entry2 = it.next();
                String key2 = entry2.getKey();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5679, 0,
                            "key2;" + key2);
                }
                // Each inner key keeps everything after its first '/' and gets the new msgID as
                // prefix, so "3/7" becomes "5/7" for msgId "5". A key with no '/' gives indexOf -1
                // and substring(0), so "abc" is kept whole as "5/abc". Keys that differ only in
                // their prefix end up as one key, and only one of their values survives.
                res2.put(msgId + "/" + key2.substring(key2.indexOf('/') + 1), entry2.getValue());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5681, 0,
                            "newkey2" + msgId + "/" + key2.substring(key2.indexOf('/') + 1));
                }
            }
            // The outer keys are rewritten the same way as the inner ones, which keeps the
            // "msgID/" prefix rule of the field true for both map levels.
            res.put(msgId + "/" + key.substring(key.indexOf('/') + 1), res2);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5685, 0,
                        "newkey" + msgId + "/" + key.substring(key.indexOf('/') + 1));
            }
        }
        // The rebuilt map takes the place of the old one completely, so no entry keyed by an old
        // msgID is left behind.
        sentSyncElements.clear();
        sentSyncElements = res;
    }
}
