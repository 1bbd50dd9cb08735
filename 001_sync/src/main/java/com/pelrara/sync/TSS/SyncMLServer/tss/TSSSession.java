package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionAllFolders;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionLastRecordMapSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.Action.ActionMgrLocal2;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolders;
import com.pelrara.sync.TSS.Action.ActionRetrieveFullItem;
import com.pelrara.sync.TSS.Action.ActionUpdateRecord;
import com.pelrara.sync.TSS.Action.ActionUpdateRecordMap;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateDeviceMetaInfo;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncGet;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncGetBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncResults;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncResultsBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSessionDSBase;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDS;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSession;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.TSS.Util.Normalizer;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.Version;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import javax.activation.MimeType;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * TSS-specific SyncSessionDS implementation.
 */
public class TSSSession extends SyncSessionDSBase implements ActionProcessor, SyncSession {

	private static final long serialVersionUID = -4564020638349546733L;

	protected transient HTTPActionMgr actionMgr = null;
	protected String tssSessionId = null; // saved only after user ID  and password were authenticated in tss by TSSSession
	protected String syncMLSessionId; // session ID that sync client generates

	private final Map<String, String> failedSyncCmds = Collections.synchronizedMap(new HashMap<>());

	// Initially 0 (a challenge is needed); overwritten whenever the client
	// sends a CRED item.
	protected int authenticationStatus = 0;

	protected transient String chalAuthType = null;
	private transient Document clientDevInfDoc = null;
	private transient Map<String, Object> clientDevInfMap = null;

	private final Map<String, String> lastAnchorsForResume = new ConcurrentHashMap<>();
	private final Map<String, String> syncTypesForResume = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, String> interruptedSessions = Collections.synchronizedMap(new HashMap<>());
	private final Map<String, Integer> recordCountLimits = Collections.synchronizedMap(new HashMap<>());

	private List<SyncItem> displayAlertString = null;

	private transient ActionAckLastRecordSent queuedAcks = null;
	private transient List<ActionUpdateRecordMap> queuedMaps = null;
	private boolean outgoingLargeObjectInProgress = false;

	protected ChunkedItemQueue chunkedClientDevInf = null;
	protected final List<SyncResultsBase> pendingResults = new ArrayList<>();

	protected transient String loginDisplayAlertString = null;

	private transient long requestStartTime;

	protected transient ReqInfo reqInfo;

	protected transient DeviceType deviceType;
	protected String userName, deviceName; // saved everywhere (not only after authentication)

	private transient int recordsInMessage;

	private transient long startProcessCmdsTime, startGenerateCmdsTime;

	// This member used for logging stats.
	private long cumulativeTime, cumulativeActionTime;

	private int cumulativeActionCount;

	private long cumulativeProcessCmdsTime, cumulativeGenerateCmdsTime, cumulativePostResponseTime;
	private int cumulativeMsgCount;

	private long lastRequestEndTime = 0l;

	private String preferedSyncDirection = "Sync";

	/**
	 * This is a flag that states that at the end of this request, we need to send process the
	 * active actions.  Sending the active actions mean, sending an "AlertSync" action to TSS
	 * for the next sync snapshot.
	 */
	private boolean needToTriggerAlertSync = false;

	/**
	 * Returns the failed sync commands.
	 *
	 * @return the failed sync commands
	 */
	@Override
	public Map<String, String> getFailedSyncCmds() {
		return failedSyncCmds;
	}

        @Override
	public String getUserName() {
		return userName;
	}

        @Override
	public String getDeviceName() {
		return deviceName;
	}

	@SuppressWarnings("boxing")
        @Override
	public void startRequest(
	RequestInfo requestInfo,
	String clientURI,
	String serverURI,
	String sessionID)
	throws SyncException {
		// Base-class setup must run first, since getServerSessionID and getRequestInfo below
		// depend on it.
		super.startRequest(requestInfo, clientURI, serverURI); // SyncSessionDSBase

		reqInfo = (ReqInfo)requestInfo.getImplementationSpecific();

		// Cache a copy of the session ID to use in server-side SyncML
		// messages.
		reqInfo.serverSessionID = getServerSessionID();
		syncMLSessionId = sessionID;

		userName = requestInfo.getUserID();
		deviceName = requestInfo.getDeviceID();
		/*
		 * Wait to null the clientDevInf stuff until after we potentially save it.
		 */

		if(XLog.isLoggable(XLog.FINEST))
		  XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "startRequest", 233, 0,
			"VerDTD:"+requestInfo.getVerDTD()+" VerProto:"+requestInfo.getVerProto()+
			" serverSessionID="+reqInfo.serverSessionID

			);

		String threadName = Thread.currentThread().getName();

		// The session tag is added to the thread name only once, so a thread reused for a later
		// message does not gain a second tag.
		if(null != threadName && !threadName.endsWith("]")) {
			Thread.currentThread().setName(threadName + "[" + reqInfo.serverSessionID // use this ID to string messages of same request together
				+ "][1]"); // use client "more data" count (1+ means more data) for info about 1st of several messages in same request
		}

		// Generate an action manager to handle TSS communications.
		try {
			actionMgr = makeActionMgr();
		} catch (Exception e) {
			throw new SyncException(e);
		}

		// A new action manager is built for every request and given the stored TSS session ID.
		// Until authentication, that ID is null.
		actionMgr.setSessionId(tssSessionId);

		/*
		 * Pick the device type: the recognized one from the request, else the
		 * cached one from the DB, else a new one built from the request and
		 * any stored devinf.
		 */
		requestInfo.setSessionID(serverSessionID);

		DeviceType _deviceType = requestInfo.getDeviceType();

		// A recognized device type from the request wins, then the cached type from the database.
		// Only after both is a new one built. Devinf is loaded only for an authenticated session.
		if(null != _deviceType && !_deviceType.isUnrecognizedDevice()) {
			this.deviceType = _deviceType;
			if(null != tssSessionId) {
				getDevInfMap();
			}
		  deviceType.setRequestCharset(requestInfo.getRequestCharset());
		  deviceType.setVerProto(requestInfo.getVerProto());
		  deviceType.setUserAgent(requestInfo.getUserAgent());
		  deviceType.setDevInf(clientDevInfMap);
		} else {
			DeviceType deviceType2 = null;
			try {
				deviceType2 = UserCacheManager.getInstance().getDeviceTypeCached(userName, -1l, deviceName);
			} catch (PersistenceException e) {
				if(XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "startRequest", 282, 0, "Unable to get the DeviceType from the DB", e );
			}
			if(null != deviceType2 && !deviceType2.isUnrecognizedDevice()) {
				this.deviceType = deviceType2;
				if(null != tssSessionId) {
					getDevInfMap();
				}
			  deviceType.setRequestCharset(requestInfo.getRequestCharset());
			  deviceType.setVerProto(requestInfo.getVerProto());
			  deviceType.setUserAgent(requestInfo.getUserAgent());
			  deviceType.setDevInf(clientDevInfMap);
			} else {
				if(null == tssSessionId) {
					this.deviceType = new DeviceType(requestInfo, null);
				} else {
					this.deviceType = new DeviceType(requestInfo, getDevInfMap());
				}
			}

		}

		// Figure out what authentication sources are acceptable to
		// the user.
		chalAuthType = Configuration.NTS_SYNCML_DEFAULT_AUTH_TYPE.getString();

		// The configured auth type overrides the query parameter. The parameter is consulted only
		// when the configured value is empty.
		if(0 == chalAuthType.length()) {
			// The configuration has no overriding opinion, so see what query parameter
			// we got.
			chalAuthType = requestInfo.getQueryParameter("auth-type");
		}

	  // Reset the per-request devinf and meta info state
	  clientDevInfDoc = null;
	  // These resets come after the device type is chosen, because that step may have loaded and
	  // used the cached devinf.
	  clientDevInfMap = null;
	  saveMetaInfo = false;
	  saveResumeMetaInfo = false;
	  queuedAcks = null;
	  queuedMaps = new ArrayList<ActionUpdateRecordMap>();

		generateDevInfGet = false;
		loginDisplayAlertString = null;
		recordsInMessage = 0;


		// Start recording the time for this request, so we can
		// bound it as well as collect performance info.
		requestStartTime = System.currentTimeMillis();

		// Let the sync objects know we received a new request so that
		// they can log appropriately.
		SyncSyncDS[] syncs = getSyncs();
		if(syncs != null)
			for(SyncSyncDS element: syncs)
				((TSSSync)element).startRequest(this);

		dump();

