/*
 * Holds a device's security policy settings on top of the Device base type, keeping each setting
 * as its own three-slot String array. Each field starts with a fresh default array of empty
 * strings, some with "-" in the later slots. Each field is read and replaced whole through a
 * getter/setter pair that passes the array reference straight through. hashCode and equals first
 * defer to Device and then fold in all thirty arrays element by element. toString lists the same
 * thirty arrays but leaves out the Device fields.
 */
package com.pelrara.sync.admin.dto;

import java.util.Arrays;

/**
 * This DeviceSecurityDetail extended from Device. It add more device specification policy or
 * container wise policy attribute wise. i.e set the MDM Policy details of a user
 * 
 */
public class DeviceSecurityDetail extends Device {
	
	/**
	 * Java serialization compares this fixed value when reading an object back, so changing it
	 * makes previously written instances unreadable, while adding or removing fields with it
	 * unchanged does not.
	 */
	private static final long serialVersionUID = -4923957953690304156L;
	/**
	 * Each instance gets its own fresh three-element default array, because the initializer runs
	 * per object, so two new instances never share these arrays. Nothing here enforces the length
	 * of three: setters accept arrays of any length, and equals, hashCode and toString work with
	 * whatever length is stored.
	 */
	private String[] dev_password = {"", "", ""}; 
	private String[] pwd_type = {"", "", ""}; 
	private String[] pwd_min_length = {"", "", ""}; 
	/**
	 * The "-" in the third slot changes the default hash. For example, Arrays.hashCode of {"", "",
	 * "-"} is ((1*31+0)*31+0)*31+45 = 29836, against 29791 for an all-empty array, since
	 * "".hashCode() is 0 and "-".hashCode() is 45.
	 */
	private String[] req_alphanumeric = {"", "", "-"}; 
	private String[] max_repeatedchar = {"", "", "-"};
	private String[] no_adjacent_nums = {"", "", "-"};
	private String[] pwd_upper_lower = {"","", "-"};
	private String[] min_complex_num = {"","", "-"};
	private String[] prohibit_sequences = {"","", "-"};
	private String[] pwd_expiration ={"","", "-"};
	private String[] pwd_history_count = {"","", "-"};
	private String[] prohibit_unencrypted_devices = {"","", "-"};
	private String[] prohibit_unencrypted_devices_other = {"","", "-"};
	private String[] auto_lock_period = {"","", "-"};
	/**
	 * Like dev_password, pwd_type, pwd_min_length, wipe_enable, appl_level_pw_type and
	 * appl_level_wipe, this default has no "-" in any slot, so its three slots all start as empty
	 * strings.
	 */
	private String[] max_inactivity_timeout = {"","", ""};
	private String[] disable_camera = {"","", "-"};
	private String[] storage_card_encryption = {"","", "-"};
	private String[] ban_device = {"","", "-"};
	private String[] wipe_enable = {"","", ""};
	private String[] external_domain_mail = {"","", "-"};
	private String[] disable_clipboard = {"","", "-"};
	private String[] disable_local_pw_storage = {"","", "-"};
	private String[] disable_export_attach = {"","", "-"};
	private String[] appl_level_pw = {"","", "-"};
	private String[] appl_level_pw_type = {"","", ""};
	private String[] appl_level_wipe = {"","", ""};
	private String[] appl_level_inactivity = {"","", "-"};
	/**
	 * This field and the next two are the only ones whose default has "-" in both the second and
	 * third slots. Arrays.hashCode gives 1 → 31 → 1006 → 31231 for {"", "-", "-"}.
	 */
	private String[] appl_level_pwd_min_length = {"","-", "-"};
	private String[] appl_level_pwd_expiration = {"","-", "-"};
	private String[] appl_level_pwd_history_count = {"","-", "-"};
	
