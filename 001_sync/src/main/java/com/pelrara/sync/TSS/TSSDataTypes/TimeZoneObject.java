package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.SCAUtil;
import com.pelrara.sync.logging.XLog;
import com.pelrara.sync.util.ConstrainedStringBuilder;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Ordered by id number only, so two zones with the same id compare equal whatever their names or
 * rules.
 */
public final class TimeZoneObject implements Comparable<TimeZoneObject> {

	private boolean m_isempty = true;

	public final static int STANDARD_DST_CLOCK_SETTING = (60 * 60); // in seconds

	private int m_clocksetting = 0;

	// offset from GMT in seconds
	private int m_offset;

	private String m_name = "";

	private long m_idNum = 0;

	private byte m_startMonth = 0; // 0 if noDST, 1 = Jan, 12 = Dec
	private byte m_startDayOfMonth = 0; // If month_startday not 0, this identifies the day of month that DST changes.
	private byte m_startDayOfWeekInMonth = 0; // 1 = 1st week of month, if not daystart, 5 => last week of the month
	private byte m_startDayOfWeek = 0; // if non 0, this identifies the day of the week that DST changes. 1 = sunday,
										// 7
										// = Saturday. examples: 5, -2 etc
	private int m_startTime = 0; // time of day that DST begins

	private byte m_endMonth = 0; // 0 if no DST, 1 = Jan, 12 = Dec
	private byte m_endDayOfMonth = 0; // If end_month is non 0, this identifies the day of month that DST ends
	private byte m_endDayOfWeekInMonth = 0; // 1 = 1st week of month, if not dayend, 5 => last week of the month
	private byte m_endDayOfWeek = 0; // if an end_week exists, this identifies the day of the week that DST ends. 1 =
										// sunday, 7 = Saturday. examples: 5, -2 etc
	private int m_endTime = 0; // time of day that DST ends

	private boolean m_dst;

	private TSSDate m_startdate = TSSDate.TSSDATE0;

	private TSSDate m_enddate = TSSDate.TSSDATE0;

	private int m_bias1 = 0;

	private static final byte VERSION = 4;

	/**
	 * This contructor is only used for creating empty objects. initialize the class with nontype for the timezone
	 * information
	 */
	public TimeZoneObject() {
	}

	/**
	 * This contructor is used for creating objects without DST timezone information
	 */
	public TimeZoneObject(long idNum, String name, int rawOffset) {
		m_offset = rawOffset;
		m_name = name;
		if (m_name == null)
			m_name = "";
		m_idNum = idNum;
		m_isempty = false;

		makeNonDSTSimpleTimeZone();
	}

	/**
	 * This constructor is used for creating objects with DST timezone information and the standard clock setting
	 */
	public TimeZoneObject(long idNum, String name, int rawOffset, int startDayOfWeek, int startDayofMonth, int startDayOfWeekInMonth, int startMonth, int startTime,
		  int endDayOfWeek, int endDayofMonth, int endDayOfWeekInMonth, int endMonth, int endTime) {
		m_offset = rawOffset;
		m_name = name;
		if (m_name == null)
			m_name = "";
		m_idNum = idNum;
		m_startMonth = (byte) startMonth;
		m_startDayOfWeekInMonth = (byte) startDayOfWeekInMonth;
		m_startDayOfWeek = (byte) startDayOfWeek;
		m_startTime = startTime;
		m_endMonth = (byte) endMonth;
		m_endDayOfWeekInMonth = (byte) endDayOfWeekInMonth;
		m_endDayOfWeek = (byte) endDayOfWeek;
		m_endTime = endTime;
		m_startDayOfMonth = (byte) startDayofMonth;
		m_endDayOfMonth = (byte) endDayofMonth;

		m_clocksetting = STANDARD_DST_CLOCK_SETTING;

		m_isempty = false;
		// DST is on only when both month and week are set at each end, or both month and day of
		// month are set at each end; a zero anywhere in the pair drops the zone to a fixed offset.
		m_dst = (isStandardDST() || isMonthDST());

		makeSimpleTimeZone();
	}

