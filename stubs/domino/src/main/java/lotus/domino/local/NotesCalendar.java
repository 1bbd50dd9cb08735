/*
 * Stand-in for the Domino server's Java API: lotus.domino.NotesCalendar, the calendar of a mail
 * file read and written as iCalendar. An entry is an "Appointment" document of the mail file:
 * ApptUNID (the iCalendar UID), AppointmentType ("0" appointment, "2" all-day event, "3"
 * meeting), Subject, Location, Body, StartDateTime, EndDateTime, CalendarDateTime, Chair,
 * Principal, From, RequiredAttendees, OptionalAttendees, $CSVersion (SEQUENCE), NoticeType (the
 * owner's answer on an invitee's copy: "A" accepted, "P" tentative) and, for a repeating entry,
 * Repeats "1" with RepeatInstanceDates (the RRULE's dates). A notice is a "Notice" document with
 * NoticeType ("I" invitation, "U" update, "C" cancel, "A" accept, "R" decline, "P" tentative, "T"
 * counter). With auto-send on (the default) the actions mail their notices: a Notice document in
 * the server's mail.box, SendTo/Recipients the other party. The mail file's owner is the Person
 * of names.nsf whose MailFile is the file (else the session's user); attendees are written by
 * their Internet address and read back to Notes names through names.nsf.
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

class NotesCalendar implements lotus.domino.NotesCalendar {

    final Session session;
    final Database db;
    private boolean autoSend = true;
    private boolean autoRemove;
    private int xlotusLevel;

    NotesCalendar(Session session, Database db) {
        this.session = session;
        this.db = db;
    }

    boolean autoRemove() {
        return autoRemove;
    }

    int xlotusLevel() {
        return xlotusLevel;
    }

    // ---- people ------------------------------------------------------------------------------

    private static List<Note> people() {
        Nsf names = Nsf.of("names.nsf");
        return names.exists() ? names.select(n -> !n.stub && !n.softDeleted && "Person".equalsIgnoreCase(n.form())) : new ArrayList<Note>();
    }

    /** The owner of the mail file (canonical). */
    String owner() throws NotesException {
        String path = db.getFilePath().toLowerCase(Locale.ENGLISH);
        for (Note p : people()) {
            String mf = p.text("MailFile").replace('\\', '/').toLowerCase(Locale.ENGLISH);
            if (!mf.isEmpty() && (path.equals(mf) || path.equals(mf + ".nsf"))) {
                return new Name(p.text("FullName")).getCanonical();
            }
        }
        return session.user();
    }

    /** An Internet address for a Notes name (as iCalendar writes people). */
    static String address(String name) throws NotesException {
        if (name.indexOf('@') > 0 && name.indexOf('/') < 0) {
            return new Name(name).getAddr821().isEmpty() ? name : new Name(name).getAddr821();
        }
        String canonical = new Name(name).getCanonical();
        for (Note p : people()) {
            dominostub.data.NoteItem full = p.item("FullName");
            if (null != full) {
                for (Object v : full.values) {
                    if (new Name(v.toString()).getCanonical().equalsIgnoreCase(canonical) && !p.text("InternetAddress").isEmpty()) {
                        return p.text("InternetAddress");
                    }
                }
            }
        }
        return name;
    }

    /** The Notes name for an iCalendar address ("mailto:..."), else the address. */
    static String person(String address) throws NotesException {
        String a = address.trim();
        if (a.toLowerCase(Locale.ENGLISH).startsWith("mailto:")) {
            a = a.substring(7);
        }
        for (Note p : people()) {
            if (p.text("InternetAddress").equalsIgnoreCase(a)) {
                return new Name(p.text("FullName")).getCanonical();
            }
        }
        return a;
    }

    // ---- documents ---------------------------------------------------------------------------

    /** The appointment document of a UID, or null. */
    Note appointment(String uid) throws NotesException {
        List<Note> l = db.nsf().select(n -> !n.stub && !n.softDeleted && "Appointment".equalsIgnoreCase(n.form()) && n.text("ApptUNID").equalsIgnoreCase(uid));
        return l.isEmpty() ? null : l.get(0);
    }

    /** The notice documents of a UID in the mail file. */
    List<Note> notices(String uid) throws NotesException {
        return db.nsf().select(n -> !n.stub && !n.softDeleted && "Notice".equalsIgnoreCase(n.form()) && n.text("ApptUNID").equalsIgnoreCase(uid));
    }

    /** Mails a notice about an entry (when auto-send is on) to the given people. */
    void send(String noticeType, Document about, List<String> to, String comments) throws NotesException {
        if (!autoSend || to.isEmpty()) {
            return;
        }
        Database box = (Database) session.getDatabase("", "mail.box", true);
        Document n = (Document) box.createDocument();
        n.replaceItemValue("Form", "Notice");
        n.replaceItemValue("NoticeType", noticeType);
        for (String item : new String[] { "ApptUNID", "Subject", "Location", "StartDateTime", "EndDateTime", "CalendarDateTime", "Chair",
                "$CSVersion", "RequiredAttendees", "OptionalAttendees", "Repeats", "RepeatInstanceDates" }) {
            dominostub.data.NoteItem i = about.note().item(item);
            if (null != i) {
                n.note().items.add(i.copy(item));
            }
        }
        String from = owner();
        n.replaceItemValue("From", from);
        n.replaceItemValue("Principal", from);
        Vector<String> recipients = new Vector<String>(to);
        n.replaceItemValue("SendTo", recipients);
        n.replaceItemValue("Recipients", recipients);
        n.replaceItemValue("PostedDate", session.createDateTime(new java.util.Date()));
        if (null != comments && !comments.isEmpty()) {
            n.replaceItemValue("Body", comments);
        }
        n.save(true);
    }

    // ---- API ---------------------------------------------------------------------------------

    @Override
    public lotus.domino.NotesCalendarEntry createEntry(String icalentry) throws NotesException {
        ICal.Comp root = ICal.parse(icalentry);
        List<ICal.Comp> events = root.find("VEVENT");
        if (events.isEmpty()) {
            throw new NotesException(Errors.BAD_VALUE, "The iCalendar data has no VEVENT");
        }
        ICal.Comp ev = events.get(0);
        String uid = ev.value("UID");
        if (null == uid || uid.trim().isEmpty()) {
            uid = Nsf.newUnid();
        }
        uid = uid.trim();
        if (null != appointment(uid)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "A calendar entry with UID " + uid + " already exists");
        }
        Document doc = (Document) db.createDocument();
        doc.replaceItemValue("Form", "Appointment");
        doc.replaceItemValue("ApptUNID", uid);
        NotesCalendarEntry entry = new NotesCalendarEntry(this, uid);
        entry.apply(doc, ev, true);
        String owner = owner();
        if (!doc.hasItem("Chair")) {
            doc.replaceItemValue("Chair", owner);
            doc.replaceItemValue("Principal", owner);
            doc.replaceItemValue("From", owner);
        }
        doc.save(true);
        if (entry.isChair(doc)) {
            send("I", doc, entry.attendees(doc), null);
        }
        return entry;
    }

    @Override
    public String getApptunidFromUID(String uid) throws NotesException {
        return getApptunidFromUID(uid, false);
    }

    /** The universal id of the entry's document (jump: also when only a notice of it is here). */
    @Override
    public String getApptunidFromUID(String uid, boolean jump) throws NotesException {
        Note n = appointment(uid);
        if (null == n && jump) {
            List<Note> l = notices(uid);
            n = l.isEmpty() ? null : l.get(0);
        }
        if (null == n) {
            throw new NotesException(Errors.CALENDAR_NOT_FOUND, "No calendar entry with UID " + uid);
        }
        return n.unid;
    }

    @Override
    public boolean getAutoSendNotices() throws NotesException {
        return autoSend;
    }

    @Override
    public void setAutoSendNotices(boolean flag) throws NotesException {
        autoSend = flag;
    }

    @Override
    public lotus.domino.NotesCalendarEntry getEntry(String uid) throws NotesException {
        return new NotesCalendarEntry(this, uid);
    }

    @Override
    public lotus.domino.NotesCalendarEntry getEntryByUNID(String unid) throws NotesException {
        Note n = db.nsf().note(unid);
        if (null == n || n.stub || !"Appointment".equalsIgnoreCase(n.form())) {
            throw new NotesException(Errors.CALENDAR_NOT_FOUND, "No calendar entry with universal id " + unid);
        }
        return new NotesCalendarEntry(this, n.text("ApptUNID"));
    }

    @Override
    public lotus.domino.NotesCalendarNotice getNoticeByUNID(String unid) throws NotesException {
        Note n = db.nsf().note(unid);
        if (null == n || n.stub || !"Notice".equalsIgnoreCase(n.form())) {
            throw new NotesException(Errors.CALENDAR_NOT_FOUND, "No calendar notice with universal id " + unid);
        }
        return new NotesCalendarNotice(this, n.unid);
    }

    @Override
    public void setAutoRemoveProcessedNotices(boolean flag) throws NotesException {
        autoRemove = flag;
    }

    /** From level 1 on, read() adds the X-LOTUS-* properties (NOTICETYPE, APPTTYPE, APPTUNID). */
    @Override
    public void setReadXLotusPropsOutputLevel(int level) throws NotesException {
        xlotusLevel = level;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    static Stamp firstStamp(Note n, String item) {
        dominostub.data.NoteItem i = n.item(item);
        return (null == i || i.values.isEmpty() || !(i.values.get(0) instanceof Stamp)) ? null : (Stamp) i.values.get(0);
    }
}
