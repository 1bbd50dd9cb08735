package com.pelrara.sync.admin.status;

import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.provider.AbstractStatusProvider;
import com.pelrara.sync.admin.status.provider.DatabaseStatus;
import com.pelrara.sync.admin.status.provider.DiskSpaceStatus;
import com.pelrara.sync.admin.status.provider.HADRStatus;
import com.pelrara.sync.admin.status.provider.LogStatus;
import com.pelrara.sync.admin.status.provider.SSLCertificateStatus;
import com.pelrara.sync.admin.status.provider.ServerStatus;
import com.pelrara.sync.admin.status.provider.StatusProvider;
import com.pelrara.sync.admin.status.provider.TrashFailuresStatus;
import com.pelrara.sync.admin.status.provider.TrustedServerStatus;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

public class StatusManager {
	/**
	 * Rolled-up red/yellow/green status of the server.
	 */
	private StatusLevel		systemLevel					= StatusLevel.GREEN;

	/**
	 * Providers are polled from this delay queue.
	 */
	private StatusMgrDelayQueueRunnable	statusMgrDelayQueueRunnable	= null;

	/**
	 * Map by StatusProvider to StatusLevels.
	 */
	private final ConcurrentHashMap<StatusProvider, StatusLevel> providerStatusLevelMap = new ConcurrentHashMap<StatusProvider, StatusLevel>();

	/**
	 * Map by StatusProvider to Map with key = StatusObject.getFilterThis() and value = StatusObject.
	 */
	private final ConcurrentSkipListMap<StatusProvider, Map<String, StatusObject>> providerStatusMap = new ConcurrentSkipListMap<StatusProvider, Map<String, StatusObject>>();

	/**
	 * Guards against reentrant stats calcs.
	 */
	private boolean							isBuildStatusListsAndUpdateStats = false;

	/**
	 * The single StatusManager instance.
	 */
	private static final StatusManager		instance					= new StatusManager();

	/**
	 * Private constructor to allow for init of status providers. The constructor performs minimal chores in that the method startup will be called to complete the initialization.
	 */
	private StatusManager() {
		// One shared empty map seeds every provider; reportStatus replaces it with a fresh map
		// rather than writing into it, so sharing it is harmless.
		Map<String, StatusObject> statusMap = Collections.emptyMap();
		addProvider(ServerStatus.getInstance(), statusMap);
		addProvider(LogStatus.getInstance(), statusMap);
		addProvider(DiskSpaceStatus.getInstance(), statusMap);
		addProvider(SSLCertificateStatus.getInstance(), statusMap);
		addProvider(DatabaseStatus.getInstance(), statusMap);
		addProvider(TrashFailuresStatus.getInstance(), statusMap);
		addProvider(TrustedServerStatus.getInstance(), statusMap);
		// The HADR provider is registered only when HADRUtil reports HADR, so
		// getProviderInstance(HADRStatus.class) returns null otherwise.
		if (HADRUtil.isHADR()) {
			addProvider(HADRStatus.getInstance(), statusMap);
		}
	}

	/**
	 * Customize status providers for junit.
	 */
	private void setupForJunit() {
		// Both maps are cleared first so that only the three providers below remain registered for
		// the JUnit run.
		providerStatusLevelMap.clear();
		providerStatusMap.clear();
		Map<String, StatusObject> statusMap = Collections.emptyMap();
		addProvider(DiskSpaceStatus.getInstance(), statusMap);
		addProvider(SSLCertificateStatus.getInstance(), statusMap);
		addProvider(TrustedServerStatus.getInstance(), statusMap);
	}

	/**
	 * Adds status provider to both maps.
	 * 
	 * @param provider
	 * @param statusMap
	 */
	private void addProvider(AbstractStatusProvider provider, Map<String, StatusObject> statusMap) {
		// putIfAbsent keeps an existing entry, so registering the same provider twice leaves its
		// current level and status map untouched.
		providerStatusLevelMap.putIfAbsent(provider, StatusLevel.GREEN);
		providerStatusMap.putIfAbsent(provider, statusMap);
	}

