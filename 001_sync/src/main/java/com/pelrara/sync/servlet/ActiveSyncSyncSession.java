package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionLogout;
import com.pelrara.sync.TSS.Action.ActionMeetingResponse;
import com.pelrara.sync.TSS.Action.ActionMeetingResponseResult;
import com.pelrara.sync.TSS.Action.ActionMgrLocal2;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.Util;
import com.pelrara.sync.TSS.Util.JSoupUtil;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.InvalidArgumentException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionDeleteRecord;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionMoveRecordFolder;
import com.pelrara.sync.TSS.Action.ActionRemapDeviceRecordIDs;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectGudToDeviceRecordMapping;
import java.util.LinkedList;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEmail;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.ConfigurationPatternCache;
import java.util.Locale;
import java.util.regex.Pattern;
import javax.mail.MessagingException;
import org.w3c.dom.NodeList;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.push.PushSyncMetaData;
import java.io.StringReader;
import org.xml.sax.SAXException;
import com.pelrara.sync.TSS.Action.ActionCreateFakeDelete;
import com.pelrara.sync.TSS.Action.UpdateEvent;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.events.Event;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.CanceledSyncException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.TimeZone;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncContact;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncEvent;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.db.queries.SelectFolderFromLGUID;
import com.pelrara.sync.db.queries.UpdateDeviceRecordIDsOldtoNew;
import com.pelrara.sync.TSS.Action.ActionRetrieveFullItem;
import com.pelrara.sync.TSS.ExtRoutine.IBM.CAFExtraStatistics;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.FetchCacheManager;
import com.pelrara.sync.caf.AttachmentObj;
import com.pelrara.sync.dca.access.AttachmentStreamConnector;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import com.pelrara.sync.TSS.Action.ActionClearTaggedRecordMaps;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedWithBitRecordMaps;
import com.pelrara.sync.TSS.Action.ActionRetrieveRecords;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.servlet.ActiveSyncConstants.eHighBit;
import com.pelrara.sync.TSS.Action.ActionClearTaggedEmailRecordMaps;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionTagAndClearEmailRecordMapsForSlowSync;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.TSS.Action.ActionInsertRecord;
import com.pelrara.sync.TSS.Action.ActionRetrieveFolderByRole;
import com.pelrara.sync.TSS.Action.ActionUpdateAndTagRecordMap;
import com.pelrara.sync.caf.util.SyncLocale;
import java.text.DateFormat;
import java.util.Date;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncFolder;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.util.Gatekeeper;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

	// Reason a request failed, handed to setupFailureResponse()
	private static enum eFailReason {
		NO_FAIL, LOGIN_FAILURE, DELETE_PENDING, SYNC_PENDING
	}

	protected static final String FOLDERSYNC_ANCHOR = "fs";
	protected static final String INBOXMAP_ANCHOR = "in";
	protected static final String SYNC_KEY_4_PART_SLOW_SYNC_PART_1_STR = "-1";
	protected static final String SYNC_KEY_4_PART_SLOW_SYNC_PART_2_STR = "-2";
	private static final int SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT = -1;
	private static final int SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT = -2;

	// ActiveSync protocol versions, as the version number times ten
	public static final int AS_PROTOCOL_VERSION_2_5 = 25;
	public static final int AS_PROTOCOL_VERSION_12_0 = 120;
	public static final int AS_PROTOCOL_VERSION_12_1 = 121;
	public static final int AS_PROTOCOL_VERSION_14_0 = 140;
	public static final int AS_PROTOCOL_VERSION_14_1 = 141;
	public static final int AS_PROTOCOL_VERSION_16_0 = 160;
	public static final int AS_PROTOCOL_VERSION_16_1 = 161;

	// Folder names have a maximum length of 64 bytes
	private static final int FOLDER_NAME_MAX_LENGTH_BYTES = 64;

	private static final String DEV_INF_CTTYPE_EAS = "ExchangeActiveSync";
	private static final String SYNC_KEY_NOT_APPLICABLE = "NA";
	private static final char CHANGE_AS_DELETE_AND_ADD_MARKER = 'X';
	private static final char DEVICERECORDID_MULTIPLE_CHANGES_MARKER = 'Y';

	/**
	 * Static and synchronized, so one set is shared by all sessions and threads.
	 */
	static Set<String> potentialFolderSyncLoops = Collections.synchronizedSet(new HashSet<String>());
	private static final String SENDMAIL_ORDERED_LATCH_SET_NAME = "ActiveSync-SendMail";

	protected ActionLogonResponse logonResponse = null;
	/// Contains the methods necessary for communication with the ActiveSync
	/// Client
	protected HTTPActionMgr amgr = null;

	// The following members are used on a request basis
	protected NTSServletRequestSerializable req = null;
	/// Used to hold the fields that will be returned to the client when this
	/// servlet completes.
	protected NTSServletResponseSerializable res = null;
	/// The version of the ActiveSync protocol that is in use
	int activeSyncVersion = 0;

	Document clientDevInfDoc = null;
	/**
	 * The DevInf lookup maps are synchronized wrappers, so single calls are thread-safe. Iterating
	 * over them still needs a lock on the map.
	 */
	final Map<String, Node> clientDevInfDataStoreMap = Collections.synchronizedMap(new HashMap<String, Node>());
	final Map<String, Node> clientDevInfOptionsMap = Collections.synchronizedMap(new HashMap<String, Node>());
	Node nodeDevInf = null;
	
	//cached IDs of the Inbox and Trash folders, looked up by folder role
	protected String lguidInbox = null;
	protected String lguidTrash = null;

	// Accessed and updated from multiple threads
	protected List<String> listCollectionIdsCompletedEmail = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * List of non-email eHighBits whose items were completed, such that their tagged items can be
	 * marked for resyncing if the request is aborted.  Note that this list is synchronized as it
	 * may be accessed from another thread.
	 */
	protected List<ActiveSyncConstants.eHighBit> listeHighBitsCompletedNonEmail = Collections
			.synchronizedList(new ArrayList<ActiveSyncConstants.eHighBit>());

	// Results gathered while syncing one collection
	final class SyncCollectionResults {
		/**
		 * abortResponse and the change counters are per collection, so a new instance is needed
		 * for each collection synced.
		 */
		boolean abortResponse = false;
		boolean getChanges = false;
		int changesD2S = 0;
		int changesS2D = 0;
		boolean mustSendBody = false;

	}

	protected ActiveSyncSyncSession() {
		amgr = (new ActionMgrLocal2(this)).getApplicationActionMgr();
	}

	public static ActiveSyncSyncSession getNewInstance() {
		return new ActiveSyncSyncSession();
	}

	@Override
	public String getUserName() {
		// req is null until handleRequest has been called, so callers must handle a null user
		// name.
		if (null == req) {
			return null;
		}
		return req.userId;
	}

	@Override
	public String getDeviceName() {
		if (null == req) {
			return null;
		}
		return req.deviceId;
	}

	public void handleRequest(
		NTSServletRequestSerializable 	request,
		NTSServletResponseSerializable	response) {

		req = request;
		res = response;
		long timeStart = System.currentTimeMillis();

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRequest", 309, 0,
					"deviceId=" + req.deviceId, "command=" + req.command, "collectionId=" + req.collectionId, "syncKey="
					+ req.syncKey, "protocolVersion=" + req.protocolVersion);

		// Calculate the Version of AS being used
		// 2.5,12.0,12.1,14.0,14.1,16.0,16.1
		calculateActiveSyncVersion();

		// The reason from run is passed to setupFailureResponse, which currently leaves the
		// response unchanged.
		eFailReason fail = run();
		
		setupFailureResponse(fail);


		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRequest", 320, 0,
					"deviceId=" + res.deviceId,
					"command=" + res.command, "collectionId=" + res.collectionId, "syncKey=" + res.syncKey,
					"protocolVersion=" + res.protocolVersion, "status=" + res.status, "Elapsed time="
					+ (System.currentTimeMillis() - timeStart) + "ms");

	}

	/**
	 * Calculate the Activesync Version being used.
	 * 
	 */
	protected void calculateActiveSyncVersion() {
		// Turns the version string into an int by multiplying by ten and truncating, so "14.1"
		// becomes 141 and "2.5" becomes 25. A null or non-numeric protocolVersion throws here,
		// before run() is called, and handleRequest does not catch it.
		activeSyncVersion = (int) (Float.parseFloat(req.protocolVersion) * 10.0);
	}

	/**
	 * Hook for setting up the response for a failed request; nothing is done here.
	 * 
	 * @param fail
	 *            - the reason for the failure
	 */
	private void setupFailureResponse(eFailReason fail) {
	}

	public eFailReason run() {
		boolean logonGateHeld = false;

		try {
			// Check with the LogonGate to determine whether ANY mobile device
			// syncs should be allowed to start at this time.
			int rc = LogonGate.getInstance().startDSLogon(req.userId);
			logonGateHeld = (0 == rc);
			// A nonzero status from the logon gate ends the request with 503 before startRequest
			// and doLogin run. completeDSLogon is then never called for this user. The outer
			// finally still runs, so amgr is cleared and setIsCompleted is called.
			if (0 != rc) {
				String msg = "LogonGate returned status "+rc+" and prevented this sync for command "+req.command+" for user "+req.userId+" on device "+req.deviceId+" from starting";
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
							"run", 353, 0, msg);
				}
				// Set main message field for error ..
				res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				// And now also specially setup "Stat_Only" fields for error ..
				res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "LogonGate returned status "+rc+" and prevented this sync for command "+req.command+" from starting");
				res.status = 503;
				// Also add the X-IgnoreFailover header if this is not caused by a QuitDispatch task
				if( !Dispatch.isQuitRequested() ) {
					TravelerServletUtil.addXIgnoreFailover(res, false);
					Stats.inc( "DeviceSync.Count.503" + ( Configuration.isInstallLotusLive() ? ".IgnoreFailover" : "" ) );
				} else {
					Stats.inc( "DeviceSync.Count.503" + ( Configuration.isInstallLotusLive() ? ".AllowFailover" : "" ) );
				}
				Stats.inc( "DeviceSync.Count" );
				WorkManager.getBytesSafe(res, MsgResource.getDeviceMessage("ESM_AUTH_LOGON_GATE_PROHIBITING_SYNC", req.userLocale, rc),
						"text/plain; charset=UTF-8", "text/plain");
				return eFailReason.DELETE_PENDING;
			}

			
			super.startRequest(req.deviceId);
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 387, 0,
						"ActiveSync starting for user " + req.userId + " on device " + req.deviceId);
			
			boolean login_ok = doLogin(req.userId, req.deviceId, amgr);
			
			// After doLogin has completed (which really includes the call to let it initialize)
        // we notify the launch logon gate that we are done.
        LogonGate.getInstance().completeDSLogon(req.userId); 
        logonGateHeld = false;
        
		
			if (!login_ok) {
				return eFailReason.LOGIN_FAILURE;
			}

			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 396, 0,
						"ActiveSync Logon success " + req.userId);

			// Relies on logonResponse having been set once doLogin returns true. If it is null,
			// the NullPointerException is caught by the outer handler and run still returns
			// NO_FAIL.
			amgr.setSessionId(logonResponse.getTicket());

			SessionInfo session = amgr.getSession();
			if (null == session) {
				// Second chance: look the session up by its id
				String sid = amgr.getTssSessionId();
				// Second chance when the action manager has no session attached: look it up by its
				// TSS session id and attach it, or fail the login if that also finds nothing.
				session = SIServer.sessionMgr.lookupBySessionId(sid);
				if (null == session) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 406, 0,
								"Invalid SessionID received sid=" + sid);
					return eFailReason.LOGIN_FAILURE;
				} else {
					amgr.setSession(session);
				}
			}
			
			try {

				// Records the session id against this request's operation key in the thread pool's
				// data.
				ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, req.operationKey, "sessionId", 
			            amgr.getTssSessionId());	
				
				// The httpLoginName is set right after the login.
				// Null session shouldn't happen, since it is validated above.
				if (session != null) {
					DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
					String calculatedLoginName = WorkManager.getLogonNameForClientConfig( req,
						dbInfo, true /* Look for HTTP logon name */);
					session.setHttpLoginName(calculatedLoginName);
				}

				// -----------------------------------------------------------
				// Dispatch the request by its command
				// -----------------------------------------------------------
				if ("SendMail".equals(req.command) || "SmartForward".equals(req.command) || "SmartReply".equals(req.command)) {
					handleActiveSyncSendMail();
				}else if ("MoveItems".equals(req.command)){
					handleActiveSyncMoveItems();
				}else if("GetHierarchy".equals(req.command)){
					handleGetHierarchy();
				} else if("MeetingResponse".equals(req.command)) {
					handleMeetingResponse();
				}else if("ItemOperations".equals(req.command)){
					handleItemOperations();
				}else {
					handleActiveSyncBody();
				}

			} catch (DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 458, 0,
							"Error running a device sync with session " + session + " for user " + req.userId, e);

			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 462, 0,
							"Error running a device sync with session " + session + " for user " + req.userId, e);

			} finally {
				// A logout is always queued once the session was set up, even if the command
				// handler threw.
				if(amgr != null){
					amgr.add(new ActionLogout());
				}
			}

		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "run", 476, 0,
						"Error running a device sync for user " + req.userId, e);

		} finally {
			if (logonGateHeld) {
				LogonGate.getInstance().completeDSLogon(req.userId);
			}
			// amgr is cleared after every run, and only the constructor creates it. An instance
			// therefore serves a single request; a second handleRequest would fail on the null
			// amgr.
			if(amgr != null){
				amgr = null;
			}
			setIsCompleted();
			
		}

		// Exceptions caught above are only logged, so NO_FAIL is returned for them too. Only the
		// logon gate and login paths return other reasons.
		return eFailReason.NO_FAIL;
	}

	private void handleMeetingResponse() throws IOException, InvalidArgumentException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponse", 500, 0);
		}
		// No parsed body means there is nothing to answer, so the request fails with 400 and no
		// response document.
		if (req.bodyDoc == null) {
			String msg = "Body Document cannot be parsed because it is null";
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponse", 504, 0,
						"Body Document cannot be parsed because it is null");
			}
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE",
					"Body Document cannot be parsed because it is null");
			res.status = 400;
			return;
		}
		// taking in a MeetingResponse and sending out a MeetingResponse reply
		res.bodyDoc = ActiveSyncDTD.DTD.newDocument("MeetingResponse:", "MeetingResponse");
		// Walks the children of the Document itself, which includes its root element. Only a root
		// element named MeetingResponse is processed.
		for (int i = 0; i < req.bodyDoc.getChildNodes().getLength(); i++) {
			Node node = req.bodyDoc.getChildNodes().item(i);
			if ("MeetingResponse".equals(node.getNodeName())) {
				handleMeetingResponseNode(node, res.bodyDoc.getDocumentElement());
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponse", 522, 0,
							"Unknown tag in meeting response: " + node.getNodeName());
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponse", 526, 0);
		}
	}

	private void handleMeetingResponseNode(Node node, Element documentElement) throws IOException,
	InvalidArgumentException {
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node request = node.getChildNodes().item(i);
			if ("Request".equals(request.getNodeName())) {
				// Each Request gets its own Result element, in the order the requests appear, so
				// the results line up with the client's requests.
				Element responseElement = ActiveSyncDTD.DTD.makeSubelement(documentElement, "Result",
						"MeetingResponse:");
				handleMeetingResponseRequestNode(request, responseElement);
			} else {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseNode", 553, 0,
							"Unknown tag in meeting response node: " + request.getNodeName());
				}
			}
		}
	}

	private void handleMeetingResponseRequestNode(final Node request, Element responseElement) throws IOException, InvalidArgumentException {
		String userResponse = null;
		String collectionId = null;
		String requestId = null;
		String instanceId = null;
		String comments = null;
		String proposedStartTime = null;
		String proposedEndTime = null;

		for (int i = 0; i < request.getChildNodes().getLength(); i++) {
			Node n = request.getChildNodes().item(i);
			String nodeName = n.getNodeName();
			if ("UserResponse".equals(nodeName)) {
				userResponse = n.getTextContent();
			} else if ("CollectionId".equals(nodeName)) {
				collectionId = n.getTextContent();
			} else if ("RequestId".equals(nodeName)) {
				// the request id may carry an ExceptionDate marker;
				// if it does, remove the marker and everything after it
				requestId = n.getTextContent();
				if (requestId != null && requestId.contains("<!ExceptionDate!>")) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseRequestNode",
								588, 0, "Invalid server id = " + requestId);
					}
					// Keeps only the part before the marker. For example, "abc<!ExceptionDate!>x"
					// becomes "abc", and this shortened id is also what is echoed back in
					// RequestId.
					requestId = requestId.substring(0, requestId.indexOf("<!ExceptionDate!>"));
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseRequestNode",
								590, 0, "Removed ExceptionDate from requestId, requestId set to " + requestId);
					}
				}
			} else if ("InstanceId".equals(nodeName)) {
				instanceId = n.getTextContent();
			} else if ("SendResponse".equals(nodeName)) {
				for (int j = 0; j < n.getChildNodes().getLength(); j++) {
					Node child = n.getChildNodes().item(j);
					String childNodeName = child.getNodeName();
					if ("Body".equals(childNodeName)) {
						Map<String, Object> bodyNodeMap = Util.getChildNodeMap(child);
						Node dataNode = (Node) bodyNodeMap.get("Data");
						Node typeNode = (Node) bodyNodeMap.get("Type");
						// Comments are set only when both Data and Type are present. If there are
						// several Body elements, the last valid one wins.
						if (null != dataNode && null != typeNode) {
							// data type can be plain text (1) or html (2)
							// if html it is converted to plain text
							comments = dataNode.getTextContent();
							String type = typeNode.getTextContent();
							// Type 2 is HTML and is converted to plain text. Any type other than 1
							// or 2 drops the comments.
							if ("2".equals(type)) {
								comments = JSoupUtil.convertHtml2Text(comments);
							} else if (!"1".equals(type)) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
											"handleMeetingResponseRequestNode", 622, 0,
											"Unexpected data type for event body. TYPE=" + type);
								}
								comments = null;
							}
						}
					} else if ("ProposedStartTime".equals(childNodeName)) {
						proposedStartTime = child.getTextContent();
					} else if ("ProposedEndTime".equals(childNodeName)) {
						proposedEndTime = child.getTextContent();
					}
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseRequestNode", 638, 0,
					"userResponse=" + userResponse + ", collectionId=" + collectionId + ", requestId=" + requestId
					+ ", instanceId=" + instanceId + ", comments=" + comments + ", proposedStartTime="
					+ proposedStartTime + ", proposedEndTime=" + proposedEndTime);
		}
		// The action is sent and its reply read synchronously, so each Request costs one round
		// trip to the action manager.
		amgr.sendAction(new ActionMeetingResponse(userResponse, requestId, instanceId, comments, proposedStartTime,
				proposedEndTime).getActionObject());
		ActionObject ao = receiveAction();
		// A null reply, or a reply of any other action type, is answered with Status 3.
		if (ao != null && ao.getActionType() == ActionConstants.ACTION_MEETING_RESPONSE_RESULT) {
			ActionMeetingResponseResult amrr = new ActionMeetingResponseResult(ao);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseRequestNode",
						649, 0, amrr.toString());
			}
			ActiveSyncDTD.DTD.makeSubelement(responseElement, "RequestId", "MeetingResponse:", requestId);
			if (instanceId != null) {
				ActiveSyncDTD.DTD.makeSubelement(responseElement, "InstanceId", "MeetingResponse:", instanceId);
			}
			// Result status 1 maps to Status 1 and 2 maps to Status 2; every other value becomes
			// Status 3.
			if (amrr.getStatus() == 1) {
				ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "MeetingResponse:", "1");
				// the calendar id is only required if this response
				// is Accept or Tentative, not for Decline
				if (ActionConstants.MeetingResponse.stringToMeetingResponse(userResponse) != ActionConstants.MeetingResponse.DECLINE) {
					ActiveSyncDTD.DTD.makeSubelement(responseElement, "CalendarId", "MeetingResponse:",
							amrr.getDeviceRecordId());
				}
			} else if (amrr.getStatus() == 2) {
				ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "MeetingResponse:", "2");
			} else {
				ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "MeetingResponse:", "3");
			}
		} else {
			// something went wrong
			ActiveSyncDTD.DTD.makeSubelement(responseElement, "RequestId", "MeetingResponse:", requestId);
			if (instanceId != null) {
				ActiveSyncDTD.DTD.makeSubelement(responseElement, "InstanceId", "MeetingResponse:", instanceId);
			}
			ActiveSyncDTD.DTD.makeSubelement(responseElement, "Status", "MeetingResponse:", "3");
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleMeetingResponseRequestNode",
					693, 0);
		}
	}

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
                if (ao.getActionType() == ActionConstants.ACTION_EXCEPTION) {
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
                if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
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

    /**
     * Sends the mail of the current SendMail, SmartForward or SmartReply request and writes the response.
     *
     * @throws IOException
     * @throws MessagingException
     * @throws PersistenceException
     */
    protected void handleActiveSyncSendMail() throws MessagingException, IOException, PersistenceException {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
            "handleActiveSyncSendMail", 1100, 0);

        boolean isSuccess = true;
        String clientId = null;

        //  The request and response are WBXML only for protocol 14.0 and later with an ms-sync content type.
        final boolean isWBXMLRequest = AS_PROTOCOL_VERSION_14_0 <= activeSyncVersion &&
            null != req.contentType && req.contentType.toLowerCase(Locale.ENGLISH).contains("application/vnd.ms-sync");

        final SessionInfo session = amgr.getSession();

        //  Get a latch on the userName + devicename so that two mails of the same device are not sent at the same time.
        final String latchKey = this.getUserName() + "_" + this.getDeviceName() + "_SendMail";
        final long timeLatchStart = System.currentTimeMillis();
        // The latch serialises sends per user and device, waiting up to 600000 ms (10 minutes). A
        // null result means no latch was obtained. The request is then aborted only when the
        // server is quitting; otherwise it goes ahead unserialised, and a duplicate check could
        // race with a concurrent send.
        final Object latchObject = OrderedLatchManager.getInstance().start("ActiveSync-SendMail", latchKey,
            600000L);
        if (null == latchObject) {
            if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                    "com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1118, 0,
                    "Failed to get the Latch with key " + latchKey + " after waiting for "
                        + (System.currentTimeMillis() - timeLatchStart) + "ms.  Quit has been requested, so this call is "
                        + "being aborted");

                //  Return a failure.
                isSuccess = false;
            } else {
                //  Quit has not been requested, so log that and proceed without the latch.
                if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning(
                    "com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1125, 0,
                    "Failed to get the Latch with key " + latchKey + " after waiting for "
                        + (System.currentTimeMillis() - timeLatchStart) + "ms.  Quit has not been requested, so "
                        + "proceeding but potentially sending a duplicate mail");
            }
        }

        // isSuccess is false here only when the latch failed during a quit. In that case nothing
        // is sent, and the failure response below is written.
        if (isSuccess) {
            try {

                // A rejected user gets the failure response below, status 111 for WBXML or HTTP
                // 500 otherwise, and no mail is sent.
                if (isIgnoreDB("EMail", "All")) {
                    if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                        "handleActiveSyncSendMail", 1137, 0, "User attempt to " + req.command + " was rejected.  "
                            + "Most likely, this application is not allowed to sync.");
                    isSuccess = false;
                } else {

                    //  This request may have a ClientId element.  If it does, then check to make sure that this is not an
                    //  attempt to send the same mail again.  If it is, then consult the NTS_SENDMAIL_DUPLICATE_ACTION value
                    //  and either reject it as already sent (DISCARD), or proceed and send the mail anyway (DELIVER).

                    boolean duplicateSend = false;
                    String folderId = null;
                    // Only WBXML requests are parsed here for ClientId, ReplaceMime, Source and
                    // MIME. For other requests folderId stays null and clientId is never set, so
                    // the folder checks and clientId storage never apply to them.
                    if (isWBXMLRequest) {
                        final NodeList childNodes = req.bodyDoc.getDocumentElement().getChildNodes();
                        final int childNodesLength = childNodes.getLength();

                        //  But also get the folderId out of the Source element.
                        boolean isReplaceMime = false;
                        for (int i = 0; i < childNodesLength; i++) {
                            final Node childSend = childNodes.item(i);

                            if ("ClientId".equals(childSend.getNodeName())) {
                                clientId = childSend.getTextContent();

                                try {
                                    if (null != clientId && !clientId.isEmpty() &&
                                        SendMailCacheManager.getInstance().exists(session.getAccountIDLong(),
                                            session.getDeviceID().getValue(), clientId)) {
                                        Stats.inc("SendMail.DuplicateClientID." +
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
                                        if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                            final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().
                                                getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                            if (null != statsPerUserPattern && statsPerUserPattern.
                                                matcher(session.getLoginName()).find()) {
                                                Stats.inc("SendMail.DuplicateClientID." +
                                                    Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." +
                                                    StringUtil.getDisplayNameFromCanonicalAddress(session.getLoginName(),
                                                        true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                            }
                                        }

                                        // Only DISCARD marks the request as a duplicate. DELIVER
                                        // and any other value let the mail be sent again; the
                                        // statistics above are still counted under the configured
                                        // value.
                                        if (Configuration.SendMailDuplicateAction.DISCARD.equals(
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                                                "com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                "handleActiveSyncSendMail", 1183, 0, "This request for "
                                                    + "command " + req.command + " has the same client ID (" + clientId + ") "
                                                    + "as a previous request which completed successfully, so this request "
                                                    + "is being rejected as already sent based on the value of "
                                                    + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
                                            duplicateSend = true;
                                            // Stopping the scan here leaves later children unread,
                                            // including Source, ReplaceMime and MIME. None of them
                                            // are needed, because the request is answered as
                                            // already sent.
                                            break;
                                        } else if (Configuration.SendMailDuplicateAction.DELIVER.equals(
                                            Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                            if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine(
                                                "com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                                "handleActiveSyncSendMail", 1193, 0, "This request for "
                                                    + "command " + req.command + " has the same client ID (" + clientId + ") "
                                                    + "as a previous request which completed successfully, but this "
                                                    + "request is being allowed anyway based on the value of  "
                                                    + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
                                        }
                                    }
                                } catch (final DBConnectionsAllUsedException ex) {
                                    //  Rethrow it.
                                    throw ex;
                                }
                            } else if ("ReplaceMime".equals(childSend.getNodeName())) {
                                //  If ReplaceMime is specified, then the message is sent as-is.
                                isReplaceMime = true;
                            } else if ("Source".equals(childSend.getNodeName())) {
                                //  Get the ItemId and the FolderId within the Source element.
                                final NodeList childSourceNodes = childSend.getChildNodes();
                                final int childSourceNodesLength = childSourceNodes.getLength();
                                for (int j = 0; j < childSourceNodesLength; j++) {
                                    final Node childSource = childSourceNodes.item(j);
                                    if ("ItemId".equals(childSource.getNodeName())) {
                                        // ItemId is written straight into the request. The
                                        // conversion below receives req, and this is the item
                                        // ReplaceMime refers to.
                                        req.itemId = childSource.getTextContent();
                                    } else if ("FolderId".equals(childSource.getNodeName())) {
                                        folderId = childSource.getTextContent();
                                    }
                                }
                            } else if ("MIME".equals(childSend.getNodeName())) {
                                try {
                                    // If decoding fails, the error is logged and req.body keeps
                                    // its earlier value; the send is still attempted.
                                    req.body = Base64.decode(childSend.getTextContent());
                                } catch (final Exception ex) {
                                    if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet",
                                        "ActiveSyncSyncSession", "handleActiveSyncSendMail", 1249, 0,
                                        "Exception trying to get the bytes for the MIME data", ex);
                                }
                            }
                        }
                        if (isReplaceMime) {
                            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                "handleActiveSyncSendMail", 1257, 0,
                                "ReplaceMime was specified, so the message will be sent as-is even though it references ItemId " +
                                    req.itemId);
                        }
                        // This is set after the loop so that a ReplaceMime element appearing
                        // anywhere among the children is honoured.
                        req.replaceMime = isReplaceMime;
                    }

                    try {
                        //  Check to see if SendMailCacheManager has recently sent a send request with this exact same hash.
                        if (!duplicateSend && 0 != req.bodyHashRFC822 && SendMailCacheManager.getInstance().exists(
                            session.getAccountIDLong(), session.getDeviceID().getValue(), Integer.toString(req.bodyHashRFC822))) {
                            Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
                            if (!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
                                final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().
                                    getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
                                if (null != statsPerUserPattern && statsPerUserPattern.
                                    matcher(session.getLoginName()).find()) {
                                    Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." +
                                        StringUtil.getDisplayNameFromCanonicalAddress(session.getLoginName(), true,
                                            Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                                }
                            }

                            if (Configuration.SendMailDuplicateAction.DISCARD.equals(
                                Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                duplicateSend = true;
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1292, 0, "This request for command " + req.command + " "
                                        + "has the same body hash RFC822 (" + req.bodyHashRFC822 + ") as a previous request "
                                        + "which completed successfully, so this request is being rejected as already sent "
                                        + "based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName()
                                        + ".");
                            } else if (Configuration.SendMailDuplicateAction.DELIVER.equals(
                                Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1300, 0, "This request for command " + req.command + " "
                                        + "has the same body hash RFC822 (" + req.bodyHashRFC822 + ") as a previous request "
                                        + "which completed successfully, but this request is being allowed anyway "
                                        + "based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName()
                                        + ".");
                            }
                        }
                    } catch (final DBConnectionsAllUsedException ex) {
                        if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1309, 0, ex);
                    }

                    //  Forwarding an item of the calendar ("3") or contacts ("2") folder may be disallowed by configuration.
                    //  Log this attempt, but tell the device that it was sent.
                    boolean isSFSRForFolderIdNotAllowed = false;
                    // At most one of the folder rules applies, because a folderId cannot be both
                    // "3" and "2". A null folderId never matches either rule.
                    if (!Configuration.NTS_AS_ALLOW_SFSR_CALENDAR.getBoolean() &&
                        "3".equals(folderId)) {
                        isSFSRForFolderIdNotAllowed = true;
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1324, 0, "This request for command " + req.command + " "
                                + "has " + "FolderId" + " " + folderId + " which is not allowed based on the value of "
                                + Configuration.NTS_AS_ALLOW_SFSR_CALENDAR.getNotesIniName() + ", so this request is not "
                                + "being sent although the response to the device will indicate that it was sent.");
                    } else if (!Configuration.NTS_AS_ALLOW_SFSR_CONTACTS.getBoolean() && "2".equals(folderId)) {
                        isSFSRForFolderIdNotAllowed = true;
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1333, 0, "This request for command " + req.command + " "
                                + "has " + "FolderId" + " " + folderId + " which is not allowed based on the value of "
                                + Configuration.NTS_AS_ALLOW_SFSR_CONTACTS.getNotesIniName() + ", so this request is not "
                                + "being sent although the response to the device will indicate that it was sent.");
                    }

                    // Duplicates and disallowed folders get a success answer without sending
                    // anything. Status 118 is the WBXML reply; plain requests get HTTP 200 with no
                    // body. The early return skips the failure handling below, and the finally
                    // block still releases any latch.
                    if (duplicateSend || isSFSRForFolderIdNotAllowed) {
                        //  For all WBXML commands (SendMail, SmartForward, SmartReply), we need to send back the proper element
                        //  based on the command sent in.
                        if (isWBXMLRequest) {
                            if ("SendMail".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SendMail");
                            } else if ("SmartForward".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartForward");
                            } else if ("SmartReply".equals(req.command)) {
                                res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartReply");
                            }
                            ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "ComposeMail:",
                                "118");
                        } else {
                            res.status = 200;
                        }
                        return;
                    }

                    UpdateEMail ue = ConvertTSSActiveSyncEmail.fromActiveSyncSendMail(req, amgr.getSession());
                    // The action type -32 is set on the converted mail before it is sent. The
                    // last-record-sent action must follow it so that the acknowledgement below is
                    // returned.
                    ue.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
                    amgr.sendAction(ue.getActionObject());
                    amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());

                    ActionObject ao = receiveAction();
                    // Only the last-record-sent acknowledgement (action type -36) counts as an
                    // answer to the two actions above; any other action type is treated as a
                    // failed send.
                    if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
                        ActionAckLastRecordSent aalrs = new ActionAckLastRecordSent(ao);

                        for (int i = 0; i < aalrs.getRecordIDCount(); i++) {
                            String ackFlag = aalrs.getAckFlag(i);
                            // An empty ack flag or "U" counts as accepted for a record. Any other
                            // flag fails the whole send, and the loop stops at the first such
                            // record.
                            if (!"".equals(ackFlag) && !"U".equals(ackFlag)) {
                                if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                                    "handleActiveSyncSendMail", 1390, 0, "Unable to send mail.  Ack flag: " + ackFlag +
                                        ".  Message: " + aalrs.getMessage(i));
                                isSuccess = false;
                                break;
                            }
                        }
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1378, 0, "Unable to send mail.  Action type: " + ao.getActionType());
                        isSuccess = false;
                    }
                }

                //  If the message was successfully sent, then if the request contained a clientId, store that clientId so that
                //  a resend of the same mail can be recognized.  Also store the body hash so that a resend of that same mail
                //  by any client can be recognized.
                if (isSuccess) {
                    if (isWBXMLRequest && null != clientId && !clientId.isEmpty()) {
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                            "handleActiveSyncSendMail", 1416, 0, "Storing clientId " + clientId +
                            " for this mail sent by device " + req.deviceId + " using the " + req.command + " command.");
                        // The clientId is recorded only after a confirmed send. A request that
                        // failed can therefore be retried with the same clientId without being
                        // treated as a duplicate.
                        SendMailCacheManager.getInstance().add(session.getAccountIDLong(),
                            session.getDeviceID().getValue(), clientId);
                    }
                    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
                        "handleActiveSyncSendMail", 1422, 0, "Storing bodyHash " + req.bodyHash +
                        " for this mail sent by device " + req.deviceId + " using the " + req.command + " command.");
                    // The body hash is stored after every successful send, not only WBXML sends
                    // with a clientId. A later resend of the same body from the same account and
                    // device is then caught by the hash check, whatever clientId it carries.
                    SendMailCacheManager.getInstance().add(session.getAccountIDLong(),
                        session.getDeviceID().getValue(), Integer.toString(req.bodyHashRFC822));
                }
            } finally {
                //  Free the Latch that we might have obtained.
                if (null != latchObject) {
                    OrderedLatchManager.getInstance().finish("ActiveSync-SendMail", latchKey, latchObject, true);
                }
            }
        }

        // A failed WBXML request still gets a ComposeMail document with Status 111. A failed plain
        // request gets HTTP 500 with an explanatory header, and failover is disallowed for that
        // response.
        if (!isSuccess) {
            //  If this was a WBXML request, then write a WBXML document based on the command received (either SendMail,
            //  SmartForward, or SmartReply).  Otherwise, return an HTTP 500.
            if (isWBXMLRequest) {
                if ("SendMail".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SendMail");
                } else if ("SmartForward".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartForward");
                } else if ("SmartReply".equals(req.command)) {
                    res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ComposeMail:", "SmartReply");
                }
                ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "ComposeMail:",
                    "111");
            } else {
                res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Returning 500 because " + req.command + " failed");
                res.status = 500;
                res.isAllowedXIgnoreFailover = false;
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
            "handleActiveSyncSendMail", 1474, 0, "command=" + req.command, "itemId=" + req.itemId,
            "isWBXMLRequest=" + isWBXMLRequest,
            "isSuccess=" + isSuccess, "HTTP status=" + res.status, "replaceMime=" + req.replaceMime);
    }

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Protected and private methods
 
	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void handleActiveSyncBody() throws Exception {
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1485, 0);
		}

		// A missing body gets status 400 before any preference lookup or dispatch.
		if (null == req.bodyDoc) {
			String msg = "Body Document cannot be parsed because it is null";
			if( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1489, 0, msg);
			}
			
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
			res.status = 400;
			return;
		}
		
		// Preferences are fetched before dispatch so that every handler sees them.
		fetchPrefItems();
		
		Element el = req.bodyDoc.getDocumentElement();
		if( "Sync".equals(el.getNodeName()) ) {
			handleSync();
		} else if( "FolderSync".equals(el.getNodeName()) ) {
			handleFolderSync(true, 0);
		} else if( "FolderCreate".equals(el.getNodeName()) ) {
			handleFolderCreate(0);
		} else if( "FolderDelete".equals(el.getNodeName()) ) {
			handleFolderDelete(0);
		} else if( "FolderUpdate".equals(el.getNodeName()) ) {
			handleFolderUpdate(0);
		}else {
			String msg = "Unknown doc node " + el.getNodeName() + " for command " + req.command;
			if( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1522, 0, msg);
			}
			
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
			// Unknown root elements answer 500, flagged so failover is ignored.
			res.status = 500;
			TravelerServletUtil.addXIgnoreFailover(res, true);
		}
		boolean bResetBodyDoc = false;
		
		/**
		 * The handling of this request is done, so either mark the tagged items for resync (when the thread
		 * went unbound) or save the meta data of this request.
		 */
		if (ThreadPool.getInstance().isThreadUnbound()) {
			markTaggedItemsForResync();
			bResetBodyDoc = true;
		}
		else {
			try {
				saveMetaInfo(true);
			} catch (Exception e) {
				if( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1546, 0, "Unexpected exception saving meta info is causing this " + req.command + " request to be aborted", e);
				}
				
				bResetBodyDoc = true;
			}
		}

		// An error body replaces whatever the handler built. Sync gets status 5 and the folder
		// commands get status 6. Unknown roots already carry a 500 and get no body here.
		if (bResetBodyDoc) {
			if( "Sync".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "5");
			} else if( "FolderSync".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderCreate".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderCreate");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderDelete".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderDelete");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			} else if( "FolderUpdate".equals(el.getNodeName()) ) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderUpdate");
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "6");
			}
			// The sync key "NA" is recorded on the session as the returned key, so no new key is
			// handed to the client.
			res.syncKey = "NA";

			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(
					TravelerServletUtil.getMoreString(res.syncKey) );
			}
		}
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleActiveSyncBody", 1599, 0);
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////
	protected void handleSync() throws IOException, MessagingException, ComponentStoppedException {
		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1631, 0);
		}

		NodeList childNodes = req.bodyDoc.getDocumentElement().getChildNodes();
		int childNodesLength = childNodes.getLength();

		// For windowing size we'll use the max maxretrieve count
		int maxRetrieveCount = Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt();
		// The window defaults to the configured maximum whenever the request has no WindowSize.
		int windowSizeGlobal = maxRetrieveCount;
		
		for( int i=0 ; i<childNodesLength ; i++ ) {
			Node n = childNodes.item(i);
			if( "WindowSize".equals(n.getNodeName()) ) {
				// Only the first WindowSize element counts, and it is capped at the configured
				// maximum retrieve count. Non-numeric text makes parseInt throw
				// NumberFormatException.
				windowSizeGlobal = Integer.parseInt(n.getTextContent());
				if (windowSizeGlobal > maxRetrieveCount) {
					windowSizeGlobal = maxRetrieveCount;
				}
				break;
			}
		}

		/**
		 * Send a proper error code to force an additional FolderSync if the client synced before FolderSync or the folder change flag is set.
		 */
		if (isFourPartSlowSyncRequired() == false) {
			String fsAnchor = lastAnchors.get("fs");
			// A missing folder-sync anchor counts as 0, which means no FolderSync has run yet.
			int lastFolderKey = fsAnchor != null ? Integer.parseInt(fsAnchor) : 0;

			// Versions are compared as integers, so 121 means protocol 12.1. Older clients never
			// get the forced-FolderSync status.
			if (AS_PROTOCOL_VERSION_12_1 <= activeSyncVersion) {
				boolean isFolderSyncNeededFirst = false;
				
				// Case 1: This client has not run a FolderSync yet.
				if (lastFolderKey <= 0) {
					isFolderSyncNeededFirst = true;
					
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1694, 0, 
								"Try to force FolderSync with AS version " + activeSyncVersion + " using the ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") status code because folder sync key is " + lastFolderKey + ".");
					}
				}
				// Case 2: There is a folder change flag set on the listener.
				else {
					Listener listener = ListenerStore.getInstance().getRecord(req.userId, req.deviceId);
	
					if (null != listener) {
						ChangeFlags flags = listener.getChangeFlags();
						
						// Any non-zero folder flag on the listener forces a FolderSync first.
						// Without a listener record, this check is skipped.
						if (0 != flags.folder) {
							isFolderSyncNeededFirst = true;
							
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1708, 0, 
										"Try to force FolderSync with AS version " + activeSyncVersion + " using the ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") status code because the folder change flag is set.");
							}
						}
					}
				}
				
				if (isFolderSyncNeededFirst) {
					res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync"); 
					// Status 12 is the folder-sync-first code named in the log text. The client is
					// expected to run FolderSync before syncing again.
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "AirSync:", "12");
					res.syncKey = "NA";
					
					SessionInfo session = amgr.getSession();
					if (null != session) {
						session.setASSyncKeyResponse(
							TravelerServletUtil.getMoreString(res.syncKey) );
					}
					// Returns before any collection is processed. The caller still saves or resets
					// meta info afterwards.
					return;
				}
			}
		}
		
		boolean mustSendBody = false;
		boolean getChanges = true;
		int countChangesD2S = 0;
		int countChangesS2D = 0;
		
		for( int resKeyIndex=0 ; resKeyIndex<childNodesLength ; resKeyIndex++ ) {
			Node nSync = childNodes.item(resKeyIndex);
			NodeList collectionList = nSync.getChildNodes();
			int collectionsCount = collectionList.getLength();
	
			List<String> reqOrder = new ArrayList<String>();
	
			if( "Collections".equals(nSync.getNodeName()) ) {
				// The response document is rebuilt for each Collections element, so only the last
				// one survives.
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
				Element respCollections = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Collections", "AirSync:");
	
				for( int i=0 ; i<collectionsCount ; i++ ) {
					Node n = nSync.getChildNodes().item(i);
					if( "Collection".equals(n.getNodeName()) ) {
						NodeList nlCollectionChildren = n.getChildNodes();
						for( int j=0 ; j<nlCollectionChildren.getLength() ; j++ ) {
							Node nCollectionChild2 = nlCollectionChildren.item(j);
	
							if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
								// Request order is recorded by CollectionId so that results can be
								// put back in that order.
								reqOrder.add(nCollectionChild2.getTextContent());
								break;
							}
						}
	
						// One empty response Collection is added per request Collection, in
						// request order, ready to be filled in by index later.
						ActiveSyncDTD.DTD.makeSubelement(respCollections, "Collection", "AirSync:");
					} else {
						if( XLog.isLoggable(XLog.SEVERE) ) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1773, 0, "Unknown tag in Collections: "+n.getNodeName());
						}
					}
				}
				
				List<String> priorityFolderList = null;
				
				// Are priority folders enabled.
				Boolean enabled = Configuration.NTS_AS_PRIORITY_FOLDER_ENABLED.getBoolean();
				// The configured list is lower-cased, but CollectionId text is compared exactly as
				// sent.
				String pFList = Configuration.NTS_AS_PRIORITY_FOLDER_LIST.getString().toLowerCase(Locale.ENGLISH);
				
				// Only need to create the priority folder list if more than one folder is being synced
				if ( ( enabled && (pFList.length() != 0) && (collectionsCount > 1) ) ) {
					if( XLog.isLoggable(XLog.FINEST) ) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1784, 0, 
								"Priority folder list " + pFList );
					}
					priorityFolderList = StringUtil.convertStringsToStringList(pFList, ',');
				}
				
				List<Integer> priorityFolderIndexList = new ArrayList<Integer>();
				NodeList collectionListResponse = respCollections.getChildNodes();
				
				// Handle priority folders first if they are enabled and are defined.
				if (priorityFolderList != null && !priorityFolderList.isEmpty()) {
					String pFolder = "";
					Listener listener = ListenerStore.getInstance().getRecord(req.userId, req.deviceId);
					
					if (null != listener) {
						boolean bFoundPFolder = false;
						// The listener picks the starting position in the priority list. Each
						// later position also comes from the listener, so the visiting order is
						// whatever it decides.
						int index = listener.getNextPriorityFolder(priorityFolderList);
						
						for ( int j = 0; 
							  (j < priorityFolderList.size()) && !ThreadPool.getInstance().isThreadUnbound();
							  j++) {
						
							// Get the next priority folder
							pFolder = priorityFolderList.get(index);
							if( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1806, 0, 
										"Searching for priority folder " + pFolder);
							}
							// Stops scanning collections after the first match for the current
							// priority folder.
							for( int i=0 ; (i<collectionsCount) && !bFoundPFolder ; i++ ) {
								Node n = nSync.getChildNodes().item(i);
								if( "Collection".equals(n.getNodeName()) ) {
									
									// Check if this is the priority folder
									NodeList nlCollectionChildren = n.getChildNodes();
									for( int nColCount=0 ; nColCount<nlCollectionChildren.getLength() ; nColCount++ ) {
										Node nCollectionChild2 = nlCollectionChildren.item(nColCount);
										
										if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
											if (pFolder.equals(nCollectionChild2.getTextContent())) {
												// Save off where the priority folder is for later processing
												priorityFolderIndexList.add(i);
												bFoundPFolder = true;
												
												// Find the index from the requested order
												int reqIndex = reqOrder.indexOf(nCollectionChild2.getTextContent());
												
												// Response Collection elements were created in
												// request order, so the request-order index places
												// this result in the matching slot. Processing
												// priority folders first therefore never reorders
												// the response.
												Element elCollection = (Element) collectionListResponse.item(reqIndex);
												SyncCollectionResults syncCollectionResults = handleSyncCollection(n, elCollection, req.deviceType, windowSizeGlobal, reqIndex);
												
												// If the collection set the flag to abort the response, we MUST not send the response!
												if( syncCollectionResults.abortResponse ) {
													// An aborting collection ends handling right away.
													// The response document is left as it stands, and
													// the counters gathered so far are dropped.
													return;
												}
												
												mustSendBody = mustSendBody || syncCollectionResults.mustSendBody;
												// Changes are treated as requested only if every
												// processed collection asked for them.
												getChanges = getChanges && syncCollectionResults.getChanges;
												countChangesD2S += syncCollectionResults.changesD2S;
												countChangesS2D += syncCollectionResults.changesS2D;
												// Each collection's server-to-device count is taken
												// out of the shared window, so later collections
												// only get what is left. For example, with a window
												// of 100, if the first folder sends 30 items, the
												// next one is handed 70.
												windowSizeGlobal -= syncCollectionResults.changesS2D;
												
												if(XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1839, 0, 
														"Syncing priority folder " + pFolder + " # docs found: " +  syncCollectionResults.changesS2D);
												}
												break;
											}
											// Only the first CollectionId of a Collection is
											// compared, whether or not it matched.
											break;
										}
									}
								}
							}

							// Break out if we are done
							if (windowSizeGlobal == 0) {
								break;
							}
							
							// Resets the found flag so that the search for the next priority
							// folder starts over.
							bFoundPFolder = false;
							
							// Get the next priority folder in the list
							index = listener.getNextPriorityFolder(priorityFolderList, index);
						}
					}
				}
				
				// Add in the rest of the collections
				for( int i=0 ; i<collectionsCount && !ThreadPool.getInstance().isThreadUnbound(); i++ ) {
					Node n = nSync.getChildNodes().item(i);
					
					if( "Collection".equals(n.getNodeName()) ) {
						
						// Check if this is in the priority folder list.
						if ((priorityFolderList != null) && !priorityFolderList.isEmpty()) {
	
							// Skip it if this folder is in the priority list
							if (priorityFolderIndexList.contains(i)) {
	
								continue;
							}
						}
						
						// Get the collection id from the request
						NodeList nlCollectionChildren = n.getChildNodes();
						for( int j=0 ; j<nlCollectionChildren.getLength() && !ThreadPool.getInstance().isThreadUnbound(); j++ ) {
							Node nCollectionChild2 = nlCollectionChildren.item(j);
							
							if( "CollectionId".equals(nCollectionChild2.getNodeName()) ) {
								int reqIndex = reqOrder.indexOf(nCollectionChild2.getTextContent());
								
								Element elCollection = (Element) collectionListResponse.item(reqIndex);
								SyncCollectionResults syncCollectionResults = handleSyncCollection(n, elCollection, req.deviceType, windowSizeGlobal, reqIndex);
								
								// If the collection set the flag to abort the response, we MUST not send the response!
								if( syncCollectionResults.abortResponse ) {
									return;
								}
								mustSendBody = mustSendBody || syncCollectionResults.mustSendBody;
								getChanges = getChanges && syncCollectionResults.getChanges;
								countChangesD2S += syncCollectionResults.changesD2S;
								countChangesS2D += syncCollectionResults.changesS2D;
								windowSizeGlobal -= syncCollectionResults.changesS2D;
								if( XLog.isLoggable(XLog.FINEST) ) {
									if (0 < syncCollectionResults.changesS2D) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1894, 0, "Syncing folder " + i + " # docs found: " +  syncCollectionResults.changesS2D);
									}
								}
							}
						}
					} else {
						if( XLog.isLoggable(XLog.SEVERE) ) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1901, 0, "Unknown tag in Collections: "+n.getNodeName());
						}
					}
				}
			} else if( "Wait".equals(nSync.getNodeName()) || "HeartbeatInterval".equals(nSync.getNodeName()) ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1910, 0, "Tag " + nSync.getNodeName() + " was encountered which is valid here, but Traveler already parsed it in the NTSServletRequestSerializable, so there is nothing to do with it here.");
				}
			} else if( "Partial".equals(nSync.getNodeName()) ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1915, 0, "Tag Partial was encountered which is valid here, but Traveler already converted into the full message in WorkManager, so there is nothing to do with it here.");
				}
			} else if( "Version".equals(nSync.getNodeName()) ||
					   "WindowSize".equals(nSync.getNodeName()) ) {
				// Known tags that need no handling here
			}
			else {
				if( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1921, 0, "Unknown tag in Sync: "+nSync.getNodeName());
				}
			}
		}
		//
		// Handle the special logic for suppressing an empty response.
		//  The empty response is returned when all of the following conditions are true:
		//    - A version >= 12.1 is in use.
		//    - Changes were requested.
		//    - 0 == countChangesS2D and 0 == countChangesD2S.
		//    - No collection required the body to be sent.
		//  If in addition the request wait is > 0 and neither the X-SetTravelerCookie nor the X-SetFailoverCookie
		//  request header is set, the request is flagged to be requeued.
		if ( ( (AS_PROTOCOL_VERSION_12_1 <= activeSyncVersion) && getChanges && (0 == countChangesD2S) && (0 == countChangesS2D) && !mustSendBody ) ) {
			// With a positive wait and neither cookie header present, the request is requeued
			// rather than answered.
			if ( (0 < req.syncWait) && !req.headers.containsKey("X-SetTravelerCookie") && !req.headers.containsKey("X-SetFailoverCookie") ) {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1933, 0, 
						"Protocol version is " + activeSyncVersion + ", changes were requested, there were no changes, " + 
						"X-SetTravelerCookie" + "request header was not set, " + 
						"X-SetFailoverCookie" + "request header was not set, and this request was a " + req.syncOriginator + " request " +
						"with a wait of " + req.syncWait + "s, so set the flag to have this request requeued as we don't need to respond to it now." );
				}
				
				res.isRequeueRequest = true;
			} else {
				if( XLog.isLoggable(XLog.FINEST) ) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1953, 0, 
						"Protocol version is " + activeSyncVersion + ", changes were requested, and there were no changes, so send back the empty response to save bandwitdh." );
				}
			}

			// Clearing both the document and the raw body makes the response empty.
			res.bodyDoc = null;
			res.body = null;
		}

		if( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSync", 1961, 0);
		}
	}

  /**
   * Handles one Collection of a Sync request. It reads the client's key and Options, keeps the
   * stored client dev inf in step, picks the new key and status, applies changes in both
   * directions, and writes the collection's reply into elCollection. resKeyIndex is this
   * collection's slot in the response key list.
   */
  private SyncCollectionResults handleSyncCollection(Node collection, Element elCollection, DeviceType devType,
      int windowSizeGlobal, int resKeyIndex) throws IOException, MessagingException, ComponentStoppedException
  {
    String syncKey = "0";
    String collectionId = null;
    boolean bClientSentCollectionId = true;
    String colClass = null;
    final int maxRetrieveCount = Configuration.NTS_AS_MAX_RETRIEVE_COUNT.getInt();
    int windowSize = maxRetrieveCount;
    Map<String,List<String>> options = null;
    Node nodeCommands = null;
    Node nodeOptions = null;
    final SyncCollectionResults syncCollectionResults = new SyncCollectionResults();
    syncCollectionResults.getChanges = AS_PROTOCOL_VERSION_12_0 <= activeSyncVersion;
    
    NodeList nlCollectionChildren = collection.getChildNodes();
    for (int i = 0; i < nlCollectionChildren.getLength(); i++)
    {
      Node node = nlCollectionChildren.item(i);
      String nodeName = node.getNodeName();
      if ("SyncKey".equals(nodeName))
        syncKey = node.getTextContent();
      else if ("CollectionId".equals(nodeName))
        collectionId = node.getTextContent();
      else if ("Class".equals(nodeName))
        colClass = node.getTextContent();
      else if ("GetChanges".equals(nodeName))
        syncCollectionResults.getChanges = !"0".equals(node.getTextContent());
      else if ("WindowSize".equals(nodeName))
        windowSize = Integer.parseInt(node.getTextContent());
      else if ("Options".equals(nodeName))
      {
        nodeOptions = node;
        options = convertNodeList2TextMap(node.getChildNodes());
      }
      else if ("Commands".equals(nodeName))
        nodeCommands = node;
    }
    
    if (null == syncKey || syncKey.isEmpty())
      syncKey = "0";

    // The collection is answered with only MoreAvailable when the global window is used up (below
    // 1) and the client sent no Commands to apply. In that case the sync key is not advanced.
    final boolean bShortCircuitForWindowSizeGlobal = 1 > windowSizeGlobal && null == nodeCommands;
    // Client dev inf is not read or stored for Apple or Outlook devices. For the others it is
    // skipped only on the short-circuit path, and even then not when Options were sent, so new
    // Options are still saved.
    if (!devType.isAppleActiveSyncDevice() && !devType.isOutlookDevice() &&
        (!bShortCircuitForWindowSizeGlobal || null != options))
    {
      long timeStartClientDevInf = System.currentTimeMillis();
      Node nodeDevInfDataStore = null;
      Node nodeDevInfOptions = null;
      if (null != clientDevInf && !clientDevInf.isEmpty())
      {
        // Migrate client dev inf that is still stored in the old <Sync> format.
        if (clientDevInf.startsWith("<Sync"))
        {
          try
          {
            Document clientDevInfDocOld = XML.decode(new StringReader(clientDevInf));
            if (null != clientDevInfDocOld)
            {
              String clientDevInfOld = clientDevInf;
              Document clientDevInfDocNew = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
              NodeList nlCollection = clientDevInfDocOld.getElementsByTagName("Collection");
              for (int i = 0; i < nlCollection.getLength(); i++)
              {
                Node nodeDevInfCollection = nlCollection.item(i);
                Node nodeDevInfCollectionIdOld = null;
                Node nodeDevInfOptionsOld = null;
                NodeList nlDevInfCollectionChildren = nodeDevInfCollection.getChildNodes();
                for (int j = 0; j < nlDevInfCollectionChildren.getLength(); j++)
                {
                  if ("CollectionId".equalsIgnoreCase(nlDevInfCollectionChildren.item(j).getNodeName()))
                    nodeDevInfCollectionIdOld = nlDevInfCollectionChildren.item(j);
                  else if ("Options".equalsIgnoreCase(nlDevInfCollectionChildren.item(j).getNodeName()))
                    nodeDevInfOptionsOld = nlDevInfCollectionChildren.item(j);
                }
                // A Collection lacking either CollectionId or Options is dropped during migration.
                if (null != nodeDevInfCollectionIdOld && null != nodeDevInfOptionsOld)
                {
                  Element elDataStore = DevInfDTD.DTD.makeSubelement(clientDevInfDocNew.getDocumentElement(),
                      "DataStore", "syncml:devinf");
                  DevInfDTD.DTD.makeSubelement(elDataStore,
                      "SourceRef", "syncml:devinf",
                      nodeDevInfCollectionIdOld.getTextContent());
                  DevInfDTD.DTD.makeSubelement(elDataStore,
                      "DisplayName", "syncml:devinf",
                      nodeDevInfCollectionIdOld.getTextContent());
                  Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
                      "CTCap", "syncml:devinf");
                  DevInfDTD.DTD.makeSubelement(elCTCap,
                      "CTType", "syncml:devinf", "ExchangeActiveSync");
                  elCTCap.appendChild(clientDevInfDocNew.importNode(nodeDevInfOptionsOld.cloneNode(true), true));
                }
              }
              clientDevInf = XML.encode(clientDevInfDocNew);
              needToSaveClientDevInf = true;
              saveMetaInfo = true;
              if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                    2393, 0, "Client Dev Inf was migrated (took " +
                        (System.currentTimeMillis() - timeStartClientDevInf) +
                        "ms) from " + clientDevInfOld + " to " + clientDevInf);
            }
            // Clearing the cached document forces the migrated text to be parsed again just below.
            // This clearing also runs when the old text could not be decoded.
            clientDevInfDoc = null;
          }
          catch (SAXException e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2402, 0, "Unable to parse old client dev inf as XML or migrate it: " + clientDevInf, e);
          }
          catch (Exception e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2406, 0, "Unknown exception trying to migrate old client dev inf XML: " + clientDevInf, e);
          }
        }
        // The document is parsed once and then cached in clientDevInfDoc. Later collections in the
        // same session reuse the cached document and the two maps.
        if (null == clientDevInfDoc)
        {
          try
          {
            clientDevInfDoc = XML.decode(new StringReader(clientDevInf));
          }
          catch (SAXException e)
          {
            if (XLog.isLoggable(XLog.WARNING))
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                  2418, 0, "Unable to parse client dev inf as XML: " + clientDevInf, e);
          }
          if (null != clientDevInfDoc)
          {
            nodeDevInf = clientDevInfDoc.getDocumentElement();
            NodeList nlDataStore = clientDevInfDoc.getElementsByTagName("DataStore");
            for (int i = 0; i < nlDataStore.getLength(); i++)
            {
              nodeDevInfDataStore = nlDataStore.item(i);
              Node nodeDevInfSourceRef = null;
              NodeList nlDataStoreChildren = nodeDevInfDataStore.getChildNodes();
              for (int j = 0; j < nlDataStoreChildren.getLength(); j++)
              {
                Node nodeDevInfDataStoreChild = nlDataStoreChildren.item(j);
                if ("SourceRef".equalsIgnoreCase(nodeDevInfDataStoreChild.getNodeName()))
                  nodeDevInfSourceRef = nodeDevInfDataStoreChild;
                else if ("CTCap".equalsIgnoreCase(nodeDevInfDataStoreChild.getNodeName()))
                {
                  NodeList nlCTCapChildren = nodeDevInfDataStoreChild.getChildNodes();
                  for (int k = 0; k < nlCTCapChildren.getLength(); k++)
                  {
                    Node nodeDevInfCTCapChild = nlCTCapChildren.item(k);
                    if ("Options".equalsIgnoreCase(nodeDevInfCTCapChild.getNodeName()))
                      nodeDevInfOptions = nodeDevInfCTCapChild;
                  }
                }
              }
              // Only DataStores that have both a SourceRef and Options are indexed. A later
              // DataStore with the same SourceRef replaces the earlier entry.
              if (null != nodeDevInfSourceRef && null != nodeDevInfOptions)
              {
                clientDevInfDataStoreMap.put(nodeDevInfSourceRef.getTextContent(), nodeDevInfDataStore);
                clientDevInfOptionsMap.put(nodeDevInfSourceRef.getTextContent(), nodeDevInfOptions);
              }
            }
          }
        }
        // The entries are removed rather than read, so a collection repeated in one request does
        // not find a stale node. When Options change, the entries are put back further down.
        nodeDevInfDataStore = clientDevInfDataStoreMap.remove(collectionId);
        nodeDevInfOptions = clientDevInfOptionsMap.remove(collectionId);
      }

      // Setup Options or use existing saved values.
      if (null == options)
      {
        if (null == nodeDevInfOptions)
        {
          // No options was sent and nothing saved. Log this as fine.
          if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2473, 0, "<Options> not specified on the request for collection ID " +
                    collectionId + " with sync key " + syncKey + " for ActiveSync version " +
                    activeSyncVersion + ", and <Options> is not present in the saved client dev inf (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) + "ms), so there is no <Options> information available");
        }
        else
        {
          // No options was sent but something was saved. Log this as finest.
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2481, 0, "<Options> not specified on the request for collection ID " +
                    collectionId + " with sync key " + syncKey + " for ActiveSync version " +
                    activeSyncVersion + ", so it was set (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) +
                    "ms) from saved client dev inf");
          options = convertNodeList2TextMap(nodeDevInfOptions.getChildNodes());          
        }
      }
      else if (null != clientDevInfDoc && null != nodeDevInf && null != nodeOptions)
      {
        // Options was sent and a client dev inf already exists, so update its data store for this collection.
        final Document newClientDevInfDoc = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
        Element elDataStore = DevInfDTD.DTD.makeSubelement(newClientDevInfDoc.getDocumentElement(),
            "DataStore", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "SourceRef", "syncml:devinf", collectionId);
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "DisplayName", "syncml:devinf", collectionId);
        Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
            "CTCap", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elCTCap,
            "CTType", "syncml:devinf", "ExchangeActiveSync");
        elCTCap.appendChild(newClientDevInfDoc.importNode(nodeOptions.cloneNode(true), true));
        Node newDataStoreNode = clientDevInfDoc.importNode(elDataStore.cloneNode(true), true);
        if (null != nodeDevInfDataStore)
          nodeDevInf.replaceChild(newDataStoreNode, nodeDevInfDataStore);
        else
          nodeDevInf.appendChild(newDataStoreNode);
        String newClientDevInf = XML.encode(clientDevInfDoc);
        // The document is re-encoded and compared with the stored text, so a save is requested
        // only when the Options really changed.
        if (!clientDevInf.equals(newClientDevInf))
        {
          if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2516, 0, "Client Dev Inf for collection ID " + collectionId + " updated (took " +
                    (System.currentTimeMillis() - timeStartClientDevInf) +
                    "ms) from " + clientDevInf + " to " + newClientDevInf);
          clientDevInf = newClientDevInf;
          clientDevInfDataStoreMap.put(collectionId, newDataStoreNode);
          clientDevInfOptionsMap.put(collectionId, nodeOptions);
          needToSaveClientDevInf = true;
          saveMetaInfo = true;
        }
      }
      // No client dev inf exists but something was sent this time, so save it.
      else if (null != nodeOptions)
      {
        clientDevInfDoc = DevInfDTD.DTD.newDocument("syncml:devinf", "DevInf");
        Element elDataStore = DevInfDTD.DTD.makeSubelement(clientDevInfDoc.getDocumentElement(),
            "DataStore", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "SourceRef", "syncml:devinf", collectionId);
        DevInfDTD.DTD.makeSubelement(elDataStore,
            "DisplayName", "syncml:devinf", collectionId);
        Element elCTCap = DevInfDTD.DTD.makeSubelement(elDataStore,
            "CTCap", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(elCTCap,
            "CTType", "syncml:devinf", "ExchangeActiveSync");
        elCTCap.appendChild(clientDevInfDoc.importNode(nodeOptions.cloneNode(true), true));
        nodeDevInf = clientDevInfDoc.getDocumentElement();
        clientDevInf = XML.encode(clientDevInfDoc);
        clientDevInfDataStoreMap.put(collectionId, elDataStore);
        clientDevInfOptionsMap.put(collectionId, nodeOptions);
        needToSaveClientDevInf = true;
        saveMetaInfo = true;
        if (XLog.isLoggable(XLog.FINEST))
          XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2551, 0, "Client Dev Inf for collection ID " + collectionId + " created (took " +
                  (System.currentTimeMillis() - timeStartClientDevInf) + "ms): " + clientDevInf);
      }
    }

    // Short circuit handling if WindowSizeGlobal indicates need to ask client to wait and client is not sending anything to Traveler.
    if (bShortCircuitForWindowSizeGlobal)
    {
      if (null != colClass || activeSyncVersion < AS_PROTOCOL_VERSION_12_1)  // Class is written for versions before 12.1 or when the client sent one.
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "Class", "AirSync:", colClass);
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:", syncKey);
      if (bClientSentCollectionId)
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:", collectionId);
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:", "1");
      ActiveSyncDTD.DTD.makeSubelement(elCollection, "MoreAvailable", "AirSync:");
      if (XLog.isLoggable(XLog.FINEST))
        XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2576, 0, "WindowSizeGlobal (" + windowSizeGlobal +
            ") indicates we can't add any more responses and there are no Commands in this request, " +
            "so just setting MoreAvailable and exiting without changing the sync key.  Class:" +
            colClass + ", CollectionID:" + collectionId + ", Client SyncKey:" + syncKey);
      syncCollectionResults.mustSendBody = true;
      return syncCollectionResults;
    }

    // A sync key of zero never gets changes, whatever GetChanges says.
    if ("0".equals(syncKey))
      syncCollectionResults.getChanges = false;
    
    // Without a CollectionId, the Class is mapped to a fixed ID: Calendar to 3, Contacts to 2 and
    // Tasks to 5. Any other class falls back to "0" after a severe log.
    if (null == collectionId)
    {
      // Derive the CollectionId from the Class; it is then left out of the response.
      bClientSentCollectionId = false;
        if ("Calendar".equals(colClass))
          collectionId = "3";
        else if ("Contacts".equals(colClass))
          collectionId = "2";
        else if ("Tasks".equals(colClass))
          collectionId = "5";
        else {
          if (XLog.isLoggable(XLog.SEVERE)) {
             XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2613, 0, "Collection ID was null and Class " + colClass +
                " is an unknown Collection class!");
          } // End if the Severe level is loggable
          collectionId = "0";
        }
    }

    final SessionInfo session = amgr.getSession();
    if (null != session)
      session.setCollectionId(collectionId);

    //
    // Read this collection's last sync key; a client sync key of zero resets it.
    //
    final int lastKeyOriginal = parseLastSyncKey( collectionId );
    int lastKey;
    // A client key of zero also writes "0" into lastAnchors for this collection.
    if ("0".equals(syncKey))
    {
      lastKey = 0;
      lastAnchors.put(collectionId, "0");
    }
    else
      lastKey = lastKeyOriginal;

    // Parse the last retrieve count.
    int retrieveCount = parseLastRetrieveCount( collectionId );
    // A stored count below 1, meaning none or invalid, starts at the configured maximum.
    if (1 > retrieveCount)
      retrieveCount = maxRetrieveCount;
    final int retrieveCountSaved = retrieveCount;

    // This parse throws NumberFormatException for a key that is not numeric.
    int intSyncKey = Integer.parseInt( syncKey );

    String newKeyNoChanges = null;
    String newKey = null;
    String newStatus = null;
    boolean slowSync = false;
    boolean resumeSync = false;
    boolean errorSync = false;
    boolean mismatchSync = false;

    // Without Options a non-initial sync is answered with an error that resets the sync key.
    if (null == options &&
        !"0".equals(syncKey) && !"-1".equals(syncKey) && !"-2".equals(syncKey) &&
        (AS_PROTOCOL_VERSION_12_0 <= activeSyncVersion || !"2".equals(collectionId)))
    {  
      if (XLog.isLoggable(XLog.WARNING)) {
        XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2666, 0,
            "No <Options> on the request for collection ID " + collectionId +
            " with sync key " + syncKey + " for ActiveSync version " +
            activeSyncVersion + " and nothing saved in client Dev Inf, so resetting to sync key zero.");
      }
      newKey = "0";
      newStatus = "3";
      errorSync = true;
      syncCollectionResults.mustSendBody = true;
    }
    else if (intSyncKey == 0)
    {
      newKey = "2";
      newStatus = "1";
      slowSync = true;
      syncCollectionResults.mustSendBody = true;
    }
    // The client confirmed the last response.
    else if (lastKey == intSyncKey)
    {
      // The client echoed the key the server last issued, so the next key is one higher, e.g. a
      // client key of 7 gives 8. The unchanged key 7 is kept in newKeyNoChanges so it can be sent
      // back if nothing moves in either direction.
      newKeyNoChanges = Integer.toString( intSyncKey );
      newKey = Integer.toString( intSyncKey + 1 );
      newStatus = "1";

      // Adjust the retrieveCount if successfully sync'd
      if (retrieveCount * 2 < maxRetrieveCount)
        retrieveCount = (retrieveCount * 2);
      else
        retrieveCount = maxRetrieveCount;
    }
    // The client repeats its previous sync key, so this is a retry of the last response.
    else if (lastKey == (intSyncKey + 1))
    {
      newKey = Integer.toString( intSyncKey + 1 );
      newStatus = "1";
      resumeSync = true;

      //
      // Halve the retrieveCount, since the client did not accept the last response.
      //
      if (retrieveCount >= 2)
      {
        retrieveCount = retrieveCount / 2;
        if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2706, 0, "Client didn't receive or didn't like something in the last message, " +
              "so retrieving at most " + retrieveCount + " items.");
      }
      else
      {
        retrieveCount = 1;
        if (XLog.isLoggable(XLog.FINER))
          XLog.zIMPLfiner("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
              2712, 0, "Client didn't receive or didn't like something in the last message, " +
              "so retrieving at most one item.");
      }

    }
    else
    {
      newKey = "0";
      newStatus = "3";
      errorSync = true;
      mismatchSync = true;
      syncCollectionResults.mustSendBody = true;
    }

    // Save original value for later comparison
    int retrieveCountOriginal = retrieveCount;
    
    // Compute the retrieve count given windowSize from request and windowSizeGlobal from request params.
    if (windowSize < retrieveCount)
      retrieveCount = windowSize;
    if (windowSizeGlobal < retrieveCount)
      retrieveCount = windowSizeGlobal;
    if (retrieveCount < 0)
      retrieveCount = 0;

    if (errorSync)
    {
      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
            2751, 0,
            "Sync Key Mismatch causing a slow sync. Class:" + colClass +
            ", CollectionID:" + collectionId + ", Last Key(modified):" + lastKey +
            ", Last Key(original):" + lastKeyOriginal + ", Client Key:" + intSyncKey +
            ", New Key:" + newKey + ", Status: " + newStatus + ", Retrieve Count Original:" +
            retrieveCountOriginal + ", Retrieve Count Adjusted:" + retrieveCount +
            ", Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
      }
    }
    else if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
          2759, 0, "Class:" + colClass +
          ", CollectionID:" + collectionId + ", Last Key(modified):" + lastKey +
          ", Last Key(original):" + lastKeyOriginal + ", Client Key:" + intSyncKey +
          ", New Key:" + newKey + ", Status: " + newStatus + ", Retrieve Count Original:" +
          retrieveCountOriginal + ", Retrieve Count Adjusted:" + retrieveCount +
          ", Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
    }
    // The folder anchor "fs" tells whether a FolderSync has happened. A missing or non-positive
    // anchor counts as no FolderSync.
    String fsAnchor = lastAnchors.get("fs");
    int lastFolderKey = fsAnchor != null ? Integer.parseInt(fsAnchor) : 0;
    // Without a folder sync, ask clients of version 12.1 and later to run FolderSync first.
    if ( (lastFolderKey <= 0) && (AS_PROTOCOL_VERSION_12_1 <= activeSyncVersion))
    {
    	if (XLog.isLoggable(XLog.FINEST))
    		XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
    				2771, 0, "Try to force folderSync with AS version "+activeSyncVersion +
    				" using the "+"ActiveSyncConstants.ERROR_SYNC_FOLDER_SYNC_FIRST (" + "12" + ") Status code.");
    	// Only the status is overridden. The sync key chosen above is still written.
    	newStatus = "12";
    }


      // Write off the response header...

      if (null != colClass || activeSyncVersion < AS_PROTOCOL_VERSION_12_1)  // Class is written for versions before 12.1 or when the client sent one.
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "Class", "AirSync:", colClass);

      Element elSyncKey = null;
      // On error this is true only when the new key is "0", which both error branches set, so in
      // practice the SyncKey is always written.
      if (!errorSync || (errorSync && "0".equals(newKey)))
        elSyncKey = ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:", newKey);

      if (bClientSentCollectionId)
        ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:", collectionId);

      ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:", newStatus);

      // Exchange changes with the device only if the sync had no error.
      if (!errorSync)
      {
        int infoTypeID = ActiveSyncConstants.convertCollectionIDToType( collectionId );
        String infoString = convertTypeToTypeString(infoTypeID);
        boolean forceMoreAvailable = false;
        Element elMoreAvailable = null;
        // MoreAvailable is added up front only for status 1. The sync handlers get it unless the
        // calendar changes forced MoreAvailable, in which case they get null.
        if ("1" == newStatus)
          elMoreAvailable = ActiveSyncDTD.DTD.makeSubelement(elCollection, "MoreAvailable", "AirSync:");

        Set<String> clientChanges = new HashSet<String>();

        // Apply the changes sent by the client.
        if( nodeCommands != null) {
          Element responses = ActiveSyncDTD.DTD.makeSubelement( elCollection, "Responses", "AirSync:");

          if (isIgnoreDB(infoString, "All"))
            handleIgnoreChangeFromDevice(nodeCommands, responses);
          else if(infoTypeID == ActionConstants.FIELD_TYPE_EVENT_ID)
            forceMoreAvailable = handleEventChanges(collectionId, options, nodeCommands, infoString, clientChanges, responses, devType);
          else
            handleChanges(collectionId, options, nodeCommands, infoString, clientChanges, responses);

          // This counts the child nodes of Commands, one per client command. A nonzero count stops
          // the key from staying unchanged below.
          syncCollectionResults.changesD2S += nodeCommands.getChildNodes().getLength();
        }

        Element elCommands = ActiveSyncDTD.DTD.makeSubelement(elCollection, "Commands", "AirSync:");
        // The GetChanges flag may be switched off for ignored databases, and the handlers receive
        // the resulting value.
        syncCollectionResults.getChanges = handleIgnoreDBs(infoTypeID, syncCollectionResults.getChanges);

        try
        {

					if ( infoTypeID == ActionConstants.FIELD_TYPE_EMAIL_ID)
					{
						syncCollectionResults.changesS2D = handleEmailSync(elCollection, elCommands, slowSync, resumeSync, collectionId,
								options, syncCollectionResults.getChanges, windowSizeGlobal,
								retrieveCount, forceMoreAvailable, forceMoreAvailable ? null : elMoreAvailable,
										lastFolderKey <= 0, intSyncKey, syncCollectionResults);
					}
					else
					{
						syncCollectionResults.changesS2D = handlePIMSync(elCollection, elCommands, slowSync, resumeSync, collectionId,
								options, infoTypeID, infoString, syncCollectionResults.getChanges, clientChanges, windowSizeGlobal,
								retrieveCount, forceMoreAvailable, forceMoreAvailable ? null : elMoreAvailable, lastFolderKey <= 0,
								syncCollectionResults);
					}
        }
        catch (Exception e)
        {
          if (XLog.isLoggable(XLog.SEVERE))
            XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
                2873, 0, "Unexpected exception processing collectionID " +
                collectionId + " is causing this " + req.command + " request to be aborted by returning status " +
                "ActiveSyncConstants.ERROR_SYNC_SERVER_ERROR (" + "5" + ")", e);
          syncCollectionResults.abortResponse = true;
        }
        // The abort flag can be set by the exception above or by a handler. Either way, the whole
        // Sync body is replaced by a lone Status 5 and the key is reported as "NA".
        if (syncCollectionResults.abortResponse)
        {
          // Build a simple error response and return from the sync command processing.
          res.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
          ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(),
              "Status", "AirSync:", "5");
          res.syncKey = "NA";
          if (null != session)
            session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));
          return syncCollectionResults;
        }
        // An empty Commands element is removed so that no empty Commands appears in the response.
        if (!elCommands.hasChildNodes())  // Drop an empty Commands element.
          elCollection.removeChild(elCommands);
      }
      else
      {
        res.syncKey = "NA";
        if (null != session)
          session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));
      }

      // Update sync key.

      // A result of -1 resets the folder anchor and the anchors of the default collections.
      if (syncCollectionResults.changesS2D == -1)
      {
        if( isFourPartSlowSyncRequired()) {
          setAnchor("fs", serializeNewAnchor("-1", maxRetrieveCount));
        } else {
          setAnchor("fs", serializeNewAnchor("0", maxRetrieveCount));
        }
        setAnchor("4", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("3", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("2", serializeNewAnchor("2011", maxRetrieveCount));
        setAnchor("5", serializeNewAnchor("2011", maxRetrieveCount));
      }
      else if (!errorSync && !slowSync && 0 == syncCollectionResults.changesD2S && 0 == syncCollectionResults.changesS2D && null != newKeyNoChanges)
      {
        newKey = newKeyNoChanges;
        if (null != elSyncKey)
          elSyncKey.setTextContent( newKey );
        if (retrieveCountSaved != retrieveCountOriginal)
          setAnchor( collectionId, serializeNewAnchor( newKey, retrieveCountOriginal ) );
      }
      else
        setAnchor( collectionId, serializeNewAnchor( newKey, retrieveCountOriginal ) );

      if (slowSync)
      {
        Stats.inc("DeviceSync.InitialSyncs.Total", devType);
        if ( "4".equals(collectionId) )
          Stats.inc("DeviceSync.InitialSyncs.Mail.Inbox", devType);
        if ("3".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.Calendar", devType);
        else if ("2".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.Contacts", devType);
        else if ("5".equals(collectionId))
          Stats.inc("DeviceSync.InitialSyncs.ToDo", devType);
        // A semicolon is added only when the usage text already has content, so tags are joined as
        // "A;B".
        final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sbAdditionalUsageText.length())
          sbAdditionalUsageText.append(';');
        sbAdditionalUsageText.append("InitialSync");
      }
      else if (mismatchSync)
      {
        final String mismatchType;
        final String facility = "DeviceSync.MismatchSyncs";
        // A stored key of 0 counts as ServerZero. Otherwise the client's key is classed as before
        // or after the stored key.
        if (0 == lastKeyOriginal)
        {
          mismatchType = "ServerZero";
          Stats.inc(facility + ".ServerZero.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ServerZero.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ServerZero.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ServerZero.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ServerZero.ToDo", devType);
        }
        else if (intSyncKey < lastKeyOriginal)
        {
          mismatchType = "ClientBefore";
          Stats.inc(facility + ".ClientBefore.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ClientBefore.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ClientBefore.ToDo", devType);
        }
        else
        {
          mismatchType = "ClientAfter";
          Stats.inc(facility + ".ClientAfter.Total", devType);
          if( "4".equals(collectionId) )
            Stats.inc(facility + ".ClientAfter.Mail.Inbox", devType);
          else if ("3".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.Calendar", devType);
          else if ("2".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.Contacts", devType);
          else if ("5".equals(collectionId))
            Stats.inc(facility + ".ClientAfter.ToDo", devType);
        }
        final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sbAdditionalUsageText.length())
          sbAdditionalUsageText.append(';');
        sbAdditionalUsageText.append("MismatchSync:");
        sbAdditionalUsageText.append(mismatchType);
      }

      // The key is placed at this collection's index in the response's key list, so several
      // collections in one request each keep their own slot.
      res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex, newKey);
      if (session != null && null != res.syncKey && !res.syncKey.isEmpty())
        session.setASSyncKeyResponse(TravelerServletUtil.getMoreString( res.syncKey ));

    String filterType = null;
    if (null != options)
    {
      final List<String> listFilterTypes = options.get( "FilterType" );
      if (null != listFilterTypes && !listFilterTypes.isEmpty())
        filterType = listFilterTypes.get(0);
    }
    // The push metadata gets the new key and the first FilterType from Options, or null when
    // Options carry none.
    updatePushSyncMetaData(collectionId, new PushSyncMetaData(newKey, filterType));

    if (XLog.isLoggable(XLog.FINEST))
      XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleSyncCollection",
          3085, 0, "collectionId="+collectionId,
        "colClass="+colClass, "getChanges="+syncCollectionResults.getChanges, "windowSizeGlobal="+windowSizeGlobal,
        "retrieveCountOriginal="+retrieveCountOriginal, "retrieveCount="+retrieveCount, "requestSyncKey="+syncKey,
        "responseSyncKey="+newKey, "status="+newStatus, "countChangesD2S="+syncCollectionResults.changesD2S, "countChangesS2D="+syncCollectionResults.changesS2D, "mustSendBody="+syncCollectionResults.mustSendBody);
    return syncCollectionResults;
  }

    // Answers every command from the device with success, without applying it.
    private void handleIgnoreChangeFromDevice(Node commands, Element responses) {
    	for (int j = 0; j < commands.getChildNodes().getLength(); j++/* each command in commands */) {
        	Node node = commands.getChildNodes().item(j);
        	String nodeName  = node.getNodeName();
        	String serverId = null;
        	String clientId = null;
        	
        	for (int i = 0; i < node.getChildNodes().getLength(); i++/* each child node */) {
        		Node child = node.getChildNodes().item(i);
        		if ("ServerId".equals(child.getNodeName())) {
        			serverId = child.getTextContent();
        		} else if ("ClientId".equals(child.getNodeName())) {
        			clientId = child.getTextContent();
        		}        				
			}
			// The response uses the same command name as the request, so each reply matches the
			// device's own command.
			Element del = ActiveSyncDTD.DTD.makeSubelement(responses, nodeName,
					"AirSync:");

			// prefer ClientId, fall back to ServerId
			if (clientId != null) { 
				ActiveSyncDTD.DTD.makeSubelement(del, "ClientId",
						"AirSync:", clientId);
			} else if (serverId != null) {
				ActiveSyncDTD.DTD.makeSubelement(del, "ServerId",
						"AirSync:", serverId);
			} else {
	            if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleIgnoreChangeFromDevice", 3139, 0, "No serverId/clientid in client request");
			}
						
			ActiveSyncDTD.DTD.makeSubelement(del, "Status",
                       "AirSync:", "1");
    	}		
    }

    /**
     * Returns false for a type listed as ignored for every device ("*"), after clearing its push
     * change flags; otherwise returns getChanges unchanged.
     */
    private boolean handleIgnoreDBs(int infoTypeID, boolean getChanges) {
        if (isIgnoreDB(convertTypeToTypeString(infoTypeID), "*")) {
            PushServer.getInstance().clearChangeFlags(req.userId, req.deviceId, infoTypeID);
            if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleIgnoreDBs", 3160, 0, infoTypeID);
            getChanges = false;
        }
        return getChanges;
    }

	/**
	 * Keeps each converted event together with its command name (Add, Change or Delete), since the
	 * responses and duplicate checks depend on it.
	 */
	private class Pair {
		public UpdateEvent e;
		public String nn;
		
		public Pair(UpdateEvent event, String nodeName) {
			this.e = event;
			this.nn = nodeName;
		}
	}

	private boolean handleEventChanges(String collectionId,
			Map<String, List<String>> options, Node commands,
			String infoString, Set<String> clientChanges, Element responses,
			DeviceType devType) throws IOException, MessagingException,
			ComponentStoppedException {
		List<Pair> events = new LinkedList<Pair>();
		List<String> setOutOfDate = new LinkedList<String>();
		List<String> forceDelete = new LinkedList<String>();
		boolean allMatches = false;
		// For EAS 16.0 and later, a batch of instance changes all aimed at one ServerId may be
		// flagged so that sendEvents passes it the ignore flag, and the Apple merge and
		// duplicate-delete steps are skipped.
		if (activeSyncVersion>=AS_PROTOCOL_VERSION_16_0 && Configuration.NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_UPDATE.getBoolean()) {
			allMatches = checkForMultiEventInstancesUpdate(commands);
		}

		for (int i = 0; i < commands.getChildNodes().getLength()/* each command */; i++) {
			Node node = commands.getChildNodes().item(i);
			String nodeName = node.getNodeName();
			// Changes are, Add Delete & Change
			if ("Fetch".equals(nodeName)) {
				handleFetchCommandSync(node, responses, infoString,
						collectionId, options,
						false);
			} else if (
					("Change".equals(nodeName) || "Add".equals(nodeName))
					&& Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()
			) {
				UpdateEvent e = convertActiveSyncEvent(node);
				if (null != e)
					events.add(new Pair(e, nodeName));
			} else if (
					"Delete".equals(nodeName)
					&& Configuration.NTS_AS_ALLOW_DS_CHANGES.getBoolean()
					&& null != handleDeleteCommand(node, responses, infoString)
			) {
				UpdateEvent e = convertActiveSyncEvent(node);
				if (null != e)
					events.add(new Pair(e, nodeName));
			}
		}
		// Merging must run before sendEvents, because it removes pairs from the list and fills
		// setOutOfDate and forceDelete, which are then sent in that order.
		if (devType.isAppleActiveSyncDevice() && !allMatches) {
			if (!Configuration.NTS_AS_ALLOW_MEETING_SPLIT.getBoolean()) {
				mergeEventsIfNeeded(events, setOutOfDate, forceDelete,
						responses);
			}
			checkForDuplicateInstanceDeletes(events);
		}
		
		sendEvents(events, collectionId, clientChanges, responses, allMatches);
		setRecordsOutOfDate(setOutOfDate);
		sendForceDeletes(forceDelete);
		// True when any record was forced out of date or deleted; Apple devices with a specific
		// type of 415 or more always get false.
		boolean rv = forceDelete.size() + setOutOfDate.size() > 0;
		if (devType.isAppleActiveSyncDevice()
				&& devType.getSpecificDeviceType() >= 415) {
			rv = false;
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet",
					"ActiveSyncSyncSession", "handleEventChanges", 3277, 0,
					"device type=" + devType.getSpecificDeviceType(),
					"number force deletes=" + forceDelete.size(),
					"number out of dates=" + setOutOfDate.size(), "rv=" + rv);
		return rv;
	}

	public boolean checkForMultiEventInstancesUpdate(Node commands) {
		boolean allMatches = false;
		try {
			String serverIdStr = null;
			boolean hasChange = false;
			if (commands.getChildNodes().getLength() > 1) {
				boolean includeDelete = Configuration.NTS_CALENDAR_IGNORE_AS_MULTI_INSTANCE_DELETE
						.getBoolean();
				for (int j = 0; j < commands.getChildNodes().getLength(); j++/* each command in commands */) {
					Node node = commands.getChildNodes().item(j);
					String nodeName = node.getNodeName();
					if ("Change".equals(nodeName)
							|| (includeDelete && "Delete"
									.equals(nodeName))) {
						if ("Change".equals(nodeName))
							hasChange = true;
						String idStr = null;
						for (int y = 0; y < node.getChildNodes().getLength(); y++/* each child node */) {
							Node item = node.getChildNodes().item(y);
							if ("ServerId".equals(item
									.getNodeName())) {
								for (int x = 0; x < node.getChildNodes()
										.getLength(); x++/* each child node */) {
									Node item2 = node.getChildNodes().item(x);
									if ("InstanceId"
											.equals(item2.getNodeName())) {
										// The InstanceId scan only confirms one exists; the
										// ServerId text, not the InstanceId, is what gets compared
										// across commands.
										idStr = item.getTextContent();
										break;
									}
								}
							}
						}
						// The first command sets the ServerId every later command must match; one
						// without an InstanceId, a different ServerId, or any other command type
						// ends the check with no match.
						if (j == 0) {
							if (idStr == null) {
								allMatches = false;
								break;
							}
							serverIdStr = idStr;
							allMatches = true;
						} else if (idStr != null && idStr.equals(serverIdStr)) {
							allMatches = true;
						} else {
							allMatches = false;
							break;
						}
					} else {
						allMatches = false;
						break;
					}
				}
			}
			// A batch of only deletes is never reported as a match: at least one Change is
			// required. A single command also never matches, since the scan needs more than one.
			if (allMatches && hasChange) {
				if (XLog.isLoggable(XLog.INFO))
					XLog.zIMPLinfo(
							"com.pelrara.sync.servlet",
							"ActiveSyncSyncSession", "checkForMultiEventInstancesUpdate",
							3368, 0,
							"Ignoring multi-instance updates to same event.");
			} else {
				allMatches = false;
			}
		} catch (Exception ex) {
			allMatches = false;
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet",
						"ActiveSyncSyncSession", "checkForMultiEventInstancesUpdate",
						3378, 0,
						"Error while checking for multi-instance update.", ex);
		}
		return allMatches;
	}

	private void sendForceDeletes(List<String> forceDelete) throws IOException {
		// The mappings are tagged with the high bit for info ID -3; this runs even for an empty
		// list.
		ActionCreateFakeDelete ao = new ActionCreateFakeDelete("*", "Event");
		ao.addRecordMappings(
				forceDelete,
				ActiveSyncConstants.eHighBit
						.infoIDToChangeHighBit(ActionConstants.FIELD_TYPE_EVENT_ID)
						.toInt());
		amgr.sendAction(ao.getActionObject());
	}

	private void setRecordsOutOfDate(List<String> setOutOfDate) throws IOException {
		ActionRemapDeviceRecordIDs aremap = new ActionRemapDeviceRecordIDs(
				new TSSDate(), setOutOfDate, setOutOfDate, "*", "Event", true);
		amgr.sendAction(aremap.getActionObject());
		// The action is sent and then a reply is awaited before returning, even when the list is
		// empty.
		receiveAction();
	}

	protected void mergeEventsIfNeeded(List<Pair> events, List<String> setOutOfDate,
			List<String> forceDelete, Element responses) throws ComponentStoppedException  {		
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "mergeEventsIfNeeded", 3427, 0, events.size());		

	    // lookup possible merges
	    Calendar reuse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
	    Iterator<Pair> it = events.iterator();
	    while (it.hasNext()) {
	    	Pair p = it.next();
			boolean merged = false;
			for (Iterator<Pair> it2 = events.iterator(); it2.hasNext();) {
				Pair p2 = it2.next();
				// Only an action type -32 paired with a type -31 is a merge candidate; the same
				// list is walked twice, so each pair is checked against every other.
				if (p2.e.getActionType() == ActionConstants.ACTION_UPDATE_RECORD && p.e.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
			    	if (checkMerge(p.e, p2.e, reuse, this.req.deviceType)) {
			    		TSSEvent event = p2.e.getEventData(reuse);
			    		setOutOfDate.add(p2.e.getDeviceRecordID().toString());
				    	// For a non-meeting the merged update is kept and the paired -32 record is
				    	// answered with status 1 and force-deleted. For a meeting both records get
				    	// status 7, both are dropped, and a mail with type 2 is sent.
				    	if (!event.isMeeting()) {
				    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
					    	forceDelete.add(p.e.getDeviceRecordID().toString());
					    	it.remove();
					    	merged = true;
					    	break;
				    	} else {
				    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "7", responses);
				    		createResponse(p2.nn, p2.e.getDeviceRecordID().toString(), p2.e.getDeviceRecordID().toString(), "7", responses);
					    	forceDelete.add(p.e.getDeviceRecordID().toString());
					    	it.remove();
					    	// Removing p2 straight from the list is done only just before break,
					    	// so it2 is not used again after the change.
					    	events.remove(p2);
					    	merged = true;
					    	sendMailMsg(event.getSubject(), (short) 2);
					    	break;
				    	}
			    	}
			    	// This check runs even when checkMerge returned false, so two records both
			    	// marked to ignore resync updates still drop the -32 record with status 1.
			    	if (p2.e.getEventData(reuse).getResyncEventIgnoreUpdate() && p.e.getEventData(reuse).getResyncEventIgnoreUpdate()) {
			    		createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
				    	forceDelete.add(p.e.getDeviceRecordID().toString());
				    	it.remove();
				    	merged = true;
				    	break;
			    	}
				}
			}
			// A -32 record that was not merged may still be discarded as a duplicate meeting.
			if (!merged) {
				if (removeDuplicateMeetings(p, forceDelete, responses, reuse)) {
			    	it.remove();
				}
			}		
	    }
	    if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "mergeEventsIfNeeded", 3492, 0, events.size());
	}

	// Drops the second of two consecutive deletes of the same record when both are
	// EAS 16 instance-only deletes with the same start time; the first is kept.
	protected void checkForDuplicateInstanceDeletes(List<Pair> events) {
		try {
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3514, 0, events.size());
			TSSEvent tssEvent_p;
			TSSEvent tssEvent_p2;
			Calendar reuse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		
			Iterator<Pair> it = events.iterator();
			while (it.hasNext()) {
				Pair p = it.next();
				if ("Delete".equals(p.nn)
				&& it.hasNext()) {
					Pair p2 = it.next();
					// Only neighbouring pairs are compared, and the iterator moves two places each
					// time, so a duplicate that lands across a pair boundary is kept.
					if ("Delete".equals(p2.nn)
					&& p.e.getDeviceRecordID().toString().equals(p2.e.getDeviceRecordID().toString())) {
			    		tssEvent_p = p.e.getEventData(reuse);
			    		tssEvent_p2 = p2.e.getEventData(reuse);
						if (tssEvent_p.getEAS16InstanceOnly() && tssEvent_p2.getEAS16InstanceOnly() 
								&& tssEvent_p.getStartDateTime().equals(tssEvent_p2.getStartDateTime())) {
							// it.remove() removes p2, the element last returned by next(), so the
							// first delete stays in the list.
							it.remove();
							if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3532, 0, "duplicate delete instance removed/ignored");
						}
					}
				}
			}
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3537, 0, events.size());
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkForDuplicateInstanceDeletes", 3541, 0, "Error check for duplicate instance deletes", ex);
		}
	}

	/**
	 * Returns the looked-up DominoDBInfo even when the user lookup fails with a non-zero status;
	 * returns null only when an exception is caught.
	 */
	private DominoDBInfo sendMailMsg(String subject, short type) {
		try {
			DominoDBInfo dbinfo = new DominoDBInfo();
			int status = Dispatch.getNativeAccess().lookupUser(req.userId, true, dbinfo, true, false, true, "EventUpdateRejected");
			if (status == 0) {
				ContentStore cs = new ContentStore();
				cs.open(dbinfo.getServer(), dbinfo.getPath());
				cs.sendMeetingMsg(subject, dbinfo.getMailOwnerCN(), type, req.userLocale, req.userAgent);
				return dbinfo;
			} else {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3566, 0, "lookupUser failed for user " + req.userId + " with status " + status);	
				return dbinfo;
			}
		} catch (CanceledSyncException cse) {
			if (XLog.isLoggable(XLog.INFO))
				XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3572, 0, cse);
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendMailMsg", 3576, 0, "unable to send error mail msg", ex);
		}
		return null;
	}

	protected boolean removeDuplicateMeetings(Pair p, List<String> forceDelete, Element responses, Calendar cal) {
		TSSEvent tssEvent;
		boolean isDuplicate = false;
		// Only action type -32 records are checked. A "DELETE" alternate ID always marks a
		// duplicate; otherwise the UID rule depends on the ActiveSync version.
		if (p.e.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
			tssEvent = p.e.getEventData(cal);
			if ("DELETE".equals(tssEvent.getAlternateEventID())) {
				isDuplicate = true;
			} else if (activeSyncVersion>=AS_PROTOCOL_VERSION_16_0){
				String clientUID = tssEvent.getUID();
				// On EAS 16.0 and later a UID counts only if it has exactly Event.ASuidLength
				// characters and contains the given hex marker. Older versions treat any UID at
				// all as a duplicate.
				isDuplicate = clientUID != null && clientUID.length()==Event.ASuidLength && clientUID.indexOf("646C6F747573")!=-1;
			} else {
				isDuplicate = tssEvent.getUID()!=null;
			}
			if (isDuplicate) {
				createResponse(p.nn, p.e.getDeviceRecordID().toString(), p.e.getDeviceRecordID().toString(), "1", responses);
		    	forceDelete.add(p.e.getDeviceRecordID().toString());
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "removeDuplicateMeetings", 3631, 0, "Duplicate meeting detected from device and removed. Meeting subject: " + tssEvent.getSubject());
				}
				if (XLog.isLoggable(XLog.FINEST)) 
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "removeDuplicateMeetings", 3632, 0, "UID for the event was " + tssEvent.getUID());
			}
		}
		return isDuplicate;
	}

	protected static boolean checkMerge(UpdateEvent insertEvent, UpdateEvent updateEvent, Calendar cal, DeviceType devType) throws ComponentStoppedException {
	    TSSEvent ue = updateEvent.getEventData(cal);
	    TSSEvent ie = insertEvent.getEventData(cal);
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3656, 0, ue.getRecurringCount(), ie.getRecurringCount());
	    
	    // Merging is tried when both events repeat with the same rule count, and the first rules
	    // have the same interval and frequency, or when the update does not repeat but the insert
	    // does and both share a non-null subject.
	    if ((ue.getRecurringCount() > 0 && 
	    		ie.getRecurringCount() == ue.getRecurringCount() && 
	    		ue.getRecurring(0).getInterval() == ie.getRecurring(0).getInterval() &&
	    		ue.getRecurring(0).getFrequency() == ie.getRecurring(0).getFrequency())
	    	|| (null != ue.getSubject() && ue.getSubject().equals(ie.getSubject()) && ue.getRecurringCount() == 0 && ie.getRecurringCount() > 0)) {
	    	
	    	TSSEvent merged = null;
	        try {
	        	merged = EventUtil.mergeEvents(ue, ie, devType);        
			    if (null == merged) {
					if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3672, 0);
			    	return false;
			    }
		        // On success the update carries the merged event; the caller then marks the
		        // update's record out of date.
		        updateEvent.getFieldValue().setTSSEvent(merged);
		        return true;		        
	        } catch (ComponentStoppedException compStop) {
	        	// ComponentStoppedException is thrown again so a stopping component is not hidden
	        	// as a merge error; any other failure flags both events for resync and returns
	        	// false.
	        	throw compStop;
	        } catch (Exception ex) {
	        	if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "checkMerge", 3686, 0, "Merge error", ex);
	        	ie.setResyncEvent(true, true);
	        	ue.setResyncEvent(true, true);
	        }	        
	    }
	    return false;
	}

	private void sendEvents(List<Pair> events, String collectionId,
			Set<String> clientChanges, Element responses, boolean ignore) throws IOException {
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "sendEvents", 3710, 0, 1);
		
		for (Pair p: events) {
			// Only non-null device record IDs are added to clientChanges.
			String devRecId = sendUpdateEventToServer(p.nn, responses, collectionId, p.e, ignore);
			if (devRecId != null) clientChanges.add(devRecId);
		}

	}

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
        if (ao.getActionType() == ActionConstants.ACTION_EXCEPTION) {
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
        if (event != null && (!ignore || "Delete".equals(nodeName) || event.getActionObject().getActionType() != ActionConstants.ACTION_UPDATE_RECORD)) {
            // Only action type -32 counts as an insert, and only an insert response carries the
            // device record id in its first id slot.
            insertAction = (event.getActionObject().getActionType() == ActionConstants.ACTION_INSERT_RECORD);
            amgr.sendAction(event.getActionObject());
            amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
            ActionObject ao = receiveAction();
            // -36 is the only reply treated as a success acknowledgement; any other reply gives
            // status 5. Even on failure the device record id is still returned to the caller.
            if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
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
            insertAction = contact.getActionObject().getActionType() == ActionConstants.ACTION_INSERT_RECORD;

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

                if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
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

	/**
	 * Handles one Add or Change element of an email collection and appends a result element to
	 * responses. Returns the device record ID of an accepted Add; every other path, including all
	 * Change paths and every early rejection, returns null.
	 */
	private String handleEmailChangeCommand(Node node, Element responses, String collectionId) throws IOException {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4239,0,collectionId);
		}
		// holds either the ServerId or the ClientId node
		Node serverId=null;
		Node appl=null;
		// A later ServerId or ClientId overwrites an earlier one, so when both are present the
		// last one in document order is used as sid.
		for(int i=0;i<node.getChildNodes().getLength();i++) {
			Node n =node.getChildNodes().item(i);
			if ("ServerId".equals(n.getNodeName())) {
				serverId=n;
			} else if ("ClientId".equals(n.getNodeName())) {
				serverId=n;
			} else if ("ApplicationData".equals(n.getNodeName())) {
				appl=n;
			}
		}
		if (null==serverId || null==appl || null==appl.getChildNodes()) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4261,0,"Invalid EAS","serverId/clientId="+serverId,"applicationData="+appl);
			}
			return null;
		}
		String sid = serverId.getTextContent();
		if ("Add".equalsIgnoreCase(node.getNodeName())) {
			String bodyType=null;
			String data=null;
			for(int i=0;i<appl.getChildNodes().getLength();i++) {
				Node n =appl.getChildNodes().item(i);
				if ("Body".equals(n.getNodeName())) {
					for(int h=0;h<n.getChildNodes().getLength();h++) {
						Node nb=n.getChildNodes().item(h);
						if ("Type".equals(nb.getNodeName())) {
							bodyType=nb.getTextContent();
						} else if ("Data".equals(nb.getNodeName())) {
							data=nb.getTextContent();
						}
					}
				}
			}
			// Only body type "4" is accepted for an Add; any other or missing type, or missing
			// Data, returns null without writing a response element.
			if (null==bodyType || !"4".equals(bodyType)) {
				//not supported
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4296,0,"Unsupported body type "+bodyType,"serverId/clientId="+serverId,"applicationData="+appl);
				}
				return null;
			} else if (null==data) {
				//no body data
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4302,0,"Invalid EAS because no Body Data found","serverId/clientId="+serverId,"applicationData="+appl);
				}
				return null;
			}
			// The device knows the Inbox as collection "4"; the server knows it by its GUD ID.
			String folderId = collectionId;
			if ("4".equals(collectionId))
				folderId = lastAnchors.containsKey("in") ? lastAnchors.get("in") : retrieveInboxLguid(collectionId);
			// "Drafts" stays the folder name when the lookup finds no row or an empty folder, and
			// also when collectionId is not numeric and Long.parseLong throws.
			String fn = "Drafts";
			try {
				SelectFolderFromLGUID.ResultRow rr = SelectFolderFromLGUID.getOneRow(amgr.getSession().getAccountID().getValue(), Long.parseLong(folderId));
				if (null!=rr && null!=rr.folder && !rr.folder.isEmpty()) {
					fn=rr.folder;
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4320,0,"Could not find the folder name for collection ID "+collectionId+", so "+fn+" will be used",e);
				}
			}
			UpdateEMail ue;
			
			try {
				// The temporary record ID has the form collectionId:Xsid, for example "5:X12" for
				// collection 5 and client ID 12. It differs from the collectionId:sid fallback
				// that is reported on success.
				ue = ConvertTSSMime.fromActiveSyncRFC822(data.getBytes("UTF-8"),new DeviceRecordID(collectionId+":X"+sid),new TSSDate(),fn,amgr.getSession());
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailChangeCommand", 4334, 0, "RFC822 could not be parsed: "+data, e);
				}
				return null;
			}
			ue.getActionObject().setActionType(ActionConstants.ACTION_INSERT_RECORD);
			ue.getActionObject().setFolderDevRecordID(new DeviceRecordID(folderId));
			// The record must be sent before the last-record marker, and receiveAction is called
			// only after both, so its reply answers this one item.
			amgr.sendAction(ue.getActionObject());
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			if (ao.getActionType() == ActionConstants.ACTION_ACK_LAST_RECORD_SENT) {
				// If the mapping lookup finds no row or fails, the client still gets
				// collectionId:sid (e.g. "5:12") with status 1.
				String serverIdNew = collectionId+":"+sid;
				try {
					//get new server id
					SelectDeviceRecordToGudMapping.ResultRow rr=SelectDeviceRecordToGudMapping.getOneRow(amgr.getSession().getAccountID().getValue(), amgr.getSession().getDeviceID().getValue(), ue.getDeviceRecordID().getValue());
					if (null!=rr) {
						serverIdNew=collectionId+":"+rr.gudRecId;
						UpdateDeviceRecordIDsOldtoNew.execute(serverIdNew, amgr.getSession().getAccountID().getValue(), amgr.getSession().getDeviceID().getValue(), ue.getDeviceRecordID().getValue());
					}
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4365,0,"Could not find the new server ID, so "+serverIdNew+" will be used",e);
					}
				}
				createResponse(node.getNodeName(),sid,serverIdNew,"1",responses);
			} else {
				// On a failed Add the response carries the temporary collectionId:Xsid record ID
				// as the server ID, with status 5.
				createResponse(node.getNodeName(),sid,ue.getDeviceRecordID().getValue(),"5",responses);//error
			}
			return ue.getDeviceRecordID().getValue();
		} else {
			// A Change carries only the fields added below. If none are added, nothing is sent and
			// the item counts as failed.
			UpdateEMail ue = ConvertTSSMime.fromRFC822(new DeviceRecordID(sid),new TSSDate(),"*");
			String str=null;
			for(int i=0;i<appl.getChildNodes().getLength();i++) {
				Node n =appl.getChildNodes().item(i);
				if ("Read".equals(n.getNodeName())) {
					str = n.getTextContent();
					// Any Read value other than "1", including an empty one, is stored as "0".
					ue.addFieldPair(ActionConstants.FIELD_EMAIL_READ_ID, new RawValue("1".equals(str)?"1":"0"));
				} else if ("Flag".equals(n.getNodeName())) {
					// An empty Flag element clears the flag, the same as Status 0 or 1. Only
					// Status 2 sets it.
					if (n.getChildNodes().getLength()==0) {
						ue.addFieldPair(ActionConstants.FIELD_EMAIL_FLAGSTATUS_ID,new RawValue(""));
					} else {
						for(int h=0;h<n.getChildNodes().getLength();h++) {
							Node nn=n.getChildNodes().item(h);
							if ("Status".equals(nn.getNodeName())) {
								str = nn.getTextContent();
								if ("2".equals(str)) {
									ue.addFieldPair(ActionConstants.FIELD_EMAIL_FLAGSTATUS_ID,new RawValue("2"));
								} else if ("0".equals(str)||"1".equals(str)) {
									//ok, not flagged
									ue.addFieldPair(ActionConstants.FIELD_EMAIL_FLAGSTATUS_ID,new RawValue(""));
								} else {
									//incorrect, ignore!
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4422,0,"Invalid or unsupported flag status received - "+str);
									}
								}
							}
						}
					}
				} else if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4430,0,"Unsupported change flag detected - "+n.getNodeName());
				}
			}
			int notFoundCount=0;
			int failedCount=0;
			// An empty update is never sent, since there would be no acknowledgement to read back.
			if (ue.getFieldCount()>0) {
				amgr.add(ue);
				amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
				ActionAckLastRecordSent aalrs = new ActionAckLastRecordSent(receiveAction());
				for(int h=0;h<aalrs.getRecordIDCount();h++) {
					// An ack flag of "U" counts as not found. Any other non-empty flag counts as a
					// failure, and an empty flag means applied.
					if ("U".equals(aalrs.getAckFlag(h))) {
						notFoundCount++;
					} else if (!"".equals(aalrs.getAckFlag(h))) {
						failedCount++;
					}
				}
			} else {
				//EAS update couldn't be converted to GUD because none of the fields were valid
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4454,0,"no valid fields found from device update for item "+sid);
				}
				failedCount++;
			}
			// Not found (8) takes priority over failure (5), so one "U" ack yields 8 even if other
			// records failed.
			if (notFoundCount>0) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4460,0,"Sending back not found status:8");
				}
				createResponse(node.getNodeName(),null,sid,"8",responses);
			} else if (failedCount>0) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4465,0,"Sending back error status for failed update:5");
				}
				createResponse(node.getNodeName(),null,sid,"5",responses);
			} else {
				//applied
				createResponse(node.getNodeName(),null,sid,"1",responses);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession","handleEmailChangeCommand",4473,0,collectionId);
			}
		}
		return null;
	}

	/**
	 * ClientId is written only when one is given; Change responses pass null and so carry ServerId
	 * and Status only.
	 */
	private static void createResponse(String nodeName, String clientId, String serverId, String errorSyncSuccess, Element responses) {
		Element el=ActiveSyncDTD.DTD.makeSubelement(responses, nodeName, "AirSync:");
		if (null!=clientId) {
			ActiveSyncDTD.DTD.makeSubelement(el,"ClientId","AirSync:",clientId);
		}
		ActiveSyncDTD.DTD.makeSubelement(el,"ServerId","AirSync:",serverId);
		ActiveSyncDTD.DTD.makeSubelement(el,"Status","AirSync:",errorSyncSuccess);
	}

	/**
	* ItemOperations - Fetch part of the item to be added into response element
	*/
	private boolean handleFetchCommandItemOperations(Node fetchNode, Element elResponse, 
														boolean useCacheOnly,
														int partNumber)
														throws IOException,
														MessagingException {
		boolean fetchOk = false; // to keep track if Fetch was ok
		// fields for ItemOperations
		String store=null, linkId=null, longId=null;
		String collectionId=null, luid=null, fileReference=null;
		Map<String, List<String>> options = null;

        for (int i = 0; i < fetchNode.getChildNodes().getLength(); i++) {
            Node node = fetchNode.getChildNodes().item(i);
            String nodeName = node.getNodeName();

			if ("Store".equals(nodeName)) {
				store = node.getTextContent();
			} else if ("LinkId".equals(nodeName)) {
				linkId = node.getTextContent();
			} else if ("LongId".equals(nodeName)) {
				longId = node.getTextContent();		
			} else if ("CollectionId".equals(nodeName)) { 
				collectionId = node.getTextContent();
			}  else if ("ServerId".equals(nodeName)) { // get the server id to fetch item
				luid = node.getTextContent(); 
			} else if ("FileReference".equals(nodeName)) { 
				fileReference = node.getTextContent();
			} else if ("Options".equals(nodeName)) { 
				options = convertNodeList2TextMap(node.getChildNodes());
			} else if (XLog.isLoggable(XLog.FINEST)){
				final String thisMethod = "handleFetchCommandItemOperations";
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
				4605, 0, "Unknown tag for ItemOperations: "+nodeName);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)){
			final String thisMethod = "handleFetchCommandItemOperations";

            XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
				4609, 0, "store="+store+", linkId="+linkId
				+", longId="+longId+", collectionId="+collectionId+", serverId(luid)="+luid
				+", fileReference="+fileReference+" and options="+options);
         }

		// Format the response element with Fetch 
		Element elFetch = ActiveSyncDTD.DTD.makeSubelement(elResponse, "Fetch", "ItemOperations:");	

		// Status 6 is sent when none of ServerId, CollectionId or FileReference is present; a
		// ServerId without CollectionId, or the reverse, falls through to the later branches.
		if (null==luid && null==collectionId && null==fileReference) {
			// server ID and folder ID and file reference not specify is invalid
			ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "6");
		} else if (null!=luid && null!=collectionId) {
			// fetch an email from inbox

			// Try to retrieve an UpdateEMail object from cache
			boolean isSendNotFound = false; // flag to send a not-found status
			UpdateEMail email = null; // default to no emails found
            // Check if the user is wiped; if so do not go to Domino
		    SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId,req.deviceId);
			// Bit 2 of the app flags marks a wiped user or device; while it is set, Domino and the
			// cache are never consulted, and only the wipe message "4:1" is answered.
			if (null != secRecord && (2 == (secRecord.getAppFlags() & 2))) {
				// need to send something back if wipe send a fake back
				// checking if the luid is for our Wipe Email
				if ("4:1".equals(luid)) {
					email = createFakeWipedUpdateEMail();
				} else {
					// Ok not sending anything back so send not found
					isSendNotFound = true;
				}
			} else {
				// try looking in the cache
				email = FetchCacheManager.getInstance().remove(req.userId, req.deviceId,
												req.deviceType, luid);
				if (null != email) {
					// found cache so we did not contact domino
					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					// Usage text is built as "Fetch;" followed by comma-separated entries, for
					// example "Fetch;Cache_12,NotCache_15" after one cache hit and one Domino
					// read.
					if (1>sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append("Fetch");
						sbAdditionalUsageText.append(';');
					} else {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("Cache_");
					sbAdditionalUsageText.append(luid);

					Map<String, Object> usageStats = Dispatch.getDispatchThreadData().getUsageStats(true);
					usageStats.put("SD_EMAIL_MOD",
								Integer.valueOf(1));
					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
										(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}

			// With useCacheOnly a cache miss produces no Domino call and, further down, no Status
			// element at all, so the Fetch element is left with no status.
			if (null == email && (!useCacheOnly) && (!isSendNotFound)) {
				// get the email from Domino
				StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
				if (1>sbAdditionalUsageText.length()) {
					sbAdditionalUsageText.append("Fetch");
					sbAdditionalUsageText.append(';');
				} else {
					sbAdditionalUsageText.append(',');
				}
				sbAdditionalUsageText.append("NotCache_");
				sbAdditionalUsageText.append(luid);

				// Options from this request are applied again before the retrieve so the Domino
				// read uses this fetch's body and size settings.
				updateMailSyncOptions(options, true); // set the options again

				// The type string is derived from the folder id; an unknown folder maps to "" and
				// the retrieve is still queued with that empty type.
				int infoTypeID = ActiveSyncConstants.convertCollectionIDToType(collectionId);
				String infoString = convertTypeToTypeString(infoTypeID);
				amgr.add(new ActionRetrieveFullItem( infoString, // type part
				            				"*",
											luid));
				ActionObject ao = receiveAction();
				// A non-terminal first action is followed by one more receive to consume the
				// end-of-sequence marker; skipping it would leave that marker to be read by the
				// next action exchange.
				if (!ao.isEndOfSequenceEx()){
					// Only an EMail info type (-26) with action type -32 or -31 is turned into an
					// UpdateEMail; any other reply leaves email null and yields status 6.
					if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID
							&&(ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD 
							|| ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD)){
						email = new UpdateEMail(ao);
					}

					// now get last server action to finish the stream
					receiveAction();
				}
			}


			// check if we have an update email object
			if (null != email && !isSendNotFound) {
				// Found the email so return it.
				// Add Status 
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "1");
				// Add back parents info
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "CollectionId", "AirSync:", collectionId);
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "ServerId", "AirSync:", luid);

				// Add properties for mail item
				Element elProperties = ActiveSyncDTD.DTD.makeSubelement(elFetch, "Properties", "ItemOperations:");
				ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, elProperties, collectionId, req.command, 
								true, activeSyncVersion, options, req.deviceType, res);

				fetchOk = true; // got email
			} else {
				if (!useCacheOnly) {
					// did not find the email in cache or in domino so send not found for it
					ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "6");
				}
			} 
		} else if (null!=fileReference && (!useCacheOnly)) {
			// fetch an attachment from the attachment service
			boolean isFileReferenceValid = false;
			String fileReferenceGUID = AttachmentObj.getReferenceUnid(fileReference);
			// The reference "icon" is accepted without checking that a Domino document exists.
			if ("icon".equals(fileReferenceGUID)) {
				isFileReferenceValid = true;
			}

			if (!isFileReferenceValid) {
				// check if the Domino attachment exists or not
				isFileReferenceValid = (0==Dispatch.getNativeAccess().doesDocumentExist(
												Dispatch.getDispatchThreadData().getDbInfo(),
												fileReferenceGUID ));
			}

			if (!isFileReferenceValid) {
				// The referenced document does not exist, so send status 15
			    if (XLog.isLoggable(XLog.FINEST)) {
			        final String thisMethod = "handleFetchCommandItemOperations";
	
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
	                    4761, 0,
			            	"fileReference " + fileReference
	                        + " is invalid");
	
			    }
				ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status",
												"ItemOperations:", "15");
			} else {
				DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
				AttachmentStreamConnector attStreamConn = new AttachmentStreamConnector(dbInfo,
											fileReference);
				int status = 0;
				// The stream is opened only for multipart clients; for base64 clients status stays
				// 0, so the streaming-failure path is never taken for them.
				if (req.acceptMultiPart) {
					// only ping the stream if Accept-MultiPart is set
					status = attStreamConn.streamAttachment();
					if (0 != status) {
						// record the streaming error
						try {
						// The error text is URL-encoded so its commas and parentheses do not break
						// the comma-separated usage text; the unencoded form is only a fallback
						// that UTF-8 support makes unreachable in practice.
						Dispatch.getDispatchThreadData().appendAdditionalUsageText(
									URLEncoder.encode(
										"StreamingError=(0x"+Integer.toHexString(status)+","+fileReference+")","UTF-8"));
						} catch(UnsupportedEncodingException ex) {
						Dispatch.getDispatchThreadData().appendAdditionalUsageText(
										"StreamingError=(0x"+Integer.toHexString(status)+","+fileReference+")");
						}
					}
				}

				if (0 != status) {
					// streaming the attachment failed
					ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "15");
				} else {
					String contentType = attStreamConn.getContentType();

				    ActiveSyncDTD.DTD.makeSubelement(elFetch, "Status", "ItemOperations:", "1");
				    ActiveSyncDTD.DTD.makeSubelement(elFetch, "FileReference", "AirSyncBase:", fileReference);

				    // Add Properties Element for attachment
				    Element elProperties = ActiveSyncDTD.DTD.makeSubelement(elFetch, "Properties", "ItemOperations:");
					if (null != contentType && !contentType.isEmpty()) {
						ActiveSyncDTD.DTD.makeSubelement(elProperties, "ContentType", "AirSyncBase:", contentType);
					}

					// streamed data; the data size is kept as an int
					StreamedDataInfo sdi = new StreamedDataInfo();
					sdi.setRefId(fileReference);
					// The file size is narrowed to int, so an attachment of 2 GiB or more gets a
					// wrong size.
					sdi.setDataSize((int)attStreamConn.getFileSize());
					sdi.setUserId(res.userId);
					sdi.setDeviceId(res.deviceId);

					// One StreamedDataInfo is appended per attachment fetch, and the list is
					// created on first use, so several Fetch elements in one request accumulate
					// here.
					if (null==res.bodyStreamedDataInfo) {
						res.bodyStreamedDataInfo = new ArrayList<StreamedDataInfo>();
					}
					res.bodyStreamedDataInfo.add(sdi);

					// For multipart the Part element holds partNumber, which the caller must keep
					// in step with this entry's position in bodyStreamedDataInfo.
					if (req.acceptMultiPart) {
						// Client accepts a multipart response
						// so download using the multipart element
						res.contentType = "application/vnd.ms-sync.multipart";
						// Instead of base64 encoded data we will place the part to locate it
						ActiveSyncDTD.DTD.makeSubelement(elProperties, "Part",
										"ItemOperations:", Integer.toString(partNumber));
					} else {
						// The key is "sdik_<fileReference>_<ms mod 100000>"; at time 1234567890123
						// it ends in "_90123". The suffix repeats every 100 seconds, so two
						// fetches of the same reference whose times match modulo 100000 produce
						// the same key.
						String key = "sdik"
										+"_"+fileReference+"_"+(System.currentTimeMillis()%100000L);
						sdi.setKey(key.getBytes());
						sdi.setDataEncoding(StreamedDataInfo.eEncoding.BASE64);
					    // Place the content key to locate the base64 encoded data
						ActiveSyncDTD.DTD.makeSubelement(elProperties, 
														"Data",
														"ItemOperations:", key);
					}

					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					// Here no "Fetch;" prefix is written, unlike the email paths, so an attachment
					// that comes first produces text starting "FileReference_".
					if (0<sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("FileReference_");
					sbAdditionalUsageText.append(fileReference);

					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
									(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}
			
			// done process the fileReference tag
		} else {	
			// unsupported fetch request
			if (!useCacheOnly && XLog.isLoggable(XLog.WARNING)) {
				final String thisMethod = "handleFetchCommandItemOperations";

				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
								4894, 0,
				            	"Unsupported ItemOperations Fetch");
			}
		}
	
        if (XLog.isLoggable(XLog.FINEST)) {
            final String thisMethod = "handleFetchCommandItemOperations";
 
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
            	4897, 0, "FetchNodeValue="+fetchNode.getNodeValue(),
            	"CollectionID="+collectionId, "Options="+options, "useCacheOnly="+useCacheOnly,
            	"fetchOk="+fetchOk, "sbAdditionalUsageText="
               		+ (null==Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false)
						? "null"
						: Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false).toString()));
         }

		return fetchOk;
	}

    /**
     * Handle Sync Fetch command
     *
     * @param	fetchNode 		the fetch node
     * @param 	responses		element the Fetch response is added to
     * @param 	infoString		type of information in this folder
     * @param 	collectionId	folder id from Sync element
     * @param 	options			options from Sync element
	 * @param 	useCacheOnly	true only use cache
     * @exception	IOException
     * @exception 	MessagingException
     */
	private boolean handleFetchCommandSync(Node fetchNode, Element responses, String infoString,
               						String collectionId, Map<String, List<String>> options,
									boolean useCacheOnly)
               						throws IOException, MessagingException
	{
		// Sync-command Fetch; unlike ItemOperations it needs only ServerId, and the folder, type
		// and options come from the surrounding Sync element.
		boolean fetchOk = false; // to keep track if Fetch was ok
		String luid = null;
		for (int i = 0; i < fetchNode.getChildNodes().getLength(); i++) {
			Node node = fetchNode.getChildNodes().item(i);
			if ("ServerId".equals(node.getNodeName())) 
  			{
   				luid = node.getTextContent(); // get ServerId
     		}
     		else if(XLog.isLoggable(XLog.FINEST)) {
				final String thisMethod = "handleFetchCommandSync";

                XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
                	4941, 0, "Unknown:" + node.getNodeName());
            }
     	}


     	// A missing ServerId gives status 8 with no ServerId echoed back.
     	if (luid == null) {
			// no serverId sent from ActiveSync client
			// so fail response.
			if (XLog.isLoggable(XLog.SEVERE)) {
	      		final String thisMethod = "handleFetchCommandSync";

	      		XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
		                    thisMethod, 4947, 0,
		                    "No serverId sent from ActiveSync Client");
	      	}

     		Element fetch = ActiveSyncDTD.DTD.makeSubelement(responses, "Fetch", "AirSync:");
     		ActiveSyncDTD.DTD.makeSubelement(fetch, "Status", "AirSync:", "8");
     	} else {
			// Try to retrieve an UpdateEMail object from cache
     		Element fetch = ActiveSyncDTD.DTD.makeSubelement(responses, "Fetch", "AirSync:");

			// Same wipe, cache and Domino order as the ItemOperations fetch, but a miss answers
			// status 8 rather than 6.
			boolean isSendNotFound = false; // flag if send status code of 8 - Document not found
			UpdateEMail email = null; // default to no emails found
            // Check if the user is wiped; if so do not go to Domino
		    SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId,req.deviceId);
			if (null != secRecord && (2 == (secRecord.getAppFlags() & 2))) {
				// need to send something back if wipe send a fake back
				// checking if the luid is for our Wipe Email
				if ("4:1".equals(luid)) {
					email = createFakeWipedUpdateEMail();
				} else {
					// Ok not sending anything back so send not found
					isSendNotFound = true;
				}
			} else {
				// try looking in the cache
				email = FetchCacheManager.getInstance().remove(req.userId, req.deviceId,
												req.deviceType, luid);
				if (null != email) {
					// found cache so we did not contact domino
					StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
					if (1>sbAdditionalUsageText.length()) {
						sbAdditionalUsageText.append("Fetch");
						sbAdditionalUsageText.append(';');
					} else {
						sbAdditionalUsageText.append(',');
					}
					sbAdditionalUsageText.append("Cache_");
					sbAdditionalUsageText.append(luid);

					Map<String, Object> usageStats = Dispatch.getDispatchThreadData().getUsageStats(true);
					usageStats.put("SD_EMAIL_MOD",
								Integer.valueOf(1));
					SessionInfo session = amgr.getSession();
					if (null != session) {
						CAFExtraStatistics xStat = 
										(CAFExtraStatistics)IBMSpecific.findBySessionId(session.getSessionID());
						if (null != xStat) {
							xStat.incrementStat("SD_EMAIL_MOD");
						}
					}
				}
			}

			if (null == email && (!useCacheOnly) && (!isSendNotFound)) {
				// get the email from Domino
				StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
				if (1>sbAdditionalUsageText.length()) {
					sbAdditionalUsageText.append("Fetch");
					sbAdditionalUsageText.append(';');
				} else {
					sbAdditionalUsageText.append(',');
				}
				sbAdditionalUsageText.append("NotCache_");
				sbAdditionalUsageText.append(luid);

				updateMailSyncOptions(options, true); // set the options again
				amgr.add(new ActionRetrieveFullItem(infoString, // type part
				            						"*",
													luid));
				ActionObject ao = receiveAction();
				if (!ao.isEndOfSequenceEx()){
					if (ao.getInfoTypeID() == ActionConstants.FIELD_TYPE_EMAIL_ID
							&&(ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD 
							|| ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD)){
						email = new UpdateEMail(ao);
					}
					// now get last server action to finish the stream
					receiveAction();
				}
			}


			// check if we have an update email object
			if (null != email && !isSendNotFound) {
				// Found the email in cache or just pulled from domino so return it.
				ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, fetch, collectionId, req.command, 
								true, activeSyncVersion, options, req.deviceType, res);


				fetchOk = true; // got email
			} else {
				// did not find the email in cache or in domino so send not found for it
				// Add key to send back 
				ActiveSyncDTD.DTD.makeSubelement(fetch, "ServerId", "AirSync:", luid);
				ActiveSyncDTD.DTD.makeSubelement(fetch, "Status", "AirSync:", "8");
			} 
		}

        if (XLog.isLoggable(XLog.FINEST)) {
            final String thisMethod = "handleFetchCommandSync";
 
            XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", thisMethod,
            	5070, 0, "FetchNodeValue="+fetchNode.getNodeValue(),
            	"CollectionID="+collectionId, "Options="+options, "useCacheOnly="+useCacheOnly,
            	"fetchOk="+fetchOk, "sbAdditionalUsageText="
               		+ (null==Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false)
						? "null"
						: Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false).toString()));
         }

		return fetchOk;
	}

	/**
	* Convert from type to the type string value
	* @param infoTypeID
	* @return String
	*/
	private String convertTypeToTypeString(int infoTypeID) {
		// The cases use the same negative info type ids as the server actions; -26 is also the
		// EMail id checked on retrieved actions.
		switch(infoTypeID) {
			case ActionConstants.FIELD_TYPE_EMAIL_ID:
				return "EMail";
			case ActionConstants.FIELD_TYPE_EVENT_ID:
				return "Event";
			case ActionConstants.FIELD_TYPE_CONTACT_ID:
				return "Contact";
			case ActionConstants.FIELD_TYPE_TASK_ID:
				return "Task";
			case ActionConstants.FIELD_TYPE_NOTE_ID:
				return "Note";
			case ActionConstants.FIELD_TYPE_FOLDER_ID:
				return "Folder";
			default:
				if (XLog.isLoggable(XLog.SEVERE)){
					final String thisMethod = "convertTypeToTypeString";

					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession",
		                   thisMethod, 5101, 0,
			               "Unknown type: "+infoTypeID);
				}

				// An unknown type is logged and returned as the empty string rather than raising
				// an error.
				return "";
		}
		
	}

    /**
     * handlePIMSync
     * 
     * This method processes the calendar and/or contact service for ActiveSync.
     * 
     * @param parentCollection Element
     * @param syncCollection Element
     * @param slowSyncService boolean
     * @param resumeSyncService boolean
     * @param deviceSync_FolderID String
     * @param deviceSync_OptionElement Map<String, List<String>>
     * @param eInfoTypeID int
     * @param folderFilter String
     * @param syncFromDevice boolean
     * @param ignoreServerChanges Set<String>
     * @param mtu int
     * @param mcr int
     * @param forceMoreAvail boolean
     * @param teMoreAvailable Element
     * @param   folderSlowSyncOccurring boolean
	 * @param   syncCollectionResults SyncCollectionResults
	 * @return  count of changes processed
     * @throws IOException 
     */
	private int handlePIMSync(Element parentCollection,
									Element syncCollection,
									boolean slowSyncService,
									boolean resumeSyncService,
									String deviceSync_FolderID, 
									Map<String, List<String>> deviceSync_OptionElement,
									int eInfoTypeID,
									String folderFilter,
									boolean syncFromDevice,
									Set<String> ignoreServerChanges,
									int mtu,
									int mcr,
									boolean forceMoreAvail,
									Element teMoreAvailable,
									boolean folderSlowSyncOccurring,
									SyncCollectionResults syncCollectionResults) throws IOException
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5149, 0,
				"collectionId="+deviceSync_FolderID, "slowSync="+slowSyncService, "resumeSync="+resumeSyncService, "getChanges="+syncFromDevice,
				"windowSizeGlobal="+mtu, "retrieveCount="+mcr, "forceMoreAvailable="+forceMoreAvail, "moreAvailable="+teMoreAvailable,
				"folderSlowSyncOccuring=" + folderSlowSyncOccurring);
		}
		// Counts only records handed on for conversion, including those that failed conversion or
		// got an X-prefixed ID; ignored server changes are not counted.
		int countChanges = 0;
		boolean isMoreAvailableAlreadyRemoved = false;
		// The add high bit for this info type is used for tagging, deleting and clearing record
		// maps, so all three steps act on the same set.
		eHighBit ehb = eHighBit.infoIDToAddHighBit(eInfoTypeID);
		
		if ( slowSyncService )
		{
			// Tag all of the record maps for the slow sync
			amgr.sendAction(new ActionTagRecordMapsForSlowSync("*", folderFilter, ehb).getActionObject());
			ActionObject ao = receiveAction();
			int rc = ao.getActionType();
			// Any result other than -11 aborts the response, and every later step checks
			// abortResponse before it runs.
			if ( rc != ActionConstants.ACTION_MESSAGE )
			{
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5166, 0,
							"Failure to tag record maps for slow sync, so going to abort: "+ao);
				}
				syncCollectionResults.abortResponse = true;
			}
		}
		if ( syncCollectionResults.abortResponse == false )
		{
			// A slow or resumed sync removes the tagged record maps; a normal sync only clears
			// their tags, limited to folderFilter.
			if ( slowSyncService || resumeSyncService )
			{
				// Remove all record maps tagged with the bit
				amgr.sendAction(new ActionDeleteTaggedWithBitRecordMaps(ehb).getActionObject());
				ActionObject ao = receiveAction();
				int rc = ao.getActionType();
				if ( rc != ActionConstants.ACTION_MESSAGE )
				{
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5180, 0,
								"Failure to delete tagged with bit record maps, so going to abort: "+ao);
					}
					syncCollectionResults.abortResponse = true;
				}
			}
			else
			{
				amgr.sendAction(new ActionClearTaggedRecordMaps(ehb, folderFilter).getActionObject());
				ActionObject ao = receiveAction();
				int rc = ao.getActionType();
				if ( rc != ActionConstants.ACTION_MESSAGE )
				{
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5191, 0,
								"Failure to clear tagged record maps, so going to abort: "+ao);
					}
					syncCollectionResults.abortResponse = true;
				}
			}
		}
		if ( syncCollectionResults.abortResponse == false )
		{
			// Server changes are fetched only when the device asked for them, MoreAvailable is not
			// being forced, and no folder slow sync is under way.
			if ( !forceMoreAvail && syncFromDevice && !folderSlowSyncOccurring )
			{
				updatePushFlags(deviceSync_FolderID, false);
				
				// -3 is the calendar info type
				if ( eInfoTypeID == ActionConstants.FIELD_TYPE_EVENT_ID )
					updateCalendarSyncOptions(deviceSync_OptionElement);

				boolean ignoredChange = false; // set when a change is held back, so more data has to be reported as available
				ActionRetrieveRecords arr = new ActionRetrieveRecords("*",folderFilter);
				arr.addMaxReturnCount(mcr);
				arr.addMaxReturnSize(1048576);
				arr.setReturnAllFields();
				// Ordering by modification time depends only on this configuration flag.
				if ( Configuration.NTS_TSS_ORDER_BY_MOD_TIME.getBoolean() == true )
					arr.setReturnOrderByMod();
				amgr.add(arr); 

				List<String> itemsSentDevID = new LinkedList<String>();
				List<String> itemsSentOldDevID = new LinkedList<String>();
				List<String> itemsSentGudID = new LinkedList<String>();
				List<eHighBit> highBits = new LinkedList<eHighBit>();
				List<String> olds = new LinkedList<String>();
				List<String> news = new LinkedList<String>();

				ActionObject ao = receiveAction();
				String deviceRecordID = null;
				if ( !ao.isEndOfSequenceEx() )
				{
					while ( !ao.isEndOfSequenceEx() )
					{
						deviceRecordID = null;
						// An ID added here by an earlier collection in the same request, or by a
						// delete earlier in this loop, is skipped and not counted.
						if ( ignoreServerChanges.contains(ao.getDeviceRecordID().getValue()) )
						{
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5236, 0,
									"Ignoring Server change (so force more data is available): "+ao.getDeviceRecordID().getValue());
							}
							// A held-back change means the device has not seen everything yet, so
							// MoreAvailable is kept even when the server reports no more pending
							// records.
							ignoredChange = true; //only when filtered changes are returned do we have to force more data is available
						}
						else
						{
							countChanges++;
							
							// Convert the pim object from the ActionObject into the response
							try {
								deviceRecordID = handleRetrievedPIMObject(folderFilter, ao, syncCollection);
							}
							catch ( Exception e )
							{
								// On a conversion failure the raw device record ID stands in, so
								// the deleted-record and X-prefix checks below still have an ID to
								// work with.
								deviceRecordID = ao.getDeviceRecordID().getValue();
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5250, 0,
											deviceRecordID, e);
								}
							}
	
							// A deleted record is ignored if it is returned again
							if ( ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD )
								ignoreServerChanges.add(deviceRecordID);
							
							// An X prefix marks a device record ID that has to be remapped
							if ( deviceRecordID != null && deviceRecordID.length()>0 && 'X' == deviceRecordID.charAt(0))
							{
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5266, 0,
										"Device Record ID starts with X, so force more data is available. deviceRecordID="+deviceRecordID);
								}
								// The X is stripped before remapping, and the empty entry in news
								// keeps olds and news the same length, pairing each old ID with
								// its replacement.
								olds.add(deviceRecordID.substring(1));
								news.add("");
								
								ignoredChange = true;
							}
							else
							{
								addToItemsSent(ao, ao.getDeviceRecordID().getValue(), itemsSentDevID, itemsSentOldDevID, itemsSentGudID, highBits, pimObjectToTagValue(ao, eInfoTypeID));
							}
						}
						ao = receiveAction();
					}
					if ( olds.isEmpty() == false )
					{
						// The remap is sent only after the whole retrieve sequence has been read,
						// so it never interleaves with records still arriving; it uses the change
						// high bit, not the add bit held in ehb.
						ActionRemapDeviceRecordIDs aremap = new ActionRemapDeviceRecordIDs(new TSSDate(), olds, news, "*", folderFilter, true, true);
						aremap.setHighBit(eHighBit.infoIDToChangeHighBit(eInfoTypeID).toInt());
						amgr.sendAction(aremap.getActionObject());
						receiveAction();
					}
					
					// Sent records are tagged only after the loop, so a record that failed
					// conversion is still tagged under its own device record ID and is not
					// retried.
					sendUpdateAndTagForRecords(itemsSentDevID, itemsSentOldDevID, itemsSentGudID, "*", folderFilter, highBits);
				}
				else
				{
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5294, 0,
							"No PIM changes");
					}
					// The isMoreAvailableAlreadyRemoved flag guards each removal, because removing
					// an element that is no longer a child of parentCollection throws a DOM
					// exception.
					if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
				// This test runs on the action that ended the retrieve loop, or on the first
				// action when no records came back.
				if ( ao.getActionType() == ActionConstants.ACTION_EXCEPTION )
				{
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5306, 0,
								"Exception occurred, so stopping the sync");
					}
					// stop sync both to TSS and to device
					if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
				else
				{
					// This action also carries whether the server still has records pending beyond
					// mcr or the 1048576-byte limit.
					ActionLastRecordSent last = new ActionLastRecordSent(ao);
					if ( last.getMoreRecordsPending() || ignoredChange )
					{
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5321, 0,
									"More data is available.  More records pending="+last.getMoreRecordsPending()+" and ignoredChange="+ignoredChange);
						}
						updatePushFlags(deviceSync_FolderID, true);
					}
					else
					{
						if ( isMoreAvailableAlreadyRemoved == false && null != teMoreAvailable )
						{
							isMoreAvailableAlreadyRemoved = true;
							parentCollection.removeChild(teMoreAvailable);
						}
					}
					
					// With a Retrieve Count of 1 and a larger global window size, the record
					// is sent this one last time. After this, clear the tags on the server
					// so it won't be sent again.
					if (mcr == 1 && mtu > 1) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5341, 0,
									"Global Retrieve Count is " + mtu + " and Collection Retrieve Count is " + mcr + ", so item " +  deviceRecordID + " might be causing a problem on the device and is now being sent this one last time.  " +
											"It will not be sent again regardless of whether or not the device receives it now.");
						}
						// This clears the tags set above, so the record sent now is not sent again
						// even if the device fails on it.
						amgr.add(new ActionClearTaggedRecordMaps(ehb, folderFilter));
						receiveAction();
					}
				}
			}
			else
			{
				// Without a fetch, MoreAvailable is dropped unless the caller forced it.
				if ( isMoreAvailableAlreadyRemoved == false )
				{ // don't send if we know we are full
					if ( !forceMoreAvail && null != teMoreAvailable )
					{
						isMoreAvailableAlreadyRemoved = true;
						parentCollection.removeChild(teMoreAvailable);
					}
				}
			}
		}

		// The high bit is recorded even when the response was aborted or nothing was fetched.
		listeHighBitsCompletedNonEmail.add(ehb);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handlePIMSync", 5359, 0,
					"collectionId="+deviceSync_FolderID, "slowSync="+slowSyncService, "resumeSync="+resumeSyncService, "getChanges="+syncFromDevice,
					"retrieveCount="+mcr, "forceMoreAvailable="+forceMoreAvail, "moreAvailable="+teMoreAvailable,
					"folderSlowSyncOccuring=" + folderSlowSyncOccurring, "countChanges=" + countChanges);
		}
		return countChanges;
	}

	/**
	 * The tag value that will be saved for the transaction in the record map.
	 * 
	 * @return  The tag value
	 */
	private eHighBit pimObjectToTagValue(ActionObject ao, int eInfoTypeID)
	{
		if ( null != ao )
		{
			if (ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD && new ActionDeleteRecord(ao).isDeletedByDeviceFilter())
				return eHighBit.infoIDToSoftDelHighBit(eInfoTypeID);
			
			if ( ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD )
				return eHighBit.infoIDToAddHighBit(eInfoTypeID);
		}
		return eHighBit.infoIDToChangeHighBit(eInfoTypeID);
	}

	/**
	 * handleRetrievedPIMObject
	 * 
	 * This method creates a String that represents a PIM object
	 *
	 * @param sType String
	 * @param aoItem ActionObject
	 * @param commandsResponse - OUT - Element
	 * @return String
	 */
	private String handleRetrievedPIMObject( String sType , ActionObject aoItem, Element commandsResponse )
	{
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRetrievedPIMObject", 5399, 0,
					sType, aoItem.getActionType());
		}
		
		// Handle contact records. Convert to a ActiveSync Add,delete,update.
		if ( "Contact".equals(sType) )
		{
			// A -33 action becomes a delete command in commandsResponse; every other action type
			// is read as an update record.
			if(aoItem.getActionType() == ActionConstants.ACTION_DELETE_RECORD ){
				ActionDeleteRecord ads = new ActionDeleteRecord(aoItem);
				return ConvertTSSActiveSyncContact.toActiveSyncDeleteContact(ads,  commandsResponse);
	        }
			else{
				UpdateContact contact = new UpdateContact(aoItem);
				// The ActiveSync version and the device type decide how the contact is written
				// into the response.
				return ConvertTSSActiveSyncContact.toActiveSyncContact(contact, commandsResponse, activeSyncVersion, req.deviceType);
			}
		}
		else if ("Event".equals(sType))
		{
			if(aoItem.getActionType() == ActionConstants.ACTION_DELETE_RECORD ){
				ActionDeleteRecord ads = new ActionDeleteRecord(aoItem);
				return ConvertTSSActiveSyncEvent.toActiveSyncDeleteEvent(ads, commandsResponse);
 	       	}
			else{
				UpdateEvent event = new UpdateEvent(aoItem);
				return ConvertTSSActiveSyncEvent.toActiveSyncEvent(event,commandsResponse, activeSyncVersion, req.deviceType);
			}
		}
		else
		{
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleRetrievedPIMObject", 5423, 0,
						"Unknown type: "+sType);
			}
		}
		return null;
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
            if (ao.getActionType() != ActionConstants.ACTION_MESSAGE) {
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
            if (ao.getActionType() != ActionConstants.ACTION_MESSAGE) {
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
            if (ao.getActionType() != ActionConstants.ACTION_MESSAGE) {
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
                        if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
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
                            devId = DEVICERECORDID_MULTIPLE_CHANGES_MARKER + id;

                        } else {
                            setDevIdsIncluded.add(id);

                            if (ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD) {
                                devId = ConvertTSSActiveSyncEmail.toActiveSyncEmailDelete(ao, commands);
                            } else {
                                UpdateEMail email = new UpdateEMail(ao);
                                // A change that only flips the read flag is never split into
                                // delete plus add. It also never queues attachments for fetch,
                                // because the body has not changed.
                                boolean isReadStatusOnlyChange = "1".equals(email.getFieldValue("EMail Read Change Only"));
                                // The debug switch turns a content change (type -31) into a delete
                                // now and an add later. See the 'X' handling below.
                                if (ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD
                                    && !isReadStatusOnlyChange
                                    && Configuration.NTS_DEBUG_EAS_CHANGE_AS_DELETE_AND_ADD.getBoolean()) {
                                    ConvertTSSActiveSyncEmail.toActiveSyncEmailDelete(ao, commands);
                                    devId = CHANGE_AS_DELETE_AND_ADD_MARKER + ao.getDeviceRecordID().getValue();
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
                    if (null != devId && !devId.isEmpty() && CHANGE_AS_DELETE_AND_ADD_MARKER == devId.charAt(0)) {
                        // We will not add this item to the lists for tag-send;
                        // its ID is remapped below and more data is reported as available.
                        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleEmailSync", 5754, 0, "Device Record ID starts with X, so force more data is available. devId="+devId);
                        ignoredChange = true;
                        olds.add(devId.substring(1));
                        news.add("");
                    } else if (null != devId && !devId.isEmpty() && DEVICERECORDID_MULTIPLE_CHANGES_MARKER == devId.charAt(0)) {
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
            if (ao.getActionType() == ActionConstants.ACTION_EXCEPTION) {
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

 //Trash has folder role 5
    
    //this function handles the specific case when a device is marked for a remote wipe and we let
    //the user know of this in their inbox
    private int createFakeWipedDeviceEmail(Element respCollection, String collectionId, 
        Map<String, List<String>> options) throws IOException {
        if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedDeviceEmail", 5932, 0, collectionId);
        }
        
        //add a single notice message to the Commands element of the response
        int result = 0;
        // MoreAvailable and Commands are added before the email is built, so they stay in the
        // response even when no security record exists and 0 is returned.
        ActiveSyncDTD.DTD.makeSubelement(respCollection, "MoreAvailable", "AirSync:");
        Element changes = ActiveSyncDTD.DTD.makeSubelement(respCollection, "Commands", "AirSync:");
        UpdateEMail email = createFakeWipedUpdateEMail();
        
        if(null == email) {
            return result;
        }
        
        // A MessagingException is only logged, and the method still returns 1 as though the notice
        // had been added.
        try {
           ConvertTSSActiveSyncEmail.toActiveSyncEmail(email, changes, collectionId, req.command, false, activeSyncVersion, options, req.deviceType, res);
        } catch (MessagingException e) {
           if(XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedDeviceEmail", 5954, 0, e);
           }
        }
               
        result = 1;
        return result;
    }

    //helper function to simulate a device wipe email to let the user know their device/app will
    //be wiped
    private UpdateEMail createFakeWipedUpdateEMail() {
        SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(req.userId, req.deviceId);
        String flagsPendingStr = null;
        String requesterStr = null;
        
        // Without a security record no notice is built and the caller adds no message.
        if(null == secRecord) {
            if(XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "createFakeWipedUpdateEMail", 5970, 0, "Security record is missing");
            }
            
            return null;
        }

        byte flagsToClear = secRecord.getAppFlags();

        //pending wipe flags: 1 device, 2 application, 4 storage card
        if(flagsToClear == 5){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE_AND_STORAGE_CARD", req.userLocale);
        } else if(flagsToClear == 6){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION_AND_STORAGE_CARD", req.userLocale);
        } else if(flagsToClear == 1){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_DEVICE", req.userLocale);
        } else if(flagsToClear == 2){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_APPLICATION", req.userLocale);
        } else if(flagsToClear == 4){
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_WIPE_STORAGE_CARD", req.userLocale);
        } else {
            flagsPendingStr = MsgResource.getDeviceMessage("ESM_WEB_STR_DENY_ACCESS", req.userLocale);
        }

        requesterStr = secRecord.getRequesterID();

        // A missing or empty requester ID is shown as the localized administrator text instead.
        if(null != requesterStr && 0 < requesterStr.length()) {
            requesterStr = StringUtil.normalizeCanonicalAddress(requesterStr);
        } else {
            requesterStr = MsgResource.getDeviceMessage("ESM_WEB_STR_ADMINISTRATOR", req.userLocale);
        }
        
        ActionInsertRecord ao = new ActionInsertRecord(
            new GUDRecordID(1L),                 //recordID
            new TSSDate(),                       //timestamp for created
            "*",                                 //ownerID
            "EMail",                             //format
            null,                                //deviceID
            false                                //no local
         );

        ao.addFieldPair(ActionConstants.FIELD_EMAIL_FROM_ID, new RawValue("Traveler"));
        ao.addFieldPair("EMail Received Date", new RawValue(new TSSDate()));//current time
        ao.addFieldPair("EMail Priority", new RawValue("3"));
        ao.addFieldPair("EMail Read", new RawValue("0"));

        //subject and body 
        ao.addFieldPair(ActionConstants.FIELD_EMAIL_SUBJECT_ID, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_SUBJECT", req.userLocale, flagsPendingStr, 
            DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL, req.userLocale).format(new Date(secRecord.getTimeRequested())), requesterStr)));

        // Non-Apple devices get the 135 body sent as UTF-8 HTML; Apple devices get the 133 body
        // with a plain "text/html" type.
        if(!req.deviceType.isAppleActiveSyncDevice()) { //non-Apple devices get the 135 message
            ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_ID, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale)));
            ao.addFieldPair(ActionConstants.FIELD_EMAIL_CONTENT_TYPE_ID, new RawValue("text/html; charset=UTF-8"));
            // Right-to-left locales wrap only the -276 field in a dir="rtl" paragraph; the -243
            // field keeps the bare text.
            if(SyncLocale.isLocaleRightToLeft(req.userLocale)) { //add additional <p dir=rtl> tags to support rtl languages
                ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_HTML_ID, new RawValue("<p dir=\"rtl\">" + MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale) + "</p>"));                
            } else {
                ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_HTML_ID, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_135_BODY", req.userLocale)));
            }
        } else {
            ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_ID, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale)));
            ao.addFieldPair(ActionConstants.FIELD_EMAIL_CONTENT_TYPE_ID, new RawValue("text/html"));
            if(SyncLocale.isLocaleRightToLeft(req.userLocale)) { //add additional <p dir=rtl> tags to support rtl languages
                ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_HTML_ID, new RawValue("<p dir=\"rtl\">" + MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale) + "</p>"));
            } else {
                ao.addFieldPair(ActionConstants.FIELD_EMAIL_TEXT_HTML_ID, new RawValue(MsgResource.getDeviceMessage("ESM_DEVICE_133_BODY", req.userLocale)));
            }
        }
        
        return new UpdateEMail(ao.getActionObject());
    }

	private String retrieveInboxLguid(String collectionId) throws IOException {
		// Once the lookup succeeds the value is cached for the rest of the session, so only the
		// first call costs a server round trip.
		if (null != lguidInbox) {
			return lguidInbox;
		}

		// Role 1 is the Inbox role; the request must be sent before receiveAction reads its reply.
		amgr.sendAction(new ActionRetrieveFolderByRole(1).getActionObject());
		ActionMessage msg = new ActionMessage(receiveAction());
		
		// Message type 1 means the lookup failed; the caller's collectionId is returned instead
		// and nothing is cached, so the next call asks the server again.
		if(msg.getMessageType() == ActionMessage.MSG_ERROR) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveInboxLguid", 6083, 0, "Unable to map Inbox");
            }
            return collectionId;
        }

		lguidInbox = msg.getMessage();

		if(XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveInboxLguid", 6088, 0, "Retrieved mapping for Inbox: " + lguidInbox);
		}

		// The Inbox mapping is stored as the "in" anchor; the Trash lookup stores no anchor.
		setAnchor("in", lguidInbox);

		return lguidInbox;
	}

	private String retrieveTrashLguid(String collectionId) throws IOException {
		if (null != lguidTrash) {
			return lguidTrash;
		}
		
		amgr.sendAction(new ActionRetrieveFolderByRole(5).getActionObject());
		ActionMessage msg = new ActionMessage(receiveAction());
		
		// On failure the collectionId is returned uncached, so later calls retry the lookup.
		if(msg.getMessageType() == ActionMessage.MSG_ERROR) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveTrashLguid", 6113, 0, "Unable to map Trash because the folder with the Trash role could not be found");
            }
            return collectionId;
        }
		
		lguidTrash = msg.getMessage();

		if(XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "retrieveTrashLguid", 6118, 0, "Retrieved mapping for Trash: " + lguidTrash);
		}

		return lguidTrash;
	}

	// given an action object, determine what the proper ActiveSyncConstants.eHighBit is
	private ActiveSyncConstants.eHighBit emailObjectToTagValue(ActionObject ao) {
		if (ao != null) {
			// Only a delete made by the device filter gets the soft-delete tag; any other delete
			// falls through to the change tag.
			if (ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD) {
				// a soft delete made by the device filter gets the soft-delete tag
				if (new ActionDeleteRecord(ao).isDeletedByDeviceFilter()) {
					return ActiveSyncConstants.eHighBit.EMAIL_SOFT_DEL_HIGH_BIT;
				}
			}
			if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
				return ActiveSyncConstants.eHighBit.EMAIL_ADD_HIGH_BIT;
			}
		}
		
		// A null action object and every type other than insert or filtered delete get the change
		// tag.
		return ActiveSyncConstants.eHighBit.EMAIL_CHANGE_HIGH_BIT;
	}

	   /**
     * Update the HTML body options of the session for mail and, unless this is a fetch,
     * the relative date filter.
     */
    private void updateMailSyncOptions(Map<String, List<String>> options, boolean isFetch) {
        // With no session there is nothing to update, so the options are silently ignored.
        if (amgr.getSession() == null) {
            return;
        }

        amgr.getSession().setHtmlSupport(true);

        // Body type "4" is the default; "2" is used when the device lists it as a BodyPreference.
        String bodyType = "4";
        if (null != options) {
            List<String> listBodyTypes = options.get("BodyPreferenceType");

            if (null != listBodyTypes && listBodyTypes.contains("2")) {
                bodyType = "2";
            }
        }

        amgr.getSession().setHtmlBodyType(bodyType);

        // apply the date filter unless this is a fetch
        if (!isFetch) {
            String dateFilter = null;

            if (null != options) {
                List<String> listFilterTypes = options.get("FilterType");

                if (null != listFilterTypes) {
                    // Only the first FilterType value is used; a missing or empty list falls back
                    // to "0".
                    if (listFilterTypes.isEmpty() == false) {
                        dateFilter = listFilterTypes.get(0);
                    }
                }
            }

            // With no filter given, "0" is passed to convertFilterTypeToDays.
            if (null == dateFilter) {
                dateFilter = "0";
            }

            int days = ActiveSyncConstants.convertFilterTypeToDays(dateFilter);

            // Mail and calendar share this call and differ only in the second argument, -26 here
            // and -3 for calendar.
            amgr.getSession().updateRelativeFilter(days, ActionConstants.FIELD_TYPE_EMAIL_ID);
        }
    }

    /**
     * Update Calendar SyncOptions constraint for limited date range.
     */
    private void updateCalendarSyncOptions(Map<String, List<String>> options) {
        // Same filter handling as mail: only the first FilterType value is used, and "0" is the
        // default.
        if (amgr.getSession() == null) {
            if(XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "updateCalendarSyncOptions", 6214, 0, "amgr.getSession returning null");
            }
            return;
        }

        String dateFilter = null;

        if (null != options) {
            List<String> listFilterTypes = options.get("FilterType");

            if (null != listFilterTypes) {
                if (listFilterTypes.isEmpty() == false) {
                    dateFilter = listFilterTypes.get(0);
                }
            }
        }

        if (null == dateFilter) {
            dateFilter = "0";
        }

        int days = ActiveSyncConstants.convertFilterTypeToDays(dateFilter);
        amgr.getSession().updateRelativeFilter(days, ActionConstants.FIELD_TYPE_EVENT_ID);
    }

    /**
     * Adds sent items between sever and device for batch update and tag record map.
     * Looks at the ao param and depending on the type of action object, adds the appropriate ids to the proper lists.
     */

    private void addToItemsSent(ActionObject ao, String deviceRecordID, List<String> itemsSentDevID, List<String> itemsSentOldDevID,
                    List<String> itemsSentGudID, List<ActiveSyncConstants.eHighBit> highBits, ActiveSyncConstants.eHighBit highBit) {
        //for INSERT records:
        // - add devID to itemsSentDevID
        // - add "" to itemsSentOldDevID
        // - add gudID to itemsSentGudID
        // - add high bit value to highBits  
        //for UPDATE records with an old device record ID:
        // - add devID to itemsSentDevID
        // - add oldDevID to itemsSentOldDevID
        // - add -1 to itemsSentGudID
        // - add high bit value to highBits
        //for all other records:
        // - add devID to itemsSentDevID
        // - add "" to itemsSentOldDevID
        // - add -1 to itemsSentGudID
        // - add high bit value to highBits


        if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add("");
            itemsSentGudID.add(ao.getRecordID());
            highBits.add(highBit);
        } else if (ao.getActionType() == ActionConstants.ACTION_UPDATE_RECORD && ao.getDeviceRecordID() != null) {
            //only use the old device record ID when one exists
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add(ao.getDeviceRecordID().getValue());
            itemsSentGudID.add("-1");
            highBits.add(highBit);
        } else {
            itemsSentDevID.add(deviceRecordID);
            itemsSentOldDevID.add("");
            itemsSentGudID.add("-1");
            highBits.add(highBit);
        }
    }

    /**
     * Given itemsSent lists of devIDs, oldDevIDs, gudIDs, highBits, sends an ActionUpdateAndTagRecordMap object to the server.
     */
    private void sendUpdateAndTagForRecords(List<String> itemsSentDevID, List<String> itemsSentOldDevID, List<String> itemsSentGudID, String folder, String type, List<ActiveSyncConstants.eHighBit> highBits)
                    throws IOException {
        // Nothing is sent when either list is empty, so no request and no reply read happen for a
        // batch with nothing sent.
        if (!itemsSentDevID.isEmpty() && !itemsSentGudID.isEmpty()) {
            ActionUpdateAndTagRecordMap autrm = new ActionUpdateAndTagRecordMap(folder, type);
            Iterator<String> itdev = itemsSentDevID.iterator();
            Iterator<String> itgud = itemsSentGudID.iterator();
            Iterator<String> itolddev = itemsSentOldDevID.iterator();
            Iterator<ActiveSyncConstants.eHighBit> ithigh = highBits.iterator();

            String devtemp, gudtemp, olddevtemp;
            int hightemp;

            // The loop stops at the shortest of the device, gud and old-device lists, but highBits
            // is not checked, so it must hold at least as many entries as the others or next()
            // throws NoSuchElementException; addToItemsSent keeps all four lists the same length.
            while (itdev.hasNext() && itgud.hasNext() && itolddev.hasNext()) {
                devtemp = itdev.next();
                olddevtemp = itolddev.next();
                gudtemp = itgud.next();
                hightemp = ithigh.next().toInt();
                autrm.addRecordMapping(devtemp, olddevtemp, gudtemp, hightemp);
            }
            amgr.sendAction(autrm.getActionObject());

            //the reply is read and discarded
            receiveAction();
        }
    }

    /**
     * Sends an ActionUpdateAndTagRecordMap object for folder records to the server.
     *
     * Updated folders are mapped with a gudID of -1, added folders with their own ID as gudID;
     * every record gets the same high bit value.
     */
    private void sendUpdateAndTagForFolderRecords(List<String> addItemsSent, List<String> updateItemsSent, String folder, String type, ActiveSyncConstants.eHighBit highBit)
                    throws IOException {
        // Unlike the record version, a batch is sent when either list is non-empty, since folder
        // adds and updates are both valid on their own.
        if (!addItemsSent.isEmpty() || !updateItemsSent.isEmpty()) {
            ActionUpdateAndTagRecordMap autrm = new ActionUpdateAndTagRecordMap(folder, type);
            for (String next : updateItemsSent) {

                // An updated folder maps to itself as both new and old device ID, with "-1" as
                // gudID, matching the UPDATE convention used for records.
                autrm.addRecordMapping(next, next, "-1", highBit
                    .toInt());

            }


            for (String next : addItemsSent) {

                // An added folder uses its own ID for all three slots, so the device ID doubles as
                // the gudID.
                autrm.addRecordMapping(next, next, next, highBit
                    .toInt());

            }

            amgr.sendAction(autrm.getActionObject());

            //the reply is read and discarded
            receiveAction();
        }
    }

	/*
	 * This method handles both GetHierarchy and FolderSync.
	 * isFolderSync if true means processing a FolderSync and false means processing a GetHierarchy request.
	 */
	protected void handleFolderSync(boolean isFolderSync, int resKeyIndex) throws IOException {
		final String methodName = "handleFolderSync";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6370, 0, "isFolderSync=" + isFolderSync);
		}
		if (isFolderSync) {
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
		} else {
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "Folders");
		}

		// A pending application wipe makes the response carry only wipe results, or Count 0,
		// instead of the real folders.
		boolean bApplicationWipe = SecurityRecordStore.getInstance().isAppWipe(req.userId, req.deviceId);

		String folderSyncLastAnchor = lastAnchors.get("fs");
		boolean firstServerSync = (null == folderSyncLastAnchor);

		//if below gives a negative number, it has special meaning as follows:
		// -1 means start the four-step slow sync: the client gets status 9 and the anchor moves to -2.
		// -2 means send the slow sync default folders; the anchor is then reset to 0.
		int lastKey = !firstServerSync ? Integer.parseInt(folderSyncLastAnchor) : 0;
		
		String syncKey = null;
		if (null != req.bodyDoc) {
			NodeList nlChildrenRoot = req.bodyDoc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nlChildrenRoot.getLength(); ++i) {
				Node node = nlChildrenRoot.item(i);
				if ("SyncKey".equals(node.getNodeName())) {
					syncKey = node.getTextContent();
					break;
				}
			}
		}
		// A missing or empty SyncKey is treated as "0", which means an initial sync. A non-numeric
		// key throws here.
		if ( (null == syncKey) || syncKey.isEmpty() ) {
			syncKey = "0";
		}
		int intSyncKey = Integer.parseInt(syncKey);
		String newKeyNoChanges = null;

		boolean slowSync = false;
		boolean resumeSync = false;
		boolean errorSync = false;
		boolean mismatchSync = false;
		boolean isClearChangeFlags = false;
		String newKey;
		String newStatus;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6414, 0, "bApplicationWipe=" + bApplicationWipe + ", folderSyncLastAnchor=" + folderSyncLastAnchor + ", firstServerSync=" + firstServerSync + ", lastKey=" + lastKey + ", syncKey=" + syncKey + ", and intSyncKey="+ intSyncKey);
		}
		// The server has no "fs" anchor but the client sends a nonzero key. This can only be
		// resolved through the four-step slow sync, and only for FolderSync.
		if (isFolderSync && firstServerSync && (0 != intSyncKey) &&
				isFourPartSlowSyncRequired()) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6423, 0, "This is the first sync from the server's perspective, but not from the client's perspective, so we need to force the client to slow sync using the 4 step slow sync process");
			}
			//Force the four-step slow sync.
			lastKey = SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT;
		}
		// First step of the four-step slow sync: send status 9 with no key, then move the anchor
		// to -2 further down.
		if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT) {
			newKey = "0";
			newStatus = "9";
			errorSync = true;
		} else {
			if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT) {
				// Second step of the four-step slow sync. The client has restarted at key 0 after
				// status 9, so it gets 0 + 1 = 1, and the anchor is reset to "0" further down.
				newKey = Integer.toString(intSyncKey + 1);
				newStatus = "1";
			} else {
				// A client key of 0 always means an initial (slow) sync, and the client's first
				// new key is 1.
				if (intSyncKey == 0) {
					newKey = "1";
					newStatus = "1";
					slowSync = true;
					isClearChangeFlags = true;
				} else {
					if (lastKey == intSyncKey) {
						if (!bApplicationWipe) {
							newKeyNoChanges = Integer.toString(intSyncKey);
						}
						newKey = Integer.toString(intSyncKey + 1);
						newStatus = "1";
						isClearChangeFlags = true;
					} else {
						// The anchor already holds client key + 1, so an earlier response was sent
						// but never acknowledged. The same key is handed out again, and resumeSync
						// keeps tagged folder adds from being cleared.
						if (lastKey == intSyncKey + 1) {
							newKey = Integer.toString(intSyncKey + 1);
							newStatus = "1";
							resumeSync = true;
							isClearChangeFlags = true; 
						} else {
							// Any other gap between the stored anchor and the client key is a
							// mismatch. Status 9 makes the client start again from key 0.
							newKey = "0";
							newStatus = "9";
							mismatchSync = true;
							errorSync = true;
							
							// A client key above 1 that matches nothing may mean the server lost
							// its state, so the four-step slow sync is forced when it is
							// configured.
							if (isFolderSync && (intSyncKey > 1) && isFourPartSlowSyncRequired()) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6482, 0, "performing four-part slow sync");
								}
								lastKey = SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT;
							}
						}
					}
				}
			}
		}

		/* statistics processing */
		if (slowSync) {
			Stats.inc("DeviceSync.InitialSyncs.Total", req.deviceType);
			Stats.inc("DeviceSync.InitialSyncs.Folder", req.deviceType);
			StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
			if ( 0 < sbAdditionalUsageText.length()) {
				sbAdditionalUsageText.append(';');
			}
			sbAdditionalUsageText.append("InitialSync");
		} else if (mismatchSync) {
			String mismatchType;
			// lastKey is read after the four-step override, so a forced -1 falls into ClientAfter
			// here whenever the client key is above it.
			if (0 == lastKey) {
				mismatchType = "ServerZero";
				Stats.inc("DeviceSync.MismatchSyncs.ServerZero.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ServerZero.Folder", req.deviceType);
			} else if (intSyncKey < lastKey) {
				mismatchType = "ClientBefore";
				Stats.inc("DeviceSync.MismatchSyncs.ClientBefore.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ClientBefore.Folder", req.deviceType);
			} else {
				mismatchType = "ClientAfter";
				Stats.inc("DeviceSync.MismatchSyncs.ClientAfter.Total", req.deviceType);
				Stats.inc("DeviceSync.MismatchSyncs.ClientAfter.Folder", req.deviceType);
			}
			StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
			if ( 0 < sbAdditionalUsageText.length()) {
				sbAdditionalUsageText.append(';');
			}
			sbAdditionalUsageText.append("MismatchSync:").append(mismatchType);
		}

		SessionInfo session = amgr.getSession();

		// Setting the push folder flag while lastKey is -1 or -2 makes the device ask for another
		// folder sync as soon as push connects.
		if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT || lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT) {
			//We are somewhere in the four-step slow sync process and want to make sure we get a folder sync requested if push ever connects.
			//This should help make the 4 step process finish faster.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6542, 0, "lastKey of "+lastKey+", so we are somewhere in the four-step slow sync process and want to make sure we get a folder sync requested if push ever connects.  This should help make the 4 step process finish faster.");
			}
			ChangeFlags cf = new ChangeFlags();
			cf.folder = 1;
			PushServer.getInstance().updateFlags(req.userId, req.deviceId, cf, true, true);
		}

		if (errorSync) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6552, 0,
					"Sync Key Mismatch causing a slow sync. " +
					"Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", " +
					"New SyncKey:" + newKey + ", Status: " + newStatus + ", " +
					"Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
			}
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6558, 0,
					"Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", " +
					"New SyncKey:" + newKey + ", Status: " + newStatus + ", " +
					"Slow:" + slowSync + ", Resume:" + resumeSync + ", Error:" + errorSync);
			}
		}

		// On a detected loop the method returns before any anchor, flag or body change, so the
		// response keeps only the bare document created above.
		if (isFolderSyncLooping(intSyncKey, lastKey)) {
			return;
		}
		if (isClearChangeFlags) {
			PushServer.getInstance().clearChangeFlags(req.userId, req.deviceId, ActionConstants.FIELD_TYPE_FOLDER_ID);
		}

		// Protocol headers are re-advertised on slow or error syncs, but only for the protocol
		// versions listed here.
		if ((slowSync || errorSync) && ("12.1".equals(req.protocolVersion) || "14.0".equals(req.protocolVersion) || 
				"14.1".equals(req.protocolVersion) || "16.0".equals(req.protocolVersion) || ("16.1".equals(req.protocolVersion)))) {
			String allowedEASProtocols = res.deviceType.getAllowedEASProtocolVersions();
			res.setHeader("X-MS-RP", allowedEASProtocols);
			res.setHeader("MS-ASProtocolVersions", allowedEASProtocols);
			res.setHeader("MS-ASProtocolCommands", Configuration.NTS_AS_PROTOCOL_COMMANDS_EXT.getString());
		}

		Element elSyncKey = null;
		if (isFolderSync) {
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", newStatus);
			// An error response carries only Status. The response key is recorded as "NA" rather
			// than a SyncKey element.
			if (!errorSync) {
				elSyncKey = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "SyncKey", "FolderHierarchy:", newKey);
			} else {
				res.syncKey = "NA";
				if (null != session) {
					session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
				}
			}
		}
		try {
			if (!errorSync) {
				// Folder maps are tagged with the add bit before a slow sync. Otherwise, tags are
				// cleared on a normal sync or deleted on a slow or resumed sync.
				if (slowSync) {
					amgr.add(new ActionTagRecordMapsForSlowSync("*", "Folder", ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT));
					receiveAction();
				}
				if (!slowSync && !resumeSync) {
					amgr.add(new ActionClearTaggedRecordMaps(ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT, "Folder"));
					receiveAction();
				} else {
					amgr.add(new ActionDeleteTaggedWithBitRecordMaps(ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT));
					receiveAction();
				}

				int countChanges = 0;
				if (isIgnoreDB("Folder", "All")) {
					handleIgnoreFolderSync(bApplicationWipe, slowSync);
				} else if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT) {
					if (isFolderSync) {
						Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
						if (bApplicationWipe) {
							countChanges += generateSlowSyncWipeResult(changes);
						} else {
							String userName;
							// Folder names use the mail owner's display name when database info is
							// available, and the user id otherwise.
							DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							if (null != dbInfo && dbInfo.isSet()) {
								userName = StringUtil.getDisplayNameFromCanonicalAddress(dbInfo.getMailOwnerCN(), true, true);
							} else {
								userName = req.userId;
							}
							ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "4");

							/*
							 * add trash folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "1", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_TRASH", req.userLocale),
								ConvertTSSActiveSyncFolder.Role.TRASH, req);

							/*
							 * add Inbox folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "4", "0",
								"Inbox",
								ConvertTSSActiveSyncFolder.Role.INBOX, req);

							/*
							 * add contacts folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "2", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_CONTACTS", req.userLocale, userName),
								ConvertTSSActiveSyncFolder.Role.CONTACTS, req);

							/*
							 * add calendar folder
							 */
							ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "3", "0",
								MsgResource.getDeviceMessage("ESM_AS_FOLDER_CALENDAR", req.userLocale, userName),
								ConvertTSSActiveSyncFolder.Role.CALENDAR, req);
							countChanges += 4;
						}
					} else {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6689, 0, "GetHierarchy should never come down this path of the code because it must always send all the folders.");
						}
					}
					
				} else if (bApplicationWipe && slowSync) {
					Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
					countChanges += generateSlowSyncWipeResult(changes);
				} else {
					if (bApplicationWipe) {
						Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
						ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "0");
					} else {
						ActionRetrieveRecords arr = new ActionRetrieveRecords("*", "Folder");
						arr.setReturnAllFields();
						amgr.add(arr);
						List<String> addItemsSent = new LinkedList<String>();
						List<String> updateItemsSent = new LinkedList<String>();
						ActionObject ao = receiveAction();
						Element elCount = null;
						// An empty result on an initial FolderSync is answered with HTTP 503
						// instead of an empty folder list. A later sync with no changes returns
						// Count 0.
						if (ao.isEndOfSequenceEx()) {
							if (isFolderSync) {
								if (slowSync) {
									if (XLog.isLoggable(XLog.FINE)) {
										XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6788, 0, "No folder changes on an initial folder sync, so returning a HTTP 503 instead of a real response with no folders in it");
									}
									res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "No folder changes on an initial folder sync, so returning a HTTP 503 instead of a real response with no folders in it");
									res.status = 503;
									// X-IgnoreFailover is added only when the server is not
									// shutting down, and the stats counter name records which case
									// applied.
									if (!Dispatch.isQuitRequested()) {
										TravelerServletUtil.addXIgnoreFailover(res, false);
										Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".IgnoreFailover" : ""));
									} else {
										Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".AllowFailover" : ""));
									}
									Stats.inc("DeviceSync.Count");
									WorkManager.getBytesSafe(res, MsgResource.getDeviceMessage("ESM_SYNC_NO_FOLDER_INFORMATION_ON_INITIAL_SYNC", req.userLocale),
										"text/plain; charset=UTF-8", "text/plain");

								} else {
									if (XLog.isLoggable(XLog.FINEST)) {
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6817, 0, "No folder changes");
									}
									Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
									elCount = ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "0");
								}
							} else {
									if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6826, 0, "GetHierarchy should always have folders but no folders were found.");
								}
							}
						} else {
							Element changes;
							// GetHierarchy has no Changes or Count element, so folders are
							// appended directly to the root.
							if (isFolderSync) {
								changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
								elCount = ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "1");
							} else {
								changes = res.bodyDoc.getDocumentElement();
							}
							while (!ao.isEndOfSequenceEx()) {
								if (ao.getActionType() == ActionConstants.ACTION_DELETE_RECORD) {
									ConvertTSSActiveSyncFolder.toActiveSyncDeleteFolder(ao.getDeviceRecordID().getValue(), changes);
								} else {
									// The "in" anchor is set only for folders that were actually
									// converted.
									if (ConvertTSSActiveSyncFolder.toActiveSyncFolder(new UpdateFolder(ao), changes, req)) {
										setAnchor("in", ao.getDeviceRecordID().getValue());
									}
								}
								if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD) {
									// Adds (-32) go to the add list; every other action type,
									// deletes (-33) included, goes to the update list, and both
									// lists are handed to sendUpdateAndTagForFolderRecords below.
									addItemsSent.add(ao.getDeviceRecordID().getValue());
								} else {
									updateItemsSent.add(ao.getDeviceRecordID().getValue());
								}
								ao = receiveAction();
							}
							if (null != elCount) {
								// The Count element is itself the first child of Changes, so one
								// is subtracted. Example: Count plus three folder entries gives 4
								// - 1 = 3.
								int changeCount = changes.getChildNodes().getLength() - 1;
								countChanges += changeCount;
								elCount.setTextContent(Integer.toString(changeCount));
							}
							sendUpdateAndTagForFolderRecords(addItemsSent, updateItemsSent, "*", "Folder", ActiveSyncConstants.eHighBit.FOLDER_ADD_HIGH_BIT);
							ActionLastRecordSent last = new ActionLastRecordSent(ao);
							// FolderSync has no MoreAvailable element, so pending records can only
							// be logged and are picked up on a later sync.
							if ( last.getMoreRecordsPending() && XLog.isLoggable(XLog.FINE)) {
								XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6775, 0, req.command + " does not support <MoreAvailable/>, so the Exchange ActiveSync specification does not provide a way for the server to tell the device to " + req.command + " again immediately in this response.  Traveler is probably still prime syncing or has more changes pending for this device, so you may or may not be missing some " + req.command + " information at the conclusion of this sync which should be synced as needed later.");
							}
						}
					}
				}
				if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT) {
					setAnchor("fs", "-2");
				} else {
					if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT) {
						setAnchor("fs", "0");
					} else {
						// When the client repeated the stored key and nothing changed, the key it
						// already holds is echoed back and the "fs" anchor stays as it was. Any
						// change, slow sync, error, or an application wipe (newKeyNoChanges left
						// null) moves the anchor to newKey instead.
						if (errorSync || slowSync || (0 != countChanges) || (null == newKeyNoChanges)) {
							setAnchor("fs", newKey);
						} else {
							newKey = newKeyNoChanges;
							if (null != elSyncKey) {
								elSyncKey.setTextContent(newKey);
							}
						}
					}
				}
			} else {
				// In an error sync, only the four-step anchor transitions are stored. An ordinary
				// mismatch leaves "fs" untouched.
				if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_1_INT) {
					setAnchor("fs", "-2");
				} else {
					if (lastKey == SYNC_KEY_4_PART_SLOW_SYNC_PART_2_INT) {
						setAnchor("fs", "0");
					}
				}
			}
		if (errorSync) {
			res.syncKey = "NA";
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
		} else {
			// Only the entry at resKeyIndex in the response key list is replaced.
			res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey,resKeyIndex,newKey);
			if(session != null && null !=res.syncKey && !res.syncKey.isEmpty()) 
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
		}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6885, 0, "Unexpected exception is causing this " + req.command + " request to be aborted by returning status ActiveSyncConstants.ERROR_FOLDER_SYNC_SERVER_ERROR (" + "6" + 
							")", e);
			}
			// Any failure discards the partial body and answers with status 6 and no key.
			if (isFolderSync) {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderSync");
			} else {
				res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "Folders");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
			res.syncKey = "NA";
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			return;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", methodName, 6911, 0, "isFolderSync=" + isFolderSync, "newKey=" + newKey);
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Method that attempts to detect Outlook clients that are looping by issuing 
	// continual FolderSync requests.  When the clientSyncKey and expectedSyncKey 
	// pair looks like a loop the user/device is added to a map; if the next 
	// FolderSync request also looks like a loop then a 403 is returned to the 
	// client, which tells the user to remove the mail account and recreate it.
	// Returns true if a loop is found, or false if it is not found.
	///////////////////////////////////////////////////////////////////////////////
	
	private boolean isFolderSyncLooping( int clientSyncKey, int expectedSyncKey ) {
		  
		final String sMethodName = "isFolderSyncLooping";
		
		boolean loopDetected = false;
		
		if ( req.deviceType.isOutlookDevice() ) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 6936, 0, "clientSyncKey=" + clientSyncKey, "expectedSyncKey=" + expectedSyncKey);
			}
			
			// The key is a plain concatenation with no separator, so distinct user/device pairs
			// can map to the same entry.
			String deviceKey = req.userId + req.deviceId;
			
			// A client key above 1 while the server expects 1 is treated as a loop symptom; the
			// first occurrence only records the device, and only a second consecutive occurrence
			// blocks it with a 403.
			if ( 1 == expectedSyncKey && 1 < clientSyncKey ) {
				if ( !potentialFolderSyncLoops.contains( deviceKey ) ) {
					if (XLog.isLoggable(XLog.FINEST)) {
		    			  XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 6943, 0,
		    					  "Potential folder loop candidate, adding to map: " + deviceKey);
		    		}
					potentialFolderSyncLoops.add(deviceKey);
				}
				else {
					if (XLog.isLoggable(XLog.WARNING)) {
		    			  XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 6950, 0,
		    					  "Folder sync loop detected for an Outlook client so access is now blocked.  User " +
		    					  "must remove and re-add their Outlook mail account.");
		    		}
			
					// The controlled wait runs before the 403 body is built, so a looping client
					// is slowed down rather than answered at once.
					WorkManager.performControlledWait(req);
					// The body document is dropped so that only the plain-text error message is
					// sent with the 403.
					res.bodyDoc = null;
					String msg = "An error was detected during your sync attempt that requires your action.  You must " +
							"remove your mail account and recreate it.";
					res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
					res.status = 403;
					WorkManager.getBytesSafe(res, msg, "text/plain; charset=UTF-8", "text/plain");
					
					// The usage text is URL-encoded; if UTF-8 is reported as unsupported, the same
					// text is appended unencoded instead.
					try {
						Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode("Outlook client folder sync loop detected so " +
								"403 returned.  Client must recreate mail account.","UTF-8"));
					} catch (UnsupportedEncodingException e1) {
						Dispatch.getDispatchThreadData().appendAdditionalUsageText("Outlook client folder sync loop " +
								"detected so 403 returned.  Client must recreate mail account.");
					}
					loopDetected = true;
				}
			}
			else if ( 1 <= expectedSyncKey ) {
				if ( expectedSyncKey == clientSyncKey ) {
					if ( potentialFolderSyncLoops.contains( deviceKey ) ) {
						if (XLog.isLoggable(XLog.FINEST)) {
			    			  XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 6982, 0,
			    					  "Folder sync loop not detected, so removing client from the loop detection " +
			    					  "map: " + deviceKey);
			    		}
						potentialFolderSyncLoops.remove( deviceKey );
					}
				}
			}
		}
		
		return( loopDetected );
	}

	///////////////////////////////////////////////////////////////////////
	// Generate a slow sync response that holds only the Inbox folder.
	///////////////////////////////////////////////////////////////////////
	private int generateSlowSyncWipeResult( Element changes ) {
		// Count must match the number of folders added below, which is one here.
		ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "1");
		ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "4", "0", "Inbox", ConvertTSSActiveSyncFolder.Role.INBOX, req);
		return 1;
	}

	///////////////////////////////////////////////////////////////////////////////
	// Handle the ignore folder sync case.
	///////////////////////////////////////////////////////////////////////////////
	private void handleIgnoreFolderSync(boolean bApplicationWipe, boolean slowSync)
	{
  		final String sMethodName = "handleIgnoreFolderSync";
  		if (XLog.isLoggable(XLog.FINEST)) {
  			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7013, 0, "bApplicationWipe=" + bApplicationWipe, "slowSync=" + slowSync);
  		  }
		Element changes = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Changes", "FolderHierarchy:");
		if (slowSync)
		{
			if (bApplicationWipe)
			{
				generateSlowSyncWipeResult(changes);
				// When the application wipe is forced for an EMail ignore request, mark the wipe as already executed.
				if (isIgnoreDB("EMail", "All"))
				{
					markWipeAsExecuted();
				}
			}
			else
			{	
				// Trash, Inbox, Contacts and Calendar.
				ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "4");
				ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "1", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_TRASH", req.userLocale), ConvertTSSActiveSyncFolder.Role.TRASH, req);
				ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "4", "0", "Inbox", ConvertTSSActiveSyncFolder.Role.INBOX, req);
				ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "2", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_CONTACTS", req.userLocale), ConvertTSSActiveSyncFolder.Role.CONTACTS, req);
				ConvertTSSActiveSyncFolder.addFolder(ActionConstants.ACTION_INSERT_RECORD, changes, "3", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_CALENDAR", req.userLocale), ConvertTSSActiveSyncFolder.Role.CALENDAR, req);
			}
		}
		else
		{
			// Nothing has changed.
			ActiveSyncDTD.DTD.makeSubelement(changes, "Count", "FolderHierarchy:", "0");
		}
	}

	///////////////////////////////////////////////////////////////////////////////
	// Handle the case where the client wants to create a folder.
	// Traveler will only support the creation of mail folders.
	///////////////////////////////////////////////////////////////////////////////
	protected void handleFolderCreate(int resKeyIndex) throws IOException {
		final String sMethodName = "handleFolderCreate";
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7084, 0);
		}

		res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderCreate");
		
		String syncKey = null;
		String parentID = null;
		String displayName = null;
		String type = null;
		
		Node nRoot = req.bodyDoc.getDocumentElement();
		
		if ( !("FolderCreate".equals(nRoot.getNodeName()))) {
			if (XLog.isLoggable(XLog.WARNING)) {
				  XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7095, 0, 
						  "Expected root node FolderCreate but encountered " + nRoot.getNodeName());
			}

			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "10");
			res.syncKey = "NA"; // can't determine the real last anchor
			SessionInfo session = this.amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7108, 0, 
						  "Malformed request - FolderCreate is not the root node.");
			}
			return;
		}
		
		// Only direct children of the root are read, and when an element repeats, the last one
		// wins.
		NodeList nlRoot = nRoot.getChildNodes();
		for ( int i = 0; i < nlRoot.getLength(); ++i ) {
			Node node = nlRoot.item( i );
			String nodeName = node.getNodeName();
			if ( "SyncKey".equals(nodeName) ) {
				syncKey = node.getTextContent();
			} else if ( "ParentId".equals(nodeName) ) {
				parentID = node.getTextContent();
			} else if ( "DisplayName".equals(nodeName) ) {
				displayName = node.getTextContent();
			} else if ( "Type".equals(nodeName) ) {
				type = node.getTextContent();
			}
		}
		
		// An empty element yields an empty string rather than null, so this check catches only
		// elements that are absent.
		if ( null == syncKey || null == parentID || null == displayName || null == type ) {
			if (XLog.isLoggable(XLog.WARNING)) {
				  XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7137, 0, 
						  "Request was missing an expected value: syncKey=" + syncKey + ", parentID=" + parentID + 
						  ", displayName=" + displayName + " and type=" + type);
			}
			
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "10");
			res.syncKey = "NA"; // can't determine the real last anchor
			SessionInfo session = this.amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7150, 0, 
						  "Malformed request - SyncKey, ParentID, DisplayName, or Type is missing.");
			}
			return;
		}
		
		// Creation is allowed only when the configuration switch is on and the requested type
		// equals the CUSTOM_MAIL role string.
		if ( !Configuration.NTS_AS_ALLOW_DS_FOLDER_CHANGES.getBoolean() || !(ConvertTSSActiveSyncFolder.Role.CUSTOM_MAIL.toString().equals(type)) ) {
			if (XLog.isLoggable(XLog.FINE)) {
				if ( !Configuration.NTS_AS_ALLOW_DS_FOLDER_CHANGES.getBoolean() ) {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7160, 0, 
							  "Folder operations are disabled (by the NTS_AS_ALLOW_DS_FOLDER_CHANGES configuration setting), so the folder create requested (" + 
							  displayName + " of type " + type + ") is being denied.");
				}
				else {
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7166, 0, 
							  "Only mail folders are supported by Traveler.  The folder create requested (" + 
							  displayName + ") is for another type (" + type + ").");
				}
			}
			
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "7");
			
			// Don't return a new sync key.
			res.syncKey = "NA";
			SessionInfo session = this.amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				String msg = "Folder create of folder " + displayName + " of type " + type + " ";
				msg += ( Configuration.NTS_AS_ALLOW_DS_FOLDER_CHANGES.getBoolean() ? "is not supported." : 
						"is denied because folder operations are disabled." );
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7190, 0, msg);
			}
			return;
		}
		
		// Domino does not allow folder names longer than 64 bytes (UTF-8), so such names are refused.
		int displayNameLength = 0;
		// If UTF-8 encoding fails, the character count is used instead. As an example, "Café" has
		// 4 characters but takes 5 UTF-8 bytes.
		try {
			displayNameLength = displayName.getBytes("UTF-8").length;
		} catch (Exception e) {
			displayNameLength = displayName.length();
		}
		// Exactly 64 bytes is accepted; 65 or more is refused.
		if ( FOLDER_NAME_MAX_LENGTH_BYTES < displayNameLength ) {
			if (XLog.isLoggable(XLog.FINE)) {
				  XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7210, 0, 
						  "Domino does not allow folders with names over 64 bytes.  Folder " + displayName + " has " + displayNameLength + " bytes.");
			}
			
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
			
			// Don't return a new sync key.
			res.syncKey = "NA";
			SessionInfo session = this.amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7223, 0, 
						  "Folder " + displayName + " exceeds the allowed " + 64 + " byte length.");
			}
			return;
		}
		
		// '\' is a reserved character in Domino folder names, so such names are refused.
		if ( displayName.contains("\\") ) {
			if (XLog.isLoggable(XLog.FINE)) {
				  XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7231, 0, 
						  "The folder name, " + displayName + ", contains a '\\' which is a reserved character in Domino, so " +
						  "this folder create will not be allowed.");
			}
			
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
			
			// Don't return a new sync key.
			res.syncKey = "NA";
			SessionInfo session = this.amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}
			
			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7244, 0, 
						  "Folder names may not contain '\\' as that is a reserved character in Domino, so this folder create will not be allowed.");
			}
			return;
		}
		
		// The stored anchor under "fs" is the last folder sync key issued; none stored means this
		// is a first sync, which is treated as key 0.
		String folderCreateLastAnchor = lastAnchors.get( "fs" );
		boolean firstServerSync = ( null == folderCreateLastAnchor );
		int lastKey = ( firstServerSync ) ? 0 : Integer.parseInt(folderCreateLastAnchor);
		
		// An empty client key is read as 0. A non-numeric key, or a stored anchor that is not
		// numeric, throws NumberFormatException here, outside the try block below.
		if ( syncKey.isEmpty() ) {
			syncKey = "0";
		}
		int intSyncKey = Integer.parseInt(syncKey);
		
		String newKey = null;
		String newStatus = null;
		boolean errorSync = false;
		
		if (XLog.isLoggable(XLog.FINEST)) {
			  XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7263, 0, 
					  "folderCreateLastAnchor=" + folderCreateLastAnchor + ", firstServerSync=" + firstServerSync + ", lastKey=" + lastKey +
					  ", syncKey=" + syncKey + ", and intSyncKey=" + intSyncKey);
		}
	
		// The client must send exactly the last issued key; for example, a last key of 3 with a
		// client key of 3 produces new key 4, and any other client key produces a mismatch with
		// status 9.
		if (lastKey == intSyncKey) {
			newKey = Integer.toString(intSyncKey + 1);
			newStatus = "1";
		} else {
			newKey = "0";
			newStatus = "9";
			errorSync = true;
		}
		
		// Store the new key as the session's sync key response before checking for a sync key mismatch.
		SessionInfo session = this.amgr.getSession();
		if (null != session) {
			session.setASSyncKeyResponse( newKey );
		}
		
		if (errorSync) {
			if (XLog.isLoggable(XLog.FINE)) {
				  XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7291, 0, 
						  "Sync Key Mismatch causing a slow sync. Last SyncKey:" + lastKey
							+ ", Client SyncKey:" + intSyncKey + ", New SyncKey:" + newKey
							+ ", Status:" + newStatus + ", Error:" + errorSync);
			}
			//should trigger a slow-sync
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "9");
			res.syncKey = "NA";
			
			if (null != session) {
				session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7306, 0, 
						  "Sync Key mismatch");
			}
			return;
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				  XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7310, 0, 
						  "Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", New SyncKey:" + newKey
						+ ", Status: " + newStatus + ", Error:" + errorSync);
			}
		}
		
		try {
			// Create the UpdateFolder object
			UpdateFolder uf = new UpdateFolder(new DeviceRecordID(""), new TSSDate(), "*", displayName, "Custom");
			ActionObject ufAO = uf.getActionObject();
			ufAO.setActionType(ActionConstants.ACTION_INSERT_RECORD);
			ufAO.setFolderDevRecordID(new DeviceRecordID(parentID));
			
			amgr.sendAction(ufAO);
			
			// Send the LastRecordSent request.
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			
			// Check for the resulting ActionAckLastRecordSent response.
			ActionObject ao = receiveAction();
			// Any other action type, a zero record count, or an ack flag of "F" falls through to
			// the status-6 failure below.
			if ( ActionConstants.ACTION_ACK_LAST_RECORD_SENT == ao.getActionType() ) {
				ActionAckLastRecordSent alrs = new ActionAckLastRecordSent( ao );
				
				if ( ( 0 < alrs.getRecordIDCount() ) && !( "F".equals( alrs.getAckFlag( 0 ) ) ) ) {
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "1");
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "SyncKey", "FolderHierarchy:", newKey);
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "ServerId", "FolderHierarchy:", alrs.getRecordID(0).getValue());
					
					// The anchor is saved only on success, so a failed create leaves the expected
					// key unchanged and the client can retry with the same key.
					setAnchor( "fs", newKey );

					// Only this command's slot in the response key list is replaced, at
					// resKeyIndex.
					res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex, newKey);
					
					if (XLog.isLoggable(XLog.FINEST)) {
						  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7346, 0, 
								  "newKey=" + newKey);
					}
					return;
				}
				if (XLog.isLoggable(XLog.FINE)) {
					  XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7350, 0, 
							  "Failed on FolderCreate, returing error to client:" + alrs.toString());
				}
			}
		} catch ( Exception e ) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				  XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7355, 0, 
						  "Unexpected exception is causing this " + req.command + " request to be aborted by returning " +
	     				  "status ActiveSyncConstants.ERROR_FOLDER_CREATE_SERVER_ERROR (" + 
	     				  "6" + ")", e);
			}
			
			// Failed for other reasons, reset the document for use in the failure codepath below.
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderCreate");
		}
		
		ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
		res.syncKey = "NA";
		
		// Don't return a new sync key.
		if (null != session) {
			session.setASSyncKeyResponse( TravelerServletUtil.getMoreString(res.syncKey) );
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			  XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", sMethodName, 7374, 0, 
					  "Internal Server Error");
		}
	 }

	/**
	 * Validates a FolderUpdate request, checks the sync key against the stored "fs" anchor, then
	 * sends a folder update action and maps the acknowledgement to a Status. Every failure path
	 * writes a Status, sets res.syncKey to "NA" and records that on the session before returning.
	 */
	protected void handleFolderUpdate(int resKeyIndex) throws IOException {
		final String packageString = "com.pelrara.sync.servlet";  // $NON-NLS-1$
		final String sourceClass = "ActiveSyncSyncSession";  // $NON-NLS-1$
		final String sourceMethod = "handleFolderUpdate";  // $NON-NLS-1$
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering(packageString, sourceClass, sourceMethod, 7402, 0);
		}
		
		// The response document is created up front so each early return can append its Status
		// element to the same root.
		res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderUpdate");
		String syncKey = null;
		String serverID = null;
		String parentID = null;
		String displayName = null;
		Node nRoot = req.bodyDoc.getDocumentElement();
		if (!"FolderUpdate".equals(nRoot.getNodeName())) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning(packageString, sourceClass, sourceMethod, 7413, 0, "Expected root node FolderUpdate"
					+ " but encountered " + nRoot.getNodeName());
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "10");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7426, 0, "Malformed request - FolderUpdate"
					+ " is not the root node.");
			}
			return;
		}
		NodeList nlRoot = nRoot.getChildNodes();
		// Unknown child elements are ignored; if an element repeats, its last occurrence wins.
		for (int i = 0; i < nlRoot.getLength(); ++i) {
			Node node = nlRoot.item(i);
			String nodeName = node.getNodeName();
			if ("SyncKey".equals(nodeName)) {
				syncKey = node.getTextContent();
			}
			else if ("ServerId".equals(nodeName)) {
				serverID = node.getTextContent();
			}
			else if ("ParentId".equals(nodeName)) {
				parentID = node.getTextContent();
			}
			else if ("DisplayName".equals(nodeName)) {
				displayName = node.getTextContent();
			}
		}
		// An empty element still yields a non-null string, so only absent elements fail here; an
		// empty SyncKey is handled later.
		if (null == syncKey || null == serverID || null == parentID || null == displayName) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning(packageString, sourceClass, sourceMethod, 7455, 0, "Request was missing an expected value: syncKey=" + syncKey
					+ ", serverID = " + serverID + ", parentID=" + parentID + " and displayName=" + displayName);
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "10");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7468, 0, "Malformed request - SyncKey, ServerID, ParentID or DisplayName is missing.");
			}
			return;
		}
		
		//Fail folder create/rename operations if the NTS_AS_ALLOW_DS_FOLDER_CHANGES configuration setting is false.
		if (!Configuration.NTS_AS_ALLOW_DS_FOLDER_CHANGES.getBoolean() ) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(packageString, sourceClass, sourceMethod, 7475, 0,
						"Folder operations are disabled (by the NTS_AS_ALLOW_DS_FOLDER_CHANGES"
						+ " configuration setting), so the folder update requested (" + displayName + ") is being denied.");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
					"7");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7489, 0, "Folder update for folder " + displayName
					+ " is denied because folder operations are disabled.");
			}
			return;
		}
		
		// deny folder update if server ID is zero
		if ("0".equals(serverID)) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(packageString, sourceClass, sourceMethod, 7496, 0,
					"No folder should ever have ID zero, so the folder update requested (" + displayName + ") is being denied.");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
					"7");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7509, 0, "Folder update for folder " + displayName
					+ " is denied because folder serverID zero is invalid.");
			}
			return;
		}
		// deny folder update if display name is too long
		int displayNameLength = 0;
		// The limit counts UTF-8 bytes, not characters, so a 30-character name of 3-byte
		// characters (90 bytes) is rejected. The character count is only a fallback if encoding
		// fails.
		try {
			displayNameLength = displayName.getBytes("UTF-8").length;  // $NON-NLS-1$
		} catch (Exception e) {
			displayNameLength = displayName.length();
		}
		// Exactly 64 bytes is accepted; 65 or more returns status 6.
		if (FOLDER_NAME_MAX_LENGTH_BYTES < displayNameLength) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(packageString, sourceClass, sourceMethod, 7527, 0, "Domino does not allow folders with names over "
					+ "64" + " bytes.  Folder " + displayName + " has " + displayNameLength + " bytes.");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
					"6");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7540, 0, "Folder " + displayName
					+ " exceeds the allowed " + 64 + " byte length.");
			}
			return;
		}
		
		// deny folder creates/renames if the folder name contains an embedded '\' character
		if (displayName.contains("\\")) {  // $NON-NLS-1$
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(packageString, sourceClass, sourceMethod, 7548, 0, "The folder name, " + displayName
					+ ", contains a '\\' which is a reserved character in Domin, so this folder update will not be allowed.");
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
					"6");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7561, 0, "Folder names may not contain '\\' as that is " +
						"a reserved character in Domino, so this folder update will not be allowed.");
			}
			return;
		}
		// The "fs" anchor holds the last key issued for folder updates; a missing anchor counts as
		// a first sync with an expected key of 0.
		String folderUpdateLastAnchor = lastAnchors.get("fs");
		/*
		 * Determine if this is the first sync for this sync type. If the last 
		 * anchor is null, then this is the first sync.   
		 */
		boolean firstServerSync = ((null == folderUpdateLastAnchor) ? true:false); 
		
		/*Fetch last anchor for this sync type*/
		int lastKey = ((!firstServerSync)? Integer.parseInt(folderUpdateLastAnchor) : 0);
		
		/*If client sync-key is blank, assume sync-key 0*/
		if (syncKey.isEmpty()) {
			syncKey = "0";
		}
		
		// A non-numeric client SyncKey, or a non-numeric stored anchor, makes parseInt throw
		// NumberFormatException outside the try block below, so neither reaches the status 6
		// handler.
		int intSyncKey = Integer.parseInt(syncKey);
		String newKey = null;
		String newStatus = null;
		boolean errorSync = false;		
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest(packageString, sourceClass, sourceMethod, 7580, 0, "folderUpdateLastAnchor=" + folderUpdateLastAnchor
					+ ", firstServerSync=" + firstServerSync + ", lastKey=" + lastKey + ", syncKey=" + syncKey
					+ ", and intSyncKey=" + intSyncKey);
		}
		
		
		/* Decide if sync key key mismatched or not. Return 9 or 1 status */
		if (lastKey == intSyncKey) {
			newKey = Integer.toString(intSyncKey + 1);
			newStatus = "1";					
		} else {
			newKey = "0";
			newStatus = "9";
			errorSync = true;
		}
		
		SessionInfo session = amgr.getSession();	
									
		if (session != null) {
			// This is recorded before the mismatch check; on mismatch it is overwritten with the
			// "NA" form.
			session.setASSyncKeyResponse(newKey);
		}
								
		if (errorSync) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(packageString, sourceClass, sourceMethod, 7608, 0, 
						"Sync Key Mismatch causing a slow sync. Last SyncKey:" + lastKey +
						", Client SyncKey:" + intSyncKey + ", New SyncKey:" + newKey 
						+ ", Status: " + newStatus + ", Error:" + errorSync);
			}			
									
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
									newStatus);
			res.syncKey = "NA";
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7620, 0, "Sync Key mismatch");
			}
			return;			
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest(packageString, sourceClass, sourceMethod, 7628, 0, "Last SyncKey:" + lastKey +
						", Client SyncKey:" + intSyncKey + ", New SyncKey:" + newKey 
						+ ", Status: " + newStatus + ", Error:" + errorSync);
			}
		}
		
		
		// The update action and the last-record marker are sent in that order, then a single reply
		// is read. Only an acknowledgement whose first flag is not "F" counts as success.
		try {
			UpdateFolder uf = new UpdateFolder(new DeviceRecordID(serverID), new TSSDate(), "*", displayName,
					"Custom");
			ActionObject ufAO = uf.getActionObject();
			// The action type is set explicitly on the object obtained from UpdateFolder; the
			// parent folder ID travels separately as the folder record ID.
			ufAO.setActionType(ActionConstants.ACTION_UPDATE_RECORD);
			ufAO.setFolderDevRecordID(new DeviceRecordID(parentID));
			amgr.sendAction(ufAO);	
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			
			// Any reply other than type -36 is reported to the client as status 6.
			if (ActionConstants.ACTION_ACK_LAST_RECORD_SENT == ao.getActionType()) {
				ActionAckLastRecordSent alrs = new ActionAckLastRecordSent(ao);
				// An acknowledgement with no record IDs is treated as a failure, the same as an
				// "F" flag.
				if (alrs.getRecordIDCount() > 0 && !("F".equals(alrs.getAckFlag(0)))) {
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", 
							"FolderHierarchy:", "1");
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "SyncKey", 
							"FolderHierarchy:", newKey);
					// The anchor advances only on a confirmed success, so a failed attempt leaves
					// the expected key unchanged and the client can retry with the same key.
					setAnchor("fs", newKey);
					// Only the entry at resKeyIndex in the response key list is replaced; the
					// success path does not touch the session's recorded key response, which keeps
					// the value set earlier.
					res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex, newKey);
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7659, 0, "newKey=" + newKey);
					}
				} else {
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
							"6");
					res.syncKey = "NA";
					if (null != session) {
						session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7674, 0, "Failed updating client", (alrs.getRecordIDCount() > 0 ? alrs.getAckFlag(0) : ""));
					}
				}
			} else {
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:",
						"6");
				res.syncKey = "NA";
				if (null != session) {
					session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7689, 0, "Internal Server Error");
				}
			}	
			
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror(packageString, sourceClass, sourceMethod, 7694, 0, "Unexpected exception is causing this " + req.command
					+ " request to be aborted by returning status ActiveSyncConstants.ERROR_FOLDER_UPDATE_SERVER_ERROR (" + "6" + ")", e);
			}
			// The document is rebuilt so that a Status or SyncKey added before the exception is
			// discarded and the reply carries a single Status of 6.
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderUpdate");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status", "FolderHierarchy:", "6");
			res.syncKey = "NA";	
			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting(packageString, sourceClass, sourceMethod, 7710, 0, "Internal Server Error");
			}
		}
	}

	/**
	 * Handles an ActiveSync FolderDelete request. Every exit writes exactly one Status element
	 * into a fresh FolderDelete body, and every failure sets the response sync key to "NA". Only
	 * the success and not-found paths move the "fs" anchor.
	 */
	protected void handleFolderDelete(int resKeyIndex) throws IOException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7737, 0);
		res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderDelete");
		String syncKey = null;
		String serverID = null;
		Node nRoot = req.bodyDoc.getDocumentElement();
		// A wrong root element means the request has no usable content, so status 10 is returned
		// without reading any children.
		if (!"FolderDelete".equals(nRoot.getNodeName())) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7746, 0,
						"Expected root node FolderDelete but encountered " + nRoot.getNodeName());
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "10");
			res.syncKey = "NA";

			SessionInfo session = amgr.getSession();
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7759, 0,
						"Malformed request - FolderDelete is not the root node.");
			return; // This is a major failure - avoid lacking essential elements
		}
		NodeList nlRoot = nRoot.getChildNodes();
		for (int i = 0; i < nlRoot.getLength(); i++) {
			Node node = nlRoot.item(i);
			String nodeName = node.getNodeName();
			if ("SyncKey".equals(nodeName)) {
				syncKey = node.getTextContent();
			} else if ("ServerId".equals(nodeName)) {
				serverID = node.getTextContent();
			}
		}
		// SyncKey and ServerId are both required. An element that is present but empty gives ""
		// rather than null, so it passes this check.
		if (null == syncKey || null == serverID) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7780, 0,
						"Request was missing an expected value: syncKey=" + syncKey + " and serverID = " + serverID);
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "10");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7792, 0,
						"Malformed request - SyncKey or ServerID is missing.");
			return; // This is a major failure - avoid lacking essential elements
		}
		// When folder changes are disabled by configuration, the delete is refused with status 7
		// before the sync key is examined, so the anchor stays as it was.
		if (!Configuration.NTS_AS_ALLOW_DS_FOLDER_CHANGES.getBoolean()) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7799, 0,
						"Folder operations are disabled (by the NTS_AS_ALLOW_DS_FOLDER_CHANGES configuration setting), so the folder delete requested is being denied.");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "7");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7812, 0,
						"Folder delete is denied because folder operations are disabled.");
			return;
		}
		// Server id "0" is refused with status 7 like a disabled folder change.
		if ("0".equals(serverID)) {
			if (XLog.isLoggable(XLog.FINE))
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7819, 0,
						"No folder should ever have ID zero, so the folder delete requested is being denied.");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "7");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7831, 0,
						"Folder delete is denied because folder serverID zero is invalid.");
			return;
		}
		// The "fs" anchor holds the folder-hierarchy sync key last accepted by the server; no
		// anchor means no prior sync, which is treated as key 0.
		String folderDeleteLastAnchor = lastAnchors.get("fs");
		boolean firstServerSync = (null == folderDeleteLastAnchor);
		int lastKey = firstServerSync ? 0 : Integer
				.parseInt(folderDeleteLastAnchor);

		// An empty client SyncKey is treated as "0", so a first request only matches when no "fs"
		// anchor exists yet. A non-numeric key throws NumberFormatException here, before the try
		// block, so it propagates to the caller.
		if (syncKey.isEmpty()) {
			syncKey = "0";
		}
		int intSyncKey = Integer.parseInt(syncKey);
		String newKey = null;
		String newStatus = null;
		boolean errorSync = false;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7849, 0,
					"folderDeleteLastAnchor=" + folderDeleteLastAnchor + ", firstServerSync=" + firstServerSync
					+ ", lastKey=" + lastKey + ", syncKey=" + syncKey + ", and intSyncKey=" + intSyncKey);
		}
		// The client must echo the last accepted key exactly. On a match the key advances by one
		// (stored 4, client sends 4, new key "5"); any mismatch yields status 9 and no delete is
		// attempted.
		if (lastKey == intSyncKey) {
			newKey = Integer.toString(intSyncKey + 1);
			newStatus = "1";
		} else {
			newKey = "0";
			newStatus = "9";
			errorSync = true;
		}

		// The new key is recorded on the session before the outcome is known; every failure path
		// below overwrites it with the "NA" form.
		SessionInfo session = amgr.getSession();
		if (session != null) {
			session.setASSyncKeyResponse(newKey);
		}
		if (errorSync) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7877, 0,
						"Sync Key Mismatch causing a slow sync. Last SyncKey:" + lastKey + ", Client SyncKey:"
								+ intSyncKey + ", New SyncKey:" + newKey + ", Status: " + newStatus + ", Error:"
								+ errorSync);
			}
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "9");
			res.syncKey = "NA";

			if (null != session) {
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7889, 0,
						"Sync Key mismatch");
			return; // This is a major failure - avoid lacking essential elements
		} else {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7897, 0,
						"Last SyncKey:" + lastKey + ", Client SyncKey:" + intSyncKey + ", New SyncKey:" + newKey
						+ ", Status: " + newStatus + ", Error:" + errorSync);
			}
		}
		// If the sync key was fine, then fall through to process the folder delete
		try {
			// The DeviceRecordID is based on the serverId
			UpdateFolder uf = new UpdateFolder(new DeviceRecordID(serverID), new TSSDate(), "*", "",
					"Custom");
			ActionObject ufAO = uf.getActionObject();
			// Action type -33 marks this UpdateFolder as a folder delete for the backend; it is
			// sent first, then a last-record-sent marker, and exactly one reply is read back.
			ufAO.setActionType(ActionConstants.ACTION_DELETE_RECORD);
			amgr.sendAction(ufAO);
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			// Only an acknowledgement of type -36 is treated as a reply; any other action type is
			// reported as server error status 6.
			if (ActionConstants.ACTION_ACK_LAST_RECORD_SENT == ao.getActionType()) {
				ActionAckLastRecordSent alrs = new ActionAckLastRecordSent(ao);
				// An ack flag "D" on the first record means the folder was not found. This answers
				// status 4 but still advances the anchor, so the client's next key matches.
				if (alrs.getRecordIDCount() > 0 && "D".equals(alrs.getAckFlag(0))) { // delete of record that is not
																						// found
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
							"FolderHierarchy:", "4");
					// It was not found, so set the synckey and local last sync anchor to the new sync key.
					setAnchor("fs", newKey);
					// Only the entry at resKeyIndex in the response's sync key list is replaced
					// with the new key.
					res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex,
							newKey);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete",
								7923, 0, "Delete of record that is not found", "newKey=" + newKey);
				} else if (alrs.getRecordIDCount() > 0 && !"F".equals(alrs.getAckFlag(0))) {
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
							"FolderHierarchy:", "1");
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "SyncKey",
							"FolderHierarchy:", newKey);
					// Set the local last sync anchor to the new sync key.
					setAnchor("fs", newKey);
					res.syncKey = NTSServletResponseSerializable.replaceStringListValue(res.syncKey, resKeyIndex,
							newKey);
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete",
								7937, 0, "newKey=" + newKey);
				} else {
					ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
							"FolderHierarchy:",
							"6");
					res.syncKey = "NA";
					if (null != session) {
						session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
					}
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete",
								7951, 0, "Internal Server Error");
					}
				}
			} else {
				ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
						"FolderHierarchy:", "6");
				res.syncKey = "NA";
				if (null != session)
					session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
				if (XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7966,
							0, "Internal Server Error");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7971, 0,
						"Unexpected exception is causing this " + req.command + " request to be aborted"
								+ " by returning status " + "ActiveSyncConstants.ERROR_FOLDER_DELETE_SERVER_ERROR"
								+ " (" + "6" + ")", e);
			// The body document is rebuilt so that a Status element already added before the
			// exception is not duplicated.
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:", "FolderDelete");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"FolderHierarchy:", "6");
			res.syncKey = "NA";
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleFolderDelete", 7987, 0,
						"Internal Server Error");
		}
	}

	/**
	 * Builds the folder hierarchy response. The preferred items are fetched and the folder sync is
	 * run before a fresh "Folders" document is created.
	 */
	protected void handleGetHierarchy() throws Exception {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleGetHierarchy", 7997, 0);

		// If the status fails for some reason, we need to blow away the bodyDoc,
		//	because it is already partially created.
		boolean bResetBodyDoc = false;

		// Include the preferred, active folders
		fetchPrefItems();

		// Now, cause all of the normal folders to come forward for sync
		handleFolderSync(false, 0);
		res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:",
				"Folders");

		// On an unbound thread, tagged items are marked for resync instead of saving meta info,
		// and the request answers status 6.
		if (ThreadPool.getInstance().isThreadUnbound()) {
			markTaggedItemsForResync();
			bResetBodyDoc = true;
		} else {
			try {
				saveMetaInfo(true);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleGetHierarchy", 8022, 0,
							"Unexpected exception saving meta info is causing this " + req.command
									+ " request to be aborted", e);
				bResetBodyDoc = true;
			}
		}
		// Any failure replaces the whole body with a single AirSync status 6, dropping whatever
		// was built so far.
		if (bResetBodyDoc) {
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("FolderHierarchy:",
					"Folders");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"AirSync:", "6");
			res.syncKey = "NA";
			SessionInfo session = amgr.getSession();
			if (null != session)
				session.setASSyncKeyResponse(TravelerServletUtil.getMoreString(res.syncKey));
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleGetHierarchy", 8044, 0);
	}

	/**
	 * Handles an ItemOperations request and always answers top-level status 1. Each Fetch child is
	 * handled in order and numbered from 1.
	 */
	protected void handleItemOperations() throws Exception {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleItemOperations", 8053, 0);
		fetchPrefItems();
		Element rootEl = req.bodyDoc.getDocumentElement();
		if ("ItemOperations".equals(rootEl.getNodeName())) {
			// Detected an ItemOperations
			// Prepare the response so we can easily append to it.
			res.bodyDoc = ActiveSyncDTD.DTD.newDocument("ItemOperations:",
					"ItemOperations");
			ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(), "Status",
					"ItemOperations:", "1");
			Element respResponse = ActiveSyncDTD.DTD.makeSubelement(res.bodyDoc.getDocumentElement(),
					"Response", "ItemOperations:");

			int fetchCount = 0;
			for (int i = 0; i < rootEl.getChildNodes().getLength(); i++) {
				Node rootChild = rootEl.getChildNodes().item(i);
				String nodeName = rootChild.getNodeName();
				if ("Fetch".equals(nodeName)) {
					fetchCount++;
					handleFetchCommandItemOperations(rootChild, respResponse, false, fetchCount);
				} else {
					if (XLog.isLoggable(XLog.WARNING))
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleItemOperations",
								8082, 0, "Unexpected tag in ItemOperations: " + nodeName);
					// The first child that is not Fetch stops processing; later Fetch elements are
					// ignored, while earlier results stay in the response.
					break;
				}
			}
		} else if (XLog.isLoggable(XLog.SEVERE)) {
			XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleItemOperations", 8090, 0,
					"action is not an ItemOperations, but is instead a " + rootEl.getNodeName());
		}
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleItemOperations", 8094, 0);
	}

	/**
	 * Sets push change flags for one collection. Ids "3", "2" and "5" map to calendar, contact and
	 * task; any other id is treated as a mail folder.
	 */
	private void updatePushFlags(String collectionId, boolean isAdd) {
		ChangeFlags cf = new ChangeFlags();
		Map<String, Byte> mapFolderFlags = null;
		Map<String, Integer> mapFolderCounts = null;
		if ("3".equals(collectionId)) {
			cf.calendar = -1;
		} else if ("2".equals(collectionId)) {
			cf.contact = -1;
		} else if ("5".equals(collectionId)) {
			cf.task = -1;
		} else {
			// Anything else is mail
			mapFolderFlags = Collections.synchronizedMap(new HashMap<String, Byte>());
			mapFolderFlags.put(collectionId, (byte) -1);
			// Only an add raises the mail flag and a count of 1 for the folder; a removal flags
			// the folder alone.
			if (isAdd) {
				cf.mail = -1;
				mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
				mapFolderCounts.put(collectionId, 1);
			}
		}
		if (null != mapFolderFlags) {
			// Mail flags are keyed by the app derived from the collection id, while counts are
			// always stored under app key 1.
			cf.perAppPerFolderFlags.put(ActiveSyncConstants.convertCollectionIDToApp(collectionId), mapFolderFlags);
		}
		if (null != mapFolderCounts) {
			cf.perAppPerFolderCounts.put((byte) 1, mapFolderCounts);
		}
		PushServer.getInstance().updateFlags(req.userId, req.deviceId, cf, isAdd, true);
	}

	private void setIsCompleted() {
	}

	/**
	 * Handles login and provides login results
	 * 
	 * @param username
	 * @param deviceID
	 * @param actionMgr
	 * 
	 * @return <code>true</code> if login is successful &amp; <code>false</code> otherwise
	 */
	protected boolean doLogin(String username, String deviceID, HTTPActionMgr actionMgr)			
	{
		try
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "doLogin", 8177, 0, "Device logging in for user " + username);
			}
			ActionLogon al = new ActionLogon(username, deviceID, req.operationKey, 
					req.deviceType.getSpecificDeviceType(), req.userLocale, DominoConfig.getExternalURL(req));
			al.setExternalToken(ExtRoutine.get().getHTTPServletInfo(req.userAgent, req.remoteAddr, req.syncOriginator, req.command, 
					req.collectionId, req.syncKey, true, false));
			// set the protocol and version used by the device
			al.setDeviceSyncProtocol(ActionConstants.SyncProtocol.ACTIVESYNC);
			al.setDeviceSyncProtocolVersion(req.protocolVersion);
			actionMgr.add(al);
			// The response to the logon action is read directly from receiveAction, so the logon
			// must be the only outstanding action at this point. Since it is built with new,
			// logonResponse cannot be null here. The null test only guards the call to
			// isLoginSuccessful.
			logonResponse = new ActionLogonResponse(receiveAction());
			if(logonResponse == null || !logonResponse.isLoginSuccessful())
			{
				String msg = "Device login failed for user " + username + ": " + logonResponse;
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "doLogin", 8191, 0, msg);
				}
				// The Stat_Only_Value header deliberately leaves out the user name and the detail,
				// so that values can be grouped. The full text goes in the main error header.
				res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Device login failed for user");
				res.status = 500;
				// Login failures answer with 500 and disable X-Ignore failover. The catch block
				// sets the same values.
				res.isAllowedXIgnoreFailover = false;
				return false;
			}
			else
			{
				// process list of SyncML Databases to be excluded from processing based on !sync_IgnoreSyncMLDB
				getIgnoreDBData(logonResponse.getAllEntriesByKey("!sync_IgnoreSyncMLDB"));
				return true;
			}
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "doLogin", 8210, 0, "Device login failed for user " + username, e);
			}
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Device login failed for user " + username + ": " + e);
			res.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Device login failed for user");
			res.status = 500;
			res.isAllowedXIgnoreFailover = false;
			return false;
		}
	}

	/**
	 * Does nothing for ActiveSync
	 */
	@Override
	protected void addWarningDisplayAlert(String exceptionMessage) {
	}

	@Override
	protected void sendAction(ActionView ao) throws IOException 
	{
		// The action is unwrapped to its underlying object before it is sent through the manager.
		amgr.sendAction(ao.getActionObject());
	}

	@Override
	public boolean delayFinal() 
	{
		// This session type never delays the final response.
		return false;
	}

	@Override
	protected void saveResumeSyncMetaInfo(List<String> fieldList, List<RawValue> valuesList, boolean sendActionState)
	{
		// ActiveSync does not save the sync meta info here
		return;
	}

	/**
	 * If the thread was aborted, unmarks the tagged items of the completed email collections and
	 * non-email eHighBits so that they are synced again later on.
	 */
	private void markTaggedItemsForResync()
	{

		// With the feature off, the tagged records stay marked as sent even though the request was
		// aborted. Only the log line is written.
		if(!Gatekeeper.ABORTED_SYNC_CLEAR_TAGS.isFeatureEnabled(this.getUserName())){
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "markTaggedItemsForResync", 8261, 0, "This " + req.command + " request has been aborted as the thread is no longer bound, so do not save the sync keys");
			}
			return;
		}
		
		// Log the details of all of the things we are unmarking
		if (XLog.isLoggable(XLog.FINE))
		{
			XLog.zIMPLfine("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "markTaggedItemsForResync", 8266, 0, "This " + req.command + " request has been aborted as the thread is no longer bound, so mark all the tagged items (in Email Collection IDs " + listCollectionIdsCompletedEmail + " and in non-email eHighBits " + listeHighBitsCompletedNonEmail + ") to be resynced later on and do not save the sync keys");
		}

		// Go through the email collection ids, unmarking their tagged records.
		for(String collectionIdEmail : listCollectionIdsCompletedEmail)
		{
			// pass to the server the command to unmark the records.  
			try {
				amgr.add(new ActionDeleteTaggedEmailRecordMapsForSlowSync(collectionIdEmail));
		
				// Get the response from the above, but drop it.
				receiveAction();
			}
			catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "markTaggedItemsForResync", 8280, 0, "Unexpected exception trying to unmark the records for CollectionId " + collectionIdEmail + " such that they will still be synced later.", ex);
				}				
			}
		}

		// Go through the list non-email eHighBits, unmarking their tagged records.
		for(ActiveSyncConstants.eHighBit ehb : listeHighBitsCompletedNonEmail)
		{
			// pass to the server the command to unmark the records.  
			try {
				amgr.add(new ActionDeleteTaggedWithBitRecordMaps(ehb));
		
				// Get the response from the above, but drop it.
				receiveAction();
			}
			catch (Exception ex)
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "markTaggedItemsForResync", 8294, 0, "Unexpected exception trying to unmark the records for eHighBit " + ehb + " such that they will still be synced later.", ex);
				}				
			}
		}
	}

	/**
	 * Stores the push sync meta data of a collection in the device's listener
	 * 
	 * @param collectionId
	 *            the id of the collection that these sync meta data applies to
	 * @param psmd
	 *            the push sync meta data
	 * @return true if the sync meta data for the listener was updated,
	 *         {@code false} otherwise
	 */
	private boolean updatePushSyncMetaData(String collectionId, PushSyncMetaData psmd)
	{
		// Null inputs or a device with no registered listener mean nothing was updated.
		if (null == collectionId || null == psmd)
			return false;
		Listener listener = ListenerStore.getInstance().getRecord(
				req.userId, req.deviceId);
		if (null == listener)
			return false;
		// The dirty bits are captured before setSyncMetaData, so the comparison below can tell
		// PushServer whether storing the metadata changed them.
		int existingDirtyBits = listener.getDirtyBits();
		// Identical metadata returns false without calling the PushServer. When the PushServer
		// instance is missing, the listener has already been modified in memory but is not handed
		// on, and false is returned.
		if (psmd.equals(listener.getSyncMetaData(collectionId)))
			return false;
		listener.setSyncMetaData(collectionId, psmd);
		PushServer pushServer = PushServer.getInstance();
		if (null == pushServer)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "updatePushSyncMetaData", 8335, 0, "PushServer instance is null");				
			}
			return false;
		}
		return pushServer.setListener(listener, "storing push sync meta data for collectionID "
				+ collectionId + ": " + psmd, existingDirtyBits != listener.getDirtyBits());
	}

	/**
	 * Checks if this is a cached fetch request, and if so, handles it
	 * 
	 * @param sReq
	 * @param sRes
	 * @return true if it was a cached fetch, and was responded to appropriately
	 * @throws Exception
	 */
	public boolean handleCachedFetch(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) throws Exception
	{
		this.req = sReq;
		this.res = sRes;
		// Scales the version by 10 and truncates to an int, so "12.1" gives 121 and "14.0" gives
		// 140. A value that Float.parseFloat cannot parse throws NumberFormatException out of this
		// method before any caching check runs.
		this.activeSyncVersion = (int)(Float.parseFloat(this.req.protocolVersion) * 10.0);				

		if ("ItemOperations".equals(this.req.command))
		{
			return handleCachedFetchItemOperations();
		}
		else
		{
			return handleCachedFetchSync();
		}
	}

	/**
	 * Checks if this is a cached fetch request a cached response to an ItemOperations command
	 * 
	 * @return true if it was a cached fetch, and was responded to appropriately
	 * @throws Exception
	 */
	private boolean handleCachedFetchItemOperations() throws Exception
	{
		boolean fetchIsHandled = false;
		String errorMsg = null;
		Document responseDoc = null;
		Element rootEl = this.req.bodyDoc.getDocumentElement();
		if ("ItemOperations".equals(rootEl.getNodeName()))
		{
			// Set up document for subelements
			responseDoc = ActiveSyncDTD.DTD.newDocument("ItemOperations:", "ItemOperations");
			// The top-level Status of 1 is written before any Fetch is examined. The document is
			// attached to the response only when every Fetch is served.
			ActiveSyncDTD.DTD.makeSubelement(responseDoc.getDocumentElement(), "Status", "ItemOperations:", "1");
			Element respResponse = ActiveSyncDTD.DTD.makeSubelement(responseDoc.getDocumentElement(), "Response", "ItemOperations:");
			// Look at each of the children of this document, which should be only "Fetch" elements
			int fetchCount = 0;
			// Any non-Fetch child ends the check, including whitespace text nodes, since their
			// node name is "#text". Only a body made purely of Fetch elements can be served from
			// the cache.
			for (int i=0; i < rootEl.getChildNodes().getLength(); i++)
			{
				Node rootChild = rootEl.getChildNodes().item(i);
				String nodeName = rootChild.getNodeName();
				if ("Fetch".equals(nodeName))
				{
					fetchCount++;
					// Handle the fetch element
					if (handleFetchCommandItemOperations(rootChild, respResponse, true, fetchCount))
					{
						fetchIsHandled = true;
					}
					else
					{
						errorMsg = "document was not found in the fetch cache.";
						break;
					}
				}
				else
				{
					errorMsg = "command node other than a Fetch was found, name=" + nodeName;
					break;
				}
			}
		}
		else
		{
			errorMsg = "action is not a ItemOperations, but is instead a " + rootEl.getNodeName();
		}

		// Both conditions are needed. An early break can leave fetchIsHandled true from an earlier
		// Fetch while errorMsg records a later failure, and in that case the response must not be
		// used.
		if (fetchIsHandled && errorMsg == null)
		{
			this.res.bodyDoc = responseDoc;
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleCachedFetchItemOperations", 8459, 0, "Cached response found and handled");
			}
		}
		else
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleCachedFetchItemOperations", 8463, 0, "Could not respond with cached results because: " + errorMsg);
			}
		}
		
		return (fetchIsHandled && errorMsg == null);
	}

	/**
	 * Checks if this is a cached fetch, and if so uses it to respond to a cached response to a SYNC command
	 * 
	 * @return true if it was a cached fetch, and was responded to appropriately
	 * @throws Exception
	 */
	private boolean handleCachedFetchSync() throws Exception
	{
		boolean fetchIsHandled = false;
		String reasonMsgError = null;
		String reasonMsgNonError = null;
		Document responseDoc = null;
		Element rootEl = this.req.bodyDoc.getDocumentElement();
		if ("Sync".equals(rootEl.getNodeName()))
		{
			// Look at each of the children of this document, which should be only "Collections" elements
			OUTER:
			for (int i=0; i < rootEl.getChildNodes().getLength(); i++)
			{
				Node rootChild = rootEl.getChildNodes().item(i);
				if ("Collections".equals(rootChild.getNodeName()))
				{
					// Set up document for subelements
					responseDoc = ActiveSyncDTD.DTD.newDocument();
					Element respCollections = ActiveSyncDTD.DTD.makeSubelement(responseDoc.getDocumentElement(), "Collections", "AirSync:");

					for (int j=0; j < rootChild.getChildNodes().getLength(); j++)
					{
						Node collection = rootChild.getChildNodes().item(j);			
						// Go through and find all of the response that we need.  
						if ("Collection".equals(collection.getNodeName()))
						{
							Node commands = null;
							Map<String, List<String>> options = null;
							String collectionId = null;
							String colClass = null;
							String syncKey = null;
							NodeList nlCollectionChildren = collection.getChildNodes();
							for (int m = 0; m < nlCollectionChildren.getLength(); m++)
							{
								Node node = nlCollectionChildren.item(m);
								String nodeName = node.getNodeName();
								if ("Commands".equals(nodeName))
								{
									commands = node;
								}
								else if ("Options".equals(nodeName))
								{
									options = convertNodeList2TextMap(node.getChildNodes());
								}
								else if ("CollectionId".equals(nodeName))
								{
									collectionId = node.getTextContent();
								}
								else if ("Class".equals(nodeName))
								{
									colClass = node.getTextContent();
								}
								else if ("SyncKey".equals(nodeName))
								{
									syncKey = node.getTextContent();
								}
							}
							if (commands == null)
							{
								reasonMsgNonError = "no commands found";
								// A Collection without Commands ends the whole check rather than
								// skipping that collection. Any collection that is not a pure
								// fetch means the request cannot be answered from the cache.
								break OUTER;
							}
							
							// Validate
							if (syncKey == null)
							{
								reasonMsgError = "missing syncKey element";
								break OUTER;
							}
							// Before 12.1 the Class element is mandatory, so its absence is
							// treated as a malformed message. From 12.1 on it is optional and
							// absent is allowed.
							if (colClass == null && this.activeSyncVersion < AS_PROTOCOL_VERSION_12_1)
							{
								reasonMsgError = "missing CollectionClass element";
								break OUTER;
							}

							// Prepare to respond
							Element elCollection = ActiveSyncDTD.DTD.makeSubelement(respCollections, "Collection", "AirSync:");
							// For ActiveSync version 12.1 or later, we only include the Class if we are given it.
							if (null != colClass || this.activeSyncVersion < AS_PROTOCOL_VERSION_12_1) {
								ActiveSyncDTD.DTD.makeSubelement(elCollection, "Class", "AirSync:", colClass);
							}
							ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:", syncKey);
							ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:", collectionId);
							ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:", "1");
							Element responses = ActiveSyncDTD.DTD.makeSubelement(elCollection, "Responses", "AirSync:");
							
							// Go through all of the commands to see if they are 100% Fetch that we can handle
							for (int k=0; k < commands.getChildNodes().getLength(); k++)
							{
								Node command = commands.getChildNodes().item(k);
								String nodeName = command.getNodeName();
								if ("Fetch".equals(nodeName))
								{
									// Handle the fetch element
									if (handleFetchCommandSync(command, responses, null, collectionId, options, true))
									{
										fetchIsHandled = true;
									}
									else
									{
										reasonMsgNonError = "document was not found in the fetch cache.";
										break OUTER;
									}
								}
								else
								{
									reasonMsgNonError = "command node other than a fetch was found, name=" + nodeName;
									break OUTER;
								}
							}
						}
						else
						{
							reasonMsgError = "element other than a COLLECTION was found, name=" + collection.getNodeName();
							break OUTER;
						}
					}
				}
				else
				{
					reasonMsgError = "element other than a COLLECTIONS was found, name=" + rootChild.getNodeName();
					break OUTER;
				}
			}
		}
		else
		{
			reasonMsgError = "action is not a SYNC, but is instead a " + rootEl.getNodeName();
		}

		if (fetchIsHandled && null == reasonMsgError && null == reasonMsgNonError)
		{
			this.res.bodyDoc = responseDoc;
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleCachedFetchSync", 8657, 0, "Cached response found and handled");
			}
		}
		else if (null != reasonMsgError)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleCachedFetchSync", 8661, 0, "Could not respond with cached results because of a malformed message: " + reasonMsgError);
			}
		}
		else
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "ActiveSyncSyncSession", "handleCachedFetchSync", 8665, 0, "Could not respond with cached results because this was not a fetch, was not found in the cache, or contained more than just the fetch: " + reasonMsgNonError);
			}
		}
		// Returns true only when at least one Fetch was served and no reason was recorded. A Sync
		// whose Collections hold no Collection, or whose Commands hold no child, leaves
		// fetchIsHandled false and falls through to normal processing.
		return (fetchIsHandled && null == reasonMsgError && null == reasonMsgNonError);
	}
	

}
