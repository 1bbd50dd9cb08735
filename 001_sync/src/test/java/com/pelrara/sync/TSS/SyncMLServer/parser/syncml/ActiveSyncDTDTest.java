/*
 * Decodes an ActiveSync WBXML message into a DOM whose element namespaces name the code pages, and
 * requires encoding it again to give the same bytes. The second test builds a Ping document
 * through the DTD and checks the bytes the encoder writes for it. The hex helper turns the byte
 * text written in the tests into arrays.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;

import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ActiveSync WBXML goes through the code pages of the published ActiveSync WBXML algorithm.
 */
class ActiveSyncDTDTest
{
    /**
     * Parses whitespace-separated hex pairs; the cast wraps values above 7F into negative bytes,
     * so "FF" gives -1.
     */
    private static byte[] hex(String s)
    {
        String[] parts = s.trim().split("\\s+");
        byte[] b = new byte[parts.length];
        for (int i = 0; i < parts.length; i++)
            b[i] = (byte) Integer.parseInt(parts[i], 16);
        return b;
    }

    /**
     * The Sync response with a new contact of the published algorithm's example (Sync, Collection,
     * Add with AirSyncBase Body and Contacts fields).
     */
    @Test
    void publishedSyncResponseDecodesAndEncodesBack() throws Exception
    {
        // The round trip at the end only holds if encode rebuilds every byte of this sequence,
        // header included, from the DOM plus the version 3 and charset 106 it is given.
        byte[] wbxml = hex("03 01 6A 00 45 5C 4F 50 03 43 6F 6E 74 61 63 74 73 00 01 4B 03 32 00 01 52 03 32 00 01"
            + " 4E 03 31 00 01 56 47 4D 03 32 3A 31 00 01 5D 00 11 4A 46 03 31 00 01 4C 03 30 00 01 4D 03 31 00 01 01"
            + " 00 01 5E 03 46 75 6E 6B 2C 20 44 6F 6E 00 01 5F 03 44 6F 6E 00 01 69 03 46 75 6E 6B 00 01"
            + " 00 11 56 03 31 00 01 01 01 01 01 01 01");

        // Decoding gives each element the namespace of the code page its tag came from, which is
        // what the namespace assertions below read.
        Document doc = ActiveSyncDTD.WBXMLAS.decode(wbxml);

        // The path is walked one level at a time by local name, down from the root to the Add
        // command.
        Element add = XML.getXMLElement(XML.getXMLElement(XML.getXMLElement(XML.getXMLElement(
            doc.getDocumentElement(), "Collections"), "Collection"), "Commands"), "Add");
        Element data = XML.getXMLElement(add, "ApplicationData");
        assertEquals("2:1", XML.getXMLContents(add, "ServerId"));
        assertEquals("Funk, Don", XML.getXMLContents(data, "FileAs"));
        // Fields under the same ApplicationData keep different namespaces, and encode needs them
        // to write the page switches back in the same places.
        assertEquals("Contacts:", XML.getXMLElement(data, "FileAs").getNamespaceURI());
        assertEquals("AirSyncBase:", XML.getXMLElement(data, "NativeBodyType").getNamespaceURI());

        // With null as the last argument, encode must still reproduce the input exactly.
        assertArrayEquals(wbxml, ActiveSyncDTD.WBXMLAS.encode(doc, (byte) 3, 106, null));
    }

    @Test
    void responseMadeInItsNamespaceUsesItsCodePage() throws Exception
    {
        // The root and all its children are made in the "Ping:" namespace, so the encoder has to
        // switch away from the default page first.
        Document doc = ActiveSyncDTD.DTD.newDocument("Ping:", "Ping");
        ActiveSyncDTD.DTD.makeSubelement(doc.getDocumentElement(), "Status", "Ping:", "2");
        ActiveSyncDTD.DTD.makeSubelement(ActiveSyncDTD.DTD.makeSubelement(
            doc.getDocumentElement(), "Folders", "Ping:"), "Folder", "Ping:", "5");

        // switch to page 13 (Ping), then Ping 0x05, Status 0x07, Folders 0x09, Folder 0x0A
        assertArrayEquals(hex("03 01 6A 00 00 0D 45 47 03 32 00 01 49 4A 03 35 00 01 01 01"),
            ActiveSyncDTD.WBXMLAS.encode(doc, (byte) 3, 106, Collections.singletonList("Ping:")));
    }
}
