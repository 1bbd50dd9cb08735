package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;

/**
 * Monitors the java memory at Configuration.NTS_JAVA_MEMORY_MONITOR_INTERVAL 
 * polling interval.  Records the info (current, available, and free) as Stats
 * that can be regularly logged.
 * <p>
 * note: timer is not started if Configuration.NTS_JAVA_MEMORY_MONITOR_INTERVAL
 * is 0 or less
 * 
 */
public class JavaMemoryMonitor implements WallClock.Alarmable {
    private static JavaMemoryMonitor instanceSelf = new JavaMemoryMonitor();
    /**
     * Static, so a later initialize call changes which stat names every alarm writes.
     */
    private static boolean isHttp = false;
    
    protected JavaMemoryMonitor() { }
    
    public static JavaMemoryMonitor getInstance() {
        return instanceSelf;
    }

    /**
     * Must be called to setup monitor
     * @param isRunningAsHttpProcess if true, collects http java memory, else
     * collects non-http values
     */    
    public void initialize(boolean isRunningAsHttpProcess) {

        isHttp = isRunningAsHttpProcess;
        
        // Zero or less turns monitoring off; the first sample comes 10 seconds later, whatever the
        // interval is.
        if (Configuration.NTS_JAVA_MEMORY_MONITOR_INTERVAL.getLong() > 0) {
            WallClock.getInstance().addAlarm("JavaMemoryMonitor", 10 /* in 10 seconds */, this);
        }
    }
    
    /*
     * Converts a long containing bytes to a long containing Megabytes,
     * rounded to the nearest Megabyte
     */
    private long convertToMB( long memoryBytes ) {
        // Adds half a megabyte before dividing so the value rounds to nearest: 1,572,864 bytes
        // (1.5 MB) gives 2, and 1,048,575 gives 1.
        return( (long) ( (memoryBytes * 1.0 + 512.0*1024) / (1024 * 1024) ) );
    }

    @Override
    public void alarmCallback() {
        try {
            if (isHttp) {
                Stats.setStat("Memory.Http.Java.Used", 
                    convertToMB(MemoryUsage.getJavaCurrentMemory()));
                Stats.setStat("Memory.Http.Java.Available", 
                    convertToMB(MemoryUsage.getJavaAvailableMemory()));
                Stats.setStat("Memory.Http.Java.Free", 
                    convertToMB(MemoryUsage.getJavaFreeMemory()));
            }
            else {
                // Read once so that Used and Current show the same number.
                long currentJavaMemory = MemoryUsage.getJavaCurrentMemory();
                // Set both of these
                Stats.setStat("Memory.Java.Used", 
                    convertToMB(currentJavaMemory));
                Stats.setStat("Memory.Java.Current", 
                    convertToMB(currentJavaMemory));
                Stats.setStat("Memory.Java.Available", 
                    convertToMB(MemoryUsage.getJavaAvailableMemory()));
                Stats.setStat("Memory.Java.Free", 
                    convertToMB(MemoryUsage.getJavaFreeMemory()));
            }
        } 
        finally {
            // Rescheduled in finally so one failed sample does not stop monitoring; the interval
            // is read again each time, so setting it to zero stops the alarm after the next run.
            long pollIntervalSecs = Configuration.NTS_JAVA_MEMORY_MONITOR_INTERVAL.getLong();
            if (pollIntervalSecs > 0) {
                WallClock.getInstance().addAlarm("JavaMemoryMonitor", pollIntervalSecs, this);
            }
        }
    }

    @Override
    public void alarmShutdown() {
    }

}
