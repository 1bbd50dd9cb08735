/*
 * Stand-in for the Domino server's Java API: an ordered set of documents (responses, profile documents, view matches).
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface DocumentCollection extends Base {
    void deleteDocument(Document doc) throws NotesException;
    int getCount() throws NotesException;
    Document getFirstDocument() throws NotesException;
    Document getNextDocument() throws NotesException;
    Document getNextDocument(Document doc) throws NotesException;
    void removeAll(boolean force) throws NotesException;
    void addDocument(Document doc) throws NotesException;
}
