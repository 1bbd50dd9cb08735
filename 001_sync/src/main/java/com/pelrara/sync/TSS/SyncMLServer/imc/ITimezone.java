/*
 * Models a VTIMEZONE as a list of named STANDARD and DAYLIGHT observances and exposes it as a
 * java.util.TimeZone. The inner TimeZone picks the observances in force with getObservance, then
 * places a time against a yearly DST window built from each observance's DTSTART time of day and
 * YEARLY RRULE. Dates parses DTSTART and UNTIL strings with per-thread Property.DateFormats. The
 * TimeZone reads the shared observance list live, so observances added later change its answers.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import com.pelrara.sync.logging.XLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * An RFC2445 VTIMEZONE object, made up of DAYLIGHT and STANDARD ITimezoneObservances.
 * Observances are added with addObservance. They should have appropriate DTSTARTs and RRULEs;
 * getObservance picks the latest one that has already started.
 */
public class ITimezone extends ICalEntity {
    /**
     * Kept in insertion order; the one- and two-observance shortcuts in getObservance return the
     * first entry with a matching name in this order.
     */
    private final List<ITimezoneObservance>  observances = new ArrayList<>();
    
    public ITimezone(ICal ical) {
        super(ical, "VTIMEZONE");
    }
    
    /**
     * Matches only when there is exactly one TZID property; no TZID or several TZIDs give false.
     */
    public boolean hasID(String id) {
        Property[] tzids = getProperties("TZID");
        if (tzids == null || tzids.length != 1)     return false;
        else                                        return tzids[0].getValue().equals(id);
    }
       
    /**
     * Returns a new array on each call, so callers cannot change the list's length through the
     * result.
     */
    public ITimezoneObservance[] getObservances() {
    	ITimezoneObservance[] result = new ITimezoneObservance[observances.size()];
    	return observances.toArray(result);
    }
    
    public void addObservance(ITimezoneObservance observance) {
    	observances.add(observance);
    }
    
    /** Returns a TimeZone that represents all the observances in this timezone */
    public TimeZone getTimeZone() {
        // Each call builds a new inner instance bound to this object; it holds no offsets of its
        // own and reads the observances at call time.
        return new ITimezoneTimeZone();
    }

    /**
     * Reads "+HH", "+HHMM" or "+HH:MM": the first character is taken as the sign and the hour is
     * always characters 1–2; for example "-05:30" gives sign -1, hour 5, minute 30 (after the
     * colon), so -(5*60+30)*60*1000 = -19,800,000 ms. A string shorter than three characters
     * throws from substring.
     */
    public static int getTimeZoneOffset(String offsetStr) throws NumberFormatException {
        int sign = ( offsetStr.charAt(0) == '-' ? -1 : 1 );
        int hour = Integer.parseInt(offsetStr.substring(1,3));
        int min = 0;
        if ( offsetStr.length() > 3 ) {
            if ( offsetStr.charAt(3) == ':' )   min = Integer.parseInt(offsetStr.substring(4));
            else                                min = Integer.parseInt(offsetStr.substring(3));
        }
        int offset = (hour*60 + min)*60*1000;
        return sign*offset;
    }
    
    /**
     * Parses iCalendar date strings for observance lookups; the formats are reused but held per
     * thread.
     */
    private static class Dates {
        /**
         * SimpleDateFormat keeps parse state, so each thread gets its own DateFormats set rather
         * than sharing one.
         */
        private static final ThreadLocal<Property.DateFormats>  threadDateFormats = new ThreadLocal<>(); 
        
        private static Property.DateFormats getDateFormats() {
            Property.DateFormats dateFormats = threadDateFormats.get();
            if (dateFormats == null) {
                dateFormats = new Property.DateFormats();
                threadDateFormats.set(dateFormats);
            }
            return dateFormats;
        }
 
        public static Date getDateValue(String value) {
            return getDateValue(value,null);
        }
        
