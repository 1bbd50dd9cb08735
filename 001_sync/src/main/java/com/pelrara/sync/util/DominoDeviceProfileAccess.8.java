package com.pelrara.sync.util;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.admin.UpdateTravelerDB;
import com.pelrara.sync.caf.UserCacheManager;
import com.pelrara.sync.caf.admin.IESMComponentTypes;
import com.pelrara.sync.dca.CAException;
import com.pelrara.sync.dca.access.ContentStore;
import com.pelrara.sync.dca.access.ProfileAccessor;
import com.pelrara.sync.logging.XLog;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import lotus.domino.Document;

public class DominoDeviceProfileAccess implements IESMComponentTypes {

    /** Reusable ContentStore we can use to access the db. */
    private final ContentStore cs = new ContentStore();

    /** The devtype we are working in. */
    private DeviceType deviceType = DominoDeviceProfileAccess.DEVICE_TYPE_DEFAULT;

    /** The DB we are going to update. */
    private final DominoDBInfo dbInfo;

    /**
     * Removes a field from the device profile and flags the device for cleanup.
     *
     * @return 0 on success, -1 on failure
     */
    public int removeBadField(final String userId, final String deviceId, final String fieldName, final boolean hasAccessGate,
            final ActionConstants.SyncProtocol syncProtocol, Document profile) {
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3910, 0,
                    new Object[] { dbInfo.getTravelerUser(), deviceId, fieldName });
        }

        int ret = 0;
        boolean recycleNeeded = false;
        try {
            if (!hasAccessGate) {
                accessGate();
            }

            if (null == profile) {
                ProfileAccessor profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
                profile = profileAccessor.getProfileDocument("devprofile", deviceId);
                recycleNeeded = true;
            }
            if ((profile == null) || !profile.isValid() || !profile.hasItem(fieldName)) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3947, 0,
                            "invalid device profile for user " + userId + " for device " + deviceId + " for field '" + fieldName +
                            "'.  Profile=" + profile);
                }
                ret = -1;
            } else {
                profile.removeItem(fieldName);
                profile.save(true);

                if (ActionConstants.SyncProtocol.ACTIVESYNC == syncProtocol) {
                    updateServiceabilityFlags(deviceId, deviceType, (byte) 48);
                } else {
                    updateServiceabilityFlags(deviceId, deviceType, (byte) 3);
                }
            }
        } catch (Exception ne) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3954, 0, ne);
            }
            ret = -1;
        } finally {
            if (recycleNeeded) {
                ContentStore.recycleDominoObject(profile);
            }
            if (!hasAccessGate) {
                closeGate(dbInfo.getTravelerUser());
            }
        }
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLexiting("com.pelrara.sync.util", "DominoDeviceProfileAccess", "removeBadField", 3968, 0, ret);
        }
        return ret;
    }

    /**
     * Returns true when both levels contain a '.' and differ in the part before their last '.'.
     */
    private boolean checkForNewerVersion(final String oldLevel, final String newLevel) {
        boolean rc = false;
        try {
            if ((null != oldLevel) && (null != newLevel)) {
                int indexOld = oldLevel.lastIndexOf('.');
                int indexNew = newLevel.lastIndexOf('.');
                if ((indexOld != -1) && (indexNew != -1) && (!oldLevel.substring(0,  indexOld).equals(newLevel.substring(0,  indexNew)))) {
                        rc = true;
                }
            }
        } catch (Exception err) {
            if (XLog.isLoggable(XLog.FINE)) {
                XLog.zIMPLfine("com.pelrara.sync.util", "DominoDeviceProfileAccess", "checkForNewerVersion", 3997, 0,
                    "Unable to compare versions. Old=" + oldLevel + ", new=" +
                        newLevel + ". Exception is " + err);
            }
        }
        return rc;
    }

    /**
     * This is the public form which takes in the raw XML and parses it into a map that is used by the other form.
     *
     * @param deviceId id of the device doing the update.
     * @param xmldata the xml update
     * @param devType the device type.
     * 
     * @return status update (0=success, -1 = failure)
     */
    public int setSecurityStatus(final String deviceId, final String xmldata, final DeviceType devType) {
        try {
            accessGate();

            DOMParserDevProfile parser = new DOMParserDevProfile();
            org.w3c.dom.Document domdoc = parser.parseXMLdata(xmldata);

            if ((null != domdoc) && (org.w3c.dom.Node.DOCUMENT_NODE == domdoc.getNodeType())) {
                Map<String, String[]> propDevice = parser.getDeviceProfileProperties(domdoc, "devC");
                return setSecurityStatus(deviceId, propDevice, devType);
            }

            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4028, 0,
                        "XML from device is malformed. XML=" + xmldata);
            }
            return -1;
        } finally {
            closeGate(dbInfo.getTravelerUser());
        }
    }

    /**
     * Update the security profile per the string map.
     * @param deviceId id of the device doing the update.
     * @param propDevice string map of the update
     * @param devType the device type.
     * @return 0 on success, -1 on failure
     */
    public int setSecurityStatus(final String deviceId, final Map<String, String[]> propDevice, final DeviceType devType) {
        int ret = 0;
        Document doc = null;

        // Check if we need to set the user/device preferences.

        Document devProfile = null;
        ProfileAccessor profileAccessor = null;

        determineDeviceTypeAndOffset(devType);
        try {

        	profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
        	try {
        		doc = profileAccessor.getProfileDocument("secprofile", deviceId);
        	} catch (CAException caEx) {
        		if ((36 == caEx.getCaErrorCode()) ||
        				(39 == caEx.getCaErrorCode())) {
                    if (XLog.isLoggable(XLog.INFO)) {
        			    XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4076, 0, caEx);
                    }
        			return -1;
        		}

                if (XLog.isLoggable(XLog.SEVERE)) {
        		    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4080, 0, caEx);
                }
                return -1;
        	}

            if ((doc == null) || !doc.isValid()) {
                if (XLog.isLoggable(XLog.SEVERE)) {
                    XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4154, 0,
                    "invalid setSecurity profile");
                }
                ret = -1;
            } else {
                if ((null == propDevice) || propDevice.isEmpty()) {
                    return 0;
                }

                String errCode = cs.getFieldAsString(doc, "devCerrCode");
                String newErrCode = "";

                Set<String> theKeys = propDevice.keySet();

                /*
                 * The main real-time path is where we are responding to new settings.
                 * The other path is the system forcing an update for a policy refresh.
                 * The key thing is to check for securityPending.
                 * The main path will NOT have the field set, so we will look for an initial
                 * empty.
                 */
                boolean serverGenerated = theKeys.contains("securityPending");
                Iterator<String> keys = theKeys.iterator();
                while (keys.hasNext()) {
                    String key = keys.next();
                    ContentStore.recycleDominoObject(doc.replaceItemValue(key, propDevice.get(key)[0]));
                    if ("devCerrCode".equalsIgnoreCase(key)) {
                        newErrCode = propDevice.get(key)[0];
                        if (XLog.isLoggable(XLog.FINEST)) {
                            XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4102, 0,
                                "Error codes: old=" + errCode +", new=" + newErrCode);
                        }
                    }
                }

                if (!serverGenerated) {
                    String [] entry = new String[2];
                    entry[0] = "0";
                    entry[1] = "S";
                    propDevice.put("securityPending", entry);
                    ContentStore.recycleDominoObject(doc.replaceItemValue("securityPending", "0"));

                }
                
                doc.save();

                UpdateTravelerDB.getInstance().updatePolicyCompliance(dbInfo.getTravelerUser(), deviceId, propDevice);

                if (!serverGenerated) {
                	profileAccessor = new ProfileAccessor(dbInfo.getServer(), dbInfo.getPath());
                	try {
                	    devProfile = profileAccessor.getProfileDocument("devprofile", deviceId);

                	    // deviceSupportsSecurity may update the device profile; save it when it did.
                	    if (deviceSupportsSecurity(devProfile, deviceId)) {
                		    devProfile.save();
                		    UserCacheManager.getInstance().setPreferences(dbInfo.getTravelerUser(), null);
                            if (XLog.isLoggable(XLog.FINEST)) {
                                XLog.zIMPLfinest("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4132, 0,
                                    "Device profile updated by deviceSupportsSecurity.");
                            }
                	    }
                	} catch (CAException caEx) {
                	    if (36 == caEx.getCaErrorCode()) {
                	        if (XLog.isLoggable(XLog.INFO)) {
                      	        XLog.zIMPLinfo("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4140, 0,
                      			    caEx);
                	        }
                	    } else {
                	        if (XLog.isLoggable(XLog.SEVERE)) {
                	            XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4144, 0, caEx);
                	        }
                	    }
                	    ret = -1;
                	}
                }
            }
        } catch (Exception ne) {
        	if (XLog.isLoggable(XLog.SEVERE)) {
            	XLog.zIMPLerror("com.pelrara.sync.util", "DominoDeviceProfileAccess", "setSecurityStatus", 4160, 0, ne);
        	}
            ret = -1;
        } finally {
            ContentStore.recycleDominoObject(doc);
            ContentStore.recycleDominoObject(devProfile);
        }
        return ret;
    }

    /**
     * Checks a policy status value.
     *
     * @param status the status values to check.
     *
     * @return false if the first value is "0", otherwise true (also for a null or empty array).
     */
    public boolean isCompliant(final String[] status) {
        return (null == status) || (1 > status.length) || (!"0".equals(status[0]));
    }
}
