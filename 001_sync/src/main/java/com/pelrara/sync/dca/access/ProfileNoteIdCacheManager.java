package com.pelrara.sync.dca.access;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ISyncConstants;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * ProfileNoteIdCacheManager is an in-memory cache for mapping profile names to noteIds for a given Domino Profile
 * Documents. The key in the map is the concatenation of the db information (server and database file) and the name of the profile. The 
 * value is the domino NoteId for the profile of interest. The entries in the cache 
 * have birth dates. There will be alarm-based (daemon) expiration processing that purges stale entries.
 * 
 * This cache implementation is a simple Java Singleton -- one instance allocated by the defining class.
 */
public class ProfileNoteIdCacheManager implements WallClock.Alarmable {

	/**
	 * Alarm name to use with WallClock
	 */
	final private static String ALARM_NAME = "ExpireProfileNotedIdCache";
	/**
	 * All reads and writes of this map synchronize on the map itself; a plain HashMap is not safe
	 * to share between threads without that lock.
	 */
	final Map<String, CacheRecord> cache = new HashMap<String, CacheRecord>();
	private static final ProfileNoteIdCacheManager instance = new ProfileNoteIdCacheManager();

	/**
	 * The CacheRecord contains the datum used in the Profile Document Cache, and the time stamp "birth" of each cached
	 * entry.
	 */
	class CacheRecord {
		int noteId = 0;
		/**
		 * Birth is stamped when the record is created, so re-adding a key through add() resets its
		 * age.
		 */
		long birth = System.currentTimeMillis();

		/**
		 * Has this cache record expired?
		 * 
		 * @param duration How long does a valid entry live?
		 */
		public boolean isExpired(long duration) {
			// An entry stays valid up to and including its exact expiry instant; it counts as
			// expired only once the current time is strictly past birth + duration.
			return ((birth + duration) < System.currentTimeMillis()) ;
		}
	}