        /**
         * Picks a format family by the string's shape: no 'T' means date-only, a trailing 'Z'
         * means UTC, and anything else is local time read in the given timezone. Formats are tried
         * in order and the first parse wins; a ParseException is logged and the next format is
         * tried; null comes back if none parse.
         */
        public static Date getDateValue(String value, TimeZone timezone) {
            Property.DateFormats df = getDateFormats();
            Date date;
            if ( value.indexOf('T') < 0 ) {
                for(SimpleDateFormat simpleDateFormat : df.dateFormats) try {
                    date = simpleDateFormat.parse(value);
                    if ( date != null ) return date;
                } catch ( ParseException e ) {
                    if ( XLog.isLoggable(XLog.SEVERE) )  XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.imc","ITimezone$Dates","getDateValue",156,0,e);  //$NON-NLS-1$//$NON-NLS-2$
                }
                return null;
            } else if ( value.endsWith("Z") ) { //$NON-NLS-1$
                for(SimpleDateFormat simpleDateFormat : df.gmtFormats) try {
                    date = simpleDateFormat.parse(value);
                    if ( date != null ) return date;
                } catch ( ParseException e ) {
                    if ( XLog.isLoggable(XLog.SEVERE) )  XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.imc","ITimezone$Dates","getDateValue",175,0,e);  //$NON-NLS-1$//$NON-NLS-2$
                }
                return null;
            } else if ( timezone == null ) {
                return null;
            } else {
                for(SimpleDateFormat simpleDateFormat : df.localFormats) try {
                    // These per-thread formats are reused across calls, so the zone is set and the
                    // calendar cleared before each parse to drop fields left by an earlier parse.
                    simpleDateFormat.setTimeZone(timezone);
                    simpleDateFormat.getCalendar().clear();
                    date = simpleDateFormat.parse(value);
                    if ( date != null ) return date;
                } catch( ParseException e ) {
                    if ( XLog.isLoggable(XLog.SEVERE) )  XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.imc","ITimezone$Dates","getDateValue",198,0,e);  //$NON-NLS-1$//$NON-NLS-2$
                }
                return null;
            }
        }
    }
    
    /**
     * month is 0-based as in Calendar and millis is the time of day in ms. With one matching or
     * exactly two observances, dates are ignored and the first one with the name is returned.
     * Otherwise the scan keeps, among observances of that name whose UNTIL is after the date, the
     * one with the latest DTSTART not after the date; an observance with no or unparseable DTSTART
     * is kept only as a fallback while nothing else is chosen. The result is null if nothing
     * matches.
     */
    ITimezoneObservance getObservance(String name, int year, int month, int day, int millis) {
        ITimezoneObservance result = null;
        Date resultStart = null;
        if (observances.size() == 1 && observances.get(0).hasName(name)) {
            return observances.get(0);
        }
        // With two observances no DTSTART or RRULE is read, so a name not present here gives null
        // at once.
        if (observances.size() == 2) {
            if      (observances.get(0).hasName(name))      return observances.get(0);
            else if (observances.get(1).hasName(name))      return observances.get(1);
            else {
                if ( XLog.isLoggable(XLog.FINEST) )  XLog.zIMPLexiting("com.pelrara.sync.TSS.SyncMLServer.imc","ITimezone","getObservance",241,0,name,observances);  //$NON-NLS-1$
                return null;
            }
        }
        Iterator<ITimezoneObservance> i = observances.iterator();
        while (i.hasNext()) {
            ITimezoneObservance obs = i.next();
            if (!obs.hasName(name)) continue;
            String recurValue = obs.getSimpleProperty("RRULE");
            if (recurValue != null) {
                IRecur recur = new IRecur(recurValue);
                String untilValue = recur.getSimpleParameter("UNTIL");
                if (untilValue != null) {
                    Date until = Dates.getDateValue(untilValue);
                    // An UNTIL that is not after the given moment means the rule has ended, so the
                    // observance is passed over.
                    if (until != null && !isAfter(until, year, month, day, millis)) continue;
                }
            }
            String startValue = obs.getSimpleProperty("DTSTART");
            if ( startValue == null ) {
                if (result == null) result = obs;
                continue;
            }
            // DTSTART is local wall time in the observance's own TZOFFSETTO, so a fixed-offset
            // zone with that offset turns it into an instant.
            Date start = Dates.getDateValue(startValue, new SimpleTimeZone(obs.getOffset(), "fake tz"));
            if ( start == null ) {
                if (result == null) result = obs;
                continue;
            }
            // Only a strictly later start replaces the current choice; on equal starts the
            // earlier-listed observance stays.
            if ( resultStart != null && ! resultStart.before(start) ) continue;
            if ( isAfter(start, year, month, day, millis) ) continue;
            result = obs;
            resultStart = start;
        }
        return result;
    }

    
    /**
     * Year Integer.MAX_VALUE, month 11 (December), day 31 and 86399999 ms (the last ms of a day)
     * stand for the end of time, giving the latest-starting observance of the name. Because no
     * UNTIL can be after that moment, in the general scan any observance with a parseable UNTIL is
     * skipped.
     */
    public ITimezoneObservance getObservance(String name) {
        return getObservance(name, Integer.MAX_VALUE, 11, 31, 86399999);
    }
    
