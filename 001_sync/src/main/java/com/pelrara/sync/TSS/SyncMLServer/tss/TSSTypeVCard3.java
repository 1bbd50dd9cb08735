/*
 * Converts vCard 3.0 items, typed text/vcard, to and from Contact records through ConvertVCard3,
 * and advertises that format in device info. It mirrors the 2.1 type but reports serverPref as
 * false and wraps outgoing records in an UpdateContact before conversion. It also lists NICKNAME,
 * CATEGORIES and CLASS among its properties.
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
import com.pelrara.sync.converter.vcard.ConvertVCard3;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.activation.MimeType;

import org.w3c.dom.Element;

class TSSTypeVCard3 extends TSSType {
	String mimeType() { return "text/vcard"; }
	String verCT() { return "3.0"; }
	String[] infoTypes() { return new String[] {"Contact"}; }
	boolean serverPref() { return false; }
	ActionRecord toActionRecord(String serverURI, String infoType, String folder,
		SyncItem item, DeviceRecordID id, TSSDate modTime,
		MimeType mimeType,
		boolean isAdd, Map ctcap, Map prefItems, DeviceType devType)
		throws IOException {
		// String data is tried first and the raw bytes second; an item carrying neither yields
		// null, not an exception.
		if (item.getStringData() != null) {
			return ConvertVCard3.fromVCard(item.getStringData(), id, modTime, folder,
						ctcap, devType);
		} else if (item.binaryData != null) {
			return ConvertVCard3.fromVCard(item.binaryData, id, modTime, folder,
										ctcap, devType);
		} else {
			return null;
		}		
	}
	void fromActionObject(String serverURI, String infoType, String folder,
						ActionObject ao,
						SyncItem item,
						Map ctcap, Map prefItems, 
						String requestCharset, DeviceType devType)
			 {
		// The record is wrapped in an UpdateContact, and ConvertVCard3 turns that wrapper, not the
		// ActionObject itself, into the vCard text.
		UpdateContact contact = new UpdateContact(ao);
		item.setStringData(ConvertVCard3.toVCard3(contact, ctcap, devType));
	}

	/**
	 * Leaves asf untouched, so no field names are added for this type.
	 */
	void setFields(Map ctcap, Collection asf) {	}
	void addProperties(Element ds, DeviceType devType) {
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,
						"CTCap", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", 
						mimeType());
		DevInfDTD.DTD.makeSubelement(ctcap, "VerCT", "syncml:devinf", 
						verCT());
		
		Element prop;
		
		// Only BEGIN, END and VERSION carry ValEnum children: VCARD for the wrapper and verCT(),
		// "3.0", for the version.
		prop = DevInfDTD.makeProperty(ctcap, "BEGIN");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
						"VCARD");
		
		prop = DevInfDTD.makeProperty(ctcap, "END");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
						"VCARD");
		
		prop = DevInfDTD.makeProperty(ctcap, "VERSION");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
						verCT());
		
		// The rest are listed by name alone with no value lists, CLASS included, unlike the
		// vCalendar capability, which enumerates its CLASS values.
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
