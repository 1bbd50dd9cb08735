package com.pelrara.sync.hadr;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.ResetUser;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.InsertBinding;
import com.pelrara.sync.db.queries.InsertBindingLockType;
import com.pelrara.sync.db.queries.SelectBindingForUser;
import com.pelrara.sync.db.queries.SelectMasterBindingForUser;
import com.pelrara.sync.db.queries.UpdateBinding;
import com.pelrara.sync.db.queries.UpdateBindingIfUnchanged;
import com.pelrara.sync.db.queries.UpdateBindingIfUnchangedIgnoreVersion;
import com.pelrara.sync.db.queries.UpdateBindingLocked;
import com.pelrara.sync.db.queries.UpdateBindingVersion;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.Actions;
import com.pelrara.sync.servlet.NTSServerMonitorUsersUpdated;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Database;

/**
 * Handles Load Balancing (Routing and Binding) of a Push or Dispatch Request to the most appropriate server in a pool.
 * This class is an HA/DR class which means the method of operation is different based on whether HA/DR is configured or not.
 * 
 */
public final class LoadBalancer extends LoadBalancerConstants {
    /**
     * Synchronization object for Bind thread and any method that wants to determine whether the user is not currently
     * in the middle of being bound.
     */
	private final List<String> accountsWaitingAfterAdd = Collections.synchronizedList(new ArrayList<String>());
    
     /**
     * Delay Queue name to use for BindCompletion
     */
	private static final String LOAD_BALANCER_BIND_COMPLETION_DELAY_QUEUE_NAME = 
	        "LoadBalancerBindCompletion-DelQ";
	/**
	 * Runnable to start and stop the thread used by the LoadBalancer.bindCompletion
	 * thread to process users for which binds are being completed.
	 */
	BindCompletionRunnable bcRunnable = null;
	/**
	 * userId for which BindCompletionRunnable.processDequeuedObject
	 * is currently running or null if it is not currently running.
	 * This variable is for stats purposes only, so synchronization is not necessary.
	 */
	String bindCompletionUserCurrent = null;

    private static final LoadBalancer m_instance = new LoadBalancer();
    /**
     * Exception to throw when the user can no longer be used and should be revalidated against
     * the existence of the sync profile.
     */
    private final class UserWasDeletedException extends Exception {
        private static final long serialVersionUID = -5185204617339715921L;

        /**
         * Constructor
         */
        public UserWasDeletedException() {
            super();
        }
    }
 
    /**
     * Exception to throw when the binding record changes at the last possible moment and the load
     * balancing/routing must be reevaluated.
     */
    protected final class BindingAlteredException extends Exception {
        private static final long serialVersionUID = -7090081475654995927L;

        /**
         * Constructor
         * @param message The exception message
         */
        public BindingAlteredException(String message) {
            super(message);
        }
    }

    /**
     * Gets the singleton instance of the LoadBalancer.
     * @return The singleton instance of the LoadBalancer
     */
    public static LoadBalancer getInstance() {
        return m_instance;
    }

    /**
     * Constructor
     */
    private LoadBalancer() {
        // There can be only one
    }

