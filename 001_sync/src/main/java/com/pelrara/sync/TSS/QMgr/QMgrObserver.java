package com.pelrara.sync.TSS.QMgr;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionLogon;
import com.pelrara.sync.TSS.Action.ActionLogonResponse;
import com.pelrara.sync.TSS.Action.ActionMgr;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionProcessor;
import com.pelrara.sync.TSS.Action.ActionView;
import com.pelrara.sync.TSS.Action.UpdateDevicePreference;
import com.pelrara.sync.TSS.AppSrv.ActionServerMgr;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.CoreEngine.CoreEngine;
import com.pelrara.sync.TSS.DBInt.AdminDB;
import com.pelrara.sync.TSS.ExtRoutine.AuthenticationInfo;
import com.pelrara.sync.TSS.ExtRoutine.IBM.IBMSpecific;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;

import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles incoming action objects: logons and the processing of action batches.
 */
public final class QMgrObserver implements ActionProcessor {
	
	/** Called by the ActionMgr when action objects have arrived.
	 * A logon action performs the login; all other actions are handed to the core engine.
	 * <p>
	 * @param  src  the ActionMgr which delivers these notifications
	 * @param ao the action objects to work on
	 */
	@Override
	public void doWork(ActionMgr src, ActionObject[] ao) {
		// When no array is delivered, nothing is processed and no response is queued.
		if (ao == null) return;				// why are we called if there isn't
											// an object?
		if (ao[0].getActionType() == ActionConstants.ACTION_LOGON) {
			
			ActionLogon logonSrv = new ActionLogon(ao[0]);
			
			try {
				// The received time is converted to the database clock before it is passed on as
				// the registration date.
				performLogin (src, logonSrv.getUserName(), logonSrv.getPassword(), logonSrv.getDeviceName(), logonSrv.getOperationKey(), logonSrv.getModTime(), Heartbeat.getInstance().databaseTSSDate(logonSrv.getReceivedTime()), logonSrv.getMaxBufferSize(), logonSrv);
				
	        	// we should always get one and only one object (login) at this point
				Assertion.t(ao.length == 1, "more than one action object sent");
			} catch (IOException ioe) {
				// An IOException from performLogin is passed to Assertion.except rather than
				// rethrown.
				Assertion.except(ioe);
			}
			
		} else {
			processAction((ActionServerMgr)src, ao);
		}
	}
	
