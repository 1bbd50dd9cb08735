/*
 * Moves a server's local Derby sync store into the enterprise pool database in one ordered run
 * driven by migrate(): an optional defrag, server id setup, field names, per-user data, leftover
 * banned security records, purges of the remaining tables, client versions and invitee status.
 * Each user is copied by a MigrationRunnable queued on the PS thread pool. The calling thread
 * waits until no PS threads remain, then turns the static users and errorUsers counters, which the
 * runnables bump through incrementCount, into a failure percentage. Within one user, old Derby ids
 * are replaced by fresh ServerUIDManager ids, and the device and record maps must be built before
 * the steps that translate references through them. Derby rows are deleted as they are copied,
 * which is what lets several select loops advance.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Action.ActionConversion;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.MainTask;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.db.queries.AISInsert;
import com.pelrara.sync.db.queries.ClientVersionInsert;
import com.pelrara.sync.db.queries.ClientVersionSelectAllExceptFileImage;
import com.pelrara.sync.db.queries.InsertAccount;
import com.pelrara.sync.db.queries.InsertBannedDocFull;
import com.pelrara.sync.db.queries.InsertBinding;
import com.pelrara.sync.db.queries.InsertCalInstanceMap;
import com.pelrara.sync.db.queries.InsertFieldName;
import com.pelrara.sync.db.queries.InsertFilterData;
import com.pelrara.sync.db.queries.InsertGudRecordEx;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertGuidMappingInsertLong;
import com.pelrara.sync.db.queries.InsertInvMap;
import com.pelrara.sync.db.queries.InsertListener;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.InsertSecurityRecord;
import com.pelrara.sync.db.queries.InsertSyncTimestamp;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolder;
import com.pelrara.sync.db.queries.InsertTsGlobalLIDOnly;
import com.pelrara.sync.db.queries.InviteeStatusInsert;
import com.pelrara.sync.db.queries.MigrateDeleteAccount;
import com.pelrara.sync.db.queries.MigrateDeleteClientVersion;
import com.pelrara.sync.db.queries.MigrateDeleteRecordMap;
import com.pelrara.sync.db.queries.MigrateDeleteSecRecord;
import com.pelrara.sync.db.queries.MigrateDeleteTSGudRecordEx;
import com.pelrara.sync.db.queries.MigrateDeleteTsSyncTs;
import com.pelrara.sync.db.queries.MigratePurgeTable;
import com.pelrara.sync.db.queries.MigrateSelect40TSSyncTS;
import com.pelrara.sync.db.queries.MigrateSelectAIS;
import com.pelrara.sync.db.queries.MigrateSelectBanneddoc;
import com.pelrara.sync.db.queries.MigrateSelectCalInstanceMap;
import com.pelrara.sync.db.queries.MigrateSelectClientVersions;
import com.pelrara.sync.db.queries.MigrateSelectFieldName;
import com.pelrara.sync.db.queries.MigrateSelectFieldNameId;
import com.pelrara.sync.db.queries.MigrateSelectGudEx;
import com.pelrara.sync.db.queries.MigrateSelectGuidMap;
import com.pelrara.sync.db.queries.MigrateSelectInvMap;
import com.pelrara.sync.db.queries.MigrateSelectInviteeStatus;
import com.pelrara.sync.db.queries.MigrateSelectNames;
import com.pelrara.sync.db.queries.MigrateSelectPush;
import com.pelrara.sync.db.queries.MigrateSelectRemaining20SecRecords;
import com.pelrara.sync.db.queries.MigrateSelectSecRecords;
import com.pelrara.sync.db.queries.MigrateSelectSendMail;
import com.pelrara.sync.db.queries.MigrateSelectTSGudTS;
import com.pelrara.sync.db.queries.MigrateSelectTSRecordMap;
import com.pelrara.sync.db.queries.MigrateSelectTsFilters;
import com.pelrara.sync.db.queries.MigrateSelectTsSyncFolder;
import com.pelrara.sync.db.queries.SelectTsGlobalByName;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.db.queries.SendMailInsertFull;
import com.pelrara.sync.db.queries.UpdateRecordMappingMigrateFolderGudRec;
import com.pelrara.sync.db.schema.DefraggerCaller;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.hadr.LoadBalancerConstants;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.TravelerReplicaInfo;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.ThreadPool;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MigrateDerbyToEnterprise {
  /**
   * Checked first by consoleMessage; nothing in this class assigns it, so it stays null unless set
   * from elsewhere.
   */
  private static AbstractAddinCommand addinCommand = null;

  /**
   * Assigned in migrate once MainTask.getInstance succeeds; while it is null, and addinCommand is
   * null too, messages reach only the FINEST log.
   */
  private static MainTask mainTask = null;

  /**
   * Eagerly created single instance; MigrationRunnable is an inner class, so every worker reads
   * heartLID from this object.
   */
  private static MigrateDerbyToEnterprise instance = new MigrateDerbyToEnterprise();

  public static MigrateDerbyToEnterprise getInstance() {
    return instance;
  }

  /**
   * Sends the message to the first available sink in this order: the addin command, the main task
   * console, then a FINEST log entry. If no sink is set and FINEST is off, the message is dropped.
   */
  private static void consoleMessage(String message) {
    if (null != addinCommand) {
      addinCommand.printMessage(message);
    } else if (null != mainTask) {
      mainTask.consoleMessage(message);
    } else if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "consoleMessage", 120,
          0, message);
    }
  }

  /**
   * Transfers the local Derby data into the enterprise database: field names, all user data,
   * remaining banned security records, client versions and invitee status. The local database is
   * defragmented first unless prevented by configuration or done within the last week.
   * 
   * @return boolean, true if the share of users that failed to transfer is within the configured
   *         threshold.
   * @throws ComponentNotStartedException
   * @throws ClassNotFoundException
   * @throws InstantiationException
   * @throws IllegalAccessException
   * @throws SQLException
   */
  public boolean migrate() throws SQLException, IllegalAccessException, InstantiationException,
      ClassNotFoundException, ComponentNotStartedException {
    // OreDB caches are cleared before any field id lookups, because convertFieldName and
    // migrateTsGudTS call OreDB.getFieldID later in this run.
    OreDB.clearCaches();

    // Derby must be up before any Migrate* select runs. It is shut down only at the very end of
    // migrate, after client versions and invitee status are copied.
    SimpleDerbyManager.init();

    // Configuration can switch the defrag off. The last-defrag check below can also switch it off,
    // but it can never switch it on.
    boolean shouldDefrag = !Configuration.NTS_MIGRATION_PREVENT_DEFRAG.getBoolean();
    try {
      // The Derby executer becomes this thread's default only so that DefragCommand reads and
      // defragments the local database. It is reset in the defrag finally block and again right
      // after, so the later enterprise work does not run on it.
      StatementExecuter.setThreadDefaultStatementExecuter(SimpleDerbyStatementExecuter.getExecuter());
      // Parsed with Timestamp.valueOf, so the stored text must be in JDBC timestamp form. A parse
      // failure lands in the catch below and leaves shouldDefrag unchanged. For example, a defrag
      // three days ago falls after weekAgo, so no defrag is done; one eight days ago falls before
      // it, so the defrag goes ahead.
      String lastDefrag = DefragCommand.getLastDefrag();
      if (lastDefrag != null) {
        Date lastDefragDate = new Date(Timestamp.valueOf(lastDefrag).getTime());
        Calendar lastDefragCal = Calendar.getInstance();
        Calendar weekAgo = Calendar.getInstance();
        weekAgo.add(Calendar.WEEK_OF_YEAR, -1);
        lastDefragCal.setTime(lastDefragDate);
        if (weekAgo.before(lastDefragCal)) {
          consoleMessage("Last defrag is within one week, so will not defrag before migration");
          shouldDefrag = false;
        }
      }
    } catch (Exception e) {
      // A failure while checking the last defrag is only logged and never stops the migration.
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrate", 175,
            0, "Exception caught checking LAST DEFRAG", e);
      }
    }
    if (shouldDefrag) {
      try {
        consoleMessage("Defragmenting local database to prepare for migration");
        DefragCommand defragCommand = new DefragCommand();
        // Defrag errors are logged and the migration carries on without a defragmented database.
        defragCommand.execute(false);
      } catch (Exception e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrate", 189,
              0, "Error defragging", e);
        }
      } finally {
        StatementExecuter.resetThreadDefaultStatementExecuter();
      }
    }
    // Reset again because the defrag branch, with its own finally block, may have been skipped.
    StatementExecuter.resetThreadDefaultStatementExecuter();
    // heartLID must be known before any MigrationRunnable starts, since bindUser and migratePush
    // write it into new rows. ServerUIDManager is initialized here, before migrateFieldNames and
    // the workers call getUID.
    heartLID = calculateHeartBeatLID();
    ServerUIDManager.initialize(heartLID, DominoConfig.getServerName());

    try {
      // Any Throwable is swallowed, so a missing main task never blocks the migration.
      mainTask = MainTask.getInstance();
    } catch (Throwable t) {
      // Without a MainTask, console messages only go to the log
    }

    // Field names are inserted before any user is queued, so they exist before the workers start.
    migrateFieldNames();

    // Returns -1 when a worker set abortUserMigration, otherwise 0 to 100. It does not return
    // until every queued worker has finished.
    int failPercent = migrateUsersFromAccountTable();
    if (failPercent == -1) {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrate", 223,
            0,
            "Database transaction error occured. Traveler startup will be aborted.  Fix the database issue, and restart to reattempt migration.");
      }
      // fail 100% if the transaction log is full
      failPercent = 100;
    }
    boolean retval;
    // Strictly greater than the threshold fails. For example, with a threshold of 10, a result of
    // 10 passes and a result of 11 aborts startup.
    if (failPercent > Configuration.NTS_MIGRATION_FAIL_THRESHOLD.getInt()) {
      consoleMessage(failPercent
          + "% of the users were unable to be successfully transferred.  "
          + "Traveler startup will be aborted.  Fix any known issues, and restart to reattempt migration.");
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrate", 234,
            0, failPercent, Configuration.NTS_MIGRATION_FAIL_THRESHOLD
                .getInt());
      }
      retval = false;
    } else {
      // Leftover banned security records are moved only on the success path.
      migrateBannedUsers();
      retval = true;
      consoleMessage("Transfer has completed successfully.  Traveler will now start in HADR mode.");
      // The finished flag is persisted only when the failure share is within the threshold, so a
      // failed run leaves it unset.
      Configuration.NTS_MIGRATION_FINISHED.setValue(true, true);
    }

    // Purge any remaining tables previously handled by Defragger
    for (String table : DefraggerCaller.TABLENAMES) {
      try {
        MigratePurgeTable.execute(table);
      } catch (PersistenceException pe) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrate", 255,
              0, "exception caught purging table " + table, pe);
        }
      }
    }
    // Client versions and invitee status are copied on both outcomes, before Derby is shut down.
    migrateClientVersions();
    migrateInviteeStatus();

    SimpleDerbyManager.shutdown();
    return retval;
  }

  /**
   * Copies installer images from Derby into the enterprise table, skipping any type and version
   * pair already present. Each Derby row is deleted whether it was inserted or skipped.
   */
  private void migrateClientVersions() throws PersistenceException {
    // Keys built from the enterprise rows, without their file images, so existing versions can be
    // detected without loading the images.
    Set<String> existingClients = new HashSet<String>();
    ClientVersionSelectAllExceptFileImage.ResultRow[] rrs = ClientVersionSelectAllExceptFileImage.getArray();
    for (ClientVersionSelectAllExceptFileImage.ResultRow rr : rrs) {
      existingClients.add(clientVersionHash(rr.clientType, rr.version));
    }
    MigrateSelectClientVersions.ResultRow[] mrrs;
    // The repeat condition is the batch size, not emptiness: a batch of one or zero rows ends the
    // loop.
    do {
      mrrs = MigrateSelectClientVersions.getArray();
      for (MigrateSelectClientVersions.ResultRow rr : mrrs) {
        if (existingClients.contains(clientVersionHash(rr.clientType, rr.version))) {
          consoleMessage("Traveler Pool already has a client with version: " + rr.version);
        } else {
          consoleMessage("Adding Client Installation Files (" + rr.version + ") to Database.");
          ClientVersionInsert.execute(rr.clientType, rr.version, rr.assignmentlist, rr.defaultstate,
              rr.fileImage);
        }
        MigrateDeleteClientVersion.execute(rr.clientType, rr.version);
      }
    } while (mrrs.length > 1);
  }

  /**
   * Plain concatenation of type and version, for example type 2 and version "9.0.1" give "29.0.1".
   * Both the existing set and the Derby rows use this same key.
   */
  private String clientVersionHash(int clientType, String version) {
    return clientType + version;
  }

  /**
   * Server identity written into bindings and push listeners. It is 0 until migrate calls
   * calculateHeartBeatLID.
   */
  long heartLID = 0;

  /**
   * Reads the global row for this server name from the enterprise database. If there is none, it
   * inserts one holding ServerUIDManager's server uid and returns that, so repeated runs reuse the
   * stored lid.
   */
  private long calculateHeartBeatLID() throws PersistenceException {
    String serverName = DominoConfig.getServerName();
    SelectTsGlobalByName.ResultRow rr = SelectTsGlobalByName.getOneRow(serverName);
    if (rr == null) {
      long lid = ServerUIDManager.getServerUid(serverName);
      InsertTsGlobalLIDOnly.execute(serverName, lid);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
            "calculateHeartBeatLID", 337, 0, lid);
      }
      return lid;
    }
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "calculateHeartBeatLID",
          340, 0, rr.lid);
    }
    return rr.lid;
  }

  /**
   * Moves the security records that remain after user migration, which covers records left for
   * users with no account copied, and registers their devices through a single
   * NSFtoEnterpriseMigration instance.
   */
  private static void migrateBannedUsers() throws PersistenceException {
    NSFtoEnterpriseMigration adminMigration = new NSFtoEnterpriseMigration();

    MigrateSelectRemaining20SecRecords.ResultRow[] rrs;
    // Ends only when the select returns nothing. Each processed row is deleted below, so deleting
    // is what lets the loop progress.
    while (true) {
      rrs = MigrateSelectRemaining20SecRecords.getArray();
      if (rrs.length == 0)
        break;

      try {
        // Each fetched batch is inserted inside one transaction and committed as a unit.
        TransactionManager.startTransaction();
        for (MigrateSelectRemaining20SecRecords.ResultRow rr : rrs) {
          try {
            InsertSecurityRecord.execute(rr.userId, rr.deviceId, rr.smsAddress, rr.nonce,
                rr.securityAppFlag, rr.creationTime, rr.requestTime, rr.executionTime,
                rr.securityAppFailed, rr.securityReason, rr.requester, rr.approvalFlag,
                rr.approver, rr.approvalTime);
            // Account ids are passed as 0 because these records are not tied to a migrated
            // account.
            adminMigration.migrateDevice(rr.userId, 0, 0, rr.deviceId);
          } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
                  "migrateBannedUsers", 383, 0,
                  "Item already exists, skipping for " + rr.userId + " and " + rr.deviceId);
            }
          } catch (Exception adminEx) {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
                  "migrateBannedUsers", 387, 0,
                  "Unable to transfer banned NSF record for user " + rr.userId + " with device "
                      + rr.deviceId);
            }
          }
          // The Derby row is deleted even when its copy failed, so a bad row is not fetched again.
          MigrateDeleteSecRecord.execute(rr.userId, rr.deviceId);
        }

        TransactionManager.commitTransaction();
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrateBannedUsers",
              397, 0, e);
        }
      } finally {
        TransactionManager.rollbackTransaction();
      }
    }
    // These admin steps run once after all records are handled; cleanup(true) is used here, while
    // each worker calls cleanup(false).
    adminMigration.deleteRemaining();
    adminMigration.MigrateDefaultSettings();
    adminMigration.MigrateApprovedApplications();
    adminMigration.cleanup(true);
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrateBannedUsers",
          361, 0, "successfully completed");
    }
  }

  /**
   * Queues one MigrationRunnable per distinct login name and then blocks until the PS pool is
   * idle. Returns -1 on abort, otherwise the integer failure percentage.
   */
  private int migrateUsersFromAccountTable() throws PersistenceException {
    try {
      // The PS cap is the DB pool step interval minus 5, capped at the primesync thread count,
      // with a minimum of 5. For example, a step of 30 with primesync 50 gives 25, and a step of 8
      // gives 3, which is raised to 5.
      int maxThreadsAllowed = Configuration.NTS_DB_POOL_STEP_INTERVAL.getInt() - 5;
      if (maxThreadsAllowed > Configuration.NTS_THREADS_PRIMESYNC.getInt()) {
        maxThreadsAllowed = Configuration.NTS_THREADS_PRIMESYNC.getInt();
      }
      ThreadPool.getInstance().setMaxThreads(ThreadPool.THREAD_TYPE_PS,
          maxThreadsAllowed < 5 ? 5 : maxThreadsAllowed);
      // get user list
      MigrateSelectNames.ResultRow[] rrs = MigrateSelectNames.getArray();
      // With no users the result is 0, and the finally block below still restores the PS thread
      // limit.
      if (rrs.length == 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
              "migrateUsersFromAccountTable", 432, 0,
              "No users to transfer");
        }
        return 0;
      }
      consoleMessage("Traveler will now transfer the existing " + rrs.length
          + " users into the HADR Pool");
      long startTime = 0L;
      // Login names already queued. A repeated name keeps the first account's row; later accounts
      // are never queued, so their Derby rows are not deleted by this run.
      Set<String> names = new HashSet<String>();
      for (MigrateSelectNames.ResultRow rr : rrs) {
        // Checked only before each user is queued, so users already queued keep running. Returning
        // -1 skips the wait loop, but the finally block still restores the thread limit.
        if (abortUserMigration) {
          consoleMessage(
              "User migration to HADR pool is being stopped because the transaction log for the database is full.  You will need to stop the Domino server, increase the values of your database log file parameters and try again.");
          return -1;
        }
        if (!names.contains(rr.loginName)) {
          // Queuing is asynchronous, so users counts only workers that have already finished.
          startMigrationForUser(rr);
          names.add(rr.loginName);
        } else {
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
                "migrateUsersFromAccountTable", 455, 0,
                "Multiple accounts for user " + rr.loginName + ", so using the first account.");
          }
        }
        // Milliseconds divided by 65536 change about every 65.5 seconds. The first pass always
        // prints because startTime starts at 0, and after that a line is printed whenever the
        // quotient moves on.
        long endTime = System.currentTimeMillis() / 65536;
        if (endTime > startTime) {
          startTime = endTime;
          consoleMessage(users + "/" + rrs.length + " Users' Sync Data has been transferred");
        }
      }

      // Polls once a second until no PS thread is allocated, which is the only sign here that
      // every queued worker has finished.
      int countPS = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_PS);
      int count = 0;
      while (countPS > 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
              "migrateUsersFromAccountTable", 471, 0, "countPS="
                  + countPS);
        }
        // count starts at 0, so the remaining count is printed on the first poll and then about
        // every 60 seconds.
        if (0 == (count % 60)) {
          consoleMessage(countPS + " users remaining.");
          count = 0;
        }
        count++;
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
                "migrateUsersFromAccountTable", 488, 0, e);
          }
        }
        countPS = ThreadPool.getInstance().getAllocatedThreadCount(ThreadPool.THREAD_TYPE_PS);
      }
    } finally {
      // Restores the normal PS limit on every exit, including the -1 return and exceptions.
      ThreadPool.getInstance().setMaxThreads(ThreadPool.THREAD_TYPE_PS,
          Configuration.NTS_THREADS_PRIMESYNC.getInt());
    }
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
          "migrateUsersFromAccountTable", 501, 0,
          "Users=" + users, "ErrorUsers=" + errorUsers);
    }
    // Integer division truncates. For example, 3 errors and 97 successes give 300 / 100 = 3, and 1
    // error among 150 users gives 100 / 150 = 0.
    return (errorUsers * 100) / (errorUsers + users);
  }

  /**
   * Static counters shared by all workers. They change only through incrementCount and are never
   * reset in this class.
   */
  private static int errorUsers = 0;
  private static int users = 0;
  /**
   * Set by a worker when it hits the error code checked in migrateUser, and read by the queuing
   * loop before each user. It is static, so once set it stays set in this class.
   */
  protected static boolean abortUserMigration = false;

  /**
   * Synchronized on the class because workers on several pool threads report at the same time.
   */
  public static synchronized void incrementCount(boolean success) {
    if (success) {
      users++;
    } else {
      errorUsers++;
    }
  }

  /**
   * Copies one Derby account and all its dependent rows under a new enterprise account id. It is
   * an inner class so that bindUser and migratePush can read the outer heartLID.
   */
  public class MigrationRunnable implements Runnable {
    private final MigrateSelectNames.ResultRow userResultRow;
    /**
     * One admin migration helper per user, cleaned up with cleanup(false) when the run ends.
     */
    private final NSFtoEnterpriseMigration adminMigration = new NSFtoEnterpriseMigration();

    public MigrationRunnable(MigrateSelectNames.ResultRow rr) {
      userResultRow = rr;
    }

    @Override
    public void run() {
      // The result is always counted, whether the copy succeeded or failed.
      boolean success = migrateUser();
      incrementCount(success);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog
            .zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable", "run",
                537, 0, success);
      }
    }

    /**
     * Returns true only when every step ran and the Derby account row was deleted. Any exception
     * leaves the result false, and the Derby account row stays in place.
     */
    private boolean migrateUser() {
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLentering("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
            "migrateUser", 547, 0, userResultRow.loginName,
            userResultRow.accountId);
      }
      long newaccid = 0;
      boolean success = false;
      try {
        // The lookup by login name in the enterprise pool decides between reusing an existing
        // account and creating a new one.
        SelecttsAccountIDFromName.ResultRow r = SelecttsAccountIDFromName
            .getOneRow(userResultRow.loginName);
        if (r != null) {
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateUser", 555, 0, userResultRow.loginName
                    + " already exists within this pool.  Skipping transfer this user's sync data.");
          }
          // An existing account is reused as is: none of this user's Derby data is copied, yet the
          // Derby account row is still deleted and the user counts as a success.
          newaccid = r.tsAccountID;
        } else {
          // Create user
          newaccid = ServerUIDManager.getUID();

          // The new account starts with an invalid replica id and 0 in the last column. The Derby
          // last time and failed values are carried over.
          InsertAccount.execute(newaccid, userResultRow.loginName, userResultRow.lastTime,
              userResultRow.failed, TravelerReplicaInfo.INVALID_REPLICA_ID, 0);

          // Fetch and convert gudRecords
          Map<Long, Long> gudMap = migrateTsGudTS(newaccid, userResultRow.accountId);

          // Fetch and convert the user's security records
          migrateSecRecords(userResultRow.loginName);

          // Fetch and convert devices, need to construct a device map indexed by device Id
          // note: will migrate first valid device for each deviceName
          Map<Long, Long> devMap = migrateDevices(newaccid, userResultRow.accountId,
              userResultRow.loginName);
          // Fetch and convert record map
          migrateTsRecordMap(newaccid, userResultRow.accountId, devMap, gudMap);
          // Migrate sendMail
          migrateSendMail(newaccid, userResultRow.accountId, devMap);
          // Migrate calinstanceMap
          migrateCalInstanceMap(newaccid, userResultRow.accountId, devMap);
          // Migrate Push data
          migratePush(newaccid, userResultRow.accountId, devMap);
          // The device map is dropped only after all four device-keyed steps have used it.
          // migratePush also empties it as it goes, which is why it must come last of the four.
          devMap = null; // gc

          // Migrate GudRecordEx
          migrateGudRecordEx(newaccid, userResultRow.accountId, gudMap);
          // Migrate GuidMap
          migrateGuidMap(newaccid, userResultRow.accountId, gudMap);
          // The record map is released after the record extensions and GUID mappings are
          // translated through it; later steps need no id translation.
          gudMap = null; // gc

          // Migrate filter data
          migrateTsFilters(newaccid, userResultRow.accountId);

          // Migrate sync timestamp folders with converted field ids
          migrateTsSyncTimestampFolder(newaccid, userResultRow.accountId);

          // Migrate InvMap
          migrateInvMap(newaccid, userResultRow.accountId);

          // Migrate the user's admin records
          adminMigration.migrateUser(userResultRow.loginName, newaccid, userResultRow.accountId);

          // Migrate banned doc
          migrateBannedDoc(newaccid, userResultRow.accountId);

          // Migrate AIS
          migrateAIS(newaccid, userResultRow.accountId);

          // The binding is written last, so an account is bound only after all its copy steps
          // completed without an exception.
          bindUser(newaccid);
        }
        // Delete migrated users's data from account table
        MigrateDeleteAccount.execute(userResultRow.accountId);
        success = true;
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog
              .zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                  "migrateUser", 612, 0, userResultRow.loginName,
                  newaccid);
        }
      } catch (PersistenceException pe) {
        // This error code is the one case that stops the whole user migration: the flag makes
        // migrateUsersFromAccountTable stop queuing and return -1. Other persistence errors only
        // fail this user.
        if (pe.getErrorCode() == -964) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateUser", 618, 0,
                "Database Exception while migrating user: " + userResultRow.loginName, pe);
          }
          MigrateDerbyToEnterprise.abortUserMigration = true;
        } else {
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateUser", 623, 0, "Exception migrating user: "
                    + userResultRow.loginName
                    + ", Transfer will continue; You may need to perform a 'tell traveler reset * "
                    + userResultRow.loginName + "' when migration completes.", pe);
          }
        }
      } catch (Exception ne) {
        if (XLog.isLoggable(XLog.WARNING)) {
          XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateUser", 630, 0, "Exception migrating user: "
                  + userResultRow.loginName
                  + ", Transfer will continue; You may need to perform a 'tell traveler reset * "
                  + userResultRow.loginName + "' when migration completes.", ne);
        }
      } finally {
        // Runs on every path, so the helper is cleaned up even after a failed copy.
        adminMigration.cleanup(false);
      }
      return success;
    }

    /**
     * Binds the new account to this server under the monitor key, with a bind time from
     * LoadBalancer moved by the heartbeat to the database clock, and the current schema version.
     */
    private void bindUser(long newaccid) throws PersistenceException {
      InsertBinding.execute(newaccid, LoadBalancerConstants.MONITOR_KEY, heartLID, Heartbeat.getInstance()
          .databaseTSInFuture(LoadBalancer.getBindTime()), DBSchemaConstants.CURRENTVERSION
          .getLongVersion());
    }

    /**
     * Copies each Derby record mapping whose device and record both have new ids, committing in
     * groups of 50. Insert failures are logged per row and do not stop the loop.
     */
    private void migrateTsRecordMap(long newaccid, long accountId, Map<Long, Long> devMap,
        Map<Long, Long> gudMap) throws PersistenceException {
      MigrateSelectTSRecordMap.ResultRow[] rrs;
      rrs = MigrateSelectTSRecordMap.getArray(accountId);
      if (rrs.length == 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateTsRecordMap", 668, 0, "None to transfer");
        }
        return;
      }
      try {
        TransactionManager.startTransaction();
        int i = 0;
        for (MigrateSelectTSRecordMap.ResultRow rr : rrs) {
          // A row is copied only when both its device and its record were mapped; a row with an
          // unknown record is logged and dropped.
          if (devMap.containsKey(rr.deviceid)) {
            long newdevid = devMap.get(rr.deviceid);
            if (gudMap.containsKey(rr.gudrecordid)) {
              long newgud = gudMap.get(rr.gudrecordid);
              // Note: that if the folder has been purged in the derby DB the GUD rec will not
              // exist
              Long newFolderGud = gudMap.get(rr.folderGudRecordId);
              // Each call goes through the shared cache in convertFieldName, so repeated types
              // cost one lookup per run.
              long convertType = convertFieldName(rr.typeFieldId);
              if (newFolderGud == null) {
                if ((rr.folderGudRecordId != 0)) {
                  if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.db",
                        "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsRecordMap", 693,
                        0, rr.folderGudRecordId
                            + " cannot be mapped: using parent folder 0 as backup.");
                  }
                }
                // An unmapped folder becomes parent 0, and the row is still inserted. A folder id
                // of 0 in Derby is not logged.
                newFolderGud = 0L;
              }
              try {
                InsertRecordMapping.execute(newaccid, newgud, newdevid, rr.deviceRecordId,
                    rr.timesyncindevice, rr.timesent, rr.remember, rr.changeData, convertType,
                    newFolderGud);
              } catch (PersistenceException pe) {
                if (XLog.isLoggable(XLog.FINE)) {
                  XLog.zIMPLfine("com.pelrara.sync.db",
                      "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsRecordMap", 706,
                      0,
                      "Unable to migrate " + newgud + " for user with new accountId " + newaccid,
                      pe);
                }
              }
            } else {
              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db",
                    "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsRecordMap", 711,
                    0,
                    "gudrecid: " + rr.gudrecordid + " or folder: " +
                        rr.folderGudRecordId + " is not known: " + gudMap);
              }
            }

            // Commit 50 at a time
            i++;
            // The counter counts rows with a known device only. With 120 such rows, commits happen
            // after rows 50 and 100, and the final commit below covers rows 101 to 120.
            if (i % 50 == 0) {
              TransactionManager.commitTransaction();
              TransactionManager.startTransaction();
            }
          } else {
            if (XLog.isLoggable(XLog.INFO)) {
              XLog.zIMPLinfo("com.pelrara.sync.db",
                  "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsRecordMap", 723,
                  0, "device with id: " + rr.deviceid
                      + " is not known: " + devMap);
            }
          }

        }
        TransactionManager.commitTransaction();
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateTsRecordMap", 731, 0, e);
        }
      } finally {
        TransactionManager.rollbackTransaction();
      }
    }

    /**
     * Builds the map from old device id to new device id for one account, one fetched batch per
     * transaction. It has no catch, so any exception propagates to migrateUser and fails the user.
     */
    private Map<Long, Long> migrateDevices(long newaccid, long accountId, String userID)
        throws Exception {
      // Only devices actually copied go into the map; skipped devices are absent, so the later
      // device-keyed steps drop their rows.
      Map<Long, Long> devmap = new HashMap<Long, Long>(2);
      MigrateSelect40TSSyncTS.ResultRow[] rrs;
      while (true) {
        // Ends only when no rows remain. Each processed row is deleted inside the loop whether or
        // not it was copied, which is how the next select advances.
        rrs = MigrateSelect40TSSyncTS.getArray(accountId);
        if (rrs.length == 0)
          break;

        try {
          TransactionManager.startTransaction();

          // Only the first device per name in each batch is migrated
          Set<String> devices = new HashSet<String>();
          for (MigrateSelect40TSSyncTS.ResultRow rr : rrs) {
            // The name comparison ignores case. Devices with that name, and repeats of a name
            // within one batch, are skipped but still deleted from Derby.
            if (!rr.deviceName.equalsIgnoreCase("Intera") && !devices.contains(rr.deviceName)) {
              long newdevid = ServerUIDManager.getUID();
              devmap.put(rr.devId, newdevid);

              InsertSyncTimestamp.execute(newaccid, newdevid, rr.deviceName, rr.devDesc,
                  rr.syncInGud);

              // Admin records for the device are migrated under both the new and the old account
              // id.
              adminMigration.migrateDevice(userID, newaccid, accountId, rr.deviceName);

              devices.add(rr.deviceName);
            } else {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db",
                    "MigrateDerbyToEnterprise$MigrationRunnable", "migrateDevices", 786,
                    0, "Ignoring device: " + rr.deviceName);
              }
            }
            // Remove the processed sync timestamp row of the old device ID
            MigrateDeleteTsSyncTs.execute(accountId, rr.devId);

          }
          // A batch becomes durable only at this commit; an exception before it propagates without
          // a catch here.
          TransactionManager.commitTransaction();
        } finally {
          TransactionManager.rollbackTransaction();
        }
      }
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
            "migrateDevices", 761, 0, "successfully completed", devmap);
      }
      return devmap;

    }

    /**
     * Copies every invitation mapping of the account unchanged apart from the new account id; no
     * transaction or per-row error handling is used.
     */
    private void migrateInvMap(long newaccid, long accountId) throws PersistenceException {
      MigrateSelectInvMap.ResultRow[] rrs;
      rrs = MigrateSelectInvMap.getArray(accountId);
      for (MigrateSelectInvMap.ResultRow rr : rrs) {
        InsertInvMap.execute(newaccid, rr.devuid, rr.serveruid);
      }

    }

    /**
     * Copies each folder sync timestamp, translating its Derby type id through convertFieldName; a
     * type with no Derby name becomes 0.
     */
    private void migrateTsSyncTimestampFolder(long newaccid, long accountId)
        throws PersistenceException {
      MigrateSelectTsSyncFolder.ResultRow[] rrs;
      rrs = MigrateSelectTsSyncFolder.getArray(accountId);
      for (MigrateSelectTsSyncFolder.ResultRow rr : rrs) {
        long convertType = convertFieldName(rr.type);
        InsertSyncTimestampFolder.execute(rr.lastSync, rr.lastSyncHR, newaccid, convertType);
      }

    }

    /**
     * Copies each AIS row under the new account id; an insert failure propagates and fails the
     * user.
     */
    private void migrateAIS(long newaccid, long accountId) throws PersistenceException {
      MigrateSelectAIS.ResultRow[] rrs;
      rrs = MigrateSelectAIS.getArray(accountId);
      for (MigrateSelectAIS.ResultRow rr : rrs) {
        AISInsert.execute(newaccid, rr.pim_type, rr.gs_state, rr.start_time);
      }

    }

    /**
     * Copies calendar instance rows whose device was migrated, translating the device id. It must
     * run before migratePush, which removes entries from devMap.
     */
    private void migrateCalInstanceMap(long newaccid, long accountId, Map<Long, Long> devMap)
        throws PersistenceException {
      MigrateSelectCalInstanceMap.ResultRow[] rrs;
      rrs = MigrateSelectCalInstanceMap.getArray(accountId);
      for (MigrateSelectCalInstanceMap.ResultRow rr : rrs) {
        if (devMap.containsKey(rr.deviceID)) {
          InsertCalInstanceMap.execute(newaccid, rr.apptUNID, devMap.get(rr.deviceID), rr.offset,
              rr.backendDates, rr.deviceDates, rr.rRule, rr.startDate);
        } else {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateCalInstanceMap", 879, 0,
                "Duplicate or non-existent device: " + rr.deviceID);
          }
        }
      }
    }

    /**
     * Copies sent-mail entries whose device was migrated. Rows for skipped devices are only
     * logged.
     */
    private void migrateSendMail(long newaccid, long accountId, Map<Long, Long> devMap)
        throws PersistenceException {
      MigrateSelectSendMail.ResultRow[] rrs;
      rrs = MigrateSelectSendMail.getArray(accountId);
      for (MigrateSelectSendMail.ResultRow rr : rrs) {
        if (devMap.containsKey(rr.deviceID)) {
          SendMailInsertFull.execute(newaccid, devMap.get(rr.deviceID), rr.mailID, rr.timeSent);
        } else {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateSendMail", 907, 0,
                "Duplicate or non-existent device: " + rr.deviceID);
          }
        }

      }

    }

    /**
     * Copies record extension rows whose record was mapped in migrateTsGudTS; unmapped ones are
     * logged at WARNING and dropped.
     */
    private void migrateGudRecordEx(long newaccid, long accountId, Map<Long, Long> gudMap)
        throws PersistenceException {
      MigrateSelectGudEx.ResultRow[] rrs;
      rrs = MigrateSelectGudEx.getArray(accountId);
      for (MigrateSelectGudEx.ResultRow rr : rrs) {
        if (gudMap.containsKey(rr.gudrecordid)) {
          long newgud = gudMap.get(rr.gudrecordid);
          InsertGudRecordEx.execute(newaccid, newgud, rr.seq, rr.blob);
        } else {
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateGudRecordEx", 936, 0, "GUDEX: "
                    + rr.gudrecordid);
          }
        }
      }

    }

    /**
     * Copies the account's banned documents under the new account id, committing in groups of 50.
     * A failed insert is logged at FINE and counted toward the batch like any other row.
     */
    private void migrateBannedDoc(long newaccid, long accountId) throws PersistenceException {
      MigrateSelectBanneddoc.ResultRow[] rrs = MigrateSelectBanneddoc.getArray(accountId);
      if (rrs.length == 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateBannedDoc", 956, 0, "None to transfer");
        }
        return;
      }
      try {
        TransactionManager.startTransaction();
        int i = 0;
        for (MigrateSelectBanneddoc.ResultRow rr : rrs) {
          try {
            InsertBannedDocFull.execute(rr.backendGUID, rr.type, newaccid, rr.pcount, rr.fcount,
                rr.mod_time);
          } catch (PersistenceException pe) {
            if (XLog.isLoggable(XLog.FINE)) {
              XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                  "migrateBannedDoc", 973, 0, "Unable to migrate "
                      + rr.backendGUID + " for user with new accountId " + newaccid, pe);
            }
          }
          // Commit 50 at a time
          i++;
          if (i % 50 == 0) {
            TransactionManager.commitTransaction();
            TransactionManager.startTransaction();
          }

        }
        TransactionManager.commitTransaction();
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateBannedDoc", 986, 0, e);
        }
      } finally {
        TransactionManager.rollbackTransaction();
      }

    }

    /**
     * Copies GUID mappings whose record was mapped, committing every 50 rows. Unlike
     * migrateTsRecordMap, the counter here advances for unmapped rows as well.
     */
    private void migrateGuidMap(long newaccid, long accountId, Map<Long, Long> gudMap)
        throws PersistenceException {
      MigrateSelectGuidMap.ResultRow[] rrs = MigrateSelectGuidMap.getArray(accountId);
      if (rrs.length == 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateGuidMap", 1012, 0, "None to transfer");
        }
        return;
      }
      try {
        TransactionManager.startTransaction();
        int i = 0;
        for (MigrateSelectGuidMap.ResultRow rr : rrs) {
          if (gudMap.containsKey(rr.gudrecordid)) {
            long newgud = gudMap.get(rr.gudrecordid);
            try {
              InsertGuidMappingInsertLong.execute(newgud, rr.backendGUID, rr.type, newaccid,
                  rr.folder);
            } catch (PersistenceException pe) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                    "migrateGuidMap", 1033, 0, "Unable to migrate "
                        + rr.backendGUID + " for user with new accountId " + newaccid, pe);
              }
            }
          } else {
            if (XLog.isLoggable(XLog.INFO)) {
              XLog.zIMPLinfo("com.pelrara.sync.db",
                  "MigrateDerbyToEnterprise$MigrationRunnable", "migrateGuidMap", 1038,
                  0, "gudRec " + rr.gudrecordid + " is not in "
                      + gudMap.size());
            }
          }
          // Commit 50 at a time
          i++;
          if (i % 50 == 0) {
            TransactionManager.commitTransaction();
            TransactionManager.startTransaction();
          }

        }
        TransactionManager.commitTransaction();
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateGuidMap", 1052, 0, e);
        }
      } finally {
        TransactionManager.rollbackTransaction();
      }

    }

    /**
     * Copies each filter list of the account under the new account id.
     */
    private void migrateTsFilters(long newaccid, long accountId) throws PersistenceException {
      MigrateSelectTsFilters.ResultRow[] rrs;
      rrs = MigrateSelectTsFilters.getArray(accountId);
      for (MigrateSelectTsFilters.ResultRow rr : rrs) {
        InsertFilterData.execute(newaccid, rr.filterList);
      }

    }

    /**
     * Keyed by login name, not account id. Each Derby record is deleted after its insert attempt,
     * so duplicates already in the pool are removed from Derby too.
     */
    private void migrateSecRecords(String loginName) throws PersistenceException {
      MigrateSelectSecRecords.ResultRow[] rrs;
      rrs = MigrateSelectSecRecords.getArray(loginName);
      for (MigrateSelectSecRecords.ResultRow rr : rrs) {
        try {
          InsertSecurityRecord.execute(loginName, rr.deviceId, rr.smsAddress, rr.nonce,
              rr.securityAppFlag, rr.creationTime, rr.requestTime, rr.executionTime,
              rr.securityAppFailed, rr.securityReason, rr.requester, rr.approvalFlag, rr.approver,
              rr.approvalTime);
        } catch (PersistenceException e) {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migrateSecRecords", 1099, 0,
                "Item already exists, skipping for " + loginName + " and " + rr.deviceId);
          }
        }
        MigrateDeleteSecRecord.execute(loginName, rr.deviceId);
      }

    }

    /**
     * Writes one push listener per migrated device, tagged with this server's heartLID. remove()
     * means a second push row for the same old device finds no entry and is logged as a duplicate.
     */
    private void migratePush(long newaccid, long accountId, Map<Long, Long> devMap)
        throws PersistenceException {
      MigrateSelectPush.ResultRow[] rrs;
      rrs = MigrateSelectPush.getArray(accountId);
      for (MigrateSelectPush.ResultRow rr : rrs) {
        if (devMap.containsKey(rr.deviceId)) {
          long newdevid = devMap.remove(rr.deviceId);
          InsertListener.execute(heartLID, newaccid, newdevid, rr.smsAddress, rr.notType,
              rr.changeFlags, rr.offlineTime, rr.last_optimal, rr.appsToSync,
              rr.manufacturerProviderId, rr.manufacturerAddress, rr.clientUUID, rr.protocolVersion);
        } else {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
                "migratePush", 1135, 0,
                "Duplicate or non-existent device: " + rr.deviceId);
          }
        }
      }

    }

    /**
     * Creates a new id for every Derby record of the account and inserts its timestamp row,
     * committing every 50 inserts. Returns the old-to-new record id map used by the record map,
     * extension and GUID steps.
     */
    private Map<Long, Long> migrateTsGudTS(long newaccid, long accountId)
        throws PersistenceException, DBConnectionsAllUsedException {
      // The map is returned even when the loop below stops early, so later steps see only the
      // records mapped so far.
      Map<Long, Long> gudMap = new HashMap<Long, Long>(300);
      Set<Long> missedEmailFolders = new HashSet<Long>();
      MigrateSelectTSGudTS.ResultRow[] rrs;
      rrs = MigrateSelectTSGudTS.getArray(accountId);
      if (rrs.length == 0) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise$MigrationRunnable",
              "migrateTsGudTS", 1158, 0, "None to transfer", gudMap
                  .size());
        }
        return gudMap;
      }

      // Derby's own ids for the EMail and Outbox fields, used only for the orphan outbox test
      // below. They stay 0 when the lookup fails.
      MigrateSelectFieldNameId.ResultRow emailFieldNameRR = MigrateSelectFieldNameId
          .getOneRow("EMail");
      long derbyEmailFieldId = 0;
      MigrateSelectFieldNameId.ResultRow outboxFieldNameRR = MigrateSelectFieldNameId
          .getOneRow("Outbox");
      long derbyOutboxFieldId = 0;
      if (emailFieldNameRR != null && emailFieldNameRR.tsfieldid >= 1) {
        // field ids start from 1
        derbyEmailFieldId = emailFieldNameRR.tsfieldid;
      } else {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.db",
              "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1171, 0,
              "Field ID for Mail is invalid, so skipping migration checks for orphan outbox entries");
        }
      }
      if (outboxFieldNameRR != null && outboxFieldNameRR.tsfieldid >= 1) {
        // field ids start from 1
        derbyOutboxFieldId = outboxFieldNameRR.tsfieldid;
      } else {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.db",
              "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1179, 0,
              "Field ID for Outbox is invalid, so skipping migration checks for orphan outbox entries");
        }
      }
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.db",
            "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1186,
            0, "Migration using derbyEmailFieldId=" + derbyEmailFieldId
                + ", derbyOutboxFieldId=" + derbyOutboxFieldId);
      }
      try {
        TransactionManager.startTransaction();
        int i = 0;
        // Records are processed in the order the select returns them, so a folder may appear after
        // entries that point to it; missedEmailFolders covers that case.
        for (MigrateSelectTSGudTS.ResultRow rr : rrs) {
          long convertType = convertFieldName(rr.type);
          long convertFolder = convertFieldName(rr.folder);
          long newgud = ServerUIDManager.getUID();
          // The mapping is added before the folder check and before the orphan test, so skipped
          // orphan entries still have a new id in the map.
          gudMap.put(rr.gudrecordid, newgud);
          long folderGud;
          if (gudMap.containsKey(rr.foldergud)) {
            // map the folder only if the old folder was migrated in this transfer
            folderGud = gudMap.get(rr.foldergud);
          } else {
            // folder not mapped yet - keep the old id and remember it so the record
            // mappings can be updated afterwards
            folderGud = rr.foldergud;
            // Folder ids 0 and -100 are kept as they are and never scheduled for the later update.
            if (folderGud != 0 && folderGud != -100) {
              missedEmailFolders.add(folderGud);
            }
          }

          // A row counts as an orphan only when it is logically deleted with value 3, has the
          // Derby EMail type and sits in the Derby Outbox folder. Such rows are not inserted, and
          // their extension and record map rows are deleted from Derby instead.
          if (rr.logicaldel == 3 && rr.type == derbyEmailFieldId && rr.folder == derbyOutboxFieldId) {
            if (XLog.isLoggable(XLog.FINEST)) {
              XLog.zIMPLfinest("com.pelrara.sync.db",
                  "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1220,
                  0, "Skipping migration of orphan outbox entry "
                      + rr.gudrecordid);
            }
            try {
              // clean up rec and rec map
              MigrateDeleteTSGudRecordEx.execute(accountId, rr.gudrecordid);
              MigrateDeleteRecordMap.execute(accountId, rr.gudrecordid);
            } catch (Exception ex) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db",
                    "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1232, 0,
                    "Problem handling orphan outbox entry sub records, just ignore the error as this is not a major issue.",
                    ex);
              }
            }
          } else {
            try {
              // The folder id written is either the new id or, when the folder was not yet mapped,
              // the old Derby id, which the update loop below replaces if the folder appeared
              // later.
              InsertGudTimestamp.execute(newaccid, newgud, convertType, convertFolder,
                  rr.modtimeingud, rr.modtimeindevice, rr.modtimeinbe, (int) rr.logicaldel,
                  rr.shortvale, (int) rr.hashcode, rr.cache1, rr.cache2, rr.cache3, folderGud);
            } catch (PersistenceException pe) {
              if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.db",
                    "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1247,
                    0, "Unable to migrate " + newgud
                        + "  for user with new accountId " + newaccid, pe);
              }
            }
            // Commit 50 at a time
            i++;
            // Only inserted rows, not orphans, advance the 50-row commit counter.
            if (i % 50 == 0) {
              TransactionManager.commitTransaction();
              TransactionManager.startTransaction();
            }
          }
        }
        TransactionManager.commitTransaction();
      } catch (DBConnectionsAllUsedException e) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db",
              "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1261, 0, e);
        }
        // continue with the entries mapped so far
      } finally {
        TransactionManager.rollbackTransaction();
      }
      // Update e-mail record mappings whose folders were mapped after their entries
      long emailType = OreDB.getFieldID("EMail").getValue();
      for (Long oldFolder : missedEmailFolders) {
        if (gudMap.containsKey(oldFolder)) {
          long newFolder = gudMap.get(oldFolder);
          // Runs after the transaction, so each update stands on its own. It matches on the new
          // accountId and the new e-mail field id.
          UpdateRecordMappingMigrateFolderGudRec.execute(newFolder, newaccid, emailType,
              oldFolder);
        } else {
          if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.db",
                "MigrateDerbyToEnterprise$MigrationRunnable", "migrateTsGudTS", 1280,
                0, "Unable to map Email folder: " + oldFolder);
          }
        }
      }
      return gudMap;
    }

  }

  /**
   * Queues the user on the PS pool under its login name and always returns true; failures are
   * reported later through incrementCount.
   */
  private boolean startMigrationForUser(MigrateSelectNames.ResultRow rr) {
    MigrationRunnable r = new MigrationRunnable(rr);
    ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_PS, rr.loginName, "migration", "migration",
        null, false, r, null, null);
    return true;
  }

  // Cache of field id conversions
  private final static Map<Long, Long> fieldCache = Collections
      .synchronizedMap(new HashMap<Long, Long>(10));

  /**
   * Translates a Derby field id to the enterprise id of the same field name and caches successful
   * results. Ids with no Derby name return 0 and are not cached, so they are looked up again on
   * every call.
   */
  static long convertFieldName(long type) throws PersistenceException {
    if (fieldCache.containsKey(type)) {
      return fieldCache.get(type);
    }
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLentering("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "convertFieldName", 1321,
          0, type);
    }
    // The first check happens outside the lock, so two workers can both miss and both query; each
    // then stores the same value.
    synchronized (fieldCache) {
      MigrateSelectFieldName.ResultRow fieldNameRR = MigrateSelectFieldName.getOneRow(type);
      if (fieldNameRR == null) {
        if (type != 0) {
          // Log a warning unless the type is 0
          if (XLog.isLoggable(XLog.WARNING)) {
            XLog.zIMPLwarning("com.pelrara.sync.db", "MigrateDerbyToEnterprise",
                "convertFieldName", 1329, 0, "Failed to convert: "
                    + type);
          }
        }
        // 0 is the fallback id for unknown types. Callers insert it as is, for example as the type
        // or folder of a record.
        return 0;
      }
      long retval = OreDB.getFieldID(fieldNameRR.fieldName).getValue();
      fieldCache.put(type, retval);
      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLexiting("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "convertFieldName",
            1336, 0, type, retval, fieldNameRR.fieldName);
      }
      return retval;
    }
  }

  /**
   * Copies every invitee status row from Derby, not per account; Derby rows are not deleted here.
   */
  private void migrateInviteeStatus() throws PersistenceException {
    MigrateSelectInviteeStatus.ResultRow[] rrs = MigrateSelectInviteeStatus.getArray();
    for (MigrateSelectInviteeStatus.ResultRow rr : rrs) {
      InviteeStatusInsert.execute(rr.apptUNID, rr.status, rr.purgeDate);
    }
  }

  /**
   * Inserts each action field name into the enterprise table, each in its own transaction, so one
   * failure does not undo the others.
   */
  private void migrateFieldNames() {
    for (int i = 0; i < ActionConversion.ACTION_FIELDS.length; i++) {
      // Column 1 of each ACTION_FIELDS entry holds the name that is inserted.
      final String fieldName = ActionConversion.ACTION_FIELDS[i][1].toString();
      try {
        // A new id is drawn for every name, even one whose insert is then rejected by the filter
        // or fails.
        final long id = ServerUIDManager.getUID();
        TransactionManager.runInTransaction(new Runnable() {
          @Override
          public void run() {
            try {
              // Errors inside the transaction are only logged, and any exception from
              // runInTransaction itself is logged at FINE, so this step never stops migrate.
              InsertFieldName.execute(id, fieldName, new DuplicateRecordExceptionFilter());
            } catch (DBConnectionsAllUsedException e) {
              if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "run", 1380,
                    0, e);
              }
            } catch (PersistenceException e) {
              if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "run", 1384,
                    0, e);
              }
            }
          }
        }, false);
      } catch (Exception e) {
        if (XLog.isLoggable(XLog.FINE)) {
          XLog.zIMPLfine("com.pelrara.sync.db", "MigrateDerbyToEnterprise", "migrateFieldNames",
              1391, 0, "Unable to migrate " + fieldName);
        }
      }
    }
  }
}
