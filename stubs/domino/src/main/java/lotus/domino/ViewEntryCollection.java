/*
 * Stand-in for the Domino server's Java API: the rows of a view.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface ViewEntryCollection extends Base {
    int getCount() throws NotesException;
    ViewEntry getFirstEntry() throws NotesException;
    ViewEntry getNextEntry() throws NotesException;
}
