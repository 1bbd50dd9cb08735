package com.pelrara.sync.admin;

import com.pelrara.sync.admin.dao.AbstractDaoFactory;
import com.pelrara.sync.admin.dao.exceptions.DaoConfigurationException;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.db.PersistentStore;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ComponentNotStartedException;
import com.pelrara.sync.util.Configuration;

import java.util.Locale;
import java.util.logging.Level;

/**
 * ConfigEngine contains methods for configuration databse management
 */
public final class ConfigEngine {

	private static ConfigEngine _instance = new ConfigEngine();
	private boolean initialized = false;
	private static boolean haFlag = false;

	/**
	 * private constructor ConfigEngine
	 *
	 */
	private ConfigEngine() {
	}

	/**
	 * returns an instance of ConfigEngine
	 *
	 * @return ConfigEngine
	 */
	public static ConfigEngine getCurrentInstance() {
		return _instance;
	}

	/**
	 * The DAO factory in use
	 */
	private AbstractDaoFactory daoFactory;

	/**
	 * Starts up the config engine and selects the DAO factory
	 */
	public void startup() {

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin", "ConfigEngine", "startup", 70, 0, "initialized=" + initialized);
        }
		long timeStart = System.currentTimeMillis();

		try {
			// Only run the startup just once
			if (!initialized) {

				// HA status is decided from the connection URL before anything else, because it
				// chooses between the PersistentStore path and the NSF DAO factory.
				setHA(); // Determine HA status

				// by default daofactory is set to NSF
				if ( isHA() ) {
                    // Initialize PersistentStore
					String ntsDb2jarLocation = System.getProperty("NTS_DB_JAR");
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.admin", "ConfigEngine", "startup", 82, 0, "NTS_DB_JAR=" + ntsDb2jarLocation);
                    }
					if (null == ntsDb2jarLocation || ntsDb2jarLocation.isEmpty()) {
						if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin", "ConfigEngine", "startup", 85, 0, "NTS_DB_JAR has not been set in the config.ini. Traveler Administration REST API is not available.");
                        }
                        return;
                    }
                    try {
                        PersistentStore.startup(true, false, false, false);
                        daoFactory = AbstractDaoFactory.getDAOFactory(2);
						if (XLog.isLoggable(XLog.FINE)) {
                        	XLog.zIMPLfine("com.pelrara.sync.admin", "ConfigEngine", "startup", 95, 0, "Using:" + ntsDb2jarLocation + " as Admin Persistent store.");
						}
                    } catch (ComponentNotStartedException cnse) {
                        // The store-backed factory is still chosen when PersistentStore fails to
                        // start, and initialization is marked complete anyway.
                        daoFactory = AbstractDaoFactory.getDAOFactory(2);
						if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.admin", "ConfigEngine", "startup", 101, 0, cnse);
						}
						if (Configuration.isInstallLotusLive()) {
							XLogManager.getInstance().setActivityLevel(Level.FINE);
						}
                    }
				} else {
					daoFactory = AbstractDaoFactory.getDAOFactory(1);
					if (XLog.isLoggable(XLog.FINE)) {
						XLog.zIMPLfine("com.pelrara.sync.admin", "ConfigEngine", "startup", 113, 0, "Using NSF as Admin Persistent store.");
					}
				}
				initialized = true;
			}
        } finally {
			if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.admin", "ConfigEngine", "startup", 121, 0, "initialized=" + initialized, "isHA=" + isHA(), "Elapsed time=" + (System.currentTimeMillis() - timeStart) + "ms");
			}
        }
    }

	/**
	 * Returns true if Traveler is configured for HA (ConfigDB is in an external
	 * database)
	 *
	 * @return true if HA
	 */
	public boolean isHA() {
		return haFlag;
	}

	/**
	 * Getter for provider
	 *
	 * @return the DAO factory
	 */
	public AbstractDaoFactory getCurrentDaoFactory() {
		return daoFactory;
	}

	/**
	 * Check if ConfigEngine has been initialized
	 *
	 * @return true if initialized
	 */
	private boolean checkIfInitialized() {
		if (initialized) {
			return true;
		} else {
			if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin", "ConfigEngine", "checkIfInitialized", 143, 0, "ConfigEngine has not been initialized.  Check the caller.", new Exception("check the caller"));
            }
			return false;
        }
    }

    /**
	 * Shuts down the config engine and, in HA mode, the PersistentStore.
	 *
	 * @param msTimeToWait
	 *            the maximum time to wait (in milliseconds) until it answers
	 * @throws DaoConfigurationException
	 */
	public void shutdown(long msTimeToWait) throws DaoConfigurationException {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.admin", "ConfigEngine", "shutdown", 157, 0, "Wait up to " + msTimeToWait + "ms");
        }
		long timeStart = System.currentTimeMillis();

		// Nothing is released if startup never completed, and checkIfInitialized logs an error
		// with the caller's stack.
		if (checkIfInitialized()) {
			// Shut down PersistentStore
			try {
				if (isHA()) {
					// PersistentStore was started only in HA mode, so it is shut down only in that
					// mode.
					PersistentStore.shutdown(msTimeToWait);
            }
			} catch (CAFException e) {
				throw new DaoConfigurationException(e.getLocalizedMessage(), e);
            }
			// getCurrentDaoFactory returns null after shutdown, but initialized stays true, so
			// startup will not select a factory again.
			daoFactory = null;
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.admin", "ConfigEngine", "shutdown", 174, 0, "Wait up to " + msTimeToWait + "ms", "Elapsed time: " + (System.currentTimeMillis() - timeStart) + "ms");
        }
    }

	/**
	 * Checks to see if the configuration database is NOT derby.
	 * 
	 */
	private static void setHA() {

		String dbURL = com.pelrara.sync.util.Configuration.NTS_DBCONNECTIONURL.getString();

		// An empty or missing primary URL falls back to the external URL. If that is also null,
		// the toLowerCase call below throws.
		if ((dbURL == null) || (dbURL.isEmpty())) {
			dbURL = com.pelrara.sync.util.Configuration.NTS_DBCONNECTIONURL_EXT.getString();
			if (XLog.isLoggable(XLog.FINE)) {
				XLog.zIMPLfine("com.pelrara.sync.admin", "ConfigEngine", "setHA", 186, 0, "NTS_DBCONNECTIONURL is empty, trying NTS_DBCONNECTIONURL_EXT: " + dbURL);
			}
        }

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLfinest("com.pelrara.sync.admin", "ConfigEngine", "setHA", 189, 0, "Admin Persistent Store Driver Class is "+com.pelrara.sync.util.Configuration.NTS_DBDRIVERCLASS.getString()+ " and DB CONNECTION URL is " + dbURL);
        }
		Configuration.JDBCDriverInfo driverInfo = Configuration.JDBCDriverInfo.getForUrl(dbURL.toLowerCase(Locale.ENGLISH));
		if (driverInfo == null) {
			if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin", "ConfigEngine", "setHA", 195, 0, "Unable to determine JDBC driver information.  Defaulting to non-HA mode.");
			}
		} else {
			// Any recognized driver URL that does not start with jdbc:derby counts as HA. If the
			// driver is unknown, haFlag keeps its previous value.
			haFlag = !(dbURL.toLowerCase(Locale.ENGLISH).startsWith("jdbc:derby"));
		}

	}

}
