/*
 * Reads and writes organization device settings and reads four name lists from the database for
 * the admin REST layer. The organization id comes from the request's thread-local REST context. Id
 * "0" routes an update to the default settings; any other id routes it to that organization's
 * device access settings. The name-list getters each run a query, then turn the row array into a
 * String array, abbreviating user names through DominoUtil except for Android domain names. Every
 * failure is logged and rethrown as a DAO exception carrying HTTP 500.
 */
package com.pelrara.sync.admin.dao.db2;

import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.dao.DefaultDeviceSettingsDao;
import com.pelrara.sync.admin.dao.exceptions.DefaultsettingsDaoException;
import com.pelrara.sync.admin.dao.exceptions.ExcludenamesDaoException;
import com.pelrara.sync.admin.dao.exceptions.IncludenamesDaoException;
import com.pelrara.sync.admin.dto.DefaultSettings;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.admin.rest.api.RestRequestThreadLocal;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectApprovalNotifyNames;
import com.pelrara.sync.db.queries.SelectExcludeAndroidDomainNames;
import com.pelrara.sync.db.queries.SelectExcludeNames;
import com.pelrara.sync.db.queries.SelectIncludeNames;
import com.pelrara.sync.logging.XLog;

import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.MultivaluedMap;

import lotus.domino.NotesException;

/**
 * The {@code Db2DefaultSettingsDaoImpl} class implements the {@code DefaultDeviceSettingsDao Interface} to perform the
 * operation for Settings related tasks.
 */
public class Db2DefaultSettingsDaoImpl implements DefaultDeviceSettingsDao {

    /**
     * <p>
     * Get the Default Device settings for all the organizations
     * <p>
     * 
     * @return {@code DefaultSettings}:- Returns the default settings 
     * @throws DefaultsettingsDaoException:- Throws DefaultsettingsDaoException with failure HTTP error code.
     */ 
    @Override
    public DefaultSettings getDefaultDeviceSettings() throws DefaultsettingsDaoException {
        // Delegates entirely and, unlike getDeviceAccessSettings, never reads the organization id,
        // so the result does not depend on which organization made the request.
        return DB2DefaultSettingsImplUtil.getDefaultDeviceSettings();

    }