    private static void processAction (ActionServerMgr actionMgr, ActionObject[] ao) {
 		TSSAccountID accountID = actionMgr.getSession().getAccountID();
		// All action processing for an account runs under that account's lock. The finally block
		// returns the lock even when processing throws.
		QLockMgr.getInstance().getLock(accountID);
    	try {
			// A batch of a single object is never retried, because a retry would just repeat the
			// same call.
			if (Configuration.NTS_INTERNAL_RETRY_BATCH.getBoolean() && ao.length > 1) {
				// if the batch fails, go through and retry the action
				// objects in the batch separately
				boolean doit = true;
				// Retry mode is switched on only around the first whole-batch attempt and switched
				// off again before any single-object retry starts.
				actionMgr.ignoreExceptionsForRetry(true);
				try {
   					CoreEngine.processAction(ao, actionMgr, actionMgr.getSession());
   					doit = false;
   				} catch (Exception e1) {
   					if (XLog.isLoggable(XLog.SEVERE))
					   XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "processAction", 115, 0, "error in batch: retrying e"+e1+";loginName="+actionMgr.getSession().getLoginName(), e1);
   				}
   				actionMgr.ignoreExceptionsForRetry(false);
   				// Only when the whole batch failed is each object reprocessed on its own, in
   				// original order, so one bad object cannot stop the rest. Objects that already
   				// succeeded inside the failed batch are sent again.
   				if (doit) {
   					// One array is reused for every retry, so CoreEngine always sees a batch of
   					// exactly one object.
   					ActionObject[] aos = new ActionObject[1];
   					// Per-object exceptions are batched while the loop runs, and batching is
   					// switched off once the loop ends. A failure in one object is logged and the
   					// loop moves on.
   					actionMgr.batchExceptions(true);
   					for (int i1=0; i1<ao.length; ++i1) {
   						aos[0]=ao[i1];
   						try {   					
   							CoreEngine.processAction(aos, actionMgr, actionMgr.getSession());
   						} catch (Exception e) {
   							if (XLog.isLoggable(XLog.SEVERE))
							   XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "processAction", 131, 0, "processAction", e);
   						}
   					}
   					actionMgr.batchExceptions(false);
   				}	
			} else {
				try {
   					CoreEngine.processAction(ao, actionMgr, actionMgr.getSession());
   				} catch (Exception e1) {
   					Assertion.except(e1);
   				}
			}
		} finally {
			QLockMgr.getInstance().returnLock(accountID);
		}
    }

	/**
	 * Add the field limit to the response if set.  If not, leave the value
	 * unset.
	 */
	private static void addFieldLimit(ActionLogonResponse actionLoginResponse, UpdateDevicePreference updateDevicePreference, String fieldLimitLabel) {
		// An empty value means the limit is not set, so the response keeps no quantity limit for
		// that label.
		String limit = updateDevicePreference.getFieldValue(fieldLimitLabel);
		if (limit.length() == 0) {
			return;
		}
		try {
			// A value that is not a number is logged and skipped. The logon still goes ahead
			// without that limit.
			int limitInt = Integer.parseInt(limit);
			actionLoginResponse.setQuantityLimit(fieldLimitLabel, limitInt);
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))
			   XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "addFieldLimit", 177, 0, e);

		}
	}
	
    private static void performLogin (ActionMgr actionMgr, String userName, String password, String deviceName, String operationKey, TSSDate modDate, TSSDate regDate, int maxBufferSize, ActionLogon logonSrv) throws IOException {
        SessionInfo sessionInfo = null;
        // The result codes are: 0 means a session was created, 1 means logon returned null, and 2
        // means logon threw. Each failure code selects a different response code below.
        int login = 1;	// assume an error
        // additional authentication info is returned by the logon call
        // through this one-element array
        AuthenticationInfo[] info = new AuthenticationInfo[1];
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 206, 0, "QMgrObserver.performLogin loginName=" + userName + ";deviceName=" + deviceName + ";now=" + new Date());
            }
        	// log empty loginNames
        	if ("".equals(userName)) {
        		if (XLog.isLoggable(XLog.INFO))
        		   XLog.zIMPLinfo("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 210, 0, "ErrorEmptyLogin");
        	}
            sessionInfo = SIServer.sessionMgr.logon(userName, password, deviceName,
                                new DeviceType(logonSrv.getDeviceType()), operationKey,	modDate,
                                regDate, maxBufferSize, logonSrv.getExternalToken(),
                                logonSrv.getDeviceSyncProtocol(),
                                logonSrv.getDeviceSyncProtocolVersion(),
                                logonSrv.getUserLocale(),
                                logonSrv.getExternalServerURL(),
                                info);
        	// perform any device specific initializations
            // logonSrv contains information for the ActionView object
            if (sessionInfo == null) {
                login = 1;
            } else {
                // for device specific stuff use the information in ActionLogon
                IBMSpecific.s_performSpecificLoginInitializations(logonSrv, sessionInfo);
                login = 0;
                // Presetting device type
                sessionInfo.setDeviceType(new DeviceType(logonSrv.getDeviceType()));
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
               XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 230, 0, "login ERROR e=" + e + ";loginName=" + userName, e);
            }
            login = 2;
        }
        // On failure, a response with zero dates and ids is queued. Any login error that logon
        // reported through info is attached to that response.
        if (login != 0) {    // login didn't work
            if (XLog.isLoggable(XLog.FINEST)) {
               XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 237, 0, "login failed for " + userName);
            }
            // return (and write out) the appropriate AO here
			ActionView retAction;

			if (1 == login) { // logon returned no session
				retAction =
					new ActionLogonResponse(
						TSSDate.TSSDATE0,
						TSSDate.TSSDATE0,
						13,
						Long.toString(0),
						0,
						0,
						Long.toString(0));
			} else { // logon threw an exception
				retAction =
					new ActionLogonResponse(
						TSSDate.TSSDATE0,
						TSSDate.TSSDATE0,
						14,
						Long.toString(0),
						0,
						0,
						Long.toString(0));
			}
			if(retAction instanceof ActionLogonResponse && info[0] != null){
				((ActionLogonResponse)retAction).setLoginError(info[0].loginError);
			}
		actionMgr.add(retAction);
            // remove the session info if already created
            if (sessionInfo != null) {
                SIServer.sessionMgr.removeSession(sessionInfo.getSessionID());
            }
			return;
        } else if (null == sessionInfo) {
        	if (XLog.isLoggable(XLog.SEVERE))
        	   XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 264, 0, "sessionInfo is null");
        	return;
        }
    	TSSDate greatest = TSSDate.TSSDATE0;
		TSSDate lastSyncTime = sessionInfo.getLastSyncTime();
				
		// The account lock is taken only after a successful logon. Every path below returns it in
		// the finally block, including the early return after setLoginInfo fails.
		QLockMgr.getInstance().getLock(sessionInfo.getAccountID());
		try {
			// the logon response carries the time of the last sync
	    	try {
    			lastSyncTime = sessionInfo.getLastSyncTime();	    	
    			actionMgr.setLoginInfo(sessionInfo);
	    		
	    	} catch (Exception ee) {
	    		if (XLog.isLoggable(XLog.SEVERE))
	    		   XLog.zIMPLerror("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 280, 0, "login ERROR e=" + ee + ";lognName=" + userName, ee);
	    		// If the ActionMgr cannot take the session, the new session is dropped and no
	    		// logon response is added.
	    		SIServer.sessionMgr.removeSession(sessionInfo.getSessionID());
	    		return;
	    	}
	    	// create the special sessionTicket
	        String sessionTicket =
			sessionInfo.getDeviceName()
				+ '*'
				+ sessionInfo.getTimeDifference()
				+ '*'
				+ sessionInfo.getSessionID();
	        // for the logon response, greatest is left at TSSDATE0
	        ActionLogonResponse MRalo =
			new ActionLogonResponse(greatest, lastSyncTime, 12,
				sessionInfo.getSessionID(), 0,0,sessionTicket);
			// set the device preferences in the action logon response 
			UpdateDevicePreference uDP = sessionInfo.getUpdateDevicePreference();
			MRalo.setDeviceSyncConflict(uDP.getFieldValue("!sync_conflict"));
			MRalo.setDeviceSyncDirection(uDP.getFieldValue("!sync_direction"));
			addFieldLimit(MRalo, uDP, "!sync_SyncQuantityContact");
			addFieldLimit(MRalo, uDP, "!sync_SyncQuantityTask");
			addFieldLimit(MRalo, uDP, "!sync_SyncQuantityEMail");
			addFieldLimit(MRalo, uDP, "!sync_SyncQuantityEvent");
			addFieldLimit(MRalo, uDP, "!sync_SyncQuantityNote");
			MRalo.setFolderMappings(uDP.getFieldValue("!sync_folderMappings"));
			uDP.putFieldValuesToAO("!sync_IgnoreSyncMLDB", MRalo);
			if(info[0] != null)
				MRalo.setLoginError(info[0].loginError);
			sessionInfo.getDCR().initialize(uDP.getFieldsByCommonName("!sync_conflict_resolution"));

			// Device names are read by index until getDevicesInSync returns null. Each name is
			// resolved against the login and target account, and its device ID is added to the
			// response.
			int devnum = 0;
			while (true) {
			    String s = logonSrv.getDevicesInSync(devnum);
			    if (s == null) break;
			   	DeviceID devId= AdminDB.deviceNameToDeviceID(sessionInfo.getLoginName(),
												s, 
												sessionInfo.getTargetAccount());
			    MRalo.addDevicesInSync(s, devId.toString());
			    ++devnum;
			}
			
			if(sessionInfo.getProtocolType() == ActionConstants.SyncProtocol.SYNCML)
			{
				// If the current session is of SyncML, then
				//	we have to close any existing open sessions for the same device-operation-user
				List<SessionInfo> sessionList = SIServer.sessionMgr.lookup(sessionInfo.getLoginName(), sessionInfo.getDeviceID(), sessionInfo.getOperationKey());
				// The loop reads from the list returned by lookup while sessions are removed
				// through sessionMgr.
				Iterator<SessionInfo> i = sessionList.iterator();
				while(i.hasNext())
				{
					SessionInfo sess = i.next();
					// Older open sessions for the same login, device and operation key are
					// removed. The current session and any already closed sessions are skipped.
					if(!(sess.getSessionID().equals(sessionInfo.getSessionID())) &&
						!(sess.sessionWasClosed()) && 
						sess.getLogonTime() < sessionInfo.getLogonTime())
					{
						SIServer.sessionMgr.removeSession(sess.getSessionID());
					}
				}					
			}

			// For a prime sync, each entry in info[0].deviceAppsSyncing is copied into the
			// session. A null or empty map only logs a message.
			if(sessionInfo.isPrimeSync())
			{
				// If this is a prime sync, set the scope of Apps/ObjectTypes which are to be synced.
				if (null != info[0] && null != info[0].deviceAppsSyncing && info[0].deviceAppsSyncing.size() >0)
				{
					Iterator<Map.Entry<String, Integer>> myit = info[0].deviceAppsSyncing.entrySet().iterator();
					while (myit.hasNext())
					{
						Map.Entry<String, Integer> devApp = myit.next();
						sessionInfo.setAppsToSync(devApp.getKey(), devApp.getValue());
					}
				} else {
					if (XLog.isLoggable(XLog.FINEST))
					   XLog.zIMPLfinest("com.pelrara.sync.TSS.QMgr", "QMgrObserver", "performLogin", 361, 0, "No Apps to sync!");
				}
			}

			// The success response is queued last, after all session setup and cleanup are done.
			actionMgr.add(MRalo);
		} finally {
			QLockMgr.getInstance().returnLock(sessionInfo.getAccountID());
		}
    }
}
