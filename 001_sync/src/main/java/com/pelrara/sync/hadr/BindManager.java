package com.pelrara.sync.hadr;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * There is a small time window where we want to avoid having a user bind to a
 * TS so that we can have a user bound to a new TS while the old TS's NTS
 * Monitor Service is processing a user update. This class manages the necessary
 * state to support that.
 */
public class BindManager {

	/***************************************************************************
	 * Class BindTime
	 * 
	 * - Capture the relevant timings for a single user.
	 * 
	 * - The assumption is that there will only ever be a single thread working
	 * on a user at a time, regardless of whether it's from the same server
	 * (multi-thread) or from a different server, and it's always one thread
	 * doing the entire job (from the time they get the user until they finish).
	 */
	public class BindTime {

		private static final String format = "MM/dd HH:mm:ss.SSS";

		// cache the SimpleDateFormat object, but guard for multi-thread stuff
		private SimpleDateFormat sdfDate = null;

		private final String userId;
		private final String threadStr;
		private final long timeCreated;
		private long timeAwaitConfirmationCompleted = 0;

		// cached milliseconds remaining, -1 until first calculated
		private long timeRemaining = -1;

		BindTime(String _userId, long timeCallerStarted, long _timeAwaitConfirmationCompleted) {
			userId = _userId;
			threadStr = Thread.currentThread().getName();
			// A zero caller start time means the caller has none, so the creation moment is used
			// instead; later calls compare their start time against this value.
			timeCreated = ((0 == timeCallerStarted) ? System.currentTimeMillis() : timeCallerStarted);
			timeAwaitConfirmationCompleted = _timeAwaitConfirmationCompleted;
			// With the await-confirmation feature off and no completion time supplied,
			// confirmation is treated as done at creation, so only the post-confirmation delay
			// applies.
			if ((0 == timeAwaitConfirmationCompleted) && (!Gatekeeper.LOAD_BALANCING_AWAIT_CONFIRMATION.isFeatureEnabled(userId))) {
				timeAwaitConfirmationCompleted = timeCreated;
			}
		}

		protected String getUserId() {
			return userId;
		}

		protected String getThreadStr() {
			return threadStr;
		}

		protected long getTimeCreated() {
			return timeCreated;
		}

		protected long getTimeAwaitConfirmationCompleted() {
			return timeAwaitConfirmationCompleted;
		}

		/**
		 * Set the time that the await confirmation completed if the input
		 * caller's calculated time started is not less than the member's
		 * created time -- i.e. we only want the caller of an object that's
		 * already been created to set this information, not to have it set by
		 * another thread that's outdated on the object.
		 * 
		 * @param timeCallerStarted
		 * @param _timeAwaitConfirmationCompleted
		 * @return true if they set it, else false
		 */
		protected boolean setTimeAwaitConfirmationCompleted(long timeCallerStarted, long _timeAwaitConfirmationCompleted) {
			// Only a caller that started at or after this object's creation may set the time; an
			// older caller is working from a replaced entry.
			if (timeCallerStarted >= timeCreated) {
				timeAwaitConfirmationCompleted = _timeAwaitConfirmationCompleted;
				return true;
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.hadr", "BindManager$BindTime", "setTimeAwaitConfirmationCompleted", 88, 0,
						"The caller is trying to set the await confirmation completed time, but this object was created at " + timeCreated + " and the caller's working on the object created at time " + 
							timeCallerStarted + ", so this set will be ignored");
			}
			return false;
		}

		/**
		 * Return the minimum milliseconds remaining before we can allow the
		 * user to bind and/or process, using the cached value if there is one
		 * 
		 * @return milliseconds remaining, 0 means no more wait
		 */
		public long getMinTimeRemaining() {
			return getMinTimeRemaining(false);
		}

