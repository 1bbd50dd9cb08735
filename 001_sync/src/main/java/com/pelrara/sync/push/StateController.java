/*
 * Tracks a push state for every user/device pair and for every user as bytes in two in-memory
 * maps, and moves them through a fixed transition table when callers report events (symbols)
 * through processSymbol. A call runs one at a time per user through an ordered latch. It computes
 * the new device state, derives the user state from that user's listeners, and then applies side
 * effects for the transitions seen: statistics, database updates, monitor enable/disable, listener
 * persistence and reaping. A device entering STATUS_UNKNOWN gets a timer in timerQueue. A
 * background StateTimerRunnable turns those timers and periodic reap events back into
 * processSymbol calls with timeout symbols. startup must set running before processSymbol is used,
 * and shutdown stops the timer thread and clears the state.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class StateController {

	/**
	 * Maps user IDs to a USER_* state. A missing key means USER_NOT_REGISTERED, because
	 * setUserState removes the entry rather than storing that value. Accesses in this class
	 * synchronize on the map itself.
	 */
	private final Map<String, Byte> userIdToStateMap = new HashMap<String, Byte>();
	/**
	 * Maps user/device pairs to a device state, following the same pattern as the user map.
	 * DEVICE_NOT_REGISTERED is represented by absence, and access is guarded by synchronizing on
	 * this map.
	 */
	private final Map<UserDevicePair, Byte> deviceIdToStateMap = new HashMap<UserDevicePair, Byte>();
	/**
	 * Holds two kinds of entries. UserDevicePair timers fire STATUS_UNKNOWN_TIMEOUT, and the
	 * String events DELQ_EVENT_REAP and DELQ_EVENT_SHUTDOWN are consumed by StateTimerRunnable.
	 */
	final DelayQueue timerQueue = new DelayQueue("StateController");
	/**
	 * The current timer thread body. It is replaced by startupAlarm and by the runnable's own
	 * restart path, and set to null by shutdown.
	 */
	StateTimerRunnable timerRunnable = null;
	/**
	 * Set by startup and cleared by shutdown. processSymbol throws while it is false, and the
	 * timer thread restarts itself only while it is true.
	 */
	boolean running = false;
	/**
	 * Holds the latch object while the current thread is inside processSymbol. A nested call on
	 * the same thread can then skip acquiring the per-user latch it already holds instead of
	 * waiting on itself.
	 */
	private final ThreadLocal<Object> contextProcessSymbol = new ThreadLocal<Object>();
	/**
	 * Name of the latch set that groups the per-user processSymbol latches.
	 */
	private static final String ORDERED_LATCH_SET_NAME_PROCESS_SYMBOL = StateController.class.getSimpleName() + "-ProcessSymbol";
	
	/**
	 * State bytes carry their table index in the high nibble: 0x40 >>> 4 = 4, which selects
	 * "USER_NOT_REGISTERED". User states 0x40 to 0x60 follow the device states 0x00 to 0x30 in the
	 * same string tables.
	 */
	private static final byte USER_NOT_REGISTERED = 0x40;
	static final byte USER_ONLINE = 0x50;
	private static final byte USER_OFFLINE = 0x60;
	public static final byte DEVICE_NOT_REGISTERED = 0x00;
	public static final byte DEVICE_ONLINE = 0x10;
	public static final byte STATUS_UNKNOWN = 0x20;
	public static final byte DEVICE_OFFLINE = 0x30;

	/**
	 * Symbols are event codes 0 to 11 that index symbolString directly. All of them are below
	 * 0x10, so in determineDeviceState a state plus a symbol never equals another state/symbol
	 * sum.
	 */
	static final byte CHANGE_FLAGS_UPDATED = 0;
	static final byte DEVICE_REGISTRATION = 1;
	static final byte CHANGE_FLAGS_CLEARED = 2;
	static final byte STATUS_UNKNOWN_TIMEOUT = 3;
	private static final byte DEVICE_OFFLINE_TIMEOUT = 4;
	public static final byte DEVICE_REMOVED = 5;
	static final byte ONLINE_DEVICE_LOADED = 6;
	static final byte OFFLINE_DEVICE_LOADED = 7;
	public static final byte DEVICE_DISCONNECTED = 8;
	public static final byte DEVICE_CONNECTED = 9;
	public static final byte DEVICE_ROUTED = 10;
	public static final byte DEVICE_FORCE_OFFLINE = 11;
	
	//Private event queue messages.
	private static final String DELQ_EVENT_REAP = "reap";
	/**
	 * The timer loop compares String events with equals; a String matching neither event falls
	 * through and does nothing.
	 */
	private static final String DELQ_EVENT_SHUTDOWN = "shutdown";

	/**
	 * Order must follow the state nibble: indexes 0 to 3 are the device states and 4 to 6 the user
	 * states.
	 */
	private static final String[] stateString = { "DEVICE_NOT_REGISTERED", "DEVICE_ONLINE", "STATUS_UNKNOWN",
	        "DEVICE_OFFLINE", "USER_NOT_REGISTERED", "USER_ONLINE", "USER_OFFLINE"};
	private static final String[] stateStringHuman = {"ESM_PUSH_STATE_DEVICE_NOT_REGISTERED",
		"ESM_PUSH_STATE_DEVICE_ONLINE", "ESM_PUSH_STATE_DEVICE_STATUS_UNKNOWN",
		"ESM_PUSH_STATE_DEVICE_OFFLINE", "ESM_PUSH_STATE_USER_NOT_REGISTERED",
		"ESM_PUSH_STATE_USER_ONLINE", "ESM_PUSH_STATE_USER_OFFLINE"};
	/**
	 * Order must follow the symbol values 0 to 11, since log messages index this array with the
	 * symbol byte.
	 */
	private static final String[] symbolString = { "CHANGE_FLAGS_UPDATED", "DEVICE_REGISTRATION",
	        "CHANGE_FLAGS_CLEARED", "STATUS_UNKNOWN_TIMEOUT", "DEVICE_OFFLINE_TIMEOUT", "DEVICE_REMOVED",
	        "ONLINE_DEVICE_LOADED", "OFFLINE_DEVICE_LOADED", "DEVICE_DISCONNECTED", "DEVICE_CONNECTED", "DEVICE_ROUTED", "DEVICE_FORCE_OFFLINE"};

	/**
	 * Eagerly created singleton; the private constructor keeps it the only instance.
	 */
	private static final StateController instance = new StateController();

	public static StateController getInstance() {
		return instance;
	}

	private StateController() {
	}

	/**
	 * Makes processSymbol fail fast with an unchecked exception before startup or after shutdown,
	 * instead of refilling maps that shutdown cleared.
	 */
	private void checkIfRunning() {
		if (!running)
			throw new RuntimeException("StateController: called when not running");
	}

	/**
	 * Only switches running on and clears the initialization message. The timer thread is started
	 * separately by startupAlarm, which should come after this because the timer thread calls
	 * processSymbol.
	 */
	public boolean startup() {
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "startup", 228, 0);

		MainTaskUtil.setInitializationStatusMessage(null, true);

		running = true;

		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "StateController", "startup", 240, 0);
		return running;
	}

	/**
	 * Runs a new StateTimerRunnable on a pool thread; the runnable schedules its own first reap
	 * once it starts.
	 */
	public void startupAlarm() {
		timerRunnable = new StateTimerRunnable();
		ThreadPool.getInstance().run(
				ThreadPool.THREAD_TYPE_MISC, null, null, StateController.class.getSimpleName(), null,
				false, timerRunnable, null, null);
	}

	/**
	 * running goes false first, so the timer thread will not restart itself when it exits and
	 * later processSymbol calls throw. The runnable is then stopped, waiting up to msTimeToWait,
	 * and only after that are pending timers and both maps discarded.
	 */
	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "shutdown", 253, 0, "Wait up to " + msTimeToWait + "ms");

		long timeStart = System.currentTimeMillis();

		running = false;
		
		if (null != timerRunnable) {
			timerRunnable.shutdown(msTimeToWait);
			timerRunnable = null;
		}
		timerQueue.clear();
		synchronized (userIdToStateMap) {
			userIdToStateMap.clear();
		}
		synchronized (deviceIdToStateMap) {
			deviceIdToStateMap.clear();
		}

		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "StateController", "shutdown", 270, 0,
				"Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart)
						+ "ms");
	}

	/**
	 * Prints the configured intervals and a snapshot of both maps. Each map is printed while its
	 * lock is held, so state changes block until that section has been written.
	 */
	void printStatus(AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("########## State Controller (" + new Date() + ") ##########");
		tellCmd.printMessage("Description: Current device and user states utilized by push.");
		tellCmd.printMessage("Running: " + running);
		
		// Converts the hour setting to ms with long arithmetic: 24 hours gives 24*60*60*1000 =
		// 86,400,000 ms.
		tellCmd.printMessage("Status Unknown Timeout (based on "+Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getNotesIniName()+" from the Server Document and possibly overridden by "+Configuration.NTS_PUSH_OFFLINE_TIMEOUT.name()+" in notes.ini): "+(Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt()*60L*60L*1000L)+" ms ("+Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt()+" hours)");
		// The cleanup setting is in days: 7 days gives 24*7*60*60*1000 = 604,800,000 ms.
		tellCmd.printMessage("Device Offline Timeout (based on "+Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getNotesIniName()+" from the Server Document and possibly overridden by "+Configuration.NTS_PUSH_CLEANUP_TIMEOUT.name()+" in notes.ini): "+(24L*Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getInt()*60*60*1000)+" ms ("+Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getInt()+" days)");
		tellCmd.printMessage("Reap Interval (based on "+Configuration.NTS_PUSH_REAPINTERVAL.getNotesIniName()+"): "+(Configuration.NTS_PUSH_REAPINTERVAL.getInt()*60L*1000L)+" ms ("+Configuration.NTS_PUSH_REAPINTERVAL.getInt()+" minutes)");
		
		tellCmd.flushOutputStream();
		synchronized (deviceIdToStateMap) {
			tellCmd.printMessage("");
			tellCmd.printMessage("-- deviceIdToStateMap (" + new Date() + ")  (" + deviceIdToStateMap.size()
			        + " entries) --");
			tellCmd.flushOutputStream();
			List<UserDevicePair> keys = new ArrayList<UserDevicePair>();
			keys.addAll(deviceIdToStateMap.keySet());
			try {
				// Sorting relies on the keys being comparable. If it throws, the keys are printed
				// in map iteration order and the message says so.
				Collections.sort(keys);
			} catch (Exception e) {
				String msg = "Exception sorting the keys, so the output will be unsorted"; 
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "printStatus", 312, 0, msg, e);
				tellCmd.printMessage(msg);
			}
			for (UserDevicePair key : keys) {
				// The stored byte shifted right by 4 gives the table index, e.g. DEVICE_OFFLINE
				// 0x30 gives 3.
				tellCmd.printMessage(key + "=" + StateController.stateStringHuman[deviceIdToStateMap.get(key).byteValue() >>> 4]);
			}
		}

		synchronized (userIdToStateMap) {
			tellCmd.printMessage("");
			tellCmd.printMessage("-- userIdToStateMap (" + new Date() + ")  (" + userIdToStateMap.size() + " entries) --");
			tellCmd.flushOutputStream();
			List<String> keys = new ArrayList<String>();
			keys.addAll(userIdToStateMap.keySet());
			try {
				Collections.sort(keys);
			} catch (Exception e) {
				String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "printStatus", 338, 0, msg, e);
				tellCmd.printMessage(msg);
			}
			for (String key : keys) {
				tellCmd.printMessage(key + '=' + StateController.stateStringHuman[userIdToStateMap.get(key).byteValue() >>> 4]);
			}
		}

		tellCmd.printMessage("-- timerQueue (" + new Date() + ") (" + timerQueue.getName() + ") --");
		tellCmd.flushOutputStream();
		timerQueue.printStatus(tellCmd);
	}

	String getDeviceStateString(String userId, String devId) {
		return StateController.stateString[getDeviceState(userId, devId) >>> 4];
	}

	/**
	 * The human table holds message keys, which are resolved for the given locale.
	 */
	public String getDeviceStateStringHuman(String userId, String devId, Locale locale) {
		return MsgResource.getDeviceMessage(StateController.stateStringHuman[getDeviceState(userId, devId) >>> 4], locale);
	}

	/**
	 * Returns DEVICE_NOT_REGISTERED for any pair with no entry, including unknown users. The
	 * lookup key is a new UserDevicePair built from the two IDs.
	 */
	public byte getDeviceState(String userId, String devId) {
		synchronized (deviceIdToStateMap) {
			Object obj = deviceIdToStateMap.get(new UserDevicePair(userId, devId));
			if (obj == null) {
				return DEVICE_NOT_REGISTERED;
			}
			return ((Byte) obj).byteValue();
		}
	}

	/**
	 * Storing DEVICE_NOT_REGISTERED removes the entry, so the map holds only registered devices
	 * and its size counts them.
	 */
	private void setDeviceState(String userId, String devId, byte state) {
		synchronized (deviceIdToStateMap) {
			if (state == DEVICE_NOT_REGISTERED) {
				deviceIdToStateMap.remove(new UserDevicePair(userId, devId));
			} else {
				deviceIdToStateMap.put(new UserDevicePair(userId, devId), state);
			}
		}
	}

	String getUserStateString(String userId) {
		return StateController.stateString[getUserState(userId) >>> 4];
	}
	
	public String getUserStateStringHuman(String userId, Locale locale) {
		return MsgResource.getDeviceMessage(StateController.stateStringHuman[getUserState(userId) >>> 4], locale);
	}

	/**
	 * Exact comparison, so USER_OFFLINE and an absent user both give false.
	 */
	public boolean isUserStateOnline(String userId) {
		return USER_ONLINE == getUserState(userId);
	}	
	
	/**
	 * Returns USER_NOT_REGISTERED when the user has no entry.
	 */
	byte getUserState(String userId) {
		synchronized (userIdToStateMap) {
			Object obj = userIdToStateMap.get(userId);
			if (obj == null) {
				return USER_NOT_REGISTERED;
			}
			return ((Byte) obj).byteValue();
		}
	}

	/**
	 * Storing USER_NOT_REGISTERED removes the entry, mirroring setDeviceState.
	 */
	private void setUserState(String userId, byte state) {
		synchronized (userIdToStateMap) {
			if (state == USER_NOT_REGISTERED) {
				userIdToStateMap.remove(userId);
			} else {
				userIdToStateMap.put(userId, state);
			}
		}
	}

	/**
	 * Forces a user online directly in the map without going through processSymbol, so no
	 * statistics, database update or monitor change happens.
	 */
	public void junitSetUserOnline(String userId) {
		synchronized (userIdToStateMap) {
			userIdToStateMap.put(userId, USER_ONLINE);
		}
	}

	/**
	 * Overload that passes false for preserveFolderIDs, which only matters when a user is reaped.
	 */
	public boolean processSymbol(String userId, long tsAccountId, String devId, byte symbol) {
		return processSymbol(userId, tsAccountId, devId, symbol, false);
	}

	// returns false if something went wrong and the same user/device pair
	// should be reaped
	public boolean processSymbol(String userId, long tsAccountId, String devId, byte symbol, boolean preserveFolderIDs) {
		// Returns false when the latch cannot be obtained, when the database reports exhausted
		// connections or a persistence failure, or when a reap reports failure. Other exceptions
		// propagate to the caller after the latch is released.
		checkIfRunning();
		// The latch key is per user, so events for different devices of one user run one at a
		// time. This keeps the read-modify-write of the user state, which depends on every device,
		// consistent.
		String latchKey = userId + '_' + StateController.class.getSimpleName();
		Object latchObjectProcessSymbolOrder = null;
		Object existingLatchObj = contextProcessSymbol.get();
		// Only the outermost call on a thread acquires the latch and records it in the
		// thread-local. A nested call leaves latchObjectProcessSymbolOrder null and therefore does
		// not release the latch in finally.
		if (null == existingLatchObj) {
			long timeLatchStart = System.currentTimeMillis();
			// Waits up to 60000 ms. A null result drops the event with a log entry, at FINE when
			// quit was requested and at WARNING otherwise.
			latchObjectProcessSymbolOrder = OrderedLatchManager.getInstance().start(ORDERED_LATCH_SET_NAME_PROCESS_SYMBOL, latchKey, 60000L);
			if (null == latchObjectProcessSymbolOrder) {
				if (com.pelrara.sync.dca.dispatch.Dispatch.isQuitRequested()) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 489, 0, "Failed to get the "+ORDERED_LATCH_SET_NAME_PROCESS_SYMBOL+" Latch with key "+latchKey+" to ensure proper symbol handling after waiting for "+(System.currentTimeMillis() - timeLatchStart)+"ms (probably because quit has been requested), so this request for symbol "+symbolString[symbol]+" will be ignored");
				} else {
					if (XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.push", "StateController", "processSymbol", 497, 0, "Failed to get the "+ORDERED_LATCH_SET_NAME_PROCESS_SYMBOL+" Latch with key "+latchKey+" to ensure proper symbol handling after waiting for "+(System.currentTimeMillis() - timeLatchStart)+"ms, so this request for symbol "+symbolString[symbol]+" will be ignored");
				}
				return false;
			}
			contextProcessSymbol.set(latchObjectProcessSymbolOrder);
		}
		try {
			boolean rc = true;
			Listener listener = ListenerStore.getInstance().getRecord(userId, devId);
			Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
			byte userState0 = getUserState(userId);
			byte deviceState0 = getDeviceState(userId, devId);
			// Pure lookup in the transition table; unlisted state/symbol pairs leave the device
			// state unchanged.
			byte deviceState1 = determineDeviceState(deviceState0, symbol);
			
			DeviceType listenerDeviceType = null;
			if (null != listener) {
				// The device type is fetched only when the device is being registered or
				// unregistered, since it is used only for the per-type statistics adjusted below.
				if ((deviceState0 == StateController.DEVICE_NOT_REGISTERED && deviceState1 != StateController.DEVICE_NOT_REGISTERED) || (deviceState0 != StateController.DEVICE_NOT_REGISTERED && deviceState1 == StateController.DEVICE_NOT_REGISTERED)) {
					listenerDeviceType = listener.getDeviceTypeFromUserCacheManager();
				}				
			}
			
			// The device map must be updated before determineUserState runs. That method reads
			// each listener's state from the map, so it has to see this device's new value.
			if (deviceState0 != deviceState1) {
				setDeviceState(userId, devId, deviceState1);
			}

			byte userState1 = determineUserState(userId, listeners, userState0);
			if (userState0 != userState1) {
				setUserState(userId, userState1);
			}
			// Calls that change nothing are logged at FINEST; real transitions are logged at
			// FINER.
			if (userState0 == userState1 && deviceState0 == deviceState1) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "StateController", "processSymbol", 548, 0, "[" + devId + "]: [" + stateString[deviceState0 >>> 4]
				        + ", " + stateString[userState0 >>> 4] + "] -> [" + stateString[deviceState1 >>> 4] + ", "
				        + stateString[userState1 >>> 4] + "] based on " + symbolString[symbol]);
			} else {
				if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.push", "StateController", "processSymbol", 541, 0, "[" + devId + "]: [" + stateString[deviceState0 >>> 4]
				        + ", " + stateString[userState0 >>> 4] + "] -> [" + stateString[deviceState1 >>> 4] + ", "
				        + stateString[userState1 >>> 4] + "] based on " + symbolString[symbol]);
			}

			// A user state change caused by DEVICE_ROUTED is not written to the database, in line
			// with the later reaps that keep records for routed devices.
			if (userState0 != userState1 && symbol != DEVICE_ROUTED) {
				UpdateTravelerDB.getInstance().updateUserState(userId, userState1);
			}
			// Crossing into or out of USER_ONLINE adjusts the online-user counter and enables or
			// disables monitoring. A routed user is disabled in revoke-only mode.
			if (userState0 != USER_ONLINE && userState1 == USER_ONLINE) {
				Stats.inc("Push.Users.Online");
				handleUserOfflineToOnline(userId);
			} else if (userState0 == USER_ONLINE && userState1 != USER_ONLINE) {
				Stats.dec("Push.Users.Online");

				// When the user drops all the way to USER_NOT_REGISTERED, every cached listener of
				// that user is evicted before monitoring is disabled.
				if (USER_NOT_REGISTERED == userState1 && null != listeners && !listeners.isEmpty()) {
					for (Listener _listener : listeners) {
						ListenerStore.getInstance().deleteRecordFromCache(userId, _listener.getDeviceName());
					}					
				}
				
				handleUserOnlineToOffline(userId, symbol == DEVICE_ROUTED);
			}
			
			listeners = null;
			
			// User registration and unregistration adjust the total-user counter. Under HADR, once
			// loading has completed, they also trigger a heartbeat.
			if (userState0 == USER_NOT_REGISTERED && userState1 != USER_NOT_REGISTERED) {
				if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.push", "StateController", "processSymbol", 597, 0,
						"NTS_USER_001", userId);
				Stats.inc("Push.Users.Total");
				if (HADRUtil.isHADR()) {
					if (MainTaskUtil.loadCompleted) {
						Heartbeat.getInstance().process(false);
					}
				}
			} else if (userState0 != USER_NOT_REGISTERED && userState1 == USER_NOT_REGISTERED) {
				if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.push", "StateController", "processSymbol", 607, 0,
						"NTS_USER_002", userId);
				Stats.dec("Push.Users.Total");
				if (HADRUtil.isHADR()) {
					if (MainTaskUtil.loadCompleted) {
						Heartbeat.getInstance().process(false);
					}
				}
				boolean reapGlobal;
				// reapGlobal is false only for DEVICE_ROUTED. The reap result is ANDed into rc, so
				// a failed reap makes the whole call return false.
				reapGlobal = (symbol != DEVICE_ROUTED);
				if (reapGlobal && Configuration.NTS_DEBUG_STATECONTROLLER_REAP_USER_DB_RECORDS.getBoolean() && XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 618, 0, "ReapGlobal=true: [" + devId + "]: [" + stateString[deviceState0 >>> 4]
				        + ", " + stateString[userState0 >>> 4] + "] -> [" + stateString[deviceState1 >>> 4] + ", "
				        + stateString[userState1 >>> 4] + "] based on " + symbolString[symbol], new Exception("Is This Reap of the User's DB Records Intentional?"));
				}
				rc &= Reaper.getInstance().reapUser(userId, reapGlobal, preserveFolderIDs, "Reap.User.StateController");
			}
			// Entering STATUS_UNKNOWN arms an offline timer for whatever remains of the offline
			// timeout since the last sync. Example: a 24-hour timeout is 86,400,000 ms; with the
			// last sync 23 hours ago, 3,600,000 ms remain. The listener's sync time is used when
			// positive; otherwise the device record's time is used, which is in seconds and so
			// multiplied by 1000.
			if (deviceState0 != STATUS_UNKNOWN && deviceState1 == STATUS_UNKNOWN) {
				long timeToBeOffline = Configuration.NTS_PUSH_OFFLINE_TIMEOUT.getInt()*60L*60L*1000L;
				if (null != listener && 0 < listener.getLastSyncTime()) {
					timeToBeOffline -= (System.currentTimeMillis() - listener.getLastSyncTime());
				} else {
					SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tsAccountId, devId);
					if (null != r && 0 < r.timeSyncInGud) {
						timeToBeOffline -= (System.currentTimeMillis() - (r.timeSyncInGud*1000));
					}
				}
				// If the timeout has already passed, the remainder is negative and is clamped to
				// one second. The device then still goes offline through the timer thread rather
				// than inside this call.
				if (timeToBeOffline < 1000) {
					timeToBeOffline = 1000;
				}
				// When this timer fires, StateTimerRunnable calls processSymbol with
				// STATUS_UNKNOWN_TIMEOUT, which moves the device from STATUS_UNKNOWN to
				// DEVICE_OFFLINE.
				timerQueue.enqueue(timeToBeOffline, new UserDevicePair(userId, devId));
			} else if (deviceState0 == STATUS_UNKNOWN && deviceState1 != STATUS_UNKNOWN) {
				// remove the timer if we were UNKNOWN and now we are not
				timerQueue.remove(new UserDevicePair(userId, devId));
			}
			// Entering DEVICE_OFFLINE stamps the listener's offline time, which the periodic reap
			// compares with the cleanup timeout. Devices loaded as offline are excluded, so their
			// offline time is not touched on that path.
			if (deviceState0 != DEVICE_OFFLINE && deviceState1 == DEVICE_OFFLINE && symbol != StateController.OFFLINE_DEVICE_LOADED) {
				if (null == listener) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 671, 0, "Listener does not exist for user "
							+ userId + " and device " + devId + ", so it is not possible to move the device into the DEVICE_OFFLINE state", new Exception(
							"who called StateController when the Listener could not be found for this user and device?"));
				} else {
					// Dirty bits are sampled before the change, so setListener is told whether
					// setOfflineTime actually marked anything dirty.
					int existingDirtyBits = listener.getDirtyBits();
					listener.setOfflineTime(System.currentTimeMillis());
					// Any pending discovery entry is taken off the listener and removed from the
					// discovery delay queue, so it is dropped for a device going offline.
					DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
					if (null != dqe) {
						DelayQueue dq = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
						if( null != dq )
							dq.remove(dqe);
					}
					PushServer.getInstance().setListener(listener, "moving into the DEVICE_OFFLINE state", existingDirtyBits != listener.getDirtyBits());
				}
			} else if (deviceState0 == DEVICE_OFFLINE && deviceState1 == DEVICE_ONLINE) {
				if (null == listener) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 699, 0, "Listener does not exist for user "
							+ userId + " and device " + devId + ", so it is not possible to move the device into the DEVICE_ONLINE state", new Exception(
							"who called StateController when the Listener could not be found for this user and device?"));
				} else {
					int existingDirtyBits = listener.getDirtyBits();
					// Coming back online resets the offline time to 0, undoing the stamp made on
					// entering DEVICE_OFFLINE, and the listener is saved in the same way.
					listener.setOfflineTime(0);
					PushServer.getInstance().setListener(listener, "moving into the DEVICE_ONLINE state", existingDirtyBits != listener.getDirtyBits());
				}
			}

			// Registration counts the device and its type. A missing listener is logged with a
			// stack trace that identifies the caller, and nothing is counted.
			if (deviceState0 == DEVICE_NOT_REGISTERED && deviceState1 != DEVICE_NOT_REGISTERED) {
				if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.push", "StateController", "processSymbol", 716, 0,
						"NTS_USER_003", devId, userId);
				if (null == listener) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 719, 0, "Listener does not exist for user "
							+ userId + " and device " + devId + ", so it is not possible to register the device", new Exception(
							"who called StateController when the Listener could not be found for this user and device?"));
				} else {
					Stats.inc("Push.Devices.Total");
					if (null != listenerDeviceType) {
						listener.incStatTypes(listenerDeviceType);
					}
				}
			} else if (deviceState0 != DEVICE_NOT_REGISTERED && deviceState1 == DEVICE_NOT_REGISTERED) {
				if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.push", "StateController", "processSymbol", 736, 0,
						"NTS_USER_004", devId, userId);

				if (null == listener) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 739, 0, "Listener does not exist for user "
							+ userId + " and device " + devId + ", so it is not possible to unregister the device", new Exception(
							"who called StateController when the Listener could not be found for this user and device?"));
				} else {
					// Unregistration reverses the counters, closes out any pending sync statistic
					// and cancels queued discovery for the device.
					Stats.dec("Push.Devices.Total");
					listener.decDeviceSyncPendingStats("StateController"); // close out sync pending stat if applicable
					if (null != listenerDeviceType) {
						listener.decStatTypes(listenerDeviceType);
					}
					DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
					if (null != dqe) {
						DelayQueue dq = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
						if( null != dq )
							dq.remove(dqe);
					}

				}
				// false if they were disconnected due to routing otherwise true
				boolean reapGlobal;
				// For a non-routed removal, the listener is put into the cache and its stored
				// record is deleted. A routed device keeps its stored record and only its cache
				// entry is dropped. In both cases the device reap result is ANDed into rc.
				reapGlobal = (symbol != DEVICE_ROUTED);
				if (reapGlobal) {
					if (Configuration.NTS_DEBUG_STATECONTROLLER_REAP_DEVICE_DB_RECORDS.getBoolean() && XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "processSymbol", 774, 0, "ReapGlobal=true: [" + devId + "]: [" + stateString[deviceState0 >>> 4]
					        + ", " + stateString[userState0 >>> 4] + "] -> [" + stateString[deviceState1 >>> 4] + ", "
					        + stateString[userState1 >>> 4] + "] based on " + symbolString[symbol], new Exception("Is This Reap of the Device's DB Records Intentional?"));
					}
					if (null != listener) {
						ListenerStore.getInstance().saveRecordToCache(listener);
					}
					ListenerStore.getInstance().deleteRecord(userId, devId);
				} else {
					// keep this listener in the db - however, let's delete the cache instance just in case something was cached in memory that was saved
					ListenerStore.getInstance().deleteRecordFromCache(userId, devId);
				}
				rc &= Reaper.getInstance().reapDevice(userId, devId, reapGlobal, "Reap.Device.StateController");
			}
			// DEVICE_ONLINE and STATUS_UNKNOWN both count as online. A move between those two
			// leaves the counter alone, while ONLINE to OFFLINE decrements it.
			if ((deviceState0 != DEVICE_ONLINE && deviceState0 != STATUS_UNKNOWN) && (deviceState1 == DEVICE_ONLINE || deviceState1 == STATUS_UNKNOWN)) {
				Stats.inc("Push.Devices.Online");
			} else if ((deviceState0 == DEVICE_ONLINE || deviceState0 == STATUS_UNKNOWN) && (deviceState1 != DEVICE_ONLINE && deviceState1 != STATUS_UNKNOWN)) {
				Stats.dec("Push.Devices.Online");
			}			

			// A new device registering straight into DEVICE_ONLINE for an already online user
			// leaves the user state unchanged, so the user-transition handling above did not run.
			// A prime sync is started here instead.
			if (userState0 == USER_ONLINE && deviceState0 == DEVICE_NOT_REGISTERED && deviceState1 == DEVICE_ONLINE) {
				handleAdditionalDeviceRegistered(userId);
			}
			return rc;
		} catch (DBConnectionsAllUsedException dbcaue) {
			if (XLog.isLoggable(XLog.INFO)) XLog.zIMPLinfo("com.pelrara.sync.push", "StateController", "processSymbol", 821, 0, dbcaue);
			return false;
		} catch (PersistenceException pe) {
			if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController", "processSymbol", 826, 0, pe);
			return false;
		} finally {
			// Only the call that acquired the latch clears the thread-local and releases it, so a
			// nested call never frees the outer call's latch.
			if (null != latchObjectProcessSymbolOrder) {
				contextProcessSymbol.set(null);
				OrderedLatchManager.getInstance().finish(ORDERED_LATCH_SET_NAME_PROCESS_SYMBOL, latchKey, latchObjectProcessSymbolOrder, true);	
			}			
		}
	}

	private void handleAdditionalDeviceRegistered(String userId) {
		// handle the case where this is not the first device registered with the server and the user just became online
		if (HADRUtil.isHADR() && !MasterMonitor.getInstance().isMonitoring(userId)) { // don't register with monitor if we're already monitoring
			
			// Under HADR, when the user is not yet monitored, monitoring is enabled first. Since
			// handleUserOfflineToOnline always returns true, the change is then submitted in every
			// case, just as in the non-HADR branch.
			if (handleUserOfflineToOnline(userId)) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "handleAdditionalDeviceRegistered", 854, 0, "kicking off primesync for " + userId
						+ " because user was OFFLINE and is now ONLINE");
				ChangeProcessor.getInstance().submitChange(userId);
			}
			
		} else {
			if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController", "handleAdditionalDeviceRegistered", 849, 0, "kicking off primesync for " + userId
					+ " because additional device moved into DEVICE_ONLINE state");
			ChangeProcessor.getInstance().submitChange(userId);
		}
	}
	
	/*
	 * informing the the server is done while holding the lock for this user
	 */
	private boolean handleUserOfflineToOnline(String userId) {
		// Enables master monitoring for the user and reports success. The isMonitoring value is
		// evaluated only when FINEST logging is on.
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "handleUserOfflineToOnline", 867, 0, userId, "isMonitoring="
				+ MasterMonitor.getInstance().isMonitoring(userId));
		MasterMonitor.getInstance().enable(userId);
		return true;
	}

	/*
	 * informing the the server is done while holding the lock for this user
	 */
	private void handleUserOnlineToOffline(String userId, boolean revokeOnly) {
		// Disables monitoring, revoke-only for routed users, and then revokes any pending change
		// for the user.
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "handleUserOnlineToOffline", 880, 0, userId, MasterMonitor.getInstance().isMonitoring(
		        userId));
		MasterMonitor.getInstance().disable(userId, revokeOnly, false);
		ChangeProcessor.getInstance().revokeChange(userId);
	}

	private byte determineDeviceState(byte s0, byte symbol) {
		byte s1 = s0;
		// Switches on the sum of state and symbol. States are multiples of 0x10 and symbols are 0
		// to 11, so each sum identifies exactly one pair. Example: STATUS_UNKNOWN 0x20 plus
		// CHANGE_FLAGS_CLEARED 2 is 0x22, which maps to DEVICE_ONLINE.
		switch (s0 + symbol) {
		// DEVICE_NOT_REGISTERED(0x00), STATUS_UNKNOWN(0x20), DEVICE_OFFLINE(0x30)
		// -> DEVICE_ONLINE(0x10)
		case DEVICE_NOT_REGISTERED + DEVICE_REGISTRATION:
		case DEVICE_NOT_REGISTERED + ONLINE_DEVICE_LOADED:
		case DEVICE_NOT_REGISTERED + DEVICE_CONNECTED:
		case STATUS_UNKNOWN + CHANGE_FLAGS_CLEARED:
		case STATUS_UNKNOWN + DEVICE_CONNECTED:
		case DEVICE_OFFLINE + CHANGE_FLAGS_CLEARED:
		case DEVICE_OFFLINE + DEVICE_CONNECTED:
			s1 = DEVICE_ONLINE;
			break;

		// DEVICE_ONLINE(0x10) -> STATUS_UNKNOWN(0x20)
		case DEVICE_ONLINE + CHANGE_FLAGS_UPDATED:
		case DEVICE_ONLINE + DEVICE_DISCONNECTED:
			s1 = STATUS_UNKNOWN;
			break;

		// DEVICE_ONLINE(0x10), STATUS_UNKNOWN(0x20), DEVICE_OFFLINE(0x30)
		// -> DEVICE_NOT_REGISTERED(0x00)
		case DEVICE_ONLINE + DEVICE_REMOVED:
		case DEVICE_ONLINE + DEVICE_ROUTED:
		case STATUS_UNKNOWN + DEVICE_REMOVED:
		case STATUS_UNKNOWN + DEVICE_ROUTED:
		// DEVICE_OFFLINE_TIMEOUT removes only an offline device. It is sent by the periodic reap
		// for listeners that have stayed offline longer than the cleanup timeout.
		case DEVICE_OFFLINE + DEVICE_OFFLINE_TIMEOUT:
		case DEVICE_OFFLINE + DEVICE_REMOVED:
		case DEVICE_OFFLINE + DEVICE_ROUTED:
			s1 = DEVICE_NOT_REGISTERED;
			break;

		// DEVICE_NOT_REGISTERED(0x00), DEVICE_ONLINE(0x10), STATUS_UNKNOWN(0x20)
		// -> DEVICE_OFFLINE(0x30)
		case DEVICE_NOT_REGISTERED + OFFLINE_DEVICE_LOADED:
		case DEVICE_ONLINE + DEVICE_FORCE_OFFLINE:
		// STATUS_UNKNOWN_TIMEOUT comes from the timer armed when the device entered
		// STATUS_UNKNOWN.
		case STATUS_UNKNOWN + STATUS_UNKNOWN_TIMEOUT:
		case STATUS_UNKNOWN + DEVICE_FORCE_OFFLINE:
			s1 = DEVICE_OFFLINE;
			break;

		// Any other pair keeps the current state, such as a repeated DEVICE_CONNECTED on an online
		// device (0x10 + 9 = 0x19).
		default:
			break;
		}
		return s1;
	}

	/**
	 * Null or empty listeners leave allDevicesNotRegistered true, giving USER_NOT_REGISTERED.
	 * Listener states {OFFLINE, OFFLINE} give USER_OFFLINE. {OFFLINE, NOT_REGISTERED} sets neither
	 * "all" flag but does set the mixed flag, which also gives USER_OFFLINE. Any ONLINE or
	 * STATUS_UNKNOWN device gives USER_ONLINE.
	 */
	private byte determineUserState(String userId, Set<Listener> listeners, byte s0) {
		byte s1 = s0;
		boolean allDevicesOffline = false, allDevicesNotRegistered = true, allDevicesOfflineOrNotRegistered = false, anyDeviceOnlineOrStatusUnknown = false;

		if (listeners != null && !listeners.isEmpty()) {
			allDevicesOffline = true;
			allDevicesOfflineOrNotRegistered = true;
			for (Listener l : listeners) {
				byte state = getDeviceState(userId, l.getDeviceName());
				if (state != DEVICE_OFFLINE)
					allDevicesOffline = false;
				if (state != DEVICE_NOT_REGISTERED)
					allDevicesNotRegistered = false;
				if (state != DEVICE_OFFLINE && state != DEVICE_NOT_REGISTERED)
					allDevicesOfflineOrNotRegistered = false;
				if (state == DEVICE_ONLINE || state == STATUS_UNKNOWN) {
					anyDeviceOnlineOrStatusUnknown = true;
					// This device has already cleared the other three flags before the break, and
					// this flag overrides them below, so stopping early changes no result.
					break;
				}
			}
		}
		if (allDevicesOffline)
			s1 = USER_OFFLINE;
		if (allDevicesNotRegistered)
			s1 = USER_NOT_REGISTERED;

		// the user was not considered offline if no devices had been
		// loaded yet and the user is actually not yet registered

		if (allDevicesOfflineOrNotRegistered) {
			if (!allDevicesOffline && !allDevicesNotRegistered)
				s1 = USER_OFFLINE;
		}

		// this can override the offline state if new devices have been added
		// all devices offline or not registered but one of the devices is
		// actually online
		if (anyDeviceOnlineOrStatusUnknown)
			s1 = USER_ONLINE;

		return s1;
	}

	/**
	 * Timer thread body. It blocks on timerQueue, turns expired UserDevicePair timers into
	 * STATUS_UNKNOWN_TIMEOUT, runs the periodic reap, and exits on the shutdown event.
	 */
	protected final class StateTimerRunnable implements Runnable {
		private Thread runningThread = null;
		private boolean isRunnableRunning = false;
		//Object to use as the lock during shutdown().
		final Object shutdownWaitObj = new Object();

		//Set by shutdown(), which is called from a different thread.
		private boolean bShutdown = false;
		
		//Wait for the StateTimerRunnable thread to finish
		public void shutdown(long msTimeToWait) {
			// Sets the flag and queues a zero-delay shutdown event to wake the thread blocked in
			// dequeue. It then waits on shutdownWaitObj for at most the remaining time. It does
			// not wait when called from the timer thread itself, which would be waiting on its own
			// exit.
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController$StateTimerRunnable", "shutdown", 1005, 0, "Wait up to " + msTimeToWait
					+ "ms");
			long timeStart = System.currentTimeMillis();
			long timeRemaining = msTimeToWait;
			
			bShutdown = true;
			
			//Add the shutdown "message" to the timerQueue so the StateTimerRunnable thread breaks out
			//of any dequeue() or timedDequeue() calls.
			timerQueue.enqueue(0L, DELQ_EVENT_SHUTDOWN);
			
			if(null != runningThread) {
				if(runningThread != Thread.currentThread()) {
					//If the StateTimerRunnable thread is running and this thread is different
					//then wait for the StateTimerRunnable thread to (get to a point where it
					//is willing to) finish.
					if(isRunnableRunning) {
						if(0 < timeRemaining) {
							synchronized(shutdownWaitObj) {
								//Determine the timeRemaining before calling wait so that we don't
								//sleep a little longer than we should in the case where obtaining
								//this lock took a very long time.
								timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
								// Rechecking isRunnableRunning under the lock avoids waiting for a
								// notify that has already happened, because run clears the flag
								// before taking this lock to notify.
								if(isRunnableRunning && 0 < timeRemaining) {
									try {
										shutdownWaitObj.wait(timeRemaining);
									}
									catch(Exception ignore) {
									}
								}
							}
						}
					}
				}
				// If the whole budget was used, the queue contents and the thread's stack are
				// logged to show where it was stuck.
				if((System.currentTimeMillis() - timeStart) >= msTimeToWait) {
					//In the case where it is running but didn't finish in msTimeToWait,
					//let's print some useful information for debugging purposes.
					if(XLog.isLoggable(XLog.WARNING)) XLog.zIMPLwarning("com.pelrara.sync.push", "StateController$StateTimerRunnable", "shutdown", 1038, 0, "Thread " + runningThread.getName() + " took all of or longer than the allotted " + msTimeToWait + "ms to finish.\n" + timerQueue + "\nThread Stack:\n" + ThreadPool.getInstance().getThreadStackByName(9, runningThread.getName()));
				}
				runningThread = null;
			}			
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "StateController$StateTimerRunnable", "shutdown", 1047, 0, "Wait up to " + msTimeToWait
					+ "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");			
		}
		
		public void run() {
			try {
				// A shutdown requested before the thread started makes it return at once. The
				// finally still notifies waiters and, with bShutdown true, does not restart.
				if(bShutdown) {
					return;
				}
				runningThread = Thread.currentThread();
				isRunnableRunning = true;
				Thread.currentThread().setName(runningThread.getName() + "[" + StateController.class.getSimpleName() + "]");
				// The first reap fires after at most five minutes: with a 60-minute interval,
				// min(5, 60) = 5 gives 300,000 ms. Later reaps use the full interval.
				timerQueue.enqueue(Math.min(5, Configuration.NTS_PUSH_REAPINTERVAL.getInt())*60L*1000L, DELQ_EVENT_REAP);
				for(;;) {
					try {
						Object dqo = timerQueue.dequeue();
						if (dqo instanceof UserDevicePair) {
							UserDevicePair udPair = (UserDevicePair) dqo;
							try {
								XLog.setLoggingContext(udPair.userID, udPair.deviceID);
								// The account ID is never read on this path. The timeout symbol
								// can only move STATUS_UNKNOWN to DEVICE_OFFLINE, and the account
								// ID is read only on entry into STATUS_UNKNOWN.
								processSymbol(udPair.userID, 0L, udPair.deviceID, StateController.STATUS_UNKNOWN_TIMEOUT);
							} catch (Exception e) {
								if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1089, 0, e);
								continue;
							} finally {
								XLog.clearLoggingContext();
							}
						} else if (dqo instanceof String) {
							String s = (String) dqo;
							if (DELQ_EVENT_SHUTDOWN.equals(s)) {
								// Breaking out lets the outer finally mark the runnable stopped
								// and wake the thread waiting in shutdown().
								bShutdown = true;
								break; //out of for loop
							} else if (DELQ_EVENT_REAP.equals(s)) {
								try {
									// Selects listeners whose offline time is older than the
									// cleanup window, e.g. 7 days is 604,800,000 ms before now.
									// Each gets DEVICE_OFFLINE_TIMEOUT so it is unregistered and
									// reaped; a failing listener is logged and the rest continue.
									Set<Listener> expiredListeners = ListenerStore.getInstance().getListenersWithOfflineTimeBefore(System.currentTimeMillis() - (24L*Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getInt()*60*60*1000));
									if (null != expiredListeners && !expiredListeners.isEmpty()) {
										if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1117, 0, expiredListeners.size()+" listeners need to be cleaned up at this time.");
										for (Listener listener : expiredListeners) {
											try {
												XLog.setLoggingContext(listener.getUserID(), listener.getDeviceName());
												//clean up the device and user, if necessary
												StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.DEVICE_OFFLINE_TIMEOUT);
											} catch (Exception e) {
												if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1128, 0, e);
												continue;
											} finally {
												XLog.clearLoggingContext();
											}
										}
									} else {
										if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1113, 0, "No listeners need to be cleaned up at this time.");
									}
								} finally {
									// Rescheduling in finally keeps the reap recurring even when
									// the lookup or a listener throws.
									timerQueue.enqueue(Configuration.NTS_PUSH_REAPINTERVAL.getInt()*60L*1000L, DELQ_EVENT_REAP);
								}
							}
						} else {
							if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1146, 0, dqo + " is not one of the expected types");
						}
					} catch (Exception e) {
						// Any other exception is logged and the loop carries on, so one bad item
						// does not end the thread.
						if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1151, 0, e);
						continue; //continue the for loop
					} finally {
						// Per-thread dispatch data is destroyed after every dequeued item,
						// whatever its outcome.
						Dispatch.destroyDispatchThreadData();
					}
				}						
			} finally {
				// Cleared before notifying under the lock, which matches the recheck in
				// shutdown().
				isRunnableRunning = false;
				synchronized(shutdownWaitObj) {
					shutdownWaitObj.notifyAll();
				}
				// If the loop ended without a shutdown while the controller is still running, a
				// replacement runnable is stored in timerRunnable and started on a new pool
				// thread.
				if(false == bShutdown && StateController.this.running) {
					if(XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.push", "StateController$StateTimerRunnable", "run", 1172, 0, StateTimerRunnable.class.getSimpleName() + " is exiting but wasn't shutdown and " + StateController.class.getSimpleName() + " is still running, so a new " + StateTimerRunnable.class.getSimpleName() + " will be started");
					timerRunnable = new StateTimerRunnable();
					ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Restart "+StateController.class.getSimpleName(), null, false, StateController.this.timerRunnable, null, null);
				}
			}
		}
		public String toString() {
			return this.getClass().getSimpleName() + '@' + Integer.toHexString(this.hashCode());		
		}		
	}
	
	//Update StateController if the username of an active device changes.
	public void renameUser(String oldUserName, String newUserName) {
		//Do lock userIdToStateMap and deviceIdToStateMap as users and devices could be getting added.
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "renameUser", 1194, 0, "Old=" + oldUserName, "New=" + newUserName);
		// The user entry moves by exact key. The device map below matches the old name ignoring
		// case, so device entries stored under a differently cased name move too.
		synchronized(userIdToStateMap) {
			Byte byteObj = userIdToStateMap.remove(oldUserName);
			if(null != byteObj) {
				//No need to remove the existing oldUserName key as that was done above when we removed
				//that entry in the map and received the byteObj to use in creating the new.
				userIdToStateMap.put(newUserName, byteObj);
			}
		}
		synchronized(deviceIdToStateMap) {
			//All we know is the oldUserName so we need to iterate through each key to see
			//if it is for this non-canonical username.
			Set<UserDevicePair> keys = deviceIdToStateMap.keySet();
			Set<UserDevicePair> oldUserKeys = new HashSet<UserDevicePair>();
			// Matching keys are collected first and re-keyed afterwards, because changing the map
			// while iterating its key set would break the iteration.
			for(UserDevicePair key : keys) {
				if(key.userID.equalsIgnoreCase(oldUserName)) {
					//The usernames match regardless of case.
					oldUserKeys.add(key);
				}
			}
			if(!oldUserKeys.isEmpty()) {
				if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "StateController", "renameUser", 1219, 0, "Updating the following keys from the old name, " + oldUserName + ", to the the new name, " + newUserName + ": " + oldUserKeys);
				for(UserDevicePair key : oldUserKeys) {
					Byte state = deviceIdToStateMap.remove(key);
					deviceIdToStateMap.put(new UserDevicePair(newUserName, key.deviceID), state);
				}
			}
		}
	}
	
	//Update StateController if the device ID of an active device changes.
	public void renameDevice(String userId, String oldDeviceId, String newDeviceId) {
		//Do lock deviceIdToStateMap as the device could be getting added.
		if(XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "StateController", "renameDevice", 1232, 0, "userId=" + userId, "oldDeviceId=" + oldDeviceId, "newDeviceId=" + newDeviceId);
		// Moves the stored state to the new device ID under the same user; nothing happens when
		// the old pair has no entry.
		synchronized(deviceIdToStateMap) {
			UserDevicePair key = new UserDevicePair(userId, oldDeviceId);
			Byte oldState = deviceIdToStateMap.remove(key);
			if(null != oldState) {
				key = new UserDevicePair(userId, newDeviceId);
				//The previous state value is kept under the new key.
				deviceIdToStateMap.put(key, oldState);
			}			
		}
	}
	
	/**
	 * Returns a new set of users whose state masks to USER_ONLINE: 0x50 & 0x50 = 0x50 matches,
	 * while USER_OFFLINE gives 0x60 & 0x50 = 0x40 and does not. The set is filled under the lock,
	 * so callers can iterate it freely.
	 */
	public Set<String> getOnlineUsers() {
		//Let's get the set of keys from userIdToStateMap that are ONLINE.
		Set<String> users = new HashSet<String>();
		synchronized(userIdToStateMap) {
			Iterator<Map.Entry<String, Byte>> i = userIdToStateMap.entrySet().iterator();
			while(i.hasNext()) {
				Map.Entry<String, Byte> e = i.next();
				String key = e.getKey();
				Byte value = e.getValue();
				if(StateController.USER_ONLINE == (value.byteValue() & StateController.USER_ONLINE)) {
					users.add(key);
				}
			}
		}
		return users;
	}
}
