package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.Util.Assertion;

/**
 * This Action can be used by the device to inform
 * the server of the folder and type associated with the
 * device records in the updates for this datastore.
 */
public final class ActionFolderTypeMap extends ActionView {
	private static final long serialVersionUID = 3286186337270557189L;

    public ActionFolderTypeMap() {
		super(ActionConstants.ACTION_FOLDER_TYPE_MAP);   	
	}
	
	public ActionFolderTypeMap(ActionObject ao) {
		super(ao);
		Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_FOLDER_TYPE_MAP);
	}

	/**
	 * Adds information about a device record.
	 * @param devRecID the device record
	 * @param folderId the folder of the record
	 * @param type the type of the record
	 */
	public void addRecordMapping(
		DeviceRecordID devRecID,
		String folderId,
		String type) {
		// Rows are keyed by the record id text in the first column; the getters search by
		// devid.getValue() and return null when no row matches.
		addFirstElement(devRecID.toString());
		addSecondElement(folderId);
		addThirdElement(type);
	}
	/**
	 * get the type for a device record
	 * @param devid
	 * @return the type, or null if the record is not mapped
	 */
	public String getTypeForDeviceRecordID(DeviceRecordID devid) {
		int i = getSearchValue(devid.getValue());		
		if (i != -1) {
			return thirdStringAt(i);
		} else {
			return null;
		}
	}
	/**
	 * get the folder id for a device record
	 * @param devid
	 * @return the folder, or null if the record is not mapped
	 */
	public String getFolderForDeviceRecordID(DeviceRecordID devid) {
		int i = getSearchValue(devid.getValue());		
		if (i != -1) {
			return secondStringAt(i);
		} else {
			return null;
		}
	}
}
