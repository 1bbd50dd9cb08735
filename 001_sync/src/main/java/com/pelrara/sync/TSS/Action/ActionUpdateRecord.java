/*
 * Creates an ACTION_UPDATE_RECORD action for one device record, passing its mod time, field and
 * value lists, folder, info type and the folder's device record ID and in-device flag to
 * ActionRecord. It can also wrap an existing action object, after asserting its type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.List;

public final class ActionUpdateRecord extends ActionRecord {
    private static final long serialVersionUID = -9084382365449294229L;

    public ActionUpdateRecord(DeviceRecordID devRecID, TSSDate recordModTime, List fields, List values, String folder,
            String infoType, DeviceRecordID folderDevRecordID, boolean folderInDevice) {
        super(ActionConstants.ACTION_UPDATE_RECORD, devRecID, recordModTime, fields, values, folder, infoType, null,
                folderDevRecordID, folderInDevice);
    }

    public ActionUpdateRecord(ActionObject ao) {
        super(ao);
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD);
    }

    public ActionUpdateRecord(DeviceRecordID devRecID, TSSDate recordModTime, String folder, String infoType,
            DeviceRecordID folderDevRecordID, boolean folderInDevice) {
        // Passes new empty lists, so the record starts with no fields and no values.
        this(devRecID, recordModTime, new ArrayList(), new ArrayList(), folder, infoType, folderDevRecordID,
                folderInDevice);
    }
}
