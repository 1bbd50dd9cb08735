package com.pelrara.sync.push;

import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.logging.XLog;

import java.io.Serializable;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * This class is used to keep track of records on a per user, per device basis.
 */
@SuppressWarnings("unchecked")
public abstract class UserDeviceRecordStore<E extends IUserDevice> {

	/**
	 * Two-level index: user ID, then device name, to the record. It is kept in step with the
	 * records set by the saveRecordToCache and delete/clear methods, each holding this map's lock
	 * while it changes it.
	 */
	private final Map<String, Map<String, E>> user2Device2RecordMap = new HashMap<String, Map<String, E>>();
	/**
	 * Ordered by RecordKeyComparator, so two records with the same user ID and device name count
	 * as one entry here, whatever equals says.
	 */
	private final SortedSet<E> records; //all cached records, sorted by user and device
	
	protected boolean running;
	protected String displayName;
	
	/**
	 * Sole constructor
	 */
	public UserDeviceRecordStore() {
		super();
		running = false;
		displayName = null;
		records = new TreeSet<E>(new RecordKeyComparator());
	}
	
	/**
	 * Every public accessor calls this first, so a store that never started, or has been shut
	 * down, fails with a RuntimeException instead of returning empty results.
	 */
	protected void checkIfRunning() {
		if(!running){
			throw new RuntimeException(displayName + ": called when not running");
		}
	}
	
	/**
	 * Whether or not the DeviceRecordStore is running 
	 * @return true if it is running
	 */
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Start the DeviceRecordStore.
	 * @param newDatabase  Whether to delete a database if it exists prior to starting
	 * @return success
	 */
	public abstract boolean startup(boolean newDatabase);

	/**
	 * Put the DeviceRecordStore into a stopped state.  The behavior of invoking operations on the DeviceRecordStore is undefined when 
	 * it is in this state.
	 * @param msTimeToWait  The max period of time in milliseconds to wait
	 */
	public void shutdown(long msTimeToWait) {
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.push","UserDeviceRecordStore","shutdown",66,0,displayName,"Wait up to " + msTimeToWait + "ms");
		}
		// Cleared before the caches are emptied, so calls arriving during shutdown fail in
		// checkIfRunning. msTimeToWait only shows up in the log; this method never waits.
		running = false;
		
