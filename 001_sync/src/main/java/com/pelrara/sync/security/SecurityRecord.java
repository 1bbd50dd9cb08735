package com.pelrara.sync.security;

import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.push.ChangeFlags;
import com.pelrara.sync.push.IUserDevice;
import com.pelrara.sync.util.ISyncConstants;

import java.util.Date;
import java.util.Locale;

/**
 * This class contains data that is tracked for each security command 
 * that is sent to a device by an administrator.<br>
 * <br>The methods of this class do not use checked exceptions.<br>
 * <br>This class is cloneable.
 */
public class SecurityRecord implements IUserDevice, Cloneable {
    /** Max length of nonce. */
    private static final int MAX_NONCE_LENGTH = 60;
    
    /** User Id. */
    private String userID = null;
    /** Device Name. */
    private String deviceName = null;
    
    /** SMS Address of the device. */
    private String smsAddress = null;
    
    /** Administrator ID that requested the change. */
    private String requesterID = null;
    
    /** A unique ID for the security request. */
    private String nonce = null;
    
    /** The change flags identifying the requested security rule. */
    private byte appFlags = 0;
    
    /** The change flags returned by the device with in the security response indicating failures. */
    private byte appFlagsFailed = 0;
    
    /** The reason codes returned by the device with in the security response indicating failures. */
    private byte reasonCode = 0;
    
    /** Time of creation of the SecurityRecord. */
    private long timeCreated = System.currentTimeMillis(); // Set the creation time as default
    /** Time the request was actually sent to the device. */
    private long timeRequested = 0;
    /** Time that the security response came back from the device. */
    private long timeExecuted = 0;
    
    /** Administrator ID who approved or denied the request. */
    private String approverID = null;
    /** State of approval - see {@link DeviceApproval}. */
    private byte approvalFlag = 0;
    
    /** Time the last approval state was set. */
    private long approvalTime = 0;

    /** Flag indicating if user was blocked by corresponding 'mam_required' policy setting. */
    private boolean blockedByMamRequired = false;

    /**
     * Default constructor.
     * 
     */
    public SecurityRecord() {        
    }
    
    /**
     * Constructor.
     * 
     * @param _userID
     * @param _devName
     * @param _smsAddress
     * @param _nonce
     */
    public SecurityRecord(String _userID, String _devName, String _smsAddress, String _nonce) {
        userID = _userID;
        deviceName = _devName;
        smsAddress = _smsAddress;
        // The constructor goes through setNonce rather than assigning the field, so the length
        // limit also applies to nonces passed in here; setNonce is final so a subclass cannot
        // bypass it during construction.
        setNonce(_nonce);
    }
        
    @Override
    public SecurityRecord clone() {
    	// Starts as null so that the catch path has a defined value to return.
    	SecurityRecord copy = null;
        try {
            // Object.clone gives a shallow field copy; every field is a primitive or an immutable
            // String, so the copy shares no mutable state with this record.
            copy = (SecurityRecord) super.clone();
          } catch(CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone should not throw here; if it ever
            // does, the error is logged and the method returns null rather than throwing.
            if (XLog.isLoggable(XLog.SEVERE)) {
                XLog.zIMPLerror("com.pelrara.sync.security", "SecurityRecord", "clone", 74, 0, e);
            }
          }
        // Callers must allow for a null result from the catch path above.
        return copy;
    }

    @Override
    public String getUserID() {
        return userID;
    }

    @Override
    public void setUserID(String _userID){
    	userID = _userID;
    }

    @Override
    public String getDeviceName() {
        return deviceName;
    }

    @Override
    public void setDeviceName(String _devName){
    	deviceName = _devName;
    }

    /**
     * Get the SMS address of the device.
     * @return SMS address
     */
    public String getSmsAddress() {
        return smsAddress;
    }

    /**
     * Set the SMS address of the device.
     * @param _smsAddress
     */
    public void setSmsAddress(String _smsAddress){
    	smsAddress = _smsAddress;
    }

    /**
     * Returns Requester ID.
     * 
     * @return Requester ID.
     */
    public String getRequesterID() {
        return requesterID;
    }

    public void setRequesterID(String _requesterID){
    	requesterID = _requesterID;
    }

    /**
     * Returns the nonce.
     * 
     * @return Nonce
     * 
     */
    public String getNonce() {
        return nonce;
    }

