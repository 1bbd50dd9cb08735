/*
 * Stand-in for the Domino server's Java API: the groups of the directory (names.nsf, documents
 * of form "Group": ListName, Members) that hold a name, directly, through a wildcard member
 * ("* /O=org") or through another group.
 */
package lotus.domino.local;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.NotesException;

final class Groups {

    private Groups() {
    }

    /** The names (upper case) of the groups that hold the name. */
    static Set<String> of(Session session, String canonicalName) throws NotesException {
        Set<String> found = new HashSet<String>();
        Nsf names = Nsf.of("names.nsf");
        if (!names.exists()) {
            return found;
        }
        List<Note> groups = names.select(n -> !n.stub && !n.softDeleted && "Group".equalsIgnoreCase(n.form()));
        Set<String> members = new HashSet<String>();
        members.add(canonicalName.toUpperCase(Locale.ENGLISH));
        boolean grew = true;
        while (grew) {
            grew = false;
            for (Note g : groups) {
                String listName = g.text("ListName").trim().toUpperCase(Locale.ENGLISH);
                if (listName.isEmpty() || found.contains(listName)) {
                    continue;
                }
                NoteItem m = g.item("Members");
                if (null == m) {
                    continue;
                }
                for (Object v : m.values) {
                    String member = new Name(v.toString().trim()).getCanonical().toUpperCase(Locale.ENGLISH);
                    boolean hit = members.contains(member);
                    if (!hit && (member.startsWith("*/") || member.startsWith("CN=*/"))) {
                        hit = canonicalName.toUpperCase(Locale.ENGLISH).endsWith(member.substring(member.indexOf('/')));
                    }
                    if (hit) {
                        found.add(listName);
                        members.add(listName);
                        grew = true;
                        break;
                    }
                }
            }
        }
        return found;
    }
}
