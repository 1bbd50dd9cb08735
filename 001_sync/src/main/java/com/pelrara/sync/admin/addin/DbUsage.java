/*
 * Prints database statistics: totals of accounts and devices, device document counts split into
 * synced and filtered, a per-account ranking of total documents, and a per-type ranking that also
 * shows each account's widest filter. process turns an optional user limit (default 10, "*" for
 * unlimited) into maxUserCount, which caps how many rows each ranked table prints. The helpers
 * query counts, map account IDs to login names through UserCacheManager, and build DeviceFilters
 * from an account's device list. dumpUserInfo is a separate public entry point that prints one
 * account's per-type counts and each device's filters using the same helpers, without reading
 * maxUserCount.
 */
package com.pelrara.sync.admin.addin;

import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TypeData.FieldID;
import com.pelrara.sync.TSS.TypeData.OreDB;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.CountAccountsWithDevices;
import com.pelrara.sync.db.queries.CountRealDevices;
import com.pelrara.sync.db.queries.CountSyncedTsRecordMapping;
import com.pelrara.sync.db.queries.CountTsGudTimestampByTypeOrdered;
import com.pelrara.sync.db.queries.CountTsGudTimestampByUserType;
import com.pelrara.sync.db.queries.CountTsGudTimestampOrdered;
import com.pelrara.sync.db.queries.CountTsRecordMapping;
import com.pelrara.sync.db.queries.SelectDevicesByAccountID;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.SessionInfo;

import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

public class DbUsage extends AbstractAddinCommand {

	/**
	 * This field is compared against an int counter after each printed row. It is Long.MAX_VALUE
	 * when "*" is given, and a value of 0 or below still prints one row per table.
	 */
	long maxUserCount = 10L;
	boolean calledByDump = false;
	
	public DbUsage() {
		super("DbUsage", "NTS_HELP_DBUSAGE"); //$NON-NLS-1$
		super.setDebugCommand(true);
	}

	/**
	 * Marks this command as being run on behalf of a dump command.
	 * @param dumpIsCaller true if the normal completion message of this command is to be
	 * suppressed. This is false by default.
	 */
	public void setCalledByDump(boolean dumpIsCaller) {
		this.calledByDump = dumpIsCaller;
	}
	
	@Override
	public int process() {
		// The trimmed remaining parameter text has to be "*" or something Long.parseLong accepts;
		// anything else prints usage and returns 1 before any query runs.
		String maxUsers = hasMoreParameters()
		? getAllRemainingParameters().trim() : "10";
		
		try {
			try {
				if ("*".equals(maxUsers)) {
					maxUserCount = Long.MAX_VALUE;
				} else {
					maxUserCount = Long.parseLong(maxUsers);
				}
			} catch (Exception ex) {
				usage();
				return 1;
			}
			
			// The sections always print in this fixed order. A PersistenceException from any query
			// stops the output at that point and is passed to printException.
			printMessage("Traveler Database Statistics");
			printMessage("");
			printMessage("Accounts:                  " + getTotalAccounts());
			printMessage("Devices:                   " + getTotalDevices());
			printDeviceDocuments();
			printDocumentsByTotals();
			printDocumentsByType("EMail");
			printDocumentsByType("Event");
			printDocumentsByType("Contact");
			printDocumentsByType("Task");
			printDocumentsByType("Note");
			printDocumentsByType("Folder");
			
			if (!calledByDump) {
				printMessage("");
				printMessage("Command DbUsage complete.");
			}

			return 0;

		} catch (PersistenceException e) {
			return printException(e);
		}

	}

	/**
	 * Returns the total devices
	 */
	private long getTotalDevices() throws PersistenceException {
		long total = 0;

		// When the query returns no row, the total is reported as 0.
		CountRealDevices.ResultRow r = CountRealDevices.getOneRow();
		if (r != null)
			total = r.count;
		
		return total;
	}

