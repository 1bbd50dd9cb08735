/*
 * Handles the Policy add-in command with three subcommands: Set applies security settings to a
 * user, SetDevice applies settings to one device of a user, and Update re-reads policy for one
 * user or, given "*", polls policies for everyone. process parses the parameters into the instance
 * fields, normalizes the user into dbInfo, and then either runs the matching local method or
 * forwards the whole command to the user's owning server through NTSRemoteTellCommand. When a
 * forwarded command finishes, commandComplete reads the remote result, or reruns the local method
 * chosen by subCommand if no response came back. The parsed fields must therefore still hold their
 * values when commandComplete runs. Result codes are 0 for success, 1 after printing usage, 2 for
 * a bad user, 4 when the user is bound to another host, and otherwise the value from
 * printException.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.PolicyPolling;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.List;

/** Handle the following commands:
 * 
 * NTSAdmin -add-in Policy Set "policy_setting" "!!User Name in Directory"
    NTSAdmin -add-in Policy Update { wildcard | "!!User Name in Directory" }
    NTSAdmin -add-in Policy SetDevice "policy_setting" deviceId "!!User Name in Directory"
 */
public class Policy extends AbstractAddinCommand {
   /**
    * Normalized user name taken from dbInfo. The local methods and the fallback in commandComplete
    * use it after process returns.
    */
   String userId;
   /**
    * Policy setting text for Set and SetDevice, passed unchanged to DeviceProfileCmds.
    */
   String settings;
   String devIdParam;
   /**
    * Server the command was forwarded to. commandComplete uses it both to look up the response and
    * to name the server in the fallback message.
    */
   TravelerServerInfo monitorTSI;
   /**
    * Stays null when no parameters are given, so every equalsIgnoreCase test fails and process
    * falls through to usage with rc 1.
    */
   String subCommand;
   public Policy() {
      super("Policy", "NTS_HELP_923");
   }

   public void usage() {
      List<String>usageMsgs = new ArrayList<String>();
      
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1200"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1201"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1202"));
      printUsageMessages(usageMsgs);
   }

