package com.pelrara.sync.admin;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This code handles polling for policies for pre-Domino 8.0.1 servers. It uses a cache to determine which users 
 * on which servers to do this on, so that it doesn't recheck the Domino level of a server every single time.
 *
 */
public final class PolicyPolling implements WallClock.Alarmable {
	
	/**
	 * Default poll interval; values are used in minutes, so 720 is twelve hours.
	 */
	public static final int DEFAULT_PRE801_POLICY_POLL = 720;
	
	//
	// keyed by server hostname, value is a list of usernames
	// (because there will be devices for multiple users on this one server)

	private static Map<String,List<String>> serverCache = new HashMap<String,List<String>>();
	
	/** If we get an error trying to process a user, we keep that user in the cache and 
	 * put their name into this list. If we get an error for a user that is already in this 
	 * list, we remove that user from the main cache so we'll try to lookup their server again
	 * later.  */
	private final List<String> errorList = new ArrayList<String>();
	
	private static boolean cacheLoadAttempted = false;
	/**
	 * Saved under the configured traveler data directory, both when saving at alarm shutdown and
	 * when loading on first getInstance.
	 */
	private static String CACHE_FILE_NAME = "pre801cache.dat";
	
	/**
	 * A shared constant string used as the lock, so only one checkForPolicies run happens at a
	 * time.
	 */
	private static final String checkRunning = "1";
	
	private static final String ALARM_NAME = "Policy";
	
	// The single shared poller
	private final static PolicyPolling poller = new PolicyPolling();
	
	private PolicyPolling() {
		// stop default instantiation
	}

	/**
	 * Calculate the policy polling interval we will use.
	 * 
	 * If NTS_POLICY_POLL_INTERVAL is at its default value and ADMINP_POLL_INTERVAL is set, this function will return the
	 *   value of ADMINP_POLL_INTERVAL.  Otherwise it returns NTS_POLICY_POLL_INTERVAL.
	 *   
	 * @return Policy polling interval in minutes
	 */
	private static int getPolicyRefreshInterval()	{
		// ADMINP_POLL_INTERVAL is used only when the NTS setting was left at its default and the
		// ADMINP one was set.
		if (Configuration.NTS_POLICY_POLL_INTERVAL.isDefaultValue() && ! Configuration.ADMINP_POLL_INTERVAL.isDefaultValue())	{
			return Configuration.ADMINP_POLL_INTERVAL.getInt();
		} 
		else	{
			return Configuration.NTS_POLICY_POLL_INTERVAL.getInt();
		}
	}
	
