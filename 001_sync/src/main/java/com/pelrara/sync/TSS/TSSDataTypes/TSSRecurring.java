package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.logging.XLogManager;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 A repeating item, such as a repeating event.
 */
public class TSSRecurring {


	/**
	 * Recur every m_interval hour
	 *
	 */
	public static final byte FREQUENCY_HOURLY = 0;
	/**
	 * Recur every m_interval day
	 *
	 */
	public static final byte FREQUENCY_DAILY = 1;
	/**
	 * Recur every m_interval week, on days of week for which m_daysOfWeek is set.
	 *
	 */
	public static final byte FREQUENCY_WEEKLY = 2;
	/**
	 * Recur every m_interval month, depending:
	 * If m_weeksOfMonth is set, then recur every m_interval month on the
	 * week of month in which m_weeksOfMonth is set, for days for which m_daysOfWeek is set.
	 * Otherwise recur on days of month for which m_daysOfMonth is set.
	 *
	 */
	public static final byte FREQUENCY_MONTHLY = 3;
	/**
	 * Recur every m_interval year, depending:
	 * if m_monthsOfYear is set, recur once a year for months of year for
	 * which m_monthsOfYear is set.
	 * Otherwise recur on days of month for which m_daysOfMonth is set.
	 *
	 */
	public static final byte FREQUENCY_YEARLY = 4;

	/**
	 * Do not recur on any day of the week.
	 *
	 */
	public static final short DAYSOFWEEK_NONE = 0x0000;
	/**
	 * Recur on Monday.
	 *
	 */
	public static final short DAYSOFWEEK_MONDAY = 0x0001;
	/**
	 * Recur on Tuesday.
	 *
	 */
	public static final short DAYSOFWEEK_TUESDAY = 0x0002;
	/**
	 * Recur on Wednesday.
	 *
	 */
	public static final short DAYSOFWEEK_WEDNESDAY = 0x0004;
	/**
	 * Recur on Thursday.
	 *
	 */
	public static final short DAYSOFWEEK_THURSDAY = 0x0008;
	/**
	 * Recur on Friday.
	 *
	 */
	public static final short DAYSOFWEEK_FRIDAY = 0x0010;
	/**
	 * Recur on Saturday.
	 *
	 */
	public static final short DAYSOFWEEK_SATURDAY = 0x0020;
	/**
	 * Recur on Sunday.
	 *
	 */
	public static final short DAYSOFWEEK_SUNDAY = 0x0040;
	/**
	 * Recur on SATURDAY and SUNDAY.
	 *
	 */
	public static final short DAYSOFWEEK_WEEKEND = 0x0100;
	/**
	 * Recur on MONDAY through FRIDAY.
	 *
	 */
	public static final short DAYSOFWEEK_WEEKDAY = 0x0200;
	/**
	 * Recur on every day of week.
	 *
	 */
	public static final short DAYSOFWEEK_DAILY = (DAYSOFWEEK_WEEKEND | DAYSOFWEEK_WEEKDAY);

	/**
	 * Recur on first occurrence of day of week in month that is set in m_daysOfWeek.
	 *
	 */
	public static final byte WEEKSOFMONTH_FIRST = 0x01;
	/**
	 * Recur on second occurrence of day of week in month that is set in m_daysOfWeek.
	 *
	 */
	public static final byte WEEKSOFMONTH_SECOND = 0x02;
	/**
	 * Recur on third occurrence of day of week in month that is set in m_daysOfWeek.
	 *
	 */
	public static final byte WEEKSOFMONTH_THIRD = 0x04;
	/**
	 * Recur on fourth occurrence of day of week in month that is set in m_daysOfWeek.
	 *
	 */
	public static final byte WEEKSOFMONTH_FOURTH = 0x08;
	/**
	 * Recur on last occurrence of day of week in month that is set in m_daysOfWeek.
	 *
	 */
	public static final byte WEEKSOFMONTH_LAST = 0x10;

	// used to determine if due date existts
	// The Until date could be TSSDate(0) or TSSDate(0x7fffffff)
	// So we can't tell whether it really was set by this
	private boolean m_hasduedate = false;

	// Serialization format version with plain byte fields.
	private static final byte OLDVERSION = 1;
	// Serialization format version with encoded frequency and count.
	private static final byte VERSION = 2;

