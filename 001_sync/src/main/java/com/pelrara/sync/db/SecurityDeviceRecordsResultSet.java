/*
 * Holds one device's security detail row as public, directly assigned fields, renders them as text
 * and makes copies of itself. The class is abstract and has no query or mapping code of its own.
 * copy() casts its clone to SelectDeviceSecurityDetailRecord.ResultRow, so it expects to run on an
 * instance of that subclass. toString() reads every field back in a fixed order, one per line.
 */
package com.pelrara.sync.db;

import com.pelrara.sync.db.queries.SelectDeviceSecurityDetailRecord;

import java.sql.Timestamp;

/**
 * This class is used for retrieving specific security records
 */
public abstract class SecurityDeviceRecordsResultSet implements Cloneable {
    /**
     * Numeric fields are primitives, so a value never set reads as 0 rather than null, and copy()
     * duplicates them outright. String fields default to null and print as the text null.
     */
    public long account_id;
    /**
     * appFlags and appFlagsFailed are int here, while the matching fields in
     * SecurityRecordsResultSet are short. Moving a value from here to there needs a narrowing
     * cast.
     */
    public int appFlags;
    public int appFlagsFailed;
    /**
     * approvalDate, like the other long time values here, carries no unit or zone in this class;
     * only registration_time and mod_time use Timestamp.
     */
    public long approvalDate;
    public String approvalFlag;
    public String approverID;
    public String asLimited;
    public String                      autoAppWipe;
    public String                      banned;
    public String                      devCSCEncrypt;
    public String                      devCencryption;
    public String                      devCerrCode;
    public String                      devCinactivity;
    public String                      devCinactivityV;
    public String                      devCpwEnable;
    public String                      devCpwLen;
    public String                      devCpwLenV;
    public String                      devCpwSternV;
    public String                      devCpwStren;
    public String                      devCwipeLocal;
    public String devPApprovalEnable;
    public String devPApprovalNumber;
    public String devPSCEAction;
    public String devPSCEncrypt;
    public String devPapplEncryption;
    public String                      devPbanCamera;
    public String                      devPbanCameraAction;
    public String                      devPbanUnsecure;
    public String                      devPbanUnsecureAction;
    public String                      devPencryption;
    public String                      devPinactivity;
    public String                      devPmaxAtt;
    public String devPpwAction;
    public String                      devPpwComplex;
    public String                      devPpwComplexNum;
    public String                      devPpwConsecNum;
    public String                      devPpwEnable;
    public String                      devPpwExpiration;
    public String                      devPpwHistory;
    public String                      devPpwInaction;
    public String                      devPpwLen;
    public String                      devPpwMaxRepeatedChar;
    public String                      devPpwReqAlphanumeric;
    public String                      devPpwReqUpperLower;
    public String                      devPpwType;
    public String                      devPpwTaction;
    public String                      devPwipeEnable;
    public String                      devPwipeLocal;
    public long device_conn_time;
    public String device_level;
    public String device_provider;
    public String device_type;
    public String deviceid;
    public int failedReasonCode;
    public long lastSyncTime;
    public String notificationType;
    public String secPolicyLevel;
    public String securityPending;
    public String smsAddress;
    public String username;
    public String email;
    public long wipeConfirmed;
    public long wipeRequested;
    public String wipeSupported;
    public String                      devPExternalDomain;
    public String                      extEmailSupported;
    /**
     * policy_compliance and access_status are int, so unlike the String fields around them they
     * can't be absent; an unfilled row shows 0.
     */
    public int policy_compliance;
    public int access_status;
    public String device_wipe_options;
    public String wipe_request_status;
    public String                      devCdeviceEncrypted;
    public String                      devCcomplexPwSupport;
    public String                      devCdeviceEncryptionSupport;
    public String                      devCBanCameraSupport;
    public String devPAppLevelPw;
    public String devPdisableLocalPwStorage;
    public String devPdisableCopyToClipboard;
    public String devPdisableExportAttachments;
    public String                      applLevelPwSupport;
    public String devPAppLevelPwTimeout;
    public String devPappLevelPwWipeEnable;
    public String devPappLevelPwWipeCount;
    public String devPAppLevelPwStrength;
    public String devPAppLevelPwLen;
    public String devPAppLevelPwExpiration;
    public String devPAppLevelPwHistory;
    public String devPAppLevelPwComplex;
        
