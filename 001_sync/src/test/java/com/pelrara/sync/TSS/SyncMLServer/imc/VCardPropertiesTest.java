/*
 * Parses vCard text with the 2.1 parser, the 4.0 parser and the earlier 4.0 parser, checks the
 * properties, parameters, groups and decoded values they produce, and requires unparsing to give
 * back the input text character for character. The two last tests check the helpers of Property on
 * their own: escaping in compound values, and reading and writing date-times with and without a
 * time zone.
 */
package com.pelrara.sync.TSS.SyncMLServer.imc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

/**
 * Contacts in vCard 2.1 and 4.0 are read into properties and written back unchanged.
 */
class VCardPropertiesTest
{
    @Test
    void vCard21ContactParsesIntoPropertiesAndWritesBack() throws Exception
    {
        // Every line ends in CRLF because the round trip at the end compares the writer's output
        // with this exact string; the NOTE value is quoted-printable in UTF-8.
        String text = "BEGIN:VCARD\r\nVERSION:2.1\r\nN:Funk;Don;;;\r\nTEL;WORK;VOICE:+1 555 0100\r\n"
            + "item1.ADR;HOME:;;1 Main St;Springfield;;12345;USA\r\n"
            + "NOTE;ENCODING=QUOTED-PRINTABLE;CHARSET=UTF-8:Caf=C3=A9=0D=0Anext line\r\nEND:VCARD\r\n";

        VCard2 card = VParser.parseVCard(new StringReader(text));

        Property tel = card.getSingleProperty("TEL");
        // A bare 2.1 type such as WORK reads as a parameter with an empty value, while a type the
        // line lacks gives null.
        assertEquals("", tel.getSimpleParameter("WORK"));
        assertNull(tel.getSimpleParameter("HOME"));
        Property adr = card.getSingleProperty("ADR");
        // The "item1." prefix is kept as the property's group and is not part of its name, so the
        // lookup by "ADR" finds it.
        assertEquals("item1", adr.getGroup());
        // Seven semicolon-separated components come out, with the empty ones kept as empty strings
        // rather than dropped.
        assertEquals(Arrays.asList("", "", "1 Main St", "Springfield", "", "12345", "USA"),
            Arrays.asList(Property.Encodings.semicolonSplit(adr.getValue())));
        // Quoted-printable decoding turns =0D=0A into CRLF and the two escaped UTF-8 bytes into
        // the single accented character.
        assertEquals("Caf\u00e9\r\nnext line", card.getSimpleProperty("NOTE"));

        StringWriter out = new StringWriter();
        VParser.unparse(card, out);
        assertEquals(text, out.toString());
    }

    @Test
    void vCard40ContactParsesIntoPropertiesAndWritesBack() throws Exception
    {
        // The 4.0 text uses lower-case TYPE values and backslash escapes for a comma and a newline
        // inside values.
        String text = "BEGIN:VCARD\r\nVERSION:4.0\r\nFN:Don Funk\r\nTEL;TYPE=work,voice:+1-555-0100\r\n"
            + "ADR;TYPE=home:;;1 Main St\\, Apt 2;Springfield;;12345;USA\r\nNOTE:first\\nsecond\\, third\r\n"
            + "REV:20210304T101112Z\r\nEND:VCARD\r\n";

        VCard4 card = IParserv4.parseVCard(new StringReader(text));

        // types are compared in upper case whatever case vCard 4.0 writes them in
        assertEquals(Arrays.asList("WORK", "VOICE"), card.getSingleProperty("TEL").getValues());
        // destructure splits on semicolons and then on commas, so component 2 is the street, and
        // the escaped comma stays inside its single value.
        assertArrayEquals(new String[] { "1 Main St, Apt 2" }, Property.Encodings.destructure(card.getSimpleProperty("ADR"))[2]);
        // The \n escape becomes CRLF and the escaped comma becomes a plain comma.
        assertEquals("first\r\nsecond, third", card.getSimpleProperty("NOTE"));
        // The REV value ends in Z, so it is read as UTC without any zone being passed.
        assertEquals(1614852672000L, Property.Dates.getDateValue(card.getSimpleProperty("REV")).getTime());

        StringWriter out = new StringWriter();
        IParserv4.unparseVCard(card, out);
        assertEquals(text, out.toString());
    }

    @Test
    void earlierVCard40ParserReadsTypesWithoutName() throws Exception
    {
        // The earlier parser accepts CELL as a parameter without a TYPE= name.
        VCard4 card = IParserv4_old.parseVCard(new StringReader("BEGIN:VCARD\r\nVERSION:4.0\r\nTEL;CELL:123\r\nEND:VCARD\r\n"));
        card.getSingleProperty("TEL").addParameter(new Parameter("TYPE", "HOME"));

        StringWriter out = new StringWriter();
        IParserv4_old.unparseVCard(card, out);
        // The added TYPE=HOME parameter is written as a bare HOME, in the same form CELL was read
        // in.
        assertEquals("BEGIN:VCARD\r\nVERSION:4.0\r\nTEL;CELL;HOME:123\r\nEND:VCARD\r\n", out.toString());
    }

    @Test
    void compoundValuesKeepEscapedSeparators()
    {
        // A null component becomes an empty one, and a semicolon inside a component is escaped
        // with a backslash.
        String joined = Property.Encodings.semicolonJoin(new String[] { "a;b", null, "c" });
        assertEquals("a\\;b;;c", joined);
        assertEquals(Arrays.asList("a;b", "", "c"), Arrays.asList(Property.Encodings.semicolonSplit(joined)));

        // Inner arrays are joined with commas and outer ones with semicolons; commas and
        // backslashes inside values are escaped, so w\v becomes w\\v.
        String structured = Property.Encodings.structure(new String[][] { { "x,y", "z" }, { "w\\v" } });
        assertEquals("x\\,y,z;w\\\\v", structured);
        assertArrayEquals(new String[][] { { "x,y", "z" }, { "w\\v" } }, Property.Encodings.destructure(structured));
    }

    @Test
    void localTimeIsReadOnlyInAZone()
    {
        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        // A local time without Z has no instant unless a zone is given, so this overload returns
        // null.
        assertNull(Property.Dates.getDateValue("20210304T101112"));
        Date local = Property.Dates.getDateValue("20210304T101112", newYork);
        // The assertion fixes the offset: 10:11:12 in New York is 15:11:12 UTC, five hours later.
        assertEquals("20210304T151112Z", Property.Dates.formatDateTime(local));
        assertEquals("20210304T101112", Property.Dates.formatDateTime(local, newYork));
        // Going back one hour from 16:11:12Z lands on 15:11:12Z, the same instant as the local
        // time read above.
        assertEquals(local, Property.Dates.advanceDuration("-PT1H", Property.Dates.getDateValue("20210304T161112Z"), newYork));
    }
}
