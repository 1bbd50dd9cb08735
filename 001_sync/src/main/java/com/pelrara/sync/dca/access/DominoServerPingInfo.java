package com.pelrara.sync.dca.access;

import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.push.MailServerStore;

/**
 * Structure which contains DominoServer information 
 */
public final class DominoServerPingInfo extends MailServerInfo {

	private DominoServerPingInfo(String name, int loadIndex, int serverStatus, long newPingTime) {
		super(name, serverStatus, loadIndex, newPingTime);
	}

	private DominoServerPingInfo(String server) {
		super(server);
	}
		
	/**
	 * Pings the server now rather than reading the cache; the cache is refreshed as a side effect.
	 */
	public static boolean isReachable(String serverName) {
		DominoServerPingInfo pingInfo = getReachable(serverName);
		return isReachable(pingInfo.getStatus());
	}
	
	/**
	 * Queries the server's ping status through native access and copies the result into the shared
	 * MailServerStore cache.
	 */
	public static DominoServerPingInfo getReachable(String serverName) {
		DominoServerPingInfo pingInfo = new DominoServerPingInfo(serverName);
        pingInfo.setStatus(Dispatch.getNativeAccess().getServerPingInfo(pingInfo));
		
		//do an update of the PingInfo Cache
		MailServerInfo msi = new MailServerInfo(
					pingInfo.mailServerName,
					pingInfo.status,
					pingInfo.workloadIndex,
					pingInfo.pingTime
			);
			//We set the timestamp of the record to be same as we returned from the query...
	        msi.setLastUpdated(pingInfo.lastUpdated);
	        //update the cache
	        MailServerStore.getInstance().updateCache(msi);
		return pingInfo;
	}
	
}
