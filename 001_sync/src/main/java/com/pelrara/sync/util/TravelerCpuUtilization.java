package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;

/**
 * Class to keep a history of CPU and memory usage snapshots.
 * 
 * Uses Alarmable interface to periodically sample the CPU values
 */
public class TravelerCpuUtilization implements WallClock.Alarmable {
	
	private static final NumberFormat pctFmter = NumberFormat.getInstance();
	private static final NumberFormat numFmter = NumberFormat.getInstance();
	/**
	 * SimpleDateFormat is not thread-safe; the shared instance is used only in dumpCache.
	 */
	private static final SimpleDateFormat dateFmter =
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.getDefault());

	private static final String ALARM_NAME = "CPU";
	private boolean bInitialize = false;
	private boolean bShutdown = false;
	
	/**
	 * Baseline for the next sample; it starts as a snapshot taken when the singleton is built, so
	 * the first histogram entry covers the time since class load.
	 */
	private CpuSnapShot currentSnapShot = new CpuSnapShot();
	
	List<CpuSnapShot> cpuUtilizationCache = new ArrayList<CpuSnapShot>();
	
	/**
	 * The time for the last CPU warning.
	 */
	private long timeCPUWarning = 0;
	
	//Singleton Instance
	private static final TravelerCpuUtilization travelerCPUUtilization = new TravelerCpuUtilization();
	
	static {
		// Percentages show exactly two decimals and at most five integer digits, e.g. 12.5 becomes
		// "12.50".
		pctFmter.setMaximumFractionDigits(2);
		pctFmter.setMinimumFractionDigits(2);
		pctFmter.setMaximumIntegerDigits(5);
		// Seconds always show three decimals, e.g. 61500 ms becomes "61.500".
		numFmter.setMaximumFractionDigits(3);
		numFmter.setMinimumFractionDigits(3);
	}
	
    /**
     * Collection of information about how hard Traveler is currently working.
     */
    private  class CpuSnapShot {
    	
		private final long snapShotTime;
		private  long actualProcessTime;
		private String javaMemory;
		private String cMemory;
		private final long errorCount;
		private AvailabilityIndexObject availIndex;
		private final long currentDBConn;
		
    	/**
    	 * Builds a snapshot from supplied values without reading native process time, memory or
    	 * the error log; only the DB connection count is read live.
    	 */
    	public CpuSnapShot(long inSnapShotTime, long inActualProcessTime, String inJavaMemory, String inCMemory, int inErrorCount) {
		
    		this.snapShotTime=inSnapShotTime;
   		
    		this.actualProcessTime = 0;
    		this.javaMemory = "";
    		this.cMemory = "";
    		this.availIndex = new AvailabilityIndexObject(0,StatusLevel.GREEN,0,0);
    		
    	
    		this.actualProcessTime = inActualProcessTime;
			this.javaMemory = inJavaMemory;
			this.cMemory = inCMemory;
			this.errorCount = inErrorCount;
			this.currentDBConn =  getCurrentDBConnectionCount();
		}
    	
    	
        /**
         * Constructs a snapshot tracking how much this Traveler service is processing.
         */
        public CpuSnapShot()
        {
        	// The wall time is taken before the process time, so the two values describe nearly
        	// the same instant.
        	snapShotTime = System.currentTimeMillis();
        	this.actualProcessTime = 0;
    		this.javaMemory = "";
    		this.cMemory = "";
        	// Process time stays 0 when native access is missing or not initialized, which makes
        	// the next percentage computed against this snapshot negative or zero.
        	setActualProcessTime();
        	
        	this.errorCount = XLog.getErrorCount();
        	this.availIndex = new AvailabilityIndexObject(0,StatusLevel.GREEN,0,0);
        	this.currentDBConn =  getCurrentDBConnectionCount();
        	
        }
       
        /**
         * Returns the current number of DB connections in use (total minus idle), never negative
         * @return
         */
        private long getCurrentDBConnectionCount() {
        	
        	// Total minus idle can dip below zero when the two stats are read at different
        	// moments, so it is clamped at 0.
        	long numCurrentConnections = Stats.getStat("DB.Connections").getLongValue() - Stats.getStat("DB.Connections.Idle").getLongValue();
        	
        	if (numCurrentConnections < 0 )
        		return 0;
        	
        	return numCurrentConnections;
        }
        
        /**
         * Return the number milliseconds that the server process has run
         * @return
         */
        public long getActualProcessTime() {
            return this.actualProcessTime;
        }
        
        private final void setActualProcessTime(){
        	NativeAccess nAccess = Dispatch.getNativeAccess();
        	if (null != nAccess && nAccess.isInitialized() )
        	{	
        		this.actualProcessTime = nAccess.getActualProcessTime();
        	}
        }
        
        public String getJavaMemory() {
			return javaMemory;
		}
        
        public void setJavaMemory(String javaMemory) {
			this.javaMemory = javaMemory;
		}
        
        public String getCMemory() {
			return cMemory;
		}
        
        public void setCMemory(String cMemory) {
			this.cMemory = cMemory;
		}
        
        public long getSnapShotTime() {
            return this.snapShotTime;
        }
        
        public void setAvailabilityIndex(AvailabilityIndexObject availIndexObj) {
        	this.availIndex = availIndexObj;
        }
        
        /**
         * Gets the availabilityIndex
         * @return
         */
        public long getAvailabilityIndex() {
            return availIndex.getAvailabilityIndex();
        }

        /**
         * Returns the number of users from the availability index
         * @return
         */
        public long getNumberOfUsers() {
            return availIndex.getNumberOfUsers();
        }
        
        /**
         * Return the error count
         * @return
         */
        public long getErrorCount() {
        	return this.errorCount;
        }
        
        /**
         * Return the current DB connections in use
         * @return
         */
        public long getCurrentDBConnection() {
        	return this.currentDBConn;
        }
        
        @Override
		public String toString() {
			return "CPUSnapShot{" + snapShotTime  + " ("+ new Date(snapShotTime) +
					"), current processor time=" +actualProcessTime +	"ms, " +  
					"AI=" + availIndex.getAvailabilityIndex() + ", " + 
					availIndex.getNumberOfUsers()+" users, "+ 
					availIndex.getNumberOfDevices()+" devices, " + 
					errorCount + " errors, " + 
					"status=" + availIndex.getStatusLevel().getLabel()+ ", "	+
					"Java Mem="+this.getJavaMemory() + ", " +
					"C Mem="+this.getCMemory() + ", "+
					"DB Conn="+this.currentDBConn + 
					"}";
		}
        
    }
    
    private TravelerCpuUtilization() {
    }

	/**
     * Gets the singleton instance of the Object
     */
    public static TravelerCpuUtilization getInstance() {
    	
    	// do not start the CPU statistics after the server shutdown
    	if (!travelerCPUUtilization.bInitialize 
    			&& !travelerCPUUtilization.bShutdown) {
    		travelerCPUUtilization.bInitialize = true;
    		// The first sample fires after 8 time units; later samples reschedule with the
    		// configured interval in alarmCallback.
    		WallClock.getInstance().addAlarm(
            		ALARM_NAME, 
            		8, 
            		travelerCPUUtilization);
    	}
    	
		return travelerCPUUtilization;
	}
    
     /**
     * Returns the time elapsed between two snapshots.
     * @param startCPU - Time when started measuring.
     * @param endCPU - Time when stopped measuring.
     * @return Time difference between snapshots or zero is it could not be determined.
     */
    private long getCpuTimeDifference(CpuSnapShot startCPU, CpuSnapShot endCPU) {
    	
    	long deltaTime = 0;
    	
    	if ( null != startCPU && null != endCPU ) {
    		
    		deltaTime = ( endCPU.getSnapShotTime() - startCPU.getSnapShotTime());
    	}
    	
    	return deltaTime;
    }
    
    /**
     * Returns a percentage of the CPU running a Traveler process based on two snapshots.
     * @param startCPU - Time when started measuring.
     * @param endCPU - Time when stopped measuring.
     * @return Percentage of CPU running Traveler.
     */
    private double getCpuPercentage(CpuSnapShot startCPU, CpuSnapShot endCPU) {
    	
    	double percentage = 0;
    	if ( null != startCPU && null != endCPU ) {
    		
    		// Percentage is process-time delta over wall-time delta, e.g. 3000 ms of CPU over
    		// 60000 ms gives 5.0; the divisor is at least 1 so equal timestamps cannot divide by
    		// zero. On multi-core hosts the result can exceed 100.
    		percentage = 100d* (( endCPU.getActualProcessTime() - startCPU.getActualProcessTime()) /
    				(double)Math.max(1, (endCPU.getSnapShotTime() - startCPU.getSnapShotTime())));
    		
        	// Treat greater than the threshold as abnormal.
            if ((Configuration.NTS_CPU_UTILIZATION_WARNING_THRESHOLD.getDouble() <= percentage) &&
                    (60000 < endCPU.getSnapShotTime() - startCPU.getSnapShotTime())) {
                // The lock guards timeCPUWarning so concurrent callers log at most one warning per
                // 60 seconds.
                synchronized(this) {
                    // Only warn once per minute
                    if (System.currentTimeMillis() >= timeCPUWarning + 60000) {
                        timeCPUWarning = System.currentTimeMillis();
                        if (XLog.isLoggable(XLog.WARNING)) {
    						XLog.zIMPLwarning(
    								"com.pelrara.sync.util",
    								"TravelerCpuUtilization",
    								"getCpuPercentage",
    								238,
    								0,
    								"CPU percentage " + percentage +
    								" is over the threshold of " + Configuration.NTS_CPU_UTILIZATION_WARNING_THRESHOLD.getDouble() +
    								".  Start=" + startCPU +
    								".  End=" + endCPU + ".");
                        }
                    }
                }
            }
    	}
    	
    	return percentage;
    }
    
    /**
     * Returns the percentage of time the Traveler system uses the CPU formatted as a string.
     * @param beginningCPUShapShot - Beginning snap shot.
     * @param endingCPUSnapShot - Ending snap shot.
     * @return String that represents all details of the Traveler CPU percentage used between the two snapshots.
     */
    private String getCpuPercentageString(CpuSnapShot beginningCPUShapShot, CpuSnapShot endingCPUSnapShot) {
    	
    	StringBuilder sbPercentage = new StringBuilder();
    	
    	if ( null != beginningCPUShapShot && null != endingCPUSnapShot)	{
    		
    		String cpuPercentage = pctFmter.format(getCpuPercentage(beginningCPUShapShot, endingCPUSnapShot));
    		String cpuTimeDelta = numFmter.format((double)getCpuTimeDifference(beginningCPUShapShot, endingCPUSnapShot)/1000d);
    		sbPercentage.append("CPU running at ").append(cpuPercentage);
    		sbPercentage.append(" pct over ").append(cpuTimeDelta).append(" Secs");
    	}
    	
    	return sbPercentage.toString();
    }
    
    /********************** WallClock Alarm InterFace ****************************/
    @Override
    public void alarmCallback() {
    	try {
    		updateStats();
    	}finally {
    		
    		// Rescheduling happens in finally so a failing sample never stops the periodic alarm,
    		// but no new alarm is added after shutdown.
    		if (!bShutdown) {
	    		WallClock.getInstance().addAlarm(
	            		ALARM_NAME, 
	            		Configuration.NTS_CPU_UTILIZATION_INTERVAL.getInt(), 
	            		this);
    		}
    	}
    }

    @Override
    public void alarmShutdown() {
    	long timeStart = System.currentTimeMillis();
    	// Takes one final sample before shutdown, but only when native access is ready, since add
    	// dereferences it.
    	if(!bShutdown) {
	    	NativeAccess nAccess = Dispatch.getNativeAccess();
	    	if (null != nAccess  &&
	    			 nAccess.isInitialized()) {
	    		
	    		updateStats();
	    	}
	    	bShutdown = true;
    	}
    	
    	if (XLog.isLoggable(XLog.FINEST)){
        	XLog.zIMPLexiting("com.pelrara.sync.util", "TravelerCpuUtilization", "alarmShutdown", 303, 0, "Elapsed time: " + (System.currentTimeMillis() - timeStart ) + "ms");
        }
    }
    
    private void updateStats() {
    	
    	// All failures are logged and swallowed so that alarmCallback always reaches its
    	// rescheduling step.
    	try {
    		
    		CpuSnapShot newSnapShot = new CpuSnapShot();
    		newSnapShot.setAvailabilityIndex(AvailabilityIndex.getInstance().getAvailabilityIndex());
    		
    		// CPU Usage per sample is in units of 1%.
    		int cpu = (int)getCpuPercentage(currentSnapShot, newSnapShot);
    		Stats.addToHistogram(
					"CPU.Pct.",
					Stats.CPU_PCT_HISTOGRAM_BOUNDARIES, 
					Stats.CPU_PCT_HISTOGRAM_BOUNDARIES_NAMES, 
					cpu);
    		
    		// The baseline moves to the new sample, so each histogram entry covers exactly one
    		// alarm interval.
    		currentSnapShot=newSnapShot;
    		// add to the Cache
    		add(currentSnapShot);
    		if (XLog.isLoggable(XLog.FINER)) {
    			String cache = dumpCache();
    			if (null != cache && !cache.isEmpty()) {
    				if (XLog.isLoggable(XLog.FINER)){
    					XLog.zIMPLfiner("com.pelrara.sync.util", "TravelerCpuUtilization", "updateStats", 323, 0, cache);
    				}
    			}
    		}
    		else if (XLog.isLoggable(XLog.FINE)) {
    			if (XLog.isLoggable(XLog.FINE)){
    				XLog.zIMPLfine("com.pelrara.sync.util", "TravelerCpuUtilization", "updateStats", 328, 0, newSnapShot.toString());
    			}
    		}
    		
    	}
    	catch (Exception e) {
    		if(XLog.isLoggable(XLog.SEVERE)) {
    			XLog.zIMPLerror("com.pelrara.sync.util", "TravelerCpuUtilization", "updateStats", 333, 0, e);
    		}
    	}
    }
    
    /********************** End WallClock Alarm InterFace *************************/    
    
    /**
     * Junit Access only
     * @param snapShotTime
     * @param actualProcessTime
     * @param javaMemory
     * @param cMemory
     * @param errorCount
     */
    public void addJunit(long snapShotTime, long actualProcessTime, String javaMemory, String cMemory, int errorCount) {
    	
    	CpuSnapShot cpuSnapShot = new CpuSnapShot(snapShotTime, actualProcessTime,javaMemory, cMemory, errorCount );
    	
    	// Evicts oldest entries until there is room; a configured size of 0 or less would keep
    	// every list empty before the add, so the list then holds one entry.
    	while (cpuUtilizationCache.size() >= Configuration.NTS_CPU_UTILIZATION_CACHE_SIZE.getInt()) {
	    	cpuUtilizationCache.remove(0);
    	}
		
		cpuUtilizationCache.add(cpuSnapShot);
    }
    
    private void add(CpuSnapShot cpuSnapShot){

    	// Same eviction rule as addJunit, keeping at most the configured number of snapshots with
    	// oldest first.
    	while (cpuUtilizationCache.size() >= Configuration.NTS_CPU_UTILIZATION_CACHE_SIZE.getInt()) {
	    	cpuUtilizationCache.remove(0);
    	}
		// get memory usage; Java memory is converted to MB
    	NativeAccess nativeAccess = Dispatch.getNativeAccess();
    	
    	// Throws NullPointerException when native access is absent; updateStats catches it and the
    	// snapshot is then not cached.
    	NativeMemory nativeMemory = nativeAccess.getCMemoryUsage();
    	
    	long cMemUsage = null == nativeMemory ? 0 : nativeMemory.getMemUsage();
    	// Bytes to MB by integer division, e.g. 1610612736 bytes gives 1536.
    	long javaMemUsage = Long.valueOf(MemoryUsage.getJavaCurrentMemory()) / 1024 / 1024;
    	
    	cpuSnapShot.setCMemory(Long.toString(cMemUsage));
    	cpuSnapShot.setJavaMemory(Long.toString(javaMemUsage));
    	
		cpuUtilizationCache.add(cpuSnapShot);
	
		// set Statistics
		
		Stats.setStat("Memory.C.Current", cMemUsage);
	
		Stats.setStat("Memory.Java.Current", javaMemUsage);
	
    }
    
    /**
     * Returns the CPU used by Traveler between now and the last collected snapshot.
     * If no snapshot has been collected yet, a message saying so is returned.
     * @return Percentage of CPU used by Traveler since the last snapshot.
     */
    public String getCurrentCpuUtilization() {
    	
    	// The cache only decides availability; the percentage is measured from the last sample,
    	// not from the cache's first entry.
    	if (cpuUtilizationCache.isEmpty())
    		return "No CPU Information available";
    	
    	// A fresh snapshot is taken on every call, so repeated calls measure growing intervals
    	// from the same baseline.
    	CpuSnapShot nowCpuSnapShot = new CpuSnapShot();
    	return getCpuPercentageString(currentSnapShot, nowCpuSnapShot);
    }
    
    /**
     * Returns the CPU percentage used by Traveler between now and the last collected snapshot.
     * If no snapshot has been collected yet, the CPU percentage will be zero.
     * @return Percentage of CPU used by Traveler since the last snapshot.
     */
    public long getCurrentCpuUtilizationLong() {
    	
    	long retCPU = 0;
    	
    	// Returns 0 both when nothing was sampled and when the process really used no CPU.
    	if (!cpuUtilizationCache.isEmpty()) {
    		CpuSnapShot nowCpuSnapShot = new CpuSnapShot();
    		retCPU =  (long)getCpuPercentage(currentSnapShot, nowCpuSnapShot);;
    	}
    	
    	return retCPU;
    }
    
    // Column labels and line format used by dumpCache
	private static final String dateLabel = "Date";
	private static final String cpuPctLabel = "CPU Pct";
	private static final String javaMemLabel = "Java Mem";
	private static final String cMemLabel = "C Mem";
	private static final String availLabel = "Avl Indx";
	private static final String userCountLabel = "# Users";
	private static final String errorCountLabel = "# Errors";
	private static final String currentDBLabel = "# DB Conn";
	/**
	 * Columns are padded for a fixed-width table; the date column allows 24 characters.
	 */
	private static final String dumpLineFormat =  "%-24s   %-8s   %-8s   %-8s   %-8s   %-8s   %-8s  %-9s\n";

    /**
     * Returns the CPU cache formatted as a table.
     */
	public String dumpCache()
	{
		StringBuilder sbCpuCache = new StringBuilder(200);
		Formatter formatter = new Formatter(sbCpuCache);
		// with fewer than two snapshots there are no intervals to dump
		if(cpuUtilizationCache.size() >= 2)
		{
			sbCpuCache.append("CPU and Memory (MB) Usage History \n");
			
			formatter.format(dumpLineFormat, dateLabel, cpuPctLabel, javaMemLabel, cMemLabel, availLabel, userCountLabel,errorCountLabel, currentDBLabel);
			// Each row pairs an entry with its predecessor, so N snapshots give N-1 rows labelled
			// with the later snapshot's time.
			for (int i = 0; i < cpuUtilizationCache.size()-1; i++)
			{
				CpuSnapShot previousCPU = cpuUtilizationCache.get(i);
				CpuSnapShot currentCPU = cpuUtilizationCache.get(i+1);
			
				String currentDate = dateFmter.format(new Date(currentCPU.getSnapShotTime()));
				String cpuPct = pctFmter.format(getCpuPercentage(previousCPU, currentCPU));
				formatter.format(dumpLineFormat, 
						currentDate, 
						cpuPct,
						currentCPU.getJavaMemory(),
						currentCPU.getCMemory(),
						currentCPU.getAvailabilityIndex(),
						currentCPU.getNumberOfUsers(),
						currentCPU.getErrorCount(),
						currentCPU.getCurrentDBConnection());
	    	}
		}
		formatter.close();
		return sbCpuCache.toString();
	}
    
    /**
     * Returns the CPU Cache elements as a string, one per line
     * @return
     */
    public String dumpRawCache(){
    	
    	StringBuilder sbCpuCache = new StringBuilder(200);
    	sbCpuCache.append('\n');
    	for (int i = 0; i < cpuUtilizationCache.size(); i++){
    		sbCpuCache.append("CPUSnapShot[").append(i).append("]=");
    		sbCpuCache.append(cpuUtilizationCache.get(i).toString()).append('\n');
    	}
    	
    	return sbCpuCache.toString();
    }
    
    /**
     * Summarizes the CPU usage of all cached intervals.
     */
    @Override
    public String toString() {
    	
    	StringBuilder sbCpuCache = new StringBuilder(200);
    	// With exactly one entry the intervals list is empty, but the header still shows size 1
    	// and equal start and end dates.
    	if (!cpuUtilizationCache.isEmpty()) {
    		
    		
	    	sbCpuCache.append("CPU Intervals={");
	    	for (int i = 0; i < cpuUtilizationCache.size() -1; i++){
	    		
	    		if (0 != i) {
	    			
	    			sbCpuCache.append(", ");
	    		}
	    		sbCpuCache.append('(');
	    		sbCpuCache.append(getCpuPercentageString(cpuUtilizationCache.get(i), cpuUtilizationCache.get(i+1)));
	    		sbCpuCache.append(')');
	    	}
	    	sbCpuCache.append('}');
	    	Date firstTimeInterval = new Date(cpuUtilizationCache.get(0).getSnapShotTime());
	    	Date lastTimeInterval = new Date(cpuUtilizationCache.get(cpuUtilizationCache.size()-1).getSnapShotTime());
	    	StringBuilder sbHeader = new StringBuilder(200);
	    	sbHeader.append("CPU Utilization Cache size ").append(cpuUtilizationCache.size());
	    	sbHeader.append(" from ").append(firstTimeInterval.toString());
	    	sbHeader.append(" to ").append(lastTimeInterval.toString());
	    	// The header is inserted at the front after the intervals are built, because it needs
	    	// the first and last snapshot times.
	    	sbCpuCache.insert(0, sbHeader);
    	}
    	
    	return sbCpuCache.toString();
    }
    
    /**
     * Returns the CPU utilization from the snapshot intervalBacks entries back in the cache until now.
     * 
     * Return Values:
     * 
     * CPU Utilization - Is the percentage, expressed as an integer, of the CPU utilization
     * Interval - Actual number of milliseconds used obtain the utilization result.  If the cache doesn't contain data going back that far, both values are zero
     * 
     * @param intervalBacks
     * @return an two item long array with the actual CPU utilization, interval length
     */
	public long[] getCpuUtilzation(final int intervalBacks){
    	
		long[] cpuUtilization = {0,0};
		CpuSnapShot cpuSnapShotFirst = null;
		synchronized (cpuUtilizationCache) {
			// intervalBacks must be at least 1 and less than the cache size; 0 would index one
			// past the end and throw IndexOutOfBoundsException. For size 10 and intervalBacks 3,
			// element 7 is used.
			if (intervalBacks < cpuUtilizationCache.size()){
	    		cpuSnapShotFirst = cpuUtilizationCache.get(cpuUtilizationCache.size() - intervalBacks);
	    	}
		}
    	
    	if (null != cpuSnapShotFirst){	
    		CpuSnapShot newSnapShot = new CpuSnapShot();
    		
    		cpuUtilization[0] = (long)getCpuPercentage(cpuSnapShotFirst, newSnapShot);
    		
    		// The interval is reported in real milliseconds, which can differ from intervalBacks
    		// times the alarm interval if samples were late.
    		cpuUtilization[1] = newSnapShot.getSnapShotTime() - cpuSnapShotFirst.getSnapShotTime();
    	}
    	
    	return cpuUtilization;
    }
    
	/**
	 * Gets the number of error in the last interval.
	 * @return The number of errors in the past interval.
	 */
	public long getLatestErrorCountDelta()
	{
		// Get the values in a thread-safe fashion.
		long currentCount = 0;
		long previousCount = 0;
		// Locks on the list, but add and addJunit do not, so this only coordinates with other
		// readers that lock the same list.
		synchronized (cpuUtilizationCache)
		{
			final int cacheSize = cpuUtilizationCache.size();
			if (cacheSize > 0)
			{
				currentCount = cpuUtilizationCache.get(cacheSize - 1).getErrorCount();
			}
			
			if (cacheSize > 1)
			{
				previousCount = cpuUtilizationCache.get(cacheSize - 2).getErrorCount();
			}
		}
    	
    	// With one entry the result is the cumulative count; the delta can be negative if the
    	// log's error count was reset.
    	return currentCount - previousCount;
	}
}
