/*
 * Holds one security record row as public fields, prints them one name=value per line, and copies
 * itself by shallow clone. The clone is cast to SelectSecurityRecordsAll.ResultRow, so copy()
 * expects an instance of that subclass.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SelectSecurityRecordsAll;

/**
 * This class is used for retrieving specific security records
 */
public abstract class SecurityRecordsResultSet implements Cloneable {
    public String userId;
    public String deviceId;
    public String smsAddress;
    public String nonce;
    /**
     * appFlags, appFlagsFailed, reasonCode and approvalFlag are short, so any wider value must be
     * narrowed into -32768 to 32767 before it is assigned.
     */
    public short appFlags;
    public long timeCreated;
    public long timeRequested;
    public long timeExecuted;
    public short appFlagsFailed;
    public short reasonCode; 
    public String requesterId;
    public short approvalFlag;
    public String approverID;
    public long approvalTime;

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return 
        "userId=" + userId + "\n" + 
        "deviceId=" + deviceId + "\n" + 
        "smsAddress=" + smsAddress + "\n" + 
        "nonce=" + nonce + "\n" + 
        "appFlags=" + appFlags + "\n" + 
        "timeCreated=" + timeCreated + "\n" + 
        "timeRequested=" + timeRequested + "\n" + 
        "timeExecuted=" + timeExecuted + "\n" + 
        "appFlagsFailed=" + appFlagsFailed + "\n" + 
        "reasonCode=" + reasonCode + "\n" + 
        "requesterId=" + requesterId + "\n" + 
        "approvalFlag=" + approvalFlag + "\n" + 
        "approverID=" + approverID + "\n" + 
        "approvalTime=" + approvalTime;         
    }
    public SelectSecurityRecordsAll.ResultRow copy() {
        try {
            return (SelectSecurityRecordsAll.ResultRow) this.clone();
        }
        catch (CloneNotSupportedException x) {
            // Reached only if an overriding clone throws, since the class implements Cloneable;
            // callers then get null.
            return null;
        }
    }
}
