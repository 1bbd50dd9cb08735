/*
 * Debug tell command that checks account rows for login names owning more than one account ID.
 * process reads a subcommand and a limit, then Show only reports each such name, while Repair
 * resets it once per ID and deletes rows that have no login name. Both passes group adjacent rows
 * whose names are equal ignoring case, so they depend on the sort in getSortedAccounts. Both stop
 * after the given number of duplicated names or when a quit is requested. countCurrent and
 * countTotal record progress for getStatusMessage.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.DeleteAccountByAccountId;
import com.pelrara.sync.db.queries.SelectAllAccounts;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class DbAccountsCheck extends AbstractAddinCommand
{
    boolean calledByDump = false;
    String subCommand = null;
    /**
     * Limit on how many duplicated login names a pass handles. It stays Integer.MAX_VALUE when the
     * limit parameter is "*", or when processShow or processRepair is called directly on a fresh
     * instance.
     */
    int maxCount = Integer.MAX_VALUE;
    /**
     * Set and advanced by the passes: countCurrent is the number of rows visited so far,
     * countTotal is the list size. getStatusMessage reads both.
     */
    int countCurrent = 0;
    int countTotal = 0;
    
    public DbAccountsCheck()
    {
        super("DbAccountsCheck","NTS_HELP_DBACCOUNTS_CHECK","NTS_HELP_DBACCOUNTS_CHECK_USAGE");
        super.setDebugCommand(true);        
    }

    /**
     * When called by a dump, no status thread is started and the
     * start and completion messages are not printed.
     */
    public void setCalledByDump(final boolean dumpIsCaller)
    {
        this.calledByDump = dumpIsCaller;
    }
    
    @Override
    public int process()
    {
        int rc = 0;
        String msg = null;
        
        try
        {
            // The expected form is "<subcommand> <max>", where max is a whole number or "*". Help
            // and ? skip the max check entirely.
            this.subCommand = nextParameter();  
            
            if(!"Help".equalsIgnoreCase(this.subCommand) && !"?".equalsIgnoreCase(this.subCommand))
            {
                final String maxParam = nextParameter();
                // A missing max is rejected before the subcommand is validated, so an unknown
                // subcommand with no max gets NTS_ADMN_509 rather than NTS_ADMN_003.
                if(null == maxParam || maxParam.isEmpty())
                {
                    msg = MsgResource.getMessage("NTS_ADMN_509",getName());
                    printMessage(msg);
                    usage();
                    rc = 1;            
                    return rc;
                }else if(!"*".equalsIgnoreCase(maxParam)){
                    try
                    {
                        // A value such as "10x" fails to parse and gives the same NTS_ADMN_509
                        // error and usage, with return code 1. Zero or a negative number parses,
                        // and then the pass stops at the first account that has a name.
                        maxCount = Integer.parseInt(maxParam);
                    }catch(final Exception e){
                        msg = MsgResource.getMessage("NTS_ADMN_509",getName());
                        printMessage(msg);
                        usage();
                        rc = 1;            
                        return rc;
                    }                    
                }
            }
            
            if("Help".equalsIgnoreCase(this.subCommand) || "?".equalsIgnoreCase(this.subCommand))
            {
                usage();              
            }
            else if ("Show".equalsIgnoreCase(this.subCommand))
            {
                // getSortedAccounts returns null after a database failure. The pass then treats
                // that as zero accounts and still returns 0.
                rc = processShow(getSortedAccounts());
            }
            else if ("Repair".equalsIgnoreCase(this.subCommand))
            {
                rc = processRepair(getSortedAccounts());
            }
            else
            {
                if(null == this.subCommand)
                {
                    msg = MsgResource.getMessage("NTS_ADMN_509", getName()); 
                }
                else  
                {
                    msg = MsgResource.getMessage("NTS_ADMN_003", this.subCommand); 
                }
                
                printMessage(msg);
                
                this.usage();                
                
                rc = 1;            
            }
        }
        catch(final Exception ex)
        {           
            // Exceptions that escape a pass end here, including one thrown while resetting a user,
            // and printException supplies the return code.
            rc = printException(ex);            
        }
        return rc;
    }
    
    /**
     * Sorts by login name ignoring case, with null names first, so that rows for one user sit next
     * to each other for the grouping in both passes. If the sort fails it is only logged at INFO
     * and the list is used unsorted, so duplicates are then found only where rows happen to be
     * adjacent. The two database exceptions print a message and yield null.
     */
    private List<SelectAllAccounts.ResultRow> getSortedAccounts()
    {
        try
        {
            final List<SelectAllAccounts.ResultRow> listAccounts = SelectAllAccounts.getArrayList();
            try
            {
                Collections.sort(listAccounts
                        ,new Comparator<SelectAllAccounts.ResultRow>()
                         {
                             @Override
                             public int compare(final SelectAllAccounts.ResultRow a, final SelectAllAccounts.ResultRow b)
                             {
                                 if(null == a.loginName)
                                 {
                                     if(null ==b.loginName) return 0;
                                     return -1;
                                 }else if(null == b.loginName){
                                     return 1;
                                 }
                                 return a.loginName.compareToIgnoreCase(b.loginName);
                             }
                         });
            }catch(final Exception e){                
                if(XLog.isLoggable(XLog.INFO))
                {
                     XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbAccountsCheck", "getSortedAccounts", 171, 0, "Exception sorting users, so the users will be processed in an unsorted order", e);
                }
            }
            return listAccounts;
        }catch (final DBConnectionsAllUsedException e){
            if(XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbAccountsCheck", "getSortedAccounts", 178, 0, e);          
            }
            printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
        } catch (final PersistenceException e)
        {
            if(XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbAccountsCheck", "getSortedAccounts", 183, 0, e);          
            }
            printMessage("Unable to execute command due to a PersistenceException.");
        }
        return null;   
    }
    
    public int processShow(final List<SelectAllAccounts.ResultRow> listAccounts)
    {        
        StatusRunnable statusRunnable = null;

        // Started only when no dump is the caller and output is text. The runnable gets the
        // current thread's name and this command.
        if(!this.calledByDump && isFormatText())
        {
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(),this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null, "Status for "+Thread.currentThread().getName(), null, false, statusRunnable, null, null);
        }
        
        try
        {
            this.countCurrent = 0;
            // A null list counts as zero accounts and skips the scan, but the start and completion
            // lines are still printed.
            this.countTotal = (null == listAccounts) ? 0 : listAccounts.size();            
            int countLoginNamesDuplicated = 0;            
            
            if(!this.calledByDump)
            {
                printMessage("Traveler Database is checking the account records for " + this.countTotal + " users...");
            }
                     
            
            if(null != listAccounts)
            {
                String prevLoginName = null;
                // countThisUserDuplicated counts the extra rows for prevLoginName, so the group
                // holds countThisUserDuplicated + 1 IDs. accountIdsThisUser collects all of them,
                // the first row included.
                int countThisUserDuplicated = 0;
                final List<Long> accountIdsThisUser = new ArrayList<Long>();
                
                for(final SelectAllAccounts.ResultRow account : listAccounts)
                {       
                    ++this.countCurrent;
                    
                    // Rows with no name are only reported here. They leave prevLoginName
                    // unchanged, so they never split a group, and they skip the limit and quit
                    // checks.
                    if(null == account.loginName)
                    {
                        printMessage("Account ID " + account.accountId + " has no user name associated with it.  "
                                + "Without the user name, it cannot be reset but the " + "Repair" + " option will delete it.");
                    }
                    else if(account.loginName.equalsIgnoreCase(prevLoginName))
                    {
                        //Multiple records for the same user
                        
                        if(0 == countThisUserDuplicated)
                        {
                            // Counted only on a name's first extra row, so each duplicated name
                            // adds one to the total however many rows it has.
                            ++countLoginNamesDuplicated;
                        }
                        ++countThisUserDuplicated;
                        accountIdsThisUser.add(account.accountId);           
                        
                        // Stopping here leaves the group open, and the check after the loop still
                        // reports it with the IDs seen so far.
                        if(Dispatch.isQuitRequested())
                        {
                            break;
                        }
                    }
                    else
                    {
                        // A new name closes the previous group. For rows alice(1), alice(2),
                        // bob(3), reaching bob prints that alice has 2 account IDs [1, 2].
                        if(0 != countThisUserDuplicated)
                        {
                            printMessage(prevLoginName + " has " + (countThisUserDuplicated + 1) + " account IDs " + accountIdsThisUser + 
                                    " when there should be only one account ID.  You may need to reset " + prevLoginName + " " + (countThisUserDuplicated + 1) + " times.");
                        }
                        
                        countThisUserDuplicated = 0;
                        accountIdsThisUser.clear();
                        prevLoginName = account.loginName;
                        accountIdsThisUser.add(account.accountId);     
                        
                        // The limit is tested only after the previous group has been reported.
                        // With max 1 and the rows above, alice is counted and reported, and the
                        // loop stops at bob.
                        if(maxCount <= countLoginNamesDuplicated)
                        {
                            break;
                        }
                        if(Dispatch.isQuitRequested())
                        {
                            break;
                        }
                    }
                }
                
                // Reports the final group, which no later name closed.
                if(0 != countThisUserDuplicated)
                {
                    printMessage(prevLoginName + " has " + (countThisUserDuplicated + 1) + " account IDs " + accountIdsThisUser + 
                            " when there should be only one account ID.  You may need to reset " + prevLoginName + " " + (countThisUserDuplicated + 1) + " times.");
                }
                
                if(0 < countLoginNamesDuplicated)
                {
                    printMessage("");
                    // When the count has reached maxCount, the summary adds the note about the
                    // limit; otherwise it gives only the count.
                    if(maxCount <= countLoginNamesDuplicated)
                    {
                        printMessage(countLoginNamesDuplicated + " out of " + this.countTotal + " users had multiple account IDs and may need to be reset multiple times.  Not all " + 
                                this.countTotal + " users were checked as the maximum " + maxCount + " users with multiple account IDs was reached.");
                    }
                    else
                    {
                        printMessage(countLoginNamesDuplicated + " out of " + this.countTotal + " users had multiple account IDs and may need to be reset multiple times.");
                    }
                }
                else
                {
                    printMessage("");
                    printMessage("No users found with multiple account IDs.");                    
                }
            }
         
            if(!this.calledByDump)
            {
                printMessage("");
                printMessage("Command DbAccountsCheck Show complete.");
            }
        }
        finally
        {
            if(null != statusRunnable)
            {
                // Done in finally so that the status runnable is shut down even if the pass
                // throws.
                statusRunnable.shutdown(10000L);
            }
        }
        
        return 0;
    }
    
    /**
     * Follows the same grouping, limit and quit rules as processShow. The difference is that each
     * closed group goes to resetUser and each row with no name is deleted by its account ID.
     */
    public int processRepair(final List<SelectAllAccounts.ResultRow> listAccounts)
    {        
        StatusRunnable statusRunnable = null;

        if(!this.calledByDump && isFormatText())
        {
            statusRunnable = new StatusRunnable(Thread.currentThread().getName(),this);
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null, "Status for "+Thread.currentThread().getName(), null, false, statusRunnable, null, null);
        }
        
        try
        {
            this.countCurrent = 0;
            this.countTotal = (null == listAccounts) ? 0 : listAccounts.size();            
            int countLoginNamesDuplicated = 0;            
            
            if(!this.calledByDump)
            {
                printMessage("Traveler Database is checking the account records for " + this.countTotal + " accounts and running reset commands as needed...");
            }
                     
            
            if(null != listAccounts)
            {
                String prevLoginName = null;
                int countThisUserDuplicated = 0;
                final List<Long> accountIdsThisUser = new ArrayList<Long>();
                
                for(final SelectAllAccounts.ResultRow account : listAccounts)
                {       
                    ++this.countCurrent;
                    
                    if(null == account.loginName)
                    {       
                        //bad parameters to the command are a command exception, however a bad record in the database is not a command exception.
                        //If we are unable to fix a bad record in the database, we just print a message out.  Printing a message
                        //out does not indicate a severity more serious than info.
                        
                        try
                        {
                            // Each deletion stands alone: a failure is logged, reported for that
                            // ID, and the scan goes on.
                            DeleteAccountByAccountId.execute(account.accountId);
                            printMessage("Account ID " + account.accountId + " has no user name associated with it and has been deleted.");
                        }catch(final Exception e){
                            if(XLog.isLoggable(XLog.SEVERE))
                            {
                                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbAccountsCheck", "processRepair", 363, 0, "Unable to delete account ID " + account.accountId, e);          
                            }
                            printMessage("Account ID " + account.accountId + " has no user name associated with it but could not be deleted.");
                        }
                    }
                    else if(account.loginName.equalsIgnoreCase(prevLoginName))
                    {
                        //Multiple records for the same user
                        
                        if(0 == countThisUserDuplicated)
                        {
                            ++countLoginNamesDuplicated;
                        }
                        ++countThisUserDuplicated;
                        accountIdsThisUser.add(account.accountId);           

                        if(Dispatch.isQuitRequested())
                        {
                            break;
                        }
                    }
                    else
                    {
                        if(0 != countThisUserDuplicated)
                        {
                            // The reset happens only when the next name appears, so a user is
                            // reset once all of their rows have been collected.
                            resetUser(prevLoginName, countThisUserDuplicated, accountIdsThisUser);
                        }
                        
                        countThisUserDuplicated = 0;
                        accountIdsThisUser.clear();
                        prevLoginName = account.loginName;
                        accountIdsThisUser.add(account.accountId);     
                        
                        // The limit is tested after the previous group's reset, and the count only
                        // reaches maxCount during a group, so at most maxCount users are reset.
                        if(maxCount <= countLoginNamesDuplicated)
                        {
                            break;
                        }
                        if(Dispatch.isQuitRequested())
                        {
                            break;
                        }
                    }
                }
                
                if(0 != countThisUserDuplicated)
                {
                    // Also covers a quit requested in the middle of a group, which resets the user
                    // once for each ID collected so far.
                    resetUser(prevLoginName, countThisUserDuplicated, accountIdsThisUser);
                }
                
                if(0 < countLoginNamesDuplicated)
                {
                    printMessage("");
                    if(maxCount <= countLoginNamesDuplicated)
                    {
                        printMessage(countLoginNamesDuplicated + " out of " + this.countTotal + " users had multiple account IDs and were reset.  Not all " + 
                                this.countTotal + " users were checked as the maximum " + maxCount + " users with multiple account IDs was reached.");
                    }
                    else
                    {
                        printMessage(countLoginNamesDuplicated + " out of " + this.countTotal + " users had multiple account IDs and were reset.");
                    }
                }
                else
                {
                    printMessage("");
                    printMessage("No users found with multiple account IDs.");                    
                }
            }
         
            if(!this.calledByDump)
            {
                printMessage("");
                printMessage("Command DbAccountsCheck Repair complete.");
            }
        }
        finally
        {
            if(null != statusRunnable)
            {
                statusRunnable.shutdown(10000L);
            }
        }
        
        return 0;
    }

    /**
     * Runs an internal reset countThisUserDuplicated + 1 times, once per account ID; three rows
     * for one name arrive here as 2 and give three runs. Each run uses a new ResetUser with
     * several behaviors turned off, and its output goes to a memory buffer that is logged only at
     * FINE. The user's cache entry is cleared after every run. Nothing is caught, so an exception
     * skips the remaining runs and leaves processRepair.
     */
    private void resetUser(final String loginName, final int countThisUserDuplicated, final List<Long> accountIdsThisUser)
    {
        printMessage(loginName + " has " + (countThisUserDuplicated + 1) + " account IDs " + accountIdsThisUser + 
                " when there should be only one account ID.  " + loginName + " will be reset " + (countThisUserDuplicated + 1) + " times.");
        
        //run the ResetUser command one or more times
        
        for(int i = 0; i <= countThisUserDuplicated; ++i)
        {        
            try
            {
                //Since we are running it internally, we can use setLoggingContext();
                
                XLog.setLoggingContext(loginName);
                
                final StringBuilder sbCmd = new StringBuilder();
                final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                final PrintStream printStream = new PrintStream(baos);
                
                // Builds the command text "Reset * <loginName>" for ResetUser to parse.
                sbCmd.append("Reset");
                sbCmd.append(" ").append('*');
                sbCmd.append(" ").append(loginName);
                
                final ResetUser resetUser = new ResetUser();
                resetUser.disableAudit();
                resetUser.disableLookupRefresh();
                resetUser.disablePreserveFolderIDs();
                resetUser.disableCloudStopSyncBadUserSafety();
                resetUser.disableCleanupIfNeeded();
                resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true");
                
                if(XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DbAccountsCheck", "resetUser", 503, 0, baos.toString());          
                }
                
                UserCacheManager.getInstance().clear(loginName);                
            }
            finally
            {
                // Done in finally so that the login name does not stay in this thread's logging
                // context after a failed run.
                XLog.clearLoggingContext();
            }
        }
    }      
    
    @Override
    protected String getStatusMessage()
    {
        // Shows the subcommand and the progress, for example Repair at 40 of 200 rows.
        return MsgResource.getMessage("NTS_DBACCOUNTS_CHECK_IN_PROGRESS",this.subCommand,this.countCurrent,this.countTotal);
    }

    @Override
    protected Remoteability getRemoteability()
    {
        // Not limited to local use, unlike the LocalOnly Crash command.
        return Remoteability.Any;
    }

}
