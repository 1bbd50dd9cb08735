package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.exceptions.DeviceDaoException;
import com.pelrara.sync.admin.dto.Device;
import com.pelrara.sync.admin.dto.DeviceDetail;
import com.pelrara.sync.admin.dto.DeviceSecurity;
import com.pelrara.sync.admin.dto.DeviceSecurityDetail;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * The list and find methods share one parameter shape: query map, service user, exact
 * directory-name match flag and organization ID as a long.
 */
public interface DeviceDao {
 	
	/**
	 * The single-user lookups still return lists, and with exact set to false one user string may
	 * match several devices.
	 */
	public List<DeviceDetail> getDeviceDetail(String deviceId, String userid, boolean exact, long orgId) 
			throws DeviceDaoException;

	public List<DeviceSecurityDetail> getDeviceSecurityDetail(String deviceId, String userid, boolean exact, long orgId) 
			throws DeviceDaoException;

	public List<Device> getAllDevices(MultivaluedMap<String,String> queryParams, String serviceUserid, boolean exactMatchDirectoryName, long orgId) 
			throws DeviceDaoException;
	
	 public List<Device> findDevice(MultivaluedMap<String,String> queryParams, String serviceUserid, boolean exactMatchDirectoryName, long orgId)
			throws DeviceDaoException;
	 
	 public List<DeviceSecurity> getAllDevicesSecurityRecords(MultivaluedMap<String,String> queryParams, String serviceUserid, boolean exactMatchDirectoryName, long orgId) 
				throws DeviceDaoException;
		
	 public List<DeviceSecurity> findDeviceSecurityRecords(MultivaluedMap<String,String> queryParams, String serviceUserid, boolean exactMatchDirectoryName, long orgId)
			 	throws DeviceDaoException;
	 
	 /**
	  * This takes only the exact-match flag, so the count ignores the query map, service user and
	  * organization ID that the list methods apply.
	  */
	 public long getDeviceMaxRows(boolean exactMatchDirectoryName);		
}
