/*
 * Describes moving a device record into another folder as a record action. It passes empty value
 * lists, "*" and the destination folder's device id and optional identifier through to
 * ActionRecord.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;

public final class ActionMoveRecordFolder extends ActionRecord {
    private static final long serialVersionUID = 962274923703484889L;

    /**
     * The destination identifier is passed as null here; use the six-argument form when it is
     * known.
     */
    public ActionMoveRecordFolder(DeviceRecordID devRecID, TSSDate recordModTime, String folderID, String dstFolderID,
            boolean dstFolderDevAssigned) {
        super(ActionConstants.ACTION_MOVE_RECORD_FOLDER, devRecID, recordModTime, new ArrayList(), new ArrayList(), "*",
                folderID, null, new DeviceRecordID(dstFolderID), dstFolderDevAssigned);
    }

    public ActionMoveRecordFolder(DeviceRecordID devRecID, TSSDate recordModTime, String folderID,
            String dstFolderTSSRecID, String dstFolderID, boolean dstFolderDevAssigned) {
        super(ActionConstants.ACTION_MOVE_RECORD_FOLDER, devRecID, recordModTime, new ArrayList(), new ArrayList(), "*",
                folderID, dstFolderTSSRecID, new DeviceRecordID(dstFolderID), dstFolderDevAssigned);
    }

    public ActionMoveRecordFolder(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_MOVE_RECORD_FOLDER);
    }

    /**
     * Reads the destination from the wrapped ActionObject's folder fields, not from any field of
     * this class.
     */
    public String getDstFolderLGUID() {
        return getActionObject().getFolderLGUID();
    }

    public DeviceRecordID getDstFolderDevRecordID() {
        return getActionObject().getFolderDevRecordID();
    }
}
