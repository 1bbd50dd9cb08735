/*
 * Builds or reads an ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC action. Its own folder and info type
 * stay empty, and the target folder and type go into an entry whose first element is -94. The
 * folder constructor starts from the blank action, then appends -94, the folder and the info type
 * to lists one to three. A high-bit value goes into the fourth list when it is positive. Readers
 * return the folder or type at an index only when that entry's first element is -94, otherwise
 * null. getHighBit returns the first fourth-list value, or -1 when there is none.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.servlet.ActiveSyncConstants;

public class ActionTagRecordMapsForSlowSync extends ActionView {

    private static final long serialVersionUID = -7630854005489567197L;

    public ActionTagRecordMapsForSlowSync() {
        super(ActionConstants.ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC, new DeviceRecordID(0L), TSSDate.TSSDATE0, "", "");
    }

    public ActionTagRecordMapsForSlowSync(String folder, String infoType) {
        // this() must run first so that the action's folder and info type are "" before the
        // assertions in addSearchTypeFolder.
        this();
        addSearchTypeFolder(folder, infoType);
    }

    public ActionTagRecordMapsForSlowSync(ActionObject actionObject) {
        super(actionObject);
        Assertion.isEqual(actionObject.getActionType(), ActionConstants.ACTION_TAG_RECORD_MAPS_FOR_SLOW_SYNC);
    }

    public ActionTagRecordMapsForSlowSync(String folder, String infoType, ActiveSyncConstants.eHighBit highBit) {
        this(folder, infoType);
        // A zero or negative high bit adds nothing, so getHighBit later returns -1 for it.
        if (highBit.toInt() > 0) {
            addFourthElement(highBit.toInt());
        }
    }

    private void addSearchTypeFolder(String folder, String infoType) {
        final String actionFolder = this.getFolder();
        final String actionType = this.getInfoType();
        Assertion.isNotNull(actionType);
        Assertion.isNotNull(actionFolder);
        Assertion.isEqual(actionType, ""); // otherwise one cannot add search type
        Assertion.isEqual(actionFolder, "");

        // add the new one
        addFirstElement(-94);
        addSecondElement(folder);
        addThirdElement(infoType);
    }

    public int getCount() {
        return getThreeCount();
    }

    public final String getSearchFolder(int idx) {

        Assertion.isEqual(this.getFolder(), "");
        Assertion.isEqual(this.getInfoType(), "");
        RawValue first_item = firstElementAt(idx);
        if (first_item.isNumber() && (-94 == first_item.toInt())) {
            return secondStringAt(idx);
        }
        return null; // not Search Type-Folder
    }

    public final String getSearchType(int idx) {
        Assertion.isEqual(this.getFolder(), "");
        Assertion.isEqual(this.getInfoType(), "");
        RawValue first_item = firstElementAt(idx);
        if (first_item.isNumber() && (-94 == first_item.toInt())) {
            return thirdStringAt(idx);
        }
        return null; // not Search Type-Folder
    }

    public final int getHighBit() {
        // Only index 0 of the fourth list is read, even if more values were added.
        if (getCount(3) > 0) {
            return fourthIntAt(0);
        }

        return -1;
    }
}
