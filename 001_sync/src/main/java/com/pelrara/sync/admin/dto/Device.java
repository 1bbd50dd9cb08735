package com.pelrara.sync.admin.dto;

import java.io.Serializable;

/**
 * A device of a user as the admin API lists it. The bean names are the internal names
 * (DeviceAPI maps them to the REST names). Times are milliseconds since the epoch (UTC).
 * The getters return the fields as set, so a string field that was never set reads as null.
 */
public class Device implements Serializable {

	/**
	 * Instances serialized with another value of this constant cannot be read back, so keep it as
	 * long as older serialized devices must still be readable.
	 */
	private static final long serialVersionUID = 2283719347581137052L;

	/**
	 * Protected, because DeviceSecurity prints them in its toString.
	 */
	protected String deviceid;
	protected String notificationType;
	protected String device_provider;
	/**
	 * The long fields read 0 when never set, so an unset time and the epoch look the same.
	 */
	protected long lastSyncTime;
	protected String device_type;
	protected String device_level;
	protected String username;
	protected String email;
	protected String account_id;
	protected long registration_time;
	protected long mod_time;
	/**
	 * 0 normal, 1 not linked to an account, 2 deleted with security records kept.
	 */
	protected int deletion_state;

	public String getDeviceid() {
		return deviceid;
	}
	public void setDeviceid(String deviceid) {
		this.deviceid = deviceid;
	}

	public String getnotificationType() {
		return notificationType;
	}
	public void setnotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getDevice_provider() {
		return device_provider;
	}
	public void setDevice_provider(String device_provider) {
		this.device_provider = device_provider;
	}

	public long getlastSyncTime() {
		return lastSyncTime;
	}
	public void setlastSyncTime(long lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	public String getDevice_type() {
		return device_type;
	}
	public void setDevice_type(String device_type) {
		this.device_type = device_type;
	}

	public String getDevice_level() {
		return device_level;
	}
	public void setDevice_level(String device_level) {
		this.device_level = device_level;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}

	public String getAccount_id() {
		return account_id;
	}
	public void setAccount_id(String account_id) {
		this.account_id = account_id;
	}

	public long getRegistration_time() {
		return registration_time;
	}
	public void setRegistration_time(long registration_time) {
		this.registration_time = registration_time;
	}

	public long getMod_time() {
		return mod_time;
	}
	public void setMod_time(long mod_time) {
		this.mod_time = mod_time;
	}

	public int getDeletion_state() {
		return deletion_state;
	}
	public void setDeletion_state(int deletion_state) {
		this.deletion_state = deletion_state;
	}

	/**
	 * Every field compared in equals is hashed here too.
	 */
	@Override
	public int hashCode() {
		// The multiply-and-add wraps silently on overflow, which hashing tolerates. Reordering the
		// lines changes the hash values but not which devices are equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((account_id == null) ? 0 : account_id.hashCode());
		result = prime * result + deletion_state;
		result = prime * result + ((device_level == null) ? 0 : device_level.hashCode());
		result = prime * result + ((device_provider == null) ? 0 : device_provider.hashCode());
		result = prime * result + ((device_type == null) ? 0 : device_type.hashCode());
		result = prime * result + ((deviceid == null) ? 0 : deviceid.hashCode());
		result = prime * result + ((email == null) ? 0 : email.hashCode());
		// A long is folded to an int by XOR of its high and low halves, as Long.hashCode does. For
		// example, 1 and 4294967296 (1L << 32) both give 1.
		result = prime * result + (int) (lastSyncTime ^ (lastSyncTime >>> 32));
		result = prime * result + (int) (mod_time ^ (mod_time >>> 32));
		result = prime * result + ((notificationType == null) ? 0 : notificationType.hashCode());
		result = prime * result + (int) (registration_time ^ (registration_time >>> 32));
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	/**
	 * Compares the raw fields, so null and "" differ. A null obj or an object of another class
	 * is never equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Device other = (Device) obj;
		// All fields take part, times included, so two reads of the same deviceid differ once
		// mod_time or lastSyncTime changes.
		return eq(account_id, other.account_id) && deletion_state == other.deletion_state
				&& eq(device_level, other.device_level) && eq(device_provider, other.device_provider)
				&& eq(device_type, other.device_type) && eq(deviceid, other.deviceid)
				&& eq(email, other.email) && lastSyncTime == other.lastSyncTime
				&& mod_time == other.mod_time && eq(notificationType, other.notificationType)
				&& registration_time == other.registration_time && eq(username, other.username);
	}

	/**
	 * Two nulls are equal; a null and any string, even "", are not.
	 */
	private static boolean eq(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