    /** Return true if <code>date</code> is after the given date in the GMT timezone */
    private boolean isAfter(Date date, int year, int month, int day, int millis) {
        // Fields are compared from year down to millisecond in GMT. For example millis 9,000,000
        // splits into hour 9,000,000/3,600,000 = 2, minute 1,800,000/60,000 = 30 and second 0. An
        // exactly equal moment returns false.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        cal.setTime(date);
        if (cal.get(Calendar.YEAR) < year)          return false;
        if (cal.get(Calendar.YEAR) > year)          return true;
        if (cal.get(Calendar.MONTH) < month)        return false;
        if (cal.get(Calendar.MONTH) > month)        return true;
        if (cal.get(Calendar.DAY_OF_MONTH) < day)   return false;
        if (cal.get(Calendar.DAY_OF_MONTH) > day)   return true;
        
        if (cal.get(Calendar.HOUR_OF_DAY) < millis / (60 * 60 * 1000)) return false;
        if (cal.get(Calendar.HOUR_OF_DAY) > millis / (60 * 60 * 1000)) return true;
        if (cal.get(Calendar.MINUTE) < (millis % (60 * 60 * 1000)) / (60 * 1000)) return false;
        if (cal.get(Calendar.MINUTE) > (millis % (60 * 60 * 1000)) / (60 * 1000)) return true;
        if (cal.get(Calendar.SECOND) < (millis % (60 * 1000)) / 1000) return false;
        if (cal.get(Calendar.SECOND) > (millis % (60 * 1000)) / 1000) return true;
        if (cal.get(Calendar.MILLISECOND) > (millis % 1000)) return true;
        return false;
    }
    
    /**
     * Inner (non-static) class so every query goes back to the enclosing timezone's observance
     * list; it holds no offset state.
     */
    protected class ITimezoneTimeZone extends TimeZone {
		private static final long serialVersionUID = 1L;

		@Override
		public int getOffset(int era, int year, int month, int day, int dayOfWeek, int millis) {
            // Both observances are looked up for the same date, so each is the one whose DTSTART
            // has passed by then.
            ITimezoneObservance std = ITimezone.this.getObservance("STANDARD", year, month, day, millis);
            ITimezoneObservance dst = ITimezone.this.getObservance("DAYLIGHT", year, month, day, millis);
            if (dst == null)    return std.getOffset();
            if (std == null)    throw new IllegalArgumentException("no STANDARD");
            // The time of day is split into hour, minute, second and millisecond the same way as
            // in isAfter.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, month);
            cal.set(Calendar.DATE, day);
            cal.set(Calendar.HOUR_OF_DAY, millis / (60 * 60 * 1000));
            cal.set(Calendar.MINUTE, (millis % (60 * 60 * 1000)) / (60 * 1000));
            cal.set(Calendar.SECOND, (millis % (60 * 1000)) / 1000);
            cal.set(Calendar.MILLISECOND, (millis % 1000));
            cal.setTimeZone(new SimpleTimeZone(std.getOffset(), "fake std"));
            Date asifSTD = cal.getTime();
            cal.setTimeZone(new SimpleTimeZone(dst.getOffset(), "fake dst"));
            Date asifDST = cal.getTime();
            boolean asifSTDinDST = inDaylightTime(asifSTD, std, dst);
            boolean asifDSTinDST = inDaylightTime(asifDST, std, dst);
            // The local time is read with both the STD and DST offsets; which of the two
            // readings fall within DST decides the offset to use.
            if (!asifSTDinDST && !asifDSTinDST) return std.getOffset();
            if (asifSTDinDST && asifDSTinDST) return dst.getOffset();
            if (asifSTDinDST && !asifDSTinDST)  // times inside the hole are the only nonexisting ones
                throw new IllegalArgumentException("impossible time - in hole caused by DST forward shift");
            // ambiguous time in the overlap after the DST backward shift: use standard time
            return std.getOffset();
        }
        
        // Is a GMT time within DST?
        private boolean inDaylightTime(Date date, ITimezoneObservance std, ITimezoneObservance dst) {
            // get dst start and end
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(std.getOffset(), "bogus std"));
            cal.setTime(date);

            Date dstStart = getObservanceOnset(cal.get(Calendar.YEAR), dst);
            Date stdStart = getObservanceOnset(cal.get(Calendar.YEAR), std);
            if (dstStart.before(stdStart)) {
                return dstStart.before(date) && date.before(stdStart);
            }
            return date.after(dstStart) || date.before(stdStart);
        }

