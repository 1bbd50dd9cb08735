/*
 * Stand-in for the native library travelerca (libtravelerca.so): who may use the sync server, the
 * checks of a user's mail file, trusted servers and the users' mobile policies.
 *
 * Access: the Server document of this server lists who may use the sync server (tsAllowAccess;
 * empty: everyone) and who may not (tsDenyAccess); a user is in a list when an entry of his names
 * list (his name, its wildcard forms, his groups) is. The lists are read once and again after
 * jniRefreshServerACL.
 *
 * Policies (directory documents): a Person document names its explicit policy in "Policy"; a
 * Policy document (form "Policy") is named in "FullName" ("/Sales" explicit, "* /Sales/example"
 * organizational for the users below that organization) and names its mobile settings in
 * "MobileSettings"; a settings document (form "Settings", "Type" Mobile) is named in "FullName" and
 * holds the settings items. The explicit policy wins, then the most specific organizational one.
 * Applying a policy writes its settings into the mail file's profile "travelerprofile".
 */
package travelercastub;

import dominostub.data.Note;
import dominostub.data.NoteItem;
import dominostub.data.Nsf;
import dominostub.server.DirectoryLookup;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lotus.domino.NotesException;

public final class Access {

    private static final Object LISTS = new Object();
    private static List<String> allowAccess;
    private static List<String> denyAccess;

    private Access() {
    }

    // ---- access to the sync server -----------------------------------------------------------

    /** 0 when the user may use the sync server, RC_VALUSER_ACCESS_DENIED (36) when not. */
    public static int jniCheckTravelerAccessRights(String userName) {
        List<String> allow;
        List<String> deny;
        synchronized (LISTS) {
            if (null == allowAccess) {
                Note server = Directory.serverDocument(Library.serverName());
                allowAccess = (null == server) ? new ArrayList<String>() : Directory.values(server, "tsAllowAccess");
                denyAccess = (null == server) ? new ArrayList<String>() : Directory.values(server, "tsDenyAccess");
            }
            allow = allowAccess;
            deny = denyAccess;
        }
        List<String> namesList;
        try {
            namesList = new DirectoryLookup().namesList(userName);
        } catch (NotesException e) {
            return Directory.RC_ACCESS_DENIED;
        }
        if (listed(namesList, deny) || (!allow.isEmpty() && !listed(namesList, allow))) {
            Library.trace(3, "jniCheckTravelerAccessRights", userName + " may not use the server");
            return Directory.RC_ACCESS_DENIED;
        }
        return Codes.NOERROR;
    }

