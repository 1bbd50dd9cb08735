package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This task is used to coordinate user sync operations, namely PS Logon, DS Logon,
 * Delete user, and other miscellaneous operations.
 * 
 */
public final class LogonGate {

	public static final int STATUS_OK							= 0;
	public static final int STATUS_SYNC_IN_PROGRESS				= 1;
	public static final int STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE	= 2;
	public static final int STATUS_DS_LOGON_PENDING				= 3;
	public static final int STATUS_PS_LOGON_PENDING				= 4;
	public static final int STATUS_DELETE_PENDING				= 5;
	public static final int STATUS_TIMEOUT						= 6;
	public static final int STATUS_QUIT							= 7;
	public static final int STATUS_CHANGEDEVICEID_PENDING		= 8;
	public static final int STATUS_SET_CONFIG_IN_PROGRESS		= 9;

	private static final String ACTION_PS_LOGON					= "ACTION_PS_LOGON";
	private static final String ACTION_DS_LOGON					= "ACTION_DS_LOGON";
	private static final String ACTION_DELETE					= "ACTION_DELETE";
	private static final String ACTION_CHANGEDEVICEID			= "ACTION_CHANGEDEVICEID";
	private static final String ACTION_SET_CONFIG				= "ACTION_SET_CONFIG";

	private static final String toStrDateFormat = "MM/dd HH:mm:ss.SSS";

	private static final Map<Integer, String> mapStatusToDisplayNames;

	/**
	 * One pending operation for a user. The creation time and creating thread are kept only for
	 * the log and status output; matching uses just the action string.
	 */
	class ActionRecord {
		final String action;
		final long birth = System.currentTimeMillis();
		final String threadName = Thread.currentThread().getName();

		ActionRecord(String _action) { this.action = _action; }

		@Override
		public String toString() {
			return super.toString() + " {Action=" + action + ", Created=" + new SimpleDateFormat(toStrDateFormat, Locale.getDefault()).format(new Date(birth))
					+ ", ThreadName=" + threadName + "}";
		}
	}

	/**
	 * Maps a user id to that user's pending action records. The map's monitor only guards adding
	 * and removing users. Each list is guarded by its own monitor, and waiters wait and are
	 * notified on that list.
	 */
	private final Map<String, List<ActionRecord>> pendingActions = new HashMap<String, List<ActionRecord>>();

