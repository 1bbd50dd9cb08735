package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * Action to delete the tagged email record maps of the given email folder for a slow sync.
 */
public final class ActionDeleteTaggedEmailRecordMapsForSlowSync extends ActionView {

	private static final long serialVersionUID = 4673424532735896053L;

	public ActionDeleteTaggedEmailRecordMapsForSlowSync(String emailfolder){
		// This action has no record ID or info type; only the folder is set after construction.
		super(ActionConstants.ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS);
		this.getActionObject().setFolder(emailfolder);
	}
	
	public ActionDeleteTaggedEmailRecordMapsForSlowSync(ActionObject ao)
	{
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_DELETE_TAGGED_EMAIL_RECORD_MAPS);

	}
	

}
