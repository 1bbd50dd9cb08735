package com.pelrara.sync.admin.dto;

/**
 * Device Details API
 */
public class DeviceDBDetailsAPI extends DeviceAPI {

	private final DeviceDBDetails dbDetails;

	/**
	 * The same object is passed to the superclass as a Device and kept here for the detail
	 * getters.
	 */
	public DeviceDBDetailsAPI(DeviceDBDetails _dbDetails) {
		super(_dbDetails);
		// Stored with its own type so the detail getters need no cast.
		this.dbDetails = _dbDetails;
	}

	/**
	 * Device approval flag
	 */
	public String getApprovalflag() {
		return this.dbDetails.getApprovalFlag();
	}

	/**
	 * Do support auto application data wipe
	 */
	public String getAuto_appl_wipe() {
		return this.dbDetails.getAutoAppWipe();
	}

	/**
	 * Bitfield of security properties
	 */
	public String getSecurity_flags() {
		return this.dbDetails.getAppflags();
	}
	
	/**
	 * Security flags whose wipe failed
	 */
	public String getWipe_flags_failed() {
		return this.dbDetails.getAppflagsfailed();
	}
	
	/**
	 * Is this a restricted device for which certain security features are not allowed
	 */
	public String getLimited_security() {
		return this.dbDetails.getAslimited();
	}
	
	/**
	 * Is this device banned
	 */
	public String getBanned() {
		return this.dbDetails.getBanned();
	}
	
	/**
	 * Error code
	 */
	public String getDevice_security_error_code() {
		return this.dbDetails.getDevcerrcode();
	}

	/**
	 * Is this compliant with device inactivity policy
	 */
	public String getDevice_inactivity_compliance() {
		return this.dbDetails.getDevcinactivity();
	}
	
	/**
	 * Device inactivity threshold value
	 */
	public String getDevice_inactivity_value() {
		return this.dbDetails.getDevcinactivityv();
	}

	/**
	 * Is a password enforced for the device
	 */
	public String getDevice_password_compliance() {
		return this.dbDetails.getDevcpwenable();
	}

	/**
	 * Is the device compliant with password length/complexity policies
	 */
	public String getDevice_pw_strength_compliance() {
		return this.dbDetails.getDevcpwstren();
	}
	
	/**
	 * Password policy strength
	 */
	public String getDevice_pw_strength_value() {
		return this.dbDetails.getDevcpwstrenv();
	}

	/**
	 * Is the storage card encrypted
	 */
	public String getDevice_encrypt_compliance() {
		return this.dbDetails.getDevcscencrypt();
	}

	/**
	 * mobile device version
	 */
	public String getDevice_version() {
		return this.dbDetails.getDevcver();
	}

	/**
	 * Is the device enabled for remote wipe
	 */
	public String getDevice_wipe_compliance() {
		return this.dbDetails.getDevcwipeenable();
	}

	/**
	 * Device local wipe value
	 */
	public String getDevice_wipe_value() {
		return this.dbDetails.getDevcwipelocal();
	}
	
	/**
	 * Time of last connection
	 */
	public String getDeviceConnTime() {
		return this.dbDetails.getDeviceConnTime();
	}

	/**
	 * Ban unsecure device
	 */
	public String getBan_unsecure_device() {
		return this.dbDetails.getDevpbanunsecure();
	}
	
	/**
	 * Ban unsecure device action
	 */
	public String getBan_unsecure_device_action() {
		return this.dbDetails.getDevpbanunsecureaction();
	}

	/**
	 * Inactivity timeout
	 */
	public String getInactivity_timeout() {
		return this.dbDetails.getDevpinactivity();
	}
	
	/**
	 * Administrator set maximum attachment size
	 */
	public String getAdmin_max_attachment_size() {
		return this.dbDetails.getDevpmaxatt();
	}

	/**
	 * Password action
	 */
	public String getPassword_action() {
		return this.dbDetails.getDevppwaction();
	}

	/**
	 * Consecutive number of wrong passwords allowed by the administrator's policy
	 */
	public String getPassword_consecutive_number() {
		return this.dbDetails.getDevppwconsecnum();
	}
	
	/**
	 * password enforcement policy
	 */
	public String getPassword_policy() {
		return this.dbDetails.getDevppwenable();
	}

	/**
	 * Password expiration policy
	 */
	public String getPassword_expiration_policy() {
		return this.dbDetails.getDevppwexpiration();
	}
	
	/**
	 * Password history policy
	 */
	public String getPassword_history_policy() {
		return this.dbDetails.getDevppwhistory();
	}

	/**
	 * Password inactivity action
	 */
	public String getPassword_inactivity_action() {
		return this.dbDetails.getDevppwinaction();
	}

	/**
	 * Minimum password length
	 */
	public String getPassword_length_policy() {
		return this.dbDetails.getDevppwlen();
	}

	/**
	 * Maximum number of repeated characters in a row
	 */
	public String getPassword_repeat_char_policy() {
		return this.dbDetails.getDevppwmaxrepeatedchar();
	}
	
	/**
	 * Minimum number of alphanumeric characters
	 */
	public String getPassword_alphanumeric_policy() {
		return this.dbDetails.getDevppwreqalphanumeric();
	}

