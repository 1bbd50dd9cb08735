/*
 * Holds the adaptive filter sync settings for one account, device and PIM type: the number of
 * filter days, a state kept as its int code, and a last-updated time. The state is stored as an
 * int and turned back into an AFSState by fromInt when read. toString prints every field, with the
 * update time both as milliseconds and as text from getTimeString.
 */
package com.pelrara.sync.TSS.AdaptiveFilterSync;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AFSInfo {
	public long accountId;
	public String userName;
	public long deviceId;
	public String deviceName;
	public int pimType;
	public int filterDays;
	/**
	 * Defaults to the PROMOTED_STATE code, 1, so a record built with the no-arg constructor reads
	 * back as PROMOTED_STATE.
	 */
	public int afsState = AFSState.PROMOTED_STATE.getInt();
	/**
	 * Starts at the epoch, so toString has a time to print until a caller sets another.
	 */
	public Timestamp lastUpdated = new Timestamp(0);
	
	public AFSInfo() {
	}
	
	public AFSInfo(long accountId, long deviceId, int pimType, int filterDays, AFSState afsState) {
		this.accountId = accountId;
		this.deviceId = deviceId;
		this.pimType = pimType;
		this.filterDays = filterDays;
		this.afsState = afsState.getInt();
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public long getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(long deviceId) {
		this.deviceId = deviceId;
	}
	
	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public int getPimType() {
		return pimType;
	}

	public void setPimType(int pimType) {
		this.pimType = pimType;
	}

	public int getFilterDays() {
		return filterDays;
	}

	public void setFilterDays(int filterDays) {
		this.filterDays = filterDays;
	}

	public AFSState getAFSState() {
		// Throws IllegalArgumentException when the public int field holds a code that no AFSState
		// has, for example 7.
		return AFSState.fromInt(afsState);
	}

	public void setAFSState(AFSState afsState) {
		this.afsState = afsState.getInt();
	}

	public Timestamp getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Timestamp lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
	
    private Date date = new Date();
    private final static String format = "MM/dd/yyyy HH:mm:ss.SSS";
    private SimpleDateFormat sdfDate = null;			    

    /**
	 * Gets the time-stamp string.
	 * 
	 * @param time
	 *            value in milliseconds
	 * @return delimited time-stamp string
	 */
	protected String getTimeString(long time) {
		// Format: MM/dd/yyyy HH:mm:ss.SSS
		if (null == date) {
			synchronized(this) {
				date = new Date();
			}
		}
		// The shared Date and formatter are reused across calls, so setting the time and
		// formatting happen under one lock on date; the formatter is built with US locale on first
		// use.
		synchronized (date) {
			if (null == sdfDate) {
				sdfDate = new SimpleDateFormat(format, Locale.US);
			}
			date.setTime(time);
			return sdfDate.format(date);
		}
	}	

	@Override
	public String toString() {
		return String.format("[AccountId=%d, UserName=%s, DeviceId=%d, DeviceName=%s, Pim=%d, State=%s, Days=%d, LastUpdated=%d (%s)]", 
				accountId, userName, deviceId, deviceName, pimType, getAFSState().toString(), filterDays, lastUpdated.getTime(), getTimeString(lastUpdated.getTime()));
	}
}
