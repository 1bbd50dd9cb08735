/*
 * Stand-in for the Domino server's Java API: lotus.domino.NotesCalendarNotice, a notice document
 * of a mail file (see NotesCalendar). Answering an invitation or update ("I", "U") puts the
 * meeting into the owner's calendar (accept "A", tentative "P") or takes it out (decline), and
 * mails the answer to the chair; a cancel notice ("C") takes the meeting out of the calendar.
 * With auto-remove on, a processed notice leaves the mail file.
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class NotesCalendarNotice implements lotus.domino.NotesCalendarNotice {

    private final NotesCalendar cal;
    private final String unid;

    NotesCalendarNotice(NotesCalendar cal, String unid) {
        this.cal = cal;
        this.unid = unid;
    }

    private Document doc() throws NotesException {
        Note n = cal.db.nsf().note(unid);
        if (null == n || n.stub || n.softDeleted) {
            throw new NotesException(Errors.CALENDAR_NOT_FOUND, "No calendar notice with universal id " + unid);
        }
        return cal.db.wrap(n);
    }

    private void processed(Document notice) throws NotesException {
        if (cal.autoRemove()) {
            notice.remove(true);
        }
    }

    private void respond(String type, String comments, boolean keepInformed) throws NotesException {
        Document notice = doc();
        String kind = notice.getItemValueString("NoticeType");
        if (!"I".equals(kind) && !"U".equals(kind)) {
            throw new NotesException(Errors.CALENDAR_ACTION, "Only an invitation or an update can be answered");
        }
        String uid = notice.getItemValueString("ApptUNID");
        Note existing = cal.appointment(uid);
        Document appt = (null == existing) ? (Document) cal.db.createDocument() : cal.db.wrap(existing);
        if (null == existing && !uid.isEmpty()) {
            // the invitee's calendar entry has the meeting's universal id
            appt.setUniversalID(uid);
        }
        if (!"R".equals(type) || keepInformed) {
            for (NoteItem i : notice.note().items) {
                if (!"Form".equalsIgnoreCase(i.name) && !"SendTo".equalsIgnoreCase(i.name) && !"Recipients".equalsIgnoreCase(i.name)
                        && !"PostedDate".equalsIgnoreCase(i.name) && !i.name.startsWith("$Updated") && !"$Revisions".equalsIgnoreCase(i.name)) {
                    appt.note().removeItems(i.name);
                    appt.note().items.add(i.copy(i.name));
                }
            }
            appt.replaceItemValue("Form", "Appointment");
            appt.replaceItemValue("AppointmentType", "3");
            appt.replaceItemValue("NoticeType", type);
            appt.save(true);
        } else if (null != existing) {
            appt.remove(true);
        }
        List<String> chair = new ArrayList<String>();
        String c = notice.getItemValueString("Chair");
        chair.add(c.isEmpty() ? notice.getItemValueString("From") : c);
        cal.send(type, notice, chair, comments);
        processed(notice);
    }

    @Override
    public void accept(String comments) throws NotesException {
        respond("A", comments, true);
    }

    @Override
    public void tentativelyAccept(String comments) throws NotesException {
        respond("P", comments, true);
    }

    @Override
    public void decline(String comments, boolean keepInformed) throws NotesException {
        respond("R", comments, keepInformed);
    }

    @Override
    public lotus.domino.Document getAsDocument() throws NotesException {
        return doc();
    }

    /** The other invitations and updates of the same meeting still in the mail file. */
    @Override
    public Vector getOutstandingInvitations() throws NotesException {
        Document notice = doc();
        Vector<lotus.domino.NotesCalendarNotice> v = new Vector<lotus.domino.NotesCalendarNotice>();
        for (Note n : cal.notices(notice.getItemValueString("ApptUNID"))) {
            String kind = n.text("NoticeType");
            if (!n.unid.equalsIgnoreCase(unid) && ("I".equals(kind) || "U".equals(kind))) {
                v.add(new NotesCalendarNotice(cal, n.unid));
            }
        }
        return v;
    }

    @Override
    public String getUNID() throws NotesException {
        return unid;
    }

    @Override
    public void removeCancelled() throws NotesException {
        Document notice = doc();
        if (!"C".equals(notice.getItemValueString("NoticeType"))) {
            throw new NotesException(Errors.CALENDAR_ACTION, "The notice is not a cancellation");
        }
        Note appt = cal.appointment(notice.getItemValueString("ApptUNID"));
        if (null != appt) {
            cal.db.wrap(appt).remove(true);
        }
        processed(notice);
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
