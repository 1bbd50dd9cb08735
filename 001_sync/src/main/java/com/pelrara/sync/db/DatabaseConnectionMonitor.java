/*
 * Polls the cluster configuration on a repeating WallClock alarm and turns changes in its
 * database-server selector into failover or suspension requests for TransactionManager. The
 * selector is a short from 0 to 4: 0 suspends connections, 1 or 3 selects the primary URL and 2 or
 * 4 the secondary. The new value is stored through PersistentStore, optionally published to
 * memcache, and then handed to TransactionManager.performFailover. While a failover is still
 * running, the callback only probes the database after a configured delay and does not read the
 * cluster document. The single shared instance re-arms its own alarm after each pass unless the
 * process is quitting.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.TSS.Util.WallClock;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.db.queries.SelectVersion;
import com.pelrara.sync.dca.IDominoConstants;
import com.pelrara.sync.dca.access.NativeAccess;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.ConfigurationBackendDomino;
import com.pelrara.sync.util.DBConnectionInfo;
import com.pelrara.sync.util.Gatekeeper;

/**
 * This class monitors for failover requests from the cluster document, and dispatches
 * the failover request to the TransactionManager where it is performed.
 */
public class DatabaseConnectionMonitor implements WallClock.Alarmable, IDominoConstants {

	/**
	 * Used as the alarm name when re-arming. It is static, so runningFromServlet changes the name
	 * for the one shared instance.
	 */
	private static String title = "DatabaseConnectionMonitor";

	/**
	 * Both URLs are read once when the class loads, before m_instance is built, and are never
	 * refreshed later.
	 */
	private final static String primaryURL = PersistentStore.getPrimaryURL();
	private final static String secondaryURL = PersistentStore.getSecondaryURL();

	private String clusterName = null;

	private static DatabaseConnectionMonitor m_instance = new DatabaseConnectionMonitor();

	public static DatabaseConnectionMonitor getInstance() {
		return m_instance;
	}

	public void runningFromServlet() {
		title += "Servlet";
	}

	@Override
	public void alarmCallback() {

		if (Dispatch.isQuitRequested()) {
			return;
		}

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLentering("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 55, 0);

		// do this only if the secondary URL is valid.
		if (null == secondaryURL || secondaryURL.isEmpty()) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 59, 0, "The secondary URL is not set which prevents database failover, failover monitoring will be disabled.");
			return;
		}

