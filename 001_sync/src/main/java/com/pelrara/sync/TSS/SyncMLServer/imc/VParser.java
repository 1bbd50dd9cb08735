package com.pelrara.sync.TSS.SyncMLServer.imc;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

/**
 * This class contains convenience methods for:
 * <ul>
 * <li>parsing VCards into VCard objects, VCalendars into VCal objects, etc.
 * <li>converting VCard objects, VCal objects, etc. back into VCards, VCalendars, etc.
 * </ul>
 *
 * <p>The parsing in this code is a little more general than the vCard spec.  In particular...</p>
 * <ul>
 * <li>...this code will accept a group name part to properties (the vCard 2.1 spec preserves
 * groups parts on input, but does not generate them on output)
 * <li>...this code will parse minor errors in the text following the TYPE parameter--it
 * does not enforce that the value must appear right after the colon.  For example, the
 * following property will be parsed:
 * "TEL;TYPE=HOME   ,CELL  :1111"
 * </ul>
 *
 */
public class VParser {
    /**
     * Creates a new VParser
     */
    private VParser() {}

    /**
     * Parses a VCard from the given Reader.
     *
     * @param in The Reader containing the vCard text.
     * @return a VCard built from the Reader's contents
     */
    public static VCard2 parseVCard(java.io.Reader in) throws java.io.IOException {
        return parseVCard(new VTokenizer(in));
    }

    /**
     * Parses a VCard from the given InputStream.
     *
     * @param in The InputStream containing the vCard text.
     * @return a VCard built from the InputStream's contents
     */
    public static VCard2 parseVCard(java.io.InputStream in) throws java.io.IOException {
        return parseVCard(new VTokenizer(in));
    }

    /**
     * Parses a VCard from the given VTokenizer.  This is the real worker
     * routine.
     */
    private static VCard2 parseVCard(VTokenizer vin) throws java.io.IOException {
        VCard2 vcard;
        Property property;

        vcard = new VCard2();

        property = readProperty(vcard, vin);
        if (!isBegin(property, "VCARD")) {
            throw new java.io.IOException("bad format: expected BEGIN:VCARD");
        }

        for (;;) {
            property = readProperty(vcard, vin);
            if (isEnd(property, "VCARD")) {
                break;
            }
            if (checkVersion(property, "2.1"))
                continue;
            vcard.addProperty(property);
        }

        return vcard;
    }
    /**
     * Parses a VCalendar from the given Reader.
     *
     * @param in The Reader containing the vCard text.
     * @return a VCal built from the Reader's contents
     */
    public static VCal parseVCal(java.io.Reader in) throws java.io.IOException {
        return parseVCal(new VTokenizer(in));
    }

    /**
     * Parses a VCalendar from the given InputStream.
     *
     * @param in The InputStream containing the vCard text.
     * @return a VCal built from the InputStream's contents
     */
    public static VCal parseVCal(java.io.InputStream in) throws java.io.IOException {
        return parseVCal(new VTokenizer(in));
    }

