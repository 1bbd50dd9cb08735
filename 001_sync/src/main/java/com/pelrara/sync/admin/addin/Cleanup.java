/*
 * Runs an administrative cleanup command that finds stale sync data in the database and either
 * deletes it or, in Show mode, only reports it. process reads at most one parameter. Help or ?
 * prints usage. Show runs every task in report-only mode. No parameter runs every task for real.
 * Any other word runs only the task it names. Tasks run in the fixed order Users, Bind,
 * TravelerReplicas, Outbox, Admin, GudRecordEx, and the first nonzero return code stops the rest.
 * The per-record loops poll needToAbort and return 9 when it reports true.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.ISQLExceptionFilter;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.CleanupGudRecordExOrphans;
import com.pelrara.sync.db.queries.CountBindingsWithInvalidAccountId;
import com.pelrara.sync.db.queries.CountBindingsWithInvalidServerId;
import com.pelrara.sync.db.queries.CountGudRecordExOrphans;
import com.pelrara.sync.db.queries.CountTravelerReplicasWithInvalidAccountId;
import com.pelrara.sync.db.queries.CountTravelerReplicasWithInvalidServerId;
import com.pelrara.sync.db.queries.DeleteBindingsWithInvalidAccountId;
import com.pelrara.sync.db.queries.DeleteBindingsWithInvalidServerId;
import com.pelrara.sync.db.queries.DeleteGudRecordExById;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteRecordMappingByGUDRecordID;
import com.pelrara.sync.db.queries.DeleteTravelerReplicasWithInvalidAccountId;
import com.pelrara.sync.db.queries.DeleteTravelerReplicasWithInvalidServerId;
import com.pelrara.sync.db.queries.SelectAllAccounts;
import com.pelrara.sync.db.queries.SelectCheckPrimary;
import com.pelrara.sync.db.queries.SelectCleanupCandidates;
import com.pelrara.sync.db.queries.SelectDevicesWithGudRecord;
import com.pelrara.sync.db.queries.SelectHeartbeats;
import com.pelrara.sync.db.queries.SelectLogicalDeletesByTypeAndFolder;
import com.pelrara.sync.db.schemamake.DBSchemaMigrator;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Cleanup extends AbstractAddinCommand
{
    /**
     * Names of devices that cleanUpUsers reset successfully; entries are appended on each
     * successful reset and are never removed within this class, so they accumulate for the life of
     * the instance.
     */
    private final List<String>  devicesCleaned = new ArrayList<String>();

    public Cleanup()
    {
        // Registers the command name Cleanup and two help identifiers with the base command;
        // usage(), which process calls for help or an unknown sub-command, is inherited from
        // there.
        super("Cleanup", "NTS_HELP_CLEANUP", "NTS_HELP_CLEANUP_USAGE");
    }

    @Override
    public int process()
    {
        int rc = 0;
        String subCommand = null;
        boolean handled = false;
        // showOnly switches every task into report-only mode; doAllTasks stays true both for no
        // parameter and for Show, so Show reports on all six tasks rather than one.
        boolean showOnly = false;
        boolean doAllTasks = true;
        
        // Only the first parameter is read here, and matching is case-insensitive except for the
        // literal ?.
        if (hasMoreParameters())
        {
            subCommand = nextParameter();
            if ("Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand))
            {
                // Help returns 0 before any task runs or any database work is done.
                usage();
                return rc;
            }
            else if ("Show".equalsIgnoreCase(subCommand))
            {
                showOnly = true;
            } 
            else
            {
                // Any other word selects a single task below by name; for example, Cleanup bind
                // runs only cleanUpBindTable, and it deletes. A word matching no task leaves
                // handled false.
                doAllTasks = false;
            }
        }

        // cleanup user records based on last sync time
        if (doAllTasks|| "Users".equalsIgnoreCase(subCommand))
        {
            // Users runs first; the assignment inside the condition keeps the task's code so that
            // the failure message and the return value both carry it, for example 9 after an
            // abort.
            if ((rc = cleanUpUsers(showOnly)) != 0)
            {      
                printMessage("Cleanup command Users did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }

        // record-level data cleanup methods
        if (doAllTasks || "Bind".equalsIgnoreCase(subCommand))
        {
            if ((rc = cleanUpBindTable(showOnly)) != 0)
            {
                printMessage("Cleanup command Bind did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }

        // Runs even when Bind returned early because HA mode is off, since each table task checks
        // its own preconditions and returns 0 when it has nothing to do.
        if (doAllTasks || "TravelerReplicas".equalsIgnoreCase(subCommand))
        {
            if ((rc = cleanUpTravelerReplicasTable(showOnly)) != 0)
            {
                printMessage("Cleanup command TravelerReplicas did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }

        // Reaching here means Users, Bind and TravelerReplicas each returned 0 or were not
        // selected, because any nonzero code has already returned.
        if (doAllTasks || "Outbox".equalsIgnoreCase(subCommand))
        {
            if ((rc = cleanUpOutboxOrphans(showOnly)) != 0)
            {
                printMessage("Cleanup command Outbox did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }

        // A nonzero code from Admin has already printed a partial-cleanup line inside cleanUpAdmin
        // before this failure message is added.
        if (doAllTasks || "Admin".equalsIgnoreCase(subCommand))
        {
            if ((rc = cleanUpAdmin(showOnly)) != 0)
            {
                printMessage("Cleanup command Admin did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }
        
        // GudRecordEx is the last task, so its failure still prevents the final success message.
        if (doAllTasks || "GudRecordEx".equalsIgnoreCase(subCommand))
        {
            if ((rc = cleanUpGudRecordExOrphans(showOnly)) != 0)
            {
                printMessage("Cleanup command GudRecordEx did not complete.  Error reported is (" + getReturnCodeString(rc) + ":" + rc
                        + ").");
                return rc;
            }
            handled = true;
        }

        // handled is false only when a sub-command was given that names none of the six tasks, for
        // example Cleanup Foo; that case returns 1 and prints usage.
        if (!handled)
        {
            rc = 1;
            usage();
        }
        else
        {
            // Printed after a real run and after Show alike, since showOnly does not change this
            // path.
            printMessage("Cleanup command completed successfully.");
        }
        return rc;
    }

	/**
	 * Finds, for each account, the records that SelectLogicalDeletesByTypeAndFolder returns for
	 * the EMail and Outbox field IDs. It removes each one by deleting its timestamp,
	 * extended-record and record-mapping rows keyed by gudRecordId. Returns 0 when done or when
	 * either field name has no mapping, and 9 on abort. For any exception it returns the
	 * printException result, which ends the whole task with the remaining accounts untouched.
	 */
	private int cleanUpOutboxOrphans(boolean showOnly)
    {
        int rc = 0;
        String commandName = "Cleanup Outbox: ";
        
        
        try
        {                
            printMessage("Cleanup Outbox: Determining if any stale outbox records exist in the Traveler database...");
            
            // Both field IDs are looked up by name once, before the account loop, and their
            // numeric values are what the per-account query filters on.
            FieldID emailFieldId = OreDB.fieldNameToFieldID("EMail");
            FieldID outboxFieldId = OreDB.fieldNameToFieldID("Outbox");

            // A missing mapping is treated as nothing to clean rather than as an error, so process
            // continues with the next task.
            if (emailFieldId == null || outboxFieldId == null)
                {
                printMessage("Cleanup Outbox: Could not find field mappings for Email or Outbox.  No cleanup required.");
                return 0;
            } 
            
            // Counts candidates found across all accounts in both modes; it is the number reported
            // at the end, not a count of confirmed deletions.
            int recordsCleanedUp = 0;
            
            // go through all accounts
            List<SelectAllAccounts.ResultRow> accounts = SelectAllAccounts.getArrayList();
            for (SelectAllAccounts.ResultRow account: accounts)
            {
                // Checked once per account before querying, and again per candidate below, so an
                // abort can stop in the middle of an account; deletes already made for earlier
                // candidates stay done.
                if (needToAbort())
                {
                    return 9;
                }

                List<SelectLogicalDeletesByTypeAndFolder.ResultRow> candidates = 
                    SelectLogicalDeletesByTypeAndFolder.getArrayList(account.accountId, 
                                                                     emailFieldId.getValue(), outboxFieldId.getValue());
                recordsCleanedUp += candidates.size();

                if (!candidates.isEmpty())
                {
                    if (!showOnly)
                    {
                        printMessage("Cleanup Outbox: Removing " + candidates.size() + " stale records for user " + 
                                     account.loginName + ".");
                        for (SelectLogicalDeletesByTypeAndFolder.ResultRow candidate : candidates)
                        {
                            if (needToAbort())
                            {
                                return 9;
                            }
                            // The three deletes for one candidate run one after another, with no
                            // rollback in this method. If one throws, the outer catch ends the
                            // task, and any earlier deletes for that candidate remain.
                            DeleteGudTimestampByID.execute(account.accountId, candidate.gudRecordId);
                            DeleteGudRecordExById.execute(account.accountId, candidate.gudRecordId);
                            DeleteRecordMappingByGUDRecordID.execute(account.accountId, candidate.gudRecordId);
                        }
                    }
                    else
                    {
                        printMessage("Cleanup Outbox: " + candidates.size() + " records can be removed for user " + 
                                     account.loginName + ".");
                        // Per-record detail in Show mode is written to the log only when this
                        // debug setting is on; otherwise only the per-user count is printed.
                        if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean())
                        {
                            for (SelectLogicalDeletesByTypeAndFolder.ResultRow candidate : candidates)
                            {
                                if (needToAbort())
                                {
                                    return 9;
                                }
                                // Collects the device record IDs mapped to this gudRecordId, so
                                // the log line shows which devices still hold the record.
                                List<String> deviceRecordsIds = new ArrayList<String>();
                                List<SelectDevicesWithGudRecord.ResultRow> recordMappings = 
                                    SelectDevicesWithGudRecord.getArrayList(account.accountId, candidate.gudRecordId);
                                for (SelectDevicesWithGudRecord.ResultRow recordMapping : recordMappings)
                                {
                                    deviceRecordsIds.add(recordMapping.deviceRecordId);
                                }

                                if (XLog.isLoggable(XLog.SEVERE))
                                {
                                    // tsModTimeInGud is in seconds and is scaled by 1000 for Date;
                                    // for example, 1,700,000,000 becomes 1,700,000,000,000 ms.
                                    XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Cleanup", "cleanUpOutboxOrphans", 234, 0,
                                             "Cleanup Outbox: Outbox orphan found.  User=" + account.loginName + ", " +
                                             "Account ID=" + account.accountId + ", GudRecordId=" + candidate.gudRecordId + 
                                             ", ModTimeInGud=" + new Date(candidate.tsModTimeInGud * 1000L) + 
                                             ", DeviceRecordsIDs=" + deviceRecordsIds);
                                }
                            }
                        }
                    }
                }
            }

           	// Zero candidates across all accounts, including the case of no accounts at all,
           	// prints No cleanup required.
           	if (recordsCleanedUp > 0)
           	{
               	if (showOnly)
               	{
               	    printMessage("Cleanup Outbox: Cleanup required. " + recordsCleanedUp + " records would be cleaned up.");
               	}
               	else
               	{
               	    printMessage("Cleanup Outbox: Cleanup complete.  " + recordsCleanedUp + " records cleaned up.");
               	}
           	}
            else
            {
                printMessage("Cleanup Outbox: No cleanup required.");
            }
        }
        catch (Exception ex)
        {
            // Any failure, including one from the field lookup or the account query, becomes the
            // task's return code through printException, and process then reports and returns that
            // code.
            rc = printException(ex);
        }

        return rc;        
    }
    
	/***
	* COMMAND
	*    CLEANUP BIND
	*
	* DESCRIPTION
	*    This cleanup task removes any binds for account IDs
	*    or server IDs that no longer exist.  It only applies
	*    when the server is running in HA mode.
	*/
    public int cleanUpBindTable(boolean showOnly)
    {
        int rc = 0;
        String commandName = "Cleanup Bind: ";

        // Outside HA mode the task logs and prints the same message and returns 0, so process
        // carries on to TravelerReplicas.
        if (!HADRUtil.isHADR())
        {
            String message = commandName + "Bind table cleanup is not necessary as this server is not using HA mode.";
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpBindTable", 303, 0,
                          "Cleanup Bind: Bind table cleanup is not necessary as this server is not using HA mode.");
            }
            printMessage(commandName + "Bind table cleanup is not necessary as this server is not using HA mode.");
            return rc;
        }

        try
        {
            // find all live servers in HA server cluster
            SelectHeartbeats.ResultRow[] rrs = SelectHeartbeats.getArray();
            // Holds the lid of each heartbeat row. A PersistenceException from reading the
            // heartbeats bypasses the inner try and makes the method return 12.
            Set<Long> serverIds = new HashSet<Long>();
            for (SelectHeartbeats.ResultRow rr : rrs)
            {
                serverIds.add(rr.lid);
            }
            
            // The inner try catches every Exception raised by the count and delete statements,
            // PersistenceException included, so the outer catch below only sees failures from the
            // heartbeat read.
            try
            {
                // One filter instance is shared by all four statements in this method. It returns
                // true for SQLState 42X05 and for error codes 208 and -204, which the existing
                // comment ties to a missing table.
                ISQLExceptionFilter ignore = new ISQLExceptionFilter()
                {
                    @Override
                    public boolean ignoreException(SQLException e)
                    {
                        // these SQL codes can occur when the table is missing entirely
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "Cleanup", "ignoreException", 332, 0,
                                e.getErrorCode());
                        return ("42X05".equals(e.getSQLState())  // table not found
                                || e.getErrorCode() == 208
                                || e.getErrorCode() == -204);
                    }
                };

                // Sum over both checks: the reported counts in Show mode, or the values returned
                // by the delete statements in delete mode.
                int cleanCount = 0;

                // count of bindings for user accounts that have been deleted
                CountBindingsWithInvalidAccountId countBindingsWithInvalidAccountId = new CountBindingsWithInvalidAccountId();
                // The count query is executed to fill getResults(); only the first row's count is
                // used, and an empty result or a count of 0 skips this check.
                countBindingsWithInvalidAccountId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                List<CountBindingsWithInvalidAccountId.ResultRow> bindingsWithInvalidAccountId = countBindingsWithInvalidAccountId.getResults();
                if (!bindingsWithInvalidAccountId.isEmpty())
                {
                    CountBindingsWithInvalidAccountId.ResultRow rr = bindingsWithInvalidAccountId.get(0);
                    if (0 < rr.count)
                    {
                        if (showOnly)
                        {
                            String msg = commandName + rr.count + " bindings are for account IDs that no longer exist and require cleanup.";
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                                        "cleanUpBindTable", 354, 0, msg);
                            }
                            printMessage(msg);
                            // A binding with both a deleted account and a dead server is counted
                            // here and again below, which is why the summary says Up to. For
                            // example, counts of 3 and 2 sharing one row print 5.
                            cleanCount += rr.count;
                        }
                        else
                        {
                            // delete bindings for user accounts that have been deleted
                            DeleteBindingsWithInvalidAccountId deleteBindingsWithInvalidAccountId = new DeleteBindingsWithInvalidAccountId();
                            // The delete's return value is added as the number cleaned; it runs
                            // before the server-ID count, so that count is taken after this delete
                            // has executed.
                            cleanCount += deleteBindingsWithInvalidAccountId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                        }
                    }
                }

                // count of bindings with server IDs that don't match any live server IDs
                CountBindingsWithInvalidServerId countBindingsWithInvalidServerId = new CountBindingsWithInvalidServerId();
                countBindingsWithInvalidServerId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                List<CountBindingsWithInvalidServerId.ResultRow> bindingsWithInvalidServerId = countBindingsWithInvalidServerId.getResults();
                if (!bindingsWithInvalidServerId.isEmpty())
                {
                    CountBindingsWithInvalidServerId.ResultRow rr = bindingsWithInvalidServerId.get(0);
                    if (0 < rr.count)
                    {
                        if (showOnly)
                        {
                            String msg = commandName + rr.count + " bindings are for server IDs that no longer exist and require cleanup.";
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                                        "cleanUpBindTable", 382, 0, msg);
                            }
                            printMessage(msg);
                            cleanCount += rr.count;
                        }
                        else
                        {
                            // delete bindings with server IDs that don't match any live server IDs
                            DeleteBindingsWithInvalidServerId deleteBindingsWithInvalidServerId = new DeleteBindingsWithInvalidServerId();
                            cleanCount += deleteBindingsWithInvalidServerId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                        }
                    }
                }

                String msg;
                // A cleanCount of 0 covers both the case of no stale rows and the case of deletes
                // that returned 0.
                if (cleanCount > 0)
                {
                    if (showOnly)
                    {
                        msg = commandName + "Cleanup required. Up to (some may be counted multiple times because they need to be cleaned up for multiple reasons) " + cleanCount + " bindings would be cleaned up.";
                    }
                    else
                    {
                        msg = commandName + "Command complete. " + cleanCount + " bindings cleaned up.";
                    }
                }
                else
                {
                    msg = commandName + "No cleanup required.";
                }

                printMessage(msg);
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpBindTable", 415, 0, msg);
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpBindTable", 419, 0, "Exception caught", e);
                }
                printException(e);
                // The code from printException is discarded and 5 is returned instead, for any
                // failure in the counts or deletes.
                rc = 5;
            }
        }
        catch (PersistenceException e)
        {
            // Only a heartbeat-read failure reaches here; it is logged at SEVERE rather than
            // printed, and the method returns 12.
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpBindTable", 427, 0, e);
            }
            return 12;
        }

        return rc;
    }

	/***
	* COMMAND
	*    CLEANUP TRAVELERREPLICAS
	*
	* DESCRIPTION
	*    This cleanup task removes any Traveler replica records
	*    for accounts and servers that no longer exist.
	*/
    public int cleanUpTravelerReplicasTable(boolean showOnly)
    {
        int rc = 0;
        String commandName = "Cleanup Bind: ";

        // Requires HA mode first; failing this check prints why and returns 0.
        if (!HADRUtil.isHADR())
        {
            String message = commandName + "Traveler replicas table cleanup is not necessary as this server is not using HA mode.";
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpTravelerReplicasTable", 442, 0,
                          "Cleanup Bind: Traveler replicas table cleanup is not necessary as this server is not using HA mode.");
            }
            printMessage(commandName + "Traveler replicas table cleanup is not necessary as this server is not using HA mode.");
            return rc;
        }

        // The mail servers algorithm setting is checked only after HA mode is confirmed; both
        // early exits return 0, so process continues with Outbox.
        if (!Configuration.isMailServersAlgorithmRequiresLocal())
        {
            String message = commandName + "Traveler replicas table cleanup is not necessary as this server is not using Local Only as the Mail Servers Algorithm.";
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpTravelerReplicasTable", 451, 0,
                          "Cleanup Bind: Traveler replicas table cleanup is not necessary as this server is not using Local Only as the Mail Servers Algorithm.");
            }
            printMessage(commandName + "Traveler replicas table cleanup is not necessary as this server is not using Local Only as the Mail Servers Algorithm.");
            return rc;
        }

        // The rest follows cleanUpBindTable. Heartbeat-read failures return 12, any failure in the
        // counts or deletes returns 5, and only the first row of each count result is read.
        try
        {
            // find all live servers in HA server cluster
            SelectHeartbeats.ResultRow[] rrs = SelectHeartbeats.getArray();
            Set<Long> serverIds = new HashSet<Long>();
            for (SelectHeartbeats.ResultRow rr : rrs)
            {
            	serverIds.add(rr.lid);
            }
            
            try
            {
                // Same ignore rule as in cleanUpBindTable, created separately for this method and
                // shared by its four statements.
                ISQLExceptionFilter ignore = new ISQLExceptionFilter()
                {
                    @Override
                    public boolean ignoreException(SQLException e)
                    {
                        // these SQL codes can occur when the table is missing entirely
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "Cleanup", "ignoreException", 480, 0,
                                e.getErrorCode());
                        return ("42X05".equals(e.getSQLState())  // table not found
                                || e.getErrorCode() == 208
                                || e.getErrorCode() == -204);
                    }
                };

                int cleanCount = 0;

                // count of traveler replicas for user accounts that have been deleted
                CountTravelerReplicasWithInvalidAccountId countTravelerReplicasWithInvalidAccountId = new CountTravelerReplicasWithInvalidAccountId();
                countTravelerReplicasWithInvalidAccountId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                List<CountTravelerReplicasWithInvalidAccountId.ResultRow> travelerReplicasWithInvalidAccountId = countTravelerReplicasWithInvalidAccountId.getResults();
                if (!travelerReplicasWithInvalidAccountId.isEmpty())
                {
                	CountTravelerReplicasWithInvalidAccountId.ResultRow rr = travelerReplicasWithInvalidAccountId.get(0);
                    if (0 < rr.count)
                    {
                        if (showOnly)
                        {
                            String msg = commandName + rr.count + " Traveler replicas are for account IDs that no longer exist and require cleanup.";
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                                        "cleanUpTravelerReplicasTable", 503, 0, msg);
                            }
                            printMessage(msg);
                            // Replicas with both a deleted account and a dead server are added
                            // twice in Show mode, hence the Up to wording of the summary.
                            cleanCount += rr.count;
                        }
                        else
                        {
                            // delete Traveler replicas for user accounts that have been deleted
                            DeleteTravelerReplicasWithInvalidAccountId deleteTravelerReplicasWithInvalidAccountId = new DeleteTravelerReplicasWithInvalidAccountId();
                            // Runs before the server-ID count, so that count is taken after this
                            // delete has executed.
                            cleanCount += deleteTravelerReplicasWithInvalidAccountId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                        }
                    }
                }

                // count of Traveler replicas with server IDs that don't match any live server IDs
                CountTravelerReplicasWithInvalidServerId countTravelerReplicasWithInvalidServerId = new CountTravelerReplicasWithInvalidServerId();
                countTravelerReplicasWithInvalidServerId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                List<CountTravelerReplicasWithInvalidServerId.ResultRow> travelerReplicasWithInvalidServerId = countTravelerReplicasWithInvalidServerId.getResults();
                if (!travelerReplicasWithInvalidServerId.isEmpty())
                {
                	CountTravelerReplicasWithInvalidServerId.ResultRow rr = travelerReplicasWithInvalidServerId.get(0);
                    if (0 < rr.count)
                    {
                        if (showOnly)
                        {
                            String msg = commandName + rr.count + " Traveler replicas are for server IDs that no longer exist and require cleanup.";
                            if (XLog.isLoggable(XLog.FINE))
                            {
                                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                                        "cleanUpTravelerReplicasTable", 531, 0, msg);
                            }
                            printMessage(msg);
                            cleanCount += rr.count;
                        }
                        else
                        {
                            // delete Traveler replicas with server IDs that don't match any live server IDs
                        	DeleteTravelerReplicasWithInvalidServerId deleteTravelerReplicasWithInvalidServerId = new DeleteTravelerReplicasWithInvalidServerId();
                            cleanCount += deleteTravelerReplicasWithInvalidServerId.executeStatement(ignore, Configuration.NTS_DB_AUTO_COMMIT.getBoolean(), true);
                        }
                    }
                }

                String msg;
                if (cleanCount > 0)
                {
                    if (showOnly)
                    {
                        msg = commandName + "Cleanup required. Up to (some may be counted multiple times because they need to be cleaned up for multiple reasons) " + cleanCount + " Traveler replicas would be cleaned up.";
                    }
                    else
                    {
                        msg = commandName + "Command complete. " + cleanCount + " Traveler replicas cleaned up.";
                    }
                }
                else
                {
                    msg = commandName + "No cleanup required.";
                }

                printMessage(msg);
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpTravelerReplicasTable", 564, 0, msg);
                }
            }
            catch (Exception e)
            {
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpTravelerReplicasTable", 568, 0, "Exception caught", e);
                }
                printException(e);
                // printException's code is dropped and 5 is returned for any failure in the counts
                // or deletes.
                rc = 5;
            }
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Cleanup",
                          "cleanUpTravelerReplicasTable", 576, 0, e);
            }
            return 12;
        }

        return rc;
    }
    
    /**
     * Selects devices whose last sync is older than the push cleanup timeout and, outside Show
     * mode, resets each one through ResetUser. Per-device failures are printed and skipped. Only a
     * failure outside the loop, or an abort returning 9, ends the task with a nonzero code.
     * Account hashes are added or fixed first, in Show mode as well.
     */
    private int cleanUpUsers(boolean showOnly)
    {
        int rc = 0;
        String commandName = "Cleanup Users: ";

        try
        {
            // add or fix account hash values
            DBSchemaMigrator.addAndFixAccountHashes();

            // now is read once, so every candidate is compared against the same cutoff.
            final long now = System.currentTimeMillis();
            
            // always keep a minimum for cleanup (check for negative or 0 days)
            long cleanupDays = Math.max(Configuration.NTS_PUSH_CLEANUP_TIMEOUT.getInt(), 1);

            // convert this into a expired date appropriate for a filter statement
            long expiredDate = now - ((cleanupDays * 24L * 60L * 60L * 1000L));

            // With the timeout at 30 days, the cutoff is now minus 30 × 86,400,000 = 2,592,000,000
            // ms; a configured 0 or negative value was raised to 1 day by the Math.max above.
            printMessage(commandName + "Determining if the Traveler database contains any devices which last synced over " + 
                         cleanupDays + " days ago...");

            // The cutoff is passed in seconds, matching timeSyncInGud, which is scaled back by
            // 1000 for display below.
            List<SelectCleanupCandidates.ResultRow> rrs = SelectCleanupCandidates.getArrayList(expiredDate / 1000);

            // One ResetUser instance is reused for every device, and devicesReset counts only
            // resets that returned 0.
            ResetUser ru = new ResetUser();
            int devicesReset = 0;
            for (SelectCleanupCandidates.ResultRow r: rrs)
            {
                if (needToAbort())
                {
                    return 9;
                }

                try
                {
                    // Candidates whose account has no user name in the cache are skipped without a
                    // message, yet still count in rrs.size() for the Show summary.
                    String userName = UserCacheManager.getInstance().getUserName(r.accountid);
                    
                    if (null != userName && !userName.isEmpty())
                    {
                        Date lastSync = new Date(r.timeSyncInGud * 1000L);
                 
                        if (!showOnly)
                        {
                            printMessage("Cleanup Users: Cleaning up device " + r.deviceName + " - " + r.deviceDescription +
                                         " for user " + userName + " with account ID " + r.accountid +
                                         " which last synced on " + lastSync.toString() + ".");
                            // The reset command is built as text; for example, device d1 for user
                            // u1 gives Reset d1 u1, run with this command's locale and out and the
                            // text format.
                            StringBuilder sbCmd = new StringBuilder("Reset");
                            sbCmd.append(' ').append(r.deviceName);
                            sbCmd.append(' ').append(userName);
        
                            if (0 == ru.execute(sbCmd, locale, out, "text"))
                            {
                                devicesReset++;
                                // Only successfully reset devices are recorded in devicesCleaned.
                                devicesCleaned.add(r.deviceName);
                            }
                        }
                        else
                        {
                            String message = commandName + "Device " + r.deviceName + " - " + r.deviceDescription +
                            " for user " + userName + " with account ID " + r.accountid +
                            " which last synced on " + lastSync.toString() + " requires cleanup.";
                
                            // In Show mode the per-device line also goes to the SEVERE log when
                            // the debug setting is on.
                            if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean())
                            {
                                if (XLog.isLoggable(XLog.SEVERE))
                                {
                                    XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Cleanup", "cleanUpUsers", 641, 0, message);
                                }
            
                            }
                            printMessage(message);
                        }
                    }
                }
                catch (Exception e)
                {
                    // A failure for one device is printed and the loop continues with the next
                    // candidate, so it does not change rc.
                    printException(e);
                }
            }

            // devicesReset can only be positive when rrs is non-empty, so this branch is taken
            // exactly when no candidates were found.
            if (rrs.isEmpty() && devicesReset <= 0)
            {
           		printMessage(commandName + "No cleanup required.");
           	}
           	else
           	{
               	if (showOnly)
               	{
               	    // Show reports rrs.size(). For example, 4 candidates of which 1 has no user
               	    // name prints 4, although a real run could reset at most 3.
               	    printMessage(commandName + "Cleanup required. " + rrs.size() + " devices would be cleaned up.");
               	}
               	else
               	{
               	    printMessage(commandName + "Command complete. " + devicesReset + " devices cleaned up.");
               	}
           	}
        }
        catch (Exception ex)
        {
            rc = printException(ex);
        }

        return rc;
    }

    /**
     * Computes an expiration time in milliseconds and hands it, with this command and showOnly, to
     * UpdateTravelerDB.cleanupDB. That method does the orphan detection and deletion, and its
     * return code becomes this task's code.
     */
    private int cleanUpAdmin(boolean showOnly)
    {
        int rc = 0;
        UpdateTravelerDB updateTraveler = UpdateTravelerDB.getInstance();

       	String commandName = "Cleanup Admin: ";
       	printMessage(commandName + "Determining if any orphan device records exist in the Traveler database...");
        long currentTime = 0;
        long expirationTime = 0;
        
        //gets the current time from HADR standby/primary server or central server
        if (HADRUtil.isHADR())
        {
        	// In HA mode the time comes from the date of SelectCheckPrimary's row instead of the
        	// local clock. A PersistenceException there returns printException's code without
        	// running cleanupDB.
        	try
            {
    	        SelectCheckPrimary.ResultRow resultRow = SelectCheckPrimary.getOneRow();
    	 		currentTime = resultRow.date.getTime();
            }
            catch (PersistenceException e)
            {
            	return printException(e);
            }
        }
        else
        {
        	currentTime = System.currentTimeMillis();
        }

	   	// cleanupDays here holds seconds; for example, a timeout of 7 gives 7 × 86,400 = 604,800,
	   	// and the next line scales it by 1000 to 604,800,000 ms.
	   	long cleanupDays = Configuration.NTS_ADMIN_CLEANUP_TIMEOUT.getInt() * 24*60*60;
	   	expirationTime = currentTime - cleanupDays*1000;
	
	   	// Unlike the other tasks, Admin passes this command object itself to the cleanup routine
	   	// along with the cutoff and the mode.
	   	rc = updateTraveler.cleanupDB(this, expirationTime, showOnly);
	 	// A nonzero code prints this extra line here, and process then prints its own failure
	 	// message with the same code.
	 	if(0 != rc)
	 	{
	 		printMessage("Partial clean up performed. Error occured during cleanup of some records. Check the error logs.");  
	 	}
	   	
        return rc;
    }

    @Override
    protected Remoteability getRemoteability()
    {
        // Reports Remoteability.Any to the base command.
        return Remoteability.Any;
    }
    
    /**
     * Counts ts_gud_record_ex orphans with one query and, outside Show mode, removes them with one
     * bulk delete. Unlike Outbox, there is no per-record loop and no abort check.
     */
    private int cleanUpGudRecordExOrphans(boolean showOnly)
    {
        int rc = 0;
        String commandName = "Cleanup GudRecordEx: ";
        
        try
        {                
            printMessage(commandName + "Determining if any orphaned ts_gud_record_ex records exist in the Traveler database...");
            
            // gets the count of orphans that need to be deleted
            CountGudRecordExOrphans.ResultRow countRR = CountGudRecordExOrphans.getOneRow();
            // An orphanCount of 0 or less prints No cleanup required and returns 0.
            if (countRR.orphanCount > 0)
            {
            	if (showOnly)
            	{
            		String message = commandName + "Cleanup required. " + countRR.orphanCount +
	    			" ts_gud_record_ex table orphans would be cleaned up.";
            		printMessage(message);

            		// Show mode also logs the summary at SEVERE, but only when the debug setting
            		// is on.
            		if (Configuration.NTS_DEBUG_CLEANUP_SHOW_LOG_ERRORS.getBoolean())
                    {
                        if (XLog.isLoggable(XLog.SEVERE))
                        {
                        	XLog.zIMPLerror("com.pelrara.sync.admin.addin", "Cleanup", "cleanUpGudRecordExOrphans", 739, 0, message);
                        }
                    }
            	}
            	else
            	{
            		// Call delete method
            		int rowsDeleted = CleanupGudRecordExOrphans.execute();
            		
            		// rowsDeleted comes from the delete statement itself rather than from
            		// orphanCount, so the printed number is what the delete reported.
            		printMessage(commandName + "Command complete. " + rowsDeleted + 
    	    			" ts_gud_record_ex table orphans cleaned up.");
            	}
            }
            else
            {
            	printMessage(commandName + "No cleanup required.");
            }
        }
        catch (Exception ex)
        {
            // Any failure from the count or the delete becomes the return code, which stops
            // process before its final success message.
            rc = printException(ex);
        }
        
        return rc;
    }
}
