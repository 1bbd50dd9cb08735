/*
 * Stand-in for the Domino server's Java API: a range of two date/times.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface DateRange extends Base {
    DateTime getStartDateTime() throws NotesException;
    DateTime getEndDateTime() throws NotesException;
}
