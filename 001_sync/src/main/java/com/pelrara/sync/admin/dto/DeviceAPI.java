package com.pelrara.sync.admin.dto;

import java.util.HashMap;
import java.util.Map;

/**
 * HTTP GET/POST Device API
 */
@SuppressWarnings("nls")
public class DeviceAPI {

	// REST API names
	public static String DEVICE_ID = "deviceid";
	/**
	 * These constants are public and not final, so reassigning one after class loading would not
	 * update the maps built below.
	 */
	public static String NOTIFICATION_TYPE = "notification_type";
	public static String DESCRIPTION_PROVIDER = "device_provider";
	public static String DEVICE_LAST_SYNCTIME = "last_sync_time";
	public static String DESCRIPTION_TYPE = "device_type";
	public static String DESCRIPTION_LEVEL = "device_level";
	public static String USERNAME = "username";
	public static String REGISTRATION_TIME = "registration_time";
	public static String MOD_TIME = "mod_time";
	public static String EMAIL = "email";
	public static String DELETION_STATE = "deletion_state";

	private final Device device;

	// public name to internal name map
	private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();

	// internal name to public name map
	private static Map<String, String> internalKeytoFriendlyKey = new HashMap<String, String>();

	static {
		// The device id uses the same name publicly and internally.
		publicAPItoInternalKey.put(DEVICE_ID, DEVICE_ID);
		publicAPItoInternalKey.put(NOTIFICATION_TYPE, "notificationType");
		publicAPItoInternalKey.put(DESCRIPTION_PROVIDER, "device_provider");
		publicAPItoInternalKey.put(DEVICE_LAST_SYNCTIME, "lastSyncTime");
		publicAPItoInternalKey.put(DESCRIPTION_TYPE, "device_type");
		publicAPItoInternalKey.put(DESCRIPTION_LEVEL, "device_level");
		publicAPItoInternalKey.put(USERNAME, "username");
		publicAPItoInternalKey.put(REGISTRATION_TIME, "registration_time");
		publicAPItoInternalKey.put(MOD_TIME, "mod_time");	
		// The public "email" maps to the internal "email_internet"; the reverse map must hold the
		// opposite pair.
		publicAPItoInternalKey.put(EMAIL, "email_internet");
		publicAPItoInternalKey.put(DELETION_STATE, "deletion_state");
    }

	static {
		// Must mirror publicAPItoInternalKey in reverse so isInternalKey accepts every value
		// findMappedKey can return.
		internalKeytoFriendlyKey.put(DEVICE_ID, DEVICE_ID);
		internalKeytoFriendlyKey.put("notificationType", NOTIFICATION_TYPE);
		internalKeytoFriendlyKey.put("device_provider", DESCRIPTION_PROVIDER);
		internalKeytoFriendlyKey.put("lastSyncTime", DEVICE_LAST_SYNCTIME);
		internalKeytoFriendlyKey.put("device_type", DESCRIPTION_TYPE);
		internalKeytoFriendlyKey.put("device_level", DESCRIPTION_LEVEL);
		internalKeytoFriendlyKey.put("username", USERNAME);
		internalKeytoFriendlyKey.put("registration_time", REGISTRATION_TIME);
		internalKeytoFriendlyKey.put("mod_time", MOD_TIME);
		internalKeytoFriendlyKey.put("email_internet", EMAIL);
		internalKeytoFriendlyKey.put("deletion_state", DELETION_STATE);
    }

	public DeviceAPI(Device _device) {
		this.device = _device;
	}

	public String getDeviceid() {
		return device.getDeviceid();
	}

	public String getNotification_type() {
		return device.getnotificationType();
	}

	public String getDevice_provider() {
		return device.getDevice_provider();
	}

	/**
	 * Times are numeric in Device and are returned as decimal strings here.
	 */
	public String getLast_sync_time() {
		return Long.toString(device.getlastSyncTime());
	}

	public String getDevice_type() {
		return device.getDevice_type();
	}

	public String getDevice_level() {
		return device.getDevice_level();
	}

	public String getUsername() {
		return device.getUsername();
	}
	
	public String getRegistration_time() {
		return Long.toString(device.getRegistration_time());
	}

	public String getMod_time() {
		return Long.toString(device.getMod_time());
	}
	
	public String getDeletion_state() {
		return Integer.toString(device.getDeletion_state());
	}

	public String getEmail() {
		return device.getEmail();
	}

	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - The input is used back end and the method will perform a
	 *            match to find if any exact match in the map
	 * @return the associated map value or the originally provided key if no
	 *         match is available
	 */
	public static String findMappedKey(String key) {
		// Unknown keys pass through unchanged.
		if (publicAPItoInternalKey.containsKey(key)) {
			return publicAPItoInternalKey.get(key);
		}
		return key;
	}

	/**
	 * Test if the passed key is a known internal key
	 * 
	 * @param key - the internal key name
	 * @return true if the key is valid or false if it is not valid
	 */
	public static boolean isInternalKey(String key) {
		return internalKeytoFriendlyKey.containsKey(key);
	}

}
