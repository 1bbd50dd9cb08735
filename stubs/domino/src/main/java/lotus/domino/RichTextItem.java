/*
 * Stand-in for the Domino server's Java API: a rich-text item: text, line breaks, styles and tables.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface RichTextItem extends Item {
    void addNewLine() throws NotesException;
    void addNewLine(int count) throws NotesException;
    void appendParagraphStyle(RichTextParagraphStyle style) throws NotesException;
    void appendStyle(RichTextStyle style) throws NotesException;
    void appendTable(int rows, int columns, Vector labels, int leftMargin, Vector rtpsStyles) throws NotesException;
    void appendText(String text) throws NotesException;
    void beginInsert(Base element) throws NotesException;
    RichTextNavigator createNavigator() throws NotesException;
    void endInsert() throws NotesException;
    void appendRTItem(RichTextItem item) throws NotesException;
    Vector getEmbeddedObjects() throws NotesException;
    String getUnformattedText() throws NotesException;
}
