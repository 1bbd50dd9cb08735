package com.pelrara.sync.TSS.SyncMLServer.tss;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.ActionRecord;
import com.pelrara.sync.TSS.Action.UpdateFolder;
import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.DevInfDTD;
import com.pelrara.sync.TSS.SyncMLServer.protocol.syncml.SyncItem;
import com.pelrara.sync.TSS.SyncMLServer.tss.conversion.ConvertTSSFolder;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.RawValue;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;
import com.pelrara.sync.logging.XLog;

import java.util.Collection;
import java.util.Map;

import javax.activation.MimeType;

import org.w3c.dom.Element;

/**
 * TSS type for handling mime type application/vnd.omads-folder+xml, used to sync folders.
 * The item mark carries whether a folder is selected for sync.
 */
public class TSSTypeFolder extends TSSType
{

	private static final String SELECTED = "selected";
	private static final String UNSELECTED = "unselected";
		
	/** {@inheritDoc} */
	final @Override String mimeType() {	return "application/vnd.omads-folder+xml"; }

	/** {@inheritDoc} */
	@Override String[] infoTypes() { return new String[] { "Folder" }; }
	
	/** {@inheritDoc} */
	@Override String[] virtualInfoTypes() { return new String[] { "Folder", "WMEmail", "SymbianEmail" }; }

	/** {@inheritDoc} */
	@Override boolean serverPref() { return true; }

	
	/** Support for converting from Folder OMA mimetype into an ActionRecord */
	@Override ActionRecord toActionRecord( String serverURI, String infoType, String folder, SyncItem si, DeviceRecordID drid,
										   TSSDate lmt, MimeType mt, boolean isAdd, Map ctcap, Map prefItems, DeviceType dt )
		throws Exception
	{
		// setVal stays null when the mark is missing or is neither "selected" nor "unselected"
		// (case ignored), so the converter gets null rather than false.
		Boolean setVal = null;
		if ( si.mark != null && si.mark.equalsIgnoreCase( SELECTED ) )
			setVal = Boolean.TRUE;
		else if ( si.mark != null && si.mark.equalsIgnoreCase( UNSELECTED ) )
			setVal = Boolean.FALSE;
			
		// Payload forms are tried in the order string, binary, XML. The first non-null form is
		// converted and the rest are ignored.
		if ( si.getStringData() != null ) {
		    return ConvertTSSFolder.fromOmaDSFolder( si.getStringData(), drid, lmt, folder, setVal );
		} else if ( si.binaryData != null ) {
		    return ConvertTSSFolder.fromOmaDSFolder( si.binaryData, drid, lmt, folder, setVal );
		} else if ( si.xmlData != null ){
		    return ConvertTSSFolder.fromOmaDSFolder( XML.encode( (Element) si.xmlData ), 
												     drid, lmt, folder, setVal );
		} else {
		    // An item with no payload in any form yields null here instead of an exception.
		    return null;
		}
	}

	/** Support for converting from ActionObject into mimetype */
	@Override  void fromActionObject( String serverURI, String infoType, String folder, ActionObject ao, 
									  SyncItem si, Map ctcap,Map prefItems, String requestCharset, DeviceType dt )
	{
		si.useCDATA = true;			
		si.setStringData( ConvertTSSFolder.toOmaDSFolder( ao, ctcap ) );
		
		// mark the item with the folder's selected-for-sync field
		UpdateFolder foldObj = new UpdateFolder( ao );
		RawValue selectedValue = foldObj.findFieldValue( -304 );
		if ( selectedValue != null ) {
            boolean isSelected;
            // Numeric values go through toBoolean. Any other text counts as selected unless it is
            // exactly "0".
            if( selectedValue.isNumeric() ) {
                isSelected = selectedValue.toBoolean();
            } else {
                isSelected = !"0".equals(selectedValue.toString());
            }
			si.mark = isSelected ? SELECTED : UNSELECTED;
		} else {
			si.mark = UNSELECTED;  // consider unselected by default
		}
		
		if ( XLog.isLoggable( XLog.FINEST ) )
		    XLog.zIMPLfinest( "com.pelrara.sync.TSS.SyncMLServer.tss", "TSSTypeFolder", "fromActionObject", 168, 0, "selected for sync = " + si.mark );
	}
	
	/** only ask for the folder name field */
	@Override void setFields( Map ctcap, Collection<String> asf ) 
	{ 
	    // Only the folder name field is requested. Entries already in asf are left in place.
	    asf.add( "!File_Name" );
	}

	
	/**
	 * Add properties for this particular TSS Type to the device info for reporting to the client
	 */
	@Override void addProperties( Element ds, DeviceType specificDevice )
	{
		// This CTCap lists just the name and role properties for the folder mime type.
		Element ct = DevInfDTD.DTD.makeSubelement( ds, "CTCap", "syncml:devinf" );
        DevInfDTD.DTD.makeSubelement( ct, "CTType", "syncml:devinf", mimeType() );
		DevInfDTD.makeProperty( ct, "name" );
		DevInfDTD.makeProperty( ct, "role" );
	}
	
	/** Always maps to all Folder and all EMail folders ('*'). */
	@Override String[][] infoTypesAndFoldersFromVirtual( String virtualInfoType, String virtualFolder, DeviceType dt ) 
	{ 
		// Both arguments are ignored: every virtual type and folder maps to all Folder and all
		// EMail folders. A new array is built on each call.
		String[][] ret = 
		{
			{ "Folder", "*" },
			{ "EMail", "*" }
		};
		
		return ret;
	}
};
