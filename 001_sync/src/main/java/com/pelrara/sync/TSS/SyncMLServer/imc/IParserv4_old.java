package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The earlier reader and writer for vCard 4.0, chosen by ConvertVCard4 when the device's vCard 4
 * format preference is "0". It treats vCard 4.0 text the way VParser treats vCard 2.1: values
 * are read raw (no backslash unescaping), a parameter may come without a name ("TEL;WORK:", read
 * as a parameter WORK with an empty value), BASE64 and QUOTED-PRINTABLE values and CHARSET are
 * honoured, and on output a type is written without "TYPE=" and values that need it are written
 * quoted-printable. IParserv4 is the RFC 6350 reader used otherwise.
 */
public final class IParserv4_old {

    // no instances
    private IParserv4_old() {}

    /**
     * Parses a vCard 4.0 from the given Reader.
     *
     * @param in The Reader containing the vCard text.
     * @return a VCard4 built from the Reader's contents
     */
    public static VCard4 parseVCard(Reader in) throws IOException {
        return parseVCard(new ITokenizer4_old(in));
    }

    /**
     * Parses a vCard 4.0 from the given InputStream. The bytes are read as they are, and a value
     * with a CHARSET parameter is decoded in that character set.
     *
     * @param in The InputStream containing the vCard text.
     * @return a VCard4 built from the InputStream's contents
     */
    public static VCard4 parseVCard(InputStream in) throws IOException {
        return parseVCard(new ITokenizer4_old(in));
    }

    private static VCard4 parseVCard(ITokenizer4_old tin) throws IOException {
        VCard4 vcard = new VCard4();

        Property property = readProperty(vcard, tin);
        // The BEGIN value is trimmed and compared in upper case, so "begin:vcard" values like
        // "vcard " also pass.
        if (!isBegin(property, "VCARD")) {
            throw new IOException("bad format: expected BEGIN:VCARD");
        }

        // The loop only ends at END:VCARD; input that ends earlier makes readProperty throw.
        for (;;) {
            property = readProperty(vcard, tin);
            if (isEnd(property, "VCARD")) {
                break;
            }
            // The VERSION line is consumed; the VCard4 constructor already holds VERSION:4.0.
            if (checkVersion(property, VCard4.VERSION))
                continue;
            // Properties are kept in the order read, and BEGIN or END with any other marker is
            // kept as an ordinary property.
            vcard.addProperty(property);
        }

        return vcard;
    }

