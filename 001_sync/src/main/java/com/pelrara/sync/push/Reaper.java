/*
 * Removes a user's or a device's state from the sync server. That state is the caches and pending
 * requests held by many singleton managers, plus, optionally, database rows, Traveler database
 * entries and filters. Reaps that only clear caches run at once on the caller's thread. Reaps that
 * delete data are wrapped in ReaperDelayQueueObject and queued to ReaperDelayQueueRunnable, which
 * runs them only once the configured interval has passed since the last completed data reap.
 * startUp must run before data reaps can be queued, and lastReapCompletedTime, shared by both
 * threads, paces the deletions.
 */
package com.pelrara.sync.push;

import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DeleteOldFilters;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.admin.addin.TellCommandDeleteQueueTracker;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.CleanupGudTimestampCompletedDeletes;
import com.pelrara.sync.db.queries.DeleteDeviceQueryCaller;
import com.pelrara.sync.db.queries.DeleteGudTimestampByID;
import com.pelrara.sync.db.queries.DeleteUserQueryCaller;
import com.pelrara.sync.db.queries.SelectDeviceIdFromTsSyncTimestamp;
import com.pelrara.sync.db.queries.SelectDeviceRecordToGudMapping;
import com.pelrara.sync.dca.events.NoticeManager;
import com.pelrara.sync.hadr.BindManager;
import com.pelrara.sync.hadr.LoadBalancer;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.push.messaging.DelayQueueDequeueRunnable;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.MessageManager;
import com.pelrara.sync.servlet.PreviousSyncRequestsManager;
import com.pelrara.sync.servlet.RequestTimesManager;
import com.pelrara.sync.servlet.SyncHeartbeatManager;
import com.pelrara.sync.servlet.SyncWaitManager;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.IWaitObjectWithDone;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.ThreadPool;

import java.util.List;

/**
 * Reaper is used to clean up the caches and persistent store 
 * of user data.
 *
 */
public final class Reaper {
    /**
     * Wall-clock time in ms of the last data-deleting reap, set by setLastReapCompletedTime. The
     * initial 0 makes "now minus this" exceed any normal interval, so the first data reap is
     * neither delayed on enqueue nor re-queued on dequeue.
     */
    private long lastReapCompletedTime = 0;
    /**
     * The queue thread for data-deleting reaps; created by startUp and set to null by shutdown, so
     * it is null before startUp and after shutdown.
     */
    public ReaperDelayQueueRunnable reaperDelayQueueRunnable = null;           
            
    /**
     * Reaper is a singleton.
     */
    private Reaper () {
    }
    
    /**
     * Returns the eagerly created instance from the static field below; the private constructor
     * keeps it the only one.
     */
    public static Reaper getInstance () {
        return instance;
    }
    public static Reaper instance = new Reaper();

