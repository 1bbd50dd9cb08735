/*
 * Stand-in for the Domino server's Java API: lotus.domino.ACL, a copy of a database's access
 * control list (dominostub.data.AclRow); save() writes it back to the database file.
 */
package lotus.domino.local;

import dominostub.data.AclRow;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import lotus.domino.NotesException;

class ACL implements lotus.domino.ACL {

    private final Database db;
    private final List<AclRow> rows;
    private int internetLevel;
    private int position = -1;

    ACL(Database db) throws NotesException {
        this.db = db;
        this.rows = db.nsf().acl();
        this.internetLevel = db.nsf().internetLevel();
    }

    @Override
    public lotus.domino.ACLEntry getEntry(String name) throws NotesException {
        String canonical = new Name(name).getCanonical();
        for (AclRow r : rows) {
            if (new Name(r.name).getCanonical().equalsIgnoreCase(canonical)) {
                return new ACLEntry(r);
            }
        }
        return null;
    }

    @Override
    public lotus.domino.ACLEntry getFirstEntry() throws NotesException {
        position = 0;
        return rows.isEmpty() ? null : new ACLEntry(rows.get(0));
    }

    @Override
    public lotus.domino.ACLEntry getNextEntry() throws NotesException {
        position++;
        return (position < rows.size()) ? new ACLEntry(rows.get(position)) : null;
    }

    @Override
    public int getInternetLevel() throws NotesException {
        return internetLevel;
    }

    @Override
    public lotus.domino.ACLEntry createACLEntry(String name, int level) throws NotesException {
        if (null != getEntry(name)) {
            throw new NotesException(Errors.BAD_VALUE, "The ACL already has an entry for " + name);
        }
        AclRow r = new AclRow();
        r.name = name;
        r.level = level;
        rows.add(r);
        return new ACLEntry(r);
    }

    @Override
    public void save() throws NotesException {
        try {
            db.nsf().change(d -> {
                d.aclRows().clear();
                for (AclRow r : rows) {
                    d.aclRows().add(r.copy());
                }
                d.setInternetLevel(internetLevel);
            });
        } catch (IOException e) {
            throw Database.io(e);
        }
    }

    /**
     * Domino's recycle frees the back-end object, and later calls on that object throw; here the
     * body is empty, so the object keeps working after recycle.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }
}
