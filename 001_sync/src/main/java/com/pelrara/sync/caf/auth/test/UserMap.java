/*
 * Keeps an in-memory table from user ID to a record of password, URI mappings and optional device
 * and user preference maps. Callers add users through one of two put overloads and then query by
 * the same ID; every public lookup returns null for an unknown ID. Device preferences are resolved
 * per device name with fallbacks. The preference getters return HashMap copies, while
 * getAllDeviceFilters flattens every device's preferences into one property map. dumpUsers writes
 * each record to the FINEST trace with passwords masked.
 */
package com.pelrara.sync.caf.auth.test;

import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.logging.XLog;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

// UserMap is a test only class to manage username and password pairs
public class UserMap
{
	/**
	 * Shared by every method; Hashtable throws NullPointerException for a null key or value, so
	 * user IDs must be non-null, and a put with an existing ID replaces the earlier record.
	 */
	private final Map<String, UserMapValue> _tbl = new Hashtable<String, UserMapValue>();
	
	// inner class defines a UserMapValue to be used in user map where <id, UserMapValue> is a <key, value> pair
	class UserMapValue
	{
		private final String _password;
		private final Map<String, SyncURIMapping> _uriMap;
		/**
		 * Maps a device name to that device's preference map, held as Object and cast back to a
		 * Map when read.
		 */
		private final Map<String, Object> _devicePreferences;
		protected final Map<String, Object> _userPreference;
		
		/**
		 * Leaves both preference maps null, so getDevicePreference and getUserPreference on the
		 * outer class return null.
		 */
		UserMapValue(final String password,final Map<String, SyncURIMapping> uriMapping)
		{
			_password = password;
			_uriMap = uriMapping;
			_devicePreferences = null;
			_userPreference = null;
		}
		
		/**
		 * Stores the caller's maps by reference, so later changes the caller makes to them show
		 * through this record.
		 */
		UserMapValue(final String password,final Map<String, SyncURIMapping> uriMapping, final Map<String, Object> devicePreferences, final Map<String, Object> userPreference)
		{
			_password = password;
			_uriMap = uriMapping;
			_devicePreferences = devicePreferences;
			_userPreference = userPreference;
		}
		
		String getPassword()
		{
			return _password;
		}
		
		Map<String, SyncURIMapping> getUriMapping()
		{
			return _uriMap;
		}
		
		Map<String, Object> getDevicePreferences()
		{
			return _devicePreferences;
		}
		
		Map<String, Object> getUserPreference()
		{
			return _userPreference;
		}
		
		// falls back to the "DEFAULT" entry, then to any entry
		public Map<String, Object> getDevicePreference(String deviceName)
		{
			// A user stored without device preferences has none.
			if (_devicePreferences == null) return null;
			// The unchecked cast throws ClassCastException if the stored value is not a Map.
			Map<String, Object> retVal = (Map<String, Object>) _devicePreferences.get(deviceName);
			// A device entry present but holding null also falls through to the "DEFAULT" lookup.
			if (retVal == null) retVal = (Map<String, Object>) _devicePreferences.get("DEFAULT");
			// Which value is taken depends on the map's iteration order, so with a HashMap the
			// chosen entry is not fixed; an empty map yields null.
			if (retVal == null && !_devicePreferences.isEmpty()) retVal = (Map<String, Object>) _devicePreferences.values().iterator().next();
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.caf.auth.test", "UserMap$UserMapValue", "getDevicePreference", 142, 0, retVal);
			return retVal;
		}
		
		/**
		 * Each device's preferences go through DeviceFilters.addDeviceFilterToProperties into one
		 * fresh map, which is never null.
		 */
		public Map<String, Object> getAllDeviceFilters()
		{
			Map<String, Object> retVal = new HashMap<String, Object>();
			StringBuilder allDevices = new StringBuilder();
			if (_devicePreferences != null)
			{
				final Iterator<String> it = _devicePreferences.keySet().iterator();
				while (it.hasNext())
				{
					final String deviceName = it.next();
					// A comma goes before every name but the first, so devices "a" and "b" give
					// "a,b".
					if (allDevices.length() > 0) allDevices.append(',');
					allDevices.append(deviceName);
					DeviceFilters.addDeviceFilterToProperties(retVal, deviceName, (Map) _devicePreferences.get(deviceName));
				}
			}
			// Set even when there are no device preferences, holding an empty string in that case.
			retVal.put("!sync_SyncFilterDevices", allDevices.toString());
			if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLexiting("com.pelrara.sync.caf.auth.test", "UserMap$UserMapValue", "getAllDeviceFilters", 172, 0, "[" + allDevices + "]=" + retVal);
			return retVal;
		}
	}
	