	/**
	 * This contructor is used for creating objects with DST timezone information and a given clock setting
	 */
	public TimeZoneObject(long idNum, String name, int rawOffset, int startDayOfWeek, int startdayofmonth, int startDayOfWeekInMonth, int startMonth, int startTime,
		  int endDayOfWeek, int enddayofmonth, int endDayOfWeekInMonth, int endMonth, int endTime, int clocksetting) {
		this(idNum, name, rawOffset, startDayOfWeek, startdayofmonth, startDayOfWeekInMonth, startMonth, startTime, endDayOfWeek, enddayofmonth, endDayOfWeekInMonth, endMonth,
			  endTime);
		// Runs after the delegated constructor has built the SimpleTimeZone, so the clock setting
		// only affects what is stored and serialized, not the zone rule.
		m_clocksetting = clocksetting;
	}

	private void makeSimpleTimeZone() {
		if (m_dst) {
			makeDSTSimpleTimeZone();
		} else {
			makeNonDSTSimpleTimeZone();
		}
	}

	private void makeDSTSimpleTimeZone() {
		try {

			int startDay;
			int startDayOfWeek = m_startDayOfWeek;

			int endDay;
			int endDayOfWeek = m_endDayOfWeek;

			// Figure out actual starting day of month (1-31) / or -1 for last
			if (m_startDayOfMonth == 0) {
				// Week 5 means the last matching weekday of the month, which SimpleTimeZone
				// expresses as day -1 with a positive day of week.
				if (m_startDayOfWeekInMonth == 5) {
					startDay = -1;
				} else {
					// Week n maps to the first day it can start on, e.g. week 2 gives day 8, so a
					// day of week on or after day 8 is meant.
					startDay = 1 + ((m_startDayOfWeekInMonth - 1) * 7);
				}
			} else {
				startDay = m_startDayOfMonth;
			}

			// Figure out whether we use day of month or day of week depending on whether we found valid day of month.
			if (startDay != -1) {
				// A negative day of week asks SimpleTimeZone for that weekday on or after
				// startDay; when a day of month was given, its stored weekday is turned into this
				// form too.
				startDayOfWeek = -Math.abs(startDayOfWeek);
			}

			// Same as above for ending dates
			if (m_endDayOfMonth == 0) {
				if (m_endDayOfWeekInMonth == 5) {
					endDay = -1;
				} else {
					endDay = 1 + ((m_endDayOfWeekInMonth - 1) * 7);
				}
			} else {
				endDay = m_endDayOfMonth;
			}

			if (endDay != -1) {
				endDayOfWeek = -Math.abs(endDayOfWeek);
			}

			// if name is empty, make name equal to id value
			String name;
			if (m_name.isEmpty()) {
				name = String.valueOf(m_idNum);
			} else {
				name = m_name;
			}

			// Fields hold seconds and 1-based months, while SimpleTimeZone wants milliseconds and
			// 0-based months; e.g. offset 3600 becomes 3600000 and month 3 becomes 2.
			m_simpleTimeZone = new SimpleTimeZone(m_offset * 1000, name, m_startMonth - 1, startDay, startDayOfWeek, m_startTime * 1000, m_endMonth - 1, endDay, endDayOfWeek,
				  m_endTime * 1000);

		} catch (IllegalArgumentException ex) {
			if (XLog.isLoggable(XLog.SEVERE))
				XLog.zIMPLerror("com.pelrara.sync.TSS.TSSDataTypes", "TimeZoneObject", "makeDSTSimpleTimeZone", 338, 0,
					  "Bad DST rule in timezone -- probably due to old accessor sending stack garbage for recurring allday events: " + m_idNum, ex);
			// A rule SimpleTimeZone rejects falls back to a fixed-offset zone and marks the object
			// empty, so serialize then writes only the version and empty flag.
			m_simpleTimeZone = new SimpleTimeZone(m_offset * 1000, "");
			m_isempty = true;
		}
	}

