/*
 * Requests folders. Constructors set the folder to the fixed value -19 and the info type to the
 * given type or to "All". getTypeCount and getType read first-column strings by row.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

public final class ActionRetrieveFolders extends ActionView
{
	private static final long serialVersionUID = -7749220906544308704L;

	public ActionRetrieveFolders(String type)
	{
		super(ActionConstants.ACTION_RETRIEVE_FOLDERS);
		getActionObject().setFolder(-19);
		getActionObject().setInfoType(type);
	}

	public ActionRetrieveFolders(ActionObject ao)
	{
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_RETRIEVE_FOLDERS);
	}
	
	public ActionRetrieveFolders()
	{
		super(ActionConstants.ACTION_RETRIEVE_FOLDERS);
		getActionObject().setFolder(-19);
		getActionObject().setInfoType("All");
	}
	
	
	public int getTypeCount()
	{
		return getFirstCount();
	}
	
	public String getType(int row)
	{
		return firstStringAt(row);
	}
	
}
