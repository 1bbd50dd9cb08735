package com.pelrara.sync.push;

import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is a central location where the server, and all of the database and users are tracked, for the Domino side of
 * Traveler PUSH.
 */
public class ServerDBsInfo {
	
	private String server = null; // Domino Server for this entry
	/**
	 * Keys are always lowercased with Locale.ENGLISH, so names that differ only in case share one
	 * user set. Guarded by its own monitor, which also covers db2NonLowerDbMap.
	 */
	private final Map<String, Set<String>> db2UsersMap = new HashMap<String, Set<String>>(); // Maps the DB Names (String) to a Set<String> of the User names.
	/**
	 * Has an entry exactly for each key of db2UsersMap: put adds one, and remove drops it when the
	 * user set empties.
	 */
	private final Map<String, String> db2NonLowerDbMap = new HashMap<String, String>(); // Map used when 'case-sensitive' DB names are enabled.  Otherwise unused.
	private long timestamp = 0; // The last DB-Changed Timestamp tracked for this server.
	private boolean backLevelServer = false;
	private int dominoBuildNumber = -1;
	private String ipAddress = null;
	private boolean bHaveRetreiveIPAdress = false;
	private Boolean bIsTrusted = null;
	private byte[] byteWatchedList = null; // the byte array for the watched list
	/**
	 * Set by put and remove and cleared by getByteWatchedList, so the byte list is rebuilt lazily
	 * at most once per batch of changes.
	 */
	private boolean isRebuildByteWatchedList = false; //indicate if we should rebuild byte watched list
	
	public final static String ServerBuildNumber = "Version.Notes.BuildNumber";

	/**
	 * Constructor - also captures the domino build number prior to return
	 * 
	 * @param inServer - Domino Server
	 * @param sinceTS - The initial timestamp
	 */
	public ServerDBsInfo(String inServer, long sinceTS) {
		server = inServer;
		timestamp = sinceTS;
		// Runs a native remote-stat lookup at construction; a failure leaves the build number at
		// -1, and getDominoBuildNumber then retries.
		setDominoBuildNumber();
	}

	/**
	 * Returns the set of users (in this server) that are monitoring this database.
	 * 
	 * @param dbName - String which represents the Database Name
	 * @return - Null if not found, otherwise a Set<String> containing the Users
	 */
	public Set<String> get(String dbName) {
		
		synchronized(db2UsersMap) {
			// Lookup goes through the same path fix and lowercasing as remove, so callers may pass
			// any case.
			final Set<String> userSet = db2UsersMap.get(DominoDBInfo.fixDatabasePath(dbName).toLowerCase(Locale.ENGLISH));
			return userSet;
		}
	}

	/**
	 * Associates the specified value (user) with the specified key (database name) in this map.
	 * If the map previously contained the key, then this user is added to the current set of
	 * users for that key.
	 * 
	 * @param dbNameNormalized - The normalized version of the Domino Database Name
	 * @param user - The user that is monitoring or has subscribed to this database
	 * @return Set<String>
	 */
	public Set<String> put(String dbNameNormalized, String user) {
		// The normalization should've been done by the time that we reach this point of the code.
		String key = dbNameNormalized.toLowerCase(Locale.ENGLISH);

		Set<String> prevMapping = null;
		synchronized(db2UsersMap) {
			prevMapping = db2UsersMap.get(key);
	
			// A fresh set is stored on every put instead of mutating the old one, so the set
			// returned as prevMapping is never changed by this call.
			final Set<String> newSet = new HashSet<String>();
			newSet.add(user);
			if (null != prevMapping) {
				newSet.addAll(prevMapping);
			} // end if
			db2UsersMap.put(key, newSet);

			// If DB names are case-sensitive, keep track of the most recent
			// non-lowercased
			// one.
			final String prevDBname = db2NonLowerDbMap.get(key);
			// The first spelling seen for a key is kept. Later spellings replace it only if the
			// user name has no "!!", so those users cannot change the stored name.
			if (null == prevDBname) {
				db2NonLowerDbMap.put(key, dbNameNormalized);
			} else if (!prevDBname.equals(dbNameNormalized)
					&& (!user.contains("!!"))) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine(
							"com.pelrara.sync.push",
							ServerDBsInfo.class.getSimpleName(),
							"put",
							100, 0,
							"Replacing " + prevDBname + " with " + dbNameNormalized);
				} // end if
				db2NonLowerDbMap.put(key, dbNameNormalized);
			} // end else
			
