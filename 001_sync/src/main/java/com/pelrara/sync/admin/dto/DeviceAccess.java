/*
 * Holds device approval settings: an enable flag, an approval number and a set of notify
 * addresses. Getters turn a null flag into an empty string and a null address array into an empty
 * array, while equals, hashCode and toString use the raw fields.
 */
package com.pelrara.sync.admin.dto;

import com.pelrara.sync.util.DevProfileConstants;

import java.util.Arrays;

/**
 * POJO representing DeviceAccess parameters
 */
public class DeviceAccess  {

	/**
	 * Each public key name is the first element of the matching DevProfileConstants array; these
	 * fields are not final, so they can be reassigned at run time.
	 */
	public static String APPROVAL_ENABLE = DevProfileConstants.APPROVALENABLED[0];
	public static String APPROVAL_NUMBER = DevProfileConstants.APPROVALNUMBER[0];
	public static String APPROVAL_ADDRESS= DevProfileConstants.APPROVALNOTIFY[0];
	protected String devpapprovalenable;
	protected int devpapprovalnumber;
	protected String[] devpnotifyaddress;
	
	public String getDevpapprovalenable() {
		return (devpapprovalenable == null ? "" : devpapprovalenable);
	}

	/**
	 * @param devpapprovalenable - the devpapprovalenable to set
	 */
	public void setDevpapprovalenable(String devpapprovalenable) {
		this.devpapprovalenable = devpapprovalenable;
	}

	/**
	 * @return the devpapprovalnumber
	 */
	public int getDevpapprovalnumber() {
		return devpapprovalnumber;
	}

	/**
	 * @param devpapprovalnumber - the devpapprovalnumber to set
	 */
	public void setDevpapprovalnumber(int devpapprovalnumber) {
		this.devpapprovalnumber = devpapprovalnumber;
	}

	/**
	 * @return the devpnotifyaddress
	 */
	public String[] getDevpnotifyaddress() {
		// Returns a new zero-length array each time the field is null; otherwise it returns the
		// stored array itself, so a caller's changes reach this object.
		return (devpnotifyaddress == null ? new String[0] : devpnotifyaddress);
	}

	/**
	 * @param devpnotifyaddress - the devpnotifyaddress to set
	 */
	public void setDevpnotifyaddress(String[] devpnotifyaddress) {
		this.devpnotifyaddress = devpnotifyaddress;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((devpapprovalenable == null) ? 0 : devpapprovalenable
						.hashCode());
		result = prime * result + devpapprovalnumber;
		// Arrays.hashCode yields 0 for a null array, which keeps this consistent with
		// Arrays.equals in equals.
		result = prime * result + Arrays.hashCode(devpnotifyaddress);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof DeviceAccess)) {
			return false;
		}
		DeviceAccess other = (DeviceAccess) obj;
		if (devpapprovalenable == null) {
			if (other.devpapprovalenable != null) {
				return false;
			}
		} else if (!devpapprovalenable.equals(other.devpapprovalenable)) {
			return false;
		}
		if (devpapprovalnumber != other.devpapprovalnumber) {
			return false;
		}
		// Compares the raw fields, so a null address array and an empty one are unequal here even
		// though the getter returns an empty array for both.
		if (!Arrays.equals(devpnotifyaddress, other.devpnotifyaddress)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder(256);
		builder.append("DeviceAccess [devpapprovalenable=")
				.append(devpapprovalenable).append(", devpapprovalnumber=")
				.append(devpapprovalnumber).append(", devpnotifyaddress=")
				.append(Arrays.toString(devpnotifyaddress)).append(']');
		return builder.toString();
	}
}
