/*
 * Runs one SyncML data-store sync for a device against the TSS backend by turning SyncML commands
 * into TSS action objects and back; actions go through the session or through an action manager
 * logged on with this sync's own ticket. receiveAlert authenticates, resolves anchors and chooses
 * the sync type (two-way, one-way, refresh or resume). The receive methods then buffer client
 * Adds, Replaces, Deletes and Moves until endReceiveItems relays them in batches and turns the
 * server's acks into SyncML statuses. On the send side, startSend, sendIterateToNextRecord and
 * doRetrieve pull server changes in batches, convert them to SyncItems and chunk large objects,
 * while the status handlers and receiveMap turn client answers into queued acks, record maps,
 * remaps and retry sets. Non-transient fields carry this bookkeeping between requests, transient
 * ones are rebuilt in startRequest, and the queues are flushed by saveSession, endSession, endSync
 * and at the start of each send phase and retrieve.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionAlertSyncResponse;
import com.pelrara.sync.TSS.Action.ActionLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionPollAlertedSync;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionUpdateRecordMap;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.TSS.Action.ActionAlertSync;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionTriggerAlertSync;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.TSS.Action.ActionException;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionFolderTypeMap;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderTypeMap;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import org.w3c.dom.Element;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionRecordCount;
import com.pelrara.sync.TSS.Action.ActionRetrieveUpdateCount;
import com.pelrara.sync.TSS.Util.Assertion;
import java.util.logging.Level;
import com.pelrara.sync.TSS.SyncMLServer.parser.ISO8601;
import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDS;
import org.w3c.dom.Node;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.ClearRecordMappingForDevRecordID;

@SuppressWarnings("serial")
public class TSSSync extends SyncSyncBase {

	private static final long serialVersionUID = 1L;

	/**
	 * The action manager used to communicate with the TSS.
	 */
	private transient HTTPActionMgr actionMgr = null;
	/**
	 * The session ticket obtained for this sync from the TSS.
	 */
	private String tssSessionId = null;

	/** 
	 * The session object that holds the main data storage for this sync.
	 */
	protected transient TSSSession session = null;
	
	//// QUEUES /////////

	private transient ActionAckLastRecordSent queuedAcks = null;
	/**
	 * One pending ActionUpdateRecordMap per "infoType/folder" key. queueMap creates entries on
	 * demand, sendQueuedMaps drains and clears them, and initTransients replaces the map with an
	 * empty one at every request.
	 */
	private transient Map<String,ActionUpdateRecordMap> queuedMaps = null;
	/**
	 * Single-record remaps queued by queueRemap when a confirmed GUID belongs to a replaced record
	 * rather than an added one; sendQueuedMaps sends each on its own and reads its reply.
	 */
	private transient List<ActionRemapDeviceRecordIDs> queuedRemaps = null;
		
	//// QUEUES /////////  	
	
	////INFO
	protected String serverURI;
	
	/**
	 * The client URI from the alert item.
	 */
	protected String clientURI;

	/**
	 * The value of anchorLastClient from the alert item.
	 */
	protected String anchorLastClient = null;
	/** 
	 * The value of anchorNextClient from the alert item.
	 */
	private String anchorNextClient = null;
	/**
	 * The last server anchor as determined from tracking sync timestamps.
	 */
	protected String anchorLastServer = null;
	/**
	 * The next server anchor as determined from tracking sync timestamps.
	 */
	protected String anchorNextServer = null;
	/**
	 * The SyncML version as determined from the alert item.
	 */
	private String clientVersion = null;

	////INFO


	/**
	 * The folders to sync.
	 */
	private String[] folders;
	/**
	 * The info types that will be synced.
	 */
	private String[] infoTypes;
	/**
	 * Per database index, true once the delete-tagged-mappings step of startSend has run or was
	 * judged unnecessary, so later startSend calls in the same sync do not repeat it. Allocated
	 * with infoTypes in validateServerURI.
	 */
	private boolean[] sentDeleteTag;
	/**
	 * Info type parsed from the server URI by validateServerURI. It picks the preference checked
	 * in syncDisabledInPreference, the record limit in startSend and the conversions done through
	 * TSSType.
	 */
	private String virtualInfoType;
	/**
	 * Folder part of the server URI, "Unfiled" when the URI names only a type. It is the default
	 * item folder and the folder given to soft deletes resent on resume.
	 */
	private String virtualFolder;
		
	// set for alert
	private boolean[] waitingForSyncAlertResponse = null;
	
	/** set to true if a backend exception occurred */
	private boolean backendException = false;
	
	/**
	 * Flag indicating whether the client asked to resume this sync.
	 * Set by receiveAlert for a two-way resume alert.
	 */
	protected boolean syncTypeIsResume = false;
	/**
	 * Flag indicating whether this sync is to be a resume or a normal sync.
	 * Set by checkForAnchorMismatch.
	 */
	protected boolean resumeSync = false;
	/**
	 * Flag indicating whether this sync is to be a slow send all sync.
	 * Set by various routines.
	 */
	private boolean syncTypeIsRefresh = false;
	/**
	 * Flag indicating whether server changes may be sent to the client.
	 * Set by various routines.
	 */
	private boolean syncTypeServerSends = true;
	/**
	 * Flag indicating whether client changes may be sent to the server.
	 * Set by various routines.
	 */
	private boolean syncTypeClientSends = true;
	/**
	 * Flag indicating a refresh is required by the server.
	 */
	private boolean refreshRequired = false;
	/**
	 * Flag indicating the server needs to send a one-way only alert to the client.
	 */
	private boolean needToSendOneWayAlert = false;
	/**
	 * Flag indicating the client already knows that a refresh is done.
	 */
	private boolean refreshRequiredKnownByClient = false;
	/**
	 * True when no refresh tagging is outstanding. receiveAlert sets it to the inverse of
	 * syncTypeIsRefresh, and it becomes true once ActionTagRecordMapsForSlowSync has succeeded for
	 * every database, either in receiveAlert or later in startReceive.
	 */
	private boolean refreshDone = true;
    /**
     * Set once the client's status for our own Alert arrives. Until then expectingStatus accepts
     * any reference and expectingSyncStatus reports true.
     */
    private boolean gotAlertStatus = false;
    
    //=====================================================================================================
    private ChunkedItemQueue queuedReceivedChunkedData = null;
    
    // items received from the client, relayed to the server in endReceiveItems()
    private transient List<SyncItem> receivedAdds;
    /**
     * Each list holds completed items only; receiveRecordData reassembles chunked objects before
     * adding them.
     */
    private transient List<SyncItem> receivedReplaces;
    private transient List<SyncItem> receivedDeletes;
    private transient List<SyncItem> receivedSoftDeletes;
    private transient List<SyncItem> receivedCopies;
    private transient List<SyncItem> receivedMoves;
    /**
     * Statuses keyed by the DeviceRecordID string of the client's source, filled as the server
     * acks relayed records and read back by the get*Statuses methods. Statuses written by
     * relayMovesToServer use "parent/source" keys and copy lookups use "source/target".
     */
    private transient Map<String,SyncStatus> receivedAddStatuses;
    private transient Map<String,SyncStatus> receivedReplaceStatuses;
    private transient Map<String,SyncStatus> receivedDeleteStatuses;
    private transient Map<String,SyncStatus> receivedSoftDeleteStatuses;
    private transient Map<String,SyncStatus> receivedCopyStatuses;
    private transient Map<String,SyncStatus> receivedMoveStatuses;
    // (only valid if waitingForSyncAlertResponse is true) all map commands received when waitingForSyncAlertResponse is true
    private List<SyncItem> queuedMapCommandsDuringAlertSync;
    
    /**
	 * The name of the database to sync.
	 */
    private String db;

    /* keys are <msgID>/<cmdID> of a sent Sync element, values map the <msgID>/<cmdID> of each command sent in it to its items */
    private Map<String,Map<String,SyncItem[]>> sentSyncElements = new ConcurrentHashMap<String,Map<String,SyncItem[]>>();
    
    /**
     * Number of consecutive retrieves that returned nothing because another sync was active. Any
     * other outcome resets it to zero; once it exceeds NTS_SYNCML_MAX_OTHER_SYNC_ACTIVE_COUNT the
     * database is given up for this sync.
     */
    private int otherSyncActiveCount = 0;
    /**
     * True while the last retrieve was deferred by another active sync, which keeps sendHasMore
     * true so the client asks again.
     */
    private transient boolean otherSyncActive = false;
    /** Indicates that the retrieval and mapping timer has reached the time limit
   * during the retrieve-and-map-records portion of the sync  */
    private transient boolean overRetrieveTimeLimit = false;
    
    /** Chunked item which is being sent to client in outgoing chunks */
    protected ChunkedItemQueue outgoingChunkedItem = null;
        
    // retrieve action values
    private transient List<ActionObject> retrievedRecords;
	/**
	 * True once doRetrieve has built a retrieve in this send phase. Until then a retrieve is
	 * issued even when the estimated remaining message size is zero or less.
	 */
	private transient boolean retrieveRecordSent;
	/** True when there are no more records to retrieve. */
	private transient boolean retrievesFinished;
	/**
	 * Per database index, true when the server reported no more pending records and no other sync
	 * active, or after repeated other-sync deferrals.
	 */
	private transient boolean[] retrieveFinished;
	/**
	 * The five sendCurrentIs* flags describe the single item set up by the last successful
	 * setCurrentTo* call. Exactly one of add, replace, delete or move is then true, and sftdel can
	 * only accompany delete.
	 */
	private transient boolean sendCurrentIsAdd;
	private transient boolean sendCurrentIsReplace;
	private transient boolean sendCurrentIsMove;
	private transient boolean sendCurrentIsDelete;
	private transient boolean sendCurrentIsSftDel;
	/**
	 * Mime type taken off the current item by setCurrentToActionRecord before the size check; set
	 * to null for deletes and moves.
	 */
	private String sendCurrentMimeType;
	/**
	 * Items currently offered to the base class; the setCurrentTo* methods always build a
	 * one-element array.
	 */
	protected transient SyncItem[] sendCurrentItems;
	/**
	 * Folder and info type for each current item, index-aligned with sendCurrentItems and read by
	 * sendCurrentSent.
	 */
	private transient String[] sendCurrentFolders;
	private transient String[] sendCurrentInfoTypes;
	/** Items sent in the current sync command, keyed by msgID/cmdID */
	private transient Map<String,SyncItem[]> currentSentRecords;
    
    /* Accumulate the status of the individual operations in these collections. */
    private final Set<String> ackedUnmappedAdds = new HashSet<String>();
	/**
	 * GUIDs the client mapped before the status of their Add arrived. When the Add status then
	 * comes in, it completes them instead of adding them to ackedUnmappedAdds.
	 */
	private final Set<String> mappedUnackedAdds = new HashSet<String>();
	/**
	 * Adds that failed on the device and are to be retried in a later session; doRetrieve excludes
	 * them from every further retrieve in this sync.
	 */
	private final Set<GUDRecordID> ackedFailuredAddsToRetryNextSession = new HashSet<GUDRecordID>();
	/**
	 * Target IDs of replaces and deletes that failed and are to be retried in a later session;
	 * doRetrieve excludes them from further retrieves in this sync.
	 */
	private final Set<String> ackedFailuresToRetryNextSession = new HashSet<String>();
	/**
   * List of infotypes from items added in the current sync msg
   */
	private final Map<String,String> addInfoTypes = Collections.synchronizedMap(new HashMap<String,String>());
	/**
   * List of folders for items added in the current sync msg
   */
	private final Map<String,String> addFolders = Collections.synchronizedMap(new HashMap<String,String>());
	/**
   * List of infotypes for items replaced, deleted or moved in the current sync msg
   */
	private final Map<String,String> modInfoTypes = Collections.synchronizedMap(new HashMap<String,String>());
	/**
   * List of folders for items replaced, deleted or moved in the current sync msg
   */
	private final Map<String,String> modFolders = Collections.synchronizedMap(new HashMap<String,String>());
	
	/** list of soft delete records that have not been acknowledged yet */
	private final List<SftDelDTO> unackedSftDeletesForResume = new ArrayList<SftDelDTO>();
    
	//=====================================================================================================
	private int addsIn = 0;
	/**
	 * Counters of records relayed in and sent out, by kind and outcome. Here they are only written
	 * to the log by dump.
	 */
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
	/** Number of DeviceFull errors received this sync */
	private int deviceFullCount = 0;
	/** count of record too large errors encountered during this sync */
	private int recordTooLargeCount = 0;
	// count of adds received from the device
	private int numberOfAddsFromDevice = 0;
	/** count of added, replaced and moved records sent so far */
	private int recordsOutCount = 0;
	// records sent to the device in previous SyncML messages.
	private transient int recordsOutCountInPreviousMsgs;
	/**
	 * Per-sync cap on records sent, taken from the session in startSend. Zero or below means no
	 * cap.
	 */
	private int recordsOutLimit;
	/**
	 * Set whenever the unacked soft-delete list changes, so saveSession and endSync ask the
	 * session to save the resume meta information.
	 */
	private transient boolean hadUpdatesOnSftDels = false;
    /**
	 * The alert code overwritten by checkForAnchorMismatch
	 */
    private transient String overwrittenAlertCode = null;
    
    /**
	 * Whether updates are to be fetched from the TSS on sync.
	 */
    private static final boolean performGetUpdates = Configuration.NTS_TSS_GETUPDATES_ON_SYNC.getBoolean();
    
	/**
	 * Text for an absent last anchor; checkForAnchorMismatch treats the same text, in any letter
	 * case, as a server anchor of zero.
	 */
	public static final String NO_LAST_ANCHOR = "nolastanchor";
    
