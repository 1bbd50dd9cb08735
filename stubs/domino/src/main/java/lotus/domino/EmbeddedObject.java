/*
 * Stand-in for the Domino server's Java API: a file attachment or embedded object of a document.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface EmbeddedObject extends Base {
    int EMBED_ATTACHMENT = 1454; // the number ContentStore compares attachments with

    String getName() throws NotesException;
    int getType() throws NotesException;
    void remove() throws NotesException;
}
