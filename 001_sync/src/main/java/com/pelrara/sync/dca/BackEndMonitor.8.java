package com.pelrara.sync.dca;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.caf.ActionDataObj;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFSession;
import com.pelrara.sync.caf.ComponentStoppedException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.MappedURI;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.SyncObj;
import com.pelrara.sync.caf.monitors.AbstractBackEndMonitor;
import com.pelrara.sync.caf.util.IEnumObject;
import com.pelrara.sync.caf.util.SimpleProducerConsumer;
import com.pelrara.sync.db.SyncDataStore;
import com.pelrara.sync.db.queries.SelectFolderTypeforGuid;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.Entry;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.access.SyncObjStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.dca.events.NoticeAction;
import com.pelrara.sync.dca.events.NoticeEvent;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.dca.events.NoticeObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * Back-end monitor for the Domino store. It writes device changes into the mail database and
 * answers meeting responses that come from devices.
 */
public class BackEndMonitor extends AbstractBackEndMonitor implements IDominoConstants {

	private int numberOfItems = 5;

    /**
     * Puts the changed SyncObjs into the back end and returns a Status for each of them.
     */
        @Override
		public IEnumObject putUpdates(MappedURI backendDB, IEnumObject changedItemsEnum, CAFSession cafSession) throws CAFException {
        SimpleProducerConsumer results = new SimpleProducerConsumer();
        if (Dispatch.isQuitRequested(false)) {
            throw new CanceledSyncException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) + " detected by BackendMonitor.putUpdates");
        }

        SyncObj syncObj = null;
        ContentStore cs = null;

        SyncObjStore sos = BackEndManager.getSyncObjStore(cafSession);
        DominoDBInfo dbInfo = null;

        cafSession.setLastAccessTime();
        dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
        Credential cred = cafSession.getCredential(backendDB);
        // When the sync store already knows the canonical user name, it replaces the login name in
        // the credential. Otherwise the store remembers the user's preferred name for later calls.
        if (sos != null) {
            String cname = sos.getCanonicalName();
            if (cname != null) {
                cred.setCredentials(cname, cred.getPassword());
            } else {
                sos.setCanonicalName(cafSession.getUserPreference(cred.getUsername()));
            }
        }

        ArrayList<UnreadEntry> unreadData = null;
        // With a null backendDB no shared store is opened, and every item takes the per-item open
        // path below.
        if (backendDB != null) {
            unreadData = new ArrayList<UnreadEntry>();
            cs = new ContentStore(cafSession);
            try {
                cs.setURI(backendDB);
                cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
            } catch (CAException ex) {
                ex.appendCatchInfo((short) 810, "");
                ex.appendDebugInfo(cs.toString());

                String msg = MsgResource.getMessage("ESM_DCA_803", dbInfo.getServer() + "!!" + dbInfo.getPath(), cred.getUsername(), ex.getInfoStr());
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3637, 0, msg, ex);
                }

                // Without the shared store no items are written. The empty, completed queue tells
                // the caller that nothing was processed.
                results.setComplete();
                return results;
            }

        }

        // Items are pulled from the enumeration in batches of at most numberOfItems (5); Next
        // returns how many slots of this reused array it filled, and 0 ends the loop.
        Object[] chunk = new Object[numberOfItems];
        int dataCount = 0;
	
        while ((dataCount = changedItemsEnum.Next(chunk)) > 0 ) {
	   
		    for (int i = 0; i < dataCount; i++) {
		        
		        // device has to be able to hang up if someone does something major in the server (take down server)
		        if (Dispatch.isQuitRequested(false)) {
		            throw new ComponentStoppedException(MsgResource.getMessage("NTS_ADMN_009", Stats.getStat("PID").getLongValue()) + " detected by BackendMonitor.putUpdates");
		        }
		        
		        if (chunk[i] == null) {
		            continue;
		        }
		
		        Status status = null; 
		        short lastError = 0;
		        
		        syncObj = (SyncObj) chunk[i];
		        try {
		            ContentStore syncObjCs = null;
		
		            // no shared store could be opened, so open one for this SyncObj
		            if (cs == null) {
		                try {
			    
		                    syncObjCs = new ContentStore(cafSession);
		                    syncObjCs.setURI(backendDB);
		                    syncObjCs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
		
		                } catch (CAException ex) {
		                    ex.appendCatchInfo((short) 810, "");
		                    ex.appendDebugInfo("ContentStore=" + syncObjCs);
		                    if (XLog.isLoggable(XLog.SEVERE)) {
		                        XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3711, 0, ex);
		                    }
		
		                    Object[] msgInfo = new Object[] { backendDB, cred.getUsername(), ex.toString() };
		                    if (XLog.isLoggable(XLog.SEVERE)) {
		                        XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3717, 0, "ESM_DCA_803", msgInfo);
		                    }
		
		                    // The open failure code is kept so that the error Status built below
		                    // reports why the item was skipped.
		                    lastError = ex.getCaErrorCode();
		                    syncObjCs = null;
		                }// end of catch
		            }

		            if (cs != null) {  
		                status = putEntry(cs,syncObj,backendDB,unreadData,sos,cafSession);
		            } else if (syncObjCs != null) {
		                status = putEntry(syncObjCs,syncObj,backendDB,unreadData,sos,cafSession);
		                syncObjCs = null;
		            } else {
		                status = new Status((short) 2, lastError);
		                status.setLGUID(syncObj.getLGUID());
		                status.setActionType(syncObj.getActionType());
		            }	
		
		        } catch (CanceledSyncException cse) {
		            // Cancellation is rethrown on purpose, so the broad catch below cannot turn it
		            // into a per-item error status.
		            throw cse;  // pass it on up so we still hang up
		        } catch (Exception ex) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "putUpdates", 3769, 0, "processing " + syncObj.getDatabaseURI(), ex);
		            }
		            // Any other failure is confined to this one item, and the loop goes on with
		            // the rest of the batch.
		            status = new Status((short) 2, (short)0, ex.getMessage());
		            status.setLGUID(syncObj.getLGUID());
		            status.setActionType(syncObj.getActionType());
		        }
		
		        results.push_back(status);
	       
		    } // end of inner for loop
	    
        }// end of outer while loop

        // Unread marks gathered by putEntry are pushed in one call after all items are written,
        // and only when the shared store was opened, because the server and database names come
        // from cs.
        if (unreadData != null && !unreadData.isEmpty() && null != cs && null != sos) {
            NativeAccess access = Dispatch.getNativeAccess();
            if (access != null && access.isInitialized()) {
                access.setDocReadArray(cs.getServerName(), cs.getDatabaseName(), sos.getCanonicalName(), unreadData);
            }
        }

        results.setComplete();
        return results;
    }
    
    
    // builds a folder SyncObj for the given folder GUID, or null if its folder name is unknown
    private SyncObj buildFolderSyncObj(MappedURI mappedURI, String itemGUID, CAFSession cafSession) {
		        try {
		            ActionDataObj actionData = new ActionDataObj();
		            String username = cafSession.getCredential(mappedURI).getUsername();
		
		            actionData.setFieldNamesList(new ArrayList<String>());
		            actionData.setFieldValuesList(new ArrayList<Object>());
		            actionData.setFieldOptionsList(new ArrayList<String>());
		
		            SyncObj syncObj = new SyncObj();
		            syncObj.setDatabaseURI(mappedURI);
		            syncObj.setUserID(username);
		            syncObj.setGUID(itemGUID);
		            syncObj.setTypeOfChange(true, false, false, false);
		            // A zero timestamp is used because the object is built here and does not come
		            // from a device change time.
		            syncObj.setTimestamp(new Timestamp(0L));
		            syncObj.setData(actionData);
		            syncObj.setActionType((short) 2);
		            syncObj.setInformationType(-27);
		
		            SelectFolderTypeforGuid.ResultRow rr;
		            rr = SyncDataStore.getInstance().getFolderTypeForSyncObj(mappedURI, cafSession.getAccountID(), itemGUID);
		
		            if (rr == null || rr.folder == null || rr.folder.isEmpty()) {
		                if (XLog.isLoggable(XLog.FINE)) {
		                    XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "buildFolderSyncObj", 3861, 0, " Error:  ignoring change Can't find the folderName from our database itemGUID=" + itemGUID + " syncObj=" + syncObj);
		                }
		                return null;
		            } else {
		                // set our Parent Folder Name
		                syncObj.setParentFolderName(rr.folder);               
		
		                // create the folderType they are expecting.
		                if (syncObj.getData().getFieldValue(-303) == null) {
		                    syncObj.getData().addFieldValue(-303, new RawValue(BackEndMonitorFilter.getFolderRole(rr.folder)));
		                    syncObj.getData().addFieldValue(-302, new RawValue(rr.folder));
		                }
		            }
		            return syncObj;
		        } catch (Exception ex) {
		            if (XLog.isLoggable(XLog.SEVERE)) {
		                XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "buildFolderSyncObj", 3871, 0, ex);
		            }
    	}
        return null;
    }

    
    @Override
	public Status handleMeetingResponse(MappedURI mtdb, long lguid, String guid, CAFSession session,
			ActionConstants.MeetingResponse mr, String instanceID, String comments, String propStart, String propEnd) {

		Status rc = new Status();
		if (guid == null) {
			// the persistence is gone.  Check the NoticeManager.
			NoticeObject removeObj = new NoticeObject(session.getUserId(),
					NoticeObject.NoticeType.meetingResponseCorrelator);
			removeObj.setNoticeCorrelationLGUID(lguid);
			// The notice is removed while it is looked up, so a second response with the same
			// lguid finds nothing and fails.
			NoticeObject notice = NoticeManager.getInstance().removeNotice(removeObj);
			if (notice != null){
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3922, 0, "Found notice in NoticeManager for lguid=" + lguid + ", Event UNID=" + notice.getEventUNID());
				}
				rc.setGUID(notice.getEventUNID());
				rc.setType((short) 1);
			} else {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3929, 0, "No notice found for MeetingResponse so returning error, lguid=" + lguid);
				}
				rc.setType((short) 2);
			}
			return rc;			
		} 
		
		
		NoticeAction processAction = new NoticeAction(false);
		ContentStore cs = new ContentStore(session);
		DominoDBInfo dbInfo;
		dbInfo = Dispatch.getDispatchThreadData().getDbInfo();		
		Credential cred = session.getCredential(mtdb);
		boolean hasCounter = false;

		MappedURI uri = new MappedURI(mtdb);
		cs.setURI(uri);
		try {
			cs.open(dbInfo.getServer(), dbInfo.getPath(), cred);
		} catch (Exception abc) {
            if (XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3952, 0, "Unable to open database " + dbInfo.getPath() + " on server " + dbInfo.getServer(), abc);
            }
	    	rc.setType((short) 2);
	    	return rc;
		} 

		// The default covers responses that are none of the three handled kinds, which are treated
		// as tentative.
		int action = 11;
		int icalAction = 0;
		if (mr.equals(ActionConstants.MeetingResponse.ACCEPT)) {
			action = 9;
			icalAction = 1;
		} else if (mr.equals(ActionConstants.MeetingResponse.TENTATIVE)) {
			action = 11;
			icalAction = 0;
			//if both proposeStart and proposeEnd contains "T", it should be a counter
			if(propStart.contains("T") && propEnd.contains("T")){
				hasCounter = true;
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3971, 0, "hasCounter is true");
				}
			}			
		} else if (mr.equals(ActionConstants.MeetingResponse.DECLINE)) {
			action = 12;
			icalAction = -1;
		}
		
		String eventGUID = null;
		if(hasCounter){
			// A counter takes precedence over instance handling, so instanceID is passed along
			// rather than branched on.
			eventGUID = NoticeEvent.handleCounter(cs, guid, instanceID, null == comments ? "" : comments, propStart, propEnd);
		} else if (null != instanceID && !instanceID.isEmpty()) {
			eventGUID = processAction.processASInstanceID(icalAction, cs, guid, instanceID, rc, null == comments ? "" : comments);
		} else {
            eventGUID = processAction.processNoticeAction(action, cs, guid, null == comments ? "" : comments, rc, null);
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 3995, 0, "returned GUID="+eventGUID);
		}
		 		
		rc.setGUID(eventGUID);
		// A returned id of exactly 32 characters is taken as a full document GUID and counts as
		// success; null or any other length is reported as a failure.
		if (null!=eventGUID && 32==eventGUID.length()) {
			// in this case the each update is actually the full GUID of the response document.
			rc.setType((short) 1);
			// For a forced-add device, a successful response (error code 0 or 1) is turned into
			// code 42 so that the device adds the event again as a new item.
			if(cs.getCafSession().isAppleEASForceAddDevice() && (0 == rc.getErrorCode() || 1 == rc.getErrorCode())) {
			    rc.setErrorCode((short) 42);
	            if (XLog.isLoggable(XLog.FINE)) {
	                XLog.zIMPLfine("com.pelrara.sync.dca", "BackEndMonitor", "handleMeetingResponse", 4010, 0, "Setting ERR_OK_REPLACE_GHOST status to force add to device.");
	            }
			}
		} else {
			rc.setType((short) 2);
		}
		return rc;
	}

	/**
	 * Returns true when a device change to an ActiveSync meeting must not be applied. It may
	 * notify the owner, or flag the entry for attendee or chair handling. Errors are logged and
	 * give false.
	 */
	private boolean checkActiveSyncMeeting(Entry currentEntry, SyncObj syncObj, ContentStore cs, ActionConstants.SyncProtocol type) {

	    if (XLog.isLoggable(XLog.FINEST)) {
	        XLog.zIMPLentering("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4044, 0, "ActionType="+syncObj.getActionTypeString(), "Protocol="+type);
	    }
	    boolean rc = false;
	    try {
	        boolean isWinASDevice = cs.getCafSession().getTssDeviceType().isWindowsActiveSyncDevice();
	        if (ActionConstants.SyncProtocol.ACTIVESYNC.equals(type) && (null != currentEntry.getMasterDoc())) {
	            // An invitee's copy ("3" appointment type) changed or deleted from the device is
	            // rejected, unless invitations are allowed, and the owner is sent a meeting
	            // message.
	            if (!Configuration.NTS_AS_ALLOW_INVITATIONS.getBoolean() && ( 2 == syncObj.getActionType() || 4 == syncObj.getActionType())
	                    && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                //meeting updated from device as an invitee
	                rc = true;
	                if (XLog.isLoggable(XLog.FINEST)) {
	                    XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4058, 0, "AS meeting from device. Action type = "+syncObj.getActionTypeString());
	                }
	                cs.sendMeetingMsg(cs.getFieldAsString(currentEntry.getProcessedDoc(), "Subject"), 
	                        Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN(), (short) 0, cs.getCafSession().getLocale(), null);
	            } else if (1 == syncObj.getActionType() && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                if (!ownerIsOrganizer) {
	                    // Action 1 on an invitee's copy where the owner is not the chair is
	                    // refused.
	                    rc=true; // this is a modification to responders doc.
	                }
	            } else if (isWinASDevice && 4 == syncObj.getActionType()) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                // Windows devices may not delete a meeting that the owner chairs.
	                if (ownerIsOrganizer) {
	                    rc = true;
	                    if (XLog.isLoggable(XLog.FINEST)) {
	                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4083, 0, "Delete for Windows ActiveSync meeting as chair from device rejected.");
	                    }
	                    cs.sendMeetingMsg(cs.getFieldAsString(currentEntry.getProcessedDoc(), "Subject"), 
	                            Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN(), (short) 0, cs.getCafSession().getLocale(), null);
	                }
	            } else if (2 == syncObj.getActionType() && "3".equals(cs.getFieldAsString(currentEntry.getMasterDoc(), "AppointmentType"))) {
	                String chairInExistingDoc = cs.getFieldAsString(currentEntry.getMasterDoc(), "Chair");
	                boolean ownerIsOrganizer = EventUtil.isChairCompare(chairInExistingDoc, Dispatch.getDispatchThreadData().getDbInfo().getMailOwnerCN());
	                boolean isRepeating = EventUtil.isRepeating(currentEntry.getMasterDoc(),cs);
	                // A change by the chair on a non-Windows device goes through. Only a repeating
	                // meeting on this one device type is marked for a later resync.
	                if (ownerIsOrganizer && !isWinASDevice) {
	                    if (isRepeating && cs.getCafSession().getTssDeviceType().isMaaS360Device()) {
		                    if (XLog.isLoggable(XLog.FINEST)) {
		                        XLog.zIMPLfinest("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4105, 0,
		                        		"Repeating event was changed by chair, so setting chair change to true to resync later");
		                    }
		                    currentEntry.setRepeatingChairChange(true);
	                    }
	                } else {
	                    // Every other case, including Windows devices, is flagged as an
	                    // attendee-side change.
	                    currentEntry.setASAttendeeChange(true);
	                }
	            }
	        }
	    } catch (Exception meetEx) {
	        if (XLog.isLoggable(XLog.WARNING)) {
	            XLog.zIMPLwarning("com.pelrara.sync.dca", "BackEndMonitor", "checkActiveSyncMeeting", 4113, 0, "Error checking whether meeting update from device.", meetEx);
	        }
	    }
	    return rc;
	}

}
