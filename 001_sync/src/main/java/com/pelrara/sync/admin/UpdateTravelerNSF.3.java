package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.db.queries.SelectAllAccountIdsFromAccount;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.Configuration;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;
import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;

public final class UpdateTravelerNSF extends UpdateTravelerDB {

    @Override
    public int cleanupDB(AbstractAddinCommand addinCmd, long expirationTime,
            boolean showOnly) {
        DispatchThreadData _dtData = Dispatch.getDispatchThreadData();
        Database adminDB = null;
        String commandName = "Cleanup Admin: ";
        Document doc = null;
        DocumentCollection dc = null;
        try {
            adminDB = _dtData.getDatabaseNoFailover("",
                    "LotusTraveler.nsf", true);
            HashMap<String, Long> accountSet = new HashMap<String, Long>();
            List<SelectAllAccountIdsFromAccount.ResultRow> accounts = SelectAllAccountIdsFromAccount.getArrayList();
            for (SelectAllAccountIdsFromAccount.ResultRow account : accounts)
            {
                // Accounts with id 0 are left out, so their users count as having no account and
                // their records are treated as orphans. If a login name appears more than once,
                // the last id read wins.
                if (account.accountid != 0)
                    accountSet.put(account.loginName, account.accountid);
            }
            boolean isAdminReaperEnabled = AdminReaper.getInstance()
                    .isEnabled();
            if (null != adminDB && adminDB.isOpen()) {
                dc = NsfUtils.search(adminDB, "Form = \"Device\" | Form = \"User\"");
                doc = dc.getFirstDocument();
                Document docTemp = null;
                int fixedcount = 0;
                int cleanupcount = 0;
                while (null != doc) {
                    // Take the next document first, then detach the current one from the collection.
                    docTemp = dc.getNextDocument(doc);
                    // This only detaches the document from the collection. The document itself
                    // stays in the database and is still read and saved below, so the next
                    // document has to be fetched before this call.
                    dc.deleteDocument(doc);
                    Long deviceAccountId = 0L;
                    String username = doc.getItemValueString("username");
                    String deviceId = doc.getItemValueString("deviceid");
                    Vector<?> v = null;
                    if (doc.hasItem("mod_time"))
                        v = doc.getItemValue("mod_time");
                    // A record counts as having no mod_time when the item is missing, holds no
                    // values, or its first value is null.
                    boolean noModTime = null == v || v.isEmpty()
                            || null == v.firstElement();
                    // Domino returns an empty string for a missing item, so a record with no
                    // deviceid item is handled as a user record.
                    boolean isUserDoc = null == deviceId || deviceId.isEmpty();
                    boolean hasAccount = accountSet.containsKey(username);
                    boolean isDeviceFound = PushServer.getInstance().hasDevice(
                            username, deviceId);
                    try
                    {
                        // A missing, empty or non-numeric accountID all fall back to 0, which
                        // makes the record a candidate for the account id fix.
                        deviceAccountId = Long.parseLong(doc
                                .getItemValueString("accountID"));
                    }
                    catch (Exception e) {
                        deviceAccountId = 0L;
                    }

                    // Records with account id 0 whose user now has an account get the actual id.
                    if (deviceAccountId == 0 && hasAccount) {
                        if (!showOnly)
                        {
                            String actualAccountId = Long.toString(accountSet
                                    .get(username));
                            doc.replaceItemValue("accountID", actualAccountId);
                            doc.save();
                            if (isUserDoc)
                            {
                                addinCmd.printMessage("Account id is fixed for user " + username);
                            }
                            else
                            {
                                addinCmd.printMessage("Account id is fixed for device " + deviceId + " and user " + username);
                            }
                        }
                        else 
                        {
                            String message = "Account id needs to be fixed for device " + deviceId + " and user " + username;
                            if (isUserDoc)
                            {
                                message = "Account id needs to be fixed for user " + username;
                            }
                            addinCmd.printMessage(message);
                            if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean() &&
                                    XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF",
                                        "cleanupDB", 921, 0,
                                        message);
                        }
                        // The counter goes up in show-only mode as well, so the summary reports
                        // what would be fixed.
                        fixedcount++;
                         
                    }

                    if (XLog.isLoggable(XLog.FINER))
                        XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 926, 0,
                            "user=" + username
                            + " ,device=" + deviceId + ", isDeviceFound="
                            + isDeviceFound + ", hasAccount=" + hasAccount);
                    
                    // Orphan device records are marked with deletion state 1.
                    if ((!hasAccount || !isDeviceFound) && !isUserDoc)
                    {
                        if (!showOnly)
                        {
                            ContentStore.recycleDominoObject(doc.replaceItemValue("deletion_state", 1));
                            doc.save();
                        }
                    }
                    // With the reaper disabled, orphan user and device records are removed at
                    // once. With the reaper enabled, device records are only stamped here and are
                    // removed later after the configured timeout.
                    if (!isAdminReaperEnabled)
                    {
                        if (!hasAccount || !isDeviceFound) {
                            cleanupcount++;
                            if (!showOnly) {
                                // This runs after the deletion_state save above, so for a device
                                // record that save is immediately followed by permanent removal.
                                doc.removePermanently(true);
                                ContentStore.recycleDominoObject(doc);
                                // Nulling the reference makes the recycle at the end of the loop
                                // skip this document, which has already been removed and recycled.
                                doc = null;
                                String message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " and device " + deviceId
                                        + " removed.";
                                if (isUserDoc)
                                {
                                    message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " removed.";
                                }
                                addinCmd.printMessage(message);
                               
                            } else {
                                String message = commandName 
                                        + "Orphan device admin record for user "
                                        + username + " and device " + deviceId
                                        + " would be removed.";
                                addinCmd.printMessage(message);
                                if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
                                        && XLog.isLoggable(XLog.SEVERE))
                                    XLog.zIMPLerror("com.pelrara.sync.admin",
                                            "UpdateTravelerNSF", "cleanupDB",
                                            964,
                                            0,
                                            message);
                            }
                        }
                    }
                    else if (!isUserDoc && noModTime && (!hasAccount || !isDeviceFound)) {

                        cleanupcount++;
                        if (showOnly) {
                            String message = commandName
                                    + "Orphan device admin record for device "
                                    + deviceId + " and user " + username
                                    + " would be set for auto removal after "
                                    + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt()
                                    + " days.";
                            addinCmd.printMessage(message);
                            if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean()
                                    && XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF",
                                        "cleanupDB", 983, 0,
                                        message);
                        }
                        else
                        {
                            // Stamping mod_time starts the timeout that the reaper uses to decide
                            // when to remove the record.
                            updateModTime(doc);
                            doc.save();
                            addinCmd.printMessage(commandName
                                    + "Orphan device admin record for device "
                                    + deviceId + " and user " + username
                                    + " set for auto removal after "
                                    + Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt()
                                    + " days.");                            
                        }
                    }