	/**
	 * Returns the total accounts
	 */
	private long getTotalAccounts() throws PersistenceException {
		long total = 0;

		CountAccountsWithDevices.ResultRow r = CountAccountsWithDevices
		.getOneRow();
		if (r != null)
			total = r.count;

		return total;
	}

	private void printDeviceDocuments() throws PersistenceException {
		long total = 0;
		
		CountTsRecordMapping.ResultRow r = CountTsRecordMapping.getOneRow();
		if (r != null)
			total = r.count;
		
		long syncableDocs = 0;
		
		CountSyncedTsRecordMapping.ResultRow syncedRow = CountSyncedTsRecordMapping.getOneRow();
		if (syncedRow != null)
			syncableDocs = syncedRow.count;
		
		printMessage("Total device documents:    " + total);
		printMessage("Device documents synced:   " + syncableDocs);
		// The filtered count is derived by subtraction; for example, 1200 total and 900 synced
		// give 300 filtered.
		printMessage("Device documents filtered: " + (total - syncableDocs));
	}
	
	private void printDocumentsByTotals() throws PersistenceException {
		// The rows are summed first to get the denominator for the percentages. They are then
		// printed in the order the query returns them.
		List<CountTsGudTimestampOrdered.ResultRow> rrs = CountTsGudTimestampOrdered.getArrayList();
		
		long totalDocuments = 0;
		for (CountTsGudTimestampOrdered.ResultRow result : rrs) {
			totalDocuments += result.count;
		}

		printMessage("Domino documents:          " + totalDocuments);
		printMessage("");
		
		String pctTotal = null;
		printMessage(getUserDocPctString("Highest Total Usage", "Documents", "Percentage"));
		printMessage("---------------------------------------------------------------------------");
		
		int processed = 0;
		for (CountTsGudTimestampOrdered.ResultRow r : rrs) {
			// Each row's share is formatted to two decimals; for example, 250 out of 1000 gives
			// "25.00".
			pctTotal = String.format("%.2f", (((double)r.count / ((double)totalDocuments)) * 100.0));
			printMessage(getUserDocPctString(StringUtil.normalizeCanonicalAddress(getUserName(r.accountId)), Long.valueOf(r.count), pctTotal));
			processed++;
			if (processed >= maxUserCount) {
				break;
			}
		}
	}
	
	private void printDocumentsByType(String docType) throws PersistenceException {
		FieldID fieldId = OreDB.getFieldID(docType);

		printMessage("");

		List<CountTsGudTimestampByTypeOrdered.ResultRow> rrs = CountTsGudTimestampByTypeOrdered.getArrayList(fieldId.getValue());
		
		long totalDocuments = 0;
		for (CountTsGudTimestampByTypeOrdered.ResultRow result : rrs) {
			totalDocuments += result.count;
		}

		printMessage(getDocTypeDisplayName(docType) + " documents: " + totalDocuments);
		
		// Returning here skips the ranking header when this type has no documents, and it also
		// avoids dividing by a zero total.
		if (totalDocuments == 0) {
			return;
		}

		String pctTotal = null;
		printMessage(getUserDocPctFilterString("Highest " + getDocTypeDisplayName(docType) + " usage", "Documents", "Percentage", docType + " filter"));
		printMessage("---------------------------------------------------------------------------");
		
		int processed = 0;
		String loginName = null;
		// Before the loop, the dispatch thread's database warning level is set to the row count
		// plus NTS_THREAD_OPEN_NSF_THRESHOLD. Each printed row calls getLargestFilterWindow, which
		// builds DeviceFilters for that account.
		com.pelrara.sync.dca.dispatch.Dispatch.getDispatchThreadData().setDatabaseWarningLevel(rrs.size() + Configuration.NTS_THREAD_OPEN_NSF_THRESHOLD.getInt());
		for (CountTsGudTimestampByTypeOrdered.ResultRow r : rrs) {
			pctTotal = String.format("%.2f", (((double)r.count / ((double)totalDocuments)) * 100.0));
			loginName = getUserName(r.accountId);
			printMessage(getUserDocPctFilterString(StringUtil.normalizeCanonicalAddress(loginName), Long.valueOf(r.count), pctTotal, getLargestFilterWindow(loginName, r.accountId, docType)));
			processed++;
			if (processed >= maxUserCount) {
				break;
			}
		}
	}
	