    /**
     * <p>
     * Updates the Default Settings
     * <p>
     *
     * @param queryParams
     *            - MultivaluedMap containing key value pairs of the settings and their associated values.
     *
     * @throws DefaultsettingsDaoException
     */
    @Override
    public void update(MultivaluedMap<String, String> queryParams) throws DefaultsettingsDaoException {
        // A null or empty map is not an error: nothing is written, only an INFO message is logged,
        // and the caller gets a normal return.
        if (null != queryParams && !queryParams.isEmpty()) {
            try {
                // Must run on a thread where the REST request context has been set, because the
                // organization id is read from the thread-local context.
                String orgid = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
                Properties dSettings = new Properties();
                // Keys are lowercased with Locale.ENGLISH so the result does not depend on the
                // server's default locale. Keys differing only in case map to the same property,
                // and the last one iterated wins. Only the first value of each key is kept. A key
                // with no values gives a null value, which Properties rejects with a
                // NullPointerException that ends in the 500 below.
                for (String key : queryParams.keySet()) {
                    dSettings.put(key.toLowerCase(Locale.ENGLISH), queryParams.getFirst(key));
                }
                // Only the exact string "0" selects the organization-wide defaults. Any other id,
                // including null, goes to the organization-specific update.
                if ("0".equals(orgid)) {
                    DB2DefaultSettingsImplUtil.updateDefaultSettings(dSettings);
                } else {
                    DB2DefaultSettingsImplUtil.updateDeviceAccessSettings(dSettings, orgid);
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "update", 89, 0,
                            "Internal Error occured while updating ADMIN settings");
                }
                DefaultsettingsDaoException dse = new DefaultsettingsDaoException(e);
                dse.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                throw dse;
            }
        } else {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "update", 63, 0,
                        "No Default settings updates required");
            }
        }
    }
    
    /**
     * <p>
     * Get the Device Access settings for the Organization
     * <p>
     * 
     * @return {@code DeviceAccess}:- Returns the device access settings 
     * @throws DefaultsettingsDaoException:- Throws DefaultsettingsDaoException with failure HTTP error code.
     */ 
    @Override
    public DeviceAccess getDeviceAccessSettings() throws DefaultsettingsDaoException {
        // Device access settings are per organization, so the id from the current request's
        // context decides which record is read.
        String orgid = RestRequestThreadLocal.getTravelerRestContext().getOrganizationId();
        return DB2DefaultSettingsImplUtil.getDeviceAccessSettings(orgid);
    }

    /**
     * <p>
     * This method will get all include names and return the string array
     * <p>
     * 
     * @return {@code String[]}:-Returns the String array consisting of all Include names
     * @throws IncludenamesDaoException
     *             :- Throws IncludenamesDaoException with failure HTTP error code.
     */
    public String[] getOldAllIncludeNames() throws IncludenamesDaoException {

        // Stays null when the query yields a null row array, because the converter returns null
        // rather than an empty array.
        String[] includeNames = null;

        try {

            // The converter can throw NotesException while abbreviating names. The general catch
            // below handles it, so one bad name fails the whole list.
            SelectIncludeNames.ResultRow[] rr = SelectIncludeNames.getArray();
            includeNames = addIncludeNamesToDefaultSettings(rr);

        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "getOldAllIncludeNames",
                        119, 0, "Error while retrieving list of include names from DB2", e);
            }
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "getOldAllIncludeNames",
                        126, 0, "Internal Error retrieving list of include names ", e);
            }
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        }

        return includeNames;
    }



    /**
     * <p>
     * This method will get all exclude names and return the string array
     * <p>
     * 
     * @return {@code String[]}:-Returns the String array consisting of all Exclude names
     * @throws ExcludenamesDaoException
     *             :- Throws ExcludenamesDaoException with failure HTTP error code.
     */
    public String[] getOldAllExcludeNames() throws ExcludenamesDaoException {

        String[] excludeNames = null;

        try {

            // Same read-then-abbreviate pipeline as the include names, but reading exclude_name
            // and reporting through ExcludenamesDaoException.
            SelectExcludeNames.ResultRow[] rr = SelectExcludeNames.getArray();
            excludeNames = addExcludeNamesToDefaultSettings(rr);

        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "getOldAllExcludeNames",
                        149, 0, "Error while retrieving list of exclude names from DB2 ", e);
            }
            ExcludenamesDaoException dde = new ExcludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl", "getOldAllExcludeNames",
                        156, 0, "Internal Error retrieving list of exclude names", e);
            }
            ExcludenamesDaoException dde = new ExcludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        }

        return excludeNames;
    }

    /**
     * <p>
     * This method will get all android exclude domain names and return the string array
     * <p>
     * 
     * @return {@code String[]}:-Returns the String array consisting of all android exclude domain names
     * @throws IncludenamesDaoException
     *             :- Throws IncludenamesDaoException with failure HTTP error code.
     */
    public String[] getOldAllAndroidDomainNames() throws IncludenamesDaoException {
        // Of the four list getters, this is the only one that logs method entry at FINEST.
        if (XLog.isLoggable(XLog.FINEST))
            XLog.zIMPLentering("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                    "getOldAllAndroidDomainNames", 171, 0);

        String[] includeNames = null;

        try {

            SelectExcludeAndroidDomainNames.ResultRow[] rr = SelectExcludeAndroidDomainNames.getArray();
            // Domain names are copied without abbreviation, so NotesException cannot arise here.
            // The general catch still covers runtime errors.
            includeNames = addDomaiNamesToDefaultSettings(rr);

        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "getOldAllAndroidDomainNames", 180, 0, "Error while retrieving list of include names from DB2",
                        e);
            }
            // Failures are reported as IncludenamesDaoException, the same type as the include-name
            // list, with the same 500 code.
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "getOldAllAndroidDomainNames", 187, 0, "Internal Error retrieving list of include names ", e);
            }
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        }

        return includeNames;
    }

    /**
     * Returns the abbreviated approval notify names, or null when the query gives no row array.
     * Failures are reported as IncludenamesDaoException with HTTP 500.
     */
    public String[] getOldAllApprovalNotifyNames() throws IncludenamesDaoException {

        String[] approvalNotifyNames = null;

        try {

            SelectApprovalNotifyNames.ResultRow[] rr = SelectApprovalNotifyNames.getArray();
            approvalNotifyNames = addApprovalNotifyNamesToDefaultSettings(rr);

        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "getOldAllApprovalNotifyNames", 209, 0,
                        "Error while retrieving list of approval notify names from DB2", e);
            }
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        } catch (Exception e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "getOldAllApprovalNotifyNames", 216, 0,
                        "Internal Error retrieving list of approval notify names ", e);
            }
            IncludenamesDaoException dde = new IncludenamesDaoException(e);
            dde.setErrCode(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            throw dde;
        }

        return approvalNotifyNames;
    }


    /**
     * Maps rows one-to-one in order. For example, 3 rows give an array of length 3 where index i
     * holds the abbreviated form of row i's include_name. A null row array gives null and skips
     * the FINEST count log.
     */
    private String[] addIncludeNamesToDefaultSettings(SelectIncludeNames.ResultRow[] rr) throws NotesException {

        if (rr != null) {

            String[] includeNames = new String[rr.length];

            for (int i = 0; i < rr.length; i++) {
                includeNames[i] = DominoUtil.getAbbreviatedUserName(rr[i].include_name);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "addIncludeNamesToDefaultSettings", 232, 0, "Added "
                        + includeNames.length + " include names to Default settings");
            }

            return includeNames;
        }
        return null;
    }

    /**
     * Same one-to-one conversion as the include names, reading exclude_name. A null row array
     * gives null, and a NotesException from any row aborts the whole conversion.
     */
    private String[] addExcludeNamesToDefaultSettings(SelectExcludeNames.ResultRow[] rr) throws NotesException {

        if (rr != null) {

            String[] excludeNames = new String[rr.length];

            for (int i = 0; i < rr.length; i++) {
                excludeNames[i] = DominoUtil.getAbbreviatedUserName(rr[i].exclude_name);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "addExcludeNamesToDefaultSettings", 247, 0, "Added "
                        + excludeNames.length + " exclude names to Default settings");
            }

            return excludeNames;
        }
        return null;
    }

    /**
     * Copies domain_name values unchanged, one per row in row order. A null row array gives null.
     */
    private String[] addDomaiNamesToDefaultSettings(SelectExcludeAndroidDomainNames.ResultRow[] rr) {

        if (rr != null) {

            String[] domainNames = new String[rr.length];

            for (int i = 0; i < rr.length; i++) {
                domainNames[i] = rr[i].domain_name;
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "addDomaiNamesToDefaultSettings", 262, 0, "Added "
                        + domainNames.length + " android domain names to Default settings");
            }

            return domainNames;
        }
        return null;

    }

    /**
     * One-to-one, order-preserving conversion of approval_notify_name values through DominoUtil
     * abbreviation. A null row array gives null.
     */
    private String[] addApprovalNotifyNamesToDefaultSettings(SelectApprovalNotifyNames.ResultRow[] rr) throws NotesException {

        if (rr != null) {

            String[] approvalNames = new String[rr.length];

            for (int i = 0; i < rr.length; i++) {
                approvalNames[i] = DominoUtil.getAbbreviatedUserName(rr[i].approval_notify_name);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.admin.dao.db2", "Db2DefaultSettingsDaoImpl",
                        "addApprovalNotifyNamesToDefaultSettings", 278, 0, "Added "
                        + approvalNames.length + " approval notify names to Default settings");
            }

            return approvalNames;
        }
        return null;
    }
}
