/*
 * Builds a SyncML message with the DTD the way responses are built, encodes it to WBXML 1.2,
 * checks the header bytes, decodes it again and checks where Meta fields and binary data end up,
 * then re-encodes the decoded document to the same bytes. The second test shows that
 * makeSubelement places children in the order the DTD gives, whatever order they were added in.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelrara.sync.TSS.SyncMLServer.parser.WBXML;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.util.Base64;

import java.io.ByteArrayInputStream;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A SyncML message made the way the sync engine makes its responses goes through WBXML with the
 * SyncML 1.2 and MetInf code pages and comes back the same.
 */
class SyncMLDTDTest
{
    /**
     * Every element is made in the syncml:syncml namespace, Meta children included; a null text
     * makes an empty element.
     */
    private static Element sub(Element parent, String tag, String text)
    {
        return (text == null) ? SyncMLDTD.DTD.makeSubelement(parent, tag, "syncml:syncml")
                              : SyncMLDTD.DTD.makeSubelement(parent, tag, "syncml:syncml", text);
    }

    @Test
    void syncMLMessageRoundTripsThroughWbxml() throws Exception
    {
        Document doc = SyncMLDTD.DTD.newDocument();
        Element hdr = sub(doc.getDocumentElement(), "SyncHdr", null);
        sub(hdr, "VerDTD", "1.2");
        sub(hdr, "MsgID", "1");
        sub(sub(hdr, "Target", null), "LocURI", "IMEI:4930051");
        Element body = sub(doc.getDocumentElement(), "SyncBody", null);
        Element results = sub(body, "Results", null);
        sub(results, "CmdID", "2");
        Element item = sub(results, "Item", null);
        sub(sub(item, "Source", null), "LocURI", "./devinf12");
        Element meta = sub(item, "Meta", null);
        sub(meta, "Type", "application/vnd.syncml-devinf+wbxml");
        sub(meta, "Format", "bin");
        // Data is given as Base64 text while Format is bin, so the encoder has binary content to
        // write.
        sub(item, "Data", Base64.encode(new byte[] { 2, (byte) 0x9F, 0x53, 0x6A }));
        sub(body, "Final", null);

        byte[] wbxml = SyncMLDTD.WBXML12.encode(doc, WBXML.VERSION1_2, 106, null);
        // version 1.2, public ID 0x1201 (SyncML 1.2), UTF-8
        assertArrayEquals(new byte[] { 0x02, (byte) 0xA4, 0x01, 0x6A }, java.util.Arrays.copyOf(wbxml, 4));

        // The decoder reports the public ID it read along with the document.
        WBXML.WBXMLDocument decoded = WBXML.decode(new ByteArrayInputStream(wbxml), SyncMLDTD.WBXML);
        assertEquals(SyncMLDTD.PUBLICID12, decoded.publicIDcode);
        Element decodedItem = XML.getXMLElement(XML.getXMLElement(XML.getXMLElement(
            decoded.document.getDocumentElement(), "SyncBody"), "Results"), "Item");
        // Meta information is on the MetInf page; binary data came as opaque bytes.
        assertEquals("syncml:metinf", XML.getXMLElement(XML.getXMLElement(decodedItem, "Meta"), "Type").getNamespaceURI());
        // The expected text is the Base64 of the four bytes given to Data above, now found under
        // an OpaqueData element.
        assertEquals("Ap9Tag==", XML.getXMLContents(decodedItem, "OpaqueData"));

        // The decoded document, with its Meta fields already in the metinf namespace and its data
        // as OpaqueData, must encode to exactly the bytes it came from.
        assertArrayEquals(wbxml, SyncMLDTD.WBXML12.encode(decoded.document, WBXML.VERSION1_2, 106, null));
    }

    @Test
    void elementsAddedLateTakeTheirPlaceInTheDtd()
    {
        // Children are added in the order CmdID, Add, NumberOfChanges, Target, which differs from
        // the order the assertion expects.
        Document doc = SyncMLDTD.DTD.newDocument();
        Element sync = sub(sub(doc.getDocumentElement(), "SyncBody", null), "Sync", null);
        sub(sync, "CmdID", "3");
        sub(sync, "Add", null);
        sub(sync, "NumberOfChanges", "1");
        sub(sync, "Target", null);

        // The namespace attribute is removed from the dump so that only the element order is
        // compared.
        assertEquals("<Sync><CmdID>3</CmdID><Target/><NumberOfChanges>1</NumberOfChanges><Add/></Sync>",
            XML.encodeForDump(sync).replace(" xmlns=\"syncml:syncml\"", ""));
    }
}
