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

public class TSSSync extends SyncSyncBase {

	private static final long serialVersionUID = 1L;

	private transient HTTPActionMgr actionMgr = null;
	private String tssSessionId = null;

	protected transient TSSSession session = null;
	
	//// QUEUES /////////

	private transient ActionAckLastRecordSent queuedAcks = null;
	private transient Map<String,ActionUpdateRecordMap> queuedMaps = null;
	private transient List<ActionRemapDeviceRecordIDs> queuedRemaps = null;
		
	//// QUEUES /////////  	
	
	////INFO
	protected String serverURI;
	
	protected String clientURI;

	protected String anchorLastClient = null;
	private String anchorNextClient = null;
	protected String anchorLastServer = null;
	protected String anchorNextServer = null;
	private String clientVersion = null;

	////INFO


	private String[] folders;
	private String[] infoTypes;
	private boolean[] sentDeleteTag;
	private String virtualInfoType;
	private String virtualFolder;
		
	private boolean[] waitingForSyncAlertResponse = null;
	
	private boolean backendException = false;
	
	protected boolean syncTypeIsResume = false;
	protected boolean resumeSync = false;
	private boolean syncTypeIsRefresh = false;
	private boolean syncTypeServerSends = true;
	private boolean syncTypeClientSends = true;
	private boolean refreshRequired = false;
	private boolean needToSendOneWayAlert = false;
	private boolean refreshRequiredKnownByClient = false;
	private boolean refreshDone = true;
    private boolean gotAlertStatus = false;
    
    private ChunkedItemQueue queuedReceivedChunkedData = null;
    
    private transient List<SyncItem> receivedAdds;
    private transient List<SyncItem> receivedReplaces;
    private transient List<SyncItem> receivedDeletes;
    private transient List<SyncItem> receivedSoftDeletes;
    private transient List<SyncItem> receivedCopies;
    private transient List<SyncItem> receivedMoves;
    private transient Map<String,SyncStatus> receivedAddStatuses;
    private transient Map<String,SyncStatus> receivedReplaceStatuses;
    private transient Map<String,SyncStatus> receivedDeleteStatuses;
    private transient Map<String,SyncStatus> receivedSoftDeleteStatuses;
    private transient Map<String,SyncStatus> receivedCopyStatuses;
    private transient Map<String,SyncStatus> receivedMoveStatuses;
    private List<SyncItem> queuedMapCommandsDuringAlertSync;
    
    private String db;

    private Map<String,Map<String,SyncItem[]>> sentSyncElements = new ConcurrentHashMap<String,Map<String,SyncItem[]>>();
    
    private int otherSyncActiveCount = 0;
    private transient boolean otherSyncActive = false;
    private transient boolean overRetrieveTimeLimit = false;
    
    protected ChunkedItemQueue outgoingChunkedItem = null;
        
    private transient List<ActionObject> retrievedRecords;
	private transient boolean retrieveRecordSent;
	private transient boolean retrievesFinished;
	private transient boolean[] retrieveFinished;
	private transient boolean sendCurrentIsAdd;
	private transient boolean sendCurrentIsReplace;
	private transient boolean sendCurrentIsMove;
	private transient boolean sendCurrentIsDelete;
	private transient boolean sendCurrentIsSftDel;
	private String sendCurrentMimeType;
	protected transient SyncItem[] sendCurrentItems;
	private transient String[] sendCurrentFolders;
	private transient String[] sendCurrentInfoTypes;
	private transient Map<String,SyncItem[]> currentSentRecords;
    
    private final Set<String> ackedUnmappedAdds = new HashSet<String>();
	private final Set<String> mappedUnackedAdds = new HashSet<String>();
	private final Set<GUDRecordID> ackedFailuredAddsToRetryNextSession = new HashSet<GUDRecordID>();
	private final Set<String> ackedFailuresToRetryNextSession = new HashSet<String>();
	private final Map<String,String> addInfoTypes = Collections.synchronizedMap(new HashMap<String,String>());
	private final Map<String,String> addFolders = Collections.synchronizedMap(new HashMap<String,String>());
	private final Map<String,String> modInfoTypes = Collections.synchronizedMap(new HashMap<String,String>());
	private final Map<String,String> modFolders = Collections.synchronizedMap(new HashMap<String,String>());
	
	private final List<SftDelDTO> unackedSftDeletesForResume = new ArrayList<SftDelDTO>();
    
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
	private int numberOfAddsFromDevice = 0;
	private int recordsOutCount = 0;
	private transient int recordsOutCountInPreviousMsgs;
	private int recordsOutLimit;
	private transient boolean hadUpdatesOnSftDels = false;
    private transient String overwrittenAlertCode = null;
    