/////////////////////////////// METHODS /////////////////////////////////////
	
	TSSSync(TSSSession session) {		
		// The session must be set before anything else, since every later step reads its device
		// type, preferences and action channel.
		this.session = session;
		// The queues are transient, so they are created here as well as at every startRequest.
		initTransients();
	}
	
	/**
	 * Prepares this sync for a new request on the given session. The action manager is rebuilt
	 * from the stored TSS ticket, the queues are emptied, and the count of records sent so far is
	 * kept so removeFromResponse can roll back. If alerted syncs are still pending each database
	 * is polled again; otherwise map commands held back during the alert are sent now.
	 */
	protected void startRequest(TSSSession _session) throws SyncException {
		session = _session;
		// Without a ticket no manager is built, and sendAction falls back to the session's own
		// channel.
		if (tssSessionId != null) {
		    try {
    	        actionMgr = _session.makeActionMgr();
    	        actionMgr.setSessionId(tssSessionId);
		    } catch (Exception e) {
		        throw new SyncException(e);
		    }
		}
	    initTransients();
	    // Records counted after this point belong to the message being built in this request;
	    // removeFromResponse restores this value and shrinkCmd asserts the count never drops below
	    // it.
	    recordsOutCountInPreviousMsgs = recordsOutCount;
		dump();
		if (waitingForSyncAlertResponse()) {
	        for (int i = 0; i < waitingForSyncAlertResponse.length; i++) {
	            // see if we should ignore DB
                if (_session.isIgnoreDB(infoTypes[0], folders[0])) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startRequest",275,0,"Ignore DB:"+infoTypes[0]+folders[0]);
                    }
                    waitingForSyncAlertResponse[i] = false;
                } else if (waitingForSyncAlertResponse[i]) {
	                ActionObject ao;
                    try {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startRequest",282,0,"polling alerted sync:"+infoTypes[i]+"/"+folders[i]);
                        }
                        // The poll carries the seconds remaining in the time limit, so the server
                        // waits no longer than the request may last.
                        sendAction(new ActionPollAlertedSync(folders[i],infoTypes[i],_session.secondsRemainingInTimeLimit()));
                        ao = receiveAction();
                        // -74 is the alert sync response action type
                        if (ao.getActionType() != ActionConstants.ACTION_ALERT_SYNC_RESPONSE) {
                            waitingForSyncAlertResponse[i] = false;
                        } else {
                            waitingForSyncAlertResponse[i] = ! new ActionAlertSyncResponse(ao).isFinished();
                        }
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startRequest",294,0,"polling needs to continue:"+waitingForSyncAlertResponse[i]);
                        }
                    } catch (Exception e) {
                        // A failed poll is logged and treated as finished, so one failing database
                        // cannot keep the sync waiting forever.
                        session.logExceptionAtCalculatedLevel(null, e);
                        waitingForSyncAlertResponse[i] = false;
                    }
	            }
	        }
		} else {
		    // Map commands are forwarded only once no alerted sync is pending, matching the
		    // queuing done in receiveMap.
		    handleQueues();
		}
	}
	
    /**
     * The queue is cleared after sending whatever the outcome, because sendQueuedMapCommands logs
     * and swallows its own IO and sync failures.
     */
    private void handleQueues() {

        if (queuedMapCommandsDuringAlertSync != null
                && !queuedMapCommandsDuringAlertSync.isEmpty()) {
            sendQueuedMapCommands();
            queuedMapCommandsDuringAlertSync.clear();
        }

    }

    /**
     * Replays map commands that receiveMap held back while an alerted sync was pending. All of
     * them go into one ActionUpdateRecordMap with the same add bookkeeping as receiveMap, and
     * mappings the server cannot find become device-record-ID remaps from the queued target to the
     * queued source. Every target is treated as a GUID here, and the outcome is only logged
     * because no status goes back to the client from this path.
     */
    private void sendQueuedMapCommands() {
        try {


            ActionUpdateRecordMap aurm = new ActionUpdateRecordMap();
            Iterator<SyncItem> iter = queuedMapCommandsDuringAlertSync.iterator();
            SyncItem item;
            while (iter.hasNext()) {
                item = iter.next();
                aurm.addRecordMapping(new DeviceRecordID(item.source),
                        uriToGUDRecordID(item.target));
                // If the Add for this GUID was already acked, the map completes it and its pending
                // folder and type entries are dropped; otherwise the map came first and the later
                // Add status completes it.
                if (ackedUnmappedAdds.contains(item.target)) {
                    addInfoTypes.remove(item.target);
                    addFolders.remove(item.target);
                    ackedUnmappedAdds.remove(item.target);
                } else {
                    mappedUnackedAdds.add(item.target);
                }
            }
            sendAction(aurm);
            // Stop if the TSS session disappeared during the send; no end marker or ack would
            // follow.
            if (session.tssSessionGone()) {
                return;
            }
            // The end marker makes the server answer with one ack listing every mapping it could
            // not find.
            sendAction(ActionLastRecordMapSent.ACTION);

            ActionAckLastRecordMapSent aalrms = new ActionAckLastRecordMapSent(receiveAction());

            if (aalrms.getUnfoundRecordMappingCount() == 0) {
                return;
            }

            List<String> oldDeviceIDs = new ArrayList<String>();
            List<String> newDeviceIDs = new ArrayList<String>();

            for (int i = 0; i < aalrms.getUnfoundRecordMappingCount(); i++) {
                DeviceRecordID devid = aalrms.getUnfoundRecordMapping(i);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync",
                            "sendQueuedMapCommands", 367, 0,
                            "unfound record mapping for:" + devid);
                }
                // Find the queued command whose device ID matches the unfound mapping; only the
                // first match is used.
                for (int ii = 0; ii < queuedMapCommandsDuringAlertSync.size(); ii++) {
                    if (devid.getValue().equals(
                            queuedMapCommandsDuringAlertSync.get(ii).source)) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
                                    "TSSSync", "sendQueuedMapCommands", 372, 0,
                                    "remapping:"
                                            + queuedMapCommandsDuringAlertSync
                                                    .get(ii).source + " to "
                                            + queuedMapCommandsDuringAlertSync.get(ii).target);
                        }
                        oldDeviceIDs
                                .add(queuedMapCommandsDuringAlertSync.get(ii).target);
                        newDeviceIDs
                                .add(queuedMapCommandsDuringAlertSync.get(ii).source);
                        break;
                    }
                }
            }
            if (oldDeviceIDs.isEmpty() ) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync",
                            "sendQueuedMapCommands", 382, 0);
                }
                return;
            }

            // The remap is sent for the first folder together with every info type of this sync.
            sendAction(new ActionRemapDeviceRecordIDs(new TSSDate(), oldDeviceIDs,
                    newDeviceIDs, folders[0], infoTypes));

            // The reply to the remap is read but not examined.
            receiveAction();

        } catch (IOException e) {
            session.logExceptionAtCalculatedLevel(null, e);
        } catch (SyncException e) {
            session.logExceptionAtCalculatedLevel(null, e);
        }
    }

	/**
	 * Empties the ack, map and remap queues. Called from the constructor and from every
	 * startRequest, because these transient fields are not kept between requests.
	 */
	private void initTransients() {
		queuedAcks = null;
		queuedMaps = Collections.synchronizedMap(new HashMap<String,ActionUpdateRecordMap>());
		queuedRemaps = new ArrayList<ActionRemapDeviceRecordIDs>();
	}
	
	/**
	 * Queues an ack and drops the record's folder and type entries afterwards.
	 */
	protected void queueAck(String id, String flags) {
	    queueAck(id, flags, false);
	}
	
	/**
	 * Adds a record to the pending ActionAckLastRecordSent with the given ack flags. The folder
	 * and type recorded for the target in sendCurrentSent are used when known; otherwise the ack
	 * is repeated for every folder and type pair of this sync. When a Replace was answered with
	 * 201 the entries are kept, so a following Map for the same ID makes queueMap send a remap
	 * instead of a plain mapping.
	 */
	protected void queueAck(String id, String flags, boolean replaceWasAckedWith201ItemAdded) {
		String infoType = modInfoTypes.get(id);
		String folder = modFolders.get(id);
		if (!replaceWasAckedWith201ItemAdded) {
		    modInfoTypes.remove(id);
		    modFolders.remove(id);
		}
		if (queuedAcks == null) {
			queuedAcks = new ActionAckLastRecordSent();
		}
		
		if (folder != null && infoType != null) {
			queuedAcks.addRecord(new DeviceRecordID(id), infoType, folder, flags);
		} else {
			for (int i = 0; i < infoTypes.length; i++) {
				queuedAcks.addRecord(new DeviceRecordID(id), infoTypes[i], folders[i], flags);
			}
		}
	}
    
    /**
     * Sends all queued acks as one action without reading a reply. On success the queue is
     * dropped; if sending throws, the queue stays and pending input is cleared, so the next call
     * sends the same acks again.
     */
    private void sendQueuedAcks() {
        if (queuedAcks == null) {
            return;
        }
        try {
            sendAction(queuedAcks);
            queuedAcks = null;
        } catch (Exception e) {
            session.logExceptionAtCalculatedLevel(null,e);
            clearInputActions();
        }
    }
	
	/**
	 * Queues a mapping for a GUID the device confirmed under the given LUID, or with a null LUID
	 * to drop the GUID. The folder and type come from the Add bookkeeping of sendCurrentSent;
	 * failing that, from the Replace, Delete and Move bookkeeping, where a non-null LUID becomes a
	 * remap; failing both, the mapping is queued for every folder and type pair. Each lookup entry
	 * is removed so it is used once.
	 */
	protected void queueMap(DeviceRecordID luid, GUDRecordID guid) {
	    String infoType = addInfoTypes.get(guid.toString());
	    String folder = addFolders.get(guid.toString());
	    addInfoTypes.remove(guid.toString());
	    addFolders.remove(guid.toString());
	    if (infoType != null && folder != null) {
			queueMap(luid, guid, infoType, folder);
	    } else {
		    infoType = modInfoTypes.get(guid.toString());
		    folder = modFolders.get(guid.toString());
		    modInfoTypes.remove(guid.toString());
		    modFolders.remove(guid.toString());
		    if (luid != null && infoType != null && folder != null) {
		    	queueRemap(luid, guid, infoType, folder);
		    	return;
		    }
			for (int i = 0; i < infoTypes.length; i++) {
				queueMap(luid, guid, infoTypes[i], folders[i]);
			}
	    }
	}
	
	/**
	 * Groups mappings into one ActionUpdateRecordMap per "infoType/folder" key. A null LUID is
	 * queued as an empty DeviceRecordID with the flag set, which is how sendIterateToNextRecord
	 * and the status handlers drop a GUID that could not be delivered.
	 */
	protected void queueMap(DeviceRecordID luid, GUDRecordID guid, String infoType, String folder) {	
	    try {
            ActionUpdateRecordMap aurm = queuedMaps.get(infoType+"/"+folder);
    
            if (aurm == null) {
                aurm = new ActionUpdateRecordMap(folder, infoType);
                queuedMaps.put(infoType+"/"+folder, aurm);
            }
            if ( luid == null ) {
                aurm.addRecordMapping(new DeviceRecordID(), guid, true);
            } else {
                aurm.addRecordMapping(luid, guid, false);
            }
	    } catch (NullPointerException e) {
	        session.logExceptionAtCalculatedLevel(null,e);
	    }
	}
    
    /**
     * Builds a one-entry remap from the GUID to the device's LUID for the given folder and type,
     * dated now; sendQueuedMaps sends it later.
     */
    protected void queueRemap(DeviceRecordID luid,
            GUDRecordID guid, String infoType, String folder) {
		ArrayList<String> oldIDs = new ArrayList<String>();
		ArrayList<String> newIDs = new ArrayList<String>();
		oldIDs.add(guid.toString());
		newIDs.add(luid.toString());
		queuedRemaps.add(new ActionRemapDeviceRecordIDs(new TSSDate(), oldIDs, newIDs, folder, infoType));
	}
	
	/**
	 * Flushes queued mappings first, then queued remaps. All map actions are sent followed by one
	 * end marker whose ack lists unfound mappings; for each map, TSSSession.remapUnfoundMappings
	 * builds a remap for those, which is sent and its reply read. Each queued remap is then sent
	 * and its reply read. Both queues are cleared in finally, so entries whose send failed are
	 * logged and not retried.
	 */
	private void sendQueuedMaps() {
	    int countMaps = 0, countRemaps = 0;
		if (queuedMaps != null && !queuedMaps.isEmpty()) {
			try {
				Iterator iter = queuedMaps.values().iterator();
				while (iter.hasNext()) {
				    countMaps++;
				    sendAction((ActionUpdateRecordMap)iter.next());
				}
				sendAction(ActionLastRecordMapSent.ACTION);

				ActionAckLastRecordMapSent alrms = new ActionAckLastRecordMapSent(receiveAction());

				iter = queuedMaps.values().iterator();
				while (iter.hasNext()) {
				     ActionUpdateRecordMap aurm = (ActionUpdateRecordMap)iter.next();
				     ActionRemapDeviceRecordIDs rdri = TSSSession.remapUnfoundMappings(aurm, alrms);
				     if (rdri != null) {
						 sendAction(rdri);
						 receiveAction();
				     }
				}
			} catch (Exception e) {
			    session.logExceptionAtCalculatedLevel(null, e);
			    clearInputActions();
			} finally {
			    queuedMaps.clear();
			}
		}
		if (queuedRemaps != null && !queuedRemaps.isEmpty()) {
			try {
				Iterator iter = queuedRemaps.iterator();
				while (iter.hasNext()) {
				     countRemaps++;
					 sendAction((ActionRemapDeviceRecordIDs)iter.next());
				     receiveAction();
				}
			} catch (Exception e) {
			    session.logExceptionAtCalculatedLevel(null, e);
			    clearInputActions();
			} finally {
			    queuedRemaps.clear();
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","sendQueuedMaps",631,0,"countMaps="+countMaps,"countRemaps="+countRemaps);			
		}
	}

	/**
	 * Called when the session is saved between requests. Item payloads still awaiting status are
	 * released while their IDs stay for status matching, then queued acks and after them queued
	 * maps are flushed to the server.
	 */
	protected void saveSession() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","saveSession",640,0,"hadUpdatesOnSftDels="+hadUpdatesOnSftDels);
        }
		if (hadUpdatesOnSftDels) {
		    session.setSaveResumeMetaInfo(true);
		}
	    clearItemDataInSentSyncElements();
        sendQueuedAcks();
        sendQueuedMaps();
        dump();
	}
	
	/**
	 * aborts any outgoing chunked item and sends the acks/maps queues
	 * if they haven't been sent yet
	 */	
	protected void endSession() {
		if (outgoingChunkedItem != null) {
			outgoingChunkedItem.abortStreaming();
		}
	    sendQueuedAcks();
        sendQueuedMaps();
        dump();
	}
    
    /**
     * True when the user's preferences turn syncing off: a sync direction of "NoSync" stops every
     * type, and a per-type flag of "false" stops Contact, Event, Task or Note. Any other virtual
     * type is stopped only by "NoSync".
     */
    private boolean syncDisabledInPreference() {
        if ("NoSync".equals(session.prefSyncDirection())) {
            return true;
        }
        if ("Contact".equals(virtualInfoType)) {
            if ("false".equals(session.prefSyncContacts())) {
                return true;
            }
        } else if ("Event".equals(virtualInfoType)) {
            if ("false".equals(session.prefSyncCalendar())) {
                return true;
            }
        } else if ("Task".equals(virtualInfoType)) {
            if ("false".equals(session.prefSyncTasks())) {
                return true;
            }
        } else if ("Note".equals(virtualInfoType)) {
            if ("false".equals(session.prefSyncNotes())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Processes the alert handshake portion of the sync between the client and server.  Actions performed in this method include
	 * authenticating to the TSS, checking for possible resume mismatches and finding correct anchors, determining sync type,
	 * and retrieving propagated alerts.
	 * 
	 * @param alertCode The code specifying how to treat this alert.  Valid values are 200 to 210 and 225.
	 * @param alertItem Information from the SyncML header.  Within a sync, this will be alert-item-specific information.
	 * @param cred The authentication method and credentials used to log in the sync.  Can be null.
	 * @return A SyncStatus indicating any problems that occurred during the handshake.
	 */
	@Override
	public SyncStatus receiveAlert(String alertCode, SyncItem alertItem, SyncAuth cred)
	{ 
		// In the client's alert item the target names the server's database and the source the
		// client's.
		String _serverURI = alertItem.target;
		String _clientURI = alertItem.source;
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 721, 0, alertItem.maxObjSize);
		
		// validateServerURI also fills infoTypes, folders and the per-database arrays that every
		// later step indexes, so it must run first; a false result answers 404.
		if (!validateServerURI(_serverURI))
		{ 
			return new SyncStatus("404");
		}
		
		// The preference check depends on virtualInfoType, which the step above sets.
		if (syncDisabledInPreference())
		{
			return new SyncStatus("403");  
		}
		
		{
			//log in to the TSS with the credentials; the ticket becomes the session id
			if (cred != null) 
			{
				// Only basic authentication is accepted. The credential data is Base64 of
				// "user:password" in the request charset and is split at the first colon, so the
				// password may itself contain colons; data without any colon makes substring throw
				// and ends in 401 through the catch below.
				if (!"syncml:auth-basic".equals(cred.type)) 
				{
					return new SyncStatus("401");
				} 
				else 
				{
					try 
					{
						actionMgr = session.makeActionMgr();
						String data = new String(Base64.decode(cred.data),session.getRequestInfo().getRequestCharset());
						int colon = data.indexOf(':');
						String userid = data.substring(0, colon);
						String password = data.substring(colon + 1);
						// The logon carries the password and the server URI as extra parameters; a
						// reply that is not a logon response or reports a failed login both give
						// 401.
						ActionLogon al = session.makeActionLogon(userid);
						al.addParameter(-68, password);
						al.addParameter(-98, _serverURI);
						session.sendAction(actionMgr, al.getActionObject());
						ActionObject ao = receiveAction();
						if (ao.getActionType() != ActionConstants.ACTION_LOGON_RESPONSE) 
						{
							return new SyncStatus("401");
						}
						ActionLogonResponse response = new ActionLogonResponse(ao);
						if (!response.isLoginSuccessful()) 
						{
							return new SyncStatus("401");
						} 
						else 
						{
							// From here sendAction routes through actionMgr with this ticket, and
							// logout knows it must send ActionLogout.
							tssSessionId = response.getTicket();
						}
					} 
					catch (Exception e) 
					{
						session.logExceptionAtCalculatedLevel(null, e); 
						clearInputActions();
						return new SyncStatus("401");                
					}
				}
			}
		}
		
		// Set when a resume alert's last anchor differs from the one stored when the previous sync
		// started.
		boolean resumeMismatch = false;
		
		if ("225".equals(alertCode))
		{
			syncTypeIsResume = true;  //flag now requires a resume
		}

		/* If NTS_SYNCML_RESUME_SYNC_CHECKS then check the client side for anchor mismatch for 225.*/
		
		if(Configuration.NTS_SYNCML_RESUME_SYNC_CHECKS.getBoolean())
		{
			// The stored last anchor for the client URI is compared with the alert's anchorLast,
			// null and empty counting as equal. A failing lookup logs out and answers 500.
			if("225".equals(alertCode))
			{
		
				try
				{
					String lastLastAnchor = session.getLastAnchorForResume(_clientURI);
					boolean lastMatches;
					if((lastLastAnchor == null) || (lastLastAnchor.length() == 0)) {
						lastMatches = (alertItem.anchorLast == null) || (alertItem.anchorLast.length() == 0);
					} else {
						lastMatches = lastLastAnchor.equals(alertItem.anchorLast);
					}
		
					if(!lastMatches)
					{
						resumeMismatch = true;
						if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 788, 0, "Resume sync mismatch");
					}
				}
				catch(Exception e) 
				{
					session.logExceptionAtCalculatedLevel(null, e);
					logout();
					return new SyncStatus("500");
				}
			}
		}
		
		// One-way-from-client and refresh-from-client alerts are refused with 406 when
		// NTS_SYNCML_DISABLE_1WAY_FROM_CLIENT is set.
		if (("202".equals(alertCode) || 
			 ("203".equals(alertCode))) && 
			 (Configuration.NTS_SYNCML_DISABLE_1WAY_FROM_CLIENT.getBoolean()))
		{
			return new SyncStatus("406");
		}
		
		//sync direction and refresh from the alert code
		if ("200".equals(alertCode) || 
			"225".equals(alertCode) ||
			"206".equals(alertCode)) 
		{
			
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
			
		} 
		else if ("201".equals(alertCode)) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
		} 
		else if (("202".equals(alertCode)) || 
				 ("207".equals(alertCode))) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = false;
			syncTypeClientSends = true;
			needToSendOneWayAlert = true;
		}
		else if (("203".equals(alertCode)) || 
				  ("208".equals(alertCode))) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = false;
			syncTypeClientSends = true;
			needToSendOneWayAlert = true;
		}
		else if (("204".equals(alertCode)) || 
				  ("209".equals(alertCode))) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = false;
			needToSendOneWayAlert = true;
		}
		else if (("205".equals(alertCode)) || 
				  ("210".equals(alertCode))) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = true;
			syncTypeClientSends = false;
			needToSendOneWayAlert = true;
		}
		else if (resumeMismatch) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
		} 
		else 
		{
			//end the session
			logout();
			return new SyncStatus("400");
		}
		
		//check for the user preferred sync direction
		if(("200".equals(alertCode) || "201".equals(alertCode)) && ("SyncDeviceToServer".equals(session.getPreferedSyncDirection()))){
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 871, 0, "Sync from device to server");
			syncTypeServerSends = false;
			syncTypeClientSends = true;
		} else if(("200".equals(alertCode) || "201".equals(alertCode)) && ("SyncServerToDevice".equals(session.getPreferedSyncDirection()))){
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 878, 0, "Sync from server to device");
			syncTypeServerSends = true;
			syncTypeClientSends = false;
		}
		
		//get version and anchors from the alert item
		this.serverURI = _serverURI;
		this.clientURI = _clientURI;
		this.clientVersion = alertItem.version;
		this.anchorLastClient = alertItem.anchorLast;
		this.anchorNextClient = alertItem.anchorNext;
		
		try
		{
			// Server anchors are looked up by server URI and fall back to the client URI. Failures
			// are only logged and leave the anchor null, which checkForAnchorMismatch then looks
			// up again.
			anchorLastServer = session.getLastAnchorForResume(serverURI);
		}
		catch(Exception e) 
		{
			if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 898, 0, "Could not calculate the last server anchor from the serverURI " + serverURI, e);
		}
		
		if(null==anchorLastServer)
		{
			try
			{
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 904, 0, "last server anchor was null for serverURI " + serverURI + ", so trying to use the clientURI " + clientURI + " instead");
				anchorLastServer = session.getLastAnchorForResume(clientURI);
			}
			catch(Exception e2)
			{
				if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 910, 0, "Could not calculate the last server anchor from the clientURI " + clientURI, e2);
			}
		}

		try
		{
			anchorNextServer = session.getAnchor(serverURI);
		}
		catch(Exception e) 
		{
			if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 920, 0, "Could not calculate the next server anchor from the serverURI " + serverURI, e);
		}	
		
		if(null==anchorNextServer)
		{
			try
			{
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 926, 0, "next server anchor was null for serverURI " + serverURI + ", so trying to use the clientURI " + clientURI + " instead");
				anchorNextServer = session.getAnchor(clientURI);
			}
			catch(Exception e2)
			{
				if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 932, 0, "Could not calculate the next server anchor from the clientURI " + clientURI, e2);
			}
		}
		
		if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 936, 0, "Anchors for " + session.deviceName + " for " + serverURI + " (Last Client, Next Client, Last Server, Next Server): " + anchorLastClient + ", " + anchorNextClient + ", " + anchorLastServer + ", " + anchorNextServer);
				
		// Anchor checks are skipped when the first database is configured as ignored; any
		// exception logs out and answers 500.
		try
		{
			if(!session.isIgnoreDB(infoTypes[0], folders[0])){
				checkForAnchorMismatch(alertCode, resumeMismatch, infoTypes[0]);
			}else {
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 948, 0, "Ignored Database:" + infoTypes[0]+folders[0]);
			}
		}
		catch(Exception e) 
		{
			session.logExceptionAtCalculatedLevel(null, e);
			logout();
			return new SyncStatus("500");
		}
		
		
		// Store the anchors and sync type for a later resume.
		try
		{ 
			// Stored before the alerted syncs start so a later resume can compare anchors;
			// alertCode() already reflects any override from checkForAnchorMismatch. A failure
			// here is only logged.
			session.setAnchorsAndSyncTypesForResume(_clientURI, alertItem.anchorLast, alertCode(), true);
		}
		catch(Exception e) 
		{
			session.logExceptionAtCalculatedLevel(null, e);
		}
		
		refreshDone = !syncTypeIsRefresh; //set refreshDone = true; implicitly for none-refresh 
		
		// Server-alerted syncs are started for every database; a non-null status (214, 500 or 503)
		// ends the alert handling here.
		SyncStatus status = propagateAlertSync();
		if(status != null)
		{
			return status;
		}
		
		// Whether updates are to be fetched later depends on the static NTS_TSS_GETUPDATES_ON_SYNC
		// setting.
		session.setNeedToTriggerAlertSync(performGetUpdates);
		
		//If we are not refreshing, feed the stored sft deletes into the current sync as unacknowledged deletes.
		//If we are refreshing, they are skipped.
		
		SftDeletesHolder holder = session.getSftDeletesFromMetaInf(db);
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 984, 0, "Got SftDeletesHolder from MetaInf " + db + ": holder = " + holder + ", syncTypeIsRefresh = " + syncTypeIsRefresh + ", and syncTypeIsResume = " + syncTypeIsResume);

		// addUnackSftDelete skips entries already in the list, so reloaded soft deletes are not
		// added twice.
		if(holder != null && !(syncTypeIsRefresh))
		{
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 988, 0, "found data");
			Iterator<SftDelDTO> iter = holder.iterator();
			while(iter.hasNext())
			{
				addUnackSftDelete(iter.next());
			}
			
		} 
		
		
		// A refresh from the server tags the existing record maps per database. Any error reply or
		// exception clears refreshDone, so startReceive tags again on the next receive.
		if (syncTypeIsRefresh && syncTypeServerSends){
			refreshDone = true;
			
			for(int i=0; i<infoTypes.length; i++) {
				
				try
				{
					if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 1004, 0, "sending ActionTagRecordMapsForSlowSync 1 for folder=" + folders[i] + " and type=" + infoTypes[i]);
					sendAction(new ActionTagRecordMapsForSlowSync(folders[i], infoTypes[i])); //get the tagrecordmaps for the folders
					ActionMessage msg = (new ActionMessage(receiveAction())); 
					if(msg.isError()){
						refreshDone = false;
					}
					
				}
				catch(Exception e)
				{
					session.logExceptionAtCalculatedLevel(null, e);
					clearInputActions();
					refreshDone = false;
				}
				
			}
			
		}

		// 508 tells the client a refresh is required when it did not ask for one itself.
		if(refreshRequired && !refreshRequiredKnownByClient)
		{
			return new SyncStatus("508");
		} 
		else
		{	
			return new SyncStatus("200");
		}
	}

	/**
	 * Sets up the state read by checkForAnchorMismatch, for testing. Invoke this method before invoking checkForAnchorMismatch()
	 * @param sess
	 * @param aLast
	 * @param aNext
	 * @param syncResume
	 * @param clienturi
	 * @param serveruri
	 */
	public void debugSetupForAnchorMismatch(TSSSession sess,String aLast,String aNext,boolean syncResume,String clienturi,String serveruri)
	{
		// anchorLastServer and anchorNextServer are not set here; when they are null,
		// checkForAnchorMismatch looks them up through the given session.
		session =sess;
		anchorLastClient =aLast;
		anchorNextClient =aNext;
		clientURI =clienturi;
		serverURI =serveruri;
		syncTypeIsResume =syncResume;
		
	}

	/**
	 * This method is used to ensure fields were populated with the expected values. Invoke this method after checkForAnchorMismatch()
	 * @return true if the fields hold the expected values
	 */
	public boolean debugCheckAnchorMismatchResults(String overwrittenAlert,boolean refreshRequiredKnown,boolean refreshReq,boolean rSync)
	{
		// A null expected alert code skips that comparison; the three flags must all match.
		return ((overwrittenAlert == null || overwrittenAlert.equals(this.overwrittenAlertCode)) &&
				refreshRequired == refreshReq &&
				refreshRequiredKnown == refreshRequiredKnownByClient &&
				rSync == resumeSync);
	}

	/**
	 * Determines if the anchors from the device match.  Also determines sync type, e.g. refresh, resume, normal sync. 
	 * @param alertCode
	 * @param resumeMismatch Indicates the calling method has determined the current resume attempt has a resume mismatch.
	 * @param pimTypeStr
	 * @throws IOException
	 * @throws SyncException
	 */
	public void checkForAnchorMismatch(String alertCode, boolean resumeMismatch,String pimTypeStr)
		throws IOException, SyncException 
	{
		boolean anchorMismatch = false;
		// A refresh requested by the client needs no anchor check because the client already
		// knows; only AFS state and initial-sync stats are reset.
		if (syncTypeIsRefresh) {
			refreshRequiredKnownByClient = true;
			setAFSStateForInitialOrMismatchSync(pimTypeStr);
			setStatsAndUsageForInitialSync();
		} else {
			// Start from the client's own resume request; the comparisons below may still force a
			// resume.
			resumeSync = syncTypeIsResume;
			// oldKnownAnchor is the server's last anchor and oldAnchor its next anchor, each taken
			// from receiveAlert's value, then looked up by server URI, then by client URI.
			String oldKnownAnchor = anchorLastServer;
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = session.getLastAnchorForResume(serverURI);
			}
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = session.getLastAnchorForResume(clientURI);
			}
			
			String oldAnchor = anchorNextServer;
			if(null==oldAnchor)
			{
				oldAnchor = session.getAnchor(serverURI);
			}
			if(null==oldAnchor)
			{
				oldAnchor = session.getAnchor(clientURI);
			}
			// Computed before oldKnownAnchor defaults to empty, so it means there is no anchor
			// history at all, as after the user data was reset.
			boolean bothLastAnchorsNull = (oldAnchor == null) && (oldKnownAnchor == null);
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = "";
			}
			
			// a resume ignores anchor mismatches when the resume sync checks are turned off
			boolean ignoreAnchorMismatch = (syncTypeIsResume && !Configuration.NTS_SYNCML_RESUME_SYNC_CHECKS.getBoolean());
			
			// The client's last anchor equals the server's last anchor: the client is repeating
			// the previous sync, so it is resumed.
			if (anchorLastClient != null && anchorLastClient.equals(oldKnownAnchor)) 
			{
				resumeSync = true;
			} 
			else
			{
				// Without a next anchor on the server a mismatch is assumed, unless resume checks
				// are off for a resume alert, in which case only a complete lack of anchor history
				// counts.
				if(bothLastAnchorsNull || oldAnchor == null){
					anchorMismatch = ignoreAnchorMismatch ? bothLastAnchorsNull : true;
					if(anchorMismatch && XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1135, 0, "Null anchor, therefore is is a client trying to resume, when he was delete-user'ed ");
					else if(!anchorMismatch && XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1139, 0, "Null anchor, but is a resume sync, therefore anchors don't mismatch");
					
				} else {
					
					if(ignoreAnchorMismatch) {
						anchorMismatch = false;
					} else {
					
						// Otherwise the client's last anchor must equal the server's stored next
						// anchor. Example: server last "100" and next "200"; a client last anchor
						// of "100" resumes, "200" is a normal sync, and "150" is a mismatch.
						anchorMismatch = !(oldAnchor.equals(anchorLastClient));	//We know something about past syncs
					}
				
				
				}
			}
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1154, 0, "oldAnchor = " + oldAnchor + ", anchorLastClient = " + anchorLastClient + ", lastAnchorKnownByServer = " + oldKnownAnchor + ", and !syncTypeIsResume = " + !syncTypeIsResume + 
					" resulting in anchorMismatch = " + anchorMismatch + ", resumeMismatch = " + resumeMismatch + ", ignoreAnchorMismatch = " + ignoreAnchorMismatch + ", and bothLastAnchorsNull = " + bothLastAnchorsNull + ", resumeSync =" + resumeSync
					);
			
			// A slow sync forces a refresh without recording mismatch stats; initial-sync stats
			// are recorded for it instead.
			boolean slowSync = false;
			if (bothLastAnchorsNull) 
			{
				if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1163, 0, "Delete, reset or clear anchors of the user data was done, therefore slow sync");
				slowSync = true;
				
			}
			else
			{	
				// if resume indicated and anchor checks are to be ignored, treat as resume
				if ( ignoreAnchorMismatch )
				{
					if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1168, 0, "Client is resuming, and SYNCML_IGNORE_ANCHOR_MISMATCH is turned on, therefore ignore anchor checks and resume sync");
					resumeSync = true;
				}
				else
				{	
					if(!anchorMismatch) 
					{
						if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1174, 0, "Anchors are correct, therefore normal sync");
					} 
					else 
					{ 
						// A plain anchor mismatch sets resumeSync, but anchorMismatch below still
						// forces a refresh from the server. Apart from missing anchor history,
						// only a resume that also failed receiveAlert's resume check becomes a
						// slow sync. Continuing the example, "150" on a 200 alert ends with
						// resumeSync true and alert code "205".
						if(anchorMismatch && !resumeMismatch)
						{
							if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1178, 0, "Anchors mismatch, but not a resume sync or is resume sync and resume anchors match, therefore resume sync");
							resumeSync = true;
	
						}
						else
						{
							if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1184, 0, "Anchors mismatch, plus it is a resume sync but the resume anchors aren't correct, therefore slow sync");
							slowSync = true;
						}
					}
				}
			}
			if(slowSync)
			{
				anchorMismatch = true;
				if(!syncTypeIsRefresh) refreshRequiredKnownByClient = false;
				syncTypeIsRefresh = true;
				refreshRequired = true;
				setStatsAndUsageForInitialSync();
			}
	
			// Any mismatch becomes a refresh from server to client, reported through
			// overwrittenAlertCode "205", which alertCode() returns instead of deriving one from
			// the flags.
			if (anchorMismatch) 
			{
				// force a refresh from the server
				refreshRequiredKnownByClient = false;
				refreshRequired = true;
				syncTypeIsRefresh = true;
				syncTypeServerSends = true;
				syncTypeClientSends = false;
				overwrittenAlertCode = "205";
				
				if(!slowSync)
				{
					setAFSStateForInitialOrMismatchSync(pimTypeStr);
					// ServerZero means the server had no usable last anchor: null, empty, "0" or
					// the no-last-anchor marker.
					boolean isMismatchServerZero = ((null == oldKnownAnchor)||
							                        (oldKnownAnchor.isEmpty())||
													 "0".equals(oldKnownAnchor)||
											        "nolastanchor".equalsIgnoreCase(oldKnownAnchor));
					boolean isMismatchClientBeforeServer = true;
					// Numeric anchors decide whether the client is behind the server. In the
					// example 150 is not below 100, so the ClientAfter counters are used.
					try {
						long clientAnchor=Long.parseLong(anchorLastClient); 
						long serverAnchor=Long.parseLong(oldKnownAnchor);
						isMismatchClientBeforeServer = (clientAnchor < serverAnchor);
					} catch (Exception e) {
						//anchors that are not numbers count as client before server
						isMismatchClientBeforeServer = true;
					}
					
					setStatsAndUsageForMismatchSync(isMismatchServerZero,isMismatchClientBeforeServer);
				}
			}
		}
	}

    /**
     * Note what kind of initial sync we're doing, for usage logging and stats.
     */
    private void setStatsAndUsageForInitialSync()
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setStatsAndUsageForInitialSync", 1240, 0, "clientURI=" + clientURI, "serverURI=" + serverURI);
        }
        Stats.inc("DeviceSync.InitialSyncs.Total", session.getDeviceType());
        // getSbAdditionalUsageText(true) gives the current dispatch thread's usage buffer, so
        // labels from several syncs in one request end up in the same text.
        StringBuilder sb = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sb.length())
        {
            sb.append(',');
        }
        if (SyncSessionCommon.uriMail.contains(clientURI) || SyncSessionCommon.uriMail.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Mail.Inbox", session.getDeviceType());
            sb.append("InitialSync:Mail");
        }
        else if (SyncSessionCommon.uriCalendar.contains(clientURI) || SyncSessionCommon.uriCalendar.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Calendar", session.getDeviceType());
            sb.append("InitialSync:Calendar");
        }
        else if (SyncSessionCommon.uriContacts.contains(clientURI) || SyncSessionCommon.uriContacts.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Contacts", session.getDeviceType());
            sb.append("InitialSync:Contacts");
        }
        else if (SyncSessionCommon.uriTasks.contains(clientURI) || SyncSessionCommon.uriTasks.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.ToDo", session.getDeviceType());
            sb.append("InitialSync:ToDo");
        }
        else if (SyncSessionCommon.uriJournal.contains(clientURI) || SyncSessionCommon.uriJournal.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Journal", session.getDeviceType());
            sb.append("InitialSync:Journal");
        }
    }

    /**
     * Note what kind of mismatch sync we're doing, for usage logging and stats.
     */
    private void setStatsAndUsageForMismatchSync( boolean isMismatchServerZero, boolean isMismatchClientBeforeServer)
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setStatsAndUsageForMismatchSync", 1281, 0, "clientURI=" + clientURI, "serverURI=" + serverURI, "isMismatchServerZero=" + isMismatchServerZero, "isMismatchClientBeforeServer=" + isMismatchClientBeforeServer);
        }
        Stats.inc(
            (isMismatchServerZero)
                ? "DeviceSync.MismatchSyncs.ServerZero.Total"
                : ((isMismatchClientBeforeServer)
                    ? "DeviceSync.MismatchSyncs.ClientBefore.Total"
                    : "DeviceSync.MismatchSyncs.ClientAfter.Total"),
            session.getDeviceType());
        StringBuilder sb = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sb.length())
        {
            sb.append(',');
        }

        if (SyncSessionCommon.uriMail.contains(clientURI) || SyncSessionCommon.uriMail.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Mail.Inbox"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Mail.Inbox"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Mail.Inbox"),
                session.getDeviceType());
            sb.append("MismatchSync:Mail");
        }
        else if (SyncSessionCommon.uriCalendar.contains(clientURI) || SyncSessionCommon.uriCalendar.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Calendar"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Calendar"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Calendar"),
                session.getDeviceType());
            sb.append("MismatchSync:Calendar");
        }
        else if (SyncSessionCommon.uriContacts.contains(clientURI) || SyncSessionCommon.uriContacts.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Contacts"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Contacts"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Contacts"),
                session.getDeviceType());
            sb.append("MismatchSync:Contacts");
        }
        else if (SyncSessionCommon.uriTasks.contains(clientURI) || SyncSessionCommon.uriTasks.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.ToDo"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.ToDo"
                        : "DeviceSync.MismatchSyncs.ClientAfter.ToDo"),
                session.getDeviceType());
            sb.append("MismatchSync:ToDo");
        }
        else if (SyncSessionCommon.uriJournal.contains(clientURI) || SyncSessionCommon.uriJournal.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Journal"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Journal"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Journal"),
                session.getDeviceType());
            sb.append("MismatchSync:Journal");
        }
        if (isMismatchServerZero)
        {
            sb.append(":ServerZero");
        }
        else if (isMismatchClientBeforeServer)
        {
            sb.append(":ClientBefore");
        }
        else
        {
            sb.append(":ClientAfter");
        }
    }

    /**
     * If AFS is enabled for the pim type, then set the initial state for the AFS engine.
     */
    private void setAFSStateForInitialOrMismatchSync(String pimTypeStr)
    {
        if(null != pimTypeStr)
        {
            try
            {
                if("Folder".equalsIgnoreCase(pimTypeStr))
                {
                    if( AFSManager.getInstance().isAFSEnabled(session.userName, ActionConstants.FIELD_TYPE_EMAIL_ID) )
                    {
                        //For initial sync when the client sent us a folder, we'll label it as an Email Folder on the server side
                        AFSManager.getInstance().setStateDuringInitialOrMismatchSync(session.userName, session.deviceName, "EMail");
                        session.updateDeviceFiltersForAFS("EMail");
                    }
                }
                else if("EMail".equalsIgnoreCase(pimTypeStr) ||
                        "Event".equalsIgnoreCase(pimTypeStr)  )
                {
                    int pimType = ActionConstants.infoTypeStringToInt(pimTypeStr);
                    if( AFSManager.getInstance().isAFSEnabled(session.userName, pimType) )
                    {
                        AFSManager.getInstance().setStateDuringInitialOrMismatchSync(session.userName, session.deviceName, pimTypeStr);
                        session.updateDeviceFiltersForAFS(pimTypeStr);
                    }
                }
            }
            catch(PersistenceException e)
            {
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setAFSStateForInitialOrMismatchSync", 1388, 0, "Failed to reset the AFS state for an initial or mismatch sync", e);
                }
            }
        }
    }

	/**
	 * Send all the sync alerts.
	 * @return SyncStatus.. null unless an error occurred
	 */
	public SyncStatus triggerAlertSync( )
    {
		SyncStatus status = null; 
        //if this device doesn't support Alert Sync... don't do this.
        if (session.getDeviceType().supportsMultiplePackage2Messages())
        {
        	// Only devices that accept several package-2 messages get alerted syncs; for others
        	// null is returned at once.
        	for ( int i = 0; i < infoTypes.length; i++)
            {
                if(session.isIgnoreDB(infoTypes[i], folders[i]))
               	{// ignored dbs don't send alerts.. and don't set any waiting bits
               		waitingForSyncAlertResponse[i]= false;
               		continue;
               	}
                try
                {
                	// Each database is triggered and then polled once with a one-second limit. The
                	// waiting flag stays set until a response reports it finished, and
                	// startRequest keeps polling on later requests.
                	ActionTriggerAlertSync alertSync = new ActionTriggerAlertSync(folders[i], infoTypes[i]);
		                sendAction(alertSync);
		                ActionObject ao = receiveAction();   //receive the alert result
		                if (ao.getActionType() == ActionConstants.ACTION_ALERT_SYNC_RESPONSE)
		                {
		                    //now send it again to see if they are all finished  
		                    sendAction(new ActionPollAlertedSync(folders[i], infoTypes[i], 1));
		                    ao = receiveAction(); //receive the alert complete	
		                    if (ao.getActionType() == ActionConstants.ACTION_ALERT_SYNC_RESPONSE)
		                    {
		                    	ActionAlertSyncResponse asr = new ActionAlertSyncResponse(ao);
		                    	waitingForSyncAlertResponse[i] = !asr.isFinished(); 
		                    }
		                    else
		                    {
		                    	waitingForSyncAlertResponse[i] = false;
		                    }
		                    if (XLog.isLoggable(XLog.FINEST))
		                    {
		                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "triggerAlertSync", 1433, 0, "Setting waitingForSyncAlertResponse  " + i + " " + waitingForSyncAlertResponse[i]);
		                    }
		                }
		                else
		                {
		                    // A reply that is not an alert sync response logs out and returns 503
		                    // at once, skipping the remaining databases.
		                    logout();
		                    status = new SyncStatus("503");
		                    return status;
		                }
                }
                catch(Exception e)
                {
                    session.logExceptionAtCalculatedLevel(null, e);
                    logout();
                    // An exception logs out and records 500, but the loop continues with the next
                    // database; the 500 is still returned at the end.
                    status = new SyncStatus("500");
                }
            }
        }
        return status;
    }

    /**
     * Assuming that ALL Syncs have been sent... go ahead and do the actual Sync
     */
    public SyncStatus propagateAlertSync()
    {
        SyncStatus status = null; 
        //if this device doesn't support Alert Sync... don't do this.
        if (session.getDeviceType().supportsMultiplePackage2Messages())
        {
        	for ( int i = 0; i < infoTypes.length; i++)
            {
        		try
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1465, 0, "Timeout = " + session.secondsRemainingInTimeLimit());
                    }
                	// The alert carries the seconds remaining in the request's time limit.
                	ActionAlertSync alertSync = new ActionAlertSync(folders[i], infoTypes[i], session.secondsRemainingInTimeLimit());
	                // Direction 0 is two-way, 1 server to client only, and 2 client to server
	                // only.
	                int dir = 0;
	                //if only one direction is supported, let's set something more specific
	                if (syncTypeServerSends && !syncTypeClientSends)
	                	dir = 1; 
	                else if (!syncTypeServerSends && syncTypeClientSends)
	                	dir = 2; 
	                alertSync.setSyncDirection(dir);
	                if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1484, 0, "@syncTypeIsRefresh " +           syncTypeIsRefresh);
                    }
	                alertSync.setSyncType(syncTypeIsRefresh);
	                // A resume, or a refresh in which the client also sends, is flagged as slow
	                // sync or resume.
	                if (syncTypeIsResume)
	                {
	                	alertSync.setSlowSyncOrResume(true);   	
	                }
	                else
	                if (syncTypeIsRefresh && syncTypeClientSends)
	                    alertSync.setSlowSyncOrResume(true);
	                else
	                	alertSync.setSlowSyncOrResume(false);
	                
	                sendAction(alertSync);
	                //now wait for the confirmation!
	                ActionObject ao = receiveAction();   //receive the alert result?
	                // A reaped session returns 214 without logging out.
	                if (ao.getActionType() == ActionConstants.ACTION_SESSION_WAS_REAPED_RESPONSE) // session was reaped... exit
	                {
	                    if (XLog.isLoggable(XLog.FINE))
                        {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1501, 0, "Session was reaped and we are cancelling out of this sync");
                        }
	                	status = new SyncStatus("214");
	                	return status;
	                }
	                if (ao.getActionType() != ActionConstants.ACTION_ALERT_SYNC_RESPONSE) //something unexpected happened
	                {
	                    // Any other unexpected reply logs out and returns 503.
	                    logout();
	                    status = new SyncStatus("503");
	                    return status;
	                }
	                
                }
                catch(Exception e)
                {
                    session.logExceptionAtCalculatedLevel(null, e);
                    logout();
                    // As in triggerAlertSync, an exception records 500 and the loop goes on with
                    // the next database.
                    status = new SyncStatus("500");
                }
            }
        }
    	
        return status;
    }

	/**
	 * True while any database still waits for its alerted-sync response; false before
	 * validateServerURI has allocated the array.
	 */
	public boolean waitingForSyncAlertResponse()
    {
        if (waitingForSyncAlertResponse == null)
            return false;
        for (boolean element : waitingForSyncAlertResponse)
        {
            if (element)
                return true;
        }
        return false;
    }

    //Validate incoming URI's
    //default them on incorrect URI, return error on no pim type
	protected boolean validateServerURI(String _serverURI)
    {
	    if(_serverURI == null)
	        return false;

	    if (_serverURI.startsWith("./"))
	        _serverURI = _serverURI.substring(2);
	    
	    if(_serverURI.charAt(0) == '/')
	        _serverURI = _serverURI.substring(1);

	    int i = _serverURI.indexOf('/');
	    String type, folder;
	    if(i > 0)
	    {
	        //First part is type, everything else is folder name
	        type = _serverURI.substring(0, i);
	        folder = _serverURI.substring(i+1);
	    }
	    else
	    {
	        type = _serverURI;
	        folder = "Unfiled";
	    }

	    //Turning it back into pim type/folder with cleaned up version
        _serverURI = type + "/" + folder;
	    if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "validateServerURI", 1580, 0, "Parsed serverURI: " + _serverURI);
        }

        // The folder and type are read back from the end of the normalised path through TSSSession
        // helpers; a null from either rejects the URI.
        virtualFolder = TSSSession.uriFolderPathSegmentFromEnd(_serverURI, 0);
	    if(virtualFolder == null)
	        return false;

        virtualInfoType = TSSSession.uriPathSegmentFromEnd(_serverURI, 1);
	    if(virtualInfoType == null)
	        return false;
        db = virtualInfoType + "/" + virtualFolder;

	    if(TSSType.byInfoType(virtualInfoType) == null)
	        return false;

	    //convert from multiple, to one array as we can handle
	    String map[][]=TSSType.getInfoTypesAndFoldersFromVirtual(clientURI,virtualInfoType,virtualFolder,session.getDevInfMap(),session.getDeviceType());
	    if(map == null || map.length ==0)
	        return false;

	    // All per-database arrays are reallocated together, so every index valid in infoTypes is
	    // valid in folders, sentDeleteTag and waitingForSyncAlertResponse.
	    infoTypes = new String[map.length];
	    folders = new String[map.length];
	    sentDeleteTag = new boolean[map.length];
	    //Now break it up
	    waitingForSyncAlertResponse = new boolean[map.length];
	    for(i=0;i<infoTypes.length;i++)
	    {
	        infoTypes[i] = map[i][0];
	        folders[i] = map[i][1];
	        waitingForSyncAlertResponse[i] = false;
	        sentDeleteTag[i] = false;
	    }
	    return true;
	}

    @Override
    public String alertCode() {
        if(overwrittenAlertCode == null) {
            if(syncTypeIsRefresh) {
                if(syncTypeServerSends && syncTypeClientSends)
                {
                    return "201";
                }
                if(needToSendOneWayAlert) { //have to send a 1-way level alert... things have gone wrong
                    //and we need to make it one way sync
                    if(syncTypeServerSends) { //sending the server side
                        //Client changes are LOST....
                        return "205";
                    }
                    else {
                        //sending the client side
                        //Server changes are LOST....
                        return "203";
                    }
                }
                else { //here we're a REFRESH... with two way direction
                    return "201";
                }
            }
            else {
                //this is 200.. 204 or 202 in non resume
                if(syncTypeServerSends && syncTypeClientSends) {
                    return "200";
                }
                if(needToSendOneWayAlert) { //have to send a 1-way level alert... things have gone wrong
                    //and we need to make it one way sync
                    if(syncTypeServerSends) { //sending the server side
                        //Client changes are LOST....
                        return "204";
                    }
                    else {
                        //sending the client side
                        //Server changes are LOST....
                        return "202";
                    }
                }
                else { //two way direction
                    return "200";
                }
            }
        }
        else { //over written alert
            return overwrittenAlertCode;
        }
    }

	@Override
	public SyncItem alertItem()
    {
        SyncItem i = new SyncItem();
        i.source = serverURI;
        i.target = clientURI;
        i.anchorLast = "1";
        i.anchorNext = "1";
        i.version = alertClientVersion();

        i.maxObjSize = String.valueOf(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt());
        return i;
    }

    /**
     * Client version stored for the server URI, falling back to the client URI; null when neither
     * is stored or the lookup throws.
     */
    private String alertClientVersion()
    {
        try
        {
            //Look up the client version for the client device.. ASSUMING that one exists
            String retVal = session.getClientVersion(serverURI);
            if (retVal == null)
            {
            	//for devices that are just dumb IDs like syncML Apps.. they
            	//just put an id as the client URI and that acts like our client version
            	retVal = session.getClientVersion(clientURI);
                if(XLog.isLoggable(XLog.FINEST))
                {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "alertClientVersion", 1693, 0, "getClientVersion for target uri is null, using sourceuri version:" + clientURI);
                }
            	
            }
            return retVal;
        }
        catch(Exception e)
        {
            session.logExceptionAtCalculatedLevel(null, e);
            return null;
        }
    }

    @Override
    public String getServerURI()
    {
        return serverURI;
    }

    @Override
    public String getClientURI()
    {
        return clientURI;
    }

    @Override
    protected boolean refreshRequired()
    {
      return refreshRequired;
    }

    @Override
    protected boolean refreshRequiredKnownByClient()
    {
        return refreshRequiredKnownByClient;
    }

    /**
     * Converts a received item into a TSS record action through TSSType.toAction, with the folder
     * from itemFolder. A null result means the mime type cannot be converted and is returned for
     * the caller to report. For adds the action type is forced to insert, and a non-empty source
     * parent becomes the record's folder ID, marked as a device ID. Conversion time and count are
     * added to the request info even when conversion throws.
     */
    protected ActionRecord makeActionRecord(SyncItem syncItem, boolean handleAdd) throws Exception
    {
    	long convertToActionStart = System.currentTimeMillis();
        try
        {
            ActionRecord action = null;
            action = TSSType.toAction( syncItem.mimeType, syncItem.version, serverURI, clientURI,
                virtualInfoType, itemFolder(syncItem), new DeviceRecordID(syncItem.source), syncItem, 
                handleAdd, session.prefItems(), session.getDeviceType());
            if(action == null) {
                if(XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "makeActionRecord", 1774, 0, syncItem.mimeType + " cannot be converted to actionrecord");
                }
            }
            else {
                if(handleAdd)
                    action.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
                // Use the source parent as the folder, marked as a folder in the device
                if (syncItem.sourceParent != null && syncItem.sourceParent.length() > 0)
                {
                    action.getActionObject().setFolderDevRecordID(new DeviceRecordID(syncItem.sourceParent));
                    action.getActionObject().setFolderInDevice(true);

                }
            }
            return action; //just allow ActionDataType Exception to percolate
        }
        finally {
            //sum up time spent converting items to ActionRecords and count items converted
            session.getReqInfo().convertToActionTime += (System.currentTimeMillis() - convertToActionStart);
            session.getReqInfo().convertToActionCount++;
        }
    }

  //*****************************************************************
  //*                                                               *
  //*                     ===== Receive =====                       *
  //*                                                               *
  //*****************************************************************

  /*
   * Initiated by the first Get message
   */
  @Override
  public SyncStatus     startReceive()
  {
    if (session.tssSessionGone())
      return new SyncStatus("500");

    boolean             haveMaxObjSize = true;
    int                 maxObjSize, maxMsgSize, i;

    // whenever receiving Gets, we should send ActionRetrieves to CAF (get the
    // client's maxObjSize).

    maxObjSize = session.getMaxObjSize();
    maxMsgSize = session.getMaxMsgSize();

    if (XLog.isLoggable(XLog.FINEST))
    {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startReceive",1813, 0,"client maxObjSize="+maxObjSize+" and client maxMsgSize="+maxMsgSize);
    }
    // SyncML 1.0 clients may give no object size, so their message size stands in. Example:
    // maxObjSize 0, version SyncML/1.0 and maxMsgSize 8000 pass 8000; with any other version no
    // size is passed.
    if (maxObjSize <= 0 && "SyncML/1.0".equals(session.getRequestInfo().getVerProto()) && maxMsgSize > 0) {
      maxObjSize = maxMsgSize;
    }
    else if (maxObjSize <= 0) {
      // not specified, so no maxObjSize is passed on
      haveMaxObjSize = false;
    }
    if (haveMaxObjSize) {
      for (i=0; i<infoTypes.length; i++) {
        try {
          // A retrieve with the do-not-retrieve flag only hands the size to the server; its reply
          // is read and ignored. It is skipped while an alerted sync is pending.
          if (!waitingForSyncAlertResponse()) {
            // pass the client's maxObjSize on without retrieving records
            ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[i], infoTypes[i]);
            arr.addMaxObjSize(maxObjSize);
            arr.addDoNotRetrieve();
            sendAction(arr);
            receiveAction();
          }
        } catch (Exception e) {
          session.logExceptionAtCalculatedLevel(null, e);
        }
      }
    }


    // IF this is a "refresh pull request" phase that is not done yet, the record
    // maps have to be tagged for slow sync first.
    if (syncTypeIsRefresh && !refreshDone)
    {
        if (syncTypeServerSends)
        {
            for (i=0; i<infoTypes.length; i++)
            {
                try
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startReceive",1853, 0,"sending ActionTagRecordMapsForSlowSync 1 for folder="+folders[i]+" and type="+infoTypes[i]);
                    }
                    // Any error reply or exception returns 500 and leaves refreshDone false, so
                    // the next startReceive tags again.
                    sendAction(new ActionTagRecordMapsForSlowSync(folders[i], infoTypes[i]));

                    ActionMessage msg = new ActionMessage(receiveAction());
                    if (msg.isError())
                       return new SyncStatus("500");

                } catch (Exception e) {
                  session.logExceptionAtCalculatedLevel(null, e);
                  clearInputActions();
                  return new SyncStatus("500");
                }
            }
        }
        refreshDone = true;
    }

    // Fresh containers for this receive phase; endReceiveItems relays the lists and the
    // get*Statuses methods read the status maps.
    receivedAdds         = new ArrayList<SyncItem>();
    receivedReplaces     = new ArrayList<SyncItem>();
    receivedDeletes      = new ArrayList<SyncItem>();
    receivedSoftDeletes  = new ArrayList<SyncItem>();
    receivedCopies       = new ArrayList<SyncItem>();
    receivedMoves        = new ArrayList<SyncItem>();

    receivedAddStatuses        = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedReplaceStatuses    = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedDeleteStatuses     = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedSoftDeleteStatuses = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedCopyStatuses       = Collections.synchronizedMap(new HashMap<String,SyncStatus>());
    receivedMoveStatuses       = Collections.synchronizedMap(new HashMap<String,SyncStatus>());

    if (Configuration.NTS_SYNCML_UGHATO_CHECK_IF_CAF_IS_DOWN.getBoolean())
        return uglyHackToCheckIfCafIsDown();

    return null;
  }