    /**
     * Parses a VCalendar from the given VTokenizer.  This is the real worker
     * routine for parsing vCalendars.
     */
    private static VCal parseVCal(VTokenizer vin) throws java.io.IOException {
        VCal vcal;
        Property property;
        CalEntity calEntity;

        vcal = new VCal();

        property = readProperty(vcal, vin);
        if (!isBegin(property, "VCALENDAR"))
            throw new java.io.IOException("bad format: expected BEGIN:VCALENDAR");

        // parse calendar properties.  We'll keep going until we see a BEGIN
        // so that we detect continued VCALENDAR objects
        for (;;) {
            // A BEGIN of any kind ends the calendar-level properties. That BEGIN is kept in
            // property and handled by the entity loop below.
            property = readProperty(vcal, vin);
            if (
                    isEnd(property, "VCALENDAR")
                    || isBegin(property))
                break;
            else if (checkVersion(property, "1.0"))
                continue;
            vcal.addProperty(property);
        }

        // parse the entities until we hit an END:VCALENDAR.  We'll keep
        // going until we have reached the end of the stream so that we
        // completely get all of the VCALENDAR objects (in case there are
        // more than 1)
        while (!vin.atEOF()) {
            if (
                    isEnd(property, "VCALENDAR")
                    || isBegin(property, "VCALENDAR")) {
                property = readProperty(vcal, vin);
                continue;
            }
            else if (property.hasName("VERSION") && checkVersion(property, "1.0")) {
                property = readProperty(vcal, vin);
                continue;
            }
            else if (isBegin(property, "VEVENT")) {
                calEntity = new VEvent(vcal);
            }
            else if (isBegin(property, "VTODO")) {
                calEntity = new VTodo(vcal);
            }
            else {
                // Anything other than VEVENT or VTODO at entity level is rejected, and that
                // includes a stray property between entities.
                throw new java.io.IOException("bad format: expected BEGIN:VEVENT");
            }

            // parse the properties of the calendar entity
            for (;;) {
                // Nested BEGIN/END lines inside an entity are added as plain properties. Only an
                // END matching the entity name closes it.
                property = readProperty(vcal, vin);
                if (isEnd(property, calEntity.getName()))
                    break;
                else
                    calEntity.addProperty(property);
            }
            vcal.addEntity(calEntity);
            property = readProperty(vcal, vin);
        }

        return vcal;
    }

    /**
     * Parses a VBookmark from the given Reader.
     *
     * @param in The Reader containing the vBookmark text.
     * @return a VBookmark built from the Reader's contents
     */
    public static VBookmark parseVBookmark(java.io.Reader in) throws java.io.IOException {
        return parseVBookmark(new VTokenizer(in));
    }

    /**
     * Parses a VBookmark from the given InputStream.
     *
     * @param in The InputStream containing the vBookmark text.
     * @return a VBookmark built from the InputStream's contents
     */
    public static VBookmark parseVBookmark(java.io.InputStream in) throws java.io.IOException {
        return parseVBookmark(new VTokenizer(in));
    }

    /**
     * Parses a VBookmark from the given VTokenizer.  This is the real worker
     * routine.
     */
    private static VBookmark parseVBookmark(VTokenizer vin) throws java.io.IOException {
        VBookmark vbkm;
        Property property;

        vbkm = new VBookmark();

        property = readProperty(vbkm, vin);
        if (!isBegin(property, "VBKM")) {
            throw new java.io.IOException("bad format: expected BEGIN:VBKM");
        }

        for (;;) {
            property = readProperty(vbkm, vin);
            if (isEnd(property, "VBKM")) {
                break;
            } else if (isBegin(property)) {
                break;
            }
            if (checkVersion(property, "1.0"))
                continue;
            vbkm.addProperty(property);
        }

        // ENV blocks are read and thrown away, so they never appear on the VBookmark.
        while (!isEnd(property, "VBKM")) {
            // entity, skip until end of entity
            if (isBegin(property, "ENV")) {
                do {
                    property = readProperty(vbkm, vin);
                } while (!isEnd(property, "ENV"));
            } else {
                throw new java.io.IOException("bad format: expected BEGIN:ENV");
            }
            property = readProperty(vbkm, vin);
        }

        return vbkm;
    }
    /**
     * Parses a VNote from the given Reader.
     *
     * @param in The Reader containing the vNote text.
     * @return a VNote built from the Reader's contents
     */
    public static VNote parseVNote(java.io.Reader in) throws java.io.IOException {
        return parseVNote(new VTokenizer(in));
    }

    /**
     * Parses a VNote from the given InputStream.
     *
     * @param in The InputStream containing the vNote text.
     * @return a VNote built from the InputStream's contents
     */
    public static VNote parseVNote(java.io.InputStream in) throws java.io.IOException {
        return parseVNote(new VTokenizer(in));
    }

