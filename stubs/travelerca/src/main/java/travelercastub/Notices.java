/*
 * Stand-in for the native library travelerca (libtravelerca.so): calendar notices (meeting
 * invitations, updates, cancellations and replies in a mail file). Acting on a notice goes through
 * the Domino stand-in's calendar (lotus.domino.NotesCalendarNotice: the meeting is put into or
 * taken out of the calendar and, when asked, the answer mailed to the chair). A notice acted on
 * is recorded as Notes records it: its RespActTaken item holds the action; the text the product
 * gives for tracking goes into the meeting's $CSTrack.
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesCalendar;
import lotus.domino.NotesCalendarNotice;
import lotus.domino.NotesException;

public final class Notices {

    /** Actions on a notice (NativeAccess.ACCEPTED ... ADDTOCALENDAR); 0 asks whether it was acted on. */
    static final int QUERY = 0;
    static final int ACCEPTED = 9;
    static final int TENTATIVE = 11;
    static final int DECLINED = 12;
    static final int PROCESS = 13;
    static final int ADD_TO_CALENDAR = 15;

    private Notices() {
    }

    /**
     * Acts on a notice (called with the token, the mail server and file, the notice's note id, the
     * action, the answer's comments, whether the action is recorded, whether the answer is mailed,
     * the owner's Internet address and mail domain, the device's NoticeObject (ActiveSync, else
     * null), the language and a tracking text). With action 0: 1 when the notice was acted on, 0
     * when not.
     */
    public static int jniProcessNotice(String token, String server, String path, int noticeNoteId, int action, String comments,
            boolean record, boolean sendResponse, String internetAddress, String mailDomain, Object noticeObject, String language,
            String trackingText) throws NotesException, IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        Note notice = Databases.liveNote(db, noticeNoteId);
        if (null == notice || !"Notice".equalsIgnoreCase(notice.form())) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        if (QUERY == action) {
            return (null != notice.item("RespActTaken")) ? 1 : 0;
        }
        lotus.domino.Database database = lotus.domino.local.Session.forServer().getDatabase("", path, false);
        NotesCalendar cal = database.getParent().getCalendar(database);
        cal.setAutoSendNotices(sendResponse);
        NotesCalendarNotice n = cal.getNoticeByUNID(notice.unid);
        String kind = notice.text("NoticeType");
        String taken;
        switch (action) {
        case ACCEPTED:
            n.accept(comments);
            taken = "A";
            break;
        case TENTATIVE:
            n.tentativelyAccept(comments);
            taken = "P";
            break;
        case DECLINED:
            n.decline(comments, false);
            taken = "R";
            break;
        case PROCESS:
        case ADD_TO_CALENDAR:
            if ("C".equals(kind)) {
                n.removeCancelled();
                taken = "C";
            } else if ("I".equals(kind) || "U".equals(kind)) {
                cal.setAutoSendNotices(false);
                n.accept("");
                taken = "A";
            } else {
                taken = kind;
            }
            break;
        default:
            return Codes.ERR_INVALID_PARAM;
        }
        String apptUnid = notice.text("ApptUNID");
        if (null != noticeObject && !apptUnid.isEmpty()) {
            Calls.call(noticeObject, "setEventUNID", apptUnid);
        }
        String track = Stamp.now().format() + " " + taken + (null == trackingText || trackingText.isEmpty() ? "" : " " + trackingText);
        db.change(d -> {
            long now = System.currentTimeMillis();
            Note left = d.noteMap().get(notice.unid.toUpperCase(Locale.ENGLISH));
            if (record && null != left && !left.stub) {
                left.removeItems("RespActTaken");
                NoteItem r = new NoteItem("RespActTaken", "TEXT");
                r.values.add(taken);
                left.items.add(r);
                left.modified = Math.max(now, left.modified + 1);
            }
            for (Note appt : d.noteMap().values()) {
                if (!appt.stub && "Appointment".equalsIgnoreCase(appt.form()) && appt.text("ApptUNID").equalsIgnoreCase(apptUnid)) {
                    NoteItem t = appt.item("$CSTrack");
                    if (null == t) {
                        t = new NoteItem("$CSTrack", "TEXT");
                        appt.items.add(t);
                    }
                    t.values.add(track);
                }
            }
        });
        return Codes.NOERROR;
    }

    /**
     * The universal ids of the notices of a calendar entry (given by note id) not yet acted on, or
     * null when the entry is not there.
     */
    public static Object jniGetNotices(String token, String server, String path, int entryNoteId) {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != Databases.status(server, path)) {
            return null;
        }
        Nsf db = Databases.nsf(server, path);
        Note entry = Databases.liveNote(db, entryNoteId);
        if (null == entry) {
            return null;
        }
        String apptUnid = entry.text("ApptUNID").isEmpty() ? entry.unid : entry.text("ApptUNID");
        Vector<String> unids = new Vector<String>();
        for (Note n : db.select(n -> !n.stub && !n.softDeleted && "Notice".equalsIgnoreCase(n.form()))) {
            if (n.text("ApptUNID").equalsIgnoreCase(apptUnid) && null == n.item("RespActTaken")) {
                unids.add(n.unid);
            }
        }
        return unids;
    }
}
