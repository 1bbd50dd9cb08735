/*
 * Stand-in for the native library travelerca (libtravelerca.so): its lookups in the Domino
 * directory: a user's Person document and mail file (jniLookupUser), the general name lookup over
 * the directory's name spaces (jniNameLookup), server names, the directory's file name, names
 * lists and Internet addresses.
 *
 * The directories are the databases notes.ini names in "Names" (default names.nsf) of this
 * server's data directory. Another server answers when its Server document names its data
 * directory (item DataDirectory: its databases are the files there); its directory cannot be
 * searched (the stand-in searches its own data directory only): a lookup there ends with
 * ERR_SERVER_NOT_RESPONDING.
 *
 * A name space is a view of the directory; when the directory has no view of that name, the
 * name spaces Domino's directories have are used: ($Users) (Person: FullName, ShortName,
 * InternetAddress, FirstName, LastName, AltFullName), ($Groups) (Group: ListName), ($MailGroups)
 * (mail and multi-purpose groups: ListName, InternetAddress), Mail-In Databases (Database:
 * FullName, InternetAddress), ($Servers) and ($ServersLookup) (Server: ServerName,
 * SMTPFullHostDomain, NetAddresses). A name matches a key in any of its forms (canonical,
 * abbreviated, common name, ignoring case). Lookup flags: NAME_LOOKUP_EXHAUSTIVE (0x20) searches
 * every name space, else the search stops at the first one with matches; 0x08 lets a name that
 * matches nothing exactly match the keys that start with it. A user's mail server and file come
 * from the Person items notes.ini names in NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILSERVER and
 * NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILFILE when he has them, else from MailServer and MailFile.
 */
package travelercastub;

import dominostub.data.DataDirectory;
import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.data.Stamp;
import dominostub.data.Values;
import dominostub.data.ViewRule;
import dominostub.server.DirectoryLookup;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import lotus.domino.NotesException;

public final class Directory {

    /** NAMELookup status: the lookup itself failed on the server. */
    static final int RC_LOOKUP_FAILED = 20;
    /** jniLookupUser results (NativeAccess.RC_VALUSER_*). */
    static final int RC_BADUSER = 8;
    static final int RC_AMBIGUSER = 12;
    static final int RC_MISSINGFIELDS = 32;
    static final int RC_ACCESS_DENIED = 36;

    static final int FLAG_PARTIAL = 0x0008;
    static final int FLAG_EXHAUSTIVE = 0x0020;

    /** SaaS items of a Person document (the virtualized directory's attributes). */
    static final String SAAS_CUSTOMER_ID = "ibm-ndSaaSCustomerID";
    static final String SAAS_PERSON_ID = "ibm-ndSaaSPersonID";
    static final String SAAS_SUBSCRIBER_STATE = "ibm-ndSaaSSubscriberState";
    static final String SAAS_OFFERING = "ibm-ndSaaSOfferingCapabilities";

    private static final String[][] NAME_SPACES = {
        { "($Users)", "Person", "FullName,ShortName,InternetAddress,FirstName,LastName,AltFullName" },
        { "($Groups)", "Group", "ListName" },
        { "($MailGroups)", "Group", "ListName,InternetAddress" },
        { "Mail-In Databases", "Database", "FullName,InternetAddress" },
        { "($Servers)", "Server", "ServerName" },
        { "($ServersLookup)", "Server", "ServerName,SMTPFullHostDomain,NetAddresses" },
    };

    private Directory() {
    }

    // ---- the directories ---------------------------------------------------------------------

    /** The directory databases of this server, the primary one first. */
    static List<Nsf> directories() {
        List<Nsf> dirs = new ArrayList<Nsf>();
        String names = Library.setting("Names");
        for (String n : (null == names ? "names" : names).split(",")) {
            String file = n.trim();
            if (file.isEmpty()) {
                continue;
            }
            if (!file.toLowerCase(Locale.ENGLISH).endsWith(".nsf")) {
                file += ".nsf";
            }
            Nsf db = Nsf.of(file);
            if (db.exists()) {
                dirs.add(db);
            }
        }
        return dirs;
    }

    /** Whether the server name is this server (null or empty: yes). */
    static boolean isLocal(String server) {
        if (null == server || server.trim().isEmpty()) {
            return true;
        }
        String own = Library.serverName();
        if (null == own) {
            own = dominostub.data.NotesIni.get("ServerName");
        }
        return Names.same(server, own) || server.trim().equalsIgnoreCase(Names.common(own));
    }

