/*
 * Stand-in for the Domino server's Java API: the design note of a folder, as getDocumentByUNID
 * gives it for a folder's universal id. Its $TITLE and $Name hold the folder name; saving it with
 * another $TITLE renames the folder (its universal id stays), removing it deletes the folder (the
 * documents that were in it stay in the database).
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.ViewRule;

import java.io.IOException;

import lotus.domino.NotesException;

final class FolderDocument extends Document {

    private final Database db;
    private final String unid;

    FolderDocument(Database db, ViewRule folder) {
        super(db, note(folder), false);
        this.db = db;
        this.unid = folder.unid;
    }

    private static Note note(ViewRule folder) {
        Note n = new Note();
        n.unid = folder.unid;
        n.created = System.currentTimeMillis();
        n.modified = n.created;
        for (String name : new String[] { "$TITLE", "$Name" }) {
            NoteItem i = new NoteItem(name, "TEXT");
            i.values.add(folder.name);
            n.items.add(i);
        }
        return n;
    }

    @Override
    public boolean save(boolean force, boolean makeresponse) throws NotesException {
        String to = getItemValueString("$TITLE").trim();
        change((d, from) -> {
            for (ViewRule v : d.viewRules()) {
                if (v.folder && unid.equalsIgnoreCase(v.unid)) {
                    v.name = to;
                }
            }
            for (Note n : d.noteMap().values()) {
                if (n.folders.removeIf(f -> f.equalsIgnoreCase(from))) {
                    n.folders.add(to);
                }
            }
        });
        return true;
    }

    @Override
    public boolean remove(boolean force) throws NotesException {
        change((d, from) -> {
            d.viewRules().removeIf(v -> v.folder && unid.equalsIgnoreCase(v.unid));
            for (Note n : d.noteMap().values()) {
                n.folders.removeIf(f -> f.equalsIgnoreCase(from));
            }
        });
        return true;
    }

    @Override
    public boolean removePermanently(boolean force) throws NotesException {
        return remove(force);
    }

    private interface FolderChange {
        void apply(dominostub.data.Nsf d, String name) throws IOException;
    }

    private void change(FolderChange change) throws NotesException {
        try {
            db.nsf().change(d -> {
                for (ViewRule v : d.viewRules()) {
                    if (v.folder && unid.equalsIgnoreCase(v.unid)) {
                        change.apply(d, v.name);
                        return;
                    }
                }
                throw new IOException("folder " + unid + " is not in the database");
            });
        } catch (IOException e) {
            throw new NotesException(Errors.NOT_FOUND, e.getMessage(), e);
        }
    }
}