	private void makeNonDSTSimpleTimeZone() {
		// if name is empty, make name equal to id value
		String name;

		if (m_name.isEmpty()) {
			name = String.valueOf(m_idNum);
		} else {
			name = m_name;
		}

		// Seconds to milliseconds; e.g. -18000 becomes -18000000.
		m_simpleTimeZone = new SimpleTimeZone(m_offset * 1000, name);

	}

	/**
	 * Return the clock affective offest(in seconds) that is applied at the timezone where the clock is setup
	 */
	public int getClockSetting() {
		return m_clocksetting;
	}

	/**
	 * Return the Offset (in seconds) from GMT of the timezone
	 */
	public int getRawOffset() {
		return m_offset;
	}

	/**
	 * Return wether the timezone uses DST
	 */
	public boolean useDaylightTime() {
		return m_dst;
	}

	/**
	 * Returns if this timezone is a standard DST
	 */
	private boolean isStandardDST() {

		if (getStartMonth() == 0 || getStartWeek() == 0 || getEndMonth() == 0 || getEndWeek() == 0)
			return false;

		return true;
	}

	/**
	 * Returns if this timezone is a month based DST
	 */
	private boolean isMonthDST() {

		if (getStartMonth() == 0 || getStartDayOfMonth() == 0 || getEndMonth() == 0 || getEndDayOfMonth() == 0)
			return false;

		return true;
	}

	/**
	 * indicates if the object is an empty object
	 */
	public boolean isEmpty() {
		return m_isempty;
	}

	/**
	 * Return the string name of the timezone
	 */
	public String getName() {
		return (m_name == null) ? "" : m_name;
	}

	/**
	 * Return the ID number of the timezone
	 */
	public long getIDNum() {
		return m_idNum;
	}

	/**
	 * Method used for sorting timezones
	 * 
	 * @return -1 if the current object is less than, 0 if equal to or 1 if greater than the pass in object
	 */
	public int compareTo(TimeZoneObject other) {
		if (m_idNum < other.getIDNum()) {
			return -1;
		} else if (m_idNum > other.getIDNum()) {
			return 1;
		} else {
			return 0;
		}
	}

	public int getStartTime() {
		return m_startTime;
	}

	public int getEndTime() {
		return m_endTime;
	}

	public byte getStartMonth() {
		return m_startMonth;
	}

	public byte getStartWeek() {
		return m_startDayOfWeekInMonth;
	}

	public byte getStartDayOfWeek() {
		return m_startDayOfWeek;
	}

	public byte getStartDayOfMonth() {
		return m_startDayOfMonth;
	}

	public byte getEndMonth() {
		return m_endMonth;
	}

	public byte getEndWeek() {
		return m_endDayOfWeekInMonth;

	}

	public byte getEndDayOfWeek() {
		return m_endDayOfWeek;

	}

	public byte getEndDayOfMonth() {
		return m_endDayOfMonth;
	}

	/**
	 * Reads a TimeZoneObject from a stream written by serialize.
	 */
	TimeZoneObject(DataInputStream src) throws IOException {
		// version byte
		src.readByte();

		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

		m_isempty = src.readBoolean();

		// Fields after the empty flag and after the DST flag are present only when the writer's
		// flags allow them; this must mirror serialize field for field.
		if (!m_isempty) {
			m_offset = src.readInt();
			m_name = new SCAUtil.EncodedValue(src).stringValue();

			m_dst = src.readBoolean();
			if (m_dst) {
				m_startMonth = src.readByte();
				m_startDayOfMonth = src.readByte();
				m_startDayOfWeekInMonth = src.readByte();
				m_startDayOfWeek = src.readByte();
				m_startTime = src.readInt();

				m_endMonth = src.readByte();
				m_endDayOfMonth = src.readByte();
				m_endDayOfWeekInMonth = src.readByte();
				m_endDayOfWeek = src.readByte();
				m_endTime = src.readInt();

				// Both dates are read in GMT, matching the calendar serialize writes them with.
				m_startdate = new TSSDateFormat(src).getTSSDate(cal);
				m_enddate = new TSSDateFormat(src).getTSSDate(cal);

				m_bias1 = src.readInt();
				m_clocksetting = src.readInt();
			}
		}
	}