    private static final boolean performGetUpdates = Configuration.NTS_TSS_GETUPDATES_ON_SYNC.getBoolean();
    
	public static final String NO_LAST_ANCHOR = "nolastanchor";
    
/////////////////////////////// METHODS /////////////////////////////////////
	
	TSSSync(TSSSession session) {		
		this.session = session;
		initTransients();
	}
	
	protected void startRequest(TSSSession _session) throws SyncException {
		session = _session;
		// The action manager is transient and is rebuilt on each request from the stored session
		// id; with no id yet, no manager is created here.
		if (tssSessionId != null) {
		    try {
    	        actionMgr = _session.makeActionMgr();
    	        actionMgr.setSessionId(tssSessionId);
		    } catch (Exception e) {
		        throw new SyncException(e);
		    }
		}
	    // Transient queues do not survive serialization, so they are recreated at the start of
	    // every request; any acks still queued from before are dropped.
	    initTransients();
	    // The current total becomes the baseline for this request, so records sent in earlier
	    // messages can be told apart from those sent in this one.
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
                        // Each alerted database is polled once per request; a poll that throws
                        // clears its flag so one failing database cannot keep the session in the
                        // polling state.
                        sendAction(new ActionPollAlertedSync(folders[i],infoTypes[i],_session.secondsRemainingInTimeLimit()));
                        ao = receiveAction();
                        // -74 is the alert sync response action type
                        if (ao.getActionType() != -74) {
                            waitingForSyncAlertResponse[i] = false;
                        } else {
                            waitingForSyncAlertResponse[i] = ! new ActionAlertSyncResponse(ao).isFinished();
                        }
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","startRequest",294,0,"polling needs to continue:"+waitingForSyncAlertResponse[i]);
                        }
                    } catch (Exception e) {
                        session.logExceptionAtCalculatedLevel(null, e);
                        waitingForSyncAlertResponse[i] = false;
                    }
	            }
	        }
		} else {
		    // Queued map commands are flushed only when no alerted sync is still being polled, so
		    // maps received during an alert sync wait for a later request.
		    handleQueues();
		}
	}
	
    private void handleQueues() {

        if (queuedMapCommandsDuringAlertSync != null
                && !queuedMapCommandsDuringAlertSync.isEmpty()) {
            sendQueuedMapCommands();
            queuedMapCommandsDuringAlertSync.clear();
        }

    }

    private void sendQueuedMapCommands() {
        try {


            ActionUpdateRecordMap aurm = new ActionUpdateRecordMap();
            Iterator<SyncItem> iter = queuedMapCommandsDuringAlertSync.iterator();
            SyncItem item;
            while (iter.hasNext()) {
                item = iter.next();
                aurm.addRecordMapping(new DeviceRecordID(item.source),
                        uriToGUDRecordID(item.target));
                // A target that was already acked but unmapped is now both acked and mapped, so
                // its pending add bookkeeping is released; otherwise it is remembered as mapped
                // and waiting for its ack.
                if (ackedUnmappedAdds.contains(item.target)) {
                    addInfoTypes.remove(item.target);
                    addFolders.remove(item.target);
                    ackedUnmappedAdds.remove(item.target);
                } else {
                    mappedUnackedAdds.add(item.target);
                }
            }
            sendAction(aurm);
            if (session.tssSessionGone()) {
                return;
            }
            // The end-of-maps marker is sent only if the backend session still exists; if it is
            // gone the method returns without waiting for an acknowledgement.
            sendAction(ActionLastRecordMapSent.ACTION);

            ActionAckLastRecordMapSent aalrms = new ActionAckLastRecordMapSent(receiveAction());

            if (aalrms.getUnfoundRecordMappingCount() == 0) {
                return;
            }

            List<String> oldDeviceIDs = new ArrayList<String>();
            List<String> newDeviceIDs = new ArrayList<String>();

            // For each mapping the backend could not find, the first queued command with the same
            // device id supplies the old target and new source for a remap; ids with no match are
            // skipped.
            for (int i = 0; i < aalrms.getUnfoundRecordMappingCount(); i++) {
                DeviceRecordID devid = aalrms.getUnfoundRecordMapping(i);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync",
                            "sendQueuedMapCommands", 367, 0,
                            "unfound record mapping for:" + devid);
                }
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
            // The remap action is sent only if at least one unfound mapping matched a queued
            // command.
            if (oldDeviceIDs.isEmpty() ) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync",
                            "sendQueuedMapCommands", 382, 0);
                }
                return;
            }

            // The remap covers the first folder only, but passes every info type.
            sendAction(new ActionRemapDeviceRecordIDs(new TSSDate(), oldDeviceIDs,
                    newDeviceIDs, folders[0], infoTypes));

            // The reply is read so the request and response stay paired; its content is not used.
            receiveAction();

        } catch (IOException e) {
            session.logExceptionAtCalculatedLevel(null, e);
        } catch (SyncException e) {
            session.logExceptionAtCalculatedLevel(null, e);
        }
    }

	private void initTransients() {
		queuedAcks = null;
		queuedMaps = Collections.synchronizedMap(new HashMap<String,ActionUpdateRecordMap>());
		queuedRemaps = new ArrayList<ActionRemapDeviceRecordIDs>();
	}
	
	protected void queueAck(String id, String flags) {
	    queueAck(id, flags, false);
	}
	
	/**
	 * When a replace was acked with 201 (item added), the folder and info type are kept so a later
	 * map for the same id can still find them.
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
		
		// Without a known folder and info type, the ack is repeated for every folder and info type
		// of this sync; for example, two configured folders give two ack records for one id.
		if (folder != null && infoType != null) {
			queuedAcks.addRecord(new DeviceRecordID(id), infoType, folder, flags);
		} else {
			for (int i = 0; i < infoTypes.length; i++) {
				queuedAcks.addRecord(new DeviceRecordID(id), infoTypes[i], folders[i], flags);
			}
		}
	}
    
    private void sendQueuedAcks() {
        if (queuedAcks == null) {
            return;
        }
        try {
            // The queue is cleared only after a send succeeds; on failure it stays queued and
            // pending input actions are discarded so the stream does not get out of step.
            sendAction(queuedAcks);
            queuedAcks = null;
        } catch (Exception e) {
            session.logExceptionAtCalculatedLevel(null,e);
            clearInputActions();
        }
    }
	
	/**
	 * An id recorded as an add becomes a plain map. An id recorded only as a modification, with a
	 * device id present, becomes a remap instead. Otherwise the map goes to every folder and info
	 * type.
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
	
	protected void queueMap(DeviceRecordID luid, GUDRecordID guid, String infoType, String folder) {	
	    try {
            // Maps are grouped by the key "infoType/folder", so each folder and info type pair
            // produces one update action per send.
            ActionUpdateRecordMap aurm = queuedMaps.get(infoType+"/"+folder);
    
            if (aurm == null) {
                aurm = new ActionUpdateRecordMap(folder, infoType);
                queuedMaps.put(infoType+"/"+folder, aurm);
            }
            // A null device id is sent as an empty id with the flag set, instead of failing.
            if ( luid == null ) {
                aurm.addRecordMapping(new DeviceRecordID(), guid, true);
            } else {
                aurm.addRecordMapping(luid, guid, false);
            }
	    } catch (NullPointerException e) {
	        session.logExceptionAtCalculatedLevel(null,e);
	    }
	}
    
    protected void queueRemap(DeviceRecordID luid,
            GUDRecordID guid, String infoType, String folder) {
		ArrayList<String> oldIDs = new ArrayList<String>();
		ArrayList<String> newIDs = new ArrayList<String>();
		oldIDs.add(guid.toString());
		newIDs.add(luid.toString());
		queuedRemaps.add(new ActionRemapDeviceRecordIDs(new TSSDate(), oldIDs, newIDs, folder, infoType));
	}
	
	private void sendQueuedMaps() {
	    int countMaps = 0, countRemaps = 0;
		if (queuedMaps != null && !queuedMaps.isEmpty()) {
			// All map updates are sent first, then one end marker, then a single acknowledgement
			// is read. Remaps for unfound mappings can only be built after that acknowledgement
			// arrives.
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
			    // The queue is cleared in every case, so maps that failed to send are never sent
			    // again by this object.
			    queuedMaps.clear();
			}
		}
		if (queuedRemaps != null && !queuedRemaps.isEmpty()) {
			try {
				Iterator iter = queuedRemaps.iterator();
				// Each remap is sent and its reply read before the next one, keeping one request
				// per response.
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

	protected void saveSession() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss","TSSSync","saveSession",640,0,"hadUpdatesOnSftDels="+hadUpdatesOnSftDels);
        }
		// Updates to soft-deleted records mean resume metadata has to be kept with the session.
		if (hadUpdatesOnSftDels) {
		    session.setSaveResumeMetaInfo(true);
		}
	    // Item data is cleared before the queues are sent; the order matters because the flushes
	    // below may fail and return early only after logging.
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
		// A partly streamed outgoing item is aborted before the final acks and maps are sent.
		if (outgoingChunkedItem != null) {
			outgoingChunkedItem.abortStreaming();
		}
	    sendQueuedAcks();
        sendQueuedMaps();
        dump();
	}
    
    /**
     * Syncing is off when the direction preference is "NoSync", or when the flag for this data
     * type is exactly "false". A missing flag or an unknown type counts as enabled.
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
}