    /**
     * Sets the nonce.<br>
     * If <b>nonce</b> is not null and its length is more than 60 characters,
     * then it is truncated to 60 characters.
     * 
     * @param _nonce - Nonce
     * 
     */
    public final void setNonce(String _nonce) {
        // A null nonce is stored as given; only strings longer than MAX_NONCE_LENGTH are cut, so a
        // 75-character nonce keeps its first 60 characters and one of exactly 60 is kept whole.
        if (null == _nonce || MAX_NONCE_LENGTH >= _nonce.length()) {
            nonce = _nonce;
        } else {
            nonce = _nonce.substring(0, MAX_NONCE_LENGTH);
        }
    }
    
    /**
     * Get the code of the security change to apply.
     * @return change flags
     */
    public byte getAppFlags() {
        return appFlags;
    }
    
    /**
     * Get the code of the security change that was not applied by the device.
     * @return failed change flags
     */
    public byte getAppFlagsFailed() {
        return appFlagsFailed;
    }
    
    /**
     * Returns reason code.
     * 
     * @return Reason Code
     * 
     */
    public byte getReasonCode() {
        return reasonCode;
    }

    public void setAppFlags(byte _appFlags){
    	appFlags = _appFlags;
    }

    /**
     * @param _appFlagsFailed
     */
    public void setAppFlagsFailed(byte _appFlagsFailed) {
        appFlagsFailed = _appFlagsFailed;
    }

    /**
     * @param _reasonCode
     */
    public void setReasonCode(byte _reasonCode) {
        reasonCode = _reasonCode;
    }
    
    /**
     * Get time the security request was created.
     * @return creation time
     */
    public long getTimeCreated() {
        return timeCreated;
    }
    
    /**
     * 
     * @param _timeCreated
     */
    public void setTimeCreated(long _timeCreated) {
        timeCreated = _timeCreated;
    }
        
    /**
     * Get time the security request was sent to the device.
     * @return request time
     */
    public long getTimeRequested() {
        return timeRequested;
    }
    
    /**
     * @param _timeRequested
     */
    public void setTimeRequested(long _timeRequested) {
        timeRequested = _timeRequested;
    }
    
    /**
     * Get time that the execution results were reported.
     * @return execution time
     */
    public long getTimeExecuted() {
        return timeExecuted;
    }
    
    /**
     * @param _timeExecuted time that the execution results were reported
     */
    public void setTimeExecuted(long _timeExecuted) {
        timeExecuted = _timeExecuted;
    }

    /**
     * See {@link DeviceApproval} for valid IDENTs.
     * @return bit flag identifing the approval state 
     */
    public byte getApprovalFlag() {
        return approvalFlag;
    }

    /**
     * See {@link DeviceApproval} for valid IDENTs.
     * @param _approvalFlag bit flag identifing the approval state of this device
     */    
    public void setApprovalFlag(byte _approvalFlag) {
    	approvalFlag = _approvalFlag;
    }

    /**
     * Returns approverID.
     *
     * @return Approver ID.
     */
    public String getApproverID() {
    	return approverID;
    }
	
    /**
     * Sets approverID.
     *
     * @param _approverID ID of the administrator who approved the request
     */
    public void setApproverID(String _approverID) {
        approverID = _approverID;
    }
	
    /**
     * When the last approval state was set.
     *
     * @return if non-zero, the date and time the last approval state was set
     */
    public long getApprovalTime() {
    	return approvalTime;
    }
	
    /**
     * Sets approvalTime.
     *
     * @param _approvalTime time of approval.
     */
    public void setApprovalTime(long _approvalTime) {
    	approvalTime = _approvalTime;
    }


    @Override
    public String toString() {
            // The default string form is the multi-line one.
            return toString(false);
    }

