/*
 * Holds one device's push state as plain strings. Code that reads the push listener fills the
 * record through the setters, the record is serialized to reach another server, and readers get
 * the values back through the getters or toString. The setters store what they are given without
 * checks or conversion, so readers must parse flags and times themselves, and a value that was
 * never set stays null.
 */
package com.pelrara.sync.admin.dto;

import java.io.Serializable;

/**
 * Push state of one device, taken from its push listener. All values are strings (flags as
 * "true"/"false", times as milliseconds since the epoch). The records travel between the servers
 * of a pool, so the class must stay serializable.
 */
public class PushStatusInfo implements Serializable {

	/**
	 * Serialization checks this number on both ends, so every server of a pool must use the same
	 * value. Changing it, or leaving the JVM to compute one, makes a record sent from a server
	 * with the other value fail to deserialize.
	 */
	private static final long serialVersionUID = 4262309866310745183L;

	/**
	 * Every field is a String and starts as null; toString writes an unset field as the text null,
	 * because StringBuilder.append(String) does that for null.
	 */
	private String username;
	private String deviceId;
	private String pendingSync;
	private String pushEnabled;
	private String notificationType;
	private String manufacturerAddress;
	private String manufacturerProviderId;
	private String applToSync;
	private String changeFlags;
	private String connection;
	/**
	 * Connection and offline times, like the message and sync times below, are milliseconds kept
	 * as text, so comparing them needs Long.parseLong first, which throws NumberFormatException on
	 * null or "".
	 */
	private String connectionTime;
	private String offlineTime;
	private String lastMessageRec;
	private String lastMessageSent;
	private String lastSyncTime;

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getDeviceId() {
		return deviceId;
	}
	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public String getPendingSync() {
		return pendingSync;
	}
	public void setPendingSync(String pendingSync) {
		this.pendingSync = pendingSync;
	}

	public String getPushEnabled() {
		return pushEnabled;
	}
	public void setPushEnabled(String pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	public String getNotificationType() {
		return notificationType;
	}
	public void setNotificationType(String notificationType) {
		this.notificationType = notificationType;
	}

	public String getManufacturerAddress() {
		return manufacturerAddress;
	}
	public void setManufacturerAddress(String manufacturerAddress) {
		this.manufacturerAddress = manufacturerAddress;
	}

	public String getManufacturerProviderId() {
		return manufacturerProviderId;
	}
	public void setManufacturerProviderId(String manufacturerProviderId) {
		this.manufacturerProviderId = manufacturerProviderId;
	}

	public String getApplToSync() {
		return applToSync;
	}
	public void setApplToSync(String applToSync) {
		this.applToSync = applToSync;
	}

	public String getChangeFlags() {
		return changeFlags;
	}
	public void setChangeFlags(String changeFlags) {
		this.changeFlags = changeFlags;
	}

	public String getConnection() {
		return connection;
	}
	public void setConnection(String connection) {
		this.connection = connection;
	}

	public String getConnectionTime() {
		return connectionTime;
	}
	public void setConnectionTime(String connectionTime) {
		this.connectionTime = connectionTime;
	}

	public String getOfflineTime() {
		return offlineTime;
	}
	public void setOfflineTime(String offlineTime) {
		this.offlineTime = offlineTime;
	}

	public String getLastMessageRec() {
		return lastMessageRec;
	}
	public void setLastMessageRec(String lastMessageRec) {
		this.lastMessageRec = lastMessageRec;
	}

	public String getLastMessageSent() {
		return lastMessageSent;
	}
	public void setLastMessageSent(String lastMessageSent) {
		this.lastMessageSent = lastMessageSent;
	}

	public String getLastSyncTime() {
		return lastSyncTime;
	}
	/**
	 * Device keeps lastSyncTime as a long while this class keeps it as a String, so copying
	 * between the two needs Long.toString or a parse.
	 */
	public void setLastSyncTime(String lastSyncTime) {
		this.lastSyncTime = lastSyncTime;
	}

	/**
	 * One line per record; the push command prints it when run from the console.
	 */
	@Override
	public String toString() {
		// 512 is only the starting capacity: the builder grows past it when the fifteen values are
		// long, so the line is never cut.
		StringBuilder builder = new StringBuilder(512);
		// Labels follow the field declaration order, each after ", " except the first; with only
		// username "u1" set, the line starts "PushStatusInfo [username=u1, deviceId=null" and ends
		// "lastSyncTime=null]".
		builder.append("PushStatusInfo [username="); //$NON-NLS-1$
		builder.append(username);
		builder.append(", deviceId="); //$NON-NLS-1$
		builder.append(deviceId);
		builder.append(", pendingSync="); //$NON-NLS-1$
		builder.append(pendingSync);
		builder.append(", pushEnabled="); //$NON-NLS-1$
		builder.append(pushEnabled);
		builder.append(", notificationType="); //$NON-NLS-1$
		builder.append(notificationType);
		builder.append(", manufacturerAddress="); //$NON-NLS-1$
		builder.append(manufacturerAddress);
		builder.append(", manufacturerProviderId="); //$NON-NLS-1$
		builder.append(manufacturerProviderId);
		builder.append(", applToSync="); //$NON-NLS-1$
		builder.append(applToSync);
		builder.append(", changeFlags="); //$NON-NLS-1$
		builder.append(changeFlags);
		builder.append(", connection="); //$NON-NLS-1$
		builder.append(connection);
		builder.append(", connectionTime="); //$NON-NLS-1$
		builder.append(connectionTime);
		builder.append(", offlineTime="); //$NON-NLS-1$
		builder.append(offlineTime);
		builder.append(", lastMessageRec="); //$NON-NLS-1$
		builder.append(lastMessageRec);
		builder.append(", lastMessageSent="); //$NON-NLS-1$
		builder.append(lastMessageSent);
		builder.append(", lastSyncTime="); //$NON-NLS-1$
		builder.append(lastSyncTime);
		// This char closes the bracket opened after the class name, so any new field must be
		// appended before it.
		builder.append(']');
		return builder.toString();
	}
}
