/*
 * Finds rows that block a primary key or unique index on five sync tables, cleans up what it can,
 * and creates the missing key. process parses the subcommand, the table and an optional reset
 * limit, then processTables walks the table list. It skips tables whose key already exists and
 * sends the rest through check to a per-table routine. The four account-keyed routines delete
 * duplicate rows whose account no longer exists, and queue in usersToReset the logins of live
 * accounts that still have duplicates; the TS_FIELD_NAME routine instead merges duplicate field
 * names. A key is created only when no user was queued; Repair then resets queued users through
 * processResets, up to maxCount, and retries the keys once every queued user is reset, while Show
 * only lists them.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.DeletePushRecordOnAcctIdAndDeviceID;
import com.pelrara.sync.db.queries.DeleteReplicasRecordOnAccountIdAndFMailServer;
import com.pelrara.sync.db.queries.DeleteSpecificGuidmapRecord;
import com.pelrara.sync.db.queries.DeleteSpecificTSFieldName;
import com.pelrara.sync.db.queries.DeleteSpecificTSSyncTimestampFolder;
import com.pelrara.sync.db.queries.DeleteTsFiltersRecordOnAcctId;
import com.pelrara.sync.db.queries.DropPushIndex4;
import com.pelrara.sync.db.queries.DropTsFiltersIndex1;
import com.pelrara.sync.db.queries.SelectAccountById;
import com.pelrara.sync.db.queries.SelectAllDuplicatesByFieldName;
import com.pelrara.sync.db.queries.SelectDupFromFieldName;
import com.pelrara.sync.db.queries.SelectDupFromGuidmap;
import com.pelrara.sync.db.queries.SelectDupFromGuidmapUniqueIndex;
import com.pelrara.sync.db.queries.SelectDupFromPush;
import com.pelrara.sync.db.queries.SelectDupFromReplicas;
import com.pelrara.sync.db.queries.SelectDupFromTSFilters;
import com.pelrara.sync.db.queries.SelectSyncTimestampFolderAllWithType;
import com.pelrara.sync.db.queries.UpdateTSTypeFieldIdTsGudTimestamp;
import com.pelrara.sync.db.queries.UpdateTSTypeFieldIdTsRecordMapping;
import com.pelrara.sync.db.queries.UpdateTSTypeFieldIdTsSyncTimestampFolder;
import com.pelrara.sync.db.schema.GuidmapCreatePK;
import com.pelrara.sync.db.schema.PushCreatePK;
import com.pelrara.sync.db.schema.ReplicasCreatePK;
import com.pelrara.sync.db.schema.TSFiltersCreatePK;
import com.pelrara.sync.db.schema.TsFieldNameCreateIDXTSFN;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.Stats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * The parsed parameters, usersToReset and the schema-message flag are filled during one process
 * call and read by the later steps, so every other method relies on process having parsed the
 * parameters first.
 */
public class TableRepair extends AbstractAddinCommand {
    /**
     * Set by a check routine when the key is missing but neither NTS_AUTO_DBSCHEMA nor
     * isInstallLotusLive allows creating it; processTables then prints one notice at the end
     * instead of one per table.
     */
    boolean hasPrintAutoSchemaMsg = false;
    /**
     * Upper bound on users reset in one Repair run. The default Integer.MAX_VALUE, which stays
     * when the third parameter is "*", means no limit; for "Repair PUSH 10" it becomes 10.
     */
    int maxCount = Integer.MAX_VALUE;
    /**
     * First command parameter (Show, Repair, Help or ?); it also appears in the status message.
     */
    String subCommand = null;
    /**
     * Table name from the second parameter, or "*" for every table; Show given without a table
     * defaults to "*".
     */
    String tableParam;
    
    /**
     * Kind tags for the third column of repairableTables; processTables derives the isConstraint
     * and isCheckConstraint flags from them.
     */
    static final String PK = "PRIMARY_KEY";
    static final String CONSTRAINT = "CONSTRAINT";
    static final String INDEX = "INDEX";
    
    /**
     * Maps a login name to a number and is built by the check routines from accounts that still
     * have duplicate rows. processResets reads only its keys and size, so a login queued by
     * several tables is reset once.
     */
    Map<String, Integer> usersToReset = new HashMap<String, Integer>();
    /**
     * Each row is a table name, a key or index name and a kind. check dispatches on row position,
     * so rows 0 to 4 must keep this order, and addIndexIfNotFound matches the key names as
     * strings, so a new row also needs a branch there.
     */
    String[][] repairableTables = {
            {"GUIDMAP",         "PK_GUIDMAP",           PK},
            {"TS_FILTERS",      "PK_TSFILTERS",         PK},
            {"PUSH", 	        "PK_PUSH", 	            PK},
            {"REPLICAS", 	    "PK_REPLICAS", 	        PK},
            {"TS_FIELD_NAME",   "IDX_TS_FIELD_NAME_FN", INDEX}};
    
    /**
     * Registers the command name and its help message keys, and marks it as a normal rather than a
     * debug command.
     */
    public TableRepair() {
        super("TableRepair", "NTS_HELP_TABLEREPAIR", "NTS_HELP_TABLEREPAIR_USAGE");
        super.setDebugCommand(false);
    }
    