	private String getDocTypeDisplayName(String docType) {
		String displayName = "unknown";
		
		if ("EMail".equals(docType)) {
			displayName = "Mail";
		} else if ("Event".equals(docType)) {
			displayName = "Calendar";
		} else if ("Note".equals(docType)) {
			displayName = "Notebook";
		} else if ("Folder".equals(docType)) {
			displayName = "Folder";
		} else if ("Task".equals(docType)) {
			displayName = "To Do";
		} else if ("Contact".equals(docType)) {
			displayName = "Contacts";
		}
		
		return displayName;
	}
	
	/**
	 * Each column is cut to its width (35, 12, 10 and 20) and then left-justified. The header
	 * "Percentage" fits exactly in the 10-character column.
	 */
	private String getUserDocPctFilterString(Object string1, Object string2, Object string3, Object string4) {
		String col1 = string1.toString();
		if (col1.length() > 35) {
			col1 = col1.substring(0, 35);
		}
		String col2 = string2.toString();
		if (col2.length() > 12) {
			col2 = col2.substring(0, 12);
		}
		String col3 = string3.toString();
		if (col3.length() > 10) {
			col3 = col3.substring(0, 10);
		}
		String col4 = string4.toString();
		if (col4.length() > 20) {
			col4 = col4.substring(0, 20);
		}
		
		return String.format("%-35s %-12s %-10s %-20s", col1, col2, col3, col4);
	}
	
	/**
	 * This is the three-column layout shared by the totals header and its rows; values longer than
	 * a column's limit are cut before padding.
	 */
	private String getUserDocPctString(Object string1, Object string2, Object string3) {
		String col1 = string1.toString();
		if (col1.length() > 40) {
			col1 = col1.substring(0, 40);
		}
		String col2 = string2.toString();
		if (col2.length() > 12) {
			col2 = col2.substring(0, 12);
		}
		String col3 = string3.toString();
		if (col3.length() > 10) {
			col3 = col3.substring(0, 10);
		}
		
		return String.format("%-35s %-12s %-10s", col1, col2, col3);
	}
	
	/**
	 * Get the account's login name, or "unknown" if there is none.
	 **/
	private String getUserName(long accountId) throws PersistenceException {
		// A null or empty name becomes "unknown", and callers pass that value on to
		// normalizeCanonicalAddress and DeviceFilters.
		String userName = UserCacheManager.getInstance().getUserName(accountId);
		if (null == userName || userName.isEmpty()) {
			userName = "unknown";
		}
		return userName;
	}
	
