/*
 * Stand-in for the Domino server's Java API: a MIME part of a document.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface MIMEEntity extends Base {
    int ENC_NONE = 0;
    int ENC_IDENTITY_7BIT = 1;
    int ENC_IDENTITY_8BIT = 2;
    int ENC_IDENTITY_BINARY = 3;
    int ENC_QUOTED_PRINTABLE = 4;
    int ENC_BASE64 = 5;

    void setContentFromText(Stream stream, String contentType, int encoding) throws NotesException;
    MIMEEntity createChildEntity() throws NotesException;
    MIMEHeader createHeader(String headerName) throws NotesException;
    void encodeContent(int encoding) throws NotesException;
    String getBoundaryEnd() throws NotesException;
    String getBoundaryStart() throws NotesException;
    String getCharset() throws NotesException;
    void getContentAsBytes(Stream stream, boolean decoded) throws NotesException;
    String getContentAsText() throws NotesException;
    String getContentSubType() throws NotesException;
    String getContentType() throws NotesException;
    int getEncoding() throws NotesException;
    MIMEEntity getFirstChildEntity() throws NotesException;
    Vector getHeaderObjects() throws NotesException;
    String getHeaders() throws NotesException;
    MIMEEntity getNextSibling() throws NotesException;
    MIMEHeader getNthHeader(String headerName) throws NotesException;
    String getPreamble() throws NotesException;
    void remove() throws NotesException;
    void setContentFromBytes(Stream stream, String contentType, int encoding) throws NotesException;
}
