package com.pelrara.sync.caf.auth;

import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.util.DevProfileConstants;
import com.pelrara.sync.util.DominoDeviceProfileAccess;
import com.pelrara.sync.util.ISyncConstants;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Contains the basic settings for NTS.
 *
 *
 */
public class NTSPreferences {

	protected Map<String, SyncURIMapping> _uriMapping;
	protected final Map<String, Map<String, Object>> _devicePreferences;
	protected final Map<String, Object> _userPreference;
	protected final Map<String, Object> _allDeviceFilters;

	public static final String FIELD_FILTER_CAF = "!sync_SyncFilterCaf";
	public static final String FIELD_ADMIN_ATT_SIZE = "_adminMaxAttSize";
	public static final String KEY_PREFERERD_LANGUAGE = "_preferLang";
	/**
	 * Constructor for NTSPreferences.
	 *
	 * @param uriMapping URI mappings
	 * @param devicePreferences preferences mapped by device id
	 * @param userPreference user specific preferences
	 * @param allDeviceFilters filters for all devices
	 */
	public NTSPreferences(Map<String, SyncURIMapping> uriMapping, Map<String, Map<String, Object>> devicePreferences, Map<String, Object> userPreference, Map<String, Object> allDeviceFilters) {

		_uriMapping = uriMapping;
		_devicePreferences = devicePreferences;
		_userPreference = userPreference;
		_allDeviceFilters = allDeviceFilters;
	}

	/**
	 * Method to get the URI mappings.
	 *
	 * @return Map of URI mappings.
	 */
	public Map<String, SyncURIMapping> getUriMapping() {

		return _uriMapping;
	}

	/**
	 * Method to get the preferences for the given device.
	 *
	 * @param deviceId - device id, or "primesync" for the first device
	 * @return Map<String,Object> containing the device preferences, or null
	 */
	public Map<String, Object> getDevicePreference(String deviceId) {

		if (null != deviceId && null != _devicePreferences) {
			Map<String, Object> devPref;
			// Reads lock on the map itself, so writers must lock the same object for this to hold.
			synchronized (_devicePreferences) {
				// "primesync" picks whichever value the map's iterator yields first. Which device
				// that is depends on the map implementation's ordering. The isEmpty check keeps
				// next() from throwing.
				if ("primesync".equals(deviceId) && !_devicePreferences.isEmpty()) // get 1st device if 'primesync' requested
				{
					Iterator<Map<String, Object>> it = _devicePreferences.values().iterator();
					devPref = it.next();
				} else {
					devPref = _devicePreferences.get(deviceId);
				}
			}
			return devPref;
		}
		// A null id or a missing map gives null; so does an id not present in the map.
		return null;
	}

	public Map<String, Map<String, Object>> getDevicePreferences() {

		return _devicePreferences;
	}

	/**
	 * Method to get user specific preference.
	 *
	 * @return Map<String,Object> containing user specific preferences.
	 */
	public Map<String, Object> getUserPreference() {

		return _userPreference;
	}

	/**
	 * Method to get the filters for all devices.
	 *
	 * @return Map<String,Object> containing all device filters.
	 */
	public Map<String, Object> getAllDeviceFilters() {

		return _allDeviceFilters;
	}

	@Override
	public String toString() {

		// The initial capacity of 1024 cuts down on buffer growth for typical output.
		StringBuilder sb = new StringBuilder(1024); // reduce # number of times sb resizes
		sb.append("NTSPreferences - User Settings (");
		sb.append(null == _userPreference ? 0 : _userPreference.size());
		sb.append("): ");
		sb.append(_userPreference);
		sb.append(ISyncConstants.CRLF);

		sb.append("NTSPreferences - URI Mappings (");
		sb.append(null == _uriMapping ? 0 : _uriMapping.size());
		sb.append("): ");
		sb.append(_uriMapping);
		sb.append(ISyncConstants.CRLF);

		sb.append("NTSPreferences - Device Preferences (");
		if (null != _devicePreferences) {
			synchronized (_devicePreferences)
			{
				sb.append(_devicePreferences.size());
				sb.append("): ");
				sb.append(_devicePreferences);
			}
		} else {
			// A null map prints as a count of 0 with the word null, like the other sections.
			sb.append("0): null");
		}
		sb.append(ISyncConstants.CRLF);

		sb.append("NTSPreferences - Device Filters (");
		sb.append(null == _allDeviceFilters ? 0 : _allDeviceFilters.size());
		sb.append("): ");
		sb.append(_allDeviceFilters);
		return sb.toString();
	}

	/**
	 * Fills the given map with the count of applications to sync for each device.
	 *
	 * @param appsToSync
	 */
	public void getAppsToSync(Map<String, Integer> appsToSync) {

		if (null != _devicePreferences) {
			synchronized (_devicePreferences)
			{
				for (Map.Entry<String, Map<String, Object>> devEntry : _devicePreferences.entrySet()) {
					// Only the first key in ApplsToSync is read. The value is cast to String, so a
					// non-String value throws ClassCastException.
					String appFlags = (String) devEntry.getValue().get(DevProfileConstants.ApplsToSync[0]);
					Integer iAppFlags;
					if (appFlags != null && appFlags.length() > 0) {
						iAppFlags = DominoDeviceProfileAccess.appsToSyncAsCount(appFlags);
					} else {
						// A missing or empty flag string counts as zero applications rather than
						// skipping the device.
						iAppFlags = 0;
					}
					// The caller's map is filled in place; an existing entry for the same device
					// is overwritten.
					appsToSync.put(devEntry.getKey(), iAppFlags);

				}
			}
		}
	}

	/**
	 * Returns set of devices from _devicePreferences
	 */
	public Set<String> getDevices() {

		Set<String> devices = null;
		if (null != _devicePreferences) {
			synchronized (_devicePreferences) {
				// The key set is a live view, not a copy. The lock covers only fetching it, not
				// later iteration by the caller. Returns null when there is no preferences map.
				devices = _devicePreferences.keySet();
			}
		}
		return devices;
	}

} // end public class NTSPreferences
