package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionUpdateRecordMap;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDS;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TSSSync extends SyncSyncBase
{
    protected transient TSSSession session = null;
    protected String clientURI;
    private String[] folders;
    private String[] infoTypes;
    private String virtualInfoType;
    private String virtualFolder;

    // true while a sync alert response is awaited
    private boolean[] waitingForSyncAlertResponse = null;
    // (only valid if waitingForSyncAlertResponse is true) all map commands received when waitingForSyncAlertResponse is true
    private List<SyncItem> queuedMapCommandsDuringAlertSync;

    // sent syncs in progress, keyed on msgID/cmdID
    private Map<String, Map<String, SyncItem[]>> sentSyncElements = new ConcurrentHashMap<String, Map<String, SyncItem[]>>();

    // Sync elements being sent over in chunks.
    protected ChunkedItemQueue outgoingChunkedItem = null;

    private final Set<String> ackedUnmappedAdds = new HashSet<String>();
    private final Set<String> mappedUnackedAdds = new HashSet<String>();
    private final Map<String, String> addInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> addFolders = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> modInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String, String> modFolders = Collections.synchronizedMap(new HashMap<String, String>());

    // Keeps count of all the records that are sending to the device
    private int recordsOutCount = 0;

    // records sent to the device in previous SyncML messages.
    private transient int recordsOutCountInPreviousMsgs;

    /**
     * Shrinks a sync command of an outgoing message. A pending large object is re-chunked;
     * otherwise sent commands are removed from the end until the needed savings are reached.
     * A single remaining Add or Replace is sent as a large object if the client supports it.
     * @param msgID the message ID
     * @param cmdID the sync command ID
     * @param cmd the sync element to shrink
     * @param neededSavings the number of bytes of savings required
     * @return whether the command was changed
     */
    @Override
    public boolean shrinkCmd(String msgID, String cmdID, Element cmd, int neededSavings)
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4688,0,
            		sentSyncElements);
        }

        // Entries are keyed as "msgID/cmdID"; the inner map uses the same form with the child
        // command's ID, so both lookups must build the key the same way.
        Map<String, SyncItem[]> syncCmds = sentSyncElements.get(msgID + '/' + cmdID);

        // Under an invalid session the assertion is reported at FINE only, since a missing entry
        // is expected once the session is gone.
        Assertion.t(syncCmds != null, "no syncml commands found for reducing the msg size",
                session.isTSSSessionValid() ? null : Level.FINE);

        if (syncCmds == null)
        {
            return false;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4696,0,
        		   "syncCmds=" + syncCmds);
        }
        // Check whether and sync items to be sent and if the cmd still exists in the sending
        //message. Or if there are backed up chunks to send.
        if (outgoingChunkedItem == null && syncCmds.isEmpty())
        {
            // nothing left to send
            return false;
        }

        // Sixteen is the minimum chunk size used below, so a pending chunk of that size or less
        // cannot be shrunk further.
        if (outgoingChunkedItem != null && outgoingChunkedItem.pendingOutgoingChunkSize() <= 16)
        {
            // chunked item with nothing left to send
            return false;
        }

        boolean changed = false;
        int estimatedSavings = 0;
        // Children are walked from the last one backwards, so the most recently added commands are
        // dropped first.
        Node n = cmd.getLastChild();
        Node p = null;
        String cmdName; 

        while (n != null)
        {
            // The previous sibling is taken before the current node may be removed, since
            // removeChild breaks the sibling links of the removed node.
            p = n.getPreviousSibling();

            if (n.getNodeType() == Node.ELEMENT_NODE)
            {
                Element e = (Element)n;
                String curCmdID = XML.getXMLContents(e, "CmdID");

                if (curCmdID != null)
                {
                    // check to see in item is of pending outgoing large object, and chunk it if
                    // needed.
                    if (outgoingChunkedItem != null && outgoingChunkedItem.outgoingPendingCmdID.equals(curCmdID)
                            && outgoingChunkedItem.outgoingPendingMsgID.equals(msgID))
                    {

                        // Only one large object may be in progress, so nothing should have been
                        // dropped before the pending chunk is found.
                        Assertion.t(estimatedSavings == 0, "Multiple large objects chunked, invalid scenario",
                                session.isTSSSessionValid() ? null : Level.FINE);
                        int chunkSize = 16;
                        // The chunk is shrunk by the bytes still needed. For example, with a
                        // pending chunk of 1000 bytes, 300 needed and nothing saved yet, the new
                        // chunk is sized for 700 bytes, converted to a character count.
                        if (neededSavings - estimatedSavings < outgoingChunkedItem.pendingOutgoingChunkSize())
                        {
                            chunkSize = outgoingChunkedItem.getPendingOutgoingChunkSizeCharacterCount(outgoingChunkedItem.pendingOutgoingChunkSize()
                                    - (neededSavings - estimatedSavings));
                        }
                        if(chunkSize < 16)
                        {
                            // use a minimum chunk size
                            chunkSize = 16;
                        }
                        // Re-chunking the pending item always ends the loop; no further commands
                        // are dropped in the same pass.
                        outgoingChunkedItem.replaceItems(e, chunkSize);
                        changed = true;
                        break;

                    }
                    else if (syncCmds.keySet().contains(msgID + '/' + curCmdID))
                    {
                        // special case when only one sync command is left: is it the only
                        // such session for this msg?
                        boolean lastRecordInMsg = syncCmds.size() == 1;

                        if (lastRecordInMsg)
                        {
                            SyncSyncDS[] syncs = session.getSyncs();

                            // The labelled break leaves the outer loop as soon as any other sync
                            // is found to keep the message non-empty.
                            l1: for (SyncSyncDS element : syncs)
                            {
                                // Every sync in the session is cast to TSSSync, so the session is
                                // expected to hold only this type.
                                TSSSync tssSync = (TSSSync)element;
                                if (tssSync != this)
                                {
                                    // other syncs having any chunked items (large
                                    // objects) pending to send out.
                                    if (tssSync.outgoingChunkedItem != null)
                                    {
                                        lastRecordInMsg = false;
                                        break l1;
                                    }

                                    // other syncs having outstanding sent elements from
                                    // the same message.
                                    if (tssSync.sentSyncElements != null)
                                    {
                                        for (String sendSyncIDs : tssSync.sentSyncElements.keySet())
                                        {
                                            // The "msgID/" prefix matches only the entries of the
                                            // same message. The trailing slash keeps message "1"
                                            // from matching message "12".
                                            if (sendSyncIDs.startsWith(msgID + "/")
                                                    && !tssSync.sentSyncElements.get(sendSyncIDs).isEmpty())
                                            {
                                                lastRecordInMsg = false;
                                                break l1;
                                            }
                                        }
                                    }
                                } // if (tssSync != this)
                            } // l1: for (SyncSyncDS element : syncs)
                        }

                        // the last record of the message is chunked as a large object or dropped.
                        if (lastRecordInMsg)
                        {
                            cmdName = e.getLocalName();

                            // large object chunked support will come into existance only for
                            // Add or Replace tags.
                            if (cmdName.equals("Add") || cmdName.equals("Replace"))
                            {
                                SyncItem[] items = syncCmds.get(msgID + '/' + curCmdID);
                                Assertion.t(items.length == 1, "items length not equal to 1",
                                        session.isTSSSessionValid() ? null : Level.FINE);
                                SyncItem item = items[0];
                                // process the item if the client supports large objects and
                                // the item has no xml data
                                if (session.clientSupportsLargeObjs() && item.xmlData == null)
                                {
                                    if (outgoingChunkedItem == null)
                                    {
                                        // An item with a source is treated as an Add; otherwise it
                                        // is handled as a Replace.
                                        boolean isAdd = item.source != null;
                                        try
                                        {
                                            // The result is unused. Only a failure is logged, and
                                            // chunking goes on regardless.
                                            TSSType.getMimeType(clientURI, virtualInfoType, session
                                                    .getDevInfMap(), session.getDeviceType());
                                        }
                                        catch (Exception ex)
                                        {
                                            if (XLog.isLoggable(XLog.SEVERE)) {
                                                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4838,0,
                                                		ex);
                                            }
                                        }

                                        // For Windows Mobile devices the target is passed as null;
                                        // other devices get the item's target.
                                        outgoingChunkedItem = new ChunkedItemQueue(item, isAdd,session.getDeviceType().isWMDevice() ? null : item.target);
                                        // The session is flagged so that later messages keep
                                        // sending the remaining chunks.
                                        session.setOutgoingLargeObjectInProgress(true);

                                        // first try to fill the current packet if possible
                                        int chunkSizeUTF8 = outgoingChunkedItem.remainingOutgoingChunkSize()
                                                - (neededSavings - estimatedSavings);
                                        int chunkSize = outgoingChunkedItem.getRemainingOutgoingChunkSizeCharacterCount(chunkSizeUTF8);
                                        if(chunkSize < 16)
                                        {
                                            // use a minimum chunk size
                                            chunkSize = 16;
                                        }
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4859,0,
                                        		   "remainingOutgoingChunkSize=" + outgoingChunkedItem.remainingOutgoingChunkSize()
                                        		   + ", neededSavings=" + neededSavings + ", estimatedSavings=" + estimatedSavings + ", chunkSizeUTF8=" + chunkSizeUTF8
                                        		   + " and chunkSize=" + chunkSize);
                                            
                                        }
                                        // Recording the msg/cmd IDs lets a later shrink of the
                                        // same message find this pending chunk in the branch
                                        // above.
                                        outgoingChunkedItem.outgoingPendingCmdID = curCmdID;
                                        outgoingChunkedItem.outgoingPendingMsgID = msgID;
                                        outgoingChunkedItem.replaceItems(e, chunkSize);
                                        // The Meta/Size element is created when absent and always
                                        // set to the total object size, so the client knows the
                                        // full length before the first chunk arrives.
                                        Element cmdMeta = XML.getXMLElement(e, "Meta");
                                        if (cmdMeta == null)
                                        {
                                            cmdMeta = SyncMLDTD.DTD.makeSubelement(e, "Meta", "syncml:metinf");
                                        }
                                        Element metaSize = XML.getXMLElement(cmdMeta, "Size");
                                        if (metaSize == null)
                                        {
                                            metaSize = SyncMLDTD.DTD.makeSubelement(cmdMeta, "Size", "syncml:metinf");
                                        }
                                        SyncMLDTD.DTD.setContents(metaSize, outgoingChunkedItem.totalSize());
                                        changed = true;
                                        // The command is now owned by the chunk queue, so it no
                                        // longer counts as a sent sync element and is not removed
                                        // from the message.
                                        syncCmds.remove(msgID + '/' + curCmdID);
                                        Assertion.t(syncCmds.isEmpty(), "synccmd is not empty",
                                                session.isTSSSessionValid() ? null : Level.FINE);
                                        break;
                                    }
                                } // if(item.xmldata == null
                                else
                                {
                                    // A record that cannot be chunked (no large object support, or
                                    // it carries XML data) is dropped and answered locally, so the
                                    // sync still completes without it.
                                    for (SyncItem element : items)
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4811,0,
                                            		"record too big: target=" + element.target
                                                + " source=" + element.source + " neededsavings=" + neededSavings
                                                + " estimatedsize=" + session.estimatedSerializedSize(e, true));
                                        }
                                        if (element.source != null)
                                        {
                                            // A null device ID marks the added document as
                                            // unmapped.
                                            queueMap(null, uriToGUDRecordID(element.source)); // ack
                                                                                              // this
                                                                                              // docu
                                                                                              // as
                                                                                              // unmapped
                                                                                              // by
                                                                                              // returning
                                                                                              // null
                                            addInfoTypes.remove(element.source);
                                            addFolders.remove(element.source);
                                        }
                                        if (element.target != null)
                                        {
                                            // The modified record is acknowledged with an empty
                                            // flag, which the receive side of this class reads as
                                            // success.
                                            queueAck(element.target, "");
                                            modInfoTypes.remove(element.target);
                                            modFolders.remove(element.target);
                                        }
                                    } // for (SyncItem element : items)
                                }
                            } // if (cmdName.equals("Add") || cmdName.equals("Replace")
                            else
                            {
                                // The last command of any other kind is kept; it cannot be chunked
                                // and dropping it would empty the message.
                                return changed;
                            }
                        } // if(lastRecordInMsg)

                        changed = true;

                        // drop the command from this message
                        SyncItem[] items = syncCmds.remove(msgID + '/' + curCmdID);

                        // The command ID is released in the session because the command no longer
                        // goes out in this message.
                        session.doneWithCmdID(msgID, curCmdID);

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4889,0,
                        		   "syncCmds=" + syncCmds);
                        }

                        // The size is taken before the element is detached, while it is still part
                        // of the document.
                        estimatedSavings += session.estimatedSerializedSize(e, true);
                        cmd.removeChild(e);

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4892,0,
                        		   "if(" + ("Add".equals(e.getLocalName()) || "Replace".equals(e.getLocalName())) + ")");
                        }

                        if ("Add".equals(e.getLocalName()) || "Replace".equals(e.getLocalName()))
                        {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4897,0,
                            		   "items.length=" + items.length);
                            }

                            // records removed from the message are not counted as sent.
                            recordsOutCount -= items.length;

                            Assertion.t(recordsOutCount >= recordsOutCountInPreviousMsgs, "Records sending to device are less than previous messages",
                            session.isTSSSessionValid() ? null : Level.FINE); 

                            for (int i = 0; i < items.length; i++)
                            {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4904,0,
                                		   "i=" + i + ",item.source=" + items[i].source + ",item.target=" + items[i].target);
                                }

                                // The pending info type and folder entries are removed, since no
                                // status or map will come back for a record that was not sent.
                                if (items[i].source != null)
                                {
                                    addInfoTypes.remove(items[i].source);
                                    addFolders.remove(items[i].source);
                                }
                                if (items[i].target != null)
                                {
                                    modInfoTypes.remove(items[i].target);
                                    modFolders.remove(items[i].target);
                                }
                            }
                        }

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4918,0,
                        		   "addInfoTypes=" + addInfoTypes + ",addFolders=" + addFolders + ",modInfoTypes=" + modInfoTypes
                                + ",modFolders=" + modFolders);
                        }

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4920,0,
                        		   "remove cmd:" + curCmdID + ",estimatedSavings=" + estimatedSavings + ",neededSavings="
                        		   + neededSavings);
                        }

                        // Commands are dropped one by one until the estimate covers the needed
                        // bytes; a single command may save more than was asked.
                        if (estimatedSavings >= neededSavings)
                        {
                            break;
                        }

                    }
                }
            } // if(n.getNodeType() == Node.ELEMENT_NODE)

            n = p;
        }
        return changed;
    }

    /**
     * Removes a sync command from the response if nothing of it is left to send.
     *
     * @param msgID the message ID
     * @param cmdID the sync command ID
     *
     * @return true if the sync was removed or was not found, false otherwise
     */
    @Override
    public boolean removeFromResponse(String msgID, String cmdID)
    {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","removeFromResponse",4942,0);
        }

        // If the entry is not found, the sync counts as removed, since there is nothing left of it
        // to take out of the message.
        Map<String, SyncItem[]> syncCmds = sentSyncElements.get(msgID + '/' + cmdID);

        Assertion.t(syncCmds != null, "No synccmds found for removing from syncml message",
                session.isTSSSessionValid() ? null : Level.FINE);

        if (syncCmds == null)
        {
            return true; // nothing to remove
        }
        // The sync is removed only when no chunks are pending and no commands are left in it.
        if (outgoingChunkedItem == null && syncCmds.isEmpty())
        {
            sentSyncElements.remove(msgID + '/' + cmdID);
            session.doneWithCmdID(msgID, cmdID);
            setSyncSent(false);

            // Nothing from this sync goes out in this message, so the count falls back to the
            // records sent in earlier messages.
            recordsOutCount = recordsOutCountInPreviousMsgs;

            return true;
        }
        return false;
    }

    /**
     * Implementation of a SyncSyncDS member function
     *
     * @return always false
     */
    @Override
    public boolean resetChunkForRetry()
    {
        return false;
    }

    /**
     * Converts the last path segment of a URI into a GUD record ID.
     *
     * @param uri the uri to convert
     *
     * @return the record ID
     */
    private GUDRecordID uriToGUDRecordID(String uri)
    {
        // Only the last path segment is kept, so "./contacts/123" gives "123". A URI without a
        // slash is used whole.
        int slash = uri.lastIndexOf('/');
        if (slash >= 0)
        {
            uri = uri.substring(slash + 1);
        }
        return new GUDRecordID(uri);
    }

    /**
     * Determines the device folder of an item. For Symbian e-mail it is the path segment
     * before the last one of the item's source, or "Outbox" if there is none; otherwise
     * it is the virtual folder.
     *
     * @param item the item to parse
     *
     * @return the device folder name
     */
    private String itemFolder(SyncItem item)
    {
        // Only the first info type is checked, so infoTypes must hold at least one entry here.
        if (session.getDeviceType().isSymbianDevice() && infoTypes[0].equals("EMail"))
        {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","itemFolder",4995,0,
            		   "nokia9210 email: get folder from:" + item.source);
            }
            // A source of "./Inbox/42" gives "Inbox". A leading segment such as "/Inbox/42" also
            // gives "Inbox", while "a//42" has an empty folder segment and falls back to Outbox.
            int slash = item.source.lastIndexOf('/');
            if (slash > 0)
            {
                int otherslash = item.source.lastIndexOf('/', slash - 1);
                if (otherslash >= 0 && otherslash < slash - 1)
                {
                    return item.source.substring(otherslash + 1, slash);
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","itemFolder",5006,0,
            		   "nokia9210 email: no folder from:" + item.source + ", sending to Outbox");
            }
            return "Outbox";
        }

        return virtualFolder;
    }

    /**
     * Checks if input string value is in numberic long format.
     *
     * @param val - input string to be check
     * @return true if the input string is in long format else false
     */
    protected static boolean isNumericLong(String val)
    {
        // Only ASCII and other Unicode digits pass; a sign or spaces make the value non-numeric.
        for (int i = 0; i < val.length(); i++)
        {
            if (!Character.isDigit(val.charAt(i)))
            {
                return false;
            }
        }
        // Up to 18 digits always fit in a long. Nineteen or more digits can exceed Long.MAX_VALUE,
        // so those values are parsed to be sure.
        if (val.length() > 18)
        {
            try
            {
                Long.parseLong(val);
            }
            catch (NumberFormatException e)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Handles incoming map commands from the client. Numeric targets are mapped to GUD
     * records; other targets and unfound mappings are remapped as device record IDs.
     * While a sync alert response is awaited, the commands are queued instead.
     *
     * @param items the map commands to parse
     *
     * @return a response status, or null if the commands were queued
     */
    @Override
    public SyncStatus receiveMap(SyncItem[] items)
    {
        for (SyncItem element : items)
        {
            // Every item is checked before any action is sent, so a bad item rejects the whole
            // batch with 412 and nothing is mapped.
            if (element.source == null || element.target == null)
            {
                // both source and target are required
                return new SyncStatus("412");
            }
        }

        if (session.tssSessionGone())
        { // server was unlinked
            return new SyncStatus("500"); // just generate an error
        }

        try
        {
            // while a sync alert response is awaited, the map commands are queued
            if (!waitingForSyncAlertResponse())
            {
                String oldDeviceAlias;
                List<String> oldDeviceIDs = new ArrayList<String>();
                List<String> newDeviceIDs = new ArrayList<String>();
                ActionUpdateRecordMap aurm = new ActionUpdateRecordMap();
                for (SyncItem element : items)
                {
                    // A numeric target is taken as a server record ID and mapped. Any other target
                    // is a device ID that must be remapped to the new source.
                    if (!isNumericLong(element.target))
                    {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","receiveMap",5093,0,
                        		   "remapping:" + element.source + " to " + element.target);
                        }
                        oldDeviceIDs.add(element.target);
                        newDeviceIDs.add(element.source);
                    }
                    else
                    {
                        aurm.addRecordMapping(new DeviceRecordID(element.source), uriToGUDRecordID(element.target));

                        // Adds are paired with their map. If the ack came first, the bookkeeping
                        // is finished now; otherwise the map is noted so the later ack can finish
                        // it.
                        if (ackedUnmappedAdds.contains(element.target))
                        {
                            addInfoTypes.remove(element.target);
                            addFolders.remove(element.target);
                            ackedUnmappedAdds.remove(element.target);
                        }
                        else
                        {
                            mappedUnackedAdds.add(element.target);
                        }
                    }
                }

                sendAction(aurm);
                // The session can be unlinked while the action is being sent, so it is checked
                // again before waiting for an answer.
                if (session.tssSessionGone())
                { // server was unlinked
                    return new SyncStatus("500"); // just generate an error
                }

                sendAction(ActionLastRecordMapSent.ACTION);
                // The answer to the last-record-map action is read at once, so these actions must
                // stay in this send and receive order.
                ActionAckLastRecordMapSent aalrms = new ActionAckLastRecordMapSent(receiveAction());

                int failCount = 0;
                if (aalrms.getUnfoundRecordMappingCount() == 0 && oldDeviceIDs.isEmpty())
                {
                    return new SyncStatus("200");
                }

                for (int i = 0; i < aalrms.getUnfoundRecordMappingCount(); i++)
                {
                    DeviceRecordID devid = aalrms.getUnfoundRecordMapping(i);
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","receiveMap",5114,0,
                    		   "unfound record mapping for:" + devid);
                    }

                    // Each unfound mapping is matched back to its item by source. Only the first
                    // matching item is remapped.
                    for (SyncItem element : items)
                    {
                        if (devid.getValue().equals(element.source))
                        {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","receiveMap",5119,0,
                            		   "remapping:" + element.source + " to " + element.target);
                            }

                            oldDeviceAlias = element.target;
                            String newDeviceAlias = element.source;

                            oldDeviceIDs.add(oldDeviceAlias);
                            newDeviceIDs.add(newDeviceAlias);
                            break;
                        }
                    }
                }

                if (oldDeviceIDs.isEmpty())
                {
                    return new SyncStatus("200");
                }

                // remap the device record ids that could not be mapped
                ActionRemapDeviceRecordIDs ardid = new ActionRemapDeviceRecordIDs(new TSSDate(),
                oldDeviceIDs, newDeviceIDs, folders[0], infoTypes);

                sendAction(ardid);

                ActionAckLastRecordSent actionAckLastRecordSent = new ActionAckLastRecordSent(receiveAction());

                // ack flags: empty is success, "E" is not found, anything else failed
                int notFoundCount = 0;
                int successCount = 0;
                for (int i = 0; i < actionAckLastRecordSent.getRecordIDCount(); i++)
                {
                    if("".equals(actionAckLastRecordSent.getAckFlag(i)))
                    {
                        successCount++;
                    }
                    else if("E".equals(actionAckLastRecordSent.getAckFlag(i)))
                    {
                        notFoundCount++;
                    }
                    else
                    {
                        failCount++;
                    }
                }

                if (failCount > 0 && successCount == 0 && notFoundCount == 0)
                {
                    // return 500 to client if every single LUID failed
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","receiveMap",5160,0,
                    		   "MAP commands failed, returning code 500");
                    }
                    return new SyncStatus("500");
                }

                if (notFoundCount > 0 && successCount == 0 && failCount == 0)
                {
                    // return 511 to client if no LUID was found
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","receiveMap",5170,0,
                    		   "MAP commands could not locate documents, assume deleted.  Returning 511");
                    }

                    return new SyncStatus("511");
                }

                return new SyncStatus("200");
            } // if (!waitingForSyncAlertResponse) {
            else
            {
                // Only the first batch received while waiting is kept; later batches in the same
                // wait are not added.
                if (queuedMapCommandsDuringAlertSync == null)
                {
                    queuedMapCommandsDuringAlertSync = new ArrayList<SyncItem>();

                    for (SyncItem element : items)
                    {
                        queuedMapCommandsDuringAlertSync.add(element);
                    }

                }
            }
            return null;
        }
        catch (Exception e)
        {
            session.logExceptionAtCalculatedLevel(null, e);
            // Pending input actions are cleared so that a half-read exchange does not shift the
            // replies of later actions.
            clearInputActions();
            return new SyncStatus("500");
        }
    }

}
