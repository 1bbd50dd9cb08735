/*
 * Stand-in for the Domino server's Java API: a meeting notice (invitation, reschedule, cancel) of a calendar.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface NotesCalendarNotice extends Base {
    void accept(String comments) throws NotesException;
    void decline(String comments, boolean keepInformed) throws NotesException;
    Document getAsDocument() throws NotesException;
    Vector getOutstandingInvitations() throws NotesException;
    String getUNID() throws NotesException;
    void removeCancelled() throws NotesException;
    void tentativelyAccept(String comments) throws NotesException;
}
