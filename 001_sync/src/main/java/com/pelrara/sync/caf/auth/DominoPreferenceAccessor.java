/*
 * Builds and caches per-user sync preferences for a Domino-backed sync server. getNTSPreferences
 * either returns a cached NTSPreferences from UserCacheManager, or reads each device's profile
 * through DominoDeviceProfileAccess and turns every profile map into a device preference map of
 * filter strings and flags. For each device, getDevicePreference first lets applyAdminMaxLimits
 * cap the day limits, using getAdminDefinedLimit and the static exception group list filled by the
 * constructor. It then writes email, calendar, task, contact, note, attachment and adaptive filter
 * sync (AFS) email filters. The per-device maps are merged into user-level limits, a combined
 * device filter map and a shared static URI mapping, then wrapped in NTSPreferences and cached
 * when allowed; the profile access gate must be open while profiles are read and is closed in a
 * finally block.
 */
package com.pelrara.sync.caf.auth;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSManager;
import com.pelrara.sync.TSS.AdaptiveFilterSync.AFSState;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISManager;
import com.pelrara.sync.TSS.AdaptiveInitialSync.AISState;
import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.CAFNestedException;
import com.pelrara.sync.caf.MalformedURIException;
import com.pelrara.sync.caf.URI;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.dca.events.TimeZoneUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DefaultSettings;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.Gatekeeper;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements PreferenceAccessor with no instance fields of its own; the only shared state is the
 * static URI map and the static exception group list.
 */
public class DominoPreferenceAccessor implements PreferenceAccessor {

	/**
	 * Suffix joined to a numeric prefix to form the limit keys below, e.g. Integer.toString(-26)
	 * followed by it gives "-26limit". These keys hold day counts as strings in both the device
	 * and the user preference maps.
	 */
	public static final String LIMIT = "limit";

	public static final String CONTACTLIMIT_STRING = Integer.toString(-2)+LIMIT;

	public static final String EVENTLIMIT_STRING = Integer.toString(-3)+LIMIT;

	public static final String NOTELIMIT_STRING = Integer.toString(-5)+LIMIT;

	public static final String EMAILLIMIT_STRING = Integer.toString(-26)+LIMIT;

	public static final String TASKLIMIT_STRING = Integer.toString(-4)+LIMIT;

	/**
	 * Stored under a limit key when the matching filter is disabled; updateUserLimits treats this
	 * value as wider than any day count.
	 */
	public static final String NOLIMIT = "-1";

	/**
	 * Built lazily by getUriMapping on its first call and then returned to every instance and
	 * every user.
	 */
	private static Map<String, SyncURIMapping> uriMapping = null;

	/**
	 * Holds lowercased group names from configuration. A user whose names list contains any of
	 * them gets the alternate limits in getAdminDefinedLimit. The list is filled under its own
	 * lock in the constructor.
	 */
	private static final Collection<String> exceptionList = new ArrayList<String>();

	/**
	 * Each construction reads the comma-separated group setting again and appends its entries to
	 * the static list rather than replacing it. A null or empty setting adds nothing; if the list
	 * stays empty, getAdminDefinedLimit skips the group check entirely.
	 */
	public DominoPreferenceAccessor() {

		synchronized(exceptionList){

			final String exceptions = Configuration.NTS_USER_ALTERNATE_LIMIT_GROUP.getString();

			if(exceptions != null && !exceptions.isEmpty()){
				// Lowercasing with the English locale matches the lowercasing of the user's names
				// in getAdminDefinedLimit, so membership ignores case. For example, "Admins,
				// Sales" yields "admins" and, after trim, "sales".
				final StringTokenizer st = new StringTokenizer(exceptions.toLowerCase(Locale.ENGLISH), ",");
				while(st.hasMoreTokens()){
					exceptionList.add(st.nextToken().trim());
				}
			}
		}

	}

	@Override
	public void shutdown() {
		// nothing to do
	}