    /** The data directory of a server: this server's, or the one its Server document names (DataDirectory); null when none. */
    static File dataDirectory(String server) {
        if (isLocal(server)) {
            return DataDirectory.root();
        }
        Note doc = serverDocument(server);
        String dir = (null == doc) ? "" : doc.text("DataDirectory").trim();
        return dir.isEmpty() ? null : new File(dir);
    }

    /** The live documents of a form in the directories. */
    static List<Note> documents(String form) {
        List<Note> found = new ArrayList<Note>();
        for (Nsf dir : directories()) {
            found.addAll(dir.select(n -> !n.stub && !n.softDeleted && !n.isProfile() && form.equalsIgnoreCase(n.form())));
        }
        return found;
    }

    /** The text values of an item. */
    static List<String> values(Note doc, String item) {
        List<String> found = new ArrayList<String>();
        for (NoteItem i : doc.items) {
            if (i.name.equalsIgnoreCase(item)) {
                for (Object v : i.values) {
                    String t = text(v);
                    if (!t.isEmpty()) {
                        found.add(t);
                    }
                }
            }
        }
        return found;
    }

    static String text(Object v) {
        if (v instanceof Double) {
            return Values.formatNumber((Double) v);
        }
        if (v instanceof Stamp) {
            return ((Stamp) v).format();
        }
        return null == v ? "" : v.toString().trim();
    }

    /** The Person documents a user name (full name in any form, short name or Internet address) is. */
    static List<Note> persons(String userName, String customerId) {
        List<Note> found = new ArrayList<Note>();
        String wanted = userName.trim();
        for (Note p : documents("Person")) {
            if (null != customerId && !customerId.equalsIgnoreCase(p.text(SAAS_CUSTOMER_ID))) {
                continue;
            }
            boolean is = false;
            for (String fullName : values(p, "FullName")) {
                is |= Names.matches(wanted, fullName);
            }
            for (String shortName : values(p, "ShortName")) {
                is |= wanted.equalsIgnoreCase(shortName);
            }
            is |= wanted.equalsIgnoreCase(p.text("InternetAddress"));
            if (is) {
                found.add(p);
            }
        }
        return found;
    }

    /** The Person document of a user, or null when none or more than one is the name. */
    static Note person(String userName) {
        List<Note> found = persons(userName, null);
        return (1 == found.size()) ? found.get(0) : null;
    }

    // ---- user lookup -------------------------------------------------------------------------

    /**
     * Looks up a user for the product (NativeAccess.lookupUser): called with the user name, the
     * SaaS customer the user must belong to (null: any), the server whose directory is searched
     * (null: this one), lookup flags, the DominoDBInfo to fill and whether the user's right to use
     * the sync server is checked too. Fills in the login names, Internet address, mail domain and
     * the mail servers and file; returns 0 or an RC_VALUSER code.
     */
    public static int jniLookupUser(String userName, String customerId, String authServer, int flags, Object dbInfo,
            boolean checkAccessRights) {
        if (!isLocal(authServer) || directories().isEmpty()) {
            return RC_LOOKUP_FAILED;
        }
        if (null == userName || userName.trim().isEmpty()) {
            return RC_BADUSER;
        }
        List<Note> found = persons(userName, customerId);
        if (found.isEmpty()) {
            return RC_BADUSER;
        }
        if (found.size() > 1) {
            return RC_AMBIGUSER;
        }
        Note p = found.get(0);
        List<String> fullNames = values(p, "FullName");
        if (fullNames.isEmpty()) {
            return RC_MISSINGFIELDS;
        }
        String cn = Names.canonical(fullNames.get(0));
        Calls.call(dbInfo, "setUser", cn, null);
        for (String fullName : fullNames) {
            Calls.call(dbInfo, "addFullName", fullName);
        }
        for (String shortName : values(p, "ShortName")) {
            Calls.call(dbInfo, "addShortName", shortName);
        }
        String address = p.text("InternetAddress");
        if (!address.isEmpty()) {
            Calls.call(dbInfo, "setLoginUserInternetAddress", address);
        }
        String domain = p.text("MailDomain");
        if (!domain.isEmpty()) {
            Calls.call(dbInfo, "setLoginUserMailDomain", domain);
        }
        String customer = p.text(SAAS_CUSTOMER_ID);
        if (!customer.isEmpty()) {
            Calls.call(dbInfo, "setSaaSCustomerId", customer);
            Calls.call(dbInfo, "setSaaSPersonId", p.text(SAAS_PERSON_ID));
            Calls.call(dbInfo, "setSaaSSubscriberState", p.text(SAAS_SUBSCRIBER_STATE));
            Calls.call(dbInfo, "setSaaSEntitledIMSMO", Boolean.valueOf(values(p, SAAS_OFFERING).contains("allowIMSMO=true")));
        }
        String mailServer = p.text(field(p, "NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILSERVER", "MailServer"));
        String mailFile = p.text(field(p, "NTS_LOOKUP_OVERRIDE_FIELD_FOR_MAILFILE", "MailFile"));
        if (mailServer.isEmpty() || mailFile.isEmpty()) {
            return RC_MISSINGFIELDS;
        }
        List<String> servers = new ArrayList<String>();
        servers.add(mailServer);
        for (String extra : new String[] { "ibm-ndSaaSMailServer2", "ibm-ndSaaSMailServer3", "ibm-ndSaaSMailServer4" }) {
            if (!p.text(extra).isEmpty()) {
                servers.add(p.text(extra));
            }
        }
        Calls.call(dbInfo, "setPrimaryServer", mailServer, mailFile);
        for (String server : servers) {
            Calls.call(dbInfo, "addServer", server, mailFile, Calls.call(dbInfo, "getDisplayServerName", server));
        }
        Calls.call(dbInfo, "setActiveServer", mailServer, mailFile);
        if (checkAccessRights && RC_ACCESS_DENIED == Access.jniCheckTravelerAccessRights(cn)) {
            return RC_ACCESS_DENIED;
        }
        return Codes.NOERROR;
    }

