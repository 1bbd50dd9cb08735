/*
 * Describes vCard 4.0 contacts for the SyncML server and converts contact payloads in both
 * directions through ConvertVCard4. Incoming items go through toActionRecord to become
 * ActionRecords. Outgoing ActionObjects are wrapped as UpdateContact and written back into the
 * SyncItem as text. addProperties writes the matching CTCap block into device info, reusing
 * mimeType and verCT so the advertised type and version match the fixed answers.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.converter.vcard.ConvertVCard4;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.activation.MimeType;

import org.w3c.dom.Element;

public class TSSTypeVCard4 extends TSSType {

    @Override
    String mimeType() {
        return "text/vcard";
    }

    /**
     * This value is also the only allowed VERSION value in addProperties, so changing it changes
     * both the VerCT element and the VERSION ValEnum.
     */
    @Override
    String verCT() {
        return "4.0";
    }

    @Override
    String[] infoTypes() {
        return new String[] { "Contact" };
    }

    @Override
    boolean serverPref() {
        return false;
    }

    @Override
    ActionRecord toActionRecord(String svrURI, String dbURI, String formatName, SyncItem item, DeviceRecordID recID,
            TSSDate recTime, MimeType mimeType, boolean contentTypeSpecified, Map ctCap, Map etag, DeviceType deviceType)
            throws IOException {

        ActionRecord contact = null;
        // String data takes precedence. Binary data is converted only when no string is present,
        // and if neither is set the method returns null instead of throwing.
        if (item.getStringData() != null) {
            contact = ConvertVCard4.fromVCard(item.getStringData(), recID, recTime, formatName, ctCap, deviceType);
        } else if (item.binaryData != null) {
            contact = ConvertVCard4.fromVCard(item.binaryData, recID, recTime, formatName, ctCap, deviceType);
        }
        return contact;
    }

    @Override
    void fromActionObject(String svrURI, String dbURI, String formatName, ActionObject obj, SyncItem item, Map ctCap,
            Map etag, String requestCharset, DeviceType devType) {
        // The object is wrapped as an UpdateContact before conversion, and only ctCap and the
        // device type are passed on. svrURI, dbURI, formatName, etag and requestCharset are not
        // used here.
        item.setStringData(ConvertVCard4.toVCard4(new UpdateContact(obj), ctCap, devType));
    }

    /**
     * The body is empty, so ctCap and props are left untouched.
     */
    @Override
    void setFields(Map ctCap, Collection props) {
    }

    @Override
    void addProperties(Element prop, DeviceType devType) {

        Element ctcap = DevInfDTD.DTD.makeSubelement(prop, "CTCap", "syncml:devinf");
        DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", mimeType());
        DevInfDTD.DTD.makeSubelement(ctcap, "VerCT", "syncml:devinf", verCT());

        // Properties
        Element property = null;
        // BEGIN and END accept only VCARD, and VERSION accepts only verCT(). Every later property
        // is listed by name with no value restriction.
        property = DevInfDTD.makeProperty(ctcap, "BEGIN");
        DevInfDTD.DTD.makeSubelement(property, "ValEnum", "syncml:devinf", "VCARD");
        property = DevInfDTD.makeProperty(ctcap, "END");
        DevInfDTD.DTD.makeSubelement(property, "ValEnum", "syncml:devinf", "VCARD");
        property = DevInfDTD.makeProperty(ctcap, "VERSION");
        DevInfDTD.DTD.makeSubelement(property, "ValEnum", "syncml:devinf", verCT());
        DevInfDTD.makeProperty(ctcap, "N");
        DevInfDTD.makeProperty(ctcap, "FN");
        DevInfDTD.makeProperty(ctcap, "NICKNAME");
        DevInfDTD.makeProperty(ctcap, "PHOTO");
        DevInfDTD.makeProperty(ctcap, "BDAY");
        DevInfDTD.makeProperty(ctcap, "ADR");
        DevInfDTD.makeProperty(ctcap, "EMAIL");
        DevInfDTD.makeProperty(ctcap, "LABEL");
        DevInfDTD.makeProperty(ctcap, "TEL");
        DevInfDTD.makeProperty(ctcap, "SOUND");
        DevInfDTD.makeProperty(ctcap, "TZ");
        DevInfDTD.makeProperty(ctcap, "TITLE");
        DevInfDTD.makeProperty(ctcap, "ORG");
        DevInfDTD.makeProperty(ctcap, "NOTE");
        DevInfDTD.makeProperty(ctcap, "URL");
        DevInfDTD.makeProperty(ctcap, "UID");
        DevInfDTD.makeProperty(ctcap, "KEY");
        DevInfDTD.makeProperty(ctcap, "CATEGORIES");
        DevInfDTD.makeProperty(ctcap, "CLASS");

    }
}
