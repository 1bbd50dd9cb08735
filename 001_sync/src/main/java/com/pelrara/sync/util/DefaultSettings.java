/*
 * Caches the settings applied to a device that has no settings yet and no matching policy,
 * together with the include and exclude user/group lists and, on cloud installs, each
 * organization's device approval settings. refreshSettings fills the cache in one of two ways:
 * from a document in LotusTraveler.nsf through convertDocToProp, or from the relational store when
 * HADR is on, through processFromDB2, convertDB2ToProp and convertToJavaProps. Both paths turn
 * items whose names end in HA into the colon-separated locked key list through buildDPLocked.
 * getDefaultSettings and printStatus load the cache when it is empty, then copy or print it while
 * holding the defaultSettingsProp monitor, which the loaders also hold. convertDocToProp is public
 * and also converts Domino policy documents, using lockedNotInPolicy from the last refresh to
 * extend their locked lists. Approval settings come from the cache, or from a customer config doc
 * read on a pool thread that the caller waits on with a timeout.
 */
package com.pelrara.sync.util;

import static com.pelrara.sync.util.DevProfileConstants.*;

import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.admin.dao.nsf.NsfUtils;
import com.pelrara.sync.admin.dto.DeviceAccess;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.db.queries.SelectDefaultSettingsObj;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.dispatch.Dispatch;
import com.pelrara.sync.hadr.HADRUtil;
import com.pelrara.sync.logging.XLog;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import lotus.domino.Database;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.DocumentCollection;
import lotus.domino.Item;
import lotus.domino.NotesException;

/**
 * This class holds a Properties structure that contains a description of the settings that would be used for a device that doesn't have settings yet (a new device)
 * and doesn't have an applicable policy, together with the users and groups they apply to or are excluded from.
 * 
 * This is a singleton Object whose data is read from a document in the LotusTraveler.nsf database, or from the relational DB when HADR is enabled, on each refresh.
 * It also caches the device access (approval policy) settings of each organization.
 */
public final class DefaultSettings {
    /**
     * Note ID of the default settings document, read once when the singleton is built. When it is
     * null, refreshSettings skips the NSF branch, so the cache can then be filled only by the HADR
     * branch.
     */
    private final String defaultSettingsNoteID = UpdateTravelerDB.getInstance().getDefaultSettingsNoteID();

    /**
     * The cached default settings. Its monitor also locks includeNames, excludeNames and the
     * refresh work: getDefaultSettings, printStatus, the NSF branch of refreshSettings and
     * processFromDB2 all synchronize on it. Properties is a Hashtable whose own methods lock the
     * same object, so holding this monitor also blocks single get and put calls from other
     * threads. An empty map is taken to mean the settings were never loaded, and it triggers a
     * refresh.
     */
    private final Properties defaultSettingsProp = new Properties();

    /**
     * Approval settings keyed by organization id. Key "0" holds the cloud defaults, which
     * getAllDeviceAccessSettings skips. The NSF loader adds entries without clearing the map,
     * while the relational loader clears and refills it while holding the map's monitor.
     * ConcurrentHashMap rejects null keys, so a lookup with a null org id throws
     * NullPointerException.
     */
    private final Map<String, DeviceAccess> deviceAccessSettings = new ConcurrentHashMap<String, DeviceAccess>();

    // last modified time of the default settings document
    private String lastModifiedTime = ""; // default value

    // this field holds a list of the users and/or groups to which the default settings apply.
    // This comes from the includeNames multi-value field.
    private List<String> includeNames = new ArrayList<String>();

    // this field holds a list of the users and/or groups which are excluded from the default settings.
    private List<String> excludeNames = new ArrayList<String>();

    /**
     * The peak and off-peak schedule keys, each followed by a colon: with keys P and O the value
     * is "P:O:". convertDocToProp puts it in front of a locked list that contains the auto sync
     * key when the document has no peak schedule item. The startsWith test against it keeps the
     * prefix from being added twice.
     */
    private final String LOCKEDSCHEDULE = PEAKSCHEDULE[0] + ":" + OFFPEAKSCHEDULE[0] + ":";

    // colon separated list of the keys locked by the "HA" items of the default settings.
    private String lockedSettings = "";

    // colon separated list of the locked peak schedule, roaming and low battery keys. These are
    // added to the locked settings of a Domino policy.
    private String lockedNotInPolicy = "";

    /**
     * Created eagerly when the class initializes. This also runs the field initializer that asks
     * UpdateTravelerDB for the note ID. No settings are read until the first refresh.
     */
    private final static DefaultSettings instance = new DefaultSettings();

    /**
     * Private, so instance is the only object and all state lives in its fields.
     */
    private DefaultSettings() {
    }

    /**
     * Return the singleton instance of this class.
     *
     * @return the singleton instance of this class
     */
    public static DefaultSettings getInstance() {
        return instance;
    }

    /**
     * Copies the cached settings and the include and exclude names into the caller's containers,
     * loading them first if the cache is empty. The caller's containers are added to, not cleared:
     * entries already there stay, and putAll overwrites keys already in defaultSettings. If the
     * refresh leaves the cache empty, the caller gets no settings and the next call tries again.
     */
    public void getDefaultSettings(Properties defaultSettings, Collection<String> includeList, Collection<String> excludeList) {

        // The emptiness check, the refresh and the three copies share one critical section, so the
        // caller gets one consistent snapshot. When two threads both find the cache empty, only
        // the first refreshes; the second waits and then finds the cache filled.
        synchronized (defaultSettingsProp) {
            if (defaultSettingsProp.isEmpty()) {
                refreshSettings();
            }
            defaultSettings.putAll(defaultSettingsProp);
            includeList.addAll(includeNames);
            excludeList.addAll(excludeNames);
        }
    }