    /**
     * Parses a VNote from the given VTokenizer.  This is the real worker
     * routine.
     */
    private static VNote parseVNote(VTokenizer vin) throws java.io.IOException {
        VNote vnote;
        Property property;

        vnote = new VNote();

        property = readProperty(vnote, vin);
        if (!isBegin(property, "VNOTE")) {
            throw new java.io.IOException("bad format: expected BEGIN:VNOTE");
        }

        // get the VNOTE properties
        for (;;) {
            property = readProperty(vnote, vin);
            if (isEnd(property, "VNOTE"))
                break;
            if (checkVersion(property, "1.1"))
                continue;
            vnote.addProperty(property);
        }
        return vnote;
    }

    /**
     * Returns true if the given property is a BEGIN property with the given value
     *
     * @param property The property to check
     * @param marker The expected value of the property
     * @return true if the given property is a BEGIN property with the given value
     */
    private static boolean isBegin(Property property, String marker) {
        // The value is trimmed and upper-cased, but the name check is left to hasName.
        return property.hasName("BEGIN") &&
               property.getValue().trim().toUpperCase().equals(marker);
    }
    
    private static boolean isBegin(Property property) {
        return property.hasName("BEGIN");
    }

    /**
     * Returns true if the given property is an END property with the given value
     *
     * @param property The property to check
     * @param marker The expected value of the property
     * @return true if the given property is an END property with the given value
     */
    private static boolean isEnd(Property property, String marker) {
        return property.hasName("END") &&
               property.getValue().trim().toUpperCase().equals(marker);
    }

    /**
     * Throws an exception if the given property is a VERSION property whose
     * value does not match the expected version
     *
     * @param property The property to check
     * @param version The expected value of the version property
     * @return false if the given property is not a VERSION property, otherwise true
     */
    private static boolean checkVersion(Property property, String version) throws java.io.IOException {
        // Returns true only for a VERSION that matches, so the caller skips it and it is never
        // stored. A VERSION that does not match throws an exception.
        if (!property.hasName("VERSION")) {
            return false;
        } else if (!version.equals(property.getValue().trim())) {
            throw new java.io.IOException("bad version: " + property.getValue() + ", expected " + version);
        }
        return true;
    }

    /**
     * Reads a property from the given VTokenizer
     *
     * @param The VTokenizer to read from
     * @return a property built from the given text input
     */
    private static Property readProperty(DataObject container, VTokenizer vin) throws java.io.IOException {
        String charset;
        String encoding;
        String group;
        String name;
        String tok1;
        String tok2;
        Property property;

        // Whitespace and line breaks are skipped before every token, which lets "TEL ; HOME : 1"
        // parse.
        vin.skipWSLS();
        tok1 = vin.getToken();

        // A null token means end of input, so a missing END marker ends up here as an IOException.
        if (tok1 == null || isSeparatorToken(tok1) ) {
            throw new java.io.IOException("bad format: expected property, got: " + tok1);
        }

        vin.skipWSLS();
        tok2 = vin.getToken();

        if (tok2 == null || !isSeparatorToken(tok2) ) {
            throw new java.io.IOException("bad format: expected ':', got: " + tok2);
        }

        // read the property name and put it into either tok1 (if not group)
        // or in group (if group)
        group = null;
        java.util.List<String> groupTokens = new java.util.ArrayList<String>();
        // With "A.B.TEL", tok1 and tok2 step through each dotted part. The dots kept in
        // groupTokens between inner parts make the group "A.B", and the last part becomes the
        // name.
        while (".".equals(tok2)) {
            // Have a group name.  Go get it.  We must assume that the previous
            // token was the group name; go get the name until we see no more
            // group names
            groupTokens.add(tok1);
            vin.skipWSLS();
            tok1 = vin.getToken();
            if (tok1 == null || isSeparatorToken(tok1)) {
                throw new java.io.IOException("bad format: expected token");
            }
            vin.skipWSLS();
            tok2 = vin.getToken();
            if (tok2 == null || !isSeparatorToken(tok2)) {
                throw new java.io.IOException("bad format: expected \':\'");
            } else if (!".".equals(tok2)) {
                // We have read all groups
                StringBuilder sb = new StringBuilder();
                for (java.util.Iterator<String> i = groupTokens.iterator(); i.hasNext();) {
                    sb.append(i.next());
                }
                group = sb.toString();
            } else {
                groupTokens.add(tok2);
            }
        }
        name = tok1;

        property = new VProperty(container, group, name, null, null);

        // read params, if any.
        while (";".equals(tok2)) {
            // readParameter leaves the next separator for the getToken call below. For a parameter
            // with no value it pushes ';' or ':' back first.
            property.addParameter(readParameter(vin));
            vin.skipWSLS();
            tok2 = vin.getToken();
        }

        if (!":".equals(tok2)) {
            throw new java.io.IOException("bad format: expected ':'");
        }

        encoding = property.getSimpleParameter("ENCODING");
        charset = property.getSimpleParameter("CHARSET");
        // The ENCODING value is compared case-sensitively, so "base64" in lower case is read as a
        // plain value.
        if ("BASE64".equals(encoding)) {
            property.setValue(vin.getBase64Value());
        } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            property.setValue(vin.getQuotedPrintableValue(charset));
        } else {
            property.setValue(vin.getValue(charset));
        }

