/*
 * Declares what a SyncML server session offers the protocol code: request lifecycle hooks, message
 * ID numbering, authentication state, a stack of pending statuses, a registry of outstanding
 * commands keyed by message and command ID, size limits and per-session counters.
 * SyncSessionSyncMLCommonBase supplies many of these as plain field accessors and as hooks that do
 * nothing, for subclasses to override.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface SyncSessionCommon {
	/**
	 * Authentication state codes with distinct values 0 through 5, so they can be compared with ==
	 * against the int that authenticationStatus returns.
	 */
	public static final int AUTHENTICATION_PENDING = 0;
	public static final int AUTHENTICATION_AUTHENTICATED_FOR_SESSION = 1;
	public static final int AUTHENTICATION_AUTHENTICATED = 2;
	public static final int AUTHENTICATION_TRY_LATER = 3;
	public static final int AUTHENTICATION_FAILED = 4;
	public static final int AUTHENTICATION_SERVER_ERROR = 5;

	/**
	 * Brackets one client request; endRequest's flag tells the session whether the request
	 * finished successfully.
	 */
	public void startRequest(RequestInfo r, String sourceDeviceID,
			String targetServerURI, String clientURI) throws SyncException;

	public void endRequest(boolean bySuccess) throws SyncException;

	public void startProcessingCmds() throws SyncException;

	public void endProcessingCmds() throws SyncException;

	public void startGeneratingCmds() throws SyncException;

	public void endGeneratingCmds() throws SyncException;

	public String getSessionID();

	/**
	 * Message IDs are handed out as strings; msgIDBecauseSCTSSucks replaces the current one with a
	 * value from outside, and later numbering continues from it.
	 */
	public String nextMsgID() throws SyncException;

	public void msgIDBecauseSCTSSucks(String msgID) throws SyncException;

	public String serverURI() throws SyncException;

	public void authenticate(SyncAuth auth) throws SyncException;

	public int authenticationStatus() throws SyncException;

	public SyncAuth getChal() throws SyncException;

	public SyncItem[] getDisplayAlertItems() throws SyncException;

	/**
	 * A response stored here can be fetched back once; in the base class, retrieving it also
	 * clears it.
	 */
	public void saveResponseAfterTimedOutAndSentBusyStatus(byte[] buffer)
			throws SyncException;

	public byte[] retrieveResponseSavedAfterTimedOutAndSentBusyStatus()
			throws SyncException;

	public void reportSyncHdrStatus(SyncStatus s) throws SyncException;

	public boolean isAuthenticatedToClient() throws SyncException;

	public SyncAuth getCred() throws SyncException;

	public void normalizeCachedMsgIds(String oldMsgId, String newMsgId);

	/**
	 * Outgoing commands are registered under a pair of message ID and command ID. getCmdByRefs
	 * looks them up, doneWithCmdID drops them, and cmdIDPending reports whether any remain.
	 */
	public void setCmdMsgIDAndCmdID(SyncCmdCommon s, String mid, String ci)
			throws SyncException;

	public void doneWithCmdID(String mid, String ci) throws SyncException;

	public Map<String, String> getFailedSyncCmds();

	public boolean outgoingLargeObjectInProgress();

	public SyncCmdCommon getCmdByRefs(String mid, String ci)
			throws SyncException;

	public boolean cmdIDPending() throws SyncException;

	public void setMaxMsgSize(int maxMsgSize) throws SyncException;

	public int getMaxMsgSize() throws SyncException;

	public void setMaxObjSize(int maxObjSize) throws SyncException;

	public int getMaxObjSize() throws SyncException;

	/**
	 * Pending statuses form a stack: popStatus returns the status pushed most recently, so callers
	 * test statusStackEmpty first.
	 */
	public void pushStatus(SyncStatus s) throws SyncException;

	public SyncStatus popStatus() throws SyncException;

	public boolean statusStackEmpty() throws SyncException;

	public boolean serverSendingPackage() throws SyncException;

	public void setServerSendingPackage(boolean b) throws SyncException;

	public String getRespURI() throws SyncException;

	public boolean delayFinal() throws SyncException;

	/**
	 * In the base class, forDevice is passed through to the estimator as its over-estimate switch.
	 */
	public int estimatedSerializedSize(Node n, boolean forDevice)
			throws SyncException;

	public int estimatedSerializedDocumentSize(Document d, boolean forDevice)
			throws SyncException;

	public void setNeedToSendErrorCode(String errorCode);

	public String needToSendErrorCode();

	public void postProcess();

	public void checkInStoredDevinf(String deviceId);

	public int getClientMessageEmptyCount();

	public void setClientMessageEmptyCount(int count);

	public int getFolderIndex();

	public void setFolderIndex(int _folderIndex);

	public int getRoundRobinIndex();

	public void setRoundRobinIndex(int _roundRobinIndex);

}
