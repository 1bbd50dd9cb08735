package com.pelrara.sync.TSS.Util;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Names of the specific device type ids that DeviceType assigns. The names follow the device type
 * settings (NTS_DEVICE_TYPE_...) and are used in logs, in the duplicate checker registration
 * (NTS_TSS_REGISTER_DUPLICATE_CHECKERS, "name=class") and for the deviceType servlet parameter.
 */
public final class DeviceTypeConstants {

    /**
     * Insertion order is kept so that deviceNameToId, which scans the entries, finds the first id
     * listed for a name. Every name appears once, so the result does not depend on that order
     * today.
     */
    private static final Map<Integer, String> ID_TO_NAME = new LinkedHashMap<Integer, String>();

    static {
        ID_TO_NAME.put(0, "UNKNOWN");
        ID_TO_NAME.put(50, "PRIMESYNC");
        ID_TO_NAME.put(100, "WM");
        ID_TO_NAME.put(110, "WM_5");
        ID_TO_NAME.put(111, "WM_5_SP");
        ID_TO_NAME.put(120, "WM_6");
        ID_TO_NAME.put(121, "WM_6_SP");
        ID_TO_NAME.put(200, "NOKIA");
        ID_TO_NAME.put(210, "NOKIA_S60_3");
        ID_TO_NAME.put(220, "NOKIA_S60_5");
        ID_TO_NAME.put(230, "NOKIA_S3");
        ID_TO_NAME.put(300, "IBM_JAVA_SYNCML");
        ID_TO_NAME.put(400, "APPLE");
        ID_TO_NAME.put(405, "APPLE_IOS_2");
        ID_TO_NAME.put(410, "APPLE_IOS_3");
        ID_TO_NAME.put(415, "APPLE_IOS_4");
        ID_TO_NAME.put(420, "APPLE_IOS_5");
        ID_TO_NAME.put(425, "APPLE_IOS_6");
        ID_TO_NAME.put(430, "APPLE_IOS_7");
        ID_TO_NAME.put(435, "APPLE_IOS_8");
        ID_TO_NAME.put(440, "APPLE_IOS_9");
        ID_TO_NAME.put(445, "APPLE_IOS_10");
        ID_TO_NAME.put(450, "APPLE_IOS_11");
        ID_TO_NAME.put(455, "APPLE_IOS_12");
        ID_TO_NAME.put(460, "APPLE_IOS_13");
        ID_TO_NAME.put(465, "APPLE_IOS_14");
        ID_TO_NAME.put(470, "APPLE_IOS_15");
        ID_TO_NAME.put(472, "APPLE_IOS_16");
        ID_TO_NAME.put(474, "APPLE_IOS_17");
        ID_TO_NAME.put(476, "APPLE_IOS_18");
        ID_TO_NAME.put(478, "APPLE_IOS_19");
        ID_TO_NAME.put(480, "APPLE_IOS_20");
        ID_TO_NAME.put(600, "ANDROID_ACTIVESYNC");
        ID_TO_NAME.put(700, "ANDROID_SYNCML");
        ID_TO_NAME.put(800, "WINPHONE");
        ID_TO_NAME.put(810, "WINPHONE_7");
        ID_TO_NAME.put(820, "WINPHONE_8");
        ID_TO_NAME.put(830, "WINPHONE_10");
        ID_TO_NAME.put(900, "OUTLOOK");
        ID_TO_NAME.put(910, "OUTLOOK_15");
        ID_TO_NAME.put(920, "OUTLOOK_16");
        ID_TO_NAME.put(1000, "BB");
        ID_TO_NAME.put(1010, "BB_2");
        ID_TO_NAME.put(1020, "BB_10");
        ID_TO_NAME.put(1100, "WINPC");
        ID_TO_NAME.put(1110, "WINPC_8");
        ID_TO_NAME.put(1120, "WINPC_10");
        ID_TO_NAME.put(1130, "WINPC_11");
        ID_TO_NAME.put(1200, "WINTABLET_RT");
        ID_TO_NAME.put(1210, "WINTABLET_RT_8");
        ID_TO_NAME.put(1300, "MAAS360_ANDROID");
        ID_TO_NAME.put(1400, "MAAS360_APPLE");
        ID_TO_NAME.put(1500, "MAAS360_WINPHONE");
        ID_TO_NAME.put(1600, "IBM_APPLE");
        ID_TO_NAME.put(1700, "IMSMO");
        ID_TO_NAME.put(1800, "SECUREPIM");
        ID_TO_NAME.put(1900, "BOXER");
        ID_TO_NAME.put(2000, "WORXMAIL");
        ID_TO_NAME.put(2100, "OUTLOOK_MOBILE");
    }

    private DeviceTypeConstants() {
    }

    /**
     * The name of a device type id; ids not listed, such as -1 for a type not yet set, give
     * "UNKNOWN".
     */
    public static String deviceIdToName(int deviceTypeId) {
        // "UNKNOWN" is also the name of id 0, so an unlisted id such as -1 maps to "UNKNOWN" and
        // back to 0, not to -1.
        final String name = ID_TO_NAME.get(deviceTypeId);
        return null == name ? "UNKNOWN" : name;
    }

    /**
     * The id of a device type name, matched exactly; -1 if the name is not listed.
     */
    public static int deviceNameToId(String name) {
        // A linear scan over the listed entries. A null name matches nothing and gives -1.
        for (Map.Entry<Integer, String> entry : ID_TO_NAME.entrySet()) {
            if (entry.getValue().equals(name)) {
                return entry.getKey();
            }
        }
        return -1;
    }

    /**
     * The id of a device type name given by a user (servlet parameter), matched ignoring case and
     * surrounding blanks; -1 if the name is not listed.
     */
    public static int li_deviceNameToId(String name) {
        // Locale.ENGLISH keeps the upper-casing independent of the server locale; in a Turkish
        // locale "i" would not become "I". Example: " wm_5 " gives 110.
        return null == name ? -1 : deviceNameToId(name.trim().toUpperCase(Locale.ENGLISH));
    }
}
