package com.pelrara.sync.push;

import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.dispatch.DispatchThreadData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.messaging.MessageBuilder;
import com.pelrara.sync.push.messaging.MessageSender;
import com.pelrara.sync.util.DominoDBInfo;
import com.pelrara.sync.util.MsgResource;
import com.pelrara.sync.util.ThreadPool;

import java.util.Set;

/**
 * Abstract class containing common code for running and monitoring the monitored Domino servers. It is used to track the progress of
 * the server monitor threads.
 */
public abstract class AbstractMonitorRunnable implements Runnable {

    /**
     * Read and written under the shutdownWaitObj lock by isShutdownRequested and
     * setShutdownRequested; toString reads it without that lock.
     */
    private boolean shutdownRequested = false;

    protected final String   monitorServerName;

    protected final String   displayServerName;

    final ServerDBsInfo      serverDBsInfo;

    /**
     * Package-visible so subclasses can wait on it while polling; shutdown calls notifyAll on it
     * so such a wait ends early instead of running to its timeout.
     */
    final Object pollTimeWaitObj = new Object();

    private Thread runningThread = null;

    /**
     * shutdown only waits while this is true, so it depends on setRunnableRunning(false) being
     * called when the runnable stops.
     */
    private boolean isRunnableRunning = false;

    /**
     * Guards shutdownRequested and is the monitor shutdown waits on until
     * setRunnableRunning(false) wakes it.
     */
    private final Object shutdownWaitObj = new Object();

    /**
     * Create a new AbstractMonitorRunnable instance for the given server.
     * 
     * @param _monitorServerName
     *            The canonical name of the server to monitor.
     */
    public AbstractMonitorRunnable(String _monitorServerName) {
        this.monitorServerName = _monitorServerName;

        // Start from four hours before the current time.
        this.serverDBsInfo = new ServerDBsInfo(monitorServerName, (System.currentTimeMillis() - 14400000L));

        this.displayServerName = StringUtil.getDisplayNameFromCanonicalAddress(monitorServerName, true, false);
    }

    /**
     * Returns the name of the running thread, if any.
     * 
     * @return The thread name, otherwise null if no thread is running. NOTE: If a thread is currently running, this means the object is being
     *         monitored.
     */
    public String getRunningThreadName() {
        // Null both before setRunningThread is called and after shutdown has finished with the
        // thread.
        if (null == this.runningThread) {
            return null;
        }
        return this.runningThread.getName();
    }

    /**
     * Set the running thread object to indicate a thread is running
     * 
     * @param _runningThread
     *            The currently running thread instance.
     */
    public final void setRunningThread(Thread _runningThread) {
        this.runningThread = _runningThread;
    }

    /**
     * Indicate whether the runnable is still running (used in shutdown only). Note: If you don't call this when the Runnable stops, then
     * shutdown won't work properly. in your implementation make sure to call when the runnable is "done running", most likely in the
     * finally block of the thread processing.
     * 
     * @param _isRunnableRunning
     */
    public final void setRunnableRunning(boolean _isRunnableRunning) {
        this.isRunnableRunning = _isRunnableRunning;
        // Only the change to false wakes the waiter in shutdown; setting true notifies nobody.
        if (!this.isRunnableRunning) {
            synchronized(this.shutdownWaitObj) {
                this.shutdownWaitObj.notifyAll();
            }
        }
    }

    /**
     * Return the server name being monitored.
     * 
     * @return The name of the server monitored in canonical format.
     */
    public final String getMonitorServerName() {
        return this.monitorServerName;
    }

    /**
     * Return the server name being monitored.
     * 
     * @return The name of the server monitored in display (unabbreviated) format.
     */
    public final String getDisplayServerName() {
        return this.displayServerName;
    }

    /**
     * Return whether shutdown has been requested or not.
     * 
     * @return True if shutdown has been requested, or false if not.
     */
    public boolean isShutdownRequested() {
        synchronized(this.shutdownWaitObj) {
            return this.shutdownRequested;
        }
    }

    /**
     * Set the shutdown requested boolean.
     * 
     * @param _shutdownRequested
     *            set to true to prevent further processing from this monitor.
     */
    public void setShutdownRequested(boolean _shutdownRequested) {
        synchronized(this.shutdownWaitObj) {
            this.shutdownRequested = _shutdownRequested;
        }
    }

