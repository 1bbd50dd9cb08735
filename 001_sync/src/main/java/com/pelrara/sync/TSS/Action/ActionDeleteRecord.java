/*
 * Wraps a delete-record action. A new one is built from a device record ID, a modification time, a
 * folder and an info type; an existing action object can also be wrapped after its type is
 * checked. A delete caused by the device filter is marked by adding -100 as a first element and
 * "R" as a second element.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

/**
 * 
 * <p>An ActionDeleteRecord represents an action to delete a record.
 *
 *      
 */
public final class ActionDeleteRecord extends ActionView
{
	private static final long serialVersionUID = -3376927381913373620L;

	public ActionDeleteRecord(DeviceRecordID devRecID, TSSDate recordModTime, String folder, String infoType)
    {
		super(ActionConstants.ACTION_DELETE_RECORD, devRecID, recordModTime, folder, infoType);
    }
	
	public ActionDeleteRecord(ActionObject ao)
	{
	   super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_DELETE_RECORD);
	}
	
	public TSSDate getRecordModTime()
	{
		return getModTime();
	}
	
	public boolean isDeletedByDeviceFilter(){
	   // This is true only when getCount(0) reports at least one element and the second string at
	   // index 0 equals "R" exactly. For example, it becomes true after deletedByDeviceFilter has
	   // run on an otherwise empty action.
	   return getCount(0)>=1 && secondStringAt(0)!=null && secondStringAt(0).equals("R");
	}
	
	public void deletedByDeviceFilter(){
	   addFirstElement(-100);
	   addSecondElement("R");
	}
}
