/*
 * Stand-in for the Domino server's Java API: a hierarchical user or server name (CN=.../OU=.../O=...).
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface Name extends Base {
    String getAbbreviated() throws NotesException;
    String getCanonical() throws NotesException;
    String getCommon() throws NotesException;
    String getOrgUnit1() throws NotesException;
    String getOrgUnit2() throws NotesException;
    String getOrgUnit3() throws NotesException;
    String getOrgUnit4() throws NotesException;
    String getOrganization() throws NotesException;
    String getAddr821() throws NotesException;
    String getAddr822Phrase() throws NotesException;
}
