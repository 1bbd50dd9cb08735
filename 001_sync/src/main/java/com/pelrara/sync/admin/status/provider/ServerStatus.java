package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.DisasterManager;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.HttpTaskManager;
import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.db.GudSelect;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.db.queries.GudSelectOODEmailsInFolderFetchFirst;
import com.pelrara.sync.db.queries.SelectDatabaseTSCloud;
import com.pelrara.sync.db.queries.UpdateTsGlobalHeartbeat;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.servlet.ConnectionNotificationSenderAPNS;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.MemoryUsage;
import com.pelrara.sync.util.NativeMemory;
import com.pelrara.sync.util.StatValue;
import com.pelrara.sync.util.Stats;
import com.pelrara.sync.util.StatsCalculationManager;
import com.pelrara.sync.util.ThreadPool;
import com.pelrara.sync.util.TravelerCpuUtilization;
import com.pelrara.sync.util.Version;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ServerStatus extends AbstractStatusProvider {
	public static final String classname = ServerStatus.class.getName();

	public static final String filterErrorCount = "errorCount";
	public static final String filterThreads = "threads";
	public static final String filterHttpCurrentThreads = "httpCurrentThreads";
	public static final String filterHttpPeakThreads = "httpPeakThreads";
	public static final String filterHttpDelay = "httpDelay";
	public static final String filterHTTPServerSatus = "httpServerStatus";
	public static final String filterDBOpen = "dbOpen";
	public static final String filterIPCDelay = "ipcDelay";
	public static final String filterDSfail503 = "ds503";
	public static final String filterDSfailNot503 = "dsNot503";
	public static final String filterCpuPercentage = "cpuPercentage";
	public static final String filterNativeMemory = "nativeMemory";
	public static final String filterJavaMemory = "javaMemory";
	public static final String filterDisasterRecovery = "filterDisasterRecovery";
	public static final String filterExternalUrl = "externalUrl";
	public static final String filterServerVersion = "serverVersion";
	public static final String filterDBAccess = "DBAccess";
	public static final String filterDSTLaw = "DSTLaw";

	// Set once the primary key checks have found the constraint, so it is not checked again.
	private static boolean pushPKChecked = false;
	private static boolean guidmapPKChecked = false;
	private static boolean tsFiltersPKChecked = false;
	private static boolean replicasPKChecked = false;
	
	// Set once the unique index check has found the index, so it is not checked again.
	private static boolean tsFieldNameIndexChecked = false;

	private StatusLevel previousPeakThreadLevel = StatusLevel.GREEN;
	private StatusLevel previousCurrentThreadLevel = StatusLevel.GREEN;

	private static final List<String> dbQuerryNames; // database query types whose histograms are checked

	private static final List<String> dbOpenHistoStats; // a list of  DCA.DB_OPEN.Time.Java.Histogram. DCA.DB_OPEN.Time.Native.Histogram.

	// Error counts from the previous check, keyed by stat name
	private final Map<String,Long> lastErrorWhereStats = Collections.synchronizedMap(new HashMap<String,Long>()); // Guaranteed thread safe

	// Singleton instance
	private static final ServerStatus instance = new ServerStatus();

	static {
		dbQuerryNames = new ArrayList<String>();
		dbQuerryNames.add(GudSelect.class.getSimpleName());
		dbQuerryNames.add(GudSelectOODEmailsInFolderFetchFirst.class.getSimpleName());
		dbQuerryNames.add(UpdateTsGlobalHeartbeat.class.getSimpleName());

		dbOpenHistoStats = new ArrayList<String>();
		// Java and native database open time histogram prefixes
		dbOpenHistoStats.add("DCA.DB_OPEN.Time.Java.Histogram.");
		dbOpenHistoStats.add("DCA.DB_OPEN.Time.Native.Histogram.");
	}

	private ServerStatus() {
		// Forces this class to be a Singleton
	}

	public static ServerStatus getInstance() {
		return instance;
	}

	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
		List<StatusObject> statusList = new ArrayList<StatusObject>();
		Map<String,String> statsMap = new HashMap<String,String>(); // specific traveler statistics  Http.Workers, thread values

		getErrorCountStatus(statusList, ignoreFilters);
		ThreadPool.getInstance().getStatus(statusList, ignoreFilters);
		getStats(statsMap);
		getHttpCurrentThreadsStatus(statusList, ignoreFilters, statsMap);
		getHttpPeakThreadsStatus(statusList, ignoreFilters, statsMap);
		getDBOpenStatus(statusList, ignoreFilters);
		getIPCDelayTimeStatus(statusList, ignoreFilters);
		getHttpRequestDelayTimeStatus(statusList, ignoreFilters);
		getHttpServerStatus(statusList, ignoreFilters);
		getDeviceSyncReturnStatus(statusList, ignoreFilters);
		getCpuUtilzationStatus(statusList, ignoreFilters);
		getMemoryStatus(statusList, ignoreFilters);
		getDisasterRecoveryStatus(statusList, ignoreFilters);
		getExternalUrlStatus(statusList, ignoreFilters);
		getVersionStatus(statusList, ignoreFilters);
		getTablePimaryKeyStatus(statusList, ignoreFilters);
		getDSTStatus(statusList, ignoreFilters);
		getTSFieldNameStatus(statusList, ignoreFilters);
		getDatabaseTimeDifferenceStatus(statusList, ignoreFilters, new Date());
		getAPNSCertificateExpirationStatus(statusList, ignoreFilters, new Date());

		return statusList;
	}

	@Override
	public long getDelay() {
		return 15 * 60 * 1000; // 15 minutes
	}

	void getErrorCountStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		if (Gatekeeper.STATUS_CHANGE_ON_ERROR.isFeatureEnabled()) {
			Map<String, StatValue> currentErrorWhere = Stats.getStats("ErrorWhere.");
			Set<String> keys = currentErrorWhere.keySet();
			for (String key : keys) {
				try {
					StatValue currentStat = currentErrorWhere.get(key);

					// Get the error count from the previous check. Default to 0 if this is the first time this stat is being collected.
					long previousCount = 0;
					Long previous = this.lastErrorWhereStats.get(key);
					if (null != previous) {
						previousCount = previous.longValue();
					}

					long errorDelta = currentStat.getLongValue() - previousCount;

					// Check to see if this is one that should be ignored
					boolean bIgnoreStat = false;
					String[] ignoreStatNames = Configuration.NTS_STATUS_ERROR_IGNORE_WHERE.getStringArray();
					for (String ignoreNames : ignoreStatNames) {
						if (key.toLowerCase(Locale.ENGLISH).indexOf(ignoreNames.toLowerCase(Locale.ENGLISH)) >= 0) {
							bIgnoreStat = true;
						}
					}
					if (bIgnoreStat) {
						continue; // no status to report
					}

					StatusLevel level = null;
					if (errorDelta > Configuration.NTS_STATUS_ERROR_COUNT_RED.getInt()) {
						level = StatusLevel.RED;
					} else if (errorDelta > Configuration.NTS_STATUS_ERROR_COUNT_YELLOW.getInt()) {
						level = StatusLevel.YELLOW;
					}

					if (level != null) {
						String[] msgArgs = { Long.toString(errorDelta) };
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_ERROR_COUNT, level, filtered, classname, filterErrorCount, msgArgs);
						statusList.add(status);
					}
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getErrorCountStatus", 219, 0,
								"Exception on getting stat value for " + key, ex);
					}
				}
			}

			// Save the current values for the next check
			this.lastErrorWhereStats.clear();
			for (String key : keys) {
				try {
					long value = currentErrorWhere.get(key).getLongValue();
					this.lastErrorWhereStats.put(key, value);
				} catch (Exception ex) {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getErrorCountStatus", 233, 0,
								"Exception on getting stat value for " + key, ex);
					}
				}
			}
		}
	}

	void getHttpCurrentThreadsStatus(List<StatusObject> statusList, boolean ignoreFilters, Map<String,String> statsMap) {
		boolean filtered = false;
		long longHttpWorkersThreads = getLongValue(statsMap, "Http.Workers");
		long longHttpCurrentConnections = getLongValue(statsMap, "Http.CurrentConnections");

		if (longHttpWorkersThreads > 0) {
			// Percentage of HTTP workers in use, computed in floating point so a small pool does
			// not truncate to zero: 150 connections over 200 workers gives 150 / 2.0 = 75. Only
			// reached when workers is above zero, so the division is never by zero.
			long currentThreadsPercentage = (long) (longHttpCurrentConnections/(longHttpWorkersThreads/100.0));
			Object[] msgArgs = {Long.toString(currentThreadsPercentage), Long.toString(longHttpWorkersThreads)};
			StatusLevel level = StatusLevel.GREEN;
			
			if (currentThreadsPercentage >= Configuration.NTS_STATUS_HTTP_THREAD_PCT_RED.getInt()) {
				level = StatusLevel.RED;
				// Only threshold crossings are reported: report when the level becomes more severe.
					if (ignoreFilters || level.isMoreSevere(this.previousCurrentThreadLevel)) {
						
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HTTP_THREAD_CURRENT_WARNING, level, false, "", "", msgArgs);
						statusList.add(status);
					}

				
			} else if (currentThreadsPercentage >= Configuration.NTS_STATUS_HTTP_THREAD_PCT_YELLOW.getInt()) {
				level = StatusLevel.YELLOW;
			}
			if (level != StatusLevel.GREEN) {
			    // Report parameters
			    StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HTTP_THREADS_USAGE_CURRENT, level, false, classname, filterHttpCurrentThreads, msgArgs);
			    statusList.add(status);
			}
			// Save this level for next time. This is used to determine when to send alerts
			this.previousCurrentThreadLevel = level;
		}

	}

	void getHttpPeakThreadsStatus(List<StatusObject> statusList, boolean ignoreFilters, Map<String,String> statsMap) {
		boolean filtered = false;
		
		long longHttpWorkersThreads = getLongValue(statsMap, "Http.Workers");
		long longHttpPeakConnections = getLongValue(statsMap, "Http.PeakConnections");

		if (longHttpWorkersThreads > 0) {
				// Same percentage as the current-thread check, but from peak connections: 180 peak
				// over 200 workers gives 90.
				long peakThreadsPercentage = (long) (longHttpPeakConnections/(longHttpWorkersThreads/100.0));
				Object[] msgArgs = {Long.toString(peakThreadsPercentage), Long.toString(longHttpWorkersThreads)};
				StatusLevel level = StatusLevel.GREEN;
				if (peakThreadsPercentage >= Configuration.NTS_STATUS_HTTP_THREAD_PCT_RED.getInt()) {
					// Crossing the RED percentage threshold here still yields only a YELLOW level
					// for the peak report.
					level = StatusLevel.YELLOW;
					if (ignoreFilters || level.isMoreSevere(this.previousPeakThreadLevel)) {
						// Save this value and use it to determine if a status is to be reported. The peak status must be increasing before it is sent
						this.previousPeakThreadLevel = level;
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HTTP_THREAD_PEAK_WARNING, level, false, "", "", msgArgs);
						statusList.add(status);
					}
				}
				if (level != StatusLevel.GREEN) {
				    // Report for the threads ratio
				    StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HTTP_THREADS_USAGE_PEAK, level, false, classname, filterHttpPeakThreads, msgArgs);
				    statusList.add(status);
				}
			}
	}

	void getDBOpenStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// Collect all of the dbOpen statistics into the Map here. Within the Map, each of the entries contains
		// an array that is zero filled and the same length as the number of interval boundaries.
		Map<String,long[]> dbOpenMaps = new HashMap<String,long[]>();

		// Each of the possible stats needs to be processed
		for (String dbOpenKey : dbOpenHistoStats) {
			// Extract the server stat and place it into the normalized histogram Map
			Map<String,StatValue> dbOpenStats = Stats.getStats(dbOpenKey); // dbOpenHistoStats Java or Native prefix
			if (null != dbOpenStats && !dbOpenStats.isEmpty()) {
				Set<String> statKeys = dbOpenStats.keySet();
				Iterator<String> iterKeys = statKeys.iterator();
				while (iterKeys.hasNext()) {
					String key = iterKeys.next();
					if (null != key && key.startsWith(dbOpenKey)) {
						// Keys have the form prefix + server + "." + interval; stripping the
						// prefix and then the last dot leaves the server name.
						final int initialOffset = dbOpenKey.length();
						// A typical key at this point would be the server and interval such as DCA.DB_OPEN.Time.Java.Histogram.<SERVER>.xxx
						String serverName = key.substring(initialOffset);
						// Remove only the final interval suffix.
						int indexLastDot = serverName.lastIndexOf('.');
						if (indexLastDot > -1) {
							serverName = serverName.substring(0, indexLastDot);
						}
						// A server name that still holds a dot cannot be split reliably from the
						// interval, so the key is skipped rather than given a separate entry.
						if (serverName.indexOf('.') >= 0) {
							// Skip names that still contain a '.' rather than making custom stats for them.
							continue;
						}
						// Find the proper histogram interval for this key by matching the suffix of the name by looping over
						// all the time intervals for this group of stats.
						for (int i = 0; i < Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES.length; i++) {
							// Matched by substring, so the first boundary name that occurs
							// anywhere in the key wins; boundary names that contain one another
							// would land in the earlier bucket.
							if (key.indexOf(Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES[i]) > -1) {
								// Removed and put back so a missing entry is created zero filled
								// with one slot per boundary; Java and native counts for the same
								// server add into the same array.
								long[] dbOpenCounts = dbOpenMaps.remove(serverName);
								if (null == dbOpenCounts) {
									dbOpenCounts = new long[Stats.GENERAL_TIME_HISTOGRAM_BOUNDARIES_NAMES.length];
								}
								try {
									dbOpenCounts[i] += (dbOpenStats.get(key)).getLongValue();
									dbOpenMaps.put(serverName, dbOpenCounts);
									// Now that we have found the interval for this stat, there is no need to continue
									break;
								} catch (NumberFormatException numberFormatEx) {
									if (XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getDBOpenStatus", 383, 0, numberFormatEx.toString());
									}
								}
							}
						}
					}
				}
			}
		}

		Set<String> keysDbOpen = dbOpenMaps.keySet();
		Iterator<String> iterDbOpenKeys = keysDbOpen.iterator();

		if (iterDbOpenKeys.hasNext()) {
			while (iterDbOpenKeys.hasNext()) {
				String serverName = iterDbOpenKeys.next();

				long[] dbOpenCounts = dbOpenMaps.get(serverName);
				int totalDbOpen = 0;
				int aboveYellowThreshold = 0;
				if (null != dbOpenCounts) {
					// Sum up all of the stats buckets (totalDbOpen) and the buckets that are above the Yellow threshold (aboveYellowThreshold)
					// so a meaningful percentage can be calculated.
					for (int i = 0; i < dbOpenCounts.length; i++) {
						// Get the total number across all buckets
						totalDbOpen += dbOpenCounts[i];
						// Get the total number in all buckets that are considered a yellow or red level
						if (i >= Configuration.NTS_STATUS_DB_OPEN_INTERVAL_YELLOW.getInt()) {
							aboveYellowThreshold += dbOpenCounts[i];
						}
					}

					if (Configuration.NTS_STATUS_MINIMUM_SAMPLES.getInt() <= totalDbOpen) {
						// Totals below the minimum sample count are skipped, which also keeps this
						// from dividing by zero as long as the minimum is at least 1. Example: 30
						// slow of 200 opens gives 15 percent.
						int pctAboveYellowThreshold = (aboveYellowThreshold * 100) / totalDbOpen;

						if (pctAboveYellowThreshold >= Configuration.NTS_STATUS_DB_OPEN_PCT_OVER_YELLOW.getInt()) {
							String[] msgArgs = { serverName };
							// The filter name carries the server name so each server's status is
							// filtered on its own.
							StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DB_OPEN_SERVER, StatusLevel.YELLOW, filtered, classname, filterDBOpen + serverName, msgArgs);
							statusList.add(status);
						}
					}
				}
			}
		}
}

	/**
	 * Checks query latency histograms per query type; RED or YELLOW when too large a share of
	 * queries lands above the configured bucket index.
	 */
	void getDBAccessStatus(List<StatusObject> statusList, boolean ignoreFilters)
	{
		boolean filtered = false;

		for ( String dbQueryName : dbQuerryNames ) {
			// Histogram stats for this query type, one per interval bucket
			String selectKey = "Database.Query.Histogram." + dbQueryName + ".";

			Map<String, StatValue> dbStats = Stats.getStats(selectKey);
			long[] dbAccessCounts = new long[Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length];

			if (null != dbStats && !dbStats.isEmpty()) {
				Set<String> statKeys = dbStats.keySet();
				Iterator<String> iterKeys = statKeys.iterator();
				while (iterKeys.hasNext()) {
					String key = iterKeys.next();
					if ((null != key) && (key.startsWith(selectKey))) {

						String dbStatement = key.substring(selectKey.length());
						// Remove a trailing suffix from the dbStatement String
						int indexLastDot = dbStatement.lastIndexOf('.');
						if (indexLastDot > -1) {
							dbStatement = dbStatement.substring(0, indexLastDot);
						}

						for (int i = 0; i < Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES.length; i++) 
						{
							if ((key.indexOf(Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES[i])) > -1) 
							{
								try {
									// Assigned rather than added, so if two keys match the same
									// bucket the last one read wins.
									dbAccessCounts[i] = (dbStats.get(key)).getLongValue();
									break;
								} catch (NumberFormatException numberFormatEx) {
									if (XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getDBAccessStatus", 485, 0, numberFormatEx.toString());
									}
								}
							}					
						}				
					}								
				} // end  while (iterKeys.hasNext()) 						
				
				long totalDBAccess = 0; 
				long lessThreshold = 0; 
				
				for (int i = 0; i < dbAccessCounts.length; i++)	
				{
					totalDBAccess += dbAccessCounts[i];
			 		// Buckets up to and including the configured index count as fast; everything
			 		// above it counts toward percentageAbove.
			 		if (i <= Configuration.NTS_STATUS_DB_ACCESS_INTERVAL.getInt())
			 		{
			 			lessThreshold += dbAccessCounts[i];	
			 		}
				}	
				
				if (Configuration.NTS_STATUS_MINIMUM_SAMPLES.getInt() <= totalDBAccess)
				{
					// Example: 1000 queries with 950 in the fast buckets gives (50 * 100) / 1000 =
					// 5 percent above.
					long percentageAbove = ((totalDBAccess - lessThreshold) * 100) / totalDBAccess;

					if (percentageAbove >= Configuration.NTS_STATUS_DB_ACCESS_PCT_OVER_RED.getInt()) 
					{
						// The configured interval index must be a valid position in the boundary
						// names, and each name must be at least six characters long, or this
						// throws.
						String interval = Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES[Configuration.NTS_STATUS_DB_ACCESS_INTERVAL.getInt()].substring(6);
						String[] msgArgs = { Long.toString(percentageAbove), Long.toString(totalDBAccess),dbQueryName,interval};
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DB_ACCESS, StatusLevel.RED, filtered, classname, filterDBAccess + dbQueryName, msgArgs);
						statusList.add(status);
					}
				 	else if (percentageAbove >= Configuration.NTS_STATUS_DB_ACCESS_PCT_OVER_YELLOW.getInt())
				 	{
						String interval = Stats.DATABASE_QUERY_HISTOGRAM_BOUNDARIES_NAMES[Configuration.NTS_STATUS_DB_ACCESS_INTERVAL.getInt()].substring(6);
						String[] msgArgs = { Long.toString(percentageAbove), Long.toString(totalDBAccess),dbQueryName,interval};
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DB_ACCESS, StatusLevel.YELLOW, filtered, classname, filterDBAccess + dbQueryName, msgArgs);
						statusList.add(status);
				 	}	 	
				}	 					 	
			}
		} // end for ( String dbQueryName : dbQuerryNames )

	} // end void getDBAccessStatus(List<StatusObject> statusList, boolean ignoreFilters)
	

	void getIPCDelayTimeStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// Get the map of the IPC.DelayTime stats from the collector
		Map<String,StatValue> ipcDelayTimes = Stats.getStats("IPC.DelayTime.");
		if (null != ipcDelayTimes && !ipcDelayTimes.isEmpty()) {
			long bottomBucket = 0;
			long allBuckets = 0;
			for (String key : ipcDelayTimes.keySet()) {
				// The key ending with the first boundary name is the bottom bucket
				long ipcDelayTime = ipcDelayTimes.get(key).getLongValue();
				// Only the bucket whose key ends with the first boundary name counts as fast; all
				// keys, including that one, go into the total.
				if (key.endsWith(Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES[0])) {
					bottomBucket = ipcDelayTime;
				}
				allBuckets += ipcDelayTime;
			}
			if (Configuration.NTS_STATUS_MINIMUM_SAMPLES.getInt() <= allBuckets) {
				// Check if the amount in the first interval falls below the warning threshold percentage.
				long percentage = (bottomBucket * 100)/allBuckets;
				if (percentage < Configuration.NTS_STATUS_IPC_DELAY_TIME_PCT_YELLOW.getInt()) {
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_IPC_DELAY, StatusLevel.YELLOW, filtered, classname, filterIPCDelay, null);
					statusList.add(status);
				}
			}
		}
	}

	void getHttpRequestDelayTimeStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// Get the map of the HTTP.Request.DelayTime stats from the collector
		Map<String,StatValue> httpRequestDelayTimes = Stats.getStats("HTTP.Request.DelayTime.");
		if (null != httpRequestDelayTimes && !httpRequestDelayTimes.isEmpty()) {
			long bottomBucket = 0;
			long allBuckets = 0;
			for (String key : httpRequestDelayTimes.keySet()) {
				long httpRequestDelayTime = httpRequestDelayTimes.get(key).getLongValue();
				// Uses the IPC boundary names to find the bottom bucket, so the HTTP delay keys
				// must end in the same first boundary name.
				if (key.endsWith(Stats.IPC_DELAY_HISTOGRAM_BOUNDARIES_NAMES[0])) {
					bottomBucket = httpRequestDelayTime;
				}
				allBuckets += httpRequestDelayTime;
			}
			if (Configuration.NTS_STATUS_MINIMUM_SAMPLES.getInt() <= allBuckets) {
				// Check if the amount in the first interval falls below the warning threshold percentage.
				long percentage = (bottomBucket * 100)/allBuckets;
				if (percentage < Configuration.NTS_STATUS_HTTP_REQUEST_DELAY_TIME_PCT_YELLOW.getInt()) {
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_HTTP_REQUEST_DELAY, StatusLevel.YELLOW, filtered, classname, filterHttpDelay, null);
					statusList.add(status);
				}
			}
		}
	}

	void getHttpServerStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		// A load-completed time of zero means loading has not finished, so nothing is reported
		// yet.
		if (0 == MainTaskUtil.getLoadCompletedTime()) {
			return;
		}

		boolean filtered = false;

		boolean isHttpRunning = HttpTaskManager.getInstance().isHttpRunning(true);
		if (!isHttpRunning) {
			// Thresholds are given in seconds and counted from load completion: loaded at T with a
			// RED value of 600 gives T + 600000 ms.
			long endTimeRedStatus = MainTaskUtil.getLoadCompletedTime() + Configuration.NTS_STATUS_HTTP_NOT_RUNNING_RED.getInt() * 1000L;
			long endTimeYellowStatus = MainTaskUtil.getLoadCompletedTime() + Configuration.NTS_STATUS_HTTP_NOT_RUNNING_YELLOW.getInt() * 1000L;
			StatusLevel level = null;
			if (System.currentTimeMillis() >= endTimeRedStatus) {
				level = StatusLevel.RED;
			} else if (System.currentTimeMillis() >= endTimeYellowStatus) {
				level = StatusLevel.YELLOW;
			}

			if (null != level) {
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_HTTP_NOT_RUNNING, level, filtered, this.getClass().getName(), "httpServer",
						null);
				statusList.add(status);
			}
		}
	}

	void getDeviceSyncReturnStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// Counts of the device sync request responses, one per tracked return code.
		long[] dsCount = new long[Stats.SYNC_STATUS_POSTFIXES.length];
		// All three 503 variants are summed into one count and also start the overall total.
		long dsCount503 = Stats.getStat("DeviceSync.Count.503").getLongValue() + Stats.getStat("DeviceSync.Count.503.AllowFailover").getLongValue() + Stats.getStat("DeviceSync.Count.503.IgnoreFailover").getLongValue();
		long dsCountTotal = dsCount503;
		long dsCountTotalFailureNon503 = 0;
		
		// The loop runs to SYNC_STATUS_POSTFIXES_LENGTH, while the array is sized from
		// SYNC_STATUS_POSTFIXES.length.
		for ( int i = 0; i < Stats.SYNC_STATUS_POSTFIXES_LENGTH; i++ ) {
			int syncrc = Stats.SYNC_STATUS_POSTFIXES[i];
			dsCount[i] = Stats.getStat("DeviceSync.Count." + syncrc).getLongValue();
			dsCountTotal += dsCount[i];

			// Codes 200 and 503 are kept out of the non-503 failure count; a plain 503 listed
			// among the postfixes would be counted in the total twice.
			if ((200 != syncrc) && (503 != syncrc)) {
				dsCountTotalFailureNon503 += dsCount[i];
			}
		}
		long pct503Failure = 0, pctNon503Failure = 0;
		// dsCountTotal is the total count of all the return codes; below the minimum number of samples nothing is reported
		if (Configuration.NTS_STATUS_MINIMUM_SAMPLES.getInt() <= dsCountTotal) {
			pct503Failure = (dsCount503 * 100) / dsCountTotal;
			pctNon503Failure = (dsCountTotalFailureNon503 * 100) / dsCountTotal;
			// Determine if a Red or Yellow threshold has been crossed.
			StatusLevel level = null;

			// display red if the 503 red threshold is crossed and the isInstallLotusLive flag is not set
			if (pct503Failure >= Configuration.NTS_STATUS_DS_FAILURE_503_RED.getInt() && !Configuration.isInstallLotusLive()) {
				level = StatusLevel.RED;
			}
			// display yellow when only the 503 yellow threshold is crossed
			else if (pct503Failure >= Configuration.NTS_STATUS_DS_FAILURE_503_YELLOW.getInt()) {
				level = StatusLevel.YELLOW;
			}

			// no reporting here if level is null
			if (level != null) {
				String[] msgArgs = {Long.toString(dsCount503)};
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DS_FAILURE_503, level, filtered, classname, filterDSfail503, msgArgs);
				statusList.add(status);
				// Reset so the non-503 checks below start with no level carried over.
				level = null;
			}

			// display red when the non 503 red threshold is crossed
			if (pctNon503Failure >= Configuration.NTS_STATUS_DS_FAILURE_NON_503_RED.getInt()) {
				level = StatusLevel.RED;
			}
			// display yellow when only the non 503 yellow threshold is crossed
			else if (pctNon503Failure >= Configuration.NTS_STATUS_DS_FAILURE_NON_503_YELLOW.getInt()) {
				level = StatusLevel.YELLOW;
			}

			// no reporting here if level is null
			if (level != null) {
				String[] msgArgs = {Long.toString(dsCountTotalFailureNon503)};
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DS_FAILURE_NOT_503, level, filtered, classname, filterDSfailNot503, msgArgs);
				statusList.add(status);
			}
		} // end if not <  samples
	}

	void getCpuUtilzationStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// Element 0 is the CPU percentage and element 1 is an elapsed time in milliseconds, which
		// is reported in minutes.
		long[] cpuUtilizationPair = TravelerCpuUtilization.getInstance().getCpuUtilzation( 2 );
		StatusLevel level = null;
		if (cpuUtilizationPair[0] >= Configuration.NTS_STATUS_CPU_PCT_RED_THRESHOLD.getInt()) {
			level = StatusLevel.RED;
		} else if (cpuUtilizationPair[0] >= Configuration.NTS_STATUS_CPU_PCT_YELLOW_THRESHOLD.getInt()) {
			level = StatusLevel.YELLOW;
		}
                
		// no reporting here if level is null
		if (level != null) {
			// CPU utilization percentage and the elapsed time in minutes
			String[] msgArgs = {Long.toString(cpuUtilizationPair[0]), Long.toString(cpuUtilizationPair[1] / 1000 / 60)};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_CPU_PCT, level, filtered, classname, filterCpuPercentage, msgArgs);
			statusList.add(status);
		}
	}

	void getMemoryStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		int javaUsedMemPct = MemoryUsage.percentUse2MaxMemory();

		StatusLevel level = null;
		NativeMemory nativeMemory = Dispatch.getNativeAccess().getCMemoryUsage();
		if (null != nativeMemory) {
			long cMemUsage = nativeMemory.getMemUsage();
			long cTotalAvailable =  nativeMemory.getTotalPhys();
			if ( 0 == cTotalAvailable ) {
				// A total of zero is replaced by a fixed value so the division below cannot be by
				// zero.
				cTotalAvailable = 3618L * 1024L * 1024L;
			}
			// Total is divided by 100 first: 2 GB used of 8 GB gives 25. A total below 100 bytes
			// would make the divisor zero.
			int cUserMemPct = (int) (cMemUsage/(cTotalAvailable/100));
			
			if (cUserMemPct >= Configuration.NTS_STATUS_MEMORY_NATIVE_RED.getInt()) {
				level = StatusLevel.RED;
			} else if (cUserMemPct >= Configuration.NTS_STATUS_MEMORY_NATIVE_YELLOW.getInt()) {
				level = StatusLevel.YELLOW;
			}

			if (level != null) {
				String[] msgArgs = { Integer.toString(cUserMemPct) };
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_MEMORY_NATIVE, level, filtered, classname, filterNativeMemory, msgArgs);
				statusList.add(status);
				// Reset so the Java memory check decides its own level.
				level = null;
			}
		}

		if (javaUsedMemPct >= Configuration.NTS_STATUS_MEMORY_JAVA_RED.getInt()) {
			level = StatusLevel.RED;
		} else if (javaUsedMemPct >= Configuration.NTS_STATUS_MEMORY_JAVA_YELLOW.getInt()) {
			level = StatusLevel.YELLOW;
		}

		if (level != null) {
			String[] msgArgs = { Integer.toString(javaUsedMemPct) };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_MEMORY_JAVA, level, filtered, classname, filterJavaMemory, msgArgs);
			statusList.add(status);
		}
	}

	void getDisasterRecoveryStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		if (DisasterManager.getInstance().isDisasterModeEnabled()) {
			String[] msgArgs = { DisasterManager.getInstance().getDisasterEndTime().toString() };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_DISASTER_RECOVERY, StatusLevel.YELLOW, filtered, classname, filterDisasterRecovery, msgArgs);
			statusList.add(status);
		}
	}

	void getExternalUrlStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		String externalUrl = Configuration.NTS_EXTERNAL_URL.getString().toLowerCase(Locale.ENGLISH);

		if (externalUrl.isEmpty()) {
			// external url is not set
			String[] msgArgs = { DominoConfig.getExternalURL(null) };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_EXTERNAL_URL_NOT_SET, StatusLevel.YELLOW, filtered, classname, filterExternalUrl, msgArgs);
			statusList.add(status);
		} else if (!externalUrl.startsWith("http://") && (!externalUrl.startsWith("https://"))) {
			String[] msgArgs = { externalUrl };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_EXTERNAL_URL_INVALID, StatusLevel.YELLOW, filtered, classname, filterExternalUrl, msgArgs);
			statusList.add(status);
		} else if (DominoConfig.isHttpRedirectToSSL() & !externalUrl.startsWith("https://")) {
			String[] msgArgs = { externalUrl };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_SERVER_EXTERNAL_URL_NOT_HTTPS, StatusLevel.YELLOW, filtered, classname, filterExternalUrl, msgArgs);
			statusList.add(status);
		}
	}

	void getVersionStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// If os.name is unset the default does not contain "OS/400", so the IBM i check is
		// skipped.
		String os = System.getProperty("os.name", "Win");
		String dominoVersion = Version.getParsedDominoVersion(false);

		if (!Version.isValidDominoRelease(dominoVersion)) {
			String[] msgArgs = { dominoVersion, Version.getSupportedDominoVersions() };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_DOMINO_VERSION_UNSUPPORTED, StatusLevel.RED, filtered, classname, filterServerVersion, msgArgs);
			statusList.add(status);
		} else if (!Version.isExpectedDominoVersion(dominoVersion)) {
			String[] msgArgs = { Version.getExpectedDominoVersion(), dominoVersion };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_DOMINO_VERSION_UNEXPECTED, StatusLevel.RED, filtered, classname, filterServerVersion, msgArgs);
			statusList.add(status);
		} else if (os.contains("OS/400") && !Version.isDetectedTravelerInstanceVersionMatched()) {
			// Only check this on IBM i.
			String[] msgArgs = { Version.getDetectedTravelerInstanceVersion(), Version.getExpectedDominoVersion() };
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_TRAVELER_INSTANCE_VERSION_UNEXPECTED, StatusLevel.RED, filtered, classname, filterServerVersion, msgArgs);
			statusList.add(status);
		}
	}

	void getTablePimaryKeyStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// PK_PUSH
		final String pushPKName = "PK_PUSH";
		// Once the constraint is found, the flag stops further database lookups. While it is
		// missing, the warning is reported on every run.
		if (!pushPKChecked && !PersistentStore.checkIndexOrConstraintExists(pushPKName, true, false, null)) {
			// Push table is missing the primary key.
			String[] msgArgs = {};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_PUSH_TABLE_MISSING_PRIMARY_KEY, StatusLevel.YELLOW, filtered, classname, "pushPK", msgArgs);
			statusList.add(status);
		} else {
			pushPKChecked = true;
		}

		// PK_GUIDMAP
		final String guidmapPKName = "PK_GUIDMAP";
		if (!guidmapPKChecked && !PersistentStore.checkIndexOrConstraintExists(guidmapPKName, true, false, null)) {
			// Guidmap table is missing the primary key.
			String[] msgArgs = {};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_GUIDMAP_TABLE_MISSING_PRIMARY_KEY, StatusLevel.YELLOW, filtered, classname, "guidmapPK", msgArgs);
			statusList.add(status);
		} else {
			guidmapPKChecked = true;
		}

		// PK_TSFILTERS
		final String tsFilterPKName = "PK_TSFILTERS";
		if (!tsFiltersPKChecked && !PersistentStore.checkIndexOrConstraintExists(tsFilterPKName, true, false, null)) {
			// Tsfilters table is missing the primary key.
			String[] msgArgs = {};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_TSFILTERS_TABLE_MISSING_PRIMARY_KEY, StatusLevel.YELLOW, filtered, classname, "tsfiltersPK", msgArgs);
			statusList.add(status);
		} else {
			tsFiltersPKChecked = true;
		}

		// PK_REPLICAS
		final String replicasPKName = "PK_REPLICAS";
		if (!replicasPKChecked && !PersistentStore.checkIndexOrConstraintExists(replicasPKName, true, false, null)) {
			// Replicas table is missing the primary key.
			String[] msgArgs = {};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_REPLICAS_TABLE_MISSING_PRIMARY_KEY, StatusLevel.YELLOW, filtered, classname, "replicasPK", msgArgs);
			statusList.add(status);
		} else {
			replicasPKChecked = true;
		}
	}

	void getDSTStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// os.name has no default here; the OS check is skipped when runningJunit is set.
		String os = System.getProperty("os.name");

        // only print this warning on the i, for any other OS, the default "law" will be ok.
		if ( Configuration.DSTLAW.getString().isEmpty() && ( ( MainTaskUtil.runningJunit || os.contains( "OS/400" ) ) ) ) {
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_DSTLAW, StatusLevel.YELLOW, filtered, classname, filterDSTLaw, null);
			statusList.add(status);
		}
	}

	void getTSFieldNameStatus(List<StatusObject> statusList, boolean ignoreFilters) {
		boolean filtered = false;

		// IDX_TS_FIELD_NAME_FN
		final String tsFieldNameIndexName = "IDX_TS_FIELD_NAME_FN";
		// Same latch as the primary key checks; false asks for an index rather than a constraint.
		if (!tsFieldNameIndexChecked && !PersistentStore.checkIndexOrConstraintExists(tsFieldNameIndexName, false, false, null)) {
			// The field name table is missing its unique index.
			String[] msgArgs = {};
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_TS_FIELD_NAME_TABLE_MISSING_UNIQUE_INDEX, StatusLevel.YELLOW, filtered, classname, tsFieldNameIndexName, msgArgs);
			statusList.add(status);
		} else {
			tsFieldNameIndexChecked = true;
		}
	}

	void getDatabaseTimeDifferenceStatus(List<StatusObject> statusList, boolean ignoreFilters, Date currentDate) {
		boolean filtered = false;

		Timestamp currentTimestamp = new Timestamp(currentDate.getTime());
		SelectDatabaseTSCloud.ResultRow rr = null;
		try {
			// If the query fails, rr stays null and no time difference is reported.
			rr = SelectDatabaseTSCloud.getOneRow();
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getDatabaseTimeDifferenceStatus", 1013, 0, e );
			}
		}

		if (null != rr && null != rr.ts) {
			// Quick check of the current time against the DB time
			long timeDifference = Math.abs(currentTimestamp.getTime() - rr.ts.getTime());

			// A threshold of zero or less turns that level off; the difference is absolute, in
			// milliseconds.
			if ((Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD.getLong() <= timeDifference) && (0 < Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD.getLong())) {
				String[] msgArgs = { rr.ts.toString(), Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_RED_THRESHOLD.getValueAsString(), currentTimestamp.toString() };
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_DB_TIME_DIFFERENCE_OUTSIDE_WARNING_THRESHOLD, StatusLevel.RED, filtered, classname, "databaseTimeDifference", msgArgs);
				statusList.add(status);
			} else if ((Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD.getLong() <= timeDifference)
					&& (0 < Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD.getLong())) {
				String[] msgArgs = { rr.ts.toString(), Configuration.NTS_STATUS_DB_TIME_DIFFERENCE_YELLOW_THRESHOLD.getValueAsString(), currentTimestamp.toString() };
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_DB_TIME_DIFFERENCE_OUTSIDE_WARNING_THRESHOLD, StatusLevel.YELLOW, filtered, classname, "databaseTimeDifference",
						msgArgs);
				statusList.add(status);
			}
		}
	}

	void getAPNSCertificateExpirationStatus(List<StatusObject> statusList, boolean ignoreFilters, Date currentDate) {
		// Check for certificate expiration dates only if customer sets the NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW or
		// NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED config parameter to a number of days.
		boolean filtered = false;

		// Nothing is checked unless at least one of the day thresholds is positive.
		if (Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW.getInt() > 0 || Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED.getInt() > 0) {
			// Check production credentials for each provider ID
			if (Gatekeeper.APNS_PUSH_APPLE_TODO_PRODUCTION.isFeatureEnabled()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 200);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_APPLE_TODO_PRODUCTION_SANDBOX.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 201);
			}

			if (Gatekeeper.APNS_PUSH_APPLE_VERSE_CITRIX_PRODUCTION.isFeatureEnabled()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 210);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_CITRIX_PRODUCTION_SANDBOX.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 211);
			}

			if (Gatekeeper.APNS_PUSH_APPLE_VERSE_IBM_PRODUCTION.isFeatureEnabled()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 220);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_APPLE_VERSE_IBM_PRODUCTION_SANDBOX.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 221);
			}

			// MAAS360 App.
			if (Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_DEVELOPMENT.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 302);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_MAAS360_PRODUCTION.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 300);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_PRODUCTION.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 600);
			}

			if (Configuration.NTS_PUSH_ENABLE_APNS_THIRD_PARTY_DEVELOPMENT.getBoolean()) {
				checkAPNSCertificateExpiration(statusList, ignoreFilters, currentDate, filtered, (short) 602);
			}
		}
	}

	private void checkAPNSCertificateExpiration(List<StatusObject> statusList, boolean ignoreFilters, Date currentDate, boolean filtered, short providerId) {
		final ConnectionNotificationSenderAPNS cnsAPNS = ConnectionNotificationSenderAPNS.getInstance();
		// The file name is used for validation, and the keystore file is then opened again by
		// name.
		final String p12FileName = cnsAPNS.getKeystore(providerId);
		if (!cnsAPNS.isKeyStoreValid(providerId, p12FileName, false)) {
			// Certificate is not configured
			return;
		}

		// Get certificate expiration date
		String certPassword = cnsAPNS.getKeystorePassword(providerId);
		if (null == certPassword || certPassword.isEmpty()) {
			certPassword = cnsAPNS.getKeystorePasswordDefault(providerId);
		}

		try {
			FileInputStream fis = new FileInputStream(cnsAPNS.getKeystore(providerId));
			KeyStore keyStore = KeyStore.getInstance("pkcs12");
			// An empty configured password falls back to the provider default.
			keyStore.load(fis, null == certPassword ? null : certPassword.toCharArray());
			fis.close();
			Enumeration<String> aliases = keyStore.aliases();
			// Only the first alias in the keystore is examined.
			if (aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				X509Certificate certificate = (X509Certificate) keyStore.getCertificate(alias);

				// filtered is always false here, so this test always passes.
				if (ignoreFilters || !filtered) {
					Calendar c = Calendar.getInstance();
					Date expirationDate = certificate.getNotAfter();
					c.setTime(currentDate);
					// At this time, "c" contains the current date.
					// Add the configured number of days to get the date threshold for which a warning will be reported.
					c.add(Calendar.DAY_OF_MONTH, Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW.getInt());
					// thresholdDateYellow now contains the current date + NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW
					Date thresholdDateYellow = c.getTime();

					// Add the configured number of days to get the date threshold for which a warning will be reported.
					c.setTime(currentDate);
					c.add(Calendar.DAY_OF_MONTH, Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED.getInt());
					// thresholdDateRed now contains the current date + NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED
					Date thresholdDateRed = c.getTime();

					// See if the certificate has already expired
					if (currentDate.after(expirationDate) && Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED.getInt() > 0) {
						// The certificate has expired, report the status to the administrator.
						String[] msgArgs = { ConnectionNotificationSenderAPNS.getInstance().getProviderIdDescription(providerId) };
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_APNS_CERTIFICATE_EXPIRED, StatusLevel.RED, filtered, classname, "APNSCertificateExpiration" + providerId,
								msgArgs);
						statusList.add(status);
					} else if (thresholdDateRed.after(expirationDate) && Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_RED.getInt() > 0) {
						// The certificate will expire within the red threshold days, report the status to the administrator.
						String[] msgArgs = { ConnectionNotificationSenderAPNS.getInstance().getProviderIdDescription(providerId), expirationDate.toString() };
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION, StatusLevel.RED, filtered, classname, "APNSCertificateExpiration" + providerId,
								msgArgs);
						statusList.add(status);
					} else if (thresholdDateYellow.after(expirationDate) && Configuration.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION_YELLOW.getInt() > 0) {
						// The certificate will expire within the yellow threshold days, report the status to the administrator.
						String[] msgArgs = { ConnectionNotificationSenderAPNS.getInstance().getProviderIdDescription(providerId), expirationDate.toString() };
						StatusObject status = new StatusObject(StatusID.NTS_STATUS_APNS_CERTIFICATE_EXPIRATION, StatusLevel.YELLOW, filtered, classname, "APNSCertificateExpiration"
								+ providerId, msgArgs);
						statusList.add(status);
					}
				}
			}
		} catch (Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "ServerStatus", "checkAPNSCertificateExpiration", 1186, 0,
						"Unable to check the expiration date of the APNS Certificate with provider ID: " + providerId, e);
			}
		}
	}

	/**
	 * Returns 0 when the key is missing or its value is not a number, which makes the thread
	 * checks skip when workers is 0.
	 */
	public static long getLongValue(Map<String,String> statsMap, String key) {
		long retValue = 0;
		String strValue = "";
		try {
			strValue = statsMap.get(key);
			if (null != strValue) {
				retValue = Long.parseLong(strValue);
			}
		} catch (NumberFormatException numFormatEx) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror( "com.pelrara.sync.admin.status.provider", "ServerStatus", "getLongValue", 1204, 0,
						"Number Format Exception on " + key + " with a value of " + strValue + " Map=" + statsMap, numFormatEx);
			}
		}
		return retValue;
	}

	/**
	 * Calculates and flushes stats first, then fills statsMap with the Traveler and Http values
	 * the thread checks read.
	 */
	static void getStats(Map<String,String> statsMap) {
		StatsCalculationManager.getInstance().calculate();
		Stats.flushToDomino();
		Dispatch.getNativeAccess().processTravelerStats(1, "Traveler", null, statsMap);
		Dispatch.getNativeAccess().processTravelerStats(1, "Http", null, statsMap);
	}

	/**
	 * Update the status of the Server component.
	 */
	public static void updateStatus() {
		if (null != instance) {
			StatusManager.getInstance().reportStatus(instance, instance.getStatus(false));
		}
	}
}
