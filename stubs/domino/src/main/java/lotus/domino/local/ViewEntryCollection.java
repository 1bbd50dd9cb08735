/*
 * Stand-in for the Domino server's Java API: lotus.domino.ViewEntryCollection, the rows of a
 * view in view order, as they were when the collection was made.
 */
package lotus.domino.local;

import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class ViewEntryCollection implements lotus.domino.ViewEntryCollection {

    private final List<ViewEntry> entries;
    private int position = -1;

    ViewEntryCollection(List<ViewEntry> entries) {
        this.entries = entries;
    }

    @Override
    public int getCount() throws NotesException {
        return entries.size();
    }

    @Override
    public lotus.domino.ViewEntry getFirstEntry() throws NotesException {
        position = 0;
        return entries.isEmpty() ? null : entries.get(0);
    }

    @Override
    public lotus.domino.ViewEntry getNextEntry() throws NotesException {
        position++;
        return (position < entries.size()) ? entries.get(position) : null;
    }

    /**
     * Unlike Domino, this collection stays usable once recycled.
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
