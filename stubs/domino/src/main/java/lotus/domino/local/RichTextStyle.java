/*
 * Stand-in for the Domino server's Java API: lotus.domino.RichTextStyle, the character
 * attributes of rich text (here: bold).
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class RichTextStyle implements lotus.domino.RichTextStyle {

    private int bold;

    @Override
    public void setBold(int flag) throws NotesException {
        bold = flag;
    }

    int bold() {
        return bold;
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
