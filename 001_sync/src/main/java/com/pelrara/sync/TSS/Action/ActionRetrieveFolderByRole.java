/*
 * Requests a folder by numeric role. The role is stored as the only first-column entry, and
 * getRole reads it back from row 0. The ActionObject constructor checks the action type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.Util.Assertion;

public class ActionRetrieveFolderByRole extends ActionView
{
    private static final long serialVersionUID = -6535847272788866147L;

    public ActionRetrieveFolderByRole( int role )
    {
        super(ActionConstants.ACTION_RETRIEVE_FOLDER_BY_ROLE);
        addFirstElement( role );
    }

    public ActionRetrieveFolderByRole(ActionObject ao)
    {
        super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_RETRIEVE_FOLDER_BY_ROLE);
    }
    
    public int getRole()
    {
        return firstIntAt( 0 );
    }
}