	/**
	 * Replaces any record already stored under userID.
	 */
	public void put(final String userID, final String password, final Map<String, SyncURIMapping> uriMapping, final Map<String, Object> devicePreferences, final Map<String, Object> userPreference)
	{
		_tbl.put(userID, new UserMapValue(password, uriMapping, devicePreferences, userPreference));
	}
	
	/**
	 * The record gets no preference maps, so getDevicePreference and getUserPreference return null
	 * for this user.
	 */
	public void put(final String userID, final String password, final Map<String, SyncURIMapping> uriMapping)
	{
		_tbl.put(userID, new UserMapValue(password, uriMapping));
	}
	
	/**
	 * Returns null both for an unknown ID and for a user stored with a null password.
	 */
	public String getPassword(final String userID)
	{
		final UserMapValue user = _tbl.get(userID);
		if (user != null)
		{
			return user.getPassword();
		}
			
		return null;
	}
	
	public Map<String, SyncURIMapping> getUriMapping(final String userID)
	{
		final UserMapValue user = _tbl.get(userID);
		if (user != null)
		{
			return user.getUriMapping();
		}
			
		return null;
	}
	
	public Map<String, Object> getDevicePreference(final String userID, String deviceName)
	{
		final UserMapValue user = _tbl.get(userID);
		if (user != null)
		{
			final Map<String, Object> devicePreference = user.getDevicePreference(deviceName);
			// Copies the map so that caller edits do not reach the stored preferences; the copy is
			// shallow, so nested values are still shared.
			return devicePreference == null ? null : new HashMap<String, Object>(devicePreference);
		}
			
		return null;
	}
	
	public Map<String, Object> getUserPreference(final String userID)
	{
		final UserMapValue user = _tbl.get(userID);
		if (user != null)
		{
			// Users stored without preferences get null.
			return user.getUserPreference() == null ? null : new HashMap<String, Object>(user.getUserPreference());
		}
			
		return null;
	}

	private void dumpUsersTrace(String trace)
	{
		if (XLog.isLoggable(XLog.FINEST)) XLog.zIMPLfinest("com.pelrara.sync.caf.auth.test", "UserMap", "dumpUsersTrace", 285, 0, trace);
	}
	
	/**
	 * Output appears only when FINEST logging is enabled, since every line goes through
	 * dumpUsersTrace.
	 */
	public void dumpUsers()
	{
		Iterator<String> keys = _tbl.keySet().iterator();

		while(keys.hasNext())
		{
			String key = keys.next();
			UserMap.UserMapValue value = _tbl.get(key);
			dumpUsersTrace("---- ID :"+key+ " PW: ****");

			Map<String, SyncURIMapping> pref = value.getUriMapping();
			if( pref != null)
			{
				Iterator<String> keys2 = pref.keySet().iterator();
				while(keys2.hasNext())
				{
					String foldername = keys2.next();
					SyncURIMapping foldermapping = pref.get(foldername);
					dumpUsersTrace(foldername + " --> " + foldermapping.getFullyQualifiedURI() 
							+" ID: " + foldermapping.getUsername()+" PW: ****" + " LK: "+foldermapping.getDoLookup());

				}
			}
			dumpUsersTrace("DevicePreference:\n" + value.getDevicePreferences());
			dumpUsersTrace("UserPreference:\n" + value.getUserPreference());
			// Called for every user, so a user without device preferences still shows the
			// device-list key with an empty value.
			dumpUsersTrace("AllDeviceFilters:\n" + value.getAllDeviceFilters());
		}

	}
	/**
	 * Stores one user with an empty URI mapping and no preferences, then dumps it.
	 */
	public static void main(String[] args)
	{
		Map<String, SyncURIMapping> prop = new HashMap<String, SyncURIMapping>();

		UserMap um = new UserMap();
		um.put( "userid", "password", prop);
		
		um.dumpUsers();
	}

	/**
	 * Returns the map built by getAllDeviceFilters directly; it is new on each call, so no copy is
	 * needed.
	 */
	public Map<String, Object> getAllDeviceFilters(final String userID) {
		final UserMapValue user = _tbl.get(userID);
		if (user != null)
		{
			return user.getAllDeviceFilters();
		}
			
		return null;
	}
}