	/**
	 * @return the dev_password
	 */
	public String[] getDev_password() {
		// Returns the stored array itself, not a copy. Writing into the returned array changes
		// this object's state, including its hashCode and equals results, which matters if the
		// object is already a key in a hash-based collection.
		return dev_password;
	}
	/**
	 * @param devPassword the dev_password to set
	 */
	public void setDev_password(String[] devPassword) {
		// Keeps the caller's array by reference, so later writes by the caller show through this
		// object. A null is stored as is; then Arrays.hashCode contributes 0, Arrays.equals
		// matches only another null, and Arrays.toString prints "null".
		dev_password = devPassword;
	}
	/**
	 * @return the pwd_type
	 */
	public String[] getPwd_type() {
		return pwd_type;
	}
	/**
	 * @param pwdType the pwd_type to set
	 */
	public void setPwd_type(String[] pwdType) {
		pwd_type = pwdType;
	}
	/**
	 * @return the pwd_min_length
	 */
	public String[] getPwd_min_length() {
		return pwd_min_length;
	}
	/**
	 * @param pwdMinLength the pwd_min_length to set
	 */
	public void setPwd_min_length(String[] pwdMinLength) {
		pwd_min_length = pwdMinLength;
	}
	/**
	 * @return the req_alphanumeric
	 */
	public String[] getReq_alphanumeric() {
		return req_alphanumeric;
	}
	/**
	 * @param reqAlphanumeric the req_alphanumeric to set
	 */
	public void setReq_alphanumeric(String[] reqAlphanumeric) {
		req_alphanumeric = reqAlphanumeric;
	}
	/**
	 * @return the max_repeatedchar
	 */
	public String[] getMax_repeatedchar() {
		return max_repeatedchar;
	}
	/**
	 * @param maxRepeatedchar the max_repeatedchar to set
	 */
	public void setMax_repeatedchar(String[] maxRepeatedchar) {
		max_repeatedchar = maxRepeatedchar;
	}
	/**
	 * @return the no_adjacent_nums
	 */
	public String[] getNo_adjacent_nums() {
		return no_adjacent_nums;
	}
	/**
	 * @param noAdjacentNums the no_adjacent_nums to set
	 */
	public void setNo_adjacent_nums(String[] noAdjacentNums) {
		no_adjacent_nums = noAdjacentNums;
	}
	/**
	 * @return the pwd_upper_lower
	 */
	public String[] getPwd_upper_lower() {
		return pwd_upper_lower;
	}
	/**
	 * @param pwdUpperLower the pwd_upper_lower to set
	 */
	public void setPwd_upper_lower(String[] pwdUpperLower) {
		pwd_upper_lower = pwdUpperLower;
	}
	/**
	 * @return the min_complex_num
	 */
	public String[] getMin_complex_num() {
		return min_complex_num;
	}
	/**
	 * @param minComplexNum the min_complex_num to set
	 */
	public void setMin_complex_num(String[] minComplexNum) {
		min_complex_num = minComplexNum;
	}
	/**
	 * @return the prohibit_sequences
	 */
	public String[] getProhibit_sequences() {
		return prohibit_sequences;
	}
	/**
	 * @param prohibitSequences the prohibit_sequences to set
	 */
	public void setProhibit_sequences(String[] prohibitSequences) {
		prohibit_sequences = prohibitSequences;
	}
	/**
	 * @return the pwd_expiration
	 */
	public String[] getPwd_expiration() {
		return pwd_expiration;
	}
	/**
	 * @param pwdExpiration the pwd_expiration to set
	 */
	public void setPwd_expiration(String[] pwdExpiration) {
		pwd_expiration = pwdExpiration;
	}
	/**
	 * @return the pwd_history_count
	 */
	public String[] getPwd_history_count() {
		return pwd_history_count;
	}
	/**
	 * @param pwdHistoryCount the pwd_history_count to set
	 */
	public void setPwd_history_count(String[] pwdHistoryCount) {
		pwd_history_count = pwdHistoryCount;
	}
	/**
	 * @return the prohibit_unencrypted_devices
	 */
	public String[] getProhibit_unencrypted_devices() {
		return prohibit_unencrypted_devices;
	}
	/**
	 * @param prohibitUnencryptedDevices the prohibit_unencrypted_devices to set
	 */
	public void setProhibit_unencrypted_devices(String[] prohibitUnencryptedDevices) {
		prohibit_unencrypted_devices = prohibitUnencryptedDevices;
	}

