/*
 * Stand-in for the Domino server's Java API: the base of every Domino object (recycle frees the native handle; here a no-op release).
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Base {
    void recycle() throws NotesException;
    void recycle(Vector objects) throws NotesException;
}
