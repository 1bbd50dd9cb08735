package com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync;

import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.Stats;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This helper class is used to maintain an in-memory cache of UpdateEMail objects.  A request
 * from an ActiveSync client to sync an email may be followed by a subsequent request for that
 * same email. This cache remembers recently sync'd emails to avoid retrieving them again.
 */
public class FetchCacheManager implements WallClock.Alarmable {

    private static final String ALARM_NAME = "ExpireFetchCache";
    /**
     * Both this map and cacheSize are read and changed only while holding the lock on this map.
     */
    final Map<String, CacheRecord> cache = new HashMap<String, CacheRecord>();
    /**
     * Running total of getObjectSize() over the records held. The limit check compares it with
     * bytes.
     */
    long cacheSize = 0l;

    /**
     * This class is used for storing emails.  We keep a timestamp that we can use to determine
     * if the entry is stale.
     */
    class CacheRecord {
        UpdateEMail email = null;
        int size = 0;
        /**
         * Birth is stamped at construction, so replacing a key restarts that entry's lifetime.
         */
        long birth = System.currentTimeMillis();

        /**
         * Expiry is strict. With birth 1000 and lifetime 300000 ms, the entry expires only once
         * the clock passes 301000.
         */
        public boolean isExpired(long lifetimeMillis) {
            return birth + lifetimeMillis < System.currentTimeMillis();
        }
    }

    /**
     * Eager singleton, so the constructor and its alarm setup run once when the class loads.
     */
    private static final FetchCacheManager instance = new FetchCacheManager();

