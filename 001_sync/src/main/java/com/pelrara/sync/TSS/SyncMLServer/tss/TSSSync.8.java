package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

@SuppressWarnings("serial")
public class TSSSync extends SyncSyncBase
{
    private transient HTTPActionMgr actionMgr = null;
    private String tssSessionId = null;
    
    protected transient TSSSession session = null;

    protected String serverURI;
    protected String clientURI;

    /**
     * Last anchor received from the client; handed to the session on logout
     * for a later resume.
     * 
     * @see #anchorNextClient
     */
    protected String anchorLastClient = null;
    /**
     * This is the next sync anchor; it is stored by saveAnchors() and
     * discarded when the client reports a failed Sync element.
     * 
     * @see #saveAnchors()
     */
    private String anchorNextClient = null;
    /** sync client version */
    private String clientVersion = null;
    protected boolean syncTypeIsResume = false;
    private boolean refreshRequired = false;
    /* True if the client returned a success status for the alert while a refresh was required */
    private boolean refreshRequiredKnownByClient = false;
    private boolean gotAlertStatus = false;
    /* keys are <msgID>/<cmdID> of a sent Sync element, values map the <msgID>/<cmdID> of each command sent in it to its items */
    private Map<String /*msgID/cmdID*/, Map<String /*msgID/cmdID*/, SyncItem[]>> sentSyncElements = new ConcurrentHashMap<String, Map<String, SyncItem[]>>();

    protected ChunkedItemQueue outgoingChunkedItem = null;
    /* Accumulate the status of the individual operations in these collections. */
    private final Set<String /* item source */> ackedUnmappedAdds = new HashSet<String>();
    private final Set<String /* item source */> mappedUnackedAdds = new HashSet<String>();
    private final Set<GUDRecordID> ackedFailuredAddsToRetryNextSession = new HashSet<GUDRecordID>();
    private final Set<String /* item target */> ackedFailuresToRetryNextSession = new HashSet<String>();
    private final Map<String /* item source */, String> addInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String /* item source */, String> addFolders = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String /* item target */, String> modInfoTypes = Collections.synchronizedMap(new HashMap<String, String>());
    private final Map<String /* item target */, String> modFolders = Collections.synchronizedMap(new HashMap<String, String>());

    private int addsOut = 0, addsOutFailed = 0;
    private int updatesOut = 0, updatesOutFailed = 0;
    private int deletesOut = 0, deletesOutFailed = 0;
    private int movesOut = 0, movesOutFailed = 0;
    private int deviceFullCount = 0; // device out of space
    private int recordTooLargeCount = 0;
    private transient boolean hadUpdatesOnSftDels = false; // makes endSync save the resume meta info
    
    @Override
    protected SyncStatus receiveAlertStatus(SyncStatus pStat)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlertStatus", 4013, 0, pStat.msgRef, pStat.cmdRef);

        if ((!Configuration.NTS_SYNCML_USE_SERVER_BUSY_SIGNALLING.getBoolean()
                && alertSentMsgID == null) ||
            !alertSentMsgID.equals(pStat.msgRef))
        {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlertStatus", 4018, 0, "Client sent up alert sync status with a different msg ref than we had stored:" + alertSentMsgID);
            return null;
        }