			//set isRebuildByteWatchedList to true which means byte array to be rebuilt next time when we need it
			isRebuildByteWatchedList = true;
		
		}
		
		// Null when the database was not yet monitored on this server.
		return prevMapping;
	}

	/**
	 * Remove an entry from this structure. Remove both the database and the user for this entry. There will be no
	 * database names with zero users in this table. If the user specified as a key is the last user required by that
	 * specific database name then we also remove the database name from the list.
	 * 
	 * @param dbName The Database to remove from the list
	 * @param userName The User to remove from this database.
	 * @return A Set of Strings, the names of the users
	 */
	public Set<String> remove(String dbName, String userName) {
		
		// The normalized version of the DB Name
		String dbNameNormalized = DominoDBInfo.fixDatabasePath(dbName);
		// The lc version of the DB Name
		String key = dbNameNormalized.toLowerCase(Locale.ENGLISH);

		Set<String> removedSet = null;
		synchronized(db2UsersMap) {
			// The set is removed and put back only if it still has users, so no key with an empty
			// set is ever left behind.
			removedSet = db2UsersMap.remove(key);
	
			if (null != removedSet) {
				// Always remove the specified user from the set of users who
				// are monitoring this database.
				removedSet.remove(userName);
	
				if (!removedSet.isEmpty()) {
					db2UsersMap.put(key, removedSet);
				} else { 
					// There are no more users for this particular database,
					// so we'll remove it.
					db2NonLowerDbMap.remove(key);
				} // end else
			} // End if

			//set isRebuildByteWatchedList to true which means byte array to be rebuilt next time when we need it
			isRebuildByteWatchedList = true;			
		
		}
		// Returns the set after the user was taken out; it may be empty, and it is null when the
		// database was unknown.
		return removedSet;
	}

	/**
	 * True when at least one database is monitored; always the inverse of isEmpty.
	 */
	public boolean hasUsers() {
		
		boolean hasUserFlag = false;
		synchronized(db2UsersMap) {
			hasUserFlag = !db2UsersMap.isEmpty();
		}
		
		return hasUserFlag;
	}

	/**
	 * build byte array
	 */
	private void buildByteWatchedList() {
		
		if (supportsWatchedList()) {
			
			synchronized(db2UsersMap) {
				
				// getDbNames locks the same monitor again; Java monitors are reentrant, so this
				// nested lock cannot block.
				final Set<String> watchedDbs = getDbNames();
				boolean oldWay = false;
				final NativeAccess nAccess = Dispatch.getNativeAccess();

				if(null != nAccess)
				{
					// The native LMBCS encoder is used first; a null result makes the code fall
					// back to the UTF-8 form below.
					byteWatchedList = nAccess.createLMBCSByteArray(watchedDbs);
					
					if(null == byteWatchedList) {
						oldWay = true;
					} // if byteWatchedList is null
					
				} // end if null != nAccess
				
				if((null == nAccess) || oldWay) {
					
					// Build a comma-separated list, then turn each comma into a NUL separator
					final StringBuilder dbList = new StringBuilder();
		
					for (String watchDb: watchedDbs) {
						dbList.append(watchDb);
						// A trailing comma is added after every name, so after the swap each name
						// ends in NUL. For {"a.nsf","b.nsf"} the bytes are "a.nsf\0b.nsf\0". An
						// empty set gives an empty array, not null.
						dbList.append(',');
					}
		
					try {
						byteWatchedList = dbList.toString().getBytes("UTF-8");
					}
					catch (UnsupportedEncodingException e) {
						// Unreachable in practice, since every Java platform must support UTF-8;
						// the platform default charset is the fallback.
						byteWatchedList = dbList.toString().getBytes();
					}

					// Byte 44 is ASCII ','. In UTF-8 that byte never appears inside a multi-byte
					// character, so only the separators are replaced.
					for (int i = 0; i < byteWatchedList.length; i++) {
						if (44 == byteWatchedList[i]) {
							byteWatchedList[i] = 0;
						}
					}
				}// end if null == nAccess
				
			} // end synchronized			
			
		} else {
			
			// A server without watched-list support gets a null list instead of an empty array.
			byteWatchedList = null; 
		}
	}
	
	/*
	 * Returns the byte array of watched DBs, rebuilding it first if it is out of date
	 */
	public byte[] getByteWatchedList() {
		
		// if need rebuild the byte array of watched DBs then we do
		if (isRebuildByteWatchedList) {
			// The flag is cleared before building, so a put or remove during the rebuild sets it
			// again and the next call rebuilds once more.
			isRebuildByteWatchedList = false;
			buildByteWatchedList();
		}
		
		return byteWatchedList;
	}
	
	/**
	 * @return isEmpty
	 */
	public boolean isEmpty() {
		
		boolean isEmpty = false;

		synchronized(db2UsersMap) {
			isEmpty = db2UsersMap.isEmpty();
		}
		
		return isEmpty;
	}

	/**
	 * Returns a set of monitored Database names for this server.
	 * 
	 * @return the monitored database names
	 */
	public Set<String> getDbNames() {
		
		final Set<String> values = new HashSet<String>();
		
		// If 'case-sensitive' database names are enabled, return the
		// set of 'non-lowercased' names.. otherwise return
		// the lowercased names.
		//
		if (Configuration.NTS_PUSH_MONITOR_DB_FILE_PATH_CASE_SENSITIVE.getBoolean()) {
			synchronized(db2UsersMap) {
				values.addAll(db2NonLowerDbMap.values());
			}
		} else {
			synchronized(db2UsersMap) {
				values.addAll(db2UsersMap.keySet());
			}
		}
		return values;
	}

	/**
	 * Returns a set of users names that are monitoring the databases on this server - 
	 * here, only distinct users are returned.
	 * 
	 * @return the distinct user names
	 */
	public Set<String> getUserNames() {
		final Set<String> values = new HashSet<String>();
		synchronized(db2UsersMap) {
			final Iterator<Set<String>> iter = db2UsersMap.values().iterator();
			while( iter.hasNext() ) {
				values.addAll(iter.next());
			} // end while
		}
		return values;
	}

	/**
	 * Returns the number of users - Note that this includes duplicates/users - used in testing the
	 * number of hits from this server.
	 * 
	 * @return the user count, duplicates included
	 */
	public int getUserCount() {
		int userCount = 0;
		synchronized(db2UsersMap) {
			final Iterator<Set<String>> iter = db2UsersMap.values().iterator();
			while( iter.hasNext() ) {
				final Set<String> set = iter.next();
				userCount += set.size();
			} // end while
		}
		return userCount;
	}

	/**
	 * @return the backLevelServer
	 */
	public boolean isBackLevelServer() {
		return backLevelServer;
	}

	/**
	 * Indicates if server is a back-level server - or not... 
	 * 
	 * @param backLevelServer the backLevelServer to set
	 */
	public void setBackLevelServer(boolean backLevelServer) {
		this.backLevelServer = backLevelServer;
	}

	public boolean isTrusted() {
		// Trusted by default until setTrustedServer has been called.
		if(null == this.bIsTrusted)
			return true;
		
		return bIsTrusted.booleanValue();
	}

	public void setTrustedServer(boolean bTrusted) {
		this.bIsTrusted = bTrusted;
	}

	/**
	 * @return the timestamp
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * @param timestamp the timestamp to set
	 */
	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	/**
	 * @return the server
	 */
	public String getServer() {
		return server;
	}

	/**
	 * @param server the server to set
	 */
	public void setServer(String server) {
		this.server = server;
	}
	
	/**
	 * Dumps out the contents of this Data Structure to a string
	 * and returns it... this is mostly useful for debugging.
	 * 
	 * @return String to dump out this data structure.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(4096);
		sb.append("ServerDbsInfo[").append(server).append(", DominoBuildNumber=").append(dominoBuildNumber);
		sb.append(", supportsWatchedList="). append(supportsWatchedList());
		// The trusted flag is only shown outside LotusLive installs
		if(!com.pelrara.sync.util.Configuration.isInstallLotusLive())
		{
			if(null != bIsTrusted)
			{
				sb.append(", isTrustedServer=").append(bIsTrusted);
			}
		}
		sb.append(", ").append(timestamp).append(" (").append(new Date(timestamp));
		sb.append("), backLevel=").append(backLevelServer).append(", ipAddress=").append(ipAddress);
		Set<String> setDBNames = getDbNames();
		sb.append(", DB Names(").append(setDBNames.size()).append(")=");
		sb.append(setDBNames);
		
		sb.append(", DB Map(");
		synchronized(db2UsersMap) {
			sb.append(db2UsersMap.size()).append(")=").append(db2UsersMap);
		}
		
		sb.append(']');
		return(sb.toString());
	}
	
	/**
	 * @return the (numeric) Build Number for the Server or -1 if it can't be determined
	 */
	public int getDominoBuildNumber() {
		// -1 means unknown, so a failed lookup is retried on each call until a number is found.
		if( -1 == dominoBuildNumber )
		{
			setDominoBuildNumber();
		}
		return dominoBuildNumber;
	}
	
	/**
	 * Reads the Domino build number of this server through the native access layer.
	 * The build number is set to -1 if it is missing or not numeric.
	 */
	private void setDominoBuildNumber() {

		// Assumes Dispatch.getNativeAccess() is non-null here, while buildByteWatchedList checks
		// for null.
		final String strDomBuildNumber = Dispatch.getNativeAccess().getRemoteStat(server, "Server", ServerBuildNumber);
		if( ((null != strDomBuildNumber) && (!strDomBuildNumber.isEmpty()))) { 

			try 
			{
				dominoBuildNumber = Integer.parseInt(strDomBuildNumber);
			}
			catch(NumberFormatException numberEx)
			{
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine(
							"com.pelrara.sync.push",
							ServerDBsInfo.class.getSimpleName(),
							"setDominoBuildNumber",
							377, 0,
							"Domino build number for server " + server + " is invalid: '" + strDomBuildNumber + "'", numberEx);
				} // end if
				
				dominoBuildNumber = -1;
			}
		}
		else // invalid number returned from Domino
		{
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine(
						"com.pelrara.sync.push",
						ServerDBsInfo.class.getSimpleName(),
						"setDominoBuildNumber",
						384, 0,
						"Domino build number for server " + server + " is invalid: '" + strDomBuildNumber + "'");
			} // end if
			
			dominoBuildNumber = -1;
		}
	}
	
	/**
	 * Indicates if the server supports the use of the 
	 * "Domino Watched List" PUSH feature, aka "Changed DB List"
	 * 
	 * @return true if the watched list is supported
	 */
	public boolean supportsWatchedList() {
		
		if(com.pelrara.sync.util.Configuration.isInstallLotusLive()) {
			// Lotus Live Servers must always support this ability..
			return true;
		}
		
		// An unknown build number counts as support, so non-Domino setups and failed lookups still
		// get the watched list.
		if( -1 == dominoBuildNumber )
			return true; // Do this so that we don't cause problems
		// in Non-Domino environments
		
		return(Configuration.NTS_PUSH_CHANGEDDB_MINIMUM_BUILDNUMBER
				.getInt() < dominoBuildNumber);
	}
	
	/**
	 * This method returns the IP Address, as a String.
	 * 
	 * @return IP Address as a String and null if unsuccessful.
	 */
	public String getIpAddress() {
		// Have we retrieved the IP Address from Domino yet (necessary because
		// the IP may still be null after retrieval attempt)
		// If we haven't retrieved it yet, then do so now..
		if(!bHaveRetreiveIPAdress )
		{
			// The lookup runs only once, even when it returns null; use setIpAddress to replace
			// the result.
			ipAddress = Dispatch.getNativeAccess().getServerIPAddress(server, false);
			bHaveRetreiveIPAdress = true;
		}
		
		return ipAddress;
	}

	/**
	 * Sets the IP Address and marks it as retrieved.
	 * 
	 * @param ipAddr
	 */
	public void setIpAddress(String ipAddr) {
		this.ipAddress = ipAddr;
		bHaveRetreiveIPAdress = true;
	}
	

	/**
	 * This returns the set of users on this server that want to be notified about some database on this server
	 * 
	 * @return - A set of user names
	 */
	public Set<String> getMonitoredUsers() {
		
		final Set<String> users = new HashSet<String>();
		
		synchronized(db2UsersMap) {
			final Set<String> dbNames = db2UsersMap.keySet();
			Iterator<String> dbIter = dbNames.iterator();
			while( dbIter.hasNext() )
			{
				String dbName = dbIter.next();
				// Gives the same result as getUserNames.
				users.addAll(db2UsersMap.get(dbName));
			}	
		}
		
		return users;
	}

}