	private byte m_frequency = FREQUENCY_DAILY;

	private int m_interval = 1;

	// If m_frequency is FREQUENCY_HOURLY, m_interval specifies to the n hours,
	// and m_intervalMinutes specifies n minutes.
	// if m_frequency is other than FREQUENCY_HOURLY, m_intervalMinutes should be set to 0.
	private byte m_intervalMinutes = 0;

	// Start and end date/time of this item
	private TSSDate m_start = null;
	private TSSDateFormat m_startFormat = null;

	// If m_hasduedate is false, m_until is TSSDate(0) or null and has no end date meaning.
	private TSSDate m_until = null;
	private TSSDateFormat m_untilFormat = null;

	private int m_count = 0;

	// Logical OR of WEEKSOFMONTH_* constants
	private byte m_weeksOfMonth = 0;
	// Logical OR of DAYSOFWEEK_* constants
	private short m_daysOfWeek = 0;
	// Logical OR of (2^ n) for days of month -- bit 0 (LSB) is first day of month,
	// Bit 31 is last day of month.
	private int m_daysOfMonth = 0;
	// Logical OR of (2^ n) for months of year -- bit 0 (LSB) is first month of year,
	// Bit 11 is last month of year.
	private short m_monthsOfYear = 0;


	/**
	 * Create a new TSSRecurring.
	 *
	 */
	public TSSRecurring() {
		// A new recurrence is daily with interval 1, no due date, until TSSDATE0 and start taken
		// from a fresh TSSDate.
		super();
		m_until = TSSDate.TSSDATE0;
		m_start = new TSSDate();

		// Create a cal in GMT and use it to fill in the two TSSDateFormats.
		Calendar reUse = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Both formats are filled from the same GMT calendar, so start and until are interpreted
		// in the same zone.
		m_startFormat = new TSSDateFormat(m_start, reUse);
		m_untilFormat = new TSSDateFormat(m_until, reUse);
	}


	/**
	 * Compares the recurrence rule of two recurrences.
	 */
	public boolean compareTo(TSSRecurring tsCompare) {

		// Only the rule is compared. Count and the TSSDate fields are not examined, and start is
		// compared through its format.
		if (tsCompare.getFrequency() != m_frequency) {
			return false;
		}

		if (tsCompare.getInterval() != m_interval) {
			return false;
		}

		// Interval minutes matter only for hourly rules, so two non-hourly rules with different
		// minute values still compare equal.
		if (m_frequency == FREQUENCY_HOURLY) {
			if (tsCompare.getIntervalMinutes() != m_intervalMinutes) {
				return false;
			}
		}

		// A null start format matches only another null start format.
		if (tsCompare.getStartFormat() == null) {
			if (m_startFormat != null) {
				return false;
			}
		} else if (!tsCompare.getStartFormat().equals(m_startFormat)) {
			return false;
		}

		if (tsCompare.getDaysOfWeek() != m_daysOfWeek) {
			return false;
		}

		if (tsCompare.getDaysOfMonth() != m_daysOfMonth) {
			return false;
		}

		if (tsCompare.getWeeksOfMonth() != m_weeksOfMonth) {
			return false;
		}

		if (tsCompare.getMonthsOfYear() != m_monthsOfYear) {
			return false;
		}
		if (tsCompare.getUntilFormat() == null) {
			if (m_untilFormat != null) {
				return false;
			}
		} else if (!tsCompare.getUntilFormat().equals(m_untilFormat)) {
			return false;
		}

		return true;
	}

