package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.ChangeCounter;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.TSS.Util.PrimeSync;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.ContentManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectUsersNotPrimeSyncedSince;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.SyncWaitManager;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Processes changes in mail, calendar, or contacts for a user.
 * Kicks off prime syncs and pushes the resulting changes to the user's devices.
 * <p>
 * When the {@code ChangeProcessor} is shut down,
 * any remaining prime sync calls are dropped.
 * </p>
 */
public final class ChangeProcessor
{

	/**
	 * The {@code DelayQueue} that enforces any necessary delays
	 * before a user is processed by the {@code ChangeProcessor}.
	 */
	protected final DelayQueue usersWithChangesQueue = new DelayQueue("ChangeProcessor");

	/**
	 * The {@code Latch} for the {@code usersWithChangesQueue}.
	 */
	protected final Latch usersWithChangesQueueLatch = new Latch("ChangeProcessor");

	/**
	 * The object that dequeues the {@code usersWithChangesQueue}
	 * using its {@code dequeue()} method.
	 * <p>
	 * This object is recreated on {@code startup()}
	 * and set to null on {@code shutdown(long)}.
	 * </p>
	 *
	 * @see #startup()
	 * @see #shutdown(long)
	 */
	ProcessChangeRunnable processChangeRunnable = null;

	/**
	 * Whether the {@code ChangeProcessor} is currently running.
	 */
	boolean running = false;

	/**
	 * Used to prevent multiple threads manipulating the first-syncs-running sets
	 * which limit the number of concurrent first-syncs allowed to run.
	 */
	final Object LOCK_COUNT_FIRST_SYNCS_RUNNING = new Object();


	/**
	 * The users currently running a first-sync.
	 * Up to <code>NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT</code> first-syncs are allowed to run.
	 */
	Set<String> setFirstSyncsRunningTotal = new HashSet<String>();

	/**
	 * The users with an HTMO device currently running a first-sync.
	 * Only added to when a new HTMO first-sync is allowed to run.
	 * Up to <code>NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT</code> first-syncs are allowed to run.
	 */
	Set<String> setFirstSyncsRunningHTMO = new HashSet<String>();

	/**
	 * The name of the primesyncTimer userId.
	 */
	private static final String USERID_PRIME_SYNC_TIMER = "primeSyncTimer";

	/**
	 * The name of the shutdown userId.
	 */
	private static final String USERID_SHUTDOWN = "shutdown";

	/**
	 * The singleton instance of the {@code ChangeProcessor}.
	 */
	private static final ChangeProcessor instance = new ChangeProcessor();

	/**
	 * Gets the singleton instance of the {@code ChangeProcessor}.
	 *
	 * @return the {@code ChangeProcessor}
	 */
	public static ChangeProcessor getInstance()
	{
		return instance;
	}

	/**
	 * Hides the constructor.
	 */
	private ChangeProcessor()
	{
	}

	/**
	 * Performs a check to see if the {@code ChangeProcessor} is currently running
	 * and if not throws a {@link RuntimeException}.
	 */
	private void checkIfRunning()
	{
		if (!running)
		{
			throw new RuntimeException("ChangeProcessor: called when not running");
		}
	}

