/*
 * Stand-in for the Domino server's Java API: the free-time search of Session.freeTimeSearch. A
 * person's busy times are the timed entries of the calendar in their mail file (names.nsf
 * Person: FullName, ShortName or InternetAddress, then MailFile): each date of an Appointment
 * document (CalendarDateTime, else StartDateTime) for the length EndDateTime - StartDateTime,
 * unless the owner declined it (NoticeType "R"). Entries without a time (all-day events,
 * anniversaries) leave the time free. The free times are the gaps of the window that no one is
 * busy in and that last at least the duration.
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

final class FreeTime {

    private FreeTime() {
    }

    /** The mail file of a person, or null when the directory does not know the name. */
    private static Nsf mailFile(String name) throws NotesException {
        Nsf names = Nsf.of("names.nsf");
        if (!names.exists()) {
            return null;
        }
        String wanted = name.trim();
        String canonical = new Name(wanted).getCanonical();
        for (Note p : names.select(n -> !n.stub && !n.softDeleted && "Person".equalsIgnoreCase(n.form()))) {
            boolean hit = p.text("InternetAddress").equalsIgnoreCase(wanted);
            for (String item : new String[] { "FullName", "ShortName" }) {
                NoteItem i = p.item(item);
                if (null != i) {
                    for (Object v : i.values) {
                        hit |= new Name(v.toString()).getCanonical().equalsIgnoreCase(canonical) || v.toString().equalsIgnoreCase(wanted);
                    }
                }
            }
            if (hit && !p.text("MailFile").isEmpty()) {
                String mf = p.text("MailFile").replace('\\', '/');
                return Nsf.of(mf.toLowerCase(Locale.ENGLISH).endsWith(".nsf") ? mf : mf + ".nsf");
            }
        }
        return null;
    }

    /** Busy intervals [start, end) of a person. */
    private static List<long[]> busy(String name) throws NotesException {
        List<long[]> l = new ArrayList<long[]>();
        Nsf mail = mailFile(name);
        if (null == mail || !mail.exists()) {
            return l;
        }
        for (Note n : mail.select(x -> !x.stub && !x.softDeleted && "Appointment".equalsIgnoreCase(x.form()) && !"R".equals(x.text("NoticeType")))) {
            Stamp start = NotesCalendar.firstStamp(n, "StartDateTime");
            Stamp end = NotesCalendar.firstStamp(n, "EndDateTime");
            if (null == start || !start.hasTime) {
                continue;
            }
            long length = (null == end) ? 0 : Math.max(0, end.millis - start.millis);
            NoteItem dates = n.item("CalendarDateTime");
            List<Object> values = (null == dates) ? new ArrayList<Object>() : dates.values;
            if (values.isEmpty()) {
                l.add(new long[] { start.millis, start.millis + length });
            }
            for (Object v : values) {
                if (v instanceof Stamp) {
                    l.add(new long[] { ((Stamp) v).millis, ((Stamp) v).millis + length });
                }
            }
        }
        return l;
    }

    static Vector<lotus.domino.DateRange> search(Session session, lotus.domino.DateRange window, int duration, List<String> names, boolean firstFit)
            throws NotesException {
        long from = window.getStartDateTime().toJavaDate().getTime();
        long to = window.getEndDateTime().toJavaDate().getTime();
        List<long[]> busy = new ArrayList<long[]>();
        for (String n : names) {
            busy.addAll(busy(n));
        }
        busy.sort((a, b) -> Long.compare(a[0], b[0]));
        Vector<lotus.domino.DateRange> free = new Vector<lotus.domino.DateRange>();
        long t = from;
        long need = duration * 60000L;
        for (long[] b : busy) {
            if (b[1] <= t) {
                continue;
            }
            if (b[0] >= to) {
                break;
            }
            if (b[0] - t >= need && b[0] > t) {
                free.add(range(session, t, b[0]));
                if (firstFit) {
                    return free;
                }
            }
            t = Math.max(t, b[1]);
        }
        if (to - t >= need && to > t) {
            free.add(range(session, t, to));
        }
        return free;
    }

    private static DateRange range(Session session, long start, long end) {
        return new DateRange(session.dateTime(Stamp.of(start)), session.dateTime(Stamp.of(end)));
    }
}