	static {
		mapStatusToDisplayNames = new HashMap<Integer, String>();

		// A field counts as a status only if it is public static final, of type int and named with
		// the STATUS_ prefix. Its display name is the rest of the name, so STATUS_TIMEOUT maps 6
		// to "TIMEOUT". Two statuses with the same value would leave only one name in the map.
		int mask = Modifier.FINAL | Modifier.STATIC | Modifier.PUBLIC;

		for (Field element : LogonGate.class.getDeclaredFields()) {
			int modif = element.getModifiers();

			if ((mask & modif) == mask && element.getType() == int.class && element.getName().startsWith("STATUS_")) {
				try {
					String name = element.getName().substring("STATUS_".length());
					mapStatusToDisplayNames.put(element.getInt(null), name);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "LogonGate", "<init>", 175, 0,
								"An exception has occur while building the status int to name map", e);
				}
			}
		}
	}
	
	private LogonGate() {}
	
	/**
	 * Built after the static block, so the status name map is already filled when the instance
	 * exists.
	 */
	private static final LogonGate instance = new LogonGate();
	
	public static LogonGate getInstance() { return instance; }

	public void clearAll() {
		synchronized (pendingActions) {
			for (List<ActionRecord> actions : pendingActions.values()) {
				// Notify any synchronized critical sections that the data has been cleared
				if (null != actions) {
					// Wakes threads waiting in startSetConfig or startDeleteUserOrChangeDeviceId.
					// They recheck the list they already hold, which is no longer in the map after
					// the clear below.
					synchronized (actions) {
						actions.notifyAll();
					}
				}
			}
			pendingActions.clear();
		}
	}

	/**
	 * Clear the pending actions for a user if they are empty  
	 * @param userID
	 * @return true if the pending action was there and empty and was cleared from the map; otherwise false
	 */
	public boolean clearIfActionsEmpty(String userID) {
		// The list is fetched without creating one, so a user with no entry returns false.
		List<ActionRecord> actions = getPendingActions(userID, false);
		if (null != actions) {
			synchronized (pendingActions) {
				synchronized (actions) {
					if (actions.isEmpty() && pendingActions.get(userID) == actions) {
						pendingActions.remove(userID);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Get the pending actions and create the list if necessary for the given user 
	 */
	private List<ActionRecord> getPendingActions(String userID, boolean bCreateListIfNull) {
		List<ActionRecord> actions = null;
		// Lookup and creation happen under the map monitor, so two threads asking for the same new
		// user get the same list.
		synchronized (pendingActions) {
			actions = pendingActions.get(userID);

			// Create a new list if necessary
			if (null == actions && bCreateListIfNull) {
				actions = new ArrayList<ActionRecord>();
				pendingActions.put(userID, actions);
			}
		}
		return actions;
	}

	/**
	 * Get the pending actions for a single user
	 * @param userID
	 * @return null if none
	 */
	public List<ActionRecord> getPendingActions(String userID) {
		List<ActionRecord> actions = getPendingActions(userID, false);
		if (null == actions) return null;

		// Returns null both when the user has no list and when the list is empty. A non-null
		// result is never empty.
		synchronized (actions) {
			// Quick out with null if no actions pending
			if (actions.isEmpty()) return null;

			// Return a copy so the caller can use it outside the monitor
			List<ActionRecord> copyOfActions = new ArrayList<ActionRecord>();
			copyOfActions.addAll(actions);
			return copyOfActions;
		}
	}

	/**
	 * Complete the action(s) for the user in order to allow other actions to proceed.
	 * 
	 * @param userID
	 * 				The user id who does the action. 
	 * 
	 * @param action
	 * 				The action name
	 * 
	 * @return the number of completed action records
	 */
	protected int completeAction(String userID, String action) {
		if (null == action) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "LogonGate", "completeAction", 307, 0,
						"Action should never be NULL.  Check the caller.", new Exception("Check the caller who passed in a null action"));
			// STATUS_OK is 0, so this reports that no records were completed.
			return STATUS_OK;
		}

		int countCompleted = 0;
		String pendingActionsStr = null;
		List<ActionRecord> actions = getPendingActions(userID, false);
		if (null != actions) {
			synchronized (actions) {
				Iterator<ActionRecord> iterAR = actions.iterator();
				while (iterAR.hasNext()) {
					ActionRecord ar = iterAR.next();
					if (action.equals(ar.action)) {
						// Removes every record with this action, not just the first. Two DS logons
						// for a user are both completed by one call.
						iterAR.remove();
						countCompleted++;
					}
				}

				if (! actions.isEmpty()) pendingActionsStr = actions.toString();

				// Wakes waiters in startSetConfig and startDeleteUserOrChangeDeviceId so they
				// recheck the list without waiting out their one-second slice.
				actions.notifyAll();
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "completeAction", 351, 0,
					"userID=" + userID, "action=" + action, "countCompleted=" + countCompleted,
					"pendingActions=" + pendingActionsStr);

		return countCompleted;
	}

	/**
	 * Check whether any pending actions may precede the action of PS Logon.
	 * 
	 * @param userID
	 * 				The user id requesting PS Logon
	 * 
	 * @return
	 * 		STATUS_SYNC_IN_PROGRESS if a sync is in progress,
	 * 		STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE if only ensure up to date sessions exist,
	 * 		STATUS_DELETE_PENDING if Delete action already pended, 
	 * 		STATUS_PS_LOGON_PENDING if any PS Logon requests already pended,
	 * 		STATUS_CHANGEDEVICEID_PENDING if ChangeDeviceId action already pended,
	 * 		STATUS_SET_CONFIG_IN_PROGRESS if SetConfig is in progress,
	 * 		STATUS_OK if no pending action may precede this PS Logon.
	 */
	public int checkPSLogon(String userID) {
		return checkOrStartPSLogon(userID, false);
	}

	public int startPSLogon(String userID) {
		return checkOrStartPSLogon(userID, true);
	}

	/**
	 * Check whether any pending actions may precede or start the action of PS Logon.
	 * 
	 * @param userID
	 * 				The user id requesting PS Logon
	 * 
	 * @param bStartAction
	 * 				true to register the PS Logon action when nothing blocks it.
	 * 
	 * @return
	 * 		STATUS_QUIT if quit was requested while starting,
	 * 		STATUS_SYNC_IN_PROGRESS if a sync is in progress,
	 * 		STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE if only ensure up to date sessions exist,
	 * 		STATUS_DELETE_PENDING if Delete action already pended, 
	 * 		STATUS_PS_LOGON_PENDING if any PS Logon requests already pended,
	 * 		STATUS_CHANGEDEVICEID_PENDING if ChangeDeviceId action already pended,
	 * 		STATUS_SET_CONFIG_IN_PROGRESS if SetConfig is in progress,
	 * 		STATUS_OK if no pending action may precede this PS Logon.
	 */
	private int checkOrStartPSLogon(String userID, boolean bStartAction) {
		// Check for Quit Requested
		if (bStartAction && Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 397, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}
		
		int rc = STATUS_OK;
		
		// With no session manager, the session check is skipped entirely.
		if (null != SIServer.sessionMgr) {
			List<SessionInfo> sins = SIServer.sessionMgr.lookupByLoginName(userID);
			if (! sins.isEmpty()) {
	
				for (Iterator<SessionInfo> i = sins.iterator(); i.hasNext();) {
					SessionInfo s = i.next();
	
					// Sessions that are only ensuring up to date don't block the logon
					if (! s.isEnsuringUpToDate()) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 415, 0,
									"rc=" + STATUS_SYNC_IN_PROGRESS + " (" + mapStatusToDisplayNames.get(STATUS_SYNC_IN_PROGRESS) + ")",
									"Sync in Progress (and not waiting on ensure up to date).  Existing Sync Sessions=" + sins);
						return STATUS_SYNC_IN_PROGRESS;
					}
				}
				// Not a blocking result. The pending-action checks still run, and when starting,
				// the PS Logon record is added while this nonzero status is returned. Callers must
				// treat this status as started and call completePSLogon.
				rc = STATUS_SYNC_IN_PROGRESS_ENSURE_UP_TO_DATE;
			}
		}

		// Check for DS threads of this user that are unbound and still running without having logged out
		Set<String> tokens = ThreadPool.getInstance().getThreadTokens(ThreadPool.THREAD_TYPE_DS, userID);
		if (! tokens.isEmpty()) {
			for (String token : tokens) {
				if (ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, token) && null == ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, token, AuthWrapper.THREAD_DATA_LOGOUT)) {
					if (XLog.isLoggable(XLog.FINE)) 
						XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 446, 0,
								"Existing DS thread with token " + token + " is unbound and was not logged out on the same thread but still running with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, token));

					if (XLog.isLoggable(XLog.FINEST)) 
						XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 449, 0,
								"rc=" + STATUS_SYNC_IN_PROGRESS + " (" + mapStatusToDisplayNames.get(STATUS_SYNC_IN_PROGRESS) + ")",
								"Sync in Progress (and unbound DS thread that hasn't called logout with token " + token + " is still running).");
					return STATUS_SYNC_IN_PROGRESS;
				}
			}
		}
		
		// Check Delete User, PS Logon, ChangeDeviceId, and SetConfig
		List<ActionRecord> actions = getPendingActions(userID, true);
		synchronized (actions) {
			if (! actions.isEmpty()) {
				for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
					ActionRecord arDelete = (ActionRecord) iterator.next();
					if (ACTION_DELETE.equals(arDelete.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 470, 0,
									"rc=" + STATUS_DELETE_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_DELETE_PENDING) + ")", arDelete);
						return STATUS_DELETE_PENDING;
					}
				}

				for (Iterator iteratorPsLogon = actions.iterator(); iteratorPsLogon.hasNext();) {
					ActionRecord arPsLogon = (ActionRecord) iteratorPsLogon.next();
					if (ACTION_PS_LOGON.equals(arPsLogon.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 480, 0,
									"rc=" + STATUS_PS_LOGON_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_PS_LOGON_PENDING) + ")", arPsLogon);
						return STATUS_PS_LOGON_PENDING;
					}
				}

				// Now check for change device id
				for (Iterator iteratorChangeDeviceId = actions.iterator(); iteratorChangeDeviceId.hasNext();) {
					ActionRecord arChangeDeviceId = (ActionRecord) iteratorChangeDeviceId.next();
					if (ACTION_CHANGEDEVICEID.equals(arChangeDeviceId.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 490, 0,
									"rc=" + STATUS_CHANGEDEVICEID_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_CHANGEDEVICEID_PENDING) + ")", arChangeDeviceId);
						return STATUS_CHANGEDEVICEID_PENDING;
					}
				}				

				// Check SetConfig last
				for (Iterator iteratorSetConfig = actions.iterator(); iteratorSetConfig.hasNext();) {
					ActionRecord arSetConfig = (ActionRecord) iteratorSetConfig.next();
					if (ACTION_SET_CONFIG.equals(arSetConfig.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 500, 0,
									"rc=" + STATUS_SET_CONFIG_IN_PROGRESS + " (" + mapStatusToDisplayNames.get(STATUS_SET_CONFIG_IN_PROGRESS) + ")", arSetConfig);
						return STATUS_SET_CONFIG_IN_PROGRESS;
					}
				}
			}

			// No conflicting action pending and we have the monitor, so start PS logon
			if (bStartAction)
				actions.add(new ActionRecord(ACTION_PS_LOGON));
		}

		if (STATUS_OK != rc && XLog.isLoggable(XLog.FINEST)) 
			XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkOrStartPSLogon", 517, 0,
					"rc=" + rc + " (" + mapStatusToDisplayNames.get(rc) + ")");
		return rc;
	}
	
	public int completePSLogon(String userID) {
		return completeAction(userID, ACTION_PS_LOGON);
	}
	
	/**
	 * Only a pending Delete blocks a DS logon. Any number of DS logons may be pending together,
	 * and each adds its own record.
	 */
	public int startDSLogon(String userID) {
		// Check for Quit Requested
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDSLogon", 545, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}

		List<ActionRecord> actions = getPendingActions(userID, true);
		synchronized (actions) {
			if (! actions.isEmpty()) {
				for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
					ActionRecord ar = (ActionRecord) iterator.next();
					if (ACTION_DELETE.equals(ar.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDSLogon", 558, 0,
									"rc=" + STATUS_DELETE_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_DELETE_PENDING) + ")", ar);
						return STATUS_DELETE_PENDING;
					}
				}
			}
			actions.add(new ActionRecord(ACTION_DS_LOGON));
		}
		
		return STATUS_OK;
	}

	public int completeDSLogon(String userID) {
		return completeAction(userID, ACTION_DS_LOGON);
	}

	/**
	 * Start the action for SetConfig.  This must wait until no other SetConfig is running
	 * for the user before it can start.
	 * 
	 * @param userID
	 * 				The user id to get the lock on
	 * 
	 * @param timeout
	 * 				The timeout period in ms.
	 * 
	 * @return
	 * 		STATUS_QUIT if quit was requested,
	 * 		STATUS_TIMEOUT if timed out waiting for pending actions,
	 * 		STATUS_OK if no pending action may precede this SetConfig.
	 */
	public int startSetConfig(String userID, long timeout) {
		// Check for Quit Requested
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startSetConfig", 598, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}

		long timeoutRemaining = timeout;
		// Timeouts below 1 ms are rejected before anything is registered.
		if (1 > timeoutRemaining) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startSetConfig", 605, 0,
						"rc=" + STATUS_TIMEOUT + " (" + mapStatusToDisplayNames.get(STATUS_TIMEOUT) + ")", "Timeout of " + timeout + " is invalid");
			return STATUS_TIMEOUT;
		}
		long timeStart = System.currentTimeMillis();
		
		ActionRecord arAdded = null;
		List<ActionRecord> actions = getPendingActions(userID, true);
		synchronized (actions) {
			// Wait until any other SetConfig is done
			while (! Dispatch.isQuitRequested()) {
				// Check if another SetConfig is pending
				boolean isSetConfigRunning = false;
				if (! actions.isEmpty()) {
					for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
						ActionRecord ar = (ActionRecord) iterator.next();
						if (ACTION_SET_CONFIG.equals(ar.action)) {
							isSetConfigRunning = true;
							break;
						}
					}
				}
				
				if (isSetConfigRunning) {
					// Check time out as we are waiting again
					timeoutRemaining = timeStart + timeout - System.currentTimeMillis();
					if (1 > timeoutRemaining) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startSetConfig", 635, 0,
									"rc=" + STATUS_TIMEOUT + " (" + mapStatusToDisplayNames.get(STATUS_TIMEOUT) + ")", "Timed out because of Pending Actions=" + actions);
						return STATUS_TIMEOUT;
					}
					try {
						// Waits at most one second so quit requests and the timeout are rechecked
						// even if no completeAction notifies.
						actions.wait(1000L);
					} catch (InterruptedException ex) {
						if (XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "LogonGate", "startSetConfig", 646, 0, ex);
					}
				} else {
					// Start SetConfig
					arAdded = new ActionRecord(ACTION_SET_CONFIG);
					// Added while holding the monitor that was used for the check, so no second
					// SetConfig can be added between the check and the add.
					actions.add(arAdded);
					break;
				}
			}
		}

		// We have the SetConfig marker, so check for quit
		if (Dispatch.isQuitRequested()) {
			// Remove the set config action before we return quit
			if (null != arAdded)
				actions.remove(arAdded);

			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startSetConfig", 669, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}

		return STATUS_OK;
	}
	
	public int completeSetConfig(String userID) {
		return completeAction(userID, ACTION_SET_CONFIG);
	}
	
	/**
	 * Check if the user can be deleted.
	 * 
	 * @param userID
	 * 				The user id to be deleted
	 * @param checkSyncs
	 * 				true to check the sync sessions.
	 * 
	 * @return
	 * 		STATUS_SYNC_IN_PROGRESS if sync in progress,
	 * 		STATUS_DELETE_PENDING if there are pending requests, 
	 * 		STATUS_OK if no pending action may precede this sync.
	 */
	public int checkDeleteUser(String userID, boolean checkSyncs) {
		// Check for existing sync sessions first
		if (checkSyncs && null != SIServer.sessionMgr && SIServer.sessionMgr.isUserLoggedIn(userID)) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkDeleteUser", 706, 0,
						"rc=" + STATUS_SYNC_IN_PROGRESS + " (" + mapStatusToDisplayNames.get(STATUS_SYNC_IN_PROGRESS) + ")",
							"Sync in Progress.  Existing Sync Sessions=" + SIServer.sessionMgr.lookupByLoginName(userID));
			return STATUS_SYNC_IN_PROGRESS;
		}
		
		List<ActionRecord> actions = getPendingActions(userID, false);
		if (null != actions) {
			synchronized (actions) {

				// Check if delete is pending
				if (! actions.isEmpty()) {
					for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
						ActionRecord ar = (ActionRecord) iterator.next();
						// There can only be one delete pending at a time as the second would check prior to the first completing and find this one
						if (ACTION_DELETE.equals(ar.action)) {
							if (XLog.isLoggable(XLog.FINEST)) 
								XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "checkDeleteUser", 723, 0,
										"rc=" + STATUS_DELETE_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_DELETE_PENDING) + ")", ar);
							return STATUS_DELETE_PENDING;
						}
					}
				}

			}
		}
		return STATUS_OK;
	}	
	
	/**
	 * Start the action of deleting the user to prevent any subsequent operations
	 * including PS/DS Logon, or sync.
	 * 
	 * @param userID
	 * 				The user id to delete
	 * @param timeout
	 * 				The timeout period in ms.
	 * 
	 * @return
	 * 		STATUS_QUIT if quit was requested,
	 * 		STATUS_DELETE_PENDING if a delete is already pending,
	 * 		STATUS_TIMEOUT if timed out waiting for pending actions or sync sessions,
	 * 		STATUS_OK if no pending action may precede this sync.
	 */
	public int startDeleteUser(String userID, long timeout) {
		return startDeleteUserOrChangeDeviceId(userID, timeout, new ActionRecord(ACTION_DELETE));
	}	
	
	/**
	 * Start the action of changing deviceId to prevent any subsequent operations
	 * including PS/DS Logon, or sync.
	 * 
	 * @param userID
	 * 				The user id to change deviceId
	 * @param timeout
	 * 				The timeout period in ms.
	 * 
	 * @return
	 * 		STATUS_QUIT if quit was requested,
	 * 		STATUS_CHANGEDEVICEID_PENDING if a device id change is already pending,
	 * 		STATUS_TIMEOUT if timed out waiting for pending actions or sync sessions,
	 * 		STATUS_OK if no pending action may precede this sync.
	 */
	public int startChangeDeviceId(String userID, long timeout) {
		return startDeleteUserOrChangeDeviceId(userID, timeout, new ActionRecord(ACTION_CHANGEDEVICEID));
	}	
	
	/**
	 * Start the action of deleting the user/ChangeDeviceId to prevent any subsequent operations
	 * including PS/DS Logon, or sync.
	 * 
	 * @param userID
	 * 				The user id to delete
	 * @param timeout
	 * 				The timeout period in ms.
	 * 
	 * @return
	 * 		STATUS_QUIT if quit was requested,
	 * 		STATUS_DELETE_PENDING if a delete is already pending,
	 * 		STATUS_CHANGEDEVICEID_PENDING if a device id change is already pending,
	 * 		STATUS_TIMEOUT if timed out waiting for pending actions or sync sessions,
	 * 		STATUS_OK if no pending action may precede this sync.
	 */
	private int startDeleteUserOrChangeDeviceId(String userID, long timeout, ActionRecord startAction) {
		// Check for Quit Requested
		if (Dispatch.isQuitRequested()) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 785, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}

		long timeoutRemaining = timeout;
		if (1 > timeoutRemaining) {
			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 792, 0,
						"rc=" + STATUS_TIMEOUT + " (" + mapStatusToDisplayNames.get(STATUS_TIMEOUT) + ")", "Timeout of " + timeout + " is invalid");
			return STATUS_TIMEOUT;
		}
		long timeStart = System.currentTimeMillis();
		
		// First register the action
		List<ActionRecord> actions = getPendingActions(userID, true);
		synchronized (actions) {

			// Check if the same kind of action is already pending
			if (! actions.isEmpty()) {
				for (Iterator iterator = actions.iterator(); iterator.hasNext();) {
					ActionRecord ar = (ActionRecord) iterator.next();

					// There can only be one delete pending at a time as the second would check prior to the first completing and find this one
					if (ACTION_DELETE.equals(ar.action) && ACTION_DELETE.equals(startAction.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 807, 0,
									"rc=" + STATUS_DELETE_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_DELETE_PENDING) + ")", ar);
						return STATUS_DELETE_PENDING;
					}
					else if (ACTION_CHANGEDEVICEID.equals(ar.action) && ACTION_CHANGEDEVICEID.equals(startAction.action)) {
						if (XLog.isLoggable(XLog.FINEST)) 
							XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 813, 0,
									"rc=" + STATUS_CHANGEDEVICEID_PENDING + " (" + mapStatusToDisplayNames.get(STATUS_CHANGEDEVICEID_PENDING) + ")", ar);
						return STATUS_CHANGEDEVICEID_PENDING;
					}
				}
			}

			// No conflicts, so add this operation and wait for the other pending actions to finish
			actions.add(startAction);

			// Loop on waiting for the other actions to finish or a timeout, waiting up to a second each time
			while (1 < actions.size() && ! Dispatch.isQuitRequested()) {

				// Check time out as we are waiting again
				timeoutRemaining = timeStart + timeout - System.currentTimeMillis();
				if (1 > timeoutRemaining) {
					// Remove the action before we return timeout
					if (null != startAction)
						actions.remove(startAction);

					if (XLog.isLoggable(XLog.FINEST)) 
						XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 837, 0,
								"rc=" + STATUS_TIMEOUT + " (" + mapStatusToDisplayNames.get(STATUS_TIMEOUT) + ")", "Timed out because of Pending Actions=" + actions);
					return STATUS_TIMEOUT;
				}

				try {
					actions.wait(1000L);
				} catch (InterruptedException ex) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 848, 0, ex);
					// Stop waiting when interrupted
					break;
				}
			}
		}

		// Wait until existing sync sessions are logged out so new syncs can't start
		while (null != SIServer.sessionMgr && SIServer.sessionMgr.isUserLoggedIn(userID) && ! Dispatch.isQuitRequested()) {

			// Check time out as we are waiting again
			timeoutRemaining = timeStart + timeout - System.currentTimeMillis();
			if (1 > timeoutRemaining) {
				// Remove the action before we return timeout
				if (null != startAction)
					synchronized (actions) {
						actions.remove(startAction);
						actions.notifyAll();
					}

				if (XLog.isLoggable(XLog.FINEST)) 
					XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 869, 0,
							"rc=" + STATUS_TIMEOUT + " (" + mapStatusToDisplayNames.get(STATUS_TIMEOUT) + ")", "Timed out because of Existing Sync Sessions=" + SIServer.sessionMgr.lookupByLoginName(userID));
				return STATUS_TIMEOUT;
			}

			try {
				Thread.sleep(1000L);
			} catch (InterruptedException ex) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 880, 0, ex);
				// Stop waiting when interrupted
				break;
			}
		}

		// On quit, the registered record is removed so it does not block later actions for this
		// user.
		if (Dispatch.isQuitRequested()) {
			// Remove the action before we return quit
			if (null != startAction)
				actions.remove(startAction);

			if (XLog.isLoggable(XLog.FINEST)) 
				XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "LogonGate", "startDeleteUserOrChangeDeviceId", 895, 0,
						"rc=" + STATUS_QUIT + " (" + mapStatusToDisplayNames.get(STATUS_QUIT) + ")", "Quit Requested");
			return STATUS_QUIT;
		}

		return STATUS_OK;
	}	

	public int completeDeleteUser(String userID) {
		return completeAction(userID, ACTION_DELETE);
	}

	public int completeChangeDeviceId(String userID) {
		return completeAction(userID, ACTION_CHANGEDEVICEID);
	}

	public void printStatus(final PrintStream out) {
		// Hold the map monitor while printing so the set of users doesn't change
		synchronized (pendingActions) {
			// Start the response
			out.append(ISyncConstants.CRLF).append("LogonGate (").append(new Date().toString()).append("): ");
			out.append(Integer.toString(pendingActions.size()));
			out.append(" users are registered with LogonGate.  ");
			out.append("Only the users with pending actions will be listed below.").append(ISyncConstants.CRLF);
			out.flush();

			// Sort the keys so that it is easy to look up the user
			List<String> keys = new ArrayList<String>();
			keys.addAll(pendingActions.keySet());
			try {
				// Sorting can throw, for example on a null key. The output then keeps the map's
				// order instead of failing.
				Collections.sort(keys);
			} catch (Exception e) {
				String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE)) 
					XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "LogonGate", "printStatus", 947, 0, msg, e);
				out.append(msg).append(ISyncConstants.CRLF);
			}

			int userNum = 0;
			int recordNum = 0;

			// Loop through the keys to print the action stack
			for (String key : keys) {

				List<ActionRecord> val = pendingActions.get(key);
				// Users that are registered but have no records are counted in the header total
				// but are not listed or counted below.
				if (val.isEmpty())
					continue;
				else
					userNum++;

				// Print all of the items within the stack
				for (ActionRecord ar : val) {
					recordNum++;
					out.append("*********** Record # ").append(Integer.toString(recordNum));
					out.append(" Created at " + new Date(ar.birth));
					out.append(" ***********").append(ISyncConstants.CRLF);
					out.append("User: ").append(key).append(ISyncConstants.CRLF);
					out.append("Action: ").append(ar.action).append(ISyncConstants.CRLF);
					out.append("Created by Thread: ").append(ar.threadName).append(ISyncConstants.CRLF);
				}
			}

			// Finish the response
			out.append(ISyncConstants.CRLF).append("LogonGate (").append(new Date().toString()).append("): ");
			out.append(Integer.toString(userNum)).append(" users have a total of ");
			out.append(Integer.toString(recordNum)).append(" pending actions.").append(ISyncConstants.CRLF);
		}
	}	

	public void printUserStatus(final PrintStream out, String userID) {
		List<ActionRecord> actions = getPendingActions(userID, false);
		if (null == actions) {
			out.append("LogonGate (" + new Date() + "): " + userID + " has no pending actions.").append(ISyncConstants.CRLF);
			
		} else {
			// Holding the list monitor keeps the count and the printed records consistent with
			// each other.
			synchronized (actions) {
				if (actions.isEmpty()) {
					out.append("LogonGate (" + new Date() + "): " + userID + " has no pending actions.").append(ISyncConstants.CRLF);
					
				} else {
					out.append("LogonGate (" + new Date() + "): " + userID + " has " + actions.size() + " pending actions.").append(ISyncConstants.CRLF);

					int recordNum = 0;
					for (ActionRecord ar : actions) {
						recordNum++;
						out.append("*********** Record # ").append(Integer.toString(recordNum));
						out.append(" Created at " + new SimpleDateFormat(toStrDateFormat, Locale.getDefault()).format(new Date(ar.birth)));
						out.append(" ***********").append(ISyncConstants.CRLF);
						out.append("Action: ").append(ar.action).append(ISyncConstants.CRLF);
						out.append("Created by Thread: ").append(ar.threadName).append(ISyncConstants.CRLF);
					}
				}
			}
		}
		
		out.append(ISyncConstants.CRLF);
	}	

}