	/**
	 * @return the prohibit_unencrypted_devices_other
	 */
	public String[] getProhibit_unencrypted_devices_other() {
		return prohibit_unencrypted_devices_other;
	}
	/**
	 * @param prohibitUnencryptedDevices the prohibit_unencrypted_devices_other to set
	 */
	public void setProhibit_unencrypted_devices_other(
			String[] prohibitUnencryptedDevices) {
		// Same reference-storing behaviour as the other setters; the parameter name matches the
		// one in setProhibit_unencrypted_devices, but the value goes into the _other field.
		prohibit_unencrypted_devices_other = prohibitUnencryptedDevices;
}
	/**
	 * @return the auto_lock_period
	 */
	public String[] getAuto_lock_period() {
		return auto_lock_period;
	}
	/**
	 * @param autoLockPeriod the auto_lock_period to set
	 */
	public void setAuto_lock_period(String[] autoLockPeriod) {
		auto_lock_period = autoLockPeriod;
	}
	/**
	 * @return the max_inactivity_timeout
	 */
	public String[] getMax_inactivity_timeout() {
		return max_inactivity_timeout;
	}
	/**
	 * @param maxInactivityTimeout the max_inactivity_timeout to set
	 */
	public void setMax_inactivity_timeout(String[] maxInactivityTimeout) {
		max_inactivity_timeout = maxInactivityTimeout;
	}
	/**
	 * @return the disable_camera
	 */
	public String[] getDisable_camera() {
		return disable_camera;
	}
	/**
	 * @param disbleCamera the disable_camera to set
	 */
	public void setDisable_camera(String[] disbleCamera) {
		// The explicit "this." here and in the setters below has the same effect as the bare
		// assignments above, because the parameter names differ from the field names.
		this.disable_camera = disbleCamera;
	}
	/**
	 * @return the storage_card_encryption
	 */
	public String[] getStorage_card_encryption() {
		return storage_card_encryption;
	}
	/**
	 * @param storageCardEnc the storage_card_encryption to set
	 */
	public void setStorage_card_encryption(String[] storageCardEnc) {
		this.storage_card_encryption = storageCardEnc;
	}
	/**
	 * @param banDevice the ban_device to set
	 */
	public void setBan_device(String[] banDevice) {
		this.ban_device = banDevice;
	}
	/**
	 * @return the ban_device
	 */
	public String[] getBan_device() {
		return ban_device;
	}
	/**
	 * @param wipeDev the wipe_enable to set
	 */
	public void setWipe_enable(String[] wipeDev) {
		this.wipe_enable = wipeDev;
	}
	/**
	 * @return the wipe_enable
	 */
	public String[] getWipe_enable() {
		return wipe_enable;
	}
	/**
	 * @param externalDomainMail the external_domain_mail to set
	 */
	public void setExternal_domain_mail(String[] externalDomainMail) {
		this.external_domain_mail = externalDomainMail;
	}
	/**
	 * @return the external_domain_mail
	 */
	public String[] getExternal_domain_mail() {
		return external_domain_mail;
	}
	/**
	 * @return the disable_clipboard
	 */
	public String[] getDisable_clipboard() {
		return disable_clipboard;
	}
	/**
	 * @param disableClipboard the disable_clipboard to set
	 */
	public void setDisable_clipboard(String[] disableClipboard) {
		this.disable_clipboard = disableClipboard;
	}
	/**
	 * @return the disable_local_pw_storage
	 */
	public String[] getDisable_local_pw_storage() {
		return disable_local_pw_storage;
	}
	/**
	 * @param disablePwStorage the disable_local_pw_storage to set
	 */
	public void setDisable_local_pw_storage(String[] disablePwStorage) {
		this.disable_local_pw_storage = disablePwStorage;
	}
	/**
	 * @return the disable_export_attach
	 */
	public String[] getDisable_export_attach() {
		return disable_export_attach;
	}
	/**
	 * @param disableExportAttach the disable_export_attach to set
	 */
	public void setDisable_export_attach(String[] disableExportAttach) {
		this.disable_export_attach = disableExportAttach;
	}
	/**
	 * @return the appl_level_pw
	 */
	public String[] getAppl_level_pw() {
		return appl_level_pw;
	}
	/**
	 * @param applLevelPw the appl_level_pw to set
	 */
	public void setAppl_level_pw(String[] applLevelPw) {
		this.appl_level_pw = applLevelPw;
	}
	/**
	 * @return the appl_level_wipe
	 */
	public String[] getAppl_level_wipe() {
		return appl_level_wipe;
	}
	/**
	 * @param applLevelWipe the appl_level_wipe to set
	 */
	public void setAppl_level_wipe(String[] applLevelWipe) {
		this.appl_level_wipe = applLevelWipe;
	}
	/**
	 * @return the appl_level_inactivity
	 */
	public String[] getAppl_level_inactivity() {
		return appl_level_inactivity;
	}
	/**
	 * @param applLevelInactivity the appl_level_inactivity to set
	 */
	public void setAppl_level_inactivity(String[] applLevelInactivity) {
		this.appl_level_inactivity = applLevelInactivity;
	}
	/**
	 * @return the appl_level_pw_type
	 */
	public String[] getAppl_level_pw_type() {
		return appl_level_pw_type;
	}
	/**
	 * @param apllLevelPwType the appl_level_pw_type to set
	 */
	public void setAppl_level_pw_type(String[] apllLevelPwType) {
		this.appl_level_pw_type = apllLevelPwType;
	}
	/**
	 * @return the appl_level_pwd_min_length
	 */
	public String[] getAppl_level_pwd_min_length() {
		return appl_level_pwd_min_length;
	}
	/**
	 * @param applLevelPwdMinLength the appl_level_pwd_min_length to set
	 */
	public void setAppl_level_pwd_min_length(String[] applLevelPwdMinLength) {
		this.appl_level_pwd_min_length = applLevelPwdMinLength;
	}
	/**
	 * @return the appl_level_pwd_expiration
	 */
	public String[] getAppl_level_pwd_expiration() {
		return appl_level_pwd_expiration;
	}
	/**
	 * @param applLevelPwdExpiration the appl_level_pwd_expiration to set
	 */
	public void setAppl_level_pwd_expiration(String[] applLevelPwdExpiration) {
		this.appl_level_pwd_expiration = applLevelPwdExpiration;
	}
	/**
	 * @return the appl_level_pwd_history_count
	 */
	public String[] getAppl_level_pwd_history_count() {
		return appl_level_pwd_history_count;
	}
	/**
	 * @param applLevelPwdHistoryCount the appl_level_pwd_history_count to set
	 */
	public void setAppl_level_pwd_history_count(String[] applLevelPwdHistoryCount) {
		this.appl_level_pwd_history_count = applLevelPwdHistoryCount;
	}
	
	
	/**
	 * Create a hash code based on the member variables of this class
	 */
	
