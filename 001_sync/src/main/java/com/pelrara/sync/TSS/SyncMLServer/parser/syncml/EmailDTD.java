/*
 * Builds and reads the XML email object of the SyncML email extension, using the DTD_INFO table to
 * drive an XML.DTD helper. parse writes a read flag and, when given, the raw email item into a new
 * document and returns it as text. unparse decodes bytes back into a caller's map, keyed by the
 * same tag names that parse writes. The two methods share only the tag constants and the DTD, so
 * Tags.READ and Tags.EMAILITEM are the keys a caller should look up.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class EmailDTD
{
	public static final String	MIMETYPE_XML		= "application/vnd.omads-email+xml";

	public static final class Tags
	{
		public static final String	EMAIL			= "Email";
		public static final String	READ				= "read";
		public static final String	FORWARDED		= "forwarded";
		public static final String	REPLIED			= "replied";
		public static final String	RECEIVED		= "received";
		public static final String	CREATED			= "created";
		public static final String	MODIFIED		= "modified";
		public static final String	DELETED			= "deleted";
		public static final String	FLAGGED		= "flagged";
		public static final String	EMAILITEM		= "emailitem";
		public static final String	EXT				= "Ext";
		public static final String	XNAM				= "XNam";
		public static final String	XVAL				= "XVal";
	}

	/**
	 * Each row names an element, then the string "syncml:syncml", then the tags listed under it:
	 * Email lists its ten children, Ext lists XNam and XVal, and the leaf rows list none.
	 */
	private static final String[][]	DTD_INFO	=
														{
															{
																Tags.EMAIL, "syncml:syncml",
																Tags.READ,
																Tags.FORWARDED, Tags.REPLIED, Tags.RECEIVED, Tags.CREATED, Tags.MODIFIED, Tags.DELETED, Tags.FLAGGED, Tags.EMAILITEM, Tags.EXT
															},
															{
																Tags.READ, "syncml:syncml"
															},
															{
																Tags.FORWARDED, "syncml:syncml"
															},
															{
																Tags.REPLIED, "syncml:syncml"
															},
															{
																Tags.RECEIVED, "syncml:syncml"
															},
															{
																Tags.CREATED, "syncml:syncml"
															},
															{
																Tags.MODIFIED, "syncml:syncml"
															},
															{
																Tags.DELETED, "syncml:syncml"
															},
															{
																Tags.FLAGGED, "syncml:syncml"
															},
															{
																Tags.EMAILITEM, "syncml:syncml"
															},
															{
																Tags.EXT, "syncml:syncml", Tags.XNAM, Tags.XVAL
															},
															{
																Tags.XNAM, "syncml:syncml"
															},
															{
																Tags.XVAL, "syncml:syncml"
															}
														};

	/**
	 * Built once when the class loads; parse uses it both for the new document and for every
	 * subelement.
	 */
	public static final XML.DTD		DTD			= new XML.DTD(DTD_INFO);

	/**
	 * Not instantiable; all members are static.
	 */
	private EmailDTD()
	{
	}

	/**
	 * 
	 * @param emailItem
	 *          a SyncMLv1.0 email item
	 * @param read
	 *          is read yes/no
	 * 
	 * @return XML string representing an email object
	 */
	public static String parse(String emailItem, boolean read)
	{
		Document doc = DTD.newDocument();
		// The root element of the new document is the parent of each field written below.
		Element email = doc.getDocumentElement();
		// The read flag is always written, as "true" or "false".
		DTD.makeSubelement(email, Tags.READ, "syncml:syncml", Boolean.toString(read));
		// The item element is left out when the text is null or empty, so unparse of that output
		// puts no EMAILITEM key into the map.
		if (emailItem != null && emailItem.length() > 0)
			DTD.makeSubelement(email, Tags.EMAILITEM, "syncml:syncml", emailItem);
		return XML.encodeForDump(doc);
	}

	/**
	 * Unparse an email object from SyncML extension for email
	 * 
	 * @param data
	 *          Map to be filled with properties of the email
	 * @param input
	 *          XML string representing an email object
	 */
	public static void unparse(Map data, byte[] input)
	{
		// Entry is traced only at FINEST level.
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLentering("com.pelrara.sync.TSS.SyncMLServer.parser.syncml", "EmailDTD", "unparse",
					138, 0, new Object[]{ input });
		}
		Document doc = null;
		try
		{
			// Any decode failure is logged at SEVERE and the method returns with the map
			// untouched, so the caller cannot tell a failure from an input with no known fields.
			doc = XML.decode(new ByteArrayInputStream(input));
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser.syncml", "EmailDTD", "unparse",
						146, 0, "Exception unparsing Email Data Object", e);
			}
			return;
		}

		if (doc == null)
			return;

		String temp = null;
		String tag = null;
		// Only direct children of the root are scanned, so elements nested under Ext are never
		// read.
		Node n = doc.getDocumentElement().getFirstChild();
		Element e;
		for (; n != null; n = n.getNextSibling())
		{
			// Text and other non-element nodes are skipped; getLocalName can be null for elements
			// built without namespace support, hence the null check.
			if (n.getNodeType() == Element.ELEMENT_NODE)
			{
				e = (Element) n;
				tag = e.getLocalName();
				if (tag != null)
				{
					// Only emailitem and read are copied; other tags such as flagged are ignored,
					// and a repeated tag overwrites the earlier value in the map.
					if (tag.equals(Tags.EMAILITEM))
					{
						temp = XML.getXMLContents(e);
						if (temp != null) data.put(Tags.EMAILITEM, temp);
					}
					else if (tag.equals(Tags.READ))
					{
						// Boolean.valueOf yields true only for "true" in any letter case and false
						// for anything else, including null: "TRUE" gives true, "yes" gives false.
						Boolean read = Boolean.valueOf(XML.getXMLContents(e));
						if (read != null) data.put(Tags.READ, read);
					}
				}
			}
		}
	}
}