        return property;
    }

    /**
     * Reads a parameter from the given VTokenizer
     *
     * @param The VTokenizer to read from
     * @return a Parameter built from the given text input
     */
    private static Parameter readParameter(VTokenizer vin) throws java.io.IOException {
        String name;
        vin.skipWSLS();
        String tok1 = vin.getToken();

        if (tok1 == null || isSeparatorToken(tok1) ) {
            throw new java.io.IOException("bad format: expected parameter");
        }

        vin.skipWSLS();
        String tok2 = vin.getToken();
        if (tok2 == null || !isSeparatorToken(tok2) ) {
            throw new java.io.IOException("bad format: expected '='");
        } else if (";".equals(tok2) || ":".equals(tok2)) {
            // A parameter without '=', such as the HOME in
            // "TEL;HOME:1111"
            vin.pushback(tok2.charAt(0));
            return new Parameter(tok1, "");
        } else if (!"=".equals(tok2)) {
            throw new java.io.IOException("bad format: expected '='");
        }
        name = tok1;

        vin.skipWSLS();
        tok1 = vin.getToken();

        if (tok1 == null || isSeparatorToken(tok1)) {
            throw new java.io.IOException("bad format: expected parameter value");
        }
        return new Parameter(name, tok1);
    }

    /**
     * Returns true if the given token, a single character, matches either
     * '=', '.', ';' or ':'.
     *
     * @param The token to check
     * @return true if the given token, a single character, matches either
     *     '=', '.', ';' or ':'.
     */
    private static boolean isSeparatorToken(String token) {
        // Only one-character tokens can be separators. A longer token such as "::" is taken as a
        // name.
        if (token.length() != 1) {
            return false;
        }

        switch (token.charAt(0)) {
            case '=':
                return true;

            case '.':
                return true;

            case ';':
                return true;

            case ':':
                return true;

            default:
                return false;
        }
    }

    /**
     * A map of known VCard parameter values and their associated parameter
     * names.  This map is used to encode the VCard text, so that a name can be
     * omitted when the value matches the known name.
     *
     * <p>The key to the Map is the parameter value.  The value of the Map is the
     * associated parameter name.</p>
     */
    private static final Map<String, String> VCARD_KNOWN_NAMES = new HashMap<String, String>();
    /**
     * The VBKM and VNOTE maps are left empty, so every parameter in those objects is written with
     * its name.
     */
    private static final Map<String, String> VCAL_KNOWN_NAMES;
    private static final Map<String, String> VBKM_KNOWN_NAMES;
    private static final Map<String, String> VNOTE_KNOWN_NAMES;
    static {
        VCARD_KNOWN_NAMES.put("INLINE", "VALUE");
        VCARD_KNOWN_NAMES.put("URL", "VALUE");
        VCARD_KNOWN_NAMES.put("CONTENT-ID", "VALUE");
        VCARD_KNOWN_NAMES.put("CID", "VALUE");

        VCARD_KNOWN_NAMES.put("8BIT", "ENCODING");
        VCARD_KNOWN_NAMES.put("QUOTED-PRINTABLE", "ENCODING");
        VCARD_KNOWN_NAMES.put("BASE64", "ENCODING");

        VCARD_KNOWN_NAMES.put("DOM", "TYPE");
        VCARD_KNOWN_NAMES.put("INTL", "TYPE");
        VCARD_KNOWN_NAMES.put("POSTAL", "TYPE");
        VCARD_KNOWN_NAMES.put("PARCEL", "TYPE");
        VCARD_KNOWN_NAMES.put("HOME", "TYPE");
        VCARD_KNOWN_NAMES.put("WORK", "TYPE");
        VCARD_KNOWN_NAMES.put("PREF", "TYPE");
        VCARD_KNOWN_NAMES.put("VOICE", "TYPE");
        VCARD_KNOWN_NAMES.put("FAX", "TYPE");
        VCARD_KNOWN_NAMES.put("MSG", "TYPE");
        VCARD_KNOWN_NAMES.put("CELL", "TYPE");
        VCARD_KNOWN_NAMES.put("PAGER", "TYPE");
        VCARD_KNOWN_NAMES.put("BBS", "TYPE");
        VCARD_KNOWN_NAMES.put("MODEM", "TYPE");
        VCARD_KNOWN_NAMES.put("CAR", "TYPE");
        VCARD_KNOWN_NAMES.put("ISDN", "TYPE");
        VCARD_KNOWN_NAMES.put("VIDEO", "TYPE");
        VCARD_KNOWN_NAMES.put("AOL", "TYPE");
        VCARD_KNOWN_NAMES.put("APPLELINK", "TYPE");
        VCARD_KNOWN_NAMES.put("ATTMAIL", "TYPE");
        VCARD_KNOWN_NAMES.put("CIS", "TYPE");
        VCARD_KNOWN_NAMES.put("EWORLD", "TYPE");
        VCARD_KNOWN_NAMES.put("INTERNET", "TYPE");
        VCARD_KNOWN_NAMES.put("IBMMAIL", "TYPE");
        VCARD_KNOWN_NAMES.put("MCIMAIL", "TYPE");
        VCARD_KNOWN_NAMES.put("POWERSHARE", "TYPE");
        VCARD_KNOWN_NAMES.put("PRODIGY", "TYPE");
        VCARD_KNOWN_NAMES.put("TLX", "TYPE");
        VCARD_KNOWN_NAMES.put("X400", "TYPE");

        VCARD_KNOWN_NAMES.put("GIF", "TYPE");
        VCARD_KNOWN_NAMES.put("CGM", "TYPE");
        VCARD_KNOWN_NAMES.put("WMF", "TYPE");
        VCARD_KNOWN_NAMES.put("BMP", "TYPE");
        VCARD_KNOWN_NAMES.put("MET", "TYPE");
        VCARD_KNOWN_NAMES.put("PMB", "TYPE");
        VCARD_KNOWN_NAMES.put("DIB", "TYPE");
        VCARD_KNOWN_NAMES.put("PICT", "TYPE");
        VCARD_KNOWN_NAMES.put("TIFF", "TYPE");
        VCARD_KNOWN_NAMES.put("PDF", "TYPE");
        VCARD_KNOWN_NAMES.put("PS", "TYPE");
        VCARD_KNOWN_NAMES.put("QTIME", "TYPE");
        VCARD_KNOWN_NAMES.put("MPEG", "TYPE");
        VCARD_KNOWN_NAMES.put("MPEG2", "TYPE");
        VCARD_KNOWN_NAMES.put("AVI", "TYPE");
        VCARD_KNOWN_NAMES.put("WAVE", "TYPE");
        VCARD_KNOWN_NAMES.put("AIFF", "TYPE");
        VCARD_KNOWN_NAMES.put("PCM", "TYPE");

        VCARD_KNOWN_NAMES.put("X509", "TYPE");
        VCARD_KNOWN_NAMES.put("PGP", "TYPE");

        VCARD_KNOWN_NAMES.put("X-SYNCMLREF1", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF2", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF3", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF4", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF5", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF6", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF7", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF8", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF9", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF10", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF11", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF12", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF13", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF14", "X-SUPPORT-ILLEGAL-VCARD");
        VCARD_KNOWN_NAMES.put("X-SYNCMLREF15", "X-SUPPORT-ILLEGAL-VCARD");
    }

    /**
     * A map of known VCalendar parameter values and their associated names.
     * See the main comment for VCARD_KNOWN_NAMES for more information.
     */
    static {
        VCAL_KNOWN_NAMES = new HashMap<String, String>();
        VCAL_KNOWN_NAMES.put("INLINE", "VALUE");
        VCAL_KNOWN_NAMES.put("URL", "VALUE");
        VCAL_KNOWN_NAMES.put("CONTENT-ID", "VALUE");
        VCAL_KNOWN_NAMES.put("CID", "VALUE");

        VCAL_KNOWN_NAMES.put("8BIT", "ENCODING");
        VCAL_KNOWN_NAMES.put("QUOTED-PRINTABLE", "ENCODING");
        VCAL_KNOWN_NAMES.put("BASE64", "ENCODING");

        VCAL_KNOWN_NAMES.put("WAVE", "TYPE");
        VCAL_KNOWN_NAMES.put("PCM", "TYPE");

        VCAL_KNOWN_NAMES.put("VCARD", "TYPE");
    }

    /**
     * A map of known VBookmark parameter values and their associated names.
     * See the main comment for VCARD_KNOWN_NAMES for more information.
     */
    static {
        VBKM_KNOWN_NAMES = new HashMap<String, String>();
    }

    static {
        VNOTE_KNOWN_NAMES = new HashMap<String, String>();
    }

    /**
     * Formats the given VCard and outputs its on the given Writer.
     *
     * @param vcard The VCard to serialize
     * @param writer The Writer on which to write the serialized VCard
     */
    public static void unparse(VCard2 vcard, Writer writer) {
        PrintWriter out = new PrintWriter(writer);
        out.print("BEGIN:VCARD\r\n");
        Property[] properties = vcard.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                unparseProperty(properties[i], out, VCARD_KNOWN_NAMES);
            }
        }
        out.print("END:VCARD\r\n");
        // The PrintWriter wraps the caller's Writer and is flushed but not closed, so the Writer
        // stays open for the caller.
        out.flush();
    }

    /**
     * Formats the given VCal and outputs it on the given Writer.  The vCal
     * is formatted according to its original character set.
     *
     * @param vcal The VCal to serialize
     * @param writer The Writer on which to write the serialized VCal
     */
    public static void unparse(VCal vcal, Writer writer) {
        unparse(vcal, writer, null);
    }

    /**
     * Formats the given VCalendar and outputs it on the given Writer.  The
     * vCal properties are formatted according to the given character set.
     *
     * @param vcal The VCal to serialize
     * @param writer The Writer on which to write the serialized VCal
     * @param charset The character set to use when converting the Writer's
     *     Unicode output.  If this is null, then the original character set
     *     for this VCard is used.
     */
    public static void unparse(VCal vcal, Writer writer, String charset) {
        PrintWriter out = new PrintWriter(writer);
        out.print("BEGIN:VCALENDAR\r\n");

        Property[] properties = vcal.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                unparseProperty(properties[i], out, VCAL_KNOWN_NAMES, charset);
            }
        }

        CalEntity[] entities = vcal.getEntities();
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                unparseCalEntity(entities[i], out);
            }
        }

        out.print("END:VCALENDAR\r\n");
        out.flush();
    }
    /**
     * Formats the given calendar entity and outputs it on the given
     * PrintWriter.  This method is the part of the unparse() method--the part
     * that is called for each calendar entity.
     *
     * @param entity The calendar entity to serialize
     * @param out The PrintWriter on which to write the serialized entity
     */
    private static void unparseCalEntity(CalEntity entity, PrintWriter out) {
        out.print("BEGIN:");
        out.print(entity.getName());
        out.print("\r\n");
        Property[] properties = entity.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                // Entity properties do not get the requested charset override. It applies only to
                // the calendar-level properties.
                unparseProperty(properties[i], out, VCAL_KNOWN_NAMES);
            }
        }
        out.print("END:");
        out.print(entity.getName());
        out.print("\r\n");
    }

    /**
     * Formats the given VBookmark and outputs it on the given Writer.
     *
     * @param vbkm The VBookmark to serialize
     * @param writer The Writer on which to write the serialized VBookmark
     */
    public static void unparse(VBookmark vbkm, Writer writer) {
        PrintWriter out = new PrintWriter(writer);
        out.print("BEGIN:VBKM\r\n");
        Property[] properties = vbkm.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                unparseProperty(properties[i], out, VBKM_KNOWN_NAMES);
            }
        }
        out.print("END:VBKM\r\n");
        out.flush();
    }
    /**
     * Formats the given VNote and outputs it on the given Writer.
     *
     * @param vnote The VNote to serialize
     * @param writer The Writer on which to write the serialized VNote
     */
    public static void unparse(VNote vnote, Writer writer) {
        PrintWriter out = new PrintWriter(writer);
        out.print("BEGIN:VNOTE\r\n");
        Property[] properties = vnote.getProperties();
        if (properties != null) {
            for (int i = 0; i < properties.length; i++) {
                unparseProperty(properties[i], out, VNOTE_KNOWN_NAMES);
            }
        }
        out.print("END:VNOTE\r\n");
        out.flush();
    }

    /**
     * Formats the given property and outputs it on the given PrintWriter.
     * This method is the part of the unparse methods--the part that is
     * called for each property in an object.
     *
     * @param property The property to format
     * @param out The PrintWriter on which to write the serialized property
     * @param knownNames A Map whose keys contain known parameter values and
     *     whose values contain the associated parameter names.
     */
    private static void unparseProperty(Property property, PrintWriter out, Map<String, String> knownNames) {
        // No charset requested, so let the method decide the charset.
        unparseProperty(property, out, knownNames, null);
    }

    private static void swap(Object[] arr, int i, int j) {
        Object temp = arr[i];
        arr[i] = arr[j];
        arr[j] = temp;
    }

    /**
     * Moves the ENCODING parameter to the first place and the CHARSET
     * parameter right behind it.
     */
    private static void sortParameters(Parameter[] parms) {
        int n = 0;
        if (parms == null) {
            return;
        }
        // we only need to place 2 entries
        for(int i=0;(i < parms.length)&&(n < 2);i++) {
            if("ENCODING".equals(parms[i].getName())) {
                // CHARSET was found first and already sits at index 0. This swap moves it to 1 and
                // puts ENCODING at 0. When i is 1, ENCODING started in slot 1 and the single swap
                // is enough.
                if(n == 1) {
                    swap(parms, 0, 1);
                    if(i != 1) {
                        swap(parms, 0, i);
                    }
                }
                else {
                    swap(parms, 0, i);
                }
                n++;
            }
            else if("CHARSET".equals(parms[i].getName())) {
                // CHARSET goes to slot n. That is slot 0 when ENCODING has not been seen yet, and
                // slot 1 right behind ENCODING when it has.
                swap(parms, n, i);
                n++;
            }
        }
    }

    private static void unparseProperty(Property property, PrintWriter out, Map<String, String> knownNames, String reqCharSet) {
        Parameter[] parameters;
        String group;
        String charset;
        String encoding;

        if ( (group = property.getGroup()) != null) {
            out.print(group);
            out.print('.');
        }
        out.print(property.getName());

        encoding = property.getSimpleParameter("ENCODING");
        charset = property.getSimpleParameter("CHARSET");
        // With no CHARSET, Latin-1 is used, and a quoted-printable value is turned into bytes with
        // it.
        if (charset == null) {
            charset = "ISO-8859-1";
        }

        /*
         * If a certain charset is requested, it replaces the property's
         * charset and quoted-printable is still used when the value needs it.
         */
        if (reqCharSet != null) {
            /* set the property with the new charset */
            charset = reqCharSet;
            property.setParameter(new Parameter ("CHARSET", reqCharSet));
            if ((encoding == null || encoding.equals("8BIT")) &&
                    needsQuotedPrintable(property.getValue())) {
                encoding = "QUOTED-PRINTABLE";
                property.setParameter(new Parameter ("ENCODING", encoding));
            }
        } else if ((encoding == null || encoding.equals("8BIT")) &&
                needsQuotedPrintable(property.getValue())) {
            // Convert to quoted encoding
            encoding = "QUOTED-PRINTABLE";
            property.setParameter(new Parameter ("ENCODING", encoding));

            // Use UTF-8 if the value is not Latin-1
            if (isISO8859_1(property.getValue()))
                charset = "ISO-8859-1";
            else
                charset = "UTF-8";
            property.setParameter(new Parameter ("CHARSET", charset));
        }

        parameters = property.getParameters();
        // sort parameters here
        sortParameters(parameters);
        if (parameters != null) {
            // Each parameter has just been ordered so ENCODING comes first and CHARSET right after
            // it, which puts the transfer encoding ahead of the charset in the output.
            for (int i = 0; i < parameters.length; i++) {
                out.print(';');
                // The parameter name is left out when the known-names map links the value to this
                // very name, so "TYPE=HOME" is written as ";HOME". Encoding values are always
                // written with their name, so "ENCODING=BASE64" stays in full.
                if (!parameters[i].getName().equals(knownNames.get(parameters[i].getValue())) ||
                    (parameters[i].getValue().equals("QUOTED-PRINTABLE")) ||
                    (parameters[i].getValue().equals("BASE64")) ||
                    (parameters[i].getValue().equals("8BIT")))
                {
                    out.print(parameters[i].getName());
                    // An empty value keeps a bare name with no '=', for example ";HOME" from
                    // "TEL;HOME:1111" when HOME is not in the known-names map.
                    if (parameters[i].getValue() != null && !parameters[i].getValue().equals("")) {
                        out.print('=');
                    }
                }
                out.print(parameters[i].getValue());
            }
        }
        out.print(':');

        // The encoding was read before the parameters were rewritten, or set in the branch above,
        // so it matches the ENCODING parameter that was just written.
        if ("BASE64".equals(encoding)) {
            out.print(property.getValue());
            out.print("\r\n");
        } else if ("QUOTED-PRINTABLE".equals(encoding)) {
            try {
                /*
                 * Get the value bytes in the target charset so that no
                 * characters are lost.
                 */
                out.print(Property.Encodings.quotedPrintableEncode(property.getValue().getBytes(charset)));
            } catch (java.io.UnsupportedEncodingException e) {
                throw new RuntimeException("This should not happen: " + e);
            }
        } else {
            out.print(property.getValue());
        }
        // After a quoted-printable or plain value this is the only line end. After a BASE64 value
        // a second CRLF follows the one above, which gives the blank line that closes a base64
        // block.
        out.print("\r\n");
    }

    /**
     * Returns true if the given string must be written as quoted-printable.
     *
     * @param string The string to test
     * @return true if the given string ends with a space or contains
     *     non-ascii or ISO control characters.
     */
    private static boolean needsQuotedPrintable(String string) {
        if (string == null) {
            return false;
        }

        int len = string.length();
        if (len == 0) {
            return false;
        }

        /*
            A trailing space needs quoted printable.
        */
        if (java.lang.Character.isSpaceChar(string.charAt(len-1))) {
            return true;
        }

        for (int i = 0; i < len; i++) {
            /*
                Non-ascii or ISO control characters require
                quoted printable.
            */
            if (java.lang.Character.isISOControl(string.charAt(i)) ||
                string.charAt(i) >= 128)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true if the given string contains only Latin-1 characters.
     *
     * @param string The string to test
     * @return true if the given string contains only Latin-1 characters.
     */
    private static boolean isISO8859_1(String string) {
        for (int i = 0; i < string.length(); i++) {
            // A char at U+0100 or above cannot be held in ISO-8859-1, so the caller chooses UTF-8
            // instead.
            if (string.charAt(i) >= '\u0100')
                return false;
        }
        return true;
    }
}
