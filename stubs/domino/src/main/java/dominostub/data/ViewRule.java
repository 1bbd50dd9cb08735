/*
 * Stand-in for the Domino server's data store: a view of a database as a plain rule. A view
 * shows the live documents (not profiles, not deleted) whose Form is one of its forms (no form:
 * every document) and is sorted by its key columns; each key column is one item or several items
 * joined by '+' (all their values are keys of that column, each value an entry of its own).
 * A view may also have conditions, all of which a document must meet: "Item" (the item is
 * there), "!Item" (it is not), "Item=value" (one of its values is that, ignoring case),
 * "Item!=value" (none is); the condition "trash" selects the soft-deleted documents instead of
 * the live ones.
 */
package dominostub.data;

import java.util.ArrayList;
import java.util.List;

public final class ViewRule {

    public String name;
    public final List<String> forms = new ArrayList<String>();
    /** Key columns in sort order; each column lists the items whose values it shows. */
    public final List<List<String>> keys = new ArrayList<List<String>>();
    /** Number of columns (the key columns and any added by View.createColumn). */
    public int columns;
    /** Conditions ("Item", "!Item", "Item=value", "Item!=value", "trash"). */
    public final List<String> where = new ArrayList<String>();
    /** A folder holds the documents put into it, not those a rule selects. */
    public boolean folder;
    public String unid;
    /** When a folder was last renamed (milliseconds; 0 when never). */
    public long modified;

    public boolean selects(Note n) {
        boolean trash = false;
        for (String w : where) {
            trash |= "trash".equalsIgnoreCase(w.trim());
        }
        if (n.stub || n.softDeleted != trash || n.isProfile()) {
            return false;
        }
        for (String w : where) {
            if (!meets(n, w.trim())) {
                return false;
            }
        }
        if (folder) {
            for (String f : n.folders) {
                if (f.equalsIgnoreCase(name)) {
                    return true;
                }
            }
            return false;
        }
        if (forms.isEmpty()) {
            return true;
        }
        String form = n.form();
        for (String f : forms) {
            if (f.equalsIgnoreCase(form)) {
                return true;
            }
        }
        return false;
    }

    private static boolean meets(Note n, String condition) {
        if (condition.isEmpty() || "trash".equalsIgnoreCase(condition)) {
            return true;
        }
        int ne = condition.indexOf("!=");
        int eq = condition.indexOf('=');
        if (ne > 0) {
            return !hasValue(n, condition.substring(0, ne).trim(), condition.substring(ne + 2).trim());
        }
        if (eq > 0) {
            return hasValue(n, condition.substring(0, eq).trim(), condition.substring(eq + 1).trim());
        }
        if (condition.startsWith("!")) {
            return null == n.item(condition.substring(1).trim());
        }
        return null != n.item(condition);
    }

    private static boolean hasValue(Note n, String item, String value) {
        for (NoteItem i : n.items) {
            if (i.name.equalsIgnoreCase(item)) {
                for (Object v : i.values) {
                    String text = (v instanceof Double) ? Values.formatNumber((Double) v) : v.toString();
                    if (text.equalsIgnoreCase(value)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
