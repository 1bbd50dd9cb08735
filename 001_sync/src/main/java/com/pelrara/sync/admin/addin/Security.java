/*
 * Runs the Security admin console command, which reads the sub-command and its parameters, picks
 * the server that should do the work, and then views or changes device security records and push
 * flags. process() parses the parameters into the instance fields, resolves the user through
 * normalizeUser and dbInfo, and either calls processLocally() or forwards the command to another
 * server in the HADR cluster. When a command is forwarded, commandComplete() later reads the
 * remote result, or falls back to local processing if there is none. processLocally() routes each
 * sub-command to one handler, and the handlers read the fields that process() set. Because of
 * this, process() must run before any handler. The SecurityRecordStore, the ListenerStore,
 * PushServer and the database are kept in step by these handlers.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteUserQueryCaller;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogAuditRecord;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushConstants;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.messaging.Message;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

public class Security extends AbstractAddinCommand
{
   /**
    * Raw sub-command text as typed; it is used in messages and compared case-insensitively with
    * "flagsAdd" to tell adding from removing.
    */
   private String subCommand; //the actual sub command
   /**
    * Stays null when the text matches no constant, which process() and commandComplete() both
    * test.
    */
   private Subcommands subcmd; //the parsed out enum subcommand
   /**
    * Holds the flag name, nonce, SMS address or approval value, depending on the sub-command; it
    * is read only by handlers whose constant sets the first enum flag.
    */
   private String extraParm; //an extra parameter needed for some of the sub commands
   /**
    * May be "*", which the send, approval, flags and delete handlers expand to every device of the
    * user in the security store.
    */
   private String deviceIdParm; //the device handheld name that the security parameters apply to
   private String userParm; //the user name that the security parameters apply to
   /**
    * Approver recorded by the approval sub-command; it keeps this default unless the user
    * parameter carries a second value after a semicolon.
    */
   private String approvalParm = "Domino Console";

   /**
    * Used to figure out whether the command needs any specific parameters
    */
   private enum Subcommands {
      /**
       * The six flags are, in order: takes an extra parameter, takes a device ID, takes the user
       * from the rest of the line, rejects "*" as device ID, splits "user;approver", and tolerates
       * unknown names during lookup. For example, smsadd needs all three parameters and refuses
       * "*", while allstatus and deleteall need none.
       */
      status(false, false, true, false, false, true),
      allstatus(false, false, false, false, false, true),
      policy(false, true, true, false, false, false),
      send(false, true, true, false, false, true),
      smsremove(false, true, true, true, false, true),
      smsadd(true, true, true, true, false, true),
      /**
       * This is the only constant with the semicolon flag set, so only approval can override
       * approvalParm.
       */
      approval(true, true, true, false, true, true),
      flagsadd(true, true, true, false, false, true),
      flagsremove(true, true, true, false, false, true),
      add(true, true, true, true, false, true),
      deleteall(false, false, false, false, false, true),
      delete(false, true, true, false, false, true);

      private boolean useExtraParm;
      private boolean useDeviceParm;
      private boolean useUserParm;
      private boolean disallowWildcardDeviceId;
      private boolean useSemicolonDelimiter;
      private boolean ignoreUnfoundNames;

      Subcommands(boolean useXparm, boolean useDparm, boolean useUparm, boolean xNoWildcard, boolean useSemi, boolean ignoreUnfound) {
         this.useExtraParm = useXparm;
         this.useDeviceParm = useDparm;
         this.useUserParm = useUparm;
         this.disallowWildcardDeviceId = xNoWildcard;
         this.useSemicolonDelimiter = useSemi;
         this.ignoreUnfoundNames = ignoreUnfound;
      }
      public boolean usesExtraParm() {return this.useExtraParm;};
      public boolean usesDeviceParm() {return this.useDeviceParm;};
      public boolean usesUserParm() {return this.useUserParm;};
      public boolean disallowsWildcardDeviceId() {return this.disallowWildcardDeviceId;};
      public boolean usesSemicolonDelimiter() {return this.useSemicolonDelimiter;};
      public boolean ignoresUnfoundNames() {return this.ignoreUnfoundNames;};
 }

   /**
    * Monitor server for the user, set by process() in HADR mode and read again in
    * commandComplete(); it stays null when no monitor was found or the command needs no user.
    */
   private TravelerServerInfo monitorTSI;
