package com.pelrara.sync.hadr;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.addin.StopSync;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.StatementExecuter;
import com.pelrara.sync.db.queries.SelectMasterBindingForUser;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolderAllTypes;
import com.pelrara.sync.db.queries.UpdateLastSyncTimestampFolderAllTypesWithoutCheck;
import com.pelrara.sync.db.queries.UpdateLastSyncTimestampFolderWithoutCheck;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeProcessor;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This class is a general holder of HADR utilities and state information, and 
 * can be thought of as a "non-cluster-able" init object.
 */
public final class HADRUtil {

    /**
     * When set, isHADR reports true regardless of the database type.
     */
    private static boolean m_forceHADR = false;
    
    
    /**
     * Private Constructor.
     * 
     * You can never use this class -- it's all static stuff.
     */
    private HADRUtil() {
    }
    
    /**
     * This allows mimicking an HADR environment
     * @param isHADR
     */
    public static void forceHADR(boolean isHADR) {
    	HADRUtil.m_forceHADR = isHADR;
    }
    
	/**
	 * Is this NTS instance responsible for Monitoring the user?
	 * @param user - the userId
	 * @return Are we? (true = yes, we're the monitor)
	 */
	public static boolean isMonitorStill(String user) throws PersistenceException {
		final long accountId = UserCacheManager.getInstance().getAccountId(user);
		// Account ids below 1 mean the user is unknown, treated as deleted, so this server is not
		// the monitor.
		if (1 > accountId) {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "isMonitorStill",
                        74, 0, user, false, "User does not exist (assuming due to deletion)");
            }
			return false;
		}
		// Without HADR there is a single server, so it is always the monitor for an existing user.
		if (!isHADR()) {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "isMonitorStill",
                        82, 0, user, true, "User exists (AccountID=" + accountId + ")");
            }
			return true;
		}

		SelectMasterBindingForUser.ResultRow rr = SelectMasterBindingForUser.getOneRow(accountId);
		if (rr == null) {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "isMonitorStill",
                        89, 0, user, false, "No longer any binding for this user (assuming due to deletion)");
            }
			return false;
		}

		// This server is the monitor only when the user's master binding row names its own server
		// id.
		final boolean retval = (rr.serverId == Heartbeat.getInstance().getServerLid());
		if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "isMonitorStill",
                    94, 0, user, retval, "Bound Server ID=" + rr.serverId, "Local Server ID=" + Heartbeat.getInstance().getServerLid());
        }
		return retval;
	}

	/**
	 * Now this machine is the monitor for this user so take all the necessary actions.
	 * @param user - the userId
	 * @param accountId the accountId of the user
	 */
	public static void handleNowMonitor(String user, long accountId) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "HADRUtil", "handleNowMonitor", 112, 0, user);
        }
        final long timeStart = System.currentTimeMillis();
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "handleNowMonitor", 118, 0, user, "quit", "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            return;
        }

        // Cached security and sync data may be stale from the previous monitor, so it is dropped
        // before this server takes over.
        SecurityRecordStore.getInstance().clearCache(user);

        //UserCacheManager.clear blows away all user info.
    	if ( isHADR() ) {
    		UserCacheManager.getInstance().clearSyncData(user);
    	} else {
    		UserCacheManager.getInstance().clear(user);
    	}
		
    	// If the make-it-work feature is on, then adjust the since times back by the
    	// SETBACK_TIME value
    	try {
    		// Check the gatekeeper
	    	if (Gatekeeper.PRIME_SYNC_MONITOR_TAKEOVER_SETBACK.isFeatureEnabled(user)) {
	    		final long timeOffset = Configuration.NTS_PRIMESYNC_MONITOR_TAKEOVER_SETBACK_TIME.getLong();
	    		
	    		// If value = 0, no need to adjust any since time values.
	    		// Get all of the since times - check for valid accountId
	    		if ((0 != timeOffset) && (UserCacheManager.INVALID_ACCOUNT_ID != accountId)) {
					List<SelectSyncTimestampFolderAllTypes.ResultRow> rr = SelectSyncTimestampFolderAllTypes.getArrayList(accountId);
					if ((null != rr) && (!rr.isEmpty())) {
						
						// If all the times are the same, then change
						boolean areLastSyncTimesAllSame = true;
						long time = rr.get(0).tsLastSyncTime;
						for (int i = 1; i < rr.size(); ++i) {
							if (time != rr.get(i).tsLastSyncTime) {
								areLastSyncTimesAllSame = false;
								break;
							}
						}
						
						// Times are the same, adjust them all at one time. Has the
						// same result as updating each one, but should be faster.
						// The second value is the new time divided by 2^24.
						if (areLastSyncTimesAllSame) {
							// A zero time is left as is, so a folder type that has never synced
							// stays unsynced.
							if (0 != time) {
								// Clamped at zero so the setback never yields a negative time;
								// e.g. 5000 minus a 7000 offset gives 0.
								final long newTime = Math.max(0, (time - timeOffset));
								// The second value is the new time divided by 2^24 (16777216);
								// e.g. 33554432 gives 2.
								UpdateLastSyncTimestampFolderAllTypesWithoutCheck.execute(newTime, newTime / 16777216L, accountId);
							}
						}
						// Adjust each data type individually, need to check each value
						else {
							for (SelectSyncTimestampFolderAllTypes.ResultRow r : rr) {
								// Leave a 0 time as 0 -- no change
								if (0 == r.tsLastSyncTime) {
									continue;
								}

								// A failure on one data type is logged and the remaining types are
								// still adjusted.
								try {
									final long newTime = Math.max(0, (r.tsLastSyncTime - timeOffset));
									UpdateLastSyncTimestampFolderWithoutCheck.execute(newTime, newTime / 16777216L, accountId, r.type);
								} catch (Exception e) {
					    			if (XLog.isLoggable(XLog.SEVERE))  {
										XLog.zIMPLerror("com.pelrara.sync.hadr", "HADRUtil", "handleNowMonitor", 195, 0, "Exception trying to adjust the since time for data type " + r.type, e);
									}
					    			continue;
								}
							}
						}
					}
	    		}
	    	}
    	} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE))  {
				XLog.zIMPLerror("com.pelrara.sync.hadr", "HADRUtil", "handleNowMonitor", 205, 0, "Exception trying to adjust the since times", e);
			}
    	}
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "handleNowMonitor", 208, 0, user, "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms");
        }
	}

    /**
     * We are no longer the monitor for this user so take all the necessary actions involved
     * @param user to act on
     * @param stopSyncPS true to issue a single StopSync for all of the user's devices
     */
    public static void handleNoLongerMonitor(String user, boolean stopSyncPS) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "HADRUtil", "handleNoLongerMonitor", 223, 0, user);
        }
        final long timeStart = System.currentTimeMillis();
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "handleNoLongerMonitor", 229, 0, user, "quit",
                        "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms");
            }
            return;
        }
    
        // Tell ChangeProcessor to stop processing the user's changes and removes the listeners from active listening set.
        ChangeProcessor.getInstance().revokeChange(user);
      
        // Quiet all their HardCache and NTS Cache connections.
        // Remove device connections (heard & unheard) and HardCache and NTS Cache connections.
        final Set<Listener> ls = ListenerStore.getInstance().getRecords(user);
        for(Listener l : ls) {
            // The connection id is the user name followed by the device name.
            ConnectionManager.getInstance().unregisterConnection(null, user, (user+l.getDeviceName()), true, 1, true);
        }
        
        // Issue a local StopSync command for the user's devices (through the tell admin addin command).
        // If stopSyncPS is true, a single StopSync for all devices is issued, otherwise one per device.
        if(stopSyncPS) {
            ByteArrayOutputStream stopSyncOut = new ByteArrayOutputStream();
            PrintStream stopSyncPrintS = null;
            try {
                // Falls back to the platform default encoding if UTF-8 is rejected.
                stopSyncPrintS = new PrintStream(stopSyncOut, false, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
                if (XLog.isLoggable(XLog.SEVERE))  {
                    XLog.zIMPLerror("com.pelrara.sync.hadr", "HADRUtil", "handleNoLongerMonitor",
                            258, 0, uee);
                }
                stopSyncPrintS = new PrintStream(stopSyncOut);            
            }
            StringBuilder sbCmd = new StringBuilder();
            sbCmd.append("StopSync");
            // The asterisk targets all of the user's devices in one command.
            sbCmd.append(" ").append('*');
            sbCmd.append(" ").append(user);
            
            StopSync stopSync = new StopSync();
            // Runs on this server only, without audit or lookup refresh.
            stopSync.setLocalOnly(true);
            stopSync.disableAudit();
            stopSync.disableLookupRefresh();
            stopSync.execute(sbCmd, Locale.ENGLISH, stopSyncPrintS, "text");
            stopSyncPrintS.close();
        }
        else {
            for(Listener l : ls) {
                ByteArrayOutputStream stopSyncOut = new ByteArrayOutputStream();
                PrintStream stopSyncPrintS = null;
                try {
                    stopSyncPrintS = new PrintStream(stopSyncOut, false, "UTF-8");
                } catch (UnsupportedEncodingException uee) {
                    if (XLog.isLoggable(XLog.SEVERE))  {
                        XLog.zIMPLerror("com.pelrara.sync.hadr", "HADRUtil", "handleNoLongerMonitor", 285, 0, uee);
                    }
                    stopSyncPrintS = new PrintStream(stopSyncOut);            
                }
                StringBuilder sbCmd = new StringBuilder();
                sbCmd.append("StopSync");
                sbCmd.append(" ").append(l.getDeviceName());
                sbCmd.append(" ").append(user);
                
                StopSync stopSync = new StopSync();
                stopSync.setLocalOnly(true);
                stopSync.disableAudit();
                stopSync.disableLookupRefresh();
                stopSync.execute(sbCmd, Locale.ENGLISH, stopSyncPrintS, "text");
                stopSyncPrintS.close();
            }
        }
        
        // Clear the pending commands from StateController
        for(Listener l : ls) {
            // Each device of the user is passed the symbol 10 to clear its pending commands.
            StateController.getInstance().processSymbol(l.getUserID(), l.getAccountID(), l.getDeviceName(), StateController.DEVICE_ROUTED);
        }
      
        // Tell the cache manager to clear this user. Just in case.
        SecurityRecordStore.getInstance().clearCache(user);
        
    	//UserCacheManager.clear blows away all user info.
    	if (isHADR()) {
    		UserCacheManager.getInstance().clearSyncData(user);
    	}
    	else {
            UserCacheManager.getInstance().clear(user);
    	}
        
        // Clear the user from LogonGate if no actions are pending
        LogonGate.getInstance().clearIfActionsEmpty(user);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "handleNoLongerMonitor",
                    326, 0, user, "Elapsed Time=" + (System.currentTimeMillis() - timeStart) + "ms");
        }	
    }

	/**
	 * Is this a HADR (non-cloudscape) type endpoint
	 * @return true - yes, it is HADR, false - no
	 */
    public static final boolean isHADR() {
        // Any database other than Cloudscape counts as HADR, as does the forced flag.
        return m_forceHADR || !StatementExecuter.getThreadDefaultStatementExecuter().isCloudscape();
	}

    /**
     * Clears all caches for a given user
     */
    public static void clearCaches(String username){
            
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "HADRUtil", "clearCaches", 346, 0, username);
        }
        
        final long timeStart = System.currentTimeMillis();
        
        // Unlike the monitor handlers, this also clears the listener cache.
        SecurityRecordStore.getInstance().clearCache(username);
        ListenerStore.getInstance().clearCache(username);
        
        if (isHADR()) {
            UserCacheManager.getInstance().clearSyncData(username);
        } else {
            UserCacheManager.getInstance().clear(username);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "HADRUtil", "clearCaches", 368, 0, username, "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }    
    }
    
}
