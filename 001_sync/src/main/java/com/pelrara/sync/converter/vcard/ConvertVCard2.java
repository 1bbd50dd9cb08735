package com.pelrara.sync.converter.vcard;

import com.pelrara.sync.TSS.Action.ActionObject;
import com.pelrara.sync.TSS.Action.UpdateContact;
import com.pelrara.sync.TSS.SyncMLServer.imc.VCard2;
import com.pelrara.sync.TSS.SyncMLServer.imc.VParser;
import com.pelrara.sync.TSS.TSSDataTypes.DeviceRecordID;
import com.pelrara.sync.TSS.TSSDataTypes.TSSDate;
import com.pelrara.sync.TSS.Util.DeviceType;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Map;

/**
 * Methods for converting version 2 VCards to and from Lotus Traveler
 * Contact objects.
 *
 **/
public class ConvertVCard2
{
    private ConvertVCard2() {}

    /**
     * MIME type for vCard version 2 objects.
     */
    public static final String MIMETYPE = "text/x-vcard";

    public static UpdateContact fromVCard( String vcard,
                                           DeviceRecordID deviceRecordID,
                                           TSSDate recordModTime,
                                           String folder,
                                           Map<String, String>  ctcap,
                                           DeviceType deviceType) throws IOException {
    	// The string overload and the byte-array overload differ only in the parser input; both
    	// pass the device capabilities and device type on.
    	return( fromVCard(VParser.parseVCard(new StringReader(vcard)), deviceRecordID, recordModTime,folder,ctcap, deviceType) );
    }
	
	public static UpdateContact fromVCard( byte [] vcard,
										   DeviceRecordID deviceRecordID,
										   TSSDate recordModTime,
										   String folder,
										   Map<String, String>  ctcap,
                                           DeviceType deviceType) throws IOException {
    	return( fromVCard(VParser.parseVCard(new ByteArrayInputStream(vcard)), deviceRecordID, recordModTime,folder,ctcap, deviceType));
    }
        
	public static String toVCard2( ActionObject ao, Map<String, String>  ctcap, DeviceType deviceType )
    {
        final StringWriter sw = new StringWriter();
        // This overload keeps the device capabilities and device type, unlike toVCardString, which
        // passes none.
        VParser.unparse( toVCard( ao, ctcap, deviceType ), sw );
        return sw.toString();
    }

	/**
	 * Returns Contact object containing state information of the VCard.
	 * @param card
	 * @param deviceRecordID
	 * @param recordModTime
	 * @param folder
	 * @return UpdateContact
	 */
	public static UpdateContact fromVCardString(String card,
												DeviceRecordID deviceRecordID,
												TSSDate        recordModTime,
												String         folder) throws IOException
	{
        VCard2 vcard = VParser.parseVCard( new StringReader( card ) );    

		return ConvertVCard2.fromVCard( vcard, deviceRecordID, recordModTime, folder );
	}

	
	/**
	 * Convenience method for toVCard().
	 * @param ao
	 * @return
	 */
	public static String toVCardString( ActionObject ao )
	{
		VCard2 vcard = ConvertVCard2.toVCard(ao);

		final StringWriter sw = new StringWriter();
		VParser.unparse( vcard, new PrintWriter( sw ) );

		return sw.toString();		
	}


    /**
     * Converts a VCard Object to an UpdateContact without device
     * capabilities or device type.
     *
     * @param vcard
     * @return
     */
    public static UpdateContact fromVCard( VCard2 vcard,
                                           DeviceRecordID deviceRecordID,
                                           TSSDate recordModTime,
                                           String folder )
    {
    	// Passing null capabilities makes every capability lookup in the converter fields yield
    	// null.
    	return( fromVCard( vcard, deviceRecordID, recordModTime, folder, null, null ) );
    }

    
    /**
     * Converts a VCard Object to an UpdateContact.
     *
     * @param vcard
     * @return
     */
    public static UpdateContact fromVCard( VCard2 vcard,
                                           DeviceRecordID deviceRecordID,
                                           TSSDate recordModTime,
                                           String folder,
                                           Map<String, String>  ctcap,
                                           DeviceType deviceType )
    {
        return( ConverterImplementation.fromVCard( new VCard2Maker( vcard ), deviceRecordID, recordModTime, folder, ctcap, deviceType ) );
    }

    /**
     * Converts an ActionObject to a VCard Object.  In this case, we assume
     * that the user is going to treat this Object like a one off because
     * the ActionObject has no SyncML context yet.
     *
     * @param object
     * @return
     */
    public static VCard2 toVCard( ActionObject object )
    {
        // The ActionObject is wrapped in a new UpdateContact before conversion; no capabilities or
        // device type are applied.
        return toVCard(new UpdateContact(object), null, null);
    }

    /**
     * Converts an ActionObject to a VCard Object.  In this case, we assume
     * that the user is going to treat this Object like a one off because
     * the ActionObject has no SyncML context yet.
     *
     * @param object
     * @return
     */
    public static VCard2 toVCard( ActionObject object, Map<String, String>  ctcap, DeviceType deviceType )
    {
    	return( toVCard(new UpdateContact(object), ctcap, deviceType) );
    }

    /**
     * Converts an UpdateContact to a VCard Object.
     *
     * @param contactObject
     * @return
     */
    public static VCard2 toVCard( UpdateContact contactObject, Map<String, String>  ctcap, DeviceType deviceType )
    {
        // The maker writes into retval, so the card returned is the one that was filled.
        VCard2 retval = new VCard2();
        VCard2Maker vcardMaker = new VCard2Maker(retval);
        
        ConverterImplementation.toVCard(vcardMaker, contactObject, ctcap, deviceType);
        return( retval );
    }


}
