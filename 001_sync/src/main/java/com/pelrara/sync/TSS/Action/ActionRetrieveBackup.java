package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.Collection;

/**
 * Action to retrieve backup entries, with methods to set/get the common request field names.
 */
public class ActionRetrieveBackup extends ActionView 
{
	private static final long serialVersionUID = 3233619342017502669L;
	
    // Reserved field names that can exist in a retrieve request
    protected static final String MAX_RETURN_COUNT = "!MaxReturnCount";
    protected static final String MAX_RETURN_SIZE = "!MaxReturnSize";
    protected static final String SEARCH_LOGIN = "!SearchLogin";
    protected static final String SEARCH_DISPLAY_NAME = "!SearchDisplayName";


    /**
     * Constructs a request object with the given information type/folder
    
     * @param folder to search
     * @param infoType to search
     */
    public ActionRetrieveBackup(String folder, String infoType)
    {
        super(ActionConstants.ACTION_RETRIEVE_BACKUP, folder, infoType);
    }

    /**
     * Constructs a request object with the given information type/folder
    
     * @param folder to search
     * @param infoType to search
     */
    public ActionRetrieveBackup(int folder, int infoType)
    {
        super(ActionConstants.ACTION_RETRIEVE_BACKUP, folder, infoType);
    }

    /**
     *  Constructs a data event object
     * @param actionObject a reference to an ActionObject received from the storage
     */
    public ActionRetrieveBackup(ActionObject actionObject)
    {
        super(actionObject);
		Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_RETRIEVE_BACKUP);
    }

    /**
     *  Sets the DeviceRecordID, representing a single entry to retrieve from storage
     * @param deviceRecordID the DeviceRecordID of the entry to retrieve
     */
    public final void addSearchDeviceRecordID(DeviceRecordID deviceRecordID)
    {
        getActionObject().setDeviceRecordID(deviceRecordID);
    }

    /**
     * Gets the DeviceRecordID, representing a single entry to retrieve from storage
     * @return deviceRecordID the DeviceRecordID of the entry to retrieve, or null if none is set
     */
    public final DeviceRecordID getSearchDeviceRecordID()
    {
        // An empty or "0" record ID both mean that no single entry was requested.
        if(getDeviceRecordID().toString().length() == 0 )
        {
            return null;
        }
        if (getDeviceRecordID().toString().equals( "0" ))
        {
            return null;
        }
        
        return getDeviceRecordID();
    }

    /**
     * Gets the maximum number of records that the request should return
     * @return the maximum number of entries to return
     */
    public final int getMaxRecordCount()
    {
        // A missing limit means unlimited, returned as Integer.MAX_VALUE.
        int row = getSearchValue(MAX_RETURN_COUNT);
        if(row == -1){
            return Integer.MAX_VALUE;            
        }else{
            return secondIntAt(row);
        }
    }

    /**
     * Gets category to search on if any
     * @return the category path to filter on or null
     */
    public final String getCategory()
    {
        int row = getSearchValue("Category");
        if(row == -1){
            return null;            
        }else{
            return secondStringAt(row);
        }
    }

    /**
     * Gets the login name to search on
     * @return the name to search or null if none is set
     */
    public final String getSearchLogin()
    {
        int row = getSearchValue(SEARCH_LOGIN);
        if(row == -1){
            return null;            
        }else{
            return secondStringAt(row);
        }
    }

    /**
     * Gets a device ID from the request
     * @return the device ID at the given occurrence, or null if there is none
     */
    public final String getDevicesInSync(int deviceindex)
    {
        // Device IDs are the rows whose name is the number -79; deviceindex selects the Nth such
        // row, counting from zero.
        int count = getBothCount();
        int found = 0;

        for(int row = 0 ; row < count ; row++ )
        {
            RawValue firstRawValue = firstElementAt(row);
            if(firstRawValue.isNumber() && firstRawValue.toInt() == -79)
            {
                // found one, see if its the desired occurrence
                if ( found++ == deviceindex )
                // it is, stop here and return it
                {
                    return secondStringAt(row);
                }
                // fall through as we didn't find it yet
            }
        }
    
        // return a null if we didn't find one
        return null;
    }

    /**
     * Gets the record fields from the request for retrieve records.
     * Note this is just a list of field names not values.
     * @return A collection of the fields
    */
    public final Collection<String> getFields()
    {
        // Field list handling is shared with ActionRetrieveRecords so both actions store fields in
        // the same layout.
        return ActionRetrieveRecords.getFields( getActionObject() );
    }

    public final void setFields( Collection<String> fields )
    {
        ActionRetrieveRecords.setFields( getActionObject(), fields );
    }
}
