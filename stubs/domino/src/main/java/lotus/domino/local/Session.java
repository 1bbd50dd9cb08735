/*
 * Stand-in for the Domino server's Java API: the local implementation of lotus.domino.Session.
 * A session runs for one name: the server (NotesFactory; full access to the local databases) or
 * a user signed in over HTTP (ContextInfo; the databases' ACLs apply). Databases are the files of
 * the data directory (dominostub.data.Nsf); those of another server of the domain are the files
 * of the data directory its Server document in names.nsf names (item DataDirectory). Environment
 * strings are notes.ini settings (dominostub.data.NotesIni, "$" before the name for non-system ones).
 */
package lotus.domino.local;

import dominostub.data.DataDirectory;
import dominostub.data.Note;
import dominostub.data.NotesIni;
import dominostub.data.Nsf;
import dominostub.data.Stamp;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

public class Session implements lotus.domino.Session {

    private final String userName;
    private final boolean server;
    private boolean convertMime = true;
    private boolean trackMillis;

    private Session(String userName, boolean server) {
        this.userName = userName;
        this.server = server;
    }

    /** A session with the server's identity (ServerName of notes.ini). */
    public static Session forServer() throws NotesException {
        return new Session(serverName(), true);
    }

    /** A session of a signed-in user (canonical or abbreviated name). */
    public static Session forUser(String name) throws NotesException {
        return new Session(new Name(name).getCanonical(), false);
    }

    static String serverName() throws NotesException {
        String s = NotesIni.get("ServerName");
        if (null == s || s.trim().isEmpty()) {
            throw new NotesException(Errors.IO, "notes.ini has no ServerName");
        }
        return new Name(s.trim()).getCanonical();
    }

    /** True when the name is empty or names this server. */
    static boolean isLocal(String serverName) throws NotesException {
        return null == serverName || serverName.trim().isEmpty()
                || new Name(serverName.trim()).getCanonical().equalsIgnoreCase(serverName());
    }

    /** The data directory of a server: this server's, or the one its Server document in names.nsf names (DataDirectory); null when none. */
    static File dataDirectory(String serverName) throws NotesException {
        if (isLocal(serverName)) {
            return DataDirectory.root();
        }
        String wanted = new Name(serverName).getCanonical();
        for (Note n : Nsf.of("names.nsf").select(n -> !n.stub && !n.softDeleted && "Server".equalsIgnoreCase(n.form()))) {
            if (new Name(n.text("ServerName")).getCanonical().equalsIgnoreCase(wanted) && !n.text("DataDirectory").trim().isEmpty()) {
                return new File(n.text("DataDirectory").trim());
            }
        }
        return null;
    }

    boolean isServer() {
        return server;
    }

    boolean convertsMime() {
        return convertMime;
    }

    boolean tracksMillis() {
        return trackMillis;
    }

    String user() {
        return userName;
    }

    @Override
    public lotus.domino.AdministrationProcess createAdministrationProcess(String serverName) throws NotesException {
        return new AdministrationProcess(this, null == serverName || serverName.isEmpty() ? serverName() : serverName);
    }

    @Override
    public lotus.domino.DateTime createDateTime(Date date) throws NotesException {
        return new DateTime(this, Stamp.of(date.getTime()));
    }

    @Override
    public lotus.domino.DateTime createDateTime(Calendar date) throws NotesException {
        return new DateTime(this, Stamp.of(date.getTimeInMillis()));
    }

    @Override
    public lotus.domino.DateTime createDateTime(String date) throws NotesException {
        return new DateTime(this, DateTime.parse(date));
    }

    DateTime dateTime(Stamp s) {
        return new DateTime(this, s);
    }

    @Override
    public lotus.domino.Name createName(String name) throws NotesException {
        return new Name(name);
    }

    @Override
    public lotus.domino.RichTextParagraphStyle createRichTextParagraphStyle() throws NotesException {
        return new RichTextParagraphStyle();
    }

    @Override
    public lotus.domino.RichTextStyle createRichTextStyle() throws NotesException {
        return new RichTextStyle();
    }

    @Override
    public lotus.domino.Stream createStream() throws NotesException {
        return new Stream();
    }

    /** The directories of the server: names.nsf. */
    @Override
    public Vector getAddressBooks() throws NotesException {
        Vector<lotus.domino.Database> v = new Vector<lotus.domino.Database>();
        v.add(new Database(this, "", "names.nsf"));
        return v;
    }

