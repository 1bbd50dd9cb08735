/*
 * Stand-in for the Domino server's lookups in its directory (names.nsf): the Person document a
 * user signs in with, a server's Server document, and a name's names list (the name, its wildcard
 * forms and the groups that hold it). Reads the documents of names.nsf (forms Person, Server,
 * Group) from the data store (dominostub.data.Nsf); names are read by lotus.domino.Name.
 */
package dominostub.server;

import dominostub.data.NotesIni;
import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lotus.domino.Name;
import lotus.domino.NotesException;
import lotus.domino.NotesFactory;
import lotus.domino.Session;

public final class DirectoryLookup {
    /** NotesException id: the directory or an entry in it is missing. */
    public static final int ERR_NOT_FOUND = 4700;

    private final Session session;
    private final Nsf names;

    public DirectoryLookup() throws NotesException {
        session = NotesFactory.createSession();
        names = Nsf.of("names.nsf");
        if (!names.exists()) {
            throw new NotesException(ERR_NOT_FOUND, "The directory names.nsf does not exist");
        }
    }

    public Session getSession() {
        return session;
    }

    /** The name in canonical form (CN=.../O=...), or as given when flat. */
    public String canonical(String name) throws NotesException {
        return session.createName(name).getCanonical();
    }

    private boolean sameName(String a, String b) throws NotesException {
        return canonical(a.trim()).equalsIgnoreCase(canonical(b.trim()));
    }

    private List<Note> documents(String form) {
        return names.select(n -> !n.stub && !n.softDeleted && !n.isProfile() && form.equalsIgnoreCase(n.form()));
    }

    /** The values of an item as text, blank ones left out. */
    public static List<String> values(Note doc, String item) {
        List<String> found = new ArrayList<String>();
        NoteItem i = doc.item(item);
        if (null != i) {
            for (Object o : i.values) {
                if ((null != o) && !o.toString().trim().isEmpty()) {
                    found.add(o.toString().trim());
                }
            }
        }
        return found;
    }

    /**
     * The Person document a user signs in with: the login name matches one of its FullName values
     * (in any form: canonical, abbreviated, common name), a ShortName or its InternetAddress.
     */
    public Note findPerson(String login) throws NotesException {
        String wanted = login.trim();
        for (Note person : documents("Person")) {
            for (String fullName : values(person, "FullName")) {
                Name n = session.createName(fullName);
                if (wanted.equalsIgnoreCase(n.getCanonical()) || wanted.equalsIgnoreCase(n.getAbbreviated())
                        || wanted.equalsIgnoreCase(n.getCommon())) {
                    return person;
                }
            }
            for (String shortName : values(person, "ShortName")) {
                if (wanted.equalsIgnoreCase(shortName)) {
                    return person;
                }
            }
            if (wanted.equalsIgnoreCase(person.text("InternetAddress"))) {
                return person;
            }
        }
        return null;
    }

    /** The Server document of the named server (null: this server). */
    public Note findServer(String serverName) throws NotesException {
        String wanted = (null == serverName || serverName.isEmpty()) ? NotesIni.get("ServerName") : serverName;
        for (Note server : documents("Server")) {
            if (sameName(wanted, server.text("ServerName"))) {
                return server;
            }
        }
        throw new NotesException(ERR_NOT_FOUND, "No Server document for " + wanted + " in names.nsf");
    }

    /** Whether the name is this server (null or empty: yes). */
    public boolean isLocalServer(String serverName) throws NotesException {
        return (null == serverName) || serverName.isEmpty() || sameName(serverName, NotesIni.get("ServerName"));
    }

    /**
     * The names list of a name: its canonical form, its wildcard forms (*&#47;OU=.../O=..., *) and
     * every group that holds one of them, directly or through another group.
     */
    public List<String> namesList(String name) throws NotesException {
        Set<String> list = new LinkedHashSet<String>();
        String c = canonical(name);
        list.add(c);
        int slash = c.indexOf('/');
        while (slash > 0) {
            list.add("*" + c.substring(slash));
            slash = c.indexOf('/', slash + 1);
        }
        list.add("*");

        Set<String> lower = new LinkedHashSet<String>();
        for (String entry : list) {
            lower.add(entry.toLowerCase(Locale.ENGLISH));
        }
        List<Note> groups = documents("Group");
        boolean added = true;
        while (added) {
            added = false;
            for (Note group : groups) {
                String groupName = group.text("ListName").trim();
                if (groupName.isEmpty() || lower.contains(canonical(groupName).toLowerCase(Locale.ENGLISH))) {
                    continue;
                }
                for (String member : values(group, "Members")) {
                    if (lower.contains(canonical(member).toLowerCase(Locale.ENGLISH))) {
                        list.add(groupName);
                        lower.add(canonical(groupName).toLowerCase(Locale.ENGLISH));
                        added = true;
                        break;
                    }
                }
            }
        }
        return new ArrayList<String>(list);
    }

    /** Whether one of the names in the item of the document is in the names list. */
    public boolean listed(Note doc, String item, List<String> namesList) throws NotesException {
        Set<String> lower = new LinkedHashSet<String>();
        for (String entry : namesList) {
            lower.add(canonical(entry).toLowerCase(Locale.ENGLISH));
        }
        for (String entry : values(doc, item)) {
            if (lower.contains(canonical(entry).toLowerCase(Locale.ENGLISH))) {
                return true;
            }
        }
        return false;
    }
}
