/*
 * Wraps the slow-sync action that deletes the record maps tagged in one folder and info type. A
 * new action fills its record slots with device record ID 0 and TSSDATE0, because the action has
 * no single record as its target. An existing action object can be wrapped only after its type is
 * asserted to be this action's type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

/**
 * 
 * <p>
 * An ActionDeleteTaggedRecordMapsForSlowSync represents an action to delete all record maps marked 'T' for the folder.
 */
public class ActionDeleteTaggedRecordMapsForSlowSync extends ActionView {

   private static final long serialVersionUID = -3337326911175849942L;

   public ActionDeleteTaggedRecordMapsForSlowSync(String folder, String infoType) {
      super(ActionConstants.ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC, new DeviceRecordID(0L), TSSDate.TSSDATE0,
          folder, infoType);
   }

   public ActionDeleteTaggedRecordMapsForSlowSync(ActionObject actionObject) {
      super(actionObject);
      Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_DELETE_TAGGED_RECORD_MAPS_FOR_SLOW_SYNC);
   }

   /**
    * Returns getThreeCount() from ActionView.
    */
   public int getCount() {
      return this.getThreeCount();
   }

   public final void setRecordCountFromDevice(int count) {
      // Stores the count as a RawValue under element slot 5 of the wrapped action object.
      getActionObject().addElement(5, new RawValue(count));
   }
}