	/**
	 * Creates a new <code>TSSRecurring</code> and initializes it from the data
	 * in <code>in</code>.
	 *
	 * <p> Reverses the serialization process done by <code>serialize()</code>.
	 *
	 *
	 * @param in        stream containing serialized recurring object, as
	 *                  written by <code>serialize()</code>.
	 * @throws IOException
	 *                  if error occurred while reading from <code>in</code>.
	 */
	public TSSRecurring(DataInputStream in) throws IOException {
		// The first byte selects the layout. Only OLDVERSION gets the old layout, and every other
		// value is read as the VERSION layout.
		byte version = in.readByte();

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// The old layout stores the interval in one signed byte and always writes the until
		// format, whether or not a due date is set.
		if (version == OLDVERSION) {
			m_frequency = in.readByte();
			// The byte is sign-extended into the int, so a stored 0xFF reads back as an interval
			// of -1. The setInterval check does not run on this path.
			m_interval = in.readByte();

			// if m_frequency is FREQUENCY_HOURLY, m_interval specifies to the n hours,
			// and m_intervalMinutes specifies n minutes.
			// if m_frequency is other than FREQUENCY_HOURLY, m_intervalMinutes should be set to 0.
			m_intervalMinutes = in.readByte();

			m_startFormat = new TSSDateFormat(in);
			m_start = m_startFormat.getTSSDate(cal);

			m_hasduedate = in.readBoolean();
			m_untilFormat = new TSSDateFormat(in);
			m_until = m_untilFormat.getTSSDate(cal);

			m_count = in.readInt();

			m_daysOfWeek = in.readShort();
			m_daysOfMonth = in.readInt();
			m_weeksOfMonth = in.readByte();
			m_monthsOfYear = in.readShort();

		} else {
			// Frequency and count are written as encoded values
			m_frequency = new SCAUtil.EncodedValue(in).byteValue();

			m_interval = in.readInt();

			m_intervalMinutes = in.readByte();

			m_startFormat = new TSSDateFormat(in);
			m_start = m_startFormat.getTSSDate(cal);
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSRecurring", "<init>", 300, 0, "m_startFormat = " + m_startFormat.toString() + " m_start (using GMT) = " + m_start);
			}

			m_hasduedate = in.readBoolean();
			if (XLog.isLoggable(XLog.FINEST)) {
				XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSRecurring", "<init>", 303, 0, "m_hasduedate=" + m_hasduedate);
			}
			// serialize() writes the until format only when a due date is set, so it can be read
			// only under the same condition.
			if (m_hasduedate) {
				m_untilFormat = new TSSDateFormat(in);
				m_until = m_untilFormat.getTSSDate(cal);
				if (XLog.isLoggable(XLog.FINEST)) {
					XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSRecurring", "<init>", 310, 0, "m_untilFormat = " + m_untilFormat.toString() + " m_until (using GMT) = " + m_until);
				}
			} else {
				// With no due date, until falls back to TSSDATE0 with a GMT format, the same state
				// the no-argument constructor produces.
				m_until = TSSDate.TSSDATE0;
				// Create a cal in GMT and use it to fill in the TSSDateFormat.
				m_untilFormat = new TSSDateFormat(m_until, cal);
			}

			// Count is encoded like frequency, so its byte length varies. The fixed-width fields
			// follow it.
			m_count = new SCAUtil.EncodedValue(in).intValue();

			m_daysOfWeek = in.readShort();
			m_daysOfMonth = in.readInt();
			m_weeksOfMonth = in.readByte();

			m_monthsOfYear = in.readShort();
		}

