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
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles ActiveSync FolderHierarchy requests for a session, sending actions through amgr and
 * writing replies into res.
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {
	protected HTTPActionMgr amgr = null; // action manager
	protected NTSServletRequestSerializable req = null;
	protected NTSServletResponseSerializable res = null;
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
		if (64 < displayNameLength) {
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
			ufAO.setActionType(-31);
			ufAO.setFolderDevRecordID(new DeviceRecordID(parentID));
			amgr.sendAction(ufAO);	
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			ActionObject ao = receiveAction();
			
			// Any reply other than type -36 is reported to the client as status 6.
			if (-36 == ao.getActionType()) {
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
}
