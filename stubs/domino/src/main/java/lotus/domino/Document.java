/*
 * Stand-in for the Domino server's Java API: a document (note) of a database: its typed, multi-valued items.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Document extends Base {
    Item appendItemValue(String name, Object value) throws NotesException;
    void closeMIMEEntities(boolean savechanges, String entityitemname) throws NotesException;
    boolean computeWithForm(boolean dodatatypes, boolean raiseerror) throws NotesException;
    void copyAllItems(Document doc, boolean replace) throws NotesException;
    MIMEEntity createMIMEEntity() throws NotesException;
    Document createReplyMessage(boolean toall) throws NotesException;
    RichTextItem createRichTextItem(String name) throws NotesException;
    void encrypt() throws NotesException;
    Item getFirstItem(String name) throws NotesException;
    String getHttpURL() throws NotesException;
    Vector getItemValue(String name) throws NotesException;
    Vector getItemValueDateTimeArray(String name) throws NotesException;
    double getItemValueDouble(String name) throws NotesException;
    int getItemValueInteger(String name) throws NotesException;
    String getItemValueString(String name) throws NotesException;
    Vector getItems() throws NotesException;
    String getKey() throws NotesException;
    DateTime getLastModified() throws NotesException;
    String getNameOfProfile() throws NotesException;
    String getNoteID() throws NotesException;
    String getNotesURL() throws NotesException;
    Database getParentDatabase() throws NotesException;
    String getParentDocumentUNID() throws NotesException;
    DocumentCollection getResponses() throws NotesException;
    String getUniversalID() throws NotesException;
    boolean hasEmbedded() throws NotesException;
    boolean hasItem(String name) throws NotesException;
    boolean isDeleted() throws NotesException;
    boolean isEncrypted() throws NotesException;
    boolean isNewNote() throws NotesException;
    boolean isValid() throws NotesException;
    void makeResponse(Document doc) throws NotesException;
    boolean remove(boolean force) throws NotesException;
    void removeItem(String name) throws NotesException;
    boolean removePermanently(boolean force) throws NotesException;
    Item replaceItemValue(String name, Object value) throws NotesException;
    boolean save() throws NotesException;
    boolean save(boolean force) throws NotesException;
    void setSaveMessageOnSend(boolean flag) throws NotesException;
    void setUniversalID(String unid) throws NotesException;
    boolean isProfile() throws NotesException;
    Item copyItem(Item item) throws NotesException;
    Item copyItem(Item item, String newName) throws NotesException;
    String generateXML() throws NotesException;
    EmbeddedObject getAttachment(String filename) throws NotesException;
    DateTime getCreated() throws NotesException;
    Vector getEmbeddedObjects() throws NotesException;
    MIMEEntity getMIMEEntity() throws NotesException;
    MIMEEntity getMIMEEntity(String itemName) throws NotesException;
    int getSize() throws NotesException;
    boolean isSigned() throws NotesException;
    void putInFolder(String name) throws NotesException;
    void putInFolder(String name, boolean createOnFail) throws NotesException;
    void removeFromFolder(String name) throws NotesException;
    Document copyToDatabase(Database db) throws NotesException;
    void closeMIMEEntities() throws NotesException;
    void closeMIMEEntities(boolean savechanges) throws NotesException;
    MIMEEntity createMIMEEntity(String itemName) throws NotesException;
    boolean save(boolean force, boolean makeresponse) throws NotesException;
}
