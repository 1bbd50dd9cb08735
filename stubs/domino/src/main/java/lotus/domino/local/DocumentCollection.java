/*
 * Stand-in for the Domino server's Java API: lotus.domino.DocumentCollection, an ordered set of
 * documents of one database, kept as their universal ids; each document is read from the
 * database when it is reached (one no longer there is passed over).
 */
package lotus.domino.local;

import dominostub.data.Note;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class DocumentCollection implements lotus.domino.DocumentCollection {

    private final Database db;
    private final List<String> unids = new ArrayList<String>();
    private int position = -1;

    DocumentCollection(Database db, List<Note> notes) {
        this.db = db;
        for (Note n : notes) {
            if (!unids.contains(n.unid)) {
                unids.add(n.unid);
            }
        }
    }

    private Document at(int from) throws NotesException {
        for (int i = from; i < unids.size(); i++) {
            Note n = db.nsf().note(unids.get(i));
            if (null != n && !n.stub) {
                position = i;
                return db.wrap(n);
            }
        }
        position = unids.size();
        return null;
    }

    @Override
    public void addDocument(lotus.domino.Document doc) throws NotesException {
        String unid = doc.getUniversalID();
        if (!unids.contains(unid)) {
            unids.add(unid);
        }
    }

    @Override
    public void deleteDocument(lotus.domino.Document doc) throws NotesException {
        int i = unids.indexOf(doc.getUniversalID());
        if (i >= 0) {
            unids.remove(i);
            if (i <= position) {
                position--;
            }
        }
    }

    @Override
    public int getCount() throws NotesException {
        return unids.size();
    }

    @Override
    public lotus.domino.Document getFirstDocument() throws NotesException {
        return at(0);
    }

    @Override
    public lotus.domino.Document getNextDocument() throws NotesException {
        return at(position + 1);
    }

    @Override
    public lotus.domino.Document getNextDocument(lotus.domino.Document doc) throws NotesException {
        int i = unids.indexOf(doc.getUniversalID());
        return at(i < 0 ? unids.size() : i + 1);
    }

    /** Removes every document of the collection from the database. */
    @Override
    public void removeAll(boolean force) throws NotesException {
        for (String unid : new ArrayList<String>(unids)) {
            Note n = db.nsf().note(unid);
            if (null != n && !n.stub) {
                db.wrap(n).remove(force);
            }
        }
        unids.clear();
        position = -1;
    }

    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
