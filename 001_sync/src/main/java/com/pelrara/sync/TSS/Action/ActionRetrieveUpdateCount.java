/*
 * Creates an ACTION_RETRIEVE_UPDATE_COUNT action for one folder and info type, with device record
 * ID 0 and TSSDate.TSSDATE0. It can also wrap an existing action object, after asserting that its
 * type matches.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

public final class ActionRetrieveUpdateCount extends ActionView {
    private static final long serialVersionUID = 5834087365316120258L;

    public ActionRetrieveUpdateCount(String folder, String infoType) {
        super(ActionConstants.ACTION_RETRIEVE_UPDATE_COUNT, new DeviceRecordID(0l), TSSDate.TSSDATE0, folder, infoType);
    }

   public ActionRetrieveUpdateCount(ActionObject actionObject) {
      super(actionObject);
      Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_RETRIEVE_UPDATE_COUNT);
   }
}
