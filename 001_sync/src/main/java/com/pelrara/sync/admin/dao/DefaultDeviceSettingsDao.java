/*
 * Declares the default device settings: update applies values from a parameter map, and two
 * getters return the settings and the device-access settings as separate objects.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DeviceAccess;

import javax.ws.rs.core.MultivaluedMap;

public interface DefaultDeviceSettingsDao {

	public void update(MultivaluedMap<String,String> queryParams) 
			throws DefaultsettingsDaoException;
	
	public DefaultSettings getDefaultDeviceSettings() 
			throws DefaultsettingsDaoException;
	
	public DeviceAccess getDeviceAccessSettings() 
			throws DefaultsettingsDaoException;
}
