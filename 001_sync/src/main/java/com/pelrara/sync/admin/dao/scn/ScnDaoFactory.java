/*
 * Supplies the DAO objects for the SCN environment through one shared instance created when the
 * class loads. The device and user getters build a new ScnDeviceDaoImpl or ScnUserDaoImpl on every
 * call, in a base-typed and an SCN-typed form. ScnDaoImplUtil uses the SCN-typed form to set
 * headers and UriInfo. The approved-apps, default-settings, server and client-version getters
 * throw UnsupportedOperationException. Device-access settings come from getDeviceAccessDao
 * instead.
 */
package com.pelrara.sync.admin.dao.scn;

import com.pelrara.sync.admin.dao.AbstractDaoFactory;
import com.pelrara.sync.admin.dao.ApprovedAppsDao;
import com.pelrara.sync.admin.dao.ClientVersionsDao;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.DeviceDao;
import com.pelrara.sync.admin.dao.ServerDao;
import com.pelrara.sync.admin.dao.UserDao;

public class ScnDaoFactory extends AbstractDaoFactory
{
    /**
     * Eager instance; the factory keeps no other state, so every caller shares it.
     */
    private static ScnDaoFactory _singletonInstance = new ScnDaoFactory();
    /**
     * get instance of Dao factory
     * @return ScnDaoFactory instance
     */
    public static ScnDaoFactory getInstance()
    {
        return _singletonInstance;
    }

    /**
     * get device DAO
     * @return DeviceDao instance
     */
    @Override
    public DeviceDao getDeviceDAO() {
        // A new object on each call, so headers and UriInfo set on one returned DAO stay with that
        // instance.
        return new ScnDeviceDaoImpl();
    }

    /**
     * get SCN device DAO
     * @return ScnDeviceDao instance
     */
    public ScnDeviceDao getScnDeviceDAO() {
        return new ScnDeviceDaoImpl();
    }

    /**
     * get user DAO
     * @return UserDAO instance
     */
    @Override
    public UserDao getUserDAO() {
        return new ScnUserDaoImpl();
    }
    /**
     * get SCN user DAO
     * @return ScnUserDao instance
     */
    public ScnUserDao getScnUserDAO() {
        return new ScnUserDaoImpl();
    }

    @Override
    public ApprovedAppsDao getApprovedAppsDao()
    {
        // Unchecked, so any caller reaching these four getters through AbstractDaoFactory fails at
        // runtime rather than at compile time.
        throw new UnsupportedOperationException("The method getApprovedAppsDao is not implemented for SCN environment.");
    }

    @Override
    public DefaultDeviceSettingsDao getDefaultDeviceSettingsDao()
    {
        throw new UnsupportedOperationException("The method getDefaultDeviceSettings is not implemented for SCN environment.");
    }

    @Override
    public ServerDao getServerDao()
    {
        throw new UnsupportedOperationException("The method getDerverDao is not implemented for SCN environment.");
    }

    @Override
    public ClientVersionsDao getClientVersionsDao()
    {
        throw new UnsupportedOperationException("The method getClientVersionDao is not implemented for SCN environment.");
    }

    public DefaultDeviceSettingsDao getDeviceAccessDao()
    {
        // Declared as DefaultDeviceSettingsDao; ScnDaoImplUtil casts the result to
        // ScnDeviceAcessDao to set headers and UriInfo on it.
        return new ScnDeviceAccessDaoImpl();
    }


}
