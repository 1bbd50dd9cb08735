package com.pelrara.sync.dca.access;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.SystemDump;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.util.CanceledSyncException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.NativeMemory;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.NotesException;

public class NativeAccess implements IDominoConstants {

	// Crash flag -- if one thread's Notes call fails, chances are Domino will die.
	private boolean isCrashing = false;

	/**
	 * Thread ID of thread that caused the last crash.
	 */
	private long crashedThreadId = 0;

	private static boolean diskBusy = false;

	/**
	 * When we should next check if the disk is busy.
	 *
	 * @see Configuration#NTS_CHECK_DISK_INTERVAL_WHEN_IDLE
	 * @see Configuration#NTS_CHECK_DISK_INTERVAL_WHEN_BUSY
	 * @see #isDiskBusy()
	 */
	protected static long diskBusyNextCheckTime = 0;
	private static final Object DISK_BUSY_CHECK_LOCK = new Object();

	// Cache of server name to directory NSF file name
	private final Map<String, String> dominoDirDbNameMap = new HashMap<String, String>();

	private static final Object THREAD_DATA_KEY_PING_INFO;

	/**
	 * Return the C Memory Usage
	 */
	public NativeMemory getCMemoryUsage() {
		NativeMemory nativeMem = null;
		if (isInitialized())
			nativeMem = jniGetMemory();
		return nativeMem;
	}

	/**
	 * Native JNI call to get the C memory usage
	 */
	private native NativeMemory jniGetMemory();

	/**
	 * Re-reads the check time under DISK_BUSY_CHECK_LOCK so that, when several threads pass the
	 * unlocked test together, only the first one calls the native side. The unlocked first test
	 * keeps the common path free of locking. The static fields are not volatile, so another thread
	 * may briefly see an older value and then take the lock.
	 */
	public boolean isDiskBusy() {
		long now = System.currentTimeMillis();
		if (now > diskBusyNextCheckTime) {
			synchronized (DISK_BUSY_CHECK_LOCK) {
				if (now > diskBusyNextCheckTime) {
					if (isInitialized()) {
						diskBusy = jniGetDiskBusy();
						// Takes the time again after the native call so the next interval starts
						// from when the answer came back, not from before a slow disk probe. When
						// not initialized, diskBusy keeps its last value and only the next check
						// time moves forward.
						now = System.currentTimeMillis();
					}
					// Each interval is set in seconds and turned into milliseconds with a long
					// multiply, so large settings cannot overflow int. For example, an interval of
					// 30 gives a next check time of now + 30000.
					if (diskBusy)
						diskBusyNextCheckTime = now + Configuration.NTS_CHECK_DISK_INTERVAL_WHEN_BUSY.getInt()
								* 1000L;
					else
						diskBusyNextCheckTime = now + Configuration.NTS_CHECK_DISK_INTERVAL_WHEN_IDLE.getInt()
								* 1000L;
				}
			}
		}
		return diskBusy;
	}

	protected native boolean jniGetDiskBusy();

	/**
	 * Get the ID of the thread that crashed
	 *
	 * @return thread ID of thread that caused last crash
	 */
	long getCrashThreadId() {
		return crashedThreadId;
	}

	/**
	 * Set the ID of the crash causing thread
	 *
	 * @param newCrashThreadId
	 *            long of the new crashing thread id
	 */
	void setCrashThreadId(long newCrashThreadId) {
		crashedThreadId = newCrashThreadId;
	}

