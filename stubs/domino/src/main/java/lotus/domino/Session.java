/*
 * Stand-in for the Domino server's Java API: the session a task or user works in: databases, notes.ini, names, date/times.
 * Only the members the product calls; the implementation (package lotus.domino.local) works
 * against the plain-text data directory (package dominostub.data).
 */
package lotus.domino;

import java.util.Vector;

public interface Session extends Base {
    AdministrationProcess createAdministrationProcess(String server) throws NotesException;
    DateTime createDateTime(java.util.Date date) throws NotesException;
    DateTime createDateTime(java.util.Calendar date) throws NotesException;
    DateTime createDateTime(String date) throws NotesException;
    Name createName(String name) throws NotesException;
    RichTextParagraphStyle createRichTextParagraphStyle() throws NotesException;
    RichTextStyle createRichTextStyle() throws NotesException;
    Stream createStream() throws NotesException;
    Vector getAddressBooks() throws NotesException;
    String getCommonUserName() throws NotesException;
    Database getDatabase(String server, String db) throws NotesException;
    Database getDatabase(String server, String db, boolean createOnFail) throws NotesException;
    DbDirectory getDbDirectory(String server) throws NotesException;
    String getEffectiveUserName() throws NotesException;
    String getEnvironmentString(String name, boolean system) throws NotesException;
    String getNotesVersion() throws NotesException;
    String getPlatform() throws NotesException;
    String getServerName() throws NotesException;
    String getUserName() throws NotesException;
    void setConvertMime(boolean flag) throws NotesException;
    void setEnvironmentVar(String name, Object value, boolean system) throws NotesException;
    void setTrackMillisecInJavaDates(boolean flag) throws NotesException;
    Vector evaluate(String formula, Document doc) throws NotesException;
    void setConvertMIME(boolean flag) throws NotesException;
    NotesCalendar getCalendar(Database db) throws NotesException;
    DateRange createDateRange(DateTime startDateTime, DateTime endDateTime) throws NotesException;
    Vector freeTimeSearch(DateRange window, int duration, Object names, boolean firstFit) throws NotesException;
}
