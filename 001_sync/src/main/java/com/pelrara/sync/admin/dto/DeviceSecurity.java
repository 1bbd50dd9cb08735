/*
 * Holds a device's approval, compliance, access and wipe settings as strings, on top of the state
 * inherited from Device. Getters turn a null field into an empty string, except the compliance
 * getter, which also turns an empty value into "0"; setters store values exactly as given.
 * hashCode, equals and toString all build on the Device state through super calls or inherited
 * fields, so the two classes must change together. equals and hashCode compare the raw fields, not
 * the defaulted getter values.
 */
package com.pelrara.sync.admin.dto;

public class DeviceSecurity extends Device
{
	/**
	 * Fixed serialization version; changing it stops instances serialized under the current value
	 * from being deserialized into this class.
	 */
	private static final long serialVersionUID = -8982831003565939024L;
	/**
	 * Fields are protected, so subclasses and classes in this package can read them directly and
	 * bypass the null-to-empty defaults; each stays null until its setter runs.
	 */
	protected String approvalDate;
	protected String approverID;
	protected String approvalFlag;
	protected String policy_compliance;
	protected String access_status;
	protected String device_wipe_options;
	protected String wipe_request_status;
	protected String wipeRequested;
	protected String smsAddress;
	protected String wipeSupported;
	protected String autoAppWipe;

	/**
	 * Null becomes "", so callers never see null here, but the field itself keeps null and equals
	 * still treats it as different from "".
	 */
	public String getApprovalDate() {
		return (approvalDate == null) ? "" : approvalDate;
	}
	public void setApprovalDate(String approval_date) {
		this.approvalDate = approval_date;
	}

	public String getApproverID() {
		return (approverID == null) ? "" : approverID;
	}
	public void setApproverID(String approver_id) {
		this.approverID = approver_id;
	}
	
	public String getApprovalFlag() {
		return (approvalFlag == null) ? "" : approvalFlag;
	}
	public void setApprovalFlag(String approvalFlag) {
		this.approvalFlag = approvalFlag;
	}
	
	// Defaults to "0" when unset or empty
	public String getPolicy_compliance() {
	    // Unlike the other getters, this one never returns an empty string: a stored "" also reads
	    // back as "0", while equals and hashCode still see the raw "".
	    if(policy_compliance == null || policy_compliance.isEmpty()) return "0";
	    return policy_compliance;
	}
	public void setPolicy_compliance(String policy_compliance){
	    // No check is made, so null or "" can be stored and only gets replaced when read through
	    // the getter.
	    this.policy_compliance=policy_compliance;
	}
	
	public String getAccess_status(){
	    return access_status == null?"":access_status;
	}
	public void setAccess_status(String access_status){
	    this.access_status=access_status;
	}
	
    public String getDevice_wipe_options() {
        return device_wipe_options == null ? "" : device_wipe_options;
    }
	public void setDevice_wipe_options(String device_wipe_options) {
        this.device_wipe_options = device_wipe_options;
    }
	public String getWipe_request_status() {
        return wipe_request_status == null ? "" : wipe_request_status;
    }
	public void setWipe_request_status(String wipe_request_status) {
        this.wipe_request_status = wipe_request_status;
    }
	
	public String getWipeRequested() {
		return (wipeRequested == null) ? "" : wipeRequested;
	}
	public void setWipeRequested(String wipeRequested) {
		this.wipeRequested = wipeRequested;
	}
	
	public String getSmsAddress() {
		return (smsAddress == null) ? "" : smsAddress;
	}
	public void setSmsAddress(String smsAddress) {
		this.smsAddress = smsAddress;
	}
	
	public String getWipeSupported() {
		return (wipeSupported == null) ? "" : wipeSupported;
	}
	public void setWipeSupported(String wipeSupported) {
		this.wipeSupported = wipeSupported;
	}
	
	public String getAutoAppWipe() {
		return (autoAppWipe == null) ? "" : autoAppWipe;
	}
	public void setAutoAppWipe(String autoAppWipe) {
		this.autoAppWipe = autoAppWipe;
	}

