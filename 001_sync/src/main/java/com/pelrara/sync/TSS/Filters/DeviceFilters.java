package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DateUtil;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InsertFilterData;
import com.pelrara.sync.db.queries.SelectFilterList;
import com.pelrara.sync.db.queries.UpdateFilterData;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.Gatekeeper;
import com.pelrara.sync.util.Murmur2;
import com.pelrara.sync.util.SessionInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The sync filters of all devices of one user, and the "old" filters: the filter each device last
 * had applied, stored per account in the TS_FILTERS table.
 *
 * <p>The filters come from the device preferences, as the map built by
 * {@link #addDeviceFilterToProperties}: for each device, every "!sync_SyncFilter&lt;suffix&gt;"
 * preference is kept as "!sync_SyncFilter&lt;device&gt;&lt;suffix&gt;" (suffix EMail, EMailAFS,
 * Event, Task, Contact, Note, Protocol, ...), and "!sync_SyncFilterDevices" lists the device
 * names, separated by commas. A type's AFS filter ("EMailAFS") takes the place of its filter when
 * the AFS value is asked for and the device has one.
 *
 * <p>An old filter is stored in the form FilterCacheEngine.generateOldFilterString gives, with the
 * date it was applied on, under "&lt;device&gt;/&lt;type&gt;" ("&lt;device&gt;/&lt;type&gt;AFS" for the
 * AFS value); "" means none was applied yet.
 */
public class DeviceFilters {

	private static final String FILTER_PREFIX = ActionConstants.FIELD_DEVICE_FILTER_PREFIX;

	/** End bound of a filter without upper limit, in GMT seconds (as FilterCacheEngine.Bounds). */
	private static final long FOREVER_GMT = 64060617599L;

	private final String loginName;
	private final long accountId;
	/** The filter preferences; changed in place by updateRelativeFilter. */
	private final Map<String, Object> filters;
	/** Device ID to device name, in the order of the device list; null until first needed. */
	private Map<DeviceID, String> deviceNames = null;
	/** Parsed filters by device, type and AFS value. */
	private final Map<String, FilterNode> filterNodes = new HashMap<String, FilterNode>();
	/** The old filters, read when first needed. */
	private Map<String, String> oldFilters = null;

	/**
	 * @param loginName         the user
	 * @param accountId         the user's account (null is account 0)
	 * @param allDeviceFilters  the filter preferences of the user's devices, or null when only the
	 *                          old filters are used
	 */
	public DeviceFilters(String loginName, TSSAccountID accountId, Map<String, Object> allDeviceFilters) {
		this.loginName = loginName;
		// A null account is treated as account 0, which also keys the old filters row and the
		// cache check.
		this.accountId = null == accountId ? 0L : accountId.getValue();
		// A null map becomes an empty private one: no devices, every filter "", and
		// updateRelativeFilter writes only into it.
		this.filters = null == allDeviceFilters ? new HashMap<String, Object>() : allDeviceFilters;
	}

	/**
	 * The devices of the filters by ID, looked up from the device list when first needed. Devices
	 * without an ID yet have no records to filter and are left out.
	 */
	private Map<DeviceID, String> getDeviceNames() {
		// Built once, so later changes to the device list preference in filters are not seen by
		// this object.
		if (null != deviceNames) {
			return deviceNames;
		}
		// Insertion order keeps the order of the device list, so iterators and getDeviceIDList
		// follow it.
		deviceNames = new LinkedHashMap<DeviceID, String>();
		final Object devices = filters.get(ActionConstants.FIELD_DEVICE_FILTER_DEVICES);
		// A missing or non-string device list gives no devices.
		if (devices instanceof String) {
			for (String deviceName : ((String) devices).split(",")) {
				deviceName = deviceName.trim();
				// Blank entries from "a,,b" or a trailing comma are skipped; names are trimmed
				// before lookup and storage.
				if (deviceName.isEmpty()) {
					continue;
				}
				try {
					final long deviceId = UserCacheManager.getInstance().getDeviceIdCached(loginName, accountId, deviceName);
					if (UserCacheManager.INVALID_DEVICE_ID != deviceId) {
						deviceNames.put(new DeviceID(deviceId), deviceName);
					}
				} catch (PersistenceException e) {
					if (XLog.isLoggable(XLog.WARNING)) {
						XLog.zIMPLwarning("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getDeviceNames", 111, 0,
								"Unable to get the device ID of " + deviceName + " for " + loginName + ", so its filters are not applied", e);
					}
				}
			}
		}
		return deviceNames;
	}

	/**
	 * Copies the filter preferences ("!sync_SyncFilter..." keys) of one device into the filters of
	 * all devices, renamed with the device name.
	 */
	public static void addDeviceFilterToProperties(Map<String, Object> allDeviceFilters, String deviceName, Map<String, Object> devicePreferences) {
		if (null == devicePreferences) {
			return;
		}
		for (Map.Entry<String, Object> entry : devicePreferences.entrySet()) {
			final String key = entry.getKey();
			// Only keys under the prefix with a non-null value are copied; e.g. FILTER_PREFIX +
			// "EMail" of device "Phone" becomes FILTER_PREFIX + "PhoneEMail". An existing entry of
			// that name is overwritten.
			if (null != key && key.startsWith(FILTER_PREFIX) && null != entry.getValue()) {
				allDeviceFilters.put(FILTER_PREFIX + deviceName + key.substring(FILTER_PREFIX.length()), entry.getValue());
			}
		}
	}

	public int getNumberOfDevices() {
		return getDeviceNames().size();
	}

	public Iterator<DeviceID> deviceIterator() {
		return getDeviceNames().keySet().iterator();
	}

	public List<DeviceID> getDeviceIDList() {
		return new ArrayList<DeviceID>(getDeviceNames().keySet());
	}

	/**
	 * The name of one of the user's devices; devices not in the filters are looked up.
	 */
	public String getDeviceNameFromDeviceID(DeviceID deviceID) {
		String deviceName = getDeviceNames().get(deviceID);
		// Names looked up here are not added to deviceNames, so each call looks them up again; a
		// failure gives null.
		if (null == deviceName && null != deviceID) {
			try {
				deviceName = UserCacheManager.getInstance().getDeviceNameCached(loginName, accountId, deviceID.getValue());
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.WARNING)) {
					XLog.zIMPLwarning("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getDeviceNameFromDeviceID", 152, 0, e);
				}
			}
		}
		return deviceName;
	}

	/**
	 * The ID of one of the user's devices by name; null for a name not in the filters.
	 */
	public DeviceID getDeviceIDFromDeviceName(String deviceName) {
		for (Map.Entry<DeviceID, String> entry : getDeviceNames().entrySet()) {
			// Exact, case-sensitive match against the trimmed names; a null name never matches.
			if (entry.getValue().equals(deviceName)) {
				return entry.getKey();
			}
		}
		return null;
	}

	/**
	 * True if the device syncs by ActiveSync: its sync protocol preference is anything but SyncML,
	 * or, without that preference, its device type is an ActiveSync one.
	 */
	public boolean isActiveSyncDevice(String deviceName) {
		final Object protocol = filters.get(FILTER_PREFIX + deviceName + "Protocol");
		if (protocol instanceof String) {
			// Any string other than the SyncML name counts as ActiveSync, an empty one included.
			return !ActionConstants.SyncProtocol.SYNCML.toString().equals(protocol);
		}
		try {
			final DeviceType deviceType = UserCacheManager.getInstance().getDeviceTypeCached(loginName, accountId, deviceName);
			return null != deviceType && deviceType.isActiveSyncDevice();
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.TSS.Filters", "DeviceFilters", "isActiveSyncDevice", 172, 0, e);
			}
			// A failed lookup counts as not ActiveSync.
			return false;
		}
	}

	public boolean isActiveSyncDevice(DeviceID deviceID) {
		return isActiveSyncDevice(getDeviceNameFromDeviceID(deviceID));
	}

	/**
	 * The device's filter for the type ("" for none). With getAFSValue, the type's AFS filter is
	 * given when the device has one.
	 */
	public String getFilterString(String deviceName, String typeName, boolean getAFSValue) {
		if (getAFSValue) {
			final Object afsFilter = filters.get(FILTER_PREFIX + deviceName + typeName + "AFS");
			// An empty AFS filter falls back to the plain filter.
			if (afsFilter instanceof String && !((String) afsFilter).isEmpty()) {
				return (String) afsFilter;
			}
		}
		final Object filter = filters.get(FILTER_PREFIX + deviceName + typeName);
		return filter instanceof String ? (String) filter : "";
	}

	/**
	 * The parsed filter of getFilterString, cleaned of any earlier evaluation; null for no filter
	 * or one that cannot be parsed.
	 */
	public FilterNode getFilterNode(String deviceName, String typeName, boolean getAFSValue) {
		final String filter = getFilterString(deviceName, typeName, getAFSValue);
		// The key holds the filter text, e.g. "Phone/EMailAFS/receiveddate>=last:7:days", so a
		// filter changed by updateRelativeFilter is parsed anew; entries for earlier texts stay in
		// the map.
		final String key = deviceName + '/' + typeName + (getAFSValue ? "AFS" : "") + '/' + filter;
		FilterNode node = filterNodes.get(key);
		if (null == node) {
			node = FilterCacheEngine.parseFilter(filter);
			// Filters that give no tree are not cached and are parsed again on each call.
			if (null == node) {
				return null;
			}
			filterNodes.put(key, node);
		}
		// All callers with the same key share one tree, so getting it again clears any evaluation
		// under way on it.
		node.clean();
		return node;
	}

	public FilterNode getFilterNode(DeviceID deviceID, String typeName, boolean getAFSValue) {
		return getFilterNode(getDeviceNameFromDeviceID(deviceID), typeName, getAFSValue);
	}

	/**
	 * Sets the relative date clause of the device's mail, calendar or notebook filter
	 * ("receiveddate", "startdate" or "modtime" &gt;= last:N:days) to the given days, adding it if
	 * missing; negative days remove it. The other clauses stay. With isAFSValue the type's AFS
	 * filter is set, starting from the filter in use.
	 *
	 * @return true if the filter changed
	 */
	public boolean updateRelativeFilter(String deviceName, int filterDays, String typeName, boolean isAFSValue) {
		final String field;
		if ("EMail".equals(typeName)) {
			field = "receiveddate";
		} else if ("Event".equals(typeName)) {
			field = "startdate";
		} else if ("Note".equals(typeName)) {
			field = "modtime";
		} else {
			// Only EMail, Event and Note have a relative clause; other types are left as they are.
			return false;
		}

		final String oldFilter = getFilterString(deviceName, typeName, isAFSValue);
		// Matches the first clause of the field in any case and spacing, e.g. "ReceivedDate >=
		// last : 30 : day".
		final Matcher matcher = Pattern.compile(field + "\\s*>=\\s*last\\s*:\\s*\\d+\\s*:\\s*days?", Pattern.CASE_INSENSITIVE).matcher(oldFilter);
		String newFilter;
		if (filterDays < 0) {
			newFilter = matcher.find() ? removeClause(oldFilter, matcher.start(), matcher.end()) : oldFilter;
		} else {
			// The clause is always written in this spelling, e.g. "startdate>=last:14:days" for 14
			// days.
			final String clause = field + ">=last:" + filterDays + ":days";
			if (matcher.find()) {
				newFilter = oldFilter.substring(0, matcher.start()) + clause + oldFilter.substring(matcher.end());
			} else if (oldFilter.isEmpty()) {
				newFilter = clause;
			} else if (oldFilter.regionMatches(true, 0, "AND[", 0, 4) && oldFilter.endsWith("]")) {
				newFilter = "AND[" + clause + "," + oldFilter.substring(4);
			} else {
				newFilter = "AND[" + clause + "," + oldFilter + "]";
			}
		}

		// The same text, e.g. the same days in the same spelling, writes nothing and logs nothing.
		if (newFilter.equals(oldFilter)) {
			return false;
		}
		// With isAFSValue this writes the AFS key even when the text came from the plain filter,
		// so the AFS filter starts as a copy of it.
		filters.put(FILTER_PREFIX + deviceName + typeName + (isAFSValue ? "AFS" : ""), newFilter);
		if (XLog.isLoggable(XLog.FINE)) {
			XLog.zIMPLfine("com.pelrara.sync.TSS.Filters", "DeviceFilters", "updateRelativeFilter", 261, 0,
					"Filter of " + deviceName + " for " + typeName + (isAFSValue ? " (AFS)" : "") + " changed from \"" + oldFilter + "\" to \"" + newFilter + "\"");
		}
		return true;
	}

	/**
	 * Removes the clause between start and end with its comma; an AND or OR left with one clause
	 * becomes that clause.
	 */
	private static String removeClause(String filter, int start, int end) {
		// The clause is the whole filter, so nothing is left.
		if (0 == start && filter.length() == end) {
			return "";
		}
		// The comma before is taken first: removing x from "AND[a,x,b]" gives "AND[a,b]"; a first
		// clause takes the comma after it.
		if (start > 0 && ',' == filter.charAt(start - 1)) {
			start--;
		} else if (end < filter.length() && ',' == filter.charAt(end)) {
			end++;
		}
		String result = filter.substring(0, start) + filter.substring(end);
		final int indexBracket = result.indexOf('[');
		// Only a filter with an operator before its first '[' and ending in ']' is checked for
		// unwrapping.
		if (indexBracket > 0 && result.endsWith("]")) {
			final String inner = result.substring(indexBracket + 1, result.length() - 1);
			int depth = 0;
			boolean single = true;
			// Only commas outside nested brackets count, so "AND[OR[a,b]]" has a single clause.
			for (int i = 0; i < inner.length() && single; i++) {
				final char c = inner.charAt(i);
				if ('[' == c) {
					depth++;
				} else if (']' == c) {
					depth--;
				} else if (',' == c && 0 == depth) {
					single = false;
				}
			}
			if (single) {
				// E.g. "AND[x,b]" without x is "AND[b]", which becomes "b".
				result = inner.trim();
			}
		}
		return result;
	}

	/**
	 * Renames a device in the old filters, for a device that changed its ID.
	 */
	public void renameDevice(String oldDeviceName, String newDeviceName) {
		final Map<String, String> old = getOldFilters();
		final String prefix = oldDeviceName + '/';
		boolean changed = false;
		// Iterates a copy of the keys, as the loop removes and adds entries.
		for (String key : new ArrayList<String>(old.keySet())) {
			if (key.startsWith(prefix)) {
				// An existing entry under the new name is overwritten.
				old.put(newDeviceName + '/' + key.substring(prefix.length()), old.remove(key));
				changed = true;
			}
		}
		if (changed) {
			saveOldFilters();
		}
	}

	/**
	 * The old filter of the device for the type, "" if none was applied yet.
	 */
	public String getOldFilter(String deviceName, String typeName, boolean getAFSValue) {
		final String oldFilter = getOldFilters().get(oldFilterKey(deviceName, typeName, getAFSValue));
		return null == oldFilter ? "" : oldFilter;
	}

	public void setOldFilter(String deviceName, String typeName, String oldFilter, boolean isAFSValue) {
		// Changes only the loaded map; saveOldFilters stores it.
		getOldFilters().put(oldFilterKey(deviceName, typeName, isAFSValue), oldFilter);
	}

	protected static String oldFilterKey(String deviceName, String typeName, boolean isAFSValue) {
		// E.g. "Phone/EventAFS" for the AFS value of the Event filter of device "Phone".
		return deviceName + '/' + typeName + (isAFSValue ? "AFS" : "");
	}

	/**
	 * The old filters of the account, read from the user cache when it holds this account's or
	 * else from the database.
	 */
	protected Map<String, String> getOldFilters() {
		if (null != oldFilters) {
			return oldFilters;
		}
		try {
			final Map<String, String> cached = UserCacheManager.getInstance().getOldFilters(loginName);
			// The cached map is used only if the cache holds this same account for the login; it
			// is copied so changes here leave the cache as it is until saved.
			if (null != cached && accountId == UserCacheManager.getInstance().getAccountId(loginName)) {
				oldFilters = new HashMap<String, String>(cached);
				return oldFilters;
			}
			oldFilters = new HashMap<String, String>();
			final SelectFilterList.ResultRow rr = SelectFilterList.getOneRow(accountId);
			// No row or empty data gives an empty map, which is cached like any other.
			if (null != rr && null != rr.filterData && rr.filterData.length > 0) {
				final Properties props = new Properties();
				props.load(new ByteArrayInputStream(rr.filterData));
				for (String key : props.stringPropertyNames()) {
					oldFilters.put(key, props.getProperty(key));
				}
			}
			UserCacheManager.getInstance().cacheOldFilters(loginName, new HashMap<String, String>(oldFilters));
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getOldFilters", 366, 0,
						"Unable to read the old filters of account " + accountId + ", so they count as not applied", e);
			}
			// On a read error the filters count as none for the life of this object and are not
			// put in the user cache.
			oldFilters = new HashMap<String, String>();
		} catch (IOException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getOldFilters", 371, 0,
						"The old filters of account " + accountId + " cannot be read, so they count as not applied", e);
			}
			oldFilters = new HashMap<String, String>();
		}
		return oldFilters;
	}

	/**
	 * Stores the old filters of the account (as properties text in TS_FILTERS.FILTER_LIST) and
	 * caches them for the user. A failure is logged, and the filters are processed again on the
	 * next sync.
	 */
	public void saveOldFilters() {
		final Map<String, String> old = getOldFilters();
		try {
			final Properties props = new Properties();
			props.putAll(old);
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			props.store(bos, null);
			final byte[] data = bos.toByteArray();
			// Update first; no row updated means the account has none yet, so one is inserted.
			if (0 == UpdateFilterData.execute(data, accountId)) {
				InsertFilterData.execute(accountId, data);
			}
			// The cache is updated only after the database write succeeded.
			UserCacheManager.getInstance().cacheOldFilters(loginName, new HashMap<String, String>(old));
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Filters", "DeviceFilters", "saveOldFilters", 397, 0,
						"Unable to save the old filters of account " + accountId, e);
			}
		} catch (IOException e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Filters", "DeviceFilters", "saveOldFilters", 402, 0, e);
			}
		}
	}

	/**
	 * The earliest start (GMT seconds) of the devices' old filters for the type, each bounded as at
	 * the date it was applied on: Long.MIN_VALUE if one of them has no start limit, Long.MAX_VALUE
	 * if no device has applied a filter for the type yet.
	 */
	public long getMinStartBoundOfOldFilters(SessionInfo sessionInfo, String typeName, Calendar cal, boolean getAFSValue) {
		long minStart = Long.MAX_VALUE;
		for (String deviceName : getDeviceNames().values()) {
			final String oldFilter = getOldFilter(deviceName, typeName, getAFSValue);
			// Devices with no applied filter are skipped; if all are, the result stays
			// Long.MAX_VALUE.
			if (oldFilter.isEmpty()) {
				continue;
			}
			// Cloned, so the caller's calendar is not moved.
			final Calendar calApplied = (Calendar) cal.clone();
			final String filterDate = FilterCacheEngine.getFilterDate(oldFilter);
			if (!filterDate.isEmpty()) {
				try {
					// Read in the calendar's zone; only year, month and day are taken, the time of
					// day stays that of cal.
					final SimpleDateFormat formatter = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
					formatter.setTimeZone(cal.getTimeZone());
					final Calendar calDate = (Calendar) cal.clone();
					calDate.setTime(formatter.parse(filterDate));
					calApplied.set(calDate.get(Calendar.YEAR), calDate.get(Calendar.MONTH), calDate.get(Calendar.DAY_OF_MONTH));
				} catch (java.text.ParseException e) {
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getMinStartBoundOfOldFilters", 430, 0,
								"Old filter date " + filterDate + " cannot be read, so the current date is used", e);
					}
				}
			}
			final FilterCacheEngine.Bounds bounds = FilterCacheEngine.getBoundsForFilter(
					FilterCacheEngine.parseFilter(FilterCacheEngine.getFilterString(oldFilter)), calApplied, sessionInfo);
			if (null == bounds) {
				// One device without start limit makes the whole result unlimited, so the loop
				// stops.
				return Long.MIN_VALUE;
			}
			minStart = Math.min(minStart, bounds.startBoundGmt);
		}
		return minStart;
	}

	/**
	 * getMinStartBoundOfOldFilters for people: "unlimited", "not applied yet", or the number of
	 * days back from the calendar's time with the start date.
	 */
	public String getMinStartOldFilterFriendlyFormat(SessionInfo sessionInfo, String typeName, Calendar cal, boolean getAFSValue) {
		final long minStart = getMinStartBoundOfOldFilters(sessionInfo, typeName, cal, getAFSValue);
		if (Long.MIN_VALUE == minStart) {
			return "unlimited";
		}
		if (Long.MAX_VALUE == minStart) {
			return "not applied yet";
		}
		// minStart is in seconds; e.g. a start 30.5 days before cal gives 30, as the division
		// truncates.
		final long days = (cal.getTimeInMillis() - minStart * 1000L) / 86400000L;
		return days + " days (since " + new Date(minStart * 1000L) + ")";
	}

	/**
	 * The start (GMT seconds) before which no device wants items of the type: the earliest start
	 * bound of the devices' filters, adjusted for their sync time limits. 0 (no reaping) when a
	 * device has no start limit for the type or there is no device.
	 */
	public long getReaperValue(int infoType, SessionInfo sessionInfo, Calendar cal, boolean getAFSValue) {
		final String typeName = ActionConstants.infoTypeToString(infoType);
		// Stays Long.MAX_VALUE with no devices and is turned into 0 below.
		long reaperValue = Long.MAX_VALUE;
		for (String deviceName : getDeviceNames().values()) {
			final FilterNode node = getFilterNode(deviceName, typeName, getAFSValue);
			FilterCacheEngine.Bounds bounds = FilterCacheEngine.getBoundsForFilter(node, cal, sessionInfo);
			bounds = getBoundsAdjustedForDeviceSyncTimeLimits(bounds, infoType, sessionInfo, deviceName, loginName, node);
			if (null == bounds) {
				// One device without start limit stops all reaping.
				return 0L;
			}
			reaperValue = Math.min(reaperValue, bounds.startBoundGmt);
		}
		return Long.MAX_VALUE == reaperValue ? 0L : reaperValue;
	}

	/**
	 * The offset (seconds) added to the current time before a user's filter periods are computed,
	 * so that the filters of all users do not move on at the same moment. With the feature on, each
	 * user gets a fixed offset in NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_BEGIN..END, spread by the hash
	 * of the login name; otherwise 0.
	 */
	public static long getDeviceFilterTimeOffsetForUser(String loginName) {
		// A null login or the feature off gives no offset.
		if (null == loginName || !Gatekeeper.DEVICE_FILTER_TIME_OFFSET_RANGE.isFeatureEnabled(loginName)) {
			return 0L;
		}
		final long begin = Configuration.NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_BEGIN.getLong();
		final long end = Configuration.NTS_DEVICE_FILTER_TIME_OFFSET_RANGE_END.getLong();
		if (end <= begin) {
			// An empty or inverted range gives begin to every user.
			return begin;
		}
		// Both ends are included, and floorMod keeps the remainder non-negative for a negative
		// hash. E.g. begin 0, end 3599 gives 0..3599, the same for a login on every call.
		return begin + Math.floorMod(Murmur2.hash64(loginName), end - begin + 1);
	}

	/**
	 * Applies the device sync time limits to the bounds of a device's mail (-26) or calendar (-3)
	 * filter: with the limit on for the device's kind (IMSMO for Outlook, mobile for the others),
	 * items older than the limit's days are not synced, unless the device's profile records an
	 * earlier time data has been kept since (its DeviceSyncTimeLimit preference, in milliseconds;
	 * -1 or empty for none, 0 for no limit). A filter without start (null bounds) gets the limit as
	 * its start. Other types and devices without the limit keep their bounds.
	 */
	public static FilterCacheEngine.Bounds getBoundsAdjustedForDeviceSyncTimeLimits(FilterCacheEngine.Bounds bds, int pimType,
			SessionInfo sessionInfo, String deviceName, String userName, FilterNode filterNode) {
		if (ActionConstants.FIELD_TYPE_EVENT_ID != pimType && ActionConstants.FIELD_TYPE_EMAIL_ID != pimType) {
			// Other types keep their bounds unchanged, null included.
			return bds;
		}
		boolean isOutlook = false;
		try {
			final DeviceType deviceType = UserCacheManager.getInstance().getDeviceTypeCached(userName, -1L, deviceName);
			isOutlook = null != deviceType && deviceType.isOutlookDevice();
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getBoundsAdjustedForDeviceSyncTimeLimits", 515, 0, e);
			}
		}
		final Gatekeeper feature;
		final Configuration days;
		final String limitKey;
		if (ActionConstants.FIELD_TYPE_EVENT_ID == pimType) {
			feature = isOutlook ? Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO : Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE;
			days = isOutlook ? Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS : Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS;
			limitKey = DevProfileConstants.DeviceSyncTimeLimitCal[0];
		} else {
			feature = isOutlook ? Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO : Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE;
			days = isOutlook ? Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS : Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS;
			limitKey = DevProfileConstants.DeviceSyncTimeLimitEmail[0];
		}
		if (!feature.isFeatureEnabled(userName) || 0 >= days.getInt()) {
			// Feature off or zero or negative days: bounds unchanged.
			return bds;
		}

		final Calendar cal = sessionInfo.getCalendar();
		cal.add(Calendar.DAY_OF_YEAR, -days.getInt());
		// E.g. 30 days gives the start of the day 30 days before the session calendar's time.
		long limitTime = DateUtil.getThisDayStart(cal).getTime();
		final String keptSince = sessionInfo.getDevicePreference(deviceName, limitKey);
		// Null, empty or "-1" means no kept-since time, and the computed limit alone applies.
		if (null != keptSince && !keptSince.isEmpty() && !"-1".equals(keptSince)) {
			try {
				final long keptSinceTime = Long.parseLong(keptSince);
				if (0L == keptSinceTime) {
					// 0 means no limit: the bounds stay as they are, null (no start) included.
					return bds;
				}
				// The earlier time wins, so data kept since before the limit stays synced.
				limitTime = Math.min(limitTime, keptSinceTime);
			} catch (NumberFormatException e) {
				// An unparseable value is ignored and the computed limit applies.
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getBoundsAdjustedForDeviceSyncTimeLimits", 546, 0,
							"Invalid " + limitKey + " of " + keptSince + " for device " + deviceName + ", so it is ignored");
				}
			}
		}

		final long limitGmt = limitTime / 1000L;
		if (null == bds) {
			// No start of its own: the limit becomes the start and the end is open.
			return new FilterCacheEngine.Bounds(limitGmt, FOREVER_GMT, "DeviceSyncTimeLimit");
		}
		if (bds.startBoundGmt >= limitGmt) {
			// A start already at or after the limit is left unchanged.
			return bds;
		}
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.Filters", "DeviceFilters", "getBoundsAdjustedForDeviceSyncTimeLimits", 559, 0,
					"Start of " + bds + " for device " + deviceName + " of " + userName + " raised to the sync time limit "
					+ new Date(limitTime) + "; filter " + filterNode);
		}
		// The end is kept; only the start is raised.
		return new FilterCacheEngine.Bounds(limitGmt, bds.endBoundGmt, bds.exprValue + "AND" + "DeviceSyncTimeLimit");
	}
}