	/**
	 * Returns preferences for the user in info and fills info.appsToSync on every successful
	 * return. With isCheckUserCache true, a cached object is reused when it already covers the
	 * requested device and, for a "primesync" request, all push devices, with no adaptive sync
	 * work pending. Otherwise every device profile is read, the result is rebuilt and, when
	 * conditions allow, stored in the cache.
	 */
	@Override
	public NTSPreferences getNTSPreferences(ValidateLoginInfo info, boolean isCheckUserCache) throws CAFException {
		Map<String, SyncURIMapping> uri = null;
		Map<String, Object> userPref = null;
		Map<String, Object> allDeviceFilters = null;		
		// Keyed by device name; each value is the map getDevicePreference built from that device's
		// profile.
		final Map<String, Map<String, Object>> devicePropList = new ConcurrentHashMap<String, Map<String, Object>>();

		final String loginName = info.userId;
		final String deviceName = info.device;

		// Cleared when info has no usable account id. A result built from such info is still
		// returned but is never stored in UserCacheManager.
		boolean validLoginInfo = true;

		NTSPreferences prefs = null;

		if(isCheckUserCache) {
			prefs = UserCacheManager.getInstance().getPreferences(loginName, true);
		}

		if(null != prefs) {

			//	This part of the logic provides the per user preference caching.
			//	The cached preferences come from the UserCacheManager.
			//	When the user has added a new device, the cached preferences
			//	are not used.  So, here we check to see if the devices that we
			//	are syncing with are already in the cache.  If they aren't, we
			//	don't take the cached properties, but will repopulate the cache here.
			boolean useCached = true;
			// A "primesync" request covers every registered device, so the cache is trusted only
			// if it was built for at least all devices ListenerStore now lists. For example,
			// cached {A} with push devices {A,B} forces a rebuild.
			if("primesync".equals(deviceName)) {		// sync primary device, use all devices
				final Set<String> cachedDevices = prefs.getDevices();
				final Set<String> pushDevices = ListenerStore.getInstance().getDevices(info.userId);
				if(!cachedDevices.containsAll(pushDevices)) {
					if (XLog.isLoggable(XLog.FINEST)) {
						XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 154, 0,
								"New device detected - cache will not be used.  Old devices(" + cachedDevices + "), " +
								"current devices(" + pushDevices + ")");
					}
					useCached = false;
				}
				// AFS BEGIN

				// Don't use the cached preferences while AIS is not complete or while a device
				// is being promoted, since the AFS filters may need to be updated.
				if(useCached && !pushDevices.isEmpty() && Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(info.userId)) {
					try {
						final long accountId = UserCacheManager.getInstance().getAccountId(info.userId);
						// When the account id lookup gives -1, both adaptive loops are skipped and
						// the cache stays usable.
						if(-1 != accountId){
							final TSSAccountID tssAccountId = new TSSAccountID(accountId);

							// Loop through all the pim types supported by AFS.
							// If AIS is not in NORMAL_STATE for any of them, the AFS filter
							// may need to be primed here.
							for(final Integer i : AFSManager.getInstance().getListPimTypes()) {
								final int pimType = i.intValue();
								if(AISState.NORMAL_STATE == AISManager.getInstance().getState(tssAccountId, info.userId, pimType)) {
									continue;
								}
								else {
									if(XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 172, 0,
												"AIS is enabled and state is not NORMAL for pimType " +
												pimType + " (" + AISManager.translatedApplicationNameFromPimType(pimType, Locale.ENGLISH) + "), " +
												"so we can't use cached preferences because the AFS filters may need to be updated.");
									}
									useCached = false;
									break;
								}
							}

							if(useCached) {
								// Check whether any device is being promoted.
								deviceNameLoop:
									for (final Iterator<String> iterDeviceName = pushDevices.iterator(); useCached && iterDeviceName.hasNext(); ) {
										final String _deviceName = iterDeviceName.next();

										final long deviceId = UserCacheManager.getInstance().getDeviceIdCached(info.userId, accountId, _deviceName);
										// A device whose cached id lookup gives -2 cannot have its
										// AFS state read, so it is passed over rather than
										// rejecting the cache.
										if(-2 == deviceId) {
											// no device id is known for this device
											continue;
										}

										for(final Integer i : AFSManager.getInstance().getListPimTypes()) {
											final int pimType = i.intValue();
											if(AFSState.PROMOTE_NEXT_PS_STATE == AFSManager.getInstance().getState(tssAccountId, info.userId, deviceId, pimType)){
												if (XLog.isLoggable(XLog.FINEST)) {
													XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 195, 0,
															"At least device " + _deviceName + " is " +
															"being adaptive filter sync promoted for pimType " + pimType + " (" +
															AISManager.translatedApplicationNameFromPimType(pimType, Locale.ENGLISH) + "), " +
															"so we can't use cached preferences because the AFS filters may need to be updated.");
												}
												// we already have at least one device that is promoting,
												// we don't want to use the cache
												useCached = false;
												break deviceNameLoop;
											}
										}												
									}							 							
							}
						}
					} catch (Exception e) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 210, 0,
									"Error trying to check adaptive filter sync state, so we can't use cached preferences.", e);
						}
						useCached = false;
					}					
				}
				// AFS END
			}

			// Even after every check passes, the cache is used only if it already has an entry for
			// the requested device name. A non-primesync device missing from the cache therefore
			// falls through to a full rebuild.
			if(useCached && prefs.getDevicePreference(deviceName) != null) {
				prefs.getAppsToSync(info.appsToSync);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 220, 0,
							"Returning cached preferences for device " + deviceName + ", apps=" + info.appsToSync);
				}
				return prefs;
			}
		}


		// Account ids of 0 or below still let preferences be built and returned. Only the caching
		// step is suppressed.
		if(info.accountId < 1) {
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 230, 0,
						"Invalid ValidateLoginInfo object - will not cache this result.  vli=" + info);  
			}
			validLoginInfo = false;  // do not cache the returned PrefObj in UserCacheManager.
		}

		String serverName = info.dbInfo.getServer();

		String userDbname = info.dbInfo.getPath();

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 237, 0,
					"Preference cache miss - deviceId=" + deviceName + ", serverName=" + serverName + ", userDbname=" + userDbname);  
		}
		// Snapshot taken before any profile is read. It is compared with the value after building,
		// so default settings that changed mid-build keep the result out of the cache.
		final String lastModifiedDefaultSettings = DefaultSettings.getInstance().getLastModified();

		// One profile accessor per call, built on the caller's database info. Besides reading
		// profiles, it also removes an invalid alerts field further down.
		final DominoDeviceProfileAccess dpa = new DominoDeviceProfileAccess(info.dbInfo);

		boolean clearAccessGate = false;
		try {

			final Set<String> deviceSet = ListenerStore.getInstance().getDevices(loginName);
			Map<String, Map<String, Object>> allPrefs = null;


			// For primesync, a null or empty set leaves nothing to build, so a CAFException ends
			// the call. For any other device name, the requested device is added when missing, so
			// its profile is read even before ListenerStore knows the device.
			if("primesync".equals(deviceName)) {	// sync primary device, use all devices
				if (deviceSet == null || deviceSet.isEmpty()){
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 259, 0,
								"empty deviceSet for user " + loginName );
					}
					throw new CAFException("empty deviceSet for user " + loginName );	// no registered devices
				}
			}
			else if(deviceSet.isEmpty() || !deviceSet.contains(deviceName)) {
				deviceSet.add(deviceName);
			}

			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 270, 0,
						"deviceSet(" + (null == deviceSet ? 0 : deviceSet.size()) + ")=" + deviceSet);
			}

			dpa.accessGate();	// must be set before getAllDeviceFilters
			// Recording that the gate is open lets the finally block close it only when it was
			// actually opened, including when getAllDeviceFilters or a later step throws. The flag
			// is also passed to removeBadField.
			clearAccessGate = true;

			allPrefs = dpa.getAllDeviceFilters(loginName, info.deviceType, deviceSet, serverName, userDbname, info.syncProtocolType, true);
			final Iterator<String> it = allPrefs.keySet().iterator();

			while (it.hasNext()){
				final String devName = it.next();
				// User-level preferences come from whichever device the map yields first. Later
				// devices only widen its email, event and note limits through updateUserLimits.
				if (userPref == null){
					userPref = getUserPreferences(allPrefs.get(devName));
				}

				// call getDevicePreference() to get the default device preferences
				final Map<String, Object> pref = getDevicePreference(allPrefs.get(devName), info.dbInfo.getTravelerUser(), new TSSAccountID(info.accountId), devName);
				if (pref != null) {
					devicePropList.put(devName, pref);

					// keep the widest email, calendar and note limits at user level
					updateUserLimits (userPref, pref, DominoPreferenceAccessor.EMAILLIMIT_STRING);
					updateUserLimits (userPref, pref, DominoPreferenceAccessor.EVENTLIMIT_STRING);
					updateUserLimits (userPref, pref, DominoPreferenceAccessor.NOTELIMIT_STRING);
					// Runs after the limit merge so each device map also carries an ignore list
					// whenever that profile locks the app selection.
					updateLockedApps(allPrefs.get(devName), pref);
				}
				else {
					if(XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 305, 0,
								"null preferences object for device " + devName + " and user " + loginName );
					}
					throw new CAFException("null preferences object for device " + devName + " and user " + loginName );
				}
			}

			// Combines all device maps into one filter map plus a comma-joined device list; see
			// getAllDeviceFilters.
			allDeviceFilters = getAllDeviceFilters(devicePropList);

			if(null != userPref) {
				// Stored as a string beside the user-level values. It is skipped when userPref is
				// null, which happens when the profile read returned no devices.
				userPref.put("_userAccountID", String.valueOf(info.accountId));
			}

			uri = getUriMapping();                   


			// Combines the shared URI map with the per-device maps, the user map and the combined
			// filters. getAppsToSync then fills info.appsToSync on this path, just as it does on
			// the cached path.
			prefs = new NTSPreferences(uri, devicePropList, userPref, allDeviceFilters);
			prefs.getAppsToSync(info.appsToSync);

			//
			//  we cache the prefs if the validLoginInfo is true and if
			//  we are using the latest default settings
			//                 
			if (validLoginInfo && (lastModifiedDefaultSettings.equals(DefaultSettings.getInstance().getLastModified()) || "".equals(lastModifiedDefaultSettings))){
				UserCacheManager.getInstance().setPreferences(loginName, prefs);

				// if sync primary device
				if("primesync".equals(deviceName)) {
					for(String deviceNameForAlerts : allPrefs.keySet()) {
						final String val = (String)allPrefs.get(deviceNameForAlerts).get(DevProfileConstants.DeviceAlertsConfig[0]);
						try {
							if(null != val && !val.isEmpty()) {
								AlertManager.getInstance().setAlerts(info.userId, deviceNameForAlerts, XML.decode(new ByteArrayInputStream(StringUtil.safeGetBytes(val, "UTF-8"))));
							}
							else {
								AlertManager.getInstance().setAlerts(info.userId, deviceNameForAlerts, null);
							}							 
						}
						catch(Exception e){
							if (XLog.isLoggable(XLog.SEVERE)) {
								XLog.zIMPLerror("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 356, 0,
										"Alerts config " + val + " for device " + deviceNameForAlerts + " is invalid", e);
							}
							dpa.removeBadField(info.userId, deviceNameForAlerts, DevProfileConstants.DeviceAlertsConfig[0], clearAccessGate, ActionConstants.SyncProtocol.SYNCML, null);
						}									
					}
				}
			}

		}
		catch (CAFNestedException cafN) {
			if (null != cafN.getCause() && XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getNTSPreferences", 369, 0, cafN.getCause());
			}
			throw cafN;     
		}
		finally {
			if(clearAccessGate) {
				DominoDeviceProfileAccess.closeGate(info.dbInfo.getTravelerUser());
			}
		}

		return prefs;
	}

	/**
	 * Acts only when the profile's locked-settings value is a String containing the ApplsToSync
	 * key name as a substring. The app list is then translated into an ignore list under
	 * "!sync_IgnoreSyncMLDB". Non-String values leave pref untouched.
	 */
	private void updateLockedApps(Map<String, Object> allprefs, Map<String, Object> pref) {
		final Object locked = allprefs.get(DevProfileConstants.LockedSettings[0]);
		if (locked instanceof String && ((String)locked).indexOf(DevProfileConstants.ApplsToSync[0]) > -1) {
			final Object appls = allprefs.get(DevProfileConstants.ApplsToSync[0]);
			if (appls instanceof String) {
				final String val = translateAppls((String)appls);
				pref.put("!sync_IgnoreSyncMLDB", val);
			}
		}
	}

	/**
	 * Lists every application whose digit is absent from appls, joined by ITEM_DELIMITER. For
	 * example, "12" gives "Note|Contact|Task|EventTask", and "12345" gives an empty string.
	 */
	private String translateAppls(String appls) {
		if (XLog.isLoggable(XLog.FINEST)) { 
			XLog.zIMPLentering("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "translateAppls", 416, 0, appls);
		}
		final StringBuilder sb = new StringBuilder(51);

		// list every PIM application that is not to be synced, so it gets ignored
		if (appls.indexOf('5') == -1){
			sb.append("Note");
		}

		if (appls.indexOf('4') == -1){
			sb.append(ITEM_DELIMITER);
			sb.append("Contact");
		}

		if (appls.indexOf('3') == -1){
			sb.append(ITEM_DELIMITER);
			sb.append("Task");
			// EventTask is appended either here or in the next block, never both. It is added here
			// only when '2' is present and there only when '2' is absent, so it appears at most
			// once.
			if (appls.indexOf('2') != -1){
				sb.append(ITEM_DELIMITER);
				sb.append("EventTask");
			}
		}
		if (appls.indexOf('2') == -1){
			sb.append(ITEM_DELIMITER);
			sb.append("Event");
			sb.append(ITEM_DELIMITER);
			sb.append("EventTask");
		}
		if (appls.indexOf('1') == -1){
			sb.append(ITEM_DELIMITER);
			sb.append("EMail");
			sb.append(ITEM_DELIMITER);
			sb.append("Folder");
		}

		final String sbs = sb.toString();
		if (XLog.isLoggable(XLog.FINEST)) { 
			XLog.zIMPLexiting("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "translateAppls", 444, 0, sbs);
		}
		return sbs;
	}

	/**
	 * Widens the user-level value under limitKey with the device value, where "-1" counts as
	 * unlimited. For example, user "7" with device "30" gives "30", device "-1" gives "-1", and
	 * user "-1" stays "-1" whatever the device says. A missing device value changes nothing, and a
	 * missing user value takes the device value as is.
	 */
	private void updateUserLimits (Map<String, Object> userPref, Map<String, Object> devicePref, String limitKey) {

		final String devLimit = (String) devicePref.get(limitKey);
		if (devLimit != null){
			final String userLimit = (String) userPref.get(limitKey);
			if (userLimit == null) {
				userPref.put(limitKey, devLimit);
			} else {
				// Integer.parseInt throws NumberFormatException on a non-numeric value such as "".
				// Nothing in getNTSPreferences catches it, so it propagates to the caller after
				// the gate is closed.
				if ((Integer.parseInt(devLimit) == -1) || ((Integer.parseInt(userLimit) != -1) && (Integer.parseInt(devLimit) > Integer.parseInt(userLimit)))) {
					userPref.put(limitKey, devLimit);
				}
			}
		}
	}

	@Override
	public boolean isValidUser(String loginName) {
		/*
		 *  Every user name is accepted.
		 */
		return true;
	}

	/**
	 *
	 * @return a map of uri mappings
	 */
	protected Map<String,SyncURIMapping> getUriMapping() {

		// Builds a map from six collection paths, "./Contact" through "./Folder", to
		// SyncURIMapping entries that share one URI and one set of credentials.
		if(uriMapping == null){

			uriMapping = new ConcurrentHashMap<String,SyncURIMapping>();
			boolean bDoLookup=true;
			String USER="domuser";
			String URI1="http://localhost/mailfile.nsf";
			String PASSWORD="password";

			try {
				uriMapping.put("./Contact", new SyncURIMapping(new URI("http://localhost/mailfile.nsf") , USER, PASSWORD, true));
				uriMapping.put("./Event", new SyncURIMapping(new URI("http://localhost/mailfile.nsf"), USER, PASSWORD, true));
				uriMapping.put("./Task", new SyncURIMapping(new URI("http://localhost/mailfile.nsf"), USER, PASSWORD, true));
				uriMapping.put("./Note", new SyncURIMapping(new URI("http://localhost/mailfile.nsf"), USER, PASSWORD, true));
				uriMapping.put("./EMail", new SyncURIMapping(new URI("http://localhost/mailfile.nsf"), USER, PASSWORD, true));
				uriMapping.put("./Folder", new SyncURIMapping(new URI("http://localhost/mailfile.nsf"), USER, PASSWORD, true));

			} catch (MalformedURIException e) {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getUriMapping", 516, 0, e);
				}
			}
		}

		return uriMapping;
	}

	/**
	 * Set the User Preferences
	 * @param map device profile values
	 * @return a user preference map
	 */
	protected Map<String,Object> getUserPreferences(Map<String,Object> map) {
		// Builds user-level values from one device's profile map: the attachment size cap, the
		// time zone, approval settings and first-sync anchors. Each value falls back to a default
		// when the key is absent.
		final Map<String,Object> userPref = new ConcurrentHashMap<String,Object>();
		// Takes the profile's max attachment size or the configured default. The key is matched
		// case-insensitively through getPropertyWithDefault.
		String filter_size = getPropertyWithDefault(map, DevProfileConstants.MaxAttachSize[0], Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString());
		userPref.put("_adminMaxAttSize", filter_size);

		final String deviceJavaTZ = (String) map.get(DevProfileConstants.DeviceJavaTimeZone[0]);
		final String deviceTZStr = (String) map.get(DevProfileConstants.DeviceTimeZone[0]);
		final String iOSDeviceTZStr = (String) map.get(DevProfileConstants.DeviceTimeZoneIOS[0]);
		TimeZone devTZ = null;
		// The zone is chosen in order: a non-empty Java zone id, then the device's own string via
		// TimeZoneUtil, then the iOS string. TimeZone.getTimeZone returns GMT rather than null for
		// an unknown id, so a bad Java id yields GMT, not the server default.
		if(null != deviceJavaTZ && deviceJavaTZ.length() > 0){
			devTZ = TimeZone.getTimeZone(deviceJavaTZ); 
		}
		else if(null != deviceTZStr && !deviceTZStr.isEmpty()){
			devTZ = TimeZoneUtil.getDeviceTimeZone(deviceTZStr);
		}
		// else if the iOS time zone string is not empty, parse it
		else if(null != iOSDeviceTZStr && !iOSDeviceTZStr.isEmpty()){
			devTZ = TimeZoneUtil.timeZoneString2TimeZone(iOSDeviceTZStr);
		}

		if(null != devTZ) {
			userPref.put("!TimezoneID", devTZ);
		}
		else {
			// The server's default zone is used only when no source yields a zone.
			userPref.put("!TimezoneID", TimeZone.getDefault());
		}
		// The following are related to approvals
		userPref.put(DevProfileConstants.APPROVALENABLED[0],
				getPropertyWithDefault(map, DevProfileConstants.APPROVALENABLED[0], "0"));

		userPref.put(DevProfileConstants.APPROVALNUMBER[0],
				getPropertyWithDefault(map, DevProfileConstants.APPROVALNUMBER[0], "0"));
		userPref.put(DevProfileConstants.APPROVALNOTIFY[0],
				getPropertyWithDefault(map, DevProfileConstants.APPROVALNOTIFY[0], ""));

		// The following are related to First Sync
		userPref.put("FirstSyncAnchorCalendar",
				getPropertyWithDefault(map, "FirstSyncAnchorCalendar",
						"-1"));			
		userPref.put("FirstSyncAnchorMail",
				getPropertyWithDefault(map, "FirstSyncAnchorMail",
						"-1"));

		return userPref;
	}

	/**
	 * Separator between application names in the ignore list built by translateAppls.
	 */
	protected static final String ITEM_DELIMITER = "|";

	/**
	 * Separator between clauses inside an AND[...] email filter. The calendar filter joins its two
	 * clauses with a bare comma instead.
	 */
	protected static final String CLAUSE_DELIMITER = ", ";

	/**
	 *
	 * @param map device profile values
	 * @param userCN user's canonical name
	 * @param tssAccountId account of the user
	 * @param deviceName name of the device
	 * @return the device preferences
	 * @throws CAFException if the preferences could not be processed
	 */
	protected Map<String, Object> getDevicePreference(Map<String,Object> map, String userCN, TSSAccountID tssAccountId, String deviceName) throws CAFException {
		// Initialize properties

		final Map<String, Object> devicePref = new ConcurrentHashMap<String, Object>();

		// -2 marks an unknown device id. It stays -2 when tssAccountId is null or the lookup
		// throws, and the AFS blocks below then add no received-date clause.
		long deviceId = -2;
		// Kept when the cached type lookup is skipped or throws. In that case this value is the
		// one the isUnrecognizedDevice test below examines.
		DeviceType deviceType = new DeviceType(0);
		if(null != tssAccountId) {
			try {
				// Lookup failures are logged at INFO and not rethrown, so a device missing from
				// the store still gets preferences.
				deviceId = UserCacheManager.getInstance().getDeviceIdCached(userCN, tssAccountId.getValue(), deviceName);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 607, 0,
							"Could not locate the device ID for user=" + userCN + ", " +
							"accountId=" + tssAccountId.getValue() +	" and deviceName=" + deviceName, e);
				}
			}

			try {
				deviceType = UserCacheManager.getInstance().getDeviceTypeCached(userCN, tssAccountId.getValue(), deviceName);
			} catch (PersistenceException e) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 618, 0,
							"Could not locate the DeviceType for user=" + userCN + ", " +
							"accountId=" + tssAccountId.getValue() +	" and deviceName=" + deviceName, e);
				}
			}
		}

		// Every step below runs inside one try. Any exception, including NumberFormatException
		// from a non-numeric day or size value, is logged together with the whole profile map and
		// rethrown as CAFException.
		try {
			// Get the sync protocol in use so that we can filter appropriately on the server side.
			String syncProtocolString = getPropertyWithDefault(map,"devPsyncProtocol",
					ActionConstants.SyncProtocol.SYNCML.toString());
			ActionConstants.SyncProtocol syncProtocol;
			
			// Only the exact SyncML string selects SYNCML; any other value is treated as
			// ACTIVESYNC. The raw string, not the chosen enum, is stored under
			// "!sync_SyncFilterProtocol".
			if (syncProtocolString.equals(ActionConstants.SyncProtocol.SYNCML.toString()))
			{
				syncProtocol = ActionConstants.SyncProtocol.SYNCML;
			}
			else
			{
				syncProtocol = ActionConstants.SyncProtocol.ACTIVESYNC;
			}

			devicePref.put("!sync_SyncFilterProtocol", syncProtocolString);

			// Device Type Updates
			if (deviceType.isUnrecognizedDevice()){
				if (ActionConstants.SyncProtocol.SYNCML.equals(syncProtocol)){
					deviceType = new DeviceType(null, null, null, deviceName, null, 1);
				} else {
					deviceType = new DeviceType(null, null, null, deviceName, null, 2);
				}

				//  update the device type
				deviceType.updateDeviceTypeInDB(userCN, deviceName);
			}

			devicePref.put(DevProfileConstants.MamRequired[0], getPropertyWithDefault(map, DevProfileConstants.MamRequired[0], "0"));
			devicePref.put(DevProfileConstants.MamCapable[0], getPropertyWithDefault(map, DevProfileConstants.MamCapable[0], "0"));

			if (syncProtocol != ActionConstants.SyncProtocol.ACTIVESYNC) 
			// no truncation preference is passed for ActiveSync
			{
				String truncate = getPropertyWithDefault(map, DevProfileConstants.EnableTrunc[0], "");

				// pass the truncation size only when truncation is enabled and the
				// size is not one of the special values
				if ("1".equals(truncate)) {
					String truncateAmount = getPropertyWithDefault(map, DevProfileConstants.TruncationSize[0], "");
					// With isZeroValid true, "0" passes and is stored, while "", "-1" and "null"
					// in any case are dropped. For example, "2048" is stored under
					// "!sync_SyncTruncateEMail" and "-1" is not.
					if(isStringNotSpecialValues(truncateAmount, true)) {
						devicePref.put("!sync_SyncTruncateEMail", 
								truncateAmount);
					}
				}
			}
			devicePref.put("!sync_direction", "Sync");
			devicePref.put("!sync_conflict", "DeviceLoses");

			// Must run before the limit keys below are read. It may lower EmailFilter,
			// CalFilterPrevDays, CalFilterFutureDays or NotesFilter, or switch their enable flags
			// to "1", in the same map, and it writes the admin keys read back just after.
			applyAdminMaxLimits(map, userCN);

			// A disabled filter stores NOLIMIT. An enabled filter with no day value stores "", the
			// default given here, and that string later reaches updateUserLimits.
			if("1".equals(getPropertyWithDefault(map, DevProfileConstants.EnableEmailFilter[0], ""))) {
				devicePref.put(DominoPreferenceAccessor.EMAILLIMIT_STRING, getPropertyWithDefault(map, DevProfileConstants.EmailFilter[0], ""));
			}
			else
				devicePref.put(DominoPreferenceAccessor.EMAILLIMIT_STRING, NOLIMIT );
			// pass on the mail max limit if set
			String adminMaxLimit = (String) map.get("devPEmailFLimit"); // set from applyAdminMaxLimits()
			if(null != adminMaxLimit && !adminMaxLimit.isEmpty()){
				devicePref.put("devPEmailFLimit", adminMaxLimit);
			}

			if("1".equals(getPropertyWithDefault(map, DevProfileConstants.EnableCalPrevious[0], ""))) {
				devicePref.put(DominoPreferenceAccessor.EVENTLIMIT_STRING, getPropertyWithDefault(map, DevProfileConstants.CalFilterPrevDays[0], ""));
			}
			else
				devicePref.put(DominoPreferenceAccessor.EVENTLIMIT_STRING, NOLIMIT );
			// pass on the calendar max previous limit if set
			adminMaxLimit = (String) map.get("devPcalPLimit"); // set from applyAdminMaxLimits()
			if(null != adminMaxLimit && !adminMaxLimit.isEmpty()){
				devicePref.put("devPcalPLimit", adminMaxLimit);
			}
			// pass on the calendar max future limit if set
			adminMaxLimit = (String) map.get("devPcalFLimit"); // set from applyAdminMaxLimits()
			if(null != adminMaxLimit && !adminMaxLimit.isEmpty()){
				devicePref.put("devPcalFLimit", adminMaxLimit);
			}

			if("1".equals(getPropertyWithDefault(map, DevProfileConstants.EnableNotesFilter[0], ""))) {
				devicePref.put(DominoPreferenceAccessor.NOTELIMIT_STRING,     getPropertyWithDefault(map, DevProfileConstants.NotesFilter[0], ""));
			}
			else
				devicePref.put(DominoPreferenceAccessor.NOTELIMIT_STRING, NOLIMIT );
			// pass on the note max limit if set
			adminMaxLimit = (String) map.get("devPJournalLimit"); // set from applyAdminMaxLimits()
			if(null != adminMaxLimit && !adminMaxLimit.isEmpty()){
				devicePref.put("devPJournalLimit", adminMaxLimit);
			}

			// Both sync time limits default to "-1" when the profile lacks them.
			devicePref.put(DevProfileConstants.DeviceSyncTimeLimitCal[0], 
					getPropertyWithDefault(map, DevProfileConstants.DeviceSyncTimeLimitCal[0], "-1"));
			devicePref.put(DevProfileConstants.DeviceSyncTimeLimitEmail[0], 
					getPropertyWithDefault(map, DevProfileConstants.DeviceSyncTimeLimitEmail[0], "-1"));

			// Clauses are counted so the result is wrapped in AND[...] only when there are two or
			// more. For example, SyncML with priority "2" and a 14-day filter gives
			// "AND[priority=3, receiveddate>=last:14:days]", while the day filter alone gives
			// "receiveddate>=last:14:days". No key is written when no clause applies.
			int emailFilterCount = 0;
			final StringBuilder emailFilter = new StringBuilder(32);

			if(syncProtocol == ActionConstants.SyncProtocol.SYNCML){
				if(getPropertyWithDefault(map, DevProfileConstants.EmailPriorityFilter[0], "").equals("2")){
					if (emailFilterCount == 0)
					{
						emailFilter.append(DominoPreferenceAccessor.PRIORITY_EQUALS_3_KEY);
					}
					else
					{
						emailFilter.append(DominoPreferenceAccessor.CLAUSE_DELIMITER).append(DominoPreferenceAccessor.PRIORITY_EQUALS_3_KEY);
					}
					emailFilterCount++;
				}
			}
			if(getPropertyWithDefault(map, DevProfileConstants.EnableEmailFilter[0], "").equals("1")){
				if (emailFilterCount == 0)
				{
					// When the day value is missing, the configured default day count fills the
					// clause. The enable flag itself must be exactly "1".
					emailFilter.append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
					.append(getPropertyWithDefault(map, DevProfileConstants.EmailFilter[0],  Configuration.NTS_DEVP_EMAILFILTER.getString()))
					.append(DominoPreferenceAccessor.DAYS_KEY);
				}
				else
				{
					emailFilter.append(DominoPreferenceAccessor.CLAUSE_DELIMITER).append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
					.append(getPropertyWithDefault(map, DevProfileConstants.EmailFilter[0],  Configuration.NTS_DEVP_EMAILFILTER.getString()))
					.append(DominoPreferenceAccessor.DAYS_KEY);
				}
				emailFilterCount++;
			}
			if(emailFilterCount > 1) {
				emailFilter.insert(0, DominoPreferenceAccessor.AND_KEY);
				emailFilter.append(']');
			}

			if(emailFilterCount > 0) {
				devicePref.put("!sync_SyncFilterEMail", emailFilter.toString()); 
			}

			// AFS BEGIN
			final boolean isAFSEnabled = Gatekeeper.ADAPTIVE_FILTER_SYNC.isFeatureEnabled(userCN);
			// Builds a second email filter, "!sync_SyncFilterEMailAFS", which can narrow the day
			// range while adaptive filter sync moves through its states. It starts with the SyncML
			// priority clause when that applies and then adds at most one received-date clause.
			if(isAFSEnabled){
				final StringBuilder emailFilterAFS = new StringBuilder(64);
				int emailFilterCountAFS = 0;

				if(ActionConstants.SyncProtocol.SYNCML == syncProtocol && 
						DominoPreferenceAccessor.FILTER_PRIORITY_FOR_SYNCML_EMAIL.equals(getPropertyWithDefault(map, DevProfileConstants.EmailPriorityFilter[0], ""))){
					if (emailFilterCountAFS > 0) {
						emailFilterAFS.append(DominoPreferenceAccessor.CLAUSE_DELIMITER);
					}
					emailFilterAFS.append(DominoPreferenceAccessor.PRIORITY_EQUALS_3_KEY);
					emailFilterCountAFS++;
				}

				if(getPropertyWithDefault(map, DevProfileConstants.EnableEmailFilter[0], "").equals("1")){
					String numDays = getPropertyWithDefault(map, DevProfileConstants.EmailFilter[0],  Configuration.NTS_DEVP_EMAILFILTER.getString());
					// Without a known device id no AFS state can be read, so only the priority
					// clause, if any, reaches the AFS filter.
					if(-2 != deviceId){
						// While initial sync for email is not in NORMAL_STATE, the builder is
						// cleared. This drops the priority clause too, so no AFS key is written.
						if(AISState.NORMAL_STATE != AISManager.getInstance().getState(tssAccountId, userCN, ActionConstants.FIELD_TYPE_EMAIL_ID)){
							if(XLog.isLoggable(XLog.FINER)) {
								//don't use AFS filters because the AIS is enabled and we are not yet in NORMAL_STATE
								XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 821, 0,
										"AIS is enabled and state is not " +
										"NORMAL for pimType -26 (" +
										AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
										"so the AFS filter is not needed yet");
							}
							emailFilterAFS.setLength(0);	// reset - we don't want any of the AFS text in the filter
							emailFilterCountAFS = 0;
						}						
						else if(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID))
						{
							final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
							if(Integer.parseInt(numDays) > filterDaysAFS){
								if(XLog.isLoggable(XLog.FINER)) {
									// use the AFS filter days
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 836, 0,
											"AFS is enabled and state is not NORMAL for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
											"so changing numDays from device value of " + numDays + " to AFS value of " + filterDaysAFS);
								}
								numDays = String.valueOf(filterDaysAFS);
								if (emailFilterCountAFS > 0) {
									emailFilterAFS.append(DominoPreferenceAccessor.CLAUSE_DELIMITER);
								}
								emailFilterAFS.append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
								.append(numDays)
								.append(DominoPreferenceAccessor.DAYS_KEY);
								emailFilterCountAFS++;
							}
							else {
								if(XLog.isLoggable(XLog.FINER)) {
									// don't use the AFS filter days
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 849, 0,
											"AFS is not in a normal state (probably needs just one more promotion) for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") " +
											"but the AFS value is greater than or equal to the device value, so leaving numDays unchanged as " + numDays);
								}
							}
						}
						else{
							// In NORMAL_STATE, a device value that differs from the AFS value is
							// reported to AFSManager, which may change the state. The state is
							// then read again; if it is no longer normal, the narrower-range rule
							// applies with the new AFS days, e.g. device 60 with AFS reset to 3
							// gives a 3-day clause.
							final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
							if(Integer.parseInt(numDays) != filterDaysAFS){
								if(XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 864, 0,
											"AFS is enabled and state is NORMAL for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
											"but the device is changing the filter from " + filterDaysAFS + " to " + numDays + ", so calling AFSManager to determine the new AFS values.");
								}
								AFSManager.getInstance().setStateForFilterChangeInNormalState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID, Integer.parseInt(numDays));

								if(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID)) {
									final int filterDays2 = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
									if(Integer.parseInt(numDays) > filterDays2){
										if(XLog.isLoggable(XLog.FINER)) {
											XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 880, 0,
													"AFS is enabled and state was NORMAL but now is not NORMAL for pimType -26 (" +
													AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
													"so changing numDays from device value of " + numDays + " to AFS value of " + filterDays2);
										}
										numDays = String.valueOf(filterDays2);
										if (emailFilterCountAFS > 0) {
											emailFilterAFS.append(DominoPreferenceAccessor.CLAUSE_DELIMITER);
										}
										emailFilterAFS.append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
										.append(numDays)
										.append(DominoPreferenceAccessor.DAYS_KEY);
										emailFilterCountAFS++;
									}
									else {
										// let's not filter initially for AFS
										if(XLog.isLoggable(XLog.FINER)) {
											XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 893, 0,
													"AFS is not in a normal state (probably needs just one more promotion) for pimType -26 (" +
													AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") " +
													"but the AFS value is greater than or equal to the device value, so leaving numDays unchanged as " + numDays);
										}											
									}
								}
								else {
									if(XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 904, 0,
												"AFS is still in a normal state for pimType -26 (" +
												AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
												"so leaving numDays unchanged as " + numDays);
									}
								}
							}
							else {
								if(XLog.isLoggable(XLog.FINER)) {
									// let's not filter initially for AFS
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 914, 0,
											"AFS is not in a normal state (probably needs just one more promotion) for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") " +
											"but the AFS value is greater than or equal to the device value, so leaving numDays unchanged as " + numDays);
								}						
							}
						}
					}
				}
				else {
					// The device has no email day filter, so the same state walk runs with
					// Integer.MAX_VALUE as the day count reported to AFSManager.
					String numDays = null;
					if(-2 != deviceId){
						// AFS is enabled, but the user device doesn't want the limit to be imposed.

						// if AIS is in a state other than NORMAL_STATE no AFS filter is added
						if(AISState.NORMAL_STATE != AISManager.getInstance().getState(tssAccountId, userCN, ActionConstants.FIELD_TYPE_EMAIL_ID))
						{
							if(XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 933, 0,
										"AIS is enabled and state is not NORMAL for pimType -26 (" +
										AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
										"so the AFS filter is not needed yet");
							}
							emailFilterAFS.setLength(0);	// reset - we don't want any of the AFS text in the filter
							emailFilterCountAFS = 0;
						}
						else if(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID))
						{						
							// In a non-normal AFS state, the AFS day count is always used here,
							// because any finite count is narrower than no limit.
							final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
							if(XLog.isLoggable(XLog.FINER)) {
								XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 946, 0,
										"AFS is enabled and state is not NORMAL for pimType -26 (" +
										AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") , " +
										"so creating a filter for just " + filterDaysAFS + " days");
							}
							numDays = String.valueOf(filterDaysAFS);
							if (emailFilterCountAFS > 0) {
								emailFilterAFS.append(DominoPreferenceAccessor.CLAUSE_DELIMITER);
							}							
							emailFilterAFS.append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
							.append(numDays)
							.append(DominoPreferenceAccessor.DAYS_KEY);
							emailFilterCountAFS++;
						}
						else {
							final int filterDaysAFS = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
							// In NORMAL_STATE, the change is reported only if AFS does not already
							// hold Integer.MAX_VALUE. A device that stays unlimited therefore
							// causes no repeated state change.
							if(Integer.MAX_VALUE != filterDaysAFS){
								if(XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 969, 0,
											"AFS is enabled for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") and state is NORMAL, " +
											"but the device is changing the filter from " + filterDaysAFS + " to " + numDays + ", so calling AFSManager to determine the new AFS values.");
								}
								AFSManager.getInstance().setStateForFilterChangeInNormalState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID, Integer.MAX_VALUE);

								// Now we repeat the AFS filter logic: the state set by AFSManager
								// decides whether the unlimited filter is given right away.

								if(AFSState.NORMAL_STATE != AFSManager.getInstance().getState(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID)) {
									final int filterDaysAFS2 = AFSManager.getInstance().getFilterDays(tssAccountId, userCN, deviceId, ActionConstants.FIELD_TYPE_EMAIL_ID);
									if(Integer.MAX_VALUE > filterDaysAFS2){
										if(XLog.isLoggable(XLog.FINER)) {
											// use the AFS filter days
											XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 984, 0,
													"AFS is enabled for pimType -26 (" +
													AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") and state was NORMAL but now is not NORMAL, " +
													"so changing numDays from device value of " + numDays + " to AFS value of " + filterDaysAFS2);
										}
										numDays = String.valueOf(filterDaysAFS2);
										if (emailFilterCountAFS > 0) {
											emailFilterAFS.append(DominoPreferenceAccessor.CLAUSE_DELIMITER);
										}										
										emailFilterAFS.append(DominoPreferenceAccessor.RECEIVED_DATE_GT_EQUALS_KEY)
										.append(numDays)
										.append(DominoPreferenceAccessor.DAYS_KEY);
										emailFilterCountAFS++;
									}
									else {
										// let's not filter initially for AFS
										if(XLog.isLoggable(XLog.FINER)) {
											XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 1001, 0,
													"AFS is not in a normal state (probably needs just one more promotion) for pimType -26 (" +
													AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") " +
													"but the AFS value is greater than or equal to the device value, so leaving numDays unchanged as " + numDays);
										}										
									}
								}
								else {
									if(XLog.isLoggable(XLog.FINER)) {
										XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 1012, 0,
												"AFS is still in a normal state for pimType -26 (" +
												AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + "), " +
												"so leaving numDays unchanged as " + numDays);
									}
								}
							}
							else {
								// let's not filter initially for AFS
								if(XLog.isLoggable(XLog.FINER)) {
									XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 1022, 0,
											"AFS is not in a normal state (probably needs just one more promotion) for pimType -26 (" +
											AISManager.translatedApplicationNameFromPimType(-26, Locale.ENGLISH) + ") " +
											"but the AFS value is greater than or equal to the device value, so leaving numDays unchanged as " + numDays);
								}							
							}
						}							
					}
				}

				// Same wrapping rule as the device filter: two clauses become "AND[...]" joined by
				// CLAUSE_DELIMITER, one clause stays bare, and none writes no key.
				if(emailFilterCountAFS > 1) {
					emailFilterAFS.insert(0, DominoPreferenceAccessor.AND_KEY);
					emailFilterAFS.append(']');
				}

				if(emailFilterCountAFS > 0) {
					devicePref.put("!sync_SyncFilterEMailAFS", emailFilterAFS.toString());
				}
			}					
			// AFS END

			final String enablePrevious = getPropertyWithDefault(map, DevProfileConstants.EnableCalPrevious[0], "");
			final String enableFuture;
			// For other devices, a missing EnableCalFuture key defaults to "1", so a profile
			// without it still gets a future filter.
			if (syncProtocol==ActionConstants.SyncProtocol.ACTIVESYNC || deviceType.isAppleSyncMLDevice()) {
				// future-only calendar filtering is disabled for ActiveSync and Apple SyncML devices
				enableFuture = "0";
			} else {
				enableFuture = getPropertyWithDefault(map, DevProfileConstants.EnableCalFuture[0], "1");
			}

			if ("1".equals(enablePrevious) || "1".equals(enableFuture))
			{
				String prevFilter = DominoPreferenceAccessor.START_DATE_GT_EQUALS_KEY + 
					getPropertyWithDefault(map, DevProfileConstants.CalFilterPrevDays[0],  Configuration.NTS_DEVP_CALFILTERPREVDAYS.getString() ) + DominoPreferenceAccessor.DAYS_KEY;
				String futureFilter = DominoPreferenceAccessor.START_DATE_LT_EQUALS_KEY + 
					getPropertyWithDefault(map, DevProfileConstants.CalFilterFutureDays[0],  Configuration.NTS_DEVP_CALFILTERFUTUREDAYS.getString() ) + DominoPreferenceAccessor.DAYS_KEY;
				// With both enabled, the clauses are joined by a bare comma; e.g. prev 7 and
				// future 90 give "AND[startdate>=last:7:days,startdate<=next:90:days]". With only
				// one enabled, that clause is stored alone, and with neither, no event key is
				// written.
				if ("1".equals(enablePrevious)&& "1".equals(enableFuture))
				{
					devicePref.put("!sync_SyncFilterEvent", DominoPreferenceAccessor.AND_KEY + prevFilter + "," + futureFilter + "]");

				} else if ("1".equals(enablePrevious))
				{
					devicePref.put("!sync_SyncFilterEvent", prevFilter );
				}
				else // "1".equals(enableFuture)
				{
					devicePref.put("!sync_SyncFilterEvent", futureFilter );
				}
			}

			// Only the value "2" writes "complete=f"; any other value leaves no task filter key.
			if(getPropertyWithDefault(map, DevProfileConstants.TasksFilter[0], "").equals("2")) {
				devicePref.put("!sync_SyncFilterTask", DominoPreferenceAccessor.COMPLETE_F_KEY); 
			}

			// contact groups are synced only when enabled in the profile and by both gatekeepers
			if(getPropertyWithDefault(map, DevProfileConstants.ContactGroups[0], "0").equals("0")
					|| getPropertyWithDefault(map, DevProfileConstants.ContactGroups[0], "0").equals("")
					|| !Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(userCN)
					|| !Gatekeeper.CONTACT_VCARD4.isFeatureEnabled(userCN))

			{
				// Any one of the four conditions selects groups=f. For example, a profile value
				// "1" with either gatekeeper disabled still gives groups=f.
				devicePref.put("!sync_SyncFilterContact", DominoPreferenceAccessor.GROUPS_F_KEY); 
			}
			else {
				devicePref.put("!sync_SyncFilterContact", DominoPreferenceAccessor.GROUPS_T_KEY); 
			}
			// Any value other than "0" or "" is normalized to "1"; e.g. "yes" becomes "1", and an
			// absent key becomes "0".
			if(!"0".equals(getPropertyWithDefault(map, DevProfileConstants.VCard4Format[0], "0")) && 
					!"".equals(getPropertyWithDefault(map, DevProfileConstants.VCard4Format[0], "0"))
			){
				devicePref.put(DevProfileConstants.VCard4Format[0], "1");
			}
			else {
				devicePref.put(DevProfileConstants.VCard4Format[0], "0");
			}
			// The notes clause uses the profile day count or the configured default, e.g. 30 gives
			// "modtime>=last:30:days".
			if(getPropertyWithDefault(map, DevProfileConstants.EnableNotesFilter[0], "").equals("1")) {
				devicePref.put("!sync_SyncFilterNote", 
						DominoPreferenceAccessor.MODTIME_GT_EQUALS_KEY + getPropertyWithDefault(map, DevProfileConstants.NotesFilter[0], Configuration.NTS_DEVP_NOTESFILTER.getString()) + DominoPreferenceAccessor.DAYS_KEY); 
			}

			// Apps config - expose the application settings
			devicePref.put(DevProfileConstants.ApplsToSync[0], getPropertyWithDefault(map, DevProfileConstants.ApplsToSync[0], ""));

			// now add the sync info stuff to the pref obj                
			if(map.containsKey("devPinfo")) {
				devicePref.put("devPinfo", map.get("devPinfo"));
			}

			// A NoAttachments value of "1", or an EnableAttachments value other than "1", selects
			// "includeAttachments=false" below. The stored NoAttachments defaults to "0".
			String attachDisabledForDeviceClass = getPropertyWithDefault(map, DevProfileConstants.NoAttachments[0], "0");
			devicePref.put(DevProfileConstants.NoAttachments[0], attachDisabledForDeviceClass);

			StringBuilder caf_filter = null;
			if(!"1".equals(attachDisabledForDeviceClass) && 
					"1".equals(getPropertyWithDefault(map, DevProfileConstants.EnableAttachments[0], Configuration.NTS_DEVP_INCLUDEATTACHMENTS.getString()))) {
				// get maxAttachS(attachment max size) from profile doc
				String maxAttachS = getPropertyWithDefault(map, DevProfileConstants.MaxAttachSize[0], Configuration.NTS_DEVP_MAXATTACHMENTSIZE.getString()) ;
				// get devPattachS(device attachment size) from device profile
				final String devPattachS = getPropertyWithDefault(map, DevProfileConstants.DeviceAttachSize[0], Configuration.NTS_DEVP_DEVICEATTACHSIZE.getString());
				// Sizes are compared only when the admin cap is not "0" and the device size is not
				// empty. Symbian and Windows Mobile keep the smaller value, while others take the
				// device size even if larger: cap 1024 with device 512 gives 512 everywhere, and
				// device 2048 gives 1024 there but 2048 elsewhere. A cap of "0" ends up in the
				// filter as "attachSize<0".
				if(!"0".equals(maxAttachS) && !"".equals(devPattachS)){
					if(deviceType.isSymbianDevice() || deviceType.isWMDevice()) {
						// Symbian and Windows Mobile devices get the lower of the two sizes
						final int compareV = Integer.valueOf(devPattachS).compareTo(Integer.valueOf(maxAttachS));
						if (compareV < 0)    // small device filter value will be used
						{
							maxAttachS = devPattachS;
						}
					}
					else {
						// device attachment size will be used for all other devices
						maxAttachS = devPattachS;
					}
				}
				// The prefix opens an "AND[" that the appended ']' closes, giving e.g.
				// "AND[includeAttachments=true, attachSize<512]".
				caf_filter = new StringBuilder(DominoPreferenceAccessor.INCLUDE_ATTACHMENTS_TRUE_KEY);
				caf_filter.append("attachSize").append('<').append(maxAttachS).append(']');
			}
			else {
				caf_filter = new StringBuilder(DominoPreferenceAccessor.INCLUDE_ATTACHMENTS_FALSE_KEY);
			}

			devicePref.put("!sync_SyncFilterCaf", caf_filter.toString());


			//
			//  Setup the locale for the current request 
			devicePref.put("_preferLang", getLanguage(getPropertyWithDefault(map, DevProfileConstants.DeviceLanguage[0], "en")));

			//  cache the device lang - check for null listener in case this is the initial device add
			final Listener listener = ListenerStore.getInstance().getRecord(userCN, deviceName);
			if(null != listener) {
				// The listener's locale follows the language just computed; e.g. a profile value
				// "deu" sets "de".
				listener.setUserLocale((String) devicePref.get("_preferLang"));
			}	

			// add the iOS time zone to the device prefs
			if(map.containsKey(DevProfileConstants.DeviceTimeZoneIOS[0])){
				// The iOS zone string is copied only when the key is present with exactly this
				// case, unlike the case-insensitive getPropertyWithDefault lookups.
				devicePref.put(DevProfileConstants.DeviceTimeZoneIOS[0], map.get(DevProfileConstants.DeviceTimeZoneIOS[0]));				
			}

			// normalize "use approved apps" with "device supports approved apps"
			final String useApprovedApps = getPropertyWithDefault(map, DevProfileConstants.RequireApprovedapps[0], "0");
			devicePref.put(DevProfileConstants.RequireApprovedapps[0], useApprovedApps);
			final String deviceSupportsApprovedApps = getPropertyWithDefault(map, DevProfileConstants.DeviceSupportsApprovedApps[0], "0");			
			if(deviceType.isAndroidSyncMLDevice() && "1".equals(useApprovedApps)){
				// special case for Android: if the client is an Android client we need to allow "use approved apps" yet
				// disable "device supports approved apps" if the "device supports approved apps" value from the 
				// database is not equal to '1'.
				if("1".equals(deviceSupportsApprovedApps)) {
					devicePref.put(DevProfileConstants.DeviceSupportsApprovedApps[0], "1");
				}
				else {
					devicePref.put(DevProfileConstants.DeviceSupportsApprovedApps[0], "0");
				}
			}
			else {
				// Every device other than an Android SyncML device requiring approved apps is
				// reported as supporting approved apps, whatever its profile says.
				devicePref.put(DevProfileConstants.DeviceSupportsApprovedApps[0], "1");
			}
			// Calendar attachment support
			devicePref.put(DevProfileConstants.CalendarAttachmentsSupported[0],
					getPropertyWithDefault(map, DevProfileConstants.CalendarAttachmentsSupported[0],"0"));

			// Chair/counter support
			devicePref.put(DevProfileConstants.ChairCounterSupported[0],
					getPropertyWithDefault(map, DevProfileConstants.ChairCounterSupported[0],"0"));

			// SummarySync
			devicePref.put(DevProfileConstants.SummarySyncEnable[0],
					getPropertyWithDefault(map, DevProfileConstants.SummarySyncEnable[0],"0"));
			// Summary sync defaults to disabled with a limit of "7" when the profile lacks these
			// keys.
			devicePref.put(DevProfileConstants.SummarySyncLimit[0],
					getPropertyWithDefault(map, DevProfileConstants.SummarySyncLimit[0],"7"));	
		} catch(Exception e) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getDevicePreference", 1217, 0,
						"error processing preferences " + map, e);
			}
			// The original exception is kept as the cause. getNTSPreferences does not catch this,
			// so it reaches that method's caller.
			throw new CAFException("error processing preferences", e);
		}
		return devicePref;
	}

	/**
	 * Caps the email, calendar-previous, calendar-future and note day filters in place in
	 * devicePrefs. For each category, a positive admin limit is written back under its admin key;
	 * an enabled filter larger than the limit is lowered to it, and a disabled filter is switched
	 * on at exactly the limit. For example, admin 30 with user 60 gives 30, and admin 30 with the
	 * filter off gives enabled 30. A limit of 0 or below leaves that category untouched.
	 */
	protected void applyAdminMaxLimits(final Map<String, Object> devicePrefs, String userCN) {
		int adminLimit;
		String userLimit;
		String filterEnabled;
		// Passed to each getAdminDefinedLimit call so the user's names list is fetched once and
		// reused, as long as the first fetch yields any names.
		HashSet<String> userNamesList = new HashSet<String>();

		//-- Check email max limit
		adminLimit = getAdminDefinedLimit(ActionConstants.FIELD_TYPE_EMAIL_ID, userCN, userNamesList, getPropertyWithDefault(devicePrefs, "devPEmailFLimit", "0"));

		if (adminLimit > 0 ){
			devicePrefs.put("devPEmailFLimit", String.valueOf(adminLimit)); // read back by getDevicePreference()
			filterEnabled = getPropertyWithDefault(devicePrefs, DevProfileConstants.EnableEmailFilter[0], "0");

			if ("1".equals(filterEnabled)){
				// This default, like "7" and "90" below, applies only when the filter is enabled
				// but its day value is missing.
				userLimit = getPropertyWithDefault(devicePrefs, DevProfileConstants.EmailFilter[0], "3");
				if (Integer.parseInt(userLimit) > adminLimit){
					/* reset mail filter value */

					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1244, 0,
								"Enforcing admin defined limit for email filter.  "+
								"User wanted " + userLimit + " days, but applying admin limit of " + adminLimit + " days.");
					}

					devicePrefs.put(DevProfileConstants.EmailFilter[0], Integer.toString(adminLimit));
				}
			} else {
				/* Mail Filter value was NOLIMIT */
				/* reset mail filter value */

				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1251, 0,
							"Enforcing admin defined limit for email filter.  "+
							"User wanted unlimited days, but applying admin limit of " + adminLimit + " days.");
				}

				devicePrefs.put(DevProfileConstants.EnableEmailFilter[0], "1");
				devicePrefs.put(DevProfileConstants.EmailFilter[0], Integer.toString(adminLimit));
			}
		}

		//-- Check calendar previous max limit
		adminLimit = getAdminDefinedLimit(ActionConstants.FIELD_TYPE_EVENT_ID, userCN, userNamesList, getPropertyWithDefault(devicePrefs, "devPcalPLimit", "0"));

		if (adminLimit > 0){
			devicePrefs.put("devPcalPLimit", String.valueOf(adminLimit)); // read back by getDevicePreference()
			filterEnabled = getPropertyWithDefault(devicePrefs, DevProfileConstants.EnableCalPrevious[0], "0");
			if ("1".equals(filterEnabled)){
				userLimit = getPropertyWithDefault(devicePrefs, DevProfileConstants.CalFilterPrevDays[0], "7");
				if (Integer.parseInt(userLimit) > adminLimit){
					/* reset calendar past filter value */
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1273, 0,
								"Enforcing admin defined limit for events past filter.  "+
								"User wanted " + userLimit + " days, but applying admin limit of " + adminLimit + " days.");
					}

					devicePrefs.put(DevProfileConstants.CalFilterPrevDays[0], Integer.toString(adminLimit));
				}
			} else {
				/* reset calendar past filter value */

				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1280, 0,
							"Enforcing admin defined limit for events past filter.  "+
							"User wanted unlimited days, but applying admin limit of " + adminLimit + " days.");
				}

				devicePrefs.put(DevProfileConstants.EnableCalPrevious[0], "1");
				devicePrefs.put(DevProfileConstants.CalFilterPrevDays[0], Integer.toString(adminLimit));
			}
		}

		//-- Check calendar future max limit
		adminLimit = 0; // the future limit ignores the exception list
		// Parsed straight from the profile: an empty value keeps 0. A non-numeric value throws
		// NumberFormatException, which getDevicePreference turns into a CAFException.
		String adminLimitStr = getPropertyWithDefault(devicePrefs, "devPcalFLimit", "0");
		if (adminLimitStr.length() > 0 )
			adminLimit = Integer.parseInt(adminLimitStr);

		if (adminLimit > 0)
		{
			devicePrefs.put("devPcalFLimit", String.valueOf(adminLimit)); // read back by getDevicePreference()
			filterEnabled = getPropertyWithDefault(devicePrefs, DevProfileConstants.EnableCalFuture[0], "0");
			if ("1".equals(filterEnabled)){
				userLimit = getPropertyWithDefault(devicePrefs, DevProfileConstants.CalFilterFutureDays[0], "90");
				if (Integer.parseInt(userLimit) > adminLimit){
					/* reset calendar future filter value */
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1306, 0,
								"Enforcing admin defined limit for events future filter.  "+
								"User wanted " + userLimit + " days, but applying admin limit of " + adminLimit + " days.");
					}

					devicePrefs.put(DevProfileConstants.CalFilterFutureDays[0], Integer.toString(adminLimit));
				}
			} else {
				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1313, 0,
							"Enforcing admin defined limit for events future filter.  "+
							"User wanted unlimited days, but applying admin limit of " + adminLimit + " days.");
				}

				/* reset calendar future filter value */
				devicePrefs.put(DevProfileConstants.EnableCalFuture[0], "1");
				devicePrefs.put(DevProfileConstants.CalFilterFutureDays[0], Integer.toString(adminLimit));
			}
		}

		//-- Check Journal/Note max limit
		adminLimit = getAdminDefinedLimit(ActionConstants.FIELD_TYPE_NOTE_ID, userCN, userNamesList, getPropertyWithDefault(devicePrefs, "devPJournalLimit", "0"));

		if (adminLimit > 0){
			// read back by getDevicePreference()
			devicePrefs.put("devPJournalLimit", String.valueOf(adminLimit)); 

			filterEnabled = getPropertyWithDefault(devicePrefs, DevProfileConstants.EnableNotesFilter[0], "0");
			if ("1".equals(filterEnabled)){
				userLimit = getPropertyWithDefault(devicePrefs, DevProfileConstants.NotesFilter[0], "3");
				if (Integer.parseInt(userLimit) > adminLimit){
					/* reset notes filter value */
					if (XLog.isLoggable(XLog.FINER)) {
						XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1335, 0,
								"Enforcing admin defined limit for notes filter.  "+
								"User wanted " + userLimit + " days, but applying admin limit of " + adminLimit + " days.");
					}

					devicePrefs.put(DevProfileConstants.NotesFilter[0], Integer.toString(adminLimit));
				}
			} else {
				/* Notes Filter value was NOLIMIT */
				/* reset notes filter value */

				if (XLog.isLoggable(XLog.FINER)) {
					XLog.zIMPLfiner("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "applyAdminMaxLimits", 1342, 0,
							"Enforcing admin defined limit for notes filter.  "+
							"User wanted unlimited days, but applying admin limit of " + adminLimit + " days.");
				}

				devicePrefs.put(DevProfileConstants.EnableNotesFilter[0], "1");
				devicePrefs.put(DevProfileConstants.NotesFilter[0], Integer.toString(adminLimit));
			}
		}
	}

	/**
	 * Returns the admin defined limit for the given data type. If the user belongs to one of the
	 * configured exception groups, the alternate limit for the data type is returned instead.
	 * 
	 * @param dataType      limit category identifier
	 * @param userCN        user's canonical name
	 * @param userNamesList buffer to exchange names in user's hierarchy
	 * @param adminLimitFromProfile value
	 * @return              the limit, or 0 for data types without a limit
	 */
	private int getAdminDefinedLimit(int dataType, String userCN, Collection<String> userNamesList, String adminLimitFromProfile) {
		// Starts from the profile value, e.g. "30" gives 30; a null or empty value gives 0.
		int limit = 0;
		int alternateLimit = 0;

		if (null != adminLimitFromProfile && !adminLimitFromProfile.isEmpty()) {
			limit = Integer.parseInt(adminLimitFromProfile);
		}

		// Only the note, event and email types have alternate limits. Any other type returns 0 at
		// once, discarding the profile value already parsed.
		switch(dataType){
			case ActionConstants.FIELD_TYPE_NOTE_ID:
				alternateLimit = Configuration.NTS_USER_NOTES_ALTERNATE_LIMIT.getInt();
				break;
			case ActionConstants.FIELD_TYPE_EVENT_ID:
				alternateLimit = Configuration.NTS_USER_EVENTS_ALTERNATE_LIMIT.getInt();
				break;
			case ActionConstants.FIELD_TYPE_EMAIL_ID:
				alternateLimit = Configuration.NTS_USER_EMAIL_ALTERNATE_LIMIT.getInt();
				break;
			default:
				return 0;
		}

		// With no exception groups configured, the profile limit is returned as is and no names
		// list is fetched.
		if(!exceptionList.isEmpty()) {

			// The names list is fetched only while the shared buffer is still empty, then kept in
			// it for later calls. A null result leaves the buffer empty, so the next call fetches
			// again.
			if(userNamesList.isEmpty()) {
				final Collection<String> tempNamesList = Dispatch.getNativeAccess().getNamesList(userCN, DominoConfig.getServerName());
				if(null != tempNamesList) {
					userNamesList.addAll(tempNamesList);
				}
			}

			if(!userNamesList.isEmpty()) {

				String tempName = "";
				for (final Iterator<String> namesIterator = userNamesList.iterator(); namesIterator.hasNext();) {
					tempName = namesIterator.next().toLowerCase(Locale.ENGLISH);
					// The first matching name replaces the profile limit with the configured
					// alternate, whether larger or smaller. For example, profile 30 with alternate
					// 90 gives 90, and an alternate of 0 makes applyAdminMaxLimits enforce no
					// limit for that category.
					if(exceptionList.contains(tempName)) {
						if (XLog.isLoggable(XLog.FINEST)) {
							XLog.zIMPLfinest("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getAdminDefinedLimit", 1419, 0,
									"Alternate limits applied as user belongs to " + tempName);
						}
						limit = alternateLimit;
						break;
					}
				}
			}
		}

		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLexiting("com.pelrara.sync.caf.auth", "DominoPreferenceAccessor", "getAdminDefinedLimit", 1427, 0,
					"dataType=" + dataType,
					"adminLimitFromProfile=" + adminLimitFromProfile, "limit=" + limit);
		}

		return limit;
	}

	/**
	 *
	 * @param _devicePreferences map of device preferences
	 * @return the filters of all devices
	 */
	private Map<String, Object> getAllDeviceFilters(final Map<String, Map<String, Object>> _devicePreferences) {

		//get the filters started
		final Map<String, Object> retVal = new ConcurrentHashMap<String, Object>(); 

		String deviceName;       
		// Walks the device map once, appending each name to a comma list stored under
		// "!sync_SyncFilterDevices" and letting DeviceFilters add that device's filters to the
		// same result map. An empty input gives an empty device list and no other keys from this
		// loop.
		final Iterator<String> it = _devicePreferences.keySet().iterator();
		final StringBuilder allDevices = new StringBuilder();

		while(it.hasNext()) {
			deviceName = it.next();

			if (allDevices.length() > 0)
				allDevices.append(',');
			allDevices.append(deviceName);

			DeviceFilters.addDeviceFilterToProperties(retVal, deviceName, _devicePreferences.get(deviceName));
		}
		retVal.put("!sync_SyncFilterDevices", allDevices.toString());
		return retVal;
	}


	/**
	 * Fragments of the filter expressions built in getDevicePreference. AND_KEY opens a group that
	 * the callers close with ']'.
	 */
	private static final String AND_KEY = "AND[";
	private static final String COMPLETE_F_KEY = "complete=f";
	private static final String DAYS_KEY = ":days";
	private static final String GROUPS_F_KEY = "groups=f";	
	private static final String GROUPS_T_KEY = "groups=t";
	private static final String INCLUDE_ATTACHMENTS_FALSE_KEY = "includeAttachments=false";
	private static final String INCLUDE_ATTACHMENTS_TRUE_KEY = "AND[includeAttachments=true, ";
	private static final String MODTIME_GT_EQUALS_KEY = "modtime>=last:";
	private static final String PRIORITY_EQUALS_3_KEY = "priority=3";
	private static final String RECEIVED_DATE_GT_EQUALS_KEY = "receiveddate>=last:";
	private static final String START_DATE_GT_EQUALS_KEY = "startdate>=last:";
	private static final String START_DATE_LT_EQUALS_KEY = "startdate<=next:";


	/**
	 * Concatenates with no separator, e.g. device "D1" and type "Event" give
	 * "!sync_SyncFilterD1Event".
	 */
	public static final String generateKeyPrefix(String deviceName, String typeName) {
		return "!sync_SyncFilter" + deviceName + typeName;  
	}
	/**
	 * An exact-key hit wins; otherwise matchKey finds a key equal ignoring case. A null map
	 * returns null rather than the default, and a non-String value under the key throws
	 * ClassCastException.
	 */
	private String getPropertyWithDefault(Map<String,Object> map, String key, String defaultValue) {
		if (null == map) {
			return null;
		}
		String ignoreCaseKey;
		String val = (String)map.get(key);
		if (null == val) {
			ignoreCaseKey = matchKey(map, key);
			if (!"".equals(ignoreCaseKey))
				val = (String)map.get(ignoreCaseKey);
		}
		return ((val == null) ? defaultValue : val);
	}
	/**
	 * Scans the key set linearly and returns "" when nothing matches. If several keys differ only
	 * in case, the one met first in iteration order is returned.
	 */
	public String matchKey(Map<String,Object> map, String key) {
		final Set<String> keys = map.keySet();
		final Iterator<String> keyI = keys.iterator();
		while (keyI.hasNext()) {
			final String tempkey = keyI.next();
			if (key.equalsIgnoreCase(tempkey))
				return tempkey;
		}
		return "";
	}
	/**
	 * The priority setting that adds the priority clause to the AFS email filter. It is compared
	 * as a string, just as the non-AFS filter compares "2".
	 */
	private static final String FILTER_PRIORITY_FOR_SYNCML_EMAIL = "2";

	/**
	 * Rejects null, empty, "-1" and "null" in any case. "0" is rejected only when isZeroValid is
	 * false, e.g. ("0", false) gives false and ("0", true) gives true.
	 */
	private boolean isStringNotSpecialValues(String valStr, boolean isZeroValid) {
		return ((valStr != null) && (valStr.length() != 0)
				&& (!valStr.equals("0") || isZeroValid)
				&& (!valStr.equals("-1"))
				&& (valStr.compareToIgnoreCase("null") != 0));
	}
	// maps three-letter device language codes to two-letter codes
	String getLanguage( String devCode) {
		String rcStr = devCode;

		// Null or one-character codes give "en"; two-character codes fall through and are returned
		// unchanged.
		if ((null == devCode) || (devCode.length() < 2)) {// there must be two or three characters 

			return "en";
		} else if ( devCode.length() == 3) {
			if("enu".equalsIgnoreCase(devCode))
				rcStr="en";
			else if ("esp".equalsIgnoreCase(devCode))
				rcStr="es";
			else if ("fra".equalsIgnoreCase(devCode))
				rcStr="fr";
			else if ("deu".equalsIgnoreCase(devCode) )
				rcStr="de";
			else if ("ita".equalsIgnoreCase(devCode))
				rcStr="it";
			else if ("ptb".equalsIgnoreCase(devCode) )
				rcStr="pt";
			else if ("chs".equalsIgnoreCase(devCode) )
				rcStr="zh";
			else if ("cht".equalsIgnoreCase(devCode) )
				rcStr="zh_TW"; 
			else if ("kor".equalsIgnoreCase(devCode) )
				rcStr="ko";
			else if ("jpn".equalsIgnoreCase(devCode) )
				rcStr="ja";
		}
		return( rcStr );
	}

}
