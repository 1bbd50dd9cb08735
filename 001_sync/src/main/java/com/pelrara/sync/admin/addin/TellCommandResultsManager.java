/*
 * Keeps an in-memory record of tell command runs so that their status and elapsed time can be
 * listed. cmdResultInit builds a Result from a command, takes an ordered latch keyed by command
 * name and parameters, stamps the start time and stores the Result under a unique id.
 * cmdResultFinish later stamps the end time and hands the latch back. The one shared map is
 * guarded by synchronizing on the map itself. A WallClock alarm registered by startup drops
 * entries older than the configured lifetime, while shutdown and alarmShutdown empty the map.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.ITaskConstants;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.OrderedLatchManager;
import com.pelrara.sync.util.Configuration;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
* This class is used to rembember tell results from the past set period.
*/
@SuppressWarnings("boxing")
public final class TellCommandResultsManager implements WallClock.Alarmable, ITaskConstants {
    /**
     * Id value a caller can pass to cmdResultFinish instead of a real id; it is matched ignoring
     * case and causes an immediate return.
     */
    public static final String INIT_FAILED = "INIT_FAILED";

    private static final String ALARM_NAME = "TCResults";
    /**
     * Set name used for every OrderedLatchManager call here; together with Result.key it makes
     * runs of the same command and parameters share a latch.
     */
    private static final String latchSetName = "TellCmdResults";

    /**
     * Keyed by Result.id, so repeated runs of the same command stay separate entries; every read
     * and write holds this map's own monitor.
     */
    private final Map<String, Result> mapCMD2Results = new HashMap<String, Result>();

    /**
     * One tracked run; it also serves as the comparator that printStatus uses when sorting runs.
     */
    protected class Result implements Comparator<Result> {
        private static final String STATUS_RUNNING = "running";
        private static final String STATUS_COMPLETE = "complete";

        final String cmdName;
        final String parameters;
        final String key;
        /**
         * key identifies the command plus parameters and is what the latch is taken on, while id
         * adds the creation time in milliseconds to tell runs apart.
         */
        final String id;

        int result = 0;
        String user = null;
        String device = null;
        long timeStart = 0;
        long timeEnd = 0;
        Object latch = null;
        private String runningPreCMD = null;

        /**
         * For command "Show" with parameters "a b" created at millisecond 12345, key is "show_a b"
         * and id is "show_a b_12345"; null parameters give key "show_".
         */
        public Result(final AbstractAddinCommand cmd) {
            // Lowercasing with a fixed locale keeps the key the same whatever the default locale
            // is.
            cmdName = null == cmd.getName() ? "" : cmd.getName().toLowerCase(Locale.ENGLISH);
            parameters = cmd.getAllParameters();
            user = cmd.getUsageUserId();
            device = cmd.getUsageDeviceId();

            StringBuilder sb = new StringBuilder(256);

            sb.append(cmdName);
            sb.append('_');

            if (null != parameters) {
                sb.append(parameters);
            }

            key = sb.toString();

            sb.append('_');
            sb.append(System.currentTimeMillis());

            id = sb.toString();
        }

        /**
         * @return the command name
         */
        public String getCommandName() {
            return cmdName;
        }

        /**
         * @return the time the tell command was run
         */
        public long getStartTime() {
            return timeStart;
        }

        /**
         * @return the status of the command
         */
        public String getStatus() {
            // timeEnd stays 0 until finish() is called, so 0 is the running marker.
            if (0 == timeEnd) {
                return STATUS_RUNNING;
            }
            return STATUS_COMPLETE;
        }

        /**
         * @return the command parameters
         */
        public String getParameters() {
            return parameters;
        }

        /**
         * @return the precommand if any
         */
        public String getRunningPreCMD() {
            return runningPreCMD;
        }

        /**
         * @param preCMD the pre command
         */
        public void setRunningPreCMD(final String preCMD) {
            runningPreCMD = preCMD;
        }

        /**
         * @return true if this cached command has reached it's timeout and should be removed
         */
        public boolean checkCachedTimeout() {
            // lifetime is configured in minutes
            return Configuration.NTS_TELLCMDRESULTS_LIFETIME.getInt() < (System.currentTimeMillis() - timeStart) / 60000L;
        }

        /**
         * @return true if the command has finished
         */
        public boolean isFinished() {
            return 0 != timeEnd;
        }

