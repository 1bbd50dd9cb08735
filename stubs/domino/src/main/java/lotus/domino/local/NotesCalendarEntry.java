/*
 * Stand-in for the Domino server's Java API: lotus.domino.NotesCalendarEntry, one entry (by UID)
 * of a mail file's calendar (see NotesCalendar for the documents). The owner acts as the chair of
 * the meetings it organizes (update, cancel, invitees: notices to the attendees) and as an
 * invitee of the others (accept, tentative, decline, counter: a notice to the chair). A
 * recurrence id with scope 0 acts on that instance of a repeating entry (its date leaves
 * RepeatInstanceDates); otherwise the whole entry. An entry that does not exist fails with 4812;
 * an action the owner's role or answer does not allow with 4814 (a counter needs the invitation
 * accepted first).
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Stamp;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class NotesCalendarEntry implements lotus.domino.NotesCalendarEntry {

    private final NotesCalendar cal;
    private final String uid;

    NotesCalendarEntry(NotesCalendar cal, String uid) {
        this.cal = cal;
        this.uid = uid;
    }

    private Document doc() throws NotesException {
        Note n = cal.appointment(uid);
        if (null == n) {
            throw new NotesException(Errors.CALENDAR_NOT_FOUND, "No calendar entry with UID " + uid);
        }
        return cal.db.wrap(n);
    }

    boolean isChair(Document d) throws NotesException {
        String chair = d.getItemValueString("Chair");
        return chair.isEmpty() || new Name(chair).getCanonical().equalsIgnoreCase(cal.owner());
    }

    List<String> attendees(Document d) throws NotesException {
        List<String> l = new ArrayList<String>();
        for (String item : new String[] { "RequiredAttendees", "OptionalAttendees" }) {
            for (Object o : d.getItemValue(item)) {
                String s = o.toString().trim();
                if (!s.isEmpty() && !new Name(s).getCanonical().equalsIgnoreCase(cal.owner()) && !l.contains(s)) {
                    l.add(s);
                }
            }
        }
        return l;
    }

    private List<String> chair(Document d) throws NotesException {
        List<String> l = new ArrayList<String>();
        String c = d.getItemValueString("Chair");
        if (!c.isEmpty()) {
            l.add(c);
        }
        return l;
    }

    /** Writes a VEVENT's properties into an appointment document. */
    void apply(Document d, ICal.Comp ev, boolean creating) throws NotesException {
        String v;
        if (null != (v = ev.value("SUMMARY"))) {
            d.replaceItemValue("Subject", ICal.unescape(v));
        }
        if (null != (v = ev.value("LOCATION"))) {
            d.replaceItemValue("Location", ICal.unescape(v));
        }
        if (null != (v = ev.value("DESCRIPTION"))) {
            d.removeItem("Body");
            NoteItem body = new NoteItem("Body", "RICHTEXT");
            body.values.add(ICal.unescape(v));
            d.note().items.add(body);
        }
        ICal.Prop start = ev.prop("DTSTART");
        Stamp s = (null == start) ? null : ICal.stamp(start);
        if (null != s) {
            d.replaceItemValue("StartDateTime", cal.session.dateTime(s));
            ICal.Prop end = ev.prop("DTEND");
            Stamp e = (null == end) ? s : ICal.stamp(end);
            d.replaceItemValue("EndDateTime", cal.session.dateTime(e));
            List<Stamp> dates = new ArrayList<Stamp>();
            String rrule = ev.value("RRULE");
            if (null != rrule) {
                dates.addAll(ICal.expand(s, rrule));
            } else {
                dates.add(s);
            }
            for (ICal.Prop rd : ev.all("RDATE")) {
                for (String one : rd.value.split(",")) {
                    ICal.Prop p = new ICal.Prop("RDATE", one);
                    p.params.putAll(rd.params);
                    p.root = rd.root;
                    Stamp x = ICal.stamp(p);
                    if (!dates.contains(x)) {
                        dates.add(x);
                    }
                }
            }
            for (ICal.Prop ex : ev.all("EXDATE")) {
                for (String one : ex.value.split(",")) {
                    ICal.Prop p = new ICal.Prop("EXDATE", one);
                    p.params.putAll(ex.params);
                    p.root = ex.root;
                    dates.remove(ICal.stamp(p));
                }
            }
            setDates(d, dates);
        }
        ICal.Prop org = ev.prop("ORGANIZER");
        if (null != org) {
            String chair = NotesCalendar.person(org.value);
            d.replaceItemValue("Chair", chair);
            d.replaceItemValue("Principal", chair);
            d.replaceItemValue("From", chair);
        }
        List<ICal.Prop> people = ev.all("ATTENDEE");
        if (!people.isEmpty() || creating) {
            Vector<String> req = new Vector<String>();
            Vector<String> opt = new Vector<String>();
            for (ICal.Prop a : people) {
                String who = NotesCalendar.person(a.value);
                if ("OPT-PARTICIPANT".equalsIgnoreCase(a.param("ROLE")) || "NON-PARTICIPANT".equalsIgnoreCase(a.param("ROLE"))) {
                    opt.add(who);
                } else {
                    req.add(who);
                }
            }
            setPeople(d, "RequiredAttendees", req);
            setPeople(d, "OptionalAttendees", opt);
        }
        if (null != (v = ev.value("SEQUENCE"))) {
            d.replaceItemValue("$CSVersion", v.trim());
        } else if (!creating) {
            d.replaceItemValue("$CSVersion", Integer.toString(d.getItemValueInteger("$CSVersion") + 1));
        } else {
            d.replaceItemValue("$CSVersion", "0");
        }
        boolean meeting = !d.getItemValue("RequiredAttendees").isEmpty() || !d.getItemValue("OptionalAttendees").isEmpty();
        boolean allDay = null != s && !s.hasTime;
        d.replaceItemValue("AppointmentType", meeting ? "3" : allDay ? "2" : "0");
    }

    private static void setPeople(Document d, String item, Vector<String> names) throws NotesException {
        d.removeItem(item);
        if (!names.isEmpty()) {
            d.replaceItemValue(item, names);
            ((Item) d.getFirstItem(item)).setNames(true);
        }
    }

    private void setDates(Document d, List<Stamp> dates) throws NotesException {
        Vector<Object> v = new Vector<Object>();
        for (Stamp x : dates) {
            v.add(cal.session.dateTime(x));
        }
        d.replaceItemValue("CalendarDateTime", v);
        if (dates.size() > 1) {
            d.replaceItemValue("Repeats", "1");
            d.replaceItemValue("RepeatInstanceDates", v);
        } else {
            d.removeItem("Repeats");
            d.removeItem("RepeatInstanceDates");
        }
    }

    /** The VEVENT of the entry (an instance's when a recurrence id is given). */
    private ICal.Comp event(Document d, String recurid) throws NotesException {
        Note n = d.note();
        ICal.Comp ev = new ICal.Comp("VEVENT");
        ev.props.add(new ICal.Prop("UID", uid));
        Stamp start = NotesCalendar.firstStamp(n, "StartDateTime");
        Stamp end = NotesCalendar.firstStamp(n, "EndDateTime");
        if (null != recurid && null != start) {
            Stamp instance = ICal.stamp(new ICal.Prop("RECURRENCE-ID", recurid));
            long length = (null == end) ? 0 : end.millis - start.millis;
            ev.props.add(ICal.prop("RECURRENCE-ID", instance));
            start = new Stamp(instance.millis, start.hasDate, start.hasTime);
            end = new Stamp(instance.millis + length, start.hasDate, start.hasTime);
        }
        if (null != start) {
            ev.props.add(ICal.prop("DTSTART", start));
        }
        if (null != end) {
            ev.props.add(ICal.prop("DTEND", end));
        }
        if (null == recurid && "1".equals(n.text("Repeats"))) {
            NoteItem dates = n.item("RepeatInstanceDates");
            if (null != dates) {
                for (Object o : dates.values) {
                    if (!((Stamp) o).equals(start)) {
                        ev.props.add(ICal.prop("RDATE", (Stamp) o));
                    }
                }
            }
        }
        ev.props.add(new ICal.Prop("SUMMARY", ICal.escape(d.getItemValueString("Subject"))));
        if (d.hasItem("Location")) {
            ev.props.add(new ICal.Prop("LOCATION", ICal.escape(d.getItemValueString("Location"))));
        }
        if (d.hasItem("Body")) {
            ev.props.add(new ICal.Prop("DESCRIPTION", ICal.escape(d.getItemValueString("Body"))));
        }
        ev.props.add(new ICal.Prop("SEQUENCE", Integer.toString(d.getItemValueInteger("$CSVersion"))));
        if ("3".equals(n.text("AppointmentType"))) {
            ev.props.add(new ICal.Prop("ORGANIZER", "mailto:" + NotesCalendar.address(d.getItemValueString("Chair"))));
            for (String item : new String[] { "RequiredAttendees", "OptionalAttendees" }) {
                for (Object o : d.getItemValue(item)) {
                    ICal.Prop a = new ICal.Prop("ATTENDEE", "mailto:" + NotesCalendar.address(o.toString()));
                    a.params.put("ROLE", "RequiredAttendees".equals(item) ? "REQ-PARTICIPANT" : "OPT-PARTICIPANT");
                    ev.props.add(a);
                }
            }
        }
        if (cal.xlotusLevel() >= 1) {
            ev.props.add(new ICal.Prop("X-LOTUS-APPTTYPE", n.text("AppointmentType")));
            if (!n.text("NoticeType").isEmpty()) {
                ev.props.add(new ICal.Prop("X-LOTUS-NOTICETYPE", n.text("NoticeType")));
            }
            ev.props.add(new ICal.Prop("X-LOTUS-APPTUNID", n.unid));
        }
        return ev;
    }

    private String calendar(ICal.Comp ev) {
        ICal.Comp vcal = new ICal.Comp("VCALENDAR");
        vcal.props.add(new ICal.Prop("VERSION", "2.0"));
        vcal.props.add(new ICal.Prop("PRODID", "-//Domino stand-in//Calendar//EN"));
        vcal.comps.add(ev);
        return ICal.write(vcal);
    }

    @Override
    public String read() throws NotesException {
        Document d = doc();
        return calendar(event(d, null));
    }

    @Override
    public String read(String recurid) throws NotesException {
        Document d = doc();
        return calendar(event(d, (null == recurid || recurid.isEmpty()) ? null : recurid));
    }

    @Override
    public void update(String icalentry) throws NotesException {
        update(icalentry, null, 0);
    }

    @Override
    public void update(String icalentry, String comments, int flags) throws NotesException {
        // The flags argument is never read. In Domino, flags such as
        // CS_WRITE_DISABLE_IMPLICIT_SCHEDULING stop the notices. Here an update to the owner's
        // meeting always sends updates to the attendees and a cancel to the attendees it dropped.
        Document d = doc();
        List<ICal.Comp> events = ICal.parse(icalentry).find("VEVENT");
        if (events.isEmpty()) {
            throw new NotesException(Errors.BAD_VALUE, "The iCalendar data has no VEVENT");
        }
        List<String> before = attendees(d);
        apply(d, events.get(0), false);
        d.save(true);
        if (isChair(d) && "3".equals(d.getItemValueString("AppointmentType"))) {
            cal.send("U", d, attendees(d), comments);
            List<String> dropped = new ArrayList<String>(before);
            dropped.removeAll(attendees(d));
            cal.send("C", d, dropped, comments);
        }
    }

    /** Removes the entry, or one instance of a repeating entry (scope 0 with a recurrence id). */
    private void removeEntry(Document d, int scope, String recurid) throws NotesException {
        if (0 == scope && null != recurid && !recurid.isEmpty() && "1".equals(d.getItemValueString("Repeats"))) {
            Stamp instance = ICal.stamp(new ICal.Prop("RECURRENCE-ID", recurid));
            List<Stamp> dates = new ArrayList<Stamp>();
            NoteItem rid = d.note().item("RepeatInstanceDates");
            for (Object o : rid.values) {
                Stamp x = (Stamp) o;
                if (x.millis != instance.millis && !(instance.hasDate && !instance.hasTime && sameDay(x, instance))) {
                    dates.add(x);
                }
            }
            if (!dates.isEmpty()) {
                setDates(d, dates);
                d.save(true);
                return;
            }
        }
        d.remove(true);
    }

    private static boolean sameDay(Stamp a, Stamp b) {
        return Math.floorDiv(a.millis, 86400000L) == Math.floorDiv(b.millis, 86400000L);
    }

    private void answer(String type, String comments, int scope, String recurid) throws NotesException {
        // The scope and recurid arguments are not used. The answer is recorded on the whole entry
        // and sent once, whereas Domino answers only the instances that the scope and recurrence
        // id select.
        Document d = doc();
        if (isChair(d)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "The chair of a meeting cannot answer it");
        }
        d.replaceItemValue("NoticeType", type);
        d.save(true);
        cal.send(type, d, chair(d), comments);
    }

    @Override
    public void accept(String comments, int scope, String recurid) throws NotesException {
        answer("A", comments, scope, recurid);
    }

    @Override
    public void tentativelyAccept(String comments, int scope, String recurid) throws NotesException {
        answer("P", comments, scope, recurid);
    }

    /** Declines: the chair gets the answer; the entry leaves the calendar unless keepInformed. */
    @Override
    public void decline(String comments, boolean keepInformed, int scope, String recurid) throws NotesException {
        Document d = doc();
        if (isChair(d)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "The chair of a meeting cannot decline it");
        }
        cal.send("R", d, chair(d), comments);
        if (keepInformed && (null == recurid || recurid.isEmpty() || 0 != scope)) {
            d.replaceItemValue("NoticeType", "R");
            d.save(true);
        } else {
            removeEntry(d, scope, recurid);
        }
    }

    @Override
    public void cancel(String comments, int scope, String recurid) throws NotesException {
        Document d = doc();
        if (!isChair(d)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "Only the chair can cancel a meeting");
        }
        cal.send("C", d, attendees(d), comments);
        removeEntry(d, scope, recurid);
    }

    @Override
    public void counter(String comments, lotus.domino.DateTime start, lotus.domino.DateTime end, boolean keepPlaceholder, int scope, String recurid)
            throws NotesException {
        Document d = doc();
        String answered = d.getItemValueString("NoticeType");
        if (isChair(d) || !("A".equals(answered) || "P".equals(answered))) {
            throw new NotesException(Errors.CALENDAR_ACTION, "A counter proposal needs an accepted invitation");
        }
        Document proposal = (Document) cal.db.createDocument();
        d.copyAllItems(proposal, true);
        proposal.replaceItemValue("StartDateTime", start);
        proposal.replaceItemValue("EndDateTime", end);
        cal.send("T", proposal, chair(d), comments);
        if (!keepPlaceholder) {
            removeEntry(d, scope, recurid);
        }
    }

    /** Removes the entry; the attendees of the owner's meeting get a cancel notice. */
    @Override
    public void remove(int scope, String recurid) throws NotesException {
        Document d = doc();
        if (isChair(d) && "3".equals(d.getItemValueString("AppointmentType"))) {
            cal.send("C", d, attendees(d), null);
        }
        removeEntry(d, scope, recurid);
    }

    private static List<String> names(Vector<?> v) {
        List<String> l = new ArrayList<String>();
        if (null != v) {
            for (Object o : v) {
                l.add(o.toString());
            }
        }
        return l;
    }

    @Override
    public void modifyInvitees(Vector toRemove, Vector toAddRequired, Vector toAddOptional, Vector toAddFYI, String comments, int flags, int scope,
            String recurid) throws NotesException {
        // The flags, scope and recurid arguments are not read. The invitee lists change for every
        // instance of the entry, whereas Domino can limit the change to the instances that the
        // scope and recurrence id select.
        Document d = doc();
        if (!isChair(d)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "Only the chair can change the invitees");
        }
        List<String> removed = names(toRemove);
        Vector<String> req = new Vector<String>();
        Vector<String> opt = new Vector<String>();
        for (Object o : d.getItemValue("RequiredAttendees")) {
            if (!containsName(removed, o.toString())) {
                req.add(o.toString());
            }
        }
        for (Object o : d.getItemValue("OptionalAttendees")) {
            if (!containsName(removed, o.toString())) {
                opt.add(o.toString());
            }
        }
        List<String> added = new ArrayList<String>();
        for (String s : names(toAddRequired)) {
            req.add(s);
            added.add(s);
        }
        for (String s : names(toAddOptional)) {
            opt.add(s);
            added.add(s);
        }
        for (String s : names(toAddFYI)) {
            opt.add(s);
            added.add(s);
        }
        setPeople(d, "RequiredAttendees", req);
        setPeople(d, "OptionalAttendees", opt);
        d.replaceItemValue("AppointmentType", (req.isEmpty() && opt.isEmpty()) ? "0" : "3");
        d.save(true);
        cal.send("C", d, removed, comments);
        cal.send("I", d, added, comments);
    }

    private static boolean containsName(List<String> l, String name) throws NotesException {
        String c = new Name(name).getCanonical();
        for (String s : l) {
            if (new Name(s).getCanonical().equalsIgnoreCase(c) || NotesCalendar.address(s).equalsIgnoreCase(NotesCalendar.address(name))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void removeInvitees(Vector toRemove, String comments, int flags, int scope, String recurid) throws NotesException {
        modifyInvitees(toRemove, null, null, null, comments, flags, scope, recurid);
    }

    /** The entry's document (the stand-in keeps one document per entry, whatever the flags). */
    @Override
    public lotus.domino.Document getAsDocument() throws NotesException {
        return doc();
    }

    @Override
    public lotus.domino.Document getAsDocument(int flags) throws NotesException {
        return doc();
    }

    @Override
    public lotus.domino.Document getAsDocument(int flags, String recurid) throws NotesException {
        return doc();
    }

    @Override
    public Vector getNotices() throws NotesException {
        Vector<lotus.domino.NotesCalendarNotice> v = new Vector<lotus.domino.NotesCalendarNotice>();
        for (Note n : cal.notices(uid)) {
            v.add(new NotesCalendarNotice(cal, n.unid));
        }
        return v;
    }

    @Override
    public String getUID() throws NotesException {
        return uid;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
