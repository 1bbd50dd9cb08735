/*
 * Maps an integer code to a concrete DAO factory whose six abstract getters each return one DAO
 * interface. Callers pick a backend once through getDAOFactory, then take every DAO from the
 * returned factory.
 */
package com.pelrara.sync.admin.dao;

import com.pelrara.sync.admin.dao.db2.Db2DaoFactory;
import com.pelrara.sync.admin.dao.nsf.NsfDaoFactory;

public abstract class AbstractDaoFactory {
    public static final int NSF = 1;
    public static final int DB2 = 2;
    public static final int CLOUDSCAPE = 3;
    public static final int FILE = 4;

    public abstract DeviceDao getDeviceDAO();
 
    public abstract UserDao getUserDAO();

    public abstract DefaultDeviceSettingsDao getDefaultDeviceSettingsDao();
    
    public abstract ServerDao getServerDao();
    
    public abstract ClientVersionsDao getClientVersionsDao();
    
    public abstract ApprovedAppsDao getApprovedAppsDao();

    /**
     * Returns an object representing the requested DAO factory.
     */
    public static AbstractDaoFactory getDAOFactory(int whichFacotry) {
        AbstractDaoFactory factory = null;
        // Only NSF and DB2 have their own cases. CLOUDSCAPE, FILE and any other number fall to
        // default and get an NsfDaoFactory, so the result is never null, and each call builds a
        // new instance.
        switch (whichFacotry) {            
            case NSF:
                factory = new NsfDaoFactory();
                break;
            case DB2 :
                factory = new Db2DaoFactory();
                break;
            default:
                factory = new NsfDaoFactory();
        }
        return factory;
    }
}
