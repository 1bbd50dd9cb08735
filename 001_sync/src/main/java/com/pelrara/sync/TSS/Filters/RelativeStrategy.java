package com.pelrara.sync.TSS.Filters;

import com.pelrara.sync.TSS.Util.DateUtil;

import java.util.Calendar;
import java.util.Locale;

/**
 * The strategy for a date condition relative to the current date, read from the operator and the
 * value of its TimeResponse: "last:N:period" or "next:N:period" (period day(s), week(s) or
 * month(s)) stand for the day N periods before or after today, "today" for today, and
 * "thisweek", "thismonth" and "thisyear" for the current week, month and year. The condition
 * compares the item's date with that reference period, the same way
 * FilterCacheEngine.getBoundsForFilter bounds it:
 * <ul>
 * <li>&gt;= : on or after the period's start</li>
 * <li>&lt;= : on or before the period's end</li>
 * <li>&lt; : before the period's start</li>
 * <li>&gt; : after the period's end</li>
 * <li>= and != : within the period (as for the bounds, != is not negated)</li>
 * </ul>
 * Shifting the item's period back by the offset gives the window of current times; for example
 * "modtime&gt;=last:7:days" passes an item modified on the 3rd until the end of the 10th.
 * Values that do not move with the current date (monthend, yearend, dates) are not relative and
 * throw IllegalArgumentException, which leaves the item unevaluated.
 */
public class RelativeStrategy extends AbstractFilterStrategy {

	private final TimeResponse timeResponse;

	public RelativeStrategy(TimeResponse timeResponse) {
		this.timeResponse = timeResponse;
	}

	/** The Calendar field of the offset, and its signed count. */
	private int offsetField;
	private int offsetCount;
	/** The Calendar field of the reference period: DAY_OF_YEAR, WEEK_OF_YEAR, MONTH or YEAR. */
	private int periodField;

	/**
	 * Reads the value of the TimeResponse into the offset and the reference period.
	 */
	private void parseExprValue() {
		// The value is lowercased with English rules, so "THISWEEK" matches whatever the default
		// locale is.
		final String expr = timeResponse.getExprValue().trim().toLowerCase(Locale.ENGLISH);
		// The fields are reset on every call, because parseExprValue runs again for each bounds
		// call.
		offsetField = Calendar.DAY_OF_YEAR;
		offsetCount = 0;
		periodField = Calendar.DAY_OF_YEAR;
		if (expr.startsWith("last") || expr.startsWith("next")) {
			final String[] parts = expr.split(":");
			// The value must have exactly three parts: "last:7" throws, and a count that is not a
			// number throws NumberFormatException, which is an IllegalArgumentException too.
			if (3 != parts.length) {
				throw new IllegalArgumentException("Not a relative date: " + expr);
			}
			final int count = Integer.parseInt(parts[1].trim());
			// "last" gives a negative count, so "last:7:days" has offsetCount -7.
			offsetCount = expr.startsWith("next") ? count : -count;
			final String period = parts[2].trim();
			// The prefix test accepts both the singular and the plural form of a period.
			if (period.startsWith("day")) {
				offsetField = Calendar.DAY_OF_YEAR;
			} else if (period.startsWith("week")) {
				offsetField = Calendar.WEEK_OF_YEAR;
			} else if (period.startsWith("month")) {
				offsetField = Calendar.MONTH;
			} else {
				throw new IllegalArgumentException("Unknown period in " + expr);
			}
		} else if ("thisweek".equals(expr)) {
			periodField = Calendar.WEEK_OF_YEAR;
		} else if ("thismonth".equals(expr)) {
			periodField = Calendar.MONTH;
		} else if ("thisyear".equals(expr)) {
			periodField = Calendar.YEAR;
		} else if (!"today".equals(expr)) {
			throw new IllegalArgumentException("Not a relative date: " + expr);
		}
	}

	/**
	 * Moves cal from the item's date to the reference period that contains it seen from the
	 * current time, i.e. back by the offset, then to the start or the end of that period.
	 */
	private void toShiftedPeriodBound(Calendar cal, boolean end) {
		// The offset is undone: for "last:7:days" seven days are added, so an item dated the 3rd
		// lands on the 10th.
		cal.add(offsetField, -offsetCount);
		switch (periodField) {
		case Calendar.WEEK_OF_YEAR:
			if (end) DateUtil.getThisWeekEnd(cal); else DateUtil.getThisWeekStart(cal);
			break;
		case Calendar.MONTH:
			if (end) DateUtil.getThisMonthEnd(cal); else DateUtil.getThisMonthStart(cal);
			break;
		case Calendar.YEAR:
			if (end) DateUtil.getThisYearEnd(cal); else DateUtil.getThisYearStart(cal);
			break;
		default:
			if (end) DateUtil.getThisDayEnd(cal); else DateUtil.getThisDayStart(cal);
			break;
		}
	}

	@Override
	public void offsetToMinBounds(Calendar cal) {
		// A value that is not relative throws here, before cal is changed.
		parseExprValue();
		switch (timeResponse.getOperator()) {
		case FilterCacheEngine.LT_EQ_OP:
		case FilterCacheEngine.EQ_OP:
		case FilterCacheEngine.NOT_EQ_OP:
			// from the start of the shifted period on, that start included
			toShiftedPeriodBound(cal, false);
			// The bound is one millisecond before the start.
			cal.add(Calendar.MILLISECOND, -1);
			break;
		case FilterCacheEngine.LT_OP:
			// only after the shifted period
			toShiftedPeriodBound(cal, true);
			break;
		default:
			// >= and > pass for any earlier current time
			cal.setTimeInMillis(0L);
			break;
		}
	}

	@Override
	public void offsetToMaxBounds(Calendar cal) {
		parseExprValue();
		switch (timeResponse.getOperator()) {
		case FilterCacheEngine.GT_EQ_OP:
		case FilterCacheEngine.EQ_OP:
		case FilterCacheEngine.NOT_EQ_OP:
			// up to the end of the shifted period, that end included
			toShiftedPeriodBound(cal, true);
			cal.add(Calendar.MILLISECOND, 1);
			break;
		case FilterCacheEngine.GT_OP:
			// only before the shifted period
			toShiftedPeriodBound(cal, false);
			break;
		default:
			// <= and < pass for any later current time
			cal.setTimeInMillis(Long.MAX_VALUE);
			break;
		}
	}

	@Override
	public String toString() {
		// The time zone may be null, so its ID is only read when one is set.
		return "RelativeStrategy[op=" + timeResponse.getOperator() + ", value=" + timeResponse.getExprValue()
				+ ", tz=" + (null == getTimeZone() ? null : getTimeZone().getID()) + "]";
	}
}