/**
 * Creates a new instance of the Security sub-command with its name and help string.
 */
   public Security()
   {
      // Registers the command name and its help message key.
      super("Security", "NTS_HELP_924");

      setDebugCommand(false);
   }

   /**
    * Prints all the usage messages for this command.
    */
   public void usage()
   {
      final List<String> usageMsgs = new ArrayList<String>();
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1100"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1101"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1102"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1103"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1104"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1105"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1106"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1107"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1108"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1109"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1110"));
      usageMsgs.add(MsgResource.getMessage("NTS_HELP_1111"));
      printUsageMessages(usageMsgs);
   }

   /**
    * Is called to process the sub-command.
    */
   public int process()
   {
      // Return codes used here: 1 for a missing or unknown parameter (usage is shown), 2 for a
      // user that could not be resolved, 4 for a wildcard device that the sub-command refuses, and
      // otherwise whatever the handler or remote server returns.
      int rc = 0;
      try {
         if (!hasMoreParameters()) {
            rc = 1;
         }
         else {
            this.subCommand = nextParameter();
            // try to parse the sub-command
            try {
               // Matching is done in lower case, so "FlagsAdd" or "FLAGSADD" both resolve to
               // flagsadd; an unknown name throws, which leaves subcmd null.
               this.subcmd = Subcommands.valueOf(this.subCommand.toLowerCase(Locale.ENGLISH));
            } catch (IllegalArgumentException e) {
               // unrecognized sub-command, reported below
            }

            if(subcmd == null) {
               printMessage(MsgResource.getMessage("NTS_ADDIN_UNRECOGNIZED_SUBCOMMAND", this.subCommand, this.getName()));
               rc = 1;
            }
            else {
               // Parameters are read in a fixed order: the extra parameter first, then the device
               // ID, then everything left as the user name. For example, smsadd takes the address,
               // then the device, then the user.
               if(subcmd.usesExtraParm()) {
                  if (hasMoreParameters()) {
                     this.extraParm = nextParameter();
                  }
                  else {
                     rc = 1;
                  }
               }
               // Each step runs only while rc is still 0, so the first missing parameter stops the
               // rest from being read.
               if (rc == 0 && subcmd.usesDeviceParm()) {
                  if (hasMoreParameters()) {
                     deviceIdParm = nextParameter();
                     // validate deviceId parm
                     int rcDeviceIdValidation = isDeviceIdValid(deviceIdParm);
                     // A validation failure is returned at once, without printing usage.
                     if (0 != rcDeviceIdValidation)
                        return rcDeviceIdValidation;
                     // For smsadd, smsremove and add, which act on one record, "*" is rejected
                     // with code 4.
                     if("*".equals(deviceIdParm) && subcmd.disallowsWildcardDeviceId()) {
                        printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007", locale, deviceIdParm));
                        return 4;
                     }
                  }
                  else {
                     rc = 1;
                  }
               }
               if (rc == 0 && subcmd.usesUserParm()) {
                  if (hasMoreParameters()) {
                     // The user name takes the whole rest of the line, so names with spaces stay
                     // intact.
                     userParm = getAllRemainingParameters();
                     // The index must be greater than 0, so a leading semicolon does not split.
                     // For example, "user1;console" gives user "user1" and approver "console".
                     // "a;b;c" keeps only "a" and "b". "a;" splits into one part, so userParm
                     // stays "a;".
                     if(subcmd.usesSemicolonDelimiter() && userParm.indexOf(';') > 0) {
                        String[] namesParms = userParm.split(";");
                        if(namesParms.length >= 2) {
                           userParm = namesParms[0];
                           approvalParm = namesParms[1];
                        }
                     }
                     // Fills dbInfo with the resolved user, or throws NTSBadUserException, which
                     // the outer catch turns into code 2.
                     normalizeUser(userParm, deviceIdParm, dbInfo, false, subcmd.ignoresUnfoundNames());
                     // prefer the verbatim user ID when a security record exists for it
                     if(null != userParm && !userParm.isEmpty() &&
                           null != deviceIdParm && !deviceIdParm.isEmpty() &&
                           !userParm.equals(dbInfo.getTravelerUser()) &&
                           SecurityRecordStore.getInstance().hasRecordFor(userParm, deviceIdParm)) {
                        // This branch runs when the name as typed differs from the looked-up name
                        // but a security record exists under the typed name for this device.
                        // dbInfo and the usage user are then switched to the typed name, so the
                        // handlers find that record.
                        if(XLog.isLoggable(XLog.FINE))
                           XLog.zIMPLfine("com.pelrara.sync.admin.addin","Security", "process", 254, 0, "Using Verbatim user ID ("+userParm+") instead of the user ID that lookup found ("+dbInfo.getTravelerUser()+").");
                        dbInfo.setUser(userParm, null);
                        setUsageUserId(userParm);
                     }
                  }
                  else {
                     rc = 1;
                  }
               }
            }
         }
         // Every parse failure reaches this point, and usage is printed once for all of them.
         if (rc != 0) {
            usage();
            return rc;
         }

         // Only a command typed on this HADR server is routed; a command forwarded here from
         // another server always runs locally, so it is not forwarded again.
         if(HADRUtil.isHADR() && !this.isRemotelyIssuedCommand()) {
            if(subcmd.usesUserParm()) {
               // User-bound sub-commands must run on the user's monitor server, so that its
               // in-memory records are the ones that get changed.
               monitorTSI = getRemoteServerForUser(dbInfo.getTravelerUser(), false);
               if(monitorTSI != null) {
                  if(monitorTSI.isLocalServer())
                     rc = processLocally();
                  else {
                     if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin","Security", "process", 288, 0, "Forwarding "+subcmd.name()+" sub-command to "+monitorTSI.getName()+" which is the monitor server for "+userParm);
                     // The command is wrapped and sent to the monitor; commandComplete() receives
                     // the reply and sets the async code that getAsyncRC() reports.
                     NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
                     cmd.setLogContextUser(dbInfo.getTravelerUser());
                     sendToServer(monitorTSI, cmd);
                     rc = getAsyncRC();
                  }
               }
               else {
                  // The debug note is logged only when other servers exist, since with one server
                  // there is no monitor to miss.
                  if(TravelerServerInfo.getNumberServers() > 1) {
                     if(XLog.isLoggable(XLog.FINEST))
                        XLog.zIMPLfinest("com.pelrara.sync.admin.addin","Security", "process", 302, 0, MsgResource.getMessage("NTS_ADDIN_REMOTE_NO_MONITOR", userParm));
                  }
                  rc = processLocally();
                  // After a local change with no monitor, the other servers drop their cached
                  // security data for this user, so they reload it.
                  tellOtherServersToRefresh(dbInfo.getTravelerUser());
               }
            }
            else if(Subcommands.deleteall.equals(subcmd)) {
               // deleteall runs here first, which deletes the database records because the command
               // is local. It is then sent to every other server, where handleDeleteAll() sees a
               // remote command and only updates listeners and clears the cache.
               rc = processLocally();
               if(XLog.isLoggable(XLog.FINEST))
                  XLog.zIMPLfinest("com.pelrara.sync.admin.addin","Security", "process", 319, 0, "Forwarding "+subcmd.name()+" to other servers to have the Listeners updated and the Security cache cleared.");
               NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
               sendToOtherServers(cmd);
            }
            else {
               // Sub-commands without a user (allstatus and, apart from deleteall, any others) act
               // on this server only.
               rc = processLocally();
            }
         }
         else {
            rc = processLocally();
         }
      }
      catch(NTSBadUserException ex) {
         // The lookup has already reported the bad user, so no usage text is printed here.
         rc = 2;
      }
      catch (Exception ex) {
         // Any other error is printed and turned into the return code, followed by usage.
         rc = printException(ex);
         usage();
      }
      return rc;
   }

   /**
    * Returns the message to display for the status command.
    * @return Message text
    */
   protected String getStatusMessage() {
      // A message that names the user is chosen only once dbInfo holds a resolved user; otherwise
      // only the sub-command is named.
      if (dbInfo.isSet() && null != dbInfo.getTravelerUser()) {
         return MsgResource.getMessage("NTS_SECURITY_PROGRESS_WITH_SUBCOMMAND_WITH_USER", subCommand, dbInfo.getTravelerUser());
      }
      else {
         return MsgResource.getMessage("NTS_SECURITY_PROGRESS_WITH_SUBCOMMAND", subCommand);
      }
   }

   @Override
   public void commandComplete(ServerCommandTracker tracker) {
      // The logging context is set to the user, so that the trace below and any fallback work are
      // tied to that user.
      XLog.setLoggingContext(dbInfo.getTravelerUser());

      if(XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering("com.pelrara.sync.admin.addin","Security", "commandComplete", 375, 0, tracker.getCommand().toString());

      super.commandComplete(tracker);
      // commandComplete() can only act on a parsed sub-command, since the checks below read
      // subcmd.
      if(null == subcmd) {
         // not sure how we could get here, but just in case we will do nothing
         return;
      }
      if(subcmd.usesUserParm()) {
         if(null != monitorTSI) {
            // Only the monitor's reply matters, because process() sent the command to that one
            // server.
            NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand)tracker.getServerResponse(monitorTSI);

            // With no reply, the work is done on this server instead, and its code becomes the
            // async result.
            if(remoteTell == null) {
               printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_SEND_FAILED_DO_LOCAL", userParm, monitorTSI.getName()));
               int rcLocal = processLocally();
               setAsyncRC(rcLocal);
            }
            else {
               setAsyncRC(remoteTell.getRc());
            }

         }
      }
   }

   /**
    * The switch has a case for each of the twelve constants, so the default branch is reached only
    * if a constant is added without a case.
    */
   private int processLocally() {
      if(XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLentering("com.pelrara.sync.admin.addin","Security", "processLocally", 402, 0, "subcmd="+this.subcmd, "user="+dbInfo.getTravelerUser());
      int rc = 0;
      StatusRunnable statusRunnable = null;
      // show progress status while the command runs in text mode
      if(isFormatText()) {
         // In text output a side task reports progress while the handler runs. It is started on
         // the pool under the user's name and stopped in the finally block, so it ends even when a
         // handler throws.
         statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);

         ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, dbInfo.getTravelerUser(), null, "Status for " +
               Thread.currentThread().getName(), null, false, statusRunnable, null, null);
      }

      try {

         // now do what we're supposed to do
         switch(this.subcmd) {
            case status:
               rc = handleSecurityStatus();
               break;
            case allstatus:
               rc = handleSecurityStatusAll();
               break;
            case delete:
               rc = handleSecurityDelete();
               break;
            case deleteall:
               rc = handleDeleteAll();
               break;
            case add:
               rc = handleSecurityAdd();
               break;
            case flagsadd:
            case flagsremove:
               rc = handleSecurityFlagsAddRemove();
               break;
            case smsadd:
               rc = handleSecuritySmsAdd();
               break;
            case smsremove:
               rc = handleSecuritySmsRemove();
               break;
            case send:
               rc = handleSecuritySend();
               break;
            case policy:
               rc = handleSecurityPolicy();
               break;
            case approval:
               rc = handleSecurityApproval();
               break;
            default:
               rc = 1;
         }
      } finally {
         // if we executed the status runnable then we need to shut it down
         if (null != statusRunnable) {
            // Waits up to the given limit for the status task to stop.
            statusRunnable.shutdown(10000);
         }
      }

      if(XLog.isLoggable(XLog.FINEST))
         XLog.zIMPLexiting("com.pelrara.sync.admin.addin","Security", "processLocally", 476, 0, "subcmd="+this.subcmd, "user="+dbInfo.getTravelerUser(), "rc="+rc);

      return rc;
   }

   private int handleSecurityStatus()
   {
      // Prints every record the store holds for the resolved user.
      XLog.setLoggingContext(dbInfo.getTravelerUser());

      SecurityRecordStore.getInstance().printUserStatus(this, dbInfo.getTravelerUser());

      return 0;
   }

   private int handleSecurityStatusAll()
   {
      // print status for all users
      // the summary is only shown when the command was issued on this server
      boolean showSummary = !this.isRemotelyIssuedCommand();
      // The store is asked for its records before it prints status for all users.
      SecurityRecordStore.getInstance().getRecords();
      SecurityRecordStore.getInstance().printStatus(this, showSummary);

      return 0;
   }

   private int handleSecurityPolicy()
   {
      XLog.setLoggingContext(dbInfo.getTravelerUser());

      DeviceProfileCmds cmd = new DeviceProfileCmds();
      // Prints the device policy status for the chosen device ID; this handler never reports a
      // failure code.
      cmd.getDevicePolicyStatus(this, dbInfo, deviceIdParm, false, locale);

      printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));

      return 0;
   }

   /**
    * Sends the SMS nonce again to one device or, with "*", to every device of the user in the
    * store. An empty set returns 3, a device with no record or no nonce sets code 4, and a device
    * with no SMS address is skipped without a message.
    */
   private int handleSecuritySend()
   {
      int rc = 0;

      XLog.setLoggingContext(dbInfo.getTravelerUser());

      Set<String> devIdSet = new HashSet<String>();
      if ("*".equals(deviceIdParm)) {
         devIdSet = SecurityRecordStore.getInstance().getDevices(dbInfo.getTravelerUser());
      }
      else {
         devIdSet.add(deviceIdParm);
      }
      if(devIdSet.isEmpty()) {
         printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, dbInfo.getTravelerUser()));
         return 3;
      }

      int errCount = 0;
      for (Iterator<String> i = devIdSet.iterator(); i.hasNext();) {
         String devId = i.next();
         XLog.setLoggingContext(dbInfo.getTravelerUser(), devId);
         SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
         if (null == secRecord) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002", devId, dbInfo.getTravelerUser()));
            rc = 4;
            errCount++;
            continue;
         }
         if (null == secRecord.getNonce()) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_005"));
            rc = 4;
            errCount++;
            continue;
         }
         if (null != secRecord.getSmsAddress()) {
            // The clone keeps the state before the change, for the audit record written after
            // sending.
            SecurityRecord oldSecRecord = secRecord.clone();
            // Execution time, failed flags and reason code are cleared and the request time is set
            // to now, so the record shows a fresh request. The record is saved before the message
            // goes out.
            secRecord.setTimeExecuted( 0 );
            secRecord.setAppFlagsFailed((byte) 0);
            secRecord.setReasonCode((byte) 0);
            secRecord.setTimeRequested(System.currentTimeMillis());
            SecurityRecordStore.getInstance().saveRecord(secRecord);

            sendSMSNonceMessage( secRecord, ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId));
            XLogAuditRecord.auditDeviceSecurityChanged(oldSecRecord, secRecord);
         }
      }
      // The success message is printed only when no device failed.
      if (0 == errCount) {
         printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));
      }

      return rc;
   }

   private int handleSecuritySmsRemove()
   {
      int rc = 0;

      // removing clears the sms address
      String smsAddress = null;

      XLog.setLoggingContext(dbInfo.getTravelerUser(), deviceIdParm);

      // There is nothing to clear when no record exists for this user and device, so that case
      // returns 4.
      SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceIdParm);

      if(null == secRecord) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002", deviceIdParm, dbInfo.getTravelerUser()));
         rc = 4;
      }
      else {
         secRecord.setSmsAddress(smsAddress);
         SecurityRecordStore.getInstance().saveRecord(secRecord);
         printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));
      }

      return rc;
   }

   private int handleSecuritySmsAdd()
   {
      // Always non-null here, because smsadd requires the extra parameter, but it may be empty,
      // which is refused below.
      String  smsAddress = this.extraParm;

      XLog.setLoggingContext(dbInfo.getTravelerUser(), deviceIdParm);

      SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceIdParm);

      if(null == secRecord) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002", deviceIdParm, dbInfo.getTravelerUser()));
         return 4;
      }

      if(1 > smsAddress.length()) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_004"));
         return 4;
      }

      secRecord.setSmsAddress(smsAddress);
      // The nonce is resent at once only if the record already has app flags, so an address added
      // to a record with no flags only gets stored. The address is set first because
      // sendSMSNonceMessage reads it from the record.
      if(0 != secRecord.getAppFlags()) {
         // we need to kick it all off
         SecurityRecord oldSecRecord = secRecord.clone();
         secRecord.setTimeExecuted( 0 );
         secRecord.setAppFlagsFailed((byte) 0);
         secRecord.setReasonCode((byte) 0);
         secRecord.setTimeRequested(System.currentTimeMillis());
         sendSMSNonceMessage( secRecord, ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceIdParm));
         XLogAuditRecord.auditDeviceSecurityChanged( oldSecRecord, secRecord );
      }

      // The record is saved after any send, so the new address and reset state are stored
      // together.
      SecurityRecordStore.getInstance().saveRecord(secRecord);

      printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));
      return 0;
   }

   /**
    * handleSecurityApproval
    *    changes the approval flag on a security record
    * @return 0 on success, otherwise an error code
    */
   private int handleSecurityApproval()
   {
      // Sets the approval flag on one device or, with "*", on every device of the user. An empty
      // set returns 3; a missing record or an unknown flag name sets code 4 for that device, and
      // the loop goes on.
      int rc = 0;

      String flag = this.extraParm;


      XLog.setLoggingContext(dbInfo.getTravelerUser());

      Set<String> devIdSet = new HashSet<String>();
      if ("*".equals(deviceIdParm)) {
         devIdSet = SecurityRecordStore.getInstance().getDevices(dbInfo.getTravelerUser());
      }
      else {
         devIdSet.add(deviceIdParm);
      }
      if(devIdSet.isEmpty()) {
         printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, dbInfo.getTravelerUser()));
         return 3;
      }

      int errCount = 0;
      for (Iterator<String> i = devIdSet.iterator(); i.hasNext();) {
         String devId = i.next();
         XLog.setLoggingContext(dbInfo.getTravelerUser(), devId);
         SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
         // The flag string is converted on each pass; a result of 0 means the name was not
         // recognised, and this is checked only after the record lookup.
         byte newFlag = DeviceApproval.getFlagFromString(flag);
         if (null == secRecord) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002", devId, dbInfo.getTravelerUser()));
            rc = 4;
            errCount++;
            continue;
         }

         // The old value is read before the update, because it decides below whether the user is
         // notified.
         byte oldFlag = secRecord.getApprovalFlag();
         if(0 == newFlag) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_001", flag,"Approval"));
            rc = 4;
            errCount++;
            continue;
         }

         if(XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.admin.addin","Security", "handleSecurityApproval", 740, 0, "Approval flag change was requested by the admin: flag=" +
                  flag + " user="+secRecord.getUserID()+" device= "+secRecord.getDeviceName());
         }

         // Time, flag and approver are all set before the single save.
         secRecord.setApprovalTime(System.currentTimeMillis());
         secRecord.setApprovalFlag(newFlag);
         secRecord.setApproverID(approvalParm);

         SecurityRecordStore.getInstance().saveRecord(secRecord);

         // A notice is mailed to the user only when the previous flag was 1; the user's
         // preferences are loaded so the mail can be localised and can describe the device.
         if( 1 == oldFlag ) {

            NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(dbInfo.getTravelerUser(), true, true);

            Map<String, Object> devPref = null;
            if ( prefs != null )
               devPref = prefs.getDevicePreference(devId);

            Vector<String> mailRecipients = new Vector<String>();
            mailRecipients.add(dbInfo.getTravelerUser());

            // Get user locale from preferences, default to server locale if not found
            Locale userLocale;
            // The language comes from the device preference "_preferLang" when present; otherwise
            // the server language is used.
            if ( devPref != null && devPref.containsKey("_preferLang") ) {
               userLocale = SyncLocale.getLocaleFromString((String)devPref.get("_preferLang"));
            } else {
               userLocale = DominoConfig.getServerLanguage();
            }

            String[] devDescription;
            if (devPref != null && devPref.containsKey("devPinfo")) {
               // The stored "devPinfo" string is split into description parts; without it, three
               // empty parts are passed.
               devDescription = UpdateTravelerDB.getInstance().devDescriptionParts( new String((String) devPref.get("devPinfo") ));
            }
            else {
               devDescription = new String[]{"", "", ""};
            }

            // A failed notice is only logged; the approval already saved stays in place.
            if( DeviceApproval.sendApprovalNotice( dbInfo, devId, mailRecipients, devDescription, userLocale, true, false, newFlag) != 0) {
               if(XLog.isLoggable(XLog.FINE))
                  XLog.zIMPLfine("com.pelrara.sync.admin.addin","Security", "handleSecurityApproval", 799, 0, "Unable to send " +
                        ( newFlag == 2 ? "approval" : "approval denied" ) +
                        " message to user " + dbInfo.getTravelerUser()  + " for device " + devId );
            }
         }
      }
      if (0 == errCount) {
         printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommand));
      }

      return rc;
   }

   /**
    * Sets or clears app security flags for one device or, with "*", for all of the user's devices,
    * in the record and in the push server. An invalid flag name returns 1 with usage, and an empty
    * set returns 3. A device with no usable record, or a flag that converts to 0, gives code 4 for
    * that device and the loop goes on.
    */
   private int handleSecurityFlagsAddRemove()
   {
      int rc = 0;
      String  flag = this.extraParm;

      XLog.setLoggingContext(dbInfo.getTravelerUser());

      // The name is checked once against app value 64 before any device is touched, so a bad name
      // changes nothing.
      if(!ChangeFlags.isAppFlagsValidForApp((byte) 64, flag, locale)) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_001", flag, subCommand));
         this.usage();
         return 1;
      }

      Set<String> devIdSet = new HashSet<String>();
      if ("*".equals(deviceIdParm)) {
         devIdSet = SecurityRecordStore.getInstance().getDevices(dbInfo.getTravelerUser());
      }
      else {
         devIdSet.add(deviceIdParm);
      }
      if(devIdSet.isEmpty()) {
         printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, dbInfo.getTravelerUser()));
         return 3;
      }

      int errCount = 0;
      for (Iterator<String> i = devIdSet.iterator(); i.hasNext();) {
         String devId = i.next();
         XLog.setLoggingContext(dbInfo.getTravelerUser(), devId);
         Listener existingListener = null;
         SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
         byte newFlag = ChangeFlags.appFlagFromString((byte) 64 ,flag, locale);
         if(null == secRecord) {
            // A missing record is created only for flagsadd with a known flag and a resolved user;
            // in every other case the device's security info in the database is cleared and the
            // device is counted as an error.
            if(!"flagsAdd".equalsIgnoreCase(subCommand) || 0 == newFlag || !dbInfo.isSet()) {
               printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002",devId,dbInfo.getTravelerUser()));
               rc = 4;
               errCount++;
               UpdateTravelerDB.getInstance().clearSecurityInfo(dbInfo.getTravelerUser(), devId);
               continue;
            }
            // The new record starts without a nonce, and the device's SMS address is copied from
            // its listener if one exists.
            secRecord = new SecurityRecord(dbInfo.getTravelerUser(), devId, null, null );
            // need to look through the listener repository.  This device record may have a SMS address
            existingListener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
            if ( null != existingListener ) {
               secRecord.setSmsAddress(existingListener.getSmsAddress());
            }
         }
         // The clone is taken before the flag check, so the audit below compares against the state
         // before the change.
         SecurityRecord oldSecRecord = secRecord.clone();
         if(0 == newFlag) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_001", flag, MsgResource.getDeviceMessage("ESM_PUSH_APP_SECURITY", locale)));
            rc = 4;
            errCount++;
            continue;
         }

         ChangeFlags cf = new ChangeFlags();
         cf.security = ChangeFlags.appFlagFromString((byte) 64, flag, locale);

         // The push server is updated first; the boolean tells it whether the flag is being added
         // (true) or removed (false).
         PushServer.getInstance().updateFlags(dbInfo.getTravelerUser(), devId, cf, "flagsAdd".equalsIgnoreCase(subCommand),false);

         if("flagsAdd".equalsIgnoreCase(subCommand)) {
            if(XLog.isLoggable(XLog.INFO)) {
               XLog.zIMPLinfo("com.pelrara.sync.admin.addin","Security", "handleSecurityFlagsAddRemove", 907, 0, "Security flag was requested by the admin: "+cf);
            }
            secRecord.setTimeExecuted(0);
            secRecord.setAppFlagsFailed((byte) 0);
            secRecord.setReasonCode((byte) 0);
            secRecord.setRequesterID(null);
            secRecord.setTimeRequested(System.currentTimeMillis());
            // we added so we add it
            secRecord.setAppFlags((byte)(secRecord.getAppFlags() | newFlag));
            // now we have to resend the ntfy so that it will get pushed down to the device
            if(null != secRecord.getSmsAddress() && 0 < secRecord.getSmsAddress().length() && 8 != newFlag && PushConstants.APP_FLAG_BANNED != newFlag)
            {
               if(null == existingListener) {
                  existingListener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
               }
               // The nonce is sent when there is no listener, or when bit 1 of the listener's
               // notification type is clear.
               if(null == existingListener || 1 != (1 & existingListener.getNotificationType())) {
                  sendSMSNonceMessage(secRecord, existingListener);
               }
            }
         }
         else {
            if(XLog.isLoggable(XLog.INFO)) {
               XLog.zIMPLinfo("com.pelrara.sync.admin.addin","Security", "handleSecurityFlagsAddRemove", 941, 0, "Security flag was cleared by the admin: "+cf);
            }
            byte currentFlag = secRecord.getAppFlags();
            byte failedFlag = secRecord.getAppFlagsFailed();
            byte tempNewFlag = newFlag;

            // The banned bit is removed from the mask, so flagsremove never clears a ban. With
            // newFlag = BANNED|X, newFlag^BANNED is X, and X&newFlag leaves only X.
            if ( PushConstants.APP_FLAG_BANNED == ( newFlag & PushConstants.APP_FLAG_BANNED ) ) {
               tempNewFlag = (byte) ( newFlag & ( newFlag ^ PushConstants.APP_FLAG_BANNED ) );
            }

            // x ^ (x & mask) clears only the masked bits. For example, flags 6 with mask 2 gives 6
            // & 2 = 2, then 6 ^ 2 = 4. The failed flags are trimmed the same way.
            secRecord.setAppFlags( (byte) (currentFlag ^ ( currentFlag & tempNewFlag ) ) );
            secRecord.setAppFlagsFailed( (byte) (failedFlag ^ ( failedFlag & tempNewFlag ) ) );

            // we removed so we need to check the current flags to see if we
            // can reset the reasons codes and requested times
            if( 0 == secRecord.getAppFlags() || ( PushConstants.APP_FLAG_BANNED == secRecord.getAppFlags() ) ) {

               if ( 0 == secRecord.getAppFlags() ) {
                  secRecord.setTimeRequested(0);
               }
               secRecord.setTimeExecuted(0);
               secRecord.setAppFlagsFailed((byte) 0);
               secRecord.setReasonCode((byte) 0);
               secRecord.setRequesterID(null);
            }
         }
         // Each device's record is saved and audited inside the loop, so devices already done stay
         // changed if a later one fails.
         SecurityRecordStore.getInstance().saveRecord(secRecord);
         XLogAuditRecord.auditDeviceApprovalChanged(oldSecRecord, secRecord);
      }
      if (0 == errCount) {
         printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));
      }
      return rc;
   }

   private int handleSecurityAdd()
   {
      int rc = 0;

      String nonce = this.extraParm;
      XLog.setLoggingContext(dbInfo.getTravelerUser(), deviceIdParm);

      // An existing record is never overwritten; it is printed, and the method returns code 4.
      SecurityRecord existingSecRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceIdParm);
      if(null != existingSecRecord) {
         printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_003",deviceIdParm,dbInfo.getTravelerUser()));
         printMessage(existingSecRecord.toString());
         rc = 4;
         return rc;
      }
      
      // The extra parameter becomes the nonce of the new record; the SMS address is taken from the
      // device's listener when one exists.
      SecurityRecord secRecord = new SecurityRecord(dbInfo.getTravelerUser(), deviceIdParm, null, nonce );
      // need to look through the listener repository.  This device record may have a SMS address
      Listener existingListener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceIdParm);
      if ( null != existingListener ) {
         secRecord.setSmsAddress(existingListener.getSmsAddress());
      }
      
      SecurityRecordStore.getInstance().saveRecord(secRecord);
      
      printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));

      return rc;
   }
   
   private int handleDeleteAll()
   {
      // For every listener on this server, security is removed from the push flags, the
      // serviceability value 34 is added, and the database record is deleted. This runs both
      // locally and when the command arrives from another server.
      Set<Listener> allListeners = ListenerStore.getInstance().getRecords();
      if(null != allListeners) {
         for(Listener listener : allListeners) {
            XLog.setLoggingContext(listener.getUserID(),listener.getDeviceName());
            if(XLog.isLoggable(XLog.FINE))
               XLog.zIMPLfine("com.pelrara.sync.admin.addin","Security", "handleDeleteAll", 1028, 0,"deleting security record, so removing security and setting configuration flags from push too");
            ChangeFlags cf = new ChangeFlags();
            // The same ChangeFlags object is reused: first security -1 is removed, then security
            // is set to 0 so that the second call adds only the serviceability value.
            cf.security = -1;
            PushServer.getInstance().updateFlags(listener.getUserID(), listener.getDeviceName(), cf,false,false);
            cf.security = 0;
            cf.serviceability = 34;
            PushServer.getInstance().updateFlags(listener.getUserID(), listener.getDeviceName(), cf,true,false);
            UpdateTravelerDB.getInstance().updateSecurityInfo(new SecurityRecord(listener.getUserID(), listener.getDeviceName(), null, UpdateTravelerDB.SECURITY_RECORD_DELETE));
         }
         // The per-listener logging context is cleared only when the loop ran.
         XLog.clearLoggingContext();
      }


      // Only the server where the command was typed deletes the database records; forwarded copies
      // only drop their cache, so the delete is not repeated on each server.
      if(this.isRemotelyIssuedCommand()) {
         if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.admin.addin","Security", "handleDeleteAll", 1048, 0, "Remotely issued "+Subcommands.deleteall.name()+" command, so just clearing the Security cache");
         SecurityRecordStore.getInstance().clearCache();
      }
      else {
         if(XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.admin.addin","Security", "handleDeleteAll", 1053, 0, "Locally issued "+Subcommands.deleteall.name()+" command, so deleting the DB records");
         SecurityRecordStore.getInstance().deleteAllRecords();
      }

      printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));

      return 0;
   }

   /**
    * Deletes the security record of one device or, with "*", of every device of the user in the
    * store. If a named device is not in the store, a not-found message is kept and shown when the
    * set turns out empty, with code 3.
    */
   private int handleSecurityDelete()
   {
      String msg = null;

      XLog.setLoggingContext(dbInfo.getTravelerUser());

      Set<String> devIdSet = new HashSet<String>();
      Set<String> srsDevIdSet = SecurityRecordStore.getInstance().getDevices(dbInfo.getTravelerUser());
      if ("*".equals(deviceIdParm)) {
         devIdSet = srsDevIdSet;
      }
      else if (srsDevIdSet.contains(deviceIdParm)) {
         devIdSet.add(deviceIdParm);
      }
      else {
         msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, deviceIdParm, dbInfo.getTravelerUser());
      }

      // delete the record in the database first, then delete it normally below
      UpdateTravelerDB.getInstance().updateSecurityInfo(new SecurityRecord( dbInfo.getTravelerUser(), deviceIdParm, null, UpdateTravelerDB.SECURITY_RECORD_DELETE ));

      if(devIdSet.isEmpty()) {
         if(null == msg) {
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, dbInfo.getTravelerUser());
         }
         printMessage(msg);
         return 3;
      }

      int errCount = 0;
      // A device whose record vanished is reported and counted, and the loop goes on. The method
      // still returns 0; only the final success message is held back.
      for (Iterator<String> i = devIdSet.iterator(); i.hasNext();) {
         String devId = i.next();
         XLog.setLoggingContext(dbInfo.getTravelerUser(), devId);
         SecurityRecord existingSecRecord = SecurityRecordStore.getInstance().getRecord(dbInfo.getTravelerUser(), devId);
         if(null == existingSecRecord) {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_002", devId, dbInfo.getTravelerUser()));
            errCount++;
            continue;
         }

         // also delete the user if it was pre-approved and has no registered devices yet
         String userId = dbInfo.getTravelerUser();
         SecurityRecordStore secRecordStore = SecurityRecordStore.getInstance();
         Set<String> devsIdSet = PushServer.getInstance().getDevices(userId);
         // A pre-approved record for a user with no devices known to the push server means that
         // the user never registered. The user's cache, its query data and its database entry are
         // then removed along with the record.
         if (secRecordStore.isPreApproved(userId, devId, existingSecRecord.getNonce()) && devsIdSet.isEmpty()) {
            UserCacheManager.getInstance().clear(userId);

            try {
               DeleteUserQueryCaller.executeQueries(userId, false);
               UpdateTravelerDB.getInstance().deleteUser(userId);
            } catch (PersistenceException e) {
               // A persistence failure returns at once, so any devices not yet reached in the loop
               // are left unchanged.
               return printException("Error removing the user reocrd for a user that hasn't registered yet.", e);
            }
         }

         // After the record is deleted, the push flags are changed just as in handleDeleteAll:
         // security is removed and serviceability 34 is added.
         secRecordStore.deleteRecord(dbInfo.getTravelerUser(), devId);
         ChangeFlags cf = new ChangeFlags();
         cf.security = -1;
         PushServer.getInstance().updateFlags(dbInfo.getTravelerUser(), devId, cf,false,false);
         cf.security = 0;
         cf.serviceability = 34;
         PushServer.getInstance().updateFlags(dbInfo.getTravelerUser(), devId, cf,true,false);
      }

      if (0 == errCount) {
         printMessage(MsgResource.getMessage("NTS_ADMN_004",subCommand));
      }

      return 0;
   }

   /**
    * helper method to send an SMS NONCE message
    * @param secRecord
    * @param existingListener
    */
   public static void sendSMSNonceMessage( SecurityRecord secRecord, Listener existingListener )
   {
      // Nothing is sent without a record, a non-empty SMS address and a nonce; callers may pass a
      // null listener.
      if (null == secRecord || null == secRecord.getSmsAddress() || secRecord.getSmsAddress().isEmpty() || null == secRecord.getNonce()) return;

      boolean bRestoreListenerSMS = false;
      String prevSMS = null;
      boolean bRestoreListenerCF = false;
      byte currentSecurityFlag = 0;
      ChangeFlags deltaCF = new ChangeFlags();
      deltaCF.security = secRecord.getAppFlags();
      // With no listener, a temporary one is built that has notification type 4 and the record's
      // flags; it is never saved. An existing listener is changed for the send, saved, and put
      // back afterwards.
      Listener listener = existingListener;

      if (null == listener) {
         listener = new Listener( secRecord.getUserID(), secRecord.getDeviceName(), false, false );
         listener.setSmsAddress( secRecord.getSmsAddress() );
         listener.setNotificationType( (byte) 4, false );
         listener.addChangeFlags(deltaCF,
               "creating a temporary listener with security change flags to send a SMS Nonce message");
      }
      else {
         // The address is compared case-insensitively, so a difference in case alone is not
         // swapped.
         if (!secRecord.getSmsAddress().equalsIgnoreCase(listener.getSmsAddress())) {
            bRestoreListenerSMS = true;
            prevSMS = listener.getSmsAddress();
            listener.setSmsAddress(secRecord.getSmsAddress());
         }
         ChangeFlags cf = listener.getChangeFlags();
         // The change flags are replaced only when their security value differs from the record,
         // and the old value is kept so it can be put back.
         if(secRecord.getAppFlags() != cf.security) {
            bRestoreListenerCF = true;
            currentSecurityFlag = cf.security;
            listener.addChangeFlags(deltaCF,
                  "making sure all the security change flags are set for sending a SMS Nonce message");
         }
         if (bRestoreListenerSMS || bRestoreListenerCF) {
            PushServer.getInstance().setListener(listener,
                     "making sure the SMS address is set and all the security flags are set for sending a SMS Nonce message",
                     true);
         }
      }

      Message pushMsg;
      // When bit value 4 of the notification type is set, an HTTP push message is built. Otherwise
      // the action message for the listener is wrapped in an SMS nonce message, together with the
      // nonce bytes.
      if ((4 & listener.getNotificationType()) == 4) {
         pushMsg = MessageBuilder.buildMsgHTTP(listener, (byte) 0, null);
      } else {
         Message pushOtherMsg = MessageBuilder.buildMsgAction(listener);

         try {
            pushMsg = MessageBuilder.buildMsgSMSNonce(secRecord.getNonce().getBytes(
                   "UTF-8"), pushOtherMsg.getType(), pushOtherMsg.getDataBytes());
         }
         catch (UnsupportedEncodingException uee) {
            if(XLog.isLoggable(XLog.SEVERE))
               XLog.zIMPLerror("com.pelrara.sync.admin.addin","Security", "sendSMSNonceMessage", 1235, 0, uee);
            // If UTF-8 cannot be used, the nonce is encoded with the platform default charset.
            pushMsg = MessageBuilder.buildMsgSMSNonce(secRecord.getNonce().getBytes(), pushOtherMsg.getType(),
                  pushOtherMsg.getDataBytes());
         }
      }

      // The last argument repeats the bit-4 test, so it matches the kind of message built above.
      MessageSender.getInstance().sendMessage(listener, pushMsg, ((4 & listener.getNotificationType()) == 4));

      if (bRestoreListenerSMS) {
         listener.setSmsAddress(prevSMS);
      }
      if (bRestoreListenerCF) {
         // Restoring removes the whole temporary delta first, then adds back the earlier security
         // value if it was nonzero. For example, an earlier value of 2 with record flags 6 ends as
         // 2 again.
         listener.removeChangeFlags(deltaCF,
               "restoring the previous security change flags after sending a SMS Nonce message - removing all security");
         if (0 != currentSecurityFlag) {
            // we still have to add back previous lost push configuration
            deltaCF.security = currentSecurityFlag;
            listener.addChangeFlags(deltaCF,
                  "restoring the previous security change flags after sending a SMS Nonce message - adding back previously existing security flags");
         }
      }
      // The listener is saved again only if it was changed before the send, so the stored copy
      // matches the original.
      if (bRestoreListenerSMS || bRestoreListenerCF) {
         PushServer.getInstance().setListener(listener,
                  "restoring the previous listener after sending a SMS Nonce message",
                  true);
      }
   }

   @Override
   protected com.pelrara.sync.admin.addin.AbstractAddinCommand.Remoteability getRemoteability() {
      // LocalOnly is returned, and forwarding is done explicitly in process() and
      // tellOtherServersToRefresh() instead.
      return Remoteability.LocalOnly;
   }

   @Override
   public long getRemoteTimeout() {
      // The configured interval is multiplied by 1100; a setting of 30 gives 33000.
      return Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100; // nts wait interval + 10%
   }

   /**
    * This method clears the Security cache on all servers in the HADR cluster
    * except the one running this command.
    *
    * @param userId This user's cache should be cleared.
    */
   public void tellOtherServersToRefresh(String userId) {
      // Nothing is sent outside HADR mode. Replies are ignored, and any failure is only logged, so
      // the caller's return code does not depend on the other servers.
      if(HADRUtil.isHADR()) {
         try {
            ClearCache remoteClearCache = new ClearCache();
            remoteClearCache.setIgnoreRemoteResponses(true);
            // The parameters are built as one command line, "ClearCache Security " followed by the
            // user, so each receiving server clears only that user's security cache.
            remoteClearCache.setParameters("ClearCache Security " + userId);
            NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(remoteClearCache);
            sendToOtherServers(cmd);
         } catch (Exception e) {
            if(XLog.isLoggable(XLog.SEVERE))
               XLog.zIMPLerror("com.pelrara.sync.admin.addin","Security", "tellOtherServersToRefresh", 1306, 0, "Error trying to tell other servers to clear the security cache for user "+userId+".", e);
         }
      }
   }
}