	@Override
	public int hashCode() {
		final int prime = 31;
		// Seeding with the Device hash keeps the rule that objects equal under equals share a
		// hash, because equals also requires super.equals to hold.
		int result = super.hashCode();
		// Each step multiplies the running value by 31 and adds one array's content hash. The
		// fields are taken in alphabetical order, which fixes the resulting number but not its
		// correctness. Any field added to the class must be added here, in equals and in toString
		// together, or equal objects could hash differently.
		result = prime * result + Arrays.hashCode(appl_level_inactivity);
		result = prime * result + Arrays.hashCode(appl_level_pw);
		result = prime * result + Arrays.hashCode(appl_level_pw_type);
		result = prime * result + Arrays.hashCode(appl_level_pwd_expiration);
		result = prime * result + Arrays.hashCode(appl_level_pwd_history_count);
		result = prime * result + Arrays.hashCode(appl_level_pwd_min_length);
		result = prime * result + Arrays.hashCode(appl_level_wipe);
		result = prime * result + Arrays.hashCode(auto_lock_period);
		result = prime * result + Arrays.hashCode(ban_device);
		result = prime * result + Arrays.hashCode(dev_password);
		result = prime * result + Arrays.hashCode(disable_camera);
		result = prime * result + Arrays.hashCode(disable_clipboard);
		result = prime * result + Arrays.hashCode(disable_export_attach);
		result = prime * result + Arrays.hashCode(disable_local_pw_storage);
		result = prime * result + Arrays.hashCode(external_domain_mail);
		result = prime * result + Arrays.hashCode(max_inactivity_timeout);
		result = prime * result + Arrays.hashCode(max_repeatedchar);
		result = prime * result + Arrays.hashCode(min_complex_num);
		result = prime * result + Arrays.hashCode(no_adjacent_nums);
		result = prime * result + Arrays.hashCode(prohibit_sequences);
		result = prime * result + Arrays.hashCode(prohibit_unencrypted_devices);
		result = prime * result + Arrays.hashCode(prohibit_unencrypted_devices_other);
		result = prime * result + Arrays.hashCode(pwd_expiration);
		result = prime * result + Arrays.hashCode(pwd_history_count);
		result = prime * result + Arrays.hashCode(pwd_min_length);
		result = prime * result + Arrays.hashCode(pwd_type);
		result = prime * result + Arrays.hashCode(pwd_upper_lower);
		result = prime * result + Arrays.hashCode(req_alphanumeric);
		result = prime * result + Arrays.hashCode(storage_card_encryption);
		result = prime * result + Arrays.hashCode(wipe_enable);
		// Intermediate products overflow int silently and wrap around, which Java defines and
		// which is harmless for a hash value.
		return result;
	}
	/**
	 * Objects are equal if the superclass considers them equal and all the member variables of this class are equal
	 * @param obj 
	 */
	
