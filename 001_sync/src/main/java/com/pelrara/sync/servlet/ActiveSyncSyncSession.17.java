package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedEmailRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.ActionDeleteTaggedWithBitRecordMaps;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.ExtRoutine.ExtRoutine;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.SyncMLServer.tss.SyncSessionCommon;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.PushSyncMetaData;
import com.pelrara.sync.util.Gatekeeper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ActiveSyncSyncSession extends SyncSessionCommon implements ActionProcessor
{
	protected ActionLogonResponse logonResponse = null;
	protected HTTPActionMgr amgr = null;

	/**
	 * Request
	 */
	protected NTSServletRequestSerializable req = null;

	/**
	 * Response 
	 */
	protected NTSServletResponseSerializable res = null;
	
	/**
	 * Convenience variable for the current ActiveSync version (10x, i.e. 140 for 14.0)
	 * This also multiplies it by 10 so we can work with ints for the protocol numbers and 
	 * avoid rounding errors etc due to floating point version numbers. 
	 */
	int activeSyncVersion = 0;
	
	/**
	 * List of email collection ids (as Strings) whose items were completed, such that their tagged
	 * items can be marked for resyncing if the request is aborted.  Note that this list is
	 * synchronized as it may be accessed from another thread.
	 */
	protected List<String> listCollectionIdsCompletedEmail = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * List of non-email eHighBits whose items were completed, such that their tagged items can be
	 * marked for resyncing if the request is aborted.  Note that this list is synchronized as it
	 * may be accessed from another thread.
	 */
	protected List<ActiveSyncConstants.eHighBit> listeHighBitsCompletedNonEmail = Collections.synchronizedList(new ArrayList<ActiveSyncConstants.eHighBit>());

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
							if (colClass == null && this.activeSyncVersion < 121)
							{
								reasonMsgError = "missing CollectionClass element";
								break OUTER;
							}

							// Prepare to respond
							Element elCollection = ActiveSyncDTD.DTD.makeSubelement(respCollections, "Collection", "AirSync:");
							// For ActiveSync version 12.1 or later, we only include the Class if we are given it.
							if (null != colClass || this.activeSyncVersion < 121) {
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
