/*
 * Stand-in for the Domino server's data store: one entry of a database's access control list:
 * name, level (0 no access .. 6 manager, as lotus.domino.ACL), user type (as lotus.domino.ACLEntry),
 * privilege flags and roles.
 */
package dominostub.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class AclRow {

    public static final String[] LEVELS = { "NOACCESS", "DEPOSITOR", "READER", "AUTHOR", "EDITOR", "DESIGNER", "MANAGER" };
    public static final String[] TYPES = { "UNSPECIFIED", "PERSON", "SERVER", "MIXEDGROUP", "PERSONGROUP", "SERVERGROUP" };
    /** Privilege bits of the flags, in the order of FLAGS. */
    public static final int[] FLAG_BITS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x40, 0x80, 0x100 };
    public static final String[] FLAGS = { "create", "delete", "privateagents", "privateviews", "sharedviews", "scriptagents", "readpublic", "writepublic", "replicate" };

    public String name;
    public int level;
    public int type;
    public int flags;
    public final List<String> roles = new ArrayList<String>();

    public AclRow copy() {
        AclRow c = new AclRow();
        c.name = name;
        c.level = level;
        c.type = type;
        c.flags = flags;
        c.roles.addAll(roles);
        return c;
    }

    static int index(String[] names, String word) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(word)) {
                return i;
            }
        }
        throw new IllegalArgumentException("unknown word: " + word);
    }

    static String flagsText(AclRow r) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < FLAGS.length; i++) {
            if ((r.flags & FLAG_BITS[i]) != 0) {
                sb.append(sb.length() > 0 ? "," : "").append(FLAGS[i]);
            }
        }
        for (String role : r.roles) {
            sb.append(sb.length() > 0 ? "," : "").append(role);
        }
        return sb.length() == 0 ? "-" : sb.toString();
    }

    static void parseFlags(AclRow r, String text) {
        if ("-".equals(text)) {
            return;
        }
        for (String w : text.split(",")) {
            String f = w.trim();
            if (f.startsWith("[")) {
                r.roles.add(f);
            } else if (!f.isEmpty()) {
                r.flags |= FLAG_BITS[index(FLAGS, f.toLowerCase(Locale.ENGLISH))];
            }
        }
    }
}