		try {
		// While a failover is in progress, no new selector value is acted on. Example: with the
		// timer set 45000 ms ago, the delay is 45 s. If the configured delay is 30, the probe
		// runs; if it is 60, the pass only logs.
		if (TransactionManager.isFailoverInProgress() && !TransactionManager.areConnectionsSuspended()) {

			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 68, 0, "DB Connection Failover in progress...");
			long delay = (System.currentTimeMillis() - TransactionManager.getFailoverTimer()) / 1000L;		
			
			if ( delay > Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_DELAY_TIMER.getInt() ) {
				// Any probe failure is only logged at FINE, and the commit in finally ends the
				// transaction whether or not the probe succeeded.
				try {
					//Probe the connection to confirm functionality before exiting on error condition:
					SelectVersion.getOneRow();
				} catch(Exception e) {
					if (XLog.isLoggable(XLog.FINE))
						XLog.zIMPLfine("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 80, 0, e);
		        } finally {
					try {
						TransactionManager.commitTransaction();
					} catch (Exception e) {
						//ignore
					}
				}
			}
			return;
		}

		// Cached only for the memcache key built below; the cluster document lookup fetches the
		// name again on every pass.
		if (null == clusterName) {
			clusterName = ConfigurationBackendDomino.getClusterName();
		}

		if (Dispatch.isQuitRequested()) {
			return;
		}
		DBConnectionInfo dbConnectionInfo = ConfigurationBackendDomino.getDBInfoFromClusterDoc(
				ConfigurationBackendDomino.getClusterName(), true);
	
		short newValue;
		if (!Configuration.NTS_DEBUG_DB2_USE_SERVER_OVERRIDE_ENABLED.getBoolean()) {
			// An unreadable cluster document skips this pass, but the finally block still
			// schedules the next poll.
			if (!dbConnectionInfo.isValid()) {
				if (XLog.isLoggable(XLog.FINE))
					XLog.zIMPLfine("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 117, 0,
							"DB Connection info retrieved from cluster config document was invalid, will rety later.");
				return;
			}
			newValue = dbConnectionInfo.getUsePrimaryServer();
		} else {
			// debug override replaces the cluster value
			newValue = ConfigurationBackendDomino.getDebugDBUseServer();
		}

		// Values outside 0..4 are logged and ignored, leaving the current connection state
		// unchanged.
		if (newValue < 0 || newValue > 4) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 130, 0,
						"Invalid setting detected, value=" + newValue 
						+ " for Cluster Config setting " + (DominoConfig.getSaaSSiteLocationId() == 1
							? "UseDBServerSite1Traveler" 
							: "UseDBServerSite2Traveler") 
						+ ". No action will be taken, will recheck value in " 
						+ Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getInt() + " seconds.");
			return;
		}
		
		short oldValue = PersistentStore.getUsePrimaryURL();
		if (newValue != oldValue) {
			// Example: old 1 and new 2 logs a switch from the primary to the secondary URL. Old 0
			// and new 3 logs an end of suspension towards the primary URL.
			if (newValue == 0) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 146, 0, 
							"DB Connection suspension requested, will suspend connections and continue to poll parameter every "
					        + Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getInt() + " seconds.");
			} else if (oldValue == 0) {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 152, 0, 
							"DB Connection suspension terminated, will connect to DB server "
							+ (newValue == 1 || newValue == 3 ? primaryURL : secondaryURL) 
							+ " in " + Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_DELAY_TIMER.getLong()
							+ " seconds.");
			} else {
				if (XLog.isLoggable(XLog.WARNING))
					XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 159, 0, 
							"DB Connection Failover requested, will switch from DB server "
							+ (oldValue == 1 || oldValue == 3 ? primaryURL : secondaryURL) + " to server "
							+ (oldValue == 1 || oldValue == 3 ? secondaryURL : primaryURL) + " in "
							+ Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_DELAY_TIMER.getLong() + " seconds.");
			}
			if ( Gatekeeper.USE_MEMCACHE_DBURL_INDEX.isFeatureEnabled()) {
				try {
					// Example: cluster C1 at site 2 gives the key dbQuorumC1Site2. A failed or
					// throwing write is only logged, and the failover still proceeds.
					String DB_QUORUM = "dbQuorum" + clusterName + "Site" + dbConnectionInfo.getSite();
					if (0 == NativeAccess.getInstance().setMemcachedValue(DB_QUORUM, String.valueOf(newValue))) {
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 177, 0, "Memcache object "
									+ DB_QUORUM + " set with value " + newValue);
					} else {
						if (XLog.isLoggable(XLog.FINE))
							XLog.zIMPLfine("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 181, 0, "Memcache object "
									+ DB_QUORUM + " set with value " + newValue + ", operation failed.");
					}
				} catch (Exception e) {
					if (XLog.isLoggable(XLog.SEVERE))
						XLog.zIMPLerror("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 186, 0, "Exception attempting to set memcache for dbQuorum", e);
				}
			}
			// Stored before failing over, so the next poll sees new equal to old and does not
			// request the same switch again.
			PersistentStore.setUsePrimaryURL(newValue);
			// A null URL requests suspension; otherwise 1 or 3 maps to the primary URL and 2 or 4
			// to the secondary.
			TransactionManager.performFailover(
					newValue == 0 ? null : (newValue == 1 || newValue == 3 ? primaryURL : secondaryURL));
		} else if (newValue == 0) {
			if (XLog.isLoggable(XLog.WARNING))
				XLog.zIMPLwarning("com.pelrara.sync.db", "DatabaseConnectionMonitor", "alarmCallback", 197, 0,
						"DB Connections Suspended, will continue to poll parameter every " + 
								Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getInt() + " seconds.");
		}
		} finally {
			// If NTS is shutting down, don't re-add the alarm
			if (!Dispatch.isQuitRequested()) {
				// Runs for every path inside the try, including exceptions, so polling continues.
				// The early return for an empty secondary URL happens before the try, so in that
				// case no alarm is added again.
				WallClock.getInstance().addAlarm(title, Configuration.NTS_DB_CONNECTION_HANDLE_FAILOVER_POLLING_INTERVAL.getLong(),
					m_instance);
			}
		}
	}

	@Override
	public void alarmShutdown() {
		// no actions should be required.
	}
}