//=====================================================================================================
  private SyncStatus  uglyHackToCheckIfCafIsDown()
  {
    int i;

    for (i=0; i<infoTypes.length; i++) {
      try {
        ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[i], infoTypes[i]);
        arr.addMaxReturnCount(1);
        sendAction(arr);
        ActionObject ao;
        ao = receiveAction();
        while (!ao.isEndOfSequenceEx()) {
          // keep reading data until the end of the sequence
          ao = receiveAction();
        }

        // -35 is the type of a successful end of the sequence
        if (ao.getActionType() == ActionConstants.ACTION_LAST_RECORD_SENT) {
          // continue on...
          continue;
        }
        else {
          // CAF must be down
          return  new SyncStatus("503");
        }
      } catch (Exception e) {
        session.logExceptionAtCalculatedLevel(null, e);

        // CAF must be down
        clearInputActions();
        return  new SyncStatus("503");
      }
    }

    // every reply was as it should be, CAF is likely up
    return null;
  }

//=====================================================================================================
  @Override
  public void   receiveAdd(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if (items == null || items.length==0)
        return;

    for(SyncItem element :items) {
      if(element.source != null) {
        if(session.isIgnoreDB(infoTypes[0],folders[0])) {
           // Ignoring adds for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
         XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveAdd",1958, 0,"Ignoring Add for ignored Database");
               }
            receivedAddStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("201"));
        }
        else
          {
                receiveRecordData(receivedAdds, receivedAddStatuses, element);
        }
      }
    }
  }

