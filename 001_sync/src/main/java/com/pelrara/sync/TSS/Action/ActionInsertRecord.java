package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * An action that is used to insert a record on the device
 * with the given date and values in a specified store.
 */

public final class ActionInsertRecord extends ActionRecord {
	private static final long serialVersionUID = 340460088477528565L;
    private ActionInsertRecord(
		GUDRecordID GUDRecID, 
		TSSDate recordModTime,
		List fields,
		List values,
		String defaultFolder,
		String defaultType,
        DeviceRecordID folderDevRecordID    ,
         boolean folderInDevice) {
        // The GUD id text is reused as the device record id, which getGUDRecordID turns back into
        // a GUD id; the null argument is left unset for inserts.
        super(
            ActionConstants.ACTION_INSERT_RECORD,
            new DeviceRecordID(GUDRecID.toString()),              
            recordModTime,
            fields,
            values,
            defaultFolder,
            defaultType,
			null, 
            folderDevRecordID,
            folderInDevice);
            
	}
	
    // attached constructor from ao object
	public ActionInsertRecord(ActionObject ao) {
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_INSERT_RECORD);
	}
		
	/**
	 * Creates an insert action with empty field and value lists.
	 *
	 * @param GUDRecID
	 * @param recordModTime
	 * @param defaultFolder
	 * @param defaultType
	 * @param folderDevRecordID
	 * @param folderInDevice
	 */
	public ActionInsertRecord(
		GUDRecordID GUDRecID,
		TSSDate recordModTime,
		String defaultFolder,
		String defaultType,
		DeviceRecordID folderDevRecordID,
		boolean folderInDevice) {
		// The empty lists are fresh for each call, so one action's fields and values are never
		// shared with another.
		this(
			GUDRecID,
			recordModTime,
			new ArrayList(),			
			new ArrayList(),			
			defaultFolder,
			defaultType,
			folderDevRecordID,
			folderInDevice);
	}
	
    public GUDRecordID getGUDRecordID() {
        return new GUDRecordID(getDeviceRecordID().toString());
    }
}
