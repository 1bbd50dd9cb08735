/*
 * Handles one parsed SyncML data-sync request on the server side and builds the matching response.
 * Each body command is dispatched by its tag to a handler that reads items, credentials and URIs
 * from the DOM, passes them to the session or to the matching per-datastore sync object, and
 * appends status elements. After the commands are handled, sendCommands fills the response body in
 * a fixed order: pending sync alerts, large-object alerts, server Gets, Results, Sync commands and
 * a display alert, stopping early once the estimated size reaches the session's maximum message
 * size. Once the response is sent, responseSentUpdateSessionState reads the per-sync flags set by
 * the handlers to decide whether the session ends and whether anchors are saved. All of this
 * shares the base class state: the session, the request and response bodies, the message IDs, the
 * response-final flag and the sessionEnding flag.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestHandlerCommon;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncServer;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncGet;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncResults;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSessionDS;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.SyncSyncDS;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Data-sync request handler that adds protocol version tracking, DS command handling and response
 * building to the common SyncML request handling of its base class.
 */
public class RequestHandler extends RequestHandlerCommon {

	/**
	 * Protocol version index set by recognizeVerProto: 0 for SyncML/1.0, 1 for 1.1 and 2 for 1.2.
	 * It keeps Java's default of 0 until a version string is matched, so buildAlert treats such a
	 * request like 1.0.
	 */
	protected int version;

	/**
	 * Request handler constructor.
	 * 
	 * @param body
	 *            the request document
	 * @param servlet
	 *            the servlet handling the request
	 * @param server
	 *            the server object
	 * @param requestInfo
	 *            the request information
	 */
	public RequestHandler(Document body, SyncServletBase servlet, SyncServer server, RequestInfo requestInfo) {
		// All request state is held by the base class; the only state this subclass adds is the
		// version field, which is set later.
		super(body, servlet, server, requestInfo);
	}

