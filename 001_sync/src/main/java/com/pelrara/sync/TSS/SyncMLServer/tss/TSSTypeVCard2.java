/*
 * Converts vCard 2.1 items, typed text/x-vcard, to and from Contact records through ConvertVCard2,
 * and advertises that format in device info. Incoming items are converted from their string data
 * when present, otherwise from their raw bytes. Outgoing records become string data. serverPref
 * returns true here, unlike the vCard 3.0 type.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.converter.vcard.ConvertVCard2;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;

import javax.activation.MimeType;

import org.w3c.dom.Element;

class TSSTypeVCard2 extends TSSType {
	String mimeType() { return "text/x-vcard"; }
	String verCT() { return "2.1"; }
	String[] infoTypes() { return new String[] {"Contact"}; }
	boolean serverPref() { return true; }
	
	ActionRecord toActionRecord(String serverURI, String infoType, String folder,
			SyncItem item, DeviceRecordID id, TSSDate modTime,
			MimeType mimeType,
			boolean isAdd, Map ctcap, Map prefItems, DeviceType devType)
			throws IOException {
		// String data takes precedence; the byte-array overload of fromVCard is used only when no
		// string is set, and an empty item gives null.
		if (item.getStringData() != null) {
			return ConvertVCard2.fromVCard(item.getStringData(), id, modTime, folder,
												ctcap, devType);
		} else if (item.binaryData != null) {
			return ConvertVCard2.fromVCard(item.binaryData, id, modTime, folder,
											ctcap, devType);
		} else {
			return null;
		}		
	}
	void fromActionObject(String serverURI, String infoType, String folder,
								ActionObject ao,
								SyncItem item, Map ctcap, Map prefItems,
								String requestCharset, DeviceType devType)
			 {
		// The ActionObject goes to the converter directly, while the vCard 3.0 type wraps it in an
		// UpdateContact first.
		item.setStringData(ConvertVCard2.toVCard2(ao, ctcap, devType));
	}
	 
	/**
	 * Adds nothing to asf, so this type contributes no field names.
	 */
	void setFields(Map ctcap, Collection asf) {}
	void addProperties(Element ds, DeviceType devType) {
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,
				"CTCap", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", 
				mimeType());
		DevInfDTD.DTD.makeSubelement(ctcap, "VerCT", "syncml:devinf", 
				verCT());
		Element prop;
		
		// BEGIN, END and VERSION each carry a ValEnum, pinning the wrapper to VCARD and the
		// version to verCT(), "2.1".
		prop = DevInfDTD.makeProperty(ctcap, "BEGIN");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VCARD");
		
		prop = DevInfDTD.makeProperty(ctcap, "END");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				"VCARD");
		
		prop = DevInfDTD.makeProperty(ctcap, "VERSION");
		DevInfDTD.DTD.makeSubelement(prop, "ValEnum", "syncml:devinf", 
				verCT());
		
		// The remaining contact properties are listed by name only, without value lists.
		DevInfDTD.makeProperty(ctcap, "N");
		DevInfDTD.makeProperty(ctcap, "FN");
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
	}

}
