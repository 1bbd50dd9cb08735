package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.logging.XLog;

/**
 * The purpose of this class is to periodically catch the stack of some thread.
 */
public class ThreadStackMonitor implements WallClock.Alarmable {

    /**
     * The parent Thread IDs to get the Thread.
     */
    private final String parentThreadId;
    
    /**
     * The interval in seconds which to print a threads stack.
     */
    private final int intervalSeconds;

    /**
     * The name for this type of alarm.
     */
    private final String alarmName;

    /**
     * A flag which tells if this alarm has been shutdown.
     * This flag would only be true if shutdown() has been called.
     */
    private boolean isShutdown;

    /**
     * Parametrized Constructor.
     * @param _parentThreadId The threads parent thread Id.
     * @param _intervalSeconds The interval to print the stack.
     * @param _alarmName The string to lookup the alarms.
     */
    public ThreadStackMonitor(String _parentThreadId, int _intervalSeconds, String _alarmName) {
    	parentThreadId = _parentThreadId;
        intervalSeconds = _intervalSeconds;
        alarmName = _alarmName;
    }

    /**
     * Stops this monitor from logging and re-adding its alarm.
     */
    public void shutdown() {
        isShutdown = true;
    }

    /**
     * This is called once the alarm has run.
     */
    @Override
    public void alarmCallback() {
        
        // Once shutdown() has been called, the next callback neither logs nor re-arms, and that
        // ends the cycle.
        if (!isShutdown) {
            
            // A thrown exception skips the re-arm as well, so monitoring stops after the first
            // failure.
            try {
                
                /*
                 * Trace the thread stack FINE so it does not bloat the log
                 */
                if (XLog.isLoggable(XLog.FINE)) {
                    // The stack is only captured when FINE logging is enabled, but the alarm is
                    // re-armed either way.
                    XLog.zIMPLfine(
                    "com.pelrara.sync.util", "ThreadStackMonitor", "alarmCallback", 47, 0,
                    this.parentThreadId + " thread stack is now:\n" + ThreadPool.getThreadStack(this.parentThreadId));
                }
                
                //Add the next alarm
                WallClock.getInstance().addAlarm(this.alarmName, intervalSeconds, this);
                
            } catch (Exception e) {
                
                //Log the Exception because it should have never occurred
                if (XLog.isLoggable(XLog.SEVERE)) {

                    XLog.zIMPLerror(
                    "com.pelrara.sync.util", "ThreadStackMonitor", "alarmCallback", 52, 0,
                    "Exception trying log the stack for thread " + this.parentThreadId, e);
                }
            }
        }
    }

    /**
     * Called by the wall clock when the alarm service is shutting down.  
     * Nothing needs to be done here.
     */
    @Override
    public void alarmShutdown() {
    }
}
