package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;

/**
 * Action object to get a full item.
 */
public class ActionRetrieveFullItem extends ActionView
{
	private static final long serialVersionUID = -3415774685858709449L;

	/**
	 * Constructs a get full item action.
	 * 
	 * @param	anInfoType	Identifying the type.
	 * @param	aFolder		Identifying the folder.
	 * @param	aLUID		Identifying the item to retrieve.
	 */
	public ActionRetrieveFullItem( String anInfoType, String aFolder, String aLUID) 
	{
		// The LUID becomes the record ID and the time is the moment of construction.
		super( ActionConstants.ACTION_RETRIEVE_FULL_ITEM, new DeviceRecordID(aLUID), new TSSDate(), aFolder, anInfoType);
	}

	/**
	 * Constructs a get full item action.
	 */
	public ActionRetrieveFullItem(ActionObject anActionObject) {
		super(anActionObject);
	}
}
