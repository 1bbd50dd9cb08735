package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

	protected HTTPActionMgr amgr = null;
	protected NTSServletRequestSerializable req = null;
	protected NTSServletResponseSerializable res = null;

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
			ufAO.setActionType(-33);
			amgr.sendAction(ufAO);
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			// Only an acknowledgement of type -36 is treated as a reply; any other action type is
			// reported as server error status 6.
			if (-36 == ao.getActionType()) {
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
}
