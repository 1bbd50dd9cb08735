/*
 * Keeps, for each user, one entry per Traveler server giving the replica id of that user's mail
 * database on that server, or the invalid marker where that server has no usable replica. Entries
 * live in a shared, synchronized in-memory map keyed by user name and in the TravelerReplicas
 * table. Reads try the map, then the table, then a Domino-side computation in
 * loadTravelerReplicas. That computation writes its result back through updateTravelerReplicaInfo,
 * which reconciles the table rows in one transaction and then replaces the user's map entry. The
 * lookup, validate and refresh methods do nothing, and return empty or false, unless the mail
 * server algorithm requires or prefers local.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.Heartbeat;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.db.queries.TravelerReplicasByAccountId;
import com.pelrara.sync.db.queries.TravelerReplicasDeleteAllSql;
import com.pelrara.sync.db.queries.TravelerReplicasDeleteByAccountAndServerAndReplica;
import com.pelrara.sync.db.queries.TravelerReplicasDeleteUserSql;
import com.pelrara.sync.db.queries.TravelerReplicasInsert;
import com.pelrara.sync.db.queries.TravelerReplicasUpdateReplica;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ClusterData;
import com.pelrara.sync.util.ClusterDataEntry;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.DominoUserMailServer;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import lotus.domino.Database;
import lotus.domino.NotesException;

/**
 * A single instance, reached through getInstance, so every caller and thread shares the same map.
 */
public class TravelerReplicasStore {
	
	/**
	 * Label passed to the entry and exit trace calls.
	 */
	private static final String displayName = "Traveler Replicas";
	
	/**
	 * Keyed by user name, holding that user's list of replica entries. The wrapper locks single
	 * calls, but compound steps, iteration and in-place list edits take the map's own monitor
	 * explicitly. Readers copy a list while holding that lock, so they never see a list half
	 * rewritten by updateTravelerReplicaInfo.
	 */
	private final Map<String, List<TravelerReplicaInfo>> travelerReplicaMap = Collections.synchronizedMap(new HashMap<String,List<TravelerReplicaInfo>>());
	
	/**
	 * Set to true by startup and to false by shutdown.
	 */
	private boolean bIsRunning = false;
	
	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static final TravelerReplicasStore instance = new TravelerReplicasStore();

	public static TravelerReplicasStore getInstance() {
		return instance;
	}

	/**
	 * Always returns true, because the flag is set just before it is returned.
	 */
	public boolean startup() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push", "TravelerReplicasStore", "startup", 88, 0, displayName);


		MainTaskUtil.setInitializationStatusMessage(null, true);

