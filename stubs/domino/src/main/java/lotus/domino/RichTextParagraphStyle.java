/*
 * Stand-in for the Domino server's Java API: the paragraph attributes of rich text.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface RichTextParagraphStyle extends Base {
    void setAlignment(int alignment) throws NotesException;
    void setFirstLineLeftMargin(int margin) throws NotesException;
    void setLeftMargin(int margin) throws NotesException;
    void setRightMargin(int margin) throws NotesException;
}