    /**
     * Formats the given vCard and writes it on the given Writer, which stays open.
     *
     * @param vcard The VCard4 to serialize
     * @param writer The Writer on which to write the serialized vCard
     */
    public static void unparseVCard(VCard4 vcard, Writer writer) {
        // The writer is never closed here, only flushed at the end.
        PrintWriter out = new PrintWriter(writer);
        // Every line ends with CR LF.
        out.print("BEGIN:VCARD\r\n");
        Property[] properties = vcard.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                unparseProperty(properties[i], out);
            }
        }
        out.print("END:VCARD\r\n");
        out.flush();
    }

    private static boolean isBegin(Property property, String marker) {
        return property.hasName("BEGIN") &&
               property.getValue().trim().toUpperCase().equals(marker);
    }

    private static boolean isEnd(Property property, String marker) {
        return property.hasName("END") &&
               property.getValue().trim().toUpperCase().equals(marker);
    }

    /**
     * Returns true for a VERSION property of the expected version, false for any other property,
     * and throws for a VERSION of another version.
     */
    private static boolean checkVersion(Property property, String version) throws IOException {
        if (!property.hasName("VERSION")) {
            return false;
        } else if (!version.equals(property.getValue().trim())) {
            throw new IOException("bad version: " + property.getValue() + ", expected " + version);
        }
        return true;
    }

    /**
     * Reads one property: [group.]name[;parameter...]:value
     */
    private static Property readProperty(DataObject container, ITokenizer4_old tin) throws IOException {
        tin.skipWSLS();
        String tok1 = tin.getToken();
        // A null token means end of input, so a missing END marker ends up here.
        if (tok1 == null || isSeparatorToken(tok1)) {
            throw new IOException("bad format: expected property, got: " + tok1);
        }

        tin.skipWSLS();
        String tok2 = tin.getToken();
        // A name must be followed by a separator token, so "TEL FOO" throws.
        if (tok2 == null || !isSeparatorToken(tok2)) {
            throw new IOException("bad format: expected ':', got: " + tok2);
        }

        // "A.B.TEL" gives the group "A.B" and the name TEL.
        String group = null;
        List<String> groupTokens = new ArrayList<String>();
        while (".".equals(tok2)) {
            groupTokens.add(tok1);
            tin.skipWSLS();
            tok1 = tin.getToken();
            if (tok1 == null || isSeparatorToken(tok1)) {
                throw new IOException("bad format: expected token");
            }
            tin.skipWSLS();
            tok2 = tin.getToken();
            if (tok2 == null || !isSeparatorToken(tok2)) {
                throw new IOException("bad format: expected ':'");
            } else if (!".".equals(tok2)) {
                StringBuilder sb = new StringBuilder();
                for (Iterator<String> i = groupTokens.iterator(); i.hasNext();) {
                    sb.append(i.next());
                }
                // The group is set only once the name is reached, i.e. when the token after it is
                // not a dot.
                group = sb.toString();
            } else {
                // The dots between parts are kept, so joining "A", ".", "B" gives "A.B".
                groupTokens.add(tok2);
            }
        }

        Property property = new IProperty(container, group, tok1, null, null);

        // Each ';' reads one parameter. For a bare name readParameter pushes the separator back,
        // so this loop sees it again.
        while (";".equals(tok2)) {
            property.addParameter(readParameter(tin));
            tin.skipWSLS();
            tok2 = tin.getToken();
        }

        // A '=' or '.' after the parameters ends up here.
        if (!":".equals(tok2)) {
            throw new IOException("bad format: expected ':'");
        }

        // ENCODING picks how the value is read; any other encoding is read as plain text in the
        // given charset.
        String encoding = property.getSimpleParameter("ENCODING");
        String charset = property.getSimpleParameter("CHARSET");
        if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            property.setValue(tin.getBase64Value());
        } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            property.setValue(tin.getQuotedPrintableValue(charset));
        } else {
            property.setValue(tin.getValue(charset));
        }

        return property;
    }

    /**
     * Reads name=value, or a bare name (HOME in "TEL;HOME:1111"), which gets an empty value. The
     * separator after it is left for the caller.
     */
    private static Parameter readParameter(ITokenizer4_old tin) throws IOException {
        tin.skipWSLS();
        String tok1 = tin.getToken();
        if (tok1 == null || isSeparatorToken(tok1)) {
            throw new IOException("bad format: expected parameter");
        }

        tin.skipWSLS();
        String tok2 = tin.getToken();
        // Anything other than a separator after the parameter name throws.
        if (tok2 == null || !isSeparatorToken(tok2)) {
            throw new IOException("bad format: expected '='");
        } else if (";".equals(tok2) || ":".equals(tok2)) {
            // Pushed back, so the caller reads the ';' or ':' as the next token.
            tin.pushback(tok2.charAt(0));
            return new Parameter(tok1, "");
        } else if (!"=".equals(tok2)) {
            throw new IOException("bad format: expected '='");
        }
        String name = tok1;

        tin.skipWSLS();
        tok1 = tin.getToken();
        // A value must be a plain token, so "TYPE=;" throws.
        if (tok1 == null || isSeparatorToken(tok1)) {
            throw new IOException("bad format: expected parameter value");
        }
        return new Parameter(name, tok1);
    }

    /**
     * True for the one-character separator tokens '=', '.', ';' and ':'.
     */
    private static boolean isSeparatorToken(String token) {
        // A longer token such as "==" is not a separator.
        return token.length() == 1 && "=.;:".indexOf(token.charAt(0)) >= 0;
    }

    /**
     * Parameter values whose name may be left out on output, mapped to that name.
     */
    private static final Map<String, String> KNOWN_NAMES = new HashMap<String, String>();
    static {
        // The map is filled once here and only read afterwards; keys are upper case and looked up
        // by the exact value.
        KNOWN_NAMES.put("INLINE", "VALUE");
        KNOWN_NAMES.put("URL", "VALUE");
        KNOWN_NAMES.put("CONTENT-ID", "VALUE");
        KNOWN_NAMES.put("CID", "VALUE");

        String[] types = {
            "DOM", "INTL", "POSTAL", "PARCEL", "HOME", "WORK", "PREF", "VOICE", "FAX", "MSG", "CELL",
            "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "AOL", "APPLELINK", "ATTMAIL", "CIS",
            "EWORLD", "INTERNET", "IBMMAIL", "MCIMAIL", "POWERSHARE", "PRODIGY", "TLX", "X400",
            "GIF", "CGM", "WMF", "BMP", "MET", "PMB", "DIB", "PICT", "TIFF", "PDF", "PS", "QTIME",
            "MPEG", "MPEG2", "AVI", "WAVE", "AIFF", "PCM", "X509", "PGP"
        };
        for (int i = 0; i < types.length; i++) {
            KNOWN_NAMES.put(types[i], "TYPE");
        }
    }

    /**
     * Writes one property. A value that ends in a blank or holds a control or non-ASCII character
     * is written quoted-printable (with CHARSET UTF-8 unless it fits in ISO-8859-1), unless the
     * property already has an encoding other than 8BIT. ENCODING and CHARSET are written first.
     */
    private static void unparseProperty(Property property, PrintWriter out) {
        String group = property.getGroup();
        if (group != null) {
            out.print(group);
            out.print('.');
        }
        out.print(property.getName());

        String encoding = property.getSimpleParameter("ENCODING");
        String charset = property.getSimpleParameter("CHARSET");
        if (charset == null) {
            // Without a CHARSET parameter the value is written as ISO-8859-1.
            charset = "ISO-8859-1";
        }
        // Only plain or 8BIT values are switched to quoted-printable; a value that already has an
        // encoding such as BASE64 keeps it.
        if ((encoding == null || encoding.equals("8BIT")) && needsQuotedPrintable(property.getValue())) {
            encoding = "QUOTED-PRINTABLE";
            // Both parameters are set on the property passed in, so the parameter loop below
            // writes them.
            property.setParameter(new Parameter("ENCODING", encoding));
            // For example "café" fits ISO-8859-1, while "€" (U+20AC) needs UTF-8.
            charset = isISO8859_1(property.getValue()) ? "ISO-8859-1" : "UTF-8";
            property.setParameter(new Parameter("CHARSET", charset));
        }

        Parameter[] parameters = property.getParameters();
        if (parameters != null) {
            // ENCODING and CHARSET come first; all other parameters keep their order.
            List<Parameter> ordered = new ArrayList<Parameter>(parameters.length);
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].hasName("ENCODING"))
                    ordered.add(parameters[i]);
            }
            for (int i = 0; i < parameters.length; i++) {
                if (parameters[i].hasName("CHARSET"))
                    ordered.add(parameters[i]);
            }
            for (int i = 0; i < parameters.length; i++) {
                if (!parameters[i].hasName("ENCODING") && !parameters[i].hasName("CHARSET"))
                    ordered.add(parameters[i]);
            }
            for (Iterator<Parameter> i = ordered.iterator(); i.hasNext();) {
                Parameter parameter = i.next();
                out.print(';');
                // The name is left out when the value implies it (";HOME" for TYPE=HOME).
                if (!parameter.getName().equals(KNOWN_NAMES.get(parameter.getValue()))) {
                    out.print(parameter.getName());
                    // A parameter with an empty value is written as its bare name, without '='.
                    if (parameter.getValue() != null && !parameter.getValue().equals("")) {
                        out.print('=');
                    }
                }
                out.print(parameter.getValue());
            }
        }
        out.print(':');

        if ("BASE64".equals(encoding) || "B".equals(encoding)) {
            // A blank line closes a base64 value.
            out.print(property.getValue());
            out.print("\r\n");
        } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            try {
                // The bytes are taken in the chosen charset; a CHARSET name the JVM does not know
                // becomes a RuntimeException.
                out.print(Property.Encodings.quotedPrintableEncode(property.getValue().getBytes(charset)));
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("This should not happen: " + e);
            }
        } else {
            out.print(property.getValue());
        }
        out.print("\r\n");
    }

    /**
     * True when the string ends with a blank or holds a non-ASCII or ISO control character.
     */
    private static boolean needsQuotedPrintable(String string) {
        // A null or empty value is written as it is.
        if (string == null || string.length() == 0) {
            return false;
        }
        // A trailing space, or any other Unicode space character at the end, forces
        // quoted-printable.
        if (Character.isSpaceChar(string.charAt(string.length() - 1))) {
            return true;
        }
        for (int i = 0; i < string.length(); i++) {
            // ISO controls include tab, CR and LF; any character of 128 or above counts as
            // non-ASCII.
            if (Character.isISOControl(string.charAt(i)) || string.charAt(i) >= 128) {
                return true;
            }
        }
        return false;
    }

    private static boolean isISO8859_1(String string) {
        for (int i = 0; i < string.length(); i++) {
            // Every character below U+0100 has a single ISO-8859-1 byte.
            if (string.charAt(i) >= '\u0100')
                return false;
        }
        return true;
    }
}
