package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionClearTaggedEmailRecordMaps;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionTagAndClearEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.FetchCacheManager;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
    protected HTTPActionMgr amgr = null;
    protected NTSServletRequestSerializable req = null;
    protected NTSServletResponseSerializable res = null;

    int activeSyncVersion = 0;

    // Accessed and updated from multiple threads
    protected List<String> listCollectionIdsCompletedEmail =
            Collections.synchronizedList(new ArrayList<String>());

    /**
     * Carries the results of one collection's sync back to the caller. abortResponse is the only
     * field set here.
     */
    final class SyncCollectionResults {
        /**
         * True if an error occurred that caused us to give up.
         */
        boolean abortResponse = false;
        boolean getChanges = false;
        int changesD2S = 0;
        int changesS2D = 0;
        boolean mustSendBody = false;
    }

    /**
     * Performs the email sync for the given folder.
     * This method returns the number of changes. If there are no changes and
     * force more is not set, then the MoreAvailable node will be removed from
     * the Response XML document.
     *
     * @throws IOException
     *             If there is a disconnection.
     *
     * @param respCollection
     *            The Collection Response node associated with this folder.
     * @param commands
     *            The Response Document command node to which the converted
     *            changes are added.
     * @param slowSync
     *            Indicates whether this operation is a slow sync.
     * @param resumeSync
     *            Indicates that this is a resumed sync.
     * @param collectionId
     *            The ActiveSync format Collection Id to which the sync
     *            operation relates.
     * @param options
     *            Options to be used for this sync.
     * @param getChanges
     *            Whether or not changes should be retrieved in this sync.
     * @param windowSizeGlobal
     *            The global retrieve count.
     * @param retrieveCount
     *            The maximum number of items to return for this collection.
     * @param forceMoreAvailable
     *            If true, moreAvailable is not removed even if there are no
     *            changes in this collection.
     * @param moreAvailable
     *            The More Available node that will be removed from the
     *            respCollection node if there is no more data available.
     * @param folderSlowSyncOccuring
     *            True if a folder slow sync is occurring.
     * @param intSyncKey
     *            The sync key sent by the device; used to decide how to answer
     *            a device whose application is wiped.
     * @param syncCollectionResults
     *            Receives the results of this collection sync.
     */
    private int handleEmailSync(Element respCollection, Element commands,
            boolean slowSync, boolean resumeSync, String collectionId,
            Map<String, List<String>> options,
            boolean getChanges, int windowSizeGlobal,
            int retrieveCount, boolean forceMoreAvailable, Element moreAvailable,
            boolean folderSlowSyncOccuring, int intSyncKey,
            SyncCollectionResults syncCollectionResults) throws IOException {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5467, 0,
                "collectionId="+collectionId,
                "slowSync="+slowSync,
                "resumeSync="+resumeSync,
                "getChanges="+getChanges,
                "windowSizeGlobal="+windowSizeGlobal,
                "retrieveCount="+retrieveCount,
                "forceMoreAvailable="+forceMoreAvailable,
                "moreAvailable="+moreAvailable,
                "folderSlowSyncOccuring="+folderSlowSyncOccuring,
                "options="+options,
                "intSyncKey="+intSyncKey);

        // Keep track of the number of changes being returned in this sync
        // request
        int countChanges = 0;
        // Keep track of whether or not moreAvailable has already been removed.
        // This is to be able to avoid trying to remove it twice in some code
        // paths.
        boolean isMoreAvailableAlreadyRemoved = false;
        boolean bApplicationWipe = SecurityRecordStore.getInstance().isAppWipe(req.userId, req.deviceId);

        // Map the collectionId to the TSS ID. If the lastAnchors map contains
        // an "in" key, "4" (inbox) maps to it and "1" maps to the trash folder.
        String mappedCollectionId;
        // An "in" anchor means the inbox is already mapped: "4" is the inbox and "1" the trash.
        // Without it the folder goes through the inbox lookup and the four-part slow sync anchor
        // is set up first.
        if ( lastAnchors.containsKey("in") ) {
            if ("4".equals(collectionId))
                mappedCollectionId = lastAnchors.get("in");
            else if ("1".equals(collectionId))
                mappedCollectionId = retrieveTrashLguid(collectionId);
            else
                mappedCollectionId = collectionId;
        } else {
            // fs is the "Four part slow sync" anchor.
            String fsAnchor = lastAnchors.get("fs");
            // An "fs" anchor of zero or below means a four-part slow sync is under way or finished
            // (-1 marks it running), so it is left alone. Otherwise it is set fresh from the
            // device type.
            if ( null != fsAnchor && Integer.parseInt(fsAnchor) <= 0 ) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5513, 0,
                        "Mail sync is in the middle of 4PSS (four part slow sync), so allow it to continue");
            } else {
                if ( isFourPartSlowSyncRequired() ) {
                    setAnchor("fs", "-1"); // Four part slow sync mode
                } else {
                    setAnchor("fs", "0");
                }
            }
            mappedCollectionId = retrieveInboxLguid(collectionId);
        }
        if (null != collectionId && !collectionId.equals(mappedCollectionId) && XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5520, 0,
                "CollectionID mapped: "+collectionId+" -> "+mappedCollectionId);
        }

        // If mappedCollectionId is not numeric, give them a 5 and quit this folder.
        if (null != mappedCollectionId) {
            try {
                Long.parseLong(mappedCollectionId);
            } catch (NumberFormatException nfe) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5538, 0,
                        "The device is requesting to sync Collection ID "+mappedCollectionId+" which is invalid.  The"
                        +" device may stop trying to sync this invalid collection on its own or you may need to reinstall"
                        +" the account on the device (no server side action is needed).");
                }

                // Change the status to 5
                NodeList nlChildrenCollection = respCollection.getChildNodes();
                // removeChild shrinks the live NodeList, so the node after a removed SyncKey is
                // skipped. This is harmless only while Status does not come straight after
                // SyncKey.
                for (int n = 0; n < nlChildrenCollection.getLength(); ++n) {
                    Node childCollection = nlChildrenCollection.item(n);
                    if ( "Status".equals(childCollection.getNodeName())) {
                        childCollection.setTextContent("5");
                    } else if ( "SyncKey".equals(childCollection.getNodeName())) {
                        respCollection.removeChild(childCollection);
                    }
                }

                // Remove MoreAvailable and set it so we won't try to remove it a second time.
                respCollection.removeChild(moreAvailable);
                isMoreAvailableAlreadyRemoved = true;

                // Mark the collection as completed.
                listCollectionIdsCompletedEmail.add(mappedCollectionId);

                if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet",
                        "ActiveSyncSyncSession", "handleEmailSync", 5563, 0,
                    "collectionId="+collectionId,
                    "slowSync="+slowSync,
                    "resumeSync="+resumeSync,
                    "getChanges="+getChanges,
                    "windowSizeGlobal="+windowSizeGlobal,
                    "retrieveCount="+retrieveCount,
                    "forceMoreAvailable="+forceMoreAvailable,
                    "moreAvailable="+moreAvailable,
                    "folderSlowSyncOccuring="+folderSlowSyncOccuring,
                    "options="+options,
                    "intSyncKey="+intSyncKey,
                    "mappedCollectionId="+mappedCollectionId,
                    "countChanges="+countChanges);
                return countChanges;
            }
        }

        // Prepare the email record maps for this sync; the reply holds the
        // number of tagged records.
        int numberTagged;
        if (slowSync) {
            amgr.sendAction(new ActionTagAndClearEmailRecordMapsForSlowSync(mappedCollectionId).getActionObject());
            ActionObject ao = receiveAction();
            if (ao.getActionType() != -11) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5580, 0,
                        "Failure to tag and clear email record maps for slow sync, so going to abort: "+ao);
                }
                syncCollectionResults.abortResponse=true;
                numberTagged = 0;
            } else {
                numberTagged = (new ActionMessage(ao)).getMessageType();
            }
        } else if (resumeSync) {
            amgr.sendAction(new ActionDeleteTaggedEmailRecordMapsForSlowSync(mappedCollectionId).getActionObject());
            ActionObject ao = receiveAction();
            if (ao.getActionType() != -11) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5596, 0,
                        "Failure to delete tagged email record maps for slow sync, so going to abort: "+ao);
                }
                syncCollectionResults.abortResponse=true;
                numberTagged = 0;
            } else {
                numberTagged = (new ActionMessage(ao)).getMessageType();
            }
        } else {
            // Clear tagged
            amgr.sendAction(new ActionClearTaggedEmailRecordMaps(mappedCollectionId).getActionObject());
            ActionObject ao = receiveAction();
            if (ao.getActionType() != -11) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5612, 0,
                        "Failure to clear tagged email record maps, so going to abort: "+ao);
                }
                syncCollectionResults.abortResponse=true;
                numberTagged = 0;
            } else {
                numberTagged = (new ActionMessage(ao)).getMessageType();
            }
        }

        if (!syncCollectionResults.abortResponse) {
            // No changes are fetched during a folder slow sync or while the application is wiped.
            // The wipe case is handled in the else branch below.
            if (getChanges
                    && !folderSlowSyncOccuring
                    && !bApplicationWipe) {
            // Retrieve the changes unless a folder slow sync is occurring or
            // the application is wiped.

            updatePushFlags(collectionId,false);

            updateMailSyncOptions(options,false);

            ActionRetrieveRecords arr = new ActionRetrieveRecords(mappedCollectionId,"EMail");
            arr.addMaxReturnCount(retrieveCount);

            // Server-side size cap for one batch: 1048576 bytes, which is 1 MiB.
            arr.addMaxReturnSize(1048576);
            arr.setReturnAllFields();
            if (Configuration.NTS_TSS_ORDER_BY_MOD_TIME.getBoolean()){
                arr.setReturnOrderByMod();
            }
            amgr.add(arr);

            boolean ignoredChange = false;

            // Accumulate the items to send and do the tag send only when the end of sequence is received.
            List <String> itemsSentDevID = new LinkedList<String>();
            List <String> itemsSentOldDevID = new LinkedList<String>();
            List <String> itemsSentGudID = new LinkedList<String>();
            List <ActiveSyncConstants.eHighBit> highBits = new LinkedList<ActiveSyncConstants.eHighBit>();

            List<String> olds = new LinkedList<String>();
            List<String> news = new LinkedList<String>();

            // Holds the IDs converted in this batch so that one record reaching the device twice
            // in one response can be detected.
            Set<String> setDevIdsIncluded = new HashSet<String>();

            ActionObject ao = receiveAction();
            String devId = null;
            String id = null;
            if (!ao.isEndOfSequenceEx()) {
                // Every action up to the end-of-sequence marker counts as one change, including
                // duplicates, delete-converted changes and items whose conversion threw. So
                // countChanges can exceed the number of items actually tagged as sent.
                while (!ao.isEndOfSequenceEx()) {
                    countChanges += 1;
                    devId = null;
                    id = null;
                    try {
                        // Action type -32 records carry a device ID scoped to the collection. The
                        // "collectionId:" prefix keeps the duplicate check and the suffix check
                        // consistent with the ID the converter produces.
                        if (ao.getActionType() == -32) {
                            // For this action type the id is prefixed with the collection ID.
                            id = collectionId + ":"
                                + ao.getDeviceRecordID().getValue();
                        } else {
                            id = ao.getDeviceRecordID().getValue();
                        }

                        if (setDevIdsIncluded.contains(id)) {

                            if (XLog.isLoggable(XLog.FINER)) {
                                XLog.zIMPLfiner("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleEmailSync", 5675, 0, id
                                        + " has already been included in this sync, so"
                                        + " it will have to be put into a subsequent sync");

                            }

                            // The same ID already appeared earlier in this batch, so it is not
                            // converted twice. The 'Y' prefix keeps it out of the tag-send lists
                            // and forces MoreAvailable, so it goes out in a later sync. Because
                            // 'Y' + id still ends with id, the suffix check below stays quiet.
                            devId = 'Y' + id;

                        } else {
                            setDevIdsIncluded.add(id);

                            if (ao.getActionType() == -33) {
                                devId = ConvertTSSActiveSyncEmail.toActiveSyncEmailDelete(ao, commands);
                            } else {
                                UpdateEMail email = new UpdateEMail(ao);
                                // A change that only flips the read flag is never split into
                                // delete plus add. It also never queues attachments for fetch,
                                // because the body has not changed.
                                boolean isReadStatusOnlyChange = "1".equals(email.getFieldValue("EMail Read Change Only"));
                                // The debug switch turns a content change (type -31) into a delete
                                // now and an add later. See the 'X' handling below.
                                if (ao.getActionType() == -31
                                    && !isReadStatusOnlyChange
                                    && Configuration.NTS_DEBUG_EAS_CHANGE_AS_DELETE_AND_ADD.getBoolean()) {
                                    ConvertTSSActiveSyncEmail.toActiveSyncEmailDelete(ao, commands);
                                    devId = 'X' + ao.getDeviceRecordID().getValue();
                                } else {
                                    devId = ConvertTSSActiveSyncEmail
                                        .toActiveSyncEmail(email, commands, collectionId, req.command,
                                                false, activeSyncVersion, options, req.deviceType, res);
                                    String fieldAttachment = email.getFieldValue("!Attachment");
                                    if (!isReadStatusOnlyChange
                                            && null != fieldAttachment && !fieldAttachment.isEmpty())
                                        FetchCacheManager
                                            .getInstance()
                                            .add(req.userId, req.deviceId,req.deviceType,devId,email);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Handle errors during conversion so that they do not stop the sync.
                        devId = ao.getDeviceRecordID().getValue();
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5729, 0, "devID="+devId, e);
                        }
                    }

                    // These checks only log. They hold the rule that a devId returned by
                    // conversion ends with the record ID it came from, since the prefix markers
                    // and the remap both rely on that.
                    if (null != id) {
                        if (null == devId) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5737, 0, "id "+id+" is not null, but devId is null.");
                            }
                        } else if (!devId.endsWith(id)) {
                            if (XLog.isLoggable(XLog.SEVERE)) {
                                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5741, 0, "devId "+devId+" does not end with id "+id);
                            }
                        }
                    } else if (null != devId) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5746, 0, "id is null, but devId "+devId+" is not null");
                        }
                    }

                    // An 'X' prefix marks a change converted into a delete: the bare ID is queued
                    // for remapping to an empty ID and the item is left out of the tag-send lists.
                    // Because the add half has not been sent yet, ignoredChange keeps
                    // MoreAvailable in the response so the device asks again.
                    if (null != devId && !devId.isEmpty() && 'X' == devId.charAt(0)) {
                        // We will not add this item to the lists for tag-send;
                        // its ID is remapped below and more data is reported as available.
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5754, 0, "Device Record ID starts with X, so force more data is available. devId="+devId);
                        ignoredChange = true;
                        olds.add(devId.substring(1));
                        news.add("");
                    } else if (null != devId && !devId.isEmpty() && 'Y' == devId.charAt(0)) {
                        // We will not add this item to the lists for tag-send,
                        // and more data is reported as available.
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5764, 0, "Device Record ID starts with Y, so force more data is available. devId="+devId);
                        ignoredChange = true;
                    } else {
                        addToItemsSent(ao,devId,itemsSentDevID,itemsSentOldDevID,itemsSentGudID,highBits,
                                    emailObjectToTagValue(ao));
                    }


                    ao = receiveAction();
                }


                // Remap the device record IDs of the items sent as delete.
                if (!olds.isEmpty()) {
                    ActionRemapDeviceRecordIDs aremap = new ActionRemapDeviceRecordIDs(new TSSDate(), olds, news, "*", "EMail", true);
                    amgr.sendAction(aremap.getActionObject());
                    receiveAction();
                }
                // Tagging happens once, after the end of sequence is received, so an IOException
                // halfway through the batch leaves nothing tagged as sent.
                sendUpdateAndTagForRecords(itemsSentDevID,itemsSentOldDevID,itemsSentGudID, mappedCollectionId, "EMail", highBits);

            } else {
                // There are no records. We must remove MoreAvailable from
                // respCollection if forceMoreAvailable is false.
                if (0 < numberTagged) {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                "handleEmailSync", 5791, 0, "No email changes, but "
                                        + numberTagged + " tagged");
                }

                if (!isMoreAvailableAlreadyRemoved && !forceMoreAvailable && null != moreAvailable) {
                    respCollection.removeChild(moreAvailable);
                    isMoreAvailableAlreadyRemoved = true;
                }
            }


            // Type -50 ends the sequence because of a server-side exception instead of a normal
            // last-record marker. MoreAvailable is dropped so the device does not loop on a
            // failing folder.
            if (ao.getActionType() == -50) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleEmailSync", 5804, 0, "Exception occurred, so stopping the sync");

                if (!isMoreAvailableAlreadyRemoved && !forceMoreAvailable && null != moreAvailable) {
                    respCollection.removeChild(moreAvailable);
                    isMoreAvailableAlreadyRemoved = true;
                }
            } else {
                ActionLastRecordSent last = new ActionLastRecordSent(ao);

                // MoreAvailable is removed only when the server has nothing pending and no change
                // was held back. Removal also needs forceMoreAvailable false and the node not
                // already removed, because removeChild on a node that was already removed would
                // throw.
                if (!last.getMoreRecordsPending() && !ignoredChange) {
                    if (!isMoreAvailableAlreadyRemoved && !forceMoreAvailable && null != moreAvailable) {
                        respCollection.removeChild(moreAvailable);
                        isMoreAvailableAlreadyRemoved = true;
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                "handleEmailSync", 5819, 0,
                                "More data is available.  More records pending="
                                + last.getMoreRecordsPending()
                                + " and ignoredChange=" + ignoredChange);

                    updatePushFlags(collectionId,true);
                }

                // A collection window of 1 inside a larger global window is treated as the device
                // shrinking its window to isolate a problem item. The tagged maps are cleared so
                // this last item is never offered again.
                if (retrieveCount == 1 && windowSizeGlobal > 1) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet",
                                "ActiveSyncSyncSession", "handleEmailSync", 5839, 0,
                                "Global Retrieve Count is " + windowSizeGlobal
                                        + " and Collection Retrieve Count is "
                                        + retrieveCount + ", so item " + devId
                                        + " might be causing a problem on the device and"
                                        + " is now being sent this one last time.  It will not be"
                                        + " sent again regardless of whether or not the device"
                                        + " receives it now.");
                    }
                    amgr.add(new ActionClearTaggedEmailRecordMaps(mappedCollectionId));
                    receiveAction();
                }

            }
        } else {
            // For a wiped application, sync key 2 is the device's first real sync, so a single
            // fake notice email is returned. A key above 2 means the notice was already delivered;
            // the wipe is then recorded unless a folder slow sync is running, and -1 tells the
            // caller to kill the session.
            if ( getChanges && bApplicationWipe) {
                if ( !isMoreAvailableAlreadyRemoved && !forceMoreAvailable && null != moreAvailable) {
                    respCollection.removeChild(moreAvailable);
                    isMoreAvailableAlreadyRemoved = true;
                }

                // Create a fake email to send to the device telling it
                // that it has been wiped.
                if ( intSyncKey == 2) {
                    countChanges = createFakeWipedDeviceEmail(respCollection, collectionId, options);
                } else if ( intSyncKey > 2 ) {
                    if (!folderSlowSyncOccuring)
                        markWipeAsExecuted();

                    countChanges = -1; // Denote kill with -1 changes.
                }
            } else if (!isMoreAvailableAlreadyRemoved && !forceMoreAvailable && null != moreAvailable) {
                // We must remove MoreAvailable from respCollection if
                // forceMoreAvailable is false.
                respCollection.removeChild(moreAvailable);
                isMoreAvailableAlreadyRemoved = true;
            }
        }
        }


        // A folder is recorded as completed even when the sync aborted. The list is shared across
        // threads and is synchronized.
        listCollectionIdsCompletedEmail.add(mappedCollectionId);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5887, 0,
                "collectionId="+collectionId,
                "slowSync="+slowSync,
                "resumeSync="+resumeSync,
                "getChanges="+getChanges,
                "windowSizeGlobal="+windowSizeGlobal,
                "retrieveCount="+retrieveCount,
                "forceMoreAvailable="+forceMoreAvailable,
                "moreAvailable="+moreAvailable,
                "folderSlowSyncOccuring="+folderSlowSyncOccuring,
                "options="+options,
                "intSyncKey="+intSyncKey,
                "mappedCollectionId="+mappedCollectionId,
                "countChanges="+countChanges);
        return countChanges;
    }

    /**
     * Determines whether a four part slow sync is needed for this device.
     * @return True if four part slow sync is required for this deviceType (Apple ActiveSync devices
     *         with a specific device type of at most 425), rather than a normal slow-sync
     */
    private boolean isFourPartSlowSyncRequired() {
        return  req.deviceType.isAppleActiveSyncDevice() && req.deviceType.getSpecificDeviceType() <= 425;
    }

    /**
     * Marks this wipe as executed by saving the execution time in the
     * security record.
     */
    private void markWipeAsExecuted() {
        SecurityRecord r = SecurityRecordStore.getInstance().getRecord(req.userId, req.deviceId);
        r.setTimeExecuted(Utilities.getSysTime());
        SecurityRecordStore.getInstance().saveRecord(r);
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "markWipeAsExecuted", 5912, 0, req.userId, req.deviceId, r.toString(true));
    }
}
