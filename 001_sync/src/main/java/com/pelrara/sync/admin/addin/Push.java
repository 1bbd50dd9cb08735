package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.admin.dto.PushStatus;
import com.pelrara.sync.admin.dto.PushStatusInfo;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.admin.status.provider.TrustedServerStatus;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.InterServerTransport;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.MasterMonitor;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.alerts.AlertConstants;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.servlet.ConnectionNotificationSenderAPNS;
import com.pelrara.sync.servlet.ConnectionNotificationSenderFCM;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import lotus.domino.NotesException;

/*
             Manage mail push related activities, such as listeners and flags

             tell push subcommand [parameters]

             Where:

               subcommand  
               The individual push subcommand to run.  
                addListener accepts user and device id as parameter
                enable accepts user id as parameter
                disable accepts user id as parameter
                status accepts user id
               mStatus returns Monitor status, no parameters
               cmStatus returns ConnectionManager status, no parameters
               mmStatus returns MessageManager status, no parameters
               cpStatus returns ChangeProcessor status, no parameters
               lsStatus returns ListenerStore status, no parameters
               scStatus returns StateController status, no parameters
               allStatus returns all status information
               flagsAdd subcommand adds change flag(s) to listener
                flagsRemove subcommand removes change flag(s) from listener
                flagsAdd/Remove subcommands accepts an application, 
                change flag(s), device id, and user id(s)
               apiStatus is an api call that returns status information
                apiStatus subcommand accepts a page number (int),
                page multiplier (int), device id or *, and user id

             Examples:

             tell push addListener localhost 1234 user_id

             tell push enable localhost user_id

             tell push disable localhost user_id

             tell push status localhost user_id

             tell push mStatus localhost

             tell push cmStatus localhost

             tell push mmStatus localhost

             tell push cpStatus localhost

             tell push lsStatus localhost

             tell push scStatus localhost

             tell push allStatus localhost

             tell push apiStatus localhost 0 0

             tell push flagsAdd localhost app change_flag device_id user_id

             tell push flagsAdd localhost app change_flag device_id *

             tell push flagsRemove localhost app change_flag device_id user_id
*/
public class Push extends AbstractAddinCommand
{

  /** Parsed command subcommand string */
  private String subCommand;

  /** Parsed command app string */
  private String app;

  /** Parsed command flag string */
  private String flag;

  /** Parsed command user id string */
  private String userId;

  /** Parsed command device id string */
  private String devId;

  /** Users to process for the flags subcommands */
  private transient Set<String> userIdSet;

  /** Monitor server of the user, if any */
  private transient TravelerServerInfo monitorTsi;

  // add subcommands here that are to be remoted (others will be forced to run locally).
  private final static String[] remoteableSubcommands = { "AddListener", "Status", "Enable", "Disable",
      "flagsAdd", "flagsRemove", "Test" };

  /**
   * 
   */
  public Push()
  {
    super("Push", "NTS_HELP_917");
    setDebugCommand(true);
  }

