/*
 * Carries the contents of a SyncML Cred or Chal element as public string fields. The Element
 * constructor and getCred fill it from a parsed message, and makeChal or makeCred append a new
 * element under a given parent from the current field values. Because the fields are public, a
 * blank instance can be filled by hand before one of the make methods is called.
 */
package com.pelrara.sync.TSS.SyncMLServer.protocol.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.TSS.SyncMLServer.parser.syncml.SyncMLDTD;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Holds SyncMLDTD.Tags.CRED data for authentication.
 */
public class SyncAuth implements Serializable
{
	private static final long	serialVersionUID	= -2030398727475298594L;
	
	public static final String AUTH_ERROR_CREDENTIALS_UNKNOWN_ENDING_SESSION	= "error";

	public static final String AUTH_HTTP_SERVER 		= "syncml:auth-httpServer";
	public static final String AUTH_BASIC 				= "syncml:auth-basic";
	public static final String AUTH_MAC		 			= "syncml:auth-MAC";

	public static final String HMAC_HEADER			= "X-SYNCML-HMAC";  

	public String type;
	public String format;
	public String data;
	public String user;
	public String nextNonce;

	/**
	 * Transient, so it is null again after deserialization.
	 */
	public transient String algorithm;

	public SyncAuth()
	{
	}

	/**
	 * Any tag other than Cred or Chal throws IllegalArgumentException carrying the tag name; the
	 * Meta child is optional, and without it type, format and nextNonce stay null.
	 */
	public SyncAuth(Element auth)
	{
		String tag = auth.getLocalName();
		if (!tag.equals("Cred") && !tag.equals("Chal"))
		{
			throw new IllegalArgumentException(tag);
		}

		Element meta = XML.getXMLElement(auth, "Meta");
		if (meta != null)
		{
			type = XML.getXMLContents(meta, "Type");
			format = XML.getXMLContents(meta, "Format");
			nextNonce = XML.getXMLContents(meta, "NextNonce");
		}
		
		data = XML.getXMLContents(auth, "Data");
		
		// fall back to OpaqueData when there is no Data element
		if (data == null)
			data = XML.getXMLContents(auth, "OpaqueData");
	}

	/**
	 * Meta is always created, even when all three values are null; data and user are not written
	 * into a challenge.
	 */
	public Element makeChal(Element parent)
	{
		// chal
		Element chal = SyncMLDTD.DTD.makeSubelement(parent,
			"Chal", "syncml:syncml");

		Element meta = SyncMLDTD.DTD.makeSubelement(chal, "Meta", "syncml:syncml");
		if (type != null)
		{
			SyncMLDTD.DTD.makeSubelement(meta, "Type",
				"syncml:syncml", type);
		}
		if (format != null)
		{
			SyncMLDTD.DTD.makeSubelement(meta, "Format",
				"syncml:syncml", format);
		}      
		if (nextNonce != null)
		{
			SyncMLDTD.DTD.makeSubelement(meta, "NextNonce",
				"syncml:syncml", nextNonce);
		}
		return chal;
	}      

	/**
	 * Type and format go under Meta, while data is placed directly under Cred; nextNonce and user
	 * are not written.
	 */
	public Element makeCred(Element parent)
	{
		// cred
		Element cred = SyncMLDTD.DTD.makeSubelement(parent,
			"Cred", "syncml:syncml");

		Element meta = SyncMLDTD.DTD.makeSubelement(cred,
			"Meta", "syncml:syncml");
		if (type != null)
		{
			SyncMLDTD.DTD.makeSubelement(meta, "Type",
				"syncml:syncml", type);
		}
		if (format != null)
		{
			SyncMLDTD.DTD.makeSubelement(meta, "Format",
				"syncml:syncml", format);
		}
		if (data != null)
		{
			SyncMLDTD.DTD.makeSubelement(cred, "Data",
				"syncml:syncml", data);
		}

		return cred;
	}

	/**
	 * Returns null when the parent has no Cred child, otherwise parses the first Cred found.
	 */
	public static SyncAuth getCred(Element parent)
	{
		Element cred = XML.getXMLElement(parent, "Cred");
		if (cred == null) return null;
		return new SyncAuth(cred);
	}

	public byte[] computeHMAC(byte[] body)
	{
		// HMAC computation is not implemented
		return null;
	}

}  // class
