package com.pelrara.sync.TSS.SyncMLServer.tss;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionMessage;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionTagRecordMapsForSlowSync;
import com.pelrara.sync.TSS.Action.HTTPActionMgr;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncAuth;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncException;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Base64;
import com.pelrara.sync.util.Configuration;

import java.io.IOException;
import java.util.Iterator;

public class TSSSync extends SyncSyncBase 
{
	/**
	 * The action manager used to communicate with the TSS.
	 */
	private transient HTTPActionMgr actionMgr = null;
	
	/**
	 * The session ticket obtained for this sync from the TSS.
	 */
	private String tssSessionId = null;
	
	/** 
	 * The session object that holds the main data storage for this sync.
	 */
	protected transient TSSSession session = null;

	/**
	 * The server URI from the alert item.
	 */
	protected String serverURI;
	
	/**
	 * The client URI from the alert item.
	 */
	protected String clientURI;
	
	/**
	 * The value of anchorLastClient from the alert item.
	 */
	protected String anchorLastClient = null;
	
	/** 
	 * The value of anchorNextClient from the alert item.
	 */
	private String anchorNextClient = null;
	
	/**
	 * The last server anchor as determined from tracking sync timestamps.
	 */
	protected String anchorLastServer = null;

	/**
	 * The next server anchor as determined from tracking sync timestamps.
	 */
	protected String anchorNextServer = null; 

	/**
	 * The SyncML version as determined from the alert item.
	 */
	private String clientVersion = null; 

	/**
	 * The folders to sync.
	 */
	private String[] folders;

	/**
	 * The info types that will be synced.
	 */
	private String[] infoTypes;

	/**
	 * Flag indicating whether the client asked to resume this sync.
	 * Set by receiveAlert for a two-way resume alert.
	 */	
	protected boolean syncTypeIsResume = false;
	
	/**
	 * Flag indicating whether this sync is to be a resume or a normal sync.
	 * Set by checkForAnchorMismatch.
	 */
	protected boolean resumeSync = false;
	
	/**
	 * Flag indicating whether this sync is to be a slow send all sync.
	 * Set by various routines.
	 */
	private boolean syncTypeIsRefresh = false;
	
	/**
	 * Flag indicating whether server changes may be sent to the client.
	 * Set by various routines.
	 */
	private boolean syncTypeServerSends = true;
	
	/**
	 * Flag indicating whether client changes may be sent to the server.
	 * Set by various routines.
	 */
	private boolean syncTypeClientSends = true;
	
	/**
	 * Flag indicating a refresh is required by the server.
	 */
	private boolean refreshRequired = false;
	
	/**
	 * Flag indicating the server needs to send a one-way only alert to the client.
	 */
	private boolean needToSendOneWayAlert = false;
	
	
	/**
	 * Flag indicating the client already knows that a refresh is done.
	 */
	private boolean refreshRequiredKnownByClient = false;
	
	private boolean refreshDone = true; //false when tagging the record maps for a refresh failed
	/**
	 * The name of the database to sync.
	 */
	private String db;
	
	/**
	 * The alert code overwritten by checkForAnchorMismatch
	 */
	private transient String overwrittenAlertCode = null;

	/**
	 * Whether updates are to be fetched from the TSS on sync.
	 */
	private static final boolean performGetUpdates = Configuration.NTS_TSS_GETUPDATES_ON_SYNC.getBoolean();

	/**
	 * Processes the alert handshake portion of the sync between the client and server.  Actions performed in this method include
	 * authenticating to the TSS, checking for possible resume mismatches and finding correct anchors, determining sync type,
	 * and retrieving propagated alerts.
	 * 
	 * @param alertCode The code specifying how to treat this alert.  Valid values are 200 to 210 and 225.
	 * @param alertItem Information from the SyncML header.  Within a sync, this will be alert-item-specific information.
	 * @param cred The authentication method and credentials used to log in the sync.  Can be null.
	 * @return A SyncStatus indicating any problems that occurred during the handshake.
	 */
	@Override
	public SyncStatus receiveAlert(String alertCode, SyncItem alertItem, SyncAuth cred)
	{ 
		String _serverURI = alertItem.target;
		String _clientURI = alertItem.source;
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 721, 0, alertItem.maxObjSize);
		