	@Override
	public int hashCode()
	{
		// Each field in turn is folded in as result = 31 * result + fieldHash, with null counting
		// as 0; e.g. if super gives 1 and only access_status is set with hash 5, that step yields
		// 36, and the next null field turns it into 31 * 36 = 1116.
		final int prime = 31;
		// Starting from Device's hash keeps hashCode in line with equals, which also requires
		// Device's equality to hold.
		int result = super.hashCode();
		result = prime * result +
				((access_status == null) ? 0 : access_status.hashCode());
		result = prime * result +
				((approverID == null) ? 0 : approverID.hashCode());
		result = prime * result +
				((approvalDate == null) ? 0 : approvalDate.hashCode());
		result = prime * result +
				((approvalFlag == null) ? 0 : approvalFlag.hashCode());
		result = prime
				* result
				+ ((device_wipe_options == null) ? 0 : device_wipe_options
						.hashCode());
		result = prime * result +
				((policy_compliance == null) ? 0 : policy_compliance.hashCode());
		result = prime * result +
				((smsAddress == null) ? 0 : smsAddress.hashCode());
		result = prime * result +
				((wipeRequested == null) ? 0 : wipeRequested.hashCode());
		result = prime
				* result
				+ ((wipe_request_status == null) ? 0 : wipe_request_status
						.hashCode());
		result = prime * result +
				((wipeSupported == null) ? 0 : wipeSupported.hashCode());
		result = prime * result +
				((autoAppWipe == null) ? 0 : autoAppWipe.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		// The Device comparison runs first; the instanceof test that follows guards the cast, so a
		// plain Device is never cast to this type.
		if (!super.equals(obj))
			return false;
		if (!(obj instanceof DeviceSecurity))
			return false;
		DeviceSecurity other = (DeviceSecurity) obj;
		// Each field is compared null-safely: both null counts as equal, one null as unequal, and
		// a null field differs from one holding "" even though both getters return "".
		if (access_status == null) {
			if (other.access_status != null)
				return false;
		} else if (!access_status.equals(other.access_status))
			return false;
		if (approvalFlag == null) {
			if (other.approvalFlag != null)
				return false;
		} else if (!approvalFlag.equals(other.approvalFlag))
			return false;
		if (approverID == null) {
			if (other.approverID != null)
				return false;
		} else if (!approverID.equals(other.approverID))
			return false;
		if (approvalDate == null) {
			if (other.approvalDate != null)
				return false;
		} else if (!approvalDate.equals(other.approvalDate))
			return false;
		if (device_wipe_options == null) {
			if (other.device_wipe_options != null)
				return false;
		} else if (!device_wipe_options.equals(other.device_wipe_options))
			return false;
		if (policy_compliance == null) {
			if (other.policy_compliance != null)
				return false;
		} else if (!policy_compliance.equals(other.policy_compliance))
			return false;
		if (smsAddress == null) {
			if (other.smsAddress != null)
				return false;
		} else if (!smsAddress.equals(other.smsAddress))
			return false;
		if (wipeRequested == null) {
			if (other.wipeRequested != null)
				return false;
		} else if (!wipeRequested.equals(other.wipeRequested))
			return false;
		if (wipe_request_status == null) {
			if (other.wipe_request_status != null)
				return false;
		} else if (!wipe_request_status.equals(other.wipe_request_status))
			return false;
		if (wipeSupported == null) {
			if (other.wipeSupported != null)
				return false;
		} else if (!wipeSupported.equals(other.wipeSupported))
			return false;
		if (autoAppWipe == null) {
			if (other.autoAppWipe != null)
				return false;
		} else if (!autoAppWipe.equals(other.autoAppWipe))
			return false;
		return true;
	}

	@Override
	public String toString()
	{
		// The 1024 capacity leaves room for the whole listing; raw fields are appended, so unset
		// ones print as "null" rather than the getter defaults.
		StringBuilder builder = new StringBuilder(1024);
		// Labels are fixed text and do not always match the field names; approvalFlag, for
		// instance, prints as approval_status.
		builder.append("DeviceSecurity [approval_status="); //$NON-NLS-1$
		builder.append(approvalFlag);
		builder.append(", approver_id="); //$NON-NLS-1$
		builder.append(approverID);
		builder.append(", approval_date="); //$NON-NLS-1$
		builder.append(approvalDate);
		builder.append(", policy_compliance="); //$NON-NLS-1$
		builder.append(policy_compliance);
		builder.append(", access_status="); //$NON-NLS-1$
		builder.append(access_status);
		builder.append(", device_wipe_options="); //$NON-NLS-1$
		builder.append(device_wipe_options);
		builder.append(", wipe_request_options="); //$NON-NLS-1$
		builder.append(wipe_request_status);
		builder.append(", wipeRequested="); //$NON-NLS-1$
		builder.append(wipeRequested);
		builder.append(", smsAddress="); //$NON-NLS-1$
		builder.append(smsAddress);
		// Inherited Device fields are read directly and placed between the security fields, so
		// null ones also print as "null".
		builder.append(", deviceid="); //$NON-NLS-1$
		builder.append(deviceid);
		builder.append(", notificationType="); //$NON-NLS-1$
		builder.append(notificationType);
		builder.append(", device_provider="); //$NON-NLS-1$
		builder.append(device_provider);
		builder.append(", lastSyncTime="); //$NON-NLS-1$
		builder.append(lastSyncTime);
		builder.append(", device_type="); //$NON-NLS-1$
		builder.append(device_type);
		builder.append(", device_level="); //$NON-NLS-1$
		builder.append(device_level);
		builder.append(", username="); //$NON-NLS-1$
		builder.append(username);
		builder.append(", email="); //$NON-NLS-1$
		builder.append(email);
		builder.append(", wipeSupported="); //$NON-NLS-1$
		builder.append(wipeSupported);
		builder.append(", autoAppWipe="); //$NON-NLS-1$
		builder.append(autoAppWipe);
		builder.append(']');
		return builder.toString();
	}
	
}
