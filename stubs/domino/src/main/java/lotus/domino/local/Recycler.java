/*
 * Stand-in for the Domino server's Java API: recycle of a list of objects. The stand-in holds
 * nothing outside the Java heap, so recycling releases nothing; the objects stay usable.
 */
package lotus.domino.local;

import java.util.Vector;

import lotus.domino.NotesException;

final class Recycler {

    private Recycler() {
    }

    static void recycleAll(Vector<?> objects) throws NotesException {
        if (null == objects) {
            return;
        }
        for (Object o : objects) {
            if (o instanceof lotus.domino.Base) {
                ((lotus.domino.Base) o).recycle();
            }
        }
    }
}
