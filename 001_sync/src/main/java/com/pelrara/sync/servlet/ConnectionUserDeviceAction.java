/*
 * Immutable holder pairing a user ID, a device ID and a connection key with a numeric action, all
 * as public final fields.
 */
package com.pelrara.sync.servlet;

public class ConnectionUserDeviceAction {
	final public String userID;
	final public String deviceID;
	final public long action;
	final public String connectionKey;

	public ConnectionUserDeviceAction(String _userID, String _deviceID, long _action, String _connectionKey) {
		this.userID = _userID;
		this.deviceID = _deviceID;
		this.action = _action;
		this.connectionKey = _connectionKey;
	}
}