    /**
     * registration_time and mod_time refer to mutable Timestamp objects. The shallow clone in
     * copy() shares those same objects, so calling setTime on one copy changes the other.
     */
    public Timestamp registration_time;
    public Timestamp mod_time;
    public int deletion_state;

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Builds one name=value line per field by concatenation, with no trailing newline after
        // deletion_state. The later block puts \n before each entry instead of after, which gives
        // the same layout. It lists devPAppLevelPwHistory before devPAppLevelPwExpiration, the
        // reverse of their declaration order. String values are printed unescaped, so anyone
        // parsing this text should split on \n and then on the first =.
        return 
        "account_id=" + account_id + "\n" + 
        "appFlags=" + appFlags + "\n" + 
        "appFlagsFailed=" + appFlagsFailed + "\n" + 
        "approvalDate=" + approvalDate + "\n" + 
        "approvalFlag=" + approvalFlag + "\n" + 
        "approverID=" + approverID + "\n" + 
        "asLimited=" + asLimited + "\n" + 
        "autoAppWipe=" + autoAppWipe + "\n" + 
        "banned=" + banned + "\n" + 
        "devCSCEncrypt=" + devCSCEncrypt + "\n" + 
        "devCencryption=" + devCencryption + "\n" + 
        "devCerrCode=" + devCerrCode + "\n" + 
        "devCinactivity=" + devCinactivity + "\n" + 
        "devCinactivityV=" + devCinactivityV + "\n" + 
        "devCpwEnable=" + devCpwEnable + "\n" + 
        "devCpwLen=" + devCpwLen + "\n" + 
        "devCpwLenV=" + devCpwLenV + "\n" + 
        "devCpwSternV=" + devCpwSternV + "\n" + 
        "devCpwStren=" + devCpwStren + "\n" + 
        "devCwipeLocal=" + devCwipeLocal + "\n" + 
        "devPApprovalEnable=" + devPApprovalEnable + "\n" + 
        "devPApprovalNumber=" + devPApprovalNumber + "\n" + 
        "devPSCEAction=" + devPSCEAction + "\n" + 
        "devPSCEncrypt=" + devPSCEncrypt + "\n" + 
        "devPapplEncryption=" + devPapplEncryption + "\n" + 
        "devPbanCamera=" + devPbanCamera + "\n" + 
        "devPbanCameraAction=" + devPbanCameraAction + "\n" + 
        "devPbanUnsecure=" + devPbanUnsecure + "\n" + 
        "devPbanUnsecureAction=" + devPbanUnsecureAction + "\n" + 
        "devPencryption=" + devPencryption + "\n" + 
        "devPinactivity=" + devPinactivity + "\n" + 
        "devPmaxAtt=" + devPmaxAtt + "\n" + 
        "devPpwAction=" + devPpwAction + "\n" + 
        "devPpwComplex=" + devPpwComplex + "\n" + 
        "devPpwComplexNum=" + devPpwComplexNum + "\n" + 
        "devPpwConsecNum=" + devPpwConsecNum + "\n" + 
        "devPpwEnable=" + devPpwEnable + "\n" + 
        "devPpwExpiration=" + devPpwExpiration + "\n" + 
        "devPpwHistory=" + devPpwHistory + "\n" + 
        "devPpwInaction=" + devPpwInaction + "\n" + 
        "devPpwLen=" + devPpwLen + "\n" + 
        "devPpwMaxRepeatedChar=" + devPpwMaxRepeatedChar + "\n" + 
        "devPpwReqAlphanumeric=" + devPpwReqAlphanumeric + "\n" + 
        "devPpwReqUpperLower=" + devPpwReqUpperLower + "\n" + 
        "devPpwType=" + devPpwType + "\n" + 
        "devPpwTaction=" + devPpwTaction + "\n" + 
        "devPwipeEnable=" + devPwipeEnable + "\n" + 
        "devPwipeLocal=" + devPwipeLocal + "\n" + 
        "device_conn_time=" + device_conn_time + "\n" + 
        "device_level=" + device_level + "\n" + 
        "device_provider=" + device_provider + "\n" + 
        "device_type=" + device_type + "\n" + 
        "deviceid=" + deviceid + "\n" + 
        "failedReasonCode=" + failedReasonCode + "\n" + 
        "lastSyncTime=" + lastSyncTime + "\n" + 
        "notificationType=" + notificationType + "\n" + 
        "secPolicyLevel=" + secPolicyLevel + "\n" + 
        "securityPending=" + securityPending + "\n" + 
        "smsAddress=" + smsAddress + "\n" + 
        "username=" + username + "\n" + 
        "email=" + email + "\n" + 
        "wipeConfirmed=" + wipeConfirmed + "\n" + 
        "wipeRequested=" + wipeRequested + "\n" + 
        "wipeSupported=" + wipeSupported + "\n" + 
        "devPExternalDomain=" + devPExternalDomain + "\n" + 
        "extEmailSupported=" + extEmailSupported + "\n" + 
        "policy_compliance=" + policy_compliance + "\n" + 
        "access_status=" + access_status + "\n" + 
        "device_wipe_options=" + device_wipe_options + "\n" + 
        "wipe_request_status=" + wipe_request_status + 
                
