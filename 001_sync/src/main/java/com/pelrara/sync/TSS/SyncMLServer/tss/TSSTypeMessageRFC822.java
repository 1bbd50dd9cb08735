package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionConstants;
import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateEMail;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSMime;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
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
 * Derivative for message/rfc822
 */
final class TSSTypeMessageRFC822 extends TSSType {
	/**
	 * Alternate MIME types accepted for message/rfc822.
	 */
	private static final String TEXT_MESSAGE = "text/message";
	private static final String MESSAGE_RFC2822 = "message/rfc2822";
	/**
	 * Returns the primary mime type for this class.
	 * We support message/rfc822 (SyncML).
	 */
	@Override
    String mimeType() {
		return "message/rfc822";
	}

	@Override
    String[] alternateMimeTypes() {
		return new String[] { TEXT_MESSAGE, MESSAGE_RFC2822 };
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
		return new String[] { "EMail", "Nokia9500Email",  "SymbianEmail", "WMEmail" };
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
        // Stays null when the device sends no mark, or an unrecognized one, meaning the read state
        // is left unchanged.
        Boolean readUnreadFlag = null;
        
        if (item.mark != null)
        {
            if ("read".equals(item.mark))
            {
                readUnreadFlag = Boolean.TRUE;
            }
            else if ("unread".equals(item.mark))
            {
                readUnreadFlag = Boolean.FALSE;
            }
        }
		
		// String data takes precedence over binary data.
		if (null != item.getStringData())
			return ConvertTSSMime.fromRFC822(item.getStringData(), id, modTime, folder, ctcap, deviceType, readUnreadFlag, 
			    item.flagStatus, item.flagDate, item.flagText);
		
		if (null != item.binaryData)
			return ConvertTSSMime.fromRFC822(item.binaryData, id, modTime, folder, ctcap, deviceType, readUnreadFlag, 
			    item.flagStatus, item.flagDate, item.flagText);
		
        // if client only updated the read flag or the flag fields
        if (readUnreadFlag != null || item.flagStatus!= null ||
			item.flagDate!= null ||	item.flagText!= null)
        {
            return ConvertTSSMime.fromRFC822(id, modTime, folder, readUnreadFlag, 
			    item.flagStatus, item.flagDate, item.flagText);
        }
        
		// A null result means the item carried no content and no flag change.
		return null;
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
    void fromActionObject(String serverURI, String infoType, String folder, ActionObject ao, SyncItem item, 
		Map ctcap, Map prefItems, 
		String requestCharset, DeviceType deviceType)
	throws MessagingException, IOException {
		// Set before the body is written because RFC822 text may contain markup-significant
		// characters.
		item.useCDATA = true;

		TimeZone prefTimeZone = (TimeZone)prefItems.get("!TimezoneID");

		if (XLog.isLoggable(XLog.FINEST))
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeMessageRFC822", "fromActionObject", 168, 0, "tzid="+prefTimeZone);

		if (prefTimeZone == null)
			prefTimeZone = TimeZone.getDefault();

		UpdateEMail email = new UpdateEMail(ao);
		
		boolean readChangeOnly = false;

		// check to see if this is a read change only
		RawValue rawValue = email.findFieldValue(-268);
		// The read-only shortcut applies only to Symbian devices or clients that advertise
		// FieldLevel support; other devices always get the full message.
		if (rawValue != null && (deviceType.isSymbianDevice() || (ctcap != null && ctcap.containsKey("FieldLevel"))))
		{
			if (XLog.isLoggable(XLog.FINEST))
				XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeMessageRFC822", "fromActionObject", 180, 0, "unread change only = "+rawValue.toBoolean());
				
			readChangeOnly = rawValue.toBoolean();
		}
		
		rawValue = email.findFieldValue(-247);
		if (rawValue != null) {
			boolean read = true;
			if (rawValue.isNumeric()) {
				read = rawValue.toBoolean();
			} else {
				// non-numeric values other than "0" count as read
				read = !rawValue.toString().equals("0");
			}			
			item.mark = read ? "read" : "unread";
		} else {
			item.mark = "unread";
			// Without a read field there is nothing change-only to report, so the full message
			// must be sent.
			readChangeOnly = false; // make sure were not reporting a read change only
			
            if (XLog.isLoggable(XLog.SEVERE))
                XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeMessageRFC822", "fromActionObject", 195, 0,
                        "Defaulting to unread, read flag was not available in ActionObject recordID=" + ao.getRecordID());
		}

		// Each flag field is sent only when the client's ctcap advertises it; an empty string
		// tells the device the flag was removed.
		if (ctcap != null && ctcap.containsKey("FlagStatus"))
		{
			rawValue = email.findFieldValue(-281);
			if (rawValue != null)
				item.flagStatus = rawValue.toString();
			else
				item.flagStatus = ""; // indicate deleted
		}
		if (ctcap != null && ctcap.containsKey("FlagDate"))
		{
			rawValue = email.findFieldValue(-295);
			if (rawValue != null)
				item.flagDate = rawValue.toString();
			else
				item.flagDate = ""; // indicate deleted
		}
		if (ctcap != null && ctcap.containsKey("FlagText"))
		{
			rawValue = email.findFieldValue(-296);
			if (rawValue != null)
				item.flagText = rawValue.toString();
			else
				item.flagText = ""; // indicate deleted
		}
		
		// for this action type, indicate it's not a read change only so that the data is included
		if (ao.getActionType() == ActionConstants.ACTION_INSERT_RECORD)
		{
			readChangeOnly = false;
		}
		

		// if not a read change only
		if (!readChangeOnly)
		{
			// For a read change only, no body is set; the item carries just the mark and flag
			// fields.
			item.setStringData(ConvertTSSMime.toRFC822(ao, ctcap, deviceType, 
				requestCharset, prefTimeZone));
				
			RawValue rv = email.findFieldValue(-314);
			if(null!=rv)
			{
				// Streamed data info is attached only when the body is sent.
				item.sdi = rv.getStreamedDataInfo();
			}
		}
	}

