package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.util.Configuration;
import com.pelrara.sync.util.VersionString;

import java.util.HashMap;
import java.util.Map;

public final class CompanionDevice {

    static final String FEATURE_KEY_KEEPPRIVATE ="KeepPrivate";
    static final String FEATURE_KEY_SENDMAILRSPCODES = "SendMailRspCodes";
    static final String FEATURE_KEY_ATTACHMENTSTREAMING = "AttachmentStreaming";

    /**
     * These static maps are filled once by the static block and only read afterwards. A feature is
     * available from the listed companion version upward; ANYVERSION means any version has it.
     */
    static final Map<String, VersionString> bb10CompanionFeatures;
    static final Map<String, VersionString> appleCompanionFeatures;
    static final Map<String, VersionString> securePimCompanionFeatures;

    static final VersionString ANYVERSION = new VersionString("0");//applies to features that all versions on device should report
    
    static {
        //hardcoded feature lists
        bb10CompanionFeatures = new HashMap<String, VersionString>();
        appleCompanionFeatures = new HashMap<String, VersionString>();
        securePimCompanionFeatures = new HashMap<String, VersionString>();
        //Feature list for Apple companion devices
        appleCompanionFeatures.put(FEATURE_KEY_KEEPPRIVATE, new VersionString("9.0"));
        appleCompanionFeatures.put(FEATURE_KEY_SENDMAILRSPCODES, new VersionString("2.0.3"));
        appleCompanionFeatures.put(FEATURE_KEY_ATTACHMENTSTREAMING, new VersionString("9.0"));
        
        //Feature list for BB10 companion devices
        bb10CompanionFeatures.put(FEATURE_KEY_SENDMAILRSPCODES, ANYVERSION);
        
        //Feature list for secure pim devices
        securePimCompanionFeatures.put(FEATURE_KEY_KEEPPRIVATE, ANYVERSION);
        securePimCompanionFeatures.put(FEATURE_KEY_SENDMAILRSPCODES, ANYVERSION);
        securePimCompanionFeatures.put(FEATURE_KEY_ATTACHMENTSTREAMING,  ANYVERSION);
    }
    
	private CompanionDevice() {
	}

    public static boolean supportsKeepPrivateMail(
            DeviceType devType,
            String userAgent) {
        //confirm that the device type is a recognized companion device
        //that supports the feature
        Map<String, VersionString> featureMap = getRecognizedDeviceFeatures(devType, userAgent);
        if(featureMap == null) {
            return false;//device doesn't have a known feature list
        }
        //for WP7 devices the keep private mail can be on
        //for WP8 devices the keep private mail can be enabled only at config
        if (devType.isWindowsActiveSyncDevice()
                && !(devType.isWP7Device())
                && !Configuration.NTS_COMPANION_PREVENTCOPY_SUPPORT_WP8.getBoolean()) {
            return false;
        }

        //check keep private mail feature for companion device
        return supportsFeature(userAgent, featureMap.get(FEATURE_KEY_KEEPPRIVATE));
    }
    
    public static boolean supportsAttachmentStreaming(
            DeviceType devType,
            String userAgent,
            ActionConstants.SyncProtocol protocol) {

        Map<String, VersionString> featureMap = getRecognizedDeviceFeatures(devType, userAgent);
        if(featureMap == null) {
            return false;//device doesn't have a known feature list
        }

        //for BlackBerry devices attachment streaming is done only for those companion apps that sync via SyncML
        if (devType.isBBDevice()) {
            return (ActionConstants.SyncProtocol.SYNCML == protocol) && Configuration.NTS_BB_COMPANION_STREAMING.getBoolean();
        }

        //check attachment streaming feature for the companion device
        return supportsFeature(userAgent, featureMap.get(FEATURE_KEY_ATTACHMENTSTREAMING));
    }

    public static boolean supportsSendMailResponseCodes(DeviceType devType, String userAgent) {
        Map<String, VersionString> featureMap = getRecognizedDeviceFeatures(devType, userAgent);
        if (featureMap == null) {
            return false;
        }

        //check for send mail responses feature for the companion device
        return supportsFeature(userAgent, featureMap.get(FEATURE_KEY_SENDMAILRSPCODES));
    }

    private static Map<String, VersionString> getRecognizedDeviceFeatures(
            DeviceType devType, String userAgent) {
        Map<String, VersionString> featureMap = null;
        // A null device type or user agent gives no feature map, so every supports method returns
        // false.
        if(devType != null && userAgent != null) {
            // An Apple device counts as a companion only if its user agent contains
            // "TravelerCompanion", which is the same token later used to parse the version.
            if((devType.isAppleActiveSyncDevice() || devType.isMaaS360AppleDevice())
                    && userAgent.contains("TravelerCompanion")) {
                featureMap = appleCompanionFeatures;
            } else if(devType.isBBDevice()) {
                featureMap = bb10CompanionFeatures;
            } else if (devType.isSecurePIMDevice()) {
                featureMap = securePimCompanionFeatures;
            }
        }
        return featureMap;
    }
    
    private static boolean supportsFeature(
        String userAgent,
        VersionString featureVersion) {

        boolean supports = false;
        // first check that the feature is known for the device
        if (featureVersion != null) {

            // ANYVERSION passes without parsing the user agent at all.
            if(featureVersion.equals(ANYVERSION)) {

                supports = true;

            } else { // check the version for specific feature

                VersionString currentVersion = VersionString.generateFromUserAgent("TravelerCompanion", userAgent);

                // If the user agent carries no version that can be parsed, the feature is reported
                // as unsupported.
                if(currentVersion != null) {
                    supports = currentVersion.isGreaterThanOrEquals(featureVersion);
                }
            }
        }

        return supports;
    }

}
