/*
 * Carries a user's reply to a meeting request as a single entry spread over six columns of the
 * inherited ActionView: the response, request id, instance id, comments, and proposed start and
 * end times. Each getter reads index 0 of its own column.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

public final class ActionMeetingResponse extends ActionView {    
	    
	private static final long serialVersionUID = 1218909400713329295L;

    // attached constructor from ao object
	public ActionMeetingResponse(ActionObject ao) {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_MEETING_RESPONSE);
    } 
	
	/**
	 * The order of the parameters sets the column each value lands in, so it must stay in step
	 * with the getters below.
	 */
	public ActionMeetingResponse (String userResponse, String requestID, String instanceID, String comments, String proposedStartTime, String proposedEndTime) {
		super(ActionConstants.ACTION_MEETING_RESPONSE);
		
		addFirstElement(userResponse);
		addSecondElement(requestID);
		addThirdElement(instanceID);
		addFourthElement(comments);
		addFifthElement(proposedStartTime);
		addSixthElement(proposedEndTime);
	}
	
	public String getUserResponse () {
		return firstStringAt(0);
	}
	
	public String getRequestID () {
		return secondStringAt(0);
	}
	
	public String getInstanceID () {
		return thirdStringAt(0);
	}
	
	public String getComments () {
		return fourthStringAt(0);
	}
	
	public String getProposedStartTime () {
		return fifthStringAt(0);
	}
	
	public String getProposedEndTime () {
		return sixthStringAt(0);
	}
}
