package com.pelrara.sync.util;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.DominoConfig;
import com.pelrara.sync.admin.DominoUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.caf.auth.NTSPreferences;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.fieldmap.Value;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.security.ApprovedAppsManager;
import com.pelrara.sync.security.ApprovedAppsXml;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import lotus.domino.Document;

/**
 * Builds the device configuration XML from the Domino device profile and server settings, and adds
 * server capability flags, push data and the approved apps list.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes 
{

	/**
	 * Used when filling in devPUReqd. It stays null unless it is set somewhere outside this
	 * method.
	 */
	private static Properties builtinDefaults = null;

	// ContentStore used to access the Domino fields
	private final ContentStore cs = new ContentStore();

	// Type of device this profile will be for.  Needed to tailor to device capabilities
	private DeviceType deviceType = DEVICE_TYPE_DEFAULT;
	
	/**
	 * Stays -1 until determineDeviceTypeAndOffset runs. The profile logic compares it against 6
	 * and 2.
	 */
	private int deviceTypeOffset = -1;

	// Database server and path:
	private final DominoDBInfo dbInfo;




	/**
	 * Get device profile
	 * 
	 * @param userId
	 *            String contains userId of the user for which get profile
	 * @param deviceId
	 *            id of the device, or null for a profile without device specific settings
	 * @param devType
	 *            type of device for which to get profile
	 * @param userLocale
	 *            locale of the user
	 * @return XML string representing profile, or null on failure
	 */

	public String getDeviceProfile(String userId, String deviceId, DeviceType devType, Locale userLocale) {

		// These start as null so the finally block can recycle them whether or not they were
		// fetched.
		Document deviceProfileDoc = null;
		Document settingsDoc = null;

		StringBuilder xmlDoc = null;

		ProfileAccessor profileAccessor = null;

		// This sets the deviceType and deviceTypeOffset fields. The Apple SyncML check and the
		// offset tests below read those fields, while the other device checks use the devType
		// parameter.
		determineDeviceTypeAndOffset(devType);

		try {
			// Entered inside the try, so closeGate in finally runs on every exit, including the
			// early null returns from the catch blocks.
			accessGate();

			profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());

			try {
				// On an Outlook-only server settingsDoc stays null and is passed on as null to
				// setDefaults and policyUpdateCheck.
				if (!com.pelrara.sync.util.Configuration.isOutlookOnlyServer())
					settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
			} catch (CAException caEx) {
				// Error code 36 is logged at INFO and any other code at SEVERE. Both return null
				// without building a profile.
				if (caEx.getCaErrorCode() == 36) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4220, 0, caEx);
					}
					return null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4224, 0, caEx);
					}
					return null;
				}

			}
			try {
				// We have received a request for a specific deviceid's settings
				if (null != deviceId) {
					deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", deviceId);
				} else {
					// Without a deviceId, use a dummy deviceId and remove the attachment size field
					deviceProfileDoc = profileAccessor.getProfileDocument("devprofile", "dummy");
					// Removing the attachment size item makes the check below see no
					// MaxAttachSize, so the dummy profile always takes the setDefaults path and
					// getDevicePreference is never called with a null deviceId.
					deviceProfileDoc.removeItem(DevProfileConstants.MaxAttachSize[0]);

				}
			} catch (CAException caEx) {
				if (caEx.getCaErrorCode() == 36) {
					if (XLog.isLoggable(XLog.INFO)) {
						XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4247, 0, caEx);
					}
					return null;
				} else {
					if (XLog.isLoggable(XLog.SEVERE)) {
						XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
								4251, 0, caEx);
					}
					return null;
				}
			}

			// An invalid or missing profile document is only logged, so xmlDoc stays null and the
			// method returns null.
			if (deviceProfileDoc != null && deviceProfileDoc.isValid()) {

				// A new note or a profile missing MaxAttachSize gets the full defaults. An
				// existing profile is only rechecked against policy when the cached preferences
				// have no entry for this device.
				if (deviceProfileDoc.isNewNote() || !deviceProfileDoc.hasItem(DevProfileConstants.MaxAttachSize[0])) {
					setDefaults(deviceProfileDoc, userId, deviceId, true, settingsDoc, profileAccessor, null);
				} else {
					NTSPreferences prefs = UserCacheManager.getInstance().getPreferences(dbInfo.getTravelerUser(), false);
					if (null == prefs || null == prefs.getDevicePreference(deviceId)) {
						if (XLog.isLoggable(XLog.FINE)) {
							XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
									4270, 0,
									"getConfig received while cache empty for deviceid " + deviceId);

						}
						// check for editable items and update the profile doc
						policyUpdateCheck(deviceProfileDoc, settingsDoc, null, userId, deviceId, null, profileAccessor, null);
					}
				}

				// Always need to fill in the push protocol port:
				ContentStore
						.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPport", Configuration.NTS_PORT_PUSH_TCP.getInt()));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPUReqd", getTextList(builtinDefaults, "devPUReqd", "")));
				// The items removed here and below must be gone before generateXML, so they never
				// appear in the XML sent to the device.
				deviceProfileDoc.removeItem("devPsyncProtocol");

				// Always remove Application Approval enabled, number and notify:
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALENABLED[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALNUMBER[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.APPROVALNOTIFY[0]);
				deviceProfileDoc.removeItem("policySetApproval");

				// Delete the following fields if they exist:
				deviceProfileDoc.removeItem("devPEmailFLimit");
				deviceProfileDoc.removeItem("devPcalPLimit");
				deviceProfileDoc.removeItem("devPcalFLimit");
				deviceProfileDoc.removeItem("devPJournalLimit");
				deviceProfileDoc.removeItem("$PublicAccess");
				deviceProfileDoc.removeItem("$UpdatedBy");
				deviceProfileDoc.removeItem(DevProfileConstants.NoAttachments[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.ApprovedAppsTimestamp[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceClientUUID[0]);
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceAPNSToken[0]);
				// The client UUID, APNS token and provider id are cleared here and written again
				// only from the push listener record further down.
				deviceProfileDoc.removeItem(DevProfileConstants.DeviceAlertsProviderId[0]);

				removeUnknownServerCapabilties(deviceProfileDoc);

				// Capability flags are written as the strings "1" or "0". Most depend on per-user
				// Gatekeeper features, and the rest depend on server Configuration.
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsServerVer", Version.getVersionWithBuild()));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIsManaged", "1"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSmartForwardReply", Gatekeeper.SMART_FORWARD_REPLY.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsInviteeStatus", Gatekeeper.INVITEE_STATUS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAddressLookup", Gatekeeper.IMSMO_ADDRESS_LOOKUP.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAllowDelegation", Gatekeeper.IMSMO_ALLOW_DELEGATION.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOAutoLogin", Gatekeeper.IMSMO_AUTO_LOGIN.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMODataAccumulation",Gatekeeper.IMSMO_DATA_ACCUMULATION.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOSendAllREST", Gatekeeper.IMSMO_SEND_ALL_REST.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOSendEncryptedREST", Gatekeeper.IMSMO_SEND_ENCRYPTED_REST.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOVerseSearch", Gatekeeper.IMSMO_VERSE_SEARCH.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsJunkSync", Gatekeeper.JUNK_SYNC.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTrashSync", Gatekeeper.TRASH_SYNC.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSummarySync", Gatekeeper.SUMMARY_SYNC.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushFCM", Gatekeeper.GOOGLE_MESSAGING_FCM.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMailEncrypt", Configuration.NTS_ENCRYPTION_ENABLED.getBoolean()? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("encryptpw", Configuration.NTS_ENCRYPTION_PASSWORD_REQUIRED.getBoolean() ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsChangeDeviceId", Configuration.NTS_ACTION_CHANGEDEVICEID.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsOOODateTime", "1"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGenerateDeviceConfig", Configuration.NTS_ACTION_GENERATEDEVICECONFIG.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsActionPing", Configuration.NTS_ACTION_PING.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsFavorites",Gatekeeper.FAVORITES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsMuteThread",Gatekeeper.MUTE_THREADS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsNeedsAction", Gatekeeper.NEEDS_ACTION.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsNewRelicVerseMobile", Gatekeeper.NEWRELIC_VERSEMOBILE.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConversations", "1"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTeamAnalytics", Gatekeeper.TEAM_ANALYTICS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSametimeChat", Gatekeeper.SAMETIME_CHAT.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSametimeMeetings", Gatekeeper.SAMETIME_MEETINGS.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRFC2445", "1"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsCalendarRichTextToDevice",Configuration.NTS_CALENDAR_RICHTEXT_TO_DEVICE.getBoolean() ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsProfiles", Gatekeeper.CONNECTIONS_PROFILES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsFiles", Gatekeeper.CONNECTIONS_FILES.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsConnectionsCommunities", Gatekeeper.CONNECTIONS_COMMUNITIES.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSolr", Gatekeeper.SOLR.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSuggestions", Gatekeeper.SUGGESTIONS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGooglePlayUpgrade",Gatekeeper.GOOGLEPLAY_FORCE_UPGRADE.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushProtocolVersionMax", Short.toString(Configuration.NTS_PUSH_PROTOCOL_VERSION_MAX.getShort())));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsProviderIdsEnabled",getPushAlertsProviderIdsEnabled(userId)));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsPushAlertsVersionMax", Integer.toString(Configuration.NTS_PUSH_ALERTS_VERSION_MAX.getInt())));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsResolveRecipients", Gatekeeper.FREE_BUSY.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGhosting", Gatekeeper.CALENDAR_SYNCML_GHOSTING.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsGT24HM", Configuration.NTS_CALENDAR_GT24HM_VERSE_CLIENTS_ENABLE.getString()));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsIMSMOGhosting", Gatekeeper.CALENDAR_IMSMO_GHOSTING.isFeatureEnabled(userId) ? "1" : "0"));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsSMIME", Gatekeeper.SMIME.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsVerseMultipleAccounts", Configuration.NTS_VERSE_MULTIPLE_ACCOUNTS.getBoolean() ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsXMLPreserveCRLF", "1"));//tells the device to keep cr/lf characters in values
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsVCard4", Gatekeeper.CONTACT_VCARD4.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsGroups", Gatekeeper.CONTACT_PERSONAL_GROUPS.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactsVCard4Format", Gatekeeper.CONTACT_VCARD4_FORMAT.isFeatureEnabled(userId) ? "1" : "0"));
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsExternalURL", DominoConfig.getExternalURL(null)));

				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPusePencHeader", "1"));

				// Maximum object size for TSS:
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsTSSMaxObjSize", Integer.toString(Configuration.NTS_TSS_MAX_OBJ_SIZE.getInt())));

				// Apple SyncML devices always get future calendar disabled. Contacts export is
				// banned unless local contact sync is enabled for the user.
				if (deviceType.isAppleSyncMLDevice()) {
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.EnableCalFuture[0], "0"));
					if (!Gatekeeper.IBM_IOS_LOCAL_CONTACTS_SYNC.isFeatureEnabled(userId)) {
						// if Contact sync is not enabled, make sure contacts export is banned at the device
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.BanExportContacts[0], "1"));
					}
				}

				// Make sure the MAM_POLICIES feature is enabled for the MAM_REQUIRED policy to take effect
				String mamRequiredValue = deviceProfileDoc.getItemValueString(DevProfileConstants.MamRequired[0]);
				// MamRequired is forced to "0" when it is empty or the MAM_POLICIES feature is off
				// for this user. MamSignature is then kept only when the value is exactly "1".
				if (mamRequiredValue == null || mamRequiredValue.isEmpty() || !Gatekeeper.MAM_POLICIES.isFeatureEnabled(userId)) {
					mamRequiredValue = "0";
				}
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.MamRequired[0], mamRequiredValue));

				// Make sure to remove MamSignature when needed
				if (!"1".equals(mamRequiredValue)) {
					deviceProfileDoc.removeItem(DevProfileConstants.MamSignature[0]);
				}

				// Add the devPuserName field with the traveler user
				ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("devPuserName", StringUtil.normalizeCanonicalAddress(dbInfo.getTravelerUser())));

				//Clear the MailAlwaysBccMyself and MailAddressList fields for Windows and Symbian devices. 
				if (devType.isSymbianDevice() || devType.isWMDevice()) {
					deviceProfileDoc.removeItem("devPmailAddressList");
					deviceProfileDoc.removeItem(DevProfileConstants.DeviceMailAlwaysBccMyself[0]);
				}

				// ToDo categories and out of office values for Android SyncML and Apple devices only.
				if (devType.isAndroidSyncMLDevice() || devType.isAppleDevice()) {
					getToDoCategoryList(profileAccessor, deviceProfileDoc, userLocale);
					getOutOfOfficeValues(deviceProfileDoc, userId);
				}

				// Set the tsContactSupport flag:
				if (deviceTypeOffset == 6) {
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue("tsContactSupport", "1"));
				}

				// Increase password history by 1, except for device type offset 2
				if (deviceTypeOffset != 2) {
					int pwdHistoryCount = deviceProfileDoc.getItemValueInteger(DevProfileConstants.PWHistory[0]);
					if (0 < pwdHistoryCount) {
						try {
							ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PWHistory[0],
									Integer.toString(pwdHistoryCount + 1)));
						} catch (Exception e) {
							// If the write fails the document keeps the earlier count. This is
							// only logged at FINEST, so the profile is still returned.
							if (XLog.isLoggable(XLog.FINEST)) {
								XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
										4633, 0,
										"Exception trying to check password history value of " + pwdHistoryCount + ", so it will be used as-is", e);
							}
						}
					}

				}

				// Android 10 support: for Android SyncML devices with a device password enabled and the Android 10
				// security level, the Android 10 specific password type is set in the password strength field.
				if (devType.isAndroidSyncMLDevice()) {
					if ("1".equals(cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.EnableDevPassword[0]))) {
						// check if device is android-10
						String[] deviceDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts(cs.getFieldAsString(deviceProfileDoc, "devPinfo"));
						// The device description must split into at least three parts. Fewer parts
						// throw before any XML is built, and the outer catch then makes the method
						// return null.
						if (DominoUtil.isAndroid10SecurityLevel(deviceDescriptionParts[1], deviceDescriptionParts[2])) {
							String android10pwType = cs.getFieldAsString(deviceProfileDoc, DevProfileConstants.PwAndroid10Strength[0]);
							if (null != android10pwType && !android10pwType.isEmpty()) {
								ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PWStrength_Keys[0], android10pwType));
								// Types "4" and "5" are also copied as an integer into the base
								// password length field, in addition to the strength field.
								if (android10pwType.equals("4") || android10pwType.equals("5")) {
									// Store the value in the base password length field.
									ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.PasswordLength[0], Integer.valueOf(android10pwType)));
								}
							}
						}
					}
				}
				// This item is removed for every device type, so only the copied strength value
				// reaches the device.
				deviceProfileDoc.removeItem(DevProfileConstants.PwAndroid10Strength[0]);

				// Now it's time to add in the push notification saved data:
				Listener listener = ListenerStore.getInstance().getRecord(dbInfo.getTravelerUser(), deviceId);
				// Without a listener record these items stay removed. The UUID and token are
				// written only when they are non-empty, but the provider id is written without a
				// check.
				if (null != listener) {
					String clientUUID = listener.getClientUUID();
					if (null != clientUUID && !clientUUID.isEmpty()) {
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceClientUUID[0],
								clientUUID));
					}
					String newAPNSToken = listener.getManufacturerAddress();
					if (null != newAPNSToken && !newAPNSToken.isEmpty()) {
						ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceAPNSToken[0],
								newAPNSToken));
					}
					ContentStore.recycleDominoObject(deviceProfileDoc.replaceItemValue(DevProfileConstants.DeviceAlertsProviderId[0],
							listener.getManufacturerProviderId()));
				}
				DOMParserDevProfile parser = new DOMParserDevProfile();
				// The XML is taken here, so every item change above must happen before this line.
				// Later writes to the document do not reach the device, but the locked fields read
				// below still see them.
				xmlDoc = new StringBuilder(parser.fixupXMLDoc(deviceProfileDoc.generateXML()));
				// The XML declaration and DOCTYPE go in front of the generated XML, at index 0.
				xmlDoc.insert(0, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + ISyncConstants.LS + "<!DOCTYPE profiledocument SYSTEM \"deviceConfig.dtd\" >"
						+ ISyncConstants.LS);

				// If approved apps is required by the policy:
				String useApprovedApps = deviceProfileDoc.getItemValueString(DevProfileConstants.RequireApprovedapps[0]);
				if ("1".equals(useApprovedApps)) {
					// determine the os
					ApprovedAppsManager.AppOS appOS = devType.isAppleActiveSyncDevice() ? ApprovedAppsManager.AppOS.APPLE : ApprovedAppsManager.AppOS.ANDROID;
					String orgIdString = dbInfo.getSaaSCustomerId();
					// Without a customer id, organization id 0 is used for the lookup.
					long orgId = (orgIdString != null && !orgIdString.isEmpty()) ? Long.parseLong(orgIdString) : 0; // the customer id may be null
					ApprovedAppsXml approvedApps = ApprovedAppsManager.getInstance().getApprovedApps(orgId, appOS);
					int insertPoint = xmlDoc.lastIndexOf("</profiledocument>");
					// If apps list has not been set, send empty tag to devices
					String insertXml = "";
					if (approvedApps != null) {
						insertXml = approvedApps.getAppXml();
					}
					// A missing or empty list still sends an empty approvedApps element, so the
					// device always gets the tag when approved apps are required.
					if (insertXml == null || insertXml.isEmpty()) {
						insertXml = "<approvedApps></approvedApps>";
					}
					// The apps XML goes just before the closing profiledocument tag, as that
					// element's last child.
					xmlDoc.insert(insertPoint, insertXml);
				}

				// update the stored policy settings using the values from the profile doc, if deviceid is set:
				if (null != deviceId) {
					// The stored policy is read from the document after all the adjustments above,
					// so it records values such as the forced MamRequired and the raised password
					// history, not the raw stored ones.
					Iterator<String> securityIterator = DevProfileConstants.alwaysLocked.iterator();
					Properties securitySettings = new Properties();
					String key = null;
					Value fieldV = null;

					while (securityIterator.hasNext()) {
						key = securityIterator.next();
						fieldV = cs.getField(deviceProfileDoc, key);
						if (null != fieldV) {
							securitySettings.setProperty(key, fieldV.toString());
						}
					}
					// The stored settings are updated only when at least one always-locked field
					// is present.
					if (!securitySettings.isEmpty()) {
						UpdateTravelerDB.getInstance().updatePolicySettings(dbInfo.getTravelerUser(), deviceId, securitySettings);
					}
				} else {
					// Without a deviceId the "dummy" profile is deleted once its XML is built, so
					// it does not stay stored and the next call without a deviceId starts from a
					// new note.
					deviceProfileDoc.removePermanently(true);
				}
			} else {
				if (XLog.isLoggable(XLog.SEVERE)) {
					XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
							4765, 0, "invalid device profile for user "
							+ userId + " for device " + deviceId + ".  Profile=" + deviceProfileDoc);
				}
			}
		}

		catch (Exception ne) {
			if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "getDeviceProfile",
						4771, 0, ne);
			}
		} finally {
			// Both Domino documents are recycled on every path, including the early returns.
			ContentStore.recycleDominoObject(deviceProfileDoc);
			ContentStore.recycleDominoObject(settingsDoc);
			closeGate(dbInfo.getTravelerUser());
		}

		// Returns null when no XML was built.
		return (null == xmlDoc) ? null : xmlDoc.toString();
	}

}