		// Read the session in and see whether the session is valid
		if(tssSessionId != null) {
			// see whether the session object exists with the tss dispatcher
			SessionInfo session =
				SIServer.sessionMgr.lookupBySessionId(
				actionMgr.getTssSessionId());
			if(session == null) {
				// Session no longer exists with dispatcher
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "startRequest", 354, 0,
						"Session cannot be found, probably expired: "+tssSessionId);
				tssSessionGone = true;
				throw new SyncException("Session has expired and is no longer valid", 10);
			}
		}
	}

        @Override
	public void startProcessingCmds() {
		startProcessCmdsTime = System.currentTimeMillis();
		// The send counters are snapshotted at each phase start, so each phase can be measured
		// separately.
		reqInfo.lastSendActionTime  = reqInfo.sendActionTime ;
		reqInfo.lastSendActionCount = reqInfo.sendActionCount;
	}

        @Override
	public void endProcessingCmds() {
		reqInfo.processCmdsTime = System.currentTimeMillis() - startProcessCmdsTime;
	}

        @Override
	public void startGeneratingCmds() {
		startGenerateCmdsTime = System.currentTimeMillis();
		reqInfo.lastSendActionTime  = reqInfo.sendActionTime ;
		reqInfo.lastSendActionCount = reqInfo.sendActionCount;
	}

        @Override
	public void endGeneratingCmds() {
		reqInfo.generateCmdsTime = System.currentTimeMillis() - startGenerateCmdsTime;
	}

	/**
	 * Acks are sent only after saveSession has flushed the persistence objects. A failed send
	 * clears the input queue so that the next exchange starts clean, and it leaves queuedAcks set.
	 */
	private void sendQueuedAcks() {
		if(queuedAcks != null) {
			try {
				sendAction(queuedAcks);
				queuedAcks = null;
			} catch(Exception e) {
				logExceptionAtCalculatedLevel(null, e);
				clearInputActions();
			}
		}
	}

	private void sendQueuedMaps() {
		// Each map update is sent, closed with LastRecordMapSent, and its ack is read before the
		// next one. Mappings the TSS did not find are remapped right away. The queue is cleared
		// even if an exception stops the loop partway, so leftover maps are dropped, not resent.
		if(queuedMaps != null && !queuedMaps.isEmpty()) {
			try {
				Iterator<ActionUpdateRecordMap> i = queuedMaps.iterator();
				while(i.hasNext()) {
					ActionUpdateRecordMap urm = i.next();
					sendAction(urm);
					sendAction(ActionLastRecordMapSent.ACTION);
					ActionAckLastRecordMapSent alrms =
						new ActionAckLastRecordMapSent(receiveAction());
					ActionRemapDeviceRecordIDs rdri =
						remapUnfoundMappings(urm, alrms);
					if(rdri != null) {
						sendAction(rdri);
						// The remap reply is read only to drain the queue; its content is not
						// checked.
						receiveAction();
					}
				}
			} catch(Exception e) {
				logExceptionAtCalculatedLevel(null, e);
				clearInputActions();
			}
			queuedMaps.clear();
		}
	}

	/**
	 * For every mapping whose GUID the TSS reported as not found, treats the
	 * ID as a local ID and builds a request to remap it to the device record ID.
	 *
	 * @param urm
	 * @param alrms
	 * @return the request to remap device record ids, or null if all mappings were found
	 */
	protected static ActionRemapDeviceRecordIDs remapUnfoundMappings(ActionUpdateRecordMap urm, ActionAckLastRecordMapSent alrms) {
		// Unfound IDs are matched against the device record IDs of the map. For each match, the
		// GUD ID goes into oldIDs and the device ID into newIDs at the same index, so the two
		// lists stay parallel.
		HashSet<String> unfoundSet = new HashSet<String>();
		for(int i = 0; i < alrms.getUnfoundRecordMappingCount(); ++i)
			unfoundSet.add(alrms.getUnfoundRecordMapping(i).toString());
		// Returns null when nothing is unfound, so the caller skips the extra round trip.
		if(unfoundSet.isEmpty())
			return null;
		List<String> oldIDs = new ArrayList<String>();
		List<String> newIDs = new ArrayList<String>();
		String folder = urm.getFolder();
		String infoType = urm.getInfoType();
		for(int i = 0; i < urm.getRecordCount(); ++i) {
			String newID = urm.getDeviceRecordID(i).toString();
			if(unfoundSet.contains(newID)) {
				String oldID = urm.getGUDRecordID(i).toString();
				oldIDs.add(oldID);
				newIDs.add(newID);
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "remapUnfoundMappings", 499, 0,
						"mapping in "+infoType+"/"+folder+" from guid not " +
						"found:"+oldID+", treating as luid, remapping to:"+newID);
			}
		}
		return new ActionRemapDeviceRecordIDs(new TSSDate(), oldIDs, newIDs, folder, infoType);
	}

	protected void saveSession() {
		try {
			SyncSyncDS[] syncs = getSyncs();
			if(null != syncs) {
				int syncCount = syncs.length;
				for (int i = 0; i < syncCount; i++) { // this stores off the persistence objects, writing out the map, etc.
					((TSSSync)syncs[i]).saveSession();
				}
			}

			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "saveSession", 522, 0,
					"saveMetaInfo="+saveMetaInfo+", saveResumeMetaInfo="+saveResumeMetaInfo+
					" and ThreadPool.getInstance().isThreadUnbound()="+ThreadPool.getInstance().isThreadUnbound()
					);

			// Meta info is written only after every sync has stored its persistence objects, and
			// never from an unbound pool thread.
			if((saveMetaInfo || saveResumeMetaInfo) && !ThreadPool.getInstance().isThreadUnbound()) {
				// Must call this AFTER calling sync.saveSession, as persistence objects are being copied stored off
				saveMetaInfo(true); // Write the new SyncAnchor & New Record Map
			}

		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
			clearInputActions();
		}
		// Acks and maps are flushed even if saving the syncs or the meta info threw.
		sendQueuedAcks();
		sendQueuedMaps();
		addCumulativeStats();
		dump();

		lastRequestEndTime = System.currentTimeMillis();
	}

	// Ends the TSS session and logs out; returns at once if the session never authenticated
	protected void endSession(boolean abortedByClient) {

		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "endSession", 549, 0,
				"abortedByClient="+abortedByClient,
				"saveMetaInfo="+saveMetaInfo,
				"saveResumeMetaInfo="+saveResumeMetaInfo
				);

		// The getSyncs call, logout and stats below all need an authenticated TSS session. Without
		// one there is nothing to end.
		if(tssSessionId == null) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "endSession", 553, 0,
					"Ending session that never successfully authenticated");
			return;
		}
		try {
			// use boolean abortedByClient to determine whether save anchor
			SyncSyncDS syncs[] = getSyncs();
			for(SyncSyncDS element: syncs) {
				((TSSSync)element).endSession();
			}
			// Normal meta info is skipped when the client aborted, but resume meta info is still
			// written. A later resume can then pick up from the interrupted anchors.
			if(((!abortedByClient && saveMetaInfo) || saveResumeMetaInfo) && !ThreadPool.getInstance().isThreadUnbound()) {	//end session
			  saveMetaInfo(true);
			}
		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
		}
		sendQueuedAcks();
		sendQueuedMaps();
		dump();
		try {
			sendAction(ActionLogout.ACTION);
		} catch(IOException e) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "endSession", 582, 0,
					"Exception logging out a session, probably already expired",
					e);
			clearInputActions();
		} finally {
			// The session ID is cleared in finally, so even a failed logout leaves this object
			// marked unauthenticated.
			tssSessionId = null;
		}
		addCumulativeStats();
	}

	/*
	 * Helper method: add this message's stats to the cumulative
	 * statistics.
	 */
	private void addCumulativeStats() {
		// Post-response time is measured up to now. Calling this twice in one request, from both
		// saveSession and endSession, adds the request to the totals twice.
		reqInfo.postResponseTime = System.currentTimeMillis() - reqInfo.postResponseStart;
		this.cumulativeTime += (System.currentTimeMillis() - reqInfo.requestStart);
		this.cumulativeActionTime     += reqInfo.sendActionTime ;
		this.cumulativeActionCount    += reqInfo.sendActionCount;
		this.cumulativeProcessCmdsTime   += reqInfo.processCmdsTime;
		this.cumulativeGenerateCmdsTime  += reqInfo.generateCmdsTime;
		this.cumulativePostResponseTime  += reqInfo.postResponseTime;
		++cumulativeMsgCount;
	}

	protected ReqInfo getReqInfo() {
		return reqInfo;
	}

	/**
	 * Creates the action manager used to talk to the TSS.
	 * Subclasses may override this to supply a different manager.
	 */
	protected HTTPActionMgr makeActionMgr() {
		return new ActionMgrLocal2(this).getApplicationActionMgr();
	}

  /**
   * Get the preference items associated with this mapping.
   *
   * @return the preferences associated with this mapping.
   */
  public Map<String, Object> prefItems() {
		try {
			fetchPrefItems();
		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
			clearInputActions();
		}
		return prefItems;
	}

	protected int recordCountLimit(String type) {
		// Types with no limit from the logon response are unlimited.
		Integer limit = this.recordCountLimits.get(type);
		if(limit != null)
			return limit.intValue();
		return Integer.MAX_VALUE;
	}

	protected boolean overTimeLimit() {
		int limit = Configuration.NTS_SYNCML_REQUEST_TIME_LIMIT.getInt();
		if(limit <= 0)
			return false;
		// Both sides of the sum are in milliseconds. With a limit of 60 s and a start at t, the
		// limit is exceeded once now > t + 60000. A limit of zero or less means no limit.
		return (requestStartTime + (1000L * limit)) < System.currentTimeMillis();
	}

	protected int secondsRemainingInTimeLimit() {
		int limit = Configuration.NTS_SYNCML_REQUEST_TIME_LIMIT.getInt();
		if(limit <= 0)
			return Integer.MAX_VALUE;
		// Five seconds are kept back so that the response can still be built. A limit of 60 gives
		// 55 s; a limit of 5 or less gives 0, so no time remains.
		limit = (limit > 5 ? limit - 5 : 0); // give 5 seconds buffer
		long millisLeft =
			(requestStartTime + (1000L * limit)) - System.currentTimeMillis();
		if(millisLeft < 0)
			return 0;
		// The result is truncated to whole seconds and clamped at 0, so an overrun never returns a
		// negative value.
		return (int)(millisLeft / 1000L);
	}

  /*
   * Helper to get the last anchor for a database. The anchor stored under the
   * mapped database name is preferred; otherwise the one stored under the
   * client database name is used.
   *
   * @param clientDb a client database URI
   *
   * @return the last SyncAnchor for the database, or null if none.
   */
  protected String getAnchor(String clientDb) throws IOException, SyncException {
	fetchPrefItems();
	//Check if we have an entry for this database now
	String map = dbMapping.get(clientDb);
	String lastAnchor = null;
	if(map != null)
		lastAnchor = lastAnchors.get(map);
	// When the anchor is found under the mapped name, the entry under the client name is removed
	// from lastAnchors. The older alias then cannot be read again.
	if(lastAnchor != null)
		lastAnchors.remove(clientDb);
	else
		lastAnchor = lastAnchors.get(clientDb);
	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getAnchor", 739, 0, clientDb, lastAnchor);
	return lastAnchor;
  }

  /*
   * Returns the maximum retrieve count stored for a client database, or null if none.
   */
  protected Integer getMaxRetrieveCount(String clientDb) {
  	Integer maxRetrieveCount = retrieveAmount.get(clientDb);
	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getMaxRetrieveCount", 755, 0, clientDb, maxRetrieveCount);
	return maxRetrieveCount;
  }

  /**
   * Return the last client version stored for a database.
   *
   * @param clientDb the client database URI
   * @return the last-used client version for this database, or null if none
   */
  protected String getClientVersion(String clientDb) throws IOException, SyncException {
	// Fetch the preferences. This sets up the prefItems map.
	fetchPrefItems();
	String lastClientVersion = lastClientVersions.get(clientDb);
	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getClientVersion", 774, 0,
			"retrieve sync version for "+clientDb+": "+lastClientVersion
			);
	return lastClientVersion;
  }

  /**
   * Returns true if the current SyncML session ID matches the session ID
   * saved for a resume.
   */
  protected boolean sessionIDMatchesForResume()
  	throws IOException, SyncException {

  	fetchPrefItems();
  	// Both IDs must be non-null and equal. A first session with no saved ID never counts as a
  	// resume match.
  	return
		syncMLSessionId != null &&
		oldSessionIDForResume != null &&
		syncMLSessionId.equals(oldSessionIDForResume);
  }

  /**
   * Return the last anchor of a database that was involved in a session that ended before
   * that session completed.
   *
   * @param clientDb a client database URI
   * @return the last anchor saved for a resume of this database, or null if none.
   */

  protected String getLastAnchorForResume(String clientDb)
    throws IOException, SyncException {

	// Fetch the preferences. This sets up the oldLastAnchorsForResume map.
	fetchPrefItems();
	// No resume data was read from the preferences, so there is nothing to resume.
	if(oldLastAnchorsForResume == null)
		return null;

	String map = dbMapping.get(clientDb);
	String lastLastAnchor = null;
	if(map != null)
		lastLastAnchor = oldLastAnchorsForResume.get(map);
	if(lastLastAnchor == null)
		lastLastAnchor = oldLastAnchorsForResume.get(clientDb);

	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getLastAnchorForResume", 820, 0,
			"last anchor for resume:"+clientDb+": "+lastLastAnchor
			);
	return lastLastAnchor;
  }

  protected String getSyncTypeForResume(String clientDb)
    throws IOException, SyncException {

	// Fetch the preferences. This sets up the oldSyncTypesForResume map.
	fetchPrefItems();
	String map = dbMapping.get(clientDb);
	String syncType = null;
	if(map != null)
		syncType = oldSyncTypesForResume.get(map);
	if(syncType == null)
		syncType = oldSyncTypesForResume.get(clientDb);

	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getSyncTypeForResume", 848, 0,
			"sync type for resume:"+clientDb+": "+syncType
			);
	return syncType;
  }

  protected void setAnchorsAndSyncTypesForResume(
  	String clientDb,
  	String lastAnchor,
  	String syncType,
  	boolean interruptedSession) {

  	// Store the resume info under the mapped database name, if there is one
  	String map = dbMapping.get(clientDb);
	// Resume info is keyed by the mapped name when there is one. The lookups above try that name
	// first, so both sides use the same key.
	if(map != null)
		clientDb = map;
	// A null anchor is stored as the marker "nolastanchor", because writeUTF below cannot write
	// null.
	lastAnchorsForResume.put(clientDb, lastAnchor == null ? "nolastanchor" : lastAnchor);
	syncTypesForResume.put(clientDb, syncType);
	interruptedSessions.put(clientDb, String.valueOf(interruptedSession));
	saveResumeMetaInfo = true;

	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "setAnchorsAndSyncTypesForResume", 879, 0,
			"saveResumeMetaInfo "+saveResumeMetaInfo);

  }

  /*
   * Write out session update information (including session ID as well as
   * sync type and resume anchor
   */
  public void saveResumeSyncMetaInfo(List<String> aFieldList, List<RawValue> aValuesList, boolean aSendActionState)
		throws IOException, SyncException {

	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "saveResumeSyncMetaInfo", 900, 0);

	StringBuilder sb = new StringBuilder(512);

	if(aFieldList == null) {
		if(XLog.isLoggable(XLog.FINE))
			XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "saveResumeSyncMetaInfo", 907, 0, "Called with null params!");
		aFieldList = new ArrayList<String>();
		aValuesList = new ArrayList<RawValue>();
	}

  	//Write out the resume info
  	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
  	DataOutputStream data = new DataOutputStream(bytes);
  	// Write the session ID for comparison later on

	if(syncMLSessionId == null) {
		// writeUTF throws on null, so a placeholder ID is written instead. The field is
		// overwritten too, which keeps the value stored in this session the same one compared on
		// resume.
		sb.append("A fake 'empty' session ID will be used! ");
		syncMLSessionId = "Empty";
	}
  	sb.append("session id:");
  	sb.append(syncMLSessionId);
  	sb.append(' ');

  	// The record layout is: session ID, entry count, then for each database its name, anchor, sync
  	// type and interrupted flag, then the soft-delete block. Readers must follow this same order.
  	data.writeUTF(syncMLSessionId);
	// The keys are read from a concurrent map. An entry added between writing the count and the
	// loop would make the count disagree with the entries written.
	data.writeInt(lastAnchorsForResume.keySet().size());

	for(String db: lastAnchorsForResume.keySet()) {
		data.writeUTF(db);
		data.writeUTF(lastAnchorsForResume.get(db));
		// The sync type and interrupted flag are looked up under the same key as the anchor. A key
		// stored only in lastAnchorsForResume would pass null to writeUTF.
		data.writeUTF(syncTypesForResume.get(db));
		data.writeUTF(interruptedSessions.get(db));

		sb.append(db);
		sb.append(": ");
		sb.append(lastAnchorsForResume.get(db));
		sb.append(": ");
		sb.append(syncTypesForResume.get(db));
		sb.append(": ");
		sb.append(interruptedSessions.get(db));
		sb.append(' ');
	}

	saveUnackSftDeletesForResume(data);

	aFieldList.add("!syncml-resume-info");
	aValuesList.add(new RawValue(bytes.toByteArray()));

	if(aSendActionState) {
		sb.append(" saving Meta Info to dev meta info");
		// The field update is closed with LastRecordSent and its reply is read. This keeps the
		// input queue empty for the next sendAction.
		sendAction(new UpdateDeviceMetaInfo(aFieldList, aValuesList, Normalizer.normalizeDeviceName(clientURI()), false));
		// Close the update and wait for the TSS acknowledgement
		sendAction(ActionLastRecordSent.ACTION);
		@SuppressWarnings("unused") ActionObject ignore = receiveAction();
	}

	// The flag is cleared even when the action was not sent, so the caller owns writing the lists
	// it was given.
	saveResumeMetaInfo = false;

	if(XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "saveResumeSyncMetaInfo", 953, 0, sb.toString());
  }

  /*
   * Write out unack'd soft deletes for us to get later
   */
  protected void saveUnackSftDeletesForResume(DataOutputStream data) {
	try {
		StringBuilder sb = null;
		if(XLog.isLoggable(XLog.FINEST))
			sb = new StringBuilder(512);

		// Tell us which syncs have soft deletes pending
		SyncSyncDS[] syncs = getSyncs();
		int totalCount = 0;
		// The totals are counted first, so that a session with no pending deletes writes just the
		// single field "0".
		for(SyncSyncDS element: syncs) {
			TSSSync sync = (TSSSync)element;
			Collection<SftDelDTO> unack = sync.getUnackedSftDeletesForResume();
			totalCount += unack.size();
		}

		// If there are no unack'd sft deletes then we are done
		if(totalCount == 0) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "saveUnackSftDeletesForResume", 986, 0,
					"No soft Deletes in any dbs, therefore skip this");
			data.writeUTF(String.valueOf(0));
			return;
		}

		// Write out the number of syncs
		data.writeUTF(String.valueOf(syncs.length));
		if(null != sb) {
			sb.append("syncs count=");
			sb.append(syncs.length);
		}

		// Write each sync out
		for(SyncSyncDS element: syncs) {
			TSSSync sync = (TSSSync)element;
			Collection<SftDelDTO> unack = sync.getUnackedSftDeletesForResume();

			if(null != sb) {
				sb.append(' ');
				sb.append(sync.getDB());
				sb.append('=');
				sb.append(unack.size());
			}

			data.writeUTF(sync.getDB());					// db to use for searches
			data.writeUTF(String.valueOf(unack.size()));	// # of deletes to follow

			Iterator<SftDelDTO> iter = unack.iterator();
			while(iter.hasNext()) { // for each soft delete, write 2 fields: devRecordID and version
				SftDelDTO sftDel = iter.next();
				if(null != sb) {
					sb.append(' ');
					sb.append(sftDel);
				}
				data.writeUTF(sftDel.getDeviceRecordID());
				data.writeUTF(sftDel.getVersion());
			}
		}
		if(null != sb && XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "saveUnackSftDeletesForResume", 1027, 0, sb.toString());
	} catch(Exception e) {
		logExceptionAtCalculatedLevel(null, e);
	}
  }

  // SyncSessionDSBase definitions

  // Must always return the cached copy of the client's devinf
  @Override
  protected Element getDevInf() {
	// It's probably already in cache.
	if(this.clientDevInfDoc != null)
	  return this.clientDevInfDoc.getDocumentElement();

  	try {
  	  // Make sure it's valid
	  fetchPrefItems();
  	} catch(Exception e) {
  		logExceptionAtCalculatedLevel(null, e);
  		clearInputActions();
  	}

	// No stored devinf.
	if(this.clientDevInf == null)
	  return null;

	// Decode it.
	try {
	  this.clientDevInfDoc = XML.decode(new StringReader(this.clientDevInf));
	} catch(Exception e) {
		logExceptionAtCalculatedLevel(null, e);
	}
	// A decode failure is logged and yields null, so callers treat a corrupt devinf the same as a
	// missing one.
	if(this.clientDevInfDoc == null)
	  return null;
	return this.clientDevInfDoc.getDocumentElement();
  }

  public Map<String, Object> getDevInfMap() {
  	if(this.clientDevInfMap != null)
  		return this.clientDevInfMap;
  	Element devinfDoc = getDevInf();
  	if(devinfDoc == null)
  		return null;
  	this.clientDevInfMap =
  		DevInfDTD.parseDevInf(devinfDoc);
	// A parsed devinf is pushed into the existing device type, or used to build one if none exists
	// yet. This keeps the two in step.
	if(this.deviceType != null)
	  this.deviceType.setDevInf(this.clientDevInfMap);
	else
	  this.deviceType = new DeviceType(
		this.getRequestInfo(),
		this.clientDevInfMap);
	return this.clientDevInfMap;
  }

  /**
   * The new devinf wins. Old DataStores whose SourceRef, and old CTCaps whose CTType, are absent
   * from the new document are copied in, so stores reported in earlier sessions are kept.
   */
  protected Document mergeDevInf(Document newDevInfDoc) {
	// Merge handy info.
	Element oldDevInf = this.getDevInf();
	// Someone's first request. All we can do is return the new one.
	if(oldDevInf == null)
	  return newDevInfDoc;

	// Try the DataStore elements.
	HashSet<String> newDataStores = new HashSet<String>();
	HashSet<String> newCTCaps = new HashSet<String>();
	Element newDevInf = newDevInfDoc.getDocumentElement();
	for(Node n = newDevInf.getFirstChild();
	  n != null; n = n.getNextSibling()) {
	  if(n.getNodeType() != Node.ELEMENT_NODE)
		continue;
	  // CTCaps are collected both at the top level and nested in DataStores, because devinf
	  // versions place them differently. Both forms then suppress an old top-level CTCap with the
	  // same CTType.
	  if("DataStore".equals(n.getLocalName())) {
		newDataStores.add(
		  XML.getXMLContents((Element)n, "SourceRef"));
		for(Node o = n.getFirstChild();
			o != null; o = o.getNextSibling()) {
		  if(o.getNodeType() != Node.ELEMENT_NODE)
			continue;
		  if("CTCap".equals(o.getLocalName()))
			newCTCaps.add(
			  XML.getXMLContents((Element)o, "CTType"));
		}
	  } else if("CTCap".equals(n.getLocalName()))
		newCTCaps.add(XML.getXMLContents((Element)n, "CTType"));
	}
	// Now add in anything in the old devinf that's not in the new.
	for(Node n = oldDevInf.getFirstChild();
	  n != null; n = n.getNextSibling()) {
	  if(n.getNodeType() != Node.ELEMENT_NODE)
		continue;
	  if(("DataStore".equals(n.getLocalName()) &&
		!newDataStores.contains(
		  XML.getXMLContents((Element)n, "SourceRef"))) ||
		("CTCap".equals(n.getLocalName()) &&
		!newCTCaps.contains(
		  XML.getXMLContents((Element)n, "CTType"))))
		newDevInf.appendChild(newDevInfDoc.importNode(n, true));
	}
	return newDevInfDoc;
  }

  public DeviceType getDeviceType() {
	return deviceType;
  }

  protected void countRecordAddedToMessage() {
  	++recordsInMessage;
  }

  /**
   * Check to see whether the number of records added to the current
   * response message has reached the maximum setting.
   */
  protected boolean haveMaxRecordsInMessage(String db, boolean syncTypeIsResume) {
  	// A configured value of zero or less means no per-message limit. Otherwise it is capped by the
  	// database's retrieve count and halved for a resume. For example, 50 with a retrieve count of
  	// 20 on a resume gives 10.
  	int maxRecords = Configuration.NTS_SYNCML_MAX_RECORDS_PER_MESSAGE.getInt();
  	if(maxRecords <= 0)
  		return false;
  	// Check for the maximum retrieve count of the database.
  	{
	  Integer mr = getMaxRetrieveCount(db);
	  if(mr != null && maxRecords > mr.intValue())
		maxRecords = mr.intValue();
  	}
  	// If it's a resume; we want to go slower than usual.
  	if(syncTypeIsResume)
	  maxRecords /= 2;
  	// Halving a limit of 1 gives 0, so at least one record is always allowed per message.
  	if(maxRecords <= 0)
  		maxRecords = 1;
	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "haveMaxRecordsInMessage", 1221, 0,
			recordsInMessage, maxRecords);
  	return recordsInMessage >= maxRecords;
  }

  // SyncSession definitions

  /**
   * Create a concrete instance of a sync object. This can be
   * used by derivatives.
   *
   * @return the created sync
   */
  @Override
  protected SyncSyncDS createSync() {
	return new TSSSync(this);
  }

  /**
   * Returns a Get for the client's devinf when one needs to be requested,
   * otherwise null.
   */
  public SyncGet[] getServerGets() {
	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "getServerGets", 1244, 0, generateDevInfGet);
	if(!generateDevInfGet)
	  return null;
	// No Get is made before any sync exists.
	if(getSyncs().length == 0) {
	  return null;
	}
	SyncItem item = new SyncItem();
	String requestVerProto = getRequestInfo().getVerProto();

	// Any protocol version other than 1.0 or 1.1 asks for devinf 1.2.
	if(requestVerProto.equals("SyncML/1.0")) {
	  item.target = "./devinf10";
	} else if(requestVerProto.equals("SyncML/1.1")) {
	  item.target = "./devinf11";
	} else {
	  item.target = "./devinf12";
	}

	return new SyncGet[] { new SyncGetBase() {
		private static final long serialVersionUID = 1L;
		final SyncItem[] items = { item };
		final String mimeType; // set up at construct time based on the response type
		{
			mimeType = (TSSSession.this.getRequestInfo().responseIsWbxml())
				? "application/vnd.syncml-devinf+wbxml"
				: "application/vnd.syncml-devinf+xml";
		}
                @Override
		public String mimeType() {
			return mimeType;
		}
                @Override
		public SyncItem[] items() {
			return items;
	  	}
                @Override
		public boolean removeFromResponse(String msgID, String cmdID) {
	  		return true;
		}
                @Override
		public boolean resetChunkForRetry() throws SyncException {
			return false;
		}
                @Override
		public SyncStatus[] receiveResults(
		String msgRef, String cmdRef,
		String _mimeType, SyncItem[] _items) {
			SyncStatus[] statuses =
				TSSSession.this.receiveDevInfResults(_mimeType, _items);
			// The Get counts as answered only once a chunked devinf has been fully reassembled.
			// While chunks are pending, the queue is still set.
			if(TSSSession.this.chunkedClientDevInf == null)
				receivedAllResults();
			return statuses;
		}
	  }
	};
  }

  /*
   * Stores a devinf item sent by the client, merged with the devinf stored
   * before, and sets the status code for it.
   */
  protected void receiveDevInfItem(
	String mimeType,
	SyncItem item,
	SyncStatus status) {

	if(item.target != null)
		status.targetRefs = new String[] { item.target };
	if(item.source != null)
		status.sourceRefs = new String[] { item.source };

		// Fill in the mime type if we can.
	String itemMimeType = item.mimeType == null ? mimeType : item.mimeType;

	if(XLog.isLoggable(XLog.FINEST))
	  XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
		"TSSSession", "receiveDevInfItem", 1382, 0,
		"source="+item.source+" and mimeType="+itemMimeType);

	// The source must be a devinf URI, and a mime type must be known from the item or the command.
	// Otherwise the statuses are 405 and 412.
	if(!DevInfDTD.isDevInfLocURI(item.source))
	  status.statusCode = "405";
	else if(itemMimeType == null)
	  status.statusCode = "412";
	else {
	  // Any devinf item, even one that later fails, cancels the pending devinf Get.
	  generateDevInfGet = false;
	  if(itemMimeType.equals("application/vnd.syncml-devinf+xml")) {
		// XML devinf cannot be chunked here, so an item with more data gets 412.
		if(item.xmlData == null || item.moreData) {
		  status.statusCode = "412";
		  return;
		}
		try {
		  Document newClientDevInfDoc = DevInfDTD.DTD.newDocument(item.xmlData);
		  if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "receiveDevInfItem", 1405, 0,
				"got client devinf: "+XML.encodeForDump(newClientDevInfDoc));

		  clientDevInfDoc = mergeDevInf(newClientDevInfDoc);
		  // The merged document is re-encoded before getStoredDatastores, so the stored-datastore
		  // list reflects the merge.
		  clientDevInf = XML.encode(clientDevInfDoc);
		  getStoredDatastores();
		  needToSaveClientDevInf = true;

		  status.statusCode = "200";
		  this.deviceType.setDevInf(this.getDevInfMap());
		  updateTssDevinf(clientDevInf);
		  return;
		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
		}
		status.statusCode = "500";
		return;
	  } else if(itemMimeType.equals("application/vnd.syncml-devinf+wbxml")) {
		if(item.binaryData == null) {
		  status.statusCode = "412";
		  return;
		}
		// The first chunk starts a queue and answers 213. Later chunks are appended, and only the
		// last one, without moreData, falls through to decode the whole.
		if(item.moreData && chunkedClientDevInf == null) { // first chunk of a chunked devinf
		  chunkedClientDevInf = new ChunkedItemQueue(item);
		  status.statusCode = "213";
		  return;
		}
		// Now, if we have a queue; we want to use it's data.
		if(chunkedClientDevInf != null) {
		  chunkedClientDevInf.addIncomingChunk(item);
		  if(item.moreData) {
			status.statusCode = "213";
			return;
		  }
		}

		byte[] binaryData;

		if(chunkedClientDevInf != null) {
			// A reassembled devinf that is not binary is dropped with 500, and the queue is reset
			// for the next attempt.
			if(!chunkedClientDevInf.isBinary()) {
				chunkedClientDevInf = null;
				status.statusCode = "500";
				return;
			}
			binaryData = chunkedClientDevInf.binaryData();
			// The queue is cleared before decoding, so a decode failure does not leave stale
			// chunks behind.
			chunkedClientDevInf = null;
		} else {
			binaryData = item.binaryData;
		}

		try {
		  Document newClientDevInfDoc = DevInfDTD.WBXML.decode(binaryData);
		  if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "receiveDevInfItem", 1467, 0,
				"got client devinf: "+XML.encodeForDump(newClientDevInfDoc));

		  clientDevInfDoc = mergeDevInf(newClientDevInfDoc);
		  if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "receiveDevInfItem", 1469, 0,
				"merged client devinf: "+XML.encodeForDump(clientDevInfDoc));

		  clientDevInf = XML.encode(clientDevInfDoc);
		  getStoredDatastores();
		  needToSaveClientDevInf = true;
		  updateTssDevinf(clientDevInf);


		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
			this.clearInputActions();
			status.statusCode = "500";
			return;
		}
		status.statusCode = "200";
		this.deviceType.setDevInf(this.getDevInfMap());
		return;
	  } else {
		status.statusCode = "415";
		return;
	  }
  	}
  }

  private void updateTssDevinf(String devinf) {
	// Nothing is pushed when unauthenticated or when the dispatcher no longer has the session.
	if(tssSessionId != null) {
	  SessionInfo session =
		SIServer.sessionMgr.lookupBySessionId(
		  actionMgr.getTssSessionId());
	  if(session != null)
		session.notifyDevInfMeta(new RawValue(devinf), true);
	}
  }

  public void updateDeviceFiltersForAFS(String typeName) {
	if(tssSessionId != null) {
	  SessionInfo session =
		SIServer.sessionMgr.lookupBySessionId(
		  actionMgr.getTssSessionId());
	  if(session != null) {
	    DeviceFilters deviceFilters = session.getDeviceFilterMap();
		if (null == deviceFilters)
			return;
	    deviceFilters.updateRelativeFilter(deviceName,
		  Configuration.NTS_AFS_INITIAL_FILTER_DAYS.getInt(), typeName, true);
	  }
	}
  }

  /**
   * Stores a devinf item received outside of the normal command processing.
   *
   * @param item the item to be stored
   */
  @Override
  public void prereceiveDevInfItem(SyncItem item, String mimeType) {
	receiveDevInfItem(mimeType, item, new SyncStatus());
  }

  protected SyncStatus[] receiveDevInfResults(String mimeType, SyncItem[] items) {
	if(items == null || items.length == 0)
	  return new SyncStatus[] {
		new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; ++i) {
	  statuses[i] = new SyncStatus();
	  receiveDevInfItem(mimeType, items[i], statuses[i]);
	}
	return statuses;
  }

  /**
   * Receive a Put. Only devinf items are accepted.
   *
   * @param lang the language of the command
   * @param cred the credentials of the command
   * @param mimeType the mime type for the items
   * @param items the items
   * @return the statuses for the items
   */
  public SyncStatus[] receivePut(
  	String lang, SyncAuth cred, String mimeType, SyncItem[] items) {
	// Only devinf may be put; anything else is forbidden.
	if(items == null || items.length == 0)
		return new SyncStatus[] { new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; i++) {
		statuses[i] = new SyncStatus();
		// Put accepts only devinf sources. Every other item is forbidden with 403.
		if(DevInfDTD.isDevInfLocURI(items[i].source))
			receiveDevInfItem(mimeType, items[i], statuses[i]);
		else
			statuses[i].statusCode = "403";
	}
	return statuses;
  }

  /**
   * Return a server-specific DevInf document.
   *
   * @param ver 0 for devinf 1.0, 1 for devinf 1.1, otherwise devinf 1.2
   */
  protected Document makeServerDevInf(int ver, boolean small) {
  	Document doc = DevInfDTD.DTD.newDocument();
  	Element devinf = doc.getDocumentElement();
	if(ver == 0)
	  DevInfDTD.DTD.makeSubelement(devinf,
		"VerDTD", "syncml:devinf", "1.0");
	else if(ver == 1)
	  DevInfDTD.DTD.makeSubelement(devinf,
		"VerDTD", "syncml:devinf", "1.1");
	else
	  DevInfDTD.DTD.makeSubelement(devinf,
		"VerDTD", "syncml:devinf", "1.2");
	DevInfDTD.DTD.makeSubelement(devinf,
		"Man", "syncml:devinf", "IBM");
	DevInfDTD.DTD.makeSubelement(devinf,
		"SwV", "syncml:devinf", Version.getVersion());
	try {
		DevInfDTD.DTD.makeSubelement(devinf,
			"DevID", "syncml:devinf", serverURI());
	} catch(Exception e) {
		logExceptionAtCalculatedLevel(null, e);
	}
	DevInfDTD.DTD.makeSubelement(devinf,
		"DevTyp", "syncml:devinf", "server");
	Set<String> clientTypes = null;

	Map<String, Object> _clientDevInf = getDevInfMap();

	// clientTypes stays null when no devinf is known. null means "accept every type", which is not
	// the same as an empty set.
	if(_clientDevInf != null) {
	  clientTypes = new HashSet<String>();
	  @SuppressWarnings("unchecked")
	  Map dataStores = (Map)_clientDevInf.get("DataStore");
	  if(dataStores != null) {
		Iterator i = dataStores.values().iterator();
		while(i.hasNext()) {
		  Map ds = (Map)i.next();
		  try {
	  		@SuppressWarnings("unchecked")
			Map<String, String> rxPref = (Map<String, String>)ds.get("Rx-Pref");
			if(rxPref != null && !rxPref.isEmpty())
				clientTypes.add(rxPref.get("CTType"));
			@SuppressWarnings("unchecked")
			Map<String, String> txPref = (Map<String, String>)ds.get("Tx-Pref");
			if(txPref != null && !txPref.isEmpty())
				clientTypes.add(txPref.get("CTType"));
			@SuppressWarnings("unchecked")
			Set<Map<String, String>> rx = (Set<Map<String, String>>)ds.get("Rx");
			if(rx != null && !rx.isEmpty()) {
				for(Map<String, String> map: rx)
					clientTypes.add(map.get("CTType"));
			}
			@SuppressWarnings("unchecked")
			Set<Map<String, String>> tx = (Set<Map<String, String>>)ds.get("Tx");
			// Unlike the other three, the Tx set is read even when empty. The effect is the same.
			if(tx != null) {
				for(Map<String, String> map: tx)
					clientTypes.add(map.get("CTType"));
			}
		 } catch(Exception e) {
			 if(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "makeServerDevInf", 1695, 0,
					"Could not parse the DevInf properly. _clientDevInf="+_clientDevInf+". ds="+ds+"."
					, e);
		 }
		}
	  }
	}

	// Now generate all the folders by legacy name for each type.
	DeviceType _deviceType = new DeviceType(null, null, null, null, _clientDevInf, 1);

	String[] infoTypes = TSSType.allRealInfoTypes();
  	boolean emailDatastoreCreated = false;
	for(String infoType: infoTypes) {
		TSSType[] types = TSSType.byInfoType(infoType);
		// Skip info types for which the client supports none of our mime types.
		if(clientTypes != null) {
			boolean skip = true;
			for(TSSType element0: types) {
				if(clientTypes.contains(element0.mimeType())) {
					skip = false;
					break;
				}
			}
			if(skip)
				continue;
		}
		try {
			// One folder list is fetched per info type. Each fetch is a full round trip, so types
			// the client cannot handle are skipped before it.
			sendAction(new ActionRetrieveFolders(infoType));
			ActionAllFolders aaf = new ActionAllFolders(
				this.receiveAction());

			for(int ii = 0; ii < aaf.getFolderCount(); ++ii) {
			  if(small && ii > 0) // small devinf lists only the first folder
				break;
			  String folder = aaf.getFolder(ii);

			  if(_deviceType.isSymbianDevice() && "Event".equals(infoType)) {
				// For symbian, events and tasks share one datastore
				infoType = "EventTask";
				// Consequently we have to use the Unfiled folder
				folder = "Unfiled";
			  }
			  // Email and folders share a single "*" datastore
			  if("Email".equalsIgnoreCase(infoType) || "Folder".equalsIgnoreCase(infoType)) {
				  // Email and Folder types produce one shared "*" DataStore. The second of them
				  // finds the flag set and adds nothing.
				  if(emailDatastoreCreated)
					  break;
				  infoType = "EMail";
				  folder = "*";
				  // Setting ii to the folder count ends the loop after this pass, so the email
				  // store appears once.
				  ii = aaf.getFolderCount();
				  types = new TSSType[] { new TSSTypeOMAEmail(), new TSSTypeMessageRFC822(), new TSSTypeFolder() };
				  emailDatastoreCreated = true;
			  }
			  Element ds = DevInfDTD.DTD.makeSubelement(
				devinf, "DataStore", "syncml:devinf");
			  DevInfDTD.DTD.makeSubelement(ds,
				"SourceRef", "syncml:devinf", "./" + infoType + "/" + folder);
			  boolean hasPref = false;
			  for(TSSType type: types) {
				String mimeType = type.mimeType();
				String verct = type.verCT();

				// Only the first preferred type gets Rx-Pref and Tx-Pref. In small mode, the first
				// client-supported type counts as preferred instead, so each store carries a
				// single type.
				if(!hasPref && (type.serverPref() ||
				  (small && (clientTypes == null || clientTypes.contains(mimeType))))) {
					// Server-preferred.
					hasPref = true;
					Element rxpref = DevInfDTD.DTD.makeSubelement(ds,
						"Rx-Pref", "syncml:devinf");
					DevInfDTD.DTD.makeSubelement(rxpref,
						"CTType", "syncml:devinf", mimeType);
					DevInfDTD.DTD.makeSubelement(rxpref,
						"VerCT", "syncml:devinf", verct);
					Element txpref = DevInfDTD.DTD.makeSubelement(ds,
						"Tx-Pref", "syncml:devinf");
					DevInfDTD.DTD.makeSubelement(txpref,
						"CTType", "syncml:devinf", mimeType);
					DevInfDTD.DTD.makeSubelement(txpref,
						"VerCT", "syncml:devinf", verct);
				  } else if((clientTypes == null ||
					clientTypes.contains(mimeType)) &&
					!small) {
				  // Client supports this type; however if
				  // small, then we need to define only one
				  // datastore entry in legacy devices.
					Element rx = DevInfDTD.DTD.makeSubelement(ds,
						"Rx", "syncml:devinf");
					DevInfDTD.DTD.makeSubelement(rx,
						"CTType", "syncml:devinf", mimeType);
					DevInfDTD.DTD.makeSubelement(rx,
						"VerCT", "syncml:devinf", verct);
					Element tx = DevInfDTD.DTD.makeSubelement(ds,
						"Tx", "syncml:devinf");
					DevInfDTD.DTD.makeSubelement(tx,
						"CTType", "syncml:devinf", mimeType);
					DevInfDTD.DTD.makeSubelement(tx,
						"VerCT", "syncml:devinf", verct);
				  }

				  // Per-type properties are added only to devinf 1.2, which carries CTCaps inside
				  // the DataStore.
				  if(ver == 2)
					type.addProperties(ds, _deviceType);
			  }
			  Element synccap = DevInfDTD.DTD.makeSubelement(
				ds, "SyncCap",
				"syncml:devinf");
			  DevInfDTD.DTD.makeSubelement(synccap,
				"SyncType", "syncml:devinf", "1");
			  DevInfDTD.DTD.makeSubelement(synccap,
				"SyncType", "syncml:devinf", "2");
			  // Small devinf advertises only sync types 1 and 2.
			  if(!small) {
				DevInfDTD.DTD.makeSubelement(synccap,
					"SyncType", "syncml:devinf", "3");
			     DevInfDTD.DTD.makeSubelement(synccap,
						"SyncType", "syncml:devinf", "4");
					DevInfDTD.DTD.makeSubelement(synccap,
						"SyncType", "syncml:devinf", "5");
					DevInfDTD.DTD.makeSubelement(synccap,
						"SyncType", "syncml:devinf", "6");
					DevInfDTD.DTD.makeSubelement(synccap,
						"SyncType", "syncml:devinf", "7");
			  }
			}
		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
			clearInputActions();
		}
	}
	// devinf 1.0 and 1.1 carry the CTCaps at the top level
	if (ver == 0 || ver == 1)
		generateDS11ctcap(devinf, _deviceType);

	// The UTC, large object and number-of-changes flags are left out of devinf 1.0.
	if(ver != 0) {
		DevInfDTD.DTD.makeSubelement(devinf,
			"UTC", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(devinf,
			"SupportLargeObjs", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(devinf,
			"SupportNumberOfChanges", "syncml:devinf");
	}

	if(XLog.isLoggable(XLog.FINEST))
		XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
			"TSSSession", "makeServerDevInf", 1845, 0,
			"server devinf: "+XML.encodeForDump(doc));
	return doc;
  }

  /**
   * Receive a Get. Devinf and full item retrieval are supported.
   *
   * @param items the items to get
   * @return the statuses for the items
   */
  public SyncStatus[] receiveGet(
	String msgID, String cmdID, boolean noResults,
  	String lang, SyncAuth cred, String mimeType, SyncItem[] items) {
	if(items == null || items.length == 0)
	  return new SyncStatus[] {
		new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; ++i) {
	  statuses[i] = new SyncStatus();
	  if(items[i].target != null)
		statuses[i].targetRefs = new String[] { items[i].target };
	  if(items[i].source != null)
		statuses[i].sourceRefs = new String[] { items[i].source };
	  // A Get without a target is 412. Devinf URIs are checked before full retrieval, so a devinf
	  // URI with three segments is still served as devinf.
	  if(items[i].target == null)
		statuses[i].statusCode = "412";
	  else if(DevInfDTD.isDevInfLocURI(items[i].target))
		receiveGetDevInf(msgID, cmdID, noResults, mimeType, items[i], statuses[i]);
	  else if(isFullRetrieval(items[i].target)) {
		this.receiveGetFullRetrieval(msgID, cmdID, items[i], statuses[i]);
	  } else
		statuses[i].statusCode = "404";
	}
	return statuses;
  }

  protected byte[] makeWbxmlDevInf(String locURI) throws SyncException {
	try {
	  // The getVer result selects the codec: 0 selects WBXML, 1 selects WBXML11, anything else
	  // WBXML12.
	  int ver = DevInfDTD.getVer(locURI);
	  if (ver == 0)
		return DevInfDTD.WBXML.encode(this.makeServerDevInf(ver, false),
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
	else if(ver == 1)
	  return DevInfDTD.WBXML11.encode(this.makeServerDevInf(ver, false),
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
	else
	  return DevInfDTD.WBXML12.encode(this.makeServerDevInf(ver, false),
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
	} catch(Exception e) {
	  throw new SyncException(e);
	}
  }

  protected SyncItem makeDevInfResultsItem(
  	String locURI,
  	boolean wbxml,
  	boolean small)
	throws SyncException {

	SyncItem item = new SyncItem();
	Document devinf = makeServerDevInf(DevInfDTD.getVer(locURI), small);

	item.source = locURI;
	item.mimeType = wbxml ? "application/vnd.syncml-devinf+wbxml" : "application/vnd.syncml-devinf+xml";
	if(wbxml) {
	  try {
	  if(DevInfDTD.isDevInf10LocURI(locURI))
	    item.binaryData = DevInfDTD.WBXML.encode(devinf,
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
		else if(DevInfDTD.isDevInf11LocURI(locURI))
	    item.binaryData = DevInfDTD.WBXML11.encode(devinf,
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
		else
	    item.binaryData = DevInfDTD.WBXML12.encode(devinf,
		getRequestInfo().getWbxmlVersion(),
		getRequestInfo().getRequestMIBenum(),
		null);
	  } catch(Exception e) {
		throw new SyncException(e);
	  }
	  // WBXML devinf is sent as raw binary inside a WBXML response, and base64-encoded inside an
	  // XML one.
	  if(getRequestInfo().responseIsWbxml())
		item.format = "bin";
	  else
		item.format = "b64";
	} else {
	  item.xmlData = devinf.getDocumentElement();
	  item.format = "xml";
	}
	return item;
  }

  /**
   * Queue the server's devinf as the result of a client Get.
   *
   * @param mimeType the mime type requested for the result
   * @param item the requested item
   * @param status a SyncStatus filled in with target and (if known) source
   */
  private void receiveGetDevInf(
  	String msgID,
  	String cmdID,
  	boolean noResults,
  	String mimeType,
  	SyncItem item,
  	SyncStatus status) {

  	if(item.mimeType != null)
  		mimeType = item.mimeType;

  	boolean resultWbxmlDevInf;
  	boolean wbxmlResponse = getRequestInfo().responseIsWbxml();

	// With no mime type given, the devinf encoding follows the response encoding. Any other
	// explicit type is refused with 415.
	if(mimeType == null)
	  resultWbxmlDevInf = wbxmlResponse;
	else if("application/vnd.syncml-devinf+wbxml".equals(mimeType))
	  resultWbxmlDevInf = true;
	else if("application/vnd.syncml-devinf+xml".equals(mimeType))
	  resultWbxmlDevInf = false;
	else {
	  // Not a valid mime type for a devinf document.
	  status.statusCode = "415";
	  return;
	}
	status.statusCode = "200";
	// With noResults set, the Get is acknowledged with 200 but no Results command is queued.
	if(noResults)
	  return;

	final boolean resultWbxmlDevInf2 = resultWbxmlDevInf;
	
	
	
	final String resultMimeType = resultWbxmlDevInf2 ? "application/vnd.syncml-devinf+wbxml" : "application/vnd.syncml-devinf+xml";
	final String targetRef = item.target, sourceRef = item.source, msgRef = msgID, cmdRef = cmdID;
	pendingResults.add(
		new SyncResultsBase() { // Get Devinf
			private static final long serialVersionUID = 5197308318874219490L;
                        
                        @Override
			public String getMsgRef() {
				return msgRef;
			}
                        @Override
			public String getCmdRef() {
				return cmdRef;
			}
                        @Override
		  	public String getMimeType() {
		  		return resultMimeType;
		  	}
                        @Override
		  	public String getTargetRef() {
		  		return targetRef;
		  	}
                        @Override
		  	public String getSourceRef() {
		  		return sourceRef;
		  	}
                        @Override
		  	public SyncItem[] getItems() throws SyncException {
				SyncItem _item;

				// Until the result is chunked, the item is rebuilt on every call from the current
				// isSmall flag.
				if(chunked == null)
					_item = makeDevInfResultsItem(targetRef, resultWbxmlDevInf2, isSmall);
				else {
					_item = new SyncItem();
					chunked.setItemData(_item);
				}
				return new SyncItem[] { _item };
		  	}

                        @Override
			public void cmdSent(String _msgID, String _cmdID) {
	  			// The result leaves the pending list once sent. It is added back by
	  			// removeFromResponse, or by receiveStatus while chunks remain.
	  			pendingResults.remove(this);
	  			if(chunked != null) {
					chunked.outgoingPendingMsgID = _msgID;
					chunked.outgoingPendingCmdID = _cmdID;
				}
			}

			@SuppressWarnings("boxing")
                        @Override
			public boolean shrinkCmd(String _msgID, String _cmdID, Element elt, int neededSavings) throws SyncException {
				if(chunked != null) {
					Assertion.t(
						chunked.outgoingPendingMsgID.equals(_msgID), _msgID,
						isTSSSessionValid() ?
						null :
						Level.FINE // lower severity when the TSS session is gone
						);
					Assertion.t(
						chunked.outgoingPendingCmdID.equals(_cmdID), _cmdID,
						isTSSSessionValid() ?
						null :
						Level.FINE // lower severity when the TSS session is gone
						);
					int pendingSize = chunked.pendingOutgoingChunkSize();
					// A pending chunk of 16 bytes or less cannot shrink further, so the caller has
					// to find space elsewhere.
					if(pendingSize <= 16) {
						// Too small to be worth chunking further.
						return false;
					}
					// The chunk shrinks by exactly the needed savings when it can, and otherwise
					// falls to 16 bytes. With 1000 pending and 300 needed, 700 remain.
					if(neededSavings < pendingSize)
						chunked.replaceItems(elt, pendingSize - neededSavings);
					else
						chunked.replaceItems(elt, 16);
					return true;
	  			}
				// Shrinking steps go in order: start large-object chunking when the client
				// supports it and the result is WBXML, else fall back once to the small devinf,
				// else give up.
				if(clientSupportsLargeObjs() && resultWbxmlDevInf2) {
					byte[] devinf = makeWbxmlDevInf(targetRef);
					SyncItem devinfItem = new SyncItem();
					devinfItem.source = targetRef;
					devinfItem.mimeType = resultMimeType;
					devinfItem.binaryData = devinf;
					chunked = new ChunkedItemQueue(devinfItem, true, null);
					if(devinf.length > neededSavings)
						chunked.replaceItems(elt, devinf.length - neededSavings);
					else
						chunked.replaceItems(elt, 16);
					chunked.outgoingPendingMsgID = _msgID;
					chunked.outgoingPendingCmdID = _cmdID;
					return true;
				} else if(!isSmall) {
					isSmall = true;
					SyncItem.replaceItems(elt, makeDevInfResultsItem(targetRef, resultWbxmlDevInf2, isSmall));
					return true;
				} else
					return false;
			}

                        @Override
		  	public boolean removeFromResponse(String _msgID, String _cmdID) {
		  		// Return it to the pool of results to be sent.
				pendingResults.add(this);
				if(chunked != null) {
					chunked.rollbackOutgoingChunk();
					chunked.outgoingPendingMsgID = null;
					chunked.outgoingPendingCmdID = null;
				}
	  			return true;
			}

                        @Override
			public boolean resetChunkForRetry() {
				if(chunked != null) {
					chunked.resetChunkForRetry();
					return true;
				} else
					return false;
			}

                        @Override
			public boolean expectingStatus(String _msgID, String _cmdID) throws SyncException {
				if(chunked == null)
					return super.expectingStatus(_msgID, _cmdID);
				return _msgID.equals(chunked.outgoingPendingMsgID) && _cmdID.equals(chunked.outgoingPendingCmdID);
			}

                        @Override
	  		public SyncStatus receiveStatus(SyncStatus _status) throws SyncException {
	  			if(chunked == null)
	  				return super.receiveStatus(_status);
				chunked.outgoingPendingMsgID = null;
				chunked.outgoingPendingCmdID = null;
				// commitOutgoingChunk returning false means more chunks remain, so the result is
				// queued again for the next message.
				if(!chunked.commitOutgoingChunk())
					pendingResults.add(this);// more to go
	  			return null;
	  		}
	  });
  }

  /**
   * Receive a Delete. Deletes are not allowed here, so every item with a
   * target gets a "not allowed" status.
   *
   * @param items the items to be deleted
   * @return the statuses for the items
   */
  public SyncStatus[] receiveDelete(boolean archive, boolean sftdel, SyncAuth cred, SyncItem[] items) {
	if(items == null || items.length == 0)
	  return new SyncStatus[] {
		new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; ++i) {
	  statuses[i] = new SyncStatus();
	  if(items[i].target != null)
		statuses[i].targetRefs = new String[] { items[i].target };
	  if(items[i].source != null)
		statuses[i].sourceRefs = new String[] { items[i].source };
	  // A Delete is never carried out here: a targeted item gets 405, an untargeted one 412.
	  if(items[i].target == null)
		statuses[i].statusCode = "412";
	  else
		statuses[i].statusCode = "405";
	}
	return statuses;
  }

  private List<String> failedMovedRecs = null;

  public boolean hasRecordFailedOnMove(String recId) {
	if(failedMovedRecs == null ) return false;
	return (failedMovedRecs.contains(recId));
  }

  /**
   * Move device items to another folder.
   *
   * @param cred the credentials of the command
   * @param items an array of items with source and source parent
   * @return the array of statuses attached to each item.
   */
  public SyncStatus[] receiveMove(SyncAuth cred, SyncItem[] items) {
	if(items == null || items.length == 0)
	  return new SyncStatus[] {
		new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; ++i) {
	  statuses[i] = new SyncStatus();
	  // A Move needs both a source and a sourceParent. The source is echoed as both target and
	  // source ref.
	  if(items[i].source == null || items[i].sourceParent == null) {
		statuses[i].statusCode = "412";
		continue;
	  }
	  statuses[i].targetRefs = new String[] { items[i].source };
	  statuses[i].sourceRefs = new String[] { items[i].source };
	  try {
		MimeType mtype = new MimeType(items[i].mimeType);
		Map<String, String> xPref = new HashMap<String, String>();
		xPref.put("CTType", mtype.getBaseType());
		xPref.put("VerCT", items[i].version);
		TSSType tssType = TSSType.byMimeType(xPref, null);
		String tgtType = tssType.infoTypes()[0];
		String tgtFolder = items[i].sourceParent;
		String tgtID = items[i].source;
		// Moves into ignored databases are reported as successful without contacting the TSS.
		if(isIgnoreDB(tgtType, "*")) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "receiveMove", 2451, 0,
					"Ignoring move to targetFolder= " + tgtFolder + ", target=" + tgtID);
			statuses[i].statusCode = "200";
			continue;
		}
		try {
		  sendAction(new ActionMoveRecordFolder(
			new DeviceRecordID(tgtID), // new DeviceRecordID
			new TSSDate(),	// ActionMoveRecordFolder date sent
			tgtType,			// target Info Type for move
			tgtFolder, // ActionMoveRecordFolder target of move
			true // ActionMoveRecordFolder CheckParticipation
			)
		  );
		  sendAction(ActionLastRecordSent.ACTION);
		  ActionObject ao = receiveAction();
		  // Only an ack of type -36 is read. Flag "F" maps to 500, and any other flag, "E"
		  // included, to 200.
		  if(ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
			ActionAckLastRecordSent ae = new ActionAckLastRecordSent(ao);
			if("E".equals(ae.getAckFlag(0)))
			  statuses[i].statusCode = "200";
			else if("F".equals(ae.getAckFlag(0)))
			  statuses[i].statusCode = "500";
			else
			  statuses[i].statusCode = "200";
		  } else {
			statuses[i].statusCode = "500";
		  }
		} catch (Exception e) {
			logExceptionAtCalculatedLevel(null, e);

		  // A failed send is reported as 419 and the ID is recorded, so hasRecordFailedOnMove can
		  // report it later.
		  statuses[i].statusCode = "419";

		  if(failedMovedRecs == null) {
		    failedMovedRecs = new ArrayList<String>();
		  }
		  failedMovedRecs.add(tgtID);
		}
	  } catch(Exception e) {
		// The outer catch covers a bad mime type or an unknown TSS type before anything is sent.
		logExceptionAtCalculatedLevel(null, e);
		clearInputActions();
		statuses[i].statusCode = "500";
	  }
	}
	return statuses;
  }

  /**
   * Receive an Exec. Exec is not supported, so every item is forbidden.
   *
   * @param cred the credentials of the command
   * @param items an array of SyncItems of unknown content
   * @return the statuses for the items
   */
  public SyncStatus[] receiveExec(SyncAuth cred, SyncItem[] items) {
	if(items == null || items.length == 0)
	  return new SyncStatus[] {
		new SyncStatus("412") };
	SyncStatus[] statuses = new SyncStatus[items.length];
	for(int i = 0; i < items.length; ++i) {
	  statuses[i] = new SyncStatus();
	  // Exec is never supported; every item is forbidden.
	  statuses[i].statusCode = "403";
	}
	return statuses;
  }

  private void receiveGetFullRetrieval(
  	String msgID,
  	String cmdID,
  	SyncItem item,
  	SyncStatus status) {

  	// The LUID is the last path segment of the target. Only EMail in folder "*" is retrieved.
  	String luid = item.target.substring(item.target.lastIndexOf('/') + 1);
	try {
		sendAction(new ActionRetrieveFullItem("EMail", "*", luid));

		ActionObject actObject = receiveAction();
		ActionUpdateRecord rec = null;
		if(actObject.getActionType() != ActionConstants.ACTION_UPDATE_RECORD) {
			if(actObject.getActionType() == ActionConstants.ACTION_LAST_RECORD_SENT) {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "receiveGetFullRetrieval", 2569, 0,
						"Item does not exist on the backend, LAST_RECORD_SENT was returned.");
			} else {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "receiveGetFullRetrieval", 2573, 0,
						"Unknown item returned from the Server for the full_email_retrieval request:" + actObject.getActionType());
			}
		} else {
			rec = new ActionUpdateRecord(actObject);
			// After the record, one more action is read to drain the reply that follows it.
			actObject = receiveAction(); // read the following action
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "receiveGetFullRetrieval", 2564, 0,
					"ActionObject:" + actObject + " and inputActions="+inputActions.toString());
		}
		// A missing record, or one without a device record ID, is reported as 404 while the Get
		// itself is kept as handled.
		if(rec == null || rec.getDeviceRecordID().getValue() == null)
			status.statusCode = "404";
		else {
			status.statusCode = "200";
			final SyncItem sItem = new SyncItem();
			TSSType.fromAction(item.target, item.target, "EMail", "*", rec.getActionObject(), sItem, prefItems(), getDeviceType());
		int maxMsgSize = getMaxMsgSize();
			final String targetRef = item.target, sourceRef = item.source, msgRef = msgID, cmdRef = cmdID;
			sItem.target = item.target;
			pendingResults.add(
				new SyncResultsBase() { // Get Full retrieval
					private static final long serialVersionUID = 8069111211387878693L;
                                        @Override
			  		public String getSourceRef() {
			  			return sourceRef;
			  		}
                                        
                                        @Override
			  		public String getTargetRef() {
			  			return targetRef;
			  		}

                                        @Override
					public String getMsgRef() {
						return msgRef;
					}

                                        @Override
					public String getCmdRef() {
						return cmdRef;
					}

                                        @Override
			  		public SyncItem[] getItems() {
					  		SyncItem _item;

					  		if(chunked == null)
					  			_item = sItem;
							else {
								_item = new SyncItem();
								chunked.setItemData(_item, maxMsgSize);
							}
			  			return new SyncItem[] { _item };
			  		}
                                        @Override
					public void cmdSent(String _msgID, String _cmdID) {
			  			pendingResults.remove(this);
			  			if(chunked != null) {
							chunked.outgoingPendingMsgID = _msgID;
							chunked.outgoingPendingCmdID = _cmdID;
						}
					}
                                        @Override
				  	public boolean removeFromResponse(String _msgID, String _cmdID) {
			  			if(chunked != null) {
							// A chunked result goes back to the head of the queue, so its
							// remaining chunks are sent before other results. Unchunked ones go to
							// the tail.
							pendingResults.add(0, this);
							chunked.rollbackOutgoingChunk();
							chunked.outgoingPendingMsgID = null;
							chunked.outgoingPendingCmdID = null;
						} else
							pendingResults.add(this);
				  		return true;
                                        }

                                        @Override
						public boolean resetChunkForRetry() throws SyncException {
							if(chunked != null) {
								chunked.resetChunkForRetry();
								return true;
							} else
								return false;
			}

                                        @Override
		  		public boolean shrinkCmd(String _msgID, String _cmdID, Element cmd, int neededSavings) {
			  			if(chunked != null) {
					  		Assertion.t(
						  		chunked.outgoingPendingMsgID.equals(_msgID), _msgID,
						  			isTSSSessionValid() ?
							  			null :
								  		Level.FINE // lower severity when the TSS session is gone
						  		);
					  		Assertion.t(
						  		chunked.outgoingPendingCmdID.equals(_cmdID), _cmdID,
						  			isTSSSessionValid() ?
							  			null :
								  		Level.FINE // lower severity when the TSS session is gone
						  		);
							int pendingSize = chunked.pendingOutgoingChunkSize();
							if(pendingSize <= 16)
								return false;
							if(neededSavings < pendingSize)
								chunked.replaceItems(cmd, pendingSize - neededSavings);
							else
								chunked.replaceItems(cmd, 16);
							return true;
				  		}

					  	if(TSSSession.this.clientSupportsLargeObjs()) {
					  		SyncItem _item = new SyncItem();
					  		_item.target = targetRef;
					  		_item.setStringData(sItem.getStringData());
					  		_item.mimeType = sItem.mimeType;
					  		_item.mark = sItem.mark;
					  		_item.flagStatus = sItem.flagStatus;
					  		_item.flagDate = sItem.flagDate;
					  		_item.flagText = sItem.flagText;
					  		_item.useCDATA = sItem.useCDATA;
							chunked = new ChunkedItemQueue(_item, true, _item.target);
							String data = sItem.getStringData();
							// The character length of the string data serves as the size estimate
							// for the first chunk. A shortfall falls back to 16.
							if(data.length() > neededSavings)
								chunked.replaceItems(cmd, data.length() - neededSavings);
							else
								chunked.replaceItems(cmd, 16);
							chunked.outgoingPendingMsgID = _msgID;
							chunked.outgoingPendingCmdID = _cmdID;
							return true;
					  	} else if(!isSmall) {
					  		isSmall = true;
							// Without large-object support, the item is re-placed once unchanged.
							// A second shrink then returns false.
							SyncItem.replaceItems(cmd, sItem);
			  				return true;
						}
						return false;
					}

		  			public boolean expectingStatus(String _msgID, String _cmdID) throws SyncException {
			  			if(chunked == null)
			  				return super.expectingStatus(_msgID, _cmdID);
			  			return _msgID.equals(chunked.outgoingPendingMsgID)
			  				&& _cmdID.equals(chunked.outgoingPendingCmdID);
					}
                                        @Override
				  	public SyncStatus receiveStatus(SyncStatus _status) throws SyncException {
			  			if(chunked == null)
			  				return super.receiveStatus(_status);
			  			// A failed chunk status drops the whole result and its chunking, and the
			  			// base class handles the status.
			  			if(_status.isSuccess()) {
							chunked.outgoingPendingMsgID = null;
							chunked.outgoingPendingCmdID = null;
							if(!chunked.commitOutgoingChunk())
								pendingResults.add(0, this);// more to go
	  							return null;
	  					} else {
	  						if(XLog.isLoggable(XLog.FINE))
	  							XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
	  								"TSSSession", "receiveStatus", 2858, 0,
	  								"Client returned:"+_status
	  								);
							pendingResults.remove(this);
							chunked = null;
			  				return super.receiveStatus(_status);
						}
					}
			  	});
		}
	} catch(Exception e) {
    	status.statusCode = "500";
  		logExceptionAtCalculatedLevel(null, e);
  		clearInputActions();
    }
  }

  protected static String uriFolderPathSegmentFromEnd(String uri, int fromEnd) {
    String folder = uriPathSegmentFromEnd(uri, fromEnd);
    if(folder == null) {
    	return null;
    }
    // Backslashes in folder paths are normalised to '/'.
    return folder.replace('\\', '/');
  }

  protected static String uriPathSegmentFromEnd(String uri, int fromEnd) {
    if(uri == null)
	  return null;
	int end = uri.length();
	int slash = uri.lastIndexOf('/');
	// The loop steps back over fromEnd slashes. For "a/b/c" with fromEnd 1 the result is "b"; with
	// 0 it is "c". It returns null when there are too few slashes.
	while(fromEnd-- > 0) {
	  if(slash < 0)
	    return null;
	  end = slash;
	  slash = uri.lastIndexOf('/', slash - 1);
	}
	return uri.substring(slash + 1, end);
  }

  public SyncItem[] getDisplayAlertItems() {
  	// Login error message (if any) plus queued warnings
	addDisplayAlertString(loginDisplayAlertString);
	SyncItem[] response =
		displayAlertString != null
		? displayAlertString.toArray(new SyncItem[displayAlertString.size()])
		: null;
	// Clear them out again.
	if(displayAlertString != null)
		displayAlertString.clear();
	loginDisplayAlertString = null;
	return response;
  }

  public SyncResults[] getServerResults() {
	if(pendingResults.isEmpty())
	  return null;
	return pendingResults.toArray(new SyncResults[pendingResults.size()]);
  }

  protected ActionLogon makeActionLogon(String userid) {
	RequestInfo _reqInfo = this.getRequestInfo();
	ActionLogon al = new ActionLogon(
			userid,
			clientURI(),
			_reqInfo.getOperationKey(),
			deviceType.getSpecificDeviceType(),
			_reqInfo.getUserLocale(),
			_reqInfo.getExternalURL());

	// The other session id is taken from the '*'-separated session id:
	// the part after the second '*', up to the next '*'.
	String s = actionMgr.getSessionId();
	if(s != null) {
		int i = s.indexOf('*');
		if(i != -1)
			s = s.substring(i + 1);
		i = s.indexOf('*');
		if(i != -1)
			s = s.substring(i + 1);
		i = s.indexOf('*');
		if(i != -1)
			s = s.substring(0, i);
	}
	al.setOtherSessionId(s);
	al.setDeviceSyncProtocol(ActionConstants.SyncProtocol.SYNCML);
	// The logon always declares SyncML protocol version 1.2, whatever the client sent.
	al.setDeviceSyncProtocolVersion("1.2");

	try {
		String extToken = ExtRoutine.get().getHTTPServletInfo(_reqInfo.getUserAgent(), _reqInfo.getRemoteAddr(),
			_reqInfo.getSyncOriginator(), _reqInfo.getCommand(), _reqInfo.getCollectionId(), _reqInfo.getSyncKey(), true, false);
		al.setExternalToken(extToken);
  	} catch(Exception e) {
  		logExceptionAtCalculatedLevel(null, e);
  	}
  	return al;
  }

  public void authenticate(SyncAuth cred) {
	  // Once authenticated, any further Cred from the client is ignored and only logged.
	  if(authenticationStatus == 1) {
		  if(cred != null)
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3035, 0, "client keeps sending Cred after 212 Status");
		return;
	}
	// A login refused with a message is not retried
		if(authenticationStatus == 5) {
			return;
		}

		// Which authentication method should we use?
		boolean useHttpServer = cred != null && "syncml:auth-httpServer".equals(cred.type);
		boolean useBasic = !useHttpServer && ("syncml:auth-basic".equals(chalAuthType) ||
			(cred != null && "syncml:auth-basic".equals(cred.type)));

		if(useHttpServer)
		  chalAuthType = "syncml:auth-httpServer";
		else if(useBasic)
		  chalAuthType = "syncml:auth-basic";
		else {
		  // We can't understand the auth type.
		  if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "authenticate", 3058, 0,
				"invalid authentication type, so authentication failed");
		  authenticationStatus = 4;
		  return;
		}

		// If we don't have a credential, a challenge may be needed.
		ActionLogon al = null;
		String logonUser = cred == null ? null : cred.user;
		// With no cred, basic auth leaves status 0 so a challenge is sent. Any other type fails
		// outright with status 4.
		if(cred == null) {
		  if(useBasic) {
			// Basic auth needs to happen, but we don't have a cred.
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3067, 0, "no cred: need to send chal");
			authenticationStatus = 0;
		  } else {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3072, 0,
					"no cred and not using Basic, so authentication failed");
			authenticationStatus = 4;
		  }
		  return;
		} else if(useHttpServer) {
		  if(cred.user == null) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3083, 0,
					"no userid provided for outside syncml login, " +
					"authentication failed");
			authenticationStatus = 4;
			return;
		  }
		  // Accept userid/password instead.
		  al = makeActionLogon(cred.user);

		  // Extract the password.
		  if(cred.data != null && cred.data.length() > 0) {
			try {
			  String data = new String(Base64.decode(cred.data),
				getRequestInfo().getRequestCharset());
			  int colon = data.indexOf(':');
			  // The password is taken only if a ':' appears after at least one character and is
			  // followed by at least one character. For "bob:pw", colon=3 and the password is
			  // "pw". ":pw" and "bob:" send no password.
			  if(colon > 0 && (colon + 1) < data.length()) {
				String password = data.substring(colon + 1);
				al.addParameter(-68, password);
			  } else {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "authenticate", 3106, 0,
						"Notes ID password was expected but no ':' was found in " +
						"CRED object sent from the client");
			  }
			} catch(UnsupportedEncodingException e) {
				logExceptionAtCalculatedLevel(null, e);
			}
		  }
		  if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "authenticate", 3114, 0,
				"outside syncml authentication: userid=" + cred.user);

		} else if(useBasic) {
			// Extract the userid from user and cred
			try {
				String data = new String(Base64.decode(cred.data), getRequestInfo().getRequestCharset());
				// When the cred names a user, the decoded data must begin with that user followed
				// by ':'. For user "bob", the data "bob:pw" passes and "amy:pw" fails with status
				// 4.
				if(cred.user != null && !data.startsWith(cred.user + ":")) {
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"TSSSession", "authenticate", 3123, 0,
							"basic authentication invalid: not consistent " +
							"with userid=" + cred.user);
					authenticationStatus = 4;
					return;
				}
				String userid = cred.user;
				if(userid == null) {
					int colon = data.indexOf(':');
					if(colon < 0) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
								"TSSSession", "authenticate", 3133, 0,
								"basic authentication invalid: no colon");
						authenticationStatus = 4;
						return;
					}
					userid = data.substring(0, colon);
				}
				// The password is everything after "userid:". For userid "bob" and data "bob:a:b",
				// it is "a:b", so colons inside the password survive.
				String password = data.substring(userid.length() + 1);
				al = makeActionLogon(userid);
				logonUser = userid;
				al.addParameter(-68, password);
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "authenticate", 3142, 0,
						"basic authentication: userid=" + userid);
			} catch(Exception e) {
				logExceptionAtCalculatedLevel(null, e);
				authenticationStatus = 4;
				return;
			}
		}

		// Register the logon with the gate before sending it
		int rc = LogonGate.getInstance().startDSLogon(logonUser);
		// Any nonzero code from the gate blocks this logon. The code is passed into the device
		// message shown to the user, and the status becomes 3, which the log calls "try later".
		if(0 != rc) {
			if(XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3156, 0,
					"Authentication is blocked by a pending Delete in LogonGate, so authentication " +
					"status is being set to AUTHENTICATION_TRY_LATER");
			authenticationStatus = 3;
			loginDisplayAlertString =
				MsgResource.getDeviceMessage(
				 "ESM_AUTH_LOGON_GATE_PROHIBITING_SYNC",
				 SyncLocale.getDefault(), rc);
			return;
		}

		// Perform the login action.
		ActionObject ao;
		try {
			sendAction(al);
			ao = receiveAction();
			// The logon must be completed on the gate on both the success and the failure path.
			// Otherwise a started DS logon would stay registered with the gate.
			LogonGate.getInstance().completeDSLogon(logonUser);
		} catch(Exception e) {
			// If the login fails, then the entire request has failed.
			logExceptionAtCalculatedLevel(null, e);
	  		LogonGate.getInstance().completeDSLogon(logonUser);
			clearInputActions();
			authenticationStatus = 3;
			return;
		}
		// Any reply other than type -59 is treated like a failed send (status 3), not like
		// rejected credentials (status 4).
		if(ao.getActionType() != ActionConstants.ACTION_LOGON_RESPONSE) {
			authenticationStatus = 3;
			return;
		}
		ActionLogonResponse response = new ActionLogonResponse(ao);
		// The login error message, if any, is shown to the user.
		loginDisplayAlertString = response.getLoginError();
		if(loginDisplayAlertString != null && loginDisplayAlertString.length() == 0)
			loginDisplayAlertString = null;

		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "authenticate", 3192, 0,
				"login 100 alert string:"+loginDisplayAlertString);

		if(!response.isLoginSuccessful()) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "authenticate", 3196, 0,
					"authentication failed");
			// A refusal that carries a message becomes status 5. That status makes later calls
			// return at once, so the same refused credentials are not retried within the session.
			if (loginDisplayAlertString != null){
		      authenticationStatus = 5;
			} else {
			  authenticationStatus = 4;
			}
			return;
		}

		getIgnoreDBData(response.getAllEntriesByKey("!sync_IgnoreSyncMLDB"));

		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "authenticate", 3210, 0,
				"SYNC DIRECTION " + response.getDeviceSyncDirection());
		this.preferedSyncDirection = response.getDeviceSyncDirection();
		// The session ticket is stored here and handed to the action manager. Every later
		// sendAction depends on it, and a non-null tssSessionId is the test for "authenticated"
		// elsewhere in this class.
		tssSessionId = response.getTicket();
		actionMgr.setSessionId(tssSessionId);
		// The account counts as new or reset only when the last sync time equals TSSDATE0.
		accountNewOrReset = response.getLastSyncTime().equals(TSSDate.TSSDATE0);
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "authenticate", 3217, 0,
				"authentication succeeded. tss sessionid=" + tssSessionId +
				", last sync time=" + response.getLastSyncTime() +
				", last login time=" + response.getLastLoginTime() +
				", and account new or reset=" + accountNewOrReset);
		// Status 1 is set before the quantity limits and devinf checks run. A failure in those
		// later steps does not undo the authentication.
		authenticationStatus = 1;
		String[] types = TSSType.allRealInfoTypes(); // Just take the data that applies to us.
		for(String element: types)
			this.recordCountLimits.put(element, response.getQuantityLimit(element));

		try {
			SessionInfo session = actionMgr.getSession();
			if(null == session) { // look it up based on session id
			  String sid = actionMgr.getTssSessionId();
			  session = SIServer.sessionMgr.lookupBySessionId(sid);
			}
			if(null != session) {
				DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				String calculatedLoginName = WorkManager.getLogonNameForClientConfig(getRequestInfo().getCmdUserId(), getRequestInfo().getUser(),
					dbInfo, true);
				session.setHttpLoginName(calculatedLoginName);
			}
		} catch(Exception e) {
			logExceptionAtCalculatedLevel("Unable to calculate login name", e);
		}

		try {
			// Determine whether we need to drop a devinf command in
			// before we proceed. We generate a devinf command if both
			// clientDevInf is empty and we are sure we haven't started
			// syncing.
			fetchPrefItems();
		} catch(Exception e) {
			logExceptionAtCalculatedLevel(null, e);
	  		clearInputActions();
		}
		// A devinf Get is requested only when no devinf is stored and no sync has yet received its
		// Final. Asking once the data exchange has started would come too late to matter.
		if(clientDevInf == null) {
			try {
				boolean syncFinalSeen = false;

				SyncSyncDS[] syncs = getSyncs();
				for(SyncSyncDS element: syncs) {
					if(element.syncFinalReceived()) {
						syncFinalSeen = true;
					}
				}

				if(!syncFinalSeen) {
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
							"TSSSession", "authenticate", 3278, 0, "no devinf in db, need to generate Get");
					generateDevInfGet = true;
				}
			} catch(Exception e) {
				logExceptionAtCalculatedLevel(null, e);
			}
		}
	}

	public int authenticationStatus() {
	return authenticationStatus;
	}

	public SyncAuth getChal() {
		// Only status 4 produces a challenge. Its type is whatever the last authenticate call
		// chose, or the configured or query value if authenticate never set one, else basic.
		if(authenticationStatus == 4) {
			// We have to send some sort of challenge back, or the protocol
			// is broken.
			SyncAuth chal = new SyncAuth();
			chal.type = chalAuthType != null ? chalAuthType : "syncml:auth-basic";
			chal.format = "b64";
			// A nonce is filled in only for non-basic challenge types.
			if(!chal.type.equals("syncml:auth-basic"))
				chal.nextNonce = "YOULOSER";
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
					"TSSSession", "getChal", 3317, 0,
					"sending bogus chal required by sync protocol: type=" +
					chal.type + ", nonce=" + chal.nextNonce);
			return chal;
		}
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "getChal", 3321, 0,
				"no chal: authenticationStatus=" + authenticationStatus);
		return null;
	}

    /**
     * Returns if the request expects pending map updates.
     *
     * @return <code>true</code> if the request expects pending map updates, otherwise
     * <code>false</code>
     */
	@Override
    public boolean expectingPendingMaps() {

		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession",
				"expectingPendingMaps", 3333, 0);

		SyncSyncDS[] syncs = getSyncs();
		if(syncs != null) {
			for(SyncSyncDS sync: syncs) {
				if(((TSSSync)sync).expectingPendingMaps()) {
					return true;
				}
			}
		}

		return false;
	}

	public boolean outgoingLargeObjectInProgress() {

		// Only reported for Symbian (Nokia) devices.
		if (deviceType.isSymbianDevice()) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "outgoingLargeObjectInProgress", 3360, 0, "Is NOKIA device");

				return outgoingLargeObjectInProgress;
		}

		return false;
	}

	protected void setOutgoingLargeObjectInProgress(boolean inProgress) {
		outgoingLargeObjectInProgress = inProgress;
	}

	// This is a utility function that clears the input queue.
	// It should be used only when an expected status is missing,
	// and many are still coming.
	protected void clearInputActions() {
		inputActions.clear();
	}

	/**
	 * Send an action to the TSS.
	 *
	 * @param sendActionMgr the action manager to send with
	 * @param ao the action object to be sent
	 */
	public void sendAction(HTTPActionMgr sendActionMgr, ActionObject ao) throws IOException {
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "sendAction", 3400, 0,
				"sendAction: " + sendActionMgr.getSessionId() + ": " +
				ActionConstants.actionToString(ao.getActionType()));

		// Without a session only action type -58 may be sent.
		if(sendActionMgr.getSessionId() == null &&
			ao.getActionType() != ActionConstants.ACTION_LOGON
			|| tssSessionGone)
			throw new IOException("no current session");

		long startTime = System.currentTimeMillis();
		// Every action is a request/reply pair, so a leftover reply in the input queue means an
		// earlier exchange was not drained. The check is logged at FINE instead of the default
		// severity when the TSS session is already gone.
		Assertion.t(inputActions.isEmpty(), "inputAction queue is not empty", isTSSSessionValid() ?
			null :
			Level.FINE // lower severity when the TSS session is gone
			);

		try {
			sendActionMgr.add(ao);
		} finally {
			long endTime = System.currentTimeMillis();
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSession", "sendAction", 3416, 0,
					"action time:" + (endTime - startTime));

			// The time and count are added in the finally block, so a send that throws still
			// counts toward the request statistics.
			reqInfo.sendActionTime      += (endTime - startTime);
			reqInfo.sendActionCount++;
		}
	}

	public void sendAction(ActionObject ao) throws IOException {
		sendAction(actionMgr, ao);
	}

	@Override
	public void sendAction(ActionView ao) throws IOException {
		sendAction(actionMgr, ao.getActionObject());
	}

	/**
	 * Returns true while any sync is still waiting for its sync alert response.
	 * @return whether the final should be delayed
	 */
        @Override
	public boolean delayFinal() {
		SyncSyncDS[] syncs = getSyncs();
		if(syncs != null) {
			for(SyncSyncDS element: syncs) {
				if(((TSSSync)element).waitingForSyncAlertResponse()) {
					return true;
				}
			}
		}
		return false;
	}

	// debugging routine
	protected void dump() {
		// If we're not logging, do NOTHING
		if(!XLog.isLoggable(XLog.FINEST))
			return;
		if(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss",
				"TSSSession", "dump", 3482, 0, toString());
	}

	/**
	 * Overridden to record the time spent estimating sizes in the request statistics.
	 * @param n
	 * @return the estimated size
	 */
        @Override
	public int estimatedSerializedSize(Node n, boolean overEstimate) {
		long startTime = System.currentTimeMillis();
		try {
			return super.estimatedSerializedSize(n, overEstimate);
		} finally {
			this.reqInfo.estimateSizeTime += System.currentTimeMillis() - startTime;
			++this.reqInfo.estimateSizeCount;
		}
	}

	/**
	 * See above comment
	 * @param d
	 * @return the estimated size
	 */
        @Override
	public int estimatedSerializedDocumentSize(Document d, boolean overEstimate) {
		long startTime = System.currentTimeMillis();
		try {
			return super.estimatedSerializedDocumentSize(d, overEstimate);
		} finally {
			this.reqInfo.estimateSizeTime += System.currentTimeMillis() - startTime;
			++this.reqInfo.estimateSizeCount;
		}
	}

	private void addDisplayAlert(SyncItem alertItem) {
		if(displayAlertString == null)
			displayAlertString = new ArrayList<SyncItem>();
		this.displayAlertString.add(alertItem);
	}

	/**
	 * Adds a warning to the display alert items; items are equal when their
	 * first EMI entry matches.
	 *
	 * @param warningMessage
	 */
        @Override
	public void addWarningDisplayAlert(final String warningMessage) {
		if(warningMessage == null) {
			return;
		}

		SyncItem syncItem = new SyncItem() {
			private static final long serialVersionUID = 1L;
                        @Override
			public boolean equals(Object obj) {
				if(!(obj instanceof SyncItem))
					return false;
				SyncItem item = (SyncItem)obj;
				// Warnings compare equal on their first EMI entry. This uses the other item's emi
				// without a null check.
				return this.emi != null && this.emi.length > 0 && this.emi[0].equals(item.emi[0]);
			}
		};
		syncItem.emi = new String[] { warningMessage };

		// Apply the syncItem.
		addDisplayAlert(syncItem);
	}

	/**
	 * Adds a message to the display alert items; items are equal when their
	 * string data matches.
	 *
	 * @param displayAlert
	 */
	public void addDisplayAlertString(final String displayAlert) {
		if(displayAlert == null) {
			return;
		}

		SyncItem syncItem = new SyncItem() {
			private static final long serialVersionUID = 1L;
			@Override
			public boolean equals(Object obj) {
				if(!(obj instanceof SyncItem))
					return false;
				SyncItem item = (SyncItem)obj;
				// Display strings compare equal on their string data, and hashCode matches, so
				// they behave consistently in hashed collections.
				if(item.getStringData().equals(this.getStringData()))
					return true;
				return false;
			}
			@Override
			public int hashCode() {
				return this.getStringData().hashCode();
			}
		};

		syncItem.setStringData(displayAlert);

		// Apply the syncItem.
		addDisplayAlert(syncItem);
	}

	public String getPreferedSyncDirection() {
		return this.preferedSyncDirection;
	}

	public void setSaveResumeMetaInfo(boolean aState) {
		this.saveResumeMetaInfo = aState;
	}

	public SftDeletesHolder getSftDeletesFromMetaInf(String aDB) {
		return unackSftDelFromMetaInf.get(aDB);
	}

	/**
	 * Process previously active action objects (if necessary).
	 */
        @Override
	public void postProcess() {
		if(this.needToTriggerAlertSync) {
			try {
				// Meta info is saved before alerting, and the flag is reset so endSession does not
				// save it again.
				if(this.saveMetaInfo && !ThreadPool.getInstance().isThreadUnbound()) {
					try {
						saveMetaInfo(true);
						// Reset saveMetaInfo so that we don't save again in end session
						this.saveMetaInfo = false;
					} catch(Exception e) {
						logExceptionAtCalculatedLevel(null, e);
					}
				}

				SyncSyncDS[] syncs = getSyncs();

				for(SyncSyncDS element: syncs)
					((TSSSync) element).triggerAlertSync();

				// The flag is reset only when every sync was alerted. After an exception it stays
				// set, and the next postProcess call tries again.
				this.needToTriggerAlertSync = false;
			} catch(Exception e) {
				logExceptionAtCalculatedLevel(null, e);
			}
		}
	}

	public void setNeedToTriggerAlertSync(boolean aState) {
		this.needToTriggerAlertSync = aState;
	}

	// A full retrieval URI has at least three path segments
	private boolean isFullRetrieval(String aLocURI) {
		boolean state = false;
		try {
			// A full-retrieval URI needs at least three '/'-separated tokens. A shorter URI makes
			// nextToken throw, and the method returns false.
			StringTokenizer st = new StringTokenizer(aLocURI, "/");
			st.nextToken();
			st.nextToken();
			st.nextToken();
			state = true;
		} catch(NoSuchElementException e) {
			logExceptionAtCalculatedLevel(null, e);
		}
		return state;
	}

        @Override
	public String getSessionID() {
		return this.serverSessionID;
	}

	/*
	 * For NOKIA devices, make sure that ctcaps are stored
	 */
	private void generateDS11ctcap(Element devinf, DeviceType _deviceType) {
		if (_deviceType.isSymbianDevice()) {
			Element ctcap = DevInfDTD.DTD.makeSubelement(devinf, "CTCap", "syncml:devinf");

			DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", "text/x-vcalendar");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "BEGIN");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VCALENDAR");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VEVENT");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VTODO");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "END");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VCALENDAR");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VEVENT");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "VTODO");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "VERSION");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "1.0");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DTSTART");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DTEND");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DESCRIPTION");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "SUMMARY");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "LOCATION");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "AALARM");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DALARM");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "ATTENDEE");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "CATEGORIES");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "COMPLETED");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "CLASS");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "PUBLIC");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "PRIVATE");
			DevInfDTD.DTD.makeSubelement(ctcap, "ValEnum", "syncml:devinf", "CONFIDENTIAL");

			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DAYLIGHT");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "TZ");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "DUE");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "EXDATE");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "RRULE");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "LAST-MODIFIED");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "PRIORITY");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "STATUS");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "UID");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "X-EPOCAGENDAENTRYTYPE");
			DevInfDTD.DTD.makeSubelement(ctcap, "PropName", "syncml:devinf", "X-RECURRENCE-ID");
		}
	}

	public void checkInStoredDevinf(String uri) {
		// A new Get is flagged only when the stored list exists and lacks this URI. Without a
		// stored list, nothing is requested.
		if(storedDatastores != null && uri != null)
			if(!storedDatastores.contains(uri))
				generateDevInfGet = true;
	}

	public boolean isGenerateDevInfGet() {
		return generateDevInfGet;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(512);
		sb.append("TSSSession={");

		sb.append("tssSessionId=");				sb.append(tssSessionId);
		sb.append(", syncMLSessionId=");		sb.append(syncMLSessionId);
		sb.append(", authenticationStatus=");	sb.append(authenticationStatus);
		sb.append(", userName=");				sb.append(userName);
		sb.append(", deviceName=");				sb.append(deviceName);
		sb.append(", deviceType=");				sb.append(deviceType);

		sb.append(", tssSessionGone=");			sb.append(tssSessionGone);
		sb.append(", prefItemsFetched=");		sb.append(prefItemsFetched);
		sb.append(", needToSaveClientDevInf=");	sb.append(needToSaveClientDevInf);

		sb.append(", accountNewOrReset=");		sb.append(accountNewOrReset);

		sb.append(", requestStartTime=");		sb.append(new Date(requestStartTime));

		sb.append(", prefSyncDirection=");		sb.append(prefSyncDirection());

		sb.append(", prefSyncContacts=");		sb.append(prefSyncContacts());
		sb.append(", prefSyncCalendar=");		sb.append(prefSyncCalendar());
		sb.append(", prefSyncTasks=");			sb.append(prefSyncTasks());
		sb.append(", prefSyncNotes=");			sb.append(prefSyncNotes());

		sb.append(", chunkedClientDevInf=");	sb.append(chunkedClientDevInf);

		sb.append(", outgoingLargeObjectInProgress=");	sb.append(outgoingLargeObjectInProgress);

		sb.append(", cmdIDPending=");			sb.append(cmdIDPending());
		sb.append(", statusStackEmpty=");		sb.append(statusStackEmpty());

		sb.append(", requestInfo=");			sb.append(this.getRequestInfo());

		if(null != this.getResponseSavedAfterTimedOutAndSentBusyStatus()) {
			sb.append(", responseSavedAfterTimedOutAndSentBusyStatus=");	sb.append((this.getResponseSavedAfterTimedOutAndSentBusyStatus().length));
			sb.append("bytes");
		}

		sb.append(", cumulatives[");
		sb.append("time=");				sb.append(this.cumulativeTime);
		sb.append(", actionTime=");		sb.append(this.cumulativeActionTime);
		sb.append(", actionCount=");	sb.append(this.cumulativeActionCount);
		sb.append(", processCmds=");	sb.append(this.cumulativeProcessCmdsTime);
		sb.append(", generateCmds=");	sb.append(this.cumulativeGenerateCmdsTime);
		sb.append(", postResponse=");	sb.append(this.cumulativePostResponseTime);
		sb.append(", msgCount=");		sb.append(this.cumulativeMsgCount);
		// Percentages are skipped when no time has been accumulated, which avoids dividing by
		// zero.
		if(this.cumulativeTime > 0l) {
			sb.append(", action%=");			sb.append(100l * this.cumulativeActionTime / this.cumulativeTime);
			sb.append(", processCmds%=");		sb.append(100l * this.cumulativeProcessCmdsTime / this.cumulativeTime);
			sb.append(", generateCmds%=");		sb.append(100l * this.cumulativeGenerateCmdsTime / this.cumulativeTime);
			sb.append(", postResponse%=");		sb.append(100l * this.cumulativePostResponseTime / this.cumulativeTime);
		}
		sb.append(']');

		if(null != this.reqInfo) {
			sb.append(", this request time=");						sb.append(System.currentTimeMillis() - this.reqInfo.requestStart);
			sb.append(", and client time from last request=");		sb.append(this.reqInfo.requestStart - lastRequestEndTime);
		}

		sb.append('}');
		return sb.toString();
	}

	/*
	 * Update the msg ID of cached results and sync statuses
	 */
        @Override
	public void normalizeCachedMsgIds(String oldmsgId, String msgId) {
		try {
			Iterator<SyncResultsBase> it = pendingResults.iterator();
			while(it.hasNext()) {
				SyncResultsBase syncStatus = it.next();
				syncStatus.normalizeMsgID(msgId);
			}

			SyncSyncDS[] syncs = getSyncs();
			if(syncs != null) {
				for(SyncSyncDS element: syncs) {
					((TSSSync)element).normalizeSyncStatus(oldmsgId, msgId);
				}
			}
		} catch(Exception e) {
			logExceptionAtCalculatedLevel("Exception while normalizing oldmsgId=" + oldmsgId + " and msgId=" + msgId, e);
		}

		super.normalizeCachedMsgIds(msgId);
	}

	/*
	 * Log at FINE when the TSS session is gone, a quit was requested or the
	 * sync exception has code -49; otherwise log as an error.
	 */
	protected void logExceptionAtCalculatedLevel(String msg, Exception e) {
		// The condition reduces to a SyncException with code -49. Those, a gone TSS session or a
		// quit request are logged at FINE; everything else is logged as an error.
		if(!this.isTSSSessionValid() || Dispatch.isQuitRequested() ||
			(
				(null != e) && (
					(e instanceof CanceledSyncException || e instanceof SyncException) &&
					(e instanceof SyncException && -49 == ((SyncException)e).getExcCode())
				)
			)
		){
			if(null != msg) {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "logExceptionAtCalculatedLevel", 4018, 0,
						msg, e);
			} else {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "logExceptionAtCalculatedLevel", 4022, 0,
						e);
			}
		} else {
			if(null != msg) {
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "logExceptionAtCalculatedLevel", 4007, 0,
						msg, e);
			} else {
				if(XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss",
						"TSSSession", "logExceptionAtCalculatedLevel", 4011, 0,
						e);
			}
		}
	}

	boolean isTSSSessionValid() {
		// The lookup runs last, so it happens only when both the session manager and the action
		// manager exist.
		return
			null != tssSessionId &&
			!tssSessionGone &&
			null != SIServer.sessionMgr &&
			null != actionMgr &&
			null != SIServer.sessionMgr.lookupBySessionId(actionMgr.getTssSessionId());
	}

}
