package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.ChangeCounter;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.LogonGate;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncLocale;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectRealDevicesByAccountID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.UserLoggingContext;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.push.messaging.DiscoveryQueue;
import com.pelrara.sync.push.messaging.MessageHandler;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.security.DeviceApproval;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;
import com.pelrara.sync.servlet.ActiveSyncWorker;
import com.pelrara.sync.servlet.ConnectionManager;
import com.pelrara.sync.servlet.MessageManager;
import com.pelrara.sync.servlet.NTSServletRequestSerializable;
import com.pelrara.sync.servlet.NTSServletResponseSerializable;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DBConnectionsAllUsedException;
import com.pelrara.sync.util.DeviceProfileCmds;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Facade over the push components: starts and stops them in a fixed order, registers device
 * Listeners, updates change flags, reaps devices and users and prints status. Each component is
 * reached through its own getInstance().
 */
public class PushServer  {

    /** A Map to normalize user names to their Traveler user names */
    private final Map<String, String> user2UserCNMap = new HashMap<String,String>();
    /**
     * ENSURE_xxx codes are returned by ensureUpToDate and ensurePSNotRunning. ENSURE_OK is 0, and
     * a caller may test for it alone.
     */
    public static final int ENSURE_OK = 0;
    public static final int ENSURE_MONITOR_ERROR = 1;
    public static final int ENSURE_MONITOR_TIMEOUT = 2;
    public static final int ENSURE_PS_ERROR = 3;
    public static final int ENSURE_PS_TIMEOUT = 4;
    public static final int ENSURE_DEVICE_LOCKED = 5;
    public static final int ENSURE_DEVICE_NOT_APPROVED = 6;
    /** The name that is used with OrderedLatchManager to ensure that simultaneous operations on the same Listener do not happen */
    private static final String ORDERED_LATCH_SET_NAME = "PushServer-SetListener";
    
    /** The singleton instance of this class. */
    private static PushServer instance = new PushServer();

    /**
     * Get the singleton PushServer instance.
     * 
     * @return the singleton instance
     */
    public static PushServer getInstance() {
        // Returns whatever setInstance last stored, so a test instance stays in effect until it is
        // replaced.
        return instance;
    }
    
    /**
     * This method is to set the singleton instance for JUnit test cases.
     * 
     * @param _instance The singleton instance to use
     */
    public static void setInstance(PushServer _instance) {
        // Not synchronized; a thread calling getInstance concurrently may see either the old or
        // the new instance.
        instance = _instance;
    }
    
    /**
     * Maps a user name to its Traveler user name and caches the result. Returns null when the
     * lookup fails; a failed lookup is not cached, so the next call looks the user up again.
     */
    public String user2UserCN(String user) {
        String userCN = null;
        //-------- Serialization A BEGIN --------
        synchronized(user2UserCNMap) {
            // The map is only read while holding its lock, because printStatus and other callers
            // share it.
            userCN = user2UserCNMap.get(user);
        }
        //-------- Serialization A END --------
        if (null == userCN) {
            //The user->CN mapping is not in the cache currently, so retrieve it now from Domino.
            DominoDBInfo dbinfo = new DominoDBInfo();           
            // Only a 0 status from lookupUser counts as success. Two threads that both miss can
            // both look up and put; the later put wins, which is harmless when both store the same
            // name.
            if (0 == Dispatch.getNativeAccess().lookupUser(user, false, dbinfo, true, false, true, "PushUser")) {
                userCN = dbinfo.getTravelerUser();
                synchronized(user2UserCNMap) {
                    user2UserCNMap.put(user, userCN);
                }
            }
        } //if (null == userCN
        // The lock is not held here, so the lookup never blocks other callers of the map.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "user2UserCN", 129, 0, user+" -> "+userCN);
        return userCN;
    }
    
