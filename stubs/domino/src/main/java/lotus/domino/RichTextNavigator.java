/*
 * Stand-in for the Domino server's Java API: a cursor over the elements (tables, cells, ...) of a rich-text item.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface RichTextNavigator extends Base {
    boolean findFirstElement(int type) throws NotesException;
    boolean findNextElement(int type) throws NotesException;
}
