/*
 * Stand-in for the native library travelerca (libtravelerca.so): opening the databases of the
 * data directory, checking databases and documents, profile documents, read marks, folders, the
 * formula search, the database's design, quota and deletion stubs, and database captures.
 * A database of another server of the domain is the file of the data directory its Server document
 * names (item DataDirectory); a server without one does not respond (ERR_SERVER_NOT_RESPONDING).
 */
package travelercastub;

import dominostub.data.DataDirectory;
import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;
import dominostub.data.ViewRule;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lotus.domino.NotesException;
import lotus.domino.Session;

public final class Databases {

    /** Database open option: open with the user's rights (not the server's). */
    static final int OPEN_AS_USER = 16384;

    private Databases() {
    }

    /** A database of this server, or of another server from its data directory (null for a server without one). */
    static Nsf nsf(String server, String path) {
        File dir = Directory.dataDirectory(server);
        if (null == path || path.trim().isEmpty() || null == dir) {
            return null;
        }
        return Directory.isLocal(server) ? Nsf.of(path.trim()) : Nsf.of(new File(dir, path.trim()));
    }

    /** NOERROR when the database can be used, else why not. */
    static int status(String server, String path) {
        Nsf db = nsf(server, path);
        if (null == db) {
            return Directory.isLocal(server) ? Codes.ERR_INVALID_PARAM : Codes.ERR_SERVER_NOT_RESPONDING;
        }
        return db.exists() ? Codes.NOERROR : Codes.ERR_NOEXIST;
    }

    /** A live (not deleted) document of a database by note id, or null. */
    static Note liveNote(Nsf db, int noteId) {
        Note n = db.noteById(noteId);
        return (null == n || n.stub || n.softDeleted) ? null : n;
    }

    // ---- opening and checking ----------------------------------------------------------------