	/**
	 * Returns the instance of PolicyPolling
	 * A new alarm is set, if needed.
	 *
	 * @return	the PolicyPolling instance
	 */
	public static PolicyPolling getInstance() {

		// The first call loads the saved cache and starts polling; later calls only return the
		// instance. The flag is not checked under a lock.
		if (! cacheLoadAttempted)	{
			poller.loadCache();
			
			// The first check runs after 10 seconds; each later one is set by alarmCallback.
			WallClock.getInstance().addAlarm(ALARM_NAME, 10, poller); // kick off check 10 seconds after TST startup
			cacheLoadAttempted = true;
			
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","getInstance",88,0,
					"pre-Domino 8.0.1 policy polling time = " + getPolicyRefreshInterval());
			}
		}
		
		return poller;
	}
	
	/**
	 * Determines if a given user is on an older Domino server (i.e. older than 8.0.1)
	 * @param server
	 * @param user
	 * @param pAccessor
	 * @return True if this server is older than 8.0.1, false otherwise.
	 */
	public boolean isPre801Server(String server, String user, ProfileAccessor pAccessor)	{
		long timeStart = System.currentTimeMillis();
		boolean rc = false;
		boolean wasServerInCache = false;
		boolean wasUserInCacheList = false;
		
		int serverBuild = 0;
		synchronized(serverCache)	{
			// A server key with a null value marks a newer server: it stays cached, so its level
			// is not looked up again, and it returns false.
			if ( serverCache.containsKey(server) )	{
				wasServerInCache = true;
				List<String> cachehit = serverCache.get(server);
				if (null != cachehit)	{ 	// cached as an old server
					rc  = true;
					if ( cachehit.contains(user))	{
						wasUserInCacheList = true;
					}
					else {
						// The user is added to the old server's list, so that user is included in
						// the next policy poll.
						cachehit.add(user);
					}
				}
			}	// else==no server in cache, so check it out
			else {
				
				// no cache entry for the server, so look up its level
				// if the lookup fails, nothing is cached so it will be checked again next time
				serverBuild = pAccessor.getServerLevel(user);
				// A level of zero or less means the lookup failed; nothing is cached, so the
				// server is checked again on the next call.
				if (serverBuild > 0)	{
					// Build numbers above 307 count as Domino 8.0.1 or later.
					if (serverBuild > 307)	{
						// newer server - add server to cache with no list of users
						serverCache.put(server, null);
					}
					else	{ // "old" server w/ users. collect users in a list pointed to by the server
						rc = true;
						List<String> tmpList = new ArrayList<String>();
						tmpList.add(user);
						serverCache.put(server,tmpList);
					}
				}
				else	{
					if (XLog.isLoggable(XLog.FINE) ) {
						XLog.zIMPLfine("com.pelrara.sync.admin","PolicyPolling","isPre801Server",153,0,
							"Unable to determine server level for server " + server);
					}
				}
			}
		}
		
		if ( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLexiting("com.pelrara.sync.admin","PolicyPolling","isPre801Server",158,0,
					"server=" + server,
					"user=" + user,
					"wasServerInCache=" + wasServerInCache,
					"wasUserInCacheList=" + wasUserInCacheList,
					"serverBuild=" + serverBuild,
					"rc=" + rc,
					"elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
		}
		
		return rc;
	}
	
	private void removeServer(final String server)	{
		synchronized(serverCache)	{
			serverCache.remove(server);
		}
	}
	
	private void removeUser(final String server, final String user)	{
		synchronized(serverCache)	{
			List<String> users = serverCache.get(server);
			if (null != users)	{
				users.remove(user);
				// A server entry with no users left is dropped, so its level is looked up again
				// the next time one of its users comes in.
				if (users.isEmpty()) // no users left, so delete server
					serverCache.remove(server);
			}
		}
	}
	
	private Map<String,List<String>> get801Users() {
		Map<String,List<String>> pre801servers = null;
		
		if ( XLog.isLoggable(XLog.FINEST) ) {
			XLog.zIMPLentering("com.pelrara.sync.admin","PolicyPolling","get801Users",209,0);
		}
		
		// take out every user in cache to a list for a given server
		// gets all pre-8.0.1 users. Perhaps this should be chuncked down, but how?
		
		int userCount = 0;

		// Copies the user lists while holding the lock, so the long polling below works on the
		// copies and not the shared lists.
		synchronized(serverCache)	{
			Set<String> serverKeys = serverCache.keySet();
			Iterator<String> serverIterator = serverKeys.iterator();
			while (serverIterator.hasNext()) {
				String server = serverIterator.next(); 
				List<String> pre801userlist = new ArrayList<String>();
				
				List<String> users = serverCache.get(server);
				if (null != users)	{ // might be marked as a newer server
					if (! users.isEmpty()) {
						if (null == pre801servers)		
							pre801servers = new HashMap<String, List<String>>();
						
						Iterator<String> userIterator = users.iterator();
						userCount = 0;
						while (userIterator.hasNext()) {
							String user = userIterator.next();
							pre801userlist.add(user);
							userCount++;
						}
						
						if (XLog.isLoggable(XLog.FINEST) ) {
							XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","get801Users",233,0,
									server + " is pre-Domino 8.0.1, user count=" + userCount);
						}
						
						pre801servers.put(server, pre801userlist);
					}
				}
			}
		}
		
		// Null, not an empty map, when no server has users.
		return pre801servers;
	}
	
	/**
	 * Poll for Domino policy refresh for servers below Domino 8.0.1
	 * @return array with results. item 0 == # users on old servers, item 1 = policies refreshed, item 2 = failed lookups
	 */
	public int[] checkForPolicies() {
		int[] processedStats;
		
		synchronized(checkRunning) {

			processedStats = new int[3];
			processedStats[0] = 0;
			processedStats[1] = 0;
			processedStats[2] = 0;
			
			try {
	
				//do all the work required
				Map<String,List<String>> pre801users = get801Users();
				if ((null != pre801users) && (! pre801users.isEmpty())) {
					Set<String> serverKeys = pre801users.keySet();
					Iterator<String> serverIterator = serverKeys.iterator();
					while (serverIterator.hasNext()) {
						String server = serverIterator.next(); 
						// The server level is checked again here because the server may have been
						// upgraded since it was cached.
						String namesNsfName = Dispatch.getNativeAccess().getDirectoryDatabaseName(server);
						
						// do an extra server level check at this time, since it could have been upgraded
						int serverbuild = Dispatch.getNativeAccess().getDominoServerLevel(server, namesNsfName);
						if (serverbuild > 307)	{
							// server was upgraded after being cached
							removeServer(server);
							if ( XLog.isLoggable(XLog.FINEST) ) {
								XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","checkForPolicies",276,0,server + "upgraded(" + serverbuild + ") and removed from cache");
							}
							continue;
						}
						
						List<String> listofusers = pre801users.get(server);
						if ((null != listofusers) && (! listofusers.isEmpty())) {
							
							Iterator<String> userIterator = listofusers.iterator(); 
							while (userIterator.hasNext())	{
								String user = userIterator.next();
								processedStats[0]++;
								
								DominoDBInfo dbinfo = new DominoDBInfo();
								
								int s = Dispatch.getNativeAccess().lookupUser(user, true, dbinfo, true, false, true, "UtilPolicy");
								// Status 0 means the lookup succeeded; only then is the policy
								// update tried and counted.
								if (s == 0) {
									if (Dispatch.getNativeAccess().updatePolicy(dbinfo.getServer(), dbinfo.getTravelerUser(), dbinfo.getPath()))
										processedStats[1]++;
								}
								else	{	// lookup failed
									if (XLog.isLoggable(XLog.FINEST) ) {
										XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","checkForPolicies",304,0,"Lookup failed for user " + user + " on server " + server + ". Status = " + s);
									}
									// The first failure only records the user. A second failure in
									// a row drops the user from the cache, which is removed from
									// errorList at the same time.
									if (this.errorList.contains(user))	{
										errorList.remove(user);
										removeUser(server, user);
										if ( XLog.isLoggable(XLog.FINEST) ) {
											XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","checkForPolicies",311,0,"User " + user + " on server " + server + " removed from cache due to consecutive errors.");
										}
									}
									else	{
										this.errorList.add(user);
									}
									
									processedStats[2]++;
								}
							}
						}
					}
				}
			} catch (Exception iox) {
				if ( XLog.isLoggable(XLog.SEVERE) ) {
					XLog.zIMPLerror("com.pelrara.sync.admin","PolicyPolling","checkForPolicies",328,0,iox);
				}
			}
		}
		return processedStats;
	}


	/**
	 *  Runs the policy check and reschedules itself.
	 */
	@Override
	public void alarmCallback() {
		// Avoid running this check if TST is being shut down
		// AND avoid rescheduling the alarm if we're shutting down a second time for restarts
		if (Dispatch.isQuitRequested()) {
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","alarmCallback",345,0,
						"Quit has been requested, so this alarm is being aborted");
			}
			return;
		}

		int policyRefreshInterval = getPolicyRefreshInterval(); 

		//do policy refresh
		try {
			
			checkForPolicies();
			
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","alarmCallback",353,0,
					"pre-Domino 8.0.1 policy polling time = " + policyRefreshInterval);
			}

		} finally	{
			//reschedule
			WallClock.getInstance().addAlarm(ALARM_NAME, policyRefreshInterval * 60, this);  // convert minutes to seconds

		}
		
	}
	
	@Override
	public void alarmShutdown() {
		//save the cache
		saveCache();
	}
		
	private void saveCache() {
		try	{
			synchronized(serverCache)	{
				FileOutputStream outfile = new FileOutputStream(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME);
				ObjectOutputStream outStream = new ObjectOutputStream(outfile);
				// Writes the whole map, including null values that mark newer servers.
				outStream.writeObject(serverCache);
				outStream.close();
			}
		} catch (Exception e)	{
			if ( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.admin","PolicyPolling","saveCache",393,0,
						"Error saving file " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME,
						e);
			}
			// This is not a big deal since the cache rebuilds itself as time goes on, so if we can't
			// persist the cache, TST will just have to do a little extra work once it restarts.
		}
	}
	
	@SuppressWarnings("unchecked")
	private void loadCache() {
		
		FileInputStream infile = null;
		ObjectInputStream outStream = null;

		try	{
			infile = new FileInputStream( Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME);
			outStream = new ObjectInputStream(infile);
			// Replaces the map with the file contents; the saved file defines the cache.
			serverCache = (Map<String,List<String>>) outStream.readObject();
			
			if ( XLog.isLoggable(XLog.FINEST) ) {
				XLog.zIMPLfinest("com.pelrara.sync.admin","PolicyPolling","loadCache",408,0,
					Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME + " loaded");
			}

		} catch (FileNotFoundException notfound)	{
			if ( XLog.isLoggable(XLog.FINE) ) {
				XLog.zIMPLfine("com.pelrara.sync.admin","PolicyPolling","loadCache",412,0,
					Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME + " file not found");
			}
			
		} catch (Exception e)	{
			if ( XLog.isLoggable(XLog.SEVERE) ) {
				XLog.zIMPLerror("com.pelrara.sync.admin","PolicyPolling","loadCache",416,0,
						"Error loading file " + Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + CACHE_FILE_NAME,
						e);
			}
			// This is not a big deal since the cache rebuilds itself as time goes on, so if we can't
			// persist the cache, TST will just have to do a little extra work once it restarts.
		} finally	{
			if (null != outStream)	{
				try {
					outStream.close();
				} catch (Exception err) {
					if ( XLog.isLoggable(XLog.SEVERE) ) {
						XLog.zIMPLerror("com.pelrara.sync.admin","PolicyPolling","loadCache",429,0,
								"Error closing serverCache stream",err);
					}
				}
			}
		}
		
		// The map is only replaced when the file holds null, so a failed load keeps the earlier
		// map.
		if (null == serverCache)
			serverCache = Collections.synchronizedMap(new HashMap<String, List<String>>());
			
	}
}
