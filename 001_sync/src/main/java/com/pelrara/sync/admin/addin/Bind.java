package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.CoreEngine.CreateDefaultUser;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteTravelerReplicasWithInvalidServerId;
import com.pelrara.sync.db.queries.SelectAllBoundUsers;
import com.pelrara.sync.db.queries.SelectAllUserBindings;
import com.pelrara.sync.db.queries.SelectBindingForUser;
import com.pelrara.sync.db.queries.SelectBindingsOnOtherSites;
import com.pelrara.sync.db.queries.SelectMasterBindingForUser;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.db.queries.TravelerReplicasAll;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerUnserviceableRequestException;
import com.pelrara.sync.hadr.ServerCommandTracker;
import com.pelrara.sync.hadr.UserPermBoundException;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.push.TravelerReplicasStore;
import com.pelrara.sync.servlet.NTSRemoteTellCommand;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Admin "Bind" command: dispatches the sub-commands Enable, Disable, Move, Show, ShowAll,
 * CheckSite, BalanceUsers and VerifyLocalOnly. Instances keep state across a call (userId, msg,
 * rc, CheckSite progress counters), so one instance serves one command at a time.
 */
public class Bind extends AbstractAddinCommand {
  /**
   * Hold time of a permanent binding: 50 years (of 365.25 days) in milliseconds
   */
  public static final long MS_FIFTY_YEARS = 1577880000000L;

  /**
   * Progress counters for "CheckSite *"; getStatusMessage reads them from the status thread while
   * the main loop updates them.
   */
  int checkSiteNumberUserCurrent = 0;
  int checkSiteNumberUsersTotal = 0;

  String userId;
  String msg;
  /**
   * Return code shared by all sub-commands: 0 success, 1 syntax or usage error, 2 bad user, 4
   * nothing to do, 10 not supported; other values come from printException.
   */
  int rc = 0;

  public Bind() {
    super("Bind", "NTS_HELP_BIND", Configuration.isInstallLotusLive() ? "NTS_USAGE_BIND_CLOUD" : "NTS_USAGE_BIND_ONPREM");
  }

