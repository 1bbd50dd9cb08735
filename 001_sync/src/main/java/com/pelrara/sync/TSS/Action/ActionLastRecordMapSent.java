package com.pelrara.sync.TSS.Action;

/**
 * Server Generate Action 
 * Signals that all the record map records have been sent
 * to the device.
 */
public final class ActionLastRecordMapSent extends ActionView { 
  
  private static final long serialVersionUID = -4360667207263467593L;

/**
 * Shared instance; it holds no rows, so nothing should be added to it.
 */
public static final ActionLastRecordMapSent ACTION = new ActionLastRecordMapSent();

	public ActionLastRecordMapSent() {
		super(ActionConstants.ACTION_LAST_RECORD_MAP_SENT);
	}

}
