/*
 * Builds the NSF-backed DAO implementations, and each getter returns a new instance per call, so
 * no DAO object is shared between callers.
 */
package com.pelrara.sync.admin.dao.nsf;

import com.pelrara.sync.admin.dao.AbstractDaoFactory;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.UserDao;

/**
 * Instantiates instances of DAO classes to operate against NSFs
 * 
 */
public class NsfDaoFactory extends AbstractDaoFactory {

	@Override
	public DeviceDao getDeviceDAO() {
		return new NsfDeviceDaoImpl();
	}

	@Override
	public UserDao getUserDAO() {
		return new NsfUserDaoImpl();
	}

	@Override
	public DefaultDeviceSettingsDao getDefaultDeviceSettingsDao() {
		return new NsfDefaultSettingsDaoImpl();
	}
	
	@Override
	public ServerDao getServerDao(){
		// The returned DAO throws ServerDaoException from both list methods and reports zero rows,
		// since server data is available only in an HA environment.
		return new NsfServerDaoImpl();
	}
	
	@Override
	public ClientVersionsDao getClientVersionsDao(){
		// A fresh instance starts with an empty result list; this DAO appends every search's
		// results to that list without clearing it.
		return new NsfClientVersionsDaoImpl();
	}
	
	@Override
	public ApprovedAppsDao getApprovedAppsDao(){
		return new NsfApprovedAppsDaoImpl();
	}

}