  /**
   * Sub-command words are matched case-insensitively; an unknown word, or no word at all, prints
   * NTS_ADMN_509 plus usage and returns 1.
   */
  @Override
  public int process() {
    try {
      if (hasMoreParameters()) {
        String subCommand = nextParameter();
        if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand)) {
          usage();
          return rc;
        }
        if ("Enable".equalsIgnoreCase(subCommand)) {
          // Enable and Disable are refused on a SaaS mail server with rc 10. Move is not, so users
          // can still be moved there.
          if (Configuration.isSaasMailServer()) {
            msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"));
            printMessage(msg);
            rc = 10;
            return rc;
          }
          rc = bind(true);
          return rc;
        }
        if ("Disable".equalsIgnoreCase(subCommand)) {
          if (Configuration.isSaasMailServer()) {
            msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"));
            printMessage(msg);
            rc = 10;
            return rc;
          }
          rc = unbind();
          return rc;
        }
        if ("Move".equalsIgnoreCase(subCommand)) {
          rc = bind(false);
          return rc;
        }
        if ("Show".equalsIgnoreCase(subCommand)) {
          rc = show();
          return rc;
        }
        if ("ShowAll".equalsIgnoreCase(subCommand)) {
          rc = showAll();
          return rc;
        }
        //  This is ONLY for cloud installations
        if ("CheckSite".equalsIgnoreCase(subCommand) && Configuration.isInstallLotusLive()) {
          rc = checkSite();
          return rc;
        }
        if ("BalanceUsers".equalsIgnoreCase(subCommand)) {
          // This is ONLY for on premise HADR installations
          if (HADRUtil.isHADR() && !Configuration.isInstallLotusLive()) {
            rc = balanceUsers();
            return rc;
          }
          msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"));
          printMessage(msg);
          rc = 10;
          return rc;
        }
        if ("VerifyLocalOnly".equalsIgnoreCase(subCommand)) {
          // This is ONLY for on premise HADR installations whose mail server algorithm requires local replicas
          if (HADRUtil.isHADR() && !Configuration.isInstallLotusLive() && Configuration.isMailServersAlgorithmRequiresLocal()) {
            rc = verifyLocalOnly();
            return rc;
          }
          msg = MsgResource.getMessage("NTS_ADMN_500", getInputCommand(), MsgResource.getMessage("NTS_ADDIN_ERR_NOT_SUPPORTED"));
          printMessage(msg);
          rc = 10;
          return rc;
        }
      }
      // missing or unknown Command Verb
      msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
      printMessage(msg);
      //print out the usage message in case command word was wrong
      usage();
      rc = 1;
    } catch (IllegalArgumentException iaex) {
      msg = MsgResource.getMessage("NTS_ADMN_509", // generic command syntax err.
          getInputCommand());
      rc = printException(msg, iaex);
    } catch (Exception ex) {
      rc = printException(ex);
    }

    return rc;
  }

  //show -- username name server
  private int show() {
    // Lists each bound user with the host name of its server, or the raw server id when the server
    // is no longer known.
    try {
      List<SelectAllBoundUsers.ResultRow> rrs = SelectAllBoundUsers.getArrayList();
      if (null != rrs && !rrs.isEmpty()) {
        //create strbuffer with capacity=30*number wanted objects
        StringBuilder sb = new StringBuilder(30 * rrs.size());

        sb.append(String.format("%30s %30s \n", MsgResource.getMessage("NTS_ADMN_USER"),
            MsgResource.getMessage("NTS_ADMN_SERVER")));

        for (SelectAllBoundUsers.ResultRow rr : rrs) {
          String userName = UserCacheManager.getInstance().getUserName(rr.accountid);
          TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(rr.serverId);
          // set a field to length 30
          sb.append(String.format("%30s %30s \n", userName, tsi == null ? rr.serverId : tsi.getHostname()));
        }
        printMessage(sb.toString());
      } else {
        // no bound users
        printMessage(MsgResource.getMessage("NTS_ADMN_114"));
      }
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      // msg is a field and may hold text left by an earlier sub-command on this instance; it is
      // printed here too.
      if (null != msg) {
        printMessage(msg);
      }
    }
    return rc;
  }

  //show -- username, name server, lockoutTime, lockType, Version
  private int showAll() {
    // Prints every binding with its lock expiry, lock type and version, sorted by user name, with
    // columns sized to the widest value.
    String userLabel = MsgResource.getMessage("NTS_ADMN_USER");
    String serverLabel = MsgResource.getMessage("NTS_ADMN_SERVER");
    String untilLabel = MsgResource.getMessage("NTS_ADMN_UNTIL");
    String typeLabel = MsgResource.getMessage("NTS_ADMN_TYPE");
    String versionLabel = MsgResource.getMessage("NTS_ADMN_VERSION");
    String unknownServer = MsgResource.getMessage("NTS_UNKNOWN_SERVER");

    try {
      // A TreeMap gives alphabetical output. Two bindings for the same user name collapse to the
      // last one read, so the printed count is of users, not rows.
      Map<String, SelectAllUserBindings.ResultRow> users = new TreeMap<String, SelectAllUserBindings.ResultRow>();

      List<SelectAllUserBindings.ResultRow> userBindings = SelectAllUserBindings.getArrayList();

      // Format the line
      int maxNameLength = userLabel.length();
      int maxServerLength = serverLabel.length();
      int timestampLength = untilLabel.length();

      for (SelectAllUserBindings.ResultRow userBinding : userBindings) {
        String userName = UserCacheManager.getInstance().getUserName(userBinding.accountId);
        // An account with no cached name still gets a unique, visible key, so it is neither
        // dropped nor merged with another account.
        if (null == userName || userName.isEmpty()) {
          userName = "null-accountId:" + Long.toString(userBinding.accountId);
        }
        maxNameLength = Math.max(maxNameLength, userName.length());

        TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(userBinding.serverId);
        users.put(userName, userBinding);
        maxServerLength = Math.max(tsi == null ? unknownServer.length() : tsi.getName().length(), maxServerLength);
        timestampLength = Math.max(userBinding.locked.toString().length(), timestampLength);
      }

      StringBuilder sb = new StringBuilder();
      sb.append("%-").append(maxNameLength).append('s');
      String nameFormat = sb.toString();

      // Truncating to 2 keeps the "%-" prefix, so each column reuses left-justification. For
      // example, a width of 12 gives "%-12s".
      sb.setLength(2);
      sb.append(maxServerLength).append('s');
      String serverFormat = sb.toString();

      sb.setLength(2);
      sb.append(timestampLength).append('s');
      String timestampFormat = sb.toString();

      sb.setLength(2);
      sb.append(typeLabel.length()).append('s');
      String typeFormat = sb.toString();

      sb.setLength(2);
      sb.append(versionLabel.length()).append('s');
      String versionFormat = sb.toString();

      sb.setLength(0);
      sb.append(nameFormat).append("   ").append(serverFormat).append("   ").append(timestampFormat).append("   ").append(typeFormat)
          .append("   ").append(versionFormat);

      String lineFormat = sb.toString();

      // Formatting "" at a column's width gives that many spaces; replacing them with dashes
      // yields an underline exactly as wide as the column.
      String userSeparator = String.format(nameFormat, "").replace(' ', '-');
      String serverSeparator = String.format(serverFormat, "").replace(' ', '-');
      String timestampSeparator = String.format(timestampFormat, "").replace(' ', '-');
      String typeSeparator = String.format(typeFormat, "").replace(' ', '-');
      String versionSeparator = String.format(versionFormat, "").replace(' ', '-');

      String countMsg = MsgResource.getMessage("NTS_ADMN_NUMBER_BINDINGS", Integer.toString(users.size()));
      printMessage(countMsg);
      printMessage(String.format(lineFormat, userLabel, serverLabel, untilLabel, typeLabel, versionLabel));
      printMessage(String.format(lineFormat, userSeparator, serverSeparator, timestampSeparator, typeSeparator, versionSeparator));

      for (String user : users.keySet()) {
        SelectAllUserBindings.ResultRow userBinding = users.get(user);

        TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(userBinding.serverId);
        String server = tsi == null ? unknownServer : tsi.getName();

        // The lock type is shown with a "0x0" prefix; values of 10 or more therefore print with an
        // extra leading zero, as "0x010".
        printMessage(String.format(lineFormat, user, server, userBinding.locked.toString(), "0x0" + userBinding.lockType,
            Long.toString(userBinding.version)));
      }
      printMessage(countMsg);

      return 0;
    } catch (PersistenceException e) {
      return printException(e);
    }
  }

  // unbind -- username
  private int unbind() {
    try {
      if (hasMoreParameters()) {
        userId = getAllRemainingParameters();

        // An unknown user throws NTSBadUserException, which maps to rc 2 with no message of its
        // own.
        msg = removeBinding();
      } else {
        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        usage();
        rc = 1;
      }

    } catch (NTSBadUserException bux) {
      rc = 2;
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      if (null != msg) {
        printMessage(msg);
      }
    }
    return rc;
  }

  /**
   * Normalizes the user name, then releases the account's permanent hold. A user with no Traveler
   * account yields NTS_ADMN_504 instead.
   */
  private String removeBinding() throws NTSBadUserException, PersistenceException {
    normalizeUser(userId, null, dbInfo, false, false);
    XLog.setLoggingContext(dbInfo.getTravelerUser());
    userId = dbInfo.getTravelerUser();
    SelecttsAccountIDFromName.ResultRow r = SelecttsAccountIDFromName.getOneRow(userId);
    if (r == null) {
      return MsgResource.getMessage("NTS_ADMN_504", getInputCommand(), userId);
    }
    LoadBalancer.getInstance().unbindPermHold(r.tsAccountID);

    return MsgResource.getMessage("NTS_ADMN_113", userId);
  }

  // bind or move --, username
  private int bind(boolean isAdd) {
    try {
      if (hasMoreParameters()) {
        userId = getAllRemainingParameters();
        msg = addOrMoveBinding(isAdd, false);

      } else {

        // With no user name given, rc 1 makes the following block print the syntax error and
        // usage.
        rc = 1;
      }
      if (rc == 1) {
        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        usage();
      }
    } catch (NTSBadUserException bux) {
      rc = 2;
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      if (null != msg) {
        printMessage(msg);
      }
    }
    return rc;
  }

  /**
   * Binds the current userId to the local server. When isUserAlreadyNormalized is true, the caller
   * must already have filled dbInfo for this user by calling normalizeUser.
   */
  private String addOrMoveBinding(boolean isAdd, boolean isUserAlreadyNormalized) throws NTSBadUserException, UserPermBoundException,
      LoadBalancerUnserviceableRequestException, PersistenceException {

    if (!isUserAlreadyNormalized) {
      normalizeUser(userId, null, dbInfo, false, false);
      XLog.setLoggingContext(dbInfo.getTravelerUser());
    }

    userId = dbInfo.getTravelerUser();
    SelecttsAccountIDFromName.ResultRow r = SelecttsAccountIDFromName.getOneRow(userId);

    long accountID;
    // An unknown user gets a lazy default account created here. If creation still leaves no
    // account id, createAccount returns -1 and the command reports NTS_ADMN_504.
    if (r == null) {

      accountID = createAccount();
    } else {
      accountID = r.tsAccountID;
    }

    if (accountID == -1) {
      return MsgResource.getMessage("NTS_ADMN_504", getInputCommand(), userId);
    }

    // When version checking is on, a user whose master binding is on a server newer than this one
    // is not moved back to this older server.
    if (Configuration.NTS_ROUTE_CHECKVERSIONS.getBoolean()) {
      SelectMasterBindingForUser.ResultRow rr = SelectMasterBindingForUser.getOneRow(accountID);

      if (rr != null && rr.version > TravelerServerInfo.getLocalServerInfo().getVersion()) {
        // The user's master binding is on a newer server version
        return MsgResource.getMessage("NTS_ADMN_115", userId);
      }
    }

    // For example, Enable holds the binding for MS_FIFTY_YEARS = 1577880000000 ms (50 × 365.25 ×
    // 86400000). Move passes 0, so no permanent hold is placed.
    long msHold = isAdd ? MS_FIFTY_YEARS : 0;

    LoadBalancer.getInstance().bindToLocal(userId, accountID, msHold, isAdd, true);

    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "addOrMoveBinding", 490, 0, "isAdd=" + isAdd, "msHold=" + msHold);
    }

    return MsgResource.getMessage(isAdd ? "NTS_ADMN_112" : "NTS_ADMN_118", userId);
  }

  /**
   * CheckSite takes one user name or "*". It moves users to this server when this server is where
   * they belong on the local site. It reports how many were moved, using the change in the "Moved"
   * statistic during this call.
   */
  private int checkSite() {
    try {
      if (hasMoreParameters()) {
        userId = getAllRemainingParameters();
        String userIdOrig = userId;

        // The statistic is cluster-wide and cumulative, so only the difference from this snapshot
        // counts for this run.
        long numberMovedBefore = Stats.getStat("TellCommand.Bind.CheckSite.Moved").getLongValue();

        if (null == userId || !"*".equalsIgnoreCase(userId)) {
          // With a single user, the current binding is checked first and messages are printed. In
          // "*" mode both are skipped, because the query already returned only users bound to
          // other sites.
          rc = checkSiteUser(userId, true, true);
        } else {
          //  The user passed '*', so we have to process all users in the database who are bound to a server on a different site than
          //  this one.

          // Start the status
          StatusRunnable statusRunnable = null;

          if (isFormatText()) {
            // The status runnable only runs for text output; it reports progress through
            // getStatusMessage.
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, userId, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable,
                null, null);
          }
          try {
            List<SelectBindingsOnOtherSites.ResultRow> rrs = SelectBindingsOnOtherSites.getArrayList(DominoConfig.getSaaSSiteLocationId());
            checkSiteNumberUsersTotal = rrs.size();

            if (0 < checkSiteNumberUsersTotal) {
              printMessage(MsgResource.getMessage("NTS_BIND_CHECKSITE_IN_PROGRESS", Integer.valueOf(1),
                  Integer.valueOf(checkSiteNumberUsersTotal)));
              for (SelectBindingsOnOtherSites.ResultRow rr : rrs) {
                ++checkSiteNumberUserCurrent;
                // Return codes are OR-ed together, so any nonzero per-user result makes the whole
                // run nonzero, though the exact value is merged.
                rc |= checkSiteUser(Long.toString(rr.accountId), false, false);
                // A quit request stops the loop early; numberMoved then reflects only the users
                // handled so far.
                if (Dispatch.isQuitRequested()) {
                  break;
                }
              }
            }
          } finally {
            // Quit the caf status runnable.
            if (null != statusRunnable) {
              statusRunnable.shutdown(10 * 1000);
            }
            // Restore the original user Id
            userId = userIdOrig;
            setUsageUserId(null);

            // Reset accounting info.
            Dispatch.getDispatchThreadData().setDbInfo(null);
          }
        }

        // add users moved to usage info
        long numberMoved = Stats.getStat("TellCommand.Bind.CheckSite.Moved").getLongValue() - numberMovedBefore;

        if (0 < numberMoved) {
          Dispatch.getDispatchThreadData().appendAdditionalUsageText(numberMoved + " users moved");
        }

        if (null != userId && "*".equalsIgnoreCase(userId)) {
          msg = MsgResource.getMessage("NTS_ADMN_004_USERS_MOVED", "CheckSite", Long.valueOf(numberMoved),
              Integer.valueOf(checkSiteNumberUsersTotal));
        }
      } else {
        // missing required Command Verb
        rc = 1;
      }
      if (rc == 1) {
        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        usage();
      }
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      if (null != msg) {
        printMessage(msg);
      }
    }

    return rc;
  }

  /**
   * Returns 0 whenever nothing is to be done, including "unknown user" and "belongs elsewhere";
   * those cases only print a message when isPrintErrorMessages is set. Returns 2 for a bad user.
   */
  private int checkSiteUser(String _userId, boolean isCheckBind, boolean isPrintErrorMessages) {
    String _msg = null;
    try {
      userId = _userId;
      // normalizeUser fills dbInfo; the later replica lookups and addOrMoveBinding(false, true)
      // depend on that.
      normalizeUser(userId, null, dbInfo, false, false);
      XLog.setLoggingContext(dbInfo.getTravelerUser());
      userId = dbInfo.getTravelerUser();

      if (isCheckBind) {
        // Determine if user is already bound to a server on our site.  If so, we are done!
        long accountId = UserCacheManager.getInstance().getAccountId(userId);

        if (-1 == accountId) {
          //  User cannot be found on Traveler

          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 614, 0, "Account ID could not be found");
          }

          if (isPrintErrorMessages) {
            _msg = MsgResource.getMessage("NTS_ADMN_121", userId, Integer.valueOf(DominoConfig.getSaaSSiteLocationId()));
          }
          return 0;
        }

        SelectBindingForUser.ResultRow rr = SelectBindingForUser.getOneRow(accountId);

        if (null != rr) {
          TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(rr.serverId);

          if (null != tsi && tsi.getSite() == DominoConfig.getSaaSSiteLocationId()) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 631, 0, "User is already bound to this site ("
                  + DominoConfig.getSaaSSiteLocationId() + ")");
            }

            if (isPrintErrorMessages) {
              _msg = MsgResource.getMessage("NTS_ADMN_122", userId, Integer.valueOf(DominoConfig.getSaaSSiteLocationId()));
            }
            return 0;
          }
        }
      }

      //  Determine if this user is properly calculated to be on our site.  If not, then we're also done!
      int siteCalculated = getUserCalculatedSite(userId);
      // A calculated site of -1 means it could not be determined, and the check does not block the
      // move.
      if (-1 != siteCalculated && siteCalculated != DominoConfig.getSaaSSiteLocationId()) {
        if (XLog.isLoggable(XLog.FINER)) {
          XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 646, 0, "User belongs on site " + siteCalculated
              + " instead of local site " + DominoConfig.getSaaSSiteLocationId() + ".");
        }

        if (isPrintErrorMessages) {
          _msg = MsgResource.getMessage("NTS_ADMN_119", userId, Integer.valueOf(DominoConfig.getSaaSSiteLocationId()),
              Integer.valueOf(siteCalculated));
        }
        return 0;
      }

      //  Looks like the user isn't on our site yet.  Now check if this server has a local mail replica for the user
      int mrInfo = UserCacheManager.getInstance().getMailReplicaInfoCached(dbInfo.getTravelerUser());

      // mrInfo 1 means this server holds a local replica and is the primary on this site; 2 means
      // it is the secondary. The secondary takes over only when the primary is judged not alive.
      // Any other value means no move.
      if (1 == mrInfo || (2 == mrInfo && !isPrimaryOnSiteAlive())) {
        //  We have a local mail replica and are the user's primary server on our site,
        //  or the user's secondary server while the primary is not alive
        if (2 == mrInfo) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 687, 0, "This server on site "
                + DominoConfig.getSaaSSiteLocationId()
                + " has a local replica and is the user's secondary server in this site but the user's primary server in this site"
                + " is not alive, so the bind entry will be updated to this server");
          }
        } else {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 692, 0, "This server on site "
                + DominoConfig.getSaaSSiteLocationId()
                + " has a local replica and is the user's primary server in this site, so the bind entry will be updated to this server");
          }
        }
      } else {
        //  We do not own a mail replica for this user or we are not the user's primary server on our site.
        //  Therefore we should do nothing.
        if (2 == mrInfo) {
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 668, 0, "Local replica found but this server"
                + " is not the user's primary server in this site and the primary server is alive, so the bind entry will not be updated");
          }
        } else {
          if (XLog.isLoggable(XLog.FINER)) {
            XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "Bind", "checkSiteUser", 673, 0,
                "No local replica found, so the bind entry will not be updated");
          }
        }

        if (isPrintErrorMessages) {
          _msg = MsgResource.getMessage("NTS_ADMN_120", userId, Integer.valueOf(DominoConfig.getSaaSSiteLocationId()));
        }
        return 0;
      }

      //  Move this user to our site.
      _msg = addOrMoveBinding(false, true);

      //  Update the total number of users moved.
      Stats.inc("TellCommand.Bind.CheckSite.Moved");
    } catch (NTSBadUserException bux) {
      return 2;
    } catch (Exception ex) {
      return printException(ex);
    } finally {
      if (null != _msg) {
        printMessage(_msg);
      }
      // Runs on every return path, so a user's logging context never leaks to the next user in a
      // "*" loop.
      XLog.clearLoggingContext();
    }

    return 0;
  }

  /**
   * Determine if the primary Traveler server is alive.
   * 
   * @return True if the primary Traveler server is alive or the decision cannot be made. False if the primary Traveler server is not alive.
   */
  private boolean isPrimaryOnSiteAlive() {

    if (!Configuration.NTS_BIND_CHECKSITE_CHECK_PRIMARY_IS_ALIVE.getBoolean()) {
      return true;
    }

    int siteLocal = DominoConfig.getSaaSSiteLocationId();
    boolean isSiteAllAlive = true;
    List<TravelerServerInfo> listOtherTSIAliveOnLocalSite = new ArrayList<TravelerServerInfo>();

    for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
      if (siteLocal == tsi.getSite() && !tsi.isLocalServer()) {
        if (tsi.isAlive()) {
          listOtherTSIAliveOnLocalSite.add(tsi);
        } else {
          isSiteAllAlive = false;
        }
      }
    }

    // With no other live server on this site, the primary (if it is another server) must be down.
    if (listOtherTSIAliveOnLocalSite.isEmpty()) {
      // There are no other servers alive on the local site
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "isPrimaryOnSiteAlive", 759, 0, false, "No other servers on site "
            + siteLocal + " are alive");
      }
      return false;
    }

    // If no other server on the site is down, the primary cannot be down either.
    if (isSiteAllAlive) {
      //  All servers on our site are alive, so no need to check for the primary
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "isPrimaryOnSiteAlive", 766, 0, true, "All "
            + listOtherTSIAliveOnLocalSite.size() + " other servers on site " + siteLocal + " are alive");
      }
      return true;
    }

    // See if the primary is alive (if we can determine that)
    //  Use names instead of lids since lids are only valid on a per-DB basis

    Set<String> setAliveServerNamesOnLocalSite = new HashSet<String>();
    for (TravelerServerInfo tsi : listOtherTSIAliveOnLocalSite) {
      String name = StringUtil.normalizeCanonicalAddress(tsi.getName());
      if (null != name && !name.isEmpty()) {
        // Names are normalized and lower-cased with the English locale, so this lookup and the one
        // on the replica list compare in the same form.
        setAliveServerNamesOnLocalSite.add(name.toLowerCase(Locale.ENGLISH)); // try 'server1/site1'
      }
    }

    if (setAliveServerNamesOnLocalSite.isEmpty()) {
      //  Can't determine the server names for the alive servers on our site, so we'll have to assume the primary is alive
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "isPrimaryOnSiteAlive", 788, 0, true, "No alive servers on site "
            + siteLocal + " have names");
      }
      return true;
    }

    // The primary is taken to be alive if any replica server for this user is among the live
    // servers on this site; the order of the replicas is not examined.
    List<ClusterDataEntry> replicas = ClusterData.getReplicas(dbInfo);

    for (ClusterDataEntry cde : replicas) {
      String serverName = StringUtil.normalizeCanonicalAddress(cde.getServerName()); // try "CN=server1/site1"
      if (null != serverName && !serverName.isEmpty() && setAliveServerNamesOnLocalSite.contains(serverName.toLowerCase(Locale.ENGLISH))) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "isPrimaryOnSiteAlive", 804, 0, true, cde.getServerName() + " is alive",
              "Alive server names (" + setAliveServerNamesOnLocalSite.size() + ") on site " + siteLocal + "=" + setAliveServerNamesOnLocalSite);
        }
        return true;
      }
    }

    // No servers on this site listed as replicas for the user are alive
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "Bind", "isPrimaryOnSiteAlive", 811, 0, false, "Primary is not alive",
          "Alive server names on site " + siteLocal + "=" + setAliveServerNamesOnLocalSite, "Replicas=" + replicas);
    }
    return false;
  }

  /**
   * Even-spreads permanent bindings across live, reachable servers. Returns 4 when there are no
   * bindings or fewer than two such servers, and 0 when no server is short.
   */
  private int balanceUsers() {
    try {
      // Refreshes the server heartbeat first, so the isAlive and isServerReachable checks below
      // use current state.
      Heartbeat.getInstance().process(true, true);

      List<SelectAllUserBindings.ResultRow> userBindings = SelectAllUserBindings.getArrayList();

      if (userBindings.isEmpty()) {
        // There are no bound users
        msg = MsgResource.getMessage("NTS_ADMN_125");
        return 4;
      }

      //  Group the bindings by server
      Map<Long, List<SelectAllUserBindings.ResultRow>> mapBindings = new HashMap<Long, List<SelectAllUserBindings.ResultRow>>();
      for (SelectAllUserBindings.ResultRow userBinding : userBindings) {
        List<SelectAllUserBindings.ResultRow> serverBindings = mapBindings.get(userBinding.serverId);
        if (null == serverBindings) {
          serverBindings = new ArrayList<SelectAllUserBindings.ResultRow>();
          mapBindings.put(userBinding.serverId, serverBindings);
        }
        serverBindings.add(userBinding);
      }

      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 848, 0, "There are " + userBindings.size() + " bindings on "
            + mapBindings.keySet().size() + " servers.  " + mapBindings.keySet());
      }

      //  Temporarily bound users are not moved.

      //  Get a list of all Traveler servers that are alive and server reachable.
      List<TravelerServerInfo> listServersAlive = new ArrayList<TravelerServerInfo>();
      for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
        if (tsi.isAlive() && tsi.isServerReachable()) {
          listServersAlive.add(tsi);
        }
      }

      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 860, 0, listServersAlive.size()
            + " servers are alive and server reachable.  " + listServersAlive);
      }

      //  If there is only a single server, all users should be on that server and there is nothing to do.
      if (1 >= listServersAlive.size()) {
        // There is nothing to do with only a single alive server
        msg = MsgResource.getMessage("NTS_ADMN_126", Integer.valueOf(listServersAlive.size()));
        return 4;
      }

      // We're going to have to move some users.

      //  Determine evenly how many users should be bound to each server
      int totalPerServer = userBindings.size() / listServersAlive.size();
      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 869, 0, "An even balance amongst the "
            + listServersAlive.size() + " alive and server reachable servers is " + totalPerServer + " users per server.");
      }

      //  Go through all the bindings and pull a list of the users that can be moved.
      List<SelectAllUserBindings.ResultRow> extraBindings = new ArrayList<SelectAllUserBindings.ResultRow>();
      List<TravelerServerInfo> listServersWithTooFewUsers = new ArrayList<TravelerServerInfo>();
      for (TravelerServerInfo tsi : listServersAlive) {
        List<SelectAllUserBindings.ResultRow> serverBindings = mapBindings.get(tsi.getLid());

        // Servers absent from listServersAlive are skipped entirely, so users on dead servers are
        // never collected as movers here.
        if (null != serverBindings && serverBindings.size() > totalPerServer) {
          //  This server has too many users
          int countTotal = serverBindings.size();
          int countExtra = countTotal - totalPerServer;

          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 892, 0, "Server " + tsi.getName() + " has " + countTotal
                + " bindings which is " + countExtra + " too many bindings.  " + tsi);
          }

          //  UserBindings are returned in no order specified.  So there isn't any reason to loop through all of them to decide
          //  which users should be moved.  Just take users from the list until the number we need to take has been fulfilled.
          for (int i = 0; i < countTotal && 0 < countExtra; i++) {
            SelectAllUserBindings.ResultRow userBinding = serverBindings.get(i);
            // Bit 1 of lockType marks a temporary lock; such users stay put. This can leave a
            // server above the target.
            if (1 != (1 & userBinding.lockType)) {
              //  This user's binding is not locked temporarily.
              extraBindings.add(userBinding);
              --countExtra;
            }
          }
        } else if (null != serverBindings && serverBindings.size() >= totalPerServer) {
          //  This server has a correct number of users
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 929, 0, "Server " + tsi.getName() + " has "
                + (null == serverBindings ? 0 : serverBindings.size()) + " bindings which is already balanced.  " + tsi);
          }
        } else if (0 >= tsi.getAI()) {
          //  We don't want to add users to this server because the availability index is too low
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 912, 0, "Server " + tsi.getName() + " has "
                + (null == serverBindings ? 0 : serverBindings.size()) + " bindings which is "
                + (null == serverBindings ? totalPerServer : (totalPerServer - serverBindings.size()))
                + " too few bindings, but the availability index of " + tsi.getAI()
                + " is too low to add any more users so the server will be left as-is.  " + tsi);
          }
        } else {
          //  This server does not have enough users
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 920, 0, "Server " + tsi.getName() + " has "
                + (null == serverBindings ? 0 : serverBindings.size()) + " bindings which is "
                + (null == serverBindings ? totalPerServer : (totalPerServer - serverBindings.size())) + " too few bindings.  " + tsi);
          }
          listServersWithTooFewUsers.add(tsi);
        }
      }

      //  If we don't have any servers that are missing user bindings, even though we may have extra bindings on other servers,
      //  then we're done.
      if (listServersWithTooFewUsers.isEmpty()) {
        // There are no servers with too few users
        msg = MsgResource.getMessage("NTS_ADMN_124");
        return 0;
      }

      //  Move the users.
      //  Stop once we run out of extra bindings--this means not every server with too few users will get the number they need.

      int countMoved = 0;
      for (TravelerServerInfo tsi : listServersWithTooFewUsers) {
        List<SelectAllUserBindings.ResultRow> serverBindings = mapBindings.get(tsi.getLid());

        // A server with no bindings needs the full totalPerServer.
        int count = (null == serverBindings ? totalPerServer : (totalPerServer - serverBindings.size()));

        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "balanceUsers", 946, 0, "Server " + tsi.getName() + " needs " + count
              + " bindings.");
        }

        for (; 0 < count && !extraBindings.isEmpty();) {
          // Extra bindings are handed out first come, first served, in server list order; later
          // short servers may get none.
          SelectAllUserBindings.ResultRow userBinding = extraBindings.remove(0);
          countMoved += moveUserToServer(userBinding.accountId, userBinding.serverId, tsi);
          --count;
        }
      }

      //  At this point, all moves have been spawned.  We can only control if the spawn was successful, not if all moves were successful.

      msg = MsgResource.getMessage("NTS_ADMN_123", Integer.valueOf(countMoved));
      rc = 0; // SUCCESS
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      if (null != msg) {
        printMessage(msg);
      }
    }

    return rc;
  }

  /**
   * Returns 1 when the move was started and 0 otherwise. For a remote server this only means the
   * command was sent and is outstanding or answered, not that the rebind succeeded. Failures also
   * overwrite rc.
   */
  private int moveUserToServer(long accountId, long oldServerId, TravelerServerInfo tsi) {
    if (XLog.isLoggable(XLog.FINE)) {
      XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "moveUserToServer", 983, 0, "Moving user " + accountId + " from server "
          + oldServerId + " to server " + tsi.getLid());
    }

    //  We have already confirmed that the Traveler server chosen is alive and server reachable.

    if (tsi.isLocalServer()) {
      /*
       * For local server rebinding, use the local LoadBalancer service.
       */
      String userName = null;

      try {
        userName = UserCacheManager.getInstance().getUserName(accountId);
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Bind", "moveUserToServer", 994, 0, "Account ID " + accountId
              + " could not be mapped to a user name, so the user could not be moved to the local server.", e);
        }
        rc = printException(e);
        return 0;
      }

      try {
        // Local moves use a zero hold time and isAdd false, the same as "Bind Move".
        LoadBalancer.getInstance().bindToLocal(userName, accountId, 0, false, true);
        return 1;
      } catch (Exception e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Bind", "moveUserToServer", 1009, 0, "Unable to bind " + userName
              + " to the local server.", e);
        }
        rc = printException(e);
        return 0;
      }
    }

    //  The server is remote and reachable.  Just remote the command.
    try {
      // The remote server runs "Bind Move <accountId>"; the account id stands in for the user name
      // and is resolved there by normalizeUser.
      Bind remoteBind = new Bind();
      // On Remote Server, Bind command will print message and return
      remoteBind.setIgnoreRemoteResponses(true);
      remoteBind.setParameters("Bind Move " + accountId);

      NTSRemoteTellCommand cmd = new NTSRemoteTellCommand(remoteBind);

      ServerCommandTracker tracker = sendToServer(tsi, cmd);

      if (tracker.hasOutstanding() || tracker.haveAllServersResponded()) {
        return 1;
      }
    } catch (Exception e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Bind", "moveUserToServer", 1034, 0, new StringBuilder().append("Error trying to tell ")
            .append(tsi).append(" to ").append("Bind").append(" ").append("Move").append(" ").append(accountId).toString(), e);
      }
      rc = printException(e);
    }

    return 0;
  }

  /**
   * VerifyLocalOnly compares, for one user or "*", which Traveler servers the cluster database
   * says hold a local mail replica against the Traveler replicas table. When they differ it clears
   * the user's TravelerReplicas cache, and it moves a user who is bound to a server without a
   * replica. Returns 1 on syntax error, 2 for an unknown user, and 4 when there is nothing to
   * check.
   */
  private int verifyLocalOnly() {
    try {
      if (!hasMoreParameters()) {
        msg = MsgResource.getMessage("NTS_ADMN_509", getInputCommand());
        usage();
        return 1;
      }

      userId = getAllRemainingParameters();

      //  Collect the bindings to verify: all of them for '*', otherwise those of the given user.
      List<SelectAllUserBindings.ResultRow> userBindings;
      if ("*".equalsIgnoreCase(userId)) {
        userBindings = SelectAllUserBindings.getArrayList();
      } else {
        userBindings = new ArrayList<SelectAllUserBindings.ResultRow>();

        normalizeUser(userId, null, dbInfo, false, false);

        if (!dbInfo.isSet()) {
          printMessage(MsgResource.getMessage("NTS_ADMN_504", getInputCommand(), userId));
          return 2;
        }

        UserCacheManager.AccountIdCached accountIdCache = UserCacheManager.getInstance().getAccountIdCached(dbInfo.getTravelerUser());

        if (null != accountIdCache && -1 != accountIdCache.accountId) {
          //  User's account ID is known

          //  A user could potentially be bound to more than one Traveler server in the database, so we have to use getArrayList()
          //  instead of just getOneRow()
          List<SelectBindingForUser.ResultRow> sbfu = SelectBindingForUser.getArrayList(accountIdCache.accountId);

          // A named user with no binding leaves the list empty, which returns 4.
          if (null != sbfu && !sbfu.isEmpty()) {
            for (SelectBindingForUser.ResultRow rr : sbfu) {
              // Per-user binding rows are copied into the "*" row type, so both paths share the
              // loop below.
              SelectAllUserBindings.ResultRow saub = new SelectAllUserBindings.ResultRow();

              saub.accountId = accountIdCache.accountId;
              saub.locked = rr.locked;
              saub.lockType = rr.lockType;
              saub.serverId = rr.serverId;
              saub.version = rr.version;

              userBindings.add(saub);
            }
          }
        }
      }

      if (userBindings.isEmpty()) {
        // There are no bound users to verify
        msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_NO_USERS");
        return 4;
      }

      //  Cache of account ID to user name mappings.
      Map<Long, String> mapAccountId2UserName = new HashMap<Long, String>();

      //  Cache of account ID vs Traveler server IDs with a local mail replica according to the cluster database.
      Map<Long, Set<Long>> mapClusterAccountId2ServerIds = new HashMap<Long, Set<Long>>();

      for (SelectAllUserBindings.ResultRow ubrr : userBindings) {
        String userName = UserCacheManager.getInstance().getUserName(ubrr.accountId);

        if (null != userName && !userName.isEmpty()) {
          XLog.setLoggingContext(userName);

          try {
            mapAccountId2UserName.put(ubrr.accountId, userName);

            DominoDBInfo _dbInfo = UserCacheManager.getInstance().getDBInfo(userName);
            if (null == _dbInfo || !_dbInfo.isSet()) {
              _dbInfo = new DominoDBInfo();

              // Falls back to a directory lookup when the cache has no database info for the user.
              Dispatch.getNativeAccess().lookupUser(userName, true, _dbInfo, true, false, true, "Bind");
            }

            if (null != _dbInfo && _dbInfo.isSet()) {
              // The thread's dispatch data is set only for the cluster lookup; the finally block
              // destroys it so it does not carry over to the next user.
              Dispatch.getDispatchThreadData().setDbInfo(_dbInfo);
              Set<Long> setClusterServerIds = new HashSet<Long>();

              Set<ClusterDataEntry> setClusterDataEntry = ClusterData.getReplicaInfoFromDomino(_dbInfo);

              if (null != setClusterDataEntry) {
                for (ClusterDataEntry cde : setClusterDataEntry) {
                  // Cluster servers that are not Traveler servers are ignored.
                  TravelerServerInfo tsi = TravelerServerInfo.findServerByName(cde.getServerName());

                  if (null != tsi) {
                    // We only care about Traveler servers with local mail replicas for this user, not about
                    //  any other mail servers in the cluster.
                    setClusterServerIds.add(tsi.getLid());
                  }
                }

                if (!setClusterServerIds.isEmpty()) {
                  // These are the Traveler servers with a local mail replica for this user according to the cluster database
                  mapClusterAccountId2ServerIds.put(ubrr.accountId, setClusterServerIds);
                }
              }
            } else {
              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1132, 0, "Could not find DominoDBInfo for account ID "
                    + ubrr.accountId + " which is user " + userName
                    + ", so no cluster database information is available for this user.");
              }
            }
          } finally {
            Dispatch.destroyDispatchThreadData();
            XLog.clearLoggingContext();
          }
        } else {
          // A placeholder name still lets the account be logged, but such accounts never get
          // cluster data and so are skipped below.
          mapAccountId2UserName.put(ubrr.accountId, "UNKNOWN_USER_NAME_FOR_ACCOUNT_ID_" + ubrr.accountId);
        }
      }

      //  Cache of account ID vs Traveler replica server IDs from the Traveler replicas table.
      List<TravelerReplicasAll.ResultRow> travelerReplicas = TravelerReplicasAll.getArrayList();
      Map<Long, Set<Long>> mapTravelerReplicasAccountId2ServerIds = new HashMap<Long, Set<Long>>();

      for (TravelerReplicasAll.ResultRow trrr : travelerReplicas) {
        //  Cache all entries except the invalid replica ID records.

        if (TravelerReplicaInfo.INVALID_REPLICA_ID.equals(trrr.replicaId)) {
          continue;
        }

        Set<Long> sMapping = mapTravelerReplicasAccountId2ServerIds.get(trrr.accountId);

        if (null == sMapping) {
          sMapping = new HashSet<Long>();
          mapTravelerReplicasAccountId2ServerIds.put(trrr.accountId, sMapping);
        }

        sMapping.add(trrr.serverId);
      }

      int countCacheCleared = 0;
      int countMoved = 0;

      for (SelectAllUserBindings.ResultRow ubrr : userBindings) {
        String userName = UserCacheManager.getInstance().getUserName(ubrr.accountId);

        XLog.setLoggingContext(userName);

        try {
          //  Initialize our findings for this user.
          boolean isCacheClearNeeded = false;
          boolean isMoveNeeded = false;

          //  Find the user's Traveler server IDs from the cluster database.
          Set<Long> setClusterServerIds = mapClusterAccountId2ServerIds.get(ubrr.accountId);

          if (null == setClusterServerIds || setClusterServerIds.isEmpty()) {
            // User does not belong to any Traveler servers in the cluster database
            if (XLog.isLoggable(XLog.INFO)) {
              XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1222, 0, "The cluster database indicates account ID "
                  + ubrr.accountId + " does not have a local mail replica on any Traveler server.");
            }
            // Without cluster data the user is left untouched; nothing is cleared or moved.
            continue;
          }

          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1226, 0,
                "Cluster database server IDs for Traveler servers with a local mail replica: " + setClusterServerIds);
          }

          //  Find the user's Traveler server IDs according to the Traveler replicas table.
          Set<Long> setTravelerServerIds = mapTravelerReplicasAccountId2ServerIds.get(ubrr.accountId);

          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1231, 0,
                "Traveler replicas table server IDs for Traveler servers with a local mail replica: " + setTravelerServerIds);
          }

          if (null == setTravelerServerIds || setTravelerServerIds.isEmpty()) {
            //  The user is not in the mapping table.  Rebuild the user's Traveler replica information.

            List<TravelerReplicaInfo> trInfoList = TravelerReplicasStore.getInstance().refreshTravelerReplicaInfoForUser(userName);

            for (TravelerReplicaInfo trInfo : trInfoList) {
              if (null != trInfo.getReplicaId() && !TravelerReplicaInfo.INVALID_REPLICA_ID.equals(trInfo.getReplicaId())) {
                if (null == setTravelerServerIds) {
                  setTravelerServerIds = new HashSet<Long>();
                }
                setTravelerServerIds.add(trInfo.getServerId());
              }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1254, 0,
                  "Rebuilt Traveler replicas table server IDs for Traveler servers with a local mail replica: " + setTravelerServerIds);
            }
          }

          if (null == setTravelerServerIds || setTravelerServerIds.isEmpty()) {
            //  User does not belong to any server in the Traveler replicas table.
            //  Assume the cluster database information is correct and move the user unless it is
            //  already bound to one of the cluster database's alive servers.
            isCacheClearNeeded = true;
            isMoveNeeded = true;

            for (long newServerId : setClusterServerIds) {
              TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(newServerId);

              // No move is needed if the user is already bound to a live, reachable cluster
              // replica server.
              if (null != tsi && tsi.isAlive() && tsi.isServerReachable() && ubrr.serverId == tsi.getLid()) {
                isMoveNeeded = false;
                break;
              }
            }

            if (isMoveNeeded && XLog.isLoggable(XLog.INFO)) {
              XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1283, 0,
                  "The Traveler replica information indicates account ID " + ubrr.accountId
                      + " does not have a local mail replica on any Traveler server that is alive and reachable, but the cluster database indicates there are "
                      + setClusterServerIds.size() + " Traveler server(s) that have local mail replicas.");
            }
          }

          //  Determine if we have any extra mapping table server IDs that weren't picked up by the cluster database.

          if (null != setTravelerServerIds && !setTravelerServerIds.isEmpty()) {
            for (long travelerServerId : setTravelerServerIds) {
              if (!setClusterServerIds.contains(travelerServerId)) {
                TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(travelerServerId);
                if (null == tsi) {
                  if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1299, 0,
                        "The Traveler replica information indicates account ID " + ubrr.accountId + " has a local mail replica on Traveler server "
                            + travelerServerId + ", but that Traveler server is no longer part of the Traveler pool"
                            + " and this replica information will be removed.");
                  }

                  //  This server is no longer in the Traveler pool, so delete the non-existent server IDs
                  //  from the Traveler replicas table.
                  ISQLExceptionFilter ignore = new ISQLExceptionFilter() {
                    @Override
                    public boolean ignoreException(SQLException e) {
                      if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLentering("com.pelrara.sync.admin.addin", "Bind", "ignoreException", 1308, 0, e.getErrorCode());
                      }

                      //  Ignore "table does not exist" errors.
                      return ("42X05".equals(e.getSQLState()) || e.getErrorCode() == -204 || e.getErrorCode() == 208);
                    }
                  };
                  DeleteTravelerReplicasWithInvalidServerId deleteTravelerReplicasWithInvalidServerId = new DeleteTravelerReplicasWithInvalidServerId();
                  // This delete is not limited to this user; it removes replica rows for all
                  // servers that no longer exist.
                  deleteTravelerReplicasWithInvalidServerId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                  continue;
                }
                if (XLog.isLoggable(XLog.INFO)) {
                  XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1322, 0,
                      "The Traveler replica information indicates account ID " + ubrr.accountId
                          + " has a local mail replica on Traveler server " + travelerServerId + " ("
                          + TravelerServerInfo.findServerByLid(travelerServerId) + "), but the cluster database indicates"
                          + " that there is NOT a local mail replica on that server.");
                }
                isCacheClearNeeded = true;

                //  If the user is bound to this server, we need to move the user.
                if (travelerServerId == ubrr.serverId) {
                  isMoveNeeded = true;
                }
              }
            }
          }

          //  Determine if we have any cluster server IDs that weren't picked up by the mapping table.

          if (null != setClusterServerIds && !setClusterServerIds.isEmpty()) {
            for (long clusterServerId : setClusterServerIds) {
              if (null != setTravelerServerIds && setTravelerServerIds.contains(clusterServerId)) {
                continue;
              }

              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1344, 0,
                    "The cluster database indicates account ID " + ubrr.accountId + " has a local mail replica on Traveler server "
                        + clusterServerId + " (" + TravelerServerInfo.findServerByLid(clusterServerId)
                        + "), but the Traveler replica information indicates" + " that there is NOT a local mail replica on that server.");
              }
              isCacheClearNeeded = true;
              break;
            }
          }

          if (isCacheClearNeeded) {
            // Clear the user's TravelerReplicas cache
            ByteArrayOutputStream outClearCache = new ByteArrayOutputStream();
            PrintStream printSClearCache = null;
            try {
              // The output of the nested ClearCache is captured in memory and not shown; if UTF-8
              // is unavailable it falls back to the platform encoding.
              printSClearCache = new PrintStream(outClearCache, false, "UTF-8");
            } catch (UnsupportedEncodingException uee) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Bind", "verifyLocalOnly", 1367, 0, uee);
              }
              printSClearCache = new PrintStream(outClearCache);
            }

            StringBuilder sbCmd = new StringBuilder("ClearCache");
            sbCmd.append(' ').append("TravelerReplicas");
            sbCmd.append(' ').append(userName);

            ClearCache clearCache = new ClearCache();
            // Runs ClearCache in-process without its own audit record or lookup refresh.
            clearCache.disableAudit();
            clearCache.disableLookupRefresh();

            clearCache.execute(sbCmd, locale, printSClearCache, "text");
            ++countCacheCleared;
          }

          if (isMoveNeeded) {
            //  Move the user to the first alive and reachable Traveler server that has a local
            //  mail replica according to the cluster database.
            for (long newServerId : setClusterServerIds) {
              TravelerServerInfo tsi = TravelerServerInfo.findServerByLid(newServerId);

              if (null != tsi && tsi.isAlive() && tsi.isServerReachable()) {
                //  Move the user to this server
                int numMoved = moveUserToServer(ubrr.accountId, ubrr.serverId, tsi);
                if (0 < numMoved) {
                  countMoved += numMoved;
                  break;
                }
              }
            }
          }
        } finally {
          XLog.clearLoggingContext();
        }
      }

      // The inner check repeats the outer condition, so the "moved only" messages below are never
      // chosen; moves without a cache clear get the "cleared" or "no issues" text.
      if (0 < countMoved && 0 < countCacheCleared) {
        if (0 < countCacheCleared) {
          if ("*".equalsIgnoreCase(userId)) {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USERS_MOVED_AND_CLEARED",
                Integer.valueOf(countMoved), Integer.valueOf(countCacheCleared));
          } else {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USER_MOVED_AND_CLEARED");
          }
        } else {
          if ("*".equalsIgnoreCase(userId)) {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USERS_MOVED",
                Integer.valueOf(countMoved));
          } else {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USER_MOVED");
          }
        }
      } else {
        if (0 < countCacheCleared) {
          if ("*".equalsIgnoreCase(userId)) {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USERS_CLEARED",
                Integer.valueOf(countCacheCleared));
          } else {
            msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_USER_CLEARED");
          }
        } else {
          //  No issues found
          msg = MsgResource.getMessage("NTS_ADMN_BIND_VERIFYLOCALONLY_SUCCESS_NO_ISSUES");
        }
      }

      rc = 0; // SUCCESS
    } catch (Exception ex) {
      rc = printException(ex);
    } finally {
      if (null != msg) {
        printMessage(msg);
      }
    }

    return rc;
  }

  /**
   * Creation errors are ignored, since the account may already exist or have been created
   * concurrently. The cache lookup decides, returning -1 when no account exists.
   */
  private long createAccount() throws PersistenceException {
    try {
      CreateDefaultUser.createDefaultLazyAccount(userId);
    } catch (PersistenceException pe) {
      if (XLog.isLoggable(XLog.FINE)) {
        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Bind", "createAccount", 1486, 0, "Ignore Exception on creation: " + pe);
      }
    }

    return UserCacheManager.getInstance().getAccountId(userId);
  }

  @Override
  protected String getStatusMessage() {
    return MsgResource.getMessage("NTS_BIND_CHECKSITE_IN_PROGRESS", Integer.valueOf(checkSiteNumberUserCurrent),
        Integer.valueOf(checkSiteNumberUsersTotal));
  }

  @Override
  protected AbstractAddinCommand.Remoteability getRemoteability() {
    return AbstractAddinCommand.Remoteability.IndividualServer;
  }

  /**
   * The timeout is the status interval plus 10%, in milliseconds. For example, an interval of 30
   * gives 30 × 1100 = 33000 ms. The int product overflows for intervals above about 1.95 million.
   */
  @Override
  public long getRemoteTimeout() {
    int sleepTime = Configuration.NTS_TELL_COMMAND_STATUS_INTERVAL.getInt();
    //  Allow 10% beyond the status interval.
    return sleepTime * 1100;
  }
}