	/**
	 * Password include upper/lower case policy
	 */
	public String getPassword_case_policy() {
		return this.dbDetails.getDevppwrequpperlower();
	}
	
	/**
	 * Password type (simple or strong) action
	 */
	public String getPassword_type_action() {
		return this.dbDetails.getDevppwtaction();
	}

	/**
	 * Password type policy
	 */
	public String getPassword_type_policy() {
		return this.dbDetails.getDevppwtype();
	}

	/**
	 * Encrypt local storage card action
	 */
	public String getEncrypt_storagecard_action() {
		return this.dbDetails.getDevpsceaction();
	}

	/**
	 * Encrypt local storage card policy
	 */
	public String getEncrypt_storagecard_policy() {
		return this.dbDetails.getDevpscencrypt();
	}

	/**
	 * Wipe on wrong password policy
	 */
	public String getWrong_password_wipe_policy() {
		return this.dbDetails.getDevpwipeenable();
	}

	/**
	 * Administrator set number of consecutive wrong password count before wipe
	 */
	public String getWrong_password_wipe_count() {
		return this.dbDetails.getDevpwipelocal();
	}

	/**
	 * Ban use of camera policy
	 */
	public String getBan_camera_policy() {
		return this.dbDetails.getDevPbanCamera();
	}

	/**
	 * Encrypt whole device policy
	 */
	public String getDevice_encryption_policy() {
		return this.dbDetails.getDevPencryption();
	}

	/**
	 * Reason code for a failed wipe
	 */
	public String getWipe_reason_coode() {
		return this.dbDetails.getFailedreasoncode();
	}

	/**
	 * Security policy level
	 */
	public String getPolicy_level() {
		return this.dbDetails.getSecpolicylevel();
	}

	/**
	 * Is security pending for this device
	 */
	public String getSecurity_pending() {
		return this.dbDetails.getSecuritypending();
	}

	/**
	 * Device SMS Address
	 */
	public String getSms_address() {
		return this.dbDetails.getSmsaddress();
	}

	/**
	 * State of the user owning the device
	 */
	public String getUser_state() {
		return this.dbDetails.getUstate();
	}

	/**
	 * Whether wipe request is confirmed
	 */
	public String getWipe_confirmed() {
		return this.dbDetails.getWipeconfirmed();
	}

	/**
	 * Is there a pending wipe request
	 */
	public String getWipe_requested() {
		return this.dbDetails.getWiperequested();
	}

	/**
	 * Does the device support wipe
	 */
	public String getWipe_supported() {
		return this.dbDetails.getWipesupported();
	}
	
	/**
	 * Approver ID
	 */
	public String getApprover_id() {
		return this.dbDetails.getApproverID();
	}
	
	/**
	 * Approval Date
	 */
	public String getApproval_date() {
		return this.dbDetails.getApprovalDate();
	}
	
	/**
	 * Password complexity number policy
	 */
	public String getComplex_number_policy() {
		return this.dbDetails.getDevPpwComplexNum();
	}

	/**
	 * AS device encryption policy
	 */
	public String getAs_device_encryption_policy() {
		return this.dbDetails.getDevPapplEncryption();
	}

	/**
	 * Complexity Policy for the device
	 */
	public String getComplex_password_policy() {
		return this.dbDetails.getDevPpwComplex();
	}

	/**
	 * status of whether storage card is encrypted
	 */
	public String getDevice_storagecard_encrypt_compliance() {
		return this.dbDetails.getDevCencryption();  
	}

	/**
	 * External domain mail policy
	 */
	public String getExternal_domain_policy() {
		return this.dbDetails.getDevPExternalDomain();
	}
	
	/**
	 * Device external domain mail supported
	 */
	public String getDevice_external_domain_support() {
		return this.dbDetails.getExtEmailSupported();
	}
	
	/**
	 * Device camera ban action
	 */
	public String getBan_camera_action() {
		return this.dbDetails.getDevPbanCameraAction();
	}

	/**
	 * Reads the approval policy from the device details, not from a DeviceAccess object.
	 */
	public String getApproval_policy() {
		return this.dbDetails.getDevPApprovalEnable();
	}
	
	/**
	 * The count arrives as a String here, unlike the int in DeviceAccess.
	 */
	public String getApproval_count() {
		return this.dbDetails.getDevPApprovalNumber();
	}
 	
	/**
	 * These getters use capitalized words after "get", so their REST names differ in case from the
	 * rest.
	 */
	public String getApplication_Password_policy() {
		return this.dbDetails.getDevPAppLevelPw();
	}
	
	public String getApplication_Password_type() {
		return this.dbDetails.getDevPAppLevelPwType();
	}
	
	public String getApplication_Password_length_policy() {
		return this.dbDetails.getDevPAppLevelPwLen();		
	}
	
	public String getApplication_Password_expiration_policy() {
		return this.dbDetails.getDevPAppLevelPwExpiration();
	}
	
	public String getApplication_Password_history_policy() {
		return this.dbDetails.getDevPAppLevelPwHistory();
	}
	
	public String getApplication_Inactivity_timeout() { 
		return this.dbDetails.getDevPAppLevelPwTimeout();
	}
	
}
