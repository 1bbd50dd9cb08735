/*
 * Stand-in for the Domino server's Java API: a database (.nsf) of the data directory: its documents, views, ACL and profile documents.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Database extends Base {
    Document createDocument() throws NotesException;
    Database createFromTemplate(String server, String dbfile, boolean inherit) throws NotesException;
    View createView() throws NotesException;
    ACL getACL() throws NotesException;
    Document getDocumentByID(String noteid) throws NotesException;
    Document getDocumentByUNID(String unid) throws NotesException;
    String getFileName() throws NotesException;
    String getFilePath() throws NotesException;
    Session getParent() throws NotesException;
    DocumentCollection getProfileDocCollection(String profilename) throws NotesException;
    String getReplicaID() throws NotesException;
    String getServer() throws NotesException;
    View getView(String name) throws NotesException;
    boolean isInService() throws NotesException;
    boolean isOpen() throws NotesException;
    boolean open() throws NotesException;
    int queryAccess(String name) throws NotesException;
    int queryAccessPrivileges(String name) throws NotesException;
    Vector queryAccessRoles(String name) throws NotesException;
    void remove() throws NotesException;
    void setAllowOpenSoftDeleted(boolean flag) throws NotesException;
    void setTitle(String title) throws NotesException;
    DocumentCollection createDocumentCollection() throws NotesException;
    String getDesignTemplateName() throws NotesException;
    DateTime getLastModified() throws NotesException;
    int getSizeQuota() throws NotesException;
    void enableFolder(String folder) throws NotesException;
    DocumentCollection getAllDocuments() throws NotesException;
}
