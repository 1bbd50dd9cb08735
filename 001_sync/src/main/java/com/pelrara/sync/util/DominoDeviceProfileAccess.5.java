package com.pelrara.sync.util;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ListenerStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import lotus.domino.Document;
import lotus.domino.NotesException;

/**
 * Builds the effective profile settings for one device of a user from builtin defaults, server
 * default settings, the user's other devices, the policy document, device-type rules and the cloud
 * approval configuration.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes
{

    /**
     * Shared by all instances and copied into every result, so it has to be populated before
     * getActiveSettings runs.
     */
    private static Properties builtinDefaults = null;

    private final DominoDBInfo dbInfo;

    private final ContentStore cs = new ContentStore();

    /**
     * Drives every device-type decision below. getActiveSettings dereferences it without a null
     * check in several places, so it must not be null there.
     */
    private DeviceType deviceType = DEVICE_TYPE_DEFAULT;

    /**
     * Fills activeProp in layers. Each later layer overwrites keys set by an earlier one: builtin
     * defaults, then default settings (unless include/exclude rules apply), then values inherited
     * from other devices, then the policy, then device-type overrides, and last the cloud approval
     * settings. Moving a block changes which source wins.
     */
    private void getActiveSettings(Document policySettings, String deviceId, boolean isNewDevice,
        Properties activeProp, ProfileAccessor profileAccessor, Set<String> deviceIds)
        throws NotesException
    {
        Properties defaultDeviceSettings = new Properties();
        // Get default values from default settings.
        Collection<String> include = new ArrayList<String>();
        Collection<String> exclude = new ArrayList<String>();
        // One call fills both the defaults and the include/exclude lists. The lists then decide,
        // via isExcluded, whether the defaults are applied at all.
        DefaultSettings.getInstance().getDefaultSettings(defaultDeviceSettings, include, exclude);

        // Load in builtin defaults.
        activeProp.putAll(builtinDefaults);
        // Set after the builtin defaults, so it overrides them. A value in the default settings
        // loaded below still replaces it.
        activeProp
            .put("devPlookupMinLen", Configuration.NTS_NAME_LOOKUP_MIN_LENGTH
                .getValueAsString());

        // Don't take default settings if custom rules are used
        if (!isExcluded(include, exclude))
        {
            activeProp.putAll(defaultDeviceSettings);

            // Migrate the lowercase 'devpappls' key
            if (activeProp.containsKey("devpappls"))
            {
                // If both the old and the new key are present, the old key's value wins, because
                // it is copied over the new one before it is removed.
                activeProp.put(DevProfileConstants.ApplsToSync[0], activeProp.get("devpappls"));
                activeProp.remove("devpappls");
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2032, 0, "devpappls changed to devPappls");
                }
            }

            // Migration for capital and lowercase 'p'
            if (activeProp.containsKey("devPMaxAtt"))
            {
                activeProp.put(DevProfileConstants.MaxAttachSize[0], activeProp.get("devPMaxAtt"));
                activeProp.remove("devPMaxAtt");
                if (XLog.isLoggable(XLog.FINE))
                {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2038, 0, "changed devPMaxAtt to devPmaxAtt.");
                }
            }
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2040, 0, "Default Settings loaded: " + activeProp);
            }
        }

        // Check for the previous devices
        // Try to get the previous device override settings only when the device recognized and isNewDevice.
        if (isNewDevice && null != deviceType && !deviceType.isUnrecognizedDevice()
            && !deviceType.isOutlookSyncMLDevice())
        {
            // Falls back to the listener store's device list when the caller passes none.
            Set<String> deviceSet =
                (null != deviceIds) ? deviceIds : ListenerStore.getInstance().getDevices(
                    dbInfo.getTravelerUser());
            Set<String> deviceIdsInheritance = new HashSet<String>();

            // The value left by the earlier layers is passed in as the fallback, so a skipped or
            // failed lookup keeps it.
            activeProp.put(DevProfileConstants.CalFilterPrevDays[0],
                getDeviceFilterDefault(deviceId, DevProfileConstants.CalFilterPrevDays[0],
                    (String) activeProp.get(DevProfileConstants.CalFilterPrevDays[0]),
                    profileAccessor, deviceSet, deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EmailFilter[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EmailFilter[0],
                (String) activeProp.get(DevProfileConstants.EmailFilter[0]), profileAccessor,
                deviceSet, deviceIdsInheritance));
        }

        // These flags remember which temporary fix-ups were applied to the caller's policy
        // document, so that exactly those are reverted after parsing. The policy is used only when
        // it is valid, carries the MaxAttachSize item and the device is not an Outlook device.
        boolean noAndroidSettings = false;
        boolean noBBSettings = false;
        boolean noWPSettings = false;
        // Apply policy settings only when a valid policy is available
        if ((policySettings != null)
            && policySettings.isValid()
            && policySettings.hasItem(DevProfileConstants.MaxAttachSize[0])
            && !deviceType.isOutlookDevice()) // no client policies support
        {
            /*
             * Workaround: if the policy has no Android security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[3])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2]))
            {
                noAndroidSettings = true;
                // Edits the policy document only so that convertDocToProp can parse it. Every call
                // with true must be paired with the call with false after conversion, or the
                // document keeps the temporary items.
                fixUpAndroidSecurity(policySettings, true);
            }

            /*
             * Workaround: if the policy has no BlackBerry security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[5])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2])
                && Configuration.isInstallLotusLive())
            {
                // The BlackBerry and Windows Phone fix-ups apply only to cloud installs.
                noBBSettings = true;
                fixUpBlackBerrySecurity(policySettings, true);
            }

            /*
             * Workaround: if the policy has no Windows Phone security settings,
             * fix them up temporarily so that it is parsable
             */
            if (!policySettings.hasItem(DevProfileConstants.EnablePW_Keys[4])
                && policySettings.hasItem(DevProfileConstants.EnablePW_Keys[2])
                && Configuration.isInstallLotusLive())
            {
                noWPSettings = true;
                fixUpWindowsPhoneSecurity(policySettings, true);
            }

            DefaultSettings.getInstance().convertDocToProp(policySettings, activeProp, true);

            // Invert the export calendar value taken from the policy.
            if (policySettings.hasItem(DevProfileConstants.BanExportCalendar_Keys[3]))
            {
                // The policy stores the opposite sense of this key. "1" becomes "0" and any other
                // value becomes "1". A key missing from activeProp is read as "1" and so ends up
                // as "0".
                String currentValue =
                    activeProp.getProperty(DevProfileConstants.BanExportCalendar_Keys[3], "1");
                if ("1".equals(currentValue))
                {
                    activeProp.setProperty(DevProfileConstants.BanExportCalendar_Keys[3], "0");
                }
                else
                {
                    activeProp.setProperty(DevProfileConstants.BanExportCalendar_Keys[3], "1");
                }
            }

            if (noAndroidSettings)
            {
                fixUpAndroidSecurity(policySettings, false);
            }

            if (noBBSettings)
            {
                fixUpBlackBerrySecurity(policySettings, false);
            }

            if (noWPSettings)
            {
                fixUpWindowsPhoneSecurity(policySettings, false);
            }

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2159, 0, "Policy settings loaded");
            }
        }

        // Only fills a gap left by every earlier layer. Android SyncML devices get 10000 and all
        // others get 100.
        if (!activeProp.containsKey(DevProfileConstants.StreamingAttachSize[0]))
        {
            // Streaming Attachment size include Streaming link size
            if (deviceType.isAndroidSyncMLDevice())
            {
                activeProp.setProperty(DevProfileConstants.StreamingAttachSize[0], "10000");
            }
            else
            {
                // Initialize channel max size setting
                activeProp.setProperty(DevProfileConstants.StreamingAttachSize[0], "100");
            }
        }

        // ===============Outlook Policy=========================================================//
        // Outlook devices get the password, camera and unsecure device restrictions turned off.
        if (deviceType.isOutlookDevice())
        {
            // Runs after the policy layer, so these three restrictions are off for Outlook devices
            // whatever the policy says.
            activeProp.setProperty(DevProfileConstants.EnablePW_Keys[2], "0");
            activeProp.setProperty(DevProfileConstants.BanCamera_Keys[2], "0");
            activeProp.setProperty(DevProfileConstants.BanUnsecure_Keys[2], "0");
        }

        // If the Device Ability is IMSMO, we will change the dafaults to the HTMO defaults values,
        // ONLY if it is a new device because possible upgrade or update to non imsmo devices
        if (isNewDevice && null != deviceType && deviceType.isOutlookSyncMLDevice())
        {
            // Never runs together with the inheritance block above, which excludes Outlook SyncML
            // devices. The fixed fallbacks are: filters disabled ("0"), 30 days back for calendar
            // and mail, and 90 days ahead for calendar. They overwrite values from earlier layers.
            Set<String> deviceSet =
                (null != deviceIds) ? deviceIds : ListenerStore.getInstance().getDevices(
                    dbInfo.getTravelerUser());
            Set<String> deviceIdsInheritance = new HashSet<String>();

            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getActiveSettings", 2199, 0, "Set HTMO defaults.");
            }
            /* set migration related flag */
            activeProp.put(DevProfileConstants.EnableEmailFilter[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.EnableEmailFilter[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EnableCalPrevious[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.EnableCalPrevious[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EnableCalFuture[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EnableCalFuture[0], "0", profileAccessor, deviceSet,
                deviceIdsInheritance));

            /* set device profile related settings */
            activeProp.put(DevProfileConstants.CalFilterPrevDays[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.CalFilterPrevDays[0], "30", profileAccessor,
                deviceSet, deviceIdsInheritance));
            activeProp.put(DevProfileConstants.EmailFilter[0], getDeviceFilterDefault(deviceId,
                DevProfileConstants.EmailFilter[0], "30", profileAccessor, deviceSet,
                deviceIdsInheritance));
            activeProp.put(DevProfileConstants.CalFilterFutureDays[0], getDeviceFilterDefault(
                deviceId, DevProfileConstants.CalFilterFutureDays[0], "90", profileAccessor,
                deviceSet, deviceIdsInheritance));
        }

        /*
         * Applications to sync: fixed for Outlook devices, filtered for ActiveSync devices.
         */
        if (deviceType.isOutlookDevice() || deviceType.isActiveSyncDevice())
        {
            if (deviceType.isOutlookDevice())
            {
                // A fixed list for Outlook devices, regardless of policy or defaults.
                activeProp.put(DevProfileConstants.ApplsToSync[0], "1:2:4");
            }
            else
            {
                // Remove application type 5 for ActiveSync devices.
                String applsValue = activeProp.getProperty(DevProfileConstants.ApplsToSync[0]);
                if (null != applsValue)
                {
                    Vector<String> appls = getTextList(applsValue);
                    // Vector.remove(Object) drops only the first "5". For example, entries 1, 2
                    // and 5 are written back as 1 and 2.
                    appls.remove(String.valueOf(5));
                    activeProp.put(DevProfileConstants.ApplsToSync[0], getTextListAsString(appls));
                }
            }
        }

        // In the cloud, we need to look up the device access for the user's organization
        // and use the approval settings for it regardless if any policy is present for the user.

        if (Configuration.isInstallLotusLive()
            && !Configuration.NTS_DEBUG_INSTALLATION_TYPE_LOTUS_LIVE_NOTES.getBoolean())
        {
            // Without an org id for the user, the approval settings are left unchanged
            String orgId = dbInfo.getSaaSCustomerId();
            // Without an org id the approval settings stay as the earlier layers left them, and
            // only a warning is logged. With one, the cloud defaults overwrite any policy approval
            // values before the organization lookup.
            if (null != orgId && !orgId.isEmpty())
            {

                // We start with the default cloud policy for approval and then check which
                // lookup configuration is used.
                activeProp.setProperty(DevProfileConstants.APPROVALENABLED[0], "0");
                activeProp.setProperty(DevProfileConstants.APPROVALNUMBER[0], "1");
                activeProp.setProperty(DevProfileConstants.APPROVALNOTIFY[0], "");

                if (XLog.isLoggable(XLog.INFO))
                {
                    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2254, 0,
                        "Initialized approval policy with cloud defaults, checking for customer "
                            + orgId + " specific policy");
                }

                // The config document is read only when the config feature is on and the migrate
                // feature is off. Otherwise the device access settings are used.
                if (Gatekeeper.MDMAPI_DEVICEACCESS_CONFIG.isFeatureEnabled(dbInfo,
                    dbInfo.getTravelerUser())
                    && !Gatekeeper.MDMAPI_DEVICEACCESS_MIGRATE.isFeatureEnabled(dbInfo,
                        dbInfo.getTravelerUser()))
                {
                    DefaultSettings.getInstance().getSettingsFromConfigDoc(activeProp, orgId);
                }
                else
                {
                    DefaultSettings.getInstance().getDeviceAccessSettings(activeProp, orgId);
                }
            }
            else
            {
                if (XLog.isLoggable(XLog.WARNING))
                {
                    XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getActiveSettings", 2269, 0, "Lookup failed for user "
                            + dbInfo.getTravelerUser() + ". Default approval policy will be returned.");
                }
            }

        }
    }

    /**
     * Get the device filter used.
     * 
     * @param deviceId the device id
     * @param devPName the filter property name
     * @param defaultValue the default value
     * @param profileAccessor the profile accessor
     * @param deviceIds all of the device IDs for this device
     * @param deviceIdsInheritance the device IDs to inherit settings from
     * @return The default device filter to be used
     */
    private String getDeviceFilterDefault(String deviceId, String devPName, String defaultValue,
        ProfileAccessor profileAccessor, Set<String> deviceIds, Set<String> deviceIdsInheritance)
    {
        // defaultValue is returned unchanged in these cases: the device type is null or
        // unrecognized, deviceIds is null or empty, dbInfo is null or not set, or any exception
        // occurs during the lookup.
        String rv = defaultValue;

        // Unrecognized devices should have all their default settings set to default values
        if (null == deviceType || deviceType.isUnrecognizedDevice())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2295, 0, "DeviceType is null or unrecognized ("
                        + deviceType + "), so the default of " + rv + " will be used for " + devPName
                        + ".");
            }
            return rv;
        }

        // Invalid input parameter
        if (null == deviceIds || deviceIds.isEmpty())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2302, 0, "Devices IDs is null or empty (" + deviceIds
                        + "), so the default of " + rv + " will be used for " + devPName + ".");
            }
            return rv;
        }

        // Ensure the dbInfo is set correctly
        if (null == dbInfo || !dbInfo.isSet())
        {
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2309, 0, "DominoDBInfo is null or not set (" + dbInfo
                        + "), so the default of " + rv + " will be used for " + devPName + ".");
            }
            return rv;
        }

        // Calculate the new device filter default
        try
        {
            /*
             *  Limits related
             *  
             * Outlook devices apply the IMSMO sync time limits to the default;
             * other devices apply the mobile limits to the inherited value.
             */
            if (DevProfileConstants.CalFilterPrevDays[0].equalsIgnoreCase(devPName))
            {
                // For Outlook devices the limits are applied to the caller's default directly. For
                // other devices, inheritance runs first and its result becomes the input to the
                // limits helper.
                if (deviceType.isOutlookDevice() ) {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitCal[0],
                        defaultValue, 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_IMSMO_DAYS);
                } else {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitCal[0],
                        getDeviceFilterDefaultHelperForInheritance( deviceId, 
                            DevProfileConstants.CalFilterPrevDays[0], 
                            defaultValue, 
                            profileAccessor, 
                            deviceIdsInheritance), 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_CALENDAR_MOBILE_DAYS);
                }
            }
            else if (DevProfileConstants.EmailFilter[0].equalsIgnoreCase(devPName))
            {
                if (deviceType.isOutlookDevice()) {
                    rv = getDeviceFilterDefaultHelperForLimits(
                        deviceId,
                        DevProfileConstants.DeviceSyncTimeLimitEmail[0],
                        defaultValue, 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_IMSMO_DAYS);
                } else {
                    rv = getDeviceFilterDefaultHelperForLimits( 
                        deviceId, 
                        DevProfileConstants.DeviceSyncTimeLimitEmail[0],
                        getDeviceFilterDefaultHelperForInheritance( deviceId, 
                            DevProfileConstants.EmailFilter[0], 
                            defaultValue, 
                            profileAccessor, 
                            deviceIdsInheritance), 
                        profileAccessor, 
                        deviceIds, 
                        Gatekeeper.DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE, 
                        Configuration.NTS_DEVICE_SYNC_TIME_LIMITS_MAIL_MOBILE_DAYS);
                }
            }
            /* 
             *  Simple inheritance of all relevant fields
             */
            else if (null != deviceIdsInheritance && !deviceIdsInheritance.isEmpty())
            {
                // Other properties are inherited only when there are devices to inherit from.
                // Otherwise the default stands.
                rv = getDeviceFilterDefaultHelperForInheritance( deviceId, devPName, defaultValue, 
                    profileAccessor, deviceIdsInheritance);
            }
            else
            {
                if (XLog.isLoggable(XLog.FINEST))
                {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                        "getDeviceFilterDefault", 2357, 0, "No special handling for " + devPName);
                }
            }
        }
        catch (Exception e)
        {
            // Exceptions are not propagated. The caller always gets a value back.
            rv = defaultValue;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefault", 2363, 0, "Exception trying to calculate the "
                        + "default device filter for " + devPName + ", so the default of " + rv
                        + " will be used for " + devPName + ".", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                "getDeviceFilterDefault", 2367, 0, "deviceId=" + deviceId, "devPName=" + devPName,
                "rv=" + rv);
        }

        return rv;
    }

    private String getDeviceFilterDefaultHelperForInheritance(String deviceId, String devPName,
                          String defaultValue, ProfileAccessor profileAccessor, Set<String> deviceIds)
    {
        String rv = defaultValue;
        String rvDeviceId = null;

        try
        {
            // Any non-empty value replaces rv, so when several devices qualify the last one
            // visited wins. The set's iteration order decides which one that is. A null deviceId
            // excludes no device from the scan.
            for (String devId : deviceIds)
            {
                if (null == deviceId || !deviceId.equals(devId))
                {
                    DeviceType devType =
                        UserCacheManager.getInstance().getDeviceTypeCached(
                            dbInfo.getTravelerUser(), -1L, devId);
                    // Only devices whose cached type shares this device's generic type are read,
                    // and a device with no cached type is skipped. This relies on deviceType being
                    // non-null, which the caller checks.
                    if (null != devType && 
                        deviceType.getGenericDeviceType() == devType.getGenericDeviceType()) {
                        Document document = null;

                        try
                        {
                            try
                            {
                                document =
                                    profileAccessor.getProfileDocument("devprofile", devId);
                                ContentStore.addDominoObject(document);
                            }
                            catch (CAException caEx)
                            {
                                // Task code 801 ends the whole scan and returns the caller's
                                // default, even if an earlier device already supplied a value.
                                // Error code 36 is only logged at INFO level and the scan moves on
                                // to the next device.
                                if (caEx.getCaTaskCode() == 801)
                                {
                                    if (XLog.isLoggable(XLog.FINE))
                                    {
                                        XLog.zIMPLfine("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2426, 0,
                                            caEx);
                                    }
                                    // Stop and return the default value
                                    rv = defaultValue;
                                    break;
                                }
                                else if (36 == caEx.getCaErrorCode())
                                {
                                    if (XLog.isLoggable(XLog.INFO))
                                    {
                                        XLog.zIMPLinfo("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2434, 0,
                                            caEx);
                                    }
                                }
                                else
                                {
                                    // Any other failure is logged as an error, and only this
                                    // device is skipped.
                                    if (XLog.isLoggable(XLog.SEVERE))
                                    {
                                        XLog.zIMPLerror("com.pelrara.sync.util",
                                            "DominoDeviceProfileAccess",
                                            "getDeviceFilterDefaultHelperForInheritance", 2438, 0, caEx);
                                    }
                                }
                                // Clearing the reference makes the field read below skip this
                                // device.
                                document = null;
                            }

                            // Invalid documents and new notes that were never saved contribute
                            // nothing.
                            if (null != document && document.isValid() && !document.isNewNote())
                            {
                                String val = cs.getFieldAsString(document, devPName);
                                // An empty field value never overrides a value already found or
                                // the default.
                                if (null != val && !val.isEmpty())
                                {
                                    rv = val;
                                    rvDeviceId = devId;
                                }
                            }
                        }
                        finally
                        {
                            // Runs for every visited device, including on the break out of the
                            // loop. Each profile document handle is therefore released before the
                            // next one is fetched.
                            ContentStore.recycleDominoObject(document);
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any value already found is discarded. rvDeviceId is kept only for the trace output.
            rv = defaultValue;
            rvDeviceId = null;
            if (XLog.isLoggable(XLog.FINEST))
            {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess",
                    "getDeviceFilterDefaultHelperForInheritance", 2467, 0,
                    "Exception trying to calculate the "
                        + "default device filter using " + devPName + ", so the default of " + rv
                        + " will be used.", e);
            }
        }

        if (XLog.isLoggable(XLog.FINEST))
        {
            XLog.zIMPLexiting("com.pelrara.sync.util",
                "DominoDeviceProfileAccess", 
                "getDeviceFilterDefaultHelperForInheritance", 2471, 0,
                "deviceId=" + deviceId, 
                "devPName=" + devPName, 
                "rv=" + rv,
                "rvFromDeviceId=" + rvDeviceId);
        }
        
        return rv;
    }

}
