/*
 * Turns a device's security detail into rows with REST names. The constructor gives one
 * DeviceSecurityDetail to DeviceAPI as its Device and also keeps it here. Each row getter then
 * forwards to exactly one getter of that object. Nothing is stored or computed in this class, so
 * every call reads the row the detail holds at that moment, and adding a REST row means adding one
 * forwarding getter.
 */
package com.pelrara.sync.admin.dto;

/**
 * Wraps a DeviceSecurityDetail and exposes each policy row under its REST name. Every row is the
 * same three-slot array as in DeviceSecurityDetail (policy value, compliance, device value or
 * "-"); only the names differ.
 */
public class DeviceSecurityDetailAPI extends DeviceAPI {

	/**
	 * Final and set once in the constructor; if it holds null, every row getter throws
	 * NullPointerException.
	 */
	private final DeviceSecurityDetail secDetail;

	/**
	 * The same object is passed to the superclass as a Device and kept here for the row getters.
	 */
	public DeviceSecurityDetailAPI(DeviceSecurityDetail _secDetail) {
		// Java requires the super call to come first, so secDetail is still null while DeviceAPI's
		// constructor runs.
		super(_secDetail);
		this.secDetail = _secDetail;
	}

	public String[] getDevice_Password_policy() {
		return secDetail.getDev_password();
	}

	public String[] getPassword_type() {
		return secDetail.getPwd_type();
	}

	/**
	 * The REST name drops the word min, but the row it returns is the minimum password length.
	 */
	public String[] getPassword_length() {
		return secDetail.getPwd_min_length();
	}

	public String[] getPassword_alphanumeric() {
		return secDetail.getReq_alphanumeric();
	}

	public String[] getPassword_repeat_char() {
		return secDetail.getMax_repeatedchar();
	}

	public String[] getPassword_adjacent_num() {
		return secDetail.getNo_adjacent_nums();
	}

	public String[] getPassword_mixed_case() {
		return secDetail.getPwd_upper_lower();
	}

	public String[] getPassword_complex_num() {
		return secDetail.getMin_complex_num();
	}

	public String[] getPassword_repeat_sequence() {
		return secDetail.getProhibit_sequences();
	}

	public String[] getPassword_expiration() {
		return secDetail.getPwd_expiration();
	}

	public String[] getPassword_history() {
		return secDetail.getPwd_history_count();
	}

	public String[] getUnencrypted_device_policy() {
		return secDetail.getProhibit_unencrypted_devices();
	}

	public String[] getUnencrypted_device_other_policy() {
		return secDetail.getProhibit_unencrypted_devices_other();
	}

	/**
	 * The auto lock period and the inactivity period come from two different rows
	 * (auto_lock_period and max_inactivity_timeout), so the two getters must not be swapped.
	 */
	public String[] getDevice_Auto_lock_period() {
		return secDetail.getAuto_lock_period();
	}

	public String[] getDevice_Inactivity_period() {
		return secDetail.getMax_inactivity_timeout();
	}

	public String[] getProhibit_camera_policy() {
		return secDetail.getDisable_camera();
	}

	public String[] getStorage_card_encrypt_policy() {
		return secDetail.getStorage_card_encryption();
	}

	/**
	 * With a lower-case b after get, the JavaBeans property name is still
	 * ban_unsecure_device_policy, the same as getBan_unsecure_device_policy would give.
	 */
	public String[] getban_unsecure_device_policy() {
		return secDetail.getBan_device();
	}

	/**
	 * The wrong-password row is the detail's wipe_enable row.
	 */
	public String[] getDevice_Wrong_password_policy() {
		return secDetail.getWipe_enable();
	}

	public String[] getExternal_mail_policy() {
		return secDetail.getExternal_domain_mail();
	}

	/**
	 * The Application_ rows forward to the appl_level getters and are separate from the
	 * device-level rows above.
	 */
	public String[] getApplication_Password_policy() {
		return secDetail.getAppl_level_pw();
	}

	public String[] getApplication_Wrong_password_policy() {
		return secDetail.getAppl_level_wipe();
	}

	public String[] getApplication_Auto_lock_period() {
		return secDetail.getAppl_level_inactivity();
	}

	public String[] getApplication_Password_type() {
		return secDetail.getAppl_level_pw_type();
	}

	public String[] getApplication_Password_length() {
		return secDetail.getAppl_level_pwd_min_length();
	}

	public String[] getApplication_Password_expiration() {
		return secDetail.getAppl_level_pwd_expiration();
	}

	public String[] getApplication_Password_history() {
		return secDetail.getAppl_level_pwd_history_count();
	}

	public String[] getDisable_local_password_storage() {
		return secDetail.getDisable_local_pw_storage();
	}

	public String[] getDisable_clipboard() {
		return secDetail.getDisable_clipboard();
	}

	public String[] getDisable_export_attachment() {
		return secDetail.getDisable_export_attach();
	}
}
