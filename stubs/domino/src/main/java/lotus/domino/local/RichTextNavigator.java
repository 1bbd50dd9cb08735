/*
 * Stand-in for the Domino server's Java API: lotus.domino.RichTextNavigator over the tables of a
 * rich-text item. Element types: 1 a table, 7 a table cell (row by row); the stand-in's plain
 * rich text has no other elements.
 */
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class RichTextNavigator implements lotus.domino.RichTextNavigator {

    static final int TABLE = 1;
    static final int TABLECELL = 7;

    private final RichTextItem item;
    private List<StringBuilder> elements = new ArrayList<StringBuilder>();
    private int position = -1;

    RichTextNavigator(RichTextItem item) {
        this.item = item;
    }

    private List<StringBuilder> list(int type) {
        List<StringBuilder> l = new ArrayList<StringBuilder>();
        for (RichTextItem.Table t : item.tables()) {
            if (TABLE == type) {
                l.add(t.cells[0][0]);
            } else if (TABLECELL == type) {
                for (StringBuilder[] row : t.cells) {
                    for (StringBuilder cell : row) {
                        l.add(cell);
                    }
                }
            }
        }
        return l;
    }

    StringBuilder current() {
        return (position >= 0 && position < elements.size()) ? elements.get(position) : null;
    }

    @Override
    public boolean findFirstElement(int type) throws NotesException {
        elements = list(type);
        position = elements.isEmpty() ? -1 : 0;
        return position >= 0;
    }

    @Override
    public boolean findNextElement(int type) throws NotesException {
        List<StringBuilder> l = list(type);
        StringBuilder now = current();
        int at = -1;
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i) == now) {
                at = i;
            }
        }
        elements = l;
        position = (at + 1 < l.size()) ? at + 1 : -1;
        return position >= 0;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
