/*
 * Stand-in for the Domino server's Java API: one row of a view.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface ViewEntry extends Base {
    Document getDocument() throws NotesException;
}