		/**
		 * Return the number of milliseconds remaining before we can allow the
		 * user to bind and/or process
		 * 
		 * @return milliseconds remaining, 0 means no more wait
		 */
		protected long getMinTimeRemaining(boolean isRecalculate) {

			// The cached value is returned even if time has since passed, so callers that need a
			// fresh answer must pass true.
			if (-1 != timeRemaining && !isRecalculate) {
				return timeRemaining;
			}

			// check for our make-it-work clause, in which we might have been flipped off or changed from
			// last time
			if ((0 == timeAwaitConfirmationCompleted) && ((System.currentTimeMillis() - (Configuration.NTS_SERVER_MONITOR_USERS_UPDATED_TIMEOUT.getInt() * 1000L)) >= timeCreated)) {
				timeAwaitConfirmationCompleted = timeCreated + (Configuration.NTS_SERVER_MONITOR_USERS_UPDATED_TIMEOUT.getInt() * 1000L);
			}

			// we have a wait, make sure we've reached the minimum wait period
			if (0 != timeAwaitConfirmationCompleted) {
				final long timeSinceConfirmed = System.currentTimeMillis() - timeAwaitConfirmationCompleted;
				// Any confirmed entry reaches zero once the delay has elapsed, whether or not
				// delays are enabled.
				if (timeSinceConfirmed >= Configuration.NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_DELAY.getLong()) {
					timeRemaining = 0;
					return timeRemaining;
				}
				if ((Configuration.NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_USE_DELAY.getBoolean()) && (Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled())) {
					// Example: a delay of 5000 ms and 1200 ms since confirmation leaves 3800 ms.
					timeRemaining = Configuration.NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_DELAY.getLong() - timeSinceConfirmed;
					return timeRemaining;
				} else {
					timeRemaining = 0;
					return timeRemaining;
				}
			}

			// 0 == timeAwaitConfirmationCompleted, feature on or off
			if ((Configuration.NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_USE_DELAY.getBoolean()) && (Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled())) {
				timeRemaining = Configuration.NTS_ACTIVE_ACTIVE_MONITOR_USERS_UPDATED_DELAY.getLong();
				return timeRemaining;
			} else {
				// if the delays are turned off, still wait 1 second
				timeRemaining = 1000;
				return timeRemaining;
			}
		}

