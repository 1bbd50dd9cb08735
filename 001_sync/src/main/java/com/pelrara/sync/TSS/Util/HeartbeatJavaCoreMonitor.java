package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.caf.util.VM;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

/**
 * Used by the Heartbeat to detect when the Heartbeat has not checked in for too long.
 * When that happens, invoke VM.javaDump().
 * The heartbeat calls updateTime() to say it is still working in its loop,
 * and this thread will know to sleep and wait again.
 */
public class HeartbeatJavaCoreMonitor
{
	protected boolean running = false;
	protected MonitorThread monitorThread = null;
    protected long time = System.currentTimeMillis();

	private static HeartbeatJavaCoreMonitor instance = 
		new HeartbeatJavaCoreMonitor();
  
    /** 
     * Get an instance of the singleton
     */
    public static HeartbeatJavaCoreMonitor getInstance() 
    {
        return instance;
    }
    
	/**
	 * Calling this again starts a second thread; the earlier one keeps running until shutdown sets
	 * running to false.
	 */
	public void startup()
	{
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "HeartbeatJavaCoreMonitor",
            		"startup", 46, 0);
        }
        MainTaskUtil.setInitializationStatusMessage(null,true);
		running = true;
		monitorThread = new MonitorThread();
		monitorThread.start();
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "HeartbeatJavaCoreMonitor",
            		"startup", 52, 0);
        }
	}
	
    /**
     * Shutdown the monitor.
     * @param msTimeToWait - milliseconds to wait; only logged.
     */
	public void shutdown(long msTimeToWait) 
	{
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.TSS.Util", "HeartbeatJavaCoreMonitor",
            		"shutdown", 64, 0,
                "Wait up to " + msTimeToWait + "ms");
        }
        long timeStart = System.currentTimeMillis();
        
        // running and time are plain fields, not volatile, so the monitor thread may not see
        // updates promptly; the interrupt wakes it from sleep.
        running = false;

		if (null != monitorThread) {
			// No join is done; the wait time is only logged and the thread may still be running on
			// return.
			monitorThread.interrupt();			
			monitorThread = null;
		}

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.TSS.Util", "HeartbeatJavaCoreMonitor",
            		"shutdown", 72, 0,
                "Wait up to " + msTimeToWait + "ms",
                "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
	}
    
    /**
     * Method updates the time to now. This is called by the heartbeat and should be called OFTEN!
     */
    public void updateTime() {
    	time = System.currentTimeMillis();
    }
    
    /**
     * Thread to do the work of monitoring the heartbeat progress.
     */
    private class MonitorThread extends Thread {
    
        public MonitorThread() {
        }
    
        public void run()
        {
        	while ( running ) {
        		// A threshold below 1 disables dumps; the setting is polled every 10 seconds so it
        		// can be turned on without a restart.
        		if ( 1 > Configuration.NTS_TSS_HEARTBEAT_JAVA_CORE_THRESHOLD.getLong() ) {
        			// monitoring is disabled; sleep and check the setting again
        			try {
        				Thread.sleep(10 * 1000);
        			} catch (InterruptedException ix) {
        				// nothing
        			}
        		} else {
                	// check to see if the time has expired
                	if ( System.currentTimeMillis() > time + Configuration.NTS_TSS_HEARTBEAT_INTERVAL.getLong()*1000
                			+ Configuration.NTS_TSS_HEARTBEAT_JAVA_CORE_THRESHOLD.getLong()*1000) {
                		// produce a java core file
                		time = System.currentTimeMillis();  // need to update time as well to sleep
                		VM.javaDump(false);
                	} else {
                		// sleep until we need to check again, or until interrupted
                		try {
                			long timeSleep = time + Configuration.NTS_TSS_HEARTBEAT_INTERVAL.getLong()*1000
                					+ Configuration.NTS_TSS_HEARTBEAT_JAVA_CORE_THRESHOLD.getLong()*1000
                					- System.currentTimeMillis();
                			if ( 0 < timeSleep )
                				Thread.sleep(timeSleep);
                		} catch (InterruptedException ix) {
                			// nothing
                		}
                	}
        		}
        	}
        }
    
    }
}
