/*
 * Stand-in for the Domino server's Java API: the character attributes of rich text.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface RichTextStyle extends Base {
    void setBold(int flag) throws NotesException;
}
