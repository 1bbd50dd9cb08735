package com.pelrara.sync.servlet;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.TSS.Util.StringUtil;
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
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerNotMeException;
import com.pelrara.sync.hadr.LoadBalancerServerUnreachableException;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.logging.SyncMLPrivacyFilter;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.logging.XLogUsageRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.OrderedLatchManager;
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
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationPatternCache;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;
import com.pelrara.sync.util.Version;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import lotus.domino.DateRange;
import lotus.domino.Session;

import org.apache.commons.lang.StringEscapeUtils;
import org.w3c.dom.Element;

/**
 * Dispatches one device request through thread hand-off, identity checks, load balancing,
 * validation, security gating and the per-action handler. Each path sends or defers exactly one
 * response and then returns.
 */
public class WorkManager {
  /**
   * Flat array read in pairs (i, i+1), where either order of a pair counts as a match. A trailing
   * odd element is ignored.
   */
  protected String[] mismatchedUsersExempt = null;
  /**
   * Each mismatched user parameter is added only once, so the mismatch record is written once per
   * value for the life of this instance.
   */
  protected final List<String> mismatchedUsers = new ArrayList<String>();
  /*
   * Map of identifier strings (user id plus device id) to the last time a
   * Provision command was completed.  It is used to wait a short time before
   * sending another 449 so that a device does not end up in a tight Provision loop.
   */
  protected static final Map<String, Long> mapProvisionTimes = new HashMap<String, Long>();
  public static final String TRAVELER_COMMANDS = Actions.getOptionsCommands();
  
