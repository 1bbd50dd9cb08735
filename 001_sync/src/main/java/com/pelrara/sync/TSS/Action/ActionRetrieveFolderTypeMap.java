/*
 * Keeps three independent lists in one action: device record IDs in the first column, info types
 * in the second and folders in the third. The getters copy each column, in stored order, into a
 * new list of RawValue.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * Action to encapsulate the request of getting folder/infotype mappings for
 * a list of device record IDs
 */
public class ActionRetrieveFolderTypeMap extends ActionView 
{
	private static final long serialVersionUID = -175760314707791207L;

		public ActionRetrieveFolderTypeMap()
		{
			super(ActionConstants.ACTION_RETRIEVE_FOLDER_TYPE_MAP);
		}
		
		public ActionRetrieveFolderTypeMap(ActionObject ao)
		{
			super(ao);
			Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_RETRIEVE_FOLDER_TYPE_MAP);
		}
		
	    public void addDeviceRecordIDs(List<String> deviceRecordIDs)
	    {
	    	addFirstStrings(deviceRecordIDs);
	    }
	    
	    /**
	     * Infotypes go to the second column and folders to the third, the reverse of the argument
	     * order. Nothing checks that the two lists have the same length.
	     */
	    public void addFoldersAndTypes(List<String> folders, List<String> infoTypes)
	    {
	    	addSecondStrings(infoTypes);
	    	addThirdStrings(folders);
	    }
	    
	    /**
	     * Each call builds a fresh list, so adding or removing entries in it does not alter the
	     * action. An empty column gives an empty list.
	     */
	    public List<RawValue> getPossibleInfoTypes()
	    {
	    	List<RawValue> infotypes = new ArrayList<RawValue>(getSecondCount());
	    	
	    	for (int i=0; i<getSecondCount(); i++)
	    	{
	    		infotypes.add(secondElementAt(i));
	    	}
	    	
	    	return infotypes;
	    }
	    
	    public List<RawValue> getPossibleFolders()
	    {

	    	List<RawValue> folders = new ArrayList<RawValue>(getThirdCount());
	    	
	    	for (int i=0; i<getThirdCount(); i++)
	    	{
	    		folders.add(thirdElementAt(i));
	    	}
	    	
	    	return folders;
	    }
	    
	    public List<RawValue> getDeviceRecordIds()
	    {

	    	List<RawValue> ids = new ArrayList<RawValue>(getFirstCount());
	    	
	    	for (int i=0; i<getFirstCount(); i++)
	    	{
	    		ids.add(firstElementAt(i));
	    	}
	    	
	    	return ids;
	    }
}
