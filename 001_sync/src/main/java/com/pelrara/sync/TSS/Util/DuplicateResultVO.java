package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TypeData.UserRecord;

/**
 * Result of removing a duplicate during an update: the device record of the duplicate, which the
 * device must delete, with the GUD record of its folder, and the duplicate record itself. All are
 * empty (null, 0) when no duplicate was removed.
 */
public class DuplicateResultVO {

	private final DeviceRecordID recordID;
	private final long folderGudRecordID;
	private final UserRecord duplicate;

	/**
	 * No argument is checked. The empty result described above is built with null, 0 and null, and
	 * getRecordID then returns null.
	 */
	public DuplicateResultVO(DeviceRecordID recordID, long folderGudRecordID, UserRecord duplicate) {
		this.recordID = recordID;
		this.folderGudRecordID = folderGudRecordID;
		this.duplicate = duplicate;
	}

	public DeviceRecordID getRecordID() {
		return recordID;
	}

	public long getFolderGudRecordID() {
		return folderGudRecordID;
	}

	@Override
	public String toString() {
		return "DuplicateResultVO[recordID=" + recordID + ", folderGudRecordID=" + folderGudRecordID + ", duplicate=" + duplicate + "]";
	}
}
