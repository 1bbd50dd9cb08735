package com.pelrara.sync.TSS.Util;

import com.pelrara.sync.db.PersistenceException;
import com.pelrara.sync.db.queries.SelectDatabaseTime;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.Configuration;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Calendar period bounds for the filters and the recurrence limits. Each getter moves the given
 * calendar in place, in its own time zone, to the bound and returns that moment as a Date; a
 * period end is its last millisecond, so 23:59:59.999 for a day.
 */
public final class DateUtil {

	private DateUtil() {
	}

	/**
	 * Start of the day: 00:00:00.000.
	 */
	public static Date getThisDayStart(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}

	/**
	 * End of the day: 23:59:59.999.
	 */
	public static Date getThisDayEnd(Calendar cal) {
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 999);
		return cal.getTime();
	}

	/**
	 * Start of the week, which begins on the calendar's first day of the week.
	 */
	public static Date getThisWeekStart(Calendar cal) {
		// Adding 7 keeps the difference non-negative before the modulo. With Monday (2) as the
		// first day and Sunday (1) as today: (1 - 2 + 7) % 7 = 6, so the week began 6 days back.
		final int daysIntoWeek = (cal.get(Calendar.DAY_OF_WEEK) - cal.getFirstDayOfWeek() + 7) % 7;
		// add() carries into the month and year, so a week that began in the previous year is
		// reached correctly.
		cal.add(Calendar.DAY_OF_YEAR, -daysIntoWeek);
		return getThisDayStart(cal);
	}

	/**
	 * End of the week: the end of the sixth day after the week's first day.
	 */
	public static Date getThisWeekEnd(Calendar cal) {
		// Only the calendar's move to the week start is needed, so the week end is always 6 days
		// after the start the same rules give.
		getThisWeekStart(cal);
		cal.add(Calendar.DAY_OF_YEAR, 6);
		return getThisDayEnd(cal);
	}

	public static Date getThisMonthStart(Calendar cal) {
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return getThisDayStart(cal);
	}

	public static Date getThisMonthEnd(Calendar cal) {
		// The month's length depends on the month and leap year, so the last day is 28 to 31; for
		// February 2024 it is 29.
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return getThisDayEnd(cal);
	}

	public static Date getThisYearStart(Calendar cal) {
		cal.set(Calendar.DAY_OF_YEAR, 1);
		return getThisDayStart(cal);
	}

	public static Date getThisYearEnd(Calendar cal) {
		// The last day is 365, or 366 in a leap year.
		cal.set(Calendar.DAY_OF_YEAR, cal.getActualMaximum(Calendar.DAY_OF_YEAR));
		return getThisDayEnd(cal);
	}

	/**
	 * Start of the first supported day: January 1 of the earliest supported year
	 * (NTS_INTERNAL_DATE_MIN), as TSSDateFormat clamps earlier dates to it.
	 */
	public static Date getFirstDayStart(Calendar cal) {
		// set(year, month, day) leaves the time fields as they were, so getThisDayStart must still
		// reset them.
		cal.set(1900 + ShareConstants.EARLIEST_YEAR, Calendar.JANUARY, 1);
		return getThisDayStart(cal);
	}

	/**
	 * End of the last supported day: December 31 of the latest supported year
	 * (NTS_INTERNAL_DATE_MAX), as TSSDateFormat clamps later dates to it.
	 */
	public static Date getLastDayEnd(Calendar cal) {
		cal.set(1900 + ShareConstants.LATEST_YEAR, Calendar.DECEMBER, 31);
		return getThisDayEnd(cal);
	}

	/**
	 * Compares the database's current time with this server's. The database returns its time in
	 * its own time zone and the JDBC driver reads it in the JVM's default zone, so a difference of
	 * a quarter hour or more (rounded to quarter hours) means the two zones differ, which shifts
	 * every time the database computes itself. That is logged as an error, or only as information
	 * when NTS_IGNORE_TIMEZONE_ERROR is set. Smaller differences are clock drift, which the
	 * server status reports against its own thresholds.
	 */
	public static void checkTimeZone() {
		try {
			// The server time is read before the query, so query latency makes the database look
			// later; rounding to quarter hours absorbs that.
			final long timeServer = System.currentTimeMillis();
			final SelectDatabaseTime.ResultRow rr = SelectDatabaseTime.getOneRow();
			if (null == rr || null == rr.date) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "DateUtil", "checkTimeZone", 119, 0,
							"The database returned no current time, so its time zone could not be checked.");
				}
				return;
			}
			final long difference = rr.date.getTime() - timeServer;
			// Rounds to the nearest quarter hour. A database one hour behind gives -3 600 000 ms,
			// so -4, reported as -60 minutes. 7 minutes gives 0.47, so 0; 8 minutes gives 0.53, so
			// 1.
			final long quarterHours = Math.round(difference / (15 * 60 * 1000.0));
			final TimeZone tz = TimeZone.getDefault();
			// Differences within 7.5 minutes either way count as the same zone.
			if (0 == quarterHours) {
				if (XLog.isLoggable(XLog.FINE)) {
					XLog.zIMPLfine("com.pelrara.sync.TSS.Util", "DateUtil", "checkTimeZone", 128, 0,
							"The database time " + rr.date + " matches the server time zone " + tz.getID() + ".");
				}
				return;
			}
			final String msg = "The database time " + rr.date + " differs from the server time " + new Date(timeServer)
					+ " by " + (quarterHours * 15) + " minutes, so the database does not use the server time zone "
					+ tz.getID() + " (offset " + (tz.getOffset(timeServer) / 60000) + " minutes). Set both to the same time zone.";
			if (Configuration.NTS_IGNORE_TIMEZONE_ERROR.getBoolean()) {
				if (XLog.isLoggable(XLog.INFO)) {
					XLog.zIMPLinfo("com.pelrara.sync.TSS.Util", "DateUtil", "checkTimeZone", 138, 0,
							msg + " This is ignored because " + Configuration.NTS_IGNORE_TIMEZONE_ERROR.getNotesIniName() + " is set.");
				}
			} else if (XLog.isLoggable(XLog.SEVERE)) {
				XLog.zIMPLerror("com.pelrara.sync.TSS.Util", "DateUtil", "checkTimeZone", 142, 0, msg);
			}
		} catch (PersistenceException e) {
			if (XLog.isLoggable(XLog.WARNING)) {
				XLog.zIMPLwarning("com.pelrara.sync.TSS.Util", "DateUtil", "checkTimeZone", 146, 0,
						"Unable to read the database time to check its time zone", e);
			}
		}
	}
}
