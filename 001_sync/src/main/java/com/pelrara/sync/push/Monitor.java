package com.pelrara.sync.push;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.MailServerInfo;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Manages the collection of AbstractMonitorRunnables, one per mail server.
 * Each server is monitored on its own runnable so that an inactive server
 * does not hold up processing of all servers.
 */
public abstract class Monitor {
	// The keys of this map are the servername
	final Map<String,AbstractMonitorRunnable> mapMonitorRunnables = new HashMap<String,AbstractMonitorRunnable>();

	final DelayQueue enableQueue = new DelayQueue("Monitor");
	final Latch enableQueueLatch = new Latch("Monitor");

	/**
	 * This set contain those users that are in the process of being enabled.
	 * It is checked during validation to avoid reporting a discrepancy between enablements and monitoring
	 */
	final Set<String> enablingUsers = Collections.synchronizedSet(new HashSet<String>());

	protected boolean shutdown = false;

	protected static final String RETRY = "RETRY:";
	protected static final String VALIDATE_CLUSTERDATA = "VALIDATECLUSTER:";
	
	protected Monitor() {
	}

	public boolean startup() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push","Monitor","startup",79,0);
		}
		
		shutdown = false;
		
		// Under JUnit the queue is cleared so entries left by an earlier test do not carry into
		// the next startup.
		if (MainTaskUtil.runningJunit) enableQueue.clear();
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push","Monitor","startup",85,0,
					"started? "+ !shutdown);
		}
		
		return !shutdown;
	}

	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push","Monitor","shutdown",94,0,
					"Wait up to "+msTimeToWait+"ms");
		}
		
		long timeStart = System.currentTimeMillis();
		// Set first so enable, disable, enqueue and getServerMonitorRunnable stop adding work
		// while the runnables are being stopped.
		shutdown = true;
		List<String> listServerNames = new ArrayList<String>();
		// The names are copied under the lock and each runnable is fetched again, so a runnable
		// that removes itself during shutdown does not break the loop.
		synchronized (mapMonitorRunnables) {
			listServerNames.addAll(mapMonitorRunnables.keySet());
		}
		int count = listServerNames.size();
		for (String serverName : listServerNames) {
			AbstractMonitorRunnable userMonitorRunnable = null; 
			synchronized (mapMonitorRunnables) {
				userMonitorRunnable = mapMonitorRunnables.get(serverName); 
			}
			if (null != userMonitorRunnable) {
				// Each runnable gets an equal share of the time still left, but never less than
				// 1000 ms. With 5000 ms for 2 servers and 1000 ms already spent, the next one gets
				// (5000-1000)/2 = 2000 ms. The total can therefore exceed msTimeToWait when many
				// servers are shut down.
				userMonitorRunnable.shutdown(Math.max(1000,
						(msTimeToWait-(System.currentTimeMillis()-timeStart))/count));
			}
		}
		// if runnables remain, there's a problem... they need to exit!
		String runnablesRemaining = null;
		if (XLog.isLoggable(XLog.FINEST)) {
			synchronized (mapMonitorRunnables) {
				runnablesRemaining = mapMonitorRunnables.toString();
			}
		}
		synchronized (mapMonitorRunnables) {
			mapMonitorRunnables.clear();
		}

		// Releases every thread waiting on a pending enablement with a false result, so none
		// blocks past shutdown.
		enableQueueLatch.finishAll(false);

		enablingUsers.clear();
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push","Monitor","shutdown",140,0,
					(null!=runnablesRemaining && runnablesRemaining.length()>=3?
							("Unsuccessfully (" + runnablesRemaining.length() +
									" remaining runnables: "+runnablesRemaining+")"):"Sucessfully")
							+" shutdown",
							"Wait up to "+msTimeToWait+"ms",
					"Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
		}
	}

	/**
	 * Add this user to the list of monitored users
	 * @param userId
	 */
	public void enable(String userId) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push","Monitor","enable",156,0,
					"userId="+userId);
		}

		if (shutdown) return;

		// The shutdown signal and retries go straight to the queue without the already-monitoring
		// check, because a retry is keyed by its prefixed string, not a plain user id.
		if("shutdown".equals(userId) || userId.startsWith(Monitor.RETRY)) {
			enqueue(0, userId); // It could be a RETRY or the shutdown signal
			return;
		}				
		// Check for preexisting enabled user enables
		boolean isUserEnabled = isMonitoring(userId);
		
		if (!isUserEnabled) {
			enqueue(0, userId);
		} else {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enable",176,0,"Skipping enqueueing of "+userId+" because monitoring is already enabled for that user");
			}
		}

	}

	/**
	 * Get the AbstractMonitorRunnable that monitors the user
	 * @param userId
	 * @return null if the user is not monitored by any of the MonitorRunnables
	 */
	public AbstractMonitorRunnable getUserMonitorRunnable(String userId) {
		AbstractMonitorRunnable monitoringRunnable = null;
		// Keys are copied so that isMonitoring on each runnable runs outside the map lock. The
		// first runnable that reports the user wins; others that also hold the user are ignored.
		Set<String> runnablesKeySet = new HashSet<String>();
		synchronized (mapMonitorRunnables) {
			if (!mapMonitorRunnables.isEmpty()) {
				runnablesKeySet.addAll(mapMonitorRunnables.keySet());
			}
		}
		if (!runnablesKeySet.isEmpty()) {
			Iterator<String> serverIter = runnablesKeySet.iterator();
			while (null == monitoringRunnable && serverIter.hasNext()) {
				String serverName = serverIter.next();
				synchronized (mapMonitorRunnables) {
					monitoringRunnable = mapMonitorRunnables.get(serverName);
				}
				if (null != monitoringRunnable && 
						!monitoringRunnable.isMonitoring(userId)) {
					monitoringRunnable = null;
				}
			}
		}
		return monitoringRunnable;
	}

	/**
	 * Remove this user from the list of monitored users
	 * @param userId
	 */
	public void disable(String userId, boolean dueToMonitorMove, boolean bMarkOffLine) {
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.push","Monitor","disable",235,0,
					"Disabling monitoring for user="+userId+
					" dueToMonitorMove="+dueToMonitorMove+
					" bMarkOffline="+bMarkOffLine);
		}

		if (shutdown) return;
		
		// drop any pending enable requests for the user
		enableQueue.remove(userId); 
		enableQueue.remove(RETRY+userId);
		enableQueue.remove(VALIDATE_CLUSTERDATA+userId);
		// Waiters on this user's enablement are released with a false result.
		enableQueueLatch.finish(userId,false);

		// issue the disable for the user on the processing thread
		// if the user was found.. otherwise we do nothing
		AbstractMonitorRunnable userMonitorRunnable = getUserMonitorRunnable(userId); 
		if (null!=userMonitorRunnable) {
			userMonitorRunnable.disable(userId,dueToMonitorMove);
		}

		if (bMarkOffLine) {
			PushServer.getInstance().ensureUserOffline(userId);
		}
	}

	/**
	 * msDelta is passed to the delay queue as the delay before the entry is handed out; 0 makes it
	 * due at once.
	 */
	void enqueue(long msDelta, String userId) {
		// if this is a shutdown, then don't bother requeuing
		if (shutdown) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enqueue",269,0,
						"skipping enqueue of "+userId+
						" because shutdown is true");
			}
			return;
		}
		
		boolean retry = userId.startsWith(RETRY);
		
		boolean bValidate = userId.startsWith(VALIDATE_CLUSTERDATA);
		
		// Only a RETRY entry is split; a VALIDATECLUSTER entry keeps its prefix, so the state
		// lookup below gets the whole prefixed string. For "RETRY:jdoe" the base user is "jdoe". A
		// user id that itself holds a colon would be cut at the first colon after the prefix.
		String baseUser = retry?userId.split(":")[1]:userId;

		// skip the enqueue if the user is not in an online state (80) UNLESS this is a validate clusterData
		if (StateController.getInstance().getUserState(baseUser)!=StateController.USER_ONLINE && !bValidate) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enqueue",279,0,
						"skipping enqueue of "+userId+
						" because user is not in USER_ONLINE state");
			}
			return;
		}

		// if we're handling a retry but we already have the base user
		// in the queue, then we don't need to add another item.
		if (retry && enableQueue.contains(baseUser)) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enqueue",285,0,
						"skipping enqueue of "+userId+
						" because it's a retry, and we already have base userid, meaning we want to enable on ANY server.");
			}
			return;
		}

		if (!retry) {
			// A plain enable supersedes any pending retry for the user
			if (!bValidate) enableQueue.remove(RETRY+userId);
			
			if (enableQueue.contains(userId)) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enqueue",302,0,
							userId+" is already in the queue");
				}
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.push","Monitor","enqueue",303,0,
							enableQueue.toString());
				}
				return;
			}

			// The latch is started before the entry is queued so a waiter in
			// latchPendingEnablement cannot miss it; retries reuse the latch of the plain enable
			// that came first.
			enableQueueLatch.start(userId);
		}

		boolean queued = enableQueue.enqueue(msDelta,userId);
		if (!queued) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push","Monitor","enqueue",314,0,
						userId+" could not be enqueued which means the user must already be in the queue");
			}
			// Only plain enables opened a latch above, so only they close it when queuing fails;
			// otherwise a waiter would block until its timeout.
			if (!retry && !bValidate) {
				enableQueueLatch.finish(userId, false);
			}
		}
	}
	
	public void validateClusterData(long msDelta, String userId) {
		if (shutdown) return;
		String validateClusterElt = VALIDATE_CLUSTERDATA+userId;
		// Any earlier validate entry is dropped first so that the new msDelta decides when it
		// runs, not the older one.
		enableQueue.remove(validateClusterElt);
		enqueue(msDelta, validateClusterElt);
	}

	/**
	 * find the dbinfo (mailfile, path, etc) of the user
	 * @param userId
	 * @return
	 */
	public static DominoDBInfo getDominoDBInfo(String userId) {
		// A new, empty DominoDBInfo is returned when the lookup throws, so callers never get null
		// and must check its fields instead.
		DominoDBInfo dbinfo = new DominoDBInfo();
		try {
			Dispatch.getNativeAccess().lookupUser(userId,
					false /* bUseStrictNameLookup */,
					dbinfo,
					true /*verifyOwner*/,
					false /*bAllowUserRequest*/,
					true /*bAuditLog*/,
					"Monitor");
			
			if (XLog.isLoggable(XLog.FINER)) {
				XLog.zIMPLfiner("com.pelrara.sync.push","Monitor",
						"getDominoDBInfo",357,0,
						"lookupUser ("+userId+") returned "+dbinfo);
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.push","Monitor",
						"getDominoDBInfo",361,0,
						"Error looking up a user.",e);
			}
		}

		return dbinfo;
	}

	protected abstract String getMonitorName();

	public void printStatus(AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("########## "+getMonitorName()+" ("+new Date()+") ##########");
		tellCmd.printMessage("Description: "+
				"Status of the users being enabled for monitoring of mail database changes and the "+
				"current state for those being monitored.");
		tellCmd.printMessage("             "+
				"Monitoring is the process by which Traveler detects changes in the user's mail database on a periodic basis.  "+
				"When a change is detected, the user is enqueued for a prime sync which may result in push messages if push is enabled.");
		tellCmd.printMessage("             "+
				"Monitoring can be done against any of the user's mail servers (replicas) with an affinity for the user's home mail server, "+
				"but this shows which users are currently being monitored on which servers.");
		tellCmd.printMessage("             "+
				"If a user is not being actively monitored, changes in the user's mail database will not be known to Traveler "+
				"and all syncs will be empty of server side data.");
		tellCmd.printMessage("Shutdown: "+shutdown);

		tellCmd.printMessage("Debug: "+Configuration.NTS_DEBUG_PUSH.getBoolean());
		
		tellCmd.printMessage("-- enableQueue ("+enableQueue.getName()+") --");
		tellCmd.flushOutputStream();
		enableQueue.printStatus(tellCmd);

		AbstractMonitorRunnable monitoringRunnable = null;
		synchronized (mapMonitorRunnables) {
			if (!mapMonitorRunnables.isEmpty()) {
				Iterator<String> serverIter = mapMonitorRunnables.keySet().iterator();
				while (serverIter.hasNext()) {
					String serverName = serverIter.next();
					monitoringRunnable = mapMonitorRunnables.get(serverName);
					tellCmd.printMessage("");
					tellCmd.flushOutputStream();
					
					// printStatus on each runnable runs while holding the map lock, so a slow
					// console blocks any thread that needs the map.
					monitoringRunnable.printStatus(tellCmd);
					
				}
			} else {
				tellCmd.printMessage("-- No Monitoring Runnables are currently running --");
			}
		}
		
		if (Configuration.NTS_DEBUG_PUSH.getBoolean()) {
			tellCmd.flushOutputStream();
			validateMonitorUsers(tellCmd);
		}
	}

	void printUserStatus(AbstractAddinCommand tellCmd, String userId) {
		tellCmd.printMessage("----- Monitoring Info -----");
		AbstractMonitorRunnable userMonitorRunnable = getUserMonitorRunnable(userId);
		if (null == userMonitorRunnable) {
			tellCmd.printMessage("-- Monitoring Runnable is not active for "+userId+" --");
		} else if (userMonitorRunnable.isMonitoring(userId)) {
			userMonitorRunnable.printUserStatus(tellCmd,userId);
		} else if (enableQueue.contains(userId)) {
			tellCmd.printMessage("Monitoring is trying to enable for user "+userId+" but may be having problems.");
		} else {
			tellCmd.printMessage("Monitoring is not enabled for "+userId+" and is not in the process of being enabled.");
		}
	}

	boolean latchPendingEnablement(String userId, long timeout) {
		Object latchRc = enableQueueLatch.latch(userId,timeout);
		// A null result counts as success, as well as an explicit true.
		return (latchRc==null || latchRc.equals(true));
	}

	public AbstractMonitorRunnable getServerMonitorRunnable(String _serverName, String userName) {
		//if shutdown is true we don't look up or create a runnable
		AbstractMonitorRunnable serverMonitorRunnable = null;
		if(!shutdown) {		
			// The name is normalized so it matches the map keys. A new runnable is stored under
			// the name the server info reports, which may differ.
			String serverName = Dispatch.fixServerName(_serverName);

			synchronized (mapMonitorRunnables) {
				serverMonitorRunnable = mapMonitorRunnables.get(serverName);
			}
			if (null==serverMonitorRunnable) {
				try {
					MailServerInfo pingInfo = MailServerStore.getInstance().getServerInfo(_serverName);
					if (null != pingInfo && pingInfo.isReachable()) {
						serverName = pingInfo.getServerName();
						// The runnable is built outside the lock, and the map is checked again
						// under the lock, so two threads racing for one server start only one
						// thread. The one that loses discards its instance.
						AbstractMonitorRunnable serverMonitorRunnableNew = new NewAPIMonitor(serverName);
						synchronized (mapMonitorRunnables) {
							serverMonitorRunnable = mapMonitorRunnables.get(serverName);
							if (null==serverMonitorRunnable) {
								ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MONITOR,
										null,
										null,
										serverName,
										null,
										false,
										serverMonitorRunnableNew,
										null,
										null);
								mapMonitorRunnables.put(serverName,
										serverMonitorRunnableNew);
								serverMonitorRunnable = serverMonitorRunnableNew;
							}
						}
						// this was not already running, so we now do the trusted
						// server check.
						if (Configuration.NTS_TRUSTED_SERVER_CHECK_ENABLED.getBoolean()) {
							// The login user and path come from the calling dispatch thread, so
							// this check only takes effect when called on such a thread with
							// dbInfo set.
							DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
							if (null != dbInfo) {
								serverMonitorRunnableNew.getServerDBsInfo()
								.setTrustedServer(Dispatch.getNativeAccess().isTrustedServer(
										dbInfo.getLoginUserCN(),serverName,dbInfo.getPath()));
							}
						}
					}
				} catch (CAException caEx) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.push","Monitor","getServerMonitorRunnable",525,0,"Server ("+serverName+") does not support monitoring", caEx);
					}
				}
			}
		}
		return serverMonitorRunnable;
	}
	
	public boolean removeServerMonitorRunnable(String _serverName) {
		boolean bRemoved = false;
		String serverName = Dispatch.fixServerName(_serverName);
		String threadName = null;
		synchronized (mapMonitorRunnables) {
			AbstractMonitorRunnable runnable = mapMonitorRunnables.remove(serverName);
			bRemoved = (null!=runnable);
			if (null == runnable) {
				// A miss is reported only when other runnables remain; a miss on an empty map is
				// expected during shutdown, which clears it first.
				if (!mapMonitorRunnables.isEmpty()) {
					Exception ex = new Exception("Failed to remove monitor runnable for server "+serverName+
							". Monitor runnables: "+mapMonitorRunnables+".  Check the caller.");
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.push","Monitor",
								"removeServerMonitorRunnable",557,0,
								ex.toString(),ex);
					}
				}
			} else {
				threadName = runnable.getRunningThreadName();
			}
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push","Monitor","removeServerMonitorRunnable",566,0,
					"Runnable for server "+_serverName+
					(bRemoved?" was removed ("+threadName+") from the map":" was NOT removed from the map"));
		}
		return bRemoved;
	}

	public boolean isMonitoring(String userId) {
		boolean bIsMonitor = false;
		AbstractMonitorRunnable userMonitorRunnable = getUserMonitorRunnable(userId);
		if (null != userMonitorRunnable) {
			bIsMonitor = userMonitorRunnable.isMonitoring(userId);
		}
		return bIsMonitor;
	}

	public ServerDBsInfo getServerDBsInfo(String serverName, String userName) {
		String normalizeServerName = Dispatch.fixServerName(serverName);
		AbstractMonitorRunnable monitorRunnable = getServerMonitorRunnable(normalizeServerName, userName);
		if (null != monitorRunnable) {
			return monitorRunnable.getServerDBsInfo();
		}
		return null;
	}

	public Set<String> getMonitoredUsers() {
		Set<String> users = new HashSet<String>();
		// get the monitored users on the various MonitorRunnable threads
		Set<String> monitorServers = null;
		synchronized (mapMonitorRunnables) {
			// A copy of the key set is taken so it can be iterated outside the lock while
			// another thread adds or removes a server.
			monitorServers = new HashSet<String>(mapMonitorRunnables.keySet());
		}
		if (null != monitorServers && !monitorServers.isEmpty()) {
			Iterator<String> iter = monitorServers.iterator();
			while (iter.hasNext()) {
				String monitorRunnableName = iter.next();
				AbstractMonitorRunnable monitorRunnable = null;
				synchronized (mapMonitorRunnables) {
					monitorRunnable = mapMonitorRunnables.get(monitorRunnableName);
				}
				// Runnables already asked to shut down are left out, so their users count as not
				// monitored.
				if (null != monitorRunnable && !monitorRunnable.isShutdownRequested()) {
					users.addAll(monitorRunnable.getServerDBsInfo().getMonitoredUsers());
				}
			}
		}
		return users;
	}
	
	protected Set<AbstractMonitorRunnable> getMonitorThreadsJUnit(){
		Set<AbstractMonitorRunnable> runnables = new HashSet<AbstractMonitorRunnable>();
		synchronized (mapMonitorRunnables) {
			Set<String> keys = mapMonitorRunnables.keySet();
			for (String key : keys) {
				runnables.add(mapMonitorRunnables.get(key));
			}
		}
		return runnables;
		
	}

	/**
	 * Return the list of Servers that are not trusted
	 * 
	 * @return
	 */
	public List<String> getUnTrustedServers() {
		List<String> notTrusted = new ArrayList<String>();
		synchronized (mapMonitorRunnables) {
			if (!mapMonitorRunnables.isEmpty()) {
				Iterator<String> serverIter = mapMonitorRunnables.keySet()
						.iterator();
				while (serverIter.hasNext()) {
					try {
						String serverName = serverIter.next();

						// The whole loop runs under the map lock, so registering or removing a
						// runnable waits until it ends. A failure on one server is logged and the
						// loop goes on to the next.
						ServerDBsInfo serverDBsInfo = mapMonitorRunnables.get(
								serverName).getServerDBsInfo();
						if (!serverDBsInfo.isTrusted()) {
							notTrusted.add(serverDBsInfo.getServer());
						}

					} catch (Exception ex) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.push", "Monitor", "getUnTrustedServers", 676, 0, ex);
						}

					}

				}

			}

		}
		return notTrusted;
	}

	/**
	 * Re-Verify if any of the servers have become trusted again.
	 * 
	 * For each untrusted server, take the first DB and one of its users
	 * and recheck whether the server is trusted.
	 */
	public void reverifyTrustedServers() {
		
		// The list comes from the MasterMonitor singleton, not from this instance's map.
		List<String> unTrustedServers = MasterMonitor.getInstance().getUnTrustedServers();

		if (!unTrustedServers.isEmpty()) {
			for (String serverName : unTrustedServers) {
				reverifyTrustedServer(serverName);
			}
		}
	
	}
	
	private void reverifyTrustedServer(String serverName) {
		Set<String> dbNames = null;
		NewAPIMonitor newApiMonitor = null;
		synchronized (mapMonitorRunnables) {
			if (!mapMonitorRunnables.isEmpty()) {
				// The cast assumes every runnable is a NewAPIMonitor, which is the only type
				// getServerMonitorRunnable creates.
				newApiMonitor = (NewAPIMonitor)mapMonitorRunnables.get(serverName);
				dbNames = newApiMonitor.getServerDBsInfo().getDbNames();
			}
		}
		
		// Take the first DB for now. This has to be efficient too. 
		if (null != dbNames && !dbNames.isEmpty() && null != newApiMonitor) {
			Iterator<String> dbNamesIter = dbNames.iterator();
			
			if (null != dbNamesIter && dbNamesIter.hasNext()) {
				String mailFile = dbNamesIter.next();
			
				// Only the first mail file and its first user are checked, which keeps this to one
				// native call per server.
				Set<String> userNames = newApiMonitor.getServerDBsInfo().get(mailFile);
				
				Iterator<String> userNamesIter = userNames.iterator();
				
				if (null != userNamesIter && userNamesIter.hasNext()) {
					newApiMonitor.getServerDBsInfo().setTrustedServer(Dispatch.getNativeAccess()
						.isTrustedServer(userNamesIter.next(), serverName, mailFile));
				}
			}
		}
	}
	
	public boolean validateMonitorUsers(AbstractAddinCommand tellCmd) {
		boolean bValid = true;
		long sTime = System.currentTimeMillis();
		
		List<AbstractMonitorRunnable> monitoringRunnables = new ArrayList<AbstractMonitorRunnable>();
		synchronized (mapMonitorRunnables) {
			if (!mapMonitorRunnables.isEmpty()) {
				Iterator<String> serverIter = mapMonitorRunnables.keySet().iterator();
				while (serverIter.hasNext()) {
					String serverName = serverIter.next();
					monitoringRunnables.add(mapMonitorRunnables.get(serverName));
				}
			}
		}
		
		// A user reported by more than one server runnable is recorded here.
		Set<String> dupMonitorUsers = new HashSet<String>(); // content any duplicate users on multiple server monitors (not valid)
		Set<String> monitorUsers = new HashSet<String>();
		Set<String> onlineUsers = StateController.getInstance().getOnlineUsers(); 
		// Online users with no monitor are reported only after removing pending enables, retries
		// and users being enabled, since those are expected to close the gap soon.
		Set<String> onlineNotMonitorUsers = new HashSet<String>();
		Set<String> monitorNotOnlineUsers = new HashSet<String>();
		if (Configuration.NTS_DEBUG_PUSH.getBoolean()) tellCmd.printMessage("");
		
		for (AbstractMonitorRunnable monitorRunnable : monitoringRunnables) {
			ServerDBsInfo serverDBsInfo  = monitorRunnable.getServerDBsInfo();
			if (null != serverDBsInfo) {
				Set<String> mUsers = serverDBsInfo.getMonitoredUsers();
				if (Configuration.NTS_DEBUG_PUSH.getBoolean()) tellCmd.printMessage("Monitor users("+mUsers.size()+") on server("+
						serverDBsInfo.getServer()+") currently Enabling="+((NewAPIMonitor)monitorRunnable).isEnableInProgress()+" are "+mUsers);
				Iterator<String> iter = mUsers.iterator();
				while(iter.hasNext()) {
					String user = iter.next();
					boolean bAdded = monitorUsers.add(user);
					// add() returned false because an entry with this userId was already in the 
					// monitorUsers set; therefore this is a duplicate.
					if (!bAdded) {
						dupMonitorUsers.add(user);
					}
				}
			}
		}
		
		// Remove any monitoredUsers from onlineUsers so we know if we have any NOT being monitored (bad)
		onlineNotMonitorUsers.addAll(onlineUsers);
		onlineNotMonitorUsers.removeAll(monitorUsers);
		
		synchronized(enablingUsers) {
			// Users still being enabled are not counted as discrepancies.
			onlineNotMonitorUsers.removeAll(enablingUsers);
		}

		// This means we have monitored user who is not in an online state
		monitorNotOnlineUsers.addAll(monitorUsers);
		monitorNotOnlineUsers.removeAll(onlineUsers);
		
		if (!onlineNotMonitorUsers.isEmpty()) {
			Set<String> monitoredUsers = new HashSet<String>(); // used to eliminate users being enabled and/or retry from true error list
			Iterator<String> iter = onlineNotMonitorUsers.iterator();
			while(iter.hasNext()) {
				String userId = iter.next();
				// The user is in an online state, but NOT monitored; however, an enable or retry is pending which
				// will pick up the enablement eventually.  For now, skip reporting.
				if (isMonitoring(userId) || (enableQueue.contains(userId) || enableQueue.contains(RETRY+userId))) {
					monitoredUsers.add(userId);
				}
			}
			
			// Remove all monitoredUsers from onlineNotMonitorUsers to validate there's
			// truly NOT a discrepancy between set(s).
			onlineNotMonitorUsers.removeAll(monitoredUsers);
					
			synchronized(enablingUsers) {
				// enablingUsers is read a second time because users can have been added since the
				// first removal.
				onlineNotMonitorUsers.removeAll(enablingUsers);
				if (!onlineNotMonitorUsers.isEmpty()) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.push","Monitor","validateMonitorUsers",806,0,
								"Online user Not Monitoring: "+onlineNotMonitorUsers+
								"\nonlineUsers="+onlineUsers+
								"\nMonitorUsers="+monitorUsers+
								"\nenablingUsers="+enablingUsers);
					}
					bValid = false;
				} else if (Configuration.NTS_DEBUG_PUSH.getBoolean() && XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.push","Monitor","validateMonitorUsers",812,0,
							"Online users all being monitored: "+onlineNotMonitorUsers+
							"\nonlineUsers="+onlineUsers+
							"\nMonitorUsers="+monitorUsers+
							"\nenablingUsers="+enablingUsers);
				}
			}
		}
		
		if (!monitorNotOnlineUsers.isEmpty()) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.push","Monitor","validateMonitorUsers",820,0,
						"Monitoring user not online: "+monitorNotOnlineUsers+
						"\nonlineUsers="+onlineUsers+
						"\nMonitorUsers="+monitorUsers);
			}
			bValid = false;
		}
		
		// The detail is printed only when nothing was reported as invalid and push debug is on.
		if (bValid && Configuration.NTS_DEBUG_PUSH.getBoolean()) {
			tellCmd.printMessage("MonitorUsers="+monitorUsers);
			if (!monitorNotOnlineUsers.isEmpty()) {
				tellCmd.printMessage("\tMonitored users not online="+monitorNotOnlineUsers);
			}
			tellCmd.printMessage("onlineUsers="+onlineUsers);
			if (!onlineNotMonitorUsers.isEmpty()) {
				tellCmd.printMessage("\tOnline users not being monitored="+onlineNotMonitorUsers);
			}
		}
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push","Monitor","validateMonitorUsers",839,0,
					"isValid="+bValid,
					"Total Time "+(System.currentTimeMillis()-sTime)+" mSec");
		}
		
		return bValid;
	}
}