        "\ndevCdeviceEncrypted=" + devCdeviceEncrypted + 
        "\ndevCcomplexPwSupport=" + devCcomplexPwSupport +
        "\ndevCdeviceEncryptionSupport=" + devCdeviceEncryptionSupport +
        "\ndevCBanCameraSupport=" + devCBanCameraSupport +
        "\ndevPAppLevelPw=" + devPAppLevelPw +
        "\ndevPdisableLocalPwStorage=" + devPdisableLocalPwStorage + 
        "\ndevPdisableCopyToClipboard=" + devPdisableCopyToClipboard + 
        "\ndevPdisableExportAttachments=" + devPdisableExportAttachments + 
        "\napplLevelPwSupport=" + applLevelPwSupport +
        "\ndevPAppLevelPwTimeout=" + devPAppLevelPwTimeout +
        "\ndevPappLevelPwWipeEnable=" + devPappLevelPwWipeEnable + 
        "\ndevPappLevelPwWipeCount=" + devPappLevelPwWipeCount +
        "\ndevPAppLevelPwStrength=" + devPAppLevelPwStrength +
        "\ndevPAppLevelPwLen=" + devPAppLevelPwLen +
        "\ndevPAppLevelPwHistory=" + devPAppLevelPwHistory +
        "\ndevPAppLevelPwExpiration=" + devPAppLevelPwExpiration +
        "\ndevPAppLevelPwComplex=" + devPAppLevelPwComplex +
        
        "\nregistration_time=" + registration_time + "\n" +
        "mod_time=" + mod_time + "\n" + 
        "deletion_state=" + deletion_state;
    }
    /**
     * Returns a shallow copy made by Object.clone. Primitives and references are copied, but the
     * String and Timestamp objects themselves are shared, not duplicated.
     */
    public SelectDeviceSecurityDetailRecord.ResultRow copy() {
        try {
            // The cast assumes the runtime object is a SelectDeviceSecurityDetailRecord.ResultRow;
            // on any other subclass it throws ClassCastException rather than returning null.
            return (SelectDeviceSecurityDetailRecord.ResultRow) this.clone();
        }
        catch (CloneNotSupportedException x) {
            // Because the class implements Cloneable, Object.clone does not throw here unless a
            // subclass overrides clone to do so. In that case the caller gets null and must check
            // for it.
            return null;
        }
    }
}