    /**
     * Shutdown this server monitor thread.
     * 
     * @param msTimeToWait
     *            The number of milleseconds to wait for the thread to die.
     */
    public final void shutdown(long msTimeToWait) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.push", "AbstractMonitorRunnable", "shutdown", 116, 0, this.monitorServerName, "Wait up to "
                    + msTimeToWait + "ms");
        }

        // Every remaining-time calculation measures from this one start, so the total wait stays
        // within msTimeToWait. For example, with 5000 ms allowed and 1200 ms already spent, the
        // wait is 3800 ms.
        long timeStart = System.currentTimeMillis();
        long timeRemaining = msTimeToWait;

        // Used for logging times only
        long timeElapsedPollObj = 0;
        long timeElpasedShutdownObj = 0;

        // Request the monitor thread to shutdown
        this.setShutdownRequested(true);

        // With no thread recorded there is nothing to wait for, and no warning is logged.
        if (null != this.runningThread) {
            // Check as much as possible to see if it make sense for us to "wait" for the Runnable to stop
            if (this.isRunnableRunning && (this.runningThread != Thread.currentThread()) ) {
                
                // If polling, notify the polling thread that it needs to interrupt
                long timeStartPollObj = System.currentTimeMillis();
                synchronized (this.pollTimeWaitObj) {
                    this.pollTimeWaitObj.notifyAll();
                }
                timeElapsedPollObj = System.currentTimeMillis() - timeStartPollObj;

                // Wait for the owning thread to shutdown.
                timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                // A zero or negative budget skips the wait entirely; Object.wait(0) would
                // otherwise block with no timeout.
                if (0 < timeRemaining) {
                    long timeStartShutdownObj = System.currentTimeMillis();
                    synchronized (this.shutdownWaitObj) {
                        // Recompute the timeRemaining because it might have taken a while to aquire the lock.
                        timeRemaining = msTimeToWait - (System.currentTimeMillis() - timeStart);
                        // isRunnableRunning is rechecked under the lock because the runnable may
                        // have stopped, and already notified, while the lock was being acquired;
                        // waiting then would use up the whole timeout. timeRemaining must stay
                        // positive for the same reason as above.
                        if (this.isRunnableRunning && 0 < timeRemaining) {
                            try {
                                // Returns on notify, on timeout or on a spurious wakeup; the wait
                                // is entered only once.
                                this.shutdownWaitObj.wait(timeRemaining);
                            } catch (Exception x) {
                                // Do nothing, shutdown thread has returned
                            }
                        }
                    }
                    timeElpasedShutdownObj = System.currentTimeMillis() - timeStartShutdownObj;
                }
            }
            
            // Fires whenever the whole budget is used, including when no wait happened because
            // msTimeToWait was zero or negative, or when shutdown runs on the monitored thread
            // itself.
            if (((System.currentTimeMillis() - timeStart) >= msTimeToWait) && XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.push", "AbstractMonitorRunnable", "shutdown", 172, 0, "Thread "
                        + this.runningThread.getName() + " took all of or longer than the allotted " + msTimeToWait
                        + "ms to finish.  Thread Stack:\n" + ThreadPool.getInstance().getThreadStackByName(7, this.runningThread.getName()));
            }
            // Clearing the thread makes getRunningThreadName return null and makes a later
            // shutdown call skip the wait.
            this.runningThread = null;
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push", "AbstractMonitorRunnable", "shutdown", 180, 0, this.monitorServerName, "Wait up to "
                    + msTimeToWait + "ms", "Elapsed time poll object: " + timeElapsedPollObj + "ms", "Elapsed time shutdown object: "
                    + timeElpasedShutdownObj + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

    /**
     * Prints the status of this server monitor thread.
     * 
     * @param tellCmd
     *            The AbstractAddinCommand instance that can be used for printing messages to the Domino console.
     */
    public abstract void printStatus(AbstractAddinCommand tellCmd);

    /**
     * Prints the status of the given user for this server monitor thread.
     * 
     * @param tellCmd
     *            The AbstractAddinCommand instance that can be used for printing messages to the Domino console.
     * @param userId
     *            The user whose status is printed.
     */
    public abstract void printUserStatus(AbstractAddinCommand tellCmd, String userId);

    /**
     * Returns the dispatch thread's DB info when it has some. Otherwise it builds a new object
     * filled from the user cache entry and stores it on the thread data if the thread still holds
     * nothing that is set.
     */
    public DominoDBInfo getUserCurrentDominoDBInfo(String userId) {

        DominoDBInfo dbInfo = null;
        // The cache is read even when the thread data already holds DB info.
        DominoDBInfo cachehit = UserCacheManager.getInstance().getDBInfo(userId);

        // Grab DB info off of the dispatch thread, falling back to the cached user info
        DispatchThreadData dtData = Dispatch.getDispatchThreadData();

        dbInfo = dtData.getDbInfo();

        if (dbInfo == null) {
            dbInfo = new DominoDBInfo();

            // Save DBinfo to dispatch thread data
            DominoDBInfo threadDbInfo = dtData.getDbInfo();
            // The result is a new object filled from the cache entry, not the cache's own
            // instance.
            dbInfo.copy(cachehit);

            if (null == threadDbInfo || !threadDbInfo.isSet()) {
                dtData.setDbInfo(dbInfo);
            }
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.push", "AbstractMonitorRunnable", "getUserCurrentDominoDBInfo", 223, 0, userId, dbInfo);
        }

        return dbInfo;
    }

    /**
     * Enables monitoring on the specified user. Enablement occurs when the first listener for a user is created. It stays enabled for the
     * user until the last listener for the user is destroyed.
     * <p>
     * 
     * @param userId
     *            The user to enable.
     * @param dbMailServerName
     *            The name of the server hosting the user's mail database.
     * @param dbMailPath
     *            The user's mail database path.
     * @return true if monitoring was enabled, otherwise false.
     * @throws CAException
     */
    public abstract boolean enable(String userId, String dbMailServerName, String dbMailPath) throws CAException;

    /**
     * Disables monitoring on the specified user. Disablement occurs when the last listener for a user is destroyed.
     * 
     * @param userId
     *            The user to disable.
     * @param dueToMonitorMove
     *            Is disable being called due to a down or move of the monitor that has been handling this user?
     */
    public abstract void disable(String userId, boolean dueToMonitorMove);

    /**
     * Returns whether the user, in this case mailfile, is being monitored or not.
     * 
     * @param userId
     *            The user to check.
     * @return True if being monitored, otherwise false.
     */
    public abstract boolean isMonitoring(String userId);

    /**
     * Send a reset message to all the listeners for a user.
     * 
     * @param userId
     *            The user whose listeners will receive a reset message.
     * @param dueToMonitorMove
     *            Is sendResetMessageToUser() being called due to a down or move of the monitor that has been handling this user?
     * @param bCanUseHttpBackups
     */
    public static void sendResetMessageToUser(String userId, boolean dueToMonitorMove, boolean bCanUseHttpBackups) {
        // Send a reset to all the device listeners
        Set<Listener> listeners = ListenerStore.getInstance().getRecords(userId);
        // A user with no listener records gets no messages.
        if (null != listeners) {
            for (Listener listener : listeners) {
                try {
                    // Notification type bit 8: ActiveSync, bit 4: HTTP
                    if ((PushConstants.TYPE_ACTIVE_SYNC & listener.getNotificationType()) == PushConstants.TYPE_ACTIVE_SYNC) {
                        MessageSender.getInstance().sendMessage(listener,
                                MessageBuilder.buildMsgActiveSync(listener, 3, 0));
                    } else if ((PushConstants.TYPE_HTTP & listener.getNotificationType()) == PushConstants.TYPE_HTTP && dueToMonitorMove) {
                        MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgHTTP(listener, (byte) 0, null));
                    } else if ((PushConstants.TYPE_HTTP & listener.getNotificationType()) == PushConstants.TYPE_HTTP) {
                        MessageSender.getInstance().sendMessage(
                                listener,
                                MessageBuilder.buildMsgHTTP(listener, (byte) 4,
                                        MsgResource.getDeviceMessage("ESM_WEB_041_MONITOR_DISABLED", listener.getUserLocale())),
                                bCanUseHttpBackups);
                    } else {
                        // Listeners with neither bit set get the generic reset message.
                        MessageSender.getInstance().sendMessage(listener, MessageBuilder.buildMsgReset(listener));
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.push", "AbstractMonitorRunnable", "sendResetMessageToUser", 314, 0,
                                "Problem with trying to build and send a reset message to " + listener.toString(true), e);
                    }
                }
            }
        }
    }

    /**
     * Return the ServerDBsInfo that contains DB and sync info for this mail server.
     * 
     * @return the serverDBsInfo
     */
    public ServerDBsInfo getServerDBsInfo() {
        return this.serverDBsInfo;
    }

    /**
     * Returns the values of the class data fields, but only for those data fields that exist in this class (fields from inherited classes are
     * not included).
     * <p>
     * NOTE: DUE TO CONCURRENCY, THE DatabaseInfo OBJECT MUST BE LAST IN THE STRING SO THAT THE DATABASE INFO TOSTRING CAN BE UPDATED WITHOUT
     * TOUCHING THE LOCK ON THE ENTIRE OBJECT
     * 
     * @return The values of the fields for this class as a String.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder(200);
        sb.append(super.toString());
        sb.append(", shutdownRequested=").append(this.shutdownRequested);
        sb.append(", monitorServerName=").append(this.monitorServerName);
        sb.append(", displayServerName=").append(this.displayServerName);
        // Kept last, as the note above requires.
        sb.append(", serverDBsInfo=").append(this.serverDBsInfo);
        return sb.toString();
    }

}