	/**
     * Startup the class
     */
    public void startup() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "startup", 131, 0);
        }
		
		MainTaskUtil.setInitializationStatusMessage(null, true);
		
		if (null != bcRunnable) {
			bcRunnable.shutdown(10*1000);
		}
		bcRunnable = new BindCompletionRunnable();
		bcRunnable.startup();
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null,
		        "LoadBalancerBindCompletion",
		        null, false, bcRunnable, null, null);
		
		if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "startup", 141, 0);
        }
    }
    
    /**
     * Shutdown the class
     * @param msTimeToWait Maximum amount of time in ms the caller is allowed to wait for
     *                     an evenutally consistent shutdown.
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "shutdown", 153, 0,
                               "Wait up to " + msTimeToWait + "ms");
        }
        
        final long timeStart = System.currentTimeMillis();
        
        if (null != bcRunnable) {
            bcRunnable.shutdown(msTimeToWait);
            bcRunnable = null;
        }
        bindCompletionUserCurrent = null;
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "shutdown", 161, 0,
                              "Wait up to " + msTimeToWait + "ms",
                              "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Entry point for NTS client requests to use the HADR functionality to
     * load balance the request if load balancing is enabled or perform some checks
     * prior to processing the request if load balancing is disabled.
     * @param sReq        Request for a user
     * @return            A lid which is the server to route to
     *                    or 0 for the local server (which should be
     *                    the current situation if the sReq.firstMessage
     *                    is true and not currently routing it elsewhere).
     *                    or -1 to stop processing and not route to any server.
     * @throws Exception If there is a problem routing this request
     */
    public long balanceRequest(final NTSServletRequestSerializable sReq) throws Exception {
        final long timeStart = System.currentTimeMillis();
        
        if (!HADRUtil.isHADR()) {
            if (Configuration.isMailServersAlgorithmRequiresLocal() && 
                    !TravelerReplicasStore.getInstance().isLocalReplica(sReq.userId)) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 186, 0,
                                      "This is not an HA server and the mail file is required to be local but " +
                                      "a local replica was not found");
                }
                return TravelerReplicaInfo.INVALID_SERVER_ID;
            } else {
                return 0;
            }
        }
        
        // Retry when the request was rerouted to the backup node, the binding changed
        // or the user was deleted while being routed.

        Exception lastRetryException = null;
        // Up to five attempts in all; only the three retryable exception types loop, anything else
        // propagates at once. After the fifth failure the last retry cause is wrapped in a new
        // Exception.
        for (int i = 0; i < 5; i++) {
            try {
                long lid = balanceRequestForRetry(sReq, timeStart);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 203, 0,
                                      lid, System.currentTimeMillis() - timeStart + "ms");
                }
                return lid;
            } catch (PersistenceException pe) {
                // Only error code -4498 is treated as a reroute to the backup node and retried;
                // every other PersistenceException is rethrown unchanged.
                if (pe.getErrorCode() != -4498) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 218, 0,
                                          "Rethrow PersistenceException: " + pe,
                                          System.currentTimeMillis() - timeStart + "ms");
                    }
                    throw pe;
                }
                // we have been rerouted to the backup node, retry action
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 212, 0,
                                   "We have been rerouted to the backup node, retry action.");
                }
                lastRetryException = pe;
            } catch (BindingAlteredException e) {
                // binding was altered. retry
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 224, 0,
                                   "Binding Reevaluation required.");
                }
                lastRetryException = e;
            } catch (UserWasDeletedException e) {
                // user was deleted while using it. clear the cached User Data to get the -1 account ID value
                // and retry.
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 229, 0,
                                   "User deleted, clearing cache and retrying");
                }
                // Clearing the cache forces the next attempt to reload the account id, so a
                // deleted user comes back as -1 and goes down the lazy account creation path
                // instead of reusing the stale id.
                UserCacheManager.getInstance().clear(sReq.userId);
                lastRetryException = e;
            }
        }
        
        // all retries failed
        final Exception loadBalanceException =
            new Exception("Unable to load balance request:" + sReq.userId + ":" + sReq.deviceId, lastRetryException);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequest", 237, 0,
                              "Unable to load balance request.  LastRetryException: " + lastRetryException,
                              System.currentTimeMillis() - timeStart + "ms");
        }
        throw loadBalanceException;
    }

    /**
     * FOR USE BY balanceRequest ONLY!
     * Calculate routing for a request that may be in a retry situation.
     * @param sReq Request to route.
     * @param timeStartBalanceRequest Time at which the request was originated
     * @return A lid which is the server to route to
     *            or 0 for the local server (which should be
     *            the current situation if the sReq.firstMessage
     *            is true and not currently routing it elsewhere).
     *            Or -1 to stop processing and not route to any server.
     * @throws Exception If there is a problem routing this request
     */
    private long balanceRequestForRetry(final NTSServletRequestSerializable sReq,
                                        final long timeStartBalanceRequest) throws Exception {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequestForRetry", 245, 0,
                               sReq.userId, sReq.deviceId, Actions.getActionsString(sReq.requestAction));
        }
        if (!HADRUtil.isHADR()) return 0;

        // aid is a mutable holder: accountId and wasCached are overwritten below when a lazy
        // account is created, and wasCached later decides whether a missing binding means the user
        // was deleted.
        UserCacheManager.AccountIdCached aid = UserCacheManager.getInstance().getAccountIdCached(sReq.userId);

        // The user was lazy provisioned; create a lazy account for future requests
        if (aid.accountId == UserCacheManager.INVALID_ACCOUNT_ID) {
            // A request without a device specific id, or a web servlet action, is served locally
            // without creating an account, so only device requests ever provision a lazy account
            // here.
            if ((!NTSServletRequestSerializable.isDeviceIdSpecific(sReq.deviceId, true)) ||
                    (Actions.isWebServletRequest(sReq.requestAction))) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequestForRetry", 257, 0,
                            "Web Based Command for a user that does not exist yet; process locally.");
                }
                // Web based command for a user that does not exist yet
                return 0; //use local server
            } else {
                //this is routine for lazy provisioned users
                try {
                    // A PersistenceException here is deliberately swallowed, since another request
                    // may have created the account at the same moment; the account id is re-read
                    // below either way and -1 still aborts.
                    CreateDefaultUser.createDefaultLazyAccount(sReq.userId);
                }
                catch (PersistenceException pe) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequestForRetry", 267, 0,
                                       "Ignore Exception on creation: " + pe.toString());
                    }
                }
                aid.accountId = UserCacheManager.getInstance().getAccountId(sReq.userId);
                // Marking the id as freshly loaded keeps the missing-binding check below from
                // treating a just-created account as deleted.
                aid.wasCached = false;
            }
        }

        // the user was not created successfully, so we can't continue the request
        if (aid.accountId == UserCacheManager.INVALID_ACCOUNT_ID) {
            // Reached when lazy creation did not produce an account id; the caller sees a plain
            // Exception, which balanceRequest does not retry.
            throw new Exception("Unable to create Account");
        }
    
        // A device specific request; we need to deliver it to the server with the user's mail file
        if (NTSServletRequestSerializable.isDeviceIdSpecific(sReq.deviceId, true) &&
                !Actions.isWebServletRequest(sReq.requestAction)) {

            /**
             * If an account is in process of being added its possible to get a conflict when creating another record
             * for the same user which would result in a duplicate key exception. So wait until any binding
             * creation for the same account has finished.
             */
            while (accountsWaitingAfterAdd.contains(Long.toString(aid.accountId))) {
                try {
                    Thread.sleep((Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_BASE_DELAY.getLong())/2);
                } catch (InterruptedException ie) {
                    // continue below
                }
                if (Dispatch.isQuitRequested()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "balanceRequestForRetry", 302, 0,
                                          "abort due to quit requested");
                    }
                    return 0;
                }
            }        

            // load the binding record
            SelectBindingForUser.ResultRow rr = SelectBindingForUser.getOneRow(aid.accountId);
            if (rr == null) {
                // no current bindings; make it on this server
                try {
                    // The account id string is added before the insert and always removed in the
                    // finally block, so waiters in this method and in bindToLocal block for
                    // exactly the duration of the insert and re-read.
                    accountsWaitingAfterAdd.add(Long.toString(aid.accountId));
                    // the account id came from the cache, but there is no binding for it any more;
                    // the cached data may be out of date because the user was deleted.
                    if (aid.wasCached) {
                        throw new UserWasDeletedException();
                    }
                    TransactionManager.runInTransaction(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The new binding starts on the local server with version value 1L
                                // for the key and the current schema version, locked until now
                                // plus getBindTime(); a failed insert is only logged, and the
                                // re-read below detects it.
                                InsertBinding.execute(aid.accountId, MONITOR_KEY, Heartbeat.getInstance().getServerLid(),
                                                      Heartbeat.getInstance().databaseTSInFuture(getBindTime()),
                                                      DBSchemaConstants.CURRENTVERSION.getLongVersion());
                            } catch (PersistenceException pe) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "run", 338, 0, pe);
                                }
                            }
                        }
                    }, false);
                    // 2nd servlet request may have processed while the insert in progress, making UPDATE fail
                    // stop them from hammering the DB till the record is in
                    try {
                        // The optional sleep is base delay plus a random share of the random
                        // delay, for example 1000 + up to 500 ms when those are configured as 1000
                        // and 500, so concurrent requests for the same user do not retry in
                        // lockstep.
                        if (Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_USE_DELAY.getBoolean() &&
                                Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled()) {
                            Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_BASE_DELAY.getLong() +
                                        ((long)(Math.random() * Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_RANDOM_DELAY.getLong())));
                        }
                    } catch (InterruptedException ie) {
                        // continue below
                    }

                    // reload to check we got what we could have wanted
                    rr = SelectBindingForUser.getOneRow(aid.accountId);
                    if (rr == null) {
                        throw new LoadBalancerUnserviceableRequestException(
                              "Bind record creation failed. Unable to load balance user " + sReq.userId);
                    }
                } finally {
                    accountsWaitingAfterAdd.remove(Long.toString(aid.accountId));
                }
            }

            // The original server id is kept on the request before calculateRoute may move the
            // binding.
            sReq.loadBalanceOldServerLid = rr.serverId;
            return calculateRoute(sReq, timeStartBalanceRequest, sReq.userId,
                                  aid.accountId, rr);
        }

        // This is a Server wide command, so it will be handled by just one of the servers
        // in the pool. So, which one to return?
        return handleNoDeviceID(aid.accountId);
    }
    
    /**
     * Gets the integer time in milliseconds that a user's binding should be held.
     */
    public static long getBindTime() {
        // With request based load balancing the hold time is 0, so any binding written expires
        // immediately and no user sticks to a server.
        if (Configuration.isLoadBalancingAlgorithmRequest()) {
            return 0; // don't bind users to anyone if load balancing is based only off of the request
        } else {
            return Configuration.NTS_ROUTE_BIND_HOLD_TIME.getLong();
            
        }
    }
    
    /**
     * Figure out which server should handle a Traveler request with no
     * device id. Once we find our master monitor, we want to stick with it.
     * @param accountId The accountId of the user
     * @return The lid of the server that should handle the request or 0
     * if this server should handle the current request.
     */
    private long handleNoDeviceID(long accountId) {
        if (Configuration.isLoadBalancingAlgorithmRequest()) {
            // This is not a sticky sessions load balancing algorithm, so main servers
            // are an irrelevant idea, so do the request locally.
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 409, 0,
                                      "Request load balancing is enabled, so use local", 0);
            }
            return 0; // means we should handle locally
        }
        
        try {
            // Bindings are taken in the order the query returns them and only the first row's
            // server is considered.
            final SelectBindingForUser.ResultRow[] rrs = SelectBindingForUser.getArray(accountId);
            if (rrs.length == 0) {
                // no bindings; use self
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 419, 0,
                                      "No current binding, so use local", 0);
                }
                return 0; // no change
            }
            
            // try and keep the same server and otherwise don't worry about performance
            // or lock type.
            final long currentMonitor = rrs[0].serverId;
            // A binding already on the local server is kept with no liveness check.
            if (currentMonitor == Heartbeat.getInstance().getServerLid()) {
                // the current monitor is the local server
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 426, 0,
                                      "Current Monitor (" + currentMonitor +
                                      ") is local server, so use local", 0);
                }
                return 0; // no change
            }
            
            // see if it is still alive; if it is, we want to continue using it
            if (Heartbeat.getInstance().isServerAlive(currentMonitor) &&
                    Heartbeat.getInstance().isServerReachable(currentMonitor)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 433, 0,
                                      "Current Monitor (" + currentMonitor +
                                      ") is still alive and reachable, so use it", currentMonitor);
                }
                return currentMonitor;
            } else {
                // it isn't; go ahead and route request to local server
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 438, 0,
                                      "Current Monitor (" + currentMonitor +
                                      ") is NOT alive, so use local", 0);
                }
                return 0; // means we should handle locally
            }
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 442, 0, e);
            }
            return 0;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "handleNoDeviceID", 446, 0, e);
            }
            // handle locally due to the lookup problems
            return 0;
        }
    }

    /**
     * Calculate routing for a device request that is further along in the process
     * of trying to be load balanced.
     * @param sReq                    The device's request
     * @param timeStartBalanceRequest Time when the request originally was made.
     * @param userId                  The user
     * @param accountId               The user's accountId
     * @param rr                      The user's binding record.
     * @return A lid which is the server to route to
     *         or 0 for the local server (which should be
     *         the current situation if the sReq.firstMessage
     *         is true and not currently routing it elsewhere).
     * @throws LoadBalancerUnserviceableRequestException If no suitable server can be found to handle this request
     * @throws BindingAlteredException If, when changing bindings in the database, another server has performed them
     * @throws PersistenceException If something goes wrong with the database
     * @throws LoadBalancerServerUnreachableException If the current monitor is unreachable
     * @throws LoadBalancerNotMeException If the request explicitly stated that it did not want the current server to proceed
     */
    private long calculateRoute(final NTSServletRequestSerializable sReq, final long timeStartBalanceRequest,
                                final String userId, final long accountId, SelectBindingForUser.ResultRow rr)
    throws LoadBalancerUnserviceableRequestException, BindingAlteredException, PersistenceException,
    LoadBalancerServerUnreachableException, LoadBalancerNotMeException {

        // databaseTSInFuture(0) is the database's notion of now, so the hold check compares
        // against the same clock that wrote rr.locked.
        final Timestamp currenttime = Heartbeat.getInstance().databaseTSInFuture(0);
        final long currentMonitor   = rr.serverId;
        // heldByMonitor is true while the binding lock time is still in the future.
        final boolean heldByMonitor = rr.locked.after(currenttime);
        long currentVersion      = rr.version;
        final int lockType          = rr.lockType;
        final Timestamp lockedUntil = rr.locked;
        // ts is the expiry a new binding would get: now + getBindTime(), which is now itself under
        // request load balancing.
        final Timestamp ts = Heartbeat.getInstance().databaseTSInFuture(getBindTime());

        TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(currentMonitor);
        boolean isAlive = Heartbeat.getInstance().isServerAlive(currentMonitor);
        boolean isReachable = Heartbeat.getInstance().isServerReachable(currentMonitor);
        // This call may also rewrite the version stored in the binding when the monitor is newer,
        // so it has a database side effect even though it looks like a check.
        boolean isVersionValid = checkCurrentVersion(tsi, accountId, currentVersion);

        final boolean isLoadBalancingAlgorithmRequest = Configuration.isLoadBalancingAlgorithmRequest();

        // A monitor lid unknown to TravelerServerInfo skips all the keep-current shortcuts below
        // and falls straight through to findBestServer.
        if (null == tsi) {
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.hadr", "LoadBalancer", "calculateRoute", 493, 0,
                                  "Undefined Traveler: " + currentMonitor +
                                  ".  If the server was removed from the pool before "
                                  + "all the users were load balanced onto valid servers still in the pool, "
                                  + "you may encounter this message the first time each of those users accesses the pool.");
            }
        } else {
            if (isVersionValid) {
                // After a successful check the monitor's own version becomes the version that
                // candidate servers must meet, matching what checkCurrentVersion just wrote to the
                // binding.
                currentVersion = tsi.getVersion();
            }
            // push balance flag (2) requires the user cache to be cleared
            if ((lockType & MASK_PUSHBALANCE) != 0) {
                sReq.clearUserCache = true;
            }

            // permanently held (1) at the monitor
            if (((MASK_PERMHOLD == (MASK_PERMHOLD & lockType)) && heldByMonitor)) {
                // keep the lock and go to monitor.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "calculateRoute", 513, 0,
                                      "Device is perm held at monitor (" + currentMonitor + ")",
                                      "currentVersion=" + currentVersion,
                                      "isAlive=" + isAlive,
                                      "isReachable=" + isReachable);
                }
                
                // A permanently held user on a server too old for its version is failed or reset
                // through handleNoServersForUser; if that does not throw, routing still goes to
                // the held monitor.
                if (!isVersionValid) {
                    // determine if we should delete or fail without mucking with the user's data
                    boolean isAnyServersWithVersion = false;
                    // Any server in the pool, alive or not, with at least the needed version makes
                    // the user fail rather than be reset.
                    for (TravelerServerInfo _tsi : TravelerServerInfo.getServers()) {
                        if (_tsi.getVersion() >= currentVersion) {
                            isAnyServersWithVersion = true;
                            break;
                        }
                    }
                    handleNoServersForUser(userId, isAnyServersWithVersion,
                                           currentVersion, sReq.protocolVersion, userId +
                                           " needs at least DB version " + currentVersion +
                                           " and is bound to an incompatible server.  Reset the user or bind the user to a server with the current version.");
                }
                
                return  (currentMonitor == Heartbeat.getInstance().getServerLid()) ? 0 : currentMonitor;
            }

            // The sticky shortcut needs a live monitor, an unexpired hold, a valid version and a
            // sticky algorithm; reachability is not tested here.
            if (isAlive && heldByMonitor && isVersionValid && !isLoadBalancingAlgorithmRequest) {
                // Keep the current monitor while it is alive, held and has a valid version,
                // unless it is the local server and the local server cannot handle the request.
                
                final boolean isLocalServer = currentMonitor == Heartbeat.getInstance().getServerLid();
                
                // If the local server is the monitor but lacks the capabilities for this request,
                // it falls through to findBestServer, which also excludes the local server.
                if ((!isLocalServer) || (isLocalServer && canLocalServerHandleRequest(sReq))) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "calculateRoute", 540, 0,
                                          "Current Monitor (" + currentMonitor + ") is still alive and is held",
                                          "name=" + tsi.getName(),
                                          "host=" + tsi.getHostname(),
                                          "currentVersion=" + currentVersion,
                                          "isAlive=" + isAlive,
                                          "isReachable=" + isReachable,
                                          "lockedUntil=" + lockedUntil);
                    }
                
                    return (isLocalServer) ? 0 : currentMonitor;
                }
            } else if (isAlive && isVersionValid &&
                    (32 == sReq.requestAction) && !sReq.firstMessage && !isLoadBalancingAlgorithmRequest) {
                // If a syncml sync is in progress, keep the client if it is on
                // the current server and it isn't a first message (in which case
                // other checks may determine that there is a better server to route
                // the request to.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "calculateRoute", 552, 0,
                                      "Current Monitor (" + currentMonitor + ") is still alive and we are in the middle of a SyncML sync, so sticking with the current monitor",
                                      "name=" + tsi.getName(),
                                      "host=" + tsi.getHostname(),
                                      "currentVersion=" + currentVersion,
                                      "heldByMonitor=" + heldByMonitor,
                                      "isAlive=" + isAlive,
                                      "isReachable=" + isReachable,
                                      "lockedUntil=" + lockedUntil);
                }
                                
                return (currentMonitor == Heartbeat.getInstance().getServerLid()) ? 0 : currentMonitor;
            }
        }

        // find a better server (or keep the current one if appropriate)
        final long bestServer = findBestServer(sReq, timeStartBalanceRequest, userId,
                                               accountId, lockType, currentMonitor,
                                               currentVersion, ts, isVersionValid);
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "calculateRoute", 563, 0,
                              "Found the best server (" + bestServer + ")", "currentMonitor=" + currentMonitor,
                              "currentMonitorDefined=" + (null != tsi), "currentVersion=" + currentVersion,
                              "heldByMonitor=" + heldByMonitor, "isAlive=" + isAlive, "isReachable=" + isReachable);
        }
        return bestServer;
    }
    
    /**
     * Determine if a request can be handled locally and if not, add that server to ignore list so we don't do
     * it again.
     * @param sReq Request for a user to be checked against the capabilities of the local server.
     * @return true if the request can be handled locally, false if not.
     */
    public boolean canLocalServerHandleRequest(NTSServletRequestSerializable sReq) {
    	// Without HADR, or with the capability check disabled, the local server is always
    	// considered capable.
    	if (!HADRUtil.isHADR()) return true;
    	
    	if (!Configuration.NTS_ROUTE_CHECK_LOCAL_SERVER_CAPABILITIES.getBoolean()) return true;
    	
    	// Only these five action values are checked against the EAS protocol support; every other
    	// action is treated as supported.
    	if ((64 == sReq.requestAction) ||
    		(256  == sReq.requestAction) ||
    		(4096  == sReq.requestAction) ||
    		(65536  == sReq.requestAction) ||
    		(16777216  == sReq.requestAction)) {
    		if (WorkManager.isUnsupportedEASProtocol(sReq)) {
			    // The local lid is added to the tried list only once, so the usage text is not
			    // appended again; the method returns false even when the list is null or already
			    // holds the lid.
			    if ((null != sReq.loadBalanceTriedLIDs) &&
			    		(!sReq.loadBalanceTriedLIDs.contains(TravelerServerInfo.getLocalServerInfo().getLid()))) {
		            String msg = "EAS "+sReq.protocolVersion+
		                " is not supported on this server";
				    if (XLog.isLoggable(XLog.FINER)) {
			            XLog.zIMPLfiner("com.pelrara.sync.hadr", "LoadBalancer", "canLocalServerHandleRequest",
			            		1136, 0, msg);
			        }
		            Dispatch.getDispatchThreadData().appendAdditionalUsageText(msg);
		            sReq.loadBalanceTriedLIDs.add(TravelerServerInfo.getLocalServerInfo().getLid());
	            }
		        return false;
    		}
    	}
    	return true;
    }
    
    /**
     * Handles the case where no servers can be found for a user and either throws an
     * exception as specified or can delete the user as appropriate.
     */
    private void handleNoServersForUser(final String userId, final boolean isAnyServersWithVersion,
                                        final long currentServerDBVersionForDevice, final String protocolVersion,
                                        final String errMessage)
                                        throws LoadBalancerUnserviceableRequestException {
        // If a server with the needed version exists anywhere in the pool, the user's data is
        // never reset; the request is just rejected.
        if (isAnyServersWithVersion) {
            throw new LoadBalancerUnserviceableRequestException(errMessage);
        } else if (Configuration.NTS_ROUTE_AUTO_DELETE.getBoolean()) {
            // commit the current transaction before resetting the user
            try {
                // The open transaction is committed before the reset so the reset command does not
                // run inside it; a commit failure is logged and the reset still goes ahead.
                TransactionManager.commitTransaction();
            } catch (PersistenceException e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.hadr", "LoadBalancer", "handleNoServersForUser", 1182, 0, e);
                }
            }
            final StringBuilder sbCmd = new StringBuilder();
            // The command string is "Reset * <userId>", with the star covering all of the user's
            // devices.
            sbCmd.append("Reset");
            sbCmd.append(" ").append('*');
            sbCmd.append(" ").append(userId);
            
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final PrintStream printStream = new PrintStream(out);
            final ResetUser resetUser = new ResetUser();
            // Audit, lookup refresh and the cloud safety check are turned off for this automatic
            // reset; the command's output is captured in memory and only logged at FINE.
            resetUser.disableAudit();
            resetUser.disableLookupRefresh();
            resetUser.disableCloudStopSyncBadUserSafety();
            
            // Reset the user's data on all devices.
            final int rc = resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true");
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "handleNoServersForUser",
                                       1201, 0, out.toString());
            }
            // Even after a reset the request is rejected; rc is the reset command's return code,
            // added to the message.
            throw new LoadBalancerUnserviceableRequestException(userId +
                    ": User data has been reset because no servers exist that can handle this user needing at least DB version "
                    + currentServerDBVersionForDevice + ((null != protocolVersion) && (!protocolVersion.isEmpty()) ?
                            (" and protocol version "+protocolVersion) : "")
                    + ". ("+rc+")");
        } else {
            throw new LoadBalancerUnserviceableRequestException(userId +
                    ": no servers exist that can handle this user needing at least DB version "
                    + currentServerDBVersionForDevice + ((null != protocolVersion) && (!protocolVersion.isEmpty()) ?
                            (" and protocol version "+protocolVersion) : "")
                    + ".  Reset the user or upgrade Traveler servers to the necessary versions.");
        }
    }

    /**
     * Check whether the current monitor's version is valid for the user's binding version.
     * If the server is newer, the version stored in the binding record is upgraded.
     * @param tsi TravelerServerInfo of the current monitor, may be null
     */
    private boolean checkCurrentVersion(final TravelerServerInfo tsi, final long accountId, 
                                        final long currentVersion) throws PersistenceException {
        // An unknown monitor is never valid, whatever the configuration says.
        if (tsi == null) {
            return false;
        }

        // With version checking turned off every known monitor counts as valid and the stored
        // version is never upgraded.
        if (!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean()) {
            return true;
        }
        
        // Example: binding version 5 and monitor at 6 writes 6 into the binding and is valid; a
        // monitor at 4 is invalid.
        if (tsi.getVersion() > currentVersion) {
           // Current Server version is newer than the client's version.
           // Update cached copy of the version in the database.
           upgradeClient(accountId, tsi.getVersion());
           return true;
        }

        if (tsi.getVersion() == currentVersion) {
            return true;
        }
        
        // client's version is newer than server
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "checkCurrentVersion", 606, 0,
                                  tsi.getVersion(), currentVersion);
        }
        return false;
    }

    /**
     * Update the version stored in the user's binding record.
     * @param accountId  The user's account ID
     * @param newversion The new version associated with the binding record
     */
    private void upgradeClient(final long accountId, final long newversion) throws PersistenceException {
        // The MONITOR_KEY argument (1L) is the same value used as the binding key everywhere else in this class.
        UpdateBindingVersion.execute(newversion, accountId, MONITOR_KEY);
    }

    /**
     * Find the best server to respond to the request.
     * @param sReq             Client's request
     * @param timeStartBalanceRequest Time at which the request was originated
     * @param userId           User's id
     * @param accountId        User's account ID
     * @param currentLock      The current lock type
     * @param currentMonitorLid lid of current master monitor
     * @param currentServerDBVersionForDevice the current version of the database the user's DB_VERSION is set to
     * @param ts               When the bind would expire, now + bindTime
     * @param isVersionValid   Indication of whether this version is valid
     * @return server to which to route the request
     */
    private long findBestServer(final NTSServletRequestSerializable sReq, final long timeStartBalanceRequest,
                                final String userId, final long accountId, final int currentLock,
                                final long currentMonitorLid, final long currentServerDBVersionForDevice,
                                final Timestamp ts, final boolean isVersionValid)
        throws LoadBalancerUnserviceableRequestException, BindingAlteredException, PersistenceException,
        LoadBalancerServerUnreachableException, LoadBalancerNotMeException {
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 662, 0,
                    "userId="+userId,
                    "currentMonitorLid="+currentMonitorLid,
                    "currentServerDBVersionForDevice="+currentServerDBVersionForDevice,
                    "isVersionValid="+isVersionValid
                    );
        }

        long bestCurrentVersionServerLid = 0; // Lid of best server with the current version number
        // Long.MIN_VALUE means no candidate yet, so the first eligible server always wins the
        // less-than comparisons below.
        long bestCurrentVersionServerAI = Long.MIN_VALUE; // Affinity index of the best server with the current version number
        String bestCurrentVersionServerName = null;
        String bestCurrentVersionServerHostName = null;

        long bestServerLid = 0; //Lid of the best server overall.
        long bestServerAI = Long.MIN_VALUE; //Affinity index of the best server overall
        String bestServerName = null;
        String bestServerHostName = null;
        // bestServerVersion stays -1 only when no live, reachable server met the version test,
        // which is how the no-server case is detected below.
        long bestServerVersion = -1; //initialize to a value outside the real range, -1 is invalid

        long currentMonitorAI = Long.MIN_VALUE;
        String currentMonitorName = null;
        String currentMonitorHostName = null;
        
        boolean isAnyServersWithVersion = false;

        final Set<TravelerServerInfo> sis = new HashSet<TravelerServerInfo>();
        TravelerServerInfo tsiLocal = null;
        TravelerServerInfo tsiCurrentMonitor = null;
        Collection<TravelerServerInfo> tsiCollectionAll = null;

        // Under request load balancing only the local server is a candidate; tsiLocal being
        // non-null later tells the code the full list still has to be loaded to find the monitor.
        if (Configuration.isLoadBalancingAlgorithmRequest()) {
            // don't support sticky sessions; just compare the local server.
            tsiLocal = TravelerServerInfo.getLocalServerInfo();
            sis.add(tsiLocal);
        } else {
            tsiCollectionAll = TravelerServerInfo.getServers();
            sis.addAll(tsiCollectionAll);
        }
        
        // Remove servers we have already tried to forward this request for because they
        // are currently unavailable.
        if ((null != sReq.loadBalanceTriedLIDs) && (!sReq.loadBalanceTriedLIDs.isEmpty())){
        	final List<TravelerServerInfo> removeServerList = new ArrayList<TravelerServerInfo>();
        	for (TravelerServerInfo si : sis) {
        		if (sReq.loadBalanceTriedLIDs.contains(si.getLid())){
        			removeServerList.add(si);
        		}
        	}
        	if (!removeServerList.isEmpty()){
	            if (XLog.isLoggable(XLog.FINEST)) {
	                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 713, 0,
	                		"The following servers have already been tried, so they have been removed from consideration: "
	                				+removeServerList);
	            }
	            sis.removeAll(removeServerList);
        	}
        }
        
        // The local server is dropped when it cannot handle the request;
        // canLocalServerHandleRequest may also add it to the tried list.
        if (sis.contains(TravelerServerInfo.getLocalServerInfo()) && (!canLocalServerHandleRequest(sReq))){
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 722, 0,
                		"The local server does not have the capabilities to handle the request, so the local server has been removed from consideration: "
                				+TravelerServerInfo.getLocalServerInfo());
            }
            sis.remove(TravelerServerInfo.getLocalServerInfo());
        }
        
        // Find our current monitor
        if (null != tsiLocal) {
        	// Get the name of current monitor
        	if (currentMonitorLid != tsiLocal.getLid()) {
        		tsiCollectionAll = TravelerServerInfo.getServers(); // We need it back
        		for (TravelerServerInfo si: tsiCollectionAll) {
        			if (currentMonitorLid == si.getLid()) {
        				tsiCurrentMonitor = si;
        				currentMonitorName = si.getName();
        				currentMonitorHostName = si.getHostname();
        				break;
        			}
        		}
        	} else {
        		tsiCurrentMonitor = tsiLocal;
        		currentMonitorName = tsiLocal.getName();
        		currentMonitorHostName = tsiLocal.getHostname();
        	}
        	// Both temporary references are cleared after the lookup; neither is used again below.
        	tsiLocal = null;
        } else if (null != tsiCollectionAll) {
            for (TravelerServerInfo si: tsiCollectionAll) {
                if (currentMonitorLid == si.getLid()) {
                    tsiCurrentMonitor = si;
                    currentMonitorName = si.getName();
                    currentMonitorHostName = si.getHostname();
                    break;
                }
            }
            tsiCollectionAll = null;
        }

        // Filter away the servers that don't have the user's replica
        final boolean bIsLocalOnly = Configuration.isMailServersAlgorithmRequiresLocal();
        final boolean bIsLocalPrefer = Configuration.isMailServersAlgorithmPrefersLocal();
        final List<TravelerServerInfo> localReplicaFoundServerList = new ArrayList<TravelerServerInfo>();
        // Replica filtering only happens when the mail server algorithm requires or prefers a
        // local replica of the user's mail file.
        if ((bIsLocalOnly) || 
            (bIsLocalPrefer)) {
           // Find the servers holding a usable replica of the user's mail file.
            List<TravelerReplicaInfo> trInfoList;
            // The replica list is refreshed from its source only when validation asks for it;
            // otherwise the stored list is used.
            if (TravelerReplicasStore.getInstance().validateReplicasForUser(userId)) {
                trInfoList = TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser(userId);
            } else {
                trInfoList = TravelerReplicasStore.getInstance().getTravelerReplicaInfoForUser(userId);
            }
           final List<TravelerServerInfo> removeServerList = new ArrayList<TravelerServerInfo>();
           for (TravelerServerInfo si : sis) {
              boolean bFound = false;
              // The feature flag is read once per server, not once per replica.
              final boolean isDBCheckEnabled = Gatekeeper.LOAD_BALANCING_DB_CHECK.isFeatureEnabled(userId);
              for (TravelerReplicaInfo trInfo: trInfoList) {
                if ( trInfo.getServerId() == si.getLid()) {
                   final String _replicaId = trInfo.getReplicaId();
                   if ((null != _replicaId) && (!_replicaId.isEmpty()) && 
                       !(TravelerReplicaInfo.INVALID_REPLICA_ID.equals(_replicaId))) { 
                      // The database is opened at most once per user: a successful open records a
                      // usable time, and later calls skip the open and accept any valid replica
                      // id.
                      if (isDBCheckEnabled && (0 == UserCacheManager.getInstance().getDBUsableTime(userId))) {
                         final Database db = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", _replicaId);
                         // A replica that cannot be opened does not count as found, so that server
                         // may be removed under require-local or lose the prefer bias.
                         if (null != db) { // Db can be opened
                            UserCacheManager.getInstance().setDBUsableTime(userId, System.currentTimeMillis());
                            bFound =  true;
                         }
                      } else { // DB check disabled or already done
                         bFound =  true;
                      }
                      break;
                   }
                }
              }
              if (bFound) {
                localReplicaFoundServerList.add(si);
              }
              else {
                removeServerList.add(si);
              }
           }
           // Under prefer-local, servers without a replica stay candidates and only miss the bias
           // added below; only require-local removes them.
           if ((bIsLocalOnly) && (!removeServerList.isEmpty())) {
              if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 846, 0,
                  "LocalOnly is specified, so the following servers without replica IDs are being removed from consideration: "
                    +removeServerList);
              }
              sis.removeAll(removeServerList);
           }
        }

        // An empty candidate set gives INVALID_SERVER_ID to the caller with no exception, and no
        // database change.
        if (sis.isEmpty()) {
            return TravelerReplicaInfo.INVALID_SERVER_ID;
        }
        
        // This does the search
        for (TravelerServerInfo si : sis) {
            if (currentMonitorLid == si.getLid()) {
                // A monitor that is alive but unreachable aborts the whole search with
                // LoadBalancerServerUnreachableException instead of moving the user, since it
                // points to a network problem.
                if (si.isAlive() && (!si.isServerReachable())){
                    // If the current server is still alive, but unreachable
                    // the request should not be retried as this is probably a
                    // network issue.  Throwing LoadBalancerServerUnreachableException.
                    throw new LoadBalancerServerUnreachableException("Current Monitor (name=" +
                        currentMonitorName + ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                        ", AI="+si.getAI()+") for " + userId + " is alive but unreachable. " +
                        "Most likely, this indicates a network issue.");
                }
            } 
            if (!si.isAlive() || !si.isServerReachable()) {
                // Cannot use this server in load balancing; it is not active or not reachable.
                // Remember whether it supports this user's version so the user's data is not
                // reset when no other server can be used.
                if (!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() ||
                        (si.getVersion() >= currentServerDBVersionForDevice)) {
                    isAnyServersWithVersion = true; // at least one server supports this version even if it isn't up
                }
                continue;
            }

            // Effective score is the affinity index plus the local bias, the prefer bias and the
            // current bias, as they apply; for example AI 50 with local bias 10 and current bias
            // 20 scores 80.
            int ai = si.getAI();
            if (si.isLocalServer()) {
                // Bias this server by NTS_ROUTE_LOCAL_BIAS
                ai += Configuration.NTS_ROUTE_LOCAL_BIAS.getInt();
            }

            if (bIsLocalPrefer && localReplicaFoundServerList.contains(si)) {
                // Bias this server by NTS_ROUTE_LOCAL_PREFER_BIAS
                ai += Configuration.NTS_ROUTE_LOCAL_PREFER_BIAS.getInt();
            }

            if (currentMonitorLid == si.getLid()) {
                // Bias the current server by NTS_ROUTE_CURRENT_BIAS
                currentMonitorAI = ai + Configuration.NTS_ROUTE_CURRENT_BIAS.getInt();

                // bestServer takes any version at least the required one, while bestCurrentVersion
                // takes an exactly equal version only; both ignore version when checking is
                // disabled.
                if ((bestServerAI < currentMonitorAI) && (!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() ||
                		si.getVersion() >= currentServerDBVersionForDevice)) {
                    bestServerAI = currentMonitorAI;
                    bestServerVersion = si.getVersion();
                    bestServerLid = si.getLid();
                    bestServerName = si.getName();
                    bestServerHostName = si.getHostname();
                }
                if ((!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() ||
                		(si.getVersion() == currentServerDBVersionForDevice)) && 
                		(bestCurrentVersionServerAI < currentMonitorAI)) {
                	bestCurrentVersionServerAI = currentMonitorAI;
                	bestCurrentVersionServerLid = si.getLid();
                	bestCurrentVersionServerName = si.getName();
                	bestCurrentVersionServerHostName = si.getHostname();
                }
            } else {
            	if ((bestServerAI < ai) && (!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() ||
                		si.getVersion() >= currentServerDBVersionForDevice)) {
                    bestServerAI = ai;
                    bestServerVersion = si.getVersion();
                    bestServerLid = si.getLid();
                    bestServerName = si.getName();
                    bestServerHostName = si.getHostname();
                }
            	if ((!Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean() ||
                		(si.getVersion() == currentServerDBVersionForDevice)) && 
                		(bestCurrentVersionServerAI < ai)) {
                	bestCurrentVersionServerAI = ai;
                	bestCurrentVersionServerLid = si.getLid();
                	bestCurrentVersionServerName = si.getName();
                	bestCurrentVersionServerHostName = si.getHostname();
                }
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
        	if ((currentMonitorLid == bestServerLid) && (currentMonitorLid == bestCurrentVersionServerLid)) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 946, 0,
                                     "Current/Best/Best Version=(name=" + currentMonitorName +
                                     ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                     ", AI=" + currentMonitorAI + ")");
                }        		
        	} else if (currentMonitorLid == bestServerLid) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 951, 0,
                                     "Current/Best=(name=" + currentMonitorName +
                                     ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                     ", AI=" + currentMonitorAI + ")  Best Version=(name=" +
                                     bestCurrentVersionServerName + ", host=" + bestCurrentVersionServerHostName +
                                     ", LID=" + bestCurrentVersionServerLid + ", AI=" + bestCurrentVersionServerAI+ ")");
                }
        	} else if (currentMonitorLid == bestCurrentVersionServerLid) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 958, 0,
                                     "Current/Best Version=(name=" + currentMonitorName +
                                     ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                     ", AI=" + currentMonitorAI + ")  Best=(name=" +
                                     bestServerName + ", host=" + bestServerHostName +
                                     ", LID=" + bestServerLid + ", AI=" + bestServerAI+ ")");
                }
        	} else if (bestServerLid == bestCurrentVersionServerLid) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 964, 0,
                                     "Current=(name=" + currentMonitorName +
                                     ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                     ", AI=" + currentMonitorAI + ")  Best/Best Version=(name=" +
                                     bestServerName + ", host=" + bestServerHostName +
                                     ", LID=" + bestServerLid + ", AI=" + bestServerAI+ ")");
                }        		
        	} else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 970, 0,
                                     "Current=(name=" + currentMonitorName +
                                     ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                     ", AI=" + currentMonitorAI + ")  Best=(name=" +
                                     bestServerName + ", host=" + bestServerHostName +
                                     ", LID=" + bestServerLid + ", AI=" + bestServerAI+ ")  Best Version=(name=" +
                                     bestCurrentVersionServerName + ", host=" + bestCurrentVersionServerHostName +
                                     ", LID=" + bestCurrentVersionServerLid + ", AI=" + bestCurrentVersionServerAI+ ")");
                }
        	}
        }
    
        // No live server met the version test; handleNoServersForUser always throws, so execution
        // never continues past it.
        if (bestServerVersion == -1) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 980, 0,
                               "No server could be found to service this request needing at least DB version "
                                   + currentServerDBVersionForDevice +
                                   ((null != sReq.protocolVersion) && (!sReq.protocolVersion.isEmpty()) ?
                                    (" and protocol version "+sReq.protocolVersion) : "")
                                   + " from this set of " + sis.size() + " servers: " + sis);
            }
            // determine if we should delete or fail without mucking with the user's data
            handleNoServersForUser(userId, isAnyServersWithVersion,
                                   currentServerDBVersionForDevice, sReq.protocolVersion, userId +
                                   ": unable to handle this user needing at least DB version " +
                                   currentServerDBVersionForDevice + 
                                   ((null != sReq.protocolVersion) && (!sReq.protocolVersion.isEmpty()) ?
                                        (" and protocol version " + sReq.protocolVersion) : "") +
                                   ".  Reset the user or restart uplevel servers.");
           
        }

        // An AI of -100 or less is treated as unavailable; when the best score, biases included,
        // is still at or below it and the option is set, the request is refused.
        if (bestServerAI <= -100 && Configuration.NTS_ROUTE_REJECT_IF_UNAVAILABLE.getBoolean()) {
            throw new LoadBalancerUnserviceableRequestException(userId + ": all " + sis.size() +
                    " servers are set to unavailable.  Request rejected.");
        }

        // The header value "1" forces the local server to take over the monitor, ahead of all
        // scoring, whenever the local server is not already the monitor.
        if ("1".equalsIgnoreCase(sReq.xTravelerTakeMonitor) && (currentMonitorLid != Heartbeat.getInstance().getServerLid())) {
           final TravelerServerInfo tsiLocalServer = TravelerServerInfo.getLocalServerInfo();
           if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 1008, 0,
                  "Request contains the X-TravelerTakeMonitor HTTP request header with a value of "+
                  sReq.xTravelerTakeMonitor+" requiring that the local server (name=" + tsiLocalServer.getName() +
                  ", host=" + tsiLocalServer.getHostname() + ", LID=" + tsiLocalServer.getLid() +
                  ", AI=" + tsiLocalServer.getAI() + ") become the monitor.");
           }
           return routeToNewServer(sReq, timeStartBalanceRequest, userId, accountId, currentMonitorLid,
                                   currentMonitorName, currentLock, tsiLocalServer.getLid(),
                                   tsiLocalServer.getName(), ts, tsiLocalServer.getVersion(),
                                   currentServerDBVersionForDevice);
        }
        else if ((currentMonitorLid != Heartbeat.getInstance().getServerLid()) &&
        		 (null != tsiCurrentMonitor) && tsiCurrentMonitor.isAlive() && ("1".equalsIgnoreCase(sReq.xSupportsMonitorNotMe)) &&
             Gatekeeper.LOAD_BALANCING_SUPPORT_NOT_ME.isFeatureEnabled(userId)) {
           
           // Check that local server should take the monitor if it does not have a replica
           // of the user's data
           if (bIsLocalOnly) {
              boolean currentMonitorHasLocalReplica = false;
              for (TravelerServerInfo si: sis) {
                 // Presence in sis after the require-local filtering means the monitor has a
                 // usable replica.
                 if (currentMonitorLid == si.getLid())
                 {
                    currentMonitorHasLocalReplica = true;
                    break;
                 }
              }
              if (currentMonitorHasLocalReplica != true)
              {
                 final TravelerServerInfo tsiLocalServer = TravelerServerInfo.getLocalServerInfo();
                 if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer", 1049, 0,
                        "Current monitor (name=" + currentMonitorName +
                        ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                        ", AI=" + currentMonitorAI +
                        ") is still alive but does not have a local replica requiring that" +
                        " the local server (name=" + tsiLocalServer.getName() +
                        ", host=" + tsiLocalServer.getHostname() + ", LID=" + tsiLocalServer.getLid() +
                        ", AI=" + tsiLocalServer.getAI() + ") become the monitor.");
                 }
                 return routeToNewServer(sReq, timeStartBalanceRequest, userId, accountId, currentMonitorLid,
                                         currentMonitorName, currentLock, tsiLocalServer.getLid(),
                                         tsiLocalServer.getName(), ts, tsiLocalServer.getVersion(),
                                         currentServerDBVersionForDevice);
              }
           }
           
           throw new LoadBalancerNotMeException(userId + ": current monitor (name=" + currentMonitorName +
                                                ", host=" + currentMonitorHostName + ", LID=" + currentMonitorLid +
                                                ", AI=" + currentMonitorAI + ") is still alive, is not the local server " +
                                                "and should be used.", currentMonitorLid, currentMonitorAI, currentMonitorName,
                                                currentMonitorHostName);
        }
        else if (currentMonitorLid == bestServerLid) {
            // Current monitor is still the best
        	if (currentMonitorLid == Heartbeat.getInstance().getServerLid()) {
        		// This is the local server
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer",
                                      1073, 0, "Current monitor is still the best and is the local server",
                                      currentMonitorName, currentMonitorAI);
                }
        		return 0; // 0 means the local server handles the request
        	} else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer",
                                      1078, 0, "Current monitor is still the best and is not the local server",
                                      currentMonitorName, currentMonitorAI);
                }
        		return currentMonitorLid;
        	}
        } else if ((currentMonitorAI >= bestServerAI) && isVersionValid) {
            // Current Monitor is good enough
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "findBestServer",
                                  1086, 0, "Current monitor is good enough so keeping it as-is",
                                  currentMonitorName, currentMonitorAI);
            }
            return (currentMonitorLid == Heartbeat.getInstance().getServerLid()) ? 0 : currentMonitorLid;
        } else if ((bestCurrentVersionServerAI < bestServerAI - Configuration.NTS_ROUTE_UPGRADE_BIAS.getInt()) && bestServerLid != 0){
        	// Overall Best is better by an upgrade bias amount than current version Best.
        	return routeToNewServer(sReq, timeStartBalanceRequest, userId, accountId, currentMonitorLid,
                    currentMonitorName, currentLock, bestServerLid, bestServerName, ts, 
                    bestServerVersion, currentServerDBVersionForDevice);
        } else if (bestCurrentVersionServerLid != 0){
        	// Best Current Version is good enough
        	return routeToNewServer(sReq, timeStartBalanceRequest, userId, accountId, currentMonitorLid,
                    currentMonitorName, currentLock, bestCurrentVersionServerLid, bestCurrentVersionServerName,
                    ts, currentServerDBVersionForDevice, currentServerDBVersionForDevice);
        } else {
            // No server could be chosen
            throw new LoadBalancerUnserviceableRequestException("Can't find best server:" + bestServerLid + " " + bestServerAI);
        }
    }

    /**
     * Set the master_monitor entry to a different server. This will also record metrics.
     * @param sReq              the request being routed
     * @param timeStartBalanceRequest time at which the request was originated
     * @param userId            user id
     * @param accountId         user's account id
     * @param currentServerLID  current monitor
     * @param currentServerName current monitor's name
     * @param currentLockType   current lock type
     * @param newServerLID      new monitor
     * @param newServerName     new monitor's name
     * @param ts                new bind time
     * @param newVersion        new version
     * @param currentVersion    current server version
     * @return server to which to route the request or 0 for the local server
     * @throws BindingAlteredException If the binding record was changed by someone else
     */
    private long routeToNewServer(final NTSServletRequestSerializable sReq, final long timeStartBalanceRequest,
                                  final String userId, final long accountId, final long currentServerLID,
                                  final String currentServerName, final int currentLockType,
                                  final long newServerLID, final String newServerName,
                                  final Timestamp ts, final long newVersion, final long currentVersion)
    throws BindingAlteredException, PersistenceException {
        // Always switch the monitor to the new server approved by the other criteria

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                    1263, 0, "userId="+userId,
                    "accountId="+accountId,
                    "currentServerLID="+currentServerLID,
                    "currentServerName="+currentServerName,
                    "currentLockType="+currentLockType,
                    "newServerLID="+newServerLID,
                    "newServerName="+newServerName,
                    "newVersion="+newVersion,
                    "currentVersion="+currentVersion
                    );
        }
        
        // clear the permanent hold flag (1)
        int newLockType = currentLockType & ~1;
        // Moving to a remote server sets the push balance bit; the user cache is cleared only when
        // that bit was not already set.
        if ((0 != newServerLID) && (newServerLID != Heartbeat.getInstance().getServerLid())) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                        1271, 0, "Push balance");
            }
            newLockType |= MASK_PUSHBALANCE; //push balance
            if ((currentLockType & MASK_PUSHBALANCE) == 0) {
                sReq.clearUserCache = true;
            }
        }
        
        // If the local server is the current monitor, it is no longer the monitor.
        final TravelerServerInfo tsiLocal = TravelerServerInfo.getLocalServerInfo();
        long localServerLID = tsiLocal.getLid();
        // The local server gives up its monitor role before the database update, even if the
        // update then fails.
        if (currentServerLID == localServerLID) {
            HADRUtil.handleNoLongerMonitor(userId, true);
        }
        
        final int changed;
        // This is a conditional update: it only changes the row if server, lock type and, with
        // version checking on, version are still what this thread read, so concurrent movers
        // cannot both win.
        if (Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean()) {
        	changed = UpdateBindingIfUnchanged.execute(newServerLID, newVersion, ts, newLockType, accountId, MONITOR_KEY,
                                              currentServerLID, currentLockType, currentVersion);
        } else {
        	changed = UpdateBindingIfUnchangedIgnoreVersion.execute(newServerLID, newVersion, ts, newLockType,
        			accountId, MONITOR_KEY, currentServerLID, currentLockType);        	
        }
        

        // If it was not changed, check if we moved after all.
        if (0 == changed) {
            final SelectMasterBindingForUser.ResultRow masterBinding = SelectMasterBindingForUser.getOneRow(accountId);
            
            // If another thread or server already set the binding to what we wanted, keep going
            // instead of forcing a binding reevaluation.
            if ((null != masterBinding) && (masterBinding.serverId == newServerLID) &&
                (masterBinding.lockType == newLockType) && (masterBinding.version == newVersion)) {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                                   1309, 0, "Master binding record for account=" + accountId +
                                   " was altered by another thread or server, but it was set to the new server" +
                                   " (serverLID=" + newServerLID + 
                                   ", lock=" + newLockType +
                                   ", version=" + newVersion +
                                   ") we were trying to set it to, so we'll just keep going" +
                                   " instead of forcing a binding reevaluation.");
                }
                // Keep going for stats and debug purposes
            } else if ((null != masterBinding) && (masterBinding.serverId == newServerLID) &&
                       (masterBinding.version == newVersion) &&
                       (0 != newServerLID) && (newServerLID != Heartbeat.getInstance().getServerLid())) {
                // Only the lock type differs and the new server is a remote one, so keep going.
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                                   1320, 0, "Master binding record for account=" + accountId +
                                   " was altered by another thread or server, but it was set to the new server" +
                                   " (serverLID=" + newServerLID +
                                   ", version=" + newVersion +
                                   ") except for the lock type (new=" + newLockType + ", current=" + masterBinding.lockType +
                                   ") we were trying to set it to, but the other server may have already cleared the lock type" +
                                   " after handling the push balance so we'll just keep going" +
                                   " instead of forcing a binding reevaluation.");
                }
                // Keep going for stats and debug purposes
            } else {
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                                   1330, 0, "Master binding record for account=" + accountId +
                                   " was altered by another thread or server.  Will try again in 10 seconds.");
                }
                final String exceptionMsg = 
                     "This thread failed to change the master binding record from" +
                     " currentServerLID=" + currentServerLID +
                     ", currentLock=" + currentLockType +
                     " currentVersion=" + currentVersion +
                     " to newServerLID=" + newServerLID +
                     ", newLock=" + newLockType +
                     ", newVersion=" + newVersion +
                     ".  Master binding record from Database now has" +
                     " currentServerLID=" + ((null != masterBinding) ? (""+masterBinding.serverId) : "null") +
                     ", currentLock=" + ((null != masterBinding) ? (""+masterBinding.lockType) : "null") +
                     ", currentVersion=" + ((null != masterBinding) ? (""+masterBinding.version) : "null");
                // Throw an exception so the entire binding reevaluation process is reset. 
                final BindingAlteredException bindingAlteredException =
                    new BindingAlteredException(exceptionMsg);
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                                   1340, 0, bindingAlteredException.toString());
                }
                // The ten second sleep slows down contending movers before balanceRequest retries;
                // with five attempts this can add up to about 50 seconds to a request.
                MainTaskUtil.sleep(10000);
                throw bindingAlteredException;
            }
        }
        
        // Reached after a successful update or an accepted concurrent one, so stats and bind
        // completion run either way.
        TravelerServerInfo.offsetForReroute(currentServerLID, newServerLID);
        recordMove(timeStartBalanceRequest, userId, sReq.deviceId, sReq.userAgent, sReq.address,
                   currentServerLID, currentServerName, newServerLID, newServerName, ts, true);
        
        // Only a move onto the local server queues bind completion, which later takes over the
        // user's listeners.
        if (newServerLID == localServerLID) {
            // Complete the bind on the local server.
            enqueueBindCompletion(userId);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "routeToNewServer",
                    1366, 0, "userId="+userId,
                    "accountId="+accountId,
                    "currentServerLID="+currentServerLID,
                    "currentServerName="+currentServerName,
                    "currentLockType="+currentLockType,
                    "newServerLID="+newServerLID,
                    "newServerName="+newServerName,
                    "newVersion="+newVersion,
                    "currentVersion="+currentVersion
                    );
        }
        return (newServerLID == Heartbeat.getInstance().getServerLid()) ? 0 : newServerLID;
    }
    
    /**
     * Record a master monitor move with the specified parameters.
     * @param timeStartBalanceRequest Time at which the balance request started.
     * @param userId The user's ID.
     * @param deviceId The device ID that originated the request.
     * @param userAgent The device's User Agent string.
     * @param address The client's IP address.
     * @param currentServerLID The LID of the server on which the user resided prior to changing to newServerLID as its master
     *                         monitor.
     * @param currentServerName The name of the server on which the user resided prior to changing to newServerLID as its master
     *                         monitor.
     * @param newServerLID The LID of the server the master monitor was just moved to.
     * @param newServerName The name of the server the master monitor was just moved to.
     * @param ts Bind expiration time.
     * @param isNotifyOtherServer Flag indicating whether the other server (either currentServerLID or newServerLID depending
     *                             on where the local server is located) should be notified of the newServerLID change for
     *                             performance reasons.
     */
    private void recordMove(final long timeStartBalanceRequest, final String userId, final String deviceId,
                            final String userAgent, final String address, final long currentServerLID,
                            final String currentServerName, final long newServerLID,
                            final String newServerName, final Timestamp ts, final boolean isNotifyOtherServer) {
        final TravelerServerInfo tsiLocal = TravelerServerInfo.getLocalServerInfo();
        long localServerLID = tsiLocal.getLid();
        // The usage record uses HTTP code "301" and request type "route" to mark a monitor move.
        if (XLogManager.getInstance().isLoggingUsage()) {
            // log a usage record describing the move
            String syncDB;
            if (currentServerLID == localServerLID) {
                // I am a source server
                if (newServerLID == localServerLID) {
                    // new monitor is me
                    syncDB = "this("+localServerLID + "," + tsiLocal.getName() +")->this(overlap between request and heartbeat takeover with active-active delays enabled OR move manager)";
                } else {
                    syncDB = "this("+localServerLID + "," + tsiLocal.getName() +")->" + newServerLID +"("+newServerName+")";
                }
            } else {
                // I may be a destination server; may be a master move scenario
                if (newServerLID == localServerLID) {
                    syncDB = currentServerLID +"("+currentServerName+")"+"->this("+localServerLID + "," + tsiLocal.getName() +")";
                } else {
                    // master move it is
                    syncDB = currentServerLID +"("+currentServerName+")"+"->"+newServerLID +"("+newServerName+")";
                }
            }
            XLog.usage(new XLogUsageRecord(new HashMap<>(), userId,
                                           userAgent, syncDB, address,
                                           Configuration.NTS_HOST_IP_ADDR.getString()
                                           , new Date(ts.getTime()), System.currentTimeMillis() - timeStartBalanceRequest,
                                           // HTTP return code
                                           "301",
                                           deviceId, "route"));
        }
        Stats.inc("HADR.MonitorMoves");

        // Per-server move counters are only kept on the source or destination server; a move
        // between two other servers only counts toward the total.
        if (currentServerLID == localServerLID) {
            // count how many users left this server
            final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(newServerLID);

            if (null != tsi) {
                if ((Configuration.isInstallLotusLive()) &&
                        Configuration.NTS_STATS_MOVES_INCLUDE_PRIMARY_SECONDARY.getBoolean()) {
                    final int mrInfo = UserCacheManager.getInstance().getMailReplicaInfoCached(userId);
                    // Mail replica info 1 is counted as secondary, 2 as primary and anything else
                    // as unknown.
                    if (1 == mrInfo) {
                        Stats.inc("HADR.MonitorMovesTo.Secondary." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                    else if (2 == mrInfo) {
                        Stats.inc("HADR.MonitorMovesTo.Primary." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                    else {
                        Stats.inc("HADR.MonitorMovesTo.Unknown." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                }
                else {
                    Stats.inc("HADR.MonitorMovesTo." +
                                StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                              Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                }
            }
        } else if (newServerLID == localServerLID) {
            // count how many users moved to this server
            final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(currentServerLID);

            if (null != tsi) {
                if ((Configuration.isInstallLotusLive()) &&
                        Configuration.NTS_STATS_MOVES_INCLUDE_PRIMARY_SECONDARY.getBoolean()) {
                    final int mrInfo = UserCacheManager.getInstance().getMailReplicaInfoCached(userId);
                    if (1 == mrInfo) {
                        Stats.inc("HADR.MonitorMovesFrom.Secondary." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                    else if (2 == mrInfo) {
                        Stats.inc("HADR.MonitorMovesFrom.Primary." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                    else {
                        Stats.inc("HADR.MonitorMovesFrom.Unknown." +
                                    StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                                  Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                    }
                }
                else {
                    Stats.inc("HADR.MonitorMovesFrom." +
                                StringUtil.getDisplayNameFromCanonicalAddress(tsi.getName(), true,
                                                                              Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()));
                }
                if (isNotifyOtherServer) {
                    // Notify the previous monitor that the user moved to this server
                    final Set<String> setUsers = new HashSet<String>();
                    setUsers.add(userId);
                    final NTSServerMonitorUsersUpdated ntssmuu =
                        new NTSServerMonitorUsersUpdated(newServerLID, setUsers);
                    // The bind time is set from the notification's creation time before it is
                    // sent, so bind completion on this server waits on the BindManager for the
                    // previous monitor to release the user.
                    BindManager.getInstance().setBindTime(userId, true, ntssmuu.getTimeCreated(), 0);
                    notifyOtherServer(tsi, ntssmuu);
                }
            }
        } else if (isNotifyOtherServer) {
            // Neither server is the local server; notify the previous monitor of the new one
            final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(currentServerLID);
            if (null != tsi) {
                final Set<String> setUsers = new HashSet<String>();
                setUsers.add(userId);
                notifyOtherServer(tsi, new NTSServerMonitorUsersUpdated(newServerLID, setUsers));
            }
        }
    }

    /**
     * Get the current master monitor of a user and optionally hold the binding there.
     * @param accountId User identifier 
     * @param msHold if specified (non-zero), then the master bind may be held for
     *               the specified number of milliseconds
     * @return valid LID of the server that is the master monitor
     *         of this user when this routine called or -1 if the user currently isn't
     *         in the routing table or an exception occurred.
     */
    public long bindCurrentMonitor(final long accountId, final long msHold) {
        // The transaction is always committed in finally, including on the early return; -1 is
        // returned both when there is no binding and on a database error.
        try {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "bindCurrentMonitor",
                                   1544, 0, accountId);
            }
            TransactionManager.startTransaction();
            
            final SelectMasterBindingForUser.ResultRow rr = SelectMasterBindingForUser.getOneRow(accountId);
            if (rr == null) {
                // no current bindings; don't change
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "bindCurrentMonitor",
                                      1550, 0, "No bindings for user", accountId);
                }
                return -1;
            }
            
            if (0 != msHold) {
                // Hold the user on the monitor for the specified amount of time.
                final Timestamp timeInFuture = Heartbeat.getInstance().databaseTSInFuture(msHold);
                // The hold is only extended, never shortened: an existing lock that ends later
                // than now + msHold is left as it is.
                if (rr.locked.before(timeInFuture)) {
                    UpdateBindingLocked.execute(timeInFuture, accountId, MONITOR_KEY);
                }
            }
            
            return rr.serverId;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "bindCurrentMonitor",
                                1567, 0, e);
            }
        } finally {
            try {
                TransactionManager.commitTransaction();
            } catch (PersistenceException e) {
                //ignore
            }
        }
        return -1;
    }
    
    /**
     * Forces the binding to the local server.
     * This code has side effects such as spinning up listeners, etc. This code also can throw exceptions if the
     * user cannot be rebound to the local server for one or more reasons.
     * @param userId - the user who you want to move to a new server
     * @param accountId - the ID of that user
     * @param msHold - how long in milliseconds the binding should be held
     * @param isPermanentHold - Flag indicating whether the binding should be a permanent hold
     * @param isNotifyOtherServer - Flag indicating whether the other server (properly determined when the current server is not involved) should
     *                             be notified of the newServerLID change for performance reasons.
     * @throws UserPermBoundException If the user is being perma-moved and the user is already perma moved somewhere else
     * @throws LoadBalancerUnserviceableRequestException If this server cannot support this user.
     */
    public void bindToLocal(final String userId, final long accountId, final long msHold,
                            final boolean isPermanentHold, final boolean isNotifyOtherServer)
    throws UserPermBoundException, LoadBalancerUnserviceableRequestException {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "bindToLocal",
                               1598, 0, "accountId=" + accountId, "msHold="+msHold,
                               "isPermanentHold="+isPermanentHold);
        }
    
        try {
            // Serialize the bind operation and keep other bind requests that are waiting at the same time from happening.
            do {
                if (!accountsWaitingAfterAdd.contains(Long.toString(accountId))) {
                    // load the binding record
                    SelectBindingForUser.ResultRow rr = SelectBindingForUser.getOneRow(accountId);
                    final Timestamp timeInFuture = Heartbeat.getInstance().databaseTSInFuture(msHold);
                    boolean isNewBinding = (null == rr);

                    if (null == rr) {
                        // no current bindings; make it on this server
                        try {
                            accountsWaitingAfterAdd.add(Long.toString(accountId));
                            
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer", "bindToLocal",
                                                 1630, 0, "No bindings for user; create a local binding to the local server. AccountId=" + accountId);
                            }

                            final long localVersion = TravelerServerInfo.getLocalServerInfo().getVersion();
                            // A new binding is created with lock type 1 for a permanent hold,
                            // otherwise 0.
                            final int newlockType = isPermanentHold ? MASK_PERMHOLD : 0;
                            
                            TransactionManager.runInTransaction(new Runnable() {
                                public void run() {
                                    try {
                                        InsertBindingLockType.execute(accountId, MONITOR_KEY, Heartbeat.getInstance().getServerLid(),
                                                                      timeInFuture, newlockType, localVersion);
                                    } catch (PersistenceException pe) {
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "run",
                                                            1647, 0, pe);
                                        }
                                    }
                                }
                            }, false);
                            // 2nd servlet request may have processed while the insert in progress, making UPDATE fail
                            // stop them from hammering the DB till the record is in
                            try {
                                if (Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_USE_DELAY.getBoolean() &&
                                        Gatekeeper.ACTIVE_ACTIVE_USE_DELAYS.isFeatureEnabled()) {
                                    Thread.sleep(Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_BASE_DELAY.getLong() +
                                                ((long)(Math.random() * Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_RANDOM_DELAY.getLong())));
                                }
                            } catch (InterruptedException ie) {
                                // continue below
                            }                           
                            
                            // reload to check we got what we could have wanted
                            rr = SelectBindingForUser.getOneRow(accountId);
                            
                            if (rr == null) {
                                throw new LoadBalancerUnserviceableRequestException(
                                        "Bind record create failed, unable to load balance user " + userId);
                            }
                        } finally {
                            accountsWaitingAfterAdd.remove(Long.toString(accountId));
                        }
                        
                    } 

                    // A normal bind cannot take a user permanently held on another server; a
                    // permanent bind may, and keeps all other lock bits.
                    if (!isPermanentHold && ((rr.lockType &  MASK_PERMHOLD) == MASK_PERMHOLD) 
                                         && (rr.serverId != Heartbeat.getInstance().getServerLid())) {
                        // throw the exception, we are trying to non-perm bind of a perm held user
                        final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(rr.serverId);
                        throw new UserPermBoundException(userId, (tsi == null) ? Long.toString(rr.serverId) : tsi.getName());
                    }
            
                    // update the binding record, adding the permanent hold flag if requested
                    final int newlockType = isPermanentHold ?
                                            (rr.lockType | MASK_PERMHOLD) : rr.lockType;
                    
                    // The update is unconditional: it takes the binding from whatever server holds
                    // it and keeps the stored version.
                    UpdateBinding.execute(Heartbeat.getInstance().getServerLid(),
                                          rr.version, timeInFuture, newlockType, accountId, 1);
                    HADRUtil.clearCaches(userId);
                    
                    // Process the heartbeat right away after the binding change.
                    Heartbeat.getInstance().process(false);

                    // When the previous remote monitor will be notified, the second time value is
                    // 0, presumably keeping the bind incomplete until that server answers; new
                    // bindings and local rebinds pass the current time.
                    BindManager.getInstance().setBindTime(userId, true, System.currentTimeMillis(),
                            ((isNotifyOtherServer && (!isNewBinding) && (rr.serverId != Heartbeat.getInstance().getServerLid())) ?
                             0 : System.currentTimeMillis()));

                    String currentServerName = "unknown";
                    final TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(rr.serverId);
                    if (null != tsi) {
                        currentServerName = tsi.getName();
                    }
                    recordMove(System.currentTimeMillis(), userId, "bind", "bind",
                               Configuration.NTS_HOST_IP_ADDR.getString(), rr.serverId, currentServerName,
                               Heartbeat.getInstance().getServerLid(), TravelerServerInfo.getLocalServerInfo().getName(),
                               Heartbeat.getInstance().databaseTSInFuture(getBindTime()), isNotifyOtherServer);
                    
                    // Make sure the background listeners are available for this user that was just
                    // rebound to the local server.
                    enqueueBindCompletion(userId);

                    return;
                }

                try {
                    Thread.sleep((Configuration.NTS_ACTIVE_ACTIVE_USER_BIND_BASE_DELAY.getLong())/2);
                } catch (InterruptedException ie) {
                    // continue below
                }
            } while (!Dispatch.isQuitRequested());

            // only reach this code if we're trying to quit
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "bindToLocal", 1616, 0,
                                  "abort due to quit requested");
            }
        } catch (PersistenceException e) {
            // Database errors are only logged; the caller gets no exception and the user may
            // remain unbound.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "bindToLocal", 1732, 0, e);
            }
        }
    }

    /**
     * Get how much longer it will take for a user's binding completion to be processed.
     * @param userId The user whose binding completion time remaining is to be determined.
     * @return The maximum amount of time in milliseconds that a userId's binding can continue to exist
     *         at the current server or 0 if the user's binding completion has already been processed.
     */
    public long getBindCompletionTimeRemaining(final String userId) {
        // Returns 0 before startup or after shutdown, since nothing can be queued then.
        if ((null == userId) || (null == bcRunnable)) return 0;
        final BindManager.BindTime bt = BindManager.getInstance().getBindTime(userId);
        if (null != bt) {
            // A pending BindManager time plus the retry buffer is the longest wait before
            // completion could run.
            return bt.getMinTimeRemaining() + Configuration.NTS_BIND_MANAGER_RETRY_TIME_BUFFER.getLong();
        } else if (bcRunnable.getDelayQueue().contains(userId) ||
                userId.equalsIgnoreCase(bindCompletionUserCurrent)) {
            return Configuration.NTS_BIND_MANAGER_RETRY_TIME_BUFFER.getLong();
        }
        return 0;
    }

    /**
     * Calls method to put the userId on the delayQueue to continue the running of the Bind Completion if
     * received on the server that has current Bind Time queued.
     * @param userId The user whose bind completion time is to be queued. 
     * @return true if it was queued successfully, false if not.
     */
	public boolean enqueueBindCompletion(final String userId) {
		if (null != bcRunnable) {
			final BindManager.BindTime bt = BindManager.getInstance().getBindTime(userId);
			final long time = (null == bt) ? 0 :
			                   (bt.getMinTimeRemaining() + Configuration.NTS_BIND_MANAGER_RETRY_TIME_BUFFER.getLong());
			// With no wait the user is marked current at once, so getBindCompletionTimeRemaining
			// does not report 0 in the gap before the thread dequeues it.
			if ((0 == time) && (null == bindCompletionUserCurrent)) {
				// The binding completion will be processed immediately, so mark the user as current.
				bindCompletionUserCurrent = userId;
			}
			return bcRunnable.enqueueObject(time, userId);
		}
		return false;
	}

    /**
     * Immediately remove a user from the delayqueue that runs the Bind Completion.
     * @param userID The user to remove from the delayqueue.
     */
	public void clearUser(final String userID) {
		if( null != userID){
			if (null != bcRunnable) {
				bcRunnable.removeObject(userID);
			}
		}
	}
    
    /**
     * Remove the the perm bind if it exists
     * @param accountId
     */
    public void unbindPermHold(final long accountId) {
        try {
            TransactionManager.startTransaction();
           
            final SelectMasterBindingForUser.ResultRow rr = SelectMasterBindingForUser.getOneRow(accountId);
            if (rr == null) {
                // no current bindings; don't change
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "unbindPermHold",
                                      1817, 0, "No bindings for user", accountId);
                }
                return;
            }
            
            // Only the permanent hold bit is cleared; the server, version and other bits stay, and
            // the lock is reset to now + getBindTime().
            boolean permHold = (rr.lockType & MASK_PERMHOLD) > 0;
            if (permHold) {
            	// remove the perm hold while keeping the user bound to the current server for the bind time
                UpdateBinding.execute(rr.serverId, rr.version,
                                      Heartbeat.getInstance().databaseTSInFuture(getBindTime()),
                                      rr.lockType & ~MASK_PERMHOLD, accountId, MONITOR_KEY);
                if (XLog.isLoggable(XLog.FINEST)) {

                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "unbindPermHold",
                                      1828, 0, "Perm lock removed", rr.serverId, rr.locked, rr.lockType);
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "unbindPermHold",
                                      1832, 0, "Not a perm lock", rr.serverId, rr.locked, rr.lockType);
                }
            }
        } catch (PersistenceException pe) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.hadr", "LoadBalancer", "unbindPermHold", 1837, 0, pe);
            }
        } finally {
            try {
                TransactionManager.commitTransaction();
                
            } catch (PersistenceException e) {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.hadr", "LoadBalancer", "unbindPermHold", 1847, 0, e);
                }
            }
        }
    }
    
    /**
     * Notify another server that a monitor move has occurred for a given group of users.
     * 
     * @param tsi The TravelerServerInfo of the other server needing to be notified of all the listed users' monitor changes.
     * @param ntssmuu The NTSServerMonitorUsersUpdated containing the list of users and the server to which they are being moved.
     * @return true if the message was successfully delivered to the specified server or false if not.
     */
    public boolean notifyOtherServer(final TravelerServerInfo tsi, final NTSServerMonitorUsersUpdated ntssmuu) {
        if ((null == tsi) || (null == ntssmuu)) {
            return false;
        }
        
        // Under JUnit no message is sent and delivery is reported as successful.
        if (MainTaskUtil.runningJunit) {
            return true; // no inter-server notification under JUnit
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.hadr", "LoadBalancer", "notifyOtherServer", 1876, 0,
                               tsi, "LID="+ntssmuu.getServerLID(), "users="+ntssmuu.getUsers());
        }
        
        final long timeStart = System.currentTimeMillis();
        boolean rv = false;
        
        try {
            final ServerCommandTracker tracker = new ServerCommandTracker(ntssmuu);
            // Any failure while sending is logged and reported as false; it is never thrown.
            rv = InterServerTransport.sendCommandToServer(tsi, ntssmuu, tracker);
        }
        catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer", "notifyOtherServer", 1886, 0,
                                "Unable to notify server " + tsi + " that the master monitor for the " +
                                "following users was moved to the server with LID " +
                                ntssmuu.getServerLID() + ": " + ntssmuu.getUsers(), e);
            }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.hadr", "LoadBalancer", "notifyOtherServer", 1891, 0,
                              tsi, "LID="+ntssmuu.getServerLID(), "users="+ntssmuu.getUsers(), "rv="+rv,
                              "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
        }

        return rv;
    }
    
    /**
     * Print out diagnostic messages if the LoadBalancer has any.
     * @param tellCmd The command against which to output messages.
     */
    public void printStatus(final AbstractAddinCommand tellCmd) {
        if (null != bcRunnable) {
            bcRunnable.printStatus(tellCmd);
        }
    }
    
    /**
     * Thread that processes users for whom binding completion operations must be done.
     */
    final class BindCompletionRunnable extends DelayQueueDequeueRunnable {
        /**
         * Constructor.
         */
        public BindCompletionRunnable() {
            super(LOAD_BALANCER_BIND_COMPLETION_DELAY_QUEUE_NAME);
        }

        /**
         * Set the name of the thread before starting processing.
         */
        @Override
        public void run() {
            Thread.currentThread().setName(Thread.currentThread().getName() + "[" +
                                           "LBBind" + "]");
            super.run();        
        }
        
        /**
         * Process a dequeued object.
         * @param obj The dequeued object which should be a userId object.
         */
        @Override
        public void processDequeuedObject(final Object obj) {
            try {
                final String userId = (String )obj;
                
                // Remember which user is currently being processed by the thread that
                // processes these dequeued binding completions.
                bindCompletionUserCurrent = userId;
                
                XLog.setLoggingContext(userId);
                
                final BindManager.BindTime bt = BindManager.getInstance().getBindTime(userId);
                // While BindManager still holds the user, the completion is requeued for the
                // remaining time plus the retry buffer instead of being dropped.
                if (null != bt) {
                    // BindManager says we still can't process this one, so put it back on the queue
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.hadr", "LoadBalancer$BindCompletionRunnable",
                                       "processDequeuedObject", 1952, 0,
                                       "BindManager says that this bind completion cannot be processed for" +
                                       " at least another " + bt.getMinTimeRemaining() + "ms, so putting it" +
                                       " back on the DelayQueue for " + (bt.getMinTimeRemaining() +
                                       Configuration.NTS_BIND_MANAGER_RETRY_TIME_BUFFER.getLong()) + "ms.  " + bt);
                    }
                    enqueueObject(bt.getMinTimeRemaining() +
                                  Configuration.NTS_BIND_MANAGER_RETRY_TIME_BUFFER.getLong(), userId);
                    return;
                } else {
                    // The completion is dropped if the local server is no longer the monitor or
                    // the account no longer exists.
                    if (!HADRUtil.isMonitorStill(userId)) return;
                    
                    final UserCacheManager.AccountIdCached aid =
                        UserCacheManager.getInstance().getAccountIdCached(userId);
                    if (aid.accountId == UserCacheManager.INVALID_ACCOUNT_ID) return;
                    
                    // The local server is now the user's monitor.
                    HADRUtil.handleNowMonitor(userId, aid.accountId);
                    
                    // If no listeners are cached for the user, load them from the database
                    // and take them over on this server.
                    if (ListenerStore.getInstance().hasNoRecordsCached(userId)) {
                        final Set<Listener> usersListeners = ListenerStore.getInstance().getAllRecordsForUserFromDB(userId);
                        // Take ownership of all the listeners first, then instate them.
                        for (Listener listener: usersListeners) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.hadr", "LoadBalancer$BindCompletionRunnable",
                                                 "processDequeuedObject", 1992, 0,
                                                 "Server is taking responsibility for listener: " +
                                                 listener.toString(true));
                            }
                            ListenerStore.getInstance().takeOwnershipOfListener(listener);
                        }
                        long timeQuitChecked = 0;
                        for (Listener listener: usersListeners) {
                            // The quit flag is checked at most every five seconds; a quit stops
                            // the remaining listeners from being instated.
                            if (5000 < (System.currentTimeMillis() - timeQuitChecked)) {
                                timeQuitChecked = System.currentTimeMillis();
                                if (Dispatch.isQuitRequested()) return;
                            }
                            PushServer.getInstance().instateListener(listener);
                        }
                    }
                }
            } catch (Exception e) {
                // Has to catch anything since this is a background thread; no need to stop it if there
                // are transient errors.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.hadr", "LoadBalancer$BindCompletionRunnable",
                                    "processDequeuedObject", 2017, 0, "Problem handling a bind completion", e);
                }
            } finally {
                // Always cleared, even on requeue or error, so the stats field never names a user
                // that is no longer being processed.
                bindCompletionUserCurrent = null;
            }
        }
    }
}
