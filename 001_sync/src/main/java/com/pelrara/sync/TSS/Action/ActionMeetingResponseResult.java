package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.caf.Status;

public final class ActionMeetingResponseResult extends ActionView {

	private static final long serialVersionUID = 5566923800095278657L;
	
	/**
	 * Constructs a new ActionMeetingResponseResult by "parsing" an ActionObject.
	 */
	public ActionMeetingResponseResult(ActionObject ao) {
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_MEETING_RESPONSE_RESULT);
	}
	
	/**
	 * Constructs a new ActionMeetingResponseResult from a status.
	 * Always has at least one element in the first tier:
	 * 
	 * first element at zero = status 
	 * 
	 * If a status of 1 = success is indicated, the second element at zero
	 * holds the given record id, or the status' LGUID when none is given.
	 *  
	 */
	public ActionMeetingResponseResult(Status status, String GUID) {
		super(ActionConstants.ACTION_MEETING_RESPONSE_RESULT);
		// Status codes: 0 means no status and 1 means success; any other value is the error code
		// from the status.
		if (null == status)
			addFirstElement(0);		// no status given
		else if (! status.isOK())	// response was not successful
			addFirstElement(status.getErrorCode());
		else {
			addFirstElement(1);		// operation was successful
			// A success row always has a second element; failures have none, so getDeviceRecordId
			// only works after success.
			if (null == GUID)
				addSecondElement(new RawValue(String.valueOf(status.getLGUID())));
			else
				addSecondElement(new RawValue(GUID));
		}
	}	
	
	/**
	 * Returns the status stored in this action.
	 * 	 
	 * @return the status of a meeting response
	 */
	public int getStatus() {
		return firstIntAt(0);
	}

	
	/**
	 * Returns the device record id stored in this action.
	 * 
	 * @return the device record id
	 */
	public String getDeviceRecordId() {
		return secondElementAt(0).toString(); 
	}
}
