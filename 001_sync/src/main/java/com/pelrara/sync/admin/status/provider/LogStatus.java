package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.logging.XLogManager;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

/**
 * Status provider for logging--shows if FINEST is set on the activity logging.
 */
public final class LogStatus extends AbstractStatusProvider {
	private static final LogStatus instance = new LogStatus();
	
	/**
	 * No instantiations.
	 */
	private LogStatus() {
		//Intentionally blank.
	}
	
	
	/**
	 * Returns the instance for the singleton.
	 */
    public static LogStatus getInstance() {
		return instance;
    } //getInstance()
    
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
		//report on whether logging level is set to FINEST
		boolean filtered = false;
		XLogManager xlm = XLogManager.getInstance();
		// Returns null rather than an empty list when FINEST is not set, so callers must handle
		// null.
		List<StatusObject> statusList = null;
		// Compared by identity, which holds because Level.FINEST is a shared constant.
		if (xlm.getActivityLevel() == Level.FINEST) {
			statusList = new ArrayList<StatusObject>();
			StatusObject status = new StatusObject(StatusID.NTS_STATUS_LOG_FINEST_ENABLED, StatusLevel.YELLOW, false, getClass().getName(), "finest", null);
			statusList.add(status);
		}
	    return statusList;
	}	
	
	/**
	 * Callback to report on status immediately.
	 */
	public static void updateStatus() {
		// The instance is created at class load, so it is already set here.
		if (null != instance) {
			StatusManager.getInstance().reportStatus(instance, instance.getStatus(false));
		}
	}

}
