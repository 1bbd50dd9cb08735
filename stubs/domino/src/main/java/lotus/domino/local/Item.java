/*
 * Stand-in for the Domino server's Java API: the local implementation of lotus.domino.Item, one
 * item of a document's working copy (dominostub.data.NoteItem). Once the item is removed from
 * its document (removeItem, replaceItemValue) using it fails with error 4376, as in Domino.
 */
package lotus.domino.local;

import dominostub.data.NoteItem;
import dominostub.data.Stamp;

import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

/**
 * Exposes one NoteItem through the lotus.domino.Item interface. Each value, type and flag method
 * first goes through data(), which looks for that same NoteItem object, by identity, in the owning
 * document's item list and throws REMOVED once it is gone. Type names become the interface's
 * constants through the parallel TYPES and TYPE_NUMBERS arrays, and a name not in them gives
 * UNKNOWN.
 */
class Item implements lotus.domino.Item {

    private static final String[] TYPES = { "UNKNOWN", "TEXT", "NUMBERS", "DATETIMES", "NAMES", "READERS", "AUTHORS", "RICHTEXT",
            "MIME_PART", "ATTACHMENT", "EMBEDDEDOBJECT", "NOTELINKS", "NOTEREFS", "OTHEROBJECT", "ERRORITEM", "UNAVAILABLE", "FORMULA",
            "HTML", "ICON", "LOTUSSCRIPT", "ACTIONCD", "ASSISTANTINFO", "COLLATION", "QUERYCD", "RFC822TEXT", "SIGNATURE", "USERDATA",
            "USERID", "VIEWMAPDATA", "VIEWMAPLAYOUT" };
    private static final int[] TYPE_NUMBERS = { UNKNOWN, TEXT, NUMBERS, DATETIMES, NAMES, READERS, AUTHORS, RICHTEXT,
            MIME_PART, ATTACHMENT, EMBEDDEDOBJECT, NOTELINKS, NOTEREFS, OTHEROBJECT, ERRORITEM, UNAVAILABLE, FORMULA,
            HTML, ICON, LOTUSSCRIPT, ACTIONCD, ASSISTANTINFO, COLLATION, QUERYCD, RFC822TEXT, SIGNATURE, USERDATA,
            USERID, VIEWMAPDATA, VIEWMAPLAYOUT };

    final Document doc;
    private final NoteItem item;

    Item(Document doc, NoteItem item) {
        this.doc = doc;
        this.item = item;
    }

    /** The item's data; fails once the item is no longer in its document. */
    NoteItem data() throws NotesException {
        for (NoteItem i : doc.note().items) {
            if (i == item) {
                return item;
            }
        }
        throw new NotesException(Errors.REMOVED, "Object has been removed or recycled: item " + item.name);
    }

    /** The type number (lotus.domino.Item constants) of a type name. */
    static int typeNumber(String name) {
        String n = name.toUpperCase(Locale.ENGLISH);
        for (int i = 0; i < TYPES.length; i++) {
            if (TYPES[i].equals(n)) {
                return TYPE_NUMBERS[i];
            }
        }
        return lotus.domino.Item.UNKNOWN;
    }

    @Override
    public String getName() throws NotesException {
        return data().name;
    }

    @Override
    public String getText() throws NotesException {
        return doc.textOf(data());
    }

    @Override
    public int getType() throws NotesException {
        NoteItem i = data();
        if ("MIME_PART".equals(i.type) && doc.session().convertsMime()) {
            return lotus.domino.Item.RICHTEXT;
        }
        return typeNumber(i.type);
    }

    @Override
    public int getValueInteger() throws NotesException {
        NoteItem i = data();
        if (i.values.isEmpty() || !(i.values.get(0) instanceof Double)) {
            return 0;
        }
        return (int) Math.round((Double) i.values.get(0));
    }

    /** The size of the values in bytes (text as UTF-8, numbers and times 8 bytes each). */
    @Override
    public int getValueLength() throws NotesException {
        int n = 0;
        for (Object v : data().values) {
            n += (v instanceof String) ? ((String) v).getBytes(java.nio.charset.StandardCharsets.UTF_8).length : 8;
        }
        return n;
    }

    @Override
    public String getValueString() throws NotesException {
        NoteItem i = data();
        if ("RICHTEXT".equals(i.type) || "MIME_PART".equals(i.type)) {
            return doc.textOf(i);
        }
        if (!i.isText() || i.values.isEmpty()) {
            return "";
        }
        return i.values.get(0).toString();
    }

    @Override
    public Vector getValues() throws NotesException {
        return doc.apiValues(data());
    }

    @Override
    public lotus.domino.DateTime getDateTimeValue() throws NotesException {
        NoteItem i = data();
        if (!"DATETIMES".equals(i.type) || i.values.isEmpty()) {
            return null;
        }
        return doc.session().dateTime((Stamp) i.values.get(0));
    }

    @Override
    public Vector getValueDateTimeArray() throws NotesException {
        Vector<Object> v = new Vector<Object>();
        NoteItem i = data();
        if ("DATETIMES".equals(i.type)) {
            for (Object o : i.values) {
                v.add(doc.session().dateTime((Stamp) o));
            }
        }
        return v;
    }

    @Override
    public boolean isAuthors() throws NotesException {
        return "AUTHORS".equals(data().type);
    }

    @Override
    public boolean isNames() throws NotesException {
        String t = data().type;
        return "NAMES".equals(t) || "READERS".equals(t) || "AUTHORS".equals(t);
    }

    @Override
    public boolean isReaders() throws NotesException {
        return "READERS".equals(data().type);
    }

    @Override
    public void setNames(boolean flag) throws NotesException {
        NoteItem i = data();
        if (flag && "TEXT".equals(i.type)) {
            i.type = "NAMES";
        } else if (!flag && "NAMES".equals(i.type)) {
            i.type = "TEXT";
        }
    }

    @Override
    public void setSummary(boolean flag) throws NotesException {
        data().summary = flag;
    }

    @Override
    public void setEncrypted(boolean flag) throws NotesException {
        data().encrypted = flag;
    }

    @Override
    public void remove() throws NotesException {
        NoteItem i = data();
        doc.note().items.remove(i);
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
        return "Item[" + item.name + "]";
    }
}
