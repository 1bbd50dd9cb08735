/*
 * Stand-in for the Domino server's Java API: the local implementation of lotus.domino.Database.
 * A database is a file of the data directory (dominostub.data.Nsf); a database of another server
 * is the file of that server's data directory (Session.dataDirectory; a server without one leaves
 * the database closed). A server session has full
 * access; a user session gets what the ACL gives the user (entries by name, wildcard
 * "* /O=org" entries, groups of names.nsf, then -Default-). Most calls open the database first,
 * as Domino does.
 */
package lotus.domino.local;

import dominostub.data.AclRow;
import dominostub.data.Note;
import dominostub.data.Nsf;
import dominostub.data.Stamp;
import dominostub.data.ViewRule;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import lotus.domino.NotesException;

public class Database implements lotus.domino.Database {

    private final Session session;
    private final String server;
    private final String path;
    private final Nsf nsf;
    private boolean open;
    private boolean allowSoftDeleted;

    Database(Session session, String server, String path) throws NotesException {
        this.session = session;
        this.server = server;
        this.path = (null == path) ? "" : path.replace('\\', '/');
        File dir = Session.dataDirectory(server);
        this.nsf = (null == dir || this.path.isEmpty()) ? null : Session.isLocal(server) ? Nsf.of(this.path) : Nsf.of(new File(dir, this.path));
    }

    Session session() {
        return session;
    }

    Nsf nsf() throws NotesException {
        ensureOpen();
        return nsf;
    }

    boolean allowsSoftDeleted() {
        return allowSoftDeleted;
    }

    static NotesException io(IOException e) {
        return new NotesException(Errors.IO, "Database file error: " + e.getMessage(), e);
    }

    /** Opens the database when it can be opened (creating it when asked); never throws for a missing file. */
    void openQuietly(boolean createOnFail) throws NotesException {
        if (null == nsf) {
            return;
        }
        if (!nsf.exists() && createOnFail) {
            try {
                nsf.create(path);
            } catch (IOException e) {
                throw io(e);
            }
        }
        if (nsf.exists() && (session.isServer() || queryAccess(session.user()) > lotus.domino.ACL.LEVEL_NOACCESS)) {
            open = true;
        }
    }

    void ensureOpen() throws NotesException {
        if (!open) {
            open();
        }
    }

    @Override
    public boolean open() throws NotesException {
        if (open) {
            return true;
        }
        if (null == nsf) {
            throw new NotesException(Errors.SERVER_NOT_RESPONDING, "Server " + server + " is not responding; cannot open " + path);
        }
        if (!nsf.exists()) {
            throw new NotesException(Errors.DATABASE_OPEN, "File does not exist: " + path);
        }
        if (!session.isServer() && queryAccess(session.user()) <= lotus.domino.ACL.LEVEL_NOACCESS) {
            throw new NotesException(Errors.DATABASE_OPEN, "You are not authorized to access " + path);
        }
        open = true;
        return true;
    }

    @Override
    public boolean isOpen() throws NotesException {
        return open;
    }

    Document wrap(Note n) {
        return new Document(this, n, false);
    }

    @Override
    public lotus.domino.Document createDocument() throws NotesException {
        ensureOpen();
        Note n = new Note();
        n.unid = Nsf.newUnid();
        long now = System.currentTimeMillis();
        n.created = now;
        n.modified = now;
        return new Document(this, n, true);
    }

    @Override
    public lotus.domino.Database createFromTemplate(String serverName, String dbfile, boolean inherit) throws NotesException {
        ensureOpen();
        // Domino creates the new database on the named server; this stub accepts only the local
        // server and throws server-not-responding for any other name.
        if (!Session.isLocal(serverName)) {
            throw new NotesException(Errors.SERVER_NOT_RESPONDING, "Server " + serverName + " is not responding");
        }
        Nsf target = Nsf.of(dbfile);
        if (target.exists()) {
            throw new NotesException(Errors.DATABASE_OPEN, "Database " + dbfile + " already exists");
        }
        try {
            target.change(db -> {
                db.copyDesignFrom(nsf);
                db.setReplicaId(Nsf.newUnid().substring(0, 16));
                if (!inherit) {
                    db.setTemplate("");
                }
            });
        } catch (IOException e) {
            throw io(e);
        }
        Database d = new Database(session, serverName, dbfile);
        d.open();
        return d;
    }

