package com.pelrara.sync.caf.auth.test;

import com.pelrara.sync.TSS.ExtRoutine.ValidateLoginInfo;
import com.pelrara.sync.TSS.Filters.DeviceFilters;
import com.pelrara.sync.caf.CAFException;
import com.pelrara.sync.caf.Credential;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.caf.auth.PreferenceAccessor;
import com.pelrara.sync.caf.auth.UserAccessor;
import com.pelrara.sync.caf.util.SyncURIMapping;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.DominoDBInfo;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Test user manager that serves users and preferences read from an XML file
 * (Users2.xml by default).
 *
 */
public class FakeUserManager2 implements UserAccessor, PreferenceAccessor {
    private UserMap users = null;

    /**
     * Creates an instance reading the default Users2.xml
     */
    public FakeUserManager2() {
        // The file is read in each constructor, so every instance holds its own parsed copy.
        init(Configuration.NTS_DIR_TRAVELER_DATA_CFG.getString() + "/" + "Users2.xml");
    }

    public FakeUserManager2(String userXmlFilename) {
        init(userXmlFilename);
    }

    private void init(String userXmlFilename) {
        DOMParserUM2 parser = new DOMParserUM2();
        users = parser.getUsers(parser.parseXMLdata(userXmlFilename));
        // --- debug
        users.dumpUsers();
    }

    /**
     * authenticate a user with user id and password.
     *
     * @param user id and password
     *
     * @return the credential when the login succeeds, otherwise null
     */
    public Credential authenticate(String loginName, String password, Map<String, Object> userPrefs) {

        if (isValidUser(loginName) && users.getPassword(loginName).equals(password)) {
            return new Credential(loginName, password, "99887766", null, 12);
        } else {
            return null;
        }
    }

    public Map<String, Object> getDevicePreference(String loginName, String deviceId) {
        if(XLog.isLoggable(XLog.FINEST)){
            XLog.zIMPLentering("com.pelrara.sync.caf.auth.test", "FakeUserManager2", "getDevicePreference", 85,
                    0);
        }
        Map<String, Object> retval = users.getDevicePreference(loginName, deviceId);
        // Unlike FakeUserManager, a missing preference stays null, so the devices map can hold a
        // null value.
        if (retval != null) {
            // always report English as preferred language
            retval.put("_preferLang", "en");
        }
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
        if (user != null)
            user.put("_userAccountID", String.valueOf(info.accountId));

        Map<String, Object> allDeviceFilters = getAllDeviceFilters(info.userId);

        NTSPreferences pref = new NTSPreferences(uri, devices, user, allDeviceFilters);
        return pref;
    }

    private Map<String, Object> getAllDeviceFilters(String loginName) {
        Map<String, Object> retVal = new HashMap<String, Object>();
        StringBuilder allDevices = new StringBuilder();
        Set<String> deviceList = ListenerStore.getInstance().getDevices(loginName);
        // The per-device filters all come from the user's "default" device preferences. Without
        // ListenerStore devices or those defaults, an empty map is returned with no device list
        // key.
        Map<String, Object> defaultProps = users.getDevicePreference(loginName, "default");
        if (deviceList != null && defaultProps != null) {
            for (String deviceName : deviceList) {
                // A comma goes before every device after the first, e.g. devices a, b give "a,b".
                if (allDevices.length() > 0) {
                    allDevices.append(',');
                }
                allDevices.append(deviceName);
                // transfer and rename
                DeviceFilters.addDeviceFilterToProperties(retVal, deviceName, defaultProps);
            }
            retVal.put("!sync_SyncFilterDevices", allDevices.toString());
            if(XLog.isLoggable(XLog.FINEST)){
                XLog.zIMPLfinest("com.pelrara.sync.caf.auth.test", "FakeUserManager2",
                        "getAllDeviceFilters", 155, 0, "[" + allDevices + "]=" + retVal);
            }
        }
        return retVal;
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
        // A user with no preferences gets null here, and getNTSPreferences then skips adding the
        // account id.
        if (retval != null) {
            // fixed timezone for test users
            retval.put("!TimezoneID", TimeZone.getTimeZone("EST"));
        }
        return retval;
    }

    public boolean isValidUser(String loginName) {
        return users.getPassword(loginName) != null;
    }

    /**
     * Returns the mail database info for the user
     *
     * @param loginName
     * @return DominoDBInfo
     */
    public DominoDBInfo lookupUser(String loginName, Map<String, Object> userPreferences) {
        // Unlike FakeUserManager, an info object is always built, even for an unknown user.
        DominoDBInfo dbinfo = new DominoDBInfo();
        dbinfo.setUser(loginName, null);
        dbinfo.setActiveServer("thisServer", "mail/" + loginName + ".nsf");
        return dbinfo;
    }

    public void shutdown() throws CAFException {
    }


}
