package com.pelrara.sync.push;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.addin.AbstractAddinCommand;
import com.pelrara.sync.dca.access.DominoServerPingInfo;
import com.pelrara.sync.dca.access.MailServerInfo;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Store mail server information to reduce the amount of necessary pings */
public class MailServerStore {
	
	/**
	 * Used only as a label in log and status output.
	 */
	private static final String displayName = "Mail Servers"; //$NON-NLS-1$
	private final Map<String, MailServerInfo> mailServerMap = new HashMap<String, MailServerInfo>();
	private boolean bIsRunning = false;

	/**
	 * Created eagerly, so every caller shares one cache.
	 */
	private static final MailServerStore instance = new MailServerStore();

	public static MailServerStore getInstance() {
		return instance;
	}

	/** Start the MailServerStore */
	public boolean startup() {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "MailServerStore", "startup", 54, 0, displayName); //$NON-NLS-1$
		}
		MainTaskUtil.setInitializationStatusMessage(null, true);

		// The flag is written outside any lock and is never read elsewhere in this class.
		bIsRunning = true;

		synchronized (mailServerMap) {
			if(XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLexiting("com.pelrara.sync.push", "MailServerStore", "startup", 59, 0, displayName, //$NON-NLS-1$
						"MailSevers cache size " + mailServerMap.size()); //$NON-NLS-1$
			}
		}

		return bIsRunning;
	}

	/** Shutdown the MailServerStore and clear the cache */
	public void shutdown(long msTimeToWait) {
		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "MailServerStore", "shutdown", 71, 0, //$NON-NLS-1$
					displayName, "Wait up to " + msTimeToWait + "ms"); //$NON-NLS-1$
		}

		bIsRunning = false;

		synchronized (mailServerMap) {
			mailServerMap.clear();
		}

		if(XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.push", "MailServerStore", "shutdown", 77, 0, //$NON-NLS-1$
					displayName, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + "0ms"); //$NON-NLS-1$
		}
	}

	/**
	 * Get the latest information about the specified server.
	 * 
	 * @param serverName the name of the server to get info for
	 * @return a MailServerInfo object with the last time it was updated, workload and status
	 */
	public MailServerInfo getServerInfo(final String serverName) {
		return getServerInfo(serverName, false);
	}
	
	/**
	 * Get the latest information about the specified server.
	 * 
	 * @param serverName the name of the server to get info for
	 * @param forceUpdate true if the entry in the cache should be forced to update
	 * @return a MailServerInfo object with the last time it was updated, workload and status
	 */
	public MailServerInfo getServerInfo(final String serverName, boolean forceUpdate) {
		
		MailServerInfo mailSrvInfo = null;
		
		// forceUpdate skips the cache lookup, so the server is always pinged.
		if (!forceUpdate) {
			synchronized (mailServerMap) {
				mailSrvInfo = mailServerMap.get(serverName);
			}
		}
		
		// The ping result is returned but not stored here; callers must pass it to updateCache()
		// if they want it cached.
		if (null == mailSrvInfo || isOutOfDate(mailSrvInfo)) {
			// check latest status
			final DominoServerPingInfo pingInfo = DominoServerPingInfo.getReachable(serverName);
			
			mailSrvInfo = new MailServerInfo(pingInfo.mailServerName, pingInfo.status, pingInfo.workloadIndex, pingInfo.pingTime);
			mailSrvInfo.setLastUpdated(pingInfo.lastUpdated);
		}

		return mailSrvInfo;
	}
	
	/**
	 * Gets the size of the in-memory cache of MailServer Info.
	 * 
	 * @return the size of the in-memory cache
	 */
	public int getSize() {
		int size = -1;
		
		synchronized (mailServerMap) {
			size = mailServerMap.size();
		}

		return size;
	}

	/**
	 * For updating the cache when there is a new MailServerInfo object
	 * 
	 * @param newMailServerInfo
	 * @return the given newMailServerInfo
	 */
	public MailServerInfo updateCache(MailServerInfo newMailServerInfo) {
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLentering("com.pelrara.sync.push", "MailServerStore", "updateCache", 138, 0, //$NON-NLS-1$
					"newMailServerIn=" + newMailServerInfo); //$NON-NLS-1$
		}

		if (null != newMailServerInfo) {
			String serverName = newMailServerInfo.getServerName();

			// Entries with a null or empty server name are never cached, but the object is still
			// returned.
			if (null != serverName && !serverName.isEmpty()) {
				// update the map based on the serverName
				synchronized (mailServerMap) {
					mailServerMap.put(serverName, newMailServerInfo);
				}
			}
		}

		return newMailServerInfo;
	}

	/**
	 * Determines whether or not to update the domino server map in cache
	 * 
	 * @param mailSrvInfo
	 * @return true if information is stale
	 */
	public boolean isOutOfDate(MailServerInfo mailSrvInfo) {
		boolean bOutOfDate = true;
		// The configured period is in minutes and is converted to milliseconds. Example: 10
		// minutes gives now - 600000.
		final long outOfDateTime = System.currentTimeMillis() - (Configuration.NTS_MAIL_SERVERS_CACHE_OUTDATE_MIN.getLong() * 60L * 1000L);
		// up to date if updated within the configured period and, for unreachable servers, within the last 5 minutes
		if (null != mailSrvInfo && outOfDateTime < mailSrvInfo.getLastUpdatedAsLong()
				&& (mailSrvInfo.isReachable() || ((!mailSrvInfo.isReachable())
						&& System.currentTimeMillis() - 300000L < mailSrvInfo.getLastUpdatedAsLong()))) {
			bOutOfDate = false;
		}
		return bOutOfDate;
	}

	/**
	 * Print a status summary of the mail servers store
	 * 
	 * @param tellCmd
	 */
	protected void printSummary(final AbstractAddinCommand tellCmd) {
		tellCmd.printMessage("Description: Each mail server known to the system and its status, ping time and last time the data was validated."); //$NON-NLS-1$
		tellCmd.printMessage("-- MailServers --"); //$NON-NLS-1$
	}

	/**
	 * Print a status summary for a single record in the mail servers store
	 * 
	 * @param tellCmd
	 * @param mailServerInfo
	 */
	protected void printRecord(final AbstractAddinCommand tellCmd, final MailServerInfo mailServerInfo) {
		if (null == mailServerInfo) {
			tellCmd.printMessage("null"); //$NON-NLS-1$
			return;
		}
		tellCmd.printMessage(mailServerInfo.toString());
	}

	/**
	 * Print out the entire list with headings notice this will cascade down to the individual summaries.
	 * 
	 * @param tellCmd
	 * @param showSummary
	 */
	public void printStatus(final AbstractAddinCommand tellCmd, boolean showSummary) {
		tellCmd.printMessage("########## " + displayName + " (" + new Date() + ") ##########"); //$NON-NLS-1$
		tellCmd.flushOutputStream();

		if (showSummary) {
			printSummary(tellCmd);
		}

		synchronized (mailServerMap) {
			tellCmd.printMessage("Record Count (" + new Date() + "): " + mailServerMap.size()); //$NON-NLS-1$
			tellCmd.flushOutputStream();

			// Sort the list before display
			Set<String> keys = new TreeSet<String>(mailServerMap.keySet());
			for (String mailServer : keys) {
				printRecord(tellCmd, mailServerMap.get(mailServer));
			}
		}
	}

	/** Clear the cache */
	public void clearCache() {
		synchronized (mailServerMap) {
			mailServerMap.clear();
		}
	}

	@Override
	public String toString() {
		// Build String Representation
		StringBuilder sb = new StringBuilder(100);
		sb.append("MailServerStore={" + "Count ("); //$NON-NLS-1$
		synchronized (mailServerMap) {
			sb.append(mailServerMap.size()).append(")=").append(mailServerMap); //$NON-NLS-1$
		}

		return sb.toString();
	}
}
