package com.pelrara.sync.util;

import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Does additional processing when certain statistics are incremented.
 *
 * For the initial sync and mismatch sync statistics, counts are kept per user and device
 * (and per app); for the large prime sync statistic, counts are kept per user.
 * These records can be printed via printStatus.
 */
public final class StatsExtensionManager {

    /** The list of names that can be used to separate InitialSyncs and MismatchSyncs counts. */
    static final List<String> LIST_COUNT_NAMES = new ArrayList<String>();

    /** A well-known name. */
    private static final String COUNT_NAME_CALENDAR = "Calendar";

    /** A well-known name. */
    private static final String COUNT_NAME_CONTACTS = "Contacts";

    /** A well-known name. */
    private static final String COUNT_NAME_FOLDER = "Folder";

    /** A well-known name. */
    private static final String COUNT_NAME_JOURNAL = "Journal";

    /** A well-known name. */
    private static final String COUNT_NAME_MAIL_INBOX = "MailInbox";

    /** A well-known name. */
    private static final String COUNT_NAME_TODO = "ToDo";

    /** The one instance of this class. */
    private static final StatsExtensionManager instance = new StatsExtensionManager();

    /** The list of stat names related to the InitialSyncs stat records. */
    private final Set<String> setStatNamesInitialSyncs = new HashSet<String>();

    /**
     * The initial sync information.
     *
     * Key: user (String)
     * Value: a list of StatRecord values, one for each device for the corresponding user
     */
    private final Map<String, List<StatRecord>> initialSyncs = new HashMap<String, List<StatRecord>>();

    /** The list of stat names related to the MismatchSyncs stat records. */
    private final Set<String> setStatNamesMismatchSyncs = new HashSet<String>();

    /**
     * The mismatch sync information.
     *
     * Key: user (String)
     * Value: a list of StatRecord values, one for each device for the corresponding user
     */
    private final Map<String, List<StatRecord>> mismatchSyncs = new HashMap<String, List<StatRecord>>();

    /** The list of stat names related to the PrimeSync.Count.Large stat records. */
    private final Set<String> setStatNamesPrimeSyncLarge = new HashSet<String>();

    /**
     * The large prime sync information.
     *
     * Key: user (String)
     * Value: a UserCountRecord value for the corresponding user
     */
    private final Map<String, UserCountRecord> primeSyncLarge = new HashMap<String, UserCountRecord>();

    /** A helper class used to keep data about the device related counts for a statistic. */
    class StatRecord implements Comparable<StatRecord> {
        String user = null;
        String device = null;
        int countTotal = 0;
        /**
         * Keys are the LIST_COUNT_NAMES values after Stats.getSafeName. A missing key means this
         * device has not yet synced that app, and handleStatIncHelper relies on that to bump the
         * per-app user and device counters exactly once.
         */
        Map<String, Integer> countsPerApp = Collections.synchronizedMap(new HashMap<String, Integer>());
        /**
         * Set once when the record is created, so it marks the first tracked increment for this
         * user and device. timeLast stays 0 until the first update, and toString leaves out "Time
         * Last" while it is 0.
         */
        final long timeFirst = System.currentTimeMillis();
        long timeLast = 0L;

        /**
         * Presents this data record as a String.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("Count Total=");
            sb.append(this.countTotal);
            Integer statValue = null;
            // Apps are printed in LIST_COUNT_NAMES order, so the output order is fixed no matter
            // how the map iterates. A key not in that list would never be printed.
            for (String countName : LIST_COUNT_NAMES) {
                statValue = this.countsPerApp.get(countName);
                if (null != statValue) {
                    sb.append(", Count ");
                    sb.append(countName);
                    sb.append('=');
                    sb.append(statValue);
                }
            }
            if (null != this.user) {
                sb.append(", User=");
                sb.append(this.user);
            }
            if (null != this.device) {
                sb.append(", Device=");
                sb.append(this.device);
            }
            sb.append(", Time First=");
            sb.append(new Date(this.timeFirst));
            if (0L != this.timeLast) {
                sb.append(", Time Last=");
                sb.append(new Date(this.timeLast));
            }
            return sb.toString();
        }

        /**
         * Compares this record to another record.
         * The items compared are count total, user, and device.
         */
        @Override
        public int compareTo(StatRecord o) {
            if (null == o) return 1;
            // Higher totals sort first, so printStatus lists the busiest devices at the top. For
            // example, totals of 7, 3 and 12 print as 12, 7, 3.
            if (this.countTotal > o.countTotal) return -1;
            if (this.countTotal < o.countTotal) return 1;
            // Ties on the total fall back to user and then device. A null sorts before any
            // non-null value, so the ordering is total and never throws on the records this class
            // builds.
            if (null == this.user) {
                if (null != o.user) return -1;
            }
            else if (null == o.user) {
                return 1;
            }
            else {
                int rcCompare = this.user.compareTo(o.user);
                if (0 != rcCompare) {
                    return rcCompare;
                }
            }
            if (null == this.device) {
                if (null != o.device) return -1;
            }
            else if (null == o.device) {
                return 1;
            }
            else {
                int rcCompare = this.device.compareTo(o.device);
                if (0 != rcCompare) {
                    return rcCompare;
                }
            }
            // Returns 0 only when total, user and device all match. That is consistent with the
            // user and device pairing being unique within one map.
            return 0;
        }
    }

