package com.pelrara.sync.TSS.SyncMLServer.imc;

/**
 * Objects of this class implement a VTIMEZONE object's STANDARD and DAYLIGHT objects.
 */
public class ITimezoneObservance extends DataObject {
	public ITimezoneObservance(String name) {
		super(name);
	}
	
	/**
	 * Return the TZOFFSETTO of this timezone in milliseconds
	 */
	public int getOffset() {
		// TZOFFSETTO is required, and a malformed value throws NumberFormatException from
		// getTimeZoneOffset.
		String offset = getSimpleProperty("TZOFFSETTO");
		if (offset == null)
			throw new IllegalArgumentException("no TZOFFSETTO");
		return ITimezone.getTimeZoneOffset(offset);
	}
}
