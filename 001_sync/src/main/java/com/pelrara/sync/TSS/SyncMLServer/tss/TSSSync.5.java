package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionFolderTypeMap;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderTypeMap;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

public class TSSSync extends SyncSyncBase {
    protected transient TSSSession session = null;

    // folders and their info types, index by index
    private String[] folders;
    private String[] infoTypes;

    private boolean syncTypeClientSends = true;
    private boolean needToSendOneWayAlert = false;

    // items received from the client, relayed to the server in endReceiveItems()
    private transient List<SyncItem> receivedAdds;
    private transient List<SyncItem> receivedReplaces;
    private transient List<SyncItem> receivedDeletes;
    private transient List<SyncItem> receivedSoftDeletes;
    private transient List<SyncItem> receivedCopies;
    private transient List<SyncItem> receivedMoves;

    private transient Map<String, SyncStatus> receivedAddStatuses;
    private transient Map<String, SyncStatus> receivedReplaceStatuses;
    private transient Map<String, SyncStatus> receivedDeleteStatuses;
    private transient Map<String, SyncStatus> receivedSoftDeleteStatuses;
    private transient Map<String, SyncStatus> receivedCopyStatuses;
    private transient Map<String, SyncStatus> receivedMoveStatuses;

    /**
     * The add, del and sftdel flags select the action that is sent. del or sftdel sends a delete
     * record, with sftdel marking it as deleted by the device filter, and otherwise an
     * ActionRecord is built with add. Empty input returns without any server traffic.
     */
    private void relayUpdatesToServer(Collection<SyncItem> items, Map<String, SyncStatus> statuses, boolean add, boolean del, boolean sftdel)
    throws SyncException 
    {
        if (items.isEmpty()) {
            return; // nothing to send
        }

        int recordCount = 0;
        Set<String> batchedItems = new HashSet<>();
        Iterator<SyncItem> i;
        
        // ask the server for a folder+objtype mapping for all items under add, del and replace objects
        ActionFolderTypeMap AFTM = null;
        // The folder/type map is only requested when there is more than one info type. With a
        // single type, every item goes to folders[0] and infoTypes[0], with no extra request and
        // response.
        if (this.infoTypes.length > 1) {
            ActionRetrieveFolderTypeMap ARFTM = new ActionRetrieveFolderTypeMap();
            List<String> v_DeviceIDs = new ArrayList<String>();
            List<String> v_folders   = new ArrayList<String>();
            List<String> v_types     = new ArrayList<String>();
            i = items.iterator();
            SyncItem item;
            while (i.hasNext()) {
                item = (SyncItem)i.next();
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "relayUpdatesToServer", 2463, 0,
                                 "item.source=" + item.source );
                v_DeviceIDs.add(new DeviceRecordID(item.source).toString());
            }
            for (int ii=0; ii<infoTypes.length; ii++) {
                v_folders.add(this.folders[ii]);
                v_types.add(this.infoTypes[ii]);
            }
            // Pad the shorter lists with "0" entries so that the device IDs,
            // folders and types all have the same count
            if (v_DeviceIDs.size()<v_types.size()){
               while (v_DeviceIDs.size()!=v_types.size())
                   v_DeviceIDs.add("0");
            }
            if (v_types.size()<v_DeviceIDs.size()){
               while (v_types.size()!=v_DeviceIDs.size()){
                   v_types.add("0");
                   v_folders.add("0");
               }
            }
            
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "relayUpdatesToServer", 2486, 0,
                                     "v_DeviceIDs.size() = " + v_DeviceIDs.size() + ", v_types.size()=" + 
                                     v_types.size() + ", and v_folders.size()=" + v_folders.size() );
            ARFTM.addDeviceRecordIDs(v_DeviceIDs);
            ARFTM.addFoldersAndTypes(v_folders, v_types);
            try {
                sendAction(ARFTM);
            } 
            catch (IOException e) {
                session.logExceptionAtCalculatedLevel(null,e);
            }
            // The reply is read even if sending the request failed, because the IOException above
            // is only logged.
            AFTM = new ActionFolderTypeMap(receiveAction());
        }

        i = items.iterator();
        while (i.hasNext()) {
            SyncItem item = (SyncItem) i.next();
            String folder = this.folders[0];
            String infoType = this.infoTypes[0];
            DeviceRecordID devid = new DeviceRecordID(item.source);  
            if (null != AFTM) {
                folder   = AFTM.getFolderForDeviceRecordID(devid);
                infoType = AFTM.getTypeForDeviceRecordID(devid);
            }
            if (del || sftdel) {
                // A delete whose folder or type the map could not resolve is answered with status
                // 211 and is never sent to the server.
                if (folder == null || infoType == null) {
                    statuses.put(item.source, new SyncStatus("211"));
                    continue;
                }
                ActionDeleteRecord adr = new ActionDeleteRecord(new DeviceRecordID(item.source), TSSType.getModTime(item.version), folder, infoType);
                if (sftdel) adr.deletedByDeviceFilter();
                try {
                    sendAction(adr);
                    batchedItems.add(item.source);
                }
                catch (Exception e) {
                    session.logExceptionAtCalculatedLevel(null,e);
                    // This status is keyed by the normalized DeviceRecordID string, while the
                    // other paths key by the raw item.source. getItemStatusFromServer looks up the
                    // normalized form.
                    statuses.put(devid.toString(), new SyncStatus("500"));
                    continue;
                }
            } else {
                ActionRecord update;

                try {
                    update = makeActionRecord(item, add);
                    if (null == update) {
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "relayUpdatesToServer", 2548, 0, "Item:" + item.mimeType + " cannot be converted to an ActionRecord");
                        statuses.put(item.source, new SyncStatus("500"));
                        dumpItemOnError(item, null);
                        continue;
                    }
                    // Updates to a record whose earlier move failed get status 419 and are
                    // skipped, so they do not overwrite the server copy.
                    if (session.hasRecordFailedOnMove(update.getDeviceRecordID().getValue())) {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "relayUpdatesToServer", 2555, 0, "the previous move for this has failed. Ignore this update");
                        statuses.put(item.source, new SyncStatus("419"));
                        continue;
                    }
                } catch (TSSType.TypeException e) {
                    statuses.put(item.source, e.status);
                    continue;
                } catch (Exception e) {
                    statuses.put(item.source, new SyncStatus("500"));
                    dumpItemOnError(item, e);
                    continue;
                }
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "relayUpdatesToServer", 2575, 0,
                                     "infoType = " + infoType + ", "
                                     + "update.getInfoType() = " + update.getInfoType() + ", "
                                     + "folder = " + folder + ", and "
                                     + "update.folder() = " + update.getFolder());
                try {
                    sendAction(update);
                    batchedItems.add(item.source);
                }
                catch (Exception e) {
                    session.logExceptionAtCalculatedLevel(null,e);
                    statuses.put(item.source, new SyncStatus("500"));
                }
            }
            // Records that were skipped by continue are not counted toward the batch limit.
            // Records whose send failed are still counted.
            recordCount++;
            // The batch is flushed one record before the configured limit, so each batch holds at
            // most limit-1 records. For example, with a limit of 50, acks are collected after the
            // 49th record and the counter restarts at zero.
            if (recordCount >= Configuration.NTS_INTERNAL_HTTPACTIONMGR_BATCH_LIMIT.getInt()-1) {
                recordCount = 0;
                getRelayedUpdateAcksFromServer(statuses, add, del, sftdel, batchedItems);
                batchedItems.clear();
            }
        }
        // This collects acks for the final partial batch. If every record was flushed inside the
        // loop, recordCount is zero here and no extra round trip is made.
        if (recordCount > 0) {
            getRelayedUpdateAcksFromServer(statuses, add, del, sftdel, batchedItems); 
        } 
    }

    /**
     * Item data is logged only when dumping is enabled in the configuration, preferring string
     * data, then binary, then XML. Otherwise only the exception is logged, if there is one.
     */
    private void dumpItemOnError(SyncItem item, Exception e)
    {
        if ((null != item) && (Configuration.NTS_SYNCML_DUMP_RECORD_DATA_ON_EXCEPTIONS.getBoolean())) {
            if (item.getStringData() != null) {
                try {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        // The UTF-8 hex dump sits alongside the string form so that encoding
                        // problems can be seen in the log.
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "dumpItemOnError", 2617, 0, "record id=" + item.source + ", " + "record data(String)=" + item.getStringData() + ", " + "record data(UTF-8 Hex)=" + StringUtil.bytesToHexDump(item.getStringData().getBytes("UTF-8")), e);
                    }
                } catch (UnsupportedEncodingException uee) {
                    session.logExceptionAtCalculatedLevel(null,uee);
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "dumpItemOnError", 2624, 0, "record id=" + item.source + ", " + "record data(String)=" + item.getStringData(), e);
                    }
                }
            } else if (item.binaryData != null) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "dumpItemOnError", 2629, 0, "record id=" + item.source + ", " + "record data(Binary)=" + StringUtil.bytesToHexDump(item.binaryData), e);
                }
            } else if (item.xmlData != null) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "dumpItemOnError", 2635, 0, "record id=" + item.source + ", " + "record data(XML)=" + XML.encodeForDump((Element) item.xmlData), e);
                }
            }
        } else if (null != e) {
            session.logExceptionAtCalculatedLevel(null,e);
        }
    }

    private void relayCopiesToServer() {
    }

    private void relayMovesToServer() {
        Iterator<SyncItem> i = receivedMoves.iterator();
        while (i.hasNext()) {
            SyncItem item = i.next();
            SyncStatus status = new SyncStatus();
            // The status is registered under "parent/source" before any checks, so getMoveStatuses
            // finds an entry even when the move is rejected. It mutates this same object
            // afterwards.
            receivedMoveStatuses.put(item.sourceParent+"/"+item.source, status);

            String tgtID = item.source;
            String tgtFolder = item.sourceParent;
            if (null == tgtID || null == tgtFolder) {
                status.statusCode = "412"; 
                continue;
            }
            
            try {
                // Each move is sent on its own, followed by a last-record marker, and its ack is
                // awaited before the next move. Moves are therefore not batched like updates.
                sendAction(new ActionMoveRecordFolder(new DeviceRecordID(tgtID), new TSSDate(), "EMail", tgtFolder, true));
                sendAction(ActionLastRecordSent.ACTION);
                ActionObject ao = receiveAction();
                // Only an ack action type of -36 is read as an acknowledgement. Any other reply
                // marks the move as failed.
                if (ao.getActionType() == -36) {
                    ActionAckLastRecordSent ae = new ActionAckLastRecordSent(ao);
                    // Only the flag "F" counts as failure. "E" and any other value are treated as
                    // success.
                    if ("E".equals(ae.getAckFlag(0))) {
                        status.statusCode = "200";
                    } else if ("F".equals(ae.getAckFlag(0))) {
                        status.statusCode = "500";
                    } else {
                        status.statusCode = "200";
                    }
                }
                else {
                    status.statusCode = "500";
                }
            }
            catch (SyncException e) {
                session.logExceptionAtCalculatedLevel(null,e);
                // A SyncException with code 9 is reported as success. Any other code leaves the
                // status object as it was first constructed.
                if (e.getExcCode()==9) {
                    status.statusCode = "200";
                }
            } 
            catch (Exception e) {
                session.logExceptionAtCalculatedLevel(null,e);
                status.statusCode = "500";
            }
        }
    }

    @Override
    public void endReceiveItems() throws SyncException {
        /** relay updates to the server */
        relayUpdatesToServer(receivedAdds, receivedAddStatuses, true, false, false);
        relayUpdatesToServer(receivedReplaces, receivedReplaceStatuses, false, false, false);
        relayUpdatesToServer(receivedDeletes, receivedDeleteStatuses, false, true, false);
        relayUpdatesToServer(receivedSoftDeletes, receivedSoftDeleteStatuses, false, true, true);
        relayCopiesToServer();
        relayMovesToServer();
        
        // Loop thru and flush the data of each received updates list,
        // it is not needed once the updates have been relayed.
        cleanSyncItems(receivedAdds);
        cleanSyncItems(receivedReplaces);
        cleanSyncItems(receivedDeletes);
        cleanSyncItems(receivedSoftDeletes);
        cleanSyncItems(receivedCopies);
        cleanSyncItems(receivedMoves);
    }
    
    // list of records still on the receiving queue after updates have been sent up to the server
    private void cleanSyncItems(List<SyncItem> listItems) {
        if (null == listItems || listItems.isEmpty()) {
            return;
        }
        for (SyncItem si : listItems) {
            si.binaryData = null;
            si.setStringData(null);
            si.xmlData = null;
        }
    }

    private SyncStatus getItemStatusFromServer(Map<String, SyncStatus> statuses, String id, SyncItem item) {
        // The id is normalized through DeviceRecordID so that it matches how the server acks and
        // error statuses are keyed.
        Object statusObj = statuses.get((new DeviceRecordID(id)).toString());
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getItemStatusFromServer", 2777, 0, "Status Object " + statusObj);

        SyncStatus status;
        // A missing entry, including a null map lookup, yields 500 rather than null.
        if (!(statusObj instanceof SyncStatus)) {
            /* this can happen if the server received the update but its
             * response wasn't returned, as in the case of it shutting down
             * in the middle of the update.
             */
            status = new SyncStatus("500");
        } else {
            status = (SyncStatus)statusObj;
        }
        // The refs are written onto the stored status object itself, so repeated lookups of the
        // same id share that object.
        if (item.target!=null) status.targetRefs = new String[] {item.target};
        if (item.source!=null) status.sourceRefs = new String[] {item.source};
        return status;

    }

    @Override
    public SyncStatus[] getAddStatuses(SyncItem[] items) {
        // When the client is not the sending side, a single status is returned whatever the items:
        // 400 if a one-way alert is still pending, otherwise 200. The same rule applies in the
        // other status getters.
        if (!syncTypeClientSends) {
            return needToSendOneWayAlert ? new SyncStatus[] { new SyncStatus("400") } : new SyncStatus[] { new SyncStatus("200") };
        }
        // Once the session is gone, a single 500 is returned instead of one status per item.
        if (session.tssSessionGone())
            return new SyncStatus[] {new SyncStatus("500")};
        // A null or empty item array yields a single 412.
        if (items == null || items.length == 0) {
            return new SyncStatus[] { new SyncStatus("412") };
        }
        SyncStatus[] statuses = new SyncStatus[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i].source == null) {
                statuses[i] = new SyncStatus("412");
            } else {
                statuses[i] = getItemStatusFromServer(receivedAddStatuses, items[i].source, items[i]); 
            }
        }
        return statuses;
    }

    @Override
    public SyncStatus[] getReplaceStatuses(SyncItem[] items) {
        if (!syncTypeClientSends) {
            return needToSendOneWayAlert ? new SyncStatus[] { new SyncStatus("400") } : new SyncStatus[] { new SyncStatus("200") };
        }
        if (session.tssSessionGone())
            return new SyncStatus[] {new SyncStatus("500")};
        if (items == null || items.length == 0) {
            return new SyncStatus[] { new SyncStatus("412") };
        }
        SyncStatus[] statuses = new SyncStatus[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i].source == null) {
                statuses[i] = new SyncStatus("412");
            } else {
                statuses[i] = getItemStatusFromServer(receivedReplaceStatuses, items[i].source, items[i]); 
            }
        }
        return statuses;
    }

    @Override
    public SyncStatus[] getDeleteStatuses(SyncItem[] items, boolean sftdel, boolean archive) {
        if (!syncTypeClientSends) {
            return needToSendOneWayAlert ? new SyncStatus[] { new SyncStatus("400") } : new SyncStatus[] { new SyncStatus("200") };
        }
        if (session.tssSessionGone())
            return new SyncStatus[] {new SyncStatus("500")};
        if (items == null || items.length == 0) {
            return new SyncStatus[] { new SyncStatus("412") };
        }
        SyncStatus[] statuses = new SyncStatus[items.length];
        for (int i = 0; i < items.length; i++) {
            if (items[i].source == null) {
                statuses[i] = new SyncStatus("412");
            } else {
                if (sftdel)
                    statuses[i] = getItemStatusFromServer(receivedSoftDeleteStatuses, items[i].source, items[i]);
                else
                    statuses[i] = getItemStatusFromServer(receivedDeleteStatuses, items[i].source, items[i]); 
            }
            // For archive deletes, a success is reported as 210 instead of 200. Failures keep
            // their own code.
            if (archive && statuses[i].statusCode.equals("200")) {
                statuses[i].statusCode = "210";
            }
        }
        return statuses;
    }

    @Override
    public SyncStatus[] getCopyStatuses(SyncItem[] items) {
        if (!syncTypeClientSends) {
            return needToSendOneWayAlert ? new SyncStatus[] { new SyncStatus("400") } : new SyncStatus[] { new SyncStatus("200") };
        }
        if (session.tssSessionGone())
            return new SyncStatus[] {new SyncStatus("500")};
        if (items == null || items.length == 0) {
            return new SyncStatus[] { new SyncStatus("412") };
        }
        SyncStatus[] statuses = new SyncStatus[items.length];
        for (int i = 0; i < items.length; i++) {
            // Copy statuses need both source and target, and are looked up under "source/target".
            // Nothing in this class adds entries to that map, so they fall through to the 500
            // default.
            if (items[i].source == null || items[i].target == null) {
                statuses[i] = new SyncStatus("412");
            } else {
                statuses[i] = getItemStatusFromServer(receivedCopyStatuses, items[i].source+"/"+items[i].target, items[i]); 
            }
        }
        return statuses;
    }

    @Override
    public SyncStatus[] getMoveStatuses(SyncItem[] items) {
        if (! syncTypeClientSends) {
            return needToSendOneWayAlert ? new SyncStatus[] { new SyncStatus("400") } : new SyncStatus[] { new SyncStatus("200") };
        }
        if (session.tssSessionGone())
            return new SyncStatus[] {new SyncStatus("500")};
        if (items == null || items.length == 0) {
            return new SyncStatus[] { new SyncStatus("412") };
        }
        SyncStatus[] statuses = new SyncStatus[items.length];
        for (int i = 0; i < items.length; i++) {
            // Move statuses are looked up under "parent/source", which is the same key that
            // relayMovesToServer stores.
            if (items[i].source == null || items[i].sourceParent == null) {
                statuses[i] = new SyncStatus("412");
            } else {
                statuses[i] = getItemStatusFromServer(receivedMoveStatuses, items[i].sourceParent+"/"+items[i].source, items[i]); 
            }
        }
        return statuses;
    }
    
    @Override
    public void endReceive() {
        // Delete references to SyncItems and Statuses
        receivedReplaces = null;
        receivedDeletes = null;
        receivedSoftDeletes = null;
        receivedCopies = null;
        receivedReplaceStatuses = null;
        receivedDeleteStatuses = null;
        receivedSoftDeleteStatuses = null;
        receivedCopyStatuses = null;
        receivedMoveStatuses = null;
    }

    @Override
    public void setMaxObjSize(int maxObjSize) throws SyncException {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setMaxObjSize", 3039, 0, maxObjSize);
        super.setMaxObjSize(maxObjSize);
    }
}