    /** A helper class used to keep data about the user related counts for a statistic. */
    class UserCountRecord implements Comparable<UserCountRecord> {
        String user = null;
        int countTotal = 0;
        final long timeFirst = System.currentTimeMillis();
        long timeLast = 0L;

        /**
         * Presents this data record as a String.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(256);
            sb.append("Count Total=");
            sb.append(this.countTotal);
            if (null != this.user) {
                sb.append(", User=");
                sb.append(this.user);
            }
            sb.append(", Time First=");
            sb.append(new Date(this.timeFirst));
            if (0L != this.timeLast) {
                sb.append(", Time Last=");
                sb.append(new Date(this.timeLast));
            }
            return sb.toString();
        }

        /**
         * Compares this record to another record.
         * The items compared are count total and user.
         */
        @Override
        public int compareTo(UserCountRecord o) {
            if (null == o) return 1;
            // Same descending-by-total order as StatRecord, with user as the tie breaker.
            if (this.countTotal > o.countTotal) return -1;
            if (this.countTotal < o.countTotal) return 1;
            if (null == this.user) {
                if (null != o.user) return -1;
            }
            else if (null == o.user) {
                return 1;
            }
            else {
                int rcCompare = this.user.compareTo(o.user);
                if (0 != rcCompare) {
                    return rcCompare;
                }
            }
            return 0;
        }
    }

