/*
 * Runs one polling thread per mail server that asks the server which databases changed and queues
 * change processing for the users who own them. enable and disable keep two views in step under
 * the lock of user2ServerDbPairMap: the per-user map here, and the inherited serverDBsInfo, which
 * maps database paths to users; after each change the two user counts are compared and the Master
 * Monitor status is logged if they differ. run names the thread, marks it running and stays in
 * monitor until shutdown is requested, then deregisters from MasterMonitor and frees this thread's
 * dispatch data. Each pass of monitor waits one poll interval, polls for changed databases since
 * the stored timestamp, submits delayed changes per user and advances the timestamp. A failed poll
 * sends every watched user back through MasterMonitor, and a monitor left without users stops
 * itself.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.GenericTellCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * One instance serves the single server given to the constructor, using the inherited
 * serverDBsInfo, pollTimeWaitObj, monitorServerName and shutdown flag.
 */
public final class NewAPIMonitor extends AbstractMonitorRunnable {

    /**
     * Maps user id to the server and normalized database path recorded at enable time. Its monitor
     * also guards every change to serverDBsInfo made here, so its size should always equal
     * serverDBsInfo.getUserCount().
     */
    private final Map<String,ClusterDataEntry> user2ServerDbPairMap = new HashMap<String,ClusterDataEntry>();

    /**
     * Set on the first enable call and never cleared here; once true, the idle check at the end of
     * a monitor pass needs only 60 seconds without users instead of 10 minutes.
     */
    boolean bEnabledCalledOnce = false;
    /**
     * Non-null only while enable runs, because the finally block in enable clears it; while set,
     * the idle shutdown in monitor is held off.
     */
    String  userBeingEnabled   = null;

    /**
     * True only when, at construction, the server answered a reachability check and a first
     * changed-database poll returned a positive timestamp.
     */
    final boolean bCanHandle;

    /**
     * Added to the status header when serverDBsInfo reports the server as not trusted.
     */
    static final String NOT_TRUSTED_STRING = "Not Trusted Server";

    /**
     * Percentage of free memory relative to maximum memory below which each monitor pass calls
     * System.gc before polling.
     */
    private static final int FORCE_GC_MEMORY_LEVEL =
            Configuration.NTS_FORCE_GC_MEMORY_LEVEL.getInt();


    /**
     * canHandle performs a real poll here, so a CAException from getChangedDbs escapes the
     * constructor.
     */
    public NewAPIMonitor(String _server) throws CAException {
        super (_server);
        bCanHandle = canHandle();
    }

    /**
     * The lock is reentrant, so enable can call this while already holding it.
     */
    @Override
    public boolean isMonitoring(String userId) {
        synchronized (user2ServerDbPairMap) {
            return user2ServerDbPairMap.containsKey(userId);
        }
    }

    /**
     * Reads the field without locking, so a caller may see a value that enable is about to change.
     */
    public boolean isEnableInProgress() {
        return null != userBeingEnabled;
    }