	public long getCurrentThreadId() {
		long threadId = 0;
		if (wasLoaded) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			threadId = jniGetCurrentThreadId();
		}
		return threadId;
	}

	private native long jniGetCurrentThreadId();

	/**
	 * Get the number of bytes a user is over quota.
	 * <p>
	 * In the event of success or failure, a return value of 0 indicates that the mailfile is not over quota.
	 *
	 * @param server
	 *            The name of the server to get the mailfile info
	 * @param dbName
	 *            The name and path of the database to get info for ('mail\dbname.nsf')
	 * @return The number of bytes a user is over quota. If quota not enabled, 0 is returned.
	 */

	public long getQuotaOverage(String server, String dbName) {
		long quota = 0;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			quota = jniGetQuotaOverage(getUniqueToken(), server, dbName);
		}
		return quota;
	}

	private native long jniGetQuotaOverage(String token, String serverName, String dbName);

	public long getActualProcessTime() {
		long processTime = 0;
		if (isInitialized()) {
			processTime = jniGetActualProcessTime();
		}
		return processTime;
	}

	protected native long jniGetActualProcessTime();

	public String getDirectoryDatabaseName(String serverName) {
		// Returns the local directory name without a native call for a missing, blank or local
		// server, or when native access is not ready.
		if (!isInitialized() || null == serverName || StringUtil.isBasicallyEmpty(serverName)
				|| ContentStore.isMailServerLocal(serverName))
			return MainTaskUtil.localDirectoryDatabaseName;

		String retDirDbName = null;
		synchronized (dominoDirDbNameMap) {
			// Keys are upper-cased with Locale.ENGLISH so that server names differing only in case
			// share one cache entry. A fixed locale keeps this folding the same on every platform
			// default.
			retDirDbName = dominoDirDbNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
		}
		// On a cache miss the native lookup runs outside the lock, so a slow call does not block
		// other servers' lookups. Two threads may both make the call for the same server.
		if (null == retDirDbName || retDirDbName.isEmpty()) {
			// Go get it
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			long timeStart = System.currentTimeMillis();
			String retDirDbNameJNI = jniGetNameNsfName(serverName);
			long timeFinish = System.currentTimeMillis();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "getDirectoryDatabaseName", 5205, 0,
						"jniGetNameNsfName(" + serverName + ") returned " +
								retDirDbNameJNI + " and took " + (timeFinish - timeStart) + "ms.");
			}
			Stats.inc("DCA.GetDirectoryDatabaseName."
					+ StringUtil.getDisplayNameFromCanonicalAddress(serverName, true,
					Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) + ".Count");
			if (null != retDirDbNameJNI && !retDirDbNameJNI.isEmpty()) {
				// Checks the map again under the lock so that whichever value was stored first is
				// kept and returned. Empty or null results are never cached, so a failed lookup is
				// tried again on the next call.
				synchronized (dominoDirDbNameMap) {
					retDirDbName = dominoDirDbNameMap.get(serverName.toUpperCase(Locale.ENGLISH));
					if (null == retDirDbName || retDirDbName.isEmpty()) {
						retDirDbName = retDirDbNameJNI;
						dominoDirDbNameMap.put(serverName.toUpperCase(Locale.ENGLISH), retDirDbName);
					}
				}
			} else {
				// Either the lookup failed, or it did not find the name.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog
							.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "getDirectoryDatabaseName", 5227,
									0,
									"Lookup of server name " + serverName
											+ " failed to return a non-empty result (result=" + retDirDbNameJNI
											+ ") and took " + (timeFinish - timeStart) + "ms.");
				}
			}
		}

		// Every failure path falls back to the local directory database name, so callers never get
		// null or an empty string.
		if (null != retDirDbName && !retDirDbName.isEmpty())
			return retDirDbName;
		else
			return MainTaskUtil.localDirectoryDatabaseName;
	}

	protected native String jniGetNameNsfName(String serverName);

	/**
	 * Loads and runs a program through the native Domino layer.
	 *
	 * @param progName
	 *            The name of the program to load.
	 * @param path
	 *            The path of the program.
	 * @param progArguments
	 *            The arguments for the command line.
	 * @param flags
	 *            The OSLOADPROGRAM_xxxx flags passed to OSLoadProgram()
	 * @param timeoutInMillis
	 *            The time to wait before timeout, in millis.
	 * @param runIfTerminating
	 *            If set, the caller wants to run anyway even if the server is terminating.
	 * @return The exit status of the program executed, or an error status.
	 */
	public int dominoOSLoadProgram(String progName, String path, String progArguments, int flags,
			long timeoutInMillis, boolean runIfTerminating) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "NativeAccess", "dominoOSLoadProgram", 5271, 0,
					"progName=" + progName, "path=" + path, "progArguments=" + progArguments,
					"flags=" + Integer.toHexString(flags), "runIfTerminating=" + runIfTerminating);
		}
		long timeStart = System.currentTimeMillis();
		int status = 0;
		if (wasLoaded) {
			if (null != progName) {
				status = jniDominoOSLoadProgram(progName, path, progArguments, flags, timeoutInMillis,
						runIfTerminating);
			}
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "dominoOSLoadProgram", 5281, 0,
						"progName=" + progName, "path=" + path, "progArguments=" + progArguments,
						"flags=" + Integer.toHexString(flags), "runIfTerminating=" + runIfTerminating,
						"status=" + Integer.toHexString(status),
						"Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
			}
		}

		return status;
	}

	private native int jniDominoOSLoadProgram(String progName, String path, String progArguments, int flags,
			long timeoutInMillis, boolean runIfTerminating);

	/**
	 * Rename the folder on the server
	 *
	 * @return 0 for no error, otherwise an error status
	 */
	public int renameFolder(String server, String database, String unid, String newName) {
		// 413 is the status returned when native access is not initialized.
		// getModifiedDocListContinued treats the same code as a canceled sync.
		int status = 413;

		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			status = jniRenameFolder(getUniqueToken(), server, database, unid, newName);
		}
		return status;
	}

	private native int jniRenameFolder(String token, String server, String database, String unid, String newName);

	/**
	 * Get the Domino version of the given server
	 *
	 * @return The version of the server, or null if not available
	 */
	public String getServerVersion(String serverName) {
		String version = null;
		if (isInitialized() && null != serverName) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			version = jniGetServerVersion(serverName);
		}
		return version;
	}

	/**
	 * Get the Domino version of the given server
	 *
	 * @return The version of the server
	 */
	private native String jniGetServerVersion(String serverName);

	/**
	 * This method is invoked to reload the NOTES.INI. This method will need to get called after
	 * NTS Configuration settings change so that the native code will be also be in-synch with the changes.
	 */
	public void refreshNotesIniSettings() {
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			jniRefreshNotesIniSettings();
		}
	}

	/**
	 * This method is invoked to reload the NOTES.INI.
	 */
	private native void jniRefreshNotesIniSettings();

	/**
	 * Check if the server is quitting or wants to quit.
	 *
	 * @return rc <code>true</code> if the server is in the process of termination.
	 */
	public boolean processShouldQuit(boolean isForceUpdate) {

		long sTime = System.currentTimeMillis();
		// This is checked cheaply first. When the Java quit flag, the completed-quit flag or the
		// crash flag is already set, the native side is never asked.
		boolean bShouldQuit = quitRequested || MainTaskUtil.quitCompleted || isCrashing();

		// Ask the native side only if not already quitting and an update is forced.
		if (!bShouldQuit && isForceUpdate && isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			bShouldQuit = jniProcessShouldQuit();

			// Copies a native quit decision into the Java flag, so later calls without a forced
			// update also see it. This only sets the flag to true, never back to false.
			if (bShouldQuit && !quitRequested) {
				setQuitRequested(true);
			}
		}

		long elapsedTime = System.currentTimeMillis() - sTime;
		// Logs only when quitting or when the check took 100 ms or more, which keeps routine
		// checks out of the trace.
		if (bShouldQuit || 99L < (elapsedTime)) {
			// ONLY add full tracing if the server is quitting or the check was slow - if not, we create
			// too much log data.
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "processShouldQuit", 5391, 0,
						"rc=" + bShouldQuit, "Elapsed time=" + elapsedTime);
			}
		}
		return bShouldQuit;
	}

	// Quit flag requested by the user or system.
	private static boolean quitRequested = false;

	// Was the server load successful?
	private static boolean wasLoaded = false;

	/**
	 * Configure server to quit. Sets both the Java flag and the native flag.
	 *
	 * @param quit
	 *            whether the server should quit
	 */
	public void setQuitRequested(boolean quit) {
		quitRequested = quit;
		jniSetQuitRequested(quit);
	}

	/**
	 * Internal exposure of processShouldQuit(). Implemented in native code.
	 *
	 * @return rc <code>true</code> if the server should quit
	 */
	protected native boolean jniProcessShouldQuit();

	/**
	 * set the native flag inside of the Notes API
	 */
	protected native void jniSetQuitRequested(boolean quit);

	/**
	 * Determine if Domino is quitting
	 */
	public boolean isDominoQuitting() {
		return !jniIsServerRunning();
	}

	/**
	 * Internal exposure of server_isRunning. Implemented in native code.
	 *
	 * @return <code>true</code> if the server is still running.
	 */
	protected native boolean jniIsServerRunning();

	/**
	 * This method will dump the system information. It needs to be as safe as possible. It allows us to dump the system
	 * information, just prior to a crash.
	 *
	 * @param bCrashing
	 *            whether the internal system state is crashing.
	 */

	public static void takeSystemDump(boolean bCrashing) {

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering(
					"com.pelrara.sync.dca.access", "NativeAccess", "takeSystemDump", 5441, 0, "bCrashing=" + bCrashing);
		}

		NativeAccess nAccess = Dispatch.getNativeAccess();
		if (null != nAccess) {
			// If this object thinks we are crashing or the caller tells us we are crashing,
			// update this object to know.
			nAccess.setCrashing(nAccess.isCrashing() || bCrashing);
		}
		// The thread's logging context is copied and cleared before the dump, then put back in
		// finally. This happens even when the dump throws, so this thread keeps its context
		// afterwards.
		UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
		try {
			if (null != loggingContext) {
				// This clears the ThreadLocal UserLoggingContext (from this thread),
				// but does not impact the instance object from the main context.
				XLog.clearLoggingContext();
			}

			SystemDump.createSystemDump(Configuration.NTS_FATAL_SYSTEM_DUMP_CRASH_DEFAULT_COMMANDS_EXT);
		} catch (Throwable throwable) {
			System.err.println("HCL Traveler catching second error close to death ... "
					+ throwable.toString());
			throwable.printStackTrace();
		} finally {
			XLog.restoreLoggingContext(loggingContext);
		}
	}

	public String getRemoteStat(String serverName, String facility, String statName) {
		String retServerName = serverName;
		// An empty server name returns an empty string without a native call. A null name goes on
		// to the native call, and when native access is not ready the input name itself is
		// returned.
		if ("".equals(serverName)) {
			return "";
		}

		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			retServerName = jniGetRemoteStat(serverName, facility, statName);
		}
		return retServerName;
	}

	protected native String jniGetRemoteStat(String serverName, String facility, String statName);

	/**
	 * Gets the next batch of changed documents from Domino into the container.
	 * <p>
	 * A canceled sync throws a CanceledSyncException. Any other error restarts the monitor of the user and throws a
	 * CAFException.
	 *
	 * @param modDocContainer
	 *            the container that holds the criteria and receives the changed documents
	 */
	public int getModifiedDocListContinued(ModDocContainer modDocContainer) throws CAFException {
		int status = 413;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();

			status = jniGetModifiedDocListContinued(getUniqueToken(), modDocContainer,
					dbInfo.getServer(), dbInfo.getPath(), modDocContainer.getInfoType());
			// 413 is checked before any other non-zero status. A cancel therefore ends the sync
			// without restarting the user's monitor, while every other error restarts it before
			// throwing.
			if (413 == status) {
				// Do not do anything more, let's Abort this Sync.
				throw new CanceledSyncException("Sync canceled. Code="
						+ Integer.toHexString(status) + ". MDC=" + modDocContainer);
			} else if (0 != status) {
				// Disable and re-enable monitor for this user.
				MasterMonitor.getInstance().disable(dbInfo.getTravelerUser(), false, false);
				MasterMonitor.getInstance().enable(dbInfo.getTravelerUser());
				throw new CAFException("Problem getting changes status(" +
						Integer.toHexString(status) + ")="
						+ Dispatch.getNativeAccess().getAPIErrorString(status) + " MDC=" + modDocContainer);
			} else if (modDocContainer.isFinished()) {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.dca.access", "NativeAccess", "getModifiedDocListContinued", 5546, 0,
							"Changed Documents Count=" + modDocContainer.getCount() + " InfoType="
									+ modDocContainer.getInfoType());
				}
			}
		}

		return status;
	}

	/**
	 * Native call that will pull back modified documents that
	 * match the set of criteria set in the modDocContainer.
	 *
	 * @param modDocContainer
	 *            the container that holds the criteria and receives the changed documents
	 * @return <code>int</code> status, 0 on success.
	 */
	private native int jniGetModifiedDocListContinued(String token, ModDocContainer modDocContainer, String server,
			String path, int infoType);

	/**
	 * This method returns the NSF Design flags, as an unordered string of characters.
	 *
	 * @param dbInfo
	 *            DominoDBInfo to identify server and path to NSF
	 * @return String representing the design flags, or an empty string if not initialized.
	 */
	public String getDatabaseDesignFlags(DominoDBInfo dbInfo) {
		String designFlags = "";
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNISessionStarted();
			designFlags = jniGetDatabaseDesignFlags(getUniqueToken(), dbInfo.getServer(), dbInfo.getPath());
		}

		return designFlags;
	}

	native String jniGetDatabaseDesignFlags(String token, String server, String path);

	/**
	 * Start DOMINO QOS.
	 */
	public void startQOSProbe() {
		MainTaskUtil.setInitializationStatusMessage(null, true);
		if (Configuration.isInstallLotusLive()) jniStartQOSProbe();
	}

	/**
	 * native method to start QOS.
	 */
	private native void jniStartQOSProbe();

	/**
	 * Send the SaaS Site which the Traveler Server is running in to the Native Domino Library
	 *
	 * @param intSaaSSite
	 *            the SaaS site
	 */
	public void setSaaSSite(int intSaaSSite) {
		if (isInitialized()) jniSetSaaSSite(intSaaSSite);
	}

	/**
	 * native method to set the SaaS Site.
	 */
	private native void jniSetSaaSSite(int saaSSite);

	public int getServerPingInfo(DominoServerPingInfo pingInfo) {
		long sTime = System.currentTimeMillis();
		int status = 413;
		boolean isFoundInCache = false;
		if (isInitialized()) {
			Dispatch.getDispatchThreadData().ensureJNIThreadInited();
			String mailServer = pingInfo.getServerName();
			try {
				// A local mail server needs no ping. Only its resolved name is stored, with status
				// 0.
				if (ContentStore.isMailServerLocal(mailServer)) {
					pingInfo.setServerName(getServerName(mailServer));
					status = 0;

				} else if (MainTaskUtil.runningJunit && null != Dispatch.getNativeAccess()
						&& NativeAccess.class.equals(getClass())) {
					// If JUnit is going, you MUST use MockNativeAccess
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog
								.zIMPLfinest(
										"com.pelrara.sync.dca.access",
										"NativeAccess", "getServerPingInfo", 5667, 0,
										"JUnit that is not using MockNativeAccess, so returning ERR_SERVER_NOT_RESPONDING");
					}
					status = 2055;

				} else {
					// Check the thread cache to see if we already did this lookup during this
					// thread (thread here via ThreadPool.getCurrentThreadData())

					@SuppressWarnings("unchecked")
					Map<String, DominoServerPingInfo> mapServer2DominoServerPingInfo = null;
					DominoServerPingInfo cachedDominoServerPingInfo = null;
					// The per-thread cache is looked up first by the name as given, and then by
					// the resolved name from getServerName. This way either form of the name finds
					// an earlier result from the same thread.
					if (null != mailServer && !mailServer.isEmpty()) {
						mapServer2DominoServerPingInfo =
								(Map<String, DominoServerPingInfo>) ThreadPool.getInstance().getCurrentThreadData(
										THREAD_DATA_KEY_PING_INFO);
						if (null != mapServer2DominoServerPingInfo) {
							cachedDominoServerPingInfo = mapServer2DominoServerPingInfo.get(mailServer);
						}
					}
					String mailServerCN = null;
					if (null == cachedDominoServerPingInfo) {
						// Do one more shot with the "resolved" mailServer name
						mailServerCN = getServerName(mailServer);
						// The second lookup is made only when the resolved name is non-empty and
						// differs from the input, which avoids a repeat lookup under the same key.
						if (null != mailServerCN && !mailServerCN.isEmpty() && !mailServerCN.equals(mailServer)) {
							if (null == mapServer2DominoServerPingInfo) {
								mapServer2DominoServerPingInfo =
										(Map<String, DominoServerPingInfo>)
												ThreadPool.getInstance().getCurrentThreadData(
														THREAD_DATA_KEY_PING_INFO);
							}
							if (null != mapServer2DominoServerPingInfo) {
								cachedDominoServerPingInfo = mapServer2DominoServerPingInfo.get(mailServerCN);
							}
						}
					}
					if (null != cachedDominoServerPingInfo) {
						// Found in the NTS Thread Cache.
						isFoundInCache = true;
						status = cachedDominoServerPingInfo.status;
						pingInfo.mailServerName = cachedDominoServerPingInfo.mailServerName;
						pingInfo.status = cachedDominoServerPingInfo.status;
						pingInfo.pingTime = cachedDominoServerPingInfo.pingTime;
						pingInfo.workloadIndex = cachedDominoServerPingInfo.workloadIndex;
						pingInfo.lastUpdated = cachedDominoServerPingInfo.lastUpdated;
					} else {
						// Get from Domino
						if (null != mailServer && !mailServer.isEmpty()) {
							// Check the cache of Servers that we have tried and have not been able to contact (via a
							// Domino Ping).

							if (isServerNotResponding(mailServer)) {
								if (XLog.isLoggable(XLog.FINEST)) {
									XLog
											.zIMPLfinest(
													"com.pelrara.sync.dca.access",
													"NativeAccess",
													"getServerPingInfo",
													5728,
													0,
													"Server '"
															+ mailServer
															+
															"' is already known to not be responding, so not even trying to get ping info.");
								}
								status = 2055;
								pingInfo.mailServerName = mailServer;
								pingInfo.status = status;
								pingInfo.pingTime = Long.MAX_VALUE;
								pingInfo.workloadIndex = Integer.MAX_VALUE;
								pingInfo.setLastUpdatedToNow();
							} else {
								// Hit Domino!
								status = jniGetServerPingInfo(pingInfo);
								Stats.inc("DCA.PingServer.Count");
							}
						} else {
							// Hit Domino for local server
							status = jniGetServerPingInfo(pingInfo);
							Stats.inc("DCA.PingServer.Count");
						}

						// Handle any missing data
						if (null != mailServer && !mailServer.isEmpty()) {
							// When the server answered under a name that matches neither the input
							// nor the resolved name, that answered name is resolved. A 2055 status
							// skips this step.
							if (2055 != status
									&& !mailServer.equalsIgnoreCase(pingInfo.getServerName())
									&& (null == mailServerCN || mailServerCN.isEmpty()
									|| !mailServerCN.equalsIgnoreCase(pingInfo.getServerName()))) {
								mailServerCN = getServerName(pingInfo.getServerName());
							}

							String key = null;
							if (null != mailServerCN && !mailServerCN.isEmpty()) {
								pingInfo.setServerName(mailServerCN);
								key = mailServerCN;
							} else {
								status = 2055;
								key = mailServer;
							}

							if (null != key && !key.isEmpty()) {
								// Update thread cache
								if (null == mapServer2DominoServerPingInfo) {
									mapServer2DominoServerPingInfo = new HashMap<String, DominoServerPingInfo>();
									ThreadPool.getInstance().setCurrentThreadData(
											THREAD_DATA_KEY_PING_INFO,
											mapServer2DominoServerPingInfo);
								}
								// The caller's pingInfo object itself is stored in the cache, not
								// a copy. Later hits copy its fields out into their own pingInfo.
								mapServer2DominoServerPingInfo.put(key, pingInfo);

								if (2055 == status) {
									// Add to the list of servers that we have tried and cannot contact
									addServerNotResponding(key);
								}
							}
						}
					}
				}
			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog
							.zIMPLerror("com.pelrara.sync.dca.access", "NativeAccess", "getServerPingInfo", 5801, 0,
									"Exception pinging server for " + pingInfo, ex);
				}
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog
					.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "getServerPingInfo", 5804, 0,
							"Status=0x" + Integer.toHexString(status),
							"Total time=" + (System.currentTimeMillis() - sTime) + " mSec",
							"Found in thread cache=" + isFoundInCache, "PingInfo=" + pingInfo);
		}
		return status;
	}

	protected native int jniGetServerPingInfo(DominoServerPingInfo pingInfo);

	/**
	 * Search the database with the given formula.
	 *
	 * @param database
	 *            The database to search
	 * @param searchFormula
	 *            The search formula
	 * @param tryCount
	 *            The maximum number of native search calls
	 * @return DocumentCollection of the documents that match the search formula.
	 */

	public DocumentCollection search(Database database, String searchFormula, int tryCount) throws NotesException {
		long sTime = System.currentTimeMillis();
		DocumentCollection results = null;
		String unid = null;
		try {
			results = database.createDocumentCollection();
			String serverNameDB = database.getServer();
			String serverNameLocal =
					Dispatch.getDispatchThreadData().getNotesSessionEither().getServerName();
			// A database on the local server is searched with an empty server name, which the
			// native search treats as local.
			if (null != serverNameLocal && serverNameLocal.equalsIgnoreCase(serverNameDB)) {
				serverNameDB = "";
			}
			Set<String> unids = search(serverNameDB, database.getFilePath(), searchFormula, tryCount);
			// unid is kept outside the loop so the catch block can log which document failed.
			for (String _unid : unids) {
				unid = _unid;
				Document doc = database.getDocumentByUNID(unid);
				ContentStore.addDominoObject(doc);
				results.addDocument(doc);
			}
		} catch (NotesException ne) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog
						.zIMPLfine("com.pelrara.sync.dca.access", "NativeAccess", "search", 5858, 0,
								"Searching for " + searchFormula + " encountered an exception with UNID="
										+ unid, ne);
			}
			throw ne;
		} finally {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog
						.zIMPLexiting("com.pelrara.sync.dca.access", "NativeAccess", "search", 5863, 0,
								"Number of Documents="
										+ (null == results ? "-1" : results.getCount()),
								(System.currentTimeMillis() - sTime) + "ms");
			}
		}
		return results;
	}

	/**
	 * Search the database with the given formula.
	 * <p>
	 * The native search is repeated, up to tryCount times, until two calls in a row return the same document count.
	 *
	 * @param serverName
	 *            The name of the server of the database
	 * @param dbPath
	 *            the path of the database to get info for ('mail\dbname.nsf')
	 * @param searchFormula
	 *            The search formula
	 * @return Set of the UNIDs of the documents that match the search formula, or empty set for error.
	 */

	public Set<String> search(String serverName, String dbPath, String searchFormula, int tryCount) {
		Set<String> foundUnids = new HashSet<String>();

		if (!isInitialized()) {
			return foundUnids;
		}

		StringBuilder sb = new StringBuilder(256);
		if (XLog.isLoggable(XLog.FINEST)) {
			sb.append("Returned Document counts for each of a max of ").append(tryCount);
			sb.append(" calls: ");
		}

		long start;
		long deltaTimeMSec;
		int oldCount = -1;
		long sTime = System.currentTimeMillis();
		// The native search is repeated until two calls in a row return the same count, up to
		// tryCount calls. For example, counts 5, 7, 7 stop after the third call. With a tryCount
		// of 0 or less no search runs and the set is empty.
		for (int i = 0; i < tryCount; i++) {
			start = System.currentTimeMillis();
			// The set is cleared before each call so it holds only the last call's results.
			foundUnids.clear();
			jniSearch(serverName, dbPath, searchFormula, foundUnids);
			if (XLog.isLoggable(XLog.FINEST)) {
				if (i > 0)
					sb.append(", ");
				sb.append(foundUnids.size());
				sb.append(" (");
				sb.append(System.currentTimeMillis() - start);
				sb.append("ms)");
			}

			if (foundUnids.size() == oldCount)
				break;
			oldCount = foundUnids.size();
		}
		deltaTimeMSec = System.currentTimeMillis() - sTime;
		Stats.addToHistogram("Search.Time.Histogram.", Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES,
				Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES, (int) (deltaTimeMSec / 1000));
		if (XLog.isLoggable(XLog.FINEST)) {
			sb.append(" (Total=");
			sb.append(deltaTimeMSec);
			sb.append("ms)");
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "NativeAccess", "search", 5933, 0, sb.toString());
			}
		}
		return foundUnids;
	}

	/**
	 * Native search; adds the UNIDs of the documents that match the search formula to foundUnids.
	 */
	protected native int jniSearch(String serverName, String dbPath, String searchFormula, Set<String> foundUnids);

}
