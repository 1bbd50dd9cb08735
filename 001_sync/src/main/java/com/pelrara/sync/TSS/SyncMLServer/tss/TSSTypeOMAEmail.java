package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSOMAEmail;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TimeZone;

import javax.activation.MimeType;
import javax.mail.MessagingException;

import org.w3c.dom.Element;

/**
 * Implements TSS<->Device derivative for an application/vnd.omads-email+xml object.
 */
class TSSTypeOMAEmail extends TSSType {
	/**
	 * application/vnd.omads-email+xml.
	 */
	@Override
    final String mimeType() {
		return "application/vnd.omads-email+xml";
	}

	/**
	 * Returns the primary infoType for this class.
	 * We support EMail.
	 */
	@Override
    String[] infoTypes() {
		return new String[] { "EMail" };
	}

	/**
	 * Returns the virtual infoTypes for this loader.
	 */
	@Override
    String[] virtualInfoTypes() {
		return new String[] { "EMail", "WMEmail" };
	}
	
	
	@Override
	boolean serverPref() {
		return true;
	}
	

	/**
	 * Convert a device SyncItem to a TSS ActionRecord.
	 * @param serverURI the server URI
	 * @param infoType the infotype of the record
	 * @param folder the folder being synced
	 * @param item the SyncItem, which is the data from the parsed SyncML.
	 * @param id the device rec id of the record to be written to
	 * @param modTime the time of the change to the record on the device
	 * @param mimeType the MIME type from SyncML
	 * @param isAdd true if this is an add, not an update
	 * @param ctcap ctcap map
	 * @param prefItems preferences  
	 * @return the converted device data into ActionRecord format.
	 */
	@Override
    ActionRecord toActionRecord(String serverURI, String infoType, String folder, SyncItem item, DeviceRecordID id, 
			TSSDate modTime, MimeType mimeType, boolean isAdd, 
			Map ctcap, Map prefItems, DeviceType deviceType)
	throws MessagingException, IOException {
		ActionRecord action = null;
		// String, then binary, then XML data are tried in that order; the first one that is
		// non-null wins.
		if (null != item.getStringData())
			return ConvertTSSOMAEmail.fromOMAEmail(item.getStringData(), id, modTime, 
				folder, ctcap, deviceType);
		
		if (null != item.binaryData)
			return ConvertTSSOMAEmail.fromOMAEmail(item.binaryData, id, modTime, folder, 
				ctcap, deviceType);
		
		if (null != item.xmlData)
			return ConvertTSSOMAEmail.fromOMAEmail(XML.encode((Element)(item.xmlData)), 
				id, modTime, folder, ctcap, 
				deviceType);
		// Still null here, meaning the item had no payload in any form.
		return action;
	}

	/**
	 * Converts a TSS ActionObject to device SyncItem.
	 * @param serverURI the server URI
	 * @param infoType the infotype of the record
	 * @param folder the folder being synced
	 * @param ao the ActionObject to convert
	 * @param item the SyncItem to write the converted data into
	 * @param ctcap The map of value indicating some key client/server capabilities.
	 * @param prefItems map containing the preferred format of device date and integer representation
	 * @param requestCharset - charset from http request
	 */
	@Override
    void fromActionObject(String serverURI, String infoType, String folder, ActionObject ao, 
			SyncItem item, Map ctcap, Map prefItems, String requestCharset,
			DeviceType deviceType)
		throws MessagingException, IOException {

		TimeZone prefTimezone = (TimeZone)prefItems.get("!TimezoneID");

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeOMAEmail", "fromActionObject", 133, 0, "tzid="+prefTimezone);

		if (prefTimezone == null)
			prefTimezone = TimeZone.getDefault();

		// The output is stored as UTF-8 binary data rather than string data, so the charset is
		// fixed regardless of requestCharset.
		item.binaryData = ConvertTSSOMAEmail.toOMAEmail(ao, ctcap, deviceType, 
			requestCharset, prefTimezone).getBytes("UTF-8");
	}

	/**
	 * Sets the requested fields.
	 * @param ctcap ctcap map
	 * @param asf the requested fields
	 */
	
	@Override
    void setFields(Map ctcap, Collection<String> asf) {
		ConvertTSSMime.getFieldsEmail(asf);
	}

    /**
     * Creates an arrays of [infoType,folder] pairs from virtual
     * infoType and folder.
     * @param virtualInfoType the virtual infoType
     * @param virtualFolder the virtual folder
     * @param deviceType the device type
     */
	@Override
    String[][] infoTypesAndFoldersFromVirtual(String virtualInfoType, String virtualFolder, DeviceType deviceType) 
	{
	    // Always the same result whatever the arguments: folders are listed before email so that
	    // hierarchy is synced before messages.
	    return new String[][] { {"Folder", "*"}, {"EMail", "*"} };
	}

	@Override
    void addProperties(Element ds, DeviceType deviceType)
	{
		if (ds.getElementsByTagName("SupportHierarchicalSync").getLength() == 0)
			DevInfDTD.DTD.makeSubelement(ds,"SupportHierarchicalSync","syncml:devinf");
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,"CTCap","syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap,"CTType","syncml:devinf",mimeType());
		// Each property advertises its data type: read as bool, received and created as datetime,
		// and emailitem as bin.
		Element property = DevInfDTD.makeProperty(ctcap,"read");
		DevInfDTD.DTD.makeSubelement(property,"DataType","syncml:devinf","bool");
		property = DevInfDTD.makeProperty(ctcap,"received");
		DevInfDTD.DTD.makeSubelement(property,"DataType","syncml:devinf","datetime");
		property = DevInfDTD.makeProperty(ctcap,"created");
		DevInfDTD.DTD.makeSubelement(property,"DataType","syncml:devinf","datetime");
		property = DevInfDTD.makeProperty(ctcap,"emailitem");
		DevInfDTD.DTD.makeSubelement(property,"DataType","syncml:devinf","bin");
	}
}
