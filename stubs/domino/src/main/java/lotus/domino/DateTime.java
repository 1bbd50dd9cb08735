/*
 * Stand-in for the Domino server's Java API: a date/time value of the Domino API.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

public interface DateTime extends Base {
    void adjustHour(int n) throws NotesException;
    void adjustMinute(int n) throws NotesException;
    String getDateOnly() throws NotesException;
    Session getParent() throws NotesException;
    String getTimeOnly() throws NotesException;
    int getTimeZone() throws NotesException;
    boolean isDST() throws NotesException;
    void setAnyTime() throws NotesException;
    java.util.Date toJavaDate() throws NotesException;
    void convertToZone(int zone, boolean isDST) throws NotesException;
    void setLocalDate(int year, int month, int day) throws NotesException;
    void setNow() throws NotesException;
}
