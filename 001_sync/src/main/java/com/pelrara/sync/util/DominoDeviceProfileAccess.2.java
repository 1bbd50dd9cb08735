package com.pelrara.sync.util;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import lotus.domino.DateTime;
import lotus.domino.Document;
import lotus.domino.NotesException;

public class DominoDeviceProfileAccess implements IESMComponentTypes {

    private final ContentStore cs = new ContentStore(); // DCA ContentStore accessor
    // type of the current device
    private DeviceType deviceType = DEVICE_TYPE_DEFAULT;
    private int deviceTypeOffset = -1;
    private final DominoDBInfo dbInfo;

    /**
     * sets the defaults for a document
     */
    private void setDefaults(Document document, String userId, String devID, boolean isNewDevice,
            Document settingsDoc, ProfileAccessor profileAccessor, Set<String> deviceIds)
            throws NotesException, CAException {

        // Collects policy table indexes (not keys) whose values are absent from the policy
        // settings, so getBuiltInDefaults can fill them in. Every write below goes through
        // ContentStore.recycleDominoObject because replaceItemValue returns an Item that holds a
        // native Domino handle.
        List<Integer> missingItems = new ArrayList<Integer>(); // starts empty
        Properties activeSettings = new Properties();
        // get values for device profile settings from the policy settings
        getActiveSettings(settingsDoc, devID, isNewDevice, activeSettings, profileAccessor, deviceIds);
        // enable attach fixup
        fixupEnableAttach( activeSettings );

        String xmlKey = "";

        // Set values of policy settings
        for (int i = 0; i < DevProfileConstants.POLICYTABLELENGTH; i++) {
            // deviceTypeOffset selects the device column of the policy table and is passed as it
            // stands, including its initial -1.
            xmlKey = DevProfileConstants.getXMLKeyByDeviceType(deviceTypeOffset, i);
            if ( "".equals( xmlKey ) ) { 
                // policy not applicable for this device type
                continue;
            }
            // A key missing from the settings skips every branch below, so this policy index gets
            // no value from the loop itself.
            if (!activeSettings.containsKey( xmlKey) ) { 
                missingItems.add( Integer.valueOf( i ) );
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setDefaults", 
                            755, 0, "Value missing for " + xmlKey);
                }
            } else if (xmlKey.equals(DevProfileConstants.LockedSettings[0])) {
                // special handling for Locked Settings
                String policyLocked = activeSettings.getProperty(DevProfileConstants.LockedSettings[0]);
                // Properties.getProperty returns null when the stored value is not a String, even
                // though containsKey was true.
                if (null != policyLocked) {
                    // convert into a text list
                    Vector<String> lockedFields = getTextList( policyLocked );
                    // add related ones if missing
                    addRelatedLockedProperties(lockedFields);
                    // setup a field of type Text List
                    ContentStore.recycleDominoObject(document.replaceItemValue(xmlKey, lockedFields));
                }
            } else if (xmlKey.equals(DevProfileConstants.ApplsToSync[0])) {
                // special handling for ApplsToSync Settings
                String policyAppls = activeSettings.getProperty(DevProfileConstants.ApplsToSync[0]);
                if (null != policyAppls) {
                    // convert into a list of appl names
                    Vector<String> appls = getTextList( policyAppls );
                    // add related ones (PIM) if missing
                    ensureAssociatedPIM(appls);                 
                    // setup a field of type Text List
                    ContentStore.recycleDominoObject(document.replaceItemValue(xmlKey, appls));
                }
            } else if ( DevProfileConstants.MaxAttachSize[0].equals( xmlKey ) || DevProfileConstants.DeviceLogFileSize[0].equals( xmlKey ) ) {
                if ( activeSettings.containsKey( xmlKey ) ) {
                    // validate value (must be a number)
                    String policyValue = activeSettings.getProperty( xmlKey );
                    policyValue = validateValue( policyValue );
                    // Integer.parseInt throws NumberFormatException if validateValue returns a
                    // non-numeric string. That ends setDefaults before the profile is saved.
                    ContentStore.recycleDominoObject(document.replaceItemValue( xmlKey, Integer.parseInt( policyValue ) ));
                }
            } else {
                // derive field type and default from other arrays
                ContentStore.recycleDominoObject(document.replaceItemValue(DevProfileConstants.getXMLValue(i, 0), 
                        getPropertyByType(
                                activeSettings.getProperty(xmlKey),
                                DevProfileConstants.getXMLValue(i, 2),  // pick out the default value        
                                DevProfileConstants.getXMLValue(i, 3))));
                // Old-style password actions are rewritten only for device offsets 0 and 1. The
                // value passed is the raw policy value, which may be null.
                if (DevProfileConstants.DevPasswordAction[0].equalsIgnoreCase( DevProfileConstants.getXMLValue(i, 0))
                        && ( deviceTypeOffset == 0 || deviceTypeOffset == 1 )
                ) {
                    // fix up old-style password actions
                    fixUpOldActions(document, activeSettings.getProperty(xmlKey));
                }
            }
            // This check sits inside the loop. Once any index is missing, getBuiltInDefaults runs
            // on every later pass with all indexes collected so far.
            if ( !missingItems.isEmpty() ) {
                getBuiltInDefaults(document, activeSettings, missingItems);
            }
        }  

        // special handling for DevPlookup min len
        ContentStore.recycleDominoObject(document.replaceItemValue("devPlookupMinLen",
                getPropertyAsNumber(activeSettings, "devPlookupMinLen", "3")));

        // The security check needs a device id. Profiles built without one skip it.
        if (null != devID) {
            // check whether the device supports security
            deviceSupportsSecurity(document, devID);
        }

        ContentStore.recycleDominoObject(document.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
        // Per-user feature flags are stored as the strings "1" or "0", decided by Gatekeeper for
        // this userId.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsJunkSync", Gatekeeper.JUNK_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTrashSync", Gatekeeper.TRASH_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSummarySync", Gatekeeper.SUMMARY_SYNC.isFeatureEnabled( userId )?"1":"0" ));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushFCM", Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsInviteeStatus", Gatekeeper.INVITEE_STATUS.isFeatureEnabled(userId)?"1":"0")); 

        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAddressLookup", Gatekeeper.IMSMO_ADDRESS_LOOKUP.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAllowDelegation", Gatekeeper.IMSMO_ALLOW_DELEGATION.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOAutoLogin", Gatekeeper.IMSMO_AUTO_LOGIN.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMODataAccumulation", Gatekeeper.IMSMO_DATA_ACCUMULATION.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOSendAllREST", Gatekeeper.IMSMO_SEND_ALL_REST.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOSendEncryptedREST", Gatekeeper.IMSMO_SEND_ENCRYPTED_REST.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOVerseSearch", Gatekeeper.IMSMO_VERSE_SEARCH.isFeatureEnabled(userId)?"1":"0")); 
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSmartForwardReply", Gatekeeper.SMART_FORWARD_REPLY.isFeatureEnabled(userId)?"1":"0"));
        // Unlike the Gatekeeper flags above, these come from server-wide configuration and are the
        // same for every user.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsMailEncrypt",
                Configuration.NTS_ENCRYPTION_ENABLED.getBoolean() ? "1" : "0")); // global off if disabled
        ContentStore.recycleDominoObject(document.replaceItemValue("tsChangeDeviceId",
                Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0")); // global off if disabled
        ContentStore.recycleDominoObject(document.replaceItemValue("encryptpw",
                Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0")); // global off if disabled
        // OOO feature always on
        ContentStore.recycleDominoObject(document.replaceItemValue("tsOOODateTime", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGenerateDeviceConfig",
                Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsActionPing",
                Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0")); // use to disable action ping feature
        ContentStore.recycleDominoObject(document.replaceItemValue("devPusePencHeader", "1")); // always use Pencil header

        ContentStore.recycleDominoObject(document.replaceItemValue("tsMuteThread", Gatekeeper.MUTE_THREADS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsNeedsAction", Gatekeeper.NEEDS_ACTION.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsNewRelicVerseMobile", Gatekeeper.NEWRELIC_VERSEMOBILE.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsFavorites", Gatekeeper.FAVORITES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConversations", "1"));
        //CalendarSyncTeamAnalytics feature
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTeamAnalytics", Gatekeeper.TEAM_ANALYTICS.isFeatureEnabled(userId)?"1":"0"));
        //CalendarSyncSametimeIntegration feature
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSametimeChat", Gatekeeper.SAMETIME_CHAT.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSametimeMeetings", Gatekeeper.SAMETIME_MEETINGS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsCalendarRFC2445", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsCalendarRichTextToDevice",
                Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsProfiles", Gatekeeper.CONNECTIONS_PROFILES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsFiles", Gatekeeper.CONNECTIONS_FILES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConnectionsCommunities", Gatekeeper.CONNECTIONS_COMMUNITIES.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSolr", Gatekeeper.SOLR.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSuggestions", Gatekeeper.SUGGESTIONS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGooglePlayUpgrade", Gatekeeper.GOOGLEPLAY_FORCE_UPGRADE.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsConversations", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushProtocolVersionMax", 
                Short.toString(Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort())));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushAlertsProviderIdsEnabled", 
                getPushAlertsProviderIdsEnabled( userId )));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsPushAlertsVersionMax", 
                Integer.toString(Configuration.NTS_PUSH_ALERTS_VERSION_MAX.getInt())));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsResolveRecipients", Gatekeeper.FREE_BUSY.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGhosting", Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(userId)?"1":"0"));
        //add ngt24hm configuration
        ContentStore.recycleDominoObject(document.replaceItemValue("tsGT24HM", Configuration.NTS_CALENDAR_GT24HM_VERSE_CLIENTS_ENABLE.getString()));
        //IMSMO ghosting
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIMSMOGhosting", Gatekeeper.CALENDAR_IMSMO_GHOSTING.isFeatureEnabled(userId)?"1":"0"));
        //S/MIME
        ContentStore.recycleDominoObject(document.replaceItemValue("tsSMIME", Gatekeeper.SMIME.isFeatureEnabled(userId)?"1":"0"));
        //Add Multiple Accounts support
        ContentStore.recycleDominoObject(document.replaceItemValue("tsVerseMultipleAccounts", Configuration.NTS_VERSE_MULTIPLE_ACCOUNTS.getBoolean()?"1":"0"));
        //preserve CRLF in XML
        ContentStore.recycleDominoObject(document.replaceItemValue("tsXMLPreserveCRLF", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsVCard4", Gatekeeper.CONTACT_VCARD4.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsGroups", Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(userId)?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsContactsVCard4Format", Gatekeeper.CONTACT_VCARD4_FORMAT.isFeatureEnabled(userId)?"1":"0"));
        // The external URL is stored as returned, with no "1"/"0" mapping.
        ContentStore.recycleDominoObject(document.replaceItemValue("tsExternalURL", DominoConfig.getExternalURL( null )));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsExternalURLEnforced", Configuration.NTS_EXTERNAL_URL_ENFORCED.getBoolean()?"1":"0"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsIsManaged", "1"));
        ContentStore.recycleDominoObject(document.replaceItemValue("tsTSSMaxObjSize", Integer.toString(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt())));

        if (settingsDoc != null) {
            // The profile's updateTime follows the policy settings document, so a newer settings
            // change gives a newer profile timestamp.
            DateTime lastModDT = settingsDoc.getLastModified();
            if (null != lastModDT) {
                ContentStore.recycleDominoObject(document.replaceItemValue("updateTime", lastModDT));
                // recycle the item      
                lastModDT.recycle();
                // Cleared so the recycled object cannot be touched again.
                lastModDT = null;
            }
        }

        // Profile format version, always written as the string "2".
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPver", "2"));
        if (null != devID) {
            ContentStore.recycleDominoObject(document.replaceItemValue( "devPdevid", devID));
        }
        // Ping interval falls back to 600 when the settings carry no number for devPpPingI.
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPpPingI",
                getPropertyAsNumber(activeSettings,
                        "devPpPingI",
                        "600")));
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPtz", ""));
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPlang", "en"));
        // maximum mail retry count
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmRetryC", 5));
        // minimum mail retry interval
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmRetryI", 20));

        // clear any existing SMS address
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPSMSAddr", ""));
        // remove any stored password
        if (document.hasItem( "devPpassword")) {
            document.removeItem( "devPpassword");
        }

        // mail aliases of the user
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPmailAddressList", 
                getMailAliases(dbInfo)));
        // set down-level field from the Traveler user name
        ContentStore.recycleDominoObject(document.replaceItemValue( "devPuserName",
                StringUtil.normalizeCanonicalAddress( dbInfo.getTravelerUser() )));
        // email filter is off for Outlook EAS devices
        if (deviceType.isOutlookEASDevice()){
            // Runs after the policy loop so this "0" overrides any policy value for the email
            // filter on Outlook EAS devices.
            ContentStore.recycleDominoObject(document.replaceItemValue(DevProfileConstants.EnableEmailFilter[0], "0"));
        }

        // with a device id: save the profile, then update policy settings and pending compliance
        if (null != devID) {
            // Without a device id nothing is saved here, so the caller must save the document.
            // With an id, the save comes before the policy and compliance updates, which read the
            // stored profile for this device.
            document.save();
            // Only parts 1 and 2 of the devPinfo description are used, so the returned array must
            // have at least three entries.
            String[] deviceDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts( cs.getFieldAsString( document, "devPinfo" ) );
            // The Android 10 security flag is derived from those two description parts and passed
            // along with the active settings.
            updatePolicySettings( activeSettings, devID,
                    DominoUtil.isAndroid10SecurityLevel(deviceDescriptionParts[1], deviceDescriptionParts[2]) );
            updatePendingCompliance(document , devID);
        }
    }
}