     /**
     * One-time startup procedures
     */
    public void startUp () {
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "startUp", 82, 0 );
        }

        // Resets the initialization status message before the queue thread is started.
        MainTaskUtil.setInitializationStatusMessage ( null, true );

        // A runnable from an earlier startUp is stopped, waiting up to 10000 ms, before the field
        // is replaced, so only one reaper queue thread is left running.
        if(null != reaperDelayQueueRunnable)
        {
            reaperDelayQueueRunnable.shutdown(10000);
        }
        reaperDelayQueueRunnable = new ReaperDelayQueueRunnable();
        reaperDelayQueueRunnable.startup();
        // Hands the runnable to the pool as a delay-queue thread; its run method then drains the
        // queue and calls processDequeuedObject for each due item.
        ThreadPool.getInstance().run ( ThreadPool.THREAD_TYPE_DELQ, null, null, "Reaper", null, false, reaperDelayQueueRunnable, null, null );
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLexiting ( "com.pelrara.sync.push", "Reaper", "startUp", 92, 0 );
        }
    }


    
    public void shutdown ( long msTimeToWait ) {
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "shutdown", 97, 0, "Wait up to " + msTimeToWait + "ms");
        }
    
        // Start time, used only to log how long the shutdown wait took.
        long timeStart = System.currentTimeMillis();
        if(null != reaperDelayQueueRunnable)
        {
            // Waits up to msTimeToWait ms for the queue thread; the field is then cleared so
            // printStatus does nothing afterwards.
            reaperDelayQueueRunnable.shutdown(msTimeToWait);
            reaperDelayQueueRunnable = null;
        }
        
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLexiting ( "com.pelrara.sync.push", "Reaper", "shutdown", 106, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms" );
        }
    }      
    
    /**
     * Reaps one device. With isDeleteDBData false it clears the caches at once and returns false
     * whatever reapDevice reports; otherwise it queues the reap and returns the queue's answer.
     * Any exception, including one from a queue that is not running, is logged and gives false.
     */
    public boolean enqueueReapDevice ( String userId, String devId, boolean isDeleteDBData, String statName, IWaitObjectWithDone notifyWhenDone ) {         
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "enqueueReapDevice", 121, 0, "userId=" + userId, "devId=" + devId, "isDeleteDBData=" + isDeleteDBData, "statName=" + statName);            
        }
        try
        {
            // Clearing caches alone touches no database rows, so it needs no pacing and runs on
            // this thread.
            if(!isDeleteDBData)
            {
                reapDevice(userId, devId, isDeleteDBData, statName);
                return false;                
            }
            
            // Initial delay: 0 if more than NTS_REAPER_DELAY_INTERVAL ms have passed since the
            // last data reap, else the full interval. Example with interval 10000: last reap 12000
            // ms ago gives 0; last reap 3000 ms ago gives 10000. preserveFolderIDs is passed as
            // true but is read only for user reaps.
            return reaperDelayQueueRunnable.enqueueObject((System.currentTimeMillis() - getLastReapCompletedTime()) > Configuration.NTS_REAPER_DELAY_INTERVAL.getLong() ? 0 : Configuration.NTS_REAPER_DELAY_INTERVAL.getLong(), new ReaperDelayQueueObject(0, userId, devId, isDeleteDBData, true, statName, notifyWhenDone));
        } 
        catch (Exception e) 
        {
            if ( XLog.isLoggable ( XLog.SEVERE )) {
                XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "enqueueReapDevice", 140, 0, e );
            }
            return false;
        }
    }
    /**
     * Reaps the given device data.
     * @param userId
     * @param devId
     * @param isDeleteDBData true to delete the device from the DB.
     * False will still reap the caches, etc but will not remove it 
     * from the DB.
     * @param statName
     */
    public boolean reapDevice( String userId, String devId, boolean isDeleteDBData, String statName ) {
        //The IWaitObjectWithDone is only used in enqueueReapDevice() and not in this method.
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "reapDevice", 172, 0, "userId=" + userId, "devId=" + devId, "isDeleteDBData=" + isDeleteDBData + " (" + (isDeleteDBData ? "deleteDevice)" : "removeLocalCaches)") );
        }
        // Starts true and is set false by each failing step, but later steps still run; true
        // therefore means every attempted step succeeded.
        boolean rc = true;    // indicates success or not
    
        // Remove all cached info for the device, including pending requests
        long accountId = (long)-1;
        // accountId stays -1 if the lookup throws; -1 later skips the gud-mapping and filter
        // deletions, which need an account.
        try
        {
            accountId = com.pelrara.sync.caf.UserCacheManager.getInstance().getAccountId(userId);
        }
        catch (Exception ex)
        {
        	if ( XLog.isLoggable ( XLog.SEVERE )) {
                XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapDevice", 182, 0, ex );
            }	
        	rc = false;
        }
       
        // The connection key for a device is userId followed by devId, unlike reapUser, which uses
        // userId alone.
        ConnectionManager.getInstance().unregisterConnection(null, userId, userId + devId, true, 1, true);
        // This clears the in-memory state of each manager for this one device. Account and
        // Traveler data are left alone, except that AISManager is cleared for the whole user,
        // because its clearCache takes no device.
        SyncWaitManager.getInstance().removeSyncRequests(userId, devId, null);
        SyncHeartbeatManager.getInstance().removeSyncRequests(userId, devId);
        WorkManager.getInstance().clearWorkRequests(userId, devId);
        RequestTimesManager.getInstance().clearRequestTimes(userId, devId);
        PreviousSyncRequestsManager.getInstance().clear(userId, devId);
        MessageManager.getInstance().reap(userId, devId);
        AFSManager.getInstance().clearCache(userId, devId);
        AISManager.getInstance().clearCache(userId);        
        AlertManager.getInstance().clear(userId, devId);

        // Only data reaps count towards statName and touch the database.
        if ( isDeleteDBData ) {
            Stats.inc(statName);
            // Delete the device's rows from the database
            try {                
                // Looks up the device's row by userId and devId; its deviceid is the key for the
                // gud-record mapping queries below.
                SelectDeviceIdFromTsSyncTimestamp.ResultRow deviceRow = SelectDeviceIdFromTsSyncTimestamp.getOneRow(userId, devId);
                            
                //Remove gudRec mappings and then the timestamp entries
                if ((null != deviceRow) && ((long)-1 != accountId))
                {
                    // Collects mappings for both record types, SyncML and SyncMLdevInf, into one
                    // list so that one loop deletes the gud timestamps of both.
                    List<SelectDeviceRecordToGudMapping.ResultRow> results = SelectDeviceRecordToGudMapping.getArrayList(accountId, deviceRow.deviceid, "SyncML");
                    results.addAll(SelectDeviceRecordToGudMapping.getArrayList(accountId, deviceRow.deviceid, "SyncMLdevInf"));
                    
                    if ( XLog.isLoggable ( XLog.FINER ) ) 
                    {
                        XLog.zIMPLfiner ( "com.pelrara.sync.push", "Reaper", "reapDevice", 227, 0, "Removing devicemetainfo records for this device: " + results );
                    }
                    
                    for (SelectDeviceRecordToGudMapping.ResultRow gudRecordRow : results)
                    {
                        // Deletes one gud timestamp per mapped record; an exception here stops the
                        // loop and skips DeleteDeviceQueryCaller, since both are in the same try.
                        DeleteGudTimestampByID.execute(accountId, gudRecordRow.gudRecId);
                    }
                }
                
                // Runs only after the mapping lookups, which need the device row found above.
                DeleteDeviceQueryCaller.executeQueries( devId, userId);
                // Reached only if the device queries succeed, so a failed reap does not move the
                // pacing clock.
                setLastReapCompletedTime();
            } catch ( DBConnectionsAllUsedException e ) {
                // Running out of DB connections is logged at INFO, not SEVERE, but still marks the
                // reap as failed.
                if ( XLog.isLoggable ( XLog.INFO )) {
                    XLog.zIMPLinfo ( "com.pelrara.sync.push", "Reaper", "reapDevice", 241, 0, e );
                }
                rc = false;        
            } catch (PersistenceException e) {
                if ( XLog.isLoggable ( XLog.SEVERE )) {
                    XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapDevice", 246, 0, e );
                }
                rc = false;
            }
    
            // Runs even when the device-row deletion failed above; each removal has its own try so
            // one failure does not stop the others.
            try
            {
                // delete the device from the Traveler database
                UpdateTravelerDB.getInstance().deleteDevice ( userId, devId );
            } catch ( Exception e ) {
                if ( XLog.isLoggable ( XLog.SEVERE )) {
                    XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapDevice", 256, 0, e );
                }
                rc = false;
            }
            
            //Remove filters
            if ((long)-1 != accountId)
            {
                try
                {
                    // Removes the device's filters for both values of the flag, then saves the
                    // remaining filter set; a failure in any of the four calls skips the rest.
                    DeleteOldFilters dof = new DeleteOldFilters(userId, new TSSAccountID(accountId));
                    dof.deleteDeviceFilters(devId, false);
                    dof.deleteDeviceFilters(devId, true);
                    dof.saveOldFilters();
                }
                catch (Exception e)
                {
                    if ( XLog.isLoggable ( XLog.SEVERE )) {
                            XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapDevice", 271, 0, e );
                    }
                    rc = false;
                }
                
                try
                {
                    // Runs for the whole account after the device's gud timestamps have been
                    // deleted above.
                    CleanupGudTimestampCompletedDeletes.execute(accountId);
                }
                catch(PersistenceException e)
                {
                    if ( XLog.isLoggable ( XLog.SEVERE )) {
                        XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapDevice", 281, 0, e );
                    }
                    rc = false;                
                }
            }
        }
        
        // Tell the servlet to logout the device
        PushServer.getInstance().notifyLogout ( userId, true );
        
        // Remove the UserCache user's data
        if ( com.pelrara.sync.hadr.HADRUtil.isHADR () ) { // HADR - clear only the sync data
            // Under HADR only the sync data is removed from the user cache; otherwise everything
            // for the user is cleared. This happens last, after the logout notice, for device and
            // data reaps alike.
            com.pelrara.sync.caf.UserCacheManager.getInstance().clearSyncData ( userId );
        } else { // otherwise clear everything
            com.pelrara.sync.caf.UserCacheManager.getInstance().clear ( userId );
        }

        if ( XLog.isLoggable ( XLog.FINEST ) ) {
            XLog.zIMPLexiting ( "com.pelrara.sync.push", "Reaper", "reapDevice", 301, 0, userId, devId, "isDeleteDBData=" + isDeleteDBData + " (" + (isDeleteDBData ? "deleteDevice)" : "removeLocalCaches)"), "rc=" + rc);
        }
        // A false result on a cache-only reap can only come from the account lookup failing.
        return rc;
    }
    
   /**
    * Same split as enqueueReapDevice, for a whole user; devId null in the queued object is what
    * later selects reapUser. Errors are logged and give false.
    */
   public boolean enqueueReapUser ( String userId, boolean isDeleteDBData, boolean preserveFolderIDs, String statName, IWaitObjectWithDone notifyWhenDone ) {  
        try
        {
            if ( XLog.isLoggable ( XLog.FINEST )) {
                XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "enqueueReapUser", 320, 0, "userId=" + userId, "isDeleteDBData=" + isDeleteDBData, "preserveFolderIDs=" + preserveFolderIDs, "statName=" + statName);            
            }
            if(!isDeleteDBData)
            {
                // Runs synchronously; notifyWhenDone is not signalled on this path.
                reapUser(userId, isDeleteDBData, preserveFolderIDs, statName);
                return false;
            }
            
            // Same delay rule as for devices: 0 if the last data reap finished more than
            // NTS_REAPER_DELAY_INTERVAL ms ago, else the full interval.
            return reaperDelayQueueRunnable.enqueueObject((System.currentTimeMillis() - getLastReapCompletedTime()) > Configuration.NTS_REAPER_DELAY_INTERVAL.getLong() ? 0 : Configuration.NTS_REAPER_DELAY_INTERVAL.getLong(), new ReaperDelayQueueObject(0, userId, null, isDeleteDBData, preserveFolderIDs, statName, notifyWhenDone));
        }
        catch (Exception e)
        {
            if ( XLog.isLoggable ( XLog.SEVERE )) {
                XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "enqueueReapUser", 339, 0, e );
            }
                        
            return false;
        }
    }

    /**
     * Reaps all of a user's devices: a null devId in the manager calls means every device. It also
     * clears load-balancer, bind, notice and replica state, which reapDevice leaves alone. Returns
     * false if any data step failed.
     */
    public boolean reapUser ( String userId, boolean isDeleteDBData, boolean preserveFolderIDs, String statName ) {
        //The IWaitObjectWithDone is only used in enqueueReapUser() and not in this method.
        if ( XLog.isLoggable ( XLog.FINEST )) {
            XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper", "reapUser", 366, 0, userId, "isDeleteDBData=" + isDeleteDBData + " (" + (isDeleteDBData ? "deleteUser)" : "removeLocalCaches)") );
        }
        // Cleared by any failing step; later steps still run.
        boolean rc = true;    // indicates success or not
    
        // Remove all cached info for the user, including pending requests
        ConnectionManager.getInstance().unregisterConnection ( null, userId, userId, true, 1, true );
        SyncWaitManager.getInstance().removeSyncRequests ( userId, null, null );
        SyncHeartbeatManager.getInstance().removeSyncRequests ( userId, null );
        LoadBalancer.getInstance().clearUser(userId);
        BindManager.getInstance().clearUser(userId);
        WorkManager.getInstance().clearWorkRequests(userId, null);
        RequestTimesManager.getInstance().clearRequestTimes(userId, null);
        PreviousSyncRequestsManager.getInstance().clear(userId, null);
        MessageManager.getInstance().reap ( userId, null );
        AFSManager.getInstance().clearCache( userId, null );
        AISManager.getInstance().clearCache ( userId );
        NoticeManager.getInstance().removeUser(userId);
        AlertManager.getInstance().clear(userId, null);
        TravelerReplicasStore.getInstance().clearTravelerReplicaCacheForUser(userId);
        
        // Database and Traveler deletes happen only for data reaps; caches are cleared either way.
        if ( isDeleteDBData ) {
            Stats.inc(statName);
            // preserveFolderIDs is passed through to the user delete queries and is not used
            // anywhere else.
            try {        
                // delete the user's rows from the database
                DeleteUserQueryCaller.executeQueries(userId, preserveFolderIDs);
            } catch (PersistenceException e) {
                if ( XLog.isLoggable ( XLog.INFO )) {
                    XLog.zIMPLinfo ( "com.pelrara.sync.push", "Reaper", "reapUser", 410, 0, e );
                }
                rc = false;        
            }
    
            // The user entry and then every device of the user, via the "*" device argument, are
            // removed; if deleteUser throws, deleteDevice is skipped.
            try {
                // delete the user from the Traveler database
                UpdateTravelerDB.getInstance().deleteUser ( userId );
                // and all of the user's devices
                UpdateTravelerDB.getInstance().deleteDevice( userId, "*");
            } catch ( Exception e ) {
                if ( XLog.isLoggable ( XLog.SEVERE )) {
                    XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper", "reapUser", 423, 0, e );
                }
                rc = false;
            }
            // Unlike reapDevice, the pacing clock is updated even when the steps above failed.
            setLastReapCompletedTime();
        }
        // Remove the UserCache user's data
        if ( com.pelrara.sync.hadr.HADRUtil.isHADR () ) { // HADR - clear only the sync data
            // Same HADR rule as reapDevice: sync data only, or all cached data for the user.
            com.pelrara.sync.caf.UserCacheManager.getInstance().clearSyncData ( userId );
        } else { // otherwise clear everything
            com.pelrara.sync.caf.UserCacheManager.getInstance().clear ( userId );
        }

        if ( XLog.isLoggable ( XLog.FINEST ) ) {
            XLog.zIMPLexiting ( "com.pelrara.sync.push", "Reaper", "reapUser", 441, 0, userId, "isDeleteDBData=" + isDeleteDBData + " (" + (isDeleteDBData ? "deleteUser)" : "removeLocalCaches)"), "rc=" + rc);
        }
        return rc;
    }
   
    /**
     * Marks now as the completion time that the enqueue methods and processDequeuedObject compare
     * against the interval.
     */
    private void setLastReapCompletedTime()
    {
        lastReapCompletedTime = System.currentTimeMillis();   
    }

    /**
     * Package-private read of the pacing time.
     */
    long getLastReapCompletedTime()
    {
        return lastReapCompletedTime;
    }
   
    /**
     * One queued reap request: a null devId means a user reap; notifyWhenDone, if set, is
     * signalled once the request leaves the queue for good.
     */
    final class ReaperDelayQueueObject
    {
        /**
         * The only event ID with a name; both enqueue methods pass 0, which prints as "Unknown:
         * 0".
         */
        public static final int EVENT_UPDATE            = 1;

        public final int eventID;
        /**
         * timeEnqueued, threadName and runAtTime are diagnostic only and feed toString.
         */
        private long timeEnqueued;
        private String threadName;
        private long runAtTime;
            private final String   userId;
            private final String   devId;
            private final boolean  isDeleteDBData;
            private final boolean  preserveFolderIDs;
            private final String   statName;
            
            // Notified once the queued reap has been processed
            private final IWaitObjectWithDone notifyWhenDone;
            
            public ReaperDelayQueueObject ( int _eventID, String userId, String devId, boolean isDeleteDBData, boolean preserveFolderIDs, String statName, IWaitObjectWithDone notifyWhenDone) {
                eventID = _eventID;
                this.userId                              = userId;
                this.devId                       = devId;
                this.isDeleteDBData           = isDeleteDBData;
                this.preserveFolderIDs           = preserveFolderIDs;
                this.statName = statName;
                this.notifyWhenDone = notifyWhenDone;
                // Records the creating thread and now as the enqueue time, with a 0 relative run
                // time until updated.
                updateTimeEnqueuedThreadNameAndRunAtTime(0);
            }
            
            /**
             * Updates the time enqueued, the thread name that is updating (ie who called enqueueObject), and how long the object was intended to wait
             * @param _runAtTime
             */
            public void updateTimeEnqueuedThreadNameAndRunAtTime(long _runAtTime) {
                // Meant to be called on every (re)enqueue so toString reflects the latest wait
                // rather than the first.
                timeEnqueued = System.currentTimeMillis();
                threadName = Thread.currentThread().getName();
                runAtTime = _runAtTime;
            }
            
            private String getEventString ( int _eventID ) {
                if (EVENT_UPDATE == _eventID) return "Update";
                // Any ID other than EVENT_UPDATE, including 0, is shown as Unknown with its
                // number.
                return "Unknown: " + _eventID;
            }
            
            public String getUserId(){
                return userId;
            }
            
            public String getDevId(){
                return devId;
            }
            
            public boolean isDeleteDBData(){
                return isDeleteDBData;
            }
            
            public boolean isPreserveFolderIDs(){
                return preserveFolderIDs;
            }
            
            public String getStatName(){
                return statName;
            }
            
            public IWaitObjectWithDone getNotifyWhenDone(){
                return notifyWhenDone;
            }
            
            @Override
            public String toString()
            {
                // "ms ago" is now minus (timeEnqueued plus runAtTime). Example: runAtTime 5000 and
                // printed 1000 ms after enqueue gives -4000, meaning the item is due in 4000 ms.
                return "ReaperDelayQueueObjects[" +
                       "EventID=" + eventID + " (" + getEventString(eventID) + ")" +
                       ", Enqueueing Thread=" + threadName +
                       ", Relative Run At Time(ms)=" + runAtTime + " (" + (System.currentTimeMillis() - (timeEnqueued + runAtTime))+ "ms ago)" +
                       "]";                       
            }
   }//end of ReaperDelayQueueObject
    
    /**
     * Queue consumer that runs reaps on the pool thread, re-queuing them while the pacing interval
     * has not elapsed.
     */
    final class ReaperDelayQueueRunnable extends DelayQueueDequeueRunnable {
        
        public ReaperDelayQueueRunnable() {
            // ReaperDelQ is the name passed to DelayQueueDequeueRunnable for this queue.
            super( "ReaperDelQ");
        }
            
        @Override
        public void run ( ) {
            // Appends "Reaper" to the pool thread's name before the base loop starts.
            Thread.currentThread().setName(Thread.currentThread().getName() + "Reaper");
            super.run();
        }
        @Override        
        public void processDequeuedObject(Object obj)
        {
            // A null item is logged with a new Exception for its stack trace and dropped; there is
            // no object to signal.
            if (null == obj)
            {
                if ( XLog.isLoggable ( XLog.SEVERE )) {
                    XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper$ReaperDelayQueueRunnable", "processDequeuedObject", 632, 0,  "Null object dequeued off of ReaperDelayQueueRunnable", new Exception());
                }
                
                return;
            }

            ReaperDelayQueueObject reaperObj = (ReaperDelayQueueObject) obj;

            boolean isEnqueued = false;
            try
            {
                // Tags the log lines that follow with this item's user.
                XLog.setLoggingContext ( reaperObj.getUserId() );
                if ( XLog.isLoggable ( XLog.FINEST ) ) {            
                    XLog.zIMPLentering ( "com.pelrara.sync.push", "Reaper$ReaperDelayQueueRunnable", "processDequeuedObject", 585, 0, "userId=" + reaperObj.getUserId(), "devId=" + reaperObj.getDevId(), "isDeleteDBData=" + reaperObj.isDeleteDBData());
                }
                
                // Checked again at dequeue time because another reap may have completed while this
                // item waited.
                if(System.currentTimeMillis() - getLastReapCompletedTime() > Configuration.NTS_REAPER_DELAY_INTERVAL.getLong())
                {
                    // A null devId is the marker for a user reap queued by enqueueUserReap, so
                    // reapUser runs; otherwise reapDevice runs. Their boolean results are not used
                    // here.
                    if(null == reaperObj.getDevId())
                        Reaper.this.reapUser(reaperObj.getUserId(), reaperObj.isDeleteDBData(), reaperObj.isPreserveFolderIDs(), reaperObj.getStatName());
                    else
                        Reaper.this.reapDevice(reaperObj.getUserId(), reaperObj.getDevId(), reaperObj.isDeleteDBData(), reaperObj.getStatName());
                }
                else
                {
                    // Re-queue delay is the interval minus a random amount below half of it,
                    // floored at 1000 ms, which spreads out items that would otherwise retry
                    // together. Example: with interval 10000 the delay lies in (5000, 10000]; with
                    // interval 1500 it lies in (750, 1500], and the floor makes it 1000 to 1500.
                    long enqueueTime = Math.max(Configuration.NTS_REAPER_DELAY_INTERVAL.getLong() - (long)(Math.random()*(Configuration.NTS_REAPER_DELAY_INTERVAL.getLong()/2)),1000);
                    
                    enqueueObject(enqueueTime, obj);
                    // Marks the item as still pending so the finally block does not signal its
                    // waiter yet.
                    isEnqueued = true;
                    if ( XLog.isLoggable ( XLog.FINEST )) {
                        XLog.zIMPLexiting ( "com.pelrara.sync.push", "Reaper$ReaperDelayQueueRunnable", "processDequeuedObject", 611, 0, enqueueTime);
                    }
                }               
            }
            catch (Exception e)
            { 
                // Errors from a reap or from re-queuing are logged; the finally block then signals
                // the waiter, because isEnqueued is still false.
                if ( XLog.isLoggable ( XLog.SEVERE )) {
                    XLog.zIMPLerror ( "com.pelrara.sync.push", "Reaper$ReaperDelayQueueRunnable", "processDequeuedObject", 616, 0,  "Error processing ReaperDelayQueueObject for user " + reaperObj.getUserId() + " from the ReaperDelayQueue", e);
                }            
            }
            finally{
                // The waiter is signalled exactly once, when the item is processed or fails, never
                // on a re-queue. It is locked before setDone, and is cast to
                // TellCommandDeleteQueueTracker.
                if(!isEnqueued && null != reaperObj.getNotifyWhenDone()){
                    synchronized (reaperObj.getNotifyWhenDone()){
                        ((TellCommandDeleteQueueTracker)reaperObj.getNotifyWhenDone()).setDone(true);
                    }
                }
            }
        }
               
    }//end of ReaperDelayQueueRunnable

    /**
     * Prints the queue's status to the tell command; it does nothing when the queue is not
     * running.
     */
    public void printStatus(AbstractAddinCommand tellCmd) { 
        if(null != reaperDelayQueueRunnable)
        {
            reaperDelayQueueRunnable.printStatus(tellCmd);
        }
    }
}