    /**
     * Starts the push components and then reloads every persisted Listener. Always returns true;
     * startup errors surface as CAFException or as unchecked exceptions from the components.
     */
    public boolean startup() throws CAFException {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "startup", 141, 0);
        // Clears the initialization status before the components start, so that progress messages
        // begin from an empty status.
        MainTaskUtil.setInitializationStatusMessage(null, true);
        // ListenerStore starts first because the later loop reads its records. The argument is
        // false only under JUnit.
        ListenerStore.getInstance().startup(!MainTaskUtil.runningJunit);
        MailServerStore.getInstance().startup();
        TravelerReplicasStore.getInstance().startup();
        StateController.getInstance().startup();
        ChangeProcessor.getInstance().startup();
        MessageSender.getInstance().startup();
        DiscoveryQueue.getInstance().startup();
        MessageHandler.getInstance().startup();
        // MasterMonitor starts last; shutdown stops the components in exactly the reverse order.
        MasterMonitor.getInstance().startup();
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "startup", 154, 0, "started components");
        // A null result means nothing was loaded, and the whole reload is skipped.
        Set<Listener> listeners = ListenerStore.getInstance().getRecords();
        Set<Listener> badListeners = new HashSet<Listener>();
        if (null != listeners) {
            // Dispatch thread data is cleared before the loop and after each listener (in the
            // finally), so state from one user never leaks into the next.
            Dispatch.destroyDispatchThreadData();
            String statusMsg = "Loading Listeners ("+listeners.size()+")"; 
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "startup", 170, 0, statusMsg);
            MainTaskUtil.setInitializationStatusMessage(statusMsg, false);
            //Run through all the listeners that were just loaded from the database and make sure
            //that they are in the ListenerStore cache, collecting the bad ones for removal.
            int iListenerCount = 0;
            // A failure on one listener propagates out of startup; the finally block only cleans
            // up the dispatch data.
            for (Listener existingListener : listeners) {
                try {
                    ++iListenerCount;
                    // The logging context is set again after a rename so that later log lines
                    // carry the new user ID.
                    XLog.setLoggingContext(existingListener.getUserID(), existingListener.getDeviceName());
                    long timeStartedRenameCheck = System.currentTimeMillis();
                    // A non-null result means the user was renamed; the listener is updated in
                    // memory here.
                    String newUserName = DominoDBInfo.renameUserNameIfChanged(existingListener.getUserID());
                    if (null != newUserName) {
                        existingListener.setUserID( newUserName );
                        XLog.setLoggingContext(existingListener.getUserID(), existingListener.getDeviceName());
                    }
                    
                    statusMsg = "Loading Listener "+iListenerCount+" of "+listeners.size()+" after spending "+(System.currentTimeMillis()-timeStartedRenameCheck)+"ms determining the new user name of "+newUserName;
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "startup", 200, 0, statusMsg);
                    MainTaskUtil.setInitializationStatusMessage(statusMsg, false);
                    // A device name starting with "RaNd" marks the listener as bad. It is sent
                    // symbol 7 and collected for removal, and it is never put into the
                    // ListenerStore cache.
                    if (existingListener.getDeviceName().startsWith("RaNd")) {
                        badListeners.add(existingListener);
                        StateController.getInstance().processSymbol(existingListener.getUserID(), existingListener.getAccountID(), existingListener.getDeviceName(), StateController.OFFLINE_DEVICE_LOADED);
                    } else {
                        ensureListenerInListenerStoreCache(existingListener);
                    } //if
                } finally {
                    Dispatch.destroyDispatchThreadData();
                }
            } //for (Listener existingListener : listeners
            // Bad listeners are removed only after the loop, so that the set being iterated is
            // never modified during iteration.
            if (!badListeners.isEmpty()) {
                DeviceProfileCmds deleteProfile = new DeviceProfileCmds();
                for (Listener existingListener : badListeners) {
                    XLog.setLoggingContext(existingListener.getUserID(), existingListener.getDeviceName());
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.push" , "PushServer", "startup", 230, 0, "Bad listener detected and will be removed for user "+existingListener.getUserID()+" on device "+existingListener.getDeviceName());
                    DominoDBInfo dbInfo = Monitor.getDominoDBInfo(existingListener.getUserID());
                    // Deletes the device profile and then the security profile before reaping the
                    // device.
                    deleteProfile.deleteDevProfileCmd(dbInfo, existingListener.getDeviceName());
                    deleteProfile.deleteSecurityProfile(dbInfo, existingListener.getDeviceName());
                    // Uses the reapDevice overload that checks LogonGate. Without a pending delete
                    // there, this only logs an error, and the reap still proceeds.
                    reapDevice(existingListener.getUserID(), existingListener.getDeviceName());
                }
                // Bad listeners are dropped from the set so that the instate loop below never
                // processes them.
                listeners.removeAll(badListeners);
            }
            //Instate all the listeners in the StateController.
            for (Listener existingListener : listeners) {
                // Every remaining listener goes through instateListener, which sends the state
                // symbols.
                instateListener(existingListener);
            } //for (Listener existingListener : listeners
            XLog.clearLoggingContext();
        } //if (null != listeners
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "startup", 249, 0);
        return true;
    }
    
    /**
     * Adds the listener to the cache only when there is none for the same user and device, so an
     * existing cached record is never replaced.
     */
    public void ensureListenerInListenerStoreCache(Listener listener) {
        if (!ListenerStore.getInstance().hasRecordFor(listener.getUserID(), listener.getDeviceName())) {
            ListenerStore.getInstance().saveRecordToCache(listener);
        }
    } //ensureListenerInListenerStoreCache()
    
    /**
     * Sends the start-up state symbols for a single listener. The caller's logging context is
     * restored in all cases, even on an exception.
     */
    public void instateListener(Listener listener) {
        UserLoggingContext loggingContext = XLog.getLoggingContextCopy();
        try {
            XLog.setLoggingContext(listener.getUserID(), listener.getDeviceName());
            if (XLog.isLoggable(XLog.FINE))
                XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "instateListener", 290, 0, "loading listener: notificationType="+listener.getNotificationType()+"("+Listener.getNotificationTypeString(listener.getNotificationType())+"), offlineTime="+listener.getOfflineTime()+(0L==listener.getOfflineTime()?"":"("+new Date(listener.getOfflineTime())+")"));
            // -- If set to false, start just setting the offlineTime to the
            // current time, which has the same effect as getting 
            // SYM_DEVICE_OFFLINE, but without all the overhead of calling
            // processSymbol().
            if ((!Configuration.NTS_PUSH_START_ONLINE.getBoolean() && (0L == listener.getOfflineTime())) && !listener.isSmsListener() && !listener.isManufacturerListener()) {
                // The offline time is only changed in memory; it is not saved to the database
                // here. SMS and manufacturer listeners are never forced offline by this step.
                listener.setOfflineTime(System.currentTimeMillis());
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "instateListener", 307, 0, "Device offline time has been set, but the offline time will not be persisted in the DB at this time.");
            }
            
            //--------------------------------------------------------------------------------------------------
            // Also check for a security record.  If the security record states that the Listener is locked then
            // set the device offline time to ensure that the state of the device is offline.
            //--------------------------------------------------------------------------------------------------
            if (Configuration.NTS_PUSH_START_LOCKED_OFFLINE.getBoolean() && (0L == listener.getOfflineTime())) {
                // Only checked when the listener is still online, meaning its offline time is 0.
                SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(listener.getUserID(), listener.getDeviceName());
                // Forces a locked device offline, again only in memory.
                if (SecurityRecordStore.getInstance().isLocked(secRecord)) {
                    listener.setOfflineTime(System.currentTimeMillis());
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "instateListener", 325, 0, "Device offline time has been set due to the device security record, but the offline time will not be persisted in the DB at this time.");
                }
            }
            // -- End of checking security record status.
            if (0L == listener.getOfflineTime()) {
                // An online listener gets symbol 6; if bit 2 of its notification type is set, it
                // also gets symbol 8. An offline listener gets symbol 7.
                StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.ONLINE_DEVICE_LOADED);
                // This is a bit test on the notification type, so other bits set at the same time
                // do not affect it.
                if ((listener.getNotificationType() & PushConstants.TYPE_TCP) == PushConstants.TYPE_TCP)
                    StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.DEVICE_DISCONNECTED);
            } else 
                StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.OFFLINE_DEVICE_LOADED);
        } finally {
            XLog.restoreLoggingContext(loggingContext);
        }
    } //instateListener()
    
    /**
     * Stops the components in the reverse of their startup order. Each component gets half of the
     * time that remains; ListenerStore, the last one, gets all of what is left. For example, with
     * 10000ms and a MasterMonitor that takes 3000ms, MessageHandler is given (10000-3000)/2 =
     * 3500ms.
     */
    public void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "shutdown", 358, 0, "Wait up to "+msTimeToWait+"ms");
        final long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;
        try {
            // Errors are logged at FINEST only, and shutdown goes on with the next component.
            MasterMonitor.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 368, 0, "Error shutting down "+MasterMonitor.getInstance(), e);
        } finally {
            // The time remaining is recomputed from the overall start, so it can become negative.
            // The negative value is then passed on as the next component's wait time.
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            MessageHandler.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 381, 0, "Error shutting down "+MessageHandler.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            DiscoveryQueue.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 394, 0, "Error shutting down "+DiscoveryQueue.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            MessageSender.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 407, 0, "Error shutting down "+MessageSender.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            ChangeProcessor.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 420, 0, "Error shutting down "+ChangeProcessor.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            StateController.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 433, 0, "Error shutting down "+StateController.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            TravelerReplicasStore.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 446, 0, "Error shutting down "+TravelerReplicasStore.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            MailServerStore.getInstance().shutdown(timeRemaining/2);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 459, 0, "Error shutting down "+MailServerStore.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        try {
            // ListenerStore stops last so that earlier components can still use it while they shut
            // down.
            ListenerStore.getInstance().shutdown(timeRemaining);
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "shutdown", 472, 0, "Error shutting down "+ListenerStore.getInstance(), e);
        } finally {
            timeRemaining = msTimeToWait-(System.currentTimeMillis()-timeStart);
        }
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "shutdown", 479, 0, "Wait up to "+msTimeToWait+"ms", "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms");
    }
    
    /**
     * Register completed push listener setup and either update an existing listener or add a new one.
     * <p>Notification Type values that are processed by this method:
     * <ul>
     * <li><b>TYPE_NONE</b>: If a listener exists for (<i>newListener</i>)'s UserID and DeviceName, the StateController is notified that
     * the listener is unreachable and <i>true</i> is returned.
     * </ul>
     * <p>For any other Notification Type:
     * <ul>
     * <li>If there is already a Listener for (<i>newListener</i>)'s UserID and DeviceName, this listener is replaced with (<i>newListener</i>), and the StateController is <u>not</u> notified.
     * <li>If there is not a Listener for (<i>newListener</i>)'s UserID and DeviceName, this listener is added, and the StateController is notified.
     * </ul>
     * 
     * @param newListener The Listener Object that holds all the relevant Traveler device information
     * @param reason The reason for setting the Listener that should be written to the logs.
     * @param isDirtyBitsChanged true indicates that one or more of the dirty bits within newListener are
     * no longer set.
     * @return boolean <i>true</i> if the Listener was successfully registered
     */
    public boolean setListener(Listener newListener, String reason, boolean isDirtyBitsChanged) {
        // Returns false when the listener is null, when notification type 0 arrives with no
        // registered listener, when the latch times out, or when no DominoDBInfo can be found for
        // a new listener.
        boolean ret = true;
        if (null == newListener) {
            if (XLog.isLoggable(XLog.WARNING))
                XLog.zIMPLwarning("com.pelrara.sync.push", "PushServer", "setListener", 501, 0, "Called with newListener null and when newListener should never be null.  The reason for the call was "+reason+".", new Exception("who called setListener() with a null newListener parameter?"));
            ret=false;
        } else {
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "setListener", 508, 0, "UserID="+newListener.getUserID(), "AccountID="+newListener.getAccountID(), "DeviceID="+newListener.getDeviceName(), "DeviceDatabaseID="+newListener.getDeviceID(), "NotificationType="+newListener.getNotificationType(), "Reason="+reason, "isDirtyBitsChanged="+isDirtyBitsChanged);
            final long timeStart = System.currentTimeMillis();
            boolean isUpdateToExisting = false;
            boolean isSaveToDB = false;
            boolean isSaveToCache = false;
            boolean bCallStateController = false;
            // Notification type 0 is the one case that skips the latch. For a known device it
            // sends symbol 5 directly.
            if (newListener.getNotificationType() == PushConstants.TYPE_NONE) {
                if (ListenerStore.getInstance().hasRecordFor(newListener.getUserID(), newListener.getDeviceName())) {
                    //The caller is notifying that the client for the listener would be unreachable.
                    bCallStateController = true;
                    //Let StateController control the device state.
                    StateController.getInstance().processSymbol(newListener.getUserID(), newListener.getAccountID(), newListener.getDeviceName(), StateController.DEVICE_REMOVED);
                } else {
                    //The caller is notifying us that the client for the listener would be unreachable, but we do not even have a registered 
                    //listener for this device, so there is nothing to do.
                    if (XLog.isLoggable(XLog.INFO))
                        XLog.zIMPLinfo("com.pelrara.sync.push", "PushServer", "setListener", 531, 0, "No existing listener, so nothing to do for notification type TYPE_NONE for "+newListener.getUserID());
                    ret=false;
                }
            } else { //if (newListener.getNotificationType() == 0
                //Now if there is an existing listener for the user->device, use the existing listener info.
                //This latch forces multiple callers of this method to run serially with the same key and same set name.
                final String latchKey = newListener.getUserID()+"_"+newListener.getDeviceID()+"_PushSetListener";
                final long timeLatchStart = System.currentTimeMillis();
                // A null latch object means the latch was not obtained, either through a timeout
                // or because quit was requested.
                Object latchObject = OrderedLatchManager.getInstance().start(ORDERED_LATCH_SET_NAME, latchKey, 600000L);
                if (null == latchObject) {
                    if (Dispatch.isQuitRequested()) {
                        if (XLog.isLoggable(XLog.FINE))
                            XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "setListener", 558, 0, "Failed to get the Latch with key "+latchKey+" after waiting for "+(System.currentTimeMillis()-timeLatchStart)+"ms (probably because quit has been requested), so this call is being aborted");
                    } else {
                        if (XLog.isLoggable(XLog.WARNING))
                            XLog.zIMPLwarning("com.pelrara.sync.push", "PushServer", "setListener", 564, 0, "Failed to get the Latch with key "+latchKey+" after waiting for "+(System.currentTimeMillis()-timeLatchStart)+"ms, so this call is being aborted");
                    }
                    ret=false;
                } else {
                    try {
                        Listener existingListener = ListenerStore.getInstance().getRecord(newListener.getUserID(), newListener.getDeviceName());
                        // A listener is updated in place only when it exists and its device state
                        // is non-zero. Otherwise the code below treats it as the first
                        // registration.
                        if ((null != existingListener) && (StateController.DEVICE_NOT_REGISTERED != StateController.getInstance().getDeviceState(newListener.getUserID(), newListener.getDeviceName()))) {
                            //-------------------------------------------------------------------------------------
                            // Do not lose any of the RTR information, or notification type, or dirty bits.
                            //-------------------------------------------------------------------------------------
                            isUpdateToExisting = true;
                            // Fields that the device set up earlier are carried over to the new
                            // object so they are not lost. This includes the notification type,
                            // which means the caller's notification type is overwritten here.
                            if (newListener != existingListener) {
                                newListener.setAppsToSync( existingListener.getAppsToSync() );
                                newListener.setAppFoldersAll(existingListener.getAppFoldersAll());
                                newListener.setNotificationType( existingListener.getNotificationType() );
                                newListener.setManufacturerAddress( existingListener.getManufacturerAddress() );
                                newListener.setManufacturerProviderId( existingListener.getManufacturerProviderId() );
                                newListener.setClientUUID( existingListener.getClientUUID() );
                                newListener.setProtocolVersion( existingListener.getProtocolVersion() );
                                newListener.setChangeFlags( existingListener.getChangeFlags(), "existing listener being updated in ListenerStore" );
                            }
                            // When the same object comes back and no dirty bit changed, only the
                            // cache is written, which avoids a database write.
                            if (!isDirtyBitsChanged && (newListener == existingListener)) {
                                //Nothing changed, so only the cache is updated and the database is not written.
                                ListenerStore.getInstance().saveRecordToCache( newListener );
                                isSaveToCache = true;
                            } else {
                                //The objects are not the same or something in the Listener changed.  When the existing Listener is replaced with the
                                //newListener, it must be saved both to the cache and to the database
                                ListenerStore.getInstance().saveRecord( newListener );
                                isSaveToDB = true;
                                isSaveToCache = true;
                            }
                        } else {
                            //This is the first setListener() for the user device. Create a listener for it, and make sure that the state controller
                            //knows that this is a new listener.
                            
                            //First use the dispatch data; fall back to Monitor.getDominoDBInfo() only if it is not set.
                            DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                            if ((null == dbInfo) || !dbInfo.isSet()) {
                                dbInfo = Monitor.getDominoDBInfo(newListener.getUserID());
                            }
                            // Without DominoDBInfo the listener is deleted, unless quit is
                            // pending; during quit the lookup failure is probably caused by the
                            // shutdown, so the device is kept.
                            if ((null == dbInfo) || !dbInfo.isSet()) {
                                ret=false;
                                //If this server is quiting, then it is likely that the DominoDBInfo data could not be retrieved because the server is quit.
                                if (Dispatch.isQuitRequested()) {
                                    if (XLog.isLoggable(XLog.FINE))
                                        XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "setListener", 642, 0, "DominoDBInfo could not be found for "+newListener.getUserID()+".  Most likely this was caused by the server quitting, so device "+newListener.getDeviceName()+" will NOT be deleted.");
                                } else {
                                    if (XLog.isLoggable(XLog.SEVERE))
                                        XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "setListener", 648, 0, "DominoDBInfo could not be found for "+newListener.getUserID()+".  Device "+newListener.getDeviceName()+" will be deleted.");
                                    ListenerStore.getInstance().deleteRecord( newListener.getUserID(), newListener.getDeviceName());
                                }
                            } else {
                                //We have DominoDBInfo now for this user.
                                newListener.ensureChangeFlagsNotNull();
                                // If newListener is the stored object itself, it is not saved
                                // again. The StateController is still notified below.
                                if (newListener != existingListener) {
                                    //There was no existing listener in the ListenerStore, so the newListener is saved.
                                    ListenerStore.getInstance().saveRecord( newListener );
                                    isSaveToDB = true;
                                    isSaveToCache = true;
                                }
                                //Signal the StateController that there is a new listener
                                bCallStateController = true;
                            } //if/else db lookup succeeded
                        } //if/else existingListener == null
                    } finally {
                        // The latch is released in finally so that a failure cannot block later
                        // callers with the same key.
                        OrderedLatchManager.getInstance().finish(ORDERED_LATCH_SET_NAME, latchKey, latchObject, true);
                    }
                    // This runs outside the latch. State symbols go out only while this server is
                    // still the monitor for the user; if that check throws, the server assumes it
                    // still is.
                    if (bCallStateController) {
                        boolean isMonitorStill = true;
                        try {
                            isMonitorStill = HADRUtil.isMonitorStill( newListener.getUserID() );
                        } catch (DBConnectionsAllUsedException e) {
                            if (XLog.isLoggable(XLog.INFO))
                                XLog.zIMPLinfo("com.pelrara.sync.push", "PushServer", "setListener", 724, 0, "Exception checking if this server is still the monitor, so we will assume that this server is still the monitor.", e );
                        } catch (Exception e) {
                            if (XLog.isLoggable(XLog.SEVERE))
                                XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "setListener", 730, 0, "Exception checking if this server is still the monitor, so we will assume that this server is still the monitor.", e );
                        }
                        if (isMonitorStill) {
                            if (0L==newListener.getOfflineTime()) {
                                // Symbol 1 is sent for an online listener and symbol 7 for an
                                // offline one.
                                StateController.getInstance().processSymbol(newListener.getUserID(), newListener.getAccountID(), newListener.getDeviceName(), StateController.DEVICE_REGISTRATION);
                            } else { 
                                StateController.getInstance().processSymbol(newListener.getUserID(), newListener.getAccountID(), newListener.getDeviceName(), StateController.OFFLINE_DEVICE_LOADED);
                            } //if/else
                        }
                    } //if (bCallStateController
                } //if (null == latchObject
            } //if (newListener.getNotificationType() == 0) ...else
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "setListener", 752, 0, "UserID="+newListener.getUserID(), "AccountID="+newListener.getAccountID(), "DeviceID="+newListener.getDeviceName(), "DeviceDatabaseID="+newListener.getDeviceID(), "NotificationType="+newListener.getNotificationType(), "Reason="+reason, "isDirtyBitsChanged="+isDirtyBitsChanged, "Elapsed time: "+(System.currentTimeMillis()-timeStart)+"ms", "bCallStateController="+bCallStateController, "isUpdateToExisting="+isUpdateToExisting, "isSaveToDB="+isSaveToDB, "isSaveToCache="+isSaveToCache, "ret="+ret);
        } //if/else newListener == null
        return ret;
    } 
    
    
    /** 
     * Clear the registered change flags of the app matching the given info type
     * for the given device of the given user.
     * 
     * @param userId The user name
     * @param deviceId The device
     * @param infoType The InfoHandler type
     */
    public void clearChangeFlags(String userId, String deviceId, int infoType){
        // Each recognised infoType sets one app field to -1, which is then passed to updateFlags
        // with bAddFlags=false. An unrecognised infoType leaves the ChangeFlags unchanged, and
        // updateFlags is still called.
        ChangeFlags cf = new ChangeFlags();
        {
            if (ActionConstants.FIELD_TYPE_TASK_ID == infoType)
                cf.task = -1;
            else if (ActionConstants.FIELD_TYPE_NOTE_ID == infoType)
                cf.journal = -1;
            else if (ActionConstants.FIELD_TYPE_EVENT_ID == infoType)
                cf.calendar = -1;
            else if (ActionConstants.FIELD_TYPE_EMAIL_ID == infoType)
                cf.mail = -1;
            else if (ActionConstants.FIELD_TYPE_FOLDER_ID == infoType)
                cf.folder = -1;
            else if (ActionConstants.FIELD_TYPE_CONTACT_ID == infoType)
                cf.contact = -1;
        }
        updateFlags(userId, deviceId, cf, false, true);
    }
    
    /**
     * Register a new change flag for the given application and flag type.
     * 
     * @param userId The user name
     * @param deviceId The device
     * @param app The application name
     * @param flag The flag name
     * @param tellCmd The addin command used to user feedback
     * @return <i>true</i> if the flag could be updated
     */
    public boolean updateFlags(String userId, String deviceId, String app, String flag, AbstractAddinCommand tellCmd, boolean bAddFlags, boolean bDeviceRequestedUpdate, java.util.Locale userLocale) {
        // Every failure is reported both to tellCmd and to the FINEST log. tellCmd must not be
        // null.
        Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
        if (null == listener) {
            String msg;
            // Under HADR, the message distinguishes a listener owned by another node from one that
            // is missing entirely.
            if (HADRUtil.isHADR() && (null != ListenerStore.getInstance().getRecordAnyServer(userId, deviceId, false))) {
                msg = "Listener exists on other HADR node";
            } else {
                msg = "Listener does not exist";
            }
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 810, 0, msg);
            tellCmd.printMessage(msg);
            return false;
        }
        byte[] b = new byte[2];
        // A 0 from either lookup means the name was not recognised.
        b[0] = ChangeFlags.appFromString(app, userLocale);
        if (0 == b[0]) {
            String msg = "Application "+app+" does not exist";
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 820, 0, msg);
            tellCmd.printMessage(msg);
            return false;
        }
        b[1] = ChangeFlags.appFlagFromString(b[0], flag, userLocale);
        if (0 == b[1]) {
            String msg = MsgResource.getMessage("NTS_ADDIN_SECURITY_001", flag, app);
            if (XLog.isLoggable(XLog.FINEST))
                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 829, 0, msg);
            tellCmd.printMessage(msg);
            return false;
        }
        //Update the ChangeFlags and send them to the device
        return updateFlags(listener, ChangeFlags.fromByteArray(b), bAddFlags, true, bDeviceRequestedUpdate);
    } //updateFlags(String userId, String deviceId, String app, String flag, AbstractAddinCommand tellCmd, boolean bAddFlags)
    
    
    /**
     * Register a new change flag described by the ChangeFlags cf
     * 
     * @param userId The user name
     * @param deviceId The device
     * @param cf the change flags, not null
     * @return <i>true</i> if the flag could be updated
     */
    public boolean updateFlags(String userId, String deviceId, ChangeFlags cf, boolean bAddFlags, boolean bDeviceRequestedUpdate) {
        // Returns false only when no listener is cached; otherwise this delegates with
        // bSendPushMessage=true.
        Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
        if (null == listener) {
            if (HADRUtil.isHADR()) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 845, 0, "HADR: updateFlags called with listener == null.  Listener does not exist for userId "+userId+" and deviceId "+deviceId+", so the change flags ("+cf+") could not be updated (bAddFlags="+bAddFlags+").");
            } else {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 851, 0, "Listener does not exist for userId "+userId+" and deviceId "+deviceId+", so the change flags ("+cf+") could not be updated (bAddFlags="+bAddFlags+").");
            }
            return false;
        }
        return updateFlags(listener, cf, bAddFlags, true, bDeviceRequestedUpdate);
    } //updateFlags(String userId, String deviceId, ChangeFlags cf)


    /**
     * Register a new change flag described by the ChangeFlags cf for ALL of a
     * user's devices.
     * 
     * @param userId The user name
     * @param cf the change flags, not null
     * @param bAddFlags Calls to this method should set this value to "true".
     */
    public boolean updateFlagsForAllDevices(String userId, ChangeFlags cf, boolean bAddFlags) {
        // Returns true only if the user has at least one device and every update succeeded. An
        // empty device set returns false.
        boolean flagUpdated = false;
        int errCount = 0;
        // The result of getDevices is dereferenced here without a null check.
        Set<String> devIdSet = getDevices(userId);
        if (!devIdSet.isEmpty()) {
            for (String devId : devIdSet) {
                if(!updateFlags(userId, devId, cf, bAddFlags, false))
                    errCount++;
                flagUpdated = true;
            }
        }
        return flagUpdated && (0 == errCount);
    }

    /**
     * Register a new change flag described by the ChangeFlags cf
     *
     * @param listener the listener for which we want to update the flag; must not be null
     * @param cf the change flags, not null
     * @param bAddFlags Calls to this method should set this value to "true".
     * @param bSendPushMessage send the change flags to the device
     * @return <i>true</i> if the flag could be updated
     */
    public boolean updateFlags(Listener listener, ChangeFlags cf, boolean bAddFlags, boolean bSendPushMessage, boolean bDeviceRequestedUpdate) {
        if (null == listener) {
            if (HADRUtil.isHADR()) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 907, 0, "HADR: updateFlags called with listener == null.  Listener does not exist, so the change flags ("+cf+") could not be updated (bAddFlags="+bAddFlags+").");
            } else {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "updateFlags", 913, 0, "Listener does not exist, so the change flags ("+cf+") could not be updated (bAddFlags="+bAddFlags+").");
            }
            return false;
        }

        // Always returns true for a non-null listener, even when none of the flags changed.
        boolean areFlagsChanged = ChangeProcessor.getInstance().updateChangeFlags(listener, cf, bAddFlags, bSendPushMessage);

        // Symbol 2 is sent only when the device itself asked to remove flags and something
        // actually changed.
        if (areFlagsChanged && (!bAddFlags) && bDeviceRequestedUpdate)
        	StateController.getInstance().processSymbol(listener.getUserID(), listener.getAccountID(), listener.getDeviceName(), StateController.CHANGE_FLAGS_CLEARED);
        
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "updateFlags", 927, 0, listener.getUserID(), listener.getDeviceName(), cf, "bAddFlags="+bAddFlags, "bSendPushMessage="+bSendPushMessage, "bDeviceRequestedUpdate="+bDeviceRequestedUpdate, "areFlagsChanged="+areFlagsChanged);
        
        return true;
    }//updateFlags

    public ChangeFlags changeCounterList2ChangeFlags(List<ChangeCounter> changeCounterList) {
        return ChangeProcessor.getInstance().changeCounterList2ChangeFlags(changeCounterList);
    }

    
    /**
     * Reap an active device.
     * 
     * @param userId The user name
     * @param devId The device
     * @return the result of processing the delete in the StateController
     */
    public boolean reapDevice(String userId, String devId) {
        return reapDevice(userId, devId, true, false);
    }
    /**
     * Reap an active device.
     * 
     * @param userId The user name
     * @param devId The device
     * @param preserveFolderIDs true if the back end folder IDs should be left intact
     * @return the result of processing the delete in the StateController
     */
    public boolean reapDevice(String userId, String devId,boolean preserveFolderIDs) {
        return reapDevice(userId, devId, true, preserveFolderIDs);
    }
    /**
     * Reap an active device.
     * 
     * @param userId The user name
     * @param devId The device
     * @param checkLogonGate true to check that a delete is pending in LogonGate
     * @param preserveFolderIDs true if the back end folder IDs should be left intact
     * @return the result of processing the delete in the StateController
     */
    private boolean reapDevice(String userId, String devId, boolean checkLogonGate, boolean preserveFolderIDs) {
        
        //A pending delete for this same user ID is expected within LogonGate, otherwise a parallel logon could conflict with the delete.
        
        if (checkLogonGate && (5 != LogonGate.getInstance().checkDeleteUser(userId, false))) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "reapDevice", 1006, 0, "LogonGate does not have a delete pending and must to avoid parallel threading issues.  Pending Logon Gate actions: "+LogonGate.getInstance().getPendingActions(userId)+".", new Exception("Check the caller who failed to register the delete with LogonGate"));
        }
        
        // Account ID 0 is passed together with symbol 5.
        return 
            StateController.getInstance().processSymbol(userId, 0L, devId, StateController.DEVICE_REMOVED,preserveFolderIDs);
    }

    /**
     * Reap a user if it has no devices left.
     * 
     * @param userId The user ID
     * @param deleteDBData Whether deletion of the persisted listener data is requested or not
     * @param preserveFolderIDs true if the back end folder IDs should be left intact
     * @param statName The name of the statistic to update
     * @param isQueue true if the request to delete the user goes to the Reaper queue
     * @return true if the user was reaped or queued for reaping
     */
    public boolean reapUserWithNoDevices(String userId, boolean deleteDBData, boolean preserveFolderIDs, String statName, boolean isQueue ) {
        // Returns false when userId is null, when the user still has devices, or on a database
        // exception. A queued reap returns true before it has run.
        boolean rc = false;
        try {
            if (null != userId) { 
                // Devices are counted in the database by account ID, not in the ListenerStore
                // cache.
                List<SelectRealDevicesByAccountID.ResultRow> devices = SelectRealDevicesByAccountID.getArrayList(
                    UserCacheManager.getInstance().getAccountId(userId));
                if (null != devices && !devices.isEmpty()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        StringBuilder sb = new StringBuilder();
                        for(SelectRealDevicesByAccountID.ResultRow rr : devices) {
                            if (0 < sb.length())
                                sb.append(", ");
                            sb.append("{ID=").append(rr.deviceId).append(", Name=").append(rr.deviceName).append('}');
                        }
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "reapUserWithNoDevices", 1070, 0, "Not Deleting '"+userId+"' because there are "+devices.size()+" devices: "+sb.toString());
                    }

                } else {
                    if (XLog.isLoggable(XLog.FINE))
                        XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "reapUserWithNoDevices", 1042, 0, "Deleting '"+userId+"' because they don't have any devices");
                    if (isQueue) {
                        // Queued requests report success as soon as they are enqueued.
                        Reaper.getInstance().enqueueReapUser( userId, deleteDBData, preserveFolderIDs, statName, null  );
                        rc = true;
                    } else {
                        rc = Reaper.getInstance().reapUser(userId, deleteDBData, preserveFolderIDs, statName);
                    }
                }
            }
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.push", "PushServer", "reapUserWithNoDevices", 1078, 0, e);
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "reapUserWithNoDevices", 1082, 0, e);
        }
        return rc;
    } //reapUserWithNoDevices()


    /**
     * Reap a user. This method must only be called if you know what you are doing!
     * 
     * @param userId The user ID
     * @param deleteDBData Whether deletion of the persisted listener data is requested or not
     * @param preserveFolderIDs true if the back end folder IDs should be left intact
     * @param statName The name of the statistic to update
     * @return the result of the Reaper, or false if userId is null
     */
    public boolean reapUser(String userId, boolean deleteDBData, boolean preserveFolderIDs, String statName) {
        // A null userId returns false without any call to the Reaper.
        if (null == userId)
            return false;
        if (XLog.isLoggable(XLog.FINE))
            XLog.zIMPLfine("com.pelrara.sync.push", "PushServer", "reapUser", 1107, 0, "Reaping user '"+userId+"' deleteDbData="+deleteDBData+" preserveFolderIDs="+preserveFolderIDs);
        return Reaper.getInstance().reapUser(userId, deleteDBData, preserveFolderIDs, statName);
    }
    
    /**
     * Retrieve the DominoDBInfo object for a user.
     * 
     * @param userId The user name
     * @return the DominoDBInfo object for the given user
     */
    public DominoDBInfo getUserCurrentDominoDBInfo(String userId) {
        return MasterMonitor.getInstance().getUserCurrentDominoDBInfo(userId);
    }
    
    /**
     * Get information of the current status for a user.
     * 
     * @param tellCmd The addin command used for user feedback
     * @param userId The user name
     */
    public void printUserStatus(AbstractAddinCommand tellCmd, String userId) {
        // Prints nothing unless the command uses text format.
        if (tellCmd.isFormatText()) {
            tellCmd.printMessage("----- User Info for "+userId+" -----");
            // The state strings are always printed in English, whatever the user's locale.
            tellCmd.printMessage("User State: "+StateController.getInstance().getUserStateStringHuman(userId, Locale.ENGLISH));          
            MasterMonitor.getInstance().printUserStatus(tellCmd, userId);           
            ChangeProcessor.getInstance().printUserStatus(tellCmd, userId);
            Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
            tellCmd.printMessage("----- Device Info -----");
            if (null != listeners) {
                tellCmd.printMessage("There are "+listeners.size()+" device(s) registered for "+userId);
                for (Listener listener : listeners) {
                    tellCmd.printMessage("--- Device Info for "+listener.getDeviceID()+" ---");
                    tellCmd.printMessage("Device State: "+StateController.getInstance().getDeviceStateStringHuman(userId, listener.getDeviceName(), Locale.ENGLISH));
                    tellCmd.printMessage("Listener Data:");
                    tellCmd.printMessage(listener.toString());
                } //for
            } //if (null != listeners
        } //if(tellCmd.isFormatText)
    }
    
    /**
     * Print the status of the MasterMonitor.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printMonitorStatus(AbstractAddinCommand tellCmd) {
        MasterMonitor.getInstance().printStatus(tellCmd);
    }
    
    /**
     * Print the status of the ChangeProcessor.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printChangeProcessorStatus(AbstractAddinCommand tellCmd) {
        ChangeProcessor.getInstance().printStatus(tellCmd);
    }
    
    /**
     * Print the status of the StateController.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printStateControllerStatus(AbstractAddinCommand tellCmd) {
        StateController.getInstance().printStatus(tellCmd);
    }
    
    /**
     * Print the status of the ConnectionManager.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printConnectionManagerStatus(AbstractAddinCommand tellCmd) {
        ConnectionManager.getInstance().printStatus(tellCmd);
    }
    
    /**
     * Print the status of the MessageManager.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printMessageManagerStatus(AbstractAddinCommand tellCmd) {
        MessageManager.getInstance().printStatus(tellCmd);
    }

    /**
     * Print the status of the ListenerStore.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printListenerStoreStatus(AbstractAddinCommand tellCmd) {
        ListenerStore.getInstance().printStatus(tellCmd);
    }
    
    /**
     * Print the current status of the push components.
     * 
     * @param tellCmd The addin command used for user feedback
     */
    public void printStatus(AbstractAddinCommand tellCmd) {
        tellCmd.printMessage("########## PushServer ("+new Date()+") ##########");
        tellCmd.flushOutputStream();
        //-------- Serialization A BEGIN --------
        synchronized (user2UserCNMap) {
            tellCmd.printMessage("-- user2UserCNMap ("+new Date()+")  ("+user2UserCNMap.size()+" entries) --");
            tellCmd.flushOutputStream();
            tellCmd.printMessage(user2UserCNMap.toString());
        }
        //-------- Serialization A END --------
        
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        StateController.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        MasterMonitor.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        DiscoveryQueue.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        ChangeProcessor.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        ConnectionManager.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        MessageManager.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        ListenerStore.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
        tellCmd.flushOutputStream();
        //print out the Alert Manager
        AlertManager.getInstance().printStatus(tellCmd);
        tellCmd.printMessage("");
    } //printStatus()

    /**
     * Return a Set of device names for a user
     * 
     * @param userID The user whose devices are to be retrieved
     * @return The set of the device names registered for the given user.
     */
    public Set<String> getDevices(String userID) {
        return ListenerStore.getInstance().getDevices(userID);
    }
    
    /**
     * Return a Set of user names. 
     * 
     * @return The set of the users registered for mobility.
     */
    public Set<String> getUsers() {
        return ListenerStore.getInstance().getUsers();
    }

    /**
     * Whether the given user has a device registered or not.
     * 
     * @param userID The device owner
     * @param deviceID The device to be checked for
     * @return true if the user has the given device registered
     */
    public boolean hasDevice(String userID, String deviceID) {
        // A null or empty device set counts as "no device".
        Set<String> devices = ListenerStore.getInstance().getDevices(userID);
        if (devices == null || devices.isEmpty())
            return false;
        return devices.contains(deviceID);
    }
    
    /**
     * Signals logout for a user
     * 
     * @param userId The logged out user
     * @param bMovePendingPSToNow true if any pending prime syncs should be forced to 'now'
     */
    public void notifyLogout(String userId, boolean bMovePendingPSToNow) {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "notifyLogout", 1272, 0, userId, "move pending PS to now? "+bMovePendingPSToNow);
        ChangeProcessor.getInstance().notifyLogout(userId, bMovePendingPSToNow);
    }

    /**
     * Builds a minimal request that holds only the fields needed to create a Listener, and always
     * creates the listener if it is missing.
     */
    public boolean ensureListenerExists(String userId, String devId, DeviceType deviceType) {
        //Create a placeholder request holding only what is needed for creating a Listener;
        //the default locale is used.
        NTSServletRequestSerializable sReq = new NTSServletRequestSerializable("", 80, null, 32L, SyncLocale.getDefault(), true, null);
        sReq.isLocaleDefaulted = true;
        sReq.userId = userId;
        sReq.isUserIdNormalized = true;
        sReq.deviceId = devId;
        sReq.deviceType = deviceType;
        return ensureListenerExists(sReq, null);
    }
    
    public boolean ensureListenerExists(NTSServletRequestSerializable sReq, boolean createIfNotPresent) {
        return ensureListenerExists(sReq, null, createIfNotPresent);
    } //ensureListenerExists()

    /**
     * Ensure a listener exists for the user and device of the request, creating it if necessary.
     * 
     * @param sReq The request holding the user, device and device type
     * @param changeFlagsInitial The initial change flags for a newly created listener, or null
     * @return true if the listener exists or was created
     */
    public boolean ensureListenerExists(NTSServletRequestSerializable sReq, ChangeFlags changeFlagsInitial) {
        return ensureListenerExists(sReq, changeFlagsInitial, true);
    }

    /**
     * Returns true when the listener already exists, false when it is missing and not to be
     * created, and false on database errors.
     */
    private boolean ensureListenerExists(NTSServletRequestSerializable sReq, ChangeFlags changeFlagsInitial, boolean createIfNotPresent) {
        boolean ret = true;
        boolean bUpdateASProfile = false;
        Listener listener = ListenerStore.getInstance().getRecord(sReq.userId, sReq.deviceId);
        try {
            //If the listener is not cached and nothing is cached for this user, then in HADR
            //load all the listeners from the database for the specified user and take ownership of them.
            //Then if the specified deviceName isn't found, create a new Listener if the createIfNotPresent flag is true.
            if ((null == listener) && ListenerStore.getInstance().hasNoRecordsCached(sReq.userId)) {
                Set<Listener> usersListeners = ListenerStore.getInstance().getAllRecordsForUserFromDB( sReq.userId );
                if (HADRUtil.isHADR()) {
                    for (Listener l : usersListeners) {
                        if (XLog.isLoggable(XLog.FINEST))
                            XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1372, 0, "HADR: Server taking responsibility for listener: "+l.toString(true));
                        // Dirty bits are compared before and after taking ownership so that
                        // setListener knows whether it must save to the database.
                        int existingDirtyBits = l.getDirtyBits();
                        ListenerStore.getInstance().takeOwnershipOfListener(l);
                        // ret keeps only the result of the last listener in the loop.
                        ret = setListener(l, "HADR: Taking ownership of listener as part of ensureListenerExists", existingDirtyBits!=l.getDirtyBits());
                        if (l.getDeviceName().equals(sReq.deviceId)) {
                            if (XLog.isLoggable(XLog.FINEST))
                                XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1381, 0, "Found listener for Device ID "+l.getDeviceID());
                            listener = l;
                        } //if (l.getDeviceName()
                    } //for
                } //if (HADRUtil.isHADR
            } //if (null == listener && hasNoRecordsCached
            
            if ((null == listener) && createIfNotPresent) {
                if (XLog.isLoggable(XLog.FINEST))
                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1390, 0, "Listener does not exist, so creating one");
                // The notification type depends on the device type: 8 for ActiveSync, 4 for the
                // SyncML type tested here, and 2 for everything else. Only ActiveSync also updates
                // the profile below.
                listener = new Listener(sReq.userId, sReq.deviceId, true, true);
                if (sReq.deviceType.isActiveSyncDevice()) {
                    listener.setNotificationType(PushConstants.TYPE_ACTIVE_SYNC);
                    bUpdateASProfile = true;
                } else if (sReq.deviceType.isSyncMLDeviceNotWMAndNotSymbian()){
                    listener.setNotificationType(PushConstants.TYPE_HTTP);
                } else {
                    listener.setNotificationType(PushConstants.TYPE_TCP);
                }
                listener.incStatTypes(sReq.deviceType);
                if (null == changeFlagsInitial) {
                    //Be sure to create a new ChangeFlags object here.
                    listener.setChangeFlags( new ChangeFlags(), "adding a listener as part of ensuring it exists" );
                } else {
                    listener.addChangeFlags( changeFlagsInitial, "addding the initial change flags for this newly created listener" );
                }
                
                //update the Listener headers for cloud 
                Map<String, String> headersUpdated = NTSServletResponseSerializable.updateCloudSetCookieHeaders(listener.headers, sReq);
                if (null != headersUpdated) {
                    listener.headers = headersUpdated;
                }
                // An empty header map is stored as null.
                if ((null != listener.headers) && (listener.headers.isEmpty())) {
                    listener.headers = null;
                }
                
                ret= setListener(listener, "Creating a new listener as part of ensuring that a listener exists", true);
                if (ret) {
                    // The device type is written to the database only after the listener has been
                    // registered.
                    sReq.deviceType.updateDeviceTypeInDB(sReq.userId, sReq.deviceId);
                }

                int status = 0;
                if (bUpdateASProfile && ret) {
                    DominoDBInfo dbInfo = Dispatch.getDispatchThreadData().getDbInfo();
                    // The lookup status is only non-zero when a lookup was actually done here;
                    // otherwise the log below shows 0.
                    if ((null == dbInfo) || !dbInfo.isSet()) {
                        dbInfo = new DominoDBInfo();
                        status = Dispatch.getNativeAccess().lookupUser(sReq.userId, true, dbInfo, true, false, true, "DeviceProfilePush");
                    }
                    // dbInfo.isSet() decides the result here; the status value is used only for
                    // the log message.
                    if (dbInfo.isSet()) {
                            
                            String updatedWhat = "1:2:4";
                            // A failed profile update is only logged as a warning, and ret stays
                            // true.
                            if (0 <= ActiveSyncWorker.updateActiveSyncDeviceProfile(sReq, dbInfo, updatedWhat)) {
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1469, 0, "updated device profile");
                                }
                            } else {
                                if (XLog.isLoggable(XLog.WARNING)) {
                                    XLog.zIMPLwarning("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1473, 0, "failed to update device profile");
                                }
                            }
                    } else {
                        //Error getting user info
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1478, 0, "No user info found for user "+sReq.userId+" status="+Integer.toHexString(status)+" Request="+sReq);
                        }
                        ret = false;
                    }
                } //if (bUpdateASProfile
            } else {
                //Either the listener exists or it was not to be created.
                ret = (null != listener);
            } //if/else
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO))
                XLog.zIMPLinfo("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1491, 0, e);
            ret=false;
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.push", "PushServer", "ensureListenerExists", 1496, 0, e);
           ret = false;
        }
        return ret;
    } //ensureListenerExists()


    /**
     * Returns one of the ENSURE_xxx results values from PushServer.  This method should be called to
     * ensure that any Prime Sync data waiting for the device has a chance to be pushed to the device. 
     * 
     * @param userId The user whose pending prime syncs are waited for
     * @param devId The deviceName
     * @param timeout The maximum length of time, in milliseconds, to wait
     * @param bForceNow true to wait for pending prime syncs a second time
     * @return int value of one of PushServer.ENSURE_xxx results values.
     */
    public int ensureUpToDate(String userId, String devId, long timeout, boolean bForceNow)
    {
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1527, 0, userId, devId, timeout, bForceNow);
        final long startTime = Utilities.getSysTime();
        long timeoutRemaining = timeout;
        
        int rc = ENSURE_OK;
        boolean ret = true;
        
        
        //First make sure that the device is not locked.
        SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(userId, devId);
        // Returns early on a locked device, so notifyLogout and the waits below never run for it.
        // A missing security record counts as approved.
        if (SecurityRecordStore.getInstance().isLocked(secRecord)) {
            return ENSURE_DEVICE_LOCKED;
        }
        
        //Next make sure that the device is approved.
        final boolean secRecordIndicatesApproved = (null==secRecord) || DeviceApproval.isApproved(secRecord.getApprovalFlag());
        if (!secRecordIndicatesApproved) {
            return ENSURE_DEVICE_NOT_APPROVED;
        }
    
        //Move pending prime syncs to now
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1553, 0, "calling notifyLogout to move any pending prime syncs to now");
        // Moves pending prime syncs to now before waiting for them.
        notifyLogout( userId, true );
                        
        //If the user is not online, then force the user into the USER_ONLINE state
        if (StateController.getInstance().getUserState(userId) != StateController.USER_ONLINE) {
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1558, 0, "forcing user to USER_ONLINE state");
            StateController.getInstance().processSymbol(userId, 0L, devId, StateController.DEVICE_CONNECTED);
        }
        
        //Wait for a pending enablement in the MasterMonitor to complete.
        if (ret && (0 < timeoutRemaining)) {
            final long timeStarted = Utilities.getSysTime();
            ret = MasterMonitor.getInstance().latchPendingEnablement(userId, timeoutRemaining);
            timeoutRemaining = timeoutRemaining - (Utilities.getSysTime()-timeStarted);
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1567, 0, "latchPendingEnablement returned "+ret+" after "+(Utilities.getSysTime()-timeStarted)+"ms");
            if (!ret) {
                if (0 < timeoutRemaining) {
                    rc = ENSURE_MONITOR_ERROR;
                } else {
                    rc = ENSURE_MONITOR_TIMEOUT;
                }
            }
        } //if (ret

        
        //Wait for any pending (or running) prime syncs to complete.
        if (ret && (0 < timeoutRemaining)) {
            long timeStarted = Utilities.getSysTime();
            ret = ChangeProcessor.getInstance().latchPendingPrimeSync(userId, timeoutRemaining );
            timeoutRemaining = timeoutRemaining - (Utilities.getSysTime() - timeStarted);
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1586, 0, "latchPendingPrimeSync (first) returned "+ret+" after "+(Utilities.getSysTime()-timeStarted)+"ms");
            if (!ret) {
                if (0 < timeoutRemaining) {
                    rc = ENSURE_PS_ERROR;
                } else {
                    rc = ENSURE_PS_TIMEOUT;
                }
            } //if
        } //if (ret

        //If forced, wait for pending prime syncs a second time
        if(ret && (0 < timeoutRemaining) && bForceNow) {

            long timeStarted = Utilities.getSysTime();
            ret = ChangeProcessor.getInstance().latchPendingPrimeSync(userId, timeoutRemaining );
            if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1604, 0, "latchPendingPrimeSync (second) returned "+ret+" after "+(Utilities.getSysTime()-timeStarted)+"ms");
            if (!ret) {
                if (0 < timeoutRemaining) {
                    rc = ENSURE_PS_ERROR;
                } else {
                    rc = ENSURE_PS_TIMEOUT;
                }
            }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "ensureUpToDate", 1618, 0, userId, devId, ret, rc, (Utilities.getSysTime()-startTime)+"ms");
        return rc;
    } //ensureUpToDate()


    /**
     * Returns one of the ENSURE_xxx results values from PushServer.
     * This method revokes pending prime syncs for the user and waits until none is running.
     * 
     * @param userId The user whose prime syncs are checked
     * @param timeout The maximum length of time, in milliseconds, to wait
     * @return int value of one of PushServer.ENSURE_xxx results values.
     */
    public int ensurePSNotRunning(String userId, long timeout)
    {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "ensurePSNotRunning", 1637, 0, userId, timeout);
        final long timeStarted = Utilities.getSysTime();
        long timeoutRemaining = timeout;
        
        int rc = ENSURE_OK;
        boolean ret = false;
        
        //Loop as long as there is time remaining, the quit flag is not set and the prime sync latch is not obtained.
        while (!ret && (0 < timeoutRemaining) && (!Dispatch.isQuitRequested())) {
            ChangeProcessor.getInstance().revokeChange(userId);
            ret = ChangeProcessor.getInstance().latchPendingPrimeSync(userId, 1000L );
            timeoutRemaining = timeout - (Utilities.getSysTime()-timeStarted);
        }
        // A quit request ends the loop while time still remains, which is reported as
        // ENSURE_PS_ERROR.
        if (!ret) {
            if (0 < timeoutRemaining) {
                rc = ENSURE_PS_ERROR;
            } else {
                rc = ENSURE_PS_TIMEOUT;
            }
        }
        
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "ensurePSNotRunning", 1666, 0, userId, "timeout="+timeout, "latchPendingPrimeSync="+ret, "rc="+rc, "Elapsed time="+(Utilities.getSysTime()-timeStarted)+"ms");
        return rc;
    } //ensurePSNotRunning()
    
    
    
    /**
     * Forces all devices of a user offline.
     * 
     * @param userId
     */
    public void ensureUserOffline(String userId) {
        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "ensureUserOffline", 1680, 0, userId);

        //Find all devices for the user, and forcibly mark the devices as being offline.
        final Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
        if (null != listeners) {
            for (Listener listener : listeners) {
                // Symbol 11 is sent for every cached device of the user.
                StateController.getInstance().processSymbol(userId, listener.getAccountID(), listener.getDeviceName(), StateController.DEVICE_FORCE_OFFLINE);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "ensureUserOffline", 1692, 0, userId);
    } //ensureUserOffline()

    
    /**
     * Forces the user to be online for all devices which are neither locked nor unapproved.
     *
     * @param userId
     * @return true if one or more listeners of the specified user has transitioned to online
     */
    public boolean ensureUserOnline(String userId) {
        // All devices are first forced offline, and then only unlocked, approved devices are
        // brought back online.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.push", "PushServer", "ensureUserOnline", 1705, 0, userId);

        //First force all devices of the user offline.
        ensureUserOffline(userId);

        //Find all devices for the user and bring them online.
        final List<String> listDevIdChangedToOnline = new ArrayList<String>();
        final Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
        if (null != listeners) {
            for (Listener listener : listeners) {
                final SecurityRecord secRecord = SecurityRecordStore.getInstance().getRecord(userId, listener.getDeviceName());
                //We must not send the Device Online state change to any device that has a security record that indicates that the device is locked.
                if (SecurityRecordStore.getInstance().isLocked(secRecord)) {
                    //Locked devices are left offline.
                } else {
                    //We must not send the Device Online state change to any device that has a security record that indicates that the device is not approved.
                    final boolean secRecordIndicatesApproved = (null==secRecord) || DeviceApproval.isApproved(secRecord.getApprovalFlag());
                    if (secRecordIndicatesApproved) {
                        final int existingDirtyBits = listener.getDirtyBits();
                        listDevIdChangedToOnline.add(listener.getDeviceName());
                        // Clearing the offline time changes the dirty bits, so setListener saves
                        // the listener to the database.
                        listener.setOfflineTime(0L);
                        //Save the Listener now
                        setListener(listener, "clearing offline time to ensure that the user is online", existingDirtyBits != listener.getDirtyBits());
                        StateController.getInstance().processSymbol(userId, listener.getAccountID(), listener.getDeviceName(), StateController.DEVICE_CONNECTED);
                    }
                }
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLexiting("com.pelrara.sync.push", "PushServer", "ensureUserOnline", 1743, 0, userId, "Devices changed to online="+listDevIdChangedToOnline);
        // True if at least one device was brought back online.
        return !listDevIdChangedToOnline.isEmpty();
    } //ensureUserOnline()

}
