/*
 * Runs a prime sync for one user from the PrimeSync add-in command, optionally with a leading
 * -reevaluate flag. process normalizes the user and forwards the command to the owning server when
 * that server is not local and the command was not itself forwarded. Otherwise it calls
 * processLocally. processLocally can start a status thread for text output, runs primeSync, stops
 * the thread, and prints the result through printStatus. primeSync checks that the user has
 * devices, waits until the user is no longer bound, syncs, reports change counts per device, and
 * updates the change flags of each device's push listener.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.ChangeCounter;
import com.pelrara.sync.TSS.Util.PrimeSync;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * This class takes care of one specific command: -add-in PrimeSync 
 */
public class PrimeSyncCommand extends AbstractAddinCommand {
    /**
     * Server the command was forwarded to. commandComplete reads the response for this server.
     */
    TravelerServerInfo monitorTSI;
    String userId;
    /**
     * Set only when the first parameter is -reevaluate, and passed on to
     * PrimeSync.createPrimeSyncFromCommand.
     */
    boolean isReevaluate = false;

    public PrimeSyncCommand() {
       super("PrimeSync", "NTS_HELP_908");
       setDebugCommand(true);
    }

    public int process() {
       int rc = 0;       
       // Peeking leaves the parameter in place, so it is consumed below only when it matches the
       // flag. Otherwise it stays part of the user name.
       String subCommand = peakNextParameter();
       try {
          if("-reevaluate".equalsIgnoreCase(subCommand))
          {
                nextParameter();
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "PrimeSyncCommand", "process", 59, 0,
                          "PrimeSync with reevaluate");
                }
                isReevaluate = true;
          }
          userId = getAllRemainingParameters();
          // A missing name, "Help" or "?" print usage and return 1.
          if (null != userId && !"Help".equalsIgnoreCase(userId) && !"?".equals(userId)) {
              normalizeUser(userId, null, dbInfo, false, false);
              userId = dbInfo.getTravelerUser();
              XLog.setLoggingContext(userId);
              monitorTSI = getRemoteServerForUser(userId, true);
              // A remotely issued command always runs here, which prevents a second hop.
              if (!isRemotelyIssuedCommand() && monitorTSI != null && !monitorTSI.isLocalServer()) {
                  NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                  cmd.setLogContextUser(userId);
                  sendToServer(monitorTSI, cmd);
                  rc = getAsyncRC();
              }
              else
              {
                  rc = processLocally();
              }
          } else {
              usage();
              rc = 1;
          }
        }
        catch (NTSBadUserException bux) {
           rc = 2;
        }
        catch (UserPermBoundException e) {
           String msg = MsgResource.getMessage("NTS_ADMN_017", getCommandName(), e.getHostName());
           printMessage(msg);
           rc = 4;
        }
        catch (Exception ex) {
            rc = printException(ex);
        }
        return rc;
    }

    private int processLocally() {
      AbstractAddinCommand.StatusRunnable statusRunnable = null;
      // The status thread runs only for text output. The finally block stops it with a 10000 ms
      // wait, even if primeSync throws.
      if (isFormatText()) {
         statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(),
               this);
         ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null, "Status for " + Thread.currentThread().getName(),
               null, false, statusRunnable, null, null);
      }
      // Default error status that primeSync's result replaces.
      com.pelrara.sync.caf.Status status = new com.pelrara.sync.caf.Status((short)2, (short)28,
            MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), Short.valueOf((short)28)));
      try {
         status = primeSync(userId);
      } finally {
         if (null != statusRunnable)
            statusRunnable.shutdown(10000L);
      }
      
      return printStatus(userId, status);
    }


   public void commandComplete(ServerCommandTracker tracker) {
      XLog.setLoggingContext(userId);
       
      if (XLog.isLoggable(XLog.FINEST)) {
         XLog.zIMPLentering("com.pelrara.sync.admin.addin", "PrimeSyncCommand", "commandComplete", 151, 0,
               tracker.getCommand().toString());
      }
      super.commandComplete(tracker);
      NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand)tracker.getServerResponse(monitorTSI);
      // Unlike Policy, there is no local fallback here. A missing remote response is reported and
      // the result is 4.
      if (null == remoteTell) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_MONITOR_FAILED", userId, monitorTSI.getName()));
         setAsyncRC(4);
      } else {
         setAsyncRC(remoteTell.getRc());
      }
   }

   /**
    * Error code 1 means success. In that case the description is split on the platform line
    * separator and each line is printed with a tab indent. Any other code prints the code with its
    * description and returns 4.
    */
   public int printStatus(String userCN, com.pelrara.sync.caf.Status status) {
       int rc =  0;
       
       XLog.setLoggingContext(userCN);
       if (status.getErrorCode() == 1) {

           String msg = MsgResource.getMessage("NTS_ADMN_004", getInputCommand());
           printMessage(msg);
           String retCode = status.getErrorDesc();
           StringTokenizer descTokens = new StringTokenizer(retCode, System.getProperty("line.separator"));
           while (descTokens.hasMoreElements()) {
               String tokenStr = "\t" + descTokens.nextElement();
               printMessage(tokenStr);
           }
       } else {
           String msg = MsgResource.getMessage("NTS_ADMN_005", getInputCommand(), Short.valueOf(status.getErrorCode()), status
                   .getErrorDesc());
           printMessage(msg);
           rc = 4;
       }
       return rc;
   }
   
   private com.pelrara.sync.caf.Status primeSync(String _userId) 
   {
      String statusMessage = "";
      // Returned unchanged if an exception is caught below, so an unexpected failure is reported
      // as code 28.
      com.pelrara.sync.caf.Status returnStatus = new com.pelrara.sync.caf.Status((short) 2, (short) 28,
            MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), Short.valueOf((short) 28)));

      try {
        PrimeSync psync = PrimeSync.createPrimeSyncFromCommand(_userId, isReevaluate);
        if (psync == null) {
           returnStatus = new com.pelrara.sync.caf.Status((short)2, (short)6, "Invalid parameters supplied");
           return returnStatus;
        }
        // the user must have registered devices before a prime sync is attempted
        if (PushServer.getInstance().getDevices(psync.getUser()).isEmpty()) {
           returnStatus = new com.pelrara.sync.caf.Status((short)2, (short)6, "No registered devices for user "+psync.getUser());
           return returnStatus;
        }

        // wait while the user is still bound, unless a quit is requested
        BindManager.BindTime bt = BindManager.getInstance().getBindTime(userId);
        while (null != bt) {
           try { Thread.sleep(bt.getMinTimeRemaining()); } catch (Exception e) {};
           if (Dispatch.isQuitRequested()) break;
           bt = BindManager.getInstance().getBindTime(userId);
        }
        // Checked again after the loop, because the loop can end either through a quit or because
        // the bind was released.
        if (Dispatch.isQuitRequested()) {
           returnStatus = new com.pelrara.sync.caf.Status((short)2, (short)6, "Traveler Quit Requested");
           return returnStatus;
        }
        
        // Wall-clock time around psync.sync(). For example, timestamps 1000 and 1350 produce "(350
        // ms)" in the report header.
        long before = System.currentTimeMillis();
        int result = psync.sync();
        long after = System.currentTimeMillis();
        if (XLog.isLoggable(XLog.FINEST)) {
           XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "PrimeSyncCommand", "primeSync", 255, 0,
                 "PrimeSync returned " + result);
        }
        // Zero means success. Any other value is reported with PrimeSync.translateErrorCode and
        // status code 6.
        if (0 == result) {
           StringBuilder res = new StringBuilder(256);
           Set<String> devices2 = psync.deviceNameSet();
           res.append(LS).append("PRIMESYNC RESULTS -  (").append(after-before).append(" ms):");
           if (null != devices2) {
             for (String deviceName:devices2) {
                // Switches the logging context to this device, and it is restored to the user
                // alone after the device block.
                XLog.setLoggingContext(_userId, deviceName);   // device name
                res.append(LS);
                res.append("Device ").append(deviceName).append(LS); 
                List<ChangeCounter> deviceChangeCounterList = psync.changeCounterList(deviceName);
                if (null != deviceChangeCounterList) {
                   for (ChangeCounter cc:deviceChangeCounterList) {
                      // One line per change type, listing the insert, real-update, delete and
                      // status-flag counts.
                      res.append("     ").append(cc.getType());
                      res.append(" INS:").append(cc.getInsertCnt());
                      res.append(" UPD:").append(cc.getUpdateRealCnt());
                      res.append(" DEL:").append(cc.getDeleteCnt());
                      res.append(" FLG:").append(cc.getStatusFlagsCnt());
                      res.append(LS);
                   }
                   // now make changes to the ChangeFlags object for the registered Listener for the associated user/device
                   ChangeFlags deltaChangeFlags = PushServer.getInstance().changeCounterList2ChangeFlags(deviceChangeCounterList);
                   Listener listener = ListenerStore.getInstance().getRecord(_userId, deviceName); 
                   PushServer.getInstance().updateFlags(listener,deltaChangeFlags,true,true,false);
                }
                res.append(LS);
                XLog.setLoggingContext(_userId);
             }
           }
           // Status code 1 marks success for printStatus, and the report text becomes its
           // description.
           returnStatus = new com.pelrara.sync.caf.Status((short) 1, (short) 1, res.toString());            
        } else {
            statusMessage = MsgResource.getMessage("NTS_ADMN_503", Integer.valueOf(result), PrimeSync.translateErrorCode(result)); 
            returnStatus = new com.pelrara.sync.caf.Status((short) 2, (short) 6, statusMessage);
        }
      } catch (Exception ex) {
          printException(ex);
      }
      return returnStatus;
   }
   protected Remoteability getRemoteability() {
      return Remoteability.LocalOnly;
   }
   
   /**
    * Scales the configured status interval by 1100. For example, an interval of 30 gives 33000.
    */
   public long getRemoteTimeout() {
      return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100;
   }
}
