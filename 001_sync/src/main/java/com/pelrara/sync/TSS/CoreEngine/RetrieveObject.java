/*
 * Base for objects that gather user records to send to one device for one account and then record
 * when each was sent. Subclasses add records and report counts. The defaults here reject or filter
 * nothing, set no size or time limit, allow up to Integer.MAX_VALUE records, and keep a
 * more-pending flag that can only be set. updateTimeSent walks the dates map and writes each
 * record's send time to the record mapping, inserting a mapping row when none exists.
 */
package com.pelrara.sync.TSS.CoreEngine;

import com.pelrara.sync.TSS.TSSDataTypes.DeviceID;
import com.pelrara.sync.TSS.TSSDataTypes.GUDRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSAccountID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.TypeData.UserRecord;
import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.InsertRecordMapping;
import com.pelrara.sync.db.queries.SelectFolderGudRecIDAndTypeByGudRecID;
import com.pelrara.sync.db.queries.UpdateRecordMappingTimeSent;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.DBConnectionsAllUsedException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class RetrieveObject {
    protected final TSSAccountID account;
    protected final DeviceID device;
    /**
     * Keyed by record id; each value must be an Object[] holding a TSSDate and a byte[], or the
     * casts in updateTimeSent fail.
     */
    protected Map<GUDRecordID, Object> dates = new HashMap();
    protected boolean morePending;

    public RetrieveObject(TSSAccountID acc, DeviceID dev) {
        this.account = acc;
        this.device = dev;
    }

    public abstract boolean addUserRec(UserRecord userRecord);

    /**
     * Each call returns a new empty set; subclasses that reject or filter records override these.
     */
    public Set<String> getRejectedUpdateRecords() {
        return new HashSet();
    }

    public Set<String> getRejectedInsertRecords() {
        return new HashSet();
    }

    public Set<String> getFilteredUpdateRecords() {
        return new HashSet();
    }

    public Set<String> getFilteredInsertRecords() {
        return new HashSet();
    }

    public abstract int getCount();

    public int getCountThatPassedFilters() {
        return this.getCount();
    }

    public boolean exceededMaxSize() {
        return false;
    }

    public int getMaxRecordCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Nothing here clears the flag, so once set it stays set for this object.
     */
    public void setMorePending() {
        this.morePending = true;
    }

    public boolean hasMorePending() {
        return this.morePending;
    }

    protected void updateTimeSent() {
        try {
            for (Map.Entry<GUDRecordID, Object> e : this.dates.entrySet()) {
                long gudid = e.getKey().getValue();
                // each value holds { TSSDate timeSent, byte[] truncateRemember }
                Object[] row = (Object[])e.getValue();
                long time = ((TSSDate)row[0]).getTime();
                byte[] truncateRemember = (byte[])row[1];
                int count = UpdateRecordMappingTimeSent.execute(time, truncateRemember, this.account.getValue(), gudid, this.device.getValue());
                // One account, record and device combination matches at most one mapping row.
                Assertion.t(count <= 1, "UpdateRecordMappingTimeSent count=" + count);
                // No row updated means there is no mapping yet, so one is inserted with the send
                // time; the type field and folder are taken from the record's stored row when one
                // is found.
                if (count == 0) {
                    SelectFolderGudRecIDAndTypeByGudRecID.ResultRow rr = SelectFolderGudRecIDAndTypeByGudRecID.getOneRow(this.account.getValue(), gudid);
                    if (rr != null) {
                        InsertRecordMapping.execute(this.account.getValue(), gudid, this.device.getValue(), null, 0L, time, null, 2, rr.tsTypeFieldId, rr.tsFolderGudRecordId);
                    } else {
                        if (XLog.isLoggable(XLog.WARNING)) {
                            XLog.zIMPLwarning("com.pelrara.sync.TSS.CoreEngine", "RetrieveObject", "updateTimeSent", 137, 0, "No corresponding gud record for item: " + gudid);
                        }

                        // Without a stored record, zero is used for both the type field and the
                        // folder.
                        InsertRecordMapping.execute(this.account.getValue(), gudid, this.device.getValue(), null, 0L, time, null, 2, 0L, 0L);
                    }
                }
            }
        } catch (DBConnectionsAllUsedException e) {
            if (XLog.isLoggable(XLog.INFO)) {
                XLog.zIMPLinfo("com.pelrara.sync.TSS.CoreEngine", "RetrieveObject", "updateTimeSent", 146, 0, e);
            }
        } catch (PersistenceException e) {
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.TSS.CoreEngine", "RetrieveObject", "updateTimeSent", 150, 0, e);
            }
        }

    }

    public boolean exceededTimeLimit(DeviceType dt) {
        return false;
    }

    public void setStartTime(long start) {
    }
}
