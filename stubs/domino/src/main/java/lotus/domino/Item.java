/*
 * Stand-in for the Domino server's Java API: one named item of a document: its type and values.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Item extends Base {
    int UNKNOWN = 0;
    int TEXT = 1;
    int NUMBERS = 2;
    int DATETIMES = 3;
    int NAMES = 4;
    int READERS = 5;
    int AUTHORS = 6;
    int RICHTEXT = 7;
    int MIME_PART = 8;
    int MIMEPART = 8;
    int ATTACHMENT = 9;
    int EMBEDDEDOBJECT = 10;
    int NOTELINKS = 11;
    int NOTEREFS = 12;
    int OTHEROBJECT = 13;
    int ERRORITEM = 14;
    int UNAVAILABLE = 15;
    int FORMULA = 16;
    int HTML = 17;
    int ICON = 18;
    int LOTUSSCRIPT = 19;
    int ACTIONCD = 20;
    int ASSISTANTINFO = 21;
    int COLLATION = 22;
    int QUERYCD = 23;
    int RFC822TEXT = 24;
    int SIGNATURE = 25;
    int USERDATA = 26;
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
