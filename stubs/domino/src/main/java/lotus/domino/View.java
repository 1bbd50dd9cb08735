/*
 * Stand-in for the Domino server's Java API: a view of a database, here a plain rule: documents of a form, sorted by a key item.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface View extends Base {
    ViewColumn createColumn(int position, String title, String formula) throws NotesException;
    DocumentCollection getAllDocumentsByKey(Object key) throws NotesException;
    DocumentCollection getAllDocumentsByKey(Object key, boolean exact) throws NotesException;
    ViewEntryCollection getAllEntries() throws NotesException;
    int getColumnCount() throws NotesException;
    Document getDocumentByKey(Object key) throws NotesException;
    Document getDocumentByKey(Object key, boolean exact) throws NotesException;
    Document getFirstDocument() throws NotesException;
    Document getNextDocument(Document doc) throws NotesException;
    void setName(String name) throws NotesException;
    void setSelectionFormula(String formula) throws NotesException;
    int getEntryCount() throws NotesException;
    String getName() throws NotesException;
    String getUniversalID() throws NotesException;
}
