/*
 * Stand-in for the Domino server's Java API: a stream of bytes or text.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface Stream extends Base {
    void close() throws NotesException;
    int writeText(String text) throws NotesException;
    void getContents(java.io.OutputStream stream) throws NotesException;
    void truncate() throws NotesException;
    int write(byte[] buffer) throws NotesException;
}
