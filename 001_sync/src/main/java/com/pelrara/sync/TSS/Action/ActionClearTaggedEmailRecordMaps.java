package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

/**
 * <p><B>Purpose:</B><br>
 * Server action to clear tagged mail record maps
 * </p>
 *
 */
public final class ActionClearTaggedEmailRecordMaps extends ActionView {
	
	private static final long serialVersionUID = 4673424532735896053L;
	
	/**
	 * Constructor a new instance.
	 */
	public ActionClearTaggedEmailRecordMaps( String emailfolder ) {
		super( ActionConstants.ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS );
		// The folder goes only into the ActionObject's folder field; no element lists are filled.
		getActionObject().setFolder(emailfolder);
	}
	
	/** Constructor from an ActionObject (like one extracted from an ActionStream)  */
	public ActionClearTaggedEmailRecordMaps( ActionObject ao ) {
		super( ao );
		Assertion.isEqual( ao.getActionType(), ActionConstants.ACTION_CLEAR_TAGGED_EMAIL_RECORD_MAPS );
	}
	
}
