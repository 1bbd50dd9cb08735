package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.TravelerServerInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Status provider for HADR configuration.
 * 
 * 
 */
public final class HADRStatus extends AbstractStatusProvider {
	private static final HADRStatus instance = new HADRStatus();
	private boolean updateCalled = false;
	
	/**
	 * No instantiations.
	 */
	private HADRStatus() {
		//Intentionally blank.
	}
	
	
	/**
	 * Returns the instance for the singleton.
	 * 
	 * 
	 */
    public static HADRStatus getInstance() {
		return instance;
    } //getInstance()
    
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
		List<StatusObject> statusList = new ArrayList<StatusObject>();
		// Nothing is reported until updateStatus has run at least once, so the server list is
		// populated before it is judged.
		if (updateCalled) {
			//check for more than one server
			boolean filtered = false;
			// A single server has nothing to fail over to, so no HADR status applies.
			if (TravelerServerInfo.getNumberServers() > 1) {
				boolean otherAlive = false;
				boolean otherReachable = false;
				boolean isVersionMismatch = false;
				String localBuildLevel = TravelerServerInfo.getLocalServerInfo().getBuildLevel();
				for (TravelerServerInfo tsi : TravelerServerInfo.getServers()) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.admin.status.provider", "HADRStatus", "getStatus", 68, 0, tsi.toString());
					}
					//all travelers should be the same version
					if ((!isVersionMismatch) && (null != localBuildLevel)) {
						if ((!tsi.isLocalServer()) && (!localBuildLevel.equals(tsi.getBuildLevel()))) {
							isVersionMismatch = true;
						}
					}
					//can't fail over unless you have another server
					if ((!tsi.isLocalServer()) && (tsi.isAlive())) {
						otherAlive = true;
						if (tsi.isServerReachable()) {
							otherReachable = true;
							// Leave early only once the version check has nothing left to find.
							if (isVersionMismatch || (null == localBuildLevel)) {
								break;
							}
						}
					}
				}
				// Reachability is only reported when some other server is alive, so at most one of
				// these two statuses appears.
				if (!otherAlive) {
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_HADR_NO_OTHER_SERVERS_ALIVE, StatusLevel.YELLOW, false, getClass().getName(), "alive", null);
					statusList.add(status);
				}
				//can't fail over if you can't reach any
				else if (!otherReachable) {
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_HADR_NO_OTHER_SERVERS_REACHABLE, StatusLevel.YELLOW, false, getClass().getName(), "reachable", null);
					statusList.add(status);
				}
				//yellow alert that local travelers don't match others
				if (isVersionMismatch) {
					StatusObject status = new StatusObject(StatusID.NTS_STATUS_HADR_TRAVELER_VERSIONS_NOT_MATCH, StatusLevel.YELLOW, false, getClass().getName(), "version", null);
					statusList.add(status);
				}
			}
		}
	    return statusList;
	}	


	/**
	 * Marks the provider as updated and reports its status.
	 */
	public static void updateStatus() {
		// Set before getStatus is called, otherwise this first report would be empty.
		instance.updateCalled = true;
		StatusManager.getInstance().reportStatus(instance, instance.getStatus(false));
	}
}
