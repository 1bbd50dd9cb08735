/*
 * Stand-in for the Domino server's Java API: lotus.domino.ViewColumn, a column of a view (its
 * position, title and formula).
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class ViewColumn implements lotus.domino.ViewColumn {

    private final int position;
    private final String title;
    private final String formula;

    ViewColumn(int position, String title, String formula) {
        this.position = position;
        this.title = title;
        this.formula = formula;
    }

    @Override
    public String toString() {
        return "ViewColumn[" + position + " " + title + ": " + formula + "]";
    }

    /**
     * Unlike Domino, this column stays usable once recycled.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