    @Override
    public lotus.domino.View createView() throws NotesException {
        ensureOpen();
        ViewRule rule = new ViewRule();
        rule.name = "(Untitled)";
        View v = new View(this, rule);
        v.store(null);
        return v;
    }

    @Override
    public lotus.domino.ACL getACL() throws NotesException {
        ensureOpen();
        return new ACL(this);
    }

    private Document checked(Note n, String what) throws NotesException {
        if (null == n || n.stub || (n.softDeleted && !allowSoftDeleted)) {
            throw new NotesException(Errors.NOT_FOUND, "Invalid or nonexistent document: " + what + " in " + path);
        }
        return wrap(n);
    }

    @Override
    public lotus.domino.Document getDocumentByID(String noteid) throws NotesException {
        ensureOpen();
        int id;
        try {
            id = Integer.parseInt(noteid.trim(), 16);
        } catch (NumberFormatException e) {
            throw new NotesException(Errors.NOT_FOUND, "Invalid note id " + noteid);
        }
        Note n = nsf.noteById(id);
        // As in Domino, a deletion stub's note id gives the stub (isValid false).
        return (null != n && n.stub) ? wrap(n) : checked(n, "note id " + noteid);
    }

    @Override
    public lotus.domino.Document getDocumentByUNID(String unid) throws NotesException {
        ensureOpen();
        if (null == unid || !unid.trim().matches("[0-9A-Fa-f]{32}")) {
            throw new NotesException(Errors.NOT_FOUND, "Invalid universal id " + unid);
        }
        Note n = nsf.note(unid.trim());
        if (null == n) {
            // a folder's universal id gives the folder's design note
            for (ViewRule f : nsf.views()) {
                if (f.folder && unid.trim().equalsIgnoreCase(f.unid)) {
                    return new FolderDocument(this, f);
                }
            }
        }
        return checked(n, "universal id " + unid);
    }

