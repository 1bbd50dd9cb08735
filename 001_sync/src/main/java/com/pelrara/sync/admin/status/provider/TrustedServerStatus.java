package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.push.MasterMonitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Writes status about which servers are untrusted.
 * 
 * 
 */
public final class TrustedServerStatus extends AbstractStatusProvider {
	private static final TrustedServerStatus instance = new TrustedServerStatus();

	private TrustedServerStatus() {
		//Intentionally blank.
	}


	/**
	 * Returns the instance for the singleton.
	 * 
	 * 
	 */
	public static TrustedServerStatus getInstance() {
		return instance;
	} //getInstance()


	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
		//report on which servers are untrusted by the local server
		boolean filtered = false;	//trusted server status can't be filtered
		// Returns null when there are no untrusted servers, so callers must handle null.
		List<StatusObject> statusList = null;

		List<String> unTrustedServers = MasterMonitor.getInstance().getUnTrustedServers();
		if ((null != unTrustedServers) && (!unTrustedServers.isEmpty())) {
			statusList = new ArrayList<StatusObject>();
			String travelerServerName = DominoConfig.getServerCanonicalName();
			// One status per untrusted server, each naming that server and the local one.
			for (String remoteMailServer : unTrustedServers) {
				Object msgArgs[] = {remoteMailServer, travelerServerName};
				StatusObject status = new StatusObject(StatusID.NTS_STATUS_NOT_TRUSTED_SERVER, StatusLevel.YELLOW, false, getClass().getName(), "trustedServer", msgArgs);
				statusList.add(status);
			}
		}
		return statusList;
	}
}