  /**
   * Runnable that carries one request and its response through run(). It can be requeued with a
   * delay and run again, so the flags on sReq record which steps are already done.
   */
  protected class WorkerRunnable implements Runnable {
    final NTSServletRequestSerializable sReq;
    protected NTSServletResponseSerializable sRes;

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
      if (2 == ThreadPool.getInstance().getCurrentType()) {
        if (0L == sReq.timeWorkStartedWS) {
          sReq.timeWorkStartedWS = System.currentTimeMillis();
        }
        // The monitor user and action 68719476736 stay on the HTTP thread. Everything else is
        // handed to a type 3 thread or rejected after a controlled wait.
        if (!Configuration.NTS_SAAS_MONITOR_USERID.getString().equalsIgnoreCase(sReq.userId)
            && 68719476736L != sReq.requestAction) {
          // We need to switch threads now before proceeding.
          
          if (!ThreadPool.getInstance().isThreadAvailable(3)) {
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
                "All " + ThreadPool.getInstance().getMaxThreads(3)
                + " threads for type " + ThreadPool.getInstance().getTypeName(3)
                + " are in use",
                "No_" + ThreadPool.getInstance().getTypeName(3) + "_threads_available");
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
              && 2 == (Constrained.getInstance().getConstrainedLevel() & 2)
              && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(0)) {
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
          ThreadPool.getInstance().run(3, sReq.userId, sReq.isDeviceIdSpecific ? sReq.deviceId : null, sReq.operationKey, null, false, this, null, null);
          return;
        }
        // We need to stay on this HTTP thread.
        
        ThreadPool.getInstance().setCurrentThreadDeviceID(sReq.deviceId);
        ThreadPool.getInstance().setCurrentThreadDescription(sReq.operationKey);
      } else if (3 == ThreadPool.getInstance().getCurrentType()) {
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
              if (2 == (rr.lockType & 2)) {
                HADRUtil.clearCaches(sReq.userId);
                UpdateBindingLockType.execute(rr.lockType & ~2, accountId, 1L);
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
          if (((2048L != sReq.requestAction) || (2 != sReq.pushMsgType))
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
            if (((8 & listener.getNotificationType()) == 8) && (8 == sRes.pushMsgType)) {
              sResBadRequest.action = 4096L;
              sResBadRequest.command = "Ping";
              sResBadRequest.lastMessage = true;
              sResBadRequest.contentType = "application/vnd.ms-sync.wbxml";
            } else {
              sResBadRequest.action = 2048L;
              sResBadRequest.lastMessage = false;
              sResBadRequest.contentType = "application/octet-stream";
            }
            if ((8 & listener.getNotificationType()) == 8) {
              sResBadRequest.body = MessageBuilder.buildMsgActiveSync(listener, 8, 0).getDataBytes();
            } else {
              if ((4 & listener.getNotificationType()) == 4) {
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
                     || ((2048L == sReq.requestAction) && (2 != sReq.pushMsgType))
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
              XLog.usage(new XLogUsageRecord(new HashMap<String, String>(), sReq.userId, sReq.userAgent, tsi.getLid() + "(" + tsi.getName() + ")->this(" + tsiLocal.getLid() + "," + tsiLocal.getName() + ")", sReq.address, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(Heartbeat.getInstance().databaseTSInFuture(LoadBalancer.getBindTime()).getTime()), sReq.elapsedTime, "303", sReq.deviceId, "route"));
            }
          } else {
            if (XLogManager.getInstance().isLoggingUsage()) {
              XLog.usage(new XLogUsageRecord(new HashMap<String, String>(), sReq.userId, sReq.userAgent, sReq.loadBalanceOldServerLid + "->this(" + tsiLocal.getLid() + "," + tsiLocal.getName() + ")", sReq.address, Configuration.NTS_HOST_IP_ADDR.getString(), new Date(Heartbeat.getInstance().databaseTSInFuture(LoadBalancer.getBindTime()).getTime()), sReq.elapsedTime, "303", sReq.deviceId, "route"));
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
        if (Configuration.isInstallLotusLive() && ((2048L == (0x800L & sReq.responseAction)) && ((4 == sReq.pushMsgType) || (2 == sReq.pushMsgType && sReq.newConnection)) || (4096L == (0x1000L & sReq.responseAction))))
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
            if (4 == sReq.pushMsgType) {
              Stats.inc(statReceived + "HTTP");
            } else {
              Stats.inc(statReceived + "TCP");
            }
          } else if (4096L == sReq.requestAction) {
            final String statReceived = "Push.Received.";
            Stats.inc(statReceived + "ActiveSync");
          }
  
          // record new connections in the Listener regardless of how the response is going to be handled
          if ((2048L == (0x800L & sReq.responseAction)) && ((4 == sReq.pushMsgType) || (2 == sReq.pushMsgType && sReq.newConnection)) || (4096L == (0x1000L & sReq.responseAction)))
          {
            if (null == listener) {
              listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
            }
            if (null != listener) {
              final int existingDirtyBits = listener.getDirtyBits();
              listener.setConnected();
              callSetListener(listener, "new connection", existingDirtyBits != listener.getDirtyBits());
              if (!isSecurityLocked && isDeviceApproved && ((1 & listener.getNotificationType()) != 1)
                      && ((0x10 & listener.getNotificationType()) != 16)) {
                StateController.getInstance().processSymbol(sReq.userId, listener.getAccountID(), sReq.deviceId, (byte) 9);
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
                if ((null != cf) && (((0x10 & cf.serviceability) == 16) || ((0x20 & cf.serviceability) == 32))) {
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
                  if ((null != cfCurrent) && (((0x10 & cfCurrent.serviceability) == 16)
                      || ((0x20 & cfCurrent.serviceability) == 32)))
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
                  listener.setNotificationType((byte) 8, false);
                } else if (isListenerCreatedOnThisRequest) {
                  bListenerIsTemporary = true;
                }
                final int existingDirtyBits = listener.getDirtyBits();
                if (!bListenerIsTemporary && ((8 & listener.getNotificationType()) != 8)) {
                  listener.decStatTypes(sReq.deviceType);
                  listener.setNotificationType((byte) 8);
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
                  (!ThreadPool.getInstance().isThreadAvailable(0) || ((2 == (Constrained.getInstance().getConstrainedLevel() & 2)) && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(0)))) {
            if ((2 == (Constrained.getInstance().getConstrainedLevel() & 2)) && Configuration.NTS_THREADS_MINIMUM_DEVICESYNC.getInt() <= ThreadPool.getInstance().getAllocatedThreadCount(0)) {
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
                  cf.serviceability = 1;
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
                  cf.serviceability = 2;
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
  }
}
