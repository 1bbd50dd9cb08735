/*
 * Stand-in for the Domino server's Java API: lotus.domino.DateRange, a start and an end date/time.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

class DateRange implements lotus.domino.DateRange {

    private final lotus.domino.DateTime start;
    private final lotus.domino.DateTime end;

    DateRange(lotus.domino.DateTime start, lotus.domino.DateTime end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public lotus.domino.DateTime getStartDateTime() throws NotesException {
        return start;
    }

    @Override
    public lotus.domino.DateTime getEndDateTime() throws NotesException {
        return end;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    @Override
    public String toString() {
        return start + " - " + end;
    }
}
