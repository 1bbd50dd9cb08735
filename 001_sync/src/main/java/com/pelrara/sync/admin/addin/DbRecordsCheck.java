/*
 * Scans accounts and checks whether each one's full database records are present on every one of
 * its devices. It then either reports the accounts that lack records (Show) or resets them through
 * ResetUser (Repair). process reads the subcommand and a limit, getSortedAccounts loads the
 * accounts ordered by login name, and processShow or processRepair walk them, calling
 * isRecordMissing for each. isRecordMissing classifies an account as missing nothing, missing a
 * record everywhere, or missing it on some devices, and for Repair it collects the affected device
 * names. The counters countCurrent and countTotal are instance state that getStatusMessage reads
 * while a status thread runs, and a walk stops once maxCount accounts have been found lacking
 * records or a quit is requested.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.DBInt.CoreDB;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.Filters.EvaluateVal;
import com.pelrara.sync.TSS.Filters.FilterCacheEngine;
import com.pelrara.sync.TSS.Filters.FilterNode;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.TypeData.ValuePair;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.ListenerSelectAllListenersForUser;
import com.pelrara.sync.db.queries.SelectAllAccounts;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.db.queries.SelectFullDeviceRecord;
import com.pelrara.sync.db.queries.SelectFullGudRecords;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.SessionInfo;
import com.pelrara.sync.util.ThreadPool;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class DbRecordsCheck extends AbstractAddinCommand
{
    /**
     * Result codes of isRecordMissing. NONE means no qualifying record is absent from any device.
     * ALL_DEVICES means a record is held by no device. SOME_DEVICES means some devices lack a
     * record, and their names are collected into the caller's set.
     */
    private static final int RECORD_MISSING_NONE              = 0;
    private static final int RECORD_MISSING_ALL_DEVICES       = 1;
    private static final int RECORD_MISSING_SOME_DEVICES      = 2;

	/**
	 * When true, processShow and processRepair start no status thread and print neither the
	 * opening line nor the closing completion lines; the summary and per-account findings still
	 * appear.
	 */
	boolean calledByDump = false;
    String subCommand = null;
    /**
     * The walk stops once this many accounts are found lacking records. It stays Integer.MAX_VALUE
     * when the count argument is "*", so every account is checked.
     */
    int maxCount = Integer.MAX_VALUE;
    /**
     * Progress counters reset at the start of each walk: countCurrent is the 1-based position of
     * the account being checked and countTotal is the list size. Both are shown by
     * getStatusMessage.
     */
    int countCurrent = 0;
    int countTotal = 0;

	public DbRecordsCheck()
	{
		super("DbRecordsCheck", "NTS_HELP_DBRECORDS_CHECK", "NTS_HELP_DBRECORDS_CHECK_USAGE"); //NON-NLS-1
		super.setDebugCommand(true);
	}

	/**
	 * Must be set before processShow or processRepair is called to change their output; process
	 * never changes it.
	 */
	public void setCalledByDump(boolean dumpIsCaller)
	{
		calledByDump = dumpIsCaller;
	}

    @Override
    public int process()
    {
        int rc = 0;
        String msg = null;

        try
        {
            // Expects "<Show|Repair> <count|*>". Anything other than Help or ?, including a
            // missing subcommand, must be followed by a count argument before the subcommand
            // itself is examined.
            subCommand = nextParameter();

            if ( !"Help".equalsIgnoreCase(subCommand) && !"?".equals(subCommand) )
            {
                String maxParam = nextParameter();
                if ( (null == maxParam) || maxParam.isEmpty() )
                {
                    msg = MsgResource.getMessage("NTS_ADMN_509", getName());
                    printMessage(msg);
                    usage();
                    rc = 1;
                    return rc;
                }

                // "*" keeps maxCount at Integer.MAX_VALUE. Any other text must parse as an int, so
                // "10x" prints usage and returns 1. Zero or negative values are accepted, and
                // because the loops test the limit only after each account, one account is still
                // checked in that case.
                if ( !"*".equalsIgnoreCase(maxParam) )
                {
                    try
                    {
                        maxCount = Integer.parseInt(maxParam);
                    }
                    catch(Exception e)
                    {
                        msg = MsgResource.getMessage("NTS_ADMN_509", getName());
                        printMessage(msg);
                        usage();
                        rc = 1;
                        return rc;
                    }
                }
            }

            if ( "Help".equalsIgnoreCase(subCommand) || "?".equals(subCommand) )
            {
                usage();
            }
            else if ("Show".equalsIgnoreCase(subCommand) )
            {
                // getSortedAccounts may return null after a database error; processShow then
                // checks nothing and still returns 0.
                rc = processShow(getSortedAccounts());
            }
            else if ("Repair".equalsIgnoreCase(subCommand) )
            {
                rc = processRepair(getSortedAccounts());
            }
            else
            {
                // A null subcommand gets the generic NTS_ADMN_509 usage text, and an unknown one
                // gets NTS_ADMN_003 naming it; both return 1.
                if ( null == subCommand )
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
            }
        }
        catch (Exception ex)
        {
            rc = printException(ex);
        }

        return rc;
    }

    /**
     * Loads all accounts and sorts them by loginName, with null names first; String.compareTo is
     * case-sensitive, so [null, "bob", "Zed", "amy"] becomes [null, "Zed", "amy", "bob"]. If
     * sorting fails, the list is used as loaded. If loading fails with
     * DBConnectionsAllUsedException or PersistenceException, a message is printed and null is
     * returned, which the callers treat as zero accounts.
     */
    private List<SelectAllAccounts.ResultRow> getSortedAccounts()
    {
        List<SelectAllAccounts.ResultRow> listAccounts = null;
        try
        {
            // List to store all the user accounts
            listAccounts = SelectAllAccounts.getArrayList();

            try
            {
                // Sort alphabetically by login name
                Collections.sort(listAccounts,
                                 new Comparator<SelectAllAccounts.ResultRow>()
                                 {
                                     @Override
                                     public int compare(SelectAllAccounts.ResultRow a,
                                                        SelectAllAccounts.ResultRow b)
                                     {
                                         if ( null == a.loginName ) {
                                             return (null == b.loginName) ? 0 : -1;
                                         } else if ( null == b.loginName ) {
                                             return 1;
                                         }
                                         return a.loginName.compareTo(b.loginName);
                                     }
                                 });
            }
            catch(Exception e)
            {
                // Instead of failing, allow the processing anyway
                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbRecordsCheck", "getSortedAccounts", 199, 0, //NON-NLS-1
                                   "Exception sorting users, so the users will be processed in an unsorted order", //NON-NLS-1
                                   e);
                }
            }
        }
        catch (DBConnectionsAllUsedException e)
        {
            if (XLog.isLoggable(XLog.INFO))
            {
                XLog.zIMPLinfo("com.pelrara.sync.admin.addin", "DbRecordsCheck", "getSortedAccounts", 206, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute command due to a DBConnectionsAllUsedException.");
        }
        catch (PersistenceException e)
        {
            if (XLog.isLoggable(XLog.SEVERE))
            {
                XLog.zIMPLerror("com.pelrara.sync.admin.addin", "DbRecordsCheck", "getSortedAccounts", 211, 0, e); //NON-NLS-1
            }
            printMessage("Unable to execute comman due to a PersistenceException.");
        }
        return listAccounts;
    }

    /**
     * Checks each account with isRecordMissing and counts the ones lacking records. It passes null
     * for device names because Show only counts. It returns 0, or printException's code when a
     * record query throws PersistenceException.
     */
    public int processShow(List<SelectAllAccounts.ResultRow> listAccounts)
    {
		StatusRunnable statusRunnable = null;

		// The status thread runs only for interactive text output and is given this command to
		// report on. The finally block shuts it down on every exit path.
		if ( ((!calledByDump) && isFormatText()) )
		{
			// Use a thread to enable status updates while the command is running
			statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
		}

        try
        {
            countCurrent = 0;
            countTotal = (null == listAccounts) ? 0 : listAccounts.size();

            int countMissing = 0;

            if ( !calledByDump )
            {
                printMessage("Traveler Database is checking the records for " + countTotal + " accounts...");
            }

            // With a null list, no summary line is printed, only the completion line.
            if ( null != listAccounts )
            {
                try
                {
                    Iterator<SelectAllAccounts.ResultRow> iterator = listAccounts.iterator();
                    // A do-while with an explicit break, so the limit and the quit request are
                    // tested after each account. With maxCount 3 and accounts 2, 5 and 9 lacking
                    // records, accounts 1 through 9 are checked and the walk stops before account
                    // 10.
                    do
                    {
                        if ( !iterator.hasNext() )
                        {
                            break;
                        }
                        SelectAllAccounts.ResultRow account = iterator.next();

                        // Tags log output with the current login name. The finally block clears
                        // the tag even when isRecordMissing throws, so it never outlives the loop.
                        XLog.setLoggingContext(account.loginName);

                        countCurrent++;

                        if (XLog.isLoggable(XLog.FINER))
                        {
                            XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "DbRecordsCheck", "processShow", 247, 0, //NON-NLS-1
                                            "Checking records for account " + countCurrent + "/" + countTotal + " which is account ID " + account.accountId); //NON-NLS-1
                        }

                        if ( RECORD_MISSING_NONE != isRecordMissing(account.accountId, account.loginName, null) )
                        {
                            countMissing++;
                        }
                    }
                    while ( (maxCount > countMissing) && !Dispatch.isQuitRequested() );
                }
                finally
                {
                    XLog.clearLoggingContext();
                }

                if ( 0 < countMissing )
                {
                    printMessage(""); //NON-NLS-1
                    // countMissing reaching maxCount means the walk stopped on the limit, so the
                    // summary adds that not every account was checked. For example, maxCount 5 and
                    // countTotal 200 print "5 out of 200 ...".
                    if ( maxCount <= countMissing )
                    {
                        printMessage(countMissing + " out of " + countTotal + " accounts were missing records and may need to be reset."  + //NON-NLS-1
                                     "  Not all " + countTotal +  " accounts were checked as the maximum " + maxCount + " accounts missing records was reached."); //NON-NLS-1
                    }
                    else
                    {
                        printMessage(countMissing + " out of " + countTotal + " accounts were missing records and may need to be reset."); //NON-NLS-1
                    }
                }
                else
                {
                    printMessage("No accounts were found to be missing any records."); //NON-NLS-1
                }

            }

            if ( !calledByDump )
            {
                printMessage(""); //NON-NLS-1
                printMessage("Command DbRecordsCheck Show complete."); //NON-NLS-1
            }
        }
        catch (PersistenceException e)
        {
            return printException(e);
        }
        finally
        {
			// when calledByDump is true, statusRunnable should be null
			if ( null != statusRunnable )
			{
				statusRunnable.shutdown(10000L); // block to finish last status update
			}
        }
        return 0;
    }


    /**
     * Same walk, counters and limit as processShow, but each account found lacking records is
     * reset immediately. Only the collected devices are reset when some devices lack records, and
     * every device ("*") is reset otherwise. Because countMissing counts reset accounts, maxCount
     * bounds how many accounts are reset in one run.
     */
    public int processRepair(List<SelectAllAccounts.ResultRow> listAccounts)
    {
		StatusRunnable statusRunnable = null;

		if ( ((!calledByDump) && isFormatText()) )
		{
			// Use a thread to enable status updates while the command is running
			statusRunnable = new StatusRunnable(Thread.currentThread().getName(), this);
			ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_TC, null, null, "Status for " + Thread.currentThread().getName(), null, false, statusRunnable, null, null);
		}

        try
        {
            countCurrent = 0;
            countTotal = (null == listAccounts) ? 0 : listAccounts.size();

            int countMissing = 0;

            if ( !calledByDump )
            {
                printMessage("Traveler Database is checking the records for " + countTotal + " accounts and running reset commands as needed..."); //NON-NLS-1
            }

            if ( null != listAccounts )
            {
                try
                {
                    Iterator<SelectAllAccounts.ResultRow> iterator = listAccounts.iterator();
                    do
                    {
                        if ( !iterator.hasNext() )
                        {
                            break;
                        }
                        SelectAllAccounts.ResultRow account = iterator.next();

                        XLog.setLoggingContext(account.loginName);

                        countCurrent++;

                        if (XLog.isLoggable(XLog.FINER))
                        {
                            XLog.zIMPLfiner("com.pelrara.sync.admin.addin", "DbRecordsCheck", "processRepair", 345, 0, //NON-NLS-1
                                            "Checking records for account " + countCurrent + "/" + countTotal + " which is account ID " + account.accountId); //NON-NLS-1
                        }

                        // A fresh set for each account, filled by isRecordMissing with the names
                        // of devices lacking a record. Being a set, it yields one reset per device
                        // even when that device lacks several records.
                        Set<String> setDeviceNames = new HashSet<>();
                        int rcRecord = isRecordMissing(account.accountId, account.loginName, setDeviceNames);
                        if ( RECORD_MISSING_NONE != rcRecord )
                        {
                            countMissing++;

                            if ( RECORD_MISSING_SOME_DEVICES == rcRecord )
                            {
                                // Builds one "Reset <deviceName> <loginName>" command for each
                                // collected device, for example "Reset phone1 user1".
                                for( String deviceName : setDeviceNames )
                                {
                                    StringBuilder sbCmd = new StringBuilder();
                                    sbCmd.append("Reset"); //NON-NLS-1
                                    sbCmd.append(" ").append(deviceName); //NON-NLS-1
                                    sbCmd.append(" ").append(account.loginName); //NON-NLS-1

                                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                    PrintStream printStream = new PrintStream(baos); // output is captured for the log

                                    // Each reset runs with auditing, lookup refresh and the cloud
                                    // stop-sync bad-user check disabled, in the English locale.
                                    // Its printed output goes only to the FINE log, never to this
                                    // command's output.
                                    ResetUser resetUser = new ResetUser();
                                    resetUser.disableAudit();
                                    resetUser.disableLookupRefresh();
                                    resetUser.disableCloudStopSyncBadUserSafety();
                                    resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true"); //NON-NLS-1

                                    if (XLog.isLoggable(XLog.FINE))
                                    {
                                        XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DbRecordsCheck", "processRepair", 373, 0, baos.toString()); //NON-NLS-1
                                    }
                                }
                            }
                            else
                            {
                                // ALL_DEVICES resets every device with "Reset * <loginName>".
                                // isRecordMissing returns that code before adding any device
                                // names, so the set cannot be used here.
                                StringBuilder sbCmd = new StringBuilder();
                                sbCmd.append("Reset"); //NON-NLS-1
                                sbCmd.append(" ").append('*'); //NON-NLS-1
                                sbCmd.append(" ").append(account.loginName); //NON-NLS-1

                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                PrintStream printStream = new PrintStream(baos); // output is captured for the log

                                ResetUser resetUser = new ResetUser();
                                resetUser.disableAudit();
                                resetUser.disableLookupRefresh();
                                resetUser.disableCloudStopSyncBadUserSafety();
                                resetUser.execute(sbCmd, Locale.ENGLISH, printStream, "true"); //NON-NLS-1

                                if (XLog.isLoggable(XLog.FINE))
                                {
                                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DbRecordsCheck", "processRepair", 392, 0, baos.toString()); //NON-NLS-1
                                }
                            }
                        }
                    }
                    while ( (maxCount > countMissing) && !Dispatch.isQuitRequested() );
                }
                finally
                {
                    XLog.clearLoggingContext();
                }

                if ( 0 < countMissing )
                {
                    printMessage(""); //NON-NLS-1
                    if ( maxCount <= countMissing )
                    {
                        printMessage(countMissing + " out of " + countTotal + " accounts were missing records and were reset."  + //NON-NLS-1
                                     "  Not all " + countTotal +  " accounts were checked as the maximum " + maxCount + " accounts missing records was reached."); //NON-NLS-1
                    }
                    else
                    {
                        printMessage(countMissing + " out of " + countTotal + " accounts were missing records and were reset."); //NON-NLS-1
                    }
                }
                else
                {
                    printMessage("No accounts were found to be missing any records."); //NON-NLS-1
                }

            }

            if ( !calledByDump )
            {
                printMessage(""); //NON-NLS-1
                printMessage("Command DbRecordsCheck Repair complete."); //NON-NLS-1
            }
        }
        catch (PersistenceException e)
        {
            return printException(e);
        }
        finally
        {
            // when calledByDump is true, statusRunnable should be null
            if ( null != statusRunnable )
            {
                statusRunnable.shutdown(10000L); // block to finish last status update
            }
        }
        return 0;
    }

    /**
     * Compares every full record of the account with each device's copy of it and returns a
     * RECORD_MISSING code. It returns NONE without further queries when the account has no
     * devices, and ALL_DEVICES as soon as a qualifying record is held by no device. Otherwise it
     * scans all records, adding every device that lacks one to deviceNames when that set is
     * non-null. At most one message, for the first finding, is printed, and that happens in the
     * finally block.
     */
    private int isRecordMissing(long accountId, String userName, Set<String> deviceNames)
    throws PersistenceException
    {
        int rc = RECORD_MISSING_NONE;
        String msgForPrintMessage = null;

        List<SelectDevicesByAccountID.ResultRow> devices = SelectDevicesByAccountID.getArrayList(accountId);
        if ( (null == devices) || devices.isEmpty() )
        {
            return rc;
        }

        // True only when listener rows were loaded into the shared cache by this call. The finally
        // block then clears caches only for users it loaded and leaves users that were already
        // cached alone.
        boolean isListenerLoaded = false;

        // Check whether this user's listeners are already loaded in the Listener cache
        if (ListenerStore.getInstance().getDevices(userName).isEmpty())
        {
            // This user is not loaded, so load all the listeners for this user.  After
            // the check completes, the cache for this user is cleared again.
            List<ListenerSelectAllListenersForUser.ResultRow> rrs = ListenerSelectAllListenersForUser.getArrayList(accountId);
            // Runs only when ListenerStore holds no devices for userName. A row that yields no
            // Listener is skipped but still marks the user as loaded.
            for ( ListenerSelectAllListenersForUser.ResultRow r : rrs )
            {
                isListenerLoaded = true;

                // Construct a new listener and refresh the cache
                Listener listener = ListenerStore.constructListenerFromResultRow(r, false);
                if ( listener != null )
                {
                    PushServer.getInstance().ensureListenerInListenerStoreCache(listener);
                }
            }

            XLog.setLoggingContext(userName);
        }

        // Records of the device meta info type are never reported missing. When that field name is
        // unknown, -1 is kept, so only a record whose type ID is -1 would be skipped by that test.
        FieldID deviceMetaInfoTypeFieldID = OreDB.getFieldID("Devicemetainfo");

        long deviceMetaInfoType = -1;
        if ( deviceMetaInfoTypeFieldID != null )
        {
            deviceMetaInfoType = deviceMetaInfoTypeFieldID.getValue();
        }

        TimeZone userTimeZone = null;
        DeviceFilters deviceFilters = null;
        // Preferences supply both the device filters and the user's time zone. Without
        // preferences, no filter is applied (every absent record counts) and the server's default
        // zone is used.
        NTSPreferences preferences = UserCacheManager.getInstance().getPreferences(userName, true);

        try
        {
            if (preferences != null)
            {
                // read all device filters from the user's preferences db
                deviceFilters = new DeviceFilters(userName, new TSSAccountID(accountId), preferences.getAllDeviceFilters());

                // read the user timezone from the preferences db
                Map<String, Object> userPreferences = preferences.getUserPreference();

                // The "!TimezoneID" entry is cast to TimeZone. When the entry is absent,
                // userTimeZone stays null and the fallback below applies.
                if (userPreferences != null)
                {
                    // get the user's preferred timezone
                    userTimeZone = (TimeZone) userPreferences.get("!TimezoneID"); //NON-NLS-1
                }
            }

            if (userTimeZone == null)
            {
                // fall back to the server's default timezone
                userTimeZone = TimeZone.getDefault();

                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.admin.addin", "DbRecordsCheck", "isRecordMissing", 521, 0, "Could not determine user's preferred timezone, so using server TZ by default: " + userTimeZone); //NON-NLS-1
                }
            }

            // One calendar, in the user's zone and this command's locale, is shared by every
            // filter evaluation in the loop.
            Calendar calendar = Calendar.getInstance(userTimeZone, this.getLocale());

            List<SelectFullGudRecords.ResultRow> gs = SelectFullGudRecords.getArrayList(accountId);
            for( SelectFullGudRecords.ResultRow r : gs )
            {
                // Finding the corresponding device record for each device
                if ( !devices.isEmpty() )
                {
                    // "primesync" devices are skipped, so count the "real"
                    // number of user devices that are checked for this user.
                    SelectFullDeviceRecord.ResultRow[] rrArray = new SelectFullDeviceRecord.ResultRow[devices.size()];
                    int countDevicesReal = 0;
                    for ( int i=0; i < devices.size(); i++ )
                    {
                        if ( !"primesync".equalsIgnoreCase(devices.get(i).deviceName) )
                        {
                            countDevicesReal++;

                            rrArray[i] = SelectFullDeviceRecord.getOneRow(accountId, r.tsGudRecordId, devices.get(i).deviceId);
                        }
                    }

                    FieldID fieldId = new FieldID(r.tsTypeFieldId);
                    int infoTypeSCAID = ValuePair.gudFieldIDToSCAIDforType(fieldId);
                    for ( int i=0; i < devices.size(); i++ )
                    {
                        if ( "primesync".equalsIgnoreCase(devices.get(i).deviceName) ) //NON-NLS-1
                        {
                            continue;
                        }

                        // If a record does not exist on the device but there
                        // is record in the database then print a message
                        if(null == rrArray[i])
                        {
                            // A device's lack of r is ignored when r is logically deleted, is
                            // device meta info, or has a copy on some device whose device record
                            // ID is SyncML or SyncMLdevInf.
                            if ( CoreDB.isLogicalDel(r.tsLogicalDel) )
                            {
                                // Not missing if record is logically deleted
                                continue;
                            }

                            if ( deviceMetaInfoType == r.tsTypeFieldId )
                            {
                                continue;
                            }

                            boolean isSpecialLguid = false;
                            boolean isOrphaned = true;
                            // One pass over the slots. isOrphaned stays true only when no queried
                            // device holds r, and the scan ends at the first copy with a
                            // SyncML-style ID. For example, slots [null, row "abc", null] leave
                            // isOrphaned false and isSpecialLguid false.
                            for (int k=0; (k < devices.size()) && !isSpecialLguid; k++)
                            {
                                if ( null != rrArray[k] )
                                {
                                    isOrphaned = false;

                                    isSpecialLguid = ( ("SyncML".equalsIgnoreCase(rrArray[k].mDeviceRecordId)) //NON-NLS-1
                                                       || ("SyncMLdevInf".equalsIgnoreCase(rrArray[k].mDeviceRecordId)) ); //NON-NLS-1
                                }
                            }

                            if ( isSpecialLguid )
                            {
                                continue;
                            }

                            // A record held by no device is absent everywhere, so this returns
                            // ALL_DEVICES immediately without consulting filters; the finally
                            // block prints the message.
                            if ( isOrphaned )
                            {
                                msgForPrintMessage = userName + " with account ID " + accountId +
                                                     " is missing at least one Traveler database record for all devices.  The first encountered record to be missing has LGUID " + //NON-NLS-1
                                                     r.tsGudRecordId + " and is orphaned (not on any devices)."; //NON-NLS-1
                                return RECORD_MISSING_ALL_DEVICES;
                            }

                            // Check to see if there is an active device filter for this type on this
                            // device. If so, evaluate the filter to see if the record should be on this device
                            if (null != deviceFilters)
                            {
                                // Looks up this device's filter for r's type and evaluates it
                                // against r. A non-null result whose isResp is false means the
                                // filter keeps r off this device, so its absence is expected. A
                                // null result leaves the record counted as missing.
                                FilterNode filterNode = deviceFilters.getFilterNode(devices.get(i).deviceName, OreDB.fieldIDToFieldName(fieldId), false);

                                SessionInfo sessionInfo = new SessionInfo(new TSSAccountID(accountId));
                                sessionInfo.setLoginName(userName);
                                sessionInfo.setCalendar(calendar);

                                EvaluateVal val = FilterCacheEngine.evaluateStrategicGenericFilter(sessionInfo, devices.get(i).deviceName, infoTypeSCAID, filterNode, r, calendar);

                                // if the filter evaluates to false, then don't consider the record as missing for this device
                                if (null != val && !val.isResp())
                                {
                                    continue;
                                }
                            }

                            if ( null != deviceNames )
                            {
                                deviceNames.add(devices.get(i).deviceName);
                            }

                            if ( 1 == countDevicesReal )
                            {
                                msgForPrintMessage = userName + " with account ID " + accountId +
                                                     " is missing at least one Traveler database record for all devices.  The first encountered record to be missing has LGUID " + //NON-NLS-1
                                                     r.tsGudRecordId + " and is orphaned (not on any devices)."; //NON-NLS-1
                                return RECORD_MISSING_ALL_DEVICES;
                            }

                            // Only the first device-level finding sets the message and rc. Later
                            // findings only add device names, which is why the scan goes on over
                            // all records and devices.
                            if (RECORD_MISSING_SOME_DEVICES != rc) //Just capture one for the message
                            {
                                msgForPrintMessage = userName + " with account ID " + accountId +
                                                     " is missing at least one Traveler database record for a device but not all devices.  The first encountered record to be missing has LGUID " + //NON-NLS-1
                                                     r.tsGudRecordId  + " and was not found for device " + devices.get(i).deviceName + "."; //NON-NLS-1

                                if (XLog.isLoggable(XLog.FINEST))
                                {
                                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "DbRecordsCheck", "isRecordMissing", 646, 0, msgForPrintMessage); //NON-NLS-1
                                }

                                rc = RECORD_MISSING_SOME_DEVICES;
                            }
                        }
                    }
                }
            }

            return rc;
        }
        finally
        {
            // Runs on every exit after the device list was found non-empty, including the
            // ALL_DEVICES returns and exceptions. It prints the one captured message, clears
            // caches for a user whose listeners were loaded here, and destroys the dispatch thread
            // data.
            if ( null != msgForPrintMessage )
            {
                printMessage(msgForPrintMessage);
            }

            if ( isListenerLoaded )
            {
                // clear the cache for this user
                HADRUtil.clearCaches(userName);
            }

            Dispatch.destroyDispatchThreadData();
        }
    } // end isRecordMissing(long, String, Set<String>)

    /**
     * Progress text for the status thread, built from the subcommand and the counters that are
     * updated per account, for example Show at account 12 of 400.
     */
    @Override
    protected String getStatusMessage()
    {
        return MsgResource.getMessage("NTS_DBRECORDS_CHECK_IN_PROGRESS", subCommand, countCurrent, countTotal);
    }

    @Override
	protected Remoteability getRemoteability()
	{
		return Remoteability.Any;
	}

} // end class DbRecordsCheck
