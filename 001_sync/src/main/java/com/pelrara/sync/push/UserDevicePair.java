package com.pelrara.sync.push;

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
			// The two fields are joined before comparing, so ("ab","c") equals ("a","bc"). A null
			// field is joined as "null" and does not throw here.
			return (userID + deviceID).equals(udPair.userID + udPair.deviceID);
		} else {
			return false;
		}
	}
	
	@Override
	public int compareTo(UserDevicePair udPair) {
		if (null == udPair) {
			return 1;
		}
		// Ordered by the joined string, matching equals; a null argument sorts this instance after
		// it.
		return (userID + deviceID).compareTo(udPair.userID + udPair.deviceID);
	}
	
	@Override
	public int hashCode() {
		// Every pair that equals sees as equal, such as ("ab","c") and ("a","bc"), can hash
		// differently, and a null field throws here.
		return userID.hashCode() + deviceID.hashCode();
	}
	
	@Override
	public String toString() {
		return userID + ":" + deviceID;
	}
}
