/*
 * Raises a RED or YELLOW status when the running count of failed moves of mail to the trash
 * reaches configured limits. The count comes from the statistics registry and the limits from
 * configuration, both read on every call. getDelay asks for a poll every minute.
 */
package com.pelrara.sync.admin.status.provider;

import com.pelrara.sync.admin.status.StatusID;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.Stats;

import java.util.ArrayList;
import java.util.List;

/**
 * Status provider for failures moving mail to the trash.
 */
public final class TrashFailuresStatus extends AbstractStatusProvider {
	private static final TrashFailuresStatus instance = new TrashFailuresStatus();
	
	/**
	 * No instantiations.
	 */
	private TrashFailuresStatus() {
		//Intentionally blank.
	}
	
	
	/**
	 * Returns the instance for the singleton.
	 */
    public static TrashFailuresStatus getInstance() {
		return instance;
    } //getInstance()
    
	
	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getStatus()
	 */
	@Override
	public List<StatusObject> getStatus(boolean ignoreFilters) {
		boolean filtered = false;
		List<StatusObject> statusList = new ArrayList<StatusObject>();
		// Read fresh on each poll and compared as-is against both limits.
		long statValue = Stats.getStat("Mail.ToServer.Move.Trash.Failure").getLongValue();
		long thresholdRed = Configuration.NTS_STATUS_TRASH_FAILURES_COUNT_RED.getLong();
		long thresholdYellow = Configuration.NTS_STATUS_TRASH_FAILURES_COUNT_YELLOW.getLong();
		
		// A limit of zero or below turns its level off. RED is tested first, so only one object is
		// ever added: with red 100, yellow 10 and a count of 42, only YELLOW is added, with "42"
		// as its parameter.
		if ((0 < thresholdRed) && (statValue >= thresholdRed)) {
			String msgParms[] = {Long.toString(statValue)};
			statusList.add(new StatusObject(StatusID.NTS_STATUS_TRASH_FAILURES_COUNT, StatusLevel.RED, false, getClass().getName(), "TrashFailures", msgParms));
		} else if ((0 < thresholdYellow) && (statValue >= thresholdYellow)) {
			String msgParms[] = {Long.toString(statValue)};
			statusList.add(new StatusObject(StatusID.NTS_STATUS_TRASH_FAILURES_COUNT, StatusLevel.YELLOW, false, getClass().getName(), "TrashFailures", msgParms));
		}
		
	    // Empty, never null, when no limit is reached.
	    return statusList;
	}	

	/* (non-Javadoc)
	 * @see com.pelrara.sync.admin.status.provider.StatusProvider#getDelay()
	 */
	@Override
	public long getDelay() {
		return StatusProvider.DELAY_ONE_MINUTE;
	}
}
