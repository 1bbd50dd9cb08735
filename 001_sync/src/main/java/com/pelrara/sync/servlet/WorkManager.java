package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ThreadPool;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TimeZone;

@SuppressWarnings({ "nls", "unused" })
public class WorkManager {

	/**
	 * Runnable that closes the connections of the recipient named in a quit request.
	 */
	protected class WorkerQuitReqRunnable implements Runnable {

		final NTSServletQuitSerializable ntssqs;

		/**
		 * Constructor.
		 * @param ntssqs NTSServletQuitSerializable
		 */
		public WorkerQuitReqRunnable(final NTSServletQuitSerializable ntssqs) {
			this.ntssqs = ntssqs;
		}

		/**
		 * The main Runnable.run() function.
		 */
		@Override
		public void run() {
			// Close the connections of the matching recipient.
			if (null != ntssqs.refId_RecipientOfSender && !ntssqs.refId_RecipientOfSender.isEmpty()) {
				// Connections are closed only when a non-empty recipient ID is given; a quit
				// request with an empty or null ID does nothing.
				final ConnectionManager cm = ConnectionManager.getInstance();
				cm.closeConnections(ntssqs.getType(), ntssqs.refId_RecipientOfSender);
			}
		}

		/**
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public java.lang.String toString() {
			return this.getClass().getSimpleName()
					+ '@' + Integer.toHexString(this.hashCode());
		}
	}

	/**
	 * Time of the last successful DS.
	 */
	protected static long lastSuccessfulDS = 0L;

	/**
	 * Tell command delimiter.
	 */
	public final static String tellCommandDelimiter = " ";

	/**
	 * The GMT timezone object.
	 */
	private final static TimeZone tzGMT = TimeZone.getTimeZone("GMT");

	/**
	 * The TSS Servlet.
	 */
	public com.pelrara.sync.TSS.SyncMLServer.tss.TSSServlet tssServlet = null;

	private WorkMgrDelayQueueRunnable workMgrDelayQueueRunnable = null;

	/**
	 * Name of ordered latch set: Request Order
	 */
	private static final String ORDERED_LATCH_SET_NAME_REQUEST_ORDER = "WorkManager-RequestOrder";

	/**
	 * Name of ordered latch set: Push Message Ordering
	 */
	private static final String ORDERED_LATCH_SET_NAME_PUSH_MESSAGE_ORDER = "WorkManager-PushMessageOrdering";

	/**
	 * Key: Recipient.
	 */
	private static final String RESOLVE_RECIPIENTS_KEY_RECIPIENT = "Recipient";

	/**
	 * Key: FreeBusy.
	 */
	private static final String RESOLVE_RECIPIENTS_KEY_FREEBUSY = "FreeBusy";

	/**
	 * Array of users to exclude from the user mismatch NTS_CMP check.
	 */
	protected String[] mismatchedUsersExempt = null;

	/**
	 * List of user names who have experienced a user mismatch.
	 */
	protected final List<String> mismatchedUsers = new ArrayList<String>();

	/**
	 * Client configuration keys for the default destination addresses in vCard and vCalendar data.
	 */
	protected static final String CLIENT_CONFIG_DEFAULT_ADDRESS_INTERNET = "ILNT_Address_Internet";
	protected static final String CLIENT_CONFIG_DEFAULT_ADDRESS_CANONICAL = "ILNT_Address_Canonical";

	/**
	 * Track the time when a user was provisioned.
	 */
	protected final static Map<String, Long> mapProvisionTimes = new HashMap<String, Long>();

	/**
	 * The Traveler option commands.
	 */
	public final static String TRAVELER_COMMANDS = Actions.getOptionsCommands();

	/**
	 * <p>
	 * Singleton instance of the work manager.
	 * </p>
	 */
	private final static WorkManager instance = new WorkManager();

	/**
	 * <p>
	 * Default constructor.
	 * </p>
	 */
	protected WorkManager() {
	}

	/**
	 * Get the singleton instance of the work manager.
	 *
	 * @return The singleton of the work manager.
	 */
	public static WorkManager getInstance() {
		return instance;
	}

	/**
	 * To be called in order to start all of the work managed by the WorkManager.
	 */
	public void startup() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager", "startup", 222, 0);
		}

		MainTaskUtil.setInitializationStatusMessage(null, true);

