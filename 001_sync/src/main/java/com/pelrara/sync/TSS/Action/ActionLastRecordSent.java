package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Server Generate Action 
 * Signals that the current batch of records has been sent.
 */
public final class ActionLastRecordSent extends ActionView { 
  
    private static final long serialVersionUID = -9202273930267473511L;

    /**
     * Shared instance; calling the setters on it would change every user of ACTION, so build a new
     * object when flags are needed.
     */
    public static final ActionLastRecordSent ACTION = new ActionLastRecordSent();

    public ActionLastRecordSent() {
	    super(ActionConstants.ACTION_LAST_RECORD_SENT);
    }
  
    // attached constructor from ao object
    public ActionLastRecordSent(ActionObject ao) {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_LAST_RECORD_SENT);
    }

    /**
     * Records whether the other sync was an active one.
     * @param activeSync
     */
    public void setOtherSyncActive(boolean activeSync) {
    	// Only the first call counts, because the getter reads index 0; later calls add rows that
    	// are never read.
    	addFirstElement(activeSync);
    }

    /**
     * @return whether the other sync was active; false if not set
     */
    public boolean getOtherSyncActive() {
    	if ( getFirstCount() == 0 )
    		return false;
    	else
    		return firstBooleanAt(0);
    }
    
    public void setMoreRecordsPending(boolean recordsPending) {
    	addSecondElement(recordsPending);
    }

    /**
     * @return whether more updates exist and will be sent down
     */
    public boolean getMoreRecordsPending() {
    	if ( getSecondCount() == 0 )
    		return false;
    	else
    		return secondBooleanAt(0);
    }

}