	/**
	 * Starts up the {@code ChangeProcessor}.
	 * <p>
	 * The main queue processor thread is created
	 * and started.
	 * </p>
	 *
	 * @return          <code>true</code> if the {@code ChangeProcessor} successfully started,
	 *                  <code>false</code> if not
	 */
	public boolean startup()
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "startup", 117, 0);
		}

			MainTaskUtil.setInitializationStatusMessage(null, true);

		// A fresh runnable is made on every startup because a runnable that was shut down refuses
		// to run again.
		processChangeRunnable = new ProcessChangeRunnable();
		// Thread pool type 9 is the same type used to look up this thread's stack in
		// ProcessChangeRunnable.shutdown.
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "ChangeProcessor", null, false, processChangeRunnable, null, null);
		// The flag is set after the thread is handed off. run() itself still waits for loading to
		// complete before serving entries.
		running = true;

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "startup", 124, 0);
		}

		return running;
	}

	/**
	 * Shuts down the {@code ChangeProcessor}
	 * by cleaning up internal data such as the change queue.
	 * <p>
	 * The main queue processor thread is stopped.
	 * </p>
	 *
	 * @param msTimeToWait     the number of milliseconds to give active threads
	 *                         to finish before shutting down anyway
	 */
	public void shutdown(final long msTimeToWait)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "shutdown", 130, 0,
					"Wait up to " + msTimeToWait + "ms");
		}

		final long timeStart = System.currentTimeMillis();
		// Clearing the flag first makes submitChange, revokeChange and notifyLogout throw from now
		// on, and it keeps the exiting runnable from restarting itself.
		running = false;

		if (null != processChangeRunnable)
		{
			processChangeRunnable.shutdown(msTimeToWait);
			processChangeRunnable = null;
		}

		// All waiters are released with failure before the queue is emptied, so nobody blocks on a
		// prime sync that will now never run.
		usersWithChangesQueueLatch.finishAll(false);
		// Entries still queued are dropped; their prime syncs do not run.
		usersWithChangesQueue.clear();

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "shutdown", 140, 0,
					"Wait up to " + msTimeToWait + "ms",
					"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Prints the status of the ChangeProcessor
	 * @param tellCmd   the command to print the status to
	 */
	void printStatus(AbstractAddinCommand tellCmd)
	{
		tellCmd.printMessage("########## Change Processing (" + new Date() + ") ##########");
		tellCmd.printMessage("Description: List of users running first sync prime syncs and "
				+ "list of the users with detected changes in the mail database for which a prime sync needs to be run.");
		tellCmd.printMessage("Running: " + running);
			{
			tellCmd.flushOutputStream();
			synchronized (LOCK_COUNT_FIRST_SYNCS_RUNNING)
			{

				tellCmd.printMessage("Running First Sync Prime Syncs Total: " + setFirstSyncsRunningTotal);
				tellCmd.printMessage("Running First Sync Prime Syncs HTMO: " + setFirstSyncsRunningHTMO);
			}
		}

		tellCmd.printMessage("-- usersWithChangesQueue (" + usersWithChangesQueue.getName() + ") --");
		tellCmd.flushOutputStream();
		usersWithChangesQueue.printStatus(tellCmd);
	}

	/**
	 * Prints the change processsing status for a specific user
	 * @param tellCmd   the command to print the status to
	 * @param userId    the user to print the status for
	 */
	void printUserStatus(AbstractAddinCommand tellCmd, String userId)
	{
		tellCmd.printMessage("----- Change Processing Info -----");
		if(usersWithChangesQueue.contains(userId)){
			tellCmd.printMessage("There is a primesync queued up for " + userId);
		}
		else{
			tellCmd.printMessage("There is not a primesync queued up for " + userId);
		}
	}

	/**
	 * Waits, up to the specified timeout, for a pending prime sync
	 * for the userId to finish.
	 *
	 * @param userId    the user whose pending prime sync to wait for
	 * @param timeout   the maximum time to wait
	 *
	 * @return <code>true</code> if there is no pending prime sync
	 * 		or the pending prime sync succeeded, else <code>false</code>
	 */
	boolean latchPendingPrimeSync(String userId, long timeout)
	{
		Object latchRc = usersWithChangesQueueLatch.latch(userId, timeout);
		// A null result means no latch was open for the user, which counts the same as a
		// successful prime sync.
		return ((null == latchRc || latchRc.equals(Boolean.TRUE)));
	}

	/**
	 * Submits a user to be prime synced.
	 *
	 * @param userId   the userId to prime sync
	 */
	public void submitChange(final String userId)
	{
		submitChange(userId, 0);
	}

	/**
	 * Submits a user to be prime synced.
	 *
	 * @param userId   the userId to prime sync
	 * @param delay    the number of milliseconds to delay before the user is prime synced
	 */
	public void submitChange(final String userId, final long delay)
	{
		checkIfRunning();

		final long timeStart = System.currentTimeMillis();
		// The entry trace is only written for delayed submissions, which keeps the frequent
		// zero-delay path quiet.
		if ((0 != delay) && XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "submitChange", 208, 0,
					"delay=" + delay + "ms");
		}

		synchronized (usersWithChangesQueue)
		{
			// The latch is started before the enqueue so a caller of latchPendingPrimeSync can
			// wait on it as soon as the user is queued. The returned flag says whether this call
			// created the latch, which decides below whether this call may finish it.
			boolean bStartedLatch = usersWithChangesQueueLatch.start(userId);
			// The delay is shortened by the time spent waiting for the queue lock, so the user
			// still becomes due about "delay" ms after the call. For example, a 5000 ms delay with
			// 3 ms spent getting here is enqueued with 4997 ms. A zero delay can become slightly
			// negative this way.
			if (usersWithChangesQueue.enqueue(delay - (System.currentTimeMillis() - timeStart), userId))
			{
				Stats.inc("PrimeSync.Count.InQueue");
			}
			else
			{
				// The same userId is already in the queue.
				// So we need to finish the latch since we won't actually run the prime sync
				if (bStartedLatch)
				{
					// Only a latch this call created is finished; a latch already opened for the
					// queued entry stays open until that entry's prime sync ends.
					usersWithChangesQueueLatch.finish(userId, false);
				}
			}
		}
	}

	/**
	 * Removes any pending prime sync "changes" for the specified {@code userId}.
	 *
	 * @param userId   the userId whose pending prime sync to remove
	 */
	public void revokeChange(final String userId)
	{
		checkIfRunning();

		synchronized (usersWithChangesQueue)
		{
			if (usersWithChangesQueue.remove(userId))
			{
				// Only finish this one if there isn't a prime sync running now
				int[] threadTypesPS = new int[] {ThreadPool.THREAD_TYPE_PS};
				// When a prime sync thread is already running for the user, that thread finishes
				// the latch itself, so finishing it here would release waiters before their prime
				// sync ends.
				if (!ThreadPool.getInstance().hasThreadForUser(threadTypesPS, userId, null, true, false, null))
				{
					usersWithChangesQueueLatch.finish(userId, false);
				}
				// This balances the increment made when the entry was queued; it only runs when an
				// entry was actually removed.
				Stats.dec("PrimeSync.Count.InQueue");
			}
		}
	}

	/**
	 * Notifies NTS of a user logout being detected.
	 * If there is a prime sync waiting in the {@code usersWithChangesQueue},
	 * then since the user is logged out, the prime sync must be done immediately.
	 *
	 * @param userId   the userId that logged out
	 * @param bMovePendingPSToNow   <code>true</code> if the queue's pending prime sync
	 *                              needs to be run now, else <code>false</code>
	 */
	public void notifyLogout(final String userId, boolean bMovePendingPSToNow)
	{
		checkIfRunning();
		if (bMovePendingPSToNow && !Dispatch.isQuitRequested())
		{
			// If there is already a waiting delayed prime sync for the user,
			// move it to the front of the queue to run now.
			synchronized (usersWithChangesQueue)
			{
				if (usersWithChangesQueue.remove(userId))
				{
					// Removing and re-adding with delay 0 puts the entry due now; nothing is
					// queued if no prime sync was pending for the user.
					if (usersWithChangesQueue.enqueue(0, userId))
					{
						// Restarts the latch in case the remove dropped it, so waiters still see
						// this prime sync as pending.
						usersWithChangesQueueLatch.start(userId);

						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "notifyLogout", 289, 0,
									"Pending PS was moved to the front of the queue to run now.");
						}
					}
				}
			}
		}
	}

	/**
	 * Tries to start a first-sync for the specified user
	 *  if fewer than the allowed number of first-syncs are running.
	 * <p>
	 * Users with an HTMO device are limited by <code>NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT</code>
	 * as well as by <code>NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT</code>;
	 * all other users only by <code>NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT</code>.
	 * </p>
	 *
	 * <b>The caller must call {@link #finishFirstSync(String)}
	 * for any true return, or the first-syncs running will not be tracked correctly.</b>
	 *
	 * @param       userId  the userId to start a first-sync for
	 * @param       typeStr the type passed on to the concurrent first sync usage text
	 *                      when the first-sync is not allowed
	 *
	 * @return      <code>true</code> if a first-sync is allowed to run
	 * 				at this time, else <code>false</code>
	 */
	public boolean startFirstSync(final String userId, final String typeStr)
	{
		if ( (null == userId) || userId.isEmpty() )
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 301, 0,
						"userId must be non-empty and is \"" + userId + "\".", new Exception("Check the Caller"));
			}
			return false;
		}

		boolean ret = false;

		int countTotal = 0;
		int countHTMO = 0;

		// The kind of device only matters if the HTMO limit is lower than the total limit.
		final boolean isCheckHTMO =
				(Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT.getInt()
						< Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT.getInt());

		boolean isUserHTMO = false;
		if (isCheckHTMO)
		{
			// The device lookup runs outside the first-sync lock so the lock is held only for the
			// set checks.
			isUserHTMO = userHasHTMODevice(userId);
		}

		synchronized (LOCK_COUNT_FIRST_SYNCS_RUNNING)
		{
			if (isCheckHTMO && isUserHTMO)
			{
				// Either allow the first-sync
				//   (since not too many first-syncs are running)
				//   or prevent it from proceeding.
				final int configFirstSyncMaxIMSMOCount = Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT.getInt();
				final int configFirstSyncMaxTotalCount = Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT.getInt();
				final int currFirstSyncsRunningHTMOCount = setFirstSyncsRunningHTMO.size();
				final int currFirstSyncsRunningTotalCount = setFirstSyncsRunningTotal.size();

				// An HTMO user needs room under both limits. For example, with an HTMO limit of 2,
				// a total limit of 5, and 2 HTMO first-syncs running, the user is refused even
				// though only 2 of 5 total slots are used.
				if ( (currFirstSyncsRunningHTMOCount < configFirstSyncMaxIMSMOCount)
						&& (currFirstSyncsRunningTotalCount < configFirstSyncMaxTotalCount))
				{
					// Ok to allow first-sync to proceed
					ret = true;

					// A failed add means the same user was already counted. The call still returns
					// true and the sets do not grow, so a single finishFirstSync removes the user.
					if (!setFirstSyncsRunningTotal.add(userId))
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 326, 0,
									userId + " is already in setFirstSyncsRunningTotal, so it could not be added again.  "
											+ setFirstSyncsRunningTotal, new Exception("Check the Caller"));
						}
					}

					if (!setFirstSyncsRunningHTMO.add(userId))
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 335, 0,
									userId + " is already in setFirstSyncsRunningHTMO, so it could not be added again.  "
											+ setFirstSyncsRunningHTMO, new Exception("Check the Caller"));
						}
					}
				}
				else
				{
					// The refusal is recorded against the HTMO limit, since that branch was the
					// one checked.
					ContentManager.updateConcurrentFirstSyncUsageText(typeStr, "HTMO_Count");
					// Prevent first-sync from proceeding
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 346, 0,
								"First Sync is not allowed at this time as only "
										+ configFirstSyncMaxIMSMOCount
										+ " first syncs for HTMO devices and "
										+ configFirstSyncMaxTotalCount
										+ " first syncs for all devices are allowed to be running concurrently, so this prime sync will need to be retried later."
										+ "  Currently running HTMO prime syncs=" + setFirstSyncsRunningHTMO + ".   Currently running Total prime syncs=" + setFirstSyncsRunningTotal + ".");
					}
				}
			}
			else
			{
				// Otherwise this device is not HTMO, or the kind of device doesn't matter,
				//  so only count against the Total device count limit
				final int configFirstSyncMaxTotalCount = Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT.getInt();
				final int currFirstSyncsRunningTotalCount = setFirstSyncsRunningTotal.size();

				if (currFirstSyncsRunningTotalCount < configFirstSyncMaxTotalCount)
				{
					// Ok to allow first-sync to proceed
					ret = true;

					if (!setFirstSyncsRunningTotal.add(userId))
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 363, 0,
									userId + " is already in setFirstSyncsRunningTotal, so it could not be added again.  "
											+ setFirstSyncsRunningTotal, new Exception("Check the Caller"));
						}
					}
				}
				else
				{
					ContentManager.updateConcurrentFirstSyncUsageText(typeStr, "Total_Count");
					// Prevent first-sync from proceeding
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 374, 0,
								"First Sync is not allowed at this time as only "
										+ configFirstSyncMaxTotalCount
										+ " first syncs for all devices are allowed to be running concurrently, so this prime sync will need to be retried later."
										+ "  Currently running prime syncs=" + setFirstSyncsRunningTotal + ".");
					}
				}
			}

			// The sizes are taken inside the lock so the stats reflect one consistent moment.
			countTotal = setFirstSyncsRunningTotal.size();
			countHTMO = setFirstSyncsRunningHTMO.size();
		}

		// Update stats only when a first-sync is allowed to proceed
		if (ret)
		{
			// Stats are only updated when a slot was taken, because a refusal leaves the sets
			// unchanged.
			Stats.setStat("PrimeSync.Running.FirstSyncs.Total", countTotal);
			if (isCheckHTMO && isUserHTMO)
			{
				Stats.setStat("PrimeSync.Running.FirstSyncs.HTMO", countHTMO);
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "startFirstSync", 394, 0,
					ret,
					"userId=" + userId,
					"isCheckHTMO=" + isCheckHTMO, "isUserHTMO=" + isUserHTMO,
					"countTotal=" + countTotal, "countHTMO=" + countHTMO);
		}

		return ret;
	}

	/**
	 * Indicates that a first-sync finished for the specified user,
	 * so the user is removed from the first-syncs-running sets.
	 * <p>
	 * This assumes that {@code startFirstSync(String, String)} was called for this user
	 * previously and that it returned {@code true}.
	 * </p>
	 *
	 * @param       userId  the userId to finishFirstSync
	 */
	public void finishFirstSync(final String userId)
	{

		if ( (null == userId) || userId.isEmpty() )
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "finishFirstSync", 408, 0,
						"userId must be non-empty and is \"" + userId + "\".", new Exception("Check the Caller"));
			}
			return;
		}
		int countTotal = 0;
		int countHTMO = 0;

		// The kind of device only matters if the HTMO limit is lower than the total limit.
		final boolean isCheckHTMO =
				(Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_IMSMO_COUNT.getInt()
						< Configuration.NTS_PRIMESYNC_FIRST_SYNCS_MAX_TOTAL_COUNT.getInt());

		boolean isUserHTMO = false;
		if (isCheckHTMO)
		{
			isUserHTMO = userHasHTMODevice(userId);
		}

		synchronized (LOCK_COUNT_FIRST_SYNCS_RUNNING)
		{
			if (isCheckHTMO && isUserHTMO)
			{
				if (!setFirstSyncsRunningHTMO.remove(userId))
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "finishFirstSync", 425, 0,
								userId + " was not in setFirstSyncsRunningHTMO, so it could not be removed.  "
										+ setFirstSyncsRunningHTMO, new Exception("Check the Caller"));
					}
				}
			}

			// Removal from the total set is unconditional, matching startFirstSync, which always
			// adds to it on success.
			if (!setFirstSyncsRunningTotal.remove(userId))
			{
				if (XLog.isLoggable(XLog.SEVERE))
				{
					XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "finishFirstSync", 431, 0,
							userId + " was not in setFirstSyncsRunningTotal, so it could not be removed.  "
									+ setFirstSyncsRunningTotal, new Exception("Check the Caller"));
				}
			}

			countTotal = setFirstSyncsRunningTotal.size();
			countHTMO = setFirstSyncsRunningHTMO.size();
		}

		Stats.setStat("PrimeSync.Running.FirstSyncs.Total", countTotal);
		if (isCheckHTMO && isUserHTMO)
		{
			Stats.setStat("PrimeSync.Running.FirstSyncs.HTMO", countHTMO);
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "finishFirstSync", 445, 0,
					"userId=" + userId,
					"isCheckHTMO=" + isCheckHTMO, "isUserHTMO=" + isUserHTMO,
					"countTotal=" + countTotal, "countHTMO=" + countHTMO);
		}
	}

	/**
	 * Determines if the specified user has an Outlook (HTMO) device.
	 *
	 * @param	userId  the userId to check
	 *
	 * @return	<code>true</code> if the user has an Outlook device, else <code>false</code>
	 */
	private boolean userHasHTMODevice(String userId)
	{
		// A user with no listeners has no devices to check, so the result is false.
		Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
		for (Listener listener : listeners)
		{
			// The device type can be unknown for a listener, and such a listener is not counted as
			// HTMO.
			DeviceType devType = listener.getDeviceTypeFromUserCacheManager();
			// devType may be null
			if ((null != devType)
					&& (devType.isOutlookDevice()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The class that dequeues from {@link ChangeProcessor#usersWithChangesQueue}
	 * (returning a user when it's time)
	 * to process a user's prime sync.
	 */
	protected final class ProcessChangeRunnable
		implements Runnable
	{
		/**
		 * The thread object for the thread running this {@code Runnable}.
		 */
		private Thread runningThread = null;

		/**
		 * Whether or not this {@code Runnable} is currently running
		 * ({@code true} means it's running and {@code false} means it's not).
		 */
		private boolean isRunnableRunning = false;

		/**
		 * The object that another thread waits on in {@link #shutdown(long)}
		 * for this {@code ProcessChangeRunnable}'s thread to finish.
		 */
		final Object shutdownWaitObj = new Object();

		/**
		 * Gets set to true to indicate that shutdown() was called,
		 * so the task does not start up again.
		 */
		private boolean bShutdown = false;

		/**
		 * Shuts down the {@code ProcessChangeRunnable}.
		 * <p>
		 * The main queue processor thread is stopped.
		 * </p>
		 *
		 * @param msTimeToWait     the number of milliseconds to give active threads
		 *                         to finish before shutting down anyway
		 */
		public void shutdown(final long msTimeToWait)
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "shutdown", 477, 0,
						"Wait up to " + msTimeToWait + "ms");
			}

			final long timeStart = System.currentTimeMillis();
			long timeRemaining = msTimeToWait;

			bShutdown = true;
			// Wake up the thread waiting on the queue so it sees the shutdown entry.
			synchronized (usersWithChangesQueue)
			{
				// The shutdown entry has delay 0, so the blocking dequeue in run() returns at once
				// and ends the loop instead of sleeping until the next real entry is due.
				usersWithChangesQueue.enqueue(0, USERID_SHUTDOWN);
			}

			timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);

			if (null != runningThread)
			{
				// Never wait from the processor's own thread, since it would be waiting for itself
				// to finish. Also skip the wait if the time budget is already spent.
				if ((runningThread != Thread.currentThread()) && isRunnableRunning && (0 < timeRemaining))
				{
					// Wait for the thread to finish up the current change
					// or for the specified timeout period.
					synchronized (shutdownWaitObj)
					{
						// The running flag and the remaining time are checked again inside the
						// monitor. Because run() notifies under the same monitor, an exit that
						// happens just before the wait can't be missed.
						timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
						if (isRunnableRunning && (0 < timeRemaining))
						{
							try
							{
								shutdownWaitObj.wait(timeRemaining);
							}
							catch (Exception e)
							{
								// Just let it drop.
							}
						}
					}
				}

				// A timeout here means the thread may still be busy. Its stack is logged from
				// thread pool type 9, the type it was started with.
				if (((System.currentTimeMillis() - timeStart) >= msTimeToWait))
				{
					if (XLog.isLoggable(XLog.WARNING))
					{
						XLog.zIMPLwarning("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "shutdown", 514, 0,
								"Thread " + runningThread.getName() + " took all of or longer than the allotted " + msTimeToWait + "ms to finish.\n" 
										+ usersWithChangesQueue + "\nThread Stack:\n" +
										ThreadPool.getInstance().getThreadStackByName(9, runningThread.getName()));
					}
				}

				// After this the runnable forgets its thread, whether or not it actually finished.
				runningThread = null;
			}

			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "shutdown", 523, 0,
						"Wait up to " + msTimeToWait + "ms",
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}

		/**
		 * Runs the {@code ProcessChangeRunnable} which dequeues from {@link ChangeProcessor#usersWithChangesQueue}
		 * (returning a user when it's time)
		 * to process a user's prime sync.
		 */
		public void run()
		{
			try
			{
				// If the processChangeRunnable has already been shutdown(), don't start it up again.
				if (bShutdown)
				{
					return;
				}

				runningThread = Thread.currentThread();
				isRunnableRunning = true;
					Thread.currentThread().setName(runningThread.getName() + "[ChangeProcessor]");

				// If NTS isn't initialized yet, don't try syncing
				while (!MainTaskUtil.loadCompleted && !bShutdown)
				{
					try
					{
						Thread.sleep(MainTaskUtil.runningJunit ? 10 : 1000);
					}
					catch (InterruptedException e)
					{
						// Doesn't really matter, we will just continue
					}
				}
				// If the processChangeRunnable has already been shut down, don't bother processing.
				if (bShutdown) {
					return;
				}
				// Read how often primesync is supposed to happen
				
				final boolean isEnabled = Configuration.NTS_PRIMESYNC_ENABLED.getBoolean();
				// This is one sixth of the maximum prime sync delay, which is configured in
				// minutes. For example, 60 minutes is 3,600,000 ms, so the timer fires every
				// 600,000 ms.
				final long oneSixthDelay = (Configuration.NTS_PUSH_PRIMESYNCMAXIMUMDELAY.getInt() * 60 * 1000L) / 6;
				

				// The primeSyncTimer is a special queue entry that triggers
				// prime syncs for users not prime synced in a while.
				if (isEnabled)
				{
					synchronized (usersWithChangesQueue)
					{
						// The timer entry re-arms itself in processUsersNotPrimeSyncedInAWhile. It
						// is only planted here, and only when prime sync is enabled.
						usersWithChangesQueue.enqueue(oneSixthDelay, USERID_PRIME_SYNC_TIMER);
					}
				}

				while (true)
				{
					try
					{
						// This blocks until the head entry's delay has passed. Entries are user
						// ids plus the two reserved ids checked below, so a real user with one of
						// those ids would be misread.
						final String userId = (String) usersWithChangesQueue.dequeue();
						if (USERID_SHUTDOWN.equals(userId))
						{
							// Setting the flag stops the finally block from starting a replacement
							// runnable.
							bShutdown = true;
							return;
						}
						else if (USERID_PRIME_SYNC_TIMER.equals(userId))
						{
							// This only starts a separate thread, so the queue keeps being served
							// while the database query runs.
							processUsersNotPrimeSyncedInAWhile();
						}
						else
						{
							// Set the logging context specific to this userId for this thread
							XLog.setLoggingContext(userId);

							// Only real users are counted in the in-queue stat; the reserved timer
							// and shutdown entries never are.
							Stats.dec("PrimeSync.Count.InQueue");
							// If prime sync is disabled, don't run the prime sync,
							// but still finish the latch for the dequeued user
							if (isEnabled)
							{
								// Start the latch for this user's prime sync
								usersWithChangesQueueLatch.start(userId);
								processChange(userId);
							}
							else
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "run", 604, 0,
										"Prime sync is disabled ("
										+ Configuration.NTS_PRIMESYNC_ENABLED.getNotesIniName()
										+ " is false), so not prime syncing " + userId);
								}
								// Waiters are released with failure because no prime sync will run
								// for this entry.
								usersWithChangesQueueLatch.finish(userId, false);
							}
						}
					}
					catch (Exception e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "run", 612, 0, e);
						}
					}
					finally
					{
						// The thread is shared by all users, so the per-user logging context is
						// cleared after every entry.
						XLog.clearLoggingContext();
					}
				}
			}
			finally
			{
				// Clear the flag and notify under the monitor so a shutdown waiting in
				// shutdown(long) wakes up as soon as the loop ends.
				isRunnableRunning = false;
				synchronized (shutdownWaitObj)
				{
					shutdownWaitObj.notifyAll();
				}
				// If shutdown() has not been called AND ChangeProcessor is still running,
				//  something caused this thread to exit before it should,
				//  so start a new ProcessChangeRunnable.
				if (!bShutdown && running)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor$ProcessChangeRunnable", "run", 630, 0,
								"ProcessChangeRunnable is exiting but wasn't shutdown and ChangeProcessor is still running, so a new ProcessChangeRunnable will be started");
					}
					// The replacement is stored in the outer field, so a later shutdown stops the
					// new runnable, not this one.
					processChangeRunnable = new ProcessChangeRunnable();
					ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, null, null, "Restart ChangeProcessor", null, false, processChangeRunnable, null, null);
				}
			}
		}

		/**
		 * Returns the name of the class followed by the hash code
		 * for the {@code ProcessChangeRunnable}
		 * (e.g., {@code ProcessChangeRunnable@1cb829c}).
		 *
		 * @return the name of the class followed by the hash code
		 * 	for the {@code ProcessChangeRunnable}
		 */
		public String toString()
		{
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());		}

	}

	/**
	* Generates an internal prime sync if one hasn't been done in a while
	*/
	protected void processUsersNotPrimeSyncedInAWhile()
	{
		// This runs on its own short-lived thread so the query and the submissions do not block
		// the queue thread, which called this method.
		final Thread t = new Thread()
		{
			public void run()
			{
				setName("primeSyncTimer-Thread");
				int count = 0;
				try
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "run", 663, 0);
					}

					// Prime sync users that haven't been prime synced
					// within five sixths of the maximum delay
					final long fullDelay = Configuration.NTS_PUSH_PRIMESYNCMAXIMUMDELAY.getInt() * 60 * 1000L;
					final long oneSixthDelay = fullDelay / 6;
					// The cutoff lies five sixths of the maximum delay in the past. For example,
					// with 60 minutes it is now minus 3,000,000 ms.
					final long cutoffTime = System.currentTimeMillis() - (fullDelay - oneSixthDelay);

					// The query takes the cutoff time in units of 2^24 ms
					final SelectUsersNotPrimeSyncedSince.ResultRow[] userResults =
						SelectUsersNotPrimeSyncedSince.getArray(cutoffTime / 16777216L);

					StateController stateController = StateController.getInstance();
					for (SelectUsersNotPrimeSyncedSince.ResultRow userResult : userResults)
					{
						// 80 is the online user state
						if (stateController.getUserState(userResult.userId) == StateController.USER_ONLINE)
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "run", 684, 0,
										"adding " + userResult.userId + " to primesync queue since user hasn't primesynced in a while");
							}
							count++;
							// submitChange throws if the processor has stopped. That lands in the
							// catch below and skips re-arming the timer.
							submitChange(userResult.userId);
						}
					}

					synchronized (usersWithChangesQueue)
					{
						// Re-arming comes after the submissions so exactly one timer entry cycles.
						// If a timer entry is already queued, this enqueue fails and only the
						// error is logged.
						if (!usersWithChangesQueue.enqueue(oneSixthDelay, USERID_PRIME_SYNC_TIMER))
						{
							if (XLog.isLoggable(XLog.SEVERE))
							{
								XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "run", 696, 0,
										"unable to add primeSyncTimer back to usersWithChangesQueue");
							}
						}
					}
				}
				catch (Throwable e)
				{
					if (XLog.isLoggable(XLog.SEVERE))
					{
						XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "run", 702, 0, e);
					}
					// Re-arm the timer so a failed round does not end the periodic prime syncs.
					if (running)
					{
						synchronized (usersWithChangesQueue)
						{
							usersWithChangesQueue.enqueue((Configuration.NTS_PUSH_PRIMESYNCMAXIMUMDELAY.getInt() * 60 * 1000L) / 6, USERID_PRIME_SYNC_TIMER);
						}
					}
				}
				finally
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "run", 706, 0, count);
					}

					// This clears the dispatch data for this one-off thread before it ends.
					Dispatch.destroyDispatchThreadData();
				}
			}
		};

		t.start();
	}

	/**
	 * Runs a prime sync for the given user and pushes
	 * the resulting changes to the user's devices.
	 *
	 * @param userId   the userId to process a prime sync for
	 */
	protected void processChange(final String userId)
	{
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "processChange", 716, 0);
		}

		// Check if Traveler is constrained for running a prime sync, if so, requeue this prime sync
		if ( (Constrained.STATE_CONSTRAIN_PS_THREADS == (Constrained.getInstance().getConstrainedLevel() & Constrained.STATE_CONSTRAIN_PS_THREADS))
				&& (Configuration.NTS_THREADS_MINIMUM_PRIMESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_PS)) )
		{
			synchronized (usersWithChangesQueue)
			{
				boolean bStartedLatch = usersWithChangesQueueLatch.start(userId);
				// The retry time is configured in seconds. For example, 30 becomes 30,000 ms.
				if (usersWithChangesQueue.enqueue( (Configuration.NTS_PRIMESYNC_CONSTRAINED_RETRY_TIME.getInt() * 1000L), userId))
				{
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 738, 0,
								"Unable to prime sync (Traveler is constrained by system resources)."
										+ "  User was added to the queue to retry in " + (Configuration.NTS_PRIMESYNC_CONSTRAINED_RETRY_TIME.getInt() * 1000L) + "ms.");
					}
					Stats.inc("PrimeSync.Count.InQueue");
				}
				else
				{
					//	The same userId is already in the queue.
					//  So we need to finish the latch since we won't actually run the prime sync
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 745, 0,
								"Unable to prime sync (Traveler is constrained by system resources)."
										+ "  User is already in the queue, so user was not added again.");
					}
					if (bStartedLatch)
					{
						usersWithChangesQueueLatch.finish(userId, false);
					}
				}
			}

			// The latch stays open because the requeued entry carries the pending prime sync.
			return;
		}

		// Check if LoadBalancer says not to do a prime sync yet, if so, requeue this prime sync
		long bindTimeRemaining = LoadBalancer.getInstance().getBindCompletionTimeRemaining(userId);
		// A positive remaining bind time is used directly as the requeue delay, so the retry lands
		// right when the load balancer allows it.
		if (0 < bindTimeRemaining)
		{
			synchronized (usersWithChangesQueue)
			{
				boolean bStartedLatch = usersWithChangesQueueLatch.start(userId);
				if (usersWithChangesQueue.enqueue(bindTimeRemaining, userId))
				{
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 768, 0,
								"Unable to prime sync (LoadBalancer says that this request cannot be processed for at least another "
										+ bindTimeRemaining
										+ "ms).  User was added to the queue to retry.");
					}
					Stats.inc("PrimeSync.Count.InQueue");
				}
				else
				{
					//	The same userId is already in the queue.
					//  So we need to finish the latch since we won't actually run the prime sync
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 775, 0,
								"Unable to prime sync (LoadBalancer says that this request cannot be processed for at least another "
										+ bindTimeRemaining
										+ "ms).  User is already in the queue, so user was not added again.");
					}
					if (bStartedLatch)
					{
						usersWithChangesQueueLatch.finish(userId, false);
					}
				}
			}

			return;
		}

		// get the current state of the user so we don't bother if it's not online (80)
		if (StateController.getInstance().getUserState(userId) != StateController.USER_ONLINE)
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 793, 0,
						"Ignoring prime sync request because user is not ONLINE ("
								+ StateController.getInstance().getUserStateString(userId) + ")");
			}
			usersWithChangesQueueLatch.finish(userId, false);
			return;
		}

		// Check whether the logon gate permits the prime sync now
		int preCheckSyncRet = LogonGate.getInstance().checkPSLogon(userId);
		// Return code 2 from the logon gate lets the prime sync go ahead, the same as 0.
		if (2 == preCheckSyncRet)
		{
			if (XLog.isLoggable(XLog.FINE))
			{
				XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 817, 0,
						"Prime sync is blocked by device sync(s) in progress,"
								+ " but the sync(s) are waiting for a prime sync to complete,"
								+ " so the prime sync should run now.");
			}
		}
		else if (0 != preCheckSyncRet)
		{
			// Translate the logon gate return code into a prime sync return code
			if (1 == preCheckSyncRet)
			{
				preCheckSyncRet = 3;
			}
			else if (5 == preCheckSyncRet)
			{
				preCheckSyncRet = 6;
			}
			else if (8 == preCheckSyncRet)
			{
				preCheckSyncRet = 10;
			}
			else if (9 == preCheckSyncRet)
			{
				preCheckSyncRet = 12;
			}
			else if (7 == preCheckSyncRet)
			{
				preCheckSyncRet = 9;
			}
			else
			{
				preCheckSyncRet = 1;
			}

			// Codes 9 and 6 end the request without a retry; only other codes reach the requeue
			// below.
			if (9 == preCheckSyncRet)
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 851, 0,
							"Unable to prime sync (" + PrimeSync.translateErrorCode(preCheckSyncRet)
									+ ").  Retry will not be attempted.");
				}
				usersWithChangesQueueLatch.finish(userId, false);
				return;
			}
			else if (6 == preCheckSyncRet)
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 863, 0,
							"Unable to prime sync (" + PrimeSync.translateErrorCode(preCheckSyncRet)
									+ ").  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
									+ ".  Retry will not be attempted.");
				}
				usersWithChangesQueueLatch.finish(userId, false);
				return;
			}
			
			synchronized (usersWithChangesQueue)
			{
				int recheckSyncRet = preCheckSyncRet;

				// Check the logon gate again while holding the queue lock
				if (3 == preCheckSyncRet)
				{
					recheckSyncRet = LogonGate.getInstance().checkPSLogon(userId);
					if (9 == recheckSyncRet)
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 887, 0,
									"Unable to prime sync (" + PrimeSync.translateErrorCode(preCheckSyncRet)
											+ ").  Retry will not be attempted.");
						}
						usersWithChangesQueueLatch.finish(userId, false);
						return;
					}
				}

				// A recheck result of 0 or 2 falls out of the lock and goes on to dispatch the
				// prime sync.
				if ( (0 != recheckSyncRet) && (2 != recheckSyncRet))
				{
					// Unexpectedly couldn't get lock... enqueue to try again in the future
					boolean bStartedLatch = usersWithChangesQueueLatch.start(userId);
					// The retry delay comes from the configuration as a long in milliseconds.
					if (usersWithChangesQueue.enqueue(Configuration.NTS_PRIMESYNC_RETRY.getLong(), userId))
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 902, 0,
									"Unable to prime sync (" + PrimeSync.translateErrorCode(preCheckSyncRet)
											+ ").  Existing sync sessions: " + SIServer.sessionMgr.lookupByLoginName(userId)
											+ ".  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
											+ ".  User was added to the queue to retry in " + Configuration.NTS_PRIMESYNC_RETRY.getLong() + "ms.");
						}
						Stats.inc("PrimeSync.Count.InQueue");
					}
					else
					{
						//	The same userId is already in the queue.
						//  So we need to finish the latch since we won't actually run the prime sync
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "processChange", 911, 0,
									"Unable to prime sync (" + PrimeSync.translateErrorCode(preCheckSyncRet)
											+ ").  Existing sync sessions: " + SIServer.sessionMgr.lookupByLoginName(userId)
											+ ".  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
											+ ".  User is already in the queue, so user was not added again.");
						}
						if (bStartedLatch)
						{
							usersWithChangesQueueLatch.finish(userId, false);
						}
					}

					return;
				}
			}
		}

		// This is captured before dispatch so the prime sync thread can log how long it waited for
		// a thread.
		final long enqueueTime = System.currentTimeMillis();
		// Dispatch a prime-sync request
		Runnable r = new Runnable()
		{
			public void run()
			{
				final long psStartTime = System.currentTimeMillis();
				final long delayTime = psStartTime - enqueueTime;

				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLentering("com.pelrara.sync.push", "ChangeProcessor", "run", 938, 0,
							"Prime sync boundary - START - " + delayTime + " ms delay waiting for a thread");
				}

				int psyncRet = 0;

				try
				{
					Stats.inc("PrimeSync.Count.Current");

					try
					{
						// A user that this server no longer monitors is dropped. Monitoring is
						// handed off and the waiters are released with failure.
						if (!HADRUtil.isMonitorStill(userId))
						{
							if (XLog.isLoggable(XLog.FINE))
							{
								XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 951, 0,
										"Ignoring prime sync request because user is no longer monitored on this server");
							}
							usersWithChangesQueueLatch.finish(userId, false);
							HADRUtil.handleNoLongerMonitor(userId, false);
							return;
						}
					}
					catch (DBConnectionsAllUsedException e)
					{
						if (XLog.isLoggable(XLog.INFO))
						{
							XLog.zIMPLinfo("com.pelrara.sync.push", "ChangeProcessor", "run", 959, 0, e);
						}
						usersWithChangesQueueLatch.finish(userId, false);
						return;
					}
					catch (PersistenceException e)
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "run", 965, 0, e);
						}
						usersWithChangesQueueLatch.finish(userId, false);
						return;
					}

					// This is done before the prime sync runs, for every attempt that reaches this
					// point.
					BannedDocManager.getInstance().incrementBannedDocs(userId);

					Map<String, ChangeFlags> device2ChangeFlagsMap = new HashMap<String, ChangeFlags>();
					// The map is filled only when the prime sync returns 0, so other return codes
					// leave it empty.
					psyncRet = primeSync(userId, device2ChangeFlagsMap);

					if (0 == psyncRet)
					{
						// The prime sync was successful; now send the results
						try
						{
							final Set<Map.Entry<String, ChangeFlags>> devIdSet = device2ChangeFlagsMap.entrySet();
							// The entry set of a map is never null, so this check never skips the
							// loop.
							if (null != devIdSet)
							{
								for (final Map.Entry<String, ChangeFlags> device2ChangeFlagsMapEntry : devIdSet)
								{
									final String devId = device2ChangeFlagsMapEntry.getKey();

									// Set the logging context specific to this device
									XLog.setLoggingContext(userId, devId);

									final ChangeFlags deltaChangeFlags = device2ChangeFlagsMapEntry.getValue();
									// A device with no listener record still counts as synced, but
									// nothing is pushed to it.
									final Listener listener = ListenerStore.getInstance().getRecord(userId, devId);
									if (null != listener)
									{
										// Listeners without ActiveSync (8) notification don't get serviceability flag 0x10
										if (PushConstants.TYPE_ACTIVE_SYNC != (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())) {
											ChangeFlags cfGetAS = new ChangeFlags();
											cfGetAS.serviceability = PushConstants.APP_FLAG_CONFIG_GET_AS;
											deltaChangeFlags.remove(cfGetAS);										
										}
										
										// Listeners with only ActiveSync notification don't get serviceability flag 1
										if (PushConstants.TYPE_ACTIVE_SYNC == listener.getNotificationType()) {
											ChangeFlags cfGet = new ChangeFlags();
											cfGet.serviceability = PushConstants.APP_FLAG_CONFIG_GET;
											deltaChangeFlags.remove(cfGet);	
										}

										// Flags are added and a push is requested. Whether a
										// message actually goes out is decided inside
										// updateChangeFlags.
										updateChangeFlags(listener, deltaChangeFlags, true /*bAddFlags*/,
															true /*bSendPushMessage*/);
									}

									// Reset the logging context to not be specific to this device
									XLog.setLoggingContext(userId, null);
								}
							}
						}
						finally
						{
							// Even if an exception occurred, we have to finish the latch
							synchronized (usersWithChangesQueue)
							{
								// This is done under the queue lock so no submitChange can slip
								// between the remove and the latch finish and lose its request.
								if (usersWithChangesQueue.remove(userId))
								{
									if (XLog.isLoggable(XLog.FINE))
									{
										XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 1018, 0,
												"This prime sync is finishing, but we need to prime sync again immediately.");										
									}
									// The user was queued again while this prime sync ran, so the
									// current waiters are released with success and a new latch
									// covers the follow-up prime sync, which is enqueued with no
									// delay.
									usersWithChangesQueueLatch.finishAndStart(userId, true);
									usersWithChangesQueue.enqueue(0, userId);
								}
								else
								{
									usersWithChangesQueueLatch.finish(userId, true);
								}
							}
						}

						return;
					}
					else if (9 == psyncRet)
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 1038, 0,
									"Unable to prime sync (" + PrimeSync.translateErrorCode(psyncRet)
											+ ").  Retry will not be attempted.");
						}
						usersWithChangesQueueLatch.finish(userId, false);
						return;
					}
					else if ((6 == psyncRet)
							|| (7 == psyncRet))
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 1045, 0,
									"Unable to prime sync (" + PrimeSync.translateErrorCode(psyncRet)
											+ ").  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
											+ ".  Retry will not be attempted.");
						}

						usersWithChangesQueueLatch.finish(userId, false);
						return;
					}
					else
					{
						// Enqueue to try again in the future

						// Default to the standard behavior:
						// retry after the configured time
						long retryTime = Configuration.NTS_PRIMESYNC_RETRY.getLong();
						// However, if the lock failed because a sync was in progress
						//  and the logon gate now permits the prime sync, retry immediately.
						int rcLogonGate = LogonGate.getInstance().checkPSLogon(userId);
						// Code 3 with an open logon gate means the blocking sync has ended or is
						// waiting on this prime sync, so retrying after the full retry period
						// would only add delay.
						if ( (psyncRet == 3)
								&& (0 == rcLogonGate || 2 == rcLogonGate))
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "run", 1069, 0,
										"Sync was in progress but must have finished or is waiting for this prime sync, so the prime sync can be retried now");
							}

							retryTime = 0;
						}
						// If the prime sync contained a first sync which was not allowed at this time,
						//  retry after the first syncs retry time
						else if (psyncRet == 11)
						{
							if (XLog.isLoggable(XLog.FINEST))
							{
								XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "run", 1075, 0,
										"Prime sync contains a first sync which was not allowed at this time, so the prime sync can be retried in "
												+ Configuration.NTS_PRIMESYNC_FIRST_SYNCS_RETRY.getLong() + " ms");
							}

							retryTime = Configuration.NTS_PRIMESYNC_FIRST_SYNCS_RETRY.getLong();
						}

						synchronized (usersWithChangesQueue)
						{
							boolean bStartedLatch = usersWithChangesQueueLatch.start(userId);
							// If the user was queued again meanwhile, that entry serves as the
							// retry, and a latch started here is closed.
							if (usersWithChangesQueue.enqueue(retryTime, userId))
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 1086, 0,
											"Unable to prime sync (" + PrimeSync.translateErrorCode(psyncRet)
													+ ").  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
													+ ".  User was added to the queue to retry in " + retryTime + "ms.");
								}
								Stats.inc("PrimeSync.Count.InQueue");
							}
							else
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "run", 1093, 0,
											"Unable to prime sync (" + PrimeSync.translateErrorCode(psyncRet)
													+ ").  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(userId)
													+ ".  User is already in the queue, so user was not added to retry in " + retryTime + "ms.");
								}
								if (bStartedLatch)
								{
									usersWithChangesQueueLatch.finish(userId, false);
								}
							}
						}

						return;
					}
				}
				finally
				{
					// This runs on every exit path, including the early returns, so the
					// current-count stat stays balanced.
					Stats.dec("PrimeSync.Count.Current");

					// Write out the remainder of the usage record
					Object usageRecordObj = ThreadPool.getInstance().getCurrentThreadData("usageRecord");
					// The instanceof test also rules out null. The slot is cleared before logging
					// so a reused pool thread does not log the same record twice.
					if ( (null != usageRecordObj) && (usageRecordObj instanceof XLogUsageRecord))
					{
						ThreadPool.getInstance().setCurrentThreadData("usageRecord", null);
						XLogUsageRecord xlr = (XLogUsageRecord) usageRecordObj;
						xlr.setMillis(System.currentTimeMillis());
						XLog.usage(xlr);
					}

					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "run", 1126, 0,
								"Prime sync boundary - FINISH - "
										+ (System.currentTimeMillis() - psStartTime)
										+ " ms to complete the prime sync after it started",
								PrimeSync.translateErrorCode(psyncRet));
					}
				}
			}
		};

		// Thread type 1 is the type that revokeChange and the constrained check count as prime
		// sync threads for the user.
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_PS, userId, null, "PS",
				null, false, r, null, null);
	}

	/**
	 * Updates the {@link ChangeFlags} for the specified {@link Listener}
	 * based on the {@link ChangeFlags} ({@code deltaChangeFlags})
	 * passed to the method.
	 * <p>
	 * When adding flags, this sends a push message to the {@code Listener}, if necessary,
	 * as long as pushing is requested, the device is not offline
	 * and device syncs are not constrained.
	 * </p>
	 *
	 * @param       listener   the {@code Listener} whose {@code ChangeFlags} to update
	 * @param       deltaChangeFlags   the {@code ChangeFlags} to merge into the {@code Listener}'s {@code ChangeFlags}
	 * @param       bAddFlags  If <code>true</code>, add the {@code deltaChangeFlag}s to the {@code Listener}'s,
	 *                         else remove them from the {@code Listener}'s.
	 * @param       bSendPushMessage  whether to send push messages for added flags
	 *
	 * @return      <code>true</code> if the {@code Listener} changed, else <code>false</code>
	 */
	protected boolean updateChangeFlags(final Listener listener, final ChangeFlags deltaChangeFlags,
		final boolean bAddFlags, final boolean bSendPushMessage)
	{
		if ((null != listener) && (null != deltaChangeFlags))
		{
			// The dirty bits are read before any change so the store update below can tell whether
			// they moved.
			int existingDirtyBits = listener.getDirtyBits();

			final ChangeFlags oldChangeFlags = listener.getChangeFlags();

			ChangeFlags _deltaChangeFlags = deltaChangeFlags;
			// An ActiveSync (8) listener whose security flag 2 is newly set
			// also gets serviceability flag 0x10
			if (bAddFlags
				&& (PushConstants.TYPE_ACTIVE_SYNC == (PushConstants.TYPE_ACTIVE_SYNC & (listener.getNotificationType())))
				&& (0 == (oldChangeFlags.security & PushConstants.APP_FLAG_WIPE_APPS))
				&& (PushConstants.APP_FLAG_WIPE_APPS == (deltaChangeFlags.security & PushConstants.APP_FLAG_WIPE_APPS)) )
			{
				_deltaChangeFlags = new ChangeFlags();
				_deltaChangeFlags.add(deltaChangeFlags);

				_deltaChangeFlags.serviceability |= PushConstants.APP_FLAG_CONFIG_GET_AS;
				
				// Clear the device's sync anchors
				OreDB.clearAnchorsForUserDevice(listener.getAccountID(), listener.getDeviceID());
			}

			boolean listenerChanged = false;

			if (bAddFlags)
			{
				listenerChanged = listener.addChangeFlags(_deltaChangeFlags, "adding flags");
				
				// If the listener changed, remove any flags that aren't supported by the client device
				if (listenerChanged) {
					
					// Unsupported flags are stripped only after a successful add, so a device
					// never keeps flags it cannot act on.
					final ChangeFlags cfUnsupported = Listener.getChangeFlagsNotSupported(listener.getDeviceTypeFromUserCacheManager());
					if (!cfUnsupported.isClear()) {
						listener.removeChangeFlags(cfUnsupported, "removing unsupported flags");
					}

				}
				
			}
			else
			{
				listenerChanged = listener.removeChangeFlags(_deltaChangeFlags, "removing flags");
			}

			final ChangeFlags changeFlags = listener.getChangeFlags();

			String oldAppsToSync = listener.getAppsToSync();
			String newAppsToSync = _deltaChangeFlags.appsToSync;
			// A null appsToSync in the delta means "unchanged", not "sync nothing".
			if (null == newAppsToSync)
			{
				newAppsToSync = oldAppsToSync;
			}
			else if (!newAppsToSync.equals(oldAppsToSync))
			{
				// Only set the newAppsToSync if it wasn't null *and* is different from the current value
				listener.setAppsToSync(newAppsToSync);
				listenerChanged = true;
			}

			if (listenerChanged)
			{
				// update listener and secondary store
				PushServer.getInstance().setListener(listener, "change flags and/or apps to sync changed",
						existingDirtyBits != listener.getDirtyBits());
			}

			if (bAddFlags)
			{
				if (!bSendPushMessage)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1233, 0,
								"Change Flags (ADD): old (" + oldChangeFlags + "), delta ("
										+ _deltaChangeFlags + "), new (" + changeFlags
										+ ")  Apps To Sync: old (" + oldAppsToSync + "), new (" + newAppsToSync
										+ ").  NOT sending changes because bSendPushMessage is false.");
					}

					// Do nothing here; don't send any messages.
				}
				// Don't send messages while the device is offline
				else if (0 != listener.getOfflineTime())
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1239, 0,
								"Change Flags (ADD): old (" + oldChangeFlags + "), delta ("
										+ _deltaChangeFlags + "), new (" + changeFlags
										+ ")  Apps To Sync: old (" + oldAppsToSync + "), new (" + newAppsToSync
										+ ").  NOT sending changes because device is offline.");
					}
				}
				// Don't send messages while device syncs are constrained
				else if (Constrained.STATE_CONSTRAIN_DS_THREADS == (Constrained.STATE_CONSTRAIN_DS_THREADS
					& Constrained.getInstance().getConstrainedLevel()))
				{
					if (XLog.isLoggable(XLog.FINE))
					{
						XLog.zIMPLfine("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1246, 0,
								"Change Flags (ADD): old (" + oldChangeFlags.toString(false) + "), delta ("
										+ _deltaChangeFlags.toString(false) + "), new (" + changeFlags.toString(false)
										+ ")  Apps To Sync: old (" + oldAppsToSync + "), new (" + newAppsToSync
										+ ").  NOT sending changes because device syncs are constrained.");
					}
				}
				else
				{
					DeviceType deviceType = listener.getDeviceTypeFromUserCacheManager();

					// The old and new flags are both filtered to what the device syncs, so only
					// changes the device can see lead to a message.
					final ChangeFlags sentChangeFlags = oldChangeFlags.withRespectToAppsAndFoldersToSync(
							oldAppsToSync, listener.getAppFoldersAll(),
							(PushConstants.TYPE_ACTIVE_SYNC != (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())),
							listener.getNotificationType(), deviceType);
					final ChangeFlags maybeSendChangeFlags = changeFlags.withRespectToAppsAndFoldersToSync(
							newAppsToSync, listener.getAppFoldersAll(),
							(PushConstants.TYPE_ACTIVE_SYNC != (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())),
							listener.getNotificationType(), deviceType);

					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1267, 0,
								"Change Flags (ADD): old (" + oldChangeFlags
										+ "), delta (" + _deltaChangeFlags
										+ "), new (" + changeFlags
										+ ")  Apps To Sync: old (" + oldAppsToSync
										+ "), new (" + newAppsToSync
										+ ")"
										+ "  Sendable Change Flags: old (" + sentChangeFlags
										+ "), new (" + maybeSendChangeFlags + ")  "
										+ (null == deviceType ? "DeviceType: null" : deviceType.toString()));
					}

					// For ActiveSync listeners, look for sync requests waiting for these changes
					Set<NTSServletRequestSerializable> setRequestsWaiting = null;
					// For an ActiveSync device, a pending sync request that is waiting for changes
					// is resumed instead of sending a push.
					if (PushConstants.TYPE_ACTIVE_SYNC == (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())) {
						// A folder change concerns the whole device, so every waiting request is
						// taken. A null folder set selects them all.
						if (0 != maybeSendChangeFlags.folder) {
							// Folder changes: all waiting requests of the device
							setRequestsWaiting = SyncWaitManager.getInstance().removeSyncRequests(listener.getUserID(), listener.getDeviceName(), null);
						} else {
							// Only the requests waiting on the changed mail, calendar and contacts folders
							Set<String> setFolderIds = new HashSet<String>();
							Map<String, Byte> cfFolderMail = maybeSendChangeFlags.perAppPerFolderFlags.get((byte) 1);
							if ((null != cfFolderMail) && (!cfFolderMail.isEmpty()))
							{
								setFolderIds.addAll(cfFolderMail.keySet());
							}
							Map<String, Byte> cfFolderCalendar = maybeSendChangeFlags.perAppPerFolderFlags.get((byte) 2);
							if ((null != cfFolderCalendar) && (!cfFolderCalendar.isEmpty()))
							{
								setFolderIds.addAll(cfFolderCalendar.keySet());
							}
							Map<String, Byte> cfFolderContacts = maybeSendChangeFlags.perAppPerFolderFlags.get((byte) 4);
							if ((null != cfFolderContacts) && (!cfFolderContacts.isEmpty()))
							{
								setFolderIds.addAll(cfFolderContacts.keySet());
							}
							// With no changed mail, calendar or contacts folders, no requests are
							// taken, and the push path below decides.
							if (!setFolderIds.isEmpty()) {
								setRequestsWaiting = SyncWaitManager.getInstance().removeSyncRequests(listener.getUserID(), listener.getDeviceName(), setFolderIds);
							}
						}
					}

					if (!((null == setRequestsWaiting) || setRequestsWaiting.isEmpty())) {
						if ((1 < setRequestsWaiting.size()) && XLog.isLoggable(XLog.WARNING))
						{
							XLog.zIMPLwarning("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1319, 0,
									"There should never be more than one pending sync request at this point, but there were "
											+ setRequestsWaiting.size() + ": " + setRequestsWaiting);
						}
						for (Iterator<NTSServletRequestSerializable> iter = setRequestsWaiting.iterator(); iter.hasNext();) {
							NTSServletRequestSerializable sReq = iter.next();
							if (XLog.isLoggable(XLog.FINER))
							{
								XLog.zIMPLfiner("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1327, 0,
									"NOT sending changes because a sync with a wait is already pending for collection ID "
											+ sReq.collectionId);
							}
							// Resume the waiting sync request
							WorkManager.getInstance().handleWorkRequest(0, sReq);
						}
					}
					else if (!sentChangeFlags.equals(maybeSendChangeFlags))
					{
						// This is recomputed and then reduced by the old sendable flags, leaving
						// only what is new. For example, new mail 3 (added and updated) against
						// old mail 1 (added) leaves 2.
						final ChangeFlags deltaSendChangeFlags = changeFlags.withRespectToAppsAndFoldersToSync(
								newAppsToSync, listener.getAppFoldersAll(), 
								(PushConstants.TYPE_ACTIVE_SYNC != (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())),
								listener.getNotificationType(), deviceType);
						// The remove changes this copy only; maybeSendChangeFlags is still passed
						// in full.
						deltaSendChangeFlags.remove(sentChangeFlags);
						sendActionMessage(listener, deltaSendChangeFlags, maybeSendChangeFlags);
					}
					else
					{
						// No additional sendable change flags were set
						if (XLog.isLoggable(XLog.FINER))
						{
							XLog.zIMPLfiner("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1355, 0,
									"NOT sending changes because no additional sendable change flags were set ("
											+ maybeSendChangeFlags.toString(false) + ")");
						}
					}
				}
			}
			else
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1362, 0,
							"Change Flags (DELETE): old (" + oldChangeFlags
									+ "), delta (" + _deltaChangeFlags
									+ "), new (" + changeFlags
									+ ")  Apps To Sync: old (" + oldAppsToSync
									+ "), new (" + newAppsToSync
									+ ")");
				}
			}

			return listenerChanged;
		}

		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLexiting("com.pelrara.sync.push", "ChangeProcessor", "updateChangeFlags", 1159, 0,
					((null == listener) ? "null" : listener.toString(true)),
					deltaChangeFlags);
		}

		return false;
	}

    /**
     * Sends push messages for the changes on each notification channel of the listener.
     *
     * @param	listener	the listener to send the messages for
     * @param	deltaSendChangeFlags	ChangeFlag instance containing new changes - could be a subset of fullSendChangeFlags
     * @param	fullSendChangeFlags		ChangeFlag instance containing all the changes
     */
    protected void sendActionMessage( final Listener listener, final ChangeFlags deltaSendChangeFlags, final ChangeFlags fullSendChangeFlags) {

        if ( (null != deltaSendChangeFlags) && (null != fullSendChangeFlags) )
        {

            Message msg;

            // The user's state controller is notified before any channel sends.
            StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.CHANGE_FLAGS_UPDATED);

            if (XLog.isLoggable(XLog.FINER))
            {
            	XLog.zIMPLfiner("com.pelrara.sync.push", "ChangeProcessor", "sendActionMessage", 1380, 0,
                        "sending change flags (" + deltaSendChangeFlags.toString(false)
                        + ") with any peer changes from the full change flags ("
                        + fullSendChangeFlags.toString(false) + ") included");
            }

            // Notification type 4
            if (PushConstants.TYPE_HTTP == (PushConstants.TYPE_HTTP & listener.getNotificationType())) {
	            msg = MessageBuilder.buildMsgHTTP(listener, (byte) 0, null);
	            MessageSender.getInstance().sendMessage( listener, msg, true);
            }

            // ActiveSync (notification type 8)
            if (PushConstants.TYPE_ACTIVE_SYNC == (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())) {
            	// An ActiveSync message goes out only if one of these categories changed; task and
            	// journal changes alone send nothing on this channel.
            	if (   (0 != deltaSendChangeFlags.folder)
            			|| (0 != deltaSendChangeFlags.mail)
            			|| (0 != deltaSendChangeFlags.contact)
            			|| (0 != deltaSendChangeFlags.calendar)
            			|| (0 != deltaSendChangeFlags.serviceability)
            			|| (0 != deltaSendChangeFlags.security))
            		buildActiveSyncMessage(listener, fullSendChangeFlags);

            }

            // Notification type 16: task changes for manufacturer providers 200 and 201, or security flag 2
            if ( PushConstants.TYPE_MANUFACTURER == (PushConstants.TYPE_MANUFACTURER & listener.getNotificationType()) 
            		&& (   ((0 != deltaSendChangeFlags.task)
            				&& ((AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION == listener.getManufacturerProviderId())
            					|| (AlertConstants.PROVIDER_ID_APNS_APPLE_TODO_PRODUCTION_SANDBOX == listener.getManufacturerProviderId()))
            				)
            				|| ((PushConstants.APP_FLAG_WIPE_APPS == (PushConstants.APP_FLAG_WIPE_APPS & deltaSendChangeFlags.security)))		
            		)) {
	            msg = MessageBuilder.buildMsgManufacturerAPNS(listener);
	            // The builder can return null, in which case nothing is sent.
	            if (null != msg) {
	            	MessageSender.getInstance().sendMessage( listener, msg);
	            }
            }

            // Notification types 1 and 2
            if ( (PushConstants.TYPE_SMS == (PushConstants.TYPE_SMS & listener.getNotificationType()))
                    || (PushConstants.TYPE_TCP == (PushConstants.TYPE_TCP & listener.getNotificationType())) ) {
            	MessageSender.getInstance().sendMessage( listener, MessageBuilder.buildMsgAction(listener));
            }

        }

    }
    
    private void buildActiveSyncMessage(Listener listener, ChangeFlags cf) {
 		
    	// Folder changes use reason 7, all other changes reason 2
    	if (0 != cf.folder) {
            MessageSender.getInstance().sendMessage( listener, MessageBuilder.buildMsgActiveSync( listener, 7, 0 ));
    	} else {
            MessageSender.getInstance().sendMessage( listener, MessageBuilder.buildMsgActiveSync( listener, 2, 0 ));
    	}
                    
    }

	/**
	 * Primesyncs the specified user across all PIM stores.
	 *
	 * @param       user         the name of the user to be primesynced
	 * @param       resultsMap   the map to which the change flags per device are added
	 *                           when the prime sync succeeds
	 *
	 * @return      the return code as an integer
	 */
	protected int primeSync(final String user , final Map<String, ChangeFlags> resultsMap)
	{
		if (Dispatch.isQuitRequested())
		{
			// When a quit is requested no prime sync runs, and code 9 makes the caller stop
			// without retrying.
			return 9;
		}

		final PrimeSync psync = new PrimeSync(user, false);
		psync.addAllPims();
		// Devices are read only on success; on any other code resultsMap stays untouched.
		int ret = psync.sync();

		if (ret == 0)
		{
			final Set<String> deviceSet = psync.deviceNameSet();
			if (null != deviceSet)
			{
				for (final String device : deviceSet)
				{
					final List<ChangeCounter> deviceChangeCounterList = psync.changeCounterList(device);
					final ChangeFlags cf = changeCounterList2ChangeFlags(deviceChangeCounterList);	
					resultsMap.put(device, cf);
				}
			}
		}

		return ret;
	}


	/**
	 * Converts a List<ChangeCounter> object to a ChangeFlags object.
	 * 
	 * @param changeCounterList   the change counters to convert
	 * @return ChangeFlags object
	 */
	protected ChangeFlags changeCounterList2ChangeFlags(final List<ChangeCounter> changeCounterList) {
		ChangeFlags cf = new ChangeFlags();
		if (null != changeCounterList) {
			for (ChangeCounter c : changeCounterList) {

				boolean inserts = (0 != c.getInsertCnt());
				boolean updates = (0 != c.getUpdateCnt());
				boolean deletes = (0 != c.getDeleteCnt());
				// Status flag changes count only when reading changes immediately is configured.
				// Otherwise they set no bit, but they still add to the count below.
				boolean statusflags = ((0 != c.getStatusFlagsCnt()) && Configuration.NTS_PUSH_READ_CHANGES_IMMEDIATELY.getBoolean());
				// The count is the sum of all four counters. For example, 2 inserts, 1 update, 0
				// deletes and 3 status changes give 6.
				int count = (c.getInsertCnt() + c.getUpdateCnt() + c.getDeleteCnt() + c.getStatusFlagsCnt());
				
				// Flag bits: 1 = added, 2 = updated, 4 = deleted, 8 = mail status flags changed
				switch (c.getTypeID()) {
					case ActionConstants.FIELD_TYPE_EMAIL_ID :
						byte mailByte = 0;
						if (inserts)
							mailByte |= 1;
						if (updates)
							mailByte |= 2;
						if (deletes)
							mailByte |= 4;
						if (statusflags)
							mailByte |= 8;
						if (0 != mailByte) {
							// The flags are OR-ed into the overall mail flags, while the
							// per-folder map holds each folder's own flags. A second counter for
							// the same folder overwrites that folder's entry.
							cf.mail |= mailByte;
							
							// Set the mail (application 1) change flags on the mail folder
							//   creating the map if it isn't there yet.
							Map<String, Byte> mapFolderFlags = cf.perAppPerFolderFlags.get((byte) 1);
			        		if (null == mapFolderFlags) {
								// A synchronized map since it may be accessed by other threads
								mapFolderFlags = Collections.synchronizedMap(new HashMap<String, Byte>());
								cf.perAppPerFolderFlags.put((byte) 1, mapFolderFlags);
							}
			        		// Record the flags for this folder
							mapFolderFlags.put(c.getFolder(), mailByte);
			        		
							// Set the mail (application 1) change count on the mail folder
							//   creating the map if it isn't there yet.
							Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 1);
			        		if (null == mapFolderCounts) {
								// A synchronized map since it may be accessed by other threads
								mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
								cf.perAppPerFolderCounts.put((byte) 1, mapFolderCounts);
			        		}
			        		// Record the count for this folder
							mapFolderCounts.put(c.getFolder(), count);
			        	}
						break;
					// Folder changes set only the overall folder bits; no per-folder map is kept
					// for them.
					case ActionConstants.FIELD_TYPE_FOLDER_ID :
						if (inserts)
							cf.folder |= 1;
						if (updates)
							cf.folder |= 2;
						if (deletes)
							cf.folder |= 4;
						break;
					case ActionConstants.FIELD_TYPE_EVENT_ID :
						byte calendarByte = 0;
						if (inserts)
							calendarByte |= 1;
						if (updates)
							calendarByte |= 2;
						if (deletes)
							calendarByte |= 4;
						if (0 != calendarByte) {
							cf.calendar |= calendarByte;
							
							// Set the calendar (application 2) change count on the folder
							//   creating the map if it isn't there yet.
							Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 2);
			        		if (null == mapFolderCounts) {
								// A synchronized map since it may be accessed by other threads
								mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
								cf.perAppPerFolderCounts.put((byte) 2, mapFolderCounts);
			        		}
			        		// Record the count for this folder
							mapFolderCounts.put(c.getFolder(), count);
			        	}
						break;
					case ActionConstants.FIELD_TYPE_CONTACT_ID :
						byte contactByte = 0;
						if (inserts)
							contactByte |= 1;
						if (updates)
							contactByte |= 2;
						if (deletes)
							contactByte |= 4;
						if (0 != contactByte) {
							cf.contact |= contactByte;
							
							// Set the contacts (application 4) change count on the folder
							//   creating the map if it isn't there yet.
							Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 4);
			        		if (null == mapFolderCounts) {
								// A synchronized map since it may be accessed by other threads
								mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
								cf.perAppPerFolderCounts.put((byte) 4, mapFolderCounts);
			        		}
			        		// Record the count for this folder
							mapFolderCounts.put(c.getFolder(), count);
			        	}
						break;
					case ActionConstants.FIELD_TYPE_TASK_ID :
						byte todosByte = 0;
						if (inserts)
							todosByte |= 1;
						if (updates)
							todosByte |= 2;
						if (deletes)
							todosByte |= 4;
						if (0 != todosByte) {
							cf.task |= todosByte;
							
							// Set the todos (application 16) change count on the folder
							//   creating the map if it isn't there yet.
							Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 16);
			        		if (null == mapFolderCounts) {
								// A synchronized map since it may be accessed by other threads
								mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
								cf.perAppPerFolderCounts.put((byte) 16, mapFolderCounts);
			        		}
			        		// Record the count for this folder
							mapFolderCounts.put(c.getFolder(), count);
			        	}
						break;
					case ActionConstants.FIELD_TYPE_NOTE_ID :
						byte journalByte = 0;
						if (inserts)
							journalByte |= 1;
						if (updates)
							journalByte |= 2;
						if (deletes)
							journalByte |= 4;
						if (0 != journalByte) {
							cf.journal |= journalByte;
							
							// Set the journal (application 8) change count on the folder
							//   creating the map if it isn't there yet.
							Map<String, Integer> mapFolderCounts = cf.perAppPerFolderCounts.get((byte) 8);
			        		if (null == mapFolderCounts) {
								// A synchronized map since it may be accessed by other threads
								mapFolderCounts = Collections.synchronizedMap(new HashMap<String, Integer>());
								cf.perAppPerFolderCounts.put((byte) 8, mapFolderCounts);
			        		}
			        		// Record the count for this folder
							mapFolderCounts.put(c.getFolder(), count);
			        	}
						break;
					case -253 : // apps to sync, encoded in the update count
						// This replaces any appsToSync set by an earlier entry in the list, so the
						// last such entry wins.
						cf.appsToSync  = DominoDeviceProfileAccess.getAppsToSyncFromCount(c.getUpdateCnt());
						// The lowest set bit is 1 only for an odd update count. For example, 5
						// sets serviceability bits 1 and 0x10, while 4 sets neither.
						if (Integer.lowestOneBit(c.getUpdateCnt()) == 1) {
							cf.serviceability |= PushConstants.APP_FLAG_CONFIG_GET;
							cf.serviceability |= PushConstants.APP_FLAG_CONFIG_GET_AS;				
						}
						break;
					default :
						// An unknown type is logged and skipped; the flags built so far are kept.
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.push", "ChangeProcessor", "changeCounterList2ChangeFlags", 1659, 0,
									"Unknown change flag type = " + c.getType() + ", typeid = " + c.getTypeID());
						}
				}
			}
		}
		return cf;
	}

	/**
	 * Gets the expire time for the head of the queue in milliseconds.
	 *
	 * @return the expire time of the head of the queue
	 */
	public long getDelayQueueHeadExpireTime()
	{
		// The queue computes the value; this only passes it on.
		return usersWithChangesQueue.getDelayQueueHeadExpireTime();
	}

}