//=====================================================================================================
  @Override
  public void   receiveReplace(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if (items == null || items.length==0)
      return;

    for(SyncItem element:items) 
    {
      if(element.source != null) 
      {
      if(session.isIgnoreDB(infoTypes[0],folders[0])) 
      {
             // Ignoring replace for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveReplace",1999, 0,"Ignoring Replace for ignored Database");
               }
            receivedReplaceStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
          }
          else
         {
                receiveRecordData(receivedReplaces, receivedReplaceStatuses, element);
          }
        }
    }
  }

//=====================================================================================================
  @Override
  public void receiveMoveReplace(SyncItem[] items)
  {
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if (items == null || items.length==0)
      return;

    for(SyncItem element:items) {
      if(element.source != null) {
        if(session.isIgnoreDB(infoTypes[0],folders[0])) {
             // Ignoring moves for ignored db.
              if (XLog.isLoggable(XLog.FINEST))
               {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveMoveReplace",2041, 0,"Ignoring Move as Replace for ignored Database");
               }
            receivedMoveStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
          }
          else
         {
                receiveRecordData(receivedMoves, receivedMoveStatuses, element);
         }
        }
    }
  }

  /**
   * Adds one received item to the given list, reassembling chunked large objects first. A chunk
   * with more data to follow is queued and answered 213; the final chunk is checked against the
   * declared total size and merged into a copy of the item, and only that merged item is listed.
   * Example: three chunks, the first two with moreData set: the first starts a queue, both get
   * 213, and the third completes it.
   */
  private void   receiveRecordData(List<SyncItem> items,
               Map<String, SyncStatus> statuses, SyncItem  item)
  {
    // A different source while a queue is open means the previous object never finished; the
    // client is alerted about it and the queue is dropped.
    if (queuedReceivedChunkedData != null &&
            !item.source.equals(queuedReceivedChunkedData.incomingID))
    {
      // if last object was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    if (queuedReceivedChunkedData != null)  // already queuing chunked data for this record
    {
      if (!queuedReceivedChunkedData.addIncomingChunk(item))
      {
          if (XLog.isLoggable(XLog.FINE))
          {    
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2085, 0,"queuedReceivedChunkedData.addIncomingChunk failed.  Returning 500.");
          }
           // TODO  Can we improve this status (parsing error in the chunk)
          // failed to add a chunk.  Just say that there was a 500
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("500"));
          queuedReceivedChunkedData = null;

          // TODO - return an alert to the client and remove this chunk so the client can resend?
          return;
      }
     }
     else if (item.moreData == true) // is first chunk in a potentially long list
     {
        // start a queue to store the chunks in
        try   {
            // A NumberFormatException while creating the queue means the object's length is
            // unknown, answered with 411.
            queuedReceivedChunkedData = new ChunkedItemQueue(item);
        } catch (NumberFormatException n)    {
          if (XLog.isLoggable(XLog.FINE))
          {
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2101, 0,"Error trying to determine the size of the chunk.  Returning 411.",n);
          }
            // couldn't determine the length of the object. return an error
            statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("411"));
            return;
        }
        // An object declared larger than NTS_TSS_MAX_OBJ_SIZE is refused with 416 before any more
        // chunks are accepted.
        if (Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() < queuedReceivedChunkedData.incomingSize)
        {
          if (XLog.isLoggable(XLog.FINE))
          {
             XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2109, 0,
                 "Chunked object's size ("+queuedReceivedChunkedData.incomingSize+
                 ") is larger than the servers max obj size ("+Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt()+
                 ") controlled by "+Configuration.NTS_TSS_MAX_OBJ_SIZE.getNotesIniName()+
                  ".  Returning "+"416"+".");
          }

          // the incoming size is larger than the server can handle.  Return 416
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("416"));
          return;
        }

       if (XLog.isLoggable(XLog.FINEST))
        {
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2117, 0,"New chunked data with size "+queuedReceivedChunkedData.incomingSize);
        }
     }

    if (item.moreData == true)
    {

        if (XLog.isLoggable(XLog.FINEST))
          {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveRecordData",2124, 0,"Item accepted.  item.source = "+item.source+", item.sourceParent = "+item.sourceParent+", and uriToDeviceRecordID "+new DeviceRecordID(item.source).toString());
           }

      // tell the client to keep sending more chunks
      statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("213"));
      return;
    }

    if (queuedReceivedChunkedData != null)
    {
        // previous object was chunked, need to tack this chunk on, and create new, large SyncItem
        // to store this data outside the method.

        if (!queuedReceivedChunkedData.incomingSizeMatches())
        {
          // if last object was missing pieces, tell the client
          statuses.put(new DeviceRecordID(item.source).toString(), new SyncStatus("424"));
          queuedReceivedChunkedData = null;
          return;
        }

      // The merged item keeps the last chunk's IDs and other fields but takes its data, its mime
      // type and, when missing, its source parent from the queue.
      SyncItem  newItem = item.copy();
      newItem.binaryData = null;
      newItem.setStringData(null);
      if (queuedReceivedChunkedData.isBinary())
          newItem.binaryData = queuedReceivedChunkedData.binaryData();
        else
            newItem.setStringData(queuedReceivedChunkedData.stringData());

      newItem.mimeType = queuedReceivedChunkedData.mimeType;
      if ((newItem.sourceParent == null) || (newItem.sourceParent.length() <= 0))
              newItem.sourceParent = queuedReceivedChunkedData.incomingSourceParent;

      item = newItem;
      queuedReceivedChunkedData = null;
    }

    items.add(item);
    // Counted for every completed item, whichever list it goes to; startSend passes the count to
    // the server during a refresh.
    numberOfAddsFromDevice++;
  }

