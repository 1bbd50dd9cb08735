/*
 * Stand-in for the Domino server's Java API: lotus.domino.ViewEntry, one row of a view.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class ViewEntry implements lotus.domino.ViewEntry {

    private final Document doc;

    ViewEntry(Document doc) {
        this.doc = doc;
    }

    @Override
    public lotus.domino.Document getDocument() throws NotesException {
        return doc;
    }

    /**
     * Unlike Domino, this entry stays usable once recycled.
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