	/**
	 * Returns the StatusManager singleton.
	 * 
	 * @return this app's StatusManager
	 */
	public static StatusManager getInstance() {
		return instance;
	}

	/**
	 * Get the provider instance for a particular class.
	 * 
	 * @param providerClass
	 * @return the registered provider of that class, or null
	 */
	public StatusProvider getProviderInstance(Class<? extends StatusProvider> providerClass) {
		// Matches on the exact runtime class, not assignability, so a subclass of providerClass is
		// not returned.
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			if (provider.getClass() == providerClass) {
				return provider;
			}
		}

		return null;
	}

	/**
	 * Just checks to see if the delay queue runnable been instantiated.
	 */
	private boolean isStarted() {
		return null != statusMgrDelayQueueRunnable;
	}

	/**
	 * Prepares the manager to operate. The delay queue thread is started and each provider is initialized and reports its initial status. This completes any initialization from the private constructor.
	 * 
	 * NOTE: For JUnit testing, calling this method twice allows subsets of status providers to be started.
	 * 
	 * @param isJunit
	 *            true for JUnit tests
	 */
	public void startup(boolean isJunit) {
		final String methodName = "startup";

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.status", "StatusManager", methodName, 140, 0);
		}

		/*
		 * Display baseline status info.
		 */
		MainTaskUtil.setInitializationStatusMessage(null, true);

		/*
		 * For junit subsets.
		 */
		if (isJunit) {
			setupForJunit();
		}

		/*
		 * Publish the current system level.
		 */
		systemLevel.setStats();

		/*
		 * Create and start a new delay queue.
		 */
		if (null != statusMgrDelayQueueRunnable) {
			// A second startup call stops the previous queue, waiting up to 10000 ms, before
			// replacing it, so two queues never poll the same providers.
			statusMgrDelayQueueRunnable.shutdown(10000);
		}
		// The runnable is assigned before providers are seeded because reportStatus ignores
		// reports until isStarted() is true and requeueing needs a non-null queue.
		statusMgrDelayQueueRunnable = new StatusMgrDelayQueueRunnable();
		statusMgrDelayQueueRunnable.startup();

		/*
		 * Put the delay queue processor into a threadpool.
		 */
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "StatusManager", null, false, statusMgrDelayQueueRunnable, null,
				null);

		/*
		 * Initialize each registered provider.
		 */
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			// One provider failing to initialize is logged and skipped so the remaining providers
			// still start.
			try {
				provider.initialize();
			} catch (Exception e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.status", "StatusManager", methodName, 168, 0, "Exception initializing StatusProvider: " + provider.getClass().getName(), e);
				}
			}
		}

		/*
		 * This first poll 'seeds' the status.
		 */
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			// Seeding with requeueProvider true also places each provider on the delay queue for
			// its regular polling.
			getStatusFromProvider(provider, false, true);
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.status", "StatusManager", methodName, 178, 0);
		}
	}

	/**
	 * Prepares the manager to shutdown. Each provider is terminated. The delay queue manager is also terminated.
	 * 
	 * @param msTimeToWait
	 *            go away some time within this number of milliseconds
	 */
	public void shutdown(long msTimeToWait) {
		final String methodName = "shutdown";
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.admin.status", "StatusManager", methodName, 190, 0, "Wait up to " + msTimeToWait + "ms");
		}

		/*
		 * Terminate each status provider.
		 */
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			// Providers are terminated before the queue stops, so a poll already running may still
			// reach a terminated provider.
			provider.terminate();
		}

		/*
		 * Now shutdown the delay queue manager.
		 */
		long timeStart = System.currentTimeMillis();
		long timeRemaining = msTimeToWait;
		// The time spent terminating providers is subtracted, so the queue gets only what is left
		// of msTimeToWait; that can be zero or negative if termination overran.
		timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
		if (null != statusMgrDelayQueueRunnable) {
			statusMgrDelayQueueRunnable.shutdown(timeRemaining);
			// Clearing the runnable makes isStarted() false, so later reports are dropped and
			// providers are no longer requeued.
			statusMgrDelayQueueRunnable = null;
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.admin.status", "StatusManager", methodName, 206, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
		}
	}

	/**
	 * Stores the status reported by a provider and logs level changes. Console-only statuses are printed to the console. The Map is keyed by provider and then by the filter
	 * key {@link StatusObject#getFilterThis()}.
	 * 
	 * @param provider
	 *            NotNull registered provider
	 * @param statusList
	 *            List of {@link StatusObject}.
	 */
	public void reportStatus(StatusProvider provider, List<StatusObject> statusList) {
		final String methodName = "reportStatus";

		// Reports that arrive before startup or after shutdown are discarded without touching
		// either map.
		if (!isStarted()) {
			return;
		}

		// Reports from unregistered providers are only logged at FINE; they never affect the
		// system level.
		if (providerStatusLevelMap.containsKey(provider)) {
			/*
			 * This is not a deep copy. [StatusObject] is being passed by reference.
			 */
			Map<String, StatusObject> newStatusMap = new HashMap<String, StatusObject>();

			/*
			 * Calculate the current level for the provider.
			 */
			StatusLevel level = StatusLevel.GREEN;

			if (null != statusList) {
				for (StatusObject status : statusList) {
					// Console-only statuses are printed but neither stored nor counted toward the
					// provider level.
					if (status.id.isWriteToConsoleOnly()) {
						MainTask.getInstance().consolePrintLine(status.getMessage(Locale.ENGLISH), true, true);
						continue;
					}
					// The provider level is the most severe stored status; a null or empty list
					// leaves it GREEN.
					if (status.isMoreSevere(level)) {
						level = status.getLevel();
					}

					// Don't add duplicate status - only keep the most severe
					String ddFilterThis = status.getFilterThis();
					StatusObject existingStatus = (StatusObject) (newStatusMap.get(ddFilterThis));
					// Keyed by filterThis: if YELLOW then RED arrive with the same key, RED is
					// kept; equal severity keeps the first.
					if (existingStatus == null) {
						newStatusMap.put(ddFilterThis, status);
					} else if (status.isMoreSevere(existingStatus)) {
						newStatusMap.put(ddFilterThis, status);
					}
				}
			}

			/*
			 * Log status level changes for each in the passed in status list.
			 */
			Map<String, StatusObject> oldStatusMap = providerStatusMap.replace(provider, newStatusMap);
			Set<String> setFilterThisValues = new HashSet<String>();

			for (StatusObject newStatus : newStatusMap.values()) {
				String newStatusFilterThis = newStatus.getFilterThis();

				setFilterThisValues.add(newStatusFilterThis);
				StatusObject oldStatus = oldStatusMap.get(newStatusFilterThis);
				// A status with no earlier entry is treated as previously GREEN, so a new GREEN
				// status logs nothing.
				StatusLevel oldLevel = (null == oldStatus ? StatusLevel.GREEN : oldStatus.getLevel());
				logStatusChange(oldLevel, newStatus.getLevel(), newStatus);
			}

			// Status items no longer reported are logged as returning to green.
			for (StatusObject oldStatus : oldStatusMap.values()) {
				// Any filterThis key missing from this report is logged as moving back to GREEN.
				if (!setFilterThisValues.contains(oldStatus.getFilterThis())) {
					logStatusChange(oldStatus.getLevel(), StatusLevel.GREEN, oldStatus);
				}
			}

			/*
			 * Update maps and also the level gauge if it has changed.
			 */
			setProviderStatusLevel(provider, level);

		} else {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin.status", "StatusManager", methodName, 286, 0, "Provider not recognized: " + provider.getClass().getName());
			}
		}
	}

	/**
	 * Logs a status level change. A change to a more severe level is also logged as a warning when it is red or the status is written to the console.
	 * 
	 * @param oldLevel
	 * @param newLevel
	 * @param status
	 *            status that had level changes
	 */
	private void logStatusChange(StatusLevel oldLevel, StatusLevel newLevel, StatusObject status) {
		// Equal levels log nothing, so a repeat report of an unchanged status is silent.
		if (!oldLevel.equals(newLevel)) {
			String statusMsg = status.getMessage(Locale.ENGLISH);
			String msgId = newLevel.isMoreSevere(oldLevel) ? "NTS_STATUS_CHANGE" : "NTS_STATUS_CHANGE_IMPROVED";
			String statusChangeMsg = MsgResource.getStatusMessage(msgId, Locale.ENGLISH, oldLevel.getLabel(), newLevel.getLabel(), statusMsg);
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.status", "StatusManager", "logStatusChange", 300, 0, statusChangeMsg);
			}
			/*
			 * Worsening to red, or for console statuses, is also logged as a warning.
			 */
			if (newLevel.isMoreSevere(oldLevel) && (StatusLevel.RED.equals(newLevel) || status.id.isWriteToConsole()) && XLog.isLoggable(XLog.WARNING)) {
				// The warning is only for worsening changes; improvements are never logged as
				// warnings.
				XLog.zIMPLwarning("com.pelrara.sync.admin.status", "StatusManager", "logStatusChange", 303, 0, statusChangeMsg);
			}
		}
	}

	/**
	 * Insures all system status values are consistent. System status assumes the most severe level. As values flip back and forth severity is reset and the stat reported again as needed.
	 * 
	 * @param provider
	 *            {@link StatusProvider} to update
	 * @param newProviderLevel
	 *            {@link StatusLevel} for the provider
	 */
	private void setProviderStatusLevel(StatusProvider provider, StatusLevel newProviderLevel) {
		final String methodName = "setProviderStatusLevel";

		// The provider is already registered when this is called, so the replaced level is not
		// null.
		StatusLevel oldProviderLevel = providerStatusLevelMap.replace(provider, newProviderLevel);
		StatusLevel oldSystemLevel = systemLevel;

		/*
		 * Log provider level changes.
		 */
		if (!oldProviderLevel.equals(newProviderLevel)) {
			String statusChangeMsg = MsgResource.getStatusMessage("NTS_STATUS_PROVIDER_LEVEL_CHANGED", Locale.ENGLISH, provider.getClass().getName(), oldProviderLevel.getLabel(), newProviderLevel.getLabel());
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.status", "StatusManager", methodName, 328, 0, statusChangeMsg);
			}
		}

		/*
		 * Update system status, only status level changes logged.
		 */
		if (newProviderLevel.isMoreSevere(systemLevel)) {
			// A more severe provider level raises the system level at once, without scanning the
			// other providers.
			systemLevel = newProviderLevel;
		} else if (newProviderLevel.isLessSevere(systemLevel)) {
			/*
			 * If the status being reported is less severe, iterate over the providers to get the most severe level they are reporting.
			 */
			StatusLevel newLevel = StatusLevel.GREEN;
			// A less severe level needs a full scan because another provider may still hold the
			// higher level; RED cannot be exceeded, so the scan stops there.
			for (StatusLevel pLevel : providerStatusLevelMap.values()) {
				if (pLevel.isMoreSevere(newLevel)) {
					newLevel = pLevel;

					/*
					 * Just break if pLevel is red.
					 */
					if (newLevel == StatusLevel.RED) {
						break;
					}
				}
			}

			/*
			 * Update the system level if it is now less severe.
			 */
			if (newLevel.isLessSevere(systemLevel)) {
				// The scan only lowers the system level; a level equal to the current one leaves
				// it unchanged.
				systemLevel = newLevel;
			}
		}

		/*
		 * Log and publish a system level change.
		 */
		if (!oldSystemLevel.equals(systemLevel)) {
			String systemChangeMsg = MsgResource.getStatusMessage("NTS_STATUS_SYSTEM_LEVEL_CHANGED", Locale.ENGLISH, oldSystemLevel.getLabel(), systemLevel.getLabel());
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.admin.status", "StatusManager", methodName, 361, 0, systemChangeMsg);
			}
			// Stats are republished only when the system level actually changed.
			systemLevel.setStats();

		}

		// If the system or provider status changed, refresh the status stats
		if (!(oldProviderLevel.equals(newProviderLevel) && oldSystemLevel.equals(systemLevel))) {
			// Refresh the stats
			buildStatusListsAndUpdateStats(false, null, null, null);
		}
	}

	/**
	 * Issues poll to particular provider.
	 * 
	 * @param provider
	 *            {@link StatusProvider} to poll
	 * @param ignoreFilters
	 *            true for the provider to ignore its configurable filters and return all status levels in the {@link StatusObject}
	 * @param requeueProvider
	 *            true to put the provider back for regular polling
	 */
	void getStatusFromProvider(StatusProvider provider, boolean ignoreFilters, boolean requeueProvider) {
		final String methodName = "getStatusFromProvider";

		try {
			// Synchronizing on the provider keeps the queue thread and snapshot callers from
			// polling the same provider at once.
			synchronized (provider) {
				List<StatusObject> statusList = provider.getStatus(ignoreFilters);
				reportStatus(provider, statusList);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.admin.status", "StatusManager", methodName, 396, 0, "Error caught calling getStatus() on " + provider.getClass().getName(), e);
			}

		} finally {

			/*
			 * Be sure to re-enqueue provider for regular polling even in error.
			 */
			if (requeueProvider && null != statusMgrDelayQueueRunnable) {
				// A delay of 0 takes the provider off regular polling; it is polled again only
				// through a snapshot.
				long delay = provider.getDelay();
				if (delay != 0) {
					statusMgrDelayQueueRunnable.enqueueObject(delay, provider);
				}
			}
		}

	}

	/**
	 * The StatusObjects are retained for retrieval at any time. Each provider is polled and the returned StatusObjects get inserted into the Map, and the snapshot is returned.
	 * 
	 * @param ignoreFilters
	 *            true for the providers to ignore their configurable filters
	 * @return NotNull Map
	 */
	public Map<StatusProvider, Map<String, StatusObject>> getStatusSnapshot(boolean ignoreFilters) {
		/*
		 * Poll each provider and wait for status to be returned.
		 */
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			// Snapshot polls pass requeueProvider false so each provider does not gain an extra
			// entry on the delay queue.
			getStatusFromProvider(provider, ignoreFilters, false);
		}

		/*
		 * Return an unmodifiable snapshot so callers cannot make changes.
		 */
		return Collections.unmodifiableMap(providerStatusMap);
	}

	/**
	 * Gets the current system level status.
	 * 
	 * @return {@link StatusLevel}
	 */
	public StatusLevel getSystemStatusLevel() {
		return systemLevel;
	}

	/**
	 * The user was reaped from the server; each provider is notified.
	 * 
	 * @param username
	 */
	public void userReaped(String username) {
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			provider.userReaped(username);
		}
	}

	/**
	 * As with userReaped(), the server was reaped; each provider is notified.
	 * 
	 * @param serverName
	 */
	public void serverReaped(String serverName) {
		for (StatusProvider provider : providerStatusLevelMap.keySet()) {
			provider.serverReaped(serverName);
		}
	}

	/**
	 * Iterates across all status providers collecting statuses into the server status stats.
	 * <p>
	 * Callers may pass in lists for collecting the statuses by severity.
	 * </p>
	 * 
	 * @param forceRefresh
	 *            true to get snapshot of status before building report
	 * @param redStatusList
	 *            optional null for red statuses
	 * @param yellowStatusList
	 *            optional null for yellow statuses
	 * @param greenStatusList
	 *            optional null for green statuses
	 */
	public void buildStatusListsAndUpdateStats(boolean forceRefresh, List<StatusObject> redStatusList, List<StatusObject> yellowStatusList, List<StatusObject> greenStatusList) {
		// The flag stops recursion through getStatusSnapshot, reportStatus and
		// setProviderStatusLevel when forceRefresh is true; it is a plain boolean, not a lock
		// between threads.
		if (isBuildStatusListsAndUpdateStats) {
			return;
		}
		try {
			// Set inside try so the finally always clears it, even if a provider or Stats call
			// throws.
			isBuildStatusListsAndUpdateStats = true;

			if (forceRefresh) {
				getStatusSnapshot(true);
			}

			StringBuilder sbRed = new StringBuilder(1024);
			StringBuilder sbYellow = new StringBuilder(1024);

			for (StatusProvider provider : providerStatusLevelMap.keySet()) {
				Map<String, StatusObject> _providerStatusMap = providerStatusMap.get(provider);
				if (null != _providerStatusMap && !_providerStatusMap.isEmpty()) {
					for (StatusObject status : _providerStatusMap.values()) {
						switch (status.getLevel()) {
						case RED:
							if (null != redStatusList) {
								redStatusList.add(status);
							}
							if (0 < sbRed.length()) {
								sbRed.append(' ');
							}
							sbRed.append(status.getMessage());
							// Counters are incremented on each call, so they count how many times
							// a status is seen across rebuilds, not how many statuses are current.
							Stats.inc("Status.Count.Red." + status.id.name());
							break;
						case YELLOW:
							if (null != yellowStatusList) {
								yellowStatusList.add(status);
							}
							if (0 < sbYellow.length()) {
								sbYellow.append(' ');
							}
							sbYellow.append(status.getMessage());
							Stats.inc("Status.Count.Yellow." + status.id.name());
							break;
						case GREEN:
							if (null != greenStatusList) {
								greenStatusList.add(status);
							}
							break;
						default:
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.admin.status", "StatusManager", "buildStatusListsAndUpdateStats", 616, 0, "Invalid status level detected: " + status.getLevel());
							}
						}
					}
				}
			}

			systemLevel.setStats();

			//update stats, truncated to 1024 characters
			if (1 > sbRed.length()) {
				// An empty builder clears the stat instead of publishing an empty string.
				Stats.clear("Status.State.Red");
			} else if (1024 < sbRed.length()) {
				// For example, a 1500-character red text is cut to its first 1024 characters,
				// possibly in the middle of a message.
				sbRed.setLength(1024);
				Stats.setStat("Status.State.Red", sbRed.toString());
			} else {
				Stats.setStat("Status.State.Red", sbRed.toString());
			}

			if (1 > sbYellow.length()) {
				Stats.clear("Status.State.Yellow");
			} else if (1024 < sbYellow.length()) {
				sbYellow.setLength(1024);
				Stats.setStat("Status.State.Yellow", sbYellow.toString());
			} else {
				Stats.setStat("Status.State.Yellow", sbYellow.toString());
			}
		} finally {
			isBuildStatusListsAndUpdateStats = false;			
		}
	}

	/**
	 * Delay queue that polls each dequeued status provider.
	 */
	final class StatusMgrDelayQueueRunnable extends DelayQueueDequeueRunnable {
		public StatusMgrDelayQueueRunnable() {
			super("StatusMgr-DelQ");
		}

		@Override
		public void run() {
			Thread.currentThread().setName(Thread.currentThread().getName() + '[' + StatusManager.class.getSimpleName() + ']');
			super.run();
		}

		/**
		 * Gets status provider from delay queue, polls it and re-enqueues it for polling.
		 * 
		 * @param obj
		 *            NotNull status provider
		 */
		@Override
		public void processDequeuedObject(Object obj) {
			// A non-provider object on the queue throws ClassCastException here; only null is
			// handled.
			StatusProvider provider = (StatusProvider) obj;
			if (null != provider) {
				getStatusFromProvider(provider, false, true);
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.admin.status", StatusManager.class.getSimpleName() + "$StatusMgrDelayQueueRunnable", "processDequeuedObject", 455, 0, "Provider was null and never should be");
				}
			}
		}
	}
}