        /**
         * @return the number of milliseconds or the current running time or total final time if reached status
         */
        public long getTimePassed() {
            // Finished runs report a fixed duration; running ones report time since start, so
            // repeated listings show it growing.
            if (0 != timeEnd) {
                return timeEnd - timeStart;
            }
            return System.currentTimeMillis() - timeStart;
        }

        /**
         * Must run before the Result is stored, or getTimePassed and the expiry check measure from
         * time 0.
         */
        public void start() {
            timeStart = System.currentTimeMillis();
        }

        public void finish() {
            timeEnd = System.currentTimeMillis();
        }

        @Override
        public String toString() {
            return "Results: key=" + key + ", " + "result=" + result + ", user=" + user + ", device=" + device + ", " + "parameters=" + parameters
                  + ", timeStart=" + timeStart + " (" + new Date(timeStart) + "), timeEnd=" + timeEnd + " (" + new Date(timeEnd) + ")";
        }

        /**
         * Uses only its arguments, not this instance; null sorts after non-null, and a completed
         * first argument always sorts after the second.
         */
        @Override
        public int compare(Result r1, Result r2) {
            // if we're null, the other one wins
            if (null == r1) {
                if (null == r2) {
                    return 0;
                }
                return 1;
            } else if (null == r2) {
                return -1;
            }

            // sort the completed lower than the un-completed
            if (STATUS_COMPLETE.equalsIgnoreCase(r1.getStatus())) {
                return 1;
            }
            if (STATUS_COMPLETE.equalsIgnoreCase(r2.getStatus())) {
                return -1;
            }

            // Two running results always get 1, so their relative order is left to the sort.
            return 1;
        }
    }

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final TellCommandResultsManager instance = new TellCommandResultsManager();

    private TellCommandResultsManager() {
    }

    /**
     * @return the instance
     */
    public static TellCommandResultsManager getInstance() {
        return instance;
    }

    /**
     * Start the manager
     */
    public void startup() {
        // Registers this object with WallClock under ALARM_NAME; the configured interval in
        // minutes is multiplied by 60, so a setting of 5 passes 300.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "startup", 214, 0);
        }

