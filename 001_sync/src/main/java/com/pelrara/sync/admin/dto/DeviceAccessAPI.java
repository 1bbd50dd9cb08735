package com.pelrara.sync.admin.dto;

import com.pelrara.sync.util.DevProfileConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapts DeviceAccess to the REST names; the setters write straight through to the wrapped object.
 */
public class DeviceAccessAPI {
	// REST API names
	public static final String APPROVAL_POLICY = "approval_policy";
	public static final String APPROVAL_DEVICE_COUNT = "approval_device_count";
	public static final String APPROVAL_IDS= "approval_notify_addresses";

	private final DeviceAccess dSettings;
	
	// public name to internal name map
	private static Map<String, String> publicAPItoInternalKey = new HashMap<String, String>();

	// internal name to public name map
	private static Map<String, String> internalKeytoFriendlyKey = new HashMap<String, String>();

	static {
		// Internal keys come from the first element of each DevProfileConstants array and must
		// match the entries in internalKeytoFriendlyKey.
		publicAPItoInternalKey.put(APPROVAL_DEVICE_COUNT, DevProfileConstants.APPROVALNUMBER[0]);
		publicAPItoInternalKey.put(APPROVAL_POLICY, DevProfileConstants.APPROVALENABLED[0]);
		publicAPItoInternalKey.put(APPROVAL_IDS, DevProfileConstants.APPROVALNOTIFY[0]);
    }

	static {
		// The reverse of the map above; the two must be changed together.
		internalKeytoFriendlyKey.put(DevProfileConstants.APPROVALNUMBER[0], APPROVAL_DEVICE_COUNT);
		internalKeytoFriendlyKey.put(DevProfileConstants.APPROVALENABLED[0], APPROVAL_POLICY);
		internalKeytoFriendlyKey.put(DevProfileConstants.APPROVALNOTIFY[0], APPROVAL_IDS);
    }

	public DeviceAccessAPI(DeviceAccess settings) {
		this.dSettings = settings;
	}

	/**
	 * @return the approval_policy
	 */
	public String getApproval_policy() {
		return dSettings.getDevpapprovalenable();
	}

	/**
	 * @param devpapprovalenable - the approval policy to set
	 */
	public void setApproval_policy(String devpapprovalenable) {
		dSettings.setDevpapprovalenable(devpapprovalenable);
	}

	/**
	 * @return the approval_device_count
	 */
	public String getApproval_device_count() {
		// The count is stored as an int and returned as a decimal string, for example 5 gives "5".
		return Integer.toString(dSettings.getDevpapprovalnumber());
	}

	/**
	 * @param devpapprovalnumber - the approval device count to set
	 */
	public void setApproval_device_count(int devpapprovalnumber) {
		dSettings.setDevpapprovalnumber(devpapprovalnumber);
	}

	/**
	 * @return the approval_notify_addresses
	 */
	public String[] getApproval_notify_addresses() {
		return dSettings.getDevpnotifyaddress();
	}

	/**
	 * @param devpnotifyaddress - the approval notify addresses to set
	 */
	public void setApproval_notify_addresses(String[] devpnotifyaddress) {
		dSettings.setDevpnotifyaddress(devpnotifyaddress);
	}
	
	/**
	 * Find the internal key based on the client provided externally-used key
	 * 
	 * @param key - The input is used backend  and the method will perform a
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
