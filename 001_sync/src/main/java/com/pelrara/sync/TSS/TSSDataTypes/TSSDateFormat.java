/*
 * Calendar date and time held as separate fields (year, 0-based month, day, hour, minute, second),
 * filled from a Calendar, explicit values or a version-tagged stream. getDate turns the fields
 * back into a Date through a Calendar the caller supplies, and clamps years outside the
 * ShareConstants range to one fixed day. equals, hashCode and compareTo follow that clamped view.
 * hashCode and compareTo build their own GMT calendar.
 */
package com.pelrara.sync.TSS.TSSDataTypes;

import com.pelrara.sync.TSS.Util.Assertion;
import com.pelrara.sync.TSS.Util.ShareConstants;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date is set in GMT.
 * 
 * TSSDateFormat is Serializable only to allow the generated serialVersionUID to
 * prevent regression. It is not recommended to use Java serialization and this
 * class does not contain handling code (like readObject/writeReplace) to do so.
 *
 */
@SuppressWarnings("serial")
public final class TSSDateFormat
implements Cloneable, Comparable<TSSDateFormat>, Serializable {

    private short  m_year;
    /**
     * Holds the Calendar.MONTH value, so January is 0, not 1.
     */
    private byte   m_month;
    private byte   m_monthday;
    private byte   m_hour;
    private byte   m_minute;
    private byte   m_second;
    
    private static final byte VERSION = 3; 
	private static final long serialVersionUID = 3257009843306050102L;
    
    @Deprecated
    public TSSDateFormat(final TSSDate date) {
        this(date, new GregorianCalendar(TimeZone.getTimeZone("GMT")));
    }
    
    public TSSDateFormat(final TSSDate date, Calendar cal) {
        cal.setTime(date.getDate());
        setFromCalendar(cal);
    }
    
    public TSSDateFormat(final Date date, Calendar cal) {
        cal.setTime(date);
        setFromCalendar(cal);
    }
    
    public TSSDateFormat(final Calendar cal) {
        setFromCalendar(cal);
    }

    /**
     * Each Calendar value is narrowed by a cast; years fit the short only up to 32767.
     */
    private void setFromCalendar(Calendar cal) {
        m_year = (short) cal.get(Calendar.YEAR);
        m_month = (byte) cal.get(Calendar.MONTH);
        m_monthday = (byte) cal.get(Calendar.DAY_OF_MONTH);
        m_hour = (byte) cal.get(Calendar.HOUR_OF_DAY);
        m_minute = (byte) cal.get(Calendar.MINUTE);
        m_second = (byte) cal.get(Calendar.SECOND);
    }

    /**
     * Values are stored unchecked; month is 0-based as in Calendar, so December is 11.
     */
    public TSSDateFormat(int year, int month, int monthday, int hour, int minute, int second) {
        m_year = (short) year;
        m_month = (byte) month;
        m_monthday = (byte) monthday;
        m_hour = (byte) hour;
        m_minute = (byte) minute;
        m_second = (byte) second;
    }

    /**
     * @deprecated Use one of the TSSDate serialization constructors for new data.
     */
    public TSSDateFormat(DataInputStream mfifo) {
        try
        {
            // version byte, not used
            mfifo.readByte();
            // The layout matches serialize: a version byte, a big-endian short year, then five
            // single bytes. If a read fails, Assertion.except receives the exception and any field
            // not yet read stays 0.
            m_year = mfifo.readShort();
            m_month = mfifo.readByte();
            m_monthday = mfifo.readByte();
            m_hour = mfifo.readByte();
            m_minute = mfifo.readByte();
            m_second = mfifo.readByte();
        }
        catch (Exception e)
        {
            Assertion.except(e);
        } 

    }
    /**
     * Copy Ctor
     * @param time
     */
    public TSSDateFormat(final TSSDateFormat time)
    {
        m_year = time.m_year;
        m_minute = time.m_minute;
        m_hour = time.m_hour;
        m_second = time.m_second;
        m_monthday = time.m_monthday;
        m_month = time.m_month;
    }
    
    public int hashCode() {
        // Hashes the clamped GMT instant, so objects that equals treats as equal also get the same
        // hash. This includes out-of-range years that share a time of day.
        return getDate(new GregorianCalendar(TimeZone.getTimeZone("GMT"))).hashCode();
    }
    
	public boolean equals(Object obj) {
		if (!(obj instanceof TSSDateFormat)) {
			return false;
		}
        if (obj == this) {
            return true;
        }
		// A year below 1900 + EARLIEST_YEAR matches any other such year, and a year above 1900 +
		// LATEST_YEAR matches any other such year, when hour, minute and second agree. Month and
		// day are ignored there because getDate replaces them with January 1 or December 31.
		TSSDateFormat other = (TSSDateFormat)obj;
		
		    // map all dates > ShareConstants.LATEST_YEAR.
		    // also map all dates < ShareConstants.EARLIEST_YEAR.
		    if (m_year < 1900 + ShareConstants.EARLIEST_YEAR)
		        return other.m_year < 1900 + ShareConstants.EARLIEST_YEAR && 
		               m_hour == other.m_hour && m_minute == other.m_minute && m_second == other.m_second;
		    else if (m_year > 1900 + ShareConstants.LATEST_YEAR)
		        return other.m_year > 1900 + ShareConstants.LATEST_YEAR && 
		               m_hour == other.m_hour && m_minute == other.m_minute && m_second == other.m_second;
		
		return m_year == other.m_year && 
	    	   m_month == other.m_month && 
	    	   m_monthday == other.m_monthday && 
	    	   m_hour == other.m_hour && 
	    	   m_minute == other.m_minute && 
	    	   m_second == other.m_second;
	}

	public int compareTo(TSSDateFormat that) {
		// One GMT calendar serves both conversions; Calendar.getTime returns a new Date, so the
		// first result is unaffected when the calendar is set for the second.
		GregorianCalendar gregCal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		return getDate(gregCal).compareTo(that.getDate(gregCal));
	}
	
	public boolean serialize(DataOutputStream mfifo) {
		try {
			// Writes version byte 3 before the six fields. Assertion.except receives any write
			// failure, and the method returns true either way.
			mfifo.writeByte(VERSION);
			mfifo.writeShort(m_year);
			mfifo.writeByte(m_month);
			mfifo.writeByte(m_monthday);
			mfifo.writeByte(m_hour);
			mfifo.writeByte(m_minute);
			mfifo.writeByte(m_second);
		} catch(Exception e) {
			Assertion.except(e);
		}
		return true;
	}
    

    public Date getDate(TimeZone timezone) {
        return getDate(new GregorianCalendar(timezone));
    }

    // use this if you're creating many dates, and reuse the calendar for speed
    public Date getDate(Calendar cal) {
        try {
            // Only milliseconds are cleared, and set then overwrites year through second, so a
            // reused calendar keeps its own time zone and leniency. For example, if EARLIEST_YEAR
            // were 70, year 1950 at 10:30:00 would become January 1, 1970 10:30:00.
            cal.clear(Calendar.MILLISECOND);
            // use configurable ShareConstants.EARLIEST_YEAR and .LATEST_YEAR

            if (m_year < 1900 + ShareConstants.EARLIEST_YEAR)
                cal.set(1900 + ShareConstants.EARLIEST_YEAR, Calendar.JANUARY, 1, m_hour, m_minute, m_second);
            else if (m_year > 1900 + ShareConstants.LATEST_YEAR)
                cal.set(1900 + ShareConstants.LATEST_YEAR, Calendar.DECEMBER, 31, m_hour, m_minute, m_second);
            else
                cal.set(m_year, m_month, m_monthday, m_hour, m_minute, m_second);
            return cal.getTime();
        } catch (IllegalArgumentException e) {
            // e.g. February 29 of non-leap year
            Assertion.except(e);
            // A lenient calendar, which is the GregorianCalendar default, rolls an invalid day
            // such as February 29, 2023 into March 1. Only a non-lenient calendar throws, and then
            // the current time is returned.
            return new Date();
        }
    }

    public TSSDate getTSSDate(Calendar reuse) {
        return new TSSDate(getDate(reuse));
    }

    /**
     * @memo 
     * This is for debugging support, and will return a string of the data in the TSSDateFormat record
     * @return constructed string in human readable format
     */  

    public String toString()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.getDefault());
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        sdf.setTimeZone(cal.getTimeZone());
        cal.clear();
        cal.set(m_year, m_month, m_monthday, m_hour, m_minute, m_second);
            
        // The prefix prints the stored fields as they are, month 0-based. Fields 2024, 0, 15, 9,
        // 5, 7 give "2024.0.15.9.5.7 Mon Jan 15 09:05:07 2024 GMT" in an English locale, with no
        // year clamping.
        return m_year + "." + m_month + "." + m_monthday + "." + m_hour + "." + m_minute + "." + m_second + " " + sdf.format(cal.getTime()) + " GMT";
    }

    public short getYear() { return m_year; }
    public byte getMonth() { return m_month; }
    public byte getMonthDay() { return m_monthday; }
    public byte getHour() { return m_hour; }
    public byte getMinute() { return m_minute; }
    public byte getSecond() { return m_second; }

    /**
     * Compares the fields from year down to second and returns false when they are equal. It works
     * on the raw fields, so two years on the same side of the ShareConstants range can still order
     * here while compareTo finds them equal.
     */
    public boolean after(TSSDateFormat startDateTime) {
        // Returns true if this is later than startDateTime (if equal this will return false). 

        if (m_year > startDateTime.getYear())
            return true;
        else if (m_year == startDateTime.getYear()) {
            if (m_month > startDateTime.getMonth())
                return true;
            else if (m_month == startDateTime.getMonth()) {
                if (m_monthday > startDateTime.getMonthDay())
                    return true;
                else if (m_monthday == startDateTime.getMonthDay()) {
                    if (m_hour > startDateTime.getHour())
                        return true;
                    else if (m_hour == startDateTime.getHour()) {
                        if (m_minute > startDateTime.getMinute())
                            return true;
                        else if (m_minute == startDateTime.getMinute()) {
                            if (m_second > startDateTime.getSecond())
                                return true;
                            else
                                return false;
                        } else
                            return false;
                    } else {
                        return false;
                    }
                } else 
                    return false;
            } else 
                return false;
        } else
            return false;
    }

}
