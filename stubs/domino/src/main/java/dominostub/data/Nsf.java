/*
 * Stand-in for the Domino server's data store: one database (.nsf) of the data directory, kept as
 * a plain-text, hand-editable file at the database's path (names.nsf, mail/alice.nsf, ...).
 *
 * File format (UTF-8, one record a line; blank lines and lines starting with '#' are ignored;
 * leading blanks are ignored except inside a multi-line value):
 *
 *   title <text>                         database title
 *   replicaid <16 hex digits>            replica id
 *   template <name>                      design template the database inherits from
 *   templatename <name>                  template name the database provides (a .ntf)
 *   softdeletes                          removed documents go to the trash first
 *   quota <KB>                           size quota (0: none)
 *   outofservice                         the database is marked out of service
 *   aclinternet <LEVEL>                  maximum Internet access
 *   acl <LEVEL> <TYPE> <flags> <name>    an ACL entry. LEVEL: NOACCESS DEPOSITOR READER AUTHOR EDITOR
 *                                        DESIGNER MANAGER; TYPE: UNSPECIFIED PERSON SERVER MIXEDGROUP
 *                                        PERSONGROUP SERVERGROUP; flags: "-" or a comma list of create,
 *                                        delete, privateagents, privateviews, sharedviews, scriptagents,
 *                                        readpublic, writepublic, replicate and roles such as [Admin]
 *   view <name> | <forms> | <keys> | <columns> [| <conditions>]
 *                                        a view: documents whose Form is one of <forms> (comma list,
 *                                        empty: all), sorted by the key columns <keys> (comma list,
 *                                        a column may join items with '+'), <columns> columns in all,
 *                                        meeting the conditions ('&' list of Item, !Item,
 *                                        Item=value, Item!=value, trash; see ViewRule)
 *   folder <name>                        a folder (holds the documents put into it)
 *   folderunid <UNID>                    the universal id of the folder above, when it is not
 *                                        the one derived from its name (a renamed folder)
 *   foldermodified <time>                when the folder above was renamed (ISO 8601 UTC)
 *
 *   form <name>                          starts a form's design; its item lines (as for a
 *                                        document) are the form's fields with their default
 *                                        values, which computeWithForm gives a document of the
 *                                        form that lacks them
 *   document <UNID>                      starts a document (32 hex digits); then, for it:
 *   noteid <hex>                         note id
 *   created <time> / modified <time>     ISO 8601 UTC, e.g. 2024-05-01T09:30:00Z
 *   parent <UNID>                        the document it responds to
 *   profile <name> [<key>]               a profile document (key: rest of the line, may be empty)
 *   folder <name>                        the document is in that folder (a line per folder)
 *   softdeleted                          the document is in the trash
 *   stub                                 a deletion stub (no items)
 *   item <name> <TYPE>[,nosummary][,encrypted][,signed][,new] <value>
 *                                        one value of an item; repeat the line for each further
 *                                        value (",new": another item of the same name
 *                                        begins here). TYPE is a lotus.domino.Item type name (TEXT,
 *                                        NUMBERS, DATETIMES, NAMES, READERS, AUTHORS, RICHTEXT,
 *                                        MIME_PART, ATTACHMENT, ...). Values: text as is, with
 *                                        \\ \n \r \t escapes; numbers; times as above ("2024-05-01"
 *                                        date only, "09:30:00" time only); an attachment as
 *                                        "<base64 content> <file name>"; nothing after the type:
 *                                        an empty text value (text types) or no value.
 *                                        A value "<<WORD" is a multi-line value: the lines that
 *                                        follow, up to a line "WORD", joined with line feeds.
 *
 * Every read sees what other processes wrote: the file is read again when it changed (time,
 * size or file identity). Every change is a read-modify-write under a lock file, written whole to
 * a temporary file and renamed over the database file.
 */
