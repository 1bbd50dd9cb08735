package com.pelrara.sync.caf.auth.test;

import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.auth.PreferenceAccessor;
import com.pelrara.sync.caf.auth.UserAccessor;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Test user manager that serves users and preferences read from Users.xml.
 *
 */
public class FakeUserManager implements UserAccessor, PreferenceAccessor {
    /**
     * The path is relative to the configured directory, and the log below resolves it against the
     * working directory.
     */
    private static final String XML_FILE = Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "Users.xml";
    private static UserMap users = null;
    static { // read the XML file only once and cache the users
        if(XLog.isLoggable(XLog.FINE)){
            XLog.zIMPLfine("com.pelrara.sync.caf.auth.test", "FakeUserManager", "<init>", 40,
                    0, "Reading Fake User data from " + System.getProperty("user.dir")
                            + File.separator + XML_FILE);
        }
        DOMParserUM parser = new DOMParserUM();
        users = parser.getUsers(parser.parseXMLdata(XML_FILE));
        // --- debug
        users.dumpUsers();
    }

    /**
     * Creates an instance of FakeUserManager
     */
    public FakeUserManager() {}

    /**
     * authenticate a user with user id and password.
     *
     * @param user id and password
     *
     * @return the credential when the login succeeds, otherwise null
     */
    public Credential authenticate(String loginName, String password, Map<String, Object> userPrefs){

        // The password is compared exactly and case-sensitively; isValidUser first rules out a
        // null stored password.
        if (isValidUser(loginName) && users.getPassword(loginName).equals(password)) {
            return new Credential(loginName, password, "99887766", null, 12);
        } else {
            return null;
        }
    }

    public Map<String, Object> getDevicePreference(String loginName, String deviceId) {
        Map<String, Object> retval = users.getDevicePreference(loginName, deviceId);
        if (retval == null) {
            retval = new HashMap<String, Object>();
        }
        // always report English as preferred language
        retval.put("_preferLang", "en");
        return retval;
    }


    /**
     * This method returns the NTS preferences object for the user
     *
     * @param info login info of the user
     * @param isCheckUserCache not used
     *
     * @return com.pelrara.sync.caf.auth.NTSPreferences
     */
    public NTSPreferences getNTSPreferences(ValidateLoginInfo info, boolean isCheckUserCache) throws CAFException {
        Map<String, SyncURIMapping> uri = getUriMapping(info.userId);
        Map<String, Map<String, Object>> devices = new HashMap<String, Map<String, Object>>();
        devices.put(info.device, getDevicePreference(info.userId, info.device));
        Map<String, Object> user = getUserPreference(info.userId);
        // getUserPreference never returns null here, so the account id is always added.
        if (user != null)
            user.put("_userAccountID", String.valueOf(info.accountId));

        Map<String, Object> allDeviceFilters = getAllDeviceFilters(info.userId);

        NTSPreferences pref = new NTSPreferences(uri, devices, user, allDeviceFilters);
        return pref;
    }

    private Map<String, Object> getAllDeviceFilters(String loginName) {
        Map<String, Object> retval = users.getAllDeviceFilters(loginName);
        if (retval == null) {
            retval = new HashMap<String, Object>();
        }
        return retval;
    }

    /**
     * returns user's password
     *
     * @param user id
     *
     * @return password
     */
    public String getPassword(String loginName) {
        return users.getPassword(loginName);
    }

    /**
     * Retrieves URIMapping
     *
     * @param user id
     *
     * @return URIMapping Object
     */
    public Map<String, SyncURIMapping> getUriMapping(String loginName) {
        return users.getUriMapping(loginName);
    }


    public Map<String, Object> getUserPreference(String loginName) {
        Map<String, Object> retval = users.getUserPreference(loginName);
        if (retval == null) {
            retval = new HashMap<String, Object>();
        }

        // fixed timezone for test users
        retval.put("!TimezoneID", TimeZone.getTimeZone("EST"));
        return retval;
    }

    public boolean isValidUser(String loginName) {
        return null != users.getPassword(loginName);
    }

    public void shutdown() throws CAFException {
    }

    /**
     * Returns the mail database info for a valid user
     *
     * @param loginName
     * @return DominoDBInfo, or null for an unknown user
     */
    public DominoDBInfo lookupUser(String loginName, Map<String, Object> userPreferences) {
        DominoDBInfo dbinfo = null;
        // An unknown user gets null rather than a database info.
        if (isValidUser(loginName)) {
            dbinfo = new DominoDBInfo();
            dbinfo.setUser(loginName, null);
            dbinfo.setActiveServer("thisServer", "mail/" + loginName + ".nsf");
        }
        return dbinfo;
    }
}
