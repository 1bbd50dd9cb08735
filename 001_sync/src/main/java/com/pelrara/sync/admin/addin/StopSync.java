/*
 * Stops syncing for one device of a user, or for all of that user's devices when the device id is
 * "*", by clearing pending sync requests, pooled sessions and data sync threads. process validates
 * the device id and normalizes the user into dbInfo. On an HADR server, when the command was
 * neither issued remotely nor marked local-only, it forwards the command to the other servers, and
 * commandComplete later runs the local part and merges the return codes. Otherwise processLocally
 * runs at once. devIdParam and userId are set by process and read by the other methods, so process
 * must run first.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.AppSrv.SIServer;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.dca.access.BodyStreamConnector;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.BusySession;
import com.pelrara.sync.servlet.BusySignaller;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.SyncHeartbeatManager;
import com.pelrara.sync.servlet.WorkManager_WebPages;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Addin command that stops synchronization for one device ("*" for all devices) of a user.
 */
public class StopSync extends AbstractAddinCommand {
   /**
    * Device id as typed, possibly "*"; kept in a field because commandComplete and processLocally
    * run after process has returned.
    */
   String devIdParam;
   String userId;

   public StopSync() {
      super("StopSync", "NTS_HELP_922");
   }

   /**
    * Returns 1 for too few parameters, 2 for a user that cannot be resolved, the validator's code
    * for a bad device id, and otherwise the remote or local result; other exceptions become a code
    * through printException.
    */
   public int process() {
      int rc = 0;

      try {
         // At least two parameters are required: the device id first, then the user.
         if (getRemainingParameterCount() >= 2) {

            devIdParam = nextParameter();
            
            int rcDeviceIdValidation = isDeviceIdValid(devIdParam);
            if (0 != rcDeviceIdValidation) {
               return rcDeviceIdValidation;
            }

            // The user takes all remaining parameters, so a name containing spaces is kept whole.
            userId = getAllRemainingParameters();
            normalizeUser(userId, devIdParam, dbInfo, false, false);

            // In the forwarded case rc is taken from getAsyncRC, the value that commandComplete
            // stores with setAsyncRC.
            if (HADRUtil.isHADR() && !isRemotelyIssuedCommand() && !isLocalOnly()) {
               if (XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "StopSync", "process", 66, 0,
                     "Forwarding " + getName() + " command to other servers.");
               NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
               cmd.setLogContextUser(dbInfo.getTravelerUser());

               sendToOtherServers(cmd);
               rc = getAsyncRC();
            } else {
               if (XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "StopSync", "process", 76, 0, "Processing command locally");
               rc = processLocally();
            }
         } else {
            String msg = MsgResource.getMessage("NTS_ADMN_509", getName());
            printMessage(msg);
            usage();
            rc = 1;
         }
      } catch (NTSBadUserException bux) {
         rc = 2;
      } catch (Exception ex) {
         rc = printException(ex);
      }

      return rc;
   }

   @Override
   protected String getStatusMessage() {
      return MsgResource.getMessage("NTS_STOP_SYNC_IN_PROGRESS", userId);
   }

   @Override
   public void commandComplete(final ServerCommandTracker tracker) {
      XLog.setLoggingContext(dbInfo.getTravelerUser(), devIdParam);
      if (XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering("com.pelrara.sync.admin.addin", "StopSync", "commandComplete", 121, 0, tracker.getCommand().toString());

      super.commandComplete(tracker);

      // the lowest return code of any responding server wins
      int rcResponders = 3;
      Set<TravelerServerInfo> responders = tracker.getRespondedServers();
      // With no responders rcResponders stays 3, so only the local code can lower it; responders
      // returning 3 and 0 with a local 3 give 0.
      if (!responders.isEmpty()) {
         NTSRemoteTellCommand remoteTellCmd;
         for (TravelerServerInfo tsi : responders) {
            remoteTellCmd = (NTSRemoteTellCommand) tracker.getServerResponse(tsi);
            rcResponders = Math.min(rcResponders, remoteTellCmd.getRc());
         }
      }

      int rcLocal;

      printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING"));
      // In the forwarded case local processing runs here, after the responses of the other servers
      // have been collected.
      rcLocal = processLocally();
      printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING_DONE", getName()));

      // cmd rc is min(rcOtherServers, rcLocal)
      setAsyncRC(Math.min(rcResponders, rcLocal));
   }

   /**
    * Returns 3 after printing a message when no matching device is found on this server, and 0
    * otherwise after printing the completion message.
    */
   public int processLocally() {
      int rc = 0;
      String msg = null;

      XLog.setLoggingContext(dbInfo.getTravelerUser());

      Set<String> devIdSet = new HashSet<String>();
      // For "*" the device set comes from the push server. A single id is used only if the push
      // server knows it on this server; otherwise the message tells a device unknown everywhere
      // apart from one registered on another server.
      if ("*".equals(devIdParam)) {
         devIdSet = PushServer.getInstance().getDevices(dbInfo.getTravelerUser());
      } else if (!PushServer.getInstance().hasDevice(dbInfo.getTravelerUser(), devIdParam)) {
         if (ListenerStore.getInstance().getRecordAnyServer(dbInfo.getTravelerUser(), devIdParam, false) == null) {
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, devIdParam, dbInfo.getTravelerUser());
         } else {
            msg = MsgResource.getMessage("NTS_ADDIN_STOPSYNC_DEVICE_NOT_ON_SERVER", devIdParam, dbInfo.getTravelerUser(),
                  TravelerServerInfo.getLocalServerInfo().getName());
         }
      } else {
         devIdSet.add(devIdParam);
      }

      // An empty set also covers "*" for a user with no devices here, and in that case the generic
      // no-device message is used.
      if(devIdSet.isEmpty()) {
         if(msg == null) {
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, userId);
         }
         printMessage(msg);
         return 3;
      }