    /**
     * Writes a header, the loop-time statistics and every user entry to the tell command, each
     * list sorted by key where sorting succeeds.
     */
    @Override
    public void printStatus(AbstractAddinCommand tellCmd) {
        tellCmd.printMessage("----- Monitor Info for " +
                monitorServerName + "(" + getRunningThreadName() + ") " +
                (serverDBsInfo.isTrusted() ? "" : "(" + NOT_TRUSTED_STRING + ") ") + '(' + new Date() + ") -----");
        tellCmd.printMessage("Shutdown: "+isShutdownRequested());
        tellCmd.printMessage("Enable in progress: "+isEnableInProgress()+
                (isEnableInProgress()?" (for user "+userBeingEnabled+")":""));
        tellCmd.printMessage("ServerDbsInfo: "+serverDBsInfo);
        tellCmd.printMessage("");

        tellCmd.printMessage("-- Statistics (" + new Date() + ") --");
        // Poll time in milliseconds is the interval times its unit, e.g. 30 × 1000 = 30000 ms; it
        // appears only in the description text.
        final long monitorPollTime =
                Configuration.NTS_PUSH_MONITOR_INTERVAL.getInt() *
                Configuration.NTS_PUSH_MONITOR_INTERVAL_UNIT_MS.getLong();

        tellCmd.printMessage(
                "Description: " +
                "How many seconds between checks of the mail server.  This " +
                "includes both processing of the results of the check plus " +
                "the waiting of "+monitorPollTime+"ms (refer to "+
                Configuration.NTS_PUSH_MONITOR_INTERVAL.name() +" which is " +
                "based on the server document value but possibly " +
                "overwritten in notes.ini) between checks.");

        // This prefix must match the histogram name built in monitor, or no loop-time statistics
        // are found.
        Map<String,StatValue> mapStats = Stats.getStats(
                "Monitor.LoopTime." +
                StringUtil.getDisplayNameFromCanonicalAddress(
                        getDisplayServerName(), true,
                        Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) +
                '.');
        List<String> sortedKeys = new ArrayList<String>();
        sortedKeys.addAll( mapStats.keySet() );
        // If sorting throws, the keys are still printed in map order after a notice.
        try {
            Collections.sort(sortedKeys);
        } catch (Exception e) {
            final String msg = "Exception sorting the output, so the output will be unsorted";
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "printStatus", 118, 0, msg, e);
            }
            tellCmd.printMessage(msg);
        }

        for (String statKey : sortedKeys) {
            tellCmd.printMessage("   " + statKey + " = " +
                    mapStats.get(statKey).getValue());
        }
        tellCmd.printMessage("");

        // Held for the whole listing so the printed count and entries come from one consistent
        // state.
        synchronized (user2ServerDbPairMap) {
            tellCmd.printMessage("-- user2ServerDbPairMap (" + new Date() + ") " +
                    '(' + user2ServerDbPairMap.size() + " entries) --");
            List<String> sortedKeysUsers = new ArrayList<String>();
            sortedKeysUsers.addAll( user2ServerDbPairMap.keySet() );

            try {
                Collections.sort(sortedKeysUsers);
            } catch (Exception e) {
                final String msg = "Exception sorting the output, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "printStatus", 141, 0, msg, e);
                }
                tellCmd.printMessage(msg);
            }

            for (String userKey : sortedKeysUsers) {
                final StringBuilder sbUserMap = new StringBuilder(512);
                sbUserMap.append(userKey)
                    .append("=[")
                    .append(user2ServerDbPairMap.get(userKey))
                    .append(']');
                tellCmd.printMessage( sbUserMap.toString() );
            }
        }
    }

    /**
     * Prints nothing for a user that is not monitored; the time shown is serverDBsInfo's last poll
     * timestamp, which all users of this server share.
     */
    @Override
    public void printUserStatus(AbstractAddinCommand tellCmd, String userId) {
        ClusterDataEntry clusterData = null;
        synchronized (user2ServerDbPairMap) {
            clusterData = user2ServerDbPairMap.get(userId);
        }
        if (null != clusterData) {
            tellCmd.printMessage(
                clusterData.getDbPath() + " on " + clusterData.getServerName() +
                " was last checked on " + new Date(serverDBsInfo.getTimestamp()) +
                " (remote time) using " + this.getClass().getSimpleName());
        }
    }

    /**
     * Returns null for an unmonitored user; otherwise builds a new DominoDBInfo holding the
     * recorded server and normalized path.
     */
    @Override
    public DominoDBInfo getUserCurrentDominoDBInfo(String userId) {
        ClusterDataEntry clusterData = null;
        synchronized (user2ServerDbPairMap) {
            clusterData = user2ServerDbPairMap.get(userId);
        }
        if (null == clusterData) {
            return null;
        }

        DominoDBInfo dbInfo = new DominoDBInfo();
        dbInfo.setActiveServer( clusterData.getServerName(), clusterData.getDbPath() );
        dbInfo.setUser(userId, null);
        return dbInfo;
    }

    /**
     * Size is read under the map lock; callers inside that lock reenter it.
     */
    public int getUserCount() {
        int count = 0;
        synchronized (user2ServerDbPairMap) {
            count = user2ServerDbPairMap.size();
        }
        return count;
    }

    /**
     * The changed-database set filled here is thrown away; the call only shows whether polling
     * works. Returns false when the server is unreachable or the poll yields a timestamp of zero
     * or less.
     */
    private boolean canHandle() throws CAException {

        HashSet<String> changedDbs = new HashSet<String>();
        boolean ret = DominoServerPingInfo.isReachable( serverDBsInfo.getServer() );
        if ( ret ) {
            long newTimestamp = Dispatch.getNativeAccess().getChangedDbs( serverDBsInfo, changedDbs );
            ret = 0 < newTimestamp;
        }

        if ( XLog.isLoggable(XLog.FINEST) ) {
            XLog.zIMPLexiting("com.pelrara.sync.push", "NewAPIMonitor", "canHandle", 210, 0, "canHandle="+ret, "serverDBsInfo="+serverDBsInfo);
        }

        return ret;
    }

    /**
     * Returns true only when Domino is not quitting, the database opened and is in service, no
     * shutdown is requested and the user's state is online. On success the user is recorded in
     * both maps, the stored database info is updated and a prime sync change is queued.
     */
    @Override
    public boolean enable(String server, String db, String userId) throws CAException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push", "NewAPIMonitor", "enable", 217, 0, server, db, userId, "ThreadName="+getRunningThreadName(), "ServerCount="+serverDBsInfo.getUserCount(), "UserCount="+getUserCount());
        }
        boolean wasEnabled = false;
        // Both flags are set before any work; userBeingEnabled keeps monitor from shutting the
        // thread down while this call is in progress.
        bEnabledCalledOnce = true;
        userBeingEnabled = userId;
        // Used only to bound the random delay of the prime sync queued below.
        long monitorPollTime =
                Configuration.NTS_PUSH_MONITOR_INTERVAL.getInt() *
                Configuration.NTS_PUSH_MONITOR_INTERVAL_UNIT_MS.getLong();
        int userCount = 0;
        int serverDBsInfoCount = 0;

        try {
            // When Domino is quitting, nothing is opened and the method returns false.
            if (!Dispatch.getNativeAccess().isDominoQuitting()) { // quick check for Domino quitting
                    // Opened in the user's session where NativeAccess says to use one, without
                    // failover; the result may be null.
                    final Database database = Dispatch.getDispatchThreadData().getDatabaseNoFailover( server, db, true, NativeAccess.useUserSession(userId) );

                try {
                    if (isShutdownRequested() == true) {
                        // disallow enable while this server is coming down
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "enable", 250, 0, "Monitoring not enabled for "+userId+" because the server is coming down");
                        }
                    } else if (StateController.getInstance().isUserStateOnline(userId) == false) {
                        // only users whose state is online get enabled
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "enable", 254, 0, "Monitoring not enabled for "+userId+" because the user is not online");
                        }
                    } else {
                        // set when the monitor map is found in an unexpected
                        // state, so that the Master Monitor status gets printed
                        boolean printMMStatus = false;

                        // The database can be null here
                        if ( (null != database) && database.isInService() ) {
                            // Normalizing keeps this key in the same form as the entries monitor
                            // collects, whose add method applies the same fix.
                            final String normalizedPath = DominoDBInfo.fixDatabasePath( database.getFilePath() );
                            synchronized (user2ServerDbPairMap) {
                                // Checked before the put so the user statistics are counted only
                                // for a user that is new to this monitor; re-enabling a monitored
                                // user just replaces its entry.
                                final boolean bAlreadyMonitor = isMonitoring(userId);

                                // A user not yet monitored that already appears in the returned
                                // set means an earlier disable left it behind; that is logged with
                                // the full status.
                                final Set<String> oldUserNames = serverDBsInfo.put(normalizedPath, userId);
                                if (bAlreadyMonitor == false) {
                                    // a user not yet monitored should not already be in the server map
                                    if (oldUserNames != null && oldUserNames.contains(userId)) {
                                        if (XLog.isLoggable(XLog.SEVERE)) {
                                            XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "enable", 276, 0, "The Monitor Map unexpectedly contains '"+
                                                    userId+"' when cleanup should have removed it."+
                                                    "\noldUserNames="+oldUserNames+
                                                    "\nThe current map is"+serverDBsInfo.getMonitoredUsers()+'\n' +
                                                    printStatusToString());
                                        }
                                        printMMStatus = true;
                                    }

                                    Stats.inc( "Monitor.Users" );
                                    Stats.inc( "Monitor.Enable" );
                                }

                                // Replaces any earlier entry for the same user, so a re-enable can
                                // move it to another server or path.
                                user2ServerDbPairMap.put(userId, new ClusterDataEntry(userId, server, normalizedPath));
                                wasEnabled = true;

                                // get these counts inside the synchronized block as a precaution
                                userCount = getUserCount();
                                serverDBsInfoCount = serverDBsInfo.getUserCount();
                            }

                            // On a mismatch the Master Monitor status is printed with the message,
                            // and printMMStatus is cleared so it is not printed a second time.
                            if (serverDBsInfoCount != userCount) {
                                final String msg = "Invalid Monitoring counts: Server Count="+
                                        serverDBsInfoCount+" not equal to User Count="+userCount+
                                        " for userId="+userId;
                                printMasterMonitorStatus(msg);
                                printMMStatus = false;
                            }

                            if (printMMStatus) {
                                printMasterMonitorStatus(null);
                            }

                            // Skipped under JUnit, where the stored database info and the change
                            // processor are not touched.
                            if (wasEnabled && !MainTaskUtil.runningJunit) {
                                UpdateTravelerDB.getInstance().updateUserDBInfo(userId,server,normalizedPath);

                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "enable", 314, 0, "kicking off primesync for "+userId+" because monitor was enabled on "+getRunningThreadName()+" and need to catch up on changes");
                                }
                                // The delay is random below min(poll time, 10 s): with a 30000 ms
                                // poll it falls in [0, 10000) ms, with 5000 ms in [0, 5000), so
                                // many enables do not all sync at once.
                                ChangeProcessor.getInstance().submitChange(userId, (long)(Math.random() * Math.min(monitorPollTime, 10000L) ));
                            }
                        } else {

                            // The in-service state is logged only when a database object was
                            // returned.
                            if (XLog.isLoggable(XLog.FINER)) {
                                XLog.zIMPLfiner("com.pelrara.sync.push", "NewAPIMonitor", "enable", 322, 0, "User's database '"+db+"' is not available."+
                                        (null != database ? ".  The inService state is "+database.isInService()+'.' : ""));
                            }
                            // The user's database usable time in the user cache is set to 0 when
                            // the database cannot be used.
                            UserCacheManager.getInstance().setDBUsableTime(userId, 0);

                            // get these counts inside the synchronized block as a precaution
                            synchronized (user2ServerDbPairMap) {
                                userCount = getUserCount();
                                serverDBsInfoCount = serverDBsInfo.getUserCount();
                            }

                            if (serverDBsInfoCount != userCount) {
                                final String msg = "Invalid Monitoring counts: Server Count="+
                                        serverDBsInfoCount+" not equal to User Count="+userCount+
                                        " for userId="+userId;
                                printMasterMonitorStatus(msg);
                            }
                        }

                    }
                } catch (NotesException notesEx) {
                    // A NotesException is logged and swallowed; the method then returns whatever
                    // wasEnabled holds.
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "enable", 350, 0, "Notes Exception: "+notesEx, notesEx);
                    }
                }
            }

        } finally {
            // Runs on every exit, including a CAException thrown from the database open, so the
            // idle shutdown in monitor is never held off for good.
            userBeingEnabled = null;
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.push", "NewAPIMonitor", "enable", 357, 0, server, db, userId, "was enabled="+wasEnabled, "threadName="+getRunningThreadName(), "ServerCount="+serverDBsInfoCount, "UserCount="+userCount);
            }
        }
        return wasEnabled;
    }

    /**
     * For a monitored user, removes it from both maps, adjusts the statistics and sends a reset
     * message; for an unknown user only the count check runs.
     */
    @Override
    public void disable(String userId,
                        boolean dueToMonitorMove) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push", "NewAPIMonitor", "disable", 366, 0, userId, "dueToMonitorMove="+dueToMonitorMove, "ThreadName="+getRunningThreadName(), "ServerCount="+serverDBsInfo.getUserCount(), "UserCount="+getUserCount());
        }
        Set<String> removedUsers = null;
        ClusterDataEntry clusterData = null;
        int userCount = 0;
        int serverDBsInfoCount = 0;
        synchronized (user2ServerDbPairMap) {
            clusterData = user2ServerDbPairMap.remove(userId);
            if (clusterData != null) {
                // Removal uses the path stored at enable time, so it matches the serverDBsInfo key
                // even if the user's database has since moved.
                removedUsers = serverDBsInfo.remove(clusterData.getDbPath(), userId);
                Stats.dec( "Monitor.Users" );
                Stats.inc( "Monitor.Disable" );
            }

            // get these counts inside the synchronized block as a precaution
            userCount = getUserCount();
            serverDBsInfoCount = serverDBsInfo.getUserCount();
        }

        // Only one mismatch message is printed, and only after the lock is released.
        if (serverDBsInfoCount != userCount) {
            final String msg = "Invalid Monitoring counts: Server Count="+
                    serverDBsInfoCount+" not equal to User Count="+userCount+
                    " for userId="+userId+
                    ", removedUsers="+removedUsers+
                    " and clusterData="+clusterData;
            printMasterMonitorStatus(msg);
        }

        if ( null != clusterData ) {
            // Sent outside the lock and only when an entry was actually removed.
            sendResetMessageToUser(userId, dueToMonitorMove, false);
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push", "NewAPIMonitor", "disable", 406, 0, userId, "dueToMonitorMove="+dueToMonitorMove, "threadName="+getRunningThreadName(), "ServerCount="+serverDBsInfoCount, "UserCount="+userCount, "removed="+(clusterData != null));
        }
    }

    /**
     * With msg non-null, logs it at SEVERE with a stack trace when push debugging is on, or at
     * INFO otherwise; then captures MasterMonitor.printStatus in memory and logs that text at the
     * same level. With null, only the status dump is logged.
     */
    private void printMasterMonitorStatus(String msg) {
        final boolean debug = Configuration.NTS_DEBUG_PUSH.getBoolean();

        if ( null != msg ) {
            if ( debug ) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "printMasterMonitorStatus", 425, 0, msg, new Exception("check the caller"));
                }
            } else {
                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "printMasterMonitorStatus", 429, 0, msg);
                }
            }
        }
        final ByteArrayOutputStream baStream = new ByteArrayOutputStream();
        // A GenericTellCommand over an in-memory PrintStream turns the status output into one
        // string for the log.
        MasterMonitor.getInstance().printStatus( new GenericTellCommand(new PrintStream(baStream)) );
        if ( debug ) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "printMasterMonitorStatus", 437, 0, baStream.toString());
            }
        } else {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "printMasterMonitorStatus", 441, 0, baStream.toString());
            }
        }
    }

    @Override
    public void run() {
        try {
            // Spaces become underscores, so a display name of "mail one" adds "[mail_one]" to the
            // thread name; a null name adds "[null]".
            String serverName = getDisplayServerName();
            if ( null != serverName ) {
                serverName = serverName.replaceAll(" ","_");
            }
            Thread.currentThread().setName( Thread.currentThread().getName() +'['+serverName+']');

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLentering("com.pelrara.sync.push", "NewAPIMonitor", "run", 457, 0);
            }

            // Registered before the loop starts so status output and callers can see the running
            // thread.
            setRunningThread( Thread.currentThread() );
            setRunnableRunning(true);

            monitor();

        } finally {
            // Runs even when monitor ends with an Error it does not catch, so MasterMonitor never
            // keeps a stale entry for this server.
            MasterMonitor.getInstance().removeServerMonitorRunnable( getMonitorServerName() );

            setRunnableRunning(false);
            // Dispatch data belongs to this thread and is freed as the thread ends.
            Dispatch.destroyDispatchThreadData();

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.push", "NewAPIMonitor", "run", 470, 0);
            }
        }
    }

    /**
     * Loops until shutdown is requested or the idle condition breaks out; after a failed poll the
     * thread keeps running, and only a -5 result or a Dispatch quit request stops it from inside
     * the loop.
     */
    private void monitor() {
        final StringBuilder sbDebugOut = new StringBuilder();
        final ChangeProcessor changeProcessor = ChangeProcessor.getInstance();

        // Every add is normalized, so paths collected into this set have the same form as the
        // serverDBsInfo keys normalized in enable.
        @SuppressWarnings("serial")
        final HashSet<String> changedDbs = new HashSet<String>() {
            @Override
            public final boolean add(final String s) {
                return super.add(DominoDBInfo.fixDatabasePath(s));
            }
        };

        // Start and end of the previous pass; t0 stays 0 until the first pass starts, so no loop
        // time is recorded then.
        long t0 = 0;
        long t1 = 0;

        // Earliest time of the next reachability check; with a 5-minute setting this is now + 5 ×
        // 60 × 1000 = 300000 ms.
        long verifyServerState = System.currentTimeMillis() +
                Configuration.NTS_PUSH_VERIFY_SERVER_INTERVAL_MIN.getLong() * 60L * 1000L;

        long currentVerifyTime = System.currentTimeMillis();
        long lastTimeUserMonitor = System.currentTimeMillis();

        while (!isShutdownRequested()) {
            try {
                // The set is reused across passes, so results from the previous poll must not
                // remain.
                changedDbs.clear();

                // check to see if we need to do a GC...
                //
                if (MemoryUsage.percentFree2MaxMemory() < FORCE_GC_MEMORY_LEVEL) {
                    final long sTime = System.currentTimeMillis();

                    System.gc();

                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 507, 0, "GC Took " + ( System.currentTimeMillis() - sTime ) + " mSec " +
                                MemoryUsage.getMemoryUsage(false));
                    }
                }

                // Read again on every pass so a changed setting applies on the next wait.
                final long monitorPollTime =
                        Configuration.NTS_PUSH_MONITOR_INTERVAL.getInt() *
                        Configuration.NTS_PUSH_MONITOR_INTERVAL_UNIT_MS.getLong();

                // record how long each pass of this loop takes
                //
                if (0 != t0) {
                    // Records the previous pass in whole seconds, wait included: t1 − t0 = 35400
                    // ms is stored as 35.
                    Stats.addToHistogram(
                            "Monitor.LoopTime." +
                            StringUtil.getDisplayNameFromCanonicalAddress(
                                    getDisplayServerName(), true,
                                    Configuration.NTS_STATS_CANONICAL_NAME_COMPACT.getBoolean()) +
                            '.',
                            Stats.MONITOR_LOOPTIME_HISTOGRAM_BOUNDARIES,
                            Stats.MONITOR_LOOPTIME_HISTOGRAM_BOUNDARIES_NAMES,
                            (int) ( ( t1 - t0 ) / 1000L ) );
                }

                t0 = System.currentTimeMillis();

                // continue returns to the loop test, which then ends the loop; the finally block
                // still clears the logging context.
                if (isShutdownRequested() == true) {
                    continue;
                }

                // the server reachability check is done at most once per verify interval
                if (System.currentTimeMillis() > verifyServerState) {
                    verifyServerState = System.currentTimeMillis() +
                            Configuration.NTS_PUSH_VERIFY_SERVER_INTERVAL_MIN.getLong() * 60L * 1000L;
                }

                // Waits up to one poll time; a notify on pollTimeWaitObj ends the wait early and
                // an interrupt is caught below.
                synchronized (pollTimeWaitObj) {
                    pollTimeWaitObj.wait(monitorPollTime);
                }

                if (isShutdownRequested() == true) {
                    continue;
                }

                currentVerifyTime = System.currentTimeMillis();

                // The absolute expiry of the delay queue head becomes seconds from now: 4500 ms
                // ahead gives 4 and counts a hit, while 12000 ms gives 12 and a value of 0 or less
                // also leaves it uncounted, both resetting the statistic to 0.
                long nextDequeue = ChangeProcessor.getInstance().getDelayQueueHeadExpireTime();

                // count a queue depth hit when the head of the delay queue
                // expires within the next 10 seconds
                //
                if ( 0 < nextDequeue ) {
                    nextDequeue = ( nextDequeue - System.currentTimeMillis() ) / 1000L;
                }
                if (0 < nextDequeue && nextDequeue < 10) {
                    Stats.inc( "PrimeSync.Count.QueueDepthCount" );
                } else {
                    Stats.setStat( "PrimeSync.Count.QueueDepthCount", 0 );
                }

                // No poll is made while the server has no users; lastTimeUserMonitor then stops
                // advancing, which drives the idle check below.
                if (serverDBsInfo.hasUsers() == true) {
                   lastTimeUserMonitor = System.currentTimeMillis();
                   long newTimestamp = 0;

                   if ( (currentVerifyTime > verifyServerState) &&
                        (DominoServerPingInfo.isReachable( serverDBsInfo.getServer()) == false) ) {
                        // An unreachable server is handled as a failed poll by the −1 value.
                        newTimestamp = -1;
                    } else {
                        try {
                            // Fills changedDbs through its normalizing add and returns the new
                            // timestamp; a CAException becomes −1, the same as a failed poll.
                            newTimestamp = Dispatch.getNativeAccess().getChangedDbs(serverDBsInfo, changedDbs);
                        } catch (final CAException caEx) {
                            // treat this as a failed poll
                            newTimestamp = -1;
                        }
                    }

                    // Only a positive timestamp counts as a successful poll.
                    if (newTimestamp > 0) {
                        final boolean debug = Configuration.NTS_DEBUG_PUSH.getBoolean();

                        Set<String> watchedDbs = null;
                        // Watched names are fetched only for debug output or when the server
                        // cannot filter to the watched list itself; the lock keeps enable and
                        // disable from changing serverDBsInfo meanwhile.
                        if ( debug || ( (!changedDbs.isEmpty()) && !serverDBsInfo.supportsWatchedList() ) ) {
                            synchronized (user2ServerDbPairMap) {
                                watchedDbs = serverDBsInfo.getDbNames();
                            }
                        }

                        if (debug) {
                            sbDebugOut.setLength(0); // clear the buffer
                            sbDebugOut.append("ServerName=").append( serverDBsInfo.getServer() );
                            // The appended "m" and the following "s Old Since" join to read "ms"
                            // after the delta.
                            sbDebugOut.append(" Monitor DBs Delta Since=").append(newTimestamp - serverDBsInfo.getTimestamp()).append('m');
                            sbDebugOut.append("s Old Since=").append(serverDBsInfo.getTimestamp());
                            sbDebugOut.append(" New Since=").append(newTimestamp);
                            sbDebugOut.append(" DominoBuildLevel=").append(serverDBsInfo.getDominoBuildNumber());
                            sbDebugOut.append(" supportsWatchedList=").append(serverDBsInfo.supportsWatchedList());
                            sbDebugOut.append("\nMonitor DBs Watched  (").append(null == watchedDbs ? 0 : watchedDbs.size());
                            sbDebugOut.append(")=").append(watchedDbs);
                            sbDebugOut.append("\nMonitor DBs Returned (").append(changedDbs.size()).append(")=").append(changedDbs);
                        }

                        //
                        // when the server keeps no watched list, drop the
                        // changed databases that are not being watched
                        //
                        if ( (!changedDbs.isEmpty()) &&
                             !serverDBsInfo.supportsWatchedList() &&
                             null != watchedDbs ) {
                            // Matching is case-insensitive with English lowercasing, so a watched
                            // "MAIL\A.NSF" keeps a changed "mail\a.nsf".
                            final Set<String> watchedDbsLC = new HashSet<String>();
                            for (final String val : watchedDbs) {
                                watchedDbsLC.add( val.toLowerCase(Locale.ENGLISH) );
                            }

                            boolean isChanged = false;
                            // Removing through the iterator avoids a
                            // ConcurrentModificationException while the set is being walked.
                            for (final Iterator<String> iter = changedDbs.iterator(); iter.hasNext();) {
                                final String key = iter.next();
                                if ( !watchedDbsLC.contains( key.toLowerCase(Locale.ENGLISH))) {
                                    isChanged = true;
                                    iter.remove();
                                }
                            }

                            if ( debug && isChanged ) {
                                sbDebugOut.append("\nMonitor DBs Changed  (").append(changedDbs.size());
                                sbDebugOut.append(")=").append(changedDbs);
                            }
                        }

                        if ( debug && XLog.isLoggable(XLog.INFO) ) {
                            XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 669, 0, sbDebugOut.toString() );
                        }

                        if (!changedDbs.isEmpty()) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 674, 0,
                                        "jniGetChangedDbs("+serverDBsInfo.getServer()+", "+serverDBsInfo.getTimestamp() +
                                        ") returned newTimestamp = "+newTimestamp+", and watched changedDbs = |" + changedDbs + '|');
                            }
                        }

                        // Per-user delays are random below this bound: with a 30000 ms poll and a
                        // 5000 ms maximum, each change waits somewhere in [0, 5000) ms.
                        final long maxEnqueueDelay = Math.min(
                                monitorPollTime,
                                Configuration.NTS_PUSH_MONITOR_ENQUEUE_DELAY_MAX_TIME.getLong() );

                        for (String db : changedDbs) {
                            // A changed path with no users recorded under it is skipped.
                            final Set<String> userSet = serverDBsInfo.get(db);
                            if (null != userSet) {
                                for (String user : userSet) {
                                    // Each user's log lines carry that user as context; the
                                    // context is cleared after the loop and again in the finally
                                    // block.
                                    XLog.setLoggingContext(user);
                                    if (XLog.isLoggable(XLog.FINE)) {
                                        XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 692, 0, "found changes in db "+db+" on server "+serverDBsInfo.getServer()+" newTimestamp="+newTimestamp+" oldTimestamp="+serverDBsInfo.getTimestamp());
                                    }
                                    changeProcessor.submitChange(user, (long)(Math.random() * maxEnqueueDelay));
                                }
                            }
                        }
                        XLog.clearLoggingContext();
                        // The timestamp advances only after every change is submitted, so the next
                        // poll asks for changes since this one.
                        serverDBsInfo.setTimestamp(newTimestamp);
                    } else if (-5L != newTimestamp && !Dispatch.isQuitRequested()) {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 718, 0, "could not poll changed databases on "+serverDBsInfo.getServer()+", jniGetChangedDbs returned newTimestamp = "+newTimestamp+", changedDbs = |" + changedDbs + "| Shutting down monitoring thread("+getRunningThreadName()+")");
                        }
                        final Set<String> watchedUsers;
                        synchronized (user2ServerDbPairMap) {
                            // The user names are taken under the lock; the loop below runs outside
                            // it because the MasterMonitor calls change these maps.
                            watchedUsers = serverDBsInfo.getUserNames();
                        }

                        // Reset the users through the Master Monitor so that
                        // they can be enabled again
                        //
                        for (final String user : watchedUsers) {
                            XLog.setLoggingContext(user);
                            if (XLog.isLoggable(XLog.FINE)) {
                                XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 735, 0, "could not poll changed databases on "+serverDBsInfo.getServer()+", so kicking "+user+" back to Monitor's enableQueue");
                            }
                            // Each user is disabled through MasterMonitor and, unless Dispatch is
                            // quitting, enabled again through it.
                            MasterMonitor.getInstance().disable(user, false, false);

                            if (Dispatch.isQuitRequested() == false) {
                                MasterMonitor.getInstance().enable(user);
                            }
                        }
                        XLog.clearLoggingContext();
                    } else {
                        if (XLog.isLoggable(XLog.FINE)) {
                            XLog.zIMPLfine("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 751, 0, "Shutting down monitoring thread("+getRunningThreadName()+") because of "+newTimestamp);
                        }

                        // Setting the flag ends the while loop when its test is next checked.
                        setShutdownRequested(true);
                    }
                }

                final long now = System.currentTimeMillis();
                // Stops an idle monitor: no users, no enable in progress and more than 60 seconds
                // since users were last seen, plus either an earlier enable call or more than 600
                // seconds idle. A monitor never enabled therefore lives about 10 minutes after it
                // last had users.
                if ( ((bEnabledCalledOnce || ((lastTimeUserMonitor + 600000L) < now)) &&
                      ((lastTimeUserMonitor + 60000L) < now) &&
                      !serverDBsInfo.hasUsers() &&
                      !isEnableInProgress()) ) {
                    setShutdownRequested(true);
                    if (XLog.isLoggable(XLog.FINER)) {
                        XLog.zIMPLfiner("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 764, 0, "Stopping monitoring on "+monitorServerName+" because there are no more users to monitor on this server.  serverDBsInfo="+serverDBsInfo);
                    }
                    // break skips the t1 update, which no longer matters once the loop is left.
                    break;
                }
            } catch (final InterruptedException e) {
                // ignored; the loop condition checks for shutdown
            } catch (final Exception e) {
                // Any other exception is logged and the loop keeps running.
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 775, 0, e);
                }
            } catch (final OutOfMemoryError oomError) {
                // release this thread's dispatch data and keep looping
                //
                if (XLog.isLoggable(XLog.SEVERE)) {
                    // After an OutOfMemoryError this thread's dispatch data is freed so the next
                    // pass can rebuild it.
                    XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 779, 0, oomError);
                }

                Dispatch.destroyDispatchThreadData();
            } finally {
                XLog.clearLoggingContext();
            }
            // The end of this pass, which the next pass records as loop time; passes left through
            // continue do not update it.
            t1 = System.currentTimeMillis();
        }
        if (XLog.isLoggable(XLog.INFO)) {
            XLog.zIMPLinfo("com.pelrara.sync.push", "NewAPIMonitor", "monitor", 788, 0, "Exiting Monitoring");
        }
    }

    /**
     * enable calls this while holding the map lock, and the nested lock in printStatus reenters
     * it. On an exception the exception text is returned instead of the status.
     */
    private String printStatusToString() {
        try {
            final ByteArrayOutputStream baStreamOut = new ByteArrayOutputStream();
            final PrintStream cmdLineOut = new PrintStream(baStreamOut);

            this.printStatus( new GenericTellCommand(cmdLineOut) );

            return baStreamOut.toString();
        } catch (final Exception ex) {
            if ( XLog.isLoggable(XLog.SEVERE) ) {
                XLog.zIMPLerror("com.pelrara.sync.push", "NewAPIMonitor", "printStatusToString", 807, 0, ex);
            }
            return ex.toString();
        }
    }

    /**
     * The map's size and contents are appended under its lock, so both come from one consistent
     * state.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(2000);
        sb.append( super.toString() );
        sb.append(", user2ServerDbPairMap(");
        synchronized (user2ServerDbPairMap) {
            sb.append( user2ServerDbPairMap.size() ).append( ")=" ).append( user2ServerDbPairMap );
        }
        return sb.toString();
    }
}
