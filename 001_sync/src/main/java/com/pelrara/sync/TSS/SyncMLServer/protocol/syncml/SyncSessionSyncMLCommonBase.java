/*
 * Holds the base state and default behaviour of a SyncML server session and is serializable, so a
 * session manager can store it between requests. Per-request data is transient and is set again by
 * startRequest and the manager: request info, session ID, current message ID and server URI.
 * Counters, the pending-status stack, the pending-command map and the cached response URI travel
 * with the object. startRequest must run before the size estimators, which read the request info
 * that endRequest clears.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.logging.XLog;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public abstract class SyncSessionSyncMLCommonBase extends com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon
		implements SyncSessionCommon, Serializable {
	private static final long serialVersionUID = 1169270110980171449L;
	/**
	 * Transient fields come back null after deserialization, so they hold valid values only once
	 * startRequest and the session manager have filled them in.
	 */
	private transient RequestInfo requestInfo;
	protected transient String serverSessionID;
	private transient String msgID;
	private transient String serverURI;
	private int maxMsgSize = 0;
	private int maxObjSize = 0;
	private final List<SyncStatus> pendingStatuses = new ArrayList();
	private String respURI = null;
	private int msgIDcounter = 0;
	/**
	 * Keys have the form "msgID/cmdID", for example "3/7" for command 7 of message 3.
	 */
	private Map<String, SyncCmdCommon> pendingCmds = new ConcurrentHashMap();
	private boolean serverSendingPackage = false;
	private byte[] responseSavedAfterTimedOutAndSentBusyStatus = null;
	private String needToSendErrorCode = null;
	private int clientMessageEmptyCount = 0;
	private int serverMessageBusyCount = 0;
	private int folderIndex = -1;
	private int roundRobinIndex = 0;

	/**
	 * Both URIs are trimmed before use. Calling nextMsgID here advances the message number on each
	 * request, so a new session's first request gets "1" and its second gets "2".
	 */
	public void startRequest(RequestInfo _requestInfo, String target,
			String source) {
		super.startRequest(source.trim());
		this.requestInfo = _requestInfo;
		this.serverURI = target.trim();
		nextMsgID();
	}

	public void endRequest(boolean endOfSession) {
		requestInfo = null;
	}

	public void startProcessingCmds() {
	}

	public void endProcessingCmds() {
	}

	public void startGeneratingCmds() {
	}

	public void endGeneratingCmds() {
	}

	public String nextMsgID() {
		this.msgID = String.valueOf(++this.msgIDcounter);
		return this.msgID;
	}

	public void msgIDBecauseSCTSSucks(String _msgID) {
		this.msgID = _msgID;
		try {
			// Numbering resumes from the given ID: "7" makes the next nextMsgID return "8". A
			// non-numeric ID falls back to the current time in seconds as the counter.
			this.msgIDcounter = Integer.parseInt(_msgID);
		} catch (NumberFormatException e) {
			this.msgIDcounter = (int) (System.currentTimeMillis() / 1000L);
		}
	}

	public String serverURI() {
		return this.serverURI;
	}

	public RequestInfo getRequestInfo() {
		return this.requestInfo;
	}

	void setServerSessionID(String serverSessionID) {
		this.serverSessionID = serverSessionID;
	}

	protected String getServerSessionID() {
		return this.serverSessionID;
	}

	public void reportSyncHdrStatus(SyncStatus s) {
	}

	public boolean isAuthenticatedToClient() {
		return true;
	}

	public SyncAuth getCred() {
		return null;
	}

	public SyncItem[] getDisplayAlertItems() {
		return null;
	}

	public void saveResponseAfterTimedOutAndSentBusyStatus(byte[] response) {
		this.responseSavedAfterTimedOutAndSentBusyStatus = response;
	}

	/**
	 * One-shot read: a second call returns null until a new response is saved.
	 */
	public byte[] retrieveResponseSavedAfterTimedOutAndSentBusyStatus() {
		byte[] response = this.responseSavedAfterTimedOutAndSentBusyStatus;
		this.responseSavedAfterTimedOutAndSentBusyStatus = null;
		return response;
	}

	/**
	 * Unlike the retrieve method, this read leaves the stored response in place.
	 */
	public byte[] getResponseSavedAfterTimedOutAndSentBusyStatus() {
		return this.responseSavedAfterTimedOutAndSentBusyStatus;
	}

	/**
	 * The part before the first '/' of each key is replaced and the command ID kept: for msgId
	 * "5", "3/7" becomes "5/7". Keys that share a command ID collapse into one entry, and the one
	 * iterated last wins. A key with no '/' keeps its whole text after the new prefix.
	 */
	public void normalizeCachedMsgIds(String msgId) {
		HashMap res = new HashMap(this.pendingCmds.size());

		// Re-key every pending command "msgID/cmdID" under the given msgId
		Iterator iter = this.pendingCmds.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			String key = (String) entry.getKey();
			res.put(
					msgId
							+ "/"
							+ key.substring(key.indexOf('/') + 1),
					entry.getValue());
		}
		this.pendingCmds.clear();
		this.pendingCmds = res;
	}

	/**
	 * Registering the same pair twice replaces the earlier command.
	 */
	public void setCmdMsgIDAndCmdID(SyncCmdCommon s, String msgID, String cmdID) {
		this.pendingCmds.put(msgID + "/" + cmdID, s);
	}

	public void doneWithCmdID(String _msgID, String cmdID) {
		this.pendingCmds.remove(_msgID + "/" + cmdID);
	}

	public SyncCmdCommon getCmdByRefs(String _msgID, String
			cmdID) {
		return this.pendingCmds.get(_msgID + "/"
				+ cmdID);
	}

	public boolean cmdIDPending() {
		return !this.pendingCmds.isEmpty();
	}

	public void setMaxMsgSize(int _maxMsgSize) {
		this.maxMsgSize = _maxMsgSize;
	}

	public int getMaxMsgSize() {
		return this.maxMsgSize;
	}

	public void setMaxObjSize(int _maxObjSize) {
		this.maxObjSize = _maxObjSize;
	}

	public int getMaxObjSize() {
		return this.maxObjSize;
	}

	public void pushStatus(SyncStatus s) {
		this.pendingStatuses.add(s);
	}

	/**
	 * Last in, first out; on an empty stack remove(-1) throws IndexOutOfBoundsException, so check
	 * statusStackEmpty first.
	 */
	public SyncStatus popStatus() {
		return this.pendingStatuses.remove(this.pendingStatuses
				.size() - 1);
	}

	public boolean statusStackEmpty() {
		return this.pendingStatuses.isEmpty();
	}

	public boolean serverSendingPackage() {
		return this.serverSendingPackage;
	}

	public void setServerSendingPackage(boolean b) {
		this.serverSendingPackage = b;
	}

	/**
	 * Builds the response URI once and caches it in respURI, which is not transient and has no
	 * setter, so it stays fixed once built. The URL-encoded session ID is placed first in the
	 * query: "/sync" becomes "/sync?s=ID" and "/sync?x=1" becomes "/sync?s=ID&x=1".
	 */
	public String getRespURI() {
		try {
			String sessionId = getServerSessionID();
			if (this.respURI == null) {
				try {
					// If encoding fails, the error is logged and the raw ID is used.
					sessionId = URLEncoder.encode(sessionId, "UTF-8");
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
								"SyncSessionSyncMLCommonBase",
								"getRespURI", 303, 0, e);
					}
				}

				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
							"SyncSessionSyncMLCommonBase", "getRespURI",
							305, 0,
							"respURI=" + this.respURI + ", serverURI=" + this.serverURI
									+ ", and sessionId (url encoded)="
									+ sessionId);
				}

				// Insert the session id as the first query parameter
				int qmark = this.serverURI.indexOf('?');
				if (qmark < 0)
					this.respURI = (this.serverURI + "?" + "s" + "=" + sessionId);
				else
					this.respURI = (this.serverURI.substring(0, qmark + 1) + "s"
							+ "=" + sessionId + "&" +
							this.serverURI.substring(qmark + 1));
			}
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
						"SyncSessionSyncMLCommonBase", "getRespURI", 318, 0,
						this.respURI);
			return this.respURI;
		} catch (NullPointerException e) {
			// A null serverURI makes indexOf throw; the exception is logged and null returned,
			// leaving respURI unset so a later call tries again.
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.protocol.syncml",
						"SyncSessionSyncMLCommonBase", "getRespURI",
						323, 0, e);
			}
		}
		return null;
	}

	public boolean delayFinal() {
		return false;
	}

	/**
	 * Chooses the WBXML or XML estimator from the current request's response format, so
	 * requestInfo must be set; after endRequest this throws a NullPointerException.
	 */
	public int estimatedSerializedSize(Node n, boolean overEstimate) {
		if (this.requestInfo.responseIsWbxml()) {
			return WBXML.estimatedSerializedSize(n, overEstimate);
		}
		return XML.estimatedSerializedSize(n, overEstimate);
	}

	public int estimatedSerializedDocumentSize(Document d, boolean overEstimate) {
		if (this.requestInfo.responseIsWbxml()) {
			// For WBXML, a fixed 5 is added to the estimate for the root element; the XML branch
			// adds nothing.
			return 5 + WBXML.estimatedSerializedSize(d.getDocumentElement(),
					overEstimate);
		}
		return XML.estimatedSerializedSize(d.getDocumentElement(),
				overEstimate);
	}

	public void setNeedToSendErrorCode(String code) {
		this.needToSendErrorCode = code;
	}

	public String needToSendErrorCode() {
		return this.needToSendErrorCode;
	}

	public int getClientMessageEmptyCount() {
		return this.clientMessageEmptyCount;
	}

	public void setClientMessageEmptyCount(int count) {
		this.clientMessageEmptyCount = count;
	}

	public int getFolderIndex() {
		return this.folderIndex;
	}

	public void setFolderIndex(int _folderIndex) {
		this.folderIndex = _folderIndex;
	}

	public int getRoundRobinIndex() {
		return this.roundRobinIndex;
	}

	public void setRoundRobinIndex(int _roundRobinIndex) {
		this.roundRobinIndex = _roundRobinIndex;
	}

	public int getServerMessageBusyCount() {
		return this.serverMessageBusyCount;
	}

	public void setServerMessageBusyCount(int _serverMessageBusyCount) {
		this.serverMessageBusyCount = _serverMessageBusyCount;
	}
}