    /**
     * Get all device access settings from cache in a map indexed by org id
     *
     * @param settingsMap - A Map to populate with key orgId, and value as properties containing all approval settings. The map contains all orgid except 0 used for cloud default settings
     */
    public void getAllDeviceAccessSettings(Map<String, Properties> settingsMap) {

        // Copies the approval settings of every cached organization except key "0" into
        // settingsMap, one Properties object each, replacing any entry with the same org id. It
        // only reads the cache, so an organization that was never loaded is absent.
        final String meth = "getAllDeviceAccessSettings";
        final String sourceClass = "DefaultSettings";
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 116, 0, settingsMap);
        }
        // loop around and put all approval policy setting into the map
        for(Map.Entry<String, DeviceAccess> entry : deviceAccessSettings.entrySet()) {
            // Iterating a ConcurrentHashMap is weakly consistent: a reload running at the same
            // time may show up partly or not at all, and no ConcurrentModificationException is
            // thrown.
            String orgId = entry.getKey();

            // cloud defaults is also in deviceAccessSettings, so skip it
            if (!"0".equals(orgId)) {

                DeviceAccess deviceAccess = entry.getValue();

                // A new Properties object for each organization, holding exactly the three
                // approval keys, so a caller can change one entry without affecting another.
                Properties props = new Properties();
                props.put(APPROVALENABLED[0], deviceAccess.getDevpapprovalenable());
                // The count is stored as its decimal string because Properties.getProperty returns
                // null for values that are not Strings.
                props.put(APPROVALNUMBER[0], Integer.toString(deviceAccess.getDevpapprovalnumber()));

                // add the list of names to send an email notification to
                String[] approvalNames = deviceAccess.getDevpnotifyaddress();
                StringBuilder approval_notify_address = new StringBuilder();

                // Joins the notify names with commas and no spaces: {"a@x","b@y"} gives "a@x,b@y".
                // A null or empty array gives "", so the key is always present. This is the same
                // join addApprovalNames performs.
                if (null != approvalNames && approvalNames.length != 0) {
                    for (int i = 0; i < approvalNames.length; i++) {
                        if (i != 0) {
                            approval_notify_address.append(',');
                        }
                        approval_notify_address.append(approvalNames[i]);
                    }
                    props.put(APPROVALNOTIFY[0], approval_notify_address.toString());
                } else {
                    props.put(APPROVALNOTIFY[0], "");
                }

                // Replaces any entry the caller already had for this org id.
                settingsMap.put(orgId, props);

                if (XLog.isLoggable(XLog.INFO))
                    XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 145, 0, "processed settings for orgid = "
                                                                                     + orgId, props.toString());
            }
        }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", sourceClass, meth, 148, 0, settingsMap);
            }
    }

    /**
     * Get device access settings for a specific organization from the cache.
     *
     * @param defaultSettings - An properties object. The requested device access settings will be populated in the properties object
     * @param orgId - Org id that identifies the organization
     */
    public void getDeviceAccessSettings(Properties defaultSettings, String orgId) {
        final String meth = "getDeviceAccessSettings";
        final String sourceClass = "DefaultSettings";
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 160, 0, orgId, defaultSettings);
        }

        // Reads the cache only and loads nothing. When the org id is missing, the caller's
        // properties are left exactly as passed, so any cloud defaults already in them stay in
        // effect. A null orgId throws NullPointerException from ConcurrentHashMap.get.
        DeviceAccess accessSetting = deviceAccessSettings.get(orgId);
        if (null != accessSetting) {
            // These calls overwrite values the caller already set. The notify list is replaced
            // even when the cached array is empty, in which case it becomes "".
            defaultSettings.setProperty(APPROVALENABLED[0], accessSetting.getDevpapprovalenable());
            defaultSettings.setProperty(APPROVALNUMBER[0], Integer.toString(accessSetting.getDevpapprovalnumber()));

            // add the list of names to send an email notification to - multi-value item
            String[] approvalNames = accessSetting.getDevpnotifyaddress();
            addApprovalNames(approvalNames, defaultSettings);

            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 169, 0, "Processed Approval policy from cache. customer="
                                                                                 + orgId
                                                                                 + ", approvalEnabled="
                                                                                 + accessSetting.getDevpapprovalenable()
                                                                                 + ", approvalNumber="
                                                                                 + accessSetting.getDevpapprovalnumber()
                                                                                 + ", approvalNotifyList="
                                                                                 + approvalNames);
            }
        } else {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 175, 0, "customer " + orgId
                                                                                 + " approval policy not found, using cloud defaults");
            }
        }
    }

    /**
     * Reads one organization's approval settings from its customer config document on a pool
     * thread and writes them into the Properties object the caller passed in. The caller reads
     * that object after waiting. isDone, guarded by this object's monitor, tells
     * getSettingsFromConfigDoc that run has ended. run sets it and calls notifyAll in a finally
     * block, so the waiter is released on success, on a missing document and on any exception. If
     * the waiter has already given up at its timeout, run still writes into the caller's object.
     */
    final class ApprovalPolicyRunnable implements Runnable {
        /**
         * Shared with the caller: run writes into it, and the caller of getSettingsFromConfigDoc
         * reads it afterwards.
         */
        private final Properties props;
        private final String orgId;
        /**
         * Read and written only inside synchronized(this). That also makes the waiting thread see
         * the new value without the field being volatile.
         */
        private boolean isDone;

        ApprovalPolicyRunnable(Properties properties, String organizationId) {
            isDone = false;
            props = properties;
            orgId = organizationId;
        }

        /**
         * @return the isDone
         */
        public boolean isDone() {
            synchronized (this) {
                return isDone;
            }
        }

        /**
         * Runs on a pool thread. Every value is read from the document before it is recycled. A
         * NotesException is logged and leaves props with whatever was written before it.
         */
        @Override
        public void run() {
            final String meth = "run";
            final String sourceClass = "DefaultSettings$ApprovalPolicyRunnable";

            try {
                // A null document means the organization has no config document; props is then
                // left as given.
                Document custConfigDoc = DominoConfig.getCustomerConfigDoc(orgId);
                if (null != custConfigDoc) {
                    // Both integers are written as decimal strings so that getProperty can read
                    // them back.
                    int approvalEnabled = custConfigDoc.getItemValueInteger(APPROVALENABLED[0]);
                    int approvalNumber = custConfigDoc.getItemValueInteger(APPROVALNUMBER[0]);

                    props.setProperty(APPROVALENABLED[0], Integer.toString(approvalEnabled));
                    props.setProperty(APPROVALNUMBER[0], Integer.toString(approvalNumber));

                    // add the list of names to send an email notification to
                    Collection<?> names = custConfigDoc.getItemValue(APPROVALNOTIFY[0]);
                    // Only a non-empty item replaces the notify list; otherwise any notify value
                    // already in props stays. A value in the item that is not a String makes
                    // toArray throw ArrayStoreException, and the finally block still releases the
                    // waiter.
                    if (null != names && !names.isEmpty()) {
                        String[] approvalNames = names.toArray(new String[names.size()]);
                        addApprovalNames(approvalNames, props);
                    }

                    ContentStore.recycleDominoObject(custConfigDoc);
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 222, 0,
                                       "Processed Approval policy from NAB. customer="
                                                                                 + orgId
                                                                                 + ", approvalEnabled="
                                                                                 + approvalEnabled
                                                                                 + ", approvalNumber="
                                                                                 + approvalNumber
                                                                                 + ", approvalNotifyList="
                                                                                 + names);
                    }
                } else {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 227, 0, "customer " + orgId
                                                                                         + " approval policy not found, using defaults");
                    }
                }
            } catch (NotesException ne) {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.util", sourceClass, meth, 232, 0,
                                      "Error processing Traveler customer config doc for " + orgId);
                }
            } finally {
                // Setting the flag and notifying under the same monitor the caller waits on means
                // no wake-up is lost: either the caller finds isDone already true, or it is
                // waiting and receives notifyAll.
                synchronized (this) {
                    this.isDone = true;
                    this.notifyAll();
                }
            }
        }
    }

    /**
     * Get approval policy settings from traveler customer doc.
     *
     * @param defaultSettings - An properties object. The approval settings from the config doc will be populated in the properties object
     * @param orgId - Org id that identifies the organization
     */
    public void getSettingsFromConfigDoc(Properties defaultSettings, String orgId) {
        final String meth = "getSettingsFromConfigDoc";
        final String sourceClass = "DefaultSettings";
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 253, 0, orgId, defaultSettings);
        }

        try {

            // The runnable is given the caller's own defaultSettings, so results appear there
            // directly; nothing is returned.
            ApprovalPolicyRunnable apr = new ApprovalPolicyRunnable(defaultSettings, orgId);
            // Hands the lookup to the pool instead of running it on this thread. The wait below
            // covers the case where the task has not finished when this call returns.
            ThreadPool.getInstance().run(ThreadPool.THREAD_TYPE_MISC, orgId, null,
                                         "get Approval Policy for " + orgId,
                                         null, false, apr, null, null);
            // isDone is checked inside the same monitor the runnable uses to set it, so a notify
            // that comes before the wait is not missed. The wait passes
            // NTS_APPROVAL_POLICY_THREAD_TIMEOUT to Object.wait, so the value is in milliseconds,
            // and 0 means waiting until notified. The wait happens once: after a timeout the
            // method returns with whatever the runnable has written so far.
            synchronized (apr) {
                if (!apr.isDone()) {
                    apr.wait(Configuration.NTS_APPROVAL_POLICY_THREAD_TIMEOUT.getLong());
                }
            }
        } catch (Exception ne) {
            // Every exception here, including InterruptedException from wait and any failure
            // handing the task to the pool, is only logged. The caller keeps its properties as
            // they stand.
            if (XLog.isLoggable(XLog.WARNING)) {
                XLog.zIMPLwarning("com.pelrara.sync.util", sourceClass, meth, 272, 0,
                                  "Error processing Traveler customer config doc for " + orgId);
            }
        }
    }

    /**
     * Add a list of notification email names to Properties object NOTE: This will overwrite any existing value of the approvalnotify property
     *
     * @param approvalNames - array of names
     * @param defaultSettings - the properties object to put the list of names into
     */
    public void addApprovalNames(String[] approvalNames, Properties defaultSettings) {
        // Overwrites the notify key: {"a","b","c"} becomes "a,b,c". A null or empty array stores
        // "" rather than removing the key, so a later getProperty returns an empty list, not null.
        StringBuilder approval_notify_address = new StringBuilder();
        if (null != approvalNames && approvalNames.length != 0) {
            for (int i = 0; i < approvalNames.length; i++) {
                if (i != 0) {
                    approval_notify_address.append(',');
                }
                approval_notify_address.append(approvalNames[i]);
            }
            defaultSettings.setProperty(APPROVALNOTIFY[0], approval_notify_address.toString());
        } else {
            defaultSettings.setProperty(APPROVALNOTIFY[0], "");
        }
    }

    /**
     * Return true if there exists a MDM device access setting for the given customer, false otherwise
     *
     * @param customer - String, the orgid of the customer
     * @return boolean - true or false
     */
    public boolean isMDMDeviceAccessSettingAvailable(String customer) {
        // True only for organizations already loaded into the cache, including "0" when cloud
        // defaults are stored there. Nothing is loaded here.
        return deviceAccessSettings.containsKey(customer);
    }

    /**
     * Return the last modified time of the default settings document as a string.
     *
     * @return the last modified time
     */
    public String getLastModified() {
        // Empty until the NSF branch of refreshSettings reads a modification date. The HADR branch
        // never changes it.
        return lastModifiedTime;
    }

    /**
     * Refresh the settings by reloading them from the default settings document, or from the relational DB when HADR is enabled.
     */
    public void refreshSettings() {
        final String meth = "refreshSettings";
        final String sourceClass = "DefaultSettings";

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 319, 0);
        }

        try {
            // Cleared before either loader runs because buildPolicyMissingLockedList only appends
            // to it; without the reset, every refresh would add the same keys again. This write
            // happens outside the settings lock.
            lockedNotInPolicy = "";
            // check if defaultSettingsNoteID is set. If so, it means we get the default settings from Domino.
            if (defaultSettingsNoteID != null && !HADRUtil.isHADR()) {
                // get the document.
                synchronized (defaultSettingsProp) {
                    // When no database handle is returned, the code below only logs an error and
                    // leaves the cache and both name lists unchanged.
                    final Database ltDB = Dispatch.getDispatchThreadData().getDatabaseNoFailover("",
                                                                                                 "LotusTraveler.nsf",
                                                                                                 true);
                    if (null != ltDB) {
                        // The document is registered with ContentStore here and recycled through
                        // it after the last read below. An exception before that point skips the
                        // recycle and goes to the outer catch.
                        Document defaultSettingsDoc = ltDB.getDocumentByID(defaultSettingsNoteID);
                        ContentStore.addDominoObject(defaultSettingsDoc);

                        // Kept as the DateTime's string form. The DateTime is recycled at once
                        // because it is a separate Notes object.
                        DateTime lastModDT = defaultSettingsDoc.getLastModified();
                        if (null != lastModDT) {
                            lastModifiedTime = lastModDT.toString();
                            lastModDT.recycle();
                            lastModDT = null;
                        }

                        // get the individual items and add them to the defaultSettingsProp
                        defaultSettingsProp.remove(DevProfileConstants.BanExportCalendar_Keys[3]);
                        // The calendar export key was removed just above so that convertOneToZero,
                        // on the next line, inverts only what this document supplies. A value kept
                        // from the last refresh is already inverted and would flip back. Other
                        // keys are not cleared, so a key the document no longer has keeps its
                        // previous value. Passing false marks this as the default settings, which
                        // turns on the HA lock handling.
                        convertDocToProp(defaultSettingsDoc, defaultSettingsProp, false);
                        // Example: a document value of "1" becomes "0". With no item the key stays
                        // absent, which convertOneToZero reads as "1" and so stores "0".
                        convertOneToZero(DevProfileConstants.BanExportCalendar_Keys[3], "1");

                        // get the includeNames - this is a multi-value field in the backend.
                        includeNames = (List)defaultSettingsDoc.getItemValue("includeNames");
                        // The list returned by getItemValue becomes the shared list. A null result
                        // is replaced by an empty list so getDefaultSettings and printStatus never
                        // see null.
                        if (null == includeNames) {// make a new one so no null result
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 348, 0, "includeNames is null");
                            }
                            includeNames = new ArrayList();
                        }

                        // get the excludeNames.
                        excludeNames = (List)defaultSettingsDoc.getItemValue("excludeNames");
                        // Same null handling as for includeNames.
                        if (null == excludeNames) { // make a new one so no null result
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 354, 0, "excludeNames is null");
                            }
                            excludeNames = new ArrayList();
                        }

                        // Clear the user cache when new policy refresh is triggered. 
                        UserCacheManager.getInstance().clear();

                        // Recycled only after the last read of the document.
                        ContentStore.recycleDominoObject(defaultSettingsDoc);

                        // Per-organization approval documents are read from the same database only
                        // on cloud installs, still under the settings lock.
                        if (Configuration.isInstallLotusLive()) {
                            loadNSFDeviceAccessSettings(ltDB);
                        }
                    } else {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", sourceClass, meth, 368, 0, "Unable to access LotusTraveler.nsf");
                        }
                    }
                }
            } else if (HADRUtil.isHADR()) {

                // processFromDB2 takes the settings lock itself and catches its own exceptions. As
                // a result, the user cache below is cleared even when loading from the store
                // failed.
                processFromDB2();

                // Clear the user cache when new policy refresh is triggered.
                UserCacheManager.getInstance().clear();

                // The feature test reduces to MIGRATE enabled or CONFIG disabled. For example,
                // MIGRATE off with CONFIG on skips the load and keeps the current map, while
                // MIGRATE on loads whatever CONFIG is.
                if (Configuration.isInstallLotusLive() &&
                    (Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled() || !Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled() &&
                                                                                  !Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled())) {
                    loadDB2DeviceAccessSettings();
                }

            }
            // Set email upload/download limit in Configuration
            Configuration.NTS_USER_EMAIL_LIMIT.setValue(Integer.valueOf(Integer.parseInt(defaultSettingsProp.getProperty("devPEmailFLimit", "0"))), false);

            // Set calendar upload/download limit in Configuration
            Configuration.NTS_USER_EVENTS_LIMIT.setValue(Integer.valueOf(Integer.parseInt(defaultSettingsProp.getProperty("devPcalPLimit", "0"))), false);

            // Set notes upload/download limit in Configuration
            Configuration.NTS_USER_NOTES_LIMIT.setValue(Integer.valueOf(Integer.parseInt(defaultSettingsProp.getProperty("devPJournalLimit", "0"))), false);

        } catch (Exception ex) {
            // Catches every failure above, including a NumberFormatException from the three limit
            // updates. A limit value that is not an integer, such as "", stops the remaining
            // limits from being set; a missing limit key is read as "0". No refresh error is
            // thrown to the caller.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", sourceClass, meth, 407, 0,
                                "Exception caught while trying to access LotusTraveler.nsf default server settings during refresh.", ex);
            }
        }
    }

    /**
     * Loads the default settings from the relational store into the cache while holding the
     * settings lock. convertDB2ToProp fills every known key with a stored or default value and
     * builds lockedSettings. This method then rebuilds the include and exclude lists, stores the
     * approval notify and excluded domain lists as comma-joined strings, inverts the calendar
     * export flag, and on cloud installs turns an application password setting of "0" into "1".
     * When the store returns null, only the inversion and the cloud step run. An exception is
     * logged and leaves the cache partly updated.
     */
    private void processFromDB2() {
        final String meth = "processFromDB2";
        final String sourceClass = "DefaultSettings";

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 417, 0, "Processing default settings from Relational DB");
        }
        synchronized (defaultSettingsProp) {
            try {
                DefaultSettingDBObj settingObj = new DefaultSettingDBObj();
                Map<String,Object> adminSettings = settingObj.getSystemDefaultSettings();

                if (adminSettings != null) {
                    convertDB2ToProp(adminSettings, defaultSettingsProp);

                    // get the includeNames - this is a multi-value field in the backend.
                    String[] include = getStringArray(adminSettings, "includenames");
                    // New lists replace the previous ones, so names from an earlier refresh do not
                    // carry over. Each entry is trimmed and blank entries are dropped: {" A ", "",
                    // "B"} gives [A, B].
                    includeNames = new ArrayList();
                    for (String name : include) {
                        String inName = name.trim();
                        if (!inName.isEmpty()) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 435, 0, " Adding " + inName
                                                                                                   + " to include names for default settings");
                            }
                            includeNames.add(inName);
                        }
                    }

                    // get the excludeNames.
                    String[] exclude = getStringArray(adminSettings, "excludenames");
                    // Same trimming and blank filtering as for the include names.
                    excludeNames = new ArrayList();
                    for (String name : exclude) {
                        String exName = name.trim();
                        if (!exName.isEmpty()) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 447, 0, " Adding " + exName
                                                                                                   + " to exclude names for default settings");
                            }
                            excludeNames.add(exName);
                        }
                    }

                    // Unlike the name lists, blank entries are kept: {" a ", " "} trims to "a" and
                    // "" and joins to "a,". Commas go only between entries, so a single entry gets
                    // none. A missing value gives an empty array and therefore "".
                    StringBuilder approvalNotifyNames = new StringBuilder();
                    String[] appnames = getStringArray(adminSettings, DevProfileConstants.APPROVALNOTIFY[0]);
                    for(int i =0; i < appnames.length;i++) {
                        String appName = appnames[i].trim();
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 458, 0, " Adding " + appName
                                                                                               + " to approval names for default settings");

                        }
                        approvalNotifyNames.append(appName);
                        if (i != appnames.length - 1 && appnames.length != 1) {
                            approvalNotifyNames.append(',');
                        }
                    }

                    // Always set, even to "", so a refresh clears the previous notify list.
                    defaultSettingsProp.setProperty(DevProfileConstants.APPROVALNOTIFY[0], approvalNotifyNames.toString());

                    // Same trim-and-join as the notify list, for the excluded domain key.
                    StringBuilder excludeDomainNames = new StringBuilder();
                    String[] domainnames = getStringArray(adminSettings, DevProfileConstants.ExtDomainExclude_Keys[3]);
                    for(int i =0; i < domainnames.length;i++) {
                        String domainName = domainnames[i].trim();
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 473, 0, " Adding " + domainName
                                                                                               + " to domain names for default settings");

                        }
                        excludeDomainNames.append(domainName);
                        if (i != domainnames.length - 1 && domainnames.length != 1) {
                            excludeDomainNames.append(',');
                        }
                    }
                    defaultSettingsProp.setProperty(DevProfileConstants.ExtDomainExclude_Keys[3], excludeDomainNames.toString());

                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 483, 0, "Finished Processing default settings from Relational DB");
                    }
                } else {
                    // With no stored row, the cache and lists keep their previous contents; only
                    // the steps after this branch run.
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 487, 0, "Failed to refresh settings. Default settings was not found in Relational DB.");
                    }
                }

                // Invert the "ban export calendar" value
                convertOneToZero(DevProfileConstants.BanExportCalendar_Keys[3], "1");

                // Enable the apple application password if it was set to 0 for smart cloud
                if (Configuration.isInstallLotusLive()) {
                    // Only a stored "0" is changed to "1"; a missing or different value is left as
                    // it is.
                    String appleApppw = defaultSettingsProp.getProperty(DevProfileConstants.ApplLevelPW_Keys[6]);
                    if ("0".equals(appleApppw)) {
                        defaultSettingsProp.put(DevProfileConstants.ApplLevelPW_Keys[6], "1");
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 506, 0, "Enabled apple application password for Smart cloud Traveler");
                        }
                    }
                }

            } catch (Exception e) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", sourceClass, meth, 512, 0, "Failed to process default settings from Relational DB.", e);
                }
            }
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLexiting("com.pelrara.sync.util", sourceClass, meth, 515, 0);
            }
        }
    }

    /**
     * Convert the policy document into a properties structure.
     *
     * @param doc the policy document with items.
     * @param docProperties the properties file to be modified.
     * @param domPolicy true if the document is a Domino policy rather than the default settings
     */
    @SuppressWarnings("unchecked")
    public void convertDocToProp(Document doc, Properties docProperties, boolean domPolicy) {
        // Walks every item of the document once. It normalizes legacy or miscased names, applies
        // value corrections, and writes each accepted item into docProperties. For the default
        // settings (domPolicy false), items ending in HA feed the locked list instead.
        // docProperties is added to, not cleared. Look-ahead reads use findItemValue, which only
        // reads the current item or later ones, so each item can be recycled at the end of its
        // pass. Only NotesException is caught here; other exceptions reach the caller.
        final String meth = "convertDocToProp";
        final String sourceClass = "DefaultSettings";
        try {
            // the doc holds the values in bulk so we need to iterate and
            // get what we need and use keys as found in a constants file

            final boolean containsPeakSchedule = doc.hasItem(PEAKSCHEDULE[0]);
            // Both flags are read before the loop because later steps need to know whether the
            // item exists anywhere in the document, not just before the current position.
            final boolean containsAppleAppSettings = doc.hasItem(ApplLevelPW_Keys[6]);
            // Set once the Android password strength item has been stored. After that, the
            // alphanumeric step below no longer derives a strength.
            boolean androidPwTypeHasValue = false;

            // Used only for the FINEST log line at the end; it has no effect on the result.
            List<String> listProps = new ArrayList<>();

            // Initialize the apple default settings for iOS if this is a cloud domino policy
            // that doesn't contain the apple application password setting
            if (Configuration.isInstallLotusLive() && domPolicy && !containsAppleAppSettings) {
                // Cloud Domino policies without an application password item start from these
                // values. The loop puts document items afterwards, so any of these the document
                // does supply is overwritten.
                docProperties.put(DevProfileConstants.ApplLevelPW_Keys[6], "1");
                docProperties.put(DevProfileConstants.ApplLevelPWStrength_Keys[6], "1");
                docProperties.put(DevProfileConstants.ApplLevelPWLength_Keys[6], "4");
                docProperties.put(DevProfileConstants.ApplWipe_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplWipeCount_Keys[6], "7");
                docProperties.put(DevProfileConstants.ApplLevelPWTO_Keys[6], "30");
                docProperties.put(DevProfileConstants.ApplLevelPwMinLetters_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPWMinLowerC_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPwMinNonLetter_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPwMinNumeric_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPwMinSymbols_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPWMinUpperC_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPWExpire_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPWHistory_Keys[6], "0");
                docProperties.put(DevProfileConstants.ApplLevelPWComplex_Keys[6], "0");
                docProperties.put(DevProfileConstants.CopyToClipboard_Keys[6], "0");
                docProperties.put(DevProfileConstants.LoadRemoteImages_Keys[6], "0");
                docProperties.put(DevProfileConstants.BanExportContacts_Keys[6], "0");
                docProperties.put(DevProfileConstants.ExportAttachments_Keys[6], "0");
                docProperties.put(DevProfileConstants.NoAttachments_Keys[6], "0");
                docProperties.put(DevProfileConstants.EnableTouchID_Keys[6], "0");
                docProperties.put(DevProfileConstants.MamRequired_Keys[6], "0");
                docProperties.put(DevProfileConstants.MamSignature_Keys[6], "");

                listProps.add(ApplLevelPW_Keys[6] + "=1");
                listProps.add(ApplLevelPWStrength_Keys[6] + "=1");
                listProps.add(ApplLevelPWLength_Keys[6] + "=4");
                listProps.add(ApplWipe_Keys[6] + "=0");
                listProps.add(ApplWipeCount_Keys[6] + "=7");
                listProps.add(ApplLevelPWTO_Keys[6] + "=30");
                listProps.add(ApplLevelPWExpire_Keys[6] + "=0");
                listProps.add(ApplLevelPWHistory_Keys[6] + "=0");
                listProps.add(ApplLevelPWComplex_Keys[6] + "=0");
                listProps.add(CopyToClipboard_Keys[6] + "=0");
                listProps.add(LoadRemoteImages_Keys[6] + "=0");
                listProps.add(BanExportContacts_Keys[6] + "=0");
                listProps.add(ExportAttachments_Keys[6] + "=0");
                listProps.add(NoAttachments_Keys[6] + "=0");
                listProps.add(EnableTouchID_Keys[6] + "=0");

                listProps.add(ApplLevelPwMinLetters_Keys[6] + "=0");
                listProps.add(ApplLevelPWMinLowerC_Keys[6] + "=0");
                listProps.add(ApplLevelPwMinNonLetter_Keys[6] + "=0");
                listProps.add(ApplLevelPwMinNumeric_Keys[6] + "=0");
                listProps.add(ApplLevelPwMinSymbols_Keys[6] + "=0");
                listProps.add(ApplLevelPWMinUpperC_Keys[6] + "=0");

                if (XLog.isLoggable(XLog.INFO)) {
                    XLog.zIMPLinfo("com.pelrara.sync.util", sourceClass, meth, 583, 0, "Traveler cloud defaults for iOS Verse application loaded");
                }
            }

            // get the list of the policy keys from the doc
            final List<Item> allItems = (List<Item>)doc.getItems();
            // Reset here because buildDPLocked appends to it. The reset also runs for Domino
            // policies, where the loop never adds to it.
            lockedSettings = "";
            // Records whether the document has its own Android 10 password item; if it does not, a
            // value is derived after the loop.
            boolean android10pwFoundInPolicy = false;
            for (int i = 0; i < allItems.size(); i++) {

                final Item item = allItems.get(i);

                String itemname = item.getName();

                if (itemname.equals(PWAndroid10_Keys[3])) {
                    android10pwFoundInPolicy = true;
                }
                // Renames happen before every other test, so the later checks and the stored key
                // all use the well-known name.
                if (itemname.equals("devpappls")) {
                    itemname = ApplsToSync[0];
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 601, 0, "devpappls changed to devPappls");
                    }
                }

                if (itemname.equals("devPMaxAtt")) { // if legacy name, change it to the well known one.
                    itemname = (MaxAttachSize)[0];
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", sourceClass, meth, 606, 0, "changed " + "devPMaxAtt" + " to " + "devPmaxAtt"
                                                                                         + ".");
                    }
                }

                // Case-insensitive matches are rewritten to the exact constant. Readers look keys
                // up with getProperty, which is case-sensitive, so the stored key must match
                // exactly.
                if (itemname.equalsIgnoreCase(ApplLevelPW_Keys[6])) { // correct a case based name to the well known one.
                    itemname = (ApplLevelPW_Keys[6]);
                }
                if (ManualRoaming_Keys[5].equalsIgnoreCase(itemname)) { // correct a case based name to the well known one.
                    itemname = (ManualRoaming_Keys[5]);
                }
                if (ApplWipe_Keys[6].equalsIgnoreCase(itemname)) { // correct a case based name to the well known one.
                    itemname = (ApplWipe_Keys[6]);
                }
                // Any casing of this name is stored under NoAttachments_Keys[0].
                if ("devPpwNoAttachments".equalsIgnoreCase(itemname)) { // correct a case based name to the well known one.
                    itemname = (NoAttachments_Keys[0]);
                }

                // Items that neither start with devP (case-sensitive) nor match the locked
                // settings name are never stored. For the default settings, such an item ending in
                // HA adds its mapped key to lockedSettings when its value is "1". For Domino
                // policies these items are skipped entirely.
                if (!itemname.startsWith("devP") && !itemname.equalsIgnoreCase(LockedSettings[0])) { // if not a real devP or not one of the few "P" settings we acknowledge (lockedSettings)
                    // ok - it might be a locked related item
                    if (!domPolicy && itemname.endsWith("HA")) {
                        String itemAsString = DominoDeviceProfileAccess.getValue(item);
                        buildDPLocked(itemname, itemAsString);
                    }
                } else {
                    // need to watch if the value is "" and then convert it to 0 for the keys
                    // in the blankToZero list
                    String itemAsString = DominoDeviceProfileAccess.getValue(item);

                    // A null value is only logged, and the key is not stored.
                    if (null != itemAsString) { // vetted below
                        // A blankToZero key with value "" is stored as "0"; a key outside that set
                        // keeps "".
                        if ("".equals(itemAsString) && blankToZero.contains(itemname)) {
                            itemAsString = "0";
                        }

                        // default the android password strength from the alphanumeric setting when the policy doesn't set it
                        if (domPolicy && androidPwTypeHasValue == false && PWAlphanumeric_Keys[3].equalsIgnoreCase(itemname)) {
                            // Looks only at later items (i + 1), because a strength item seen
                            // earlier would already have set androidPwTypeHasValue. With no
                            // strength in the document, alphanumeric "1" gives strength "4" and
                            // any other value gives "2". Since no strength item follows, the
                            // derived value is never overwritten.
                            String tempValue = findItemValue(new Properties(), allItems, i + 1, PWStrength_Keys[3]);
                            if (tempValue == null) {
                                String androidPwType = "2";
                                if ("1".equals(itemAsString)) {
                                    androidPwType = "4";
                                }
                                docProperties.put(PWStrength_Keys[3], androidPwType);
                                listProps.add(PWStrength_Keys[3] + "=" + androidPwType);

                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 664, 0,
                                                     "Setting Domino policy android strength value to " + androidPwType);
                                }
                            }

                        }

                        // Will name the wipe switch that governs this count item, or stay empty
                        // when the item is not a wipe count.
                        String applWipeCountKeys = "";
                        // handle the case where devpApplWipeCount has a value but the key devAppWipe = 0 (or empty).
                        // then we will override the value of the wipe count with 0 since the other key has no effect.
                        if (ApplWipeCount_Keys[3].equalsIgnoreCase(itemname)) {
                            applWipeCountKeys = ApplWipe_Keys[3];
                        } else if (ApplWipeCount_Keys[6].equalsIgnoreCase(itemname)) {
                            applWipeCountKeys = ApplWipe_Keys[6];
                        }
                        if (applWipeCountKeys.isEmpty() == false) {
                            // Checks docProperties first, where the switch may already be stored
                            // (for example from the cloud defaults above), then later items. Any
                            // value other than "1", including none, forces the count to "0":
                            // switch "0" with count "10" stores "0", while switch "1" keeps "10".
                            String tempValue = findItemValue(docProperties, allItems, i + 1, applWipeCountKeys);
                            if ("1".equals(tempValue) == false) {
                                itemAsString = "0";
                            }

                        }

                        /*
                         * This is to correct the truncation size issues
                         */
                        if (TruncationSize[0].equalsIgnoreCase(itemname)) {
                            // find itemvalue if missing
                            String tempValue = findItemValue(new Properties(), allItems, i, TruncationSize[0]);
                            // The lookup starts at the current item, so tempValue is this item's
                            // own value unless a later item has the same name. Exactly "5000" is
                            // replaced by "100000", stored under devPbTruncInpt here and under the
                            // item name below; any other value is kept.
                            if ("5000".equals(tempValue)) {
                                itemAsString = "100000";
                                docProperties.put("devPbTruncInpt", itemAsString);
                                if (XLog.isLoggable(XLog.FINE)) {
                                    XLog.zIMPLfine("com.pelrara.sync.util", sourceClass, meth, 697, 0, "Updated  email truncation size " + TruncationSize[0]
                                                                                                     + " to 100K");
                                }
                            }

                        }

                        // when the doc has no peak schedule, the peak and off peak schedules take the autosync value
                        if (!containsPeakSchedule) {
                            // Applies only when the document has no peak schedule item anywhere:
                            // the auto sync value is copied to both schedule keys, so auto sync
                            // "2" makes both schedules "2".
                            if (DeviceAutoSync[0].equals(itemname)) {
                                docProperties.put(PEAKSCHEDULE[0], itemAsString);
                                docProperties.put(OFFPEAKSCHEDULE[0], itemAsString);
                                if (XLog.isLoggable(XLog.FINEST)) {
                                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 720, 0,
                                                     "Peak/OffPeak keys updated with autosync" + " value of " + itemAsString);
                                }
                            }
                            // add the peak and off peak schedules to the locked settings
                            if (LockedSettings[0].equals(itemname) && itemAsString.contains(DeviceAutoSync[0])) {
                                // A locked list that contains the auto sync key gets the schedule
                                // keys put in front once: with LOCKEDSCHEDULE "P:O:" and list
                                // "X:A", the result is "P:O:X:A". For the default settings, this
                                // stored value is replaced after the loop by lockedSettings.
                                if (!itemAsString.startsWith(LOCKEDSCHEDULE)) {
                                    itemAsString = LOCKEDSCHEDULE + itemAsString;
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 727, 0,
                                                         "Peak/OffPeak keys added to locked list");
                                    }
                                }
                            }
                        }
                        // for a Domino policy, prepend the locked keys that are not in the policy to its locked settings
                        if (domPolicy && LockedSettings[0].equals(itemname)) {
                            // Uses lockedNotInPolicy from the last default-settings refresh, so a
                            // Domino policy also locks the peak schedule, roaming and low battery
                            // keys locked there. "A:B" with policy list "C" gives "A:B:C", and
                            // with an empty list gives "A:B". This runs after the schedule prefix,
                            // so it ends up in front of it.
                            if (null != lockedNotInPolicy && !lockedNotInPolicy.isEmpty()) {
                                if (!itemAsString.isEmpty()) {
                                    itemAsString = lockedNotInPolicy + ":" + itemAsString;
                                } else {
                                    itemAsString = lockedNotInPolicy;
                                }
                            }
                        }

                        // end of correction
                        docProperties.put(itemname, itemAsString);
                        listProps.add(itemname + "=" + itemAsString);

                        // Set after the put, so an alphanumeric item later in the document will
                        // not derive a strength over this one.
                        if (PWStrength_Keys[3].equals(itemname)) {
                            androidPwTypeHasValue = true;
                        }

                    } else {
                        listProps.add(itemname + " has null value");

                    }
                }
                // recycle each item to free the Notes object memory
                ContentStore.recycleDominoObject(item);
            }
            // Runs after all items, so determineAndroid10PWDefault sees the final password enable,
            // strength and length values, including derived ones. A NumberFormatException from a
            // non-numeric length is not caught by this method.
            if(android10pwFoundInPolicy == false){
                String android10pwCalculatedValue = determineAndroid10PWDefault(docProperties);
                docProperties.put(PWAndroid10_Keys[3], android10pwCalculatedValue);
                listProps.add(PWAndroid10_Keys[3] + "=" + android10pwCalculatedValue);
            }
            
            // the locked settings are only set for the default settings, not for a Domino policy
            if (!domPolicy) {
                // Set the locked items
                docProperties.put(LockedSettings[0], lockedSettings);
                // For the default settings, the locked list is always the one built from HA items
                // and replaces any locked item read from the document. For a Domino policy, the
                // document's own locked item, adjusted above, is kept.
                listProps.add(LockedSettings[0] + "=" + lockedSettings);
            }

            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 775, 0, listProps.toString());
            }
        } catch (NotesException ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", sourceClass, meth, 779, 0, "Error processing default settings document", ne);
            }
        }
    }

    /**
     * Returns the value for key from docProperties if present, otherwise from items at position
     * index and later, matching names without regard to case. The scan does not stop at a match,
     * so the last matching item wins. It never reads items before index, which convertDocToProp
     * relies on because those items are already recycled. Returns null when nothing matches. An
     * error while reading items is logged, and the value found so far is returned.
     */
    private String findItemValue(Properties docProperties, List<Item> allItems, int index, String key) {
        String rc = null;
        rc = docProperties.getProperty(key);

        if (rc == null) {
            try {
                for (int i = index; i < allItems.size(); i++) {

                    final Item item = allItems.get(i);

                    String itemname = item.getName();
                    if (key.equalsIgnoreCase(itemname)) {
                        rc = DominoDeviceProfileAccess.getValue(item);
                    }
                }
            } catch (Exception ex) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DefaultSettings", "findItemValue", 814, 0, "Error getting value for key " + key, ex);
                }
            }
        }
        return rc;
    }

    /**
     * Convert the policy result row object values into a properties structure.
     *
     * @param rr the resultRow being processed.
     * @param db2Properties the properties to hold the values
     */
    private void convertDB2ToProp(Map<String, Object> rr, Properties db2Properties) throws Exception {
        // Fills db2Properties with every key known to convertToJavaProps, turns the lock flags
        // into lockedSettings, and replaces blanks with "0" for blankToZero keys. Keys that do not
        // start with devP stay in the properties even when they only serve locking; the NSF path
        // never stores them.
        final String meth = "convertDB2ToProp";
        final String sourceClass = "DefaultSettings";

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", sourceClass, meth, 830, 0);
        }

        // Reset because buildDPLocked appends to it.
        lockedSettings = "";

        // insures all properties are converted to Java constant names
        convertToJavaProps(rr, db2Properties);
        List<String> listProps = new ArrayList<>();

        // Iterate over all properties and set value accordingly
        // If nothing is set and this property is in the blankToZero list, then set it to "0"
        for (String key : db2Properties.stringPropertyNames()) {
            // stringPropertyNames returns a separate set, so the put inside the loop does not
            // disturb the iteration.
            String value = db2Properties.getProperty(key);
            if (!key.startsWith("devP") && !key.equalsIgnoreCase(LockedSettings[0])) {
                // Lock flags default to "0" in convertToJavaProps, so only a stored "1" locks the
                // mapped key.
                if (key.endsWith("HA")) {
                    buildDPLocked(key, value);
                }
            } else {
                // For example, a blankToZero key stored as "" becomes "0".
                if (("".equals(value) || value == null) && blankToZero.contains(key)) {
                    value = "0";
                }
                db2Properties.put(key, value);
            }
            listProps.add(key + "=" + value);
        }

        // Set all locked items. 
        db2Properties.put(LockedSettings[0], lockedSettings);
        listProps.add(LockedSettings[0] + "=" + lockedSettings);

        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", sourceClass, meth, 856, 0, "processed default settings: " + listProps.toString());
        }
    }

    /**
     * Convert the policy result row object values into a properties structure.
     *
     * @param rr the resultRow being processed.
     * @param props the properties to hold the values
     */
    private void convertToJavaProps(Map<String, Object> rr, Properties props) throws Exception {
        // insures all properties are converted to Java constant names
        props.setProperty(BanUnsecure_Keys[3], rr.get(BanUnsecure_Keys[3]) != null ? (String)rr.get(BanUnsecure_Keys[3]) : "");
        // Each key is set from the row when present, otherwise from the default after the colon,
        // so every listed key exists afterwards. String keys cast the row value, so a value of
        // another type throws ClassCastException up to processFromDB2, which logs it. Integer keys
        // go through setValueIntAsString, which uses the default for anything that is not an
        // Integer.
        props.setProperty(BanUnsecureAction_Keys[3], rr.get(BanUnsecureAction_Keys[3]) != null ? (String)rr.get(BanUnsecureAction_Keys[3]) : "");
        setValueIntAsString(rr, props, Inactivity_Keys[3], "30");
        props.setProperty(EnablePWAction_Keys[3], rr.get(EnablePWAction_Keys[3]) != null ? (String)rr.get(EnablePWAction_Keys[3]) : "");
        props.setProperty(EnablePW_Keys[3], rr.get(EnablePW_Keys[3]) != null ? (String)rr.get(EnablePW_Keys[3]) : "");
        setValueIntAsString(rr, props, PWLength_Keys[3], "4");
        props.setProperty(PWAlphanumeric_Keys[3], rr.get(PWAlphanumeric_Keys[3]) != null ? (String)rr.get(PWAlphanumeric_Keys[3]) : "");
        props.setProperty(EnableWipe_Keys[3], rr.get(EnableWipe_Keys[3]) != null ? (String)rr.get(EnableWipe_Keys[3]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[3], "7");
        props.setProperty(ExtDomain_Keys[3], rr.get(ExtDomain_Keys[3]) != null ? (String)rr.get(ExtDomain_Keys[3]) : "");
        props.setProperty(ExtDomainMsg_Keys[3], rr.get(ExtDomainMsg_Keys[3]) != null ? (String)rr.get(ExtDomainMsg_Keys[3]) : "");
        props.setProperty(ExtDomainValidation_Keys[3], rr.get(ExtDomainValidation_Keys[3]) != null ? (String)rr.get(ExtDomainValidation_Keys[3]) : "");
        props.setProperty(ApplLevelPW_Keys[3], rr.get(ApplLevelPW_Keys[3]) != null ? (String)rr.get(ApplLevelPW_Keys[3]) : "0");
        setValueIntAsString(rr, props, ApplLevelPWTO_Keys[3], "30");
        props.setProperty(ApplWipe_Keys[3], rr.get(ApplWipe_Keys[3]) != null ? (String)rr.get(ApplWipe_Keys[3]) : "0");
        // The wipe count is forced to "0" unless the wipe switch is exactly "1". A missing switch
        // defaults to "0", so the count is then "0" whatever the row holds.
        if (!"1".equals(props.getProperty(ApplWipe_Keys[3]))) {
            props.setProperty(ApplWipeCount_Keys[3], "0");
        } else {
            setValueIntAsString(rr, props, ApplWipeCount_Keys[3], "7");
        }

        setValueIntAsString(rr, props, PwMinLetters_Keys[3], "0");
        setValueIntAsString(rr, props, PWMinLowerC_Keys[3], "0");
        setValueIntAsString(rr, props, PwMinNonLetter_Keys[3], "0");
        setValueIntAsString(rr, props, PwMinNumeric_Keys[3], "0");
        setValueIntAsString(rr, props, PwMinSymbols_Keys[3], "0");
        setValueIntAsString(rr, props, PWMinUpperC_Keys[3], "0");
        props.setProperty(DeviceEncryptAction_Keys[3], rr.get(DeviceEncryptAction_Keys[3]) != null ? (String)rr.get(DeviceEncryptAction_Keys[3]) : "3");
        props.setProperty(PwLocalStore_Keys[3], rr.get(PwLocalStore_Keys[3]) != null ? (String)rr.get(PwLocalStore_Keys[3]) : "0");
        props.setProperty(CopyToClipboard_Keys[3], rr.get(CopyToClipboard_Keys[3]) != null ? (String)rr.get(CopyToClipboard_Keys[3]) : "0");
        props.setProperty(LoadRemoteImages_Keys[3], rr.get(LoadRemoteImages_Keys[3]) != null ? (String)rr.get(LoadRemoteImages_Keys[3]) : "0");
        props.setProperty(MamRequired_Keys[3], rr.get(MamRequired_Keys[3]) != null ? (String)rr.get(MamRequired_Keys[3]) : "0");
        props.setProperty(MamSignature_Keys[3], rr.get(MamSignature_Keys[3]) != null ? (String)rr.get(MamSignature_Keys[3]) : "");
        // Defaults to "1". processFromDB2 later inverts this key with convertOneToZero, so a
        // missing value ends up "0" and a stored "0" ends up "1".
        props.setProperty(BanExportCalendar_Keys[3], rr.get(BanExportCalendar_Keys[3]) != null ? (String)rr.get(BanExportCalendar_Keys[3]) : "1");
        props.setProperty(BanExportContacts_Keys[3], rr.get(BanExportContacts_Keys[3]) != null ? (String)rr.get(BanExportContacts_Keys[3]) : "0");
        props.setProperty(BanUntrustedCerts_Keys[3], rr.get(BanUntrustedCerts_Keys[3]) != null ? (String)rr.get(BanUntrustedCerts_Keys[3]) : "0");
        props.setProperty(ExportAttachments_Keys[3], rr.get(ExportAttachments_Keys[3]) != null ? (String)rr.get(ExportAttachments_Keys[3]) : "0");        
        props.setProperty(EncryptOtherDevice_Keys[3], rr.get(EncryptOtherDevice_Keys[3]) != null ? (String)rr.get(EncryptOtherDevice_Keys[3]) : "0");
        setValueIntAsString(rr, props, PWExpire_Keys[3], "0");
        setValueIntAsString(rr, props, PWHistory_Keys[3], "0");
        props.setProperty(PWStrength_Keys[3], rr.get(PWStrength_Keys[3]) != null ? (String)rr.get(PWStrength_Keys[3]) : "1");
        props.setProperty(PWAndroid10_Keys[3], rr.get(PWAndroid10_Keys[3]) != null ? (String)rr.get(PWAndroid10_Keys[3]) : "1");
        props.setProperty(BanCamera_Keys[3], rr.get(BanCamera_Keys[3]) != null ? (String)rr.get(BanCamera_Keys[3]) : "0");
        // Always "3", whatever the row holds.
        props.setProperty(BanCameraAction_Keys[3], "3");
        props.setProperty(RequireApprovedapps_Keys[3], rr.get(RequireApprovedapps_Keys[3]) != null ? (String)rr.get(RequireApprovedapps_Keys[3]) : "0");
        props.setProperty(ApprovedAppsTimestamp_Keys[3], rr.get(ApprovedAppsTimestamp_Keys[3]) != null ? (String)rr.get(ApprovedAppsTimestamp_Keys[3]) : "0");
        props.setProperty(BanCamera_Keys[2], rr.get(BanCamera_Keys[2]) != null ? (String)rr.get(BanCamera_Keys[2]) : "");
        props.setProperty(BanCameraAction_Keys[2], rr.get(BanCameraAction_Keys[2]) != null ? (String)rr.get(BanCameraAction_Keys[2]) : "");
        props.setProperty(BanUnsecure_Keys[2], rr.get(BanUnsecure_Keys[2]) != null ? (String)rr.get(BanUnsecure_Keys[2]) : "");
        props.setProperty(BanUnsecureAction_Keys[2], rr.get(BanUnsecureAction_Keys[2]) != null ? (String)rr.get(BanUnsecureAction_Keys[2]) : "");
        props.setProperty(EncryptDevice_Keys[2], rr.get(EncryptDevice_Keys[2]) != null ? (String)rr.get(EncryptDevice_Keys[2]) : "");
        setValueIntAsString(rr, props, Inactivity_Keys[2], "30");
        props.setProperty(EnablePWAction_Keys[2], rr.get(EnablePWAction_Keys[2]) != null ? (String)rr.get(EnablePWAction_Keys[2]) : "");
        props.setProperty(PWComplex_Keys[2], rr.get(PWComplex_Keys[2]) != null ? (String)rr.get(PWComplex_Keys[2]) : "");
        setValueIntAsString(rr, props, PWComplexCount_Keys[2], "0");
        props.setProperty(EnablePW_Keys[2], rr.get(EnablePW_Keys[2]) != null ? (String)rr.get(EnablePW_Keys[2]) : "");
        setValueIntAsString(rr, props, PWExpire_Keys[2], "90");
        setValueIntAsString(rr, props, PWHistory_Keys[2], "0");
        setValueIntAsString(rr, props, PWLength_Keys[2], "4");
        props.setProperty(PWAlphanumeric_Keys[2], rr.get(PWAlphanumeric_Keys[2]) != null ? (String)rr.get(PWAlphanumeric_Keys[2]) : "");
        props.setProperty(EnableWipe_Keys[2], rr.get(EnableWipe_Keys[2]) != null ? (String)rr.get(EnableWipe_Keys[2]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[2], "7");
        props.setProperty(RequireApprovedapps_Keys[2], rr.get(RequireApprovedapps_Keys[2]) != null ? (String)rr.get(RequireApprovedapps_Keys[2]) : "0");
        props.setProperty(ApprovedAppsTimestamp_Keys[2], rr.get(ApprovedAppsTimestamp_Keys[2]) != null ? (String)rr.get(ApprovedAppsTimestamp_Keys[2]) : "0");
        props.setProperty(BanUnsecure_Keys[1], rr.get(BanUnsecure_Keys[1]) != null ? (String)rr.get(BanUnsecure_Keys[1]) : "");
        props.setProperty(BanUnsecureAction_Keys[1], rr.get(BanUnsecureAction_Keys[1]) != null ? (String)rr.get(BanUnsecureAction_Keys[1]) : "");
        setValueIntAsString(rr, props, Inactivity_Keys[1], "30");
        props.setProperty(EnablePWAction_Keys[1], rr.get(EnablePWAction_Keys[1]) != null ? (String)rr.get(EnablePWAction_Keys[1]) : "");
        props.setProperty(PWConsec_Keys[1], rr.get(PWConsec_Keys[1]) != null ? (String)rr.get(PWConsec_Keys[1]) : "");
        props.setProperty(EnablePW_Keys[1], rr.get(EnablePW_Keys[1]) != null ? (String)rr.get(EnablePW_Keys[1]) : "");
        setValueIntAsString(rr, props, PWExpire_Keys[1], "0");
        setValueIntAsString(rr, props, PWHistory_Keys[1], "0");
        setValueIntAsString(rr, props, PWLength_Keys[1], "4");
        setValueIntAsString(rr, props, PWRepeatChar_Keys[1], "0");
        props.setProperty(PWAlphanumeric_Keys[1], rr.get(PWAlphanumeric_Keys[1]) != null ? (String)rr.get(PWAlphanumeric_Keys[1]) : "");
        props.setProperty(PWUpperLower_Keys[1], rr.get(PWUpperLower_Keys[1]) != null ? (String)rr.get(PWUpperLower_Keys[1]) : "");
        props.setProperty(SCEAction_Keys[1], rr.get(SCEAction_Keys[1]) != null ? (String)rr.get(SCEAction_Keys[1]) : "");
        props.setProperty(SCE_Keys[1], rr.get(SCE_Keys[1]) != null ? (String)rr.get(SCE_Keys[1]) : "");
        props.setProperty(EnableWipe_Keys[1], rr.get(EnableWipe_Keys[1]) != null ? (String)rr.get(EnableWipe_Keys[1]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[1], "7");
        props.setProperty(EncryptOtherDevice_Keys[1], rr.get(EncryptOtherDevice_Keys[1]) != null ? (String)rr.get(EncryptOtherDevice_Keys[1]) : "");
        props.setProperty(SCEAction_Keys[0], rr.get(SCEAction_Keys[0]) != null ? (String)rr.get(SCEAction_Keys[0]) : "");
        props.setProperty(SCE_Keys[0], rr.get(SCE_Keys[0]) != null ? (String)rr.get(SCE_Keys[0]) : "");
        props.setProperty(EnableWipe_Keys[0], rr.get(EnableWipe_Keys[0]) != null ? (String)rr.get(EnableWipe_Keys[0]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[0], "7");
        props.setProperty(EnableAttachments[0], rr.get(EnableAttachments[0]) != null ? (String)rr.get(EnableAttachments[0]) : "");
        setValueIntAsString(rr, props, DeviceAttachSize[0], "500");
        props.setProperty(BanUnsecure_Keys[0], rr.get(BanUnsecure_Keys[0]) != null ? (String)rr.get(BanUnsecure_Keys[0]) : "");
        props.setProperty(BanUnsecureAction_Keys[0], rr.get(BanUnsecureAction_Keys[0]) != null ? (String)rr.get(BanUnsecureAction_Keys[0]) : "");
        props.setProperty(EnablePWAction_Keys[0], rr.get(EnablePWAction_Keys[0]) != null ? (String)rr.get(EnablePWAction_Keys[0]) : "");
        props.setProperty(EnablePW_Keys[0], rr.get(EnablePW_Keys[0]) != null ? (String)rr.get(EnablePW_Keys[0]) : "");
        props.setProperty(MaxInactivityToAction[0], rr.get(MaxInactivityToAction[0]) != null ? (String)rr
            .get(MaxInactivityToAction[0]) : "");
        props.setProperty("devPpwStren", rr.get("devPpwStren") != null ? (String)rr.get("devPpwStren") : "");
        props.setProperty(PasswordStrengthAction[0], rr.get(PasswordStrengthAction[0]) != null ? (String)rr.get(PasswordStrengthAction[0]) : "");
        props.setProperty(PWStrength_Keys[0], rr.get(PWStrength_Keys[0]) != null ? (String)rr.get(PWStrength_Keys[0]) : "");
        props.setProperty(ApplsToSync[0], rr.get(ApplsToSync[0]) != null ? (String)rr.get(ApplsToSync[0]) : "");
        setValueIntAsString(rr, props, TruncationSize[0], "100000");
        props.setProperty(EnableTrunc[0], rr.get(EnableTrunc[0]) != null ? (String)rr.get(EnableTrunc[0]) : "");
        setValueIntAsString(rr, props, CalFilterFutureDays[0], "90");
        props.setProperty(EnableCalFuture[0], rr.get(EnableCalFuture[0]) != null ? (String)rr.get(EnableCalFuture[0]) : "");
        setValueIntAsString(rr, props, EmailFilter[0], "5");
        setValueIntAsString(rr, props, CalFilterPrevDays[0], "30");
        props.setProperty(EnableCalPrevious[0], rr.get(EnableCalPrevious[0]) != null ? (String)rr.get(EnableCalPrevious[0]) : "");
        props.setProperty(EnableEmailFilter[0], rr.get(EnableEmailFilter[0]) != null ? (String)rr.get(EnableEmailFilter[0]) : "");
        props.setProperty(EmailPriorityFilter[0], rr.get(EmailPriorityFilter[0]) != null ? (String)rr.get(EmailPriorityFilter[0]) : "");
        setValueIntAsString(rr, props, Inactivity_Keys[0], "30");
        setValueIntAsString(rr, props, NotesFilter[0], "7");
        props.setProperty(EnableNotesFilter[0], rr.get(EnableNotesFilter[0]) != null ? (String)rr.get(EnableNotesFilter[0]) : "");
        props.setProperty(TasksFilter[0], rr.get(TasksFilter[0]) != null ? (String)rr.get(TasksFilter[0]) : "");
        props.setProperty(DeviceLoggingLevel[0], rr.get(DeviceLoggingLevel[0]) != null ? (String)rr.get(DeviceLoggingLevel[0]) : "");
        setValueIntAsString(rr, props, DeviceLogFileSize[0], "2000");
        setValueIntAsString(rr, props, DeviceMailAlwaysBccMyself[0], "0");
        setValueIntAsString(rr, props, MaxAttachSize[0], "4000");
        setValueIntAsString(rr, props, PEAKSCHEDULE[0], "1");
        setValueIntAsString(rr, props, OFFPEAKSCHEDULE[0], "1");
        setValueIntAsString(rr, props, PEAKDAYS[0], "31");
        setValueIntAsString(rr, props, PEAKENDTIME[0], "1020");
        setValueIntAsString(rr, props, PEAKSTARTTIME[0], "480");
        setValueIntAsString(rr, props, ROAMING[0], "0"); //default roaming should be disallowed
        setValueIntAsString(rr, props, LOWBATTERYDISABLE[0], "1");
        // The limit keys are read as strings and default to "", unlike the integer keys.
        // refreshSettings later parses three of them with Integer.parseInt.
        props.setProperty("devPEmailFLimit", rr.get("devPEmailFLimit") != null ? (String)rr.get("devPEmailFLimit") : "");
        props.setProperty("devPcalPLimit", rr.get("devPcalPLimit") != null ? (String)rr.get("devPcalPLimit") : "");
        props.setProperty("devPcalFLimit", rr.get("devPcalFLimit") != null ? (String)rr.get("devPcalFLimit") : "");
        props.setProperty("devPJournalLimit", rr.get("devPJournalLimit") != null ? (String)rr.get("devPJournalLimit") : "");
       
        
        // Locked settings
        props.setProperty("applsHA", rr.get("applsHA") != null ? (String)rr.get("applsHA") : "0");
        // Lock flags default to "0". convertDB2ToProp passes each one to buildDPLocked, which acts
        // only on "1".
        props.setProperty("PeakOperationTypeHA", rr.get("PeakOperationTypeHA") != null ? (String)rr.get("PeakOperationTypeHA") : "0");
        props.setProperty("OffPeakOperationTypeHA", rr.get("OffPeakOperationTypeHA") != null ? (String)rr.get("OffPeakOperationTypeHA") : "0");
        props.setProperty("PeakDaysHA", rr.get("PeakDaysHA") != null ? (String)rr.get("PeakDaysHA") : "0");
        props.setProperty("PeakStartTimeHA", rr.get("PeakStartTimeHA") != null ? (String)rr.get("PeakStartTimeHA") : "0");
        props.setProperty("PeakEndTimeHA", rr.get("PeakEndTimeHA") != null ? (String)rr.get("PeakEndTimeHA") : "0");
        props.setProperty("DisableSyncWhenLowBatteryHA", rr.get("DisableSyncWhenLowBatteryHA") != null ? (String)rr.get("DisableSyncWhenLowBatteryHA") : "0");
        props.setProperty("AllowRoamingHA", rr.get("AllowRoamingHA") != null ? (String)rr.get("AllowRoamingHA") : "0");
        props.setProperty("bTruncEnableHA", rr.get("bTruncEnableHA") != null ? (String)rr.get("bTruncEnableHA") : "0");
        props.setProperty("attachHA", rr.get("attachHA") != null ? (String)rr.get("attachHA") : "0");
        props.setProperty("attachSHA", rr.get("attachSHA") != null ? (String)rr.get("attachSHA") : "0");
        props.setProperty("EmailFEnableHA", rr.get("EmailFEnableHA") != null ? (String)rr.get("EmailFEnableHA") : "0");
        props.setProperty("importanceHA", rr.get("importanceHA") != null ? (String)rr.get("importanceHA") : "0");
        props.setProperty("calPEnableHA", rr.get("calPEnableHA") != null ? (String)rr.get("calPEnableHA") : "0");
        props.setProperty("calFEnableHA", rr.get("calFEnableHA") != null ? (String)rr.get("calFEnableHA") : "0");
        props.setProperty("JournFEnableHA", rr.get("JournFEnableHA") != null ? (String)rr.get("JournFEnableHA") : "0");
        props.setProperty("ToDoFHA", rr.get("ToDoFHA") != null ? (String)rr.get("ToDoFHA") : "0");
        props.setProperty("logLHA", rr.get("logLHA") != null ? (String)rr.get("logLHA") : "0");
        props.setProperty("logSHA", rr.get("logSHA") != null ? (String)rr.get("logSHA") : "0");
        props.setProperty("mailAlwaysBccMyselfHA", rr.get("mailAlwaysBccMyselfHA") != null ? (String)rr.get("mailAlwaysBccMyselfHA") : "0");

        // Approval policy
        props.setProperty(APPROVALENABLED[0], rr.get(APPROVALENABLED[0]) != null ? (String)rr.get(APPROVALENABLED[0]) : "");
        // The approval count is an integer key defaulting to "1", while the enable flag above
        // defaults to "".
        setValueIntAsString(rr, props, APPROVALNUMBER[0], "1");

        setValueIntAsString(rr, props, Inactivity_Keys[4], "30");
        props.setProperty(EnablePWAction_Keys[4], rr.get(EnablePWAction_Keys[4]) != null ? (String)rr.get(EnablePWAction_Keys[4]) : "");
        props.setProperty(PWComplex_Keys[4], rr.get(PWComplex_Keys[4]) != null ? (String)rr.get(PWComplex_Keys[4]) : "");
        setValueIntAsString(rr, props, PWComplexCount_Keys[4], "2");
        props.setProperty(EnablePW_Keys[4], rr.get(EnablePW_Keys[4]) != null ? (String)rr.get(EnablePW_Keys[4]) : "");
        setValueIntAsString(rr, props, PWExpire_Keys[4], "90");
        setValueIntAsString(rr, props, PWHistory_Keys[4], "0");
        setValueIntAsString(rr, props, PWLength_Keys[4], "4");
        props.setProperty(PWAlphanumeric_Keys[4], rr.get(PWAlphanumeric_Keys[4]) != null ? (String)rr.get(PWAlphanumeric_Keys[4]) : "");
        props.setProperty(EnableWipe_Keys[4], rr.get(EnableWipe_Keys[4]) != null ? (String)rr.get(EnableWipe_Keys[4]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[4], "7");
        props.setProperty(EncryptOtherDevice_Keys[4], rr.get(EncryptOtherDevice_Keys[4]) != null ? (String)rr.get(EncryptOtherDevice_Keys[4]) : "0");

        setValueIntAsString(rr, props, Inactivity_Keys[5], "30");
        props.setProperty(EnablePWAction_Keys[5], rr.get(EnablePWAction_Keys[5]) != null ? (String)rr.get(EnablePWAction_Keys[5]) : "");
        props.setProperty(PWComplex_Keys[5], rr.get(PWComplex_Keys[5]) != null ? (String)rr.get(PWComplex_Keys[5]) : "");
        setValueIntAsString(rr, props, PWComplexCount_Keys[5], "2");
        props.setProperty(EnablePW_Keys[5], rr.get(EnablePW_Keys[5]) != null ? (String)rr.get(EnablePW_Keys[5]) : "");
        setValueIntAsString(rr, props, PWExpire_Keys[5], "90");
        setValueIntAsString(rr, props, PWHistory_Keys[5], "0");
        setValueIntAsString(rr, props, PWLength_Keys[5], "4");
        props.setProperty(PWAlphanumeric_Keys[5], rr.get(PWAlphanumeric_Keys[5]) != null ? (String)rr.get(PWAlphanumeric_Keys[5]) : "");
        props.setProperty(EnableWipe_Keys[5], rr.get(EnableWipe_Keys[5]) != null ? (String)rr.get(EnableWipe_Keys[5]) : "");
        setValueIntAsString(rr, props, WipeCount_Keys[5], "7");
        props.setProperty(EncryptOtherDevice_Keys[5], rr.get(EncryptOtherDevice_Keys[5]) != null ? (String)rr.get(EncryptOtherDevice_Keys[5]) : "0");
        props.setProperty(ManualRoaming_Keys[5], rr.get(ManualRoaming_Keys[5]) != null ? (String)rr.get(ManualRoaming_Keys[5]) : "0");

        // No attachments policies
        props.setProperty(NoAttachments_Keys[0], rr.get(NoAttachments_Keys[0]) != null ? (String)rr.get(NoAttachments_Keys[0]) : "0");
        props.setProperty(NoAttachments_Keys[1], rr.get(NoAttachments_Keys[1]) != null ? (String)rr.get(NoAttachments_Keys[1]) : "0");
        props.setProperty(NoAttachments_Keys[2], rr.get(NoAttachments_Keys[2]) != null ? (String)rr.get(NoAttachments_Keys[2]) : "0");
        props.setProperty(NoAttachments_Keys[3], rr.get(NoAttachments_Keys[3]) != null ? (String)rr.get(NoAttachments_Keys[3]) : "0");
        props.setProperty(NoAttachments_Keys[4], rr.get(NoAttachments_Keys[4]) != null ? (String)rr.get(NoAttachments_Keys[4]) : "0");
        props.setProperty(NoAttachments_Keys[5], rr.get(NoAttachments_Keys[5]) != null ? (String)rr.get(NoAttachments_Keys[5]) : "0");
        
        // For Apple
        props.setProperty(ApplLevelPW_Keys[6], rr.get(ApplLevelPW_Keys[6]) != null ? (String)rr.get(ApplLevelPW_Keys[6]) : "0");
        props.setProperty(ApplWipe_Keys[6], rr.get(ApplWipe_Keys[6]) != null ? (String)rr.get(ApplWipe_Keys[6]) : "0");
        // Same rule as for index 3: the count is "0" unless the wipe switch is "1".
        if (!"1".equals(props.getProperty(ApplWipe_Keys[6]))) {
            props.setProperty(ApplWipeCount_Keys[6], "0");
        } else {
            setValueIntAsString(rr, props, ApplWipeCount_Keys[6], "7");
        }
        props.setProperty(ApplLevelPWStrength_Keys[6], rr.get(ApplLevelPWStrength_Keys[6]) != null ? (String)rr.get(ApplLevelPWStrength_Keys[6]) : "");
        setValueIntAsString(rr, props, ApplLevelPWTO_Keys[6], "30");
        setValueIntAsString(rr, props, ApplLevelPwMinLetters_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPWMinLowerC_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPwMinNonLetter_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPwMinNumeric_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPwMinSymbols_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPWMinUpperC_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPWExpire_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPWHistory_Keys[6], "0");
        setValueIntAsString(rr, props, ApplLevelPWLength_Keys[6], "4");
        props.setProperty(LoadRemoteImages_Keys[6], rr.get(LoadRemoteImages_Keys[6]) != null ? (String)rr.get(LoadRemoteImages_Keys[6]) : "0");
        props.setProperty(CopyToClipboard_Keys[6], rr.get(CopyToClipboard_Keys[6]) != null ? (String)rr.get(CopyToClipboard_Keys[6]) : "0");
        props.setProperty(MamRequired_Keys[6], rr.get(MamRequired_Keys[6]) != null ? (String)rr.get(MamRequired_Keys[6]) : "0");
        props.setProperty(MamSignature_Keys[6], rr.get(MamSignature_Keys[6]) != null ? (String)rr.get(MamSignature_Keys[6]) : "");
        props.setProperty(BanExportContacts_Keys[6], rr.get(BanExportContacts_Keys[6]) != null ? (String)rr.get(BanExportContacts_Keys[6]) : "0");
        props.setProperty(ExportAttachments_Keys[6], rr.get(ExportAttachments_Keys[6]) != null ? (String)rr.get(ExportAttachments_Keys[6]) : "0");
        props.setProperty(ApplLevelPWComplex_Keys[6], rr.get(ApplLevelPWComplex_Keys[6]) != null ? (String)rr.get(ApplLevelPWComplex_Keys[6]) : "0");

        props.setProperty(NoAttachments_Keys[6], rr.get(NoAttachments_Keys[6]) != null ? (String) rr.get(NoAttachments_Keys[6]) : "0");
        props.setProperty(EnableTouchID_Keys[6], rr.get(EnableTouchID_Keys[6]) != null ? (String) rr.get(EnableTouchID_Keys[6]) : "0");
    }

    /**
     * Adds the locked key mapped from an HA item to lockedSettings when the value is exactly "1".
     * Items aHA="1" and bHA="1" mapped to k1 and k2 give "k1:k2", while "0", null or an unmapped
     * name adds nothing. Duplicates are not filtered, so two HA items that map to one key list it
     * twice. Each added key is also passed to buildPolicyMissingLockedList.
     */
    private void buildDPLocked(String itemname, String value) throws NotesException {
        if (null != value) {
            // handle locked items
            if ("1".equals(value)) {
                final String lockedField = lockFieldMapping.getProperty(itemname);
                if (null != lockedField) {
                    if (lockedSettings.length() == 0) {
                        lockedSettings = lockedField;
                    } else {
                        lockedSettings += ":" + lockedField;
                    }
                    buildPolicyMissingLockedList(lockedField);
                } else {
                    // the locked list will not include this key
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DefaultSettings", "buildDPLocked", 1458, 0, "Locked field mapping missing for key " + itemname);
                    }
                }
            }
        }
    }

    /**
     * Copies a locked key into lockedNotInPolicy, joined with ":", when its name contains "Peak"
     * (case-sensitive) or equals the low battery or roaming key. Both lists are built in the same
     * order: locked keys PeakA, X and R (the roaming key) give lockedSettings "PeakA:X:R" and
     * lockedNotInPolicy "PeakA:R".
     */
    private void buildPolicyMissingLockedList(String itemname) {
        if (itemname.indexOf("Peak") != -1 || itemname.equals((LOWBATTERYDISABLE[0])) || itemname.equals((ROAMING[0]))) {
            if (lockedNotInPolicy.length() == 0) {
                lockedNotInPolicy = itemname;
            } else {
                lockedNotInPolicy += ":" + itemname;
            }
        }
    }

    /**
     * Print status of this object in a readable format
     *
     * @param out - PrintStream to write the information to
     */
    public void printStatus(PrintStream out) {
        // Writes a text report of the cached defaults and the include and exclude names. On cloud
        // installs without the CONFIG feature, it also prints each organization's approval
        // settings. An empty cache is refreshed first, so printing can start a load. Properties
        // are printed sorted by key through a TreeMap copy.
        out.println("########## Default Settings (" + (new Date()) + ") ##########");
        out
           .println("Description: List of the Default settings that would be used for a device that doesn't have settings yet and doesn't have an applicable policy.");
        out.println("             List of the users or groups to which they defaults could apply.");
        out.println("             List of the users or groups which are excluded from having these defaults apply.");

        // Held for the whole properties and names section so the output reflects a single refresh.
        // The flushes push the headers out before a possibly slow refresh.
        synchronized (defaultSettingsProp) {
            out.flush();
            // if the prop is empty, refresh
            if (defaultSettingsProp.isEmpty()) {
                refreshSettings();
            }

            out.println("");
            out.println("--- Properties (" + (new Date()) + ") ---");
            out.flush();
            Map<Object, Object> sortedMap = new TreeMap<>(defaultSettingsProp);
            for (Object key : sortedMap.keySet()) {
                out.println(key + "=" + sortedMap.get(key));
            }

            out.println("");
            out.println("--- Include Names (" + (new Date()) + ") ---");
            out.flush();

            try {
                // Sorts the shared list itself, so the order that getDefaultSettings later copies
                // changes too. A list that cannot be sorted, such as an unmodifiable one or one
                // with values that cannot be compared, is printed unsorted after a note.
                Collections.sort(includeNames);
            } catch (Exception e) {
                final String msg = "Exception sorting the includeNames, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DefaultSettings", "printStatus", 1529, 0, msg, e);
                }
                out.println(msg);
            }

            out.println(includeNames);

            out.println("");
            out.println("--- Exclude Names (" + (new Date()) + ") ---");
            out.flush();
            try {
                Collections.sort(excludeNames);
            } catch (Exception e) {
                final String msg = "Exception sorting the excludeNames, so the output will be unsorted";
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DefaultSettings", "printStatus", 1544, 0, msg, e);
                }
                out.println(msg);
            }

            out.println(excludeNames);
        }

        // print the approval policy settings of each company
        if (Configuration.isInstallLotusLive() && !Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled()) {
            out.println("");
            out.println("########## Device Access Settings (" + (new Date()) + ") ##########");
            out.println("Description: List of approval policy settings for each company.");
            out.flush();

            // Make sure it's loaded. The refresh runs before the map's monitor is taken, because
            // it takes the settings lock, which getDefaultSettings holds while it refreshes.
            if (deviceAccessSettings.isEmpty()) {
                refreshSettings();
            }
            // Locks out only loadDB2DeviceAccessSettings, which synchronizes on the same map.
            // ConcurrentHashMap's own methods do not use this monitor, so the NSF loader can still
            // add entries while the report prints.
            synchronized (deviceAccessSettings) {

                out.println("");
                out.println("--- Properties (" + (new Date()) + ") ---");
                out.flush();

                Set<Map.Entry<String, DeviceAccess>> settingsSet = deviceAccessSettings.entrySet();
                for (Map.Entry<String, DeviceAccess> setting : settingsSet) {
                    out.println(setting.getKey() + "=" + setting.getValue());
                }
            }
        }
    }

    /**
     * Get all device access settings for all organization from NSF
     *
     * @param ltDB - Database object pointing to LotusTraveler.nsf
     */
    private void loadNSFDeviceAccessSettings(Database ltDB) {
        final String meth = "loadNSFDeviceAccessSettings";
        final String sourceClass = "DefaultSettings";

        DocumentCollection settingsDC = null;
        if (null != ltDB) {
            try {
                // Selects every document with form PolicyTraveler. Each one becomes one map entry
                // keyed by its Fullname text, so when two documents share a Fullname the later one
                // stays. Existing entries are not cleared first.
                String searchQuery = "Form = \"PolicyTraveler\"";
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1590, 0, searchQuery);
                }

                settingsDC = NsfUtils.search(ltDB, searchQuery);
                int count = settingsDC.getCount();

                if (count == 0) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1596, 0, "No Device Access (Default) Settings document Found in LotusTraveler.nsf");
                    }
                } else {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1600, 0, count + " documents to convert into Device Access");
                    }

                    if (count > 0) {
                        Document doc = settingsDC.getFirstDocument();
                        Document docTemp = null;
                        while (null != doc) {
                            String organization = doc.getItemValueString("Fullname");
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1608, 0,
                                                 "Converting Document to Device Access for organization " + organization);
                            }

                            // convert the document into device access settings for the organization
                            deviceAccessSettings.put(organization, convertDocToDeviceAccessSettings(doc));

                            // The next document is fetched before the current one is recycled,
                            // because getNextDocument takes the current document as its position.
                            docTemp = settingsDC.getNextDocument(doc);
                            doc.recycle();
                            doc = docTemp;
                            docTemp = null;

                        }
                    }
                }
            } catch (NotesException notesEx) {
                // A NotesException ends the loop. Entries already added stay in the map, and the
                // error is logged only at FINEST.
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1620, 0, "Error loading company specific default settings", notesEx);

                }
            } finally { // recycle the document collection
                // Runs whether the loop ended normally or by exception. If the search itself
                // failed, a null collection is passed.
                ContentStore.recycleDominoObject(settingsDC);
            }
        }
    }

    /**
     * Convert a document into device access settings
     *
     * @param doc - Document containing approval policy settings
     * @return - DeviceAccess object containing the approval policy settings
     */
    private DeviceAccess convertDocToDeviceAccessSettings(Document doc) throws NotesException {
        final String meth = "convertDocToDeviceAccessSettings";
        final String sourceClass = "DefaultSettings";

        try {
            DeviceAccess deviceAccessSetting = new DeviceAccess();

            // An absent or empty enable item becomes "0", so every cached entry has an explicit
            // value.
            String approvalEnable = doc.getItemValueString(APPROVALENABLED[0]);
            if (approvalEnable != null && !approvalEnable.isEmpty()) { // the item is not always set in the doc.
                deviceAccessSetting.setDevpapprovalenable(approvalEnable);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1644, 0, "setting approvalEnabled to " + approvalEnable);
                }
            } else {
                deviceAccessSetting.setDevpapprovalenable("0");
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1639, 0, "setting approvalEnabled to 0");
                }
            }

            int approvalNumber = doc.getItemValueInteger(APPROVALNUMBER[0]);
            deviceAccessSetting.setDevpapprovalnumber(approvalNumber);
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1650, 0, "setting approvalNumber to " + approvalNumber);
            }

            // add the list of names to send an email notification to
            @SuppressWarnings("unchecked")
            Collection<String> names = doc.getItemValue(APPROVALNOTIFY[0]);
            // The notify list is set only when the item has values; otherwise it keeps whatever
            // the DeviceAccess constructor gives.
            if (null != names && !names.isEmpty()) {
                String[] ieNames = names.toArray(new String[names.size()]);
                deviceAccessSetting.setDevpnotifyaddress(ieNames);
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1660, 0,
                                     "Added " + ieNames.length + " approval notify name to Device access: " + names.toString());
                }
            }

            return deviceAccessSetting;
        } catch (NotesException notesEx) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1668, 0, "Error processing default settings document to device access", notesEx);
            }
            // Rethrown after logging, so the catch in loadNSFDeviceAccessSettings ends its loop.
            throw notesEx;
        }
    }

    /**
     * Get all device access settings from Db2
     */
    private void loadDB2DeviceAccessSettings() {
        final String meth = "loadDB2DeviceAccessSettings";
        final String sourceClass = "DefaultSettings";

        // The clear and refill happen under the map's monitor, so printStatus, which locks the
        // same object, never prints a half-built map. Readers using plain map calls can still see
        // it empty or partly filled. If any row fails, the rows before it stay in the map and the
        // rest are dropped.
        synchronized (deviceAccessSettings) {
            deviceAccessSettings.clear();

            try {
                SelectDefaultSettingsObj.ResultRow rrs[] = SelectDefaultSettingsObj.getArray();
                if (rrs.length == 0) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1685, 0, "No Device Access (Default) Settings document Found in database");
                    }
                } else {
                    for (SelectDefaultSettingsObj.ResultRow row : rrs) {
                        // A new converter for each row. getJavaObject produces the map of row
                        // settings that convertDB2ToDeviceAccessSettings reads.
                        DefaultSettingDBObj settingObj = new DefaultSettingDBObj();
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1692, 0, "Converting Db2 data to Device Access for organization " + row.orgid);
                        }

                        // convert the row settings into device access settings for the organization
                        deviceAccessSettings.put(row.orgid, convertDB2ToDeviceAccessSettings(settingObj.getJavaObject(row.settings)));
                    }
                }
            } catch (Exception e) {
                if (XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", sourceClass, meth, 1700, 0, "Error loading company specific default settings", e);

                }
            }
        }
    }

    /**
     * Builds one organization's approval settings from a settings map. A missing enable value
     * becomes "". The notify list becomes an empty array when absent or not a String[]. The count
     * is cast straight to Integer.
     */
    private DeviceAccess convertDB2ToDeviceAccessSettings(Map<String, Object> rr) {

        DeviceAccess deviceAccessSetting = new DeviceAccess();
        // approval enabled
        deviceAccessSetting.setDevpapprovalenable(rr.get(APPROVALENABLED[0]) != null ? (String)rr.get(APPROVALENABLED[0]) : "");
        // approval number
        deviceAccessSetting.setDevpapprovalnumber((Integer)rr.get(APPROVALNUMBER[0]));
        // add the list of names to send an email notification to
        deviceAccessSetting.setDevpnotifyaddress(getStringArray(rr, APPROVALNOTIFY[0]));
        return deviceAccessSetting;
    }

    // This consolidates all the related code that deals with setting defaults to ints converted to string values.
    private void setValueIntAsString(Map<String, Object> settingsObj, Properties props, String key, String defaultValue) {
        // Only an Integer value is used: {k=5} stores "5", while {k="5"}, a Long, a null value or
        // a missing key all store defaultValue.
        if (settingsObj.containsKey(key)) {
            Object value = settingsObj.get(key);
            if (value instanceof Integer) {
                props.setProperty(key, Integer.toString(((Integer)settingsObj.get(key))));
                return;
            }
        }
        props.setProperty(key, defaultValue);
    }

    // This only supports keys returning string arrays
    private String[] getStringArray(Map<String, Object> settingsObj, String key) {
        // Returns the stored String[] as is, or a new empty array for a missing key or any other
        // type, so callers can loop without a null check.
        Object value = settingsObj.get(key);
        if (value instanceof String[]) {
            return ((String[])settingsObj.get(key));
        }
        return new String[] {};
    }

    /**
     * Inverts a 0/1 flag in the cache: "1" becomes "0", and every other value, including "" and
     * "0", becomes "1". A missing key is read as default_value; with the callers' "1", an absent
     * key ends up "0". Two calls on the same value restore it, which is why refreshSettings
     * removes the key before reloading the document.
     */
    private void convertOneToZero(String propertyToUpdate, String default_value) {

        String currentValue = defaultSettingsProp.getProperty(propertyToUpdate, default_value);
        if (("1").equals(currentValue)) {
            defaultSettingsProp.setProperty(propertyToUpdate, "0");
        } else {
            defaultSettingsProp.setProperty(propertyToUpdate, "1");
        }
    }

    /**
     * Derives the Android 10 password value for a policy that lacks one. The result is "1" unless
     * the password is enabled ("1") and the strength is anything but "1". In that case a length of
     * at least 5 gives "5", and a missing, empty or shorter length gives "4". For example, enabled
     * "1", strength "4", length "6" gives "5"; length "4" gives "4"; enabled "0" gives "1". A
     * non-numeric length makes Integer.parseInt throw NumberFormatException.
     */
    public String determineAndroid10PWDefault(Properties policyProps) throws NotesException {

        String android10pwTemp = "1";
        //if enabled, if complex pw is there
        if(("1").equals(policyProps.get(EnablePW_Keys[3]) )){
            if(!("1").equals(policyProps.get(PWStrength_Keys[3]))){
                //length has to be there
                String pwLength =  (String)policyProps.get(PWLength_Keys[3]);
                if(pwLength != null && !pwLength.isEmpty() && Integer.parseInt(pwLength) >= 5)
                    android10pwTemp ="5";
                else
                    android10pwTemp ="4";
            }
        } 
        return android10pwTemp;
    }
}
