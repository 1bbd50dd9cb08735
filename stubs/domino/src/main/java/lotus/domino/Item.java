/*
 * Stand-in for the Domino server's Java API: one named item of a document: its type and values.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Item extends Base {
    // The product compares item types with these numbers (ContentStore, DominoDeviceProfileAccess).
    int UNKNOWN = 0;
    int TEXT = 1280;
    int NUMBERS = 768;
    int DATETIMES = 1024;
    int NAMES = 1074;
    int READERS = 1075;
    int AUTHORS = 1076;
    int RICHTEXT = 1;
    int MIME_PART = 8;
    int MIMEPART = 8;
    int ATTACHMENT = 1084;
    int EMBEDDEDOBJECT = 10;
    int NOTELINKS = 11;
    int NOTEREFS = 4;
    int OTHEROBJECT = 1085;
    int ERRORITEM = 13;
    int UNAVAILABLE = 15;
    int FORMULA = 16;
    int HTML = 17;
    int ICON = 18;
    int LOTUSSCRIPT = 19;
    int ACTIONCD = 20;
    int ASSISTANTINFO = 21;
    int COLLATION = 22;
    int QUERYCD = 23;
    int RFC822TEXT = 1282;
    int SIGNATURE = 25;
    int USERDATA = 14;
    int USERID = 27;
    int VIEWMAPDATA = 28;
    int VIEWMAPLAYOUT = 29;

    String getName() throws NotesException;
    String getText() throws NotesException;
    int getType() throws NotesException;
    int getValueInteger() throws NotesException;
    int getValueLength() throws NotesException;
    String getValueString() throws NotesException;
    void remove() throws NotesException;
    void setEncrypted(boolean flag) throws NotesException;
    Vector getValueDateTimeArray() throws NotesException;
    DateTime getDateTimeValue() throws NotesException;
    Vector getValues() throws NotesException;
    boolean isAuthors() throws NotesException;
    boolean isNames() throws NotesException;
    boolean isReaders() throws NotesException;
    void setNames(boolean flag) throws NotesException;
    void setSummary(boolean flag) throws NotesException;
}
