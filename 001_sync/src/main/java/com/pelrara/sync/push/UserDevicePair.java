package com.pelrara.sync.push;

import java.util.Objects;

/**
 * This class contains the concept of a user id/device id pair. This tuple can be used in lists or maps - when a user
 * might be continuously in the monitored list until the user becomes un-registered or the list of devices for that user
 * fluctuates during operating conditions/runtime.
 */
public class UserDevicePair implements Comparable<UserDevicePair> {

	/**
	 * User
	 */
	public final String userID;

	/**
	 * Device
	 */
	public final String deviceID;

	public UserDevicePair(String _userID, String _deviceID) {
		userID = _userID;
		deviceID = _deviceID;
	}

	@Override
	public boolean equals(Object pair) {
		if (pair instanceof UserDevicePair) {
			UserDevicePair udPair = (UserDevicePair) pair;
			// The two fields are compared one by one, so ("ab","c") does not equal ("a","bc"). A null
			// field is allowed and does not throw here.
			return Objects.equals(userID, udPair.userID) && Objects.equals(deviceID, udPair.deviceID);
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo(UserDevicePair udPair) {
		if (null == udPair) {
			return 1;
		}
		// Ordered by the joined string; a null argument sorts this instance after
		// it.
		return (userID + deviceID).compareTo(udPair.userID + udPair.deviceID);
	}
	
	@Override
	public int hashCode() {
		// Every pair that equals sees as equal hashes alike, and a null field is allowed
		// here.
		return Objects.hashCode(userID) + Objects.hashCode(deviceID);
	}
	
	@Override
	public String toString() {
		return userID + ":" + deviceID;
	}
}