		// Since our serialization format doesn't guarantee us valid results for
		//  constrained types, we must make sure m_monthsOfYear is valid
		Assertion.t(m_monthsOfYear >= 0 && m_monthsOfYear < 4096,
				"invalid month of year");
	}

	/**
	 Recreates the TSSDates from the TSSDateFormats, interpreting them in GMT.
	 The until date is only recreated if a due date is set.
	 */
	public void setTSSDates() {
		// The until format is printed only when a due date is set, because setUntil or
		// setEndDateTime may have left it null.
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSRecurring", "setTSSDates", 332, 0, "m_startFormat = " + m_startFormat.toString() + " m_untilFormat = " + (m_hasduedate ? m_untilFormat.toString() : "none"));
		}
		// Use a Calndar in GMT to get the TSSDate from m_startFormat
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Start is always rebuilt in GMT. Until is rebuilt only when a due date is set, otherwise
		// it keeps its current value, which may be null or TSSDATE0.
		m_start = new TSSDate(m_startFormat.getDate(cal));
		if (m_hasduedate) {
			m_until = new TSSDate(m_untilFormat.getDate(cal));
		}
	}

	// Writes this recurrence to out; cal is only used for trace output.
	public final void serialize(Calendar cal, DataOutputStream out) throws IOException {
		// The writer always emits the newer layout, so the output never uses OLDVERSION.
		out.writeByte(VERSION);

		SCAUtil.writeEncoded(m_frequency, out);

		out.writeInt(m_interval);

		// if m_frequency is FREQUENCY_HOURLY, m_interval specifies to the n hours,
		// and m_intervalMinutes specifies n minutes.
		// if m_frequency is other than FREQUENCY_HOURLY, m_intervalMinutes should be set to 0.
		out.writeByte(m_intervalMinutes);

		// The start format is dereferenced unconditionally, so it must be non-null before
		// serializing.
		m_startFormat.serialize(out);

		out.writeBoolean(m_hasduedate);
		// When there is no due date, the until format is omitted, and readers reconstruct it as
		// TSSDATE0.
		if (m_hasduedate) {
			m_untilFormat.serialize(out);
		}

		// count is written as an encoded value
		SCAUtil.writeEncoded(m_count, out);

		// These four fixed-width fields come last. Day-of-month uses all 32 bits, including bit
		// 31.
		out.writeShort(m_daysOfWeek);
		out.writeInt(m_daysOfMonth);
		out.writeByte(m_weeksOfMonth);
		out.writeShort(m_monthsOfYear);
		if (XLog.isLoggable(XLog.FINEST)) {
			XLog.zIMPLfinest("com.pelrara.sync.TSS.TSSDataTypes", "TSSRecurring", "serialize", 366, 0, " VERSION=" + VERSION + "\n cal tz=" + cal.getTimeZone().getID() + " m_frequency=" + m_frequency + "\n m_interval=" + m_interval + "\n m_intervalMinutes=" + m_intervalMinutes + "\n m_start=" + m_start + " ser as " + m_startFormat.toString() + "\n m_startFormat=" + m_startFormat + "\n m_hasduedate=" + m_hasduedate + "\n m_until=" + m_until + "\n m_untilFormat=" + m_untilFormat + "\n m_count=" + m_count + "\n m_daysOfWeek=" + m_daysOfWeek + "\n m_daysOfMonth=" + m_daysOfMonth + "\n m_weeksOfMonth=" + m_weeksOfMonth + "\n m_monthsOfYear=" + m_monthsOfYear + "\n");
		}
	}

	/**
	 * Sets the repeat state <code>TSSRecurring</code> must follow.
	 *
	 * @param frequency     one of the <code>FREQUENCY_*</code> constants.
	 *                      @see TSSRecurring#FREQUENCY_HOURLY
	 * 			    @see TSSRecurring#FREQUENCY_DAILY
	 * 			    @see TSSRecurring#FREQUENCY_WEEKLY
	 * 			    @see TSSRecurring#FREQUENCY_MONTHLY
	 * 			    @see TSSRecurring#FREQUENCY_YEARLY
	 */
	public final void setFrequency(byte frequency) {
		// Only values 0 through 4, hourly through yearly, are accepted. The stream constructor
		// does not apply this check.
		Assertion.inRange(frequency, FREQUENCY_HOURLY, FREQUENCY_YEARLY);
		m_frequency = frequency;
	}

	/**
	 * Whether the <code>TSSRecurring</code> has an end of the recuring data set.
	 * ie, the last day of the recurring data set
	 *
	 */
	public final boolean hasDueDate() {
		return m_hasduedate;
	}

	/**
	 * Whether the <code>TSSRecurring</code> has an end of the recuring data set.
	 * ie, the last day of the recurring data set
	 *
	 */
	public final boolean hasUntilDate() {
		return m_hasduedate;
	}

	/**
	 * Get the repeat state <code>TSSRecurring</code> will follow.
	 *
	 * @return              one of the <code>FREQUENCY_*</code> constants.
	 *                      @see TSSRecurring#FREQUENCY_HOURLY
	 * 			    @see TSSRecurring#FREQUENCY_DAILY
	 * 			    @see TSSRecurring#FREQUENCY_WEEKLY
	 * 			    @see TSSRecurring#FREQUENCY_MONTHLY
	 * 			    @see TSSRecurring#FREQUENCY_YEARLY
	 */
	public final byte getFrequency() {
		return m_frequency;
	}

	/**
	 * Sets the <code>TSSRecurring</code>'s interval.
	 *
	 * <p>The frequency (set by <code>setFrequency()</code>) determines how
	 * we interpret <code>interval</code>.
	 *
	 * @param interval      must be at least 1
	 */
	public final void setInterval(int interval) {
		// Asserts 1 <= interval, so zero and negative intervals are rejected here.
		Assertion.isLessThanOrEqual(1, (long) interval);
		m_interval = interval;
	}

	/**
	 * Returns the <code>TSSRecurring</code>'s interval, interpreted
	 * according to its repeat state (set by <code>setFrequency</code>).
	 *
	 */
	public final int getInterval() {
		return m_interval;
	}

	/**
	 * Returns the <code>TSSRecurring</code>'s interval minute, based on its repeat
	 * state(set by <code>setFrequency</code>).
	 *
	 */
	public final byte getIntervalMinutes() {
		return m_intervalMinutes;
	}

	/**
	 Sets the start date/time; the start TSSDate is derived from it in GMT.
	 */
	public final void setStartDateTime(TSSDateFormat start) {
		m_startFormat = start;
		// Start is always derived in GMT, regardless of the zone inside the given format.
		m_start = start.getTSSDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
	}

	/**
	 * Returns the start date of this item.
	 *
	 * @see #setStartDateTime(TSSDateFormat)
	 */
	public final TSSDate getStart() {
		return m_start;
	}
	/**
	 * Returns the start date as you set it.
	 *
	 */
	public final TSSDateFormat getStartFormat() {
		return m_startFormat;
	}

	/**
	 * Sets a date after which we will have no more repeats.
	 * A null or negative date means no end date.
	 */
	public final void setUntil(TSSDate until) {
		// A time of exactly 0 is not negative, so it counts as a real due date. Only null or a
		// time before 0 clears it.
		if (until == null || 0L > until.getTime()) {
			// no end date
			m_hasduedate = false;
			// After clearing, both until and its format are null, not TSSDATE0. Callers of
			// getUntil must handle both forms.
			m_until = null;
			m_untilFormat = null;
		} else {
			m_hasduedate = true;
			// The format is derived in GMT so it matches how the stream constructor and
			// setTSSDates read it back.
			m_untilFormat = new TSSDateFormat(until,
					new GregorianCalendar(TimeZone.getTimeZone("GMT")));
			m_until = until;
		}
	}

	/**
	 * Sets a date after which we will have no more repeats.
	 *
	 * @param until can be null to specify no end.
	 */
	public final void setEndDateTime(TSSDateFormat until) {
		m_untilFormat = until;
		// The due-date flag follows purely from whether a format was supplied.
		m_hasduedate = (until == null) ? false : true;

		// Since until returns a TSSDate, we will create a TSSDate from the TSSDateFormat
		// using a Calendar that is in the GMT timezone.
		if (m_hasduedate
				&& until != null) {
			// Until is derived in GMT, matching the start date.
			m_until = until.getTSSDate(new GregorianCalendar(TimeZone.getTimeZone("GMT")));
		} else {
			m_until = null;
		}
	}

	/**
	 * Returns the <code>TSSRecurring</code>'s end date.
	 *
	 * @return the repeat end date, or TSSDate.TSSDATE0 or null if no end date is set.
	 */
	public final TSSDate getUntil() {
		// May return null after setUntil or setEndDateTime cleared the date, or TSSDATE0 after
		// construction or deserialization without a due date.
		return m_until;
	}
	public final TSSDateFormat getUntilFormat() {
		return m_untilFormat;
	}


	/**
	 * Sets number of repeats <code>TSSRecurring</code> is to have.
	 *
	 * @param count         number of occurrences.
	 */
	public final void setCount(int count) {
		m_count = count;
	}

	/**
	 * Returns the number of repeats <code>TSSRecurring</code> is to have.
	 *
	 * @return number of occurrences.
	 */
	public final int getCount() {
		return m_count;
	}

	/**
	 * Set days of week on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @param daysOfWeek   logical OR of the <code>DAYSOFWEEK_*</code> constants.
	 * 			    @see #DAYSOFWEEK_MONDAY
	 * 			    @see #DAYSOFWEEK_TUESDAY
	 * 			    @see #DAYSOFWEEK_WEDNESDAY
	 * 			    @see #DAYSOFWEEK_THURSDAY
	 * 			    @see #DAYSOFWEEK_FRIDAY
	 * 			    @see #DAYSOFWEEK_SATURDAY
	 * 			    @see #DAYSOFWEEK_SUNDAY
	 * 			    @see #DAYSOFWEEK_DAILY
	 * 			    @see #DAYSOFWEEK_WEEKDAY
	 * 			    @see #DAYSOFWEEK_WEEKEND
	 */
	public final void setDaysOfWeek(short daysOfWeek) {
		m_daysOfWeek = daysOfWeek;
	}

	/**
	 * Return days of week on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @return logical OR of the <code>DAYSOFWEEK_*</code> constants.
	 * 			    @see #DAYSOFWEEK_MONDAY
	 * 			    @see #DAYSOFWEEK_TUESDAY
	 * 			    @see #DAYSOFWEEK_WEDNESDAY
	 * 			    @see #DAYSOFWEEK_THURSDAY
	 * 			    @see #DAYSOFWEEK_FRIDAY
	 * 			    @see #DAYSOFWEEK_SATURDAY
	 * 			    @see #DAYSOFWEEK_SUNDAY
	 * 			    @see #DAYSOFWEEK_DAILY
	 * 			    @see #DAYSOFWEEK_WEEKDAY
	 * 			    @see #DAYSOFWEEK_WEEKEND
	 */
	public final short getDaysOfWeek() {
		return m_daysOfWeek;
	}

	/**
	 * Set days of month on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @param daysOfMonth logical OR of <code>2^i</code>, where <code>i</code>
	 *                      is the day of month (LSB is day 1, MSB is last day).
	 */
	public final void setDaysOfMonth(int daysOfMonth) {
		m_daysOfMonth = daysOfMonth;
	}

	/**
	 * Returns days of month on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @return logical OR of <code>2^i</code>, where <code>i</code>
	 *         is the day of month (LSB is day 1, MSB is last day).
	 */
	public final int getDaysOfMonth() {
		return m_daysOfMonth;
	}

	/**
	 * Set weeks of month on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @param weeksOfMonth logical OR of the <code>WEEKSOFMONTH_*</code> constants.
	 * 			    @see #WEEKSOFMONTH_FIRST
	 * 			    @see #WEEKSOFMONTH_SECOND
	 * 			    @see #WEEKSOFMONTH_THIRD
	 * 			    @see #WEEKSOFMONTH_FOURTH
	 * 			    @see #WEEKSOFMONTH_LAST
	 */
	public final void setWeeksOfMonth(byte weeksOfMonth) {
		m_weeksOfMonth = weeksOfMonth;
	}

	/**
	 * Returns weeks of month on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @return logical OR of the <code>WEEKSOFMONTH_*</code> constants.
	 *         @see #WEEKSOFMONTH_FIRST
	 *         @see #WEEKSOFMONTH_SECOND
	 *         @see #WEEKSOFMONTH_THIRD
	 *         @see #WEEKSOFMONTH_FOURTH
	 *         @see #WEEKSOFMONTH_LAST
	 */
	public final byte getWeeksOfMonth() {
		return m_weeksOfMonth;
	}

	/**
	 * Set months of year on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @param monthsOfYear logical OR of <code>2^i</code>, where <code>i</code>
	 *                      is the month of year (0 is January, 11 is December).
	 */
	public final void setMonthsOfYear(short monthsOfYear) {
		// Values 0 to 4095 pass. For example, January plus December is 1 | 2048 = 2049.
		m_monthsOfYear = monthsOfYear;
		// Since our serialization format doesn't guarantee us valid results for
		//  constrained types, we must make sure m_monthsOfYear is valid
		Assertion.t(m_monthsOfYear >= 0 && m_monthsOfYear < 4096,
				"invalid month of year");
	}

	/**
	 * Returns months of year on which <code>TSSRecurring</code> is to repeat.
	 *
	 * @return logical OR of <code>2^i</code>, where <code>i</code>
	 *         is the month of year (0 is January, 11 is December).
	 */
	public final short getMonthsOfYear() {
		return m_monthsOfYear;
	}


	/**
	 * Writes one line per field, each prefixed by indent. Known flag bits are also listed by name
	 * or number after the raw value.
	 */
	public final void getDebuggingDump(String indent,
			ConstrainedStringBuilder sb) {
		// String.valueOf lets a null format print as "null" instead of throwing.
		final String startFormat = String.valueOf(m_startFormat);
		final String untilFormat = String.valueOf(m_untilFormat);

		sb.append(indent).append("m_frequency = ").append(m_frequency);
		// An out-of-range frequency prints only its number.
		switch (m_frequency) {
			case FREQUENCY_HOURLY:
				sb.append(" FREQUENCY_HOURLY");
				break;
			case FREQUENCY_DAILY:
				sb.append(" FREQUENCY_DAILY");
				break;
			case FREQUENCY_WEEKLY:
				sb.append(" FREQUENCY_WEEKLY");
				break;
			case FREQUENCY_MONTHLY:
				sb.append(" FREQUENCY_MONTHLY");
				break;
			case FREQUENCY_YEARLY:
				sb.append(" FREQUENCY_YEARLY");
				break;
		}
		sb.append('\n');

		sb.append(indent).append("m_interval = ").append(m_interval).append(
				'\n');

		sb.append(indent).append("m_intervalMinutes = ").append(
				m_intervalMinutes).append('\n');

		sb.append(indent).append("m_startFormat = ").append(startFormat).append(
				'\n');
		sb.append(indent).append("m_start = ").append(m_start).append('\n');

		sb.append(indent).append("m_hasduedate = ").append(m_hasduedate).append(
				'\n');
		sb.append(indent).append("m_untilFormat = ").append(untilFormat).append(
				'\n');
		sb.append(indent).append("m_until = ").append(m_until).append('\n');

		sb.append(indent).append("m_count = ").append(m_count).append('\n');

		sb.append(indent).append("m_daysOfWeek = ").append(m_daysOfWeek);
		if ((m_daysOfWeek & DAYSOFWEEK_MONDAY) != 0) {
			sb.append(" DAYSOFWEEK_MONDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_TUESDAY) != 0) {
			sb.append(" DAYSOFWEEK_TUESDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_WEDNESDAY) != 0) {
			sb.append(" DAYSOFWEEK_WEDNESDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_THURSDAY) != 0) {
			sb.append(" DAYSOFWEEK_THURSDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_FRIDAY) != 0) {
			sb.append(" DAYSOFWEEK_FRIDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_SATURDAY) != 0) {
			sb.append(" DAYSOFWEEK_SATURDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_SUNDAY) != 0) {
			sb.append(" DAYSOFWEEK_SUNDAY");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_WEEKEND) != 0) {
			sb.append(" DAYSOFWEEK_WEEKEND");
		}
		if ((m_daysOfWeek & DAYSOFWEEK_WEEKDAY) != 0) {
			sb.append(" DAYSOFWEEK_WEEKDAY");
		}
		sb.append('\n');

		sb.append(indent).append("m_daysOfMonth = ").append(m_daysOfMonth);
		// Unsigned shifts keep the high bit from sign-extending. Bits 0 through 30 print as days 1
		// through 31.
		for (int i = 0; i < 31; ++i) {
			if (((m_daysOfMonth >>> i) & 1) != 0) {
				sb.append(" " + (i + 1));
			}
		}
		// Bit 31 is shown as LAST instead of as a day number.
		if ((m_daysOfMonth >>> 31) != 0) {
			sb.append(" LAST");
		}
		sb.append('\n');

		sb.append(indent).append("m_weeksOfMonth = ").append(m_weeksOfMonth);
		// Five bits cover FIRST through LAST, so LAST prints as 5.
		for (int i = 0; i < 5; ++i) {
			if (((m_weeksOfMonth >>> i) & 1) != 0) {
				sb.append(" " + (i + 1));
			}
		}
		sb.append('\n');

		sb.append(indent).append("m_monthsOfYear = ").append(m_monthsOfYear);
		// Months print 1-based, so bit 0 shows as 1 and bit 11 as 12.
		for (int i = 0; i < 12; ++i) {
			if (((m_monthsOfYear >>> i) & 1) != 0) {
				sb.append(" " + (i + 1));
			}
		}
		sb.append('\n');
	}


	/**
	 * For debugging only. Do not use for any other purpose in production code!
	 *
	 * @see com.pelrara.sync.logging.XLogManager#getMaxTraceRecordSize()
	 */
	@Override
	public String toString() {
		// Output is capped at the trace record size, so long dumps are cut short.
		ConstrainedStringBuilder sb = new ConstrainedStringBuilder(
				XLogManager.getInstance().getMaxTraceRecordSize());
		getDebuggingDump("        ", sb);
		return sb.toString();
	}
}