  /**
   * Output command usage message to the screen. Text depends on whether or not this tell command
   * was invoked by the console tell command.
   */
  public void usage()
  {
    List<String> usageMsgs = new ArrayList<String>();
    // subcommands
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_981")); // mStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_982")); // cmStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_983")); // mmStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_984")); // cpStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_985")); // lsStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_986")); // scStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_990")); // allStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_994")); // apiStatus
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_991")); // status (detail for a user)
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_987")); // enable
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_988")); // disable
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_992")); // flagsAdd
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_993")); // flagsRemove
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_995")); // untrusted 
    usageMsgs.add(MsgResource.getMessage("NTS_HELP_996")); // test
    printUsageMessages(usageMsgs);
  }

  /**
   * Process this command, either through remote forwarding or locally.
   */
  public int process()
  {
    int rc = 0;
    String msg = null;
    try
    {

      // parse the parameters
      if (hasMoreParameters())
      {
        subCommand = nextParameter();
      }

      if ("AddListener".equalsIgnoreCase(subCommand))
      {
        // get the parameters
        // Get the devId
        if (getRemainingParameterCount() >= 2)
        {
          devId = nextParameter();

          int rcDeviceIdValidation = isDeviceIdValid(devId);
          if (0 != rcDeviceIdValidation)
          {
            return rcDeviceIdValidation;
          }

          // A listener needs one concrete device, so "*" is rejected here with rc 4 even though it
          // is a valid device id elsewhere.
          if ("*".equalsIgnoreCase(devId))
          {
            msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007", locale, devId);
            printMessage(msg);
            rc = 4;
            return rc;
          }

          // Get the userId
          userId = getAllRemainingParameters();
          normalizeUser(userId, devId, dbInfo, false, false);

          // get this clean userId for work query below
          userId = dbInfo.getTravelerUser();

        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          rc = 1;
          return rc;
        }

        XLog.setLoggingContext(userId, devId);

        if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
        {
          // Get the Monitor server for the user - this returns null if not bound
          monitorTsi = getRemoteServerForUser(userId, true);
          if (null != monitorTsi && !monitorTsi.isLocalServer())
          {
            if (XLog.isLoggable(XLog.FINEST))
    	    {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 158, 
                    0, "Forwarding " + getName() + ":" + subCommand + " to monitor server for " + userId);
            }

            // remote tell
            NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
            cmd.setLogContextUser(userId); // for request logging on originating  server
            sendToServer(monitorTsi, cmd);

            // the command is remoted, this command is done.
            rc = getAsyncRC();
            return rc; // ***** exit point *****
          }

          if (1 < TravelerServerInfo.getNumberServers() && XLog.isLoggable(XLog.FINEST))
          {
            // Monitor not found or is the local server. Continue with command processing
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 168, 0, 
                "Monitor not found or is local server " + monitorTsi 
                + ", processing " + getName() + ":" + subCommand + " command locally");
          }

          // When no monitor server is bound, the user is bound to this server below, so the new
          // listener is kept here.
          if (monitorTsi == null)
          {
            // if the user is not in the UserDB, need to add
            long accountId = UserCacheManager.getInstance().getAccountId(userId);
            // An account id of -1 means the user is not in the cache. Creation is tried, and if it
            // fails, the lookup is repeated in case another thread created the account.
            if (accountId==-1) {
              try
              {
                accountId = CreateDefaultUser.createDefaultLazyAccount(userId);
              }
              catch (PersistenceException pe)
              {
                if (XLog.isLoggable(XLog.FINE))
                  XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Push", "process", 183, 0, "Ignore Exception on creation: " + pe.toString());

                // nothing else to do, we already try our best with last resort getAccountId method.
                accountId = UserCacheManager.getInstance().getAccountId(userId);
              }
            }

            // If no account could be found or created, the bind is skipped, but the listener is
            // still added below.
            if ( accountId!=-1 )
            {
              LoadBalancer.getInstance().bindToLocal(userId, accountId, LoadBalancer.getBindTime(),
                  false, true);
            }
          }
          
          rc = processAddListenerLocally();
          return rc; // ***** exit point *****
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
          // Not HADR or remotely issued. Process locally.
          XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 200, 0, 
              "Processing " + getName() + ":" + subCommand + " command locally");
        }

        rc = processAddListenerLocally();
        return rc; // ***** exit point *****

      }
      else if ("Status".equalsIgnoreCase(subCommand))
      {
        // get the parameters
        // Get the userId
        if (hasMoreParameters())
        {
          userId = getAllRemainingParameters();
          normalizeUser(userId, null, dbInfo, false, false);

          // get this clean userId for work query below
          userId = dbInfo.getTravelerUser();

        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          rc = 1;
          return rc;
        }

        XLog.setLoggingContext(userId);

        if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
        {

          // A permanently bound user does not cause an error for status; it is handled locally in
          // the catch below.
          try {
            // Get the Monitor server for the user - this returns null if not bound
            // permanent bind is treated same as not bound - process locally
            monitorTsi = getRemoteServerForUser(userId, true);

            if (null != monitorTsi && !monitorTsi.isLocalServer())
            {
              if (XLog.isLoggable(XLog.FINEST))
    	      {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 228, 
                      0, "Forwarding " + getName() + ":" + subCommand + " to monitor server for " + userId);
              }

              // remote tell
              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userId); // for request logging on originating  server
              sendToServer(monitorTsi, cmd);

              // the command is remoted, this command is done.
              rc = getAsyncRC();
              return rc; // ***** exit point *****
            }

            if (1 < TravelerServerInfo.getNumberServers() && XLog.isLoggable(XLog.FINEST))
            {
              // Monitor not found or is the local server. Continue with command processing
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 238, 0, 
                  "Monitor not found or is local server, processing " + getName() + ":" + subCommand + " command locally");
            }
            rc = processUserStatusLocally();
            return rc; // ***** exit point *****
          } catch (UserPermBoundException e) {
            // the user is permanently bound, so the status is processed locally
            if (XLog.isLoggable(XLog.FINEST))
    	    {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 246, 
                    0, "Monitor is permanently bound, process locally");
            }
            rc = processUserStatusLocally();
            return rc; // ***** exit point *****
          }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
          // Not HADR or remotely issued. Process locally.
          XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 252, 0, 
              "Processing " + getName() + ":" + subCommand + " command locally");
        }
        rc = processUserStatusLocally();
        return rc; // ***** exit point *****
      }

      else if ("mStatus".equalsIgnoreCase(subCommand))
      {
        // print monitor status
        PushServer.getInstance().printMonitorStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("cmStatus".equalsIgnoreCase(subCommand))
      {
        // print CM status
        PushServer.getInstance().printConnectionManagerStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("mmStatus".equalsIgnoreCase(subCommand))
      {
        // print MM status
        PushServer.getInstance().printMessageManagerStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("cpStatus".equalsIgnoreCase(subCommand))
      {
        // print CP status
        PushServer.getInstance().printChangeProcessorStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("lsStatus".equalsIgnoreCase(subCommand))
      {
        // print LS status
        PushServer.getInstance().printListenerStoreStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("scStatus".equalsIgnoreCase(subCommand))
      {
        // print push server state
        PushServer.getInstance().printStateControllerStatus(this);
        return rc; // ***** exit point *****
      }

      else if ("allStatus".equalsIgnoreCase(subCommand))
      {
        // print all status
        PushServer.getInstance().printStatus(this);
        return rc; // ***** exit point *****
      }
      else if ("apiStatus".equalsIgnoreCase(subCommand))
      {
        // does not need cluster enablement verification as it does not initiate new work
        int pageNumb = 1;
        int pmNumb = 1;

        // get page number
        if (hasMoreParameters())
        {
          try
          {
            pageNumb = Integer.parseInt(nextParameter());
          }
          catch (NumberFormatException e)
          {
            if (XLog.isLoggable(XLog.INFO))
            {
              XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Push", "process", 316, 0, e);
            }

            msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
            printMessage(msg + " Parameter \"Page\" must be an integer.");

            usage();
            return 1; // ***** exit point *****
          }
        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          return 1; // ***** exit point *****
        }

        // get page multiplier
        if (hasMoreParameters())
        {
          try
          {
            pmNumb = Integer.parseInt(nextParameter());
          }
          catch (NumberFormatException e)
          {
            if (XLog.isLoggable(XLog.INFO))
            {
              XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Push", "process", 341, 0, e);
            }

            msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
            printMessage(msg + " Parameter \"PM\" must be an integer.");

            usage();
            return 1; // ***** exit point *****
          }
        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          return 1; // ***** exit point *****
        }

        // get * or device id
        if (hasMoreParameters())
        {
          devId = nextParameter();

          int rcDeviceIdValidation = isDeviceIdValid(devId);
          if (0 != rcDeviceIdValidation)
          {
            // Any device-id validation failure is reported here as 3, not as the code returned by
            // isDeviceIdValid.
            return 3;
          }

          // get user id
          if (hasMoreParameters())
          {
            // get the parameters
            // Get the userId
            userId = getAllRemainingParameters();
            normalizeUser(userId, null, dbInfo, false, false);

            // get this clean userId for work query below
            userId = dbInfo.getTravelerUser();
          }
          else
          {
            // needed params are absent
            msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
            printMessage(msg);
            usage();
            rc = 1;
            return rc;
          }

          if (null != userId && !userId.isEmpty()) {
            Set<Listener> records = null;
            // "*" selects every listener of the user. Any other value looks up that single device
            // and may produce an empty set.
            if (!"*".equalsIgnoreCase(devId))
            {
              records = new HashSet<Listener>();
              Listener device = ListenerStore.getInstance().getRecord(userId, devId);
              if (null != device)
              {
                records.add(device);
              }
            }
            else
            {
              // Get all records for user(s)
              records = ListenerStore.getInstance().getRecords(userId);
            }
            // convert over from Listener to PushStatusInfo because of sorting problem
            Set<PushStatusInfo> pushStatusSet = setConversionListenerToPSI(records);
            List<PushStatusInfo> recordsRet = new ArrayList<PushStatusInfo>();

            // Local results are final when HADR is off, there is only one server, or this is
            // already a remote request; otherwise the peers are queried and their results merged.
            if (!HADRUtil.isHADR() || TravelerServerInfo.getNumberServers() <= 1 || isRemotelyIssuedCommand())
            {
              // print records to be returned
              if (isRemotelyIssuedCommand())
              {
                // A remote request must return the bare TreeSet, not a PushStatus, because that is
                // the only form the originating server will deserialize.
                printObjectToString(pushStatusSet);
                return MESSAGE_BYTE_ARRAY_STRING;

              }
              else if (isSentByServlet())
              {
                for(PushStatusInfo psi : pushStatusSet) {
                  recordsRet.add(psi);
                }
                printObjectToString(new PushStatus(recordsRet));
                return MESSAGE_BYTE_ARRAY_STRING;
              }
                
            }
            else
            {
              // broadcast to other servers and combine results.
              TreeSet<PushStatusInfo> otherServSet = 
                  (TreeSet<PushStatusInfo>) queryOtherServers(userId, devId);
              // add servers results to PushStatusSet
              if ( (null != otherServSet) && !otherServSet.isEmpty()) {
                pushStatusSet.addAll(otherServSet);
              }

              // A specific device that is found on no server gives rc 3. For "*", an empty result
              // is still returned as success.
              if ( (!"*".equalsIgnoreCase(devId)) && pushStatusSet.isEmpty() )
              {
                rc = 3;
                return rc;
              }
            }

            if (isSentByServlet())
            {

              for(PushStatusInfo psi : pushStatusSet) {
                recordsRet.add(psi);
              }
              printObjectToString(new PushStatus(recordsRet));
              return MESSAGE_BYTE_ARRAY_STRING;
            }
            else
            {
              // print directly to screen - for debug
              for (PushStatusInfo psi : pushStatusSet) {
                printMessage(psi.toString());
              }
            }
          }
          else
          {
            return 2;
          }
          
        }
        else
        {
          // Get all records
          Set<PushStatusInfo> pushStatusSet = 
            setConversionListenerToPSI(ListenerStore.getInstance().getTreeSetRecords());
          List<PushStatusInfo> recordsRet = new ArrayList<PushStatusInfo>();
          
          if (HADRUtil.isHADR() && TravelerServerInfo.getNumberServers() > 1 && !isRemotelyIssuedCommand())
          {
            // broadcast to other servers and combine results.
            Set<PushStatusInfo> otherServSet = queryOtherServers(null, null);
            // add servers results to PushStatusSet
            if ((null != otherServSet) && !otherServSet.isEmpty()) {
              pushStatusSet.addAll(otherServSet);
            }
            
          } else if (isRemotelyIssuedCommand()) {
            // A peer answers with the raw TreeSet rather than a PushStatus. responsesToObjectList
            // casts each response to TreeSet and accepts only these classes.
            printObjectToString(pushStatusSet);
            return MESSAGE_BYTE_ARRAY_STRING;

          }
          
          // pull desired portion
          // if pageNumb == 0, this means return ALL records.
          int numbRecordsRet = 10 * pmNumb;
          // Page 0 sets the size to Integer.MAX_VALUE and skips nothing. The skip loop is not
          // entered for page 0, because (0-1)*MAX_VALUE is negative.
          if (pageNumb == 0)
            numbRecordsRet = Integer.MAX_VALUE;

          if (null != pushStatusSet && !pushStatusSet.isEmpty())
          {

            Iterator<PushStatusInfo> it = pushStatusSet.iterator();

            // traverse to front of interested records
            
            if (pageNumb != 1)
            {
              // skip to the beginning of the requested page
              for (int i = 0; i < (pageNumb-1) * numbRecordsRet; i++)
              {
                // If the page starts past the end, the iterator is simply exhausted and an empty
                // page comes back.
                if (it.hasNext())
                {
                  it.next();
                }
              }
            }
            
            // start filling recordsRet       
            for (int i = 0; i < numbRecordsRet && it.hasNext(); i++)
            {
              PushStatusInfo psi = it.next();
              recordsRet.add(psi);
            }
          }

          if(isSentByServlet() || isRemotelyIssuedCommand())
          {
            // The second argument is the total record count across all merged servers, not the
            // size of the page.
            printObjectToString(new PushStatus(recordsRet, (null == pushStatusSet) ? 0 : pushStatusSet.size()));
            return MESSAGE_BYTE_ARRAY_STRING;
          }
          else
          {
            // print directly to screen

            // print records to be returned
            printMessage("Records to be returned=" + recordsRet.size()
                + " First Record=" + (!recordsRet.isEmpty() ? recordsRet.get(0).toString() : "null"));
            printMessage(recordsRet.size() + " PushStatus records:");
            for(PushStatusInfo psi : recordsRet) {
              printMessage(psi.toString());
            }
          }
        }

        return rc; // ***** exit point *****
      }

      else if ("Enable".equalsIgnoreCase(subCommand) || "Disable".equalsIgnoreCase(subCommand))
      {
        // get the parameters
        // Get the userId
        if (hasMoreParameters())
        {
          userId = getAllRemainingParameters();
          normalizeUser(userId, null, dbInfo, false, false);

          // get this clean userId for work query below
          userId = dbInfo.getTravelerUser();
        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          rc = 1;
          return rc;
        }

        XLog.setLoggingContext(userId);

        if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
        {

          try {
            // Get the Monitor server for the user - this returns null if not bound
            monitorTsi = getRemoteServerForUser(userId, true);

            if (null != monitorTsi && !monitorTsi.isLocalServer())
            {
              if (XLog.isLoggable(XLog.FINEST))
    	      {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 529, 
                      0, "Forwarding " + getName() + ":" + subCommand + " to monitor server for " + userId);
              }

              // remote tell
              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userId); // for request logging on originating  server
              sendToServer(monitorTsi, cmd);

              // the command is remoted, this command is done.
              rc = getAsyncRC();
              return rc; // ***** exit point *****
            }
            if (1 < TravelerServerInfo.getNumberServers() && XLog.isLoggable(XLog.FINEST))
            {
              // Monitor not found or is the local server. Continue with command processing
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 539, 0, 
                  "Monitor not found or is local server, processing " + getName() + ":" + subCommand + " command locally");
            }

            // continue
            if ("Enable".equalsIgnoreCase(subCommand))
            {
              rc = processEnableLocally();
            }
            else
            {
              rc = processDisableLocally();
            }

            return rc; // ***** exit point *****
          } catch (UserPermBoundException e) {
            // the user is permanently bound, so the command is processed locally
            if (XLog.isLoggable(XLog.FINEST))
    	    {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 554, 
                    0, "Monitor is permanently bound, process locally");
            }
            // continue
            if ("Enable".equalsIgnoreCase(subCommand))
            {
              rc = processEnableLocally();
            } else
            {
              rc = processDisableLocally();
            }
            return rc; // ***** exit point *****
          }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
          // Not HADR or remotely issued. Process locally.
          XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 567, 0, 
              "Processing " + getName() + ":" + subCommand + " command locally");
        }

        if ("Enable".equalsIgnoreCase(subCommand))
        {
          rc = processEnableLocally();
        }
        else
        {
          rc = processDisableLocally();
        }

        return rc; // ***** exit point *****
      }

      else if ("flagsAdd".equalsIgnoreCase(subCommand) || "flagsRemove".equalsIgnoreCase(subCommand))
      {
        // get the parameters
        if (getRemainingParameterCount() >= 4)
        {
          // need app flag device and user id
          // get the app value and convert to byte
          app = nextParameter();
          flag = nextParameter();

          // check the validity of the values from command line
          byte appByte = ChangeFlags.appFromString(app, locale);
          // An app byte of 0 means the app name is not recognized.
          if (0 == appByte)
          {
            // the app type is not valid. - inner test first
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_044", app));
            usage();
            return 1;

          }
          // need to specifically test app flag pair validity because type is also a flag value
          if (!ChangeFlags.isAppFlagsValidForApp(appByte, flag, locale))
          {
            printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_001", flag, subCommand));
            usage();
            return 1;
          }

          // Get the devId
          devId = nextParameter();

          int rcDeviceIdValidation = isDeviceIdValid(devId);
          if (0 != rcDeviceIdValidation)
          {
            return rcDeviceIdValidation;
          }

          // Get the userId
          String userIdParam = getAllRemainingParameters();
          // The user "*" means every user known to the push server. On HADR, the command is sent
          // to all other servers and this server's share is processed in commandComplete.
          if ("*".equals(userIdParam))
          {
            // prevent certain application flags with * as user...
            if (MsgResource.getDeviceMessage("ESM_PUSH_APP_SECURITY", locale).equalsIgnoreCase(app))
            {
              printMessage(MsgResource.getMessage("NTS_ADDIN_SECURITY_037"));
              rc = 1;
              return rc;
            }

            // userIdSet is filled only for "*". processFlagsLocally falls back to userId when the
            // set is null.
            userIdSet = PushServer.getInstance().getUsers();

            // If HADR and not already remoted then send to other servers.
            if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
            {
              // Broadcast the command to all servers

              if (XLog.isLoggable(XLog.FINEST))
              {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 633, 0, "Forwarding " + 
                    "Push" + " command to other servers.");
              }

              // remote tell on other servers
              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userIdParam); // for request logging on originating  server
              sendToOtherServers(cmd);

              // the command is remoted, this command is done (and is running asynchronously in another thread).
              rc = getAsyncRC();
              return rc; // ***** exit point *****
            }
            
            rc = processFlagsLocally();
            return rc; // ***** exit point *****
          }

          userId = userIdParam;
          normalizeUser(userId, devId, dbInfo, false, false);

          // get this clean userId for work query below
          userId = dbInfo.getTravelerUser();

          // Set context with User
          XLog.setLoggingContext(userId);

          // forward command if needed
          boolean handled = false;
          if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
          {
            // Get the Monitor server for the user - this returns null if not bound
            monitorTsi = getRemoteServerForUser(userId, true);
            if (null != monitorTsi && !monitorTsi.isLocalServer())
            {
              if (XLog.isLoggable(XLog.FINEST))
    	      {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 666, 
                      0, "Forwarding " + getName() + ":" + subCommand + " to monitor server for " + userId);
              }

              // remote tell
              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userId); // for request logging on originating  server
              sendToServer(monitorTsi, cmd);

              // the command is remoted, this command is done.
              rc = getAsyncRC();
              handled = true;
            }
          }

          if (!handled)
          {
            rc = processFlagsLocally();
          }

          return rc; // ***** exit point *****
        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          rc = 1;
          return rc;
        }
      }

      // Create a basic structure for subcommand of this command, that
      // indicates how many servers has trusted by server
      else if ("UnTrusted".equalsIgnoreCase(subCommand))
      {
        // this implicitly fails all old address records and rewrites new ones if ok
        MasterMonitor.getInstance().reverifyTrustedServers();
        List<StatusObject> statusObjectsList = TrustedServerStatus.getInstance().getStatus(true); 
                
        if (null != statusObjectsList && !statusObjectsList.isEmpty())
          {
            for (StatusObject statusObject : statusObjectsList)
            {
              printMessage("\t" + statusObject.getMessage(Locale.ENGLISH) + "\n");
            }
          }
        else
          {
            printMessage(MsgResource.getMessage("NTS_PUSH_UNTRUSTED_NONE"));
          }

        return rc; // ***** exit point *****
      }

      // implement pushTest visible | silent | *  deviceId username
      else if ("Test".equalsIgnoreCase(subCommand))
      {
        // Get the test type, device ID and user ID.
        //
        // get the parameters
        if (getRemainingParameterCount() >= 3)
        {
          flag = nextParameter();

          // check for "visible", "silent" or "*" subcommand
          if ("visible".equalsIgnoreCase(flag) || "silent".equalsIgnoreCase(flag) || "*".equalsIgnoreCase(flag))
          {
            // process it below
          }
          else
          {
            printMessage(MsgResource.getMessage("NTS_ADDIN_PUSH_TEST_TYPE_INVALID", flag));
            // needed params are invalid
            // print message & usage
            usage();
            // exit with error
            return 1; // ***** exit point *****
          }

          // Get the devId
          devId = nextParameter();

          rc = isDeviceIdValid(devId);
          if (0 != rc)
          {
            return rc;
          }

          // Get the userId
          userId = getAllRemainingParameters();
          normalizeUser(userId, null, dbInfo, false, false);

          // get this clean userId for work query below
          userId = dbInfo.getTravelerUser();

        }
        else
        {
          // needed params are absent
          msg = MsgResource.getMessage("NTS_ADMN_509", subCommand);
          printMessage(msg);
          usage();
          rc = 1;
          return rc;
        }

        // set logging context
        XLog.setLoggingContext(userId);

        if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
 	      {
          try {
            // Get the Monitor server for the user - this returns null if not bound
            monitorTsi = getRemoteServerForUser(userId, true);

            if (null != monitorTsi && !monitorTsi.isLocalServer())
            {
              if (XLog.isLoggable(XLog.FINEST))
      	      {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 739, 
                      0, "Forwarding " + getName() + ":" + subCommand + " to monitor server for " + userId);
              }

              // remote tell
              NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(this);
              cmd.setLogContextUser(userId); // for request logging on originating  server
              sendToServer(monitorTsi, cmd);

              // the command is remoted, this command is done.
              rc = getAsyncRC();
              return rc; // ***** exit point *****
            }
            if (1 < TravelerServerInfo.getNumberServers() && XLog.isLoggable(XLog.FINEST))
            {
              // Monitor not found or is the local server. Continue with command processing
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 749, 0, 
                  "Monitor not found or is local server, processing " + getName() + ":" + subCommand + " command locally");
            }
            rc = processTestLocally();
            return rc; // ***** exit point *****
          } catch (UserPermBoundException e) {
            // the user is permanently bound, so the test is processed locally
            if (XLog.isLoggable(XLog.FINEST))
	          {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 757, 
                    0, "Monitor is permanently bound, process locally");
            }
            rc = processTestLocally();
            return rc; // ***** exit point *****

          }
        }
        else if (XLog.isLoggable(XLog.FINEST))
        {
          // Not HADR or remotely issued. Process locally.
          XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Push", "process", 763, 0, 
              "Processing " + getName() + ":" + subCommand + " command locally");
        }

        rc = processTestLocally();
        return rc; // ***** exit point *****
      }

      else
      { // no valid matching subcommand
        // A missing subcommand and an unknown subcommand each get their own message, and both
        // return 1.
        if (null == subCommand)
        {
          msg = MsgResource.getMessage("NTS_ADMN_509", getName());
        }
        else
        {
          msg = MsgResource.getMessage("NTS_ADMN_003", subCommand);
        }
        printMessage(msg);
        usage();
        rc = 1;
        return rc;
      }
    }
    catch (NTSBadUserException ex)
    {
      // the user could not be resolved
      rc = 2;
    }
    catch (UserPermBoundException e)
    {
       // A permanently bound user that is not caught inside a subcommand ends with a message
       // naming the bound host and rc 4.
       msg = MsgResource.getMessage("NTS_ADMN_017", subCommand, e.getHostName());
       printMessage(msg);

      rc = 4;
    }
    catch (Exception ex)
    {
      // Any other exception is reported through printException, and its return value becomes the
      // command's return code.
      rc = printException(ex);
    }
    
    return rc;
  }

  /**
   * 
   * @return String
   */
  protected String getStatusMessage()
  {
    return MsgResource.getMessage("NTS_PUSH_PROGRESS_WITH_SUBCOMMAND", subCommand, userId);
  }

  /**
   * Sets the return code once a remoted command has completed; flags commands without a
   * monitor server are processed locally here.
   * @param tracker 
   * 
   */
  public void commandComplete(ServerCommandTracker tracker)
  {
    if (XLog.isLoggable(XLog.FINEST))
    {
      XLog.zIMPLentering("com.pelrara.sync.admin.addin", "Push", "commandComplete", 830, 0, subCommand, tracker);
    }

    super.commandComplete(tracker); // set secondary return code if any - EXIT code

    if ("apiStatus".equalsIgnoreCase(subCommand))
    {
      // A locally started apiStatus has no monitor server and waits for the peers itself, so the
      // broadcast tracker's result is ignored and rc is 0.
      if (null == monitorTsi)
      { // local client initiate this, and need not be cluster enabled
        setAsyncRC(0);
        return;
      }
    }
    
    // Flags commands broadcast for "*" leave monitorTsi null, so this server's own users are
    // processed once the broadcast completes.
    if (("flagsAdd".equalsIgnoreCase(subCommand) || "flagsRemove".equalsIgnoreCase(subCommand))
        && monitorTsi == null)
    {
      // no monitor server, so the flags are processed locally as well
      printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING"));
      setAsyncRC(processFlagsLocally());
      printMessage(MsgResource.getMessage("NTS_ADDIN_LOCAL_PROCESSING_DONE", this.getName()));
      return;
    }

    // get the return code from the remotely forwarded command
    NTSRemoteTellCommand remoteTell = (NTSRemoteTellCommand) tracker.getServerResponse(monitorTsi);
    if (null == remoteTell)
    {
      if (null != monitorTsi && null != dbInfo && dbInfo.isSet())
      {
        printMessage(MsgResource.getMessage("NTS_ADDIN_REMOTE_MONITOR_FAILED", dbInfo.getTravelerUser(), monitorTsi.getName()));
      }
      setAsyncRC(4); // set at display level
    }
    else
    {
      setAsyncRC(remoteTell.getRc());
    }
  }

  //////////////////////////////////////////////////////////////////////
  // Local implementations of commands, both local and remoted 
  // use local processing of commands.
  //////////////////////////////////////////////////////////////////////

  /**
   * Add listener code, without remote forwarded checks
   * 
   * @return int return code
   */
  private int processAddListenerLocally()
  {
    int rc;

    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      // A status thread runs only for text output and is always shut down in the finally block,
      // waiting up to 10 s.
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }

    try
    {
      DeviceType deviceType = new DeviceType(null, null, null, devId, null, 0);
      Listener listener = new Listener(dbInfo.getTravelerUser(), devId, true, true);
      // Notification type 4 and empty change flags are set before registering. The device type is
      // written to the DB only when setListener succeeds.
      listener.setNotificationType((byte) 4);
      listener.incStatTypes(deviceType);
      listener.setChangeFlags(new ChangeFlags(),
          "adding a listener from a tell command");
      boolean success = PushServer.getInstance().setListener(listener,
          "adding a listener from a tell command", true);
      if (success)
      {
        deviceType.updateDeviceTypeInDB(dbInfo.getTravelerUser(), devId);
      }

      printMessage("Addlistener success=" + success + " for UserId=" + dbInfo.getTravelerUser() + " and deviceId=" + devId);

      rc = success ? 0 : 4;

    }
    finally
    {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    }

    return rc;
  }

  /**
   * Print local user status, without regard to cluster affinity
   * 
   * @return int return code
   */
  private int processUserStatusLocally()
  {
    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }
    try
    {
      // Show the user status
      PushServer.getInstance().printUserStatus(this, dbInfo.getTravelerUser());
    }
    finally
    {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    }
    
    return 0;
  }

  /**
   * Process enable command, without regard to cluster affinity
   * 
   * @return int return code
   */
  private int processEnableLocally()
  {
    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }
    // Enable pushes to the user's listeners
    try
    {
      PushServer.getInstance().ensureUserOnline(dbInfo.getTravelerUser());
    }
    finally
    {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    }

    printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommand));

    return 0;
  }

  /**
   * Process disable command, without regard to cluster affinity
   * 
   * @return int return code
   */
  private int processDisableLocally()
  {
    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }
    // Disable pushes to the user's listeners
    try
    {
      PushServer.getInstance().ensureUserOffline(dbInfo.getTravelerUser());
    }
    finally
    {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    }

    printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommand));

    return 0;
  }

  /**
   * Process update flags command, without regard to cluster affinity
   * 
   * @return int return code
   */
  private int processFlagsLocally()
  {
    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }

    int rc = 0;

    // if no user set was built (not the "*" case), use userId
    if (null == userIdSet)
    {
      userIdSet = new HashSet<String>();
      userIdSet.add(userId);
    }
    
    // Get the flags and update them

    try
    {
      String msg = null;
      int errCount = 0;
      for (String user : userIdSet)
      {
        try
        {
          normalizeUser(user, devId, dbInfo, false, false);

          XLog.setLoggingContext(dbInfo.getTravelerUser());

          // Get the devices
          Set<String> devIdSet = new HashSet<String>();
          if ("*".equals(devId))
          {
            // get the list of devices as strings
            devIdSet = PushServer.getInstance().getDevices(dbInfo.getTravelerUser());
          }
          else
          {
            // Check if the USER has such devices, for HADR
            if (!PushServer.getInstance().hasDevice(dbInfo.getTravelerUser(), devId))
            {
              msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, devId,
                  dbInfo.getTravelerUser());
            }
            else
            {
              devIdSet.add(devId);
            }
          }

          if (devIdSet.isEmpty())
          {
            if (null == msg)
            {
              msg = MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_006", locale, dbInfo
                  .getTravelerUser());
            }
            printMessage(msg);
            // Return codes are OR-ed across users and devices: 2 for a user that cannot be
            // resolved, 3 for no matching device, and 4 for a failed update. Mixed failures
            // therefore give a combined bit mask.
            rc |= 3;
          }
          else
          {
            // update each listener's flags
            Iterator<String> i = devIdSet.iterator();
            while (i.hasNext())
            {
              String dev = i.next();

              XLog.setLoggingContext(dbInfo.getTravelerUser(), dev);

              if (!PushServer.getInstance().updateFlags(dbInfo.getTravelerUser(), dev, app, flag,
                  this, "flagsAdd".equalsIgnoreCase(subCommand), false, locale))
              {
                ++errCount;
                rc |= 4;
              }
            }
          }
          // The logging context is cleared for each user on the success path, so the next user
          // does not inherit it. A user that cannot be resolved skips this call.
          XLog.clearLoggingContext();
        }
        catch (NTSBadUserException ex)
        {
          ++errCount;
          rc |= 2;
        }
      }

      // The success message appears only when no update failed and no user failed to resolve.
      // Missing devices do not increase errCount.
      if (0 == errCount)
      {
        msg = MsgResource.getMessage("NTS_ADMN_004", subCommand);
        printMessage(msg);
      }
    }
    catch (Exception ex)
    {
      rc = printException(ex);
    }
    finally
    {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    }

    return rc;
  }
  
  /**
   * Process test command, without regard to cluster affinity
   * 
   * @return int return code
   */
   private int processTestLocally()
  {
    // start status output thread
    AbstractAddinCommand.StatusRunnable statusRunnable = null;
    if (isFormatText())
    {
      statusRunnable = new AbstractAddinCommand.StatusRunnable(Thread.currentThread().getName(), this);
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null,
          "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }

    try
    {
      // send test push messages to every matching listener of the user that has a manufacturer address
      boolean attempt = false;
      int numMessagesAttempted = 0;
    
      // Set up multiple params for each listener as we could have more than 1 with the same device ID
      Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
      if ( null != listeners) {
        for (Listener listener : listeners) {
          // Only listeners with a manufacturer address can receive a test push. "*" matches every
          // device of the user.
          if (( "*".equals(devId) || devId.equalsIgnoreCase(listener.getDeviceName()) )
              && null != listener.getManufacturerAddress() && !listener.getManufacturerAddress().isEmpty()) {
          
            // build the visible message
            NTSServletResponseSerializable sResVisible = new NTSServletResponseSerializable();
            sResVisible.userId = userId;
            sResVisible.deviceId = listener.getDeviceName();
            try {
              sResVisible.deviceType = UserCacheManager.getInstance().getDeviceTypeCached(userId, 
                  -1, listener.getDeviceName());
            } catch(PersistenceException e){
              if(XLog.isLoggable(XLog.INFO)){
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Push", "processTestLocally", 1125, 0, 
                    "Unable to get the DeviceType from the DB", e);
              } 
            }
            sResVisible.manufacturerAddress = listener.getManufacturerAddress();
            sResVisible.manufacturerProviderId = listener.getManufacturerProviderId();
            String bodyStr = "Test " + StringUtil.getCurrentTimeString(true);
            sResVisible.body = StringUtil.safeGetBytes(bodyStr, "UTF-8");
            sResVisible.setManufacturerCustomField("TIMESTAMP", StringUtil.getCurrentTimeString(true));
            // set the CLIENTUUID
            String clientUUID = null;
            // CLIENTUUID is added only when both the server maximum and the listener's protocol
            // version are above 1.
            if ( 1 < Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort() &&
                       1 < listener.getProtocolVersion() )
            {
              clientUUID = listener.getClientUUID();
              if (null != clientUUID && !clientUUID.isEmpty()) {
                sResVisible.setManufacturerCustomField("CLIENTUUID", clientUUID);
              }
            }
            sResVisible.pushMsgType = 16;
            sResVisible.userLocale = listener.getUserLocale(); 
            sResVisible.action = 2048L;
            sResVisible.lastMessage = false;
            sResVisible.contentType = "application/octet-stream";
            sResVisible.calculateValues(); // calculate content length based on body length
          
            // build the silent message
            NTSServletResponseSerializable sResSilent = new NTSServletResponseSerializable();
            sResSilent.userId = userId;
            sResSilent.deviceId = listener.getDeviceName();
            sResSilent.deviceType = sResVisible.deviceType;
            sResSilent.manufacturerAddress = listener.getManufacturerAddress();
            sResSilent.manufacturerProviderId = listener.getManufacturerProviderId();
            // For these provider ids, both messages are sent through the APNS sender below, and
            // the silent message carries a native content-available payload instead of a built
            // body.
            if (   ( 200 == sResSilent.manufacturerProviderId )
                || ( 201 == sResSilent.manufacturerProviderId )
                || ( 210 == sResSilent.manufacturerProviderId )
                || ( 211 == sResSilent.manufacturerProviderId )
                || ( 220 == sResSilent.manufacturerProviderId )
                || ( 221 == sResSilent.manufacturerProviderId ) ) {
              // native payload, not encoded in application/octet-stream
              sResSilent.manufacturerContentAvailable = true;
              sResSilent.setManufacturerCustomField("TIMESTAMP", StringUtil.getCurrentTimeString(true));
              // set the CLIENTUUID
              if (null != clientUUID && !clientUUID.isEmpty())
              {
                sResSilent.setManufacturerCustomField("CLIENTUUID", clientUUID);
              }
              sResSilent.pushMsgType = 16;
          
            } else {
              // data push message built from a temporary listener with all change flags set
              Listener listenerTemp = new Listener(listener.getUserID(), listener.getDeviceName(), false, false);
              listenerTemp.setNotificationType(listener.getNotificationType());
              listenerTemp.setMsgEncoding(listener.getMsgEncoding());
              listenerTemp.setClientUUID(listener.getClientUUID());
              listenerTemp.setProtocolVersion(listener.getProtocolVersion());
              // Add "dummy" sync app array string to Listener.
              listenerTemp.setAppsToSync("1:2:3:4");
              listenerTemp.setManufacturerAddress(listener.getManufacturerAddress());
              listenerTemp.setManufacturerProviderId(listener.getManufacturerProviderId());
              ChangeFlags cf = new ChangeFlags();
              cf.mail = 1;
              cf.calendar = 1;
              cf.task = 1;
              cf.contact = 1;
              listenerTemp.setChangeFlags(cf, "initial test flags");
              sResSilent.body = MessageBuilder.buildMsgHTTP(listenerTemp, 
                  (byte) 0, null).getDataBytes();
              sResSilent.pushMsgType = 4;
            }
            sResSilent.userLocale = listener.getUserLocale(); 
            sResSilent.action = 2048L;
            sResSilent.lastMessage = false;
            sResSilent.contentType = "application/octet-stream";
            sResSilent.calculateValues(); // calculate content length based on body length
            
            if ( ("*".equals(flag) || "visible".equalsIgnoreCase(flag)) && 
                  (    ( 200 == sResVisible.manufacturerProviderId )
                    || ( 201 == sResVisible.manufacturerProviderId )
                    || ( 210 == sResVisible.manufacturerProviderId )
                    || ( 211 == sResVisible.manufacturerProviderId )
                    || ( 220 == sResVisible.manufacturerProviderId )
                    || ( 221 == sResVisible.manufacturerProviderId ) )
                ) {
              attempt = ConnectionNotificationSenderAPNS.getInstance().sendMessage(0, sResVisible);
              ++numMessagesAttempted;
              if ( attempt ) {
                printMessage("Visible push message \"" + bodyStr + "\" for device "  + listener.getDeviceName() + " enqueued successfully.");
              } else {
                printMessage("Failed to enqueue visible push message for device "  + listener.getDeviceName() + ".");
              }
            }
            if( ("*".equals(flag) || "silent".equalsIgnoreCase(flag)) ) {
              if ( (   ( 200 == sResSilent.manufacturerProviderId )
                    || ( 201 == sResSilent.manufacturerProviderId )
                    || ( 210 == sResSilent.manufacturerProviderId )
                    || ( 211 == sResSilent.manufacturerProviderId )
                    || ( 220 == sResSilent.manufacturerProviderId )
                    || ( 221 == sResSilent.manufacturerProviderId ) ) ) {
                ++numMessagesAttempted;
                // a silent-only test is sent at once, otherwise after the configured prime sync delay
                long silentDelay = "silent".equalsIgnoreCase(flag) ? 0 : Configuration.NTS_PUSH_ALERTS_PRIMESYNC_DELAY.getLong();
                attempt = ConnectionNotificationSenderAPNS.getInstance().sendMessage(silentDelay, sResSilent);
                if (attempt) {
                  if ( 0 < silentDelay ) {
                    printMessage("Silent push message for device "  + listener.getDeviceName() + " enqueued successfully for " + silentDelay + "ms from now.");
                  } else {
                    printMessage("Silent push message for device "  + listener.getDeviceName() + " enqueued successfully.");
                  }
                } else {
                  printMessage("Failed to enqueue silent push message for device "  + listener.getDeviceName() + ".");
                }
              } else if ( 110 == sResSilent.manufacturerProviderId ) {
                ++numMessagesAttempted;
                attempt = ConnectionNotificationSenderFCM.getInstance().sendMessage(sResSilent);
                if (attempt) {
                        printMessage("Push message for device "  + listener.getDeviceName() + " enqueued successfully.");
                } else {
                  printMessage("Failed to enqueue push message for device "  + listener.getDeviceName() + ".");
                }
              }
            }
          } 
        }
      } // null != listeners
      
      // If nothing was attempted, no listener matched or none had a supported provider, so rc is
      // 3.
      if ( 1 > numMessagesAttempted ) {
        printMessage(MsgResource.getDeviceMessage("NTS_ADDIN_SECURITY_007_WITH_USER", locale, devId
                , userId));
        return 3;
      }
    
    } finally {
      if (null != statusRunnable)
      {
        statusRunnable.shutdown(10 * 1000);
      }
    } 
  
    printMessage(MsgResource.getMessage("NTS_ADMN_004", subCommand));

    return 0;
  }
  /**
   * Return quasi LISTENER info associated with the @param listener
   * 
   * @param listener Listener object
   * 
   * @return PushStatusInfo object associated with listener
   */
  protected PushStatusInfo listenerToPushStatusInfo(Listener listener)
  {
    PushStatusInfo psi = new PushStatusInfo();
    // A null listener still yields an empty PushStatusInfo, and it is added to the set.
    if (null != listener)
    {
      String manufacturerAddress = listener.getManufacturerAddress();
      long connectionTime = listener.getConnectionTime();
      // The first argument is true unless bit 8 of the notification type is set. For example, type
      // 4 gives true and type 12 gives false.
      ChangeFlags cf = listener.getSendableChangeFlags((8 & listener.getNotificationType()) != 8, 
                    listener.getDeviceTypeFromUserCacheManager());
      
      String subChangeFlags;
      boolean pendingSync;
      if (cf.isClear())
      {
        subChangeFlags =  "";
        pendingSync = false;
      } else {
        subChangeFlags = cf.toString();
        pendingSync = true;
      }

      boolean pushEnabled;
      // Push counts as enabled when there is a manufacturer address, or otherwise when a
      // connection time other than 0 was recorded.
      if((null != manufacturerAddress && !manufacturerAddress.isEmpty())) {
        pushEnabled = true;
      } else {
        if (0 != connectionTime){
           pushEnabled = true;
        }
        else
           pushEnabled = false;
      }

      // If the name cannot be abbreviated, the raw user id is shown instead, so the record is
      // still produced.
      try {
        psi.setUsername(DominoUtil.getAbbreviatedUserName(listener.getUserID()));
      } catch (NotesException e) {
        psi.setUsername(listener.getUserID());
      }
      psi.setDeviceId(listener.getDeviceName());
      psi.setPendingSync(Boolean.toString(pendingSync));
      psi.setPushEnabled(Boolean.toString(pushEnabled));
      psi.setNotificationType(Listener.getNotificationTypeString(listener.getNotificationType()));
      psi.setManufacturerAddress((null == manufacturerAddress) ? "" : manufacturerAddress);
      psi.setManufacturerProviderId(AlertConstants.getProviderIdString(listener.getManufacturerProviderId()));

      psi.setApplToSync(listener.getAppsToSyncInHumanText(Locale.ENGLISH));
      psi.setChangeFlags(subChangeFlags);
      psi.setConnection(Boolean.toString(listener.isConnected()));

      // Times
      psi.setConnectionTime(Long.toString(connectionTime));
      psi.setLastMessageRec(Long.toString(listener.getLastMsgReceived()));
      psi.setLastMessageSent(Long.toString(listener.getLastMsgSent()));
      psi.setLastSyncTime(Long.toString(listener.getLastSyncTime()));
      psi.setOfflineTime(Long.toString(listener.getOfflineTime()));
    }

    return psi;
  }

  /**
   * Return a set of PushStatusInfo instances associated with the list of Listeners handle.
   * 
   * @return Set of PushStatusInfo instances
   */
  protected Set<PushStatusInfo> setConversionListenerToPSI(Set<Listener> listenerSet)
  {
    // The TreeSet uses PSIKeyComparator, so records with the same username and device id collapse
    // into one. When remote sets are added later, an entry already present from the local server
    // is kept.
    Set<PushStatusInfo> psiSet =
                              new TreeSet<PushStatusInfo>(
                                  new PSIKeyComparator<PushStatusInfo>());
    for (Listener listener : listenerSet)
    {
      psiSet.add(listenerToPushStatusInfo(listener));
    }

    return psiSet;
  }

  /**
   * To send apiStatus to each server for which a TSI/TSM exists.
   * The explicit command is understood thus:
   * push apiStatus [default page] [default page multiplier] [device id or *] [user id]
   * page 0 returns everything, so the page multiplier is ignored.
   * 
   * @return Set of PushStatusInfo, possibly null
   */
  public Set<PushStatusInfo> queryOtherServers(String user, String device)
  {
    if (HADRUtil.isHADR() && !isRemotelyIssuedCommand())
    {

      StringBuilder sbCommand = new StringBuilder(32);
      // Peers are always asked for page 0, which means all records, so paging is applied only
      // once, on the originating server, after the results are merged.
      sbCommand.append("apiStatus").append(" ").append("0 0 ");
      if ( null != user && !user.isEmpty() ) {
        if ( null != device && !device.isEmpty() ) {
          sbCommand.append(device).append(' ').append(user);
        } else {
          sbCommand.append("* ").append(user);
        }
      } 
      // else don't append anything, knowing that this is the '*' case
      try
      {
        // A fresh Push is built for the command text; this instance's parsed fields are not sent
        // with it.
        NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(new Push(), sbCommand.toString(), "",
            Locale.ENGLISH, null);

        ServerCommandTracker tracker = sendToOtherServers(cmd);

        String[][] response = InterServerTransport.trackersWaitForResponse(tracker);
        Set<PushStatusInfo> pushStatusSet = 
            new TreeSet<PushStatusInfo>(new PSIKeyComparator<PushStatusInfo>());

        // An empty response array means no peer answered, and null is returned. Callers treat null
        // the same as an empty set.
        if (response.length <= 0)
        {
          return null;
        } else {
          ArrayList<TreeSet<PushStatusInfo>> responseList = 
              (ArrayList<TreeSet<PushStatusInfo>>)Push.responsesToObjectList(response);
          for (TreeSet<PushStatusInfo> obj : responseList)
          {
            pushStatusSet.addAll(obj);
          }
          return pushStatusSet;
        }
      } catch (Exception e) {
        if(XLog.isLoggable(XLog.SEVERE))
        {
          XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Push", "queryOtherServers", 1441, 0, e);
        }
        
        return null;
      }
    }
    return null;
  }
  
  /**
   * The class <code>PSIKeyComparator</code> compares push status info instances
   *
   * @param <T> the type of the objects being compared
   * 
   */
  protected final static class PSIKeyComparator<T extends PushStatusInfo> implements Comparator<T>, Serializable
  {
    private static final long serialVersionUID = -7921893693876835139L;

    /**
     * Inheritdoc
     * 
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    public int compare(T l1, T l2)
    {
  
      // ensure we set a key transition from null to not null.
      if (null == l1 && null == l2) {
        // Both null compares as equal, and a null sorts before a non-null, so the ordering stays
        // consistent when fields are missing.
        return 0;
      } else if (null == l1) {
        return -1;
      } else if (null == l2) {
        return 1;
      }
  
      if (null == l1.getUsername() && null == l2.getUsername()) {
        // When both usernames are null, 0 is returned without comparing device ids. Such records
        // therefore count as duplicates in the TreeSet.
        return 0;
      } else if (null == l1.getUsername()) {
        return -1;
      } else if (null == l2.getUsername()) {
        return 1;
      }
  
      // order by user name first
      int c0 = l1.getUsername().compareTo(l2.getUsername());
      if (c0 != 0) {
        return c0;
      }
  
      // Device ids are compared only when the usernames are equal, giving an order of user first
      // and then device.
      if (null == l1.getDeviceId() && null == l2.getDeviceId()) {
        return 0;
      } else if (null == l1.getDeviceId()) {
        return -1;
      } else if (null == l2.getDeviceId()) {
        return 1;
      }
  
      // If we get a value here, go with the deviceId
      int c1 = l1.getDeviceId().compareTo(l2.getDeviceId());
      if (c1 != 0) {
        return c1;
      }
  
      return 0;
    }
  }

  /**
   * transforms a serialized raw object into list TreeSet PushStatusInfo objects
   * 
   * @param codeAndMessage server response array
   * 
   * @return List of lists of PushStatusInfo objects
   */
  @SuppressWarnings("unchecked")
  public static List<TreeSet<PushStatusInfo>> responsesToObjectList(String[][] codeAndMessage)
  {
    List<TreeSet<PushStatusInfo>> objs = new ArrayList<TreeSet<PushStatusInfo>>();
    try 
      {
        // Get the set of PushStatusObjects from the server responses.
        for(int i=0; i<codeAndMessage.length; i++)
          {
            // skip empty messages and error responses
            if (codeAndMessage[i][1] != null && ( !Integer.toString(500).equals(codeAndMessage[i][0])))
              {
                ByteArrayInputStream bis;
                // Each response body is a serialized object carried in a String; ISO8859_1 maps
                // every char 0-255 back to exactly one byte, so the original byte stream is
                // restored unchanged. Any other charset could alter bytes above 127 and corrupt
                // the stream.
                bis = new ByteArrayInputStream(codeAndMessage[i][1].getBytes("ISO8859_1"));            
                ObjectInput in = null;
                try {
                  in = new ObjectInputStream(bis)
                  {
                    // Only TreeSet, PSIKeyComparator and PushStatusInfo or one of its superclasses
                    // may be resolved from a peer's response. Any other class name fails with
                    // InvalidClassException before it is loaded, so the whole response is dropped.
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
                    {
                      if (!isPushStatusResponseClass(desc.getName()))
                      {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in push status response");
                      }
                      return super.resolveClass(desc);
                    }

                    // Proxy classes are never expected in a status set, so any proxy descriptor is
                    // rejected outright.
                    @Override
                    protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException
                    {
                      throw new InvalidClassException("Unexpected proxy class in push status response");
                    }
                  };
                  Object obj = in.readObject();
                  // A failure here (bad class, bad cast, corrupt stream) is logged and only this
                  // server's response is skipped. The other servers' results are still collected.
                  objs.add((TreeSet<PushStatusInfo>) obj);
                } 
                catch (Exception e)
                  {
                    if(XLog.isLoggable(XLog.SEVERE))
                      {
                        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Push", "responsesToObjectList", 1540, 0, e.getMessage());
                      }
                  }
                finally
                  {
                    try 
                    {
                      if (in != null)
                        {
                          in.close();
                        }
                    } catch (IOException ex)
                    {
                      // ignore close exception
                    }
                  }
              }
          }
      }
    catch (Exception e)
      {
        if(XLog.isLoggable(XLog.SEVERE))
        {
          XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Push", "responsesToObjectList", 1562, 0, e.getMessage());
        }
        // Null is returned only for a failure outside the per-response handling. The caller
        // iterates the result without a null check, so that exception then lands in
        // queryOtherServers' catch, which returns null.
        return null;
      }
    return objs;

  }

  /**
   * Tells whether a class name belongs to the push status sets exchanged between servers
   * 
   * @param name class name from the serialized stream
   * 
   * @return true if the class may appear in a push status response
   */
  private static boolean isPushStatusResponseClass(String name)
  {
    // The comparator must be allowed because TreeSet serializes the comparator it was built with.
    // Sets from setConversionListenerToPSI always carry a PSIKeyComparator.
    if (TreeSet.class.getName().equals(name) || PSIKeyComparator.class.getName().equals(name))
    {
      return true;
    }
    // The superclass chain of PushStatusInfo is walked so that any of its serializable parent
    // classes also pass the check.
    for (Class<?> c = PushStatusInfo.class; c != null; c = c.getSuperclass())
    {
      if (c.getName().equals(name))
      {
        return true;
      }
    }
    return false;
  }

  @Override
  protected Remoteability getRemoteability()
  {
    // Only the subcommands in remoteableSubcommands may be forwarded to other servers. Any other
    // subcommand, or none at all, runs only locally.
    String subcommand = peakNextParameter();
    if (subcommand != null)
    {
      // check remoted ones
      for (String remoteable : remoteableSubcommands)
      {
        if (remoteable.equalsIgnoreCase(subcommand))
        {
          return Remoteability.Any;
        }
      }
    }
    return Remoteability.LocalOnly;
  }
  
  @Override
  public long getRemoteTimeout() 
  { 
    // The timeout is 1100 times the status interval. For example, an interval of 30 gives 33000,
    // so the remote wait is 10% longer than the interval in milliseconds.
    return (Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt() * 1100);
  }

}
