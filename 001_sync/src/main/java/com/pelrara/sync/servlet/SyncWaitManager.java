package com.pelrara.sync.servlet;

import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.ActiveSyncDTD;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.util.ThreadPool;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * This singleton manages all ActiveSync device requests that are waiting for
 * changes, per the Sync Wait period requested by the device.  Expired
 * requests trigger a NO CHANGES response.
 */
public class SyncWaitManager {

	private static final String SYNC_WAIT_MANAGER_DELAY_QUEUE_NAME = "SyncWaitMgr-DelQ";

	SyncWaitManagerRunnable swmRunnable = null;

	
	/**
	 * Key=User ID, Value=Map of Device IDs where Key=Device ID, Value=Set of
	 * NTSServletRequestSerializable objects.
	 */
	Map< String, Map<String, Set<NTSServletRequestSerializable> > > mapSyncsWaiting
		= new HashMap< String, Map<String, Set<NTSServletRequestSerializable> > >();

	
	/**
	 * Singleton construction.
	 */
	private static final SyncWaitManager instance = new SyncWaitManager();
	private SyncWaitManager() { }
	public static SyncWaitManager getInstance() { return instance; }

	
	public void startup() {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","SyncWaitManager","startup",64,0);

		MainTaskUtil.setInitializationStatusMessage(null, true);	// mark the main task initialization status as true
		
		// A second startup replaces the running runnable, waiting up to 10 seconds for the old one
		// to stop.
		if (null != swmRunnable)
			swmRunnable.shutdown(10000L);
			
		swmRunnable = new SyncWaitManagerRunnable();
		swmRunnable.startup();
		// Run the delay queue on the thread pool
		ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_DELQ, null, null, "SyncWaitManager",
									 null, false, swmRunnable, null, null);
		
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncWaitManager","startup",74,0);
	}
	
	
	public void shutdown(long msTimeToWait) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","SyncWaitManager","shutdown",86,0,
					("Wait up to " + msTimeToWait + "ms") );
		
		long timeStart = System.currentTimeMillis();
		
		synchronized (mapSyncsWaiting) {
			// Clearing the map first makes any request still on the delay queue fail the validity
			// check if it is dequeued before the runnable stops.
			mapSyncsWaiting.clear();
		}
		
		if (null != swmRunnable) {
			swmRunnable.shutdown(msTimeToWait);
			swmRunnable = null;
		}
		
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncWaitManager","shutdown",97,0,
					("Wait up to " + msTimeToWait + "ms"), ("Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms") );
	}
	
	
	public void printStatus(AbstractAddinCommand tellCmd) {
		if (null != swmRunnable)
			swmRunnable.printStatus(tellCmd);
	}


	public void enqueueSyncRequest(NTSServletRequestSerializable sReq, long timeout) {
		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.servlet","SyncWaitManager","enqueueSyncRequest",125,0,
					("userId=" + sReq.userId),
					("deviceId=" + sReq.deviceId),
					("collectionId=" + sReq.collectionId),
					("timeout=" + timeout) );

		// When not started or already shut down, requests are silently not queued and
		// removeSyncRequests returns an empty set.
		if (null != swmRunnable) {
			Map<String, Set<NTSServletRequestSerializable>> mapSyncsWaitingUser = null;
			// The outer map lock is held until the request is in the user map, so a removal path
			// (which takes the user map lock and only then, after releasing it, the outer one) can
			// not drop this user map from the outer map between its lookup and the add; no path
			// takes the outer lock while holding a user map lock, so this order cannot deadlock.
			synchronized (mapSyncsWaiting) {
				mapSyncsWaitingUser = mapSyncsWaiting.get(sReq.userId);
				if (null == mapSyncsWaitingUser) {
					mapSyncsWaitingUser = new HashMap<String, Set<NTSServletRequestSerializable>>();
					mapSyncsWaiting.put(sReq.userId, mapSyncsWaitingUser);
				}
			
				// First, enqueue it in the main sync wait map
				synchronized (mapSyncsWaitingUser) {
					Set<NTSServletRequestSerializable> setRequests = mapSyncsWaitingUser.get(sReq.deviceId);
					if (null == setRequests) {
						setRequests = new HashSet<NTSServletRequestSerializable>();
						mapSyncsWaitingUser.put(sReq.deviceId, setRequests);
					}				
					setRequests.add(sReq);
				}
			}
			
			// Then, enqueue it on the delay queue
			swmRunnable.removeObject(sReq);
			swmRunnable.enqueueObject(timeout, sReq);
		}
	}
	
	
	public Set<NTSServletRequestSerializable>
			removeSyncRequests(String userId, String deviceId, Set<String> setCollectionIds) {

		// Always non-null; empty when nothing matched or the manager is not running.
		Set<NTSServletRequestSerializable> resultSet = new HashSet<NTSServletRequestSerializable>();
		
		if (null != swmRunnable) {
			Map<String, Set<NTSServletRequestSerializable>> mapSyncsWaitingUser = null;
			synchronized (mapSyncsWaiting) {
				mapSyncsWaitingUser = mapSyncsWaiting.get(userId);
			}

			if (null != mapSyncsWaitingUser) {
				// First, remove it from the main sync wait map
				boolean isMapSyncsWaitingUserEmpty = false;
				synchronized (mapSyncsWaitingUser) {
					Set<String> keys = new HashSet<String>();
					// A null deviceId selects every device of the user; the keys are copied so the
					// user map can be changed while walking them.
					if (null == deviceId)
						keys.addAll(mapSyncsWaitingUser.keySet());
					else
						keys.add(deviceId);
					Iterator<String> iterKeys = keys.iterator();
					while (iterKeys.hasNext()) {
						String key = iterKeys.next();
						Set<NTSServletRequestSerializable> setRequests = mapSyncsWaitingUser.remove(key);
						if (null != setRequests) {
							Iterator<NTSServletRequestSerializable> iter = setRequests.iterator();
							while (iter.hasNext()) {
								NTSServletRequestSerializable sReq = iter.next();
								// A request may cover several collections joined by "-", e.g.
								// "5-7"; it matches if any one of them is in setCollectionIds.
								String[] collectionIdArr = sReq.collectionId.split("-");
								for (int i=0; i<collectionIdArr.length; i++) {
									// Add it to the result set iff the collection ID matches this request (or all requests for this device)
									if ( (null == setCollectionIds) || setCollectionIds.isEmpty()
											|| setCollectionIds.contains(collectionIdArr[i]) ) {
										swmRunnable.removeObject(sReq);
										resultSet.add(sReq);
										// Removed through the iterator because the set is being
										// walked; the request also leaves the delay queue so its
										// timeout never fires.
										iter.remove();
										break;
									}
								}
							}
							// Emptied device sets are left out of the user map.
							if (!setRequests.isEmpty()) {
								mapSyncsWaitingUser.put(key, setRequests);
							}
						}
					}
					isMapSyncsWaitingUserEmpty = mapSyncsWaitingUser.isEmpty();
				}
				
				if (isMapSyncsWaitingUserEmpty) {
					// This user has no more sync waiting requests, so remove their map from the main map. 
					synchronized (mapSyncsWaiting) {
						// This is synchronized again, after the above synch, to avoid deadlocks!
						mapSyncsWaitingUser = mapSyncsWaiting.remove(userId);
						// The user map was found empty under its own lock, but an enqueue that
						// fetched it before this removal may have added a device since; such a map
						// is put back so its request is not orphaned.
						if ( (null != mapSyncsWaitingUser) && !mapSyncsWaitingUser.isEmpty() ) {
							// Someone is waiting in an enqueue request, so we need to add it back
							mapSyncsWaiting.put(userId, mapSyncsWaitingUser);
						}
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLexiting("com.pelrara.sync.servlet","SyncWaitManager","removeSyncRequests",251,0,
					("userId=" + userId),
					("deviceId=" + deviceId),
					("setCollectionIds=" + setCollectionIds),
					("resultSet size=" + resultSet.size()) );
		
		return resultSet;
	}

	

	/**
	 * Delay queue whose expired entries are answered with a no-changes Sync response, unless the
	 * request was already removed from mapSyncsWaiting.
	 */
	final class SyncWaitManagerRunnable extends DelayQueueDequeueRunnable {


		public SyncWaitManagerRunnable() {
			super(SYNC_WAIT_MANAGER_DELAY_QUEUE_NAME);
		}

		@Override
		public void run() {
			// Set the thread name to aid in debugging
			Thread.currentThread().setName(Thread.currentThread().getName() + "[SyncWaitMgr]");
			super.run();
		}


		@Override
		public void processDequeuedObject(Object obj) {

			// The outer catch keeps one failing request from ending the dequeue loop.
			try {
				// The first thing that we do is remove this request from the
				// hierarchy in the main map, since this timeout is now
				// responding to the client.  If we can't find it (e.g., because
				// removeSyncRequests removed the user) then it may have been
				// responded to elsewhere, so we ignore everything.
				NTSServletRequestSerializable sReq = (NTSServletRequestSerializable) obj;
				XLog.setLoggingContext(sReq.userId, sReq.deviceId);
				
				boolean bRequestStillValid = false;
				Map<String, Set<NTSServletRequestSerializable>> mapSyncsWaitingUser = null;
				synchronized (mapSyncsWaiting) {
					mapSyncsWaitingUser = mapSyncsWaiting.get(sReq.userId);
				}
				
				if (null != mapSyncsWaitingUser) {
					// First, remove it from the main sync wait map
					boolean isMapSyncsWaitingUserEmpty = false;				
					synchronized (mapSyncsWaitingUser) {
						// The device's set is removed and put back only if non-empty, so an
						// emptied set never stays in the user map; removeSyncRequests follows the
						// same rule, which lets the user-map emptiness check below mean no device
						// has a waiting request.
						Set<NTSServletRequestSerializable> setRequests = mapSyncsWaitingUser.remove(sReq.deviceId);
						if (null != setRequests) {
							// The return value is the validity test: false means
							// removeSyncRequests, shutdown or a newer enqueue of an equal request
							// already took it out, so no timeout response is sent for it.
							bRequestStillValid = setRequests.remove(sReq);
							if (!setRequests.isEmpty()) {
								mapSyncsWaitingUser.put(sReq.deviceId, setRequests);
							}
						}
						isMapSyncsWaitingUserEmpty = mapSyncsWaitingUser.isEmpty();
					}				
					
					if (isMapSyncsWaitingUserEmpty) {
						// This user has no more sync waiting requests, so remove their map from the main map.
						synchronized (mapSyncsWaiting) {
							// This is synchronized again, after the above synch, to avoid deadlocks!
							mapSyncsWaitingUser = mapSyncsWaiting.remove(sReq.userId);
							// Same race as in removeSyncRequests: an enqueue holding this user map
							// may have filled it after the emptiness check, so a non-empty map is
							// restored.
							if ( (null != mapSyncsWaitingUser) && !mapSyncsWaitingUser.isEmpty() ) {
								// Someone is waiting in an enqueue request, so we need to add it back
								mapSyncsWaiting.put(sReq.userId, mapSyncsWaitingUser);
							}
						}
					}
				}
				
				
				if (!bRequestStillValid) {
					if (XLog.isLoggable(XLog.FINEST))
						XLog.zIMPLfinest("com.pelrara.sync.servlet","SyncWaitManager$SyncWaitManagerRunnable","processDequeuedObject",382,0,
								"Request was no longer in the map, so it is outdated and will be ignored"
								);
					return;
				} 
					
				// Instantiate the response object, and apply the request's
				// pre-parsed information.
				NTSServletResponseSerializable sRes = new NTSServletResponseSerializable(sReq);				
				sRes.connectionKey = ConnectionManager.calculateConnectionKey(sReq.userId, sReq.deviceId,
						sReq.deviceType, sReq.requestAction, sReq.command, sReq.collectionId, sReq.clientId);
				
				
				try {
					// If the protocol version is later than 12.0, just send the empty message
					if ( (null != sRes.protocolVersion) && !sRes.protocolVersion.isEmpty()
							&& !"2.5".equals(sRes.protocolVersion) && !"12.0".equals(sRes.protocolVersion) ) {
						// There were no additions, changes, or deletes, so the
						// body is set to null to save bandwidth.  Versions 2.5
						// and 12.0 get a full Sync response instead.
						if (XLog.isLoggable(XLog.FINEST))
							XLog.zIMPLfinest("com.pelrara.sync.servlet","SyncWaitManager$SyncWaitManagerRunnable","processDequeuedObject",412,0,
									("Protocol version is " + sRes.protocolVersion + " and there were no changes, so send back the empty response to save bandwitdh.")
									);
						sRes.bodyDoc = null;
						sRes.body = null;
					} else {
						sRes.bodyDoc = ActiveSyncDTD.DTD.newDocument("AirSync:", "Sync");
						Element elCollections = ActiveSyncDTD.DTD.makeSubelement(sRes.bodyDoc.getDocumentElement(), "Collections", "AirSync:");
						if (null != sRes.collectionId) {
							// collectionId and syncKey are parallel "-"-joined lists, e.g. "5-7"
							// with "a-b" gives two Collection elements pairing 5/a and 7/b; a
							// syncKey with fewer parts than collectionId throws, which the catch
							// below logs.
							String[] collectionIdArr = sRes.collectionId.split("-");
							String[] syncKeyArr = sRes.syncKey.split("-");
							for (int i=0; i<collectionIdArr.length; i++) {
								Element elCollection = ActiveSyncDTD.DTD.makeSubelement(elCollections, "Collection", "AirSync:");
								ActiveSyncDTD.DTD.makeSubelement(elCollection, "SyncKey", "AirSync:",
																 syncKeyArr[i]);
								ActiveSyncDTD.DTD.makeSubelement(elCollection, "CollectionId", "AirSync:",
									 collectionIdArr[i]);					
								// Status 1 is sent for every collection since this response only
								// reports that the wait expired with no changes.
								ActiveSyncDTD.DTD.makeSubelement(elCollection, "Status", "AirSync:",
										"1");	// No changes to send
							}
						}
					}
						
					
					// Send the response via the message manager
					ActiveSyncWorker.setResponseWBXMLVersionAndContentType(sReq, sRes);
					// Write the usage or audit record before sending
					WorkManager.writeUsageOrAuditRecord(null, sReq, sRes, ("Sync_Wait_Timeout_" + sReq.syncWait) );
					MessageManager.getInstance().sendMessage(sRes, false);
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.servlet","SyncWaitManager$SyncWaitManagerRunnable","processDequeuedObject",451,0,
								"Exception trying to build the sync wait timeout response message for app=" + sRes.app +
								", collectionId=" + sRes.collectionId + ", syncKey=" + sRes.syncKey +
								" and wait=" + sReq.syncWait, e);
				}

			} catch (Exception ex) {
				if (XLog.isLoggable(XLog.SEVERE))
					XLog.zIMPLerror("com.pelrara.sync.servlet","SyncWaitManager$SyncWaitManagerRunnable","processDequeuedObject",458,0,
							"Problem handling a sync wait timeout response.", ex);
			}
			
		}
	}

}
