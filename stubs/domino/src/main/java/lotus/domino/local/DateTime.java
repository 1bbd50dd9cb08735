/*
 * Stand-in for the Domino server's Java API: the local implementation of lotus.domino.DateTime.
 * A value is an instant with a date part, a time part or both (dominostub.data.Stamp), shown in
 * a time zone (the JVM's by default, or the one set by convertToZone). Text forms:
 * getDateOnly "MM/dd/yyyy", getTimeOnly "hh:mm:ss AM", toString both and the zone; the session's
 * createDateTime(String) reads these back, with "Today"/"Yesterday"/"Tomorrow", ISO 8601 and a
 * trailing zone ("GMT", "UTC", "+02:00", a zone id).
 */
package lotus.domino.local;

import dominostub.data.Stamp;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;

import lotus.domino.NotesException;

public class DateTime implements lotus.domino.DateTime {

    private final Session parent;
    private long millis;
    private boolean hasDate;
    private boolean hasTime;
    private TimeZone zone;

    DateTime(Session parent, Stamp stamp) {
        this.parent = parent;
        this.millis = stamp.millis;
        this.hasDate = stamp.hasDate;
        this.hasTime = stamp.hasTime;
        this.zone = TimeZone.getDefault();
    }

    Stamp stamp() {
        return new Stamp(millis, hasDate, hasTime);
    }

    /** Parses the text forms createDateTime(String) accepts. */
    static Stamp parse(String text) throws NotesException {
        String t = text.trim();
        if (t.isEmpty()) {
            throw new NotesException(Errors.INVALID_DATE, "Invalid date/time: empty");
        }
        try {
            if (t.matches("\\d{4}-\\d{2}-\\d{2}T.*")) {
                return Stamp.of(Instant.parse(t).toEpochMilli());
            }
        } catch (RuntimeException e) {
            // not ISO: try the other forms
        }
        TimeZone tz = TimeZone.getDefault();
        String[] words = t.split("\\s+");
        int end = words.length;
        String last = words[end - 1];
        if (end > 1 && (last.matches("(?i)GMT|UTC|Z") || last.matches("[+-]\\d{2}:?\\d{2}") || last.contains("/")
                || last.matches("(?i)GMT[+-].*"))) {
            tz = last.matches("[+-]\\d{2}:?\\d{2}") ? TimeZone.getTimeZone("GMT" + last) : TimeZone.getTimeZone(last.equalsIgnoreCase("Z") ? "UTC" : last);
            end--;
        }
        String datePart = null;
        StringBuilder timePart = new StringBuilder();
        for (int i = 0; i < end; i++) {
            String w = words[i];
            if (null == datePart && timePart.length() == 0 && !w.contains(":")) {
                datePart = w;
            } else {
                timePart.append(timePart.length() > 0 ? " " : "").append(w);
            }
        }
        Calendar cal = new GregorianCalendar(tz, Locale.US);
        cal.setLenient(false);
        cal.clear();
        boolean date = false;
        if (null != datePart) {
            date = true;
            Calendar today = new GregorianCalendar(tz, Locale.US);
            if (datePart.equalsIgnoreCase("Today") || datePart.equalsIgnoreCase("Yesterday") || datePart.equalsIgnoreCase("Tomorrow")) {
                int shift = datePart.equalsIgnoreCase("Yesterday") ? -1 : datePart.equalsIgnoreCase("Tomorrow") ? 1 : 0;
                today.add(Calendar.DATE, shift);
                cal.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
            } else {
                Date d = parseWith(datePart, tz, "MM/dd/yyyy", "yyyy-MM-dd", "MM/dd/yy", "yyyyMMdd");
                if (null == d) {
                    throw new NotesException(Errors.INVALID_DATE, "Invalid date/time: " + text);
                }
                Calendar c = new GregorianCalendar(tz, Locale.US);
                c.setTime(d);
                cal.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
            }
        } else {
            cal.set(1970, Calendar.JANUARY, 1);
        }
        boolean time = false;
        if (timePart.length() > 0) {
            time = true;
            String tp = timePart.toString().toUpperCase(Locale.ENGLISH);
            Date d = parseWith(tp, tz, "hh:mm:ss a", "hh:mm a", "HH:mm:ss", "HH:mm", "HH:mm:ss.SSS");
            if (null == d) {
                throw new NotesException(Errors.INVALID_DATE, "Invalid date/time: " + text);
            }
            Calendar c = new GregorianCalendar(tz, Locale.US);
            c.setTime(d);
            cal.set(Calendar.HOUR_OF_DAY, c.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, c.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, c.get(Calendar.SECOND));
            cal.set(Calendar.MILLISECOND, c.get(Calendar.MILLISECOND));
        }
        if (!date) {
            // a time only: kept as the time of day in UTC
            long ms = ((cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L + cal.get(Calendar.SECOND)) * 1000L + cal.get(Calendar.MILLISECOND);
            return new Stamp(ms, false, true);
        }
        if (!time) {
            // a date only: kept as midnight UTC of that day
            Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
            utc.clear();
            utc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
            return new Stamp(utc.getTimeInMillis(), true, false);
        }
        return Stamp.of(cal.getTimeInMillis());
    }

    private static Date parseWith(String text, TimeZone tz, String... patterns) {
        for (String p : patterns) {
            SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
            f.setLenient(false);
            f.setTimeZone(tz);
            try {
                java.text.ParsePosition pos = new java.text.ParsePosition(0);
                Date d = f.parse(text, pos);
                if (null != d && pos.getIndex() == text.length()) {
                    return d;
                }
            } catch (RuntimeException e) {
                // next pattern
            }
        }
        return null;
    }

    private String format(String pattern, long ms, TimeZone tz) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(tz);
        return f.format(new Date(ms));
    }

