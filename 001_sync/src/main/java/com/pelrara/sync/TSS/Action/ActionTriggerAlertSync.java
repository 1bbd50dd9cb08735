/*
 * Creates an ACTION_TRIGGER_ALERT_SYNC action for a folder and info type, using a default
 * DeviceRecordID and TSSDate.TSSDATE0. It can also wrap an existing action object, after asserting
 * its type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

public class ActionTriggerAlertSync extends ActionView {
    private static final long serialVersionUID = 7680166969254088167L;

    public ActionTriggerAlertSync(String folder, String infoType) {
        super(ActionConstants.ACTION_TRIGGER_ALERT_SYNC, new DeviceRecordID(), TSSDate.TSSDATE0, folder, infoType);
    }

    public ActionTriggerAlertSync(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_TRIGGER_ALERT_SYNC);
    }
}