    /** The item a Person document gives a value in: the one notes.ini names for it when the document has it, else the standard one. */
    private static String field(Note p, String setting, String standard) {
        String override = Library.setting(setting);
        return (null != override && !p.text(override).isEmpty()) ? override : standard;
    }

    // ---- name lookup -------------------------------------------------------------------------

    /** A name space: the documents it holds and the items it is keyed by. */
    private static final class NameSpace {
        ViewRule view;
        String form;
        List<String> keys = new ArrayList<String>();

        boolean holds(Note n) {
            if (null != view) {
                return view.selects(n);
            }
            if (n.stub || n.softDeleted || n.isProfile() || !form.equalsIgnoreCase(n.form())) {
                return false;
            }
            // ($MailGroups): mail-only (1) and multi-purpose (0) groups
            return !"Group".equals(form) || !keys.contains("InternetAddress")
                    || n.text("GroupType").isEmpty() || "0".equals(n.text("GroupType")) || "1".equals(n.text("GroupType"));
        }
    }

    private static NameSpace nameSpace(Nsf dir, String name) {
        NameSpace ns = new NameSpace();
        ViewRule v = dir.view(name);
        if (null != v && !v.folder) {
            ns.view = v;
            for (List<String> column : v.keys) {
                ns.keys.addAll(column);
            }
            return ns;
        }
        for (String[] known : NAME_SPACES) {
            if (known[0].equalsIgnoreCase(name.trim())) {
                ns.form = known[1];
                ns.keys.addAll(Arrays.asList(known[2].split(",")));
                return ns;
            }
        }
        return null;
    }

