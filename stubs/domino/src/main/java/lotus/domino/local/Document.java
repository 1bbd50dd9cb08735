/*
 * Stand-in for the Domino server's Java API: the local implementation of lotus.domino.Document.
 * A document works on its own copy of the note (dominostub.data.Note): item changes stay in it
 * until save(), which writes the note to the database file (and keeps $UpdatedBy/$Revisions as
 * Domino does). Folder changes, remove and removePermanently act on the file at once. A save
 * over a version someone else saved in between follows force and makeresponse as in Domino
 * (see save(boolean, boolean)). With the session's ConvertMime on (Domino's
 * default), MIME items show as rich text holding their text; with it off they are MIME entities.
 * In a user session, saving and removing follow the database's ACL (see checkAccess).
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;
import dominostub.data.Values;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import lotus.domino.NotesException;

public class Document implements lotus.domino.Document {

    private final Database db;
    private Note note;
    private boolean isNew;
    /** modified time of the stored version this copy was read from (for conflicts). */
    private long baseModified;
    private boolean saveMessageOnSend;
    private boolean sealOnSave;
    private final Map<String, MIMEEntity> mime = new HashMap<String, MIMEEntity>();
    /** Domino hands back the same EmbeddedObject for the same attachment of a document. */
    private final Map<NoteItem, EmbeddedObject> embedded = new HashMap<NoteItem, EmbeddedObject>();

    Document(Database db, Note note, boolean isNew) {
        this.db = db;
        this.note = note;
        this.isNew = isNew;
        this.baseModified = note.modified;
    }

    Note note() {
        return note;
    }

    Database db() {
        return db;
    }

    Session session() {
        return db.session();
    }

    private Nsf nsf() throws NotesException {
        return db.nsf();
    }

    // ---- values ------------------------------------------------------------------------------

    /** Turns an API value (String, Number, DateTime, Date, Calendar, Item, or a collection of them) into an item. */
    private NoteItem toItem(String name, Object value) throws NotesException {
        if (value instanceof Item) {
            return ((Item) value).data().copy(name);
        }
        List<Object> in = new ArrayList<Object>();
        if (value instanceof Collection) {
            in.addAll((Collection<?>) value);
        } else if (value instanceof Object[]) {
            for (Object o : (Object[]) value) {
                in.add(o);
            }
        } else {
            in.add(value);
        }
        String type = null;
        NoteItem item = new NoteItem(name, "TEXT");
        for (Object o : in) {
            String t;
            Object v;
            if (null == o) {
                t = "TEXT";
                v = "";
            } else if (o instanceof String) {
                t = "TEXT";
                v = o;
            } else if (o instanceof Number) {
                t = "NUMBERS";
                v = Double.valueOf(((Number) o).doubleValue());
            } else if (o instanceof DateTime) {
                t = "DATETIMES";
                v = ((DateTime) o).stamp();
            } else if (o instanceof Date) {
                t = "DATETIMES";
                v = Stamp.of(((Date) o).getTime());
            } else if (o instanceof Calendar) {
                t = "DATETIMES";
                v = Stamp.of(((Calendar) o).getTimeInMillis());
            } else if (o instanceof Character || o instanceof Boolean) {
                t = "TEXT";
                v = o.toString();
            } else {
                throw new NotesException(Errors.BAD_VALUE, "Unsupported data type for item " + name + ": " + o.getClass().getName());
            }
            if (null != type && !type.equals(t)) {
                throw new NotesException(Errors.BAD_VALUE, "Mixed data types for item " + name);
            }
            type = t;
            item.values.add(v);
        }
        item.type = (null == type) ? "TEXT" : type;
        if (item.values.isEmpty() && item.isText()) {
            item.values.add("");
        }
        return item;
    }

    /** An item's values as the API gives them: String, Double or DateTime. */
    Vector<Object> apiValues(NoteItem i) {
        Vector<Object> v = new Vector<Object>();
        if ("MIME_PART".equals(i.type) || "RICHTEXT".equals(i.type)) {
            v.add(textOf(i));
            return v;
        }
        if ("ATTACHMENT".equals(i.type)) {
            return v;
        }
        for (Object o : i.values) {
            v.add((o instanceof Stamp) ? session().dateTime((Stamp) o) : o);
        }
        return v;
    }

    /** The text of an item: its values joined, a MIME item's text part. */
    String textOf(NoteItem i) {
        if ("MIME_PART".equals(i.type)) {
            MIMEEntity root = mime.get(i.name.toLowerCase(Locale.ENGLISH));
            if (null == root) {
                root = MIMEEntity.parse(this, i.name, i.values.isEmpty() ? "" : i.values.get(0).toString());
            }
            return root.plainText();
        }
        StringBuilder sb = new StringBuilder();
        for (Object o : i.values) {
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(o instanceof Double ? Values.formatNumber((Double) o) : o instanceof Stamp ? session().dateTime((Stamp) o).toString() : o.toString());
        }
        return sb.toString();
    }

    private NoteItem first(String name) {
        return note.item(name);
    }

    Item itemObject(NoteItem i) {
        if ("RICHTEXT".equals(i.type) || ("MIME_PART".equals(i.type) && session().convertsMime())) {
            return new RichTextItem(this, i);
        }
        return new Item(this, i);
    }

    // ---- items -------------------------------------------------------------------------------

    @Override
    public lotus.domino.Item appendItemValue(String name, Object value) throws NotesException {
        NoteItem i = toItem(name, value);
        note.items.add(i);
        return itemObject(i);
    }

    @Override
    public lotus.domino.Item replaceItemValue(String name, Object value) throws NotesException {
        NoteItem i = toItem(name, value);
        int at = -1;
        for (int k = 0; k < note.items.size(); k++) {
            if (note.items.get(k).name.equalsIgnoreCase(name)) {
                at = k;
                break;
            }
        }
        NoteItem old = (at >= 0) ? note.items.get(at) : null;
        if (null != old && ("NAMES".equals(old.type) || "READERS".equals(old.type) || "AUTHORS".equals(old.type)) && "TEXT".equals(i.type)) {
            // a names, readers or authors item keeps its kind when it gets new text
            i.type = old.type;
        }
        note.removeItems(name);
        mime.remove(name.toLowerCase(Locale.ENGLISH));
        if (at >= 0 && at <= note.items.size()) {
            note.items.add(at, i);
        } else {
            note.items.add(i);
        }
        return itemObject(i);
    }

    @Override
    public void removeItem(String name) throws NotesException {
        note.removeItems(name);
        mime.remove(name.toLowerCase(Locale.ENGLISH));
    }

    @Override
    public boolean hasItem(String name) throws NotesException {
        return null != first(name);
    }

    @Override
    public lotus.domino.Item getFirstItem(String name) throws NotesException {
        NoteItem i = first(name);
        return null == i ? null : itemObject(i);
    }

    @Override
    public Vector getItems() throws NotesException {
        Vector<lotus.domino.Item> v = new Vector<lotus.domino.Item>();
        for (NoteItem i : note.items) {
            v.add(itemObject(i));
        }
        return v;
    }

    @Override
    public Vector getItemValue(String name) throws NotesException {
        NoteItem i = first(name);
        return null == i ? new Vector<Object>() : apiValues(i);
    }

    @Override
    public Vector getItemValueDateTimeArray(String name) throws NotesException {
        Vector<Object> v = new Vector<Object>();
        NoteItem i = first(name);
        if (null != i && "DATETIMES".equals(i.type)) {
            for (Object o : i.values) {
                v.add(session().dateTime((Stamp) o));
            }
        }
        return v;
    }

    @Override
    public double getItemValueDouble(String name) throws NotesException {
        NoteItem i = first(name);
        if (null == i || i.values.isEmpty() || !(i.values.get(0) instanceof Double)) {
            return 0;
        }
        return (Double) i.values.get(0);
    }

    @Override
    public int getItemValueInteger(String name) throws NotesException {
        return (int) Math.round(getItemValueDouble(name));
    }

    @Override
    public String getItemValueString(String name) throws NotesException {
        NoteItem i = first(name);
        if (null == i) {
            return "";
        }
        if ("RICHTEXT".equals(i.type) || "MIME_PART".equals(i.type)) {
            return textOf(i);
        }
        if (!i.isText() || i.values.isEmpty()) {
            return "";
        }
        return i.values.get(0).toString();
    }

    @Override
    public void copyAllItems(lotus.domino.Document doc, boolean replace) throws NotesException {
        Document target = (Document) doc;
        for (NoteItem i : note.items) {
            if (replace) {
                target.note.removeItems(i.name);
            }
        }
        for (NoteItem i : note.items) {
            target.note.items.add(i.copy(i.name));
        }
    }

    @Override
    public lotus.domino.Item copyItem(lotus.domino.Item item) throws NotesException {
        return copyItem(item, item.getName());
    }

    @Override
    public lotus.domino.Item copyItem(lotus.domino.Item item, String newName) throws NotesException {
        NoteItem c = ((Item) item).data().copy(null == newName || newName.isEmpty() ? item.getName() : newName);
        note.items.add(c);
        return itemObject(c);
    }

    @Override
    public lotus.domino.RichTextItem createRichTextItem(String name) throws NotesException {
        NoteItem i = new NoteItem(name, "RICHTEXT");
        i.values.add("");
        note.items.add(i);
        return new RichTextItem(this, i);
    }

    // ---- MIME --------------------------------------------------------------------------------

    @Override
    public lotus.domino.MIMEEntity createMIMEEntity() throws NotesException {
        return createMIMEEntity("Body");
    }

    @Override
    public lotus.domino.MIMEEntity createMIMEEntity(String name) throws NotesException {
        if (null != first(name)) {
            throw new NotesException(Errors.BAD_VALUE, "Item " + name + " already exists");
        }
        NoteItem i = new NoteItem(name, "MIME_PART");
        i.values.add("");
        note.items.add(i);
        MIMEEntity root = new MIMEEntity(this, name, null);
        mime.put(name.toLowerCase(Locale.ENGLISH), root);
        return root;
    }

    @Override
    public lotus.domino.MIMEEntity getMIMEEntity() throws NotesException {
        return getMIMEEntity("Body");
    }

    @Override
    public lotus.domino.MIMEEntity getMIMEEntity(String itemName) throws NotesException {
        if (session().convertsMime()) {
            return null;
        }
        String key = itemName.toLowerCase(Locale.ENGLISH);
        MIMEEntity root = mime.get(key);
        if (null != root) {
            return root;
        }
        NoteItem i = first(itemName);
        if (null != i && "RICHTEXT".equals(i.type)) {
            // with ConvertMime off, rich text is given as MIME: its text as one text/plain part
            root = MIMEEntity.parse(this, i.name, "Content-Type: text/plain; charset=UTF-8\n\n" + textOf(i));
            mime.put(key, root);
            return root;
        }
        if (null == i || !"MIME_PART".equals(i.type)) {
            return null;
        }
        root = MIMEEntity.parse(this, i.name, i.values.isEmpty() ? "" : i.values.get(0).toString());
        mime.put(key, root);
        return root;
    }

    @Override
    public void closeMIMEEntities() throws NotesException {
        closeMIMEEntities(false, "Body");
    }

    @Override
    public void closeMIMEEntities(boolean savechanges) throws NotesException {
        closeMIMEEntities(savechanges, "Body");
    }

    @Override
    public void closeMIMEEntities(boolean savechanges, String entityitemname) throws NotesException {
        List<String> names = new ArrayList<String>();
        if (null == entityitemname || entityitemname.isEmpty()) {
            names.addAll(mime.keySet());
        } else {
            names.add(entityitemname.toLowerCase(Locale.ENGLISH));
        }
        for (String n : names) {
            MIMEEntity root = mime.remove(n);
            if (null != root && savechanges) {
                writeMime(root);
            }
        }
    }

    private void writeMime(MIMEEntity root) {
        NoteItem i = first(root.itemName());
        if (null == i) {
            i = new NoteItem(root.itemName(), "MIME_PART");
            note.items.add(i);
        }
        i.type = "MIME_PART";
        i.values.clear();
        i.values.add(root.serialize());
    }

    // ---- identity and state ------------------------------------------------------------------

    @Override
    public String getUniversalID() throws NotesException {
        return note.unid;
    }

    @Override
    public void setUniversalID(String unid) throws NotesException {
        if (null == unid || !unid.matches("[0-9A-Fa-f]{32}")) {
            throw new NotesException(Errors.BAD_VALUE, "Invalid universal id " + unid);
        }
        note.unid = unid.toUpperCase(Locale.ENGLISH);
        if (isNew) {
            note.noteId = 0;
        }
    }

    @Override
    public String getNoteID() throws NotesException {
        return note.noteIdHex();
    }

    @Override
    public lotus.domino.DateTime getCreated() throws NotesException {
        return session().dateTime(Stamp.of(note.created));
    }

    @Override
    public lotus.domino.DateTime getLastModified() throws NotesException {
        return session().dateTime(Stamp.of(note.modified));
    }

    @Override
    public lotus.domino.Database getParentDatabase() throws NotesException {
        return db;
    }

    @Override
    public String getParentDocumentUNID() throws NotesException {
        return null == note.parentUnid ? "" : note.parentUnid;
    }

    @Override
    public void makeResponse(lotus.domino.Document doc) throws NotesException {
        String parent = doc.getUniversalID();
        note.parentUnid = parent;
        NoteItem ref = new NoteItem("$REF", "NOTEREFS");
        ref.values.add(parent);
        note.removeItems("$REF");
        note.items.add(ref);
    }

    @Override
    public lotus.domino.DocumentCollection getResponses() throws NotesException {
        String me = note.unid;
        return new DocumentCollection(db, nsf().select(n -> !n.stub && !n.softDeleted && me.equalsIgnoreCase(n.parentUnid)));
    }

    @Override
    public String getKey() throws NotesException {
        return null == note.profileKey ? "" : note.profileKey;
    }

    @Override
    public String getNameOfProfile() throws NotesException {
        return null == note.profileName ? "" : note.profileName;
    }

    @Override
    public boolean isProfile() throws NotesException {
        return note.isProfile();
    }

    @Override
    public boolean isDeleted() throws NotesException {
        return note.softDeleted;
    }

    @Override
    public boolean isValid() throws NotesException {
        return !note.stub;
    }

    @Override
    public boolean isNewNote() throws NotesException {
        return isNew;
    }

    @Override
    public boolean isEncrypted() throws NotesException {
        return null != first("$Seal");
    }

    @Override
    public boolean isSigned() throws NotesException {
        for (NoteItem i : note.items) {
            if (i.signed) {
                return true;
            }
        }
        return false;
    }

    /** Marks the document to be sealed on save: its items flagged encrypted are then encrypted (listed in $Seal). */
    @Override
    public void encrypt() throws NotesException {
        sealOnSave = true;
    }

    @Override
    public boolean hasEmbedded() throws NotesException {
        for (NoteItem i : note.items) {
            if ("ATTACHMENT".equals(i.type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public lotus.domino.EmbeddedObject getAttachment(String filename) throws NotesException {
        for (NoteItem i : note.items) {
            if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty() && EmbeddedObject.fileName(i).equalsIgnoreCase(filename)) {
                return embedded.computeIfAbsent(i, k -> new EmbeddedObject(this, k));
            }
        }
        return null;
    }

    @Override
    public Vector getEmbeddedObjects() throws NotesException {
        Vector<lotus.domino.EmbeddedObject> v = new Vector<lotus.domino.EmbeddedObject>();
        for (NoteItem i : note.items) {
            if ("ATTACHMENT".equals(i.type) && !i.values.isEmpty()) {
                v.add(embedded.computeIfAbsent(i, k -> new EmbeddedObject(this, k)));
            }
        }
        return v;
    }

    /** The size of the document: the bytes of its items' names and values (0 for a deletion stub). */
    @Override
    public int getSize() throws NotesException {
        if (note.stub) {
            return 0;
        }
        int size = 0;
        for (NoteItem i : note.items) {
            size += i.name.length() + 4;
            for (Object v : i.values) {
                size += (v instanceof String) ? ((String) v).getBytes(StandardCharsets.UTF_8).length : 8;
            }
        }
        return size;
    }

    @Override
    public String getHttpURL() throws NotesException {
        String host = dominostub.data.NotesIni.get("HTTPHostName");
        if (null == host || host.isEmpty()) {
            host = new Name(Session.serverName()).getCommon();
        }
        String port = dominostub.data.NotesIni.get("HTTPPort");
        return "http://" + host + ((null == port || port.isEmpty() || "80".equals(port)) ? "" : ":" + port) + "/"
                + db.getFilePath() + "/0/" + note.unid + "?OpenDocument";
    }

    @Override
    public String getNotesURL() throws NotesException {
        return "notes://" + new Name(Session.serverName()).getCommon() + "/" + db.getReplicaID() + "/0/" + note.unid + "?OpenDocument";
    }

    /**
     * Runs the form's formulas in their plainest form: the fields of the form's design in the
     * database file (see Nsf, "form") that the document lacks are added with their default
     * values. Nothing is validated: the document passes.
     */
    @Override
    public boolean computeWithForm(boolean dodatatypes, boolean raiseerror) throws NotesException {
        Note form = nsf().form(note.form());
        if (null != form) {
            for (NoteItem i : form.items) {
                if (null == note.item(i.name)) {
                    note.items.add(i);
                }
            }
        }
        return true;
    }

    @Override
    public void setSaveMessageOnSend(boolean flag) throws NotesException {
        saveMessageOnSend = flag;
    }

    boolean savesMessageOnSend() {
        return saveMessageOnSend;
    }

    // ---- saving and removing -----------------------------------------------------------------

    /**
     * A user session needs the ACL's consent: depositor to create, editor to change (an author
     * only a document that names the user in an Authors item), delete documents to remove.
     */
    private void checkAccess(boolean removing) throws NotesException {
        Session s = session();
        if (s.isServer()) {
            return;
        }
        String user = s.user();
        int level = db.queryAccess(user);
        boolean allowed;
        if (removing) {
            allowed = level >= lotus.domino.ACL.LEVEL_AUTHOR && (db.queryAccessPrivileges(user) & 0x2) != 0 && (level >= lotus.domino.ACL.LEVEL_EDITOR || isAuthor(user));
        } else if (isNew) {
            allowed = level >= lotus.domino.ACL.LEVEL_DEPOSITOR;
        } else {
            allowed = level >= lotus.domino.ACL.LEVEL_EDITOR || (level == lotus.domino.ACL.LEVEL_AUTHOR && isAuthor(user));
        }
        if (!allowed) {
            throw new NotesException(Errors.DATABASE_OPEN, "You are not authorized to perform that operation on " + db.getFilePath());
        }
    }

    private boolean isAuthor(String user) throws NotesException {
        for (NoteItem i : note.items) {
            if ("AUTHORS".equals(i.type)) {
                for (Object v : i.values) {
                    if (new Name(v.toString()).getCanonical().equalsIgnoreCase(user)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean save() throws NotesException {
        return save(false, false);
    }

    @Override
    public boolean save(boolean force) throws NotesException {
        return save(force, false);
    }

    /**
     * Saves the working copy. When someone else saved the document since it was read: with force
     * this version wins; else with makeresponse it is saved as a conflict response ($Conflict) to
     * the other version; else nothing is saved and the answer is false.
     */
    @Override
    public boolean save(boolean force, boolean makeresponse) throws NotesException {
        if (note.stub) {
            return false;
        }
        checkAccess(false);
        for (MIMEEntity root : mime.values()) {
            writeMime(root);
        }
        if (sealOnSave) {
            NoteItem seal = new NoteItem("$Seal", "TEXT");
            for (NoteItem i : note.items) {
                if (i.encrypted) {
                    seal.values.add(i.name);
                }
            }
            note.removeItems("$Seal");
            if (!seal.values.isEmpty()) {
                note.items.add(seal);
            }
            sealOnSave = false;
        }
        Nsf nsf = nsf();
        Note stored = nsf.note(note.unid);
        boolean conflict = !isNew && !force && null != stored && stored.modified != baseModified && !stored.stub;
        if (conflict && !makeresponse) {
            return false;
        }
        long now = Math.max(System.currentTimeMillis(), (null == stored ? 0 : stored.modified + 1));
        Note toSave = note;
        if (conflict) {
            toSave = note.copy();
            toSave.unid = Nsf.newUnid();
            toSave.noteId = 0;
            toSave.parentUnid = note.unid;
            toSave.profileName = null;
            NoteItem c = new NoteItem("$Conflict", "TEXT");
            c.values.add("");
            toSave.items.add(c);
        }
        if (!conflict && null != stored && !isNew) {
            NoteItem rev = note.item("$Revisions");
            if (null == rev) {
                rev = new NoteItem("$Revisions", "DATETIMES");
                note.items.add(rev);
            }
            rev.values.add(Stamp.of(stored.modified));
        }
        NoteItem by = toSave.item("$UpdatedBy");
        if (null == by) {
            by = new NoteItem("$UpdatedBy", "NAMES");
            toSave.items.add(by);
        }
        String user = session().user();
        if (by.values.isEmpty() || !user.equalsIgnoreCase(String.valueOf(by.values.get(by.values.size() - 1)))) {
            by.values.add(user);
        }
        if (isNew && 0 == toSave.created) {
            toSave.created = now;
        }
        toSave.modified = now;
        try {
            Note saved = nsf.save(toSave);
            if (!conflict) {
                note.noteId = saved.noteId;
                baseModified = saved.modified;
                isNew = false;
            }
        } catch (IOException e) {
            throw Database.io(e);
        }
        return true;
    }

    private void changeStored(java.util.function.Consumer<Note> change) throws NotesException {
        if (isNew) {
            throw new NotesException(Errors.FOLDER, "The document has not been saved");
        }
        String unid = note.unid;
        try {
            nsf().change(d -> {
                Note n = d.noteMap().get(unid);
                if (null == n) {
                    throw new IOException("document " + unid + " is not in the database");
                }
                change.accept(n);
            });
        } catch (IOException e) {
            throw new NotesException(Errors.NOT_FOUND, e.getMessage(), e);
        }
        change.accept(note);
        Note stored = nsf().note(unid);
        if (null != stored) {
            baseModified = stored.modified;
        }
    }

    @Override
    public boolean remove(boolean force) throws NotesException {
        if (isNew) {
            // a document never saved has nothing stored to remove: it is just dropped
            return true;
        }
        if (note.stub) {
            return false;
        }
        checkAccess(true);
        boolean soft = nsf().softDeletes() && !note.softDeleted;
        long now = System.currentTimeMillis();
        changeStored(n -> {
            n.modified = Math.max(now, n.modified + 1);
            if (soft) {
                n.softDeleted = true;
            } else {
                makeStub(n);
            }
        });
        return true;
    }

    @Override
    public boolean removePermanently(boolean force) throws NotesException {
        if (isNew) {
            return true;
        }
        if (note.stub) {
            return false;
        }
        checkAccess(true);
        long now = System.currentTimeMillis();
        changeStored(n -> {
            n.modified = Math.max(now, n.modified + 1);
            makeStub(n);
        });
        return true;
    }

    private static void makeStub(Note n) {
        n.stub = true;
        n.softDeleted = false;
        n.items.clear();
        n.folders.clear();
        n.profileName = null;
        n.profileKey = null;
    }

    /** Takes the document out of the trash (@UndeleteDocument). */
    void undelete() throws NotesException {
        if (!note.softDeleted) {
            return;
        }
        long now = System.currentTimeMillis();
        changeStored(n -> {
            n.softDeleted = false;
            n.modified = Math.max(now, n.modified + 1);
        });
    }

    @Override
    public void putInFolder(String name) throws NotesException {
        putInFolder(name, true);
    }

    @Override
    public void putInFolder(String name, boolean createOnFail) throws NotesException {
        dominostub.data.ViewRule f = nsf().view(name);
        if (null == f) {
            if (!createOnFail) {
                throw new NotesException(Errors.FOLDER, "Folder " + name + " does not exist");
            }
            db.ensureFolder(name);
        } else if (!f.folder) {
            throw new NotesException(Errors.FOLDER, name + " is a view, not a folder");
        }
        String folder = (null == f) ? name : f.name;
        changeStored(n -> n.folders.add(folder));
    }

    @Override
    public void removeFromFolder(String name) throws NotesException {
        changeStored(n -> n.folders.removeIf(x -> x.equalsIgnoreCase(name)));
    }

    @Override
    public lotus.domino.Document copyToDatabase(lotus.domino.Database target) throws NotesException {
        Database t = (Database) target;
        Document copy = (Document) t.createDocument();
        for (MIMEEntity root : mime.values()) {
            writeMime(root);
        }
        for (NoteItem i : note.items) {
            copy.note.items.add(i.copy(i.name));
        }
        copy.note.unid = note.unid;
        copy.note.created = note.created;
        copy.save(true);
        return copy;
    }

    /** A reply: a new memo to the sender (and, for all, the other recipients) with "Re: " and the subject. */
    @Override
    public lotus.domino.Document createReplyMessage(boolean toall) throws NotesException {
        Document reply = (Document) db.createDocument();
        reply.replaceItemValue("Form", "Memo");
        String subject = getItemValueString("Subject");
        reply.replaceItemValue("Subject", subject.toLowerCase(Locale.ENGLISH).startsWith("re:") ? subject : "Re: " + subject);
        Vector<Object> to = new Vector<Object>();
        String from = getItemValueString("From");
        if (!from.isEmpty()) {
            to.add(from);
        }
        if (toall) {
            String me = session().user();
            for (Object o : getItemValue("SendTo")) {
                if (!o.toString().equalsIgnoreCase(me) && !to.contains(o)) {
                    to.add(o);
                }
            }
            Vector<?> cc = getItemValue("CopyTo");
            if (!cc.isEmpty()) {
                reply.replaceItemValue("CopyTo", cc);
            }
        }
        reply.replaceItemValue("SendTo", to);
        reply.replaceItemValue("In_Reply_To", note.unid);
        reply.makeResponse(this);
        return reply;
    }

    /** The document as DXL: items with text/number/datetime values (lists for several values). */
    @Override
    public String generateXML() throws NotesException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='utf-8'?>\n");
        sb.append("<document form='").append(xml(note.form())).append("'>\n<noteinfo noteid='").append(note.noteIdHex().toLowerCase(Locale.ENGLISH))
                .append("' unid='").append(note.unid).append("'/>\n");
        for (NoteItem i : note.items) {
            sb.append("<item name='").append(xml(i.name)).append("'>");
            String one = "NUMBERS".equals(i.type) ? "number" : "DATETIMES".equals(i.type) ? "datetime" : "text";
            List<Object> values = new ArrayList<Object>(i.values);
            if ("RICHTEXT".equals(i.type) || "MIME_PART".equals(i.type)) {
                values.clear();
                values.add(textOf(i));
            }
            if (values.size() > 1) {
                sb.append('<').append(one).append("list>");
            }
            for (Object v : values) {
                String text = (v instanceof Double) ? Values.formatNumber((Double) v) : (v instanceof Stamp) ? ((Stamp) v).format() : v.toString();
                sb.append('<').append(one).append('>').append(xml(text)).append("</").append(one).append('>');
            }
            if (values.size() > 1) {
                sb.append("</").append(one).append("list>");
            }
            sb.append("</item>\n");
        }
        sb.append("</document>\n");
        return sb.toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&apos;").replace("\"", "&quot;");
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
        return "Document[" + note.unid + " " + note.noteIdHex() + " in " + db + "]";
    }
}
