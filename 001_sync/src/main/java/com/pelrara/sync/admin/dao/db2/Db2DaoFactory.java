package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.dao.AbstractDaoFactory;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.UserDao;

/**
 * This factory returns a new DAO instance on every call. That matters because the client versions
 * DAO keeps per-request search state in its fields.
 */
public class Db2DaoFactory extends AbstractDaoFactory {
	
	/**
	 * Gives the device DAO implementation for the database.
	 * 
	 * @return device dao implementation for database
	 */
	@Override
	public DeviceDao getDeviceDAO() {
		return new Db2DeviceDaoImpl();
	}

	/**
	 * Gives the User DAO implementation for the database.
	 * 
	 * @return User dao implementation for database
	 */
	@Override
	public UserDao getUserDAO() {
		return new Db2UserDaoImpl();
	}
	
	/**
	 * Gives the Default Settings DAO implementation for the database.
	 * 
	 * @return Default Settings dao implementation for database
	 */
	@Override
	public DefaultDeviceSettingsDao getDefaultDeviceSettingsDao() {
		return new Db2DefaultSettingsDaoImpl();
	}
	
	/**
	 * Gives the Server DAO implementation for the database.
	 * 
	 * @return Server dao implementation for database
	 */
	@Override
	public ServerDao getServerDao() {
		return new Db2ServerDaoImpl();
	}
	
	/**
	 * Gives the ClientVersions DAO implementation for the database.
	 * 
	 * @return Client Versions dao implementation for database
	 */
	@Override
	public ClientVersionsDao getClientVersionsDao() {
		// A fresh instance is returned on each call, so search state stored by one caller is not
		// seen through another instance.
		return new Db2ClientVersionsDaoImpl();
	}
	
	/**
	 * Gives the Approved Apps DAO implementation for the database.
	 * 
	 * @return ApprovedAppsDao dao implementation for database
	 */
	@Override
	public ApprovedAppsDao getApprovedAppsDao(){
		return new Db2ApprovedAppsImpl();
	}

}