    /*
     * This method allows getting a string representation 
     * of this object as a single line of text.
     */
    public String toString(boolean isOneLine) {
        // Note: StringBuilder is not synchronized, but in this case its thread safe
        StringBuilder sb = new StringBuilder(512);
        sb.append("User ID = "); sb.append(userID); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        sb.append("Device ID = "); sb.append(deviceName); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        // Optional text fields are omitted when null rather than printed as "null"; userID and
        // deviceName are appended even when null.
        if (null != smsAddress) {
            sb.append("SMS Address = "); sb.append(smsAddress); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        }
        if (null != nonce) {
            sb.append("Nonce = "); sb.append(nonce); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        }
        // Zero means the time was never set; timeCreated defaults to the construction time, so it
        // is normally printed unless reset to zero.
        if (timeCreated > 0) {
            sb.append("Time Created = "); sb.append(new Date(timeCreated)); addToStringValueEnd(sb, isOneLine); //NLS_OFF
        }
        if (timeRequested > 0) {
            sb.append("Time Requested = "); sb.append(new Date(timeRequested)); addToStringValueEnd(sb, isOneLine); //NLS_OFF
        }
        if (timeExecuted > 0) {
            sb.append("Time Executed = "); sb.append(new Date(timeExecuted)); addToStringValueEnd(sb, isOneLine); //NLS_OFF
        }
        // Flags are always printed, even when zero, so this entry is one of those that guarantee a
        // trailing delimiter for the strip step below.
        sb.append("Flags = "); sb.append(ChangeFlags.getFlagsInHumanText((byte) 64, appFlags, Locale.ENGLISH)); addToStringValueEnd(sb, isOneLine); //NLS_OFF
        // Failed flags and the reason code are printed only together and only when some flag
        // failed; a reason code set while appFlagsFailed is zero does not appear.
        if (0 != appFlagsFailed) {
            sb.append("Flags Failed = "); sb.append(ChangeFlags.getFlagsInHumanText((byte) 64, appFlagsFailed, Locale.ENGLISH)); addToStringValueEnd(sb, isOneLine);//NLS_OFF
            sb.append("Reason Code = "); sb.append(reasonCode); addToStringValueEnd(sb, isOneLine); //NLS_OFF
        }
        // The approval state is always printed, including the zero default.
        sb.append("Approval State = "); sb.append(DeviceApproval.getHumanReadableApprovalState(approvalFlag)); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        if (null != approverID) {
        	sb.append("Approver ID = "); sb.append(approverID); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        }
        // An approval time of zero means no approval state has been set yet, so it is skipped.
        if (approvalTime > 0) {
        	sb.append("Approval Time = "); sb.append(new Date(approvalTime)); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        }
        // Printed unconditionally, so false is shown explicitly.
        sb.append("Blocked By MamRequired = "); sb.append(blockedByMamRequired); addToStringValueEnd(sb, isOneLine);//NLS_OFF
        
        // Get rid of the extra delim at the very end
        if (isOneLine) {
            // One-line output ends every entry with "; ", so two characters are dropped; at least
            // the flags and approval entries are always written, so the builder is never shorter
            // than the delimiter.
            return sb.substring(0, sb.length() - 2); // Strip last delim ('; ')
        }
        // Multi-line output drops only the final character of the last line break; if CRLF is two
        // characters, a trailing carriage return or line feed is left behind.
        return sb.substring(0, sb.length() - 1);
    }
    
    /**
     * This method is intended for use with the {@link #toString(boolean)} method to allow utilizing its
     * functionality, which currently toggles between single line text and multiple line text.
     * @param sb StringBuilder to append the value to
     * @param isOneLine true = value end is a single line, false = value end is on multiple lines
     */
    private void addToStringValueEnd(StringBuilder sb, boolean isOneLine) {
        if (isOneLine) {
           // The strip step in toString removes exactly these two characters, so changing this
           // delimiter requires changing that length too.
           sb.append("; "); // End each entry with a delimiter and a space
        }
        else {
            // toString assumes this ending is one character long when it strips the last one.
            sb.append(ISyncConstants.CRLF);
        }
    }

    @Override
    public void updateUserName(String oldUserName, String newUserName) {
        // The log call is guarded so the message strings are not built unless finest logging is
        // enabled.
        if (XLog.isLoggable(XLog.FINEST)) {
            XLog.zIMPLentering("com.pelrara.sync.security", "SecurityRecord", "updateUserName", 460, //NLS_OFF
                    0, "CurrentUserName=" + getUserID(), "OldUserName=" + oldUserName, "NewUserName=" + newUserName);//NLS_OFF
        }

        // Only the user ID is replaced; the old name is used only for logging and is not checked
        // against the current value.
        setUserID(newUserName);
    }

    /** 
     * Get value for mam_required attribute settings
     */
    public boolean isBlockedByMamRequired() {
        return blockedByMamRequired;
    }

    /** 
     * Set value for mam_required attribute settings
     */
    public void setBlockedByMamRequired(boolean mamRequired) {
        blockedByMamRequired = mamRequired;
    }
    
}