	private String getLargestFilterWindow(String loginName, long accountId, String docType) throws PersistenceException {
		// The session and the reference calendar are both in GMT. The filters return, in friendly
		// form, the minimum start of the old filter across the account's devices for docType.
		SessionInfo sessionInfo = new SessionInfo(new TSSAccountID(accountId));
		sessionInfo.setLoginName(loginName);
		sessionInfo.setCalendar(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
		DeviceFilters deviceFilters = getDeviceFilters(loginName, accountId);
		return deviceFilters.getMinStartOldFilterFriendlyFormat(sessionInfo, docType, new GregorianCalendar(TimeZone.getTimeZone("GMT")), false);
	}
	
	private DeviceFilters getDeviceFilters(String loginName, long accountId) throws PersistenceException {
		// The device names are joined with commas, leaving out the two special names. For example,
		// ["phone", "Intera", "tab"] becomes "phone,tab", and an account with no other devices
		// gives an empty string.
		List<SelectDevicesByAccountID.ResultRow> rrs = SelectDevicesByAccountID.getArrayList(accountId);

		HashMap<String, Object> vals = new HashMap<String, Object>();
		StringBuilder deviceList = new StringBuilder();
		int count = 0;
		for (SelectDevicesByAccountID.ResultRow r : rrs) {
			// Skip the special Intera and primesync devices.
			if (!"Intera".equals(r.deviceName) && !"primesync".equals(r.deviceName)) {
				if (count > 0) {
					deviceList.append(',');
				}
				deviceList.append(r.deviceName);
				count++;
			}
		}

		vals.put("!sync_SyncFilterDevices", deviceList.toString()); //$NON-NLS-1$

		return new DeviceFilters(loginName, new TSSAccountID(accountId), vals);
	}
	
	/**
	 * Prints the per-type counts first, then six filter rows for each device. The largest calendar
	 * and mail windows are printed only if the account has at least one filtered device.
	 */
	public void dumpUserInfo(String loginName, long accountId) throws PersistenceException {
		// Document Totals
		printMessage("----- Document Usage by Type -----");
		
		printDocumentsByTypeForUser(accountId, "EMail");
		printDocumentsByTypeForUser(accountId, "Event");
		printDocumentsByTypeForUser(accountId, "Contact");
		printDocumentsByTypeForUser(accountId, "Task");
		printDocumentsByTypeForUser(accountId, "Note");
		printDocumentsByTypeForUser(accountId, "Folder");

		// Device Filters for this user.
		printMessage("");
		printMessage("----- Device Filters -----");
		
		DeviceFilters filters = getDeviceFilters(loginName, accountId);
		List<DeviceID> devices = filters.getDeviceIDList();
		
		String deviceName = null;
		for (DeviceID device : devices) {
			deviceName = filters.getDeviceNameFromDeviceID(device);
			printMessage(getOldFilterForDumpFormat("EMail", filters, deviceName));
			printMessage(getOldFilterForDumpFormat("Event", filters, deviceName));
			printMessage(getOldFilterForDumpFormat("Contact", filters, deviceName));
			printMessage(getOldFilterForDumpFormat("Task", filters, deviceName));
			printMessage(getOldFilterForDumpFormat("Note", filters, deviceName));
			printMessage(getOldFilterForDumpFormat("Folder", filters, deviceName));
		}
		
		// The largest filters for Calendar and Mail, ignoring any accumulation limits.
		if (!devices.isEmpty()) {
			printMessage("");
			printMessage("The largest calendar past filter (ignoring any possible accumulation limits) is " + getLargestFilterWindow(loginName, accountId, "Event") + ".");
			printMessage("The largest mail filter  (ignoring any possible accumulation limits) is " + getLargestFilterWindow(loginName, accountId, "EMail") + ".");
		}
	}
	
	private String getOldFilterForDumpFormat(String docType, DeviceFilters filters, String deviceName) {
		String filter = filters.getOldFilter(deviceName, docType, false);
		// An empty filter string is shown as "unlimited".
		return String.format("%-20s %-12s %-10s", deviceName, getDocTypeDisplayName(docType), filter.length() == 0 ? "unlimited" : filter);
	}
	
	private void printDocumentsByTypeForUser(long accountId, String docType) throws PersistenceException {
		FieldID fieldId = OreDB.getFieldID(docType);
		CountTsGudTimestampByUserType.ResultRow rr = CountTsGudTimestampByUserType.getOneRow(accountId, fieldId.getValue());
		// The display name with a colon is padded to 15 characters, for example "Mail:" followed
		// by its count.
		printMessage(String.format("%-15s %-12s", getDocTypeDisplayName(docType) + ":", Long.valueOf(rr.count)));
	}
	
	@Override
	protected Remoteability getRemoteability() {
		return Remoteability.Any;
	}
}
