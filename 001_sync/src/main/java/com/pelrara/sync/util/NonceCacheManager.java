/*
 * Keeps one random nonce per caller-chosen key in a single shared map and hands each one out at
 * most once. createNonce stores a fresh record, getNonce takes it out, and a WallClock alarm
 * registered in the constructor calls expireCacheTime to drop records older than the configured
 * lifetime, then registers itself again. Every map access locks on the map, so the public methods
 * can run on any thread. When the alarm is shut down, the map is emptied.
 */
package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * This class is a singleton used for managing nonce's that are going to be echoed to the client.
 * Entries in the cache will expire based on the configured values.
 */

public class NonceCacheManager implements WallClock.Alarmable
{
	private static final String	ALARM_NAME = "ExpireNonceCache";

	/**
	 * This is the inner class for the Cache record type.
	 */
	class CacheRecord
	{
		/**
		 * Two non-negative longs joined by an underscore.
		 */
		String		nonce;
		long		birth;
		
		public CacheRecord()
		{
			birth = System.currentTimeMillis();
			// nextDouble is below 1, so each half is a fraction of Long.MAX_VALUE cast to long and
			// is never negative; the inner class reads nonceRandom from the singleton.
			nonce =
				(long)(nonceRandom.nextDouble()*Long.MAX_VALUE) + "_" +
				(long)(nonceRandom.nextDouble()*Long.MAX_VALUE);
		}
		
		/**
		 * The duration is in milliseconds; a record is expired only once strictly more than that
		 * time has passed since its birth.
		 */
		public boolean isExpired(long duration)
		{
			return (birth + duration) < System.currentTimeMillis();
		}
	}
	
	/**
	 * Built when the class is initialized, and that also registers the expiry alarm.
	 */
	private static final NonceCacheManager 	instance = new NonceCacheManager();
	private final Map<String, CacheRecord>	cache = new HashMap<String, CacheRecord>();
	/**
	 * A SecureRandom source, so values cannot be worked out from earlier ones the way a plain
	 * Random allows.
	 */
	final Random					nonceRandom = new SecureRandom();

	/**
	 * This is the cache manager singleton constructor.
	 */
	private NonceCacheManager()
	{
		// The interval setting is in minutes, as the log text says, and is multiplied by 60 for
		// the alarm.
		WallClock.getInstance().addAlarm(ALARM_NAME, 60 * Configuration.NTS_NONCECACHE_EXPINTERVAL.getInt(), this);
		if	(XLog.isLoggable(XLog.FINE))
			XLog.zIMPLfine("com.pelrara.sync.util", "NonceCacheManager", "<init>", 76, 0, "Nonce Cache Manager is enabled.  Objects expire after " + Configuration.NTS_NONCECACHE_LIFETIME.getInt() + " seconds.  Expiration checks at " + Configuration.NTS_NONCECACHE_EXPINTERVAL.getInt() + " minute intervals.");
	}

	/**
	 * Returns the one and only object of this class 
	 */
	public static NonceCacheManager getInstance()
	{
		return	instance;
	}
	
	public String getNonce(String key)
	{
		synchronized(cache)
		{
			// Removal comes before the expiry check, so each nonce can be read at most once, and
			// an expired record is discarded by the same call and returns null just like an
			// unknown key.
			CacheRecord rv = cache.remove(key);
			if	(null == rv)	return null;
			// The lifetime setting is in seconds; multiplying by 1000 gives the milliseconds that
			// isExpired expects.
			if	(rv.isExpired(1000L * Configuration.NTS_NONCECACHE_LIFETIME.getInt()))	return null;
			return	rv.nonce;
		}
	}
	public String createNonce(String key)
	{
		synchronized(cache)
		{
			CacheRecord record = new CacheRecord();
			// A second call for the same key replaces the earlier record, so only the newest nonce
			// can be read back.
			cache.put(key, record);
			return	record.nonce;
		}
	}

	public int size()
	{
		synchronized(cache)
		{
			return cache.size();
		}
	}
	