	/**
	 * Serializes this object to an stream
	 */
	public void serialize(DataOutputStream dest) throws IOException {

		// The version byte is written first but the reader skips it without checking.
		dest.writeByte(VERSION);

		dest.writeBoolean(isEmpty());

		// An empty object carries nothing beyond its flag, so offset and name are lost on a round
		// trip.
		if (isEmpty()) {
			return;
		}

		dest.writeInt(m_offset);
		SCAUtil.writeEncoded(m_name, dest);

		dest.writeBoolean(m_dst);
		if (!m_dst) {
			return;
		}

		dest.writeByte(m_startMonth);
		dest.writeByte(m_startDayOfMonth);
		dest.writeByte(m_startDayOfWeekInMonth);
		dest.writeByte(m_startDayOfWeek);
		dest.writeInt(m_startTime);

		dest.writeByte(m_endMonth);
		dest.writeByte(m_endDayOfMonth);
		dest.writeByte(m_endDayOfWeekInMonth);
		dest.writeByte(m_endDayOfWeek);
		dest.writeInt(m_endTime);

		GregorianCalendar gregCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		new TSSDateFormat(m_startdate, gregCal).serialize(dest);
		new TSSDateFormat(m_enddate, gregCal).serialize(dest);

		dest.writeInt(m_bias1);
		dest.writeInt(m_clocksetting);
	}

	/**
	 * Returns a more usable SimpleTimeZone object
	 */
	public SimpleTimeZone getTimeZone() {
		// The zone is transient and the stream constructor does not build it, so it is made on
		// first use here.
		if (m_simpleTimeZone == null)
			makeSimpleTimeZone();

		return m_simpleTimeZone;
	}

	// transient SimpleTimeZone built from the rule fields; rebuilt lazily when missing.
	private transient SimpleTimeZone m_simpleTimeZone;

	/**
	 * for debugging -- dump m_all member variables
	 */
	public void getDebuggingDump(String indent, ConstrainedStringBuilder sb) {
		sb.append(indent).append("m_isempty = ").append(m_isempty).append('\n');
		if (m_isempty) {
			return;
		}
		sb.append(indent).append("m_offset = ").append(m_offset).append('\n');
		sb.append(indent).append("m_name = ").append(m_name).append('\n');
		sb.append(indent).append("m_dst = ").append(m_dst).append('\n');
		if (!m_dst) {
			return;
		}
		sb.append(indent).append("m_startMonth = ").append(m_startMonth).append('\n');
		sb.append(indent).append("m_startDayOfMonth = ").append(m_startDayOfMonth).append('\n');
		sb.append(indent).append("m_startDayOfWeekInMonth = ").append(m_startDayOfWeekInMonth).append('\n');
		sb.append(indent).append("m_startDayOfWeek = ").append(m_startDayOfWeek).append('\n');
		sb.append(indent).append("m_startTime = ").append(m_startTime).append('\n');

		sb.append(indent).append("m_endMonth = ").append(m_endMonth).append('\n');
		sb.append(indent).append("m_endDayOfMonth = ").append(m_endDayOfMonth).append('\n');
		sb.append(indent).append("m_endDayOfWeekInMonth = ").append(m_endDayOfWeekInMonth).append('\n');
		sb.append(indent).append("m_endDayOfWeek = ").append(m_endDayOfWeek).append('\n');
		sb.append(indent).append("m_endTime = ").append(m_endTime).append('\n');

		sb.append(indent).append("m_startdate = ").append(m_startdate).append('\n');

		sb.append(indent).append("m_enddate = ").append(m_enddate).append('\n');

		sb.append(indent).append("m_bias1 = ").append(m_bias1).append('\n');
		sb.append(indent).append("m_clocksetting = ").append(m_clocksetting).append('\n');
	}

	@Override
	public String toString() {
		return getName();
	}

}