package dominostub.data;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public final class Nsf {

    private static final ConcurrentHashMap<String, Nsf> OPEN = new ConcurrentHashMap<String, Nsf>();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final File file;

    // The database as last read from or written to the file.
    private String title = "";
    private String replicaId = "";
    private String template = "";
    private String templateName = "";
    private boolean softDeletes;
    private long quota;
    private boolean outOfService;
    private int internetLevel = 6;
    private final List<AclRow> acl = new ArrayList<AclRow>();
    private final List<ViewRule> views = new ArrayList<ViewRule>();
    private final Map<String, Note> forms = new LinkedHashMap<String, Note>();
    private final Map<String, Note> notes = new LinkedHashMap<String, Note>();
    private long generation;
    private Object loadedKey;
    private long loadedTime = -1;
    private long loadedSize = -1;

    private Nsf(File file) {
        this.file = file;
    }

    /** The database at a path of the data directory (it need not exist yet). */
    public static Nsf of(String path) {
        return of(DataDirectory.file(path));
    }

    public static Nsf of(File file) {
        File f = file.getAbsoluteFile().toPath().normalize().toFile();
        return OPEN.computeIfAbsent(f.getPath(), k -> new Nsf(f));
    }

    public File file() {
        return file;
    }

    /** The database's path relative to the data directory. */
    public String path() {
        return DataDirectory.relative(file);
    }

    /** A number that changes whenever the content is read again or written. */
    public synchronized long generation() {
        refresh();
        return generation;
    }

    public boolean exists() {
        return file.isFile();
    }

    /** A new universal id: 32 hexadecimal digits. */
    public static String newUnid() {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder(32);
        for (byte x : b) {
            sb.append(String.format("%02X", x & 0xff));
        }
        return sb.toString();
    }

    // ---- reading -----------------------------------------------------------------------------

    public synchronized String title() {
        refresh();
        return title;
    }

    public synchronized String replicaId() {
        refresh();
        return replicaId;
    }

    public synchronized String template() {
        refresh();
        return template;
    }

    public synchronized String templateName() {
        refresh();
        return templateName;
    }

    public synchronized boolean softDeletes() {
        refresh();
        return softDeletes;
    }

    public synchronized long quota() {
        refresh();
        return quota;
    }

    public synchronized boolean inService() {
        refresh();
        return !outOfService;
    }

    public synchronized int internetLevel() {
        refresh();
        return internetLevel;
    }

    /** Copies of the ACL entries. */
    public synchronized List<AclRow> acl() {
        refresh();
        List<AclRow> l = new ArrayList<AclRow>();
        for (AclRow r : acl) {
            l.add(r.copy());
        }
        return l;
    }

    /** The view or folder of that name (case-insensitive), or null. */
    public synchronized ViewRule view(String name) {
        refresh();
        for (ViewRule v : views) {
            if (v.name.equalsIgnoreCase(name.trim())) {
                return v;
            }
        }
        return null;
    }

    public synchronized List<ViewRule> views() {
        refresh();
        return new ArrayList<ViewRule>(views);
    }

    /** A copy of the design of the form of that name (case-insensitive): its fields with their default values, or null. */
    public synchronized Note form(String name) {
        refresh();
        for (Map.Entry<String, Note> f : forms.entrySet()) {
            if (f.getKey().equalsIgnoreCase(name.trim())) {
                return f.getValue().copy();
            }
        }
        return null;
    }

    /** A copy of the note with that universal id (stubs and soft-deleted included), or null. */
    public synchronized Note note(String unid) {
        refresh();
        Note n = notes.get(unid.toUpperCase(Locale.ENGLISH));
        return null == n ? null : n.copy();
    }

    /** A copy of the note with that note id, or null. */
    public synchronized Note noteById(int noteId) {
        refresh();
        for (Note n : notes.values()) {
            if (n.noteId == noteId) {
                return n.copy();
            }
        }
        return null;
    }

    /** Copies of the notes that pass the filter, in file order. */
    public synchronized List<Note> select(Predicate<Note> filter) {
        refresh();
        List<Note> l = new ArrayList<Note>();
        for (Note n : notes.values()) {
            if (filter.test(n)) {
                l.add(n.copy());
            }
        }
        return l;
    }

    /** The profile document of that name and key (key compared ignoring case; null or "": none), or null. */
    public synchronized Note profile(String name, String key) {
        refresh();
        Note n = findProfile(name, key);
        return null == n ? null : n.copy();
    }

    private Note findProfile(String name, String key) {
        String k = (null == key) ? "" : key;
        for (Note n : notes.values()) {
            if (!n.stub && null != n.profileName && n.profileName.equalsIgnoreCase(name)
                    && (null == n.profileKey ? "" : n.profileKey).equalsIgnoreCase(k)) {
                return n;
            }
        }
        return null;
    }

    // ---- writing -----------------------------------------------------------------------------

    /** A change of the database: applied to the latest content, then written. */
    public interface Change {
        void apply(Nsf db) throws IOException;
    }

    /** Runs a change under the database's lock on its latest content and writes the file. */
    public synchronized void change(Change change) throws IOException {
        try (FileLock lock = FileLock.of(file)) {
            refresh();
            try {
                change.apply(this);
                write();
            } catch (IOException | RuntimeException e) {
                // what the change did in memory is dropped: the next read takes the file again
                loadedTime = -1;
                throw e;
            }
        }
    }

    /** Creates the database file (empty) when it does not exist. */
    public void create(String newTitle) throws IOException {
        change(db -> {
            if (db.replicaId.isEmpty()) {
                db.replicaId = newUnid().substring(0, 16);
            }
            if (db.title.isEmpty() && null != newTitle) {
                db.title = newTitle;
            }
        });
    }

    /** Stores a note (new or changed); a new note gets its note id. Returns the stored copy. */
    public Note save(Note note) throws IOException {
        Note[] stored = new Note[1];
        change(db -> {
            Note n = note.copy();
            String key = n.unid.toUpperCase(Locale.ENGLISH);
            Note old = db.notes.get(key);
            if (0 == n.noteId) {
                n.noteId = (null != old) ? old.noteId : db.nextNoteId();
            }
            db.notes.put(key, n);
            stored[0] = n.copy();
        });
        return stored[0];
    }

    /** Removes a note from the file altogether (no stub). */
    public void purge(String unid) throws IOException {
        change(db -> db.notes.remove(unid.toUpperCase(Locale.ENGLISH)));
    }

    /** The profile document, created (and stored) when missing. */
    public Note profile(String name, String key, boolean create) throws IOException {
        Note found = profile(name, key);
        if (null != found || !create) {
            return found;
        }
        Note[] made = new Note[1];
        change(db -> {
            Note n = db.findProfile(name, key);
            if (null == n) {
                n = new Note();
                n.unid = newUnid();
                n.noteId = db.nextNoteId();
                n.created = System.currentTimeMillis();
                n.modified = n.created;
                n.profileName = name;
                n.profileKey = (null == key) ? "" : key;
                NoteItem nameItem = new NoteItem("$Name", "TEXT");
                nameItem.values.add("$profile_" + name.toLowerCase(Locale.ENGLISH) + "_" + n.profileKey);
                n.items.add(nameItem);
                db.notes.put(n.unid, n);
            }
            made[0] = n.copy();
        });
        return made[0];
    }

    // The following are for use inside a change.

    public void setTitle(String t) {
        title = t;
    }

    public void setTemplate(String t) {
        template = t;
    }

    public void setReplicaId(String id) {
        replicaId = id;
    }

    public List<AclRow> aclRows() {
        return acl;
    }

    public void setInternetLevel(int level) {
        internetLevel = level;
    }

    public List<ViewRule> viewRules() {
        return views;
    }

    public Map<String, Note> noteMap() {
        return notes;
    }

    /** Copies design and ACL (not documents) of another database into this one. */
    public void copyDesignFrom(Nsf other) {
        other.refresh();
        templateName = "";
        template = other.templateName.isEmpty() ? other.template : other.templateName;
        title = other.title;
        softDeletes = other.softDeletes;
        internetLevel = other.internetLevel;
        acl.clear();
        for (AclRow r : other.acl) {
            acl.add(r.copy());
        }
        views.clear();
        for (ViewRule v : other.views) {
            ViewRule c = new ViewRule();
            c.name = v.name;
            c.forms.addAll(v.forms);
            c.keys.addAll(v.keys);
            c.columns = v.columns;
            c.where.addAll(v.where);
            c.folder = v.folder;
            c.unid = v.unid;
            views.add(c);
        }
    }

    /** A view's universal id: derived from its name, so that it stays the same across reads. */
    public static String viewUnid(String name) {
        java.util.UUID u = java.util.UUID.nameUUIDFromBytes(name.toLowerCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
        return u.toString().replace("-", "").toUpperCase(Locale.ENGLISH);
    }

    public int nextNoteId() {
        int max = 0x1F2;
        for (Note n : notes.values()) {
            max = Math.max(max, n.noteId);
        }
        return max + 4;
    }

    // ---- file --------------------------------------------------------------------------------

    private void refresh() {
        Object key = null;
        long time = -2;
        long size = -2;
        try {
            BasicFileAttributes a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
            key = a.fileKey();
            time = a.lastModifiedTime().to(java.util.concurrent.TimeUnit.NANOSECONDS);
            size = a.size();
        } catch (IOException e) {
            // no file yet: an empty database
        }
        if (time == loadedTime && size == loadedSize && (null == key ? null == loadedKey : key.equals(loadedKey))) {
            return;
        }
        try {
            parse(time == -2 ? "" : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("Database file cannot be read: " + file, e);
        }
        loadedKey = key;
        loadedTime = time;
        loadedSize = size;
    }

    private void write() throws IOException {
        generation++;
        AtomicFile.write(file, format());
        BasicFileAttributes a = Files.readAttributes(file.toPath(), BasicFileAttributes.class);
        loadedKey = a.fileKey();
        loadedTime = a.lastModifiedTime().to(java.util.concurrent.TimeUnit.NANOSECONDS);
        loadedSize = a.size();
    }

    private void parse(String text) throws IOException {
        generation++;
        title = "";
        replicaId = "";
        template = "";
        templateName = "";
        softDeletes = false;
        quota = 0;
        outOfService = false;
        internetLevel = 6;
        acl.clear();
        views.clear();
        forms.clear();
        notes.clear();
        Note doc = null;
        BufferedReader r = new BufferedReader(new StringReader(text));
        int lineNo = 0;
        String raw;
        while (null != (raw = r.readLine())) {
            lineNo++;
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            int sp = line.indexOf(' ');
            String word = (sp < 0 ? line : line.substring(0, sp)).toLowerCase(Locale.ENGLISH);
            String rest = sp < 0 ? "" : line.substring(sp + 1);
            try {
                if ("document".equals(word)) {
                    doc = new Note();
                    doc.unid = rest.trim().toUpperCase(Locale.ENGLISH);
                    notes.put(doc.unid, doc);
                } else if ("form".equals(word)) {
                    doc = new Note();
                    forms.put(rest.trim(), doc);
                } else if (null == doc) {
                    parseHeader(word, rest.trim());
                } else if ("item".equals(word)) {
                    lineNo += parseItem(doc, rest, r);
                } else {
                    parseDocumentLine(doc, word, rest.trim());
                }
            } catch (RuntimeException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage(), e);
            }
        }
        for (Note n : notes.values()) {
            if (0 == n.noteId) {
                n.noteId = nextNoteId();
            }
        }
    }

    private void parseHeader(String word, String rest) {
        switch (word) {
        case "title":
            title = rest;
            break;
        case "replicaid":
            replicaId = rest.toUpperCase(Locale.ENGLISH);
            break;
        case "template":
            template = rest;
            break;
        case "templatename":
            templateName = rest;
            break;
        case "softdeletes":
            softDeletes = true;
            break;
        case "quota":
            quota = Long.parseLong(rest);
            break;
        case "outofservice":
            outOfService = true;
            break;
        case "aclinternet":
            internetLevel = AclRow.index(AclRow.LEVELS, rest);
            break;
        case "acl": {
            String[] w = rest.split("\\s+", 4);
            AclRow a = new AclRow();
            a.level = AclRow.index(AclRow.LEVELS, w[0]);
            a.type = AclRow.index(AclRow.TYPES, w[1]);
            AclRow.parseFlags(a, w[2]);
            a.name = w[3].trim();
            acl.add(a);
            break;
        }
        case "view":
        case "folder": {
            String[] p = rest.split("\\|", -1);
            ViewRule v = new ViewRule();
            v.folder = "folder".equals(word);
            v.name = v.folder ? rest : p[0].trim();
            if (!v.folder) {
                if (p.length > 1) {
                    for (String f : p[1].split(",")) {
                        if (!f.trim().isEmpty()) {
                            v.forms.add(f.trim());
                        }
                    }
                }
                if (p.length > 2) {
                    for (String k : p[2].split(",")) {
                        if (!k.trim().isEmpty()) {
                            List<String> col = new ArrayList<String>();
                            for (String i : k.split("\\+")) {
                                col.add(i.trim());
                            }
                            v.keys.add(col);
                        }
                    }
                }
                v.columns = (p.length > 3 && !p[3].trim().isEmpty()) ? Integer.parseInt(p[3].trim()) : v.keys.size();
                if (p.length > 4) {
                    for (String w : p[4].split("&")) {
                        if (!w.trim().isEmpty()) {
                            v.where.add(w.trim());
                        }
                    }
                }
            }
            v.unid = viewUnid(v.name);
            views.add(v);
            break;
        }
        case "folderunid":
            views.get(views.size() - 1).unid = rest.toUpperCase(Locale.ENGLISH);
            break;
        case "foldermodified":
            views.get(views.size() - 1).modified = Stamp.parse(rest).millis;
            break;
        default:
            throw new IllegalArgumentException("unknown line: " + word);
        }
    }

    private static void parseDocumentLine(Note doc, String word, String rest) {
        switch (word) {
        case "noteid":
            doc.noteId = Integer.parseInt(rest, 16);
            break;
        case "created":
            doc.created = Stamp.parse(rest).millis;
            break;
        case "modified":
            doc.modified = Stamp.parse(rest).millis;
            break;
        case "parent":
            doc.parentUnid = rest.toUpperCase(Locale.ENGLISH);
            break;
        case "profile": {
            int sp = rest.indexOf(' ');
            doc.profileName = sp < 0 ? rest : rest.substring(0, sp);
            doc.profileKey = sp < 0 ? "" : rest.substring(sp + 1).trim();
            break;
        }
        case "folder":
            doc.folders.add(rest);
            break;
        case "softdeleted":
            doc.softDeleted = true;
            break;
        case "stub":
            doc.stub = true;
            break;
        default:
            throw new IllegalArgumentException("unknown document line: " + word);
        }
    }

    /** Parses an item line; returns the number of extra lines read (multi-line value). */
    private static int parseItem(Note doc, String rest, BufferedReader r) throws IOException {
        int sp1 = rest.indexOf(' ');
        String name = sp1 < 0 ? rest : rest.substring(0, sp1);
        String after = sp1 < 0 ? "" : rest.substring(sp1 + 1);
        int sp2 = after.indexOf(' ');
        String typeAndFlags = sp2 < 0 ? after : after.substring(0, sp2);
        String value = sp2 < 0 ? null : after.substring(sp2 + 1);
        String[] tf = typeAndFlags.split(",");
        String type = tf[0].toUpperCase(Locale.ENGLISH);
        // Lines of one item follow each other; an attachment is one item per file.
        NoteItem item = doc.items.isEmpty() ? null : doc.items.get(doc.items.size() - 1);
        boolean another = false;
        for (int i = 1; i < tf.length; i++) {
            another |= "new".equalsIgnoreCase(tf[i]);
        }
        if (null == item || !item.name.equals(name) || !item.type.equals(type) || "ATTACHMENT".equals(type) || another) {
            item = new NoteItem(name, type);
            doc.items.add(item);
        }
        for (int i = 1; i < tf.length; i++) {
            String f = tf[i].toLowerCase(Locale.ENGLISH);
            if ("nosummary".equals(f)) {
                item.summary = false;
            } else if ("encrypted".equals(f)) {
                item.encrypted = true;
            } else if ("signed".equals(f)) {
                item.signed = true;
            }
        }
        int extra = 0;
        if (null != value && value.startsWith("<<") && value.length() > 2 && value.substring(2).matches("\\w+")) {
            String end = value.substring(2);
            StringBuilder sb = new StringBuilder();
            String l;
            boolean first = true;
            while (null != (l = r.readLine()) && !l.equals(end)) {
                extra++;
                sb.append(first ? "" : "\n").append(l);
                first = false;
            }
            extra++;
            item.values.add(sb.toString());
            return extra;
        }
        if (null == value || value.isEmpty()) {
            if (item.isText()) {
                item.values.add("");
            }
            return 0;
        }
        if ("NUMBERS".equals(type)) {
            item.values.add(Double.valueOf(value.trim()));
        } else if ("DATETIMES".equals(type)) {
            item.values.add(Stamp.parse(value));
        } else {
            item.values.add(Values.unescape(value));
        }
        return 0;
    }

    private String format() {
        StringBuilder sb = new StringBuilder();
        sb.append("# Stand-in for the Domino server's data store: database ").append(path())
                .append(" (format: see dominostub.data.Nsf)\n");
        line(sb, "title", title);
        line(sb, "replicaid", replicaId);
        if (!template.isEmpty()) {
            line(sb, "template", template);
        }
        if (!templateName.isEmpty()) {
            line(sb, "templatename", templateName);
        }
        if (softDeletes) {
            sb.append("softdeletes\n");
        }
        if (0 != quota) {
            line(sb, "quota", Long.toString(quota));
        }
        if (outOfService) {
            sb.append("outofservice\n");
        }
        line(sb, "aclinternet", AclRow.LEVELS[internetLevel]);
        for (AclRow a : acl) {
            sb.append("acl ").append(AclRow.LEVELS[a.level]).append(' ').append(AclRow.TYPES[a.type]).append(' ')
                    .append(AclRow.flagsText(a)).append(' ').append(a.name).append('\n');
        }
        for (ViewRule v : views) {
            if (v.folder) {
                line(sb, "folder", v.name);
                if (null != v.unid && !v.unid.equals(viewUnid(v.name))) {
                    line(sb, "folderunid", v.unid);
                }
                if (0 != v.modified) {
                    line(sb, "foldermodified", Stamp.of(v.modified).format());
                }
                continue;
            }
            sb.append("view ").append(v.name).append(" | ").append(String.join(",", v.forms)).append(" | ");
            for (int i = 0; i < v.keys.size(); i++) {
                sb.append(i > 0 ? "," : "").append(String.join("+", v.keys.get(i)));
            }
            sb.append(" | ").append(v.columns);
            if (!v.where.isEmpty()) {
                sb.append(" | ").append(String.join(" & ", v.where));
            }
            sb.append('\n');
        }
        for (Map.Entry<String, Note> f : forms.entrySet()) {
            sb.append('\n');
            line(sb, "form", f.getKey());
            formatItems(sb, f.getValue());
        }
        for (Note n : notes.values()) {
            sb.append('\n');
            line(sb, "document", n.unid);
            sb.append("  noteid ").append(n.noteIdHex()).append('\n');
            sb.append("  created ").append(Stamp.of(n.created).format()).append('\n');
            sb.append("  modified ").append(Stamp.of(n.modified).format()).append('\n');
            if (null != n.parentUnid) {
                sb.append("  parent ").append(n.parentUnid).append('\n');
            }
            if (null != n.profileName) {
                sb.append("  profile ").append(n.profileName);
                if (null != n.profileKey && !n.profileKey.isEmpty()) {
                    sb.append(' ').append(n.profileKey);
                }
                sb.append('\n');
            }
            for (String f : n.folders) {
                sb.append("  folder ").append(f).append('\n');
            }
            if (n.softDeleted) {
                sb.append("  softdeleted\n");
            }
            if (n.stub) {
                sb.append("  stub\n");
                continue;
            }
            formatItems(sb, n);
        }
        return sb.toString();
    }

    private static void formatItems(StringBuilder sb, Note n) {
        NoteItem previous = null;
        for (NoteItem i : n.items) {
            boolean another = null != previous && previous.name.equals(i.name) && previous.type.equals(i.type) && !"ATTACHMENT".equals(i.type);
            previous = i;
            String head = "  item " + i.name + ' ' + i.type + (i.summary ? "" : ",nosummary")
                    + (i.encrypted ? ",encrypted" : "") + (i.signed ? ",signed" : "");
            if (i.values.isEmpty()) {
                if (!i.isText()) {
                    sb.append(head).append('\n');
                }
                continue;
            }
            boolean firstValue = true;
            for (Object v : i.values) {
                sb.append(head).append(another && firstValue ? ",new" : "");
                firstValue = false;
                if (v instanceof Double) {
                    sb.append(' ').append(Values.formatNumber((Double) v)).append('\n');
                } else if (v instanceof Stamp) {
                    sb.append(' ').append(((Stamp) v).format()).append('\n');
                } else {
                    formatText(sb, v.toString());
                }
            }
        }
    }

    private static void formatText(StringBuilder sb, String v) {
        if (v.isEmpty()) {
            sb.append('\n');
            return;
        }
        if (v.indexOf('\n') >= 0 && v.indexOf('\r') < 0) {
            String end = "EOT";
            for (int i = 1; ("\n" + v + "\n").contains("\n" + end + "\n"); i++) {
                end = "EOT" + i;
            }
            sb.append(" <<").append(end).append('\n').append(v).append('\n').append(end).append('\n');
            return;
        }
        String e = Values.escape(v);
        if (e.startsWith("<<")) {
            e = "\\" + e;
        }
        sb.append(' ').append(e).append('\n');
    }

    private static void line(StringBuilder sb, String word, String value) {
        sb.append(word).append(' ').append(value).append('\n');
    }
}
