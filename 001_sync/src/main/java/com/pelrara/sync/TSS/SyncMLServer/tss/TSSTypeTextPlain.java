/*
 * Converts text/plain SyncML items to and from Note records and advertises that type in device
 * info. toActionRecord gets a string body from the item and hands it to ConvertTSSMime with the
 * record id, modification time and folder. fromActionObject goes the other way and writes the
 * rendered text into the item's string data. No state is kept between calls.
 */
package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;

import javax.activation.MimeType;

import org.w3c.dom.Element;

class TSSTypeTextPlain extends TSSType {
	String mimeType() { return "text/plain"; }
	String[] infoTypes() { return new String[] {"Note"}; }
	boolean serverPref() { return true; }
	
	ActionRecord toActionRecord(String serverURI, String infoType, String folder,
			SyncItem item, DeviceRecordID id, TSSDate modTime,
			MimeType mimeType,
			boolean isAdd, Map ctcap, Map prefItems, DeviceType devType)
			throws UnsupportedEncodingException{
		// String data wins over binary data; the binary path runs only when no string was set.
		String body = item.getStringData();
		// binary data is decoded with the item's charset, falling back to the device's request charset
		if (body == null && item.binaryData != null) {
			String charset = mimeType.getParameter("charset");
			if (charset == null) {
				charset = devType.getRequestCharset();
			}
			// An unknown charset name raises UnsupportedEncodingException, which the method passes
			// on to its caller.
			body = new String(item.binaryData, charset);
		}
		
		if (body != null) {
			return ConvertTSSMime.fromPlain(body, id, modTime, folder);
		} else {
			// An item with neither string nor binary data yields null rather than an exception.
			return null;
		}		
	}

	void fromActionObject(String serverURI, String infoType, String folder,
			ActionObject ao,
			SyncItem item, Map ctcap, Map prefItems,
			String requestCharset, DeviceType devType)
			{
		item.setStringData(ConvertTSSMime.toPlain(ao));
	}
	 
	void setFields(Map ctcap, Collection<String> asf) {
		ConvertTSSMime.getFields(asf);
	}
	void addProperties(Element ds, DeviceType devType) {
		// The capability holds only the content type and version, with no property list.
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,
				"CTCap", "syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap, "CTType", "syncml:devinf", 
				mimeType());
		DevInfDTD.DTD.makeSubelement(ctcap, "VerCT", "syncml:devinf", 
				verCT());
	}

}