    @Override
    public void adjustHour(int n) throws NotesException {
        millis += n * 3600000L;
    }

    @Override
    public void adjustMinute(int n) throws NotesException {
        millis += n * 60000L;
    }

    @Override
    public String getDateOnly() throws NotesException {
        if (!hasDate) {
            return "";
        }
        return format("MM/dd/yyyy", millis, hasTime ? zone : TimeZone.getTimeZone("UTC"));
    }

    @Override
    public lotus.domino.Session getParent() throws NotesException {
        return parent;
    }

    @Override
    public String getTimeOnly() throws NotesException {
        if (!hasTime) {
            return "";
        }
        return format("hh:mm:ss a", millis, hasDate ? zone : TimeZone.getTimeZone("UTC"));
    }

    /**
     * The zone as Domino numbers it: hours west of GMT (east negative), standard time; an offset
     * with minutes as minutes * 100 + hours, with the sign.
     */
    @Override
    public int getTimeZone() throws NotesException {
        int raw = zone.getRawOffset() / 60000;
        int west = -raw;
        int h = Math.abs(west) / 60;
        int m = Math.abs(west) % 60;
        int value = (0 == m) ? h : m * 100 + h;
        return west < 0 ? -value : value;
    }

    @Override
    public boolean isDST() throws NotesException {
        return hasDate && hasTime && zone.inDaylightTime(new Date(millis));
    }

    @Override
    public void setAnyTime() throws NotesException {
        if (hasTime && hasDate) {
            Calendar local = new GregorianCalendar(zone, Locale.US);
            local.setTimeInMillis(millis);
            Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
            utc.clear();
            utc.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DATE));
            millis = utc.getTimeInMillis();
        }
        hasTime = false;
    }

    @Override
    public Date toJavaDate() throws NotesException {
        // a time only is that time on 1 January 1970 (UTC)
        long ms = millis;
        if (!parent.tracksMillis()) {
            // Domino keeps hundredths of a second
            ms = ms - Math.floorMod(ms, 10L);
        }
        return new Date(ms);
    }

    @Override
    public void convertToZone(int zoneNumber, boolean isDST) throws NotesException {
        int v = Math.abs(zoneNumber);
        int minutes = (v > 16) ? v / 100 : 0;
        int hours = (v > 16) ? v % 100 : v;
        int westMinutes = (hours * 60 + minutes) * (zoneNumber < 0 ? -1 : 1);
        int eastMillis = -westMinutes * 60000 + (isDST ? 3600000 : 0);
        String[] ids = TimeZone.getAvailableIDs(eastMillis - (isDST ? 3600000 : 0));
        TimeZone found = null;
        for (String id : ids) {
            TimeZone t = TimeZone.getTimeZone(id);
            if (isDST == t.useDaylightTime()) {
                found = t;
                break;
            }
        }
        zone = (null != found) ? found : new java.util.SimpleTimeZone(eastMillis, "GMT");
    }

    @Override
    public void setLocalDate(int year, int month, int day) throws NotesException {
        Calendar c = new GregorianCalendar(hasTime ? zone : TimeZone.getTimeZone("UTC"), Locale.US);
        c.setTimeInMillis(millis);
        c.set(year, month - 1, day);
        millis = c.getTimeInMillis();
        hasDate = true;
    }

    @Override
    public void setNow() throws NotesException {
        millis = System.currentTimeMillis();
        hasDate = true;
        hasTime = true;
    }

    /**
     * Domino's recycle makes later calls on the DateTime throw; this empty body leaves the value
     * usable.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    @Override
    public String toString() {
        try {
            String d = getDateOnly();
            String t = getTimeOnly();
            if (d.isEmpty() || t.isEmpty()) {
                return d + t;
            }
            return d + " " + t + " " + zone.getDisplayName(zone.inDaylightTime(new Date(millis)), TimeZone.SHORT, Locale.US);
        } catch (NotesException e) {
            return super.toString();
        }
    }
}
