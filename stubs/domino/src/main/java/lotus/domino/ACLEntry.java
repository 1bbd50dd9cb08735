/*
 * Stand-in for the Domino server's Java API: one entry of a database's access control list.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface ACLEntry extends Base {
    int TYPE_UNSPECIFIED = 0;
    int TYPE_PERSON = 1;
    int TYPE_SERVER = 2;
    int TYPE_MIXED_GROUP = 3;
    int TYPE_PERSON_GROUP = 4;
    int TYPE_SERVER_GROUP = 5;

    void enableRole(String name) throws NotesException;
    int getLevel() throws NotesException;
    String getName() throws NotesException;
    Name getNameObject() throws NotesException;
    int getUserType() throws NotesException;
    void setCanDeleteDocuments(boolean flag) throws NotesException;
    void setCanReplicateOrCopyDocuments(boolean flag) throws NotesException;
    void setGroup(boolean flag) throws NotesException;
    void setPerson(boolean flag) throws NotesException;
    void setServer(boolean flag) throws NotesException;
    void setLevel(int level) throws NotesException;
    void setUserType(int type) throws NotesException;
}
