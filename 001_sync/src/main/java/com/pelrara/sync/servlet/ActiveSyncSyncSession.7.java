package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncContact;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEvent;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
    protected HTTPActionMgr amgr = null;
    protected NTSServletRequestSerializable req = null;

    int activeSyncVersion = 0;

    /**
     * Handle a sync element of a command list
     *
     * @param collectionId the sync collection currently being processed
     * @param options      the options for this sync collection
     * @param commands     the Node for the list of commands
     * @param infoString   the string desiginating which type of syncCollection we are doing
     * @param clientChanges the set of changed IDs reported by the client (in Add and Change commands). This may be updated.
     * @param responses     the Element for the responses that should be generated
     * @throws IOException          if there is a problem on the DataSync connection
     * @throws MessagingException   if there is a problem sending changed messages
     *
     */
    private void handleChanges(String collectionId, Map<String, List<String>> options, Node commands, String infoString,
            Set<String> clientChanges, Element responses) throws IOException, MessagingException {
        /**
         * ignore contact updates if the number of Change commands reaches the configured limit
         */
        NodeList nl = commands.getChildNodes();
        if ((null != nl) && (0 < nl.getLength())) {
            boolean isIgnoreChangesOverLimit = false;
            int changeCountLimit = Configuration.NTS_AS_IGNORE_DS_CONTACT_UPDATES_LIMIT.getInt();
            // The Change nodes are only counted when there are at least as many child nodes as the
            // limit, since fewer children can never hold enough Change commands. The count stops
            // at the limit, so a long list is not scanned past it.
            if (changeCountLimit <= nl.getLength()) {
                int count = 0;
                for (int i = 0; (i < nl.getLength()) && (count < changeCountLimit); i++) {
                    Node node = nl.item(i);
                    String nodeName = node.getNodeName();
                    if ("Change".equals(nodeName)) {
                        count++;
                    }
                }
                // This flag covers the whole command list, so once the limit is reached every
                // Change in the batch is marked, including those before the limit. Adds share the
                // same flag, and only contact updates act on it.
                isIgnoreChangesOverLimit = count >= changeCountLimit;
            }

            for (int i = 0; i < nl.getLength(); i++) {
                Node n = nl.item(i);
                String nodeName = n.getNodeName();
                if ("Fetch".equals(nodeName)) {
                    handleFetchCommandSync(n, responses, infoString, collectionId, options, false);
                } else if ("Change".equals(nodeName) || "Add".equals(nodeName)) {
                    // change and add both do the same thing here
                    String devRecId = handleChangeCommand(n, responses, infoString, collectionId, isIgnoreChangesOverLimit);
                    // A null id is not recorded. That covers commands that were skipped, could not
                    // be converted, or were turned off by NTS_AS_ALLOW_DS_CHANGES.
                    if (devRecId != null) {
                        clientChanges.add(devRecId);
                    }
                } else if ("Delete".equals(nodeName)) {
                    // Deletes are sent to the server only when client changes are allowed;
                    // otherwise the command is dropped with no response element.
                    if (Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()) {
                        handleDeleteCommand(n, responses, infoString);
                    }
                }
            }
        }
    }

    private Map<String, List<String>> convertNodeList2TextMap(NodeList childNodes) {
        Map<String, List<String>> textMap = new HashMap<String, List<String>>();
        for (int i = 0; i < childNodes.getLength(); i++) {
            convertNodelist2TextMapHelper(childNodes.item(i), "", textMap);
        }
        return textMap;
    }

    /**
     * Keys are made by joining the element names along the path with no separator. For example, a
     * Body element that holds a Type element holding the text "2" is stored as "BodyType" ->
     * ["2"]. Repeated paths build up into the same list.
     */
    private void convertNodelist2TextMapHelper(Node node, String nodeName, Map<String, List<String>> textMap) {
        nodeName += node.getNodeName();
        if (node.hasChildNodes()) {
            NodeList childNodes = node.getChildNodes();
            int numChildNodes = childNodes.getLength();
            // An element counts as a leaf only when its one child is a text node. Mixed content or
            // several text pieces are walked into child by child instead.
            if ((1 == numChildNodes) && (Node.TEXT_NODE == node.getFirstChild().getNodeType())) {
                List<String> l = textMap.get(nodeName);
                if (null == l) {
                    l = new ArrayList<String>();
                    textMap.put(nodeName, l);
                }
                l.add(node.getFirstChild().getTextContent());
            } else {
                for (int i = 0; i < childNodes.getLength(); i++) {
                    convertNodelist2TextMapHelper(childNodes.item(i), nodeName, textMap);
                }
            }
        } else { // no children
            // A node with no children is reached here, for example an empty element or a text node
            // among its siblings. It is logged as severe, but its text is still stored under its
            // path.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "convertNodelist2TextMapHelper", 3850, 0, nodeName + " has value " + node.getTextContent() + " but the recursion should have never hit this case");
            }
            List<String> l = textMap.get(nodeName);
            if (null == l) {
                l = new ArrayList<String>();
                textMap.put(nodeName, l);
            }
            l.add(node.getTextContent());
            // shouldn't happen
        }
    }

    /**
     * The sync anchor, which is sometimes called "syncKey," contains not just the
     * new anchor string, but also the retrieve count (unless the count has reached
     * the configured maximum), so the client sends both back whole.
     *
     * @param newKey
     * @param retrieveCount
     * @return
     */
    private String serializeNewAnchor(String newKey, int retrieveCount) {
        // Once the retrieve count has reached the configured maximum, it is left out of the key.
        // For example, with a maximum of 3: ("17", 2) gives "17:2", while ("17", 3) gives just
        // "17".
        if (retrieveCount >= Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt()) {
            return newKey;
        } else {
            return newKey + ':' + retrieveCount;
        }
    }

    /**
     * Parse last retrieve count from retrieveAmount.
     *
     * @param collectionID
     * @return
     */
    private int parseLastRetrieveCount(String collectionID) {
        Integer amount = retrieveAmount.get(collectionID);
        if (amount == null) {
            // A collection with no stored amount is treated as having already reached the maximum,
            // so serializeNewAnchor would give a key without a count.
            return Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt();
        } else {
            return amount.intValue();
        }
    }

    /**
     * Returns the last sync key stored in lastAnchors for the collection, which is
     * the integer part of the anchor before any ':'. A missing, empty or invalid
     * anchor gives 0.
     * @param collectionId
     * @return
     */
    private int parseLastSyncKey(String collectionId) {

        String anchor = lastAnchors.get(collectionId);
        int lastSyncKey;
        if ((null != anchor) && (! anchor.isEmpty())) {
            try {
                int i = anchor.indexOf(':');
                if (i == -1) {
                    lastSyncKey = Integer.parseInt(anchor);
                } else {
                    lastSyncKey = Integer.parseInt(anchor.substring(0, i));
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "parseLastSyncKey", 3923, 0, "Collection ID " + collectionId + "'s anchor (" + anchor + ") is invalid, so last sync key 0 will be used", e);
                }
                lastSyncKey = 0;
                // The stored anchor is reset to "0" so that later reads of this collection do not
                // fail to parse again.
                lastAnchors.put(collectionId, "0");
            }
        } else {
            lastSyncKey = 0;
        }
        return lastSyncKey;
    }

    /**
     * Handle a delete command; the client requests that an item on the server be deleted
     *
     * @param node       the delete node
     * @param responses  the XML Element to add the response to
     * @param infoString the string designating the type of collection we are doing
     * @throws IOException          if there is a problem communicating with the DataSync server
     *
     */
    private String handleDeleteCommand(Node node, Element responses, String infoString) throws IOException {
        String serverId = null;
        String instanceId = null;
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            Node child = node.getChildNodes().item(i);
            if ("ServerId".equals(child.getNodeName())) {
                serverId = child.getTextContent();
            }
            if ("InstanceId".equals(child.getNodeName())) {
                instanceId = child.getTextContent();
            }
        }

        if (serverId == null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleDeleteCommand", 3960, 0, "No serverId in client request");
            }

            // Any other nodes are returned to by this method as null, except for an event delete
            // that carries an InstanceId. In that case the InstanceId is returned and nothing is
            // sent.
            return null;
        } else if ("Event" == infoString && serverId.contains("<!ExceptionDate!>")) {
            // serverId refers to an exception date--ignore request
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleDeleteCommand", 3971, 0, "Invalid serverId (" + serverId + ") in client event delete request. Request ignored.");
            }

            return null;
        } else if ((null != instanceId) && ("Event" == infoString)) {
            return instanceId;
        }
        ActionDeleteRecord delete = new ActionDeleteRecord(new DeviceRecordID(serverId), new TSSDate(), "*", infoString);
        // The record is followed by a last-record marker, and the reply is read straight away.
        // This makes each delete a single round trip, and the three steps must stay in this order.
        amgr.sendAction(delete.getActionObject());
        amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
        ActionObject ao = receiveAction();

        Element del = ActiveSyncDTD.DTD.makeSubelement(responses, "Delete", "AirSync:");
        ActiveSyncDTD.DTD.makeSubelement(del, "ServerId", "AirSync:", serverId);
        // Action type -50 from the backend is mapped to status 5; any other reply is given status
        // 1.
        if (ao.getActionType() == -50) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleDeleteCommand", 3994, 0, "Failure to send delete object to backend");
            }

            ActiveSyncDTD.DTD.makeSubelement(del, "Status", "AirSync:", "5");
        } else {
            ActiveSyncDTD.DTD.makeSubelement(del, "Status", "AirSync:", "1");
        }

        return null;
    }

    /**
     * Handle a change command, sent from the client to add or change an item on the server
     *
     * @param node       the change node
     * @param responses  the Element for the responses, this will be modified with any status info we want to return
     * @param infoString the String that designates what kind of collection we are doing
     * @param collectionId
     * @return the device record id of the changed item, or null
     * @throws IOException          if there is an error communicating with DataSync
     */
    private String handleChangeCommand(Node node, Element responses, String infoString, String collectionId, boolean isIgnoreChangesOverLimit) throws IOException {
        String rv = null;
        if ("EMail".equals(infoString)) {
            rv = handleEmailChangeCommand(node, responses, collectionId);
        } else if ("Contact".equals(infoString)) {
            if (Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()) {
                rv = handleContactChangeCommand(node, responses, collectionId, isIgnoreChangesOverLimit);
            }
        } else if ("Event".equals(infoString)) {
            if (Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()) {
                rv = handleEventChangeCommand(node, responses, collectionId);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleChangeCommand", 4034, 0, "NTS_AS_ALLOW_DS_CHANGES="+Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean(), "infoString="+infoString, "rv="+rv);
        }

       return rv;
    }

    private String handleEventChangeCommand(Node node, Element responses, String collectionId) throws IOException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEventChangeCommand", 4049, 0);
        }
        UpdateEvent event = convertActiveSyncEvent(node);

        return sendUpdateEventToServer(node.getNodeName(), responses, collectionId, event, false);
    }

    private String sendUpdateEventToServer(String nodeName, Element responses, String collectionId, UpdateEvent event,
            boolean ignore) throws IOException {
        String devRecordID = null;
        boolean insertAction;
        // A null event always takes the else branch and gets status 5. When ignore is false every
        // non-null event is sent; when ignore is true, only a Delete node or an action type other
        // than -31 is still sent.
        if (event != null && (!ignore || "Delete".equals(nodeName) || event.getActionObject().getActionType() != -31)) {
            // Only action type -32 counts as an insert, and only an insert response carries the
            // device record id in its first id slot.
            insertAction = (event.getActionObject().getActionType() == -32);
            amgr.sendAction(event.getActionObject());
            amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
            ActionObject ao = receiveAction();
            // -36 is the only reply treated as a success acknowledgement; any other reply gives
            // status 5. Even on failure the device record id is still returned to the caller.
            if (ao.getActionType() == -36) {
                // the first record acknowledged with flag "M" is reported as a conflict;
                // if enabled, a conflict email is sent for it
                boolean isSuccess = true;
                try {
                    ActionAckLastRecordSent aalrs = new ActionAckLastRecordSent(ao);
                    for (int i = 0; i < aalrs.getRecordIDCount(); i++) {
                        String ackFlag = aalrs.getAckFlag(i);
                        // The loop stops at the first record flagged "M", so only one conflict
                        // response with status 7 is written, and it takes the place of the status
                        // 1 response below.
                        if ("M".equals(ackFlag)) {
                            createResponse(nodeName, insertAction ? event.getDeviceRecordID().getValue() : null,
                                    event.getDeviceRecordID().getValue(), "7", responses);
                            isSuccess = false;
                            TSSEvent tssEvent = event.getEventData(null);
                            // event data may not be available, so check for null
                            if (null != tssEvent &&
                                    ((0 == tssEvent.getMeetingStatus()) || (1 == tssEvent.getMeetingStatus())) ) {
                                if (Configuration.NTS_CALENDAR_CONFLICT_EMAIL.getBoolean()) {
                                    // skip the notification if this conflict is already cached
                                    if (!EventUtil.isConflictMatch(tssEvent.getUID(), req.deviceId)) {
                                        DominoDBInfo dbinfo = sendMailMsg(tssEvent.getSubject(), (short) 3);
                                        // add to conflictcache if notification was sent successfully
                                        if (null != dbinfo) {
                                            EventUtil.addConflictCacheEntry(tssEvent.getUID(), req.deviceId, dbinfo);
                                            if (XLog.isLoggable(XLog.FINE)) {
                                                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendUpdateEventToServer", 4107, 0, "Sent conflict status email for event " + tssEvent.getSubject());
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                } catch (Exception err) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendUpdateEventToServer", 4116, 0, "Problem checking for conflict status", err);
                    }
                }
                if (isSuccess) {
                    createResponse(nodeName, insertAction ? event.getDeviceRecordID().getValue() : null,
                            event.getDeviceRecordID().getValue(), "1", responses);
                }
            } else {
                createResponse(nodeName, insertAction ? event.getDeviceRecordID().getValue() : null,
                        event.getDeviceRecordID().getValue(), "5", responses);
            }
            devRecordID = event.getDeviceRecordID().getValue();
        } else {
            // An event that is skipped is still answered with status 1, so the client will not
            // resend it.
            if (event != null) {
                createResponse(nodeName, null, event.getDeviceRecordID().getValue(), "1", responses);
                devRecordID = event.getDeviceRecordID().getValue();
            } else {
                createResponse(nodeName, null, collectionId, "5", responses);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendUpdateEventToServer", 4147, 0, devRecordID);
        }
        return devRecordID;
    }

    private UpdateEvent convertActiveSyncEvent(Node node) {
        UpdateEvent event = ConvertTSSActiveSyncEvent.fromActiveSyncEvent(node, amgr.getPrefTimeZone(),
                (amgr.getSession()).getDeviceType(), activeSyncVersion, true, amgr.getSession());
        return event;
    }

    private String handleContactChangeCommand(Node node, Element responses, String collectionId, boolean isIgnoreChangesOverLimit) throws IOException {
        boolean insertAction = false;
        UpdateContact contact = ConvertTSSActiveSyncContact.fromActiveSyncContact(node, amgr.getSession().getDeviceType());
        if (contact != null) {
            insertAction = contact.getActionObject().getActionType() == -32;

            // When the limit is reached, only contact updates are ignored; inserts (-32) are
            // always sent. An ignored update is still reported with status 1 and its id is
            // returned.
            if (isIgnoreChangesOverLimit && !insertAction) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleContactChangeCommand", 4183, 0, "Contact update count is over the limit (" + Configuration.NTS_AS_IGNORE_DS_CONTACT_UPDATES_LIMIT.getInt() + "), so this update is being ignored: " + contact.getDeviceRecordID().getValue());
                }
                createResponse(node.getNodeName(), insertAction ? contact.getDeviceRecordID().getValue() : null,
                        contact.getDeviceRecordID().getValue(), "1", responses);
            } else {
                amgr.sendAction(contact.getActionObject());
                amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
                ActionObject ao = receiveAction();

                if (ao.getActionType() == -36) {
                    createResponse(node.getNodeName(), insertAction ? contact.getDeviceRecordID().getValue() : null,
                            contact.getDeviceRecordID().getValue(), "1", responses);
                } else {
                    createResponse(node.getNodeName(), insertAction ? contact.getDeviceRecordID().getValue() : null,
                            contact.getDeviceRecordID().getValue(), "5", responses);
                }
            }
            return contact.getDeviceRecordID().getValue();
        } else {
            // This branch is reached only when contact is null, so insertAction is always false
            // here and the first id slot is null.
            createResponse(node.getNodeName(), insertAction ? collectionId : null, collectionId, "5", responses);
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleContactChangeCommand", 4210, 0, "unparsable contact");
        }
        return null;
    }
}