	@Override
	public boolean equals(Object obj) {
		// Same reference means equal without comparing any of the thirty arrays.
		if (this == obj) {
			return true;
		}
		// Device decides first, so the base fields must already match before any array here is
		// compared.
		if (!super.equals(obj)) {
			return false;
		}
		// Exact class comparison means a subclass instance is never equal to a plain
		// DeviceSecurityDetail, even with identical arrays. This keeps equals symmetric.
		if (getClass() != obj.getClass()) {
			return false;
		}
		// The cast cannot fail here because the class check above has already passed.
		DeviceSecurityDetail other = (DeviceSecurityDetail) obj;
		// Arrays.equals compares element by element with String.equals, so two distinct arrays
		// holding "", "", "-" match. It returns true when both sides are null and false when only
		// one is. The checks run in the same order as hashCode and stop at the first mismatch.
		if (!Arrays.equals(appl_level_inactivity, other.appl_level_inactivity)) {
			return false;
		}
		if (!Arrays.equals(appl_level_pw, other.appl_level_pw)) {
			return false;
		}
		if (!Arrays.equals(appl_level_pw_type, other.appl_level_pw_type)) {
			return false;
		}
		if (!Arrays.equals(appl_level_pwd_expiration, other.appl_level_pwd_expiration)) {
			return false;
		}
		if (!Arrays.equals(appl_level_pwd_history_count, other.appl_level_pwd_history_count)) {
			return false;
		}
		if (!Arrays.equals(appl_level_pwd_min_length, other.appl_level_pwd_min_length)) {
			return false;
		}
		if (!Arrays.equals(appl_level_wipe, other.appl_level_wipe)) {
			return false;
		}
		if (!Arrays.equals(auto_lock_period, other.auto_lock_period)) {
			return false;
		}
		if (!Arrays.equals(ban_device, other.ban_device)) {
			return false;
		}
		if (!Arrays.equals(dev_password, other.dev_password)) {
			return false;
		}
		if (!Arrays.equals(disable_camera, other.disable_camera)) {
			return false;
		}
		if (!Arrays.equals(disable_clipboard, other.disable_clipboard)) {
			return false;
		}
		if (!Arrays.equals(disable_export_attach, other.disable_export_attach)) {
			return false;
		}
		if (!Arrays.equals(disable_local_pw_storage, other.disable_local_pw_storage)) {
			return false;
		}
		if (!Arrays.equals(external_domain_mail, other.external_domain_mail)) {
			return false;
		}
		if (!Arrays.equals(max_inactivity_timeout, other.max_inactivity_timeout)) {
			return false;
		}
		if (!Arrays.equals(max_repeatedchar, other.max_repeatedchar)) {
			return false;
		}
		if (!Arrays.equals(min_complex_num, other.min_complex_num)) {
			return false;
		}
		if (!Arrays.equals(no_adjacent_nums, other.no_adjacent_nums)) {
			return false;
		}
		if (!Arrays.equals(prohibit_sequences, other.prohibit_sequences)) {
			return false;
		}
		if (!Arrays.equals(prohibit_unencrypted_devices, other.prohibit_unencrypted_devices)) {
			return false;
		}
		if (!Arrays.equals(prohibit_unencrypted_devices_other, other.prohibit_unencrypted_devices_other)) {
			return false;
		}
		if (!Arrays.equals(pwd_expiration, other.pwd_expiration)) {
			return false;
		}
		if (!Arrays.equals(pwd_history_count, other.pwd_history_count)) {
			return false;
		}
		if (!Arrays.equals(pwd_min_length, other.pwd_min_length)) {
			return false;
		}
		if (!Arrays.equals(pwd_type, other.pwd_type)) {
			return false;
		}
		if (!Arrays.equals(pwd_upper_lower, other.pwd_upper_lower)) {
			return false;
		}
		if (!Arrays.equals(req_alphanumeric, other.req_alphanumeric)) {
			return false;
		}
		if (!Arrays.equals(storage_card_encryption, other.storage_card_encryption)) {
			return false;
		}
		if (!Arrays.equals(wipe_enable, other.wipe_enable)) {
			return false;
		}
		// Reached only when Device's equals held and all thirty array pairs matched.
		return true;
	}
	/*
	 * Return string containing all the attribute and their value 
	 */
	@Override
	public String toString() {
		// The initial capacity of 2200 only pre-sizes the buffer; a longer result still grows the
		// builder automatically.
		StringBuilder builder = new StringBuilder(2200);
		// Only this class's thirty arrays are printed, with no call to Device's toString, so
		// base-class fields never appear in this text.
		builder.append("DeviceSecurityDetail [dev_password=");
		// Arrays.toString joins the elements with ", " inside brackets, so a default {"", "", "-"}
		// prints as "[, , -]". Each array's contents, including dev_password, appear as stored.
		builder.append(Arrays.toString(dev_password));
		builder.append(", pwd_type=");
		builder.append(Arrays.toString(pwd_type));
		builder.append(", pwd_min_length=");
		builder.append(Arrays.toString(pwd_min_length));
		builder.append(", req_alphanumeric=");
		builder.append(Arrays.toString(req_alphanumeric));
		builder.append(", max_repeatedchar=");
		builder.append(Arrays.toString(max_repeatedchar));
		builder.append(", no_adjacent_nums=");
		builder.append(Arrays.toString(no_adjacent_nums));
		builder.append(", pwd_upper_lower=");
		builder.append(Arrays.toString(pwd_upper_lower));
		builder.append(", min_complex_num=");
		builder.append(Arrays.toString(min_complex_num));
		builder.append(", prohibit_sequences=");
		builder.append(Arrays.toString(prohibit_sequences));
		builder.append(", pwd_expiration=");
		builder.append(Arrays.toString(pwd_expiration));
		builder.append(", pwd_history_count=");
		builder.append(Arrays.toString(pwd_history_count));
		builder.append(", prohibit_unencrypted_devices=");
		builder.append(Arrays.toString(prohibit_unencrypted_devices));
		builder.append(", prohibit_unencrypted_devices_other=");
		builder.append(Arrays.toString(prohibit_unencrypted_devices_other));
		builder.append(", auto_lock_period=");
		builder.append(Arrays.toString(auto_lock_period));
		builder.append(", max_inactivity_timeout=");
		builder.append(Arrays.toString(max_inactivity_timeout));
		builder.append(", disable_camera=");
		builder.append(Arrays.toString(disable_camera));
		builder.append(", storage_card_encryption=");
		builder.append(Arrays.toString(storage_card_encryption));
		builder.append(", ban_device=");
		builder.append(Arrays.toString(ban_device));
		builder.append(", wipe_enable=");
		builder.append(Arrays.toString(wipe_enable));
		builder.append(", external_domain_mail=");
		builder.append(Arrays.toString(external_domain_mail));
		builder.append(", disable_clipboard=");
		builder.append(Arrays.toString(disable_clipboard));
		builder.append(", disable_local_pw_storage=");
		builder.append(Arrays.toString(disable_local_pw_storage));
		builder.append(", disable_export_attach=");
		builder.append(Arrays.toString(disable_export_attach));
		builder.append(", appl_level_pw=");
		builder.append(Arrays.toString(appl_level_pw));
		builder.append(", appl_level_pw_type=");
		builder.append(Arrays.toString(appl_level_pw_type));
		builder.append(", appl_level_wipe=");
		builder.append(Arrays.toString(appl_level_wipe));
		builder.append(", appl_level_inactivity=");
		builder.append(Arrays.toString(appl_level_inactivity));
		builder.append(", appl_level_pwd_min_length=");
		builder.append(Arrays.toString(appl_level_pwd_min_length));
		builder.append(", appl_level_pwd_expiration=");
		builder.append(Arrays.toString(appl_level_pwd_expiration));
		builder.append(", appl_level_pwd_history_count=");
		builder.append(Arrays.toString(appl_level_pwd_history_count));
		// Closes the bracket opened by the "DeviceSecurityDetail [" prefix, so the output reads
		// "DeviceSecurityDetail [dev_password=[, , ], ..., appl_level_pwd_history_count=[, -, -]]"
		// for a new instance.
		builder.append(']');
		return builder.toString();
	}
}