//=====================================================================================================
  @Override
  public void   receiveDelete(SyncItem[] items, boolean sftdel, boolean archive)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    if (queuedReceivedChunkedData != null)
    {
      // deleted an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      if(element.source != null) {
       // if we are in slow sync mode, or the database is ignored, ignore the client delete.
      if(isSlowSyncing() || session.isIgnoreDB(infoTypes[0],folders[0])) {
             if (XLog.isLoggable(XLog.FINEST))
          {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","receiveDelete",2208, 0,"Ignoring Delete for "+ (isSlowSyncing() ? "Slow Sync" : "Ignored Database"));
          }
         receivedDeleteStatuses.put(new DeviceRecordID(element.source).toString(), new SyncStatus("200"));
        }
        else {
          if (sftdel)
            receivedSoftDeletes.add(element);
          else
            receivedDeletes.add(element);
        }
      }
    }

  }

//=====================================================================================================
  @Override
  public void   receiveCopy(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    if (queuedReceivedChunkedData != null)
    {
      // copied an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      if(element.source != null && element.target != null)
        receivedCopies.add(element);
    }
  }

//=====================================================================================================
  @Override
  public void   receiveMove(SyncItem[] items)
  {
    // if the end user doesn't want data, we should stop processing now.
    if (syncTypeClientSends == false || session.tssSessionGone())
      return;

    if( items == null || items.length ==0)
      return;

    if (queuedReceivedChunkedData != null)
    {
      // moved an object while the previous one was missing pieces, tell the client
      SyncItem alertItem = new SyncItem();
      alertItem.source = queuedReceivedChunkedData.incomingID;
      addIncompleteLargeObjectAlertItem(alertItem);
      queuedReceivedChunkedData = null;
    }

    for(SyncItem element:items) {
      if(element.source != null && element.sourceParent != null)
        receivedMoves.add(element);
    }
  }

