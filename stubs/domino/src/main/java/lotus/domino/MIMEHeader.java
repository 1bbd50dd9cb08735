/*
 * Stand-in for the Domino server's Java API: a header of a MIME part.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface MIMEHeader extends Base {
    String getHeaderName() throws NotesException;
    String getHeaderVal() throws NotesException;
    String getHeaderValAndParams() throws NotesException;
    String getHeaderValAndParams(boolean decoded) throws NotesException;
    String getParamVal(String paramName) throws NotesException;
    boolean setHeaderVal(String headerValue) throws NotesException;
    boolean setHeaderValAndParams(String headerParamValue) throws NotesException;
}
