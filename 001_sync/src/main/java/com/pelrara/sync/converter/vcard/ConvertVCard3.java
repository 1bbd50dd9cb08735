/*
 * Static entry points that convert contacts between the server's UpdateContact form and vCard 3
 * data. Text or byte input is parsed by IParser into a VCard3, wrapped in a VCard3Maker and handed
 * to ConverterImplementation, which does the field mapping. The reverse path builds an empty
 * VCard3, lets ConverterImplementation fill it through the maker, and toVCard3 serializes it with
 * IParser.unparseVCard.
 */
package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.IParser;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard3;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

public class ConvertVCard3 {
    public static final String MIMETYPE = "text/vcard";

    /**
     * Private constructor, since the class holds only static methods and is never instantiated.
     */
    private ConvertVCard3() {}

    public static UpdateContact fromVCard(String vcard, DeviceRecordID id, TSSDate modTime, String folder, Map<String, String> ctcap, DeviceType deviceType) throws IOException {
        return fromVCard(IParser.parseVCard(new StringReader(vcard)), id, modTime, folder, ctcap, deviceType);
    }

    public static UpdateContact fromVCard(byte[] vcard, DeviceRecordID id, TSSDate modTime, String folder, Map<String, String> ctcap, DeviceType deviceType) throws IOException {
        return fromVCard(IParser.parseVCard(new ByteArrayInputStream(vcard)), id, modTime, folder, ctcap, deviceType);
    }

    /**
     * Serializes into an in-memory StringWriter, so the result is the whole vCard text as one
     * String.
     */
    public static String toVCard3(UpdateContact ao, Map<String, String> ctcap, DeviceType deviceType) {
        StringWriter sw = new StringWriter();

        IParser.unparseVCard(toVCard(ao, ctcap, deviceType), sw);

        return sw.toString();
    }

    public static UpdateContact fromVCard(VCard3 vcard, DeviceRecordID deviceRecordID, TSSDate recordModTime, String folder, Map<String, String> ctcap, DeviceType deviceType) {
        return ConverterImplementation.fromVCard(new VCard3Maker(vcard), deviceRecordID, recordModTime, folder, ctcap, deviceType);
    }

    /**
     * Wraps a generic ActionObject in an UpdateContact so that both input types share the
     * UpdateContact conversion path.
     */
    public static VCard3 toVCard(ActionObject ao, Map<String, String> ctcap, DeviceType deviceType) {
        return toVCard(new UpdateContact(ao), ctcap, deviceType);
    }

    public static VCard3 toVCard(UpdateContact ao, Map<String, String> ctcap, DeviceType deviceType) {
        // The caller gets this same VCard3 back after ConverterImplementation has added properties
        // to it through the maker.
        VCard3 vcard = new VCard3();
        ConverterImplementation.toVCard(new VCard3Maker(vcard), ao, ctcap, deviceType);
        return vcard;
    }
}
