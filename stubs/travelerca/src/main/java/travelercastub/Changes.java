/*
 * Stand-in for the native library travelerca (libtravelerca.so): change detection. It lists the
 * documents of a mail file that changed since an anchor (jniGetModifiedDocList, then
 * jniGetModifiedDocListContinued for further batches) into the product's ModDocContainer, and
 * tells which databases of a server changed since a time (jniGetChangedDbs). Both work from the
 * documents' modified times (deletion stubs and documents in the trash included) and, for unread
 * changes, from the times of the users' read marks (ReadMarks).
 *
 * Info types: -26 mail (Memo, Reply, Notice, reports), -3 calendar (Appointment), -4 to-do (Task),
 * -2 contacts (Person, Group), -5 journal (JournalEntry, Document), -27 folders, -28 profile
 * documents. A first sync lists every document of the type; later ones every document that changed
 * since the anchor, each with its own type (the product picks the types from the one list). Folders
 * are listed on a first folder sync, and later when renamed since the anchor. The
 * container receives batches of NTS_PS_MAX_RETURN_DOCS (notes.ini, default 100) on a first sync
 * and when more than NTS_PS_CHANGE_THRESHOLD (default 50) documents changed; else all at once.
 */
package travelercastub;

import dominostub.data.DataDirectory;
import dominostub.data.Note;
import dominostub.data.Nsf;
import dominostub.data.Stamp;
import dominostub.data.ViewRule;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class Changes {

    static final int EMAIL = -26;
    static final int EVENT = -3;
    static final int TASK = -4;
    static final int CONTACT = -2;
    static final int JOURNAL = -5;
    static final int FOLDER = -27;
    static final int PROFILE = -28;

    private static final Set<String> MAIL_FORMS = new LinkedHashSet<String>(java.util.Arrays.asList("memo", "reply",
            "reply with history", "notice", "return receipt", "delivery report", "nondelivery report", "trace report", "phone message"));

    /** One change, as the arguments of ModDocContainer.add, with the items to put on the ModDocInfo. */
    private static final class Change {
        final long modified;
        final Object[] args;
        final List<Object[]> items = new ArrayList<Object[]>();

        Change(long modified, Object... args) {
            this.modified = modified;
            this.args = args;
        }
    }

    /** The changes still to hand to a container. */
    private static final class Pending {
        final List<Change> changes;
        final boolean batched;
        int next;

        Pending(List<Change> changes, boolean batched) {
            this.changes = changes;
            this.batched = batched;
        }
    }

    private static final Map<Object, Pending> PENDING = Collections.synchronizedMap(new WeakHashMap<Object, Pending>());

    private Changes() {
    }

    private static int setting(String name, int dflt) {
        try {
            String v = Library.setting(name);
            return (null == v) ? dflt : Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /** The info type of a document by its form (0: none of them). */
    static int typeOf(Note n) {
        String form = n.form().toLowerCase(Locale.ENGLISH);
        if (MAIL_FORMS.contains(form)) {
            return EMAIL;
        }
        switch (form) {
        case "appointment":
            return EVENT;
        case "task":
            return TASK;
        case "person":
        case "group":
            return CONTACT;
        case "journalentry":
        case "document":
            return JOURNAL;
        default:
            return 0;
        }
    }

    /** The universal id the product knows a folder by (its constant one when the container uses those). */
    private static String folderUnid(Object container, ViewRule folder) {
        if (null == folder) {
            return null;
        }
        if (Boolean.TRUE.equals(Calls.call(container, "getUseConstantFolderUNIDs"))) {
            String constant = (String) Calls.call(Calls.field(container, "m_cs"), "getConstantFolderUNID", folder.name);
            if (null != constant && !constant.isEmpty()) {
                return constant;
            }
        }
        return folder.unid;
    }

    // ---- the modified documents --------------------------------------------------------------

    /**
     * Lists the documents of a database that changed since a time (seconds and milliseconds) into
     * the container, for the user (read marks) and info type; the first batch comes now, further
     * ones through jniGetModifiedDocListContinued.
     */
    public static int jniGetModifiedDocList(String token, Object container, String server, String path, String userName,
            int startSec, int startMSec, int infoType, boolean firstSync, boolean isDelegate) throws IOException {
        int rc = Library.check(token);
        if (Codes.NOERROR == rc) {
            rc = Databases.status(server, path);
        }
        if (Codes.NOERROR != rc) {
            return rc;
        }
        long until = System.currentTimeMillis();
        long since = startSec * 1000L + startMSec;
        List<Change> changes = scan(container, Databases.nsf(server, path), userName, infoType, firstSync, since);
        boolean batched = firstSync || changes.size() > setting("NTS_PS_CHANGE_THRESHOLD", 50);
        Pending p = new Pending(changes, batched);
        PENDING.put(container, p);
        Calls.call(container, "setUntilAnchor", Integer.valueOf((int) (until / 1000)), Integer.valueOf((int) (until % 1000)));
        Library.trace(3, "jniGetModifiedDocList", changes.size() + " change(s) of type " + infoType + " in " + path + " since " + Stamp.of(since)
                + (firstSync ? " (first sync)" : ""));
        return deliver(container, p);
    }

    /** Hands the next batch of changes to the container (it is finished after the last one). */
    public static int jniGetModifiedDocListContinued(String token, Object container, String server, String path, int infoType) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Pending p = PENDING.get(container);
        if (null == p) {
            Calls.call(container, "setFinished");
            return Codes.NOERROR;
        }
        return deliver(container, p);
    }

    private static int deliver(Object container, Pending p) {
        int batch = p.batched ? Math.max(1, setting("NTS_PS_MAX_RETURN_DOCS", 100)) : Integer.MAX_VALUE;
        int end = (int) Math.min((long) p.next + batch, p.changes.size());
        for (; p.next < end; p.next++) {
            Change c = p.changes.get(p.next);
            Object mdi = Calls.call(container, "add", c.args);
            if (null != mdi) {
                for (Object[] item : c.items) {
                    Calls.call(mdi, "putItem", item[0], item[1]);
                }
            }
        }
        if (p.next >= p.changes.size()) {
            PENDING.remove(container);
            Calls.call(container, "setFinished");
        }
        return Codes.NOERROR;
    }

    private static List<Change> scan(Object container, Nsf db, String userName, int infoType, boolean firstSync, long since)
            throws IOException {
        List<Change> changes = new ArrayList<Change>();
        if (FOLDER == infoType && firstSync) {
            folders(container, db, changes, Long.MIN_VALUE);
            return changes;
        }
        Map<String, ReadMarks.Mark> marks = firstSync ? Collections.<String, ReadMarks.Mark>emptyMap()
                : ReadMarks.of(db).changedSince(userName, since);
        ReadMarks readMarks = ReadMarks.of(db);
        boolean trashSync = Boolean.TRUE.equals(Calls.call(container, "getTrashSyncEnabled"));
        ViewRule trash = db.view("($SoftDeletions)");
        for (Note n : db.select(x -> true)) {
            boolean modified = firstSync || n.modified >= since;
            ReadMarks.Mark mark = marks.get(n.unid);
            if (!modified && null == mark) {
                continue;
            }
            // a first sync lists the documents of its type; a later one every change, each of its
            // own type (the product keeps the list for the other types of the same sync)
            int type = firstSync ? infoType : (n.isProfile() ? PROFILE : typeOf(n));
            Integer noteId = Integer.valueOf(n.noteId);
            Integer sec = Integer.valueOf((int) (n.modified / 1000));
            Integer msec = Integer.valueOf((int) (n.modified % 1000));
            if (PROFILE == type) {
                if (n.isProfile() && !n.stub && modified) {
                    Change c = new Change(n.modified, noteId, n.unid, Integer.valueOf(PROFILE), false, false, false, true, false, sec, msec,
                            n.form(), false, null, null, null);
                    c.items.add(new Object[] { Integer.valueOf(-401), n.text("$Name") });
                    changes.add(c);
                }
                continue;
            }
            if (n.isProfile()) {
                continue;
            }
            if (n.stub) {
                if (!firstSync) {
                    changes.add(new Change(n.modified, noteId, n.unid, Integer.valueOf(infoType), true, false, false, true, false, sec, msec,
                            "", false, null, null, null));
                }
                continue;
            }
            if (0 == type || typeOf(n) != type || (firstSync && n.softDeleted)) {
                continue;
            }
            boolean unread = !readMarks.isRead(userName, n.unid);
            String apptUnid = ("notice".equalsIgnoreCase(n.form()) || EVENT == type) && !n.text("ApptUNID").isEmpty() ? n.text("ApptUNID") : null;
            Change c;
            if (n.softDeleted) {
                boolean toTrash = EMAIL == type && trashSync;
                c = new Change(n.modified, noteId, n.unid, Integer.valueOf(type), !toTrash, true, unread, true, false, sec, msec,
                        n.form(), toTrash, toTrash ? folderUnid(container, trash) : null, null, apptUnid);
            } else {
                String folder = (EMAIL == type) ? folderUnid(container, Databases.folderOf(db, n)) : null;
                c = new Change(n.modified, noteId, n.unid, Integer.valueOf(type), false, false, unread, modified, !modified && null != mark,
                        sec, msec, n.form(), false, folder, null, apptUnid);
            }
            if (EMAIL == type) {
                mailItems(n, c);
            } else if (CONTACT == type && "group".equalsIgnoreCase(n.form())) {
                c.items.add(new Object[] { Integer.valueOf(-310), n.text("ListName") });
            }
            changes.add(c);
        }
        if (!firstSync) {
            folders(container, db, changes, since);
        }
        changes.sort(Comparator.comparingLong((Change c) -> c.modified).reversed());
        return changes;
    }

    /** The summary of a mail change: subject, importance, received date (seconds), sender. */
    private static void mailItems(Note n, Change c) {
        c.items.add(new Object[] { Integer.valueOf(-242), n.text("Subject") });
        c.items.add(new Object[] { Integer.valueOf(-251), null == n.item("Importance") ? "2" : n.text("Importance") });
        long received = 0;
        for (String item : new String[] { "DeliveredDate", "PostedDate" }) {
            if (0 == received && null != n.item(item) && !n.item(item).values.isEmpty() && n.item(item).values.get(0) instanceof Stamp) {
                received = ((Stamp) n.item(item).values.get(0)).millis / 1000;
            }
        }
        if (0 != received) {
            c.items.add(new Object[] { Integer.valueOf(-245), Long.toString(received) });
        }
        String from = n.text("Principal").isEmpty() ? n.text("From") : n.text("Principal");
        if (!from.isEmpty()) {
            c.items.add(new Object[] { Integer.valueOf(-240), from });
        }
    }

    /**
     * The folders of a mail file the product syncs: its folders and the special mail views, hidden
     * ones left out; those renamed since a time.
     */
    private static void folders(Object container, Nsf db, List<Change> changes, long since) {
        long now = System.currentTimeMillis();
        for (ViewRule v : db.views()) {
            boolean special = Boolean.TRUE.equals(Calls.callStatic("com.pelrara.sync.dca.access.ContentStore", "isSpecialFolder", v.name));
            boolean hidden = Boolean.TRUE.equals(Calls.callStatic("com.pelrara.sync.dca.access.ContentStore", "isHiddenFolder", v.name));
            if ((!v.folder && !special) || hidden || v.modified < since) {
                continue;
            }
            Change c = new Change(now, Integer.valueOf(folderNoteId(v)), folderUnid(container, v), Integer.valueOf(FOLDER), false, false, false,
                    true, false, Integer.valueOf((int) (now / 1000)), Integer.valueOf(0), "", false, null, null, null);
            c.items.add(new Object[] { Integer.valueOf(-302), v.name });
            c.items.add(new Object[] { Integer.valueOf(-303), Calls.callStatic("com.pelrara.sync.dca.BackEndMonitorFilter", "getFolderRole", v.name) });
            changes.add(c);
        }
    }

    /** A folder's note id: the data store keeps none, so one is made from its universal id (a multiple of 4, as note ids are). */
    static int folderNoteId(ViewRule folder) {
        return (int) (Long.parseLong(folder.unid.substring(0, 7), 16) << 2);
    }

    // ---- changed databases -------------------------------------------------------------------

    /**
     * The databases of a server that changed since a time: those of the watched list (names in
     * LMBCS, each ended by a zero byte; no list: every database of the server's data directory) with a
     * document modified since then or read marks set since then. The new since-time is when the
     * search began.
     */
    public static int jniGetChangedDbs(String server, byte[] watched, int watchedLength, int sinceSec, int sinceMSec, boolean backLevel,
            Object changedDbsInfo) throws IOException {
        File root = Directory.dataDirectory(server);
        if (null == root) {
            return Codes.ERR_SERVER_NOT_RESPONDING;
        }
        long until = System.currentTimeMillis();
        long since = sinceSec * 1000L + sinceMSec;
        List<String> paths = new ArrayList<String>();
        if (null != watched) {
            paths.addAll(Bodies.fromLmbcs(watched, watchedLength));
        } else {
            allDatabases(root, root, paths);
        }
        for (String path : paths) {
            Nsf db = Databases.nsf(server, path);
            if (!db.exists()) {
                continue;
            }
            long[] latest = { 0L };
            db.select(n -> {
                latest[0] = Math.max(latest[0], n.modified);
                return false;
            });
            File marks = new File(db.file().getPath() + ".unread");
            if (latest[0] >= since || (marks.isFile() && marks.lastModified() >= since)) {
                Calls.call(changedDbsInfo, "add", path);
            }
        }
        Calls.call(changedDbsInfo, "setNewSinceTime", Integer.valueOf((int) (until / 1000)), Integer.valueOf((int) (until % 1000)));
        return Codes.NOERROR;
    }

    private static void allDatabases(File root, File dir, List<String> paths) {
        File[] files = dir.listFiles();
        if (null == files) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                allDatabases(root, f, paths);
            } else if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".nsf")) {
                paths.add(DataDirectory.relative(root, f));
            }
        }
    }
}
