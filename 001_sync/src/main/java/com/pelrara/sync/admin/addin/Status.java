/*
 * Builds the server status report for the Status admin command. process has StatusManager fill the
 * green, yellow and red lists and reads the system status level. printStatusMessages then writes
 * the start time, the constrained time, the availability index, the database URL and properties,
 * the last successful data sync, each non-empty message group and the overall label. In text mode
 * values go through localized messages, while in XML mode raw numbers are added to the XML builder
 * under fixed element names.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.admin.MainTaskUtil;
import com.pelrara.sync.admin.status.StatusLevel;
import com.pelrara.sync.admin.status.StatusManager;
import com.pelrara.sync.admin.status.StatusObject;
import com.pelrara.sync.db.TransactionManager;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.servlet.WorkManager;
import com.pelrara.sync.util.AvailabilityIndex;
import com.pelrara.sync.util.AvailabilityIndexObject;
import com.pelrara.sync.util.Constrained;
import com.pelrara.sync.util.ISyncConstants;
import com.pelrara.sync.util.MsgResource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Addin command that prints the server status: start time, constrained state,
 * availability index, database connection, last data sync and the status
 * messages grouped by level, followed by the overall status.
 */
public class Status extends AbstractAddinCommand {

	/**
	 * Per-level message lists that StatusManager appends to during process; they are fields so the
	 * getters below can hand out the same lists afterwards.
	 */
	private final List<StatusObject> redStatusList = new ArrayList<StatusObject>();
	private final List<StatusObject> yellowStatusList = new ArrayList<StatusObject>();
	private final List<StatusObject> greenStatusList = new ArrayList<StatusObject>();
	/**
	 * Set by process before printing; printStatusMessages reads its label for the overall line, so
	 * printing must not happen before process has run.
	 */
	private StatusLevel systemStatusLevel;

	public Status() {
		super("Status", "NTS_HELP_STATUS");
	}

	/**
	 * Always returns 0; the lists and level are gathered first because the message groups and the
	 * overall line read them.
	 */
	public int process() {
		StatusManager.getInstance().buildStatusListsAndUpdateStats(Dispatch.getNativeAccess().isInitialized(),
				redStatusList, yellowStatusList, greenStatusList);
		systemStatusLevel = StatusManager.getInstance().getSystemStatusLevel();
		printStatusMessages();
		return 0;
	}
	
	/**
	 * Prints status messages in the output
	 */
	private void printStatusMessages() {
		String msg = null;
		if (isFormatText()) {
			// Text mode shows the start time as a Date string, while XML mode stores the raw epoch
			// milliseconds instead.
			msg = MsgResource.getMessage("NTS_ADDIN_SHOWSTATS_040", new Date(MainTaskUtil.getStartTime()).toString());
			printMessage(msg);
		} else {
			getXMLBuilder().addValue(null, getName(), "StartTime", Long.toString(MainTaskUtil.getStartTime()));
		}
		long constrainedEnterTime = Constrained.getInstance().getConstrainedEnterTime();
		// A value of 0 or less means the server is not constrained and nothing is printed;
		// otherwise the message goes out in both formats and XML also gets the raw time.
		if (constrainedEnterTime > 0) {
			msg = MsgResource.getMessage("NTS_ADDIN_STATUS_CONSTRAINED",new Date(constrainedEnterTime).toString());
			printMessage(msg);
			if (isFormatXml()) {
				getXMLBuilder().addValue(null, getName(), "ConstraintStartTime", Long.toString(constrainedEnterTime));
			}
		}
		AvailabilityIndexObject availIndex = AvailabilityIndex.getInstance().getAvailabilityIndex();
		msg = MsgResource.getMessage("NTS_ADDIN_STATUS_AVAILABILITY_INDEX", availIndex.getAvailabilityIndex(), availIndex.getNumberOfUsers());
		printMessage(msg);
		if (isFormatXml()) {
			getXMLBuilder().addValue(null, getName(), "AvailabilityIndex", Long.toString(availIndex.getAvailabilityIndex()));
			getXMLBuilder().addValue(null, getName(), "AvailabilityUsersCount", Long.toString(availIndex.getNumberOfUsers()));
		}

		StringBuilder url = new StringBuilder();
		StringBuilder properties = new StringBuilder();
		
		// Both builders are passed in empty and are then used as-is for the messages or the XML
		// values.
		TransactionManager.getDBPoolGetURLandConnectionProprerties(url, properties);
		if(isFormatText()) {
			msg = MsgResource.getMessage("NTS_ADDIN_STATUS_DB_URL",url);
			printMessage(msg);
			msg = MsgResource.getMessage("NTS_ADDIN_STATUS_DB_CONNECTION_PROPERTIES",properties);
			printMessage(msg);
		} else {
			getXMLBuilder().addValue(null, getName(), "DbUrl", url);
			getXMLBuilder().addValue(null, getName(), "DbConnectionProperties", properties);
		}
		
		if (isFormatText()) {
			// A time of 0 or less means no data sync has succeeded yet; XML mode writes the raw
			// value even when it is 0.
			if (WorkManager.getLastSuccessfulDS() > 0) {
				msg = MsgResource.getMessage("NTS_ADDIN_STATUS_OVERALL_LAST_SYNC",new Date(WorkManager.getLastSuccessfulDS()).toString());
			} else {
				msg = MsgResource.getMessage("NTS_ADDIN_STATUS_OVERALL_NO_LAST_SYNC");
			}
			printMessage(msg);
		} else {
			getXMLBuilder().addValue(null, getName(), "LastDataSynch", Long.toString(WorkManager.getLastSuccessfulDS())); 
		}
		
		// Groups print in the order green, yellow, red, and an empty group is skipped; the heading
		// is text-only, and each message is passed with its group name as the first argument.
		if (!greenStatusList.isEmpty()) {
			if (isFormatText()) {
				printMessage(ISyncConstants.LS + "Green Status Messages");
			}
			for (StatusObject status: greenStatusList) {
				printMessage("GreenMsgs", "\t" + status.getMessage());
			}
		}
		
		if (!yellowStatusList.isEmpty()) {
			if (isFormatText()) {
				printMessage(ISyncConstants.LS + "Yellow Status Messages");
			}
			for (StatusObject status: yellowStatusList) {
				printMessage("YellowMsgs", "\t" + status.getMessage());
			}
		}
		
		if (!redStatusList.isEmpty()) {
			if (isFormatText()) {
				printMessage(ISyncConstants.LS + "Red Status Messages");
			}
			for (StatusObject status: redStatusList) {
				printMessage("RedMsgs", "\t" + status.getMessage());
			}
		}
		
		// Printed in both formats, with a leading newline to set it apart from the groups.
		msg = MsgResource.getMessage("NTS_ADDIN_STATUS_OVERALL", systemStatusLevel.getLabel());
		printMessage("\n" + msg);
		if (isFormatXml()) {
			getXMLBuilder().addValue(null, getName(), "OverallStatus", systemStatusLevel.getLabel());
		}
	}
	
	public List<StatusObject> getRedStatusList() {
		return redStatusList;
	}

	public List<StatusObject> getYellowStatusList() {
		return yellowStatusList;
	}

	public List<StatusObject> getGreenStatusList() {
		return greenStatusList;
	}
	
	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.Any;
	}


}
