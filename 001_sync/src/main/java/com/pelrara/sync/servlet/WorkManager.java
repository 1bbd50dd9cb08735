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
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.Log;
import com.pelrara.sync.dca.dispatch.Dispatch;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import org.apache.commons.lang.StringEscapeUtils;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.addin.HADRCommand;
import com.pelrara.sync.admin.addin.InvalidUserException;
import com.pelrara.sync.caf.Status;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.SelectMasterBindingForUser;
import com.pelrara.sync.db.queries.UpdateBindingLockType;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerConstants;
import com.pelrara.sync.hadr.LoadBalancerNotMeException;
import com.pelrara.sync.hadr.LoadBalancerServerUnreachableException;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.logging.SyncMLPrivacyFilter;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.StateController;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.Utilities;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.push.messaging.MessageHandler;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.util.BannedDocManager;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;
import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.regex.Pattern;
import lotus.domino.DateRange;
import lotus.domino.Session;
import org.w3c.dom.Element;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.admin.TravelerDBRecord;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.db.queries.UpdateSyncTimestampDeviceName;
import com.pelrara.sync.db.queries.UpdateSyncTimestampSyncProtocolVersion;
import com.pelrara.sync.push.DelayQueue;
import com.pelrara.sync.push.Reaper;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.DiscoveryQueueElement;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.RequestInfo;
import com.pelrara.sync.logging.SyncMLLogger;
import com.pelrara.sync.push.PushSyncMetaData;
import java.io.IOException;
import java.text.SimpleDateFormat;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSState;
import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.caf.auth.AuthWrapper;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync.SendMailCacheManager;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.util.SessionInfo;
import java.util.Set;
import java.util.regex.Matcher;
import javax.servlet.http.HttpServletResponse;
import java.net.URLEncoder;
import java.util.HashSet;
import com.pelrara.sync.admin.status.provider.ServerStatus;
import com.pelrara.sync.admin.ClientManager;
import com.pelrara.sync.TSS.Util.FileUtils;
import com.pelrara.sync.admin.addin.DumpUser;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.tprm.TPR;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import com.pelrara.sync.caf.auth.NTSPreferences;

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
				ThreadPool.THREAD_TYPE_DELQ,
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

		int countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);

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

			countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);

			timeRemaining = msTimeToWait
					- (System.currentTimeMillis() - timeStart);
		}

		// The count is read again after the loop, because the loop may have left by the time check
		// while threads were still allocated.
		countWorkerDevice = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);
		if (0 < countWorkerDevice) {
			final int[] threadTypesWorker = { ThreadPool.THREAD_TYPE_WORKER_DEVICE };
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

		int countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_SYSTEM);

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

			countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_SYSTEM);

			timeRemaining = msTimeToWait
					- (System.currentTimeMillis() - timeStart);
		}

		countWorkerSystem = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_SYSTEM);
		if (0 < countWorkerSystem) {
			final int[] threadTypesWorker = { ThreadPool.THREAD_TYPE_WORKER_SYSTEM };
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

			if (obj instanceof NTSServletHttpRequestSerializable) {
				final NTSServletHttpRequestSerializable ntsHttpReq = (NTSServletHttpRequestSerializable) obj;
				// The logging context is set on the dequeue thread before the hand-off, so log
				// lines written during dispatch are tagged with the user.
				XLog.setLoggingContext(ntsHttpReq.remoteUser);
				final WorkerHttpReqRunnable wr = new WorkerHttpReqRunnable(ntsHttpReq);
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_SYSTEM,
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
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_SYSTEM,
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
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_SYSTEM,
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
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_SYSTEM,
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
				ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_SYSTEM,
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

	protected class WorkerRunnable implements Runnable {

		/**
		 * Serialized data of the request being processed.
		 */
		final NTSServletRequestSerializable sReq;
		/**
		 * Response data to be copied into the given response.
		 */
		protected NTSServletResponseSerializable sRes = null;

		public WorkerRunnable(final NTSServletRequestSerializable _req) {
			sReq = _req;
			if( null != sReq && sReq.forwarded ) {
				sReq.calculateValues();	// calculate values on the receiving end
			}
			sRes = new NTSServletResponseSerializable(sReq);
		}

    /**
     * Processes the request, first moving it to a device sync thread when it arrived on an HTTP thread.
     */
    @Override
    public void run() {
      if (null == sReq) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1318, 0, "NTSServletRequestSerializable was null and never should be");
        }
        return;
      }
      
      // On an HTTP thread (type 2) the request normally moves to a type 3 thread. The start time
      // is set only once, so requeued runs keep the first timestamp.
      if (ThreadPool.THREAD_TYPE_WORKER_SYSTEM == ThreadPool.getInstance().getCurrentType()) {
        if (0L == sReq.timeWorkStartedWS) {
          sReq.timeWorkStartedWS = System.currentTimeMillis();
        }
        // The monitor user and action 68719476736 stay on the HTTP thread. Everything else is
        // handed to a type 3 thread or rejected after a controlled wait.
        if (!Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sReq.userId)
            && 68719476736L != sReq.requestAction) {
          // We need to switch threads now before proceeding.
          
          if (!ThreadPool.getInstance().isThreadAvailable(ThreadPool.THREAD_TYPE_WORKER_DEVICE)) {
            TravelerServletUtil.printRequest(sReq, true);
            if (Constrained.getInstance().isThreadsHighUsageLongRunning() && !Constrained.getInstance().isDBDown()
                && Gatekeeper.CONSTRAINED_HIGH_USAGE_LONG_RUNNING_THREADS.isFeatureEnabled()) {
              // Under long-running high thread usage with the DB up, the response must not allow
              // X-Ignore-Failover.
              sRes.isAllowedXIgnoreFailover = false;
            }
            WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
                sReq, sRes, 
                MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_WORKER_DEVICE_THREAD", sReq.userLocale),
                "All " + ThreadPool.getInstance().getMaxThreads(ThreadPool.THREAD_TYPE_WORKER_DEVICE)
                + " threads for type " + ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_WORKER_DEVICE)
                + " are in use",
                "No_" + ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_WORKER_DEVICE) + "_threads_available");
            final long timeWait = wcwr.getTimeToWait();
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1361, 0, "All " + ThreadPool.getInstance().getMaxThreads(3)
                  + " threads for type " + ThreadPool.getInstance().getTypeName(3)
                  + " are in use, so this request will be rejected after waiting some period of time ("
                  + timeWait + "ms) to prevent the device from just immediately repeating the request.  Please retry later.");
            }
            // Rejection is delayed by timeWait so the device does not immediately repeat the
            // request.
            getInstance().handleWorkRequest(timeWait, wcwr);
            return;
          }
          // Sync actions 32 and 64 are also turned away when the DS-constrained bit (2) is set and
          // device-sync threads have already reached the configured minimum.
          if (((32L == sReq.requestAction) || (64L == sReq.requestAction))
              && Constrained.STATE_CONSTRAIN_DS_THREADS == (Constrained.getInstance().getConstrainedLevel() & Constrained.STATE_CONSTRAIN_DS_THREADS)
              && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_DS)) {
            TravelerServletUtil.printRequest(sReq, true);
            if (Constrained.getInstance().isThreadsHighUsageLongRunning() && !Constrained.getInstance().isDBDown()
                && Gatekeeper.CONSTRAINED_HIGH_USAGE_LONG_RUNNING_THREADS.isFeatureEnabled()) {
              sRes.isAllowedXIgnoreFailover = false;
            }
            WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
                sReq, sRes, 
                MsgResource.getDeviceMessage("ESM_WEB_018_CONSTRAINED", sReq.userLocale),
                "Server is DS constrained.",
                "Server_Is_DS_Constrained");
            final long timeWait = wcwr.getTimeToWait();
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1391, 0, "Synchronization is currently at maximum capacity and constrained, so this request will be rejected after waiting some period of time ("
                  + timeWait + "ms) to prevent the device from just immediately repeating the request.  Please retry later.");
            }
            getInstance().handleWorkRequest(timeWait, wcwr);
            return;
          }
          // Re-enters this same runnable on a type 3 thread. The return stops the HTTP thread from
          // also processing the request.
          ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_WORKER_DEVICE, sReq.userId, sReq.isDeviceIdSpecific ? sReq.deviceId : null, sReq.operationKey, null, false, this, null, null);
          return;
        }
        // We need to stay on this HTTP thread.
        
        ThreadPool.getInstance().setCurrentThreadDeviceID(sReq.deviceId);
        ThreadPool.getInstance().setCurrentThreadDescription(sReq.operationKey);
      } else if (ThreadPool.THREAD_TYPE_WORKER_DEVICE == ThreadPool.getInstance().getCurrentType()) {
        if (0L == sReq.timeWorkStartedWD) {
          sReq.timeWorkStartedWD = System.currentTimeMillis();
        }
      }

      // Action 68719476736 is answered right here with only a ping header and status. None of the
      // user, latch or validation steps run for it.
      if (68719476736L == sReq.requestAction) {
        if (!Actions.isActionEnabled(sReq.requestAction)) {
          // The action is disabled, so send a 400 or 503 response.
          String msg;
          final boolean isQuitRequested = Dispatch.isQuitRequested();
          if (isQuitRequested) {
            // The ping header value tells the client which case applied: 1 means shutting down
            // (503), 2 means disabled (400), 0 means OK (200).
            sRes.setHeader("X-IBM-TRAVELER-PING", "1");
            sRes.status = 503;
          } else {
            sRes.setHeader("X-IBM-TRAVELER-PING", "2");
            sRes.status = 400;
          }
          sRes.errorMessage = MsgResource.getDeviceMessage(isQuitRequested ? "ESM_WEB_017_SHUTTING_DOWN" : "ESM_WEB_017",
                                                           sReq.userLocale,
                                                           sReq.requestAction,
                                                           Actions.getActionsString(sReq.requestAction));
          if (isQuitRequested) {
            msg = "Action " + sReq.requestAction + " (" + Actions.getActionsString(sReq.requestAction) + ") is disabled (probably because quit has been requested)";
          } else {
            msg = "Action " + sReq.requestAction + " (" + Actions.getActionsString(sReq.requestAction) + ") is disabled";
          }
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1456, 0, msg);
          }
          sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
        } else {
          sRes.setHeader("X-IBM-TRAVELER-PING", "0");
          sRes.status = 200;
        }
        TravelerServletUtil.printRequest(sReq, true);
        Stats.inc("Action." + Actions.getActionsString(sReq.requestAction));
        // Registration can fail. In that case no response is sent here.
        if (!sReq.isConnectionRegistered) {
          registerConnection(sReq, sRes);
          if (!sReq.isConnectionRegistered) {
            return;
          }
        }
        writeUsageOrAuditRecord(null, sReq, sRes, null);
        MessageManager.getInstance().sendMessage(sRes, false);
        return;
      }
        
      NTSServletResponseSerializable sResUserAuth = null;
      // A null, empty or "Anonymous" user gets a 401. The response is only built now; it is sent
      // after the latch and site checks so the ordering bookkeeping still happens.
      if ((null == sReq.userId) || (sReq.userId.isEmpty()) || ("Anonymous".equalsIgnoreCase(sReq.userId))) {
        sResUserAuth = new NTSServletResponseSerializable(sReq);

        final String msg = "HTTP Request User is " + sReq.userId + " which is not allowed, so a 401 return code will be sent.";
        if (XLog.isLoggable(XLog.FINER)) {
          XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1508, 0, msg);
        }
        sResUserAuth.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);

        sResUserAuth.status = 401;
      }

      // The SaaS monitor's status request skips normalization, identity checks, bind waits, site
      // checks and load balancing.
      final boolean isFakeMonitorRequest = (16L == sReq.requestAction) && Configuration.isInstallLotusLive() && Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sReq.userId);
      
      DominoDBInfo dbInfo = new DominoDBInfo();
      int lookupUserRC = dbInfo.getLookupReturnCode();
      NTSServletResponseSerializable sResUserInvalid = null;
      
      // Normalize user name
      if ((!isFakeMonitorRequest) && (null == sResUserAuth)) {
        // Lookup runs if the user id is not normalized yet, or on CMP or cloud installs, or for
        // action 8388608 when a password is given.
        if ((!sReq.isUserIdNormalized)
            || (Configuration.NTS_CMP_USER.getBoolean())
            || (Configuration.isInstallLotusLive())
            || ((8388608L == sReq.requestAction) && (null != sReq.password)))
        {
          // A delegate is appended as "user!!delegate". For example, "a" with delegate "b" is
          // looked up as "a!!b".
          final String lookupUserId = sReq.userId + ((null == sReq.userIdDelegate) || sReq.userIdDelegate.isEmpty() ? "" : "!!" + sReq.userIdDelegate);
          lookupUserRC = Dispatch.getNativeAccess().lookupUser(lookupUserId, false, dbInfo, true, false, true, "NormalizeUser");
          if (0 == lookupUserRC) {
            XLog.setLoggingContext(dbInfo.getTravelerUser(), sReq.isDeviceIdSpecific ? sReq.deviceId : null);
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1558, 0, "Request userId " + lookupUserId + " has been normalized to " + dbInfo.getTravelerUser());
            }
            // Check if the Traveler user name has changed and update it if necessary.
            final String newUserName = dbInfo.renameUserNameIfChanged();
            if (null != newUserName) {
              XLog.setLoggingContext(dbInfo.getTravelerUser(), sReq.isDeviceIdSpecific ? sReq.deviceId : null);
            }

            // The normalized name replaces userId on both the request and the response. Later
            // keys, latches and stats rely on this.
            sReq.userId = dbInfo.getTravelerUser();
            sRes.userId = sReq.userId;
            sReq.isUserIdNormalized = true;
          } else {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1570, 0, "Request userId " + lookupUserId + " could not be normalized because lookup returned (" + lookupUserRC + ") "
                  + Dispatch.getNativeAccess().lookupReturnCodeToString(lookupUserRC)
                  + ".  This request will be ignored as a bad request unless the action allows execution (such as some servlet pages) even when the user is invalid.");
            }
            // A failed lookup does not reject the request yet. The invalid-user response is sent
            // further down, after the latch and routing steps.
            sResUserInvalid = new NTSServletResponseSerializable(sReq);
          }
        }
      }
        
      if ((!isFakeMonitorRequest) && (null == sResUserAuth)) {
        // SaaS Validation
        sResUserAuth = CloudHeaderUtilities.getInstance().validateBssIdentity(sReq, dbInfo);
      }
      
      if ((!isFakeMonitorRequest) && (null == sResUserAuth)) {
        // SaaS Validation
        sResUserAuth = CloudHeaderUtilities.getInstance().validateUserIdentity(sReq, dbInfo);
      }

      // This latch ensures that requests with the same key are handled in the order they arrived.
      final String latchKeyRequestOrder = sReq.userId + "_" + sReq.deviceId + "_" + sReq.operationKey + "_RequestOrder";
      final long timeLatchRequestOrderStart = System.currentTimeMillis();
      // Waits up to 60 s. A null result means the latch was not obtained, and the request is
      // dropped without any response.
      Object latchObjectRequestOrder = OrderedLatchManager.getInstance().start("WorkManager-RequestOrder", latchKeyRequestOrder, 60L * 1000L);
      if (null == latchObjectRequestOrder) {
        if (Dispatch.isQuitRequested()) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1628, 0, "Failed to get the WorkManager-RequestOrder Latch with key "
                + latchKeyRequestOrder + " to ensure proper request order handling "
                + " after waiting for " + (System.currentTimeMillis() - timeLatchRequestOrderStart) + "ms"
                + " (probably because quit has been requested), so this request will be ignored."
                + " Request: " + sReq);
          }
        } else {
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1636, 0, "Failed to get the WorkManager-RequestOrder Latch with key "
                + latchKeyRequestOrder + " to ensure proper request order handling"
                + " after waiting for " + (System.currentTimeMillis() - timeLatchRequestOrderStart) + "ms"
                + ", so this request will be ignored."
                + " Request: " + sReq);
          }
        }
        return;
      }
      try {
        // Record the time of the request while the latch is held, so requests will be checked and recorded in the correct order.
        
        if (isRequestOld("FirstCheck")) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          cleanupOldRequestConnection("FirstCheck");
          return;
        }

        RequestTimesManager.getInstance().setRequestTime(sReq);
      } finally {
        // Release the latch now that the request time has been set.
        OrderedLatchManager.getInstance().finish("WorkManager-RequestOrder", latchKeyRequestOrder, latchObjectRequestOrder, true);
      }
      
      if (!isFakeMonitorRequest) {
        // Bind Completion
        final long bindTimeRemaining = LoadBalancer.getInstance().getBindCompletionTimeRemaining(sReq.userId);
        // While a bind is still completing, the request is requeued for the remaining time instead
        // of being processed.
        if (0L < bindTimeRemaining) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1676, 0, "LoadBalancer says that this request cannot be processed for at least another " + bindTimeRemaining + "ms, so putting it back on the Worker DelayQueue.");
          }
          getInstance().handleWorkRequest(bindTimeRemaining, sReq);
          return;
        }
      }

      if (!isFakeMonitorRequest) {
        // Site Validation
        if (null == sResUserAuth) {
          sResUserAuth = CloudHeaderUtilities.getInstance().validateSite(sReq.userId, sReq, sRes);
          if (null != sResUserAuth) {  // The request was offered to the wrong site
            // A request offered to the wrong site is requeued at most once. isWaitedAlready stays
            // set across the requeue.
            if (!sReq.isWaitedAlready) {  // Only wait once.
              boolean isMonitor = true;  // Default to being the Monitor if any errors occur.
              try {
                isMonitor = HADRUtil.isMonitorStill(sReq.userId);
              } catch (DBConnectionsAllUsedException e) {
                if (XLog.isLoggable(XLog.INFO)) {
                  XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1699, 0, "Exception checking if this server is the monitor, so we will assume that this server is the monitor.", e);
                }
              } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1705, 0, "Exception checking if this server is the monitor, so we will assume that this server is the monitor.", e);
                }
              }
              // The wait happens only when this server is not the monitor and HTTP thread usage is
              // below the configured percentage.
              if ((!isMonitor)
                  && !isHttpThreadCountTooHighToWait(Configuration.NTS_TIMED_WAIT_412_HTTP_CONNECTIONS_PCT.getInt())) {
                // The wait is the smaller of the configured maximum and a percentage of the time
                // left. For example, a 30000 ms maximum and 12000 ms left at 50% gives 6000 ms.
                final long timeToWait = Math.min(Configuration.NTS_TIMED_WAIT_412_MAX_TIME.getLong(), getTimeRemaining(sReq, Configuration.NTS_TIMED_WAIT_412_REQUEST_TIME_PCT.getInt()));
                if (0L < timeToWait) {
                  if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1717, 0, "Site validation indicates that this site (" + DominoConfig.getSaaSSiteLocationId() + ") should not be the site to process this request" +
                         " (Preferred=" + (null == sRes.headers ? "-1" : sRes.headers.get("X-TravelerPreferredSite")) +
                         ", Required=" + (null == sRes.headers ? "-1" : sRes.headers.get("X-TravelerRequiredSite")) +
                         ").  But, the user isn't bound to this server, so why did this request get to this server at all?" +
                         "  To avoid thrashing, this request is being requeued for " + timeToWait + "ms.");
                  }
                  sReq.isWaitedAlready = true;
                  getInstance().handleWorkRequest(timeToWait, sReq);
                  return;
                }
              }
            }
          }
        }
      }
      // A request that was already registered, for example on an earlier run, needs its connection
      // key recomputed, since the user id may have been normalized since.
      if (sReq.isConnectionRegistered) {
        sRes.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
      }
      
      if (null != sResUserAuth) {
        TravelerServletUtil.printRequest(sReq, true);
        if (!sReq.isConnectionRegistered) {
          registerConnection(sReq, sRes);
          if (!sReq.isConnectionRegistered) {
            return;
          }
        }
        sResUserAuth.connectionKey = sRes.connectionKey;
        // The prepared error response takes over the connection key so it answers the same
        // connection.
        sRes = sResUserAuth;
        reapSyncsIfNeeded(sReq);
        writeUsageOrAuditRecord(null, sReq, sRes, null);
        MessageManager.getInstance().sendMessage(sRes, false);
        return;
      }

      if (null != sResUserInvalid) {
        TravelerServletUtil.printRequest(sReq, true);
        if (!sReq.isConnectionRegistered) {
          registerConnection(sReq, sRes);
          if (!sReq.isConnectionRegistered) {
            return;
          }
        }
        try {
          buildInvalidUserResponse(sReq, sResUserInvalid, dbInfo, false);
          sResUserInvalid.connectionKey = sRes.connectionKey;
          sRes = sResUserInvalid;
          reapSyncsIfNeeded(sReq);
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, false);
          return;
        } catch (DBConnectionsAllUsedException e) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1797, 0, e);
          }
          return;
        } catch (PersistenceException e) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1802, 0, e);
          }
          return;
        }
      }

      if (!isFakeMonitorRequest) {
        // Check for user mail move in progress
        try {
          UserCacheManager.AccountIdCached aid = UserCacheManager.getInstance().getAccountIdCached(sReq.userId);
          // An accountId of -1 means there is no account record, so the move checks do not apply.
          if (-1L != aid.accountId) {

            // While a move is in progress or pending, the 503 is held for a while before it goes
            // out.
            if (aid.isMoveInProgress() || aid.isTravelerMoveSucceededPending()) {
              logRequest();
              TravelerServletUtil.printRequest(sReq, true);
              if (!sReq.isConnectionRegistered) {
                registerConnection(sReq, sRes);
                if (!sReq.isConnectionRegistered) {
                  return;
                }
              }
              final WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
                      sReq, sRes,
                      MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale),
                      "User Move in progress.",
                      "User_Move_In_Progress");
              final long timeWait = wcwr.getTimeToWait();
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1840, 0, "User is in \"Move in Progress\" state and requests must be returned with 503, the response will be held for "
                              + timeWait + "ms before 503 is returned.");
              }
              getInstance().handleWorkRequest(timeWait, wcwr);
              return;
            }

            if (aid.isTravelerMoveSucceeded()) {
              logRequest();
              TravelerServletUtil.printRequest(sReq, true);
              if (!sReq.isConnectionRegistered) {
                registerConnection(sReq, sRes);
                if (!sReq.isConnectionRegistered) {
                  return;
                }
              }

              // After a successful move the device is told the server is gone, so it stops syncing
              // here.
              buildServerGoneResponse(
                      sReq, sRes,
                      MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale),
                      "User Move was successful.");
              reapSyncsIfNeeded(sReq);
              writeUsageOrAuditRecord(null, sReq, sRes, null);
              MessageManager.getInstance().sendMessage(sRes, true);
              return;
            }
          }
        } catch (DBConnectionsAllUsedException e) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1875, 0, e);
          }
          return;
        } catch (PersistenceException e) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1880, 0, e);
          }
          return;
        }
      }

      // Any non-zero Logon Gate result means a delete is pending or running for this user.
      if ((!isFakeMonitorRequest) && (0 != LogonGate.getInstance().checkDeleteUser(sReq.userId, false))) {
        logRequest();
        TravelerServletUtil.printRequest(sReq, true);
        if (!sReq.isConnectionRegistered) {
          registerConnection(sReq, sRes);
          if (!sReq.isConnectionRegistered) {
            return;
          }
        }
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1904, 0, "Delete is pending or ongoing, so this request will not be allowed.  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(sReq.userId));
        }
        // buildServerUnavailableResponse may already have sent the reply. It must not be sent
        // twice.
        final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_AUTH_ACCOUNT_BEING_RESET", sReq.userLocale), "Delete is pending or ongoing.");
        reapSyncsIfNeeded(sReq);
        if (!isMsgAlreadySent) {
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, false);
        }
        return;
      }
      
      if (isRequestOld("AfterLogonGate")) {
        logRequest();
        TravelerServletUtil.printRequest(sReq, true);
        cleanupOldRequestConnection("AfterLogonGate");
        return;
      }
      
      long serverLid = 0L;
      // Balancing is skipped for queued sync waits, the monitor request, and forwarded requests
      // this server can handle. A serverLid of 0 means handle it locally.
      if (!sReq.syncWaitQueued && !isFakeMonitorRequest && (!sReq.forwarded || !LoadBalancer.getInstance().canLocalServerHandleRequest(sReq))) {
        try {
          serverLid = LoadBalancer.getInstance().balanceRequest(sReq);
        } catch (LoadBalancerUnserviceableRequestException e) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          if (!sReq.isConnectionRegistered) {
            registerConnection(sReq, sRes);
            if (!sReq.isConnectionRegistered) {
              return;
            }
          }
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1966, 0, "Unable to load balance request", e);
          }
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1967, 0, "Current HADR status=" + HADRCommand.getShowOutput(true, false));
          }
          sRes.isAllowedXIgnoreFailover = false;
          final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale), "Unable to load balance request.");
          reapSyncsIfNeeded(sReq);
          if (!isMsgAlreadySent) {
            writeUsageOrAuditRecord(null, sReq, sRes, null);
            MessageManager.getInstance().sendMessage(sRes, false);
          }
          return;
        } catch (LoadBalancerServerUnreachableException e) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          if (!sReq.isConnectionRegistered) {
            registerConnection(sReq, sRes);
            if (!sReq.isConnectionRegistered) {
              return;
            }
          }
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 1999, 0, "Unable to load balance request", e);
          }
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2000, 0, "Current HADR status=" + HADRCommand.getShowOutput(true, false));
          }
          sRes.isAllowedXIgnoreFailover = false;
          WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
              sReq, sRes, 
              MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale),
              "Unable to load balance request.",
              "Server_is_alive_but_unreachable");
          // An unreachable server is retried no later than one heartbeat interval.
          getInstance().handleWorkRequest(Math.min(wcwr.getTimeToWait(), Configuration.NTS_TSS_HEARTBEAT_INTERVAL.getInt()), wcwr);
          return;
        } catch (LoadBalancerNotMeException lbnme) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          if (!sReq.isConnectionRegistered) {
            registerConnection(sReq, sRes);
            if (!sReq.isConnectionRegistered) {
              return;
            }
          }
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2029, 0, "Current Monitor Server is alive and should be used instead of this server");
          }
          sRes.setHeader("X-IBM-TRAVELER-MONITOR-LID", Long.toString(lbnme.getCurrentMonitorLID()));
          sRes.isAllowedXIgnoreFailover = false;
          WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
              sReq, sRes, 
              MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale),
              "Current Monitor Server " + lbnme.getCurrentMonitorLID() + " is alive and should be used instead of this server.",
              "Current_Monitor_Server_" + lbnme.getCurrentMonitorLID() + "_is_alive_and_should_be_used");
          // Requeued with zero delay, so the device is answered at once and pointed to the monitor
          // LID in the header.
          getInstance().handleWorkRequest(0L, wcwr);
          return;
        } catch (Exception e) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          if (!sReq.isConnectionRegistered) {
            registerConnection(sReq, sRes);
            if (!sReq.isConnectionRegistered) {
              return;
            }
          }
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2063, 0, "Exception trying to load balance request", e);
          }
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2064, 0, "Current HADR status=" + HADRCommand.getShowOutput(true, false));
          }
          final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale), "Exception trying to load balance request.");
          reapSyncsIfNeeded(sReq);
          if (!isMsgAlreadySent) {
            writeUsageOrAuditRecord(null, sReq, sRes, null);
            MessageManager.getInstance().sendMessage(sRes, false);
          }
          return;
        }
      } else {
        // The user's caches are cleared only when there is no binding row, or when lock bit 2 is
        // set. That bit is then cleared in the DB, so the caches are cleared once.
        if (HADRUtil.isHADR() && sReq.clearUserCache && !isFakeMonitorRequest) {
          try {
            // Start a new transaction
            TransactionManager.startTransaction();

            final long accountId = UserCacheManager.getInstance().getAccountId(sReq.userId);
            final SelectMasterBindingForUser.ResultRow rr = SelectMasterBindingForUser.getOneRow(accountId);
            if (null == rr) {
              HADRUtil.clearCaches(sReq.userId);
              sReq.clearUserCache = false;
            } else {
              if (LoadBalancerConstants.MASK_PUSHBALANCE == (rr.lockType & LoadBalancerConstants.MASK_PUSHBALANCE)) {
                HADRUtil.clearCaches(sReq.userId);
                UpdateBindingLockType.execute(rr.lockType & ~LoadBalancerConstants.MASK_PUSHBALANCE, accountId, LoadBalancerConstants.MONITOR_KEY);
                sReq.clearUserCache = false;
              }
            }
          } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2114, 0, "Exception clearing the user's cached information.", e);
            }
          } finally {
            // Do the commit in any case.
            try {
              // The commit always runs, even after an exception, so the started transaction is
              // never left open.
              TransactionManager.commitTransaction();
            } catch (PersistenceException e) {
              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2124, 0, e);
              }
            }
          }
        }
      }

      NTSServletResponseSerializable sResBadRequest = null;

      // INVALID_SERVER_ID means no server can take the request. A 503 is prepared here and sent by
      // the bad-request path below.
      if (TravelerReplicaInfo.INVALID_SERVER_ID == serverLid) {
        sResBadRequest = new NTSServletResponseSerializable(sReq);
        sResBadRequest.status = 503;
        String msg;
        String msgStat;
        final int dbOpenStatus = Dispatch.getDispatchThreadData().getDatabaseOpenStatus();
        if (0 != dbOpenStatus) {
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_005_SC", sReq.userLocale, dbInfo.getTravelerUser(), 
              Integer.toHexString(dbOpenStatus), Dispatch.getNativeAccess().getAPIErrorString(dbOpenStatus));
          msg = MsgResource.getDeviceMessage("ESM_WEB_005_SC", Locale.ENGLISH, 
              dbInfo.getTravelerUser(), Integer.toHexString(dbOpenStatus), Dispatch.getNativeAccess().getAPIErrorString(dbOpenStatus));
          msgStat = "There are no available Traveler servers because the mail database open failed with Domino status 0x" + Integer.toHexString(dbOpenStatus);
        } else {
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_004", sReq.userLocale, sReq.userId);
          if (!LoadBalancer.getInstance().canLocalServerHandleRequest(sReq)) {
            msg = "There are no available Traveler servers for " + sReq.userId + " when using "
                + Configuration.NTS_MAIL_SERVERS_ALGORITHM.getNotesIniName() + "=" + Configuration.NTS_MAIL_SERVERS_ALGORITHM.getValue()
                + " and " + Configuration.NTS_AS_PROTOCOL_VERSIONS.getNotesIniName() + "=" + Configuration.NTS_AS_PROTOCOL_VERSIONS.getValue()
                + " because " + sReq.deviceId + " is using EAS protocol " + sReq.protocolVersion
                + " which is not allowed for the given device type list of " + sReq.deviceType.getAllowedEASProtocolVersions();
            msgStat = "There are no available Traveler servers because the device is using EAS protocol " + sReq.protocolVersion + " which is not allowed";
          } else {
            msg = "There are no available Traveler servers for " + sReq.userId + " when using "
                + Configuration.NTS_MAIL_SERVERS_ALGORITHM.getNotesIniName() + "=" + Configuration.NTS_MAIL_SERVERS_ALGORITHM.getValue();
            msgStat = "There are no available Traveler servers because of an unknown reason";
          }
        }
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2175, 0, msg);
        }
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2176, 0, msgStat);
        }
        sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
        sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgStat);
      } else if ((0L != serverLid) && (Heartbeat.getInstance().getServerLid() != serverLid)) {
        // Forwarding is tried at most twice the number of known servers. For example, 3 servers
        // allow 6 attempts.
        int retryCount = TravelerServerInfo.getNumberServers() * 2;
        final int totalCount = retryCount;
        // Route this request to the server chosen by the load balancer.
        while (true) {
          TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(serverLid);
          if (null != tsi) {
            TravelerServletUtil.printRequest(sReq, false);
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2199, 0, "Routing request with http key " + sReq.httpKey + " and operation key " + sReq.operationKey + " to " + tsi.getName());
            }
            
            // Per-server state is reset so the receiving server logs and waits for the request
            // again.
            sReq.forwarded = true;
            sReq.elapsedTime = Utilities.getSysTime() - sReq.time;
            sReq.isRequestLoggedAlready = false;
            sReq.isWaitedAlready = false;
            sReq.isXMLLoggedAlready = false;
            // Make sure that only objects that serialize properly are sent to the other server.
            sReq.clearNonSerializables();
            
            if (InterServerTransport.sendToServer(tsi, sReq)) {
              // Unregister the connection on this server as the other server will take care of it.
              ConnectionManager.getInstance().unregisterConnection(null, sReq.userId, sReq.userId + sReq.deviceId, true, 1, true);
              return;
            }
            // The forwarded flag is reset after a failed send, so the retry goes through balancing
            // again.
            sReq.forwarded = false;
            --retryCount;
            if (retryCount <= 0) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2237, 0, "Unable to load balance request after " + totalCount + " attempts to load balance.  Discarding request, server=" + tsi);
              }
              if (!sReq.isConnectionRegistered) {
                registerConnection(sReq, sRes);
                if (!sReq.isConnectionRegistered) {
                  return;
                }
              }
              buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_LOAD_BALANCE", sReq.userLocale),
                  "Unable to load balance request after " + totalCount + " attempts to load balance.");
              return;
            }
            // Try again
            
            TravelerServerInfo.checkServerHealthFromDB(serverLid);
            
            try {
              serverLid = LoadBalancer.getInstance().balanceRequest(sReq);
              // The loop repeats only while the balancer still picks another server. Picking this
              // server, or 0, processes the request locally.
              if ((0L != serverLid) && (Heartbeat.getInstance().getServerLid() != serverLid)) {
                continue;
              }
              break;
            } catch (Exception e) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2276, 0, "Exception from load balancer, keeping request on local server", e);
              }
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2277, 0, "Current HADR status=" + HADRCommand.getShowOutput(true, false));
              }
              serverLid = 0L;
              break;
            }
          }
          // fall through on this server
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2284, 0, "Unable to find server info for LID=" + serverLid + ", keeping request on local server");
          }
          serverLid = 0L;
          break;
        }
      }
      
      if (isRequestOld("AfterLoadBalancer")) {
        logRequest();
        TravelerServletUtil.printRequest(sReq, true);
        cleanupOldRequestConnection("AfterLoadBalancer");
        return;
      }
      // Checked again because balancing may have started a new bind on this server.
      if (!isFakeMonitorRequest) {
        // Bind Completion
        final long bindTimeRemaining = LoadBalancer.getInstance().getBindCompletionTimeRemaining(sReq.userId);
        if (0L < bindTimeRemaining) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2313, 0, "LoadBalancer says that this request cannot be processed for at least another " + bindTimeRemaining + "ms, so putting it back on the Worker DelayQueue.");
          }
          getInstance().handleWorkRequest(bindTimeRemaining, sReq);
          return;
        }
      }

      // Old push and stale connections are closed before registering this one, to keep the
      // connection count within limits.
      if (!sReq.isConnectionRegistered) {
        // Push Connection Management
        closePushConnectionsIfNeeded();
        if (isRequestOld("AfterClosePushConnections")) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          cleanupOldRequestConnection("AfterClosePushConnections");
          return;
        }
        // Stale Connection Management
        closeStaleConnectionsIfNeeded();
        if (isRequestOld("AfterCloseStaleConnections")) {
          logRequest();
          TravelerServletUtil.printRequest(sReq, true);
          cleanupOldRequestConnection("AfterCloseStaleConnections");
          return;
        }
        registerConnection(sReq, sRes);
        if (!sReq.isConnectionRegistered) {
          return;
        }
      }

      try {
        TravelerServletUtil.printRequest(sReq, true);

        final String viaHeaderVal = sReq.headers.get("Via");
        if ((null != viaHeaderVal) && !viaHeaderVal.isEmpty()) {
          final String[] viaHeaderValArr = viaHeaderVal.split(",");
          // Only the last Via hop counts. For example, "1.1 a, 1.1 proxy.x" becomes the stat key
          // part "proxy_x".
          final String[] viaHeaderValArr2 = viaHeaderValArr[viaHeaderValArr.length - 1].trim().split(" ");  // take only the last one
          if (1 < viaHeaderValArr2.length) { 
            final String normalizedVia = viaHeaderValArr2[1].replace('.', '_').toLowerCase(Locale.ENGLISH);
            Stats.inc("Via." + normalizedVia + ".Total");
            if (null != sReq.deviceType) {
              Stats.inc("Via." + normalizedVia + '.' + sReq.deviceType.getStatSuffix());
            }
          }
        }
        final String normalizedHostName = (null == sReq.hostName ? "null" : sReq.hostName.replace('.', '_').toLowerCase(Locale.ENGLISH));
        Stats.inc("EndPoint." + normalizedHostName + ".Total");
        if (null != sReq.deviceType) {
          Stats.inc("EndPoint." + normalizedHostName + '.' + sReq.deviceType.getStatSuffix());
        }
        Stats.inc("Action." + Actions.getActionsString(sReq.requestAction));
        
        // These actions and compressed requests require data.
        if (((null == sReq.body) || (1 > sReq.body.length))
            && ((512L == sReq.requestAction)
                || (131072L == sReq.requestAction)
                || (32L == sReq.requestAction)
                || "gzip".equalsIgnoreCase(sReq.contentEncoding)
                || "deflate".equalsIgnoreCase(sReq.contentEncoding))) {
          logRequest();
          final String msg = "Action " + Actions.getActionsString(sReq.requestAction) + " or Content-Encoding " + sReq.contentEncoding + " requires data, and there is no data.";
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2444, 0, msg + "  " + sReq);
          }
          getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/plain; charset=UTF-8", "text/plain");
          sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          sRes.status = 400;
          reapSyncsIfNeeded(sReq);
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, true);
          return;
        }

        if ((null != sReq.deviceType) && (32L == sReq.requestAction) && sReq.firstMessage) {
          if (!"deflate".equalsIgnoreCase(sReq.contentEncoding) && !"gzip".equalsIgnoreCase(sReq.contentEncoding)) {
            Stats.inc("DeviceSync.Compression.Client.Disabled." + sReq.deviceType.getStatSuffix());
          } else {
            Stats.inc("DeviceSync.Compression.Client.Enabled." + sReq.deviceType.getStatSuffix());
          }
        }
        
        // If decompression fails and the 415 option is off, the body is treated as uncompressed.
        if (!decompressBodyIfNeeded()) {
          if (Configuration.NTS_SYNCML_COMPRESSION_ERR_415.getBoolean()) {
            logRequest();
            String msg = "Data is marked as compressed but could not be decompressed.";
            if (XLog.isLoggable(XLog.WARNING)) {
              XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2480, 0, msg + "  " + sReq);
            }
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2481, 0, msg + "  Data dump: " + StringUtil.bytesToHexDump(sReq.body));
            }
            getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_021", sReq.userLocale), "text/plain; charset=UTF-8", "text/plain");
            sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sRes.status = 415;
            reapSyncsIfNeeded(sReq);
            writeUsageOrAuditRecord(null, sReq, sRes, null);
            MessageManager.getInstance().sendMessage(sRes, true);
            return;
          }
          // Otherwise try to continue in case the body is actually not compressed.
          if (XLog.isLoggable(XLog.WARNING)) {
            String msg = "Data is marked as compressed but could not be decompressed.  However, the data might already be decompressed,"
                       + " so an attempt will be made to continue as if it was not marked as compressed.";
            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2494, 0, msg + "  " + sReq);
          }
          if (XLog.isLoggable(XLog.FINEST)) {
            String msg = "Data is marked as compressed but could not be decompressed.  However, the data might already be decompressed,"
                       + " so an attempt will be made to continue as if it was not marked as compressed using Content-Type " + sReq.contentType + ".";
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2497, 0, msg + "  Data dump: " + StringUtil.bytesToHexDump(sReq.body));
          }
          
          // Set contentEncoding to the Content-Type so no decompression is done on this data going forward.
          sReq.contentEncoding = sReq.contentType;
          sReq.acceptEncoding = sReq.contentEncoding;
        }
        
        logRequest();

        // The validation checks below run in order, and the first failure wins. Each check is
        // skipped once sResBadRequest is set.
        if ((null == sResBadRequest) && (null != sReq.invalidParameters) && (!sReq.invalidParameters.isEmpty())) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "Request contained invalid parameters " + sReq.invalidParameters;
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2523, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        if ((null == sResBadRequest) && (sReq.isBodyInvalid)) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "Request body is invalid";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2543, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        
        if ((null == sResBadRequest) && (null != sReq.referer) && (!sReq.referer.isEmpty()) && !".*".equals(Configuration.NTS_HTTP_REFERER_ALLOWED_REGEX.getString())) {
          final Pattern refererAllowedPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_HTTP_REFERER_ALLOWED_REGEX, true);
          if ((null != refererAllowedPattern) && !refererAllowedPattern.matcher(sReq.referer).find()) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 403;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_049_REFERER_NOT_ALLOWED", sReq.userLocale);
            final String msg = "HTTP Referer header (" + sReq.referer + ") is not allowed based on the regular expression " + refererAllowedPattern +
                    " from " + Configuration.NTS_HTTP_REFERER_ALLOWED_REGEX.getNotesIniName();
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2568, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "HTTP Referer is not allowed");
          }
        }
        if ((null == sResBadRequest)) {
          final Pattern requestURIAllowedPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_TRAVELER_URI_REQUEST_ALLOWED_REGEX, true);
          // A request with a null URI is rejected, except push messages (action 2048) of type 2.
          // Empty URIs and the ".*" pattern are allowed.
          if (((2048L != sReq.requestAction) || (PushConstants.TYPE_TCP != sReq.pushMsgType))
              && ((null == sReq.requestURI)
                  || (!sReq.requestURI.isEmpty() && (null != requestURIAllowedPattern) && !".*".equals(requestURIAllowedPattern.pattern())
                      && !requestURIAllowedPattern.matcher(sReq.requestURI).find()))) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 403;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_050_URI_REQUEST_NOT_ALLOWED", sReq.userLocale);
            final String msg = "HTTP URI of the request (" + sReq.requestURI + ") is not allowed based on the regular expression " + requestURIAllowedPattern + " from " + Configuration.NTS_TRAVELER_URI_REQUEST_ALLOWED_REGEX.getNotesIniName();
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2599, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "HTTP URI is not allowed");
          }
        }
        if ((null == sResBadRequest) && (null != sReq.requestActionStr) && !Actions.isActionKnown(sReq.requestActionStr)) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "Request action (" + sReq.requestActionStr + ") is invalid";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2619, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        if ((null == sResBadRequest) && !Actions.isActionEnabled(sReq.requestAction)) {
          final boolean isQuitRequested = Dispatch.isQuitRequested();

          sResBadRequest = new NTSServletResponseSerializable(sReq);
          // Push actions still get a 200 when disabled. The body holds a Ping, close or reset
          // message chosen by the listener's notification type.
          if ((2048L == sReq.requestAction) || (4096L == sReq.requestAction)) {
            // Push connections get a 200 with a message that closes or resets the connection.
            sResBadRequest.status = 200;
            Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
            if (null == listener) {
              // A temporary listener is used only to build the message. It is never stored.
              listener = new Listener(sReq.userId, sReq.deviceId, false, false);
              listener.setNotificationType(sReq.pushMsgType, false);
            }
            if (((PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC) && (PushConstants.TYPE_ACTIVE_SYNC == sRes.pushMsgType)) {
              sResBadRequest.action = 4096L;
              sResBadRequest.command = "Ping";
              sResBadRequest.lastMessage = true;
              sResBadRequest.contentType = "application/vnd.ms-sync.wbxml";
            } else {
              sResBadRequest.action = 2048L;
              sResBadRequest.lastMessage = false;
              sResBadRequest.contentType = "application/octet-stream";
            }
            if ((PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC) {
              sResBadRequest.body = MessageBuilder.buildMsgActiveSync(listener, 8, 0).getDataBytes();
            } else {
              if ((PushConstants.TYPE_HTTP & listener.getNotificationType()) == PushConstants.TYPE_HTTP) {
                sResBadRequest.body = MessageBuilder.buildMsgHTTP(listener, (byte) 5/*close*/, MsgResource.getDeviceMessage(isQuitRequested ? "ESM_WEB_017_SHUTTING_DOWN" : "ESM_WEB_017", sReq.userLocale,
                                                             sReq.requestAction, Actions.getActionsString(sReq.requestAction))).getDataBytes(); 
              } else {
                sResBadRequest.body = MessageBuilder.buildMsgReset(listener).getDataBytes();
              }
            }
          } else {
            if (isQuitRequested) {
              sResBadRequest.status = 503;
            } else {
              sResBadRequest.status = 400;
            }
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage(isQuitRequested ? "ESM_WEB_017_SHUTTING_DOWN" : "ESM_WEB_017", sReq.userLocale,
                                                               sReq.requestAction, Actions.getActionsString(sReq.requestAction));
          }
          final String msg;
          if (isQuitRequested) {
            msg = "Action " + sReq.requestAction + " (" + Actions.getActionsString(sReq.requestAction) + ") is disabled (probably because quit has been requested)";
          } else {
            msg = "Action " + sReq.requestAction + " (" + Actions.getActionsString(sReq.requestAction) + ") is disabled";
          }
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2714, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        // For these actions a real device id is required. Actions 128 and 512 are exempt for
        // Windows and Apple ActiveSync devices.
        final boolean isActionRequiringDeviceIdSpecific =
            ((128L == sReq.requestAction) && !sReq.deviceType.isWindowsActiveSyncDevice() && !sReq.deviceType.isAppleActiveSyncDevice())
            || ((512L == sReq.requestAction) && !sReq.deviceType.isWindowsActiveSyncDevice() && !sReq.deviceType.isAppleActiveSyncDevice())
            || (32L == sReq.requestAction)
            || (2048L == sReq.requestAction)
            || (131072L == sReq.requestAction)
            || (8388608L == sReq.requestAction)
            || (64L == sReq.requestAction)
            || (256L == sReq.requestAction)
            || (4096L == sReq.requestAction)
            || (65536L == sReq.requestAction)
            || (16777216L == sReq.requestAction)
            || (8589934592L == sReq.requestAction);
        if ((null == sResBadRequest) && isActionRequiringDeviceIdSpecific) {
          final Pattern deviceIdValidationPattern = (sReq.isDeviceIdSpecific ? ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_ID_VALIDATION_REGEX, true) : null);
          // A non-specific id always fails. A specific id fails only if the validation pattern
          // exists and does not match.
          if (!sReq.isDeviceIdSpecific || ((null != deviceIdValidationPattern) && !deviceIdValidationPattern.matcher(sReq.deviceId).find())) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 400;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
            final String msg = "deviceId is invalid (" + sReq.deviceId + ")";
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2760, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "deviceId is invalid");
            // Fall through
          }
        }
        // Action 1024 only needs a non-null body. The other listed actions also need at least one
        // byte, and 2048 is exempt for push type 2.
        if ((null == sResBadRequest)
            && (((1024L == sReq.requestAction) && (null == sReq.body))
                || (((512L == sReq.requestAction)
                     || (131072L == sReq.requestAction)
                     || (32L == sReq.requestAction)
                     || ((2048L == sReq.requestAction) && (PushConstants.TYPE_TCP != sReq.pushMsgType))
                     || (256L == sReq.requestAction)
                     || (65536L == sReq.requestAction)
                     || (536870912L == sReq.requestAction))
                    && ((null == sReq.body) || (1 > sReq.body.length)))))
          {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "body is not specified";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2794, 0, "body is not specified");
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        if ((null == sResBadRequest) && (1024L == sReq.requestAction) && ((null == sReq.fileName) || (1 > sReq.fileName.length()))) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "filename not specified";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2811, 0, "filename not specified");
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        
        if ((null == sResBadRequest) && (1024L == sReq.requestAction) && (null != sReq.fileName) && !".*".equals(Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX.getString())) {
          final Pattern reportProblemFileAllowedPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX, true);
          if ((null != reportProblemFileAllowedPattern) && !reportProblemFileAllowedPattern.matcher(sReq.fileName).find()) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 400;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_048_FILE_NAME_NOT_ALLOWED", sReq.userLocale, sReq.fileName);
            final String msg = "filename is not an allowed file name based on the regular expression " + reportProblemFileAllowedPattern +
                    " from " + Configuration.NTS_REPORT_PROBLEM_FILES_ALLOWED_REGEX.getNotesIniName();
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2840, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "File name is not allowed");
          }
        }

        if ((null == sResBadRequest) && (4294967296L == sReq.requestAction) && ((null == sReq.appName) || (sReq.appName.isEmpty()))) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "appName not specified";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2861, 0, "appName not specified");
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        
        if ((null == sResBadRequest) && (8589934592L == sReq.requestAction) && ((null == sReq.flags) || (sReq.flags.isClear()))) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "flags not specified";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2878, 0, "flags not specified");
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        
        if ((null == sResBadRequest) && (8589934592L == sReq.requestAction) && ((null == sReq.command) || (sReq.command.isEmpty()))) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg = "cmd not specified";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2895, 0, "cmd not specified");
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }
        
        if ((null == sResBadRequest) && (34359738368L == sReq.requestAction) && 
            ((null == sReq.newDeviceId || sReq.newDeviceId.isEmpty()) || 
             (null == sReq.oldDeviceId || sReq.oldDeviceId.isEmpty()))) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 400;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
          final String msg;
          if (null != sReq.newDeviceId && !sReq.newDeviceId.isEmpty()) {
            msg = "oldDeviceId not specified";
          } else {
            msg = "newDeviceId not specified";
          }
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2922, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          // Fall through
        }

        // nameLookupQuery is dereferenced without a null check. These actions rely on it being
        // set.
        if ((null == sResBadRequest) && ((32768L == sReq.requestAction)
                                   || ((65536L == sReq.requestAction) && "Search".equalsIgnoreCase(sReq.command)))) {
          int lookupQueryLength = sReq.nameLookupQuery.length();
          // For example, "cn=ab" counts as 2 characters.
          if (sReq.nameLookupQuery.toLowerCase(Locale.ENGLISH).startsWith("cn=")) lookupQueryLength -= 3;  // the cn= prefix isn't part of the actual query
          // An HTML lookup (format null or "HTML") with a short or empty query is still allowed,
          // so the entry form can be shown.
          if ((32768L == sReq.requestAction) && (1 > lookupQueryLength) && ((null == sReq.nameLookupFormat) || "HTML".equalsIgnoreCase(sReq.nameLookupFormat))) {
            // HTML lookup request is allowed to have nothing to lookup so that you can get to the entry form.
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2944, 0, "HTML lookup request is allowed to have nothing to lookup so that you can get to the entry form, so this request is being allowed to continue even though the lookup query does not meet the minimum length requirement of " + Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt());
            }
          } else if ((32768L == sReq.requestAction) && (lookupQueryLength < Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt()) && ((null == sReq.nameLookupFormat) || "HTML".equalsIgnoreCase(sReq.nameLookupFormat))) {
            // HTML lookup request is allowed to have less than the required minimum length to lookup so that you can get to the entry form.
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2955, 0, "HTML lookup request is allowed to have less than the required minimum length to lookup so that you can get to the entry form, so this request is being allowed to continue even though the lookup query does not meet the minimum length requirement of " + Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt());
            }
          } else if (lookupQueryLength < Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt()) {
            final String msg = "Query (" + sReq.nameLookupQuery + ") is less than the minimum length of " + Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt() + " and will be ignored";
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 2965, 0, msg);
            }
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            // A too-short EAS Search gets a 200 with zero results (Range 0-0, Total 0) instead of
            // a 400.
            if (65536L == sReq.requestAction) {
              // For an EAS search, answer with an empty successful result instead of an error.
              ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sResBadRequest);
              sResBadRequest.bodyDoc = ActiveSyncDTD.DTD.newDocument("Search:", "Search");
              ActiveSyncDTD.DTD.makeSubelement(sResBadRequest.bodyDoc.getDocumentElement(), "Status", "Search:", "1");
              final Element elResponse = ActiveSyncDTD.DTD.makeSubelement(sResBadRequest.bodyDoc.getDocumentElement(), "Response", "Search:");
              final Element elStore = ActiveSyncDTD.DTD.makeSubelement(elResponse, "Store", "Search:");
              ActiveSyncDTD.DTD.makeSubelement(elStore, "Status", "Search:", "1");
              ActiveSyncDTD.DTD.makeSubelement(elStore, "Range", "Search:", "0-0");
              ActiveSyncDTD.DTD.makeSubelement(elStore, "Total", "Search:", "0");
              try {
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ActiveSyncDTD.WBXMLAS.encode(sResBadRequest.bodyDoc, baos, sResBadRequest.wbxmlVersion);
                sResBadRequest.body = baos.toByteArray();
              } catch (final Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                  XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3000, 0, "Error encoding the message from bodyDoc to store in body", e);
                }
                sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Error encoding the message from bodyDoc to store in body: " + e);
                sResBadRequest.status = 500;
                TravelerServletUtil.addXIgnoreFailover(sRes, true);
              }
              // Fall through
            } else {
              sResBadRequest.status = 400;
              sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
              sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
              sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Query is less than the minimum length of " + Configuration.NTS_NAME_LOOKUP_MIN_LENGTH.getInt() + " and will be ignored");
              // Fall through
            }
          }
        }
        
        if ((null == sResBadRequest)
            && (17179869184L == sReq.requestAction)) {
          String msg = "";
          if (null == sReq.recipients || sReq.recipients.isEmpty()) {
            msg = "recipients not specified";
          } else if (null == sReq.startTime || sReq.startTime.isEmpty()) {
            msg = "starttime not specified";
          } else if (null == sReq.endTime || sReq.endTime.isEmpty()) {
            msg = "endtime not specified";
          }
          if (!msg.isEmpty()) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 400;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3051, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            // Fall through
          }
        }
        
        if ((null == sResBadRequest) && !".*".equals(Configuration.NTS_USER_ID_ALLOWED_REGEX.getString())) {  // skip the check when everything is allowed
          final Pattern userIdsAllowedRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_USER_ID_ALLOWED_REGEX, true);
          if ((null != userIdsAllowedRegExPattern) && !userIdsAllowedRegExPattern.matcher((null == sReq.userId) ? "null" : sReq.userId).find()) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 403;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_046_USER_ID_NOT_ALLOWED", sReq.userLocale, sReq.userId);
            final String msg = "User " + sReq.userId + " is not allowed because it does not match the regular expression \"" + userIdsAllowedRegExPattern + "\".";
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3079, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "User ID is not allowed because of " + Configuration.NTS_USER_ID_ALLOWED_REGEX.getNotesIniName());
            // Fall through
          }
        }
        
        if ((null == sResBadRequest) && !("".equals(Configuration.NTS_USER_ID_DENIED_REGEX.getString()))) {  // skip the check when nothing is denied
          final Pattern userIdsDeniedRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_USER_ID_DENIED_REGEX, true);
          if ((null != userIdsDeniedRegExPattern) && userIdsDeniedRegExPattern.matcher((null == sReq.userId) ? "null" : sReq.userId).find()) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 403;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_046_USER_ID_NOT_ALLOWED", sReq.userLocale, sReq.userId);
            final String msg = "User " + sReq.userId + " is not allowed because it matches the regular expression \"" + userIdsDeniedRegExPattern + "\".";
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3108, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "User ID is not allowed because of " + Configuration.NTS_USER_ID_DENIED_REGEX.getNotesIniName());
            // Fall through
          }
        }
        // Check deviceId first since if it is bad, referring to the User-Agent isn't OK.
        if ((null == sResBadRequest)
            && ((32L == sReq.requestAction) || (64L == sReq.requestAction) || (128L == sReq.requestAction)
                || (256L == sReq.requestAction) || (512L == sReq.requestAction) || (2048L == sReq.requestAction)
                || (4096L == sReq.requestAction) || (32768L == sReq.requestAction) || (65536L == sReq.requestAction)
                || (131072L == sReq.requestAction) || (8388608L == sReq.requestAction) || (16777216L == sReq.requestAction)
                || (268435456L == sReq.requestAction) || (536870912L == sReq.requestAction) || (17179869184L == sReq.requestAction))) {
          // Only the first rule that fails sets msg. The device id check comes before the
          // user-agent checks.
          String msg = null;
          final boolean isAllDeviceIdsAllowed = ".*".equals(Configuration.NTS_DEVICE_ID_ALLOWED_REGEX.getString());
          final Pattern deviceIdsAllowedRegExPattern = (isAllDeviceIdsAllowed ? null : ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEVICE_ID_ALLOWED_REGEX, true));

          final boolean isAllUserAgentsAllowed = ".*".equals(Configuration.NTS_USER_AGENT_ALLOWED_REGEX.getString());
          final Pattern userAgentsAllowedRegExPattern = (isAllUserAgentsAllowed ? null : ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_USER_AGENT_ALLOWED_REGEX, true));
          if (!isAllDeviceIdsAllowed && (null != deviceIdsAllowedRegExPattern) && !deviceIdsAllowedRegExPattern.matcher((null == sReq.deviceId) ? "null" : sReq.deviceId).find()) {
            msg = "The Device ID of the request (" + sReq.deviceId + ") by user " + sReq.userId + " with User-Agent " + sReq.userAgent + " is not allowed for action " + Actions.getActionsString(sReq.requestAction)
            + ".  The Device ID must match the regular expression \"" + deviceIdsAllowedRegExPattern + "\".";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_ANDROID.getBoolean() && sReq.deviceType.isAndroidSyncMLDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Android devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_APPLE.getBoolean() && sReq.deviceType.isAppleActiveSyncDevice() ) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Apple devices for the Apple Mail, Contacts, and Calendar apps are not allowed.";
          } else if (sReq.deviceType.isAppleSyncMLDevice() && !Gatekeeper.IBM_IOS_CLIENT.isFeatureEnabled(sReq.userId)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Apple devices for the Verse apps are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_BB.getBoolean() && sReq.deviceType.isBBDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  BlackBerry devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_MAAS360_ANDROID.getBoolean() && sReq.deviceType.isMaaS360AndroidDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  MaaS360 Android devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_MAAS360_APPLE.getBoolean() && sReq.deviceType.isMaaS360AppleDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  MaaS360 Apple devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_MAAS360_WINPHONE.getBoolean() && sReq.deviceType.isMaaS360WinPhoneDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  MaaS360 Windows Phone devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_NOKIA.getBoolean() && sReq.deviceType.isSymbianDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Nokia devices are not allowed.";
          } else if (Configuration.isInstallLotusLive() && sReq.deviceType.isOutlookEASDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Outlook EAS devices are not allowed on Connections Cloud.  User must use the IMSMO client.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS.getBoolean() && sReq.deviceType.isOutlookEASDevice_Desktop()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Outlook EAS desktop devices are not allowed.  This server is an Outlook server but Outlook EAS desktop devices are not allowed because of the " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS.getNotesIniName() + " value of " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS.getBoolean() + ".";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS_MOBILE.getBoolean() && sReq.deviceType.isOutlookEASDevice_Mobile()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Outlook EAS mobile devices are not allowed.  This server is an Outlook server but Outlook EAS mobile devices are not allowed because of the " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS_MOBILE.getNotesIniName() + " value of " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOKEAS_MOBILE.getBoolean() + ".";
          } else if (sReq.deviceType.isOutlookSyncMLDevice() && Configuration.isInstallLotusLive() && !Gatekeeper.OUTLOOK_ACCESS.isFeatureEnabled(sReq.userId)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  This user is blocked via GateKeeper feature SAAS_FEATURE_OUTLOOK_ACCESS_ENABLED.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOK.getBoolean() && sReq.deviceType.isOutlookSyncMLDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Outlook devices are not allowed.  Outlook devices are not allowed because of the " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOK.getNotesIniName() + " value of " + Configuration.NTS_USER_AGENT_ALLOWED_OUTLOOK.getBoolean() + ".";
          } else if (sReq.deviceType.isSecurePIMDevice() && !Gatekeeper.SECUREPIM_CLIENT.isFeatureEnabled(sReq.userId)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  SecurePIM devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_BOXER.getBoolean() && sReq.deviceType.isBoxerDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Boxer devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_WORXMAIL.getBoolean() && sReq.deviceType.isWorxMailDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Citrix Secure Mail (WorxMail) devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_WM.getBoolean() && sReq.deviceType.isWMDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Windows Mobile devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_WINPHONE.getBoolean() && sReq.deviceType.isWPDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Windows Phone devices are not allowed.";
          } else if (sReq.deviceType.isWP10Device() && !Gatekeeper.WIN_10_MOBILE_CLIENT.isFeatureEnabled(sReq.userId)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Windows 10 Mobile devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_WINPC.getBoolean() && sReq.deviceType.isWindowsPCDevice() && !Actions.isWebServletRequest(sReq.requestAction)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Windows PC devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_WINTABLET_RT.getBoolean() && sReq.deviceType.isWindowsTabletRTDevice()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Windows RT Tablet devices are not allowed.";
          } else if (!Configuration.NTS_USER_AGENT_ALLOWED_OTHER.getBoolean() && !sReq.deviceType.isAndroidSyncMLDevice() && !sReq.deviceType.isAppleDevice() && !sReq.deviceType.isBBDevice()
                                                                              && !sReq.deviceType.isMaaS360Device() && !sReq.deviceType.isSymbianDevice()
                                                                              && !sReq.deviceType.isOutlookDevice() && !sReq.deviceType.isSecurePIMDevice()
                                                                              && !sReq.deviceType.isWMDevice() && !sReq.deviceType.isWindowsActiveSyncDevice()
                                                                              && !Actions.isWebServletRequest(sReq.requestAction)) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction) + ".  Other (unsupported) devices are not allowed.";
          } else if (!isAllUserAgentsAllowed && (null != userAgentsAllowedRegExPattern) && !userAgentsAllowedRegExPattern.matcher((null == sReq.userAgent) ? "null" : sReq.userAgent).find()) {
            msg = "The User-Agent of the request (" + sReq.userAgent + ") by user " + sReq.userId + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction)
                + ".  The User-Agent must match the regular expression \"" + userAgentsAllowedRegExPattern + "\".";
          }

          if (null != msg) {
            sResBadRequest = new NTSServletResponseSerializable(sReq);
            sResBadRequest.status = 403;
            sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_044_USER_AGENT_NOT_ALLOWED", sReq.userLocale, sReq.userAgent);
            if (XLog.isLoggable(XLog.FINER)) {
              XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3347, 0, msg);
            }
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
            sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "User-Agent is not allowed");
            // Fall through
          }
        }
        if ((null == sResBadRequest) && ((64L == sReq.requestAction) || (256L == sReq.requestAction)
                                        || (4096L == sReq.requestAction)
                                        || (65536L == sReq.requestAction)
                                        || (16777216L == sReq.requestAction))
            && isUnsupportedEASProtocol(sReq)) {
          sResBadRequest = new NTSServletResponseSerializable(sReq);
          sResBadRequest.status = 403;
          sResBadRequest.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_045_ACTIVESYNC_PROTOCOL_VERSION_NOT_ALLOWED", sReq.userLocale, sReq.protocolVersion);
          final String msg = "The Exchange ActiveSync protocol version of the request (" + sReq.protocolVersion + ") by user " + sReq.userId
              + " on device " + sReq.deviceId + " is not allowed for action " + Actions.getActionsString(sReq.requestAction)
              + " because " + sReq.protocolVersion + " is not in the list of allowed versions ("
              + ((null == sReq.deviceType) ? Configuration.NTS_AS_PROTOCOL_VERSIONS.getString() : sReq.deviceType.getAllowedEASProtocolVersions()) + ").";
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3377, 0, msg);
          }
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
          sResBadRequest.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value",
              "The Exchange ActiveSync protocol version of the request (" + sReq.protocolVersion + ") is not allowed");
          // Fall through
        }
        
        // Staleness is checked before anything is sent, so an outdated request sends nothing.
        if (isRequestOld("AfterBadRequestChecks")) {
          cleanupOldRequestConnection("AfterBadRequestChecks");
          return;
        }
        
        // If the request is bad, send the error reply instead and return.
        if (null != sResBadRequest) {
          sResBadRequest.connectionKey = sRes.connectionKey;
          sRes = sResBadRequest;
          reapSyncsIfNeeded(sReq);
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, false);
          return;
        }
  
        // For CMP users, the user parameter must match the user's internet address, otherwise the request is rejected.
        if ((Configuration.NTS_CMP_USER.getBoolean()) && (0 == lookupUserRC) && (null != sReq.cmdUserId)
             && (16384L != sReq.requestAction))
        {
          final String cmdUserIdUnescaped = StringEscapeUtils.unescapeHtml(sReq.cmdUserId);
          if ((null != cmdUserIdUnescaped) && !cmdUserIdUnescaped.equalsIgnoreCase(dbInfo.getMailOwnerInternetAddress())) {
            boolean bMatch = false;
            String addr = dbInfo.getMailOwnerInternetAddress();
            if ((null != addr) && (0 < addr.length())) {
              addr = addr.toLowerCase(Locale.ENGLISH);
              // The address is lowercased first, so the literal domain swap matches regardless of
              // case.
              if (cmdUserIdUnescaped.equalsIgnoreCase(addr.replaceAll("@build.example", "@mail.example"))) {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3426, 0, "User parameter (" + cmdUserIdUnescaped + ") does not match the user's internet address (" + dbInfo.getMailOwnerInternetAddress() + ")"
                              + ", but replacing @build.example with @mail.example does make it match" 
                              + ", so this request will be allowed.");
                }
                bMatch = true;
              }
              if (!bMatch) {
                addr = dbInfo.getMailOwnerInternetAddress();  // use the original case
                if ((null != mismatchedUsersExempt) && (mismatchedUsersExempt.length > 0)) {
                  // The loop bound length - 1 stops at the last full pair.
                  for (int i = 0; i < mismatchedUsersExempt.length - 1; i += 2) {
                    // Check if the user parameter and the Internet address match either order of the exempt pair.
                    if ((cmdUserIdUnescaped.equalsIgnoreCase(mismatchedUsersExempt[i]) && addr.equalsIgnoreCase(mismatchedUsersExempt[i + 1]))
                    ||  (cmdUserIdUnescaped.equalsIgnoreCase(mismatchedUsersExempt[i + 1]) && addr.equalsIgnoreCase(mismatchedUsersExempt[i]))) {
                      if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3445, 0, "User parameter (" + cmdUserIdUnescaped + ") does not match the user's internet address (" + addr + ")"
                                    + ", but " + mismatchedUsersExempt[i] + " is known to also map to " + mismatchedUsersExempt[i+1]
                                    + ", so this request will be allowed.");
                      }
                      bMatch = true;
                      break;
                    }
                  }
                }
              }
            }
            if (!bMatch) {
              final String msgUserMismatch = "User parameter (" + cmdUserIdUnescaped + ") does not match the user's internet address (" + dbInfo.getMailOwnerInternetAddress() + ").  Perhaps the HTTP Directory Assistance source is corrupted or a proxy's cookies are being mismanaged.  This request is being ignored.  " + new Date();
              logRequest();
              TravelerServletUtil.printRequest(sReq, true);
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3465, 0, msgUserMismatch);
              }
              if (!mismatchedUsers.contains(cmdUserIdUnescaped)) {
                mismatchedUsers.add(cmdUserIdUnescaped);
                XLog.tpr(sReq.userId, cmdUserIdUnescaped, sReq.deviceId, sReq.deviceType, null, null, null, msgUserMismatch);
              }
              sResUserInvalid = new NTSServletResponseSerializable(sReq);
              getBytesSafe(sResUserInvalid, MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale), "text/plain; charset=UTF-8", "text/plain");
              sResUserInvalid.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgUserMismatch);
              sResUserInvalid.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "User parameter does not match the user's internet address");
              sResUserInvalid.status = 400;
              // Fall through
            }
          }
  
          if (isRequestOld("AfterUserValid")) {
            cleanupOldRequestConnection("AfterUserValid");
            return;
          }
          
          if (null != sResUserInvalid) {
            sResUserInvalid.connectionKey = sRes.connectionKey;
            sRes = sResUserInvalid;
            reapSyncsIfNeeded(sReq);
            writeUsageOrAuditRecord(null, sReq, sRes, null);
            MessageManager.getInstance().sendMessage(sRes, false);
            return;
          }
        }
        
        // Record the device type and the sync protocol version.
        sReq.deviceType.updateDeviceTypeInDB(sReq.userId, sReq.deviceId);
        updateSyncProtocolVersionInDB(sReq.userId, sReq.deviceId, sReq.protocolVersion);
        
        // Redirect for debug
        final int countRedirects = Configuration.NTS_DEBUG_REDIRECT_COUNT.getInt();
        if (0 < countRedirects) {
          boolean isActionRedirectable = false;
          if ((null != sReq.requestActionStr) && !sReq.requestActionStr.isEmpty()) {
            final String[] actionsArr = Configuration.NTS_DEBUG_REDIRECT_ACTIONS_EXT.getStringArray();
            if (null != actionsArr) {
              for (String action : actionsArr) {
                if (sReq.requestActionStr.equalsIgnoreCase(action)) {
                  isActionRedirectable = true;
                  break;
                }
              }
            }
          }
          if (isActionRedirectable) {
            if (sReq.redirectCount < countRedirects) {
              // Any previous redirectCount parameter is removed and then added again incremented.
              // For example, count 1 becomes "&redirectCount=2".
              String redirectURL = DominoConfig.getExternalURL(sReq) + "?" + ((sReq.queryString.replaceAll("&redirectCount=" + sReq.redirectCount, "")).replaceAll("redirectCount=" + sReq.redirectCount, "")) + "&" + "redirectCount=" + (sReq.redirectCount + 1);
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3551, 0, "Redirect #" + (sReq.redirectCount + 1) + " to " + redirectURL);
              }
              sRes.status = 302;
              sRes.setHeader("Location", redirectURL);
              writeUsageOrAuditRecord(null, sReq, sRes, null);
              MessageManager.getInstance().sendMessage(sRes, false);
              return;
            }
            // Fall through because the request was already redirected enough times
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3559, 0, sReq.redirectCount + " redirects completed, so letting the request for " + sReq.queryString + " be serviced now.");
            }
          } else {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3564, 0, "Action " + sReq.requestActionStr + " is not eligible for redirection based on " + Configuration.NTS_DEBUG_REDIRECT_ACTIONS_EXT.getNotesIniName() + ".");
            }
          }
        }

        // An OPTIONS request returns the EAS capability headers, drops the device's pending sync
        // waits, and ends.
        if (8L == sReq.requestAction) {
          sRes.setHeader("Server", "Lotus-Domino");
          sRes.setHeader("Cache-Control", "private");
          sRes.setHeader("Allow", "OPTIONS,GET,POST");
          sRes.setHeader("Public", "OPTIONS,GET,POST");
          sRes.setHeader("Vary", "Accept-Encoding");
          sRes.setHeader("MS-ASProtocolVersions", sReq.deviceType.getAllowedEASProtocolVersions());
          sRes.setHeader("MS-ASProtocolCommands", Configuration.NTS_AS_PROTOCOL_COMMANDS_EXT.getString());
          sRes.setHeader("MS-Server-ActiveSync", "8.1");
          sRes.setHeader("X-IBM-TRAVELER-COMMANDS", WorkManager.TRAVELER_COMMANDS);
          sRes.contentType = "application/vnd.ms-sync.wbxml";
          sRes.status = 200;
          
          if ((null != sReq.deviceId) && !sReq.deviceId.isEmpty()) {
            SyncWaitManager.getInstance().removeSyncRequests(sReq.userId, sReq.deviceId, null);
          }
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, false);
          return;
        }

        Listener listener = null;
        if (sReq.deviceType.isAppleSyncMLDevice() && (32L == sReq.requestAction)) {
          listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
          if (null != listener) {
            final ChangeFlags cf = listener.getSendableChangeFlags(true, sReq.deviceType);
            // For SyncML sync, these app flags are cleared from the copy used for the push header.
            // Only the remaining flags go into X-IBM-TRAVELER-PUSH-HTTP.
            cf.clearApp((byte) -128, false);
            cf.clearApp((byte) 1, false);
            cf.clearApp((byte) 2, false);
            cf.clearApp((byte) 4, false);
            cf.clearApp((byte) 8, false);
            cf.clearApp((byte) 16, false);
            if (cf.isClear()) {
              sRes.clearHeader("X-IBM-TRAVELER-PUSH-HTTP");
            } else {
              sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
            }
          }
        }

        // Record statistics when the request was forwarded here from another server.
        if (sReq.forwarded && (0L < sReq.loadBalanceOldServerLid) && (sReq.loadBalanceOldServerLid != Heartbeat.getInstance().getServerLid())) {
          final TravelerServerInfo tsiLocal = TravelerServerInfo.getLocalServerInfo();
          final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(sReq.loadBalanceOldServerLid);
          Stats.inc("HADR.MonitorMoves");
          if (null != tsi) {
            if (Configuration.isInstallLotusLive() && Configuration.NTS_STATS_MOVES_INCLUDE_PRIMARY_SECONDARY.getBoolean()) {
              final int mrInfo = UserCacheManager.getInstance().getMailReplicaInfoCached(sReq.userId);
              if (1 == mrInfo) {
                Stats.inc("HADR.MonitorMovesFrom.Secondary." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
              } else if (2 == mrInfo) {
                Stats.inc("HADR.MonitorMovesFrom.Primary." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
              } else {
                Stats.inc("HADR.MonitorMovesFrom.Unknown." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
              }
            } else {
              Stats.inc("HADR.MonitorMovesFrom." + StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
            }

            if (XLogManager.getInstance().isLoggingUsage()) {
              XLog.usage(new XLogUsageRecord(new HashMap<String, Object>(), sReq.userId, sReq.userAgent, tsi.getLid() + "(" + tsi.getName() + ")->this(" + tsiLocal.getLid() + "," + tsiLocal.getName() + ")", sReq.address, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(Heartbeat.getInstance().databaseTSInFuture(LoadBalancer.getBindTime()).getTime()), sReq.elapsedTime, "303", sReq.deviceId, "route"));
            }
          } else {
            if (XLogManager.getInstance().isLoggingUsage()) {
              XLog.usage(new XLogUsageRecord(new HashMap<String, Object>(), sReq.userId, sReq.userAgent, sReq.loadBalanceOldServerLid + "->this(" + tsiLocal.getLid() + "," + tsiLocal.getName() + ")", sReq.address, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(Heartbeat.getInstance().databaseTSInFuture(LoadBalancer.getBindTime()).getTime()), sReq.elapsedTime, "303", sReq.deviceId, "route"));
            }
          }
        }
  
        if (isRequestOld("BeforeSecurityRecord")) {
          cleanupOldRequestConnection("BeforeSecurityRecord");
          return;
        }
        final SecurityRecord secRecord = (isFakeMonitorRequest ? null : SecurityRecordStore.getInstance().getRecord(sReq.userId, sReq.deviceId));
        final boolean isSecurityLocked = SecurityRecordStore.getInstance().isLocked(secRecord);
        final boolean isDeviceApproved = DeviceApproval.isApproved(secRecord, sReq);
        boolean isListenerCreatedOnThisRequest = false;
        // create listeners early on if one does not exist already
        if (sReq.isDeviceIdSpecific && !ListenerStore.getInstance().hasRecordFor(sReq.userId, sReq.deviceId)) {
          // A newly created listener counts as this request's own only when the device is
          // unlocked, approved and the action needs a device id. Such a listener is removed again
          // if the request is refused.
          isListenerCreatedOnThisRequest = isActionRequiringDeviceIdSpecific
                  && !isSecurityLocked
                  && isDeviceApproved;
          PushServer.getInstance().ensureListenerExists(sReq, isListenerCreatedOnThisRequest);
        }

        // Keep the cloud Set-Cookie headers in the Listener up to date for new push connections.
        if (Configuration.isInstallLotusLive() && ((2048L == (0x800L & sReq.responseAction)) && ((PushConstants.TYPE_HTTP == sReq.pushMsgType) || (PushConstants.TYPE_TCP == sReq.pushMsgType && sReq.newConnection)) || (4096L == (0x1000L & sReq.responseAction))))
        {
          if (null == listener) {
            listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
          }
          if (null == listener) {
            PushServer.getInstance().ensureListenerExists(sReq, true);
            isListenerCreatedOnThisRequest = true;
            listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
          }
          if (null != listener) {
            final int existingDirtyBits = listener.getDirtyBits();
            boolean isListenerHeadersChanged = false;
            final Map<String, String> headersUpdated = NTSServletResponseSerializable.updateCloudSetCookieHeaders(listener.headers, sReq);
            if (null != headersUpdated) {
              listener.headers = headersUpdated;
              isListenerHeadersChanged = true;
            }
            if ((null != listener.headers) && listener.headers.isEmpty()) {
              listener.headers = null;
              isListenerHeadersChanged = true;
            }
            if (isListenerHeadersChanged) {
              callSetListener(listener, "SC cookies updated in Listener headers", existingDirtyBits != listener.getDirtyBits());
            }
          }
        }
        
        /*
         * If required, monitoring must be enabled for this user so that we can
         * get the local paths needed to open the database later.
         */
        if (Configuration.isMailServersAlgorithmRequiresLocal() && (!isFakeMonitorRequest) && !MasterMonitor.getInstance().isMonitoring(sReq.userId)) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3852, 0, "Enabling monitoring for user '" + sReq.userId + "' to ensure that we have the correct local path information needed to open the database later.");
          }
          MasterMonitor.getInstance().enable(sReq.userId);
        }
        

        if (isRequestOld("AfterMonitorEnable")) {
          cleanupOldRequestConnection("AfterMonitorEnable");
          return;
        }
        
        boolean responseDeferred = false;
        String messageOrderingLatchKey = null;
        Object messageOrderingLatchObject = null;
        try {
          XLogAuditRecord.AuditType auditType = null;
          if ((2048L == sReq.requestAction) || (4096L == sReq.requestAction)) {
            // This latch ensures that push messages for a device are handled in order.
            messageOrderingLatchKey = sReq.userId + "_" + sReq.deviceId + "_" + Actions.getActionsString(sReq.requestAction) + "_" + "EnsurePushMsgOrder";
            // The push-ordering latch waits for the device's busy-signal timeout if it is
            // positive, otherwise 600000 ms.
            long messageOrderingLatchTimeout = 600000L; // 10 minutes by default
            if (sReq.busySignalTimeout > 0L) {
              messageOrderingLatchTimeout = sReq.busySignalTimeout;
            }

            final long timeLatchMessageOrderingStart = System.currentTimeMillis();
            messageOrderingLatchObject = OrderedLatchManager.getInstance().start("WorkManager-PushMessageOrdering", messageOrderingLatchKey, messageOrderingLatchTimeout);
            if (null == messageOrderingLatchObject) {
              if (Dispatch.isQuitRequested()) {
                if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3905, 0, "Failed to get the WorkManager-PushMessageOrdering Latch with key "
                      + messageOrderingLatchKey + " to ensure proper push message order handling"
                      + " after waiting for " + (System.currentTimeMillis() - timeLatchMessageOrderingStart) + "ms"
                      + " (probably because quit has been requested), so this push message will be ignored.");
                }
              } else {
                if (XLog.isLoggable(XLog.WARNING)) {
                  XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 3913, 0, "Failed to get the WorkManager-PushMessageOrdering Latch with key "
                      + messageOrderingLatchKey + " to ensure proper push message order handling"
                      + " after waiting for " + (System.currentTimeMillis() - timeLatchMessageOrderingStart) + "ms"
                      + ", so this push message will be ignored.");
                }
              }
              return;
            }
          }

          if (0L < Configuration.NTS_DEBUG_DELAY_REQUEST_TIME.getLong() && 0L >= sReq.delay)
          {
            final Pattern userIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_REQUEST_USER_ID_REGEX, true);
            final Pattern deviceIdRegExPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_DEBUG_DELAY_REQUEST_DEVICE_ID_REGEX, true);
  
            // An empty or missing id matches. Otherwise the pattern must be non-empty and match.
            if (((null == sReq.userId) || sReq.userId.isEmpty() || (null != userIdRegExPattern && !("".equals(userIdRegExPattern.pattern()))
                    && userIdRegExPattern.matcher(sReq.userId).find()))
             && ((null == sReq.deviceId) || sReq.deviceId.isEmpty() || (null != deviceIdRegExPattern && !("".equals(deviceIdRegExPattern.pattern()))
                    && deviceIdRegExPattern.matcher(sReq.deviceId).find())))
            {
              sReq.delay = Configuration.NTS_DEBUG_DELAY_REQUEST_TIME.getLong();
            }
          }
  
          if (((64L == sReq.requestAction) || (32L == sReq.requestAction)) && (null != sReq.body)) {
            final String deviceSyncBytesInStr = "DeviceSync.Bytes.In.B";
            Stats.addToStat(deviceSyncBytesInStr, sReq.body.length);
            if (!("".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString()))) {
              final Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
              if ((null != statsPerUserPattern) && statsPerUserPattern.matcher(sReq.userId).find()) {
                Stats.addToStat(deviceSyncBytesInStr + '.' + StringUtil.getDisplayNameFromCanonicalAddress(sReq.userId, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + '.' + sReq.deviceId, sReq.body.length);
              }
            }
          }
  
          if (2048L == sReq.requestAction) {
            final String statReceived = "Push.Received.";
            if (PushConstants.TYPE_HTTP == sReq.pushMsgType) {
              Stats.inc(statReceived + "HTTP");
            } else {
              Stats.inc(statReceived + "TCP");
            }
          } else if (4096L == sReq.requestAction) {
            final String statReceived = "Push.Received.";
            Stats.inc(statReceived + "ActiveSync");
          }
  
          // record new connections in the Listener regardless of how the response is going to be handled
          if ((2048L == (0x800L & sReq.responseAction)) && ((PushConstants.TYPE_HTTP == sReq.pushMsgType) || (PushConstants.TYPE_TCP == sReq.pushMsgType && sReq.newConnection)) || (4096L == (0x1000L & sReq.responseAction)))
          {
            if (null == listener) {
              listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
            }
            if (null != listener) {
              final int existingDirtyBits = listener.getDirtyBits();
              listener.setConnected();
              callSetListener(listener, "new connection", existingDirtyBits != listener.getDirtyBits());
              if (!isSecurityLocked && isDeviceApproved && ((PushConstants.TYPE_SMS & listener.getNotificationType()) != PushConstants.TYPE_SMS)
                      && ((PushConstants.TYPE_MANUFACTURER & listener.getNotificationType()) != PushConstants.TYPE_MANUFACTURER)) {
                StateController.getInstance().processSymbol(sReq.userId, listener.getAccountID(), sReq.deviceId, StateController.DEVICE_CONNECTED);
              }
            }
          }
    
          // Locked or unapproved devices are refused, except for the listed actions. Action 128
          // also passes when app flags are exactly 32 or MAM-required blocks.
          if ((null != secRecord) && (isSecurityLocked || !isDeviceApproved)
                  && (4L != sReq.requestAction) && (16L != sReq.requestAction) && (16384L != sReq.requestAction)
                  && (2147483648L != sReq.requestAction) && (2048L != sReq.requestAction) && (131072L != sReq.requestAction)
                  && (512L != sReq.requestAction) && (1073741824L != sReq.requestAction) && (8589934592L != sReq.requestAction)
                  && ((128L != sReq.requestAction)
                      || ((32 != secRecord.getAppFlags()) && !secRecord.isBlockedByMamRequired())))
          {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4034, 0, "Security record is not clear (" + secRecord.toString(true) + ") or the device is not approved (approved=" + isDeviceApproved + ").");
            }
            // SyncML-style actions get a 403 text body here. EAS actions 256, 64, 65536 and 4096
            // are handled by the branches after this.
            if ((256L != sReq.requestAction) && (64L != sReq.requestAction) && (65536L != sReq.requestAction) && (4096L != sReq.requestAction)) {
              String additionalUsageDBText;
              String httpHeaderMsg;
              String lockMsg;
              if (isSecurityLocked && ((32 != secRecord.getAppFlags()) || !secRecord.isBlockedByMamRequired())) {
                final byte secAppFlags = secRecord.getAppFlags();
                additionalUsageDBText = ChangeFlags.getFlagsInHumanText((byte) 64, secAppFlags, Locale.ENGLISH);
                httpHeaderMsg = "Action " + Actions.getActionsString(sReq.requestAction)
                    + " is not allowed because the user's device is locked for security reasons (" + additionalUsageDBText + ")";
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4160, 0, httpHeaderMsg);
                }
                lockMsg = "ESM_WEB_024";
                if ((2 == (secAppFlags & 2)) || (1 == (secAppFlags & 1))) {
                  if (null == listener) {
                    listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                  }
                  if (null != listener) {
                    final ChangeFlags cf = listener.getSendableChangeFlags(true, sReq.deviceType);
                    final ChangeFlags secFlags = new ChangeFlags();
                    secFlags.security = secAppFlags;
                    cf.add(secFlags);
                    if (!cf.isClear()) {
                      sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
                    }
                  }
                }
              } else if (secRecord.isBlockedByMamRequired()) {
                httpHeaderMsg = "Action " + Actions.getActionsString(sReq.requestAction)
                    + " is not allowed because the user's device is not capable of supporting the MAM Required policy and MAM Required is enabled.";
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4192, 0, httpHeaderMsg);
                }
                lockMsg = "ESM_WEB_024_NOT_MAM_CAPABLE";
                additionalUsageDBText = "Not MAM Capable";
              } else {
                httpHeaderMsg = "Action " + Actions.getActionsString(sReq.requestAction)
                    + " is not allowed because the user's device has not been approved. "
                    + DeviceApproval.getShowApprovalState(secRecord, Locale.ENGLISH);
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4202, 0, httpHeaderMsg);
                }
                lockMsg = "ESM_WEB_024_NOT_APPROVED";
                additionalUsageDBText = "Not Approved";
              }
              if (isListenerCreatedOnThisRequest) {
                listener = null;
                cleanUpListener(sReq);
              }
              if (isRequestOld("NotApprovedSyncML")) {
                cleanupOldRequestConnection("NotApprovedSyncML");
                return;
              }
              getBytesSafe(sRes, MsgResource.getDeviceMessage(lockMsg, sReq.userLocale, sReq.deviceId, sReq.userId), "text/plain; charset=UTF-8", "text/plain");
              sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", httpHeaderMsg);
              sRes.status = 403;
              reapSyncsIfNeeded(sReq);
              writeUsageOrAuditRecord(null, sReq, sRes, additionalUsageDBText);
              MessageManager.getInstance().sendMessage(sRes, true);
              return;
            }
            if (!isSecurityLocked) {
              // The device is not approved, so return a 403.
              if (isListenerCreatedOnThisRequest) {
                listener = null;
                cleanUpListener(sReq);
              }
              if (isRequestOld("NotApprovedEAS")) {
                cleanupOldRequestConnection("NotApprovedEAS");
                return;
              }
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4134, 0, "Action "
                    + Actions.getActionsString(sReq.requestAction)
                    + " is not allowed because the device has not been approved for access. "
                    + DeviceApproval.getShowApprovalState(secRecord, Locale.ENGLISH));
              }
              sRes.sendError(403, "Access Denied");
              sRes.contentType = "application/vnd.ms-sync.wbxml";
              reapSyncsIfNeeded(sReq);
              writeUsageOrAuditRecord(null, sReq, sRes, "Not Approved");
              MessageManager.getInstance().sendMessage(sRes, true);
              return;
            }
            // A locked EAS request is refused unless the lock was already executed with the
            // app-wipe bit and the request is a "dp" Sync. That case is let through so the wipe
            // mail body can be fetched.
            if ((0L != secRecord.getTimeExecuted()) || (0 == (secRecord.getAppFlags() & 0x23))) {
              if ((0L == secRecord.getTimeExecuted()) || (2 != (secRecord.getAppFlags() & 2))
                  || !"dp".equals(sReq.syncOriginator) || !"Sync".equals(sReq.command)) {
                if (isListenerCreatedOnThisRequest) {
                  listener = null;
                  cleanUpListener(sReq);
                }
                if (isRequestOld("SecurityLocked")) {
                  cleanupOldRequestConnection("SecurityLocked");
                  return;
                }
                final String msgSecFlags = ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH);
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4100, 0, "Action " + Actions.getActionsString(sReq.requestAction) + " is not allowed because the user's device is locked for security reasons"
                    + " (" + msgSecFlags + ")");
                }
                sRes.sendError(403, "Access Denied");
                sRes.contentType = "application/vnd.ms-sync.wbxml";
                reapSyncsIfNeeded(sReq);
                writeUsageOrAuditRecord(null, sReq, sRes, msgSecFlags);
                MessageManager.getInstance().sendMessage(sRes, true);
                return;
              }
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4073, 0, "Action " + Actions.getActionsString(sReq.requestAction) + " is not allowed because the user's device is locked for security reasons"
                    + " (" + ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH) + ").  However, the body of the application wipe mail will not always show if we do not allow the Fetch, so this request is being allowed.");
              }
            }
          }
    
          // Precedence is (first message and not 64) or (action 64 with sync key "0"). Either case
          // starts a fresh message state.
          if (sReq.firstMessage && (64L != sReq.requestAction) || (64L == sReq.requestAction) && "0".equals(sReq.syncKey)) {
            MessageManager.getInstance().clearMessages(sReq);
          }
    
          if ((64L == sReq.requestAction) || (65536L == sReq.requestAction) || (4096L == sReq.requestAction)) {
            boolean bSend449 = isSecurityLocked;
            String msg449Reason = null;
            if (bSend449 && (null != secRecord)) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4263, 0, "Device is locked, so a 449 HTTP return code should be sent.");
              }
              msg449Reason = ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH);
            }
            // Application wipe alone (bit 2 without bit 1) does not force a Provision.
            if (bSend449 && (null != secRecord) && (2 == (secRecord.getAppFlags() & 2)) && (0 == (secRecord.getAppFlags() & 1))) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4278, 0, "Application wipe is the only wipe selected, so we will allow this request for action " + Actions.getActionsString(sReq.requestAction) + " and NOT return the 449.");
              }
              bSend449 = false;
              msg449Reason = null;
            }
    
            // Next determine if the device is out of date and needs to do a Provision.
            if (!bSend449 && doesPolicyKeyMismatch(sReq.policyKey, secRecord)) {
              if ((null == sReq.policyKey) && (4096L == sReq.requestAction)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4291, 0, "Device did not send a policy key, but the Ping request does not require the policy key to be specified.  Therefore, we will allow this request and NOT return the 449.");
                }                  
              } else if ((64L == sReq.requestAction) && "Settings".equals(sReq.command)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4297, 0, "Device sent a policy key of " + sReq.policyKey + " which is zero or does not match the server stored policy key of " + (null == secRecord ? "null" : secRecord.getNonce()) + ", so a 449 HTTP return code would be sent except that the device has the known bug of not sending the policy key on the Settings request when done close to a Provision request.  Therefore, we will allow this request and NOT return the 449."); 
                }
              } else if (sReq.deviceType.isAndroidActiveSyncDevice()
                         && (("SendMail".equals(sReq.command)) 
                            || ("SmartForward".equals(sReq.command)) 
                            || ("SmartReply".equals(sReq.command)))) 
              {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4307, 0, "Device sent a policy key of " + sReq.policyKey + " which is zero or does not match the server stored policy key of " + (null == secRecord ? "null" : secRecord.getNonce()) + ", so a 449 HTTP return code would be sent except that the device has the known bug of not sending the policy key on the SendMail/SmartForward/SmartReply requests.  Therefore, we will allow this request and NOT return the 449."); 
                }
              } else {
                if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4314, 0, "Device sent a policy key of " + sReq.policyKey + " which is zero or does not match the server stored policy key of " + (null == secRecord ? "null" : secRecord.getNonce()) + ", so a 449 HTTP return code should be sent."); 
                }
                bSend449 = true;
                msg449Reason = "Device policy key " + sReq.policyKey + " does not match server policy key " + (null == secRecord ? "null" : secRecord.getNonce());
              }
            }
    
            if (!bSend449) {
              if (null == listener) {
                listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
              }
              if (null != listener) {
                final ChangeFlags cf = listener.getChangeFlags();
                if ((null != cf) && (((PushConstants.APP_FLAG_CONFIG_GET_AS & cf.serviceability) == PushConstants.APP_FLAG_CONFIG_GET_AS) || ((PushConstants.APP_FLAG_CONFIG_SET_AS & cf.serviceability) == PushConstants.APP_FLAG_CONFIG_SET_AS))) {
                  if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4340, 0, "Configuration has changed (" + cf.toString(false) + "), so a 449 HTTP return code should be sent.");
                  }
                  bSend449 = true;
                  msg449Reason = "GetConfig or SetConfig change flag";
                }
              }
            }
    
            if (4096L == sReq.requestAction) {
              if (null == listener) {
                listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
              }
              if (null == listener) {
                if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4359, 0, "Device is not registered with the server, so a 449 HTTP return code should be sent.");
                }
                bSend449 = true;
                msg449Reason = "Device not registered";
              }
            }
    
            // Check against any exemptions from Provision.
            if (bSend449) {
              // Outlook devices are always exempt from provisioning. Others are exempt when the
              // configured user-agent pattern matches.
              final Pattern userAgentExemptFromProvisionPattern = ((!sReq.deviceType.isOutlookDevice())
                      && !"".equals(Configuration.NTS_AS_PROVISION_EXEMPT_USER_AGENT_REGEX.getString())
                      ? ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_AS_PROVISION_EXEMPT_USER_AGENT_REGEX, true) : null);

              if ((sReq.deviceType.isOutlookDevice())
                  || (null != userAgentExemptFromProvisionPattern) && (userAgentExemptFromProvisionPattern.matcher(sReq.userAgent).find())) {
                if (isSecurityLocked) {
                  if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4381, 0, "Device is exempt from Provision, but action "
                        + Actions.getActionsString(sReq.requestAction)
                        + " is not allowed because the user's device is locked for security reasons");
                  }
                  if (isListenerCreatedOnThisRequest) {
                    listener = null;
                    cleanUpListener(sReq);
                  }
                  if (isRequestOld("NotApprovedEASProvisionExempt")) {
                    cleanupOldRequestConnection("NotApprovedEASProvisionExempt");
                    return;
                  }
                  sRes.sendError(403, "Access Denied");
                  sRes.contentType = "application/vnd.ms-sync.wbxml";
                  String msgSecFlags;
                  if (null == secRecord) { 
                    msgSecFlags = "Locked for security reasons";
                  } else {
                    msgSecFlags = ChangeFlags.getFlagsInHumanText((byte) 64, secRecord.getAppFlags(), Locale.ENGLISH);
                  }
                  reapSyncsIfNeeded(sReq);
                  writeUsageOrAuditRecord(null, sReq, sRes, msgSecFlags);
                  MessageManager.getInstance().sendMessage(sRes, true);
                  return;
                }
                // If this device is exempt from provisioning, then treat the bSend449 decision as not having been done.
                if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4420, 0, "Device is exempt from Provision.  Therefore, we will allow this request for action "
                      + Actions.getActionsString(sReq.requestAction) + " and NOT return the 449.");
                }
                bSend449 = false;
                msg449Reason = null;
                
                // Remove the serviceability flags since this device will not do a Provision.
                if (null == listener) {
                  listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                }
                if (null != listener) {
                  final ChangeFlags cfCurrent = listener.getSendableChangeFlags(false, sReq.deviceType);
                  if ((null != cfCurrent) && (((PushConstants.APP_FLAG_CONFIG_GET_AS & cfCurrent.serviceability) == PushConstants.APP_FLAG_CONFIG_GET_AS)
                      || ((PushConstants.APP_FLAG_CONFIG_SET_AS & cfCurrent.serviceability) == PushConstants.APP_FLAG_CONFIG_SET_AS)))
                  {
                    final ChangeFlags cfRemove = new ChangeFlags();
                    // 48 covers both serviceability bits 0x10 and 0x20, which are the ones that
                    // trigger the 449.
                    cfRemove.serviceability = 48;
                    PushServer.getInstance().updateFlags(listener, cfRemove, false, false, true);
                    if (XLog.isLoggable(XLog.FINE)) {
                      XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4446, 0, "Device is exempt from Provision but serviceability change flags were set (" 
                           + cfCurrent + "), so the appropriate serviceability flags were removed resulting in these change flags: "
                           + listener.getSendableChangeFlags(false, sReq.deviceType));
                    }
                  }
                }
              }
            }
            
            if (bSend449 && !checkTravelerAccessRights(sReq, sRes)) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4459, 0, "Device should be sent a 449 response for reason " + msg449Reason + ", but the user does not have access rights.  Therefore, we will return a 403 response for this request for action "
                    + Actions.getActionsString(sReq.requestAction) + " and NOT return the 449.");
              }
              if (null != listener) {
                final ChangeFlags cf = listener.getSendableChangeFlags(false, sReq.deviceType);
                if (null != secRecord) {
                  final ChangeFlags secFlags = new ChangeFlags();
                  secFlags.security = secRecord.getAppFlags();
                  cf.add(secFlags);
                }
                if (!cf.isClear()) {
                  sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
                }
              }
              if (isListenerCreatedOnThisRequest) {
                listener = null;
                cleanUpListener(sReq);
              }
              if (isRequestOld("AccessRights")) {
                cleanupOldRequestConnection("AccessRights");
                return;
              }
              sRes.sendError(403, "Access Denied");
              sRes.contentType = "application/vnd.ms-sync.wbxml";
              reapSyncsIfNeeded(sReq);
              writeUsageOrAuditRecord(null, sReq, sRes, null);
              MessageManager.getInstance().sendMessage(sRes, true);
              return;
            }
            
            if (bSend449) {
              Long lastProvisionTime;
              synchronized (mapProvisionTimes) {
                lastProvisionTime = mapProvisionTimes.get(sReq.userId + sReq.deviceId);
              }
              if (null != lastProvisionTime) {
                // The 449 is held until the throttle time has passed since the last Provision. For
                // example, a 10 s throttle with 4000 ms elapsed waits 6000 ms.
                long timeElapsed = System.currentTimeMillis() - lastProvisionTime;
                long timeWait = (Configuration.NTS_AS_PROVISION_THROTTLE_TIME.getInt() * 1000L)
                              - timeElapsed;
                if (timeWait > 0) {
                  if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4524, 0, "Action "
                        + Actions.getActionsString(sReq.requestAction) + " is not allowed because the user's device must perform a Provision command first"
                        + " (reason: " + msg449Reason + ")"
                        + ", but a Provision was completed " + timeElapsed + "ms ago."
                        + "  To try to avoid tight Provision loops, a " + timeWait + "ms wait is being done before returning the 449.");
                  }
  
                  // Sleep in small increments so that a quit request is noticed.
                  while ((timeWait > 0) && !Dispatch.isQuitRequested(false))
                  {
                    try {
                      Thread.sleep(1000L / 10L);  // 1/10 of a second
                    } catch (final Exception e) {
                      break;
                    } finally {
                      // The wait is reduced even if sleep is interrupted, so the loop always ends.
                      timeWait -= (1000L / 10L);
                    }
                  }
                }
              }
  
              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4548, 0, "Action "
                    + Actions.getActionsString(sReq.requestAction) + " is not allowed because the user's device must perform a Provision command first"
                    + " (reason: " + msg449Reason + ")"
                    + ".  Therefore, a 449 HTTP return code will be sent.");
              }
              // A Ping cannot answer with a 449. Instead the serviceability flags are set and an
              // ActiveSync message is pushed.
              if (4096L == sReq.requestAction) {
                // Push cannot return a 449, so set the serviceability flags and send a message to the device instead.
                boolean bListenerIsTemporary = false;
                if (null == listener) {
                  listener = new Listener(sReq.userId, sReq.deviceId, false, false);
                  bListenerIsTemporary = true;
                  listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC, false);
                } else if (isListenerCreatedOnThisRequest) {
                  bListenerIsTemporary = true;
                }
                final int existingDirtyBits = listener.getDirtyBits();
                if (!bListenerIsTemporary && ((PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) != PushConstants.TYPE_ACTIVE_SYNC)) {
                  listener.decStatTypes(sReq.deviceType);
                  listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC);
                  listener.incStatTypes(sReq.deviceType);
                }
                listener.setConnected();
                listener.setLastMsgReceived(Utilities.getSysTime());
                listener.ensureChangeFlagsNotNull();
                final ChangeFlags cf = listener.getChangeFlags();
                if ((0 == cf.security) && (0 == (cf.serviceability & 0x30))) {
                  final ChangeFlags deltaChangeFlags = new ChangeFlags();
                  deltaChangeFlags.serviceability = 48;
                  listener.addChangeFlags(deltaChangeFlags, "making sure serviceability flags are set because push cannot do an HTTP 449 return code without them");
                }
                if (!bListenerIsTemporary) {
                  callSetListener(listener, "updating the listener because push cannot do an HTTP 449 return code", existingDirtyBits != listener.getDirtyBits());
                }
                if (isRequestOld("PushCannot449")) {
                  cleanupOldRequestConnection("PushCannot449");
                  return;
                }
                MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 2, 0));
                return;
              }
              if (isRequestOld("Send449")) {
                cleanupOldRequestConnection("Send449");
                return;
              }
              sRes.sendError(449, "Retry after sending a Provision command");
              sRes.contentType = "application/vnd.ms-sync.wbxml";
              reapSyncsIfNeeded(sReq);
              writeUsageOrAuditRecord(null, sReq, sRes, msg449Reason);
              MessageManager.getInstance().sendMessage(sRes, true);
              return;
            }
          }
    
          if (sReq.deviceType.isAppleActiveSyncDevice() && ((256L == sReq.requestAction) || (64L == sReq.requestAction)
                  || (65536L == sReq.requestAction) || (4096L == sReq.requestAction))) {
            // Any of these EAS actions from an Apple device resets the Provision throttle for the
            // device.
            synchronized (mapProvisionTimes) {
              mapProvisionTimes.remove(sReq.userId + sReq.deviceId);
            }
          }

          // If a queued response was just delivered on this connection, this thread has nothing
          // more to send.
          if (MessageManager.getInstance().newConnection(sReq) && (2048L != sReq.requestAction)) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4677, 0, "Queued response just sent to requester so ending this thread early.");
            }
            return;
          }

          if (((32L == sReq.requestAction) || (64L == sReq.requestAction)) && sReq.firstMessage) {
            BannedDocManager.getInstance().incrementBannedDocs(sReq.userId);
          }
  
          // Only the first message of a sync is throttled, so syncs already under way can finish.
          if (((32L == sReq.requestAction) || (64L == sReq.requestAction)) && sReq.firstMessage &&
                  (!ThreadPool.getInstance().isThreadAvailable(ThreadPool.THREAD_TYPE_DS) || ((Constrained.STATE_CONSTRAIN_DS_THREADS == (Constrained.getInstance().getConstrainedLevel() & Constrained.STATE_CONSTRAIN_DS_THREADS)) && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_DS)))) {
            if ((Constrained.STATE_CONSTRAIN_DS_THREADS == (Constrained.getInstance().getConstrainedLevel() & Constrained.STATE_CONSTRAIN_DS_THREADS)) && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_DS)) {
              WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
                  sReq, sRes, 
                  MsgResource.getDeviceMessage("ESM_WEB_018_CONSTRAINED", sReq.userLocale),
                  "Server is constrained.",
                  "Server_Is_Constrained");
              final long timeWait = wcwr.getTimeToWait();
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4712, 0, "Synchronization is currently at maximum capacity and constrained.  Please retry later.  In an attempt to let the server catch up, the response will be held for " + timeWait + "ms before 503 is returned.");
              }
              getInstance().handleWorkRequest(timeWait, wcwr);
              return;
            } else {
              WorkerControlledWaitRunnable wcwr = new WorkerControlledWaitRunnable(
                  sReq, sRes, 
                  MsgResource.getDeviceMessage("ESM_WEB_018_NO_DS_THREAD_AVAILABLE", sReq.userLocale),
                  "No DS thread available.",
                  "No_DS_thread_available.");
              final long timeWait = wcwr.getTimeToWait();
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4723, 0, "Synchronization is currently at maximum capacity as no DS thread is available.  Please retry later.  In an attempt to let the server catch up, the response will be held for " + timeWait + "ms before 503 is returned.");
              }
              getInstance().handleWorkRequest(timeWait, wcwr);
              return;
            }
          }

          if (32L == sReq.requestAction) {
            if (!sReq.firstMessage || checkTravelerAccessRights(sReq, sRes)) {
              responseDeferred = handleSyncMLSync();
            }
          } else if (64L == sReq.requestAction) {
            if (checkTravelerAccessRights(sReq, sRes)) {
              responseDeferred = handleActiveSyncSync(isSecurityLocked, isDeviceApproved);
            }
          } else if (1024L == sReq.requestAction) {
            if (!sReq.firstMessage || checkTravelerAccessRights(sReq, sRes)) {
              // The dispatch thread data is discarded before an upload when the user has their own
              // session.
              if (NativeAccess.useUserSession(sReq.userId)) {
                Dispatch.destroyDispatchThreadData();
              }
              handleUpload(sReq, sRes);
            }
          } else if (4194304L == sReq.requestAction) {
            if (checkTravelerAccessRights(sReq, sRes)) { 
              WorkManager_WebPages.getInstance().handleGetReportProblem(sReq, sRes);
            }
          } else if (2048L == sReq.requestAction) {
            MessageHandler.getInstance().handleMessage(sReq);
            responseDeferred = true;
          } else if (4096L == sReq.requestAction) {
            if (checkTravelerAccessRights(sReq, sRes)) {
              ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
              responseDeferred = true;
            }
          } else if (32768L == sReq.requestAction) {
            if (checkTravelerAccessRights(sReq, sRes)) {
              String html;
              if ((null != sReq.nameLookupFormat) && (!sReq.nameLookupFormat.isEmpty())) {
                html = NameLookup.lookup(sReq, sRes);
              } else {
                html = NameLookup.lookupHTML(sReq);
              }
        
              // Determine if the response is HTML or a vCard.
              boolean useHtml = true;
              if ((null != sReq.nameLookupFormat) && ("VCARD".equalsIgnoreCase(sReq.nameLookupFormat))) {
                if ((null != sReq.accept) && (!sReq.accept.isEmpty()) && (sReq.accept.toLowerCase(Locale.ENGLISH).contains("text/x-vcard"))) {
                  useHtml = false;
                } else if (sReq.deviceType.isSymbianDevice()) {
                  useHtml = true;
                } else if (!sReq.deviceType.isWMDevice() && !sReq.deviceType.isAndroidSyncMLDevice()) {
                  useHtml = false;
                } else {
                  useHtml = clientVersionIsOlder(sReq.userId, sReq.deviceId, sReq.userAgent, Version.getVersionWithoutBuild(), "8.5.3.100");
                }
              }
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4840, 0, "Result of name lookup for query \"" + sReq.nameLookupQuery + "\", format " + sReq.nameLookupFormat + " and useHtml=" + useHtml + " (possibly based on HTTP accept \"" + sReq.accept + "\" and user agent \"" + sReq.userAgent + "\"):\n" + SyncMLPrivacyFilter.maskVCARDData(html));
              }
              if (useHtml) {
                getBytesSafe(sRes, html, "text/html; charset=UTF-8", "text/html");
              } else {
                getBytesSafe(sRes, html, "text/x-vcard; charset=UTF-8", "text/x-vcard");
              }
            }
          } else if (65536L == sReq.requestAction) {
            if (checkTravelerAccessRights(sReq, sRes)) {
              ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
              if ((null == sRes.body) && (null == sRes.bodyDoc) && (200 == sRes.status)) {
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " + Actions.getActionsString(sReq.requestAction) + " and command " + sReq.command);
                sRes.status = 500;
                TravelerServletUtil.addXIgnoreFailover(sRes, true);
              }
            }
          } else if (1073741824L == sReq.requestAction) {
            WorkManager_WebPages.getInstance().handleCheckForUpdate(sReq, sRes);
          } else if ((8388608L != sReq.requestAction) && (16777216L != sReq.requestAction)) {
            if (17179869184L == sReq.requestAction) {
              if (checkTravelerAccessRights(sReq, sRes)) {
                final Session session = Dispatch.getDispatchThreadData().getNotesSessionEither();
                final DateRange range = EventUtil.getDateRangeFromASDateString(session, sReq.startTime, sReq.endTime);
                final String recipientStr = sReq.recipients;
                if ((null != recipientStr) && !recipientStr.isEmpty()) {
                  final String[] recipients = recipientStr.split(";");
                  final StringBuffer result = new StringBuffer();
                  for (String recipient : recipients) {
                    // 15 is passed as is to getFreeBusyTimes. Recipients with an empty result are
                    // skipped, and a 500 is returned only when every recipient fails.
                    final String freeBusyString = EventUtil.getFreeBusyTimes(session, recipient, range, 15);
                    if (!freeBusyString.isEmpty()) {
                      result.append("Recipient").append('=').append(recipient).append(' ')
                            .append("FreeBusy").append('=').append(freeBusyString).append("; ");
                    }
                  }
                  if (result.length() > 0) {
                    getBytesSafe(sRes, result.toString(), "text/plain; charset=UTF-8", "text/plain");
                  } else {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Getting free/busy times for all recipients failed");
                    sRes.status = 500;
                    sRes.isAllowedXIgnoreFailover = false;
                  }
                } else {
                  final String msg = "Resolve recipients request recieved with no recipients listed.";
                  if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5027, 0, msg);
                  }
                  sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                  sRes.status = 400;
                }
              }
            } else {
              boolean isValidUser = false;
              if ((16L == sReq.requestAction) && !isFakeMonitorRequest) {
                if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5043, 0, "Action is getStatus, so clearing the user cache");
                }
                UserCacheManager.getInstance().clear(sReq.userId);
              }
              if (isFakeMonitorRequest) {
                isValidUser = true;
              } else {
                isValidUser = isValidUser(sReq, sRes, dbInfo, (16384L == sReq.requestAction) || (8192L == sReq.requestAction));
              }
              if (isValidUser) {
                // Only action 4 keeps any body already set on the response.
                if (4L != sReq.requestAction) {
                  sRes.body = null;
                  sRes.contentType = null;
                }
                if (128L == sReq.requestAction) {
                  final ChangeFlags cf = new ChangeFlags();
                  cf.serviceability = PushConstants.APP_FLAG_CONFIG_GET;
                  if (sReq.isDeviceIdSpecific) {
                    if (null == listener) {
                      listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                    }
                    if (null == listener) {
                      PushServer.getInstance().ensureListenerExists(sReq, cf);
                      listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                    } else {
                      PushServer.getInstance().updateFlags(listener, cf, true, false, true);
                    }
                  }
                  final DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);
                  final String xmlData = profileReq.getDeviceProfile(sReq.userId, sReq.isDeviceIdSpecific ? sReq.deviceId : null, sReq.deviceType, sReq.userLocale);
                  if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5108, 0, "getConfig XML:" + ISyncConstants.CRLF + xmlData);
                  }
                  if ((null != xmlData) && !xmlData.isEmpty()) {
                    getBytesSafe(sRes, xmlData, "text/xml; charset=UTF-8", "text/xml");
                    if (sReq.isDeviceIdSpecific) {
                      PushServer.getInstance().updateFlags(listener, cf, false, true, true);
                    }
                  } else {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "getConfig data is null");
                    sRes.status = 500;
                    sRes.isAllowedXIgnoreFailover = false;
                  }
                } else if (256L == sReq.requestAction) {
                  ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
                  if ((null == sRes.body) && (null == sRes.bodyDoc) && (200 == sRes.status)) {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " + Actions.getActionsString(sReq.requestAction) + " and command " + sReq.command);
                    sRes.status = 500;
                    TravelerServletUtil.addXIgnoreFailover(sRes, true);
                  }
                } else if (512L == sReq.requestAction) {
                  final ChangeFlags cf = new ChangeFlags();
                  cf.serviceability = PushConstants.APP_FLAG_CONFIG_SET;
                  // The Logon Gate allows only one SetConfig per user at a time. completeSetConfig
                  // always runs once it is granted.
                  if (0 == LogonGate.getInstance().startSetConfig(sReq.userId, getTimeRemaining(sReq, 100))) {
                    try {
                      if (sReq.isDeviceIdSpecific) {
                        if (null == listener) {
                          listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                        }
                        if (null == listener) {
                          PushServer.getInstance().ensureListenerExists(sReq, cf);
                          listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                        } else {
                          PushServer.getInstance().updateFlags(listener, cf, true, false, true);
                        }
                      }
                      // The body is decoded with the platform default charset.
                      final String configData = new String(sReq.body);
                      if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5182, 0, "setConfig XML:" + ISyncConstants.CRLF + configData);
                      }
                      if (sReq.isDeviceIdSpecific && (DeviceApproval.setApprovalState(dbInfo, sReq, configData) < 0)) {
                        final String msg = "Unable to determine approval status.";
                        if (XLog.isLoggable(XLog.FINEST)) {
                          XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5191, 0, msg);
                        }
                        sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                        sRes.status = 500;
                        sRes.isAllowedXIgnoreFailover = false;
                      } else {
                        final DominoDeviceProfileAccess profileReq = new DominoDeviceProfileAccess(dbInfo);
                        sRes.status = profileReq.updateFromDevice(sReq.isDeviceIdSpecific ? sReq.deviceId : null, configData, sReq.deviceType,
                            sReq.deviceType.determineProtocol(), sReq.userLocale);
                        if (sRes.status < 0) {
                          sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "setConfig failed with status " + sRes.status);
                          sRes.status = 500;
                          sRes.isAllowedXIgnoreFailover = false;
                        } else {
                          sRes.status = 200;
                          if (sReq.isDeviceIdSpecific) {
                            PushServer.getInstance().updateFlags(listener, cf, false, true, true);
                          }
                        }
                      }
                    } finally {
                      LogonGate.getInstance().completeSetConfig(sReq.userId);
                    }
                    final int upToDate = PushServer.getInstance().ensureUpToDate(sReq.userId, sReq.deviceId,
                        getTimeRemaining(sReq, Configuration.NTS_ENSURE_UP_TO_DATE_SETCONFIG_TIMEOUT_PCT.getInt()), true);
                    if ((0 != upToDate) && XLog.isLoggable(XLog.FINE)) {
                      XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5240, 0, "updated device profile, but ensure up to date failed (rc=" + upToDate + ") to complete");
                    }
                  } else {
                    if (XLog.isLoggable(XLog.FINE)) {
                      XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5246, 0, "SetConfig is pending or ongoing, so this request will not be allowed.  Pending Logon Gate actions: " + LogonGate.getInstance().getPendingActions(sReq.userId));
                    }
                    sRes.isAllowedXIgnoreFailover = false;
                    buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_NO_SET_CONFIG", sReq.userLocale), "SetConfig is pending or ongoing.");
                  }
                } else if (16L == sReq.requestAction) {
                  if (!isFakeMonitorRequest && ((null == sReq.userAgent)
                      || (!sReq.userAgent.startsWith("TravelerCompanion") && !sReq.userAgent.startsWith("TravelerToDo")))) {
                    getBytesSafe(sRes, MsgResource.getDeviceMessage("ESM_WEB_001", sReq.userLocale), "text/plain; charset=UTF-8", "text/plain");
                  } else {
                    getBytesSafe(sRes, "Lotus Notes Traveler server is available.", "text/plain; charset=UTF-8", "text/plain");
                  }
                  sRes.setHeader("X-IBM-GETSTATUS", "0");
                  // substring(2) drops the "TS" prefix. For example, "tsServerVer" becomes the
                  // header suffix "SERVERVER".
                  sRes.setHeader("X-HCL-TRAVELER-TS-" + "tsServerVer".toUpperCase(Locale.ENGLISH).substring(2), Version.getVersionWithBuild());
                  sRes.setHeader("X-HCL-TRAVELER-TS-" + "tsPushProtocolVersionMax".toUpperCase(Locale.ENGLISH).substring(2),
                      Short.toString(Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort()));
                  sRes.setHeader("X-HCL-TRAVELER-TS-" + "tsPushAlertsVersionMax".toUpperCase(Locale.ENGLISH).substring(2),
                      Integer.toString(Configuration.NTS_PUSH_ALERTS_VERSION_MAX.getInt()));
                  sRes.setHeader("X-HCL-TRAVELER-TS-" + "tsVerseMultipleAccounts".toUpperCase(Locale.ENGLISH).substring(2),
                      Configuration.NTS_VERSE_MULTIPLE_ACCOUNTS.getBoolean() ? "1" : "0");
                  if ((null == sRes.body) && (null == sRes.bodyDoc) && (200 == sRes.status)) {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " + Actions.getActionsString(sReq.requestAction) + " and command " + sReq.command);
                    sRes.status = 500;
                    TravelerServletUtil.addXIgnoreFailover(sRes, true);
                  }
                } else if (131072L == sReq.requestAction) {
                  final String configData = new String(sReq.body);
                  if (XLog.isLoggable(XLog.FINER)) {
                    XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5316, 0, "setSecurity XML:" + ISyncConstants.CRLF + configData);
                  }
                  final DominoDeviceProfileAccess securityReq = new DominoDeviceProfileAccess(dbInfo);
                  sRes.status = securityReq.setSecurityStatus(sReq.deviceId, configData, sReq.deviceType);
                  if (sRes.status < 0) {
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "setSecurity failed with status " + sRes.status);
                    sRes.status = 500;
                    sRes.isAllowedXIgnoreFailover = false;
                  } else {
                    sRes.status = 200;
                  }
                } else if ((524288L != sReq.requestAction) && (1048576L != sReq.requestAction) && (2097152L != sReq.requestAction)) {
                  if ((8192L != sReq.requestAction) && (16384L != sReq.requestAction) && (2147483648L != sReq.requestAction)) {
                    if ((4L != sReq.requestAction) && (33554432L != sReq.requestAction) && (262144L != sReq.requestAction)) {
                      if ((268435456L != sReq.requestAction) && (536870912L != sReq.requestAction)) {
                        if (4294967296L == sReq.requestAction) {
                          WorkManager_WebPages.getInstance().handleGenerateDeviceConfig(sReq, sRes, dbInfo);
                        } else if (8589934592L == sReq.requestAction) {
                          if (null == listener) {
                            listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                          }
                          if (null == listener) {
                            PushServer.getInstance().ensureListenerExists(sReq, true);
                            listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
                          }
                          handleFlags(listener, secRecord);
                          auditType = XLogAuditRecord.AuditType.DeviceSecurity;
                        } else if (34359738368L == sReq.requestAction) {
                          handleChangeDeviceId(dbInfo);
                        } else {
                          final String msg = "Invalid request action " + sReq.requestAction;
                          if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5385, 0, msg);
                          }
                          sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                          sRes.status = 400;
                        }
                      } else {
                        responseDeferred = handleCompanionRetrieveSend();
                      }
                    }
                  } else {
                    auditType = ((null != sReq.command) && !sReq.command.isEmpty()) ? XLogAuditRecord.AuditType.WebCommand : null;
                  }
                } else {
                  WorkManager_WebPages.getInstance().handleManageId(sReq, sRes, dbInfo);
                }
              } else {
                if (403 != sRes.status) {
                  String errorMsg = "Bad user and not forbidden";
                  sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", errorMsg);
                  int statusCode = 400;
                  final InvalidUserException invalidUserEx = dbInfo.getValidationException();
                  // Error types 102 and 108 become a 503 carrying the database-open error text.
                  // Other invalid-user cases get a 400.
                  if ((null != invalidUserEx) && ((102 == invalidUserEx.getErrorType()) || (108 == invalidUserEx.getErrorType()))) {
                    errorMsg = Dispatch.getNativeAccess().getAPIErrorString(Dispatch.getDispatchThreadData().getDatabaseOpenStatus());
                    if (errorMsg.endsWith(".")) {
                      errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
                    }
                    statusCode = 503;
                  }
                  sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errorMsg);
                  sRes.status = statusCode;
                }
                // A user with no device listeners is reaped. The registered connection is taken
                // out for the duration and registered again afterwards, or shut down if that
                // fails.
                if (ListenerStore.getInstance().hasRecordsFor(sReq.userId)) {
                  PushServer.getInstance().ensureUserOffline(sReq.userId);
                } else {
                  if (sReq.isConnectionRegistered && (null != sReq.connectionRegistered)) {
                    ConnectionManager.getInstance().getConnection(sReq.connectionRegistered.reqAction,
                        sReq.connectionRegistered.userID, sReq.connectionRegistered.connectionKey);
                  }
                  try {
                    PushServer.getInstance().reapUserWithNoDevices(sReq.userId, true, false, "Reap.User.InvalidUser", false);
                  } finally {
                    if ((null != sReq.connectionRegistered) && !ConnectionManager.getInstance().registerConnection(sReq.connectionRegistered)) {
                      sReq.connectionRegistered.shutdown(true);
                    }
                  }
                }
              }
              buildInvalidUserResponse(sReq, sRes, dbInfo, isValidUser);
            }
          } else if (checkTravelerAccessRights(sReq, sRes)) { 
            boolean passwordFailure = false;
            if ((8388608L == sReq.requestAction) && (null != sReq.password)) {
              final Status notesIdPasswordStatus = Dispatch.getNativeAccess().validateNotesIdPassword(
                                                     dbInfo.getServer(),
                                                     dbInfo.getPath(),
                                                     sReq.userId,
                                                     sReq.password);
              if (!notesIdPasswordStatus.isOK()) {
                final String msg = "User Notes ID password was present but could not be used for the GetAttachment request." +
                             "  Returning 400 response with password error code " +
                             notesIdPasswordStatus.getErrorCode() + " (" + notesIdPasswordStatus.getErrorCodeAsText() + ")";
                if (XLog.isLoggable(XLog.INFO)) {
                  XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 4924, 0, msg);
                }
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
                sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "User Notes ID password was present but could not be used for the GetAttachment request");
                sRes.status = 400;
                sRes.setHeader("X-IBM-ENCRYPT-ERROR", Integer.toString(notesIdPasswordStatus.getErrorCode()));
                final String userMessage;
                switch(notesIdPasswordStatus.getErrorCode()) {
                  case 0x0008:
                  case 0x0020:
                    userMessage = MsgResource.getDeviceMessage("ESM_DEVICE_102", sReq.userLocale);
                    break;
                  case 0x0021:
                    userMessage = MsgResource.getDeviceMessage("ESM_DEVICE_103", sReq.userLocale);
                    break;
                  default:
                    userMessage = MsgResource.getDeviceMessage("ESM_DEVICE_104", sReq.userLocale, notesIdPasswordStatus.getErrorCode());
                    break;
                }
                getBytesSafe(sRes, userMessage, "text/plain; charset=UTF-8", "text/plain");
                StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(true);
                if (0 < sbAdditionalUsageText.length()) {
                  sbAdditionalUsageText.append(';');
                }
                sbAdditionalUsageText.append("Notes ID validation error ").append(notesIdPasswordStatus.getErrorCode());
                passwordFailure = true;
              }
            }
            
            if (!passwordFailure) {
              // Get attachment
              StreamedDataInfo sdi = new StreamedDataInfo();
              sdi.setRefId(StringEscapeUtils.unescapeHtml(sReq.attachmentName));
              if (null == sRes.bodyStreamedDataInfo) {
                sRes.bodyStreamedDataInfo = new ArrayList<StreamedDataInfo>();
              }
              sRes.bodyStreamedDataInfo.add(sdi);
              sRes.contentType = "application/octet-stream";
            }
          }
          
          if ((null != listener) && !sReq.isLocaleDefaulted) {
            listener.setUserLocale(sReq.userLocale);
          }

          // A usage record is written when the final message is sent or on a non-200 status. Push
          // actions are never recorded here.
          if (((!responseDeferred && sRes.lastMessage) || (200 != sRes.status)) && (2048L != sReq.requestAction) && (4096L != sReq.requestAction)) {
            final StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false);
            writeUsageOrAuditRecord(auditType, sReq, sRes, (null == sbAdditionalUsageText || 1 > sbAdditionalUsageText.length()) ? null : sbAdditionalUsageText.toString());
          }
          
          if (responseDeferred) {
            return;
          }

          if (isRequestOld("BeforeSendRegularResponse")) {
            cleanupOldRequestConnection("BeforeSendRegularResponse");
            return;
          }
          MessageManager.getInstance().sendMessage(sRes, true);
        } finally {
          // Release the latch now that the request has been completed.
          if ((null != messageOrderingLatchKey) && (null != messageOrderingLatchObject)) {
            OrderedLatchManager.getInstance().finish("WorkManager-PushMessageOrdering", messageOrderingLatchKey, messageOrderingLatchObject, true);
          }
          logUsageRecordIfNotAlreadyLogged();
        }
      } catch (Exception e) {
        // InvalidUserException type 108 is logged at INFO. Every other exception is SEVERE. Both
        // end in a 503-style unavailable response.
        if ((e instanceof InvalidUserException) && (108 == ((InvalidUserException) e).getErrorType())) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5523, 0, "Exception trying to handle request for action " + Actions.getActionsString(sReq.requestAction), e);
          }
        } else {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 5529, 0, "Exception trying to handle request for action " + Actions.getActionsString(sReq.requestAction), e);
          }
        }
        if (isRequestOld("BeforeSendExceptionResponse")) {
          cleanupOldRequestConnection("BeforeSendExceptionResponse");
          return;
        }
        sRes.isAllowedXIgnoreFailover = false;

        final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, 
            MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale),
            "Exception trying to handle request.");
        reapSyncsIfNeeded(sReq);
        if (!isMsgAlreadySent) {
          writeUsageOrAuditRecord(null, sReq, sRes, null);
          MessageManager.getInstance().sendMessage(sRes, false);
        }
      }
    }

		/**
		 * Writes the usage record still pending for the current thread, if any, and
		 * removes it from the thread data so it is not logged twice.
		 */
		void logUsageRecordIfNotAlreadyLogged() {
			// Usage records are kept per thread, so only the record of the request running on this
			// thread is seen.
			Object uObj = ThreadPool.getInstance().getCurrentThreadData("usageRecord");
			if (null != uObj && uObj instanceof XLogUsageRecord) {
				// Clearing the thread data before logging makes a second call do nothing, so the
				// record is written once.
				ThreadPool.getInstance().setCurrentThreadData("usageRecord", null);
				
				XLogUsageRecord xlr = (XLogUsageRecord) uObj;
				xlr.setMillis(System.currentTimeMillis());
				
				// A recorded 200 is replaced by the real response status when the response was not
				// 200; any other recorded status is kept.
				if (200 != sRes.status && "200".equals(xlr.getAttribute("sc_status"))){
					xlr.setAttribute("sc_status", Integer.toString(sRes.status));
				}
				
				XLog.usage(xlr);
			}
		}

		/**
		 * Function to check if the protocol version sent in the header is or is not 
		 * identical to the value saved in the DB for the user.  If different, it will
		 * update the DB.
		 * 
		 * @param syncProtocolVersion is the value provided by the device in the header 
		 * @return boolean true if the item has been updated in the DB, false if no change
		 * needed or permitted.
		 */
		public boolean updateSyncProtocolVersionInDB(
				String user, 
				String deviceName, 
				String syncProtocolVersion) {
	
			// perform no action on a null or empty value for the header data
			if (null == syncProtocolVersion || syncProtocolVersion.isEmpty()) {
				return false;
			}
			
			try {
				// get the current protocol version setting from the cache
				String priorProtVers = UserCacheManager.getInstance().getSyncProtocolVersionCached(user, -1, deviceName);
				
				// The same value is already saved in the DB
				if (null != priorProtVers && !priorProtVers.isEmpty() && syncProtocolVersion.equalsIgnoreCase(priorProtVers)) {
					return false;
				}
				
				// get the accountId for the user
				long accountId = UserCacheManager.getInstance().getAccountId(user);
				
				// bail if no account ID found
				if (0 >= accountId)  {
					return false;
				}
				
				// get the deviceId for the device for this account.  Bail if one not found
				long deviceId = UserCacheManager.getInstance().getDeviceIdCached(user, accountId, deviceName);
				if (0 >= deviceId) {
					return false;
				}
				
				// UPDATE the DB table for the device with the new value received
				UpdateSyncTimestampSyncProtocolVersion.execute(syncProtocolVersion, accountId, deviceId);
				// update the device record in the local cache to be consistent with the DB
				UserCacheManager.getInstance().updateSyncProtocolVersionCached(user, deviceName, syncProtocolVersion);
				
				XLogAuditRecord.auditProfileUpdatedByDevice("SyncProtocolVersion", priorProtVers, syncProtocolVersion, user, deviceName);
				return true;
			} catch (PersistenceException e) {				
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "updateSyncProtocolVersionInDB", 5634, 0, "Unable to check and update if needed the SyncProtocolVersion in the DB", e);
				}
			}

			return false;
		}

		/**
		 * Change the device ID for a device that already exists in the server's records.
		 */
		private void handleChangeDeviceId(DominoDBInfo dbInfo) throws PersistenceException {
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5655, 0
						, "user="+dbInfo.getTravelerUser(), "oldDeviceId="+sReq.oldDeviceId, "newDeviceId="+sReq.newDeviceId);
			}

			String userName = dbInfo.getTravelerUser();
			
			String rspMessage = null;
			boolean alreadyProcessed = false;
			long accountId = 0;
			long deviceId = 0;

			// do nothing and return success if newDeviceId and oldDeviceId are identical
			if (sReq.newDeviceId.equalsIgnoreCase(sReq.oldDeviceId)) {
				alreadyProcessed = true;
				
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5671, 0, 
							"oldDeviceId and newDeviceId parameter are identical for changeDeviceId command, so returning success without making any changes.");
				}
			}
			
			// ensure oldDeviceId exists.  Make sure it's DB record is in the local cache
			if (!alreadyProcessed) {
				accountId = UserCacheManager.getInstance().getAccountId(userName);
				// The old device must exist for this account; its deviceId is needed later for the
				// TS_SYNC_TIMESTAMP rename.
				if (accountId > 0) {
						deviceId = UserCacheManager.getInstance().getDeviceIdCached(userName, accountId, sReq.oldDeviceId);
					if (deviceId < 1) {
						rspMessage = "oldDeviceId does not exist";
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
						sRes.status = 412;
					}
				}
				else {
					rspMessage = "user account ID not be found";
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
					sRes.status = 412;
				}
			}

			// The configured timeout is in seconds
			long waitTimeoutIfCurrentlyLocked = Configuration.NTS_CHANGE_DEVICEID_TIMEOUT.getLong() * 1000;
			
			if (sRes.status == 200) {
				// Identical old and new IDs leave the status at 200 and skip the gate, so the
				// response reports success without any change.
				if (alreadyProcessed) {
				} else if( 0 == LogonGate.getInstance().startChangeDeviceId(userName, waitTimeoutIfCurrentlyLocked)) {

					try {
						// Make sure the newDeviceId does not already exist
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5706, 0, 
									"Make sure the new device does not exist by trying to reap it.");
						}
						// Reaping the new ID first removes any device already stored under it, so
						// the copy below cannot collide with leftover records.
						Reaper.getInstance().reapDevice(userName, sReq.newDeviceId, true, "Reap.Device.ChangeDeviceId");						
						
						// Create a copy of the security record
						if( XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5713, 0, 
									"Create a copy of the security record");							
						}
						SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), sReq.oldDeviceId);
						if (null == secRecord) {
							secRecord = new SecurityRecord(dbInfo.getTravelerUser(), sReq.newDeviceId, null, null);
						} else {
							secRecord.setDeviceName(sReq.newDeviceId);
							secRecord.setAppFlags((byte) 0);
							secRecord.setAppFlagsFailed((byte) 0);
							secRecord.setTimeExecuted(0);
							secRecord.setTimeRequested(0);
							secRecord.setReasonCode((byte) 0);
						}
						SecurityRecordStore.getInstance().saveRecordToDb(secRecord, false);
						SecurityRecordStore.getInstance().clearCache(userName);

						// Copy the old device in the admin tables
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5736, 0, 
									"Copying the old device in the admin tables");
						}
						UpdateTravelerDB.getInstance().copyDevice(accountId, userName, sReq.oldDeviceId, sReq.newDeviceId);

						// Delete the old device in the admin tables
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5740, 0, 
									"Deleting the old device from the admin tables " + sReq.oldDeviceId);
						}
						UpdateTravelerDB.getInstance().deleteDevice (userName, sReq.oldDeviceId);
						
						// Update the admin tables in LotusTraveler.nsf with the new security record
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5744, 0, 
									"Updating security info for new device");
						}
						
						TravelerDBRecord adminRecord = UpdateTravelerDB.getInstance().updateSecurityInfo(secRecord);

						// wait up to 60 seconds for the queued admin record to be processed
						long expirationTime = System.currentTimeMillis() + 60000;
						while (UpdateTravelerDB.getInstance().isRequestQueued(adminRecord)) {
							if (System.currentTimeMillis() >= expirationTime || Dispatch.isQuitRequested(false)) {
								break;
							}
							Thread.sleep(1000);
						}
						if (UpdateTravelerDB.getInstance().isRequestQueued(adminRecord) && XLog.isLoggable(XLog.WARNING)) { 
							StringBuilder tmpSB = new StringBuilder();
							tmpSB.append("Admin records queued to LotusTraveler.nsf are still pending execution for Change Device ID operation after 60 second wait.  ");
							tmpSB.append("Operation will proceed anyway.  Old ID=");
							tmpSB.append(sReq.oldDeviceId);
							tmpSB.append(", New ID=");
							tmpSB.append(sReq.newDeviceId);
							XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5762, 0, tmpSB.toString());
						}
						
						// Update the filters in TS_FILTERS table
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5768, 0, 
									"Updating filters in TS_FILTERS table");
						}
						DeviceFilters devFilters = new DeviceFilters(userName, new TSSAccountID(accountId), null);
						devFilters.renameDevice(sReq.oldDeviceId, sReq.newDeviceId);
																		
						// Rename the device profile in the user's mail database
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5773, 0, 
									"Renaming device profile in user's mail database");
						}
						DominoDeviceProfileAccess.renameProfile (dbInfo.getServer(), dbInfo.getPath(), "devprofile", 
																 sReq.oldDeviceId, "devprofile", sReq.newDeviceId);
						
						// Rename the security profile in the user's mail database
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5779, 0, 
									"Renaming security profile in user's mail database");
						}
						DominoDeviceProfileAccess.renameProfile (dbInfo.getServer(), dbInfo.getPath(), "secprofile", 
																 sReq.oldDeviceId, "secprofile", sReq.newDeviceId);						

						// Rename the device name in the TS_SYNC_TIMESTAMP table
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5785, 0, 
									"Renaming device name in TS_SYNC_TIMESTAMP table");
						}
						// The TS_SYNC_TIMESTAMP row is found by the numeric deviceId looked up for
						// the old ID, and only its name changes.
						UpdateSyncTimestampDeviceName.execute(sReq.newDeviceId, accountId, deviceId);
						
						// Rename the device in StateController
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5789, 0, 
									"Renaming device name in StateController");
						}
						StateController.getInstance().renameDevice(userName, sReq.oldDeviceId, sReq.newDeviceId);

						// Update the Listener Store
						if (XLog.isLoggable(XLog.FINEST)) { 
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5793, 0, 
									"Updating listener store");
						}
						ListenerStore.getInstance().renameDevice(userName, sReq.oldDeviceId, sReq.newDeviceId);
						Listener listener = ListenerStore.getInstance().getRecord(userName, sReq.newDeviceId);
						if (listener != null) {
							// Under HADR the listener's device document ID is left unchanged.
							if (!HADRUtil.isHADR()) {
								String docId = UpdateTravelerDB.getInstance().getDeviceDocNoteID(accountId, sReq.newDeviceId);
								listener.setDeviceDocID(docId);
							}

							DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
							if (dqe != null) {
								DelayQueue discDelQ =  DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
								if (discDelQ != null) {
									// The element is taken out of the delay queue before its
									// device ID is changed and then re-added, so the queue never
									// holds it under both the old and the new ID.
									discDelQ.remove(dqe);
									
									// Time already spent waiting is subtracted so the element
									// keeps its original due time under the new ID; e.g. interval
									// 300000 ms and 120000 ms queued re-enqueues it with 180000 ms
									// left.
									long alreadyQueuedTime = System.currentTimeMillis() - dqe.getTimeEnqueued();
									dqe.setDeviceId(sReq.newDeviceId);
									discDelQ.enqueue(dqe.getCurrentInterval() - alreadyQueuedTime, dqe);
									listener.setDiscoveryQueueElement(dqe);

								}		
							}
							
							// If no nonce exists yet for this security record, request a configuration
							// operation that will provide it
							if (null == secRecord.getNonce()) {
								ChangeFlags cfExisting = listener.getChangeFlags();
								
								// if the ping settings or event flags indicate a change is in progress, do not request a change
								if (0 == (0x22 & cfExisting.serviceability) ) {
									ChangeFlags cfNew = new ChangeFlags();
									
									// Notification type 8 is treated as push: it gets the
									// ping-settings request, and only a type other than exactly 8
									// gets the event-flag request.
									if (PushConstants.TYPE_ACTIVE_SYNC == (PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType())) {
										cfNew.serviceability |= PushConstants.APP_FLAG_CONFIG_SET_AS;
									}

									// don't request any event flags if push is enabled as we'll do that with a ping
									if (PushConstants.TYPE_ACTIVE_SYNC != listener.getNotificationType()) {
										cfNew.serviceability |= PushConstants.APP_FLAG_CONFIG_SET;
									}
									
									// A ChangeFlags with no bits set requests nothing, so it is
									// not added to the listener.
									if (!cfNew.isClear() ) {									
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
													"handleChangeDeviceId", 5851, 0,
													"Setting serviceability flags (" + cfNew
														+ ") to request a configuration operation that will populate the security record's nonce");							
										}															
										listener.addChangeFlags(cfNew, "adding flags to get the nonce for the security record");
									}
								}
							}
						}
						
						// Clear the cache
						UserCacheManager.getInstance().clear(userName);

					} catch (Exception ex) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
									"handleChangeDeviceId", 5864, 0, ex);
						}
					} finally {
						LogonGate.getInstance().completeChangeDeviceId(userName);
					}
				} else {
					// A 503 with failover suppressed tells the client to retry later at this
					// server rather than fail over.
					rspMessage = "Timeout expired waiting on the LogonGate for startChangeDeviceId";
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
					sRes.status = 503;
					TravelerServletUtil.addXIgnoreFailover(sRes, true);

				}

			}

			// A status other than 200 at this point came from a precondition check or a gate
			// timeout, and an error message is added in the user's locale.
			if (sRes.status == 200) {
				sRes.setHeader("X-IBM-CHANGEDEVICEID", "0");
			} else {
				sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
				if( rspMessage != null ) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5893, 0,
								rspMessage);
					}
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", rspMessage);
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleChangeDeviceId", 5901, 0, "status="+sRes.status);
			}
		}

		/*
		 * Function to determine if the policyKey settings require a mismatch.
		 */
		private boolean doesPolicyKeyMismatch(String policyKey, SecurityRecord secRecord) {
			boolean doesMiss = false;  // default is no forcing a mismatch
			
			// Any of these missing, or a policy key of exactly "0", always reports a mismatch,
			// even when policy enforcement is off.
			if (null == policyKey || "0".equals(policyKey) || null == secRecord || null == secRecord.getNonce()) {
				// a missing or zero policyKey, or a missing secRecord or nonce, is always a mismatch
				doesMiss = true;
			}
			else if (Configuration.NTS_AS_ENFORCE_POLICY.getBoolean()
					   && !policyKey.equals(secRecord.getNonce())) {
				// when policy is enforced, a policyKey that differs from the nonce is a mismatch
				doesMiss = true;
			} 
			
			return doesMiss;
		}

		/**
		 * Rebuilds an empty or partial ActiveSync Sync request into a full request, using the
		 * previous request document kept for the same user and device ID:
		 * * If this request is already a full request, nothing has to be built.
		 * * If this request is empty, the previous request document is used as is.
		 * * If this request is partial and has a <Collections> block, the previous <Collection>
		 *   blocks are merged with the ones of this request (matched by collection ID).
		 * * If this request is partial and has no <Collections> block, the previous <Collections>
		 *   block is added to it.
		 *   
		 * @return true means we can proceed, false otherwise
		 */
	       protected boolean buildFullRequestFromPartial(NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse)
	        {
	            try
	            {
	                if (null == sRequest)
	                {
	                    if( XLog.isLoggable(XLog.SEVERE) )
	                    {
	                    	XLog.zIMPLerror(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    5991,
	                        /*flags*/         0,
	                        /*message*/       "Request is null and cannot be null.  Check the caller.",
	                        /*exception*/     new Exception("who called this method with a null request object?"));
	                    }
	                    return false;
	                }

	                if (null == sResponse)
	                {
	                    if( XLog.isLoggable(XLog.SEVERE) )
	                    {
	                    	XLog.zIMPLerror(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    5998,
	                        /*flags*/         0,
	                        /*message*/       "Response is null and cannot be null.  Check the caller.",
	                        /*exception*/     new Exception("who called this method with a null response object?"));
	                    }
	                    return false;
	                }
	                
	                // If this request is the full request, then there is nothing to build
	                if (null != sRequest.body && 0 < sRequest.body.length && !sRequest.syncPartial)
	                {
	                    return true;
	                }

					// look for a previous request and fill in what is missing in this new request based on what was there in the old request
	                boolean isWaitOnRequest            = false;
	                boolean isHeartbeatIntervalOnRequest            = false;
	                // The previous document is looked up by the user and device of this request.
	                // Without one there is nothing to fill in, so an empty or partial request
	                // cannot go on.
	                Document bodyDocPrev = PreviousSyncRequestsManager.getInstance().getDocument(sRequest);
	                if ( null == bodyDocPrev )
	                {
	                    if( XLog.isLoggable(XLog.FINE) )
	                    {
	                    	XLog.zIMPLfine(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "buildFullRequestFromPartial",
	                        /*lineNumber*/    6012,
	                        /*flags*/         0,
	                        /*message*/       "No previous request for user " + sRequest.userId + 
	                                " and device ID " + sRequest.deviceId + 
	                                ", so the full request could not be built to fulfill this empty or partial request");                    
	                    }
	                    return false;
	                }
	                // This compares object identity, not content. It is true when the request
	                // already holds the very document stored as the previous one, for example
	                // after an earlier call on the same request, so nothing more has to be merged.
	                if (null != sReq.bodyDoc && sReq.bodyDoc == bodyDocPrev)
	                {
	                    // if we match the document request then we are already good to go
	                    return true;
	                }

	                // This request is empty, but the previous one had something...so just take the old one and get out of here
	                if (null == sRequest.body || 1 > sRequest.body.length)
	                {
	                    // The request now refers to the stored previous document object itself.
	                    // Later changes to sReq.bodyDoc are made on that same object.
	                    sReq.bodyDoc = bodyDocPrev;
	                    NodeList nlSyncPrev       = bodyDocPrev.getElementsByTagName("Sync");
	                    // The outer loop stops once either Wait or HeartbeatInterval has been
	                    // found. Only the first such child found is passed to calculateSyncWait,
	                    // and the other argument is always null.
	                    for (int i = 0; (!isWaitOnRequest) && (!isHeartbeatIntervalOnRequest) &&
	                            (i < nlSyncPrev.getLength()); i++)
	                    {
	                        NodeList nlSyncPrevChildren = nlSyncPrev.item(i).getChildNodes();
	                        for (int j = 0; j < nlSyncPrevChildren.getLength(); j++)
	                        {
	                            Node node = nlSyncPrevChildren.item(j);
	                            String nodeName = nlSyncPrevChildren.item(j).getNodeName();
	                            if ((!isWaitOnRequest) && "Wait".equalsIgnoreCase(nodeName)) {
	                                isWaitOnRequest            = true;
	                                sReq.calculateSyncWait(node.getTextContent(), null);
	                                break;
	                            }
	                            else if ((!isHeartbeatIntervalOnRequest) && "HeartbeatInterval".equalsIgnoreCase(nodeName)) {
	                                isHeartbeatIntervalOnRequest            = true;
	                                sReq.calculateSyncWait(null, node.getTextContent());
	                                break;
	                            }
	                        }
	                    }
	                    // the request now holds the previous document, so update the sync key and collection ID
	                    if (ActiveSyncConstants.updateSyncKeyAndCollectionId(sReq))
	                    {
	                        sRes.syncKey = sReq.syncKey;
	                        sRes.collectionId = sReq.collectionId;
	                    }
	                	return true;
	                }

                    // We have a request, but does it have a <Collections> block?
                    if (null == sReq.bodyDoc)
                    {
                        // A partial request may arrive as raw WBXML with no parsed document, so it
                        // is decoded here. Every DOM step below needs sReq.bodyDoc to be non-null.
                        sReq.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sReq.body);
                    }
                    NodeList nlCollections = sReq.bodyDoc.getElementsByTagName("Collections");

                    // <Collections> block found...map the <Collection> blocks of the current request by
                    // collection ID, then go over the <Collection> blocks of the previous request
                    if (null != nlCollections && 1 <= nlCollections.getLength())
                    {
                        // Only the first <Collections> element takes part in the merge. Any
                        // further ones are left untouched.
                        Node nodeCollections = nlCollections.item(0);
                        // Each key is the text of a <CollectionId> child. If two collections share
                        // an ID, the later one in document order replaces the earlier one in the
                        // map.
                        Map<String, Node> mapReqCollections  = new HashMap<String, Node> ();
                        NodeList nlCollection = sReq.bodyDoc.getElementsByTagName("Collection");
                        for (int i = 0; i < nlCollection.getLength(); i++)
                        {
                            Node nodeCollection = nlCollection.item(i);
                            NodeList nlCollectionChildren = nodeCollection.getChildNodes();
                            for (int j = 0; j < nlCollectionChildren.getLength(); j++)
                            {
                                if ("CollectionId".equalsIgnoreCase(nlCollectionChildren.item(j).getNodeName()))
                                {
                                    // Only the first <CollectionId> child of each <Collection> is
                                    // used. A <Collection> without one is never put in the map and
                                    // is left where it is.
                                    mapReqCollections.put(nlCollectionChildren.item(j).getTextContent(), nodeCollection);
                                    break;
                                }
                            }
                        }
                        NodeList nlCollectionPrev       = bodyDocPrev.getElementsByTagName("Collection");
                        // A previous request with no <Collection> nodes gives nothing to merge, so
                        // this partial request is rejected rather than passed on half built.
                        if( null == nlCollectionPrev || 1 > nlCollectionPrev.getLength() )
                        {
                            if( XLog.isLoggable(XLog.FINE) )
                            {
                            	XLog.zIMPLfine(
                                /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                                /*methodName*/    "buildFullRequestFromPartial",
                                /*lineNumber*/    6130,
                                /*flags*/         0,
                                /*message*/       "The previous request for user " + sRequest.userId + 
                                        " and device ID " + sRequest.deviceId + " does not contain any " + 
                                        "Collection" + " nodes, so this request is invalid and " +
                                        "the full request could not be built to fulfill this partial request");
                            }
                            return false;
                        }
                        else
                        {
                            // The previous request sets the order. Each of its collections is
                            // appended in turn to the current <Collections> block, either as a
                            // copy of the old block or as the new block for the same ID.
                            for (int i = 0; i < nlCollectionPrev.getLength(); i++)
                            {
                                Node nodeCollectionPrev = nlCollectionPrev.item(i);
                                NodeList nlCollectionChildrenPrev = nodeCollectionPrev.getChildNodes();
                                Node nodeCollectionChildPrev = null;
                                for (int j = 0; j < nlCollectionChildrenPrev.getLength(); j++)
                                {
                                    nodeCollectionChildPrev = nlCollectionChildrenPrev.item(j);
                                    if ("CollectionId".equalsIgnoreCase(nodeCollectionChildPrev.getNodeName()))
                                    {
                                        String collectionId = nodeCollectionChildPrev.getTextContent();
                                        if (!mapReqCollections.containsKey(collectionId))
                                        {
                                            // importNode with deep=true is needed because a node
                                            // from the previous document cannot be inserted into
                                            // another document. The copy keeps the previous
                                            // document unchanged.
                                            nodeCollections.appendChild(sReq.bodyDoc.importNode(nodeCollectionPrev, true));
                                        } else {
                                            // use the <Collection> block of the new input (requested terms)
                                            nodeCollections.appendChild(mapReqCollections.get(collectionId));
                                        }
                                        // Only the first <CollectionId> of a previous <Collection>
                                        // is looked at.
                                        break;
                                    }
                                }
                            } // end iterate over previous Collection blocks
                        } // end previous <Collection> blocks found
                    } // end <Collections> block found
                    // this request has no <Collections> block
                    else 
                    {
                        NodeList nlCollectionsPrev = bodyDocPrev.getElementsByTagName("Collections");
                        // Without a previous <Collections> block there is nothing to add, so the
                        // partial request cannot be completed.
                        if( null == nlCollectionsPrev || 1 > nlCollectionsPrev.getLength() )
                        {
                            if( XLog.isLoggable(XLog.FINE) )
                            {
                            	XLog.zIMPLfine(
                                /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                                /*methodName*/    "buildFullRequestFromPartial",
                                /*lineNumber*/    6083,
                                /*flags*/         0,
                                /*message*/       "The previous request for user " + sRequest.userId + 
                                        " and device ID " + sRequest.deviceId + " does not contain any " + 
                                        "Collections" + " nodes, so this request is invalid and " +
                                        "the full request could not be built to fulfill this partial request");                    
                            }
                            return false;
                        }
                        else
                        {
                            // add a copy of the previous <Collections> block as the first child of the document element
                            Node nodeFirstChildOfSync = sReq.bodyDoc.getDocumentElement().getFirstChild();
                            if (null == nodeFirstChildOfSync)
                            {
                                // A deep import again keeps the previous document unchanged and
                                // gives a node owned by this document.
                                sReq.bodyDoc.getDocumentElement().appendChild(sReq.bodyDoc.importNode(nlCollectionsPrev.item(0), true));
                            } else {
                                sReq.bodyDoc.getDocumentElement().insertBefore(sReq.bodyDoc.importNode(nlCollectionsPrev.item(0), true),
                                        nodeFirstChildOfSync);
                            }
                        }
                    } // end work with <Collections> block

                    // the request has been rebuilt, so update the sync key and collection ID
                    if (ActiveSyncConstants.updateSyncKeyAndCollectionId(sReq))
                    {
                        sRes.syncKey = sReq.syncKey;
                        sRes.collectionId = sReq.collectionId;
                    }
	                
	                return true;
	            } catch (Exception e) {
	                if( XLog.isLoggable(XLog.SEVERE) )
	                {
	                	XLog.zIMPLerror(
	                    /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                    /*methodName*/    "buildFullRequestFromPartial",
	                    /*lineNumber*/    6236,
	                    /*flags*/         0,
	                    /*message*/       "Exception encountered trying to build the full " +
	                            "request from an empty or partial request",
	                    /*exception*/     e);
	                }
	                return false; // we got an exception...don't proceed
	            }
	        }

       /**
        * Returns true only when every collection ID of the request has push metadata on the
        * listener whose sync key equals the request's sync key at the same position. Any null,
        * empty or mismatching value gives false.
        */
       private boolean areSyncKeysCorrect(Listener listener)
       {
           if (null == listener)
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6254,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "listener is null");
               }
               return false;
           }
           
           if (null == sReq.collectionId || sReq.collectionId.isEmpty())
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6260,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "collectionId is null or empty");
               }
               return false;
           }
           if (null == sReq.syncKey || sReq.syncKey.isEmpty())
           {
               if( XLog.isLoggable(XLog.FINEST) )
               {
            	   XLog.zIMPLexiting(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "areSyncKeysCorrect",
                   /*lineNumber*/    6265,
                   /*flags*/         0,
                   /*success*/       false,
                   /*message*/       "syncKey is null or empty");
               }
               return false;
           }

          // the collection IDs and sync keys are "-" separated lists that have to pair up one to one
          String [] collectionIdArr = sReq.collectionId.split("-");
          String [] syncKeyArr      = sReq.syncKey.split("-");
          if(collectionIdArr.length != syncKeyArr.length)
          {
              if( XLog.isLoggable(XLog.FINEST) )
              {
            	  XLog.zIMPLexiting(
                  /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                  /*methodName*/    "areSyncKeysCorrect",
                  /*lineNumber*/    6275,
                  /*flags*/         0,
                  /*success*/       false,
                  /*message*/       "Collection ID array length " + collectionIdArr.length + 
                          " (from " + sReq.collectionId + ") does not match Sync Key array length " + 
                          syncKeyArr.length + " (from " + sReq.syncKey + ")");
              }
              return false;
          }
          for (int i = 0; i < collectionIdArr.length; i++)
          {
              PushSyncMetaData psmd = listener.getSyncMetaData(collectionIdArr[i]);
              if (null == psmd)
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6285,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData is null");
                  }
                  return false;
              }
              if (null == psmd.syncKey  || psmd.syncKey.isEmpty())
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6291,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData.syncKey is null or empty");
                  }
                  return false;
              }
              // This is an exact, case-sensitive comparison. A sync key that differs only in case
              // still fails.
              if (!psmd.syncKey.equals(syncKeyArr[i]))
              {
                  if( XLog.isLoggable(XLog.FINEST) )
                  {
                	  XLog.zIMPLexiting(
                      /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                      /*methodName*/    "areSyncKeysCorrect",
                      /*lineNumber*/    6298,
                      /*flags*/         0,
                      /*success*/       false,
                      /*message*/       "Collection ID " + collectionIdArr[i] + 
                              "'s PushSyncMetaData.syncKey " + psmd.syncKey + 
                              " does not match sReq.syncKey " + syncKeyArr[i]);
                  }
                  return false;
              }
          }
          return true;
       }

	   /** If we are processing this kind of request for these actions, then we don't need any of the push stuff */
       private void closePushConnectionsIfNeeded()
       {
           // only for these request actions; action 64 only when the device is neither an
           // Android ActiveSync device nor an Outlook device
	        if( ( 64L == sReq.requestAction && !sReq.deviceType.isAndroidActiveSyncDevice() && !sReq.deviceType.isOutlookDevice() ) || 
	                ( 32L == sReq.requestAction ||
	                ( 128L == sReq.requestAction ||
	                ( 512L == sReq.requestAction ))))
	        {
	            // With no listener for this user and device, there are no push connections to
	            // close.
	            Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
	            // action 64 always, the other actions only when notification type flag 4 is set
	            if (null != listener && (64L == sReq.requestAction ||
	                        (PushConstants.TYPE_HTTP == (listener.getNotificationType() & PushConstants.TYPE_HTTP))))
	            {
	                    String connectionKeyPush;
	                    
	                    if (64L == sReq.requestAction)
	                    {	                        
	                        // no pending Sync Wait requests were removed, so close the Ping connections
	                        if (SyncWaitManager.getInstance().removeSyncRequests(sReq.userId, sReq.deviceId, null).isEmpty())
	                        {
	                            connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                    sReq.deviceType, 4096L, "Ping", null, null); 
	                        }
	                        // pending Sync Wait requests were removed, so close the Sync connections
	                        else
	                        {
	                            connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                    sReq.deviceType, 64L, "Sync", null, null);
	                            // Connections are closed by key prefix. This only logs when the
	                            // current response's key starts with that prefix. The unregister
	                            // call below still runs with the same prefix.
	                            if (null != sRes.connectionKey && sRes.connectionKey.startsWith(connectionKeyPush))
	                            {
	                                if( XLog.isLoggable(XLog.FINEST) )
	                                {
	                                	XLog.zIMPLfinest(
	                                    /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                                    /*methodName*/    "closePushConnectionsIfNeeded",
	                                    /*lineNumber*/    6365,
	                                    /*flags*/         0,
	                                    /*message*/       "The device has a Sync Wait request pending that might be safe to close, " + 
	                                            "but this request's connection key " + sRes.connectionKey + " " + 
	                                            "starts with " + connectionKeyPush + ", so we cannot close connections with keys that " +
	                                            "start with " + connectionKeyPush + " or we would also close this request's connection.");
	                                }
	                            }
	                        }
	                    }
	                    else
	                    {
	                        connectionKeyPush = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
	                                sReq.deviceType, 2048L, "", null, null);                	                    
	                    }
	                    if( XLog.isLoggable(XLog.FINEST) )
	                    {
	                    	XLog.zIMPLfinest(
	                        /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
	                        /*methodName*/    "closePushConnectionsIfNeeded",
	                        /*lineNumber*/    6379,
	                        /*flags*/         0,
	                        /*message*/       "Request for action " + Actions.getActionsString(sReq.requestAction) + 
	                                " is causing connections with keys that start with " + connectionKeyPush + 
	                                " to be closed because the device is known to have abandoned the push connection to do this requested action.");
	                    }
	                    // A null current connection is passed, and connections are found by userId
	                    // and key prefix with shouldDelete set.
	                    ConnectionManager.getInstance().unregisterConnection(/*current connection*/null, sReq.userId,
	                            connectionKeyPush, /*shouldDelete*/true, 1, true);
	                    {	                    	
		                    // The listener's discovery element is taken off the delay queue and
		                    // its enqueue time is cleared to 0. This happens even when the delay
		                    // queue is missing.
		                    DiscoveryQueueElement dqe = listener.getDiscoveryQueueElement();
		                    if (null != dqe)
		                    {
		                        // remove it from the DelayQueue
			                    DelayQueue discDelQ = DiscoveryQueue.getInstance().getDiscoveryDelayQueue();
			                    if (null != discDelQ)
			                    {                
			                        discDelQ.remove(dqe);
			                    }
	
			                    dqe.setTimeEnqueued(0L);
		                    }

	                    }
	            }
	        }
       }

	   private void closeStaleConnectionsIfNeeded()
	   {
	       // abort any other connection of this user and device that is already processing the operation of the incoming request
           List<Connection> listConnections = ConnectionManager.getInstance().getConnections(sReq.userId, sReq.userId + sReq.deviceId, false);
           for (Iterator<Connection> iterConnections = listConnections.iterator(); iterConnections.hasNext(); )
           {
               Connection oldConnection = iterConnections.next();
               
               if (oldConnection instanceof ConnectionHTTP)
               {
                   ConnectionHTTP oldConnectionHTTP = (ConnectionHTTP) oldConnection;
                   // A null operation key on the request never matches, so no connection is
                   // aborted for it.
                   if (null != sReq.operationKey && sReq.operationKey.equals(oldConnectionHTTP.operationKey))
                   {
                       if( XLog.isLoggable(XLog.FINEST) )
                       {
                    	   XLog.zIMPLfinest(
                           /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                           /*methodName*/    "closeStaleConnectionsIfNeeded",
                           /*lineNumber*/    6438,
                           /*flags*/         0,
                           /*message*/       "New connection from " + sReq.replyToIpAddress + ":" + sReq.replyToPortNumber + 
                                " is causing old connection from " + oldConnectionHTTP.responseAddress + ":" + oldConnectionHTTP.responsePort + " for operation key " +
                                oldConnectionHTTP.operationKey + " with connection key " + oldConnectionHTTP.connectionKey + " to be aborted.");
                       }
                       ConnectionManager.getInstance().unregisterConnection(oldConnectionHTTP, 
                               oldConnectionHTTP.userID, oldConnectionHTTP.connectionKey, /*shouldDelete*/true, 1, true);
                   }
               }
           } 
	   }

       /**
        * Decompresses the raw incoming body data if it has not been decompressed yet and its
        * content encoding is "deflate" or "gzip".  On decompression the .body is replaced, the
        * .bodyHash is updated to the hash of the new .body and the .bodyIsDecompressed flag is set.
        * 
        * @return true means success OK, false otherwise (bad news...)
        */
       private boolean decompressBodyIfNeeded()
       {
           if (sReq.bodyIsDecompressed)
           {
               return true;
           }
           else
           {
               // The body is replaced only for deflate or gzip. An IOException leaves the body and
               // flag as they were and returns false.
               if( "deflate".equalsIgnoreCase(sReq.contentEncoding) || "gzip".equalsIgnoreCase(sReq.contentEncoding) )
               {
                   try
                   {
                       sReq.body = NTSServletRequestSerializable.decompressData(sReq.body, sReq.body.length, sReq.contentEncoding);
                       // The hash is taken over the decompressed bytes turned into a String with
                       // the platform default charset. The response copies it so both sides report
                       // the same value.
                       sReq.bodyHash = new String(sReq.body).hashCode();
                       sRes.requestBodyHash = sReq.bodyHash;
                       sRes.requestBodyHashRFC822 = sReq.bodyHashRFC822;
                       sReq.bodyIsDecompressed = true;
                   }
                   catch (IOException ioe)
                   {
                       return false;
                   }
               } else {
                   // Other encodings need no work, so they are only marked done, and later calls
                   // return early.
                   sReq.bodyIsDecompressed = true;
               }
           }
           
           return true;
       }

       /**
        * Logs the request once, if logging is on for its user and the request is device ID specific.
        * The kind of logging depends on the request action.
        */
       private void logRequest()
       {
           // This flag makes sure the request is logged only once, even if logRequest() is called
           // again.
           if (sReq.isXMLLoggedAlready)
           {
               return;
           }
           
           // if we are not logging this user, then there is no reason to go any further
           if (!SyncMLLogger.isLogging(sReq.userId))
           {
               return;
           }
           
           // we have to decompress the body, otherwise what is stored in the logs will not match 
           // it at all in size or in content
           decompressBodyIfNeeded();
           if( sReq.isDeviceIdSpecific )
           {
               if( (64L == sReq.requestAction) ||
                   (4096L == sReq.requestAction) ||
                   (256L == sReq.requestAction) ||
                   (65536L == sReq.requestAction))
               {
                   logActiveSyncRequest();
               }
               else if( 32L == sReq.requestAction)
               {
                   logSyncMLRequest();
               }
               else
               {
                   logOtherRequest();
               }
               // The flag is set only for device ID specific requests. Other requests may reach
               // the logging checks again on a later call.
               sReq.isXMLLoggedAlready = true;
           }
       }

       /**
        * Parses the SyncML request if needed, takes the device ID (<SyncHdr><Source><LocURI>) and the
        * session ID from its header and logs it.  Falls back to logOtherRequest() when the request
        * cannot be parsed or logged.
         */
        private void logSyncMLRequest()
       {
            try
            {            	
                if( null == sReq.bodyReqInfo )
                {
                    // The RequestInfo is built once and then reused. It needs tssServlet to be
                    // set.
                    sReq.bodyReqInfo = new RequestInfo(sReq, sReq.body, WorkManager.this.tssServlet.getImplementationSpecificRequestInfo(sReq));
                }
                
                if( null == sReq.bodyDoc )
                {
                    // parseRequest may return null. In that case the request is logged as a
                    // generic request instead.
                    sReq.bodyDoc = WorkManager.this.tssServlet.parseRequest(sReq, sRes);
                }
                if (null == sReq.bodyDoc)
                {
                    logOtherRequest();
                    return;                	
                }
                
                // grab the document element and go looking for SyncHdr
                Element reqHdr    = XML.getXMLElement(sReq.bodyDoc.getDocumentElement(), "SyncHdr");        
                sReq.bodyReqInfo.setDeviceID( XML.getXMLContents(reqHdr  , "Source", "LocURI") );
                sReq.bodyReqInfo.setSyncMLSessionID( XML.getXMLContents(reqHdr, "SessionID") );
                // The pattern gives month and day, hour and minute, then seconds and milliseconds
                // joined, followed by the action name and the SyncML session ID.
                String filenameString = new SimpleDateFormat("MMdd'-'HHmm'-'ssSSS", Locale.ENGLISH).format(new Date()) +
                     "_" + Actions.getActionsString(32L) + "_" + sReq.bodyReqInfo.getSyncMLSessionID();
                SyncMLLogger.log(sReq.userId, sReq.deviceId, filenameString, XML.getXMLContents(reqHdr, "MsgID"), true, SyncMLLogger.DOCUMENT_TYPE_SYNCML,
                        sReq.bodyDoc, sReq, null, true);
            }
           catch (Exception ex)
           {
               // log the error together with a hex dump of the input
               StringBuilder sb = new StringBuilder(256 + 
                       ((null == sReq.body )? 0 : StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
               sb.append("Error logging inbound SyncML message");
               sb.append(sReq.command);
               if (null == sReq.body)
               {
                   sb.append(".  No data.");
               }
               else
               {
                   sb.append(".  Input data (");
                   sb.append(sReq.body.length);
                   sb.append(" bytes):");
                   StringUtil.bytesToHexDump(sReq.body, sb);
               }
               sb.append('\n');
               
               if( XLog.isLoggable(XLog.SEVERE) )
               {
            	   XLog.zIMPLerror(
                   /*className*/     "com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                   /*methodName*/    "logSyncMLRequest",
                   /*lineNumber*/    6583,
                   /*flags*/         0,
                   /*message*/       sb.toString(),
                   /*exception*/     ex);
               }
               // Falling back keeps some record of the request even when SyncML logging fails.
               logOtherRequest();
            }
       }

        /**
         * Logs the request (regardless of what type of request it is),
         * logging any failure instead of rethrowing it.
         */
        @SuppressWarnings("null")
        private void logActiveSyncRequest()
        {
            try {
                // A request counts as empty only when there are no raw bytes and no
                // already-decoded document; a zero-length body with a bodyDoc set still goes down
                // the decode/log path below.
                if (   (   null==sReq.body
                        || 1>sReq.body.length
                        )
                    && null==sReq.bodyDoc
                    ) {
                    // It's really empty, so log it.
                    SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC, (org.w3c.dom.Document)null, sReq, null, true);
                }
                else if (   (   "SendMail".equals(sReq.command)
                             || "SmartForward".equals(sReq.command)
                             || "SmartReply".equals(sReq.command)
                             )
                         && (   null==sReq.contentType
                             || !sReq.contentType.toLowerCase(java.util.Locale.ENGLISH).contains("application/vnd.ms-sync")
                             )
                         ) {
                    // The request was byte array data that is simply the
                    // RFC822 content of the mail message.  So we need to
                    // make a document out of that.
                    org.w3c.dom.Document reqDoc = ActiveSyncDTD.DTD.newDocument("Email:", "MessageClass");
                    // Header elements are added before the Body element, so in the logged document
                    // the parsed From/To/Subject entries come ahead of the raw message text.
                    addRfc822FieldsSeparately(reqDoc.getDocumentElement(), sReq.body);
                    // The whole RFC822 text is also kept verbatim as Body, so any header that
                    // could not be parsed into its own element is still visible in the log.
                    ActiveSyncDTD.DTD.makeSubelement(reqDoc.getDocumentElement(), "Body", "Email:", new String(sReq.body));

                    SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC, reqDoc, sReq, null, true);
                }
                else {
                    if (null==sReq.bodyDoc) {
                        // The decoded document is stored back on the request, so a later reader of
                        // sReq sees the decoded form and decoding happens at most once here.
                        sReq.bodyDoc = ActiveSyncDTD.WBXMLAS.decode(sReq.body);
                    }
                    // Decoding can yield null, for example on an empty or undecodable body; such a
                    // request falls back to the plain log entry rather than failing.
                    if (null==sReq.bodyDoc) {
                        // There isn't a body document decodable from the body,
                        // so just log it as another request.
                        logOtherRequest();
                    }
                    else {
                        /* It may be the sendmail command, so we might
                         * need to add the RFC822 fields to the document.
                         */
                        if (   "SendMail".equals(sReq.command)
                            || "SmartForward".equals(sReq.command)
                            || "SmartReply".equals(sReq.command)
                            ) {
                            // Search the document for the MIME element.
                            org.w3c.dom.NodeList list = sReq.bodyDoc.getDocumentElement().getChildNodes();
                            // Only direct children of the root are checked, so a MIME element
                            // nested deeper is not found.
                            int llen = list.getLength();
                            for (int i=0;i<llen;i++) {
                                org.w3c.dom.Node node = list.item(i);
                                if ("MIME".equals(node.getNodeName())) {
                                    // A failure decoding or parsing the MIME text is caught here
                                    // so the document itself is still logged on the next step.
                                    try {
                                        // Just assume it must be base 64.
                                        addRfc822FieldsSeparately(sReq.bodyDoc.getDocumentElement(), com.pelrara.sync.util.Base64.decode(node.getTextContent()));
                                    }
                                    catch (Exception ee) {
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logActiveSyncRequest", 6665, 0, "Exception trying to get the bytes for the MIME data", ee);
                                        }
                                    }
                                    // Only the first MIME element is used; stopping here also
                                    // keeps a second one from adding a duplicate set of header
                                    // elements.
                                    break;  // no matter what happened, get out of the loop
                                }
                            }
                        }
                        SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, SyncMLLogger.DOCUMENT_TYPE_ACTIVESYNC, sReq.bodyDoc, sReq, null, true);
                    }
                }
            }
            catch (Exception e) {
                // The capacity is sized for the message text plus the hex dump of the body, so the
                // builder need not grow while appending a large dump.
                StringBuilder sb = new StringBuilder(256+(null==sReq.body?0:StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
                sb.append("Error logging inbound Exchange ActiveSync message for command ");
                sb.append(sReq.command);
                if (null==sReq.body) {
                    sb.append(".  No data.");
                }
                else {
                    sb.append(".  Input data (");
                    sb.append(sReq.body.length);
                    sb.append(" bytes):");
                    StringUtil.bytesToHexDump(sReq.body, sb);
                }
                sb.append('\n');
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logActiveSyncRequest", 6698, 0, sb.toString(), e);
                }
                // After a failure the request is still logged in the plain form, so a bad body
                // never leaves the request unlogged.
                logOtherRequest();
            }
        }

        /**
         * Logs what we have and goes on, logging any failure instead of
         * rethrowing it.
         */
        private void logOtherRequest()
        {
            try {
                // Unlike the other log calls this passes 0 instead of 1 and no document, marking
                // an entry without parsed content.
                SyncMLLogger.log(sReq.userId, sReq.deviceId, sReq.logKey, "", true, SyncMLLogger.DOCUMENT_TYPE_SYNCML, (org.w3c.dom.Document)null, sReq, null, true);
            }
            catch (Exception e) {
                StringBuilder sb = new StringBuilder(256+(null==sReq.body?0:StringUtil.bytesToHexDumpOutputSizeEstimate(sReq.body.length)));
                sb.append("Error logging inbound message");
                if (null==sReq.body) {
                    sb.append(".  No data.");
                }
                else {
                    sb.append(".  Input data (");
                    sb.append(sReq.body.length);
                    sb.append(" bytes):");
                    StringUtil.bytesToHexDump(sReq.body, sb);
                }
                sb.append('\n');
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "logOtherRequest", 6731, 0, sb.toString(), e);
                }
            }
        }

        /**
         * This turns the byte array of RFC822 data into a MIME message and then
         * populates the DOM with elements based on the RFC822 headers.
         * 
         * @param msgRoot element to add the header elements to
         * @param rfc822Bytes the RFC822 message data
         */
        private void addRfc822FieldsSeparately(org.w3c.dom.Element msgRoot, byte [] rfc822Bytes)
        {
            // Empty or absent input is a silent no-op; callers rely on this and pass sReq.body
            // without checking it.
            if (null==msgRoot || null==rfc822Bytes || 1>rfc822Bytes.length)
            {
                // no root or no data, so bail out
                return;
            }

            try {
                // A fresh Properties object is passed, but getDefaultInstance returns the shared
                // default Session once one exists, so these properties may be ignored.
                javax.mail.internet.MimeMessage mime = new javax.mail.internet.MimeMessage(javax.mail.Session.getDefaultInstance(new java.util.Properties(), null), new java.io.ByteArrayInputStream(rfc822Bytes));
                @SuppressWarnings("unchecked")
                java.util.Enumeration<javax.mail.Header> headers = mime.getAllHeaders();
                while (headers.hasMoreElements()) { // for each header
                    String name = null;
                    String value = null;
                    // Each header is handled in its own try so that one bad header is skipped and
                    // the rest are still added.
                    try {
                        javax.mail.Header header = headers.nextElement();
                        name = header.getName();
                        value = header.getValue();
                        if ("From".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "From", "Email:", value);
                        }
                        else if ("To".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "To", "Email:", value);
                        }
                        else if ("Cc".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Cc", "Email:", value);
                        }
                        else if ("Bcc".equalsIgnoreCase(name)) {
                            // Bcc is placed in the Email2: namespace, unlike the other address
                            // fields, which use Email:.
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Bcc", "Email2:", value);
                        }
                        else if ("Subject".equalsIgnoreCase(name)) {
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Subject", "Email:", value);
                        }
                        else if ("Date".equalsIgnoreCase(name)) {
                            // The value is prefixed with its header name, as in the catch-all
                            // branch, so a Date of "Mon, 1 Jan" is stored as "Date: Mon, 1 Jan".
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "DateReceived", "Email:", name + ": " + value);
                        }
                        else {
                            // any other header type that we don't specifically recognize
                            ActiveSyncDTD.DTD.makeSubelement(msgRoot, "Flag", "Email:", name + ": " + value);
                        }
                    }
                    catch (Exception e) {
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "addRfc822FieldsSeparately", 6815, 0, "Exception trying parse header with name " + name + " and value " + value + ", so it will be skipped and logged only in the body", e);
                        }
                    }
                }
            }
            catch (Exception e) {
                // If the whole message cannot be parsed, no header elements are added at all and
                // the caller still logs the body unchanged.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "addRfc822FieldsSeparately", 6822, 0, "Exception trying to create the MimeMessage from the request body, so just log the body as-is below.", e);
                }
            }
        }

        /**
		 * Handles a SyncML sync request.
		 * 
		 * @return true if the request was handled or skipped as old, false if
		 *         an error response was built
		 */
		public boolean handleSyncMLSync()
		{
			if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6836, 0, this.sReq.operationKey, this.sReq.time);
			}
			// *********************************************************************
			// Always want to check if this request is old after every mutex
			// because there might be any number of other incoming requests that
			// got immediately dispatched.
			// *********************************************************************
			
			// Check for old sync request at the first mutex
			if (isRequestOld("StartSyncMLSync"))
			{
				cleanupOldRequestConnection("StartSyncMLSync");
				// Abort the processing of this old request, skip ahead to
				// next request
				return true;
			}
			
			// A non-null name means a DS thread is already bound to this operation key; null is
			// treated throughout as "first message for this key".
			String existingDSThreadName = ThreadPool.getInstance().getThreadName(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);

			// See if the thread associated with the current operation key has been unbound.
			if (null != existingDSThreadName && ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey))
			{
				// Wait for the DS thread to finish before continuing.
				if (!isDSThreadClear(this.sReq.operationKey, false, false))
				{
					// Served as error response (if appropriate)
					return false;
				}
				
				// Check for old sync request again
				if (isRequestOld("AfterSyncMLDSThreadClear_" + existingDSThreadName))
				{
					cleanupOldRequestConnection("AfterSyncMLDSThreadClear_" + existingDSThreadName);
					// Abort the processing of this old request, skip ahead to
					// next request
					return true;
				}
				
				// Treat as first message for this operation key
				existingDSThreadName = null;
			}

			
			if (this.sReq.firstMessage)
			{
				if (!AuthWrapper.isAllowNewLogins())
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6882, 0, "Server is not allowing new logins at this time.  Please retry later.");
					}
					
					// Prevent use of X-IGNORE-FAILOVER response header
					this.sRes.isAllowedXIgnoreFailover = false;
					
					// Build a Service Unavailable response
					buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
							.getDeviceMessage("ESM_WEB_018_NO_NEW_LOGINS", this.sReq.userLocale), "Server is not allowing new logins.");
					
					// Skip rest of request-handling work -- it's not valid to proceed.
					return false;
				}
				else if (null != SIServer.sessionMgr)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6898, 0, "New sync request, so reap existing session (if any).");
					}
					// Reap the existing session, if any
					boolean bReapedSession = SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
	
					// The wait is needed even after a reap, because the reaped session's DS thread
					// may still be running and would otherwise compete with the new session for
					// the same operation key.
					if (!isDSThreadClear(this.sReq.operationKey, true, bReapedSession))
					{
						// Served as error response (if appropriate)
						return false;
					}
					
					// Check for old sync request again
					if (isRequestOld("AfterSyncMLDSThreadClearOperationKey"))
					{
						cleanupOldRequestConnection("AfterSyncMLDSThreadClearOperationKey");

						// Abort the processing of this old request, skip ahead to
						// next request
						return true;
					}
					
					// Treat as first message for this operation key
					existingDSThreadName = null;
				}

				// *********************************************************************
				// Check if Dispatch Thread is available, if not available, then send
				// BUSY error response.
				// *********************************************************************
				if (!ThreadPool.getInstance().isThreadAvailable(ThreadPool.THREAD_TYPE_DS))
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6929, 0, "Synchronization is currently at maximum capacity as no DS thread is available.  Please retry later.");
					}
	
					// *********************************************************************
					// There are no available DS threads to process the sync request.
					// So, disallow use of X-IGNORE-FAILOVER response header.
					// *********************************************************************
					this.sRes.isAllowedXIgnoreFailover = false;
					
					// Service unavailable response
					buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
							.getDeviceMessage("ESM_WEB_018_NO_DS_THREAD_AVAILABLE", this.sReq.userLocale), "No DS thread available.");
					
					// Skip rest of request-handling work -- it's not valid to proceed.
					return false;
				}
			}
			else if (null == existingDSThreadName || !this.sReq.syncSessionId.equals(
							ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, "sessionId")
					))
			{
				String msg = "Sync session "
									+ this.sReq.syncSessionId + " is outdated and no longer valid.  Please try again.";
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6947, 0, msg);
				}
				// Means that this session is outdated and no longer valid
				
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				if (null != existingDSThreadName)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 6954, 0, "Unbinding existing DS thread " + existingDSThreadName + " with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
					}
	
					// Make sure this DispatchThread doesn't know about this operation key
					ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);
					
					// Remove any leftover BusySession objects
					BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
					if (null != busySession)
					{
						BusySignaller.getInstance().removeBusy(busySession, 5000L);
					}
					
					// Remove any leftover BSC objects
					BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
					if (null != bsc)
					{
						bsc.stop();
					}
				}
				
				// Generate a "Request Time-out" response
				WorkManager.getBytesSafe(this.sRes, MsgResource.getDeviceMessage("ESM_WEB_029", this.sReq.userLocale, this.sReq.syncSessionId), "text/plain; charset=UTF-8", "text/plain");
				this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE" + "_Stat_Only_Value", "Sync session is outdated and no longer valid");
				this.sRes.status = 408;
				
				Stats.inc("DeviceSync.Count." + this.sRes.status);
				
				return false;
			}
			
			// bodyReqInfo and bodyDoc may already be set when a request is handled more than once,
			// so each is built only if it is null. A null bodyDoc after parsing means parseRequest
			// has already set the error status on sRes.
			if (null == this.sReq.bodyReqInfo )
			{
				this.sReq.bodyReqInfo = new RequestInfo(sReq, this.sReq.body, WorkManager.this.tssServlet.getImplementationSpecificRequestInfo(this.sReq));
			}
			
			if (null == this.sReq.bodyDoc )
			{
				this.sReq.bodyDoc = WorkManager.this.tssServlet.parseRequest(this.sReq, this.sRes);
			}

			if (null == this.sReq.bodyDoc)		// Failed to parse well-formed XML 
			{
				// Cancel the NTS Heartbeat Signaller
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				if (null != existingDSThreadName)
				{
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7008, 0, "Unbinding existing DS thread " + existingDSThreadName + " with stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
					}
					
					// Unbind and remove BusySession objects, if any
					ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);
					BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
					if (null != busySession)
					{
						BusySignaller.getInstance().removeBusy(busySession, 5000L);
					}
					
					// Remove any leftover BSC objects
					BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
					if (null != bsc)
					{
						bsc.stop();
					}
				}		// end of if (null != existingDSThreadName)
				
				// The status counted here is whatever parseRequest left on the response.
				Stats.inc("DeviceSync.Count." + this.sRes.status);
			
				return false;
			}

			// Check for existing BusySession of ongoing DS Thread.
			BusySessionSyncML busySession = null;
			boolean bSlowSyncThisRequest = false;
			if (null != existingDSThreadName)
			{
			    // An ongoing DS Thread already exists for this operation key
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7047, 0, "Operation key " + this.sReq.operationKey + " already has an associated thread: " + existingDSThreadName);
				}
			    
			    // Cancel the NTS Heartbeat Signaller
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				// Get the BusySession object for the operation key
				busySession = (BusySessionSyncML)	ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BusySession.THREAD_DATA_KEY);
				
				if (null != busySession)
				{
					// A zero wait is used here, unlike the 5000 ms used elsewhere, because the
					// same BusySession is about to be reused for this request rather than
					// discarded.
					BusySignaller.getInstance().removeBusy(busySession, 0L);

					// bSlowSyncThisRequest is false at this point, so this assignment always
					// leaves it false and the slow-sync branch further down never runs from this
					// path; the existing BusySession is therefore always updated with the new
					// response.
					bSlowSyncThisRequest = bSlowSyncThisRequest && !busySession.slowSync;
					
					if (!bSlowSyncThisRequest)
					{
						// The still-running DS thread answers through the BusySession, so it must
						// be pointed at this request's response object; the older connection's
						// response is replaced.
						busySession.update(this.sRes);
					}
				}
				else if (ThreadPool.getInstance().isThreadBusy(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey))
				{
					int busyWaitCount = 200;
					long busyWaitLength = 100L;
					// *********************************************************************
					// There should have been a BusySession object set on the thread, but
					// it was missing, so first wait some time for the thread to become idle.
					// If it is still busy after the busyWaitCount tries, log an error.
					// *********************************************************************
					if (XLog.isLoggable(XLog.FINEST))
					{
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7083, 0, "There was not a BusySession object but thread " + existingDSThreadName + " was still busy, so wait " + busyWaitLength + "ms up to " + busyWaitCount + " times for thread " + existingDSThreadName + " to be idle");
					}
					// The wait lasts up to 200 tries × 100 ms = 20 seconds, and it ends early on
					// quit or interrupt. An interrupt breaks out of the loop with the count above
					// zero, so the error below is logged only when all tries were used up.
					while (ThreadPool.getInstance().isThreadBusy(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey)
							&& 0 < busyWaitCount && !Dispatch.isQuitRequested(false))
					{
						try
						{
							Thread.sleep(busyWaitLength);
						}
						catch (InterruptedException icpe)
						{
							if (XLog.isLoggable(XLog.SEVERE))
							{
								XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7096, 0, icpe);
							}
							break;
						}
						finally
						{
							// The count is decremented in finally so that an interrupted try is
							// still counted.
							--busyWaitCount;
						}
					}
					
					if (1 > busyWaitCount)
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7108, 0, "BusySession is missing from ThreadData of thread " + existingDSThreadName + " for operation " + this.sReq.operationKey);
						}
					}
				} // Check for the still-missing BusySession object 

				// *********************************************************************
				// On a slow sync, clear the existing DS thread and treat this
				// message as the first one for this operation key.
				// *********************************************************************
				if (bSlowSyncThisRequest)
				{
					busySession = null;
					if (!isDSThreadClear(this.sReq.operationKey, true, false))
					{
						// Served as error response (if appropriate)
						return false;
					}
					
					// Check for old sync request again
					if (isRequestOld("AfterSyncMLDSThreadClearOperationKey2"))
					{
						cleanupOldRequestConnection("AfterSyncMLDSThreadClearOperationKey2");

						// Abort the processing of this old request, skip ahead to
						// next request
						return true;
					}

					// Treat as first message for this operation key
					existingDSThreadName = null;
				}
			}
			
			// See if the busy message count has exceeded the limit
			if (null != busySession && busySession.getBusyCount() > Configuration.NTS_SYNCML_LOOP_STOP_COUNT_SERVER.getInt())
			{
				if (XLog.isLoggable(XLog.WARNING))
				{
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7148, 0, "Server has sent " + busySession
								.getBusyCount() + " busy responses in a row, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Please retry later.  DS ("
								+ ThreadPool.getInstance().getThreadName(0, this.sReq.operationKey) + ") thread stack:\n"
								+ ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
				}
				 
				// Service unavailable response
				buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
						.getDeviceMessage("ESM_WEB_018_TOO_MANY_BUSY_RESPONSES", this.sReq.userLocale, Integer.valueOf(busySession
								.getBusyCount())), "Server has sent " + busySession.getBusyCount() + " busy responses in a row.");
						
				// Reap the existing session, if any
				if (null != SIServer.sessionMgr)
			    {
					SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
			    }
				
				// Make sure this DispatchThread doesn't know about this operation key
				ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);
				
				WorkManager.unregisterSyncMLHeartbeat(this.sReq);
				
				// Clean up BusySession object and the DS thread data
				BusySignaller.getInstance().removeBusy(busySession, 5000L);
				
				// Remove any leftover BSC objects
				BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
				if (null != bsc)
				{
					bsc.stop();
				}
				
				return false;
			} // end of if busy count exceeded the limit
			
			// A new runnable is only created when there is no BusySession to reuse
			boolean bCreateNewRunnable = null == busySession ;
			
			if (bCreateNewRunnable)
			{
					busySession = new BusySessionSyncML(this.sReq, this.sRes, bSlowSyncThisRequest);
			}
			else
			{
				busySession.sReq = this.sReq;
			}

			Runnable runnable = null;
			String newDSThreadName = null;

			if (bCreateNewRunnable)
			{
				runnable = new Runnable()
				{
					public void run()
					{
						try
						{
							// *********************************************************************
							// Re-query the user immediately before processing the first
							// message on a LotusLive install.
							// *********************************************************************
							if (WorkerRunnable.this.sReq.firstMessage && Configuration.isInstallLotusLive())
							{
								// A delegate user is looked up as "userId!!delegate". An empty or
								// null delegate leaves the plain user id.
								String lookupUserId = WorkerRunnable.this.sReq.userId
										+ ((null != WorkerRunnable.this.sReq.userIdDelegate && !WorkerRunnable.this.sReq.userIdDelegate.isEmpty())
												? "!!" + WorkerRunnable.this.sReq.userIdDelegate
												: "");
								
								// Attempt to look up the user in the directory and open the maildb.
								DominoDBInfo dbObj = new DominoDBInfo();
								Dispatch.getNativeAccess().lookupUser(lookupUserId, 
										false,
										dbObj, 
										true,
										false,
										true,
										"DeviceSyncThreadSyncML");
								
								// isValidUser will generate an error response if the user is not valid
								if (!WorkManager.isValidUser(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes, dbObj, false))
								{
									// Check for old sync request again
									if (isRequestOld("SyncMLDSRunnableInvalidUser"))
									{
										cleanupOldRequestConnection("SyncMLDSRunnableInvalidUser");
										// Abort the processing of this old request, skip ahead to
										// next request
										return;
									}

									// Set the error message header from the database open status
									String errorMsg = Dispatch.getNativeAccess().getAPIErrorString(
											Dispatch.getDispatchThreadData().getDatabaseOpenStatus());
									// Remove ending period if any
									if (errorMsg.endsWith("."))
									{
										errorMsg = errorMsg.substring(0, errorMsg.length() - 1);
									}
									WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errorMsg);
									
									WorkerRunnable.this.sRes.status = 503;
									
									// Queue up the connection, make sure it is not being closed
									MessageManager.getInstance().sendMessage(WorkerRunnable.this.sRes, true);
									
									return;
								}
							}
							
							// Check for old sync request 2nd time.
							boolean isReqOld = isRequestOld("SyncMLDSRunnable1");
							
							// Check for an unbound DS thread.
							boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
							
							if (isReqOld)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7282, 0, "The Worker thread had the request in the right order but now this DS thread does not, so this request for operation key "
													+ WorkerRunnable.this.sReq.operationKey
													+ " is older than the most recent request for the same operation key, so this request will be ignored.  Request: "
													+ WorkerRunnable.this.sReq);
								}
							}
							else if (isDSUnboundAlready)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7290, 0, "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key "
													+ WorkerRunnable.this.sReq.operationKey + " will be ignored.  Request: "
													+ WorkerRunnable.this.sReq);
								}
								
								buildServerUnavailableResponse(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes,
										MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", WorkerRunnable.this.sReq.userLocale),
										"The Worker thread checked the DS thread and it was bound but now this " + "DS thread is unbound, so this request for operation key "
												+ WorkerRunnable.this.sReq.operationKey + " will be ignored.",
												"The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request will be ignored.");
							}
							else
							{
								// Process the request and sRes.body will contain
								// the response.
								WorkerRunnable.this.sRes.body = WorkManager.this.tssServlet.doPost(WorkerRunnable.this.sReq, WorkerRunnable.this.sRes);
							}
							
							// Get the BusySession for the request that was done
							BusySession busy = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							
							if (null == busy)
							{
								int busyWaitCount = 200;
								long busyWaitLength = 100L;
								// *********************************************************************
								// There should have been a BusySession object set on the thread, but
								// it was missing, so wait some time for that object to show up.
								// *********************************************************************
								if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7315, 0, "there was not a BusySession object, but there should have been, so wait 100ms up to "
											+ busyWaitCount + " times for the BusySession object to show up on the thread");
								}
								while (null == busy && 0 < busyWaitCount && !Dispatch.isQuitRequested(false))
								{
									try
									{
										Thread.sleep(busyWaitLength);
									}
									catch (InterruptedException icpe)
									{
										if (XLog.isLoggable(XLog.SEVERE))
										{
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7327, 0, icpe);
										}
										break;
									}
									finally
									{
										--busyWaitCount;
										// The lookup is repeated in finally so that the loop
										// condition sees fresh thread data even after an
										// interrupt.
										busy = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							}
							
							if (null == busy)
							{
								if (XLog.isLoggable(XLog.FINE))
								{
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7341, 0, "BusySession thread data was not found");
								}
							}
							else
							{
								BusySignaller.getInstance().removeBusy(busy, 5000L);
								
								// Re-initialize the time on the response
								// in case a busy message took a while to get
								// here.
								if (!isReqOld)
								{
									WorkerRunnable.this.sRes.time = busy.sRes.time;
									// A busy count of zero means no busy reply was sent for this
									// request, so the request may still have been overtaken, and
									// its age is checked once more.
									if (0 == busy.getBusyCount())
									{
										// Check for old sync request once more.
										isReqOld = isRequestOld("SyncMLDSRunnable2");
									}
								}
								
								if (XLog.isLoggable(XLog.FINEST))
								{
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7361, 0, "removing " + busy + " from thread");
								}
								// Remove the BusySession from the thread
								ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, WorkerRunnable.this.sReq.operationKey, BusySession.THREAD_DATA_KEY, null);
							}
							
							if (!isReqOld)
							{
								// An unbound thread after doPost marks the end of the sync
								// operation, so the response is flagged as the last message.
								WorkerRunnable.this.sRes.lastMessage = ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, WorkerRunnable.this.sReq.operationKey);
								
								if (WorkerRunnable.this.sReq.firstMessage && !WorkerRunnable.this.sRes.lastMessage)
								{
									// The session id stored here is the one non-first messages are
									// later checked against at 166. It is stored only when the
									// operation continues past this message.
									ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, WorkerRunnable.this.sReq.operationKey, "sessionId", WorkerRunnable.this.sRes.syncSessionId);
								}
	
								
								// *********************************************************************
								// Fail if both Body and BodyDoc are null, but status has not been changed.
								if (null == WorkerRunnable.this.sRes.body 
										&& null == WorkerRunnable.this.sRes.bodyDoc 
										&& 200 == WorkerRunnable.this.sRes.status)
								{
									WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " 
											+ Actions.getActionsString(WorkerRunnable.this.sReq.requestAction)
											+ " and command " + WorkerRunnable.this.sReq.command);
									
									WorkerRunnable.this.sRes.status = 500;
									TravelerServletUtil.addXIgnoreFailover(WorkerRunnable.this.sRes, true);
									
								}
							}

							if (WorkerRunnable.this.sReq.deviceType.isAppleActiveSyncDevice())
							{
								Listener listener = ListenerStore.getInstance().getRecord(WorkerRunnable.this.sReq.userId, WorkerRunnable.this.sReq.deviceId);
								if (null != listener)
								{
									// Refresh the push status of the user.
									ChangeFlags cf = listener.getSendableChangeFlags(false, WorkerRunnable.this.sReq.deviceType);
									
									// Only add the push status when the first serviceability bit is set.
									if ( (cf.serviceability & PushConstants.APP_FLAG_CONFIG_GET) == PushConstants.APP_FLAG_CONFIG_GET )
									{
										WorkerRunnable.this.sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", 
															Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
									}
								}
							}
							else if (WorkerRunnable.this.sReq.deviceType.isAppleSyncMLDevice())
							{
								Listener listener = ListenerStore.getInstance().getRecord(WorkerRunnable.this.sReq.userId, WorkerRunnable.this.sReq.deviceId);
								if (null != listener)
								{
									// Refresh the push status of the user.
									ChangeFlags cf = listener.getSendableChangeFlags(true, WorkerRunnable.this.sReq.deviceType);
									
									// Clear these app flags before serialization
									cf.clearApp((byte) -128, false);
									cf.clearApp((byte) 1, false);
									cf.clearApp((byte) 2, false);
									cf.clearApp((byte) 4, false);
									cf.clearApp((byte) 8, false);
									cf.clearApp((byte) 16, false);
									
									if (cf.isClear())
									{
										WorkerRunnable.this.sRes.clearHeader("X-IBM-TRAVELER-PUSH-HTTP");
									}
									else
									{
										WorkerRunnable.this.sRes.setHeader("X-IBM-TRAVELER-PUSH-HTTP", 
															Utilities.convertBytesTo2CharStrings(cf.toByteArray(false)));
									}
								}
							}
	
							// Add the AFS outgoing HTTP header when it's the first message.
							if ( !isReqOld && WorkerRunnable.this.sReq.firstMessage )
							{
								// -3 and -26 are the AFS type codes used for calendar and mail;
								// the same codes are passed to getState and getFilterDays.
								boolean isAFSEnabledCalendar = AFSManager.getInstance().isAFSEnabled(WorkerRunnable.this.sReq.userId, ActionConstants.FIELD_TYPE_EVENT_ID);
								boolean isAFSEnabledMail = AFSManager.getInstance().isAFSEnabled(WorkerRunnable.this.sReq.userId, ActionConstants.FIELD_TYPE_EMAIL_ID);
								if (isAFSEnabledCalendar || isAFSEnabledMail)
								{
									try
									{
										
										long accountId = UserCacheManager.getInstance().getAccountId(WorkerRunnable.this.sReq.userId);
										// The header is added only when both the account id and
										// the device id are positive; a zero or negative id skips
										// it.
										if (accountId > 0)
										{
											long deviceId = UserCacheManager.getInstance().getDeviceIdCached(WorkerRunnable.this.sReq.userId, accountId, WorkerRunnable.this.sReq.deviceId);
											
											if (deviceId > 0)
											{
												TSSAccountID tssAccountId = new TSSAccountID(accountId);

												if (isAFSEnabledCalendar && 
													(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, ActionConstants.FIELD_TYPE_EVENT_ID)))
												{
													WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-AFS-CALENDAR", 
																		String.valueOf(AFSManager.getInstance().getFilterDays(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, ActionConstants.FIELD_TYPE_EVENT_ID)));
												}
													
												if (isAFSEnabledMail && 
													(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID)))
												{
													WorkerRunnable.this.sRes.appendHeader("X-IBM-TRAVELER-AFS-MAIL", 
																		String.valueOf(AFSManager.getInstance().getFilterDays(tssAccountId, WorkerRunnable.this.sReq.userId, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID)));
												}
											}
										}
									}
									catch (PersistenceException pe)
									{
										if (XLog.isLoggable(XLog.INFO))
										{
											XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 7482, 0, "Unable to add AFS HTTP headers", pe);
										}
									}
								}
							}

							// The client is marked as no longer waiting before the response is
							// queued. This clears the flag set at 858.
							ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, WorkerRunnable.this.sReq.operationKey,
									"clientConnectedAndWaiting", null);

							if (WorkerRunnable.this.sRes.lastMessage)
							{
								WorkManager.unregisterSyncMLHeartbeat(WorkerRunnable.this.sReq);
							}
							
							// An old request gets no response. Its thread is unbound so that the
							// newer request owns the operation key.
							if (!isReqOld)
							{
								// Queue up the connection, make sure it is not
								// being closed
								MessageManager.getInstance().sendMessage(WorkerRunnable.this.sRes, true);
							}
							else
							{
								// Make sure this DispatchThread doesn't know
								// about this operation key
								ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS,	WorkerRunnable.this.sReq.operationKey);
								
								// Remove any leftover BSC objects
								BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, WorkerRunnable.this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
								if (null != bsc)
								{
									bsc.stop();
								}
							}
						}
						finally
						{
							// The usage record is logged in finally so that it is written on every
							// exit path, including the invalid-user return.
							WorkerRunnable.this.logUsageRecordIfNotAlreadyLogged();
						}
						
					} // end of public void run()
				}; // end of runnable object created

				// *********************************************************************
				newDSThreadName = ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, this.sReq.userId,
											this.sReq.deviceId, this.sReq.operationKey, this.sReq.operationKey, false, null, null, null);
				// A null name on a first message usually means another DS thread already holds
				// this token. On a later message it means the bound thread could not be reused, so
				// the session is reaped and the thread released.
				if (null == newDSThreadName)
				{
					if (this.sReq.firstMessage)
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7535, 0, "Error trying to start a new DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Most likely, another DS thread was already running with token "
									+ this.sReq.operationKey + " and this thread request was denied.");
						}
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", this.sReq.userLocale), "Error trying to start a new DS thread in handleSyncMLSync().");
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7547, 0, 
												"Error trying to add a runnable to an existing DS (" + existingDSThreadName
												+ "), so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Thread stack:\n"
												+ ThreadPool.getInstance().getThreadStackByToken(0, this.sReq.operationKey));
						}

						if (null != SIServer.sessionMgr)
						{
							SIServer.sessionMgr.reapExistingSession(this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, ActionConstants.SyncProtocol.SYNCML);
						}
						
						// Make sure this DispatchThread doesn't know about this operation key
						ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);

						// Remove any leftover BSC objects
						BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
						if (null != bsc)
						{
							bsc.stop();
						}
						
						// Disallow use of X-IGNORE-FAILOVER response header
						this.sRes.isAllowedXIgnoreFailover = false;
						
						// Service unavailable response
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", this.sReq.userLocale),
								"Error trying to add a runnable to existing DS thread " + existingDSThreadName,
								"Error trying to add a runnable to existing DS thread.");
					}
					return false;
				}
			} // end of if (bCreateNewRunnable)
			else
			{
				if (XLog.isLoggable(XLog.FINEST))
				{
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7583, 0, "Request must be an Alert 222 (Busy Signal continuation), so just wait for the already running DS ("
							+ existingDSThreadName + ") to finish.");
				}
			}
			
			// Check for old sync request again
			if (isRequestOld("AfterPrepareSyncMLRunnable"))
			{
				// Work that has already been prepared is abandoned, so the operation key is
				// unbound to keep the DS thread from picking it up.
				cleanupOldRequestConnection("AfterPrepareSyncMLRunnable");
				// Abort the processing of this old request, skip ahead to
				// next request

				// Make sure this DispatchThread doesn't know about this
				// operation key
				ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey);

				return true;
			}
			// Check whether the DS thread has already been unbound
			if (ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey))
			{
				if (XLog.isLoggable(XLog.FINE))
				{
					XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7607, 0, "This request is ready to be registered with BusySignaller, but the DS thread has already been unbound, so this request will be ignored.  Request: "
							+ this.sReq);
				}
				
				buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", this.sReq.userLocale),
						"This request is ready to be registered with BusySignaller, but the DS thread has already been unbound, so this "
								+ "request will be ignored.");

				return false;
			}
			else if (XLog.isLoggable(XLog.FINEST))
			{
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7620, 0, "busySession=" + busySession);
			}
				
			
			// The BusySession must be stored on the thread before it is enqueued with
			// BusySignaller, because the runnable looks it up from thread data when it finishes;
			// if it is absent there, the runnable polls for it for up to 20 seconds.
			ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey, BusySession.THREAD_DATA_KEY, busySession);
			
			// Initialize BusySignaller timeout value
			long timeout = 0;
			if (this.sReq.busySignalTimeout > 0)
			{
				timeout = this.sReq.busySignalTimeout;
			}
			else
			{
				timeout = WorkManager.this.tssServlet.timeoutForBusyResponse(this.sReq.bodyReqInfo);
			}
			
			// Subtract off the elapsed time (in milliseconds) from the time
			// this message was converted to a object 
			// (if the time was even initialized properly)
			if (this.sReq.time > 0)
			{
				// The timeout is measured from the time the request was converted, not from now.
				// For example, a 30000 ms timeout for a request that arrived 4000 ms ago leaves
				// 26000 ms.
				timeout = timeout - (System.currentTimeMillis() - this.sReq.time);
			}
			
			// Lowest timeout for a BusySignaller is 1000 milliseconds
			if (1000L > timeout)
			{
				timeout = 1000L;
			}
			
			// Register the busy session and the heartbeat
			BusySignaller.getInstance().enqueueSyncMLBusy(busySession, timeout);
			// The heartbeat is registered only after the busy session is enqueued. Every failure
			// exit after this point calls unregisterSyncMLHeartbeat so that no heartbeat is left
			// running.
			registerSyncMLHeartbeat();
			
			// Mark the client as connected and waiting for the response
			ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey,
								"clientConnectedAndWaiting", Boolean.TRUE);
				
			if (null != runnable)
			{
				// The first call to run at 732 only reserves or binds a DS thread for the
				// operation key and passes no runnable. This second call actually queues the work.
				// If it returns null, the busy session and heartbeat registered just above must be
				// torn down.
				if (null == ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, this.sReq.userId, this.sReq.deviceId, this.sReq.operationKey, 
						this.sReq.operationKey, true, runnable, null, null))
				{
					// Cancel the NTS Heartbeat Signaller
					WorkManager.unregisterSyncMLHeartbeat(this.sReq);
					
					// -------------------------------------------------------------------------
					// Cleanup the BusySession object
					// -------------------------------------------------------------------------
					BusySignaller.getInstance().removeBusy(busySession, 5000L);
					
					// -------------------------------------------------------------------------
					// ******************** Failed to run the SyncMLRunnable ********************
					// -------------------------------------------------------------------------
					if (ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, this.sReq.operationKey))
					{
						if (XLog.isLoggable(XLog.FINE))
						{
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7682, 0,
									"This request could not be placed onto a DS thread to run because the DS thread has already been unbound, so this request will be ignored.  Request: "
									+ this.sReq);
						}
						
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource.getDeviceMessage(
								"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", this.sReq.userLocale), "This request could not be placed onto a DS thread to run because the DS thread has already been unbound, so this request will be ignored.");
					}
					else
					{
						if (XLog.isLoggable(XLog.SEVERE))
						{
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleSyncMLSync", 7694, 0,
									"Error trying to add a runnable to an existing (" + existingDSThreadName + ") or new ("
									+ newDSThreadName
									+ ") DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).");
						}
						// Disallow use of X-IGNORE-FAILOVER response header
						this.sRes.isAllowedXIgnoreFailover = false;				
						
						// Service unavailable response
						buildServerUnavailableResponse(this.sReq, this.sRes, MsgResource
								.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", this.sReq.userLocale),
								"Error trying to add a runnable to an existing (" + existingDSThreadName + ") or new (" + newDSThreadName +") DS thread",
								"Error trying to add a runnable to an existing or new DS thread.");
					}			
					return false;
				}
			} // end of if (null != runnable)
		
			// True means the request is either running on a DS thread or waiting on an existing
			// BusySession for its reply.
			return true;
		}

		/**
		 This method checks the ActiveSync request for Sync specific validity.
		 
		 @param isSecurityLocked Set to true if some kind of security policy is locking the user's account.
		 @param isDeviceApproved Set to true if the device has been approved.
		 @return If true is returned, then the servlet request thread can free up, otherwise, for various reasons, the work manager is handling the request and the servlet request thread should not free up.  The work manager will address that request when it is complete.
		 */
		public boolean handleActiveSyncSync(boolean isSecurityLocked, boolean isDeviceApproved) {
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7729, 0, sReq.operationKey, sReq.time, sReq.syncKey);
			
			// A request older than the latest one for the same operation key is dropped here.
			// Returning true frees the servlet thread without building a response for it.
			if(isRequestOld("StartEASSync")) {
				cleanupOldRequestConnection("StartEASSync");
				return true;
			}
			
			if(!AuthWrapper.isAllowNewLogins()) {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7744, 0, "Server is not allowing new logins at this time.  Please retry later.");
				
				sRes.isAllowedXIgnoreFailover = false;
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_NO_NEW_LOGINS", sReq.userLocale), "Server is not allowing new logins.");
				return false;	
			}
			
			if(ActiveSyncWorker.getInstance().handleActiveSyncFetch(sReq, sRes))
				return false;
			
			if("Settings".equals(sReq.command)) {
				ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
				return false;
			}
			
			// The duplicate-send check applies only to SendMail, SmartForward and SmartReply, only
			// on protocol versions 2.5, 12.0 and 12.1, and only when a body hash was computed. A
			// hash of 0 means there is nothing to compare.
			if(("SendMail".equals(sReq.command) || "SmartForward".equals(sReq.command) || "SmartReply".equals(sReq.command)) && ("2.5".equals(sReq.protocolVersion) || "12.0".equals(sReq.protocolVersion) || "12.1".equals(sReq.protocolVersion)) && null != SIServer.sessionMgr && 0 != sReq.bodyHashRFC822) {
				List<SessionInfo> sessions = SIServer.sessionMgr.lookup(sReq.userId, sReq.deviceId, sReq.operationKey);
				
				try {
					// Only the first matching session is used for the account and device lookup.
					// With no session, the request is not treated as a duplicate.
					if(!sessions.isEmpty() && SendMailCacheManager.getInstance().exists(sessions.get(0).getAccountIDLong(), sessions.get(0).getDeviceID().getValue(), Integer.toString(sReq.bodyHashRFC822))) {
						Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue());
						
						// An empty per-user regex turns off per-user statistics. The global
						// counter above is still incremented.
						if(!"".equals(Configuration.NTS_STATS_PER_USER_REGEX.getString())) {
							Pattern statsPerUserPattern = ConfigurationPatternCache.getInstance().getPattern(Configuration.NTS_STATS_PER_USER_REGEX, true);
							if(null != statsPerUserPattern) {
								Matcher m = statsPerUserPattern.matcher(sReq.userId);
								if(m.find())
									Stats.inc("SendMail.DuplicateHash." + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue() + "." + StringUtil.getDisplayNameFromCanonicalAddress(sReq.userId, true, Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
							}
						}
						
						// DISCARD answers 200 with no body, so the device treats the message as
						// sent. DELIVER, or any other setting, falls through and the message is
						// sent again.
						if(Configuration.SendMailDuplicateAction.DISCARD.equals(Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
							if(XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7808, 0, "This request for command " + sReq.command + " has the same body hash RFC822 (" + sReq.bodyHashRFC822 +
										") as a previous request which completed successfully, so this request is being ignored as already sent based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
							sRes.status = HttpServletResponse.SC_OK;
							return false;
						} else if(Configuration.SendMailDuplicateAction.DELIVER.equals(Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getValue())) {
							if(XLog.isLoggable(XLog.FINE))
								XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7818, 0, "This request for command " + sReq.command + " has the same body hash RFC822 (" + sReq.bodyHashRFC822 +
										") as a previous request which completed successfully, but this request is being allowed anyway based on the value of " + Configuration.NTS_SENDMAIL_DUPLICATE_ACTION.getNotesIniName() + ".");
						}
					}
				} catch(DBConnectionsAllUsedException exc) {
					// If the cache lookup fails, it is only logged. The request then goes on as if
					// it were not a duplicate.
					if(XLog.isLoggable(XLog.INFO))
						XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7827, 0, exc);
				} catch(PersistenceException exc) {
					if(XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7831, 0, exc);
				}
			}
			
			// These commands change folder or sync state. Any older Sync still parked for this
			// user and device is dropped, so it cannot answer with stale data.
			if("Sync".equals(sReq.command) || "FolderSync".equals(sReq.command) || "FolderCreate".equals(sReq.command) || "FolderDelete".equals(sReq.command) || "FolderUpdate".equals(sReq.command) || "MoveItems".equals(sReq.command)) {
				// Drop any sync requests still waiting for this user and device.
				SyncWaitManager.getInstance().removeSyncRequests(sReq.userId, sReq.deviceId, null);
			}
			
			if("Sync".equals(sReq.command)) {	
				// A partial or empty request is completed from the previous request.
				if(sReq.syncPartial || ((null == sReq.body || 1 > sReq.body.length) && null == sReq.bodyDoc)) {
					if(!buildFullRequestFromPartial(sReq, sRes)) {
						// The request could not be completed, so forget the previous request and answer with status 13.
						PreviousSyncRequestsManager.getInstance().clear(sReq.userId, sReq.deviceId);
						
						// Status 13 is returned when the partial request cannot be rebuilt. The
						// stored previous request is cleared first, so the device's next request
						// is not merged with it.
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "13");
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					}
				}
				
				// Store this request for later partial requests.
				PreviousSyncRequestsManager.getInstance().setDocument(sReq);
				
				// Only a Sync that asks to wait (syncWait > 0) can be parked. A Sync with syncWait
				// 0 always runs at once.
				if(0 < sReq.syncWait) {
					Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
					if(null != listener) {
						// The device is connected, so mark the listener as connected and save it if it changed.
						int existingDirtyBits = listener.getDirtyBits();
						// The listener is saved only if setConnected changed its dirty bits, which
						// avoids needless writes.
						listener.setConnected();
						callSetListener(listener, "new connection", (existingDirtyBits != listener.getDirtyBits()));
						
						// Unless the account is locked or the device not approved, update the connection state
						// for devices not using notification types 1 or 0x10.
						if(!isSecurityLocked && isDeviceApproved && ((PushConstants.TYPE_SMS & listener.getNotificationType()) != PushConstants.TYPE_SMS) && ((PushConstants.TYPE_MANUFACTURER & listener.getNotificationType()) != PushConstants.TYPE_MANUFACTURER))
							StateController.getInstance().processSymbol(sReq.userId, listener.getAccountID(), sReq.deviceId, StateController.DEVICE_CONNECTED);
					}
					
					// An out-of-range wait is rejected with status 14 and a Limit. The device is
					// expected to retry with a value inside the limit. The request is not
					// processed.
					if(sReq.syncWait < Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt()) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7897, 0, "Wait Interval (" + sReq.syncWait + ") is less than the minimum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + ")");
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "14");
						// A divisor of 60 means the device sent its wait in minutes, so the
						// minimum is rounded up to whole minutes. For example, a minimum of 90
						// seconds gives (90+59)/60 = 2.
						if(60 == sReq.syncWaitDivisor) {
							// The limit is given in minutes, rounded up.
							ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString((Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt() + 59) / 60));
						} else  {
							// The limit is given in seconds.
							ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString(Configuration.NTS_PUSH_HB_DYNAMIC_MIN.getInt()));
						}
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					} else if(sReq.syncWait > Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt()) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7921, 0, "Wait Interval (" + sReq.syncWait + ") is greater than the maximum (" + Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() + ")");
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "14");
						// The maximum is truncated when converted. For example, a maximum of 3570
						// seconds with divisor 60 gives a Limit of 59.
						ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Limit", "AirSync:", Integer.toString(Configuration.NTS_PUSH_HB_DYNAMIC_MAX.getInt() / sReq.syncWaitDivisor));
						ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
						sRes.status = HttpServletResponse.SC_OK;
						return false;
					} else {
						// The request can wait only if it carries no Commands, a listener exists,
						// and the listener's sync keys match. Otherwise it falls through and syncs
						// now.
						if(sReq.commands) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7937, 0, "Sync contains <Wait> or <HeartbeatInterval>, but it also contains <Commands> so we must sync now anyway.");
						} else if(null == listener) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7943, 0, "Sync contains <Wait> or <HeartbeatInterval>, but there is not a listener so we must sync now anyway.");
						} else if(!areSyncKeysCorrect(listener)) {
							if(XLog.isLoggable(XLog.FINER))
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 7949, 0, "Sync contains <Wait> or <HeartbeatInterval>, but the sync keys aren't correct so we must sync now anyway.");
							
							// can't wait
						} else {
							// if we get here, we may wait on the request...
							listener.setHbAlgorithmUsage((byte) 3);
							
							DiscoveryQueueElement dqe = listener.getAndRemoveDiscoveryQueueElement();
							if(null == dqe)
								dqe = new DiscoveryQueueElement(listener.getUserID(), listener.getDeviceName());
							
							// Shorten the wait interval by 5 seconds when it is longer than that.
							int waitInterval = sReq.syncWait;
							// Waking 5 seconds early gives time to answer before the device's own
							// wait expires. For example, 480 becomes 475. A wait of 5 or less is
							// kept as it is.
							if(5 < waitInterval)
								waitInterval -= 5;
							dqe.setCurrentInterval(waitInterval);
							listener.setDiscoveryQueueElement(dqe);
							
							// Prep the listener with the folders that the client is interested in
							List<String> listFoldersMail = new ArrayList<String>();
							List<String> listFoldersCalendar = new ArrayList<String>();
							List<String> listFoldersContacts = new ArrayList<String>();
							// The collection id holds several ids joined by "-". Ids whose class
							// is not Email, Calendar or Contacts are ignored.
							String[] collectionIdArr = sReq.collectionId.split("-");
							for(String _collectionId : collectionIdArr) {
								String cc = ActiveSyncConstants.convertCollectionIDToClass(_collectionId);
								if("Email".equals(cc))
									listFoldersMail.add(_collectionId);
								else if("Calendar".equals(cc))
									listFoldersCalendar.add(_collectionId);
								else if("Contacts".equals(cc))
									listFoldersContacts.add(_collectionId);
							}
							
							// Update the apps to sync in the listener and in the device profile as well if needed.
							StringBuilder sbAppsToSync = new StringBuilder();
							// The apps string is built in the fixed order 1, 2, 4, joined by ':'.
							// For example, mail and contacts give "1:4".
							if(listFoldersMail.isEmpty()) {
								// No email folders, clear setting in listener
								listener.setAppFolders((byte) 1, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('1');
								listener.setAppFolders((byte) 1, listFoldersMail);
							}
									
							if(listFoldersCalendar.isEmpty()) {
								// No calendar folders, clear setting in listener
								listener.setAppFolders((byte) 2, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('2');
								listener.setAppFolders((byte) 2, listFoldersCalendar);
							}
							
							if(listFoldersContacts.isEmpty()) {
								// No contacts folders, clear setting in listener
								listener.setAppFolders((byte) 4, null);
							} else {
								if(0 < sbAppsToSync.length())
									sbAppsToSync.append(':');
								sbAppsToSync.append('4');
								listener.setAppFolders((byte) 4, listFoldersContacts);
							}
							// When no folder of any of the three classes was given, the stored
							// apps to sync is left unchanged.
							if(0 < sbAppsToSync.length()) {
								String exitingAppsToSync = listener.getAppsToSync();
								String newAppsToSync = sbAppsToSync.toString();
								
								if(null == exitingAppsToSync || !exitingAppsToSync.equals(newAppsToSync)) {
									int existingDirtyBits = listener.getDirtyBits();
									if(XLog.isLoggable(XLog.FINEST))									
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8058, 0, "updating the apps to sync from " + exitingAppsToSync + " to " + newAppsToSync);
									listener.setAppsToSync(newAppsToSync);
									
									// If the listener cannot be saved, the request fails with Sync
									// status 5 rather than waiting on a listener that does not
									// match.
									if(!callSetListener(listener, "updating apps to sync", (existingDirtyBits != listener.getDirtyBits()))) {
										if(XLog.isLoggable(XLog.SEVERE))									
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8067, 0, "Error saving the listener, so returning a server error (5)");
										
										sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
										ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Status", "AirSync:", "5");
										ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
										sRes.status = HttpServletResponse.SC_OK;
										return false;
									}
									
									// Updating the device profile is best effort. Failure is only
									// logged, and the wait goes ahead.
									final DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
									if(null != dbInfo) {
										int returnCode = ActiveSyncWorker.updateActiveSyncDeviceProfile(sReq, dbInfo, newAppsToSync);
										
										if(0 <= returnCode) {
											if(XLog.isLoggable(XLog.FINEST))
												XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8085, 0, "updated device profile");
										} else {
											if(XLog.isLoggable(XLog.WARNING))
												XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8089, 0, "failed to update device profile");
										}
									} else {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8094, 0, "No user info found for user " + sReq.userId + " Request=" + sReq);
									}
								}
							}
							
							// Clear these app flags before checking for pending changes.
							ChangeFlags flags = listener.getChangeFlags();
							// These app flags are cleared before checking, so that they alone
							// never force an immediate sync. The same flags are cleared again on
							// the filtered copy below.
							flags.clearApp((byte) 32, false);
							flags.clearApp((byte) 64, false);
							flags.clearApp((byte) 8, false);
							flags.clearApp((byte) 16, false);
							
							// Sync now if there are pending changes for the apps and folders being synced.
							boolean bSyncNow = false;
							if(!flags.isClear()) {
								ChangeFlags maybeSendChangeFlags = flags.withRespectToAppsAndFoldersToSync(listener.getAppsToSync(), listener.getAppFoldersAll(), false, listener.getNotificationType(), sReq.deviceType);
								maybeSendChangeFlags.clearApp((byte) 32, false);
								maybeSendChangeFlags.clearApp((byte) 64, false);
								maybeSendChangeFlags.clearApp((byte) 8, false);
								maybeSendChangeFlags.clearApp((byte) 16, false);
								if(!maybeSendChangeFlags.isClear()) {
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8125, 0, "syncing already pending changes: " + maybeSendChangeFlags);
									bSyncNow = true;
								}
							}
							
							if(!bSyncNow) {
								// A response is needed now so that these cookie headers reach the
								// device. Waiting could leave them undelivered until the wait
								// ends.
								if(Configuration.isInstallLotusLive() && (sReq.headers.containsKey("X-SetFailoverCookie") || sReq.headers.containsKey("X-SetTravelerCookie"))) {
									if(XLog.isLoggable(XLog.FINE))
										XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8134, 0, "no pending changes to sync now, but the X-SetFailoverCookie or X-SetTravelerCookie request headers are set, so we need to respond now (with no data changes) to send the headers to the device.");
									bSyncNow = true;
								}
							}
							
							// The old-request check is repeated here, just before parking, because
							// the steps above may have taken time.
							if(isRequestOld("AfterEASSyncAlreadyPendingChanges")) {
								cleanupOldRequestConnection("AfterEASSyncAlreadyPendingChanges");
								return true;
							}
							
							// use up to the busy signal timeout or the wait time, but sync now if less than 5000ms remain
							if(!bSyncNow) {
								// The time the request has already spent on the server is
								// subtracted from the budget. For example, with no busy timeout
								// and a wait of 475, the budget is 475000 ms. If 2000 ms have
								// passed, 473000 ms remain. Under 5000 ms, the request syncs now
								// instead.
								long timeout = (0 < sReq.busySignalTimeout) ? sReq.busySignalTimeout : (waitInterval * 1000L);
								if(0 < sReq.time) {
									long timeSinceRequestWasCreated = (System.currentTimeMillis() - sReq.time);
									timeout -= timeSinceRequestWasCreated;
								}
								
								if(5000L <= timeout) {
									if(XLog.isLoggable(XLog.FINEST))
										XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8177, 0, "no pending changes to sync now, so wait for up to " + timeout + "ms");
									
									// Queue the request on the sync wait manager
									sReq.syncWaitQueued = true;
									SyncWaitManager.getInstance().enqueueSyncRequest(sReq, timeout);
									return true;
								} else if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8172, 0, "no pending changes to sync now, but only " + timeout + "ms remaing for the wait time, so we are going to go ahead and sync now");
							}
						}
					}
				}
			}
			
			String existingDSThreadName = ThreadPool.getInstance().getThreadName(ThreadPool.THREAD_TYPE_DS, sReq.operationKey); 
			// A DS thread that is unbound for this key is on its way out. It must finish clearing
			// before a new one can be started for the same key.
			if(null != existingDSThreadName && ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, sReq.operationKey)) {
				// the thread is unbound which means that it will be cleared
				
				// if the thread cannot be cleared yet, this returns false and we need to leave now
				if(!isDSThreadClear(sReq.operationKey, false, false))
					return false;
				
				// Have to be sure to check for being an old request after the wait for the clear above
				if(isRequestOld("AfterEASDSThreadClear_" + existingDSThreadName)) {
					cleanupOldRequestConnection("AfterEASDSThreadClear_" + existingDSThreadName);
					return true;
				}
				
				// Clearing this name makes the request take the new-thread path below.
				existingDSThreadName = null;
			}
			
			// find DS threads for other operation keys of this user and device that must be cleared first
			if(Configuration.NTS_AS_CHECK_FOR_DS_THREADS_WITH_OTHER_OPERATION_KEYS.getBoolean() && ("MoveItems".equals(sReq.command) || "Sync".equals(sReq.command) || "FolderSync".equals(sReq.command) || "FolderCreate".equals(sReq.command) || "FolderDelete".equals(sReq.command) || "FolderUpdate".equals(sReq.command))) {
				// DS threads are looked up by userId+deviceId. Every token returned here must be
				// cleared, one at a time, and the request stops if any cannot be cleared yet.
				Set<String> tokensToClear = getDSThreadTokensToClear(sReq, ThreadPool.getInstance().getThreadTokens(ThreadPool.THREAD_TYPE_DS, sReq.userId + sReq.deviceId));
				
				if(!tokensToClear.isEmpty()) {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8236, 0, "After removing tokens based on command " + sReq.command + ", " + tokensToClear.size() + " associated DS threads need to be cleared before " +
								"this thread can be allowed to run.  DS tokens=" + tokensToClear);
					
					// each associated DS thread has to be cleared before this request can run
					Iterator<String> itr = tokensToClear.iterator();
					while(itr.hasNext()) {
						String operationKey = itr.next();

							if(!isDSThreadClear(operationKey, true, false))
								return false;
							
							// Have to check for being an old request after the wait for the clear above
							if(isRequestOld("AfterEASDSThreadClearOtherOperations")) {
								cleanupOldRequestConnection("AfterEASDSThreadClearOtherOperations");
								return true;
							}
					}														
				}
			}
			
			BusySessionEAS busySession = null;
			// A sync key of "0" marks a slow (initial) sync.
			boolean slowSync = "0".equals(sReq.syncKey);
			boolean bRequestEqual = true;
			
			if(null != existingDSThreadName) {
				if(XLog.isLoggable(XLog.FINEST))
					XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8266, 0, "Operation key " + sReq.operationKey + " already has an associated thread: " + existingDSThreadName);
				
				busySession = (BusySessionEAS) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);
				if(busySession != null) {
					// remove the old busy connection from the signaller
					BusySignaller.getInstance().removeBusy(busySession, 0);
					
					// compare the new request to the original request
					// if they are different, we will have to treat this as a new request
					if("SendMail".equals(sReq.command) || "SmartForward".equals(sReq.command) || "SmartReply".equals(sReq.command)) {
						// Apple devices are compared by the RFC822 body hash
						if(null != sReq.deviceType && sReq.deviceType.isAppleActiveSyncDevice())
							bRequestEqual = (busySession.sRes.requestBodyHashRFC822 == sReq.bodyHashRFC822) || "1".equals(sReq.syncKey);
						else if(null != sReq.clientId && !sReq.clientId.isEmpty())
							bRequestEqual = sReq.clientId.equals(busySession.sRes.clientId) || "1".equals(sReq.syncKey);
						else 
							bRequestEqual = (busySession.sRes.requestBodyHash == sReq.bodyHash) || "1".equals(sReq.syncKey);
					} else
						bRequestEqual = (busySession.sRes.requestBodyHash == sReq.bodyHash) || "1".equals(sReq.syncKey);
					
					if(bRequestEqual) {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8301, 0, "Operation key " + sReq.operationKey + " already has an associated thread (" + 
									existingDSThreadName + ") and the new request is the same as the old request, so keep processing the original request.");
						
						// A slow sync that arrives while the existing session is already a slow
						// sync reuses that session. Only a new slow sync forces the old thread to
						// be cleared.
						slowSync = slowSync && !busySession.slowSync;
						if(!slowSync)
							// keep the existing busy session, so update it with the new response
							busySession.update(sRes);
					} else {
						if(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8322, 0, "Operation key " + sReq.operationKey + " already has an associated thread (" + 
									existingDSThreadName + "), but the request has changed so abort the previous request and process the new request.");
					}
				} else {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8338, 0, "BusySession is missing from ThreadData for operation " + sReq.operationKey);
					
					// without a busy session the existing thread has to be cleared
					bRequestEqual = false;
				}
				
				// Here the existing thread's request is abandoned. That thread must clear before a
				// new DS thread is started for the key.
				if(slowSync || !bRequestEqual) {
					busySession = null;
					
					// clear the thread of the original request
					if(!isDSThreadClear(sReq.operationKey, true, false))
						return false;
					
					// Have to check for being an old request after the wait for the clear above
					if(isRequestOld("AfterEASDSThreadClearOtherOperations2")) {
						cleanupOldRequestConnection("AfterEASDSThreadClearOtherOperations2");
						return true;
					}
					
					existingDSThreadName = null;
				}
			}
			
			// A busy count over the loop limit answers 503. It also removes the session, unbinds
			// the thread and stops its input stream, so the device's retries stop piling onto a
			// stuck thread.
			if(null != busySession && busySession.getBusyCount() > Configuration.NTS_SYNCML_LOOP_STOP_COUNT_SERVER.getInt()) {
				if(XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8378, 0, "Server has sent " + busySession.getBusyCount() + " busy responses in a row, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Please retry later.  DS (" +
							ThreadPool.getInstance().getThreadName(0, sReq.operationKey) + ") thread stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, sReq.operationKey));
				
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_TOO_MANY_BUSY_RESPONSES", sReq.userLocale, busySession.getBusyCount()), "Server has sent " + busySession.getBusyCount() + " busy responses in a row.");
				if(null != SIServer.sessionMgr)
					SIServer.sessionMgr.removeSession((String) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, "sessionId"));
				
				// Unbind from the sync thread
				ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);
				
				// remove busy
				BusySignaller.getInstance().removeBusy(busySession, 5000);
				
				// Try to stop the old input stream
				BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
				if(null != bsc)
					bsc.stop();
				
				return false;
			}
			
			// Only Sync requests that are slow syncs or come from "dm" are registered with the
			// busy signaller.
			boolean bEnqueueBusyWithBusySignaller = "Sync".equals(sReq.command) && (slowSync || "dm".equals(sReq.syncOriginator));
			
			Runnable runnable = null;
			String newDSThreadName = null;
			if(null == busySession) {
				// OK, we are creating a new DS thread
				if(!ThreadPool.getInstance().isThreadAvailable(ThreadPool.THREAD_TYPE_DS)) {
					if(XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8436, 0, "Synchronization is currently at maximum capacity as no DS thread is available.  Please retry later.");
					
					sRes.isAllowedXIgnoreFailover = false;
					buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_NO_DS_THREAD_AVAILABLE", sReq.userLocale), "No DS thread available.");
					return false;
				}
				
				// run() returns null if the thread request is denied
				newDSThreadName = ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, false, null, null, null);
				if(null == newDSThreadName) {
					if(XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8454, 0, "Error trying to start a new DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  Most likely, another DS thread was already running with token " +
						sReq.operationKey + " and this thread request was denied.");
					
					buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale), "Error trying to start a new DS thread in handleActiveSyncSync().");
					return false;
				}
				
				runnable = new Runnable() {
					public void run() {
						try {
							// Append the collection class to the DS thread name
							if(null != sReq.collectionId) {
								try {
									String collectionClass;

									if("FolderSync".equals(sReq.command))
										collectionClass = "Folder";
									else if("Sync".equals(sReq.command)) {
										if(sReq.collectionId.isEmpty())
											collectionClass = sReq.command;
										else
											// Use the collection id of the response
											collectionClass = TravelerServletUtil.getMoreString(sRes.collectionId);
									}									
									else
										collectionClass = sReq.command;
									
									if(null != collectionClass && !collectionClass.isEmpty()) {
										String threadName = Thread.currentThread().getName();
										if(null != threadName) {
											int index = threadName.indexOf(']');
											// The collection class is appended only when the name
											// has no ']' yet. This way a reused thread does not
											// gain a second suffix.
											if(-1 == index)
												Thread.currentThread().setName(threadName + "[" + collectionClass + "]");
										}
									}
								} catch(Exception exc) {
									if(XLog.isLoggable(XLog.SEVERE))
										XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8516, 0, "Exception determining the collection id's class for the thread name.  Collection ID list = " + sReq.collectionId, exc);
								}
							}
							
							if(Configuration.isInstallLotusLive()) {
								String lookupUserId = sReq.userId + ((null != sReq.userIdDelegate && !sReq.userIdDelegate.isEmpty()) ? ("!!" + sReq.userIdDelegate) : "");
								Dispatch.getNativeAccess().lookupUser(lookupUserId, false, new DominoDBInfo(), true, false, true, "DeviceSyncThreadEAS");
							}
							
							// Both checks are repeated on the DS thread because the state may have
							// changed since the worker thread checked it.
							boolean isReqOld = isRequestOld("EASDSRunnable1");
							boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
							
							if(isReqOld) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8543, 0, "The Worker thread had the request in the right order but now this DS thread does not, so this request for operation key " + sReq.operationKey +
											" is older than the most recent request for the same operation key, so this request will be ignored.  Request: " + sReq);
							} else if(isDSUnboundAlready) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8551, 0, "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key " + sReq.operationKey +
											" will be ignored.  Request: " + sReq);
								buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request for operation key " + 
										sReq.operationKey + " will be ignored.", "The Worker thread checked the DS thread and it was bound but now this DS thread is unbound, so this request will be ignored.");
							} else {
								// Do the work here
								ActiveSyncWorker.getInstance().doActiveSyncPost(sReq, sRes);
								
								// Optional delay after processing
								if(sReq.delay > 0) {
									try {
										if(XLog.isLoggable(XLog.FINER))
											XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8572, 0, "Thread delay of " + sReq.delay + "ms is starting.");
										
										Thread.sleep(sReq.delay);
									} catch (InterruptedException e) {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8577, 0, e);
									} finally {
										if(XLog.isLoggable(XLog.FINER))
											XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8581, 0, "Thread delay of " + sReq.delay + "ms is now complete.");
									}
								}
								
								// check again for an old request after the request was processed
								if(!isReqOld)
									isReqOld = isRequestOld("EASDSRunnable2");
							}
							
							// The response keeps the time recorded on the BusySession.
							BusySession busySess = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							
							if(null == busySess) {
								// Wait a little while for the BusySession to show up on the thread
								int busyWaitCount = 200;
								long busyWaitLength = 100;
								if(XLog.isLoggable(XLog.FINEST))
									XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8599, 0, "there was not a BusySession object, but there should have been, so wait " + busyWaitLength + "ms up to " + busyWaitCount + " times for the BusySession object to show up on the thread");							
								
								while(null == busySess && 0 < busyWaitCount && !Dispatch.isQuitRequested(false)) {
									try {
										Thread.sleep(busyWaitLength);
									} catch(InterruptedException exc) {
										if(XLog.isLoggable(XLog.SEVERE))
											XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8611, 0, exc);
										break;
									} finally {
										// The decrement and re-read in finally also run after an
										// interrupt, before the loop is left.
										busyWaitCount--;
										busySess = (BusySession) ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							}
							
							if(null == busySess) {
								if(XLog.isLoggable(XLog.FINE))
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 8625, 0, "BusySession thread data was not found");
							} else {
								// remove the busy connection now that the request has been processed
								if(bEnqueueBusyWithBusySignaller)
									BusySignaller.getInstance().removeBusy(busySess, 5000);
								
								// The time from the busy session is copied only when this response
								// will actually be sent.
								if(!isReqOld) {
									sRes.time = busySess.sRes.time;
								}
							}
							
							if(!isReqOld) {								
								// Set an error status if there is no body for a response that needs one
								if(null == sRes.body && null == sRes.bodyDoc && HttpServletResponse.SC_OK == sRes.status) {
									// Sync with protocol 2.5 or 12.0, SendMail, SmartForward and
									// SmartReply may answer 200 with no body. Any other command
									// with no body becomes a 500 error.
									if (! (  							("Sync".equals(sReq.command) && ! ("2.5".equalsIgnoreCase(sReq.protocolVersion) || "12.0".equalsIgnoreCase(sReq.protocolVersion))) 
																			|| "SendMail".equals(sReq.command)
																			|| "SmartForward".equals(sReq.command)
																			|| "SmartReply".equals(sReq.command))
											) {
										
										sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Body and BodyDoc are both null with a non-error status for action " + Actions.getActionsString(sReq.requestAction) + " and command " + sReq.command);
										sRes.status = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
										TravelerServletUtil.addXIgnoreFailover(sRes, true);
									}
								}
								
								// Send the message to the endpoint
								if((!sRes.isRequeueRequest) && (!isReqOld))
									MessageManager.getInstance().sendMessage(sRes, true);
							}
							
							// Unbind from the sync thread after the response has been processed
							ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);
							
							// Try to stop the old input stream
							BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
							if(null != bsc)
								bsc.stop();
							
							// Re-queue the request if asked to
							if(sRes.isRequeueRequest)
								WorkManager.getInstance().handleWorkRequest(0, sReq);
						} finally {
							// The usage record is logged on every exit path, including exceptions.
							logUsageRecordIfNotAlreadyLogged();
						}
					}
				};
				
				busySession = new BusySessionEAS(sReq, sRes, slowSync);
			}
			
			// The old-request check is repeated after the runnable is created. The DS thread
			// reserved above is unbound so it is not left bound to a request that will never run.
			if(isRequestOld("AfterEASDSRunnableCreation")) {
				cleanupOldRequestConnection("AfterEASDSRunnableCreation");
				ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, true);
				return true;
			}
			
			// If the thread was unbound while setup was under way, the request is not registered
			// with the busy signaller and gets a 503 instead.
			if(ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, sReq.operationKey)) {
				if(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8714, 0, "This request is ready to be registered with BusySignaller, but the DS thread has already " +
							"been unbound, so this request will be ignored.  Request: " + sReq);
				buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "This request is ready to be registered with BusySignaller, but the DS thread has already "+
							"been unbound, so this request will be ignored.");
				
				return false;
			}
			
			if(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8727, 0, "busySession=" + busySession);
			// The busy session must be stored on the thread before the runnable runs, because the
			// runnable looks it up by this key.
			ThreadPool.getInstance().setThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY, busySession);
	
			// Register the busy connection with a timeout of at least 1000ms
			if(bEnqueueBusyWithBusySignaller) {
				long timeout = (0 < sReq.busySignalTimeout) ? sReq.busySignalTimeout : DeviceType.getDeviceTimeOutLimit(sReq.deviceType, ActionConstants.SyncProtocol.ACTIVESYNC);
				if(0 < sReq.time) {
					long timeSinceRequestWasCreated = (System.currentTimeMillis() - sReq.time);
					timeout -= timeSinceRequestWasCreated;
				}
				
				// The remaining budget is never allowed below 1000 ms. For example, 30000 ms with
				// 29500 ms already passed becomes 1000 ms, not 500 ms.
				if(1000 > timeout)
					timeout = 1000l;
				
				BusySignaller.getInstance().enqueueActiveSyncBusy(busySession, timeout);
			}
			
			// Place the runnable onto the DS thread
			if(null != runnable) {
				// If the runnable cannot be placed on the thread, the busy registration is removed
				// at once so the device is not sent a busy signal for work that will not run.
				if(null == ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, true, runnable, null, null)) {
					if(bEnqueueBusyWithBusySignaller)
						// clear out the busy connection ASAP
						BusySignaller.getInstance().removeBusy(busySession, 5000);
					
					if(ThreadPool.getInstance().isThreadUnbound(ThreadPool.THREAD_TYPE_DS, sReq.operationKey)) {
						if(XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8791, 0, "This request could not be placed onto a DS thread to run because the DS thread has " +
									"already been unbound, so this request will be ignored.  Request: " + sReq);
						buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND", sReq.userLocale), "This request could not be placed onto a DS thread to run because the DS thread has "+
						"already been unbound, so this request will be ignored.");
					} else {
						if(XLog.isLoggable(XLog.SEVERE))
							XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleActiveSyncSync", 8803, 0, "Error trying to add a runnable to an existing (" + existingDSThreadName +
									") or new (" + newDSThreadName + ") DS thread, so sending back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).");
						sRes.isAllowedXIgnoreFailover = false;
						buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD", sReq.userLocale), "Error trying to add a runnable to an existing (" + existingDSThreadName +
								") or new (" + newDSThreadName + ") DS thread", "Error trying to add a runnable to an existing or new DS thread.");
					}
					
					return false;
				}
			}
			
			// Returning true means the DS thread now owns the request and will send the response
			// itself.
			return true;
		}

        /**
         * Hands the listener to the PushServer.
         * @param listener the listener to register; nothing is done if null
         * @param reason passed on to the PushServer
         * @param isDirtyBitsChanged passed on to the PushServer
         * @return false if there is no listener or no PushServer instance,
         * otherwise the result of the PushServer's setListener
         */
        private boolean callSetListener(
                final Listener listener,
                final String reason,
                final boolean isDirtyBitsChanged)
        {
            // A null listener is ignored and reported as false without touching the PushServer.
            if (null == listener) {
                return false;
            }

            final PushServer pushServer = PushServer.getInstance();
            if (null == pushServer) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "callSetListener", 8851, 0,
                        "PushServer instance is null");
                }
                return false;
            }

            return pushServer.setListener(listener, reason, isDirtyBitsChanged);
        }

        protected Set<String> getDSThreadTokensToClear(
            final NTSServletRequestSerializable sRequest,
            final Set<String> tokensInput)
        {
            // A null request or null or empty token set is returned as it is, not copied.
            if (null==sRequest || null==tokensInput || tokensInput.isEmpty()) {
                return tokensInput;
            }

            // Works on a copy so the caller's set is never changed.
            Set<String> tokensToClear = new HashSet<String>();
            tokensToClear.addAll(tokensInput);

            // For devices that sync in parallel, leave the other Sync operations of the same
            // user+device running instead of clearing them
            if ("Sync".equals(sRequest.command) && sRequest.deviceType.isEASDeviceThatSyncsInParallel()) {
                String operationKeyWithoutCollectionId = sRequest.calculateOperationKeyWithoutCollectionId("Sync");
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    if (!opKey.equals(sRequest.operationKey) &&
                        opKey.startsWith(operationKeyWithoutCollectionId)
                    ) {
                        iterTokens.remove();
                    }
                }
            }
            // For MoveItems, only the Sync siblings whose key ends in 2, 3 or 5 after the prefix
            // are taken out of the set to clear.
            if ("MoveItems".equals(sRequest.command) && sRequest.deviceType.isEASDeviceThatSyncsInParallel()) {
                String operationKeyWithoutCollectionId = sRequest.calculateOperationKeyWithoutCollectionId("Sync");
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    if (!opKey.equals(sRequest.operationKey) &&
                        opKey.startsWith(operationKeyWithoutCollectionId) &&
                        (opKey.equals(operationKeyWithoutCollectionId + "2") ||
                         opKey.equals(operationKeyWithoutCollectionId + "3") ||
                         opKey.equals(operationKeyWithoutCollectionId + "5")))
                    {
                        iterTokens.remove();
                    }
                }
            }

            // Builds the prefixes of the operations whose threads may be cleared; the MoveItems
            // prefix is added only if some collection in the dash-separated id is Email, or if
            // there is no collection id.
            Set<String> setOperationKeys = new HashSet<String>();
            if (!tokensToClear.isEmpty()) {
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("Sync"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderSync"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderCreate"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderDelete"));
                setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("FolderUpdate"));
                if (null != sRequest.collectionId) {
                    String[] collectionIdArr = sRequest.collectionId.split("-");
                    for (String _collectionId : collectionIdArr) {
                        String cc = ActiveSyncConstants.convertCollectionIDToClass(_collectionId);
                        if ("Email".equals(cc)) {
                            setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("MoveItems"));
                            break;
                        }
                    }
                }
                else {
                    setOperationKeys.add(sRequest.calculateOperationKeyWithoutCollectionId("MoveItems"));
                }

                // Keep only the tokens that belong to one of the applicable operations
                Iterator<String> iterTokens = tokensToClear.iterator();
                while (iterTokens.hasNext()) {
                    String opKey = iterTokens.next();
                    boolean isApplicable = false;
                    for (String opKeyApplicable : setOperationKeys) {
                        // The match is by prefix, so any key that starts with an applicable
                        // operation key counts.
                        if (opKey.startsWith(opKeyApplicable)) {
                            isApplicable = true;
                            break;
                        }
                    }
                    if (!isApplicable) {
                        iterTokens.remove();
                    }
                }
            }

            return tokensToClear;
        }

        /**
         * Check to see if a data-sync thread is running for a specific operation key,
         * optionally unbinding it, and wait a bounded time for it to finish.
         *
         * @return true if no such thread is running or it finished in time; false if
         * a server-unavailable response was built instead
         * @param bReapedSession - true if the attempt to connect is following a session that was reaped; only logged.
         */
        private boolean isDSThreadClear(
                final String operationKey,
                final boolean bPerformUnbind,
                final boolean bReapedSession)
        {
            long timeStart = System.currentTimeMillis();
            // Pool type 0 is looked up by operation key; no name means no thread holds the key, so
            // there is nothing to wait for.
            String existingDSThreadName = ThreadPool.getInstance().getThreadName(ThreadPool.THREAD_TYPE_DS, operationKey);
            if (null == existingDSThreadName) {
                return true;
            }
            if (bPerformUnbind) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9020, 0,
                        "Unbinding existing DS thread " + existingDSThreadName + " with token " + operationKey
                        + " and stack:\n" + ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                // The unbind comes before the wait so the old thread can be told to stop, and its
                // heartbeat, busy state and body stream are released here, not by the new request.
                ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, operationKey);
                WorkManager.unregisterSyncMLHeartbeat(this.sReq);
                BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS,
                    operationKey, BusySession.THREAD_DATA_KEY);
                if (null != busySession) {
                    BusySignaller.getInstance().removeBusy(busySession, 5000L);
                }
                // This looks up the body stream under this request's own operation key, not under
                // the key that was passed in.
                BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(
                    ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
                if (null != bsc) {
                    bsc.stop();
                }
            }

            // If too many WD threads are in use, don't wait
            int numWDThreadsAllocated = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_WORKER_DEVICE);
            // Compares the configured percent against the share of type-3 threads in use, e.g. 80
            // percent configured with 9 of 10 allocated gives 0.8 < 0.9, so no waiting is allowed.
            if (Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_WD_THREAD_PCT.getInt()/100.0 <
                    numWDThreadsAllocated*1.0/(ThreadPool.getInstance().getMaxThreads(ThreadPool.THREAD_TYPE_WORKER_DEVICE)*1.0))
            {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9070, 0,
                        "Thread " + existingDSThreadName + " with token " + operationKey + " is still running for the user+device (was reaped? " +
                        bReapedSession + "), but more than " +
                        Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_WD_THREAD_PCT.getInt() +
                        " percent of the " + ThreadPool.getInstance().getTypeName(3) +
                        " threads are in use (" + numWDThreadsAllocated + ") so we are not allowed to wait.  Please retry later.  Thread details:\n" +
                        ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                // Both failure paths turn off isAllowedXIgnoreFailover before building the
                // server-unavailable response.
                sRes.isAllowedXIgnoreFailover = false;
                WorkManager.buildServerUnavailableResponse(sReq, sRes,
                    MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale),
                    "Too many (" + numWDThreadsAllocated + ") " +
                        ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_WORKER_DEVICE) +
                        " threads in use to wait for thread " + existingDSThreadName + " to complete.",
                    "Too many " + ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_WORKER_DEVICE) +
                        " threads in use to wait for " +
                        ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_DS) + " thread to complete.");
                return false;
            }

            // Now truly waiting...
            long timeRemaining = Math.min(Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_MAX_TIME.getLong(), WorkManager.getTimeRemaining(sReq,
                Configuration.NTS_TIMED_WAIT_DS_THREAD_CLEAR_REQUEST_TIME_PCT.getInt()));
            // Names are compared only up to the first ']' so that a change of token is seen as a
            // different thread, while text after the bracket is ignored.
            String existingDSThreadNameNormalized = getNormalizedDSThreadName(existingDSThreadName);
            String currentDSThreadNameNormalized = getNormalizedDSThreadName(ThreadPool.getInstance().
                getThreadName(ThreadPool.THREAD_TYPE_DS, operationKey));
            // Waits in 1-second steps while the same normalized name still holds the token; a
            // rotated token, a cleared thread or a quit request ends the wait early.
            while (0 < timeRemaining &&
                null!=currentDSThreadNameNormalized &&
                existingDSThreadNameNormalized.equals(currentDSThreadNameNormalized) &&
                !Dispatch.isQuitRequested(false))
            {
                try {
                    Thread.sleep(1000);
                    timeRemaining -= 1000;
                }
                catch (InterruptedException e) {
                    // An interrupt still uses up one second of the budget, so repeated interrupts
                    // cannot keep the loop running forever.
                    timeRemaining -= 1000;
                }
                currentDSThreadNameNormalized = getNormalizedDSThreadName(ThreadPool.getInstance().
                    getThreadName(ThreadPool.THREAD_TYPE_DS, operationKey));
            }
            // A null current name means the thread finished, even if the budget reached zero on
            // the last pass; only a still-running thread with no time left fails.
            if (null != currentDSThreadNameNormalized && 1>timeRemaining) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                        "isDSThreadClear", 9119, 0,
                        "Thread " + existingDSThreadName + " with token " + operationKey + " is still running (after " +
                        (System.currentTimeMillis()-timeStart) + "ms) for the user+device (was reaped? " + bReapedSession + ").  Please retry later.  Thread details:\n" +
                        ThreadPool.getInstance().getThreadStackByToken(0, operationKey));
                }
                sRes.isAllowedXIgnoreFailover = false;
                WorkManager.buildServerUnavailableResponse(sReq, sRes,
                    MsgResource.getDeviceMessage("ESM_WEB_018_CANNOT_START_DS_THREAD", sReq.userLocale),
                    "Timed out waiting for thread " + existingDSThreadName + " to complete.",
                    "Timed out waiting for " +
                        ThreadPool.getInstance().getTypeName(ThreadPool.THREAD_TYPE_DS) + " thread to complete.");
                return false;
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                    "isDSThreadClear", 9134, 0,
                    "Thread " + existingDSThreadName + " with token " + operationKey + " is done running after " +
                    (System.currentTimeMillis()-timeStart) + "ms for the user+device (was reaped? " + bReapedSession + ").");
            }
            return true;
        }

        /**
         * Normalize DS thread names, for purposes of trying to wait for them to rotate.
         * The name is cut after the first closing bracket, e.g. CommandName[token],
         * so that the comparison fails if the token has rotated.
         */
        protected String getNormalizedDSThreadName(String threadName) {
            // A null or empty name is returned as it is, so the caller's null check still means
            // that no thread holds the token.
            if (null==threadName || threadName.isEmpty()) return threadName;
            int indexBrace = threadName.indexOf(']');
            if (-1==indexBrace) return threadName;
            return threadName.substring(0,indexBrace+1);
        }

        /**
         * Check to see if the request is older than the most recent request for the same
         * operation key, or older than the request timeout
         * @return true if this request is old
         */
        boolean isRequestOld(String checkpoint) {
            // The timeout check is skipped only for the configured monitor user on a LotusLive
            // install; the check against the newest request always runs.
            if (!Configuration.isInstallLotusLive() || !Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sReq.userId)) {
                // Note if the request is older than the timeout anyway, respond appropriately
                if (0L >= WorkManager.getTimeRemaining(sReq, 100)) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                            "isRequestOld", 9187, 0,
                            "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                                " is older than the timeout.  This request: " + sReq);
                    }
                    String msgUsage = "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                        " is older than the timeout.";
                    try {
                        // The usage text is URL-encoded; if UTF-8 were not supported, the raw text
                        // is appended instead.
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
                    }
                    WorkManager.getBytesSafe(sRes,
                        MsgResource.getDeviceMessage("ESM_WEB_016_REQUEST_IS_TIMED_OUT", sReq.userLocale, sReq.operationKey),
                        "text/plain; charset=UTF-8",
                        "text/plain");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgUsage);
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "This request is older than the timeout and will be ignored.");
                    sRes.status = 409;
                    // The response body is set to null after getBytesSafe has run, and lastMessage
                    // marks this as the final reply for the request.
                    sRes.body = null;
                    sRes.lastMessage = true;
                    return true;
                }
            }
            // The flag tells the request-times manager whether to compare this request; actions
            // 2048 and 4096 are never compared, and action 64 is compared only when syncWait is
            // zero or less.
            RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().isRequestOld(
                sReq,
                (2048L != sReq.requestAction &&
                 4096L != sReq.requestAction &&
                 (64L != sReq.requestAction ||
                  0 >= sReq.syncWait)));
            if (null!=requestTimeMostRecent) {
                // A positive diff means a newer request with the same key has already arrived,
                // e.g. 1500 ms after this one, so this request is answered with 409 and ignored.
                long diff = requestTimeMostRecent.time-sReq.time;
                boolean isOld = diff>0;
                if (isOld) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable",
                            "isRequestOld", 9233, 0,
                            "At checkpoint " + checkpoint + ", this request for operation key " +
                            sReq.operationKey + " is " + diff + "ms older than the most recent request for the same operation key.  " +
                            "Most recent request was from thread " +
                            requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr +
                            ".  This request: " + sReq);
                    }

                    String msgUsage = "At checkpoint " + checkpoint + ", this request for operation key " + sReq.operationKey +
                        " is " + diff + "ms older than the most recent request for the same operation key, so this request will be ignored.";
                    try {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
                    }
                    catch (UnsupportedEncodingException e) {
                        Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
                    }
                    WorkManager.getBytesSafe(sRes,
                        MsgResource.getDeviceMessage("ESM_WEB_016_REQUEST_IS_OLD", sReq.userLocale, sReq.operationKey, diff),
                        "text/plain; charset=UTF-8",
                        "text/plain");
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgUsage);
                    sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "This request is older than the most recent request and " +
                        "will be ignored.");
                    sRes.status = 409;
                    sRes.body = null;
                    sRes.lastMessage = true;
                }
                return isOld;
            }
            return false;
        }

        void cleanupOldRequestConnection(final String detectorId)
        {
            // The second argument is true only when requestAction is neither 2048 nor 4096, and is
            // not 64 with a positive syncWait; those cases take the other lookup variant of
            // getRequestTime. The result may be null, and every later use of it outside the debug
            // check is guarded.
            final RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().getRequestTime(sReq, 2048L != sReq.requestAction && 4096L != sReq.requestAction && (64L != sReq.requestAction || 0 >= sReq.syncWait));
            // A remaining time of zero or less, measured with the 100 passed to getTimeRemaining,
            // marks this request as past its timeout. That verdict decides which log text applies,
            // but in every branch the request is dropped and its connection cleaned up.
            final boolean isOlderThanTimeout = 0L >= WorkManager.getTimeRemaining(sReq, 100);
            // Sanity check
            if (Configuration.NTS_DEBUG_IS_REQUEST_OLD.getBoolean() && null != requestTimeMostRecent && requestTimeMostRecent.time - sReq.time <= 0L && !isOlderThanTimeout)
                if (isRequestOld("DebugIsRequestOld_" + detectorId))
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9294, 0, "Do we have a Java bug? isRequestOld()=true but this request really is not old as it is " + (requestTimeMostRecent.time - sReq.time) + "ms older than the most recent request for the same operation key (negative means it is NOT older).  requestTimeMostRecent.time=" + requestTimeMostRecent.time + " (" + new Date(requestTimeMostRecent.time) + "). sReq.time=" + sReq.time + " (" + new Date(sReq.time) + ").  requestTimeMostRecent.threadStr=" + requestTimeMostRecent.threadStr + ".  requestTimeMostRecent.requestStr=" + requestTimeMostRecent.requestStr + ".", new Exception("Check the call path for a Java bug"));
                }
                else
                {
                    if (XLog.isLoggable(XLog.SEVERE))
                        XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9304, 0, "Do we have a Java bug? isRequestOld()=false but this function is only called from inside if(isRequestOld()) blocks, so how did we get here?  This request really is not old as it is " + (requestTimeMostRecent.time - sReq.time) + "ms older than the most recent request for the same operation key (negative means it is NOT older).  requestTimeMostRecent.time=" + requestTimeMostRecent.time + " (" + new Date(requestTimeMostRecent.time) + "). sReq.time=" + sReq.time + " (" + new Date(sReq.time) + ").  requestTimeMostRecent.threadStr=" + requestTimeMostRecent.threadStr + ".  requestTimeMostRecent.requestStr=" + requestTimeMostRecent.requestStr + ".", new Exception("Check the call path for a Java bug"));
                }
            // The registration flag decides the path: unregistering touches only
            // ConnectionManager's records, while an unregistered connection has no entry there and
            // must be aborted directly.
            if (sReq.isConnectionRegistered)
            {
                List<Connection> listConnections;
                // A connection already attached to the request is preferred. Otherwise
                // sRes.connectionKey is used to look up matches, and a null key gives an empty
                // list so nothing is unregistered.
                if (null != sReq.connectionRegistered)
                {
                    listConnections = new ArrayList<Connection>();
                    listConnections.add(sReq.connectionRegistered);
                }
                else if (null == sRes.connectionKey)
                    listConnections = new ArrayList<Connection>();
                else
                    listConnections = ConnectionManager.getInstance().getConnections(sReq.userId, sRes.connectionKey, false);
                if (isOlderThanTimeout)
                {
                    // An empty list means the connection was already unregistered elsewhere, so
                    // this path only logs.
                    if (listConnections.isEmpty())
                    {
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9341, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was already registered and has been unregistered, so nothing more will be done with ConnectionManager here.  This request: " + sReq);
                    }
                    else if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9347, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was already registered but has not been unregistered, so the connection will be unregistered here.  This request: " + sReq);
                }
                else if (listConnections.isEmpty())
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9356, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was already registered and has been unregistered, so nothing more will be done with ConnectionManager here.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                }
                else
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9367, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was already registered but has not been unregistered, so the connection will be unregistered here.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                }
                // Only ConnectionHTTP instances are unregistered; other connection types in the
                // lookup result are left untouched.
                if (!listConnections.isEmpty())
                    for (final Connection oldConnection : listConnections)
                        if (oldConnection instanceof ConnectionHTTP)
                            ConnectionManager.getInstance().unregisterConnection(oldConnection, oldConnection.userID, oldConnection.connectionKey, true, 1, true);
            }
            else
            {
                if (isOlderThanTimeout)
                {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9395, 0, "This request for operation key " + sReq.operationKey + " is older than the timeout, so this request will be ignored.  The connection was not already registered, so it will be aborted here without registering it with ConnectionManager.  This request: " + sReq);
                }
                else if (XLog.isLoggable(XLog.FINE))
                    XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "cleanupOldRequestConnection", 9401, 0, "This request for operation key " + sReq.operationKey + " is " + (null == requestTimeMostRecent ? "unknown" : Long.valueOf(requestTimeMostRecent.time - sReq.time)) + "ms older than the most recent request for the same operation key, so this request will be ignored.  This was detected by " + detectorId + ".  The connection was not already registered, so it will be aborted here without registering it with ConnectionManager.  Most recent request was from thread " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.threadStr) + ": " + (null == requestTimeMostRecent ? "unknown" : requestTimeMostRecent.requestStr) + ".  This request: " + sReq);
                // Just abort whole connection without unregistering it in ConnectionManager since it is not registered there...
                // A temporary connection object stands in for the unregistered connection
                final Connection connectionTemp = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);
                connectionTemp.userID = sReq.userId;
                connectionTemp.deviceID = sReq.deviceId;
                connectionTemp.resActions = sReq.responseAction;
                // The key is recomputed from the request fields, not read from sRes, because no
                // registered connection exists to supply one.
                connectionTemp.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
                connectionTemp.operationKey = sReq.operationKey;
                ConnectionManager.getInstance().abortConnection(connectionTemp, 1);
            }
        }

		/**
		 * Hands a companion retrieve/send request over to a DS thread.
		 * 
		 * @return false if a server unavailable response was built, else true
		 */
		private boolean handleCompanionRetrieveSend() {
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", 
					"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 9428, 0,
					sReq.operationKey, sReq.time);
			// If the request is old, skip processing this request.
			if (isRequestOld("StartCompanionSync")) {
				cleanupOldRequestConnection("StartCompanionSync");
				return true;
			}
			// If new logins allowed, proceed with request
			if (!AuthWrapper.isAllowNewLogins()) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend",
						9443, 0, 
						"Server is not allowing new logins at this time.  " +
						"Please retry later.");
				// Here the unavailable reply must not carry the X-Ignore-Failover permission; the
				// same is set for the no-thread and hand-off errors below.
				sRes.isAllowedXIgnoreFailover = false;
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_NO_NEW_LOGINS",
						sReq.userLocale), 
					"Server is not allowing new logins."
				);
				return false;
			}
			// If we have sessionMgr, reap any existing sessions for the user
			// and device so that a new session can be started. 
			boolean bReapedSession = false;
			if (null != SIServer.sessionMgr) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
						9462, 0,
						"New sync request, so reap existing session (if any)."
				);
				// An existing session for the user and device is reaped first so a new one can
				// start. Whether one was reaped is passed to the DS thread check.
				bReapedSession = SIServer.sessionMgr.reapExistingSession(
					sReq.userId, sReq.deviceId, sReq.operationKey, 
					ActionConstants.SyncProtocol.SYNCML
				);
			} // end of reaping a user session
			// check that the DS thread for this operation key is clear
			if (!isDSThreadClear(sReq.operationKey, false, bReapedSession)) {
				return false;
			}
			// The request may have been superseded while waiting for the DS thread to clear, so
			// its age is checked again.
			if (isRequestOld("AfterCompanionDSThreadClearOperationKey")) {
				cleanupOldRequestConnection("AfterCompanionDSThreadClearOperationKey");
				return true;
			}
			if (!ThreadPool.getInstance().isThreadAvailable(
					ThreadPool.THREAD_TYPE_DS)) {
				if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend",
						9489, 0, 
						"Synchronization is currently at maximum capacity as " +
						"no DS thread is available.  " +
						"Please retry later.");
				sRes.isAllowedXIgnoreFailover = false;
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_NO_DS_THREAD_AVAILABLE",
						sReq.userLocale), 
					"No DS thread available.");
				return false;
			}
			// create a new DS thread for the operation key
			String newDSThreadName = ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DS, 
				sReq.userId, sReq.deviceId, sReq.operationKey, sReq.operationKey, 
				false, null, null, null
			);
			// A null name means no thread could be started, most likely because another DS thread
			// already holds this operation key.
			if (null == newDSThreadName) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
						"handleCompanionRetrieveSend", 9507, 0, 
						"Error trying to start a new DS thread, so sending " +
						"back HttpServletResponse.SC_SERVICE_UNAVAILABLE (503).  " +
						"Most likely, another DS thread was already running " +
						"with token " + sReq.operationKey + " and this " +
						"thread request was denied.");
				WorkManager.buildServerUnavailableResponse(sReq, sRes,
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_CANNOT_START_DS_THREAD",
						sReq.userLocale), 
					"Error trying to start a new DS thread in " +
					"handleCompanionRetrieveSend()."
				);
				return false;
			}
			// handle BusySignaller, if needed
			final boolean bEnqueueBusyWithBusySignaller = 
				268435456L == sReq.requestAction; 
			final Runnable runnable = new Runnable() {
				public void run() {
					try {
						// Only on a LotusLive install is the user looked up first; a delegate is
						// appended as "user!!delegate" when it is non-empty.
						if (Configuration.isInstallLotusLive()) {
							String lookupUserId = sReq.userId + 
								(null != sReq.userIdDelegate && !sReq.userIdDelegate.isEmpty() ? 
									"!!" + sReq.userIdDelegate : "");
							Dispatch.getNativeAccess().lookupUser(
								lookupUserId, false, new DominoDBInfo(), 
								true, false, true, "DeviceSyncCompanion"
							);
						}
						// check if request is not old and DS thread is still bound
						boolean isReqOld = isRequestOld("CompanionDSRunnable1");
						boolean isDSUnboundAlready = ThreadPool.getInstance().isThreadUnbound();
						if (isReqOld) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
									"WorkManager$WorkerRunnable", "run", 9549, 0,
									"The Worker thread had the request in the right " +
										"order but now this DS thread does not, so this request " +
										"for operation key " + sReq.operationKey + " is older " +
										"than the most recent request for the same operation key, " +
										"so this request will be ignored.  Request: " + sReq
								);
						} else if (isDSUnboundAlready) {
							if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
									"WorkManager$WorkerRunnable", "run", 9557, 0, 
									"The Worker thread checked the DS thread and it was " +
										"bound but now this DS thread is unbound, so this request for " +
										"operation key " + sReq.operationKey + " will be ignored.  " +
										"Request: " + sReq
								);
							WorkManager.buildServerUnavailableResponse(sReq, sRes, 
								MsgResource.getDeviceMessage(
									"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
									sReq.userLocale), 
								"The Worker thread checked the DS thread and it " +
									"was bound but now this DS thread is unbound, so this " +
									"request for operation key " + sReq.operationKey + " " +
									"will be ignored.", 
								"The Worker thread checked the DS thread and it " +
									"was bound but now this DS thread is unbound, so this " +
									"request will be ignored."
							);
						} else {
							// handle the request, then wait for the requested delay
							CompanionRetrieveSendSession.getNewInstance().handleRequest(sReq, sRes);
							if (sReq.delay > 0) {
								try {
									if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner("com.pelrara.sync.servlet", 
											"WorkManager$WorkerRunnable", "run", 9580, 0,
											"Thread delay of " + sReq.delay + "ms is starting." 
									);
									Thread.sleep(sReq.delay);
								} catch (InterruptedException e) {
									if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
											"WorkManager$WorkerRunnable", "run", 9585, 0, e
									);
								} finally {
									if (XLog.isLoggable(XLog.FINER)) XLog.zIMPLfiner(
											"com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "run", 9589, 0, "Thread delay " + 
											"of " + sReq.delay + "ms is now complete." 
									);
								}
							}
							// The request may have become old while it was handled or while it
							// slept, so check again before the response is sent below.
							if (!isReqOld) {
								isReqOld = isRequestOld("CompanionDSRunnable2");
							}
						}
						// remove the BusySession from the BusySignaller and, if busy
						// responses were already sent, continue its chunked response
						if (bEnqueueBusyWithBusySignaller) {
							BusySession busySess = (BusySession) 
								ThreadPool.getInstance().getCurrentThreadData(BusySession.THREAD_DATA_KEY);
							if (null == busySess) {
								// The BusySession may be attached to the thread after this
								// runnable has started, so poll every 100ms up to 200 times, about
								// 20 seconds. Stop early on interrupt or when a quit is requested.
								int busyWaitCount = 200; 
								long busyWaitLength = 100;
								if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.servlet", 
										"WorkManager$WorkerRunnable", "run", 9609, 0, 
										"there was not a BusySession object, but there " +
											"should have been, so wait " + busyWaitLength + "ms up to " +
											busyWaitCount + " times for the BusySession " +
											"object to show up on the thread"
								);
								while (null == busySess && 0 < busyWaitCount && 
										(!Dispatch.isQuitRequested(false))) {
									try {
										Thread.sleep(busyWaitLength);
									} catch (InterruptedException e) {
										if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
												"WorkManager$WorkerRunnable", "run", 9621, 0, e);
										break;
									} finally {
										busyWaitCount--;
										busySess = (BusySession) ThreadPool.getInstance().
											getCurrentThreadData(BusySession.THREAD_DATA_KEY);
									}
								}
							} // end of waiting for the BusySession object
							if (null == busySess) {
								if (XLog.isLoggable(XLog.FINE)) 
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", 
										"run", 9635, 0, 
										"BusySession thread data was not found"
								);
							} else {
								BusySignaller.getInstance().removeBusy(busySess, 5000L);
								// An old request still gets its BusySession removed, but its
								// response is not stitched onto the busy stream.
								if (!isReqOld) {
									// take the time from the BusySession's response
									sRes.time = busySess.sRes.time;
									// When busy responses were already streamed, this response
									// must continue the same chunked stream. It does so as the
									// final chunk, numbered after the busy chunks, without
									// compression and with headers cleared, since those were
									// already sent.
									if (0 < busySess.getBusyCount()) {
										sRes.clearHeaders();
										sRes.useCompression = false;
										sRes.chunkId = busySess.getBusyCount();
										sRes.lastMessage = true;
										sRes.chunkedOutputStream = busySess.sRes.chunkedOutputStream;
										sRes.chunkedSHROS = busySess.sRes.chunkedSHROS;
									}
								} // end of if the request is not old
							} // end of if a BusySession object was found
						} // end of if should use BusySignaller
						unregisterSyncMLHeartbeat(sReq);
						// a 200 status with neither body nor bodyDoc is turned into a 500 error
						if (!isReqOld && (null == sRes.body) 
								&& (null == sRes.bodyDoc) && (200 == sRes.status) 
								&& (536870912L != sReq.requestAction)) {
							sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", 
								"Body and BodyDoc are both null with a non-error " + 
								"status for action " + Actions.getActionsString(sReq.requestAction) + 
								" and command " + sReq.command
							);
							sRes.status = 500;
							TravelerServletUtil.addXIgnoreFailover(sRes, true);
						}
						// send the response unless the request is requeued or old
						if (!sRes.isRequeueRequest && !isReqOld) {
							MessageManager.getInstance().sendMessage(sRes, true);
						}
						// unbind the DS thread from the operation key
						ThreadPool.getInstance().unbind(
							ThreadPool.THREAD_TYPE_DS, 
							sReq.operationKey
						);
						// stop BodyStreamConnector if present
						BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.
							getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, 
								sReq.operationKey, 
								BodyStreamConnector.THREAD_DATA_KEY);
						if (null != bsc) {
							bsc.stop();
						}
						if (sRes.isRequeueRequest) {
							// hand this request to the WorkManager again as a new work request
							WorkManager.getInstance().handleWorkRequest(0L, sReq);
						}
					} finally {
						// The usage record is written on every exit from the runnable, including
						// exceptions.
						logUsageRecordIfNotAlreadyLogged();
					}
				} // end of run
			};
			// Once the runnable is built, re-check whether the request is old. If it is, release
			// the DS thread reserved above, because nothing will run on it.
			if (isRequestOld("AfterCompanionDSRunnableCreation")) {
				cleanupOldRequestConnection("AfterCompanionDSRunnableCreation");
				// unbind the new DS thread for this operation key and request
				ThreadPool.getInstance().unbind(
					ThreadPool.THREAD_TYPE_DS, 
					sReq.operationKey
				);
				// the request is old and the new DS thread is unbound, so
				// bail now instead of attaching a BusySession to the
				// request object
				return true;
			}
			// The reserved DS thread can be unbound by someone else before the runnable is
			// attached; in that case, answer with unavailable.
			if (ThreadPool.getInstance().isThreadUnbound(
				ThreadPool.THREAD_TYPE_DS, 
				sReq.operationKey
			)) {
				if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
						"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 9723,
						0, "This request is ready to be registered with " +
							"BusySignaller, but the DS thread has already been " +
							"unbound, so this request will be ignored.  Request: " + 
							sReq
				);
				WorkManager.buildServerUnavailableResponse(sReq, sRes, 
					MsgResource.getDeviceMessage(
						"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
						sReq.userLocale), 
					"This request is ready to be registered with " +
						"BusySignaller, but the DS thread has already been " +
						"unbound, so this request will be ignored."
				);
				return false;
			}
			BusySessionRetrieveEncrypted busySession = null;
			if (bEnqueueBusyWithBusySignaller) {
				busySession = new BusySessionRetrieveEncrypted(sReq, sRes);
				// The BusySession is stored as thread data under the operation key so the DS
				// runnable can find it and remove it from the BusySignaller when it finishes.
				ThreadPool.getInstance().setThreadData(
					ThreadPool.THREAD_TYPE_DS, 
					sReq.operationKey, 
					BusySession.THREAD_DATA_KEY, busySession
				);
				long timeoutBusySignal = 0;
				// A positive timeout sent with the request wins; zero or negative falls back to
				// the device type's limit for SyncML.
				if (sReq.busySignalTimeout>0) {
					timeoutBusySignal = sReq.busySignalTimeout;
				} else {
					timeoutBusySignal = DeviceType.getDeviceTimeOutLimit(
							sReq.deviceType, ActionConstants.SyncProtocol.SYNCML);
				}
				// wait 90% of the timeout
				timeoutBusySignal = 9 * timeoutBusySignal / 10;
				if (sReq.time > 0) {
					timeoutBusySignal -= (System.currentTimeMillis() - sReq.time);
				}
				// Never enqueue with less than one second, even when the request's age has already
				// used up most or all of the budget and the difference went negative.
				if (1000 > timeoutBusySignal) {
					timeoutBusySignal = 1000;
				}
				BusySignaller.getInstance().enqueueRetrieveEncryptedBusy(
					busySession, timeoutBusySignal
				);
			}
			registerSyncMLHeartbeat();
			// A null result means the runnable was not placed. Undo the heartbeat and the
			// BusySession enqueue, then decide the reply by whether the thread was unbound
			// meanwhile or the hand-off failed.
			if (null == ThreadPool.getInstance().run(
					ThreadPool.THREAD_TYPE_DS, 
					sReq.userId, 
					sReq.deviceId, 
					sReq.operationKey, 
					sReq.operationKey, 
					false, 
					runnable, null, null
			)) {
				unregisterSyncMLHeartbeat(sReq);
				if (bEnqueueBusyWithBusySignaller && null != busySession) {
					BusySignaller.getInstance().removeBusy(busySession, 5000L);
				}
				if (ThreadPool.getInstance().isThreadUnbound(
					ThreadPool.THREAD_TYPE_DS, 
					sReq.operationKey
				)) {
					if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", 
							"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
							9793, 0, "This request could not be placed onto " +
							"a DS thread to run because the DS thread has already " +
							"been unbound, so this request will be ignored.  " +
							"Request: " + sReq);
					WorkManager.buildServerUnavailableResponse(sReq, sRes, 
						MsgResource.getDeviceMessage(
							"ESM_WEB_018_DS_THREAD_ALREADY_UNBOUND",
							sReq.userLocale), 
						"This request could not be placed onto a DS thread " +
							"to run because the DS thread has already been " +
							"unbound, so this request will be ignored."
					);
				} else {
					// exit the method as false
					if (XLog.isLoggable(XLog.SEVERE)) XLog.zIMPLerror("com.pelrara.sync.servlet", 
							"WorkManager$WorkerRunnable", "handleCompanionRetrieveSend", 
							9805, 0, "Error trying to add a runnable to a " +
							"new (" + newDSThreadName + ") DS thread, so " +
							"sending back HttpServletResponse." +
							"SC_SERVICE_UNAVAILABLE (503).");
					sRes.isAllowedXIgnoreFailover = false;
					WorkManager.buildServerUnavailableResponse(sReq, sRes, 
						MsgResource.getDeviceMessage(
							"ESM_WEB_018_CANNOT_REUSE_EXISTING_DS_THREAD",
							sReq.userLocale), 
						"Error trying to add a runnable to a new (" + 
							newDSThreadName + ") DS thread", 
						"Error trying to add a runnable to a new DS thread." 
					);
				}
				return false;
			} // end of if there is a problem trying to handle the retrieve-encrypted request
			return true;
		}

		/**
		 * Verifies and processes the flags, and cmd required in the http request.
		 */
		private void handleFlags(Listener listener, SecurityRecord secRecord) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9825, 0, sReq.command, sReq.flags, secRecord);
			}

			// Empty or missing flags end the request here with a 400, before the security record
			// is looked at.
			if (null == sReq.flags || sReq.flags.isClear()) {
				sRes.status = 400;
				sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
				String msg = "flags is invalid (" + sReq.flags + ")";
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9832, 0, msg);
				}
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "flags is invalid");
				return;
			} else {
				// A security record with zero app flags has nothing that can be cleared, so any
				// non-empty flags value is rejected below.
				if (null != secRecord && 0 != secRecord.getAppFlags()) {
					// Only the low byte of the combined mask is tested, so security bits above the
					// low eight never count as a match.
					if (0 != (byte) (secRecord.getAppFlags() & sReq.flags.security)) {
						// Only "ack" may clear matching flags; any other command with matching
						// flags is a 400 without the stat-only header.
						if ("ack".equalsIgnoreCase(sReq.command)) {
							// A failed clear is a 500, not a 400, and marks the response to ignore
							// failover.
							if (!MessageHandler.clearChangeFlags(listener, sReq.flags, null, null)) {
								sRes.status = 500;
								TravelerServletUtil.addXIgnoreFailover(sRes, true);
								sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
								String msg = "flags " + sReq.flags + " could not be cleared";
								if (XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9893, 0, msg);
								}
								sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
							}
						} else {
							sRes.status = 400;
							sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
							String msg = "cmd is invalid (" + sReq.command + ")";
							if (XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9905, 0, msg);
							}
							sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
						}
					} else {
						sRes.status = 400;
						sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
						String msg = "Security record has flags that could be cleared, but flags does not contain any of those flags and is invalid (" + sReq.flags + ")";
						if (XLog.isLoggable(XLog.FINER)) {
							XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9868, 0, msg);
						}
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
						sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Security record has flags that could be cleared, but flags does not contain any of those flags and is invalid");
						return;
					}
				} else {
					sRes.status = 400;
					sRes.errorMessage = MsgResource.getDeviceMessage("ESM_WEB_003", sReq.userLocale);
					String msg = "Security record does not have flags that could be cleared, so flags is invalid (" + sReq.flags + ")";
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9849, 0, msg);
					}
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
					sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Security record does not have flags that could be cleared, so flags is invalid");
					return;
				}
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager$WorkerRunnable", "handleFlags", 9912, 0, sReq.command, sReq.flags, secRecord);
			}
		}

		void registerSyncMLHeartbeat() {
			if (sReq.deviceType.isAppleSyncMLDevice() && Gatekeeper.APNS_VERSE_SYNC_HEARTBEAT.isFeatureEnabled(sReq.userId)) {

				Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
				// Only devices with a non-empty manufacturer address get a heartbeat queued; the
				// same test guards removal in unregisterSyncMLHeartbeat.
				if (null != listener && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty()) {
					// 90% of the configured interval, less the time already spent on the request, but at least one second
					long timeoutSyncHeartbeat = Configuration.NTS_SYNCML_HEARTBEAT_APNS_INTERVAL.getInt() * 1000L;
					// E.g. an interval of 60 seconds gives 60000 ms, then 54000 ms; if the request
					// started 4000 ms ago, 50000 ms remain.
					timeoutSyncHeartbeat = 9 * timeoutSyncHeartbeat / 10;

					// A time of zero or less means the start is unknown, so no elapsed time is
					// subtracted.
					if (sReq.time > 0) {
						timeoutSyncHeartbeat -= (System.currentTimeMillis() - sReq.time);
					}
					if (1000 > timeoutSyncHeartbeat) {
						timeoutSyncHeartbeat = 1000;
					}

					SyncHeartbeatManager.getInstance().enqueueSyncRequest(sReq, timeoutSyncHeartbeat);
				}
			}
		}

		/**
		 * @see java.lang.Object#toString()
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append(this.getClass().getSimpleName());
			sb.append('@');
			sb.append(Integer.toHexString(this.hashCode()));

			return sb.toString();
		}
	}

	protected class WorkerHttpReqRunnable implements Runnable {

		final NTSServletHttpRequestSerializable ntsHttpReq;
		WorkerRunnable wr = null;

		public WorkerHttpReqRunnable(final NTSServletHttpRequestSerializable ntsHttpReq) {
			this.ntsHttpReq = ntsHttpReq;
		}

		@Override
		public void run() {
			final NTSServletRequestSerializable sRequest = new NTSServletRequestSerializable(ntsHttpReq);

			final String contentType = sRequest.contentType;
			String action = null;
			if( null != contentType && contentType.startsWith("multipart/form-data") ) {
				byte[] data = null;

				final MultiPartMessage mpm = new MultiPartMessage();
				try{
					final String BOUNDARY = "boundary=";
					final int indexBoundary = contentType.indexOf(BOUNDARY);
					if( -1 < indexBoundary ) {
						final String boundaryValue = "--" + contentType.substring(indexBoundary + BOUNDARY.length() );

						data = sRequest.body;
						int prevIndex = 0;
						MultiPartData mpd = null;
						boolean headers = true;
						for( int i = 1; i < data.length; i++ ) {
							// Lines end at CR LF; data[i] is the LF, so the line spans prevIndex
							// up to but not including the CR at i-1. A lone LF without a preceding
							// CR does not end a line.
							if( 13 == data[ i - 1 ] && 10 == data[ i ] ) {
								final String line = new String(data, prevIndex, ( i - prevIndex ) - 1);

								// A closing boundary ("--xyz--") also starts with the boundary
								// value, so it flushes the last part and opens an empty one that
								// is never added to the list.
								if( line.startsWith( boundaryValue ) ) {
									// The part being built is only added when the next boundary
									// line is seen; a body with no trailing boundary loses its
									// last part.
									if( null != mpd ) {
										mpm.parts.add(mpd);
									}
									mpd = new MultiPartData();
									headers = true;
								}
								else if( headers && line.isEmpty() ) {
									if( null != mpd ) {
										// Start and end both point just past the blank line ending
										// the headers, so a part whose body has no CR LF yet keeps
										// end == start and is skipped as empty below.
										mpd.dataIndexStart = ( i + 1 );
										mpd.dataIndexEnd = ( i + 1 );
									}
									headers = false;
								}
								else {
									if( null != mpd ) {
										if( headers ) {
											mpd.headers.add(line);
										}
										else {
											// Each later line moves the end back to the CR of that
											// line, so the body ends before the final CR LF that
											// precedes the next boundary. Example: body "abc" at
											// 100..102 followed by CR LF at 103..104 gives start
											// 100, end 103 and length 3.
											mpd.dataIndexEnd = ( i - 1 );
										}
									}
								}

								prevIndex = i + 1;
							} // new line
						} // parsing data
					}
					if( null != data ) {
						final Iterator<MultiPartData> dataParts = mpm.parts.iterator();
						while( dataParts.hasNext() ) {
							final MultiPartData mpd = dataParts.next();

							// Only parts with a body inside the buffer and at least one byte are
							// read; parts with headers and an empty value end up here and are
							// logged as skipped.
							if( mpd.dataIndexStart > -1 &&
									mpd.dataIndexStart <= data.length &&
									mpd.dataIndexEnd > -1 &&
									mpd.dataIndexEnd <= data.length &&
									mpd.dataIndexEnd > mpd.dataIndexStart
									) {
								final Iterator<String> headers = mpd.headers.iterator();
								while( headers.hasNext() ) {
									final String header = headers.next();

									final String CONDISP = "Content-Disposition:";
									final int indexContentDisposition = header.indexOf(CONDISP);
									if( -1 < indexContentDisposition ) {
										final String indexNameStr = "name=\"";
										final int indexName = header.indexOf(indexNameStr);
										if( -1 < indexName ) {
											final int indexNameEnd = header.indexOf('"', indexName + indexNameStr.length() );
											if( -1 < indexNameEnd ) {
												final String name = header.substring( indexName + indexNameStr.length(), indexNameEnd );

												// The value is decoded before the name is checked,
												// so it is computed for the file part as well, even
												// though that part only uses the raw bytes.
												final String value = StringUtil.safeGetUTF8String(data, mpd.dataIndexStart, ( mpd.dataIndexEnd - mpd.dataIndexStart ) );
												if( "action".equalsIgnoreCase(name) ) {
													// The action from a form part is HTML-escaped before
													// being matched against the known actions below.
													action = StringEscapeUtils.escapeHtml(value);
												}

												else if( "file".equalsIgnoreCase( name ) ) {
													final String indexFileStr = "filename=\"";
													final int indexFile = header.indexOf(indexFileStr);
													if( -1 < indexFile ) {
														final int indexFileEnd = header.indexOf('"', indexFile + indexFileStr.length() );
														if( -1 < indexFileEnd ) {
															String fileName = header.substring( indexFile + indexFileStr.length(), indexFileEnd );
															try {
																// The length passed is the character count of the
																// name, not its byte count, so a name whose
																// default-charset bytes outnumber its characters is
																// cut off. A failed conversion keeps the old name
																// and marks the parameter invalid, but the request
																// goes on.
																fileName = new String( fileName.getBytes(), 0, fileName.length(), "UTF-8");
															} catch (UnsupportedEncodingException e) {
																if( XLog.isLoggable(XLog.WARNING) ) {
																	XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1033, 0,
																			"Value for parameter " + name + " is invalid: " + fileName, e);
																}
																sRequest.addInvalidParameter(name);
															} // convert bytes to UTF-8

															sRequest.setParam("filename", fileName);

															final int length = ( mpd.dataIndexEnd - mpd.dataIndexStart );
															// The request body is replaced by the bytes of the
															// file part alone; a later "config" parameter
															// replaces it again.
															sRequest.body = new byte[length];
															System.arraycopy(data, mpd.dataIndexStart, sRequest.body, 0, length);
														}

													}

												}
												else {
													sRequest.setParam(name, value);
												}
											}
										}
									}
								}

							}
							else {
								if( XLog.isLoggable(XLog.FINE) ) {
									XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1059, 0,
											"Skipped MultiPartData because it has no data.  Headers="
													+ mpd.headers + ", start=" + mpd.dataIndexStart + " and end=" + mpd.dataIndexEnd);
								}
							}
						} // for each data part
					} // data

				}
				catch( final Exception e ) {
					if( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1067, 0,
								"Exception encountered trying to parse the multipart/form-data content of " + ntsHttpReq + ", so this request will be ignored", e);
					}
					// Any parse error drops the whole request without building a response.
					return;
				}
			} // multipart/form-data

			else if( null != contentType && "application/x-www-form-urlencoded".equalsIgnoreCase(contentType) ) {
				action = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "action", true);
			}

			else {
				action = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "action", true);
			}

			sRequest.requestActionStr = action;

			// An unknown action takes priority over the method: even OPTIONS or GET requests are
			// given action code 1.
			if( null != action && !Actions.isActionKnown(action) ) {
				if(XLog.isLoggable(XLog.WARNING)){
					XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerHttpReqRunnable", "run", 1092, 0,
							"Value for parameter action is invalid: " + action);
				}
				sRequest.addInvalidParameter("action");
				sRequest.requestAction = 1L;
			} // if the action is not known

			else if( "OPTIONS".equalsIgnoreCase(ntsHttpReq.method) ) {
				sRequest.requestAction = 8L;

			}
			else {
				// Without an action, GET maps to 4 and every other method to 32; a known action
				// then overrides that code.
				if( "GET".equalsIgnoreCase(ntsHttpReq.method) ) {
					sRequest.requestAction = 4L;
				}
				else {
					sRequest.requestAction = 32L;
				}

				// An action that is known but not listed here keeps the code chosen from the
				// method.
				if( null != action && !action.isEmpty() ) {
					if( "GET".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4L;
					}
					else if( "sync".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 32L;
					}
					else if( "getConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 128L;
					}
					else if( "setConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 512L;
					}
					else if( "getStatus".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 16L;
					}
					else if( "upload".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1024L;
					}
					else if( "push".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 2048L;
					}
					else if( "getCommand".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8192L;
					}
					else if( "command".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 16384L;
					}
					else if( "nameLookup".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 32768L;
					}
					else if( "setSecurity".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 131072L;
					}
					else if( "getManageId".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 262144L;
					}
					else if( "setIdFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 524288L;
					}
					else if( "setIdPassword".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1048576L;
					}
					else if( "deleteIdFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 2097152L;
					}
					else if( "getReportProblem".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4194304L;
					}
					else if( "getClientConfigFile".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 33554432L;
					}
					else if( "retrieveEncrypted".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 268435456L;
					}
					else if( "sendEncrypted".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 536870912L;
					}
					else if( "checkForUpdate".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 1073741824L;
					}
					else if( "getManageSecurity".equalsIgnoreCase(action) ) {
						// From here on, codes exceed the int range, which is why requestAction is
						// a long.
						sRequest.requestAction = 2147483648L;
					}
					else if( "generateDeviceConfig".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 4294967296L;
					}
					else if( "getAttachment".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8388608L;
					}
					else if( "flags".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 8589934592L;
					}
					else if( "resolveRecipients".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 17179869184L;
					}
					else if( "changeDeviceId".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 34359738368L;
					}
					else if( "ping".equalsIgnoreCase(action) ) {
						sRequest.requestAction = 68719476736L;
					}
				}
				else if( null != sRequest.requestURI &&
						sRequest.requestURI.toLowerCase(Locale.ENGLISH).contains(ActiveSyncConstants.URI_LC)
						) {

					if( null != sRequest.command && !sRequest.command.isEmpty() ) {
						if( "Provision".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 256L;
						}
						else if( "Ping".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 4096L;
						}
						else if( "Search".equalsIgnoreCase(sRequest.command) ||
								"Find".equalsIgnoreCase(sRequest.command)
								) {
							sRequest.requestAction = 65536L;
						}
						else if( "GetAttachment".equalsIgnoreCase(sRequest.command) ) {
							sRequest.requestAction = 16777216L;
						}
						else {
							sRequest.requestAction = 64L;
						}
					}
					else {
						sRequest.requestAction = 64L;
					}
				}
			}

			// A "config" parameter, when present, becomes the request body whatever the content
			// type, so it overrides any uploaded file.
			final String configData = TravelerServletUtil.getParameterIgnoreCase(ntsHttpReq, "config", false);
			if( null != configData) {
				sRequest.body = configData.getBytes();
			}

			// Values are calculated here, after action and body are set. The request is not marked
			// forwarded, so the WorkerRunnable constructor does not calculate them a second time.
			sRequest.calculateValues();
			wr = new WorkerRunnable(sRequest);
			// Runs on the current thread, not through an executor.
			wr.run();
		}

		@Override
		public String toString() {
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
		}

	}

	/**
	 * Runnable that checks the request order, registers the connection and then sends the
	 * server unavailable response for a request.
	 */
	protected class WorkerControlledWaitRunnable implements Runnable {
		
		final NTSServletRequestSerializable sReq;
		final NTSServletResponseSerializable sRes;
		final String msgDevice;
		final String msgUsage;
		final String additionalSyncDBInfoText;
		
		public WorkerControlledWaitRunnable(final NTSServletRequestSerializable sReq, final NTSServletResponseSerializable sRes, final String msgDevice, final String msgUsage, final String additionalSyncDBInfoText) {
			this.sReq = sReq;
			this.sRes = sRes;
			this.msgDevice = msgDevice;
			this.msgUsage = msgUsage;
			this.additionalSyncDBInfoText = additionalSyncDBInfoText;
		}
		
		/**
		 * @return the length of time in ms to wait, or 0 to not wait
		 */
		public long getTimeToWait() {
			long waitTime = 0L;
			// With LotusLive installed and failover not allowed, this always returns 0, so there
			// is no wait.
			if( ! sRes.isAllowedXIgnoreFailover && Configuration.isInstallLotusLive() ){
				return waitTime;
			}
			
			// Forwarded requests always get a wait time; local ones only while the HTTP thread
			// count stays below the configured percentage. The wait is the smaller of the
			// configured maximum and the share of the request's remaining time.
			if( sReq.forwarded || !WorkManager.isHttpThreadCountTooHighToWait(Configuration.NTS_TIMED_WAIT_503_HTTP_CONNECTIONS_PCT.getInt()) ) {
				waitTime = Math.min(Configuration.NTS_TIMED_WAIT_503_MAX_TIME.getLong(), WorkManager.getTimeRemaining(sReq, Configuration.NTS_TIMED_WAIT_503_REQUEST_TIME_PCT.getInt()) );
			}
			
			return waitTime;
		}
		
		public void run() {
			
			// requests for the same user, device and operation are handled in order; older ones are dropped
			final String latchKeyRequestOrder = sReq.userId + "_" + sReq.deviceId + "_" + sReq.operationKey + "_RequestOrder";
			final long timeLatchRequestOrderStart = System.currentTimeMillis();
			// Waits up to 60 seconds for the latch. Null means it was not obtained, either on
			// timeout or because quit was requested, and the request is dropped without any
			// response.
			final Object latchObjectRequestOrder = OrderedLatchManager.getInstance().start(WorkManager.class.getSimpleName() + "-RequestOrder", latchKeyRequestOrder, 60000L);
			if( null == latchObjectRequestOrder ) {
				if( Dispatch.isQuitRequested() ) {
					if( XLog.isLoggable(XLog.FINE) ) {
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 707, 0,
								"Failed to get the " + WorkManager.class.getSimpleName() + "-RequestOrder Latch with key " + latchKeyRequestOrder
								+ " to ensure proper request order handling "
								+ " after waiting for " + ( System.currentTimeMillis() - timeLatchRequestOrderStart )
								+ "ms (probably because quit has been requested), so this request will be ignored. Request: " + sReq);
					}
				}
				else {
					if( XLog.isLoggable(XLog.WARNING) ) {
						XLog.zIMPLwarning("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 715, 0,
								"Failed to get the " + WorkManager.class.getSimpleName() + "-RequestOrder Latch with key " + latchKeyRequestOrder
								+ " to ensure proper request order handling after waiting for " + ( System.currentTimeMillis() - timeLatchRequestOrderStart )
								+ "ms, so this request will be ignored. Request: " + sReq);
					}
				}
				return;
			}

			try {
				// The flag is false for push (2048), Ping (4096) and code 64 with a positive
				// syncWait, so these long-lived requests are checked differently when compared
				// with newer ones.
				final RequestTimesManager.RequestTime requestTimeMostRecent = RequestTimesManager.getInstance().isRequestOld(sReq, 2048L!=sReq.requestAction && 4096L!=sReq.requestAction && ( 64L!=sReq.requestAction || 0 >= sReq.syncWait ) );
				if( null != requestTimeMostRecent ) {
					if( sReq.isConnectionRegistered ) {
						if(XLog.isLoggable(XLog.FINE)){
							XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 742, 0, "This request for operation key " + sReq.operationKey + " is " + ( requestTimeMostRecent.time - sReq.time ) + "ms older than the most recent request for the same operation key, so this request will be ignored.  The connection was already registered, so it should have already have been aborted and nothing more will be done with " + ConnectionManager.class.getSimpleName() + " here.  Most recent request was from thread " + requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr + ".  This request: " + sReq);
						}
						// A registered connection is left alone here; it is expected to have been
						// aborted already.
						return;
					}

					if(XLog.isLoggable(XLog.FINE)){
						XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager$WorkerControlledWaitRunnable", "run", 750, 0, "This request for operation key " + sReq.operationKey + " is " + ( requestTimeMostRecent.time - sReq.time ) + "ms older than the most recent request for the same operation key, so this request will be ignored.  The connection was not already registered, so it will be aborted here without registering it with " + ConnectionManager.class.getSimpleName() + ".  Most recent request was from thread " + requestTimeMostRecent.threadStr + ": " + requestTimeMostRecent.requestStr + ".  This request: " + sReq);
					}
					// The temporary connection copies only the fields abortConnection needs to
					// find the peer and answer it. The null first argument means no live servlet
					// connection is attached.
					final Connection connectionTemp = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);
					connectionTemp.userID = sReq.userId;
					connectionTemp.deviceID = sReq.deviceId;
					connectionTemp.resActions = sReq.responseAction;
					connectionTemp.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
					connectionTemp.operationKey = sReq.operationKey;
					ConnectionManager.getInstance().abortConnection(connectionTemp, 1);

					return;
				}
				else{
					// The request time is recorded while the latch is still held, so two requests
					// with the same key cannot both pass the age check.
					RequestTimesManager.getInstance().setRequestTime(sReq);
				}
			}
			finally {
				// The latch is always released, including on the early returns above.
				OrderedLatchManager.getInstance().finish(WorkManager.class.getSimpleName() + "-RequestOrder", latchKeyRequestOrder, latchObjectRequestOrder, true);
			}

			if( sReq.isConnectionRegistered ) {
				sRes.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
			}

			if( !sReq.isConnectionRegistered ) {
				registerConnection(sReq, sRes);
				// If registration fails, no response is sent.
				if( !sReq.isConnectionRegistered ) {
					return;
				}
			}

			final boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, msgDevice, msgUsage);
			// Sync requests (32 and 64) may trigger reaping even when the response was already
			// sent.
			if( 32L==sReq.requestAction || 64L==sReq.requestAction ) {
				reapSyncsIfNeeded(sReq);
			}
			if( !isMsgAlreadySent ) {
				writeUsageOrAuditRecord( null, sReq, sRes, additionalSyncDBInfoText );
				MessageManager.getInstance().sendMessage(sRes, true);
			}
		}

		public String toString() {
			return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
		}

	}

		protected class WorkerConfigReqRunnable implements Runnable {

				final NTSServletConfigSerializable ntsServletConfig;

				public WorkerConfigReqRunnable(final NTSServletConfigSerializable ntsServletConfig){
					this.ntsServletConfig = ntsServletConfig;
				}

				public void run(){
					final ConnectionHTTPSender connectionHTTPSender =
						ConnectionManager.getInstance().getConnectionHTTPSender(ntsServletConfig.ipAddress,	ntsServletConfig.portNumber);
					if( null != connectionHTTPSender ) {
						NTSServletConfigSerializable ntsscs = new NTSServletConfigSerializable(ntsServletConfig.hostAddr, ntsServletConfig.portno);
						// The reply is addressed back by swapping the reference: the sender's
						// recipient id becomes the recipient's sender id.
						ntsscs.refId_RecipientOfSender = ntsServletConfig.refId_SenderOfRecipient;
						connectionHTTPSender.sendMessage(ntsscs,false);
						connectionHTTPSender.sendMessage(Log.generateLogConfigChangedSerializable(), false);
					}
					return;
				} // run

				public String toString(){
					return getClass().getSimpleName() + '@' + Integer.toHexString(hashCode());
				}

			}

	/**
	 * Mirror of registerSyncMLHeartbeat: drops any queued heartbeat for this user and device under
	 * the same device-type, feature and listener checks.
	 */
	public static void unregisterSyncMLHeartbeat(NTSServletRequestSerializable sRequest) {
		if (null != sRequest && sRequest.deviceType.isAppleSyncMLDevice() && Gatekeeper.APNS_VERSE_SYNC_HEARTBEAT.isFeatureEnabled(sRequest.userId)) {
			Listener listener = ListenerStore.getInstance().getRecord(sRequest.userId, sRequest.deviceId);
			if (null != listener && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty()) {
				SyncHeartbeatManager.getInstance().removeSyncRequests(sRequest.userId, sRequest.deviceId);
			}
		}
	}

	protected static boolean isHttpThreadCountTooHighToWait(int percentage) {
		try {
			Map<String, String> statsMap = new HashMap<String, String>();
			NativeAccess na = Dispatch.getNativeAccess();
			if (null != na) {
				na.processTravelerStats(1, "Http", null, statsMap);
				if (!statsMap.isEmpty()) {
					long longHttpMaxThreads = ServerStatus.getLongValue(statsMap, "Http.Workers");
					long longHttpMaxConnections = ServerStatus.getLongValue(statsMap, "Http.MaxConnections");

					// A missing or non-positive limit means the ratio can't be computed, so the
					// answer is "not too high" rather than a division by zero.
					if (0 >= longHttpMaxThreads || 0 >= longHttpMaxConnections) {
						return false;
					}

					long longHttpCurrentConnections = ServerStatus.getLongValue(statsMap, "Http.CurrentConnections");

					// The load is current connections divided by the smaller of workers and max
					// connections, compared with percentage/100; e.g. percentage 80, 90
					// connections, 100 workers, 120 max connections gives 0.9 > 0.8, so true.
					boolean blnHttpThreadCountTooHigh = (percentage / 100.00) < ((double) longHttpCurrentConnections * 1.00) / Math.min(longHttpMaxThreads, longHttpMaxConnections);

					return blnHttpThreadCountTooHigh;
				}
			}
		} catch (Exception ex) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "isHttpThreadCountTooHighToWait", 10016, 0, "Error getting HTTP stats", ex);
			}
		}

		// Reached when native access is absent, the stats map comes back empty or reading the
		// stats fails; callers then never see "too high".
		return false;
	}

	/**
	 * @param additionalSyncDBInfoText -- additional info to be added to the sync DB field of the usage record
	 */
	protected static void writeUsageOrAuditRecord(XLogAuditRecord.AuditType auditType, NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse, String additionalSyncDBInfoText) {
		// Text gathered on this dispatch thread is joined after the caller's text with a ';', so
		// both end up in the sync DB field.
		StringBuilder sbAdditionalUsageText = Dispatch.getDispatchThreadData().getSbAdditionalUsageText(false);
		String _additionalSyncDBInfoText;

		if ((null != sbAdditionalUsageText) && (0 < sbAdditionalUsageText.length())) {
			if (null != additionalSyncDBInfoText && !additionalSyncDBInfoText.isEmpty()) {
				_additionalSyncDBInfoText = additionalSyncDBInfoText + ";" + sbAdditionalUsageText.toString();
			} else {
				_additionalSyncDBInfoText = sbAdditionalUsageText.toString();
			}
		} else {
			_additionalSyncDBInfoText = additionalSyncDBInfoText;
		}

		// A non-null audit type writes an audit record; a null one builds a usage record and
		// stores it in the thread data instead of writing it here.
		if (null != auditType) {
			if (XLogManager.getInstance().isLoggingAudit()) {
				XLogAuditRecord.auditWorkManager(auditType, sRequest, sResponse, getSyncDBForUsage(sRequest, sResponse, _additionalSyncDBInfoText));
			}
		} else {
			if (XLogManager.getInstance().isLoggingUsage()) {
				// The duration is measured from the request's start time, so the record should be
				// built only once the response status is final.
				XLogUsageRecord usageRecord = new XLogUsageRecord(Dispatch.getDispatchThreadData().getUsageStats(true), sRequest.userId, sRequest.userAgent, getSyncDBForUsage(sRequest, sResponse, _additionalSyncDBInfoText), sRequest.remoteAddr, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(sRequest.time), (System.currentTimeMillis() - sRequest.time), Integer.toString(sResponse.status), sRequest.deviceId, sRequest.syncOriginator);

				ThreadPool.getInstance().setCurrentThreadData("usageRecord", usageRecord);
			}
		}
	}

	protected static void registerConnection(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
		// Registration is done at most once per request; the flag is set only when
		// ConnectionManager accepts the connection.
		if (!sReq.isConnectionRegistered) {
			Connection connectionRegistered = new ConnectionHTTP(null, sReq.requestAction, sReq.replyToIpAddress, sReq.replyToPortNumber, sReq.refId_RecipientOfSender, sReq.httpKey, sReq.syncWait);

			connectionRegistered.userID = sReq.userId;
			connectionRegistered.deviceID = sReq.deviceId;
			connectionRegistered.resActions = sReq.responseAction;

			connectionRegistered.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId, sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);

			connectionRegistered.operationKey = sReq.operationKey;
			// The key is copied to the response even when registration fails below.
			sRes.connectionKey = connectionRegistered.connectionKey;

			if (!ConnectionManager.getInstance().registerConnection(connectionRegistered)) {
				// A refused registration must not let the device ignore failover, unless
				// buildServerUnavailableResponse re-enables it because of the database state.
				sRes.isAllowedXIgnoreFailover = false;

				boolean isMsgAlreadySent = buildServerUnavailableResponse(sReq, sRes, MsgResource.getDeviceMessage("ESM_WEB_002", sReq.userLocale), "Connection could not be registered with ConnectionManager.");

				reapSyncsIfNeeded(sReq);

				// When a push message already told the device, no usage record or HTTP response is
				// sent here.
				if (!isMsgAlreadySent) {
					writeUsageOrAuditRecord(null, sReq, sRes, null);
					MessageManager.getInstance().sendMessage(sRes, false);
				}
			} else {
				sReq.isConnectionRegistered = true;
				sReq.connectionRegistered = connectionRegistered;
			}
		}
	}

	protected static boolean buildServerUnavailableResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage) {
		return buildServerUnavailableResponse(sReq, sRes, msgDevice, msgUsage, msgUsage);
	}

	/**
	 * @return
	 *         true if a push message notification of the blocked request was sent to the device
	 */
	protected static boolean buildServerUnavailableResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage, String msgHttpHeaderStat) {
		if (null != msgUsage) {
			try {
				// Usage text is URL-encoded in UTF-8; the raw text is used only if that encoding
				// is reported unsupported.
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
			}
		}

		// If the database is down, waiting for connections, suspended or failing over, then allow failover for the 503
		if (!sRes.isAllowedXIgnoreFailover &&
				Gatekeeper.IGNORE_FAILOVER_FOR_DB2_CONNECTION_FAILURE.isFeatureEnabled()) {
			if (Constrained.getInstance().isDBConnectionWait() ||
					Constrained.getInstance().isDBDown() ||
					TransactionManager.areConnectionsSuspended() ||
					TransactionManager.isFailoverInProgress()) {
				sRes.isAllowedXIgnoreFailover = true;
			}
		}

		// Request actions 2048 and 4096 get a push message instead of an HTTP body; a listener
		// built on the fly stands in when none is stored.
		if (2048L == sReq.requestAction || 4096L == sReq.requestAction) {
			Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
			if (null == listener) {
				listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(sReq.pushMsgType, false);
			}

			// Notification type bit 8 is tested first, then bit 4; with neither, a reset message
			// is sent.
			if ((listener.getNotificationType() & PushConstants.TYPE_ACTIVE_SYNC) == PushConstants.TYPE_ACTIVE_SYNC) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
			} else if ((listener.getNotificationType() & PushConstants.TYPE_HTTP) == PushConstants.TYPE_HTTP) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 5, msgDevice));
			} else {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			}

			// Only this branch returns true, meaning the device was informed by push.
			return true;
		} else if (32L != sReq.requestAction && 64L != sReq.requestAction && 268435456L != sReq.requestAction && 536870912L != sReq.requestAction) {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgHttpHeaderStat);

			sRes.status = 503;

			// Failover is never ignored while the dispatcher is quitting, so the device may move
			// to another server.
			if (sRes.isAllowedXIgnoreFailover && !Dispatch.isQuitRequested()) {
				TravelerServletUtil.addXIgnoreFailover(sRes, false);
			}
		} else {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgHttpHeaderStat);

			sRes.status = 503;

			if (sRes.isAllowedXIgnoreFailover && !Dispatch.isQuitRequested()) {
				TravelerServletUtil.addXIgnoreFailover(sRes, false);
				// The counter name gets a suffix only on a LotusLive install, and both outcomes
				// count under the plain name otherwise.
				Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".IgnoreFailover" : ""));
			} else {
				Stats.inc("DeviceSync.Count.503" + (Configuration.isInstallLotusLive() ? ".AllowFailover" : ""));
			}
			Stats.inc("DeviceSync.Count");
		}

		return false;
	}

	/**
	 * Same routing as buildServerUnavailableResponse but with 410 and no failover header; nothing
	 * is returned, so callers can't tell whether a push was sent.
	 */
	protected static void buildServerGoneResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, String msgDevice, String msgUsage) {
		if (null != msgUsage) {
			try {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(URLEncoder.encode(msgUsage, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Dispatch.getDispatchThreadData().appendAdditionalUsageText(msgUsage);
			}
		}

		if (2048L == sReq.requestAction || 4096L == sReq.requestAction) {
			Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
			if (null == listener) {
				listener = new Listener(sReq.userId, sReq.deviceId, false, false);
				listener.setNotificationType(sReq.pushMsgType, false);
			}

			if ((listener.getNotificationType() & PushConstants.TYPE_ACTIVE_SYNC) == PushConstants.TYPE_ACTIVE_SYNC) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgActiveSync(listener, 8, 0));
			} else if ((listener.getNotificationType() & PushConstants.TYPE_HTTP) == PushConstants.TYPE_HTTP) {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 5, msgDevice));
			} else {
				MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
			}
		} else if (32L != sReq.requestAction && 64L != sReq.requestAction && 268435456L != sReq.requestAction && 536870912L != sReq.requestAction) {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgUsage);

			sRes.status = 410;
		} else {
			getBytesSafe(sRes, msgDevice, "text/plain; charset=UTF-8", "text/plain");
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msgDevice + ".  " + msgUsage);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", msgUsage);

			sRes.status = 410;
			Stats.inc("DeviceSync.Count");
			Stats.inc("DeviceSync.Count.410");
		}
	}

	/**
	 * An ActiveSync request with no protocol version, or a device type with no allowed version
	 * list, counts as unsupported.
	 */
	public static boolean isUnsupportedEASProtocol(NTSServletRequestSerializable sRequest) {
		if (null != sRequest.deviceType && sRequest.deviceType.isActiveSyncDevice()) {
			if (null != sRequest.protocolVersion && !sRequest.protocolVersion.isEmpty()) {
				String protocolVersions = sRequest.deviceType.getAllowedEASProtocolVersions();
				if (null != protocolVersions && !protocolVersions.isEmpty()) {
					// A plain substring search, so a version contained inside a longer allowed
					// entry also matches.
					return (-1 == protocolVersions.indexOf(sRequest.protocolVersion));
				}
				return true;
			}
			return true;
		}

		return false;
	}

	/**
	 * For a sync request that is not the first message, reaps the existing sync session of the device.
	 * 
	 * @param sReq
	 * @return
	 *         count of reaped sessions
	 */
	protected static int reapSyncsIfNeeded(NTSServletRequestSerializable sReq) {
		int retCount = 0;

		// Only action 32 that isn't the first message is reaped; any other request returns 0 with
		// nothing cleaned up.
		if (32L == sReq.requestAction && !sReq.firstMessage) {
			unregisterSyncMLHeartbeat(sReq);

			// The session manager may be null, in which case no session is reaped but the thread
			// data below is still cleaned up.
			if (null != SIServer.sessionMgr && SIServer.sessionMgr.reapExistingSession(sReq.userId, sReq.deviceId, sReq.operationKey, ActionConstants.SyncProtocol.SYNCML)) {
				retCount++;
			}

			// This is needed to clean up the thread datastore
			ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, sReq.operationKey);

			// This is needed to clean up any busy signals
			BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BusySession.THREAD_DATA_KEY);
			if (null != busySession) {
				// The busy signal is removed with a 5000 ms argument.
				BusySignaller.getInstance().removeBusy(busySession, 5000L);
			}

			// This is needed to clean up the dca object in the thread datastore
			BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, sReq.operationKey, BodyStreamConnector.THREAD_DATA_KEY);
			if (null != bsc) {
				bsc.stop();
			}
		}

		return retCount;
	}

  /*
   * Builds an '&'-separated summary of the request (action and the parameters
   * that matter for it) for usage logging.
   */
  public static String getSyncDBForUsage(NTSServletRequestSerializable sRequest,
                                         NTSServletResponseSerializable sResponse, String additionalText)
  {
    StringBuilder sb = new StringBuilder(256);
    sb.append("action").append('=').append(Actions.getActionsString(sRequest.requestAction));
    sb.append('&');

    // The command is logged only when non-empty and the action is not one of the four excluded
    // codes; the 8589934592 branch below appends "cmd" on its own, so that action can log the
    // command twice.
    if ((null != sRequest.command) && (0 < sRequest.command.length()) &&
          ((32768L != sRequest.requestAction) &&
           (65536L != sRequest.requestAction) &&
           (256L != sRequest.requestAction) &&
           (16777216L != sRequest.requestAction)))
    {
      sb.append("cmd").append('=').append(sRequest.command);
      sb.append('&');
    }

    if (64L == sRequest.requestAction)
    {
      if ((null != sRequest.collectionId) && (!sRequest.collectionId.isEmpty()))
      {
        sb.append("CollectionId").append('=').append(TravelerServletUtil.getMoreString(sRequest.collectionId));
        sb.append('&');
      }

      if ((null != sRequest.syncKey) && (!sRequest.syncKey.isEmpty()))
      {
        sb.append("SyncKey").append('=').append(TravelerServletUtil.getMoreString(sRequest.syncKey));
        sb.append('&');
      }
    }
    else if ((32768L != sRequest.requestAction) &&
             (65536L != sRequest.requestAction))
    {
      if (256L == sRequest.requestAction)
      {
        if (null != sResponse.policyKey)
        {
          sb.append("PolicyKey").append('=').append(sResponse.policyKey);
          sb.append('&');
        }
      }
      else if ((16384L == sRequest.requestAction) ||
               (8192L == sRequest.requestAction))
      {
        if (null != sRequest.parameters)
        {
          sb.append("parameters").append('=').append(sRequest.parameters);
          sb.append('&');
        }

        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }
      }
      else if ((524288L == sRequest.requestAction) ||
               (1048576L == sRequest.requestAction) ||
               (2097152L == sRequest.requestAction))
      {
        sb.append("isSecure").append('=').append(sRequest.isSecure);
        sb.append('&');
      }
      else if (2147483648L == sRequest.requestAction)
      {
        if (null != sRequest.flags)
        {
          sb.append("flags").append('=').append(sRequest.flags);
          sb.append('&');
        }

        if (null != sRequest.formSubmitCancel)
        {
          sb.append("formSubmitCancel").append("=true&");
        }

        if (null != sRequest.formSubmitOK)
        {
          sb.append("formSubmitOK").append("=true&");
        }
      }
      else if (33554432L == sRequest.requestAction)
      {
        if (null != sRequest.user)
        {
          sb.append("HTTPAuthUser").append('=').append(sRequest.user);
          sb.append('&');
        }

        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }

        if (null != sRequest.address)
        {
          sb.append("address").append('=').append(sRequest.address);
          sb.append('&');
        }
      }
      else if (4294967296L == sRequest.requestAction)
      {
        if (null != sRequest.cmdUserId)
        {
          sb.append("userId").append('=').append(sRequest.cmdUserId);
          sb.append('&');
        }

        if (null != sRequest.appName)
        {
          sb.append("appName").append('=').append(sRequest.appName);
          sb.append('&');
        }
      }
      else if (1024L == sRequest.requestAction)
      {
        if (null != sRequest.fileName)
        {
          sb.append("filename").append('=').append(sRequest.fileName);
          sb.append('&');
        }

        if (null != sRequest.startByte)
        {
          sb.append("startbyte").append('=').append(sRequest.startByte);
          sb.append('&');
        }

        if (null != sRequest.end)
        {
          sb.append("end").append('=').append(sRequest.end);
          sb.append('&');
        }
      }
      else if (1073741824L == sRequest.requestAction)
      {
        // cmdDeviceType is dereferenced without a null check, so this action requires it to be
        // set; a specific type of 0 means none was given on the command and the request's device
        // type is used instead.
        DeviceType devType = (0 == sRequest.cmdDeviceType.getSpecificDeviceType()) ? sRequest.deviceType :
                                                                                                sRequest.cmdDeviceType;

        if (null != devType)
        {
          sb.append("deviceType").append('=').append(devType);
          sb.append('&');
        }

        // When the request names no application, the usage line records the default name, but the
        // server version lookup below is still passed the raw, possibly null, appName.
        sb.append("appName").append('=').append((null == sRequest.appName) ? "Lotus Traveler" :
                                                                                                    sRequest.appName);
        sb.append('&');

        if (null != sRequest.version)
        {
          sb.append("version").append("Client=").append(sRequest.version);
          sb.append('&');
        }

        // This lookup runs while building the log line, so producing the usage text for this
        // action costs a client-manager query.
        String strClientVersionInstalledOnServer = ClientManager.getInstance().getClientVersion(devType,
                                                                                                              sRequest.appName,
                                                                                                              sRequest.userId,
                                                                                                              sRequest.userLocale,
                                                                                                              true);

        if (null != strClientVersionInstalledOnServer)
        {
          sb.append("version").append("Server=").append(strClientVersionInstalledOnServer);
          sb.append('&');
        }

        // needsUpdate is a plain string comparison, so any difference between the two version
        // strings, including formatting, reports true.
        if ((null != sRequest.version) && (null != strClientVersionInstalledOnServer))
        {
          sb.append("needsUpdate").append('=').append(!sRequest.version.equals(strClientVersionInstalledOnServer));
          sb.append('&');
        }
      }
      else if (8589934592L == sRequest.requestAction)
      {
        if (null != sRequest.command)
        {
          sb.append("cmd").append('=').append(sRequest.command);
          sb.append('&');
        }

        if (null != sRequest.flags)
        {
          sb.append("flags").append('=').append(sRequest.flags);
          sb.append('&');
        }
      }
      else if (34359738368L == sRequest.requestAction)
      {
        if (null != sRequest.oldDeviceId)
        {
          sb.append("oldDeviceId").append('=').append(sRequest.oldDeviceId);
          sb.append('&');
        }

        if (null != sRequest.newDeviceId)
        {
          sb.append("newDeviceId").append('=').append(sRequest.newDeviceId);
          sb.append('&');
        }
      }
    }
    else
    {
      if (null != sRequest.nameLookupQuery)
      {
        sb.append("nameLookupQuery").append('=').append(sRequest.nameLookupQuery);
        sb.append('&');
      }

      if (null != sResponse.headers)
      {
        if (sResponse.headers.containsKey("X-IBM-LOOKUP-STATUS"))
        {
          // The header value is translated to readable text by NameLookup before logging, and is
          // only looked at when the response has headers at all.
          sb.append("X-IBM-LOOKUP-STATUS").append('=').append(NameLookup.statusString(sResponse.headers.get("X-IBM-LOOKUP-STATUS")));
          sb.append('&');
        }
      }
    }

    if (null != additionalText)
    {
      sb.append("Comment").append('=').append('(').append(additionalText).append(')').append('&');
    }

    // Every appended field ends in '&' and "action=...&" is always written first, so the buffer is
    // never empty here and exactly one trailing separator is removed.
    sb.setLength(sb.length() - 1); // chop off the last '&'

    return sb.toString();
  }

  /**
   * Returns true only when the lookup succeeds with a populated dbinfo and either the caller is an
   * admin command or the validation message check passes; on failure the response body carries the
   * localized reason.
   */
  public static boolean isValidUser(NTSServletRequestSerializable sRequest, NTSServletResponseSerializable sResponse,
                                    DominoDBInfo dbinfo, boolean isAdminCommand)
  {
    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10712, 0, sRequest.userId);
    long timeStart = System.currentTimeMillis();

    boolean isValid = false;
    int rc = Dispatch.getNativeAccess().lookupUser(sRequest.userId, true, dbinfo, true, true, true, "ValidUser");
    // A zero return code alone is not enough; dbinfo must also have been filled in, otherwise this
    // is treated as a lookup failure.
    if ((rc == 0) && dbinfo.isSet())
    {
      if (!isAdminCommand)
      {
        try
        {
          // A validation exception is only logged here; the outcome comes from the failure-message
          // check that follows, which reads the state this call leaves in dbinfo.
          dbinfo.validate(sRequest.userLocale);
        }
        catch (InvalidUserException invalidUserEx)
        {
          if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10758,
                                                         0, "User Validation failed ErrorCode(" +
                                                            invalidUserEx.getErrorType() + ")=" +
                                                            invalidUserEx.getLocalizedMessage());
        }

        StringBuilder failureMsg = new StringBuilder();
        isValid = NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsg, sRequest.userLocale);

        if (!isValid)
        {
          getBytesSafe(sResponse, failureMsg.toString(), "text/plain; charset=UTF-8", "text/plain");
        }
      }
      else
      {
        // Admin commands skip per-user validation once the lookup itself has succeeded.
        isValid = true;
      }

      if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10774, 0, isValid, (System.currentTimeMillis() - timeStart) + "ms");
      return isValid;
    }
    else
    {
      String msg = "LookupUser returned an error for " + sRequest.userId + " : (" + rc + ") " + Dispatch.getNativeAccess().lookupReturnCodeToString(rc) + " " + dbinfo;
      if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10723, 0, msg);

      StringBuilder failureMsg = new StringBuilder();
      NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsg, sRequest.userLocale);
      String msg2 = failureMsg.toString();

      getBytesSafe(sResponse, msg2, "text/plain; charset=UTF-8", "text/plain");
      // Only return code 36 adds the error headers and a 403; other failing codes leave the status
      // unchanged but still write the localized body.
      if (rc == 36)
      {
        // The header message is rebuilt in English for non-English users, while the body keeps the
        // user's locale.
        if (!Locale.ENGLISH.equals(sRequest.userLocale))
        {
          StringBuilder failureMsgEnglish = new StringBuilder();
          NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbinfo, failureMsgEnglish, Locale.ENGLISH);
          msg2 = failureMsgEnglish.toString();
        }

        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg + ".  " + msg2);

        /* English only */
        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "LookupUser returned error " + rc);

        sResponse.status = 403;
      }
      isValid = false;
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "isValidUser", 10745, 0, isValid, (System.currentTimeMillis() - timeStart) + "ms");
    return isValid;
  }

  /**
   * Checks the LookupUser return code to determine whether the user has
   * access rights to the Traveler feature.
   *
   * @return true if the user has Traveler access rights, false if the user
   * does not have access rights or if the LookupUser operation failed.
   */
  public static boolean checkTravelerAccessRights(NTSServletRequestSerializable sRequest,
                                                  NTSServletResponseSerializable sResponse) throws InvalidUserException
  {
    // Starts as false so that any path not explicitly granting access also forces the user offline
    // below.
    boolean hasAccess = false;

    DominoDBInfo dbInfo = new DominoDBInfo();
    int rc = Dispatch.getNativeAccess().lookupUser(sRequest.userId, true, dbInfo, true, true, true, "TravelerAccess");
    if (0 == rc)
    {
      // An access-rights value of 36 is treated as a denial even though the lookup itself
      // succeeded.
      if (36 == dbInfo.getTravelerAccessRights("TravelerAccess"))
      {
        hasAccess = false;
        // sResponse may be null; the caller then gets only the boolean and no body, header or
        // status is written.
        if (null != sResponse)
        {
          // The localized body is skipped without a locale, but the header and 403 are still set.
          if (null != sRequest.userLocale)
          {
            getBytesSafe(sResponse,
                         MsgResource.getDeviceMessage("ESM_WEB_028", sRequest.userLocale, sRequest.userId),
                         "text/plain; charset=UTF-8", "text/plain");
          }
          sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "User does not have Traveler access rights");
          sResponse.status = 403;
        }
      }
      else // everything is good to go
      {
        hasAccess = true;
      }
    }
    else
    {
      String msg = "LookupUser returned an error for " + sRequest.userId + " : (" + rc + ") " + Dispatch.getNativeAccess().lookupReturnCodeToString(rc) + ". " + dbInfo;
      if (XLog.isLoggable(XLog.FINE)) XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "checkTravelerAccessRights", 10830, 0, msg);
      if (null != sResponse)
      {
        StringBuilder failureMsg = new StringBuilder();
        NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, sRequest.userLocale);
        String msg2 = failureMsg.toString();

        getBytesSafe(sResponse, msg2, "text/plain; charset=UTF-8", "text/plain");

        if (!Locale.ENGLISH.equals(sRequest.userLocale))
        {
          StringBuilder failureMsgEnglish = new StringBuilder();
          NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsgEnglish, Locale.ENGLISH);
          msg2 = failureMsgEnglish.toString();
        }

        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg + ".  " + msg2);

        /* English only */
        sResponse.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "LookupUser returned error " + rc);

        if (36 == rc)
        {
          sResponse.status = 403;
        }
      }
      // For return code 44 the user is pushed offline and any validation exception kept in dbInfo
      // is thrown, so the exiting log line and the second offline call below are skipped on that
      // path.
      if (44 == rc)
      {
        PushServer.getInstance().ensureUserOffline(sRequest.userId);

        InvalidUserException ex = dbInfo.getValidationException();
        if (ex != null)
          throw ex;
      }
    }

    // Every denial, whether by rights or by lookup failure, disconnects the user's push session.
    if (!hasAccess)
    {
      PushServer.getInstance().ensureUserOffline(sRequest.userId);
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "checkTravelerAccessRights", 10876, 0, "userId=" + sRequest.userId, "userLocale=" + sRequest.userLocale, "hasAccess=" + hasAccess);
    return hasAccess;
  }

  public static void cleanUpListener(NTSServletRequestSerializable sReq)
  {
    long timeStart = System.currentTimeMillis();
    // The delete-user gate is given the whole remaining request time; a non-zero result means the
    // gate was not obtained and no reaping is done.
    int rcLogonGateDeleteUser = LogonGate.getInstance().startDeleteUser(sReq.userId, getTimeRemaining(sReq, 100)); /* 100% for cleanUpListener*/
    long timeLogonGate = System.currentTimeMillis() - timeStart;

    if (0 == rcLogonGateDeleteUser) // we have the LogonGate
    {
      // completeDeleteUser must run only after a successful startDeleteUser, and the finally block
      // guarantees it runs even if reapDevice throws, so the user is never left locked in the
      // gate.
      try
      {
        PushServer.getInstance().reapDevice(sReq.userId, sReq.deviceId);
      }
      finally
      {
        LogonGate.getInstance().completeDeleteUser(sReq.userId);
      }
    }

    if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.servlet", "WorkManager", "cleanUpListener", 10908, 0, "LogonGate status=" + rcLogonGateDeleteUser, "LogonGate time=" + timeLogonGate + "ms", "Total elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
  }

	/**
	 * Handles an uploaded TPR chunk: builds the file name, checks the client's
	 * start byte, appends the chunk received, and, on the last chunk, merges the
	 * pieces into the final TPR archive and records the upload statistics.
	 */
	protected static void handleUpload( NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes) {
		try {
			 
			File d = new File( XLogManager.logDirectory, "tprs");
			if ( !d.exists())
				d.mkdirs();
			String uploadDir = d.getAbsolutePath();
			StringBuilder fn = new StringBuilder( 64);
			StringBuilder efn = new StringBuilder( 64);
			String internetAddress = null;
			String customerId = null;

			DominoDBInfo dbInfo = new DominoDBInfo();			
			int lookupRC = Dispatch.getNativeAccess().lookupUser( sReq.userId, true, dbInfo, true, false, false, "Upload");
			if ( 0 == lookupRC && dbInfo.isSet()) {
				internetAddress = dbInfo.getMailOwnerInternetAddress();
				customerId = dbInfo.getSaaSCustomerId();
			}
			if ( null != customerId && 0 < customerId.length()) {
				fn.append( customerId);
				fn.append( '_');
			}					
			fn.append( FileUtils.extractCommonName( sReq.userId));
			fn.append( '_');
			if (sReq.deviceType.isAndroidSyncMLDevice()) {
				fn.append("Android_");
			} else if (sReq.deviceType.isOutlookSyncMLDevice()) {
				fn.append("Outlook_");
			} else if (sReq.deviceType.isAppleSyncMLDevice()) {
				fn.append("IBM_IOS_");
			} else if (sReq.deviceType.isSymbianDevice()) {
				fn.append("Nokia_");
			} else if(sReq.deviceType.isWMDevice()) {
				fn.append("WM_");
			} else if(sReq.deviceType.isWPDevice()) {
				fn.append("WP_");
			} else if (sReq.deviceType.isWindowsMailDevice()) {
				fn.append( "WindowsMail_");
			}
			fn.append( sReq.fileName);
			FileUtils.removeIllegalChars( fn, efn);
			String filename = efn.toString();
			int startbyte = sReq.startByte == null ? 0 : Integer.parseInt( sReq.startByte);
			// Last message if (1) there is only one message because no start byte was sent,
			// or (2) we are on the last message because we have a startByte and end equals "1"
			sRes.lastMessage = sReq.startByte == null || "1".equals( sReq.end); 
			File f = new File( uploadDir, filename + ".tmp");
			
			// The length of the ".tmp" file is the resume point: each chunk must start exactly
			// where the bytes already on disk end, or the client gets 409 with the expected
			// offset. A fresh upload therefore needs no ".tmp" left over from an earlier attempt.
			int currentFileLength = (int)f.length();
			if (currentFileLength != startbyte) {
				String msg = "Client tried to start with byte "
					+ startbyte + " when it should have started with byte "
					+ currentFileLength;
				if ( XLog.isLoggable( XLog.FINEST))
					XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11000, 0, msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", msg);
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE_Stat_Only_Value", "Wrong start byte");
				sRes.status = 409;
				sRes.setHeader("expectedStartByte",
					Integer.toString(currentFileLength));
				return;
			}
			
			ZipOutputStream zout = null;
			File zoutFile = null;
			
			try {
				
				/*
				 * this block of code assembles the .zip of server information
				 * on the first message; the client's .zip is added on the last
				 */
				File fileDumpUser = null;
				// A missing ".stmp" means the server zip was never built for this upload, so this
				// chunk is treated as the first message and the server information is assembled
				// now.
				if (!sReq.firstMessage) {
					if (!new File( uploadDir, filename + ".stmp").exists())
						sReq.firstMessage = true;			
				}
				if ( XLog.isLoggable( XLog.FINEST))
					XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11026, 0,
						"firstMessage = " + sReq.firstMessage + ", lastMessage = "+ sRes.lastMessage);	
				// On the first message the server zip is written straight to the final name when
				// this is also the last message, and to ".stmp" otherwise. It is finished and
				// closed at once so a later chunk can reopen and copy it.
				if (sReq.firstMessage) {
					String fileNameDumpUser = null;
					ByteArrayOutputStream baosDumpUser = new ByteArrayOutputStream();
					try {
						fn.delete( 0, fn.length());	
						efn.delete( 0, efn.length());
						fn.append( FileUtils.extractCommonName( sReq.userId));
						fn.append( "_DumpUser_NonDB.txt");
						FileUtils.removeIllegalChars( fn, efn);
						fileNameDumpUser = efn.toString();
						PrintStream printSDumpUser = new PrintStream( baosDumpUser);
						SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.ENGLISH);
						sdf.setTimeZone( tzGMT);
						printSDumpUser.println( "############### Traveler user dump for " + sReq.userId + " (" + new Date() + ") ###############");
						printSDumpUser.println( "Traveler Version: " + Version.getVersion());
						printSDumpUser.println( "Domino Version: " + Version.getDominoVersion());
						printSDumpUser.println( "Domino Platform: " + Version.getDominoPlatform(Locale.ENGLISH, true));
						printSDumpUser.println( "Domino Install Type: " + Version.getDominoInstallType());
						printSDumpUser.println( "Domino Server Name: " + DominoConfig.getServerName());
						printSDumpUser.println( "Database Connection URL: " + PersistentStore.getCurrentURL());
						printSDumpUser.println( "Current Time (Local): " + new Date());
						printSDumpUser.println( "Current Time (GMT): " + sdf.format( new Date()));
						printSDumpUser.println( "Traveler Started: " + new Date( MainTaskUtil.getStartTime()) +
								" (running for " + MainTaskUtil.getDaysRunModulo() + " days, " +
								MainTaskUtil.getHoursRunModulo() + " hours, " +
								MainTaskUtil.getMinutesRunModulo() + " minutes, and " +
								MainTaskUtil.getSecondsRunModulo() + " seconds)");
						if ( Configuration.NTS_TPR_ADD_USER_DUMP.getBoolean()) {
							Connection connectionSaved = null;
							try {
								connectionSaved = ConnectionManager.getInstance().getConnection( sRes.action, sRes.userId,
									((null != sRes.connectionKey && !sRes.connectionKey.isEmpty()) ? sRes.connectionKey
											: ConnectionManager.calculateConnectionKey(sRes.userId, sRes.deviceId, sReq.deviceType,
											sRes.action, sRes.command, sRes.collectionId, sRes.clientId)));
								(new DumpUser()).dumpNonDBData( printSDumpUser, sReq.userId, dbInfo);
							} catch ( Exception e) {
								printSDumpUser.println( "Exception trying to execute: " + e);
								if ( XLog.isLoggable( XLog.SEVERE)) {
									XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11086,
											0, "Exception trying to execute DumpUser", e);
								}
							} finally{
								try {
									PushServer.getInstance().reapUserWithNoDevices( sReq.userId, true, false, "Reap.User.TPR", false);
								} finally {
									if ( null != connectionSaved && !ConnectionManager.getInstance().registerConnection( connectionSaved))
										connectionSaved.shutdown( true);
								}
							}
						} else {
							printSDumpUser.println( "");
							printSDumpUser.println( "User dump disabled via " + Configuration.NTS_TPR_ADD_USER_DUMP.getNotesIniName() + ".");
						}
						printSDumpUser.close();
					} catch ( Throwable t) {
						if ( XLog.isLoggable( XLog.SEVERE)) {
							XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11124,
									0, t);
						}
					}					
					if ( sRes.lastMessage) {
						zoutFile = new File( uploadDir, filename);
					} else {
						zoutFile = new File( uploadDir, filename + ".stmp");
					}
					int retryCountJUnit = 6;
					// Retries happen only under JUnit (six of them). In production retryCount is
					// 0, so the loop runs once and any IOException is rethrown.
					int retryCount = (MainTaskUtil.runningJunit ? retryCountJUnit : 0);
					IOException ioe = null;
					do {
						/**
						 * there is a rare condition that the directory we just created doesn't actually exist yet 
						 */
						if (!d.exists()) {
							d.mkdirs();
						}

						ioe = null;
						try {
							/**
							 * On retries under JUnit, write to a timestamped file name so that
							 * concurrently running tests don't collide on the same zip file.
							 */
							if ( 0!=retryCount && retryCountJUnit > retryCount) {
								File fTemp = new File ( zoutFile.getParent(),  StringUtil.getCurrentTimeString( true) + "_" + retryCount + "_" +zoutFile.getName());
								zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream( fTemp)));
								filename = fTemp.getName();
							}						 
							else {						 
								zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zoutFile)));	
								filename = zoutFile.getName();
							}						 
						} catch ( IOException e) {
							ioe = e;
							if (0 < retryCount) {
								if ( XLog.isLoggable( XLog.FINEST))
									XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11201,
										0, "Failed to create " + zoutFile + " but " + retryCount + " retries remain, so delete the file, wait 500ms and try again", e);
								zoutFile.delete();
								Thread.sleep( 500);
							}
						}
					} while (null != ioe && retryCount-- > 0);

					if ( null != ioe) {
						throw ioe;
					}

					if (null == zout) {
						throw new IOException( "ZipOutputStream is null for file " + zoutFile);
					}
					
					// fileNameDumpUser stays null only if building the dump text threw. In that
					// case no dump entry is added, but the zip is still created.
					if ( null != fileNameDumpUser) {
						fileDumpUser = new File( uploadDir, fileNameDumpUser);
						ZipEntry entry = new ZipEntry( fileDumpUser.getName());
						long timeDumpUser = fileDumpUser.lastModified();
						// The dump is only in memory and normally no file of that name exists, so
						// lastModified returns 0 and the current time is used as the entry time.
						if ( 0 == timeDumpUser)
							timeDumpUser = System.currentTimeMillis();
						entry.setTime( timeDumpUser);
						zout.putNextEntry( entry);
						// baosDumpUser wants to be written to zout here..
						zout.write( baosDumpUser.toByteArray());
						zout.closeEntry();
					}

					if ( ! sRes.lastMessage) {
						zout.finish();
						zout.flush();
						try {
							zout.close();
						} catch ( ZipException ze) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload",
										11253, 0, ze);
						}
						zout = null;
					}
				}
				
				// no matter what, append the incoming byte array to f, then...
				// check if this is the last message, and if so iterate the ZipInputStream and ZipOutputStream to build a completed file 

				FileOutputStream out = new FileOutputStream( f, f.exists());
				out.write( sReq.body, 0, sReq.body.length);
				out.flush();
				out.close();

				if ( sRes.lastMessage) {
					ZipEntry entry = null;
					int bytesRead = 0, BUFFER_SIZE = 1024 * 1024;
					byte[] data = new byte[BUFFER_SIZE];
					if ( XLog.isLoggable( XLog.FINEST))
						XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11272,
								0, "TPR " + filename + " has been completely received from the client, so build the final file by adding the client contents to the server information.");
					// When the server zip was closed into ".stmp" on an earlier chunk, its entries
					// are copied first into the final zip under the final name, and ".stmp" is
					// removed afterwards.
					if ( !sReq.firstMessage) {	
						zoutFile = new File(uploadDir, filename);
						zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zoutFile)));
						File fileSTMP = new File( uploadDir, filename + ".stmp");
						ZipInputStream zin = new ZipInputStream(
								new BufferedInputStream(new FileInputStream(fileSTMP), BUFFER_SIZE));
						BufferedInputStream bis = new BufferedInputStream( zin, BUFFER_SIZE);
						while ((entry = zin.getNextEntry()) !=null){
							zout.putNextEntry( entry);
							// bis wraps zin, and zin reports end of stream at the end of each
							// entry, so this loop copies exactly one entry's data. bis must not
							// hold bytes past an entry boundary for this to stay correct.
							while ((bytesRead = bis.read( data, 0, BUFFER_SIZE)) != -1) 
								zout.write( data, 0, bytesRead);
							zout.closeEntry();
							zin.closeEntry();
						}
						bis.close();
						zin.close();
						fileSTMP.delete();
					}
					// The client's ".tmp" is itself read as a zip, and its entries are appended
					// after the server entries.
					if ( null != zout) {
						ZipInputStream zin = null;
						String entryNameStr = null;
						try {
							bytesRead = 0;
							zin = new ZipInputStream(
									new BufferedInputStream(new FileInputStream( f), BUFFER_SIZE));
							BufferedInputStream bis = new BufferedInputStream( zin, BUFFER_SIZE);
							while ((entry = zin.getNextEntry()) !=null){
								// A client entry with the same name as the server's dump file,
								// compared ignoring case, is renamed with a "client_" prefix.
								// Without this, putNextEntry would fail with a duplicate-entry
								// ZipException. Fields are copied only when the source actually
								// holds them.
								if ( null != fileDumpUser && fileDumpUser.getName().equalsIgnoreCase( entry.getName())) {
									ZipEntry _entry = new ZipEntry( "client_" + entry.getName());
									_entry.setTime( entry.getTime());
									if ( -1 != entry.getCrc())
										_entry.setCrc( entry.getCrc());
									if ( -1 != entry.getSize())
										_entry.setSize( entry.getSize());
									if ( -1 != entry.getCompressedSize())
										_entry.setCompressedSize( entry.getCompressedSize());
									if ( -1 != entry.getMethod())
										_entry.setMethod( entry.getMethod());
									if ( null != entry.getExtra())
										_entry.setExtra( entry.getExtra());
									if ( null != entry.getComment())
										_entry.setComment( entry.getComment());
									entry = _entry;
								}
								entryNameStr = entry.getName();
								zout.putNextEntry( entry);
								while ((bytesRead = bis.read( data, 0, BUFFER_SIZE)) != -1) 
									zout.write( data, 0, bytesRead);
								zout.closeEntry();
								zin.closeEntry();
							}
							bis.close();
							zin.close();
							zin = null;
							zout.finish();
							zout.flush();
							// The ".tmp" is deleted only after a full copy. If the merge throws,
							// it stays on disk and the error is only logged, so the response still
							// reports success.
							f.delete();
						} catch ( Exception e) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11372,
										0, "f is " + f + ", zoutFile is " + zoutFile + " and entryNameStr is " + entryNameStr, e);
						} finally {
							if ( null != zin) {
								try {
									zin.close();
								} catch ( IOException e) {
									if ( XLog.isLoggable( XLog.SEVERE))
										XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11385,
												0, e);
								}
							}
						}
					}
					// clean up
					if ( null != zout) {
						try {
							zout.close();
						} catch ( ZipException ze) {
							if ( XLog.isLoggable( XLog.SEVERE))
								XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11403,
										0, ze);
						} finally {
							zout = null;
							zoutFile = null;
						}
					}
					File tprFile = new File( uploadDir, filename);
					//for Android devices - determine if this TPR was auto-generated (processing is intensive, so only do this on devices we have to)
					boolean isTPRAuto = false;
					if ( sReq.deviceType.isAndroidSyncMLDevice()) {
						if ( XLog.isLoggable( XLog.FINEST))
							XLog.zIMPLfinest( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11421,
									0, "This TPR is for an Android device, so process the TPR to determine if it was auto-generated or not");
						TPR tpr = new TPR( tprFile, sReq.deviceType);
						if ( tpr.isAuto()) {
							isTPRAuto = true;
							File newTprFile = new File( uploadDir, filename.replace( "_Android_", "_Android_AUTO_"));
							if ( tprFile.renameTo( newTprFile))
								tprFile = newTprFile;
						}
					}
					String clientVersionDevice = null;
					String clientVersionServer = null;
					Listener listener = ListenerStore.getInstance().getRecord( sReq.userId, sReq.deviceId);
					if ( null != listener) {
						clientVersionDevice = listener.getVersionClient();
						clientVersionServer = listener.getVersionServer();
						// When the listener has no stored server version, one is looked up from
						// ClientManager before the two versions are compared.
						if ( null == clientVersionServer || clientVersionServer.isEmpty())
							clientVersionServer = ClientManager.getInstance().getClientVersion( sReq.deviceType, "Lotus Traveler",
									sReq.userId, sReq.userLocale, true);
						// When the device and server client versions differ, serviceability flag 8
						// is pushed and the stored server version is cleared. Both updateFlags
						// calls are kept with their differing flag arguments.
						if ( null != clientVersionDevice && !clientVersionDevice.isEmpty() && 
								null != clientVersionServer && !clientVersionServer.isEmpty() && !clientVersionDevice.equals( clientVersionServer)) {
							ChangeFlags deltaChangeFlags = new ChangeFlags();
							deltaChangeFlags.serviceability = PushConstants.APP_FLAG_SOFTWARE_UPDATE;
							listener.setVersionServer( null);
							PushServer.getInstance().updateFlags( listener, deltaChangeFlags, false, false, true);
							PushServer.getInstance().updateFlags( listener, deltaChangeFlags, true, true, true);
						}
					}
					Stats.inc( "TPR.Upload.Total");
					// "TPR.Upload.Total" is counted before this null check, so it grows even when
					// no per-device Auto or Manual counter does.
					if (sReq.deviceType != null) {
						if (isTPRAuto) {
							Stats.inc( "TPR.Upload." + sReq.deviceType.getStatSuffix() + ".Auto");
						} else {
							Stats.inc( "TPR.Upload." + sReq.deviceType.getStatSuffix() + ".Manual");
						}
					}
					XLog.tpr( sReq.userId, internetAddress, sReq.deviceId, sReq.deviceType, clientVersionDevice, clientVersionServer, tprFile, null);
				}
			} catch (IOException e) {
				if ( XLog.isLoggable( XLog.SEVERE))
					XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11485, 0, e);			
				sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "IOException encountered on the server");
				sRes.status = 412;
			} finally {
				// This closes a zip left open by an exception part way through. On the normal path
				// zout has already been set to null.
				if ( null != zout) {
					try {
						zout.close();
					} catch ( ZipException ze) {
						if ( XLog.isLoggable( XLog.SEVERE))
							XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11504, 0, ze);
					}
				}
			}
		} catch (Exception e) {
			if ( XLog.isLoggable( XLog.SEVERE))
				XLog.zIMPLerror( "com.pelrara.sync.servlet", "WorkManager", "handleUpload", 11512, 0, e);
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "Exception encountered on the server");
			sRes.status = 500;
			sRes.isAllowedXIgnoreFailover = false;
		}
	}

	/**
	 * Attempts to return a non-null response (body/bytes) in a null-safe manner.
	 * 
	 * @param sResponse				{@link NTSServletResponseSerializable} response into which the bytes are put
	 * @param inputString			{@link String} object from which we'll retrieve bytes and put into the specified response
	 * @param contentTypeSuccess	{@link String} HTTP function response content type to use as appropriate on success
	 * @param contentTypeFailure	{@link String} HTTP function response content type to use as appropriate on failure to get the bytes
	 * @return true if the UTF-8 bytes were set, false otherwise
	 */
	public static boolean getBytesSafe(NTSServletResponseSerializable sResponse, String inputString, String contentTypeSuccess, String contentTypeFailure) {
		boolean						retVal	= false;
		
		// A null response or null input leaves the response untouched and returns false.
		if ((null != sResponse) && (null != inputString)) {
			try {
				sResponse.body			= inputString.getBytes("UTF-8");
				sResponse.contentType	= contentTypeSuccess;
				retVal					= true;

			} catch (UnsupportedEncodingException uee) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "getBytesSafe", 11556, 0, uee);
				}
				// Falls back to the platform default encoding and the failure content type. This
				// path still sets a body but returns false.
				sResponse.body = inputString.getBytes();
				sResponse.contentType = contentTypeFailure;
			}
		}
		return retVal;
	}

	/**
	 * Gets the appropriate user name to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME}.
	 * 
	 * @param sReq							{@link NTSServletRequestSerializable} from which we're pulling information
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the logon name, never null
	 */
	public static String getLogonNameForClientConfig(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		return getLogonNameForClientConfig(sReq.cmdUserId, sReq.user, dbInfo, bUnescapeEscapedUserInput);
	}

	/**
	 * Gets the appropriate user name to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME}.
	 * 
	 * @param cmdUserId						{@link String} CGI command user ID
	 * @param user							{@link String} user name from the request (Note, if the cmdUserId is specified, this is not used)
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the logon name, never null
	 */
	public static String getLogonNameForClientConfig(String cmdUserId, String user, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		String				retVal	= null;
		
		// Order of preference is the command user ID, then the request user, then the configured
		// value from dbInfo. Only request-supplied values are HTML-unescaped.
		if (null != cmdUserId) {
			retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(cmdUserId) : cmdUserId;
		} else {
			if (null != user) {
				retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(user) : user;
			} else {
				// Starts as the empty string so the method never returns null, even without dbInfo
				// or with an unrecognized configuration value.
				retVal = "";
				if (null == dbInfo) {
					// Nothing we can do.
				} else {
					// Any configuration value other than the two compared here leaves the logon
					// name empty.
					if ("ILNT_Address_Canonical".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME.getString())) {
						retVal = dbInfo.getTravelerUser();
					} else if ("ILNT_Address_Internet".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_LOGON_NAME.getString())) {
						retVal = dbInfo.getMailOwnerInternetAddress();
					}
					if (null == retVal) {
						retVal = "";
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Gets the appropriate mail address to return in the client configuration file.
	 * This is based on the feature configuration {@link Configuration#NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS}.
	 * 
	 * @param sReq							{@link NTSServletRequestSerializable} from which we're pulling information
	 * @param dbInfo						{@link DominoDBInfo}, if it's available, from which to pull additional information
	 * @param bUnescapeEscapedUserInput		boolean indicating we want to unescape HTML-escaped user input
	 * @return the mail address, never null
	 */
	public static String getMailAddressForClientConfig(NTSServletRequestSerializable sReq, DominoDBInfo dbInfo, boolean bUnescapeEscapedUserInput) {
		String				retVal	= null;
		
		// The request address wins over the configured dbInfo value. As with the logon name, the
		// result is never null and is empty when nothing applies.
		if (null != sReq.address) {
			retVal = (bUnescapeEscapedUserInput) ? StringEscapeUtils.unescapeHtml(sReq.address) : sReq.address;
		} else {
			retVal = "";
			if (null == dbInfo) {
				// Nothing we can do.
			} else {
				if ("ILNT_Address_Canonical".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS.getString())) {
					retVal = dbInfo.getTravelerUser();
				} else if ("ILNT_Address_Internet".equalsIgnoreCase(Configuration.NTS_CLIENT_CONFIG_DEFAULT_MAIL_ADDRESS.getString())) {
					retVal = dbInfo.getMailOwnerInternetAddress();
				}
				if (null == retVal) {
					retVal = "";
				}
			}
		}

		return retVal;
	}

	/**
	 * Determines if the incoming client's version (based on the specified information) is OLDER than the specified comparison client version.
	 * 
	 * @param userId					{@link String} user ID in question
	 * @param deviceId					{@link String} device ID to check for any in place device preferences
	 * @param userAgent					{@link String} USER-AGENT request header value that is used (potentially) to help determine the version
	 * @param defaultClientVersion		{@link String} optional default version to use.  This is used if we cannot otherwise make the version determination
	 * @param comparisonClientVersion	{@link String} version that we're comparing against, the caller is requesting to know if the request client version is OLDER than this
	 * @return true if the client version is older than the comparison version
	 */
	public static boolean clientVersionIsOlder(String userId, String deviceId, String userAgent, String defaultClientVersion, String comparisonClientVersion) {
		String			version	= null;

		// We may have a device specific ID, so that we can check the device preferences.
		// We don't necessarily get the deviceId passed in, so we need to check it here.
		if (NTSServletRequestSerializable.isDeviceIdSpecific(deviceId, false)) {
			try {
				UserCacheManager ucm = UserCacheManager.getInstance();
				long accountId = ucm.getAccountId(userId);
				if (-1L != accountId) {
					NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(userId, true);
					if (null != prefs) {
						Map<String, Object> devicePrefs = prefs.getDevicePreference(deviceId);
						if (null != devicePrefs) {
							Object	devPinfo = devicePrefs.get("devPinfo");
							if ((null != devPinfo) && (devPinfo instanceof String)) {
								String[] devPinfoParts = UpdateTravelerDB.getInstance().devDescriptionParts((String)devPinfo);
								// The version comes from the third part of the device description,
								// up to its first space.
								if ((null != devPinfoParts) && (3 <= devPinfoParts.length)) {
									version = (devPinfoParts[2].split(" "))[0];
								}
							}
						}
					}
				}
				
			} catch (DBConnectionsAllUsedException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					// Database failures are only logged. The method then falls through to the
					// user-agent and default fallbacks.
					XLog.zIMPLinfo("com.pelrara.sync.servlet", "WorkManager", "clientVersionIsOlder", 11747, 0, "Exception preventing the preferences from being loaded to check the device description for a version",e);
				}
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.servlet", "WorkManager", "clientVersionIsOlder", 11753, 0, "Exception preventing the preferences from being loaded to check the device description for a version",e);
				}
			}
		}
		
		// If the device description was unavailable, just use the user agent, if we have it and it's relevant.
		if (null == version) {
			if ((null != userAgent) && (!userAgent.isEmpty()) && 
					(userAgent.startsWith("Lotus Traveler Android") || userAgent.startsWith("Lotus Traveler Nokia") || userAgent.startsWith("Lotus Traveler WM"))) {
				// For the listed client families, the version is the last space-separated token of
				// the user agent.
				version = userAgent.substring(userAgent.lastIndexOf(' ')).trim();
			}

			if (null == version) {
				// The last fallbacks are the caller's default and then this server's own version
				// without build. With that last fallback, a comparison version equal to the
				// server's version yields false.
				version = defaultClientVersion;
				if (null == version) {
					version = Version.getVersionWithoutBuild();
				}
			}
		}

		return (0 > Version.versionCompare(version, comparisonClientVersion));
	}

	/**
	 * Set the last successful data sync timestamp
	 *
	 * @param newSuccessfulDS - long last successful data sync timestamp
	 */
	public static void setLastSuccessfulDS(long newSuccessfulDS) {
		lastSuccessfulDS = newSuccessfulDS;
	}

	/**
	 * Get the last successful data sync timestamp
	 *
	 * @return - long last successful data sync timestamp
	 */
	public static long getLastSuccessfulDS() {
		return lastSuccessfulDS;
	}

	public static void updateProvisionTime(NTSServletRequestSerializable sReq) {
		// The shared map is not thread-safe, so writes are serialized on the map itself. The key
		// is userId and deviceId concatenated with no separator.
		synchronized(mapProvisionTimes) {
			mapProvisionTimes.put(sReq.userId + sReq.deviceId, System.currentTimeMillis());
		}
	}

	/**
	 * This method does a controlled wait, based on the length of the request (comparing the current time to when the
	 * request initially started).  The upper limit is configurable {@link Configuration#NTS_TIMED_WAIT_503_MAX_TIME}, and
	 * also a percentage of the client timeout.
	 * 
	 * @param sRequest			{@link NTSServletRequestSerializable} object for this request.
	 */
	public static void performControlledWait(NTSServletRequestSerializable sRequest) {
		// Upper bound is the smaller of the fixed maximum and a percentage of what is left of this
		// request's timeout. With a 60000 ms maximum and 12000 ms remaining at 50%, the wait is
		// 6000 ms.
		long timeWaitRemaining = Math.min(Configuration.NTS_TIMED_WAIT_503_MAX_TIME.getLong(), getTimeRemaining(sRequest, Configuration.NTS_TIMED_WAIT_503_REQUEST_TIME_PCT.getInt()));
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.servlet", "WorkManager", "performControlledWait", 11838, 0, "Waiting for " + timeWaitRemaining + "ms.");
		}
		
		try {
			// Rechecks the shutdown flag before every step, so a quit request ends the wait within
			// at most one 5 second step. Any exception, including an interrupt, ends the wait
			// silently.
			while ((0 < timeWaitRemaining) && (!Dispatch.isQuitRequested())) {
				if (5000L < timeWaitRemaining) {
					Thread.sleep(5000);	// Sleep in 5 second steps so a shutdown request is noticed.
					timeWaitRemaining -= 5000;
				}
				else {
					Thread.sleep(timeWaitRemaining);
					// Brings the remaining time to exactly zero, so the loop ends after this final
					// partial sleep.
					timeWaitRemaining -= timeWaitRemaining;
				}
			}
		} catch (Exception e) {
			// Interrupted, stop waiting.
		}
	}

	/**
	 * This method determines the amount of time remaining for the request, as a percentage of the request's
	 * timeout less the time that has already elapsed.
	 * 
	 * @param sRequest		{@link NTSServletRequestSerializable} object from which to determine the request's timeout.
	 * @param percentage	int percentage of the remaining time to this request that we should calculate
	 * @return the remaining time in milliseconds, never negative
	 */
	protected static long getTimeRemaining(NTSServletRequestSerializable sRequest, int percentage) {
		long	timeWaitRemaining;

		// A zero percentage skips all timeout lookups and means no wait at all.
		if (0 == percentage) {
			return 0;
		}
		
		// An explicit busy-signal timeout from the request takes precedence over both the device
		// limit and the server default.
		if (0 < sRequest.busySignalTimeout) {
			timeWaitRemaining = sRequest.busySignalTimeout;
		} else if ((0L != sRequest.requestAction)
				&& (1L != sRequest.requestAction)
				&& (2L != sRequest.requestAction)
				&& (4L != sRequest.requestAction)
				&& (16L != sRequest.requestAction)
				&& (8192L != sRequest.requestAction)
				&& (16384L != sRequest.requestAction)
				&& (262144L != sRequest.requestAction)
				&& (524288L != sRequest.requestAction)
				&& (1048576L != sRequest.requestAction)
				&& (2097152L != sRequest.requestAction)
				&& (4194304L != sRequest.requestAction)
				&& (33554432L != sRequest.requestAction)
				&& (1073741824L != sRequest.requestAction)
				&& (2147483648L != sRequest.requestAction)
				&& (4294967296L != sRequest.requestAction)
				&& (8589934592L != sRequest.requestAction)
				&& (68719476736L != sRequest.requestAction)) {
			
			// Note, if the syncWait value isn't specified, getDeviceTimeOutLimit will take care of that.
			timeWaitRemaining = Math.max(DeviceType.getDeviceTimeOutLimit(sRequest.deviceType, 32L == sRequest.requestAction ? ActionConstants.SyncProtocol.SYNCML : ActionConstants.SyncProtocol.ACTIVESYNC),
				(sRequest.syncWait * 1000L));
		} else {
			// For these commands, use our configuration timeout setting.
			timeWaitRemaining = Configuration.NTS_SERVLET_DEFAULT_SERVER_TIMEOUT.getLong() * 1000L;
		}
				
		// Adjust that for the time that has elapsed in the current request.
		timeWaitRemaining -= (System.currentTimeMillis() - sRequest.time);
		
		// Only take the requested percentage of it.
		timeWaitRemaining = (long)((double)timeWaitRemaining * ((double)percentage / (double)100));
		
		// A negative percentage, or a request already past its timeout, ends up here and is
		// returned as zero, so callers never get a negative wait.
		if (0 > timeWaitRemaining) {
			timeWaitRemaining = 0;
		}

		return timeWaitRemaining;
	}

	/**
	 * Builds up an invalid user response, handling multiple actions that have different potential values
	 * for signifying any kind of user validation failure, as well as other actions that are able to still do their work.
	 * 
	 * @param sReq				{@link NTSServletRequestSerializable} object providing any request specific information
	 * @param sRes				{@link NTSServletResponseSerializable} object that will be returned to the client
	 * @param dbInfo			{@link DominoDBInfo} object related to the desired work to perform
	 * @param isValidUser		boolean value for whether the current user is a valid user or not (typically "false")
	 * @throws PersistenceException
	 */
	protected void buildInvalidUserResponse(NTSServletRequestSerializable sReq, NTSServletResponseSerializable sRes, 
			DominoDBInfo dbInfo, boolean isValidUser) throws PersistenceException {

		// During shutdown the user lookup is assumed unreliable, so the request gets 503 and no
		// per-action handling runs.
		if (Dispatch.isQuitRequested()) {
			sRes.status				= 503;
			sRes.errorMessage		= MsgResource.getDeviceMessage("ESM_WEB_017_SHUTTING_DOWN", sReq.userLocale, sReq.requestAction, Actions.getActionsString(sReq.requestAction));

			String msg = "The user is invalid, but the server is shutting down which probably caused the lookup to fail.";
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.servlet", "WorkManager", "buildInvalidUserResponse", 11963, 0, "The user is invalid, but the server is shutting down which probably caused the lookup to fail.");
			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", "The user is invalid, but the server is shutting down which probably caused the lookup to fail.");
			return;
		}
		
		// Add the HTTP response body message
		if (!isValidUser) {
			int statusCode = 400;
			String errorMsg = "Invalid user";

			InvalidUserException invalidUserEx = dbInfo.getValidationException();
			if (null != invalidUserEx) {
				int type = invalidUserEx.getErrorType();

				// Error types 102 and 108 are reported as 503 "Can't open database" instead of 400
				// "Invalid user".
				if ((102 == type) || (108 == type)) {
					errorMsg = "Can't open database";
					statusCode = 503;
				}
			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", errorMsg);
			sRes.status				= statusCode;

			StringBuilder failureMsg	= new StringBuilder();
			NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, sReq.userLocale);
			String message = failureMsg.toString();
			// The body carries the failure message in the user's locale, encoded as UTF-8 when
			// available.
			getBytesSafe(sRes, message, "text/plain; charset=UTF-8", "text/plain");
			
			// If we're not in English, put the message in the header in English
			if (!Locale.ENGLISH.equals(sReq.userLocale))
			{
				// For non-English locales the message is rebuilt in English for the header, while
				// the body keeps the localized text.
				failureMsg	= new StringBuilder();
				NativeAccess.getValidateUserFailureMessgeFromDBInfo(dbInfo, failureMsg, Locale.ENGLISH);
				message = failureMsg.toString();

			}
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE", message);
			
			// The short status text goes out under a separate header name, after the full message
			// header.
			sRes.appendHeader("X-IBM-TRAVELER-ERROR-MESSAGE" + "_Stat_Only_Value", errorMsg);
		}
		// The actions below still do their work for an invalid user and replace the status set
		// above with 200. Action 4 gets 503 instead only on a LotusLive install when the
		// validation error type is 102. Any other action keeps the 400 or 503 status set above.
		if (4L == sReq.requestAction)
		{
			int statusCode = 200;

			InvalidUserException invalidUserEx = dbInfo.getValidationException();
			if (Configuration.isInstallLotusLive() && (null != invalidUserEx) && (102 == invalidUserEx.getErrorType())) {
				statusCode = 503;
			}

			sRes.status				= statusCode;

			WorkManager_WebPages.getInstance().handleGet(sReq, sRes, dbInfo, isValidUser);
		}
		else if (8192L == sReq.requestAction)
		{
			sRes.status = 200;
			
			WorkManager_WebPages.getInstance().handleGetCommand(sReq, sRes, dbInfo);
		}
		else if (16384L == sReq.requestAction)
		{
			sRes.status = 200;
			
			WorkManager_WebPages.getInstance().handleCommand(sReq, sRes, dbInfo);
		}
		else if (33554432L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetClientConfigFile(sReq, sRes, dbInfo);
			if (null != sRes.body) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.servlet", "WorkManager", "buildInvalidUserResponse", 12043, 0, "getClientConfigFile" + ISyncConstants.CRLF + new String(sRes.body));
				}
			}
		}
		else if (262144L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetManageId(sReq, sRes, dbInfo, isValidUser);
		}
		else if (2147483648L == sReq.requestAction)
		{
			sRes.status = 200;
			WorkManager_WebPages.getInstance().handleGetManageSecurity(sReq, sRes, dbInfo);
		}
	}

}
