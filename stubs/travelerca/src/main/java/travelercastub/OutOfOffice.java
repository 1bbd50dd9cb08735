/*
 * Stand-in for the native library travelerca (libtravelerca.so): a user's out-of-office settings.
 * They are kept where the mail file keeps them, in its profile document "OutOfOfficeProfile":
 * CurrentStatus (1: on), Subject, FirstLine, Body, StartTime and EndTime (times, UTC),
 * Indefinite (1: no end), External (as the product's OutOfOfficeObj), DisplayHours. Without a mail
 * server and file the user's mail file is the one of his Person document.
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public final class OutOfOffice {

    static final String PROFILE = "OutOfOfficeProfile";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private OutOfOffice() {
    }

    /** The user's mail file: the given one, else the one of his Person document; null when none. */
    private static Nsf mailFile(String user, String server, String path) {
        if (null != path && !path.isEmpty()) {
            Nsf db = Databases.nsf(server, path.toLowerCase(Locale.ENGLISH).endsWith(".nsf") ? path : path + ".nsf");
            return (null != db && db.exists()) ? db : null;
        }
        Note p = Directory.person(user);
        if (null == p || p.text("MailFile").isEmpty() || !Directory.isLocal(p.text("MailServer"))) {
            return null;
        }
        String file = p.text("MailFile");
        Nsf db = Nsf.of(file.toLowerCase(Locale.ENGLISH).endsWith(".nsf") ? file : file + ".nsf");
        return db.exists() ? db : null;
    }

    private static String time(Note profile, String item) {
        NoteItem i = profile.item(item);
        if (null == i || i.values.isEmpty() || !(i.values.get(0) instanceof Stamp)) {
            return null;
        }
        return TIME.format(LocalDateTime.ofEpochSecond(((Stamp) i.values.get(0)).millis / 1000, 0, ZoneOffset.UTC));
    }

    private static int number(Note profile, String item) {
        try {
            return profile.text(item).isEmpty() ? 0 : (int) Double.parseDouble(profile.text(item));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Fills the product's OutOfOfficeObj from the user's settings. */
    public static int jniGetOutOfOffice(String token, String user, String server, String mailFile, Object ooo,
            boolean suppressParseException) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        if (!Directory.isLocal(server)) {
            return Codes.ERR_SERVER_NOT_RESPONDING;
        }
        Nsf db = mailFile(user, server, mailFile);
        if (null == db) {
            return Codes.ERR_NOEXIST;
        }
        Note p = db.profile(PROFILE, "");
        if (null == p) {
            Calls.call(ooo, "setAllFields", Integer.valueOf(0), " ", " ", Integer.valueOf(0), null, null, Integer.valueOf(1), Integer.valueOf(0));
            return Codes.NOERROR;
        }
        Calls.call(ooo, "setAllFields", Integer.valueOf(number(p, "CurrentStatus")), p.text("Subject"), p.text("Body"),
                Integer.valueOf(number(p, "External")), time(p, "StartTime"), time(p, "EndTime"), Integer.valueOf(number(p, "Indefinite")),
                Integer.valueOf(number(p, "DisplayHours")));
        if (!p.text("FirstLine").isEmpty()) {
            Calls.call(ooo, "setFirstLine", p.text("FirstLine"));
        }
        return Codes.NOERROR;
    }

    /** A time "yyyy-MM-dd HH:mm:ss" given in a zone hours west of UTC (-100: this server's zone). */
    private static Stamp stamp(String text, int hoursWest) {
        if (null == text || text.trim().isEmpty()) {
            return null;
        }
        try {
            LocalDateTime local = LocalDateTime.parse(text.trim().replace('T', ' '), TIME);
            long millis = (-100 == hoursWest) ? local.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
                    : local.toInstant(ZoneOffset.UTC).toEpochMilli() + hoursWest * 3600000L;
            return Stamp.of(millis);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    private static void put(Note n, String name, String type, Object value) {
        n.removeItems(name);
        if (null != value) {
            NoteItem i = new NoteItem(name, type);
            i.values.add(value);
            n.items.add(i);
        }
    }

    /**
     * Writes a user's out-of-office settings (the times in the zone timeZone hours west of UTC;
     * dstObserved is the zone's daylight saving shift, which the times as given already include).
     */
    public static int jniSetOutOfOffice(String user, String server, int state, String subject, String firstLine, String body,
            String startTime, String endTime, int timeZone, int dstObserved, int indefinite, int external) throws IOException {
        if (!Directory.isLocal(server)) {
            return Codes.ERR_SERVER_NOT_RESPONDING;
        }
        Nsf db = mailFile(user, null, null);
        if (null == db) {
            return Codes.ERR_NOEXIST;
        }
        Note p = db.profile(PROFILE, "", true);
        Stamp start = stamp(startTime, timeZone);
        Stamp end = stamp(endTime, timeZone);
        db.change(d -> {
            Note n = d.noteMap().get(p.unid.toUpperCase(Locale.ENGLISH));
            put(n, "CurrentStatus", "NUMBERS", Double.valueOf(state));
            put(n, "Subject", "TEXT", subject);
            put(n, "FirstLine", "TEXT", firstLine);
            put(n, "Body", "TEXT", body);
            put(n, "StartTime", "DATETIMES", start);
            put(n, "EndTime", "DATETIMES", 1 == indefinite ? null : end);
            put(n, "Indefinite", "NUMBERS", Double.valueOf(1 == indefinite || null == end ? 1 : 0));
            put(n, "External", "NUMBERS", Double.valueOf(external));
            n.modified = Math.max(System.currentTimeMillis(), n.modified + 1);
        });
        return Codes.NOERROR;
    }

    /** Turns a user's out-of-office on (1) or off (0). */
    public static int jniSetOOOState(String user, String server, int state) throws IOException {
        if (!Directory.isLocal(server)) {
            return Codes.ERR_SERVER_NOT_RESPONDING;
        }
        Nsf db = mailFile(user, null, null);
        if (null == db) {
            return Codes.ERR_NOEXIST;
        }
        Note p = db.profile(PROFILE, "", true);
        db.change(d -> {
            Note n = d.noteMap().get(p.unid.toUpperCase(Locale.ENGLISH));
            put(n, "CurrentStatus", "NUMBERS", Double.valueOf(state));
            n.modified = Math.max(System.currentTimeMillis(), n.modified + 1);
        });
        return Codes.NOERROR;
    }
}