    /**
     * Opens a database in the given session of the Domino API; returns the open Database, or null,
     * leaving why for jniGetDbOpenStatus.
     */
    public static Object jniOpenDatabase(String token, Object notesSession, String server, String path) throws NotesException {
        Library.Session s = Library.session(token);
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            s.dbOpenStatus = rc;
            return null;
        }
        Session session = (null == notesSession) ? lotus.domino.local.Session.forServer() : (Session) notesSession;
        lotus.domino.Database db = session.getDatabase(server, path, false);
        if (!db.isOpen()) {
            s.dbOpenStatus = Codes.ERR_NOACCESS;
            return null;
        }
        s.dbOpenStatus = nsf(server, path).inService() ? Codes.NOERROR : Codes.ERR_OUT_OF_SERVICE;
        return db;
    }

    public static int jniGetDbOpenStatus(String token) {
        return Library.session(token).dbOpenStatus;
    }

    /**
     * Whether a database exists and can be opened: by the user when the options ask to open as the
     * user (OPEN_AS_USER), else by the server.
     */
    public static int jniDoesDatabaseExist(String server, String path, String user, int options, int options2) throws NotesException {
        int rc = status(server, path);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        if (0 != (options & OPEN_AS_USER) && null != user && !user.isEmpty()) {
            lotus.domino.Database db = lotus.domino.local.Session.forServer().getDatabase(server, path, false);
            if (db.queryAccess(user) <= lotus.domino.ACL.LEVEL_NOACCESS) {
                return Codes.ERR_NOACCESS;
            }
        }
        return Codes.NOERROR;
    }

    /** Whether a live document with that universal id is in the database. */
    public static int jniDoesDocumentExist(String token, String server, String path, String unid) {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Note n = (null == unid || unid.isEmpty()) ? null : nsf(server, path).note(unid);
        return (null == n || n.stub || n.softDeleted) ? Codes.ERR_NOTE_NOT_FOUND : Codes.NOERROR;
    }

    // ---- design ------------------------------------------------------------------------------

    /**
     * Replaces the design of a database with the template's: the template's views replace the
     * database's, its folders are added (with their contents kept), and the database inherits from
     * the template. ACL, title and documents stay.
     */
    public static int jniReplaceDesign(String templateName, String databaseName) throws IOException {
        Nsf template = Nsf.of(templateName);
        Nsf db = Nsf.of(databaseName);
        if (!template.exists() || !db.exists()) {
            return Codes.ERR_NOEXIST;
        }
        List<ViewRule> design = template.views();
        String inherit = template.templateName().isEmpty() ? template.template() : template.templateName();
        db.change(d -> {
            d.viewRules().removeIf(v -> !v.folder);
            for (ViewRule v : design) {
                boolean have = false;
                for (ViewRule mine : d.viewRules()) {
                    have |= mine.name.equalsIgnoreCase(v.name);
                }
                if (!have) {
                    ViewRule c = new ViewRule();
                    c.name = v.name;
                    c.forms.addAll(v.forms);
                    c.keys.addAll(v.keys);
                    c.where.addAll(v.where);
                    c.columns = v.columns;
                    c.folder = v.folder;
                    c.unid = v.unid;
                    d.viewRules().add(c);
                }
            }
            d.setTemplate(inherit);
        });
        return Codes.NOERROR;
    }

    /**
     * The design flags of a database: the $Flags of its icon note (the note of form "$Icon"), ""
     * when it has none.
     */
    public static String jniGetDatabaseDesignFlags(String token, String server, String path) {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != status(server, path)) {
            return null;
        }
        for (Note n : nsf(server, path).select(n -> !n.stub && "$Icon".equalsIgnoreCase(n.form()))) {
            return n.text("$Flags");
        }
        return "";
    }

    /** How many bytes the database is over its size quota (0: not over, or no quota). */
    public static long jniGetQuotaOverage(String token, String server, String path) {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != status(server, path)) {
            return 0;
        }
        Nsf db = nsf(server, path);
        long quota = db.quota() * 1024L;
        return (quota > 0) ? Math.max(0L, db.file().length() - quota) : 0L;
    }

    /** Removes the deletion stubs from a database; returns how many were removed. */
    public static int jniRemoveDeleteStubs(String token, String server, String path) throws IOException {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != status(server, path)) {
            return 0;
        }
        int[] count = new int[1];
        nsf(server, path).change(d -> {
            count[0] = 0;
            for (java.util.Iterator<Note> it = d.noteMap().values().iterator(); it.hasNext();) {
                if (it.next().stub) {
                    it.remove();
                    count[0]++;
                }
            }
        });
        return count[0];
    }

    /**
     * Captures a database for support (Domino's database capture): the database file is written,
     * zipped, to "<name>.cor" in the capture directory (notes.ini DATABASE_CAPTURE_DIRECTORY, else
     * the ACDC folder of the server's diagnostics directory).
     */
    public static int jniCopyDatabase(String server, String fileName) throws IOException {
        int rc = status(server, fileName);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        File source = nsf(server, fileName).file();
        String dir = Library.setting("DATABASE_CAPTURE_DIRECTORY");
        if (null == dir) {
            String diag = System.getProperty("domino.diag.dir");
            dir = ((null != diag && new File(diag).isDirectory()) ? diag : new File(DataDirectory.root(), "TECHNICAL_SUPPORT").getPath()) + "/ACDC";
        }
        File target = new File(dir, source.getName().replaceFirst("(?i)\\.nsf$", "") + ".cor");
        Files.createDirectories(target.getParentFile().toPath());
        try (OutputStream out = Files.newOutputStream(target.toPath()); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(source.getName()));
            Files.copy(source.toPath(), zip);
            zip.closeEntry();
        }
        return Codes.NOERROR;
    }

    // ---- profile documents and notes ---------------------------------------------------------

    /** The note id of a profile document (created when asked and missing); 0 when there is none. */
    public static int jniGetProfileDocNoteId(String token, String server, String path, String profileName, String profileUser,
            boolean create) throws IOException {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != status(server, path)) {
            return 0;
        }
        Note p = nsf(server, path).profile(profileName, null == profileUser ? "" : profileUser, create);
        return (null == p) ? 0 : p.noteId;
    }

    /**
     * Releases the note the session keeps open in a database (the one whose summary or body the
     * session read last).
     */
    public static int jniCloseNote(String token, String server, String path) {
        Library.Session s = Library.session(token);
        synchronized (s) {
            if (null == s.openNote || !s.openNote[0].equalsIgnoreCase(server + "!!" + path)) {
                return Codes.ERR_NOTE_NOT_FOUND;
            }
            s.openNote = null;
        }
        return Codes.NOERROR;
    }

    /**
     * Keeps a sent message as sent in the mail file (the sent copy shows in ($Sent)): it gets its
     * PostedDate when it has none and is no longer excluded from the sent view. The note id and
     * universal id must name the same document.
     */
    public static int jniSetKeepSent(String token, String server, String path, int noteId, String unid) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = nsf(server, path);
        Note n = liveNote(db, noteId);
        if (null == n || !n.unid.equalsIgnoreCase(unid)) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        db.change(d -> {
            Note m = d.noteMap().get(n.unid.toUpperCase(Locale.ENGLISH));
            long now = System.currentTimeMillis();
            if (null == m.item("PostedDate")) {
                NoteItem posted = new NoteItem("PostedDate", "DATETIMES");
                posted.values.add(Stamp.of(now));
                m.items.add(posted);
            }
            NoteItem exclude = m.item("ExcludeFromView");
            if (null != exclude) {
                exclude.values.removeIf(v -> "S".equalsIgnoreCase(String.valueOf(v)));
            }
            m.modified = Math.max(now, m.modified + 1);
        });
        return Codes.NOERROR;
    }

    /**
     * Marks the session as one of an Outlook device working on a database (called with the mail
     * server and the database): its MIME bodies are then handed over as stored (MIME kept).
     */
    public static int jniSetOutlookDevice(String token, String server, String path) {
        Library.session(token).outlookDatabase = server + "!!" + path;
        return Codes.NOERROR;
    }

    // ---- read marks --------------------------------------------------------------------------

    public static int jniSetDocRead(String token, String server, String path, String userName, int noteId, boolean read) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = nsf(server, path);
        Note n = liveNote(db, noteId);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        Map<String, Boolean> marks = new LinkedHashMap<String, Boolean>();
        marks.put(n.unid, Boolean.valueOf(read));
        ReadMarks.of(db).set(userName, marks);
        return Codes.NOERROR;
    }

    /** Sets the read marks of a list of UnreadEntry (note id, read); entries of missing documents are passed over. */
    public static int jniSetDocReadArray(String token, String server, String path, String userName, Object unreadData) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = nsf(server, path);
        Map<String, Boolean> marks = new LinkedHashMap<String, Boolean>();
        for (Object entry : (List<?>) unreadData) {
            Note n = liveNote(db, ((Integer) Calls.call(entry, "getNoteId")).intValue());
            if (null != n) {
                marks.put(n.unid, (Boolean) Calls.call(entry, "isRead"));
            }
        }
        ReadMarks.of(db).set(userName, marks);
        return Codes.NOERROR;
    }

    /** 1 when the user has read the document, 0 when not, else a status. */
    public static int jniGetDocRead(String token, String server, String path, String userName, int noteId) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = nsf(server, path);
        Note n = liveNote(db, noteId);
        if (null == n) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        return ReadMarks.of(db).isRead(userName, n.unid) ? 1 : 0;
    }

    // ---- folders -----------------------------------------------------------------------------

    /** The folder or view of that name, or null. */
    static ViewRule folder(Nsf db, String name) {
        return db.view(name);
    }

    /**
     * The folder a mail document shows in: the first folder it is in, else the first of the mail
     * views ($Drafts), ($Sent) that shows it, else (in the trash) ($SoftDeletions); null when none.
     */
    static ViewRule folderOf(Nsf db, Note n) {
        for (String f : n.folders) {
            ViewRule v = db.view(f);
            if (null != v) {
                return v;
            }
        }
        for (String view : new String[] { "($Drafts)", "($Sent)", "($SoftDeletions)" }) {
            ViewRule v = db.view(view);
            if (null != v && v.selects(n)) {
                return v;
            }
        }
        return null;
    }

    /** The folder a document is in: its universal id in folderUnid; false when it is in none. */
    public static boolean jniFindFolderForNoteId(String token, String server, String path, int noteId, StringBuilder folderUnid) {
        if (Codes.NOERROR != Library.check(token) || Codes.NOERROR != status(server, path)) {
            return false;
        }
        Nsf db = nsf(server, path);
        Note n = db.noteById(noteId);
        ViewRule f = (null == n || n.stub) ? null : folderOf(db, n);
        if (null == f) {
            return false;
        }
        folderUnid.append(f.unid);
        return true;
    }

    /** The universal id of a folder or view given by name. */
    public static int jniGetDominoFolderUnid(String token, String server, String path, String name, StringBuilder folderUnid) {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        ViewRule f = folder(nsf(server, path), name);
        if (null == f) {
            return Codes.ERR_FOLDER_NOT_FOUND;
        }
        folderUnid.append(f.unid);
        return Codes.NOERROR;
    }

    /**
     * Renames a folder given by its universal id (a name "A\B" makes it a subfolder of A); its
     * subfolders and the documents in them go with it.
     */
    public static int jniRenameFolder(String token, String server, String path, String unid, String newName) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = nsf(server, path);
        String oldName = null;
        for (ViewRule v : db.views()) {
            if (v.folder && v.unid.equalsIgnoreCase(unid)) {
                oldName = v.name;
            }
        }
        if (null == oldName || null == newName || newName.trim().isEmpty()) {
            return Codes.ERR_FOLDER_NOT_FOUND;
        }
        if (null != db.view(newName) && !newName.trim().equalsIgnoreCase(oldName)) {
            return Codes.ERR_INVALID_PARAM;
        }
        String from = oldName;
        String to = newName.trim();
        UnaryOperator<String> rename = f -> f.equalsIgnoreCase(from) ? to
                : f.regionMatches(true, 0, from + '\\', 0, from.length() + 1) ? to + f.substring(from.length()) : f;
        long now = System.currentTimeMillis();
        db.change(d -> {
            for (ViewRule v : d.viewRules()) {
                String renamed = rename.apply(v.name);
                if (v.folder && !renamed.equals(v.name)) {
                    v.name = renamed;
                    v.modified = now;
                }
            }
            for (Note n : d.noteMap().values()) {
                List<String> names = new ArrayList<String>(n.folders);
                names.replaceAll(rename);
                n.folders.clear();
                n.folders.addAll(names);
            }
        });
        return Codes.NOERROR;
    }

    // ---- search ------------------------------------------------------------------------------

    /** Adds the universal ids of the documents of a database a formula selects to foundUnids. */
    public static int jniSearch(String server, String path, String formula, Set<String> foundUnids) {
        int rc = status(server, path);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Formula f;
        try {
            f = Formula.parse(formula);
        } catch (IllegalArgumentException e) {
            Library.trace(0, "jniSearch", "Formula error: " + e.getMessage() + " in " + formula);
            return Codes.ERR_INVALID_PARAM;
        }
        List<String> found = new ArrayList<String>();
        for (Note n : nsf(server, path).select(n -> !n.stub && !n.softDeleted && !n.isProfile())) {
            if (f.selects(n)) {
                found.add(n.unid);
            }
        }
        foundUnids.addAll(found);
        return Codes.NOERROR;
    }
}
