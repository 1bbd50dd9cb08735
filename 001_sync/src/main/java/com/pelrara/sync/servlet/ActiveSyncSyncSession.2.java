package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectGudToDeviceRecordMapping;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

    protected HTTPActionMgr amgr = null;
    protected NTSServletRequestSerializable req = null;
    protected NTSServletResponseSerializable res = null;

    protected void handleActiveSyncMoveItems() throws IOException, PersistenceException  {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncMoveItems", 704, 0);

        // A request without a parsed body gets HTTP 400 and no response document.
        if (null == req.bodyDoc) {
            String msg = "Body Document cannot be parsed because it is null";
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncMoveItems", 708, 0,
                        msg);

            res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            res.status = 400;

            return;
        }

        // The response document is created before the loop, so a body with no MoveItems still
        // returns an empty MoveItems element.
        res.bodyDoc = ActiveSyncDTD.DTD.newDocument("Move:", "MoveItems");

        int i = 0;
        try {
            // Child nodes other than MoveItems, including whitespace text nodes, are logged and
            // skipped.
            for (i = 0; i < req.bodyDoc.getChildNodes().getLength(); ++i) {
                Node move = req.bodyDoc.getChildNodes().item(i);

                if ("MoveItems".equals(move.getNodeName())) {
                    handleMoveItems(move, res.bodyDoc.getDocumentElement());
                } else {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncMoveItems",
                                727, 0, "Unknown tag in moveitems: " + move.getNodeName());

                    }
                }
            }

        } catch (DBConnectionsAllUsedException e) {
            throw e;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncMoveItems", 737, 0);
        }
    }

    private void handleMoveItems(Node moveitems, Element documentElement) throws IOException, PersistenceException  {
        for (int i = 0; i < moveitems.getChildNodes().getLength(); ++i) {
            Node move = moveitems.getChildNodes().item(i);

            if ("Move".equals(move.getNodeName())) {
                // One Response element is added for each Move before it is handled, so the
                // responses keep the request order.
                Element responseElement = ActiveSyncDTD.DTD.makeSubelement(documentElement, "Response", "Move:");
                handleMove(move, responseElement);
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMoveItems", 766, 0,
                            "Unknown tag in moveitems: " + move.getNodeName());
                }
            }
        }
    }

    protected void handleMove(Node move, Element responseElement) throws IOException, PersistenceException {
        String srcMsgId = null;
        String srcFldId = null;
        String dstFldId = null;

        // parsing
        for (int i = 0; i < move.getChildNodes().getLength(); ++i) {
            Node iNode = move.getChildNodes().item(i);

            String nodeName = iNode.getNodeName();

            if ("SrcMsgId".equals(nodeName)) {
                srcMsgId = iNode.getTextContent();
            } else if ("SrcFldId".equals(nodeName)) {
                srcFldId = iNode.getTextContent();
            } else if ("DstFldId".equals(nodeName)) {
                dstFldId = iNode.getTextContent();
            }
        }

        // execution, have all three of required message args
        if (null != srcMsgId && null != srcFldId && null != dstFldId) {
            DeviceRecordID devRecID = new DeviceRecordID(srcMsgId);
            // Status "5" is the default. Each branch below overwrites it.
            String status = "5";
            String dstMsgId = srcMsgId;

            boolean isDestinationTrash = "1".equals(dstFldId);

            // delete instead of move to Trash folder
            // if the session doesn't support trash sync or the trash folder isn't migrated
            if (isDestinationTrash && (!amgr.getSession().supportsTrashSync() || !UserCacheManager.getInstance().getAccountIdCached(req.userId).hasMigratedTrashFolder())) {
                ActionDeleteRecord delete = new ActionDeleteRecord(devRecID, new TSSDate(), "*", "EMail");
                amgr.sendAction(delete.getActionObject());
                amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());

                // This relies on the action manager having queued exactly one reply per send
                // batch. receiveAction asserts that the queue is not empty.
                ActionObject ao = receiveAction();
                // -50 is the failure reply for the delete. Anything else counts as success, and
                // the message ID is rewritten for the trash folder.
                if (ao.getActionType() == -50) {
                    status = "7";
                    Stats.inc("Mail.ToServer.Move.Trash.Failure");
                    dstMsgId = srcMsgId;
                } else {
                    status = "3";
                    Stats.inc("Mail.ToServer.Move.Trash.Success");
                    dstMsgId = convertSrcToDstFolder(srcMsgId, dstFldId);
                }

            } else {
                String destFolderLguid = null;
                // Folder "4" takes its GUD ID from the cached "in" anchor when one is present, and
                // looks it up otherwise.
                if ("4".equals(dstFldId)) {
                    if (lastAnchors.containsKey("in"))
                        destFolderLguid = lastAnchors.get("in");
                    else
                        destFolderLguid = retrieveInboxLguid(dstFldId);
                } else if (isDestinationTrash) {
                    destFolderLguid = retrieveTrashLguid(dstFldId);
                } else {
                    SessionInfo session = amgr.getSession();
                    // For any other folder, the device folder ID is mapped to a GUD record. If no
                    // mapping exists, destFolderLguid stays null and the move is sent with a null
                    // destination.
                    GUDRecordID dstFolderLguid = AdminDB.deviceRecordToGudMapping(session.getAccountID(),
                            session.getDeviceID(), new DeviceRecordID(dstFldId), OreDB.getFieldID("Folder").getValue());
                    if (null != dstFolderLguid)
                        destFolderLguid = dstFolderLguid.toString();
                }

                ActionMoveRecordFolder actionMove = new ActionMoveRecordFolder(devRecID, new TSSDate(), "EMail",
                        destFolderLguid, dstFldId, true);
                amgr.sendAction(actionMove.getActionObject());
                amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());

                ActionObject ao = receiveAction();
                // -36 is the acknowledgement of the last record sent. Any other reply type yields
                // status "5" and an unchanged message ID.
                if (ao.getActionType() == -36) {
                    boolean isMoveSuccessful = false;
                    boolean isAlreadyInFolder = false;

                    ActionAckLastRecordSent ae = new ActionAckLastRecordSent(ao);
                    String ackFlag = ae.getAckFlag(0);
                    // Only flags "E" and "F" mark a failed move. Any other flag is treated as
                    // success.
                    if ("E".equals(ackFlag) || "F".equals(ackFlag)) {
                        // mail from client: the client sends srcMsgId like 25:762782
                        // That corresponds to the GUD_RECORD_ID
                        // If that item is already in the destination directory, we return a success
                        // instead of an error.
                        try {
                            // The GUD record ID is the part after the first colon, so "25:762782"
                            // gives 762782. With no colon, no lookup is done and the ack error
                            // status is returned.
                            int indexColon = srcMsgId.indexOf(':');
                            if ( -1 != indexColon) {
                               String gudRecordId = srcMsgId.substring(indexColon+1);
                               SessionInfo session = amgr.getSession();
                               List<SelectGudToDeviceRecordMapping.ResultRow> rr = SelectGudToDeviceRecordMapping.getArrayList(
                                       session.getAccountIDLong(),
                                       Long.parseLong(gudRecordId),
                                       session.getDeviceID().getValue());
                               if (null != rr && !rr.isEmpty()) {
                                   // An "E" or "F" ack counts as success here only when the
                                   // record's current folder equals the requested destination. A
                                   // null destination never matches. A destFolderLguid that is not
                                   // numeric throws, and the catch below keeps the error status.
                                   isAlreadyInFolder = (null != destFolderLguid && Long.parseLong(destFolderLguid) == rr.get(0).tsFolderGudRecordId);
                                   if (isAlreadyInFolder) {
                                       if (XLog.isLoggable(XLog.FINE)) {
                                           XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                   "handleMove", 921, 0, "Gud_Record_Id " +
                                                   gudRecordId + " is already in destination folder " +
                                                   destFolderLguid + ", so just return success without doing any other work.  isDestinationTrash=" + isDestinationTrash + ".");
                                       }
                                       
                                       // The move counts as successful, so a trash failure
                                       // count for it is undone here.
                                       if (isDestinationTrash) {
                                           // Only the "F" flag is decremented here. With "E", no
                                           // failure was counted on this path, since the
                                           // increments below run only when the item is not
                                           // already in the folder.
                                           if (!"E".equals(ackFlag))
                                               Stats.dec("Mail.ToServer.Move.Trash.Failure");
                                           
                                           Stats.inc("Mail.ToServer.Move.Trash.Success");
                                       }
                                   } else {
                                       if (XLog.isLoggable(XLog.FINE)) {
                                           XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                   "handleMove", 943, 0, "Gud_Record_Id " +
                                                   gudRecordId + " is in folder " + rr.get(0).tsFolderGudRecordId  +
                                                   " which is not the requested destination folder " +
                                                   destFolderLguid + ", so the error (" + ackFlag + ") will be returned.  " +
                                                   "isDestinationTrash=" + isDestinationTrash + ".");
                                       }
                                       
                                       if (isDestinationTrash && "E".equals(ackFlag)) {
                                           Stats.inc("Mail.ToServer.Move.Trash.Failure");
                                       }
                                   }
                               } else {
                                   if (XLog.isLoggable(XLog.FINE)) {
                                       XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMove",
                                               958, 0, "Gud_Record_Id " +
                                               gudRecordId + " is not currently in any folder, so the error (" + ackFlag + ") will be returned.  " +
                                               "isDestinationTrash=" + isDestinationTrash + ".");
                                   }
                                   
                                   if (isDestinationTrash && "E".equals(ackFlag)) {
                                       Stats.inc("Mail.ToServer.Move.Trash.Failure");
                                   }
                               }
                            }
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMove", 972, 0,
                                        "Unable to parse and lookup srcMsgId " + srcMsgId + " in the database", e);
                        }

                        // This status and message ID hold only while isAlreadyInFolder is false.
                        // The shared block below overwrites them with success when the item is
                        // already in place.
                        if (! isAlreadyInFolder) {
                            status = getStatusForMoveFromActionException(ae);
                            dstMsgId = srcMsgId; //we only want to change value if the transition was a success
                        }
                    } else {
                        isMoveSuccessful = true;
                    }

                    if (isMoveSuccessful || isAlreadyInFolder) {
                        status = "3";
                        dstMsgId = convertSrcToDstFolder(srcMsgId, dstFldId);

                        // only need to remap if the message is in a different folder
                        // as it was moved from.  If it is in the same folder there is nothing to remap
                        // as the GUD record ID will remain the same.
                        if (!isAlreadyInFolder) {
                            // There is exactly one old ID and one new ID, and the two lists are
                            // matched by position.
                            List<String> oldDevIds = new LinkedList<String>();
                            List<String> newDevIds = new LinkedList<String>();

                            SessionInfo session = amgr.getSession();
                            boolean setOOD = true;

                            oldDevIds.add(srcMsgId);

                            // Outlook devices get the new message ID; for the others the mapping is cleared.
                            if (session.getDeviceType().isOutlookDevice()) {
                                newDevIds.add(dstMsgId);
                                setOOD = false;
                            } else {
                                newDevIds.add("");  // empty means just clear the mapping
                            }

                            ActionRemapDeviceRecordIDs remap = new ActionRemapDeviceRecordIDs(new TSSDate(), oldDevIds, newDevIds, "*", "EMail", setOOD);
                            amgr.add(remap);
                            // The remap's reply is taken from the queue to keep send and receive
                            // paired, but its content is not checked.
                            receiveAction();
                        }
                    }
                } else {
                    status = "5";
                    dstMsgId = srcMsgId;
                }
            }

            // These three elements are written only when all three inputs were present. The
            // invalid-input path writes only a status.
            ActiveSyncDTD.DTD.makeSubelement(responseElement, "SrcMsgId", "Move:", srcMsgId);
            ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "Move:", status);
            ActiveSyncDTD.DTD.makeSubelement(responseElement, "DstMsgId", "Move:", dstMsgId);

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting(
                        "com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMove", 1029, 0,
                        "srcMsgId=" + srcMsgId,
                        "srcFldId=" + srcFldId,
                        "dstFldId=" + dstFldId,
                        "dstMsgId=" + dstMsgId,
                        "status=" + status);
            }
        }
        // if one or more args is missing, return error
        else {
            if (XLog.isLoggable(XLog.WARNING))
                XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMove", 804, 0,
                        "SrcMsgId=" + srcMsgId + ", " +
                                "SrcFldId" + "=" + srcFldId + " or " +
                                "DstFldId" + "=" + dstFldId + " is missing, so this message is invalid."
                );

            // When any of SrcMsgId, SrcFldId or DstFldId is missing, including an empty element
            // that returns null text, the response has status "5" and no message IDs.
            ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "Move:", "5");
        }
    }

    /**
     * Maps ack flags to Move statuses: "E" gives "1", "F" gives "5", and anything else gives "3".
     */
    private String getStatusForMoveFromActionException(ActionAckLastRecordSent ae) {
        String flag = ae.getAckFlag(0);
        String status;
        if ("E".equals(flag)) {
            status = "1";
        } else if ("F".equals(flag)) {
            status = "5";
        } else {
            status = "3";
        }
        return status;
    }

    @Override
    public ActionObject receiveAction() {
        // The queue is consumed in FIFO order. Calling this with no pending reply fails the
        // assertion.
        Assertion.t(!inputActions.isEmpty(), "input action queue is empty");
        return inputActions.remove(0);
    }

    // Builds the message ID in the destination folder: the destination folder ID
    // followed by the part of msgId from its colon on, or by the whole msgId if it has no colon.
    private String convertSrcToDstFolder(String msgId, String dstFldId) {
        // For example, message "25:762782" moved to folder "7" becomes "7:762782". A message ID
        // with no colon is simply prefixed, so "abc" becomes "7abc".
        if (msgId.indexOf(':')==-1) {
           return dstFldId + msgId;
        } else {
           return dstFldId + msgId.substring(msgId.indexOf(':'));
        }
    }
}