        // initialize the callback
        WallClock.getInstance().addAlarm(ALARM_NAME, 60 * Configuration.NTS_TELLCMDRESULTS_EXPINTERVAL.getInt(), this);
        if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "startup", 217, 0, "TellCMDResults Cache is enabled.  Objects"
                  + " expire after " + Configuration.NTS_TELLCMDRESULTS_LIFETIME.getInt() + " minutes.  Expiration checks at "
                  + Configuration.NTS_TELLCMDRESULTS_EXPINTERVAL.getInt() + " minute intervals.");
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "startup", 220, 0);
        }
    }

    /**
     * Clears the result cache
     *
     * @param msTimeToWait	maximum time to wait in milliseconds
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "shutdown", 232, 0, "Wait up to " + msTimeToWait + "ms");
        }
        // Start time is used only to report elapsed time in the exit log.
        long timeStart = System.currentTimeMillis();

        synchronized (mapCMD2Results) {
            mapCMD2Results.clear();
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "shutdown", 238, 0, "Wait up to " + msTimeToWait + "ms",
                  "TimePassed: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Prints the status of the cached tell commands
     */
    public void printStatus(final AbstractAddinCommand tellCmd) {
        // Each column is right-aligned in a 25-character field, so longer values push the row out
        // of alignment.
        final String format = "%25s%25s%25s";

        tellCmd.printMessage(String.format(format, "Command", "Status", "Time Passed (ms)"));

        // The lock is held while sorting and printing, so no entry is added, finished or expired
        // partway through the listing.
        synchronized (mapCMD2Results) {
            List<Map.Entry<String, Result>> sortList = sortByValue();

            for (Map.Entry<String, Result> entry : sortList) {
                // A row reads like "show (a b)", with empty parentheses when parameters are null.
                tellCmd.printMessage(String.format(format, entry.getValue().getCommandName() + " ("
                      + (entry.getValue().getParameters() == null ? "" : entry.getValue().getParameters()) + ")", entry.getValue().getStatus(),
                      Long.toString(entry.getValue().getTimePassed())));
            }
        }
    }

    private List<Map.Entry<String, Result>> sortByValue() {
        // Entries are copied into a separate list, so sorting never reorders or alters the map.
        List<Map.Entry<String, Result>> list = new LinkedList<Map.Entry<String, Result>>(mapCMD2Results.entrySet());

        // If the sort throws, the list is returned in the map's own iteration order rather than
        // failing the listing.
        try {
            Collections.sort(list, new Comparator<Map.Entry<String, Result>>() {
                public int compare(Map.Entry<String, Result> o1, Map.Entry<String, Result> o2) {
                    // Delegates to Result.compare, using the first entry's value only as the
                    // object that the call is made on.
                    return o1.getValue().compare(o1.getValue(), o2.getValue());
                }
            });
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "sortByValue", 287, 0,
                      "Sorting failure, so the list will be handled as-is (unsorted)", e);
            }
        }

        return list;
    }

    /**
     * Init of a cached result
     *
     * @return the id of the cached result, which cmdResultFinish takes
     */
    public String cmdResultInit(final AbstractAddinCommand cmd) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultInit", 301, 0);
        }

        Result rt = new Result(cmd);
        String id = rt.id;
        // The latch is taken before the clock starts and before the entry becomes visible in the
        // map; its token is kept for cmdResultFinish.
        rt.latch = OrderedLatchManager.getInstance().start(latchSetName, rt.key, 60000L);
        rt.start();
        synchronized (mapCMD2Results) {
            mapCMD2Results.put(id, rt);
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultInit", 338, 0, "id=" + id);
        }

        return id;
    }

    /**
     * Finishes and modifies the cache
     */
    public void cmdResultFinish(final String id) {
        // Null or INIT_FAILED ids mean there was no matching cmdResultInit, so nothing is looked
        // up.
        if (null == id
                || INIT_FAILED
                .equalsIgnoreCase(id)) {
            return;
        }

        Result rt;

        // Only the lookup needs the lock; the finished entry stays in the map, showing as
        // complete, until the alarm expires it.
        synchronized (mapCMD2Results) {
            rt = mapCMD2Results.get(id);
        }

        if (null != rt) {
            rt.finish();
            // update the result cache
            String cmdNameLC = rt.getCommandName();
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultFinish", 390, 0, "Command " + cmdNameLC + " with key "
                      + rt.key + " ran for " + rt.getTimePassed() + "ms");
            }

            // is there a latch for this precommand?
            if (rt.latch != null) {
                boolean latchRC = true;
                // Releases with the same set name, key and token that cmdResultInit obtained.
                OrderedLatchManager.getInstance().finish(latchSetName, rt.key, rt.latch, true);

                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultFinish", 395, 0, "Latch finished for "
                          + latchSetName + " key:" + rt.key + " return code: " + latchRC);
                }
            } else {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultFinish", 400, 0, "Latch is null but should have been set earlier.");
                }
            }
        } else if (XLog.isLoggable(XLog.SEVERE)) {
            XLog.zIMPLerror("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "cmdResultFinish", 404, 0, "ID " + id + " not found");
        }
    }

    /**
     * Callback at regular interval where we expire the cached command results (Result Map)
     */
    public void alarmCallback() {
        // bail if we're shutting down
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "alarmCallback", 565, 0, "Quit has been requested, so alarm is being aborted");
            }

            return;
        }

        // Runs only when quit has not been requested, walking every entry under the map lock.
        int countRemoved = 0;

        synchronized (mapCMD2Results) {

            // loop over the command results that have been issued
            Iterator<Map.Entry<String, Result>> iter = mapCMD2Results.entrySet().iterator();
            // Removal goes through the iterator, because removing from the map directly during
            // iteration would throw ConcurrentModificationException.
            while (iter.hasNext()) {
                Map.Entry<String, Result> entry = iter.next();

                // is the cache expired?
                if (entry.getValue().checkCachedTimeout()) {
                    // Age is whole minutes since start, so with a lifetime of 30, a run 31 minutes
                    // old is removed and one 30 minutes 59 seconds old is kept; running entries
                    // expire too, and a later cmdResultFinish for one reaches the not-found
                    // branch.
                    iter.remove();
                    countRemoved++;
                }
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.addin", "TellCommandResultsManager", "alarmCallback", 582, 0, "Size=" + mapCMD2Results.size() + " after "
                      + countRemoved + " removed");
            }
        }
    }

    /**
     * callback when shutting down the service
     */
    public void alarmShutdown() {
        // WallClock's shutdown callback empties the cache the same way shutdown() does.
        synchronized (mapCMD2Results) {
            mapCMD2Results.clear();
        }
    }
}
