/*
 * Stand-in for the Domino server's Java API: lotus.domino.MIMEHeader, one header of a MIME part:
 * its name and its value with parameters ("text/plain; charset=UTF-8"). Decoding turns RFC 2047
 * encoded words (=?charset?B|Q?...?=) into text.
 */
package lotus.domino.local;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lotus.domino.NotesException;

class MIMEHeader implements lotus.domino.MIMEHeader {

    private static final Pattern ENCODED_WORD = Pattern.compile("=\\?([^?]+)\\?([BbQq])\\?([^?]*)\\?=(\\s+(?==\\?))?");

    private final MIMEEntity entity;
    private final String name;
    private String value;

    MIMEHeader(MIMEEntity entity, String name, String value) {
        this.entity = entity;
        this.name = name;
        this.value = value;
    }

    String name() {
        return name;
    }

    String value() {
        return value;
    }

    void setValue(String v) {
        value = v;
    }

    void append(String more) {
        value = value + more;
    }

    /** A parameter's value (quotes removed), or null. */
    String param(String paramName) {
        String[] parts = value.split(";");
        for (int i = 1; i < parts.length; i++) {
            String p = parts[i].trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(paramName)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() > 1 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
        }
        return null;
    }

    static String decodeWords(String s) {
        Matcher m = ENCODED_WORD.matcher(s);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String text;
            try {
                Charset cs = Charset.forName(m.group(1));
                byte[] bytes;
                if ("B".equalsIgnoreCase(m.group(2))) {
                    bytes = Base64.getDecoder().decode(m.group(3));
                } else {
                    bytes = MIMEEntity.QuotedPrintable.decode(m.group(3).replace('_', ' ').getBytes(StandardCharsets.US_ASCII));
                }
                text = new String(bytes, cs);
            } catch (RuntimeException e) {
                text = m.group();
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(text));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public String getHeaderName() throws NotesException {
        return name;
    }

    @Override
    public String getHeaderVal() throws NotesException {
        int semi = value.indexOf(';');
        return (semi < 0 ? value : value.substring(0, semi)).trim();
    }

    @Override
    public String getHeaderValAndParams() throws NotesException {
        return value;
    }

    @Override
    public String getHeaderValAndParams(boolean decoded) throws NotesException {
        return decoded ? decodeWords(value) : value;
    }

    @Override
    public String getParamVal(String paramName) throws NotesException {
        String p = param(paramName.toLowerCase(Locale.ENGLISH));
        return null == p ? "" : p;
    }

    /** Sets the value; the parameters stay. */
    @Override
    public boolean setHeaderVal(String headerValue) throws NotesException {
        int semi = value.indexOf(';');
        value = headerValue + (semi < 0 ? "" : value.substring(semi));
        return true;
    }

    @Override
    public boolean setHeaderValAndParams(String headerParamValue) throws NotesException {
        value = headerParamValue;
        return true;
    }

    /**
     * Domino makes a recycled header unusable; this stub does nothing here, so its name and value
     * can still be read and set.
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
        return name + ": " + value + " (" + entity.itemName() + ")";
    }
}