	/**
	 * Marks the session as ending only when a session exists and it is not waiting for pending Map
	 * commands. It never clears sessionEnding, and a failing cast or query is logged and leaves
	 * the flag unchanged.
	 */
	public void responseSentCheckIfSessionEnds() {
		try {
			if ((null != session) && (!((SyncSession) session).expectingPendingMaps())) {
				sessionEnding = true;
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"responseSentCheckIfSessionEnds", 62, 0, e);
			}
		}
	}

	/**
	 * Applies a client Map command to the sync whose URIs match the command's Target and Source
	 * LocURIs. The status is 404 when no sync matches, 412 when the command carries no map items,
	 * 500 when receiveMap throws, and otherwise whatever receiveMap returns.
	 */
	protected void handleMap(Element cmd) {
		String serverURI = XML.getXMLContents(cmd, "Target", "LocURI");
		String clientURI = XML.getXMLContents(cmd, "Source", "LocURI");
		SyncSync sync = (SyncSync) findSync(serverURI, clientURI);
		SyncStatus status;
		if (sync == null) {
			status = new SyncStatus("404");
			if (serverURI != null) {
				status.targetRefs = new String[] { serverURI };
			}
			if (clientURI != null) {
				status.sourceRefs = new String[] { clientURI };
			}
			addStatus(cmd, status);
			return;
		}
		SyncItem mapItems[] = SyncItem.getMapItems(cmd);
		try {
			if ((mapItems == null) || (mapItems.length == 0)) {
				status = new SyncStatus("412");
			} else {
				status = sync.receiveMap(mapItems);
			}
			// A null result from receiveMap is treated as success and answered with 200.
			if (status == null) {
				status = new SyncStatus("200");
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"handleMap", 106, 0, e);
			}
			status = new SyncStatus("500");
		}
		// The command's own URIs are echoed as target and source refs, replacing any refs the
		// returned status already carried.
		if (serverURI != null) {
			status.targetRefs = new String[] { serverURI };
		}
		if (clientURI != null) {
			status.sourceRefs = new String[] { clientURI };
		}
		addStatus(cmd, status);
	}

	@Override
	protected boolean recognizeVerProto(String verproto) {
		// Matching is exact and case-sensitive. For example, "SyncML/1.2" sets version to 2 and
		// returns true, while "syncml/1.2" returns false and leaves version unchanged.
		if (verproto.equals("SyncML/1.0")) {
			version = 0;
			return true;
		}
		if (verproto.equals("SyncML/1.1")) {
			version = 1;
			return true;
		}
		if (verproto.equals("SyncML/1.2")) {
			version = 2;
			return true;
		}
		return false;
	}

	@Override
	protected void responseSentUpdateSessionState() {
		// Runs after a response has been sent. It first flags each sync's final Sync as sent, then
		// checks whether every sync has finished, and then either stops an idle loop, ends a
		// completed session, or only saves anchors when a cached response exists.
		SyncSyncDS[] syncs;
		try {
			syncs = ((SyncSessionDS) session).getSyncs();
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"responseSentUpdateSessionState", 151, 0, e);
			}
			// If the syncs cannot be read, count stays 0 and syncsDone stays true, so the end
			// checks below depend only on session-level state.
			syncs = null;
		}
		int count = 0;
		boolean syncsDone = true;
		if (null != syncs) {
			count = syncs.length;

			// The final-sent flag is set only for syncs that have actually sent a Sync command in
			// this session, and only when this response carried Final.
			if (responseFinal()) {
				// If a transmission is final, then we setSyncFinalSent()
				for (int i = 0; i < count; i++) {
					SyncSyncDS sync = syncs[i];
					try {
						if (sync.syncSent()) {
							sync.setSyncFinalSent();
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog
									.zIMPLerror(
											"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
											"RequestHandler",
											"responseSentUpdateSessionState", 175,
											0, e);
						}
					}
				}
			}

			// A sync blocks the normal end while the client's final Sync is missing, the server's
			// final Sync is missing, or a status for it is still awaited. If checking a sync
			// throws, the error is logged and that sync does not block.
			for (int i = 0; i < count; i++) {
				SyncSyncDS sync = syncs[i];
				try {
					if (!sync.syncFinalReceived() || !sync.syncFinalSent()
							|| sync.expectingSyncStatus()) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog
									.zIMPLfinest(
											"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
											"RequestHandler",
											"responseSentUpdateSessionState",
											187, 0,
											"Sync:" + sync
													+ ", sync.syncFinalReceived()"
													+ sync.syncFinalReceived()
													+ ", sync.syncFinalSent()"
													+ sync.syncFinalSent()
													+ ", and sync.expectingSyncStatus()"
													+ sync.expectingSyncStatus());
						}
						syncsDone = false;
						// One unfinished sync is enough to keep the session going, so the
						// remaining syncs are not checked.
						break;
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler",
								"responseSentUpdateSessionState", 196,
								0, e);
					}
				}
			}
		}
		try {

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLfinest(
								"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler",
								"responseSentUpdateSessionState",
								203,
								0,
								"SyncsDone:"
										+ syncsDone
										+ ", session.authenticationStatus():"
										+ session.authenticationStatus()
										+ ", session.cmdIDPending():"
										+ session.cmdIDPending()
										+ ", session.statusStackEmpty():"
										+ session.statusStackEmpty()
										+ ", responseFinal():"
										+ responseFinal()
										+ ", and session.getClientMessageEmptyCount():"
										+ session
												.getClientMessageEmptyCount());
			}

			// Loop guard: the session is stopped once the client's count of effectively empty
			// messages exceeds the configured limit, provided authentication has a nonzero status,
			// no command ID is pending and the status stack is empty. syncsDone and the final flag
			// are not checked here. For example, with a limit of 3 this triggers on the fourth
			// such message.
			if ((session.getClientMessageEmptyCount() > Configuration.NTS_SYNCML_LOOP_STOP_COUNT_CLIENT
					.getInt())
					&& (session.authenticationStatus() != 0)
					&& (!session.cmdIDPending())
					&& (session.statusStackEmpty())) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog
							.zIMPLwarning(
									"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
									"RequestHandler",
									"responseSentUpdateSessionState",
									211,
									0,
									"Client has sent "
											+ session
													.getClientMessageEmptyCount()
											+ " effectively empty messages and the server has nothing pending, so this sync will be stopped to avoid infinite sync loops");
				}
				// sessionEnding is set directly here, without the pending-Map check, and each sync
				// has its anchors saved and endSync called.
				sessionEnding = true;
				doSaveAnchors(count, syncs, true);
			} else if ((syncsDone)
					&& (session.authenticationStatus() != 0)
					&& (!session.cmdIDPending())
					&& (session.statusStackEmpty()) && (responseFinal())) {
				// Normal end: even when every sync is done, responseSentCheckIfSessionEnds may
				// keep the session open for pending maps, and anchors are saved and syncs ended
				// only if it actually set sessionEnding.
				responseSentCheckIfSessionEnds();
				if (sessionEnding) {
					doSaveAnchors(count, syncs, true);
				}
			}
			// With a cached response, anchors are saved without ending the syncs. Because
			// doSaveAnchors skips syncs already marked as saved, running it after one of the
			// branches above does not save anything twice.
			if (haveCachedResponse) {
				// Anchors should be saved
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler",
							"responseSentUpdateSessionState", 230,
							0, "Saving anchors for busy");
				}
				doSaveAnchors(count, syncs, false);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
						"RequestHandler",
						"responseSentUpdateSessionState", 236,
						0, e);
			}
		}
	}

	/**
	 * Saves the anchors of the first count syncs and, when doEnd is set, ends each of them.
	 * Callers pass count 0 when syncs is null, so the array is not touched in that case. The
	 * anchorsSaved flag keeps the save to once per sync across calls, but endSync runs on every
	 * call with doEnd set. If saveAnchors throws for a sync, that sync is neither flagged nor
	 * ended, and the loop moves on to the next one.
	 */
	private void doSaveAnchors(int count, SyncSyncDS[] syncs, boolean doEnd) {
		for (int i = 0; i < count; i++) {
			SyncSyncDS sync = syncs[i];
			try {
				if (!sync.anchorsSaved()) {
					sync.saveAnchors();
					sync.setAnchorsSaved();
				}
				if (doEnd) {
					sync.endSync();
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "doSaveAnchors", 260,
							0, e);
				}
			}
		}

	}

	@Override
	protected String defaultVerProto() {
		// Returns the version string used as a default; recognizeVerProto maps it to version 1.
		return "SyncML/1.1";
	}

	@Override
	protected void preprocessBody(Element body) {
		try {
			for (Node n = reqBody.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element elt = (Element) n;
				String tag = elt.getLocalName();
				if (tag.equals("Results") || tag.equals("Put")) {
					SyncItem[] items = SyncItem.getItems(elt);
					for (int i = 0; i < items.length; i++) {
						SyncItem item = items[i];
						if ("./devinf10".equals(item.source)
								|| "./devinf10".equals(item.target)
								|| "./devinf11".equals(item.source)
								|| "./devinf11".equals(item.target)
								|| "./devinf12".equals(item.source)
								|| "./devinf12".equals(item.target)) {
							// Items still flagged as having more data are not passed on; only
							// items without that flag go to the session here.
							if (!item.moreData) {
								try {
									((SyncSessionDS) session)
											.prereceiveDevInfItem(
													item,
													XML
															.getXMLContents(
																	elt,
																	"Meta",
																	"Type"));
								} catch (Exception e) {
									// A failure on one item is logged and the scan continues with
									// the next item; any other failure in the walk is caught by
									// the outer handler and ends the scan.
									if (XLog.isLoggable(XLog.SEVERE)) {
										XLog
												.zIMPLerror(
														"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
														"RequestHandler",
														"preprocessBody", 305,
														0, e);
									}
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"preprocessBody", 313, 0, e);
			}
		}
	}

	@Override
	protected void handleBodyCmd(Element cmd) throws SyncException {
		// Dispatches on the element's local name, with case-sensitive matching. Any tag not listed
		// is answered with a 501 status and no other processing.
		String tag = cmd.getLocalName();
		if (tag.equals("Sync")) {
			handleSync(cmd);
		} else if (tag.equals("Map")) {
			handleMap(cmd);
		} else if (tag.equals("Alert")) {
			handleAlert(cmd);
		} else if (tag.equals("Put")) {
			handlePut(cmd);
		} else if (tag.equals("Get")) {
			handleGet(cmd);
		} else if (tag.equals("Delete")) {
			handleDelete(cmd);
		} else if (tag.equals("Copy")) {
			handleCopy(cmd);
		} else if (tag.equals("Move")) {
			handleMove(cmd);
		} else if (tag.equals("Exec")) {
			handleExec(cmd);
		} else {
			addStatus(cmd, new SyncStatus("501"));
		}
	}

	@Override
	protected void handleRequestFinal(boolean isFinal) {
		if (isFinal) {
			try {
				SyncSyncDS[] syncs = ((SyncSessionDS) session).getSyncs();
				if (null != syncs) {
					int count = syncs.length;
					for (int i = 0; i < count; i++) {
						SyncSyncDS sync = syncs[i];
						try {
							if (sync.syncReceived() && !sync.syncFinalReceived()) {
								sync.setSyncFinalReceived();
							}
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog
										.zIMPLerror(
												"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
												"RequestHandler",
												"handleRequestFinal", 401,
												0, e);
							}
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "handleRequestFinal", 408,
							0, e);
				}
			}
		}
	}

	/**
	 * Handles an Alert according to the code in its Data element. Codes outside the handled sets,
	 * including a missing Data element (a null code), are answered with 400.
	 */
	protected void handleAlert(Element cmd) {
		SyncItem[] items;
		SyncStatus status;
		String code = XML.getXMLContents(cmd, "Data");
		// For these two codes the Alert is only acknowledged with 200. Target and source refs are
		// gathered from every item that has them, and nothing is forwarded to the session or to
		// the syncs.
		if ("222".equals(code) || "221".equals(code)) {
			items = SyncItem.getItemsWithParentMeta(cmd);

			status = new SyncStatus("200");
			if (items != null) {
				ArrayList<String> targetRefs = new ArrayList<String>();
				ArrayList<String> sourceRefs = new ArrayList<String>();
				for (int i = 0; i < items.length; i++) {
					if (items[i].target != null) {
						targetRefs.add(items[i].target);
					}
					if (items[i].source != null) {
						sourceRefs.add(items[i].source);
					}
				}
				if (!targetRefs.isEmpty()) {
					status.targetRefs = targetRefs.toArray(new String[targetRefs
							.size()]);
				}
				if (!sourceRefs.isEmpty()) {
					status.sourceRefs = sourceRefs.toArray(new String[sourceRefs
							.size()]);
				}
			}
			addStatus(cmd, status);
			return;
		} else if ("224".equals(code)) {
			// Sets sessionAborted and still answers the Alert with 200.
			sessionAborted = true;
			addStatus(cmd, new SyncStatus("200"));
			return;
		} else if ("200".equals(code) || "201".equals(code)
				|| "202".equals(code) || "203".equals(code)
				|| "204".equals(code) || "205".equals(code)
				|| "206".equals(code) || "207".equals(code)
				|| "208".equals(code) || "209".equals(code)
				|| "210".equals(code) || "225".equals(code)) {
			// These codes start or continue a data sync and are handled item by item in
			// handleSyncAlert.
			handleSyncAlert(code, cmd);
			return;
		} else if ("100".equals(code)) {
			// The items go to the session's receiveDisplayAlert. A null status, or a status
			// without a code, becomes 200, and an exception becomes 500.
			items = SyncItem.getItemsWithParentMeta(cmd);
			if (items.length == 0) {
				addStatus(cmd, new SyncStatus("412"));
				return;
			}
			status = null;
			try {
				status = ((SyncSessionDS) session).receiveDisplayAlert(items);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "handleAlert", 492, 0, e);
				}
				status = new SyncStatus("500");
			}
			if (status == null) {
				status = new SyncStatus("200");
			}
			if (status.statusCode == null) {
				status.statusCode = "200";
			}
			addStatus(cmd, status);
			return;
		} else {
			addStatus(cmd, new SyncStatus("400"));
		}
	}

	/**
	 * Returns the first sync whose urisMatch accepts the server and client URIs, so the order of
	 * getSyncs decides which sync wins when several match. It returns null when none match or when
	 * reading the syncs throws; a null array from getSyncs also ends up here as a logged
	 * exception.
	 */
	protected SyncSyncDS findSync(String serverURI, String clientURI) {
		SyncSyncDS[] syncs;
		try {
			syncs = ((SyncSessionDS) session).getSyncs();
			for (int i = 0; i < syncs.length; i++) {
				if (syncs[i].urisMatch(serverURI, clientURI)) {
					return syncs[i];
				}
			}
			return null;
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
						"RequestHandler", "findSync", 525, 0, e);
			}
			return null;
		}
	}

	/**
	 * Processes each item of a sync Alert on its own, and each item gets its own status. An item
	 * uses the sync matching its target and source URIs, or a new sync from the session's
	 * alertSync when none matches. An Alert without items gets a single 412.
	 */
	protected void handleSyncAlert(String code, Element cmd) {
		SyncStatus status;
		SyncSyncDS sync;
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);
		if ((items == null) || (items.length == 0)) {
			addStatus(cmd, new SyncStatus("412"));
			return;
		}
		// Credentials are read once from the Alert element and shared by every item.
		SyncAuth cred = SyncAuth.getCred(cmd);
		for (int i = 0; i < items.length; i++) {
			sync = findSync(items[i].target, items[i].source);
			if (sync == null) {
				try {
					sync = ((SyncSessionDS) session).alertSync();
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSyncAlert", 558,
								0, e);
					}
				}
			}
			// No sync could be found or created, so this item gets 500 with its refs and
			// processing moves to the next item.
			if (sync == null) {
				status = new SyncStatus("500");
				if (items[i].target != null) {
					status.targetRefs = new String[] { items[i].target };
				}
				if (items[i].source != null) {
					status.sourceRefs = new String[] { items[i].source };
				}
				addStatus(cmd, status);
				continue;
			}
			try {
				if (items[i].source != null) {
					// The client source URI is checked against stored device information before
					// the sync sees the alert.
					session.checkInStoredDevinf(items[i].source);
				}
				status = sync.receiveAlert(code, items[i], cred);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "handleSyncAlert", 590, 0,
							e);
				}
				// When receiveAlert fails, the item gets 500 and the sync is removed from the
				// session, so it takes no further part in the session.
				status = new SyncStatus();
				if (items[i].target != null) {
					status.targetRefs = new String[] { items[i].target };
				}
				if (items[i].source != null) {
					status.sourceRefs = new String[] { items[i].source };
				}
				status.statusCode = "500";
				addStatus(cmd, status);
				try {
					((SyncSessionDS) session).removeSync(sync);
				} catch (Exception e2) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSyncAlert", 608,
								0, e2);
					}
				}
				continue;
			}
			// MaxObjSize is applied only after a successful receiveAlert; a value that is not an
			// integer is logged and ignored, and the item is still answered.
			if (items[i].maxObjSize != null) {
				try {
					int max = Integer.parseInt(items[i].maxObjSize);
					sync.setMaxObjSize(max);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSyncAlert", 620,
								0, e);
					}
				}
			}
			if (status == null) {
				status = new SyncStatus("200");
			}
			// Refs are filled from the item only where receiveAlert left them null, so refs set by
			// the sync are kept.
			if (status.targetRefs == null) {
				if (items[i].target != null) {
					status.targetRefs = new String[] { items[i].target };
				}
			}
			if (status.sourceRefs == null) {
				if (items[i].source != null) {
					status.sourceRefs = new String[] { items[i].source };
				}
			}
			addStatus(cmd, status);
			// Only a 200 or 508 status keeps the sync and immediately queues the server's own
			// Alert for it; any other status removes the sync from the session.
			if (status.statusCode.equals("200")
					|| status.statusCode.equals("508")) {
				try {
					buildAlert(sync);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSyncAlert", 657,
								0, e);
					}
				}
			} else {
				try {
					((SyncSessionDS) session).removeSync(sync);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSyncAlert", 646,
								0, e);
					}
				}
			}
		}
	}

	/**
	 * Appends the server's Alert for a sync at most once: it returns null when the sync reports
	 * its alert as already sent. This lets sendCommands call it for every sync on every message.
	 * The Alert gets a fresh CmdID, the sync's credentials, its alert code as Data, and its alert
	 * item. The message and command IDs are then recorded on the sync and on the session.
	 */
	protected org.w3c.dom.Element buildAlert(SyncSyncDS sync)
			throws SyncException {
		if (sync.alertSent()) {
			return null;
		}
		String code = sync.alertCode();
		SyncItem item = sync.alertItem();
		SyncAuth cred = sync.alertCred();
		Element alert = SyncMLDTD.DTD.makeSubelement(respBody, "Alert",
				"syncml:syncml");
		String id = nextCmdID();
		SyncMLDTD.DTD.makeSubelement(alert, "CmdID", "syncml:syncml", id);
		if (cred != null) {
			cred.makeCred(alert);
		}
		SyncMLDTD.DTD.makeSubelement(alert, "Data", "syncml:syncml", code);
		if (cred != null) {
			// This changes the sync's own alert item object, setting its source name to the
			// credential's user.
			item.sourceName = cred.user;
		}
		// For protocol version 0 the item's MaxObjSize is cleared before the item is written.
		if (version == 0) {
			item.maxObjSize = null;
		}
		item.makeItem(alert, session.getMaxMsgSize());
		sync.setAlertSent(respMsgID, id);
		session.setCmdMsgIDAndCmdID(sync, respMsgID, id);
		return alert;
	}

	/**
	 * Checks the Sync command before processing it: it is answered with 404 when no sync matches
	 * its URIs, and with 400 when the sync is not ready to receive. An exception from either step
	 * is logged, and no status is added for the command.
	 */
	protected void handleSync(Element cmd) {
		String serverURI = XML.getXMLContents(cmd, "Target", "LocURI");
		String clientURI = XML.getXMLContents(cmd, "Source", "LocURI");

		SyncSyncDS sync = findSync(serverURI, clientURI);
		if (sync == null) {
			SyncStatus status = new SyncStatus("404");
			if (serverURI != null) {
				status.targetRefs = new String[] { serverURI };
			}
			if (clientURI != null) {
				status.sourceRefs = new String[] { clientURI };
			}
			addStatus(cmd, status);
			return;
		}

		try {
			if (!sync.readyToReceive()) {
				SyncStatus status = new SyncStatus("400");
				if (serverURI != null) {
					status.targetRefs = new String[] { serverURI };
				}
				if (clientURI != null) {
					status.sourceRefs = new String[] { clientURI };
				}
				addStatus(cmd, status);
				return;
			}
			handleSync(cmd, sync);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"handleSync", 742, 0, e);
			}
		}
	}

	/**
	 * Processes a client Sync in two passes over its children. The first pass feeds all items to
	 * the sync. endReceiveItems is then called once. The second pass asks for a status for each
	 * child command. This order means a status is requested only after every item in the Sync has
	 * been received.
	 */
	protected void handleSync(Element cmd, SyncSyncDS sync)
			throws SyncException {
		SyncStatus status;
		String maxsize = XML.getXMLContents(cmd, "Meta", "MaxObjSize");
		if (maxsize != null) {
			try {
				int max = Integer.parseInt(maxsize);
				sync.setMaxObjSize(max);
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "handleSync", 766, 0, e);
				}
			}
		}
		// The received flag is set before startReceive, so handleRequestFinal can mark this sync
		// later. If the status fails, the sync is removed and the method returns before the try
		// block, so endReceive is not called in that case.
		sync.setSyncReceived();
		status = sync.startReceive();

		if (status == null) {
			status = new SyncStatus("200");
		}
		if (status.targetRefs == null) {
			String serverURI = XML.getXMLContents(cmd, "Target", "LocURI");
			if (serverURI != null) {
				status.targetRefs = new String[] { serverURI };
			}
		}
		if (status.sourceRefs == null) {
			String clientURI = XML.getXMLContents(cmd, "Source", "LocURI");
			if (clientURI != null) {
				status.sourceRefs = new String[] { clientURI };
			}
		}
		addStatus(cmd, status);
		if (!status.isSuccess()) {
			((SyncSessionDS) session).removeSync(sync);
			return;
		}

		try {
			SyncItem[] items;
			SyncStatus[] stats;
			// receive stuff
			for (Node n = cmd.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element elt = (Element) n;
				String tag = elt.getLocalName();
				try {
					// Sequence and Atomic children are skipped in the first pass; they are
					// answered only in the second pass.
					if (tag.equals("Sequence")) {
						// nothing here
					} else if (tag.equals("Atomic")) {
						// nothing here
					} else {
						items = SyncItem.getItemsWithParentMeta(elt);
						// Children without items are skipped here, and the second pass answers
						// them with 412.
						if ((items == null) || (items.length == 0)) {
							continue;
						}

						if (tag.equals("Add")) {
							sync.receiveAdd(items);
						} else if (tag.equals("Replace")) {
							sync.receiveReplace(items);
						} else if (tag.equals("Delete")) {
							sync.receiveDelete(items, hasElement(elt, "SftDel"),
									hasElement(elt, "Archive"));
						} else if (tag.equals("Copy")) {
							sync.receiveCopy(items);
						} else if (tag.equals("Move")) {
							// A Move whose item carries Meta is passed to the sync as a replace of
							// the contents, not as a plain move.
							if (hasElement(elt, "Item", "Meta")) {
								// contents move, so "replace" it
								sync.receiveMoveReplace(items);
							} else {
								sync.receiveMove(items);
							}
						}
					} // if tag.equals(Sequence ) else if Atomic else regular
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSync", 860, 0,
								e);
					}
				}
			} // for
			sync.endReceiveItems();
			for (Node n = cmd.getFirstChild(); n != null; n = n
					.getNextSibling()) {
				/*
				 * keep all the structure information & do sequence stuff
				 */
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				Element elt = (Element) n;
				String tag = elt.getLocalName();
				try {
					stats = null;
					String code = null;
					// get items if any
					items = SyncItem.getItemsWithParentMeta(elt);
					if (tag.equals("Sequence")) {
						stats = handleSyncSequence(sync, elt);
					} else if (tag.equals("Atomic")) {
						stats = handleSyncAtomic(sync, elt);
					} else if (tag.equals("Add")) {
						if ((items == null) || (items.length == 0)) {
							code = "412";
						} else {
							stats = sync.getAddStatuses(items);
						}
					} else if (tag.equals("Replace")) {
						if ((items == null) || (items.length == 0)) {
							code = "412";
						} else {
							stats = sync.getReplaceStatuses(items);
						}
					} else if (tag.equals("Delete")) {
						if ((items == null) || (items.length == 0)) {
							code = "412";
						} else {
							stats = sync.getDeleteStatuses(items, hasElement(
									elt, "SftDel"), hasElement(elt, "Archive"));
						}
					} else if (tag.equals("Copy")) {
						if ((items == null) || (items.length == 0)) {
							code = "412";
						} else {
							stats = sync.getCopyStatuses(items);
						}
					} else if (tag.equals("Move")) {
						if ((items == null) || (items.length == 0)) {
							code = "412";
						} else {
							stats = sync.getMoveStatuses(items);
						}
					} else if (hasElement(elt, "CmdID")) {
						code = "400";
					} else {
						// unrecognized command, plus we need an ID to
						// report an error
						continue;
					}
					// A status array adds one status per entry against the child. Otherwise the
					// child gets the single code chosen above.
					if (stats != null) {
						for (int i = 0; i < stats.length; i++) {
							addStatus(elt, stats[i]);
						}
					} else {
						// must be a code
						addStatus(elt, new SyncStatus(code));
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "handleSync", 967, 0,
								e);
					}
				}
			}
		} finally {
			// always do this in case anything actually got done
			sync.endReceive();
		}
	}

	/**
	 * Answers a nested Sequence with a single 500 status; the Sequence's own children are not
	 * examined here.
	 */
	protected SyncStatus[] handleSyncSequence(SyncSyncDS _sync,
			Element _cmd) {
		return new SyncStatus[] { new SyncStatus(
				"500") };
	}

	/**
	 * Answers a nested Atomic with a single 500 status; the Atomic's own children are not examined
	 * here.
	 */
	protected SyncStatus[] handleSyncAtomic(SyncSyncDS _sync,
			Element _cmd) {
		return new SyncStatus[] { new SyncStatus(
				"500") };
	}

	/**
	 * A Put without items gets 412. Otherwise the language, credentials, Meta Type and items go to
	 * the session. A null result means a single 200, and any returned statuses are merged by
	 * mergeStatuses before each is added.
	 */
	protected void handlePut(Element cmd) throws SyncException {
		SyncStatus[] stats;
		String lang = XML.getXMLContents(cmd, "Lang");
		SyncAuth cred = SyncAuth.getCred(cmd);
		String type = XML.getXMLContents(cmd, "Meta", "Type");
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);

		if ((items == null) || (items.length == 0)) {
			addStatus(cmd, new SyncStatus("412"));
			return;
		}
		stats = ((SyncSessionDS) session).receivePut(lang, cred, type, items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	/**
	 * Like handlePut, but the request message ID and the Get's CmdID are also passed, so the
	 * session knows which command its results answer. The NoResults flag is passed as well.
	 */
	protected void handleGet(Element cmd) throws SyncException {
		SyncStatus[] stats;
		boolean noresults = hasElement(cmd, "NoResults");
		String lang = XML.getXMLContents(cmd, "Lang");
		SyncAuth cred = SyncAuth.getCred(cmd);
		String type = XML.getXMLContents(cmd, "Meta", "Type");
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);
		String cmdID = XML.getXMLContents(cmd, "CmdID");

		if ((items == null) || (items.length == 0)) {
			addStatus(cmd, new SyncStatus("412"));
			return;
		}
		stats = ((SyncSessionDS) session).receiveGet(reqMsgID, cmdID,
				noresults, lang, cred, type, items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	/**
	 * Unlike Put and Get, an empty or missing item list is not answered with 412 here; it goes to
	 * the session's receiveDelete together with the Archive and SftDel flags.
	 */
	protected void handleDelete(Element cmd) throws SyncException {
		SyncStatus[] stats;
		boolean archive = hasElement(cmd, "Archive");
		boolean sftdel = hasElement(cmd, "SftDel");
		SyncAuth cred = SyncAuth.getCred(cmd);
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);

		stats = ((SyncSessionDS) session).receiveDelete(archive, sftdel, cred,
				items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	/**
	 * Passes the items, even when empty, to the session's receiveCopy, then answers with 200 for a
	 * null result or with the merged statuses.
	 */
	protected void handleCopy(Element cmd) throws SyncException {
		SyncStatus[] stats;
		SyncAuth cred = SyncAuth.getCred(cmd);
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);

		stats = ((SyncSessionDS) session).receiveCopy(cred, items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	/**
	 * Passes the items, even when empty, to the session's receiveMove, then answers with 200 for a
	 * null result or with the merged statuses.
	 */
	protected void handleMove(Element cmd) throws SyncException {
		SyncStatus[] stats;
		SyncAuth cred = SyncAuth.getCred(cmd);
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);

		stats = ((SyncSessionDS) session).receiveMove(cred, items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	protected void handleExec(Element cmd) throws SyncException {
		SyncStatus[] stats;
		SyncAuth cred = SyncAuth.getCred(cmd);
		SyncItem[] items = SyncItem.getItemsWithParentMeta(cmd);

		// Exec takes exactly one item; zero, several or none at all are answered with 400.
		if ((items == null) || (items.length != 1)) {
			addStatus(cmd, new SyncStatus("400"));
			return;
		}
		stats = ((SyncSessionDS) session).receiveExec(cred, items);
		if (stats == null) {
			addStatus(cmd, new SyncStatus("200"));
			return;
		}
		stats = mergeStatuses(stats);

		for (int i = 0; i < stats.length; i++) {
			addStatus(cmd, stats[i]);
		}
	}

	@Override
	protected void sendCommands() {
		try {
			// Final is set when the server is sending its package; any later step that runs out of
			// room clears it again.
			if (session.serverSendingPackage()) {
				setResponseFinal(true);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"sendCommands", 1133, 0, e);
			}
		}

		int curSize = 0;
		int maxMsgSize = 0;
		try {
			maxMsgSize = session.getMaxMsgSize();
			curSize = 0;
			// A maxMsgSize of 0 or less means no limit: curSize then stays 0 and no size estimates
			// are made. For example, with a maximum of 10000 and a document already at 1200, 8800
			// remain.
			if (maxMsgSize > 0) {
				curSize = session.estimatedSerializedDocumentSize(
						responseDocument, true);
			}
		} catch (Exception e1) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"sendCommands", 1149, 0, e1);
			}
		}

		SyncSyncDS syncs[];

		try {
			syncs = ((SyncSessionDS) session).getSyncs();
		} catch (Exception e1) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"sendCommands", 1159, 0, e1);
			}
			syncs = null;
		}
		int count = 0;
		if (null != syncs) {

			count = syncs.length;
			// Send the pending sync alerts first
			for (int i = 0; i < count; i++) {
				try {
					Element el = buildAlert(syncs[i]);
					if ((el != null) && (maxMsgSize > 0)) {
						curSize += session.estimatedSerializedSize(el, true);

						if (curSize >= maxMsgSize) {

							setResponseFinal(false);
							break;
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "sendCommands", 1183,
								0, e);
					}
				}
			}
			// Large-object alerts are added for every sync with incomplete items and are not
			// counted in curSize. Each carries NoResp, a fixed Data code and the items.
			for (int i = 0; i < count; i++) {
				try {
					SyncItem items[] = syncs[i]
							.getIncompleteLargeObjectAlertItems();
					if ((items != null) && (items.length != 0)) {
						Element alert = SyncMLDTD.DTD.makeSubelement(respBody,
								"Alert", "syncml:syncml");
						String id = nextCmdID();
						SyncMLDTD.DTD.makeSubelement(alert, "CmdID",
								"syncml:syncml", id);
						SyncMLDTD.DTD.makeSubelement(alert, "NoResp",
								"syncml:syncml");
						SyncMLDTD.DTD.makeSubelement(alert, "Data",
								"syncml:syncml", "223");
						SyncItem.addItems(alert, items);
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "sendCommands", 1205,
								0, e);
					}
				}
			}
		}

		try {
			SyncGet gets[] = ((SyncSessionDS) session).getServerGets();

			if (null != gets) {

				count = gets.length;

				for (int i = 0; i < count; i++) {
					try {
						// The size is checked before each Get, so a Get that pushes the size past
						// the limit is still sent.
						if ((maxMsgSize > 0) && (curSize >= maxMsgSize)) {
							setResponseFinal(false);
							break;
						}
						SyncGet sg = gets[i];
						boolean noresp = sg.noResp();
						boolean noresults = sg.noResults();
						String lang = sg.lang();
						SyncAuth cred = sg.cred();
						String type = sg.mimeType();
						SyncItem items[] = sg.items();

						Element elt = SyncMLDTD.DTD.makeSubelement(respBody,
								"Get", "syncml:syncml");
						String cmdID = nextCmdID();
						SyncMLDTD.DTD.makeSubelement(elt, "CmdID",
								"syncml:syncml", cmdID);
						if (noresp) {
							SyncMLDTD.DTD.makeSubelement(elt, "NoResp",
									"syncml:syncml");
						}
						if (noresults) {
							SyncMLDTD.DTD.makeSubelement(elt, "NoResults",
									"syncml:syncml");
						}
						if (lang != null) {
							SyncMLDTD.DTD.makeSubelement(elt, "Lang",
									"syncml:syncml", lang);
						}
						if (cred != null) {
							cred.makeCred(elt);
						}
						if (type != null) {
							Element meta = SyncMLDTD.DTD.makeSubelement(elt,
									"Meta", "syncml:syncml");
							SyncMLDTD.DTD.makeSubelement(meta, "Type",
									"syncml:syncml", type);
						}
						for (int j = 0; j < items.length; j++) {
							items[j].makeItem(elt, session.getMaxMsgSize());
						}
						sg.cmdSent(respMsgID, cmdID);

						// The Get is registered with the session unless it carries both NoResp and
						// NoResults.
						if (!noresp || !noresults) {
							session.setCmdMsgIDAndCmdID(sg, respMsgID, cmdID);
						}

						curSize += session.estimatedSerializedSize(elt, true);
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
									"RequestHandler", "sendCommands", 1274,
									0, e);
						}
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"sendCommands", 1281, 0, e);
			}
		}
		// Results
		curSize = makeResults(maxMsgSize, curSize);

		// Round-robin sending is used only when the configured device-type list matches the
		// requesting device, by generic or specific type, and the round-robin flag is also on.
		// Otherwise each sync is sent completely in turn.
		boolean useRoundRobin = false;
		int devtypes[] = Configuration.NTS_DEBUG_SYNCML_ROUND_ROBIN_DATA_DEVICE_TYPES
				.getIntArray();
		if (null != devtypes) {
			DeviceType deviceType = requestInfo.getDeviceType();
			if ((null != deviceType) && (!deviceType.isUnrecognizedDevice())) {
				for (int i = 0; i < devtypes.length; i++) {
					if ((deviceType.isDeviceGeneric(devtypes[i]))
							|| (deviceType.isDeviceSpecific(devtypes[i]))) {
						useRoundRobin = true;
						break;
					}
				}
			}
		}

		if ((Configuration.NTS_DEBUG_SYNCML_ROUND_ROBIN_DATA.getBoolean())
				&& (useRoundRobin)) {
			if (null != syncs) {
				try {
					count = syncs.length;

					// Per-sync bookkeeping arrays, indexed by the sync's position in syncs; the
					// Sync element and CmdID made on a sync's first visit are reused on later
					// visits.
					String syncCmdIDs[] = new String[count];
					Element elSync[] = new Element[count];
					boolean isDone[] = new boolean[count];
					boolean isRemoved[] = new boolean[count];
					boolean isFailedSync[] = new boolean[count];
					boolean isReadyToSend[] = new boolean[count];
					int countFalseSendIterateToNextRecord[] = new int[count];

					boolean doneOverall = false;
					// The final decision is kept in a local flag and applied once, after every
					// sync is done.
					boolean isSetResponseFinal = responseFinal();
					// Sending starts from the stored index. The stored value is reset to 0 and is
					// set again only when a message fills up, so the next message resumes with
					// that sync.
					int offset = session.getRoundRobinIndex();
					session.setRoundRobinIndex(0); // ensure that we reset it so
					// we pick up where we left
					// off next time

					while (!doneOverall) {
						for (int i = 0; i < count; i++) {
							// Each pass of the while loop visits every unfinished sync once, in
							// rotated order. For example, with three syncs and an offset of 2 the
							// order is 2, 0, 1.
							int iWithOffset = (i + offset) % count;
							if (isDone[iWithOffset]) {
								continue;
							}

							if (!((maxMsgSize > 0) && (curSize >= maxMsgSize))) {
								// While a folder sync is active and not done, every other sync is
								// skipped. Setting i to folderIndex minus 1 and offset to 0 makes
								// the loop increment land on folderIndex. For example, with
								// folderIndex 1, offset 2 and i 0, index 2 is skipped and index 1
								// is visited next.
								if ((-1 != session.getFolderIndex())
										&& (iWithOffset != session
												.getFolderIndex())
										&& (!(isDone[session.getFolderIndex()]))) {

									if (XLog.isLoggable(XLog.FINEST)) {
										XLog
												.zIMPLfinest(
														"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
														"RequestHandler",
														"sendCommands",
														1537,
														0,
														"folderIndex is "
																+ session
																		.getFolderIndex()
																+ " and folderIndex isn't done yet, so ignoring "
																+ iWithOffset
																+ " for now");
									}
									i = session.getFolderIndex() - 1;
									offset = 0;
									continue; // we're still working on folders,
									// so it
									// is the only one we allow
								}
								// Get sync
								SyncSyncDS sync = syncs[iWithOffset];

								// Check for a failed sync command
								String status = session
										.getFailedSyncCmds().get(
												sync.getServerURI());
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog
											.zIMPLfinest(
													"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
													"RequestHandler",
													"sendCommands",

													1547,
													0,
													"i="
															+ iWithOffset
															+ ":  Status for DB "
															+ sync
																	.getServerURI()
															+ " is " + status);
								}
								// A sync whose Sync command is recorded as failed with 500 is
								// marked failed and done, and it is left out of the endSend loop.
								if ((status != null)
										&& (status
												.equals("500"))) {
									isFailedSync[iWithOffset] = true;
									isDone[iWithOffset] = true;
								} else {

									// Only send the sync if it is ready to send
									try {
										isReadyToSend[iWithOffset] = sync
												.readyToSend();
										// A sync that is not ready is marked done; because
										// isReadyToSend stays false for it, endSend is not called
										// for it.
										if (!isReadyToSend[iWithOffset]) {
											isDone[iWithOffset] = true;
											continue;
										}
									} catch (Exception e) {
										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog.zIMPLerror(
													"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
													"RequestHandler",
													"sendCommands", 1567,
													0,
													"Error checking readyToSend() with iWithOffset="
															+ iWithOffset, e);
										}
										isDone[iWithOffset] = true;
									}
									// First pass means no Sync element exists yet for this sync;
									// only then are a new CmdID and element created and the header
									// built.
									boolean firstPass = (null == syncCmdIDs[iWithOffset]);
									// fetch Sync
									String syncCmdID;
									Element syncElt;
									if (firstPass) {
										syncCmdID = nextCmdID();
										syncCmdIDs[iWithOffset] = syncCmdID;
										syncElt = SyncMLDTD.DTD.makeSubelement(
												respBody, "Sync",
												"syncml:syncml");
										elSync[iWithOffset] = syncElt;
										SyncMLDTD.DTD.makeSubelement(syncElt,
												"CmdID", "syncml:syncml",
												syncCmdID);
									} else {
										syncCmdID = syncCmdIDs[iWithOffset];
										syncElt = elSync[iWithOffset];
									}
									// The Sync header is only built on the
									// first pass
									try {
										if (firstPass) {
											sync.startSend();
											SyncAuth cred = sync.sendCred();
											if (cred != null) {
												cred.makeCred(syncElt);
											}
											Element target = SyncMLDTD.DTD
													.makeSubelement(syncElt,
															"Target",
															"syncml:syncml");
											SyncMLDTD.DTD.makeSubelement(
													target, "LocURI",
													"syncml:syncml", sync
															.getClientURI());
											Element source = SyncMLDTD.DTD
													.makeSubelement(syncElt,
															"Source",
															"syncml:syncml");
											SyncMLDTD.DTD.makeSubelement(
													source, "LocURI",
													"syncml:syncml", sync
															.getServerURI());
										}
										curSize += session
												.estimatedSerializedSize(
														syncElt, true);

										int changeCount = 0;
										// The record limit is what is left of the budget. For
										// example, a maximum of 10000 with curSize at 9400 allows
										// 600, a full message allows 0, and no limit allows
										// Integer.MAX_VALUE. The count argument 1 makes each visit
										// send at most one record, so syncs alternate record by
										// record.
										if (sync
												.sendIterateToNextRecord(
														(maxMsgSize > 0) ? ((curSize >= maxMsgSize) ? 0
																: (maxMsgSize - curSize))
																: Integer.MAX_VALUE,
														1)) {
											// The counter of record requests that returned nothing
											// is reset whenever a record is available.
											countFalseSendIterateToNextRecord[iWithOffset] = 0; // reset
																								// this
																								// to
																								// 0

											if ((maxMsgSize > 0)
													&& (curSize >= maxMsgSize)) {
												isSetResponseFinal = false;
												isDone[iWithOffset] = true;
												break;
											}
											try {
												Element el;
												if (sync.sendCurrentIsAdd()) {
													el = SyncMLDTD.DTD
															.makeSubelement(
																	syncElt,
																	"Add",
																	"syncml:syncml");
												} else if (sync
														.sendCurrentIsReplace()) {
													el = SyncMLDTD.DTD
															.makeSubelement(
																	syncElt,
																	"Replace",
																	"syncml:syncml");
												} else if (sync
														.sendCurrentIsMove()) {
													el = SyncMLDTD.DTD
															.makeSubelement(
																	syncElt,
																	"Move",
																	"syncml:syncml");
												} else {
													el = SyncMLDTD.DTD
															.makeSubelement(
																	syncElt,
																	"Delete",
																	"syncml:syncml"); // all
																						// others
																						// use
																						// Delete
												}

												String cmdID = nextCmdID();
												String mimeType = sync
														.sendCurrentMimeType();
												SyncItem items[] = sync
														.sendCurrentItems();
												SyncMLDTD.DTD
														.makeSubelement(el,
																"CmdID",
																"syncml:syncml",
																cmdID);
												if (sync.sendCurrentIsSftDel()) {
													SyncMLDTD.DTD
															.makeSubelement(
																	el,
																	"SftDel",
																	"syncml:syncml");
												}
												SyncAuth cred = sync
														.sendCurrentCred();
												if (cred != null) {
													cred.makeCred(el);
												}
												if (mimeType != null) {
													Element meta = SyncMLDTD.DTD
															.makeSubelement(
																	el,
																	"Meta",
																	"syncml:syncml");
													SyncMLDTD.DTD
															.makeSubelement(
																	meta,
																	"Type",
																	"syncml:syncml",
																	mimeType);

													// A folder MIME type makes this sync the folder sync
													// and restarts the loop at it, so all folders go
													// before any other data. When the folder sync later
													// sends a record with another type, folderIndex is
													// cleared to -1.
													if ("application/vnd.omads-folder+xml"
															.equalsIgnoreCase(mimeType)) {
														// IF we found a folder,
														// then we want to
														// ensure we get ALL the
														// folders first
														if (XLog
																.isLoggable(XLog.FINEST)) {
															XLog
																	.zIMPLfinest(
																			"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
																			"RequestHandler",
																			"sendCommands",
																			1671,
																			0,
																			"Folder found, so setting folderIndex to "
																					+ iWithOffset
																					+ " so that all other data types can be skipped until we finish with folders");
														}
														session
																.setFolderIndex(iWithOffset);
														i = session
																.getFolderIndex() - 1;
														offset = 0;

													} else if (session
															.getFolderIndex() == iWithOffset) {
														// the folder database
														// is now sending
														// non-folder data
														if (XLog
																.isLoggable(XLog.FINEST)) {
															XLog
																	.zIMPLfinest(
																			"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
																			"RequestHandler",
																			"sendCommands",
																			1681,
																			0,
																			"Folders have all been synced, so clearing folderIndex to allow other data types to sync data again.");
														}
														session.setFolderIndex(-1); // turn
														// off
														// folders
														// restriction
													}
												}
												for (int j = 0; j < items.length; j++) {
													items[j]
															.makeItem(
																	el,
																	session
																			.getMaxMsgSize());
												}
												sync.sendCurrentSent(respMsgID,
														cmdID);
												session.setCmdMsgIDAndCmdID(
														sync, respMsgID, cmdID);
												changeCount++;

												curSize += session
														.estimatedSerializedSize(
																el, true);
											} catch (Exception e) {
												if (XLog.isLoggable(XLog.SEVERE)) {
													XLog
															.zIMPLerror(
																	"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
																	"RequestHandler",
																	"sendCommands",
																	1698,
																	0,
																	"Error building the sync message with iWithOffset="
																			+ iWithOffset,
																	e);
												}
												isDone[iWithOffset] = true;
											}

											// The record just added filled the message, so the
											// position is stored for the next message and the loop
											// stops.
											if ((maxMsgSize > 0)
													&& (curSize >= maxMsgSize)) {
												isSetResponseFinal = false;
												isDone[iWithOffset] = true;
												session
														.setRoundRobinIndex(iWithOffset);
												break;
											}
										} else { // if(sync.sendIterateToNextRecord(...)
											// No record came back, so the counter grows and the
											// sync is marked done, unless sendHasMore keeps it
											// below.
											countFalseSendIterateToNextRecord[iWithOffset]++;
											isDone[iWithOffset] = true;
										}
										// NumberOfChanges is written only on the first pass, and
										// only when the session reports the client supports it.
										if (firstPass
												&& ((SyncSessionDS) session)
														.clientSupportsNumberOfChanges()) {
											int changes = sync
													.getNumberOfChanges();
											SyncMLDTD.DTD.makeSubelement(
													syncElt, "NumberOfChanges",
													"syncml:syncml", String
															.valueOf(changes));
										}

										// A sync with more data stays active for another pass and
										// keeps the final flag cleared. After three requests in a
										// row that returned nothing, its counter is above 2 and it
										// stays done.
										if (sync.sendHasMore()
												&& 2 >= countFalseSendIterateToNextRecord[iWithOffset]) {
											isSetResponseFinal = false;
											isDone[iWithOffset] = false;
										} else {
											// The EMI Completed meta is added only when the first
											// pass both sent changes and left nothing more to
											// send.
											if ((changeCount != 0) && firstPass) {
												Element metaEMI = SyncMLDTD.DTD
														.makeSubelement(syncElt,
																"Meta",
																"syncml:syncml");
												SyncMLDTD.DTD
														.makeSubelement(
																metaEMI,
																"EMI",
																"syncml:syncml",
																"Completed");
											}
										}
										// A first pass with no changes removes the Sync element
										// again and excludes the sync from endSend; on later
										// passes the element is kept.
										if (changeCount == 0 && firstPass) {
											// nothing to send, so remove the
											// Sync element again
											respBody
													.removeChild(syncElt);
											isRemoved[iWithOffset] = true;
											isDone[iWithOffset] = true;
										}
									} catch (Exception e) {
										if (XLog.isLoggable(XLog.SEVERE)) {
											XLog
													.zIMPLerror(
															"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
															"RequestHandler",
															"sendCommands", 1757,
															0,
															"Error handling sync element with iWithOffset="
																	+ iWithOffset,
															e);
										}
										isDone[iWithOffset] = true;
									} finally {
										try {
											// setSyncSent runs on the first pass even when
											// building failed, so responseSentUpdateSessionState
											// sees this sync as having sent.
											if (firstPass) {
												sync.setSyncSent();
											}
										} catch (Exception e) {
											if (XLog.isLoggable(XLog.SEVERE)) {
												XLog
														.zIMPLerror(
																"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
																"RequestHandler",
																"sendCommands",
																1771,
																0,
																"Error setting setSyncSent() on first pass with iWithOffset="
																		+ iWithOffset,
																e);
											}
											isDone[iWithOffset] = true;
										}
									}
								}
							} else {
								// The message was already full when this sync was reached, so the
								// sync waits for a later message.
								isSetResponseFinal = false;
								isDone[iWithOffset] = true;
							}
						} // for loop

						// The while loop ends only when every sync is marked done.
						doneOverall = true;

						for (boolean b : isDone) {
							if (!b) {
								doneOverall = false;
								break;
							}
						}
					} // while

					setResponseFinal(isSetResponseFinal);

					// loop one more time for endSend()
					for (int i = 0; i < count; i++) {
						// endSend is called, using the CmdID from the first pass, for each sync
						// that did not fail, was ready and kept its Sync element.
						if (!isFailedSync[i] && isReadyToSend[i]
								&& !isRemoved[i]) {
							syncs[i].endSend(respMsgID, syncCmdIDs[i]);
							session.setCmdMsgIDAndCmdID(syncs[i], respMsgID,
									syncCmdIDs[i]);
						}
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "sendCommands", 1801,
								0, e);
					}
				}
			} // if round robin
		} else if (null != syncs) {
			try {
				// Sequential mode: each sync sends as many records as fit, requesting them in
				// batches of the configured retrieve count, before the next sync starts.
				count = syncs.length;

				for (int i = 0; i < count; i++) {
					// The budget is checked before each sync, so syncs after the one that filled
					// the message are not started.
					if ((maxMsgSize > 0) && (curSize >= maxMsgSize)) {
						setResponseFinal(false);
						break;
					}
					// Get sync
					SyncSyncDS sync = syncs[i];

					// Check for a failed sync command
					String status = session.getFailedSyncCmds().get(
							sync.getServerURI());
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
								"RequestHandler", "sendCommands", 1323,
								0, "Status for DB "
										+ sync.getServerURI() + " is " + status);
					}
					if ((status != null)
							&& (status.equals("500"))) {
						continue;
					}

					// Only send the sync if it is ready to send
					try {
						// If readyToSend throws, the error is logged and the sync is still
						// processed.
						if (!sync.readyToSend()) {
							continue;
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
									"RequestHandler", "sendCommands", 1339,
									0, e);
						}
					}
					String syncCmdID = nextCmdID();
					Element syncElt = SyncMLDTD.DTD.makeSubelement(respBody,
							"Sync", "syncml:syncml");
					SyncMLDTD.DTD.makeSubelement(syncElt, "CmdID",
							"syncml:syncml", syncCmdID);
					// removed decides whether endSend runs in the finally block; setSyncSent runs
					// either way.
					boolean removed = false;
					try {
						sync.startSend();
						SyncAuth cred = sync.sendCred();
						if (cred != null) {
							cred.makeCred(syncElt);
						}
						Element target = SyncMLDTD.DTD.makeSubelement(syncElt,
								"Target", "syncml:syncml");
						SyncMLDTD.DTD.makeSubelement(target, "LocURI",
								"syncml:syncml", sync.getClientURI());
						Element source = SyncMLDTD.DTD.makeSubelement(syncElt,
								"Source", "syncml:syncml");
						SyncMLDTD.DTD.makeSubelement(source, "LocURI",
								"syncml:syncml", sync.getServerURI());
						curSize += session.estimatedSerializedSize(syncElt,
								true);

						int changeCount = 0;
						while (sync
								.sendIterateToNextRecord(
										(maxMsgSize > 0) ? ((curSize >= maxMsgSize) ? 0
												: (maxMsgSize - curSize))
												: Integer.MAX_VALUE,
										Configuration.NTS_TSS_MAX_RETRIEVE_COUNT
												.getInt())) {
							if ((maxMsgSize > 0) && (curSize >= maxMsgSize)) {
								setResponseFinal(false);
								break;
							}
							try {
								Element el;
								if (sync.sendCurrentIsAdd()) {
									el = SyncMLDTD.DTD.makeSubelement(syncElt,
											"Add", "syncml:syncml");
								} else if (sync.sendCurrentIsReplace()) {
									el = SyncMLDTD.DTD.makeSubelement(syncElt,
											"Replace", "syncml:syncml");
								} else if (sync.sendCurrentIsMove()) {
									el = SyncMLDTD.DTD.makeSubelement(syncElt,
											"Move", "syncml:syncml");
								} else {
									el = SyncMLDTD.DTD.makeSubelement(syncElt,
											"Delete", "syncml:syncml"); // all
									// others
									// use
									// Delete
								}
								String cmdID = nextCmdID();
								String mimeType = sync.sendCurrentMimeType();
								SyncItem items[] = sync.sendCurrentItems();
								SyncMLDTD.DTD.makeSubelement(el, "CmdID",
										"syncml:syncml", cmdID);
								if (sync.sendCurrentIsSftDel()) {
									SyncMLDTD.DTD.makeSubelement(el, "SftDel",
											"syncml:syncml");
								}
								SyncAuth itemCred = sync.sendCurrentCred();
								if (itemCred != null) {
									itemCred.makeCred(el);
								}
								if (mimeType != null) {
									Element meta = SyncMLDTD.DTD
											.makeSubelement(el, "Meta",
													"syncml:syncml");
									SyncMLDTD.DTD.makeSubelement(meta, "Type",
											"syncml:syncml", mimeType);
								}
								for (int j = 0; j < items.length; j++) {
									items[j].makeItem(el, session
											.getMaxMsgSize());
								}
								sync.sendCurrentSent(respMsgID, cmdID);
								session.setCmdMsgIDAndCmdID(sync, respMsgID,
										cmdID);
								changeCount++;
								curSize += session.estimatedSerializedSize(el,
										true);
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) {
									XLog.zIMPLerror(
											"com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
											"RequestHandler", "sendCommands", 1428,
											0, e);
								}
							}

							if ((maxMsgSize > 0) && (curSize >= maxMsgSize)) {
								setResponseFinal(false);
								break;
							}
						}
						// In this mode NumberOfChanges is written whenever the client supports it,
						// even if the Sync element is removed below.
						if (((SyncSessionDS) session)
								.clientSupportsNumberOfChanges()) {
							int changes = sync.getNumberOfChanges();
							SyncMLDTD.DTD.makeSubelement(syncElt,
									"NumberOfChanges", "syncml:syncml",
									String.valueOf(changes));
						}

						// Pending data clears the final flag so the client expects another
						// message.
						if (sync.sendHasMore()) {
							setResponseFinal(false);
						} else {
							// EMI Completed is added only when this message sent changes and the
							// sync has nothing more to send.
							if (changeCount != 0) {
								Element metaEMI = SyncMLDTD.DTD
										.makeSubelement(syncElt, "Meta",
												"syncml:syncml");
								SyncMLDTD.DTD.makeSubelement(metaEMI, "EMI",
										"syncml:syncml", "Completed");
							}
						}
						if (changeCount == 0) {
							// nothing to send, so remove the Sync element again
							respBody.removeChild(syncElt);
							removed = true;
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
									"RequestHandler", "sendCommands", 1469,
									0, e);
						}
					} finally {
						try {
							if (!removed) {
								sync.endSend(respMsgID, syncCmdID);
								session.setCmdMsgIDAndCmdID(sync, respMsgID,
										syncCmdID);
							}
							sync.setSyncSent();
						} catch (Exception e) {
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
										"RequestHandler", "sendCommands", 1484,
										0, e);
							}
						}
					}
				}
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
							"RequestHandler", "sendCommands", 1491,
							0, e);
				}
			}
		}

		try {
			// The display alert is added last. Its size is added to curSize, but no limit check
			// follows it.
			SyncItem[] items = session.getDisplayAlertItems();
			Element el = makeDisplayAlert(items);

			if (maxMsgSize > 0) {
				curSize += session.estimatedSerializedSize(el, true);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"sendCommands", 1816, 0, e);
			}
		}
	}

	/**
	 * Appends a Results element for each pending server result and returns the updated size
	 * estimate. If the size is already at the limit before a result, the final flag is cleared and
	 * the results not yet written are left for a later message. Each result gets a fresh CmdID,
	 * its references and items, and is registered with the session.
	 */
	protected int makeResults(int maxMsgSize, int curSize) {
		try {
			SyncResults results[] = ((SyncSessionDS) session)
					.getServerResults();

			if (null != results) {
				int count = results.length;

				for (int i = 0; i < count; i++) {
					try {
						if ((maxMsgSize > 0) && (curSize >= maxMsgSize)) {
							setResponseFinal(false);
							return curSize;
						}
						SyncResults r = results[i];
						String msgRef = r.getMsgRef();
						String cmdRef = r.getCmdRef();
						String mimeType = r.getMimeType();
						String targetRef = r.getTargetRef();
						String sourceRef = r.getSourceRef();
						SyncItem items[] = r.getItems();

						Element el = SyncMLDTD.DTD.makeSubelement(respBody,
								"Results", "syncml:syncml");
						String cmdID = nextCmdID();
						SyncMLDTD.DTD.makeSubelement(el, "CmdID",
								"syncml:syncml", cmdID);
						if (msgRef != null) {
							SyncMLDTD.DTD.makeSubelement(el, "MsgRef",
									"syncml:syncml", msgRef);
						}
						SyncMLDTD.DTD
								.makeSubelement(el, "CmdRef", "syncml:syncml",
										cmdRef);
						if (mimeType != null) {
							Element meta = SyncMLDTD.DTD.makeSubelement(el,
									"Meta", "syncml:syncml");
							SyncMLDTD.DTD.makeSubelement(meta, "Type",
									"syncml:syncml", mimeType);
						}
						if (targetRef != null) {
							SyncMLDTD.DTD.makeSubelement(el, "TargetRef",
									"syncml:syncml", targetRef);
						}
						if (sourceRef != null) {
							SyncMLDTD.DTD.makeSubelement(el, "SourceRef",
									"syncml:syncml", sourceRef);
						}
						for (int j = 0; j < items.length; j++) {
							items[j].makeItem(el, session.getMaxMsgSize());
						}
						r.cmdSent(respMsgID, cmdID);

						session.setCmdMsgIDAndCmdID(r, respMsgID, cmdID);

						curSize += session.estimatedSerializedSize(el, true);
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog
									.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server",
											"RequestHandler", "makeResults", 1891,
											0, e);
						}
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server", "RequestHandler",
						"makeResults", 1898, 0, e);
			}
		}
		return curSize;
	}

	@Override
	protected Element makeDisplayAlert(SyncItem[] items) {
		if ((items == null) || (items.length == 0)) {
			return null;
		}
		Element alert = SyncMLDTD.DTD.makeSubelement(respBody, "Alert",
				"syncml:syncml");
		SyncMLDTD.DTD.makeSubelement(alert, "CmdID", "syncml:syncml",
				nextCmdID());
		SyncMLDTD.DTD.makeSubelement(alert, "NoResp", "syncml:syncml");
		SyncMLDTD.DTD.makeSubelement(alert, "Data", "syncml:syncml", "100");
		SyncItem.addItems(alert, items);
		return alert;
	}
}
