/*
 * Stand-in for the native library travelerca (libtravelerca.so): the Domino names it compares
 * (canonical, abbreviated and common forms, read by the Domino stand-in's lotus.domino.Name).
 */
package travelercastub;

import lotus.domino.Name;
import lotus.domino.NotesException;

final class Names {

    private Names() {
    }

    static Name name(String name) {
        try {
            return lotus.domino.local.Session.forServer().createName(null == name ? "" : name.trim());
        } catch (NotesException e) {
            throw new IllegalStateException("The server's notes.ini cannot be read", e);
        }
    }

    static String canonical(String name) {
        try {
            return name(name).getCanonical();
        } catch (NotesException e) {
            return null == name ? "" : name.trim();
        }
    }

    static String common(String name) {
        try {
            return name(name).getCommon();
        } catch (NotesException e) {
            return null == name ? "" : name.trim();
        }
    }

    /** Whether two names are the same name (in whichever form each is written). */
    static boolean same(String a, String b) {
        return null != a && null != b && canonical(a).equalsIgnoreCase(canonical(b));
    }

    /** Whether a wanted name is the stored value in one of its forms (canonical, abbreviated, common). */
    static boolean matches(String wanted, String value) {
        String w = wanted.trim();
        if (w.equalsIgnoreCase(value.trim())) {
            return true;
        }
        try {
            Name n = name(value);
            return w.equalsIgnoreCase(n.getCanonical()) || w.equalsIgnoreCase(n.getAbbreviated())
                    || w.equalsIgnoreCase(n.getCommon()) || canonical(w).equalsIgnoreCase(n.getCanonical());
        } catch (NotesException e) {
            return false;
        }
    }

    /** Whether the stored value, in one of its forms, starts with the wanted text. */
    static boolean startsWith(String wanted, String value) {
        String w = wanted.trim().toLowerCase(java.util.Locale.ENGLISH);
        if (w.isEmpty()) {
            return false;
        }
        try {
            Name n = name(value);
            for (String form : new String[] { value.trim(), n.getCanonical(), n.getAbbreviated(), n.getCommon() }) {
                if (form.toLowerCase(java.util.Locale.ENGLISH).startsWith(w)) {
                    return true;
                }
            }
        } catch (NotesException e) {
            return value.trim().toLowerCase(java.util.Locale.ENGLISH).startsWith(w);
        }
        return false;
    }
}
