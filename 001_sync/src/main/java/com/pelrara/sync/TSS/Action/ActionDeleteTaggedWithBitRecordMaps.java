/*
 * Wraps the action that deletes record maps by high bit. It is built with device record ID 0,
 * TSSDATE0 and empty folder and info type strings. An existing action object can also be wrapped
 * after its type is checked.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.servlet.ActiveSyncConstants;

/**
 * 
 * <p>
 * An ActionDeleteTaggedWithBitRecordMaps represents an action to delete record maps depending on a certain high bit.
 */
public class ActionDeleteTaggedWithBitRecordMaps extends ActionView
{

    private static final long serialVersionUID = -3337326911175849942L;

    public ActionDeleteTaggedWithBitRecordMaps() {
        super(ActionConstants.ACTION_DELETE_TAGGED_WITH_BIT, new DeviceRecordID(0L), TSSDate.TSSDATE0, "", "");
    }

    public ActionDeleteTaggedWithBitRecordMaps(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_DELETE_TAGGED_WITH_BIT);
    }

    /**
     * Chains to the no-argument constructor. Then it stores the high bit's int form as the first
     * element, which getHighBit reads back.
     */
    public ActionDeleteTaggedWithBitRecordMaps(ActiveSyncConstants.eHighBit highBit) {
        this();
        this.addFirstElement(highBit.toInt());
    }

    /**
     * Reads index 0 of the first elements, so it expects a high bit to have been added first, as
     * the eHighBit constructor does.
     */
    public int getHighBit() {
        return this.firstIntAt(0);
    }
}