	/**
	 * Sets the requested fields into the object.
	 * @param ctcap ctcap hashtable
	 * @param asf the requested fields
	 */
	
	@Override
    void setFields(Map ctcap, Collection<String> asf) {
		ConvertTSSMime.getFieldsEmail(asf);
	}

	/**
	 * Returns the default MIME type for the specified infoType.
	 * @param infoType infoType being used
	 * @param devinf the device info collected so far
	 */
	@Override
    String mimeType(String infoType, Map devinf, DeviceType deviceType) {
		return super.mimeType(infoType, devinf, deviceType);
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
	    String[][] types =(String[][]) null;
		
		// Symbian and WM virtual types also sync the folder hierarchy, listing "Folder" before
		// "EMail"; Nokia9500 syncs email only.
		if ("Nokia9500Email".equals(virtualInfoType))
	    { 
	        types = new String[][] { {"EMail", "*"} };
	    }
	    else if ("WMEmail".equals(virtualInfoType) || "SymbianEmail".equals(virtualInfoType))
	    { 
	        types = new String[][] { {"Folder", "*"}, {"EMail", "*"} };
	    }
		
		// generic device types 200 and 100 sync EMail only
		if ( (types == null) && 
		(200 == deviceType.getGenericDeviceType() || 100 == deviceType.getGenericDeviceType()) )
		{
			return new String[][] { {"EMail", "*"} };
		}
		
		if (types != null)
	    	return types;
	    else 
			return super.infoTypesAndFoldersFromVirtual(virtualInfoType, 
				virtualFolder, deviceType);
	}


	@Override
    void addProperties(Element ds, DeviceType specificDevice)
	{
		// Avoids a duplicate SupportHierarchicalSync element when another type has already added
		// one to the same datastore.
		if (ds.getElementsByTagName("SupportHierarchicalSync").getLength() == 0)
			DevInfDTD.DTD.makeSubelement(ds,"SupportHierarchicalSync","syncml:devinf");
		Element ctcap = DevInfDTD.DTD.makeSubelement(ds,"CTCap","syncml:devinf");
		DevInfDTD.DTD.makeSubelement(ctcap,"CTType","syncml:devinf",mimeType());
		DevInfDTD.DTD.makeSubelement(ctcap,"VerCT","syncml:devinf",verCT());
	}
	
}
