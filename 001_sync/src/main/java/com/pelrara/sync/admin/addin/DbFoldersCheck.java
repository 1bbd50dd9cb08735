/*
 * Reports and repairs two kinds of folder problems: folders that have no name, and emails whose
 * folder is missing. Show gathers these records for one user, or for all users with "*", counts
 * them per account and prints a summary. RepairUser marks the user's cached account entry for a
 * null-folder check and then runs a nested PrimeSync for that user. RepairCount asks for up to a
 * given number of users with problems and repairs each in turn. process stores subCommand, userId
 * and maxCount in fields, which processShow, processRepairs and getStatusMessage then read;
 * normalizeUser fills the inherited dbInfo.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.NTSBadUserException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.MaxUsersWithFolderProblems;
import com.pelrara.sync.db.queries.NullFolderMappingsAllUsers;
import com.pelrara.sync.db.queries.NullFolderMappingsByUser;
import com.pelrara.sync.db.queries.NullFolderNamesAllUsers;
import com.pelrara.sync.db.queries.NullFolderNamesByUser;
import com.pelrara.sync.db.queries.SelectNameFromAccountID;
import com.pelrara.sync.dca.BackEndMonitor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DbFoldersCheck extends AbstractAddinCommand {

  /**
   * When true, processShow starts no status thread and prints no "Checking folders" or completion
   * lines.
   */
  boolean calledByDump = false;
  /**
   * Entries are upper-cased with Locale.ENGLISH, and process upper-cases its input the same way,
   * so the membership test ignores case and does not depend on the default locale.
   */
  private static final List<String> subCommands = new ArrayList<String>();

  static {
    subCommands.add("Show".toUpperCase(Locale.ENGLISH));
    subCommands.add("RepairUser".toUpperCase(Locale.ENGLISH));
    subCommands.add("RepairCount".toUpperCase(Locale.ENGLISH));
  }

  public DbFoldersCheck() {
    super("DbFoldersCheck",
          "NTS_HELP_DBFOLDERS_CHECK", 
          "NTS_HELP_DBFOLDERS_CHECK_USAGE");

    super.setDebugCommand(true);
  }
  /**
   * @param dumpIsCaller whether or not this command is called by a dump
   */
  public void setCalledByDump(boolean dumpIsCaller) {
    this.calledByDump = dumpIsCaller;
  }

  /**
   * userId holds all text after the subcommand; for RepairCount it is the count itself, and
   * getStatusMessage shows it as given.
   */
  String subCommand = null;
  String userId = null;
  int maxCount = 0;

  @Override
  public int process() {

    int rc = 0;
    
    try  {
      subCommand = nextParameter();  // Show, RepairUser or RepairCount
      userId = getAllRemainingParameters(); // rest of command

      // A missing or unknown subcommand, or no remaining text, prints usage and returns 1.
      if (null == subCommand ||
          !subCommands.contains(subCommand.toUpperCase(Locale.ENGLISH)) ||
          null == userId) {
        usage();
        rc = 1;
        return rc;
      }
      
      // the asterisk wildcard is only valid for the Show dbfolders check command
      if ("*".equalsIgnoreCase(userId) && !"Show".equalsIgnoreCase(subCommand)) {
        usage();
        rc = 1;
        return rc;
      }

      if ("Show".equalsIgnoreCase(subCommand)) {
        rc = processShow();
        return rc;
      }
      
      if ("RepairUser".equalsIgnoreCase(subCommand)) {
        rc = processRepair(userId);
        printMessage("");
        printMessage("Command DbFoldersCheck RepairUser " + userId + " complete.");
        return rc;
      }
      
      // Only RepairCount gets this far. Text that is not a number becomes 0, so "RepairCount 5"
      // repairs up to 5 users, while "RepairCount abc" or "RepairCount 0" ends in usage and rc 1.
      try {
        maxCount = Integer.parseInt(userId);
      } catch (NumberFormatException nfe) {
        maxCount = 0;
      }

      if (maxCount > 0) {
        rc = processRepairs();
        printMessage("");
        printMessage("Command DbFoldersCheck RepairCount " + maxCount + " complete.");
        return rc;
      }
      
      usage();
      rc = 1;
    } catch (Exception ex) {
      rc = printException(ex);
    }

    return rc;
  }
  /**
   * DbFoldersCheck Show command - this command reports on any folder problems.
   * @return return code
   */
  public int processShow() {
    StatusRunnable statusRunnable = null;
    // The status thread runs only for text output outside a dump; the finally block stops it even
    // on the early return 2.
    if (! calledByDump && isFormatText()) {
      statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);  // status thread
      ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
    }
    try {
      // Maps account id to per-folder counts: the NULL_FOLDERS key counts nameless folders, and
      // every other key is a folder value from a folderless email, mapped to its number of emails.
      Map<Long, Map<String, Integer>> resultsMap = new HashMap<Long, Map<String, Integer>>();
      final String NULL_FOLDERS = "FoldersNamedNull"; // key counting the folders that have no name
      
      if (!"*".equalsIgnoreCase(userId)) {
        // Resolves the user into dbInfo; if dbInfo stays unset, NTS_ADMN_504 is printed and 2 is
        // returned.
        normalizeUser( userId, null, dbInfo, false, false);
        if ( ! dbInfo.isSet() ) {
          printMessage(MsgResource.getMessage("NTS_ADMN_504", 
             this.getInputCommand(), userId));
          return 2;
        }
      }

      if (! calledByDump) {
        printMessage("Checking folders for " + userId + ".");
      }

      List<BackEndMonitor.FolderlessEmail> folderlessEmails = new ArrayList<BackEndMonitor.FolderlessEmail>();
      List<BackEndMonitor.NamelessFolder> namelessFolders = new ArrayList<BackEndMonitor.NamelessFolder>();

      if ("*".equalsIgnoreCase(userId)) {
        folderlessEmails.addAll(NullFolderMappingsAllUsers.getArrayList());
        namelessFolders.addAll(NullFolderNamesAllUsers.getArrayList());
      } else {
        long acctId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
        folderlessEmails.addAll(NullFolderMappingsByUser.getArrayList(acctId));
        namelessFolders.addAll(NullFolderNamesByUser.getArrayList(acctId));
      }

      if (! namelessFolders.isEmpty()) {
        // Adds 1 to the account's NULL_FOLDERS count; the inner map is put back because it may
        // have just been created. Two nameless folders for account 7 give
        // {7={FoldersNamedNull=2}}.
        for (BackEndMonitor.NamelessFolder namelessFolder : namelessFolders) {
          Long accountId = Long.valueOf(namelessFolder.accountId);
          Map<String, Integer> folderCounts = resultsMap.get(accountId);
          if (null == folderCounts) {
            folderCounts = new HashMap<String, Integer>();
          }
          Integer nullFolderCount = folderCounts.get(NULL_FOLDERS);
          if (null == nullFolderCount) {
            nullFolderCount = Integer.valueOf(1);
          } else {
            nullFolderCount =  Integer.valueOf(nullFolderCount.intValue() + 1);
          }

          folderCounts.put(NULL_FOLDERS, nullFolderCount);
          resultsMap.put(accountId, folderCounts);
        }
      }

      if (! folderlessEmails.isEmpty()) {
         // Adds 1 under each email's folder value for its account. Three emails for account 7 in
         // folder "A" and one in "B" add A=3 and B=1 to account 7's map.
         for (BackEndMonitor.FolderlessEmail folderlessEmail : folderlessEmails) {
           // folder id -100 is skipped
           if (String.valueOf(-100).equals(folderlessEmail.folder)) {
             continue;
           }
           Long accountId = Long.valueOf(folderlessEmail.accountId);
           Map<String, Integer> folderCounts = resultsMap.get(accountId);
           if (null == folderCounts) {
             folderCounts = new HashMap<String, Integer>();
           }
           String folder = folderlessEmail.folder;
           Integer emailCount = folderCounts.get(folder);
           if (null == emailCount) {
             emailCount = Integer.valueOf(1);
           } else {
             emailCount = Integer.valueOf(emailCount.intValue() + 1);
           }

           folderCounts.put(folder, emailCount);
           resultsMap.put(accountId, folderCounts);
         }
      }

      if (! resultsMap.isEmpty()) {
        Set<Long> keys = resultsMap.keySet();
        // For "*", the number of map keys is the number of distinct accounts that have either kind
        // of problem.
        if ("*".equalsIgnoreCase(userId)) {
          printMessage("There are " + keys.size() + " users with folder problems");
        }
        Iterator<Long> iter = keys.iterator();
        int totalNullFolders = 0;
        int totalEmails = 0;
        while (iter.hasNext()) {
          StringBuilder sbOut = new StringBuilder(50);
          Long accountId = iter.next();
          // Looks up the login name for the account id, for display only.
          SelectNameFromAccountID.ResultRow rr = SelectNameFromAccountID.getOneRow(accountId);
          String userName = rr.loginName;

          Map<String, Integer> folderCounts = resultsMap.get(accountId);
          Integer nullFolderCount = folderCounts.get(NULL_FOLDERS);

          if (null != nullFolderCount) {
            totalNullFolders += nullFolderCount.intValue();
            sbOut.append("  ").append(userName).append(" has ").append(nullFolderCount).append(" folder(s) with no name\n");
            // Removing the nameless-folder key leaves only missing folders in the map. For
            // {FoldersNamedNull=2, A=3, B=1} this prints 2 nameless folders, then "2 missing
            // folder(s)", and adds 4 to totalEmails.
            folderCounts.remove(NULL_FOLDERS);
          }
          if (! folderCounts.isEmpty()) {
            sbOut.append("  ").append(userName).append(" has ").append(folderCounts.size()).append(" missing folder(s)\n");
            Set<String>folders = folderCounts.keySet();
            Iterator<String> iterFolders = folders.iterator();
            while (iterFolders.hasNext()) {
              String folderName = iterFolders.next();
              Integer emailCount = folderCounts.get(folderName);
              totalEmails += emailCount.intValue();
              sbOut.append("     folder UNID '").append(folderName).append("' has ").append(emailCount).append(" email(s)\n");
            }
          }
          printMessage(sbOut.toString());
        }
        // Totals are summed over every account printed above.
        printMessage("There are a total of " + totalNullFolders + " folder(s) with no name, and " + totalEmails + " email(s) missing folders.");
      } else {
          printMessage("No folder problems were found.");
      }

      if (! calledByDump) {
        printMessage("");
        printMessage("Command DbFoldersCheck Show complete.");
      }
    } catch (PersistenceException e) {
      return printException(e);
    } catch (NTSBadUserException ntsBadUserEx) {
      // An unknown user is logged at INFO level and gives return code 2, as an unresolved user
      // does above.
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo( "com.pelrara.sync.admin.addin",
            "DbFoldersCheck", "processShow", 310, 0, ntsBadUserEx);
      }
      return 2;
    } finally {
      if (null != statusRunnable) { 
        statusRunnable.shutdown(10000L);
      }
    }

    return 0;  // if we're here, things are good, and we return
  }

  private int processRepairs() throws PersistenceException {
    // Repairs run one user at a time. A failure prints that user's return code and the loop goes
    // on, so this method returns 0 even when some repairs fail.
    List<MaxUsersWithFolderProblems.ResultRow> users = MaxUsersWithFolderProblems.getArrayList(maxCount);
    if (null != users && !users.isEmpty()) {
      printMessage("Found " + users.size() + " users with folder problems");
      Iterator<MaxUsersWithFolderProblems.ResultRow> iter = users.iterator();
      while (iter.hasNext()) {
        MaxUsersWithFolderProblems.ResultRow user = iter.next();
        int rc = processRepair(user.loginName);
        if (rc != 0) {
          printMessage("The repair for user " + user.loginName + " failed: " + getReturnCodeString(rc));
        }
      }
    } else {
      printMessage("No folder problems were found.");
      return 0;
    }
    return 0;
  }
  /**
   * Flags the user for a null folder check and runs PrimeSync for the user.
   * 
   * @return int return code
   */
  private int processRepair(String loginName) {
    try {
      // dbInfo is cleared in the finally block after each call, so in the RepairCount loop each
      // user is resolved into an empty dbInfo.
      normalizeUser( loginName, null, dbInfo, false, false);
      if ( ! dbInfo.isSet() ) {
        printMessage(MsgResource.getMessage("NTS_ADMN_504", 
           this.getInputCommand(), loginName));
        return 2;
      }

      UserCacheManager.AccountIdCached accountIdCache = null;
      accountIdCache = UserCacheManager.getInstance().
              getAccountIdCached(dbInfo.getTravelerUser());

      // The flag is set and PrimeSync runs only when a cached entry exists with an account id
      // other than -1; otherwise nothing is done and 0 is returned.
      if (null != accountIdCache && -1 != accountIdCache.accountId) {
        accountIdCache.setCheckForNullFolders(true);
        
        PrimeSyncCommand primeSync = new PrimeSyncCommand();
        // Builds the command text "PrimeSync <loginName>" and runs it with this command's locale
        // and output stream, in text format.
        StringBuilder sbCmd = new StringBuilder("PrimeSync");
        sbCmd.append(' ').append(loginName);
        
        // the nested PrimeSync runs with its audit disabled
        primeSync.disableAudit();
        primeSync.execute(sbCmd, locale, getOutputStream(), "text"); // priming
      }
    } catch (NTSBadUserException ntsBadUserEx) {
      if (XLog.isLoggable(XLog.INFO)) {
        XLog.zIMPLinfo( "com.pelrara.sync.admin.addin",
            "DbFoldersCheck", "processRepair", 371, 0, ntsBadUserEx);
      }
      return 2;
    } catch (PersistenceException persistenceEx) {
      // A persistence failure is logged when SEVERE logging is on and is then reported as a
      // failed repair.
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror( "com.pelrara.sync.admin.addin",
            "DbFoldersCheck", "processRepair", 376, 0, persistenceEx);
      }
      return printException(persistenceEx);
    } finally {
      // Runs after every repair attempt, whether it succeeded, failed or returned early.
      Dispatch.destroyDispatchThreadData(); // release the dispatch thread data
      dbInfo.clear();
    }

    return 0;
  }
  /**
   * Gets the status message used by progress thread
   * @see com.pelrara.sync.admin.addin.AbstractAddinCommand#getStatusMessage()
   */
  @Override
  protected String getStatusMessage() {
    // Built from the subCommand and userId fields set in process, so it shows the command as
    // typed, for example "Show *".
    return MsgResource.getMessage("NTS_DBFOLDERS_CHECK_IN_PROGRESS", subCommand, userId);
  }

  @Override
  protected com.pelrara.sync.admin.addin.AbstractAddinCommand.Remoteability getRemoteability() {
    return Remoteability.Any;
  }
}
