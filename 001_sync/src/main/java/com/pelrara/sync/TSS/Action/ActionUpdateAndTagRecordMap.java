/*
 * Holds record mappings for an ACTION_UPDATE_AND_TAG_RECORD action, one mapping per index across
 * four parallel lists. The device record ID goes in the first list, the GUD record ID in the
 * second, the high bit in the third and the old device record ID in the fourth. Getters read one
 * list at a given index.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.Util.Assertion;

public class ActionUpdateAndTagRecordMap extends ActionView {
    private static final long serialVersionUID = 6338420896116389405L;

    public ActionUpdateAndTagRecordMap(String folder, String infoType) {
        super(ActionConstants.ACTION_UPDATE_AND_TAG_RECORD, folder, infoType);
    }

    public ActionUpdateAndTagRecordMap(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_UPDATE_AND_TAG_RECORD);
    }

    public void addRecordMapping(String deviceRecordId, String oldDeviceRecordId, String gudRecordId, int highBit) {
        // The storage order differs from the parameter order: the old device record ID goes last,
        // into the fourth list, which is where getOldDeviceRecordID reads it.
        addFirstElement(deviceRecordId);
        addSecondElement(gudRecordId);
        addThirdElement(highBit);
        addFourthElement(oldDeviceRecordId);
    }

    public int getRecordCount() {
        return getBothCount();
    }

    public int getHighBit(int index) {
        return thirdIntAt(index);
    }

    public String getDeviceRecordID(int index) {
        return firstStringAt(index);
    }

    public String getOldDeviceRecordID(int index) {
        return fourthStringAt(index);
    }

    public GUDRecordID getGUDRecordID(int index) {
        // Builds a new GUDRecordID from the stored string on every call.
        return new GUDRecordID(secondStringAt(index));
    }
}