		bIsRunning = true;

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "startup", 91, 0, displayName);

		return (bIsRunning);
	}
	
	/**
	 * msTimeToWait appears only in trace output, and no waiting happens here. Only the in-memory
	 * map is emptied; rows in the TravelerReplicas table are left in place.
	 */
	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push", "TravelerReplicasStore", "shutdown", 102, 0, displayName, "Wait up to " + msTimeToWait + "ms");
	
		bIsRunning = false;
		
		synchronized (travelerReplicaMap) {
			travelerReplicaMap.clear();
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "shutdown", 108, 0, displayName, "Wait up to " + msTimeToWait + "ms", "Elapsed time: "	+ (0) + "ms");
	}
	
	/**
	 * Returns true when the set of server ids from TravelerServerInfo differs from the server ids
	 * in the user's stored entries, or when they match but no entry has a usable replica id. It
	 * reads with bFetchFromDomino false, so only the map and the table are consulted. With no
	 * stored rows the stored set is empty, so any known server forces a refresh. Example: servers
	 * {1,2} with stored entries for 1 and 2, both invalid, gives equal sets but no usable replica,
	 * so the result is true.
	 */
	public boolean validateReplicasForUser(final String userName) throws PersistenceException {

		boolean refreshNeeded = false;

		if (Configuration.isMailServersAlgorithmRequiresLocal() || Configuration.isMailServersAlgorithmPrefersLocal()) {
			
			// Sets are compared, so the order and any repeats of server ids do not matter.
			Set<Long> tsiServers = new HashSet<Long>();
			for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
				tsiServers.add(tsi.getLid());
			}
			
			Set<Long> replicaServers = new HashSet<Long>();
			for (TravelerReplicaInfo tri : getTravelerReplicaInfoForUser(userName, null, false)) {
				replicaServers.add(tri.getServerId());
			}

			// Set.equals compares contents. Stored {1} against known {1,2} is unequal, so a
			// refresh is needed.
			refreshNeeded = !replicaServers.equals(tsiServers);
			if (!refreshNeeded)	{
				// We have matched on server.. make sure at least one replica has a entry
				boolean isAnyReplicaFound = false;
				for (TravelerReplicaInfo tri : getTravelerReplicaInfoForUser(userName, null, false)) {
					// A null replica id counts as missing, just like the invalid marker.
					if ((null != tri.replicaId) && !TravelerReplicaInfo.INVALID_REPLICA_ID.equals(tri.replicaId)) {
						isAnyReplicaFound = true;
						break;
					}
				}
				if (!isAnyReplicaFound) {
					refreshNeeded = true;
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.push", "TravelerReplicasStore", "validateReplicasForUser", 166, 0,
								"Refresh of Traveler replica store required.  None of the " + replicaServers.size() + " Traveler servers are known to have a replica.");
					}

				}
			} else if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.push", "TravelerReplicasStore", "validateReplicasForUser", 145, 0,
						"Refresh of Traveler replica store required.  TravelerServerInfo list(" + tsiServers.size() + ")=" + tsiServers + 
						" does not match the current known replica servers(" + replicaServers.size() + ")=" + replicaServers);
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "validateReplicasForUser", 172, 0, "refreshNeeded=" + refreshNeeded);
		}
		return refreshNeeded;
	}
	
	/**
	 * The DB info is resolved before the cache entry is dropped, so the rebuild has its input
	 * ready. Only the map entry is cleared. Stale table rows are removed later by the
	 * reconciliation in updateTravelerReplicaInfo. Returns an empty list when the algorithm is
	 * neither requires-local nor prefers-local.
	 */
	public List<TravelerReplicaInfo> refreshTravelerReplicaInfoForUser(String userName) throws PersistenceException {
		List<TravelerReplicaInfo> refreshedReplicas = new ArrayList<TravelerReplicaInfo>();
		
		if ((Configuration.isMailServersAlgorithmRequiresLocal() || Configuration.isMailServersAlgorithmPrefersLocal())) {
			// Get the DBInfo so we have the DB handy
			DominoDBInfo dbInfo = getDBInfo(userName);
			
			clearTravelerReplicaCacheForUser(userName);
	
			// Rebuild entries in DB and Map
			refreshedReplicas = loadTravelerReplicas(dbInfo);
			
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "refreshTravelerReplicaInfoForUser", 195, 0, refreshedReplicas);
			}
		}
		return refreshedReplicas;
	}
	
	/**
	 * Only the in-memory entry is removed. The next lookup falls through to the table.
	 */
	public void clearTravelerReplicaCacheForUser(String userName) {
		synchronized (travelerReplicaMap) {
			travelerReplicaMap.remove(userName);
		}
	}
	
	/**
	 * Drops every user's cached list. Table rows are untouched.
	 */
	public void clearTravelerReplicaCache() {
		synchronized (travelerReplicaMap) {
			travelerReplicaMap.clear();
		}
	}

	/**
	 * The map entry is removed before the table rows, so a lookup in between cannot put the old
	 * rows back into the cache from memory. It could still reload them from the table until the
	 * delete runs.
	 */
	public void clearTravelerReplicaInfoForUser(String userName) throws PersistenceException {
		// Blast it from the map first
		clearTravelerReplicaCacheForUser(userName);

		// Now blast it from the database
		final long accountId = UserCacheManager.getInstance().getAccountId(userName);
		TravelerReplicasDeleteUserSql deleteUserSql = new TravelerReplicasDeleteUserSql(accountId);
		TransactionManager.execute(deleteUserSql, false, true);

	}
	
	/**
	 * The whole-store counterpart of clearTravelerReplicaInfoForUser: the map is emptied first,
	 * then every table row is deleted.
	 */
	public void clearTravelerReplicaInfo() throws PersistenceException {
		clearTravelerReplicaCache();
		TravelerReplicasDeleteAllSql deleteAllSql = new TravelerReplicasDeleteAllSql();
		TransactionManager.execute(deleteAllSql, false, true);
	}

	/**
	 * Public entry point that allows a Domino fetch. The DB info is resolved lazily only if the
	 * map and the table have nothing.
	 */
	public List<TravelerReplicaInfo> getTravelerReplicaInfoForUser(String userName) throws PersistenceException {
		return getTravelerReplicaInfoForUser(userName, null, true);
	}
	
	/**
	 * Same as the user-name form, but uses a DB info the caller already has, so no user lookup is
	 * needed.
	 */
	public List<TravelerReplicaInfo> getTravelerReplicaInfoForUser(DominoDBInfo dbInfo) throws PersistenceException {
		return getTravelerReplicaInfoForUser(dbInfo.getTravelerUser(), dbInfo, true);
	}
	
	/**
	 * Tries three sources in order: the cached list, then the table rows for the user's account
	 * id, then, when bFetchFromDomino is true, loadTravelerReplicas. Only the table path stores
	 * into the map here; the Domino path stores through updateTravelerReplicaInfo. The returned
	 * list is always a new list, so callers may change it without touching the cache.
	 */
	protected List<TravelerReplicaInfo> getTravelerReplicaInfoForUser(String userName, DominoDBInfo dbInfo, final boolean bFetchFromDomino) throws PersistenceException {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.push", "TravelerReplicasStore", "getTravelerReplicaInfoForUser", 277, 0, "userName=" + userName, "bFetchFromDomino=" + bFetchFromDomino, "dbInfo=" + dbInfo);
		
		DominoDBInfo workingDbInfo = dbInfo;

		boolean isFromCache = false;
		boolean isFromDB = false;
		boolean isFromDomino = false;
		// A fresh list per call, separate from any list held in the map.
		List<TravelerReplicaInfo> replicaInfo = new ArrayList<TravelerReplicaInfo>();
		
		if ((Configuration.isMailServersAlgorithmRequiresLocal() || Configuration.isMailServersAlgorithmPrefersLocal())) {

			// Pull from cached map
			synchronized(travelerReplicaMap) {
				List<TravelerReplicaInfo> replicas = travelerReplicaMap.get(userName);
				if (null != replicas) {
					isFromCache = true;
					// Copied while the lock is held, because updateTravelerReplicaInfo clears and
					// refills cached lists in place.
					replicaInfo.addAll(replicas);
				}
			}

			// An empty cached list is treated like a missing one and falls through to the table.
			if (replicaInfo.isEmpty()) {
				// Pull from TravelerReplicas
				long accountId = UserCacheManager.getInstance().getAccountId(userName);
				List<TravelerReplicasByAccountId.ResultRow> results = null;
				// An account id of -1 skips the query, so results stays null and the Domino path
				// is taken.
				if (-1 != accountId) {
					results = TravelerReplicasByAccountId.getArrayList(accountId);
				}
	
				if ((null == results) || results.isEmpty()) {
					// Pull from Domino mail server fields + ClusterData
					if (bFetchFromDomino) {
						if (null == workingDbInfo) {
							workingDbInfo = getDBInfo(userName);
						}
						// If the DB info is not set, the method returns an empty list and caches
						// nothing, so the next call repeats every lookup.
						if (workingDbInfo.isSet()) {
							isFromDomino = true;
							replicaInfo = loadTravelerReplicas(workingDbInfo);
						}
					}
					// (else no results from DB, DominoDBInfo or DominoDBInfo is not loaded)
				}
				else {
					isFromDB = true;

					// Result rows are stored directly, as they are TravelerReplicaInfo values.
					replicaInfo.addAll(results);
					// The map gets its own list, so changes the caller makes to the returned list
					// never reach the cache.
					List<TravelerReplicaInfo> replicaInfoForMap = new ArrayList<TravelerReplicaInfo>();
					replicaInfoForMap.addAll(results);
					synchronized (travelerReplicaMap) {
						travelerReplicaMap.put(userName, replicaInfoForMap);
					}
				}
				
			} // (else cached entries)
		}
		
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "getTravelerReplicaInfoForUser", 340, 0, "from="
				+ ((isFromCache) ? "cache" : (isFromDB) ? "DB" : (isFromDomino) ? "Domino" : "N/A"), "replicaInfo(" + replicaInfo.size() + ")=" + replicaInfo);

		return replicaInfo;
	}
	
	/**
	 * Computes one entry per known server and then persists it. With a SaaS mail server and
	 * request load balancing, an entry gets the replica id only for servers listed among the
	 * user's mail servers. Otherwise it uses ClusterData together with probes of each server. An
	 * invalid replica id produces an empty list, which updateTravelerReplicaInfo turns into
	 * deleting the user's rows and map entry.
	 */
	private List<TravelerReplicaInfo> loadTravelerReplicas(DominoDBInfo dbInfo) throws PersistenceException {
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "TravelerReplicasStore", "loadTravelerReplicas", 354, 0, "dbInfo=" + dbInfo);
		}
		
		List<TravelerReplicaInfo> trInfoList = new ArrayList<TravelerReplicaInfo>();
		long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
		
		if (Configuration.isSaasMailServer() && Configuration.isLoadBalancingAlgorithmRequest()) {

			// The replica id is resolved from the DB info first, then from the user cache, then by
			// opening the database by server and path.
			String replcaIdStr = dbInfo.getReplicaId();
			if ((null == replcaIdStr) || TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replcaIdStr)) {
				replcaIdStr = UserCacheManager.getInstance().getReplicaId(dbInfo.getTravelerUser());
			}
	
			if ((null == replcaIdStr) || TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replcaIdStr)) {
				// A failed open sets the cached DB usable time to 0, and the replica id stays
				// unresolved, so no entries are built.
				Database db = Dispatch.getDispatchThreadData().getDatabaseNoFailover(dbInfo.getServer(), dbInfo.getPath(), true, NativeAccess.useUserSession(dbInfo.getLoginUserCN()));
				if (null == db) {
					// Mark dbInfo in cache as unusable and move on
					UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
				}
				else {
					try {
						// A database that is not in service only has its cached usable time set to
						// 0; its replica id is still read below.
						if (!db.isInService()) {
							// Mark dbInfo in cache as unusable and move on
							UserCacheManager.getInstance().setDBUsableTime(dbInfo.getTravelerUser(), 0);
						}
					} catch (NotesException notesEx) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.push", "TravelerReplicasStore", "loadTravelerReplicas", 386, 0, "Exception checking isInService for dbInfo=" + dbInfo, notesEx);
						}
					}
					try {
						replcaIdStr = db.getReplicaID();
					} catch (NotesException notesEx) {
						if (XLog.isLoggable(XLog.SEVERE)) {
							XLog.zIMPLerror("com.pelrara.sync.push", "TravelerReplicasStore", "loadTravelerReplicas", 395, 0, "Exception on getting replica Id for dbInfo=" + dbInfo, notesEx);
						}
					}
				}
			}

			// Example: servers A (lid 1) and B (lid 2), with the user's mail servers listing only
			// B and replica R, give (1, account, invalid) and (2, account, R).
			if ((null != replcaIdStr) && !TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replcaIdStr)) {
				// Check the dbInfo mail server fields to setup correct serverId/replicaId mapping
				for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
					// Start with the invalid replica ID and only use the fetched one if the server is one of the user's mail servers
					
					String serverName = StringUtil.normalizeCanonicalAddress(tsi.getName());
					String workingReplica = TravelerReplicaInfo.INVALID_REPLICA_ID;
					List<DominoUserMailServer> mailServers = dbInfo.getMailServers();
					for (DominoUserMailServer mailServer : mailServers) {
						// Both names are normalized as canonical addresses and compared without
						// regard to case.
						if (StringUtil.normalizeCanonicalAddress(mailServer.getServerName()).equalsIgnoreCase(serverName)) {
							// Found match, we can now use the replica for this server entry
							workingReplica = replcaIdStr;
							break;
						}
					}
					trInfoList.add(new TravelerReplicaInfo(tsi.getLid(), accountId, workingReplica));

				}
			}

		}
		else {
			DispatchThreadData dtData = Dispatch.getDispatchThreadData();
			// This branch relies on ClusterData for the replica id; an invalid id leaves the list
			// empty.
			String replicaId = ClusterData.getReplicaId(dbInfo, true);
			if (!TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId)) {
				// Based on the ReplicaId, work our way back through ClusterData to see if the replicaId is found and we can point that TVLR server to our serverId

	
				Collection<TravelerServerInfo> tsiCollection = TravelerServerInfo.getServers();
				if (!tsiCollection.isEmpty()) {
					List<TravelerReplicaInfo> currentTRInfos = null;
					for (TravelerServerInfo tsi : tsiCollection) {
						String workingServerName = tsi.getName();
						// Under requires-local, remote servers are not probed by opening the
						// database, unless running under JUnit.
						boolean isReqLocalPreventingDBCheck = 
								Configuration.isMailServersAlgorithmRequiresLocal() && !tsi.isLocalServer() && !MainTaskUtil.runningJunit;
						
						Database db = isReqLocalPreventingDBCheck ? null : dtData.getDatabaseByReplicaNoFailover(workingServerName, replicaId);
						
						String newReplicaId = replicaId;
						if (null == db) {
							// Have two possible cases:
							// 1. We don't have the replica for the TVLR server due to it indeed not being loaded.
							// 2. We didn't check it because we want to requires local and it's not local (indeterminate).
							// ClusterData is only checked when the TVLR server is not known to be alive.
							boolean bServerAlive = !isReqLocalPreventingDBCheck && tsi.isAlive();
							if (bServerAlive) {
								DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(workingServerName);
								bServerAlive = 0 == pingInfo.getStatus();
							}
							if (bServerAlive) {
								newReplicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
							}
							else {
								if (null == currentTRInfos) {
									// We only want to pull this as we need it
									currentTRInfos = getTravelerReplicaInfoForUser(dbInfo.getTravelerUser(), dbInfo, false);
								}

								// We will unset the replica to invalid and then try to reset it by checking clusterdata further down
								newReplicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
								// The replica id is restored only if some ClusterData entry names
								// a server with the same lid as this one.
								Set<ClusterDataEntry> setClusterDataEntry = ClusterData.getReplicaInfoFromDomino(dbInfo); 
								if (null != setClusterDataEntry) {
									// Loop on each Clusterdata entries
									for (ClusterDataEntry cde : setClusterDataEntry) {
										TravelerServerInfo tsiCDE = TravelerServerInfo.findServerByName(cde.getServerName());
										if ((null != tsiCDE) && (tsi.getLid() == tsiCDE.getLid())) {
											newReplicaId = replicaId;
											break;
										}
									}

								}
							}
						}
						trInfoList.add(new TravelerReplicaInfo(tsi.getLid(), accountId, newReplicaId));
					}
				}
				else {
					// With no known servers, a single entry is made for the local server's lid. It
					// is valid only if the database opens locally by replica id, with an empty
					// server name.
					Database db = dtData.getDatabaseByReplicaNoFailover("", replicaId);
					TravelerReplicaInfo trInfo = new TravelerReplicaInfo(Heartbeat.getInstance().getServerLid(), accountId, (null == db) ? TravelerReplicaInfo.INVALID_REPLICA_ID : replicaId);
					trInfoList.add(trInfo);
				}
			}
		}
		
		// Update the db and map
		updateTravelerReplicaInfo(dbInfo, trInfoList);
		
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "loadTravelerReplicas", 511, 0, "TrInfoList=" + trInfoList);
		}
		return trInfoList;
	}
	
	/**
	 * Runs the table reconciliation in a transaction, then makes the map match trInfoList: an
	 * empty list removes the user's entry, otherwise the cached list is replaced. A
	 * PersistenceException inside the runnable is logged there and the map is still updated. One
	 * thrown by runInTransaction itself skips the map update.
	 */
	private void updateTravelerReplicaInfo(final DominoDBInfo dbInfo, final List<TravelerReplicaInfo> trInfoList) {
		Runnable runnable = new Runnable() { 
			public void run() {
				try {
					final long accountId = UserCacheManager.getInstance().getAccountId(dbInfo.getTravelerUser());
					// Without an account id, no rows can be keyed, so the table is left as it is.
					// The map is still updated afterwards.
					if (-1 == accountId) {
						if (XLog.isLoggable(XLog.INFO)) {
							XLog.zIMPLinfo("com.pelrara.sync.push", "TravelerReplicasStore", "run", 538, 0, "Cannot update local TravelerReplica entries because accountId is invalid for dbInfo=" + dbInfo, new Exception("Check Caller"));
						}
					}
					else {
						if ((null == trInfoList) || trInfoList.isEmpty()) {
							// An empty computed list removes every table row and the map entry for
							// the user.
							clearTravelerReplicaInfoForUser(dbInfo.getTravelerUser());
						}
						else {
							// Load the replicas in the DB
							List<TravelerReplicaInfo> replicasInDb = TravelerReplicaInfo.getTravelerReplicaInfoList(TravelerReplicasByAccountId.getArrayList(accountId));
							for (final TravelerReplicaInfo tri : trInfoList) {
								// First handle any existing replicas
								int index = replicasInDb.indexOf(tri);
								if (0 > index) {
									// Not found, check insert
									int updateCount = 0;
									try {
										TravelerReplicasInsert.execute(tri.getServerId(), tri.getAccountId(), tri.getReplicaId());
										updateCount = 1;
									}
									catch (PersistenceException persistenceEx) {
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.push", "TravelerReplicasStore", "run", 569, 0, persistenceEx.toString(), persistenceEx);
										}
										// Try to get the result
										List<TravelerReplicasByAccountId.ResultRow> results = TravelerReplicasByAccountId.getArrayList(tri.getAccountId());
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.push", "TravelerReplicasStore", "run", 572, 0, "serverId=" + tri.getServerId() +
													", acctId=" + tri.getAccountId() + ", replicaId='" + tri.getReplicaId() + "'");
										}
										if (XLog.isLoggable(XLog.FINEST)) {
											XLog.zIMPLfinest("com.pelrara.sync.push", "TravelerReplicasStore", "run", 574, 0, "results=" + results);
										}
									}

									// The update runs only when the insert threw.
									if (updateCount == 0) {
										// Perform the update
										updateCount = TravelerReplicasUpdateReplica.execute(tri.getServerId(), tri.getAccountId(), tri.getReplicaId());
									}

								}
								else {
									// We found the replica. Remove it from the list so we don't blast it away
									replicasInDb.remove(index);
								}
							}
							
							// If we have any entries left in the list, they are stale.. remove them now
							for (TravelerReplicaInfo tri : replicasInDb) {
								if (XLog.isLoggable(XLog.FINE)) {
									XLog.zIMPLfine("com.pelrara.sync.push", "TravelerReplicasStore", "run", 593, 0, "Removing stale replica for user from TravelerReplicas");
								}
								TravelerReplicasDeleteByAccountAndServerAndReplica.execute(tri.accountId, tri.serverId, tri.replicaId);
							}
						}
					}
					
				} catch (PersistenceException e1) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.push", "TravelerReplicasStore", "run", 608, 0, "Unable to clear the Traveler Replica info for a user due to a PersistenceException." + e1);
					}
				}
				
			}
		};

		// Wrap this in transaction
		try {
			TransactionManager.runInTransaction(runnable, false);
			// Reset the map
			synchronized(travelerReplicaMap) {
				// Mirrors the table result: an empty list removes the user's cache entry.
				if ((null == trInfoList) || trInfoList.isEmpty()) {
					travelerReplicaMap.remove(dbInfo.getTravelerUser());
				}
				else {
					// An existing cached list is refilled in place under the lock, so any holder
					// of that list object sees the new contents.
					List<TravelerReplicaInfo> replicaInfoFromMap = travelerReplicaMap.get(dbInfo.getTravelerUser());
					if (null != replicaInfoFromMap) {
						replicaInfoFromMap.clear();
					}
					else {
						replicaInfoFromMap = new ArrayList<TravelerReplicaInfo>();
						travelerReplicaMap.put(dbInfo.getTravelerUser(), replicaInfoFromMap);
					}
					replicaInfoFromMap.addAll(trInfoList);
				}
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.INFO)) {
				XLog.zIMPLinfo("com.pelrara.sync.push", "TravelerReplicasStore", "updateTravelerReplicaInfo", 642, 0, e);
			}
		}

	}
	
	/**
	 * The user cache is tried first. On a miss, a new DominoDBInfo is filled by lookupUser. The
	 * result is never null.
	 */
	private DominoDBInfo getDBInfo(String userName) {
		
		DominoDBInfo dbInfo = UserCacheManager.getInstance().getDBInfo(userName);
		if (null == dbInfo) {
			dbInfo = new DominoDBInfo();
			
			Dispatch.getNativeAccess().lookupUser(userName, true, dbInfo, true, false, true, "TravelerReplicasStore");
		}
		
		return dbInfo;
	}

	/**
	 * Returns true when the user's replica is usable on this server. A failed user lookup (return
	 * code not 0) or an invalid ClusterData replica id gives false. Otherwise a stored entry for
	 * the local server lid with a non-empty valid replica id gives true. Failing that, the
	 * database must open locally by replica id. The stored-entry lookup may compute and persist
	 * entries as a side effect.
	 */
	public boolean isLocalReplica(String userName) throws PersistenceException {
		
		long timeStart = System.currentTimeMillis();
		
		boolean bIsLocal = false;
		
		// Reverse check. If we can get this DB as the replica we've stored for this user, then
		// then we are the replica.  If not... well then we aren't.
		DominoDBInfo dbInfo = getDBInfo(userName);
		
		String replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
		if (0 == dbInfo.getLookupReturnCode()) {

			replicaId = ClusterData.getReplicaId(dbInfo, true);
			boolean bReplicaFound = false;
			if (!TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId)) {
				
				List<TravelerReplicaInfo> replicaInfo = getTravelerReplicaInfoForUser(userName);
				if (!replicaInfo.isEmpty()) {
					// look for local machine ID to see if we are a hit
					long localServerId = Heartbeat.getInstance().getServerLid();
					for (TravelerReplicaInfo trInfo : replicaInfo) {
						if (trInfo.getServerId() == localServerId) {
							String _replicaId = trInfo.getReplicaId();
							if (!((null == _replicaId) || _replicaId.isEmpty() || TravelerReplicaInfo.INVALID_REPLICA_ID.equals(_replicaId))) {
								bReplicaFound = true;
								break;
							}
						}
					}
				}

				if (!bReplicaFound) {
					// No valid stored replica for this server; check whether the database can be opened locally by replica ID
					Database db = Dispatch.getDispatchThreadData().getDatabaseByReplicaNoFailover("", replicaId);
					if (null == db) {
						// If this system can't load the db by local replicaId, we are not the replica;
						// mark db as not usable
						replicaId = TravelerReplicaInfo.INVALID_REPLICA_ID;
						// A failed local open also sets the cached DB usable time to 0 for this
						// user.
						UserCacheManager.getInstance().setDBUsableTime(userName, 0);
					}
				}
			}
		}

		bIsLocal = !TravelerReplicaInfo.INVALID_REPLICA_ID.equals(replicaId);

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "TravelerReplicasStore", "isLocalReplica", 721, 0, bIsLocal, (System.currentTimeMillis()-timeStart)+"ms");
		}
		
		return bIsLocal;
	}


	/**
	 * Header lines printed before the records in the status output.
	 */
	protected void printSummary(AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("Description: Each Traveler server known to the system and its local replica for user's mail files.");
		tellCmd.printMessage("-- TravelerReplicaInfo --");
	}

	/**
	 * Prints a tab, the key, two spaces, then the entry's own text, or the text null when the
	 * entry is missing.
	 */
	protected void printRecord(AbstractAddinCommand tellCmd, final String userName, final TravelerReplicaInfo travelerReplicaInfo) {
		if (null == travelerReplicaInfo) 
			tellCmd.printMessage("null");
		else {
			StringBuilder sb = new StringBuilder();
			sb.append("\t");
			sb.append(userName);
			sb.append("  ");
			sb.append(travelerReplicaInfo.toString());
			tellCmd.printMessage(sb.toString());
		}
	}

	
	/**
	 * Holds the map lock for all of the output, so the count and the records agree, though other
	 * map users wait meanwhile. Keys are copied into a TreeSet so users print in sorted order,
	 * each followed by all of its entries.
	 */
	public void printStatus(AbstractAddinCommand tellCmd) {

		synchronized (travelerReplicaMap) {
			tellCmd.printMessage("Record Count (" + new Date() + "): " + travelerReplicaMap.size());
			tellCmd.flushOutputStream();
			Set<String> keys = new TreeSet<String>(travelerReplicaMap.keySet());
			for (String travelerServer : keys) {
				for (TravelerReplicaInfo travelerReplicaInfo : travelerReplicaMap.get(travelerServer)) {
					printRecord(tellCmd, travelerServer, travelerReplicaInfo);
				}
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Locked so the map's toString does not iterate it while another thread changes it.
		synchronized (travelerReplicaMap) {
			sb.append(travelerReplicaMap);
		}
		return sb.toString();
	}

	

	
}