		// If a previous queue runnable is still running, it gets up to 10 s to stop before it is
		// replaced, so two runnables never dequeue from the same manager at once.
		if (null != this.workMgrDelayQueueRunnable) {
			this.workMgrDelayQueueRunnable.shutdown(10000L);
		}

		this.workMgrDelayQueueRunnable = new WorkMgrDelayQueueRunnable();
		this.workMgrDelayQueueRunnable.startup();

		// The new runnable is started before it is handed to the pool, so handleWorkRequest can
		// enqueue as soon as the field is set.
		ThreadPool.getInstance().run(
				8,
				null,
				null,
				"WorkManager",
				null,
				false,
				this.workMgrDelayQueueRunnable,
				null,
				null);

		BusySignaller.getInstance().startup();
		SyncWaitManager.getInstance().startup();
		SyncHeartbeatManager.getInstance().startup();
		RequestTimesManager.getInstance().startup();

		// If the NTS_CMP_USER is enabled then initialize the exemption list.
		if (Configuration.NTS_CMP_USER.getBoolean()) {
			this.mismatchedUsersExempt = Configuration.NTS_CMP_USER_EXEMPT_EXT.getStringArray();
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "startup", 242, 0);
		}
	}

	/**
	 * To be called in order to stop all of the work managed by the WorkManager.
	 */
	public void shutdown(final long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager", "shutdown", 254, 0,
					"Wait up to " + msTimeToWait + "ms");
		}

		final long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;

		// Each step gets half of what is left of the overall budget, so later steps still have
		// time. Example: with 10000 ms, this call may wait up to 5000 ms; if it takes 4000 ms, the
		// next step gets (10000 - 4000) / 2 = 3000 ms.
		RequestTimesManager.getInstance().shutdown(timeRemaining / 2);

		// The remaining time is recomputed from the fixed start time rather than by subtraction,
		// so the time a step really took is charged, not its allowance. The result can become zero
		// or negative once the budget is spent.
		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		SyncHeartbeatManager.getInstance().shutdown(timeRemaining / 2);

		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		SyncWaitManager.getInstance().shutdown(timeRemaining / 2);

		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		BusySignaller.getInstance().shutdown(timeRemaining / 2);

		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		if (null != this.workMgrDelayQueueRunnable) {
			this.workMgrDelayQueueRunnable.shutdown(timeRemaining / 2);
			this.workMgrDelayQueueRunnable = null;
		}

		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		// Thread type 3: worker device threads
		int countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(3);

		// The loop polls every 100 ms until no worker device threads (type 3) are left or the
		// budget runs out. An interrupt only cuts one sleep short; the loop keeps going until the
		// time check ends it.
		while (0 < countWorkerDevice) {
			if (0 < timeRemaining) {
				try {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager",
								"shutdown", 278, 0, countWorkerDevice
								+ " Worker Device thread(s) still need to finish: "
								+ ThreadPool.getInstance().getThreadNamesByType(3));
					}

					// Sleep a bit to give the other thread a chance to run and finish up
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					// Do nothing
				}
			} else {
				break;
			}

			countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(3);

			timeRemaining = msTimeToWait
					- (System.currentTimeMillis() - timeStart);
		}

		// The count is read again after the loop, because the loop may have left by the time check
		// while threads were still allocated.
		countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(3);
		if (0 < countWorkerDevice) {
			final int[] threadTypesWorker = { 3 };
			final Map<String, String> mapName2StackWorker =
					ThreadPool.getInstance().getThreadStacks(threadTypesWorker, null);

			if (!mapName2StackWorker.isEmpty()) {
				final Iterator<Entry<String, String>> iter = mapName2StackWorker.entrySet().iterator();
				while (iter.hasNext()) {
					final Entry<String, String> token = iter.next();
					// The INFO check is done inside the loop, so the stacks are always collected,
					// but they are only logged when INFO is enabled.
					if (!XLog.isLoggable(XLog.INFO)) {
						continue;
					}
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager",
							"shutdown", 303, 0, "Worker Device thread "
							+ token.getKey() + " was not shutdown and has stack:\n" + token.getValue());
				}
			}
		}

		// Worker system threads (type 2) are waited for after the device threads, and they share
		// whatever is left of the same budget. If the device threads used it all, this loop ends
		// at once.
		timeRemaining = msTimeToWait
				- (System.currentTimeMillis() - timeStart);

		// Thread type 2: worker system threads
		int countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(2);

		while (0 < countWorkerSystem) {
			if (0 < timeRemaining) {
				try {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager",
								"shutdown", 315, 0, countWorkerSystem
								+ " Worker System thread(s) still need to finish: "
								+ ThreadPool.getInstance().getThreadNamesByType(2));
					}

					// Sleep a bit to give the other thread a chance to run and finish up
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					// Do nothing
				}
			} else {
				break;
			}

			countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(2);

			timeRemaining = msTimeToWait
					- (System.currentTimeMillis() - timeStart);
		}

		countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(2);
		if (0 < countWorkerSystem) {
			final int[] threadTypesWorker = { 2 };
			final Map<String, String> mapName2StackWorker =
					ThreadPool.getInstance().getThreadStacks(threadTypesWorker, null);

			if (!mapName2StackWorker.isEmpty()) {
				final Iterator<Entry<String, String>> iter = mapName2StackWorker.entrySet().iterator();
				while (iter.hasNext()) {
					final Entry<String, String> token = iter.next();
					if (!XLog.isLoggable(XLog.INFO)) {
						continue;
					}
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager",
							"shutdown", 340, 0, "Worker System thread "
							+ token.getKey() + " was not shutdown and has stack:\n" + token.getValue());
				}
			}
		}

		// The latch sets and per-user maps are cleared only after the waits above, so threads that
		// are still finishing can use them until then. Work left running past the budget will see
		// them emptied.
		OrderedLatchManager.getInstance().clear(ORDERED_LATCH_SET_NAME_REQUEST_ORDER);
		OrderedLatchManager.getInstance().clear(ORDERED_LATCH_SET_NAME_PUSH_MESSAGE_ORDER);

		// Clear the mismatch users list
		this.mismatchedUsersExempt = null;
		this.mismatchedUsers.clear();

		// The provision times map is plain HashMap state that is also used by other threads, so it
		// is cleared under its own lock.
		synchronized (mapProvisionTimes) {
			mapProvisionTimes.clear();
		}

		RequestTimesManager.getInstance().clearAll();

		final BindManager bindManager = BindManager.getInstance();
		bindManager.clearAll();
		PreviousSyncRequestsManager.getInstance().clearAll();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "shutdown",
					359, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "
					+ (System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Print the current status of the work manager.
	 *
	 * @param tellCmd Where the status information is output to.
	 */
	public void printStatus(final AbstractAddinCommand tellCmd) {
		if (null != this.workMgrDelayQueueRunnable) {
			this.workMgrDelayQueueRunnable.printStatus(tellCmd);
		}

		tellCmd.printMessage("");
		tellCmd.flushOutputStream();
		BusySignaller.getInstance().printStatus(tellCmd);

		tellCmd.printMessage("");
		tellCmd.flushOutputStream();
		SyncWaitManager.getInstance().printStatus(tellCmd);

		tellCmd.printMessage("");
		tellCmd.flushOutputStream();
		SyncHeartbeatManager.getInstance().printStatus(tellCmd);
	}

	/**
	 * Add the work request to the delay queue.
	 * @param delayMilliseconds The time in milliseconds to delay before the given workObject is to be given to the
	 * worker runnable for processing. For immediate processing, use value 0.
	 * @param workObject Object to be processed by a worker.
	 * @return true if the object was enqueued, else false if it was not.
	 */
	public boolean handleWorkRequest(final long delayMilliseconds, final Object workObject) {
		// Between shutdown and the next startup the runnable is null, and requests are refused
		// with false rather than queued.
		if (null != this.workMgrDelayQueueRunnable) {
			return this.workMgrDelayQueueRunnable.enqueueObject(delayMilliseconds, workObject);
		}
		return false;
	}

	/**
	 * Remove the queued work requests of a user (and optionally of one device of that user).
	 *
	 * @param userID The user whose work requests are to be removed.
	 * @param deviceID The device whose work requests are to be removed, or null for all of the user's requests.
	 * @return List<Object> The list of work requests that match the userID (and optional deviceID) and
	 * which were found and removed from the work queue(s). A zero-length list indicates no work requests were found to
	 * remove from the queue(s).
	 */
	public List<Object> clearWorkRequests(final String userID, final String deviceID) {
		final List<Object> listMatched = new ArrayList<Object>();

		// An empty list is returned, never null, whether there is no queue or no user ID.
		if (null == this.workMgrDelayQueueRunnable) {
			return listMatched;
		}

		if (null == userID || userID.isEmpty()) {
			return listMatched;
		}

		final List<Object> listAll = this.workMgrDelayQueueRunnable.getAllObjects();
		if (!(listAll.isEmpty())) {
			for (final Object obj : listAll) {
				// HTTP requests carry no device ID, so they only match when deviceID is null,
				// which means all of the user's requests. User and device IDs are compared
				// ignoring case.
				if (obj instanceof NTSServletHttpRequestSerializable) {
					final NTSServletHttpRequestSerializable ntsHttpReq = (NTSServletHttpRequestSerializable) obj;
					if (null == deviceID && userID.equalsIgnoreCase(ntsHttpReq.remoteUser)) {
						listMatched.add(obj);
					}
				} else if (obj instanceof NTSServletRequestSerializable) {
					final NTSServletRequestSerializable req = (NTSServletRequestSerializable) obj;
					if (null == deviceID && userID.equalsIgnoreCase(req.userId)) {
						listMatched.add(obj);
					} else if (null != deviceID && userID.equalsIgnoreCase(req.userId)
							&& deviceID.equalsIgnoreCase(req.deviceId)) {
						listMatched.add(obj);
					}
				} else if (obj instanceof WorkerControlledWaitRunnable) {
					final WorkerControlledWaitRunnable wcwr = (WorkerControlledWaitRunnable) obj;
					if (null == deviceID && userID.equalsIgnoreCase(wcwr.sReq.userId)) {
						listMatched.add(obj);
					} else if (null != deviceID && userID.equalsIgnoreCase(wcwr.sReq.userId)
							&& deviceID.equalsIgnoreCase(wcwr.sReq.deviceId)) {
						listMatched.add(obj);
					}
				}
			}
		}

		// Matches are removed only after the whole snapshot has been scanned, so the list being
		// iterated is never changed during the loop.
		if (!listMatched.isEmpty()) {
			for (final Object obj : listMatched) {
				this.workMgrDelayQueueRunnable.removeObject(obj);
			}
		}

		return listMatched;
	}

	/**
	 * Class used to house multi-part message data.
	 */
	protected class MultiPartMessage {
		/**
		 * List of MultiPartData.
		 */
		public final List<MultiPartData> parts = new ArrayList<MultiPartData>();
	}

	/**
	 * Class used to house multi-part message data.
	 */
	@SuppressWarnings("javadoc")
	protected class MultiPartData {
		/*
		 * The headers of the multi-part form element.
		 */
		public final List<String> headers = new ArrayList<String>();
		/*
		 * The start of the data.
		 */
		public int dataIndexStart = -1;
		/*
		 * The end of the data.
		 */
		public int dataIndexEnd = -1;

		/**
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			return "MultiPartData: {IndexStart=" + dataIndexStart +
					", IndexEnd=" + dataIndexEnd + ", headers=" + headers + "}";
		}
	}

	/**
	 * <p>
	 * Delay queue runnable that hands the dequeued work objects to worker threads.
	 * </p>
	 *
	 */
	final class WorkMgrDelayQueueRunnable extends DelayQueueDequeueRunnable {

		/**
		 * Constructor.
		 */
		public WorkMgrDelayQueueRunnable() {
			super("WorkMgr-DelQ");
		}

		/**
		 * (non-Javadoc)
		 * @see com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable#run()
		 */
		@Override
		public void run() {
			// The suffix is added to the pool thread's name each time run is entered, so the
			// thread can be identified in thread dumps.
			Thread.currentThread().setName(Thread.currentThread().getName() + "[WorkMgr]");
			super.run();
		}

		/**
		 * (non-Javadoc)
		 * @see com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable#processDequeuedObject(java.lang.Object)
		 */
		@SuppressWarnings("boxing")
		@Override
		public void processDequeuedObject(final Object obj) {
			// A null object is logged and dropped so that it never reaches the instanceof dispatch
			// below.
			if (null == obj) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet",
							this.getClass().getEnclosingClass().getSimpleName() + '$' + this.getClass().getSimpleName()
							, "processDequeuedObject", 540, 0,
							"Dequeued object was null and never should be");
				}
				return;
			}

			// Track the time that the contents received from the Delay Queue first started being processed by Work Manager
			if (obj instanceof NTSServletSerializableBase) {
				((NTSServletSerializableBase) obj).timeWorkStartedWDelQ = System.currentTimeMillis();
				((NTSServletSerializableBase) obj).timeWorkStartedWS = 0;
				((NTSServletSerializableBase) obj).timeWorkStartedWD = 0;
			}

			// Thread type 2: worker system threads
			if (obj instanceof NTSServletHttpRequestSerializable) {
				final NTSServletHttpRequestSerializable ntsHttpReq = (NTSServletHttpRequestSerializable) obj;
				// The logging context is set on the dequeue thread before the hand-off, so log
				// lines written during dispatch are tagged with the user.
				XLog.setLoggingContext(ntsHttpReq.remoteUser);
				final WorkerHttpReqRunnable wr = new WorkerHttpReqRunnable(ntsHttpReq);
				ThreadPool.getInstance().run(2,
						ntsHttpReq.remoteUser,
						null,
						ntsHttpReq.queryString,
						null,
						false,
						wr,
						null,
						null);
			} else if (obj instanceof NTSServletRequestSerializable) {
				final NTSServletRequestSerializable req = (NTSServletRequestSerializable) obj;
				String deviceID = null;
				// A device ID is passed to the pool and the logging context only for
				// device-specific requests; otherwise only the user is named.
				if (req.isDeviceIdSpecific) {
					deviceID = req.deviceId;
				}
				XLog.setLoggingContext(req.userId, deviceID);
				final WorkerRunnable wr = new WorkerRunnable(req);
				ThreadPool.getInstance().run(2,
						req.userId,
						deviceID,
						req.operationKey,
						null,
						false,
						wr,
						null,
						null);
			} else if (obj instanceof NTSServletRemoteLogSerializable) {
				// Remote log records are written directly on the queue thread, without a worker.
				final NTSServletRemoteLogSerializable req = (NTSServletRemoteLogSerializable) obj;
				XLog.doLog(req.logRecord);
			} else if (obj instanceof NTSServletQuitSerializable) {
				final NTSServletQuitSerializable req = (NTSServletQuitSerializable) obj;
				final WorkerQuitReqRunnable qr = new WorkerQuitReqRunnable(req);
				// Quit and config requests have no user, so they run under "SYSADMIN", and the
				// string built here serves as the task label.
				final StringBuilder sb = new StringBuilder("Quit, type=").append(req.getType())
						.append(", refId_RecipientOfSender=").append(req.refId_RecipientOfSender);
				ThreadPool.getInstance().run(2,
						null,
						"SYSADMIN",
						sb.toString(),
						null,
						false,
						qr,
						null,
						null);
			} else if (obj instanceof NTSServletConfigSerializable) {
				final NTSServletConfigSerializable req = (NTSServletConfigSerializable) obj;
				final WorkerConfigReqRunnable cr = new WorkerConfigReqRunnable(req);
				final StringBuilder sb = new StringBuilder("Config req, IP=").append(req.hostAddr).append(':')
						.append(req.portno);
				ThreadPool.getInstance().run(2,
						null,
						"SYSADMIN",
						sb.toString(),
						null,
						false,
						cr,
						null,
						null);
			} else if (obj instanceof WorkerControlledWaitRunnable) {
				final WorkerControlledWaitRunnable wcwr = (WorkerControlledWaitRunnable) obj;
				ThreadPool.getInstance().run(2,
						wcwr.sReq.userId,
						wcwr.sReq.deviceId,
						"Controlled wait for " + wcwr.sReq.operationKey,
						null,
						false,
						wcwr,
						null,
						null);
			} else if (obj instanceof NTSServerToServerSerializable) {
				// These objects are logged with a created exception, which records the stack of
				// the enqueue path, and are then dropped without being processed.
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet",
							this.getClass().getEnclosingClass().getSimpleName() + '$' + this.getClass().getSimpleName()
							, "processDequeuedObject", 628, 0,
							"NTSServerToServerSerializable are no longer handled by WorkManager",
							new Exception("caller should have call InterServerTransport instead"));
				}
			} else if (obj instanceof NTSServletLogSerializable) {
				// Nothing to do for log records here
			} else {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning(
							"com.pelrara.sync.servlet",
							this.getClass().getEnclosingClass().getSimpleName() + '$' + this.getClass().getSimpleName(),
							"processDequeuedObject", 634, 0,
							obj + " is of an unknown object type: " + obj.getClass().getName());
				}
			}
		}
	}

}