		synchronized (user2Device2RecordMap) {
			user2Device2RecordMap.clear();
		} //end synch
		// Cleared without the records lock, unlike every other writer of this set.
		records.clear();
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.push","UserDeviceRecordStore","shutdown",73,0,displayName,"Wait up to " + msTimeToWait + "ms","Elapsed time: 0ms");
		}
	}

	/**
	 * Get the record object for the specified user and device
	 * @param userId
	 * @param devId
	 * @return the E or null if not found
	 */
	public E getRecord(String userId, String devId) {
		checkIfRunning();
		E rec = null;
		
		if (null == userId || null == devId) {
			return rec;
		}
		
		try {
			synchronized (user2Device2RecordMap) {
				// An unknown user gives a null inner map and a NullPointerException here. The
				// catch below turns that into a plain null result.
				rec = user2Device2RecordMap.get(userId).get(devId);
			} //end synch(user2Device2RecordMap)
		} catch (Exception e) {
			rec = null;
		}
		
		return rec;
	}
	
	/**
	 * Get the records for a user 
	 * @param userId
	 * @return the set of E records
	 */
	public Set<E> getRecords(String userId) {
		checkIfRunning();
		Set<E> s = new HashSet<E>();
		if (null == userId) {
			return s;
		}
		try {
			synchronized (user2Device2RecordMap) {
				Map<String, E> user2records = user2Device2RecordMap.get(userId);
				if (null == user2records) {
					return s;
				}
				s.addAll(user2records.values());
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","getRecords",118,0,displayName + ": exception trying to get records for userId=" + userId,e);
			}
		}
		return s;
	}
	
	/**
	 * Get the devices for a user 
	 * @param userId
	 * @return the set of devices
	 */
	public Set<String> getDevices(String userId) {
		checkIfRunning();
		Set<String> s = new HashSet<String>();
		try {
			synchronized (user2Device2RecordMap) {
				Map<String, E> dev2records = user2Device2RecordMap.get(userId);
				if (null == dev2records) {
					return s;
				}
				s.addAll(dev2records.keySet());
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","getDevices",141,0,displayName + ": exception trying to get devices for userId=" + userId,e);
			}
		}
		return s;
	}
	
	/**
	 * Moves the record to the new device key and renames the record itself. It returns false when
	 * the user or the old device is unknown. The record is also taken out of the sorted records set
	 * before the rename and put back after it, so it sits at its new position.
	 */
	public boolean renameDevice(String userId, String oldDeviceId, String newDeviceId) {
		boolean changed = false;
		checkIfRunning();
		try {
			synchronized (user2Device2RecordMap) {
				Map<String, E> dev2records = user2Device2RecordMap.get(userId);
				if (null == dev2records) {
					return false;
				}
				
				E rec = dev2records.remove(oldDeviceId);
				if (null != rec) {
					// Same lock order as clearCache: map, then records.
					synchronized (records) {
						records.remove(rec);
						rec.setDeviceName(newDeviceId);
						records.remove(rec);
						records.add(rec);
					} //end synch(records)
					dev2records.put(newDeviceId, rec);
					
					// The inner map is already the instance stored for this user, so this put
					// changes nothing in the map.
					user2Device2RecordMap.put(userId, dev2records);
					changed = true;
				}
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","renameDevice",172,0,displayName + ": exception trying to rename device " + oldDeviceId + " to " + newDeviceId + " for userId=" + userId,e);
			}
		}
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.push","UserDeviceRecordStore","renameDevice",175,0,"userid=" + userId, "oldDeviceId=" + oldDeviceId, "newDeviceId=" + newDeviceId, "changed=" + changed);
		}
		return changed;
	}
	
	/**
	 * Get the user names with additional records 
	 * @return Set of String user names
	 */
	public Set<String> getUsers() {
		checkIfRunning();
		Set<String> s = new HashSet<String>();
		try {
			synchronized (user2Device2RecordMap) {
				s.addAll(user2Device2RecordMap.keySet());
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","getUsers",193,0,displayName + ": exception trying to get users",e);
			}
		}
		return s;
	}
	
	/**
	 * Get all records for the DeviceRecordStore 
	 * @return the set of all records
	 */
	public Set<E> getRecords() {
		checkIfRunning();
		
		Set<E> s = new HashSet<E>();
		// Copied under the lock so callers can iterate the result while other threads change the
		// cache.
		synchronized (records) {
			s.addAll(records);
		} //end synch(records)
		return s;
	}
	
	/**
	 * Get all records for the DeviceRecordStore, sorted by user and device
	 * @return the sorted set of all records
	 */
	public Set<E> getTreeSetRecords() {
		checkIfRunning();
		// Unlike getRecords(), the copy keeps the user-then-device order.
		Set<E> s = new TreeSet<E>(new RecordKeyComparator());
		synchronized (records) {
			s.addAll(records);
		} //end synch(records)
		return s;
	}
	
	/**
	 * Determine if there is a record for the given user and device
	 * @param userId
	 * @param devId
	 * @return true if there is a record for the given arguments
	 */
	public boolean hasRecordFor(String userId, String devId) {
		checkIfRunning();
		return null != getRecord(userId,devId);
	}
	
	/**
	 * Determine if there is one or more records for a user
	 * @param userId
	 * @return true if there is one or more records for a the given arguments
	 */
	public boolean hasRecordsFor(String userId) {
		checkIfRunning();
		boolean hasRecords = false;
		synchronized (user2Device2RecordMap) {
			// A user stays in the map only while they have at least one device, because
			// deleteRecordFromCache drops empty inner maps. So a non-null entry means one or more
			// records.
			hasRecords = (null != user2Device2RecordMap.get(userId));
		} //end synch(user2Device2RecordMap)
		return hasRecords;
	}
	
	/**
	 * Update or add the record object to the DeviceRecordStore.
	 * @param record to be updated or added.
	 */
	public void saveRecord(E record) {
		checkIfRunning();
		// Looked up by the key of the incoming record. A different object with the same key
		// replaces the cached one, while the identical object skips the cache and only goes to the
		// database.
		E existingRecord = getRecord(record.getUserID(), record.getDeviceName());
		if(record != existingRecord){ // the same object is already cached; only the db needs updating
			saveRecordToCache(record);
		}
		saveRecordToDb(record);
	}
	
	/**
	 * Writes to the cache only, with no running check. The map lock and the records lock are taken
	 * one after the other here, not nested.
	 */
	protected void saveRecordToCache(E newRecord) {
		Map<String, E> dev2records;
		synchronized (user2Device2RecordMap) {
			dev2records = user2Device2RecordMap.get(newRecord.getUserID());
			if (null == dev2records) {
				dev2records = new HashMap<String, E>();
				user2Device2RecordMap.put(newRecord.getUserID(), dev2records);
			}
			dev2records.put(newRecord.getDeviceName(), newRecord);
		} //end synch(user2Device2RecordMap)
		synchronized (records) {
			// TreeSet.add does not replace an element that compares equal, so the old record with
			// the same user and device is removed first. Without that, the set would keep the
			// stale object.
			records.remove(newRecord);
			records.add(newRecord);
		} //end synch(records)
	}
	
	/**
	 * Update or add the record object in the database.
	 * @param record to be updated or added.
	 */
	protected abstract void saveRecordToDb(E record);
	
	/**
	 * Delete all records 
	 */
	public void deleteAllRecords() {
		checkIfRunning();
		synchronized (records) {
			records.clear();
		} //end synch(records)

		synchronized (user2Device2RecordMap) {
			user2Device2RecordMap.clear();
		} //end synch(user2Device2RecordMap)
		deleteAllRecordsFromDb();
	}
	
	protected abstract void deleteAllRecordsFromDb();
	
	/**
	 * Delete the record for the given user and device
	 * @param userId
	 * @param devId
	 */
	public int deleteRecord(String userId, String devId) {
		checkIfRunning();
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.push","UserDeviceRecordStore","deleteRecord",301,0,displayName,"userId=" + userId,"devId=" + devId);
		}
		
        // The cache is updated first and the removed record, or null if none was cached, is handed
        // to the database step.
        E deletedRec = deleteRecordFromCache(userId, devId);
        return deleteRecordFromDb(userId, devId, deletedRec);
	}
	
    /**
     * Public and without a running check, so it also works while the store is stopped. It returns
     * null when the user or device is not cached.
     */
    public E deleteRecordFromCache(String userId, String devId){
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.push","UserDeviceRecordStore","deleteRecordFromCache",308,0,displayName,"userId=" + userId,"devId=" + devId);
		}
		E removedRecord = null;
		
		try {
			synchronized (user2Device2RecordMap) {
				Map<String, E> dev2records = user2Device2RecordMap.get(userId);
				if (null != dev2records) {
					removedRecord = dev2records.remove(devId);
					// Removing the last device also removes the user, which hasRecordsFor relies
					// on.
					if (dev2records.isEmpty()) {
						user2Device2RecordMap.remove(userId);
					}
				}
			} //end synch(user2Device2RecordMap)
			
			if (null != removedRecord) {
				synchronized (records) {
					records.remove(removedRecord);
				} //end synch(records)
			}
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","deleteRecordFromCache",337,0,displayName + ": exception trying to delete records from the cache for userId=" + userId + " and deviceId=" + devId,e);
			}
		}
        return removedRecord;
    }
    
	protected abstract int deleteRecordFromDb(String userId, String devId, E deletedRec);
	
	/**
	 * Clear the cache used to store records for the DeviceRecordStore.
	 */
	public void clearCache() {
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",349,0,displayName);
		}

		int count = 0;
		try {
			synchronized (user2Device2RecordMap) {
				user2Device2RecordMap.clear();
				// Locks are nested map, then records. Any other code that nests them must use the
				// same order to avoid deadlock.
				synchronized (records) {
					count = records.size();
					records.clear();
				} //end synch(records)
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",366,0,displayName + ": exception trying to clear records for all devices for all users",e);
			}
		}
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",368,0,displayName,"count="+count);
		}
	}
	
	/**
	 * Clear the cached records of the given user.
	 * @param userId
	 */
	public void clearCache(String userId) {
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLentering("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",379,0,displayName,"userId="+userId);
		}

		int count = 0;
		try {
			synchronized (user2Device2RecordMap) {
				Map<String, E> dev2records = user2Device2RecordMap.remove(userId);
				if (null != dev2records) {
					synchronized (records) {
						// count only includes records still present in the sorted set.
						for (E val : dev2records.values()) {
							if (records.remove(val)) {
								count++;
							}
						}
					}//end synch(records)
				}
			} //end synch(user2Device2RecordMap)
		} catch (Exception e){
			if(XLog.isLoggable(XLog.SEVERE)){
				XLog.zIMPLerror("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",404,0,displayName + ": exception trying to clear records for userId=" + userId,e);
			}
		}
		
		if(XLog.isLoggable(XLog.FINEST)){
			XLog.zIMPLexiting("com.pelrara.sync.push","UserDeviceRecordStore","clearCache",406,0,displayName,"userId="+userId,"count="+count);
		}
	}
	
	public void printStatus(AbstractAddinCommand tellCmd) {
		printStatus(tellCmd,true);
	}
	
	public void printStatus(AbstractAddinCommand tellCmd,boolean showSummary) {
		tellCmd.printMessage("########## " + displayName + " (" + new Date() + ") ##########");
		tellCmd.flushOutputStream();
		if(showSummary){
			printSummary(tellCmd);
		}
		
		// The records lock is held while every record prints, so cache writers block until output
		// finishes.
		synchronized (records) {
			tellCmd.printMessage("Record Count (" + new Date() + "): " + records.size());
			tellCmd.flushOutputStream();
			for (Iterator<E> i = records.iterator(); i.hasNext();) {
				E rec = i.next();
				printRecord(tellCmd,rec);
			}
		} //end synch(records)
	}
	
	public void printUserStatus(AbstractAddinCommand tellCmd,String userId) {
		// This goes through getRecords(userId), so it throws when the store is not running, while
		// printStatus does not.
		Set<E> _records = getRecords(userId);
		if (_records.isEmpty()) {
			tellCmd.printMessage("No records");
			return;
		}
		
		printSummary(tellCmd);
		tellCmd.printMessage("Record Count: " + _records.size());
		tellCmd.flushOutputStream();
		for (Iterator<E> i = _records.iterator(); i.hasNext();) {
			E rec = i.next();
			printRecord(tellCmd,rec);
		}
	}
	
	protected abstract void printSummary(AbstractAddinCommand tellCmd);
	protected abstract void printRecord(AbstractAddinCommand tellCmd,E rec);
	
	protected static final class RecordKeyComparator<T extends IUserDevice> implements Comparator<T>, Serializable {

		private static final long serialVersionUID = 333520993936592901L;

		/**
		 * Orders records by user ID, then by device name.
		 * @see Comparator
		 * @param l1
		 * @param l2
		 * @return int - negative, zero or positive depending upon the relationship of the records
		 */
	    @Override
	    public int compare(T l1, T l2) {
			// A null user ID or device name on either record throws NullPointerException. Records
			// must have both set before they enter the cache.
			int c0 = l1.getUserID().compareTo(l2.getUserID());
			if (0 != c0) {
				return c0;
			}
			
			int c1 = l1.getDeviceName().compareTo(l2.getDeviceName());
			if (0 != c1) {
				return c1;
			}
			
			return 0;
		}
	}
}
