/*
 * Requests a prime sync count for one folder and info type, using device record ID 0 and time
 * TSSDATE0. It adds no columns, and the ActionObject constructor asserts the action type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

public class ActionRetrievePrimeSyncCount extends ActionView
{
	private static final long serialVersionUID = 523478635316120258L;

	public ActionRetrievePrimeSyncCount(String folder, String infoType)
	{
		super(ActionConstants.ACTION_RETRIEVE_PRIMESYNC_COUNT, new DeviceRecordID(0L), TSSDate.TSSDATE0, folder, infoType);
	}
	
	public ActionRetrievePrimeSyncCount(ActionObject actionObject)
	{
		super(actionObject);
		
		Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_RETRIEVE_PRIMESYNC_COUNT);
	}
}
