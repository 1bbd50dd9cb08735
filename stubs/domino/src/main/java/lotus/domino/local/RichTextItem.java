/*
 * Stand-in for the Domino server's Java API: lotus.domino.RichTextItem. The data store keeps rich
 * text as its plain text (the item's value); fonts and paragraph styles have no place in it, a
 * new paragraph is a line break and a table is written row by row, cells separated by tabs.
 * While the item object lives, its tables keep their cells so that a navigator can insert text
 * into them (beginInsert/endInsert). A MIME body shown as rich text (ConvertMime on) becomes a
 * rich-text item when it is changed. A document's file attachments ($FILE items) count as those
 * of its rich text: appendRTItem carries them into the target document.
 */
package lotus.domino.local;

import dominostub.data.NoteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class RichTextItem extends Item implements lotus.domino.RichTextItem {

    /** A table block: rows x columns cells. */
    static final class Table {
        final StringBuilder[][] cells;

        Table(int rows, int columns) {
            cells = new StringBuilder[rows][columns];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < columns; c++) {
                    cells[r][c] = new StringBuilder();
                }
            }
        }
    }

    /** Text (StringBuilder) and table (Table) blocks in order. */
    private final List<Object> blocks = new ArrayList<Object>();
    private StringBuilder insertAt;
    private RichTextStyle style;

    RichTextItem(Document doc, NoteItem item) {
        super(doc, item);
        blocks.add(new StringBuilder(doc.textOf(item)));
    }

    private StringBuilder target() {
        if (null != insertAt) {
            return insertAt;
        }
        Object last = blocks.get(blocks.size() - 1);
        if (last instanceof StringBuilder) {
            return (StringBuilder) last;
        }
        StringBuilder sb = new StringBuilder();
        blocks.add(sb);
        return sb;
    }

    private String render() {
        StringBuilder out = new StringBuilder();
        for (Object b : blocks) {
            if (b instanceof StringBuilder) {
                out.append(b);
            } else {
                Table t = (Table) b;
                if (out.length() > 0 && out.charAt(out.length() - 1) != '\n') {
                    out.append('\n');
                }
                for (StringBuilder[] row : t.cells) {
                    for (int c = 0; c < row.length; c++) {
                        out.append(c > 0 ? "\t" : "").append(row[c]);
                    }
                    out.append('\n');
                }
            }
        }
        return out.toString();
    }

    /** Writes the text back into the item. */
    private void store() throws NotesException {
        NoteItem i = data();
        i.type = "RICHTEXT";
        i.values.clear();
        i.values.add(render());
    }

    List<Table> tables() {
        List<Table> l = new ArrayList<Table>();
        for (Object b : blocks) {
            if (b instanceof Table) {
                l.add((Table) b);
            }
        }
        return l;
    }

    @Override
    public void addNewLine() throws NotesException {
        addNewLine(1);
    }

    @Override
    public void addNewLine(int count) throws NotesException {
        StringBuilder t = target();
        for (int i = 0; i < count; i++) {
            t.append('\n');
        }
        store();
    }

    /** Starts a new paragraph (a line break unless the text is at the start of a line). */
    @Override
    public void appendParagraphStyle(lotus.domino.RichTextParagraphStyle pstyle) throws NotesException {
        StringBuilder t = target();
        if (t.length() > 0 && t.charAt(t.length() - 1) != '\n') {
            t.append('\n');
        }
        store();
    }

    /** Sets the font of the text that follows (kept while the object lives; plain text has no fonts). */
    @Override
    public void appendStyle(lotus.domino.RichTextStyle rstyle) throws NotesException {
        style = (RichTextStyle) rstyle;
    }

    RichTextStyle currentStyle() {
        return style;
    }

    @Override
    public void appendTable(int rows, int columns, Vector labels, int leftMargin, Vector rtpsStyles) throws NotesException {
        if (rows < 1 || columns < 1) {
            throw new NotesException(Errors.BAD_VALUE, "A table needs at least one row and one column");
        }
        Table t = new Table(rows, columns);
        // Domino shows labels as the tab labels of a tabbed table. This stub writes each label
        // into the first cell of its row instead, and ignores leftMargin and rtpsStyles.
        if (null != labels) {
            for (int r = 0; r < rows && r < labels.size(); r++) {
                t.cells[r][0].append(labels.get(r));
            }
        }
        blocks.add(t);
        store();
    }

    @Override
    public void appendText(String text) throws NotesException {
        target().append(text);
        store();
    }

    /** Inserts what follows at a navigator's position (a table cell) until endInsert. */
    @Override
    public void beginInsert(lotus.domino.Base element) throws NotesException {
        if (!(element instanceof RichTextNavigator)) {
            throw new NotesException(Errors.BAD_VALUE, "beginInsert needs a navigator of this item");
        }
        StringBuilder cell = ((RichTextNavigator) element).current();
        if (null == cell) {
            throw new NotesException(Errors.BAD_VALUE, "The navigator is not on an element");
        }
        insertAt = cell;
    }

    @Override
    public void endInsert() throws NotesException {
        insertAt = null;
    }

    @Override
    public lotus.domino.RichTextNavigator createNavigator() throws NotesException {
        return new RichTextNavigator(this);
    }

    /** Appends the text of another rich-text item; as in Domino, its file attachments come along into this document. */
    @Override
    public void appendRTItem(lotus.domino.RichTextItem item) throws NotesException {
        target().append(item.getUnformattedText());
        store();
        Document from = ((RichTextItem) item).doc;
        if (from != doc) {
            for (NoteItem i : from.note().items) {
                if ("ATTACHMENT".equals(i.type)) {
                    doc.note().items.add(i.copy(i.name));
                }
            }
        }
    }

    @Override
    public Vector getEmbeddedObjects() throws NotesException {
        return doc.getEmbeddedObjects();
    }

    @Override
    public String getUnformattedText() throws NotesException {
        data();
        return render();
    }
}
