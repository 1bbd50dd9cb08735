package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.Action.ActionAckLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionLastRecordSent;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.ConvertTSSActiveSyncFolder;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Handles ActiveSync folder hierarchy requests for one session, talking to the back end through
 * the action manager and reading and writing the request and response held in req and res.
 */
public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor {

	protected HTTPActionMgr amgr = null;
	protected NTSServletRequestSerializable req = null;
	protected NTSServletResponseSerializable res = null;
	
	///////////////////////////////////////////////////////////////////////////////
	// Map used to keep track of Outlook clients (user + device) that appear to be 
	// looping on FolderSync requests, so that access from such a client can be 
	// blocked once the loop is confirmed.
	///////////////////////////////////////////////////////////////////////////////
	
	static Set<String> potentialFolderSyncLoops = Collections.synchronizedSet( new HashSet<String>() );
	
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
		ConvertTSSActiveSyncFolder.addFolder(-32, changes, "4", "0", "Inbox", ConvertTSSActiveSyncFolder.Role.INBOX, req);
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
				ConvertTSSActiveSyncFolder.addFolder(-32, changes, "1", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_TRASH", req.userLocale), ConvertTSSActiveSyncFolder.Role.TRASH, req);
				ConvertTSSActiveSyncFolder.addFolder(-32, changes, "4", "0", "Inbox", ConvertTSSActiveSyncFolder.Role.INBOX, req);
				ConvertTSSActiveSyncFolder.addFolder(-32, changes, "2", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_CONTACTS", req.userLocale), ConvertTSSActiveSyncFolder.Role.CONTACTS, req);
				ConvertTSSActiveSyncFolder.addFolder(-32, changes, "3", "0", MsgResource.getDeviceMessage("ESM_AS_FOLDER_CALENDAR", req.userLocale), ConvertTSSActiveSyncFolder.Role.CALENDAR, req);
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
		if ( 64 < displayNameLength ) {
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
			ufAO.setActionType(-32);
			ufAO.setFolderDevRecordID(new DeviceRecordID(parentID));
			
			amgr.sendAction(ufAO);
			
			// Send the LastRecordSent request.
			amgr.sendAction(ActionLastRecordSent.ACTION.getActionObject());
			
			// Check for the resulting ActionAckLastRecordSent response.
			ActionObject ao = receiveAction();
			// Any other action type, a zero record count, or an ack flag of "F" falls through to
			// the status-6 failure below.
			if ( -36 == ao.getActionType() ) {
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
}