    /**
     * The name lookup (NAMELookup): for each name, the entries of the name spaces that match it,
     * in results under the name: each entry maps the asked-for items to their values ($$NoteID: the
     * note id in decimal, $$DBName: "server!!directory"; an item the entry lacks: no values).
     * Entries whose unique items all equal those of an earlier entry are left out; of the
     * entries of a name those numbered rangeMin..rangeMax (from 0) are returned.
     */
    @SuppressWarnings("unchecked")
    public static int jniNameLookup(String serverName, String userName, String customerId, int flags, String[] nameSpaces,
            String[] names, String[] items, String[] uniqueItems, int rangeMin, int rangeMax, Map<String, ?> results) {
        if (!isLocal(serverName)) {
            return Codes.ERR_SERVER_NOT_RESPONDING;
        }
        List<Nsf> dirs = directories();
        if (dirs.isEmpty()) {
            return Codes.ERR_NOEXIST;
        }
        Map<String, Object> out = (Map<String, Object>) results;
        for (String name : null == names ? new String[0] : names) {
            List<String[]> hits = new ArrayList<String[]>();
            boolean partial = false;
            while (true) {
                for (String nsName : null == nameSpaces ? new String[0] : nameSpaces) {
                    int before = hits.size();
                    for (Nsf dir : dirs) {
                        NameSpace ns = nameSpace(dir, nsName);
                        if (null == ns) {
                            continue;
                        }
                        for (Note n : dir.select(ns::holds)) {
                            if (null != customerId && "Person".equalsIgnoreCase(n.form())
                                    && !customerId.equalsIgnoreCase(n.text(SAAS_CUSTOMER_ID))) {
                                continue;
                            }
                            if (keyed(n, ns.keys, name, partial)) {
                                hits.add(new String[] { dir.path(), n.unid });
                            }
                        }
                    }
                    if (hits.size() > before && 0 == (flags & FLAG_EXHAUSTIVE)) {
                        break;
                    }
                }
                if (!hits.isEmpty() || partial || 0 == (flags & FLAG_PARTIAL)) {
                    break;
                }
                partial = true;
            }
            List<Map<String, List<String>>> entries = new ArrayList<Map<String, List<String>>>();
            Set<String> uniques = new LinkedHashSet<String>();
            int index = 0;
            for (String[] hit : hits) {
                Note n = Nsf.of(hit[0]).note(hit[1]);
                Map<String, List<String>> entry = new LinkedHashMap<String, List<String>>();
                for (String item : null == items ? new String[0] : items) {
                    entry.put(item, itemValues(n, item, hit[0]));
                }
                StringBuilder key = new StringBuilder();
                for (String u : null == uniqueItems ? new String[0] : uniqueItems) {
                    key.append(itemValues(n, u, hit[0])).append('|');
                }
                if (key.toString().replace("[]|", "").isEmpty() || uniques.add(key.toString().toLowerCase(Locale.ENGLISH))) {
                    if (index >= rangeMin && index <= rangeMax) {
                        entries.add(entry);
                    }
                    index++;
                }
            }
            out.put(name, entries);
        }
        return Codes.NOERROR;
    }

    private static boolean keyed(Note n, List<String> keys, String name, boolean partial) {
        for (String key : keys) {
            for (String v : values(n, key)) {
                if (partial ? Names.startsWith(name, v) : Names.matches(name, v)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static List<String> itemValues(Note n, String item, String dirPath) {
        List<String> v = new ArrayList<String>();
        if ("$$NoteID".equalsIgnoreCase(item)) {
            v.add(Integer.toString(n.noteId));
        } else if ("$$DBName".equalsIgnoreCase(item)) {
            v.add(Library.serverName() + "!!" + dirPath);
        } else {
            v.addAll(values(n, item));
        }
        return v;
    }

    // ---- servers and names -------------------------------------------------------------------

    /** The Server document a server is known by (its name in any form, host name or address). */
    static Note serverDocument(String server) {
        for (Note s : documents("Server")) {
            if (Names.matches(server, s.text("ServerName")) || server.trim().equalsIgnoreCase(s.text("SMTPFullHostDomain"))) {
                return s;
            }
            for (String address : values(s, "NetAddresses")) {
                if (server.trim().equalsIgnoreCase(address)) {
                    return s;
                }
            }
        }
        return null;
    }

    /**
     * The canonical name of the server that answers at an address ("" when none does: only this
     * server and those whose data directory their Server document names answer).
     */
    public static String jniGetServerName(String server) {
        if (null == server || server.trim().isEmpty() || isLocal(server)) {
            return Library.serverName();
        }
        Note doc = serverDocument(server);
        if (null != doc && isLocal(doc.text("ServerName"))) {
            return Library.serverName();
        }
        return (null != doc && null != dataDirectory(server)) ? Names.canonical(doc.text("ServerName")) : "";
    }

    /** The file name of a server's directory ("" when the server does not answer). */
    public static String jniGetNameNsfName(String server) {
        if (!isLocal(jniGetServerName(server))) {
            return "";
        }
        List<Nsf> dirs = directories();
        return dirs.isEmpty() ? "" : dirs.get(0).path();
    }

    /** The names list of a name as the server computes it (null when the server does not answer). */
    public static Object jniGetRemoteNamesList(String name, String server) throws NotesException {
        if (!isLocal(server)) {
            return null;
        }
        return new Vector<String>(new DirectoryLookup().namesList(name));
    }

    /**
     * The Internet address of a Domino name: the InternetAddress of its Person document, or the
     * name itself when it already is an address.
     */
    public static int jniConvertFullNameToInternetAddress(String name, StringBuilder address) {
        if (name.indexOf('@') > 0 && name.indexOf('/') < 0) {
            address.append(name.trim());
            return Codes.NOERROR;
        }
        Note p = person(name);
        if (null == p || p.text("InternetAddress").isEmpty()) {
            return Codes.ERR_NOTE_NOT_FOUND;
        }
        address.append(p.text("InternetAddress"));
        return Codes.NOERROR;
    }
}
