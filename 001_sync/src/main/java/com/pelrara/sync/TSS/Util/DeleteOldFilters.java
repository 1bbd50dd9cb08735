package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;

import java.util.ArrayList;
import java.util.Map;

/**
 * Removes the old filters of a device that is deleted from the user's account; saveOldFilters
 * stores the result.
 */
public class DeleteOldFilters extends DeviceFilters {

	public DeleteOldFilters(String loginName, TSSAccountID accountId) {
		super(loginName, accountId, null);
	}

	/**
	 * Removes the device's old filters of every type, either the normal or the AFS ones.
	 */
	public void deleteDeviceFilters(String deviceName, boolean isAFSValue) {
		final Map<String, String> oldFilters = getOldFilters();
		final String prefix = oldFilterKey(deviceName, "", false);
		// Iterates over a copy of the keys, since removing from the map while iterating its key
		// set would throw ConcurrentModificationException.
		for (String key : new ArrayList<String>(oldFilters.keySet())) {
			// A device's normal and AFS filters share the prefix, so the suffix picks just one
			// kind.
			if (key.startsWith(prefix) && isAFSValue == key.endsWith("AFS")) {
				oldFilters.remove(key);
			}
		}
	}
}