	public void clear()
	{
		if	(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.util", "NonceCacheManager", "clear", 131, 0);

		synchronized(cache)
		{
			cache.clear();
		}
		
		if	(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.util", "NonceCacheManager", "clear", 136, 0);
	}
	
	public void expireCacheTime()
	{
		int count = 0;
		// Exceptions are logged and kept inside this method, so none of them reaches the alarm
		// caller.
		try	
		{
			synchronized(cache)
			{
				Iterator<Map.Entry<String,CacheRecord>> iter = cache.entrySet().iterator();
				while	(iter.hasNext())
				{
					Map.Entry<String,CacheRecord> record = iter.next();
					if	(record.getValue().isExpired(1000L * Configuration.NTS_NONCECACHE_LIFETIME.getInt()))
					{
						if	(XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.util", "NonceCacheManager", "expireCacheTime", 156, 0, "Expiring " + record.getKey());
						// Removing through the iterator keeps the loop valid while it deletes
						// entries from the map.
						iter.remove();
						++count;
					}
				}
			}
		}
		catch(Exception e)
		{
			if	(XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.util", "NonceCacheManager", "expireCacheTime", 165, 0, e);
		}
		
		if	(XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.util", "NonceCacheManager", "expireCacheTime", 168, 0, "count=" + count);
	}


	/**
	 * This method is called when the alarm goes off.
	 */
	@Override
	public void alarmCallback()
	{
		// Once quit is requested, the alarm is not registered again, so expiry stops for good.
		if	(Dispatch.isQuitRequested())
		{
			if	(XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.util", "NonceCacheManager", "alarmCallback", 176, 0, "Quit has been requested, so this alarm is being aborted");
			return;
		}
		try
		{
			expireCacheTime();
		}
		finally
		{
			// make sure the alarm gets re-scheduled
			WallClock.getInstance().addAlarm(ALARM_NAME, 60 * Configuration.NTS_NONCECACHE_EXPINTERVAL.getInt(), this);
		}
	}
	

	/**
	 * Alarm shutdown notification callback.
	 */
	@Override
	public void alarmShutdown()
	{
		// Only the map is emptied; no new alarm is added here.
		clear();
	}
	

	/**
	 * Prints the status of all entries to the out PrintStream
	 */
	public void printStatus(PrintStream out)
	{
		// The lock is held for the whole report, so creating and reading nonces waits until
		// printing ends.
		synchronized(cache)
		{
			out.append("NonceCacheManager (").append(new Date().toString()).append("): ").append(Integer.toString(cache.size())).append(" entries in the cache.").append(ISyncConstants.CRLF);
			
			out.flush();

			List<String> keys = new ArrayList<String>();
			keys.addAll(cache.keySet());
			
			try
			{
				// If sorting throws, the message goes to both the log and the stream, and the keys
				// are printed in map order.
				Collections.sort(keys);
			}
			catch(Exception sortException)
			{
				String msg = "Exception sorting the keys, so the output will be unsorted";
				if	(XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.util", "NonceCacheManager", "printStatus", 221, 0, msg, sortException);
				out.println(msg);
			}

			int recordNum = 0;
			for	(String key : keys)
			{
				// The lookup cannot miss, since the keys were copied from this map under the same
				// lock.
				CacheRecord cacheRecord = cache.get(key);
				
				++recordNum;
				out.append(ISyncConstants.CRLF);
				out.append("*********** Record # ").append(Integer.toString(recordNum)).append(" ***********").append(ISyncConstants.CRLF);
				out.append("Key: ").append(key).append(ISyncConstants.CRLF);
				out.append("Nonce: ").append(cacheRecord.nonce).append(ISyncConstants.CRLF);
				out.append("Is Expired: ").append(cacheRecord.isExpired(1000L * Configuration.NTS_NONCECACHE_LIFETIME.getInt()) ? "true" : "false").append(ISyncConstants.CRLF);
			}
		}
	}
}