        // The GMT time of the onset of this observance
        private Date getObservanceOnset(int year, ITimezoneObservance obs) {
            Calendar cal = Calendar.getInstance(new SimpleTimeZone(obs.getOffset(), "bogus")); //$NON-NLS-1$
            cal.clear();

            int initMonth = Calendar.JANUARY;
            int hourOfDay;
            int minute;
            int second;
            int millisecond;
            
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // DTSTART is parsed and read back in GMT, so its clock fields come out unchanged; no
            // zone shift enters the hour and minute.
            c.setTime(Dates.getDateValue(obs.getSimpleProperty("DTSTART"), TimeZone.getTimeZone("GMT")));
            hourOfDay = c.get(Calendar.HOUR_OF_DAY);
            minute = c.get(Calendar.MINUTE);
            second = c.get(Calendar.SECOND);
            millisecond = c.get(Calendar.MILLISECOND);

            IRecur recur = new IRecur(obs.getSimpleProperty("RRULE"));

            if (!"YEARLY".equals(recur.getSimpleParameter("FREQ")))
                throw new IllegalArgumentException("not YEARLY");
            try {
                // BYMONTH is 1-based and Calendar months are 0-based; a missing BYMONTH reaches
                // parseInt as null and fails as NumberFormatException.
                initMonth = Integer.parseInt(recur.getSimpleParameter("BYMONTH")) -1;
            } catch ( NumberFormatException e ) {
                throw new IllegalArgumentException("bad or missing BYMONTH");
            }

            String bymonthday = recur.getSimpleParameter("BYMONTHDAY");
            String byday = recur.getSimpleParameter("BYDAY");
            if (byday == null) {
                int monthday;
                try {
                    monthday = Integer.parseInt(bymonthday);
                } catch(NumberFormatException e) {
                    throw new IllegalArgumentException("bad BYMONTHDAY");
                }
                cal.set(year, initMonth, 1);
                // A negative day counts back from the month end: for BYMONTH=2 and BYMONTHDAY=-1
                // in 2023, March 1 minus one day gives February 28.
                if (monthday < 0) {
                    cal.add(Calendar.MONTH, 1);
                    cal.add(Calendar.DAY_OF_MONTH, monthday);
                } else {
                    cal.set(Calendar.DAY_OF_MONTH, monthday);
                }
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                cal.set(Calendar.MILLISECOND, millisecond);               
            } else {
                int weekday;
                // The last two characters name the weekday and the prefix is the week number; a
                // bare "SU" leaves an empty prefix, which fails to parse and is rejected.
                String byweekday = byday.substring(byday.length() - 2);
                if ("SU".equals(byweekday))      weekday = Calendar.SUNDAY;
                else if ("MO".equals(byweekday)) weekday = Calendar.MONDAY;
                else if ("TU".equals(byweekday)) weekday = Calendar.TUESDAY;
                else if ("WE".equals(byweekday)) weekday = Calendar.WEDNESDAY;
                else if ("TH".equals(byweekday)) weekday = Calendar.THURSDAY;
                else if ("FR".equals(byweekday)) weekday = Calendar.FRIDAY;
                else if ("SA".equals(byweekday)) weekday = Calendar.SATURDAY;
                else  throw new IllegalArgumentException("bad BYDAY");
                int week;
                try { 
                    week = Integer.parseInt(byday.substring(0, byday.length() - 2));
                } catch ( NumberFormatException e ) {
                    throw new IllegalArgumentException("bad BYDAY");
                }
                // start at the first of the month, with the time of day from DTSTART
                cal.set(year, initMonth, 1, hourOfDay, minute, second);
                cal.set(Calendar.MILLISECOND, millisecond);
                // move to the first matching day of week
                if (weekday != cal.get(Calendar.DAY_OF_WEEK)) {
                    if (weekday < cal.get(Calendar.DAY_OF_WEEK)) {
                        cal.set(Calendar.DAY_OF_WEEK, weekday);
                        cal.add(Calendar.WEEK_OF_YEAR, 1);
                    } else {
                        cal.set(Calendar.DAY_OF_WEEK, weekday);
                    }
                }
                // "2SU" moves one week on from the first Sunday to the second; -1 picks the last
                // such weekday of the month. Other numbers such as 1 or -2 leave the first
                // occurrence.
                if (week > 1) {
                    cal.add(Calendar.WEEK_OF_YEAR, week - 1);
                } else if (week == -1) {
                    cal.set(Calendar.DAY_OF_WEEK_IN_MONTH, week);
                }
            }
            return cal.getTime();
        }
        
        /**
         * The offset comes from the observances, so it cannot be set directly.
         */
        @Override
        public void setRawOffset(int offsetMillis) {
            throw new UnsupportedOperationException("can't set offset");
        }

        /**
         * Uses the latest-starting STANDARD observance, whatever the date.
         */
        @Override
        public int getRawOffset() {
            return ITimezone.this.getObservance("STANDARD").getOffset();
        }
        
        /**
         * True when the date-free lookup finds a DAYLIGHT observance.
         */
        @Override
        public boolean useDaylightTime() {
            return ITimezone.this.getObservance("DAYLIGHT") != null;
        }
        
        @Override
        public boolean inDaylightTime(Date date) {
            ITimezoneObservance std = ITimezone.this.getObservance("STANDARD");
            ITimezoneObservance dst = ITimezone.this.getObservance("DAYLIGHT");
            if (dst == null)    return false;
            if (std == null)    throw new IllegalArgumentException("no STANDARD");
            return inDaylightTime(date, std, dst);
        }
    }
}