	/**
	 * Constructor
	 */
	private ProfileNoteIdCacheManager() {
		// The expiration alarm is registered only when the cache is enabled at construction time;
		// enabling it later starts no alarm, so entries would never be expired.
		if (Configuration.NTS_PROFILENOTEIDCACHE_ENABLED.getBoolean()) {
			WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_PROFILENOTEIDCACHE_EXPINTERVAL.getInt(),
					this);
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "<init>", 79, 0, "Profile Noted Id Cache Manager is enabled.  Objects expire after "
						+ Configuration.NTS_PROFILENOTEIDCACHE_LIFETIME.getInt() + " seconds.  Expiration checks at "
						+ Configuration.NTS_PROFILENOTEIDCACHE_EXPINTERVAL.getInt() + " second intervals.");
			}
		} else if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "<init>", 85, 0, "Profile Noted Id Cache Manager is NOT enabled.");
		}
	}

	/**
	 * Returns the singleton instance of ProfileNoteIdCacheManager
	 */
	public static ProfileNoteIdCacheManager getInstance() {
		return instance;
	}

	/**
	 * Retrieves entry from the cache ...otherwise 0 if no cached NoteId
	 * 
	 * @param key
	 *            database information and profile name for lookup
	 */
	public int get(final String key) {
		// A disabled cache always reports a miss, so callers cannot tell "disabled" from "not
		// cached"; 0 is the miss value, so a stored noteId of 0 also reads as a miss.
		if (!Configuration.NTS_PROFILENOTEIDCACHE_ENABLED.getBoolean()) {
			return 0;
		}

		CacheRecord cr;
		synchronized (cache) {
			cr = cache.get(key);
		}

		// Expired entries are still returned here until the alarm-driven sweep in expireCache
		// removes them.
		if (cr != null) {
			return cr.noteId;
		}

		return 0;
	}

	/**
	 * Add a NoteId to the cache for the specified profile name
	 * 
	 * @param key
	 *            database information and profile name for lookup
	 * @param noteId the NoteId for the profile
	 * @return was the noteId added to the cache??
	 */
	public boolean add(final String key, final int noteId) {
		if (!Configuration.NTS_PROFILENOTEIDCACHE_ENABLED.getBoolean()) {
			return false;
		}

		synchronized (cache) {
			CacheRecord cr = new CacheRecord();
			cr.noteId = noteId;
			// Put replaces any existing entry for the key, resetting its birth time.
			cache.put(key, cr);
		}

		return true;
	}

	/**
	 * Removes the cache entry
	 * 
	 * @param key
	 *            Identifies the database and profile of interest
	 * @return the noteId removed from the profile document cache
	 */
	public int remove(final String key) {
		int retval = 0;

		if (!Configuration.NTS_PROFILENOTEIDCACHE_ENABLED.getBoolean()) {
			return retval;
		}

		CacheRecord cr;
		synchronized (cache) {
			cr = cache.remove(key);
		}

		if (null != cr) {
			retval = cr.noteId;
			
			final String msg = "Removed record in cache with notedId=" + Integer.toHexString(retval) + " for key=" + key;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "remove", 166, 0, msg);
			}
		}
		else {
			final String msg = "Could not find record in cache for key=" + key;
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "remove", 170, 0, msg);
			}
		}
		return retval;
	}

	/**
	 * Clears out the entire cache
	 */
	public void clear() {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "clear", 179, 0);
		}

		synchronized (cache) {
			cache.clear();
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "clear", 184, 0);
		}
	}

	/**
	 * Select and remove all entries in the cache that has expired. An entry typically would be thought of as "expired"
	 * if it is older than (current time - maxAge) in milliseconds.
	 */
	public void expireCache() {
		int count = 0;
		try {
			// Iterator removal is used inside the lock so entries can be dropped while walking the
			// map without a ConcurrentModificationException.
			synchronized (cache) {
				Iterator<Map.Entry<String, CacheRecord>> it = cache.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<String, CacheRecord> record = it.next();
					// The configured lifetime is in seconds and is converted to milliseconds here,
					// so a lifetime of 300 gives 300000 ms; the long cast comes first so large
					// settings do not overflow int.
					if (record.getValue().isExpired((long) 1000 * Configuration.NTS_PROFILENOTEIDCACHE_LIFETIME.getInt())) {
						it.remove();
						++count;
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "expireCache", 212, 0, e);
			}
		}

		String msg = "count=" + count;
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "expireCache", 215, 0, msg);
		}
	}

	@Override
	public void alarmCallback() {
		// On shutdown the alarm is not re-armed, which ends the periodic expiration cycle.
		if (Dispatch.isQuitRequested()) {
			String msg = "Quit has been requested, so this alarm is being aborted";
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "alarmCallback", 223, 0, msg);
			}
			return;
		}

		try {
			expireCache();
		} finally {
			WallClock.getInstance().addAlarm(ALARM_NAME, Configuration.NTS_PROFILENOTEIDCACHE_EXPINTERVAL.getInt(),
					this);
		}
	}

	@Override
	public void alarmShutdown() {
		// Clear ignores the enabled flag, so shutdown always empties the map.
		clear();
	}

	/**
	 * Output a list of all cache entries to the specified PrintStream
	 * 
	 * @param out
	 *            PrintStream to use for output information.
	 */
	public void printStatus(final PrintStream out) {
		synchronized (cache) {
			out.append("ProfileNoteIdCacheManager (" + new Date() + "): ").append(Integer.toString(cache.size()))
					.append(" entries in the cache.").append(ISyncConstants.CRLF);
			out.println();
			out.flush();

			List<String> listKeys = new ArrayList<String>();
			listKeys.addAll(cache.keySet());

			// A sort failure only affects ordering; the keys are still printed, unsorted.
			try {
				Collections.sort(listKeys);
			} catch (Exception e) {
				final String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "printStatus", 268, 0, msg, e);
				}

				out.println(msg);
			}

			for (String key : listKeys) {
				// The lock is held for the whole dump, so every listed key is still present and cr
				// is never null.
				CacheRecord cr = cache.get(key);
				out.println(key + " 0x" + Integer.toHexString(cr.noteId));
			}

		}
	}

	/**
	 * Output a list of the cache entries whose key contains the specified database to the specified PrintStream
	 * 
	 * @param out
	 *            PrintStream to use for output information.
	 * @param database
	 * 			  database of interest
	 */
	public void printUserStatus(final PrintStream out, String database) {
		// An empty database string would match every key, so null and empty print nothing at all.
		if ((null == database) || (database.isEmpty())) {
			return;
		}

		synchronized (cache) {
			List<String> listKeys = new ArrayList<String>();

			for (String key : cache.keySet()) {
				// Keys are matched both as stored and with backslashes turned into forward
				// slashes, so a database given with either separator finds the same entries.
				if (key.contains(database) || key.replaceAll("\\\\", "/").contains(database)) {
					listKeys.add(key);
				}
			}

			out.append("ProfileNoteIdCacheManager (" + new Date() + "): ").append(Integer.toString(listKeys.size()))
					.append(" entries in the cache.").append(ISyncConstants.CRLF);
			out.println();
			out.flush();

			try {
				Collections.sort(listKeys);
			} catch (Exception e) {
				final String msg = "Exception sorting the keys, so the output will be unsorted";
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.dca.access", "ProfileNoteIdCacheManager", "printUserStatus", 317, 0, msg, e);
				}

				out.println(msg);
			}

			for (String key : listKeys) {
				CacheRecord cr = cache.get(key);
				out.println(key + " 0x" + Integer.toHexString(cr.noteId));
			}

		}
	}
}
