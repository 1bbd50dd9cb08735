/*
 * Stand-in for the Domino server's Java API: requests to the administration process.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface AdministrationProcess extends Base {
    String setEnableOutlookSupport(String server, boolean flag) throws NotesException;
}
