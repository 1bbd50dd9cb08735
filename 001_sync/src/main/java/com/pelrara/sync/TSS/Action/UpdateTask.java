/*
 * Wraps a task update as an action record that holds one "!Task" field pair whose raw value
 * carries a TSSEvent. One constructor builds that pair from an event, and the other adopts an
 * incoming ActionObject after checking its action type. getTaskData finds the pair by name and
 * turns it back into an event.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TSSDataTypes.TSSEvent;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.ArrayList;
import java.util.Calendar;

/** This class represents on instance of an update to a TSS task instance. */
public class UpdateTask
        extends com.pelrara.sync.TSS.Action.ActionRecord {

    private static final long serialVersionUID = 4197839319990663632L;

    public UpdateTask(final DeviceRecordID devRecID,
            final TSSDate recordModTime, final String folder,
            final TSSEvent task) {
        super(ActionConstants.ACTION_UPDATE_RECORD, devRecID, recordModTime,
                new ArrayList(), new ArrayList(), folder,
                "Task");
        final RawValue rawEventValue = new RawValue(task);
        addFieldPair("!Task", rawEventValue);
    }

    public UpdateTask(final ActionObject ao) {
        super(ao);
        // Checks the incoming action type against both the update and insert constants.
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_UPDATE_RECORD,
                ActionConstants.ACTION_INSERT_RECORD);
    }

    private final RawValue getFieldValue() {
        for (int i = 0; i < getFieldCount(); i++) {
            if (firstStringAt(i).equals("!Task"))
                return secondElementAt(i);
        }
        // Reached only when no pair is named "!Task"; the method then returns null.
        Assertion.always("No task value pair found");
        return null;
    }

    public final TSSEvent getTaskData(final Calendar cal) {
        // The calendar is handed unchanged to getTSSEvent on the stored "!Task" value.
        return getFieldValue().getTSSEvent(cal);
    }
}
