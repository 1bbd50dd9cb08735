package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionAlertSync;
import com.pelrara.sync.TSS.Action.ActionAlertSyncResponse;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionPollAlertedSync;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.ActionTriggerAlertSync;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncStatus;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.ds.server.SyncSyncBase;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

public class TSSSync extends SyncSyncBase
{
    protected transient TSSSession session = null;

    protected String serverURI;
    protected String clientURI;

    private String                                           folders[];
    private String                                           infoTypes[];
    private boolean                                          sentDeleteTag[];
    private String                                           virtualInfoType;
    private String                                           virtualFolder;

    // set for alert
    private boolean[]                                        waitingForSyncAlertResponse = null;
	protected boolean                                        syncTypeIsResume            = false;
	private boolean                                          syncTypeIsRefresh           = false;
    private boolean                                          syncTypeServerSends         = true;
    private boolean                                          syncTypeClientSends         = true;
    private boolean                                          refreshRequired             = false;
    private boolean                                          needToSendOneWayAlert       = false;
    private boolean                                          refreshRequiredKnownByClient= false;
    
    private String                                           db;

    private transient String                                 overwrittenAlertCode = null;

    /**
     * Note what kind of initial sync we're doing, for usage logging and stats.
     */
    private void setStatsAndUsageForInitialSync()
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setStatsAndUsageForInitialSync", 1240, 0, "clientURI=" + clientURI, "serverURI=" + serverURI);
        }
        // Each call bumps the total first; the per-type counter and usage tag are added only when
        // one of the known URI groups matches.
        Stats.inc("DeviceSync.InitialSyncs.Total", session.getDeviceType());
        StringBuilder sb = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        // A comma separates this tag from any usage text already gathered on this dispatch thread,
        // e.g. "X" becomes "X,InitialSync:Mail".
        if (0 < sb.length())
        {
            sb.append(',');
        }
        // The checks run in a fixed order and only the first match counts; a URI that matches no
        // group still adds a comma when earlier text exists.
        if (SyncSessionCommon.uriMail.contains(clientURI) || SyncSessionCommon.uriMail.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Mail.Inbox", session.getDeviceType());
            sb.append("InitialSync:Mail");
        }
        else if (SyncSessionCommon.uriCalendar.contains(clientURI) || SyncSessionCommon.uriCalendar.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Calendar", session.getDeviceType());
            sb.append("InitialSync:Calendar");
        }
        else if (SyncSessionCommon.uriContacts.contains(clientURI) || SyncSessionCommon.uriContacts.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Contacts", session.getDeviceType());
            sb.append("InitialSync:Contacts");
        }
        else if (SyncSessionCommon.uriTasks.contains(clientURI) || SyncSessionCommon.uriTasks.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.ToDo", session.getDeviceType());
            sb.append("InitialSync:ToDo");
        }
        else if (SyncSessionCommon.uriJournal.contains(clientURI) || SyncSessionCommon.uriJournal.contains(serverURI))
        {
            Stats.inc("DeviceSync.InitialSyncs.Journal", session.getDeviceType());
            sb.append("InitialSync:Journal");
        }
    }

    /**
     * Note what kind of mismatch sync we're doing, for usage logging and stats.
     */
    private void setStatsAndUsageForMismatchSync( boolean isMismatchServerZero, boolean isMismatchClientBeforeServer)
    {
        if(XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setStatsAndUsageForMismatchSync", 1281, 0, "clientURI=" + clientURI, "serverURI=" + serverURI, "isMismatchServerZero=" + isMismatchServerZero, "isMismatchClientBeforeServer=" + isMismatchClientBeforeServer);
        }
        // ServerZero takes priority over the client-before flag, so when both are true only
        // ServerZero is counted.
        Stats.inc(
            (isMismatchServerZero)
                ? "DeviceSync.MismatchSyncs.ServerZero.Total"
                : ((isMismatchClientBeforeServer)
                    ? "DeviceSync.MismatchSyncs.ClientBefore.Total"
                    : "DeviceSync.MismatchSyncs.ClientAfter.Total"),
            session.getDeviceType());
        StringBuilder sb = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
        if (0 < sb.length())
        {
            sb.append(',');
        }

        if (SyncSessionCommon.uriMail.contains(clientURI) || SyncSessionCommon.uriMail.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Mail.Inbox"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Mail.Inbox"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Mail.Inbox"),
                session.getDeviceType());
            sb.append("MismatchSync:Mail");
        }
        else if (SyncSessionCommon.uriCalendar.contains(clientURI) || SyncSessionCommon.uriCalendar.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Calendar"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Calendar"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Calendar"),
                session.getDeviceType());
            sb.append("MismatchSync:Calendar");
        }
        else if (SyncSessionCommon.uriContacts.contains(clientURI) || SyncSessionCommon.uriContacts.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Contacts"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Contacts"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Contacts"),
                session.getDeviceType());
            sb.append("MismatchSync:Contacts");
        }
        else if (SyncSessionCommon.uriTasks.contains(clientURI) || SyncSessionCommon.uriTasks.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.ToDo"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.ToDo"
                        : "DeviceSync.MismatchSyncs.ClientAfter.ToDo"),
                session.getDeviceType());
            sb.append("MismatchSync:ToDo");
        }
        else if (SyncSessionCommon.uriJournal.contains(clientURI) || SyncSessionCommon.uriJournal.contains(serverURI))
        {
            Stats.inc(
                (isMismatchServerZero)
                    ? "DeviceSync.MismatchSyncs.ServerZero.Journal"
                    : ((isMismatchClientBeforeServer)
                        ? "DeviceSync.MismatchSyncs.ClientBefore.Journal"
                        : "DeviceSync.MismatchSyncs.ClientAfter.Journal"),
                session.getDeviceType());
            sb.append("MismatchSync:Journal");
        }
        // The suffix is added even when no URI group matched, which can give text such as
        // ",:ClientAfter".
        if (isMismatchServerZero)
        {
            sb.append(":ServerZero");
        }
        else if (isMismatchClientBeforeServer)
        {
            sb.append(":ClientBefore");
        }
        else
        {
            sb.append(":ClientAfter");
        }
    }

    /**
     * If AFS is enabled for the pim type, then set the initial state for the AFS engine.
     */
    private void setAFSStateForInitialOrMismatchSync(String pimTypeStr)
    {
        // A null pim type changes no AFS state.
        if(null != pimTypeStr)
        {
            try
            {
                if("Folder".equalsIgnoreCase(pimTypeStr))
                {
                    // A client folder is checked under info type -26 and then recorded on the
                    // server as an email folder.
                    if( AFSManager.getInstance().isAFSEnabled(session.userName, -26) )
                    {
                        //For initial sync when the client sent us a folder, we'll label it as an Email Folder on the server side
                        AFSManager.getInstance().setStateDuringInitialOrMismatchSync(session.userName, session.deviceName, "EMail");
                        session.updateDeviceFiltersForAFS("EMail");
                    }
                }
                else if("EMail".equalsIgnoreCase(pimTypeStr) ||
                        "Event".equalsIgnoreCase(pimTypeStr)  )
                {
                    int pimType = ActionConstants.infoTypeStringToInt(pimTypeStr);
                    if( AFSManager.getInstance().isAFSEnabled(session.userName, pimType) )
                    {
                        AFSManager.getInstance().setStateDuringInitialOrMismatchSync(session.userName, session.deviceName, pimTypeStr);
                        session.updateDeviceFiltersForAFS(pimTypeStr);
                    }
                }
            }
            catch(PersistenceException e)
            {
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "setAFSStateForInitialOrMismatchSync", 1388, 0, "Failed to reset the AFS state for an initial or mismatch sync", e);
                }
            }
        }
    }    
    
	/**
	 * Send all the sync alerts.
	 * @return SyncStatus.. null unless an error occurred
	 */
	public SyncStatus triggerAlertSync( )
    {
		// Stays null on success, so callers treat a non-null result as the error to report.
		SyncStatus status = null; 
        //if this device doesn't support Alert Sync... don't do this.
        if (session.getDeviceType().supportsMultiplePackage2Messages())
        {
        	// infoTypes, folders and waitingForSyncAlertResponse are index-aligned and sized
        	// together by validateServerURI, which must have succeeded before this is called.
        	for ( int i = 0; i < infoTypes.length; i++)
            {
                // Ignored databases must have their waiting flag cleared here, otherwise
                // waitingForSyncAlertResponse() could stay true for a database that is never
                // alerted.
                if(session.isIgnoreDB(infoTypes[i], folders[i]))
               	{// ignored dbs don't send alerts.. and don't set any waiting bits
               		waitingForSyncAlertResponse[i]= false;
               		continue;
               	}
                try
                {
                	ActionTriggerAlertSync alertSync = new ActionTriggerAlertSync(folders[i], infoTypes[i]);
		                sendAction(alertSync);
		                ActionObject ao = receiveAction();   //receive the alert result
		                if (ao.getActionType() == -74)
		                {
		                    //now send it again to see if they are all finished  
		                    sendAction(new ActionPollAlertedSync(folders[i], infoTypes[i], 1));
		                    ao = receiveAction(); //receive the alert complete	
		                    // Only a -74 reply carries a finished flag; any other reply to the
		                    // poll is treated as nothing left to wait for, so the entry is cleared
		                    // rather than kept waiting.
		                    if (ao.getActionType() == -74)
		                    {
		                    	ActionAlertSyncResponse asr = new ActionAlertSyncResponse(ao);
		                    	waitingForSyncAlertResponse[i] = !asr.isFinished(); 
		                    }
		                    else
		                    {
		                    	waitingForSyncAlertResponse[i] = false;
		                    }
		                    if (XLog.isLoggable(XLog.FINEST))
		                    {
		                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "triggerAlertSync", 1433, 0, "Setting waitingForSyncAlertResponse  " + i + " " + waitingForSyncAlertResponse[i]);
		                    }
		                }
		                else
		                {
		                    // A first reply other than -74 means the alert was not accepted; the
		                    // session is logged out and 503 is returned at once, leaving later
		                    // entries of waitingForSyncAlertResponse unchanged.
		                    logout();
		                    status = new SyncStatus("503");
		                    return status;
		                }
                }
                catch(Exception e)
                {
                    session.logExceptionAtCalculatedLevel(null, e);
                    logout();
                    status = new SyncStatus("500");
                }
            }
        }
        return status;
    }
    
    /**
     * Assuming that ALL Syncs have been sent... go ahead and do the actual Sync
     */
    public SyncStatus propagateAlertSync()
    {
        SyncStatus status = null; 
        //if this device doesn't support Alert Sync... don't do this.
        if (session.getDeviceType().supportsMultiplePackage2Messages())
        {
        	// Each info type is alerted in turn; a failure on one sets 500 but the loop goes on to
        	// the rest.
        	for ( int i = 0; i < infoTypes.length; i++)
            {
        		try
                {
                    if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1465, 0, "Timeout = " + session.secondsRemainingInTimeLimit());
                    }
                	// The remaining session time limit is passed along so the alerted sync does
                	// not outlive this request.
                	ActionAlertSync alertSync = new ActionAlertSync(folders[i], infoTypes[i], session.secondsRemainingInTimeLimit());
	                // Direction 0 means both sides send; 1 is server only and 2 is client only,
	                // used only when exactly one side sends.
	                int dir = 0;
	                //if only one direction is supported, let's set something more specific
	                if (syncTypeServerSends && !syncTypeClientSends)
	                	dir = 1; 
	                else if (!syncTypeServerSends && syncTypeClientSends)
	                	dir = 2; 
	                alertSync.setSyncDirection(dir);
	                if (XLog.isLoggable(XLog.FINEST))
                    {
                        XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1484, 0, "@syncTypeIsRefresh " +           syncTypeIsRefresh);
                    }
	                alertSync.setSyncType(syncTypeIsRefresh);
	                // A resume always asks for slow sync or resume; a refresh does so only when
	                // the client also sends, so a server-only refresh passes false.
	                if (syncTypeIsResume)
	                {
	                	alertSync.setSlowSyncOrResume(true);   	
	                }
	                else
	                if (syncTypeIsRefresh && syncTypeClientSends)
	                    alertSync.setSlowSyncOrResume(true);
	                else
	                	alertSync.setSlowSyncOrResume(false);
	                
	                sendAction(alertSync);
	                //now wait for the confirmation!
	                ActionObject ao = receiveAction();   //receive the alert result?
	                if (ao.getActionType() == -81) // session was reaped... exit
	                {
	                    if (XLog.isLoggable(XLog.FINE))
                        {
                            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "propagateAlertSync", 1501, 0, "Session was reaped and we are cancelling out of this sync");
                        }
	                	// Status 214 is returned without calling logout(), unlike the other
	                	// failure paths in this loop, so a reaped session is left alone.
	                	status = new SyncStatus("214");
	                	return status;
	                }
	                // Any reply other than -74 (and other than the -81 reap reply handled above)
	                // ends the whole alert pass with 503 after logout(); later info types are not
	                // alerted.
	                if (ao.getActionType() != -74) //something unexpected happened
	                {
	                    logout();
	                    status = new SyncStatus("503");
	                    return status;
	                }
	                
                }
                catch(Exception e)
                {
                    session.logExceptionAtCalculatedLevel(null, e);
                    logout();
                    status = new SyncStatus("500");
                }
            }
        }
    	
        return status;
    }
    
	/**
	 * False before validateServerURI has sized the array, and otherwise true while any info type
	 * still awaits its alert response.
	 */
	public boolean waitingForSyncAlertResponse()
    {
        if (waitingForSyncAlertResponse == null)
            return false;
        for (boolean element : waitingForSyncAlertResponse)
        {
            if (element)
                return true;
        }
        return false;
    }

    //Validate incoming URI's
    //default them on incorrect URI, return error on no pim type
	protected boolean validateServerURI(String _serverURI)
    {
	    if(_serverURI == null)
	        return false;

	    if (_serverURI.startsWith("./"))
	        _serverURI = _serverURI.substring(2);
	    
	    // Applied after the "./" strip, so "./Calendar" becomes "Calendar" and a single leading
	    // slash in "/Calendar" is also removed.
	    if(_serverURI.charAt(0) == '/')
	        _serverURI = _serverURI.substring(1);

	    int i = _serverURI.indexOf('/');
	    String type, folder;
	    // A leading '/' was already stripped, so i is never 0 here; i < 0 means no folder part was
	    // given.
	    if(i > 0)
	    {
	        //First part is type, everything else is folder name
	        type = _serverURI.substring(0, i);
	        folder = _serverURI.substring(i+1);
	    }
	    else
	    {
	        type = _serverURI;
	        folder = "Unfiled";
	    }

	    //Turning it back into pim type/folder with cleaned up version
        _serverURI = type + "/" + folder;
	    if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "validateServerURI", 1580, 0, "Parsed serverURI: " + _serverURI);
        }

        virtualFolder = TSSSession.uriFolderPathSegmentFromEnd(_serverURI, 0);
	    if(virtualFolder == null)
	        return false;

        virtualInfoType = TSSSession.uriPathSegmentFromEnd(_serverURI, 1);
	    if(virtualInfoType == null)
	        return false;
        // db keeps the virtual pair as it was parsed, before it is mapped to the real info types
        // and folders.
        db = virtualInfoType + "/" + virtualFolder;

	    if(TSSType.byInfoType(virtualInfoType) == null)
	        return false;

	    //convert from multiple, to one array as we can handle
	    String map[][]=TSSType.getInfoTypesAndFoldersFromVirtual(clientURI,virtualInfoType,virtualFolder,session.getDevInfMap(),session.getDeviceType());
	    // Returning false here leaves the arrays from any earlier call in place; they are replaced
	    // only when a mapping is found.
	    if(map == null || map.length ==0)
	        return false;

	    // All four arrays are created with the same length so one index refers to the same info
	    // type and folder in each.
	    infoTypes = new String[map.length];
	    folders = new String[map.length];
	    sentDeleteTag = new boolean[map.length];
	    //Now break it up
	    waitingForSyncAlertResponse = new boolean[map.length];
	    for(i=0;i<infoTypes.length;i++)
	    {
	        infoTypes[i] = map[i][0];
	        folders[i] = map[i][1];
	        waitingForSyncAlertResponse[i] = false;
	        sentDeleteTag[i] = false;
	    }
	    return true;
	}

    @Override
    public String alertCode() {
        // A set override wins over every computed code.
        if(overwrittenAlertCode == null) {
            // Refresh codes are 201, 203 and 205; the normal codes are 200, 202 and 204. Two-way
            // traffic always gives the two-way code, even when needToSendOneWayAlert is set.
            if(syncTypeIsRefresh) {
                if(syncTypeServerSends && syncTypeClientSends)
                {
                    return "201";
                }
                // A one-way code is sent only when needToSendOneWayAlert is set; otherwise a
                // one-sided setup still reports the two-way code.
                if(needToSendOneWayAlert) { //have to send a 1-way level alert... things have gone wrong
                    //and we need to make it one way sync
                    if(syncTypeServerSends) { //sending the server side
                        //Client changes are LOST....
                        return "205";
                    }
                    else {
                        //sending the client side
                        //Server changes are LOST....
                        return "203";
                    }
                }
                else { //here we're a REFRESH... with two way direction
                    return "201";
                }
            }
            else {
                //this is 200.. 204 or 202 in non resume
                if(syncTypeServerSends && syncTypeClientSends) {
                    return "200";
                }
                if(needToSendOneWayAlert) { //have to send a 1-way level alert... things have gone wrong
                    //and we need to make it one way sync
                    if(syncTypeServerSends) { //sending the server side
                        //Client changes are LOST....
                        return "204";
                    }
                    else {
                        //sending the client side
                        //Server changes are LOST....
                        return "202";
                    }
                }
                else { //two way direction
                    return "200";
                }
            }
        }
        else { //over written alert
            return overwrittenAlertCode;
        }
    }

	@Override
	public SyncItem alertItem()
    {
        SyncItem i = new SyncItem();
        i.source = serverURI;
        i.target = clientURI;
        // Both anchors are fixed at "1", so the alert carries no real anchor history.
        i.anchorLast = "1";
        i.anchorNext = "1";
        i.version = alertClientVersion();

        // The largest object size sent is taken from configuration at the time the alert item is
        // built.
        i.maxObjSize = String.valueOf(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt());
        return i;
    }

    /**
     * Returns null when neither URI has a known client version or when the lookup throws; the
     * exception is logged, not rethrown.
     */
    private String alertClientVersion()
    {
        try
        {
            //Look up the client version for the client device.. ASSUMING that one exists
            String retVal = session.getClientVersion(serverURI);
            if (retVal == null)
            {
            	//for devices that are just dumb IDs like syncML Apps.. they
            	//just put an id as the client URI and that acts like our client version
            	retVal = session.getClientVersion(clientURI);
                if(XLog.isLoggable(XLog.FINEST))
                {
                	XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "alertClientVersion", 1693, 0, "getClientVersion for target uri is null, using sourceuri version:" + clientURI);
                }
            	
            }
            return retVal;
        }
        catch(Exception e)
        {
            session.logExceptionAtCalculatedLevel(null, e);
            return null;
        }
    }

    @Override
    public String getServerURI()
    {
        return serverURI;
    }

    @Override
    public String getClientURI()
    {
        return clientURI;
    }

    @Override
    protected boolean refreshRequired()
    {
      return refreshRequired;
    }
    
    @Override
    protected boolean refreshRequiredKnownByClient()
    {
        return refreshRequiredKnownByClient;
    }

    /**
     * Returns null when the item's mime type cannot be converted; conversion exceptions pass to
     * the caller. The time spent and the count are recorded in the finally block, so failed
     * conversions are counted too.
     */
    protected ActionRecord makeActionRecord(SyncItem syncItem, boolean handleAdd) throws Exception
    {
    	long convertToActionStart = System.currentTimeMillis();
        try
        {
            ActionRecord action = null;
            action = TSSType.toAction( syncItem.mimeType, syncItem.version, serverURI, clientURI,
                virtualInfoType, itemFolder(syncItem), new DeviceRecordID(syncItem.source), syncItem, 
                handleAdd, session.prefItems(), session.getDeviceType());
            if(action == null) {
                if(XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSSync", "makeActionRecord", 1774, 0, syncItem.mimeType + " cannot be converted to actionrecord");
                }
            }
            else {
                // When an add is being handled, the action type is forced to -32 no matter what
                // the conversion produced.
                if(handleAdd)
                    action.getActionObject().setActionType(-32);
                // Use the source parent as the folder, marked as a folder in the device
                if (syncItem.sourceParent != null && syncItem.sourceParent.length() > 0)
                {
                    action.getActionObject().setFolderDevRecordID(new DeviceRecordID(syncItem.sourceParent));
                    action.getActionObject().setFolderInDevice(true);

                }
            }
            return action; //just allow ActionDataType Exception to percolate
        }
        finally {
            //sum up time spent converting items to ActionRecords and count items converted
            session.getReqInfo().convertToActionTime += (System.currentTimeMillis() - convertToActionStart);
            session.getReqInfo().convertToActionCount++;
        }
    }
}
