/*
 * Stand-in for the Domino server's data store: one note (document) of a database: its universal
 * id, note id, created/modified times, response parent, profile name and key, folders, state
 * (live, soft-deleted into the trash, or a deletion stub) and its items in order.
 */
package dominostub.data;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class Note {

    public String unid;
    public int noteId;
    public long created;
    public long modified;
    public String parentUnid;
    public String profileName;
    public String profileKey;
    public final Set<String> folders = new LinkedHashSet<String>();
    /** Soft-deleted: in the trash, can be restored (@UndeleteDocument). */
    public boolean softDeleted;
    /** A deletion stub: the document was removed; only its ids and times are kept. */
    public boolean stub;
    public final List<NoteItem> items = new ArrayList<NoteItem>();

    public Note copy() {
        Note c = new Note();
        c.unid = unid;
        c.noteId = noteId;
        c.created = created;
        c.modified = modified;
        c.parentUnid = parentUnid;
        c.profileName = profileName;
        c.profileKey = profileKey;
        c.folders.addAll(folders);
        c.softDeleted = softDeleted;
        c.stub = stub;
        for (NoteItem i : items) {
            c.items.add(i.copy(i.name));
        }
        return c;
    }

    /** The first item of that name (names are case-insensitive), or null. */
    public NoteItem item(String name) {
        for (NoteItem i : items) {
            if (i.name.equalsIgnoreCase(name)) {
                return i;
            }
        }
        return null;
    }

    /** Removes every item of that name. */
    public void removeItems(String name) {
        items.removeIf(i -> i.name.equalsIgnoreCase(name));
    }

    /** The first value of an item as text ("" when the item is missing or empty). */
    public String text(String name) {
        NoteItem i = item(name);
        if (null == i || i.values.isEmpty()) {
            return "";
        }
        Object v = i.values.get(0);
        return (v instanceof Double) ? Values.formatNumber((Double) v) : v.toString();
    }

    public String form() {
        return text("Form");
    }

    public boolean isProfile() {
        return null != profileName;
    }

    /** The note id as Domino shows it: hexadecimal, upper case. */
    public String noteIdHex() {
        return Integer.toHexString(noteId).toUpperCase(Locale.ENGLISH);
    }
}
