/*
 * Holds device-to-GUD record mappings for an ACTION_UPDATE_RECORD_MAP action, one mapping per
 * index. The device ID string goes in the first list, the GUD ID string in the second, the
 * rejected-by-device-filter flag in the third and an empty string in the fifth. Getters rebuild
 * the ID objects from the stored strings.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.Util.Assertion;

public class ActionUpdateRecordMap extends ActionView {
    private static final long serialVersionUID = 3900874814625689932L;

    public ActionUpdateRecordMap() {
        super(ActionConstants.ACTION_UPDATE_RECORD_MAP);
    }

    public ActionUpdateRecordMap(String folder, String infoType) {
        super(ActionConstants.ACTION_UPDATE_RECORD_MAP, folder, infoType);
    }

    public ActionUpdateRecordMap(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_UPDATE_RECORD_MAP);
    }

    public void addRecordMapping(DeviceRecordID deviceRecordId, GUDRecordID gudRecordId) {
        // Defaults the rejected-by-device-filter flag to false.
        addRecordMapping(deviceRecordId, gudRecordId, false);
    }
        
    public void addRecordMapping(DeviceRecordID deviceRecordId, GUDRecordID gudRecordId, boolean rejectedByDeviceFilter) {
        addFirstElement(deviceRecordId.toString());
        addSecondElement(gudRecordId.toString());
        addThirdElement(rejectedByDeviceFilter);
        // Appends an empty fifth element for each mapping and leaves the fourth list untouched.
        addFifthElement("");
    }


    public int getRecordCount() {
        return getBothCount();
    }

    public DeviceRecordID getDeviceRecordID(int index) {
        return new DeviceRecordID(firstStringAt(index));
    }

    public GUDRecordID getGUDRecordID(int index) {
        return new GUDRecordID(secondStringAt(index));
    }
    
    public boolean isRejectedByDeviceFilter() {
        try {
            // Reads only the first mapping's flag. If index 0 of the third list cannot be read and
            // ArrayIndexOutOfBoundsException is thrown, the method returns false.
            return thirdBooleanAt(0);
        } catch (ArrayIndexOutOfBoundsException ex) {
            return false; // flag not present
        }
    }
}