    @Override
    public String getFileName() throws NotesException {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    @Override
    public String getFilePath() throws NotesException {
        return path;
    }

    @Override
    public lotus.domino.Session getParent() throws NotesException {
        return session;
    }

    @Override
    public lotus.domino.DocumentCollection getProfileDocCollection(String profilename) throws NotesException {
        ensureOpen();
        List<Note> l = nsf.select(n -> !n.stub && null != n.profileName && n.profileName.equalsIgnoreCase(profilename));
        return new DocumentCollection(this, l);
    }

    @Override
    public String getReplicaID() throws NotesException {
        ensureOpen();
        return nsf.replicaId();
    }

    @Override
    public String getServer() throws NotesException {
        // A database of this server opened by its local path names this server, as in a server task.
        return (null == server || server.isEmpty()) ? Session.serverName() : new Name(server).getCanonical();
    }

    @Override
    public lotus.domino.View getView(String name) throws NotesException {
        ensureOpen();
        ViewRule r = nsf.view(name);
        return null == r ? null : new View(this, r);
    }

    @Override
    public boolean isInService() throws NotesException {
        ensureOpen();
        return nsf.inService();
    }

    /** The ACL rows that apply to a name: its own entry, else wildcard entries, else its groups, else -Default-. */
    List<AclRow> matchingRows(String name) throws NotesException {
        List<AclRow> rows = nsf.acl();
        String canonical = new Name(name).getCanonical();
        List<AclRow> found = new ArrayList<AclRow>();
        for (AclRow r : rows) {
            if (new Name(r.name).getCanonical().equalsIgnoreCase(canonical)) {
                found.add(r);
                return found;
            }
        }
        for (AclRow r : rows) {
            String rc = new Name(r.name).getCanonical();
            if (rc.startsWith("*/") || rc.startsWith("CN=*/")) {
                String suffix = rc.substring(rc.indexOf('/'));
                if (canonical.toUpperCase().endsWith(suffix.toUpperCase())) {
                    found.add(r);
                }
            }
        }
        if (!found.isEmpty()) {
            return found;
        }
        Set<String> groups = Groups.of(session, canonical);
        for (AclRow r : rows) {
            if (groups.contains(r.name.trim().toUpperCase())) {
                found.add(r);
            }
        }
        if (!found.isEmpty()) {
            return found;
        }
        for (AclRow r : rows) {
            if ("-Default-".equalsIgnoreCase(r.name.trim())) {
                found.add(r);
            }
        }
        return found;
    }

    @Override
    public int queryAccess(String name) throws NotesException {
        if (null == nsf || !nsf.exists()) {
            throw new NotesException(Errors.DATABASE_OPEN, "Database " + path + " cannot be opened");
        }
        int level = lotus.domino.ACL.LEVEL_NOACCESS;
        for (AclRow r : matchingRows(name)) {
            level = Math.max(level, r.level);
        }
        return level;
    }

    /** The privilege bits: the entries' flags and those the level gives (read public from reader, create and write public from editor). */
    @Override
    public int queryAccessPrivileges(String name) throws NotesException {
        ensureOpen();
        int bits = 0;
        int level = lotus.domino.ACL.LEVEL_NOACCESS;
        for (AclRow r : matchingRows(name)) {
            bits |= r.flags;
            level = Math.max(level, r.level);
        }
        if (level >= lotus.domino.ACL.LEVEL_READER) {
            bits |= 0x40;
        }
        if (level >= lotus.domino.ACL.LEVEL_EDITOR) {
            bits |= 0x1 | 0x80;
        }
        return bits;
    }

    @Override
    public Vector queryAccessRoles(String name) throws NotesException {
        ensureOpen();
        Set<String> roles = new LinkedHashSet<String>();
        for (AclRow r : matchingRows(name)) {
            roles.addAll(r.roles);
        }
        return new Vector<String>(roles);
    }

    @Override
    public void remove() throws NotesException {
        ensureOpen();
        try {
            Files.deleteIfExists(nsf.file().toPath());
        } catch (IOException e) {
            throw io(e);
        }
        open = false;
    }

    @Override
    public void setAllowOpenSoftDeleted(boolean flag) throws NotesException {
        allowSoftDeleted = flag;
    }

    @Override
    public void setTitle(String title) throws NotesException {
        ensureOpen();
        try {
            nsf.change(db -> db.setTitle(title));
        } catch (IOException e) {
            throw io(e);
        }
    }

    @Override
    public lotus.domino.DocumentCollection createDocumentCollection() throws NotesException {
        ensureOpen();
        return new DocumentCollection(this, new ArrayList<Note>());
    }

    @Override
    public String getDesignTemplateName() throws NotesException {
        ensureOpen();
        return nsf.template();
    }

    @Override
    public lotus.domino.DateTime getLastModified() throws NotesException {
        ensureOpen();
        return session.dateTime(Stamp.of(nsf.file().lastModified()));
    }

    @Override
    public int getSizeQuota() throws NotesException {
        ensureOpen();
        return (int) nsf.quota();
    }

    @Override
    public void enableFolder(String folder) throws NotesException {
        ensureOpen();
        ensureFolder(folder);
    }

    void ensureFolder(String folder) throws NotesException {
        if (null != nsf.view(folder)) {
            return;
        }
        try {
            nsf.change(db -> {
                for (ViewRule v : db.viewRules()) {
                    if (v.name.equalsIgnoreCase(folder)) {
                        return;
                    }
                }
                ViewRule f = new ViewRule();
                f.name = folder;
                f.folder = true;
                f.unid = dominostub.data.Nsf.viewUnid(folder);
                db.viewRules().add(f);
            });
        } catch (IOException e) {
            throw io(e);
        }
    }

    @Override
    public lotus.domino.DocumentCollection getAllDocuments() throws NotesException {
        ensureOpen();
        return new DocumentCollection(this, nsf.select(n -> !n.stub && !n.softDeleted && !n.isProfile()));
    }

    /**
     * Unlike Domino, where a recycled database object can no longer be used, this empty body
     * leaves the object usable after recycle.
     */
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
        return "Database[" + (null == server || server.isEmpty() ? "" : server + "!!") + path + "]";
    }
}
