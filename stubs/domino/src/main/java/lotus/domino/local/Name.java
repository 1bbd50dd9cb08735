/*
 * Stand-in for the Domino server's Java API: lotus.domino.Name. Reads a hierarchical name in
 * canonical ("CN=Alice Smith/OU=Sales/O=example/C=US") or abbreviated ("Alice Smith/Sales/example")
 * form, a flat name ("Alice") or an Internet address ("Alice Smith <alice@example.com>").
 * In an abbreviated name the first part is the common name, the last the organization (or the
 * country when it has two letters and an organization precedes it), the others the units.
 */
package lotus.domino.local;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import lotus.domino.NotesException;

class Name implements lotus.domino.Name {

    private final String given;
    private String cn = "";
    private final List<String> units = new ArrayList<String>();
    private String org = "";
    private String country = "";
    private boolean hierarchical;
    private String addr821 = "";
    private String phrase = "";

    Name(String name) {
        given = (null == name) ? "" : name.trim();
        String n = given;
        int lt = n.indexOf('<');
        int gt = n.lastIndexOf('>');
        if (lt >= 0 && gt > lt) {
            addr821 = n.substring(lt + 1, gt).trim();
            phrase = n.substring(0, lt).trim();
            if (phrase.startsWith("\"") && phrase.endsWith("\"") && phrase.length() > 1) {
                phrase = phrase.substring(1, phrase.length() - 1);
            }
            cn = phrase.isEmpty() ? addr821 : phrase;
            return;
        }
        if (n.indexOf('@') > 0 && n.indexOf('/') < 0 && n.indexOf(' ') < 0) {
            addr821 = n;
            cn = n;
            return;
        }
        if (n.indexOf('/') < 0 && !n.toUpperCase(Locale.ENGLISH).startsWith("CN=")) {
            cn = n;
            return;
        }
        hierarchical = true;
        String[] parts = n.split("/");
        boolean labelled = false;
        for (String p : parts) {
            if (p.trim().matches("(?i)(CN|OU|O|C)=.*")) {
                labelled = true;
            }
        }
        if (labelled) {
            for (String p : parts) {
                String t = p.trim();
                int eq = t.indexOf('=');
                String label = eq < 0 ? "" : t.substring(0, eq).toUpperCase(Locale.ENGLISH);
                String value = eq < 0 ? t : t.substring(eq + 1);
                switch (label) {
                case "CN":
                    cn = value;
                    break;
                case "OU":
                    units.add(value);
                    break;
                case "O":
                    org = value;
                    break;
                case "C":
                    country = value;
                    break;
                default:
                    if (cn.isEmpty()) {
                        cn = value;
                    } else {
                        units.add(value);
                    }
                }
            }
            return;
        }
        cn = parts[0].trim();
        int last = parts.length - 1;
        if (parts.length >= 3 && parts[last].trim().length() == 2) {
            country = parts[last].trim();
            last--;
        }
        if (last >= 1) {
            org = parts[last].trim();
        }
        for (int i = 1; i < last; i++) {
            units.add(parts[i].trim());
        }
    }

    @Override
    public String getAbbreviated() throws NotesException {
        if (!hierarchical) {
            return given;
        }
        StringBuilder sb = new StringBuilder(cn);
        for (String u : units) {
            sb.append('/').append(u);
        }
        if (!org.isEmpty()) {
            sb.append('/').append(org);
        }
        if (!country.isEmpty()) {
            sb.append('/').append(country);
        }
        return sb.toString();
    }

    @Override
    public String getCanonical() throws NotesException {
        if (!hierarchical) {
            return given;
        }
        StringBuilder sb = new StringBuilder("CN=").append(cn);
        for (String u : units) {
            sb.append("/OU=").append(u);
        }
        if (!org.isEmpty()) {
            sb.append("/O=").append(org);
        }
        if (!country.isEmpty()) {
            sb.append("/C=").append(country);
        }
        return sb.toString();
    }

    @Override
    public String getCommon() throws NotesException {
        return cn;
    }

    private String unit(int i) {
        return (i < units.size()) ? units.get(i) : "";
    }

    @Override
    public String getOrgUnit1() throws NotesException {
        return unit(0);
    }

    @Override
    public String getOrgUnit2() throws NotesException {
        return unit(1);
    }

    @Override
    public String getOrgUnit3() throws NotesException {
        return unit(2);
    }

    @Override
    public String getOrgUnit4() throws NotesException {
        return unit(3);
    }

    @Override
    public String getOrganization() throws NotesException {
        return org;
    }

    @Override
    public String getAddr821() throws NotesException {
        return addr821;
    }

    @Override
    public String getAddr822Phrase() throws NotesException {
        return phrase;
    }

    /**
     * Domino makes a recycled Name unusable; this stub does nothing here, so the parsed parts can
     * still be read after recycle.
     */
    @Override
    public void recycle() throws NotesException {
        // nothing is held outside the Java heap
    }

    @Override
    public void recycle(Vector objects) throws NotesException {
        Recycler.recycleAll(objects);
    }

    @Override
    public String toString() {
        try {
            return getCanonical();
        } catch (NotesException e) {
            return given;
        }
    }
}