    @Override
    public String getCommonUserName() throws NotesException {
        return new Name(userName).getCommon();
    }

    @Override
    public lotus.domino.Database getDatabase(String serverName, String db) throws NotesException {
        return getDatabase(serverName, db, false);
    }

    @Override
    public lotus.domino.Database getDatabase(String serverName, String db, boolean createOnFail) throws NotesException {
        Database d = new Database(this, null == serverName ? "" : serverName, db);
        if (null != db && !db.isEmpty()) {
            d.openQuietly(createOnFail);
        }
        return d;
    }

    @Override
    public lotus.domino.DbDirectory getDbDirectory(String serverName) throws NotesException {
        return new DbDirectory(this, null == serverName ? "" : serverName);
    }

    @Override
    public String getEffectiveUserName() throws NotesException {
        return userName;
    }

    @Override
    public String getEnvironmentString(String name, boolean system) throws NotesException {
        String v = NotesIni.get(system ? name : "$" + name);
        return null == v ? "" : v;
    }

    /** The server's release as notes.ini records it (FaultRecovery_Build). */
    @Override
    public String getNotesVersion() throws NotesException {
        String v = NotesIni.get("FaultRecovery_Build");
        return null == v ? "" : v;
    }

    /** The operating system and word size, e.g. "Linux/64". */
    @Override
    public String getPlatform() throws NotesException {
        String os = System.getProperty("os.name", "");
        String arch = System.getProperty("os.arch", "");
        String name = os.toLowerCase(Locale.ENGLISH).startsWith("windows") ? "Windows" : os;
        return name + "/" + (arch.contains("64") ? "64" : "32");
    }

    @Override
    public String getServerName() throws NotesException {
        return serverName();
    }

    @Override
    public String getUserName() throws NotesException {
        return userName;
    }

    @Override
    public void setConvertMime(boolean flag) throws NotesException {
        convertMime = flag;
    }

    @Override
    public void setConvertMIME(boolean flag) throws NotesException {
        convertMime = flag;
    }

    @Override
    public void setEnvironmentVar(String name, Object value, boolean system) throws NotesException {
        String v;
        if (value instanceof lotus.domino.DateTime) {
            v = value.toString();
        } else if (value instanceof Double && ((Double) value) == Math.rint((Double) value)) {
            v = Long.toString(((Double) value).longValue());
        } else {
            v = String.valueOf(value);
        }
        NotesIni.set(system ? name : "$" + name, v);
    }

    @Override
    public void setTrackMillisecInJavaDates(boolean flag) throws NotesException {
        trackMillis = flag;
    }

    /**
     * Evaluates a formula on a document. The stand-in knows the formulas the product runs:
     * "@UndeleteDocument" (takes a soft-deleted document out of the trash).
     */
    @Override
    public Vector evaluate(String formula, lotus.domino.Document doc) throws NotesException {
        String f = formula.trim();
        if (f.endsWith(";")) {
            f = f.substring(0, f.length() - 1).trim();
        }
        Vector<Object> result = new Vector<Object>();
        if ("@UndeleteDocument".equalsIgnoreCase(f)) {
            if (!(doc instanceof Document)) {
                throw new NotesException(Errors.FORMULA, "@UndeleteDocument needs a document");
            }
            ((Document) doc).undelete();
            result.add(Double.valueOf(1));
            return result;
        }
        throw new NotesException(Errors.FORMULA, "Formula not supported by this server: " + formula);
    }

    @Override
    public lotus.domino.NotesCalendar getCalendar(lotus.domino.Database db) throws NotesException {
        return new NotesCalendar(this, (Database) db);
    }

    @Override
    public lotus.domino.DateRange createDateRange(lotus.domino.DateTime startDateTime, lotus.domino.DateTime endDateTime) throws NotesException {
        return new DateRange(startDateTime, endDateTime);
    }

    /** Free times of the named people in the window (see FreeTime); names is a name or a Vector of names. */
    @Override
    public Vector freeTimeSearch(lotus.domino.DateRange window, int duration, Object names, boolean firstFit) throws NotesException {
        java.util.List<String> l = new java.util.ArrayList<String>();
        if (names instanceof java.util.Collection) {
            for (Object o : (java.util.Collection<?>) names) {
                l.add(String.valueOf(o));
            }
        } else if (null != names) {
            l.add(names.toString());
        }
        return FreeTime.search(this, window, duration, l, firstFit);
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    @Override
    public String toString() {
        return "Session[" + userName + "]";
    }
}
