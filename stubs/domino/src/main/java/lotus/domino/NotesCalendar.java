/*
 * Stand-in for the Domino server's Java API: the calendar of a mail file, read and written as iCalendar.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface NotesCalendar extends Base {
    NotesCalendarEntry createEntry(String icalentry) throws NotesException;
    String getApptunidFromUID(String uid) throws NotesException;
    String getApptunidFromUID(String uid, boolean jump) throws NotesException;
    boolean getAutoSendNotices() throws NotesException;
    NotesCalendarEntry getEntry(String uid) throws NotesException;
    NotesCalendarEntry getEntryByUNID(String unid) throws NotesException;
    NotesCalendarNotice getNoticeByUNID(String unid) throws NotesException;
    void setAutoRemoveProcessedNotices(boolean flag) throws NotesException;
    void setAutoSendNotices(boolean flag) throws NotesException;
    void setReadXLotusPropsOutputLevel(int level) throws NotesException;
}
