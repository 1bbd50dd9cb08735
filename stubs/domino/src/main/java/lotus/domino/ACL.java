/*
 * Stand-in for the Domino server's Java API: the access control list of a database.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface ACL extends Base {
    int LEVEL_NOACCESS = 0;
    int LEVEL_DEPOSITOR = 1;
    int LEVEL_READER = 2;
    int LEVEL_AUTHOR = 3;
    int LEVEL_EDITOR = 4;
    int LEVEL_DESIGNER = 5;
    int LEVEL_MANAGER = 6;

    ACLEntry getEntry(String name) throws NotesException;
    ACLEntry getFirstEntry() throws NotesException;
    int getInternetLevel() throws NotesException;
    ACLEntry getNextEntry() throws NotesException;
    void save() throws NotesException;
    ACLEntry createACLEntry(String name, int level) throws NotesException;
}
