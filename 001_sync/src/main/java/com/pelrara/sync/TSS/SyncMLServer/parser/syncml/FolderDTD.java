/*
 * Builds and reads the XML folder object of the SyncML folder extension through an XML.DTD helper
 * built from the DTD_INFO table. parse always writes the folder name, but writes the modified time
 * and the role only when the caller's ctcap map has those keys. unparse walks the decoded document
 * and copies name, modified and role as strings into the caller's map. It returns false only when
 * decoding throws, so true can still mean that nothing was read.
 */
package com.pelrara.sync.TSS.SyncMLServer.parser.syncml;

import com.pelrara.sync.TSS.SyncMLServer.parser.XML;
import com.pelrara.sync.logging.XLog;

import java.io.ByteArrayInputStream;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class FolderDTD
{
	public static final String	MIMETYPE_XML	= "application/vnd.omads-folder+xml";

	public static final class Tags
	{
		public static final String	FOLDER		= "Folder";
		public static final String	NAME				= "name";
		public static final String	CREATED		= "created";
		public static final String	MODIFIED	= "modified";
		public static final String	ACCESSED	= "accessed";
		public static final String	ATTRIBUTES = "attributes";
			/**
			 * Single-letter flag names that appear under the attributes element in DTD_INFO.
			 */
			public static final String	HIDDEN		= "h";
			public static final String	SYSTEM		= "s";
			public static final String	ARCHIVED	= "a";
			public static final String	DELETE		= "d";
			public static final String	WRITABLE	= "w";
			public static final String	READABLE	= "r";
			public static final String	EXECUTABLE= "x";
		/**
		 * Role element name, followed by the role names it may carry.
		 */
		public static final String  ROLE          = "role";
			public static final String  ROLE_INBOX  = "Inbox";
			public static final String  ROLE_OUTBOX = "Outbox";
			public static final String  ROLE_SENT   = "Sent";
			public static final String  ROLE_DRAFTS = "Drafts";
			public static final String  ROLE_TRASH  = "Trash";
			public static final String  ROLE_CUSTOM  = "Custom";
			/**
			 * Numeric ids for five of the six role names; Custom has no id here.
			 */
			public static final int ROLE_INBOX_ID   = 1;
			public static final int ROLE_DRAFTS_ID  = 2;
			public static final int ROLE_SENT_ID    = 3;
			public static final int ROLE_OUTBOX_ID  = 4;
			public static final int ROLE_TRASH_ID   = 5;
		public static final String  EXT         = "Ext";
		public static final String    XNAM				= "XNam";
		public static final String    XVAL				= "XVal";

	}

	/**
	 * Each row names an element, then "syncml:syncml", then the tags listed under it: Folder lists
	 * seven children and attributes lists the seven flag letters.
	 */
	private static final String[][]	DTD_INFO	=
														{
															{Tags.FOLDER, "syncml:syncml", Tags.NAME, Tags.CREATED, Tags.MODIFIED, Tags.ACCESSED, Tags.ATTRIBUTES, Tags.ROLE, Tags.EXT},
															{Tags.NAME, "syncml:syncml"},
															{Tags.CREATED, "syncml:syncml"},
															{Tags.MODIFIED, "syncml:syncml"},
															{Tags.ACCESSED, "syncml:syncml"},
															{Tags.ATTRIBUTES, "syncml:syncml", Tags.HIDDEN, Tags.SYSTEM, Tags.ARCHIVED, Tags.DELETE, Tags.WRITABLE, Tags.READABLE, Tags.EXECUTABLE},
															{Tags.HIDDEN, "syncml:syncml"},
															{Tags.SYSTEM, "syncml:syncml"},
															{Tags.ARCHIVED, "syncml:syncml"},
															{Tags.DELETE, "syncml:syncml"},
															{Tags.WRITABLE, "syncml:syncml"},
															{Tags.READABLE, "syncml:syncml"},
															{Tags.EXECUTABLE, "syncml:syncml"},		
															{Tags.ROLE, "syncml:syncml"},
															{Tags.EXT, "syncml:syncml", Tags.XNAM, Tags.XVAL},
															{Tags.XNAM, "syncml:syncml"},
															{Tags.XVAL, "syncml:syncml"}
														};

	/**
	 * Built once when the class loads and shared by parse.
	 */
	public static final XML.DTD		DTD				= new XML.DTD(DTD_INFO);
	
	/**
	 * Not instantiable; all members are static.
	 */
	private FolderDTD()
	{
	}

	/**
	 * 
	 * @param folderName
	 * 				the folder name
	 * @param modTime
	 * 				the modification time in ISO format
	 * @param role
	 *          the folder role (constant from FolderDTD.Tags)
	 * @param ctcap
	 *          the supported properties; modified and role are only
	 *          written when listed here
	 * @return XML string representing a folder object
	 */
	public static String parse(String folderName, String modTime, String role,
														Map ctcap)
	{
		Document doc = DTD.newDocument();
		Element folder = doc.getDocumentElement();
		DTD.makeSubelement(folder, Tags.NAME, "syncml:syncml", folderName);
		// Only the presence of a key in ctcap matters; its value is ignored, and a null ctcap
		// writes just the name. Example: ctcap holding only "role" gives a document with name and
		// role but no modified.
		if (ctcap != null && ctcap.containsKey(Tags.MODIFIED))
			DTD.makeSubelement(folder, Tags.MODIFIED, "syncml:syncml", modTime);
		if (ctcap != null && ctcap.containsKey(Tags.ROLE))
			DTD.makeSubelement(folder, Tags.ROLE, "syncml:syncml", role);
		// When FINEST logging is on, the document is encoded twice, once for the log and once for
		// the return value.
		if (XLog.isLoggable(XLog.FINEST))
		{
			XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.parser.syncml", "FolderDTD", "parse",
				168, 0, "folder object: "
				+ XML.encodeForDump(doc));
		}
		return XML.encodeForDump(doc);
	}

	/**
	 * Unparse a folder object from SyncML extension for folders
	 * @param data
	 *          Map to be filled with properties of the folder
	 * @param input
	 *          XML string representing a content type object
	 * 
	 * @return false if the input could not be decoded
	 */
	public static boolean unparse(Map<String,String> data, byte[] input)
	{
		Document doc = null;
		try
		{
			// A decode exception is logged at SEVERE and reported as false, with the map
			// unchanged.
			doc = XML.decode(new ByteArrayInputStream(input));
		}
		catch (Exception e)
		{
			if (XLog.isLoggable(XLog.SEVERE))
			{
				XLog.zIMPLerror("com.pelrara.sync.TSS.SyncMLServer.parser.syncml", "FolderDTD", "unparse",
					192, 0, "Exception unparsing Folder Data Object", e);
			}
			return false;
		}

		// A null document is reported as success with nothing added to the map.
		if (doc == null)
			return true;
		String temp = null;
		String tag = null;
		Element e = null;
		// Only direct children of the root are read; created, accessed, attributes and Ext are
		// skipped even when present.
		for (Node n = doc.getDocumentElement().getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Element.ELEMENT_NODE)
			{
				e = (Element) n;
				tag = e.getLocalName();
				if (tag != null)
				{
					// A repeated tag overwrites the earlier value; a null content leaves any
					// earlier value in place.
					if (tag.equals(Tags.NAME))
					{
						temp = XML.getXMLContents(e);
						if (XLog.isLoggable(XLog.FINEST))
						{
							XLog.zIMPLfinest("com.pelrara.sync.TSS.SyncMLServer.parser.syncml", "FolderDTD",
								"unparse", 217, 0, "name = " + temp);
						}
						if (temp != null)
							data.put(Tags.NAME, temp);
					}
					else if (tag.equals(Tags.MODIFIED))
					{
						temp = XML.getXMLContents(e);
						if (temp != null)
							data.put(Tags.MODIFIED, temp);
					}
					else if (tag.equals(Tags.ROLE))
					{
						temp = XML.getXMLContents(e);
						if (temp != null)
							data.put(Tags.ROLE, temp);
					}							
				}
			}
		}
		return true;
	}
}
