/*
 * Stand-in for the Domino server's Java API: one meeting or appointment of a calendar and the actions on it.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface NotesCalendarEntry extends Base {
    void accept(String comments, int scope, String recurid) throws NotesException;
    void cancel(String comments, int scope, String recurid) throws NotesException;
    void counter(String comments, DateTime start, DateTime end, boolean keepPlaceholder, int scope, String recurid) throws NotesException;
    void decline(String comments, boolean keepInformed, int scope, String recurid) throws NotesException;
    Document getAsDocument() throws NotesException;
    Document getAsDocument(int flags) throws NotesException;
    Document getAsDocument(int flags, String recurid) throws NotesException;
    Vector getNotices() throws NotesException;
    String getUID() throws NotesException;
    void modifyInvitees(Vector toRemove, Vector toAddRequired, Vector toAddOptional, Vector toAddFYI, String comments, int flags, int scope, String recurid) throws NotesException;
    String read() throws NotesException;
    String read(String recurid) throws NotesException;
    void remove(int scope, String recurid) throws NotesException;
    void removeInvitees(Vector toRemove, String comments, int flags, int scope, String recurid) throws NotesException;
    void tentativelyAccept(String comments, int scope, String recurid) throws NotesException;
    void update(String icalentry) throws NotesException;
    void update(String icalentry, String comments, int flags) throws NotesException;
}
