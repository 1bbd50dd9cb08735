/*
 * Copies the data of a sync server database from a source JDBC database into a destination one,
 * table by table, and then checks the result. migrate opens both connection pools and runs the
 * precondition checks. It then creates the destination schema if needed and can truncate the
 * destination. Last it runs either the full copy or, after an external import, the copy of the
 * remaining tables and binary columns. Source reads use the plain query calls and destination work
 * uses the EnterpriseMigration variants. Static state links the steps: checkServersRunning
 * snapshots heartbeat rows that checkServersStartedDuringMigration compares later, and the
 * collected account ids drive every per-account copy.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.AFSAllByAccountId;
import com.pelrara.sync.db.queries.AFSInsertAll;
import com.pelrara.sync.db.queries.AISAllByAccountId;
import com.pelrara.sync.db.queries.AISInsert;
import com.pelrara.sync.db.queries.BannedDocObjSelectAllByAccountId;
import com.pelrara.sync.db.queries.ClientVersionInsert;
import com.pelrara.sync.db.queries.ClientVersionSelectAllExceptFileImage;
import com.pelrara.sync.db.queries.ClientVersionSelectFileImage;
import com.pelrara.sync.db.queries.CountAllAccount;
import com.pelrara.sync.db.queries.CountAllAdaptiveFilterSync;
import com.pelrara.sync.db.queries.CountAllAdminsettings;
import com.pelrara.sync.db.queries.CountAllApprovedApps;
import com.pelrara.sync.db.queries.CountAllBanneddoc;
import com.pelrara.sync.db.queries.CountAllBind;
import com.pelrara.sync.db.queries.CountAllCalInstanceMap;
import com.pelrara.sync.db.queries.CountAllClientVersions;
import com.pelrara.sync.db.queries.CountAllDBMaintenance;
import com.pelrara.sync.db.queries.CountAllDevice;
import com.pelrara.sync.db.queries.CountAllGraduatedSync;
import com.pelrara.sync.db.queries.CountAllGuidmap;
import com.pelrara.sync.db.queries.CountAllGuidnext;
import com.pelrara.sync.db.queries.CountAllInvMap;
import com.pelrara.sync.db.queries.CountAllInviteeStatus;
import com.pelrara.sync.db.queries.CountAllLogSettings;
import com.pelrara.sync.db.queries.CountAllPush;
import com.pelrara.sync.db.queries.CountAllReplicas;
import com.pelrara.sync.db.queries.CountAllSchemaVersion;
import com.pelrara.sync.db.queries.CountAllSecurityRecords;
import com.pelrara.sync.db.queries.CountAllSendMail;
import com.pelrara.sync.db.queries.CountAllTravelerReplicas;
import com.pelrara.sync.db.queries.CountAllTsFieldName;
import com.pelrara.sync.db.queries.CountAllTsFilters;
import com.pelrara.sync.db.queries.CountAllTsGlobal;
import com.pelrara.sync.db.queries.CountAllTsGudRecordEx;
import com.pelrara.sync.db.queries.CountAllTsGudTimestamp;
import com.pelrara.sync.db.queries.CountAllTsSyncTimestamp;
import com.pelrara.sync.db.queries.CountAllTsSyncTimestampFolder;
import com.pelrara.sync.db.queries.CountAllUsers;
import com.pelrara.sync.db.queries.CountServerRows;
import com.pelrara.sync.db.queries.CountTsRecordMapping;
import com.pelrara.sync.db.queries.InsertAccount;
import com.pelrara.sync.db.queries.InsertApprovedApp;
import com.pelrara.sync.db.queries.InsertBannedDocFull;
import com.pelrara.sync.db.queries.InsertBindingLockType;
import com.pelrara.sync.db.queries.InsertCalInstanceMap;
import com.pelrara.sync.db.queries.InsertDeviceMove;
import com.pelrara.sync.db.queries.InsertFieldName;
import com.pelrara.sync.db.queries.InsertFilterData;
import com.pelrara.sync.db.queries.InsertGudRecordEx;
import com.pelrara.sync.db.queries.InsertGudTimestamp;
import com.pelrara.sync.db.queries.InsertGuidMappingInsertLong;
import com.pelrara.sync.db.queries.InsertInvMap;
import com.pelrara.sync.db.queries.InsertListener;
import com.pelrara.sync.db.queries.InsertRecordMappingAll;
import com.pelrara.sync.db.queries.InsertSecurityRecord;
import com.pelrara.sync.db.queries.InsertSyncTimestampAll;
import com.pelrara.sync.db.queries.InsertSyncTimestampFolder;
import com.pelrara.sync.db.queries.InsertSystemDefaultSettingsObj;
import com.pelrara.sync.db.queries.InsertTsGlobalAllFields;
import com.pelrara.sync.db.queries.InsertTsGlobalIdAll;
import com.pelrara.sync.db.queries.InsertVersion;
import com.pelrara.sync.db.queries.InviteeStatusInsert;
import com.pelrara.sync.db.queries.ListenerSelectAllListenersForUser;
import com.pelrara.sync.db.queries.LogSettingsInsertProperty;
import com.pelrara.sync.db.queries.LogSettingsSelectAll;
import com.pelrara.sync.db.queries.MigrateNewUserAccounts;
import com.pelrara.sync.db.queries.MoveSelectAllDevice;
import com.pelrara.sync.db.queries.MoveSelectCalInstanceMap;
import com.pelrara.sync.db.queries.MoveSelectGudEx;
import com.pelrara.sync.db.queries.MoveSelectGuidMap;
import com.pelrara.sync.db.queries.MoveSelectTSRecordMap;
import com.pelrara.sync.db.queries.ReplicasInsert;
import com.pelrara.sync.db.queries.ReplicasSelectByAccountID;
import com.pelrara.sync.db.queries.SelectAllAccountsAllFields;
import com.pelrara.sync.db.queries.SelectAllApprovedApps;
import com.pelrara.sync.db.queries.SelectAllDBMaintenance;
import com.pelrara.sync.db.queries.SelectAllDeviceFieldsByAccountAndDevice;
import com.pelrara.sync.db.queries.SelectAllFieldNameMappings;
import com.pelrara.sync.db.queries.SelectAllInvMap;
import com.pelrara.sync.db.queries.SelectAllInviteeStatus;
import com.pelrara.sync.db.queries.SelectAllSyncTimestampFolder;
import com.pelrara.sync.db.queries.SelectAllUsers;
import com.pelrara.sync.db.queries.SelectBindingForUser;
import com.pelrara.sync.db.queries.SelectCafID;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectDataVersion;
import com.pelrara.sync.db.queries.SelectDatabaseTime;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.db.queries.SelectFilterList;
import com.pelrara.sync.db.queries.SelectFullGudRecords;
import com.pelrara.sync.db.queries.SelectHeartbeats;
import com.pelrara.sync.db.queries.SelectOrphanedAFS;
import com.pelrara.sync.db.queries.SelectOrphanedBannedDoc;
import com.pelrara.sync.db.queries.SelectOrphanedBind;
import com.pelrara.sync.db.queries.SelectOrphanedCalInstanceMap;
import com.pelrara.sync.db.queries.SelectOrphanedDevices;
import com.pelrara.sync.db.queries.SelectOrphanedFilterList;
import com.pelrara.sync.db.queries.SelectOrphanedGraduatedSync;
import com.pelrara.sync.db.queries.SelectOrphanedGuidmap;
import com.pelrara.sync.db.queries.SelectOrphanedInvMap;
import com.pelrara.sync.db.queries.SelectOrphanedPush;
import com.pelrara.sync.db.queries.SelectOrphanedReplicas;
import com.pelrara.sync.db.queries.SelectOrphanedSendMail;
import com.pelrara.sync.db.queries.SelectOrphanedTravelerReplicas;
import com.pelrara.sync.db.queries.SelectOrphanedTsGudRecordEx;
import com.pelrara.sync.db.queries.SelectOrphanedTsGudTimestamp;
import com.pelrara.sync.db.queries.SelectOrphanedTsRecordMapping;
import com.pelrara.sync.db.queries.SelectOrphanedTsSyncTimestamp;
import com.pelrara.sync.db.queries.SelectOrphanedTsSyncTimestampFolder;
import com.pelrara.sync.db.queries.SelectSecurityRecordsAll;
import com.pelrara.sync.db.queries.SelectTSRecordMapTsRememberNotNull;
import com.pelrara.sync.db.queries.SelectTSSyncTSAllFieldsForAccount;
import com.pelrara.sync.db.queries.SelectTsGlobalIDAllRows;
import com.pelrara.sync.db.queries.SelectTsGudTimestampShortValueNotNull;
import com.pelrara.sync.db.queries.SendMailInsertFull;
import com.pelrara.sync.db.queries.SendMailListForUser;
import com.pelrara.sync.db.queries.SetCafIdMigration;
import com.pelrara.sync.db.queries.TestTableExistence;
import com.pelrara.sync.db.queries.TravelerReplicasByAccountId;
import com.pelrara.sync.db.queries.TravelerReplicasInsert;
import com.pelrara.sync.db.queries.UpdateAllDBMaintenance;
import com.pelrara.sync.db.queries.UpdateGudTimestampOnlyShortValue;
import com.pelrara.sync.db.queries.UpdateRecordMappingTsRememberOnly;
import com.pelrara.sync.db.schema.DBMaintenanceInsertSingleRow;
import com.pelrara.sync.db.schema.InsertValGuidNextSql;
import com.pelrara.sync.db.schemamake.DBSchemaConstants;
import com.pelrara.sync.db.schemamake.DBSchemaCreator;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.sql.Connection;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Holds no instance state: every member is static, and the three static fields carry data between
 * the steps of one migrate call. serverStartups maps each server lid to the heartbeat row read
 * from the source before copying. factoryNew is the destination connection factory set by
 * initializeTransactionManager. names is the set of account ids filled by migrateAccount or
 * populateNames and read by each per-account copy. Nothing in this class clears serverStartups or
 * names, so a later call in the same JVM starts with the entries an earlier call left behind.
 */
public class MigrateEnterpriseToEnterprise {

  // Heartbeat rows of the servers recorded before the migration, for later comparison
  static final Map<Long, SelectHeartbeats.ResultRow> serverStartups = new HashMap<Long, SelectHeartbeats.ResultRow>();
  
  // Connection Factory for destination database
  static IConnectionFactory factoryNew;

  // Stores all account ids that need to be migrated
  static final Set<Long> names = new HashSet<Long>();

  /**
   * Runs one migration mode and reports the outcome as a boolean; failures are logged and turned
   * into false instead of being thrown. isCheck stops after the precondition checks, and isVerify
   * only re-runs verifyMigration. isImported copies what an external import left out, and with
   * none of these flags the whole copy runs. The flags are tested in that order, so isCheck wins
   * over isVerify and isVerify over isImported. isDrop truncates the destination, but only after
   * those two early returns, so it does nothing together with isCheck or isVerify.
   */
  public static boolean migrate(Configuration.JDBCDriverInfo driverInfoOld,
      Configuration.JDBCDriverInfo driverInfoNew, String dbURLOld,
      String dbURLNew, String usernameOld, String usernameNew,
      String passwordOld, String passwordNew, boolean isDrop, boolean isCheck, boolean isImported, boolean isVerify)
  {
    
    // The finally at the end of this try shuts down both transaction managers on every exit,
    // including each early return, so every call to migrate must initialize them again.
    try {
      // The source pool is set up first, passing true so it goes to TransactionManager, which
      // serves the plain getOneRow and getArrayList calls used for source reads throughout this
      // class.
      initializeTransactionManager(driverInfoOld, dbURLOld, usernameOld,
          passwordOld, true);
      // The destination pool goes to EnterpriseMigrationTransactionManager and is also kept in
      // factoryNew, which the schema step below needs for a raw connection.
      initializeTransactionManager(driverInfoNew, dbURLNew, usernameNew,
          passwordNew, false);

      // Besides validating, this call snapshots the source heartbeat rows into serverStartups,
      // which each later verifyMigration compares against; skipping it would make every heartbeat
      // row look like a newly started server.
      Boolean requirementsMet = checkMigrationRequirements(isDrop, isImported, isVerify);
      
      // A failed requirement ends the run before the destination schema or data is touched.
      if(!requirementsMet) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 65, 0,
              "The requirements for migration were not met, therefore the migration needs to be completely redone.");
        }
        
