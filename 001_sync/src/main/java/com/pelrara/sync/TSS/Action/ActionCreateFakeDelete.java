package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

import java.util.List;

/**
 * Carries device record IDs together with their high bits, plus a flag telling whether the delete was sent.
 */

public class ActionCreateFakeDelete extends ActionView
{

    
   private static final long serialVersionUID = 6338420896116389405L;

   /**
    * For initial Creation!
    * @param folder Folder for query
    * @param infoType Info type for query
    */
   public ActionCreateFakeDelete(String folder, String infoType) {
      // -92 is the action type code for this view; the ActionObject constructor asserts the same
      // value.
      super(ActionConstants.ACTION_CREATE_FAKE_DELETE,folder,infoType);
   }
   
   public ActionCreateFakeDelete(ActionObject actionObject)
   {
      super(actionObject);
      // Rejects wrapping an ActionObject of any other action type.
      Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_CREATE_FAKE_DELETE);
   }
   
   /**
    * First and second elements are added in pairs, so index i in each list belongs to the same
    * record. getRecordCount relies on that pairing.
    */
   public void addRecordMapping(String deviceRecordID, int highBit)
   {
      this.addFirstElement(deviceRecordID);
      this.addSecondElement(highBit);
   }

   public int getRecordCount()
   {
      return this.getBothCount();
   }

   public int getHighBit(int index) {
      return this.secondIntAt(index);
   }
   
   public String getDeviceRecordID(int index)
   {
      return this.firstStringAt(index);
   }

   public void addRecordMappings(List<String> forceDelete, int highBit)
   {
      for (String s : forceDelete) {
         this.addRecordMapping(s,highBit);
      }
   }
   
    /**
     * Only the first third element counts. Repeated setDeleteWasSent calls append values that are
     * never read, so the first value set is the one reported.
     */
    public boolean getDeleteWasSent() {
        if (this.getThirdCount() > 0)
            return this.thirdBooleanAt(0);
        else
            return false;

    }

    public void setDeleteWasSent(boolean wasSent) {
        this.addThirdElement(wasSent);
   }

}