   /**
    * Dispatches on the first parameter. The user name is always taken last from all remaining
    * parameters, so names that contain spaces arrive whole.
    */
   public int process() {
       int rc = 0;
       String msg = null;
       try {
          if (hasMoreParameters()){
             subCommand = nextParameter();
          }
          if ("Set".equalsIgnoreCase(subCommand)) {
             if (hasMoreParameters()) {
                 settings = nextParameter();
                 // normalizeUser resolves the name into dbInfo, and the canonical Traveler user is
                 // then read back from dbInfo. An unknown user surfaces as NTSBadUserException and
                 // ends with rc 2.
                 normalizeUser(getAllRemainingParameters(), null, dbInfo, false, false);
                 userId = dbInfo.getTravelerUser();
                 XLog.setLoggingContext(userId);
                 // Runs here when HADR is off, or when the command already came from another
                 // server. The second case keeps a forwarded command from being forwarded again.
                 if (!HADRUtil.isHADR() || isRemotelyIssuedCommand()) {
                   rc = processSetLocally();
                 } else {
                  monitorTSI = getRemoteServerForUser(userId, true);
                  // A null owner or a local owner both mean this server handles the user.
                  if (null == monitorTSI || monitorTSI.isLocalServer()) {
                    rc = processSetLocally();
                  } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                      XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Policy", "process", 81, 0,
                         "Sending " + getName() + " " + "Set" + " to " + monitorTSI.getName());
                    }
                    NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                    cmd.setLogContextUser(userId);
                    sendToServer(monitorTSI,cmd);
                    // Takes the result code that commandComplete records with setAsyncRC for the
                    // forwarded command.
                    rc = getAsyncRC();
                  }
                 }
             } else {
                 usage();
                 rc = 1;
             }
          // end process Set    
          } else if ("Update".equalsIgnoreCase(subCommand)) {
                if (hasMoreParameters()) {
                   userId = getAllRemainingParameters();
                   // "*" skips user normalization and polls policies for all users instead of one.
                   if(!"*".equals(userId)) {
                       normalizeUser(userId, null, dbInfo, false, false);
                       userId = dbInfo.getTravelerUser();
                       XLog.setLoggingContext(userId);
                       if (!HADRUtil.isHADR() || isRemotelyIssuedCommand()) {
                           rc = processUpdateLocally();
                       } else {
                           monitorTSI = getRemoteServerForUser(userId, true);
                           if (null == monitorTSI || monitorTSI.isLocalServer()) {
                             rc = processUpdateLocally();
                           } 
                           else
                           {
                              // In this branch rc is not taken from the remote side, so process
                              // returns 0 after sending.
                              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                              sendToServer(monitorTSI,cmd);
                           }
                       }
                   }
                   else {
                      // The first three entries of the returned array fill the three counts in the
                      // summary message.
                      int [] changes = PolicyPolling.getInstance().checkForPolicies();
                      msg = MsgResource.getMessage("NTS_ADDIN_POLICY_003", changes[0], changes[1], changes[2]);
                   }
                   printMessage(msg);
                   // Printed for both branches. userId is either the canonical name or "*".
                   msg = MsgResource.getMessage("NTS_ADMN_103", subCommand, userId);
                   printMessage(msg);
                } else {
                   usage();
                   rc = 1;
                }
          // end process Update
             } else  if ("SetDevice".equalsIgnoreCase(subCommand)) {
                if (hasMoreParameters()) {
                   settings = nextParameter();
                   // The device id comes right after the setting, and everything after the device
                   // id is the user name.
                   devIdParam = nextParameter();
                   // A non-zero validation result becomes the return code directly, and no user
                   // lookup or forwarding happens.
                   int rcDeviceIdValidation = isDeviceIdValid(devIdParam);
                   if(0 == rcDeviceIdValidation) {
                       normalizeUser(getAllRemainingParameters(), null, dbInfo, false, false);
                       userId = dbInfo.getTravelerUser();
                       XLog.setLoggingContext(userId, devIdParam);
                       if (!HADRUtil.isHADR() || isRemotelyIssuedCommand()) {
                         rc = processSetDeviceLocally();
                       }
                       else {
                          monitorTSI = getRemoteServerForUser(userId, true);
                          if (null == monitorTSI || monitorTSI.isLocalServer()) {
                            rc = processSetDeviceLocally();
                          } else {
                            if (XLog.isLoggable(XLog.FINEST)) {
                               XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Policy", "process", 169, 0,
                                     "Sending " + getName() + " " + "SetDevice" + " to " + monitorTSI.getName());
                             }
                             NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                             cmd.setLogContextUser(userId);
                             sendToServer(monitorTSI,cmd);
                             rc = getAsyncRC();
                          }
                       }
                   }
                   else
                   {
                      rc = rcDeviceIdValidation;
                   }
               } else {
                   usage();
                   rc = 1;
               }
          // end process SetDevice
             } else {
                 usage();
                 rc = 1;
             }
       }
       catch (NTSBadUserException bux) {
          rc = 2;
       }
       catch (UserPermBoundException e) {
          // Reports the host the user is bound to and returns 4.
          msg = MsgResource.getMessage("NTS_ADMN_017", subCommand, e.getHostName());
          printMessage(msg);
          rc = 4;
      }
      catch (Exception ex) {
          rc = printException(ex);
      }
      return rc;   
   }
   
   /** Called when the remotely sent command has finished; falls back to local processing if the remote server did not respond.
    * 
    */
   public void commandComplete(ServerCommandTracker tracker) {
       // Restores the user's logging context, since this runs as a callback after process has
       // returned.
       XLog.setLoggingContext(userId);
       
       if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLentering("com.pelrara.sync.admin.addin", "Policy", "commandComplete", 231, 0,
             tracker.getCommand().toString());
       }
       super.commandComplete(tracker);
       // The response is looked up by the same server the command was sent to.
       NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand)tracker.getServerResponse(monitorTSI);
       if (null == remoteTell) {
           printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", 
               getInputCommand(), userId, monitorTSI.getName()));
           // With no response, the command runs locally. The subcommand decides which local method
           // runs, and Update is the remaining case.
           if("Set".equalsIgnoreCase(subCommand))
           {
              setAsyncRC(processSetLocally());
           }
           else if("SetDevice".equalsIgnoreCase(subCommand))
           {
              setAsyncRC(processSetDeviceLocally());
           }
           else
           {
              try 
              {
                 setAsyncRC(processUpdateLocally());
              } catch (CAException e) {
                 printException(e);
                 // Only Update's local path can throw CAException. It is reported and mapped to
                 // result 5.
                 setAsyncRC(5);
              }
           }
       } else {
           setAsyncRC(remoteTell.getRc());
       }
   }
   
   /**
    * An empty string from setSecuritySettings means success. Any other string is shown as the
    * error text. The method returns 0 either way, so a failure shows only in the printed message.
    */
   private int processSetLocally() {
      DeviceProfileCmds handleCommand = new DeviceProfileCmds();
      String cmdRC = handleCommand.setSecuritySettings(userId, settings, dbInfo);
      if("".equals(cmdRC))
      {
         printMessage(MsgResource.getMessage("NTS_ADMN_103", subCommand, userId));
      }
      else
      {
         printMessage(MsgResource.getMessage("NTS_ADMN_500", subCommand, cmdRC));
      }
      return 0;
   }
   
   /**
    * Same pattern as processSetLocally, but it targets the single device in devIdParam.
    */
   private int processSetDeviceLocally()
   {
      DeviceProfileCmds handleCommand = new DeviceProfileCmds();
      String cmdRC = handleCommand.setDeviceSettings(userId, settings, devIdParam, dbInfo);
      if("".equals(cmdRC))
      {
         printMessage(MsgResource.getMessage("NTS_ADMN_103", subCommand, userId));
      }
      else
      {
         printMessage(MsgResource.getMessage("NTS_ADMN_500", subCommand, cmdRC));
      }
      return 0;
   }
   
   /**
    * Opens the profile store on dbInfo's server and path. The boolean from updatePolicy selects
    * the message, and the method returns 0 in both cases. CAException goes to the caller.
    */
   private int processUpdateLocally() throws CAException {
      ProfileAccessor profileA = new ProfileAccessor(dbInfo.getServer(),dbInfo.getPath());
      if (profileA.updatePolicy(userId)) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_POLICY_001", userId, dbInfo.getServer()));
      } else {
         printMessage(MsgResource.getMessage("NTS_ADDIN_POLICY_002", userId, dbInfo.getServer()));
      }
      return 0;
   }
   
   protected Remoteability getRemoteability() {
      return Remoteability.LocalOnly;
   }
}
