/*
 * Stand-in for the Domino server's Java API: lotus.domino.View over a view rule of the database
 * file (dominostub.data.ViewRule): the documents the rule selects, one entry per value of the
 * first key column, sorted by the key columns (text ignoring case, numbers and times by value).
 * Keys match an entry's first column (a Vector of keys matches the columns in order): whole
 * value when exact, else the beginning of it, ignoring case. A view made by createView takes a
 * selection formula of the forms SELECT @All and SELECT Form = "A" | Form = "B"; its design is
 * written to the database file on each change.
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Stamp;
import dominostub.data.Values;
import dominostub.data.ViewRule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.NotesException;

class View implements lotus.domino.View {

    private static final Pattern FORM_TERM = Pattern.compile("(?i)\\s*form\\s*=\\s*\"([^\"]*)\"\\s*");

    private final Database db;
    private final ViewRule rule;
    private List<Row> cached;
    private long cachedGeneration = -1;

    View(Database db, ViewRule rule) {
        this.db = db;
        this.rule = rule;
    }

    /** One row: the note and its column values. */
    private static final class Row {
        final Note note;
        final List<List<Object>> columns = new ArrayList<List<Object>>();

        Row(Note note) {
            this.note = note;
        }
    }

    private static List<Object> columnValues(Note n, List<String> items) {
        List<Object> values = new ArrayList<Object>();
        for (String item : items) {
            NoteItem i = n.item(item);
            if (null != i) {
                values.addAll(i.values);
            }
        }
        return values;
    }

    private static int compare(Object a, Object b) {
        if (null == a || null == b) {
            return (null == a ? 0 : 1) - (null == b ? 0 : 1);
        }
        if (a instanceof Double && b instanceof Double) {
            return Double.compare((Double) a, (Double) b);
        }
        if (a instanceof Stamp && b instanceof Stamp) {
            return Long.compare(((Stamp) a).millis, ((Stamp) b).millis);
        }
        return text(a).compareToIgnoreCase(text(b));
    }

    private static String text(Object o) {
        return (o instanceof Double) ? Values.formatNumber((Double) o) : (o instanceof Stamp) ? ((Stamp) o).format() : String.valueOf(o);
    }

    /** The rows, made again only when the database changed since they were made. */
    private List<Row> rows() throws NotesException {
        long generation = db.nsf().generation();
        if (null == cached || generation != cachedGeneration) {
            cached = makeRows();
            cachedGeneration = generation;
        }
        return cached;
    }

    private List<Row> makeRows() throws NotesException {
        List<Note> notes = db.nsf().select(rule::selects);
        List<Row> rows = new ArrayList<Row>();
        for (Note n : notes) {
            if (rule.keys.isEmpty()) {
                rows.add(new Row(n));
                continue;
            }
            List<Object> first = columnValues(n, rule.keys.get(0));
            if (first.isEmpty()) {
                first.add("");
            }
            for (Object v : first) {
                Row r = new Row(n);
                r.columns.add(Collections.singletonList(v));
                for (int c = 1; c < rule.keys.size(); c++) {
                    r.columns.add(columnValues(n, rule.keys.get(c)));
                }
                rows.add(r);
            }
        }
        if (!rule.keys.isEmpty()) {
            rows.sort((x, y) -> {
                for (int c = 0; c < x.columns.size(); c++) {
                    List<Object> a = x.columns.get(c);
                    List<Object> b = y.columns.get(c);
                    int d = compare(a.isEmpty() ? null : a.get(0), b.isEmpty() ? null : b.get(0));
                    if (0 != d) {
                        return d;
                    }
                }
                return 0;
            });
        }
        return rows;
    }

    private static boolean matches(Object key, Object value, boolean exact) {
        if (key instanceof Number && value instanceof Double) {
            return ((Number) key).doubleValue() == (Double) value;
        }
        if (key instanceof DateTime && value instanceof Stamp) {
            return ((DateTime) key).stamp().millis == ((Stamp) value).millis;
        }
        String k = (key instanceof Number) ? Values.formatNumber(((Number) key).doubleValue()) : String.valueOf(key);
        String v = text(value);
        return exact ? v.equalsIgnoreCase(k) : v.toLowerCase(Locale.ENGLISH).startsWith(k.toLowerCase(Locale.ENGLISH));
    }

    private boolean rowMatches(Row r, Object key, boolean exact) {
        List<?> keys = (key instanceof List) ? (List<?>) key : Collections.singletonList(key);
        if (keys.isEmpty() || keys.size() > r.columns.size()) {
            return false;
        }
        for (int c = 0; c < keys.size(); c++) {
            boolean hit = false;
            for (Object v : r.columns.get(c)) {
                if (matches(keys.get(c), v, exact)) {
                    hit = true;
                    break;
                }
            }
            if (!hit) {
                return false;
            }
        }
        return true;
    }

    private List<Note> byKey(Object key, boolean exact) throws NotesException {
        Set<String> seen = new LinkedHashSet<String>();
        List<Note> found = new ArrayList<Note>();
        for (Row r : rows()) {
            if (rowMatches(r, key, exact) && seen.add(r.note.unid)) {
                found.add(r.note);
            }
        }
        return found;
    }

    private List<Note> documents() throws NotesException {
        Set<String> seen = new LinkedHashSet<String>();
        List<Note> l = new ArrayList<Note>();
        for (Row r : rows()) {
            if (seen.add(r.note.unid)) {
                l.add(r.note);
            }
        }
        return l;
    }

    @Override
    public lotus.domino.Document getDocumentByKey(Object key) throws NotesException {
        return getDocumentByKey(key, false);
    }

    @Override
    public lotus.domino.Document getDocumentByKey(Object key, boolean exact) throws NotesException {
        List<Note> l = byKey(key, exact);
        return l.isEmpty() ? null : db.wrap(l.get(0));
    }

    @Override
    public lotus.domino.DocumentCollection getAllDocumentsByKey(Object key) throws NotesException {
        return getAllDocumentsByKey(key, false);
    }

    @Override
    public lotus.domino.DocumentCollection getAllDocumentsByKey(Object key, boolean exact) throws NotesException {
        return new DocumentCollection(db, byKey(key, exact));
    }

    @Override
    public lotus.domino.ViewEntryCollection getAllEntries() throws NotesException {
        List<ViewEntry> entries = new ArrayList<ViewEntry>();
        for (Row r : rows()) {
            entries.add(new ViewEntry(db.wrap(r.note)));
        }
        return new ViewEntryCollection(entries);
    }

    @Override
    public int getEntryCount() throws NotesException {
        return rows().size();
    }

    @Override
    public lotus.domino.Document getFirstDocument() throws NotesException {
        List<Note> l = documents();
        return l.isEmpty() ? null : db.wrap(l.get(0));
    }

    @Override
    public lotus.domino.Document getNextDocument(lotus.domino.Document doc) throws NotesException {
        List<Note> l = documents();
        String unid = doc.getUniversalID();
        for (int i = 0; i < l.size(); i++) {
            if (l.get(i).unid.equalsIgnoreCase(unid)) {
                return (i + 1 < l.size()) ? db.wrap(l.get(i + 1)) : null;
            }
        }
        return null;
    }

    @Override
    public int getColumnCount() throws NotesException {
        return rule.columns;
    }

    @Override
    public String getName() throws NotesException {
        return rule.name;
    }

    @Override
    public String getUniversalID() throws NotesException {
        return (null != rule.unid) ? rule.unid : dominostub.data.Nsf.viewUnid(rule.name);
    }

    /** Writes the view's design to the database file, in place of the view named oldName. */
    void store(String oldName) throws NotesException {
        cached = null;
        ViewRule copy = new ViewRule();
        copy.name = rule.name;
        copy.forms.addAll(rule.forms);
        copy.keys.addAll(rule.keys);
        copy.columns = rule.columns;
        copy.where.addAll(rule.where);
        copy.folder = rule.folder;
        copy.unid = dominostub.data.Nsf.viewUnid(rule.name);
        try {
            db.nsf().change(d -> {
                String replaced = (null == oldName) ? copy.name : oldName;
                d.viewRules().removeIf(v -> v.name.equalsIgnoreCase(replaced));
                d.viewRules().add(copy);
            });
        } catch (IOException e) {
            throw Database.io(e);
        }
    }

    /**
     * Unlike Domino, which adds a column with this title and formula at the given position in the
     * view's design, only the column count grows here. The title, formula and position live only
     * in the returned ViewColumn and are never written to the design.
     */
    @Override
    public lotus.domino.ViewColumn createColumn(int position, String title, String formula) throws NotesException {
        rule.columns++;
        store(null);
        return new ViewColumn(position, title, formula);
    }

    @Override
    public void setName(String name) throws NotesException {
        String old = rule.name;
        rule.name = name;
        store(old);
    }

    @Override
    public void setSelectionFormula(String formula) throws NotesException {
        String f = formula.trim();
        if (f.toUpperCase(Locale.ENGLISH).startsWith("SELECT")) {
            f = f.substring(6).trim();
        }
        List<String> forms = new ArrayList<String>();
        if (!"@All".equalsIgnoreCase(f)) {
            for (String term : f.split("\\|")) {
                Matcher m = FORM_TERM.matcher(term);
                if (!m.matches()) {
                    throw new NotesException(Errors.FORMULA, "Selection formula not supported by this server: " + formula);
                }
                forms.add(m.group(1));
            }
        }
        rule.forms.clear();
        rule.forms.addAll(forms);
        store(null);
    }

    /**
     * Unlike Domino, where recycle frees the native view and it must not be used afterwards, the
     * body here is empty, so lookups keep working.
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
        return "View[" + rule.name + "]";
    }
}
