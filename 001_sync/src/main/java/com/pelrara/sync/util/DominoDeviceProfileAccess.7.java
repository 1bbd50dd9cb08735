package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.TSS.Util.StringUtil;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.db.queries.SelectDeviceRecordByDeviceID;
import com.pelrara.sync.db.queries.SelecttsAccountIDFromName;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.OutOfOfficeObj;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.dca.events.EventUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.Listener;
import com.pelrara.sync.push.ListenerStore;
import com.pelrara.sync.push.PushServer;
import com.pelrara.sync.push.alerts.AlertManager;
import com.pelrara.sync.security.SecurityRecord;
import com.pelrara.sync.security.SecurityRecordStore;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import lotus.domino.Document;

/**
 * Applies a configuration update sent by a device to the user's out of office settings, security
 * record, push listener and device profile document. deviceType and deviceTypeOffset keep their
 * defaults until determineDeviceTypeAndOffset runs.
 */
public class DominoDeviceProfileAccess implements IESMComponentTypes {
    private final ContentStore cs = new ContentStore();
    private DeviceType deviceType = DominoDeviceProfileAccess.DEVICE_TYPE_DEFAULT;
    private int deviceTypeOffset = -1;
    private final DominoDBInfo dbInfo;

    /**
     * Returns 0 when nothing policy-related changed, 1 when the policy changed and no step failed,
     * and -1 on any failure. propDevice is changed in place: keys are consumed, renamed or added
     * before the map reaches policyUpdateCheck. Out of office is applied even when deviceId is
     * null.
     */
    public int updateFromDevice(String deviceId, Map<String, String[]> propDevice, DeviceType devType, ActionConstants.SyncProtocol protocol, Locale locale) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3204, 0, dbInfo.getTravelerUser(), deviceId);
        }

        String userId = dbInfo.getTravelerUser();
        // Cleared first, so cached sync data is dropped even on the early return for a null
        // deviceId.
        UserCacheManager.getInstance().clearSyncData(userId);
        int ret = 0;

        // Set out of office from the values sent by the device.
        if (propDevice.containsKey("devPoooState")) {
            // The out of office keys are removed rather than read, so they are not passed on to
            // policyUpdateCheck with the rest of the map. The time zone key below is only read and
            // stays in the map.
            String[] oooState = propDevice.remove("devPoooState");
            String[] oooSubject = propDevice.remove("devPoooSubject");
            // A missing subject or body becomes an empty string, which is still Base64-decoded
            // below.
            String subject = oooSubject == null ? "" : oooSubject[0];
            String[] oooBody = propDevice.remove("devPoooBody");
            String body = oooBody == null ? "" : oooBody[0];
            String[] oooStartTime = propDevice.remove("devPoooStartTime");
            // Missing start or end times stay null and are passed to setOutOfOffice as null.
            String startTime = oooStartTime == null ? null : oooStartTime[0];
            String[] oooEndTime = propDevice.remove("devPoooEndTime");
            String endTime = oooEndTime == null ? null : oooEndTime[0];
            String[] oooExternal = propDevice.remove("devPoooExternal");
            String[] oooIndefinite = propDevice.remove("devPoooIndefinite");
            String[] timeZone = propDevice.get(DevProfileConstants.DeviceJavaTimeZone[0]);
            String firstLine = null;

            // State, external and indefinite flags are all required, and the feature must be on
            // for this user. Otherwise nothing is set and only a warning is logged.
            if (null != oooState && null != oooExternal && null != oooIndefinite && Gatekeeper.OUT_OF_OFFICE.isFeatureEnabled(userId)) {
                // When indefinite is 1, the end time is dropped, but the indefinite flag itself is
                // still passed on.
                if (Integer.parseInt(oooIndefinite[0]) == 1) {
                    endTime = null;
                }
                // Prefers the Java time zone ID, then DeviceTimeZone. If neither is sent, an empty
                // string is passed to setOutOfOffice.
                String timeZoneStr = null != timeZone ? timeZone[0] : "";
                if (timeZoneStr.isEmpty()) {
                    if (XLog.isLoggable(XLog.FINEST)) {
                        XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3242, 0, "DeviceJavaTimeZone was null/empty. Getting DeviceTimeZone to use instead.");
                    }
                    timeZone = propDevice.get(DevProfileConstants.DeviceTimeZone[0]);
                    timeZoneStr = null != timeZone ? timeZone[0] : "";
                }
                try {
                    String homeMailServer = null;
                    String homeMailFile = null;
                    // With this feature off, the server and path stay null, so OutOfOfficeObj gets
                    // only the owner name.
                    if (Gatekeeper.OUT_OF_OFFICE_USE_MAIL_FILE.isFeatureEnabled()) {
                        homeMailServer = dbInfo.getServer();
                        homeMailFile = dbInfo.getPath();
                    }
                    OutOfOfficeObj ooo = new OutOfOfficeObj(dbInfo.getMailOwnerCN(), homeMailServer, homeMailFile);

                    // versionCompare > -1 means equal or newer. On older servers that are not
                    // LotusLive installs, firstLine stays null.
                    if (Configuration.isInstallLotusLive() || (Version.versionCompare(Version.getParsedDominoVersion(true), "9.0.1.7") > -1)) {
                        TimeZone prefTimeZone = null;
                        // Use the preferred time zone for LotusLive installs and Domino 9.0.1.7 or later.
                        prefTimeZone = EventUtil.getTimeZone(userId, dbInfo.getServer(),
                                dbInfo.getPath());
                        // If prefTimeZone is still null, then default to timeZoneStr if available, server's timezone if not.
                        if (prefTimeZone == null) {
                            // Fallback order is the preferred zone, then the device zone, then
                            // this server's default zone. TimeZone.getTimeZone returns GMT for an
                            // ID it does not recognise.
                            if (timeZoneStr != null && !timeZoneStr.isEmpty()) {
                                if (XLog.isLoggable(XLog.FINER)) {
                                    XLog.zIMPLfiner("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3274, 0, "Could not get preferred time zone information for out of office. Using device time zone.");
                                }
                                prefTimeZone = TimeZone.getTimeZone(timeZoneStr);
                            } else {
                                if (XLog.isLoggable(XLog.FINER)) {
                                    XLog.zIMPLfiner("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3280, 0, "Could not get preferred time zone information for out of office. Using Traveler server time zone.");
                                }
                                prefTimeZone = TimeZone.getDefault();
                            }
                        }
                        firstLine = OutOfOfficeObj.getFirstLine(locale, startTime,
                                endTime, prefTimeZone);
                    }

                    // Subject and body arrive Base64-encoded and are read as UTF-8. State,
                    // external and indefinite must parse as integers.
                    int retStat = ooo.setOutOfOffice(Integer.parseInt(oooState[0]),
                            new String(Base64.decode(subject), "UTF-8"), firstLine, new String(
                            Base64.decode(body), "UTF-8"), "TEXT",
                            Integer.parseInt(oooExternal[0]),
                            startTime, endTime, timeZoneStr,
                            Integer.parseInt(oooIndefinite[0]));
                    // A nonzero status is only logged, in hex, and does not change ret.
                    if (0 != retStat) {
                        if (XLog.isLoggable(XLog.INFO)) {
                            XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3295, 0,
                                    "Unexpected OOO return status " + Integer.toHexString(retStat) + " for mailOwner='" + userId + "' on mail server '" + dbInfo.getServer() + "'");
                        }
                    }
                } catch (UnsupportedEncodingException encodingError) {
                    if (XLog.isLoggable(XLog.WARNING)) {
                        XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3301, 0,
                                "Out of office for user " + userId + " not set. Error: " + encodingError);
                    }
                }
            } else {
                if (XLog.isLoggable(XLog.WARNING)) {
                    XLog.zIMPLwarning("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3306, 0,
                            "Out of office for user " + userId + " not set. Missing or unavailable values.");
                }
            }
        }

        // Without a device ID, no listener, security record or profile can be found, so the method
        // stops here with 0.
        if (null == deviceId) {
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3312, 0, "Out of Office is all that can be set without a real device ID, so this update is complete");
            }
            return ret;
        }

        // Renames the lowercase key to ApplsToSync so the later lookups by that constant find it.
        // The value array is moved unchanged.
        if (propDevice.containsKey("devpappls")) {
            propDevice.put(DevProfileConstants.ApplsToSync[0], propDevice.get("devpappls"));
            propDevice.remove("devpappls");
            if (XLog.isLoggable(XLog.FINEST)) {
                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3322, 0, "devpappls changed to devPappls");
            }
        }

        // Moves the value to the MaxAttachSize key, which is the name setDefaults and
        // policyUpdateCheck work with.
        if (propDevice.containsKey("devPMaxAtt")) {
            propDevice.put(DevProfileConstants.MaxAttachSize[0], propDevice.get("devPMaxAtt"));
            propDevice.remove("devPMaxAtt");
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3328, 0, "changed devPMaxAtt to devPmaxAtt.");
            }
        }

        // Must run before deviceTypeOffset and deviceType are read below.
        determineDeviceTypeAndOffset(devType);

        Document document = null;
        Document settingsDoc = null;
        // Stays all false if the profile document is never reached, so no configuration flags are
        // raised.
        boolean[] policyUpdates = {false,false,false};
        ProfileAccessor profileAccessor = null;

        // If we have a nonce update on the device profile, we should also update the security record.
        String[] nonceArr = propDevice.remove("devPSecurityNonce");
        String nonce = null;
        if (null != nonceArr && 0 < nonceArr.length) nonce = nonceArr[0];

        String[] smsAddressArr = propDevice.get(DevProfileConstants.DeviceSMSAddress[0]);
        String smsAddress = null;
        // An empty SMS address counts as absent.
        if (null != smsAddressArr && 0 < smsAddressArr.length && !smsAddressArr[0].isEmpty()) smsAddress = smsAddressArr[0];

        if (null != nonce || null != smsAddress) {
            SecurityRecord existingSecRecord = SecurityRecordStore.getInstance().getRecord(userId, deviceId);
            if (null != existingSecRecord) {
                // The record is saved only when a supplied value differs from the stored one.
                // Absent values never overwrite stored ones.
                if ((null != nonce && !nonce.equals(existingSecRecord.getNonce())) ||
                        (null != smsAddress && !smsAddress.equals(existingSecRecord.getSmsAddress()))) {
                    if (null != nonce) existingSecRecord.setNonce(nonce);
                    if (null != smsAddress) existingSecRecord.setSmsAddress(smsAddress);
                    SecurityRecordStore.getInstance().saveRecord(existingSecRecord);
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3376, 0, "Updating existing security record:" + ISyncConstants.CRLF + existingSecRecord);
                    }
                }
            } else {
                // For a new record the SMS address comes from the device, else from the existing
                // listener, else it stays null.
                SecurityRecord secRecord = new SecurityRecord(userId, deviceId, null, nonce);
                Listener existingListener = ListenerStore.getInstance().getRecord(userId, deviceId);
                // Use the SMS address if available, else use existing listener SMS address, else null.
                if (null != smsAddress) {
                    secRecord.setSmsAddress(smsAddress);
                } else if (null != existingListener) {
                    secRecord.setSmsAddress(existingListener.getSmsAddress());
                }
                SecurityRecordStore.getInstance().saveRecord(secRecord);
                if (XLog.isLoggable(XLog.FINE)) {
                    XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3396, 0, "New Security Record created:" + ISyncConstants.CRLF + secRecord);
                }
            }
        }

        // Set notification type.
        String [] pushTypeArr = propDevice.get(DevProfileConstants.ServerPushType[0]);
        if (null != pushTypeArr && 0 < pushTypeArr.length && !pushTypeArr[0].isEmpty()) {
            Listener listener = ListenerStore.getInstance().getRecord(userId, deviceId);
            if (null != listener) {
                int existingDirtyBits = listener.getDirtyBits();
                String pushType = pushTypeArr[0];
                try {
                    // A value outside the byte range or a non-number throws, is logged below, and
                    // leaves ret unchanged.
                    byte bytePushType = Byte.parseByte(pushType);

                    // This is a subset test, but the setter replaces the whole type. For example,
                    // with stored 0x18 and sent 0x08, 0x08 & 0x18 == 0x08, so nothing changes.
                    // With sent 0x04, 0x04 & 0x18 == 0, so the type becomes exactly 0x04.
                    if ((bytePushType & listener.getNotificationType()) != bytePushType) {
                        // Only update if the push type has bits not already set on the listener.
                        listener.decStatTypes(devType);
                        listener.setNotificationType(bytePushType);
                        listener.incStatTypes(devType);
                        // The last argument tells PushServer whether the setters changed the dirty
                        // bits.
                        PushServer.getInstance().setListener(listener, "updating notification type", existingDirtyBits != listener.getDirtyBits());
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3439,
                                0, "Error trying to update the notification type in the Listener", e);
                    }
                }
            }
        }

        try {
            // Paired with closeGate in the finally block. Every return after this point, including
            // the -1 returns below, passes through it.
            accessGate();

            // Clear the cached preferences for the user.
            UserCacheManager.getInstance().setPreferences(userId, null);

            profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
            // Retrieve the settings document.
            try {
                // Outlook-only servers read no settings document, so settingsDoc stays null for
                // setDefaults and policyUpdateCheck.
                if(!Configuration.isOutlookOnlyServer()){
                    settingsDoc = profileAccessor.getProfileDocument("travelerprofile", "");
                }
            } catch (CAException caEx) {
                // Error code 17 is logged at FINE and marked as already logged. Any CAException
                // here ends the update with -1.
                if (caEx.getCaErrorCode() == 17) {
                    if (XLog.isLoggable(XLog.FINE)) {
                        XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3466, 0, caEx.toString());
                    }
                    caEx.setAlreadyLogged(true);
                }
                return -1;
            }
            // Retrieve the device document for an update.
            try {
                document = profileAccessor.getProfileDocument("devprofile", deviceId);
            } catch (CAException caEx) {
                // Error code 36 is logged at INFO, others at SEVERE. Both end the update with -1.
                if (36 == caEx.getCaErrorCode()) {
                    if (XLog.isLoggable(XLog.INFO)) {
                        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3482, 0, caEx);
                    }
                } else {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3486, 0, caEx);
                    }
                }
                return -1;
            }

            if ((deviceTypeOffset == 3 || deviceTypeOffset == 6 || deviceTypeOffset == 2)
                    && propDevice.containsKey(DevProfileConstants.DeviceToDoCategory[0])) {
                setToDoCategoryList(profileAccessor, propDevice, deviceId);
            }

            if (null != document && document.isValid()) {
                // A profile that is new or lacks MaxAttachSize gets defaults first, so
                // policyUpdateCheck compares against a complete document.
                if (document.isNewNote() || !document.hasItem(DevProfileConstants.MaxAttachSize[0])) {
                    setDefaults(document, userId, deviceId, true, settingsDoc, profileAccessor, null);
                    // New profile: flag the device to fetch the latest settings from the server.
                    if (ActionConstants.SyncProtocol.ACTIVESYNC == protocol) {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 48);
                    } else {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 3);
                    }
                }

                // For Apple devices, append :3 to the application list and set the manufacturer
                // address and notification type.
                Listener listener = null;

                // Set the sync protocol, so that we can determine which sync protocol was used at connection time on properties.
                String[] entry = {protocol.toString(), "S"};
                // Added to the map so the protocol is stored on the profile with the other
                // properties.
                propDevice.put("devPsyncProtocol", entry);

                // The Apple branch changes the listener only when a token is sent or an address is
                // already stored.
                if (deviceType.isAppleActiveSyncDevice()) {
                    String todos = ":3";
                    listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                    if (null != listener) {
                        int existingDirtyBits = listener.getDirtyBits();
                        String currentAddress = listener.getManufacturerAddress();

                        // Do something if we have a device token or if we have an existing manufacturer address
                        if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0]) ||
                                (null != currentAddress && !currentAddress.isEmpty())) {
                            String appsToSync = listener.getAppsToSync();

                            try {
                                listener.decStatTypes(devType);
                                // The type is forced to 24 before the token check. If the token
                                // turns out to be empty, bit 0x10 is cleared again below.
                                listener.setNotificationType((byte) 24);
                                listener.incStatTypes(devType);

                                if (protocol == ActionConstants.SyncProtocol.ACTIVESYNC) {
                                    String[] appsFromDevice = propDevice.get(DevProfileConstants.ApplsToSync[0]);
                                    if (null != appsFromDevice && 0 < appsFromDevice.length) {
                                        // Changes the device's array in place, then records it on
                                        // the listener.
                                        appsFromDevice[0] = new StringBuilder(appsFromDevice[0]).append(todos).toString();
                                        propDevice.put(DevProfileConstants.ApplsToSync[0], appsFromDevice);
                                        listener.setAppsToSync(appsFromDevice[0]);
                                    }
                                }

                                if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0])) {
                                    //only append :3 to appsToSync if the device token (APNS) is available
                                    if (!appsToSync.contains(todos)) {
                                        appsToSync = new StringBuilder(appsToSync).append(todos).toString();
                                        propDevice.put(DevProfileConstants.ApplsToSync[0], new String[]{appsToSync,"L"});
                                        listener.setAppsToSync(appsToSync);
                                    }

                                    String[] newAddress = propDevice.get(DevProfileConstants.DeviceAPNSToken[0]);
                                    if (null != newAddress && 0 < newAddress.length && null != newAddress[0] && !newAddress[0].isEmpty()) {
                                        if (!newAddress[0].equals(currentAddress)) {
                                            listener.setManufacturerProviderId((short) 200);
                                            listener.setManufacturerAddress(newAddress[0]);
                                        }
                                    } else if (null != currentAddress && !currentAddress.isEmpty()) {
                                        listener.setManufacturerProviderId((short) 200);
                                        listener.setManufacturerAddress(null);
                                        listener.decStatTypes(devType);
                                        // Clears bit 0x10. For example, 24 & ~0x10 = 8. If no bit
                                        // is left, 4 is used so the listener never ends with type
                                        // 0.
                                        byte newNotificationType = (byte) (listener.getNotificationType() & ~0x10);
                                        if (0 == newNotificationType) {
                                            newNotificationType = 4;
                                        }
                                        listener.setNotificationType(newNotificationType);
                                        listener.incStatTypes(devType);
                                    }
                                }

                                PushServer.getInstance().setListener(listener, "updating manufacturer provider ID, manufacturer address and notification type", existingDirtyBits != listener.getDirtyBits());
                            } catch (Exception e) {
                                if (XLog.isLoggable(XLog.SEVERE)) {
                                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3619,
                                            0, "Error trying to update the manufacturer address and notification type in the Listener", e);
                                }
                                // A listener failure marks the result as -1, but the profile
                                // update still continues.
                                ret = -1;
                            }
                        }
                    }
                } else {
                    // Update the client UUID, if the device sent one.
                    try {
                        if (propDevice.containsKey(DevProfileConstants.DeviceClientUUID[0])) {
                            listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                            if (null != listener) {
                                // Raise the listener protocol version to at least 2.
                                if (2 > listener.getProtocolVersion()) {
                                    listener.setProtocolVersion((short) 2);
                                }

                                int existingDirtyBits = listener.getDirtyBits();
                                String currentClientUUID = listener.getClientUUID();

                                String [] newClientUUID = propDevice.get(DevProfileConstants.DeviceClientUUID[0]);
                                // A present but empty UUID clears the stored one to an empty
                                // string. An absent key leaves it untouched.
                                if (null != newClientUUID && 0 < newClientUUID.length && null != newClientUUID[0] && !newClientUUID[0].isEmpty()) {
                                    if (!newClientUUID[0].equals(currentClientUUID)) {
                                        listener.setClientUUID(newClientUUID[0]);
                                        PushServer.getInstance().setListener(listener,
                                                "updating client UUID", existingDirtyBits != listener.getDirtyBits());
                                    }
                                } else if (null != currentClientUUID && !currentClientUUID.isEmpty()) {
                                    listener.setClientUUID("");
                                    PushServer.getInstance().setListener(listener,
                                            "removing client UUID", existingDirtyBits != listener.getDirtyBits());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3670, 0, "Error trying to update the client UUID in the Listener", e);
                        }
                        ret = -1;
                    }

                    // Check and update the Device APNS Token, if there is one.
                    try {
                        if (propDevice.containsKey(DevProfileConstants.DeviceAPNSToken[0])) {
                            listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                            if (null != listener) {
                                int existingDirtyBits = listener.getDirtyBits();
                                String currentAddress = listener.getManufacturerAddress();

                                String [] newAddress = propDevice.get(DevProfileConstants.DeviceAPNSToken[0]);
                                // An empty token clears the stored address to an empty string. An
                                // absent key leaves it untouched.
                                if (null != newAddress && 0 < newAddress.length && null != newAddress[0] && !newAddress[0].isEmpty()) {
                                    if (!newAddress[0].equals(currentAddress)) {
                                        listener.setManufacturerAddress(newAddress[0]);
                                        PushServer.getInstance().setListener(listener,
                                                "updating manufacturer address", existingDirtyBits != listener.getDirtyBits());
                                    }
                                } else if (null != currentAddress && !currentAddress.isEmpty()) {
                                    listener.setManufacturerAddress("");
                                    PushServer.getInstance().setListener(listener,
                                            "removing manufacturer address", existingDirtyBits != listener.getDirtyBits());
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3708, 0, "Error trying to update the manufacturer address in the Listener", e);
                        }
                        ret = -1;
                    }
                }

                // Always remove these values from the map.
                propDevice.remove(DevProfileConstants.DeviceClientUUID[0]);
                propDevice.remove(DevProfileConstants.DeviceAPNSToken[0]);

                // If we used a listener before, use it again without getting the listener again.
                if (null == listener) listener = ListenerStore.getInstance().getRecord(userId, deviceId);
                if (null != listener) {
                    // Update the push provider.
                    try {
                        String [] newProviderId = propDevice.get(DevProfileConstants.DeviceAlertsProviderId[0]);
                        if (null != newProviderId && 0 < newProviderId.length) {
                            int existingDirtyBits = listener.getDirtyBits();
                            // A value that does not parse as a short is logged and sets ret to -1.
                            listener.setManufacturerProviderId(Short.parseShort(newProviderId[0]));
                            PushServer.getInstance().setListener(listener,
                                    "updating manufacturer provider id", existingDirtyBits != listener.getDirtyBits());
                        }
                    } catch (Exception e) {
                        if (XLog.isLoggable(XLog.SEVERE)) {
                            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3737, 0, "Error trying to update the manufacturer provider id in the Listener", e);
                        }
                        ret = -1;
                    }
                }

                propDevice.remove(DevProfileConstants.DeviceAlertsProviderId[0]);

                String alertConfigVal = null;

                try {
                    String [] newAlertsConfig = propDevice.get(DevProfileConstants.DeviceAlertsConfig[0]);
                    // An absent key leaves the alerts unchanged. A present but empty value clears
                    // them. The XML is decoded from the UTF-8 bytes of the value.
                    if (null != newAlertsConfig && 0 < newAlertsConfig.length && null != newAlertsConfig[0] && !newAlertsConfig[0].isEmpty()) {
                        alertConfigVal = newAlertsConfig[0];
                        AlertManager.getInstance().setAlerts(userId, deviceId,
                                XML.decode(new ByteArrayInputStream(StringUtil.safeGetBytes(alertConfigVal, "UTF-8"))));
                    } else if (null != newAlertsConfig) {
                        // Key present but value null or empty, so clear the alerts.
                        AlertManager.getInstance().setAlerts(userId, deviceId, null);
                    }
                } catch (Exception e) {
                    if (XLog.isLoggable(XLog.SEVERE)) {
                        XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3764, 0, "Error trying to update the alert config " + alertConfigVal + " for device " + deviceId + " in AlertManager", e);
                    }
                    // The key is dropped only on failure. A successfully applied config stays in
                    // the map for the profile.
                    propDevice.remove(DevProfileConstants.DeviceAlertsConfig[0]);
                    ret = -1;
                }

                //get the old device description parts
                String[] oldDevDescriptionParts = UpdateTravelerDB.getInstance().devDescriptionParts(cs.getFieldAsString(document, "devPinfo"));

                //remove peak/offpeak from received setConfig if they don't exist in the document
                if (!document.hasItem(DevProfileConstants.PEAKSCHEDULE[0])) {
                    propDevice.remove(DevProfileConstants.PEAKSCHEDULE[0]);
                    propDevice.remove(DevProfileConstants.OFFPEAKSCHEDULE[0]);
                    if (XLog.isLoggable(XLog.FINEST)) {
                       XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3780, 0, "Migration of schedule - removed peak/offpeak from received setConfg");
                    }
                }

                // The three flags feed the branches below. Only [0] and [1] raise configuration
                // flags, and [2] matters only together with [0] on ActiveSync.
                policyUpdates = policyUpdateCheck(document, settingsDoc, propDevice, userId, deviceId, protocol, profileAccessor, null);
                if ((policyUpdates[0] || policyUpdates[1] || policyUpdates[2]) && XLog.isLoggable(XLog.FINEST)) {
                    XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3786, 0, "Profile document updated ("+policyUpdates[0]+", "+policyUpdates[1]+", "+policyUpdates[2]+") for device=" + deviceId);
                }
                // Flag a configuration refresh if the policy settings changed.
                if (policyUpdates[0] || policyUpdates[1]) {
                    // ActiveSync gets flag 16 only when both [0] and [2] are set. Flag 1 is raised
                    // for every other protocol, or on ActiveSync when [1] is set.
                    if (ActionConstants.SyncProtocol.ACTIVESYNC == protocol && policyUpdates[0] && policyUpdates[2]) {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 16);
                    }
                    if (ActionConstants.SyncProtocol.ACTIVESYNC != protocol || policyUpdates[1]) {
                        updateServiceabilityFlags(deviceId, deviceType, (byte) 1);
                    }
                    // A policy change reports 1 only if no earlier step has already set -1.
                    if (0 == ret) {
                        ret = 1;
                    }
                }

                boolean pushGetConfig = false;

                if (propDevice.containsKey("devPinfo") || propDevice.containsKey("devPwipeSupport") ||
                        propDevice.containsKey("devPAppLevelPwSupport")) {

                    String tempStrArray[] = propDevice.get("devPinfo");

                    //get the new tag from the device
                    String devDescription = null;
                    if (null != tempStrArray && 0 < tempStrArray.length) {
                        devDescription = tempStrArray[0];
                    } else { // use the description in the local device profile
                        // When only the wipe or password keys were sent, the stored description is
                        // used.
                        devDescription = document.getItemValueString("devPinfo");
                    }

                    String[] tempdescription = UpdateTravelerDB.getInstance().devDescriptionParts(devDescription);

                    // For 8.0 clients, keep the device part of the description stored in the database.
                    if (tempdescription != null && tempdescription.length > 2 && tempdescription[2] != null && tempdescription[2].startsWith("8.0")) {
                        SelecttsAccountIDFromName.ResultRow rr = SelecttsAccountIDFromName.getOneRow(userId);
                        TSSAccountID tssAccountId = null;
                        if (rr != null) {
                            tssAccountId = new TSSAccountID(rr.tsAccountID);
                            SelectDeviceRecordByDeviceID.ResultRow r = SelectDeviceRecordByDeviceID.getOneRow(tssAccountId.getValue(), deviceId);
                            if (r != null) {
                                String devDesc = UpdateTravelerDB.getInstance().devDescriptionParts(r.deviceDescription)[1];
                                // The description is left unchanged when the stored device part is
                                // empty.
                                if(!"".equals(devDesc)){
                                    devDescription = tempdescription[0] + ":" + devDesc + ":IBM Lotus Notes Traveler/" + tempdescription[2];
                                    if (XLog.isLoggable(XLog.FINEST)) {
                                        XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3841, 0, "modified dev description for DB appl. devPinfo value: " + ((null != tempStrArray && 0 < tempStrArray.length) ? tempStrArray[0] : null) + ", modified value:  " + devDescription);
                                    }
                                }
                            }
                        }
                    }

                    // if wipe is not supported, still need a value for UpdateTravelerDB
                    String[] wipeSupport = propDevice.get("devPwipeSupport");
                    String[] extEmailSupport = propDevice.get(DevProfileConstants.ExtDomainSupported[0]);
                    String[] applPwSupport = propDevice.get(DevProfileConstants.ApplPwSupported[0]);

                    //update the local devtag
                    UpdateTravelerDB.getInstance().updateDevDescription(userId,
                            deviceId,
                            devDescription,
                            (null != wipeSupport && 0 < wipeSupport.length) ? wipeSupport[0] : "-1",
                            (null != extEmailSupport && 0 < extEmailSupport.length) ? extEmailSupport[0] : "-1",
                            (null != applPwSupport && 0 < applPwSupport.length) ? applPwSupport[0] : "-1");

                    // If we are not pushing a policy, check if push is needed to get the upgraded client's policy.
                    if (!policyUpdates[0] && !policyUpdates[1] &&
                            null != oldDevDescriptionParts && 2 < oldDevDescriptionParts.length &&
                            null != tempdescription && 2 < tempdescription.length) {
                        // Only do getConfig push when upgrading client bits.
                        pushGetConfig = checkForNewerVersion(oldDevDescriptionParts[2], tempdescription[2]);

                        if (pushGetConfig) {
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3863, 0, "Push getConfig due to client level change. Old=" + oldDevDescriptionParts[2] + ", new=" + tempdescription[2]);
                            }
                            updateServiceabilityFlags(deviceId, deviceType, (byte) 1);
                        }
                    }
                }
            } else {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util",
                            "DominoDeviceProfileAccess", "updateFromDevice", 3872, 0,
                            "invalid device profile for user " + userId + " for device " + deviceId + ".  Profile=" + document);
                }

                // A missing or invalid profile still reaches the finally block and returns -1.
                ret = -1;
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "updateFromDevice", 3879, 0, ne);
            }
            // Any other failure, including parse errors from the profile steps, ends with -1.
            ret = -1;
        } finally {
            // Domino objects hold native memory, so both documents are recycled on every path.
            // Either may still be null here.
            ContentStore.recycleDominoObject(document);
            ContentStore.recycleDominoObject(settingsDoc);
            closeGate(userId);
        }

        return ret;
    }
}