		if (!validateServerURI(_serverURI))
		{ 
			return new SyncStatus("404");
		}
		
		if (syncDisabledInPreference())
		{
			return new SyncStatus("403");  
		}
		
		{
			//log in to the TSS with the credentials; the ticket becomes the session id
			if (cred != null) 
			{
				if (!"syncml:auth-basic".equals(cred.type)) 
				{
					return new SyncStatus("401");
				} 
				else 
				{
					try 
					{
						actionMgr = session.makeActionMgr();
						String data = new String(Base64.decode(cred.data),session.getRequestInfo().getRequestCharset());
						// Base64 credentials decode to "userid:password", split at the first
						// colon. If there is no colon, indexOf returns -1 and substring throws,
						// which the catch below turns into a 401.
						int colon = data.indexOf(':');
						String userid = data.substring(0, colon);
						String password = data.substring(colon + 1);
						ActionLogon al = session.makeActionLogon(userid);
						// The password and the server URI go to the TSS as numbered logon
						// parameters. The response must be the logon response type (-59) before it
						// can be parsed.
						al.addParameter(-68, password);
						al.addParameter(-98, _serverURI);
						session.sendAction(actionMgr, al.getActionObject());
						// The reply is read straight after the send, so a logon round trip is one
						// send followed by exactly one receive.
						ActionObject ao = receiveAction();
						if (ao.getActionType() != -59) 
						{
							return new SyncStatus("401");
						}
						ActionLogonResponse response = new ActionLogonResponse(ao);
						if (!response.isLoginSuccessful()) 
						{
							return new SyncStatus("401");
						} 
						else 
						{
							tssSessionId = response.getTicket();
						}
					} 
					catch (Exception e) 
					{
						session.logExceptionAtCalculatedLevel(null, e); 
						// Input actions are cleared on failure so that a reply left unread does
						// not get taken as the answer to a later action.
						clearInputActions();
						return new SyncStatus("401");                
					}
				}
			}
		}
		
		boolean resumeMismatch = false;
		
		// A 225 alert marks the sync as a resume before anything else. Both the resume checks
		// below and checkForAnchorMismatch read this flag.
		if ("225".equals(alertCode))
		{
			syncTypeIsResume = true;  //flag now requires a resume
		}

		/* If NTS_SYNCML_RESUME_SYNC_CHECKS then check the client side for anchor mismatch for 225.*/
		