                    // On abort the method returns 9 right away. The finally block still recycles
                    // the collection and the database and destroys the thread data.
                    if (addinCmd.needToAbort())
                        return 9;
                    // Only documents that were kept are recycled here. A removed document was
                    // already recycled above and its reference set to null.
                    if (null != doc) {
                        ContentStore.recycleDominoObject(doc);
                    }
                    doc = docTemp;
                    docTemp = null;
                }
                // Records removed or found by the overloaded pass are added to the same total used
                // in the summary below.
                cleanupcount += cleanupDB(adminDB, addinCmd, commandName,
                        expirationTime, showOnly);
                if (fixedcount > 0) {
                    if (showOnly) {
                        addinCmd.printMessage(commandName + fixedcount
                                + " device admin record(s) would be fixed.");
                    } else {
                        addinCmd.printMessage(commandName + fixedcount
                                + " device admin record(s) fixed.");
                    }
                }
                if (cleanupcount == 0)
                    addinCmd.printMessage(commandName + "No orphan records found.");
                else if (!showOnly)
                    addinCmd.printMessage(commandName + cleanupcount + " orphan admin records have been removed");
                else
                    addinCmd.printMessage(commandName + cleanupcount + " orphan admin records found.");
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF", "cleanupDB", 1043,
                        0,
                        "Error trying to cleanup LotusTraveler.nsf.", ne);
            // Any failure returns 5, while a full run returns 0. Cleanup in the finally block
            // happens in both cases.
            return 5;
        } finally {
            if (null != dc) {
                ContentStore.recycleDominoObject(dc);
            }
            if (null != adminDB) {
                // The database is released by name through the thread data, not recycled directly.
                _dtData.recycleDatabase("", "LotusTraveler.nsf");
            }
            Dispatch.destroyDispatchThreadData();
        }

        return 0;
    }

	/**
	 * Services queued admin requests against LotusTraveler.nsf.
	 */
	private final class TravelerNSFRunnable extends TravelerDBRunnable {
		private Database ltDB = null;
		boolean isAttemptRecovery = false;

		@Override
        protected void getDB()
        {
            ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
            if (null != ltDB) {
            	// The running flag is not raised once a stop has begun, so a late open cannot undo
            	// a shutdown.
            	if (!UpdateTravelerNSF.this.stopping)
            		UpdateTravelerNSF.this.running = true;
            }
            else {
                if (XLog.isLoggable(XLog.SEVERE))
                    XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "getDB", 
                    		1090, 0, 
                    		"Unable to open LotusTraveler.nsf database");
            }                     	
        }
		
		@Override
		protected void pollAndServiceRequest(TravelerDBRecord requestToProcess) throws Exception {
	        // If the database is closed, no request is taken, but the recovery check below still
	        // runs.
	        if (ltDB.isOpen()) {
	            // This waits up to 30 seconds and returns null on timeout, so the caller's loop
	            // comes back around without handling a request.
	            requestToProcess = m_queue.poll(30, TimeUnit.SECONDS);
				if (null != requestToProcess) {
					try {
			            // Process the user update request
						long startTime = System.currentTimeMillis();
						delegateRequest(requestToProcess);
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
									"pollAndServiceRequest", 1110,
									0, "Admin processing for " +
									requestToProcess + " took " + (System.currentTimeMillis()-startTime) + "ms");
						}
					} finally {
						// The count goes up even when delegateRequest throws, so it counts
						// attempts rather than successes.
						++requestsServiced;
					}
				}
			}
			// Close and reopen the database when recovery was requested.
			if (isAttemptRecovery) {
				// The flag is cleared before reopening, so a failed reopen is not retried unless
				// recovery is requested again.
				isAttemptRecovery = false;
				if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
							"pollAndServiceRequest", 1124,
							0, "Attempting recovery by closing " +
							"and reopening LotusTraveler.nsf");
				}
				if (null != ltDB) {
				    dtData.recycleDatabase("", "LotusTraveler.nsf");
				}
				ltDB = dtData.getDatabaseNoFailover("", "LotusTraveler.nsf", true);
				// If the reopen fails, the pending requests are dropped. The lock on the queue
				// keeps other threads that synchronize on it from adding requests during the
				// clear.
				if (null == ltDB) {
					UpdateTravelerNSF.this.running = false;
					synchronized (m_queue) {
						m_queue.clear();
					}
					if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"pollAndServiceRequest", 1137,
								0, "Recovery by closing " +
								"and reopening LotusTraveler.nsf failed");
					}
				} else {
					if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"pollAndServiceRequest", 1141,
								0, "Recovery by closing " +
								"and reopening LotusTraveler.nsf succeeded");
					}
				}
			}
		}
		
		@Override
		protected long requestsServiced() {
			return requestsServiced;
		}
		
		@Override
		protected void updateUserState( TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", 
						"updateUserState", 1155, 0, 
						"user=" + record.getUserID(), "state=" + record.getUserState());
				}
				try {
					// A missing user document is not an error here. A default lazy account is
					// created and the user is added first.
					Document userDoc = findUserDocument(record.getUserID(), true);
					if ( null == userDoc) { 	
						// No user document yet: create a default account and add the user
						long accountId = CreateDefaultUser.createDefaultLazyAccount(record.getUserID());
						TravelerDBRecord addUserRecord = new TravelerDBRecord(); 
						// Request code 5 is what addUser is given for the new record. Here addUser
						// is called directly instead of going through the queue.
						addUserRecord.request = 5;
						addUserRecord.setAccountID(accountId);
						addUserRecord.setUserID(record.getUserID());
						addUser(addUserRecord);
					}
					// The lookup is repeated because addUser creates the document. If it still
					// returns null, the error branch below logs it.
					userDoc = findUserDocument(record.getUserID(), true);
					if (null != userDoc) {
						// drop the low four bits
						int shifted = record.getUserState() >>> 4;
						userDoc.replaceItemValue("ustate", String.valueOf(shifted));
						if ( XLog.isLoggable(XLog.FINEST) )
						{
							XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState",
								1178, 0, "user state set to " + shifted);
						}
						userDoc.save();
						ContentStore.recycleDominoObject(userDoc);
						userDoc = null;
					} else {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState", 
								1185, 0, 
								"Error updating LotusTraveler.nsf with user state information for user" 
								+ record.getUserID());					
					}
				} catch (Exception ne) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserState", 
							1191, 0, 
							"Error updating LotusTraveler.nsf with user state information for user" 
							+ record.getUserID(), ne);
				}
		}		
		
		@Override
		protected void updateLastSyncTime(TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime", 
						1200, 0, "user=" + record.getUserID(), 
						"device=" + record.getDeviceID(), "lastsynctime=" + record.getLastSyncTime());
				}
				long synctime = record.getLastSyncTime();
				
				Document deviceDoc = null;
				try {
					deviceDoc = findDeviceDocument(record, true);
					if (null != deviceDoc) {
						// The sync time is in epoch milliseconds. The DateTime is kept until after
						// the save and recycled at the end.
						DateTime	dt = dtData.getNotesSessionEither().createDateTime(new Date(synctime));
						ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("lastSyncTime", dt));
						// Records whose account id is the text "0" keep their deletion state. Only
						// a state of 1 is changed, and nothing else is touched.
						if (!deviceDoc.getItemValueString("accountID").equalsIgnoreCase("0")) { //normal account
							int deletion_state = deviceDoc.getItemValueInteger("deletion_state");
							if (deletion_state == 1) {
								if ( XLog.isLoggable(XLog.FINEST) ) {
									XLog.zIMPLfinest("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime",
	                                        1218, 0, "Deletion_state " +
	                                        		"change to 2 for Device " + record.getDeviceID() +
	                                        		" and user " + record.getUserID());
								}
								// The device synced again: move its deletion state from 1 to 2
								ContentStore.recycleDominoObject(deviceDoc.replaceItemValue("deletion_state", 2));
							}
						}
						// Missing registration_time and email_internet items are filled in while
						// the document is open, so they are saved together with the sync time.
						if (!deviceDoc.hasItem("registration_time")) {
                            fixRegistrationTime(record.getUserID(), record.getDeviceID(),
                                deviceDoc);
                        }
                        if (!deviceDoc.hasItem("email_internet")) {
                            fixUserEmail(record.getUserID(), null, deviceDoc);
                        }
						deviceDoc.save();
						ContentStore.recycleDominoObject(dt);
						ContentStore.recycleDominoObject(deviceDoc);
						deviceDoc = null;
					} else {
                        // A missing device document is only a warning, and the sync time is
                        // dropped for that request.
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable",
								"updateLastSyncTime", 1241,
								0, "Device document not  found. " +
								"lastSyncTime not updated for user " + record.getUserID() + 
								", deviceID " + record.getDeviceID());					
                        }
					}
				} catch (Exception ne) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateLastSyncTime", 
							1247, 0, 
							"Error updating LotusTraveler.nsf with lastSyncTime for user " + 
							record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
				}
		}
		
		@Override
		protected void setNotificatonType(TravelerDBRecord record) {
			if ( XLog.isLoggable(XLog.FINEST) ){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
						1255, 0, record.getNotificationType());
			}
			try {
				Document deviceDoc = findDeviceDocument(record, true);
				if (null != deviceDoc) {
					// The notification type is stored as text, not as a number.
					deviceDoc.replaceItemValue("notificationType", String.valueOf(record.getNotificationType()));
					deviceDoc.save();
					ContentStore.recycleDominoObject(deviceDoc);
					deviceDoc = null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
							1269, 0, 
							"Error updating LotusTraveler.nsf with device notification type information for user" 
							+ record.getUserID());					
				}
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "setNotificatonType", 
						1275, 0, 
						"Error updating LotusTraveler.nsf with device notification type information for user " + 
						record.getUserID() + ", deviceID " + record.getDeviceID(), ne);
			}
		}

		@Override
		protected void updateUserDBInfo( TravelerDBRecord record ) {
			if ( XLog.isLoggable(XLog.FINEST) ){
				XLog.zIMPLentering("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", 
						"updateUserDBInfo", 1283, 0, 
						"user=" + record.getUserID(), "server=" + record.getUserServer(), 
						"database=" + record.getUserDatabase());
			}
			try {
				Document userDoc = findUserDocument(record.getUserID(), true);
				if (null != userDoc) {
					// Both mail items are replaced before one save, so the server and file are
					// written together.
					ContentStore.recycleDominoObject(userDoc.replaceItemValue("fmailserver", record.getUserServer()));
					ContentStore.recycleDominoObject(userDoc.replaceItemValue("fmailfile", record.getUserDatabase()));
					userDoc.save();
					ContentStore.recycleDominoObject(userDoc);
					userDoc = null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserDBInfo", 
							1301, 0, 
							"Error updating LotusTraveler.nsf with current mail server information for user" 
							+ record.getUserID());					
				}
			} catch (Exception ne) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.admin", "UpdateTravelerNSF$TravelerNSFRunnable", "updateUserDBInfo", 
						1307, 0, 
						"Error updating LotusTraveler.nsf with current mail server information for user" 
						+ record.getUserID(), ne);
			}
		}
	}

}
