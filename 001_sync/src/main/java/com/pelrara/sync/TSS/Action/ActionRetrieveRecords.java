/*
 * Builds and reads a retrieve-records action by storing options as pairs across the wrapped action
 * object's first two lists: a key in the first list and its value at the same index in the second.
 * Setters append one pair, or one pair per item. Most getters find a key's index with
 * getSearchValue, treat -1 as absent, read the value at that index, and fall back to
 * Integer.MAX_VALUE, null or 0. Requested fields are stored under the "field" key and read back
 * sorted and without duplicates. The constructor that takes an ActionObject wraps it and asserts
 * its type.
 */
package com.pelrara.sync.TSS.Action;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.Assertion;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class ActionRetrieveRecords extends ActionView {
    private static final long serialVersionUID = 3634247397741794361L;

    // --- reserved values ---
    public static final String DONT_SEND_THIS_UPDATE = "!dont_send_this_update";

    public static final String DONT_SEND_THIS_INSERT = "!dont_send_this_insert";

    public static final String RETURN_ORDER_BY_MOD = "!return ordered by mod";

    public static final String RETURN_ALL_FIELDS = "!return all fields";

    protected static final String MAX_RETURN_COUNT = "!MaxReturnCount";

    protected static final String MAX_RETURN_SIZE = "!MaxReturnSize";

    public static final String MAX_OBJ_SIZE = "!max obj size";// maximum size of an intermediate object

    public static final String SYNC_MAX_OBJ_SIZE = "!sync max obj size";// maximum size of an intermediate object during sync

    public static final String DO_NOT_RETRIEVE = "!do not retrieve";

    /**
     * Private key, written only by setTimeout and read only by getTimeout.
     */
    private static final String TIMEOUT = "!timeout";

    public ActionRetrieveRecords() {
        super(ActionConstants.ACTION_RETRIEVE_RECORDS);
    }

    public ActionRetrieveRecords(String folder, String infoType) {
        // Fills the record slots with device record ID 0 and TSSDate.TSSDATE0, and passes the
        // given folder and info type on to ActionView.
        super(ActionConstants.ACTION_RETRIEVE_RECORDS, new DeviceRecordID(0L), TSSDate.TSSDATE0, folder, infoType);
    }

    public ActionRetrieveRecords(ActionObject ao) {
        super(ao);
        // Wraps the given object without copying it, and asserts that it is a retrieve-records
        // action.
        Assertion.isEqual(ao.getActionType(), ActionConstants.ACTION_RETRIEVE_RECORDS);
    }

    // first value is key, second value is integer limit
    public final void addMaxReturnCount(int val) {
        // Each call appends a new pair and does not replace an earlier one, so getMaxRecordCount
        // returns whichever pair getSearchValue finds.
        addFirstElement(MAX_RETURN_COUNT);
        addSecondElement(val);
    }

    // first value is key, second value is integer limit
    public final void addMaxReturnSize(int val) {
        addFirstElement(MAX_RETURN_SIZE);
        addSecondElement(val);
    }

    /**
     * Limits the size of an intermediate object.
     */
    public final void addMaxObjSize(int val) {
        addFirstElement(MAX_OBJ_SIZE);
        addSecondElement(val);
    }

    /**
     * Limits the size of an intermediate object during sync.
     */
    public void addSyncMaxObjSize(int val) {
        addFirstElement(SYNC_MAX_OBJ_SIZE);
        addSecondElement(val);
    }

    public final void addDoNotRetrieve() {
        addFirstElement(DO_NOT_RETRIEVE);
        // The stored true is never read back, because doNotRetrieve checks only whether the key is
        // present.
        addSecondElement(true);
    }

    public final boolean doNotRetrieve() {
        return getSearchValue(DO_NOT_RETRIEVE) >= 0;
    }

    public final void addDontSendTheseUpdates(List<String> uids) {
        // A null or empty list adds nothing. Otherwise one pair is added per uid, in list order,
        // and duplicate uids are kept.
        if (null == uids) {
            return;
        } else if (uids.isEmpty()) {
            return;
        } else {
            for (int i = 0; i < uids.size(); ++i) {
                addFirstElement(DONT_SEND_THIS_UPDATE);
                addSecondElement(uids.get(i));
            }
        }
    }

    /**
     * Number of values in the second list.
     */
    public final int getRejectedRecordCount() {
        // Every option setter also appends to the second list, so this count includes limits and
        // flags as well as uid entries.
        return getSecondCount();
    }

    public final void addDontSendTheseInserts(List<String> uids) {
        if (null == uids) {
            return;
        } else if (uids.isEmpty()) {
            return;
        } else {
            for (int i = 0; i < uids.size(); ++i) {
                addFirstElement(DONT_SEND_THIS_INSERT);
                addSecondElement(uids.get(i));
            }
        }
    }

    public final void addDontSendThisInsert(String uid) {
        addFirstElement(DONT_SEND_THIS_INSERT);
        addSecondElement(uid);
    }

    public final int getMaxRecordCount() {
        // An absent key means no limit. For example, after addMaxReturnCount(50) this returns 50,
        // and without that call it returns Integer.MAX_VALUE.
        int idx = getSearchValue(MAX_RETURN_COUNT);
        if (idx == -1) {
            return Integer.MAX_VALUE;
        }
        return secondIntAt(idx);
    }

    public final int getMaxObjSize() {
        int idx = getSearchValue(MAX_OBJ_SIZE);
        if (idx == -1) {
            return Integer.MAX_VALUE;
        }
        return secondIntAt(idx);
    }

    public final int getSyncMaxObjSize() {
        int idx = getSearchValue(SYNC_MAX_OBJ_SIZE);
        if (idx == -1) {
            return Integer.MAX_VALUE;
        }
        return secondIntAt(idx);
    }

    public boolean hasMaxObjSize() {
        // Lets callers tell an absent limit apart from a stored value of Integer.MAX_VALUE, since
        // getMaxObjSize returns the same number for both.
        return getSearchValue(MAX_OBJ_SIZE) >= 0;
    }

    public boolean hasSyncMaxObjSize() {
        return getSearchValue(SYNC_MAX_OBJ_SIZE) >= 0;
    }

    public final int getMaxRecordSize() {
        int idx = getSearchValue(MAX_RETURN_SIZE);
        if (idx == -1) {
            return Integer.MAX_VALUE;
        }
        return secondIntAt(idx);
    }

    public final String getCategory() {
        // This key has no "!" prefix. The method returns null when no "Category" pair exists.
        int idx = getSearchValue("Category");
        return (idx == -1) ? null : secondStringAt(idx);
    }

    public final String getDevicesInSync(int deviceIdx) {
        int idx, devices_so_far;
        RawValue first_item;

        // Counts only pairs whose first element is the number -79 and returns the second string of
        // the deviceIdx-th match, counting from zero. For example, deviceIdx 1 returns the second
        // -79 entry, and null when there are fewer than two.
        int threecount = getBothCount();
        for (idx = devices_so_far = 0; idx < threecount; ++idx) {
            first_item = firstElementAt(idx);
            if (first_item.isNumber() && (-79 == first_item.toInt())) {
                if (devices_so_far++ == deviceIdx) {
                    return secondStringAt(idx);
                }
            }
        }
        return null; // not found
    }

    /**
     * Key string that marks each requested-field pair in lists 0 and 1.
     */
    static final String FIELD = "field";

    static final Collection<String> getFields(ActionObject ao) {
        Set<String> fields = new TreeSet<String>();
        // Reads lists 0 and 1 directly. The TreeSet sorts names and drops duplicates, and integer
        // values are mapped through ActionConversion.newToOldFieldID before they are added.
        for (int i = 0; i < ao.getCount(0); ++i) {
            if (FIELD.equals(ao.elementAt(0, i).toString())) {
                RawValue rv = ao.elementAt(1, i);
                if (rv.isInteger()) {
                    fields.add(ActionConversion.newToOldFieldID(rv.toInt()));
                } else {
                    fields.add(rv.toString());
                }
            }
        }
        return fields;
    }

    static final void setFields(ActionObject ao, Collection<String> fields) {
        // Appends one "field" pair per entry and does not clear earlier ones, so calling it twice
        // stores both sets. Integer entries are stored as ints and all others are cast to String.
        for (Iterator i = fields.iterator(); i.hasNext();) {
            ao.addElement(0, new RawValue(FIELD));
            Object o = i.next();
            if (o instanceof Integer) {
                ao.addElement(1, new RawValue(((Integer) o).intValue()));
            } else {
                ao.addElement(1, new RawValue((String) o));
            }
        }
    }

    public final Collection<String> getFields() {
        return getFields(getActionObject());
    }

    public final void setFields(Collection<String> fields) {
        setFields(getActionObject(), fields);
    }

    public final void setReturnOrderByMod() {
        addFirstElement(RETURN_ORDER_BY_MOD);
        // The value "T" is never checked, because getReturnOrderByMod looks only for the key.
        addSecondElement("T");
    }

    public final boolean getReturnOrderByMod() {
        // Scans the whole first list and returns true on the first matching key, whatever its
        // value.
        for (int i = 0; i < getCount(0); ++i) {
            if (RETURN_ORDER_BY_MOD.equals(firstStringAt(i))) {
                return true;
            }
        }
        return false;
    }

    public final void setReturnAllFields() {
        addFirstElement(RETURN_ALL_FIELDS);
        // The value is left empty, because getReturnAllFields looks only for the key.
        addSecondElement("");
    }

    public final boolean getReturnAllFields() {
        for (int i = 0; i < getCount(0); ++i) {
            if (RETURN_ALL_FIELDS.equals(firstStringAt(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets a timeout.
     */
    public void setTimeout(int n) {
        addFirstElement(TIMEOUT);
        addSecondElement(n);
    }

    /**
     * @return 0 if not specified
     */
    public int getTimeout() {
        int idx = getSearchValue(TIMEOUT);
        // Any negative index means no timeout was set, so the method returns 0.
        return idx < 0 ? 0 : secondIntAt(idx);
    }
}