		@Override
		public String toString() {
			// SimpleDateFormat is not thread safe, so the cached instance is created and used only
			// while holding this object's lock.
			synchronized (this) {
				if (null == sdfDate) {
					sdfDate = new SimpleDateFormat(format, Locale.ENGLISH);
				}

				return "BindTime{userId=" + userId + ", thread=" + threadStr + ", timeCreated=" + sdfDate.format(new Date(timeCreated)) + ", timeAwaitConfirmationCompleted=" +
						((0 == timeAwaitConfirmationCompleted) ? "0" : sdfDate.format(new Date(timeAwaitConfirmationCompleted))) + "}";
			}
		}
	}

	/***************************************************************************
	 * CLASS BindManager
	 * 
	 * main
	 */

	private final Map<String, BindTime> mapBindTimes = new HashMap<String, BindTime>();
	/**
	 * Single shared instance; all threads coordinate binds through the one map guarded by its own
	 * lock.
	 */
	private final static BindManager instance = new BindManager();

	protected BindManager() {
	}

	public static BindManager getInstance() {
		return instance;
	}

	/**
	 * Clear the entire bind manager
	 */
	public void clearAll() {
		synchronized (mapBindTimes) {
			mapBindTimes.clear();
		}
	}

	/**
	 * Clear mapBindTimes for the input user. To be used by an NTS server when
	 * it has completed processing a monitor for a user.
	 * 
	 * @param userID
	 *            - the user to cleanup
	 */
	public void clearUser(String userID) {
		if (null == userID) {
			return;
		}
		synchronized (mapBindTimes) {
			mapBindTimes.remove(userID);
		}
	}

	/**
	 * Get the bind time object for the input user id
	 * 
	 * @param userId
	 * @return the bind time, or null if there is none or it has expired
	 */
	public BindTime getBindTime(String userId) {
		if (null == userId) {
			return null;
		}
		BindTime bt = null;
		synchronized (mapBindTimes) {
			bt = mapBindTimes.get(userId);
		}
		// The expiry check runs outside the map lock and recalculates, so an expired entry is
		// removed and null is returned instead of a stale wait.
		return removeBindTimeIfExpired(bt);
	}

	/**
	 * Set the bind time information for the user. This is likely called from an
	 * NTS server to reflect that the other TS has acknowledged a NowMonitor
	 * command, but if "isCreateIfNotExists", then it can also be called by the
	 * TS registering the user bind.
	 * 
	 * @param userId
	 * @param isCreateIfNotExists
	 * @param timeCallerStarted
	 * @param timeAwaitConfirmationCompleted
	 * @return true if it was created or timeAwaitConfirmationCompleted was set,
	 *         else false
	 */
	public boolean setBindTime(String userId, boolean isCreateIfNotExists, long timeCallerStarted, long timeAwaitConfirmationCompleted) {
		// Outside HADR nothing is recorded, so getBindTime returns null for every user.
		if (!HADRUtil.isHADR() || (null == userId)) {
			return false;
		}

		BindTime bt = null;
		boolean rv = true;
		synchronized (mapBindTimes) {
			bt = mapBindTimes.get(userId);
			if (null == bt) {
				// if they want to create non-existent
				if (isCreateIfNotExists) {
					bt = new BindTime(userId, timeCallerStarted, timeAwaitConfirmationCompleted);
					mapBindTimes.put(userId, bt);
				} else {
					// no object, and they don't want to create
					return false;
				}
			} else {
				// there is an object, but if they want to (re)create, we have to check that
				// if our creation time is later than their calculated caller started time,
				// then we need to recreate because the caller object is later than our object
				if (isCreateIfNotExists && (bt.getTimeCreated() < timeCallerStarted)) {
					bt = new BindTime(userId, timeCallerStarted, timeAwaitConfirmationCompleted);
					mapBindTimes.put(userId, bt);
				} else {
					// if the caller's calculated caller started time was before our object creation time,
					// then they do not have a current view of true entries, and somebody else already did
					// (re/)create
					rv = bt.setTimeAwaitConfirmationCompleted(timeCallerStarted, timeAwaitConfirmationCompleted);
				}
			}
		}
		// Runs after the lock is released; a freshly created entry can be removed at once if it
		// already needs no wait.
		removeBindTimeIfExpired(bt);
		return rv;
	}

	/**
	 * To keep the store from growing indefinitely, check our binding time
	 * remaining, and if <= 0, we can remove the user from the store, and then
	 * return null
	 * 
	 * @param bt
	 * @return the input bind time, or null if it has expired
	 */
	private BindTime removeBindTimeIfExpired(BindTime bt) {
		if ((null != bt) && (0 >= bt.getMinTimeRemaining(true))) {
			synchronized (mapBindTimes) {
				mapBindTimes.remove(bt.getUserId());
			}
			return null;
		}
		return bt;
	}

	/**
	 * Print out the bind manager data for all users into the tell command
	 * 
	 * @param tellCmd
	 */
	public void printStatus(AbstractAddinCommand tellCmd) {
		synchronized (mapBindTimes) {

			tellCmd.printMessage("-- Bind Manager (" + new Date() + ") (" + mapBindTimes.size() + " entries) --");
			tellCmd.flushOutputStream();
			if (mapBindTimes.isEmpty()) {
				return;
			}

			// Keys are copied so sorting does not touch the map's key set; a failed sort still
			// prints in map order.
			List<String> keys = new ArrayList<String>();
			keys.addAll(mapBindTimes.keySet());
			try {
				Collections.sort(keys);
			} catch (Exception e) {
				final String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.hadr", "BindManager", "printStatus", 327, 0, msg, e);
				}
				tellCmd.printMessage(msg);
				// just continue
			}
			for (String key : keys) {
				// cannot be null
				BindTime bt = mapBindTimes.get(key);
				if (null == bt) {
					continue;
				}
				tellCmd.printMessage("   " + bt);
			}
		}
	}

	/**
	 * Print out the bind timer data for the input user into the tell command
	 * 
	 * @param tellCmd
	 * @param userId
	 */
	public void printUserStatus(AbstractAddinCommand tellCmd, String userId) {
		if ((null == userId) || (userId.isEmpty())) {
			return;
		}
		BindTime bt = getBindTime(userId);
		if (null == bt) {
			return;
		}
		// Uses getBindTime, so an expired entry is removed and nothing is printed for it.
		tellCmd.printMessage("");
		tellCmd.printMessage(bt.toString());
	}
}
