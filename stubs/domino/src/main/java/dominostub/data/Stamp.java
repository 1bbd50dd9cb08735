/*
 * Stand-in for the Domino server's data store: one date/time value of a DATETIMES item or a
 * document's created/modified time. A value has a date part, a time part or both; it is kept as
 * milliseconds since 1970 (UTC). Text form in the database files: ISO 8601 in UTC,
 * "2024-05-01T09:30:00Z" (optionally with milliseconds), "2024-05-01" (date only) or
 * "09:30:00" (time only).
 */
package dominostub.data;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

public final class Stamp {

    /**
     * Keeps whole milliseconds in UTC with no time zone, unlike a Domino date/time value, which
     * holds hundredths of a second and its own zone.
     */
    public final long millis;
    public final boolean hasDate;
    public final boolean hasTime;

    public Stamp(long millis, boolean hasDate, boolean hasTime) {
        this.millis = millis;
        this.hasDate = hasDate;
        this.hasTime = hasTime;
    }

    public static Stamp of(long millis) {
        return new Stamp(millis, true, true);
    }

    public static Stamp now() {
        return of(System.currentTimeMillis());
    }

    public static Stamp parse(String text) {
        String t = text.trim();
        if (t.indexOf('T') > 0) {
            return of(Instant.parse(t).toEpochMilli());
        }
        if (t.indexOf(':') > 0) {
            LocalTime lt = LocalTime.parse(t);
            return new Stamp(lt.toNanoOfDay() / 1000000L, false, true);
        }
        LocalDate ld = LocalDate.parse(t);
        return new Stamp(ld.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(), true, false);
    }

    public String format() {
        Instant i = Instant.ofEpochMilli(millis);
        if (hasDate && hasTime) {
            return (millis % 1000 == 0) ? DateTimeFormatter.ISO_INSTANT.format(i.truncatedTo(java.time.temporal.ChronoUnit.SECONDS)) : DateTimeFormatter.ISO_INSTANT.format(i);
        }
        if (hasDate) {
            return DateTimeFormatter.ISO_LOCAL_DATE.format(i.atOffset(ZoneOffset.UTC));
        }
        return DateTimeFormatter.ISO_LOCAL_TIME.format(i.atOffset(ZoneOffset.UTC).toLocalTime());
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof Stamp) && ((Stamp) o).millis == millis && ((Stamp) o).hasDate == hasDate && ((Stamp) o).hasTime == hasTime;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return format();
    }
}