    private static boolean listed(List<String> namesList, List<String> entries) {
        for (String entry : entries) {
            for (String name : namesList) {
                if (Names.same(entry, name) || entry.trim().equalsIgnoreCase(name.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The server's access lists are read again on the next check. */
    public static void jniRefreshServerACL() {
        synchronized (LISTS) {
            allowAccess = null;
            denyAccess = null;
        }
    }

    // ---- a user's mail file ------------------------------------------------------------------

    /**
     * Checks the mail file of a user (called by DominoDBInfo.validate after the ACL checks): the
     * unread marks of the user can be read, and the database is within its size quota. On a failure
     * commandInError names the step (NSFDbGetModifiedUnreadTables, NSFDbQuota) and errorMsg holds its
     * data (for the quota: "quota,size" in KB).
     */
    public static int jniValidateUser(String token, String server, String path, String userName,
            StringBuilder commandInError, StringBuilder errorMsg) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        Nsf db = Databases.nsf(server, path);
        if (null == db) {
            return Directory.isLocal(server) ? Codes.ERR_NOEXIST : Codes.ERR_SERVER_NOT_RESPONDING;
        }
        if (!db.exists()) {
            return Codes.ERR_NOEXIST;
        }
        try {
            ReadMarks.of(db).changedSince(userName, 0L);
        } catch (IOException e) {
            commandInError.append("NSFDbGetModifiedUnreadTables");
            errorMsg.append(e.getMessage());
            return Codes.ERR_NOEXIST;
        }
        long quota = db.quota();
        long size = db.file().length() / 1024;
        if (quota > 0 && size > quota) {
            commandInError.append("NSFDbQuota");
            errorMsg.append(quota).append(',').append(size);
            return Codes.ERR_QUOTA_EXCEEDED;
        }
        return Codes.NOERROR;
    }

    /**
     * Whether this server is trusted by a user's mail server: its own databases always; another
     * server's Server document lists the servers it trusts in TrustedSrvrs, but the server cannot be
     * reached to use them (ERR_SERVER_NOT_RESPONDING).
     */
    public static int jniIsTrustedServer(String token, String userName, String mailServer, String mailFile) {
        int rc = Library.check(token);
        if (Codes.NOERROR != rc) {
            return rc;
        }
        if (Directory.isLocal(mailServer)) {
            return Codes.NOERROR;
        }
        Note doc = Directory.serverDocument(mailServer);
        if (null != doc && !Directory.values(doc, "TrustedSrvrs").isEmpty()) {
            try {
                if (!listed(new DirectoryLookup().namesList(Library.serverName()), Directory.values(doc, "TrustedSrvrs"))) {
                    return Codes.ERR_NOT_TRUSTED;
                }
            } catch (NotesException e) {
                return e.id;
            }
        }
        return Codes.ERR_SERVER_NOT_RESPONDING;
    }

    // ---- policies ----------------------------------------------------------------------------

    /** The Policy document of that name, or null. */
    private static Note policy(String name) {
        for (Note p : Directory.documents("Policy")) {
            if (p.text("FullName").equalsIgnoreCase(name.trim())) {
                return p;
            }
        }
        return null;
    }

    /** The policy that applies to a user (explicit, else the most specific organizational one), or null. */
    private static Note policyOf(Note person) {
        Note p = (null == person) ? null : policy(person.text("Policy"));
        if (null != p || null == person) {
            return p;
        }
        String cn = Names.canonical(Directory.values(person, "FullName").isEmpty() ? "" : Directory.values(person, "FullName").get(0));
        for (int slash = cn.indexOf('/'); slash > 0; slash = cn.indexOf('/', slash + 1)) {
            String org = cn.substring(slash);
            for (Note candidate : Directory.documents("Policy")) {
                String name = candidate.text("FullName");
                if (name.startsWith("*") && Names.same("CN=x" + org, "CN=x" + name.substring(1))) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** The mobile settings document of a policy, or null. */
    private static Note mobileSettings(Note policy) {
        if (null == policy) {
            return null;
        }
        String name = policy.text("MobileSettings");
        for (Note s : Directory.documents("Settings")) {
            if (s.text("FullName").equalsIgnoreCase(name) && "Mobile".equalsIgnoreCase(s.text("Type"))) {
                return s;
            }
        }
        return null;
    }

    /**
     * The note id of the mobile settings that apply to the mail file's owner (0: none); sets the
     * owner's explicit policy on dbInfo.
     */
    public static int jniHasTravelerPolicy(String token, String server, String mailOwnerCN, Object dbInfo) {
        if (Codes.NOERROR != Library.check(token)) {
            return 0;
        }
        Note person = Directory.person(mailOwnerCN);
        Calls.call(dbInfo, "setExplicitPolicy", null == person ? null : person.text("Policy"));
        Note settings = mobileSettings(policyOf(person));
        return (null == settings) ? 0 : settings.noteId;
    }

    /**
     * Applies the mobile policy of a user to his mail file: its settings go into the profile
     * "travelerprofile". Called with the mail server, the user and the mail file's path; true when
     * a policy applies.
     */
    public static boolean jniUpdatePolicy(String token, String server, String user, String dbPath) throws IOException {
        Nsf db = Databases.nsf(server, dbPath);
        if (Codes.NOERROR != Library.check(token) || null == db) {
            return false;
        }
        String owner = user.contains("!!") ? user.substring(user.indexOf("!!") + 2) : user;
        Note settings = mobileSettings(policyOf(Directory.person(owner)));
        if (null == settings || !db.exists()) {
            return false;
        }
        Note profile = db.profile("travelerprofile", "", true);
        db.change(d -> {
            Note p = d.noteMap().get(profile.unid.toUpperCase(Locale.ENGLISH));
            for (NoteItem i : settings.items) {
                if (!i.name.startsWith("$") && !"Form".equalsIgnoreCase(i.name) && !"FullName".equalsIgnoreCase(i.name)
                        && !"Type".equalsIgnoreCase(i.name)) {
                    p.removeItems(i.name);
                    p.items.add(i.copy(i.name));
                }
            }
            p.modified = Math.max(System.currentTimeMillis(), p.modified + 1);
        });
        return true;
    }
}