		if(Configuration.NTS_SYNCML_RESUME_SYNC_CHECKS.getBoolean())
		{
			if("225".equals(alertCode))
			{
		
				try
				{
					String lastLastAnchor = session.getLastAnchorForResume(_clientURI);
					boolean lastMatches;
					// A missing or empty stored resume anchor matches only a missing or empty
					// client anchor. Otherwise the two strings must be equal.
					if((lastLastAnchor == null) || (lastLastAnchor.length() == 0)) {
						lastMatches = (alertItem.anchorLast == null) || (alertItem.anchorLast.length() == 0);
					} else {
						lastMatches = lastLastAnchor.equals(alertItem.anchorLast);
					}
		
					if(!lastMatches)
					{
						resumeMismatch = true;
						if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 788, 0, "Resume sync mismatch");
					}
				}
				catch(Exception e) 
				{
					session.logExceptionAtCalculatedLevel(null, e);
					logout();
					return new SyncStatus("500");
				}
			}
		}
		
		// One-way-from-client alerts (202, 203) are rejected with 406 when the configuration
		// disables them. This happens before any sync flags are set.
		if (("202".equals(alertCode) || 
			 ("203".equals(alertCode))) && 
			 (Configuration.NTS_SYNCML_DISABLE_1WAY_FROM_CLIENT.getBoolean()))
		{
			return new SyncStatus("406");
		}
		
		//sync direction and refresh from the alert code
		if ("200".equals(alertCode) || 
			"225".equals(alertCode) ||
			"206".equals(alertCode)) 
		{
			
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
			
		} 
		else if ("201".equals(alertCode)) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
		} 
		else if (("202".equals(alertCode)) || 
				 ("207".equals(alertCode))) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = false;
			syncTypeClientSends = true;
			needToSendOneWayAlert = true;
		}
		else if (("203".equals(alertCode)) || 
				  ("208".equals(alertCode))) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = false;
			syncTypeClientSends = true;
			needToSendOneWayAlert = true;
		}
		else if (("204".equals(alertCode)) || 
				  ("209".equals(alertCode))) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = false;
			needToSendOneWayAlert = true;
		}
		else if (("205".equals(alertCode)) || 
				  ("210".equals(alertCode))) 
		{
			syncTypeIsRefresh = true;
			syncTypeServerSends = true;
			syncTypeClientSends = false;
			needToSendOneWayAlert = true;
		}
		else if (resumeMismatch) 
		{
			syncTypeIsRefresh = false;
			syncTypeServerSends = true;
			syncTypeClientSends = true;
		} 
		else 
		{
			//end the session
			logout();
			return new SyncStatus("400");
		}
		
		//check for the user preferred sync direction
		if(("200".equals(alertCode) || "201".equals(alertCode)) && ("SyncDeviceToServer".equals(session.getPreferedSyncDirection()))){
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 871, 0, "Sync from device to server");
			syncTypeServerSends = false;
			syncTypeClientSends = true;
		} else if(("200".equals(alertCode) || "201".equals(alertCode)) && ("SyncServerToDevice".equals(session.getPreferedSyncDirection()))){
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 878, 0, "Sync from server to device");
			syncTypeServerSends = true;
			syncTypeClientSends = false;
		}
		
		//get version and anchors from the alert item
		this.serverURI = _serverURI;
		this.clientURI = _clientURI;
		this.clientVersion = alertItem.version;
		this.anchorLastClient = alertItem.anchorLast;
		this.anchorNextClient = alertItem.anchorNext;
		
		// The last server anchor is looked up by server URI first and then by client URI. Lookup
		// failures are only logged and leave the anchor null, which checkForAnchorMismatch treats
		// as unknown.
		try
		{
			anchorLastServer = session.getLastAnchorForResume(serverURI);
		}
		catch(Exception e) 
		{
			if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 898, 0, "Could not calculate the last server anchor from the serverURI " + serverURI, e);
		}
		
		if(null==anchorLastServer)
		{
			try
			{
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 904, 0, "last server anchor was null for serverURI " + serverURI + ", so trying to use the clientURI " + clientURI + " instead");
				anchorLastServer = session.getLastAnchorForResume(clientURI);
			}
			catch(Exception e2)
			{
				if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 910, 0, "Could not calculate the last server anchor from the clientURI " + clientURI, e2);
			}
		}

		try
		{
			anchorNextServer = session.getAnchor(serverURI);
		}
		catch(Exception e) 
		{
			if(XLog.isLoggable(XLog.SEVERE))XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 920, 0, "Could not calculate the next server anchor from the serverURI " + serverURI, e);
		}	
		
		if(null==anchorNextServer)
		{
			try
			{
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 926, 0, "next server anchor was null for serverURI " + serverURI + ", so trying to use the clientURI " + clientURI + " instead");
				anchorNextServer = session.getAnchor(clientURI);
			}
			catch(Exception e2)
			{
				if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 932, 0, "Could not calculate the next server anchor from the clientURI " + clientURI, e2);
			}
		}
		
		if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 936, 0, "Anchors for " + session.deviceName + " for " + serverURI + " (Last Client, Next Client, Last Server, Next Server): " + anchorLastClient + ", " + anchorNextClient + ", " + anchorLastServer + ", " + anchorNextServer);
				
		try
		{
			// Only the first info type and folder decide whether anchors are checked. This assumes
			// folders and infoTypes are already filled with at least one entry each.
			if(!session.isIgnoreDB(infoTypes[0], folders[0])){
				checkForAnchorMismatch(alertCode, resumeMismatch, infoTypes[0]);
			}else {
				if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 948, 0, "Ignored Database:" + infoTypes[0]+folders[0]);
			}
		}
		catch(Exception e) 
		{
			session.logExceptionAtCalculatedLevel(null, e);
			logout();
			return new SyncStatus("500");
		}
		
		
		// Store the anchors and sync type for a later resume.
		try
		{ 
			// The client's last anchor and the sync type are stored before the sync starts, so a
			// later 225 alert can be checked against them. A failure here is logged but does not
			// stop the sync.
			session.setAnchorsAndSyncTypesForResume(_clientURI, alertItem.anchorLast, alertCode(), true);
		}
		catch(Exception e) 
		{
			session.logExceptionAtCalculatedLevel(null, e);
		}
		
		// refreshDone starts true for a normal sync and false for a refresh. The tagging loop
		// below sets it true again when the server sends.
		refreshDone = !syncTypeIsRefresh; //set refreshDone = true; implicitly for none-refresh 
		
		SyncStatus status = propagateAlertSync();
		if(status != null)
		{
			return status;
		}
		
		session.setNeedToTriggerAlertSync(performGetUpdates);
		
		//If we are not refreshing, feed the stored sft deletes into the current sync as unacknowledged deletes.
		//If we are refreshing, they are skipped.
		
		SftDeletesHolder holder = session.getSftDeletesFromMetaInf(db);
		if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 984, 0, "Got SftDeletesHolder from MetaInf " + db + ": holder = " + holder + ", syncTypeIsRefresh = " + syncTypeIsRefresh + ", and syncTypeIsResume = " + syncTypeIsResume);

		// Stored deletes are replayed only for non-refresh syncs, because a refresh resends the
		// full data set anyway.
		if(holder != null && !(syncTypeIsRefresh))
		{
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 988, 0, "found data");
			Iterator<SftDelDTO> iter = holder.iterator();
			while(iter.hasNext())
			{
				addUnackSftDelete((SftDelDTO) iter.next());
			}
			
		} 
		
		
		// Record maps are tagged for a slow sync one folder at a time. Any error reply or
		// exception leaves refreshDone false, but the loop goes on with the remaining folders.
		if (syncTypeIsRefresh && syncTypeServerSends){
			refreshDone = true;
			
			for(int i=0; i<infoTypes.length; i++) {
				
				try
				{
					if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "receiveAlert", 1004, 0, "sending ActionTagRecordMapsForSlowSync 1 for folder=" + folders[i] + " and type=" + infoTypes[i]);
					sendAction(new ActionTagRecordMapsForSlowSync(folders[i], infoTypes[i])); //get the tagrecordmaps for the folders
					ActionMessage msg = (new ActionMessage(receiveAction())); 
					if(msg.isError()){
						refreshDone = false;
					}
					
				}
				catch(Exception e)
				{
					session.logExceptionAtCalculatedLevel(null, e);
					clearInputActions();
					refreshDone = false;
				}
				
			}
			
		}

		// A refresh the server forced but the client did not ask for is reported as 508, so the
		// client knows to refresh. In every other case the status is 200.
		if(refreshRequired && !refreshRequiredKnownByClient)
		{
			return new SyncStatus("508");
		} 
		else
		{	
			return new SyncStatus("200");
		}
	}

	/**
	 * Sets up the state read by checkForAnchorMismatch, for testing. Invoke this method before invoking checkForAnchorMismatch()
	 * @param sess
	 * @param aLast
	 * @param aNext
	 * @param syncResume
	 * @param clienturi
	 * @param serveruri
	 */
	public void debugSetupForAnchorMismatch(TSSSession sess,String aLast,String aNext,boolean syncResume,String clienturi,String serveruri)
	{
		session =sess;
		anchorLastClient =aLast;
		anchorNextClient =aNext;
		clientURI =clienturi;
		serverURI =serveruri;
		syncTypeIsResume =syncResume;
		
	}
	/**
	 * This method is used to ensure fields were populated with the expected values. Invoke this method after checkForAnchorMismatch()
	 * @return true if the fields hold the expected values
	 */
	public boolean debugCheckAnchorMismatchResults(String overwrittenAlert,boolean refreshRequiredKnown,boolean refreshReq,boolean rSync)
	{
		return ((overwrittenAlert == null || overwrittenAlert.equals(this.overwrittenAlertCode)) &&
				refreshRequired == refreshReq &&
				refreshRequiredKnown == refreshRequiredKnownByClient &&
				rSync == resumeSync);
	}
	/**
	 * Determines if the anchors from the device match.  Also determines sync type, e.g. refresh, resume, normal sync. 
	 * @param alertCode
	 * @param resumeMismatch Indicates the calling method has determined the current resume attempt has a resume mismatch.
	 * @param pimTypeStr
	 * @throws IOException
	 * @throws SyncException
	 */
	public void checkForAnchorMismatch(String alertCode, boolean resumeMismatch,String pimTypeStr)
		throws IOException, SyncException 
	{
		boolean anchorMismatch = false;
		// A refresh the client asked for needs no anchor checks; the client already knows a full
		// refresh is coming.
		if (syncTypeIsRefresh) {
			refreshRequiredKnownByClient = true;
			setAFSStateForInitialOrMismatchSync(pimTypeStr);
			setStatsAndUsageForInitialSync();
		} else {
			// Stored anchors not resolved in receiveAlert are looked up again here, first by
			// server URI and then by client URI.
			resumeSync = syncTypeIsResume;
			String oldKnownAnchor = anchorLastServer;
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = session.getLastAnchorForResume(serverURI);
			}
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = session.getLastAnchorForResume(clientURI);
			}
			
			String oldAnchor = anchorNextServer;
			if(null==oldAnchor)
			{
				oldAnchor = session.getAnchor(serverURI);
			}
			if(null==oldAnchor)
			{
				oldAnchor = session.getAnchor(clientURI);
			}
			// This flag is taken before the empty-string substitution below. Both stored anchors
			// being null means the user data was deleted or reset, which forces a slow sync.
			boolean bothLastAnchorsNull = (oldAnchor == null) && (oldKnownAnchor == null);
			if(null==oldKnownAnchor)
			{
				oldKnownAnchor = "";
			}
			
			// a resume ignores anchor mismatches when the resume sync checks are turned off
			boolean ignoreAnchorMismatch = (syncTypeIsResume && !Configuration.NTS_SYNCML_RESUME_SYNC_CHECKS.getBoolean());
			
			// A client last anchor equal to the server's stored resume anchor means the previous
			// sync can be resumed.
			if (anchorLastClient != null && anchorLastClient.equals(oldKnownAnchor)) 
			{
				resumeSync = true;
			} 
			else
			{
				if(bothLastAnchorsNull || oldAnchor == null){
					// When mismatches are ignored for a resume, a missing next anchor only counts
					// as a mismatch when both anchors are missing. Outside a resume, a missing
					// anchor is always a mismatch.
					anchorMismatch = ignoreAnchorMismatch ? bothLastAnchorsNull : true;
					if(anchorMismatch && XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1135, 0, "Null anchor, therefore is is a client trying to resume, when he was delete-user'ed ");
					else if(!anchorMismatch && XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1139, 0, "Null anchor, but is a resume sync, therefore anchors don't mismatch");
					
				} else {
					
					if(ignoreAnchorMismatch) {
						anchorMismatch = false;
					} else {
					
						anchorMismatch = !(oldAnchor.equals(anchorLastClient));	//We know something about past syncs
					}
				
				
				}
			}
			if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1154, 0, "oldAnchor = " + oldAnchor + ", anchorLastClient = " + anchorLastClient + ", lastAnchorKnownByServer = " + oldKnownAnchor + ", and !syncTypeIsResume = " + !syncTypeIsResume + 
					" resulting in anchorMismatch = " + anchorMismatch + ", resumeMismatch = " + resumeMismatch + ", ignoreAnchorMismatch = " + ignoreAnchorMismatch + ", and bothLastAnchorsNull = " + bothLastAnchorsNull + ", resumeSync =" + resumeSync
					);
			
			boolean slowSync = false;
			if (bothLastAnchorsNull) 
			{
				if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1163, 0, "Delete, reset or clear anchors of the user data was done, therefore slow sync");
				slowSync = true;
				
			}
			else
			{	
				// if resume indicated and anchor checks are to be ignored, treat as resume
				if ( ignoreAnchorMismatch )
				{
					if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1168, 0, "Client is resuming, and SYNCML_IGNORE_ANCHOR_MISMATCH is turned on, therefore ignore anchor checks and resume sync");
					resumeSync = true;
				}
				else
				{	
					if(!anchorMismatch) 
					{
						if(XLog.isLoggable(XLog.FINEST))XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1174, 0, "Anchors are correct, therefore normal sync");
					} 
					else 
					{ 
						// A mismatch with no resume mismatch still resumes. A mismatch together
						// with a resume mismatch falls back to a slow sync.
						if(anchorMismatch && !resumeMismatch)
						{
							if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1178, 0, "Anchors mismatch, but not a resume sync or is resume sync and resume anchors match, therefore resume sync");
							resumeSync = true;
	
						}
						else
						{
							if(XLog.isLoggable(XLog.FINE))XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "checkForAnchorMismatch", 1184, 0, "Anchors mismatch, plus it is a resume sync but the resume anchors aren't correct, therefore slow sync");
							slowSync = true;
						}
					}
				}
			}
			if(slowSync)
			{
				anchorMismatch = true;
				// refreshRequiredKnownByClient is cleared only when the client did not already ask
				// for a refresh. It is cleared unconditionally again below, since slowSync also
				// sets anchorMismatch.
				if(!syncTypeIsRefresh) refreshRequiredKnownByClient = false;
				syncTypeIsRefresh = true;
				refreshRequired = true;
				setStatsAndUsageForInitialSync();
			}
	
			if (anchorMismatch) 
			{
				// force a refresh from the server
				refreshRequiredKnownByClient = false;
				refreshRequired = true;
				syncTypeIsRefresh = true;
				syncTypeServerSends = true;
				syncTypeClientSends = false;
				// The alert is overwritten to 205, a refresh from the server, and client sends are
				// disabled.
				overwrittenAlertCode = "205";
				
				if(!slowSync)
				{
					setAFSStateForInitialOrMismatchSync(pimTypeStr);
					// A stored server anchor that is empty, "0" or "nolastanchor" counts as a
					// server-zero mismatch.
					boolean isMismatchServerZero = ((null == oldKnownAnchor)||
							                        (oldKnownAnchor.isEmpty())||
													 "0".equals(oldKnownAnchor)||
											        "nolastanchor".equalsIgnoreCase(oldKnownAnchor));
					boolean isMismatchClientBeforeServer = true;
					try {
						// Anchors that parse as numbers are compared numerically. For example,
						// client 100 against server 250 gives client-before-server true; a
						// non-numeric anchor also counts as true.
						long clientAnchor=Long.parseLong(anchorLastClient); 
						long serverAnchor=Long.parseLong(oldKnownAnchor);
						isMismatchClientBeforeServer = (clientAnchor < serverAnchor);
					} catch (Exception e) {
						//anchors that are not numbers count as client before server
						isMismatchClientBeforeServer = true;
					}
					
					setStatsAndUsageForMismatchSync(isMismatchServerZero,isMismatchClientBeforeServer);
				}
			}
		}
	}
}