        return false;
      }
      
      // isCheck is a dry run: the requirements passed and nothing is written to the destination.
      if(isCheck) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 72, 0,
              "The requirements for migration are met.");
        }
        
        return true;
      }
      
      // Verify mode copies nothing; it only compares heartbeat rows and row counts from a
      // migration done earlier.
      if(isVerify) {
        if(verifyMigration()) {
          if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 80, 0,
                "The migration passed validation.");
          }
         
          return true;
        }
        else {
          if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 83, 0,
                "The migration did not pass validation, therefore the migration needs to be completely redone.");
          }
          
          return false;
        }
      }

      // Schema creation runs on its own destination connection and transaction, which are opened
      // and closed here before any truncation or table copy begins.
      Connection conn = factoryNew.getConnection(false);

      Transaction transaction = factoryNew.getTransaction(conn, false);
      transaction.addListener(factoryNew.getTransactionListener(conn));

      boolean schemaReturn = false;
      try {
        // The connection's SQL warnings are handed to the schema step; a false result stops the
        // migration before any truncation or copy takes place.
        schemaReturn = DBSchemaCreator
            .checkNeedForEnterpriseMigrationDBSchemaAndCreateIt(conn
                .getWarnings());
        
        if(!schemaReturn) {
          return schemaReturn;
        }
      }
      finally {
        // Runs whether the schema step returns true, returns false or throws, so the transaction
        // is completed and the connection closed before leaving; complete is called with true in
        // every case.
        transaction.complete(true);
        conn.close();
      }
      
      // Checks if the destination database should be cleared of all data
      if(isDrop) {
        if (XLog.isLoggable(XLog.INFO)) {
          XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 107, 0,
              "Clearing destination database before migration.");
        }
        
        // If a truncation or the restore of a default row fails, the migration stops; tables
        // truncated before the failure stay empty.
        if(!clearDatabase()) {
          return false;
        }
      }
      
      // Imported mode: the destination already holds most rows, so only the tables required to be
      // empty, the two binary columns and the single-row settings are copied here.
      if(isImported) {
        
        // The seven tables this mode inserts into must start empty, or their row counts could not
        // match the source afterwards and verification would fail.
        if(!checkExistingDataImported()) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 118, 0,
                "Existing non-imported data was detected in the destination database. This must be cleared before migration can begin.");
          }
          
          return false;
        }
        
        // Fills names from the source ACCOUNT table, because migrateAccount does not run in this
        // mode and the per-account copies below iterate names.
        populateNames();
        // The two binary-data steps send only the short value and the remember value, each with
        // the key columns of its row, and only for source rows where that value is not null.
        migrateTsGudTimestampBinaryData();
        migrateTsRecordMappingBinaryData();
        // The calls below that insert rows cover exactly the tables checked empty above:
        // CLIENT_VERSIONS, ADMINSETTINGS, INVITEE_STATUS, TS_FILTERS, CAL_INSTANCE_MAP,
        // TS_GUD_RECORD_EX and PUSH.
        migrateClientVersions();
        migrateAdminSettings();
        migrateInviteeStatus();
        migrateTSFilters();
        migrateCalInstanceMap();
        migrateTsGudRecordEx();
        migratePush();
        // DBMAINTENANCE and GUIDNEXT are written through UpdateAllDBMaintenance and
        // SetCafIdMigration rather than inserted, so they rely on a destination row being present,
        // such as the one clearDatabase restores.
        migrateDBMaintenance();
        migrateGuidnext();
        
        // Imported mode ends with the same heartbeat and row-count checks as the full copy.
        return verifyMigration();
      }
      else {
        // In full mode the destination must hold no TS_FIELD_NAME rows; after isDrop this passes
        // because clearDatabase truncated that table.
        if (checkExistingData()) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 142, 0,
                "Existing data was detected in the destination database. This must be cleared before migration can begin.");
          }
          
          return false;
        }

        // The tables without an account filter are copied first; none of these steps reads names.
        migrateFieldNames();

        migrateInviteeStatus();

        migrateTSGlobal();

        migrateTSGlobalID();

        migrateAdminSettings();

        migrateLogSettings();

        migrateGuidnext();

        migrateClientVersions();

        migrateApprovedApps();

        migrateDBMaintenance();

        migrateSecRecords();

        // USERS is copied from every source row here, independent of names.
        migrateUsers();

        // migrateAccount fills names while copying ACCOUNT, so it must stay ahead of every
        // per-account copy that follows. Moving one of those copies earlier would leave names
        // empty for it, so only the rows its orphan query reaches would be copied.
        migrateAccount();

        // From here on, each table is copied first for every account id in names and then for the
        // account ids that the table's own orphan query returns.
        migrateAdaptiveFilterSync();

        migrateGraduatedSync();

        migrateSendMail();

        migrateTSFilters();

        migrateCalInstanceMap();

        migrateInvMap();

        migrateTravelerReplicas();

        migrateReplicas();

        migrateTsGudTimestamp();

        migrateTsSyncTimestampFolder();

        migrateBannedDoc();

        migrateTsGudRecordEx();

        migrateTsRecordMapping();

        migrateBind();

        migratePush();

        migrateDevice();

        migrateGuidmap();

        migrateTsSyncTimestamp();
        
        // Full mode ends with the heartbeat comparison and the row-count comparison of all copied
        // tables.
        return verifyMigration();
      }
    } catch (Exception e) {
      
      if (XLog.isLoggable(XLog.SEVERE)) {
        // Any exception from a copy step, including a PersistenceException, ends the run here:
        // later tables are not copied, verifyMigration is not reached, and the caller receives
        // false.
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrate", 186, 0, e);
      }
      
      return false;
      
    } finally {
      // Both managers are shut down whatever the outcome, the destination manager first.
      EnterpriseMigrationTransactionManager.shutdown();
      TransactionManager.shutdown();
    }
    
  }
  
  /**
   * Checks whether or not data already exists in the destination server.
   * 
   * @return True if there is existing data in the destination database or the check failed
   */
  private static boolean checkExistingData() {
    try {
      // Check the fieldNames table, if it has rows, then it is assumed the database was not cleared
      SelectAllFieldNameMappings.ResultRow result = SelectAllFieldNameMappings.getOneRowEnterpriseMigration();
      
      // Only the presence of a row matters; the mapping it holds is not examined.
      if(null != result) {
        return true;
      }
    }
    catch (PersistenceException e) {
      if(XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkExistingData", 213, 0,
            "Error checking if database is empty", e);
      }
      
      // Exit if there was an error checking the database, something is wrong so there could be existing data
      return true;
    }
    
    // An empty TS_FIELD_NAME table gives false even if other destination tables hold rows; in
    // imported mode checkExistingDataImported examines the other tables it needs.
    return false;
  }
  
  /**
   * Checks that the tables which are not part of the import are still empty in the destination server.
   * 
   * @return True if all of those tables are empty in the destination database
   */
  private static boolean checkExistingDataImported() {
    boolean countsMatch = true;
    
    try {
      // Each comparison runs before && countsMatch, so all seven tables are queried and every
      // non-empty one is logged even after the first mismatch. Example: ADMINSETTINGS with 3 rows
      // logs and sets false, and the six remaining tables are still checked.
      countsMatch = areCountsAsExpected(0, CountAllAdminsettings.getOneRowEnterpriseMigration().count, "ADMINSETTINGS") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllCalInstanceMap.getOneRowEnterpriseMigration().count, "CAL_INSTANCE_MAP") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllClientVersions.getOneRowEnterpriseMigration().count, "CLIENT_VERSIONS") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllInviteeStatus.getOneRowEnterpriseMigration().count, "INVITEE_STATUS") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllTsFilters.getOneRowEnterpriseMigration().count, "TS_FILTERS") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllTsGudRecordEx.getOneRowEnterpriseMigration().count, "TS_GUD_RECORD_EX") && countsMatch;
      
      countsMatch = areCountsAsExpected(0, CountAllPush.getOneRowEnterpriseMigration().count, "PUSH") && countsMatch;
      
      return countsMatch;
    }
    catch (PersistenceException e) {
      if(XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkExistingDataImported", 251, 0,
            "Error validating the data in the source database and destination database", e);
      }
      
      // Exit if there was an error checking the database, there was an issue validating the existing data so assume the data is invalid
      return false;
    }
  }
  
  /**
   * Checks to see if it is possible to perform the migration with the given parameters.
   * 
   * @param isDrop Passed if the destination database has existing non-imported data and that data needs to be cleared before importing.
   * @param isImported Passed if the migration was already performed and the data was imported into the destination server.
   * @param isVerify Passed if the migration was already performed and the user wants to validate the data.
   * @return True if the migration should proceed.
   */
  private static boolean checkMigrationRequirements(boolean isDrop, boolean isImported, boolean isVerify) {
    // Check the schemaversion of the source
    if(!checkSchemaVersion(false)) {
      // A source at another schema version stops the run before any heartbeat is read, so
      // serverStartups is left as it was.
      return false;
    }
    
    // A source server whose heartbeat lies inside the timeout window around the source database
    // time blocks the migration; the same call records every heartbeat row in serverStartups.
    if(checkServersRunning()) {
      return false;
    }
    
    // checkSchemaVersion, checkExistingData and checkServersStartedDuringMigration catch their own
    // PersistenceException, so the catch below handles a failure of the destination table probe.
    try {
      // Check to see if the destination server has schema, versioning, and other user data
      TestTableExistence.getOneRowEnterpriseMigration();
      
      // With the tables present, the destination must also carry the current schema version before
      // any data-state decision is made.
      if(!checkSchemaVersion(true)) {
        return false;
      }
   
      // existingData is also true when the marker query fails, so a destination that cannot be
      // read is treated like a populated one.
      boolean existingData = checkExistingData();
      
      if(existingData) {
        // isDrop is tested before isImported and isVerify, so when it is passed together with
        // isImported the heartbeat comparison in the next branch is skipped here.
        if(isDrop) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 296, 0,
                "Existing data detected for migration, but drop parameter was passed.");
          }
        }
        else if(isImported) {
          // In imported mode the destination heartbeat rows are compared with the source snapshot
          // now. A lid not in the snapshot, a changed startUp or a snapshot server with no
          // destination row fails the requirements.
          if(XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 300, 0,
                "Existing data detected for migration, but isImported parameter was passed.");
          }
          
          // Check to see if any servers came online during the migration, while it is still possible to check connections
          if(checkServersStartedDuringMigration(true)) {
            if(XLog.isLoggable(XLog.SEVERE)) {
              XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 304, 0,
                  "The CSV files generated from the database export are out of date. Please generate new CSV files and redo the migration.");
            }
            
            return false;
          }
        }
        else if(isVerify) {
          if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 311, 0,
                "Existing data detected for migration, but isVerify parameter was passed.");
          }
        }
        else {
          // Without any of the three flags, a populated destination is refused; it must be cleared
          // first or isDrop passed.
          if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 315, 0,
                "Existing data was detected in the destination database. This must be cleared before migration can begin.");
          }
          
          return false;
        }
      }
      else {
        // An empty destination means nothing was imported or migrated yet, so imported and verify
        // modes cannot go on; a plain or drop run continues.
        if(isImported) {
          if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 322, 0,
                "The imported parameter was passed, however, existing data was not detected. Please perform initial migration steps.");
          }
          
          return false;
        }
        else if(isVerify) {
          if(XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 328, 0,
                "The verify parameter was passed, however, existing data was not detected. Please perform database migration.");
          }
          
          return false;
        }
      }
    }
    catch(PersistenceException pe) {
      // Reached when the destination tables could not be probed; imported and verify modes need
      // existing data and fail at once.
      if(isImported) {
        if(XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 337, 0,
              "The imported parameter was passed, however, the schema does not exist. Please create the schema and perform initial migration steps.");
        }
        
        return false;
      }
      else if(isVerify) {
        if(XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 343, 0,
              "The verify parameter was passed, however, the schema does not exist. Please create the schema and perform the migration steps.");
        }
        
        return false;
      }
      
      if(XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 349, 0, pe);
      }
      
      // A full run may continue without destination tables only when NTS_AUTO_DBSCHEMA is true,
      // because migrate then runs DBSchemaCreator's check-and-create step before copying.
      if(!Configuration.NTS_AUTO_DBSCHEMA.getBoolean()) {
        if(XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkMigrationRequirements", 352, 0,
              "NTS_AUTO_DBSCHEMA is set to: " + Configuration.NTS_AUTO_DBSCHEMA.getValueAsString() +
              ". Please either manually create the schema using the DDL files or set NTS_AUTO_DBSCHEMA to true before running migration");
        }
        
        return false;
      }
    }
    
    // Check the current time for the destination database
    if(!checkDatabaseTime(new Date())) {
      // The destination clock is compared last; only a red-threshold breach stops the run, while a
      // yellow one just logs a warning.
      return false;
    }
    
    // Also reached when the destination tables are missing and NTS_AUTO_DBSCHEMA allows the run to
    // go on; the destination schema version is then not checked here.
    return true;
  }
  
  /**
   * Checks to see if any servers were started during the migration, or if the migration was performed when the database was in production.
   * 
   * @return True if validation has passed and false if validation has failed.
   */
  private static boolean verifyMigration() {
    // Check to see if any servers came online during the migration, if they were then the data is invalid
    if(checkServersStartedDuringMigration(false) || checkServersStartedDuringMigration(true)) {
      // Reached when either heartbeat comparison fails. The || stops after a failing source check,
      // so the destination rows are then not read and no row counts are compared.
      return false;
    }
    
    // Validate the data that was migrated
    return validateMigrationDataCounts();
  }

  /**
   * Initializes the transaction manager with connection factory for either the source or destination server
   * 
   * @param driverInfo The driver info for the server.
   * @param dbURL The URL for the server
   * @param username The username for the server
   * @param password The password for the server.
   * @param old Whether or not it is the source server, false means it is the destination server.
   */
  private static void initializeTransactionManager(Configuration.JDBCDriverInfo driverInfo, String dbURL,
      String username, String password, boolean old) {
    // One NTS_DBMAXPOOLSIZE value sizes the pool for both databases, but only the source manager
    // receives it as an init argument.
    int poolSize = Configuration.NTS_DBMAXPOOLSIZE.getInt();

    // PersistentStore builds the driver properties from the given user name and password.
    Properties connProps = PersistentStore.generateConnProps(driverInfo,
        username, password);
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "initializeTransactionManager", 398, 0,
          "Connection properties created" + connProps);
    }
    
    // The last argument is true only when the driver info is the derby entry.
    IConnectionFactory factory = new DriverManagerPoolingConnectionFactory(
        dbURL, connProps, poolSize, driverInfo == Configuration.JDBCDriverInfo.derby);

    // old picks the manager that owns the factory; migrate calls this for the source first and
    // then for the destination.
    if (old) {
      TransactionManager.init(factory, driverInfo.driver, poolSize);
    } else {
      factoryNew = factory;
      EnterpriseMigrationTransactionManager.init(factoryNew, driverInfo.driver);
    }
  }
  
  /**
   * Checks to see if the database schema version is the same as the current schema version for the source or destination server.
   * 
   * @param isDestinationServer True if checking the destination server.
   * @return True if the schema version is valid.
   */
  private static boolean checkSchemaVersion(boolean isDestinationServer) {
    // Both branches run the same SelectDataVersion query, once through the destination manager and
    // once through the source manager. A missing row fails with a message naming which server
    // lacks it.
    try {
      SelectDataVersion.ResultRow result;
      
      if(isDestinationServer) {
        result = SelectDataVersion.getOneRowEnterpriseMigration();
        
        if(null == result) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkSchemaVersion", 431, 0,
                "The destination server does not have an entry in the SCHEMAVERSION table. Please create the schema with the current version.");
          }
          
          return false;
        }
      }
      else {
        result = SelectDataVersion.getOneRow();
        
        if(null == result) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkSchemaVersion", 441, 0,
                "The source server does not have an entry in the SCHEMAVERSION table. Please create the schema with the current version.");
          }
          
          return false;
        }
      }
      
      // Check to see if the migration is the latest version
      if(null != result.maxversion && DBSchemaConstants.DatabaseVersion.isCurrentVersion(result.maxversion)) {
        return true;
      }
      
      // Reached when maxversion is null or not the current version; a null value appears as null
      // in the message.
      if(isDestinationServer) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkSchemaVersion", 454, 0,
              "The destination server's schema version is " + result.maxversion + " but must be " + DBSchemaConstants.CURRENTVERSION
              + " which is the current version. Please update the schema to the current version.");
        }
      }
      else {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkSchemaVersion", 460, 0,
              "The source server's schema version is " + result.maxversion + " but must be " + DBSchemaConstants.CURRENTVERSION
              + " which is the current version. Please update the schema to the current version.");
        }
      }
      
      return false;
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkSchemaVersion", 468, 0, e);
      }
    }
    
    // A PersistenceException is logged and counts as a failed check.
    return false;
  }
  
  /**
   * Checks the current date against the current date of the destination database.
   * 
   * @param currentDate The current date of the server performing the migration.
   * @return False if the difference breaches the red status threshold, true otherwise.
   */
  private static boolean checkDatabaseTime(Date currentDate) {
    // currentDate is this host's clock; only the destination database time is read for the
    // comparison.
    Timestamp currentTimestamp = new Timestamp(currentDate.getTime());
    
    SelectDatabaseTime.ResultRow rr = null;
    // A failed read leaves rr null, and the check then passes without comparing anything.
    try {
      rr = SelectDatabaseTime.getOneRowEnterpriseMigration();
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkDatabaseTime", 489, 0, e);
      }
    }
    
    if (null != rr && null != rr.date) {
      // The difference is taken as an absolute value, so a destination clock ahead or behind
      // counts the same. Example: with a red threshold of 60000 ms and a yellow one of 30000 ms, a
      // 45000 ms gap warns and passes, and a 90000 ms gap fails. A threshold of zero or less
      // switches that level off.
      long timeDifference = Math.abs(currentTimestamp.getTime() - rr.date
          .getTime());
      
      // Check red status first, writing an error record is only done if the time difference breaches the red or yellow threshold
      if (Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD.getLong() <= timeDifference
          && 0 < Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD
              .getLong()) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog
              .zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkDatabaseTime", 497, 0,
                  "The destination database timestamp "
                      + rr.date
                      + " is outside the red status threshold (milliseconds) "
                      + Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD
                          .getValueAsString()
                      + " from the current timestamp " + currentTimestamp
                      + ".");
        }
        
        // Only the red level fails the requirements.
        return false;
      } 
      else if (Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD
              .getLong() <= timeDifference
              && 0 < Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD
                  .getLong()) {
      
        if (XLog.isLoggable(XLog.WARNING)) {
          XLog
              .zIMPLwarning("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkDatabaseTime", 506, 0,
                  "The destination database timestamp "
                      + rr.date
                      + " is outside the yellow status threshold (milliseconds) "
                      + Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD
                          .getValueAsString()
                      + " from the current timestamp " + currentTimestamp
                      + ".");
        }
      }
    }
    
    // Also reached when the database returned no date or neither threshold was breached.
    return true;
  }
  
  /**
   * Checks to see if any servers came online during the migration.
   * 
   * @param isDestinationServer True if checking the destination server and false if checking the source server
   * @return True if the validation failed and the migration needs to be redone.
   */
  private static boolean checkServersStartedDuringMigration(boolean isDestinationServer) {
    // Returns true when the current heartbeat rows differ from the serverStartups snapshot in any
    // of three ways: a lid missing from the snapshot, a different startUp for a known lid, or a
    // snapshot lid with no current row.
    try {
      // Works on a copy of the key set, so removing matched lids leaves serverStartups unchanged.
      // Example: snapshot lids {1, 2}, with current rows only for lid 1 and the same startUp,
      // leave {2}, which is reported as a removed server.
      Set<Long> lids = new HashSet<Long>(serverStartups.keySet());
      
      List<SelectHeartbeats.ResultRow> rrs;
      // true reads the heartbeat rows through the destination manager; false reads the source
      // again.
      if(isDestinationServer) {
        rrs = SelectHeartbeats.getArrayListEnterpriseMigration();
      }
      else {
        rrs = SelectHeartbeats.getArrayList();
      }
      
      for (SelectHeartbeats.ResultRow rr : rrs) {
        // An empty snapshot, as left when checkServersRunning could not get a database time, makes
        // the first current row fail here.
        if(!serverStartups.containsKey(rr.lid)) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersStartedDuringMigration", 551, 0,
                "Server " + rr.hostname +
                " came online during the migration. The migration needs to be completely redone as the data is invalid.");
          }
          
          return true;
        }
        
        SelectHeartbeats.ResultRow oldInfo = serverStartups.get(rr.lid);
        
        // A changed startUp for the same lid is treated as the server having started again after
        // the snapshot.
        if(oldInfo.startUp.compareTo(rr.startUp) != 0) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersStartedDuringMigration", 543, 0,
                "Server " + rr.hostname +
                " came online during the migration. The migration needs to be completely redone as the data is invalid.");
          }
          
          return true;
        }
        
        lids.remove(rr.lid);
      }
      
      // Every lid left here had a snapshot row but no current row; each one is logged before a
      // single true is returned.
      if(!lids.isEmpty()) {
        for(long lid : lids) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersStartedDuringMigration", 561, 0,
                "Server: " + serverStartups.get(lid).hostname + " was removed during the migration.");
          }
        }
        
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersStartedDuringMigration", 563, 0,
              "The migration needs to be completely redone as the data is invalid.");
        }
        
        return true;
      }
    }
    catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersStartedDuringMigration", 569, 0, e);
      }
      
      // A failed heartbeat read is logged and returns false, the same value as a passed check.
      return false;
    }

    return false;
  }
  
  /**
   * This function returns if there are any active servers in the system
   * 
   * @return true if there are active servers, false otherwise
   */
  private static boolean checkServersRunning() {
    // Reads the source database's own time and heartbeat rows, recording every row in
    // serverStartups for the comparisons made after copying.
    boolean activeDatabases = false;
    try {
      Timestamp databaseTime = null;
      // Don't check for active servers if we can't get the database time.
      try {
        // The source database's time, not this host's clock, is the centre of the heartbeat
        // window.
        SelectCheckPrimary.ResultRow rr = SelectCheckPrimary.getOneRow();
        if (null != rr) {
          databaseTime = rr.date;
        }
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersRunning", 595, 0,
              "Error getting database time", e);
        }
        
        // This is failure log so return true.
        return true;
      }

      // Cannot get the database time so return that there are no
      // active servers in the database.
      if (databaseTime == null) {
        // Without a database time no heartbeat is examined and serverStartups is not filled, so
        // the run continues as if no server were active.
        return false;
      }
      List<SelectHeartbeats.ResultRow> rrs = SelectHeartbeats.getArrayList();

      // The timeout is in seconds; the 1000L makes the product a long. Example: a timeout of 300
      // and database time T give a window from T-300000 ms to T+300000 ms, with both ends excluded
      // by the after and before tests.
      Timestamp deathTimeFuture = new Timestamp(databaseTime.getTime()
          + (Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt() * 1000L));
      Timestamp deathTimePast = new Timestamp(databaseTime.getTime()
          - (Configuration.NTS_TSS_HEARTBEAT_TIMEOUT.getInt() * 1000L));

      if (XLog.isLoggable(XLog.FINEST)) {
        XLog.zIMPLfinest(
                "com.pelrara.sync.db",
                "MigrateEnterpriseToEnterprise",
                "checkServersRunning",
                607,
                0,
                "databaseTime: " + databaseTime + " deathTimeFuture: "
                    + deathTimeFuture + " deathTimePast:" + deathTimePast);
      }

      // The loop does not stop at the first active server, so every row is snapshotted and every
      // active server is logged.
      for (SelectHeartbeats.ResultRow rr : rrs) {
        if (XLog.isLoggable(XLog.FINEST)) {
          XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersRunning", 611, 0,
              "Current heartbeat row:" + rr);
        }
        
        // Store information about server status, for later comparison (post migration)
        serverStartups.put(rr.lid, rr);
        
        if (rr.heartBeat.after(deathTimePast)
            && rr.heartBeat.before(deathTimeFuture)) {
          if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersRunning", 617, 0,
                "Server " + rr.hostname + " is online. The server must be shutdown.");
          }
          
          // The server is online, it can start up in the middle of the migration, but if so then the data will be invalid, must exit.
          activeDatabases = true;
        }
      }

      // No active databases
      if (!activeDatabases) {
        return false;
      }

      return true;

    } catch (DBConnectionsAllUsedException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersRunning", 629, 0, 
            "All db connections used, " + e.getMessage());
      }
    } catch (PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "checkServersRunning", 633, 0,
            "Persistence Error retrieving heartbeat" + e.getMessage());
      }
    }

    // Connection exhaustion or a failed heartbeat read ends up here and is reported as no active
    // servers.
    return false;
  }

  /**
   * migrate() for table TS_FIELD_NAMES FIELD
   * 
   * @throws PersistenceException
   */
  private static void migrateFieldNames() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateFieldNames", 645, 0,
          "Starting migration for TS_FIELD_NAMES table");
    }
    
    // The field-name mappings are read from the source in one list and written one insert per row.
    List<SelectAllFieldNameMappings.ResultRow> mappings = SelectAllFieldNameMappings.getArrayList();

    for (SelectAllFieldNameMappings.ResultRow mapping : mappings) {
      
      // Each mapping keeps its source id, so destination ids equal the source ids.
      InsertFieldName.executeEnterpriseMigration(mapping.tsFieldNameId, mapping.tsFieldName);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateFieldNames", 651, 0,
          "Table TS_FIELD_NAMES has been migrated");
    }
  }

  /**
   * migrate() for table TS_GLOBAL ALL FIELDS
   * 
   * @throws PersistenceException
   */
  private static void migrateTSGlobal() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSGlobal", 661, 0,
          "Starting migration for TS_GLOBAL table");
    }
    
    // TS_GLOBAL is filled from the heartbeat query rows. lid, startUp and heartBeat are copied
    // unchanged, so the destination-side check in verifyMigration compares these copies with the
    // serverStartups snapshot.
    List<SelectHeartbeats.ResultRow> rrs = SelectHeartbeats.getArrayList();

    for (SelectHeartbeats.ResultRow rr : rrs) {
      
      InsertTsGlobalAllFields.executeEnterpriseMigration(rr.name, rr.hostname, rr.ip,
          rr.port, rr.servletPort, rr.lid, rr.version, rr.ai, rr.numberUsers,
          rr.numberDevices, rr.startUp, rr.heartBeat, rr.status,
          rr.buildLevel, rr.site);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSGlobal", 669, 0,
          "Table TS_GLOBAL has been migrated");
    }
  }

  /**
   * migrate() for table GUIDNEXT
   * 
   * @throws PersistenceException
   */
  private static void migrateGuidnext() throws PersistenceException {
    
    // Copies one value rather than rows: the source cafID (lguid) is written into the destination
    // GUIDNEXT row, which clearDatabase reinserts when isDrop is used.
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGuidnext", 679, 0,
          "Starting migration for GUIDNEXT table");
    }
    
    // Get the source database's cafID
    SelectCafID.ResultRow rrs = SelectCafID.getOneRow();
    
    // Set the destination database's cafID to the source's value
    SetCafIdMigration.executeEnterpriseMigration(rrs.lguid);

    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGuidnext", 683, 0,
          "Table GUIDNEXT has been migrated");
    }
  }

  /**
   * migrate() for table DBMAINTENANCE
   * 
   * @throws PersistenceException
   */
  private static void migrateDBMaintenance() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateDBMaintenance", 693, 0,
          "Starting migration for DBMAINTENANCE table");
    }
    
    // Reads the single source DBMAINTENANCE row and writes its ten defrag settings over the
    // destination row through UpdateAllDBMaintenance.
    SelectAllDBMaintenance.ResultRow rrs = SelectAllDBMaintenance.getOneRow();
    
    UpdateAllDBMaintenance.executeEnterpriseMigration(rrs.lastDefrag, rrs.intervDefrag,
        rrs.autoDefrag, rrs.timeDefrag, rrs.checkDefrag, rrs.dayDefrag,
        rrs.percentDefrag, rrs.numbIDXDefrag, rrs.functdefrag,
        rrs.serverDefrag);

    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateDBMaintenance", 699, 0,
          "Table DBMAINTENANCE has been migrated");
    }
  }

  /**
   * migrate() for table CLIENT_VERSIONS
   * 
   * @throws PersistenceException
   */
  private static void migrateClientVersions() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateClientVersions", 709, 0,
          "Starting migration for CLIENT_VERSIONS table");
    }
    
    // The version list is read without the file image, so the large column is not loaded for all
    // rows at once.
    List<ClientVersionSelectAllExceptFileImage.ResultRow> rrs = ClientVersionSelectAllExceptFileImage
        .getArrayList();

    for (ClientVersionSelectAllExceptFileImage.ResultRow result : rrs) {
      // Each image is fetched separately by client type and version, so N version rows cost N+1
      // source queries.
      ClientVersionSelectFileImage.ResultRow fileImage = ClientVersionSelectFileImage
          .getOneRow(result.clientType, result.version);

      ClientVersionInsert.executeEnterpriseMigration(result.clientType, result.version,
          result.assignmentList, result.defaultState, fileImage.fileImage);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateClientVersions", 718, 0,
          "Table CLIENT_VERSIONS has been migrated");
    }
  }

  /**
   * migrate() for table TS_GLOBAL_ID ALL FIELDS
   * 
   * @throws PersistenceException
   */
  private static void migrateTSGlobalID() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSGlobalID", 728, 0,
          "Starting migration for TS_GLOBAL_ID table");
    }
    
    // Copies each server's id row with its uidNext and uidOffset unchanged.
    List<SelectTsGlobalIDAllRows.ResultRow> lids = SelectTsGlobalIDAllRows.getArrayList();

    for (SelectTsGlobalIDAllRows.ResultRow lid : lids) {
      InsertTsGlobalIdAll.executeEnterpriseMigration(lid.lid, lid.name, lid.uidNext,
          lid.uidOffset);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSGlobalID", 734, 0,
          "Table TS_GLOBAL_ID has been migrated");
    }
  }

  /**
   * migrate() for table ACCOUNT ALL FIELDS
   * 
   * @throws PersistenceException
   */
  private static void migrateAccount() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAccount", 744, 0,
          "Starting migration for ACCOUNT table");
    }
    
    List<SelectAllAccountsAllFields.ResultRow> rrs = SelectAllAccountsAllFields.getArrayList();

    for (SelectAllAccountsAllFields.ResultRow rr : rrs) {
      // names is filled before the insert of the same row; as a set it holds a repeated account id
      // once.
      names.add(rr.accountId);
      
      // Account ids keep their source values, which every later per-account copy uses to look up
      // its rows.
      InsertAccount.executeEnterpriseMigration(rr.accountId, rr.loginName,
          rr.lastTimeLogin, rr.failedLogin, rr.replicaId, rr.flags);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAccount", 752, 0,
          "Table ACCOUNT has been migrated");
    }
  }
  
  /**
   * Stores the account ids of all accounts
   */
  private static void populateNames() throws PersistenceException {
    // Reads the source ACCOUNT table only to collect ids and writes nothing; the imported path
    // uses it in place of migrateAccount.
    List<SelectAllAccountsAllFields.ResultRow> rrs = SelectAllAccountsAllFields.getArrayList();

    for (SelectAllAccountsAllFields.ResultRow rr : rrs) {
      names.add(rr.accountId);
    }
  }

  /**
   * migrate() for table ADAPTIVE_FILTER_SYNC ALL FIELDS
   * 
   * @throws PersistenceException
   */
  private static void migrateAdaptiveFilterSync() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAdaptiveFilterSync", 776, 0,
          "Starting migration for ADAPTIVE_FILTER_SYNC table");
    }
    
    // names is a HashSet, so accounts are copied in no fixed order; each account's rows are
    // inserted under the loop's account id.
    for (long accountId : names) {
      List<AFSAllByAccountId.ResultRow> rrs = AFSAllByAccountId.getArrayList(accountId);

      for (AFSAllByAccountId.ResultRow rr : rrs) {
        AFSInsertAll.executeEnterpriseMigration(accountId, rr.deviceId, rr.pimType,
            rr.afsState, rr.filterDays, rr.lastUpdated);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAdaptiveFilterSync", 787, 0,
          "Migrating orphaned ADAPTIVE_FILTER_SYNC records");
    }
    
    // The orphan query supplies further account ids as tsAccountId; for each one, the same
    // per-account select runs and its rows are inserted under that id.
    List<SelectOrphanedAFS.ResultRow> orphaned = SelectOrphanedAFS.getArrayList();
    
    for(SelectOrphanedAFS.ResultRow record : orphaned) {
      List<AFSAllByAccountId.ResultRow> rrs = AFSAllByAccountId.getArrayList(record.tsAccountId);
      
      for(AFSAllByAccountId.ResultRow rr : rrs) {
        AFSInsertAll.executeEnterpriseMigration(record.tsAccountId, rr.deviceId, rr.pimType,
            rr.afsState, rr.filterDays, rr.lastUpdated);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAdaptiveFilterSync", 799, 0,
          "Table ADAPTIVE_FILTER_SYNC has been migrated");
    }
  }

  /**
   * migrate() for table SENDMAIL FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateSendMail() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateSendMail", 809, 0,
          "Starting migration for SENDMAIL table");
    }
    
    for (long accountId : names) {
      // Each mail row keeps its device id, mail id and send time from the source.
      List<SendMailListForUser.ResultRow> rrs = SendMailListForUser.getArrayList(accountId);

      for (SendMailListForUser.ResultRow rr : rrs) {
        SendMailInsertFull.executeEnterpriseMigration(accountId, rr.deviceId, rr.mailId, rr.timesent);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateSendMail", 819, 0,
          "Migrating orphaned SENDMAIL records");
    }
    
    // Orphaned SENDMAIL account ids are copied the same way, with one per-account select for each
    // returned row.
    List<SelectOrphanedSendMail.ResultRow> orphaned = SelectOrphanedSendMail.getArrayList();
    
    for(SelectOrphanedSendMail.ResultRow record : orphaned) {
      List<SendMailListForUser.ResultRow> rrs = SendMailListForUser.getArrayList(record.tsAccountId);
      
      for(SendMailListForUser.ResultRow rr : rrs) {
        SendMailInsertFull.executeEnterpriseMigration(record.tsAccountId, rr.deviceId, rr.mailId, rr.timesent);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateSendMail", 830, 0,
          "Table SENDMAIL has been migrated");
    }
  }

  /**
   * migrate() for table CAL_INSTANCE_MAP FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateCalInstanceMap() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateCalInstanceMap", 840, 0,
          "Starting migration for CAL_INSTANCE_MAP table");
    }
    
    for (long accountId : names) {
      // The account id written comes from the loop variable, and all other columns come from the
      // selected row, including the recurrence rule and start date.
      List<MoveSelectCalInstanceMap.ResultRow> rrs = MoveSelectCalInstanceMap.getArrayList(accountId);

      for (MoveSelectCalInstanceMap.ResultRow rr : rrs) {
        InsertCalInstanceMap.executeEnterpriseMigration(accountId, rr.appt_unid, rr.ts_device_id,
            rr.offset, rr.backend_dates, rr.device_dates, rr.rrule, rr.start_date);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateCalInstanceMap", 851, 0,
          "Migrating orphaned CAL_INSTANCE_MAP records");
    }
    
    // Each orphan row triggers a full per-account select for its tsAccountId.
    List<SelectOrphanedCalInstanceMap.ResultRow> orphaned = SelectOrphanedCalInstanceMap.getArrayList();
    
    for(SelectOrphanedCalInstanceMap.ResultRow record : orphaned) {
      List<MoveSelectCalInstanceMap.ResultRow> rrs = MoveSelectCalInstanceMap.getArrayList(record.tsAccountId);
      
      for(MoveSelectCalInstanceMap.ResultRow rr : rrs) {
        InsertCalInstanceMap.executeEnterpriseMigration(record.tsAccountId, rr.appt_unid, rr.ts_device_id,
            rr.offset, rr.backend_dates, rr.device_dates, rr.rrule, rr.start_date);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateCalInstanceMap", 863, 0,
          "Table CAL_INSTANCE_MAP has been migrated");
    }
  }
  
  /**
   * migrate() for table INV_MAP FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateInvMap() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateInvMap", 873, 0,
          "Starting migration for INV_MAP table");
    }
    
    for (long accountId : names) {
      // INV_MAP rows hold a device uid and a server uid per account and are copied pair by pair.
      List<SelectAllInvMap.ResultRow> rrs = SelectAllInvMap.getArrayList(accountId);

      for (SelectAllInvMap.ResultRow rr : rrs) {
        InsertInvMap.executeEnterpriseMigration(accountId, rr.devuid, rr.serveruid);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateInvMap", 883, 0,
          "Migrating orphaned INV_MAP records");
    }
    
    // Orphaned INV_MAP account ids go through the same per-account select and insert.
    List<SelectOrphanedInvMap.ResultRow> orphaned = SelectOrphanedInvMap.getArrayList();
    
    for(SelectOrphanedInvMap.ResultRow record : orphaned) {
      List<SelectAllInvMap.ResultRow> rrs = SelectAllInvMap.getArrayList(record.tsAccountId);
      
      for(SelectAllInvMap.ResultRow rr : rrs) {
        InsertInvMap.executeEnterpriseMigration(record.tsAccountId, rr.devuid, rr.serveruid);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateInvMap", 894, 0,
          "Table INV_MAP has been migrated");
    }
  }

  /**
   * migrate() for table TRAVELERREPLICAS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTravelerReplicas() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTravelerReplicas", 904, 0,
          "Starting migration for TRAVELERREPLICAS table");
    }
    
    for (long accountId : names) {
      List<TravelerReplicasByAccountId.ResultRow> rrs = TravelerReplicasByAccountId.getArrayList(accountId);

      for (TravelerReplicasByAccountId.ResultRow rr : rrs) {
        // The insert takes the server id first and the account id second, unlike most inserts in
        // this class.
        TravelerReplicasInsert.executeEnterpriseMigration(rr.serverId, accountId, rr.replicaId);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTravelerReplicas", 914, 0,
          "Migrating orphaned TRAVELERREPLICAS records");
    }
    
    // This orphan query names its account column accountId rather than tsAccountId.
    List<SelectOrphanedTravelerReplicas.ResultRow> orphaned = SelectOrphanedTravelerReplicas.getArrayList();
    
    for(SelectOrphanedTravelerReplicas.ResultRow record : orphaned) {
      List<TravelerReplicasByAccountId.ResultRow> rrs = TravelerReplicasByAccountId.getArrayList(record.accountId);
      
      for(TravelerReplicasByAccountId.ResultRow rr : rrs) {
        TravelerReplicasInsert.executeEnterpriseMigration(rr.serverId, record.accountId, rr.replicaId);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTravelerReplicas", 926, 0,
          "Table TRAVELERREPLICAS has been migrated");
    }
  }
  
  /**
   * migrate() for table REPLICAS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateReplicas() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateReplicas", 936, 0,
          "Starting migration for REPLICAS table");
    }
    
    for (long accountId : names) {
      List<ReplicasSelectByAccountID.ResultRow> rrs = ReplicasSelectByAccountID.getArrayList(accountId);

      for (ReplicasSelectByAccountID.ResultRow rr : rrs) {
        // Each replica row carries the mail server and mail file for the account.
        ReplicasInsert.executeEnterpriseMigration(accountId, rr.fmailserver, rr.fmailfile);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateReplicas", 946, 0,
          "Migrating orphaned REPLICAS records");
    }
    
    // Orphan rows are read through their accountId field, as in TRAVELERREPLICAS.
    List<SelectOrphanedReplicas.ResultRow> orphaned = SelectOrphanedReplicas.getArrayList();
    
    for(SelectOrphanedReplicas.ResultRow record : orphaned) {
      List<ReplicasSelectByAccountID.ResultRow> rrs = ReplicasSelectByAccountID.getArrayList(record.accountId);
      
      for(ReplicasSelectByAccountID.ResultRow rr : rrs) {
        ReplicasInsert.executeEnterpriseMigration(record.accountId, rr.fmailserver, rr.fmailfile);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateReplicas", 957, 0,
          "Table REPLICAS has been migrated");
    }
  }
  
  /**
   * migrate() for table TS_GUD_TIMESTAMP FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTsGudTimestamp() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudTimestamp", 967, 0,
          "Starting migration for TS_GUD_TIMESTAMP table");
    }
    
    for (long accountId : names) {
      List<SelectFullGudRecords.ResultRow> rrs = SelectFullGudRecords.getArrayList(accountId);

      for (SelectFullGudRecords.ResultRow rr : rrs) {
        // The full row includes the short value, so this copy needs no separate binary step;
        // migrateTsGudTimestampBinaryData runs only in imported mode.
        InsertGudTimestamp.executeEnterpriseMigration(accountId, rr.tsGudRecordId,
            rr.tsTypeFieldId, rr.tsFolderFieldId, rr.tsModTimeInGud,
            rr.tsModTimeInDevice, rr.tsModTimeInBe, rr.tsLogicalDel,
            rr.tsShortValue, rr.tsHashcode, rr.tsCache1, rr.tsCache2,
            rr.tsCache3, rr.tsFolderGudRecordId);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudTimestamp", 979, 0,
          "Migrating orphaned TS_GUD_TIMESTAMP records");
    }
    
    // Each orphan's tsAccountId gets a full per-account copy of its timestamp rows.
    List<SelectOrphanedTsGudTimestamp.ResultRow> orphaned = SelectOrphanedTsGudTimestamp.getArrayList();
    
    for(SelectOrphanedTsGudTimestamp.ResultRow record : orphaned) {
      List<SelectFullGudRecords.ResultRow> rrs = SelectFullGudRecords.getArrayList(record.tsAccountId);
      
      for(SelectFullGudRecords.ResultRow rr : rrs) {
        InsertGudTimestamp.executeEnterpriseMigration(record.tsAccountId, rr.tsGudRecordId,
            rr.tsTypeFieldId, rr.tsFolderFieldId, rr.tsModTimeInGud,
            rr.tsModTimeInDevice, rr.tsModTimeInBe, rr.tsLogicalDel,
            rr.tsShortValue, rr.tsHashcode, rr.tsCache1, rr.tsCache2,
            rr.tsCache3, rr.tsFolderGudRecordId);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudTimestamp", 992, 0,
          "Table TS_GUD_TIMESTAMP has been migrated");
    }
  }
  
  /**
   * migrate() for table TS_GUD_TIMESTAMP binary data only.
   * 
   * @throws PersistenceException
   */
  private static void migrateTsGudTimestampBinaryData() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudTimestampBinaryData", 1003, 0,
          "Starting migration of binary data only for TS_GUD_TIMESTAMP table");
    }
    
    // Only rows whose short value is not null are read, each with its account, record, type and
    // folder ids.
    List<SelectTsGudTimestampShortValueNotNull.ResultRow> rrs = SelectTsGudTimestampShortValueNotNull.getArrayList();
    
    for (SelectTsGudTimestampShortValueNotNull.ResultRow rr : rrs) {
      // The value comes first in the call, followed by the four key columns that identify the
      // destination row.
      UpdateGudTimestampOnlyShortValue.executeEnterpriseMigration(rr.tsShortValue, rr.tsAccountId, rr.tsGudRecordId, rr.tsTypeFieldId, rr.tsFolderFieldId);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudTimestampBinaryData", 1011, 0,
          "Binary data for table TS_GUD_TIMESTAMP has been migrated");
    }
  }
  
  /**
   * migrate() for table TS_RECORD_MAPPING binary data only.
   * 
   * @throws PersistenceException
   */
  private static void migrateTsRecordMappingBinaryData() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsRecordMappingBinaryData", 1022, 0,
          "Starting migration of binary data only for TS_RECORD_MAPPING table");
    }
    
    // Only record-mapping rows with a non-null remember value are read, keyed by account, record
    // and device ids.
    List<SelectTSRecordMapTsRememberNotNull.ResultRow> rrs = SelectTSRecordMapTsRememberNotNull.getArrayList();
    
    for (SelectTSRecordMapTsRememberNotNull.ResultRow rr : rrs) {
      // The remember value is passed first, then the three key columns.
      UpdateRecordMappingTsRememberOnly.executeEnterpriseMigration(rr.remember, rr.tsAccountId, rr.gudrecordid, rr.deviceid);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsRecordMappingBinaryData", 1030, 0,
          "Binary data for table TS_RECORD_MAPPING has been migrated");
    }
  }

  /**
   * migrate() for table TS_SYNC_TIMESTAMP_FOLDER FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTsSyncTimestampFolder() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestampFolder", 1040, 0,
          "Starting migration for TS_SYNC_TIMESTAMP_FOLDER table");
    }
    
    for (long accountId : names) {
      // Folder sync times are read per account, with both the plain and the Hr variant of the last
      // sync time.
      List<SelectAllSyncTimestampFolder.ResultRow> rrs = SelectAllSyncTimestampFolder.getArrayList(accountId);

      for (SelectAllSyncTimestampFolder.ResultRow rr : rrs) {
        // The account id is the third argument here, after the two sync times.
        InsertSyncTimestampFolder.executeEnterpriseMigration(rr.tsLastSyncTime, rr.tsLastSyncTimeHr,
            accountId, rr.typeFieldId);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestampFolder", 1051, 0,
          "Migrating orphaned TS_SYNC_TIMESTAMP_FOLDER records");
    }
    
    // Orphaned folder rows are copied through the same per-account select for each tsAccountId.
    List<SelectOrphanedTsSyncTimestampFolder.ResultRow> orphaned = SelectOrphanedTsSyncTimestampFolder.getArrayList();
    
    for(SelectOrphanedTsSyncTimestampFolder.ResultRow record : orphaned) {
      List<SelectAllSyncTimestampFolder.ResultRow> rrs = SelectAllSyncTimestampFolder.getArrayList(record.tsAccountId);
      
      for(SelectAllSyncTimestampFolder.ResultRow rr : rrs) {
        InsertSyncTimestampFolder.executeEnterpriseMigration(rr.tsLastSyncTime, rr.tsLastSyncTimeHr,
            record.tsAccountId, rr.typeFieldId);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestampFolder", 1064, 0,
          "Table TS_SYNC_TIMESTAMP_FOLDER has been migrated");
    }
  }

  /**
   * migrate() for table BANNEDDOC FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateBannedDoc() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBannedDoc", 1074, 0,
          "Starting migration for BANNEDDOC table");
    }
    
    for (long accountId : names) {
      // Each banned-doc row keeps its guid, info type, both counters and last-updated time.
      List<BannedDocObjSelectAllByAccountId.ResultRow> rrs = BannedDocObjSelectAllByAccountId.getArrayList(accountId);

      for (BannedDocObjSelectAllByAccountId.ResultRow rr : rrs) {
        InsertBannedDocFull.executeEnterpriseMigration(rr.guid, rr.infotype, accountId, rr.pcount,
            rr.fcount, rr.lastUpdated);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBannedDoc", 1086, 0,
          "Migrating orphaned BANNEDDOC records");
    }
    
    // For each orphan row the banned-doc rows of its tsAccountId are copied.
    List<SelectOrphanedBannedDoc.ResultRow> orphaned = SelectOrphanedBannedDoc.getArrayList();
    
    for(SelectOrphanedBannedDoc.ResultRow record : orphaned) {
      List<BannedDocObjSelectAllByAccountId.ResultRow> rrs = BannedDocObjSelectAllByAccountId.getArrayList(record.tsAccountId);
      
      for(BannedDocObjSelectAllByAccountId.ResultRow rr : rrs) {
        InsertBannedDocFull.executeEnterpriseMigration(rr.guid, rr.infotype, record.tsAccountId, rr.pcount,
            rr.fcount, rr.lastUpdated);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBannedDoc", 1099, 0,
          "Table BANNEDDOC has been migrated");
    }
  }

  /**
   * migrate() for table TS_GUD_RECORD_EX FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTsGudRecordEx() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudRecordEx", 1109, 0,
          "Starting migration for TS_GUD_RECORD_EX table");
    }
    
    for (long accountId : names) {
      // Every gudrecordid and seq row is copied with its blob.
      List<MoveSelectGudEx.ResultRow> rrs = MoveSelectGudEx.getArrayList(accountId);

      for (MoveSelectGudEx.ResultRow rr : rrs) {
        InsertGudRecordEx.executeEnterpriseMigration(accountId, rr.gudrecordid, rr.seq, rr.blob);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudRecordEx", 1119, 0,
          "Migrating orphaned TS_GUD_RECORD_EX records");
    }
    
    // Orphaned TS_GUD_RECORD_EX rows are copied per tsAccountId by the same select.
    List<SelectOrphanedTsGudRecordEx.ResultRow> orphaned = SelectOrphanedTsGudRecordEx.getArrayList();
    
    for(SelectOrphanedTsGudRecordEx.ResultRow record : orphaned) {
      List<MoveSelectGudEx.ResultRow> rrs = MoveSelectGudEx.getArrayList(record.tsAccountId);
      
      for(MoveSelectGudEx.ResultRow rr : rrs) {
        InsertGudRecordEx.executeEnterpriseMigration(record.tsAccountId, rr.gudrecordid, rr.seq, rr.blob);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsGudRecordEx", 1130, 0,
          "Table TS_GUD_RECORD_EX has been migrated");
    }
  }
  
  /**
   * migrate() for table TS_RECORD_MAPPING FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTsRecordMapping() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsRecordMapping", 1140, 0,
          "Starting migration for TS_RECORD_MAPPING table");
    }
    
    for (long accountId : names) {
      List<MoveSelectTSRecordMap.ResultRow> rrs = MoveSelectTSRecordMap.getArrayList(accountId);

      for (MoveSelectTSRecordMap.ResultRow rr : rrs) {
        // The full mapping row is sent, including remember, so the separate remember step is
        // needed only in imported mode.
        InsertRecordMappingAll.executeEnterpriseMigration(accountId, rr.gudrecordid, rr.deviceid, rr.deviceRecordId,
            rr.timesyncindevice, rr.timesent, rr.remember, rr.changeData,
            rr.typeFieldId, rr.folderGudRecordId, rr.taggedForSS,
            rr.changeRead, rr.changeMove);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsRecordMapping", 1152, 0,
          "Migrating orphaned TS_RECORD_MAPPING records");
    }
    
    // Orphan rows trigger the same per-account mapping copy for each tsAccountId.
    List<SelectOrphanedTsRecordMapping.ResultRow> orphaned = SelectOrphanedTsRecordMapping.getArrayList();
    
    for(SelectOrphanedTsRecordMapping.ResultRow record : orphaned) {
      List<MoveSelectTSRecordMap.ResultRow> rrs = MoveSelectTSRecordMap.getArrayList(record.tsAccountId);
      
      for(MoveSelectTSRecordMap.ResultRow rr : rrs) {
        InsertRecordMappingAll.executeEnterpriseMigration(record.tsAccountId, rr.gudrecordid, rr.deviceid, rr.deviceRecordId,
            rr.timesyncindevice, rr.timesent, rr.remember, rr.changeData,
            rr.typeFieldId, rr.folderGudRecordId, rr.taggedForSS,
            rr.changeRead, rr.changeMove);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsRecordMapping", 1165, 0,
          "Table TS_RECORD_MAPPING has been migrated");
    }
  }
  
  /**
   * migrate() for table BIND FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateBind() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBind", 1175, 0,
          "Starting migration for BIND table");
    }
    
    for (long accountId : names) {
      // Bindings are read per account and written with their server id, lock flag, lock type and
      // version.
      List<SelectBindingForUser.ResultRow> rrs = SelectBindingForUser.getArrayList(accountId);

      for (SelectBindingForUser.ResultRow rr : rrs) {
        InsertBindingLockType.executeEnterpriseMigration(accountId, 1L, rr.serverId, rr.locked,
            rr.lockType, rr.version);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBind", 1186, 0,
          "Migrating orphaned BIND records");
    }
    
    // Orphan BIND rows expose accountId, which drives the same per-account copy.
    List<SelectOrphanedBind.ResultRow> orphaned = SelectOrphanedBind.getArrayList();
    
    for(SelectOrphanedBind.ResultRow record : orphaned) {
      List<SelectBindingForUser.ResultRow> rrs = SelectBindingForUser.getArrayList(record.accountId);
      
      for(SelectBindingForUser.ResultRow rr : rrs) {
        InsertBindingLockType.executeEnterpriseMigration(record.accountId, 1L, rr.serverId, rr.locked,
            rr.lockType, rr.version);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateBind", 1198, 0,
          "Table BIND has been migrated");
    }
  }

  /**
   * migrate() for table PUSH FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migratePush() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migratePush", 1208, 0,
          "Starting migration for PUSH table");
    }
    
    for (long accountId : names) {
      // Listener rows for each account are written to PUSH with the server id first and the
      // account id second.
      List<ListenerSelectAllListenersForUser.ResultRow> rrs = ListenerSelectAllListenersForUser.getArrayList(accountId);

      for (ListenerSelectAllListenersForUser.ResultRow rr : rrs) {
        InsertListener.executeEnterpriseMigration(rr.serverId, accountId, rr.tsDeviceId,
            rr.smsAddress, rr.notificationType, rr.changeFlags,
            rr.offlineTime, rr.lastOptimalInterval, rr.appsToSync,
            rr.manufacturerProviderId, rr.manufacturerAddress,
            rr.clientUUID, rr.protocolVersion);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migratePush", 1221, 0,
          "Migrating orphaned PUSH records");
    }
    
    // For each orphan tsAccountId, every listener row of that account is copied.
    List<SelectOrphanedPush.ResultRow> orphaned = SelectOrphanedPush.getArrayList();
    
    for(SelectOrphanedPush.ResultRow record : orphaned) {
      List<ListenerSelectAllListenersForUser.ResultRow> rrs = ListenerSelectAllListenersForUser.getArrayList(record.tsAccountId);
      
      for(ListenerSelectAllListenersForUser.ResultRow rr : rrs) {
        InsertListener.executeEnterpriseMigration(rr.serverId, record.tsAccountId, rr.tsDeviceId,
            rr.smsAddress, rr.notificationType, rr.changeFlags,
            rr.offlineTime, rr.lastOptimalInterval, rr.appsToSync,
            rr.manufacturerProviderId, rr.manufacturerAddress,
            rr.clientUUID, rr.protocolVersion);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migratePush", 1235, 0,
          "Table PUSH has been migrated");
    }
  }
  
  /**
   * migrate() for table GUIDMAP FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateGuidmap() throws PersistenceException {

    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGuidmap", 1245, 0,
          "Starting migration for GUIDMAP table");
    }
    
    for (long accountId : names) {
      // GUIDMAP rows keep their gudrecordid, backend GUID, type and folder, with the account id
      // fourth in the insert.
      List<MoveSelectGuidMap.ResultRow> rrs = MoveSelectGuidMap.getArrayList(accountId);

      for (MoveSelectGuidMap.ResultRow rr : rrs) {
        InsertGuidMappingInsertLong.executeEnterpriseMigration(rr.gudrecordid, rr.backendGUID, rr.type, accountId, rr.folder);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGuidmap", 1256, 0,
          "Migrating orphaned GUIDMAP records");
    }
    
    // Orphaned GUIDMAP account ids are copied by the same per-account select.
    List<SelectOrphanedGuidmap.ResultRow> orphaned = SelectOrphanedGuidmap.getArrayList();
    
    for(SelectOrphanedGuidmap.ResultRow record : orphaned) {
      List<MoveSelectGuidMap.ResultRow> rrs = MoveSelectGuidMap.getArrayList(record.tsAccountId);
      
      for(MoveSelectGuidMap.ResultRow rr : rrs) {
        InsertGuidMappingInsertLong.executeEnterpriseMigration(rr.gudrecordid, rr.backendGUID, rr.type, record.tsAccountId, rr.folder);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGuidmap", 1268, 0,
          "Table GUIDMAP has been migrated");
    }
  }
  
  /**
   * migrate() for table TS_SYNC_TIMESTAMP FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTsSyncTimestamp() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestamp", 1278, 0,
          "Starting migration for TS_SYNC_TIMESTAMP table");
    }
    
    for (long accountId : names) {
      // Every per-device sync row of the account is copied with its name, description, sync count
      // and device types.
      List<SelectTSSyncTSAllFieldsForAccount.ResultRow> rrs = SelectTSSyncTSAllFieldsForAccount.getArrayList(accountId);

      for (SelectTSSyncTSAllFieldsForAccount.ResultRow rr : rrs) {
        InsertSyncTimestampAll.executeEnterpriseMigration(accountId, rr.devId,
            rr.deviceName, rr.devDesc, rr.syncInGud, rr.syncCount,
            rr.deviceTypeGeneric, rr.deviceTypeSpecific,
            rr.syncProtocolVersion);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestamp", 1290, 0,
          "Migrating orphaned TS_SYNC_TIMESTAMP records");
    }
    
    // Orphan rows are expanded through the same per-account select for each tsAccountId.
    List<SelectOrphanedTsSyncTimestamp.ResultRow> orphaned = SelectOrphanedTsSyncTimestamp.getArrayList();
    
    for(SelectOrphanedTsSyncTimestamp.ResultRow record : orphaned) {
      List<SelectTSSyncTSAllFieldsForAccount.ResultRow> rrs = SelectTSSyncTSAllFieldsForAccount.getArrayList(record.tsAccountId);
      
      for(SelectTSSyncTSAllFieldsForAccount.ResultRow rr : rrs) {
        InsertSyncTimestampAll.executeEnterpriseMigration(record.tsAccountId,
            rr.devId, rr.deviceName, rr.devDesc, rr.syncInGud,
            rr.syncCount, rr.deviceTypeGeneric,
            rr.deviceTypeSpecific, rr.syncProtocolVersion);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTsSyncTimestamp", 1303, 0,
          "Table TS_SYNC_TIMESTAMP has been migrated");
    }
  }
  
  /**
   * migrate() for table DEVICE FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateDevice() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateDevice", 1313, 0,
          "Starting migration for DEVICE table");
    }
    
    for (long accountId : names) {
      // Device rows for each account are sent with every column, in the fixed argument order
      // InsertDeviceMove expects.
      List<MoveSelectAllDevice.ResultRow> rrs = MoveSelectAllDevice.getArrayList(accountId);

      for (MoveSelectAllDevice.ResultRow rr : rrs) {
        
        InsertDeviceMove.executeEnterpriseMigration(accountId, rr.appflags,
            rr.appflagsfailed, rr.approvalflag, rr.approverid,
            rr.aslimited, rr.autoappwipe, rr.banned, rr.devcscencrypt,
            rr.devcencryption, rr.devcerrcode, rr.devcinactivity,
            rr.devcinactivityv, rr.devcpwenable, rr.devcpwlen,
            rr.devcpwlenv, rr.devcpwsternv, rr.devcpwstren,
            rr.devcwipelocal, rr.devpapprovalenable,
            rr.devpapprovalnumber, rr.devpsceaction, rr.devpscencrypt,
            rr.devpapplencryption, rr.devpbancamera,
            rr.devpbancameraaction, rr.devpbanunsecure,
            rr.devpbanunsecureaction, rr.devpencryption,
            rr.devpinactivity, rr.devpmaxatt, rr.devppwaction,
            rr.devppwcomplex, rr.devppwcomplexnum, rr.devppwconsecnum,
            rr.devppwenable, rr.devppwexpiration, rr.devppwhistory,
            rr.devppwinaction, rr.devppwlen, rr.devppwmaxrepeatedchar,
            rr.devppwreqalphanumeric, rr.devppwrequpperlower,
            rr.devppwtype, rr.devppwtaction, rr.devpwipeenable,
            rr.devpwipelocal, rr.device_level, rr.device_provider,
            rr.device_type, rr.deviceid, rr.failedreasoncode,
            rr.notificationtype, rr.secpolicylevel, rr.securitypending,
            rr.smsaddress, rr.username, rr.wipesupported,
            rr.devpexternaldomain, rr.extemailsupported,
            rr.policy_compliance, rr.access_status,
            rr.device_wipe_options, rr.wipe_request_status,
            rr.devcdeviceencrypted, rr.devccomplexpwsupport,
            rr.devcdeviceencryptionsupport, rr.devcbancamerasupport,
            rr.devpapplevelpw, rr.devpdisablelocalpwstorage,
            rr.devpdisablecopytoclipboard,
            rr.devpdisableexportattachments, rr.appllevelpwsupport,
            rr.devpapplevelpwtimeout, rr.devpapplevelpwwipeenable,
            rr.devpapplevelpwwipecount, rr.deletion_state, rr.orgid,
            rr.devpapplevelpwstrength, rr.devpapplevelpwlen,
            rr.devpapplevelpwexpiration, rr.devpapplevelpwhistory,
            rr.devpapplevelpwcomplex, rr.approvalDate,
            rr.device_conn_time, rr.lastsynctime, rr.registration_time,
            rr.wipeconfirmed, rr.wiperequested, rr.email_internet,
            rr.mod_time);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateDevice", 1342, 0,
          "Migrating orphaned devices");
    }
    
    // Orphaned devices come as account and device pairs, so the follow-up select takes both
    // instead of the account alone.
    List<SelectOrphanedDevices.ResultRow> orphanedDevices = SelectOrphanedDevices.getArrayList();
    
    for(SelectOrphanedDevices.ResultRow device : orphanedDevices) {
      List<SelectAllDeviceFieldsByAccountAndDevice.ResultRow> rrs = SelectAllDeviceFieldsByAccountAndDevice.getArrayList(device.ACCOUNTID, device.deviceid);

      for (SelectAllDeviceFieldsByAccountAndDevice.ResultRow rr : rrs) {
        
        // This row type uses different field-name casing than MoveSelectAllDevice, but the
        // arguments follow the same order as the insert above.
        InsertDeviceMove.executeEnterpriseMigration(device.ACCOUNTID, rr.appFlags,
            rr.appFlagsFailed, rr.approvalFlag, rr.approverID,
            rr.asLimited, rr.autoAppWipe, rr.banned, rr.devCSCEncrypt,
            rr.devCencryption, rr.devCerrCode, rr.devCinactivity,
            rr.devCinactivityV, rr.devCpwEnable, rr.devCpwLen,
            rr.devCpwLenV, rr.devCpwSternV, rr.devCpwStren,
            rr.devCwipeLocal, rr.devPApprovalEnable,
            rr.devPApprovalNumber, rr.devPSCEAction, rr.devPSCEncrypt,
            rr.devPapplEncryption, rr.devPbanCamera,
            rr.devPbanCameraAction, rr.devPbanUnsecure,
            rr.devPbanUnsecureAction, rr.devPencryption,
            rr.devPinactivity, rr.devPmaxAtt, rr.devPpwAction,
            rr.devPpwComplex, rr.devPpwComplexNum, rr.devPpwConsecNum,
            rr.devPpwEnable, rr.devPpwExpiration, rr.devPpwHistory,
            rr.devPpwInaction, rr.devPpwLen, rr.devPpwMaxRepeatedChar,
            rr.devPpwReqAlphanumeric, rr.devPpwReqUpperLower,
            rr.devPpwType, rr.devPpwTaction, rr.devPwipeEnable,
            rr.devPwipeLocal, rr.device_level, rr.device_provider,
            rr.device_type, rr.deviceid, rr.failedReasonCode,
            rr.notificationType, rr.secPolicyLevel, rr.securityPending,
            rr.smsAddress, rr.username, rr.wipeSupported,
            rr.devPExternalDomain, rr.extEmailSupported,
            rr.policy_compliance, rr.access_status,
            rr.device_wipe_options, rr.wipe_request_status,
            rr.devCdeviceEncrypted, rr.devCcomplexPwSupport,
            rr.devCdeviceEncryptionSupport, rr.devCBanCameraSupport,
            rr.devPAppLevelPw, rr.devPdisableLocalPwStorage,
            rr.devPdisableCopyToClipboard,
            rr.devPdisableExportAttachments, rr.applLevelPwSupport,
            rr.devPAppLevelPwTimeout, rr.devPappLevelPwWipeEnable,
            rr.devPappLevelPwWipeCount, rr.deletion_state, rr.orgid,
            rr.devPAppLevelPwStrength, rr.devPAppLevelPwLen,
            rr.devPAppLevelPwExpiration, rr.devPAppLevelPwHistory,
            rr.devPAppLevelPwComplex, rr.approvalDate,
            rr.device_conn_time, rr.lastSyncTime,
            rr.registration_time, rr.wipeConfirmed, rr.wipeRequested,
            rr.email_internet, rr.mod_time);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateDevice", 1374, 0,
          "Table DEVICE has been migrated");
    }
  }

  /**
   * migrate() for table SEC_RECORDS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateSecRecords() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateSecRecords", 1384, 0,
          "Starting migration for SEC_RECORDS table");
    }
    
    // Security records are copied from all source rows without an account filter.
    List<SelectSecurityRecordsAll.ResultRow> rrs = SelectSecurityRecordsAll.getArrayList();

    for (SelectSecurityRecordsAll.ResultRow rr : rrs) {
      InsertSecurityRecord.executeEnterpriseMigration(rr.userId, rr.deviceId,
          rr.smsAddress, rr.nonce, rr.appFlags, rr.timeCreated,
          rr.timeRequested, rr.timeExecuted, rr.appFlagsFailed,
          rr.reasonCode, rr.requesterId, rr.approvalFlag,
          rr.approverID, rr.approvalTime);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateSecRecords", 1393, 0,
          "Table SEC_RECORDS has been migrated");
    }
  }

  /**
   * migrate() for table USERS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateUsers() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateUsers", 1403, 0,
          "Starting migration for USERS table");
    }
    
    // USERS rows are copied in full, each with its account id, mail server and file, state and
    // orgid.
    List<SelectAllUsers.ResultRow> rrs = SelectAllUsers.getArrayList();

    for (SelectAllUsers.ResultRow rr : rrs) {
      MigrateNewUserAccounts.executeEnterpriseMigration(rr.user_name, rr.account_id,
          rr.fmail_server, rr.fmail_file, rr.ustate, rr.orgid);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateUsers", 1411, 0,
          "Table USERS has been migrated");
    }
  }

  /**
   * migrate() for table TS_FILTERS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateTSFilters() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSFilters", 1421, 0,
          "Starting migration for TS_FILTERS table");
    }
    
    for (long accountId : names) {
      // Each account's filter data is copied as one insert per filter row.
      List<SelectFilterList.ResultRow> rrs = SelectFilterList.getArrayList(accountId);

      for (SelectFilterList.ResultRow rr : rrs) {
        InsertFilterData.executeEnterpriseMigration(accountId, rr.filterData);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSFilters", 1431, 0,
          "Migrating orphaned ts_filters records");
    }
    
    // Orphan rows here expose ACCOUNTID, which drives the same per-account filter copy.
    List<SelectOrphanedFilterList.ResultRow> orphaned = SelectOrphanedFilterList.getArrayList();
    
    for(SelectOrphanedFilterList.ResultRow record : orphaned) {
      List<SelectFilterList.ResultRow> rrs = SelectFilterList.getArrayList(record.ACCOUNTID);
      
      for(SelectFilterList.ResultRow rr : rrs) {
        InsertFilterData.executeEnterpriseMigration(record.ACCOUNTID, rr.filterData);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateTSFilters", 1442, 0,
          "Table TS_FILTERS has been migrated");
    }
  }

  /**
   * migrate() for table GRADUATED_SYNC FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateGraduatedSync() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGraduatedSync", 1452, 0,
          "Starting migration for GRADUATED_SYNC table");
    }
    
    for (long accountId : names) {
      // Graduated sync rows are read per account with AISAllByAccountId and carry a pim type,
      // state and start time.
      List<AISAllByAccountId.ResultRow> rrs = AISAllByAccountId.getArrayList(accountId);

      for (AISAllByAccountId.ResultRow rr : rrs) {
        AISInsert.executeEnterpriseMigration(accountId, rr.pimType, rr.aisState, rr.startTime);
      }
    }
    
    if (XLog.isLoggable(XLog.FINEST)) {
      XLog.zIMPLfinest("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGraduatedSync", 1462, 0,
          "Migrating orphaned GRADUATED_SYNC records");
    }
    
    // For each orphan tsAccountId, its graduated sync rows are copied.
    List<SelectOrphanedGraduatedSync.ResultRow> orphaned = SelectOrphanedGraduatedSync.getArrayList();
    
    for(SelectOrphanedGraduatedSync.ResultRow record : orphaned) {
      List<AISAllByAccountId.ResultRow> rrs = AISAllByAccountId.getArrayList(record.tsAccountId);
      
      for(AISAllByAccountId.ResultRow rr : rrs) {
        AISInsert.executeEnterpriseMigration(record.tsAccountId, rr.pimType, rr.aisState, rr.startTime);
      }
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateGraduatedSync", 1473, 0,
          "Table GRADUATED_SYNC has been migrated");
    }
  }

  /**
   * migrate() for table INVITEE_STATUS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateInviteeStatus() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateInviteeStatus", 1483, 0,
          "Starting migration for INVITEE_STATUS table");
    }
    
    // Special case for tables that do not have accountids, simply retrieve all rows and insert them into the table
    SelectAllInviteeStatus.ResultRow rrs[] = SelectAllInviteeStatus.getArray();
    
    // Each invitee row keeps its appointment id, status and purge date.
    for(SelectAllInviteeStatus.ResultRow rr : rrs) {
      InviteeStatusInsert.executeEnterpriseMigration(rr.apptUNID, rr.status, rr.purgeDate);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateInviteeStatus", 1489, 0,
          "Table INVITEE_STATUS has been migrated");
    }
  }

  /**
   * migrate() for table ADMIN_SETTINGS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateAdminSettings() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAdminSettings", 1499, 0,
          "Starting migration for ADMIN_SETTINGS table");
    }
    
    // Special case for tables that do not have accountids, simply retrieve all rows and insert them into the table
    SelectDefaultSettingsObj.ResultRow rrs[] = SelectDefaultSettingsObj.getArray();
    
    // Each settings row keeps both settings ids and its orgid with the settings value.
    for(SelectDefaultSettingsObj.ResultRow rr : rrs) {
      
      InsertSystemDefaultSettingsObj.executeEnterpriseMigration(rr.settings_id, rr.settings_id2, rr.orgid, rr.settings);
    }

    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateAdminSettings", 1506, 0,
          "Table ADMIN_SETTINGS has been migrated");
    }
  }

  /**
   * migrate() for table LOG_SETTINGS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateLogSettings() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateLogSettings", 1516, 0,
          "Starting migration for LOG_SETTINGS table");
    }
    
    // Special case for tables that do not have accountids, simply retrieve all rows and insert them into the table
    LogSettingsSelectAll.ResultRow rrs[] = LogSettingsSelectAll.getArray();
    
    // Log settings are name and value pairs, copied one insert per property.
    for(LogSettingsSelectAll.ResultRow rr : rrs) {

      LogSettingsInsertProperty.executeEnterpriseMigration(rr.pname, rr.pvalue);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateLogSettings", 1522, 0,
          "Table LOG_SETTINGS has been migrated");
    }
  }

  /**
   * migrate() for table APPROVEDAPPS FULL ROW
   * 
   * @throws PersistenceException
   */
  private static void migrateApprovedApps() throws PersistenceException {
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateApprovedApps", 1532, 0,
          "Starting migration for APPROVEDAPPS table");
    }
    
    // Special case for tables that do not have accountids, simply retrieve all rows and insert them into the table
    SelectAllApprovedApps.ResultRow rrs[] = SelectAllApprovedApps.getArray();
    
    // Each approved app keeps all eight columns, including orgid and version state.
    for(SelectAllApprovedApps.ResultRow rr : rrs) {
      
      InsertApprovedApp.executeEnterpriseMigration(rr.appid, rr.ostype, rr.name, rr.signature, rr.appstate, rr.version, rr.orgid, rr.versionState);
    }
    
    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "migrateApprovedApps", 1539, 0,
          "Table APPROVEDAPPS has been migrated");
    }
  }
  
  /**
   * Compares the row count of each table in the source server to the row count of the same table in the destination server.
   * 
   * @return True if the counts match.
   */
  private static boolean validateMigrationDataCounts() {
    // Compares only the row counts of 32 tables, source through getOneRow and destination through
    // getOneRowEnterpriseMigration; equal counts do not show equal contents.
    boolean countsMatch = true;
    
    try {
     
      // The comparison runs before && countsMatch, so every table is compared and each mismatch is
      // logged even after an earlier one.
      countsMatch = areCountsEqual(CountAllAccount.getOneRow().count, CountAllAccount.getOneRowEnterpriseMigration().count, "ACCOUNT") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllAdaptiveFilterSync.getOneRow().count, CountAllAdaptiveFilterSync.getOneRowEnterpriseMigration().count, "ADAPTIVE_FILTER_SYNC") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllAdminsettings.getOneRow().count, CountAllAdminsettings.getOneRowEnterpriseMigration().count, "ADMINSETTINGS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllApprovedApps.getOneRow().count, CountAllApprovedApps.getOneRowEnterpriseMigration().count, "APPROVEDAPPS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllBanneddoc.getOneRow().count, CountAllBanneddoc.getOneRowEnterpriseMigration().count, "BANNEDDOC") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllBind.getOneRow().count, CountAllBind.getOneRowEnterpriseMigration().count, "BIND") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllCalInstanceMap.getOneRow().count, CountAllCalInstanceMap.getOneRowEnterpriseMigration().count, "CAL_INSTANCE_MAP") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllClientVersions.getOneRow().count, CountAllClientVersions.getOneRowEnterpriseMigration().count, "CLIENT_VERSIONS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllDBMaintenance.getOneRow().count, CountAllDBMaintenance.getOneRowEnterpriseMigration().count, "DBMAINTENANCE") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllDevice.getOneRow().count, CountAllDevice.getOneRowEnterpriseMigration().count, "DEVICE") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllGraduatedSync.getOneRow().count, CountAllGraduatedSync.getOneRowEnterpriseMigration().count, "GRADUATED_SYNC") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllGuidmap.getOneRow().count, CountAllGuidmap.getOneRowEnterpriseMigration().count, "GUIDMAP") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllGuidnext.getOneRow().count, CountAllGuidnext.getOneRowEnterpriseMigration().count, "GUIDNEXT") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllInvMap.getOneRow().count, CountAllInvMap.getOneRowEnterpriseMigration().count, "INV_MAP") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllInviteeStatus.getOneRow().count, CountAllInviteeStatus.getOneRowEnterpriseMigration().count, "INVITEE_STATUS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllLogSettings.getOneRow().count, CountAllLogSettings.getOneRowEnterpriseMigration().count, "LOGSETTINGS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllPush.getOneRow().count, CountAllPush.getOneRowEnterpriseMigration().count, "PUSH") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllReplicas.getOneRow().count, CountAllReplicas.getOneRowEnterpriseMigration().count, "REPLICAS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllSchemaVersion.getOneRow().count, CountAllSchemaVersion.getOneRowEnterpriseMigration().count, "SCHEMAVERSION") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllSecurityRecords.getOneRow().count, CountAllSecurityRecords.getOneRowEnterpriseMigration().count, "SEC_RECORDS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllSendMail.getOneRow().count, CountAllSendMail.getOneRowEnterpriseMigration().count, "SENDMAIL") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTravelerReplicas.getOneRow().count, CountAllTravelerReplicas.getOneRowEnterpriseMigration().count, "TRAVELERREPLICAS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsFieldName.getOneRow().count, CountAllTsFieldName.getOneRowEnterpriseMigration().count, "TS_FIELD_NAME") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsFilters.getOneRow().count, CountAllTsFilters.getOneRowEnterpriseMigration().count, "TS_FILTERS") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsGlobal.getOneRow().count, CountAllTsGlobal.getOneRowEnterpriseMigration().count, "TS_GLOBAL") && countsMatch;
      
      // TS_GLOBAL_ID is counted with CountServerRows, a counter not named after the table.
      countsMatch = areCountsEqual(CountServerRows.getOneRow().count, CountServerRows.getOneRowEnterpriseMigration().count, "TS_GLOBAL_ID") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsGudRecordEx.getOneRow().count, CountAllTsGudRecordEx.getOneRowEnterpriseMigration().count, "TS_GUD_RECORD_EX") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsGudTimestamp.getOneRow().count, CountAllTsGudTimestamp.getOneRowEnterpriseMigration().count, "TS_GUD_TIMESTAMP") && countsMatch;
      
      countsMatch = areCountsEqual(CountTsRecordMapping.getOneRow().count, CountTsRecordMapping.getOneRowEnterpriseMigration().count, "TS_RECORD_MAPPING") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsSyncTimestamp.getOneRow().count, CountAllTsSyncTimestamp.getOneRowEnterpriseMigration().count, "TS_SYNC_TIMESTAMP") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllTsSyncTimestampFolder.getOneRow().count, CountAllTsSyncTimestampFolder.getOneRowEnterpriseMigration().count, "TS_SYNC_TIMESTAMP_FOLDER") && countsMatch;
      
      countsMatch = areCountsEqual(CountAllUsers.getOneRow().count, CountAllUsers.getOneRowEnterpriseMigration().count, "USERS") && countsMatch;
      
      return countsMatch;
    }
    catch (PersistenceException e) {
      if(XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "validateMigrationDataCounts", 1652, 0,
            "Error validating the data in the source database and destination database", e);
      }
      
      // Exit if there was an error validating the destination database, there was an issue validating so assume failure of migration
      return false;
    }
  }
  
  /**
   * Compares the countSource to the countDestination. Returns true if the counts are equal.
   * 
   * @param countSource Count of a table from the source database.
   * @param countDestination Count of a table from the destination database.
   * @param tableName Name of the table that is being compared.
   * @return True if the counts match.
   */
  private static boolean areCountsEqual(long countSource, long countDestination, String tableName) {
    // Example: a source count of 120 and a destination count of 118 log both numbers for the table
    // and return false.
    if(countSource != countDestination) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "areCountsEqual", 1672, 0,
            "The " + tableName + " table has " + countSource + " rows of data in the source database and " + countDestination + " rows of data in the destination database.");
      }
      return false;
    }
    
    return true;
  }
  
  /**
   * Compares the expectedCount to the countDestination. Returns true if the counts are the same.
   * @param expectedCount Expected count of a table.
   * @param countDestination The number of rows in the table in the destination database.
   * @param tableName The name of the table.
   * @return True if the counts match the expected count.
   */
  private static boolean areCountsAsExpected(long expectedCount, long countDestination, String tableName) {
    // Used with expectedCount 0 to require an empty table; a table holding 5 rows logs 5 against 0
    // and returns false.
    if(expectedCount != countDestination) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "areCountsAsExpected", 1694, 0,
            "The " + tableName + " table has " + countDestination + " rows of data in the destination database when it should be " + expectedCount);
      }
      return false;
    }
    
    return true;
  }

  /**
   * Clears the destination database.
   */
  private static boolean clearDatabase() {
    // Lists 34 destination tables, including change_history and move_user, which no copy step in
    // this class writes.
    List<String> allTables = Arrays.asList("account", "adaptive_filter_sync", "adminsettings", "approvedapps", "banneddoc", "bind", "cal_instance_map", "change_history",
        "client_versions", "dbmaintenance", "device", "graduated_sync", "guidmap", "guidnext", "inv_map", "invitee_status", "logsettings", "move_user", "push", "replicas",
        "schemaversion", "sec_records", "sendmail", "travelerreplicas", "ts_field_name", "ts_filters", "ts_global", "ts_global_id", "ts_gud_record_ex", "ts_gud_timestamp",
        "ts_record_mapping", "ts_sync_timestamp", "ts_sync_timestamp_folder", "users");

    for (String table : allTables) {
      try {
        // Table names come only from the fixed list above, and each TRUNCATE runs through the
        // destination manager. The first failure stops the loop, leaving earlier tables already
        // empty and later ones untouched.
        UpdateSqlRunner.executeEnterpriseMigration("TRUNCATE TABLE " + table);
      } catch (PersistenceException e) {
        if (XLog.isLoggable(XLog.SEVERE)) {
          XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "clearDatabase", 1724, 0,
              "Error Truncating Table: " + table, e);
        }
        return false;
      }
    }
    
    // Truncation also empties SCHEMAVERSION, GUIDNEXT and DBMAINTENANCE, so one row goes back into
    // each: the version row with the minimum and current version strings, the GUIDNEXT value and
    // the single maintenance row. migrateGuidnext and migrateDBMaintenance later write into those
    // rows.
    try {
      // Restore the tables which are expected to always have a row/value
      InsertVersion.executeEnterpriseMigration(DBSchemaConstants.MINIMUMVERSION.toString(), DBSchemaConstants.CURRENTVERSION.toString(), DBSchemaConstants.CURRENTVERSION.toString());

      InsertValGuidNextSql.executeEnterpriseMigration();

      DBMaintenanceInsertSingleRow.executeEnterpriseMigration();
    }
    catch(PersistenceException e) {
      if (XLog.isLoggable(XLog.SEVERE)) {
        XLog.zIMPLerror("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "clearDatabase", 1739, 0,
            "Error restoring default values", e);
      }
      // A failed restore returns false, which makes migrate stop before any copy.
      return false;
    }

    if (XLog.isLoggable(XLog.INFO)) {
      XLog.zIMPLinfo("com.pelrara.sync.db", "MigrateEnterpriseToEnterprise", "clearDatabase", 1742, 0,
          "Destination database was cleared successfully");
    }
    
    // Reached only when every truncation and all three default rows succeeded.
    return true;
  }
}