        if (alertSentCmdID != null && alertSentCmdID.equals(pStat.cmdRef))
        {
            gotAlertStatus = true;
            
            if (refreshRequired && pStat.isSuccess())
            {
                refreshRequiredKnownByClient = true;
            }
            
            return null;
        } else
        {
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlertStatus", 4024, 0, "Client sent up alert sync status with a different cmd ref than we had stored:" + alertSentCmdID);
            return null;
        }
    }

    @Override
    protected SyncStatus receiveSyncStatus(SyncStatus pStat)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncStatus", 4046, 0, pStat.msgRef, pStat.cmdRef);

        Map<String /* msgID/cmdID */, SyncItem[]> sentSync = sentSyncElements.remove(pStat.msgRef + "/" + pStat.cmdRef);

        session.getFailedSyncCmds().put(serverURI, pStat.statusCode);

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncStatus", 4050, 0, "Trace the status for DB: " + serverURI);
        if (sentSync == null)
            return null; // no Sync element pending under this reference

        if (!pStat.isSuccess())
        {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncStatus", 4059, 0, "failure status for Sync element:" + pStat.statusCode + ", next anchor discarded");

            // Purge any pending object
            if (outgoingChunkedItem != null)
            {
                queueMap(null, uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                session.setOutgoingLargeObjectInProgress(false);
                outgoingChunkedItem = null;
            }

            SyncItem[] syncItems = sentSync.remove(pStat.msgRef + "/" + pStat.cmdRef);

            for (int i = 0; syncItems != null && i < syncItems.length; i++)
                queueMap(null, uriToGUDRecordID(syncItems[i].source));

            // failed - discard the next anchor so that saveAnchors does not store it
            anchorNextClient = null;
            return null;
        }

        if (sentSync.isEmpty())
        {
            return null; // all updates processed
        }

        sentSyncElements.put(pStat.msgRef + "//" + pStat.cmdRef, sentSync); // re-add the unacked items
        return null;
    }

    private String getSentSyncElementKey(String msgID)
    {
        for (String currentKey : sentSyncElements.keySet())
        {
            if (currentKey.startsWith(msgID + "/")) // first Sync element sent in the given message
                return currentKey;
        }
        return null;
    }
    
    @Override
    protected SyncStatus receiveSyncCmdStatus(SyncStatus pStat)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncCmdStatus", 4119, 0, pStat.msgRef, pStat.cmdRef, pStat.statusCode);

        if (outgoingChunkedItem != null &&
            outgoingChunkedItem.outgoingPendingMsgID.equals(pStat.msgRef) &&
            outgoingChunkedItem.outgoingPendingCmdID.equals(pStat.cmdRef))
        {
            if (pStat.is("213") ||
                pStat.is("201") ||
                pStat.is("200"))
            {
                if (outgoingChunkedItem.commitOutgoingChunk())
                {
                    if (outgoingChunkedItem.outgoingIsAdd)
                    {
                        addsOut++;
                        ackedUnmappedAdds.add(outgoingChunkedItem.outgoingID);
                    }
                    else
                    {
                        updatesOut++;
                        queueAck(outgoingChunkedItem.outgoingID, "");
                    }

                    // Purge any pending object
                    session.setOutgoingLargeObjectInProgress(false);
                    outgoingChunkedItem = null;
                }
            } else
            {
                addsOutFailed++;

                // This is the error cases, purge outgoingChunkedItem
                if (pStat.is("420"))
                {
                    deviceFullCount++;
                    if (outgoingChunkedItem.outgoingIsAdd)
                        ackedFailuredAddsToRetryNextSession.add(uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                    else
                        ackedFailuresToRetryNextSession.add(outgoingChunkedItem.outgoingID);
                } else if (pStat.is("413"))
                {
                    recordTooLargeCount++;
                    if (Configuration.NTS_SYNCML_RESEND_TOO_LARGE_RECORDS.getBoolean())
                    {
                        if (outgoingChunkedItem.outgoingIsAdd)
                            ackedFailuredAddsToRetryNextSession.add(uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                        else
                            ackedFailuresToRetryNextSession.add(outgoingChunkedItem.outgoingID);
                    }
                    else
                    {
                        if (outgoingChunkedItem.outgoingIsAdd)
                            queueMap(null, uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                        else
                            queueAck(outgoingChunkedItem.outgoingID, "");
                    }
                } else if (pStat.is("403") ||
                           pStat.is("400") ||
                           pStat.is("416"))
                {
                    if (outgoingChunkedItem.outgoingIsAdd)
                        queueMap(null, uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                    else
                        queueAck(outgoingChunkedItem.outgoingID, ""); // don't resend
                } else if (pStat.is("404"))
                {
                    if (outgoingChunkedItem.outgoingIsAdd)
                        ackedUnmappedAdds.add(outgoingChunkedItem.outgoingID);
                    else
                        queueAck(outgoingChunkedItem.outgoingID, "R");
                } else
                { // retry next session
                    if (outgoingChunkedItem.outgoingIsAdd)
                        ackedFailuredAddsToRetryNextSession.add(uriToGUDRecordID(outgoingChunkedItem.outgoingID));
                    else
                        ackedFailuresToRetryNextSession.add(outgoingChunkedItem.outgoingID);
                }
                
                if (outgoingChunkedItem.outgoingIsAdd)
                {
                    addInfoTypes.remove(outgoingChunkedItem.outgoingID);
                    addFolders.remove(outgoingChunkedItem.outgoingID);
                }
                else
                {
                    modInfoTypes.remove(outgoingChunkedItem.outgoingID);
                    modFolders.remove(outgoingChunkedItem.outgoingID);
                }
                
                if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncCmdStatus", 4236, 0, "Purge Outgoing Chunked Item");
               
                // Purge any pending object
                session.setOutgoingLargeObjectInProgress(false);
                outgoingChunkedItem = null;
            }
        }
        
        String server_DB_URI = getSentSyncElementKey(pStat.msgRef); // key of the Sync element sent in this message
        if (server_DB_URI == null)
        {
            return null; // no Sync element pending for this message
        }

        Map<String /* msgID/cmdID */, SyncItem[]> sentSyncCmds = sentSyncElements.get(server_DB_URI);
        if (sentSyncCmds == null) return null;

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncCmdStatus", 4253, 0, "removing " + pStat.msgRef + "/" + pStat.cmdRef);
        SyncItem[] items = sentSyncCmds.remove(pStat.msgRef + "/" + pStat.cmdRef);
        if (items == null)
        {
            return null;
        }
        
        Assertion.t(items.length == 1, "items length is not 1", session.isTSSSessionValid() ? null : Level.FINE);

        // If we've removed the last command of a Sync element, remove the element
        // from the list we're waiting status for
        if (sentSyncCmds.isEmpty())
        {
            sentSyncElements.remove(server_DB_URI);
        }

        if (!pStat.isSuccess())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                StringBuilder sb = new StringBuilder();
                sb.append("Status").append(':');
                sb.append(pStat.cmd).append(':');
                sb.append(pStat.statusCode).append(' ');
                sb.append("MsgRef").append(':');
                sb.append(pStat.msgRef).append(' ');
                sb.append("CmdRef").append(':');
                sb.append(pStat.cmdRef).append(' ');
                if (pStat.targetRefs != null)
                {
                    for (String element : pStat.targetRefs)
                    {
                        sb.append("TargetRef").append(':');
                        sb.append(element).append(' ');
                    }
                }
                if (pStat.sourceRefs != null)
                {
                    for (String element : pStat.sourceRefs)
                    {
                        sb.append("SourceRef").append(':');
                        sb.append(element).append(' ');
                    }
                }
                for (SyncItem item : items)
                {
                    if (item.target != null)
                    {
                        sb.append("Target").append(':');
                        sb.append(item.target).append(' ');
                    }
                    if (item.source != null)
                    {
                        sb.append("Source").append(':');
                        sb.append(item.source).append(' ');
                    }
                }
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveSyncCmdStatus", 4312, 0, sb.toString());
            }
        }
        
        if (pStat.cmd.equals("Add"))
        {
            if (pStat.isSuccess())
            {
                addsOut += items.length;
                for (SyncItem item : items)
                {
                    if (mappedUnackedAdds.contains(item.source)) // then it was acked with a map already
                    {
                        addInfoTypes.remove(item.source);
                        addFolders.remove(item.source);
                        mappedUnackedAdds.remove(item.source);
                    } else
                    {
                        ackedUnmappedAdds.add(item.source);
                    }
                }
            }// Error status
            else
            {
                addsOutFailed += items.length;
                if (pStat.is("403") ||
                    pStat.is("400") ||
                    pStat.is("416"))
                {
                    for (SyncItem item : items)
                        queueMap(null, uriToGUDRecordID(item.source));
                } else if (pStat.is("500"))
                {
                    for (SyncItem item : items)
                        queueMap(null, uriToGUDRecordID(item.source));
                } else if (pStat.is("413"))
                {
                    recordTooLargeCount += items.length;
                    if (Configuration.NTS_SYNCML_RESEND_TOO_LARGE_RECORDS.getBoolean())
                    {
                        for (SyncItem item2 : items)
                            ackedFailuredAddsToRetryNextSession.add(uriToGUDRecordID(item2.source));
                    } else
                    {
                        for (SyncItem item1 : items)
                            queueMap(null, uriToGUDRecordID(item1.source));
                    }
                } else
                {
                    if (pStat.is("420"))
                        deviceFullCount += items.length;
                    for (SyncItem item : items)
                        ackedFailuredAddsToRetryNextSession.add(uriToGUDRecordID(item.source));
                }
                for (SyncItem item : items)
                {
                    addInfoTypes.remove(item.source);
                    addFolders.remove(item.source);
                }
            }
        } else if (pStat.cmd.equals("Replace"))
        {
            if (pStat.isSuccess())
            {
                updatesOut += items.length;
                for (SyncItem item : items)
                {
                    queueAck(item.target, "", pStat.is("201"));
                }
            }// Error status
            else
            {
                updatesOutFailed += items.length;
                if (pStat.is("403") ||
                    pStat.is("400") ||
                    pStat.is("416"))
                {
                    for (SyncItem item : items)
                        queueAck(item.target, ""); // don't resend
                } else if (pStat.is("404"))
                    for (SyncItem item : items)
                        queueAck(item.target, "R");
                else
                {
                    if (pStat.is("413") ||
                        pStat.is("500"))
                    {
                        recordTooLargeCount += items.length;
                        if (Configuration.NTS_SYNCML_RESEND_TOO_LARGE_RECORDS.getBoolean())
                        {
                            for (SyncItem item1 : items)
                                ackedFailuresToRetryNextSession.add(item1.target);
                        } else
                        {
                            for (SyncItem item : items)
                                queueAck(item.target, ""); // don't resend
                        }
                    }
                    else
                    {
                        if (pStat.is("420"))
                            deviceFullCount += items.length;
                        for (SyncItem item1 : items)
                            ackedFailuresToRetryNextSession.add(item1.target);
                    }
                }

                for (SyncItem item : items)
                {
                    modInfoTypes.remove(item.target);
                    modFolders.remove(item.target);
                }
            }
        } else if (pStat.cmd.equals("Delete"))
        {
            if (pStat.isSuccess() || pStat.is("404"))
            { // the client said OK or 404 (the item is already gone)
                deletesOut += items.length;
                for (SyncItem item : items)
                {
                    queueAck(item.target, "S");
                    
                    // Remove the unacked soft delete now
                    if (pStat.cmd.equals("Delete"))
                    {
                        removeUnackSftDelete(item.target);
                    }
                }
            }// Error status
            else
            {
                deletesOutFailed += items.length;
                for (SyncItem item : items)
                    ackedFailuresToRetryNextSession.add(item.target);
            }
        } else if (pStat.cmd.equals("Move"))
        {
            if (pStat.isSuccess())
            {
                movesOut += items.length;
                for (SyncItem item : items)
                {
                    queueAck(item.target, "");
                }
            } else
            {
                movesOutFailed += items.length;
                for (SyncItem item : items)
                {
                    queueAck(item.target, "R");
                }

                for (SyncItem item : items)
                {
                    modInfoTypes.remove(item.target);
                    modFolders.remove(item.target);
                }
            }
        }

        return null;
    }

    @Override
    public boolean expectingStatus(String msgID, String cmdID)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingStatus", 4516, 0, msgID, cmdID, gotAlertStatus);

        if (!gotAlertStatus)
            return true; // it's probably an alert, don't make a fuss.
        
        boolean hasKey = sentSyncElements.containsKey(msgID + "/" + cmdID);
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingStatus", 4523, 0, "msgID=" + msgID + ", cmdID=" + cmdID + ", sentSyncElements.containsKey=" + hasKey);
        if (hasKey)
        {
            return true;
        }

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingStatus", 4529, 0, "outgoingChunkedItem=" + ((outgoingChunkedItem == null) ? "null" : (outgoingChunkedItem.outgoingPendingMsgID + "/" + outgoingChunkedItem.outgoingPendingCmdID+ "/" + outgoingChunkedItem.pendingOutgoingChunkSize())));
        if (outgoingChunkedItem != null &&
            cmdID.equals(outgoingChunkedItem.outgoingPendingCmdID) &&
            msgID.equals(outgoingChunkedItem.outgoingPendingMsgID))
        {
            return outgoingChunkedItem.pendingOutgoingChunkSize() > 0;
        }

        String syncCmdKey = getSentSyncElementKey(msgID); // key of the Sync element sent in this message
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingStatus", 4539, 0, "syncCmdKey=" + syncCmdKey);
        if (syncCmdKey == null)
            return false;
        
        Map<String, SyncItem[]> syncCmds = sentSyncElements.get(syncCmdKey);
        return syncCmds.keySet().contains(msgID + "/" + cmdID);
    }

    @Override
    public boolean expectingSyncStatus()
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "expectingSyncStatus", 4557, 0,
            "gotAlertStatus=" + gotAlertStatus + " and sentSyncElements.isEmpty()=" + sentSyncElements.isEmpty());
        return !gotAlertStatus || !sentSyncElements.isEmpty();
    }

    /**
     * Stores the next client anchor, with the retrieve count to use next time
     * appended when it is below the configured maximum, and the client version.
     */
    @Override
    public void saveAnchors()
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "saveAnchors", 4569, 0, clientURI, anchorNextClient);

        int maxRecordsPerMessage = Configuration.NTS_SYNCML_MAX_RECORDS_PER_MESSAGE.getInt();
        
        // anchorNextClient is null when the client reported a failed Sync element
        if (anchorNextClient != null)
        {
            if (syncTypeIsResume)
            {
                // halve the retrieve count, at least 1
                Integer nextRetrieve = session.getMaxRetrieveCount(serverURI);
                if (nextRetrieve == null ||
                    nextRetrieve > maxRecordsPerMessage)
                    nextRetrieve = maxRecordsPerMessage;
                nextRetrieve /= 2;
                if (nextRetrieve <= 0)
                    nextRetrieve = 1;

                session.setAnchor(serverURI, anchorNextClient + ":" + nextRetrieve);
            } else
            {
                // double the retrieve count, up to the maximum
                Integer nextRetrieve = session.getMaxRetrieveCount(serverURI);
                if (nextRetrieve == null ||
                    nextRetrieve > maxRecordsPerMessage)
                    nextRetrieve = maxRecordsPerMessage;
                else
                    nextRetrieve *= 2;

                if (nextRetrieve >= maxRecordsPerMessage)
                {
                    session.setAnchor(serverURI, anchorNextClient);
                } else
                {
                    session.setAnchor(serverURI, anchorNextClient + ":" + nextRetrieve);
                }
            }
        }

        if (clientVersion != null)
            session.setClientVersion(serverURI, clientVersion);
    }

    @Override
    public void endSync()
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "endSync", 4629, 0, hadUpdatesOnSftDels);
        if (hadUpdatesOnSftDels)
            session.setSaveResumeMetaInfo(true);
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "endSync", 4634, 0, "endSync:clientURI=" + clientURI);

        sendQueuedAcks(); // send the queued acks
        sendQueuedMaps(); // send the queued mappings

        logout();
    }

    private void logout()
    {
        try
        {
            session.setAnchorsAndSyncTypesForResume(clientURI, anchorLastClient, alertCode(), false);
        } catch (Exception e)
        {
            session.logExceptionAtCalculatedLevel(null, e);
        }

        if (tssSessionId != null)
        {
            try
            {
                sendAction(ActionLogout.ACTION);
            } catch (Exception e)
            {
                session.logExceptionAtCalculatedLevel(null, e);
            }
        }

        actionMgr = null;
        tssSessionId = null;
    }
}