    /**
     * Our constructor is private since we're a singleton.
     */
    private FetchCacheManager() {
        // The expiry alarm is registered only if the cache is enabled when the class loads.
        if (Configuration.NTS_FETCHCACHE_ENABLED.getBoolean()) {
            // Prime the pump and start our alarm going.
            WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_FETCHCACHE_EXPINTERVAL.getInt(), this);
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "<init>", 89, 0, "Fetch Cache Manager is enabled.  Objects expire after "
                                + Configuration.NTS_FETCHCACHE_LIFETIME.getInt()
                                + " seconds.  Expiration checks at "
                                + Configuration.NTS_FETCHCACHE_EXPINTERVAL.getInt()
                                + " second intervals.  Maximum size of the cache is set to "
                                + Configuration.NTS_FETCHCACHE_MAX_SIZE.getInt()
                                + " MB.");
            }
        } else if (XLog.isLoggable(XLog.FINE)) {
            XLog.zIMPLfine("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager", "<init>",
                    97, 0, "Fetch Cache Manager is NOT enabled.");
        }
    }

    /**
     * Returns our singleton instance.
     *
     * @return
     *   returns our singleton instance
     */
    public static FetchCacheManager getInstance() {
        return (instance);
    }

    /**
     * Adds an email to the cache.  If adding the passed in UpdateEMail would exceed the maximum
     * cache size, we reject it.
     *
     * @param user
     *   user email address
     * @param deviceId
     *   device ID
     * @param deviceType
     *   device record DeviceType
     * @param recordId
     *   the EAS ID of the email.
     * @param email
     *   the UpdateEMail to cache.
     * @return
     *   Returns true if the email was added to the cache, false otherwise.
     */
    public boolean add(String user, String deviceId, DeviceType deviceType, String recordId, UpdateEMail email) {
        boolean added = false;

        // Make sure the fetch cache is enabled and applicable for the device in question.
        if (!Configuration.NTS_FETCHCACHE_ENABLED.getBoolean()) {
            return (false);
        } else if ((null != deviceType) && (!deviceType.isEASFetchCacheApplicable())) {
            return (false);
        }

        // We don't want to put objects in the cache that would take it past its maximum size.
        int recordSize = email.getObjectSize();
        // The key concatenates recordId, deviceId and user in that order. The same values must be
        // passed to add and remove.
        final String key = makeKey(user, deviceId, recordId);
        synchronized (cache) {
            // The limit is configured in MB; for example, 10 gives 10485760 bytes. A record
            // bringing the total exactly to the limit is rejected. The replaced record's size is
            // still counted during this check.
            if ((cacheSize + recordSize) < (1024 * 1024 * Configuration.NTS_FETCHCACHE_MAX_SIZE.getInt())) {
                cacheSize += recordSize;
                CacheRecord cr = new CacheRecord();
                cr.size = recordSize;
                cr.email = email;
                // Putting the same key again replaces the earlier record, so its size is
                // subtracted below.
                CacheRecord oldCr = cache.put(key, cr);
                if (oldCr != null) {
                    // The replaced record no longer counts towards the cache size.
                    cacheSize -= oldCr.size;
                }
                added = true;
            }
        }

        if (added) {
            Stats.inc("DeviceSync.FetchCache.Add");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "add", 157, 0, "Added record to cache, key=" + key + ", size=" + recordSize
                                + ", total cache size=" + cacheSize);
            }
        } else {
            // Every rejection after the enabled and device checks is counted as oversize.
            Stats.inc("DeviceSync.FetchCache.Oversize");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "add", 162, 0, "Record is too large for cache, key=" + key + ", size=" + recordSize
                                + ", total cache size=" + cacheSize);
            }
        }
        return (added);
    }

    private String makeKey(String user, String deviceId, String recordId) {
        return (recordId + deviceId + user);
    }

    /**
     * Looks for the email in the cache and removes it if it's present.  If it's not present,
     * this method returns null.  Note that this method does not check if the entry is too old.
     * We leave that to our alarm.
     *
     * @param user
     *   user email address
     * @param deviceId
     *   device ID
     * @param deviceType
     *   device record DeviceType
     * @param recordId
     *   the EAS ID of the email to retrieve from the cache.
     * @return
     *   Returns the UpdateEMail for the passed in recordId if found, or null if not.
     */
    public UpdateEMail remove(String user, String deviceId, DeviceType deviceType, String recordId) {
        UpdateEMail email = null;

        // Make sure the fetch cache is enabled and applicable for the device in question.
        if (!Configuration.NTS_FETCHCACHE_ENABLED.getBoolean()) {
            return (email);
        } else if ((null != deviceType) && (!deviceType.isEASFetchCacheApplicable())) {
            return (email);
        }

        final String key = makeKey(user, deviceId, recordId);
        synchronized (cache) {
            // Removing on lookup means each cached email is served at most once. A second fetch of
            // the same record misses.
            CacheRecord cr = cache.remove(key);
            if (cr != null) {
                cacheSize -= cr.size;
                email = cr.email;
            }
        }

        if (email != null) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "remove", 211, 0, "Found record in fetch cache, key=" + key);
            }
        } else {
            // The miss counter also rises when the key was never added or has already expired.
            Stats.inc("DeviceSync.FetchCache.Missing");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "remove", 216, 0, "Could not find record in fetch cache, key=" + key);
            }
        }

        return (email);
    }

    /**
     * Clears out all entries from the cache.
     */
    public void clear() {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                    "clear", 227, 0);
        }
        synchronized (cache) {
            cache.clear();
            cacheSize = 0l;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                    "clear", 233, 0);
        }
    }

    /**
     * Removes all objects from the cache that have expired, i.e. that are older than the
     * lifetime set by a Configuration.
     */
    public void expireCache() {
        int count = 0;
        try {
            synchronized (cache) {
                Iterator<Map.Entry<String, CacheRecord>> it = cache.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, CacheRecord> record = it.next();
                    // The lifetime is configured in seconds and converted to milliseconds. It is
                    // reread for each entry.
                    if (record.getValue().isExpired(1000l*Configuration.NTS_FETCHCACHE_LIFETIME.getInt())) {
                        // The size is subtracted before removal so cacheSize stays equal to the
                        // sum over remaining entries.
                        cacheSize -= record.getValue().size;
                        it.remove();
                        count++;
                        Stats.inc("DeviceSync.FetchCache.Expired");
                    }
                }
            }
        } catch (Exception e) {
            // The failure is logged and swallowed. Entries already removed in this pass stay
            // removed.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "expireCache", 263, 0, e);
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                    "expireCache", 266, 0, "count=" + count);
        }
    }

    /***************************************  Alarmable Section ***************************************/

    @Override
    public void alarmCallback() {
        // Returning without re-adding the alarm stops periodic expiry once quit is requested.
        if (Dispatch.isQuitRequested()) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss.conversion.activesync", "FetchCacheManager",
                        "alarmCallback", 274, 0, "Quit has been requested, so this alarm is being aborted");
            }
            return;
        }
        // The finally block re-arms the alarm even if expiry throws. Each callback schedules the
        // next run after the configured interval in seconds.
        try {
            // Do our thing.
            expireCache();
        } finally {
            // Let the wall clock run its alarm again in the future.
            WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_FETCHCACHE_EXPINTERVAL.getInt(), this);
        }
    }

    @Override
    public void alarmShutdown() {
        // On shutdown all entries are dropped and the size total is reset.
        clear();
    }

    /*********************************  End Alarmable Section ***************************************/

    /**
     * Prints the current cache status to the passed in PrintStream.  This is intended for
     * diagnostic purposes.
     *
     * @param out
     *   Stream to write to.
     */
    public void printStatus(PrintStream out) {
        // Holding the lock keeps the entry count and byte total consistent with each other.
        synchronized (cache) {
            out.append("FetchCacheManager (").append(new Date() + "): ")
               .append(Integer.toString(cache.size()))
               .append(" entries in the cache using approximately ")
               .append(Long.toString(cacheSize) + " bytes.")
               .append(ISyncConstants.CRLF);
        }
    }

}