      String devId;

      Set<String> tokens;
      Iterator<String> i = devIdSet.iterator();
      List<String> listTokensDS = new ArrayList<String>();
      while (i.hasNext()) {
         devId = i.next();
         XLog.setLoggingContext(dbInfo.getTravelerUser(), devId);

         // Each device is cleared in order: pending sync requests, pooled session, then the data
         // sync threads found under the user id joined with the device id.
         SyncHeartbeatManager.getInstance().removeSyncRequests(dbInfo.getTravelerUser(), devId);

         // Destroy any pooled session state.
         SIServer.sessionMgr.reapExistingSession(dbInfo.getTravelerUser(), devId, null, null);

         // Unbind any DS threads of the device.
         tokens = ThreadPool.getInstance().getThreadTokens(ThreadPool.THREAD_TYPE_DS, dbInfo.getTravelerUser() + devId);
         if (!tokens.isEmpty()) {
            Iterator<String> i2 = tokens.iterator();
            while (i2.hasNext()) {
               String token = i2.next();

               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "StopSync", "processLocally", 214, 0,
                        "Unbinding existing DS thread with token " + token + " and stack:\n"
                              + ThreadPool.getInstance().getThreadStackByToken(0, token));
               }
               // After unbinding, the thread's busy session and body stream connector are still
               // read from the pool by the same token and shut down; the busy removal is given
               // 5000 ms.
               ThreadPool.getInstance().unbind(ThreadPool.THREAD_TYPE_DS, token);

               // Remove any busy signal related to the DS thread.
               BusySession busySession = (BusySession) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, token, BusySession.THREAD_DATA_KEY);
               if (null != busySession) {
                  BusySignaller.getInstance().removeBusy(busySession, 5000L);
               }

               BodyStreamConnector bsc = (BodyStreamConnector) ThreadPool.getInstance().getThreadData(ThreadPool.THREAD_TYPE_DS, token,
                     BodyStreamConnector.THREAD_DATA_KEY);
               if (null != bsc) {
                  bsc.stop();
               }
               // Tokens are collected so the wait loop below can poll them.
               listTokensDS.add(token);
            }
         }
      }

      XLog.setLoggingContext(dbInfo.getTravelerUser(), devIdParam);
      // Native threads are cancelled once with the original parameter, which may be "*".
      Dispatch.getNativeAccess().cancelThreadsForUser(dbInfo.getTravelerUser(),devIdParam);

      // When all devices are stopped, ensure the PS is not in the middle of an iteration.
      if ("*".equals(devIdParam)) {
         long timeout = 20000;
         if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "StopSync", "processLocally", 250, 0, "Waiting up to " + timeout + "ms for PS to finish");
         // A nonzero result means the push server was still running after the 20000 ms wait; it is
         // only logged and leaves rc unchanged.
         int upToDate = PushServer.getInstance().ensurePSNotRunning(dbInfo.getTravelerUser(), timeout);
         if (0 != upToDate) {
            if (XLog.isLoggable(XLog.FINE))
               XLog.zIMPLfine("com.pelrara.sync.admin.addin", "StopSync", "processLocally", 254, 0, "Waiting for PS to finish timed out after " + timeout + "ms");
         }
      }

      // Wait for the DS threads to finish.
      if (listTokensDS.isEmpty() == false) {
         long sleepTime = 100;
         long timeRemaining = 90000;

         Iterator<String> i2 = listTokensDS.iterator();
         String token;
         Set<String> tokensDS;
         // All tokens share one 90000 ms budget, polled every 100 ms, and the wait stops early on
         // quit; if threads linger, at most 900 sleeps happen across all tokens.
         while (i2.hasNext() && timeRemaining > 0 && !Dispatch.isQuitRequested()) {
            token = i2.next();

            for (tokensDS = ThreadPool.getInstance().getThreadTokens(ThreadPool.THREAD_TYPE_DS, token); !tokensDS.isEmpty() && timeRemaining > 0 && !Dispatch.isQuitRequested(); tokensDS = ThreadPool.getInstance()
                  .getThreadTokens(ThreadPool.THREAD_TYPE_DS, token)) {

               if (XLog.isLoggable(XLog.FINEST)) {
                  XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "StopSync", "processLocally", 273, 0,
                     "Waiting (" + timeRemaining + "ms remaining) for DS threads with the following tokens to finish: " + tokensDS);
               }
               try {
                  Thread.sleep(sleepTime);
               } catch (Exception ex) {
                  // An interrupted sleep ends only the loop for the current token, and the finally
                  // block still charges the 100 ms.
                  break;
               } finally {
                  timeRemaining = timeRemaining - sleepTime;
               }

            }
         }
      }

      // The completion message is printed even when the wait ran out of time.
      msg = MsgResource.getDeviceMessage("NTS_ADMN_108", locale,
            WorkManager_WebPages.getTranslatedCommand(locale, getInputCommand().toString()), devIdParam, dbInfo.getTravelerUser());
      printMessage(msg);

      return rc;
   }

   @Override
   protected Remoteability getRemoteability() {
      return Remoteability.LocalOnly;
   }

   @Override
   public long getRemoteTimeout() {
      // The configured interval times 1100, which is ten percent above the interval times 1000; an
      // interval of 30 gives 33000.
      return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100;
   }
}
