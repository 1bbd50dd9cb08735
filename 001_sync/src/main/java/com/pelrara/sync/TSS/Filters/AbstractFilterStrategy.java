package com.pelrara.sync.TSS.Filters;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Turns a date condition on an item into a window of evaluation times: for a calendar set to the
 * item's date, offsetToMinBounds and offsetToMaxBounds move it to the bounds between which (both
 * excluded) the current time must lie for the item to pass. TimeResponse builds one window per
 * occurrence of the item with them.
 */
public abstract class AbstractFilterStrategy {

	/**
	 * Null until setTimeZone is called; this class supplies no default zone.
	 */
	private TimeZone timeZone = null;

	/**
	 * The zone the periods of the condition (days, weeks, months) are counted in.
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Set the zone before the offsets are used, since the periods they move by are counted in it.
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * Moves cal from the item's date to the lower bound of the window.
	 */
	public abstract void offsetToMinBounds(Calendar cal);

	/**
	 * Moves cal from the item's date to the upper bound of the window.
	 */
	public abstract void offsetToMaxBounds(Calendar cal);
}
