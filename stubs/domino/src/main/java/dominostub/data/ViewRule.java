/*
 * Stand-in for the Domino server's data store: a view of a database as a plain rule. A view
 * shows the live documents (not profiles, not deleted) whose Form is one of its forms (no form:
 * every document) and is sorted by its key columns; each key column is one item or several items
 * joined by '+' (all their values are keys of that column, each value an entry of its own).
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
    /** A folder holds the documents put into it, not those a rule selects. */
    public boolean folder;
    public String unid;

    public boolean selects(Note n) {
        if (n.stub || n.softDeleted || n.isProfile()) {
            return false;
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
}
