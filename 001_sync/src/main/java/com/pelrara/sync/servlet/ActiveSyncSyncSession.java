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
	protected HTTPActionMgr amgr = null;

	// The following members are used on a request basis
	protected NTSServletRequestSerializable req = null;
	protected NTSServletResponseSerializable res = null;
	int activeSyncVersion = 0;

	Document clientDevInfDoc = null;
	/**
	 * The DevInf lookup maps are synchronized wrappers, so single calls are thread-safe. Iterating
	 * over them still needs a lock on the map.
	 */
	final Map<String, Node> clientDevInfDataStoreMap = Collections.synchronizedMap(new HashMap<String, Node>());
	final Map<String, Node> clientDevInfOptionsMap = Collections.synchronizedMap(new HashMap<String, Node>());
	Node nodeDevInf = null;
	
	protected String lguidInbox = null;
	protected String lguidTrash = null;

	protected List<String> listCollectionIdsCompletedEmail = Collections.synchronizedList(new ArrayList<String>());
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

		try {
			// Check with the LogonGate to determine whether ANY mobile device
			// syncs should be allowed to start at this time.
			int rc = LogonGate.getInstance().startDSLogon(req.userId);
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
				ThreadPool.getInstance().setThreadData(0, req.operationKey, "sessionId", 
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
		if (ao != null && ao.getActionType() == -91) {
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
	

}