//=====================================================================================================
  private void  getRelayedUpdateAcksFromServer(
      Map<String, SyncStatus> statuses, boolean add, boolean del, boolean sftdel, Set<String> batchedItems)
  {
    try {

      sendAction(ActionLastRecordSent.ACTION);

              ActionObject ao = receiveAction();
      // -36 is the type of an ackLastRecordSent
      if (ao.getActionType() != ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
        // didn't get an ackLastRecordSent
        if (XLog.isLoggable(XLog.FINEST))
              {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2318, 0,"didn't get ackLastRecordSent, making 500 statuses: batchedItems.size()="+batchedItems.size());
              }
         SyncItem[] items = null;
        // -50 is the type of an exception action
        if (ao.getActionType() == ActionConstants.ACTION_EXCEPTION) {
                ActionException ae = new ActionException(ao);
                ArrayList<SyncItem> msgs = new ArrayList<SyncItem>();
                for (int i=0; i<ae.getExceptionCount(); i++) {
                String msg = ae.getExceptionMessage(i);
                if ((msg != null) && !StringUtil.isBasicallyEmpty(msg)) {
                  SyncItem item = new SyncItem();
                  item.setStringData( msg);
                  msgs.add(item);
                }
              }
                if (!msgs.isEmpty()) {
                  items = msgs.toArray(new SyncItem[msgs.size()]);
                }
        }
        // set statuses for records that we're looking for acks for now
        for (String string : batchedItems) {
          SyncStatus  status = new SyncStatus("500");
          status.items = items;
          statuses.put(string, status);
        }

        return;
      }
      ActionAckLastRecordSent ack = new ActionAckLastRecordSent(ao);
      for(int i=0;i<ack.getRecordIDCount(); i++)
    {
                  String id = ack.getRecordID(i).toString();
                  if (XLog.isLoggable(XLog.FINEST))
                  {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2352, 0,"ack id="+id+",ackflag="+ack.getAckFlag(i));
                  }
                  if ((ack.getMessage(i) != null) && !ack.getMessage(i).equals(""))
                  {
                      if (XLog.isLoggable(XLog.FINEST))
                      {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","getRelayedUpdateAcksFromServer",2356, 0,"@_got message "+ack.getMessage(i));
                      }
            // TODO - should this be added to all client updates, or only the statuses maped to this id?
            session.addDisplayAlertString(ack.getMessage(i));
          }

      // store the status for this record
          if ("F".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus("510"));
          }

          // if the ack indicates an error, it doesn't matter wheter we asked for
          // adds, deletes, or dels!  Just set the status to be 500
          else if ("E".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus("500"));
          }
          else if ("C".equals(ack.getAckFlag(i)))
          {
            statuses.put(id, new SyncStatus(Configuration.NTS_SYNCML_ACCESS_CONTEXT_FAIL_STATUS.getString()));
          }
          else if (!del && !sftdel)
          {
            if (add)
          {
              addsIn++;
              if (("U".equals(ack.getAckFlag(i)) || (syncTypeIsRefresh )))
              {
                statuses.put(id, new SyncStatus("201"));
              }
              else if (("L".equals(ack.getAckFlag(i))) || ("M".equals(ack.getAckFlag(i))))
              {
                statuses.put(id, new SyncStatus("419"));
              }
              else
              {
                statuses.put(id, new SyncStatus("208"));
              }
          }
          else
            {
              // A replace acked with U counts as an add, since the server created the record.
              if ("U".equals(ack.getAckFlag(i)))
              {
                addsIn++;
                statuses.put(id, new SyncStatus("201"));
              }
              else if (("L".equals(ack.getAckFlag(i))) || ("M".equals(ack.getAckFlag(i))))
              {
                updatesIn++;
                statuses.put(id, new SyncStatus("419"));
              }
              else
              {
                updatesIn++;
                statuses.put(id, new SyncStatus("200"));
          }
            }
          }
          else
          {
            if ("D".equals(ack.getAckFlag(i)))
            {
              // record's already been deleted, its a failure
              deletesInFailed++;

              statuses.put(id, new SyncStatus("211"));
          }
            else
            {
              deletesIn++;
              statuses.put(id, new SyncStatus("200"));
          }
          }
      }
    } catch (Exception e) {
            // On failure, pending input is cleared and the batch's IDs are left without status;
            // getItemStatusFromServer then reports 500 for them.
            session.logExceptionAtCalculatedLevel(null, e);
          clearInputActions();
      return;
          }
  }

    /**
     * Sends buffered items to the server as record or delete actions in batches, recording a
     * status per source ID. With several databases the server is first asked which folder and type
     * each device ID belongs to; with one, the first folder and type are used. An item that cannot
     * be converted, belongs to a failed move or fails to send gets its status at once and is not
     * batched.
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
        if (this.infoTypes.length > 1) {
            ActionRetrieveFolderTypeMap ARFTM = new ActionRetrieveFolderTypeMap();
            List<String> v_DeviceIDs = new ArrayList<String>();
            List<String> v_folders   = new ArrayList<String>();
            List<String> v_types     = new ArrayList<String>();
            i = items.iterator();
            SyncItem item;
            while (i.hasNext()) {
                item = i.next();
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
            // The mapping reply is read even when sending the request failed.
            AFTM = new ActionFolderTypeMap(receiveAction());
        }

        i = items.iterator();
        while (i.hasNext()) {
            SyncItem item = i.next();
            String folder = this.folders[0];
            String infoType = this.infoTypes[0];
            DeviceRecordID devid = new DeviceRecordID(item.source);  
            if (null != AFTM) {
                folder   = AFTM.getFolderForDeviceRecordID(devid);
                infoType = AFTM.getTypeForDeviceRecordID(devid);
            }
            if (del || sftdel) {
                // A delete whose device ID has no known folder or type is answered 211 without
                // reaching the server.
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
            recordCount++;
            // Acks are collected one short of the HTTP batch limit. Example: a limit of 50 fetches
            // acks after 49 records and starts a new batch; any remainder is collected after the
            // loop.
            if (recordCount >= Configuration.NTS_INTERNAL_HTTPACTIONMGR_BATCH_LIMIT.getInt()-1) {
                recordCount = 0;
                getRelayedUpdateAcksFromServer(statuses, add, del, sftdel, batchedItems);
                batchedItems.clear();
            }
        }
        if (recordCount > 0) {
            getRelayedUpdateAcksFromServer(statuses, add, del, sftdel, batchedItems); 
        } 
    }

    /**
     * When NTS_SYNCML_DUMP_RECORD_DATA_ON_EXCEPTIONS is set, logs the failing item's data as a
     * string with a UTF-8 hex dump, as binary hex or as XML, whichever is present; otherwise only
     * the exception, if any, is logged.
     */
    private void dumpItemOnError(SyncItem item, Exception e)
    {
        if ((null != item) && (Configuration.NTS_SYNCML_DUMP_RECORD_DATA_ON_EXCEPTIONS.getBoolean())) {
            if (item.getStringData() != null) {
                try {
                    if (XLog.isLoggable(XLog.SEVERE)) {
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

    /**
     * Relays each buffered move as an EMail ActionMoveRecordFolder followed by its own end marker
     * and ack. The status object is stored under "parent/source" before processing and updated in
     * place: a missing ID or parent gives 412, an F flag or a reply other than an ack gives 500,
     * other flags give 200, and a SyncException with code 9 counts as 200.
     */
    private void relayMovesToServer() {
        Iterator<SyncItem> i = receivedMoves.iterator();
        while (i.hasNext()) {
            SyncItem item = i.next();
            SyncStatus status = new SyncStatus();
            receivedMoveStatuses.put(item.sourceParent+"/"+item.source, status);

            String tgtID = item.source;
            String tgtFolder = item.sourceParent;
            if (null == tgtID || null == tgtFolder) {
                status.statusCode = "412"; 
                continue;
            }
            
            try {
                sendAction(new ActionMoveRecordFolder(new DeviceRecordID(tgtID), new TSSDate(), "EMail", tgtFolder, true));
                sendAction(ActionLastRecordSent.ACTION);
                ActionObject ao = receiveAction();
                if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
                    ActionAckLastRecordSent ae = new ActionAckLastRecordSent(ao);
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

    /**
     * Looks up the relayed status under the normalised DeviceRecordID and attaches the item's
     * source and target refs to it. A missing entry means the server never answered for the record
     * and yields 500. The stored status object itself is modified and returned.
     */
    private SyncStatus getItemStatusFromServer(Map<String, SyncStatus> statuses, String id, SyncItem item) {
        Object statusObj = statuses.get((new DeviceRecordID(id)).toString());
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getItemStatusFromServer", 2777, 0, "Status Object " + statusObj);

        SyncStatus status;
        if (!(statusObj instanceof SyncStatus)) {
            /* this can happen if the server received the update but its
             * response wasn't returned, as in the case of it shutting down
             * in the middle of the update.
             */
            status = new SyncStatus("500");
        } else {
            status = (SyncStatus)statusObj;
        }
        if (item.target!=null) status.targetRefs = new String[] {item.target};
        if (item.source!=null) status.sourceRefs = new String[] {item.source};
        return status;

    }

    @Override
    public SyncStatus[] getAddStatuses(SyncItem[] items) {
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

	@Override
	public void startSend()
	{
		if (!syncTypeServerSends || session.tssSessionGone())
		{
			return;
		}

		sendQueuedMaps();
		sendQueuedAcks();

		retrievedRecords = new ArrayList<ActionObject>();
		retrieveRecordSent = false;
		retrievesFinished = false;
		retrieveFinished = new boolean[infoTypes.length];
		currentSentRecords = Collections.synchronizedMap(new HashMap<String, SyncItem[]>());
		recordsOutLimit = session.recordCountLimit(getGoodInfoTypeFromVirtual(virtualInfoType));
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3061, 0, "recordsOutLimit = " + //$NON-NLS-1$ //$NON-NLS-2$
			recordsOutLimit + " resumeSync=" + resumeSync); //$NON-NLS-1$
		}

		for (int i = 0; i < infoTypes.length; i++)
		{
			// See if this DB is marked as ignore sync
			if (session.isIgnoreDB(infoTypes[i], folders[i]))
			{
				sentDeleteTag[i] = true;
			}
			else
			// This database isn't marked as ignore and ... 
			if (!resumeSync && !refreshRequired && !refreshRequiredKnownByClient)
			{
				/*
				 * A fast sync: the delete tagged mappings step is not needed.
				 */
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3076, 0, "skipping need to do delete tagged mappings"); //$NON-NLS-1$ //$NON-NLS-2$
				}
				sentDeleteTag[i] = true;
			}
			else
			if (!sentDeleteTag[i])
			{
				try
				{
					ActionDeleteTaggedRecordMapsForSlowSync ao = new ActionDeleteTaggedRecordMapsForSlowSync(folders[i], infoTypes[i]);
					// In a refresh the server is told how many records the device added.
					if (syncTypeIsRefresh)
					{
						ao.setRecordCountFromDevice(numberOfAddsFromDevice);
					}
					sendAction(ao);
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3091, 0, "sending ActionDeleteTaggedRecordMapsForSlowSync 0"); //$NON-NLS-1$ //$NON-NLS-2$

					}
					ActionMessage msg = new ActionMessage(receiveAction());
					if (msg.isError())
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "startSend", 3095, 0, "error receiving ActionMessage"); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
					// An error reply is only logged and still marks the step done; an exception
					// leaves it unmarked so the next startSend tries again.
					sentDeleteTag[i] = true;
				}
				catch (Exception e)
				{
					session.logExceptionAtCalculatedLevel(null, e);
				}
			}
		}
	}

// end start send
	
	/*
	 *
	 * Helper: maps the virtual infoType to its first "Good" info type
	 * (Note keeps its own type)
	 *
	 */
	private static String getGoodInfoTypeFromVirtual(String virtualInfoType)
	{
		TSSType[] temp = TSSType.byInfoType(virtualInfoType);
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getGoodInfoTypeFromVirtual", 3117, 0, "virtualInfoType = " + virtualInfoType); //$NON-NLS-1$ //$NON-NLS-2$
		}

		if (temp != null && temp.length > 0 && temp[0].infoTypes() != null && temp[0].infoTypes().length > 0)
		{
			if (!virtualInfoType.equals("Note")) { //$NON-NLS-1$
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getGoodInfoTypeFromVirtual", 3123, 0, temp[0].infoTypes()[0]); //$NON-NLS-1$ //$NON-NLS-2$
				}
				return temp[0].infoTypes()[0];
			}
		} // end ifs
		// Unknown types, types without info types, and Note fall through to the virtual name.
		return virtualInfoType;
	}

	@Override
	public int getNumberOfChanges()
	{
         if (XLog.isLoggable(XLog.FINEST))
         {
                 XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getNumberOfChanges", 3139, 0); //$NON-NLS-1$ //$NON-NLS-2$
         }
         
         if(!syncTypeServerSends || session.tssSessionGone())
         {
             return -1;
		}

    	/*
    	 * If the first db is configured as "Ignore" then return a fake 
    	 * number of changes (zero) without asking the server.
    	 */         
		if(session.isIgnoreDB(infoTypes[0], folders[0]))
		{
			if(XLog.isLoggable(XLog.FINEST)){
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", 
						"TSSSync", //$NON-NLS-1$
						"getNumberOfChanges", //$NON-NLS-1$
						3147, 0, 
						"Returning fake number of changes for ignored Database:" //$NON-NLS-1$
						+ infoTypes[0]
						+ folders[0]);
			}         
			return 0;
		}

		int count = 0;

		for(int i = 0; i < infoTypes.length; i++)
		{
			if(!session.isIgnoreDB(infoTypes[i], folders[i]))
			{
				try
				{
					ActionRetrieveUpdateCount ar = new ActionRetrieveUpdateCount(folders[i], infoTypes[i]);
					sendAction(ar);
					ActionRecordCount arc = new ActionRecordCount(receiveAction());
					count += arc.getRecordCount();
					int countReceived = count;
					count += getNumberOfSftDelsToSend();
					int countAdjusted = count;
					//if number of records exceeds limit, just return the limit
					if (count > recordsOutLimit && recordsOutLimit > 0)
					{
						count = recordsOutLimit;
					}
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "getNumberOfChanges", 3169, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Received count = " + countReceived + ", Adjusted count = " + countAdjusted //$NON-NLS-1$ //$NON-NLS-2$
							+ ", Record out limit = " + recordsOutLimit +	", and Updated count = " + count); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				catch (Exception e)
				{
					session.logExceptionAtCalculatedLevel(null, e);
					clearInputActions();
					return -1;
				}
			}
		}

		return count;
	}

	/**
	 * Fetches the next batch of server changes for the first unfinished database into
	 * retrievedRecords, sized by the remaining message space, maxCount and the record limit.
	 * Records already sent, being sent, acked or failed are excluded. retrieveFinished and
	 * retrievesFinished are then updated; if this database finished without returning anything,
	 * the next one is tried at once by recursion.
	 */
	private void doRetrieve(int estimatedRemainingMsgSize, int maxCount)
	{
		// A chunked object must be fully sent before new records are fetched; once the TSS session
		// is invalid the assertion only logs at FINE.
		Assertion.t(
				(outgoingChunkedItem == null || outgoingChunkedItem.isOutgoingLastChunk()),
				"outgoing large object was not completely sent before retrieve", //$NON-NLS-1$
				session.isTSSSessionValid() == true ? null : Level.FINE);

		// Over the time limit no retrieve is done, and overRetrieveTimeLimit keeps sendHasMore
		// true so the client asks again.
		overRetrieveTimeLimit = session.overTimeLimit();
		if (overRetrieveTimeLimit)
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3197, 0, //$NON-NLS-1$ //$NON-NLS-2$
				"taking too long to build response, deferring records"); //$NON-NLS-1$
			}
			return;
		}

		if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3201, 0, "estimatedRemainingMsgSize=" + estimatedRemainingMsgSize); //$NON-NLS-1$ //$NON-NLS-2$

			}

		// Once the message is full after a first retrieve, further retrieves wait for the next
		// message.
		if (estimatedRemainingMsgSize <= 0 && retrieveRecordSent)
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3204, 0, "maxMsgSize hit, skipping additional retrieve"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			return;
		}
		try
		{
			// Get the next database to issue a retrieve for
			int virtualIndex = -1;
			for (int i = 0; i < retrieveFinished.length; i++)
			{
				if (!retrieveFinished[i])
				{
					virtualIndex = i;
					break;
				}
			}
			if (virtualIndex < 0)
			{
				return;
			}

			// Outgoing mappings and acks are sent before each retrieval
			sendQueuedMaps();
			sendQueuedAcks();

			int retrieveCount = 0;

			ActionLastRecordSent alrs = null;
			ActionRetrieveRecords arr = new ActionRetrieveRecords(folders[virtualIndex], infoTypes[virtualIndex]);
			if (Configuration.NTS_TSS_ORDER_BY_MOD_TIME.getBoolean())
			{
				arr.setReturnOrderByMod();
			}
			if (Configuration.NTS_SYNCML_SET_FIELDS_FOR_RETRIEVE.getBoolean())
			{
				// request only the fields that apply to this client and device
				Collection<String> asf = new ArrayList<String>();
				TSSType.setFields(clientURI, infoTypes[virtualIndex], session.getDevInfMap(), session.getDeviceType(), asf);
				arr.setFields(asf);
			}
			else
			{
				arr.setReturnAllFields();
			}

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3246, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"getRecordsOutLimit = " + getRecordsOutLimit() + " and getRecordsOutCount = " + getRecordsOutCount()); //$NON-NLS-1$ //$NON-NLS-2$
			}
			// Headroom left under the per-sync record limit. A recordsOutLimit of 0 means no limit,
			// so maxCount is used. When recordsOutCount has reached a set limit, this is zero or
			// negative and no retrieve is issued.
			// With a limit of 100 and 80 already out, at most 20 are requested, and fewer if
			// maxCount is smaller.
			int maxRetrieveCount = (recordsOutLimit > 0) ? recordsOutLimit - recordsOutCount : maxCount;
			if (maxRetrieveCount <= 0)
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", 
                                        "TSSSync", //$NON-NLS-1$
                                        "doRetrieve", //$NON-NLS-1$
                                        3252, 0, 
                                        recordsOutLimit, recordsOutCount, this.serverURI);
				}
				return;
			}
			if (maxRetrieveCount > maxCount)
			{
				maxRetrieveCount = maxCount;
			}
			arr.addMaxReturnCount(maxRetrieveCount);
			// set maxReturnSize so that retrieve actually does something when
			// estimated remaining msg size
			// is negative (maxMsgSize was hit in the previous response)
			arr.addMaxReturnSize((estimatedRemainingMsgSize > 0) ? estimatedRemainingMsgSize : 1);

			// The client's size limits are passed as in startReceive; the sync's own limit from
			// the base class is passed separately.
			int _maxObjSize = session.getMaxObjSize();
			int maxMsgSize = session.getMaxMsgSize();
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3265, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"client maxObjSize=" + _maxObjSize + " and client maxMsgSize=" + maxMsgSize); //$NON-NLS-1$ //$NON-NLS-2$
			}

			/**
			 * Pass on the client's maxObjSize; for SyncML/1.0 clients
			 * maxMsgSize is used instead.
			 */
			if (_maxObjSize > 0)
			{
				arr.addMaxObjSize(_maxObjSize);
			}
			else
			if ("SyncML/1.0".equals(session.getRequestInfo().getVerProto()) && maxMsgSize > 0) //$NON-NLS-1$
			{
				arr.addMaxObjSize(maxMsgSize);
			}

			/**
			* Include the sync's own max obj size when one is set
			*/
			if (getMaxObjSize() > 0)
			{
					arr.addSyncMaxObjSize(getMaxObjSize());
			}

			/**
			 * Records that are already acknowledged, sent or being sent
			 * must not be returned again by this retrieve.
			 */
			List<String> unwantedInserts = new ArrayList<String>();
			List<String> unwantedUpdates = new ArrayList<String>();

			// Inserts are excluded by GUID, the source of items sent as adds, and updates by
			// target ID.
			for (String string : ackedUnmappedAdds)
			{
				unwantedInserts.add(string);
			}
			for (GUDRecordID recordID : ackedFailuredAddsToRetryNextSession)
			{
				unwantedInserts.add(recordID.toString());
			}
			for (String string : ackedFailuresToRetryNextSession)
			{
				unwantedUpdates.add(string);
			}

			StringBuilder sb = null;
			if (XLog.isLoggable(XLog.FINEST))
			{
				sb = new StringBuilder(512);
				sb.append("Records currently sent (source:target): "); //$NON-NLS-1$
			}
			for (SyncItem[] items : currentSentRecords.values())
			{
				for (SyncItem element : items)
				{
					// source and target may be null
					if (null != element.source)
					{
						unwantedInserts.add(element.source);
					}
					if (null != element.target)
					{
						unwantedUpdates.add(element.target);
					}
					if (null != sb)
					{
						sb.append(element.source);
						sb.append(':');
						sb.append(element.target);
						sb.append(", "); //$NON-NLS-1$
					}
				}
			}

			// if we were logging make up the string in one shot
			if (null != sb)
			{
				if (sb.length() > 1)
				{
					// strip off last ", "
					sb.setLength(sb.length() - 2);
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3330, 0, sb.toString()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}

			if (outgoingChunkedItem != null)
			{
				if (outgoingChunkedItem.outgoingIsAdd)
				{
					unwantedInserts.add(outgoingChunkedItem.outgoingID);
				}
				else
				{
					unwantedUpdates.add(outgoingChunkedItem.outgoingID);
				}
			}
			arr.addDontSendTheseInserts(unwantedInserts);
			arr.addDontSendTheseUpdates(unwantedUpdates);

			retrieveRecordSent = true;

			//this database is marked as "Ignore", skip to the
			// end of the retrieve records
			if (session.isIgnoreDB(infoTypes[virtualIndex], folders[virtualIndex]))
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3352, 0, //$NON-NLS-1$ //$NON-NLS-2$
							"Skipping Action Retrieve Records for ignoreDB:" //$NON-NLS-1$
							+ infoTypes[0]);
				}
				alrs = new ActionLastRecordSent();
				alrs.setMoreRecordsPending(false);
				alrs.setOtherSyncActive(false);
			}
			else
			{
				// The server gets the remaining seconds of the request time limit as its timeout.
				arr.setTimeout(session.secondsRemainingInTimeLimit());
				sendAction(arr);
				StringBuilder sb1 = null;
				if (XLog.isLoggable(XLog.FINEST))
				{
					sb1 = new StringBuilder(512);
					sb1.append("Records from server (id:folder): "); //$NON-NLS-1$
				}
				ActionObject ao = receiveAction(); 
				// Every action before the end of the sequence is a record; the end marker itself
				// carries the pending and other-sync flags.
				while (!ao.isEndOfSequenceEx())
				{
					retrieveCount++;
					if (null != sb1)
					{
						sb1.append(ao.getRecordID());
						sb1.append(':');
						sb1.append(ao.getFolder());
						sb1.append(", "); //$NON-NLS-1$
					}
					retrievedRecords.add(ao);
					ao = receiveAction();
				}
				if (null != sb1)
				{
					if (sb1.length() > 1)
					{
						// strip off last ", "
						sb1.setLength(sb1.length() - 2);
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3386, 0, sb1.toString()); //$NON-NLS-1$ //$NON-NLS-2$
						}
					}
				}
				alrs = new ActionLastRecordSent(ao);
			}
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3392, 0, //$NON-NLS-1$ //$NON-NLS-2$
					"pending records:" + alrs.getMoreRecordsPending() + //$NON-NLS-1$
							(",other sync active:" + alrs.getOtherSyncActive() + ",retrieveCount=" + retrieveCount)); //$NON-NLS-1$ //$NON-NLS-2$
			}

			/**
			* If nothing was retrieved because another sync is active, this
			* infoType is not marked as retrieveFinished until that has
			* happened more often than the configured maximum.
			*/
			if (retrieveCount <= 0 && alrs.getOtherSyncActive() && !alrs.getMoreRecordsPending())
			{
				otherSyncActiveCount++;
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3409, 0, "otherSyncActiveCount=" + otherSyncActiveCount); //$NON-NLS-1$ //$NON-NLS-2$
				}
				otherSyncActive = true;
				if (otherSyncActiveCount > Configuration.NTS_SYNCML_MAX_OTHER_SYNC_ACTIVE_COUNT.getInt())
				{
					otherSyncActive = false;
					retrieveFinished[virtualIndex] = true;
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3417, 0, //$NON-NLS-1$ //$NON-NLS-2$
						"ElseRetrieveFinished " + retrieveFinished[virtualIndex] //$NON-NLS-1$
							+ " for:" + folders[virtualIndex] //$NON-NLS-1$
							+ "ALRS:" + alrs.getMoreRecordsPending()); //$NON-NLS-1$
				}
			}
			else
			{
				otherSyncActiveCount = 0;

				// Only when no other sync is active and no more records
				// are pending is this infoType finished
				if (!alrs.getOtherSyncActive() && !alrs.getMoreRecordsPending())
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "doRetrieve", 3399, 0, "Finished for: " + folders[virtualIndex] + infoTypes[virtualIndex]); //$NON-NLS-1$ //$NON-NLS-2$
					}
					retrieveFinished[virtualIndex] = true;
				}
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", 
                                       "TSSSync", //$NON-NLS-1$
                                       "doRetrieve", //$NON-NLS-1$
                                       3403, 0, 
                                       "RetrieveFinished " + retrieveFinished[virtualIndex] //$NON-NLS-1$
								+ " for:" + folders[virtualIndex] //$NON-NLS-1$
								+ "ALRS:" + alrs.getMoreRecordsPending());//$NON-NLS-1$
				}
			}

			// retrievesFinished is true only when every database is finished.
			retrievesFinished = true;
			for (int i = 0; i < retrieveFinished.length; i++)
			{
				if (!retrieveFinished[i])
				{
					retrievesFinished = false;
				}
			}

			// Nothing was retrieved from a database that is now finished,
			// so retrieve from the next unfinished one.
			if (retrieveCount == 0 && !otherSyncActive && retrieveFinished[virtualIndex] && !retrievesFinished)
			{
				doRetrieve(estimatedRemainingMsgSize, maxCount);
			}

		}
		catch (Exception e)
		{
			session.logExceptionAtCalculatedLevel(null, e);
			clearInputActions();
		}

	}

  /** Advance to the next record to send; returns false when nothing more can be sent now. */
  @Override
  public boolean sendIterateToNextRecord(final int estimatedRemainingMsgSize, final int maxCount)
  {
    // Checks run in order: pending chunk, unacked intermediate chunk, device-full and too-large
    // limits, the message record cap, then the per-sync limit. Unacked soft deletes go before
    // retrieved records, and a new retrieve is done only when the retrieved list is empty. Records
    // that cannot be prepared are settled with a fake ack or an unmapping and the loop moves on.
    if (syncTypeServerSends && !session.tssSessionGone())
    {
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3459, 0,
            "next record: estimatedRemainingMsgSize="+estimatedRemainingMsgSize);
      }

      // Resend a pending chunked item even if it does not currently fit into the message.
      if(setCurrentToPendingChunk())
      {
        // A pending chunk is returned even when the message is nearly full, so a large object is
        // never held back behind other records.
        return true;
      }

      // See if we should wait for ack for intermediate chunk
      if (outgoingChunkedItem != null && !outgoingChunkedItem.isOutgoingLastChunk())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3467, 0,
              "pending intermediate outgoing chunk not acked by client:"+outgoingChunkedItem.outgoingID + ", waiting for ack");
        }
        return false;
      }

      // While a large item is being sent out, wait until its processing is done.
      if ( (session.outgoingLargeObjectInProgress() && 
            outgoingChunkedItem != null && !outgoingChunkedItem.isOutgoingLastChunk()) )
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3475, 0,
              "pending outgoing large object, not sending records from:" + serverURI);
        }
        return false;
      }      
       
      // Past the configured number of device-full or too-large errors, nothing more is sent in
      // this sync.
      if(deviceFullCount > Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3481, 0,
              "deviceFullCount="+deviceFullCount+", ending send, max="+Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt());
        }
        return false;
      }

      if(recordTooLargeCount > Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt())
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3488, 0,
              "recordTooLargeCount="+recordTooLargeCount+", ending send, max="+Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt());
        }
        return false;
      }

      // Stop when the message already holds the maximum number of records.
      if (session.haveMaxRecordsInMessage(serverURI, syncTypeIsResume))
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3495, 0,
              "have max records in message");
        }
        return false;
      }
      
      // if the recordsOutLimit is set and we have reached that limit, we need to stop sending
      if( (recordsOutLimit > 0) && (recordsOutCount >= recordsOutLimit) )
      {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3501, 0,
              "recordsOutCount="+recordsOutCount+",recordsOutLimit="+recordsOutLimit+", limit reached: ending send");
        }
        return false;
      }

      // Send soft-delete records for sync session resume processing
      while (true)
      {
        if (setCurrentToSftDeletes())
        {
          session.countRecordAddedToMessage();
          if (XLog.isLoggable(XLog.FINEST))
          {
             XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord",
                              3511, 0, "setCurrentToSftDeletes");
          }
          return true;
        }

        if (retrievedRecords.isEmpty())
        {
          if (retrievesFinished)
          {
            if( XLog.isLoggable(XLog.FINEST) )
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord",
                               3521, 0, "sendInterateTo:A;; retrieves are finished!" );
            }
            return false;
          }
          // Retrieve the next batch of records.
          doRetrieve(estimatedRemainingMsgSize, maxCount);
        
          // Reorder the retrieved records so that delete records are sent first.
          if(Configuration.NTS_SYNCML_SEND_DELETES_BEFORE_INSERTS.getBoolean())
          {
            // we create a temporary List of objects to hold the sorted list
            ArrayList<ActionObject> tmpList = new ArrayList<ActionObject>();
            
            // move the delete objects from the main list to the temporary list
            Iterator<ActionObject> i = retrievedRecords.iterator();
            while(i.hasNext())
            {
              ActionObject ao = i.next();
              if(ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD)
              {
                // we add the delete object to our temporary list
                tmpList.add(ao);
                // we remove the value from the main list
                i.remove();
              }
            }
            
            // append the remaining records after the deletes
            tmpList.addAll(retrievedRecords);
            
            // copy temp to retrieved records...
            retrievedRecords = tmpList;
          }
        }
        //   If retrieve returns 0 records, we are done.
        if (retrievedRecords.isEmpty())
        {
          if (XLog.isLoggable(XLog.FINEST))
          {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3546, 0,
                "Retrieved Records is empty.  We are done with retrieves for now");
          }
          return false;
        }

        // Records are taken from the front, keeping the server's order apart from the delete
        // reordering above.
        ActionObject ao = retrievedRecords.remove(0);
        try
        {
          if (setCurrentToActionRecord(ao))
          {
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 
                               3555, 0, "Processing AO:"+ ao);
            }
            session.countRecordAddedToMessage();
            return true;
          }
        }
        catch (Exception e)
        {
          session.logExceptionAtCalculatedLevel(null, e);
        }
        
        // we only deal with local soft-deletes and fake ack's here.
        switch(ao.getActionType())
        {
          // An update that could not be prepared, for example because it exceeds the object size,
          // is acked with empty flags instead of being sent.
          case ActionConstants.ACTION_UPDATE_RECORD:
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3573, 0,
                  "fake ack:" + ao.getDeviceRecordID());
            }
            queueAck(ao.getDeviceRecordID().toString(), "");
    
            break;
          case ActionConstants.ACTION_INSERT_RECORD:
            // Do nothing but queueMap with a null luid so that we
            // remove this GUID from the Guid table
            if (XLog.isLoggable(XLog.FINEST))
            {
              XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "sendIterateToNextRecord", 3568, 0,
                  "soft delete:" + ao.getDeviceRecordID());
            }
            queueMap(null, new GUDRecordID(ao.getDeviceRecordID().toString()));
            break;
          default:
            Assertion.failure("unknown action type=" + ao.getActionType());
            break;
        }
      }
    }
    else
    {
      return false;
    }
  }

  /**
   * Sets up the next chunk of the outgoing large object as the current item. Returns false when
   * there is no such object, or when a chunk is still pending, which means the current item
   * already holds it. Mime type and size are cleared on the item, and add or replace follows the
   * original command.
   */
  private boolean setCurrentToPendingChunk()
  {
    // Check for pending chunks to send before processing retrieved records
    if (outgoingChunkedItem == null)
    {
      return false;
    }

    if(outgoingChunkedItem.pendingOutgoingChunkSize()>0)
    {
      // We have a pending chunk so the current item
      // has already been processed.
      return false;
    }
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToPendingChunk", 3604, 0,
          "next record is chunked");
    }

    // Initialize current item with nondata information
    SyncItem item = new SyncItem();
    outgoingChunkedItem.setItemData(item);
    item.mimeType = null;
    item.size = null;

    sendCurrentItems = new SyncItem[] {item};

    sendCurrentIsAdd     = outgoingChunkedItem.outgoingIsAdd;
    sendCurrentIsReplace = !outgoingChunkedItem.outgoingIsAdd;
    sendCurrentIsDelete  = false;
    sendCurrentIsSftDel  = false;
    sendCurrentIsMove    = false;
    return true;
  }

  /**
   * Offers the first unacked soft delete not yet sent this session, as a delete with the
   * soft-delete flag in the virtual folder and type. It is marked at once, so each is sent at most
   * once per session, and getNumberOfSftDelsToSend counts only unmarked ones.
   */
  private boolean setCurrentToSftDeletes()
  {
    boolean hasMore = false;
    Iterator<SftDelDTO> iter = unackedSftDeletesForResume.iterator();
    while( iter.hasNext() )
    {
      SftDelDTO sftDel = iter.next();
      if( sftDel.isMarkedForNextSession() == false)
      {
        SyncItem item = new SyncItem();
        item.version = sftDel.getVersion();

        sendCurrentItems = new SyncItem[] {item};
        sendCurrentFolders = new String[] { virtualFolder };
        sendCurrentInfoTypes = new String[] {virtualInfoType};
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = true;
        sendCurrentIsMove = false;
        sendCurrentIsSftDel = true;

        // this is a local id
        item.target = sftDel.getDeviceRecordID();

        // mark it so it is not sent again before the next session
        sftDel.setMarkedForNextSession(true);
        return true;
      }
      else
      {
        if( XLog.isLoggable(XLog.FINEST) )
        {
           XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToSftDeletes",
                            3650, 0,
                            sftDel.getDeviceRecordID() + " is marked for next session.");
        }
      }
    }
    return false;
  }

  /**
   * Turns a retrieved server action into the current outgoing item. Deletes and moves carry no
   * data and return true; adds and replaces are converted by TSSType.fromAction and return false
   * when the result exceeds the client or server object size. Deletes caused by the device filter
   * are also kept as unacked soft deletes so a resume can resend them.
   */
  public boolean setCurrentToActionRecord(ActionObject ao) throws Exception
  {
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToActionRecord", 3664, 0, 
                       "current record:" + ActionConstants.actionToString(ao.getActionType()) + ":" + ao.getDeviceRecordID());
    }
    
    SyncItem item = new SyncItem();
    // The item version is the record's modification time in ISO 8601 form.
    item.version = ISO8601.format(ao.getModTime().getDate());

    // There is exactly one item
    sendCurrentItems = new SyncItem[] { item };
    sendCurrentFolders = new String[] { ao.getFolder()};
    sendCurrentInfoTypes = new String[] {ao.getInfoType()};
    

    switch (ao.getActionType())
    {
      case ActionConstants.ACTION_DELETE_RECORD:
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = true;
        sendCurrentIsMove = false;

        ActionDeleteRecord delRec = new ActionDeleteRecord(ao);
        if (delRec.isDeletedByDeviceFilter())
        {
           SftDelDTO aSftDel = new SftDelDTO(delRec.getDeviceRecordID().toString(), item.version, true);
           addUnackSftDelete(aSftDel);
        }
        sendCurrentIsSftDel = delRec.isDeletedByDeviceFilter();

        // Deletes, replaces and moves address the device record by target; adds send the server
        // GUID as source and wait for the client's Map.
        item.target = ao.getRecordID();
        break;

      case ActionConstants.ACTION_INSERT_RECORD:

        // For e-mail on Symbian devices the target is the folder.
        if( session.getDeviceType().isSymbianDevice() )
        {
          // Symbian EMail adds also carry their folder as the target.
          if( infoTypes[0].equals("EMail") )
          {
            item.target = ao.getFolder();
          }
        }
        sendCurrentIsAdd     = true;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete  = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = false;

        item.source = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;

      case ActionConstants.ACTION_UPDATE_RECORD:

        sendCurrentIsAdd = false;
        sendCurrentIsReplace = true;
        sendCurrentIsDelete = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = false;
        // set the target address.
        item.target = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;

      case ActionConstants.ACTION_MOVE_RECORD_FOLDER:
        
        sendCurrentIsAdd = false;
        sendCurrentIsReplace = false;
        sendCurrentIsDelete = false;
        sendCurrentIsSftDel  = false;
        sendCurrentIsMove    = true;
        item.target = ao.getRecordID();

        // Add the parent information for the device.
        TSSType.addParent(item,ao,session.getDeviceType());
        break;
      default:
        Assertion.failure("unknown action type=" + ao.getActionType());
        return false;
    }

    // For deletes and moves, we don't send any data
    if (sendCurrentIsDelete || sendCurrentIsMove)
    {
      sendCurrentMimeType = null;
      return true;
    }
    else
    {
      // Get data for add and replace
      long startTime = System.currentTimeMillis();
      try
      {
        TSSType.fromAction(clientURI,serverURI,virtualInfoType,virtualFolder,ao,item,session.prefItems(),session.getDeviceType());
      }
      finally
      {
        session.getReqInfo().convertFromActionTime += System.currentTimeMillis() - startTime;
        session.getReqInfo().convertFromActionCount++;
      }
      
      // The mime type is kept aside and removed from the item before the size check.
      sendCurrentMimeType = item.mimeType;
      // If there is data, we need to handle record sizes
      item.mimeType = null;
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setCurrentToActionRecord", 3743, 0, "mimeType=" + sendCurrentMimeType);
      }
      return recordWithinMaxObjSize(item, session.getMaxObjSize(), ao.getDeviceRecordID());
    }
  }

  /**
   * Check if this record is smaller than the max obj size allowed by the current
   * client and current server configuration.
   *
   * @param item Item to compare
   * @param maximum of the allowed size of the record 
   * @param record id of the record, for logging
   */
  private boolean recordWithinMaxObjSize(SyncItem item, int maximum, DeviceRecordID record)
  {
    int objSize = -1;
    if (item.binaryData != null)
    {
      objSize = item.binaryData.length;
    }
    else if (item.getStringData() != null)
    {
      // only count the UTF-8 bytes when four bytes per character could exceed the maximum
      if(item.getStringData().length()*4 > maximum)
      {
        objSize = StringUtil.getUTF8ByteCount(item.getStringData());
      }
    }

    // a maximum of 0 means the client set no limit
    if( 0 != maximum && objSize > maximum)
    {
      if (XLog.isLoggable(XLog.FINEST))
      {
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "recordWithinMaxObjSize", 3775, 0, "record bigger than client maxObjSize, objSize=" + objSize + ", maxObjSize=" + maximum +", recordID=" + record);
      }
      return false;
    }

    // Check that the server configuration maxObjSize does not limit record size.
    if (Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() < objSize)
    {
        if (XLog.isLoggable(XLog.FINEST))
        {
          XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "recordWithinMaxObjSize", 3782, 0, "record bigger than server maxObjSize, objSize=" + objSize + ", " + Configuration.NTS_TSS_MAX_OBJ_SIZE.getNotesIniName() + "=" + Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt() + ", recordID=" + record);
        }
        return false;
    }

    return true;
  }

  @Override
  public boolean sendCurrentIsAdd()
  {
    return sendCurrentIsAdd;
  }

  @Override
  public boolean sendCurrentIsReplace()
  {
    return sendCurrentIsReplace;
  }

  @Override
  public boolean sendCurrentIsSftDel()
  {
      return sendCurrentIsSftDel;
  }

  @Override
  public boolean sendCurrentIsMove()
  {
    return sendCurrentIsMove;
  }

  @Override
  public SyncAuth sendCurrentCred()
  {
    return null;
  }

  @Override
  public String sendCurrentMimeType()
  {
    return sendCurrentMimeType;
  }

  @Override
  public SyncItem[] sendCurrentItems()
  {
    return sendCurrentItems;
  }

  @Override
  public void sendCurrentSent(String msgID, String cmdID)
  {
    // Keep track of what was sent, including the data itself,
    // so the ACKs can be matched and the same data re-sent if needed.
    if (outgoingChunkedItem != null && outgoingChunkedItem.outgoingPendingMsgID != msgID)
    {
      Assertion.t(sendCurrentItems.length == 1, "sendCurrentItems length is not 1", session.isTSSSessionValid() ? null : Level.FINE);
      outgoingChunkedItem.outgoingPendingMsgID = msgID;
      outgoingChunkedItem.outgoingPendingCmdID = cmdID;
    }
    else
    {
      // Increment counter of records sent.
      if (sendCurrentIsAdd || sendCurrentIsReplace || sendCurrentIsMove)
      {
        recordsOutCount += sendCurrentItems.length;
      }      
      currentSentRecords.put(msgID + "/" + cmdID, sendCurrentItems);

      if (sendCurrentIsAdd)
      {
        for (int i = 0; i < sendCurrentItems.length ; i++)
        {
          addInfoTypes.put(sendCurrentItems[i].source, sendCurrentInfoTypes[i]);
          addFolders.put(sendCurrentItems[i].source, sendCurrentFolders[i]);
        }
      }

      // Synthesize the lists above for replaced, deleted and moved records so that we are able
      // to find the proper handler.
      if (sendCurrentIsReplace || sendCurrentIsDelete || sendCurrentIsMove)
      {
        for (int i = 0; i < sendCurrentItems.length; i++)
        {
          modInfoTypes.put(sendCurrentItems[i].target, sendCurrentInfoTypes[i]);
          modFolders.put(sendCurrentItems[i].target, sendCurrentFolders[i]);
        }
      }
    }
  }

  @Override
  public void endSend(String msgID, String cmdID)
  {
    sentSyncElements.put(msgID + "/" + cmdID, currentSentRecords);
    currentSentRecords = null;
  }

  /**
   * Frees item payloads of every Sync element still awaiting status; the IDs stay for matching.
   */
  private void clearItemDataInSentSyncElements()
  {
    for (Iterator<Map<String, SyncItem[]>> i = sentSyncElements.values().iterator(); i.hasNext(); )
    {
      Map<String, SyncItem[]> element = i.next();
      for (Iterator<SyncItem[]> j = element.values().iterator(); j.hasNext(); )
      {
        SyncItem[] items = j.next();
        for (int k = 0; k < items.length; k++)
        {
          items[k].binaryData = null;
          items[k].setStringData(null);
          items[k].xmlData = null;
        }
      }
    }
  }

  @Override
  public boolean sendHasMore()
  {
    // backendException is set by receiveAction when the session throws, which ends sending for
    // this sync.
    if (!syncTypeServerSends || session.tssSessionGone() || backendException)
    {
      return false;
    }
    /*
    More to send if any of the following holds:
        otherSyncActive is true
        outgoingChunkedItem is not null
        overRetrieveTimeLimit is true
        retrievesFinished is false
        the message already holds the maximum number of records
    and neither the device full nor the record too large count is over its limit.
        */
    return (otherSyncActive || outgoingChunkedItem != null || overRetrieveTimeLimit || (!retrievesFinished)
            || session.haveMaxRecordsInMessage(serverURI, syncTypeIsResume))
        && deviceFullCount <= Configuration.NTS_SYNCML_MAX_DEVICE_FULL_COUNT.getInt()
        && recordTooLargeCount <= Configuration.NTS_SYNCML_MAX_RECORD_TOO_LARGE_COUNT.getInt();
  }

 // makes endSync save the resume meta info
    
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

    /**
     * First pending Sync element key for the given message; the "/" keeps message 1 from matching
     * "10/3". When one message carried several elements, which key comes first depends on the
     * map's iteration order.
     */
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
            // 213, 201 or 200 accept the chunk; once the last chunk is committed the object counts
            // as sent, and an add then waits for a Map while an update is acked.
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
                    // A Map may have arrived first, in which case the Add completes it; otherwise
                    // the GUID waits for its Map and stays excluded from further retrieves.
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
                // 403, 400, 416 and 500 unmap the GUID; 413 retries next session if configured and
                // otherwise unmaps; anything else, with 420 also counted as device full, retries
                // next session.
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
                    // A 201 answer to a Replace keeps the folder and type so a following Map
                    // becomes a remap.
                    queueAck(item.target, "", pStat.is("201"));
                }
            }// Error status
            else
            {
                updatesOutFailed += items.length;
                // 403, 400 and 416 ack without retry, 404 acks with R, 413 and 500 add to the
                // too-large count and either retry next session or ack depending on
                // NTS_SYNCML_RESEND_TOO_LARGE_RECORDS, and other failures retry next session.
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
                    // The S flag acks the delete, and a soft delete being acked here is removed
                    // from the resume list together with its record mapping.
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
                // A failed move is acked with R.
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
            // A resume halves the retrieve count, starting from the configured maximum when none
            // is stored or it is larger, with at least 1, and always stores it with the anchor.
            // Example: maximum 100 and stored 60 give "anchor:30"; nothing stored gives 50.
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

        // The client version from the alert is stored for alertClientVersion in later syncs.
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

    /**
     * Stores the last client anchor and the current alert code for resume, sends ActionLogout if
     * this sync logged on itself, and forgets the ticket so later actions use the session channel.
     * Failures are only logged.
     */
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

        Map<String, SyncItem[]> syncCmds = sentSyncElements.get(msgID + '/' + cmdID);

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

        // A pending chunk of 16 or less, the minimum chunk size used below, cannot shrink any
        // further.
        if (outgoingChunkedItem != null && outgoingChunkedItem.pendingOutgoingChunkSize() <= 16)
        {
            // chunked item with nothing left to send
            return false;
        }

        boolean changed = false;
        int estimatedSavings = 0;
        Node n = cmd.getLastChild();
        Node p = null;
        String cmdName; 

        // Commands are examined from last to first, so the most recently added are dropped first.
        while (n != null)
        {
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

                        Assertion.t(estimatedSavings == 0, "Multiple large objects chunked, invalid scenario",
                                session.isTSSSessionValid() ? null : Level.FINE);
                        int chunkSize = 16;
                        // The pending chunk is cut by the bytes still needed. Example: 300 bytes
                        // needed and 1000 pending give a chunk of the characters that fit in 700
                        // UTF-8 bytes, and never fewer than 16.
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

                            l1: for (SyncSyncDS element : syncs)
                            {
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
                                        // An item with a source is an add; otherwise it is a
                                        // replace.
                                        boolean isAdd = item.source != null;
                                        try
                                        {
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

                                        // Devices for which isWMDevice is true get no target in
                                        // the chunked item.
                                        outgoingChunkedItem = new ChunkedItemQueue(item, isAdd,session.getDeviceType().isWMDevice() ? null : item.target);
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
                                        outgoingChunkedItem.outgoingPendingCmdID = curCmdID;
                                        outgoingChunkedItem.outgoingPendingMsgID = msgID;
                                        outgoingChunkedItem.replaceItems(e, chunkSize);
                                        // The total size is declared in the command's Meta Size
                                        // element, created if missing, so the client can check the
                                        // reassembled object.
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
                                        syncCmds.remove(msgID + '/' + curCmdID);
                                        Assertion.t(syncCmds.isEmpty(), "synccmd is not empty",
                                                session.isTSSSessionValid() ? null : Level.FINE);
                                        break;
                                    }
                                } // if(item.xmldata == null
                                else
                                {
                                    for (SyncItem element : items)
                                    {
                                        if (XLog.isLoggable(XLog.FINEST)) {
                                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4811,0,
                                            		"record too big: target=" + element.target
                                                + " source=" + element.source + " neededsavings=" + neededSavings
                                                + " estimatedsize=" + session.estimatedSerializedSize(e, true));
                                        }
                                        // A record too big to chunk is given up: an add's GUID is
                                        // unmapped and an update is acked, then the command is
                                        // removed below.
                                        if (element.source != null)
                                        {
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
                                            queueAck(element.target, "");
                                            modInfoTypes.remove(element.target);
                                            modFolders.remove(element.target);
                                        }
                                    } // for (SyncItem element : items)
                                }
                            } // if (cmdName.equals("Add") || cmdName.equals("Replace")
                            else
                            {
                                // Other command types are left in place when they are the last
                                // record of the message.
                                return changed;
                            }
                        } // if(lastRecordInMsg)

                        changed = true;

                        // drop the command from this message
                        SyncItem[] items = syncCmds.remove(msgID + '/' + curCmdID);

                        session.doneWithCmdID(msgID, curCmdID);

                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","shrinkCmd",4889,0,
                        		   "syncCmds=" + syncCmds);
                        }

                        // Savings are estimated from the serialized size of the removed command.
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

        Map<String, SyncItem[]> syncCmds = sentSyncElements.get(msgID + '/' + cmdID);

        Assertion.t(syncCmds != null, "No synccmds found for removing from syncml message",
                session.isTSSSessionValid() ? null : Level.FINE);

        if (syncCmds == null)
        {
            return true; // nothing to remove
        }
        if (outgoingChunkedItem == null && syncCmds.isEmpty())
        {
            sentSyncElements.remove(msgID + '/' + cmdID);
            session.doneWithCmdID(msgID, cmdID);
            setSyncSent(false);

            // Records counted for this message are withdrawn by restoring the count taken at the
            // start of the request.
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
        // Example: "./Inbox/12345" gives "12345"; a URI without a slash is used whole.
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
        if (session.getDeviceType().isSymbianDevice() && infoTypes[0].equals("EMail"))
        {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync","itemFolder",4995,0,
            		   "nokia9210 email: get folder from:" + item.source);
            }
            // Example: source "Mail/Inbox/7" gives "Inbox", while "7", "/7" or "Mail//7" give
            // "Outbox".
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
        for (int i = 0; i < val.length(); i++)
        {
            if (!Character.isDigit(val.charAt(i)))
            {
                return false;
            }
        }
        // Up to 18 digits always fit in a long; longer values are parsed to catch overflow.
        // Example: "9999999999999999999", with 19 digits, returns false.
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
            // Every item is checked before anything is sent, so one incomplete item rejects the
            // whole command with 412.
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
                    // A non-numeric target cannot be a GUID, so it is treated as an old device ID
                    // to be replaced by the source.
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
                if (session.tssSessionGone())
                { // server was unlinked
                    return new SyncStatus("500"); // just generate an error
                }

                sendAction(ActionLastRecordMapSent.ACTION);
                ActionAckLastRecordMapSent aalrms = new ActionAckLastRecordMapSent(receiveAction());

                int failCount = 0;
                // All mappings found and nothing to remap gives 200.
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

                    // Unfound mappings are remapped from the target to the source of the first
                    // matching item.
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

                // The remap reply is read as an ack carrying one flag per record.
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

                // Mixed outcomes still answer 200.
                return new SyncStatus("200");
            } // if (!waitingForSyncAlertResponse) {
            else
            {
                // The commands are queued when no queue exists yet; handleQueues sends them once
                // no alerted sync is pending, and null is returned meanwhile.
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
            // Any failure clears pending input and answers 500.
            session.logExceptionAtCalculatedLevel(null, e);
            clearInputActions();
            return new SyncStatus("500");
        }
    }

    /**
     * True while any add sent to the client still waits for its Map, since sendCurrentSent records
     * adds in addInfoTypes and a Map or a failure removes them; when the first database is
     * ignored, maps are never expected.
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

        for (int i = 0; i < infoTypes.length; i++) {
            sb.append(", i="); sb.append(i);
            sb.append(", folder=");
            sb.append(folders[i]);
            sb.append(", infoType=");
            sb.append(infoTypes[i]);
            sb.append(", waitingForSyncAlertResponse=");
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
     * Before a TSS ticket exists, actions go through the session's own channel; afterwards through
     * this sync's logged-on manager.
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
     * A SyncException from the session sets backendException, which makes sendHasMore stop
     * sending, and is rethrown.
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
     * Not ready while an alerted sync is pending; an exception from the base class also counts as
     * not ready.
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
                // The mapping is cleared only when the user's account ID and the cached device ID
                // are found; lookup results of -1 and -2 skip it. Failures are logged at INFO and
                // the delete still counts as removed.
                long accountId = UserCacheManager.getInstance().getAccountId(session.userName);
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
        if (unackedSftDeletesForResume.contains(aSftDel)) {
            return added;
        }
        unackedSftDeletesForResume.add(aSftDel);
        // Marks the resume list as changed for saveSession and endSync.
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
        // Returns the live list, so callers see and affect the same entries this sync uses.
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

    public int getRecordsOutLimit() {
        // Asks the session again rather than returning the value cached by startSend.
        return this.session.recordCountLimit(getGoodInfoTypeFromVirtual(virtualInfoType));
    }

    public int getRecordsOutCount() {
        return this.recordsOutCount;
    }

    public boolean isSlowSyncing() {
        // A refresh counts as slow syncing; receiveDelete ignores client deletes while it is true.
        return syncTypeIsRefresh;
    }

    public String toString() {
        return "TssSync:" + db;
    }

    /**
     * Moves all pending status bookkeeping to message msgId. The pending chunk always gets the new
     * ID, and the alert does when oldmsgId is null or equals its stored ID; every Sync element key
     * and command key keeps its command part. Example: with msgId "7", "3/5" becomes "7/5".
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
                res2.put(msgId + "/" + key2.substring(key2.indexOf('/') + 1), entry2.getValue());
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5681, 0,
                            "newkey2" + msgId + "/" + key2.substring(key2.indexOf('/') + 1));
                }
            }
            res.put(msgId + "/" + key.substring(key.indexOf('/') + 1), res2);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "normalizeSyncStatus", 5685, 0,
                        "newkey" + msgId + "/" + key.substring(key.indexOf('/') + 1));
            }
        }
        // The rebuilt plain HashMap replaces the field.
        sentSyncElements.clear();
        sentSyncElements = res;
    }    
}
