/*
 * Stand-in for the Domino server's Java API: lotus.domino.ACLEntry, one entry of an ACL copy
 * (changes count once the ACL is saved). The user type follows the person/server/group flags.
 */
package lotus.domino.local;

import dominostub.data.AclRow;

import java.util.Vector;

import lotus.domino.NotesException;

class ACLEntry implements lotus.domino.ACLEntry {

    private final AclRow row;

    ACLEntry(AclRow row) {
        this.row = row;
    }

    private boolean isGroup() {
        return row.type == TYPE_MIXED_GROUP || row.type == TYPE_PERSON_GROUP || row.type == TYPE_SERVER_GROUP;
    }

    private boolean isPerson() {
        return row.type == TYPE_PERSON || row.type == TYPE_PERSON_GROUP;
    }

    private boolean isServer() {
        return row.type == TYPE_SERVER || row.type == TYPE_SERVER_GROUP;
    }

    private void setKind(boolean person, boolean server, boolean group) {
        if (group) {
            row.type = person ? TYPE_PERSON_GROUP : server ? TYPE_SERVER_GROUP : TYPE_MIXED_GROUP;
        } else {
            row.type = person ? TYPE_PERSON : server ? TYPE_SERVER : TYPE_UNSPECIFIED;
        }
    }

    @Override
    public void enableRole(String name) throws NotesException {
        String role = name.startsWith("[") ? name : "[" + name + "]";
        if (!row.roles.contains(role)) {
            row.roles.add(role);
        }
    }

    @Override
    public int getLevel() throws NotesException {
        return row.level;
    }

    @Override
    public void setLevel(int level) throws NotesException {
        if (level < ACL.LEVEL_NOACCESS || level > ACL.LEVEL_MANAGER) {
            throw new NotesException(Errors.BAD_VALUE, "Invalid access level " + level);
        }
        row.level = level;
    }

    @Override
    public String getName() throws NotesException {
        return row.name;
    }

    @Override
    public lotus.domino.Name getNameObject() throws NotesException {
        return new Name(row.name);
    }

    @Override
    public int getUserType() throws NotesException {
        return row.type;
    }

    @Override
    public void setUserType(int type) throws NotesException {
        if (type < TYPE_UNSPECIFIED || type > TYPE_SERVER_GROUP) {
            throw new NotesException(Errors.BAD_VALUE, "Invalid user type " + type);
        }
        row.type = type;
    }

    @Override
    public void setCanDeleteDocuments(boolean flag) throws NotesException {
        row.flags = flag ? (row.flags | 0x2) : (row.flags & ~0x2);
    }

    @Override
    public void setCanReplicateOrCopyDocuments(boolean flag) throws NotesException {
        row.flags = flag ? (row.flags | 0x100) : (row.flags & ~0x100);
    }

    @Override
    public void setGroup(boolean flag) throws NotesException {
        setKind(isPerson(), isServer(), flag);
    }

    @Override
    public void setPerson(boolean flag) throws NotesException {
        setKind(flag, !flag && isServer(), isGroup());
    }

    @Override
    public void setServer(boolean flag) throws NotesException {
        setKind(!flag && isPerson(), flag, isGroup());
    }

    /**
     * As with the ACL, recycle does nothing in this stub, unlike Domino, where later calls on a
     * recycled entry throw.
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