    /**
     * Returns 0 on success or help and 1 for any bad parameter. The accepted forms are "Show
     * [table|*]", "Repair table|* max|*" and "Help" or "?".
     */
    @Override
    public int process() {
        int rc = 0;
        String msg = null;
        
        try {
            subCommand = nextParameter();
            
            // Help and ? take no further parameters, so table and limit parsing is skipped for
            // them.
            if (!"Help".equalsIgnoreCase(subCommand) && !"?".equals(subCommand) ) {
                tableParam = nextParameter();
                
                if (null == tableParam || tableParam.isEmpty()) {
                    // Show alone means every table, but Repair must name a table or "*".
                    if ("Show".equalsIgnoreCase(subCommand))
                        tableParam = "*";
                    else {
                        msg     = MsgResource.getMessage("NTS_ADMN_509", getName());
                        printMessage(msg);
                        usage();
                        rc      = 1;
                        return rc;
                    } 
                }
                
                // A table name that matches no row in repairableTables goes straight to usage with
                // rc 1 and no error message.
                if (!"*".equalsIgnoreCase(tableParam)) {
                    boolean isTable = false;
                    for (String[] table : repairableTables) {
                        if (table[0].equalsIgnoreCase( tableParam )) {
                            isTable = true;
                            break;
                        }
                    }
                    
                    if (!isTable) {
                        usage();
                        rc = 1;
                        return rc;
                    }
                }
                
                
                if ("Repair".equalsIgnoreCase(subCommand)) {
                    // Repair requires a third parameter: either "*" or an integer of at least 1.
                    String maxParam = nextParameter();
                    // A non-numeric value makes the parseInt in this test throw
                    // NumberFormatException, which the outer catch turns into the usage text and
                    // rc 1. For example "Repair PUSH 0" fails the < 1 test, and "Repair PUSH abc"
                    // reaches the outer catch.
                    if (null == maxParam || maxParam.isEmpty() ||
                           (!"*".equalsIgnoreCase(maxParam) && Integer.parseInt(maxParam) < 1))  {
                        msg     = MsgResource.getMessage("NTS_ADMN_509", getName());
                        printMessage(msg);
                        usage();
                        rc      = 1;
                        return rc;
                    }
                    else if (!"*".equalsIgnoreCase(maxParam)) {
                        try {
                            maxCount = Integer.parseInt(maxParam);
                         }
                         catch (Exception e) {
                            msg     = MsgResource.getMessage("NTS_ADMN_509", getName());
                            printMessage(msg);
                            usage();
                            rc      = 1;
                            return rc;
                         }
                    }
                }
            }
            
            if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand) ) {
                usage();
                return rc;
            }
            else {
                // Show and Repair run the same table scan; subCommand only changes what
                // processTables does with the users collected.
                if ("Show".equalsIgnoreCase(subCommand) ||
                        "Repair".equalsIgnoreCase(subCommand))
                    processTables();
                else {
                    // A null subcommand gets the generic syntax message, while any other unknown
                    // word is echoed back in NTS_ADMN_003.
                    if (null == subCommand)
                        msg = MsgResource.getMessage("NTS_ADMN_509", getName());
                    else
                        msg = MsgResource.getMessage("NTS_ADMN_003", subCommand);
                    
                    printMessage(msg);
                    usage();
                    rc = 1;
                    return rc;
                }
            }
        }
        catch (Exception ex) {
            msg = MsgResource.getMessage("NTS_ADMN_509", getName());
            printMessage(msg);
            usage();
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "process", 203, 0, ex);
            rc = 1;
            return rc;
        }
        
        return rc;
    }
    
    /**
     * Runs in three steps: check each selected table, then handle the queued users, then, for
     * Repair, retry the keys. The order matters because check fills usersToReset, which the later
     * steps consume.
     */
    private void processTables() {

        // The whole scan is refused while NTS_DB_INDEX_CHECK is false, so neither Show nor Repair
        // touches the database in that case.
        if (!Configuration.NTS_DB_INDEX_CHECK.getBoolean()) {
            printMessage("Table Repair will not run while NTS_DB_INDEX_CHECK is set to \"false\", please set the paramater to true.");
            return;
        }
        
        for (int i = 0; i < repairableTables.length; i++) {
            // "*" selects every row; otherwise only the row whose name matches tableParam is
            // processed.
            if ("*".equalsIgnoreCase(tableParam) || repairableTables[i][0].equalsIgnoreCase(tableParam)) {
                // TS_FIELD_NAME is guarded by a plain unique index rather than a constraint, so it
                // is looked up with constraint false. The third argument is false for every row as
                // listed, since no row is tagged CONSTRAINT.
                boolean constraint = true;
                if ("TS_FIELD_NAME".equalsIgnoreCase(repairableTables[i][0]))
                    constraint = false;
                
                if (PersistentStore.checkIndexOrConstraintExists(repairableTables[i][1], constraint, 
                        repairableTables[i][2].equalsIgnoreCase(CONSTRAINT), null)) {
                    // A table whose key already exists needs no check. The message goes to the
                    // console only once MainTaskUtil.loadCompleted is set; otherwise it goes only
                    // to the INFO log.
                    if(MainTaskUtil.loadCompleted)
                        printMessage(repairableTables[i][0] + " table is repaired.");
                    else if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "processTables", 243, 0, repairableTables[i][0] + " table is repaired.");
                }
                else
                    check(repairableTables[i][0]);
            }
        }
        
        // Show lists the users a Repair would reset. check has already run above, so even under
        // Show orphan rows are deleted and keys may be created.
        if ("Show".equalsIgnoreCase( subCommand )) {
            processResets(true);

            if(!usersToReset.isEmpty())
                printMessage("Run the Traveler tablerepair tell command to assist in repairing tables.  Run tell traveler tablerepair help for command details.");
        }
        else if (!usersToReset.isEmpty()) {
            // Keys are retried only when processResets reports every queued user reset. If the
            // limit leaves users pending or a quit is requested, nothing is retried and the
            // Required stats stay set for the next run.
            if (processResets(false)) {
                for (int i = 0; i < repairableTables.length; i++) {
                    // Here isConstraint is true for the PK rows and false for the INDEX row,
                    // matching the lookup at the start of this method.
                    if (("*".equalsIgnoreCase(tableParam) || repairableTables[i][0].equalsIgnoreCase(tableParam)) && 
                            addIndexIfNotFound(repairableTables[i][1], !INDEX.equalsIgnoreCase(repairableTables[i][2]), repairableTables[i][2].equalsIgnoreCase(CONSTRAINT))) {
                        printMessage(repairableTables[i][0]  + " table is repaired.");
                        // Clears the per-table flag that the check routine set to 1 when it found
                        // users with duplicates.
                        Stats.clear("DB.TableRepair.Repair.Required." + repairableTables[i][0]);
                    }
                }
            }
        }

        // Printed once after all tables, however many of them hit the same setting.
        if (hasPrintAutoSchemaMsg)  
            printMessage("NTS_AUTO_DBSCHEMA is set to false. " +
                    "TableRepair will not create database constraints while this parameter is set to false. " +
                    "Please either set NTS_AUTO_DBSCHEMA to true or execute the verifyIndexes.sql DDL script.");
    }

    /**
     * Routes a table name to its routine by the row's position in repairableTables. A name
     * matching no row does nothing, and the routines' boolean results are not used here.
     */
    public void check(String table) {
        if (repairableTables[0][0].equalsIgnoreCase(table))
            checkGuidmap();
        else if (repairableTables[1][0].equalsIgnoreCase(table))
            checkTsFilters();
        else if (repairableTables[2][0].equalsIgnoreCase(table))
            checkPush();
        else if (repairableTables[3][0].equalsIgnoreCase(table))
            checkReplicas();
        else if (repairableTables[4][0].equalsIgnoreCase(table))
            checkTSFieldName();
    }
    
    /**
     * Returns false when a quit is requested, when any live account has duplicates, when a
     * PersistenceException occurs or when key creation fails, and true otherwise. Returning true
     * includes the case where creation was deferred to the schema notice.
     */
    public boolean checkGuidmap() {
        try {
            /*
             * Get a list of all cafGuids with multiple entries in the database
             */
            boolean isUsersReset            = false;
            int dupOrphanRecords            = 0;
            int dupAccounts                 = 0;
            int dupOrphanRecordsConst       = 0;
            
            // Each returned row carries a cafGuid and accountId pair; the account lookup below
            // decides whether the row is an orphan or belongs to a live user.
            List<SelectDupFromGuidmap.ResultRow> dupAccts = SelectDupFromGuidmap.getArrayList();
            if (!dupAccts.isEmpty()) {
                for (SelectDupFromGuidmap.ResultRow dupAcct : dupAccts) {
                    if (Dispatch.isQuitRequested())
                        return false;

                    // A missing account marks the row as an orphan. The row is deleted at once,
                    // and a failed delete is only logged, so the scan continues with the next row.
                    SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(dupAcct.accountId);
                    if (rr == null) {
                        dupOrphanRecords++;
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkGuidmap", 341, 0,
                            "TableRepair GUIDMAP: Deleting orphan GUIDMAP record with CAF_GUID=" + dupAcct.cafGuid +
                            " and TS_ACCOUNT_ID=" + dupAcct.accountId);
                        try {
                            DeleteSpecificGuidmapRecord.execute(dupAcct.cafGuid, dupAcct.accountId);
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkGuidmap", 349, 0,
                                        "Exception deleting duplicate record in GUIDMAP with ACCOUNT_ID=" + dupAcct.accountId
                                        + " CAF_GUID=" + dupAcct.cafGuid, e);
                        }
                        continue;
                    }
                    
                    // A live account cannot be fixed by deleting rows here. Its login is queued
                    // for a reset, and the key is not created in this run.
                    dupAccounts++;
                    isUsersReset = true;
                    // processResets only needs the login to be present, so the stored number is
                    // never read back.
                    Integer userCount = usersToReset.get(rr.loginName);
                    if (null == userCount) 
                        usersToReset.put(rr.loginName, 0);
                    else
                        usersToReset.put(rr.loginName, userCount++);
                }
            }

            // Only check for triplet violations if on Lotus Live
            if (Configuration.isInstallLotusLive()) {
                List<String> violatingUsers = new ArrayList<String>();
                // This second scan only reports. It deletes and queues nothing and does not change
                // the return value.
                List<SelectDupFromGuidmapUniqueIndex.ResultRow> dupAcctsUniqueIdx = SelectDupFromGuidmapUniqueIndex.getArrayList();
                if (!dupAcctsUniqueIdx.isEmpty()) {
                    for (SelectDupFromGuidmapUniqueIndex.ResultRow dupAcct : dupAcctsUniqueIdx) {
                        if (Dispatch.isQuitRequested())
                            return false;

                        SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(dupAcct.accountId);
                        if (rr == null) {
                            dupOrphanRecordsConst++;
                            continue;
                        }

                        violatingUsers.add(rr.loginName);
                    }

                    // Printed whenever the query returns rows, even when all of them turn out to
                    // be orphans.
                    printMessage("GUIDMAP has records that would violate a constraint on the TS_ACCOUNT_ID, BACKEND_GUID and TYPE triplet.");

                    if(dupOrphanRecordsConst != 0) {
                        printMessage(dupOrphanRecordsConst + " records that are orphaned on the TS_ACCOUNT_ID violate the GUIDMAP triplet.");
                    }

                    if(!violatingUsers.isEmpty()) {
                        printMessage(violatingUsers.size() + " users have duplicated records on the GUIDMAP triplet.");

                        StringBuilder sb = new StringBuilder();
                        sb.append("Users that would violate the GUIDMAP constraint on the TS_ACCOUNT_ID, BACKEND_GUID and TYPE triplet:");
                        // Names are logged in lines of 15, with a newline before the 1st, 16th,
                        // 31st and so on; 20 users give one line of 15 names and one of 5.
                        int i = 0;
                        for (String user : violatingUsers) {
                            if(i % 15  == 0) {
                                sb.append('\n');
                            }
                            sb.append(" " + user + ",");
                            i++;
                        }
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkGuidmap", 423, 0, sb.toString());
                    }
                }
            }
            
            if(dupOrphanRecords != 0)
                printMessage("GUIDMAP had " + dupOrphanRecords + " orphan record(s) that violated the constraint and has been deleted.");
            
            if(dupAccounts != 0)
            {
                printMessage("GUIDMAP has " + dupAccounts + " user(s) with duplicate records on the constraint.");
                Stats.setStat("DB.TableRepair.Repair.Required.GUIDMAP", 1);
            }
            
            // Reflects only the first scan; findings from the triplet scan do not change this
            // message.
            if (dupAccts.isEmpty())
                printMessage("GUIDMAP has no records violating the constraint.");
            
            // Creating the key now would fail on the remaining duplicates, so creation waits until
            // Repair has reset the users and processTables retries it.
            if (isUsersReset)
                return false;
            
            // The key is created only when NTS_AUTO_DBSCHEMA is true or isInstallLotusLive holds.
            // Otherwise the flag defers to a single notice and the method still returns true.
            if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) {
                if (addIndexIfNotFound("PK_GUIDMAP", true, false)) {
                    printMessage("GUIDMAP table is repaired.");
                    return true;
                } else
                    return false;
            } else if (!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive())
                hasPrintAutoSchemaMsg = true;
            
            return true;
        } catch (PersistenceException e) {
            // A query failure stops the scan for this table only; processTables moves on to the
            // next selected table.
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "checkGuidmap", 468, 0, e);
            return false;
        }
    }
    
    /**
     * Follows the same flow as checkGuidmap, applied to TS_FILTERS rows grouped by account id and
     * without the triplet scan. Unlike the GUIDMAP routine, an exception from an orphan delete is
     * not caught inside the loop, so it ends the whole scan.
     */
    public boolean checkTsFilters() {
        try {
            /*
             * Get a list of all accountId with multiple entries in the database
             */
            boolean isUsersReset            = false;
            int dupOrphanRecords            = 0;
            int dupAccounts                 = 0;
            
            List<SelectDupFromTSFilters.ResultRow> dupAccts = SelectDupFromTSFilters.getArrayList();
            if (!dupAccts.isEmpty()) {
                for (SelectDupFromTSFilters.ResultRow dupAcct : dupAccts) {
                    if (Dispatch.isQuitRequested())
                        return false;

                    // No matching account makes the row an orphan, which is deleted; a live
                    // account is queued for reset instead.
                    SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(dupAcct.accountId);
                    if (rr == null) {
                        dupOrphanRecords++;
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkTsFilters", 502, 0,
                            "Deleting TS_FILTERS record with ACCOUNT_ID=" + dupAcct.accountId);
                        // The delete is keyed by account id alone.
                        DeleteTsFiltersRecordOnAcctId.execute(dupAcct.accountId);
                        continue;
                    }
                    
                    dupAccounts++;
                    isUsersReset = true;
                    Integer userCount = usersToReset.get(rr.loginName);
                    if (null == userCount) 
                        usersToReset.put(rr.loginName, 0);
                    else
                        usersToReset.put(rr.loginName, userCount++);
                }
              
                
                if(dupOrphanRecords != 0)
                    printMessage("TS_FILTERS had " + dupOrphanRecords + " orphan record(s) that violated the constraint and has been deleted.");
                
                if(dupAccounts != 0) {
                    printMessage("TS_FILTERS has " + dupAccounts + " user(s) with duplicate records.");
                    Stats.setStat("DB.TableRepair.Repair.Required.TS_FILTERS", 1);
                }
            }
            else if (dupAccts.isEmpty())
                printMessage("TS_FILTERS has no violating records.");
            
            // Key creation waits for the user resets, for the same reason as in checkGuidmap.
            if (isUsersReset)
                return false;
            
            if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) {
                if (addIndexIfNotFound("PK_TSFILTERS", true, false)) {
                    printMessage("TS_FILTERS table is repaired.");
                    return true;
                } else
                    return false;
            } else if (!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive())
                hasPrintAutoSchemaMsg = true;
            
            return true;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "checkTsFilters", 559, 0, e);
            return false;
        }
    }
    
    /**
     * Follows the same flow as checkTsFilters, applied to PUSH rows duplicated on an account and
     * device id pair. An exception from an orphan delete also ends the scan here.
     */
    public boolean checkPush() {
        try {
            /*
             * Get a list of all accountId and deviceIds with multiple entries in the database
             */
            int dupOrphanRecords            = 0;
            int dupAccounts                 = 0;
            boolean isUsersReset            = false;
            
            List<SelectDupFromPush.ResultRow> dupPushRecords = SelectDupFromPush.getArrayList();
            if (!dupPushRecords.isEmpty()) {
                for (SelectDupFromPush.ResultRow dupPushRecord : dupPushRecords) {
                    if (Dispatch.isQuitRequested())
                        return false;

                    SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(dupPushRecord.accountId);
                    if (rr == null) {
                        dupOrphanRecords++;
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkPush", 594, 0,
                            "Deleting PUSH record with TS_ACCOUNT_ID=" + dupPushRecord.accountId
                            + " and TS_DEVICE_ID=" + dupPushRecord.deviceId);
                        // The orphan's rows are removed by the same account and device pair the
                        // duplicate query reported.
                        DeletePushRecordOnAcctIdAndDeviceID.execute(dupPushRecord.accountId, dupPushRecord.deviceId);
                        continue;
                    }
                    
                    dupAccounts++;
                    isUsersReset = true;
                    Integer userCount = usersToReset.get(rr.loginName);
                    if (null == userCount) 
                        usersToReset.put(rr.loginName, 0);
                    else
                        usersToReset.put(rr.loginName, userCount++);
                }
                
                if(dupOrphanRecords != 0)
                    printMessage("PUSH had " + dupOrphanRecords + " orphan record(s) that violated the constraint and has been deleted.");
                
                if(dupAccounts != 0)
                {
                    printMessage("PUSH has " + dupAccounts + " user(s) with duplicate records.");
                    Stats.setStat("DB.TableRepair.Repair.Required.PUSH", 1);
                }
            }  
            else if (dupPushRecords.isEmpty()) 
                printMessage("PUSH has no violating records.");
                
            
            // Any queued user blocks PK_PUSH creation until Repair has reset them.
            if (isUsersReset)
                return false;
            
            if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) {
                if (addIndexIfNotFound("PK_PUSH", true, false)) {
                    printMessage("PUSH table is repaired.");
                    return true;
                } else
                    return false;
            } else if (!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive())
                hasPrintAutoSchemaMsg = true;
            
            return true;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "checkPush", 653, 0, e);
            return false;
        }
    } 
    
    /**
     * Follows the same flow as checkTsFilters, applied to REPLICAS rows duplicated on an account
     * id and fMailServer pair. An exception from an orphan delete ends the scan.
     */
    public boolean checkReplicas() {
        try {
            /*
             * Get a list of all accountId and fMailServers with multiple entries in the database 
             */
            boolean isUsersReset            = false;
            int dupOrphanRecords            = 0;
            int dupAccounts                 = 0;
            
            List<SelectDupFromReplicas.ResultRow> dupReplicasRecords = SelectDupFromReplicas.getArrayList();
            if (!dupReplicasRecords.isEmpty()) {
                for (SelectDupFromReplicas.ResultRow dupReplicasRecord : dupReplicasRecords) {
                    if (Dispatch.isQuitRequested())
                        return false;

                    SelectAccountById.ResultRow rr = SelectAccountById.getOneRow(dupReplicasRecord.accountId);
                    if (rr == null) {
                        dupOrphanRecords++;
                        if (XLog.isLoggable(XLog.INFO))
                            XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "checkReplicas", 687, 0,
                            "Deleting REPLICAS record with TS_ACCOUNT_ID=" + dupReplicasRecord.accountId
                            + " and FMAILSERVER=" + dupReplicasRecord.fMailServer);
                        // The orphan's rows are removed by the same account and fMailServer pair
                        // the query reported.
                        DeleteReplicasRecordOnAccountIdAndFMailServer.execute(dupReplicasRecord.accountId, dupReplicasRecord.fMailServer);
                        continue;
                    }
                    
                    dupAccounts++;
                    isUsersReset = true;
                    Integer userCount = usersToReset.get(rr.loginName);
                    if (null == userCount) 
                        usersToReset.put(rr.loginName, 0);
                    else
                        usersToReset.put(rr.loginName, userCount++);
                }
                
                if(dupOrphanRecords != 0)
                    printMessage("REPLICAS had " + dupOrphanRecords + " orphan record(s) that violated the constraint and has been deleted.");
                
                if(dupAccounts != 0)
                {
                    printMessage("REPLICAS has " + dupAccounts + " user(s) with duplicate records.");
                    Stats.setStat("DB.TableRepair.Repair.Required.REPLICAS", 1);
                }
            } 
            else if(dupReplicasRecords.isEmpty())
                printMessage("REPLICAS has no violating records.");
            
            // Any queued user blocks PK_REPLICAS creation until Repair has reset them.
            if (isUsersReset)
                return false;
            
            if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) {
                if (addIndexIfNotFound("PK_REPLICAS", true, false)) {
                    printMessage("REPLICAS table is repaired.");
                    return true;
                } else
                    return false;
            } else if (!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive())
                hasPrintAutoSchemaMsg = true;
            
            return true;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "checkReplicas", 748, 0, e);
            return false;
        }
    }
        
    /**
     * Merges duplicate field names instead of resetting users. For each name with several rows,
     * the first row returned is kept; references to each other id in the timestamp, record mapping
     * and sync folder tables are moved to the kept id, and then the extra row is deleted. It never
     * adds to usersToReset, so the unique index can be created in the same run. Returns false only
     * on a quit request, a PersistenceException or failed index creation.
     */
    public boolean checkTSFieldName() {
        try {
            int dupOrphanRecords = 0;
            List<SelectDupFromFieldName.ResultRow> fieldNamesWithDuplicates = SelectDupFromFieldName.getArrayList();
            
            if (!fieldNamesWithDuplicates.isEmpty()) {
                
                /*
                 * Go through each list and remove all but one entry for each duplicated field name
                 */
                for (SelectDupFromFieldName.ResultRow duplicateFieldName : fieldNamesWithDuplicates) {
                    if (Dispatch.isQuitRequested())
                        return false;

                    // Rereads every row for the name, because the first query only says which
                    // names are duplicated.
                    List<SelectAllDuplicatesByFieldName.ResultRow> duplicateEntries = SelectAllDuplicatesByFieldName.getArrayList(duplicateFieldName.fieldName);
                    
                    // An empty second lookup is logged at FINER, and that name is skipped.
                    if (duplicateEntries.isEmpty()) {
                        if (XLog.isLoggable(XLog.FINER))
                            XLog.zIMPLfiner(TableRepair.class.getPackage().getName(), "TableRepair", "checkTSFieldName", 780, 0,
                            "TS_FIELD_NAME: " + duplicateFieldName.fieldName + "reported duplicates, but then there were none.");
                        continue;
                    }

                    /*
                     * Get the first row of duplicates and store that as the one remaining 
                     */
                    SelectAllDuplicatesByFieldName.ResultRow remainingEntry = duplicateEntries.remove(0);

                    /*
                     * Then iterate through the remaining entries in the list and change the dependencies in the other tables
                     */ 
                    for (SelectAllDuplicatesByFieldName.ResultRow duplicate : duplicateEntries) {

                        //Update TS_GUD_TIMESTAMP table
                        UpdateTSTypeFieldIdTsGudTimestamp.execute(remainingEntry.fieldId, duplicate.fieldId);

                        //Update record mapping table
                        UpdateTSTypeFieldIdTsRecordMapping.execute(remainingEntry.fieldId, duplicate.fieldId);

                        //Update SYNC_TIMESTAMP_FOLDER table
                        List<SelectSyncTimestampFolderAllWithType.ResultRow> duplicateFolders = SelectSyncTimestampFolderAllWithType.getArrayList(duplicate.fieldId);
                        // Each pass runs the same update, which moves all of the duplicate's
                        // folder rows at once, so this loop only bounds the retries by the number
                        // of folder rows. It stops when an update touches no rows. Example: with
                        // three folder rows, pass 1 may hit a constraint and delete the clashing
                        // rows, pass 2 moves the rest, and pass 3 returns 0 and breaks.
                        for (SelectSyncTimestampFolderAllWithType.ResultRow duplicateFolder : duplicateFolders) {
                            try {
                                int recordsUpdated = UpdateTSTypeFieldIdTsSyncTimestampFolder.execute(remainingEntry.fieldId, duplicate.fieldId);
                                if (recordsUpdated == 0)
                                    break;
                            }
                            catch (PersistenceException e) {
                                if (XLog.isLoggable(XLog.FINE))
                                    XLog.zIMPLfine(TableRepair.class.getPackage().getName(), "TableRepair", "checkTSFieldName", 816, 0, e);
                                // A constraint violation means the kept id already has a folder
                                // row for some account. The duplicate's rows for those accounts are
                                // deleted instead, and the next pass retries the remaining rows.
                                if (e.getCause() instanceof SQLIntegrityConstraintViolationException) {
                                    // The kept id's folders are read after the failure, so the
                                    // comparison uses current rows. A duplicate's row is deleted
                                    // only for an account the kept id already covers; other
                                    // PersistenceExceptions are just logged at FINE before the
                                    // next pass.
                                    List<SelectSyncTimestampFolderAllWithType.ResultRow> keptFolders = SelectSyncTimestampFolderAllWithType.getArrayList(remainingEntry.fieldId);
                                    for (SelectSyncTimestampFolderAllWithType.ResultRow folder : duplicateFolders) {
                                        for (SelectSyncTimestampFolderAllWithType.ResultRow keptFolder : keptFolders) {
                                            if (keptFolder.accountId == folder.accountId) {
                                                DeleteSpecificTSSyncTimestampFolder.execute(folder.accountId, duplicate.fieldId);
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        //Remove the row from TS_FIELD_NAME
                        DeleteSpecificTSFieldName.execute(duplicate.fieldId, duplicate.fieldName);
                        // Counts each duplicate TS_FIELD_NAME row removed, for the summary
                        // message.
                        dupOrphanRecords++;
                    }
                }
                
                if(dupOrphanRecords != 0)
                    printMessage("TS_FIELD_NAME had " + dupOrphanRecords + " duplicate record(s) that violated the constraint and have been deleted.");
            }
            else if(fieldNamesWithDuplicates.isEmpty())
                printMessage("TS_FIELD_NAME has no duplicate entries");
            
            // With no users to wait for, the unique index is created in this same call whenever
            // the settings allow.
            if (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive()) {
                if (addIndexIfNotFound("IDX_TS_FIELD_NAME_FN", false, false)) {
                    printMessage("TS_FIELD_NAME table is repaired.");
                    return true;
                } else
                    return false;
            } else if (!Configuration.NTS_AUTO_DBSCHEMA.getBoolean() && !Configuration.isInstallLotusLive())
                hasPrintAutoSchemaMsg = true;
            
            return true;
            
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "checkTSFieldName", 863, 0, e);
            return false;
        }
    }
    
    /**
     * Runs the Reset command for one login as if "Reset * <login>" had been typed. Audit, lookup
     * refresh, folder id preservation, the cloud bad-user safety and cleanup are disabled, and the
     * command's output is captured in a buffer that is logged only at FINE. The user's cache is
     * cleared only after the reset returns. The finally block clears the logging context even when
     * the reset throws, and that exception propagates to processResets.
     */
    private void resetUser(String loginName) {

        try {
            // Set LoggingContext
            XLog.setLoggingContext(loginName);

            StringBuilder sbCmd             = new StringBuilder();
            ByteArrayOutputStream baos      = new ByteArrayOutputStream();
            PrintStream printStream         = new PrintStream(baos);
            sbCmd.append("Reset");
            sbCmd.append(" ").append('*');
            sbCmd.append(" ").append(loginName);

            ResetUser resetUser = new ResetUser();
            resetUser.disableAudit();
            resetUser.disableLookupRefresh();
            resetUser.disablePreserveFolderIDs();
            resetUser.disableCloudStopSyncBadUserSafety();
            resetUser.disableCleanupIfNeeded();

            resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true");

            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine(TableRepair.class.getPackage().getName(), "TableRepair", "resetUser", 901, 0, baos.toString());

            /*
             * Clear the user's cached data
             */
            UserCacheManager.getInstance().clear(loginName);

        } finally {
            XLog.clearLoggingContext();
        }
    }
    
    /**
     * Returns whether the key or index exists after the call. It is created only when missing and
     * when NTS_AUTO_DBSCHEMA or isInstallLotusLive allows it; otherwise a missing key yields false
     * together with the "Unable to create" messages. isConstraint and isCheckConstraint are passed
     * unchanged to both existence lookups.
     */
    private boolean addIndexIfNotFound(String indexName, boolean isConstraint, boolean isCheckConstraint) {
        boolean indexExists = PersistentStore.checkIndexOrConstraintExists(indexName, isConstraint, isCheckConstraint, null);
        
        if (!indexExists && (Configuration.NTS_AUTO_DBSCHEMA.getBoolean() || Configuration.isInstallLotusLive())) {
            try {
                if ("PK_GUIDMAP".equalsIgnoreCase(indexName)) {
                    GuidmapCreatePK.execute();
                    printMessage("Primary key PK_GUIDMAP successfully created.");
                }
                else if ("PK_TSFILTERS".equalsIgnoreCase(indexName)) {
                    // IDX_TS_FILTERS_1 is dropped, when present, before PK_TSFILTERS is added.
                    if (PersistentStore.checkIndexOrConstraintExists("IDX_TS_FILTERS_1", false, false, null))
                        DropTsFiltersIndex1.execute();
                    
                    TSFiltersCreatePK.execute();
                    printMessage("Primary key PK_TSFILTERS successfully created.");
                }
                else if ("PK_PUSH".equalsIgnoreCase(indexName)) {
                    // IDX_PUSH_4 is dropped, when present, before PK_PUSH is added.
                    if (PersistentStore.checkIndexOrConstraintExists("IDX_PUSH_4", false, false, null))
                        DropPushIndex4.execute();
                    
                    PushCreatePK.execute();
                    printMessage("Primary key PK_PUSH successfully created.");
                }
                else if ("PK_REPLICAS".equalsIgnoreCase(indexName)) {
                    ReplicasCreatePK.execute();
                    printMessage("Primary key PK_REPLICAS successfully created.");
                }
                else if ("IDX_TS_FIELD_NAME_FN".equalsIgnoreCase(indexName)) {
                    TsFieldNameCreateIDXTSFN.execute();
                    printMessage("UNIQUE Index IDX_TS_FIELD_NAME_FN successfully created.");
                }

                // Rechecks instead of trusting the DDL, so a name with no branch above also ends
                // as false.
                indexExists = PersistentStore.checkIndexOrConstraintExists(indexName, isConstraint, isCheckConstraint, null);
            } catch (SQLException e) {
                // On DB2 or Cloudscape this SQLSTATE and error code pair is treated, as the log
                // text says, as the object already existing, and counts as success.
                if (TransactionManager.isDB2orCloudscape() && "42889".equalsIgnoreCase(e.getSQLState()) && e.getErrorCode() == -624) {
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo(TableRepair.class.getPackage().getName(), "TableRepair", "addIndexIfNotFound", 974, 0, "Index already exists.", e);
                    indexExists = true;
                }
                else {
                    if (XLog.isLoggable(XLog.SEVERE)) 
                        XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "addIndexIfNotFound", 979, 0, e);
                    indexExists = false;
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) 
                    XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "addIndexIfNotFound", 985, 0, 	e);
                indexExists = false;
            } 
        }

        // The message says primary key even for the TS_FIELD_NAME unique index.
        if (!indexExists) {
            printMessage("Unable to create primary key " + indexName + ".");
            printMessage("Contact Traveler support if problem persists.");
        }

        return indexExists;
    }

    /**
     * Returns true when there is nothing to reset, when every queued user was reset, or when an
     * exception was caught and logged. Returns false for Show, for a quit request, or when the
     * limit leaves users pending. Users are taken in TreeMap order, which sorts them by login
     * name, so a limited run resets the alphabetically first ones.
     */
    public boolean processResets(boolean isShow) {
        try {
            if (!usersToReset.isEmpty()) {
                StringBuffer sb = new StringBuffer(75);
                Map<String, Integer> sortedUsersToReset = new TreeMap<String, Integer>(usersToReset);
                Iterator<String> it = sortedUsersToReset.keySet().iterator();

                // Starts at the full count; the Repair branch lowers it to what remains once the
                // resets end.
                Stats.setStat("DB.TableRepair.Users.Reset.Required", usersToReset.size());

                if (isShow) {
                    sb.append(usersToReset.size()).append(" users required to be reset to repair ");

                    if ("*".equalsIgnoreCase(tableParam))
                        sb.append("the tables,");
                    else
                        sb.append("table " + tableParam + ",");

                    while (it.hasNext())
                        sb.append("\nUser ").append(it.next());

                    printMessage(sb.toString());
                    return false;
                } else {
                    String loginName = "";

                    // Example: maxCount 2 with 5 queued users prints "Resetting 2 user(s)", resets
                    // the first two names, reports 3 remaining, sets the stat to 3 and returns
                    // false.
                    sb.append("Resetting " + Math.min(maxCount, sortedUsersToReset.size()) + " user(s) to repair ");

                    if ("*".equalsIgnoreCase(tableParam))
                        sb.append("tables,");
                    else
                        sb.append("table ").append(tableParam).append(',');

                    int i = 0;
                    while (it.hasNext()) {
                        // Quitting partway returns false without printing the list or updating the
                        // stat.
                        if (Dispatch.isQuitRequested())
                            return false;

                        loginName = it.next();
                        sb.append("\nUser ").append(loginName);
                        // An exception from resetUser skips the rest of the list and lands in the
                        // catch below.
                        resetUser(loginName);

                        i++;

                        if (i >= maxCount)
                            break;
                    }  
                        
                    // i is below the size only when maxCount stopped the loop early.
                    if (sortedUsersToReset.size() > i) {
                        sb.append("\nTableRepair has reset ").append(String.valueOf(i)).append(" user(s) out of ")
                          .append(sortedUsersToReset.size()).append(" users needing to be reset.\nPlease re-issue the repair command to reset the remaining ")
                          .append(sortedUsersToReset.size() - i).append(" user(s).");

                        printMessage(sb.toString());
                        Stats.setStat("DB.TableRepair.Users.Reset.Required", sortedUsersToReset.size() - i);
                        return false;
                    }
                    else {
                        sb.append("\nTableRepair has reset all " + sortedUsersToReset.size() + " problem users.");
                        printMessage(sb.toString());
                        Stats.setStat("DB.TableRepair.Users.Reset.Required", 0);
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror(TableRepair.class.getPackage().getName(), "TableRepair", "processResets", 1086, 0, e);
        }
        
        return true;
    }

    @Override
    protected String getStatusMessage() {
        // The status text names the subcommand being run.
        return MsgResource.getMessage("NTS_TABLEREPAIR_IN_PROGRESS", subCommand);
    }

    @Override
    protected Remoteability getRemoteability() {
        return Remoteability.Any;
    }
}