    /**
     * Constructor that sets up the count names and the stat names of interest to this class.
     */
    private StatsExtensionManager() {
        // init the names of apps that are used to separate the initial sync or mismatch sync counts
        LIST_COUNT_NAMES.add(COUNT_NAME_CALENDAR);
        LIST_COUNT_NAMES.add(COUNT_NAME_CONTACTS);
        LIST_COUNT_NAMES.add(COUNT_NAME_FOLDER);
        LIST_COUNT_NAMES.add(COUNT_NAME_JOURNAL);
        LIST_COUNT_NAMES.add(COUNT_NAME_MAIL_INBOX);
        LIST_COUNT_NAMES.add(COUNT_NAME_TODO);

        // initial sync stat names of interest
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.Calendar");
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.Contacts");
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.Folder");
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.Journal");
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.Mail.Inbox");
        this.setStatNamesInitialSyncs.add("DeviceSync.InitialSyncs.ToDo");

        // mismatch sync stat names of interest
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.Calendar");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.Contacts");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.Folder");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.Journal");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.Mail.Inbox");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientAfter.ToDo");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.Calendar");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.Contacts");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.Folder");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.Journal");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.Mail.Inbox");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ClientBefore.ToDo");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.Calendar");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.Contacts");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.Folder");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.Journal");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.Mail.Inbox");
        this.setStatNamesMismatchSyncs.add("DeviceSync.MismatchSyncs.ServerZero.ToDo");

        // large prime sync stat names of interest
        this.setStatNamesPrimeSyncLarge.add("PrimeSync.Count.Large");
    }

    /**
     * Supports access to the one instance of this class.
     */
    public static StatsExtensionManager getInstance() {
        // The instance is created eagerly during class initialization, so it needs no locking.
        return instance;
    }

    /**
     * Allows this class to do additional processing when statistics related to this class are incremented.
     */
    public void handleStatInc(String statName, int incrementValue) {
        // sanity check
        try {
            // The whole body sits inside a try block, so a failure here is logged and never
            // reaches the code that incremented the stat.
            if (null == statName || statName.isEmpty()) {
                return;
            }

            // initial syncs handling
            String _statName = Stats.getSafeName(statName);
            if (this.setStatNamesInitialSyncs.contains(_statName)) {
                // The user and device come from the current pooled thread. A call made outside a
                // thread with that context is logged and ignored.
                String user = ThreadPool.getInstance().getCurrentThread().getUserID();
                // The "*system" user is rejected like an empty one, so system-driven syncs are not
                // attributed to any user.
                if (null == user || user.isEmpty() || "*system".equals(user)) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 336, 0, "No user associated with the thread that is incrementing the " + _statName + " stat.", new Exception("check the caller"));
                    }
                    // no user related information so we can't do this meaningful work
                    return;
                }

                String device = ThreadPool.getInstance().getCurrentThread().getDeviceID();
                if (null == device || device.isEmpty()) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 344, 0, "No device associated with the thread that is incrementing the " + _statName + " stat.", new Exception("check the caller"));
                    }
                    // no device related information so we can't do this meaningful work
                    return;
                }

                // this is an initial sync and where are tracking the information for later use (depending on which app is of interest)
                synchronized (this.initialSyncs) {
                    // use the statistic name to determine which information should be updated
                    if ("DeviceSync.InitialSyncs.Calendar".equals(_statName)) {
                        // Every app passes the same Total stat names, so Users.Total and
                        // Devices.Total count distinct users and devices across all apps.
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_CALENDAR, "DeviceSync.InitialSyncsUsers.Calendar", "DeviceSync.InitialSyncsDevices.Calendar");
                    }
                    else if ("DeviceSync.InitialSyncs.Contacts".equals(_statName)) {
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_CONTACTS, "DeviceSync.InitialSyncsUsers.Contacts", "DeviceSync.InitialSyncsDevices.Contacts");
                    }
                    else if ("DeviceSync.InitialSyncs.Folder".equals(_statName)) {
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_FOLDER, "DeviceSync.InitialSyncsUsers.Folder", "DeviceSync.InitialSyncsDevices.Folder");
                    }
                    else if ("DeviceSync.InitialSyncs.Journal".equals(_statName)) {
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_JOURNAL, "DeviceSync.InitialSyncsUsers.Journal", "DeviceSync.InitialSyncsDevices.Journal");
                    }
                    else if ("DeviceSync.InitialSyncs.Mail.Inbox".equals(_statName)) {
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_MAIL_INBOX, "DeviceSync.InitialSyncsUsers.Mail.Inbox", "DeviceSync.InitialSyncsDevices.Mail.Inbox");
                    }
                    else if ("DeviceSync.InitialSyncs.ToDo".equals(_statName)) {
                        handleStatIncHelper(this.initialSyncs, user, device, incrementValue, "DeviceSync.InitialSyncsUsers.Total", "DeviceSync.InitialSyncsDevices.Total", COUNT_NAME_TODO, "DeviceSync.InitialSyncsUsers.ToDo", "DeviceSync.InitialSyncsDevices.ToDo");
                    }
                }
            }

            // mismatch syncs handling
            if (this.setStatNamesMismatchSyncs.contains(_statName)) {
                String user = ThreadPool.getInstance().getCurrentThread().getUserID();
                if (null == user || user.isEmpty() || "*system".equals(user)) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 402, 0, "No user associated with the thread that is incrementing the " + _statName + " stat.", new Exception("check the caller"));
                    }
                    // no user related information so we can't do this meaningful work
                    return;
                }

                String device = ThreadPool.getInstance().getCurrentThread().getDeviceID();
                if (null == device || device.isEmpty()) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 410, 0, "No device associated with the thread that is incrementing the " + _statName + " stat.", new Exception("check the caller"));
                    }
                    // no device related information so we can't do this meaningful work
                    return;
                }

                // this is a mismatch sync and where are tracking the information for later use (depending on which app is of interest)
                synchronized (this.mismatchSyncs) {
                    // use the statistic name to determine which information should be updated
                    if (    "DeviceSync.MismatchSyncs.ClientBefore.Calendar".equals(_statName) ||
                            "DeviceSync.MismatchSyncs.ClientAfter.Calendar".equals(_statName) ||
                            "DeviceSync.MismatchSyncs.ServerZero.Calendar".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_CALENDAR, "DeviceSync.MismatchSyncsUsers.Calendar", "DeviceSync.MismatchSyncsDevices.Calendar");
                    }
                    else if (   "DeviceSync.MismatchSyncs.ClientBefore.Contacts".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ClientAfter.Contacts".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ServerZero.Contacts".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_CONTACTS, "DeviceSync.MismatchSyncsUsers.Contacts", "DeviceSync.MismatchSyncsDevices.Contacts");
                    }
                    else if (   "DeviceSync.MismatchSyncs.ClientBefore.Folder".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ClientAfter.Folder".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ServerZero.Folder".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_FOLDER, "DeviceSync.MismatchSyncsUsers.Folder", "DeviceSync.MismatchSyncsDevices.Folder");
                    }
                    else if (   "DeviceSync.MismatchSyncs.ClientBefore.Journal".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ClientAfter.Journal".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ServerZero.Journal".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_JOURNAL, "DeviceSync.MismatchSyncsUsers.Journal", "DeviceSync.MismatchSyncsDevices.Journal");
                    }
                    else if (   "DeviceSync.MismatchSyncs.ClientBefore.Mail.Inbox".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ClientAfter.Mail.Inbox".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ServerZero.Mail.Inbox".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_MAIL_INBOX, "DeviceSync.MismatchSyncsUsers.Mail.Inbox", "DeviceSync.MismatchSyncsDevices.Mail.Inbox");
                    }
                    else if (   "DeviceSync.MismatchSyncs.ClientBefore.ToDo".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ClientAfter.ToDo".equals(_statName) ||
                                "DeviceSync.MismatchSyncs.ServerZero.ToDo".equals(_statName) ) {
                        handleStatIncHelper(this.mismatchSyncs, user, device, incrementValue, "DeviceSync.MismatchSyncsUsers.Total", "DeviceSync.MismatchSyncsDevices.Total", COUNT_NAME_TODO, "DeviceSync.MismatchSyncsUsers.ToDo", "DeviceSync.MismatchSyncsDevices.ToDo");
                    }
                }
            }

            // prime sync large handling
            if (this.setStatNamesPrimeSyncLarge.contains(_statName)) {
                String user = ThreadPool.getInstance().getCurrentThread().getUserID();
                // Large prime syncs are tracked per user only, so no device is required here.
                if (null == user || user.isEmpty() || "*system".equals(user)) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 480, 0, "No user associated with the thread that is incrementing the " + _statName + " stat.", new Exception("check the caller"));
                    }
                    // no user related information so we can't do this meaningful work
                    return;
                }

                // this is a large prime sync so where are tracking the information for later use
                synchronized (this.primeSyncLarge) {
                    // get the record tracked for this user so that it can be updated
                    UserCountRecord ucRec = this.primeSyncLarge.get(user);
                    if (null == ucRec) {
                        ucRec = new UserCountRecord();
                        ucRec.user = user;
                        this.primeSyncLarge.put(user, ucRec);
                        Stats.addToStat("PrimeSync.Count.Large.Users", 1);
                    }

                    // do the updates
                    ucRec.timeLast = System.currentTimeMillis();
                    // No overflow check is made. The int total wraps once the sum passes
                    // Integer.MAX_VALUE.
                    ucRec.countTotal += incrementValue;
                }
            }
        }
        catch (Exception e) {
            // Any runtime failure, including one from ThreadPool or Stats, is swallowed after
            // logging, so stat increments never fail because of this extension.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "StatsExtensionManager", "handleStatInc", 507, 0, "Error doing additional processing associated with incrementing the " + statName + " stat.", e);
            }
        }
    }

    /**
     * Contains some of the common processing done that increments the stats.
     */
    private void handleStatIncHelper(Map<String, List<StatRecord>> map, String user, String device, int incrementValue, String statNameTotalUser, String statNameTotalDevice, String countName, String statNameAppUser, String statNameAppDevice) {
        // get the information to update
        List<StatRecord> srList = map.get(user);
        // A missing list means this is the user's first sync of this kind, so the distinct-user
        // Total stat is bumped once.
        if (null == srList) {
            // first time operation for the user
            srList = new ArrayList<StatRecord>();
            map.put(user, srList);
            Stats.addToStat(statNameTotalUser, 1);
        }

        // get the device record that is to be updated
        StatRecord sr = null;
        // A linear search by device. It is cheap because one user is expected to have only a few
        // devices.
        for (StatRecord srInList : srList) {
            if (device.equals(srInList.device)) {
                sr = srInList;
                break;
            }
        }
        // A new device record adds 1 to the distinct-device Total stat. sr.user and sr.device are
        // set before the record is used for matching.
        if (null == sr) {
            // first time operation for the device
            sr = new StatRecord();
            srList.add(sr);
            Stats.addToStat(statNameTotalDevice, 1);
            sr.user = user;
            sr.device = device;
        }

        // updates that always occur
        sr.timeLast = System.currentTimeMillis();
        // countTotal adds up increments across all apps for this device. For example, 2 Calendar
        // and 3 Mail.Inbox syncs give 5.
        sr.countTotal += incrementValue;

        // counts specific to each app
        String _countName = Stats.getSafeName(countName);
        Integer statValue = sr.countsPerApp.get(_countName);
        // This is the first increment for this app on this device, so the per-app device stat is
        // bumped. The per-app user stat is bumped only if none of the user's devices has a count
        // for this app yet.
        if (null == statValue) {
            // first sync specified by this device for this app
            // check to see if the user has not yet hit this specific app
            boolean isAppUserAlreadySet = false;
            // The current device is in srList too, but it has no entry for this app yet, so only
            // the other devices decide isAppUserAlreadySet. For example, when a second device
            // syncs Calendar after the first one did, only the device stat goes up.
            for (StatRecord srInList : srList) {
                if (null != srInList.countsPerApp.get(_countName)) {
                    // this user has hit this app
                    isAppUserAlreadySet = true;
                    break;
                }
            }
            if (!isAppUserAlreadySet) {
                // increase the number of users involved in syncing this app
                Stats.addToStat(statNameAppUser, 1);
            }
            Stats.addToStat(statNameAppDevice, 1);

            // setup the new app count for this device
            sr.countsPerApp.put(_countName, incrementValue);
        }
        else {
            // The per-app count adds increments. For example, an existing 4 plus an increment of 1
            // stores 5.
            sr.countsPerApp.put(_countName, statValue + incrementValue);
        }
    }

    /**
     * Prints the information from the stats extension manager.
     */
    public void printStatus(PrintStream out) {
        // initial syncs
        synchronized (this.initialSyncs) {
            // setup the information
            List<StatRecord> listStatRecordsAll = new ArrayList<StatRecord>();
            // Records from all users are flattened into one list, so its size is the count of
            // distinct users and devices that were tracked.
            for (List<StatRecord> listStatRecords : this.initialSyncs.values()) {
                listStatRecordsAll.addAll(listStatRecords);
            }
            StatValue statDeviceSyncInitialSyncsTotal = Stats.getStat("DeviceSync.InitialSyncs.Total");

            // write out the information
            out.append("-- Initial Syncs (").append(new Date().toString()).append(')');
            out.append("  (Related to the DeviceSync.InitialSyncsUsers.* and DeviceSync.InitialSyncsDevices.* statistics, ");
            out.append(Integer.toString(this.initialSyncs.size()));
            out.append(" Users, ");
            out.append(Integer.toString(listStatRecordsAll.size()));
            out.append(" Devices, ");
            // The grand total comes from the general stats, so it can exceed the tracked counts.
            // Increments with no user or device still count there.
            out.append(null == statDeviceSyncInitialSyncsTotal ? "0" : Long.toString(statDeviceSyncInitialSyncsTotal.getLongValue()));
            out.append(" Initial Syncs Total (including those not tracked via counts below)) --").append(ISyncConstants.CRLF);
            try {
                // If sorting fails, the records are still printed, just in map order.
                Collections.sort(listStatRecordsAll);
            }
            catch (Exception e) {
                String msg = "Exception sorting the initial sync records, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "StatsExtensionManager", "printStatus", 632, 0, msg, e);
                }
                out.println(msg);
            }
            for (StatRecord sr : listStatRecordsAll) {
                // This null check is defensive. The shown code never adds a null record.
                if (null != sr) {
                    out.append(sr.toString());
                    out.append(ISyncConstants.CRLF);
                }
            }
        }
        out.append(ISyncConstants.CRLF);

        // mismatch syncs
        synchronized (this.mismatchSyncs) {
            // setup the information
            List<StatRecord> listStatRecordsAll = new ArrayList<StatRecord>();
            for (List<StatRecord> listStatRecords : this.mismatchSyncs.values()) {
                listStatRecordsAll.addAll(listStatRecords);
            }
            StatValue statDeviceSyncMismatchSyncsClientBeforeTotal = Stats.getStat("DeviceSync.MismatchSyncs.ClientBefore.Total");
            StatValue statDeviceSyncMismatchSyncsClientAfterTotal = Stats.getStat("DeviceSync.MismatchSyncs.ClientAfter.Total");
            StatValue statDeviceSyncMismatchSyncsServerZeroTotal = Stats.getStat("DeviceSync.MismatchSyncs.ServerZero.Total");
            // A missing stat counts as 0. The three variant totals are summed. For example, 2 + 5
            // + 0 gives 7.
            long statDeviceSyncMismatchSyncsTotal = (null == statDeviceSyncMismatchSyncsClientBeforeTotal ? 0L : statDeviceSyncMismatchSyncsClientBeforeTotal.getLongValue())
                    + (null == statDeviceSyncMismatchSyncsClientAfterTotal ? 0L : statDeviceSyncMismatchSyncsClientAfterTotal.getLongValue())
                    + (null == statDeviceSyncMismatchSyncsServerZeroTotal ? 0L : statDeviceSyncMismatchSyncsServerZeroTotal.getLongValue());

            // write out the information
            out.append("-- Mismatch Syncs (").append(new Date().toString()).append(')');
            out.append("  (Related to the DeviceSync.MismatchSyncsUsers.* and DeviceSync.MismatchSyncsDevices.* statistics, ");
            out.append(Integer.toString(this.mismatchSyncs.size()));
            out.append(" Users, ");
            out.append(Integer.toString(listStatRecordsAll.size()));
            out.append(" Devices, ");
            out.append(Long.toString(statDeviceSyncMismatchSyncsTotal));
            out.append(" Mismatch Syncs Total (including those not tracked via counts below)) --").append(ISyncConstants.CRLF);
            try {
                Collections.sort(listStatRecordsAll);
            }
            catch (Exception e) {
                String msg = "Exception sorting the mismatch sync records, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "StatsExtensionManager", "printStatus", 683, 0, msg, e);
                }
                out.println(msg);
            }
            for (StatRecord sr : listStatRecordsAll) {
                if (null != sr) {
                    out.append(sr.toString());
                    out.append(ISyncConstants.CRLF);
                }
            }
        }
        out.append(ISyncConstants.CRLF);

        // large prime syncs
        synchronized (this.primeSyncLarge) {
            // setup the information
            List<UserCountRecord> listUserCountRecordsAll = new ArrayList<UserCountRecord>();
            listUserCountRecordsAll.addAll(this.primeSyncLarge.values());
            StatValue statPrimeSyncLarge = Stats.getStat("PrimeSync.Count.Large");

            // write out the information
            out.append("-- Large Prime Syncs (").append(new Date().toString()).append(')');
            out.append("  (Related to the ").append("PrimeSync.Count.Large");
            out.append(" statistic, ");
            out.append(Integer.toString(this.primeSyncLarge.size()));
            out.append(" Users, ");
            out.append(null == statPrimeSyncLarge ? "0" : Long.toString(statPrimeSyncLarge.getLongValue()));
            out.append(" Large Prime Syncs Total) --").append(ISyncConstants.CRLF);
            try {
                Collections.sort(listUserCountRecordsAll);
            }
            catch (Exception e) {
                String msg = "Exception sorting the large prime sync records, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "StatsExtensionManager", "printStatus", 719, 0, msg, e);
                }
                out.println(msg);
            }
            for (UserCountRecord ucRec : listUserCountRecordsAll) {
                if (null != ucRec) {
                    out.append(ucRec.toString());
                    out.append(ISyncConstants.CRLF);
                }
            }
        }
        out.append(ISyncConstants.CRLF);
    }

}
